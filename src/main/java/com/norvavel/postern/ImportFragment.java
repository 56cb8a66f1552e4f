/*
 * Imports a configuration file into the native engine, either from a document the user picks or
 * from a typed URL. Each source runs in its own AsyncTask, AsyncURI or AsyncURL, which copies at
 * most MAX_FILE_LEN bytes into a separate file in the cache directory. While a task runs, its
 * onPreExecute disables the controls. When it finishes, its onPostExecute enables them again,
 * parses the copy through updateConfig, deletes the copy and shows a toast. The native parser
 * calls must run in order: init, one call per line, update, then exit. The asyncUri and asyncUrl
 * fields are set while a task is pending and cleared when it finishes or is cancelled, and
 * backPressed relies on this.
 */
package com.norvavel.postern;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

public class ImportFragment extends Fragment {
	/**
	 * Both tasks' doInBackground return one of these codes, and onPostExecute maps it to a toast
	 * string. A code outside this set leaves the unknown-error message.
	 */
	private static final int URL_RESULT_SUCCESS     = 0;
	private static final int URL_RESULT_INVALID_URL = 1;
	private static final int URL_RESULT_OPEN_FAIL   = 2;
	private static final int URL_RESULT_DL_FAIL     = 3;
	private static final int URL_RESULT_TOO_LARGE   = 4;
	
	/**
	 * The limit is 2 * 1024 * 1024 = 2,097,152 bytes. The check runs after each write, so a source
	 * of exactly that size succeeds and one byte more is rejected.
	 */
	private static final int MAX_FILE_LEN = 2 * 1024 * 1024;
	/**
	 * Links the startActivityForResult call in the local-import listener to the matching branch of
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE = 1188;
	
	/**
	 * Holds the running task. onPostExecute or backPressed clears it, and backPressed uses it to
	 * tell whether an import is in progress.
	 */
	private AsyncURI asyncUri = null;
	private AsyncURL asyncUrl = null;
	
	private Button btnImportLocal = null;
	private Button btnImportUrl = null;
	private View fragmentRootView = null;
	private EditText mEditText = null;
	private ProgressBar mProgressBar = null;
	
	/**
	 * These form a native parser session. doUpdateConfig calls them in order: init, line for each
	 * line, update, exit.
	 */
	private native int fileprocinit();
	private native int fileprocline(String data);
	private native int fileprocupdate();
	private native int fileprocexit();
	
	/**
	 * Decodes tmpFile with the given charset and feeds it line by line into the native parser.
	 * Returns true only when fileprocupdate returns 0. Any other exception, such as an unknown
	 * charset name or a missing file, is logged and yields false.
	 */
	private boolean doUpdateConfig(final File tmpFile, String charset) {
		BufferedReader reader = null;
		
		int ret = -1;
		try {
			InputStream inputStream = new FileInputStream(tmpFile);
            reader = new BufferedReader(new InputStreamReader(inputStream, charset));
            
            fileprocinit();
            
            try {
	            String line;
	            while ((line = reader.readLine()) != null) {
	            	// readLine strips the line terminator, so a newline is appended again before
	            	// each line reaches the parser.
	            	fileprocline(line + "\n");
	            }
            } catch (IOException e){
            	// A read failure still ends the native session, so the next charset attempt starts
            	// with a fresh init.
            	fileprocexit();
            	try{
            		reader.close();
            	} catch(IOException ee){}
    			return false;
            }
            
			reader.close();
			// The update runs only after every line has been fed. Its return code decides the
			// result, and exit follows it.
			ret = fileprocupdate();
			fileprocexit();
		} catch (Exception e){
			Log.d("Dove", e.toString());
			return false;
		}
		
		if(0 != ret){
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Tries US-ASCII, then UTF-8, then UTF-16, and stops at the first charset that parses.
	 * InputStreamReader replaces undecodable bytes instead of throwing, so moving on to the next
	 * charset depends on the native update rejecting the decoded text. Returns 0 on success and -1
	 * when all three fail.
	 */
	private int updateConfig(File tmpFile) {
		if(doUpdateConfig(tmpFile, "US-ASCII") ||
				doUpdateConfig(tmpFile, "UTF-8") || 
				doUpdateConfig(tmpFile, "UTF-16"))  {
			// After a successful import, the cached proxy chains, groups and hosts are reloaded
			// and the hosts list restarts at offset 0 with its first 20 entries. This is the same
			// sequence as PosternApp.onCreate, and the configuration is then saved.
			ProxyChainManager.getProxyChainManager().refreshProxyChain();
			ProxyGroupManager.getProxyGroupManager().refreshProxyGroup();
			HostsManager.getHostsManager().refreshHostsTotalCount();
			HostsManager.getHostsManager().refreshHosts(0, 20);
			HostsManager.getHostsManager().setHostOffset(0);
			
			((PosternApp) getActivity().getApplicationContext()).saveConfiguration();
			return 0;
		}
		else{
			return -1;
		}
	}
	
	/**
	 * Returns true when no import is running. Otherwise it cancels the tasks with interruption and
	 * returns false. A cancelled AsyncTask skips onPostExecute, so the controls are enabled again
	 * here instead.
	 */
	public boolean backPressed() {
		if(asyncUrl == null && asyncUri == null)
			return true;
		
		if(asyncUrl != null){
    		asyncUrl.cancel(true);
    		asyncUrl = null;
    	}
		if(asyncUri != null){
			asyncUri.cancel(true);
			asyncUri = null;
		}
		
		mEditText.setEnabled(true);
		mProgressBar.setVisibility(View.GONE);
		btnImportLocal.setEnabled(true);
		btnImportUrl.setEnabled(true);
		
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int result, Intent data) {
		// An import starts only for the picker launched with REQUEST_CODE and a confirmed result.
		// A null or empty URI is ignored.
		if(requestCode == REQUEST_CODE && result == Activity.RESULT_OK){
			Uri uri = data.getData();
			
			if (uri != null && !uri.toString().isEmpty()){
		    	// Each import copies into its own cache file, named from a PosternUtils.random
		    	// value plus ".conf".
		    	asyncUri = new AsyncURI(getActivity().getCacheDir(), Integer.toString(PosternUtils.random.nextInt()) + ".conf");
				asyncUri.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept so the URL listener can find the input field later.
		View rootView = inflater.inflate(R.layout.import_fragment, container, false);
		fragmentRootView = rootView;
		
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.import_progress_bar);
		mEditText = (EditText) rootView.findViewById(R.id.url_input);
		
		btnImportLocal = (Button) rootView.findViewById(R.id.import_local);
		btnImportUrl = (Button) rootView.findViewById(R.id.import_url);

		btnImportLocal.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent;
				
				// On KitKat and later, ACTION_OPEN_DOCUMENT picks a single binary file with a read
				// grant. Older versions fall back to GET_CONTENT and accept any openable type.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
					intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setType("application/octet-stream");
				} else {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
				}
				
				try {
					// This throws when no activity can handle the intent, and the user then sees
					// the local-import failure toast.
					startActivityForResult(intent, REQUEST_CODE);
				} catch (Exception e) {
					Toast.makeText(getActivity(), getActivity().getResources().
							getString(R.string.import_local_fail), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		btnImportUrl.setTag(this);
		btnImportUrl.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
		        EditText etUrl = (EditText) fragmentRootView.findViewById(R.id.url_input);
		        // The text is only trimmed here. It is first parsed when the task builds the URL.
		        String url = etUrl.getText().toString().trim();
		        
		        asyncUrl = new AsyncURL(getActivity().getCacheDir(), Integer.toString(PosternUtils.random.nextInt()) + ".conf");
				asyncUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		// A URI stored on the application through setCurrUri is imported as soon as the fragment
		// starts.
		Uri uri = ((PosternApp) getActivity().getApplicationContext()).getCurrUri();
		if(uri != null){
	    	asyncUri = new AsyncURI(getActivity().getCacheDir(), Integer.toString(PosternUtils.random.nextInt()) + ".conf");
			asyncUri.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
		}
	}
	
	/**
	 * Downloads the resource at params[0] into the cache file given to the constructor.
	 */
	class AsyncURL extends AsyncTask<String, Void, Integer>{
		private File parentDir = null;
		private String tmpFileName = null;
		
		public AsyncURL(File parentDir, String tmpFileName) {
			super();
			
			this.parentDir = parentDir;
			this.tmpFileName = tmpFileName;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			final String urlStr = params[0];
			
			InputStream inputStream;
			try{
				URL url = new URL(urlStr);
		        inputStream = url.openStream();
		        
		        // Both streams are closed on every way out, the error paths included.
		        try (inputStream; OutputStream outputStream = new FileOutputStream(
		        			new File(parentDir, tmpFileName))) {
		        	// Copies in 4096-byte chunks and keeps a running total in acc.
		        	byte[] bytes = new byte[4096];
		        	int length;
		        	int acc = 0;
		        	
		        	while ((length = inputStream.read(bytes, 0, 4096)) != -1){
		        		outputStream.write(bytes, 0, length);
		        		
		        		acc += length;
			        	// Example: the chunk that brings acc to 2,097,153 bytes or more is still
			        	// written, and then the task stops with URL_RESULT_TOO_LARGE.
			        	if(acc > MAX_FILE_LEN){
			        		outputStream.close();
			        		inputStream.close();
			        		return URL_RESULT_TOO_LARGE;
			        	}
		        	}
		        	
		        	outputStream.close();
		        	inputStream.close();
		        	return URL_RESULT_SUCCESS;
		        	
		        } catch (FileNotFoundException e){
		        	return URL_RESULT_DL_FAIL;
		        } catch (IOException e){
		        	return URL_RESULT_DL_FAIL;
		        }
	        } catch (IOException e){
	        	return URL_RESULT_OPEN_FAIL;
	        }
		}
		
	    @Override
	    protected void onPostExecute(Integer result){
	    	int descId = R.string.import_url_unknown;
	    	
	    	mEditText.setEnabled(true);
			mProgressBar.setVisibility(View.GONE);
			btnImportLocal.setEnabled(true);
			btnImportUrl.setEnabled(true);
	    	
	    	// compareTo(...) == 0 works as an equality test between the boxed result and each
	    	// code.
	    	if(result.compareTo(URL_RESULT_SUCCESS) == 0){
	    		int error_code = updateConfig(new File(parentDir, tmpFileName));
	    		File tmpFile = new File(parentDir, tmpFileName);
	    		if(tmpFile.exists()){
	    			tmpFile.delete();
	    		}
	    		
	    		if(error_code != 0){
	    			descId = R.string.import_file_invalid;
	    		}
	    		else{
	    			descId = R.string.import_success;
	    		}
	    	}
	    	else if(result.compareTo(URL_RESULT_INVALID_URL) == 0){
	    		descId = R.string.import_url_invalid;
	    	}
	    	else if(result.compareTo(URL_RESULT_OPEN_FAIL) == 0){
	    		descId = R.string.import_url_open_fail;
	    	}
	    	else if(result.compareTo(URL_RESULT_DL_FAIL) == 0){
	    		descId = R.string.import_url_dl_fail;
	    	}
	    	else if(result.compareTo(URL_RESULT_TOO_LARGE) == 0){
	    		descId = R.string.import_url_too_large;
	    	}
	    	
	    	// Clearing the field tells backPressed that no download is running.
	    	asyncUrl = null;
	    	Toast.makeText(getActivity(), getActivity().getResources().getString(descId), Toast.LENGTH_LONG).show();
		}

	    @Override
		 protected void onPreExecute()
		 {
	    	// Runs on the UI thread before doInBackground. It disables the buttons and the URL
	    	// field so a second import cannot start while this one is pending.
	    	mEditText.setEnabled(false);
			mProgressBar.setVisibility(View.VISIBLE);
			btnImportLocal.setEnabled(false);
			btnImportUrl.setEnabled(false);
		 }
	    
	}
	
	/**
	 * Follows the same copy-and-parse flow as AsyncURL, but reads a content URI through the
	 * activity's ContentResolver.
	 */
	class AsyncURI extends AsyncTask<Uri, Void, Integer>{
		private File parentDir = null;
		private String tmpFileName = null;
		
		public AsyncURI(File parentDir, String tmpFileName) {
			super();
			
			this.parentDir = parentDir;
			this.tmpFileName = tmpFileName;
		}
		
		@Override
		protected Integer doInBackground(Uri... params) {
			Uri uri = params[0];
			
			InputStream inputStream;
			try{
		        // openInputStream throws FileNotFoundException when the provider cannot open the
		        // URI, and the outer catch reports that as an open failure.
		        inputStream = getActivity().getContentResolver().openInputStream(uri);
		        
		        // Both streams are closed on every way out, the error paths included.
		        try (inputStream; OutputStream outputStream = new FileOutputStream(
		        			new File(parentDir, tmpFileName))) {
		        	byte[] bytes = new byte[4096];
		        	int length;
		        	int acc = 0;
		        	
		        	while ((length = inputStream.read(bytes, 0, 4096)) != -1){
		        		outputStream.write(bytes, 0, length);
		        		
		        		acc += length;
			        	if(acc > MAX_FILE_LEN){
			        		outputStream.close();
			        		inputStream.close();
			        		return URL_RESULT_TOO_LARGE;
			        	}
		        	}
		        	
		        	outputStream.close();
		        	inputStream.close();
		        	return URL_RESULT_SUCCESS;
		        	
		        } catch (FileNotFoundException e){
		        	return URL_RESULT_DL_FAIL;
		        } catch (IOException e){
		        	return URL_RESULT_DL_FAIL;
		        }
	        } catch (FileNotFoundException e){
	        	return URL_RESULT_OPEN_FAIL;
	        }
		}
		
	    @Override
	    protected void onPostExecute(Integer result){
	    	int descId = R.string.import_url_unknown;
	    	
	    	mEditText.setEnabled(true);
			mProgressBar.setVisibility(View.GONE);
			btnImportLocal.setEnabled(true);
			btnImportUrl.setEnabled(true);
	    	
	    	if(result.compareTo(URL_RESULT_SUCCESS) == 0){
	    		int error_code = updateConfig(new File(parentDir, tmpFileName));
	    		File tmpFile = new File(parentDir, tmpFileName);
	    		if(tmpFile.exists()){
	    			tmpFile.delete();
	    		}
	    		
	    		if(error_code != 0){
	    			descId = R.string.import_file_invalid;
	    		}
	    		else{
	    			descId = R.string.import_success;
	    		}
	    	}
	    	else if(result.compareTo(URL_RESULT_INVALID_URL) == 0){
	    		descId = R.string.import_url_invalid;
	    	}
	    	else if(result.compareTo(URL_RESULT_OPEN_FAIL) == 0){
	    		descId = R.string.import_url_open_fail;
	    	}
	    	else if(result.compareTo(URL_RESULT_DL_FAIL) == 0){
	    		descId = R.string.import_url_dl_fail;
	    	}
	    	else if(result.compareTo(URL_RESULT_TOO_LARGE) == 0){
	    		descId = R.string.import_url_too_large;
	    	}
	    	
	    	// Clearing the field tells backPressed that no local import is running.
	    	asyncUri = null;
	    	Toast.makeText(getActivity(), getActivity().getResources().getString(descId), Toast.LENGTH_LONG).show();
		}

	    @Override
		protected void onPreExecute()
		{
	    	mEditText.setEnabled(false);
			mProgressBar.setVisibility(View.VISIBLE);
			btnImportLocal.setEnabled(false);
			btnImportUrl.setEnabled(false);
		}
	    
	}
}
