/*
 * Carries one step between two location fixes: elapsed time, distance rounded to a whole number,
 * altitude change and speed.
 */
package es.valridor.vojo.model;

public class TrackValues {
    public long time;
    public long distance;
    public double altitude;
    public double speed;

    public TrackValues(long time, float distance, double altitude, float speed) {
        this.time = time;
        this.distance = Math.round(distance);
        this.altitude = altitude;
        this.speed = speed;
    }
}
