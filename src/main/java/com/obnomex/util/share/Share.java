/*
 * Collects share content through Builder, then shows it in a ShareDialog by packing the settings
 * into the dialog's argument Bundle. Builder.show stores the activity first, because showChooser,
 * getAvailablePackages and getMessage all read it for package queries and string resources. The
 * offered list holds either the installed subset of explicitly chosen packages, or every activity
 * that accepts a send of the MIME type minus the excluded ones. A print pseudo-package can lead
 * the list. The plain message is built from header, subject, subtitle, body and footer through a
 * format string resource.
 */
package com.obnomex.util.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

public class Share {
	// constants
	private static final String TAG = "Share";
	
	public static final String MIME_TYPE_HTML = "text/html";
	public static final String MIME_TYPE_PLAIN = "text/plain";
	public static final String MIME_TYPE_JPEG = "image/jpeg";
	public static final String MIME_TYPE_PNG = "image/png";
	
	public static final String EV_SHARE_PRINT = "ev_share_print";
	
	// members
	protected String type = MIME_TYPE_PLAIN;
	protected String subject;
	protected List<Uri> uris;
	protected String message;
	protected String messageHtml;
	protected List<String> chosenPackages;
	protected List<String> excludedPackages;
	protected String header;
	protected String footer;
	protected String subtitle;
	/**
	 * When true, getAvailablePackages puts PRINT_OPTION_FAKE_PACKAGE first in the list.
	 */
	protected boolean printOptionAvailable = false;
	/**
	 * Passed to the dialog; when true, the print entry posts EV_SHARE_PRINT instead of printing
	 * the message itself.
	 */
	protected boolean printEventHandler = false;
	protected boolean addTitlesToMessage = true;
	
	protected Activity mActivity;
	
	/**
	 * -1 means no resource. getMessage only reads these while the header or footer text is still
	 * null, so a string set with setMailHeader or setMailFooter wins.
	 */
	protected int headerResId = -1;
	protected int footerResId = -1;
	
	// constructor
	protected Share() {
	}
	
	private void init() {
		
	}
	
	static void initFrom(Share s) {
		s.init();
	}
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	/**
	 * Not a real package: ShareDialog recognises this name and shows a print entry for it.
	 */
	public static final String PRINT_OPTION_FAKE_PACKAGE = "print.option.fake.package";
	
	/**
	 * True only if pPackageName has an activity that resolves ACTION_SEND with text/html.
	 * ShareDialog uses this to decide whether to send styled or plain text.
	 */
	public static boolean canApplicationHandleHTMLcontent(Context pContext, String pPackageName) {
		final Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.setType(MIME_TYPE_HTML);
		final PackageManager pm = pContext.getPackageManager();
		final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
		for (final ResolveInfo info : matches) {
			if (pPackageName.equals(info.activityInfo.packageName)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean appInstalled(Context pContext, String pPackage) {
		final PackageManager pm = pContext.getPackageManager();
		try {
			// A missing package throws NameNotFoundException, which maps to false.
			pm.getPackageInfo(pPackage, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	protected void showChooser() {
		final Bundle bundle = new Bundle();
		
		if (type != null) {
			bundle.putString(ShareDialog.MIME_TYPE_BUNDLE_NAME, type);
		}
		if (subject != null) {
			// subject goes into the Bundle before getMessage runs, so its original value reaches
			// the dialog even when getMessage later blanks it.
			bundle.putString(ShareDialog.SUBJECT_BUNDLE_NAME, subject);
		}
		
		// getMessage runs twice. The second call sees header, footer and the other fields already
		// resolved, so it formats the same text.
		if (getMessage() != null) {
			bundle.putString(ShareDialog.MESSAGE_TYPE_BUNDLE_NAME, getMessage());
		}
		if (getMessageHtml() != null) {
			bundle.putString(ShareDialog.MESSAGE_HTML_TYPE_BUNDLE_NAME, getMessageHtml());
		}
		// The cast holds because getAvailablePackages always builds an ArrayList, which
		// putStringArrayList requires.
		bundle.putStringArrayList(ShareDialog.PACKAGES_LIST_BUNDLE_NAME, (ArrayList<String>) getAvailablePackages());
		if (uris != null) {
			bundle.putParcelableArrayList(ShareDialog.URIS_LIST_BUNDLE_NAME, new ArrayList<Uri>(uris));
		}
		bundle.putBoolean(ShareDialog.PRINT_EVENT_BUNDLE_NAME, printEventHandler);
		
		final ShareDialog sd = new ShareDialog();
		sd.setArguments(bundle);
		sd.show(mActivity.getFragmentManager(), "");
	}
	
	private List<String> getAvailablePackages() {
		final List<String> matches = new ArrayList<String>();
		if (printOptionAvailable) {
			matches.add(PRINT_OPTION_FAKE_PACKAGE);
		}
		// An explicit chosen list takes precedence. excludedPackages is ignored here, and only
		// installed entries are kept, in the order they were added, duplicates included.
		if (chosenPackages != null) {
			for (final String pkg : chosenPackages) {
				if (appInstalled(mActivity, pkg)) {
					matches.add(pkg);
				}
			}
		} else {
			final Intent i = new Intent();
			// A file list switches to the multiple-send action, so only apps that accept several
			// streams are offered.
			i.setAction(uris != null ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
			
			i.setType(type);
			final PackageManager pm = mActivity.getPackageManager();
			final List<ResolveInfo> infoList = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			for (final ResolveInfo info : infoList) {
				// A package with several matching activities is added once.
				if (!matches.contains(info.activityInfo.packageName)) {
					if (excludedPackages == null || !excludedPackages.contains(info.activityInfo.packageName)) {
						matches.add(info.activityInfo.packageName);
					}
				}
			}
		}
		return matches;
	}
	
	private String getMessage() {
		if (header == null) {
			if (headerResId == -1) {
				header = "";
			} else {
				header = mActivity.getString(headerResId);
			}
		}
		if (footer == null) {
			if (footerResId == -1) {
				footer = "";
			} else {
				footer = mActivity.getString(footerResId);
			}
		}
		// When addTitlesToMessage is false, the fields are overwritten with empty strings, so
		// subject and subtitle stay empty for anything that reads them afterwards.
		if (subject == null || !addTitlesToMessage) {
			subject = "";
		}
		if (subtitle == null || !addTitlesToMessage) {
			subtitle = "";
		}
		if (message == null) {
			message = "";
		}

		// The format arguments are passed in the order header, subject, subtitle, message, footer.
		return mActivity.getString(R.string.shareSimpleHtmlFormat, header, subject, subtitle, message, footer);
	}
	
	private String getMessageHtml() {
		return messageHtml;
	}
	
	public static class Builder {
		protected Share mShare;
		
		protected Builder() {
			mShare = new Share();
		}
		
		public Builder setType(String type) {
			mShare.type = type;
			return this;
		}
		
		public Builder setSubject(String subject) {
			mShare.subject = subject;
			return this;
		}
		
		public Builder setSubtitle(String subtitle) {
			mShare.subtitle = subtitle;
			return this;
		}
		
		public Builder setFilesList(List<Uri> list) {
			mShare.uris = list;
			return this;
		}
		
		public Builder setMessage(String message) {
			mShare.message = message;
			return this;
		}
		
		public Builder setMessageHtml(String messageHtml) {
			mShare.messageHtml = messageHtml;
			return this;
		}
		
		public Builder chosenPackage(String pPackage) {
			if (mShare.chosenPackages == null) {
				mShare.chosenPackages = new ArrayList<String>();
			}
			// Repeated calls append, so the same package can be listed twice.
			mShare.chosenPackages.add(pPackage);
			return this;
		}
		
		public Builder chosenPackages(String[] pPackages) {
			if (mShare.chosenPackages == null) {
				mShare.chosenPackages = new ArrayList<String>();
			}
			for (String string : pPackages) {
				mShare.chosenPackages.add(string);
			}
			return this;
		}
		
		public Builder excludePackage(String pPackage) {
			if (mShare.excludedPackages == null) {
				mShare.excludedPackages = new ArrayList<String>();
			}
			mShare.excludedPackages.add(pPackage);
			return this;
		}
		
		public Builder excludePackages(String[] pPackages) {
			if (mShare.excludedPackages == null) {
				mShare.excludedPackages = new ArrayList<String>();
			}
			for (String string : pPackages) {
				mShare.excludedPackages.add(string);
			}
			return this;
		}
		
		public Builder setMailHeader(String pHeader) {
			mShare.header = pHeader;
			return this;
		}
		
		public Builder setMailFooter(String pFooter) {
			mShare.footer = pFooter;
			return this;
		}
		
		/**
		 * Leaves printEventHandler unchanged.
		 */
		public Builder addPrintOption(boolean pHasPrint) {
			mShare.printOptionAvailable = pHasPrint;
			return this;
		}
		
		public Builder addPrintOption(boolean pHasPrint, boolean pEventHandler) {
			mShare.printOptionAvailable = pHasPrint;
			mShare.printEventHandler = pEventHandler;
			return this;
		}
		
		public Builder setMailHeader(int pHeaderResId) {
			mShare.headerResId = pHeaderResId;
			return this;
		}
		
		public Builder setMailFooter(int pFooterResId) {
			mShare.footerResId = pFooterResId;
			return this;
		}
		
		public Builder addTitlesToMessage(boolean add) {
			mShare.addTitlesToMessage = add;
			return this;
		}
		
		/**
		 * Each Builder wraps one Share instance, so calling show again reuses the fields that the
		 * earlier getMessage call already filled in.
		 */
		public void show(Activity activity) {
			mShare.mActivity = activity;
			initFrom(mShare);
			mShare.showChooser();
		}
	}
}
