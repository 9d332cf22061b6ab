package com.torsania.khenshin.widgets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateValidatorTest {

    /** June 2030. */
    private final DateValidator validator = new DateValidator(new Calendar.Builder().setDate(2030, Calendar.JUNE, 15).build());

    @Test
    public void acceptsFromTheCurrentMonthToTwentyYearsAhead() {
        assertTrue(validator.isValidHelper("06", "30"));
        assertTrue(validator.isValidHelper("1", "2050"));
        assertFalse(validator.isValidHelper("05", "30"));
        assertFalse(validator.isValidHelper("12", "51"));
        assertFalse(validator.isValidHelper("12", "29"));
    }

    @Test
    public void rejectsMalformedMonthsAndYears() {
        assertFalse(validator.isValidHelper("13", "31"));
        assertFalse(validator.isValidHelper("0", "31"));
        assertFalse(validator.isValidHelper("ab", "31"));
        assertFalse(validator.isValidHelper("06", "031"));
        assertFalse(validator.isValidHelper("", "31"));
    }

    @Test
    public void rejectsFourDigitYearsOfAnotherCentury() {
        assertTrue(validator.isValidHelper("06", "2030"));
        assertFalse(validator.isValidHelper("06", "2130"));
        assertFalse(validator.isValidHelper("12", "1935"));
    }
}
