package es.valridor.vojo.ui.poi;

import android.location.Location;

import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.PointOfInterest;

/**
 * List entry that wraps either a poi or a friend. Each constructor sets only one of them.
 */
public class PoiHolder
{
	long distance = 0; //distance between the user and the poi
	boolean star = false; //is the poi with any promo?
	boolean loaded = false; //this poi has already been loaded from local storage
	boolean querying = false; //are we waiting to refresh the data from server;
	boolean refreshed = false; //this poi has already been loaded from server
	
	private PointOfInterest poi;
	private Friend person;
	
	public PoiHolder(PointOfInterest poi)
	{
		this.poi = poi;
		updateLocation(poi.location, poi.getDistance());
	}
	
	public PoiHolder(Friend f)
	{
		person = f;
	}
	
	public PointOfInterest getPoi()
	{
		return poi;
	}
	
	public void updateLocation(Location l, long distance)
	{
		// Only a known location with a non-negative distance updates the distance. Otherwise the
		// previous value stays, 0 initially.
		if(l!=null && distance>=0)
		{
			this.distance = distance;		
		}
	}
	
	public Friend getPerson()
	{
		return person;
	}
	
	public boolean isPoi()
	{
		return poi!=null;
	}
	
	public boolean isPerson()
	{
		return person!=null;
	}
	
	public boolean isPromo()
	{
    // A poi counts as a promo if a server refresh found promos or the poi says so. A person relies
    // only on star.
    return poi == null ? star : (star || poi.isPromo());
	}
}
