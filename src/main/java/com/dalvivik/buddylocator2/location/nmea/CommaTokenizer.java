/*
 * Splits a string at commas one field at a time. A field is returned only when a comma follows it,
 * so the text after the last comma is never returned and nextField then yields null.
 */
package com.dalvivik.buddylocator2.location.nmea;

public final class CommaTokenizer{ 
	
	private String text;
	private int start;
	private int nextComma;
	
	public CommaTokenizer(final String internalText){
		this.text = internalText;
		this.start = 0;
		nextComma = this.text.indexOf(",", this.start);
	}
	
	public final String nextField(){
		if(nextComma != -1 && this.start <= nextComma){
			final String ret;
			ret = this.text.substring(this.start, nextComma);				
			start = nextComma+1;
			nextComma = this.text.indexOf(",", this.start);
			return ret;
		}
		return null;
	}
}
