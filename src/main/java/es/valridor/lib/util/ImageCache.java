package es.valridor.lib.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.Pair;

import es.valridor.lib.io.IO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageCache extends LruCache<String, Bitmap>
{
	private static final String TAG = ImageCache.class.getName();
	private static ImageCache instance = null;
	
	private List<IImageLoaded> listeners = new ArrayList<IImageLoaded>();
	private Map<String, AsyncTask<String, Pair<String, Bitmap>, Boolean>> mapTasks = new HashMap<String, AsyncTask<String, Pair<String, Bitmap>, Boolean>>();
	
	private File cacheFile = null;
	private boolean useCache = true;
	private static IUrlHelper urlHelper = null;
	

	private ImageCache() {
		// Capacity is counted in sizeOf units: at 4 bytes per pixel a 200x200 bitmap costs 160000
		// plus its key length, so three of them fill it.
		super(500000);
	}

	public static ImageCache getInstance() {
		if(instance == null) {
			instance = new ImageCache();
		}

		return instance;
	}
	
	public static boolean initializeCachePath(File cachePath, boolean enableMemCache) {
		boolean result;
		
		if (!cachePath.exists()) {
			result = cachePath.mkdirs();
		} else {
			result = cachePath.isDirectory();
		}
		if (result) {
			getInstance().cacheFile = cachePath;
		}
		
		// The memory flag is set even when the path is unusable; cacheFile changes only on
		// success.
		getInstance().useCache = enableMemCache;
		return result;
	}

	public static void setUrlHelper(IUrlHelper urlHelper) {
		ImageCache.urlHelper = urlHelper;
	}

	/**
	 * Descarga y cachea una imagen. Cuando la imagen es descargada, el listener recibe la notificación.
	 * @param listener Debe implementar IImageLoaded
	 * @param url Dirección remota de la imagen
	 */
	public synchronized void loadImage(final IImageLoaded listener, final String url, final String oid) {
		// Listeners are shared by every URL: each one gets every finished image and stays
		// registered until it returns true.
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
		// Only one download runs per URL at a time; a repeated call for that URL only adds its
		// listener.
		if(!mapTasks.containsKey(url)) {
			AsyncTask<String, Pair<String, Bitmap>, Boolean> task = new AsyncTask<String, Pair<String, Bitmap>, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					Bitmap bmap = getBitmapFromUrl(params[0]);
					Pair<String, Bitmap> progress = new Pair<String, Bitmap>(params[0], bmap);
					publishProgress(progress);
					// The URL leaves the map before listeners are told, so a loadImage for it from
					// this point starts a new download.
					synchronized (ImageCache.this) {
						mapTasks.remove(params[0]);
					}
					return true;
				}

				@Override
				protected void onProgressUpdate(Pair<String, Bitmap>... values) {
					RemoteImage rimg = null;
					for(Pair<String, Bitmap> pair : values) {
						rimg = new RemoteImage(oid, pair.first, pair.second);
					}
					
					List<IImageLoaded> remove = new ArrayList<IImageLoaded>();
					boolean isCached = false;
					for (IImageLoaded l : listeners) {
						if (l.onImageLoaded(rimg)) {
							remove.add(l);
							// The image is written to disk once, and only when a listener accepted
							// it and it decoded. useCache governs only the memory copy.
							if(!isCached && rimg.bitmap!=null && rimg.bitmap.getHeight()!=-1){
								isCached = true;
								saveToFile(rimg.url, rimg.bitmap,"TODO");
								if (ImageCache.this.useCache==true)
									put(rimg.url, rimg.bitmap);
							}
						}
					}
					listeners.removeAll(remove);

				}

			}.execute(url);
			mapTasks.put(url, task);
		}
	}

	
	protected Bitmap getBitmapFromUrl(String sUrl) {
		Bitmap bitmap = null;
		String originalUrl = sUrl;
		
		if (urlHelper!=null)
			sUrl=urlHelper.convertUrl(sUrl);

		HttpURLConnection urlConnection = null;
		InputStream in = null;
		BufferedInputStream bis = null;
		try {
			urlConnection=createConnection(sUrl);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();
			int responseCode = urlConnection.getResponseCode();
			
			// Redirects recurse with the Location value, which passes through urlHelper again.
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
				//  get redirect url from "location" header field
				final String redirectUrl = urlConnection.getHeaderField("Location");
				urlConnection.disconnect();
				return getBitmapFromUrl(redirectUrl);
			} else {
				if(responseCode != HttpURLConnection.HTTP_OK){
					TLog.w(TAG, "Error "+responseCode+" while retrieving bitmap from "+sUrl);
				}else{
					// otherwise, the request was successful
					in = urlConnection.getInputStream();
					if (in == null) {
						TLog.w(TAG, "InputStream is null");
					}else{
						bis = new BufferedInputStream(in);
						// Marking with no limit lets reset() rewind after the bounds-only decode
						// has read the header.
						bis.mark(Integer.MAX_VALUE);
						bitmap = decodeSampledBitmapFromStream(bis, 800,800);
					}
				}
			}
		} catch (Exception e) {
			// Any failure yields null, and listeners are still called with a null bitmap.
			bitmap = null;
			Log.e(TAG, "Error downloading image " + originalUrl + ". " + e);
			e.printStackTrace();
		} finally {
			TLog.d(TAG, "Downloaded resource: " + sUrl);
			IO.close(bis);
			IO.close(in);
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return bitmap;
	}


	@Override
	@SuppressLint("NewApi")
	protected int sizeOf(String key, Bitmap value) {
		int size = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// Bitmap bytes plus key length: a 100x100 image at 4 bytes per pixel with a 30-char
			// key counts 40030.
			size = value.getByteCount()+key.length();
		} else {
			// Before API 12 getByteCount is missing; rowBytes times height gives the same figure.
			size = value.getRowBytes() * value.getHeight() + key.length();
		}
		return size;
	}
	
	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		TLog.d(TAG, "Entry removed "+key+" . "+oldValue + " | " +newValue);
		// Bitmaps are not recycled here, since a caller may still be drawing one; the garbage
		// collector frees them.
		if (evicted){
			TLog.d(TAG, "Evicted an image");
		}
	}
	


	private Bitmap privateGet(String key){
		Bitmap bm = super.get(key);
		// A recycled entry is dropped so getBitmap falls through to the disk copy.
		if (bm!=null && bm.isRecycled()){
			TLog.d(TAG, "bitmap was recycled. remove");
			remove(key);
			bm= null;
		}
		
		return bm;
	}

	public Bitmap getBitmap(String remoteUrl, String subFolder){
		Bitmap bit = privateGet(remoteUrl);
		
		if (bit == null && cacheFile!=null) {
			bit = loadFromFile(remoteUrl, subFolder);
		}
		return bit;
	}
	
	private File convertURLtoFile(String remoteUrl, String subFolder){
		File resultFile = null;
		
		if (cacheFile != null && remoteUrl != null) {
			
			String key = remoteUrl;
			if (remoteUrl.startsWith("http://")){
				key = remoteUrl.substring(7);
				
			}else if (remoteUrl.startsWith("https://")){
				key = remoteUrl.substring(8);
			}
			String fileName = "";
			try {
				fileName = URLEncoder.encode(key, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				fileName = "";
			}
			TLog.v(TAG, fileName);
		
			
			resultFile = new File(cacheFile, fileName);
		}
		return resultFile;
	}
	
	private void saveToFile(String remoteUrl, Bitmap bitmap, String subFolder){
		File file = convertURLtoFile(remoteUrl, subFolder);
		if (file!=null){
			FileOutputStream out = null;
			
			try {
				out = new FileOutputStream(file);
				// JPEG unless the bitmap has alpha; PNG keeps transparency and ignores the quality
				// of 90.
				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
				if (bitmap.hasAlpha())
					format = Bitmap.CompressFormat.PNG;
				bitmap.compress(format, 90, out);

			} catch (Exception e) {
				Log.e(TAG, "When saving image " + e.getMessage());
	
			} finally {
				if (out != null)
					try{out.close();}catch(IOException e){}
			}
		}
	}
	
	private static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}
	

	private static Bitmap decodeSampledBitmapFromStream(InputStream stream, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		try {
			stream.reset();
		} catch (IOException e) {
			//Parece que salta la excepcion cuando se ha descargado el bitmap y nos da por probar a hacer el reset
			//La descarga de un bitmap no tiene porque ser buffered TODO
		}
		options.inJustDecodeBounds = false;
		Bitmap b;
		try{
			b=BitmapFactory.decodeStream(stream, null, options);
		}catch(Throwable th){ //Normalmente la excepcion es de memoria así que no sirve como excepcion
			//Asi que forzamos con un reinSampleSize
			
			
			try {
				stream.reset();
			} catch (IOException e) {
				//Parece que salta la excepcion cuando se ha descargado el bitmap y nos da por probar a hacer el reset
				//La descarga de un bitmap no tiene porque ser buffered TODO
			}
			// Any Throwable from the first decode, usually running out of memory, leads to one
			// retry with every second pixel per side, a quarter of the pixels.
			options.inSampleSize = 2;
			b=BitmapFactory.decodeStream(stream, null, options);
		}
		return b;
	}

	/**
	 * The largest power of two that keeps both sides of the decoded image larger than the
	 * requested ones, or 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		int w = options.outWidth;
		int h = options.outHeight;
		if (w>reqWidth) {
			double ratio = (double)reqWidth/w;
			Double.valueOf(h*ratio).intValue();
		} else if (h>reqHeight) {
			double ratio = (double)reqHeight/h;
		    Double.valueOf(w*ratio).intValue();
		}
		
		return Math.max(inSampleSize, 1);
	}
	
	private Bitmap loadFromFile(String remoteUrl, String subFolder){
		Bitmap bitmap = null;
		
		File file = convertURLtoFile(remoteUrl, subFolder);
		if (file!=null){
			
			if (file.exists()) {
				bitmap = decodeSampledBitmapFromFile(file.getAbsolutePath(), 800, 800);
			} 
		}
		
		// A disk hit goes back into memory only when useCache is set.
		if (bitmap!=null && useCache)
			put(remoteUrl, bitmap);
				
		return bitmap;
	}
	
	private HttpURLConnection createConnection(String surl) throws IOException{
		URL url = new URL(surl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Five-second connect and read timeouts, so a stalled download ends in the catch and
		// returns null.
		conn.setReadTimeout(5000 ); // 5 segundos timeout
		conn.setConnectTimeout(5000 );
		conn.setDoInput(false);
		return conn;
	}

	public interface IImageLoaded {
		/**
		 * Return true to be unregistered and to let the image be cached; return false to keep
		 * receiving later images.
		 */
		public boolean onImageLoaded(final RemoteImage remoteImage);
	}
	
	public interface IUrlHelper {
		public String convertUrl(String url);
	}

	public class RemoteImage {
		public String oid;
		public String url;
		public Bitmap bitmap;
		
		public RemoteImage(String oid, String url, Bitmap bitmap) {
			this.oid = oid;
			this.url = url;
			this.bitmap = bitmap;
		}
	}
}
