/*
 * Checks AppUtils against the date, time and image URL formats that the screens use.
 */
package com.talverix.b7shop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void datesAndTimesUseTheScreensFormats() throws Exception {
        // Only the order of the parsed times and a round trip are checked, not their absolute
        // millis.
        long six = AppUtils.parseToMillis("06:00", "HH:mm");
        long now = AppUtils.parseToMillis("14:30", "HH:mm");
        assertTrue(six < now && now < AppUtils.parseToMillis("21:00", "HH:mm"));
        // Formatting the parsed millis with the same pattern must give back the original text.
        assertEquals("14:30", AppUtils.formatNow(now, "HH:mm"));

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long today = day.parse(day.format(new Date())).getTime();
        long tomorrow = day.parse(AppUtils.getTomorrowDate()).getTime();
        // Rounding the day gap keeps the check true across a daylight-saving change, where the gap
        // is 23 or 25 hours rather than 24.
        assertEquals(1, Math.round((tomorrow - today) / 86400000.0));

        // A trailing .0 is removed, and a value without one comes back unchanged.
        assertEquals("2017-05-02 10:20:30", AppUtils.stripDecimalSuffix("2017-05-02 10:20:30.0"));
        assertEquals("2017-05-02 10:20:30", AppUtils.stripDecimalSuffix("2017-05-02 10:20:30"));
    }

    @Test
    public void imageUrlsCarryTheWantedSize() {
        // The size parameters join with ? when the URL has no query and with & after an existing
        // one, as the second case shows.
        assertEquals("https://img.example/a.jpg?w=250&h=250&mode=1",
                AppUtils.buildSizedUrl("https://img.example/a.jpg", 250, 250, 1));
        assertEquals("https://cdn.example/b.png?v=2&w=75&h=75&mode=1",
                AppUtils.buildSizedUrl("https://cdn.example/b.png?v=2", 75, 75, 1));
    }
}
