/*
 * Mutable record for one stored qasidah: lyric data, titles, sources, contributor, update time and
 * lock, upload and approval flags; it holds no logic.
 */
package com.jalnebex.app.qasidah;

import java.util.Date;

public class TypeQasidahDatabase {

	public long Id;
	public String AudioName;
	public String TitleArab;
	public String TitleLatin;
	public String Data;
	public String Source;
	public String AudioSource;
	public String OnlineId;
	public String ReferenceOnlineId;
	public String Contributor;
	public Date LastUpdated;
	public boolean Locked;
	public boolean Uploaded;
	public boolean Approved;
}
