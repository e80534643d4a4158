/*
 * Map layer that draws one marker per friend location, showing the friend's rounded avatar once it
 * is loaded and a default people icon until then. update either renames an existing entry matched
 * by Friend.equals, or adds a new location and starts its avatar load through ImageCache.
 * onImageLoaded stores the converted avatar keyed by friend _id, notifies the listener and
 * requests a redraw. draw projects each location to canvas pixels, moves markers that collide with
 * ones already placed, and records their bounds, which onTap uses to open a FriendMapDialog for
 * the first hit. onDestroy sets a destroyed flag and clears the collections; the update, tap, draw
 * and image callbacks check that flag first.
 */
package es.valridor.vojo.mapsforge;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import es.valridor.lib.graphics.TBitmap;
import es.valridor.lib.util.ImageCache;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.FriendLocation;
import es.valridor.vojo.ui.map.MutableBoundingBox;
import es.valridor.vojo.ui.map.VojoLayer;
import es.valridor.vojo.ui.tracker.FriendMapDialog;
import es.valridor.vojoapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.MapsForge;
import org.mapsforge.map.android.graphics.TIMatrix;

public class FriendsMapLayer extends VojoLayer implements ImageCache.IImageLoaded
{
	/**
	 * Scratch projection reused for every friend in draw, so anything stored from it must be
	 * copied.
	 */
	VojoLayer.Projection projection;
	private Context c;
	private ArrayList<FriendLocation> friends;
	/**
	 * Avatar bitmaps keyed by friend _id; a friend without one is drawn with defaultBitmap.
	 */
	private Map<String, Bitmap> bitmaps;
	private Bitmap defaultBitmap;
	private boolean destroyed = false;
	/**
	 * Side length of every marker in pixels, taken from the default icon height; avatars are
	 * scaled to it.
	 */
	private int bitmapSize;
	/**
	 * An eighth of the marker size, for example 64 gives 8, added around each marker's bounds.
	 */
	private int bitmapMargin;
	/**
	 * Distance passed to recalculatePosition when markers collide.
	 */
	private int relocationDelta;
	private LoadFriendImageListener listener;

/////////////////////////////////////////////////////
    // Classes
/////////////////////////////////////////////////////
	public interface LoadFriendImageListener
	{
		public void onLoadFriendImage( String id);
	}

/////////////////////////////////////////////////////
    // Public methods
/////////////////////////////////////////////////////
	public FriendsMapLayer( Context c)
	{
		projection = new VojoLayer.Projection();
		this.c = c;
		friends = new ArrayList<FriendLocation>();
		bitmaps = new HashMap<String, Bitmap>();

		//Create marker
		defaultBitmap = getDefaultBitmap( c);
		// getDefaultBitmap must run first, because these sizes come from its result.
		bitmapSize = defaultBitmap.getHeight();
		bitmapMargin = defaultBitmap.getHeight()/8;
		relocationDelta = c.getResources().getDimensionPixelOffset( R.dimen.map_relocation_size);
	}

	public FriendLocation update ( Context c, Friend friend)
	{
		if( destroyed ) return null;
		FriendLocation friendLocation = null;

		for( FriendLocation fl : friends)
		{
			// Matched by Friend.equals; only the name is copied, and the stored location stays as
			// it was.
			if( fl.friend.equals( friend))
			{
				friendLocation = fl;
				break;
			}
		}

		if( friendLocation != null)
			friendLocation.friend.name = friend.name;

		return friendLocation;
	}

	public FriendLocation update( Context c, Friend friend, double lat,
			double lng, long ts)
	{
		FriendLocation friendLocation;
		if( destroyed)
			friendLocation = new FriendLocation( friend, lat, lng, ts);
		else
		{
			friendLocation = update( c, friend);
			if( friendLocation != null)
				//Recorrer la lista buscando mismo _id. Si existe modificar los datos
				friendLocation.updateLocation( lat, lng, ts);
			else
			{				
				friendLocation = new FriendLocation( friend, lat, lng, ts);
				// Locked on the list itself, because draw and onDestroy lock the same object.
				synchronized( friends) {
					friends.add( friendLocation);
				}
				loadBitmap( friendLocation);
			}
		}
		return friendLocation;
	}

	@Override
	protected void onRemove() {
		super.onRemove();
	}

	/**
	 * El bitmap es sacado del cache. Si no está en el cache se descarga y se asocia al friend
	 * @param f
	 */
	private void loadBitmap( FriendLocation f)
	{
		if( destroyed)
			return;
		String remoteUrl = f.friend.avatarURL();
		ImageCache cache = ImageCache.getInstance();
		// On a cache miss, loadImage is given this layer and the friend _id, which comes back as
		// rimg.oid for use as the map key.
		android.graphics.Bitmap bitmap = cache.getBitmap( remoteUrl, "");
		if( bitmap != null)
		{
			// Draw round avatar
			android.graphics.Bitmap roundBitmap = TBitmap.getRoundedCornerBitmap( bitmap, bitmap.getWidth() );
			Bitmap mfBitmap = MapsForge.toBitmap( roundBitmap);
			this.bitmaps.put( f.friend._id, mfBitmap);
		}
		else
			cache.loadImage( this, remoteUrl, f.friend._id);
	}

	/**
	 * Returns a default marker
	 * @param c
	 * @return Bitmap
	 */
	private Bitmap getDefaultBitmap( Context c)
	{
		// Built lazily; the constructor calls this while defaultBitmap is still null.
		if( defaultBitmap == null) {
			Drawable d = ResourcesCompat.getDrawable( c.getResources(), R.drawable.poi_people_x1, c.getTheme());
			defaultBitmap = AndroidGraphicFactory.convertToBitmap( d);
		}
		return defaultBitmap;
	}

	public BoundingBox getBoundingBox()
	{
		// Starts from the first location and extends with each one after it.
		MutableBoundingBox mbb = null;
		for( FriendLocation f : friends)
		{
			if( mbb == null)
				mbb = new MutableBoundingBox( f.latitude, f.longitude, f.latitude, f.longitude);
			else
				mbb.extend( f.latitude, f.longitude);
		}
		return mbb.getBoundingBox( 250);
	}

	public void setLoadFriendImageListener( LoadFriendImageListener listener)
	{
		this.listener = listener;
	}

	@SuppressWarnings("unused")
	public void removeFriendImageListener()
	{
		this.listener = null;
	}


	@Override
	public synchronized void onDestroy() 
	{
		// Set first so that image callbacks or taps arriving later return early.
		destroyed = true;
		c = null;
		// A local reference keeps the lock on the same list that draw may be holding.
		ArrayList<FriendLocation> list = friends;
		if( list != null)
			synchronized( list) {
				list.clear();
			}
		friends = null;
		if( bitmaps != null)
			bitmaps.clear();
		bitmaps = null;
	}

	/////////////////////////////////////////////////////
    // From IImageLoaded
    /////////////////////////////////////////////////////
	@Override
	public boolean onImageLoaded( ImageCache.RemoteImage rimg) 
	{
		if( destroyed)
			return false;

		// A null bitmap or a height of -1 is treated as a failed load; the avatar stays default.
		if( rimg.bitmap == null || rimg.bitmap.getHeight() == -1)
			return true;

		// Draw round avatar
		android.graphics.Bitmap rounded = TBitmap.getRoundedCornerBitmap( rimg.bitmap, rimg.bitmap.getWidth() );
		Bitmap mfBitmap = MapsForge.toBitmap( rounded);
		this.bitmaps.put( rimg.oid, mfBitmap);
		if( listener != null)
			listener.onLoadFriendImage( rimg.oid);

		requestRedraw();
		return true;
	}

	@Override
	protected boolean onTap( double x, double y)
	{
		if( destroyed)
			return false;

		//Paso al layer. Revisar si intersecta con los bitmaps de los friends
		Iterator<FriendLocation> iterator = friends.iterator();
		FriendLocation f;
		while( iterator.hasNext())
		{
			f = iterator.next();
			if( f.intersect( (int)x, (int)y))
			{
				FriendMapDialog dialog = new FriendMapDialog( c);
				dialog.setFriendLocation( f);
				dialog.show();
				break;
			}
		}
		// Always returns false, even after opening a dialog.
		return false;
	}

	@Override
	public void draw( BoundingBox bbox, byte zoomLevel,
			Canvas canvas, Point topLeftPoint, int tileSize) 
	{
		if( destroyed)
			return;
		// A local copy, so onDestroy nulling the field cannot break the loop.
		ArrayList<FriendLocation> list = friends;
		if( list == null)
			return;
		synchronized( list)
		{
			ArrayList<VojoLayer.Projection> positions = new ArrayList<VojoLayer.Projection>();
			for( FriendLocation f : list)
			{
				// Invalid coordinates.
				if( f.latitude == 0 && f.longitude == 0)
					continue;
				calculateProjection( f.latitude, f.longitude, zoomLevel, tileSize, projection);
				// Converts world pixels to canvas-relative pixels, then shifts so the marker is
				// centred on the point.
				projection.x -= topLeftPoint.x;
				projection.y -= topLeftPoint.y;

				projection.x -= bitmapSize/2;
				projection.y -= bitmapSize/2;

				//Check if it intersects with another Projection
				for( VojoLayer.Projection p : positions)
				{
					// Compares against markers already placed this pass, stopping at the first
					// whose recalculatePosition returns true.
					if( p.recalculatePosition( projection, relocationDelta))
						break;
				}
					
				Bitmap bitmap = bitmaps.get( f.friend._id);
				if( bitmap == null)
					bitmap = defaultBitmap;
				//Check if all the bitmap is inside the canvas. If not do not draw.
				int left = (int)(projection.x - bitmapMargin);
				int top = (int)(projection.y - bitmapMargin);
				int right = (int)(projection.x + bitmapSize + bitmapMargin);
				int bottom = (int)(projection.y + bitmapSize + bitmapMargin);
				
				// Draws only when these bounds intersect the canvas rectangle; otherwise the
				// bounds are cleared so taps miss.
				if( intersect(0, 0, canvas.getWidth(), canvas.getHeight(), left, top, right, bottom))
				{
					// A copy is stored, because projection is overwritten for the next friend.
					positions.add( new VojoLayer.Projection( projection)); // Add to valid positions
					f.setBounds( left, top, right, bottom);
					// For example, a 128-pixel avatar with a marker size of 64 scales by 0.5.
					float scaleWidth = (float) bitmapSize / bitmap.getWidth();
					float scaleHeight = (float) bitmapSize / bitmap.getHeight();
	
					TIMatrix matrix = new TIMatrix();
					matrix.scale(scaleWidth, scaleHeight);
					matrix.postTranslate( (float)projection.x, (float) projection.y);
					canvas.drawBitmap( bitmap, matrix);
				}
				else // the marker is outside the canvas
				{
					f.clearXY();
				}
			}
			positions.clear();
		}
	}
}
