package app.util;

import java.util.Calendar;
import java.util.Locale;

/**
 * A date of the Persian (solar Hijri) calendar, shown when the app runs in Persian. Years follow
 * the arithmetic 33-year cycle: 8 leap years in every 33, a cycle being 12053 days.
 * <p>
 * Converting a Persian date to a Gregorian one goes in steps, each reading the fields set by the
 * one before: set year, month and day, computeCycle(), set dayOfYear (see cycleDays), then
 * toDayNumber(), toGregorianYear(), toGregorianMonthDay() and toDateString().
 */
public final class HijriDate {

	/**
	 * Julian day number of 1 Farvardin of year 1.
	 */
	private static final long EPOCH = 1948320L;
	private static final int CYCLE_DAYS = 33 * 365 + 8;

	public int year, month, day;
	/**
	 * Index of the 33-year cycle holding the year, and the year's 0-based index in it.
	 */
	public int cycle, cycleYear;
	/**
	 * Days from the epoch to the date.
	 */
	public long dayOfYear;

	private long dayNumber;
	private int gregorianYear, gregorianMonth, gregorianDay;
	private long marchDay;
	private int marchMonth;

	public HijriDate() {
	}

	/**
	 * The Persian date of a moment, in the device's time zone.
	 */
	public HijriDate(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		long days = julianDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)) - EPOCH;
		cycle = (int) Math.floorDiv(days, (long) CYCLE_DAYS);
		long rest = days - (long) cycle * CYCLE_DAYS;
		cycleYear = 0;
		while (true) {
			int length = isLeap(cycleYear, 3) ? 366 : 365;
			if (rest < length) {
				break;
			}
			rest -= length;
			cycleYear++;
		}
		year = cycle * 33 + cycleYear + 1;
		int inYear = (int) rest;
		if (inYear < 186) {
			month = inYear / 31 + 1;
			day = inYear % 31 + 1;
		} else {
			month = (inYear - 186) / 30 + 7;
			day = (inYear - 186) % 30 + 1;
		}
		dayOfYear = days;
	}

	/**
	 * Sets cycle and cycleYear from year.
	 */
	public void computeCycle() {
		cycle = Math.floorDiv(year - 1, 33);
		cycleYear = Math.floorMod(year - 1, 33);
	}

	/**
	 * Days from the epoch to the first day of year cycleYear (0-based) of the given cycle. A year
	 * of the cycle is leap when (25 * index + phase) mod 33 is below 8; phase 3 is the calendar's
	 * own rule.
	 */
	public static long cycleDays(int cycle, int phase, int cycleYear) {
		long days = (long) cycle * CYCLE_DAYS + 365L * cycleYear;
		for (int i = 0; i < cycleYear; i++) {
			if (isLeap(i, phase)) {
				days++;
			}
		}
		return days;
	}

	private static boolean isLeap(int cycleYear, int phase) {
		return (25 * cycleYear + phase) % 33 < 8;
	}

	/**
	 * Sets the Julian day number from dayOfYear.
	 */
	public void toDayNumber() {
		dayNumber = EPOCH + dayOfYear;
	}

	/**
	 * Sets the Gregorian year of the day number.
	 */
	public void toGregorianYear() {
		long a = dayNumber + 32044;
		long b = (4 * a + 3) / 146097;
		long c = a - 146097 * b / 4;
		long d = (4 * c + 3) / 1461;
		marchDay = c - 1461 * d / 4;
		marchMonth = (int) ((5 * marchDay + 2) / 153);
		gregorianYear = (int) (100 * b + d - 4800 + marchMonth / 10);
	}

	/**
	 * Sets the Gregorian month and day of the day number.
	 */
	public void toGregorianMonthDay() {
		gregorianDay = (int) (marchDay - (153 * marchMonth + 2) / 5 + 1);
		gregorianMonth = marchMonth + 3 - 12 * (marchMonth / 10);
	}

	/**
	 * The Gregorian date as "yyyy/MM/dd", the date part of the Persian setting's date format.
	 */
	public String toDateString() {
		return String.format(Locale.US, "%04d/%02d/%02d", gregorianYear, gregorianMonth, gregorianDay);
	}

	/**
	 * The Persian date as "year/month/day", in the digits of the device's locale.
	 */
	public String format() {
		return String.format(Locale.getDefault(), "%d/%02d/%02d", year, month, day);
	}

	private static long julianDay(int year, int month, int day) {
		int a = (14 - month) / 12;
		long y = year + 4800 - a;
		int m = month + 12 * a - 3;
		return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
	}
}
