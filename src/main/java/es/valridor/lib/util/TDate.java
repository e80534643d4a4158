package es.valridor.lib.util;

import java.util.Date;

public class TDate {
	
	/**
	 * A date is valid when it is set and after the epoch: new Date(0) stands for "no date".
	 */
	public static boolean isValid(Date date) {
		return date != null && date.getTime() > 0;
	}
}
