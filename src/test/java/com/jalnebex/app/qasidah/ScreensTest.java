/*
 * Drives MainActivity under Robolectric through the screens a user meets, checking what is shown
 * and what ends up in the qasida-prefs preferences. setUp marks every walkthrough step as answered
 * and turns off the update check, so most tests land straight on the list, and it links the
 * service binding to a real QasidahPlaybackService binder so the reading screen can bind. Every
 * launch goes through start, which first tears down the previous controller and then idles the
 * main looper so posted dialogs and fragment transactions have run before any assertion. insert
 * writes database rows before start so the list loads them, and the remaining helpers read the
 * list, the detail fragment's list, the latest showing dialog and background colours.
 */
package com.jalnebex.app.qasidah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * The screens as a user meets them, from MainActivity: walkthrough, language, list, reading,
 * settings, about, admin mode and the large layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Preference flags, one per walkthrough dialog; true means that step was answered. setUp sets
	 * all seven, so a dialog appears only when a test clears them, and the walkthrough test checks
	 * that all seven are true afterwards.
	 */
	private static final String[] WELCOME = {"welcomeLang", "welcomeUpdate", "welcomeKeepOn",
			"welcomeAudioFinish", "welcomeAudioBitrate", "welcomeAudioLocation", "welcomeAudioDownload"};
	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// autoUpdate false keeps a launch from running the update check; the walkthrough test sees
		// it become true only through the user's answer.
		SharedPreferences.Editor e = prefs().edit().putBoolean("autoUpdate", false);
		for (String key : WELCOME)
			e.putBoolean(key, true);
		// commit rather than apply, so the values are written before the activity reads them.
		e.commit();
		// Binds QasidahPlaybackService as Android would when the reading screen asks
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QasidahPlaybackService.class),
				Robolectric.buildService(QasidahPlaybackService.class).create().get().onBind(null));
	}

	/**
	 * Every preference check in these tests reads this file; mode 0 is private.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("qasida-prefs", 0);
	}

	/**
	 * Runs everything queued on the main looper, so each step that posts work (dialogs, fragment
	 * commits, relaunches) must be followed by this before asserting.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// controller is null when a test never started the activity; otherwise the activity is
		// closed through pause, stop and destroy.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private MainActivity start(Intent intent) {
		// Tearing down first means a relaunch, such as the one after a language change, destroys
		// the old activity before the new one is built; setup runs create, start, resume and
		// visible.
		tearDown();
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		// The field is assigned as well, so list(), detail() and menu() look in the newest
		// activity.
		return activity = controller.get();
	}

	private MainActivity start() {
		// A null intent builds the activity with a default launch intent.
		return start(null);
	}

	private AlertDialog dialog() {
		// getLatestAlertDialog still returns a dialog after it is dismissed; the isShowing check
		// makes dialog() null once it is gone, which the no-dialog assertions rely on.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/**
	 * Precondition: a dialog must be showing, or shadowOf(null) fails. The title is read before
	 * the click because clicking an item dismisses the dialog, and returning it lets a test
	 * confirm which walkthrough step it answered.
	 */
	private String answer(int which) {
		AlertDialog d = dialog();
		String title = shadowOf(d).getTitle().toString();
		shadowOf(d).clickOnItem(which);
		idle();
		return title;
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listView);
	}

	private ListView detail() {
		// Looks up the fragment tagged fragDetail; fails with a NullPointerException when no
		// detail fragment is shown.
		return (ListView) activity.getSupportFragmentManager().findFragmentByTag("fragDetail")
				.getView().findViewById(R.id.listView);
	}

	private ListView open(int position) {
		// Clicks by position with a null view and id 0, then idles so the detail fragment is
		// committed before its list is returned.
		list().performItemClick(null, position, 0);
		idle();
		return detail();
	}

	private TypeQasidahList row(int position) {
		return (TypeQasidahList) list().getAdapter().getItem(position);
	}

	private View view(int position) {
		return view(list(), position);
	}

	private static View view(ListView l, int position) {
		// No convertView is passed, so the row is built fresh and reflects the current adapter
		// state and preferences.
		return l.getAdapter().getView(position, null, l);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int colour(View v) {
		// Expects a plain ColorDrawable background; any other background throws
		// ClassCastException.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private int colour(int id) {
		return app.getResources().getColor(id);
	}

	/** A database qasidah: contributor Aminah, source "Old book", audio source "Majlis". */
	private void insert(String onlineId, String title, boolean approved, boolean uploaded, boolean locked) {
		// Each call opens and closes its own QasidahDatabase, so the row is written before start()
		// loads the list. approved, uploaded and locked decide which list section the row falls
		// into.
		QasidahDatabase db = new QasidahDatabase(app);
		db.insertQasidah(0, onlineId, "قصيدة", title, "0|0|a|قصيدة|" + title + "|Someone\r\n1|1|a|بِسْم\r\nEN|1|0|In the name",
				"Aminah", "Old book", "Majlis", "db.opus", approved, uploaded, locked, new Date(), null);
		db.closeDatabase();
	}

	private Menu menu() {
		idle();
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	@Test
	public void walkthroughAnswersThenUpdateCheck() {
		// Clearing everything brings back every walkthrough step, starting with the language
		// dialog.
		prefs().edit().clear().commit();
		start();
		assertEquals(app.getString(R.string.welcome_choose_lang), answer(0));
		// Choosing a language relaunches the app, so the remaining steps run in the activity
		// started from that intent.
		activity = start(shadowOf(activity).getNextStartedActivity());
		// The item indices pick the stored values asserted below: 1 turns autoUpdate on, 1 turns
		// stayAwake on, 2 gives PLAY_FINISH_RANDOM, 3 gives BITRATE_32 and 0 gives the external
		// storage path.
		assertEquals(app.getString(R.string.welcome_updates), answer(1));
		assertEquals(app.getString(R.string.welcome_keep_on), answer(1));
		assertEquals(app.getString(R.string.welcome_audio_finish), answer(2));
		assertEquals(app.getString(R.string.welcome_audio_quality), answer(3));
		assertEquals(app.getString(R.string.welcome_audio_location), answer(0));
		AlertDialog download = dialog();
		assertEquals(app.getString(R.string.welcome_audio_download), shadowOf(download).getTitle());
		// The download step is answered with its negative button, not with a list item.
		download.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		SharedPreferences p = prefs();
		for (String key : WELCOME)
			assertTrue(key, p.getBoolean(key, false));
		assertEquals(0, p.getInt("lang", -1));
		assertTrue(p.getBoolean("autoUpdate", false));
		assertTrue(p.getBoolean("stayAwake", false));
		assertEquals(TypePrefs.PLAY_FINISH_RANDOM, p.getInt("playbackFinish", -1));
		assertEquals(TypePrefs.BITRATE_32, p.getInt("audioBitrate", -1));
		assertEquals(Environment.getExternalStorageDirectory().getPath(), p.getString("audioLocation", null));

		// Checked a moment ago: the 6-hourly check leaves the cloud alone and nothing is asked.
		activity.mDatabase.updateLastChecked(null);
		start();
		assertNull(dialog());
	}

	@Test
	public void languageRelaunches() {
		insert(null, "Mine", false, false, false);
		String[] header = {"My qasidah", "Qasidah saya"};
		// Runs lang 1 and then 0, so the second pass switches the language back.
		for (int lang = 1; lang >= 0; lang--) {
			// Clearing only welcomeLang makes the next launch show just the language dialog.
			prefs().edit().putBoolean("welcomeLang", false).commit();
			start();
			answer(lang);
			// Picking a language finishes the activity; the test then starts the relaunch intent
			// it sent.
			assertTrue(activity.isFinishing());
			start(shadowOf(activity).getNextStartedActivity());
			assertEquals(lang, prefs().getInt("lang", -1));
			// With a single user row, the list is the Qasidah header, three built-in titles, and
			// then at index 4 the My qasidah header in the chosen language, indexed by lang.
			assertEquals(header[lang], row(4).RomanTitle);
			assertEquals(header[lang], activity.getString(R.string.str_my_qasidah));
		}
	}

	@Test
	public void listSortedWithSectionsAndArabicTitles() {
		// The approved, uploaded and locked row with online id o1 falls under Contributed qasidah;
		// the unapproved row with a null id falls under My qasidah.
		insert("o1", "Zeta", true, true, true);
		insert(null, "Alpha", false, false, false);
		start();
		String[] titles = {"Qasidah", "Nur Al-Huda", "Salawat Pagi", "Ya Rahman",
				"Contributed qasidah", "Zeta", "My qasidah", "Alpha"};
		assertEquals(titles.length, list().getAdapter().getCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], row(i).RomanTitle);
		// Section rows carry "?" as their file name, while built-in rows carry their audio file.
		assertEquals("?", row(4).Filename);
		assertEquals("nur_alhuda.opus", row(1).Filename);
		assertEquals("Nur Al-Huda", text(view(1), R.id.textView));

		prefs().edit().putBoolean("arabicTitle", true).commit();
		// pause and resume re-read arabicTitle without a relaunch; titles then show in Arabic
		// while section headers stay roman.
		controller.pause().resume();
		assertEquals("نُورُ الهُدَى", text(view(1), R.id.textView));
		assertEquals("قصيدة", text(view(5), R.id.textView));
		assertEquals("Contributed qasidah", text(view(4), R.id.textView));

		// a list line holding only the Arabic field sorts as an empty roman title
		AdapterQasidahList adapter = new AdapterQasidahList();
		adapter.insertData("ب|Beta|b.opus");
		adapter.insertData("قصيدة");
		adapter.sortList();
		// The empty title sorts first at index 0, which leaves Beta at index 1.
		assertEquals("Beta", ((TypeQasidahList) adapter.getItem(1)).RomanTitle);
	}

	@Test
	public void readingFollowsSettings() {
		// Indexed by the theme preference 0 to 3; each pair is a row's normal and selected
		// background.
		int[][] theme = {{R.color.light_row_bg, R.color.light_row_bg_sel}, {R.color.row_bg, R.color.row_bg_sel},
				{R.color.pink_row_bg, R.color.pink_row_bg_sel}, {R.color.blue_row_bg, R.color.blue_row_bg_sel}};
		// Translation 0 means none, so there is no text and the subtitle is hidden.
		String[] translation = {null, "Wahai Tuhan kami, limpahkan selawat ke atas Nabi",
				"O our Lord, send blessings upon the Prophet"};
		for (int t = 0; t < 4; t++) {
			// t % 3 cycles the translation through 0, 1, 2, 0 across the four themes, and vowel
			// signs are off only for t = 1, the pass that expects unmarked Arabic. For example, t
			// = 3 gives the blue theme, a hidden translation and vowel signs on.
			prefs().edit().putInt("theme", t).putInt("translation", t % 3).putBoolean("vowelsign", t != 1).commit();
			start();
			ListView detail = open(1);
			// Detail row 0 is the title row; its subtitle shows the roman title.
			assertEquals("Nur Al-Huda", text(view(detail, 0), R.id.textSubtitle));
			View line = view(detail, 1);
			assertEquals(t == 1 ? "يا ربنا صل على النبي" : "يَا رَبَّنَا صَلِّ عَلَى النَّبِيِّ", text(line, R.id.text1));
			TextView sub = (TextView) line.findViewById(R.id.textSubtitle);
			assertEquals(t % 3 == 0 ? View.GONE : View.VISIBLE, sub.getVisibility());
			if (t % 3 != 0)
				assertEquals(translation[t % 3], sub.getText().toString());
			assertEquals(colour(theme[t][0]), colour(line));
			// Each click toggles selection: the first sets the selected colour and the second
			// restores the normal one.
			line.performClick();
			assertEquals(colour(theme[t][1]), colour(line));
			line.performClick();
			assertEquals(colour(theme[t][0]), colour(line));
			// A built-in qasidah has five detail rows, with a separator at index 3.
			assertEquals(5, detail.getAdapter().getCount());
			assertEquals(TypeQasidah.TYPE_SEPARATOR, ((TypeQasidah) detail.getAdapter().getItem(3)).Type);
		}

		insert(null, "Mine", false, false, false);
		insert("o2", "Changed", false, false, false);
		start();
		// For a database qasidah, detail rows 2 to 4 hold the contributor, source and audio source
		// given to insert, and row 5 a status line that depends on whether the row has an online
		// id.
		String[][] meta = {{"Contributor", "Aminah"}, {"Source", "Old book"}, {"Audio source", "Majlis"}};
		ListView detail = open(5);
		for (int i = 0; i < 3; i++) {
			assertEquals(meta[i][0], text(view(detail, 2 + i), R.id.text1));
			assertEquals(meta[i][1], text(view(detail, 2 + i), R.id.textSubtitle));
		}
		assertEquals(app.getString(R.string.str_qasidah_not_uploaded), text(view(detail, 5), R.id.text1));
		// Back pops the detail fragment, so the list is showing again before the next row is
		// opened.
		activity.onBackPressed();
		idle();
		detail = open(6);
		assertEquals(app.getString(R.string.str_qasidah_changed), text(view(detail, 5), R.id.text1));
	}

	/**
	 * KEYS and IDS are parallel: KEYS[i] is saved from the control IDS[i]. The first four are
	 * booleans shown as switches and the rest are ints shown as spinners.
	 */
	private static final String[] KEYS = {"autoUpdate", "arabicTitle", "stayAwake", "vowelsign",
			"lang", "theme", "translation", "audioBitrate", "playbackFinish", "kbdLayout"};
	private static final int[] IDS = {R.id.switchAutoUpdate, R.id.switchArabicTitle, R.id.switchScreenOn, R.id.switchVowelSign,
			R.id.spinnerLanguage, R.id.spinnerTheme, R.id.spinnerTranslation, R.id.spinnerBitrate,
			R.id.spinnerPlayback, R.id.spinnerKbdLayout};

	@Test
	public void settingsShowAndSaveOnPause() {
		// switches: stored i % 2 == 1, changed to the opposite; spinners: stored OLD, changed to NEW
		int[] OLD = {0, 3, 2, 4, 1, 2}, NEW = {1, 2, 0, 0, 2, 1};
		// an audio location that is no longer in the storage list (a removed card)
		SharedPreferences.Editor e = prefs().edit().putString("audioLocation", "/removed-card");
		// The switches start as autoUpdate false, arabicTitle true, stayAwake false and vowelsign
		// true, and each is then flipped.
		for (int i = 0; i < KEYS.length; i++) {
			if (i < 4)
				e.putBoolean(KEYS[i], i % 2 == 1);
			else
				e.putInt(KEYS[i], OLD[i - 4]);
		}
		e.commit();
		start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		idle();
		// mShowMenu is false while settings are showing and true again after leaving them.
		assertFalse(activity.mShowMenu);
		for (int i = 0; i < KEYS.length; i++) {
			View v = activity.findViewById(IDS[i]);
			if (i < 4) {
				assertEquals(KEYS[i], i % 2 == 1, ((Switch) v).isChecked());
				((Switch) v).setChecked(i % 2 == 0);
			} else {
				assertEquals(KEYS[i], OLD[i - 4], ((Spinner) v).getSelectedItemPosition());
				((Spinner) v).setSelection(NEW[i - 4]);
			}
		}
		// The missing location falls back to the external storage path in the spinner, and that
		// path is what gets saved.
		assertEquals(Environment.getExternalStorageDirectory().getPath(),
				((Spinner) activity.findViewById(R.id.spinnerAudio)).getSelectedItem());
		// Leaving with back saves every control. The values are read straight from the preference
		// map, so the stored types must match: Boolean for switches and Integer for spinners.
		activity.onBackPressed();
		idle();
		assertTrue(activity.mShowMenu);
		SharedPreferences p = prefs();
		for (int i = 0; i < KEYS.length; i++)
			assertEquals(KEYS[i], i < 4 ? (Object) (i % 2 == 0) : (Object) NEW[i - 4], p.getAll().get(KEYS[i]));
		assertEquals(Environment.getExternalStorageDirectory().getPath(), p.getString("audioLocation", null));

		// theme 2 (pink) now in the list and the reading screen
		assertEquals(colour(R.color.pink_row_bg), colour(list()));
		assertEquals(colour(R.color.pink_row_bg), colour(view(1)));
		ListView detail = open(1);
		// The reading screen colours its list's parent with the row background and the title row
		// with the theme's title colour.
		assertEquals(colour(R.color.pink_row_bg), colour((View) detail.getParent()));
		assertEquals(colour(R.color.pink_title_bg), colour(view(detail, 0)));
	}

	@Test
	public void aboutShowsVersionAndStartsLinks() {
		start();
		// Calls the options handler directly with a RoboMenuItem, without going through the
		// toolbar menu.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
		idle();
		assertEquals("Qasidah v1.1.1", text(activity.getWindow().getDecorView(), R.id.textVersion));
		// The email link starts a chooser whose EXTRA_INTENT holds the ACTION_SEND carrying the
		// address.
		activity.findViewById(R.id.textEmail).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The page link works the same way, with an ACTION_VIEW inside the chooser.
		activity.findViewById(R.id.textFacebook).performClick();
		chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent web = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.facebook.com/examplepage/", web.getDataString());
	}

	@Test
	public void adminFileTurnsOnAdminMode() throws Exception {
		// Two uploaded and locked rows that differ only in approval.
		insert("o1", "Approved one", true, true, true);
		insert("o2", "Pending one", false, true, true);
		// Pass 0 runs without an admin file; pass 1 writes it first.
		for (int admin = 0; admin < 2; admin++) {
			if (admin == 1) {
				// The file lives under external storage and holds MainActivity's private
				// ADMIN_PASS, read by reflection and written as UTF-8.
				File folder = new File(Environment.getExternalStorageDirectory(), "jalnebex/qasidah");
				folder.mkdirs();
				FileOutputStream out = new FileOutputStream(new File(folder, "admin"));
				out.write(((String) ReflectionHelpers.getStaticField(MainActivity.class, "ADMIN_PASS")).getBytes("UTF-8"));
				out.close();
			}
			start();
			assertEquals(admin == 1, activity.mAdmin);
			// an admin sees approved and unapproved; a user only the approved (locked) one as contributed
			assertEquals(admin == 1 ? 8 : 6, list().getAdapter().getCount());
			assertEquals(admin == 1 ? "Approved" : "Contributed qasidah", row(4).RomanTitle);
			assertEquals(admin == 1 ? "Not approved" : "Approved one", row(admin == 1 ? 6 : 5).RomanTitle);
			// menu() idles first so the toolbar menu is populated; updateall is visible only in
			// admin mode.
			assertEquals(admin == 1, menu().findItem(R.id.action_updateall).isVisible());
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void largeLayoutPanesAndFragmentActivity() {
		start();
		assertTrue(activity.mLargeLayout);
		// The large layout has no single fragment container; the list and detail panes each have
		// their own.
		assertNull(activity.findViewById(R.id.fragment_container));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragListContainer) instanceof ListFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragDetailContainer) instanceof DetailFragment);
		View divider = activity.findViewById(R.id.fraDivider);
		assertEquals(colour(R.color.light_row_divider), colour(divider));
		// In two panes, opening a row replaces the detail pane's content in place.
		assertEquals(5, open(1).getAdapter().getCount());
		assertEquals(5, open(2).getAdapter().getCount());
		assertEquals("Salawat Pagi", text(view(detail(), 0), R.id.textSubtitle));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		// On a large screen, settings open as a separate FragmentActivity instead of a fragment in
		// place.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(FragmentActivity.class.getName(), settings.getComponent().getClassName());
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class, settings).setup();
		((Spinner) host.get().findViewById(R.id.spinnerTheme)).setSelection(TypePrefs.THEME_PINK);
		host.get().onBackPressed();
		// Back on the host finishes it after the theme spinner has been set to pink.
		assertTrue(host.get().isFinishing());
		host.pause().stop().destroy();
		// Even a RESULT_CANCELED result makes MainActivity reapply the theme, so the divider and
		// list turn pink.
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(colour(R.color.pink_row_divider), colour(divider));
		assertEquals(colour(R.color.pink_row_bg), colour(list()));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
		// About also opens in a FragmentActivity on large screens.
		host = Robolectric.buildActivity(FragmentActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		assertEquals("Qasidah v1.1.1", text(host.get().getWindow().getDecorView(), R.id.textVersion));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeLayoutEditorDeleteAndSettingsKeepThePanesRight() {
		insert(null, "Mine A", false, false, false);
		start();
		// The inserted row sorts last, at count - 1.
		int mine = list().getAdapter().getCount() - 1;
		assertEquals("Mine A", row(mine).RomanTitle);
		open(mine);
		// The edit action comes from the detail fragment's own menu handler and puts an
		// EditorFragment in the detail pane.
		activity.getSupportFragmentManager().findFragmentByTag("fragDetail").onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragDetailContainer) instanceof EditorFragment);
		// Opening another row from the list replaces the editor with a detail view.
		assertEquals("Nur Al-Huda", text(view(open(1), 0), R.id.textSubtitle));

		// The editor is loaded again before the settings round trip, so the return from settings
		// happens with an editor in the detail pane.
		activity.loadEditor(0);
		idle();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
		idle();

		open(mine);
		activity.getSupportFragmentManager().findFragmentByTag("fragDetail").onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
		// Confirming the delete dialog removes the row, so the list shrinks by one.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(mine - 1, list().getAdapter().getCount());
	}
}
