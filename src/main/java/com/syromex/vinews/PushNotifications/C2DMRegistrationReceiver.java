/*
 * Handles the C2DM registration broadcast and registers the device for push notifications. The
 * registration id from the intent is kept in a field, and a background thread then reads it. That
 * thread fetches the available notification types and keeps the ids of those that do not require
 * login. It sends those ids, the static deviceToken and the registration id to the server. Only
 * when the server reports the device as registered does it copy the token and id into Homepage and
 * save the settings.
 */
package com.syromex.vinews.PushNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.PushNotifications.Webservices.GetNotificationsType;
import com.syromex.vinews.PushNotifications.Webservices.RegisterForPushNotifications;
import com.syromex.vinews.R;

import org.json.JSONArray;
import org.json.JSONException;

public class C2DMRegistrationReceiver extends BroadcastReceiver {
	public static String deviceToken = "";
	private String registrationId = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if("com.google.android.c2dm.intent.REGISTRATION".equals(action)){
			// salva registration id
			registrationId = intent.getStringExtra("registration_id");
			// When no registration id arrives, no server call is made, but the settings are still
			// saved below.
			if (registrationId != null)
				sendRegistrationIdToServer(context);
			Utils.saveConfiguracoes(context);
		}
	}

	public void sendRegistrationIdToServer(final Context context) {
		// The web service calls run on a new thread, so onReceive returns before registration
		// finishes.
		new Thread() {
			public void run() {
				// formata os tipos de notificação no formato correto separada por virgula (,)
				GetNotificationsType getNotificationsType = new GetNotificationsType();
				getNotificationsType.setApplicationKey(context.getString(R.string.ws_applicationKey));
				getNotificationsType.setLanguage(context.getString(R.string.ws_language));
				getNotificationsType.execute();
				
				JSONArray jItems=new JSONArray();
				jItems = getNotificationsType.getjItems();
				
				String typeOfNotification = "";
				for(int i=0;i<jItems.length();i++)
					try {
						// Builds a comma-separated list of ids. For example, ids 3 (no login), 4
						// (login) and 7 (no login) give "3,7". Items with missing fields are
						// skipped.
						if (!jItems.getJSONObject(i).getBoolean("RequiresLogin"))
							typeOfNotification += typeOfNotification.length()>0?","+jItems.getJSONObject(i).getString("Id"):jItems.getJSONObject(i).getString("Id");
					}catch (JSONException e) {}
				
				RegisterForPushNotifications registerForPushNotifications = new RegisterForPushNotifications();
				registerForPushNotifications.setApplicationKey(context.getString(R.string.ws_applicationKey));
				registerForPushNotifications.setLanguage(context.getString(R.string.ws_language));
				registerForPushNotifications.setIdPlataform("1"); // 1 = ANDROID
				registerForPushNotifications.setDeviceToken(deviceToken);
				registerForPushNotifications.setTypeOfNotification(typeOfNotification);
				registerForPushNotifications.setUserRegistrationId(registrationId);
				registerForPushNotifications.execute();
				
				// On failure, Homepage keeps its previous token and registration id.
				if (registerForPushNotifications.getRegistered()){
					// grava os dados do registo
					Homepage.deviceToken = deviceToken;
					Homepage.registrationId = registrationId;
					Utils.saveConfiguracoes(context);
				}
			}
		}.start();
	}
}
