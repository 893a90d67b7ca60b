/*
 * Drives MainActivity's cloud features end to end under Robolectric against the server at
 * PushConstants.API_URL. Each test starts from a reset server and prepared preferences, builds the
 * activity (as admin when asked), and presses menu items and dialog buttons. It then checks the
 * local database, server objects fetched through ACSClient queries, dialog titles, toasts and
 * files. Between steps, await pumps the main looper until the cloud job's progress dialog closes.
 */
package com.jalnebex.app.qasidah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.ListView;

import com.solroro.cloud.push.PushConstants;
import com.solroro.cloud.sdk.ACSClient;
import com.solroro.cloud.sdk.CCRequestMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** The cloud jobs from MainActivity against the running stand-in (stubs/cloud_server.py). */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	/**
	 * Online object ids the tests store as local OnlineId values and look up on the server.
	 */
	static final String SALAM = "5f0000000000000000000001", MADAH = "5f0000000000000000000002",
			REVISED = "5f0000000000000000000003", OLD = "5f0000000000000000000004";
	/**
	 * Qasidah data for test rows: two CRLF-ended rows of pipe-separated fields.
	 */
	static final String DATA = "0|0|a|عنوان|Title|\r\n1|1|a|نص\r\n";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	SharedPreferences prefs;
	File audio;

	/**
	 * Runs both before and after every test, so no test sees objects or a changed password left by
	 * another. The reset URL is API_URL with "v1/" replaced by "reset".
	 */
	@Before @After
	public void resetServer() throws Exception {
		HttpURLConnection reset = (HttpURLConnection) new URL(PushConstants.API_URL.replace("v1/", "reset")).openConnection();
		reset.setRequestMethod("POST");
		assertEquals(200, reset.getResponseCode());
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		QasidahPlaybackService service = Robolectric.buildService(QasidahPlaybackService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, QasidahPlaybackService.class), service.onBind(new Intent()));
		prefs = app.getSharedPreferences("qasida-prefs", 0);
		// audioLocation points at the temporary folder, so downloaded audio and the admin file are
		// created there and removed after each test.
		SharedPreferences.Editor e = prefs.edit().putString("audioLocation", tmp.getRoot().getPath()).putBoolean("autoUpdate", false);
		// Marks every welcome step done, so no walkthrough dialog hides the dialogs a test
		// expects; the walkthrough test clears one of them again.
		for (String w : new String[] { "Lang", "Update", "KeepOn", "AudioFinish", "AudioBitrate", "AudioLocation", "AudioDownload" })
			e.putBoolean("welcome" + w, true);
		e.commit();
		// The folder under audioLocation where the tests look for downloaded files and write the
		// admin file.
		audio = new File(tmp.getRoot(), "jalnebex/qasidah");
	}

	MainActivity start(boolean admin) throws Exception {
		if (admin) {
			audio.mkdirs();
			// ADMIN_PASS is private, so reflection reads it. The admin file must be written before
			// the activity is built for start(true) to give an admin session.
			Field pass = MainActivity.class.getDeclaredField("ADMIN_PASS");
			pass.setAccessible(true);
			FileOutputStream out = new FileOutputStream(new File(audio, "admin"));
			out.write(((String) pass.get(null)).getBytes("UTF-8"));
			out.close();
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The activity may begin a cloud job at launch, so start waits for it before returning.
		await();
		return activity;
	}

	/** Runs the main looper until no progress dialog of a cloud task is showing. */
	static void await() throws Exception {
		// Up to 400 rounds of 25 ms, about ten seconds, before failing. Each round idles the
		// looper first, so finished background work can post its result and close the dialog.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// Only the latest dialog counts: once it is anything other than a showing
			// ProgressDialog, the task is taken as finished.
			if (!(d instanceof ProgressDialog) || !d.isShowing())
				return;
			Thread.sleep(25);
		}
		fail("cloud task did not finish");
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String title() {
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	/**
	 * Confirms the latest alert, then waits for any cloud job the confirmation started.
	 */
	static void yes() throws Exception {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await();
	}

	static Fragment fragment(MainActivity activity, Object tagOrId) {
		// Idles first so pending fragment transactions are committed before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		// A String is looked up as a fragment tag; anything else must be an Integer view id.
		return tagOrId instanceof String ? activity.getSupportFragmentManager().findFragmentByTag((String) tagOrId)
				: activity.getSupportFragmentManager().findFragmentById((Integer) tagOrId);
	}

	static DetailFragment detail(MainActivity activity, long id) {
		TypeQasidahList q = new TypeQasidahList();
		q.Id = id;
		activity.onQasidahListSelected(q);
		return (DetailFragment) fragment(activity, "fragDetail");
	}

	static EditorFragment editor(MainActivity activity, long id) {
		activity.loadEditor(id);
		return (EditorFragment) fragment(activity, R.id.fragment_container);
	}

	static long row(MainActivity activity, String onlineId, boolean approved, String audioName, String refId) {
		// Returns the local id of a new row with DATA and the given online id, approval, audio
		// file name and reference id.
		return activity.mDatabase.insertQasidah(0, onlineId, "عنوان", "Title", DATA, "", "", "", audioName, approved, true, onlineId != null, null, refId);
	}

	static boolean listed(MainActivity activity, String title) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// Checks RomanTitle of each adapter item, which is what the list shows after its last
		// reload.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(((TypeQasidahList) list.getAdapter().getItem(i)).RomanTitle))
				return true;
		return false;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Arguments alternate key and value; keys must be Strings, and an odd count overruns the
		// array.
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static ACSClient login(String password) throws Exception {
		ACSClient acs = new ACSClient("YOUR_ACS_APP_KEY");
		// The login POST stores the session cookie in acs, so later calls on the returned client
		// run as that user.
		acs.sendRequest("users/login.json", CCRequestMethod.POST, map("login", "YOUR_ACS_LOGIN", "password", password));
		return acs;
	}

	static JSONArray query(String cls, String where) throws Exception {
		// No login is used here. per_page 100 fetches every object in one page, and the array is
		// read from "response" under the class name.
		return new ACSClient("YOUR_ACS_APP_KEY").sendRequest("objects/" + cls + "/query.json", CCRequestMethod.GET,
				map("where", where, "per_page", 100)).getResponseData().getJSONArray(cls);
	}

	static JSONObject online(String id) throws Exception {
		JSONArray a = query("qasidah", "{\"id\":\"" + id + "\"}");
		// Gives null when no object has that id, as after an unapproved object is deleted online.
		return a.length() == 0 ? null : a.getJSONObject(0);
	}

	@Test
	public void updateBringsApprovedChangesOverPagesOnTheSixHourlyCheck() throws Exception {
		ACSClient acs = login("YOUR_ACS_PASSWORD");
		// Ten more approved objects are created with the logged-in session. With SALAM and MADAH
		// that makes the 12 rows asserted below, and the update must reach Extra 9.
		for (int i = 0; i < 10; i++)
			acs.sendRequest("objects/qasidah/create.json", CCRequestMethod.POST,
					map("fields", "{\"approved\":true,\"data\":\"0|0|a|ق|Extra " + i + "|\\r\\n1|1|a|ن\\r\\n\"}"));
		QasidahDatabase db = new QasidahDatabase(app);
		// Stale copies inserted before launch through a separate database: SALAM must get the
		// server's title, and OLD must be removed.
		db.insertQasidah(0, SALAM, "", "Stale", "0|0|a|x|Stale|", "", "", "", "", true, true, true, null, "");
		db.insertQasidah(0, OLD, "", "Old", "0|0|a|x|Old|", "", "", "", "", true, true, true, null, "");
		db.closeDatabase();
		prefs.edit().putBoolean("autoUpdate", true).commit();

		MainActivity activity = start(false);
		assertEquals("Salam", activity.mDatabase.getQasidah(SALAM).TitleLatin);
		assertEquals("Madah", activity.mDatabase.getQasidah(MADAH).TitleLatin);
		assertEquals(0, activity.mDatabase.getQasidah(OLD).Id);
		assertEquals(0, activity.mDatabase.getQasidah(REVISED).Id);
		assertEquals(12, activity.mDatabase.getQasidahList().size());
		String serverTime = query("servertime", "{}").getJSONObject(0).getString("updated_at");
		// Both sides are parsed with AcsDateToDate, so the last-checked time is compared to the
		// server's time as a date, not as text.
		assertEquals(QasidahDatabase.AcsDateToDate(serverTime), QasidahDatabase.AcsDateToDate(activity.mDatabase.getLastChecked()));
		assertTrue(listed(activity, "Extra 9"));
	}

	@Test
	public void resetAllRefillsTheDatabaseWithUnapprovedForAnAdmin() throws Exception {
		MainActivity activity = start(true);
		// A local-only row must be gone after the admin reset, which leaves 3 rows including the
		// unapproved REVISED with its server title.
		long mine = row(activity, null, false, "", "");
		fragment(activity, "fragList").onOptionsItemSelected(new RoboMenuItem(R.id.action_updateall));
		yes();
		assertEquals(0, activity.mDatabase.getQasidah(mine).Id);
		assertEquals(3, activity.mDatabase.getQasidahList().size());
		assertEquals("Salam (revised)", activity.mDatabase.getQasidah(REVISED).TitleLatin);
	}

	@Test
	public void uploadCreatesOrUpdatesAndEmptySendsNothing() throws Exception {
		MainActivity activity = start(false);
		long id = row(activity, null, false, "", "");
		editor(activity, id).onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
		yes();
		assertEquals(app.getString(R.string.str_editor_upload_success), title());
		String onlineId = activity.mDatabase.getQasidah(id).OnlineId;
		assertFalse(online(onlineId).getBoolean("approved"));

		// Setting mAdmin directly allows approval without an admin file.
		activity.mAdmin = true;
		// An online id the server does not know: approving must create a new object and store that
		// object's id locally.
		long gone = row(activity, "5f00000000000000000000ff", false, "", "");
		editor(activity, gone).onOptionsItemSelected(new RoboMenuItem(R.id.action_approve));
		yes();
		String created = activity.mDatabase.getQasidah(gone).OnlineId;
		assertNotEquals("5f00000000000000000000ff", created);
		assertTrue(online(created).getBoolean("approved"));
		editor(activity, id).onOptionsItemSelected(new RoboMenuItem(R.id.action_approve));
		yes();
		assertTrue(online(onlineId).getBoolean("approved"));

		int count = query("qasidah", "{}").length();
		// Id 0 opens an empty editor. Uploading it must show the empty message and leave the
		// server's object count unchanged.
		editor(activity, 0).onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
		yes();
		assertEquals(app.getString(R.string.str_editor_empty), title());
		assertEquals(count, query("qasidah", "{}").length());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeLayoutUpdateAfterAnUploadReloadsTheList() throws Exception {
		MainActivity activity = start(false);
		activity.loadEditor(row(activity, null, false, "", ""));
		((Fragment) fragment(activity, R.id.fragDetailContainer)).onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
		yes();
		// Closes the upload result without waiting, then a manual update must reload the list with
		// server rows such as Madah.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		fragment(activity, "fragList").onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
		await();
		assertTrue(listed(activity, "Madah"));
	}

	@Test
	public void adminDeleteMarksApprovedAndRemovesOthersOnline() throws Exception {
		MainActivity activity = start(true);
		long approved = row(activity, MADAH, true, "", "");
		long unapproved = row(activity, REVISED, false, "", "");
		// An approved object is only flagged deleted online, while an unapproved one is removed,
		// so online() returns null for it.
		detail(activity, approved).onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
		yes();
		detail(activity, unapproved).onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
		yes();
		assertEquals(0, activity.mDatabase.getQasidah(approved).Id);
		assertEquals(0, activity.mDatabase.getQasidah(unapproved).Id);
		assertTrue(online(MADAH).getBoolean("deleted"));
		assertNull(online(REVISED));

		// After the account password changes, the next delete from the app must fail and show the
		// failure toast.
		login("YOUR_ACS_PASSWORD").sendRequest("users/update.json", CCRequestMethod.PUT,
				map("password", "changed", "password_confirmation", "changed"));
		detail(activity, row(activity, SALAM, true, "", "")).onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
		yes();
		assertEquals(app.getString(R.string.str_delete_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyToParentGivesTheParentThisContent() throws Exception {
		MainActivity activity = start(true);
		long parent = activity.mDatabase.insertQasidah(0, SALAM, "", "Salam", "0|0|a|x|Salam|", "", "", "", "", true, true, true, null, "");
		// The last argument SALAM links the child to the parent's online id; the use-this action
		// must copy the child's Data into the parent.
		long child = activity.mDatabase.insertQasidah(0, REVISED, "", "Revised", "0|0|a|y|Revised|\r\n", "", "", "", "", false, true, true, null, SALAM);
		detail(activity, child).onOptionsItemSelected(new RoboMenuItem(R.id.action_usethis));
		yes();
		assertEquals("0|0|a|y|Revised|\r\n", activity.mDatabase.getQasidah(parent).Data);

		// With the parent gone, the same action must not create a row, leaving only the child.
		activity.mDatabase.deleteQasidah(parent);
		detail(activity, child).onOptionsItemSelected(new RoboMenuItem(R.id.action_usethis));
		yes();
		assertEquals(1, activity.mDatabase.getQasidahList().size());
	}

	@Test
	public void playWithoutFileDownloadsItOrAllAtTheBitrate() throws Exception {
		MainActivity activity = start(false);
		DetailFragment detail = detail(activity, row(activity, SALAM, true, "salam.opus", ""));
		detail.getView().findViewById(R.id.btnPlay).performClick();
		yes();
		// The file on disk and the progress dialog's maximum must both be 2357, so progress was
		// sized from the download.
		assertEquals(2357, new File(audio, "salam.opus").length());
		ProgressDialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				progress = (ProgressDialog) d;
		assertEquals(2357, progress.getMax());

		detail = detail(activity, row(activity, MADAH, true, "madah.opus", ""));
		detail.getView().findViewById(R.id.btnPlay).performClick();
		// This download must end in the error dialog and leave no madah.opus behind.
		yes();
		assertEquals(app.getString(R.string.str_download_error), title());
		assertFalse(new File(audio, "madah.opus").exists());
		// a later cloud task does not reach the download's listener
		activity.mCloud.downloadQasidah(SALAM, activity.mDatabase);
		await();
		assertNotEquals(app.getString(R.string.str_audio_unavailable), title());

		// At BITRATE_24 with chkAll ticked, confirming downloads every missing file: madah.opus
		// arrives at 5279 bytes, salam.opus keeps its 2357 bytes, and nothing is written in the
		// audio folder's parent.
		prefs.edit().putInt("audioBitrate", TypePrefs.BITRATE_24).commit();
		detail.getView().findViewById(R.id.btnPlay).performClick();
		((CheckBox) dialog().findViewById(R.id.chkAll)).setChecked(true);
		yes();
		assertEquals(5279, new File(audio, "madah.opus").length());
		assertEquals(2357, new File(audio, "salam.opus").length());
		assertFalse(new File(audio.getParentFile(), "outside.opus").exists());
	}

	@Test
	public void walkthroughDownloadsQasidahThenAudioAndOneById() throws Exception {
		// Leaving only this welcome step undone makes the audio walkthrough open at launch.
		// Confirming it must fetch both qasidah and their audio and mark the step done.
		prefs.edit().putBoolean("welcomeAudioDownload", false).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = start(false);
		assertEquals(app.getString(R.string.welcome_audio_download), title());
		yes();
		assertEquals(2, activity.mDatabase.getQasidahList().size());
		assertTrue(new File(audio, "salam.opus").exists());
		assertTrue(prefs.getBoolean("welcomeAudioDownload", false));

		// A fixed last-checked value is set first, so the check after the download by id can show
		// that the download leaves it unchanged.
		activity.mDatabase.updateLastChecked(QasidahDatabase.AcsDateToDate("2020-01-01T00:00:00+0000"));
		String checked = activity.mDatabase.getLastChecked();
		activity.mCloud.downloadQasidah(REVISED, activity.mDatabase);
		await();
		assertEquals("Salam (revised)", activity.mDatabase.getQasidah(REVISED).TitleLatin);
		assertEquals(checked, activity.mDatabase.getLastChecked());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndKeepsTheDatabase() throws Exception {
		// The password changes before launch, so the automatic update fails: the database stays
		// empty, last-checked stays at BEGINNING_OF_DATE, and a later upload shows the editor
		// error and stores no OnlineId.
		login("YOUR_ACS_PASSWORD").sendRequest("users/update.json", CCRequestMethod.PUT,
				map("password", "changed", "password_confirmation", "changed"));
		prefs.edit().putBoolean("autoUpdate", true).commit();
		MainActivity activity = start(false);
		assertEquals(0, activity.mDatabase.getQasidahList().size());
		assertEquals(QasidahDatabase.BEGINNING_OF_DATE, activity.mDatabase.getLastChecked());

		long id = row(activity, null, false, "", "");
		editor(activity, id).onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
		yes();
		assertEquals(app.getString(R.string.str_editor_error), title());
		assertNull(activity.mDatabase.getQasidah(id).OnlineId);
	}
}
