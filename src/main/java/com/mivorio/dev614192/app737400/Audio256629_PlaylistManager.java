package com.mivorio.dev614192.app737400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronous PlaylistManager
 * 
 * Manages the loading, expansion, and saving of Playlist objects in another thread, so the UI remains responsive.
 * 
 * Progress and results are reported to the Activity via broadcasts.
 * 
 * An instance of this class can load, expand, or save one playlist at a time.
 * 
 * When the instance dies, any loading or expanding in progress is halted.
 * 
 * Playlists are loaded based on intents to its IntentService.
 */
public class Audio256629_PlaylistManager extends IntentService {
	/**
	 * Static so that getCurrentPlaylist() works without a service instance, and so the playlist
	 * outlives the service stopping itself. It changes only on a successful load or expand, or
	 * through setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread, while
	 * onHandleIntent() reads and replaces these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status. setStatus() also writes it to preferences so that
	 * getStatus() can see it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Return the last successfully loaded or expanded playlist.
	 * @return currentPlaylist - the last successfully loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return true if a playlist is loading or expanding right now.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return true if a playlist is expanding right now.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return true if a playlist is saving right now.
	 * 
	 * Also returns true if the playlist is currently expanding,
	 * since an expansion may be followed by saving.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The last status set by the PlaylistManager instance
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Stays UNKNOWN when nothing has been stored yet, for example before the first intent is
		// handled.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// Must match the preferences name and "STATUS" key used in setStatus(), or the status
		// queries never see updates.
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				s = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
						);
			}
		}
		return s;
	}
	
	/**
	 * Allow the Activity to set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * constructor
	 */
    public Audio256629_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super(Audio256629_PlaylistManager.class.getSimpleName());
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.action.LOAD".equals(action)) {
            	// Load playlist from file
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours. A zero or negative value turns off the
                // age check in loadPlaylist().
                final long maxAge = intent.getLongExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // Don't bother if a filename isn't provided.
                if (filename == null || "".equals(filename)) {
                	// LOADING was already stored above, so this overwrites it with the error
                	// status that broadcastError() then sends.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                Playlist pl = loadPlaylist(filename, maxAge);
                
                // Bail out if the loader was cancelled or destroyed
                if (cancelled || (loader != null && loader.isCancelled())
                	|| (expander != null && expander.isCancelled())
                	) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                if (pl != null) {
	                // Report successful load status to the UI
	                if (pl != null) {
	                	Intent newIntent = new Intent();
	                	newIntent.setAction("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// Replaced only on success, so a failed load keeps the previous playlist
	                	// in memory.
	                	currentPlaylist = pl;
	                	newIntent.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME", filename);             	
	                	this.sendBroadcast(newIntent);
	                }
                } else {
                	// Notify the Activity of failure
    			    Intent newIntent = new Intent();
    			    newIntent.setAction("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    			    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			    // Carries whatever loadPlaylist() set: STALE, NOT_FOUND or ERROR_LOADING.
    			    newIntent.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.STATUS", status.name());
    			    newIntent.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME", filename);
    			    this.sendBroadcast(newIntent);
                }
            } else if ("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.action.EXPAND".equals(action)) {
            	// Expand playlist into a selection-based playlist
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist pl = null;
            	
            	// Expand using the playlist that's already in memory.
            	// If a loading intent is still pending, the last loaded playlist is used.
            	pl = currentPlaylist;
            	
            	if (pl == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}
            	
            	// Kept so the error broadcasts can still name the playlist after pl is replaced or
            	// set to null.
            	String plId = pl.id;
            	
                // The default 0 names no resource, so callers are expected to pass all four array
                // ids.
                final int filesResId = intent.getIntExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME");
                // A null filename passes this test. savePlaylist() then reports ERROR_SAVING
                // instead of saving.
                final boolean saveAfterExpanding = (! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                String filesList[] = null;
                String titlesList[] = null;
                String descriptionsList[] = null;
                String trackTypesList[] = null;   
                
                // Once CANCEL has set this flag it stays set for this instance, so every later
                // EXPAND here is cancelled at once.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, pl.id);
                	return;
                } else if (pl != null) {
                	Resources r = this.getResources();
	                if (r != null) {
	                	// Create and store the expander in a member variable,
	                	// so that onStartCommand() and onDestroy() can cancel the expansion
	                	expander = new Playlist.PlaylistExpander(pl.id, pl.title);               	
	                	if (expander != null) {
			                filesList = r.getStringArray(filesResId);
			                titlesList = r.getStringArray(titlesResId);
			                descriptionsList = r.getStringArray(descriptionsResId);
			                trackTypesList = r.getStringArray(trackTypesResId);
			                // Copy the metadata so the expanded playlist keeps the creator, info,
			                // annotation and image of the source.
			                expander.creator = pl.creator;
			                expander.info = pl.info;
			                expander.annotation = pl.annotation;
			                expander.image = pl.image;
			                expander.key = pl.folder + "/" + pl.id;
			                expander.shuffleMode = pl.shuffleMode;
			                pl = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
	                	} else {
	                		pl = null;
	                	}
	                } else {
	                	pl = null;
	                }
                }
                
                // Bail out if the expander was cancelled or destroyed
                if ((expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, plId);
                	return;
                }
                
                if (pl != null) {
	                // EXPANDED is stored and broadcast before any save, so receivers get the new
	                // playlist even if the save later fails.
	                setStatus(PlaylistStatus.EXPANDED);
	                // Report successful expansion status to the UI
	                if (pl != null) {
	                	Intent newIntent = new Intent();
	                	newIntent.setAction("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	currentPlaylist = pl;
	                	newIntent.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.PLAYLIST_ID", pl.id);             	
	                	this.sendBroadcast(newIntent);
	                }
	              
	                // Optionally save the playlist (after signalling that expanding is complete)
	                if (saveAfterExpanding) {
	                	// savePlaylist() moves the status to SAVING, then to SAVED or
	                	// ERROR_SAVING. Because isSaving() also counts EXPANDING, callers see one
	                	// continuous busy period.
	                	savePlaylist(pl, filename);
	                }

	                
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, plId);
                }
            } else if ("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME");
            	// Saves whatever playlist is in memory. If there is none, savePlaylist() reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
                
            } else if ("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.action.CANCEL".equals(action)) {
            		// The method onStartCommand() will deal with this
            	}
        }
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    /**
     * Runs once the queue is empty or after stopSelf(). While status is SAVING the loader is not
     * flagged, so a save under way is not marked cancelled. A pending or running expander is
     * always cancelled.
     */
    @Override
    public void onDestroy() {
    	// Cancel any expanding or loading that might be in progress
    	if (status != PlaylistStatus.SAVING &&
    		loader != null &&
    			(loader.isLoading() || loader.isSaving())
    		) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null &&
    		(expander.isPending() || expander.isExpanding())
    		) {
    		expander.cancel();
    	}
    	
    	
    	super.onDestroy();
    }
    
    /**
     * This method is invoked every time the IntentService is called
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
    	// instead of waiting behind queued LOAD, EXPAND or SAVE intents.
    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	
            	// Note that intents LOAD, EXPAND, and SAVE are serialized in a processing queue
            	// but that doesn't mean they won't receive this status via CANCEL
            	// They will receive cancelled status in this case.
            	if (loader != null && status != PlaylistStatus.SAVING) {
            		// Flag the loader for cancellation; a save under way is left to finish
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		// Flag the expander for cancellation
            		expander.cancel();
            	}
            	// This will prevent new LOADs and EXPANDs from occurring
            	// but doesn't change the status of the current PlaylistManager
            	// just because an intent to cancel was received.
            	stopSelf();
            }
    	}
		// CANCEL is still passed on and queued. onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

    
    /**
     * Helper method containing logic to load a playlist
     * 
     * @param filename <String> name of the playlist file
     * @param maxAge <long> max allowable age of the file in its location (in milliseconds)
     * @return <Playlist> - a playlist object, or null if it wasn't loaded; the status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        // Stored in the field before loading so that CANCEL or onDestroy() can flag this loader
        // while loadFile() runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
        	try {
				long now = System.currentTimeMillis();
				loader.loadFile(this, filename);
				// A cancelled loader leaves the status at LOADING here, and null is returned.
				if (loader.isCancelled()) {
            		// Return null if the loader has been cancelled.
            	} else if (loader.isFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	} else if (maxAge > 0 && ((now - loader.timestamp) < 0 || (now - loader.timestamp) > maxAge)) { 
            		// The file exists, but its timestamp is too old.
            		setStatus(PlaylistStatus.STALE);
            	} else {
            		pl = loader.createPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);
            	}
        	} catch (FileNotFoundException e) {
        		// File not found caught exception
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Some sort of IO exception caught
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return pl;
    }
    
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	// commit() writes synchronously, so getStatus() sees the new value as soon as this
    	// returns.
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", s.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Helper method to save a playlist
     * @param pl
     * @param filename
     */
    private void savePlaylist(Playlist pl, String filename) {
    	// Don't bother if a filename isn't provided.
        if (pl == null || filename == null || "".equals(filename)) {
        	// A null playlist is rejected the same way as a missing filename, with no save
        	// attempted.
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
    	
    	setStatus(PlaylistStatus.SAVING);
    	
        // Replaces the loader field, so CANCEL and onDestroy see this saving loader rather than an
        // earlier loading one.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader != null) {
            try {
				loader.saveFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
		        Intent newIntent = new Intent();
		        newIntent.setAction("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        newIntent.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME", filename);             	
		        this.sendBroadcast(newIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
        }
    }
    
    private void broadcastError(String filename, String plId) {
	    Intent newIntent = new Intent();
	    newIntent.setAction("com.mivorio.dev614192.app737400.Audio256629.PlaylistManager.broadcast.ERROR");
	    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status extra is always sent. Filename and playlist id are added only when non-null,
	    // so receivers must handle either being absent.
	    newIntent.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
		    newIntent.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.FILENAME", filename);
	    }
		if (plId != null) {
			newIntent.putExtra("com.mivorio.dev614192.app737400.PlaylistManager.extra.PLAYLIST_ID", plId);
		}
	    sendBroadcast(newIntent);
    }

}
