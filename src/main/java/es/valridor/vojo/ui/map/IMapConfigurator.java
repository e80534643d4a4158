/*
 * Supplies, per mode, the encoded polylines, markers and UI options a map screen displays.
 */
package es.valridor.vojo.ui.map;

import org.mapsforge.map.layer.overlay.Marker;

public interface IMapConfigurator {
	public String[] getPolyline(int configuratorMode);
	public boolean isMapUIEnabled(int configuratorMode);
	boolean centerOnMap();
	public Marker[] getMarkers(int configuratorMode);
	
}
