/*
 * Tests account-related content keys through the content manager, the way the screens request
 * them. The keys covered are account information, deleting the account, joining shared access, a
 * forbidden report for a signed-out request, the synchronous downloader when the answer arrives
 * before it waits, and cancelling a request in flight. The server address comes from the system
 * property cortado.server, so tests that use another server swap the property and restore it in
 * finally. request turns the callback interface into a return value by waiting until either
 * callback has set the answer.
 */
package com.fenlarex.android.services.contentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenlarex.android.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Map;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AccountKeysTest {

    /** Asks the content manager for a key, as the app's screens do, and returns what it hands back. */
    private static Object request(Application app, ContentKey key) {
        // A one-element array lets the anonymous consumer set a result that the wait below can
        // read.
        Object[] answer = new Object[1];
        ContentManagerFactory.getContentManager().requestContent(key, new ContentConsumer() {
            @Override
            public void handleContent(Object content, ContentKey k) {
                answer[0] = content;
            }

            @Override
            public void contentUnavailableForKey(ContentKey k, boolean forbidden) {
                // A string marks an unavailable key, so the wait ends at once and the caller's
                // cast or comparison fails, rather than the wait timing out.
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
        // The shared server's address is saved so that finally can put it back for later tests.
        String shared = System.getProperty("cortado.server");
        System.setProperty("cortado.server", server.baseUrl());
        try {
            ContentManagerFactory.getContentManager().setCredentials(
                    new Credentials("reader@example.org", "allegro2099", true, "gramophone", app));
            AccountInfo info = (AccountInfo) request(app, new AccountInfoKey());
            assertTrue(info.isDeletable());
            assertTrue(info.hasGooglePlaySub());

            // The delete key answers Boolean.TRUE when it succeeds.
            assertEquals(Boolean.TRUE, request(app, new DeleteAccountKey()));

            // Shared access is joined signed out; the answer is a map keyed by the
            // JoinSharedAccessKey constants, reporting OK and the shared account's username for
            // code CHORUS42.
            ContentManagerFactory.getContentManager().setCredentials(new Credentials("", "", true, "gramophone", app));
            Map<?, ?> joined = (Map<?, ?>) request(app, new JoinSharedAccessKey("CHORUS42"));
            assertEquals("OK", joined.get(JoinSharedAccessKey.KEY_STATUS));
            assertEquals("choir@example.org", joined.get(JoinSharedAccessKey.KEY_USERNAME));
        } finally {
            System.setProperty("cortado.server", shared);
            server.stop();
        }
    }

    @Test
    public void aRefusedRequestIsReportedAsForbidden() {
        Application app = AppHost.start();
        // Empty credentials mean signed out.
        ContentManagerFactory.getContentManager().setCredentials(new Credentials("", "", true, "gramophone", app));
        Boolean[] forbidden = new Boolean[1];
        // signed out, the server refuses the account's details
        ContentManagerFactory.getContentManager().requestContent(new AccountInfoKey(), new ContentConsumer() {
            @Override
            public void handleContent(Object content, ContentKey k) {
            }

            @Override
            public void contentUnavailableForKey(ContentKey k, boolean authenticationFailure) {
                // The flag is stored whatever its value; the array stays null until this callback
                // runs, and the wait below depends on that.
                forbidden[0] = authenticationFailure;
            }
        }, false, app);
        assertTrue(AppHost.waitFor(() -> forbidden[0] != null));
        assertTrue(forbidden[0]);
    }

    @Test
    public void synchronousDownloadReturnsWhenTheAnswerComesBeforeItWaits() throws Exception {
        Application app = AppHost.start();
        ContentManager cm = ContentManagerFactory.getContentManager();
        cm.setCredentials(new Credentials("", "", true, "gramophone", app));
        SynchronousContentDownloader scd = new SynchronousContentDownloader(cm);
        Object[] titles = new Object[1];
        Thread worker = new Thread(() -> titles[0] = scd.downloadContent(new TitleListKey(), false, app));
        // Holding scd's monitor keeps the worker from entering its wait, so the answer can be made
        // to arrive first; releasing the monitor then shows the downloader returns instead of
        // waiting forever.
        synchronized (scd) {
            worker.start();
            // the worker has asked, found no answer yet and now waits for the lock it waits in
            while (ManagementFactory.getThreadMXBean().getThreadInfo(worker.getId()).getLockOwnerId()
                    != Thread.currentThread().getId()) {
                Thread.sleep(10);
            }
            // m_bComplete is read by reflection as the sign that the answer was delivered while
            // the worker was still blocked.
            assertTrue(AppHost.waitFor(() -> ReflectionHelpers.<Boolean>getField(scd, "m_bComplete")));
        }
        // Five seconds bounds the test; a worker still waiting on an answer already delivered
        // would be alive here.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertNotNull(titles[0]);
    }

    @Test
    public void cancellingTheOnlyConsumerStopsItsDownload() throws Exception {
        Application app = AppHost.start();
        ContentManager cm = ContentManagerFactory.getContentManager();
        cm.setCredentials(new Credentials("", "", true, "gramophone", app));
        ContentConsumer consumer = new ContentConsumer() {
            @Override
            public void handleContent(Object content, ContentKey k) {
            }

            @Override
            public void contentUnavailableForKey(ContentKey k, boolean forbidden) {
            }
        };
        String shared = System.getProperty("cortado.server");
        // a server that takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("cortado.server", "http://127.0.0.1:" + silent.getLocalPort());
            // accept fails after five seconds if the app never connects.
            silent.setSoTimeout(5000);
            cm.requestContent(new AccountInfoKey(), consumer, false, app);
            try (Socket connection = silent.accept()) {
                // Cancelling the only consumer while its request is connected is expected to make
                // the app close the connection.
                cm.cancelContent(new AccountInfoKey(), consumer);
                connection.setSoTimeout(5000); // the app's own read timeout is 10 s
                InputStream in = connection.getInputStream();
                // The read ends only when the app closes its side, and the five-second timeout
                // fires before the app's own, so a connection left open fails the test.
                while (in.read() != -1) {
                    // the request; then the app hangs up
                }
            }
        } finally {
            System.setProperty("cortado.server", shared);
        }
    }
}
