/*
 * Supplies each stage's encoded path as a polyline to draw, in list order, with the map UI
 * enabled, no centering and no markers, whatever the mode.
 */
package es.valridor.vojo.ui.map;

import es.valridor.vojo.model.Stage;

import java.util.List;

import org.mapsforge.map.layer.overlay.Marker;

public class MultipleStageMapConfigurator implements IMapConfigurator {

	private String[] polylines;

	public MultipleStageMapConfigurator(List<Stage> stages){
		// A null or empty list yields an empty array rather than null.
		if(stages == null || stages.isEmpty()){
			polylines = new String[0];
			return;
		}
		polylines = new String[stages.size()];
		int i=0;
		for(Stage s: stages){
			polylines[i++] = s.bbpolyline.path;
		}
	}
	
	@Override
	public String[] getPolyline(int configuratorMode) {
		return polylines;
	}

	@Override
	public boolean isMapUIEnabled(int configuratorMode) {
		return true;
	}

	@Override
	public boolean centerOnMap() {
		return false;
	}

	@Override
	public Marker[] getMarkers(int configuratorMode) {
		return null;
	}

	
}
