/*
 * Converts between Date, Joda DateTime, ISO date-time text, patterned date strings and numbers
 * formed by subtracting AS400_DATE_OFFSET from a yyyyMMdd number. The ISO-string AS400 converters
 * parse with convertToDateTime and pass the resulting Date to the Date overloads. All methods are
 * static and share only the constants and the logger.
 */
package com.weltarix.lambda.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class DateUtil {

	protected static final String DATE_FMT_yyyyMMdd = "yyyyMMdd";
	protected static final String DATE_FMT_WEB = "yyyy-MM-dd";
	private static final String EMPTY = "";
	private static final long AS400_DATE_OFFSET = 19000000;
	private static final Logger logger = LogManager.getLogger(DateUtil.class);

	public static String convertDatetoWEB(Date inDate) {
		logger.debug("convertDatetoWEB inDate:{}", inDate);
		if (inDate == null) {
			return null;
		}
		String newDate = DateFormatUtils.format(inDate, DATE_FMT_WEB);
		return newDate;
	}

	/**
	 * The boxed sum resolves to the Object overload and is parsed as yyyyMMdd text. An input of
	 * zero or below never exceeds the offset, so it yields null without parsing. A parse failure
	 * is logged as a warning and also yields null.
	 */
	public static Date convertToDate(long inDate) {
		logger.debug("convertToDate inDate:{}", inDate);
		long convertedDate = AS400_DATE_OFFSET + inDate;
		if (convertedDate > AS400_DATE_OFFSET) {
			try {
				return convertToDate(convertedDate, DATE_FMT_yyyyMMdd);
			} catch (ParseException e) {
				logger.warn("Error in converting the Date:{} with error:{}", inDate, e.getMessage());
			}
		}
		return null;

	}

	/**
	 * Any object is parsed through its string form, so a number works when its digits fit
	 * inFormat; otherwise the ParseException propagates to the caller.
	 */
	public static String convertToStringDate(Object inDate, String inFormat, String outFormat) throws ParseException {
		if (inDate == null) {
			return null;
		}
		String date = "" + inDate;
		Date dt = DateUtils.parseDate(date, inFormat);
		String newDate = DateFormatUtils.format(dt, outFormat);
		return newDate;
	}

	public static Date convertToDate(Object inDate, String inFormat) throws ParseException {
		if (inDate == null) {
			return null;
		}
		String date = "" + inDate;
		return DateUtils.parseDate(date, inFormat);
	}

	/**
	 * Joda parses the text as an ISO date-time and throws IllegalArgumentException on text it
	 * can't parse.
	 */
	public static DateTime convertToDateTime(String inDateTime) {

		DateTime dt = new DateTime(inDateTime);
		return dt;
	}
	
	public static String getTodayInCST()
	{
		Calendar currentdate = Calendar.getInstance();
	    SimpleDateFormat formatter= new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	    TimeZone timeZone = TimeZone.getTimeZone("CST");
	    formatter.setTimeZone(timeZone);
        return formatter.format(currentdate.getTime());
	}

	public static Long convertToAS400Date(String isoDateTime) {

		DateTime dt = convertToDateTime(isoDateTime);
		Date date = dt.toDate();
		return convertToAS400Date(date);
	}

	public static Long convertToAS400Time(String isoDateTime) {

		DateTime dt = convertToDateTime(isoDateTime);
		Date date = dt.toDate();
		return convertToAS400Time(date);

	}

	public static Long convertToAS400Date(Date date) {

		// Formats in the JVM default time zone, unlike convertToAS400Time, which always renders in
		// America/Chicago.
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FMT_yyyyMMdd);
		String newDate = formatter.format(date);
		Long longDate = Long.valueOf(newDate);
		if (longDate != 0) {
			longDate = longDate - AS400_DATE_OFFSET;
		}
		return longDate;
	}

	public static Long convertToAS400Time(Date date) {

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HHmmss").withLocale(Locale.getDefault())
				.withZone(ZoneId.of("America/Chicago"));
		Instant now = date.toInstant();

		String formatted = formatter.format(now);
		// Returning a number drops leading zeros: 09:05:07 formats as "090507" and becomes 90507.
		return Long.valueOf(formatted);
	}

	/**
	 * Same conversion as convertToAS400Time, applied to the current instant in UTC.
	 */
	public static Long getcurrentUTCTime() {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HHmmss").withLocale(Locale.getDefault())
				.withZone(ZoneId.from(ZoneOffset.UTC));
		Instant now = Instant.now();

		String formatted = formatter.format(now);
		return Long.valueOf(formatted);
	}

}
