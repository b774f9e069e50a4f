/*
 * Checks the age text Age builds against a fixed reference time of 15 June 2024 at noon, so
 * results don't depend on the clock. The cases cover days, months with weeks, years, and the
 * approximate month-precision form with bold markup.
 */
package com.ixravio.ion.datamodel;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fixed reference time passed to each Age, so each elapsed amount is known exactly.
     */
    private final DateTime now = new DateTime(2024, 6, 15, 12, 0);

    private String text(DateTime birth, Age.BirthPrecision precision, boolean bold) {
        // The precision is given both to the constructor and to buildAgeString.
        return new Age(birth, precision, now).buildAgeString(context, bold, precision);
    }

    @Test
    public void ageTextInDaysMonthsAndYears() {
        // From 5 June 10:00 to 15 June 12:00 is 10 days and 2 hours, shown as 10 days.
        assertEquals("10 days", text(new DateTime(2024, 6, 5, 10, 0), Age.BirthPrecision.FULL, false));
        // Under a year: months plus the remaining weeks, abbreviated as there are two parts.
        assertEquals("3mo 2w", text(new DateTime(2024, 3, 1, 8, 0), Age.BirthPrecision.FULL, false));
        // From 10 January 2019 to 15 June 2024 is 5 whole years; day precision gives the same text
        // as full precision.
        assertEquals("5 years", text(new DateTime(2019, 1, 10, 8, 0), Age.BirthPrecision.DAY, false));
        // The constructor without a precision gives the same year text.
        assertEquals("5 years", new Age(new DateTime(2019, 1, 10, 8, 0), now).buildAgeString(context, false, Age.BirthPrecision.FULL));
    }

    @Test
    public void monthPrecisionCountsFromTheMonthAndIsApproximate() {
        // From Nov 1: 7 whole months, although Nov 20 to Jun 15 is under 7 months.
        assertEquals("<b>~</b><b>7</b> months", text(new DateTime(2023, 11, 20, 8, 0), Age.BirthPrecision.MONTH, true));
    }
}
