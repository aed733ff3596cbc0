/*
 * Percent-encodes a string one char at a time. Space, line breaks, a fixed set of punctuation and
 * eight Latin-1 letters become %XX, where XX is the char's code in hex. Every other char is copied
 * unchanged, and a null input gives an empty string.
 */
package com.dalvivik.format;

/**
 * UrlEncoder is a utility class that encodes input strings into url compatible
 * ones.
 * 
 */
public final class UrlEncoder {
	/**
	 * Encodes the specified string into one that is compatible with URLs.
	 * 
	 * @param input
	 *            the string to encde.
	 * @return the resulting encoded string.
	 */
	public static String encode(final String input) {
		// Each += creates a new String, so the cost grows with the square of the input length.
		String newString = new String();
		if (input != null) {
			char character;
			for (int i = 0; i < input.length(); i++) {
				character = input.charAt(i);

				// For example, "a b&c" becomes "a%20b%26c".
				switch (character) {
					case ' ':
						newString += "%20";
						break;
					case '!':
						newString += "%21";
						break;
					case '"':
						newString += "%22";
						break;
					case '#':
						newString += "%23";
						break;
					case '$':
						newString += "%24";
						break;
					// '%' is itself encoded, so input that is already encoded is encoded again:
					// "%20" becomes "%2520".
					case '%':
						newString += "%25";
						break;
					case '&':
						newString += "%26";
						break;
					case '\'':
						newString += "%27";
						break;
					case '(':
						newString += "%28";
						break;
					case ')':
						newString += "%29";
						break;
					case '*':
						newString += "%2A";
						break;
					case '+':
						newString += "%2B";
						break;
					case ',':
						newString += "%2C";
						break;
					// '-' and '.' are encoded as well, so "x.y-z" becomes "x%2Ey%2Dz".
					case '-':
						newString += "%2D";
						break;
					case '.':
						newString += "%2E";
						break;
					case '/':
						newString += "%2F";
						break;
					case ':':
						newString += "%3A";
						break;
					case ';':
						newString += "%3B";
						break;
					case '<':
						newString += "%3C";
						break;
					case '=':
						newString += "%3D";
						break;
					case '>':
						newString += "%3E";
						break;
					case '?':
						newString += "%3F";
						break;
					case '@':
						newString += "%40";
						break;
					case '[':
						newString += "%5B";
						break;
					case ']':
						newString += "%5D";
						break;
					case '\n':
						newString += "%0A";
						break;
					case '\r':
						newString += "%0D";
						break;
					case '\u00C6':
						newString += "%C6";
						break;
					case '\u00E6':
						newString += "%E6";
						break;
					case '\u00D8':
						newString += "%D8";
						break;
					case '\u00F8':
						newString += "%F8";
						break;
					case '\u00C5':
						newString += "%C5";
						break;
					case '\u00E5':
						newString += "%E5";
						break;
					case '\u00D6':
						newString += "%D6";
						break;
					case '\u00F6':
						newString += "%F6";
						break;

					// Letters, digits and chars such as '_', '~', '{' and '^' are copied as is.
					default:
						newString += character;
				}
			}
		}
		return newString;
	}

}
