/*
 * Shared constant limits, distances and intervals, with no logic of its own.
 */
package es.valridor.vojo;

/**
 * Config values
 */
public class VojoConfig {
	
	public static final float MAX_UPDATE_POSITION_ACCURACY = 100f;
	/**
	 * Intervals are written as minutes times 60 * 1000; for example, 5 * 60 * 1000 = 300000.
	 */
	public static final long LP_UPDATE_INTERVAL = 5 * 60 * 1000;
	public static final long LP_UPDATE_INTERVAL_MIN = 1 * 60 * 1000;
	public static final long SYNC_UPDATE_TIME = 10 * 60 * 1000;
	public static final long RELOAD_PROFILE_DATA_INTERVAL = 5 * 60 * 1000;
	public static final float LP_UPDATE_SMALLEST_DESPLACEMENT = 100f;
	public static final float MAX_CHECKIN_DISTANCE = 1000f;
	public static final long MAX_CHECKIN_TIME = 5 * 60 * 1000;
	public static final long PERIOD_UPDATE_FRIENDS_ON_MAP = 1 * 60 * 1000;

	
	public static final double DISTANCE_SEARCH_USERS_ON_MAP = 50000d;
	
	public static final String PUSH_ID = "YOUR_GCM_SENDER_ID";
	public static final int MAX_USERS_PER_MESSAGE = 10;
	public static final double LIKES_DEFAULT_VALUE = 5.0;
	public static final double LIKES_MAX_VALUE = 9.9f;

}
