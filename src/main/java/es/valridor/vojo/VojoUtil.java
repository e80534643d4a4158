/*
 * Provides date, number and geometry helpers shared across the app. The timestamp parser is fixed
 * to GMT, while the other formatters and the day checks use the device's default time zone and
 * calendar. humanFullDate chooses between a time, "yesterday" and a short date by asking
 * checkDayOffset how far back the date lies. The remaining helpers format durations and distances,
 * build a map bounding box around a location, convert dp to pixels and name cached way map files.
 */
package es.valridor.vojo;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.util.TypedValue;

import es.valridor.lib.util.TLog;
import es.valridor.vojo.ui.map.MutableBoundingBox;
import es.valridor.vojoapp.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VojoUtil {
	private static final String TAG = VojoUtil.class.getSimpleName();
 	/**
 	 * 'T' and 'Z' are quoted literals, so the zone is not read from the text; the static block
 	 * pins it to GMT.
 	 */
 	private static final SimpleDateFormat mongoSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
 	static {
 		mongoSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
 	}
 	
 	public static SimpleDateFormat mongoDateFormater() {
 		return mongoSdf;
 	}
 	
	private static final SimpleDateFormat humanDateHour = new SimpleDateFormat("HH:mm", Locale.US);
	private static final SimpleDateFormat humanDateDay = new SimpleDateFormat("dd/MM/yy", Locale.US);
	private static int[] days = new int[] { R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
			R.string.thursday, R.string.friday, R.string.saturday };
	
	private static int[] months = new int[]{
			R.string.jan, R.string.feb, R.string.mar,
			R.string.apr, R.string.may, R.string.jun,
			R.string.jul, R.string.aug, R.string.sep,
			R.string.oct, R.string.nov, R.string.dec,
	};

	/**
	 * Null, empty or unparseable input yields the current time rather than null, and parse errors
	 * are only logged.
	 */
	public static Date mongoDateFormater(String date) {
		Date d = null;
		if (!TextUtils.isEmpty(date)) {
			try {
				d = mongoSdf.parse(date);
			} catch (ParseException e) {
				TLog.e(TAG, "ParseException in mongoDate", e);
			}
		}
		if (d == null) d = new Date();
		return d;
	}

	public static String simpleDay(Date d) {
		return humanDateDay.format(d);
	}

	public static String simpleHour(Date d) {
		return humanDateHour.format(d);
	}

	public static String humanFullDate(Context c, long time) {
		return humanFullDate(c, new Date(time));
	}

	public static String humanFullDate(Context c, Date d) {
		StringBuilder sb = new StringBuilder();
		int offset = checkDayOffset(d);
		if (offset == 0)
			sb.append(humanDateHour.format(d));
		else if (offset == 1)
			sb.append(c.getString(R.string.yesterday));
		else
			sb.append(humanDateDay.format(d));
		return sb.toString();
	}

	/**
	 * DAY_OF_WEEK runs from 1 (Sunday) to 7, and subtracting 1 indexes days, which starts at
	 * Sunday. MONTH is zero-based, like months. For example, a Tuesday the 5th at 09:07 in the
	 * third month gives "<tuesday>, 05 <mar>. 09:07 h.".
	 */
	public static String humanDay(Context c, Date d) {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTime(d);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);

		
		return String.format(Locale.getDefault(),"%s, %02d %s. %02d:%02d h.",
				c.getString(days[dayOfWeek]),
				dayOfMonth,
				c.getString(months[month]),
				hour,
				min);
	}
	
	/**
	 * Returns 0 for today's calendar day, 1 for the day before, and 2 for anything else, future
	 * days included. Calendar.add rolls the year back, so the first day of a year matches the
	 * previous year's last day and returns 1.
	 */
	private static int checkDayOffset(Date d) {
		Calendar today = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		date.setTime(d);

		if (date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
				&& date.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return 0;
		}
		today.add(Calendar.DAY_OF_YEAR, -1);
		if (date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
				&& date.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return 1;
		}
		return 2;
	}

	public static boolean isSameDay(Date date, Date date2) {
		Calendar d1 = Calendar.getInstance();
		d1.setTime(date);
		
		Calendar d2 = Calendar.getInstance();
		d2.setTime(date2);
		
		return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR) && 
			d1.get(Calendar.DAY_OF_YEAR) == d2.get(Calendar.DAY_OF_YEAR);
	}
	
	public static String cronoTime(long time) {
		return cronoTime(time, false);
	}
	
	/**
	 * Hours are not capped at 24. For example, 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s:
	 * "01:02:05", or "01:02" without seconds.
	 */
	public static String cronoTime(long time, boolean seconds) {
		long iSeconds = time / 1000;
		long hours = iSeconds / 3600;
		long mins = (iSeconds % 3600) / 60;
		long secs = iSeconds % 60;

		return (seconds) ?
				String.format(Locale.getDefault(),"%02d:%02d:%02d", hours, mins, secs) :
					String.format(Locale.getDefault(),"%02d:%02d", hours, mins);
	}

	/**
	 * Only a positive fractional part gets a decimal, e.g. 2.35 gives "2.4" and 3.0 gives "3". A
	 * negative value such as -2.5 has a negative remainder, so it prints as "-2".
	 */
	public static String toOneDecimal(double n) {
		if ( n - (long)n > 0)	
			return String.format(Locale.getDefault(),"%.1f", n);
	    else
	    	return String.format(Locale.getDefault(),"%d", (long)n);
	}


	public static String toTwoDecimal(double n) {
		if ( n - (long)n > 0)	
			return String.format(Locale.getDefault(),"%.2f", n);
	    else
	    	return String.format(Locale.getDefault(),"%d", (long)n);
	}
	
	/**
	 * Converts meters to kilometers, e.g. 1500 gives "1.5" and 2000 gives "2".
	 */
	public static String toKilometers(double n) {
		n = n / 1000;
		if ( n - (long)n > 0)	
			return String.format(Locale.getDefault(),"%.1f", n);
	    else
	    	return String.format(Locale.getDefault(),"%d", (long)n);
	}

	/**
	 * Prints the current call stack to stderr without interrupting the caller.
	 */
	public static void forceStackTrace() {
		try {
			throw new RuntimeException("FORCE STACK TRACE");
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	public static String userFBAvatar(String fbid) {
		return String.format("http://graph.facebook.com/%s/picture?type=square&width=100&height=100", fbid);
	}

	/**
	 * r is in meters. A degree of latitude is taken as about 110540 m, and a degree of longitude
	 * as 111320 m shrunk by cos(latitude). For example, r=1000 at latitude 60 gives rLat ≈ 0.00905
	 * and rLon ≈ 0.01797. Without a location, the box spans ±45 degrees around 0,0.
	 */
	public static MutableBoundingBox createMutableBoundingBox(Location mMyLocation, double r) {
		MutableBoundingBox bb = null;
		if (mMyLocation == null) {
			bb = new MutableBoundingBox(-45.0,-45.0,45.0,45.0);
		}
		else {
			// Approximate meters per degree of longitude and latitude
			double rLon = Math.abs(r / (111320.0 * Math.cos(Math.toRadians(mMyLocation.getLatitude()))));
			double rLat = Math.abs(r / 110540.0);
			bb = new MutableBoundingBox(mMyLocation.getLatitude() - rLat, mMyLocation.getLongitude() - rLon,
					mMyLocation.getLatitude() + rLat, mMyLocation.getLongitude() + rLon );			
		}
		return bb;
	}

	/**
	 * The result is truncated toward zero, e.g. 10 dp at density 1.5 gives 15 px.
	 */
	public static int dpiToPixel(Context c, float dpi) {
		Resources r = c.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpi,
				r.getDisplayMetrics());	
		return (int)px;
		
	}
	/**
	 * Names the file "w<wayId>.map" inside the app cache directory returned by VojoPrefs.
	 */
	public static File getMapFileForWay(Context c, String wayId) {
		return new File(VojoPrefs.getCacheDir(c), "w" + wayId + ".map");
	}
}
