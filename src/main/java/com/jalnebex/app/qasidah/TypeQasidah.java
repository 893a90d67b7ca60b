/*
 * Reads and writes a pipe-separated lyric format in which each line is a separator, a new title or
 * row, or a translation of the entry before it. ParseQasidahLyric takes one line plus the last
 * entry it returned, and CompileQasidah turns a list back into CRLF-terminated lines.
 */
package com.jalnebex.app.qasidah;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class TypeQasidah {

	public static final int LANG_OFF		= 0;
	public static final int LANG_MY			= 1;
	public static final int LANG_EN			= 2;
	public static final int LANG_ID			= 3;
	public static final int LANG_DE			= 4;
	public static final int LANG_UNKNOWN	= 10000;

	public static final int TYPE_TITLE		= 0;
	public static final int TYPE_1COL		= 1;
	public static final int TYPE_2COL		= 2;
	public static final int TYPE_SEPARATOR	= 3;
	public static final int TYPE_METADATA	= 4;

	public int Type;
	public int Typeface;
	public String Text1;
	public String Text2;
	public String Text3;

	public Map<Integer, String> Translation = new HashMap<Integer, String>();
	
	public TypeQasidah() {}
	
	public TypeQasidah(int type) {
		Type = type;
	}
	
	public static TypeQasidah ParseQasidahLyric(String data, TypeQasidah prevQasidah) {
		// Lines starting with "#" yield no entry.
		if (data.indexOf("#") == 0) return null;

		TypeQasidah result = null;
		// StringTokenizer skips empty fields between adjacent pipes, so an empty field moves the
		// later fields to lower indices.
		StringTokenizer tokenizer = new StringTokenizer(data, "|");
		int i = 0;
		boolean createNew = false;
		int transLang = -1;
		while (tokenizer.hasMoreElements()) {
			String value = tokenizer.nextElement().toString();
			
			if (i == 0) {
				if (value.equalsIgnoreCase("s")) {
					// This is a separator
					result = new TypeQasidah(TYPE_SEPARATOR);
					break;
				} else if (value.equals("0")) {
					result = new TypeQasidah(TYPE_TITLE);
					createNew = true;
				} else if (value.equals("1")) {
					result = new TypeQasidah(TYPE_1COL);
					createNew = true;
				} else {
					// Translation line: attached to the previous entry
					result = prevQasidah;
					if (value.equalsIgnoreCase("my")) {
						transLang = LANG_MY;
					} else if (value.equalsIgnoreCase("en")) {
						transLang = LANG_EN;
					} else if (value.equalsIgnoreCase("id")) {
						transLang = LANG_ID;
					} else if (value.equalsIgnoreCase("de")) {
						transLang = LANG_DE;
					} else {
						transLang = LANG_UNKNOWN;
					}
				}
			} else if (i == 1 && createNew) {
				if (value.equals("1")) {
					result.Type = TYPE_1COL;
				} else if (value.equals("2")) {
					result.Type = TYPE_2COL;
				}
			} else if (i == 2 && createNew) {
				if (value.equalsIgnoreCase("a")) {
					result.Typeface = 1;
				} else {
					result.Typeface = 0;
				}
			} else if (i == 3) {
				// On a translation line this writes into prevQasidah, which must then be non-null.
				if (transLang != -1) {
					result.Translation.put(transLang, value);
				} else {
					result.Text1 = value;
				}
			} else if (i == 4) {
				result.Text2 = value;
			} else if (i == 5) {
				result.Text3 = value;
			}

			i++;
		}
		
		// A translation line changes prevQasidah in place and returns null, so only new entries
		// are returned; empty data also returns null.
		if (result == prevQasidah) {
			return null;
		} else {
			return result;
		}
	}

	/**
	 * A 2-column row with typeface 1, Text1 "x", Text2 "y" and no Text3 becomes "1|2|a|x|y|\r\n",
	 * which parses back to the same fields.
	 */
	public static String CompileQasidah(List<TypeQasidah> list) {
		StringBuilder sb = new StringBuilder();

		for (TypeQasidah q : list) {
			switch (q.Type) {
			case TYPE_TITLE:
				sb.append("0|0|");
				break;
			case TYPE_1COL:
				sb.append("1|1|");
				break;
			case TYPE_2COL:
				sb.append("1|2|");
				break;
			case TYPE_SEPARATOR:
				sb.append("s\r\n");
				// continue skips the text and translation output, so a separator is written as
				// just "s".
				continue;
			}

			switch (q.Typeface) {
			case 0:
				sb.append("0|");
				break;
			case 1:
				sb.append("a|");
				break;
			}

			if (q.Text1 != null) {
				sb.append(q.Text1).append("|");
			} else if (q.Type == TYPE_TITLE || q.Type == TYPE_2COL) {
				sb.append("|");
			}
			
			if(q.Text2 != null) {
				sb.append(q.Text2).append("|");
			} else if(q.Type == TYPE_TITLE) {
				sb.append("|");
			}
			
			if(q.Text3 != null) {
				sb.append(q.Text3);
			}
			sb.append("\r\n");

			// Only MY and EN translations are written, in that order, each on its own line after
			// the entry.
			if(q.Translation.containsKey(LANG_MY)) {
				sb.append("MY|1|0|").append(q.Translation.get(LANG_MY));
				sb.append("\r\n");
			}
			
			if(q.Translation.containsKey(LANG_EN)) {
				sb.append("EN|1|0|").append(q.Translation.get(LANG_EN));
				sb.append("\r\n");
			}
		}

		return sb.toString();
	}
}
