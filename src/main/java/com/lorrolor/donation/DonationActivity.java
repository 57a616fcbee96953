package com.lorrolor.donation;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.lorrolor.R;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.HashMap;
import java.util.Map;

/** Donation: the card becomes a Stripe token, which ProcessServerTask sends with the donation to the payment server */
public class DonationActivity extends AppCompatActivity implements ProcessServerTask.ProcessServerTaskDelegate {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation);

        findViewById(R.id.btnDonate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                donate();
            }
        });
    }

    private String getField(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private Integer getNumber(int id) {
        String text = getField(id);
        return text.equalsIgnoreCase("") ? null : Integer.valueOf(text);
    }

    private void donate() {
        final Map<String, String> map = new HashMap<>();
        map.put("amount", getField(R.id.amountEditText));
        map.put("description", getField(R.id.descriptionEditText));
        map.put("name", getField(R.id.nameEditText));
        map.put("email", getField(R.id.emailEditText));

        Card card = new Card(getField(R.id.cardNumberEditText), getNumber(R.id.cardMonthEditText),
                getNumber(R.id.cardYearEditText), getField(R.id.cardCvcEditText));
        new Stripe(this, getResources().getString(R.string.stripePublishableKey)).createToken(card, new TokenCallback() {
            @Override
            public void onSuccess(Token token) {
                new ProcessServerTask(DonationActivity.this, DonationActivity.this, token, map).execute();
            }

            @Override
            public void onError(Exception error) {
                Log.i(getClass().getSimpleName(), "Card Error: " + error.getMessage());
                showMessage("Card Error", error.getLocalizedMessage());
            }
        });
    }

    @Override
    public void processServerTaskComplete(Boolean valid, String message) {
        if (valid)
            showMessage("Thank You", "Your donation has been received.");
        else
            showMessage("Payment Declined", message);
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
