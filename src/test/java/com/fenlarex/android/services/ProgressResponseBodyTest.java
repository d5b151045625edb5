/*
 * Checks that ProgressResponseBody passes the wrapped body's bytes through unchanged while
 * reporting progress. Every update must carry the full content length and a read count that never
 * goes down. The last update must reach the whole length with done set, and the one before it must
 * not be done.
 */
package com.fenlarex.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ProgressResponseBodyTest {

    @Test
    public void reportsTheBytesReadUpToTheWholeBodyAndThenDone() throws Exception {
        // Twenty thousand bytes, so reading takes several reads and the check on the
        // second-to-last update has one to read; each byte is its index cut to 8 bits, so
        // reordered bytes would fail the comparison.
        byte[] zip = new byte[20000];
        for (int i = 0; i < zip.length; i++) {
            zip[i] = (byte) i;
        }
        final List<long[]> updates = new ArrayList<>();
        ProgressResponseBody body = new ProgressResponseBody(
                ResponseBody.create(MediaType.parse("application/zip"), zip),
                new ProgressResponseBody.ProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {
                        // done is stored as 1 or 0 so that each update fits in one long array.
                        updates.add(new long[]{bytesRead, contentLength, done ? 1 : 0});
                    }
                });

        assertArrayEquals(zip, body.bytes());

        long previous = 0;
        for (long[] update : updates) {
            assertTrue(update[0] >= previous);
            assertEquals(zip.length, update[1]);
            previous = update[0];
        }
        long[] last = updates.get(updates.size() - 1);
        assertEquals(zip.length, last[0]);
        assertEquals(1, last[2]);
        assertEquals(0, updates.get(updates.size() - 2)[2]);
    }
}
