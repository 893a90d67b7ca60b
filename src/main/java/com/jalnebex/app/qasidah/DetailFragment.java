/*
 * Shows one qasidah's text in a list and controls its audio through a bound
 * QasidahPlaybackService. loadQasidah fills the adapter from an asset text file when the id is 0,
 * or from a database row otherwise. It also sets the audio name, online ids and delete right,
 * which then drive the options menu and loadOpus. The play button opens the Opus file from the
 * preference-chosen folder, or offers to download it through mCloud. The service's listener
 * updates the seek bar, button icon and foreground notification, and on a finished track picks a
 * next or random entry from the shared list. Binding starts in onActivityCreated and is undone in
 * onDestroy, both through the application context. Menu actions and downloads share mCloud's
 * single task-finished listener, so each one sets it before starting and clears it when called.
 */
package com.jalnebex.app.qasidah;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.jalnebex.app.qasidah.audio.OpusFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own ServiceConnection, so the two service callbacks below set mService and mBound,
 * which the playback paths check before calling the service.
 */
public class DetailFragment extends Fragment implements ServiceConnection {
	private AdapterQasidah mAdapter;
	public static final String Q_TITLE    = "title";
    public static final String Q_FILENAME = "filename";
    public static final String Q_ID       = "id";
	private String mQasidahTitle;
	/**
	 * Audio file name looked up in the audio folder. For asset entries it is the same base name
	 * used for the asset text; for database entries loadQasidah replaces it with the row's
	 * AudioName.
	 */
	private String mCurrentQasidah;
	/**
	 * Zero marks an asset entry. Any other value is a database row id and switches the menu, the
	 * current-item search and loadQasidah to their database paths.
	 */
	private long   mQasidahId;
	private ListView mListView;
	private SeekBar mSeekBar;
	/**
	 * True while the user drags the seek bar, so service position updates do not move the thumb
	 * under the finger.
	 */
	private boolean mPausePosUpdate;
	/**
	 * Time of the last seek bar update, used to limit updates to one per 500 ms.
	 */
	private long mLastMillis;
	/**
	 * Set true in onServiceConnected and false in onServiceDisconnected; mService is only set
	 * while this is true.
	 */
	private boolean mBound = false;
	private QasidahPlaybackService mService;
	/**
	 * Entry queued when a track finishes. The STATE_STOPPED branch consumes it and clears it.
	 */
	private TypeQasidahList mNextPlayback;
	/**
	 * These online fields and the delete right are filled from the database row in loadQasidah and
	 * reset for asset entries. They decide menu visibility, the online delete and the edit
	 * refresh.
	 */
	private String mOnlineQasidahId;
	private String mReferenceQasidahId;
	private boolean mApproved;
	private boolean mCanBeDeleted;
	/**
	 * Copied from MainActivity in onCreateView.
	 */
	private boolean mAdmin;
	/**
	 * Shared list of all qasidahs taken from mCloud in onCreateView. It is searched for the next
	 * or random entry after a track finishes.
	 */
	private AdapterQasidahList mAdapterList;

	/**
	 * Packs the three values into arguments that onCreate passes to loadQasidah. An id of 0 means
	 * filename names an asset text.
	 */
	public static DetailFragment newInstance(String titleLatin, String filename, long id)
    {
    	DetailFragment detailFragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putString(Q_TITLE, titleLatin);
        args.putString(Q_FILENAME, filename);
        args.putLong(Q_ID, id);
        detailFragment.setArguments(args);
        return detailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Retain this fragment across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mNextPlayback = null;
        
        mAdapter = new AdapterQasidah(getActivity().getApplicationContext());
    	// Saved state takes precedence over the creation arguments. Both paths go through
    	// loadQasidah.
    	if(savedInstanceState != null)
    		loadQasidah(savedInstanceState.getString(Q_TITLE), savedInstanceState.getString(Q_FILENAME), savedInstanceState.getLong(Q_ID));
    	else if(this.getArguments() != null)
    	loadQasidah(getArguments().getString(Q_TITLE), getArguments().getString(Q_FILENAME), getArguments().getLong(Q_ID));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // BIND_AUTO_CREATE starts the service if needed. The connection is reported later in
        // onServiceConnected. onDestroy unbinds through the same application context.
        Intent intent = new Intent(getActivity(), QasidahPlaybackService.class);
        getActivity().getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onDestroy() {
    	// Unbinds only after a reported connection. If onServiceConnected never ran, or the
    	// service disconnected, there is nothing to unbind.
    	if(mBound)
    		getActivity().getApplicationContext().unbindService(this);    	
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the same three keys that onCreate reads back.
        outState.putString(Q_TITLE, mQasidahTitle);
        outState.putString(Q_FILENAME, mCurrentQasidah);
        outState.putLong(Q_ID, mQasidahId);
    }
    
	View.OnClickListener btnStop_onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v){
			// Stops playback and rewinds the bar; while unbound the button does nothing.
			if(mBound){
				mService.stop();
				mSeekBar.setProgress(0);
			}

		}
	};

	View.OnClickListener btnPlay_onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v){
			// Nothing happens before the playback service is bound.
			if(mCurrentQasidah == null || !mBound)
				return;
			
			// loadOpus(true) opens the file, or shows a dialog and returns false when the name is
			// empty or the file is missing. So play/pause only toggles on an opened file.
			if(loadOpus(true)){
				if(mService.isPlaying())
					mService.pause();
				else
					mService.play();
			}
		}
	};

	/**
	 * Receives the player's position and state callbacks from the service. View changes for a new
	 * state are posted to the UI thread. The finish handling further down runs on the callback's
	 * own thread.
	 */
	OpusFile.OnOpusListener position_onUpdate = new OpusFile.OnOpusListener() {
		
		@Override
		public void OnPositionUpdated(int newPos) {
			
			// Don't update display while user is moving the progress bar
			if(!mPausePosUpdate){
				// Don't update the display too often
				long curMillis = System.currentTimeMillis();
				
				// Limits updates to one per 500 ms. With mLastMillis at 1000, a callback at 1400
				// is skipped; one at 1600 updates the bar and stores 1600.
				if((curMillis - mLastMillis) > 500){
					mSeekBar.setProgress(newPos);
					mLastMillis = curMillis;
				}
			}
		}

		@Override
		public void OnStateChanged(int newState) {
			// Both the runnable's view lookup and the preference read below need an attached
			// activity and a view, so the callback returns early without them.
			if(getActivity() == null || getView() == null)
				return;
			
			// Copied into a final local so the anonymous Runnable can read it.
			final int newFinalState = newState;
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ImageButton btnPlay = ((ImageButton)getView().findViewById(R.id.btnPlay));
					switch(newFinalState)
					{
					// Playing. The service is moved to the foreground with notification id 1, and
					// the notification reopens MainActivity. stopForeground(true) when stopped and
					// on disconnect removes it again.
					case OpusFile.STATE_PLAYING:
						btnPlay.setImageResource(R.drawable.ic_media_pause);
						
						// Display a notification if bound
						if(mBound){
						    // A launcher MAIN intent for MainActivity, so tapping the notification
						    // returns to the app. FLAG_UPDATE_CURRENT updates any existing pending
						    // intent with request code 0.
						    Intent playerActivity = new Intent(getActivity(), MainActivity.class);
						    playerActivity.setAction(Intent.ACTION_MAIN);
						    playerActivity.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						    playerActivity.addCategory(Intent.CATEGORY_LAUNCHER);
						    PendingIntent pendIntent = PendingIntent.getActivity(getActivity(), 0, playerActivity, PendingIntent.FLAG_UPDATE_CURRENT);
				
						    NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(getActivity());
				    	
						    notBuilder.setSmallIcon(R.drawable.ic_qasidah);
						    notBuilder.setContentTitle(getString(R.string.app_name));
						    // Uses the title current when playback starts.
						    notBuilder.setContentText(getString(R.string.str_playing) + " " + mQasidahTitle);
						    notBuilder.setContentIntent(pendIntent);
						    Notification notification = notBuilder.build();
				
						    // Run the service in the foreground during playback
						    mService.startForeground(1, notification);
						}
						break;
						
					case OpusFile.STATE_PAUSED:
						btnPlay.setImageResource(R.drawable.ic_media_play);
						break;
						
					// Playback stopped. Removes the foreground notification, then starts the item
					// queued when the track finished, if there is one.
					case OpusFile.STATE_STOPPED:
						// mSeekBar is null until onCreateView runs. Until then the whole stopped
						// handling is skipped, including the queued entry.
						if(mSeekBar != null){
							mSeekBar.setProgress(0);
	
							// Turn the foreground service off
							if(mBound)
								mService.stopForeground(true);
							
							if(mNextPlayback != null){
								// The queued entry's text and fields are loaded first, so
								// loadOpus(false) opens its audio name without showing any dialog.
								// mNextPlayback is cleared before playing, so it is used only
								// once.
								loadQasidah(mNextPlayback.RomanTitle, mNextPlayback.Filename, mNextPlayback.Id);
								mNextPlayback = null;
								if(loadOpus(false))
									mService.play();
								btnPlay.setImageResource(R.drawable.ic_media_pause);
							}
							else
								btnPlay.setImageResource(R.drawable.ic_media_play);
						}
						
						break;
					}
				}
			});
			
			// Everything from here runs on the callback's thread, outside the UI runnable above.
			MainActivity mainActivity = (MainActivity)getActivity();
			SharedPreferences settings = getActivity().getSharedPreferences("qasida-prefs", 0);

			// Get the folder in which the Qasidah recordings are stored
			String opusPath = settings.getString("audioLocation", Environment.getExternalStorageDirectory().toString());
			opusPath += "/jalnebex/qasidah";

			// Find the current Qasidah and if the next Qasidah file also exists
			// get the next qasidah and schedule for playback.
			if(newState == OpusFile.STATE_FINISHED_PLAYING){
				if(settings.getInt("playbackFinish", 0) == TypePrefs.PLAY_FINISH_NEXT){
					// Finds the current entry's position: asset entries match on file name,
					// database entries on id. If nothing matches, loc ends equal to count, and the
					// next loop then starts at position 0.
					int count = mAdapterList.getCount();
					int loc = 0;
					while(loc < count){
						TypeQasidahList tpd = (TypeQasidahList)mAdapterList.getItem(loc);
						
						if(mQasidahId == 0 && mCurrentQasidah.equals(tpd.Filename))
							break;
						if(mQasidahId != 0 && mQasidahId == tpd.Id)
							break;
						
						loc++;
					}
					
					// Each pass steps to the next list position and wraps to 0 after the last one,
					// so 5 items with loc 4 give loc 0. The loop ends at the first item whose
					// audio file exists in opusPath, or after count passes, when none is queued.
					int left = count;
					// The count passes end on the current entry itself. If its file is the only
					// one present, it is queued again.
					while(left-- > 0){
						// Get the next qasidah in the collection or repeat the list if
						// the end of the collection has been reached.
						if((loc + 1) < count)
							loc++;
						else
							loc = 0;

						TypeQasidahList tpd = (TypeQasidahList)mAdapterList.getItem(loc);
						String filename = tpd.Filename;
						// Database entries take their audio name from the row, not the list item.
						// An empty or missing name becomes the string "null", so the File
						// constructor always gets a non-null child name.
						if(tpd.Id != 0){
							filename = mainActivity.mDatabase.getQasidah(tpd.Id).AudioName;
			    			if(filename == null || filename.length() == 0)
			    				filename = "null";
						}
		    		
						File opusFile = new File(opusPath, filename);
						if(opusFile.exists())
							break;
					}
	
					// left ends at -1 only when every pass ran without a break. For example, with
					// count 3 and a match on the first pass, left is 2. With count 0 no pass runs
					// and left becomes -1, so nothing is queued.
					mNextPlayback = left < 0 ? null : (TypeQasidahList)mAdapterList.getItem(loc);
				}
				else if (settings.getInt("playbackFinish", 0) == TypePrefs.PLAY_FINISH_RANDOM){
					int count = mAdapterList.getCount();
		    		List<Integer> integerList = new ArrayList<Integer>();
		    		Random rand = new Random();
					
		    		int loc = 0;
					for(int i = 0; i < count; i++)
						integerList.add(Integer.valueOf(i));
					
					// Ends when every position was tried, and then nothing is queued.
					int left = count;
					// Before each draw the list holds left + 1 indices, so nextInt never gets 0.
					// For example, with count 4, the first draw has left 3 and four indices.
					while(left-- > 0){
						int index = rand.nextInt(integerList.size());
						loc = integerList.get(index);

						TypeQasidahList tpd = (TypeQasidahList)mAdapterList.getItem(loc);
						String filename = tpd.Filename;
						if(tpd.Id != 0){
							filename = mainActivity.mDatabase.getQasidah(tpd.Id).AudioName;
			    			if(filename == null || filename.length() == 0)
			    				filename = "null";
						}
		    		
						File opusFile = new File(opusPath, filename);

						integerList.remove(index);
						
						if(opusFile.exists())
							break;
					}
					
					// As in the next-item case, a break leaves left at 0 or more; exhausting all
					// positions leaves -1 and queues nothing.
					mNextPlayback = left < 0 ? null : (TypeQasidahList)mAdapterList.getItem(loc);
				}
			}
		}
     };	
	

	SeekBar.OnSeekBarChangeListener UserPos_Listener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        	mPausePosUpdate = true;
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        	mPausePosUpdate = false;
        	if(mBound && mCurrentQasidah != null){
        		// The bar's progress is in the same units as mService.getMax(), which set the
        		// bar's maximum. So the value is passed straight to seek.
        		mService.seek(seekBar.getProgress());
        	}
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nothing to show, and mSeekBar, mListView and mAdapterList
		// stay unset.
		if (container == null) {
			return null;
        }
		
		View view = inflater.inflate(R.layout.fragment_detail, container, false);
		MainActivity mainActivity = (MainActivity)getActivity();
    	// mAdapterList is only assigned here, so the listener's finish handling needs the view to
    	// have been created once.
    	mAdapterList = mainActivity.mCloud.mQasidahListAdapter;
		mAdmin = mainActivity.mAdmin;
		
		// An id left by the editor replaces the current one and is reset to 0. So the edited entry
		// reloads once with its new data.
		if(mainActivity.mEditorRefreshId != 0){
			mQasidahId = mainActivity.mEditorRefreshId;
			mainActivity.mEditorRefreshId = 0;
		}
		// Database entries are reloaded each time the view is created, so the text, metadata rows
		// and notices are current. Asset entries keep what onCreate loaded.
		if(mQasidahId != 0){
			loadQasidah(mQasidahTitle, null, mQasidahId);
		}

        SharedPreferences settings = getActivity().getSharedPreferences("qasida-prefs", 0);

		// Whether to keep screen awake
		if(settings.getBoolean("stayAwake", false)){
			// The flag is cleared again in onDetach.
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// Set the current theme for the application
		int theme = settings.getInt("theme", 0);
		
        // Defaults when unset: translation 1, vowel signs shown, theme 0.
        mAdapter.setSubsLang(settings.getInt("translation", 1));
        mAdapter.enableVowelSign(settings.getBoolean("vowelsign", true));
        mAdapter.setTypeface(mainActivity.mTitleRenderer, mainActivity.mLyricRenderer, mainActivity.mFontCinzel);
        mAdapter.setTheme(theme);

		mListView = (ListView)view.findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);

		mSeekBar = (SeekBar)view.findViewById(R.id.seekBar);
		mSeekBar.setProgress(0);
    	mSeekBar.setOnSeekBarChangeListener(UserPos_Listener);
    	
		ImageButton btnStop = (ImageButton)view.findViewById(R.id.btnStop);
		ImageButton btnPlay = (ImageButton)view.findViewById(R.id.btnPlay);
		btnStop.setOnClickListener(btnStop_onClick);
		btnPlay.setOnClickListener(btnPlay_onClick);

		// If the service bound before this view existed, onServiceConnected could not size the
		// bar. This syncs the maximum, re-registers the listener and shows the pause icon during
		// playback.
		if(mBound){
			mSeekBar.setMax(mService.getMax());
	    	mService.setOpusListener(position_onUpdate);
	    	if(mService.isPlaying())
				btnPlay.setImageResource(R.drawable.ic_media_pause);
		}
		
        // Light theme controls
		if(theme == TypePrefs.THEME_LIGHT) {
			mListView.getRootView().setBackgroundColor(getResources().getColor(R.color.light_row_bg));
			mListView.setCacheColorHint(getResources().getColor(R.color.light_row_bg));
		    mSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.scrubber_progress));
		    mSeekBar.setThumb(getResources().getDrawable(R.drawable.scrubber_control));
		}
		else if(theme == TypePrefs.THEME_RELAXED){
			mListView.getRootView().setBackgroundColor(getResources().getColor(R.color.row_bg));
			mListView.setCacheColorHint(getResources().getColor(R.color.row_bg));
		    mSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.scrubber_progress));
		    mSeekBar.setThumb(getResources().getDrawable(R.drawable.scrubber_control));
		}
		// Pink theme controls
		else if(theme == TypePrefs.THEME_PINK){
			mListView.getRootView().setBackgroundColor(getResources().getColor(R.color.pink_row_bg));
			mListView.setCacheColorHint(getResources().getColor(R.color.pink_row_bg));
		    mSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.pink_scrubber_progress));
		    mSeekBar.setThumb(getResources().getDrawable(R.drawable.pink_scrubber_control));
		}
		// Blue theme controls
		else if(theme == TypePrefs.THEME_BLUE){
			mListView.getRootView().setBackgroundColor(getResources().getColor(R.color.blue_row_bg));
			mListView.setCacheColorHint(getResources().getColor(R.color.blue_row_bg));
		    mSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.scrubber_progress));
		    mSeekBar.setThumb(getResources().getDrawable(R.drawable.scrubber_control));
		}

		return view;
	}
	
	@Override
	public void onDetach() {
		// Stop keeping the screen awake
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDetach();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.detail, menu);
	}


	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		if(menu != null){
		    // Asset entries hide edit, delete and copy. Database entries are always editable,
		    // deletable by admins or when unlocked, and copyable only by admins when a reference
		    // online id exists.
		    if(mQasidahId == 0){
		    	MenuItem item = menu.findItem(R.id.action_edit);
		    	if(item != null)
		    		item.setVisible(false);
		    	
		    	item = menu.findItem(R.id.action_delete);
		    	if(item != null)
		    		item.setVisible(false);

		    	item = menu.findItem(R.id.action_usethis);
		    	if(item != null)
		    		item.setVisible(false);
		    	
		    }else{
		    	MenuItem item = menu.findItem(R.id.action_edit);
		    	if(item != null)
		    		item.setVisible(true);
		    	
		    	item = menu.findItem(R.id.action_delete);
		    	if(item != null)
		    		item.setVisible(mAdmin | mCanBeDeleted);

		    	item = menu.findItem(R.id.action_usethis);
		    	if(item != null)
		    		item.setVisible(mAdmin && mReferenceQasidahId != null && mReferenceQasidahId.length() != 0);
		    }
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final MainActivity mainActivity = (MainActivity)getActivity();
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_delete:
	    		// Ask the user to confirm the deletion
	    		AlertDialog.Builder deleteQasidahDialog = new AlertDialog.Builder(mainActivity);
	    		deleteQasidahDialog.setTitle(R.string.str_delete_prompt);
	    		deleteQasidahDialog.setMessage(R.string.str_cant_undo);
	    		deleteQasidahDialog.setPositiveButton(R.string.str_delete, new DialogInterface.OnClickListener() {
	    			  public void onClick(DialogInterface dialog, int whichButton) {
	    					// Delete the Qasidah from the online database if an administrator
	    			  		boolean online = mainActivity.mAdmin && mainActivity.mCloud.deleteQasidah(mOnlineQasidahId, mApproved);

	    			  		// The local row is deleted whatever the online result was.
	    			  		if(mainActivity.mDatabase.deleteQasidah(mQasidahId)){
	    		    			// Clear the view on a large layout, otherwise go back
			    				if(mainActivity.mLargeLayout){
			    					// Resets the adapter and entry fields with id 0 before the
			    					// list is reloaded.
			    					loadQasidah(null, null, 0);
			    					mainActivity.reloadList();
			    				}
			    				else mainActivity.onBackPressed();

			    				Toast.makeText(mainActivity, R.string.str_deleted, Toast.LENGTH_SHORT).show();
			    			}
			    			else Toast.makeText(mainActivity, R.string.str_delete_fail, Toast.LENGTH_SHORT).show();

	    			  		// A failed online delete is told when its task finishes. The listener is set
	    			  		// after going back, where the list sets its own.
	    			  		if(online)
	    			  			mainActivity.mCloud.setOnTaskFinishedListener(new Cloud.OnTaskFinishedListener() {
	    			  				@Override
	    			  				public void onTaskFinished(Object obj) {
	    			  					mainActivity.mCloud.setOnTaskFinishedListener(null);
	    			  					// Any non-null result is treated as a failed online
	    			  					// delete.
	    			  					if(obj != null)
	    			  						Toast.makeText(mainActivity, R.string.str_delete_fail, Toast.LENGTH_SHORT).show();
	    			  				}
	    			  			});
	    			  }
	    			});

	    			deleteQasidahDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			  public void onClick(DialogInterface dialog, int whichButton) {
	    			  }
	    			});
	    			deleteQasidahDialog.create().show();

	            return true;
	        
	        case R.id.action_usethis:
	    		// Ask the user to confirm copying to the parent
	    		AlertDialog.Builder upgradeQasidahDialog = new AlertDialog.Builder(mainActivity);
	    		upgradeQasidahDialog.setTitle(R.string.str_copy_to_parent);
	    		upgradeQasidahDialog.setMessage(R.string.str_cant_undo);
	    		upgradeQasidahDialog.setPositiveButton(R.string.str_copy, new DialogInterface.OnClickListener() {
	    			  public void onClick(DialogInterface dialog, int whichButton) {
	    				  // Gets the parent Qasidah and stores this one's values under the parent's online id
	    				  TypeQasidahDatabase qdb = mainActivity.mDatabase.getQasidah(mQasidahId);
	    				  // Nothing is written when this entry or its parent is missing, or the
	    				  // parent has no online id.
	    				  if(qdb != null){
	    					  TypeQasidahDatabase qdbParent = mainActivity.mDatabase.getQasidah(qdb.ReferenceOnlineId);
	    					  if(qdbParent != null && qdbParent.OnlineId != null){
	    						  mainActivity.mDatabase.insertQasidah(0, qdbParent.OnlineId, qdb.TitleArab, qdb.TitleLatin, qdb.Data, qdb.Contributor, qdb.Source, qdb.AudioSource, qdb.AudioName, false, false, qdb.Locked, qdb.LastUpdated, qdbParent.ReferenceOnlineId );
	    					  }
	    				  }
	    			  }
	    			});

	    			upgradeQasidahDialog.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
	    			  public void onClick(DialogInterface dialog, int whichButton) {
	    			  }
	    			});
	    			upgradeQasidahDialog.create().show();

	            return true;

	        case R.id.action_edit:
	    		// If the last check was an hour or more ago, download the
	    		// Qasidah from the cloud before opening the editor.
	    		String lastUpdate = mainActivity.mDatabase.getLastChecked();
			    String curTime = QasidahDatabase.DateToAcsDate(null);
				Date dLastUpdate = QasidahDatabase.AcsDateToDate(lastUpdate);
				Date dCurTime = QasidahDatabase.AcsDateToDate(curTime);
				long diff = ((dCurTime.getTime() - dLastUpdate.getTime()) / 1000);
				diff /= 60;

				// The download also needs an online id and an unlocked entry; otherwise the editor
				// opens at once.
				if(mOnlineQasidahId != null && mOnlineQasidahId.length() != 0
				&& mCanBeDeleted
				&& diff >= 60){
		    		// The listener is set before starting the download. It clears itself and opens
		    		// the editor whatever result the download reports.
		    		mainActivity.mCloud.setOnTaskFinishedListener(new Cloud.OnTaskFinishedListener() {
						
						@Override
						public void onTaskFinished(Object obj) {
							mainActivity.mCloud.setOnTaskFinishedListener(null);
							mainActivity.loadEditor(mQasidahId);
						}
					});
	
					mainActivity.mCloud.downloadQasidah(false, mainActivity.mDatabase);
				}
				else mainActivity.loadEditor(mQasidahId);
				return true;

	        default:
	            return false;
	    }
	}
	

	public void loadQasidah(String titleLatin, String filename, long id){
		// Store the arguments if the fragment is not attached yet
		if(getActivity() == null){
	        Bundle args = new Bundle();
	        args.putString(Q_TITLE, titleLatin);
	        args.putString(Q_FILENAME, filename);
	        args.putLong(Q_ID, id);
	        this.setArguments(args);
	        // Title and id are kept for the database reload in onCreateView. The file name is kept
	        // only in the arguments, which onCreate passes to loadQasidah.
	        mQasidahTitle = titleLatin;
	        mQasidahId = id;
		}
		else{
		    mQasidahTitle = titleLatin;
		    mCurrentQasidah = filename;
		    // Fields from the previous entry are cleared first, so an entry never keeps another
		    // row's ids or delete right.
		    mCanBeDeleted = false;
		    mOnlineQasidahId = null;
		    mReferenceQasidahId = null;
		    mApproved = false;
		    
			mAdapter.reset();
	    	
			try{
				// Asset entries read filename plus ".txt" from the app assets as UTF-8, adding one
				// adapter line per text line.
				if(id == 0 && filename != null){
					BufferedReader reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(filename + ".txt"), "UTF-8"));
			
					String line;
					while ((line = reader.readLine()) != null) {
						mAdapter.insertData(line);
					}
					reader.close();
				}
				else{
					// Load the Qasidah from the database
					MainActivity mainActivity = (MainActivity)getActivity();
			    	TypeQasidahDatabase qdb = mainActivity.mDatabase.getQasidah(id);

			    	if(qdb != null && qdb.Data != null){
			    		// Database text is split on CRLF only; a lone LF stays inside a line.
			    		String[] splitdata = qdb.Data.split("\\r\\n");

			    		for(String line : splitdata)
			    			mAdapter.insertData(line);

			    		// Determine whether this Qasidah can be deleted
			    		// Only if the Qasidah in the editor is not Locked
			    		mCanBeDeleted = !qdb.Locked; 
			    		mCurrentQasidah = qdb.AudioName;
			    		
			    		mOnlineQasidahId = qdb.OnlineId;
			    		mReferenceQasidahId = qdb.ReferenceOnlineId;
			    		mApproved = qdb.Approved;

				        // Contributor, source and audio source each add a metadata row, in this
				        // order, only when non-empty.
				        if(qdb.Contributor != null && qdb.Contributor.length() != 0){
					        TypeQasidah qasidahContributor = new TypeQasidah();
				            qasidahContributor.Type = TypeQasidah.TYPE_METADATA;
				            qasidahContributor.Text1 = getString(R.string.contributor);
				            qasidahContributor.Text2 = qdb.Contributor;
				            mAdapter.insertItem(qasidahContributor);
				        }

				        if(qdb.Source != null && qdb.Source.length() != 0){
					        TypeQasidah qasidahContributor = new TypeQasidah();
				            qasidahContributor.Type = TypeQasidah.TYPE_METADATA;
				            qasidahContributor.Text1 = getString(R.string.qasidah_source);
				            qasidahContributor.Text2 = qdb.Source;
				            mAdapter.insertItem(qasidahContributor);
				        }

				        if(qdb.AudioSource != null && qdb.AudioSource.length() != 0){
					        TypeQasidah qasidahContributor = new TypeQasidah();
				            qasidahContributor.Type = TypeQasidah.TYPE_METADATA;
				            qasidahContributor.Text1 = getString(R.string.audio_source);
				            qasidahContributor.Text2 = qdb.AudioSource;
				            mAdapter.insertItem(qasidahContributor);
				        }

				        // Entries not yet uploaded get a notice: "changed" when an online id
				        // exists, otherwise "not uploaded".
				        if(!qdb.Uploaded){
					        TypeQasidah qasidahNotify = new TypeQasidah();
				            qasidahNotify.Type = TypeQasidah.TYPE_1COL;
				            qasidahNotify.Typeface = 0;

				            if(qdb.OnlineId != null && qdb.OnlineId.length() != 0)
				            	qasidahNotify.Text1 = getString(R.string.str_qasidah_changed);
				            else
				            	qasidahNotify.Text1 = getString(R.string.str_qasidah_not_uploaded);

				            mAdapter.insertItem(qasidahNotify);
				        }
				        
				        // The referenced notice is shown to admins only, matching the admin-only
				        // copy menu item.
				        if(qdb.ReferenceOnlineId != null && qdb.ReferenceOnlineId.length() != 0
				        && mainActivity.mAdmin){
					        TypeQasidah qasidahNotify = new TypeQasidah();
				            qasidahNotify.Type = TypeQasidah.TYPE_1COL;
				            qasidahNotify.Typeface = 0;
				            qasidahNotify.Text1 = getString(R.string.str_qasidah_referenced);
				            mAdapter.insertItem(qasidahNotify);
				        }
			    	}
				}
			}
			catch(IOException ex){
			}
			
			// mQasidahId is set after loading, so the menu refresh below sees the new id.
			mQasidahId = id;
			mAdapter.notifyDataSetChanged();
			getActivity().supportInvalidateOptionsMenu();
			// mListView is null before the first onCreateView.
			if(mListView != null)
				mListView.setSelection(0);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
        QasidahPlaybackService.QasidahBinder binder = (QasidahPlaybackService.QasidahBinder)service;
        mService = binder.getService();
        mBound = true;

        // The seek bar may not exist yet if the view has not been created
        if(mSeekBar != null)
        	mSeekBar.setMax(mService.getMax());
        // Registering here lets state and position callbacks reach this fragment even before the
        // view exists.
        mService.setOpusListener(position_onUpdate);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	    // Removes any foreground notification started by the playing state.
	    mService.stopForeground(true);
	    mService = null;
	    mBound = false;
	}
	

	/**
	 * With download true (the play button), an empty name or missing file shows a dialog. With
	 * false (after a finish or a download) it only opens an existing file. It returns true only
	 * when the file was opened and the bar resized.
	 */
	private boolean loadOpus(boolean download){
		boolean loaded = false;
	    SharedPreferences settings = getActivity().getSharedPreferences("qasida-prefs", 0);
		final String opusPath = settings.getString("audioLocation", Environment.getExternalStorageDirectory().toString())
								                       + "/jalnebex/qasidah";
		
		if(download){
			// No file name specified return immediate
			if(mCurrentQasidah == null || mCurrentQasidah.length() == 0){
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
	    		builder.setTitle(R.string.str_audio_unavailable);
	    		builder.setMessage(R.string.str_audio_unavailable_msg);
	    		builder.setNeutralButton(R.string.str_ok, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    			}
	    		});
	    		AlertDialog dialog = builder.create();
	    		dialog.show();
				return false;
			}
		}
		
		File opus_file = new File(opusPath, mCurrentQasidah);
	    	
		if(opus_file.exists()){
			// The bar's maximum is read after opening, so position units match the new file.
			mService.open(opus_file.getPath());
	    	mSeekBar.setMax(mService.getMax());
	    	loaded = true;
		}
		else{
			// Offer to download the missing Opus file
			if(download){
		    	// Creates the audio folder first, so the download has somewhere to write.
		    	File rootFolder = new File(opusPath);
		    	rootFolder.mkdirs();
	
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
	    		LayoutInflater inflater = getActivity().getLayoutInflater();
				
	    		builder.setView(inflater.inflate(R.layout.dialog_download, null));
	    		builder.setTitle(R.string.str_download_qasidah);
	    		builder.setMessage(R.string.str_download_qasidah_msg);
	    		builder.setPositiveButton(R.string.str_download, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				// The checkbox comes from the inflated dialog_download layout. When
	    				// checked, mCloud is asked to download all audio, not just this file.
	    				CheckBox chkDownloadAll = (CheckBox)((AlertDialog)dialog).findViewById(R.id.chkAll);
	    				initDownload(opusPath, chkDownloadAll.isChecked());
	    			}
	    		});
	    		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    			}
	    		});
	    		AlertDialog dialog = builder.create();
	    		dialog.show();
			}
		}
		return loaded;
	}
	
	/**
	 * A null result means the download succeeded. A String result is error text shown to the user.
	 */
	private Cloud.OnTaskFinishedListener mAudioDownloadFinishedListener = new Cloud.OnTaskFinishedListener() {
		
		@Override
		public void onTaskFinished(Object obj) {
			// The listener is cleared first, so later tasks reported by mCloud do not reach it.
			((MainActivity)getActivity()).mCloud.setOnTaskFinishedListener(null);
			final String exceptionMessage = (String)obj;
			
            if(exceptionMessage != null){
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        		builder.setTitle(R.string.str_download_error);
    			builder.setMessage(getString(R.string.str_error) + " " + exceptionMessage);
    			builder.setNeutralButton(R.string.str_ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    				}
    			});
    			AlertDialog dialog = builder.create();
    			dialog.show();
            }
            
            // Try to play the downloaded file
            if(loadOpus(false) && mBound)
		    	mService.play();
            else if(exceptionMessage == null){
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        		builder.setTitle(R.string.str_audio_unavailable);
    			builder.setMessage(R.string.str_audio_unavailable_msg);
    			builder.setNeutralButton(R.string.str_ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    				}
    			});
    			AlertDialog dialog = builder.create();
    			dialog.show();
            }
		}
	};

	/**
	 * Sets the shared mCloud listener before starting, so the finish reaches
	 * mAudioDownloadFinishedListener. Any later setOnTaskFinishedListener call before then
	 * replaces it.
	 */
	private void initDownload(String opusPath, boolean downloadAll){
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.mCloud.setOnTaskFinishedListener(mAudioDownloadFinishedListener);
		mainActivity.mCloud.downloadAudio(opusPath, downloadAll, mCurrentQasidah);
	}
}
