/*
 * Drives the three pages of a live tracking header (a summary, vertical rise and descent, and an
 * elevation profile) for a cycling scroll view, and refreshes only the page that is visible. The
 * scroll view asks for pages through getViewForPosition and reports the visible page through
 * onRefreshView, which stores it in currentView and pulls fresh values from the shared
 * VojoApp.trackData. Each update method checks currentView and its own inflated view, so it does
 * nothing for a hidden or not yet built page. The graph page keeps the last drawn progress and
 * stage, so it is redrawn only when one of them changes.
 */
package es.valridor.vojo.ui.tracker;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.lib.util.ui.PageControl;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.TrackSection;
import es.valridor.vojo.model.TrackingData;
import es.valridor.vojo.ui.CircularProgressBar;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.ArrayList;
import java.util.List;

public class TrackerStageViewBuilder implements CyclingScrollView.IViewBuilder {

    private LineGraphView graphView;
    private GraphViewSeries.GraphViewSeriesStyle style1;
    private GraphViewSeries.GraphViewSeriesStyle style2;
    private GraphViewSeries.GraphViewSeriesStyle style3;
    /**
     * A value of -1 forces the first graph update to draw, whatever progress holds.
     */
    private double lastProgress = -1;
    /**
     * Stage whose heights are in buffer; null means no profile has been loaded yet.
     */
    private String lastStageId;
    /**
     * Largest x key of the loaded profile, used to turn progress into an x position on the graph.
     */
    private int lastKey;
    /**
     * Profile points for the current stage, kept between redraws so the heights are only read
     * again when the stage changes.
     */
    private GraphView.GraphViewData[] buffer;

    private CircularProgressBar trackDistanceProgress;

    // The selected page number, to avoid updating UI that is not visible
    private int currentView;

    // The headers views...
    private View viewSummary;
    private View viewHeight;
    private View viewGraph;

    /** Inflater para cargar los layouts */
    private LayoutInflater inflater;

    /** Controlador de las paginas (numero de paginas) */
    private PageControl pagecontrol;

    /**
     * Page 0 is shown first, because currentView starts at 0. A null PageControl is allowed here,
     * and every page control call in this class checks for it.
     */
    public TrackerStageViewBuilder(Context context, PageControl pagecontrol) {
        this.inflater = (LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pagecontrol = pagecontrol;
        if (pagecontrol != null) {
            pagecontrol.setPageCount(3);
        }
        setCurrentPage(currentView);
    }
    
    /**
     * Drops the view, inflater and page control references. After this the update methods do
     * nothing, because their views are null, and getViewForPosition must not be called again,
     * because it needs the inflater.
     */
    public void destroy() {
        pagecontrol = null;
        viewSummary = null;
        viewHeight = null;
        viewGraph = null;
        inflater = null;
    }


    private void setCurrentPage(int currentPage) {
        if (pagecontrol != null) {
            pagecontrol.setCurrentPage(currentPage);
        }
    }

    /** Refresh tracker values */
    private void updateTrackingData(Context c ,TrackingData td) {
        // Runs only while the summary page is visible and inflated.
        if (currentView == 0 && viewSummary != null) {
            // The progress bar is looked up once and then reused on later refreshes.
            if (trackDistanceProgress == null) {
                trackDistanceProgress = (CircularProgressBar) viewSummary.findViewById(R.id.distanceProgress);
            }
            TextView trackLastSpeed = (TextView) viewSummary.findViewById(R.id.tracker_speed);
            TextView trackDistance = (TextView) viewSummary.findViewById(R.id.traker_distance);
            TextView trackSpeedAverage = (TextView) viewSummary.findViewById(R.id.tracker_average);
            TextView stageDistance = (TextView) viewSummary.findViewById(R.id.traker_stage_distance);

            stageDistance.setText(c.getString(R.string.km_with_param, VojoUtil.toKilometers(td.stageDistance)));
            TrackSection ts = td.allTrack;
            trackDistance.setText(VojoUtil.toKilometers(ts.distance));
            trackLastSpeed.setText(VojoUtil.toOneDecimal(ts.lastSpeed));
            trackSpeedAverage.setText(ts.getKh());
            // The progress double is narrowed to the float that the bar takes.
            trackDistanceProgress.setProgress(Double.valueOf(td.progress).floatValue());
        }
    }

    /** Update height tracker data */
    private void updateHeightData(Context c, TrackingData trackData) {
        if (currentView == 1 && viewHeight != null) {
            TextView rise = (TextView) viewHeight.findViewById(R.id.tracker_stage_rise);
            TextView descend = (TextView) viewHeight.findViewById(R.id.tracker_stage_descend);
            // The casts truncate, so a rise of 123.9 shows as 123.
            rise.setText(c.getResources().getString(R.string.tracker_vertical_rise_param, (int)(trackData.allTrack.rise)));
            descend.setText(c.getResources().getString(R.string.tracker_vertical_descent_param, (int) trackData.allTrack.descend));   
        }
    }

    /** Update graph */
    private void updateGraphData(Context c, TrackingData td) {
        // The graph is redrawn only when progress or the stage has changed since the last drawn value.
        if (currentView == 2 && viewGraph != null && (lastProgress != td.progress
                || lastStageId == null || !lastStageId.equals(td.stageId))) {

            // Rebuild the height buffer only when the stage changes
            if (lastStageId == null || !lastStageId.equals(td.stageId) ) {
                // If the stage is not found, lastStageId stays unchanged, so the lookup is tried
                // again on the next refresh, and any earlier buffer is kept.
                final Stage stage = Stage.find(td.stageId);
                if (stage != null) {
                    lastStageId = td.stageId;
                    buffer = new GraphView.GraphViewData[stage.slope.size()];
                    SparseIntArray h = stage.slope.getHeights();
                    // SparseIntArray returns its keys in ascending order, so buffer is sorted by x
                    // and the last key seen is the largest.
                    for (int i = 0; i < h.size(); i++) {
                        final int key = h.keyAt(i);
                        final int value = h.valueAt(i);
                        lastKey = key;
                        buffer[i] = new GraphView.GraphViewData(key, value);
                    }
                }
            }
            if (buffer != null) {
                List<GraphView.GraphViewData> gvd1 = new ArrayList<GraphView.GraphViewData>();
                List<GraphView.GraphViewData> gvd2 = new ArrayList<GraphView.GraphViewData>();
                List<GraphView.GraphViewData> gvd3 = new ArrayList<GraphView.GraphViewData>();
                lastProgress = td.progress;
                // Progress scales the last key to an x cut point. For example, progress 0.4 with a
                // last key of 50000 gives a breakPoint of 20000.
                int breakPoint = Double.valueOf(lastProgress * lastKey).intValue();
                boolean firstBreak = true;

                // Split the profile into the done part, the pending part and a marker at the current position
                for (int i = 0; i < buffer.length; i++) {
                    GraphView.GraphViewData data = buffer[i];
                    // Points at or before breakPoint go to the done series (gvd1). Points after it
                    // go to the pending series (gvd2).
                    if (data.valueX > breakPoint) {
                        // Only the first point past breakPoint adds the joining point, and never
                        // at index 0. If even the first point is past breakPoint, gvd1 and gvd3
                        // stay empty. If no point is past it, gvd2 and gvd3 stay empty.
                        if (firstBreak && i > 0) {
                            firstBreak = false;

                            GraphView.GraphViewData olddata = buffer[i - 1];
                            // The joining point is the midpoint of the two samples around the cut,
                            // not the cut itself. For example, (16000, 600) and (22000, 700) give
                            // (19000, 650), although breakPoint is 20000.
                            double deltaX = (data.valueX - olddata.valueX) / 2; 
                            double deltaY = (data.valueY - olddata.valueY) / 2;
                            
                            GraphView.GraphViewData newData = new GraphView.GraphViewData(olddata.valueX + deltaX, olddata.valueY + deltaY);
                            // A second point 0.001 away gives the marker series two points, so it
                            // can be drawn as a short, very wide line at the current position.
                            GraphView.GraphViewData pointData = new GraphView.GraphViewData(olddata.valueX + deltaX + 0.001, olddata.valueY + deltaY + 0.001);
                            gvd1.add(newData);
                            gvd2.add(newData);
                            gvd3.add(newData);
                            gvd3.add(pointData);
                        }
                        gvd2.add(data);
                    } else {
                        gvd1.add(data);
                    }
                }
                // All three series are replaced on every redraw. gvd1 and gvd2 share the joining
                // point, so the done line and the pending line meet.
                graphView.removeAllSeries();
                graphView.addSeries(new GraphViewSeries("1", style1, gvd1.toArray(new GraphView.GraphViewData[0])));
                graphView.addSeries(new GraphViewSeries("2", style2, gvd2.toArray(new GraphView.GraphViewData[0])));
                graphView.addSeries(new GraphViewSeries("3", style3, gvd3.toArray(new GraphView.GraphViewData[0])));
            }
        }
    }

    /**
     * Only the update for the visible page runs, and it always reads the shared VojoApp.trackData.
     */
    public void updateData(Context c) {
        if (currentView == 0) {
            updateTrackingData(c, VojoApp.trackData);
            updateTime(VojoApp.trackData);
        } else if (currentView == 1) {
            updateHeightData(c, VojoApp.trackData);
        } else if (currentView == 2) {
            updateGraphData(c, VojoApp.trackData);
        }

    }

    /** Update tracker time */
    public void updateTime(TrackingData td) {
        // Time fields are written only while the summary page is visible. This method is public,
        // so callers can refresh the time without touching the other fields.
        if (currentView == 0 && viewSummary != null) {
            TextView trackTime = (TextView) viewSummary.findViewById(R.id.tracker_time);
            TextView trackTimeToGo = (TextView) viewSummary.findViewById(R.id.tracker_time_to_go);
            trackTime.setText(VojoUtil.cronoTime(td.getAproxTime(), true));
            trackTimeToGo.setText(VojoUtil.cronoTime(td.getAproxTimeToGo()));
        }
    }

    @Override
    public boolean allowWrap() {
        return false;
    }

    @Override
    public int getSize() {
        return 3;
    }

    /**
     * Each call inflates a new layout and replaces the stored view for that page, so later updates
     * write into the most recently built page.
     */
    @Override
    public View getViewForPosition(Context c, int position) {
        View rootView = null;
        if (position == 0) {
            viewSummary = inflater.inflate(R.layout.include_tracker_header_1, null);
            rootView = viewSummary;

        } else if (position == 1) {
            viewHeight = inflater.inflate(R.layout.include_tracker_header_3, null);
            rootView = viewHeight;

        } else if (position == 2) {
            viewGraph = inflater.inflate(R.layout.include_tracker_header_2, null);
            // Creating the graph for a new page view also resets lastProgress, so the next graph
            // update fills it.
            initializeGraphView(c, viewGraph);
            rootView = viewGraph;
        }
        return rootView;
    }

    private void initializeGraphView(Context c, View viewGraph) {
        graphView = new LineGraphView(
                c
                , ""
                );
        // A new graph view is empty, so the next update must draw it.
        lastProgress = -1;
        Resources r = c.getResources();
        graphView.getGraphViewStyle().setGridColor(r.getColor(android.R.color.transparent));
        graphView.getGraphViewStyle().setTextSize(r.getDimension(R.dimen.font_cell_small));
        graphView.getGraphViewStyle().setVerticalLabelsColor(r.getColor(R.color.white));
        
        graphView.setShowHorizontalLabels(false);
        

        style1 = new GraphViewSeries.GraphViewSeriesStyle(r.getColor(R.color.green), 5);
        style2 = new GraphViewSeries.GraphViewSeriesStyle(r.getColor(R.color.black), 5);
        // The marker style is far wider than the two line styles, so the two-point marker series
        // shows as a dot.
        style3 = new GraphViewSeries.GraphViewSeriesStyle(r.getColor(R.color.orange), 30);
        FrameLayout fl = (FrameLayout) viewGraph.findViewById(R.id.graph_container);
        fl.addView(graphView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    @Override
    public int getCycleTime() {
        return 0;
    }

    @Override
    public void onRefreshView(Context c, int currentScreen, int totalScreens) {
        // currentView must be set first, because the page control and every update method read it.
        currentView = currentScreen;
        setCurrentPage(currentView);
        updateData(c);
    }

}
