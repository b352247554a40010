/*
 * Connects the AppLovin SDK to the AdnetworkWorker contract, using either an interstitial dialog
 * or an incentivized ad depending on isInterstitial(). initWorker must run first: it checks the
 * SDK key, reads the optional zone id and creates the ad object. After that, preload requests an
 * ad through the shared load listener, isPrepared reports whether a received ad is held, and play
 * shows it. The lazily built listeners share the fields loading, loadedAd and adShowing, and
 * adHidden starts the next load after each display. destroy dismisses both ad objects and clears
 * the held ad and zone.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.text.TextUtils;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

import java.util.Map;

public class AdnetworkWorker_AppLovin extends AdnetworkWorker {
	 public static final String ADNETWORK_NAME = "Applovin";

	private AppLovinSdk appLovinSdk;

	private AppLovinInterstitialAdDialog interstitialAd;
	private AppLovinIncentivizedInterstitial incentivizedAd;

	private boolean adShowing;

	/**
	 * Key for this network, passed to isSdkAvailable in isEnable and returned by getAdnetworkKey.
	 */
	protected String adnetworkKey = "6000";

	/**
	 * Set only by the load listener and cleared by destroy; play shows exactly this ad.
	 */
	private AppLovinAd loadedAd = null;
	/**
	 * Zone id from metadata, or null when none is configured; null switches loading, isPrepared
	 * and creation to their zone-less paths.
	 */
	private String receivedZoneId = null;
	/**
	 * Stays false until initWorker sees a valid SDK key; while false, preload does nothing and
	 * isPrepared returns false.
	 */
	private boolean enabled = false;

	AppLovinAdLoadListener loadListener = null;

	AppLovinAdVideoPlaybackListener videoPlaybackListener;
	AppLovinAdDisplayListener displayListener;
	AppLovinAdClickListener clickListener;
	AppLovinAdRewardListener rewardListener;

	/**
	 * Builds one listener on first use and reuses it for preload, the reload in adHidden and the
	 * interstitial dialog in play. With a zone set, an ad from that zone is stored and reported.
	 * Otherwise an interstitial drops the ad, while a rewarded ad keeps it. For example, with zone
	 * "a" and an ad from zone "b", an interstitial leaves loadedAd null, so isPrepared is false.
	 */
	AppLovinAdLoadListener getLoadListener(){
		if (loadListener == null){
			loadListener = new AppLovinAdLoadListener(){
				@Override
				public void adReceived(AppLovinAd appLovinAd){
					loading = false;
					if (receivedZoneId != null) {
						String zoneId = appLovinAd.getZoneId();
						if (receivedZoneId.equals(zoneId)) {
							loadedAd = appLovinAd;
							notifyLoaded();
						} else if (isInterstitial()) {
							// skip ads of other zones for interstitial
							loadedAd = null;
						} else {
							loadedAd = appLovinAd;
							notifyLoaded();
						}
						logger.debug("adfurikun", "" + getLogTag() + " : appLovinAd.getZoneId() == " + zoneId);

					} else {
						loadedAd = appLovinAd;
						notifyLoaded();
					}
					logger.debug("adfurikun", "" + getLogTag() + " : preload.adReceived ");
				}

				@Override
				public void failedToReceiveAd(int errorCode){
					// Only clears loading so a later preload can try again; any ad already held in
					// loadedAd is kept.
					loading = false;
					logger.debug("adfurikun", "" + getLogTag() + " : preload.failedToReceiveAd");
				}
			};
		}
		return loadListener;
	}

	private AppLovinAdVideoPlaybackListener getVideoPlaybackListener() {
		if (videoPlaybackListener == null){
			videoPlaybackListener = new AppLovinAdVideoPlaybackListener(){
				@Override
				public void videoPlaybackBegan( AppLovinAd ad ){
					logger.debug("adfurikun", "" + getLogTag() + " : playbackListener.videoPlaybackBegan");
				}

				@Override
				public void videoPlaybackEnded( AppLovinAd ad, double percentWatched, boolean fullyWatched ){
					logger.debug("adfurikun", "" + getLogTag() + " : playbackListener.videoPlaybackEnded");
					// The fullyWatched flag tells completion; the percentage may end just under
					// 100, such as 99.9, for a video watched to its end.
					if (fullyWatched) {
						// Only a fully watched video sends the finished report; any other end is
						// reported as a failure.
						sendFinishedAsync();
						notifyVideoFinish();
					} else {
						notifyAdFailed();
					}
				}
			};
		}
		return videoPlaybackListener;
	}

	private AppLovinAdDisplayListener getDisplayListener() {
		if (displayListener == null){
			displayListener = new AppLovinAdDisplayListener(){
				@Override
				public void adDisplayed( AppLovinAd ad ){
					// While this is true, preload marks loading but leaves the actual request to
					// adHidden.
					adShowing = true;
					logger.debug("adfurikun", "" + getLogTag() + " : displayListener.adDisplayed");
					sendImpressionAsync();
				}

				@Override
				public void adHidden( AppLovinAd ad ){
					// Requests the next ad before adShowing is cleared. It calls loadAd directly,
					// so it skips the enabled and loading checks in preload.
					loadAd(getLoadListener());

					adShowing = false;
					logger.debug("adfurikun", "" + getLogTag() + " : displayListener.adHidden");
					notifyAdClose();
					notifyClose();
				}
			};
		}
		return displayListener;
	}

	private AppLovinAdClickListener getClickListener() {
		if (clickListener == null){
			clickListener = new AppLovinAdClickListener(){
				@Override
				public void adClicked( AppLovinAd ad ){
					logger.debug("adfurikun", "" + getLogTag() + " : clickListener.adClicked");
				}
			};
		}
		return clickListener;
	}

	/**
	 * Returns null both when the key is absent and when getString throws a RuntimeException, so
	 * either case selects the zone-less paths.
	 */
	private String readZoneId() {
		String zone_id = null;
		try {
			zone_id = metaData.getString("zone_id");
			logger.warn("adfurikun", "" + getLogTag() + "zone_id:" + zone_id);
		} catch (RuntimeException e) {
			logger.warn("adfurikun", "" + getLogTag() + "no zone_id");
		}
		return zone_id;
	}

	/**
	 * A rewarded ad preloads through incentivizedAd, whose zone was fixed when it was created. An
	 * interstitial asks the ad service for the zone, or for any INTERSTITIAL-size ad. If the
	 * required objects are null, nothing is requested and the listener is never called.
	 */
	private void loadAd(AppLovinAdLoadListener listener) {
		if (isIncentivized() && incentivizedAd != null) {
			incentivizedAd.preload(listener);
		} else if (isInterstitial() && interstitialAd != null && appLovinSdk != null) {
			String zoneId = receivedZoneId;
			if (zoneId != null) {
				appLovinSdk.getAdService().loadNextAdForZoneId(zoneId, listener);
			} else {
				appLovinSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, listener);
			}
		}
	}

	@Override
	public void preload(){
		if (!enabled) {
			return;
		}

		if (loading) {
			logger.info("adfurikun", "" + getLogTag() + " : preload() already loading. skip");
			return;
		}
		// Set before the request so repeated preload calls skip until the listener reports success
		// or failure.
		loading = true;

		if (!adShowing) {
			loadAd(getLoadListener());
		}
	}

	/**
	 * Every callback here only logs; the reward outcome reaches the base class through the
	 * playback listener instead.
	 */
	private AppLovinAdRewardListener getRewardListener() {
		if (rewardListener == null){
		// Reward Listener
			rewardListener = new AppLovinAdRewardListener(){
				@Override
				public void userDeclinedToViewAd( AppLovinAd appLovinAd ){
					logger.info("adfurikun", "" + getLogTag() + " : rewardListener.userDeclinedToViewAd");
				}
				@Override
				public void userOverQuota( AppLovinAd appLovinAd,	Map map ){
					logger.info("adfurikun", "" + getLogTag() + " : rewardListener.userOverQuota");
				}
				@Override
				public void userRewardRejected( AppLovinAd appLovinAd, Map map ){
					logger.info("adfurikun", "" + getLogTag() + " 6000: rewardListener.userRewardRejected");
				}
				@Override
				public void userRewardVerified( AppLovinAd appLovinAd, Map map ){
					logger.info("adfurikun", "" + getLogTag() + " : rewardListener.userRewardVerified");
				}
				@Override
				public void validationRequestFailed( AppLovinAd appLovinAd, int responseCode ){
					logger.info("adfurikun", "" + getLogTag() + " : rewardListener.validationRequestFailed");
				}
			};
		}
		return rewardListener;
	}

	/**
	 * Diagnostics only; it logs the state that isPrepared depends on and changes nothing.
	 */
	private void logState(){
		if (isInterstitial()) {
			if (interstitialAd == null) {
				logger.info("adfurikun", "mInterstitialAd == null");
			} else {
				logger.info("adfurikun", "isAdReadyToDisplay == " + interstitialAd.isAdReadyToDisplay());
			}
		} else {
			if (incentivizedAd == null) {
				logger.info("adfurikun", "mRewardAd == null");
			} else {
				logger.info("adfurikun", "isAdReadyToDisplay == " + incentivizedAd.isAdReadyToDisplay());
			}
		}
		if (loadedAd == null) {
			logger.info("adfurikun", "mLoadedAd == null");
		} else {
			logger.info("adfurikun", "mLoadedAd.getZoneId == " + loadedAd.getZoneId());
		}
		if (receivedZoneId == null) {
			logger.info("adfurikun", "mReceivedZoneId == null");
		} else {
			logger.info("adfurikun", "mReceivedZoneId == " + receivedZoneId);
		}
		if (appId != null) {
			logger.info("adfurikun", "mAppID == " + appId);
		}
		logger.info("adfurikun", "isPlaying == " + isPlaying());
	}

	@Override
	public boolean isPrepared(){
		if (!enabled) {
			return false;
		}

		boolean prepared = false;
		// With a zone, holding an ad that the listener accepted is enough. Without a zone, the
		// SDK's isAdReadyToDisplay must also agree. Every case also requires that no ad is
		// playing.
		if (isInterstitial()) {
			if (receivedZoneId != null) {
				prepared = (interstitialAd != null && loadedAd != null && !isPlaying());
			} else {
				prepared = (interstitialAd != null && loadedAd != null && interstitialAd.isAdReadyToDisplay() && !isPlaying());
			}
		} else {
			if (receivedZoneId != null) {
				prepared = (incentivizedAd != null && loadedAd != null && !isPlaying());
			} else {
				prepared = (incentivizedAd != null && loadedAd != null && incentivizedAd.isAdReadyToDisplay() && !isPlaying());
			}
		}
		logger.debug("adfurikun", String.format("%s: try isPrepared: %s", getLogTag(), prepared));
		logState();
		return prepared;
	}
	
	@Override
	public void play(){
		logger.debug("adfurikun", "" + getLogTag() + " : play");
		// Announced before any show attempt, so it is sent even when the show fails and only an
		// error is logged.
		notifyAdStart();

		if (isInterstitial()) {
			if (interstitialAd != null && loadedAd != null) {
				// The dialog gets the shared load listener before rendering the held ad. The
				// rewarded branch instead passes all four listeners at show time.
				interstitialAd.setAdLoadListener(getLoadListener());
				interstitialAd.showAndRender(loadedAd);
			} else {
				logger.error("adfurikun", String.format("%s: play failed mLoadedAd=%s mInterstitialAd=%s", getLogTag(), (loadedAd == null) ? "null" : "not-null", (interstitialAd == null) ? "null" : "not-null"));
			}
		} else {
			if (incentivizedAd != null && loadedAd != null) {
				incentivizedAd.show(loadedAd, activity, getRewardListener(), getVideoPlaybackListener(), getDisplayListener(), getClickListener());
			} else {
				logger.error("adfurikun", String.format("%s: play failed mRewardAd=%s", getLogTag(), (incentivizedAd == null) ? "null" : "not-null"));
			}
		}
		// Called on every path, including the ones where nothing was shown.
		setLoaded(true);
	}
	
	@Override
	public void initWorker(){
		logger.debug("adfurikun", "" + getLogTag() + " : init");
		// Returns early on a bad key, leaving the ad objects null and enabled false.
		enabled = AdfurikunSdk.hasValidSdkKey();
		if (!enabled) {
			logger.error("adfurikun", "" + getLogTag() + " : The sdk key setting is incorrect");
			return;
		}

		adShowing = false;
		receivedZoneId = readZoneId();

		// Consent is set before the SDK instance is fetched and any ad object is created.
		AppLovinPrivacySettings.setHasUserConsent(AdUserAttributes.hasUserConsent(), activity);
		appLovinSdk = AppLovinSdk.getInstance(activity.getApplicationContext());
		if (isInterstitial()) {
			// The interstitial dialog gets its click, display and playback listeners here, once,
			// rather than at show time.
			interstitialAd = AppLovinInterstitialAd.create(appLovinSdk, activity);
			interstitialAd.setAdClickListener(getClickListener());
			interstitialAd.setAdDisplayListener(getDisplayListener());
			interstitialAd.setAdVideoPlaybackListener(getVideoPlaybackListener());
		} else  {
			// Only the rewarded path initializes the SDK before creating the incentivized ad,
			// which is tied to the zone when one is configured.
			AppLovinSdk.initializeSdk(activity);
			if (receivedZoneId != null) {
				incentivizedAd = AppLovinIncentivizedInterstitial.create(receivedZoneId, appLovinSdk);
			} else {
				incentivizedAd = AppLovinIncentivizedInterstitial.create(appLovinSdk);
			}
			// Runs for both create paths.
			incentivizedAd.setUserIdentifier(userAdId);
		}
		String pckName = metaData.getString("package_name");
		// An empty package_name is replaced by a fixed Japanese placeholder text, and any other
		// value is lowercased before checkPackageName runs.
		declaredPackage = TextUtils.isEmpty(pckName) ? "パッケージ名が未設定" : pckName.toLowerCase();

		checkPackageName();
	}
	
	@Override
	public boolean isProvideTestMode(){
		return false;
	}

	@Override
	public String getAdnetworkName(){
		return ADNETWORK_NAME;
	}

	@Override
	public String getAdnetworkKey(){
		return adnetworkKey;
	}

	@Override
	public boolean isEnable() {
		return isSdkAvailable(adnetworkKey, "com.applovin.sdk.AppLovinSdk");
	}

	@Override
	public void destroy() {
		// Base cleanup runs first; then both ad objects are dismissed and dropped, so isPrepared
		// returns false until initWorker runs again.
		super.destroy();

		if (interstitialAd != null) {
			interstitialAd.dismiss();
			interstitialAd = null;
		}
		if (incentivizedAd != null) {
			incentivizedAd.dismiss();
			incentivizedAd = null;
		}
		loadedAd = null;
		receivedZoneId = null;

		activity = null;
	}

}
