/*
 * Plain mutable record for one list entry, holding an id, a file name and two titles.
 */
package com.jalnebex.app.qasidah;

public class TypeQasidahList {
	
	public long Id;
	public String Filename;
	public String RomanTitle;
	public String ArabicTitle;
}
