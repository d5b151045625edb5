/*
 * Serves Picasso requests whose URI scheme is localstore by reading the file at the URI path,
 * transforming its bytes with a LocalStore helper and decoding them into a bitmap. A small static
 * map keyed by path keeps recent transformed bytes, so a repeat load skips the file read. On
 * OutOfMemoryError, load empties that map, lowers its limit and then raises the decode sample
 * size. These static settings persist for all later loads.
 */
package com.fenlarex.android.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request handler for Picasso to retrieve page images and strips from the local store
 * @see com.squareup.picasso.Picasso
 */
public class LocalStoreRequestHandler extends RequestHandler {
    private static final String SCHEME_LOCALSTORE = "localstore";

    /**
     * Upper bound on cached entries, read by removeEldestEntry; load lowers it by one on each
     * OutOfMemoryError.
     */
    private static int CACHE_SIZE = 4;
    private static int SAMPLE_SIZE = 1;
    /**
     * Insertion-ordered map, so once size exceeds CACHE_SIZE the entry evicted is the one added
     * earliest.
     */
    private static LinkedHashMap<String, byte[]> cache = new LinkedHashMap<String, byte[]>(CACHE_SIZE){
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> entry) {
            return size() > CACHE_SIZE;
        }
    };

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return (SCHEME_LOCALSTORE.equals(scheme));
    }

    @Override public synchronized Result load(Request data, int networkPolicy) throws IOException { // the one handler: its cache and counters are shared by Picasso's threads
        String path = data.uri.getPath();
        if (cache.containsKey(path)) {
            BitmapFactory.Options options = new BitmapFactory.Options(); 
            // Cached bytes are decoded with default options, so a hit returns a full-resolution
            // bitmap whatever the current SAMPLE_SIZE.
            Bitmap bm = BitmapFactory.decodeByteArray(cache.get(path), 0, cache.get(path).length, options);
            return new Result(bm, Picasso.LoadedFrom.MEMORY);
        }

        // load the file and undo its obfuscation
        final File file = new File(data.uri.getPath());
        final FileInputStream pis = new FileInputStream(file);
        final byte[] temp = new byte[(int) file.length()];
        pis.read(temp);
        pis.close();

        byte[] buffer = LocalStore.obfuscateByteArray(temp);
        // On running out of memory, retry with a smaller cache and, once the cache is gone, a larger sample size
        while (true) {
            try {
                if (CACHE_SIZE < 0) {
                    CACHE_SIZE = 0;
                }
                BitmapFactory.Options options = new BitmapFactory.Options(); 
                if (CACHE_SIZE == 0 && SAMPLE_SIZE < 2) {
                    Log.d("OOM", "Cache size is 0, Increasing sample size to " + SAMPLE_SIZE);
                    SAMPLE_SIZE++;
                }
                options.inSampleSize = SAMPLE_SIZE;
                Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                if (CACHE_SIZE > 0) {
                    cache.put(path, buffer);
                }
                return new Result(bm, Picasso.LoadedFrom.DISK);
            } catch (java.lang.OutOfMemoryError oom){
                Log.d("OOM", "Reducing cache size to " + CACHE_SIZE);
                cache.clear();

                // Trace from the initial values 4 and 1: four failures bring CACHE_SIZE to 0, and
                // the fifth attempt uses sample size 2. If that attempt also fails, CACHE_SIZE
                // drops to -1 and load returns null.
                if( --CACHE_SIZE < 0 || SAMPLE_SIZE > 4){
                    return null;
                }
            }
        }
    }
}
