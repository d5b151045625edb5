/*
 * Displays one zoomable page image and overlays its link and highlight areas. prepare stores the
 * page and wires touch handling. makeActive then cancels earlier requests and asks the content
 * manager for the page's metadata. At the same time Picasso loads a mid-size placeholder when the
 * page is not stored locally, loads the full-size image capped to the maximum texture size, and
 * prefetches the next pages. Link and highlight rectangles, given in a 1000x1000 space, are scaled
 * to the drawable's intrinsic size once both the Page and a drawable are present, in whichever
 * order they arrive. onDraw paints these rectangles after applying the image matrix.
 */
package com.fenlarex.android.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fenlarex.android.androidpaper.AndroidPaperActivity;
import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.gramophone.R;
import com.fenlarex.android.services.contentmanager.ContentConsumer;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.Highlight;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Link;
import com.fenlarex.android.services.contentmanager.Page;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PageImageView extends TouchImageView implements ContentConsumer {

	private AndroidPaperActivity activity;
	
    private final String TAG = this.getClass().getName();

    private static final int LINK_COLOUR = 41406;
    /**
     * Keys are rectangles already scaled to drawable pixels, rebuilt by prepareLinks each time
     * links are prepared.
     */
    private Map<Rect, Link> mMapLinksByDrawnRect = new HashMap<Rect, Link>();
    private Map<Rect, Highlight> mMapHighlightsByDrawnRect = new HashMap<Rect, Highlight>();
    /**
     * Quality passed to ImageSpec for the full-resolution image, next to ImageSpec.SIZE_MID for
     * the placeholder.
     */
    private static final int FULL_SIZE_IMAGE = 3;
    /**
     * How many pages after the current one are prefetched.
     */
    private static final int PRECACHE_COUNT = 2;
    private PageSpec mPageSpec;
    /**
     * Pending content requests; handleContent removes a finished key and requests the next one in
     * the list.
     */
    private List<ContentKey> mContentKeys = new LinkedList<ContentKey>();
    private boolean mIsShowingLinks = false;
    private Page mPage;
    private String mSearchTerm;
    /**
     * Stays zero until the first onSizeChanged; resetImageToNormalSize uses this to tell whether
     * layout has happened.
     */
    private int mViewHeight = 0;
	private int mViewWidth;
    private GestureDetector mGestureDetector;

    public PageImageView(Context context) {
        super(context);
    }

    public PageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Concatenating the image matrix lets rectangles stored in drawable pixel coordinates
        // follow the zoomed and panned image.
        canvas.concat(matrix);
        
        if (mIsShowingLinks) {
        	drawLinks(canvas);
        }
        
        // Highlights are drawn on every frame whether or not links are shown; resetPageState
        // clears them when the page is made active again.
        drawHighlights(canvas);
    }
    
    public  void prepare(final AndroidPaperActivity activity, PageSpec pageSpec) {
    	this.activity = AndroidPaperActivity.getInstance();	
        mPageSpec = pageSpec;
        mGestureDetector = new GestureDetector(activity, new GestureListener(this));

        super.setOnTouchListener(new View.OnTouchListener() {
    		@Override
			public boolean onTouch(View v, MotionEvent event) {
				
    			// The activity's detector sees each event first, then this view's; returning false
    			// lets the view's own onTouchEvent still run.
    			activity.mGestureDetector.onTouchEvent(event);
    			
    			if (mGestureDetector != null) {
					mGestureDetector.onTouchEvent(event);
				}
				
    			return false;
    		}
        });
        
        setAsClickableForDebug();
        // Takes over the activity's current link visibility, so a newly prepared page matches the
        // others.
        showLinks(activity.mShowLinks);

        setZoom(1);
    }

    private void drawLinks(Canvas canvas) {
    	Paint paint = new Paint();
    	paint.setStyle(Paint.Style.FILL);

		paint.setColor(LINK_COLOUR);
    	// The alpha is set after the colour, so the overlay is drawn at 150 of 255 whatever alpha
    	// the colour carried.
    	paint.setAlpha(150);
        for (Map.Entry<Rect, Link> entry : mMapLinksByDrawnRect.entrySet()) {
        	Rect rect = entry.getKey();
        	RectF rectf = new RectF(rect);
        	canvas.drawRoundRect(rectf, 5, 5, paint);
        }
    }

    private void drawHighlights(Canvas canvas) {
    	Paint paint = new Paint();
    	paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLUE);
    	paint.setAlpha(150);
        for (Map.Entry<Rect, Highlight> entry : mMapHighlightsByDrawnRect.entrySet()) {
        	Rect rect = entry.getKey();
        	RectF rectf = new RectF(rect);
        	canvas.drawRoundRect(rectf, 5, 5, paint);
        }
    }
    
    /**
     * @pre Must have set the pageSpec mPageSpec in a prior call to prepare()
     * @param searchTerm
     */
    public void makeActive(String searchTerm) {
        // Clearing the state first cancels outstanding requests and drops old highlights, so
        // results from an earlier search term are not drawn.
        resetPageState();
        mSearchTerm = searchTerm;
        queueRequests(mSearchTerm);
    }

    private void resetPageState() {
        ContentManager cm = ContentManagerFactory.getContentManager();
        for (ContentKey key : mContentKeys) {
            cm.cancelContent(key, this);
        }
        mContentKeys.clear();
        mMapHighlightsByDrawnRect.clear();
    }

    private static final int LAZY_FORCE_RESET = 1000;
    public static final int PAGE_IMAGE_VIEW_SHOW_LINKS = LAZY_FORCE_RESET;
    public static final int PAGE_IMAGE_VIEW_HIDE_LINKS = LAZY_FORCE_RESET;
    
    private void queueRequests(String searchTerm)
    {
        int pageNumber;

        if (!mContentKeys.isEmpty()) {
            ContentManagerFactory.getContentManager().cancelContent(mContentKeys.get(0), this);
        }
        mContentKeys.clear();
        ContentManagerFactory.getContentManager().clearMemoryCache();
        
        // The search term travels on the PageSpec, which is itself the content key requested next.
        mPageSpec.setSearchTerm(searchTerm);
        mContentKeys.add(mPageSpec);
        // Add more pages if we want to cache more objects
        ContentManagerFactory.getContentManager().requestContent(mContentKeys.get(0), this, true, getContext());
        
    	ContentManager cm = ContentManagerFactory.getContentManager();
    	Credentials c = cm.getCredentials();
    	IConnectionManager connection = cm.getConnectionManager(activity);
    	
    	LocalStore localStore = null;
    	try {
    		localStore = AndroidPaperApplication.getLocalStore();
    	} catch (NoExternalStorageException e1) {
    		// we must be using online sources only.
    	}
    	
        // Without credentials no image is loaded; if a drawable is already shown, the image loads
        // are skipped and only the content request above runs.
        if (c != null) {
        	if (getDrawable() == null) {
	        	// The placeholder goes into a Target rather than the view, so it can be dropped if
	        	// the full image is already there.
	        	String provisionalLoadUri = getImageUri(activity, cm, c, localStore, connection, mPageSpec, ImageSpec.SIZE_MID);
	    		boolean imageAvailableLocally = false;
        		if ((localStore != null) && cm.isKeyAvailableLocally(mPageSpec, activity)) {
        			imageAvailableLocally = true;
        		}
        		if (!imageAvailableLocally) {
		        	AndroidPaperActivity.getInstance().getPicassoInstance()
		        		.load(provisionalLoadUri)
		        		.into(new Target() {

							@Override
	                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
	                            // Keeps a late placeholder from replacing a full-size image that
	                            // loaded first.
	                            if (PageImageView.this.getDrawable() == null) {
		                            PageImageView.this.setImageBitmap(bitmap);
		                            resetImageToNormalSize();
	                            }
								
							}

							@Override
							public void onBitmapFailed(Drawable errorDrawable) {
								Log.w(TAG, "bitmapFailed");
							}

							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {
							}
							
	        			});
        		}
	        	// Scales down only, keeping the aspect ratio, to fit within the reported maximum
	        	// texture size; with a limit of 4096, a 3000x5000 image becomes about 2458x4096.
	        	int maxTextureSize = AndroidPaperApplication.getMaxTextureSize();
	        	String uri = getImageUri(activity, cm, c, localStore, connection, mPageSpec, FULL_SIZE_IMAGE);
	        	AndroidPaperActivity.getInstance().getPicassoInstance()
	        		.load(uri)
	        		.resize(maxTextureSize, maxTextureSize)
	        		.onlyScaleDown().centerInside()
	        		.into(this, 
	        				new Callback() {
				                @Override
				                public void onSuccess() {
				                    // Links and highlights are rescaled to the full-size drawable,
				                    // which may differ from the placeholder's size; if the Page
				                    // has not arrived yet, prepareLinks returns at once and
				                    // handleContent does the work later.
				                    resetImageToNormalSize();
				                    prepareLinks(mPage);
				                    prepareHighLights(mPage);
				                    
				                    ((View) getParent()).findViewById(R.id.progress_container).setVisibility(View.GONE);
				                    ((View) getParent()).findViewById(R.id.empty_list).setVisibility(View.GONE);			                    
				                }

				                @Override
				                public void onError() {
				                	((View) getParent()).findViewById(R.id.progress_container).setVisibility(View.GONE);
				                	((View) getParent()).findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
				                }
				        	}
	        			);
	        	// Prefetches the following PRECACHE_COUNT pages into Picasso's cache without
	        	// showing them; on page 9 of a 10-page issue the loop visits 9 and 10 and fetches
	        	// only 10, since 11 exceeds getNumPages.
	        	pageNumber = mPageSpec.getPage();
	        	// Prefetch the following pages while they stay within the issue
	        	for (int i=pageNumber;i<=pageNumber+PRECACHE_COUNT && i <= mPageSpec.getIssue().getNumPages() && i>= 1;i++) {
        			if (i != pageNumber) {
		        		PageSpec ps = new PageSpec(i, mPageSpec.getIssue());
		        		uri = getImageUri(activity,  cm, c, localStore, connection, ps, FULL_SIZE_IMAGE);
		        		AndroidPaperActivity.getInstance().getPicassoInstance()
		            		.load(uri)
		            		.fetch();
        			}
	        	}
        	}
        }
    }

    /**
     * Builds an ImageSpec at the given quality and returns a localstore: path when the local store
     * holds it, otherwise a site URL from the credentials and connection manager.
     */
    protected String getImageUri(Context context, ContentManager cm, Credentials c, LocalStore localStore, IConnectionManager connection, PageSpec pageSpec, int quality) {
    	String uri;
    	
    	ImageSpec imageSpec = new ImageSpec(pageSpec, quality,0,1, "");
    	boolean imageAvailableLocally = false;
    	if ((localStore != null) && cm.isKeyAvailableLocally(imageSpec, context)) {
    		imageAvailableLocally = true;
    	}
    	if (imageAvailableLocally) {
    		uri = "localstore:"+localStore.fullPathForFilename(localStore.filenameForKey(imageSpec));
    	} else {
    		uri = imageSpec.getURLForSite(c, connection);
    	}
    	
    	return uri;
    }
    
    public void showLinks(boolean newCondition) {
        mIsShowingLinks = newCondition;
        // The redraw makes the overlay appear or vanish at once.
        invalidate();
    }
    
    public boolean isShowingLinks() {
        return mIsShowingLinks;
    }

    /**
     * Returns the live map rather than a copy, so callers see later rebuilds.
     */
    public Map<Rect, Link> getMapLinksByDrawnRect() {
        return mMapLinksByDrawnRect;
    }

    @Override
    public void handleContent(final Object content, final ContentKey contentKey) {
        try {
            if (contentKey instanceof PageSpec) {
                mPage = (Page)content;
                mPageSpec = (PageSpec)contentKey;
                if (getDrawable() != null) {
                    prepareLinks(mPage);
                    prepareHighLights(mPage);
                }
                // Removes the finished key and requests the next queued one, so requests run one
                // at a time in list order.
                mContentKeys.remove(contentKey);
                if (!mContentKeys.isEmpty()) {
                    ContentKey nextKey = mContentKeys.get(0);
                    ContentManagerFactory.getContentManager().requestContent(nextKey, this, true, getContext());
                }
            }
        } catch (OutOfMemoryError oom) {
            // An out-of-memory error while handling the result is logged, and the memory cache is
            // cleared instead of the error propagating.
            Log.w(TAG, "OutOfMemory while decoding " + contentKey);
            ContentManagerFactory.getContentManager().clearMemoryCache();
        }
    }

    @Override
    public void contentUnavailableForKey(ContentKey contentKey, boolean forbidden)
    {
        // Only an image failure for this view's own page swaps in the no-image drawable; failures
        // for other pages are ignored.
        if (contentKey instanceof  ImageSpec) {
            if (((ImageSpec)contentKey).getPageSpec().equals(mPageSpec)) {
                setImageDrawable(getResources().getDrawable(R.drawable.no_image2x));
            }
        }
    }

    /**
     * Converts the links rect parameters to our drawn image size
     * and creates a map, mapping each drawn rect to its respective Link. This map will
     * mean we can easily determine which link has been clicked when the user - as is likely -
     * zooms and pans over the drawn image.
     * 
     * @param page the page whose links are mapped; nothing is done when null.
     */
    private void prepareLinks(Page page) {
    	if (page == null) {
    		return;
    	}

    	// The telephony check lets links that need a phone be dropped on devices without one.
    	boolean hasTelephony = activity.getApplicationContext().getPackageManager().
    			hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        List<Link> links = page.getLinks();
        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();

        // Note that the Link's Rect originRect is defined in 1000x1000 coordinate
        // space, which we also must do in mMapLinksByDrawnRect rect's for fast
        // comparisons later on.
        mMapLinksByDrawnRect.clear();
        for (Link link : links) {
        	// Skipped links, meaning those to the store hosts, telephony links without telephony,
        	// and isOnPageBM links, are neither drawn nor in the map.
        	if (link.getDestination().startsWith("//itunes.apple.com")
        		|| link.getDestination().contains("geo.itunes.apple.com")
				|| (link.requiresTelephony() && !hasTelephony)
				|| link.isOnPageBM()) {
				continue;
        	}

            // On a 2000x3000 drawable, widthScale is 2.0 and heightScale is 3.0, so a normalized
            // rect (100,200,300,400) becomes (200,600,600,1200); the compound assignments narrow
            // back to int.
            Rect rect = link.getNormalizedRect();
            double widthScale = drawableWidth / 1000.0f;
            double heightScale = drawableHeight / 1000.0f;
            rect.left *= widthScale;
            rect.top *= heightScale;
            rect.right *= widthScale;
            rect.bottom *= heightScale;

            mMapLinksByDrawnRect.put(rect, link);
        }

        invalidate();
    }

    /**
     * Converts the Highlights rect parameters to our drawn image size
     * and creates a map, mapping each drawn rect to its respective Highlight. This map will
     * mean we can easily determine which highlight has been clicked when the user - as is likely -
     * zooms and pans over the drawn image.
     * 
     * @param page the page whose highlights are mapped; nothing is done when null.
     */
    private void prepareHighLights(Page page) {
    	if (page == null) {
    		return;
    	}

        List<Highlight> highlights = page.getHighlights();
        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();

        // Note that the Highlights Rect originRect is defined in 1000x1000 coordinate
        // space, which we also must do in mMapHighlightsByDrawnRect rect's for fast
        // comparisons later on.
        mMapHighlightsByDrawnRect.clear();
        for (Highlight highlight : highlights) {
            // Same scaling as prepareLinks, except that every highlight is kept.
            Rect rect = highlight.getNormalizedRect();
            double widthScale = drawableWidth / 1000.0f;
            double heightScale = drawableHeight / 1000.0f;
            rect.left *= widthScale;
            rect.top *= heightScale;
            rect.right *= widthScale;
            rect.bottom *= heightScale;

            mMapHighlightsByDrawnRect.put(rect, highlight);
        }

        invalidate();
    }
    
    private static final float INITIAL_ZOOM_FACTOR = 1.0f;
    /**
     * Called after the placeholder loads, after the full image loads, and on every size change.
     */
    public void resetImageToNormalSize() {
    	
        // The image is fitted to the view width. A 1000x1500 drawable in a 500x900 view gives
        // 1500*0.5 = 750, shorter than 900, so it is centred; a 1000x2000 drawable gives 1000,
        // taller, so it is anchored at (0,0) and shows the top of the page.
        if ( (getDrawable() != null) && (mViewHeight != 0) ) { 
        
        	int drawableWidth = getDrawable().getIntrinsicWidth();
        	int drawableHeight = getDrawable().getIntrinsicHeight();
        	// Height of the image once scaled to the view's width
        	double resultingHeight = drawableHeight * ((double) mViewWidth / ((drawableWidth==0) ? 1 : drawableWidth));
        	 if (resultingHeight < mViewHeight) 
             {
             	setZoom(INITIAL_ZOOM_FACTOR, 0.5f, 0.5f);
             }
             else
             {
             	setZoom(INITIAL_ZOOM_FACTOR, 0f, 0f);
             }
        }
        else
        {
        	// Before layout, or when there is no drawable, the image is centred.
        	setZoom(INITIAL_ZOOM_FACTOR, 0.5f, 0.5f);
        }
        invalidate();
    }

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Storing the size before refitting gives an image that loaded before layout its top or
        // centre placement once the view is measured.
        mViewHeight = h;
        mViewWidth = w;
        
        // Refit the image to the new view size.
        resetImageToNormalSize();
    }
    
    private void setAsClickableForDebug() {
    }

}
