/*
 * Part of the stand-in for the platform's content server (see ContentServer): what the server
 * keeps from the app's requests, in memory - app ids, push registrations, logins, cloud key/values
 * and files (bookmarks), in-app message confirmations, search topics, redeemed coupons, purchases
 * it confirmed (and the store purchase tokens a test marks as confirmed by the store) and the
 * tracking events it received. Tests read it through ContentServer.store().
 */
package com.obnomex.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Store {

	/** appId -> its record: udid, registered devices, push tokens ... */
	public final Map<String, Map<String, Object>> mAppIds = new LinkedHashMap<>();
	/** sso token -> ssoId of the logged-in user */
	public final Map<String, String> mSsoTokens = new LinkedHashMap<>();
	/** cloud owner (the owner id the app sends: SSO id, else App-Id) -> key -> {"key","val"} */
	public final Map<String, Map<String, Map<String, Object>>> mCloudKV = new LinkedHashMap<>();
	/** cloud owner -> file name -> {"name","lastModified","metadata","data" (base64)} */
	public final Map<String, Map<String, Map<String, Object>>> mCloudFiles = new LinkedHashMap<>();
	/** udid -> ids of confirmed in-app messages */
	public final Map<String, Set<Long>> mConfirmedMessages = new LinkedHashMap<>();
	/** udid -> ids of in-app messages the device asked to get again */
	public final Map<String, Set<Long>> mResendMessages = new LinkedHashMap<>();
	/** topic owner -> topics */
	public final Map<String, List<Topic>> mTopics = new LinkedHashMap<>();
	/** topic owner -> stored search filter fields */
	public final Map<String, Map<String, String>> mTopicFilters = new LinkedHashMap<>();
	/** owner -> last search phrase kept with persist=true */
	public final Map<String, String> mLastSearch = new LinkedHashMap<>();
	/** redeemed coupons: code -> appId/udid that redeemed it */
	public final Map<String, String> mRedeemedCoupons = new LinkedHashMap<>();
	/** entitlements the server granted (coupons, confirmed free issues): records with owner, productId, groupId, issueId, start, end */
	public final List<Map<String, Object>> mGrants = new ArrayList<>();
	/**
	 * purchase tokens the app store confirmed; there is no store here, so it stays empty unless a
	 * test adds a token (standing in for the store's confirmation of a purchase it made)
	 */
	public final Set<String> mStoreConfirmedTokens = Collections.synchronizedSet(new LinkedHashSet<>());
	/** every tracking event / analytics event received, in arrival order */
	public final List<Map<String, Object>> mTrackingEvents = new ArrayList<>();
	/** external subscription reports */
	public final List<Map<String, String>> mExternalAboReports = new ArrayList<>();

	private final AtomicInteger mNextId = new AtomicInteger(1);

	public static class Topic {
		public String mId;
		public String mPhrase;
		public boolean mActive = true;
		/** article ids already shown to the owner */
		public final Set<String> mSeen = new LinkedHashSet<>();
	}

	public int nextId() {
		return mNextId.getAndIncrement();
	}

	public synchronized List<Map<String, Object>> trackingEvents() {
		return Collections.unmodifiableList(new ArrayList<>(mTrackingEvents));
	}

	public synchronized void addTrackingEvent(Map<String, Object> e) {
		mTrackingEvents.add(e);
	}
}
