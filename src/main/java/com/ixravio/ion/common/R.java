package com.ixravio.ion.common;

/**
 * Contains the strings used in some objects, and utilizes the values from the "strings.xml" file in Android
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static final int agedisplay;
        public static final int agedisplay_approximate;
        public static final int agedisplay_approximate_notbold;
        public static final int ageformat;
        public static final int ageformat_spaced;
        public static final int ambiguous_hour_indicator;
        public static final int ambiguous_hour_timezone;
        public static final int bolds_forhtml;
        public static final int datetimeformat;
        public static final int day;
        public static final int days;
        public static final int days_abbreviation;
        public static final int hour;
        public static final int hours;
        public static final int hours_abbreviation;
        public static final int minute;
        public static final int minute_abbreviation;
        public static final int minutes;
        public static final int minutes_abbreviation;
        public static final int month;
        public static final int months;
        public static final int months_abbreviation;
        public static final int second;
        public static final int seconds;
        public static final int time_section_12hour;
        public static final int time_section_24hour;
        public static final int timeagoformat;
        public static final int today;
        public static final int today_yesterday_datetime;
        public static final int tomorrow;
        public static final int value_default;
        public static final int week;
        public static final int weeks;
        public static final int weeks_abbreviation;
        public static final int year;
        public static final int years;
        public static final int years_abbreviation;
        public static final int yesterday;

        static {
            agedisplay = 2131820608;
            agedisplay_approximate = 2131820609;
            agedisplay_approximate_notbold = 2131820610;
            ageformat = 2131820611;
            ageformat_spaced = 2131820612;
            ambiguous_hour_indicator = 2131820614;
            ambiguous_hour_timezone = 2131820615;
            bolds_forhtml = 2131820637;
            datetimeformat = 2131820662;
            day = 2131820667;
            days = 2131820668;
            days_abbreviation = 2131820669;
            hour = 2131820699;
            hours = 2131820700;
            hours_abbreviation = 2131820701;
            minute = 2131820730;
            minute_abbreviation = 2131820731;
            minutes = 2131820732;
            minutes_abbreviation = 2131820733;
            month = 2131820734;
            months = 2131820735;
            months_abbreviation = 2131820736;
            second = 2131820799;
            seconds = 2131820800;
            time_section_12hour = 2131820838;
            time_section_24hour = 2131820839;
            timeagoformat = 2131820840;
            today = 2131820842;
            today_yesterday_datetime = 2131820843;
            tomorrow = 2131820844;
            value_default = 2131820850;
            week = 2131820856;
            weeks = 2131820857;
            weeks_abbreviation = 2131820858;
            year = 2131820860;
            years = 2131820861;
            years_abbreviation = 2131820862;
            yesterday = 2131820863;
        }

        private string() {
        }
    }
}
