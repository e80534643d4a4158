/*
 * Produces one tile bitmap for a download job, trying bundled resources first and then a remote
 * server. Bundled images are read by zoom/x/y path for zoom levels up to MAX_LAYER_ZOOM. Deeper
 * tiles are cut from the containing level-10 image and scaled, and a bundled ocean image is the
 * last local fallback. Because TRY_DOWNOAD is true, the remote fetch then runs for every tile, and
 * a successful decode replaces the local result. Connections use fixed connect and read timeouts,
 * and gzip-encoded bodies are unwrapped.
 */
package org.mapsforge.map.layer.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.mapsforge.core.graphics.CorruptedInputStreamException;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.IOUtils;

/**
 * Downloads a single tile image from the server.
 */
class TileOfflineDownloader {
	private static final String MAP_URL = "https://api.mapbox.com/styles/v1/mapbox/outdoors-v9/tiles/256/%d/%d/%d?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
	/**
	 * Deepest zoom level stored as bundled images, and also the level that getClosestTileStream
	 * crops from.
	 */
	private static final int MAX_LAYER_ZOOM = 10;
	private static final int TIMEOUT_CONNECT = 4000;
	private static final int TIMEOUT_READ = 5000;
	private static final boolean TRY_DOWNOAD = true;

	private static final String TAG = TileOfflineDownloader.class.getSimpleName();

	private static InputStream getInputStream(URLConnection urlConnection) throws IOException {
		// Only a gzip content encoding is unwrapped; any other encoding returns the raw stream.
		if ("gzip".equals(urlConnection.getContentEncoding())) {
			return new GZIPInputStream(urlConnection.getInputStream());
		}
		return urlConnection.getInputStream();
	}

	protected static URLConnection getURLConnection(URL url) throws IOException {
		URLConnection urlConnection = url.openConnection();
		urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
		urlConnection.setReadTimeout(TIMEOUT_READ);
		return urlConnection;
	}

	protected final DownloadJob downloadJob;
	protected final GraphicFactory graphicFactory;

	TileOfflineDownloader(DownloadJob downloadJob, GraphicFactory graphicFactory) {
		if (downloadJob == null) {
			throw new IllegalArgumentException("downloadJob must not be null");
		} else if (graphicFactory == null) {
			throw new IllegalArgumentException("graphicFactory must not be null");
		}
		this.downloadJob = downloadJob;
		this.graphicFactory = graphicFactory;
	}

	TileBitmap downloadImage() throws IOException {
		TileBitmap result = null;
		InputStream inputStream = null;
		try {
			if (downloadJob.tile.zoomLevel <= MAX_LAYER_ZOOM) {
				String imageFile = getFileTileUrl(downloadJob.tile.tileX, downloadJob.tile.tileY, downloadJob.tile.zoomLevel);
				inputStream = getClass().getResourceAsStream(imageFile);
			}
			// Reached when the zoom exceeds MAX_LAYER_ZOOM or the bundled file is missing. For
			// zoom 10 or less getClosestTileStream returns null, so those tiles fall through to
			// the ocean image.
			if (inputStream == null) {
				inputStream = getClosestTileStream();
			}
			if (inputStream == null) {
				inputStream = getClass().getResourceAsStream("/map/ocean.png");
			}
			if (inputStream != null) {
				result = this.graphicFactory.createTileBitmap(inputStream, downloadJob.tile.tileSize, downloadJob.hasAlpha);
			}
		} catch (Exception e) {

		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		// If the remote fetch throws an IOException or CorruptedInputStreamException, result keeps
		// whatever the local lookup produced.
		if (result == null || TRY_DOWNOAD) {
			try {
				Tile t = this.downloadJob.tile;
				// The arguments are zoom, x and y in that order, matching the placeholders in
				// MAP_URL.
				URL url = new URL(String.format(MAP_URL, t.zoomLevel, t.tileX, t.tileY));
				URLConnection urlConnection = getURLConnection(url);
				inputStream = getInputStream(urlConnection);
				result = this.graphicFactory.createTileBitmap(inputStream, downloadJob.tile.tileSize, downloadJob.hasAlpha);
			} catch (CorruptedInputStreamException | IOException e) {
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
		return result;
	}

	protected String getFileTileUrl(int x, int y, int zoomLevel) {
		return "/map/" + zoomLevel + "/" + x + "/" + y + ".png";
	}

	// Crops and scales the matching part of the bundled tile at the highest stored zoom level.
	private InputStream getClosestTileStream() {
		InputStream is = null;
		if (downloadJob.tile.zoomLevel >= MAX_LAYER_ZOOM + 1) {
			// At zoom 12 the factor is 4, so tile x 4097 maps to 1024.25: level-10 tile 1024 at an
			// offset of 0.25 of its width. With a 256-pixel source that crops a piece 64 pixels
			// wide starting at pixel 64, then scales it up to the job's tile size.
			double factor = Math.pow(2, (downloadJob.tile.zoomLevel - MAX_LAYER_ZOOM));
			double x = (downloadJob.tile.tileX / factor);
			double y = (downloadJob.tile.tileY / factor);
			int tileX = (int)Math.round(Math.floor(x));
			int tileY = (int) Math.round(Math.floor(y));
			String imageFile = getFileTileUrl(tileX, tileY, MAX_LAYER_ZOOM);
			try {
				is = getClass().getResourceAsStream(imageFile);
				Bitmap bitmapOne = BitmapFactory.decodeStream(is);
				IOUtils.closeQuietly(is);
				int tileSize = downloadJob.tile.tileSize;
				double delta = 1.0 / factor;
				double deltaX = (x - tileX) * bitmapOne.getWidth();
				double deltaY = (y - tileY) * bitmapOne.getHeight();
				double deltaSizeX = delta * bitmapOne.getWidth();
				double deltaSizeY = delta * bitmapOne.getHeight();
				Bitmap bitmapTwo = Bitmap.createBitmap(bitmapOne, (int)deltaX, (int)deltaY, (int)deltaSizeX, (int)deltaSizeY);
				Bitmap bitmapThree = Bitmap.createScaledBitmap(bitmapTwo, tileSize, tileSize, false);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The cropped bitmap is re-encoded as PNG so the caller can decode it through
				// createTileBitmap like any other stream; PNG ignores the quality argument 0.
				bitmapThree.compress(Bitmap.CompressFormat.PNG, 0, bos);
				byte[] bitmapdata = bos.toByteArray();
				is = new ByteArrayInputStream(bitmapdata);
				// The three intermediate bitmaps are recycled once their bytes have been copied
				// out.
				bitmapOne.recycle();
				bitmapTwo.recycle();
				bitmapThree.recycle();
			} catch (Exception e) {
				Log.e(TAG, "Error load " + imageFile, e);
			}
		}
		return is;
	}

}
