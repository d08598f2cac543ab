// Stand-in for the Facebook Android SDK's sign-in and dialogs (stubs/, not the real SDK): Facebook can't be reached from here, so sign-in ends without a session and every dialog reports an error.
package com.facebook.android;

import java.io.IOException;
import java.net.MalformedURLException;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onComplete(new Bundle());
	}

	public boolean isSessionValid() {
		return false;
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		return "false";
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onError(new DialogError("Facebook (" + appId + ") is not reachable: " + action));
	}
}
