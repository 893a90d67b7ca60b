/*
 * Builds the about screen, showing the app name with a fixed version suffix and offering email and
 * Facebook links. While this view exists, the hosting MainActivity's mShowMenu flag is false;
 * onDestroyView sets it to true again, so the flag follows the view's lifecycle. The Facebook link
 * tries the Facebook app first and falls back to a browser chooser.
 */
package com.jalnebex.app.qasidah;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment{

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// The instanceof check also fails when getActivity() is null, so other hosts and detached
		// states are left untouched.
		if(getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.mShowMenu = false;
		}
		
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		TextView productName = (TextView) view.findViewById(R.id.textVersion);
		TextView emailLink = (TextView) view.findViewById(R.id.textEmail);
		TextView facebookLink = (TextView) view.findViewById(R.id.textFacebook);
		
		productName.setText(getResources().getText(R.string.app_name) + " v1.1.1");
		emailLink.setOnClickListener(email_onClick);
		facebookLink.setOnClickListener(facebook_onClick);
		
		return view;
	}

	@Override
	public void onDestroyView() {
		if(getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.mShowMenu = true;
		}
		// The flag is reset before the superclass tears the view down.
		super.onDestroyView();
	}
	
	/**
	 * Sends an email to a fixed recipient with a preset subject and empty body, through a chooser;
	 * any failure is only logged, so a tap never crashes the fragment.
	 */
	private View.OnClickListener email_onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Subject");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));   
			} catch (Exception ex) {
				Log.e("C","Unable to start email intent: " + ex.getMessage());
			}
		}
	};
	
	private View.OnClickListener facebook_onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String fid="PAGE_ID";
			String url = "http://www.facebook.com/examplepage/";
			try {
				try {		
					// Open the page in the Facebook app if installed, otherwise fall back to a browser
					if (getActivity().getApplicationContext() != null && getActivity().getApplicationContext().getPackageManager() != null) {
						// The return value is unused; the call matters only because it throws
						// NameNotFoundException when the Facebook app is missing, which diverts
						// control to the browser fallback.
						getActivity().getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
						Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fid));
						startActivity(fbIntent);
					}
				} catch (PackageManager.NameNotFoundException e) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(url));
					startActivity(Intent.createChooser(browserIntent, "Opening facebook"));
				}
			} catch (Exception ex) {
				Log.e("C","Unable to start browser intent: " + ex.getMessage());
			}
		}
	};
}
