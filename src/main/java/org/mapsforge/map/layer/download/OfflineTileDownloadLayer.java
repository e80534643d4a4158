/*
 * Displays map tiles made by a pool of background threads that share the layer's job queue, and
 * draws only inside the tile source's zoom range. The threads are built in setDisplayModel, so
 * that call must come before start, onResume, onPause or onDestroy, which all walk the thread
 * array. The started flag links the two paths: threads created after start run at once, and
 * otherwise start or the first onResume starts them. onPause and onResume pause and resume every
 * thread, and onDestroy interrupts them before the base teardown.
 */
package org.mapsforge.map.layer.download;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.tilesource.TileSource;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;

/**
 * A tile layer which loads map tiles from bundled resources and downloads them over HTTP.
 */
public class OfflineTileDownloadLayer extends TileLayer<DownloadJob> {
	/**
	 * Upper bound on threads, applied to the tile source's parallel request limit: a limit of 20
	 * gives 8 threads, and a limit of 2 gives 2.
	 */
	private static final int DOWNLOAD_THREADS_MAX = 8;
	private final GraphicFactory graphicFactory;
	private final TileCache tileCache;
	private final TileSource tileSource;
	private TileOfflineDownloadThread[] tileDownloadThreads;
	private boolean started;

	/**
	 * @param tileCache       tile cache
	 * @param mapViewPosition mapview position model
	 * @param tileSource      tile download source
	 * @param graphicFactory  graphic factory
	 */
	public OfflineTileDownloadLayer(TileCache tileCache, MapViewPosition mapViewPosition, TileSource tileSource, GraphicFactory graphicFactory) {
		super(tileCache, mapViewPosition, graphicFactory.createMatrix(), tileSource.hasAlpha());
		this.tileCache = tileCache;
		this.tileSource = tileSource;
		this.graphicFactory = graphicFactory;
	}

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		// At zoom levels outside the source's min..max range the base draw is skipped entirely.
		if (zoomLevel >= this.tileSource.getZoomLevelMin() && zoomLevel <= this.tileSource.getZoomLevelMax()) {
			super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		}
	}

	@Override
	public void onDestroy() {
		for (TileOfflineDownloadThread thread : this.tileDownloadThreads) {
			thread.interrupt();
		}
		super.onDestroy();
	}

	public void onPause() {
		for (TileOfflineDownloadThread thread : this.tileDownloadThreads) {
			thread.pause();
		}
	}

	public void onResume() {
		// The first resume starts the threads; later resumes only let them proceed.
		if (!started) {
			start();
		}
		for (TileOfflineDownloadThread thread : this.tileDownloadThreads) {
			thread.proceed();
		}
	}

	/**
	 * Thread creation depends on the display model, because each thread scales tiles to its tile
	 * size. The existing threads are interrupted first, so a null model leaves none running.
	 */
	@Override
	public synchronized void setDisplayModel(DisplayModel displayModel) {
		super.setDisplayModel(displayModel);
		int numThreads = Math.min(this.tileSource.getParallelRequestsLimit(), DOWNLOAD_THREADS_MAX);

		if (this.tileDownloadThreads != null) {
			for (int i = 0; i < this.tileDownloadThreads.length; ++i) {
				this.tileDownloadThreads[i].interrupt();
			}
		}
		if (this.displayModel != null) {
			this.tileDownloadThreads = new TileOfflineDownloadThread[numThreads];
			for (int i = 0; i < numThreads; ++i) {
				// Each new thread gets the current display model, whose tile size it scales
				// downloads to, and the same job queue as the other threads.
				this.tileDownloadThreads[i] = new TileOfflineDownloadThread(this.tileCache,
						this.jobQueue, this, this.graphicFactory, this.displayModel);
				if (this.started) {
					this.tileDownloadThreads[i].start();
				}
			}
		}
	}

	@Override
	protected DownloadJob createJob(Tile tile) {
		return new DownloadJob(tile, this.tileSource);
	}

	@Override
	protected boolean isTileStale(Tile tile, TileBitmap tileBitmap) {
		// Reports every cached tile as current, whatever its age.
		return false;
	}

	public void start() {
		for (TileOfflineDownloadThread thread : this.tileDownloadThreads) {
			thread.start();
		}
		this.started = true;
	}
}
