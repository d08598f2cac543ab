// Stand-in for the MoPub ad SDK's interstitial (stubs/, not the real SDK): no ad service is reached, so every load reports failure and nothing is ever shown.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {

	public interface MoPubInterstitialListener {
		public void OnInterstitialLoaded();
		public void OnInterstitialFailed();
	}

	private MoPubInterstitialListener listener;

	/**
	 * MoPub requests ads with them; both are ignored here.
	 */
	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setListener(MoPubInterstitialListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.OnInterstitialFailed();
			}
		});
	}

	public boolean isReady() {
		return false;
	}

	public void show() {
	}

	public void destroy() {
		listener = null;
	}
}
