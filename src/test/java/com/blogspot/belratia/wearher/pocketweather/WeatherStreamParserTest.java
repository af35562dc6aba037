/*
 * Builds small GRIB2 messages in memory, joins one or two of them into a single stream and runs
 * WeatherStreamParser over it. It then checks what was stored by looking records up through
 * StorageTest. message() frames sections 1, 3, 4, 5 and 6 with section(), then wraps them in a
 * 16-byte indicator and four closing bytes. Each test first saves a location, because the parser
 * stores records under that location's id together with the source string both are given. The
 * second test runs the parser on its own thread with a time limit, so a parser that waits forever
 * on a short stream fails the test instead of hanging it.
 */
package com.blogspot.belratia.wearher.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** A GRIB2 message built here: the parser stores the listed parameter and drops an unlisted one. */
@RunWith(RobolectricTestRunner.class)
public class WeatherStreamParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void section(ByteArrayOutputStream out, int number, byte[] payload) {
        // The header is a 4-byte big-endian length that counts itself and the number byte, then
        // the section number. A 16-byte payload gives 21.
        out.write(ByteBuffer.allocate(5).putInt(payload.length + 5).put((byte) number).array(), 0, 5);
        out.write(payload, 0, payload.length);
    }

    /** One GRIB2 message: reference time 2024-06-21 00:00 UTC, forecast hour 6, one field. */
    static byte[] message(int category, int number, int surface, int surfaceValue, float value) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Payload offsets count from the byte after the 5-byte header. The year goes at 7, the
        // month at 9 and the day at 10, while the hour at 11 stays zero, which gives the reference
        // time in the comment above. The section is 21 bytes.
        section(body, 1, ByteBuffer.allocate(16).putShort(2, (short) 7).putShort(7, (short) 2024)
                .put(9, (byte) 6).put(10, (byte) 21).array());
        // The payload is all zeros, so the section is 14 bytes.
        section(body, 3, new byte[9]);
        // Category and number go at payload offsets 4 and 5, the hour 6 at 13, and the surface
        // type and value at 17 and 19. Payload offsets 9 and 10 stay zero; the second test
        // rewrites them. The section is 34 bytes.
        section(body, 4, ByteBuffer.allocate(29).put(4, (byte) category).put(5, (byte) number)
                .putInt(13, 6).put(17, (byte) surface).putInt(19, surfaceValue).array());
        // The value is a big-endian IEEE float at payload offset 6, and the section is 21 bytes.
        section(body, 5, ByteBuffer.allocate(16).putFloat(6, value).array());
        // A 6-byte section; cutting 5 bytes from the end of a message removes this byte and the
        // four closing bytes.
        section(body, 6, new byte[]{(byte) 255});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The offset-8 field holds the whole message length: 16 + (21 + 14 + 34 + 21 + 6) + 4 =
        // 116.
        byte[] head = ByteBuffer.allocate(16).put("GRIB".getBytes()).put(7, (byte) 2)
                .putLong(8, 16 + body.size() + 4).array();
        out.write(head, 0, 16);
        out.write(body.toByteArray(), 0, body.size());
        // These four bytes close the message and are counted in the length above.
        out.write('7'); out.write('7'); out.write('7'); out.write('7');
        return out.toByteArray();
    }

    @Test
    public void storesTheValueOfAListedParameterAtItsLevelAndTime() throws Exception {
        // The source string matches the one given to the parser below.
        SavedLocation place = StorageTest.saveLocation(context, "Here", "52000000", "21000000", "2024062100");
        String id = "" + place.getId();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] temperature = message(0, 0, 103, 2, 291.5f);
        // Same level as the temperature, but parameter number 1; the test expects the parser to
        // drop it.
        byte[] unlisted = message(0, 1, 103, 2, 7f);
        stream.write(temperature, 0, temperature.length);
        stream.write(unlisted, 0, unlisted.length);

        new WeatherStreamParser("2024062100", id).parseStream(new ByteArrayInputStream(stream.toByteArray()), context);

        // Looked up with the same surface, surface value, category and number that message() was
        // given.
        WeatherRecord[] stored = StorageTest.record(context, id, "103", "2", "0", "0").loadAllMatching(context);
        assertEquals(1, stored.length);
        assertEquals(291.5f, Float.parseFloat(stored[0].getTemperature()), 0.001f);
        // 1718928000 is 2024-06-21 00:00 UTC in epoch seconds, so the stored time is that plus 6
        // hours: 1718949600.
        assertEquals("" + (1718928000L + 6 * 3600), stored[0].getTime());
        assertEquals(0, StorageTest.record(context, id, "103", "2", "0", "1").loadAllMatching(context).length);
    }

    /**
     * Hours after the reference time are sign and magnitude: 80 01 is -1, so forecast hour 6 is
     * stored at 5. A file that ends inside a section the parser skips is rejected.
     */
    @Test
    public void negativeHourOffsetAndAFileEndingInsideASkippedSection() throws Exception {
        SavedLocation place = StorageTest.saveLocation(context, "Here", "52000000", "21000000", "2024062100");
        String id = "" + place.getId();
        byte[] temperature = message(0, 0, 103, 2, 291.5f);
        // This is 56, the first payload byte of section 4: the 16-byte indicator, section 1 (21),
        // section 3 (14), then the 5-byte header of section 4.
        int section4 = 16 + 21 + 14 + 5;
        temperature[section4 + 9] = (byte) 0x80;
        temperature[section4 + 10] = 1;
        byte[] cut = message(0, 1, 103, 2, 7f);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(temperature, 0, temperature.length);
        // the second message ends after the header of section 6, before its one byte
        stream.write(cut, 0, cut.length - 5);

        // A parser that blocks makes get() throw TimeoutException, which fails the test. Marking
        // the thread as a daemon keeps it from holding the JVM open. A rejection thrown by the
        // parser arrives as the ExecutionException below.
        FutureTask<Void> parse = new FutureTask<>(() -> {
            new WeatherStreamParser("2024062100", id).parseStream(new ByteArrayInputStream(stream.toByteArray()), context);
            return null;
        });
        Thread parser = new Thread(parse);
        parser.setDaemon(true);
        parser.start();
        try {
            parse.get(30, TimeUnit.SECONDS);
            fail("a file cut short was accepted");
        } catch (ExecutionException rejected) {
            // the parser reports the short file
        }

        // The first message was stored before the cut one failed, so its record stays. It sits at
        // 1718928000 + 5 × 3600 = 1718946000.
        WeatherRecord[] stored = StorageTest.record(context, id, "103", "2", "0", "0").loadAllMatching(context);
        assertEquals(1, stored.length);
        assertEquals("" + (1718928000L + 5 * 3600), stored[0].getTime());
    }
}
