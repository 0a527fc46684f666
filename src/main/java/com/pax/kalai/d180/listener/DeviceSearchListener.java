/*
 * Receives each discovered device's product serial number and MAC, then a call when the search
 * finishes.
 */
package com.pax.kalai.d180.listener;

public interface DeviceSearchListener {
	public void onDiscoveredOneDevice(String productSN, String mac);
	public void onFinished();
}
