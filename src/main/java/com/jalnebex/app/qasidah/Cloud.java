/*
 * A retained fragment that runs the app's cloud work on AsyncTasks: it pulls qasidah records into
 * a local QasidahDatabase, uploads and deletes records online, and downloads audio files into a
 * folder. Each task shows a progress dialog in onPreExecute and makes its network calls through
 * the one shared ACSClient in doInBackground. It then dismisses the dialog and hands its result to
 * the listener: null on success, otherwise an error string, or the parsed item for uploads. The
 * dialog settings are kept in the mPb fields so that recreateProgressIfNeeded can rebuild the
 * dialog after setActivity attaches a new activity. downloadBoth chains a qasidah update into an
 * audio download through a one-shot internal listener.
 */
package com.jalnebex.app.qasidah;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.solroro.cloud.sdk.ACSClient;
import com.solroro.cloud.sdk.ACSClientError;
import com.solroro.cloud.sdk.CCMeta;
import com.solroro.cloud.sdk.CCRequestMethod;
import com.solroro.cloud.sdk.CCResponse;
import com.jalnebex.app.qasidah.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// CLOUD FRAGMENT FOR HANDLING ALL CLOUD RELATED

public class Cloud extends Fragment{

	/**
	 * Callback run on the UI thread from each task's onPostExecute. Result is null on success and
	 * an error string on failure; an upload instead delivers a TypeQasidahDatabase item.
	 */
	public interface OnTaskFinishedListener {
		public void onTaskFinished( Object Result );
	}

	/**
	 * Listener set by the host; every task reports its result here.
	 */
	private OnTaskFinishedListener mListener;
	/**
	 * One-shot listener used only by downloadBoth. The two qasidah download tasks call it after
	 * mListener, and it clears itself when it fires.
	 */
	private OnTaskFinishedListener mInternalListener;
	
	/**
	 * Host activity that dialogs are built against. While it is null no dialog exists, but the mPb
	 * fields keep recording the state.
	 */
	private Activity mActivity;

	// PROGRESS ***
	private ProgressDialog mProgressDialog;
	
	/**
	 * Last title and message, kept as resolved strings so a rebuilt dialog shows the same text.
	 */
	private String mPbMessage;
	private String mPbTitle;

	/**
	 * A ProgressDialog style constant, e.g. STYLE_HORIZONTAL for audio downloads or STYLE_SPINNER
	 * for record tasks.
	 */
	private int mPbStyle;

	private boolean mPbIndeterminate;
	private boolean mPbCancelable;

	/**
	 * Current and maximum progress; they are applied to the dialog only while mPbIndeterminate is
	 * false.
	 */
	private int mPbProgress;
	private int mPbProgressMax;
	
	/**
	 * True while a task wants the dialog on screen. recreateProgressIfNeeded shows a rebuilt
	 * dialog only when this is set, and both destroyProgressBar and the cancel listener clear it.
	 */
	private boolean mPbShowing;

	/**
	 * Most recently started audio task, kept so the dialog's cancel listener can stop it.
	 */
	private DownloadAudioTask mDownloadAudioTask;

	// NETWORK ***
	private ACSClient mACS;
	
	/**
	 * Public adapter whose context setActivity repoints at each new activity.
	 */
	public AdapterQasidahList mQasidahListAdapter;

	public Cloud() {
		mACS = new ACSClient( "YOUR_ACS_APP_KEY" );
		
		// Retaining the instance keeps this fragment, its running tasks and its fields alive
		// across configuration changes, so setActivity must be used to attach the new activity.
		this.setRetainInstance(true);
		
		mQasidahListAdapter = new AdapterQasidahList();
	}

	// ==================================================================================== //
	// CLOUD CALLBACK LISTENER
	
	public void setOnTaskFinishedListener( OnTaskFinishedListener Listener ){
		this.mListener = Listener;
	}
	
	/**
	 * Call this whenever the host activity changes. The dialog bound to the old window is
	 * dismissed, and a new one is built from the saved mPb fields; it is shown only if a task is
	 * still running.
	 */
	public void setActivity( Activity Activity ){
		if (this.mProgressDialog != null) {
            this.mProgressDialog.dismiss();
            this.mProgressDialog = null;
		}
		
		this.mQasidahListAdapter.setContext( Activity );
		this.mActivity = Activity;
		
		this.recreateProgressIfNeeded();
	}


	/**
	 * Start of a task's dialog. Title and Message are string resource ids. Any old dialog is
	 * dropped, and its dismiss may throw if its window is already gone, which is ignored. The flag
	 * is set to showing before updateProgressBar, so the dialog that gets built is displayed.
	 */
	private void createProgressBar(int Title, int Message, int Style, boolean Indeterminate, boolean Cancelable, int ProgressCur, int ProgressMax) {
		if (this.mProgressDialog != null){
			try{
				this.mProgressDialog.dismiss();
			}catch(Exception ignored){}
		}
		// Nulling the field forces recreateProgressIfNeeded to build a fresh dialog from the new
		// settings.
		this.mProgressDialog = null;
		
		this.mPbShowing = true;
		
		this.updateProgressBar( Title, Message, Style, Indeterminate, Cancelable, ProgressCur, ProgressMax );
	}

	/**
	 * End of a task's dialog. mPbShowing is cleared before the dismiss, so a later setActivity
	 * during an idle period builds the dialog without showing it.
	 */
	private void destroyProgressBar() {
		this.recreateProgressIfNeeded();
		
		this.mPbShowing = false;
		
		if (this.mProgressDialog != null){
			try{
				this.mProgressDialog.dismiss();
			}catch(Exception ignored){}
			this.mProgressDialog = null;
		}
	}

	/**
	 * Records every setting first, so the values survive while no activity is attached.
	 * recreateProgressIfNeeded then builds a dialog from them if one is missing, and any existing
	 * dialog gets the same values applied.
	 */
	private void updateProgressBar(int Title, int Message, int Style, boolean Indeterminate, boolean Cancelable, int ProgressCur, int ProgressMax) {
		this.mPbTitle = getString(Title);
		this.mPbMessage = getString(Message);
		this.mPbStyle = Style;
		this.mPbIndeterminate = Indeterminate;
		this.mPbCancelable = Cancelable;
		this.mPbProgress = ProgressCur;
		this.mPbProgressMax = ProgressMax;

		this.recreateProgressIfNeeded();

		if (this.mProgressDialog != null) {
			this.mProgressDialog.setTitle(this.mPbTitle);
			this.mProgressDialog.setMessage(this.mPbMessage);
			this.mProgressDialog.setProgressStyle( this.mPbStyle );
			this.mProgressDialog.setIndeterminate(this.mPbIndeterminate);
			this.mProgressDialog.setCancelable(this.mPbCancelable);

			// Max and progress are meaningful only in determinate mode, matching the rule used in
			// recreateProgressIfNeeded.
			if (!this.mPbIndeterminate) {
				this.mProgressDialog.setMax(this.mPbProgressMax);
				this.mProgressDialog.setProgress(this.mPbProgress);
			}
		}
	}

	/**
	 * Called from onProgressUpdate. It switches the dialog to determinate mode as soon as a real
	 * byte count is known.
	 */
	private void updateProgressBarProgress(int ProgressCur, int ProgressMax) {
		this.recreateProgressIfNeeded();

		this.mPbProgress = ProgressCur;
		this.mPbProgressMax = ProgressMax;
		this.mPbIndeterminate = false;

		if (this.mProgressDialog != null) {
			this.mProgressDialog.setIndeterminate(this.mPbIndeterminate);
			this.mProgressDialog.setMax(this.mPbProgressMax);
			this.mProgressDialog.setProgress(this.mPbProgress);
		}
	}

	/**
	 * Overload for a message given as a resource id.
	 */
	private void updateProgressBarText(int Title, int Message) {
		this.recreateProgressIfNeeded();

		this.mPbTitle = getString(Title);
		this.mPbMessage = getString(Message);

		if (this.mProgressDialog != null) {
			this.mProgressDialog.setTitle(this.mPbTitle);
			this.mProgressDialog.setMessage(this.mPbMessage);
		}
	}

	/**
	 * Overload for a message built at runtime, such as the file name and size line that
	 * onProgressUpdate composes.
	 */
	private void updateProgressBarText(int Title, String Message) {
		this.recreateProgressIfNeeded();

		this.mPbTitle = getString(Title);
		this.mPbMessage = Message;

		if (this.mProgressDialog != null) {
			this.mProgressDialog.setTitle(this.mPbTitle);
			this.mProgressDialog.setMessage(this.mPbMessage);
		}
	}

	/**
	 * Builds a dialog only when none exists and an activity is attached, copying every saved
	 * setting onto it. Turning off cancel-on-touch-outside leaves the back key, when mPbCancelable
	 * is true, as the only way to fire mCancelTaskListener.
	 */
	private void recreateProgressIfNeeded() {

		if (this.mProgressDialog == null && this.mActivity != null) {
			this.mProgressDialog = new ProgressDialog( this.mActivity );
            this.mProgressDialog.setTitle(this.mPbTitle);
            this.mProgressDialog.setMessage(this.mPbMessage);
            this.mProgressDialog.setProgressStyle( this.mPbStyle );
            this.mProgressDialog.setIndeterminate(this.mPbIndeterminate);
            this.mProgressDialog.setCancelable(this.mPbCancelable);
            
			if (!this.mPbIndeterminate) {
				this.mProgressDialog.setMax(this.mPbProgressMax);
				this.mProgressDialog.setProgress(this.mPbProgress);
			}

			this.mProgressDialog.setOnCancelListener( this.mCancelTaskListener );
			this.mProgressDialog.setCanceledOnTouchOutside( false );
			
			if ( this.mPbShowing )
				this.mProgressDialog.show();

		}
	}

	// CANCEL TASK 
	private DialogInterface.OnCancelListener mCancelTaskListener = new DialogInterface.OnCancelListener() {
		// Only the audio task is cancelled here, with interruption allowed. For the other tasks
		// the work goes on and only the dialog goes away.
		@Override public void onCancel( DialogInterface Dialog ) {

			if ( Cloud.this.mDownloadAudioTask != null ){
				Cloud.this.mDownloadAudioTask.cancel( true );
			}
			
			// Make sure dialog cleared
			Cloud.this.mPbShowing = false;
		}
	};

	// Downloads the qasidah list first, then all audio files.
	public boolean downloadBoth( final String opusPath, final QasidahDatabase QasidahDatabase ){

		// Runs when the qasidah update task finishes, whether it succeeded or failed.
		this.mInternalListener = new OnTaskFinishedListener(){
			public void onTaskFinished( Object Result ) {
				
				// Clearing this first keeps any later qasidah task from starting another audio
				// download.
				Cloud.this.mInternalListener = null; // Kill internal listener
				
				// Start downloading audio whether the qasidah update succeeded or not
				Cloud.this.mDownloadAudioTask = Cloud.this.new DownloadAudioTask();
				// The non-null empty second parameter selects download-all mode; the third
				// parameter is not read in that mode.
				Cloud.this.mDownloadAudioTask.execute( opusPath, "", "" );
			}	
		};
		
		// Passing false makes DownloadQasidahTask add the approved:true filter, so only approved
		// records are fetched.
		this.downloadQasidah( false, QasidahDatabase );

        // Returns before any work completes; results arrive through the listeners.
        return true;
	}

	/**
	 * Example: with isDownloadAllAudio false, params[1] is null, so doInBackground queries the
	 * single file whose name equals QasidahName at the preferred bitrate.
	 */
	public boolean downloadAudio( final String opusPath, boolean isDownloadAllAudio, String QasidahName ){
		// A non-null second parameter marks "download all"
		this.mDownloadAudioTask = Cloud.this.new DownloadAudioTask();
		this.mDownloadAudioTask.execute( opusPath, isDownloadAllAudio ? "" : null, QasidahName );
		
        return true;
	}
	
	
	
	/**
	 * Parameters are the audio root folder, the mode flag (non-null means all files) and the
	 * qasidah name. The result is null on success or a readable error message.
	 */
	private class DownloadAudioTask extends AsyncTask<String, Object, String> 
	{
		
		/**
		 * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling
		 * folder from matching. Example: with a root of /x/audio, the name "../a.opus" resolves to
		 * /x/a.opus, which does not start with "/x/audio/", so the entry is skipped.
		 */
		private boolean isInsideFolder( File folder, File file ) throws IOException {
			String base = folder.getCanonicalPath();
			if ( !base.endsWith( File.separator ) ) base = base + File.separator;
			return file.getCanonicalPath().startsWith( base );
		}
		
		/**
		 * Walks the "files" array of one query response. Every processed entry that resolves
		 * inside opusRoot and is not already on disk is streamed from its url into a file of the
		 * same name. Returns null or an error message.
		 */
		private String downloadAudio( String opusRoot, JSONObject responseJSON, boolean IsDownloadAllAudio ){
			
			HttpURLConnection connection = null;
			OutputStream output = null;
			InputStream input = null;
			// Names the entry being handled; on failure the finally block deletes
			// opusRoot/currentFile.
			String currentFile ="";
			
			boolean fail = false;
			String result = null;
			
			try{
				JSONObject fileEntry = null;
				JSONArray items = responseJSON.getJSONArray("files");
				
				for ( int g=0; g<items.length(); g++ ){
					
					fileEntry = items.getJSONObject(g);
					
					// Files not yet processed on the server are skipped in all-files mode. In
					// single mode they abort with a message that the link isn't ready.
					if ( fileEntry.getBoolean( "processed" ) != true ){
						if ( IsDownloadAllAudio ){
							// Ignore and continue
							continue;
						}else{
							// This is caught by the generic Exception handler below, and its
							// message becomes the result.
							throw new Exception( getString( R.string.str_link_not_ready ) ); 
						}
					}
					
					String fileName = fileEntry.getString( "name" );
					
					// Skip names that resolve outside the audio folder
					File opusOut = new File( opusRoot + "/" + fileName );
					// Skipped entries leave currentFile unchanged.
					if ( !isInsideFolder( new File( opusRoot + "/" ), opusOut ) ) continue;
					
					currentFile = fileName;
					
					// Skip to next file if already exists
					if ( opusOut.exists() ) continue;
					
					// Download it
					URL url = new URL( fileEntry.getString( "url" ) );
					// The connection is reopened for each file and released at the end of its
					// iteration.
					connection = (HttpURLConnection)url.openConnection();
					connection.connect();
					
					if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
		                 
						connection.disconnect();
						if ( IsDownloadAllAudio ){
							// Ignore and continue
							continue;
						}else{
							// Stop without reporting an error
							break;
						}
					}
		
		            // getContentLength gives -1 when the server sends no length; progress is then
		            // not published for this file.
		            int fileLength = connection.getContentLength();
		 
		            // download the file
		            input = connection.getInputStream();
		            // Opens the same path that opusOut checked, creating or truncating the file.
		            output = new FileOutputStream( opusRoot +"/"+fileEntry.getString( "name" ) );
		 
		            // Reads in 4 KB chunks. total is a long, but it is cast to int when published.
		            byte data[] = new byte[4096];
		            long total = 0;
		            int count;
		            
		            while ((count = input.read(data)) != -1) {
		            	
		            	// check if the task has been cancelled
		                if (isCancelled()) {
		                	
		                    // Close the streams and delete the partial file.
							input.close();
							// output is nulled so the finally block does not close it again. After
							// cancel(), AsyncTask delivers to onCancelled instead of
							// onPostExecute, so this null never reaches the listeners.
							output.close();
							output = null;
		                    
		                	File partialFile = new File( opusRoot + "/" + currentFile );
		                	partialFile.delete();
		                    
		                    return null;
		                }
		            	
		                total += count;
		                
		                // Example: a 10000-byte file read in 4096-byte chunks publishes 4096, 8192
		                // and 10000 against a max of 10000.
		                if ( fileLength > 0 ) // only if total length is known
		                    publishProgress( (int) total, fileLength, fileEntry.getString( "name" ) );
		                
		                output.write(data, 0, count);
		            }
		            // Each file's streams and connection are released before the next one.
		            output.close();
		            // Closing output here flushes the finished file before the next entry starts.
		            output = null;
		            input.close();
		            connection.disconnect();
					
				}

			} catch (MalformedURLException e) {
                // MalformedURLException extends IOException, so this catch must stay ahead of the
                // IOException one to keep its own message.
                fail = true;
				result = getString( R.string.str_err_malformed_url );
			} catch (IOException e) {
                fail = true;
                result = getString( R.string.str_err_io );
			} catch ( Exception e ){
                fail = true;
                // JSONException and the exceptions thrown above end up here, and their message
                // becomes the result.
                result = e.getMessage();
			} finally {
				
				// Runs on every exit, so the last connection is always released.
				if (connection != null)
					connection.disconnect();
				
	            try {
	                if (output != null)
	                    output.close();
	                if (input != null)
	                    input.close();
	            }
	            catch (IOException ignored) { }

	            // Delete file if download fail
	            if ( fail ){
					// Removing the partial file matters because the exists() check would otherwise
					// skip it on every later run, leaving a truncated file in place.
					File partialFile = new File( opusRoot + "/" + currentFile );
					partialFile.delete();
	            }
			}
			
			// Null means every entry was stored, skipped, or that a single-mode download stopped
			// on a non-200 response.
			return result;
		}
		
		@Override protected void onPreExecute(){
			
			super.onPreExecute();
			
			// The dialog starts indeterminate, and cancelable, until the first chunk reports a
			// known length.
			Cloud.this.createProgressBar( R.string.str_downloading, R.string.str_downloading_init, ProgressDialog.STYLE_HORIZONTAL, true, true, 0, 0 );
		}
		
		/**
		 * Builds a files query from the preferred bitrate and either the single name or
		 * page-by-page listing, then passes each response to downloadAudio.
		 */
		@Override protected String doInBackground( String... params ){
			
			boolean fail = false;
			String result = null;
			
			String opusRoot = params[0];
			// The return value of mkdirs is ignored; a missing folder surfaces later as an
			// IOException from FileOutputStream.
			new File( opusRoot ).mkdirs();
			
			try{
				
				// Query the file urls, then download each file that isn't already stored locally
				boolean isDownloadAll = params[1] != null ? true : false;
				String selectedQasidah = params[2];
				
				Map<String, Object> query = new HashMap<String, Object>();
				CCResponse response = null;
				// quote() wraps and escapes the name so it can be spliced into the where JSON.
				// String.valueOf turns a null name into the text "null".
				String selector = JSONObject.quote( String.valueOf( selectedQasidah ) );
				
				int desiredQuality = TypePrefs.BITRATE_16;
		        
				SharedPreferences Preferences = Cloud.this.getActivity().getSharedPreferences( "qasida-prefs", Activity.MODE_PRIVATE );
				desiredQuality = Preferences.getInt("audioBitrate", TypePrefs.BITRATE_16);
				
		        // The stored preference is passed through TypePrefs.IndexToBitrate before it is
		        // used in the query.
		        desiredQuality = TypePrefs.IndexToBitrate( desiredQuality );
				
				if ( !isDownloadAll ){
					// Example: for the name Burdah and a converted bitrate of 32, the where clause
					// is {"name":"Burdah","bitrate":32}.
					query.put( "where", "{\"name\":" + selector + "," + "\"bitrate\"" + ":" + desiredQuality + "}" );
			        response = mACS.sendRequest( "files/query.json", CCRequestMethod.GET, query );
				} else{
					
					// LOOP UNTIL PAGES FINISHED
					int Page = 1; final int PER_PAGE = 25;
					
			        // All-files mode filters only by bitrate and asks for 25 entries per page.
			        query.put( "where",  "{\"bitrate\":"+ desiredQuality + "}" );
			        query.put( "per_page", String.valueOf( PER_PAGE ) );
			        
			        while (true) {
			        	query.put( "page", String.valueOf( Page ) );
			        	response = mACS.sendRequest( "files/query.json", CCRequestMethod.GET, query );
			        	
			        	// Per-page failures are ignored
			        	this.downloadAudio( opusRoot, response.getResponseData(), isDownloadAll );
			        	
			        	// Example: with getTotalPages() equal to 3, pages 1, 2 and 3 are fetched,
			        	// and Page 4 then exceeds 3 and ends the loop. Page 1 is always fetched at
			        	// least once.
			        	Page++;
			        	
			        	if ( Page > response.getMeta().getPagination().getTotalPages() ){
			        		// END
			        		break;
			        	}
					}
        			
					// All-files mode reports success even when individual files or pages failed.
					return null;
				}
				
				// The assignment inside the condition stores downloadAudio's message in result and
				// sets fail when that message is non-null.
				if ( fail = ( ( result = this.downloadAudio( opusRoot, response.getResponseData(), isDownloadAll ) ) != null ) ){
					return result;
				}
				
				return null; // SUCCESS

			} catch (MalformedURLException e) {
                // Kept ahead of IOException for the same subclass reason as in downloadAudio.
                fail = true;
				result = getString( R.string.str_err_malformed_url );
			} catch (IOException e) {
                fail = true;
                result = getString( R.string.str_err_io );
			} catch ( ACSClientError e ){
                fail = true;
                // Errors raised by ACSClient.sendRequest get a generic ACS message.
                result = getString( R.string.str_err_acs );
			} catch ( Exception e ){
                fail = true;
                result = e.getMessage();
			}
			
			return result;
		}
		
		@Override protected void onPostExecute( String Result ) 
		{
			// Destroy
			Cloud.this.destroyProgressBar();
			
			// Process
			if ( Cloud.this.mListener != null ) Cloud.this.mListener.onTaskFinished( Result );
			
			super.onPostExecute(Result);
		}

		@Override protected void onProgressUpdate( Object... values) {

			// The order matches publishProgress: bytes so far, total length, file name.
			int progress = ( (Integer) values[0] ).intValue();
			int max = ( (Integer) values[1] ).intValue();
			String fileNameDownloaded = (String) values[2];
			
			// The size shown is the whole file length, formatted by StorageUtils.
			String sizeDesc = " (" + StorageUtils.humanReadableByteCount( max, true) + ")";
			
			Cloud.this.updateProgressBarProgress( progress, max );
			Cloud.this.updateProgressBarText( R.string.str_downloading, getString( R.string.str_downloading_saving ) + " \"" + fileNameDownloaded + "\"" + sizeDesc );

			
			super.onProgressUpdate( values );
		}
	}


	// QASIDAH DELETE
	
	public boolean deleteQasidah( String OnlineId, Boolean IsApproved ){
		// An empty or null id starts no task and returns false, so the listener is never called in
		// that case.
		if ( OnlineId == null || OnlineId.length() == 0 ) return false;
		
		DeleteQasidahTask DeleteQasidahTask = this.new DeleteQasidahTask();
		
		// IsApproved decides whether the record is flagged as deleted or removed outright.
		DeleteQasidahTask.execute( OnlineId, IsApproved );
		
		return true;
	}
	
	/**
	 * Logs in, then deletes or flags the record. The result is null on success or the exception's
	 * toString text on failure.
	 */
	private class DeleteQasidahTask extends AsyncTask<Object, Object, Object> 
	{
		@Override protected void onPreExecute() 
		{
	
			Cloud.this.createProgressBar( R.string.str_deleting, R.string.str_deleting_msg, ProgressDialog.STYLE_SPINNER, true, true, 0, 0 );
			
			super.onPreExecute();
		}
		
		@Override protected void onPostExecute( Object Result ) 
		{
			Cloud.this.destroyProgressBar();

			// Result is null on success, else the error message.
			if ( Cloud.this.mListener != null ) Cloud.this.mListener.onTaskFinished( Result );

			super.onPostExecute(Result);
		}
		
		@Override protected Object doInBackground(Object... params) 
		{
			Map<String, Object> data = new HashMap<String, Object>();
			JSONObject field = new JSONObject();
			Object result = null;
			
			String OnlineId = (String) params[0];
			Boolean DeleteApproved = (Boolean) params[1];
			
			try 
			{
				data.put( "login", "YOUR_ACS_LOGIN" );
		        data.put( "password", "YOUR_ACS_PASSWORD" );

				CCResponse response = null;
		        CCMeta meta = null;
		        
				// login
				response = mACS.sendRequest( "users/login.json", CCRequestMethod.POST, data );
				meta = response.getMeta();
				
				// The login counts only when the status is ok, the code is 200 and the method is
				// loginUser; anything else reports that no connection could be made.
				if ( "ok".equals( meta.getStatus() ) && meta.getCode() == 200 && "loginUser".equals( meta.getMethod() ) ) 
				{
					data.clear();
					
					// now do query
					data.put( "id", OnlineId );
					
					// Approved ones are only marked as deleted
					if ( DeleteApproved ){
						// Approved records stay online with deleted=true. When DownloadQasidahTask
						// later pulls that record, it sees the flag and removes the local copy.
						field.put( "deleted", true );
				        data.put( "fields", field.toString() );
				        
				        // now do query
						response = mACS.sendRequest( "objects/qasidah/update.json", CCRequestMethod.PUT, data );
						meta = response.getMeta();
						
						// A 400 response with "invalid object id" means the record is already gone
						// online, so it counts as success and returns null.
						if (meta.getCode() == 400 && ( meta.getMessage().contains("invalid object id") ) ){
							return result; // Object doesn't exist online, treat as deleted
						}
					} else{
						// Unapproved records are removed outright.
						response = mACS.sendRequest( "objects/qasidah/delete.json", CCRequestMethod.DELETE, data );
						meta = response.getMeta();

						if (meta.getCode() == 400 && ( meta.getMessage().contains("invalid object id") ) ){
							return result; // Object doesn't exist online, treat as deleted
						}
					}
					
					if ( "ok".equals( meta.getStatus() ) && meta.getCode() == 200 ) 
					{
						return result; // NULL SUCCESS
					}else{
						throw new Exception( getString( R.string.str_delete_fail ) );
					}
				}else{
					throw new Exception( getString( R.string.str_err_unable_to_connect ) );
				}

			} 
			catch ( JSONException e )
			{
				// Failures report the exception's toString, which is the class name plus message,
				// not just the message as in the audio task.
				result = e.toString();
			}
			catch ( ACSClientError e ) {
				result = e.toString();
			} 
			catch (IOException e) {
				result = e.toString();
			}
			catch ( Exception e ){
				result = e.toString();
			}
			
			return result;
		}
	}
	
	
	
	// DOWNLOAD QASIDAH
	public void downloadQasidah( Boolean DoAllUpdate, QasidahDatabase QasidahDatabase ){
		// DoAllUpdate true fetches every changed record; false fetches only approved ones.
		DownloadQasidahTask DownloadQasidahTask = this.new DownloadQasidahTask();
		
		DownloadQasidahTask.execute( DoAllUpdate, QasidahDatabase );
	}
	
	// DOWNLOAD QASIDAH ONE ONLY
	public void downloadQasidah( String QasidahOnlineId, QasidahDatabase QasidahDatabase ){
		// Overload that refreshes the single record with this online id.
		DownloadOneQasidahTask DownloadOneQasidahTask = this.new DownloadOneQasidahTask();
		
		DownloadOneQasidahTask.execute( QasidahOnlineId, QasidahDatabase );
	}
	
	/**
	 * Fetches one record by id and stores it, or deletes it locally if it is flagged deleted. The
	 * result is null or the exception's toString text.
	 */
	private class DownloadOneQasidahTask extends AsyncTask<Object, Object, Object> 
	{
		@Override protected void onPreExecute() 
		{
			Cloud.this.createProgressBar( R.string.str_updating, R.string.str_updating_msg, ProgressDialog.STYLE_SPINNER, true, true, 0, 0 );
			
			super.onPreExecute();
		}
		
		@Override protected void onPostExecute( Object Result ) 
		{
			Cloud.this.destroyProgressBar();
			
			// Process
			if ( Cloud.this.mListener != null ) Cloud.this.mListener.onTaskFinished( Result );
			
			// Also fires the downloadBoth listener if one is pending, which would start an audio
			// download.
			if ( Cloud.this.mInternalListener != null ) Cloud.this.mInternalListener.onTaskFinished( Result );
			
			super.onPostExecute(Result);
		}
		
		@Override protected Object doInBackground(Object... params) 
		{
			Map<String, Object> data = new HashMap<String, Object>();
			boolean fail = false;
			Object result = null;
			
			String OnlineId = (String) params[0];
			QasidahDatabase QasidahDatabase = (QasidahDatabase) params[1];
			
			String serverTime = QasidahDatabase.BEGINNING_OF_DATE;
			
			try 
			{
				data.put( "login", "YOUR_ACS_LOGIN" );
		        data.put( "password", "YOUR_ACS_PASSWORD" );

				CCResponse response = null;
		        CCMeta meta = null;

				// Login for the record tasks checks only the ok status and code 200, not the
				// method name.
				response = mACS.sendRequest( "users/login.json", CCRequestMethod.POST, data, true );
				meta = response.getMeta();
				
				if ( "ok".equals( meta.getStatus() ) && meta.getCode() == 200 ) 
				{
					data.clear();
							
					// Touch the servertime object to get the server's time from UPDATED_AT
			        
					data.put( "id", "537f39732c2e99082b0a2b8c" ); // Time id
					// Writing a dummy field makes the server refresh the object's updated_at,
					// which then serves as the server's clock.
					data.put( "fields", "{\"none\":true}" );
					
					response = mACS.sendRequest( "objects/servertime/update.json", CCRequestMethod.PUT, data );
					meta = response.getMeta();
					
					if ( "ok".equals( meta.getStatus() ) && meta.getCode() == 200 ) 
					{
						data.clear();
						
						// UPDATED AT IS SERVER TIME ACCORDING TO SERVER!!!
						JSONObject timeData = response.getResponseData();
						JSONArray timeObjects = timeData.getJSONArray( "servertime" );
						
						// If several objects come back, the last one's updated_at is kept.
						for ( int g=0; g<timeObjects.length(); g++ ){
							JSONObject timeObject = timeObjects.getJSONObject( g );
							serverTime = timeObject.getString("updated_at");
						}
						
						JSONObject query = new JSONObject();
						// Query matching the one online id.
						query.put( "id", OnlineId );
					      
						data.put( "where", query.toString() );
				        
				        response = mACS.sendRequest( "objects/qasidah/query.json", CCRequestMethod.GET, data );
				        meta = response.getMeta();
				        
				        if ( "ok".equals( meta.getStatus() ) && meta.getCode() == 200 ) 
				        {
				        	JSONObject responseData = response.getResponseData();
				        	JSONArray QasidahArray = responseData.getJSONArray( "qasidah" );
				        	
							// INSERT TO DATABASE
							int g = 0;
							if ( QasidahArray != null ) {
								JSONObject json_data = null;
								
								// Optional fields fall back to an empty string or false. A missing
								// id or updated_at throws JSONException, which aborts the
								// remaining records and fails the task.
								for ( g=0; g<QasidahArray.length(); g++ ){
									json_data = QasidahArray.getJSONObject( g );
									TypeQasidahDatabase item = new TypeQasidahDatabase();
									
									item.OnlineId = json_data.getString( "id" );
									
									try{
										item.Data = json_data.getString( "data" );
									}catch( JSONException e ){
										item.Data = "";
									}
									try{
										item.Source = json_data.getString( "source" );
									}catch( JSONException e ){
										item.Source = "";
									}
									try{
										item.AudioName = json_data.getString( "audio_name" );
									}catch( JSONException e ){
										item.AudioName = "";
									}
									try{
										item.AudioSource = json_data.getString( "audio_source" );
									}catch( JSONException e ){
										item.AudioSource = "";
									}
									try{
										item.Contributor = json_data.getString( "contributor" );
									}catch( JSONException e ){
										item.Contributor = "";
									}
									try{
										item.ReferenceOnlineId = json_data.getString( "reference_id" );
									}catch( JSONException e ){
										item.ReferenceOnlineId = "";
									}
									try{
										item.Approved = json_data.getBoolean( "approved" );
									}catch( JSONException e ){
										item.Approved = false;
									}
									boolean deleted;
									try{
										deleted = json_data.getBoolean( "deleted" );
									}catch( JSONException e ){
										deleted = false;
									}
			
									// Converts the server's date string into the form
									// QasidahDatabase stores.
									item.LastUpdated = QasidahDatabase.AcsDateToDate( json_data.getString( "updated_at" ) );
									
									// Titles come from the record's data; when getTitleFromData
									// returns null, both titles keep their default.
									String[] title = QasidahDatabase.getTitleFromData( item.Data );
									if ( title != null ){
										item.TitleArab = title[0];
										item.TitleLatin = title[1];
									}
									
									if ( ! deleted ){
										QasidahDatabase.insertQasidah( 0, item.OnlineId, item.TitleArab, item.TitleLatin, item.Data
												, item.Contributor, item.Source, item.AudioSource, item.AudioName, item.Approved, true, true, item.LastUpdated, item.ReferenceOnlineId );
									}else{
										// Deleted online, remove from local database
										QasidahDatabase.deleteQasidah( item.OnlineId );
									}
								}
							}
							
						}else{
							throw new Exception( getString( R.string.str_err_downloading_fail ) );
						}
						
					}else{
						throw new Exception( getString( R.string.str_err_unable_to_get_servertime ) );
					}

				}else{
					throw new Exception( getString( R.string.str_err_unable_to_connect ) );
				}

			} 
			catch ( JSONException e )
			{
				result = e.toString();
				fail = true;
			}
			catch ( ACSClientError e ) {
				result = e.toString();
				fail = true;
			} 
			catch (IOException e) {
				result = e.toString();
				fail = true;
			}
			catch ( Exception e ){
				result = e.toString();
				fail = true;
			}
			
			// The last-checked time stays: it belongs to the full update, which this one qasidah skips.
			return result;
		}
	}
	
	/**
	 * Incremental sync: it pulls every record changed since the stored last-checked time, a page
	 * at a time, and applies inserts and deletes to the local database. On success it advances the
	 * last-checked time to the server's clock.
	 */
	private class DownloadQasidahTask extends AsyncTask<Object, Object, Object> 
	{
		@Override protected void onPreExecute() 
		{
			Cloud.this.createProgressBar( R.string.str_updating, R.string.str_updating_msg, ProgressDialog.STYLE_SPINNER, true, true, 0, 0 );
			
			super.onPreExecute();
		}
		
		@Override protected void onPostExecute( Object Result ) 
		{
			Cloud.this.destroyProgressBar();
			
			// Process
			if ( Cloud.this.mListener != null ) Cloud.this.mListener.onTaskFinished( Result );
			
			if ( Cloud.this.mInternalListener != null ) Cloud.this.mInternalListener.onTaskFinished( Result );
			
			super.onPostExecute(Result);
		}
		
		@Override protected Object doInBackground(Object... params) 
		{
			Map<String, Object> data = new HashMap<String, Object>();
			
			// Page size; it is also used below to detect the last page.
			int PerPage = 10;
			int CurrentPage = 1;
			
			Boolean isDownloadAll = (Boolean) params[0];
			QasidahDatabase QasidahDatabase = (QasidahDatabase) params[1];

			JSONObject query = new JSONObject(); JSONObject updatedSince = new JSONObject();
			// Read before any network call; it is the lower bound for the updated_at filter.
			String lastChecked = QasidahDatabase.getLastChecked();
			boolean fail = false;
			Object result = null;
			
			// Stays at the database's start value if the servertime response holds no objects, and
			// that value would then be saved as last checked.
			String serverTime = QasidahDatabase.BEGINNING_OF_DATE;
			
			try 
			{
				data.put( "login", "YOUR_ACS_LOGIN" );
		        data.put( "password", "YOUR_ACS_PASSWORD" );

				CCResponse response = null;
		        CCMeta meta = null;

				response = mACS.sendRequest( "users/login.json", CCRequestMethod.POST, data, true );
				meta = response.getMeta();
				
				if ( "ok".equals( meta.getStatus() ) && meta.getCode() == 200 ) 
				{
					data.clear();
							
					// Touch the servertime object to get the server's time from UPDATED_AT
			        
					data.put( "id", "537f39732c2e99082b0a2b8c" ); // Time id
					data.put( "fields", "{\"none\":true}" );
					
					response = mACS.sendRequest( "objects/servertime/update.json", CCRequestMethod.PUT, data );
					meta = response.getMeta();
					
					if ( "ok".equals( meta.getStatus() ) && meta.getCode() == 200 ) 
					{
						data.clear();
						
						// UPDATED AT IS SERVER TIME ACCORDING TO SERVER!!!
						JSONObject timeData = response.getResponseData();
						JSONArray timeObjects = timeData.getJSONArray( "servertime" );
						
						for ( int g=0; g<timeObjects.length(); g++ ){
							JSONObject timeObject = timeObjects.getJSONObject( g );
							serverTime = timeObject.getString("updated_at");
						}
						
						// Only ones updated since the last check
						updatedSince.put( "$gt", lastChecked );
						
						// Without download-all, only approved records are requested.
						if ( !isDownloadAll ){
							query.put( "approved", true );
						}
						
						// Example of the resulting where clause:
						// {"approved":true,"updated_at":{"$gt":lastChecked}}.
						query.put( "updated_at", updatedSince );
					      
						data.put( "where", query.toString() );
			        	data.put( "per_page", String.valueOf( PerPage ) );
				        
				        // Each pass reuses the same where clause and per_page value and only
				        // changes the page number.
				        while (true){
				        	data.put( "page", String.valueOf( CurrentPage ) );
					        response = mACS.sendRequest( "objects/qasidah/query.json", CCRequestMethod.GET, data );
					        meta = response.getMeta();
					        
					        if ( "ok".equals( meta.getStatus() ) && meta.getCode() == 200 ) 
					        {
					        	
					        	JSONObject responseData = response.getResponseData();
					        	JSONArray QasidahArray = responseData.getJSONArray( "qasidah" );
					        	
								// INSERT TO DATABASE
								int g = 0;
								if ( QasidahArray != null ) {
									JSONObject json_data = null;
									
									for ( g=0; g<QasidahArray.length(); g++ ){
										json_data = QasidahArray.getJSONObject( g );
										TypeQasidahDatabase item = new TypeQasidahDatabase();
										
										item.OnlineId = json_data.getString( "id" );
										
										try{
											item.Data = json_data.getString( "data" );
										}catch( JSONException e ){
											item.Data = "";
										}
										try{
											item.Source = json_data.getString( "source" );
										}catch( JSONException e ){
											item.Source = "";
										}
										try{
											item.AudioName = json_data.getString( "audio_name" );
										}catch( JSONException e ){
											item.AudioName = "";
										}
										try{
											item.AudioSource = json_data.getString( "audio_source" );
										}catch( JSONException e ){
											item.AudioSource = "";
										}
										try{
											item.Contributor = json_data.getString( "contributor" );
										}catch( JSONException e ){
											item.Contributor = "";
										}
										try{
											item.ReferenceOnlineId = json_data.getString( "reference_id" );
										}catch( JSONException e ){
											item.ReferenceOnlineId = "";
										}
										try{
											item.Approved = json_data.getBoolean( "approved" );
										}catch( JSONException e ){
											item.Approved = false;
										}
										boolean deleted;
										try{
											deleted = json_data.getBoolean( "deleted" );
										}catch( JSONException e ){
											deleted = false;
										}
				
										item.LastUpdated = QasidahDatabase.AcsDateToDate( json_data.getString( "updated_at" ) );
										
										String[] title = QasidahDatabase.getTitleFromData( item.Data );
										if ( title != null ){
											item.TitleArab = title[0];
											item.TitleLatin = title[1];
										}
										
										if ( ! deleted ){
											QasidahDatabase.insertQasidah( 0, item.OnlineId, item.TitleArab, item.TitleLatin, item.Data
													, item.Contributor, item.Source, item.AudioSource, item.AudioName, item.Approved, true, true, item.LastUpdated, item.ReferenceOnlineId );
										}else{
											// Deleted online, remove from local database
											QasidahDatabase.deleteQasidah( item.OnlineId );
										}
									}
								}

								// A full page means more may follow. Example: 23 matches give
								// pages of 10, 10 and 3, stopping after the third. Exactly 20
								// matches need a third, empty request before the loop stops.
								if ( QasidahArray.length() == PerPage ){
									CurrentPage++;
									// Download more
								}else{
									// Break out of while loop
									break;
								}
							}else{
								throw new Exception( getString( R.string.str_err_downloading_fail ) );
							}
						}
					}else{
						throw new Exception( getString( R.string.str_err_unable_to_get_servertime ) );
					}

				}else{
					throw new Exception( getString( R.string.str_err_unable_to_connect ) );
				}

			} 
			catch ( JSONException e )
			{
				result = e.toString();
				fail = true;
			}
			catch ( ACSClientError e ) {
				result = e.toString();
				fail = true;
			} 
			catch (IOException e) {
				result = e.toString();
				fail = true;
			}
			catch ( Exception e ){
				result = e.toString();
				fail = true;
			} finally {
				
				// Storing the server's time rather than the device clock keeps the next $gt filter
				// consistent with server timestamps. On failure the old value stays, so the next
				// run re-requests the same range.
				if ( ! fail )
					QasidahDatabase.updateLastChecked( QasidahDatabase.AcsDateToDate( serverTime ) );
				
			}
			
			return result;
		}
	}
	
	
	
	/**
	 * An empty or null OnlineId creates a new record; otherwise the record with that id is
	 * updated.
	 */
	public void uploadQasidah( String OnlineId, String Contributor, String Source
			, String AudioSource, String AudioName, String Data, String ReferenceOnlineId, boolean Approved ){
		UploadQasidahTask UploadQasidahTask = this.new UploadQasidahTask();
		
		UploadQasidahTask.execute( OnlineId, Contributor, Source, AudioSource, AudioName, Data, ReferenceOnlineId, Approved );
	}
	
	/**
	 * Logs in, then updates or creates the record. The result is the stored record parsed into a
	 * TypeQasidahDatabase on success, or the exception's toString text on failure.
	 */
	private class UploadQasidahTask extends AsyncTask<Object, Object, Object> 
	{
		@Override protected void onPreExecute() 
		{
	
			Cloud.this.createProgressBar( R.string.str_uploading, R.string.str_uploading_msg, ProgressDialog.STYLE_SPINNER, true, true, 0, 0 );
			
			super.onPreExecute();
		}
		
		@Override protected void onPostExecute( Object Result ) 
		{
			Cloud.this.destroyProgressBar();
			
			// Process
			if ( Cloud.this.mListener != null ) Cloud.this.mListener.onTaskFinished( Result );
			
			super.onPostExecute(Result);
		}
		
		@Override protected Object doInBackground(Object... params) 
		{
			Map<String, Object> data = new HashMap<String, Object>();
			JSONObject field = new JSONObject();
			Object result = null;
			
			String OnlineId = (String) params[0];
			String Contributor = (String) params[1];
			String Source = (String) params[2];
			String AudioSource = (String) params[3];
			String AudioName = (String) params[4];
			String Data = (String) params[5];
			String ReferenceOnlineId = (String) params[6];
			// Unboxing this parameter means a null Approved throws before the try block is
			// reached.
			boolean Approved = (Boolean) params[7];
			
			try 
			{
				data.put( "login", "YOUR_ACS_LOGIN" );
		        data.put( "password", "YOUR_ACS_PASSWORD" );

				CCResponse response = null;
		        CCMeta meta = null;

				response = mACS.sendRequest( "users/login.json", CCRequestMethod.POST, data );
				meta = response.getMeta();
				
				// The same three-part login check as the delete task.
				if ( "ok".equals( meta.getStatus() ) && meta.getCode() == 200 && "loginUser".equals( meta.getMethod() ) ) 
				{
					data.clear();
					
					field.put( "contributor", Contributor );
					field.put( "source", Source );
					field.put( "audio_source", AudioSource );
					field.put( "audio_name", AudioName );
					field.put( "data", Data );
					field.put( "approved", Approved );
					field.put( "reference_id", ReferenceOnlineId );
			        
					// With an online id try to update, otherwise create
					data.put( "fields", field.toString() );
			        
					// A non-empty id is tried as an update first.
					if ( OnlineId != null && OnlineId.length() > 0 ){
						data.put( "id", OnlineId );
						
						response = mACS.sendRequest( "objects/qasidah/update.json", CCRequestMethod.PUT, data );
						meta = response.getMeta();
						
						// Unknown id online, create instead
						if (meta.getCode() == 400 && ( meta.getMessage().contains("invalid object id") ) ){
							// The server does not know the id, so the record is created instead.
							response = mACS.sendRequest( "objects/qasidah/create.json", CCRequestMethod.POST, data );
						}
					} else{
						// Does not exist
						response = mACS.sendRequest( "objects/qasidah/create.json", CCRequestMethod.POST, data );
					}
					
					// meta is read again because the create call may have replaced the response.
					meta = response.getMeta();
					if ( "ok".equals( meta.getStatus() ) && meta.getCode() == 200 ) 
					{	
						// Parse the stored object from the response
			        	JSONObject responseData = response.getResponseData();
			        	JSONArray UploadArray = responseData.getJSONArray( "qasidah" );
			        	TypeQasidahDatabase item = null;
			        	
						int g = 0;
						if ( UploadArray != null && UploadArray.length()>0 ) {
							JSONObject json_data = null;
							
							// Only the first returned object is parsed; it carries the id the
							// server assigned.
							json_data = UploadArray.getJSONObject( g );
							item = new TypeQasidahDatabase();
							
							item.OnlineId = json_data.getString( "id" );
							
							try{
								item.Data = json_data.getString( "data" );
							}catch( JSONException e ){
								item.Data = "";
							}
							try{
								item.Source = json_data.getString( "source" );
							}catch( JSONException e ){
								item.Source = "";
							}
							try{
								item.AudioName = json_data.getString( "audio_name" );
							}catch( JSONException e ){
								item.AudioName = "";
							}
							try{
								item.AudioSource = json_data.getString( "audio_source" );
							}catch( JSONException e ){
								item.AudioSource = "";
							}
							try{
								item.Contributor = json_data.getString( "contributor" );
							}catch( JSONException e ){
								item.Contributor = "";
							}
							try{
								item.ReferenceOnlineId = json_data.getString( "reference_id" );
							}catch( JSONException e ){
								item.ReferenceOnlineId = "";
							}
							try{
								item.Approved = json_data.getBoolean( "approved" );
							}catch( JSONException e ){
								item.Approved = false;
							}
	
							item.LastUpdated = QasidahDatabase.AcsDateToDate( json_data.getString( "updated_at" ) );
						}

						// null when the response array is empty, which the listener cannot tell
						// apart from other null results.
						return item;
					}else{
						throw new Exception( "Upload failed." );
					}
					
				}else{
					// An exception without a message reports only its class name through toString.
					throw new Exception();
				}

			} 
			
			catch ( JSONException e )
			{
				// Every failure branch reports the exception's toString text to the listener.
				result = e.toString();
			}
			catch ( ACSClientError e ) {
				result = e.toString();
			} 
			catch (IOException e) {
				result = e.toString();
			}
			catch ( Exception e ){
				result = e.toString();
			}
			
			return result;
		}
	}
	
}
