/*
 * Maps list positions to genre ID strings and moves yyyyMMdd date strings back by a number of
 * days.
 */
package com.lanvarel.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils { 
	public static final String GENRE_ID_ALL = "0";
	public static final String GENRE_ID_GAME = "1021";
	
	public static String getGenreId(int index) {
		switch (index) {
		case 0:
			return GENRE_ID_ALL;
		case 1:
			return "1000";
		case 2:
			return "1022";
		case 3:
			return "1004";
		case 4:
			return "1005";
		case 5:
			return "1006";
		case 6:
			return "1009";
		case 7:
			return "1020";
		case 8:
			return "1010";
		case 9:
			return "1012";
		case 10:
			return "1013";
		case 11:
			return "1016";
		// Any index outside 0 to 11 yields an empty string.
		default:
			return "";
		}
	}
	
	/**
	 * Parses with the default lenient format and lets Calendar carry the subtraction across month
	 * and year ends. It then formats the result in the same pattern. A parse failure is logged and
	 * yields an empty string.
	 */
	public static String subtractDate(String date, int countToSubtract) {
		RBLogger.d(Utils.class, "Subtracting: " + date);
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date d;
		try {
			d = df.parse(date);
			SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd");
			
			Calendar c = Calendar.getInstance(); 
			c.setTime(d);
			c.add(Calendar.DATE, -countToSubtract);
			return df2.format(c.getTime());
		} catch (ParseException e) {
			RBLogger.e(Utils.class, "Problem parsing date");
		}
		return "";
	}
	
	public static String todaysDateMinus250Days() {
		
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		// Formats the current day in the default time zone, then reuses subtractDate.
		String today = df.format(Calendar.getInstance().getTime());
		return subtractDate(today, 250);
	}
}
