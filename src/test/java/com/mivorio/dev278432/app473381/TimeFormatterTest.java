/*
 * Checks that TimeFormatter turns milliseconds into m:ss below an hour and h:mm:ss from an hour,
 * dropping partial seconds.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59_999));
        assertEquals("1:00", TimeFormatter.format(60_000));
        assertEquals("59:59", TimeFormatter.format(3_599_000));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        // 36,123,000 ms is 36,123 s, which is 10 h, 2 min and 3 s.
        assertEquals("10:02:03", TimeFormatter.format(36_123_000));
    }
}
