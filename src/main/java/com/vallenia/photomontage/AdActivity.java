/*
 * Shows banner, native and interstitial ads from the Facebook, Google and StartApp ad libraries
 * inside a base activity, and also checks and requests storage permissions. The stored preference
 * "add_data" decides which network is tried first, and each failure callback either retries or
 * hands over to another network, with StartApp as the final fallback. The banner and native chains
 * share per-instance state: the looked-up containers, bannerRetried and the current ad views. The
 * two static preloaded interstitials are shared by every instance and are shown later, on
 * navigation or finish. The lifecycle overrides pass pause, resume, state saving and destroy on to
 * the ad objects.
 */
package com.vallenia.photomontage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.dialog.DialogHelper;
import com.vallenia.photomontage.util.AdUtils;
import com.vallenia.photomontage.util.Logger;
import com.vallenia.photomontage.util.Prefs;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.VideoListener;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.Date;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

/**
 * Every lifecycle override here calls its super method and then forwards the event to the ad
 * objects, so a subclass that overrides one of them must call super as well.
 */
public class AdActivity extends AppCompatActivity {

	/**
	 * On-demand interstitials owned by this instance. If one is still loaded when the next request
	 * comes in, it is shown at once instead of being fetched again.
	 */
	private com.google.android.gms.ads.InterstitialAd googleInterstitial;
	private InterstitialAd facebookInterstitial;
	/**
	 * Returns this, so every Prefs, Analytics and ad constructor call in the class receives this
	 * activity as its context.
	 */
	public FragmentActivity getActivity() {
        return this;
    }

	private String tag = "LocalBaseActivity";

	/**
	 * FaceBook banner instance.
	 */
	private AdView facebookBanner;
	/**
	 * Google play Banner instance.
	 */
	private com.google.android.gms.ads.AdView googleBanner;


	/**
	 * Start App Banner.
	 */
	private Banner startAppBanner;
	/**
	 * Looked up by view id the first time a Facebook or Google banner loads and then reused. The
	 * StartApp path looks it up again on every call. It stays null if the current layout has no
	 * adLayout view, and then no banner is attached.
	 */
	private LinearLayout bannerContainer; // for load add
	/**
	 * Found through fl_adplaceholder the first time a native ad loads. Both native paths clear it
	 * and swap their own view into it.
	 */
	private FrameLayout nativeAdContainer; // for load native add
	/**
	 * Created lazily by showProgress(true) and set back to null on dismiss, so each new show
	 * builds a fresh dialog.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Preloaded interstitials, shared between activities.
	 */

	private static InterstitialAd facebookPreLoadAd;
	/**
	 * Static so that an interstitial preloaded in one activity can be shown from another one.
	 * startActivityWithInterstitial and finishWithInterstitial show them, and preloadInterstitial
	 * refills them.
	 */
	private static com.google.android.gms.ads.InterstitialAd googlePreLoadAd;
	// Native Ad

	private NativeAdsManager facebookNativeManager;
	/**
	 * The previous scroll view is kept so a later successful Facebook native load can remove it
	 * before adding a new one.
	 */
	private NativeAdScrollView facebookNativeScroll;
	private NativeExpressAdView googleNativeAd;

	/**
	 * Used by requestStoragePermission when the system will no longer show a permission prompt.
	 */
	public DialogHelper permissionDialog = new DialogHelper();

	/**
	 * Picks the banner network from "add_data" and the configured banner ids. For example,
	 * add_data 2 with an empty facebook_banner_id and a non-empty google_banner_id loads a Google
	 * banner. Any exception is logged and swallowed, so the screen simply shows no banner.
	 */
	public void loadBanners(){
		try {
			// Copies the "rotate_data" flag into rotatePaused, which rotateRunnable reads to
			// decide whether to toggle the banner.
			setRotatePaused(Prefs.get(getActivity(), "rotate_data", false));
			Logger.log(tag, "isRotateDataStop:" + Prefs.get(getActivity(), "rotate_data", false));
			Logger.log(tag, "ADD_DATA:" + Prefs.get(getActivity(), "add_data", 0));
			// Mode 1 tries Google, then Facebook, then StartApp, skipping any network whose id is
			// empty.
			if (Prefs.get(getActivity(), "add_data", 0) == 1) {
				if (Prefs.get(getActivity(), "google_banner_id", "").length() != 0) {
					loadGoogleBanner(false);
				} else if (Prefs.get(getActivity(), "facebook_banner_id", "").length() != 0) {
					loadFacebookBanner(false);
				} else {
					loadStartAppBanner();
				}
			} else if (Prefs.get(getActivity(), "add_data", 0) == 2) {
				if (Prefs.get(getActivity(), "facebook_banner_id", "").length() != 0) {
					loadFacebookBanner(false);
				} else if (Prefs.get(getActivity(), "google_banner_id", "").length() != 0) {
					loadGoogleBanner(false);
				} else {
					loadStartAppBanner();
				}
			} else if (Prefs.get(getActivity(), "add_data", 0) == 3) {
				if (Prefs.get(getActivity(), "facebook_banner_id", "").length() != 0) {
					loadFacebookBanner(false);
				} else {
					loadStartAppBanner();
				}
			} else if (Prefs.get(getActivity(), "add_data", 0) == 4) {
				if (Prefs.get(getActivity(), "google_banner_id", "").length() != 0) {
					loadGoogleBanner(false);
				} else {
					loadStartAppBanner();
				}
			} else {
				loadStartAppBanner();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Load the Banner from the Facebook Banner.
     */
	private void loadFacebookBanner(boolean standardBannerSize){
        // Stays false until facebookBannerListener.onAdLoaded runs.
        bannerLoaded = false;
        // The lookup and layer setup run only on the first load. Later retries and fallbacks reuse
        // the cached container.
        if (bannerContainer == null) {
            bannerContainer = (LinearLayout)this.findViewById(R.id.adLayout);
            try {
                // Tests for API 21 exactly. The StartApp path uses >= instead, so there the
                // software layer applies to every later API level too.
                boolean isLollipop = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP);
                boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
                if (isLollipop || isNexus) {
                    bannerContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        // The is_tablet resource selects a 90dp-high banner on tablets on both size paths.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        // standardBannerSize is true only on the retry started from onError. Phones then get the
        // fixed 320x50 size instead of the full-width 50dp-high banner.
        if(standardBannerSize)
            facebookBanner = new AdView(getActivity(), Prefs.get(getActivity(),"facebook_banner_id",""), isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_320_50);
        else
            facebookBanner = new AdView(getActivity(), Prefs.get(getActivity(),"facebook_banner_id",""), isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        // The listener is set before loadAd so that the load result reaches the retry and fallback
        // chain below.
        facebookBanner.setAdListener(facebookBannerListener);
        facebookBanner.loadAd();
        // The view is attached and the container made visible right away, before the load
        // finishes. A failure later hides the container again.
        if (bannerContainer != null ) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(facebookBanner);
            if (bannerContainer.getVisibility() == View.GONE) {
                bannerContainer.setVisibility(View.VISIBLE);
            }
        }
	}
	/**
	 * Drives the Facebook banner failure chain. In mode 2 the sequence is: Facebook full-width
	 * fails, Facebook standard fails, Google smart, Google standard, and then googleBannerListener
	 * sends everything to StartApp because add_data is not 1. The chain cannot loop, because each
	 * network hands over to the other only under a different add_data value.
	 */
	private AdListener facebookBannerListener = new AdListener() {
    @Override
    public void onLoggingImpression(Ad ad) {
        Logger.log(tag, "onLoggingImpression");
    }

    @Override
    public void onError(Ad ad, AdError error) {
        try {
            bannerLoaded = false;
            Analytics.trackEvent(getActivity(), "Google Play Store",
                    "Facebook", "Banner Failed To ReceiveAd");

            // The failed view is destroyed and dropped before any retry builds a new one, so only
            // one Facebook banner view exists at a time.
            if (facebookBanner != null) {
                facebookBanner.destroy();
                facebookBanner = null;
            }
            if (bannerContainer != null) {
                bannerContainer.removeAllViews();
                if (bannerContainer.getVisibility() == View.VISIBLE) {
                    bannerContainer.setVisibility(View.GONE);
                }
            }
            // The first failure retries Facebook once with the standard size. Any later failure
            // leaves Facebook.
            if (!bannerRetried) {
                //Facebook failed
                Analytics.trackEvent(getActivity(),
                        "Google Play Store", "Facebook", "Banner Add Retry");
                bannerRetried = true;
                loadFacebookBanner(true);
            } else {
                if (Prefs.get(getActivity(), "add_data", 0) == 2) {
                    if (Prefs.get(getActivity(), "google_banner_id","").length() != 0) {
                        // The flag is cleared so the Google chain gets its own single retry.
                        bannerRetried = false;
                        loadGoogleBanner(false);
                    } else {
                        loadStartAppBanner();
                    }
                } else {
                    loadStartAppBanner();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        try {
            bannerLoaded = true;
            Analytics.trackEvent(getActivity(),
                    "Google Play Store", "Facebook", "Banner Add Displayed");

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        try {
            Analytics.trackEvent(getActivity(),
                    "Google Play Store", "Facebook", "Banner Add Clicked");
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
};

	/**
	 * Shared by the Facebook and Google banner chains. It is set on the first retry and cleared
	 * only when one network hands over to the other. It is never cleared on success, so once set,
	 * a later failure on the same network goes straight to the fallback.
	 */
	private boolean bannerRetried = false;

	private void loadGoogleBanner(boolean standardBannerSize) {
		bannerLoaded = false;
		if (bannerContainer == null) {
			bannerContainer = (LinearLayout)this
					.findViewById(R.id.adLayout);
            try {
                boolean isLollipop = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP);
                boolean isNexus = Build.MODEL.toLowerCase().contains(
                        "nexus");
                if (isLollipop || isNexus) {
                    bannerContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
		}
		// A new view is built on every call. The failure listener destroys the previous one before
		// calling back in here.
		googleBanner = new com.google.android.gms.ads.AdView(getActivity());
		googleBanner.setAdUnitId(Prefs.get(getActivity(), "google_banner_id", ""));
		// BANNER is the fixed 320x50 size used on the retry. SMART_BANNER adapts to the screen
		// width.
		if(standardBannerSize)
			googleBanner.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		else
			googleBanner.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);

		googleBanner.setAdListener(googleBannerListener);
		// The request registers the four AdUtils device ids as test devices.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdUtils.TEST_DEVICE_1).addTestDevice(AdUtils.TEST_DEVICE_2).addTestDevice(AdUtils.TEST_DEVICE_3).addTestDevice(AdUtils.TEST_DEVICE_4).build();
		googleBanner.loadAd(adRequest);
        if (bannerContainer != null ) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(googleBanner);
            if (bannerContainer.getVisibility() == View.GONE) {
                bannerContainer.setVisibility(View.VISIBLE);
            }
        }
	}

	/**
	 * Mirrors facebookBannerListener. In mode 1 the sequence is: Google smart fails, Google
	 * standard fails, Facebook full-width, Facebook standard, and then StartApp because add_data
	 * is not 2.
	 */
	private com.google.android.gms.ads.AdListener googleBannerListener = new com.google.android.gms.ads.AdListener() {
		/**
		 * Google Ad Failed To Receive
		 */
		@Override
		public void onAdFailedToLoad(int errorCode) {
			// The listener is the base Google AdListener class, so each override calls super
			// before doing its own work.
			super.onAdFailedToLoad(errorCode);
			try {
				
				Analytics.trackEvent(getActivity(),
						"Google Play Store", "Google",
						"Banner Failed To ReceiveAd");
				bannerLoaded = false;
				if (googleBanner != null) {
					googleBanner.destroy();
					googleBanner = null;
				}
				if(bannerContainer!= null){
					bannerContainer.removeAllViews();
					if(bannerContainer.getVisibility() == View.VISIBLE){ 
						bannerContainer.setVisibility(View.GONE); 
					}
				}
				if (!bannerRetried) {
					Analytics.trackEvent(getActivity(),
							"Google Play Store", "Google",
							"Banner Add Retry");
					bannerRetried = true;
					loadGoogleBanner(true);
				} else {
					// Only mode 1 hands a Google failure over to Facebook. Mode 4 and the rest go
					// to StartApp.
					if (Prefs.get(getActivity(), "add_data", 0) == 1) {
						if (Prefs.get(getActivity(), "facebook_banner_id","").length() != 0) {
							bannerRetried = false;
							loadFacebookBanner(false);
						} else {
							loadStartAppBanner();
						}
					} else {
						loadStartAppBanner();
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		/**
		 * Google Banner Loaded
		 */
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			try {
				bannerLoaded = true;
				Analytics.trackEvent(getActivity(),
						"Google Play Store", "Google", "Banner Add Displayed");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		/**
		 * Google Banner Clicked
		 */
		@Override
		public void onAdOpened() {
			// Google reports a click on the banner as the ad opening, so this is counted as
			// "Banner Add Clicked".
			super.onAdOpened();
			try {
				Analytics.trackEvent(getActivity(),
						"Google Play Store", "Google", "Banner Add Clicked");
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	};


	/**
	 * Start App banner load.
	 */
	private void loadStartAppBanner() {
		// StartApp is the end of the banner chain. Its listener neither retries nor falls back; it
		// only hides the container on failure.
		bannerLoaded = false;
		// The container is always looked up again here, even if an earlier Facebook or Google load
		// already cached it.
		bannerContainer = (LinearLayout)this.findViewById(R.id.adLayout);
		try {
			// Uses >=, so every device on API 21 or later gets the software layer, unlike the ==
			// check in the other loaders.
			boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
			boolean isNexus = Build.MODEL.toLowerCase().contains(
					"nexus");
			if (isLollipop || isNexus) {
				bannerContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		startAppBanner = new Banner(getActivity());

		startAppBanner.setBannerListener(new BannerListener() {
			@Override
			public void onReceiveAd(View banner) {
				try {
					bannerLoaded = true;
					Analytics.trackEvent(getActivity(),
							"Google Play Store", "Start App",
							"Banner Add Displayed");
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

			@Override
			public void onFailedToReceiveAd(View view) {
				try {
					Analytics.trackEvent(getActivity(),
							"Google Play Store", "Start App",
							"Banner Failed To ReceiveAd");
					bannerLoaded = false;
					// Hiding the container leaves no empty banner space when StartApp also has no
					// ad.
					if(bannerContainer!= null){
						bannerContainer.removeAllViews();
						if (bannerContainer.getVisibility() == View.VISIBLE) {
							bannerContainer.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

			@Override
			public void onClick(View view) {
				try {
					Analytics.trackEvent(getActivity(),
							"Google Play Store", "Start App",
							"Banner Add Clicked");
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

		});

		// The new banner replaces whatever an earlier, failed network left in the container.
		if(bannerContainer!=null){
            bannerContainer.removeAllViews();
            bannerContainer.addView(startAppBanner);
            if (bannerContainer.getVisibility() == View.GONE) {
                bannerContainer.setVisibility(View.VISIBLE);
            }
        }
	}


	/**
	 * Modes 2 and 3 load a Facebook native ad, and modes 1 and 4 load a Google one. Any other
	 * mode, or an empty id for the chosen network, loads nothing. No StartApp native fallback
	 * exists.
	 */
	public void loadNativeAd() {
		Logger.log(tag, "ADD_DATA:" + Prefs.get(getActivity(), "add_data", 0));
		if (Prefs.get(getActivity(), "add_data", 0) == 2 || Prefs.get(getActivity(), "add_data", 0) == 3) {
			if (Prefs.get(getActivity(), "facebook_native_id", "").length() != 0) {
				loadFacebookNativeAd();
			}
		} else if (Prefs.get(getActivity(), "add_data", 0) == 1 || Prefs.get(getActivity(), "add_data", 0) == 4) {
			if (Prefs.get(getActivity(), "google_native_id", "").length() != 0) {
				loadGoogleNativeAd();
			}
		}
	}

	/**
	 * Set only after a native ad actually loads. onResume, onPause and onDestroy touch
	 * googleNativeAd only while this is true.
	 */
	private boolean nativeAdLoaded = false;
	/**
	 * Requests native ads through a NativeAdsManager and shows them in a NativeAdScrollView once
	 * they arrive.
	 */
	private void loadFacebookNativeAd() {
		Logger.log(tag, "LoadFacebookNativeAd : ");
		nativeAdLoaded = false;
		if (nativeAdContainer == null) {
			nativeAdContainer = (FrameLayout)this
					.findViewById(R.id.fl_adplaceholder);
            try {
                boolean isLollipop = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP);
                boolean isNexus = Build.MODEL.toLowerCase().contains(
                        "nexus");
                if (isLollipop || isNexus) {
                    nativeAdContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
		}
		// The third argument asks the manager for a single ad.
		facebookNativeManager = new NativeAdsManager(this, Prefs.get(getActivity(), "facebook_native_id", ""), 1);
		facebookNativeManager.setListener(new NativeAdsManager.Listener() {
			@Override
			public void onAdError(AdError error) {
				try {
					Logger.log(tag, "onAdError : " + error.getErrorMessage());

					Analytics.trackEvent(getActivity(),
							"Google Play Store", "Facebook",
							"Native Failed To ReceiveAd");
					nativeAdLoaded = false;
					nativeAdContainer.removeAllViews();
					nativeAdContainer.setVisibility(View.GONE);
					// Only mode 2 falls back to Google. Because Google's native failure falls back
					// to Facebook only in mode 1, the two paths never call each other in a loop.
					if (Prefs.get(getActivity(), "add_data", 0) == 2) {
						if (Prefs.get(getActivity(), "google_native_id","").length() != 0) {
							loadGoogleNativeAd();
						}
					}
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

			@Override
			public void onAdsLoaded() {
				Logger.log(tag, "onAdLoaded : ");
				try {
					Analytics.trackEvent(getActivity(),
							"Google Play Store", "Facebook",
							"Native Install Add Displayed");

					nativeAdLoaded = true;

					// Removes the scroll view from an earlier successful load so repeated loads do
					// not stack views in the container.
					if (facebookNativeScroll != null) {
						nativeAdContainer.removeView(facebookNativeScroll);
					}
					// The scroll view is built from the manager's loaded ads using the 100dp-high
					// template.
					facebookNativeScroll = new NativeAdScrollView(getActivity(),
							facebookNativeManager, NativeAdView.Type.HEIGHT_100);
					nativeAdContainer.addView(facebookNativeScroll);
					nativeAdContainer.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		});

		facebookNativeManager.loadAds(NativeAd.MediaCacheFlag.ALL);
		facebookNativeManager.loadAds();
	}

	/**
	 * Builds a new NativeExpressAdView on each call. It is attached to the container only after it
	 * has loaded.
	 */
	private void loadGoogleNativeAd() {
		Logger.log(tag, "LoadGoogleNativeAd : ");
		nativeAdLoaded = false;
		if (nativeAdContainer == null) {
			nativeAdContainer = (FrameLayout)this
					.findViewById(R.id.fl_adplaceholder);
            try {
                boolean isLollipop = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP);
                boolean isNexus = Build.MODEL.toLowerCase().contains(
                        "nexus");
                if (isLollipop || isNexus) {
                    nativeAdContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
		}

		googleNativeAd = new NativeExpressAdView(this); 
		googleNativeAd.setAdUnitId(Prefs.get(getActivity(),"google_native_id",""));
		// full width, 80dp high
		googleNativeAd.setAdSize(new com.google.android.gms.ads.AdSize(-1, 80));
		AdRequest testAdRequest = new AdRequest.Builder().addTestDevice(AdUtils.TEST_DEVICE_1).addTestDevice(AdUtils.TEST_DEVICE_2).addTestDevice(AdUtils.TEST_DEVICE_3).addTestDevice(AdUtils.TEST_DEVICE_4).build();
		googleNativeAd.loadAd(testAdRequest);
		googleNativeAd.setAdListener(new com.google.android.gms.ads.AdListener() {
					@Override
					public void onAdFailedToLoad(int errorcode) {
						super.onAdFailedToLoad(errorcode);
						Logger.log(tag, "onAdFailedToLoad : " + errorcode);
						try {
							Analytics.trackEvent(getActivity(),
									"Google Play Store", "Google",
									"Native Failed To ReceiveAd");
							nativeAdLoaded = false;
							nativeAdContainer.removeAllViews();
							nativeAdContainer.setVisibility(View.GONE);
							// Only mode 1 tries Facebook next. For example, in mode 1 Google
							// fails, Facebook is tried, and Facebook's own failure stops there
							// because add_data is not 2.
							if (Prefs.get(getActivity(), "add_data", 0) == 1) {
								if (Prefs.get(getActivity(), "facebook_native_id","").length() != 0) {
									loadFacebookNativeAd();
								}
							}
						} catch (Exception e) {
							Logger.logException(e);
						}
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						Logger.log(tag, "onAdLoaded : ");
						try {
							Analytics.trackEvent(getActivity(),
									"Google Play Store", "Google",
									"Native Install Add Displayed");

							nativeAdLoaded = true;
							// Clears any earlier native view before adding this one, so only one
							// native ad is visible at a time.
							nativeAdContainer.removeAllViews();
							nativeAdContainer.addView(googleNativeAd);
							nativeAdContainer.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							Logger.logException(e);
						}
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
						Logger.log(tag, "onAdOpened : ");
						try {
							Analytics.trackEvent(getActivity(),
									"Google Play Store", "Google",
									"Native Add Clicked");
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (googleBanner != null) {
				googleBanner.resume();
			}
			if (googleNativeAd != null && nativeAdLoaded) {
				googleNativeAd.resume();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		try{
			if(startAppAd!=null){
				startAppAd.onResume();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	protected void onPause() {
		// The Google views are paused before super.onPause, and StartApp is paused afterwards,
		// each in its own try block.
		try {
			if (googleBanner != null) {
				googleBanner.pause();
			}
			if (googleNativeAd != null && nativeAdLoaded) {
				googleNativeAd.pause();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		super.onPause();
		try{
			if(startAppAd!=null){
				startAppAd.onPause();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Lets the StartApp ad add its state to the same bundle after the activity has written its
		// own.
		super.onSaveInstanceState(outState);
		try{
			if(startAppAd!=null){
				startAppAd.onSaveInstanceState(outState);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// StartApp restores its state before the activity's own restore runs.
		try{
			if(startAppAd!=null){
				startAppAd.onRestoreInstanceState(savedInstanceState);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Pending rotateRunnable posts are removed first so the handler cannot touch views after
		// destroy. The dialog is dismissed here because a dialog still showing when the activity
		// is destroyed leaks its window. The static preloaded interstitials are left as they are,
		// so they remain available to other activity instances.
		try {
			handler.removeCallbacks(rotateRunnable);
			if (bannerContainer != null) {
				bannerContainer.removeAllViews();
			}
			if (facebookBanner != null) {
				facebookBanner.destroy();
				facebookBanner = null;
			}
			if (googleBanner != null) {
				googleBanner.destroy();
				googleBanner = null;
			}
			if (googleNativeAd != null && nativeAdLoaded) {
				googleNativeAd.destroy();
			}
			if (facebookInterstitial != null) {
				facebookInterstitial.destroy();
				facebookInterstitial = null;
			}
			showProgress(false);
		} catch (Exception e) {
			Logger.logException(e);
		}
		super.onDestroy();
		try {
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			Logger.logError(e);
		}
	}
	/**
	 * Handler for Banner Display. 1. Handle banner rotation.
	 */
	private boolean bannerLoaded = false;
	/**
	 * Toggled only by rotateRunnable. It records whether the last paused-mode run hid the banner.
	 */
	private boolean bannerVisible = true;
	/**
	 * Set from the "rotate_data" preference in loadBanners.
	 */
	private boolean rotatePaused = false;
	private void setRotatePaused(boolean paused) {
		rotatePaused = paused;
	}

	/**
	 * Created when the activity is constructed, on the main thread, so posted runnables run there
	 * and may change views.
	 */
	public Handler handler = new Handler();
	/**
	 * When rotation is not paused, it only makes the container visible. When it is paused, runs
	 * alternate: a run that finds bannerVisible true shows the container and stops, and the next
	 * run hides it and posts itself again 3000 ms later, so the following run shows it again. The
	 * hiding branch holds the only post in this class.
	 */
	protected Runnable rotateRunnable = new Runnable() {
		@Override
		public void run() {
			if (!rotatePaused) {
				bannerVisible = false;
				if (bannerContainer != null
						&& bannerContainer.getVisibility() == View.GONE) {
					bannerContainer.setVisibility(View.VISIBLE);
				}
			} else {
				if (bannerVisible) {
					bannerVisible = false;
					if (bannerContainer != null
							&& bannerContainer.getVisibility() == View.GONE) {
						bannerContainer.setVisibility(View.VISIBLE);
					}
				} else {
					bannerVisible = true;
					if (bannerContainer != null
							&& bannerContainer.getVisibility() == View.VISIBLE) {
						bannerContainer.setVisibility(View.GONE);
					}
					handler.postDelayed(rotateRunnable, 3000);
				}
			}
		}
	};

	/**
	 * Load Interstitial Ad
	 */
		
	public void showInterstitialAd() {
		// Lets Prefs update its ad state first, then loads an interstitial only if Prefs reports
		// that ads are enabled and that one may be shown now.
		Logger.log(tag, "processAd");
		Prefs.updateAdState(getActivity());
		
		if (Prefs.isAdEnabled(getActivity())) {
			if (Prefs.canShowAd(getActivity())) {
				Logger.log(tag, "canShowAd");
				loadInterstitial();
			}
		}
	}

	/**
	 * Load Interstitial
	 */
	private void loadInterstitial() {
		// In modes 1 and 2 with both interstitial ids set, "previous_load_add_data" alternates the
		// networks. It defaults to true, so Facebook goes first. A shown or failed Facebook ad
		// stores false, which makes the next call use Google, and a shown or failed Google ad
		// stores true again. With only one id set, mode 1 prefers Google and mode 2 prefers
		// Facebook. Modes 3 and 4 use a single network, and any other value uses StartApp.
		try {
			Logger.log(tag, "loadInterstitialAd");
			Logger.log(tag, "ADD_DATA:" + Prefs.get(getActivity(), "add_data", 0));
			if (Prefs.get(getActivity(), "add_data", 0) == 1) {
				if (Prefs.get(getActivity(), "google_interstitial_id","").length() != 0
						&& Prefs.get(getActivity(), "facebook_interstitial_id","").length() != 0) {
					Logger.log(tag, "PREVIOUS_LOAD_ADD_DATA:" + Prefs.get(getActivity(), "previous_load_add_data",true));
					if (Prefs.get(getActivity(), "previous_load_add_data",true)) {
						loadFacebookInterstitial();
					} else {
						loadGoogleInterstitial();
					}
				} else {
					if (Prefs.get(getActivity(), "google_interstitial_id","").length() != 0) {
						loadGoogleInterstitial();
					} else if (Prefs.get(getActivity(), "facebook_interstitial_id","").length() != 0) {
						loadFacebookInterstitial();
					} else {
						loadStartAppInterstitial();
					}
				}
			} else if (Prefs.get(getActivity(), "add_data", 0) == 2) {
				if (Prefs.get(getActivity(), "google_interstitial_id","").length() != 0
						&& Prefs.get(getActivity(), "facebook_interstitial_id","").length() != 0) {

					if (Prefs.get(getActivity(), "previous_load_add_data",true)) {
						loadFacebookInterstitial();
					} else {
						loadGoogleInterstitial();
					}
				} else {
					if (Prefs.get(getActivity(), "facebook_interstitial_id","").length() != 0) {
						loadFacebookInterstitial();
					} else if (Prefs.get(getActivity(), "google_interstitial_id","").length() != 0) {
						loadGoogleInterstitial();
					} else {
						loadStartAppInterstitial();
					}
				}
			} else if (Prefs.get(getActivity(), "add_data", 0) == 3) {
				if (Prefs.get(getActivity(), "facebook_interstitial_id","").length() != 0) {
					loadFacebookInterstitial();
				} else {
					loadStartAppInterstitial();
				}
			} else if (Prefs.get(getActivity(), "add_data", 0) == 4) {
				if (Prefs.get(getActivity(), "google_interstitial_id","").length() != 0) {
                    loadGoogleInterstitial();
                } else {
					loadStartAppInterstitial();
				}
			} else {
				loadStartAppInterstitial();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Shows a blocking "please wait" dialog while an interstitial loads, unless the
	 * "show_progress" preference is false. Hiding only acts if the dialog exists and is showing.
	 */
	private void showProgress(boolean show) {
		try {
			if (show) {
				if (Prefs.get(getActivity(), "show_progress", true)) {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(Prefs.getContext(getActivity()));
						progressDialog.setMessage(getString(R.string.please_wait));
						progressDialog.setTitle("");
						progressDialog.setIndeterminate(true);
						// The dialog is cancelable, so the user can dismiss it while the ad is
						// still loading.
						progressDialog.setCancelable(true);
					}
					progressDialog.show();
				}
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	private void loadFacebookInterstitial() {
		// A loaded instance left over from an earlier call is shown at once, with no network
		// request.
		if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
			try {
				Logger.log(tag, "interstitialAd already loaded");
				Analytics.trackEvent(getActivity(),
						"Google Play Store", "Facebook",
						"Interstitial Add Displayed");
			}
			 catch(Exception e){
				 Logger.logException(e);
			 }
			// The alternation flag is stored before show so that the next loadInterstitial picks
			// Google.
			Prefs.put(getActivity(), "previous_load_add_data", false);
			facebookInterstitial.show();
		} else {
			Logger.log(tag, "interstitialAd new loaded");
			showProgress(true);
			// An unloaded old instance is destroyed before being replaced, so only one Facebook
			// interstitial belongs to this activity.
			if (facebookInterstitial != null) {
				facebookInterstitial.destroy();
			}
			facebookInterstitial = new InterstitialAd(this, Prefs.get(getActivity(),"facebook_interstitial_id",""));
			facebookInterstitial
					.setAdListener(new InterstitialAdListener() {

						@Override
						public void onLoggingImpression(Ad ad) {
							Logger.log(tag, "onLoggingImpression");
						}

						@Override
						public void onInterstitialDisplayed(Ad ad) {

						}

						@Override
						public void onInterstitialDismissed(Ad ad) {
							// The instance is destroyed and cleared on dismiss, so the next
							// request always loads a fresh ad.
							showProgress(false);
							if (facebookInterstitial != null) {
								facebookInterstitial.destroy();
								facebookInterstitial = null;
							}
						}

						@Override
						public void onError(Ad ad,
								AdError adError) {
							try {
								showProgress(false);
								if (facebookInterstitial != null) {
									facebookInterstitial.destroy();
									facebookInterstitial = null;
								}
								Analytics.trackEvent(
										getActivity(),
										"Google Play Store",
										"Facebook",
										"Interstitial Failed To ReceiveAd");
								// Storing false here makes the next alternating call try Google
								// even though Facebook failed.
								Prefs.put(getActivity(), "previous_load_add_data", false);
								// Mode 2 falls back to Google, or to StartApp when no Google id
								// exists. Every other mode goes straight to StartApp. This ends
								// the chain: Google's own failure returns to Facebook only in mode
								// 1, and Facebook's failure in mode 1 goes to StartApp.
								if (Prefs.get(getActivity(), "add_data", 0) == 2) {
									if (Prefs.get(getActivity(), "google_interstitial_id","").length() != 0) {
										loadGoogleInterstitial();
									} else {
										loadStartAppInterstitial();
									}
								} else {
									loadStartAppInterstitial();
								}
							} catch (Exception e) {
								Logger.logException(e);
							}
						}

						@Override
						public void onAdLoaded(Ad ad) {
							try {
								showProgress(false);
								// The ad is shown as soon as it loads, while the progress dialog
								// is dismissed. No separate show step exists on this path.
								if (facebookInterstitial != null
										&& facebookInterstitial.isAdLoaded()) {
                                    try {
                                        Analytics.trackEvent(getActivity(),
                                                "Google Play Store", "Facebook",
                                                "Interstitial Add Displayed");
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                    Logger.log(tag, "interstitialAd loaded");
									Prefs.put(getActivity(), "previous_load_add_data", false);
									facebookInterstitial.show();
								}
							} catch (Exception e) {
								Logger.logException(e);
							}
						}

						@Override
						public void onAdClicked(Ad ad) {
							try {
								// A click also drops the instance, so it is never shown a second
								// time.
								showProgress(false);
								Analytics.trackEvent(
										getActivity(),
										"Google Play Store",
										"Facebook",
										"Interstitial Add Clicked");
								if (facebookInterstitial != null) {
									facebookInterstitial.destroy();
									facebookInterstitial = null;
								}

							} catch (Exception e) {
								Logger.logException(e);
							}
						}
					});
			facebookInterstitial.loadAd();
		}
	}

	private void loadGoogleInterstitial() {
		// Same reuse-or-load pattern as the Facebook method. The old Google instance is simply
		// replaced, since this path never destroys it.
		if (googleInterstitial != null && googleInterstitial.isLoaded()) {
			Logger.log(tag, "interstitialAd Loaded");
			try {
				Analytics.trackEvent(getActivity(),
						"Google Play Store", "Google",
						"Interstitial Add Displayed");
			} catch (Exception e) {
				Logger.logException(e);
			}
			// Storing true makes the next alternating call pick Facebook.
			Prefs.put(getActivity(), "previous_load_add_data", true);
			googleInterstitial.show();
		} else {
			Logger.log(tag, "interstitialAd Load");
			showProgress(true);
			googleInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
			googleInterstitial.setAdUnitId(Prefs.get(getActivity(),"google_interstitial_id",""));
			AdRequest adLoadRequest = new AdRequest.Builder().addTestDevice(AdUtils.TEST_DEVICE_1).addTestDevice(AdUtils.TEST_DEVICE_2).addTestDevice(AdUtils.TEST_DEVICE_3).addTestDevice(AdUtils.TEST_DEVICE_4).build();
			googleInterstitial.loadAd(adLoadRequest);
			googleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					try {
						showProgress(false);
						// The load is checked again before show because the callback can fire when
						// the ad can no longer be shown.
						if (googleInterstitial.isLoaded()) {
							try{
								Analytics.trackEvent(getActivity(),
										"Google Play Store", "Google",
										"Interstitial Add Displayed");
							} catch (Exception e) {
								Logger.logException(e);
							}
							Prefs.put(getActivity(),"previous_load_add_data",true);
							googleInterstitial.show();
						}
					} catch (Exception e) {
						Logger.logException(e);
					}
				}

				@Override
				public void onAdOpened() {
					// Opening the ad is counted as a click, and the dialog is dismissed in case it
					// is still showing.
					super.onAdOpened();
					try {
						showProgress(false);
						Analytics.trackEvent(getActivity(),
								"Google Play Store", "Google",
								"Interstitial Add Clicked");
					} catch (Exception e) {
						Logger.logException(e);
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					try {
						showProgress(false);
						Analytics.trackEvent(getActivity(),
								"Google Play Store", "Google",
								"Interstitial Failed To ReceiveAd");
						// Storing true makes the next alternating call try Facebook.
						Prefs.put(getActivity(),"previous_load_add_data", true);
						// Only mode 1 falls back to Facebook. Other modes, or an empty Facebook
						// id, go to StartApp.
						if (Prefs.get(getActivity(),"add_data",0) == 1) {
							if (Prefs.get(getActivity(),"facebook_interstitial_id","").length() != 0) {
								loadFacebookInterstitial();
							} else {
								loadStartAppInterstitial();
							}
						} else {
							loadStartAppInterstitial();
						}
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			});
		}
	}

	private void loadStartAppInterstitial() {
		// Stored and current dates are kept as dd-MM-yyyy strings and converted to yyyy-MM-dd
		// before Prefs.daysBetween compares them.
		String lastUpdate = Prefs.get(getApplicationContext(), "last_user_update_data", AdUtils.DEFAULT_UPDATE_DATE);
		String currentDate = Prefs.formatDate(new Date().getTime(), "dd-MM-yyyy");
		int dayDifferent = Prefs.daysBetween(Prefs.convertDate(lastUpdate, "dd-MM-yyyy", "yyyy-MM-dd"), Prefs.convertDate(currentDate, "dd-MM-yyyy", "yyyy-MM-dd"));
		Logger.log(tag, "last_update:" + lastUpdate);
		Logger.log(tag, "current_update:" + currentDate);
		Logger.log(tag, "day_different:" + dayDifferent);
		// In configured modes the day count plays no part: a connected device gets the StartApp
		// interstitial, and an offline one only has onBackPressed passed to the StartApp ad.
		if (Prefs.get(getActivity(), "add_data", 0) == 2
				|| Prefs.get(getActivity(), "add_data", 0) == 3
				|| Prefs.get(getActivity(), "add_data", 0) == 1
				|| Prefs.get(getActivity(), "add_data", 0) == 4) {

			if (AdUtils.isConnected(getActivity())) {
				showStartAppInterstitial();
			} else {
				if(startAppAd!=null){
					startAppAd.onBackPressed();
				}
			}
		} else {
			// Only for unconfigured modes. After more than a day, a connected device is sent to the
			// rewarded video, while an offline one only gets onBackPressed. Within a day, the
			// outcome is the same as in the configured modes.
			if (dayDifferent > 1) {
				if (!AdUtils.isConnected(getActivity())) {
					if(startAppAd!=null){
						startAppAd.onBackPressed();
					}
				} else {
					showStartAppRewardedVideo();
				}
			} else {
                if (AdUtils.isConnected(getActivity())) {
                    showStartAppInterstitial();
                } else {
                    if(startAppAd!=null){
                        startAppAd.onBackPressed();
                    }
                }
			}
		}
	}

	/**
	 * Created with this activity when the instance is built. It is shared by
	 * showStartAppInterstitial and by the lifecycle forwarding methods above.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);

	private void showStartAppInterstitial() {
		// AUTOMATIC mode lets the StartApp library choose the ad format. The ad is shown only if
		// isReady() is true when it arrives.
		startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
			@Override
			public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
				if (startAppAd.isReady()) {
                    try {
                        startAppAd.showAd(new AdDisplayListener() {
                            @Override
                            public void adHidden(com.startapp.android.publish.adsCommon.Ad ad) {
                            }

                            @Override
                            public void adDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {

                                Analytics.trackEvent(
                                        getActivity(),
                                        "Google Play Store",
                                        "Start App",
                                        "Interstitial Add Displayed");
                            }

                            @Override
                            public void adClicked(com.startapp.android.publish.adsCommon.Ad ad) {
                                try {
                                    Analytics.trackEvent(
                                            getActivity(),
                                            "Google Play Store",
                                            "Start App",
                                            "Interstitial Add Clicked");
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                            }

                            @Override
                            public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                                try {
                                    Analytics.trackEvent(
                                            getActivity(),
                                            "Google Play Store",
                                            "Start App",
                                            "Interstitial Failed To ReceiveAd");
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
				}
			}

			@Override
			public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
				try {
					Analytics.trackEvent(getActivity(),
							"Google Play Store", "Start App",
							"Interstitial Failed To ReceiveAd");
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		});
	}

	private void showStartAppRewardedVideo() {
		// A separate StartAppAd is built for each rewarded request and is not included in the
		// lifecycle forwarding.
		final StartAppAd rewardedAd = new StartAppAd(this);
		rewardedAd.setVideoListener(new VideoListener() {
			@Override
			public void onVideoCompleted() {
				try {
					Analytics.trackEvent(getActivity(),
							"Google Play Store", "Start App",
							"Rewarded Add Clicked");
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		});
		rewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO,
				new AdEventListener() {
					@Override
					public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
						try {
							Analytics.trackEvent(getActivity(),
									"Google Play Store", "Start App",
									"Rewarded Add Displayed");
							// The date is stored once the video is received, before it is shown,
							// so the one-day window restarts even if the user skips the video.
							String currentDate = Prefs.formatDate(
									new Date().getTime(), "dd-MM-yyyy");
							Prefs.put(getApplicationContext(),
									"last_user_update_data", currentDate);
							rewardedAd.showAd();
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
					@Override
					public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
						try {
							Analytics.trackEvent(getActivity(),
									"Google Play Store", "Google",
									"Rewarded Failed To ReceiveAd");
							// A failed rewarded video falls back to the ordinary StartApp
							// interstitial.
							showStartAppInterstitial();
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
				});
	}

	/**
	 * Load Direct Interstitial
	 */
	
	public void showInterstitialIfEnabled(){

		// With "direct_add" off, this is a plain showInterstitialAd call. With it on, an
		// interstitial is shown here only when "direct_position" is 0 (the default is 5). Other
		// positions use the preloaded ads in startActivityWithInterstitial instead.
		if (!Prefs.get(getActivity(), "direct_add", false)) {
			showInterstitialAd();
		} else {
			if (Prefs.isAdEnabled(getActivity())) {
				if (Prefs.get(getActivity(), "direct_position", 5) == 0) {
					showInterstitialAd();
				}
			}
		}
	}
	/**
	 * Start New Activity with Direct Interstitial
	 */
	
	public void startActivityWithInterstitial(	final Activity activity, final Intent intent,	final int request_code) {
		// Starts the intent for a result on the given activity in every branch. When a preloaded
		// ad is shown first, the launch waits for the ad's close callback, and the next preload
		// starts before the launch. A null intent skips only the launch.
		try {
			if (!Prefs.get(getActivity(), "direct_add",false)) {
				if (intent != null) {
					activity.startActivityForResult(intent, request_code);
				}
			} else {
				if (Prefs.isAdEnabled(getActivity())) {
					if (Prefs.get(getActivity(), "direct_position", 5) != 0) {
						// Prefs updates its direct-ad state before canShowDirectAd decides whether
						// this navigation may show an ad.
						Prefs.updateDirectAdState(getActivity());
						if (Prefs.canShowDirectAd(getActivity())) {
							// A loaded Google preload takes priority over a loaded Facebook one.
							if (googlePreLoadAd != null	&& googlePreLoadAd.isLoaded()) {
								Logger.log(tag,"interstitialAd Already Loaded");
								try {
									Analytics.trackEvent(getActivity(),
											"Google Play Store", "Google",
											"Interstitial Add Loaded Displayed");
								} catch (Exception e) {
									Logger.logException(e);
								}
								// The direct ad is recorded as shown before show() is called.
								Prefs.onDirectAdShown(getActivity());
								googlePreLoadAd.show();
								// This listener replaces the one set in preloadGoogleInterstitial,
								// so from here on only the close event matters for this ad.
								googlePreLoadAd.setAdListener(new com.google.android.gms.ads.AdListener() {
											@Override
											public void onAdClosed() {
												super.onAdClosed();
												preloadInterstitial();
												if (intent != null) {
													activity.startActivityForResult(intent, request_code);

												}
											}
										});
							} else if (facebookPreLoadAd != null&& facebookPreLoadAd.isAdLoaded()) {
								Logger.log(tag,"interstitialFacebookPreLoadAd Already Loaded");

									try {
										Analytics.trackEvent(
												getActivity(),
												"Google Play Store",
												"Facebook",
												"Interstitial Add Loaded Displayed");
									} catch (Exception e) {
										Logger.logException(e);
									}
									Prefs.onDirectAdShown(getActivity());
									facebookPreLoadAd.show();
									// The preloader's listener is replaced here, so its dismiss
									// handler no longer destroys and clears the static instance.
									// preloadInterstitial sees it is no longer loaded and creates
									// a new one.
									facebookPreLoadAd.setAdListener(new InterstitialAdListener() {
												@Override
												public void onLoggingImpression(Ad ad) {
													Logger.log(tag, "onLoggingImpression");
												}
												@Override
												public void onInterstitialDisplayed(Ad ad) {

												}
												@Override
												public void onInterstitialDismissed(Ad ad) {
													preloadInterstitial();
													if (intent != null) {
														activity.startActivityForResult(intent, request_code);
													}
												}
												@Override
												public void onError(Ad ad, AdError adError) {
												}
												@Override
												public void onAdLoaded(Ad ad) {
												}
												@Override
												public void onAdClicked(Ad ad) {

												}
											});
							} else {
								// With no preloaded ad ready, loading of the next one starts and
								// the activity launches without waiting.
								preloadInterstitial();
								if (intent != null) {
									activity.startActivityForResult(intent,request_code);
								}
							}
						} else {
							if (intent != null) {
								activity.startActivityForResult(intent,request_code);
							}
						}
					} else {
						if (intent != null) {
							activity.startActivityForResult(intent,request_code);
						}
					}
				} else {
					if (intent != null) {
						activity.startActivityForResult(intent, request_code);
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Pre Load Direct Interstitial
	 */

	public void tryDirectInterstitial() {
		// Warms the static preloads ahead of time, under the same direct_add, enabled and non-zero
		// position conditions that startActivityWithInterstitial checks before showing them.
		if (Prefs.get(getActivity(), "direct_add", false)) {
			if (Prefs.isAdEnabled(getActivity())) {
				if (Prefs.get(getActivity(), "direct_position", 5) != 0) {
					preloadInterstitial();
				}
			}
		}
	}
	
	public void preloadInterstitial() {
		try {
			// Modes 2 and 3 preload Facebook, modes 1 and 4 preload Google, and any other mode
			// shows a StartApp interstitial at once. An empty id for the chosen network falls back
			// to showInterstitialAd, which shows an on-demand ad right away instead of preloading.
			if (Prefs.get(getActivity(), "add_data", 0) == 2
					|| Prefs.get(getActivity(), "add_data", 0) == 3) {
				if (Prefs.get(getActivity(), "facebook_interstitial_id","").length() != 0) {
					// A new Facebook preload starts when none exists or the existing one is not
					// loaded. The Facebook check has no test for an ad still loading, so an
					// in-flight Facebook preload is replaced by a new one.
					if (facebookPreLoadAd != null
							&& !facebookPreLoadAd.isAdLoaded()) {
						preloadFacebookInterstitial();
					} else if (facebookPreLoadAd == null) {
						preloadFacebookInterstitial();
					}
				} else {
					showInterstitialAd();
				}
			} else if (Prefs.get(getActivity(), "add_data", 0) == 1
					|| Prefs.get(getActivity(), "add_data", 0) == 4) {
				if (Prefs.get(getActivity(), "google_interstitial_id","").length() != 0) {
					// Google is reloaded only when the existing ad is neither loaded nor still
					// loading, so repeated calls do not restart an ad that is in flight.
					if (googlePreLoadAd != null
							&& (!googlePreLoadAd.isLoaded() && !googlePreLoadAd.isLoading())) {
						preloadGoogleInterstitial();
					} else if (googlePreLoadAd == null) {
						preloadGoogleInterstitial();
					}
				} else {
					showInterstitialAd();
				}
			} else {
				loadStartAppInterstitial();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Shows a loaded preloaded interstitial, Google first, and finishes the given activity with
	 * RESULT_OK when it closes. With neither one loaded, it finishes at once. It checks none of
	 * the Prefs gates and starts no new preload.
	 */
	public void finishWithInterstitial(final Activity activity) {
		if (googlePreLoadAd != null && googlePreLoadAd.isLoaded()) {
			Logger.log(tag, "interstitialAd Already Loaded");
			try {
				Analytics.trackEvent(getActivity(),
						"Google Play Store", "Google",
						"Interstitial Add Loaded Displayed");
			} catch (Exception e) {
				Logger.logException(e);
			}
			googlePreLoadAd.show();
			// Setting the listener after show() replaces the preloader's listener, so only the
			// close event finishes the activity.
			googlePreLoadAd.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdClosed() {
					activity.setResult(RESULT_OK);
					activity.finish();
				}
			});
		} else if (facebookPreLoadAd != null&& facebookPreLoadAd.isAdLoaded()) {
			Logger.log(tag, "interstitialFacebookPreLoadAd Already Loaded");
			try {
				Analytics.trackEvent(getActivity(),
						"Google Play Store", "Facebook",
						"Interstitial Add Loaded Displayed");
			} catch (Exception e) {
				Logger.logException(e);
			}
			facebookPreLoadAd.show();
			facebookPreLoadAd.setAdListener(new InterstitialAdListener() {
						@Override
						public void onInterstitialDisplayed(Ad ad) {

						}
						@Override
						public void onInterstitialDismissed(Ad ad) {
							activity.setResult(RESULT_OK);
							activity.finish();
						}
						@Override
						public void onError(Ad ad, AdError adError) {

						}

						@Override
						public void onLoggingImpression(Ad ad) {
							Logger.log(tag, "onLoggingImpression");
						}
						@Override
						public void onAdLoaded(Ad ad) {

						}

						@Override
						public void onAdClicked(Ad ad) {

						}
					});
		} else {
			activity.setResult(RESULT_OK);
			activity.finish();

		}
	}

	private void preloadFacebookInterstitial() {
		Logger.log(tag, "interstitialFacebookPreLoadAd new load");
		// The static field is overwritten with a new instance built on this activity. Its listener
		// reads the static field, so it always acts on whichever instance is current.
		facebookPreLoadAd = new InterstitialAd(this, Prefs.get(getActivity(),"facebook_interstitial_id",""));
		facebookPreLoadAd.setAdListener(new InterstitialAdListener() {
					@Override
					public void onLoggingImpression(Ad ad) {
						Logger.log(tag, "onLoggingImpression");
					}
					@Override
					public void onInterstitialDisplayed(Ad ad) {

					}
					@Override
					public void onInterstitialDismissed(Ad ad) {
						// Clearing the field on dismiss makes the next preloadInterstitial call
						// create a new preload.
						if (facebookPreLoadAd != null) {
							facebookPreLoadAd.destroy();
							facebookPreLoadAd = null;
						}
					}

					@Override
					public void onError(Ad ad,
						AdError error) {
						try {
							if (facebookPreLoadAd != null) {
								facebookPreLoadAd.destroy();
								facebookPreLoadAd = null;
							}
							Analytics.trackEvent(getActivity(),
									"Google Play Store", "Facebook",
									"Interstitial Failed To ReceiveAd");
							// A failed preload falls back to the on-demand path, which may show an
							// interstitial immediately.
							showInterstitialAd();
						} catch (Exception e) {
							Logger.logException(e);
						}
					}

					@Override
					public void onAdLoaded(Ad ad) {
						try {
							Logger.log(tag,
									"LocalBaseActivity.interstitialFacebookPreLoadAd new onAdLoaded");
							// Loading only tracks the event. Showing is left to
							// startActivityWithInterstitial or finishWithInterstitial.
							if (facebookPreLoadAd != null
									&& facebookPreLoadAd.isAdLoaded()) {
								try {
									Analytics.trackEvent(getActivity(),
											"Google Play Store", "Facebook",
											"Interstitial Add Displayed");
								} catch (Exception e) {
									Logger.logException(e);
								}
							}
						} catch (Exception e) {
							Logger.logException(e);
						}
					}

					@Override
					public void onAdClicked(Ad ad) {
						try {
							Analytics.trackEvent(getActivity(),
									"Google Play Store", "Facebook",
									"Interstitial Add Clicked");
							if (facebookPreLoadAd != null) {
								facebookPreLoadAd.destroy();
								facebookPreLoadAd = null;
							}

						} catch (Exception e) {
							Logger.logException(e);
						}
					}
				});
		facebookPreLoadAd.loadAd();
	}

	private void preloadGoogleInterstitial() {

		Logger.log(tag, "interstitialGooglePreLoadAd New Load");
		// Loading starts right away. The ad is shown later, when it is still loaded, by
		// startActivityWithInterstitial or finishWithInterstitial.
		googlePreLoadAd = new com.google.android.gms.ads.InterstitialAd(this);
		googlePreLoadAd.setAdUnitId(Prefs.get(getActivity(),"google_interstitial_id",""));
		AdRequest adLoadRequest = new AdRequest.Builder().addTestDevice(AdUtils.TEST_DEVICE_1).addTestDevice(AdUtils.TEST_DEVICE_2).addTestDevice(AdUtils.TEST_DEVICE_3).addTestDevice(AdUtils.TEST_DEVICE_4).build();
		googlePreLoadAd.loadAd(adLoadRequest);
		googlePreLoadAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				try {
					Logger.log(tag, "interstitialAd New onAdLoaded");
					if (googlePreLoadAd.isLoaded()) {
						try {
							Analytics.trackEvent(getActivity(), "Google Play Store", "Google", "Interstitial Add Displayed");
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				try {
					Analytics.trackEvent(	getActivity(),
							"Google Play Store", "Google",
							"Interstitial Add Clicked");
				} catch (Exception e) {
					Logger.logException(e);

				}
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);

				try {
					Analytics.trackEvent(getActivity(),
							"Google Play Store", "Google",
							"Interstitial Failed To ReceiveAd");
					// As with Facebook, a failed preload drops to showInterstitialAd, which may
					// show an on-demand ad now.
					showInterstitialAd();
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		});

	}
    /* Permission Code */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void requestStoragePermission(int requestCode) {
        // The system prompt can be requested when a rationale should be shown, or on the very
        // first request, which firstTimePermission marks because
        // shouldShowRequestPermissionRationale is also false before the first prompt. Once the
        // flag is cleared and no rationale is due, the system prompt is assumed unavailable and
        // the app's own dialog is shown instead.
        boolean firstTimePermission = Prefs.get(getActivity(), "firstTimePermission", true);
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else if (firstTimePermission) {
            // The flag is cleared before the request, so even a denied first prompt counts as the
            // first time.
            Prefs.put(getActivity(), "firstTimePermission", false);
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else {
            permissionDialog.showPermissionDialog(getActivity());
        }
    }

    public boolean hasStoragePermission() {
        // Below API 23 storage permissions are granted at install, so only newer devices are
        // checked. Both read and write must be granted for a true result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


}
