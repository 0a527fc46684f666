/*
 * Stand-in for the maker's common library, which no registry serves: Bluetooth discovery of readers.
 */
package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

public class BluetoothScan {

	public interface BtScanListener {
		void onDiscovered(BtDevice device);

		void onFinished();
	}

	public static class BtDevice {
		private final String name;
		private final String address;

		BtDevice(String name, String address) {
			this.name = name;
			this.address = address;
		}

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}
	}

	private final Context context;
	private final BtScanListener listener;
	private final int timeoutMs;
	private final BluetoothAdapter adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean finished = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				listener.onDiscovered(new BtDevice(device.getName(), device.getAddress()));
			} else {
				finish();
			}
		}
	};

	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};

	private BluetoothScan(Context context, BtScanListener listener, int timeoutMs) {
		this.context = context;
		this.listener = listener;
		this.timeoutMs = timeoutMs;
		this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public static BluetoothScan getInstance(Context context, BtScanListener listener, int timeoutMs) {
		return new BluetoothScan(context, listener, timeoutMs);
	}

	/** Scans until timeoutMs has passed or discovery ends first, then calls onFinished once. */
	public void start() {
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(receiver, filter);
		handler.postDelayed(timeout, timeoutMs);
		if (!adapter.startDiscovery()) {
			finish();
		}
	}

	private void finish() {
		if (finished) {
			return;
		}
		finished = true;
		handler.removeCallbacks(timeout);
		context.unregisterReceiver(receiver);
		adapter.cancelDiscovery();
		listener.onFinished();
	}
}
