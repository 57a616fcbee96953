/*
 * Stand-in for the store app's in-app billing service (package com.android.vending, bound with the
 * action com.android.vending.billing.InAppBillingService.BIND, as LiveEventActivity and
 * BlogsFragment bind it). It answers from a small catalogue of products, reports no purchases, and
 * its buy flow answers unpaid: the buy intent opens BuyScreen, which returns RESULT_CANCELED with
 * no purchase data, so nothing is charged or bought. Only a test may set it to paid, by adding a
 * product id to "owned" in a subclass of its own.
 * Under Robolectric (the device), a service of another package is reached by registering its
 * binder for the bind intent: install() does that, for the device's start and for tests.
 */
package com.lorrolor.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Store extends IInAppBillingService.Stub {

    /** The catalogue: product id, title (the app's name in brackets, as the store shows it), price, description. */
    static final String[][] CATALOGUE = {
            {"keianna_live", "Keianna Live (Keianna)", "$4.99", "The concert, streamed live to your phone."},
    };

    /** Product ids the user owns: none, unless a test adds one. */
    protected final ArrayList<String> owned = new ArrayList<String>();

    private final Context context;

    public Store(Context context) {
        this.context = context;
    }

    /** Registers the store for the app's bind intent. Robolectric is not on the app's class path, so it is reached by name. */
    public static void install(Application application, Store store) throws Exception {
        Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class)
                .invoke(null, application);
        shadow.getClass().getMethod("setComponentNameAndServiceForBindServiceForIntent", Intent.class,
                ComponentName.class, IBinder.class).invoke(shadow,
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", Store.class.getName()), store);
    }

    public static void install(Application application) throws Exception {
        install(application, new Store(application));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                for (String[] product : CATALOGUE) {
                    if (product[0].equals(sku))
                        details.add(new JSONObject().put("productId", product[0]).put("type", "inapp")
                                .put("title", product[1]).put("price", product[2]).put("description", product[3]).toString());
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent(context, BuyScreen.class), 0));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        try {
            for (String sku : owned) {
                data.add(new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseState", 0).put("purchaseToken", "token." + sku).toString());
                signatures.add("");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** The store's buy screen: the purchase does not go through, and no purchase data comes back. */
    public static class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
