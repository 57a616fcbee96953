/*
 * The store's in-app billing service, version 3, with the calls the app makes: QueryBillingTask
 * (product details and the user's purchases) and LiveEventActivity (billing supported, buy).
 * Bundles carry RESPONSE_CODE (0 = OK) and the lists and intents named by the callers' keys.
 */
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
        String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
}
