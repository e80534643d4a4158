/*
 * Describes an opening time window: a bit mask of days plus from and to time strings.
 * toString(Context) turns it into localized text for a promo subtitle. toString() gives a
 * JSON-like string that Promo stores in its schedule column and later reads back with JSONObject.
 */
package es.valridor.vojo.model;

import android.content.Context;

import es.valridor.vojoapp.R;

import java.util.Locale;

import org.json.JSONObject;

public class Schedule {

    /**
     * Indexed by bit position in day, Monday first, so bit i selects DAYS[i].
     */
    private static int[] DAYS = {
        R.string.monday,
        R.string.tuesday,
        R.string.wednesday,
        R.string.thursday,
        R.string.friday,
        R.string.saturday,
        R.string.sunday
    };

    public int day;
    public String from;
    public String to;


    /**
     * A missing day key defaults to 128, which toString renders as every day.
     */
    public Schedule(JSONObject json) {
        day = json.optInt("day", 128);
        from = json.optString("from", "");
        to = json.optString("to", "");
    }

    /**
     * Returns a new Schedule and leaves this one unchanged. Any parse error gives null.
     */
    public Schedule parseFromJSON (String s) {
        Schedule r = null;
        try {
            JSONObject obj = new JSONObject(s);
            r = new Schedule(obj);
        } catch (Exception e) {
        }

        return r;
    }

    public String toString (Context c) {
        return toString(c, day, from, to);
    }

    // day is a bit mask (bit 0 = Monday ... bit 6 = Sunday); 128 means every day
    public static String toString(Context c, int day, String from, String to) {
        // day_from takes the first set bit and day_to the last set bit after it, so gaps are not
        // shown. For example, day 21 (Monday, Wednesday, Friday) renders as "Monday - Friday". A
        // single bit renders only that day. A day of 0, or one with no bit among the low seven,
        // falls back to allDays.
        int day_from = 0;
        int day_to = 0;

        if (day == 128) {
            day_from = R.string.allDays;
        } else {
            int pow = 1;
            for (int i = 0; i<7; i++) {
                if ((day & pow) > 0) {
                    day_to = (day_from > 0) ? DAYS[i] : 0;
                    if (day_from <= 0) day_from = DAYS[i];
                }
                pow *= 2;
            }
        }
        if (day_from == 0) {
            day_from = R.string.allDays;
            day_to = 0;
        }
        String sday = c.getString(day_from);
        if (day_to > 0) sday += " - " + c.getString(day_to);
        return c.getString(R.string.schedule_with_parameters, sday, from, to);
    }

    @Override
    public String toString () {
        // Names are unquoted, which org.json's lenient parser accepts when Promo's cursor
        // constructor reads the value back.
        return String.format(Locale.ENGLISH, "{day:%d,from:\"%s\",to:\"%s\"}", day, from, to);
    }
}
