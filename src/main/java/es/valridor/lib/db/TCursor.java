/*
 * Wraps an Android Cursor with getters by column name. They fall back to a default (0, or an empty
 * string) instead of failing when the column is absent or the read throws.
 */
package es.valridor.lib.db;

import android.database.Cursor;

public class TCursor {
	
	private Cursor cursor;
	
	/**
	 * Holds the given cursor itself; TCursor never closes it.
	 */
	public TCursor(final Cursor mCursor){
		cursor = mCursor;
	}
	
	public boolean moveToNext(){
		// Returns false after the last row, so callers loop while moveToNext() is true.
		return cursor.moveToNext();
	}
	
	public double getDouble(final String field){
        double val = 0d;
        // getColumnIndex gives -1 for an unknown name, so getDouble("price") with no such column
        // returns 0.0.
        final int index = cursor.getColumnIndex(field);
        if (index >= 0) {
            try {
                val = cursor.getDouble(index);
            } catch (Exception e) {
            }
        }
        
        return val;
    }
	
	public int getInt(final String field){
        int val = 0;
        final int index = cursor.getColumnIndex(field);
        if (index >= 0) {
            try {
                val = cursor.getInt(index);
            } catch (Exception e) {
            }
        }
        return val;
    }
	
	public long getLong(final String field){
        long val = 0;
        final int index = cursor.getColumnIndex(field);
        if (index >= 0) {
            try {
                val = cursor.getLong(index);
            } catch (Exception e) {
            }
        }
        return val;
    }
	
	public String getString(final String field){
        // Defaults to an empty string rather than null when the column is missing or the read
        // throws.
        String val = "";
        final int index = cursor.getColumnIndex(field);
        if (index >= 0) {
            try {
                val = cursor.getString(index);
            } catch (Exception e) {

            }
        }
        return val;
    }

}
