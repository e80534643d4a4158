/*
 * Gets the offline map for a way, then records the chosen stages as a new trip. If preferences
 * mark the map as downloaded and the file exists, a timed fake progress runs instead of a
 * download. Otherwise DownloaderTask fetches the map to a temporary file and its MD5 is checked.
 * CopyFileTask then installs the file as the way's map. Success ends in resultOk, while errors
 * offer a retry or close the screen. The finished flag, set by cancelling, stops late callbacks
 * from acting.
 */
package es.valridor.vojo.ui.way.stage;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VServer;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.downloader.CopyFileTask;
import es.valridor.vojo.downloader.DownloaderTask;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.TripStage;
import es.valridor.vojo.services.SyncDataReceiver;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojoapp.R;

import java.io.File;
import java.util.List;

public class DownloadRouteActivity extends VojoActivity {
    private static final String EXTRA_STAGE_LIST_ID = "extra.stages";
    private static final String EXTRA_WAY_ID = "extra.wayid";
    private static final String EXTRA_WAY_NAME = "extra.wayname";

    /**
     * 1024 × 1024; for example, 5242880 bytes shows as 5.0.
     */
    private static final double BYTES_PER_MEGA = 1048576.0;

    private List<Stage> stages;

    private String wayId;
    private String wayName;

    private TextView percent;

    /**
     * Set only by clickOnCancel; checked by resultOk and by the copy callbacks before they show
     * dialogs.
     */
    boolean finished = false;

    private DownloaderTask downloaderTask;
    private CopyFileTask copyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_download_route);

        percent = (TextView) findViewById(R.id.feedback_subtitle);

        // Shows zero of zero before the download starts, so the subtitle is never blank.
        updatePercent(0., 0.);

        wayId = getIntent().getExtras().getString(EXTRA_WAY_ID);
        wayName = getIntent().getExtras().getString(EXTRA_WAY_NAME);
        String[] stringStages = getIntent().getStringArrayExtra(EXTRA_STAGE_LIST_ID);
        // The intent carries only stage ids, which are resolved back to Stage objects here.
        stages = Stage.listStagesById(stringStages);

        startDownload();
    }

    @Override
    protected void setupActionBar(ActionBar ab) {
        ab.setTitle("");
        ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * A retry restarts the whole choice between fake and real download; any other answer closes
     * the screen.
     */
    private void showDialogErrorForRetry(int message) {
        FeedbackDialog.error(this, message, R.string.btn_retry, new FeedbackDialog.FeedbackListenerAdapter()	 {
            @Override
            public void onClick(FeedbackDialog d, boolean back, boolean ok) {
                if (ok) {
                    startDownload();
                } else {
                    finish();
                }
            }
        });
    }

    private void resultOk() {
        // Once cancelled, no trip is created even if a success callback still arrives.
        if (finished) {
            return;
        }
        MainActivity.openActivity(DownloadRouteActivity.this, MainActivity.FRAGMENT_CLASS_ROUTE, true);
        // Gets a new trip id for this way. Each selected stage is saved as a TripStage under it,
        // then all are marked for upload.
        String tripId = VojoPrefs.nextTrip(this, wayId);
        for(Stage s:stages) {
            TripStage ts = new TripStage(tripId, wayId, wayName, s._id, s.name, s.distance);
            ts.save(this);
        }
        TripStage.updateSyncByTripId(TripStage.SYNC_UPLOAD, tripId);
        Intent intent = new Intent(getContext(), SyncDataReceiver.class);
        // A broadcast to SyncDataReceiver with the "force" extra set to true starts the sync right
        // after the trip rows are saved.
        intent.putExtra("force", true);
        sendBroadcast(intent);
        finish();
    }

    /**
     * Back is ignored; the screen is left only through the cancel button or the dialogs.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void startDownload() {
    	// Both checks must pass; a flag without the file, or a file without the flag, triggers a
    	// real download.
    	boolean downloaded = VojoPrefs.isMapDownloaded(getContext(), wayId, 2);

        File mapfile = VojoUtil.getMapFileForWay(getContext(), wayId);
        if(mapfile.exists() && downloaded) {
            startFakeDownload();
        } else {
            startDownload(VServer.getMapURLForWay(wayId));
        }
    }

    private void startDownload(String surl) {
        // Built before the downloader so that the download's success callback can start the copy.
        copyTask = new CopyFileTask(this) {
            @Override
            public void copySucceeded(String source, String target) {
                if (!finished) {
                    FeedbackDialog.ok(DownloadRouteActivity.this, R.string.new_map_download_ok, R.string.btn_continue, new FeedbackDialog.FeedbackListenerAdapter()	 {
                        @Override
                        public void onClick(FeedbackDialog d, boolean back, boolean ok) {
                            resultOk();
                        }
                    });
                }
                // The temp file is removed even after a cancel, and the map is then marked as
                // downloaded.
                deleteTempFile(source);
                VojoPrefs.setMapDownloaded(getContext(), wayId, 2);
            }

            @Override
            public void copyProgress(Integer progress) {
                percent.setText(getString(R.string.feedback_copying_route_subtitle, Integer.toString(progress)));
            }

            @Override
            public void copyFailed(String source, String target) {
                if (!finished) {
                    showDialogErrorForRetry(R.string.new_map_installation_failed);
                }
                deleteTempFile(source);
            }
        };

        downloaderTask = new DownloaderTask(this, "tmpmapversion") {

            @Override
            public void downloadSucceeded(String target, String md5, String crc, String wantedMd5) {
                // A null expected hash counts as a mismatch, so the map is installed only when
                // both hashes are present and equal.
                if (wantedMd5 != null && md5.equals(wantedMd5)) {
                    File dest = VojoUtil.getMapFileForWay(getContext(), wayId);
                    copyTask.execute(target, dest.getAbsolutePath());
                } else {
                    showDialogErrorForRetry(R.string.new_map_download_bad_md5);
                }
            }

            @Override
            public void downloadFailed(String target) {
                showDialogErrorForRetry(R.string.new_map_download_failed);
                deleteTempFile(target);
            }

            // Reached after clickOnCancel cancels the task; it removes the partial file and
            // closes.
            @Override
            public void downloadCancelled(String target) {
                deleteTempFile(target);
                finish();
            }

            @Override
            public void downloadProgress(long bytes, long total) {
                updatePercent(bytes / BYTES_PER_MEGA, total / BYTES_PER_MEGA);
            }
        };
        downloaderTask.execute(surl);
    }

    private void startFakeDownload() {
        // Ten steps of 10% each, 200 ms apart, for about two seconds in all. Sleeping until an
        // absolute nextWakeup keeps delays from adding up; a step that runs late gets a delay of
        // 0.
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long delta = 200;
                long nextWakeup = System.currentTimeMillis() + delta;
                for (int i = 0; i < 10; i++) {
                    publishProgress((i + 1) * 10);

                    long now = System.currentTimeMillis();
                    long remaining = nextWakeup - now;
                    try {
                        long delay = Math.max(0, remaining);
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }

                    nextWakeup += delta;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
                percent.setText(getString(R.string.feedback_copying_route_subtitle, Integer.toString(progress[0])));
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                resultOk();
            }
        };
        task.execute();
    }

    private void updatePercent(double done, double total) {
        percent.setText(getString(R.string.feedback_downloading_route_subtitle, VojoUtil.toOneDecimal(done), VojoUtil.toOneDecimal(total)));
    }

    /**
     * Returns true for a null path. Otherwise it returns false unless the file is writable and its
     * deletion succeeds.
     */
    public boolean deleteTempFile(String target) {
    	boolean deleted = true;
        if(target!=null) {
        	deleted = false; // assume failure until the file is deleted
	        File f = new File(target);
	        if (f.canWrite()) {
	        	deleted = f.delete();
	        }
        }
        return deleted;
    }

    public void clickOnCancel(View v) {
        finished = true;
        if (downloaderTask != null) {
            // Cancels without interrupting the running task; finished is already set, so pending
            // callbacks skip their dialogs.
            downloaderTask.cancel(false);
        }
        finish();
    }

    /**
     * Passes only stage ids in the intent. A null list sends a null extra.
     */
    public static void openActivity(Activity c, String wayId, String wayName, List<Stage> selectedStages) {
        String[] stages = null;
        if (selectedStages != null) {
            stages = new String[selectedStages.size()];
            for (int i = 0; i < selectedStages.size(); i++) {
                stages[i] = selectedStages.get(i)._id;
            }
        }

        Intent i = new Intent(c, DownloadRouteActivity.class);
        i.putExtra(EXTRA_WAY_ID, wayId);
        i.putExtra(EXTRA_WAY_NAME, wayName);
        i.putExtra(EXTRA_STAGE_LIST_ID, stages);

        c.startActivity(i);
        c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
    }
}
