package com.lorrolor.account;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

// The "login" tab: signs in with LoginTask, then MainActivity shows the tabs that need a login
public class LoginFragment extends Fragment implements LoginTask.LoginTaskDelegate {
	private Tracker myTracker;
	private EditText usernameEditText;
	private EditText passwordEditText;

	public LoginFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.login, container, false);

		usernameEditText = (EditText) rootView.findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
		Button loginButton = (Button) rootView.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String user = usernameEditText.getText().toString();
				String pass = passwordEditText.getText().toString();
				new LoginTask(getActivity(), LoginFragment.this, user, pass).execute(getString(R.string.loginUrl));
			}
		});

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) this.getActivity().getApplication();
		myTracker = application.getDefaultTracker();

		return rootView;
	}

	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

		// Set screen name.
		myTracker.setScreenName(getResources().getString(R.string.app_name));

		// Send a screen view.
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void onPageUnselected() {
		// Hide the keyboard when leaving the tab
		View v = getView();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	@Override
	public void loginTaskComplete(Boolean bValidLogin, String strMessage) {
		if (bValidLogin) {
			((MainActivity) getActivity()).setTabs(true);
		} else {
			new AlertDialog.Builder(getActivity())
				.setTitle("Error")
				.setMessage(strMessage)
				.setPositiveButton("OK", null)
				.show();
		}
	}
}
