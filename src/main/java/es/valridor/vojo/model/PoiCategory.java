/*
 * Defines a fixed set of point-of-interest categories, each holding Android drawable and string
 * resource ids, and offers static lookups over them. Each constant registers itself, during class
 * initialization, in a TreeMap keyed by its display order. That map drives getCategory and getAll.
 * The two switch-based helpers map a category id straight to drawables without touching that map.
 * getCategoryName reads names from the Category table through DatabaseHelper and caches them in a
 * static map.
 */
package es.valridor.vojo.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import es.valridor.vojo.db.DatabaseHelper;
import es.valridor.vojoapp.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PoiCategory {
	final static private String TAG = PoiCategory.class.toString();

	/**
	 * Keyed by the constructor's order argument, not by id. It must be declared before the
	 * constants: static fields initialize top to bottom, so each constructor call puts into this
	 * map, which would still be null if it came later.
	 */
	private static TreeMap<Integer, PoiCategory> list = new TreeMap<Integer, PoiCategory>();
	/**
	 * The last argument is the display order, so OFFER sorts second and FRIEND first. Each order
	 * value is distinct; a duplicate would replace the earlier entry in the map.
	 */
	public static final PoiCategory OFFER = new PoiCategory(11, R.drawable.poi_ofertas_menu, R.drawable.poi_ofertas_menu, R.drawable.poi_ofertas_menu, R.drawable.poi_ofertas_menu, R.string.poi_menu_offer, 2);
	public static final PoiCategory FRIEND = new PoiCategory(12, R.drawable.poi_people_x3, R.drawable.poi_people_x3, R.drawable.poi_people_x3, R.drawable.poi_people_x3, R.string.poi_menu_friend, 1);
	public static final PoiCategory POI = new PoiCategory(13, R.drawable.poi_poi_menu, R.drawable.poi_poi_c_1, R.drawable.poi_poi_sqr, R.drawable.poi_poi_menu, R.string.poi_menu_poi, 3);
	public static final PoiCategory HOTEL = new PoiCategory(14, R.drawable.poi_hotel_menu, R.drawable.poi_hotel_c_1,R.drawable.poi_hotel_sqr, R.drawable.poi_hotel_menu, R.string.poi_menu_hotel, 12);
	public static final PoiCategory HOSTEL = new PoiCategory(15, R.drawable.poi_hostel_menu, R.drawable.poi_hostel_c_1,R.drawable.poi_hostel_sqr, R.drawable.poi_hostel_menu, R.string.poi_menu_hostel, 13);
	public static final PoiCategory ENTERTAINMENT = new PoiCategory(16, R.drawable.poi_entertainment_menu, R.drawable.poi_entertainment_c_1,R.drawable.poi_entertainment_sqr, R.drawable.poi_entertainment_menu, R.string.poi_menu_entertainment, 10);
	public static final PoiCategory BAR = new PoiCategory(17, R.drawable.poi_bar_menu, R.drawable.poi_bar_c_1,R.drawable.poi_bar_sqr, R.drawable.poi_bar_menu, R.string.poi_menu_bar, 4);
	public static final PoiCategory FARMACY = new PoiCategory(18, R.drawable.poi_farmacy_menu, R.drawable.poi_farmacy_c_1,R.drawable.poi_farmacy_sqr, R.drawable.poi_farmacy_menu, R.string.poi_menu_farmacy, 14);
	public static final PoiCategory NIGHTLIFE = new PoiCategory(19, R.drawable.poi_nightlife_menu, R.drawable.poi_nightlife_c_1,R.drawable.poi_nightlife_sqr, R.drawable.poi_nightlife_menu, R.string.poi_menu_nightlife, 11);
	public static final PoiCategory SHOP = new PoiCategory(20, R.drawable.poi_shop_menu, R.drawable.poi_shop_c_1,R.drawable.poi_shop_sqr, R.drawable.poi_shop_menu, R.string.poi_menu_shop, 5);
	public static final PoiCategory HEALTHCARE = new PoiCategory(21, R.drawable.poi_healthcare_menu, R.drawable.poi_healthcare_c_1,R.drawable.poi_healthcare_sqr, R.drawable.poi_healthcare_menu, R.string.poi_menu_healthcare, 6);
	public static final PoiCategory PROFESSIONAL = new PoiCategory(22, R.drawable.poi_professional_menu, R.drawable.poi_professional_c_1,R.drawable.poi_professional_sqr, R.drawable.poi_professional_menu, R.string.poi_menu_professional, 8);
	public static final PoiCategory TRANSPORT = new PoiCategory(23, R.drawable.poi_transport_menu, R.drawable.poi_transport_c_1,R.drawable.poi_transport_sqr, R.drawable.poi_transport_menu, R.string.poi_menu_transport, 15);
	public static final PoiCategory PUBLIC = new PoiCategory(24, R.drawable.poi_public_menu, R.drawable.poi_public_c_1,R.drawable.poi_public_sqr, R.drawable.poi_public_menu, R.string.poi_menu_public, 9);
	public static final PoiCategory TOURISM = new PoiCategory(25, R.drawable.poi_tourism_menu, R.drawable.poi_tourism_c_1,R.drawable.poi_tourism_sqr, R.drawable.poi_tourism_menu, R.string.poi_menu_tourism, 7);
	
	/**
	 * Cache of category names read by getCategoryName, keyed by the database _id string. It fills
	 * lazily and is never cleared.
	 */
	private static Map<String, String> categories = new HashMap<String, String>();
	/**
	 * The resource fields hold R.drawable ids, and name holds an R.string id, not text.
	 */
	public int id;
	public int resourceNav;
	public int resourceNavDes;
	public int resourceSqr;
	public int resourceFilter;
	public int name;

	/**
	 * The arguments map in sequence to resourceNav, resourceNavDes, resourceSqr, resourceFilter,
	 * name and the order key. Order is used only for registration and is not stored on the
	 * instance.
	 */
	private PoiCategory(int id, int resource, int resourceDes, int resourcesqr, final int resourceFilter, int name, int order) {
		this.id = id;
		this.resourceNav = resource;
		this.resourceNavDes = resourceDes;
		this.resourceSqr = resourcesqr;
		this.resourceFilter = resourceFilter;
		this.name = name;
		// A category built with id 30 is created but left out of the ordered map, so getCategory
		// and getAll never return it.
		if (id != 30) {
			list.put(order, this);
		}
	}

	/**
	 * The argument is looked up as an order key, not an id. For example, 1 returns FRIEND and 3
	 * returns POI. Any key not in the map falls back to OFFER rather than returning null.
	 */
	public static PoiCategory getCategory(int category) {
		PoiCategory pc = list.get(category);
		if(pc==null){
			pc = OFFER;	
		}
		return pc;
	}
	/**
	 * Picks a marker icon by category id; offer selects the variant with an offer badge. This
	 * method does not read the registered instances.
	 */
	public static int getCategoryResource(int category, boolean offer) {
		int resource;
		switch (category) {
			// For ids 11 and 12 both branches of the conditional name the same drawable, so the
			// flag has no effect on them.
			case 11: // OFFER:
				resource = offer ? R.drawable.poi_ofertas_menu : R.drawable.poi_ofertas_menu;
				break;
			case 12: // FRIEND:
				resource = offer ? R.drawable.poi_people_ico : R.drawable.poi_people_ico;
				break;
			case 13: // POI:
				resource = offer ? R.drawable.poi_poi_oferta : R.drawable.poi_poi_ico;
				break;
			case 14: // HOTEL:
				resource = offer ? R.drawable.poi_hotel_oferta : R.drawable.poi_hotel_ico;
				break;
			case 15: // HOSTEL:
				resource = offer ? R.drawable.poi_hostel_oferta : R.drawable.poi_hostel_ico;
				break;
			case 16: // ENTERTAINMENT:
				resource = offer ? R.drawable.poi_entertainment_oferta : R.drawable.poi_entertainment_ico;
				break;
			case 17: // BAR:
				resource = offer ? R.drawable.poi_bar_oferta : R.drawable.poi_bar_ico;
				break;
			case 18: // FARMACY:
				resource = offer ? R.drawable.poi_farmacy_oferta : R.drawable.poi_farmacy_ico;
				break;
			case 19: // NIGHTLIFE:
				resource = offer ? R.drawable.poi_healthcare_oferta : R.drawable.poi_healthcare_ico;
				break;
			case 20: // SHOP:
				resource = offer ? R.drawable.poi_shop_oferta : R.drawable.poi_shop_ico;
				break;
			case 21: // HEALTHCARE:
				resource = offer ? R.drawable.poi_healthcare_oferta : R.drawable.poi_healthcare_ico;
				break;
			case 22: // PROFESSIONAL:
				resource = offer ? R.drawable.poi_professional_oferta : R.drawable.poi_professional_ico;
				break;
			case 23: // TRANSPORT:
				resource = offer ? R.drawable.poi_transport_oferta : R.drawable.poi_transport_ico;
				break;
			case 24: // PUBLIC:
				resource = offer ? R.drawable.poi_public_oferta : R.drawable.poi_public_ico;
				break;
			case 25: // TOURISM:
				resource = offer ? R.drawable.poi_tourism_oferta : R.drawable.poi_tourism_ico;
				break;
			// Ids outside 11 to 25, including negatives and 30, fall back to the POI icons.
			default: // POI:
				resource = offer ? R.drawable.poi_poi_oferta : R.drawable.poi_poi_ico;
				break;
		}
		return resource;
	}

	/**
	 * Returns the square icon for a category id. It mirrors resourceSqr for most categories, but
	 * FRIEND yields poi_people_sqr here, while its instance stores poi_people_x3.
	 */
	public static int getCategorySqrResource(int category) {
		int resource;
		switch (category) {
			case 11: // OFFER:
				resource = R.drawable.poi_ofertas_menu;
				break;
			case 12: // FRIEND:
				resource = R.drawable.poi_people_sqr;
				break;
			case 13: // POI:
				resource = R.drawable.poi_poi_sqr;
				break;
			case 14: // HOTEL:
				resource = R.drawable.poi_hotel_sqr;
				break;
			case 15: // HOSTEL:
				resource = R.drawable.poi_hostel_sqr;
				break;
			case 16: // ENTERTAINMENT:
				resource = R.drawable.poi_entertainment_sqr;
				break;
			case 17: // BAR:
				resource = R.drawable.poi_bar_sqr;
				break;
			case 18: // FARMACY:
				resource = R.drawable.poi_farmacy_sqr;
				break;
			case 19: // NIGHTLIFE:
				resource = R.drawable.poi_nightlife_sqr;
				break;
			case 20: // SHOP:
				resource = R.drawable.poi_shop_sqr;
				break;
			case 21: // HEALTHCARE:
				resource = R.drawable.poi_healthcare_sqr;
				break;
			case 22: // PROFESSIONAL:
				resource = R.drawable.poi_professional_sqr;
				break;
			case 23: // TRANSPORT:
				resource = R.drawable.poi_transport_sqr;
				break;
			case 24: // PUBLIC:
				resource = R.drawable.poi_public_sqr;
				break;
			case 25: // TOURISM:
				resource = R.drawable.poi_tourism_sqr;
				break;
			// Unknown ids resolve to the POI square icon rather than failing.
			default: // POI:
				resource = R.drawable.poi_poi_sqr;
				break;
		}
		return resource;
	}

	/**
	 * TreeMap values come out in ascending key order, so the array is sorted by display order:
	 * FRIEND, OFFER, POI, BAR, SHOP and so on.
	 */
	public static PoiCategory[] getAll() {
		return list.values().toArray(new PoiCategory[list.size()]);
	}
	/**
	 * Returns a category name for a database id, serving it from the cache when a non-empty value
	 * is present. Otherwise it runs one query per call.
	 */
	public static String getCategoryName(String id) {
        String name = categories.get(id);
        // A null result and a cached empty string both trigger a fresh query.
        if(TextUtils.isEmpty(name)){
            Cursor cur = null;
	        SQLiteDatabase db = DatabaseHelper.getDB();
            try{
	            // Reset before the query so that a missing row or an exception returns an empty
	            // string, not null.
	            name = "";
                cur = db.rawQuery("SELECT name From Category where _id = ?", new String[]{id});
                // Only the first matching row is used, and only a found row is cached; an unknown
                // id is queried again on every call.
                if(cur.moveToNext()){
                    name = cur.getString(cur.getColumnIndex("name"));
                    categories.put(id, name);
                }
            } catch (Throwable tr) {
                Log.e(TAG, "Error in getCategoryName", tr);
            }finally {
                // The cursor stays null if rawQuery threw, so it is closed only when one was
                // actually obtained.
                if(cur!=null){
                    cur.close();
                }
            }
        }
		return name;
	}

}
