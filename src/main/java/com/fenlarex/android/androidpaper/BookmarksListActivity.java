/*
 * Shows the user's bookmarks as a grid of stacks and lets the user open, rename or delete them.
 * refreshBookmarks reads every bookmark from the BookmarkManager and builds the stacks: each
 * normal bookmark gets its own stack, and search bookmarks that share a time stamp are grouped
 * into one. Tapping a single-bookmark stack opens its page in AndroidPaperActivity, while tapping
 * a search stack opens popupWindow, a list whose items can be opened or swiped away to delete
 * them. A long press starts a multi-choice action mode whose callback and the grid adapter's
 * getView share selectedItems and mActionMode. Grid and popup scroll positions survive recreation
 * through the saved-state bundle, which feeds refreshBookmarks and onResume.
 */
package com.fenlarex.android.androidpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.Bookmark.BookmarkManager;
import com.fenlarex.android.androidpaper.Bookmark.BookmarkStack;
import com.fenlarex.android.androidpaper.db.Bookmark;
import com.fenlarex.android.db.DatabaseException;
import com.fenlarex.android.lib.swipetodismiss.SwipeDismissRecyclerViewTouchListener;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.view.AnimatedGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BookmarksListActivity extends ServicesActivity {
    /**
     * Intent extra key, set to true on every Intent that opens AndroidPaperActivity from a
     * bookmark in the grid or the popup.
     */
    public final static String IS_BOOKMARK = "IS_BOOKMARK";

    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState: grid
     * scroll position, grid position of the popup's parent stack, and popup scroll position.
     */
    private static final String SCROLL_POSITION_KEY = "SCROLL_POSITION_KEY";
    private static final String POPUP_PARENT_POSITION = "POPUP_PARENT_POSITION";
    private static final String POPUP_SCROLL_POSITION_KEY = "POPUP_SCROLL_POSITION_KEY";

    /**
     * The grid adapter reads this view's mFirstPosition and mLastPosition to decide whether a row
     * should animate, and refreshBookmarks resets both to 0.
     */
    private AnimatedGridView mGridView;
    /**
     * Both popup fields are replaced each time popupWindow runs. onSaveInstanceState reads them to
     * save the popup's scroll position.
     */
    private PopupWindow mPopupWindow;
    private RecyclerView mPopUpRecyclerView;

    private BookmarksListAdapter mAdapter;
    /**
     * Stacks keyed by time stamp. The map is rebuilt from scratch on every refresh, and its values
     * become the adapter's items.
     */
    private Map<Long, BookmarkStack> mBookmarkStacks;

    /**
     * Loading view inflated from a ViewStub on first use and cached, because an inflated stub can
     * no longer be found by id.
     */
    private View mPageLoadStub = null;
    AlertDialog mAlert;
    /**
     * Grid position to scroll to after the next refresh. -1 means nothing to restore, and
     * refreshBookmarks resets the value to -1 after using it.
     */
    private int mRestoreIndex = -1;
    private SwipeRefreshLayout mSwipeContainer;
    private boolean mIsTablet;
    private boolean mIsLandscape;
    /**
     * True from onCreateActionMode until onDestroyActionMode. getView shows a row's selection
     * marker only while this is true.
     */
    private boolean mActionMode;
    /**
     * Stacks checked in the current action mode, in the order they were checked. The edit action
     * always works on the first entry.
     */
    private List<BookmarkStack> selectedItems = new LinkedList<>();
    /**
     * Grid position of the search stack whose popup is open, or -1 when no popup should be open.
     * onResume reopens the popup when this is set and no popup is showing.
     */
    private int mPopUpParentPosition = -1;
    /**
     * Popup list position to scroll to once the popup is shown. -1 means none, and the value is
     * cleared after use.
     */
    private int mPopupRestoreIndex = -1;
    ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark_list);
        mActionBar = getSupportActionBar();
        mActionBar.setTitle(getString(R.string.menu_bookmarks));
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestRefresh(null);
            }
        });

        // The loading view stays visible until refreshBookmarks finishes and hides it.
        showLoadingMessage();

        mGridView = (AnimatedGridView) findViewById(R.id.bookmarks_view_id);
        mIsTablet = getResources().getBoolean(R.bool.isTablet);
        mIsLandscape = getResources().getBoolean(R.bool.isLandscape);

        // Column count: tablet landscape 4, tablet portrait 3, phone landscape 3, phone portrait
        // 2.
        mGridView.setNumColumns(mIsTablet ? mIsLandscape ? 4 : 3
                : mIsLandscape ? 3 : 2);

        // The adapter starts empty. It is filled by refreshBookmarks, which runs from onResume
        // after onCreate.
        mAdapter = new BookmarksListAdapter(BookmarksListActivity.this,
                R.layout.bookmark_row, new ArrayList<BookmarkStack>());
        // grid view multiple choice
        mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mGridView
                .setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode,
                                                          int position, long id, boolean checked) {
                        BookmarkStack item = mAdapter.getItem(position);

                        if (checked) {
                            if (!selectedItems.contains(item)) {
                                selectedItems.add(item);
                                // getChildAt indexes only the on-screen children, so the adapter
                                // position is shifted by the first visible position. For example,
                                // position 12 with first visible 10 gives child 2.
                                int firstPositionOfGridView = mGridView
                                        .getFirstVisiblePosition();
                                mGridView.getChildAt(
                                        position - firstPositionOfGridView)
                                        .findViewById(R.id.bookmark_selected)
                                        .setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Unchecking removes the stack and hides its marker in the same way as
                            // checking shows it.
                            selectedItems.remove(item);
                            int firstPositionOfGridView = mGridView
                                    .getFirstVisiblePosition();
                            mGridView.getChildAt(
                                    position - firstPositionOfGridView)
                                    .findViewById(R.id.bookmark_selected)
                                    .setVisibility(View.GONE);
                        }

                        // The action bar title shows the count, for example "3 " followed by the
                        // selected-text string.
                        mode.setTitle(selectedItems.size()
                                + " "
                                + getString(R.string.bookmark_selected_text));

                        // Edit is offered only for exactly one selection, because the edit dialog
                        // works on selectedItems.get(0) alone.
                        if (selectedItems.size() == 1) {
                            mode.getMenu().findItem(R.id.action_edit)
                                    .setVisible(true);
                        } else {
                            mode.getMenu().findItem(R.id.action_edit)
                                    .setVisible(false);
                        }
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.bookmark_cab_menu, menu);
                        mActionMode = true;
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

                        // Every branch falls through to return false, whichever action was chosen.
                        switch (item.getItemId()) {

                            case R.id.action_edit:
                                // edit the title of the single selected item

                                View inflatedView = getLayoutInflater().inflate(
                                        R.layout.bookmark_edit_title, null);
                                final TextView editTextView = (TextView) inflatedView
                                        .findViewById(R.id.edit_text);
                                editTextView
                                        .setText(selectedItems.get(0).title);

                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        BookmarksListActivity.this);
                                builder.setCancelable(true);
                                builder.setTitle(getString(R.string.edit_title));
                                builder.setView(inflatedView);
                                builder.setPositiveButton(
                                        getString(R.string.proceed_button),
                                        new DialogInterface.OnClickListener() {
                                            // This connection is fetched when the listener is
                                            // built, that is when Edit is chosen, not when the
                                            // button is pressed.
                                            SQLiteDatabase db = AndroidPaperApplication
                                                    .getDBHelperInstance()
                                                    .getWritableDatabase();

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                BookmarkStack bookmarkStack = selectedItems
                                                        .get(0);
                                                String title = editTextView
                                                        .getText().toString();

                                                // Update in db
                                                try {
                                                    // Type 0 is a normal stack whose only bookmark keeps
                                                    // its name in title_text. Any other type is a search
                                                    // stack: every bookmark gets the new search_title,
                                                    // because refreshBookmarks takes a search stack's
                                                    // title from search_title.
                                                    if (bookmarkStack.type == BookmarkStack.TYPE_SINGLE_STACK) {

                                                        Bookmark bookmark = bookmarkStack.bookmarks
                                                                .get(0);

                                                        bookmark.title_text = title;
                                                        bookmark.save(this.db);

                                                    } else {

                                                        for (Bookmark bookmark : bookmarkStack.bookmarks) {

                                                            bookmark.search_title = title;
                                                            bookmark.save(db);

                                                        }

                                                    }

                                                    // The stack takes the new title only once it
                                                    // is stored.
                                                    bookmarkStack.title = title;

                                                } catch (DatabaseException e) {
                                                    // Nothing stored: the grid keeps the old title.
                                                    title = bookmarkStack.title;
                                                    Toast.makeText(
                                                            BookmarksListActivity.this,
                                                            getString(R.string.error_generic),
                                                            Toast.LENGTH_SHORT).show();
                                                }

                                                // get the item's position in the
                                                // adapter's list of items
                                                int position = mAdapter
                                                        .findPositionById(bookmarkStack.id);

                                                // get the first visible item
                                                // position
                                                int firstPos = mGridView
                                                        .getFirstVisiblePosition();

                                                // get the item's index with
                                                // respect to its adapter's
                                                // first visible item
                                                int index = position
                                                        - firstPos;

                                                // update the adapter
                                                mAdapter.updateTitle(position,
                                                        title);

                                                // update the current view
                                                TextView row_title = (TextView) mGridView
                                                        .getChildAt(index)
                                                        .findViewById(
                                                                R.id.row_title);

                                                if (row_title != null)
                                                    row_title
                                                            .setText(bookmarkStack.title);

                                                // The keyboard opened for the edit field is hidden
                                                // before the dialog closes, on both Save and Cancel.
                                                AndroidPaperApplication
                                                        .hideKeyboard(BookmarksListActivity.this);
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setNegativeButton(
                                        getString(R.string.cancel_text),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                AndroidPaperApplication
                                                        .hideKeyboard(BookmarksListActivity.this);
                                                dialog.dismiss();
                                            }
                                        });

                                AlertDialog dialog = builder.create();
                                dialog.show();

                                break;

                            case R.id.action_discard:
                                AlertDialog.Builder discardBuilder = new AlertDialog.Builder(
                                        BookmarksListActivity.this);
                                discardBuilder.setCancelable(true);
                                discardBuilder.setTitle(getString(R.string.are_you_sure));
                                discardBuilder.setMessage(getString(R.string.confirm_bookmark_delete));
                                discardBuilder.setPositiveButton(
                                        getString(R.string.confirm),
                                        new DialogInterface.OnClickListener() {
                                            // As with the edit dialog, this connection is obtained
                                            // when Discard is chosen.
                                            SQLiteDatabase db = AndroidPaperApplication
                                                    .getDBHelperInstance()
                                                    .getWritableDatabase();

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Stays true only if every stack's bookmarks were
                                                // deleted. One failure shows a single toast after
                                                // the loop.
                                                boolean success = true;
                                                // delete the bookmark from db
                                                for (Iterator<BookmarkStack> iterator = selectedItems
                                                        .iterator(); iterator
                                                        .hasNext(); ) {
                                                    BookmarkStack bookmarkStack = iterator
                                                            .next();
                                                    List<Bookmark> bookmarks = bookmarkStack.bookmarks;
                                                    try {
                                                        // deleting all the
                                                        // bookmarks, list
                                                        // contains just one
                                                        // item in normal mode,
                                                        // in search mode, list
                                                        // contains multiple
                                                        // items
                                                        for (Bookmark bookmark : bookmarks) {
                                                            // A normal stack holds one bookmark and a search
                                                            // stack holds several. All of them must go for the
                                                            // stack to disappear after the next refresh.
                                                            bookmark.delete(this.db);
                                                        }

                                                        // remove the item from
                                                        // adapter's list if it
                                                        // contains this item
                                                        if (mAdapter.mItems
                                                                .contains(bookmarkStack))
                                                            mAdapter.mItems
                                                                    .remove(bookmarkStack);

                                                        // Reached only when every delete in this stack
                                                        // succeeded. A stack that failed stays in
                                                        // selectedItems until onDestroyActionMode clears the
                                                        // list.
                                                        iterator.remove();

                                                    } catch (DatabaseException e) {
                                                        success = false;
                                                    }
                                                }

                                                if (!success) {

                                                    Toast.makeText(
                                                            BookmarksListActivity.this,
                                                            getString(R.string.bookmark_delete_failed),
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }

                                                // mItems is kept apart from the ArrayAdapter's own
                                                // storage after the first refresh. updateItems
                                                // re-sorts it and copies it back, so the grid loses
                                                // the deleted stacks.
                                                mAdapter.updateItems(mAdapter.mItems);

                                                // The empty message replaces the grid once the last
                                                // stack is gone.
                                                if (mAdapter.mItems.size() == 0) {

                                                    findViewById(
                                                            R.id.empty_list)
                                                            .setVisibility(
                                                                    View.VISIBLE);
                                                    mGridView
                                                            .setVisibility(View.GONE);

                                                } else {

                                                    findViewById(
                                                            R.id.empty_list)
                                                            .setVisibility(
                                                                    View.GONE);
                                                    mGridView
                                                            .setVisibility(View.VISIBLE);
                                                }

                                                // close contextual action bar
                                                mode.finish();

                                                // mode.finish above ends the action mode, and its
                                                // onDestroyActionMode clears whatever is still in
                                                // selectedItems.
                                                dialog.dismiss();
                                            }
                                        });
                                discardBuilder.setNegativeButton(
                                        getString(R.string.no),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                AlertDialog discardDialog = discardBuilder.create();
                                discardDialog.show();
                                break;

                            // Select all walks every adapter item, not just the visible rows.
                            case R.id.action_select_all:

                                for (int i = 0; i < mAdapter.mItems.size(); i++) {

                                    BookmarkStack stack = mAdapter.getItem(i);
                                    if (!selectedItems.contains(stack)) {

                                        // The stack is added to selectedItems before
                                        // setItemChecked. If the checked-state callback fires, it
                                        // finds the stack already present and does nothing, so the
                                        // marker and title are updated here instead.
                                        selectedItems.add(stack);
                                        mGridView.setItemChecked(i, true);
                                        int firstPositionOfGridView = mGridView
                                                .getFirstVisiblePosition();
                                        View v = mGridView.getChildAt(i
                                                - firstPositionOfGridView);

                                        // Rows off screen have no child view, so v is null for
                                        // them. Their marker appears later in getView, because
                                        // selectedItems contains them while mActionMode is true.
                                        if (v != null)
                                            v.findViewById(
                                                    R.id.bookmark_selected)
                                                    .setVisibility(
                                                            View.VISIBLE);
                                    }
                                }

                                mode.setTitle(selectedItems.size()
                                        + " "
                                        + getString(R.string.bookmark_selected_text));

                                break;

                            default:
                                break;
                        }

                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {

                        // With mActionMode false, the next getView call hides every selection
                        // marker.
                        mActionMode = false;

                        // contextual action bar destroyed clear selected
                        // items
                        selectedItems.clear();
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode,
                                                       Menu menu) {
                        return false;
                    }
                });

        // A plain tap outside action mode opens the stack: a normal stack goes straight to its
        // page, and a search stack opens the popup list.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookmarkStack item = mAdapter.getItem(position);

                if (item.type == BookmarkStack.TYPE_SINGLE_STACK) {
                    // Clearing the parent position stops onResume from reopening a popup when the
                    // user returns from the paper view.
                    mPopUpParentPosition = -1;
                    Issue issue = mBookmarkManager.getIssue(item.bookmarks
                            .get(0));
                    if (issue != null) {
                        Intent intent = new Intent(getApplicationContext(),
                                AndroidPaperActivity.class);
                        intent.putExtra(BookmarksListActivity.IS_BOOKMARK,
                                true);

                        // The page to open is handed over through SettingsFile, not through the
                        // Intent, which carries only IS_BOOKMARK.
                        SettingsFile.getInstance(getApplicationContext())
                                .setPageSpec(
                                        new PageSpec(
                                                item.bookmarks
                                                        .get(0).page_number,
                                                issue));

                        // When this screen was started with IS_PAPER_ACTIVITY true, it returns to
                        // its caller with RESULT_CANCELED and the Intent and then closes.
                        // Otherwise it starts AndroidPaperActivity on top of itself.
                        if (getIntent() != null) {
                            if (getIntent().getBooleanExtra(
                                    IS_PAPER_ACTIVITY,
                                    false)) {
                                setResult(RESULT_CANCELED, intent);
                                finish();
                            } else {
                                startActivity(intent);
                            }

                        }
                    }

                } else {
                    popupWindow(item.bookmarks);
                    // The position is recorded so that onSaveInstanceState and onResume can
                    // rebuild the popup after the activity is recreated.
                    mPopUpParentPosition = position;
                }
            }

        });
        mGridView.setAdapter(mAdapter);

        findViewById(R.id.empty_list).setVisibility(View.GONE);

        // Created last in onCreate, but still before onResume, whose refresh is the first call to
        // use it.
        mBookmarkManager = new BookmarkManager();
    }

    /**
     * Builds, sizes and shows a popup list of a search stack's bookmarks, then returns the new
     * window. The list scrolls horizontally in landscape and vertically in portrait.
     */
    public PopupWindow popupWindow(List<Bookmark> moreBookmarks) {

        LinearLayout container = (LinearLayout) getLayoutInflater().inflate(
                R.layout.bookmark_popup_list, mGridView, false);

        mPopupWindow = new PopupWindow(container);

        mPopUpRecyclerView = (RecyclerView) container
                .findViewById(R.id.bookmarks_view_id);
        LinearLayoutManager llm = new LinearLayoutManager(this,
                mIsLandscape ? LinearLayoutManager.HORIZONTAL
                        : LinearLayoutManager.VERTICAL, false);
        mPopUpRecyclerView.setLayoutManager(llm);

        // The adapter wraps the stack's own list, so removeItem after a swipe also shrinks the
        // BookmarkStack held by the grid adapter.
        BookmarkAdapter adapter = new BookmarkAdapter(moreBookmarks);
        mPopUpRecyclerView.setAdapter(adapter);

        // Taps in the popup behave like grid taps on a normal stack, but mPopUpParentPosition is
        // left set, so the popup reopens in onResume when the user comes back.
        mPopUpRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bookmark bookmark = ((BookmarkAdapter) mPopUpRecyclerView.getAdapter()).getItem(position);

                Issue issue = mBookmarkManager.getIssue(bookmark);
                if (issue != null) {
                    Intent intent = new Intent(getApplicationContext(),
                            AndroidPaperActivity.class);
                    intent.putExtra(BookmarksListActivity.IS_BOOKMARK,
                            true);

                    SettingsFile.getInstance(getApplicationContext())
                            .setPageSpec(
                                    new PageSpec(
                                            bookmark.page_number,
                                            issue));

                    if (getIntent() != null) {
                        if (getIntent().getBooleanExtra(
                                IS_PAPER_ACTIVITY,
                                false)) {
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        } else {
                            startActivity(intent);
                        }

                    }
                }
            }
        }));


        // swipe to dismiss
        SwipeDismissRecyclerViewTouchListener touchListener = new SwipeDismissRecyclerViewTouchListener(
                mPopUpRecyclerView,
                new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row may be swiped away.
                        return true;
                    }

                    @Override
                    public void onDismiss(RecyclerView recyclerView,
                                          int[] reverseSortedPositions) {
                        // Positions arrive in descending order, so removing a higher index never
                        // shifts a lower one still to be handled. For example, [5, 2] removes 5
                        // and then 2, and both are still correct.
                        for (int position : reverseSortedPositions) {
                            Bookmark bookmark = ((BookmarkAdapter) mPopUpRecyclerView
                                    .getAdapter()).getItem(position);

                            // delete the bookmark
                            if (mBookmarkManager.deleteBookmark(bookmark)) {

                                // remove the bookmark from the adapter
                                ((BookmarkAdapter) mPopUpRecyclerView
                                        .getAdapter()).removeItem(position);

                            } else {
                                Toast.makeText(
                                        BookmarksListActivity.this,
                                        getString(R.string.bookmark_delete_failed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        // A full refresh of the popup list follows the per-item removals.
                        mPopUpRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                });

        // The same listener handles both touches and scrolling, and the scroll listener it makes
        // comes from that listener.
        mPopUpRecyclerView.setOnTouchListener(touchListener);
        mPopUpRecyclerView.setOnScrollListener(touchListener.makeScrollListener());

        // dismiss the popup window when touched outside
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_rectangle));
        // With a background drawable set, outside-touchable plus focusable lets a tap outside the
        // popup dismiss it.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // A popup the user closes stays closed when the screen resumes.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPopUpParentPosition = -1;
            }
        });

        Point screenDimensions = AndroidPaperApplication.getScreenDimensions();
        int screenWidth = screenDimensions.x;
        int screenHeight = screenDimensions.y;
        // One row is inflated and measured with the largest AT_MOST size, which gives its natural
        // size.
        View prepareRow = getLayoutInflater().inflate(R.layout.popup_bookmark_row, mPopUpRecyclerView, false);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST);
        prepareRow.measure(widthMeasureSpec, heightMeasureSpec);
        int rowHeight = prepareRow.getMeasuredHeight();
        int rowWidth = prepareRow.getMeasuredWidth();

        if (mIsLandscape) {

            // Landscape: 80% of the screen width, rounded down to a whole multiple of rowWidth. For
            // example, 1280 * 0.8 = 1024, and with rowWidth 300 that gives 3 rows, so 900. The
            // height is 1.3 * rowHeight.
            double width = screenWidth * 0.8;
            int preparedWidth = (int) (width / rowWidth);
            preparedWidth *= rowWidth;
            mPopupWindow.setWidth(preparedWidth);
            mPopupWindow.setHeight((int) (1.3f * rowHeight));

        } else {
            // Portrait: 80% of the screen height, rounded down to a whole multiple of rowHeight. For
            // example, 1920 * 0.8 = 1536, and with rowHeight 200 that gives 7, so 1400. The width is
            // 1.3 * rowWidth.
            double height = screenHeight * 0.8;
            int preparedHeight = (int) (height / rowHeight);
            preparedHeight *= rowHeight;

            mPopupWindow.setWidth((int) (1.3f * rowWidth));
            mPopupWindow.setHeight(preparedHeight);
        }

        mPopupWindow.setContentView(container);

        // Showing is posted to the grid's queue, so it runs after the current lifecycle call, once
        // the grid's window is available to anchor the popup.
        mGridView.post(new Runnable() {
            public void run() {
                mPopupWindow.showAtLocation(mGridView, Gravity.CENTER, 0, 0);

                // The saved popup scroll position is applied only once and then cleared.
                if (mPopupRestoreIndex != -1) {
                    mPopUpRecyclerView.scrollToPosition(mPopupRestoreIndex);
                    mPopupRestoreIndex = -1;
                }
            }
        });

        return mPopupWindow;
    }

    /**
     * Grid adapter over BookmarkStack items. mItems holds its own list, which updateItems copies
     * into the ArrayAdapter storage.
     */
    private class BookmarksListAdapter extends ArrayAdapter<BookmarkStack> {

        private List<BookmarkStack> mItems;

        public BookmarksListAdapter(Context context, int resource,
                                    List<BookmarkStack> bookmarks) {
            super(context, resource, bookmarks);
            mItems = bookmarks;
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, so they change whenever the list is re-sorted or shrinks.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // check for recycled view otherwise inflate a new view
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.bookmark_row, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                // A recycled view without a tag gets a new holder instead of failing the cast.
                if (viewHolder == null) {
                    viewHolder = new ViewHolder(convertView);
                    convertView.setTag(viewHolder);
                }
            }

            BookmarkStack bookmarkStack = mItems.get(position);

            // The marker is shown only for selected stacks while the action mode is active.
            // INVISIBLE keeps its space in the row layout.
            if (selectedItems.contains(bookmarkStack) && mActionMode) {
                convertView.findViewById(R.id.bookmark_selected).setVisibility(
                        View.VISIBLE);
            } else {
                convertView.findViewById(R.id.bookmark_selected)
                        .setVisibility(View.INVISIBLE);
            }

            String title = bookmarkStack.title;
            // set the title of the row
            viewHolder.title.setText(title);

            // stacked cover images
            List<ImageView> covers = new ArrayList<>();
            covers.add(viewHolder.cover_1);
            covers.add(viewHolder.cover_2);
            covers.add(viewHolder.cover_3);

            // The three image views are filled with up to three of the stack's covers, each
            // rotated at a different angle.
            prepareCover(bookmarkStack, covers);

            // animate views before making them visible
            if (position < mGridView.mFirstPosition
                    || position > mGridView.mLastPosition
                    || (mGridView.mFirstPosition == 0
                    && mGridView.mLastPosition == 0 && mItems.size() > 1)) {

                Animation a;
                // Rows at or after the first visible position slide up, and earlier rows slide
                // down.
                if (mGridView.getFirstVisiblePosition() <= position) {
                    // going forward, so bottom-top
                    a = AnimationUtils.loadAnimation(BookmarksListActivity.this,
                            R.anim.slide_and_fade_up);

                } else {
                    // going backward, so top-down
                    a = AnimationUtils.loadAnimation(BookmarksListActivity.this,
                            R.anim.slide_and_fade_down);
                }

                final View finalConvertView = convertView;
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {/*unused*/
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {/*unused*/
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The row is made visible once its animation ends.
                        finalConvertView.setVisibility(View.VISIBLE);
                    }
                });
                convertView.startAnimation(a);
            }

            return convertView;
        }

        /**
         * Sorts the given list in place using BookmarkStack's natural order, keeps it as mItems,
         * and copies it into the ArrayAdapter before notifying the grid.
         */
        public void updateItems(List<BookmarkStack> bookmarks) {
            Collections.sort(bookmarks);
            mItems = bookmarks;
            clear();
            addAll(mItems);
            notifyDataSetChanged();
        }

        /**
         * Linear search on the stack id given by refreshBookmarks. Returns -1 when no stack has
         * that id.
         */
        public int findPositionById(int id) {

            for (int position = 0; position < mItems.size(); position++) {
                if (mItems.get(position).id == id)
                    return position;
            }

            // item not found in the adapter's item list
            return -1;
        }

        public void updateTitle(int position, String title) {

            // Positions at or past the end are ignored.
            if (mItems.size() > position)
                mItems.get(position).title = title;
        }
    }

    /**
     * Rebuilds the stacks from every stored bookmark, updates the grid only when the stack count
     * has changed, then toggles the empty view, applies a pending scroll and ends both loading
     * indicators. It runs on the calling thread.
     */
    protected void refreshBookmarks() {
        // load the list of bookmarks from the db
        List<Bookmark> db_bookmarks = mBookmarkManager.getAllBookmarks();

        mBookmarkStacks = new HashMap<>();
        // Ids are handed out sequentially, one per new stack, starting at 0 on every refresh.
        int id = 0;

        for (Bookmark bookmark : db_bookmarks) {
            // Search bookmarks with the same time stamp share one type 1 stack. For example, three
            // search bookmarks stamped T give one stack holding all three, which gets its id when
            // the first is seen.
            if (bookmark.is_search) {
                // search bookmark
                BookmarkStack bookmarkStack = mBookmarkStacks
                        .get(bookmark.time_stamp);

                if (bookmarkStack == null) {
                    bookmarkStack = new BookmarkStack();
                    bookmarkStack.id = id;
                    bookmarkStack.type = BookmarkStack.TYPE_SEARCH_STACK;
                    bookmarkStack.bookmarks = new LinkedList<>();
                    bookmarkStack.time_stamp = bookmark.time_stamp;
                    id++;
                }

                // adding search text as the title
                bookmarkStack.title = bookmark.search_title;

                // add the bookmark to the stack
                bookmarkStack.bookmarks.add(bookmark);

                // put the stack back into map
                mBookmarkStacks.put(bookmark.time_stamp, bookmarkStack);
            } else {
                // normal bookmark
                BookmarkStack bookmarkStack = new BookmarkStack();
                bookmarkStack.id = id;
                bookmarkStack.time_stamp = bookmark.time_stamp;
                bookmarkStack.type = BookmarkStack.TYPE_SINGLE_STACK;
                bookmarkStack.bookmarks = new LinkedList<>();
                bookmarkStack.bookmarks.add(bookmark);

                // adding the bookmark's title text as the title
                bookmarkStack.title = bookmark.title_text;
                mBookmarkStacks.put(bookmark.time_stamp, bookmarkStack);

                id++;
            }
        }

        // The adapter always takes the new stacks. When their count changes, the grid's recorded
        // positions are reset to 0 so every row animates in.
        if (mBookmarkStacks.size() != mAdapter.getCount()) {
            mGridView.mFirstPosition = 0;
            mGridView.mLastPosition = 0;
        }
        // HashMap values come out in no set order, and updateItems sorts them.
        mAdapter.updateItems(new ArrayList<>(mBookmarkStacks.values()));

        // Emptiness is judged by the raw bookmark count, not the stack count.
        if (db_bookmarks.size() == 0) {
            findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.empty_list).setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
        }

        // The scroll position restored from saved state is applied once, after the items exist.
        if (mRestoreIndex != -1) {
            mGridView.smoothScrollToPosition(mRestoreIndex);
            mRestoreIndex = -1;
        }

        hideLoadingMessage();
        mSwipeContainer.setRefreshing(false);
    }

    /**
     * Loads up to three stacked grid covers, rotated 360, 350 and 340 degrees. A null stack or
     * list gets the placeholder cover in all three slots.
     */
    private void prepareCover(BookmarkStack bookmarkStack,
                              List<ImageView> covers) {

        int angle = 360;
        int inc = 10;

        if (bookmarkStack == null || bookmarkStack.bookmarks == null) {
            for (int i = 0; i < 3; i++) {
                getPicassoInstance().load(R.drawable.cover).rotate(angle)
                        .into(covers.get(i));
                angle -= inc;
            }

            return;
        }

        List<Bookmark> bookmarks = bookmarkStack.bookmarks;

        for (int i = 0; i < 3; i++) {
            // Slots past the end of the list get a null bookmark. For example, with two bookmarks
            // slot 2 passes null to getIssue, and a slot with no issue is hidden.
            Bookmark bookmark = bookmarks.size() - 1 < i ? null : bookmarks
                    .get(i);
            Issue issue = mBookmarkManager.getIssue(bookmark);

            if (issue != null) {

                // Without credentials, nothing is loaded into a slot that has an issue, and that
                // slot is hidden.
                if (mCredentials != null) {
                    String url = null;
                    ImageSpec spec = new ImageSpec(new PageSpec(
                            bookmark.page_number, issue),
                            1, 0, 1, "");
                    // A locally stored page image is loaded through a "localstore:" path.
                    // Otherwise the image comes from the site URL built from the credentials.
                    boolean usingPrefetchedImage = (mLocalStore != null && mContentManager
                            .isKeyAvailableLocally(spec, this));
                    if (usingPrefetchedImage) {
                        url = "localstore:"
                                + mLocalStore.fullPathForFilename(mLocalStore
                                .filenameForKey(spec));
                    } else {
                        url = spec.getURLForSite(mCredentials,
                                mConnectionManager);
                    }

                    covers.get(i).setVisibility(View.VISIBLE);
                    getPicassoInstance().load(url).rotate(angle)
                            .into(covers.get(i));
                } else {
                    covers.get(i).setVisibility(View.INVISIBLE);
                }
            } else {
                covers.get(i).setVisibility(View.INVISIBLE);
            }

            angle -= inc;
        }

    }

    /**
     * A non-null view turns on the swipe spinner first. Swipe refresh and onResume pass null.
     * Either way refreshBookmarks turns the spinner off.
     */
    public void requestRefresh(View view) {
        if (view != null)
            mSwipeContainer.setRefreshing(true);

        refreshBookmarks();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful result from a launched activity is passed on as this activity's own result.
        if (resultCode == RESULT_OK) {

            setResult(RESULT_OK, data);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideLoadingMessage();
        if (mAlert != null) {
            mAlert.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        requestRefresh(null);

        // Rebuilds the popup after recreation, because onSaveInstanceState dismisses it. The
        // refresh just above has already filled the adapter, so the saved parent position can be
        // looked up.
        if (mPopUpParentPosition > -1
                && (mPopupWindow == null || !mPopupWindow.isShowing())) {

            BookmarkStack item = (BookmarkStack) mGridView.getAdapter().getItem(mPopUpParentPosition);

            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    View.MEASURED_SIZE_MASK, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    View.MEASURED_SIZE_MASK,
                    View.MeasureSpec.AT_MOST);

            mGridView.measure(widthMeasureSpec, heightMeasureSpec);

            popupWindow(item.bookmarks);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bookmark_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that refreshBookmarks can scroll back here after the activity is recreated.
        outState.putInt(SCROLL_POSITION_KEY, mGridView.getFirstVisiblePosition());

        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            outState.putInt(POPUP_PARENT_POSITION, mPopUpParentPosition);

            // Saves the popup's first fully visible row, then dismisses the popup, keeping its
            // parent position. onResume rebuilds it from the saved parent position, and
            // popupWindow scrolls it back.
            outState.putInt(
                    POPUP_SCROLL_POSITION_KEY,
                    ((LinearLayoutManager) mPopUpRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

            mPopupWindow.setOnDismissListener(null);
            mPopupWindow.dismiss();

        } else {
            // -1 tells onResume not to reopen a popup.
            outState.putInt(POPUP_PARENT_POSITION, -1);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Missing keys default to grid scroll 0, no popup, and popup scroll 0.
        mRestoreIndex = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
        mPopUpParentPosition = savedInstanceState.getInt(POPUP_PARENT_POSITION, -1);
        mPopupRestoreIndex = savedInstanceState.getInt(POPUP_SCROLL_POSITION_KEY, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Show the loading message.
    public void showLoadingMessage() {
        if (mPageLoadStub == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
            if (stub != null)
                mPageLoadStub = stub.inflate();
        }

        if (mPageLoadStub != null)
            mPageLoadStub.setVisibility(View.VISIBLE);
    }

    // Hide the loading message.
    public void hideLoadingMessage() {
        if (mPageLoadStub != null)
            mPageLoadStub.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads one unrotated popup cover for the given issue and page. With no issue the placeholder
     * cover is loaded, and with an issue but no credentials the view is left untouched.
     */
    private void prepareCover(Issue issue, int pageNum, ImageView view) {

        if (issue != null) {

            if (mCredentials != null) {
                String url = null;
                ImageSpec spec = new ImageSpec(new PageSpec(pageNum, issue),
                        1, 0, 1, "");
                boolean usingPrefetchedImage = (mLocalStore != null && mContentManager
                        .isKeyAvailableLocally(spec, this));
                if (usingPrefetchedImage) {
                    url = "localstore:"
                            + mLocalStore.fullPathForFilename(mLocalStore
                            .filenameForKey(spec));
                } else {
                    url = spec.getURLForSite(mCredentials, mConnectionManager);
                }

                getPicassoInstance().load(url).into(view);
            }
        } else {
            getPicassoInstance().load(R.drawable.cover).into(view);
        }

    }

    /**
     * Row views for the grid. ButterKnife fills the title and three cover fields from the row's
     * ids.
     */
    static class ViewHolder {
        @InjectView(R.id.row_title)
        TextView title;

        @InjectView(R.id.bookmark_1)
        ImageView cover_1;
        @InjectView(R.id.bookmark_2)
        ImageView cover_2;
        @InjectView(R.id.bookmark_3)
        ImageView cover_3;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Row views for the popup list, holding the title and one cover.
     */
    static class PopUpViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.row_title)
        TextView title;
        @InjectView(R.id.cover)
        ImageView cover;

        public PopUpViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Popup list adapter over one search stack's bookmark list, which it shares rather than
     * copies.
     */
    private class BookmarkAdapter extends RecyclerView.Adapter<PopUpViewHolder> {

        private List<Bookmark> mItems;

        public BookmarkAdapter(List<Bookmark> items) {

            mItems = items;
        }

        @Override
        public PopUpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = getLayoutInflater().inflate(R.layout.popup_bookmark_row, parent,
                    false);
            return new PopUpViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PopUpViewHolder holder, int position) {

            Bookmark bookmark = mItems.get(position);
            String title = bookmark.title_text;

            holder.title.setText(title);

            // The issue is looked up per bind, and the cover is the bookmark's own page of that
            // issue.
            Issue issue = mBookmarkManager.getIssue(bookmark);

            prepareCover(issue, bookmark.page_number, holder.cover);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public Bookmark getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Removes from the shared list, so the grid's stack loses the bookmark as well, then
         * animates the row out.
         */
        public void removeItem(int position) {
            mItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Turns single taps on a RecyclerView into item clicks. The gesture detector reports true only
     * on a completed single tap, so scrolls and swipes do not count as clicks.
     */
    public static class RecyclerItemClickListener implements
            RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;

        public interface OnItemClickListener {
            public void onItemClick(View view, int position);
        }

        GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            // Every touch goes through the detector. A click fires only when the detector reports
            // a tap and a child lies under the touch point.
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
            }
            // Returning false never takes over the touch stream, so scrolling and swipe-to-dismiss
            // still receive the events.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }
    }
}
