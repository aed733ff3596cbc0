/*
 * Prints log lines with a level prefix to standard output and keeps the most recent non-debug
 * lines in one static history shared by every Logger instance. Only debug messages are filtered by
 * minLevel, so info, warn and error always print.
 */
package com.dalvivik.log;

import java.util.Vector;

public final class Logger {

	private static final int LOG_LEVEL_DEBUG = 0;
	private static final int LOG_LEVEL_INFO = 1;
	private static final int LOG_LEVEL_WARNING = 2;
	private static final int LOG_LEVEL_ERROR = 3;

	private int minLevel;
	private static Vector history = new Vector();

	public Logger(String name, int minLevel) {
		this.minLevel = minLevel;
	}

	public final void info(String string) {
		write(string, Logger.LOG_LEVEL_INFO);

	}

	public final void debug(String string) {
		if (minLevel <= LOG_LEVEL_DEBUG) {
			write(string, LOG_LEVEL_DEBUG);
		}
	}

	public final void warn(String message) {
		write(message, Logger.LOG_LEVEL_WARNING);

	}

	/**
	 * The two detail lines use level -1, which is not above debug, so they print but only the
	 * first line reaches the history.
	 */
	public final void logException(String string, Throwable t) {
		write(string, LOG_LEVEL_ERROR);
		write("Exception: " + t, -1);
		write("Message: " + t.getMessage(), -1);

	}

	public final void error(String string) {
		write(string, Logger.LOG_LEVEL_ERROR);

	}

	/**
	 * Prints the message with a level prefix; messages above debug level are
	 * also kept in the history (last 30 entries). Level -1 is an indented
	 * continuation line.
	 */
	private static void write(String string, int logLevel) {
		String prefix = null;
		switch (logLevel) {
		case LOG_LEVEL_DEBUG:
			prefix = "[DEBUG] ";
			break;
		case LOG_LEVEL_INFO:
			prefix = "[INFO]  ";
			break;
		case LOG_LEVEL_WARNING:
			prefix = "[WARN]  ";
			break;
		case LOG_LEVEL_ERROR:
			prefix = "[ERROR] ";
			break;
		case -1:
			prefix = "        ";
			break;
		default:
			prefix = "[UNKNO] ";
			break;
		}
		String message = prefix + string;
		if (logLevel > LOG_LEVEL_DEBUG) {
			history.addElement(message);
			// Drops the oldest entry after each add, so at most 30 lines remain.
			if (history.size() > 30) {
				history.removeElementAt(0);
			}
		}
		System.out.println(message);
	}

	public final String[] getHistory() {
		// Copies into a fresh array, oldest entry first.
		synchronized (history) {
			String[] ret = new String[history.size()];
			for (int x = 0; x < history.size(); x++) {
				ret[x] = (String) history.elementAt(x);
			}
			return ret;
		}
	}
}
