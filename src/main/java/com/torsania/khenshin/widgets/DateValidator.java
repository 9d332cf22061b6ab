/*
 * Checks whether a month and year given as strings fall between the current month and a limit
 * twenty years ahead. A shared static instance serves isValid, and the protected constructor lets
 * a caller supply another Calendar to compare against.
 */
package com.torsania.khenshin.widgets;

import android.text.TextUtils;

import java.util.Calendar;

public class DateValidator {

	public static final int MAXIMUM_VALID_YEAR_DIFFERENCE = 20;

	/**
	 * Builds its own instance per call, so that it compares against the time of the call.
	 */
	public static boolean isValid(String month, String year) {
		return new DateValidator(Calendar.getInstance()).isValidHelper(month, year);
	}
	
	private final Calendar calendar;
	
	protected DateValidator(Calendar calendar) {
		this.calendar = calendar;
	}
	
	protected boolean isValidHelper(String monthString, String yearString) {
		if (TextUtils.isEmpty(monthString)) return false;
		if (TextUtils.isEmpty(yearString)) return false;
		
		if (TextUtils.isDigitsOnly(monthString) == false) return false;
		if (TextUtils.isDigitsOnly(yearString) == false) return false;
		
		int month = Integer.parseInt(monthString);
		if (month < 1 || month > 12) return false;

		int currentTwoDigitYear = getCurrentTwoDigitYear();
		int length = yearString.length();
		int year;
		
		if (length == 2) {
			year = Integer.parseInt(yearString);
		} else if (length == 4) {
			// Four-digit years must lie within the allowed range of full years, then keep only
			// their last two digits, so 2031 becomes 31.
			int fullYear = Integer.parseInt(yearString);
			int currentYear = calendar.get(Calendar.YEAR);
			if (fullYear < currentYear || fullYear > currentYear + MAXIMUM_VALID_YEAR_DIFFERENCE) {
				return false;
			}
			year = Integer.parseInt(yearString.substring(2));
		} else {
			return false;
		}
		
		// In the current year, a month already past is rejected, but the current month itself is
		// accepted.
		if (year == currentTwoDigitYear) {
			if (month < getCurrentMonth()) {
				return false;
			}
		}
		
		if (year < currentTwoDigitYear) {
			// Years below the current two-digit year are treated as next century: with current 95,
			// year 05 gives 5 + 100 - 95 = 10, which is within 20 and passes, while year 50 gives
			// 55 and fails.
			if ((year + 100 - currentTwoDigitYear) > MAXIMUM_VALID_YEAR_DIFFERENCE) {
				return false;
			}
		}
	
		// Upper bound: with current two-digit year 30, year 50 passes and 51 fails.
		if (year > currentTwoDigitYear + MAXIMUM_VALID_YEAR_DIFFERENCE) return false;

		return true;
	}
	
	private int getCurrentMonth() {
		return calendar.get(Calendar.MONTH) + 1;
	}
	
	private int getCurrentTwoDigitYear() {
		return calendar.get(Calendar.YEAR) % 100;
	}
	
}
