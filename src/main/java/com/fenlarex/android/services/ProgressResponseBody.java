package com.fenlarex.android.services;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wraps a response body and reports to a listener how much of it has been read.
 */
public class ProgressResponseBody extends ResponseBody {

	public interface ProgressListener {
		void update(long bytesRead, long contentLength, boolean done);
	}

	private final ResponseBody mResponseBody;
	private final ProgressListener mProgressListener;
	private BufferedSource mBufferedSource;

	public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
		mResponseBody = responseBody;
		mProgressListener = progressListener;
	}

	@Override
	public MediaType contentType() {
		return mResponseBody.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return mResponseBody.contentLength();
	}

	@Override
	public BufferedSource source() throws IOException {
		if (mBufferedSource == null) {
			mBufferedSource = Okio.buffer(counting(mResponseBody.source()));
		}
		return mBufferedSource;
	}

	private Source counting(Source source) {
		return new ForwardingSource(source) {
			long totalBytesRead = 0L;

			@Override
			public long read(Buffer sink, long byteCount) throws IOException {
				long bytesRead = super.read(sink, byteCount);
				totalBytesRead += bytesRead != -1 ? bytesRead : 0;
				mProgressListener.update(totalBytesRead, mResponseBody.contentLength(), bytesRead == -1);
				return bytesRead;
			}
		};
	}
}
