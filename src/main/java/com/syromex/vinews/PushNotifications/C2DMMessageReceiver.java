/*
 * Turns a C2DM push message into a status-bar notification whose tap action depends on the
 * "screenid" extra. A screenid of 1 opens the first link found in the message text in a viewer.
 * Screenid 2 or 5 opens the main screen on a given menu, but only when the app is not already in
 * the foreground. Any other case attaches an empty intent.
 */
package com.syromex.vinews.PushNotifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.syromex.vinews.Anuncios.Objects.Utils;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

import java.util.List;

public class C2DMMessageReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if("com.google.android.c2dm.intent.RECEIVE".equals(action)){
			// recebe a msg e envia para notification bar
			String message = intent.getStringExtra("message");
			
			int screenid = 0;
			try {
				// A missing or non-numeric "screenid" throws here and is ignored, so screenid
				// stays 0 and the notification gets an empty intent.
				screenid = Integer.valueOf(intent.getStringExtra("screenid"));
			}catch (Exception e) {}
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon,message,System.currentTimeMillis());
			// Auto-cancel removes the notification from the bar once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			Intent navigation_intent = new Intent();
			Bundle b = new Bundle();
			
			if (screenid==1){
				String url = Utils.pullLink(message);
				// If no link is found, navigation_intent keeps the empty Intent created above.
				if (url.length()>0){
					if (!(url.startsWith("http://")||url.startsWith("https://")))
						url = "http://"+url;
					navigation_intent = new Intent(Intent.ACTION_VIEW);
					navigation_intent.setData(Uri.parse(url));
				}
			}else {	
				// verifica se app está em foreground ou background para tratar navegação fora da app
				if (!isAppOnForeground(context)){
					switch(screenid){
						case 2:
							navigation_intent = new Intent(context.getString(R.string.str_package)+".MAIN");
							b.putInt("idMenu", MainActivity.N_DESTAQUES);
							// The menu id travels inside a nested Bundle under EXTRA_INTENT, not
							// as a top-level extra.
							navigation_intent.putExtra(Intent.EXTRA_INTENT, b);
						break;
						
						case 5:
							navigation_intent = new Intent(context.getString(R.string.str_package)+".MAIN");
							b.putInt("idMenu", MainActivity.N_PESQUISAR);
							navigation_intent.putExtra(Intent.EXTRA_INTENT, b);
						break;
						default:
							navigation_intent = new Intent();
					}
				}
			}
			
			// The request code comes from the current time, cut to int, so each notification gets
			// its own PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), navigation_intent, 0);
			
			notification.setLatestEventInfo(context, context.getString(R.string.app_name), message, pendingIntent);
			// Id 0 is used for every notification, so each new message replaces the one still
			// shown.
			notificationManager.notify(0, notification);
		}
	}

	private boolean isAppOnForeground(Context context) {
		// verifica se app está em foreground para timar screenid da PN
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Asks for at most one running task, the one on top, and compares its top activity's
	    // package with the app's package.
	    List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
	    ComponentName componentInfo = taskInfo.get(0).topActivity;
	    return componentInfo.getPackageName().equalsIgnoreCase(context.getString(R.string.str_package));
	}
}
