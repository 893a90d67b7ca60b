package com.jalnebex.app.qasidah.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Streams PCM from the native myopus library into a 48 kHz stereo 16-bit AudioTrack on one worker
 * thread per opened file.
 */
public class OpusFile {

	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_FINISHED_PLAYING = 3;

	// Used to pause/resume playback
	private final Object mPauseLock = new Object();

	private native int SizePcm();

	private native int TellPcm();

	private native int TellRaw();

	private native void SeekPcm(int position);

	private native void SeekRaw(int position);

	private native int OpenStream(String filename, int bufferSize);

	private native int ReadStream(byte[] buffer);

	private native void CloseStream();

	static {
		System.loadLibrary("myopus");
	}

	public interface OnOpusListener {
		/**
		 * Notify position was changed (how far already played)
		 */
		void OnPositionUpdated(int position);

		/**
		 * Notify state was changed (playing, stopped, paused)
		 */
		void OnStateChanged(int state);
	}

	public int mTotalPcm;
	public int mTotalRaw;
	private String mFilePath;
	private AudioTrack mTrack;
	private boolean mPause;
	private boolean mStreamOpened;
	private byte[] mBuffer;
	private float mVolume;
	private Thread mThread;
	private OnOpusListener mListener;

	public void setPositionListener(OnOpusListener listener) {
		mListener = listener;
	}

	public boolean isLoaded() {
		return mStreamOpened;
	}

	/**
	 * A null path, or the already open path (case ignored), does nothing. The worker is created
	 * paused and not started; play() starts it.
	 */
	public void openStream(String filePath) {
		if (filePath == null
				|| (mStreamOpened
				&& mFilePath != null
				&& filePath.compareToIgnoreCase(mFilePath) == 0)) {
			return;
		}

		closeStream();
		// The old worker cleans up through the fields this open is about to set, so it ends first.
		if (mThread != null) try { mThread.join(); } catch (InterruptedException e) { }
		// A worker that was never started cleans up nothing, so its track is released here. OpenStream
		// closes the old native stream itself.
		if (mThread != null && mThread.getState() == Thread.State.NEW)
			mTrack.release();

		// 3840 bytes per read is 960 stereo 16-bit frames (3840 / 4), which is 20 ms at 48000 Hz.
		final int buffsize = 3840;
		int minsize = AudioTrack.getMinBufferSize(48000,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		// The track buffer is at least 65536 bytes, even when the device minimum is smaller.
		if (minsize < 65536)
			minsize = 65536;

		mBuffer = new byte[buffsize];
		Log.i("AUD", "Buffer Size: " + buffsize);
		Log.i("AUD", "Min Buffer Size: " + minsize);

		mFilePath = filePath;
		mTotalRaw = OpenStream(filePath, buffsize);
		mTotalPcm = SizePcm();

		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				minsize, AudioTrack.MODE_STREAM);
		mPause = true;
		mStreamOpened = true;
		mVolume = AudioTrack.getMaxVolume();
		mTrack.setStereoVolume(mVolume, mVolume);

		if (mThread != null) {
			mThread.interrupt();
		}

		mThread = new Thread(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.OnStateChanged(STATE_PLAYING);
				}

				boolean interrupt = Thread.interrupted();
				// The loop ends when readStream returns 0 or less while no pause is pending, which
				// also happens whenever the track is not playing, or when the thread is interrupted.
				while ((readStream() > 0 || mPause) && interrupt == false) {
					interrupt = Thread.interrupted();

					if (mListener != null) {
						mListener.OnPositionUpdated(TellPcm());
					}

					// Blocks while paused. play() and closeStream() wake it, and an interrupt
					// during the wait ends playback.
					synchronized (mPauseLock) {
						while (mPause) {
							try {
								if (mListener != null) {
									mListener.OnStateChanged(STATE_PAUSED);
								}

								mPauseLock.wait();

								if (mListener != null) {
									mListener.OnStateChanged(STATE_PLAYING);
								}
							} catch (InterruptedException e) {
								interrupt = true;
								mPause = false;
							}
						}
					}
				}

				// The worker owns cleanup. After this, mStreamOpened is false, so play() reopens
				// mFilePath.
				mTrack.release();
				CloseStream();
				mStreamOpened = false;
				if (mListener != null) {
					// FINISHED_PLAYING is sent only when the loop ended without an interrupt.
					// STOPPED always follows.
					if (interrupt == false) {
						mListener.OnStateChanged(STATE_FINISHED_PLAYING);
					}
					mListener.OnStateChanged(STATE_STOPPED);
				}
			}
		});
	}

	/**
	 * Resume works by clearing mPause under the lock. On an already started thread, start() throws
	 * IllegalThreadStateException, which the catch only logs.
	 */
	public void play() {
		try {
			if (mStreamOpened == false) {
				openStream(mFilePath);
			}
			mTrack.play();
			synchronized (mPauseLock) {
				mPause = false;
				mPauseLock.notifyAll();
			}
			mThread.start();
		} catch (Exception e) {
			Log.e("AUD", e.toString());
		}
	}

	public void pause() {
		if (mTrack != null) {
			// mPause is set first, so a worker that finds the track paused waits instead of ending.
			synchronized (mPauseLock) {
				mPause = true;
			}
			mTrack.pause();
		}
	}

	public void stop() {
		closeStream();
	}

	/**
	 * Stops and flushes queued audio before moving the native position, so old samples do not play
	 * after the jump. Playback restarts only if it was playing.
	 */
	public void seek(int pcmPosition) {
		if (mTrack != null && mTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			synchronized (mPauseLock) {
				boolean isPlay = isPlaying();

				mTrack.pause();
				mTrack.stop();
				mTrack.flush();
				SeekPcm(pcmPosition);

				if (isPlay) {
					mTrack.play();
				}
			}
		}
	}

	public boolean isPlaying() {
		return (mTrack != null && mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
	}

	public float getVolume() {
		return mVolume;
	}

	public void setVolume(float volume) {
		if (mTrack != null) {
			mTrack.setStereoVolume(volume, volume);
			mVolume = volume;
		}
	}

	/**
	 * Returns 0 without reading when the track is not playing. Writes as many bytes as were read.
	 * The check and the read hold mPauseLock, so a seek's stop and restart fall between reads.
	 */
	public int readStream() {
		int result = 0;

		synchronized (mPauseLock) {
			if (mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				result = ReadStream(mBuffer);
			}
		}
		if (result > 0) {
			mTrack.write(mBuffer, 0, result);
		}

		return result;
	}

	/**
	 * Does not release anything itself. It interrupts and wakes the worker, which releases the
	 * track and closes the native stream.
	 */
	public void closeStream() {
		if (mTrack != null) {
			// mThread is set whenever mTrack is, since openStream creates both.
			mThread.interrupt();
			synchronized (mPauseLock) {
				mPause = false;
				mPauseLock.notifyAll();
			}
		}
	}
}
