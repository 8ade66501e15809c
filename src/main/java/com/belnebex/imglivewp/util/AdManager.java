/*
 * Runs an AdMob banner for one activity. handleAdOnCreate builds the banner, adds it to a
 * LinearLayout found by id and requests an ad. It also collapses that layout to zero height when
 * there is no active network connection. The resume, pause and destroy handlers forward the
 * activity lifecycle to the same AdView. They must only be called after handleAdOnCreate, because
 * mAdView is null until then.
 */
package com.belnebex.imglivewp.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdManager {
	
	private static final String ADMOB_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private static final String TAG = "ad-manager";

	/**
	 * Fetched on the first call to isNetworkConnected and reused after that.
	 */
	private ConnectivityManager connectivityManager = null;
	
	private final Activity mActivity;
	private AdView mAdView;
	
	public AdManager(Activity activity) {
		mActivity = activity;
	}
	
	public void handleAdOnCreate(int linearLayoutId){
		
		mAdView = createAdView(mActivity);
		
		// Collapse the ad container when offline
		LinearLayout ll = (LinearLayout)mActivity.findViewById(linearLayoutId);
		if (!isNetworkConnected()) {
			// The banner is still added and loaded while offline. Only the container's height is
			// set to 0, so it takes no space.
			ll.getLayoutParams().height = 0;
		}
		ll.addView(mAdView);
					
		loadAd(mAdView);
	}

	public static AdView createAdView(Activity activity) {
		AdView adView = new AdView(activity);
		adView.setAdUnitId(ADMOB_AD_UNIT_ID);
		adView.setAdSize(AdSize.BANNER);
		return adView;
	}

	/**
	 * Builds a request and starts loading it into the given view. Devices listed with
	 * addTestDevice receive test ads instead of live ones.
	 */
	public static void loadAd(AdView adView) {
		AdRequest request = new AdRequest.Builder()
			.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
			.addTestDevice("AC3BF3321CD6ADB1AA0F04CA4C9EE2CA")
			.addTestDevice("D5EF782292157D96A92F89196CF2A4E3")
			.build();
		
		adView.loadAd(request);
	}
	
    /**
     * Throws NullPointerException if handleAdOnCreate has not run yet.
     */
    public void handleAdOnResume() {
    	mAdView.resume();
    }
    
    public void handleAdOnPause() {
    	mAdView.pause();
    }

    public void handleAdOnDestroy() {
    	mAdView.destroy();
    }
    
    /**
     * Returns false when there is no active network at all. Otherwise it returns whether the
     * active network is currently connected.
     */
    private boolean isNetworkConnected() {

		if (connectivityManager == null) {
			// The application context is used so the cached service does not hold on to the
			// activity.
			connectivityManager = (ConnectivityManager) mActivity
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
		}

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo == null) {
			return false;
		}
		else {
			return networkInfo.isConnected();
		}
    }    
}
