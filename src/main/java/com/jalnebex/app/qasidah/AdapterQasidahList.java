/*
 * Backs a ListView of qasidah entries that mixes header rows with item rows. Rows come from
 * pipe-separated text lines through insertData, from database values through insertDataFromDb, or
 * as headers through insertTitle. A header is any row whose Filename is the marker "?", and
 * getItemViewType and getView both test that marker, so a recycled view is only handed back for a
 * row of the same kind. Item rows show the Arabic or the roman title as chosen by setArabicTitle,
 * and the theme picks the layouts and colours. A context must be set, by the constructor or
 * setContext, before getView inflates a row.
 */
package com.jalnebex.app.qasidah;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalnebex.app.qasidah.text.ArabicTextView;
import com.jalnebex.app.qasidah.text.NativeRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

public class AdapterQasidahList extends BaseAdapter {
	/**
	 * Field positions within one pipe-separated line read by insertData.
	 */
	private static final int TOK_ARABIC = 0;
	private static final int TOK_ROMAN = 1;
	private static final int TOK_FILENAME = 2;

	/**
	 * Values of mTitleType, set through setArabicTitle.
	 */
	private static final int TYPE_ARABIC = 0;
	private static final int TYPE_ROMAN = 1;

	private Context mContext;
	private ArrayList<TypeQasidahList> mList;
	private NativeRenderer mArabicRenderer;
	private Typeface mCinzel;
	private int mTitleType;
	private int mTheme;

	public AdapterQasidahList(Context context) {
		mContext = context;
		mList = new ArrayList<TypeQasidahList>();
		mTitleType = TYPE_ROMAN;
		mTheme = TypePrefs.THEME_LIGHT;
	}

	public AdapterQasidahList() {
		mContext = null;
		mList = new ArrayList<TypeQasidahList>();
		mTitleType = TYPE_ROMAN;
		mTheme = TypePrefs.THEME_LIGHT;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Setting theme
	 * 
	 * @param theme
	 *            theme constants:<br/>
	 *            0 -> light theme (default)<br/>
	 *            1 -> standard theme<br/>
	 *            2 -> pink theme<br/>
	 *            3 -> blue theme
	 */
	public void setTheme(int theme) {
		mTheme = theme;
	}

	public void clear() {
		mList.clear();
	}

	/**
	 * Appends a header row; the "?" filename is what makes getView treat it as a header. Unlike
	 * insertData, this does not call notifyDataSetChanged.
	 */
	public void insertTitle(String title) {
		TypeQasidahList q = new TypeQasidahList();
		q.Filename = "?";
		q.RomanTitle = title;
		mList.add(q);
	}

	/**
	 * The index must lie between 0 and the current size, or ArrayList.add throws
	 * IndexOutOfBoundsException.
	 */
	public void insertTitle(int index, String title) {
		TypeQasidahList q = new TypeQasidahList();
		q.Filename = "?";
		q.RomanTitle = title;
		mList.add(index, q);
	}

	public void insertData(String rawData) {
		// Lines starting with "#" are skipped. An empty line still passes, because indexOf returns
		// -1, and is added as a row with all fields null.
		if (rawData.indexOf("#") != 0) {
			// StringTokenizer drops empty fields, so "a||b" gives two tokens and "b" lands in
			// RomanTitle, not Filename. Tokens after the third are ignored.
			StringTokenizer st = new StringTokenizer(rawData, "|");
			TypeQasidahList q = new TypeQasidahList();

			String s;
			int i = 0;
			while (st.hasMoreElements()) {
				s = st.nextElement().toString();
				if (i == TOK_ARABIC) {
					q.ArabicTitle = s;
				} else if (i == TOK_ROMAN) {
					q.RomanTitle = s;
				} else if (i == TOK_FILENAME) {
					q.Filename = s;
				}
				i++;
			}

			// Rows from text lines all get id 0; only database rows carry a real id.
			q.Id = 0;
			mList.add(q);
			this.notifyDataSetChanged();
		}
	}

	public void insertDataFromDb(long id, String titleArab, String titleLatin) {
		TypeQasidahList q = new TypeQasidahList();
		q.Id = id;
		q.ArabicTitle = titleArab;
		q.RomanTitle = titleLatin;
		// A null filename keeps a database row an item row, since only "?" marks a header.
		q.Filename = null;
		mList.add(q);
		this.notifyDataSetChanged();
	}

	/**
	 * Headers are sorted with the items by their roman title, so a header does not stay above the
	 * items that followed it.
	 */
	public void sortList() {
		Collections.sort(mList, new Comparator<TypeQasidahList>() {
			public int compare(TypeQasidahList list1, TypeQasidahList list2) {
				// A row without a roman title (a line holding only the Arabic field) sorts as "".
				return (list1.RomanTitle == null ? "" : list1.RomanTitle)
						.compareToIgnoreCase(list2.RomanTitle == null ? "" : list2.RomanTitle);
			}
		});
	}

	public void setTypeface(NativeRenderer arabicRenderer, Typeface cinzel) {
		mArabicRenderer = arabicRenderer;
		mCinzel = cinzel;
	}

	public void setArabicTitle(boolean arab) {
		mTitleType = (arab) ? TYPE_ARABIC : TYPE_ROMAN;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// Returns the position, not the stored Id, which callers must read from getItem.
		return position;
	}

	public int getViewTypeCount() {
		// Type 0 is a header row and type 1 an item row, matching getItemViewType.
		return 2;
	}

	public int getItemViewType(int position) {
		TypeQasidahList q = mList.get(position);
		return (q.Filename != null && q.Filename.contentEquals("?")) ? 0 : 1;
	}

	public View getView(int position, View v, ViewGroup parent) {
		TypeQasidahList q = mList.get(position);
		boolean isTitle;

		if (q.Filename != null && q.Filename.contentEquals("?")) {
			isTitle = true;
		} else {
			isTitle = false;
		}

		// Inflates only when no recycled view is given, so the typeface is set once per new view.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (isTitle) {
				v = vi.inflate(R.layout.layout_list_title, parent, false);
				ArabicTextView txtTitle = (ArabicTextView) v
						.findViewById(R.id.textView);
				txtTitle.setTypeface(null);
			} else {
				if (mTheme == TypePrefs.THEME_LIGHT) {
					v = vi.inflate(R.layout.light_layout_list, parent, false);
				} else if (mTheme == TypePrefs.THEME_RELAXED) {
					v = vi.inflate(R.layout.layout_list, parent, false);
				} else if (mTheme == TypePrefs.THEME_PINK) {
					v = vi.inflate(R.layout.pink_layout_list, parent, false);
				} else if (mTheme == TypePrefs.THEME_BLUE) {
					v = vi.inflate(R.layout.blue_layout_list, parent, false);
				}
				ArabicTextView txtTitle = (ArabicTextView) v
						.findViewById(R.id.textView);
				txtTitle.setTypeface(mCinzel);
			}
		}

		// Text, colours and sizes are applied on every call, because a recycled view may still
		// show another row.
		if (v != null) {
			if (isTitle) {
				ArabicTextView txtTitle = (ArabicTextView) v
						.findViewById(R.id.textView);
				txtTitle.setText(q.RomanTitle);

				if (mTheme == TypePrefs.THEME_LIGHT) {
					txtTitle.setTextColor(mContext.getResources().getColor(
							R.color.light_title_title));
					v.setBackgroundColor(mContext.getResources().getColor(
							R.color.light_title_bg));
				} else if (mTheme == TypePrefs.THEME_RELAXED) {
					txtTitle.setTextColor(mContext.getResources().getColor(
							R.color.title_title));
					v.setBackgroundColor(mContext.getResources().getColor(
							R.color.title_bg));
				} else if (mTheme == TypePrefs.THEME_PINK) {
					txtTitle.setTextColor(mContext.getResources().getColor(
							R.color.pink_title_title));
					v.setBackgroundColor(mContext.getResources().getColor(
							R.color.pink_title_bg));
				} else if (mTheme == TypePrefs.THEME_BLUE) {
					txtTitle.setTextColor(mContext.getResources().getColor(
							R.color.blue_title_title));
					v.setBackgroundColor(mContext.getResources().getColor(
							R.color.blue_title_bg));
				}
			} else {
				ArabicTextView txtTitle = (ArabicTextView) v
						.findViewById(R.id.textView);

				switch (mTitleType) {
				case TYPE_ARABIC:
					// Each branch sets renderer, size, text and gravity, undoing whatever the
					// other branch left on a recycled view: Arabic titles are 32sp and right
					// aligned through the renderer, roman titles 22sp and left aligned without it.
					txtTitle.setNativeRenderer(mArabicRenderer);
					txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

					// A missing Arabic title shows a fixed placeholder instead of an empty row.
					if (q.ArabicTitle != null)
						txtTitle.setText(q.ArabicTitle);
					else
						txtTitle.setText("قصيدة");

					txtTitle.setGravity(Gravity.RIGHT);
					break;
				case TYPE_ROMAN:
					txtTitle.setNativeRenderer(null);
					txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

					if (q.RomanTitle != null)
						txtTitle.setText(q.RomanTitle);
					else
						txtTitle.setText("Qasidah");

					txtTitle.setGravity(Gravity.LEFT);
					break;
				}
			}
		}
		return v;
	}
}
