/*
 * Map overlay for points of interest. Each visible POI is drawn with its category icon, scaled to
 * the default POI icon size. The screen rectangle it takes, padded by a margin, is stored on the
 * POI so a tap can find it and open a PoiDialog. POIs hidden by isVisible or lying off-screen have
 * their stored position cleared, so only what the last draw showed can be tapped. Additions,
 * drawing and destruction all lock the list.
 */
package es.valridor.vojo.ui.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.res.ResourcesCompat;

import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.ui.poi.PoiDialog;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.ArrayList;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.TIMatrix;

public class PoisMapLayer extends VojoLayer {
	private ArrayList<PointOfInterest> pois;
	public MutableBoundingBox boundingBox;
	private Projection projection = new Projection();


	private Context c;
	private int bitmapWidth;
	private int bitmapHeight;
	private int bitmapMargin;

	public PoisMapLayer(Activity c) {
		this((Context) c);
	}

	public PoisMapLayer(Context c) {
		this.c = c;

		this.pois = new ArrayList<PointOfInterest>();

		// The default icon is decoded only to fix a common size; an icon 64 pixels tall gives a
		// tap margin of 8 pixels.
		Bitmap defaultBitmap = BitmapFactory.decodeResource(c.getResources(),
				R.drawable.poi_poi_ico);

		bitmapWidth = defaultBitmap.getWidth();
		bitmapHeight = defaultBitmap.getHeight();
		bitmapMargin = bitmapHeight / 8;

		Location l = VojoApp.getFixedLocation();
		if(l != null){
			this.boundingBox = VojoUtil.createMutableBoundingBox(l, 1000);			
		}
	}

	public void add(PointOfInterest p) {
		synchronized (pois) {
			pois.add(p);
			if(this.boundingBox == null){
				boundingBox = VojoUtil.createMutableBoundingBox(p.location, 1000);	
			}else{
				boundingBox.extend(p.location);
			}
		}
	}
	
	/**
	 * Hook that shows every category; a subclass can filter by category id, and both draw and
	 * onTap consult it.
	 */
	protected boolean isVisible(int poiId){
		return true;
	}
	
	protected void showDialog(PointOfInterest poi) {
		// The dialog needs an Activity, so a plain Context, or the null left by onDestroy, opens
		// nothing.
		if (c instanceof Activity) {
			PoiDialog d = new PoiDialog((Activity) c);
			d.setPoi(poi);
			d.show();
		}
	}

	@Override
	protected boolean onTap(double x, double y) {

		// Only the first POI whose stored rectangle contains the tap opens a dialog, and the tap
		// is always reported as not handled.
		synchronized (pois) {
			for (PointOfInterest p : pois) {
				if (p.intersect((int) x, (int) y) && isVisible(p.categoryId)) {
					showDialog(p);
					break;
				}
			}
		}

		return false;
	}

	@Override
	public void draw(BoundingBox bbox, byte zoomLevel, Canvas canvas,
			Point topLeftPoint, int tileSize) {

		synchronized (pois) {

			for (PointOfInterest p : pois) {
				
				if(!isVisible(p.categoryId)){
					p.clearXY(); // Considerado como si no se hubiera dibujado
					continue;
				}

				// Resolve invalid combinations of LatLng
				if (p.location.getLatitude() == 0
						&& p.location.getLongitude() == 0) {
					continue;
				}
				calculateProjection(p.location, zoomLevel, tileSize, projection);
				projection.x -= topLeftPoint.x;
				projection.y -= topLeftPoint.y;

				// Moves the origin so that the icon's bottom center sits on the location.
				projection.x -= bitmapWidth / 2;
				projection.y -= bitmapHeight;

				Drawable drawable = ResourcesCompat.getDrawable(
						c.getResources(),
						p.getCategoryResource(),
						c.getTheme()
						);

				int left = (int) (projection.x - bitmapMargin);
				int top = (int) (projection.y - bitmapMargin);
				int right = (int) (projection.x + bitmapWidth + bitmapMargin);
				int bottom = (int) (projection.y + bitmapHeight + bitmapMargin);

				// only draw the points that are in the visible area
				if (intersect(left, top, right, bottom, 0, 0,
						canvas.getWidth(), canvas.getHeight())) {

					p.setBounds(left, top, right, bottom);
					org.mapsforge.core.graphics.Bitmap bitmap = AndroidGraphicFactory
							.convertToBitmap(drawable);

					// These factors scale each category bitmap to the default size; for example, a
					// 128-pixel bitmap against a 64-pixel default gives 0.5.
					float scaleWidth = ((float) bitmapWidth / bitmap.getWidth());
					float scaleHeight = ((float) bitmapHeight / bitmap
							.getHeight());

					TIMatrix matrix = new TIMatrix();
					matrix.scale(scaleWidth, scaleHeight);
					matrix.postTranslate((float) projection.x,
							(float) projection.y);

					canvas.drawBitmap(bitmap, matrix);

				} else {
					p.clearXY(); // Considerado como si no se hubiera dibujado
				}

			}
		}

	}

	@Override
	public synchronized void onDestroy() {
		synchronized (pois) {
			pois.clear();
			// Dropping the context means the layer no longer holds the activity, and showDialog
			// opens nothing afterwards.
			c = null;
		}
	}

}
