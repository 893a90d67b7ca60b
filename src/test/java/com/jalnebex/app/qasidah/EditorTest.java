/*
 * Drives the qasidah editor end to end under Robolectric. start() marks the first-run prompts as
 * answered, turns off auto update and binds the playback service, then builds MainActivity. Tests
 * open a new or stored qasidah, add lines through the row-type dialog and feed text back as if the
 * input screen had returned it. They then check the editor adapter and the database rows. The
 * helpers hold no state of their own beyond the activity passed in, and each one idles the main
 * looper afterwards so dialogs, results and layout have settled before the next step reads the
 * list.
 */
package com.jalnebex.app.qasidah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/** Starts the app with the first-run walkthrough answered and no auto update. */
	static MainActivity start() {
		// Every welcome flag is set true so no walkthrough dialog opens over the list, which keeps
		// ShadowAlertDialog.getLatestAlertDialog on the editor's own dialogs.
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("qasida-prefs", 0).edit();
		for (String k : new String[] {"welcomeLang", "welcomeUpdate", "welcomeKeepOn", "welcomeAudioFinish",
				"welcomeAudioBitrate", "welcomeAudioLocation", "welcomeAudioDownload"})
			e.putBoolean(k, true);
		// commit() writes synchronously, so the values are in place before the activity below is
		// built and reads them.
		e.putBoolean("autoUpdate", false).commit();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric has no real service binding; registering this binder lets MainActivity's
		// bindService connect to a created QasidahPlaybackService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QasidahPlaybackService.class),
				Robolectric.buildService(QasidahPlaybackService.class).create().get().onBind(new Intent()));
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(a);
		return a;
	}

	/** Runs pending work and lays the screen out as a 480x800 display would. */
	static void idle(Activity a) {
		// Runs queued main-thread messages, such as adapter updates, dialog clicks and delivered
		// results, before the screen is measured.
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.getWindow().getDecorView();
		// Robolectric does not lay out the window by itself; without this exact 480x800 pass the
		// ListView has no child rows and getChildAt returns null.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	static AdapterEditor editor(Activity a) {
		// Valid only while the editor is shown; in list mode the adapter is an AdapterQasidahList
		// and this cast throws ClassCastException.
		return (AdapterEditor) list(a).getAdapter();
	}

	static TypeQasidah line(Activity a, int i) {
		return (TypeQasidah) editor(a).getItem(i);
	}

	static void click(ListView l, int pos) {
		// getChildAt takes an index among visible children, so the adapter position is shifted by
		// the first visible position; the position is also passed as the row id.
		l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
	}

	/** Taps the last row and picks Arabic (0), roman (1) or separator (2). */
	static void addLine(MainActivity a, int which, String text) {
		// The last row is the add-line row, so a new qasidah (header plus add row) taps position
		// 1.
		click(list(a), list(a).getCount() - 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle(a);
		// A separator starts no input screen, so callers pass null and must not answer.
		if (text != null)
			answer(a, text);
	}

	/** Returns text from the input screen that the app just started. */
	static Intent answer(MainActivity a, String text) {
		// Takes the next pending startActivityForResult; if nothing was started, r is null and
		// this throws.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// The result is delivered against the original request intent so the activity matches it
		// to its request code, with the text under INPUT_DATA.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
				new Intent().putExtra(EditorInputActivity.INPUT_DATA, text));
		idle(a);
		// Returned so callers can read the request's extras, such as inputType: 0 for Arabic
		// fields and 1 for roman ones in the tests below.
		return r.intent;
	}

	static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a database qasidah from the list, then the detail's Edit. */
	static void edit(MainActivity a, String title) {
		ListView l = list(a);
		// Matches by RomanTitle; if no row matches, nothing is clicked and the Edit menu then acts
		// on whatever is on screen.
		for (int i = 0; i < l.getCount(); i++) {
			if (title.equals(((TypeQasidahList) l.getItemAtPosition(i)).RomanTitle)) {
				// setSelection scrolls the row into view and idle lays it out, so the row has a
				// child view for click to use.
				l.setSelection(i);
				idle(a);
				click(l, i);
				break;
			}
		}
		idle(a);
		shadowOf(a).clickMenuItem(R.id.action_edit);
		idle(a);
	}

	@Test
	public void newQasidahTakesLinesAndHeaderFields() {
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.action_new);
		idle(a);
		// A fresh qasidah has only the title header and the add-line row.
		assertEquals(2, list(a).getCount());
		assertEquals(TypeQasidah.TYPE_TITLE, line(a, 0).Type);

		assertEquals(0, answer(addArabic(a), "\u0628\u064e").getIntExtra("inputType", -1));
		addLine(a, 1, "Ya Nabi");
		addLine(a, 2, null);
		// Adding a separator must not start the input screen.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals("\u0628\u064e", line(a, 1).Text1);
		// Typeface is 1 for the Arabic line and 0 for the roman line.
		assertEquals(1, line(a, 1).Typeface);
		assertEquals("Ya Nabi", line(a, 2).Text1);
		assertEquals(0, line(a, 2).Typeface);
		assertEquals(TypeQasidah.TYPE_SEPARATOR, line(a, 3).Type);

		// Row 0 is the header; each of its fields starts the input screen, with inputType 0 for
		// the title and 1 for the subtitle.
		View header = list(a).getChildAt(0);
		header.findViewById(R.id.textTitle).performClick();
		assertEquals(0, answer(a, "\u0639").getIntExtra("inputType", -1));
		header.findViewById(R.id.textSubtitle).performClick();
		assertEquals(1, answer(a, "Title").getIntExtra("inputType", -1));
		header.findViewById(R.id.textSource).performClick();
		answer(a, "Diwan");
		header.findViewById(R.id.textContributor).performClick();
		answer(a, "Ali");
		assertEquals("\u0639", line(a, 0).Text1);
		assertEquals("Title", line(a, 0).Text2);
		assertEquals("Diwan", editor(a).getQasidahSource());
		assertEquals("Ali", editor(a).getContributor());
		// Without the admin file the audio-name field stays hidden.
		assertEquals(View.GONE, list(a).getChildAt(0).findViewById(R.id.textAudioName).getVisibility());
	}

	@Test
	public void adminEditsTheAudioName() throws Exception {
		// A file named admin under jalnebex/qasidah in external storage makes the header's
		// audio-name field visible and editable.
		File dir = new File(Environment.getExternalStorageDirectory(), "jalnebex/qasidah");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "admin"));
		w.write("ADMIN_PASS_PLACEHOLDER");
		w.close();
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.action_new);
		idle(a);
		View name = list(a).getChildAt(0).findViewById(R.id.textAudioName);
		assertEquals(View.VISIBLE, name.getVisibility());
		name.performClick();
		answer(a, "q1.opus");
		assertEquals("q1.opus", editor(a).getAudioName());
	}

	/**
	 * Returns the activity so the call can be chained into answer.
	 */
	private static MainActivity addArabic(MainActivity a) {
		addLine(a, 0, null);
		return a;
	}

	@Test
	public void selectMoveDeleteAndBackAsks() {
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.action_new);
		idle(a);
		for (String s : new String[] {"a", "b", "c"})
			addLine(a, 1, s);

		// Long-clicking "a" selects row 1; moving down swaps it with "b", and the selection
		// follows to row 2.
		list(a).getChildAt(1).performLongClick();
		assertEquals(1, editor(a).getSelectedIndex());
		shadowOf(a).clickMenuItem(R.id.action_movedown);
		assertEquals("b", line(a, 1).Text1);
		assertEquals(2, editor(a).getSelectedIndex());
		shadowOf(a).clickMenuItem(R.id.action_delete);
		idle(a);
		// Deleting "a" leaves header, "b" and "c", so three lines remain; the add row is not
		// counted, and the selection clears to -1.
		assertEquals(3, editor(a).getLineCount());
		assertEquals("c", line(a, 2).Text1);
		assertEquals(-1, editor(a).getSelectedIndex());

		list(a).getChildAt(2).performLongClick();
		shadowOf(a).clickMenuItem(R.id.action_moveup);
		assertEquals("c", line(a, 1).Text1);
		// Back with a row selected only clears the selection; the latest dialog is unchanged,
		// which proves no prompt was shown.
		AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
		a.onBackPressed();
		assertEquals(-1, editor(a).getSelectedIndex());
		assertSame(lastDialog, ShadowAlertDialog.getLatestAlertDialog());

		// A second Back prompts: neutral keeps editing, negative discards and returns to the list
		// with nothing stored, and positive saves one row.
		a.onBackPressed();
		button(AlertDialog.BUTTON_NEUTRAL);
		assertNotNull(editor(a));
		a.onBackPressed();
		button(AlertDialog.BUTTON_NEGATIVE);
		idle(a);
		assertTrue(list(a).getAdapter() instanceof AdapterQasidahList);
		assertEquals(0, a.mDatabase.getQasidahList().size());

		shadowOf(a).clickMenuItem(R.id.action_new);
		idle(a);
		addLine(a, 1, "d");
		a.onBackPressed();
		button(AlertDialog.BUTTON_POSITIVE);
		idle(a);
		assertTrue(list(a).getAdapter() instanceof AdapterQasidahList);
		assertEquals(1, a.mDatabase.getQasidahList().size());
	}

	@Test
	public void saveStoresReopensAndUpdatesSameRow() {
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.action_new);
		idle(a);
		list(a).getChildAt(0).findViewById(R.id.textTitle).performClick();
		answer(a, "\u0639");
		list(a).getChildAt(0).findViewById(R.id.textSubtitle).performClick();
		answer(a, "Mine");
		addLine(a, 0, "\u0628\u064e");
		addLine(a, 2, null);
		// Saving writes to the database immediately, without leaving the editor.
		shadowOf(a).clickMenuItem(R.id.action_save);
		List<TypeQasidahDatabase> rows = a.mDatabase.getQasidahList();
		assertEquals(1, rows.size());
		// Data holds one CRLF-terminated record per row, with '|' between fields: the header, the
		// Arabic line, then "s" for the separator.
		assertEquals("0|0|0|\u0639|Mine|\r\n1|1|a|\u0628\u064e|\r\ns\r\n", rows.get(0).Data);

		a.onBackPressed();
		idle(a);
		ListView l = list(a);
		// The saved qasidah must appear directly after the row titled str_my_qasidah; if that row
		// is absent, mine stays -1 and position 0 is checked.
		int mine = -1;
		for (int i = 0; i < l.getCount(); i++)
			if (a.getString(R.string.str_my_qasidah).equals(((TypeQasidahList) l.getItemAtPosition(i)).RomanTitle))
				mine = i;
		assertEquals("Mine", ((TypeQasidahList) l.getItemAtPosition(mine + 1)).RomanTitle);

		edit(a, "Mine");
		assertEquals(3, editor(a).getLineCount());
		assertEquals("\u0628\u064e", line(a, 1).Text1);
		addLine(a, 1, "more");
		shadowOf(a).clickMenuItem(R.id.action_save);
		rows = a.mDatabase.getQasidahList();
		// Saving a reopened qasidah updates its row instead of inserting a second one.
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).Data.endsWith("s\r\n1|1|0|more|\r\n"));
	}

	@Test
	public void lockedQasidahIsEditedAsCopy() {
		QasidahDatabase db = new QasidahDatabase(RuntimeEnvironment.getApplication());
		// Inserted through QasidahDatabase before the activity starts, so the list loads it;
		// closing releases this helper's connection.
		long id = db.insertQasidah(0, "on-1", "\u0639", "Locked", "0|0|0|\u0639|Locked|\r\n1|1|0|x|\r\n",
				"Ali", null, null, null, true, true, true, null, null);
		db.closeDatabase();
		MainActivity a = start();

		edit(a, "Locked");
		addLine(a, 1, "y");
		shadowOf(a).clickMenuItem(R.id.action_save);
		List<TypeQasidahDatabase> rows = a.mDatabase.getQasidahList();
		assertEquals(2, rows.size());
		// The order of getQasidahList is not relied on, so the copy is whichever row is not the
		// original id.
		TypeQasidahDatabase copy = rows.get(rows.get(0).Id == id ? 1 : 0);
		assertEquals("on-1", copy.ReferenceOnlineId);
		assertFalse(copy.Locked);
		// The copy keeps the original's online reference, is unlocked and holds the old line plus
		// the new one, while the original's Data stays unchanged.
		assertTrue(copy.Data.endsWith("1|1|0|x|\r\n1|1|0|y|\r\n"));
		assertEquals("0|0|0|\u0639|Locked|\r\n1|1|0|x|\r\n", a.mDatabase.getQasidah(id).Data);
	}

	@Test
	public void twoColumnQasidahOpensInEditor() {
		QasidahDatabase db = new QasidahDatabase(RuntimeEnvironment.getApplication());
		// The line record has type field 2 and two texts, and no trailing '|'.
		db.insertQasidah(0, null, "\u0639", "Two", "0|0|0|\u0639|Two|\r\n1|2|a|\u0628|\u062a\r\n",
				null, null, null, null, false, false, false, null, null);
		db.closeDatabase();
		MainActivity a = start();

		edit(a, "Two");
		// Three child rows: the header, the two-column line and the add row.
		assertEquals(3, list(a).getChildCount());
		assertEquals(TypeQasidah.TYPE_2COL, line(a, 1).Type);
		list(a).getChildAt(1).findViewById(R.id.text1).performClick();
		answer(a, "\u062c");
		// split with a limit of 2 drops the header record; the recompiled line now ends with '|'
		// and carries the new first column.
		assertEquals("1|2|a|\u062c|\u062a|\r\n", editor(a).compileData().split("\r\n", 2)[1]);
	}
}
