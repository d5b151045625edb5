/*
 * Keeps downloaded content and per-issue records as files in the app's external files directory,
 * under a "scoped" subfolder, with flat names that begin with the issue's site id. The constructor
 * resolves that directory from the Context, moves files from the older app folder on the shared
 * storage root into it, then loads every issue record file into an in-memory list that the
 * synchronized methods consult and change. Content bytes go through an XOR pass when written and
 * again when read. Reads run on a new thread and answer through an ILocalStoreReader callback,
 * while storePage fetches missing content with OkHttp and writes it through maybeStoreData. Most
 * file access first checks that storage is mounted, and throws NoExternalStorageException when it
 * is not.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.fenlarex.android.Config;
import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class LocalStore {
	
	/**
	 * Applying the XOR with this constant twice restores the original bytes, so one routine serves
	 * both writing and reading.
	 */
	private final static byte XOR_VALUE = 4;
	private final static String ENCODING = "UTF-8";
	private final static String SCOPED_PREFIX = "scoped";
	private final static String DOCUMENT_PREFIX = "localIssues";
	private final static String FILENAME_LOCAL_ISSUE = "issue";
	/**
	 * Read buffer for loading a stored content file: 1024 × 100 = 102400 bytes.
	 */
	private final static int BUFFER_SIZE = 1024*100;

	/**
	 * Static, so every LocalStore instance shares this flag; it is set when the storage directory
	 * cannot be listed and cleared by a syncFromDisk that can list it.
	 */
	private static boolean m_bDisabled = false;
	
	/**
	 * Records of issues chosen for local storage; contains and remove match entries by LocalIssue
	 * equality, not by identity.
	 */
	private List<LocalIssue> m_ltLocalIssues;
	
	/**
	 * Root of shared external storage, refreshed on each mounted check and used only to find
	 * legacy files.
	 */
	private String mSDLocation = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Relative folder of the legacy layout, set by the constructor from the app name and appended
	 * to mSDLocation.
	 */
	private static String m_svExternalFolder = null;
	/**
	 * Absolute path of the app's external files directory; it stays null until
	 * updateExternalStorageState gets a non-null Context that yields a directory, and every path
	 * built by fullPathForFilename starts with it.
	 */
	private String m_svScopedStorageLocation = null;
	
	/**
	 * Receives the result of requestDataForKey; the call arrives on the background thread, not on
	 * the caller's thread.
	 */
	public interface ILocalStoreReader {
		public void dataFoundForKey(ContentKey key, byte[] data);
		public void noDataFoundForKey(ContentKey key);
	}
	
	/**
	 * Reads one key's file off the calling thread and hands the decoded bytes, or a miss, to the
	 * reader.
	 */
	private static class LocalStoreThread extends Thread {
		
		private ContentKey key;
		private ILocalStoreReader reader;
		private LocalStore localStore;
		
		LocalStoreThread(ContentKey key, ILocalStoreReader reader, LocalStore localStore) {
			
			this.key = key;
			this.reader = reader;
			this.localStore = localStore;
			
		}
		
		@Override
		public void run() {
			
			try {
				
				String svFilename = localStore.filenameForKey(key);
				// The directory is listed first so a missing file is detected by name; a null
				// listing means the directory could not be read.
				String[] saFileList = localStore.externalFileList();
				
				if (saFileList != null) {
				
					boolean bFilePresent = false;
					for (int nIndex=0; nIndex<saFileList.length; nIndex++) {						
						if (saFileList[nIndex].equals(svFilename)) {
							bFilePresent = true;
							break;
						}
					}
					
					byte[] baData = null;
					
					if (bFilePresent) {				
						FileInputStream fis = null;
						try {	
							// Passing null only rechecks that media is mounted; the stored
							// directory path is left as it is.
							localStore.updateExternalStorageState(null);
							File fi = new File(localStore.fullPathForFilename(svFilename));
							fis = new FileInputStream(fi);
			
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
							int nRead;
							byte[] data = new byte[BUFFER_SIZE];
			
							while ((nRead = fis.read(data)) != -1) {
							  buffer.write(data, 0, nRead);
							}
							
							baData = buffer.toByteArray();
							// Reverses the XOR applied when the file was written.
							baData = obfuscateByteArray(baData);
			
							buffer.close();
							fis.close();
							
						} catch (IOException ioe) {
							// File not found, or not read to its end
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException e) {
								}
							}
						}
					}
					
					// A failed read leaves baData null, so it is reported the same way as an
					// absent file.
					if (baData!= null) {
						reader.dataFoundForKey(key, baData);
					} else {
						reader.noDataFoundForKey(key);					
					}
				} else {
					
					// Assume that the filesystem that we are reading from
					// and writing to is disabled
					
					m_bDisabled = true;
					reader.noDataFoundForKey(key);
					
				}
				
			} catch (NoExternalStorageException e) {
				reader.noDataFoundForKey(key);
			}
				
			// Release our reference to our parent
			key = null;
			reader = null;
			localStore = null;
			
		}
		
	}
		
	/**
	 *  Downloads the page, its full page image and its thumbnail in the background
	 *  and stores them locally, skipping any that are already stored.
	 */
	public void storePage(final Issue issue, final int pageNumber) {
		
		// One client serves all three downloads; each is queued on its own, may finish in any
		// order, and is skipped when a readable file for its key already exists.
		OkHttpClient client = new OkHttpClient();
		client.setFollowRedirects(true);
		com.fenlarex.android.services.contentmanager.ContentManager cm = ContentManagerFactory.getContentManager();
		Credentials credentials = cm.getCredentials();
		IConnectionManager connMan = cm.getConnectionManager(AndroidPaperApplication.getPaperContext());
		
		final PageSpec pageSpec = new PageSpec(pageNumber, issue);
		if (!this.isKeyAvailableLocally(pageSpec)) {
					    
		    Request request = new Request.Builder()
			.url(pageSpec.getURLForSite(credentials, connMan))
			.build();
		    
		    client.setFollowSslRedirects(true).newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Request failedRequest, IOException e) {
				}

				@Override
				public void onResponse(Response response) throws IOException {
					
					// Store Page
					try {
						// The whole body is read before the status is checked; a response that is
						// not successful is discarded, and a storage failure drops the data
						// without notice.
						byte[] baData = response.body().bytes();
						if (response.isSuccessful()) {
							// Forcing the write stores the page even when its issue has no local
							// record.
							maybeStoreData(baData, pageSpec, true);
						}
					} catch (NoExternalStorageException e) {
						// Could not store file
					}
					
				}
				
			});
		}
		
		// Fetch the image
		final ImageSpec imageSpec = new ImageSpec(pageSpec, ImageSpec.SIZE_FULL, 0, 1, "");
		if (!this.isKeyAvailableLocally(imageSpec)) {
					    
		    Request request = new Request.Builder()
			.url(imageSpec.getURLForSite(credentials, connMan))
			.build();
		    
		    client.setFollowSslRedirects(true).newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Request failedRequest, IOException e) {
				}

				@Override
				public void onResponse(Response response) throws IOException {					
					
					// Store Image
					try {
						byte[] baData = response.body().bytes();
						if (response.isSuccessful()) {
							maybeStoreData(baData, imageSpec, true);
						}
					} catch (NoExternalStorageException e) {
						// Could not store file
					}
					
				}
				
			});
			
		}
		
		// Download the thumbnail
		final ImageSpec thumbSpec = new ImageSpec(pageSpec, ImageSpec.SIZE_THUMB, 0, 1, "");
		if (!this.isKeyAvailableLocally(thumbSpec)) {
					    
		    Request request = new Request.Builder()
			.url(thumbSpec.getURLForSite(credentials, connMan))
			.build();
		    
		    client.setFollowSslRedirects(true).newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Request failedRequest, IOException e) {
				}

				@Override
				public void onResponse(Response response) throws IOException {					
					
					// Store Thumb
					try {
						byte[] baData = response.body().bytes();
						if (response.isSuccessful()) {
							maybeStoreData(baData, thumbSpec, true);
						}
					} catch (NoExternalStorageException e) {
						// Could not store file
					}
					
				}
				
			});
						
		}
				
	}
	
	/**
	 * The order matters: the context must resolve the scoped directory before migration and
	 * loading build paths from it, and the legacy folder must be set before migration reads it.
	 */
	public LocalStore(Context ctx) throws NoExternalStorageException {		
		
		m_ltLocalIssues = new LinkedList<LocalIssue>();			
		updateExternalStorageState(ctx);
		
		m_svExternalFolder = "/Android/data/com.fenlarex.android." + Config.getAppName(ctx) + "/sync/";
		
		migrateLegacyStorage(ctx);
		
		syncFromDisk();
		
	}
	
	public void requestDataForKey(ContentKey key, ILocalStoreReader reader) {
		
		// Each request starts its own thread with no pool or queue, so concurrent requests for the
		// same key read the file separately.
		LocalStoreThread lst = new LocalStoreThread(key, reader, this);
		lst.start();
		
	}
	
	/**
	 * Without bForce, data is written only if its issue has a record in the list. A file with the
	 * same name is overwritten, and on an IOException the partial file is deleted and the error is
	 * not rethrown.
	 */
	public void maybeStoreData(byte[] data, ContentKey key, boolean bForce) throws NoExternalStorageException {
		
		if (bForce || isStoringIssue(key.getIssue())) {
			
			String svFilename = filenameForKey(key);
			
			updateExternalStorageState(null);
			File fi = new File(fullPathForFilename(svFilename));
			
			FileOutputStream fos = null;
			try {
				
				fos = new FileOutputStream(fi);
				
				// Cloned because the XOR pass changes the array in place; the caller's bytes stay
				// unchanged.
				byte[] maybeObfuscated = data.clone();
				maybeObfuscated = LocalStore.obfuscateByteArray(maybeObfuscated);
				
		        fos.write(maybeObfuscated);
		        fos.close();
			} catch (IOException ioe) {
				
				// If it is not possible to store file... Try to delete it
				try {
					fi.delete();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}
				
			}
		}
	}	
	
	/**
	 * Obfuscates byte[] in place using XOR
	 */
	public static byte[] obfuscateByteArray(byte[] ba) {
		
		// Example: 0x41 ^ 0x04 gives 0x45, and 0x45 ^ 0x04 gives 0x41 again; the same array is
		// changed and returned.
		for(int i=0;i<ba.length;i++) {
			ba[i] = (byte)(ba[i] ^ XOR_VALUE);
		}
		
		return ba;
		
	}
	
	
	
	/**
	 * Only issues already in the list are saved; the record is written as UTF-8 text from
	 * toPersistentString and replaces the previous file.
	 */
	public synchronized void updateLocalIssue(LocalIssue li, Context context) throws NoExternalStorageException {
		
		if (m_ltLocalIssues.contains(li)) {
			
			String svFilename = filenameForLocalIssue(li.getIssue());
			String svFileContent = li.toPersistentString();
			
			updateExternalStorageState(context);
			File fi = new File(fullPathForFilename(svFilename));
			
			FileOutputStream fos = null;
			try {	
				fos = new FileOutputStream(fi);
				fos.write(svFileContent.getBytes(ENCODING));
				fos.close();
			} catch (IOException ioe) {
				
				// If it is not possible to store file... Try to delete it
				try {
					fi.delete();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}
				
			}
		}
		
	}
	
	/**
	 * When an equal record exists, the stored instance is returned, so changes made to it can
	 * later be saved with updateLocalIssue. Otherwise a fresh record is added and saved if
	 * bCreateIfMissing is set, or null is returned.
	 */
	public synchronized LocalIssue retrieveLocalIssue(Issue iss, boolean bCreateIfMissing, Context context) throws NoExternalStorageException {
		
		LocalIssue liToBeFound = new LocalIssue(iss);
		LocalIssue liReturnValue = liToBeFound;
		
		if (m_ltLocalIssues.contains(liToBeFound)) {
			
			List<LocalIssue> ltCopy = new LinkedList<LocalIssue>(m_ltLocalIssues);				
			// The probe built from the issue only serves as a key for equals; the matching stored
			// instance is what gets returned.
			for (LocalIssue li : ltCopy) {
				
				if (li.equals(liToBeFound)) {
					liReturnValue = li;
					break;
				}
				
			}
			
		} else {
			
			if (bCreateIfMissing) {
				m_ltLocalIssues.add(liReturnValue);
				updateLocalIssue(liReturnValue, context);
			} else {
				liReturnValue = null;				
			}
			
		}
		
		return liReturnValue;		
	}
	
	public synchronized void removeAll(Context context) throws NoExternalStorageException {
		
		// Iterate over a copy, removeIssueFromStore modifies the list
		for (LocalIssue li : new LinkedList<LocalIssue>(m_ltLocalIssues)) {			
			this.removeIssueFromStore(li.getIssue(), context);			
		}
		
	}
		
	/**
	 * Deletes the record file, every content file whose name starts with the issue prefix plus an
	 * underscore, and any file named exactly the prefix. Example: site id 42 gives prefix
	 * localIssues_42, so localIssues_42_x is removed but localIssues_420_x is not.
	 */
	public synchronized void removeIssueFromStore(Issue iss, Context context) throws NoExternalStorageException {
		
		m_ltLocalIssues.remove(new LocalIssue(iss));
		
		String svFilename = filenameForLocalIssue(iss);		
		updateExternalStorageState(context);
		File fi = new File(fullPathForFilename(svFilename));			
		fi.delete();
		
		String svPathForIssue = pathForIssue(iss);
		
		File fiBaseDir = new File(fullPathForFilename(""));
		File[] faFiles = fiBaseDir.listFiles();
		// When the directory cannot be listed, the record is already deleted but the content files
		// stay.
		if (faFiles == null) return;
		
		for (File faFile : faFiles) {
		
			String svFileName = faFile.getName();
			if (svFileName.startsWith(svPathForIssue + "_")) {
				new File(fullPathForFilename(svFileName)).delete();
			}
			
		}
		
		File fileIssue = new File(fullPathForFilename(pathForIssue(iss)));
		fileIssue.delete();
		
	}
	
	public synchronized List<LocalIssue> listAvailableIssues() {
		
		// A copy, so callers can iterate without holding the lock and do not see later changes.
		return new LinkedList<LocalIssue>(m_ltLocalIssues);
				
	}
	
	public synchronized boolean isStoringIssue(Issue issue) {
		
		LocalIssue liToBeFound = new LocalIssue(issue);		
		return m_ltLocalIssues.contains(liToBeFound);
		
	}
	
	
	
	/**
	 * 
	 * Returns the bytes available on the storage volume, or 0 if it cannot be determined
	 * 
	 */
	public long bytesFreeForStorage() {
		
		long nReturnValue = 0;
				
		try {
			
			updateExternalStorageState(null);
			File fiBaseDir = new File(fullPathForFilename(""));
        	StatFs stat = new StatFs(fiBaseDir.getPath());
        	
        	long lngBlockSize = stat.getBlockSizeLong();
            // Free bytes are block size times available blocks, for example 4096 × 1000 = 4096000;
            // any exception, including unmounted media, leaves the result at 0.
            nReturnValue = lngBlockSize * stat.getAvailableBlocksLong();
        	
        } catch (Exception e) {
        	
        	e.printStackTrace();
        	
        }
				
		return nReturnValue;
		
	}
	
	/**
	 * Storage state is not rechecked here; a file that exists but cannot be read counts as absent.
	 */
	public boolean isKeyAvailableLocally(ContentKey key)  {
		
		String svFilename = filenameForKey(key);		
		
		File fi = new File(fullPathForFilename(svFilename));		
		return fi.canRead();
		
	}
	
	private String[] externalFileList() throws NoExternalStorageException {
		
		updateExternalStorageState(null);
		File fiBaseDir = new File(fullPathForFilename(""));
		
		if (!fiBaseDir.isDirectory()) {
			// A missing directory is created so a fresh install lists as empty; null still comes
			// back if the path cannot be listed.
			fiBaseDir.mkdirs();
		}
		
        return fiBaseDir.list();
        
	}
	
	public static String pathForIssue(Issue issue) {
		
		return DOCUMENT_PREFIX + "_" + issue.getSiteId();
				
	}
	
	/**
	 * Example: site id 42 and a local storage filename p3 give localIssues_42_p3.
	 */
	public String filenameForKey(ContentKey key) {
		
		return pathForIssue(key.getIssue()) + "_" + key.getLocalStorageFilename();
		
	}
	
	/**
	 * Record files carry the "issue" segment, for example localIssues_issue_42, which is the
	 * prefix syncFromDisk looks for.
	 */
	private String filenameForLocalIssue(Issue issue) {
		
		return DOCUMENT_PREFIX + "_" + FILENAME_LOCAL_ISSUE + "_" + issue.getSiteId();
		
	}
	
	private String getPath(Issue issue) {
		
		// Builds the same name as filenameForLocalIssue.
		return DOCUMENT_PREFIX + "_" + FILENAME_LOCAL_ISSUE + "_" + issue.getSiteId();				
		
	}
	
	/**
	 * Rebuilds the list from record files only and ignores content files. The lines of each file
	 * are joined without separators before parsing; empty files, files that parse to null and
	 * files that fail to read are skipped.
	 */
	public synchronized void syncFromDisk() throws NoExternalStorageException {
		
		m_ltLocalIssues.clear();
				
		String[] saFileList = externalFileList();
		
		if (saFileList != null) {
		
			m_bDisabled = false;
			for (String sv : saFileList) {
				
				if (sv.startsWith(DOCUMENT_PREFIX + "_" + FILENAME_LOCAL_ISSUE + "_")) {
					
					FileInputStream fileInputStream = null;
					try {
						
						LocalIssue li = null;
					
						updateExternalStorageState(null);
						File fi = new File(fullPathForFilename(sv));
						fileInputStream = new FileInputStream(fi);
						InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, ENCODING);
							
						BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
						StringBuilder stringBuilder = new StringBuilder();
							
						String receiveString = "";
							
						while ((receiveString = bufferedReader.readLine()) != null) {
							stringBuilder.append(receiveString);	
						}
							
						String prefs = stringBuilder.toString();
						bufferedReader.close();
						inputStreamReader.close();								
						fileInputStream.close();
					
						if (!prefs.equals("")) {							
							li = LocalIssue.fromPersistedString(prefs);		 
						}
						
						if (li != null) {						
							m_ltLocalIssues.add(li);	
						}					
					
					} catch (IOException ioe) {	
						// File not found
						// If file not found, skip as it is not required					
						if (fileInputStream != null) {
							try {
								fileInputStream.close();
							} catch (IOException e) {
							}
						}
					}	
				}	
			}		
		} else {
			m_bDisabled = true;
		}
	}
	
	public String fullPathForFilename(String svFilename) {
		
		// Example: with the scoped directory at /d, the name p gives /d/scoped/p, and an empty
		// name gives the base directory with a trailing slash.
		return m_svScopedStorageLocation + "/" + SCOPED_PREFIX + "/" + svFilename;
		
	}
	
	/**
	 * Read-only and unmounted media both throw; only a non-null context can change the scoped
	 * directory path.
	 */
	private void updateExternalStorageState(Context ctx) throws NoExternalStorageException {
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			
			mSDLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (ctx != null) {
				final File scopedDirectory = ctx.getExternalFilesDir(null);
				if (scopedDirectory != null) {
					m_svScopedStorageLocation = scopedDirectory.getAbsolutePath();					
				}
			}
			
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			throw new NoExternalStorageException("Unable to write to external storage.");
		} else {
			throw new NoExternalStorageException("Unable to find external storage.");
		}
	}
	
	/**
	 * Whether the local file store was found to be unusable.
	 */
	public boolean isDisabled() {
		return m_bDisabled;
	}
	
	// This will move any data that is not in the scoped storage area to scoped storage
	private synchronized void migrateLegacyStorage(Context ctx) {
		
		Log.d("ee", "Migrating legacy storage");
		
		File fiBaseDir = new File(fullPathForFilename(""));            
		if (!fiBaseDir.isDirectory()) {
			Log.d("ee", "Creating scoped storage root " + fiBaseDir.getAbsolutePath());
			fiBaseDir.mkdirs();
		}
		
		final String appPath = mSDLocation + m_svExternalFolder;
		fiBaseDir = new File(appPath);
        if (fiBaseDir.isDirectory()) {
        	
        	String[] files = fiBaseDir.list();
        	if (files != null) {
        		for (int i = 0; i < files.length; i++) {
        			String fileName = files[i];
        			
        			// An entry whose name contains the prefix anywhere is left where it is.
        			if (fileName.indexOf(SCOPED_PREFIX) >= 0) {
        				Log.d("ee", "Skipping scoped file " + fileName);
        				continue;
        			}
        			
        			String fileDest = fullPathForFilename(fileName);
        			Log.d("ee", "Moving legacy file " + fileName + " to " + fileDest);
        			
        			try {
	        			File legacyFile = new File(appPath + "/" + fileName);
	        			File destFile = new File(fileDest);
	        			
	        			boolean result = legacyFile.renameTo(destFile);
	        			if (!result) {
	        				Log.d("ee", "Failed to move legacy file " + fileName + ", copying.");
	        				copy(legacyFile, destFile);
	        				legacyFile.delete();
	        			}
	        			
	        		} catch (Exception e) {
	        			Log.w("ee", "Failed to move legacy file " + fileName + ". " + e.getMessage());
	        		}
        		}
        	}
        }
        
        Log.d("ee", "Legacy storage migration complete");
        
	}
	
	/**
	 * Copies in 1024-byte chunks and overwrites dst; both streams are closed even when a read or a
	 * write throws.
	 */
	public static void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    try {
	        OutputStream out = new FileOutputStream(dst);
	        try {
	            // Transfer bytes from in to out
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        } finally {
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	}
		
}
