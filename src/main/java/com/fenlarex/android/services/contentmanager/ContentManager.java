package com.fenlarex.android.services.contentmanager;

import android.content.Context;

import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.fenlarex.android.services.contentmanager.impl.NoExternalStorageException;

import java.net.URL;
import java.util.List;

/**
 * <p/>
 * The Issue Content Manager is (in principle) a combination of abstractions for the webserver
 * object api, an issue/version manager and a local storage index. It can accept requests for
 * files, obtain them from the local store, the memory cache or start downloads from the server
 * and notify a ContentConsumer when those files are ready.
 */
public interface ContentManager {

    /**
     * @return if storing to an external location is required.
     */
    public abstract boolean isLocalStorageDisabled();

    /**
     * Sets the credentials that this ContentManager will use when it is contacting the web server
     * for data. The web server uses different credentials to return different data, for example
     * when subscriptions vary or the user changes.
     *
     * @param creds New credentials which (on the next request) will be used.
     */
    public abstract void setCredentials(Credentials creds);

    /**
     * Retrieves the credentials currently associated with the app.
     *
     * @return Current credentials in use.
     */
    public abstract Credentials getCredentials();

    public abstract URL URLForLocalContent(ContentKey ck);

    /**
     * Retrieves the ConnectionManager this ContentManager uses to determine its interaction
     * with network services.
     *
     * @return ConnectionManager instance.
     */
    public abstract IConnectionManager getConnectionManager(Context appContext);

    /**
     * Schedules a request for remote/cached content which will be delivered to the
     * ContentConsumer supplied. <p>Even if data is requested and be immediately
     * returned to the ContentConsumer, the ContentManager's interface will still allow
     * you to retain a reference to the ContentConsumer, and cancel its callback in the
     * future.
     *
     * @param key             The object which wraps the data Spec the caller wants returned.
     * @param cc              The object to which a response will be returned, through the ContentConsumer's
     *                        methods.
     * @param bForceUpdate    Whether remote data should necessarily be refetched.
     */
    public abstract void requestContent(ContentKey key, ContentConsumer cc, boolean bForceUpdate, Context appContext);

    /**
     * Discard the request made by this particular consumer. This doesn't discard
     * anything that has been cached, however.
     *
     * @param key The ContentKey associated with the request.
     * @param cc  The ContentConsumer which made the request.
     */
    public abstract void cancelContent(ContentKey key, ContentConsumer cc);

    /**
     * Cancels any memory-only cache entries for which this filter does not permit cacheing.
     *
     * @param cmlcf A filter object.
     */
    public abstract void clearMemoryCacheExcept(IContentKeyFilter cmlcf);

    /**
     * Clears the memory cache of any items it is holding.
     */
    public abstract void clearMemoryCache();

    /**
     * Indicate whether disk space is running low, so the ContentManager can take steps to free up space
     */
    public boolean isDiskSpaceLow();

    /**
     * Return if this issue and version have been downloaded or cached.
     *
     * @return If this issue has been downloaded.
     */
    public abstract boolean isStoringIssue(Context context, Issue issue);

    /**
     * Return if the corresponding file for the specified key exists
     *
     * @return If the corresponding file for the specified key exists
     */
    public abstract boolean isKeyAvailableLocally(ContentKey ck, Context context);

    /**
     * Produces a PageSpec object corresponding to the default page which the issue should
     * display on opening by the user.
     *
     * @return The default page specification for the issue.
     */
    public abstract PageSpec calculateDefaultPageSpec(Context context);

    /**
     * Locates the latest issue version downloaded for the magazine, and returns the corresponding
     * page spec for it.
     *
     * @return PageSpec of the latest issue downloaded.
     */
    public abstract PageSpec findPageSpecForLatestIssue(Context context);

    /**
     * Examine the contents of local storage and return a list of issues and versions
     * which are stored. This list may include recently removed issues to this session,
     * and may not include recently added issues.
     *
     * @return The list of stored issues.
     */
    public abstract List<LocalIssue> listLocalIssues();

    /**
     * Gets the LocalIssue instance for an Issue and (optionally) Version- i.e. a binder in
     * which files of various types associated with an issue/version will be stored locally.
     *
     * @param issue             The Issue object to provide the issue identifier information.
     * @param bAllowIssueCreate Whether a folder should be created if the ContentManager hasn't
     *                          come across the issue in its current instance and hasn't found the corresponding
     *                          folder in local storage.
     * @return The descriptor for the local folder for this requested issue, or null if not found.
     * @throws NoExternalStorageException
     */
    public abstract LocalIssue retrieveLocalIssue(Issue issue, boolean bAllowIssueCreate, Context context) throws NoExternalStorageException;

    /**
     * Updates the LocalIssue instance for the given issue, including archiving it as the latest issue instance
     * if appropriate.
     *
     * @param issue Original issue descriptor.
     * @throws NoExternalStorageException
     */
    public abstract void updateLocalIssue(LocalIssue issue, Context context) throws NoExternalStorageException;

    /**
     * Remove a local issue and associated files
     *
     * @param issue The issue to remove.
     */
    public abstract void removeLocalIssue(Issue issue, Context context);

    /**
     * Remove all local issues
     */
    public abstract void removeAllLocalIssues(Context context) throws NoExternalStorageException;

    /**
     * Gets the local storage for the ContentManager
     */
    public abstract LocalStore getLocalStore();
}
