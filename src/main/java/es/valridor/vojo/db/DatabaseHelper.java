package es.valridor.vojo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.valridor.lib.util.TLog;
import es.valridor.vojo.VojoPrefs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Database helper class. It contains all the infrastructure to maintain the
 * android database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    // Localized source databases shipped in the assets folder
    public static final String DATABASE_SRC_EN = "vojo_en.db";
    public static final String DATABASE_SRC_ES = "vojo_es.db";

    public static final String DATABASE_NAME = "vojo.db";
    /**
     * Raising this triggers onUpgrade on existing installs, which replaces the whole file with the
     * asset copy.
     */
    private static final int VERSION = 2;

    private final Context mContext;

    /**
     * Shared by all helpers, so the last call to open() sets it. It stays null until some open()
     * runs.
     */
    private static SQLiteDatabase mDb;

    // Flags set by onCreate/onUpgrade and consumed by initializeDatabase
    private boolean mCreateDatabase = false;
    private boolean mUpgradeDatabase = false;

    /**
     * Constructor Takes and keeps a reference of the passed context in order to
     * access to the application assets and resources.
     * 
     * @param context
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        this.mContext = context;
    }

    /**
     * Creates an empty database on the system and rewrites it with your own
     * database.
     */
    public void initializeDatabase() {
        // Opening here is what runs onCreate or onUpgrade. Those only set the flags, so this call
        // has to come before the flags are read.
        getWritableDatabase();

        if (this.mUpgradeDatabase) {
     			// On a version change the existing file is removed and then rebuilt from the
     			// bundled asset below, so data in the old file is not kept.
     			mContext.deleteDatabase(DATABASE_NAME);
        }

        if (this.mCreateDatabase || this.mUpgradeDatabase) {
            try {
                copyDatabase();
            } catch (IOException e) {
                TLog.e(TAG, "Error in initializeDatabase while copying database", e);
            }
        }

        open();
    }

	public boolean rewriteDatabase(String databaseFileName) {
		mContext.deleteDatabase(DATABASE_NAME);
		try
        {
			copyDatabase(databaseFileName);
			open();
			return true;
        }
        catch(IOException e)
        {
            // A copy failure is rethrown as an Error, so this method either returns true or
            // throws; it never returns false.
            throw new Error("Error copying database", e);
        }
	}

	/**
     * Copies your database from your local assets-folder to the just created
     * empty database in the system folder, from where it can be accessed and
     * handled. This is done by transferring byte stream.
     * */
    private void copyDatabase() throws IOException {
        TLog.i(TAG, "copyDatabase from assets");

        // Close SQLiteDatabase
        this.close();
        
        // Any default language other than Spanish falls back to the English asset.
        String db = DATABASE_SRC_EN;
        if (Locale.getDefault().getLanguage().toLowerCase().equals("es"))
        	db = DATABASE_SRC_ES;
        	
        // Open your local db as the input stream
        InputStream myInput = mContext.getAssets().open(db);

        // Open the empty db as the output stream
        String outFileName = mContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

        // Open the db so that the cache is effected
        SQLiteDatabase tmpdb = this.getWritableDatabase();
        tmpdb.close();
        
        // Every asset copy resets the stored version to 1.
        VojoPrefs.saveVersion(mContext, 1L);
    }

    private void copyDatabase(String databaseFileName) throws IOException {
        TLog.i(TAG, "copyDatabase from download");

        // Open the db so that the cache is effected
        SQLiteDatabase tmpdb = this.getWritableDatabase();
        tmpdb.close();
        
        // Close SQLiteDatabase
        this.close();
        

        InputStream myInput = new FileInputStream(databaseFileName);

        // Open the empty db as the output stream
        String outFileName = mContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public DatabaseHelper open() throws SQLException {
        mDb = getReadableDatabase();
        return this;
    }

    public void CleanUp() {
        // Requires open() to have run first, because mDb starts as null.
        mDb.close();
    }
    
    @Override
	public void onCreate(SQLiteDatabase db) {
		// Store flag for initializeDatabase method
		mCreateDatabase = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Store flag for initializeDatabase method
		mUpgradeDatabase = true;
	}

	public static SQLiteDatabase getDB() {
		return mDb;
	}

	/**
	 * Returns 0 when the Conf row is missing, the query fails, or no database has been opened,
	 * since any Throwable is caught.
	 */
	public static long getDate() {
		long date = 0;
		
		SQLiteDatabase db = getDB();
		Cursor c = null;
		try {
            String sql = "SELECT value FROM Conf WHERE key=?";
            c = db.rawQuery(sql, new String[] { "version" });
            if (c.moveToNext()) {
               date = c.getLong(c.getColumnIndex("value"));
            }
        } catch (Throwable t) {
            TLog.e(TAG, "Error in DBHelper.getDate", t);
        } finally {
            if (c != null) {
               c.close();
            }
        }
        return date;
	}
}
