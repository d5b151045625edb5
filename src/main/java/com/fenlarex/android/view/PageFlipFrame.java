/*
 * Holds two stacked image views for one leaf of the flip view and loads thumbnail page images into
 * them with Picasso. Each setter builds a thumbnail ImageSpec and uses a "localstore:" URI when a
 * local store exists and the content manager has the key locally. Otherwise it asks the spec for a
 * network URL built from the credentials and connection manager. The load is posted to the UI
 * thread of the AndroidPaperActivity instance. The front image is mirrored horizontally before
 * display, while the back image is shown as is.
 */
package com.fenlarex.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenlarex.android.androidpaper.AndroidPaperActivity;
import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.squareup.picasso.Transformation;

public class PageFlipFrame extends FrameLayout  {
	/**
	 * Added first, so this is child 0; PageFlipAdapter reaches the back view as child 1.
	 */
	private ImageView front;
	private ImageView back;

	public void setFront(PageSpec pageSpec) {
		
		ContentManager cm = ContentManagerFactory.getContentManager();
		Credentials c = cm.getCredentials();
		IConnectionManager connection = cm.getConnectionManager(AndroidPaperActivity.getInstance());
		
    	ImageSpec imageSpec = new ImageSpec(pageSpec, ImageSpec.SIZE_THUMB);
    	
    	// Without credentials nothing is loaded, and the front view keeps whatever image it showed
    	// before.
    	if (c != null) {
    		LocalStore localStore = null;
    		try {
    			// When there is no external storage, localStore stays null, which forces the
    			// network URL below.
    			localStore = AndroidPaperApplication.getLocalStore();
    		} catch (NoExternalStorageException e1) {
    			// we must be using online sources only.
    		}
    		
    		boolean imageAvailableLocally = false;
    		    		
    		if ((localStore != null) && cm.isKeyAvailableLocally(imageSpec, AndroidPaperActivity.getInstance())) {
    			imageAvailableLocally = true;
    		}
    		
    		final String uri;
    		if (imageAvailableLocally) {
    			uri = "localstore:"+localStore.fullPathForFilename(localStore.filenameForKey(imageSpec));
    		} else {
    			uri = imageSpec.getURLForSite(c, connection);
    		}
    		
            // Picasso's into() has to run on the main thread, so the request is posted there and
            // setFront can be called from any thread.
            AndroidPaperActivity.getInstance().runOnUiThread(new Runnable() {
            	
                @Override
                public void run() {
                	AndroidPaperActivity.getInstance().getPicassoInstance()
                        .load(uri)
                        .transform(new Transformation() {

    						@Override
    						public Bitmap transform(Bitmap source) {
    							// A scale of -1 on x mirrors the bitmap left to right; the source
    							// is recycled once the mirrored copy exists, since only the copy
    							// is returned.
    							Matrix flipHorizontalMatrix = new Matrix();
    					        flipHorizontalMatrix.preScale(-1.0f, 1.0f);
    					        Bitmap flippedImage = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), flipHorizontalMatrix, true);
    					        source.recycle();
    					        return flippedImage;
    						}

    						@Override
    						public String key() {
    							// Picasso folds this key into its cache key, keeping mirrored
    							// results apart from unmirrored ones for the same URI.
    							return "MIRROR";
    						}
                        	
                        })
                        .into(front);

                }

            });
    	}
	}

	/**
	 * Chooses the URI the same way as setFront, but the result is displayed without mirroring.
	 */
	public void setBack(PageSpec pageSpec) {

		ContentManager cm = ContentManagerFactory.getContentManager();
		Credentials c = cm.getCredentials();
		IConnectionManager connection = cm.getConnectionManager(AndroidPaperActivity.getInstance());
			
	    	ImageSpec imageSpec = new ImageSpec(pageSpec, ImageSpec.SIZE_THUMB);
	    	
	    	if (c != null) {
	    		LocalStore localStore = null;
	    		try {
	    			localStore = AndroidPaperApplication.getLocalStore();
	    		} catch (NoExternalStorageException e1) {
	    			// we must be using online sources only.
	    		}
	    		
	    		boolean imageAvailableLocally = false;
	    		    		
	    		if ((localStore != null) && cm.isKeyAvailableLocally(imageSpec, AndroidPaperActivity.getInstance())) {
	    			imageAvailableLocally = true;
	    		}
	    		
	    		final String uri;
	    		if (imageAvailableLocally) {
	    			uri = "localstore:"+localStore.fullPathForFilename(localStore.filenameForKey(imageSpec));
	    		} else {
	    			uri = imageSpec.getURLForSite(c, connection);
	    		}
	    		
	            AndroidPaperActivity.getInstance().runOnUiThread(new Runnable() {
	            	
	                @Override
	                public void run() {
	                	AndroidPaperActivity.getInstance().getPicassoInstance()
	                        .load(uri)
	                        .into(back);
	                }

	            });
	    	}
	}
	
	public PageFlipFrame(Context context) {
		super(context);
		
		// Create both underlying images first
		
		front = new ImageView(context);
		back  = new ImageView(context);
		
		// Because of the order they are added in, back is drawn on top of front.
		addView(front);
		addView(back);
		
		setSelected(false);
		
	}
	
	@Override
    public void setSelected(boolean selected) {
	    super.setSelected(selected);
    }
	
}
