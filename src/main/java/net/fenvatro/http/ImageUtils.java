/*
 * Shared static helpers for a MIDP application: device capability probes, alert display, image
 * loading and scaling, and small string tools for URL encoding, '!'-separated lists, placeholder
 * substitution and HTML stripping. init must run first, because it stores the MIDlet and Display
 * that showAlert, showError and openUrl use. loadImage keeps a process-wide fallback flag, so
 * after one failure decoding from a stream, later images are read fully into a byte array first.
 * loadImageFromUrl follows redirects and reports failures through showError.
 */
package net.fenvatro.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ImageUtils {

	/**
	 * Set by loadImage after a stream decode fails; once true it stays true for every later load.
	 */
	public static boolean fallbackImageMode = false;
	public static boolean debug = false;
	private static boolean gameCanvasAvailable = true;
	public static  boolean loggingEnabled = true;
	/**
	 * Grows with each appendLog call and is never trimmed.
	 */
	public static StringBuffer log = new StringBuffer();
	public static boolean jsr179Available = false;
	public static boolean rimPlatform = false;
	public static boolean alternateFlag = false;
	public static boolean fileConnectionAvailable = false;
	private static Display display;
	/**
	 * Saved in showAlert while a non-alert screen is current, so that an alert shown over another
	 * alert can return to it.
	 */
	private static Displayable screen; // the screen under the alerts
	public static Font defaultFont;

	private static MIDlet midlet;

	/**
	 * Loads the class by name and returns true if loading succeeded; any Throwable, including
	 * linkage errors on devices without the API, gives false.
	 */
	private static boolean isClassAvailable(String classname) {
		boolean available = false;
		try {
			Class.forName(classname);
			available = true;
		} catch (Throwable e) {

		}
		return available;

	}

	public static void showAlert(String title, String body, AlertType type,
			int timeOut) {
		Alert alert = new Alert(title, body, null, type);
		alert.setTimeout(timeOut);

		// When an alert is already up, the new one replaces it and, once dismissed, goes back to
		// the remembered screen, with a placeholder Form used if none was recorded; otherwise the
		// current screen is saved first.
		if (display.getCurrent() instanceof Alert) {
			display.setCurrent(alert, screen != null ? screen : new Form("bug"));
		} else {
			screen = display.getCurrent();
			display.setCurrent(alert);
		}

	}

	/**
	 * Must be called before any alert method, since those dereference display; it sets
	 * fileConnectionAvailable and defaultFont and returns whether the GameCanvas class is present.
	 */
	public static boolean init(MIDlet m) {
		midlet = m;

		display = Display.getDisplay(m);
		boolean ca = false;
		System.out.println("JSR179 availibility:" + ca);

		String jsr75 = "javax.microedition.io.file.FileConnection";

		fileConnectionAvailable = isClassAvailable(jsr75);
		System.out.println("JSR075 availibility:" + fileConnectionAvailable);

		String gameCanvas = "javax.microedition.lcdui.game.GameCanvas";

		gameCanvasAvailable = isClassAvailable(gameCanvas);

		defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		return gameCanvasAvailable;

	}

	public static boolean isRimPlatform() {

		if (System.getProperty("microedition.platform").startsWith("RIM")) {
			return true;
		} else {
			return false;
		}
	}

	public static void appendLog(String s) {
		log.append(s);

	}

	/**
	 * On the first IOException from stream decoding, that call returns null and sets
	 * fallbackImageMode; every later call reads the stream to its end and decodes the byte array.
	 * In fallback mode a failure returns null after logging the number of bytes read.
	 */
	public static Image loadImage(InputStream in) {
		Image img1 = null;

		byte[] data = null;
		if (fallbackImageMode) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				int i;

				while ((i = in.read()) != -1) {
					bos.write(i);
				}
				data = bos.toByteArray();
				img1 = Image.createImage(data, 0, data.length);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("CA MERDE... length:" + bos.size());
			}
		} else {
			try {
				img1 = Image.createImage(in);
			} catch (IOException e) {
				fallbackImageMode = true;
				System.out
						.println("GOT AN EXCEPTION DURING createImage with Stream, falling back to old mode");
			}
		}
		return img1;

	}

	/**
	 * Returns null on a non-OK status or on any exception, which is also shown as an alert; the
	 * Location header is used as given, with no host added.
	 */
	public static Image loadImageFromUrl(String url) {
		Image img = null;

		try {
			HttpConnection http = null;
			int requests = 0;
			int responseCode = -1;
			// At most ten requests are made; if every one redirects, the status stays a redirect
			// and no image is loaded.
			while (requests++ < 10) {
				http = (HttpConnection) Connector.open(url);
				http.setRequestMethod("GET");
				responseCode = http.getResponseCode();
				if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT
						|| responseCode == HttpConnection.HTTP_MOVED_TEMP
						|| responseCode == HttpConnection.HTTP_MOVED_PERM

				) {
					url = http.getHeaderField("Location");
					http.close();
				} else {
					break;
				}
			}

			if (responseCode == HttpConnection.HTTP_OK) {
				InputStream in = http.openInputStream();
				img = loadImage(in);
				in.close();
			}
			http.close();
		} catch (Exception e) {
			showError(e);
		}
		return img;
	}

	public static void setAlertIndicator(Alert al, Gauge g) {
		// On platforms whose microedition.platform starts with "RIM", the gauge is not attached.
		if (isRimPlatform() == false) {
			al.setIndicator(g);
		}

	}
	public static void setGaugeBusy(Gauge g) {
		g.setValue(3);
	}

	/**
	 * Splits on '!' and keeps empty items: "a!!b" gives ["a","","b"], "a!" gives ["a",""] and ""
	 * gives [""]; the loop ends once indexOf returns -1 and the remaining tail has been added.
	 */
	public static String[] explode(String source) {
		Vector v = new Vector();
		int ptr = 0;
		int end = 0;
		String item = null;

		while (end != -1) {
			end = source.indexOf('!', ptr);
			if (end != -1)
				item = source.substring(ptr, end);
			else
				item = source.substring(ptr);
			if (debug) {
				System.out.println("----------Explode:" + item);
			}
			ptr = end + 1;
			v.addElement(item);
		}

		String[] temp = new String[v.size()];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = (String) v.elementAt(i);
		}
		return temp;
	}

	/**
	 * Builds a '!'-list that starts with ignore and adds the entries at indexes 0 to 4 that differ
	 * from it, so ignore "x" with entries a, x, b gives "x!a!b", which explode splits back apart.
	 */
	public static String joinChoices(ChoiceGroup cg, String ignore) {

		String result = ignore;
		for (int i = 0; i < cg.size(); i++) {
			if (i > 4) {
				break;
			}
			String s = cg.getString(i);
			if (s.equals(ignore))
				continue;
			else
				result += "!" + s;
		}
		return result;
	}

	public static void showError(Exception e) {
		e.printStackTrace();
		// Alert.FOREVER keeps the alert until the user dismisses it.
		showAlert("ERROR", e.toString(), AlertType.ALARM, Alert.FOREVER);
	}

	public static void openUrl(String string) throws ConnectionNotFoundException {
		midlet.platformRequest(string); // Execute web URL in browser.

	}

	/**
	 * Nearest-neighbour scaling to width newW, with the height scaled in proportion: 200x100 to
	 * newW 50 gives nh = 100*50/200 = 25. With a null Graphics it draws into a new mutable image
	 * at 0,0 and returns that image; otherwise it draws into g at newX,newY and returns null.
	 */
	public static Image scaleImage(Graphics g, int newX, int newY, Image srcImg,
			int newW) {
		int w = srcImg.getWidth();
		int h = srcImg.getHeight();

		int nh = (srcImg.getHeight() * newW / srcImg.getWidth());
		Image img = null;
		if (g == null) {
			img = Image.createImage(newW, nh);
			g = img.getGraphics();
			newX = newY = 0;
		}
		int[] rgbData = new int[w];
		int[] rgbTmp = new int[newW];
		int[] xSrc = new int[newW];
		// Maps each target column to a source column once: with w 200 and newW 50, column 3 reads
		// source column 12.
		for (int nx = 0; nx < newW; nx++)
			xSrc[nx] = nx * w / newW;

		int lastySrc = -1;
		for (int ny = 0; ny < nh; ny++) {
			int ySrc = ny * h / nh;
			// When enlarging, consecutive target rows map to the same source row, so the sampled
			// row is reused instead of calling getRGB again.
			if (ySrc != lastySrc) {
				srcImg.getRGB(rgbData, 0, w, 0, ySrc, w, 1);
				lastySrc = ySrc;
				for (int i = 0; i < newW; i++)
					rgbTmp[i] = rgbData[xSrc[i]];
			}
			// Passing true for processAlpha keeps the source transparency.
			g.drawRGB(rgbTmp, 0, newW, newX, newY + ny, newW, 1, true);
		}

		return img;
	}

	public static String urlEncode(String s) {

		StringBuffer result = new StringBuffer();
		char i = 0;

		for (int n = 0; n < s.length(); n++) {

			// Only the listed characters are escaped, as '%' plus lowercase hex from
			// Integer.toHexString: ' ' gives "%20", '?' gives "%3f". All other characters,
			// including non-ASCII ones, pass through unchanged.
			switch (i = s.charAt(n)) {
			case '?':
			case '@':
			case '(':
			case ')':
			case ':':
			case '&':
			case ' ':
			case '%':
			case '+':
			case '=':
			case '#':
				result.append("%" + Integer.toHexString(i));
				break;
			default:
				result.append(i);
			}
		}

		return result.toString();

	}

	public static String floatToString(float f) {
		return Float.toString(f);
	}

	/**
	 * Replaces only the first occurrence: ("w=$W&h=$W", "$W", 5) gives "w=5&h=$W". If varName is
	 * absent, base is returned as it is.
	 */
	public static String replaceFirstWithInt(String base, String varName,
			int value) {
		int index;
		if ((index = base.indexOf(varName)) != -1) {
			StringBuffer result = new StringBuffer();
			result.append(base.substring(0, index));
			result.append(Integer.toString(value));
			result.append(base.substring(index + varName.length()));
			return result.toString();
		} else {
			return base;
		}
	}

	/**
	 * Same first-occurrence substitution as replaceFirstWithInt, with a string value.
	 */
	public static String replaceFirst(String base, String varName, String value) {
		int index;
		if ((index = base.indexOf(varName)) != -1) {
			StringBuffer result = new StringBuffer();
			result.append(base.substring(0, index));
			result.append(value);
			result.append(base.substring(index + varName.length()));
			return result.toString();
		} else {
			return base;
		}
	}

	/**
	 * Same first-occurrence substitution, with the value formatted by Float.toString.
	 */
	public static String replaceFirstWithFloat(String base, String varName,
			float value) {
		int index;

		if ((index = base.indexOf(varName)) != -1) {
			StringBuffer result = new StringBuffer();
			result.append(base.substring(0, index));
			result.append(Float.toString(value));
			result.append(base.substring(index + varName.length()));
			return result.toString();
		} else {
			return base;
		}

	}

	/**
	 * Replace a few common HTML entities in an input string; unknown
	 * entities are dropped.
	 * 
	 * @param html
	 *            HTML encoded text
	 * @return String
	 */

	private static String decodeEntities(String html) {

		int ampPos;

		if (html == null) {
			return null;
		}

		// Found an entity or there are no entities at all?
		int start = 0;
		int end;
		// Text with no '&' is returned as it is, without copying.
		if ((ampPos = html.indexOf('&')) != -1) {
			StringBuffer buffer = new StringBuffer();
			do {
				// Append up to entity
				if ((ampPos = html.indexOf('&', start)) == -1) {
					buffer.append(html.substring(start));
				} else {
					// If any '&' has no later ';', the whole input is returned undecoded,
					// including the parts already converted.
					buffer.append(html.substring(start, ampPos));

					// Find semicolon
					if ((end = html.indexOf(';', ampPos)) == -1) {
						// Found no semicolon
						return html;
					}
					// The entity runs from '&' up to but not including ';' and is matched by
					// prefix, so "&lt;" gives "<" and "&#39;" gives "'"; any other entity, such as
					// "&nbsp;", becomes empty.
					String entity = html.substring(ampPos, end);
					String result = "";
					if (entity.startsWith("&#39")) {
						result = "'";
					}
					if (entity.startsWith("&amp")) {
						result = "&";
					}
					if (entity.startsWith("&lt")) {
						result = "<";
					}
					if (entity.startsWith("&quot")) {
						result = "\"";
					}
					if (entity.startsWith("&gt")) {
						result = ">";
					}
					if (entity.startsWith("&hellip")) {
						result = "...";
					}
					// Append the replacement char
					buffer.append(result);
					// Continue looking for entities
					start = end + 1;
				}
			} while (ampPos != -1);

			return buffer.toString();
		} else {
			return html;
		}

	}

	/**
	 * Drops every character from '<' through the next '>' and then decodes entities, so "<b>x</b>
	 * &amp; y" gives "x & y"; a '>' outside a tag is dropped too. Input without '<' goes straight
	 * to decodeEntities.
	 */
	public static String stripHtml(String html) {
		if (html == null) {
			return null;
		}
		char c;
		StringBuffer result = new StringBuffer();
		boolean copy = true;
		if (html.indexOf('<') == -1) {
			return decodeEntities(html);
		}

		for (int n = 0; n < html.length(); n++) {
			c = html.charAt(n);
			switch (c) {
			case '<': {
				copy = false;
				break;
			}
			case '>': {
				copy = true;
				break;
			}
			default: {
				if (copy) {
					result.append(c);
				}
				break;
			}

			}
		}

		return decodeEntities(result.toString());

	}
}
