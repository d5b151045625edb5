/*
 * Runs the issues list in Robolectric and checks that tapping an issue row's sync button asks to
 * sync an unsynced issue and then asks to remove the synced one. The test taps the first visible
 * button and confirms the dialog that opens. It then reads the button's checked state, once after
 * each tap.
 */
package com.fenlarex.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import com.fenlarex.android.AppHost;
import com.fenlarex.android.androidpaper.IssuesListActivity;
import com.fenlarex.android.gramophone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyncButtonTest {

    @Test
    public void aTapOffersToSyncAnUnsyncedIssueAndToRemoveASyncedOne() {
        Intent intent = new Intent(AppHost.start(), IssuesListActivity.class)
                .putExtra(IssuesListActivity.KEY_TITLE, (Parcelable) null);
        IssuesListActivity list = Robolectric.buildActivity(IssuesListActivity.class, intent).setup().get();
        AnimatedGridView grid = list.findViewById(R.id.issues_view_id);
        // The test waits for both rows and the static sync service, so the tap below has a row to
        // find; assertTrue fails the test if waitFor gives false.
        assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() > 0 && IssuesListActivity.mSyncService != null));
        SyncButton sync = firstSyncButtonShown(grid);

        sync.performClick();
        // The row's button shows the new state on the sync service's broadcast, without a reload.
        assertEquals(list.getString(R.string.manual_sync), confirmLatestDialog());
        assertTrue(isChecked(sync));

        sync.performClick();
        assertEquals(list.getString(R.string.remove_issue), confirmLatestDialog());
        assertFalse(isChecked(sync));
    }

    /** The sync button of the first row on screen that shows one (a single issue). */
    private static SyncButton firstSyncButtonShown(AnimatedGridView grid) {
        // Only child views are searched, so only rows that are currently laid out count.
        for (int i = 0; i < grid.getChildCount(); i++) {
            SyncButton sync = grid.getChildAt(i).findViewById(R.id.sync_button);
            if (sync.getVisibility() == View.VISIBLE) {
                return sync;
            }
        }
        throw new AssertionError("no issue row");
    }

    private static String confirmLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The message is read before the click, so the caller gets the text of the dialog that is
        // being confirmed.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button before the test
        // checks the button's state.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static boolean isChecked(View view) {
        // The view counts as checked when its drawable state array contains
        // android.R.attr.state_checked.
        return Arrays.stream(view.getDrawableState()).anyMatch(s -> s == android.R.attr.state_checked);
    }
}
