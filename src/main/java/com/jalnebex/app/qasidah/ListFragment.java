/*
 * Shows the qasidah list: titles bundled in the list.txt asset, sorted under a heading, followed
 * by database entries in sections that depend on whether MainActivity is in admin mode. The
 * adapter belongs to MainActivity's cloud object and is reused here, and this fragment points the
 * cloud's completion listener at a callback that rebuilds the list after each download. Taps on
 * entries and the new action go to the host activity through OnQasidahSelectedListener. The update
 * actions start a download; update-all, shown only to admins, first empties the database and
 * resets its last-checked date. Theme and Arabic-title settings are read from the "qasida-prefs"
 * preferences.
 */
package com.jalnebex.app.qasidah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ListFragment extends Fragment {

	/**
	 * Set in onAttach only when the host implements the interface; otherwise it stays null.
	 */
	OnQasidahSelectedListener mListener;
	ListView mListView;
	AdapterQasidahList mAdapter;
	/**
	 * Copied from MainActivity in onCreateView and used to decide whether the update-all item is
	 * visible.
	 */
	boolean mAdmin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu and onOptionsItemSelected below to be called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

	    if (container == null) {
	        // No containing frame, so there is no view hierarchy to create
	        return null;
	    }

		View view = inflater.inflate(R.layout.fragment_list, container, false);
		MainActivity mainActivity = (MainActivity)getActivity();
		// Any download that finishes from now on rebuilds this fragment's list through
		// mOnQasidahListUpdated.
		mainActivity.mCloud.setOnTaskFinishedListener(mOnQasidahListUpdated);
		mAdmin = mainActivity.mAdmin;
		SharedPreferences settings = getActivity().getSharedPreferences("qasida-prefs", Context.MODE_PRIVATE);
		int theme = settings.getInt("theme", 0);

		// Use the adapter held by the cloud
		mAdapter = mainActivity.mCloud.mQasidahListAdapter;
		mAdapter.setTypeface(mainActivity.mLyricRenderer, mainActivity.mFontCinzel);
		mAdapter.setTheme(theme);
		// The list is filled before the adapter is attached to the ListView below.
		loadQasidahList();

		mListView = (ListView)view.findViewById(R.id.listView);
		mListView.setOnItemClickListener(onItemClick);
		mListView.setAdapter(mAdapter);

		// A theme value other than these four leaves the list with the layout's default colours.
		if (theme == TypePrefs.THEME_LIGHT) {
			mListView.getRootView().setBackgroundColor(getResources().getColor(R.color.light_row_bg));
			mListView.setCacheColorHint(getResources().getColor(R.color.light_row_bg));
			mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.light_row_divider)));
		} else if (theme == TypePrefs.THEME_RELAXED) {
			mListView.getRootView().setBackgroundColor(getResources().getColor(R.color.row_bg));
			mListView.setCacheColorHint(getResources().getColor(R.color.row_bg));
			mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.row_divider)));
		} else if (theme == TypePrefs.THEME_PINK) {
			mListView.getRootView().setBackgroundColor(getResources().getColor(R.color.pink_row_bg));
			mListView.setCacheColorHint(getResources().getColor(R.color.pink_row_bg));
			mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.pink_row_divider)));
		} else if (theme == TypePrefs.THEME_BLUE) {
			mListView.getRootView().setBackgroundColor(getResources().getColor(R.color.blue_row_bg));
			mListView.setCacheColorHint(getResources().getColor(R.color.blue_row_bg));
			mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.blue_row_divider)));
		}
		// Targets a divider about one density-independent pixel high, scaled from the horizontal
		// dpi: an xdpi of 320 over DENSITY_DEFAULT 160 gives 2 px, and 240 gives 1.5, which rounds
		// to 2.
		int px = Math.round(1 * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
		mListView.setDividerHeight(px);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// mAdapter is null when onCreateView returned early with no container, so nothing is
		// reloaded then.
		if (mAdapter != null) {
			
			// Reapply settings that may have changed
			SharedPreferences settings = getActivity().getSharedPreferences("qasida-prefs", Context.MODE_PRIVATE);
			boolean arabicTitleSetting = settings.getBoolean("arabicTitle", false);
			mAdapter.setArabicTitle(arabicTitleSetting);

			mAdapter.clear();
			loadQasidahList();
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem updateAll = null;
		if (menu != null) {
			updateAll = menu.findItem(R.id.action_updateall);
			// The item may be missing from the menu; when present, only its visibility follows
			// mAdmin.
			if (updateAll != null)
				updateAll.setVisible(mAdmin);
		}
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			TypeQasidahList sel = (TypeQasidahList) parent.getItemAtPosition(position);
			// An entry whose Filename is exactly "?" is not forwarded, while one with a null
			// Filename is.
			if (sel != null && (sel.Filename == null || !sel.Filename.contentEquals("?")))
				mListener.onQasidahListSelected(sel);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		MainActivity mainActivity = (MainActivity)getActivity();
		switch (id){
		case R.id.action_new:
			if (mListener != null){
				TypeQasidahList sel = new TypeQasidahList();	// Id not needed
				// The listener gets an entry with only Filename set to "new_qasidah", which stands
				// for creating a new qasidah.
				sel.Filename = "new_qasidah";
				mListener.onQasidahListSelected(sel);
			}
			break;
		case R.id.action_update:
			// Registering again before each download makes its completion rebuild this list.
			mainActivity.mCloud.setOnTaskFinishedListener(mOnQasidahListUpdated);
			mainActivity.mCloud.downloadQasidah(mainActivity.mAdmin, mainActivity.mDatabase);
			break;
		case R.id.action_updateall:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.str_reset_db)
				.setMessage(R.string.str_reset_db_msg)
				.setNeutralButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							//Do nothing
					}
				})
				.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							MainActivity mainActivity = (MainActivity)getActivity();
							mainActivity.mDatabase.deleteAllQasidah();
							// After every stored entry is deleted, the last-checked date is reset
							// to BEGINNING_OF_DATE, converted by AcsDateToDate, before the full
							// download starts.
							mainActivity.mDatabase.updateLastChecked(QasidahDatabase.AcsDateToDate(QasidahDatabase.BEGINNING_OF_DATE));
							mainActivity.mCloud.setOnTaskFinishedListener(mOnQasidahListUpdated);
							mainActivity.mCloud.downloadQasidah(mainActivity.mAdmin, mainActivity.mDatabase);
					}
				});

			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		default:
			// Unhandled items go to the superclass; the three handled actions return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void loadQasidahList() {

		MainActivity mainActivity = (MainActivity) getActivity();
		// Cleared first, so each call from onCreateView, onResume or the download listener
		// rebuilds the list instead of adding duplicate rows.
		mAdapter.clear();

		try {
			String line = null;
			// Each line of the asset becomes one entry through insertData; an IOException is
			// ignored, keeping any lines inserted before it.
			InputStream istream = getActivity().getAssets().open("list.txt");
			BufferedReader breader = new BufferedReader(
					new InputStreamReader(istream, "UTF-8"));
			while ((line = breader.readLine()) != null) {
				mAdapter.insertData(line);
			}
			breader.close();
		} catch (IOException e) {
		}

		// Only the asset entries are sorted; the heading is then inserted at index 0 to stay on
		// top, and database rows are appended after it.
		mAdapter.sortList();

		mAdapter.insertTitle(0, "Qasidah");

		// Non-admins see contributed entries and then their own; admins see approved and then
		// unapproved ones. A section heading is added only when its list is non-empty.
		if (!mainActivity.mAdmin) {
			List<TypeQasidahDatabase> dbListOthers = mainActivity.mDatabase.getQasidahTitleList(QasidahDatabase.GET_TITLE_OTHERS);
			List<TypeQasidahDatabase> dbListMine = mainActivity.mDatabase.getQasidahTitleList(QasidahDatabase.GET_TITLE_MINE);
			if (dbListOthers.size() > 0) {

				mAdapter.insertTitle(getString(R.string.str_contributed_qasidah));

				for (TypeQasidahDatabase q : dbListOthers) {
					mAdapter.insertDataFromDb(q.Id, q.TitleArab, q.TitleLatin);
				}
			}
			if (dbListMine.size() > 0) {
				mAdapter.insertTitle(getString(R.string.str_my_qasidah));

				for (TypeQasidahDatabase q : dbListMine) {
					mAdapter.insertDataFromDb(q.Id, q.TitleArab, q.TitleLatin);
				}
			}
		} else {

			List<TypeQasidahDatabase> dbListApproved = mainActivity.mDatabase.getQasidahTitleList(QasidahDatabase.GET_TITLE_APPROVED);
			List<TypeQasidahDatabase> dbListUnapproved = mainActivity.mDatabase.getQasidahTitleList(QasidahDatabase.GET_TITLE_UNAPPROVED);
			if (dbListApproved.size() > 0) {

				mAdapter.insertTitle(getString(R.string.str_approved));

				for (TypeQasidahDatabase q : dbListApproved) {
					mAdapter.insertDataFromDb(q.Id, q.TitleArab, q.TitleLatin);
				}
			}
			if (dbListUnapproved.size() > 0) {
				mAdapter.insertTitle(getString(R.string.str_unapproved));

				for (TypeQasidahDatabase q : dbListUnapproved) {
					mAdapter.insertDataFromDb(q.Id, q.TitleArab, q.TitleLatin);
				}
			}
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (OnQasidahSelectedListener) activity;
		} catch (ClassCastException e) {
			// Activity doesn't implement the listener; leave it unset
		}
	}

	/**
	 * Implemented by the host activity to receive tapped entries and the new-qasidah request.
	 */
	public interface OnQasidahSelectedListener {
		public void onQasidahListSelected(TypeQasidahList qasidahInfo);
	}

	private Cloud.OnTaskFinishedListener mOnQasidahListUpdated = new Cloud.OnTaskFinishedListener() {

		@Override
		public void onTaskFinished(Object result) {
			// Update the list after all qasidah downloaded
			loadQasidahList();
			// Makes the ListView redraw from the rebuilt adapter contents.
			mAdapter.notifyDataSetChanged();
		}
	};
}
