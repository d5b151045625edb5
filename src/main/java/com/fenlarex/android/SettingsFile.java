/*
 * Keeps user settings in a private SharedPreferences file and mirrors each one in a field. The
 * single instance loads every value once when it is created. Getters return the cached fields, and
 * each setter updates its field and commits the value to the file. The two stay in step as long as
 * the file is changed only through this class.
 */
package com.fenlarex.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlarex.android.services.contentmanager.PageSpec;

public class SettingsFile {
    public static final String PASSWORD_KEY = "password";
    public static final String USERNAME_KEY = "username";
    public static final String FREE_CONTENT_KEY="freeContent";
    public static final String FIRST_LAUNCH_KEY = "firstLaunch";
    public static final String PAGE_SPEC_KEY = "pageSpec";
    public static final String LAYOUT_PAGES_KEY = "layoutpages";

    public static final String SETTINGS_FILENAME = "settings_file";
    /**
     * Created on the first getInstance call and kept for the life of the process; the context
     * passed to later calls is ignored.
     */
    private static SettingsFile _instance = null;

    public static synchronized SettingsFile getInstance(Context context) {
        if(_instance == null) {
            _instance = new SettingsFile(context);
        }
        return _instance;
    }

    SharedPreferences settings;
    /**
     * One editor is reused by every setter, and each commit writes everything put on it since the
     * last commit.
     */
    SharedPreferences.Editor editor;

    private String username = "";
    private String password = "";
    private String pageSpec = "";
    private Boolean freeContent = true;
    private boolean m_bFirstLaunch = true;
    private int mLayoutPages;

    /**
     * Defaults apply when a key is absent: free content and first launch are true, layout pages is
     * 1, and the strings are empty.
     */
    private SettingsFile(Context _context) {
        settings = _context.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
        editor = settings.edit();
        freeContent = settings.getBoolean(FREE_CONTENT_KEY, true);
        username = settings.getString(USERNAME_KEY, "");
        password = settings.getString(PASSWORD_KEY, "");
        pageSpec = settings.getString(PAGE_SPEC_KEY, "");
        m_bFirstLaunch = settings.getBoolean(FIRST_LAUNCH_KEY, true);
        mLayoutPages = settings.getInt(LAYOUT_PAGES_KEY, 1);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String _username) {
        this.username = _username;
        editor.putString(USERNAME_KEY, this.username);
        // commit writes synchronously on the calling thread and returns only after the write
        // finishes.
        editor.commit();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String _password) {
        this.password = _password;
        editor.putString(PASSWORD_KEY, this.password);
        editor.commit();
    }

    public void setPageSpec(PageSpec pageSpec) {
        // A null spec is saved as the same value the constructor uses as its default. getPageSpec
        // therefore returns null both before any spec is saved and after null is saved.
        this.pageSpec = pageSpec != null ? pageSpec.toPersistentString() : "";
        editor.putString(PAGE_SPEC_KEY, this.pageSpec);
        editor.commit();
    }

    public PageSpec getPageSpec() {
        if (pageSpec.equals("")) {
            return null;
        } else {
            return PageSpec.fromPersistedString(pageSpec);
        }
    }

    public Boolean isFreeContent() {
        return freeContent;
    }

    public void setFreeContent(Boolean _freeContent) {
        this.freeContent = _freeContent;
        editor.putBoolean(FREE_CONTENT_KEY, this.freeContent);
        editor.commit();
    }

    public boolean isFirstLaunch() {
        return m_bFirstLaunch;
    }

    public void setFirstLaunch(boolean bFirstLaunch) {
        this.m_bFirstLaunch = bFirstLaunch;
        editor.putBoolean(FIRST_LAUNCH_KEY, m_bFirstLaunch);
        editor.commit();
    }

    /**
     * Both values are put before a single commit, so the username and password are written to the
     * file together.
     */
    public void saveAllSettings(String username,String password){
        this.username = username;
        editor.putString(USERNAME_KEY, username);
        this.password = password;
        editor.putString(PASSWORD_KEY, password);
        editor.commit();
    }

    public int getLayoutPages() {
        return mLayoutPages;
    }

    public void setLayoutPages(int pages) {
        this.mLayoutPages = pages;
        editor.putInt(LAYOUT_PAGES_KEY, pages);
        editor.commit();
    }
}
