/*
 * Checks the time built-ins: the current time in seconds since 1970, and decoding and encoding
 * against a fixed count of seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** time, decode-universal-time, encode-universal-time (seconds since 1970). */
public class ScriptTimeTest {

    @Test
    public void timeIsTheCurrentSecond() {
        int now = (int) (System.currentTimeMillis() / 1000L);
        int time = ((Integer) Scripts.eval("(time)")).intValue();
        // The five-second window covers a clock tick between the two readings.
        assertTrue(time >= now && time <= now + 5);
    }

    @Test
    public void decodeListsTheCalendarFields() {
        // 86400 + 10800 + 240 + 5 = 97445 seconds is one day, 3 hours, 4 minutes and 5 seconds
        // after 1970 began. It decodes to second 5, minute 4, hour 3, day 2, month 1, year 1970,
        // followed by three more fields.
        assertEquals("(5 4 3 2 1 1970 4 nil \"GMT\")",
            String.valueOf(Scripts.eval("(decode-universal-time (+ 86400 (* 3 3600) (* 4 60) 5) \"GMT\")")));
    }

    @Test
    public void encodeCountsSecondsFromTheFields() {
        // Encoding the same fields gives back 97445.
        assertEquals(new Integer(97445), Scripts.eval("(encode-universal-time 5 4 3 2 1 1970 \"GMT\")"));
    }
}
