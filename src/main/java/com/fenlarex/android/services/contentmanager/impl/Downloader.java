/*
 * Starts an asynchronous OkHttp GET as soon as it is constructed, following redirects, including
 * ones between http and https. OkHttp invokes exactly one of the two callbacks on its own threads,
 * and each maps the outcome to one call back into the ContentRetriever: the full body bytes on
 * success, a forbidden flag on 401 or 403, and a plain failure on network or body-read errors.
 * cancel() aborts the pending call.
 */
package com.fenlarex.android.services.contentmanager.impl;

import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

class Downloader {
    private final ContentRetriever m_cr;
    private final String mUrl;
    private final Call m_call;

    public Downloader(final String a_sURL, ContentRetriever cr, IConnectionManager icm)
    {
        m_cr = cr;
        mUrl = a_sURL;

        OkHttpClient client = new OkHttpClient();
        client.setFollowRedirects(true);
        Request req = new Request.Builder().url(mUrl).build();
        m_call = client.setFollowSslRedirects(true).newCall(req);

        m_call.enqueue(new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                handleFailureWithForbidden(false);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                try
                {
                    // isSuccessful covers 200 to 299; the whole body is read into memory before it
                    // is handed on.
                    if (response.isSuccessful())
                        handleSuccess(response.body().bytes());
                    else
                    {
                        // The unread body is closed so its connection is released.
                        response.body().close();
                        // For example, 403 gives forbidden = true, while 404 or 500 give false.
                        handleFailureWithForbidden(response.code() == 401 || response.code() == 403);
                    }
                }
                catch (IOException e)
                {
                    // Also reached when reading the body of a successful response fails.
                    handleFailureWithForbidden(false);
                }
            }
        });
    }

    void cancel()
    {
        m_call.cancel();
    }

    private void handleSuccess(byte[] data)
    {
        m_cr.handleSuccessFromDownloader(data);
    }

    private void handleFailureWithForbidden(boolean bForbidden)
    {
        m_cr.handleFailureFromDownloader(bForbidden);
    }
}
