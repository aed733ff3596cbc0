package com.dalvivik.i18n;

import java.util.Hashtable;

/**
 * I18N support class. Pass it a language string (f.i. "en") and a Hashtable
 * holding all languages, and it will return localizable strings at request.
 * 
 */
public final class LanguageTable {

	/**
	 * The default string table for the current language, or null if no such
	 * table was found.
	 */
	private Hashtable entries;
	/**
	 * The Hashtable holding all languages, determined by the class
	 * constructor's invocation.
	 */
	private Hashtable languageTable;

	/**
	 * If this is true, uninitialized string values will return "" instead of
	 * null.
	 */
	private boolean returnEmptyIfMissing;

	/**
	 * Initializes this language table with the specified language and language
	 * table. This ensures we can return strings using only one parameter.
	 * 
	 * @param language
	 *            the language string to search for in the language table.
	 * @param aLanguageTable
	 *            the language table to search through.
	 * @param returnEmpty
	 *            ignored; uninitialized string values always return "".
	 */
	public LanguageTable(final String language, final Hashtable aLanguageTable,
			final boolean returnEmpty) {
		this.languageTable = aLanguageTable;
		if (this.languageTable == null)
			throw new NullPointerException(
					"Specified language table cannot be null.");

		this.entries = (Hashtable) this.languageTable.get(language);
		this.returnEmptyIfMissing = true;
	}

	/**
	 * Translates the specified identifier into one that is appropriate for the
	 * current language this midlet uses. (This method simply looks up the
	 * language table using the string identifier. )
	 * 
	 * @param string
	 *            the string identifier to look up.
	 * @return the translated string.
	 */
	public final String translate(final String string) {
		String result = null;
		if (this.entries != null) {
			result = (String) this.entries.get(string);
		}
		if (result == null && this.returnEmptyIfMissing)
			result = "";
		return result;
	}

}
