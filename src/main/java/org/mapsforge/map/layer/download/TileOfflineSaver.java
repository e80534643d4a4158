/*
 * Replaces the downloader's bundled-first lookup with a plain remote fetch. On the first
 * successful fetch in the process, it also downloads a fixed box of tiles and writes them to
 * external storage. The static save flag, guarded by claimSave, lets only one caller run that bulk
 * pass. The pass runs on the caller's thread, so that one downloadImage call returns only after
 * every tile in the box has been tried.
 */
package org.mapsforge.map.layer.download;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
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
class TileOfflineSaver extends TileOfflineDownloader {
	static boolean save = true;
	private static final String TAG = TileOfflineSaver.class.getSimpleName();
	/**
	 * Corners of the box that saveTiles covers. lat1 is the northern edge and lng1 the western
	 * edge, so the derived x1 and y1 are the smaller tile indices and the loops run forward.
	 */
	double lat1 = 43.6641;
	double lat2 = 35.9115;
	double lng1 = -9.6895;
	double lng2 = 3.395;
	/**
	 * Same gzip unwrapping as the parent's helper, which is private there and so not visible here.
	 */
	private static InputStream getInputStream(URLConnection urlConnection) throws IOException {
		if ("gzip".equals(urlConnection.getContentEncoding())) {
			return new GZIPInputStream(urlConnection.getInputStream());
		}
		return urlConnection.getInputStream();
	}

	TileOfflineSaver(DownloadJob downloadJob, GraphicFactory graphicFactory) {
		super(downloadJob, graphicFactory);
	}

	@Override
	TileBitmap downloadImage() throws IOException {
		TileBitmap result = null;
		InputStream inputStream = null;
		try {
			Tile t = this.downloadJob.tile;
			URL url = new URL(String.format("http://otile1.mqcdn.com/tiles/1.0.0/osm/%d/%d/%d.png", t.zoomLevel, t.tileX, t.tileY));
			URLConnection urlConnection = getURLConnection(url);
			inputStream = getInputStream(urlConnection);
			result = this.graphicFactory.createTileBitmap(inputStream, downloadJob.tile.tileSize, downloadJob.hasAlpha);
		} catch (CorruptedInputStreamException | IOException e) {

		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		if (result != null && claimSave()) {
			saveTiles();
		}
		return result;
	}

	/**
	 * Static and synchronized, so across all instances and threads only the first call sees true
	 * and every later call returns false.
	 */
	private static synchronized boolean claimSave() {
		if (!save) {
			return false;
		}
		save = false;
		return true;
	}

	// Downloads and stores all tiles of the lat/lng bounding box for zoom levels 10 to 12.
	private  void saveTiles() {
		for (int zoom = 10; zoom < 13; zoom++) {
			// Standard slippy-map formulas: at zoom 10, longitude 0 gives x = 180/360 * 1024 =
			// 512, and latitude 0 gives y = (1 - ln(1)/pi)/2 * 1024 = 512.
			int x1 = (int)Math.floor( (lng1 + 180) / 360 * (1<<zoom) );
			int y1 = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat1)) + 1 / Math.cos(Math.toRadians(lat1))) / Math.PI) /2 * (1<<zoom) );

			int x2 = (int)Math.floor( (lng2 + 180) / 360 * (1<<zoom) );
			int y2 = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat2)) + 1 / Math.cos(Math.toRadians(lat2))) / Math.PI) /2 * (1<<zoom) );
			// Negative indices are raised to 0; the upper bounds are not clamped.
			x1 = Math.max(0, x1);
			x2 = Math.max(0, x2);
			y1 = Math.max(0, y1);
			y2 = Math.max(0, y2);
			for (int xx = x1; xx <= x2; xx ++) {
				for (int yy = y1; yy <= y2; yy ++) {
					TileBitmap bit = downloadImage(zoom, xx, yy);
					if (bit != null) {
						saveTile(bit, zoom, xx, yy);
					}
				}
			}
		}
	}

	private void saveTile(TileBitmap bitmap, int zoom, int x, int y) {
		try {
			// Writes zoom/x/y.png, matching the layout getFileTileUrl reads. A failed write is
			// logged and that tile skipped.
			File path = new File(String.format("/sdcard/maps_saved2/%d/%d", zoom, x));
			path.mkdirs();
			try (FileOutputStream fos = new FileOutputStream(new File(path, String.format("%s.png", y)))) {
				bitmap.compress(fos);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error save " + zoom + "/" + x + "/" + y, e);
		}


	}

	TileBitmap downloadImage(int zoom, int x, int y) {
		TileBitmap result = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(String.format("http://otile1.mqcdn.com/tiles/1.0.0/osm/%d/%d/%d.png", zoom, x, y));
			URLConnection urlConnection = getURLConnection(url);
			inputStream = getInputStream(urlConnection);
			// Every tile in the bulk pass uses the originating job's tile size and alpha flag.
			result = this.graphicFactory.createTileBitmap(inputStream, downloadJob.tile.tileSize, downloadJob.hasAlpha);
		} catch (CorruptedInputStreamException | IOException e) {
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return result;
	}
}
