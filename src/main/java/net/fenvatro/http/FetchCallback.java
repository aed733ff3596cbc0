package net.fenvatro.http;

import java.io.InputStream;

/**
 * Receives what a Fetcher reads: the whole stream (return true to have the Fetcher read it line
 * by line), each line (return false to stop), an HTTP error code (-1 when the fetch failed), and
 * the end of a fetch that did not fail.
 */
public interface FetchCallback {
	boolean handleStream(InputStream is);

	boolean handleLine(String line);

	void onError(int httpCode);

	void onFinished(Fetcher fetcher);
}
