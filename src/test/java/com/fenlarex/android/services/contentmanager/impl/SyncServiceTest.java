/*
 * Tests the offline sync of issues. It covers syncing on Wi-Fi and reading afterwards with Wi-Fi
 * off, removing a synced issue, the overload notice from a throttling server, removal that spares
 * an issue whose id only shares a prefix, and clearing an empty local issue. Each test begins with
 * storage mounted, Wi-Fi on, the user signed out and the static sync service cleared.
 * openIssuesWithSyncRunning opens the titles and issues lists and takes the service the screen
 * created. It delivers the start intent the app sent and waits for March 2024 and a sync-update
 * broadcast.
 */
package com.fenlarex.android.services.contentmanager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.fenlarex.android.AppHost;
import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.androidpaper.IssuesListActivity;
import com.fenlarex.android.androidpaper.R;
import com.fenlarex.android.androidpaper.ServiceOverloadedActivity;
import com.fenlarex.android.androidpaper.TitlesListActivity;
import com.fenlarex.android.androidpaper.stackers.IssueStack;
import com.fenlarex.android.androidpaper.stackers.StackIssue;
import com.fenlarex.android.services.LocalStoreRequestHandler;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.Title;
import com.squareup.picasso.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.GregorianCalendar;
import java.util.stream.Stream;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private Application mApp;
    private IssuesListActivity mList;
    private SyncService mSync;

    @Before
    public void signedOutOnWifi() {
        AppHost.mountStorage();
        AppHost.setWifi(true);
        mApp = AppHost.start();
        CredentialsManager.getInstance(mApp).clearCredentials();
        // The sync service is held in a static field; clearing it makes sure
        // openIssuesWithSyncRunning reads the instance created in this test.
        ServicesActivity.mSyncService = null;
    }

    /** Opens the magazine's issues, starts the sync service the screen asked for and returns March 2024. */
    private Issue openIssuesWithSyncRunning() {
        TitlesListActivity titles = Robolectric.buildActivity(TitlesListActivity.class).create().get();
        mList = Robolectric.buildActivity(IssuesListActivity.class, shadowOf(titles).getNextStartedActivity()).setup().get();
        mSync = ServicesActivity.mSyncService;
        // The start intent is only recorded by the shadow, so it is delivered by hand with start
        // id 1.
        mSync.onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 1);
        GridView grid = mList.findViewById(R.id.issues_view_id);
        // Waits for both the issue in the grid and a sync-update broadcast, so the service has
        // reported before the test acts.
        assertTrue(AppHost.waitFor(() -> findIssue(grid) != null && shadowOf(mApp).getBroadcastIntents()
                .stream().anyMatch(i -> ServicesActivity.KEY_SYNC_UPDATE.equals(i.getAction()))));
        return findIssue(grid);
    }

    private static Issue findIssue(GridView grid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each grid cell holds a stack of issues, so every issue in every stack is checked for
            // site id 52401.
            for (StackIssue s : ((IssueStack) grid.getAdapter().getItem(i)).issues) {
                if (s.issue.getSiteId() == 52401) {
                    return s.issue;
                }
            }
        }
        return null;
    }

    private static Issue issue(int siteId) {
        Title title = new Title(1201, 300, "Gramophone Monthly", false, 0);
        // Months start at 0, so 3 is April.
        java.util.Date date = new GregorianCalendar(2024, 3, 1).getTime();
        return new Issue(siteId, "April 2024", 6, title, 2, date, 0, 0, null, 100, null, date, 0, 0, ".");
    }

    private static void confirm() {
        // Presses the latest dialog's positive button, then idles the main looper so the work the
        // button posts runs before the caller continues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void issueSyncedOnWifiIsKeptForReadingOfflineUntilRemoved() throws Exception {
        Issue issue = openIssuesWithSyncRunning();
        mList.showSyncDialogForIssue(issue);
        confirm();
        assertTrue(AppHost.waitFor(() -> mSync.isIssueSynced(issue)));
        ContentManager cm = ContentManagerFactory.getContentManager();
        assertTrue(cm.retrieveLocalIssue(issue, false, mApp).fullySynced());

        // With Wi-Fi off, the synced page and image must still be found and decoded from local
        // storage.
        AppHost.setWifi(false);
        ImageSpec image = new ImageSpec(new PageSpec(6, issue), 3);
        assertTrue(cm.isKeyAvailableLocally(new PageSpec(6, issue), mApp));
        assertTrue(cm.isKeyAvailableLocally(image, mApp));
        LocalStore readerStore = AndroidPaperApplication.getLocalStore();
        // Builds a localstore: URI from the image's full file path; the request handler must
        // decode that file into a bitmap.
        Uri uri = Uri.parse("localstore:" + readerStore.fullPathForFilename(readerStore.filenameForKey(image)));
        assertNotNull(new LocalStoreRequestHandler().load(new Request.Builder(uri).build(), 0).getBitmap());

        mList.showDeleteSyncDialogForIssue(issue);
        confirm();
        // Removing the sync deletes the stored image and the local issue record.
        assertFalse(cm.isKeyAvailableLocally(image, mApp));
        assertNull(cm.retrieveLocalIssue(issue, false, mApp));
        mSync.onStartCommand(null, 0, 2);
    }

    @Test
    public void overloadedServerStartsTheOverloadNotice() throws Exception {
        Path stubContent = Paths.get("stubs", "content");
        Path content = Files.createTempDirectory("content");
        try (Stream<Path> files = Files.walk(stubContent)) {
            // Files.walk lists a directory before its contents, so each directory exists before
            // files are copied into it.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, content.resolve(stubContent.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Only the copy's config.tsv is overwritten, adding a throttle setting of 61000, so the
        // shared content directory is left unchanged.
        Files.write(content.resolve("config.tsv"), "sync.throttle\t61000\n".getBytes());
        ContentServer busy = new ContentServer(content, 0);
        busy.start();
        String server = System.getProperty("cortado.server");
        System.setProperty("cortado.server", busy.baseUrl());
        try {
            Issue issue = openIssuesWithSyncRunning();
            busy.stop(); // the issue's zip now fails, so the sync falls back to fetching pages
            mList.showSyncDialogForIssue(issue);
            confirm();
            Intent[] started = new Intent[1];
            // Overload is reported by starting ServiceOverloadedActivity; building it from that
            // intent shows the dialog whose message is checked next.
            assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null
                    && ServiceOverloadedActivity.class.getName().equals(started[0].getComponent().getClassName())));
            Robolectric.buildActivity(ServiceOverloadedActivity.class, started[0]).setup();
            assertEquals(mApp.getString(R.string.error_system_overloaded),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            mSync.onStartCommand(null, 0, 2);
            // The partly synced issue is removed so that it does not carry into other tests.
            ContentManagerFactory.getContentManager().removeLocalIssue(issue, mApp);
        } finally {
            System.setProperty("cortado.server", server);
        }
    }

    @Test
    public void removingAnIssueKeepsTheFilesOfAnIssueWhoseIdBeginsWithItsId() throws Exception {
        ContentManager cm = ContentManagerFactory.getContentManager();
        PageSpec page = new PageSpec(1, issue(52402));
        // Stores a page of issue 52402; removing issue 5240, whose id is a prefix of 52402, must
        // leave this page in place.
        AndroidPaperApplication.getLocalStore().maybeStoreData("label".getBytes(), page, true);
        cm.removeLocalIssue(issue(5240), mApp);
        assertTrue(cm.isKeyAvailableLocally(page, mApp));
        // Removes issue 52402 so its page does not outlast the test.
        cm.removeLocalIssue(page.getIssue(), mApp);
    }

    @Test
    public void syncRemovesAnEmptyLocalIssueNoLongerToSync() throws Exception {
        ContentManager cm = ContentManagerFactory.getContentManager();
        // Passing true creates a local issue record with no pages; the wait below expects the
        // running sync to remove it.
        cm.retrieveLocalIssue(issue(52402), true, mApp); // an earlier sync's, no page stored
        openIssuesWithSyncRunning();
        assertTrue(AppHost.waitFor(() -> cm.listLocalIssues().stream().noneMatch(li -> li.getIssue().getSiteId() == 52402)));
        mSync.onStartCommand(null, 0, 2);
    }
}
