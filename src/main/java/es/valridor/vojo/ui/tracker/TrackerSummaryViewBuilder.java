/*
 * Builds the two statistics pages of a finished track for a cycling scroll view. The owner must
 * call init with the values first. Each page is inflated and filled once, on first request, and
 * the cached view is returned after that. When the visible page changes, onRefreshView moves the
 * page indicator and writes the stored values into that page again.
 */
package es.valridor.vojo.ui.tracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.lib.util.ui.PageControl;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojoapp.R;

public class TrackerSummaryViewBuilder implements CyclingScrollView.IViewBuilder {

        /** Controlador de pantalla */
        private PageControl pagecontrol;

        /** Distance */
        private long distance;
        /** Time spent */
        private long time;
        /** Altitude gained */
        private double rise;
        /** Altitude descended */
        private double descend;
        /** Average speed */
        private double speed;
        /** Max altitude */
        private double maxrise;
        /** Min altitude */
        private double mindescend;
        /** Max speed */
        private double maxspeed;
        
        // The headers views...
        private View viewSummary1;
        private View viewSummary2;
        private View viewSummary3;

        /** Inflater para cargar los layouts */
        private LayoutInflater inflater;

        /**
         * pagecontrol must not be null, because it is used here and in onRefreshView without a
         * check.
         */
        public TrackerSummaryViewBuilder(Context context, PageControl pagecontrol) {
            this.inflater = (LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.pagecontrol = pagecontrol;
            pagecontrol.setPageCount(2);
        }

        /**
         * Only stores the values. Pages that are already built show the new values only when
         * onRefreshView next fills them.
         */
        public void init(long distance
                , long time
                , double rise
                , double descend
                , double maxrise
                , double mindescend
                , double speed
                , double maxspeed) {
            this.distance = distance;
            this.time = time;
            this.rise = rise;
            this.descend = descend;
            this.maxrise = maxrise;
            this.mindescend = mindescend;
            this.speed = speed;
            this.maxspeed = maxspeed;
        }

        /**
         * Page 0 shows distance in kilometres, elapsed time, and maximum and average speed, each
         * formatted through VojoUtil. It does nothing until that page has been inflated.
         */
        private void updateTrackerSummary1(Context c) {
            if (viewSummary1 != null) {
                ((TextView) viewSummary1.findViewById(R.id.traker_distance)).setText(VojoUtil.toKilometers(this.distance));
                ((TextView) viewSummary1.findViewById(R.id.tracker_time)).setText(VojoUtil.cronoTime(this.time, true));
                ((TextView) viewSummary1.findViewById(R.id.tracker_speed_max)).setText(VojoUtil.toOneDecimal(this.maxspeed));
                ((TextView) viewSummary1.findViewById(R.id.tracker_speed_average)).setText(c.getString(R.string.tracker_average_speed_param, VojoUtil.toOneDecimal(this.speed)));
            }
        }

        /**
         * Page 1 shows rise, descent, and the highest and lowest altitude, each to one decimal.
         */
        private void updateTrackerSummary2(Context c) {
            if (viewSummary2 != null) {
                ((TextView) viewSummary2.findViewById(R.id.tracker_stage_rise)).setText(VojoUtil.toOneDecimal(this.rise));
                ((TextView) viewSummary2.findViewById(R.id.tracker_stage_descend)).setText(VojoUtil.toOneDecimal(this.descend));
                ((TextView) viewSummary2.findViewById(R.id.tracker_stage_rise_max)).setText(c.getString(R.string.tracker_max_altitude_param, VojoUtil.toOneDecimal(this.maxrise)));
                ((TextView) viewSummary2.findViewById(R.id.tracker_stage_descend_min)).setText(c.getString(R.string.tracker_max_altitude_param, VojoUtil.toOneDecimal(this.mindescend)));
            }
        }

        private void updateTrackerSummary3(Context c) {
        }

        @Override
        public boolean allowWrap() {
            return false;
        }

        @Override
        public int getSize() {
            return 2;
        }

        /**
         * Each page is inflated and filled only the first time it is requested. Later calls return
         * the same view without filling it again.
         */
        @Override
        public View getViewForPosition(Context c, int position) {
            View rootView = null;
            if (position == 0) {
                if (viewSummary1 == null ) {
                    viewSummary1 = inflater.inflate(R.layout.include_tracker_summary_1, null);
                    updateTrackerSummary1(c);
                }
                rootView = viewSummary1;
            } else if (position == 1) {
                if (viewSummary2 == null ) {
                    viewSummary2 = inflater.inflate(R.layout.include_tracker_summary_2, null);
                    updateTrackerSummary2(c);
                }
                rootView = viewSummary2;
            } else if (position == 2) {
                if (viewSummary3 == null ) {
                    viewSummary3 = inflater.inflate(R.layout.include_tracker_summary_3, null);
                    updateTrackerSummary3(c);
                }
                rootView = viewSummary3;
            }
            return rootView;
        }

        @Override
        public int getCycleTime() {
            return 0;
        }

        /**
         * The indicator moves first, and then only the visible page's fields are written again
         * from the stored values.
         */
        @Override
        public void onRefreshView(Context c, int currentScreen, int totalScreens) {
            pagecontrol.setCurrentPage(currentScreen);
            switch (currentScreen) {
            case 0: 
                updateTrackerSummary1(c);
                break;
            case 1: 
                updateTrackerSummary2(c);
                break;
            case 2: 
                updateTrackerSummary3(c);
                break;
                
            }
        }

    }
