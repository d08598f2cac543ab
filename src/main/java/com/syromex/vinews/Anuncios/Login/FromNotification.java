/*
 * Routes a notification tap and then finishes. If the app-closed flag is set, it clears it, sets
 * Homepage.go_login and starts the home screen. Without a user token, it broadcasts GOLOGIN and
 * brings login forward. Otherwise it broadcasts GOMYADS and brings the my-ads screen forward.
 */
package com.syromex.vinews.Anuncios.Login;

import android.content.Intent;
import android.os.Bundle;

import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

public class FromNotification extends MainActivity{
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (appClosed){
			appClosed = false;
			Homepage.go_login = true;
			Intent itemintent = new Intent(getString(R.string.str_package)+Homepage.name);
			startActivity(itemintent);
		}else if (Homepage.userToken.length()==0){
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.wow.AdClip.GOLOGIN");
			sendBroadcast(broadcastIntent);
			Intent itemintent = new Intent(getString(R.string.str_package)+".LOGIN");
			itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(itemintent);
		}else{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.wow.AdClip.GOMYADS");
			sendBroadcast(broadcastIntent);
			Intent itemintent = new Intent(getString(R.string.str_package)+".MYADS");
			itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(itemintent);
		}
		finish();
	}
}
