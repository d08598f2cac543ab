/*
 * Shows the final wizard screen for the email address that arrives in the starting intent's
 * EXTRA_INTENT bundle. Two buttons open screens 6A and 6B and pass that email on in the same
 * bundle form. The third button calls goNewAd, which broadcasts GOANUNCIAR. This screen's own
 * receiver answers that broadcast the same way as the back key: it sets NewAd_Step1.newAd, brings
 * step 1 to the front and finishes.
 */
package com.syromex.vinews.Anuncios.Anunciar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Pesquisar.Homepage;
import com.syromex.vinews.MainActivity;
import com.syromex.vinews.R;

public class NewAd_Step6 extends MainActivity {
	
	private String email = "";
	private int step = 5;
	private TextView subtitle;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.new_ad_step6);
		
		NewAd_Step1.intent = new Intent(getString(R.string.str_package)+".NEWADSTEP6");
		
		Intent startingIntent = getIntent();
		if (startingIntent != null){
	           Bundle b = startingIntent.getBundleExtra(android.content.Intent.EXTRA_INTENT);
	           if(b!=null) {
	        	   // The bundle's "email" value is appended to the empty starting string. If there
	        	   // is no bundle, the email stays empty.
	        	   this.email += b.getString("email");
	           }
	    }
		
		subtitle = (TextView)findViewById(R.id.new_ad_step6_text_step);
		// Shows step 5 when isVertical is false and step 4 when it is true, because vertical mode
		// skips the separate category list.
		step = !Homepage.isVertical ? step : step-1;
		String str = getString(R.string.step)+" "+step+" - "+getString(R.string.step6);
		subtitle.setText(str);
		
		findViewById (R.id.new_ad_step6_bt_activate_pin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent itemintent = new Intent(getString(R.string.str_package)+".NEWADSTEP6A");
				Bundle b = new Bundle ();
				b.putString("email", email);
				itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);
	            startActivity(itemintent);
				
			}
		});
		findViewById (R.id.new_ad_step6_bt_login).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent itemintent = new Intent(getString(R.string.str_package)+".NEWADSTEP6B");
				Bundle b = new Bundle ();
				b.putString("email", email);
				itemintent.putExtra(android.content.Intent.EXTRA_INTENT, b);
	            startActivity(itemintent);
				
			}
		});
		findViewById (R.id.new_ad_step6_bt_new).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goNewAd();				
			}
		});
		
		
		IntentFilter filter = new IntentFilter ();
		filter.addAction("com.wow.AdClip.GOANUNCIAR");
		bReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				goBack();
				
			}
		};
		this.registerReceiver(bReceiver, filter);
		
		
		configBotaoLevelMenu();
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		setLevelMenuSelected(A_ANUNCIAR);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	    	goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	private void goBack () {
		// The flag is set before step 1 is brought forward, both here and in goNewAd.
		NewAd_Step1.newAd = true;
		Intent itemintent = new Intent(getString(R.string.str_package)+".NEWADSTEP1");
		itemintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(itemintent);
        
        // The receiver is unregistered only after step 1 has been started, and the wrapper ignores
        // the case where it is already unregistered.
        try{unregisterReceiver(bReceiver);}catch(Exception ee){}
		finish();
	}
	
	@Override
	public void goNewAd () {
		NewAd_Step1.newAd = true;	
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.wow.AdClip.GOANUNCIAR");
		sendBroadcast(broadcastIntent);
	}
}
