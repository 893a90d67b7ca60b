/*
 * Hosts a text editor that is opened with an input mode and initial text, and returns the edited
 * text to its caller as the activity result. The mode picks one of two paths. The Arabic path
 * loads a font into a NativeRenderer shared by an ArabicTextView and an ArabicKeyboard. The Roman
 * path uses a plain EditText with the system keyboard shown. mActiveView holds whichever view
 * createView built, and getActiveText casts it by mode, so saving state and finishing both rely on
 * createView having run. Back or the save action sets mShouldSave, so finish returns RESULT_OK
 * with the text; otherwise the result is RESULT_CANCELED.
 */
package com.jalnebex.app.qasidah;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnebex.app.qasidah.text.ArabicTextView;
import com.jalnebex.app.qasidah.text.NativeRenderer;

import java.io.IOException;

public class EditorInputActivity extends ActionBarActivity {

	
	/**
	 * These mode values are passed to newInstance; onCreate falls back to INPUT_ARABIC when the
	 * extra is absent.
	 */
	public final static int INPUT_ARABIC = 0;
	public final static int INPUT_ROMAN = 1;
	private static final String INPUT_TYPE = "inputType";
	/**
	 * Also keys the edited text in the result intent that finish builds.
	 */
	public final static String INPUT_DATA = "inputData";
	private static final String INPUT_CURSOR_POS = "inputCursor";
	
	private int mInputType;
	private CharSequence mInputData;	
	/**
	 * Starts false, so finish reports RESULT_CANCELED unless back or the save action set it first.
	 */
	private boolean mShouldSave;
	private TextView mActiveView;
	private NativeRenderer mArabFont;
	
	public static Intent newInstance(Activity activity, int inputType, CharSequence textData)
	{
		Intent i = new Intent(activity, EditorInputActivity.class);
		i.putExtra(INPUT_TYPE, inputType);
		i.putExtra(INPUT_DATA, textData);
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   

		// Stays 0 on a fresh start; only a restored state can carry a saved cursor position.
		int lastCursorPos = 0;
		
		// Saved state takes priority over the launch intent, so text edited before a recreation is
		// restored instead of the original text.
		if (savedInstanceState != null) {
			
			mInputType = savedInstanceState.getInt(INPUT_TYPE, INPUT_ARABIC);
			mInputData = savedInstanceState.getCharSequence(INPUT_DATA);
			lastCursorPos = savedInstanceState.getInt(INPUT_CURSOR_POS);
			
		} else if (getIntent() != null && getIntent().getExtras() != null) {

			Bundle args = getIntent().getExtras();
			mInputType = args.getInt(INPUT_TYPE, INPUT_ARABIC);
		    mInputData = args.getCharSequence(INPUT_DATA);
		    
		}

		createView(lastCursorPos);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// save edited input data so it can be restored
		outState.putCharSequence(INPUT_DATA, getActiveText());
		outState.putInt(INPUT_TYPE, mInputType);
		// The cursor position is saved only in Arabic mode, where mActiveView is an
		// ArabicTextView.
		if (mInputType == INPUT_ARABIC)
			outState.putInt(INPUT_CURSOR_POS, ((ArabicTextView)mActiveView).getCursorPos());
	}

	@Override
	protected void onDestroy() {
		
		// Null in Roman mode, since only the Arabic path creates the renderer.
		if (mArabFont != null)
			mArabFont.destroyFont();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Pressing back counts as saving, so leaving this way returns the edited text.
		mShouldSave = true;
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Every exit passes through here, so the result depends only on the flag set before the
		// call.
		if (mShouldSave) {
		
			// Prepare data intent 
			Intent data = new Intent();
			data.putExtra(INPUT_DATA, getActiveText());
			
			// Activity finished ok, return the data
			setResult(RESULT_OK, data);
		} else {
			
			setResult(RESULT_CANCELED);
		}
		
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.editor_input, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_save:
				mShouldSave = true;
				finish();
				break;
			case R.id.action_cancel:
				mShouldSave = false;
				finish();
				break;
		}
		// Save and cancel still reach the superclass after finish has been called.
		return super.onOptionsItemSelected(item);
	}
	
	private CharSequence getActiveText()
	{
		CharSequence text; 
		// The cast must match the view that createView built for the same mode.
		if (mInputType == INPUT_ARABIC)
		{
			ArabicTextView arabicTextView = (ArabicTextView) mActiveView;
			text = arabicTextView.getText();
		}
		else 
		{
			EditText editText = (EditText) mActiveView;
			text = editText.getText();
		}
		return text;
	}
	
	private void createView(int lastCursorPos)
	{
		if (mInputType == INPUT_ARABIC)
		{
			setContentView(R.layout.layout_editor_ar);
			
			mArabFont = new NativeRenderer();
			
			try{

				// A failed load is only logged, and the views below still receive the renderer.
				mArabFont.loadFont(getAssets().open("fonts/ScheherazadeRegOT.ttf"));
			 
			} catch (IOException e) {
				Log.e("Load",e.getMessage());
			}
			
			View arabKeyboardView = findViewById(R.id.arabKeyboard);		
			ArabicTextView arabicTextView = (ArabicTextView) findViewById(R.id.text1);
			arabicTextView.setNativeRenderer(mArabFont);
			
			// The keyboard and the text view use the same renderer instance, which onDestroy
			// releases.
			ArabicKeyboard arabicKeyboard = new ArabicKeyboard(arabKeyboardView, mArabFont);
			arabicKeyboard.attachTextView(arabicTextView);

			arabicTextView.setText(mInputData);
			// Set after the text so the position refers to the restored content.
			arabicTextView.setCursorPos(lastCursorPos);
			// Set as active view to be able to get text on onSave
			mActiveView = arabicTextView;
		}
		else if (mInputType == INPUT_ROMAN) 
		{
			setContentView(R.layout.layout_editor_en);			

			EditText editText = (EditText) findViewById(R.id.text1);
			editText.setText(mInputData);

	        // Set as active view to be able to get text on onSave
	        mActiveView = editText;

	        editText.requestFocus();
	        // Asks the window to keep the system soft keyboard visible for the Roman editor.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

}
