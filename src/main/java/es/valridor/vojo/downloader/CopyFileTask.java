/*
 * Copies a local file to a target path on a background thread, holding a partial wake lock from
 * onPreExecute until onPostExecute so the CPU stays on during the copy. doInBackground takes the
 * source and target paths as its two arguments and reports whole-percent progress. It returns null
 * on success or an error text, which onPostExecute turns into copySucceeded or copyFailed.
 */
package es.valridor.vojo.downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CopyFileTask extends AsyncTask<String, Integer, String>
{

	/**
	 * Last percent published; because it starts at 0, a 0% step is never reported.
	 */
	private long lastProgress = 0;
	private Context context;
	private PowerManager.WakeLock cpuLock;
	private String source;
	private String target;

	public CopyFileTask( Context context)
	{
		this.context = context;
	}

	@Override
	protected String doInBackground(String... urName) 
	{
		String r = null;
		InputStream input = null;
		OutputStream output = null;
		// Kept in fields so onPostExecute can hand both paths to the callbacks.
		source = urName[0];
		target = urName[1];

		File sourceFile = new File( urName[0]);
		// A missing source returns a non-null text before any stream is opened, so it ends in
		// copyFailed.
		if( !sourceFile.exists())
			return "File not found";
		long fileSize = sourceFile.length();

		try 
		{	
			input = new FileInputStream( sourceFile);
			output = new FileOutputStream( target);

			byte data[] = new byte[2048];
			int count;
			long total = 0;

			// Comienza la copia.

			while( (count = input.read(data)) != -1)
			{
				total += count;
				// An empty file would divide by zero here, so it reports no progress at all.
				if( fileSize > 0)
				{
					// For example, 1024 of 4096 bytes gives 25; it is published only when the
					// value changes.
					long progress = (total * 100)/fileSize;
					if( lastProgress != progress)
					{
						lastProgress = progress;
						publishProgress( (int)progress);
					}
				}
				output.write( data, 0, count);
			}

			output.flush();
		} 
		catch( Exception e) 
		{
			// Any exception, including one while opening the target, becomes the result text.
			r = e.toString();
		} 
		finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {}

		}
		return r;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		PowerManager pm = (PowerManager) context.getSystemService( Context.POWER_SERVICE);
		cpuLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, getClass().getName()); 
		cpuLock.acquire();
	}

	@Override
	protected void onProgressUpdate( Integer ... values)
	{	
		super.onProgressUpdate( values);
		copyProgress( values[0]);
	}

	@Override
	protected void onPostExecute( String result) 
	{
		// The lock taken in onPreExecute is released before either callback runs.
		cpuLock.release();
		if( result == null )
			copySucceeded( source, target);
		else
			copyFailed( source, target);
	}

	public abstract void copyProgress( Integer progress);
	public abstract void copySucceeded( String source, String target);
	public abstract void copyFailed( String source, String target);
} // class CopyFileTask
