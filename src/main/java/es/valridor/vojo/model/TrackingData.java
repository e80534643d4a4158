/*
 * Turns a stream of location fixes into progress on one trip stage. update filters each fix by
 * accuracy, clock order, minimum movement and far jumps. It feeds each step that passes to
 * allTrack, which totals the whole stage, and to ts, which is replaced by a fresh 10,000 m section
 * when full. It then recomputes time to go and progress and broadcasts. start, pause, resume and
 * finish switch the paused flag, keep lastUpdateTime in step with allTrack.time, start
 * PositionUpdaterService and save the object through VojoPrefs, while the getAprox methods add the
 * time since the last accepted fix.
 */
package es.valridor.vojo.model;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import es.valridor.lib.location.TLocation;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.services.PositionUpdaterService;

public class TrackingData {
    private static final String TAG = TrackingData.class.getName();

    public static final String INTENT_BROADCAST_ACTION_TRACK_UPDATED = "TrackingData.bc.a.track.updated";

    /**
     * Distances are metres as returned by Location.distanceTo; MIN_DELTA_METERS is also the
     * confirmation radius for far jumps.
     */
    private static final double MIN_DELTA_METERS = 75.0f;
    private static final double MIN_ACCURACY = 100.0f;
    private static final double MIN_KMH_CALCUL = 2.5;
    private static final double FARAWAY_LOCATION = 1000.0f;

    /**
     * Previous accepted fix; while it is invalid, the next update only records the new fix.
     */
    public Location lastLocation;
    /**
     * Candidate fix after a jump of more than FARAWAY_LOCATION, waiting for confirmation.
     */
    public Location farAwayLocation = null;
    /**
     * Wall-clock ms of the last accepted fix or resume; 0 while paused.
     */
    public long lastUpdateTime;
    public long stageDistance;
    public double progress;
    private long timetogo;
    private boolean paused=false;
    public String tripId;
    public String stageId;
    /**
     * allTrack has no section limit and totals the stage; ts is the current fixed-length section.
     */
    public TrackSection allTrack;
    public TrackSection ts;
    private TripStage currentTripStage;

    public TrackingData() {
        lastLocation = new Location("TD");
        allTrack = new TrackSection("","",0);
        ts = new TrackSection("", "");
    }

    public TripStage getCurrentTripStage(Context ctx) {
        if(currentTripStage==null) {
            currentTripStage = TripStage.findByTripAndStageId(VojoPrefs.getTripId(ctx), stageId);
        }
        return currentTripStage;
    }

    public String getTripId(Context ctx) {
        if(TextUtils.isEmpty(tripId)) {
            tripId = VojoPrefs.getTripId(ctx);
        }
        return tripId;
    }


    /**
     * Steps run in order: seed lastLocation, drop inaccurate or out-of-order fixes, drop moves
     * under 75 m and hold back far jumps. While paused it only moves lastLocation, so no distance
     * is credited after resume.
     */
    public void update(Context context, Location loc) {
        if(!TLocation.isValid(lastLocation)) {
            lastLocation.set(loc);
            return;
        }
        if(loc.getAccuracy()>MIN_ACCURACY) {
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastUpdateTime;
        if(elapsed<0) {
            TLog.d(TAG, "Discard location because time_delta ="+elapsed);
            return;
        }

        if(loc.getAccuracy()>MIN_ACCURACY) {
            TLog.d(TAG, "Discard location because accuracy "+loc.getAccuracy()+" < "+MIN_ACCURACY);
            return;
        }

        float distance = loc.distanceTo(this.lastLocation);
        if(distance < MIN_DELTA_METERS) {
            TLog.d(TAG, "Discard location because accuracy "+distance+" < "+MIN_DELTA_METERS);
            return;
        }

        if(isFarawayLocation(loc, distance)) { // A far jump is ignored until a nearby fix confirms it
            return;
        }

        if(this.paused) {
            this.lastLocation.set(loc);
            return;
        }
        this.lastUpdateTime = now;
        double alti = loc.getAltitude()-this.lastLocation.getAltitude();
        TrackValues section = new TrackValues(elapsed, distance, alti, loc.getSpeed()*3.6f); // m/s to km/h

        // allTrack must get the step before ts, because a full ts reduces section in place through
        // crop.
        allTrack.update(section);
        // When the section is full, the old object gets the current ids and is replaced; it is not
        // saved here.
        if(ts.update(section)) {
            ts.tripId= this.tripId;
            ts.stageId= this.stageId;
            ts = new TrackSection(tripId, stageId);
        }
        calculateTimeToGo();
        calculateProgress();
        this.lastLocation.set(loc);
        broadcast(context);
    }

    public void refresh() {
        if(!paused) {
            allTrack.refreshSpeedValues();
        }
    }

    /**
     * A fix more than 1000 m away is held as a candidate and rejected; a second far fix within 75
     * m of the candidate is accepted. Example: a fix 1500 m away is stored, and the next one at
     * 1520 m, 20 m from the candidate, passes.
     */
    private boolean isFarawayLocation(Location loc, float distance) {
        if(distance>FARAWAY_LOCATION) {
            if(farAwayLocation==null) {
                farAwayLocation = loc;
                return true;
            }
            if(farAwayLocation.distanceTo(loc)>MIN_DELTA_METERS) {
                farAwayLocation.set(loc);
                return true;
            } else {
                farAwayLocation = null;
                return false;
            }
        } else {
            farAwayLocation = null;
            return false;
        }
    }


    /**
     * Divides the remaining metres by the average speed, floored at 2.5 km/h, and gives ms.
     * Example: a 10000 m stage with 4000 m done at 18 km/h (5 m/s) gives 1200 s, or 1,200,000 ms.
     * Overshooting the stage or being paused gives 0.
     */
    public long calculateTimeToGo() {
        timetogo = 0;
        if(isRunning()) {
            if ( stageDistance > 0 ) {
                double speedNeeded = 0.6944444444444444; // 2.5 km/h in m/s
                double speed = Math.max(allTrack.speed/3.6, speedNeeded); // km/h to m/s
                double dis = stageDistance - allTrack.distance;
                timetogo = Math.max(Math.round(dis/speed),0)*1000;
            }
        }
        return timetogo;
    }

    /**
     * Fraction of stageDistance covered; 0 when paused or when the stage has no length, and above
     * 1 once the track passes the stage length.
     */
    public double calculateProgress() {
        progress=0;
        if(isRunning()) {
            if ( stageDistance > 0 ) {
                progress=Double.valueOf( allTrack.distance )/Double.valueOf( stageDistance );
                TLog.d(TAG, ".. m progress "+allTrack.distance+"/"+ stageDistance+"="+progress);
            }
        }
        return progress;
    }

    /**
     * Counts down from the last computed value by the time since the last fix, never below 0.
     */
    public long getAproxTimeToGo() {
        long ttg = timetogo;
        if(isRunning()) {
            if(lastUpdateTime>0) {
                long lastTime = System.currentTimeMillis() - lastUpdateTime;
                ttg-=lastTime;
            }
        }
        return Math.max(ttg,0);
    }

    public long getAproxTime() {
        long t = allTrack.time;
        if(isRunning()) {
            if(lastUpdateTime>0) {
                long lastTime = System.currentTimeMillis() - lastUpdateTime;
                t+=lastTime;
            }
        }
        return t;
    }

    /**
     * A stage in progress is finished first; resume then sets lastUpdateTime, so the first step's
     * elapsed time starts now.
     */
    public void start(Context context, TripStage ts) {
        if(!TextUtils.isEmpty(this.stageId)) {
            finish(context);
        }
        allTrack.init(ts);
        this.tripId = ts.tripId;
        this.stageId = ts.stageId;
        this.stageDistance = ts.stageDistance;
        this.currentTripStage = ts;
        ts.updateStatus(TripStage.STATUS_IN_PROGRESS);
        resume(context, false);
    }


    public void pause(Context context) {
        pause(context, false);
    }


    public void resume(Context context) {
        resume(context, false);
    }


    /**
     * keeptime true leaves lastUpdateTime and allTrack.time as restored, adding nothing for the
     * time in between.
     */
    public void recoverStatusFromPrefs(Context context, boolean running) {
        if(running) {
            resume(context, true);
        } else {
            pause(context, true);
        }
    }

    /**
     * Unless keeptime is set, adds the time since the last fix to allTrack.time, then zeroes
     * lastUpdateTime so the getAprox methods stop adding time.
     */
    private void pause(Context context, boolean keeptime) {
        allTrack.lastSpeed = 0;
        paused=true;
        if(!keeptime && lastUpdateTime>0) {
            long lastTime = System.currentTimeMillis() - lastUpdateTime;
            allTrack.time += lastTime;
        }
        lastUpdateTime = 0;
        PositionUpdaterService.startService(context, "action_start");
        VojoPrefs.saveTrackingData(context, TrackingData.this);
    }

    /**
     * Without a stage, the object stays paused.
     */
    private void resume(Context context, boolean keeptime) {
        if(isStarted()) {
            paused=false;
        } else {
            paused=true;
        }
        if(!keeptime) {
            lastUpdateTime=System.currentTimeMillis();
        }
        PositionUpdaterService.startService(context, "action_start_high");
        VojoPrefs.saveTrackingData(context, TrackingData.this);
    }

    /**
     * Failures while marking the stage done, including no stage being found, are ignored.
     */
    public void finish(Context context) {
        if(isStarted()) {
            TripStage t = getCurrentTripStage(context);
            try {
                t.updateStatus(TripStage.STATUS_DONE);
            } catch (Exception e) {
                //Can't finish previous trip
            }
        }
        // pause saves the current values to prefs before clear resets them. The cleared state is
        // then saved as well.
        pause(context);
        clear();
        VojoPrefs.saveTrackingData(context, TrackingData.this);
    }

    public boolean isStarted() {
        return !TextUtils.isEmpty(this.stageId);
    }

    public boolean isRunning() {
        return !paused;
    }


    /**
     * tripId is kept, so getTripId keeps returning it.
     */
    public void clear() {
        lastUpdateTime=0;
        allTrack.clear();
        ts.clear();
        paused = true;
        this.stageId = "";
        stageDistance = 0;
        timetogo = 0;
        currentTripStage = null;
    }

    public static void broadcast(Context ctx) {
        Intent in = new Intent(INTENT_BROADCAST_ACTION_TRACK_UPDATED);
        ctx.sendBroadcast(in);
    }

    /**
     * Recomputes the derived speeds, time to go and progress from the stored totals.
     */
    public void init() {
        allTrack.init();
        ts.init();
        calculateTimeToGo();
        calculateProgress();
    }
}
