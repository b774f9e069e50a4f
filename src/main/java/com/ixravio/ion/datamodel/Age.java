/*
 * Computes an age between a birth instant and a comparison instant as a few whole-unit Long
 * fields, and turns them into a localized display string. A constructor uses Joda-Time period
 * counts to pick the largest fitting unit, sometimes adding one smaller unit, and leaves every
 * other field at zero. buildAgeString must be called afterwards with an Android Context. It reads
 * the fields, formats each non-zero one through R.string resource ids, and uses the birth
 * precision to choose a zero-age fallback and whether to wrap the result as approximate.
 */
package com.ixravio.ion.datamodel;

import android.content.Context;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.common.R;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

/**
 * Calculates the age from a DateTime.
 */
public class Age implements Serializable {
    private static final long serialVersionUID = 6827138768638899797L;

    /**
     * The constructors set at most two of these, always adjacent (month plus week, or week plus
     * day); the rest stay 0. buildAgeString unboxes each field, so none may be null when it is
     * called.
     */
    public Long year, month, week, day, hour, minute;

    /**
     * An all-zero age; buildAgeString on it falls through to the precision-based fallback text.
     */
    public Age() {
        this.year = 0L;
        this.month = 0L;
        this.week = 0L;
        this.day = 0L;
        this.hour = 0L;
        this.minute = 0L;
    }

    /**
     * Same calculation as the precision-aware constructor when the precision is DAY or FULL,
     * except that under one day it still yields hours or minutes. A null birthDate leaves every
     * field at 0.
     */
    public Age(DateTime birthDate, DateTime compareToDate) {
        this.year = 0L;
        this.month = 0L;
        this.week = 0L;
        this.day = 0L;
        this.hour = 0L;
        this.minute = 0L;

        if (birthDate != null) {

            // Counts whole days between the exact instants, not midnights, so 23 hours after birth
            // still counts as under one day.
            int judgeDays = Days.daysBetween(birthDate, compareToDate).getDays();
            if (judgeDays < 1) {
                // Age is less than one day, calculate hours and minutes as appropriate

                long judgeHours = Hours.hoursBetween(birthDate, compareToDate).getHours();
                // Under one day, at most one of hour or minute is set; less than a minute leaves
                // both 0, and a compareToDate before birthDate gives a negative minute count.
                if (judgeHours > 0) {
                    this.hour = judgeHours;
                }
                else {
                    this.minute = new Long(Minutes.minutesBetween(birthDate, compareToDate).getMinutes());
                }
            } else {

                // Age is one day or greater
                // Shift birth date to beginning of day for comparison
                DateTime dateTruncatedBirthDate = new DateTime(birthDate.getYear(), birthDate.getMonthOfYear(), birthDate.getDayOfMonth(), 0, 0);

                // Get rid of years
                long judge = Years.yearsBetween(dateTruncatedBirthDate, compareToDate).getYears();
                // Two or more whole years shows only years, so 2 years 11 months reads as 2 years.
                if (judge >= 2) {
                    this.year = judge;
                    return;
                }

                // Get rid of months
                long monthCount = Months.monthsBetween(dateTruncatedBirthDate, compareToDate).getMonths();
                // Between one and two years, months are counted from birth including the full
                // year, e.g. 18 months after birth gives month=18 with no weeks.
                if (judge == 1) {
                    this.month = monthCount;
                    return;
                }
                // Under a year but at least two months: for a birth on the 1st compared 2 months
                // and 19 days later, month=2, the birth date is shifted forward 2 months, and the
                // 19 remaining days give week=2.
                if (monthCount >= 2) {
                    this.month = monthCount;
                    int monthDuration = month.intValue();
                    // Adding months through the chronology's months field clamps to the end of
                    // shorter months, so the weeks counted next cover only what is left after the
                    // whole months.
                    DateTime monthTruncatedBirthDate = monthDuration == 0 ? dateTruncatedBirthDate : dateTruncatedBirthDate.withMillis(dateTruncatedBirthDate.getChronology().months().add(dateTruncatedBirthDate.getMillis(), monthDuration));
                    this.week = new Long(Weeks.weeksBetween(monthTruncatedBirthDate, compareToDate).getWeeks());
                    return;
                }

                // Get rid of days
                judge = Days.daysBetween(dateTruncatedBirthDate, compareToDate).getDays();
                // Fewer than two months but at least 29 days: 40 days gives week=5, the birth date
                // is shifted forward 35 days, and the remaining 5 days give day=5.
                if (judge >= 29) {
                    this.week = new Long(Weeks.weeksBetween(dateTruncatedBirthDate, compareToDate).getWeeks());
                    int weekDuration = this.week.intValue();
                    DateTime weekTruncatedBirthDate = weekDuration == 0 ? dateTruncatedBirthDate : dateTruncatedBirthDate.withMillis(dateTruncatedBirthDate.getChronology().weeks().add(dateTruncatedBirthDate.getMillis(), weekDuration));
                    this.day = new Long(Days.daysBetween(weekTruncatedBirthDate, compareToDate).getDays());
                    return;
                }
                // Under 29 days only days are set; the judge>0 test keeps day at 0 when no whole
                // day separates the midnight-truncated birth from compareToDate.
                if (judge > 0) {
                    this.day = Long.valueOf(judge);
                }
            }
        }
    }

    /**
     * Builds the string for displaying the age of the patient.
     *
     * @param context may be a context of the system
     * @return age string to be displayed
     */
    public String buildAgeString(Context context, boolean boldNumeric, BirthPrecision birthDatePrecision) throws IllegalArgumentException {
        // If more than one age component is present, then the abbreviated form should be used
        int greaterAgeComponents = (this.year != 0 ? 1 : 0);
        // Counts the non-zero fields; since the constructors set at most two, the abbreviated unit
        // words are used exactly when a pair such as month plus week is present.
        greaterAgeComponents = (this.month != 0 ? greaterAgeComponents + 1 : greaterAgeComponents);
        greaterAgeComponents = (this.week != 0 ? greaterAgeComponents + 1 : greaterAgeComponents);
        greaterAgeComponents = (this.day != 0 ? greaterAgeComponents + 1 : greaterAgeComponents);
        greaterAgeComponents = (this.hour != 0 ? greaterAgeComponents + 1 : greaterAgeComponents);
        greaterAgeComponents = (this.minute != 0 ? greaterAgeComponents + 1 : greaterAgeComponents);
        boolean useAbbreviation = greaterAgeComponents >= 2;

        String yearString = "";
        String monthString = "";
        String weekString = "";
        String dayString = "";
        String hourString = "";
        String minuteString = "";

        if (this.year != 0) {
            String yearDuration = String.valueOf(this.year);

            if (boldNumeric) {
                // The bolded number comes from a resource format that wraps the number string, so
                // the output is meant for HTML rendering.
                yearDuration = context.getString(R.string.bolds_forhtml, Long.toString(this.year));
            }

            if (useAbbreviation) {
                yearString = context.getString(R.string.ageformat, yearDuration, context.getString(R.string.years_abbreviation));
            }
            else {
                // Outside abbreviation mode, the plural unit word is used only for values above 1,
                // so 1 and any negative value take the singular form.
                yearString = this.year > 1 ? context.getString(R.string.ageformat_spaced, yearDuration, context.getString(R.string.years))
                        : context.getString(R.string.ageformat_spaced, yearDuration, context.getString(R.string.year));
            }
        }
        if (this.month != 0) {
            String monthDuration = String.valueOf(this.month);

            if (boldNumeric) {
                monthDuration = context.getString(R.string.bolds_forhtml, Long.toString(this.month));
            }

            if (useAbbreviation) {
                monthString = context.getString(R.string.ageformat, monthDuration, context.getString(R.string.months_abbreviation));
            }
            else {
                monthString = this.month > 1 ? context.getString(R.string.ageformat_spaced, monthDuration, context.getString(R.string.months))
                        : context.getString(R.string.ageformat_spaced, monthDuration, context.getString(R.string.month));
            }
        }
        if (this.week != 0) {
            String weekDuration = String.valueOf(this.week);

            if (boldNumeric) {
                weekDuration = context.getString(R.string.bolds_forhtml, Long.toString(this.week));
            }

            if (useAbbreviation) {
                weekString = context.getString(R.string.ageformat, weekDuration, context.getString(R.string.weeks_abbreviation));
            }
            else {
                weekString = this.week > 1 ? context.getString(R.string.ageformat_spaced, weekDuration, context.getString(R.string.weeks))
                        : context.getString(R.string.ageformat_spaced, weekDuration, context.getString(R.string.week));
            }
        }
        if (this.day != 0) {
            String dayDuration = String.valueOf(this.day);

            if (boldNumeric) {
                dayDuration = context.getString(R.string.bolds_forhtml, Long.toString(this.day));
            }

            if (useAbbreviation) {
                dayString = context.getString(R.string.ageformat, dayDuration, context.getString(R.string.days_abbreviation));
            }
            else {
                dayString = this.day > 1 ? context.getString(R.string.ageformat_spaced, dayDuration, context.getString(R.string.days))
                        : context.getString(R.string.ageformat_spaced, dayDuration, context.getString(R.string.day));
            }
        }
        if (this.hour != 0) {
            String hourDuration = String.valueOf(this.hour);

            if (boldNumeric) {
                hourDuration = context.getString(R.string.bolds_forhtml, Long.toString(this.hour));
            }

            if (useAbbreviation) {
                hourString = context.getString(R.string.ageformat, hourDuration, context.getString(R.string.hours_abbreviation));
            }
            else {
                hourString = this.hour > 1 ? context.getString(R.string.ageformat_spaced, hourDuration, context.getString(R.string.hours))
                        : context.getString(R.string.ageformat_spaced, hourDuration, context.getString(R.string.hour));
            }
        }
        if (this.minute != 0) {
            String minuteDuration = String.valueOf(this.minute);

            if (boldNumeric) {
                minuteDuration = context.getString(R.string.bolds_forhtml, Long.toString(this.minute));
            }

            if (useAbbreviation) {
                // Only minutes choose between singular and plural abbreviations; the other units
                // use a single abbreviation whatever the count.
                if (this.minute > 1)
                    minuteString = context.getString(R.string.ageformat, minuteDuration, context.getString(R.string.minutes_abbreviation));
                else {
                    minuteString = context.getString(R.string.ageformat, minuteDuration, context.getString(R.string.minute_abbreviation));
                }
            }
            else {
                minuteString = this.minute > 1 ? context.getString(R.string.ageformat_spaced, minuteDuration, context.getString(R.string.minutes))
                        : context.getString(R.string.ageformat_spaced, minuteDuration, context.getString(R.string.minute));
            }
        }

        // Empty components are passed as empty strings, so if the filled format is only
        // whitespace, the trim makes it empty and the fallback below is used.
        String totalAge = context.getString(R.string.agedisplay, yearString, monthString, weekString, dayString, hourString, minuteString).trim();

        // if all fields are 0 i.e. incomplete years, months or days, manually build the age string
        if (totalAge.isEmpty()) {
            // An all-zero age means less than one unit at the stored precision. The switch
            // replaces it with a zero count in the coarsest unit the precision allows.
            switch (birthDatePrecision) {
                case FULL:
                    // FULL returns the application's default field text directly, bypassing the
                    // approximate wrapping below.
                    return AppUtils.defaultField(context, null).toString();
                case YEAR:
                    // The number argument is either a bolded String or the Integer 0, so the
                    // format receives an Object of either type. YEAR and MONTH then break and are
                    // wrapped as approximate by the check below.
                    totalAge = context.getString(R.string.ageformat_spaced, (boldNumeric ? context.getString(R.string.bolds_forhtml, Integer.toString(0)) : 0), context.getString(R.string.years));
                    break;
                case MONTH:
                    totalAge = context.getString(R.string.ageformat_spaced, (boldNumeric ? context.getString(R.string.bolds_forhtml, Integer.toString(0)) : 0), context.getString(R.string.months));
                    break;
                case DAY:
                    // DAY is the only precision that is wrapped as approximate here, because the
                    // later wrapping applies only to MONTH and YEAR.
                    String dayApprox = context.getString(R.string.ageformat_spaced, (boldNumeric ? context.getString(R.string.bolds_forhtml, Integer.toString(0)) : 0), context.getString(R.string.days));
                    return boldNumeric ? context.getString(R.string.agedisplay_approximate, dayApprox) : context.getString(R.string.agedisplay_approximate_notbold, dayApprox);

                default:
                    // Reached for any enum constant without a case above. A null precision fails
                    // at the switch itself before reaching this default.
                    throw new IllegalArgumentException("Birth date precision flag is set to an unsupported value.");
            }
        }

        // Non-empty ages are wrapped as approximate only for MONTH and YEAR precision. The bold or
        // not-bold variant follows boldNumeric, so the wrapper matches the number styling.
        if (birthDatePrecision == BirthPrecision.MONTH || birthDatePrecision == BirthPrecision.YEAR) {
            // Approximate age display only applicable when precision is month or year
            return boldNumeric ? context.getString(R.string.agedisplay_approximate, totalAge) : context.getString(R.string.agedisplay_approximate_notbold, totalAge);
        }

        return totalAge;
    }

    /**
     * States how much of the stored birth date is known, from the full instant down to only the
     * year.
     */
    public enum BirthPrecision {
        DAY, FULL, MONTH, YEAR
    }

    /**
     * Same as the two-argument constructor, but a coarser precision truncates the birth date to
     * the start of its year or month first, so unknown parts never add fractional units.
     */
    public Age(DateTime birthDate, BirthPrecision birthDatePrecision, DateTime compareToDate) {
        this.year = 0L;
        this.month = 0L;
        this.week = 0L;
        this.day = 0L;
        this.hour = 0L;
        this.minute = 0L;

        if (birthDate != null) {
            int judgeDays = Days.daysBetween(birthDate, compareToDate).getDays();
            if (judgeDays < 1) {
                // With day or unknown precision, an age under one day is left all zero instead of
                // being shown in hours or minutes.
                if (birthDatePrecision == null || birthDatePrecision == BirthPrecision.DAY) {
                    this.day = 0L;
                    return;
                }

                long judgeHours = Hours.hoursBetween(birthDate, compareToDate).getHours();
                if (judgeHours > 0) {
                    this.hour = judgeHours;
                }
                else {
                    this.minute = new Long(Minutes.minutesBetween(birthDate, compareToDate).getMinutes());
                }
            } else {
                int monthCount;

                // Age is one day or greater
                // Shift birth date to beginning of day for comparison if needed
                if (birthDatePrecision == BirthPrecision.YEAR) {
                    // Measures from the start of the birth year, so a birth in August compared in
                    // March of the next year gives year=1. No smaller unit is ever set for YEAR
                    // precision.
                    DateTime yearTruncatedBirthDate = new DateTime(birthDate.getYear(), 1, 1, 0, 0);
                    this.year = new Long(Years.yearsBetween(yearTruncatedBirthDate, compareToDate).getYears());
                    return;
                } else if (birthDatePrecision == BirthPrecision.MONTH) {
                    // Measures from the first of the birth month, so the stored day of month does
                    // not affect the count.
                    DateTime monthTruncatedBirthDate = new DateTime(birthDate.getYear(), birthDate.getMonthOfYear(), 1, 0, 0);
                    // Get rid of years first
                    long judge = new Long(Years.yearsBetween(monthTruncatedBirthDate, compareToDate).getYears());
                    // Two or more years shows only years, as in the day-precision path.
                    if (judge >= 2) {
                        this.year = judge;
                        return;
                    }
                    // Then get rid of months
                    monthCount = Months.monthsBetween(monthTruncatedBirthDate, compareToDate).getMonths();
                    // Under two years, months are counted from the first of the birth month,
                    // including any full year, and no weeks are added.
                    if (judge == 1 || judge == 0) {
                        this.month = new Long(monthCount);
                        return;
                    }
                }

                // Day-precision calculation used for the remaining precisions, truncating the
                // birth to midnight in the default time zone.
                DateTime dateTruncatedBirthDate = new DateTime(birthDate.getYear(), birthDate.getMonthOfYear(), birthDate.getDayOfMonth(), 0, 0);

                // Get rid of years
                long judge = new Long(Years.yearsBetween(dateTruncatedBirthDate, compareToDate).getYears());
                if (judge >= 2) {
                    this.year = judge;
                    return;
                }

                // Get rid of months
                monthCount = Months.monthsBetween(dateTruncatedBirthDate, compareToDate).getMonths();
                if (judge == 1) {
                    this.month = new Long(monthCount);
                    return;
                }
                // A month count of 2 or more under one year adds the leftover whole weeks after
                // shifting the birth date forward by those months.
                if (monthCount >= 2) {
                    this.month = new Long(monthCount);
                    int monthDuration = month.intValue();
                    DateTime monthTruncatedBirthDate = monthDuration == 0 ? dateTruncatedBirthDate : dateTruncatedBirthDate.withMillis(dateTruncatedBirthDate.getChronology().months().add(dateTruncatedBirthDate.getMillis(), monthDuration));
                    // This monthTruncatedBirthDate is the shifted date declared on the line above,
                    // not the first-of-month date from the MONTH branch.
                    this.week = new Long(Weeks.weeksBetween(monthTruncatedBirthDate, compareToDate).getWeeks());
                    return;
                }

                // Get rid of days
                judge = new Long(Days.daysBetween(dateTruncatedBirthDate, compareToDate).getDays());
                // From 29 days to under two months, the age is shown as weeks plus leftover days,
                // e.g. 30 days gives week=4 and day=2.
                if (judge >= 29) {
                    this.week = new Long(Weeks.weeksBetween(dateTruncatedBirthDate, compareToDate).getWeeks());
                    int weekDuration = this.week.intValue();
                    DateTime weekTruncatedBirthDate = weekDuration == 0 ? dateTruncatedBirthDate : dateTruncatedBirthDate.withMillis(dateTruncatedBirthDate.getChronology().weeks().add(dateTruncatedBirthDate.getMillis(), weekDuration));
                    this.day = new Long(Days.daysBetween(weekTruncatedBirthDate, compareToDate).getDays());
                    return;
                }
                if (judge > 0) {
                    this.day = Long.valueOf(judge);
                }
            }
        }
    }
}
