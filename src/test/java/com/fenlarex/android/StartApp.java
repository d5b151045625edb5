package com.fenlarex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenlarex.android.androidpaper.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README), outside the default test run: starts the app as Android does,
 * from its launcher, against the content server stand-in, follows the screens it starts until
 * the first one that stays, lets it load, prints the texts it shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.start();
        // A null intent launches the splash screen as the launcher would, with no extras.
        Activity activity = AppHost.follow(AppHost.launch(SplashScreenActivity.class, null));
        final Activity shown = activity;
        // The result is ignored: after ten seconds with nothing loaded, the run still goes on and
        // captures whatever the screen shows.
        AppHost.waitFor(() -> loaded(shown.getWindow().getDecorView()));
        // Twenty rounds, each a real 100 ms sleep and 100 ms of looper clock, give about two
        // seconds for work on other threads to finish and post its results to the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View root = shown.getWindow().getDecorView();
        System.out.println("== " + shown.getClass().getSimpleName() + ": " + shown.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The default path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target directory does not exist.
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
        AppHost.stop();
    }

    /**
     * Depth-first search: the first AdapterView met decides for its whole subtree, so its children
     * are never searched, and an empty one answers false even if a later sibling is loaded.
     */
    private static boolean loaded(View view) {
        if (view instanceof AdapterView) {
            return ((AdapterView<?>) view).getCount() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loaded(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view cuts off its whole subtree, so hidden screens and menus print
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed in tree order with the other
        // texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
