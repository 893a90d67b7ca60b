/*
 * Tests audio playback from the detail's play and stop buttons through the bound
 * QasidahPlaybackService down to AudioTrack. setUp binds one created service, points audioLocation
 * at the app's files directory, and installs a listener that counts PCM bytes, notes any non-zero
 * byte and slows every write. Playback runs on its own thread, so tests poll with waitFor, idling
 * the main looper between checks. They read state from the service's foreground notification text
 * and the play button's drawable. Each test that starts playback ends by stopping it and waiting
 * for both signals to clear.
 */
package com.jalnebex.app.qasidah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.jalnebex.app.qasidah.audio.OpusFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Playback from MainActivity through DetailFragment, QasidahPlaybackService, OpusFile and the
 * myopus natives, on Opus tones in src/test/resources/audio (short: 2.01 s, not a whole number of
 * 20 ms reads; long: 10 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Application app;
	private QasidahPlaybackService service;
	private MainActivity activity;
	/**
	 * Written by the audio thread inside the listener and read on the test thread, hence volatile.
	 */
	private volatile long pcmBytes;
	private volatile boolean sound;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs().putBoolean("welcomeLang", true).putBoolean("welcomeUpdate", true)
				.putBoolean("welcomeKeepOn", true).putBoolean("welcomeAudioFinish", true)
				.putBoolean("welcomeAudioBitrate", true).putBoolean("welcomeAudioLocation", true)
				.putBoolean("welcomeAudioDownload", true).putBoolean("autoUpdate", false)
				.putString("audioLocation", app.getFilesDir().getPath()).commit();
		service = Robolectric.buildService(QasidahPlaybackService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, QasidahPlaybackService.class), service.onBind(new Intent()));
		// A device's AudioTrack.write blocks while the track plays; here each 20 ms buffer takes 10 ms.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// One callback per write; bytes are summed, and the end-of-file test counts 4 bytes
			// per 48 kHz frame.
			pcmBytes += data.length;
			for (byte b : data)
				sound |= b != 0;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the thread that was writing can still see it.
				Thread.currentThread().interrupt();
			}
		});
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	private android.content.SharedPreferences.Editor prefs() {
		return app.getSharedPreferences("qasida-prefs", 0).edit();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Polls every 5 ms for up to 15 s, then fails with "waiting for" plus the label; idling
		// between checks lets posted UI updates land.
		for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(5)) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			idle();
		}
		idle();
	}

	private TypeQasidahList row(int position) {
		// Rows 1 and 3 are given tones by the tests, while row 2 never gets a file.
		return (TypeQasidahList) activity.mCloud.mQasidahListAdapter.getItem(position);
	}

	/** Puts a tone in the audio folder as the row's file. */
	private void audio(TypeQasidahList row, String tone) throws Exception {
		File folder = new File(app.getFilesDir(), "jalnebex/qasidah");
		folder.mkdirs();
		// Files.copy throws if the target exists, so each row's file is copied once per test.
		Files.copy(getClass().getResourceAsStream("/audio/" + tone), new File(folder, row.Filename).toPath());
	}

	private void open(int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// A null view is passed because only the position is used.
		list.performItemClick(null, position, 0);
		idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The foreground notification's text, or null when the service is not in the foreground. */
	private String playing() {
		Notification n = shadowOf(service).getLastForegroundNotification();
		return n == null ? null : shadowOf(n).getContentText().toString();
	}

	private String playing(TypeQasidahList row) {
		return app.getString(R.string.str_playing) + " " + row.RomanTitle;
	}

	private int buttonImage() {
		// The resource the button's drawable came from, ic_media_play or ic_media_pause.
		return shadowOf(((ImageButton) activity.findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId();
	}

	private void waitStopped() throws Exception {
		waitFor("stop", () -> playing() == null && buttonImage() == R.drawable.ic_media_play);
	}

	@Test
	public void playPauseSeekStop() throws Exception {
		TypeQasidahList q = row(1);
		audio(q, "long.opus");
		open(1);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);

		click(R.id.btnPlay);
		waitFor("notification", () -> playing(q).equals(playing()));
		// The bar's maximum is the length in 48 kHz frames: 10 s × 48000 = 480000.
		assertEquals(10 * 48000, bar.getMax());
		assertEquals(R.drawable.ic_media_pause, buttonImage());
		waitFor("PCM", () -> sound);

		click(R.id.btnPlay);
		waitFor("pause", () -> buttonImage() == R.drawable.ic_media_play);
		long paused = pcmBytes;
		Thread.sleep(100);
		// Paused, no bytes are written for 100 ms.
		assertEquals(paused, pcmBytes);

		// Seeks as a user drag would: start tracking, set 400000 (about 8.3 s), stop tracking;
		// playback resumes past that point.
		SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
		user.onStartTrackingTouch(bar);
		bar.setProgress(400000);
		user.onStopTrackingTouch(bar);
		click(R.id.btnPlay);
		waitFor("position", () -> bar.getProgress() != 400000);
		assertTrue(bar.getProgress() > 400000);
		assertEquals(R.drawable.ic_media_pause, buttonImage());

		click(R.id.btnStop);
		// Stop resets the bar at once, before the service finishes stopping.
		assertEquals(0, bar.getProgress());
		waitStopped();
	}

	@Test
	@Config(qualifiers = "large")
	public void anotherQasidahTakesOverWhilePlaying() throws Exception {
		TypeQasidahList a = row(1), c = row(3);
		audio(a, "long.opus");
		audio(c, "long.opus");
		open(1);
		click(R.id.btnPlay);
		waitFor("play", () -> playing(a).equals(playing()));
		open(3);
		click(R.id.btnPlay);
		waitFor("switch", () -> playing(c).equals(playing()));
		// The 200 ms wait checks that the first qasidah does not take the notification back.
		Thread.sleep(200);
		idle();
		assertEquals(playing(c), playing());
		click(R.id.btnStop);
		waitStopped();
	}

	@Test
	public void endOfFileStopNextRandom() throws Exception {
		TypeQasidahList a = row(1), c = row(3);
		audio(a, "short.opus");
		audio(c, "short.opus");
		open(1);

		click(R.id.btnPlay);
		// 2.01 s is 96480 frames, 100.5 reads of 960; the exact count shows the half read at the
		// end is written once and nothing follows.
		waitFor("end", () -> pcmBytes >= 2 * 48000 * 4 && playing() == null);
		Thread.sleep(200);
		idle();
		assertNull(playing());
		assertEquals(96480 * 4, pcmBytes);
		assertEquals(R.drawable.ic_media_play, buttonImage());

		// The second row has no file, so "next" goes on to the third.
		prefs().putInt("playbackFinish", 1).commit();
		click(R.id.btnPlay);
		waitFor("next", () -> playing(c).equals(playing()));
		click(R.id.btnStop);
		waitStopped();

		prefs().putInt("playbackFinish", 2).commit();
		click(R.id.btnPlay);
		waitFor("play", () -> playing() != null);
		Notification first = shadowOf(service).getLastForegroundNotification();
		// A new notification object after the first means another track started; it may be either
		// row.
		waitFor("random", () -> playing() != null && shadowOf(service).getLastForegroundNotification() != first);
		assertTrue(playing(a).equals(playing()) || playing(c).equals(playing()));
		click(R.id.btnStop);
		waitStopped();
	}

	@Test
	public void audioFocus() throws Exception {
		audio(row(1), "long.opus");
		open(1);
		click(R.id.btnPlay);
		waitFor("play", () -> playing() != null);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		// The service's private player is read so its playing state and volume can be checked
		// directly.
		OpusFile opus = ReflectionHelpers.getField(service, "mOpus");

		// A transient loss pauses, and gain resumes.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		waitFor("pause", () -> buttonImage() == R.drawable.ic_media_play);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		waitFor("resume", () -> buttonImage() == R.drawable.ic_media_pause && opus.isPlaying());

		// Ducking halves the volume to 0.5 without pausing, and gain restores 1.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.5f, opus.getVolume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, opus.getVolume(), 0);
		assertTrue(opus.isPlaying());

		// paused by the user, a duck and regain leave it paused
		click(R.id.btnPlay);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(opus.isPlaying());

		// A permanent loss stops playback and abandons focus with the same listener.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		waitStopped();
		assertEquals(focus, shadowOf(am).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void nextWithNoOtherAudioStops() throws Exception {
		// a database qasidah that is not in the list, and no list row has audio
		long id = activity.mDatabase.insertQasidah(0, "x2", "", "Lone", "1|1|a|text", null, null,
				null, "lone.opus", true, true, true, null, null);
		TypeQasidahList q = new TypeQasidahList();
		q.Id = id;
		q.Filename = "lone.opus";
		audio(q, "short.opus");
		prefs().putInt("playbackFinish", 1).commit();
		activity.onQasidahListSelected(q);
		idle();
		click(R.id.btnPlay);
		waitFor("play", () -> playing() != null);
		waitStopped();
	}

	@Test
	public void openingAnotherFileReleasesAnUnplayedOne() {
		// Opening a second stream must release the first AudioTrack even though it never played.
		OpusFile opus = new OpusFile();
		opus.openStream(getClass().getResource("/audio/short.opus").getPath());
		AudioTrack unplayed = ReflectionHelpers.getField(opus, "mTrack");
		opus.openStream(getClass().getResource("/audio/long.opus").getPath());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, unplayed.getState());
	}

	@Test
	public void playBeforeTheServiceIsBoundDoesNothing() throws Exception {
		// Binding is refused, so the play button has no service to reach and no notification
		// appears.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, QasidahPlaybackService.class));
		audio(row(1), "long.opus");
		open(1);
		click(R.id.btnPlay);
		assertNull(playing());
	}

	@Test
	public void noAudioNameOrMissingFile() {
		// An empty audio name gives the str_audio_unavailable dialog; a list row whose file is
		// missing instead offers str_download_qasidah and creates the audio folder.
		long id = activity.mDatabase.insertQasidah(0, "x1", "", "Silent", "1|1|a|text", null, null,
				null, "", true, true, true, null, null);
		TypeQasidahList q = new TypeQasidahList();
		q.Id = id;
		q.RomanTitle = "Silent";
		activity.onQasidahListSelected(q);
		idle();
		click(R.id.btnPlay);
		assertEquals(app.getString(R.string.str_audio_unavailable),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

		activity.onBackPressed();
		idle();
		open(1);
		click(R.id.btnPlay);
		assertEquals(app.getString(R.string.str_download_qasidah),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertTrue(new File(app.getFilesDir(), "jalnebex/qasidah").isDirectory());
	}
}
