/*
 * Splits a string at commas one field at a time. The last field ends at the checksum's '*' (or at
 * the end of the text); after it nextField yields null.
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
		if(nextComma == -1 && this.start <= this.text.length()){
			int end = this.text.indexOf("*", this.start);
			final String ret = this.text.substring(this.start, end == -1 ? this.text.length() : end);
			start = this.text.length() + 1;
			return ret;
		}
		return null;
	}
}
