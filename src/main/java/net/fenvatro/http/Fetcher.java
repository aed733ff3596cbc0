/*
 * Downloads a URL on its own thread and passes the body to an optional FetchCallback, or reads a
 * classpath resource when the URL starts with "res:". Callers construct it, optionally set a
 * callback, then call start, which runs run on a new thread. Over HTTP, run follows up to ten
 * redirects and offers the open stream to handleStream; if that returns true, it reads the rest
 * line by line into response and passes each line to handleLine. Results reach the callback as
 * onError, with a status or -1, or as onFinished with this instance.
 */
package net.fenvatro.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Fetcher implements Runnable {
	/**
	 * Collects every line read plus any trailing bytes without a newline, or "Error:" and the
	 * status on a non-OK response; it is never cleared, so a second run appends to it.
	 */
	public StringBuffer response = new StringBuffer();
	private String url;
	private FetchCallback listener = null;
	private String method = "GET";
	// Base64 alphabet
	private static char[] base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	public Fetcher(String url) {
		this.url = url;
	}

	public final void start() {
		new Thread(this).start();
	}

	/**
	 * 
	 * @param l Listener
	 */

	public final void setCallback(FetchCallback l) {
		// Set this before start; run reads listener on the worker thread, so a later value may not
		// be seen.
		this.listener = l;
	}

	public final void run() {
		HttpConnection http = null;
		int responseCode = -1;
		int requests = 0;
		String currentUrl = this.url;

		InputStream istrm = null;

		// The four-character prefix is cut off and the rest is looked up as a class resource; this
		// path never calls onFinished, and a null stream is still handed to handleStream.
		if (this.url.startsWith("res:")) {
			if (listener != null) {
				try {
					InputStream in = getClass().getResourceAsStream(
							this.url.substring(4));
					listener.handleStream(in);
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError(-1);
				}
			}
			return;
		}
		try {
			while (true) {

				// Each pass counts one request; after the tenth, the loop breaks with the last
				// redirect status, which then falls into the non-OK branch.
				if (requests++ < 10) {
					System.out.println("URL:" + currentUrl);
					http = (HttpConnection) Connector.open(currentUrl);
					http.setRequestMethod(method);
					responseCode = http.getResponseCode();
					if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT
							|| responseCode == HttpConnection.HTTP_MOVED_TEMP
							|| responseCode == HttpConnection.HTTP_MOVED_PERM

					) {
						currentUrl = http.getHeaderField("Location");
						if (currentUrl.indexOf("://") == -1) {
							currentUrl = "http://" + http.getHost()
									+ currentUrl;
						}
						http.close();
						System.out.println("Status:" + responseCode + " Redirecting to "
								+ currentUrl);
						continue;
					}
				}
				break;
			}
			if (responseCode == HttpConnection.HTTP_OK) {
				istrm = http.openInputStream();

				// The stream is only read here when the listener returns true
				boolean parsed = true;
				if (listener != null) {
					// The callback may consume the stream itself and return false to skip the line
					// reading below.
					parsed = listener.handleStream(istrm);
				}

				if (parsed) {
					// Read the response line by line into the response buffer

					int ch;

					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					// Bytes are buffered until a newline so that each line is decoded as UTF-8 in
					// one piece and multi-byte characters are not split; the line passed on keeps
					// its '\n'.
					while ((ch = istrm.read()) != -1) {
						bos.write(ch);
						if (((char) ch) == '\n') {
							boolean ret;
							String line = new String(bos.toByteArray(), "UTF-8");
							if (listener != null) {
								ret = listener.handleLine(line);
								// Returning inside the try still runs the finally block, which
								// closes the stream and the connection.
								if (!ret) {
									// Stopped by the listener: no completion callback
									return;
								}
							}
							bos.reset();
							response.append(line);
							System.out.println(line);
						}

					}
					response.append(new String(bos.toByteArray(), "UTF-8"));
					System.out.println("\nLu:" + response.toString());
				}
			} else {
				response.append("Error:" + responseCode);
				// With a callback, errors are reported and onFinished is skipped; without one, the
				// thrown IOException lands in the catch below and is shown as an alert.
				if (listener != null) {
					listener.onError(responseCode);
					return;
				} else {
					throw new IOException("Response status not OK [" + responseCode + "]");
				}
			}
		} 

		catch (Exception e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onError(-1);
				return;
			}
			ImageUtils.showError(e);
		} 
		
		finally {
			try {
				if (istrm != null) {
					istrm.close();
				}
				if (http != null) {
					http.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only on success, including when handleStream returned false.
		if (listener != null) {
			listener.onFinished(this);
		}
	}

}
