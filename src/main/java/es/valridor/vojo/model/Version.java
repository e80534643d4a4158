/*
 * Compares a database version reported by the server with the local one, and isNewVersion is true
 * only when the server's is strictly greater.
 */
package es.valridor.vojo.model;

import android.content.Context;

import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.db.DatabaseHelper;

import org.json.JSONObject;

public class Version {
	public long version;
	public long currentVersion;
	public long size;
	public String db;
	public String md5;

	/**
	 * currentVersion comes from the stored preferences and version is then zeroed, so isNewVersion
	 * stays false unless version is assigned later.
	 */
	public Version(Context context) {
		this.version = VojoPrefs.readVersion(context);
		this.currentVersion = this.version;
		this.version = 0;
		this.size = 0;
		this.db = "";
		this.md5 = "";
	}

	/**
	 * The local side here is DatabaseHelper.getDate rather than the preferences; keys missing from
	 * the JSON give 0 or an empty string.
	 */
	public Version(Context context, JSONObject result) {
		this.currentVersion = DatabaseHelper.getDate();
		this.version = result.optLong("version");
		this.size = result.optLong("size");
		this.db = result.optString("db");
		this.md5 = result.optString("md5");
	}
	
	public boolean isNewVersion() {
		return this.version > this.currentVersion;
	}
}
