package com.lorrolor.liveevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.BillingParameters;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.QueryBillingTask;
import com.lorrolor.R;
import com.lorrolor.stubs.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveEventStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private IInAppBillingService service;
    private Integer status;
    private JSONObject product;

    /** Binds the store as BlogsFragment does and asks it about the event with QueryBillingTask. */
    private void queryStore() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        host.bindService(bind, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
            }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();

        QueryBillingTask task = new QueryBillingTask(new QueryBillingTask.QueryBillingDelegate() {
            public void queryComplete(Integer iReturn, JSONObject jsonProduct) {
                status = iReturn;
                product = jsonProduct;
            }
        });
        task.execute(new BillingParameters("keianna_live", host.getPackageName(), service));
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The splash as BlogsFragment opens it, with what the store said. */
    private LiveEventActivity splash() throws Exception {
        Intent intent = new Intent(app, LiveEventActivity.class)
                .putExtra("id", "keianna_live")
                .putExtra("event_name", product.getString("title").split("[\\(]")[0])
                .putExtra("event_desc", product.getString("description"))
                .putExtra("event_price", product.getString("price"))
                .putExtra("event_text_color", "#ffffff")
                .putExtra("event_purchased", status == 2 ? "Y" : null);
        return Robolectric.buildActivity(LiveEventActivity.class, intent).setup().get();
    }

    @Test
    public void theStoreOffersTheEventAndItsBuyFlowEndsUnpaid() throws Exception {
        Store.install(app);
        queryStore();
        assertEquals(1, (int) status);
        LiveEventActivity activity = splash();
        assertEquals("$4.99", ((TextView) activity.findViewById(R.id.priceTextView)).getText().toString());
        Button buy = (Button) activity.findViewById(R.id.btnBuy);
        assertTrue(buy.isEnabled());

        buy.performClick();
        ShadowActivity splash = shadowOf(activity);
        Intent storeScreen = shadowOf(app).getNextStartedActivity();
        Activity buyScreen = Robolectric.buildActivity(Store.BuyScreen.class, storeScreen).setup().get();
        assertNull(shadowOf(buyScreen).getResultIntent());
        splash.callOnActivityResult(splash.getLastIntentSenderRequest().requestCode,
                shadowOf(buyScreen).getResultCode(), shadowOf(buyScreen).getResultIntent());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Your purchase was unsuccessful.\n\nPlease try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, splash.getResultCode());
    }

    @Test
    public void anEventTheTestHasBoughtIsAlreadyPurchased() throws Exception {
        Store.install(app, new Store(app) {{ owned.add("keianna_live"); }});
        queryStore();
        assertEquals(2, (int) status);

        Button buy = (Button) splash().findViewById(R.id.btnBuy);
        assertEquals("Already Purchased", buy.getText().toString());
        assertFalse(buy.isEnabled());
    }
}
