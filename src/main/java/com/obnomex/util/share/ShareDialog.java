/*
 * Shows the share choices as a list and turns a tap into either a print or a send intent aimed at
 * one package. All content arrives through the argument Bundle written by Share, which is read in
 * onCreateView before the list adapter is built. Each row's ViewHolder remembers the package it
 * shows, and onItemClick reads that tag from the tapped view. The print pseudo-package either
 * posts EV_SHARE_PRINT or loads the message into a WebView for PrintUtils. Any other entry gets a
 * send intent restricted to that package, and the dialog closes after either path.
 */
package com.obnomex.util.share;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;
import com.obnomex.util.print.PrintUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	// constants
	private static final String TAG = "ShareDialog";
	public static final String MIME_TYPE_BUNDLE_NAME = "bundle_name_mime_type";
	public static final String SUBJECT_BUNDLE_NAME = "bundle_name_subject";
	public static final String URIS_LIST_BUNDLE_NAME = "bundle_name_uris_list";
	public static final String MESSAGE_TYPE_BUNDLE_NAME = "bundle_name_message";
	public static final String MESSAGE_HTML_TYPE_BUNDLE_NAME = "bundle_name_message_html";
	public static final String PACKAGES_LIST_BUNDLE_NAME = "bundle_name_packages_list";
	public static final String PRINT_EVENT_BUNDLE_NAME = "bundle_name_print_event";
	
	// members
	protected ListView shareOptonsListView;
	protected String type;
	protected String subject;
	protected String message;
	protected String messageHtml;
	protected ArrayList<Uri> uris = new ArrayList<Uri>();
	protected List<String> packagesNames = new ArrayList<String>();
	protected boolean printEventHandler;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Frameless dialog using the Holo light dialog theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
	}
	
	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.share_dialog, container, false);
		
		if (getArguments() != null) {
			type = getArguments().getString(MIME_TYPE_BUNDLE_NAME);
			// Missing keys fall back to empty strings, so Html.fromHtml later receives text rather
			// than null.
			subject = getArguments().getString(SUBJECT_BUNDLE_NAME, "");
			message = getArguments().getString(MESSAGE_TYPE_BUNDLE_NAME, "");
			messageHtml = getArguments().getString(MESSAGE_HTML_TYPE_BUNDLE_NAME, null);
			packagesNames = getArguments().getStringArrayList(PACKAGES_LIST_BUNDLE_NAME);
			// This is null when Share had no file list, which makes onItemClick use the
			// single-send action.
			uris = getArguments().getParcelableArrayList(URIS_LIST_BUNDLE_NAME);
			printEventHandler = getArguments().getBoolean(PRINT_EVENT_BUNDLE_NAME, false);
		}
		
		shareOptonsListView = (ListView) v.findViewById(R.id.shareOptonsListView);
		shareOptonsListView.setAdapter(new PackageListAdapter(getActivity(), packagesNames));
		shareOptonsListView.setOnItemClickListener(this);
		
		return v;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	class PackageListAdapter extends BaseAdapter {
		
		Context context;
		List packages;
		
		public PackageListAdapter(Context _context, List _packages) {
			context = _context;
			packages = _packages;
		}
		
		@Override
		public int getCount() {
			return packages.size();
		}
		
		@Override
		public Object getItem(int position) {
			return packages.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are not used; a row's identity comes from the package name in its ViewHolder.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) { // if it's not recycled, initialise some
										// attributes
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.share_options_list_item, parent,
						false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Drawable icon = null;
			String label = "";
			String packageName = null;
			
			final String currentPackage = (String) packages.get(position);
			// The pseudo-package is not installed, so its icon and label come from this app's
			// resources instead of the package manager.
			if (currentPackage.equals(Share.PRINT_OPTION_FAKE_PACKAGE)) {
				icon = getResources().getDrawable(R.drawable.btn_pdf_print);
				label = getString(R.string.sharePrintName);
				packageName = Share.PRINT_OPTION_FAKE_PACKAGE;
			} else {
				try {
					// Looks up the installed app's icon and label. If the lookup throws, the row
					// shows an empty label and the holder's package name is not updated.
					ApplicationInfo info = this.context.getPackageManager().getApplicationInfo(
							(String) (packages.get(position)), 0);
					packageName = info.packageName;
					icon = this.context.getPackageManager().getApplicationIcon(info);
					label = this.context.getPackageManager().getApplicationLabel(info).toString();
				} catch (Exception e) {
					
				}
			}
			if (packageName != null) {
				holder.setPackageName(packageName);
			}
			holder.getLabel().setText(label);
			if (icon != null) {
				holder.getIcon().setImageDrawable(icon);
			}
			return convertView;
		}
		
		private class ViewHolder {
			
			private ImageView icon;
			private TextView label;
			private String packageName;
			
			ViewHolder(View view) {
				label = (TextView) view.findViewById(R.id.label);
				icon = (ImageView) view.findViewById(R.id.icon);
			}
			
			ImageView getIcon() {
				return icon;
			}
			
			TextView getLabel() {
				return label;
			}
			
			String getPackageName() {
				return packageName;
			}
			
			void setPackageName(String pPackageName) {
				packageName = pPackageName;
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the ViewHolder set in getView, which carries the package name of the tapped
		// row.
		final PackageListAdapter.ViewHolder h = (PackageListAdapter.ViewHolder) view.getTag();
		if (h.getPackageName().equals(Share.PRINT_OPTION_FAKE_PACKAGE)) {
			if (printEventHandler) {
				// Printing is left to whatever receiver handles EV_SHARE_PRINT; no payload is
				// sent.
				EV.post(Share.EV_SHARE_PRINT, null);
			} else {
				final WebView webView = new WebView(getActivity());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setDefaultTextEncodingName("utf-8");
				// message is the formatted text from Share.getMessage, loaded as HTML with no base
				// URL.
				webView.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
				// An empty subject falls back to a fixed job name.
				PrintUtils.printHTMLContent(subject == null || subject.length() == 0 ? "print ePaper..." : subject,
						getActivity(), webView); // TODO: Translate string
			}
		} else {
			final Intent intent = new Intent(uris != null ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
			
			intent.setType(type);
			// Subject and message are HTML, so fromHtml strips the tags. Apps that accept
			// text/html get the styled Spanned text, and all others get its plain string.
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, Html.fromHtml(subject).toString());
			
			if (Share.canApplicationHandleHTMLcontent(getActivity(), h.getPackageName())) {
				intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message, null, new HtmlTagHandler()));
			} else {
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
						Html.fromHtml(message, null, new HtmlTagHandler()).toString());
			}
			// EXTRA_HTML_TEXT is only added for a non-empty raw HTML message.
			if (messageHtml != null && !messageHtml.isEmpty()) {
				intent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, messageHtml);
			}
			
			if (uris != null) {
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			
			// Restricting the intent to the chosen package skips the system chooser.
			intent.setPackage(h.getPackageName());
			startActivity(intent);
		}
		// Runs after either branch, so the dialog closes once a choice is handled.
		dismiss();
	}
}
