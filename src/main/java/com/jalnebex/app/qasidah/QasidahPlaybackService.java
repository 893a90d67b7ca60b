/*
 * Plays Opus audio for bound clients rather than through intents: onHandleIntent does nothing, and
 * clients obtain the service through QasidahBinder and call open, play, pause, seek and stop,
 * which pass straight to a single OpusFile. That player reports back through mOpusListener, which
 * requests audio focus when playing starts, abandons it on stop, and forwards each event to the
 * client's listener. Focus changes from elsewhere arrive in mAudioFocusChangeListener, which
 * stops, pauses, ducks or resumes the same player.
 */
package com.jalnebex.app.qasidah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.jalnebex.app.qasidah.audio.OpusFile;

public class QasidahPlaybackService extends IntentService {

	public QasidahPlaybackService() {
		super("QasidahPlaybackService");
	}
	
	/**
	 * Every bind receives the same QasidahBinder held in the field.
	 */
	@Override
    public IBinder onBind(Intent intent) {
        /* Call the superclass implementation: */
        super.onBind(intent);
        /* Return the correct Binder object: */
        return mBinder;
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
	}
	
	@Override
	public void onDestroy() {
		// Releases the audio stream before the service itself is torn down.
		mOpus.closeStream();
		super.onDestroy();
	}
	
	private final IBinder mBinder = new QasidahBinder();
	private final OpusFile mOpus = new OpusFile();
	/**
	 * The client's callback; it stays null until setOpusListener, and each forward checks it
	 * first.
	 */
	private OpusFile.OnOpusListener mActivityListener = null;
	/**
	 * Starts empty, so the first open of any non-empty path loads that path.
	 */
	private String mLastOpenedPath = "";
	private float mLastVolume;
	private boolean mResumePlaying;
	
	class QasidahBinder extends Binder {
        QasidahPlaybackService getService() {
            return QasidahPlaybackService.this;
        }
    }
	
	private OpusFile.OnOpusListener mOpusListener = new OpusFile.OnOpusListener() {
		
		@Override
		public void OnStateChanged(int state) {
			try {

	            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			    // Only the playing and stopped states change audio focus; any other state leaves
			    // focus as it is. The client is still told of every state, even when the focus
			    // call threw.
			    switch (state) {
			        case OpusFile.STATE_PLAYING:
			        	am.requestAudioFocus(mAudioFocusChangeListener,
			                    		AudioManager.STREAM_MUSIC,
			                    		AudioManager.AUDIOFOCUS_GAIN);
			        	break;
			        case OpusFile.STATE_STOPPED:
			        	am.abandonAudioFocus(mAudioFocusChangeListener);
			        	break;
			    }
			} catch (NullPointerException e) {
			    Log.e("QPS", e.toString());
			}
			if (mActivityListener != null)
				mActivityListener.OnStateChanged(state);
		}
		
		@Override
		public void OnPositionUpdated(int newPos) {
			if (mActivityListener != null)
				mActivityListener.OnPositionUpdated(newPos);
		}
	};
	
	public void setOpusListener(OpusFile.OnOpusListener listener)
	{
		mActivityListener = listener;
		// Replays the playing state so a client that binds during playback sees it at once.
		if (mOpus.isPlaying() && mActivityListener != null)
			mActivityListener.OnStateChanged(OpusFile.STATE_PLAYING);
	}
	
	public void open(String path) {
		// Reopening the same path, ignoring case, is skipped so playback is not cut off; a
		// different path saves the current volume, stops, and then opens the new stream.
		if (!path.equalsIgnoreCase(mLastOpenedPath))
		{
			mLastOpenedPath = path;
			mLastVolume = mOpus.getVolume();
			mOpus.setPositionListener(mOpusListener);
			mOpus.stop();
			mOpus.openStream(path);
		}
	}
	
	public void play() {
		mOpus.play();
	}
	
	public void stop() {
		mOpus.stop();
	}
	
	public void pause() {
		mOpus.pause();
	}
	
	public boolean isPlaying() {
		return mOpus.isPlaying();
	}
	
	public void seek(int pos) {
		mOpus.seek(pos);
	}
	
	public int getMax() {
		return mOpus.mTotalPcm;
	}
	
	AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    @Override
	    public void onAudioFocusChange(int focusChange) {
	      switch (focusChange) {
	        case AudioManager.AUDIOFOCUS_GAIN:
	        	 /* resume playback */
	        	mOpus.setVolume(mLastVolume);
	        	// Resumes only if playback was on at the last transient loss, once. The volume saved
	        	// at that loss or duck is restored first.
	        	if (mResumePlaying) mOpus.play();
	        	mResumePlaying = false;
	          break;
	        case AudioManager.AUDIOFOCUS_LOSS:
	          /* Lost focus for an unbounded amount of time: stop playback */
	            mOpus.stop();
	          break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	          /* Lost focus for a short time, but we have to stop
	              * playback
	              */ 
	        	mResumePlaying = mOpus.isPlaying();
	        	mLastVolume = mOpus.getVolume();
	            mOpus.pause();
	          break;
	          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	              // Example: at volume 1.0 the duck saves 1.0 and plays at 0.5 until GAIN sets 1.0
	              // back; 0.5 is fixed, not relative to the saved level.
	              mLastVolume = mOpus.getVolume();
	              mOpus.setVolume(0.5f);
	            /* Lost focus for a short time, but it's ok to keep
	             * playing at an attenuated level
	             */ break;
	      } 
	    }
	   };
}
