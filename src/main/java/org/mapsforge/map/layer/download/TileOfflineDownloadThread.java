package org.mapsforge.map.layer.download;

import android.util.Log;

import java.io.IOException;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.JobQueue;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.util.PausableThread;

/**
 * Downloads an image in the background.
 */
class TileOfflineDownloadThread extends PausableThread {
    private static final String TAG = TileOfflineDownloadThread.class.getSimpleName();

    private final DisplayModel displayModel;
    private final GraphicFactory graphicFactory;
    private final Layer layer;
    private JobQueue<DownloadJob> jobQueue;
    private final TileCache tileCache;

    /**
     * @param tileCache      the tile cache to store the downloaded images.
     * @param jobQueue       the job queue from which the download jobs are taken.
     * @param layer          the layer on which the images will be drawn.
     * @param graphicFactory the GraphicFactory implementation of the used platform.
     * @param displayModel   the DisplayModel which holds the tile size information.
     */
    TileOfflineDownloadThread(TileCache tileCache, JobQueue<DownloadJob> jobQueue, Layer layer, GraphicFactory graphicFactory, DisplayModel displayModel) {
        this.tileCache = tileCache;
        this.jobQueue = jobQueue;
        this.layer = layer;
        this.graphicFactory = graphicFactory;
        this.displayModel = displayModel;
    }

    /**
     * Sets the job queue for this thread.
     *
     * @param jobQueue the job queue.
     */
    public void setJobQueue(JobQueue<DownloadJob> jobQueue) {
        this.jobQueue = jobQueue;
    }

    /**
     * The job is removed in the finally block on every path: already cached, downloaded or failed.
     * This keeps it from staying in the queue.
     */
    @Override
    protected void doWork() throws InterruptedException {
        DownloadJob downloadJob = this.jobQueue.get();
        try {

            // A tile already in the cache is skipped without loading anything.
            if (this.tileCache.containsKey(downloadJob)) {
                return;
            }
            downloadTile(downloadJob);
        } catch (IOException e) {
            Log.e(TAG, "Error in download thread " + e);
        } finally {
            this.jobQueue.remove(downloadJob);
        }

    }

    @Override
    protected ThreadPriority getThreadPriority() {
        return ThreadPriority.BELOW_NORMAL;
    }

    /**
     * Always reports work, so the thread keeps taking jobs from the queue.
     */
    @Override
    protected boolean hasWork() {
        return true;
    }

    private void downloadTile(DownloadJob downloadJob) throws IOException {
        TileOfflineDownloader tileDownloader = new TileOfflineDownloader(downloadJob, this.graphicFactory);
        TileBitmap bitmap = tileDownloader.downloadImage();

        // Nothing is cached after an interrupt. Tiles are scaled to the display tile size before
        // caching and redraw.
        if (!isInterrupted() && bitmap != null) {
            bitmap.scaleTo(this.displayModel.getTileSize(), this.displayModel.getTileSize());
            this.tileCache.put(downloadJob, bitmap);
            this.layer.requestRedraw();
        }

    }

}
