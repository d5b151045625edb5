package com.fenlarex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.fenlarex.android.db.ActiveRecord;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.impl.PurchaseService;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.services.contentmanager.impl.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;
import stubs.PlayStore;

/**
 * Does the Android host's part for the tests: the content server stand-in on 127.0.0.1 with the
 * cortado.server setting pointing at it, the app's two services bound as Android binds them, the
 * Play Store stand-in (stubs/PlayStore.java) answering unpaid, and the main looper run while waiting.
 */
public final class AppHost {
    private static ContentServer sServer;
    private static Path sStorage;
    private static PurchaseService sPurchase;

    private AppHost() {
    }

    /** Starts the stand-in once for this JVM and binds the services for the current test's application. */
    public static Application start() {
        try {
            if (sServer == null) {
                sServer = new ContentServer(Paths.get("stubs", "content"), 0);
                sServer.start();
            }
            // each sandbox (test configuration) has its own AppHost and stand-in: the app talks to this one
            System.setProperty("cortado.server", sServer.baseUrl());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        sServer.setCallerAddress(null);
        // Each test is a new process of the app: no statement compiled for, service bound by, or content
        // request still awaited by the last one (its answer went with the last test's looper)
        ActiveRecord.closeAllPreparedStatements();
        ServicesActivity.mSyncService = null;
        ((Map<?, ?>) ReflectionHelpers.getField(ContentManagerFactory.getContentManager(), "m_mapRetrievers")).clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        PlayStore.purchase = null; // unpaid, whatever the last test set
        SyncService sync = Robolectric.setupService(SyncService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SyncService.class),
                new ComponentName(app, SyncService.class), sync.onBind(null));
        sPurchase = Robolectric.setupService(PurchaseService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PurchaseService.class),
                new ComponentName(app, PurchaseService.class), sPurchase.onBind(null));
        return app;
    }

    /** Puts the device at this network address, as the stand-in sees it, until the next start. */
    public static void setDeviceAddress(String address) {
        sServer.setCallerAddress(address);
    }

    /** The purchase service the app's screens bind to. */
    public static PurchaseService purchaseService() {
        return sPurchase;
    }

    /** The requests the stand-in has answered, as "<status> <method> <URI>". */
    public static List<String> answered() {
        return sServer.answered();
    }

    /** Stops the stand-in and drops the setting. */
    public static void stop() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
            System.clearProperty("cortado.server");
        }
    }

    /** Starts an activity as Android does: one that finishes in onCreate goes no further. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Follows the activities started from this one while it finishes, as from the launcher. */
    public static Activity follow(Activity activity) throws ClassNotFoundException {
        Intent next;
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        return activity;
    }

    /**
     * Mounts the device's external storage with room to spare. Like a device's, it keeps its files
     * from test to test (app restarts), so a test removes what it stores.
     */
    public static void mountStorage() {
        try {
            if (sStorage == null) {
                sStorage = Files.createTempDirectory("storage");
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStoragePublicDirectory(sStorage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(sStorage.toFile(), 262144, 262144, 262144);
    }

    /** Connects the device to Wi-Fi (true) or takes it off every network (false), and tells the app as Android does. */
    public static void setWifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Runs the main looper, moving its clock on (Picasso hands decoded images over after 200 ms),
     * until the condition holds, for at most ten seconds.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
