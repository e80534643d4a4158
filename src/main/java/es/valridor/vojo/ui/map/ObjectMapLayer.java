/*
 * Map overlay that draws one shared icon at each added location, anchored at the icon's bottom
 * center, and keeps a bounding box that covers all of them. Taps are ignored. The add, draw and
 * onDestroy methods all lock the point list.
 */
package es.valridor.vojo.ui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.res.ResourcesCompat;

import es.valridor.vojo.VojoUtil;
import es.valridor.vojoapp.VojoApp;

import java.util.ArrayList;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class ObjectMapLayer extends VojoLayer {
	private ArrayList<Location> pois;
	private Drawable drawable;
	public MutableBoundingBox boundingBox;

	public ObjectMapLayer() {
		this.pois = new ArrayList<Location>();


		// When the app has a fixed location, the box starts around it, and added points extend it.
		Location l = VojoApp.getFixedLocation();
		if(l != null){
			this.boundingBox = VojoUtil.createMutableBoundingBox(l, 1000);	
		}
	}


	public void add(Context c, Location location, int resource) {
		synchronized (pois) {
			pois.add(location);

			// Every add replaces the single shared drawable, so all points are drawn with the icon
			// from the latest call.
			drawable = ResourcesCompat.getDrawable(c.getResources(), resource, c.getTheme());
		}

		if(boundingBox == null){
			boundingBox = VojoUtil.createMutableBoundingBox(location, 1000);
		}else{
			this.boundingBox.extend(location);
		}




	}


	@Override
	protected boolean onTap(double x, double y) {
		return false;
	}



	@Override
	public void draw(BoundingBox bbox, byte zoomLevel, Canvas canvas,
			Point topLeftPoint, int tileSize) {

		synchronized (pois) {
			Projection projection = new Projection();
			for (Location l : pois) {
				
				// Resolve invalid combinations of LatLng
				if(l.getLatitude() == 0 && l.getLongitude() == 0){ continue; }
				
				calculateProjection(l, zoomLevel, tileSize, projection);
				projection.x -= topLeftPoint.x;
				projection.y -= topLeftPoint.y;

				int w = drawable.getBounds().width();
				int h = drawable.getBounds().height();
				// A drawable whose bounds were never set reports width 0 and is then drawn at 40
				// by 40 pixels.
				if(w == 0){ w = 40; h = w; }

				// For example, a projected point at (100, 200) with a 40-pixel icon gives left 80
				// and top 160, so the bottom center lands on the location.
				int left = (int) (projection.x - w / 2);
				int top = (int) (projection.y - h);
				int right = left + w;
				int bottom = top + h;

				// only draw the points that are in the visible area
				if(intersect(left, top, right, bottom, 0, 0, canvas.getWidth(), canvas.getHeight())){
					canvas.drawBitmap(AndroidGraphicFactory.convertToBitmap(drawable), left, top);
				}
			}
		}


	}





	@Override
	public synchronized void onDestroy() {
		synchronized (pois) {
			pois.clear();
		}
	}

}
