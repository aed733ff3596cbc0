package com.dalvivik.format;

/**
 * Helper class to format byte sizes into KB and MB.
 * 
 */
public final class SizeFormatter {
	/**
	 * Takes a byte size and returns a string with that formatted into Kb/Mb
	 * 
	 * @param input
	 *            the byte size to format.
	 * @return the formatted byte size specifying KB or MB as appropriate.
	 */
	public static String format(final long input) {
		String result = null;
		if (input > 10L * 1024L * 1024L) {
			result = (input / (1024L * 1024L) + " MB");
		}
		else if (input > 10L * 1024L) {
			result = (input / (1024L) + " KB");
		}
		else {
			result = (input + " B");
		}
		return result;
	}

}
