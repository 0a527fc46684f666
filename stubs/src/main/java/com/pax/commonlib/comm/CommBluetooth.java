/*
 * Stand-in for the maker's common library, which no registry serves: a Bluetooth SPP link to the reader.
 */
package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pax.commonlib.log.AppDebug;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CommBluetooth implements IComm {
	private static final String TAG = "CommBluetooth";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int END_OF_LINK = -1;

	private final Context context;
	private final String address;
	private BluetoothSocket socket;
	// bytes that the reading thread took off the link, then END_OF_LINK once it has ended
	private final BlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();

	public CommBluetooth(Context context, String address) {
		this.context = context;
		this.address = address;
	}

	@Override
	public void connect() throws IOException {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		adapter.cancelDiscovery();
		try {
			socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IllegalArgumentException e) {
			throw new IOException("bad bluetooth address: " + address, e);
		}
		socket.connect();
		final InputStream in = socket.getInputStream();
		// one thread reads the link for as long as it lives, whichever thread sends and receives
		Thread reader = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					for (int b = in.read(); b >= 0; b = in.read()) {
						received.add(b);
					}
				} catch (IOException e) {
					AppDebug.e(TAG, "link ended: " + e.getMessage());
				}
				received.add(END_OF_LINK);
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	@Override
	public void send(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
		socket.getOutputStream().flush();
	}

	@Override
	public byte[] recv(int len, int timeoutMs) throws IOException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			Integer b;
			try {
				b = received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (b == null) {
				throw new IOException("receive timed out");
			}
			if (b == END_OF_LINK) {
				received.add(END_OF_LINK);
				throw new IOException("link ended");
			}
			data[i] = (byte) (int) b;
		}
		return data;
	}

	@Override
	public void close() {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			AppDebug.e(TAG, "close: " + e.getMessage());
		}
	}
}
