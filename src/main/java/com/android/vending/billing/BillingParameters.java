package com.android.vending.billing;

/** What QueryBillingTask asks the store about: the product, the app and the bound billing service. */
public class BillingParameters {
	String productId;
	String packageName;
	IInAppBillingService mService;

	public BillingParameters(String productId, String packageName, IInAppBillingService mService) {
		this.productId = productId;
		this.packageName = packageName;
		this.mService = mService;
	}
}
