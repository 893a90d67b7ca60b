/*
 * Backs an editing list of qasidah lines: raw text is parsed into TypeQasidah entries by
 * insertData, changed through add, delete and move calls, and turned back into text by
 * compileData. The list shows one extra trailing row with its own layout, so getCount, getItem and
 * getItemViewType all treat position mList.size() specially. getView binds each line to a title or
 * lyric layout and attaches a per-row listener. That listener maps the tapped view to a field
 * number and forwards it, with the row position, to the OnEditorUserInteraction set by the caller.
 * Metadata strings are held here but appear only on the title row, and the position chosen by
 * setSelectedIndex is painted with a highlight colour.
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
import java.util.Collections;

public class AdapterEditor extends BaseAdapter {

	private ArrayList<TypeQasidah> mList;
	private Context mContext;
	/**
	 * Selected row position, or -1 for none; getView compares it with each position to pick the
	 * highlight colour.
	 */
	private int mCurrentIndex;
	private NativeRenderer mArabFont;
	/**
	 * When true, the title row shows the audio name field; otherwise that field is hidden.
	 */
	private boolean mAdmin;
	private OnEditorUserInteraction mListener;
    /**
     * The source, contributor and audio strings live beside the lines rather than inside them and
     * are drawn only on the title row.
     */
    String mQasidahSource;
	String mContributor;
	String mAudioSource;
    String mAudioName;

    public AdapterEditor(Context context) {
		mList = new ArrayList<TypeQasidah>();
		mContext = context;
		mCurrentIndex = -1;
	}

	public void setAdmin(boolean asAdmin) {
		mAdmin = asAdmin;
	}

	public void setFont(NativeRenderer arabicFont) {
		mArabFont = arabicFont;
	}

	public int setSelectedIndex(int index) {
		// Only 0..size-1 is accepted and anything else stores -1, and the stored value is
		// returned. With three lines, index 2 is kept while 3 or -5 becomes -1. The list is
		// redrawn either way, so an old highlight is cleared.
		if (index < mList.size() && index >= 0) {
			mCurrentIndex = index;
		} else {
			mCurrentIndex = -1;
		}
		notifyDataSetChanged();

		return mCurrentIndex;
	}

	public int getSelectedIndex() {
		return mCurrentIndex;
	}

	public void insertData(String rawData) {
		// The current last line is passed to ParseQasidahLyric with the raw text. A non-null
		// result is appended; otherwise that same last entry is written back into its slot, so the
		// line count stays unchanged. No redraw is requested here.
		TypeQasidah prev = null;
		if (mList.size() > 0) {
			prev = mList.get(mList.size() - 1);
		}
		TypeQasidah qas = TypeQasidah.ParseQasidahLyric(rawData, prev);
		if (qas != null) {
			mList.add(qas);
		} else if (prev != null) {
			mList.set(mList.size() - 1, prev);
		}
	}

    public void setMetadata(String source, String contributor, String audioSource, String audioName) {
        mQasidahSource = source;
        mContributor = contributor;
        mAudioSource = audioSource;
        mAudioName = audioName;
    }

	public int addNewLine(TypeQasidah qas) {
		// The new line takes the position the trailing extra row had, and that index is returned;
		// with four lines it lands at, and returns, 4.
		mList.add(qas);
		notifyDataSetChanged();
		return mList.size() - 1;
	}

	public int getLineCount() {
		return mList.size();
	}

	/**
	 * Only the upper bound is checked, so the caller must pass index >= 0.
	 */
	public void deleteItem(int index) {
		if (index < mList.size()) {
			mList.remove(index);
			notifyDataSetChanged();
		}
	}

	/**
	 * Only indices 2 and above can move up, so nothing is ever swapped into index 0. For example,
	 * index = 2 swaps with 1, while index = 1 returns false. Returns true only when a swap
	 * happened.
	 */
	public boolean moveItemUp(int index) {
		try {
			if (index < mList.size() && index - 1 > 0) {
				Collections.swap(mList, index, index - 1);
				notifyDataSetChanged();
				return true;
			}

		} catch (IndexOutOfBoundsException e) {
			return false;
		}

		return false;
	}

	/**
	 * Index 0 never moves and the last line cannot move down. For example, index = 1 in a list of
	 * 3 swaps with 2. A negative index reaches Collections.swap, and its IndexOutOfBoundsException
	 * is turned into false.
	 */
	public boolean moveItemDown(int index) {
		try {
			if (index + 1 < mList.size() && index != 0) {
				Collections.swap(mList, index, index + 1);
				notifyDataSetChanged();
				return true;
			}

		} catch (IndexOutOfBoundsException e) {
			return false;
		}
		return false;
	}

	public String compileData() {
		// Serialization is left to TypeQasidah.CompileQasidah over the lines in their current
		// order, so earlier moves and deletes are reflected.
		return TypeQasidah.CompileQasidah(mList);
	}

	public String getTitleArab() {
		// Only the first TYPE_TITLE line counts, and null means there is no title line;
		// getTitleLatin reads Text2 of that same line.
		for (TypeQasidah line : mList) {
			if (line.Type == TypeQasidah.TYPE_TITLE) {
				return line.Text1;
			}
		}

		return null;
	}

	public String getTitleLatin() {
		for (TypeQasidah line : mList) {
			if (line.Type == TypeQasidah.TYPE_TITLE) {
				return line.Text2;
			}
		}

		return null;
	}

	@Override
	public int getCount() {
		// One more than the line count: the last position is the extra row, for which getItem
		// returns null.
		return mList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position >= mList.size() ? null : mList.get(position);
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
		// The view type follows the line's Type, and the extra row uses 4. BaseAdapter requires
		// every value to stay below the 5 from getViewTypeCount so that recycled rows match their
		// layout.
		return position < mList.size() ? mList.get(position).Type : 4;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// line stays null only for the extra trailing row.
		TypeQasidah line = null;
		if (position < mList.size())
			line = mList.get(position);
		LayoutInflater inflater;

		// If we are not re-using a row, we have to inflate a View!

		if (row == null) {

			inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Title rows and the two lyric types get their own layouts, and separators reuse the
			// light separator layout.
			if (line != null) {
				if (line.Type == TypeQasidah.TYPE_TITLE) {

					row = inflater
							.inflate(R.layout.layout_edit_title, parent, false);
				} else if (line.Type == TypeQasidah.TYPE_1COL || line.Type == TypeQasidah.TYPE_2COL) {

					row = inflater.inflate(R.layout.layout_edit_1col, parent,false);
				}
                else if(line.Type == TypeQasidah.TYPE_SEPARATOR) {
                    row = inflater.inflate(R.layout.light_layout_separator, parent, false);
                }
			} else {
				// The extra row uses the new-line layout; below it receives no data, no listener
				// and no background change.
				row = inflater.inflate(R.layout.layout_edit_newline, parent,
						false);
			}

		}

		// Then update the data in the row...
		// - The adapter for a ListView is responsible for reusing the row, and
		// making sure that it shows the correct data.

		if (row == null) {
		} else if (line != null) {
			// A new listener is built on every bind so it carries this row's current position; the
			// row itself gets only a long-click handler.
			MyOnUserInteractionListener listener = new MyOnUserInteractionListener(position);
			row.setOnLongClickListener(listener);

			if (line.Type == TypeQasidah.TYPE_TITLE) {

				Context ctx = parent.getContext();

				// Falls back to the adapter's context when the parent has none, since the string
				// lookups below need one.
				if (ctx == null)
					ctx = mContext;

				ArabicTextView textTitle = (ArabicTextView) row
						.findViewById(R.id.textTitle);
				ArabicTextView textSubtitle = (ArabicTextView) row
						.findViewById(R.id.textSubtitle);
				ArabicTextView textLirik = (ArabicTextView) row
						.findViewById(R.id.textLyric);

				ArabicTextView textSource = (ArabicTextView) row
						.findViewById(R.id.textSource);
				ArabicTextView textContributor = (ArabicTextView) row
						.findViewById(R.id.textContributor);
				ArabicTextView textAudio = (ArabicTextView) row
						.findViewById(R.id.textAudio);
                ArabicTextView textAudioName = (ArabicTextView) row
                        .findViewById(R.id.textAudioName);

				// The views are registered so onClick can tell them apart by identity. On the
				// title row, field 0 is the title, 1 the subtitle, 2 the lyric text, 3 the source,
				// 4 the contributor, 5 the audio link and 6 the audio name.
				listener.setTextViews(textTitle, textSubtitle, textLirik);
				listener.setMetaTextViews(textSource, textContributor,
						textAudio, textAudioName);
				textTitle.setOnClickListener(listener);
				textTitle.setOnLongClickListener(listener);
				textSubtitle.setOnClickListener(listener);
				textSubtitle.setOnLongClickListener(listener);
				textLirik.setOnClickListener(listener);
				textLirik.setOnLongClickListener(listener);
				textSource.setOnClickListener(listener);
				textSource.setOnLongClickListener(listener);
				textContributor.setOnClickListener(listener);
				textContributor.setOnLongClickListener(listener);
				textAudio.setOnClickListener(listener);
				textAudio.setOnLongClickListener(listener);
                textAudioName.setOnClickListener(listener);
                textAudioName.setOnLongClickListener(listener);

                // The audio name field shows only in admin mode, which setAdmin turns on.
                textAudioName.setVisibility(mAdmin ? View.VISIBLE : View.GONE);

				textTitle.setNativeRenderer(mArabFont);
				textTitle
						.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								45.0F);

				// Null or empty texts show a fixed placeholder instead of blank text.
				if (line.Text1 != null && line.Text1.length() > 0) {
					textTitle.setText(line.Text1);
				} else {
					textTitle.setText("قصيدة");
				}

				if (line.Text2 != null && line.Text2.length() > 0) {
					textSubtitle.setText(line.Text2);
				} else {
					textSubtitle.setText("Qasidah");
				}

				if (line.Text3 != null && line.Text3.length() > 0) {
					textLirik.setText(line.Text3);
				} else {
					textLirik.setText(ctx.getString(R.string.str_author_empty));
				}

				// Each metadata line is a label resource, a space and the value, or a separate
				// empty-state resource when the value is null or empty.
				if (mQasidahSource != null && mQasidahSource.length() != 0) {
					textSource.setText(ctx.getString(R.string.str_source) + " " + mQasidahSource);
				} else {
					textSource.setText(ctx.getString(R.string.str_source_empty));
				}

				if (mContributor != null && mContributor.length() != 0) {
					textContributor.setText(ctx.getString(R.string.str_contributor) + " " + mContributor);
				} else {
					textContributor.setText(ctx.getString(R.string.str_contributor_empty));
				}

				if (mAudioSource != null && mAudioSource.length() != 0) {
					textAudio.setText(ctx.getString(R.string.str_audio_link) + " " + mAudioSource);
				} else {
					textAudio.setText(ctx.getString(R.string.str_audio_link_empty));
				}

                if (mAudioName != null && mAudioName.length() != 0) {
                    textAudioName.setText(ctx.getString(R.string.str_audio_name) + " " + mAudioName);
                } else {
                    textAudioName.setText(ctx.getString(R.string.str_audio_name_empty));
                }

			} else if (line.Type == TypeQasidah.TYPE_1COL || line.Type == TypeQasidah.TYPE_2COL) {
				ArabicTextView textLine = (ArabicTextView) row
						.findViewById(R.id.text1);
				ArabicTextView textSubtitleMy = (ArabicTextView) row
						.findViewById(R.id.textSubtitleMy);
				ArabicTextView textSubtitleEn = (ArabicTextView) row
						.findViewById(R.id.textSubtitleEn);

				// Typeface 1 selects the Arabic renderer at 35sp; any other value uses the
				// platform bold font at 18sp with no renderer. Both branches set renderer, size
				// and typeface, because a recycled row keeps whatever its previous bind left.
				if(line.Typeface == 1) {
					textLine.setNativeRenderer(mArabFont);
					textLine
							.setTextSize(TypedValue.COMPLEX_UNIT_SP,
									35.0F);
					textLine.setTypeface(Typeface.DEFAULT);
				}
				else {
					textLine.setNativeRenderer(null);

					textLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					textLine.setTypeface(Typeface.DEFAULT_BOLD);
				}

				// For lyric rows, field 0 is the line text, 1 the LANG_MY translation and 2 the
				// LANG_EN translation.
				listener.setTextViews(textLine, textSubtitleMy, textSubtitleEn);
				textLine.setOnClickListener(listener);
				textLine.setOnLongClickListener(listener);
				textSubtitleMy.setOnClickListener(listener);
				textSubtitleMy.setOnLongClickListener(listener);
				textSubtitleEn.setOnClickListener(listener);
				textSubtitleEn.setOnLongClickListener(listener);

				if (line.Text1 != null && line.Text1.length() > 0) {
					textLine.setText(line.Text1);
				} else {
					// The placeholder follows the font mode: Arabic text in renderer mode, Latin
					// text otherwise.
					if(line.Typeface == 1)
						textLine.setText("قصيدة");
					else textLine.setText("Qasidah");
				}

				// A missing or empty translation shows a fixed hint for that language slot.
				String trans = line.Translation.get(TypeQasidah.LANG_MY);
				if (trans != null && trans.length() > 0) {
					textSubtitleMy.setText(trans);
				} else {
					textSubtitleMy.setText("Terjemahan Bahasa Melayu");
				}

				trans = line.Translation.get(TypeQasidah.LANG_EN);
				if (trans != null && trans.length() > 0) {
					textSubtitleEn.setText(trans);
				} else {
					textSubtitleEn.setText("English translation");
				}

			}

			// Position 0 is never recoloured and keeps its layout background. Other rows get the
			// selected colour only when they equal mCurrentIndex, so -1 highlights nothing.
			if(position != 0) {
				if (position == mCurrentIndex) {
					row.setBackgroundColor(mContext.getResources().getColor(
							R.color.light_row_bg_sel));
				} else {
					row.setBackgroundColor(mContext.getResources().getColor(
							R.color.light_row_bg));
				}
			}
		}
		return row;
	}

	public void setUserInteractionListener(OnEditorUserInteraction listener) {
		mListener = listener;
	}

    public String getQasidahSource() {
        return mQasidahSource;
    }

    public void setQasidahSource(String sourceText) {
        mQasidahSource = sourceText;
    }

	public String getContributor() {
		return mContributor;
	}

	public void setContributor(String username) {
		mContributor = username;
	}

	public String getAudioSource() {
		return mAudioSource;
	}

	public void setAudioSource(String audioSource) {
		mAudioSource = audioSource;
	}

    public String getAudioName() {
        return mAudioName;
    }

    public void setAudioName(String audioName) {
        mAudioName = audioName;
    }

    public static interface OnEditorUserInteraction {
		public abstract void onTextClick(int position, int field, View view);

		public abstract boolean onLongClick(int position);
	}

	/**
	 * One instance per bound row: it keeps the row position and the views it was attached to, and
	 * forwards events to the adapter's mListener.
	 */
	private class MyOnUserInteractionListener implements View.OnClickListener,
			View.OnLongClickListener {

		private Object mText1;
		private Object mText2;
		private Object mText3;
        private Object mSource;
		private Object mContributor;
		private Object mAudioSource;
        private Object mAudioName;

        private int mPosition;

		public MyOnUserInteractionListener(int position) {
			mPosition = position;
		}

		public void setTextViews(Object text1, Object text2, Object text3) {
			mText1 = text1;
			mText2 = text2;
			mText3 = text3;
		}

		public void setMetaTextViews(Object source, Object contributor, Object audioSource, Object audioName) {
			mSource = source;
			mContributor = contributor;
			mAudioSource = audioSource;
            mAudioName = audioName;
		}

		@Override
		public void onClick(View v) {
			// field stays -1 when the clicked view is none of the registered ones. Nothing is
			// reported while no listener is set.
			int field = -1;
			if (mListener != null) {
				if(v == mText1) field = 0;
				else if(v == mText2) field = 1;
				else if(v == mText3) field = 2;
                else if(v == mSource) field = 3;
				else if(v == mContributor) field = 4;
				else if(v == mAudioSource) field = 5;
                else if(v == mAudioName) field = 6;

			    mListener.onTextClick(mPosition, field, v);
            }
		}

		@Override
		public boolean onLongClick(View v) {
			// Without a listener the long click is not consumed.
			if (mListener == null)
				return false;
			return mListener.onLongClick(mPosition);
		}

	}

}
