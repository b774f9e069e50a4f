package com.ixravio.ion.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.ixravio.ion.common.R;
import com.ixravio.ion.log.Logger;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Static helpers that turn Joda DateTime values or date-time strings into display text that
 * follows the device's locale, 12/24-hour setting and time zone. The private constructor blocks
 * instances.
 */
public final class TimeCalculator {

    private static final String TAG = "TimeCalculator";
    private static final String smDateFormat_YearOnly = "yyyy";

    /**
     * Checked exception thrown by the string overloads when a date-time string cannot be parsed.
     */
    public static class DateTimeException extends Exception {
        public DateTimeException(String message) {
            super(message);
        }

        public DateTimeException(String message, Throwable cause) {
            super(message, cause);
        }

        public DateTimeException(Throwable cause) {
            super(cause);
        }
    }

    private TimeCalculator() {

    }

    /**
     * Returns a well-formatted date string for the system locale, given date/time and timezone.
     * Example results:
     * - en: 13/06/2017
     * - en-US: 06/13/2017
     * - zh-CN: 2017年6月13日
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param context           {@link Context}
     * @param dateTime          {@link DateTime}
     * @param timezone          timezone ID. If timezone is not set, the default timezone is used
     * @param checkAmbiguous    indicates whether the time zone name is shown for an ambiguous time.
     * @return date string
     */
    public static String getDateString(Context context, DateTime dateTime, String timezone, boolean checkAmbiguous) {
        // Passing 1 selects the full date pattern, because getDateFormat treats every value other
        // than 2 and 3 as full.
        return getDateString(context, dateTime, timezone, 1, checkAmbiguous);
    }

    /**
     * Returns a well-formatted date string for the system locale.
     * Example results:
     * - en: 13/06/2017
     * - en-US: 06/13/2017
     * - zh-CN: 2017年6月13日
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param context           {@link Context}
     * @param dateTime          {@link DateTime}
     * @param checkAmbiguous    indicates whether the time zone name is shown for an ambiguous time.
     * @return date string
     */
    public static String getDateString(Context context, DateTime dateTime, boolean checkAmbiguous) {
        return getDateString(context, dateTime, 1, checkAmbiguous);
    }

    /**
     * Returns a well-formatted date string for the system locale and the default timezone.
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param context                    {@link Context}
     * @param dateTime                   {@link DateTime}
     * @param numberOfSignificantYears   2 = Month-Year, 3 = Year only, any other value = full date
     * @param checkAmbiguous             indicates whether the time zone name is shown for an ambiguous time.
     * @return date string
     */
    public static String getDateString(Context context, DateTime dateTime, int numberOfSignificantYears, boolean checkAmbiguous) {
        return getDateString(context, dateTime, null, numberOfSignificantYears, checkAmbiguous);
    }

    /**
     * Returns a well-formatted date string for the system locale, given date/time and timezone.
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param context                    {@link Context}
     * @param dateTime                   {@link DateTime}
     * @param timeZone                   timezone ID. If timezone is not set, the default timezone is used
     * @param numberOfSignificantYears   2 = Month-Year, 3 = Year only, any other value = full date
     * @param checkAmbiguous             indicates whether the time zone name is shown for an ambiguous time.
     * @return date string
     */
    public static String getDateString(Context context, DateTime dateTime, String timeZone, int numberOfSignificantYears, boolean checkAmbiguous) {
        // A null dateTime still gets a pattern built, but formatDateTimeString then returns "".
        String dateFormat = getDateFormat(context, numberOfSignificantYears);
        return formatDateTimeString(context, dateFormat, dateTime, timeZone, false, checkAmbiguous);
    }

    /***
     * Returns a well-formatted date string for the system locale.
     * This does not include seconds.  The formatter returns an empty string if given datetime has not been set
     *
     * @param context                    {@link Context}
     * @param dateTime                   date time string
     * @param numberOfSignificantYears   2 = Month-Year, 3 = Year only, any other value = full date
     * @param checkAmbiguous             indicates whether the time zone name is shown for an ambiguous time.
     * @return date string
     */
    public static String getDateString(Context context, String dateTime, int numberOfSignificantYears, boolean checkAmbiguous) throws DateTimeException {
        return getDateString(context, dateTime, null, numberOfSignificantYears, checkAmbiguous);
    }

    /**
     * Returns a well-formatted date string for the system locale and given timezone.
     * This does not include seconds.  The formatter returns an empty string if given datetime has not been set
     *
     * @param context                    {@link Context}
     * @param dateTime                   date time string
     * @param timeZone                   time zone ID.  If timezone is not specified the default time zone is used
     * @param numberOfSignificantYears   2 = Month-Year, 3 = Year only, any other value = full date
     * @param checkAmbiguous             indicates whether the time zone name is shown for an ambiguous time.
     * @return date string
     */
    public static String getDateString(Context context, String dateTime, String timeZone, int numberOfSignificantYears, boolean checkAmbiguous) throws DateTimeException {
        // A malformed string throws DateTimeException. A null or blank string gives "".
        return formatDateTimeString(context, getDateFormat(context, numberOfSignificantYears), dateTime, timeZone, false, checkAmbiguous);
    }

    /**
     * Full date in the given zone. A null or blank zone means the device default zone.
     */
    public static String getDateString(Context mContext, String dateTime, String timeZone, boolean checkAmbiguous) throws DateTimeException {
        return getDateString(mContext, dateTime, timeZone, 1, checkAmbiguous);
    }

    /**
     * Full date in the device default zone.
     */
    public static String getDateString(Context mContext, String dateTime, boolean checkAmbiguous) throws DateTimeException {
        return getDateString(mContext, dateTime, 1, checkAmbiguous);
    }
    /**
     * Returns a well-formatted date and time string for the system locale, given date/time and timezone.
     * Example results:
     * - en: 13/06/2017 15:02
     * - en-US: 06/13/2017 3:02 PM
     * - zh-CN: 2017年6月13日 15:02
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param context           {@link Context}
     * @param dateTime          {@link DateTime}
     * @param timeZone          timezone ID. If timezone is not set, the default timezone is used
     * @param checkAmbiguous    indicates whether the time zone name is shown for an ambiguous time.
     * @return date string
     */
    public static String getDateTimeString(Context context, DateTime dateTime, String timeZone, boolean checkAmbiguous) {
        String formattedDate = getDateString(context, dateTime, timeZone, checkAmbiguous);
        String formattedTime = getTimeString(context, dateTime, timeZone, checkAmbiguous);
        // Both parts use the same zone and flag. Only the time part can carry the ambiguity
        // marker, since date formatting passes useTimeOnly false. trim drops leading and trailing
        // whitespace from the combined string.
        return context.getString(R.string.datetimeformat, formattedDate, formattedTime).trim();
    }

    /**
     * Returns a well-formatted date and time string for the system locale.
     * Example results:
     * - en: 13/06/2017 15:02
     * - en-US: 06/13/2017 3:02 PM
     * - zh-CN: 2017年6月13日 15:02
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param context           {@link Context}
     * @param dateTime          {@link DateTime}
     * @param checkAmbiguous    indicates whether the time zone name is shown for an ambiguous time.
     * @return date string
     */
    public static String getDateTimeString(Context context, DateTime dateTime, boolean checkAmbiguous) {
        return getDateTimeString(context, dateTime, null, checkAmbiguous);
    }

    /**
     * Returns a well-formatted date and time string for the system locale.
     * The result is well-formatted with time zone Ambiguous indicator for time on fall back date.
     * The formatter returns date time as empty string if given datetime is not set.
     *
     * @param mContext         {@link Context}
     * @param dateTime         dateTime
     * @param checkAmbiguous   indicates whether the time zone name is shown for an ambiguous time.
     * @return date time string
     */
    public static String getDateTimeString(Context mContext, String dateTime, boolean checkAmbiguous) throws DateTimeException {
        return getDateTimeString(mContext, dateTime, null, checkAmbiguous);
    }

    /**
     * Returns a well-formatted date and time string for the system locale.
     * The result is well-formatted with time zone Ambiguous indicator for time on fall back date.
     * The formatter returns date time as empty string if given datetime is not set.
     *
     * @param mContext         {@link Context}
     * @param dateTime         dateTime
     * @param timeZone         the time zone ID we need to display
     * @param checkAmbiguous   indicates whether the time zone name is shown for an ambiguous time.
     * @return date time string
     */
    public static String getDateTimeString(Context mContext, String dateTime, String timeZone, boolean checkAmbiguous) throws DateTimeException {
        // The string is parsed once for each part, so a malformed value throws from this date call
        // first.
        String localizedDate = getDateString(mContext, dateTime, timeZone, checkAmbiguous);
        String localizedTime = getTimeString(mContext, dateTime, timeZone, checkAmbiguous);
        return mContext.getString(R.string.datetimeformat, localizedDate, localizedTime).trim();
    }

    /**
     * Returns a well-formatted time string for the system locale.
     * The result is well-formatted with time zone Ambiguous indicator for time on fall back date.
     * The formatter returns time as empty string if given datetime is not set.
     *
     * @param mContext         {@link Context}
     * @param dateTime         dateTime
     * @param checkAmbiguous   indicates whether the time zone name is shown for an ambiguous time.
     * @return time string
     */
    public static String getTimeString(Context mContext, String dateTime, boolean checkAmbiguous) throws DateTimeException {
        return getTimeString(mContext, dateTime, null, checkAmbiguous);
    }

    /**
     * Returns a well-formatted time string for the system locale, given date time and timezone.
     * The result is well-formatted with time zone Ambiguous indicator for time on fall back date.
     * The formatter returns time as empty string if given datetime is not set.
     *
     * @param mContext         {@link Context}
     * @param dateTime         dateTime
     * @param timeZone         the zone ID in string. If timezone is not set, the default timezone is used
     * @param checkAmbiguous   indicates whether the time zone name is shown for an ambiguous time.
     * @return time string
     */
    public static String getTimeString(Context mContext, String dateTime, String timeZone, boolean checkAmbiguous) throws DateTimeException {
        // 12-hour pattern unless the device is set to 24-hour. For example, 15:02 prints as "3:02
        // PM", or as "15:02" in 24-hour mode.
        String formatter = "h:mm a";
        if (DateFormat.is24HourFormat(mContext)) {
            formatter = "HH:mm";
        }

        return formatDateTimeString(mContext, formatter, dateTime, timeZone, true, checkAmbiguous);
    }

    /**
     * Returns a well-formatted time string for the system locale.
     * On hour behavior for timezone fall back:
     * The formatter returns time as empty string if given dateTime is not set
     * The formatter returns warning ambiguous time icon if given dateTime is on the one time for timezone fallback
     * The formatter returns regular time string if given dateTime is on non-ambiguous time
     *
     * @param mContext         {@link Context}
     * @param dateTime         DateTime
     * @param timeZone         the zone ID in string
     * @param checkAmbiguous   indicates whether the time zone name is shown for an ambiguous time.
     * @return Time with warning or as regular time
     */
    public static String getTimeString(Context mContext, DateTime dateTime, String timeZone, boolean checkAmbiguous) {
        String formatter;

        if (DateFormat.is24HourFormat(mContext)) {
            formatter = "HH:mm";
        } else {
            formatter = "h:mm a";
        }

        return formatDateTimeString(mContext, formatter, dateTime, timeZone, true, checkAmbiguous);
    }

    /**
     * Returns a well-formatted time string for the system locale.
     * On hour behavior for timezone fall back:
     * The formatter returns time as empty string if given dateTime is not set
     * The formatter returns warning ambiguous time icon if given dateTime is on the one time for timezone fallback
     * The formatter returns regular time string if given dateTime is on non-ambiguous time
     *
     * @param mContext         {@link Context}
     * @param dateTime         DateTime
     * @param checkAmbiguous   indicates whether the time zone name is shown for an ambiguous time.
     * @return Time with warning or as regular time
     */
    public static String getTimeString(Context mContext, DateTime dateTime, boolean checkAmbiguous) {
        return getTimeString(mContext, dateTime, null, checkAmbiguous);
    }

    /**
     * Returns a well-formatted date and time string for the system locale.
     * Example results:
     * - Today/Yesterday/Tomorrow: 15:02
     * - others: 13/06/2017 15:02
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param context           {@link Context}
     * @param dateTime          {@link DateTime}
     * @param checkAmbiguous    indicates whether the time zone name is shown for an ambiguous time.
     * @return date string
     */
    public static String getTodayYesterdayDateTimeString(Context context, DateTime dateTime, boolean checkAmbiguous) {
        // Returns "" here, before any resource lookup.
        if(dateTime == null) {
            return "";
        }
        DateTime todayDateTime = new DateTime();
        // Moved into the device zone so the day comparison uses the local calendar day. For
        // example, 01:00 UTC can fall on the previous day in a zone west of UTC.
        DateTime localDateTime = dateTime.withZone(todayDateTime.getZone());
        // Compares only the date fields and ignores the time of day.
        DateTimeComparator dateTimeComparator = DateTimeComparator.getDateOnlyInstance();
        DateTime yesterday = todayDateTime.minusDays(1);
        DateTime tomorrow = todayDateTime.plusDays(1);

        if (dateTimeComparator.compare(localDateTime, todayDateTime) == 0) {
            // show Today time string
            String todayString = context.getString(R.string.today);
            // The original dateTime is passed with no zone, so the time is printed in the default
            // zone, the same zone used for the day comparison.
            String timeString = getTimeString(context, dateTime, checkAmbiguous);
            return context.getString(R.string.today_yesterday_datetime, todayString, timeString);
        } else if (dateTimeComparator.compare(localDateTime, yesterday) == 0) {
            // show Yesterday time string
            String yesterdayString = context.getString(R.string.yesterday);
            String timeString = getTimeString(context, dateTime, checkAmbiguous);
            return context.getString(R.string.today_yesterday_datetime, yesterdayString, timeString);
        } else if (dateTimeComparator.compare(localDateTime, tomorrow) == 0) {
            // show Tomorrow time string
            String tomorrowString = context.getString(R.string.tomorrow);
            String timeString = getTimeString(context, dateTime, checkAmbiguous);
            return context.getString(R.string.today_yesterday_datetime, tomorrowString, timeString);
        } else {
            // Any other day falls back to the full date and time.
            return getDateTimeString(context, dateTime, checkAmbiguous);
        }
    }

    /**
     * Returns a well-formatted date and time string for the system locale.
     * Example results:
     * - Today/Yesterday/Tomorrow: 15:02
     * - others: 13/06/2017 15:02
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param mContext         {@link Context}
     * @param dateTime         String
     * @param checkAmbiguous   indicates whether the time zone name is shown for an ambiguous time.
     * @return date string
     */
    public static String getTodayYesterdayDateTimeString(Context mContext, String dateTime, boolean checkAmbiguous) throws DateTimeException {
        // Throws on a malformed string. A null or blank string parses to null, which gives "".
        DateTime givenDateTime = parseDateTime(dateTime);

        String timeString;

        if (givenDateTime == null || dateTime == null) {
            return "";
        } else {
            timeString = getTodayYesterdayDateTimeString(mContext, givenDateTime, checkAmbiguous);
        }

        return timeString;
    }

    /**
     * Returns a relative time ago string.
     * Example results:
     * - en: 12 years ago | 1 year ago | 12 months ago | 1 month ago
     * - fr: il y a 12 ans | il y a 1 an | il y a 12 mois | il y a 1 mois
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param context           {@link Context}
     * @param dateTime          {@link DateTime}
     * @return time ago string
     */
    public static String getTimeAgo(Context context, DateTime dateTime) {
        if(dateTime == null) {
            return "";
        }
        DateTime now = new DateTime();
        // Period splits the gap into normalised fields. A future dateTime gives negative fields
        // and a zero gap gives all zeros. Neither matches any branch below, so both end at
        // value_default.
        Period period = new Period(dateTime, now);

        if (period.getYears() > 0) {
            // Exactly one whole unit is shown as a total of the next smaller unit. For example, 1
            // year 3 months gives "15 months". Each branch below follows the same rule.
            if(period.getYears() > 1) {
                return context.getString(R.string.timeagoformat, period.getYears(), context.getString(R.string.years));
            } else {
                int months = Months.monthsBetween(dateTime, now).getMonths();
                return context.getString(R.string.timeagoformat, months, context.getString(R.string.months));
            }
        } else if (period.getMonths() > 0) {
            if(period.getMonths() > 1) {
                return context.getString(R.string.timeagoformat, period.getMonths(), context.getString(R.string.months));
            } else {
                // A total count, not a field. For example, a 40-day gap gives 5 weeks.
                int weeks = Weeks.weeksBetween(dateTime, now).getWeeks();
                return context.getString(R.string.timeagoformat, weeks, context.getString(R.string.weeks));
            }
        } else if (period.getWeeks() > 0) {
            if(period.getWeeks() > 1) {
                return context.getString(R.string.timeagoformat, period.getWeeks(), context.getString(R.string.weeks));
            } else {
                int days = Days.daysBetween(dateTime ,now).getDays();
                return context.getString(R.string.timeagoformat, days, context.getString(R.string.days));
            }
        } else if (period.getDays() > 0) {
            if(period.getDays() > 1) {
                return context.getString(R.string.timeagoformat, period.getDays(), context.getString(R.string.days));
            } else {
                int hours = Hours.hoursBetween(dateTime, now).getHours();
                return context.getString(R.string.timeagoformat, hours, context.getString(R.string.hours));
            }
        } else if (period.getHours() > 0) {
            if(period.getHours() > 1) {
                return context.getString(R.string.timeagoformat, period.getHours(), context.getString(R.string.hours));
            } else {
                int minutes = Minutes.minutesBetween(dateTime, now).getMinutes();
                return context.getString(R.string.timeagoformat, minutes, context.getString(R.string.minutes));
            }
        } else if (period.getMinutes() > 0) {
            if(period.getMinutes() > 1) {
                return context.getString(R.string.timeagoformat, period.getMinutes(), context.getString(R.string.minutes));
            } else {
                int seconds = Seconds.secondsBetween(dateTime, now).getSeconds();
                return context.getString(R.string.timeagoformat, seconds, context.getString(R.string.seconds));
            }
        } else if (period.getSeconds() > 0) {
            if(period.getSeconds() > 1) {
                return context.getString(R.string.timeagoformat, period.getSeconds(), context.getString(R.string.seconds));
            } else {
                // Exactly one second uses the singular resource.
                return context.getString(R.string.timeagoformat, period.getSeconds(), context.getString(R.string.second));
            }
        }
        // Reached only for zero or negative gaps.
        return context.getString(R.string.value_default);
    }

    /**
     * Returns a relative time ago string.
     * Example results:
     * - en: 12 years ago | 1 year ago | 12 months ago | 1 month ago
     * - fr: il y a 12 ans | il y a 1 an | il y a 12 mois | il y a 1 mois
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param mContext          {@link Context}
     * @param dateTime          String
     * @return time ago string
     */
    public static String getTimeAgo(Context mContext, String dateTime) throws DateTimeException {
        // Same parse rules as above: malformed input throws, and a null or blank string gives "".
        DateTime givenDateTime = parseDateTime(dateTime);

        String timeString;

        if (givenDateTime == null || dateTime == null) {
            return "";
        } else {
            timeString = getTimeAgo(mContext, givenDateTime);
        }

        return timeString;
    }

    /***
     * Returns a well-formatted date time string representing the floor of given time.
     * Example results:
     * - en: 15
     * - en-US: 3 pm
     * - zh-CN: 上午 11
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param context           {@link Context}
     * @param dateTime          date time string
     * @return date time floor
     */
    public static String getDateTimeHourFloor(Context context, String dateTime) throws DateTimeException {
        DateTime givenDateTime = parseDateTime(dateTime);

        String timeString;

        if (givenDateTime == null || dateTime == null) {
            return "";
        } else {
            timeString = getDateTimeHourFloor(context, givenDateTime);
        }

        return timeString;
    }

    /**
     * Returns a well-formatted date time floor string.
     * Example results:
     * - en: Time 15
     * - en-US: Time 3 pm
     * - zh-CN: 上午 11
     * The formatter returns an empty string if given datetime is not set.
     *
     * @param context           {@link Context}
     * @param dateTime          {@link DateTime}
     * @return date time floor
     */
    public static String getDateTimeHourFloor(Context context, DateTime dateTime) {
        if (dateTime == null) {
            return "";
        }

        // The hour is read in dateTime's own zone, not the device zone.
        DateTimeField hourDateTimeField = dateTime.getChronology().hourOfDay();
        DateTime.Property property = dateTime.property(hourDateTimeField.getType());
        int hour = property.get();

        if (DateFormat.is24HourFormat(context)) {
            return context.getString(R.string.time_section_24hour, hour);
        } else {
            // The am/pm marker is printed from the same dateTime, so it agrees with the hour. For
            // example, 15 gives 3 with PM, 0 gives 12 with AM, and 12 stays 12.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("a");
            String amPmIndicator = formatter.print(dateTime);
            //if hour > 12 -> subtract 12 & return string with am-pm indicator (ie 3 pm); midnight is shown as 12
            if (hour > 12) {
                hour = hour - 12;
            } else {
                if (hour == 0) {
                    hour = 12;
                }
            }
            return context.getString(R.string.time_section_12hour, hour, amPmIndicator);
        }
    }

    /**
     * Returns the date pattern of the system locale.
     * - en: 29/06/2017
     * - zh: 2017/6/29
     *
     * @param context          {@link Context}
     * @param numberOfDigits   2 = drop the day fields, 3 = year only, any other value = full pattern
     * @return String format of date
     */
    private static String getDateFormat(Context context, int numberOfDigits) {
        // The cast assumes the framework returns a SimpleDateFormat. Any other type throws
        // ClassCastException. Field order and separators follow the device locale.
        String dateFormat = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toLocalizedPattern();
        switch (numberOfDigits) {
            //If numberOfDigits is 2, ignore the days
            case 2:
                // Works backward from the last 'd', deleting day letters. With no 'd', index
                // starts at -1 and the loop is skipped.
                int index = dateFormat.lastIndexOf("d");
                StringBuilder dateString = new StringBuilder(dateFormat);
                while(index >= 0){
                    if(dateString.charAt(index)== 'd'){
                        dateString.deleteCharAt(index);
                        index--;
                    } else if(dateString.charAt(index)!= 'y' && dateString.charAt(index)!= 'M'){
                        break;
                    } else {
                        index--;
                    }
                }
                // Clamped so the charAt below stays in range after the walk runs off the start.
                if (index < 0) {
                    index = 0;
                }
                // drop the separator left behind by the day field
                if(dateString.charAt(index)!= 'y' && dateString.charAt(index)!= 'M'){
                    dateString.deleteCharAt(index);
                }
                return dateString.toString();

            case 3:
                // Always "yyyy", whatever the locale.
                return smDateFormat_YearOnly;
        }
        // Any value other than 2 or 3 returns the locale's full pattern unchanged.
        return dateFormat;
    }

    private static String formatDateTimeString(Context mContext, String formatter, String dateTime, String timeZone, boolean useTimeOnly, boolean checkAmbiguous) throws DateTimeException{
        // A null or blank string becomes a null DateTime, which the overload below turns into "".
        // A malformed string throws.
        return formatDateTimeString(mContext, formatter, parseDateTime(dateTime), timeZone, useTimeOnly, checkAmbiguous);
    }

    public static DateTime parseDateTime(String dateTime) throws DateTimeException {
        DateTime givenDateTime;
        // A whitespace-only string counts as empty. It is logged and returns null rather than
        // throwing.
        if (dateTime == null || dateTime.trim().isEmpty()) {
            Logger.e(TAG, "Datetime is null or empty");
            return null;
        } else {
            try {
                givenDateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(dateTime);
            } catch (Exception ex) {
                Logger.e(TAG, "Fail to parse date time", ex);
                // Any parse failure is wrapped, with the original exception kept as the cause.
                throw new DateTimeException(ex);
            }
            return givenDateTime;
        }
    }

    private static String formatDateTimeString(Context mContext, String formatter, DateTime dateTime, String timeZone, boolean useTimeOnly, boolean checkAmbiguous) {
        String formattedDate;
        DateTimeFormatter formatterBuilder;
        if (dateTime == null) {
            return "";
        } else {
            // A null or blank zone means the device default. DateTimeZone.forID throws
            // IllegalArgumentException for an unknown ID.
            if (timeZone != null && !timeZone.trim().isEmpty()) {
                formatterBuilder = DateTimeFormat.forPattern(formatter).withZone(DateTimeZone.forID(timeZone));
            } else {
                formatterBuilder = DateTimeFormat.forPattern(formatter).withZone(DateTimeZone.getDefault());
            }
        }

        // Ambiguity is judged in the formatter's zone, the zone the time is printed in. Only
        // time-only output ever gets a marker.
        DateTime zonedDateTime = dateTime.withZone(formatterBuilder.getZone());
        if (useTimeOnly && isAmbiguousTime(zonedDateTime)) {
            // Give a warning about Ambiguous (fall back) time
            if(checkAmbiguous) {
                // append the DateTimeZone name in the configured locale
                String dateTimeZone = zonedDateTime.getZone().getName(zonedDateTime.getMillis(), mContext.getResources().getConfiguration().getLocales().get(0));
                formattedDate = mContext.getString(R.string.ambiguous_hour_timezone, formatterBuilder.print(dateTime), dateTimeZone);
            } else {
                // the marker is just a warning indicator
                formattedDate = mContext.getString(R.string.ambiguous_hour_indicator, formatterBuilder.print(dateTime));
            }
        } else {
            formattedDate = formatterBuilder.print(dateTime);
        }
        return formattedDate;
    }

    /**
     * Returns whether a specified time is Ambiguous: it looks up the next time zone transition after one hour before
     * the given time and checks whether the time lies within the offset change around that transition.
     *
     * @param mDateTime DateTime
     * @return boolean
     */
    public static boolean isAmbiguousTime(DateTime mDateTime) {
        // A null argument throws ValidateException.
        Validate.notNull(mDateTime, "dateTime");
        DateTimeZone tz = mDateTime.getZone();
        // Starts one hour earlier.
        long instant = tz.nextTransition(mDateTime.getMillis() - DateUtils.HOUR_IN_MILLIS);
        // One second before instant.
        long beforeTransition = instant - DateUtils.SECOND_IN_MILLIS;
        // abs keeps the adjustment non-negative, whichever of the two values is larger.
        long millisAdjustment = Math.abs(tz.getOffset(beforeTransition) - tz.getStandardOffset(beforeTransition));

        // Half-open window [instant - adjustment, instant + adjustment). For example, a 3,600,000
        // ms adjustment spans two hours, and the upper end is excluded.
        boolean isAmbiguous = (instant - millisAdjustment <= mDateTime.getMillis() && (mDateTime.getMillis() < instant + millisAdjustment));

        return isAmbiguous;
    }

}
