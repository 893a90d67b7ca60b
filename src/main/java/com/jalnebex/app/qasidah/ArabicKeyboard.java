/*
 * Drives an on-screen keyboard built from a layout view: it binds the character, mark, space,
 * backspace and toggle buttons, and edits the text and cursor of whichever ArabicTextView is
 * attached. The constructor calls switchArabicKeyboard, which reads the saved layout preference
 * and gives each button its text, size, renderer and click listener; the toggle button flips
 * mExtendedKeyboard and rebinds everything. Each key listener copies the attached view's text into
 * a StringBuffer, edits it around getCursorPos, then writes it back with setText and setCursorPos.
 * All editing keeps one convention: characters in SIGNS are marks that belong to the character
 * before them, so the cursor rests right after a base character and inserts, deletes and moves
 * step over runs of marks instead of splitting them. attachTextView must be called before any key
 * press, because the listeners use mCurrentTextView without a null check.
 */
package com.jalnebex.app.qasidah;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.jalnebex.app.qasidah.text.ArabicSingleTextView;
import com.jalnebex.app.qasidah.text.ArabicTextView;
import com.jalnebex.app.qasidah.text.NativeRenderer;

public class ArabicKeyboard {
	
	/**
	 * Root view of the keyboard layout; every button is looked up in it by id each time the keys
	 * are rebound.
	 */
	private View mKeyboard;
	/**
	 * Renderer given to every character and mark button, except the two cursor-move buttons of the
	 * extended set, which get null.
	 */
	private NativeRenderer mArabicFont;
	/**
	 * False shows the base letter set of the chosen layout and true the extended set; only the
	 * toggle button flips it, and each flip rebuilds all button bindings.
	 */
	private boolean mExtendedKeyboard;
	/**
	 * The ten characters that every editing listener treats as marks; the string is SIGN followed
	 * by VOWEL_SIGN.
	 */
	private static final String SIGNS = "\u0652\u0651\u0670\u0653\u064E\u064B\u064F\u064C\u0650\u064D";
	private static final String SIGN = "\u0652\u0651\u0670\u0653";
	/**
	 * Subset of SIGNS of which a run of marks keeps at most one: pressing one removes any other
	 * from the run before it is appended.
	 */
	private static final String VOWEL_SIGN = "\u064E\u064B\u064F\u064C\u0650\u064D";
	/**
	 * Target of all edits; null until attachTextView and again after detachTextView.
	 */
	private ArabicTextView mCurrentTextView;
	
	public ArabicKeyboard(View arabKeyboard, NativeRenderer arabicFont) {
		
		mKeyboard = arabKeyboard;
		mArabicFont = arabicFont;
		
		// Start on the base set; switchArabicKeyboard has to run here because the buttons get
		// their text and listeners only through it.
		mExtendedKeyboard = false;
		switchArabicKeyboard();
	}
	
	/**
	 * Replaces any previous target without hiding that target's cursor; only detachTextView turns
	 * a cursor off.
	 */
	public void attachTextView(ArabicTextView textView) {
		mCurrentTextView = textView;
		mCurrentTextView.showCursor(true);
	}
	
	/**
	 * A second call does nothing, since the target is already null.
	 */
	public void detachTextView() {
		if(null != mCurrentTextView) {			
			mCurrentTextView.showCursor(false);
			mCurrentTextView = null;
		}
	}
	
	/**
	 * Rebinds every key from scratch: buttons 00 to 09 always get marks, 42 always gets the
	 * period, and 10 to 41 depend on the saved layout and mExtendedKeyboard. Because this runs
	 * again on each toggle, the layout preference is read again then, so a changed preference
	 * shows on the next toggle.
	 */
	private void switchArabicKeyboard() {
		
		ArabicSingleTextView btnHarf00 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf00);
		ArabicSingleTextView btnHarf01 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf01);
		ArabicSingleTextView btnHarf02 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf02);
		ArabicSingleTextView btnHarf03 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf03);
		ArabicSingleTextView btnHarf04 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf04);
		ArabicSingleTextView btnHarf05 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf05);
		ArabicSingleTextView btnHarf06 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf06);
		ArabicSingleTextView btnHarf07 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf07);
		ArabicSingleTextView btnHarf08 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf08);
		ArabicSingleTextView btnHarf09 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf09);
		ArabicSingleTextView btnHarf10 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf10);
		ArabicSingleTextView btnHarf11 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf11);
		ArabicSingleTextView btnHarf12 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf12);
		ArabicSingleTextView btnHarf13 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf13);
		ArabicSingleTextView btnHarf14 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf14);
		ArabicSingleTextView btnHarf15 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf15);
		ArabicSingleTextView btnHarf16 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf16);
		ArabicSingleTextView btnHarf17 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf17);
		ArabicSingleTextView btnHarf18 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf18);
		ArabicSingleTextView btnHarf19 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf19);
		ArabicSingleTextView btnHarf20 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf20);
		ArabicSingleTextView btnHarf21 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf21);
		ArabicSingleTextView btnHarf22 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf22);
		ArabicSingleTextView btnHarf23 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf23);
		ArabicSingleTextView btnHarf24 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf24);
		ArabicSingleTextView btnHarf25 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf25);
		ArabicSingleTextView btnHarf26 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf26);
		ArabicSingleTextView btnHarf27 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf27);
		ArabicSingleTextView btnHarf28 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf28);
		ArabicSingleTextView btnHarf29 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf29);
		ArabicSingleTextView btnHarf30 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf30);
		ArabicSingleTextView btnHarf31 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf31);
		ArabicSingleTextView btnHarf32 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf32);
		ArabicSingleTextView btnHarf33 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf33);
		ArabicSingleTextView btnHarf34 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf34);
		ArabicSingleTextView btnHarf35 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf35);
		ArabicSingleTextView btnHarf36 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf36);
		ArabicSingleTextView btnHarf37 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf37);
		ArabicSingleTextView btnHarf38 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf38);
		ArabicSingleTextView btnHarf39 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf39);
		ArabicSingleTextView btnHarf40 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf40);
		ArabicSingleTextView btnHarf41 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf41);
		
		ArabicSingleTextView btnHarf42 = (ArabicSingleTextView) mKeyboard.findViewById(R.id.btnHarf42);
		
		ToggleButton btnExtend = (ToggleButton) mKeyboard.findViewById(R.id.btnCtrl);
		
		ImageButton btnSpace = (ImageButton) mKeyboard.findViewById(R.id.btnSpace);
		ImageButton btnBcksp = (ImageButton) mKeyboard.findViewById(R.id.btnBcksp);
		
		// Each mark key shows a leading '-' plus the mark; mOnSignClicked relies on this
		// two-character form and inserts only charAt(1).
		setupArabButtonSign(mArabicFont, btnHarf00, "-\u0653");
		setupArabButtonSign(mArabicFont, btnHarf01, "-\u0670");
		setupArabButtonSign(mArabicFont, btnHarf02, "-\u0651");
		setupArabButtonSign(mArabicFont, btnHarf03, "-\u0652");
		setupArabButtonSign(mArabicFont, btnHarf04, "-\u064C");
		setupArabButtonSign(mArabicFont, btnHarf05, "-\u064F");
		setupArabButtonSign(mArabicFont, btnHarf06, "-\u064D");
		setupArabButtonSign(mArabicFont, btnHarf07, "-\u0650");
		setupArabButtonSign(mArabicFont, btnHarf08, "-\u064B");
		setupArabButtonSign(mArabicFont, btnHarf09, "-\u064E");
		
		// The period key goes through mHarfClicked like any letter, in every layout and mode.
		setupArabButton(mArabicFont, btnHarf42, ".");
				
		// Layout id from the private preferences file, 0 when never saved. If it matches none of
		// the three TypePrefs constants below, buttons 10 to 41 are not set up here and keep
		// whatever text and listeners they already had.
		int kbdLayout = mKeyboard.getContext().getSharedPreferences(
				"qasida-prefs", Context.MODE_PRIVATE).getInt("kbdLayout", 0);
		
		// The three layouts differ only in their base set; the extended branch of each gives the
		// same buttons the same text.
		if (kbdLayout == TypePrefs.KBD_LAYOUT_NORMAL) {						
			if (false == mExtendedKeyboard) {
				
				setupArabButton(mArabicFont, btnHarf10, "\u0630");
				setupArabButton(mArabicFont, btnHarf11, "\u0642");
				setupArabButton(mArabicFont, btnHarf12, "\u0641");
				setupArabButton(mArabicFont, btnHarf13, "\u063A");
				setupArabButton(mArabicFont, btnHarf14, "\u0639");
				setupArabButton(mArabicFont, btnHarf15, "\u0647");
				setupArabButton(mArabicFont, btnHarf16, "\u062E");
				setupArabButton(mArabicFont, btnHarf17, "\u062D");
				setupArabButton(mArabicFont, btnHarf18, "\u062C");
				setupArabButton(mArabicFont, btnHarf19, "\u062F");
				setupArabButton(mArabicFont, btnHarf20, "\u0633");
				setupArabButton(mArabicFont, btnHarf21, "\u064A");
				setupArabButton(mArabicFont, btnHarf22, "\u0628");
				setupArabButton(mArabicFont, btnHarf23, "\u0644");
				setupArabButton(mArabicFont, btnHarf24, "\u0627");
				setupArabButton(mArabicFont, btnHarf25, "\u062A");
				setupArabButton(mArabicFont, btnHarf26, "\u0646");
				setupArabButton(mArabicFont, btnHarf27, "\u0645");
				setupArabButton(mArabicFont, btnHarf28, "\u0643");
				setupArabButton(mArabicFont, btnHarf29, "\u0637");
				setupArabButton(mArabicFont, btnHarf30, "\u0634");
				setupArabButton(mArabicFont, btnHarf31, "\u0636");
				setupArabButton(mArabicFont, btnHarf32, "\u0635");
				setupArabButton(mArabicFont, btnHarf33, "\u0631");
				setupArabButton(mArabicFont, btnHarf34, "\u0640");
				setupArabButton(mArabicFont, btnHarf35, "\u062B");
				setupArabButton(mArabicFont, btnHarf36, "\u0629");
				setupArabButton(mArabicFont, btnHarf37, "\u0648");
				setupArabButton(mArabicFont, btnHarf38, "\u0632");
				setupArabButton(mArabicFont, btnHarf39, "\u0638");
				setupArabButton(mArabicFont, btnHarf40, "\u06DE");
				setupArabButton(mArabicFont, btnHarf41, "\u060C");
			} else {
				
				// Some extended keys hold two-character strings, which mHarfClicked inserts whole
				// and then steps the cursor past by their length.
				setupArabButton(mArabicFont, btnHarf19, "\u0623");
				setupArabButton(mArabicFont, btnHarf18, "\u0625");
				setupArabButton(mArabicFont, btnHarf17, "\u0671");
				setupArabButton(mArabicFont, btnHarf16, "\u0622");
				setupArabButton(mArabicFont, btnHarf15, "\u0644\u0622");
				setupArabButton(mArabicFont, btnHarf14, "\u0644\u0623");
				setupArabButton(mArabicFont, btnHarf13, "\u0644\u0625");					
				setupArabButton(mArabicFont, btnHarf12, "\u0626");						
				setupArabButton(mArabicFont, btnHarf11, "\u0624");						
				setupArabButton(mArabicFont, btnHarf10, "\u0649");
				
				setupArabButton(mArabicFont, btnHarf29, "\u0686");
				setupArabButton(mArabicFont, btnHarf28, "\u06A0"); //ڠ
				setupArabButton(mArabicFont, btnHarf27, "\u06A4"); //ڤ
				setupArabButton(mArabicFont, btnHarf26, "\u06AC"); //ڬ
				setupArabButton(mArabicFont, btnHarf25, "\u06CF"); //ۏ
				
				setupArabButton(mArabicFont, btnHarf24, "[");
				setupArabButton(mArabicFont, btnHarf23, "]");
				setupArabButton(mArabicFont, btnHarf22, "{");
				setupArabButton(mArabicFont, btnHarf21, "}");
				setupArabButton(mArabicFont, btnHarf20, "\u0621");
				setupArabButton(mArabicFont, btnHarf30, ",");
				setupArabButton(mArabicFont, btnHarf31, "\u061F");
				setupArabButton(mArabicFont, btnHarf32, "\u2018");
				setupArabButton(mArabicFont, btnHarf33, "\u2019");
				setupArabButton(mArabicFont, btnHarf34, "\u201C");
				setupArabButton(mArabicFont, btnHarf35, "\u201D");
				setupArabButton(mArabicFont, btnHarf36, "\u061B");
				setupArabButton(mArabicFont, btnHarf37, ":");
				setupArabButton(mArabicFont, btnHarf38, "-");
				setupArabButton(mArabicFont, btnHarf39, "~");
				// The null renderer gives these two buttons the 16 sp size; their texts are the
				// exact strings mHarfClicked compares against to move the cursor instead of
				// inserting.
				setupArabButton(null, btnHarf40, "\u2190");
				setupArabButton(null, btnHarf41, "\u2192");
			}			
		} else if (kbdLayout == TypePrefs.KBD_LAYOUT_NORMAL2) {
			
			if (false == mExtendedKeyboard) {
				
				setupArabButton(mArabicFont, btnHarf10, "\u0636");
				setupArabButton(mArabicFont, btnHarf11, "\u0635");
				setupArabButton(mArabicFont, btnHarf12, "\u0642");
				setupArabButton(mArabicFont, btnHarf13, "\u0641");
				setupArabButton(mArabicFont, btnHarf14, "\u063A");
				setupArabButton(mArabicFont, btnHarf15, "\u0639");
				setupArabButton(mArabicFont, btnHarf16, "\u0647");
				setupArabButton(mArabicFont, btnHarf17, "\u062E");
				setupArabButton(mArabicFont, btnHarf18, "\u062D");
				setupArabButton(mArabicFont, btnHarf19, "\u062C");
				setupArabButton(mArabicFont, btnHarf20, "\u0634");
				setupArabButton(mArabicFont, btnHarf21, "\u0633");
				setupArabButton(mArabicFont, btnHarf22, "\u064A");
				setupArabButton(mArabicFont, btnHarf23, "\u0628");
				setupArabButton(mArabicFont, btnHarf24, "\u0644");
				setupArabButton(mArabicFont, btnHarf25, "\u0627");
				setupArabButton(mArabicFont, btnHarf26, "\u062A");
				setupArabButton(mArabicFont, btnHarf27, "\u0646");
				setupArabButton(mArabicFont, btnHarf28, "\u0645");
				setupArabButton(mArabicFont, btnHarf29, "\u0643");
				setupArabButton(mArabicFont, btnHarf30, "\u0640");
				setupArabButton(mArabicFont, btnHarf31, "\u0638");
				setupArabButton(mArabicFont, btnHarf32, "\u0637");
				setupArabButton(mArabicFont, btnHarf33, "\u0630");
				setupArabButton(mArabicFont, btnHarf34, "\u062F");
				setupArabButton(mArabicFont, btnHarf35, "\u0632");
				setupArabButton(mArabicFont, btnHarf36, "\u0631");
				setupArabButton(mArabicFont, btnHarf37, "\u0648");
				setupArabButton(mArabicFont, btnHarf38, "\u062B");
				setupArabButton(mArabicFont, btnHarf39, "\u0629");
				setupArabButton(mArabicFont, btnHarf40, "\u06DE");
				setupArabButton(mArabicFont, btnHarf41, "\u060C");
			} else {
				
				setupArabButton(mArabicFont, btnHarf19, "\u0623");
				setupArabButton(mArabicFont, btnHarf18, "\u0625");
				setupArabButton(mArabicFont, btnHarf17, "\u0671");
				setupArabButton(mArabicFont, btnHarf16, "\u0622");
				setupArabButton(mArabicFont, btnHarf15, "\u0644\u0622");
				setupArabButton(mArabicFont, btnHarf14, "\u0644\u0623");
				setupArabButton(mArabicFont, btnHarf13, "\u0644\u0625");					
				setupArabButton(mArabicFont, btnHarf12, "\u0626");						
				setupArabButton(mArabicFont, btnHarf11, "\u0624");						
				setupArabButton(mArabicFont, btnHarf10, "\u0649");
				
				setupArabButton(mArabicFont, btnHarf29, "\u0686");
				setupArabButton(mArabicFont, btnHarf28, "\u06A0"); //ڠ
				setupArabButton(mArabicFont, btnHarf27, "\u06A4"); //ڤ
				setupArabButton(mArabicFont, btnHarf26, "\u06AC"); //ڬ
				setupArabButton(mArabicFont, btnHarf25, "\u06CF"); //ۏ
				
				setupArabButton(mArabicFont, btnHarf24, "[");
				setupArabButton(mArabicFont, btnHarf23, "]");
				setupArabButton(mArabicFont, btnHarf22, "{");
				setupArabButton(mArabicFont, btnHarf21, "}");
				setupArabButton(mArabicFont, btnHarf20, "\u0621");
				setupArabButton(mArabicFont, btnHarf30, ",");
				setupArabButton(mArabicFont, btnHarf31, "\u061F");
				setupArabButton(mArabicFont, btnHarf32, "\u2018");
				setupArabButton(mArabicFont, btnHarf33, "\u2019");
				setupArabButton(mArabicFont, btnHarf34, "\u201C");
				setupArabButton(mArabicFont, btnHarf35, "\u201D");
				setupArabButton(mArabicFont, btnHarf36, "\u061B");
				setupArabButton(mArabicFont, btnHarf37, ":");
				setupArabButton(mArabicFont, btnHarf38, "-");
				setupArabButton(mArabicFont, btnHarf39, "~");
				setupArabButton(null, btnHarf40, "\u2190");
				setupArabButton(null, btnHarf41, "\u2192");
			}
			
		} else if (kbdLayout == TypePrefs.KBD_LAYOUT_ALPHA) {
			
			if (false == mExtendedKeyboard) {
				setupArabButton(mArabicFont, btnHarf10, "\u0630");
				setupArabButton(mArabicFont, btnHarf11, "\u062F");
				setupArabButton(mArabicFont, btnHarf12, "\u062E");
				setupArabButton(mArabicFont, btnHarf13, "\u062D");
				setupArabButton(mArabicFont, btnHarf14, "\u062C");
				setupArabButton(mArabicFont, btnHarf15, "\u062B");
				setupArabButton(mArabicFont, btnHarf16, "\u0629");
				setupArabButton(mArabicFont, btnHarf17, "\u062A");
				setupArabButton(mArabicFont, btnHarf18, "\u0628");
				setupArabButton(mArabicFont, btnHarf19, "\u0627");
				setupArabButton(mArabicFont, btnHarf20, "\u063A");
				setupArabButton(mArabicFont, btnHarf21, "\u0639");
				setupArabButton(mArabicFont, btnHarf22, "\u0638");
				setupArabButton(mArabicFont, btnHarf23, "\u0637");
				setupArabButton(mArabicFont, btnHarf24, "\u0636");
				setupArabButton(mArabicFont, btnHarf25, "\u0635");
				setupArabButton(mArabicFont, btnHarf26, "\u0634");
				setupArabButton(mArabicFont, btnHarf27, "\u0633");
				setupArabButton(mArabicFont, btnHarf28, "\u0632");
				setupArabButton(mArabicFont, btnHarf29, "\u0631");
				setupArabButton(mArabicFont, btnHarf30, "\u0640");
				setupArabButton(mArabicFont, btnHarf31, "\u064A");
				setupArabButton(mArabicFont, btnHarf32, "\u0647");
				setupArabButton(mArabicFont, btnHarf33, "\u0648");
				setupArabButton(mArabicFont, btnHarf34, "\u0646");
				setupArabButton(mArabicFont, btnHarf35, "\u0645");
				setupArabButton(mArabicFont, btnHarf36, "\u0644");
				setupArabButton(mArabicFont, btnHarf37, "\u0643");
				setupArabButton(mArabicFont, btnHarf38, "\u0642");
				setupArabButton(mArabicFont, btnHarf39, "\u0641");
				setupArabButton(mArabicFont, btnHarf40, "\u06DE");
				setupArabButton(mArabicFont, btnHarf41, "\u060C");
			} else {
				setupArabButton(mArabicFont, btnHarf19, "\u0623");
				setupArabButton(mArabicFont, btnHarf18, "\u0625");
				setupArabButton(mArabicFont, btnHarf17, "\u0671");
				setupArabButton(mArabicFont, btnHarf16, "\u0622");
				setupArabButton(mArabicFont, btnHarf15, "\u0644\u0622");
				setupArabButton(mArabicFont, btnHarf14, "\u0644\u0623");
				setupArabButton(mArabicFont, btnHarf13, "\u0644\u0625");					
				setupArabButton(mArabicFont, btnHarf12, "\u0626");						
				setupArabButton(mArabicFont, btnHarf11, "\u0624");						
				setupArabButton(mArabicFont, btnHarf10, "\u0649");
				
				setupArabButton(mArabicFont, btnHarf29, "\u0686");
				setupArabButton(mArabicFont, btnHarf28, "\u06A0"); //ڠ
				setupArabButton(mArabicFont, btnHarf27, "\u06A4"); //ڤ
				setupArabButton(mArabicFont, btnHarf26, "\u06AC"); //ڬ
				setupArabButton(mArabicFont, btnHarf25, "\u06CF"); //ۏ
				
				setupArabButton(mArabicFont, btnHarf24, "[");
				setupArabButton(mArabicFont, btnHarf23, "]");
				setupArabButton(mArabicFont, btnHarf22, "{");
				setupArabButton(mArabicFont, btnHarf21, "}");
				setupArabButton(mArabicFont, btnHarf20, "\u0621");
				setupArabButton(mArabicFont, btnHarf30, ",");
				setupArabButton(mArabicFont, btnHarf31, "\u061F");
				setupArabButton(mArabicFont, btnHarf32, "\u2018");
				setupArabButton(mArabicFont, btnHarf33, "\u2019");
				setupArabButton(mArabicFont, btnHarf34, "\u201C");
				setupArabButton(mArabicFont, btnHarf35, "\u201D");
				setupArabButton(mArabicFont, btnHarf36, "\u061B");
				setupArabButton(mArabicFont, btnHarf37, ":");
				setupArabButton(mArabicFont, btnHarf38, "-");
				setupArabButton(mArabicFont, btnHarf39, "~");
				setupArabButton(null, btnHarf40, "\u2190");
				setupArabButton(null, btnHarf41, "\u2192");
			}
			
		}										
					
		// Bound again on every call; setOnClickListener replaces the old listener, so repeated
		// toggles leave one listener per button.
		btnSpace.setOnClickListener(mSpaceListener);
		btnBcksp.setOnClickListener(mDeleteListener);
		
		btnExtend.setTextColor(Color.WHITE);
		// A new toggle listener is set on each rebind; it flips the mode and redraws all keys
		// through the same method.
		btnExtend.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {										
				mExtendedKeyboard = !mExtendedKeyboard;
				switchArabicKeyboard();
			}
		});	
	}
	
	/**
	 * Character key: 36 sp with a renderer, 16 sp without. requestLayout and invalidate are needed
	 * because on a toggle a button already on screen changes its text and possibly its size.
	 */
	private void setupArabButton(NativeRenderer arabicFont, ArabicSingleTextView btn, CharSequence text) {
		
		btn.setTextColor(Color.WHITE);
		
		if (null != arabicFont) {			
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);		
		} else {
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}		
		
		btn.setNativeRenderer(arabicFont);
		
		btn.setOnClickListener(mHarfClicked);
		btn.setText(text);
		
		btn.requestLayout();
		btn.invalidate();
	}
	
	/**
	 * Mark key: always 36 sp, whatever the renderer, and routed to mOnSignClicked instead of
	 * mHarfClicked.
	 */
	private void setupArabButtonSign(NativeRenderer arabicFont,
			ArabicSingleTextView btn, CharSequence text) {

		btn.setTextColor(Color.WHITE);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		
		btn.setNativeRenderer(arabicFont);
		
		btn.setOnClickListener(mOnSignClicked);
		btn.setText(text);
		
		btn.requestLayout();
		btn.invalidate();
	}
	
	/**
	 * Adds, swaps or removes a mark in the run of marks right after the cursor. Example with V1
	 * and V2 from VOWEL_SIGN, text "ab" and cursor 1: V1 gives "aV1b"; V2 then replaces it, giving
	 * "aV2b"; V2 again removes it, giving "ab". The cursor stays at 1 throughout.
	 */
	private OnClickListener mOnSignClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			ArabicSingleTextView btn = (ArabicSingleTextView) v;
			CharSequence inputText = btn.getText();
			
			StringBuffer outputText = new StringBuffer(mCurrentTextView.getText());
			int cursorPos = mCurrentTextView.getCursorPos();
			
			if (null != inputText) {
								
				// Keep only the mark itself, dropping the leading '-' the key shows.
				inputText = "" + inputText.charAt(1);
				
				// Marks are added only after a non-space character; at the start of the text or
				// after a space the press is ignored.
				if (0 != cursorPos && // Not the first char
						!(cursorPos - 1 >= 0 &&
						outputText.charAt(cursorPos - 1) == ' ')) { // Before this char there is no space
					
					// The run is scanned from the cursor onward, since the cursor rests directly
					// after a base character with that character's marks to its right.
					int signStart = cursorPos;
					int signEnd = cursorPos;
					
					boolean foundSign = false;
					
					while (signEnd < outputText.length() &&					
							SIGNS.contains("" + outputText.charAt(signEnd))) {
						
						signEnd++;
						foundSign = true;
					}
					
					if (foundSign) {
						
						String letterSign = 
								outputText.substring(signStart, signEnd);
						
						// A mark already in the run is removed (every copy of it), so a second
						// press undoes the first; a vowel mark replaces any vowel mark present;
						// any other mark is appended to the run.
						if (letterSign.contains(inputText)) {
							letterSign = letterSign.replace(inputText, "");
						} else if (VOWEL_SIGN.contains(inputText)) {
							letterSign = letterSign.replaceAll("[\u064E\u064B\u064F\u064C\u0650\u064D]", "");
							letterSign += inputText;
						} else {
							letterSign += inputText;
						}
						
						outputText.replace(signStart, signEnd, letterSign);
						
					} else {
						outputText.insert(cursorPos, inputText);
					}
					
					mCurrentTextView.setText(outputText);					
					// The cursor is left before the marks, so the next mark press edits the same
					// run.
					mCurrentTextView.setCursorPos(cursorPos);
					
				}
			}						
		}
	};
	
	/**
	 * Inserts the key's text after the current letter and its marks, or moves the cursor when the
	 * key text is one of the two move strings.
	 */
	private OnClickListener mHarfClicked = new View.OnClickListener() {				
		@Override
		public void onClick(View v) {
			
			ArabicSingleTextView btn = (ArabicSingleTextView) v;
			
			CharSequence inputText = btn.getText();
			
			StringBuffer outputText = new StringBuffer(
					mCurrentTextView.getText());
			
			int cursorPos = mCurrentTextView.getCursorPos();
			
			if (null != inputText) {
				
				// Moves to just after the next non-mark character, skipping marks. Example: text
				// "aMb" with M a mark, cursor 1: index 1 is M, so the loop goes on, index 2 'b'
				// stops it, and the cursor becomes 3. If only marks or nothing follow, the cursor
				// stays.
				if ("\u2190".contentEquals(inputText)) { // Move to the next letter
					
					int newCursorPos = cursorPos;
					
					for (int i = cursorPos + 1; i < outputText.length() + 1; i++) {
						
						if (!SIGNS.contains("" + outputText.charAt(i - 1))) {
							newCursorPos = i;
							break;
						}
					}
					
					mCurrentTextView.setCursorPos(newCursorPos);
					
					return;
					
				} else if ("\u2192".contentEquals(inputText)) { // Move to the previous letter
					
					int newCursorPos = cursorPos;
					
					// Moves to just after the previous non-mark character. Example: "aMb", cursor
					// 3: index 1 is M, index 0 'a' stops it, so the cursor becomes 1. Reaching i
					// == 0 sends the cursor to the start; from 0 the loop does not run.
					for (int i = cursorPos - 1; i >= 0; i--) {
												
						if (i == 0) {
							newCursorPos = 0;
							break;
						}
												
						if (!SIGNS.contains("" + outputText.charAt(i - 1))) {
							newCursorPos = i;
							break;
						}						
					}
					
					mCurrentTextView.setCursorPos(newCursorPos);
					
					return;
					
				}
				
				// Step past marks right of the cursor so a new character never separates a letter
				// from its marks. Example: "aMb", cursor 1, key 'c': cursorPos becomes 2, the text
				// becomes "aMcb", and the cursor moves to 3.
				for (int i = cursorPos; i < outputText.length(); i++) {
					
					if (SIGNS.contains("" + outputText.charAt(i))) {
						cursorPos = i + 1;
					} else {
						break;
					}
				}
				
				outputText.insert(cursorPos, inputText);
				
				mCurrentTextView.setText(outputText);
				
				// Advancing by the inserted length keeps the cursor after two-character keys too.
				mCurrentTextView.setCursorPos(cursorPos + inputText.length());
			}
		}
	};
	
	/**
	 * Inserts at most one space after the current letter and its marks; an empty text never gets a
	 * space.
	 */
	private OnClickListener mSpaceListener = new View.OnClickListener() {				
		@Override
		public void onClick(View v) {					

			StringBuffer outputText = new StringBuffer(mCurrentTextView.getText());
			int cursorPos = mCurrentTextView.getCursorPos();
			
			if (0 != outputText.length()) {
				
				// Skip the marks of the current letter first, so the space lands after them.
				for (int i = cursorPos; i < outputText.length(); i++) {
					
					if (SIGNS.contains("" + outputText.charAt(i))) {
						cursorPos = i + 1;
					} else {
						break;						
					}
				}
				
				// An existing space right of the cursor is stepped over rather than doubled. A
				// space just before it makes the press do nothing. Example: "ab", cursor 2 gives
				// "ab " and cursor 3; a second press finds the space at index 2 and returns.
				if (cursorPos < outputText.length() &&
						outputText.charAt(cursorPos) == ' ') {
					mCurrentTextView.setCursorPos(cursorPos + 1);
				} else if (cursorPos - 1 >= 0 && 
						outputText.charAt(cursorPos - 1) == ' ') {
					return;
				} else {
					outputText.insert(cursorPos, " ");
					mCurrentTextView.setText(outputText);
					mCurrentTextView.setCursorPos(cursorPos + 1);
				}
			}

		}
	};
	
	/**
	 * Backspace: first removes the marks after the current letter, last one first, then letters
	 * one at a time.
	 */
	private OnClickListener mDeleteListener = new View.OnClickListener() {				
		@Override
		public void onClick(View v) {					

			StringBuffer outputText = new StringBuffer(mCurrentTextView.getText());					
			int cursorPos = mCurrentTextView.getCursorPos();
			int oldCursorPos = cursorPos;

			// Extend the deletion point past the marks after the cursor, so that the character
			// deleted is the last of those marks when any exist.
			for (int i = cursorPos; i < outputText.length(); i++) {

				if (SIGNS.contains("" + outputText.charAt(i))) {
					cursorPos = i + 1;
				} else {
					break;
				}
			}

			// At position 0 with no marks after it there is nothing to delete.
			if (0 != cursorPos) {

				outputText.replace(cursorPos - 1, cursorPos, "");
				mCurrentTextView.setText(outputText);

				if (oldCursorPos != cursorPos) { // A sign has been deleted
					mCurrentTextView.setCursorPos(oldCursorPos);
				} else { // No sign deleted, continue to delete
					
					// After deleting a letter, move the cursor back over the marks of the letter
					// before it, so it again rests right after a base character. Example: "aMb",
					// cursor 3: 'b' is deleted, giving "aM"; the cursor goes to 2, then past M to
					// 1. The next press deletes M and leaves the cursor at 1.
					oldCursorPos--;
					while (oldCursorPos - 1 >= 0 && SIGNS.contains(outputText.charAt(oldCursorPos - 1) + ""))
						oldCursorPos--;
					
					mCurrentTextView.setCursorPos(oldCursorPos);
				}
			}					
		}
	};
}
