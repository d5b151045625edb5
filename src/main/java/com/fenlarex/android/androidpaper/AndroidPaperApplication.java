/*
 * Sets up process-wide services when the app starts and hands them out through static accessors.
 * onCreate loads saved credentials into the ContentManager and builds the Picasso loader. It then
 * measures the texture limit, stores the application context, and creates the local store and
 * database helper. The store and helper are recreated on demand if they are missing. Small
 * keyboard, screen, layout-listener and unit helpers are also offered to activities.
 */
package com.fenlarex.android.androidpaper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.db.ExactlyDatabaseHelper;
import com.fenlarex.android.services.LocalStoreRequestHandler;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;
import com.squareup.picasso.Picasso;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class AndroidPaperApplication extends Application {
  /**
   * Set in onCreate; static helpers that read it, such as getScreenDimensions and
   * convertDpToPixel, depend on onCreate having run first.
   */
  protected static Context mContext;

  /**
   * Being static, this is true in each new process until setIsNewProcess changes it.
   */
  protected static boolean mIsNewProcess = true;

  protected static Picasso mPicasso;

  private static LocalStore mLocalStore;

  private static ExactlyDatabaseHelper mDbHelper;

  protected static int mMaxTextureSize;

  @Override
  public void onCreate() {
    super.onCreate();
    // Create and set credentials in ContentManager
    ContentManager cm = ContentManagerFactory.getContentManager();
    SettingsFile sf = SettingsFile.getInstance(this);
    Credentials cred =
        new Credentials(sf.getUsername(), sf.getPassword(), sf.isFreeContent(), Config
            .getAppName(this), this);
    // Credentials come from the values last saved in SettingsFile, with the app name read from
    // resources.
    cm.setCredentials(cred);

    // Built once per process. The extra request handler lets Picasso load images through
    // LocalStoreRequestHandler as well as from its built-in sources.
    if (mPicasso == null) {
      mPicasso = new Picasso.Builder(this)
          .addRequestHandler(new LocalStoreRequestHandler())
          .build();
    }

    // Query the maximum texture size for the current device
    mMaxTextureSize = getMaximumTextureSize();
    // Default to 2k in case API query fails
    mMaxTextureSize = (mMaxTextureSize != 0) ? mMaxTextureSize : 2048;
    // Cap the max texture size
    mMaxTextureSize = (mMaxTextureSize > 4096) ? 4096 : mMaxTextureSize;

    // This must be set before LocalStore is constructed from it just below, and before any lazy
    // getter falls back to it.
    mContext = getApplicationContext();

    // Create local store singleton at application startup
    try {
      mLocalStore = new LocalStore(mContext);
    } catch (NoExternalStorageException e) {
      // Without external storage the store stays null here. getLocalStore then tries again on each
      // call and passes the exception to its caller if creation still fails.
      mLocalStore = null;
    }

    mDbHelper = new ExactlyDatabaseHelper(this);
  }

  public static LocalStore getLocalStore() throws NoExternalStorageException {
    if (AndroidPaperApplication.mLocalStore == null) {
      mLocalStore = new LocalStore(AndroidPaperApplication.mContext);
    }

    return AndroidPaperApplication.mLocalStore;
  }

  public static Context getPaperContext() {
    return mContext;
  }

  static boolean isNewProcess() {
    return mIsNewProcess;
  }

  public static void setIsNewProcess(boolean isNewProcess) {
    mIsNewProcess = isNewProcess;
  }

  public static Picasso getPicassoInstance() {
    return mPicasso;
  }

  public static PageSpec getPageSpec(Context context) {
    SettingsFile sf = SettingsFile.getInstance(context);
    return sf.getPageSpec();
  }

  public static boolean isFirstLaunch(Activity activity) {
    return false;
  }

  /**
   * Opens the settings screen for a result with request code 1, but only when Config enables
   * sign-in and isFirstLaunch reports true.
   */
  public static void checkFirstRun(Activity activity) {
    if (Config.isShowSignIn(activity) &&
        isFirstLaunch(activity)) {
      Intent intent = new Intent(activity, SettingsActivity.class);
      activity.startActivityForResult(intent, 1);
    }
  }

  public static void hideKeyboard(Activity act) {
    InputMethodManager imm =
        (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The window token comes from the activity's root content view rather than from a particular
    // input field.
    imm.hideSoftInputFromWindow(act.findViewById(android.R.id.content).getWindowToken(), 0);
  }

  public static void showKeyboard(Activity act) {
    InputMethodManager imm =
        (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(act.findViewById(android.R.id.content), InputMethodManager.SHOW_IMPLICIT);
  }

  /**
   * Returns the size, in pixels, of this device's screen
   */
  public static Point getScreenDimensions() {
    WindowManager wm = (WindowManager) AndroidPaperApplication.getPaperContext().getSystemService
        (Context
             .WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    Point screenSize = new Point();
    display.getSize(screenSize);

    return screenSize;
  }

  /**
   * Holds the EGL result set in onCreate, which becomes 2048 when the query yields 0 and is capped
   * at 4096. For example, 8192 becomes 4096, while 3000 is kept.
   */
  public static int getMaxTextureSize() {
    return mMaxTextureSize;
  }

  /**
   * First asks EGL for the config count by passing a null list, then fetches that many configs. It
   * returns the largest EGL_MAX_PBUFFER_WIDTH among them, or 0 when there are none, and terminates
   * the display before returning.
   */
  private static int getMaximumTextureSize() {
    EGL10 egl = (EGL10) EGLContext.getEGL();
    EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2];
    egl.eglInitialize(display, version);
    int totalConfigurations[] = new int[1];
    egl.eglGetConfigs(display, null, 0, totalConfigurations);
    EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
    egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);
    int[] textureSize = new int[1];
    int maximumTextureSize = 0;

    for (int i = 0; i < totalConfigurations[0]; i++) {
      egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH,
                             textureSize);
      if (maximumTextureSize < textureSize[0]) {
        maximumTextureSize = textureSize[0];
      }
    }

    egl.eglTerminate(display);
    return maximumTextureSize;
  }

  /**
   * Created lazily from the stored application context if onCreate has not set it.
   */
  public static SQLiteOpenHelper getDBHelperInstance() {
    if (AndroidPaperApplication.mDbHelper == null) {
      AndroidPaperApplication.mDbHelper = new ExactlyDatabaseHelper(getPaperContext());
    }
    return AndroidPaperApplication.mDbHelper;
  }

  public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
    // Below API 16, only the older removeGlobalOnLayoutListener name exists.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    } else {
      v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
  }

  public static float convertDpToPixel(float dp) {
    // Scales by densityDpi over the 160 dpi baseline; for example, 10 dp on a 480 dpi screen gives
    // 10 × 3 = 30 px.
    return dp * (mContext.getResources().getDisplayMetrics().densityDpi / 160f);
  }

}
