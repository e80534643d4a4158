/*
 * Downloads a URL into a file with a random suffix in the app cache directory on a background
 * thread, computing the MD5 and CRC32 of the bytes as they are written. A URL ending in ".json" is
 * first fetched as a descriptor whose "file" field gives the real URL and whose "md5" field gives
 * the expected digest. Both digests are passed to downloadSucceeded without being compared here.
 * Progress is published about every 100 KiB, and a partial wake lock is held from onPreExecute
 * until onPostExecute or onCancelled.
 */
package es.valridor.vojo.downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;

import es.valridor.lib.io.IO;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.VojoPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DownloaderTask extends AsyncTask<String, Long, String > 
{
	private static final String TAG = DownloaderTask.class.getSimpleName();
	/**
	 * Progress step size: 102400 bytes.
	 */
	private static final long BYTES_TO_100K = 100*1024;

	/** Longitud total del archivo a descargar, o -1 si no se conoce. */
	protected long fileLength = -1;
	private Context context;
	private String source;
	/**
	 * Set by save; the descriptor fetch also sets them, but the main download overwrites them.
	 */
	private String _md5;
	private String _crc;
	/**
	 * Stays null unless a descriptor was read; optString gives "" when the key is absent.
	 */
	private String wantedMD5;
	private String target;
	/**
	 * Null until the cache file is created, so failure callbacks can receive null.
	 */
	private String fullTarget;
	private PowerManager.WakeLock cpuLock;
	/**
	 * Number of 100 KiB blocks already published, starting at -1 so the first chunk publishes.
	 * Both save calls share it, so the descriptor fetch advances it too.
	 */
	public long lastProgress = -1;

	public DownloaderTask( Context context, String target)
	{
		this.context = context;
		this.target = target;
	}

	/**
	 * Opens and connects, logging and rethrowing on error; the caller must disconnect.
	 */
	private HttpURLConnection connect( String sURL) throws MalformedURLException, IOException 
	{
		try
		{
			URL url = new URL(sURL);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.connect();
			return connection;
		}
		catch( MalformedURLException e)
		{
			TLog.e( TAG, "Bad url connecing to "+sURL);
			throw e;
		}
		catch( IOException e)
		{
			TLog.e( TAG, "Erron while connecing to "+sURL);
			throw e;
		}
	}

	/**
	 * Returns the number of bytes copied, or -1 when output is null or reading or writing fails.
	 * Both streams are always closed, so the caller cannot write to output afterwards.
	 */
	private long save( HttpURLConnection connection, OutputStream output)
	{
		if( output == null)
			return -1;
		InputStream input = null;
		long total = 0;
		try 
		{
			input = connection.getInputStream();
			byte data[] = new byte[1024];
			int count;
			MessageDigest mDigest = null;
			CRC32 crc = new CRC32();

			try{
				mDigest = MessageDigest.getInstance( "MD5");
			}catch( Exception  e) {}			

			// Cancellation is checked after each read, so a cancel leaves a partial file whose
			// digests are still computed.
			while( (count = input.read( data)) != -1 && !isCancelled())
			{
				output.write( data, 0, count);
				crc.update( data, 0, count);
				mDigest.update(data, 0, count);
				total += count;

				// For example, total 250000 gives block 2; the byte total, not the block number,
				// is published.
				long progress = (total/BYTES_TO_100K);
				if( lastProgress < progress)
				{
					lastProgress = progress;
					publishProgress( Long.valueOf( total));
				}
			}
			// BigInteger drops leading zeros, so the loop pads the result back to 32 hex digits.
			_md5 = new BigInteger(1, mDigest.digest()).toString(16);
			while( _md5.length() < 32)
				_md5 = "0"+_md5;

			// CRC as an unsigned decimal string.
			_crc = Long.toString( crc.getValue());
		} 
		catch (IOException e) {
			total = -1;
		}
		finally {
			IO.close( input);
			IO.close( output);
		}

		return total;
	}

	private void readDownloadInfoFile( String sUrl)
	{
		HttpURLConnection connection = null;
		source = sUrl;
		// A non-.json URL is used directly. For .json, source is cleared first, so a failed
		// descriptor read leaves it null and connect fails in doInBackground with the generic
		// error.
		if( sUrl == null || !sUrl.endsWith( ".json")) return;
		source = null;
		try
		{
			connection = connect( sUrl);
			if( connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				save( connection, baos);
				JSONObject jso = new JSONObject( baos.toString());
				source = jso.optString( "file");
				wantedMD5 = jso.optString( "md5");
			}

		} catch (JSONException e) {
			TLog.e( TAG, "Error while DownloaderTask. Not a JSON object "+sUrl);
		}catch( Exception e) {
			TLog.e( TAG, "Error while DownloaderTask.readDownloadInfoFile", e);
		} finally {
			if( connection != null )
				connection.disconnect();
		}
	}

	@Override
	protected String doInBackground( String ... urName)
	{
		HttpURLConnection connection = null;
		try
		{
			// Sets source, either to urName[0] or to the descriptor's URL.
			readDownloadInfoFile( urName[0]);
			connection = connect( source);

			if( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {            
				return "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage();
			}

			fileLength = connection.getContentLength();
			// Appends a random 0–9998 to the name, for example "map" becomes "map4821".
			File file = new File( VojoPrefs.getCacheDir( context), target+(new Random()).nextInt( 9999));
			fullTarget = file.getAbsolutePath();

			FileOutputStream fos = new FileOutputStream( file);
			// save closes fos in every case.
			if( save( connection, fos) < 0)
				return "Error while saving "+fullTarget;
		}
		catch( InterruptedIOException e) {
			//Do not set error message
		}
		catch( Exception e) {
			TLog.e( TAG, "Error in DownloaderTask", e);
			return "Error in DownloaderTask";
		}
		finally {
			if( connection != null )
				connection.disconnect();
		}

		// Also reached after an InterruptedIOException, which onPostExecute would therefore treat
		// as success.
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// take CPU lock to prevent CPU from going off if the user 
		// presses the power button during download
		PowerManager pm = (PowerManager) context.getSystemService( Context.POWER_SERVICE);
		cpuLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, getClass().getName()); 
		cpuLock.acquire();
	}

	@Override
	protected void onProgressUpdate(Long ... values) {
		// total is -1 when the server sent no Content-Length.
		downloadProgress( values[0],  fileLength);
	}

	/**
	 * Cuando la descarga ha terminado se llama un método u otro
	 * dependiendo de si ha ocurrido algún error
	 */
	@Override
	protected void onPostExecute( String result) 
	{
		// Released before the callbacks run, matching the acquire in onPreExecute.
		cpuLock.release();
		// isEmpty covers both null and "". Any non-empty error message leads to
		// downloadFailed.
		if( TextUtils.isEmpty( result) )
			downloadSucceeded( fullTarget, _md5, _crc, wantedMD5);
		else
			downloadFailed( fullTarget);
	}

	@Override
	protected void onCancelled()
	{
		// AsyncTask runs this instead of onPostExecute after a cancel, so the lock must be
		// released here too.
		cpuLock.release();
		downloadCancelled( fullTarget);
	}

	public abstract void downloadProgress( long progress, long total);
	public abstract void downloadSucceeded( String target, String digest, String crc, String wantedMD5);
	public abstract void downloadFailed( String target);    
	public abstract void downloadCancelled( String target);    
}
