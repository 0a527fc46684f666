/*
 * Holds the strings that describe a device and is passed to GetDeviceInfoListener.onSucc: model,
 * vendor, product and customer serial numbers, and app version. Each field stays null until its
 * setter is called, and the getters return it unchanged.
 */
package com.pax.kalai.d180.mis;

public class MposDeviceInfo {

	private String model;
	private String vendor;
	private String productSN;
	private String customerSN;
	private String appVersion;
	public String getModel() {
		return model;
	}
	public String getVendor() {
		return vendor;
	}
	public String getProductSN() {
		return productSN;
	}
	public String getCustomerSN() {
		return customerSN;
	}
	public String getAppVersion() {
		return appVersion;
	}
	
	
	public void setModel(String model) {
		this.model = model;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public void setProductSN(String productSN) {
		this.productSN = productSN;
	}
	public void setCustomerSN(String customerSN) {
		this.customerSN = customerSN;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
