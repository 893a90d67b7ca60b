/*
 * Exercises EditorInputActivity's on-screen Arabic keyboard and the ArabicTextView that shows the
 * line being typed. Keys are clicked by view id, and the text and cursor position are read back
 * from the view. open builds a fresh input activity from an intent, and several tests load a real
 * NativeRenderer with the bundled font to measure text. The tests cover letter and mark keys,
 * tap-to-cursor mapping in right-to-left layout, drawing under a clip, the cursor timer thread,
 * the layout preference, and the result returned on Back or Cancel.
 */
package com.jalnebex.app.qasidah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnebex.app.qasidah.text.ArabicSingleTextView;
import com.jalnebex.app.qasidah.text.ArabicTextView;
import com.jalnebex.app.qasidah.text.NativeRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

	// layout 0 letters and the mark keys
	static final String BA = "\u0628", ALIF = "\u0627", TA = "\u062a";
	static final String FATHA = "\u064e", KASRA = "\u0650", SHADDA = "\u0651";

	/**
	 * Replaced by every open; all helpers read from the most recently opened activity.
	 */
	private EditorInputActivity input;

	private void open(Intent intent) {
		input = Robolectric.buildActivity(EditorInputActivity.class, intent).setup().get();
		EditorTest.idle(input);
	}

	private void open(String text) {
		// A bare, unstarted Activity serves only as the context for building the intent, with
		// input type 0 and the starting text.
		open(EditorInputActivity.newInstance(Robolectric.buildActivity(Activity.class).get(), 0, text));
	}

	private ArabicTextView text() {
		return (ArabicTextView) input.findViewById(R.id.text1);
	}

	private void keys(int... ids) {
		for (int id : ids)
			input.findViewById(id).performClick();
	}

	@Test
	public void keyboardTypesALineIntoTheEditor() {
		MainActivity a = EditorTest.start();
		shadowOf(a).clickMenuItem(R.id.action_new);
		EditorTest.idle(a);
		EditorTest.addLine(a, 0, null);
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		open(request);

		// Under layout 0 these keys give BA, FATHA, ALIF and TA; the second of two spaces in a row
		// adds nothing, so one space is left.
		keys(R.id.btnHarf22, R.id.btnHarf09, R.id.btnHarf24, R.id.btnSpace, R.id.btnSpace, R.id.btnHarf25);
		assertEquals(BA + FATHA + ALIF + " " + TA, text().getText().toString());
		// btnHarf07 followed by Backspace leaves the text as it was.
		keys(R.id.btnHarf07, R.id.btnBcksp);
		assertEquals(BA + FATHA + ALIF + " " + TA, text().getText().toString());

		// Ctrl switches the keys to their second faces; btnHarf24 then shows "[".
		keys(R.id.btnCtrl);
		assertEquals("[", ((TextView) input.findViewById(R.id.btnHarf24)).getText().toString());
		// In the Ctrl faces, btnHarf41 and btnHarf40 move the cursor; the net effect is that
		// Backspace then removes ALIF.
		keys(R.id.btnHarf41, R.id.btnHarf41, R.id.btnHarf41);
		assertEquals(1, text().getCursorPos());
		keys(R.id.btnHarf40, R.id.btnBcksp);
		assertEquals(BA + FATHA + " " + TA, text().getText().toString());

		shadowOf(input).clickMenuItem(R.id.action_save);
		// The input activity's result is handed to MainActivity by hand, against the request it
		// made.
		shadowOf(a).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		EditorTest.idle(a);
		assertEquals(BA + FATHA + " " + TA, EditorTest.line(a, 1).Text1);
	}

	@Test
	public void marksToggleAndOneVowelPerLetter() {
		open(BA + TA);
		text().setCursorPos(1);
		// With the cursor after BA, FATHA, then SHADDA, then KASRA are added; KASRA replaces
		// FATHA, because a letter holds one vowel, and SHADDA sits before the vowel.
		keys(R.id.btnHarf09, R.id.btnHarf02, R.id.btnHarf07);
		assertEquals(BA + SHADDA + KASRA + TA, text().getText().toString());
		// Pressing SHADDA again removes it, and the cursor stays at 1.
		keys(R.id.btnHarf02);
		assertEquals(BA + KASRA + TA, text().getText().toString());
		assertEquals(1, text().getCursorPos());
		text().setCursorPos(0);
		// At position 0 there is no letter before the cursor, so a vowel key does nothing.
		keys(R.id.btnHarf09);
		assertEquals(BA + KASRA + TA, text().getText().toString());

		text().setCursorPos(1);
		// Backspace removes the marks on a letter one at a time, SHADDA then KASRA, before
		// removing the letter itself.
		keys(R.id.btnHarf02, R.id.btnBcksp);
		assertEquals(BA + KASRA + TA, text().getText().toString());
		keys(R.id.btnBcksp);
		assertEquals(BA + TA, text().getText().toString());
		keys(R.id.btnBcksp);
		assertEquals(TA, text().getText().toString());
		assertEquals(0, text().getCursorPos());
	}

	@Test
	public void tapInTextPlacesCursorAfterTheCharacter() {
		open(BA + FATHA + ALIF + TA);
		// right to left: the first letter is rightmost; the mark has no box of its own
		assertEquals("[1, 3, 4]", taps(text()).toString());

		// one word a line, each right-aligned on its own line
		open(BA + BA + BA + " " + TA + TA + TA + " " + ALIF + ALIF + ALIF);
		List<Integer> seen = taps(oneWordALine());
		// Each line's first letter is at its right edge, so positions 1, 5 and 9, just after each
		// word's first letter, must all be reachable.
		assertTrue(seen.toString(), seen.contains(1) && seen.contains(5) && seen.contains(9));
	}

	@Test
	public void cursorIsDrawnOnItsLineWhenTheLineAboveIsClippedOut() {
		open(BA + BA + BA + " " + TA + TA + TA);
		ArabicTextView t = oneWordALine();
		// Position 6 falls inside the second word, which the narrow layout puts on the second
		// line.
		t.setCursorPos(6);
		final int top = t.getPaddingTop() + t.getLineHeight();
		// the first line clipped out, as a scrolled parent does; Robolectric's canvas keeps no clip
		Canvas c = new Canvas(Bitmap.createBitmap(t.getWidth(), t.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public boolean getClipBounds(Rect bounds) {
				bounds.set(0, top, getWidth(), getHeight());
				return true;
			}
		};
		t.draw(c);
		// the cursor's box on the second line, filled and outlined
		assertEquals(2, shadowOf(c).getRectPaintHistoryCount());
		// The drawn rect's top equals the second line's top, so the cursor is placed by its own
		// line.
		assertEquals(top, (int) shadowOf(c).getDrawnRect(0).top);
	}

	/** Lays the editor's text out 1.5 words of three letters wide, so each word takes a line. */
	private ArabicTextView oneWordALine() {
		ArabicTextView t = text();
		NativeRenderer renderer = font();
		// The width of three BAs at the view's text size plus padding; 1.5 times this fits one
		// word but not two, so every word wraps.
		int word = t.getPaddingLeft() + t.getPaddingRight() +
				renderer.getTextExtent(BA + BA + BA, (int) t.getTextSize())[0];
		// The renderer is used only to measure and is freed right away.
		renderer.destroyFont();
		t.measure(View.MeasureSpec.makeMeasureSpec(word * 3 / 2, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		t.layout(0, 0, t.getMeasuredWidth(), t.getMeasuredHeight());
		return t;
	}

	/** The editor's font, loaded as the editor loads it. */
	private NativeRenderer font() {
		NativeRenderer renderer = new NativeRenderer();
		try {
			renderer.loadFont(input.getAssets().open("fonts/ScheherazadeRegOT.ttf"));
		} catch (java.io.IOException e) {
			// A missing asset fails the test instead of being skipped.
			throw new AssertionError(e);
		}
		return renderer;
	}

	/** The cursor positions that taps across the view give, scanning from the right. */
	private static List<Integer> taps(ArabicTextView t) {
		List<Integer> seen = new ArrayList<>();
		// Scans every second row from the right edge leftward; resetting the cursor to -1 before
		// each tap separates taps that place no cursor, and positions are kept in first-seen
		// order.
		for (int y = 0; y < t.getHeight(); y += 2) {
			for (int x = t.getWidth() - 1; x >= 0; x--) {
				t.setCursorPos(-1);
				long now = SystemClock.uptimeMillis();
				t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				int pos = t.getCursorPos();
				if (pos != -1 && !seen.contains(pos))
					seen.add(pos);
			}
		}
		return seen;
	}

	@Test
	public void textFromTheLayoutAndSpacesOnlyAreLaidOut() {
		open(BA);
		// The text comes through the android:text attribute, as it would from an XML layout.
		ArabicTextView t = new ArabicTextView(input,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, BA + " " + TA).build());
		t.setNativeRenderer(font());
		t.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(1, t.getLineCount());
		// A width beyond the padding shows the text from the attribute was measured.
		assertTrue(t.getMeasuredWidth() > t.getPaddingLeft() + t.getPaddingRight());

		// a space typed after the only letter, then the letter deleted
		text().setCursorPos(1);
		keys(R.id.btnSpace);
		text().setCursorPos(1);
		keys(R.id.btnBcksp);
		EditorTest.idle(input);
		assertEquals(" ", text().getText().toString());
	}

	@Test
	public void rendererSetAfterLayoutLaysOutAgainAndAnEmptyKeyDraws() {
		open(BA);
		ArabicSingleTextView key = new ArabicSingleTextView(input);
		ArabicTextView line = new ArabicTextView(input);
		key.setText(BA);
		line.setText(BA);
		ViewGroup keyboard = (ViewGroup) input.findViewById(R.id.arabKeyboard);
		keyboard.addView(key);
		keyboard.addView(line);
		EditorTest.idle(input);
		NativeRenderer renderer = font();
		// Each renderer is set after its view was first laid out; a non-zero line height and a
		// line count of 1 show this triggered a new layout.
		key.setNativeRenderer(renderer);
		EditorTest.idle(input);
		assertTrue(key.getLineHeight() > 0);
		line.setNativeRenderer(renderer);
		EditorTest.idle(input);
		assertEquals(1, line.getLineCount());

		// A key with no text must measure and draw without throwing.
		ArabicSingleTextView empty = new ArabicSingleTextView(input);
		empty.setNativeRenderer(renderer);
		empty.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		empty.layout(0, 0, empty.getMeasuredWidth(), empty.getMeasuredHeight());
		empty.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void cursorTimerStopsWhenDetachedAndStartsAgainWhenAttached() throws InterruptedException {
		List<Thread> before = cursorTimers();
		open(BA);
		List<Thread> timer = cursorTimers();
		// Threads named cursor_timer that existed before open are removed, so exactly one new
		// timer belongs to this view.
		timer.removeAll(before);
		assertEquals(1, timer.size());
		ArabicTextView t = text();
		ViewGroup parent = (ViewGroup) t.getParent();
		parent.removeView(t);
		// Detaching must end the timer thread within 2 s, and reattaching must start a new one.
		timer.get(0).join(2000);
		assertFalse(timer.get(0).isAlive());
		parent.addView(t, 0);
		timer = cursorTimers();
		timer.removeAll(before);
		assertEquals(1, timer.size());
	}

	private static List<Thread> cursorTimers() {
		List<Thread> timers = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("cursor_timer"))
				timers.add(t);
		return timers;
	}

	@Test
	public void layoutSettingPicksTheLetters() {
		// Expected faces for layouts 0, 1 and 2.
		String[] key10 = {"\u0630", "\u0636", "\u0630"};
		String[] key11 = {"\u0642", "\u0635", "\u062f"};
		for (int layout = 0; layout < 3; layout++) {
			RuntimeEnvironment.getApplication().getSharedPreferences("qasida-prefs", 0).edit()
					.putInt("kbdLayout", layout).commit();
			// kbdLayout is read when the activity is created, and the empty start text makes
			// btnHarf11's letter the whole line.
			open("");
			assertEquals(key10[layout], ((TextView) input.findViewById(R.id.btnHarf10)).getText().toString());
			keys(R.id.btnHarf11);
			assertEquals(key11[layout], text().getText().toString());
		}
	}

	@Test
	public void backReturnsTextAndCancelDoesNot() {
		open(BA);
		// The cursor starts at 0, so TA goes in before BA, which gives TA + BA.
		keys(R.id.btnHarf25);
		input.onBackPressed();
		input.finish(); // Android's part: Robolectric's Back only marks the activity finished
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
		assertEquals(TA + BA, shadowOf(input).getResultIntent()
				.getCharSequenceExtra(EditorInputActivity.INPUT_DATA).toString());

		open(BA);
		keys(R.id.btnHarf25);
		shadowOf(input).clickMenuItem(R.id.action_cancel);
		// Cancel returns RESULT_CANCELED with no data intent.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
		assertNull(shadowOf(input).getResultIntent());
	}
}
