package es.valridor.vojo.mapsforge;

import android.location.Location;

/**
 * Interface definition for map position observers.
 */
public interface OnMapPositionListener {

    /**
     * Called when a new location has been received.
     */
    void onNewPosition(Location where);
}
