/*
 * Displays a parsed qasidah read-only, one TypeQasidah per row, with the layout chosen by both
 * line type and current theme. Lines arrive through insertData or insertItem. Display options such
 * as theme, fonts, translation language and vowel signs are adapter state that getView reads on
 * every bind. Lyric rows share one click listener that reads the row position from the view tag,
 * toggles the single selected index and repaints through setRowColor. Text in the title, lyric and
 * translation fields passes through manipulateString.
 */
package com.jalnebex.app.qasidah;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalnebex.app.qasidah.text.ArabicTextView;
import com.jalnebex.app.qasidah.text.NativeRenderer;

import java.util.ArrayList;

public class AdapterQasidah extends BaseAdapter {
	
	private ArrayList<TypeQasidah> mList;
	private Context mContext;
	private int mLang; // -1 shows no translation
	private NativeRenderer mTitleRenderer;
	private Typeface mCinzel;
	private NativeRenderer mLyricRenderer;
	private boolean mVowelSign;
	private int mTheme;
	/**
	 * Position of the highlighted lyric row, or -1; at most one row is highlighted at a time.
	 */
	private int mSelectedIndex;
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Relies on getView storing the position as the row tag. Tapping the highlighted row
			// clears the selection, and tapping another moves it: with 3 selected, tapping row 3
			// gives -1 and tapping row 5 gives 5.
			int curIndex = (Integer)v.getTag();
				
			if(mSelectedIndex == curIndex) {
				mSelectedIndex = -1;
			}
			else {
				mSelectedIndex = curIndex;
			}
			
			// The tapped row is recoloured at once, then the full redraw paints the previously
			// highlighted row back to normal.
			setRowColor(v, curIndex);
			
			notifyDataSetChanged();
		}
	};
	
	public AdapterQasidah(Context context) {
		mContext = context;
		mList = new ArrayList<TypeQasidah>();
		mLang = -1;
		mTheme = TypePrefs.THEME_LIGHT;
		mVowelSign = true;
		mSelectedIndex = -1;
		
	}
	
	public void setTheme(int theme) {
		// Affects only layouts inflated afterwards and the colours chosen by setRowColor. It does
		// not redraw by itself, and recycled rows keep the layout they were inflated with.
		mTheme = theme;
	}
	
	public void setTypeface(NativeRenderer titleRenderer, NativeRenderer lyricRenderer, Typeface cinzel) {
		mTitleRenderer = titleRenderer;
		mLyricRenderer = lyricRenderer;
		mCinzel = cinzel;
	}
	
	public void setSubsLang(int lang) {
		// The value is used as a key into each line's Translation map, and lines without that key
		// hide their translation field.
		mLang = lang;
		notifyDataSetChanged();
	}
	
	public void enableVowelSign(boolean bEnabled) {
		mVowelSign = bEnabled;
		notifyDataSetChanged();
	}
	
	public void reset() {
		// Clears lines and selection without calling notifyDataSetChanged, as insertData and
		// insertItem also do.
		mSelectedIndex = -1;
		mList.clear();
	}
	
	public void insertData(String data) {
		// The last line is passed to ParseQasidahLyric. A non-null result is appended; otherwise
		// the same last entry is written back, leaving the count unchanged.
		TypeQasidah prev = null;
		if(mList.size() > 0) {
			prev = mList.get(mList.size() - 1);				
		}
		TypeQasidah qas = TypeQasidah.ParseQasidahLyric(data, prev);
		if(qas != null){
			mList.add(qas);
		}
		else if(prev != null) {
			mList.set(mList.size() - 1, prev);
		}
	}
	
	public void insertItem(TypeQasidah qas) {
		mList.add(qas);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Position must lie in 0..size-1 or ArrayList.get throws; unlike the editor adapter, this
		// one has no extra row.
		return mList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 5;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Type doubles as the view type, so it must be below the 5 from getViewTypeCount. Because
		// TYPE_1COL and TYPE_METADATA are distinct values, their rows are not recycled into each
		// other even though they share a layout.
		return mList.get(position).Type;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TypeQasidah qas = mList.get(position);
		View row = null;
		LayoutInflater inflater;
		
		// If we are not re-using a row, we have to inflate a View!
		
		if (convertView == null) {
		    inflater = (LayoutInflater) parent.getContext().getSystemService(
		            Context.LAYOUT_INFLATER_SERVICE);
		    // The theme selects one of four layout sets; if mTheme matches none of them, row stays
		    // null and the binding below is skipped.
		    switch(qas.Type) {
		    case TypeQasidah.TYPE_TITLE:
		    	if(mTheme == TypePrefs.THEME_LIGHT) 
		    		row = inflater.inflate(R.layout.light_layout_title, parent, false);
		    	else if(mTheme == TypePrefs.THEME_RELAXED)
		    		row = inflater.inflate(R.layout.layout_title, parent, false);
		    	else if(mTheme == TypePrefs.THEME_PINK)
		    		row = inflater.inflate(R.layout.pink_layout_title, parent, false);
		    	else if(mTheme == TypePrefs.THEME_BLUE)
		    		row = inflater.inflate(R.layout.blue_layout_title, parent, false);
		        break;
		    case TypeQasidah.TYPE_1COL:
		    case TypeQasidah.TYPE_METADATA:
		    	if(mTheme == TypePrefs.THEME_LIGHT) 
		    		row = inflater.inflate(R.layout.light_layout_1col, parent, false);
		    	else if(mTheme == TypePrefs.THEME_RELAXED)
		    		row = inflater.inflate(R.layout.layout_1col, parent, false);
		    	else if(mTheme == TypePrefs.THEME_PINK)
		    		row = inflater.inflate(R.layout.pink_layout_1col, parent, false);
		    	else if(mTheme == TypePrefs.THEME_BLUE)
		    		row = inflater.inflate(R.layout.blue_layout_1col, parent, false);
		        break;
		    case TypeQasidah.TYPE_2COL:
		    	if(mTheme == TypePrefs.THEME_LIGHT) 
		    		row = inflater.inflate(R.layout.light_layout_2col, parent, false);
		    	else if(mTheme == TypePrefs.THEME_RELAXED)
		    		row = inflater.inflate(R.layout.layout_2col, parent, false);
		    	else if(mTheme == TypePrefs.THEME_PINK)
		    		row = inflater.inflate(R.layout.pink_layout_2col, parent, false);
		    	else if(mTheme == TypePrefs.THEME_BLUE)
		    		row = inflater.inflate(R.layout.blue_layout_2col, parent, false);
		        break;
		    case TypeQasidah.TYPE_SEPARATOR:
		    	if(mTheme == TypePrefs.THEME_LIGHT) 
		    		row = inflater.inflate(R.layout.light_layout_separator, parent, false);
		    	else if(mTheme == TypePrefs.THEME_RELAXED)
		    		row = inflater.inflate(R.layout.layout_separator, parent, false);
		    	else if(mTheme == TypePrefs.THEME_PINK)
		    		row = inflater.inflate(R.layout.pink_layout_separator, parent, false);
		    	else if(mTheme == TypePrefs.THEME_BLUE)
		    		row = inflater.inflate(R.layout.blue_layout_separator, parent, false);
		        break;
		    }
		}
		else {
			row = convertView;
		}

		
		// Then update the data in the row...
		// - The adapter for a ListView is responsible for reusing the row, and
		//   making sure that it shows the correct data.
		
		if (row != null){
			// The tag carries the position for mClickListener and is reset on every bind, because
			// a recycled row arrives with an old position.
			row.setTag(position);
			switch(qas.Type) {
			case TypeQasidah.TYPE_TITLE:
			    ArabicTextView textTitle = (ArabicTextView)row.findViewById(R.id.textTitle);
			    ArabicTextView textSubtitle = (ArabicTextView)row.findViewById(R.id.textSubtitle);
			    ArabicTextView textLyric = (ArabicTextView)row.findViewById(R.id.textLyric);
			    // Fonts only need to be set on freshly inflated rows
			    if(convertView == null) {
			    	textTitle.setNativeRenderer(mTitleRenderer);
			    	textSubtitle.setTypeface(mCinzel);
			    }
			    
			    textTitle.setText(manipulateString(qas.Text1));
			    textSubtitle.setText(manipulateString(qas.Text2));
			    textLyric.setText(manipulateString(qas.Text3));
			    break;
			case TypeQasidah.TYPE_1COL:
				// Only lyric rows are clickable and coloured; title, separator and metadata rows
				// keep their layout background.
				row.setOnClickListener(mClickListener);
				setRowColor(row, position);
				
				ArabicTextView txtArab = (ArabicTextView)row.findViewById(R.id.text1);
				ArabicTextView txtMy = (ArabicTextView)row.findViewById(R.id.textSubtitle);
				
				// Typeface 0 shows plain bold text at 18sp without the renderer; any other value
				// uses the lyric renderer at 35sp.
				if(qas.Typeface == 0) {
				    txtArab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				    txtArab.setTypeface(Typeface.DEFAULT_BOLD);
				    txtArab.setVisibility(View.VISIBLE);
				    txtArab.setNativeRenderer(null);
				    txtArab.setText(manipulateString(qas.Text1));
			    }
				else {
				    txtArab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35.0F);
				    txtArab.setNativeRenderer(mLyricRenderer);
				    txtArab.setVisibility(View.VISIBLE);
				    txtArab.setText(manipulateString(qas.Text1));
				}
				
				// The translation appears only when a language is chosen and this line has it.
				// Otherwise the field is emptied and removed from the layout, so a recycled row
				// shows no stale text.
				if(qas.Translation.containsKey(mLang) && mLang != -1) {
					txtMy.setText(manipulateString(qas.Translation.get(mLang)));
					txtMy.setVisibility(View.VISIBLE);
				}
				else {
					txtMy.setText("");
					txtMy.setVisibility(View.GONE);
				}
				
				break;
			case TypeQasidah.TYPE_2COL:
				row.setOnClickListener(mClickListener);
				setRowColor(row, position);
				
				ArabicTextView txtArab1 = (ArabicTextView)row.findViewById(R.id.text1);
				ArabicTextView txtArab2 = (ArabicTextView)row.findViewById(R.id.text2);
				ArabicTextView txtMy2 = (ArabicTextView)row.findViewById(R.id.textSubtitle);

				// Both columns switch together between plain bold 18sp text and the lyric renderer
				// at 35sp.
				if(qas.Typeface == 0) {
					txtArab1.setNativeRenderer(null);
					txtArab2.setNativeRenderer(null);
				    txtArab1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				    txtArab1.setTypeface(Typeface.DEFAULT_BOLD);

				    txtArab2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				    txtArab2.setTypeface(Typeface.DEFAULT_BOLD);
			    }
				else {
					txtArab1.setNativeRenderer(mLyricRenderer);
					txtArab2.setNativeRenderer(mLyricRenderer);
				    txtArab1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35.0F);
				    txtArab2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35.0F);
				}
				
				txtArab1.setText(manipulateString(qas.Text1));
				txtArab2.setText(manipulateString(qas.Text2));
				if(qas.Translation.containsKey(mLang) && mLang != -1) {
					txtMy2.setText(manipulateString(qas.Translation.get(mLang)));
					txtMy2.setVisibility(View.VISIBLE);
				}
				else {
					txtMy2.setText("");
					txtMy2.setVisibility(View.GONE);
				}
				
								break;
			case TypeQasidah.TYPE_SEPARATOR:
				
				break;
			case TypeQasidah.TYPE_METADATA:
							// Metadata rows show a bold label from Text1 and its value from Text2,
							// with no vowel stripping and no click handler.
							ArabicTextView txtLabel = (ArabicTextView)row.findViewById(R.id.text1);
					txtLabel.setNativeRenderer(null);
				
   
				    txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				    txtLabel.setTypeface(Typeface.DEFAULT_BOLD);
				    txtLabel.setText(qas.Text1);

				    
					ArabicTextView txtValue = (ArabicTextView)row.findViewById(R.id.textSubtitle);
					txtValue.setNativeRenderer(null);
				
 
					txtValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					txtValue.setTypeface(Typeface.DEFAULT);
					txtValue.setText(qas.Text2);

					

				break;
			}
		}		
		return row;
	}
	
	// Strips Arabic vowel signs when they are disabled
	private String manipulateString(String arString) {
		// A null string is returned unchanged. Each replace removes every occurrence, and the last
		// one substitutes one character for another rather than deleting it.
		if(!mVowelSign && arString != null) {
			arString = arString.replace("\u064B", "");
			arString = arString.replace("\u064C", "");
			arString = arString.replace("\u064D", "");
			arString = arString.replace("\u064E", "");
			arString = arString.replace("\u064F", "");
			arString = arString.replace("\u0650", "");
			arString = arString.replace("\u0651", "");
			arString = arString.replace("\u0652", "");
			arString = arString.replace("\u0671", "\u0627");
		}
		
		return arString;
	}
	
	private void setRowColor(View v, int curRow) {
		// Each theme has a normal and a selected row colour, and the selected one is used only
		// when curRow equals mSelectedIndex.
		int color = 0;
		switch(mTheme) {
		case TypePrefs.THEME_LIGHT:
			if(mSelectedIndex == curRow) {
				color = R.color.light_row_bg_sel;
			}
			else {
				color = R.color.light_row_bg;
			}
			break;
		case TypePrefs.THEME_RELAXED:
			if(mSelectedIndex == curRow) {
				color = R.color.row_bg_sel;
			}
			else {
				color = R.color.row_bg;
			}
			break;
		case TypePrefs.THEME_PINK:
			if(mSelectedIndex == curRow) {
				color = R.color.pink_row_bg_sel;
			}
			else {
				color = R.color.pink_row_bg;
			}
			break;
		case TypePrefs.THEME_BLUE:
			if(mSelectedIndex == curRow) {
				color = R.color.blue_row_bg_sel;
			}
			else {
				color = R.color.blue_row_bg;
			}
			break;
		}
		
		v.setBackgroundColor(mContext.getResources().getColor(color));
	}

}
