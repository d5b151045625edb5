package com.fenlarex.android.services.contentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenlarex.android.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.Map;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AccountKeysTest {

    /** Asks the content manager for a key, as the app's screens do, and returns what it hands back. */
    private static Object request(Application app, ContentKey key) {
        Object[] answer = new Object[1];
        ContentManagerFactory.getContentManager().requestContent(key, new ContentConsumer() {
            @Override
            public void handleContent(Object content, ContentKey k) {
                answer[0] = content;
            }

            @Override
            public void contentUnavailableForKey(ContentKey k, boolean retry) {
                answer[0] = "unavailable";
            }
        }, false, app);
        assertTrue(AppHost.waitFor(() -> answer[0] != null));
        return answer[0];
    }

    @Test
    public void accountInfoDeleteAccountAndSharedAccessAnswersComeBackParsed() throws Exception {
        Application app = AppHost.start();
        // Its own stand-in, since deleting the account changes the stand-in's users.
        ContentServer server = new ContentServer(Paths.get("stubs", "content"), 0);
        server.start();
        String shared = System.getProperty("cortado.server");
        System.setProperty("cortado.server", server.baseUrl());
        try {
            ContentManagerFactory.getContentManager().setCredentials(
                    new Credentials("reader@example.org", "allegro2099", true, "gramophone", app));
            AccountInfo info = (AccountInfo) request(app, new AccountInfoKey());
            assertTrue(info.isDeletable());
            assertTrue(info.hasGooglePlaySub());

            assertEquals(Boolean.TRUE, request(app, new DeleteAccountKey()));

            ContentManagerFactory.getContentManager().setCredentials(new Credentials("", "", true, "gramophone", app));
            Map<?, ?> joined = (Map<?, ?>) request(app, new JoinSharedAccessKey("CHORUS42"));
            assertEquals("OK", joined.get(JoinSharedAccessKey.KEY_STATUS));
            assertEquals("choir@example.org", joined.get(JoinSharedAccessKey.KEY_USERNAME));
        } finally {
            System.setProperty("cortado.server", shared);
            server.stop();
        }
    }
}
