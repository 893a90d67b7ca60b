/*
 * Constants for preference keys and for the integer option values stored under them, plus static
 * converters between those values and display strings. The translation codes use the LANG_
 * numbering defined in TypeQasidah, so both translation converters depend on it.
 */
package com.jalnebex.app.qasidah;

public class TypePrefs {

	public static final int THEME_LIGHT		= 0;
	public static final int THEME_RELAXED	= 1;
	public static final int THEME_PINK		= 2;
	public static final int THEME_BLUE		= 3;

	public static final int PLAY_FINISH_STOP	= 0;
	public static final int PLAY_FINISH_NEXT	= 1;
	public static final int PLAY_FINISH_RANDOM	= 2;

	public static final int KBD_LAYOUT_NORMAL	= 0;
	public static final int KBD_LAYOUT_NORMAL2	= 1;
	public static final int KBD_LAYOUT_ALPHA	= 2;

	public static final int BITRATE_8				= 0;
	public static final int BITRATE_16				= 1;
	public static final int BITRATE_24				= 2;
	public static final int BITRATE_32				= 3;
	public static final int BITRATE_48				= 4;

	public static final String AudioLocation	= "audioLocation";

	public static final String AutoUpdate		= "autoUpdate";

	public static final String Theme			= "theme";

	public static final String PlaybackFinish	= "playbackFinish";

	public static final String KeepScreenOn		= "stayAwake";

	public static final String KeyboardLayout	= "kbdLayout";

	public static final String AudioBitrate		= "audioBitrate";

	public static final String VowelSign		= "vowelsign";

	public static final String Translation		= "translation";

	public static final String Language			= "lang";
	
	public static final String ArabicTitle		= "arabicTitle";
	
	/**
	 * Matches case-insensitively, so "En" gives LANG_EN; "de" and any unrecognised string give
	 * LANG_OFF. value must not be null, as compareToIgnoreCase would throw.
	 */
	public static int TranslationToIndex(String value) {
		int result = TypeQasidah.LANG_OFF;
		
		if(value.compareToIgnoreCase("off") != 0) {
			if(value.compareToIgnoreCase("my") == 0) {
				result = TypeQasidah.LANG_MY;
			} else if(value.compareToIgnoreCase("en") == 0) {
				result = TypeQasidah.LANG_EN;
			} else if(value.compareToIgnoreCase("id") == 0) {
				result = TypeQasidah.LANG_ID;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns upper-case codes, so "en" maps to 2 and back to "EN"; LANG_DE and any other index
	 * give "OFF".
	 */
	public static String IndexToTranslation(int lang) {
		String result = "OFF";
		
		switch(lang) {
			case TypeQasidah.LANG_MY:
				result = "MY";
				break;
			case TypeQasidah.LANG_EN:
				result = "EN";
				break;
			case TypeQasidah.LANG_ID:
				result = "ID";
				break;
		}
		
		return result;
	}
	
	/**
	 * Maps a BITRATE_ index to its number, e.g. BITRATE_32 (3) gives 32; an index outside 0 to 4
	 * gives 0.
	 */
	public static int IndexToBitrate(int index) {
		int result = 0;
		
		switch(index) {
			case BITRATE_8:
				result = 8;
				break;
			case BITRATE_16:
				result = 16;
				break;
			case BITRATE_24:
				result = 24;
				break;
			case BITRATE_32:
				result = 32;
				break;
			case BITRATE_48:
				result = 48;
				break;
		}
		
		return result;
	}
	
	/**
	 * Index 1 gives "ms"; 0 and every other index give "en".
	 */
	public static String IndexToLocale(int index) {
		String result = "en";
		switch(index) {
			case 0:
				result = "en";
				break;
			case 1:
				result = "ms";
				break;
		}
		
		return result;
	}
}
