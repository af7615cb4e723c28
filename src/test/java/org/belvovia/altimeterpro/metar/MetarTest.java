/*
 * Tests the METAR readers. MetarParser pulls pressure in hectopascals and temperature in degrees
 * out of a raw report. MetarXmlParser turns an XML response into MetarRecord objects, and
 * DateParser reads the observation time. No state is shared between the calls.
 */
package org.belvovia.altimeterpro.metar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The METAR reading that calibration by airport rests on. */
@RunWith(RobolectricTestRunner.class)
public class MetarTest {

    private static List<MetarRecord> parse(String xml) throws Exception {
        return new MetarXmlParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void pressureFromQThenAThenSlp() {
        // Order of preference: a Q group wins, even over an A group placed before it. An A group
        // counts as inches of mercury times 100 and is converted with 33.8639. The SLP remark is
        // used only when neither group is present.
        assertEquals(998f, MetarParser.parsePressure("EGLL 011150Z 24012KT 9999 12/08 Q0998 NOSIG"), 0);
        assertEquals(1018f, MetarParser.parsePressure("KJFK 011151Z A2992 RMK Q1018"), 0);
        assertEquals(29.92f * 33.8639f, MetarParser.parsePressure("KJFK 011151Z 24/14 A2992 RMK AO2 SLP132"), 0.001);
        // SLP gives tenths of a hectopascal without the leading digits: 132 reads as 1013.2 and
        // 982 as 998.2.
        assertEquals(1013.2f, MetarParser.parsePressure("KJFK 011151Z 24/14 RMK AO2 SLP132"), 0.001);
        assertEquals(998.2f, MetarParser.parsePressure("KJFK 011151Z 24/14 RMK AO2 SLP982"), 0.001);
        // -1 marks that no pressure could be read, both for SLPNO and for a report with no
        // pressure group at all.
        assertEquals(-1f, MetarParser.parsePressure("KJFK 011151Z 24/14 RMK AO2 SLPNO"), 0);
        assertEquals(-1f, MetarParser.parsePressure("LFPG 011200Z 24008KT 9999 FEW030 18/11 NOSIG"), 0);
    }

    @Test
    public void temperatureBelowZeroOrMissing() {
        assertEquals(18, MetarParser.parseTemperature("LFPG 011200Z 24008KT 9999 18/11 Q1003"));
        assertEquals(-5, MetarParser.parseTemperature("ENGM 011200Z 36005KT M05/M10 Q1030"));
        // 999 marks a missing temperature group, while an M in front of a value makes it negative
        // (M05 gives -5).
        assertEquals(999, MetarParser.parseTemperature("ENGM 011200Z 36005KT Q1030"));
    }

    @Test
    public void xmlGivesEachMetarAndSkipsTheRest() throws Exception {
        // The first METAR holds an unrelated sky_condition element that must not disturb the
        // fields read after it. The second has no station_id, which stays null.
        List<MetarRecord> metars = parse("<?xml version=\"1.0\"?><response><errors/>"
                + "<data num_results=\"2\"><METAR><raw_text>LFPG 011200Z Q1003</raw_text>"
                + "<sky_condition><cover>FEW</cover></sky_condition><station_id>LFPG</station_id>"
                + "<observation_time>2025-06-01T12:00:00Z</observation_time></METAR>"
                + "<METAR><raw_text>LFPG 011130Z Q1004</raw_text></METAR></data></response>");
        assertEquals(2, metars.size());
        assertEquals("LFPG 011200Z Q1003", metars.get(0).rawText);
        assertEquals("LFPG", metars.get(0).stationId);
        assertEquals("2025-06-01T12:00:00Z", metars.get(0).observationTime);
        assertNull(metars.get(1).stationId);
        // A response holding only errors gives null rather than an empty list.
        assertNull(parse("<response><errors><error>bad station</error></errors></response>"));
    }

    /**
     * The expected exception must come from the second call. The first parse has to succeed and
     * read the time as UTC with no local offset; otherwise an AssertionError would fail the test.
     */
    @Test(expected = IllegalArgumentException.class)
    public void observationTimeIsUtc() {
        assertEquals(1748779200000L, DateParser.parseDate("2025-06-01T12:00:00Z").getTime());
        DateParser.parseDate("2025-06-01 12:00");
    }
}
