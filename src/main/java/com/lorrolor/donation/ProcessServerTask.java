/*
 * Runs a donation charge off the UI thread. It first checks the network, the transaction data and
 * the payment token. It then builds a JSON body from the Stripe token and the transaction map,
 * POSTs it through OAuthRequest, and reports the outcome to a delegate on the UI thread.
 * doInBackground stores a user-facing message in strMessage, and onPostExecute hands that message
 * to the delegate together with the result.
 */
package com.lorrolor.donation;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.Connectivity;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.stripe.android.model.Token;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

public class ProcessServerTask extends AsyncTask<String, Void, Boolean>{
    /**
     * Read for the keys amount, description, name and email when the request body is built.
     */
    private Map<String, String> transactionData;
    private Activity activity;
    private ProcessServerTaskDelegate delegate;
    /**
     * Set only on failure paths and otherwise left null, so the delegate receives a null message
     * whenever the result is true.
     */
    private String strMessage;
    private Token token;

    public interface ProcessServerTaskDelegate {
        void processServerTaskComplete(Boolean valid, String message);
    }

	private static final String SERVER_URL_LIVE = "https://www.server.example/s/process.asp";
    private static final String SERVER_URL_TEST = "https://www.server.example/s/process-test.asp";

    public ProcessServerTask(Activity activity, ProcessServerTaskDelegate delegate, Token token, Map<String, String> transactionData) {
        this.activity = activity;
        this.delegate = delegate;
        this.token = token;
        this.transactionData = transactionData;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean bValid = false;
        InputStream is = null;

        // The checks run in this order, so a missing connection is reported before missing data,
        // and each failure returns false without contacting the server.
        if (!Connectivity.isNetworkOnline(activity)) {
            Log.i(getClass().getSimpleName(), "No Connection");
            strMessage = "No Connection.  Please try again";
            return false;
        } else if (transactionData == null) {
            Log.i(getClass().getSimpleName(), "No Transaction Data");
            strMessage = "No Transaction Data.  Please try again. (code: 1001)";
            return false;
        } else if (token == null) {
            Log.i(getClass().getSimpleName(), "No Transaction Data");
            strMessage = "No Transaction Data.  Please try again. (code: 1002)";
            return false;
        }

        try {
            String strBody = new String();
            strBody = "{";
            // userid and amount are appended unquoted, so they enter the JSON as raw values and
            // must already be valid literals, e.g. amount "25.00" gives "amount" : 25.00. The
            // remaining fields go through JSONObject.quote, which wraps them in quotes and escapes
            // quotes and backslashes.
            strBody = strBody + "\"userid\" : " + activity.getResources().getString(R.string.userid) + ",";
            strBody = strBody + "\"stripeToken\" : " + JSONObject.quote(token.getId()) + ",";
            strBody = strBody + "\"amount\" : " + transactionData.get("amount") + ",";
            strBody = strBody + "\"description\" : " + JSONObject.quote(transactionData.get("description")) + ",";
            strBody = strBody + "\"name\" : " + JSONObject.quote(transactionData.get("name")) + ",";
            strBody = strBody + "\"email\" : " + JSONObject.quote(transactionData.get("email"));
            strBody = strBody + "}";

            // The assembled body is sent to the live endpoint, with the three empty string
            // arguments passed to OAuthRequest as they stand.
            OAuthRequest oauthRequest = new OAuthRequest(SERVER_URL_LIVE, "", "", "", strBody);
            oauthRequest.setRequestMethod("POST");
            String responseText = oauthRequest.sendRequest();
            Log.i(getClass().getSimpleName(), "responseText: " + responseText);
            // Only the presence of a reply is checked: any non-empty text, whatever it contains,
            // makes the task report success.
            if (responseText == null || responseText.isEmpty()) {
                strMessage = "Invalid response from the server.  Please try again. (code: 1003)";
                bValid = false;
            } else {
                bValid = true;
            }

        } catch (OutOfMemoryError e) {
            // Both error paths leave bValid at false. OutOfMemoryError needs its own clause
            // because it is an Error, not an Exception.
            strMessage = "An error occurred.  Please try again.  (code: 1005)";
            e.printStackTrace();
        } catch (Exception e) {
            strMessage = "An error occurred.  Please try again.  (code: 1006)";
            e.printStackTrace();
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException ignore) {
            }
        }

        return bValid;
    }

    @Override
    protected void onPostExecute(Boolean result){
        // Runs on the UI thread after doInBackground returns; with no delegate, the result is
        // dropped.
        if (delegate != null) {
            delegate.processServerTaskComplete(result, strMessage);
        }
    }

}
