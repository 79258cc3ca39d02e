/*
 * Checks PostgresDarkUtils on WAL file names, which have three 8-digit hex parts (timeline, high
 * LSN word, segment). It covers their start LSNs, segment distances, LSN parsing errors and the
 * output of main.
 */
package io.arenadata.adbm.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import static io.arenadata.adbm.common.utils.PostgresDarkUtils.parseLSN;
import static io.arenadata.adbm.common.utils.PostgresDarkUtils.pgLSN64ToLSN;
import static io.arenadata.adbm.common.utils.PostgresDarkUtils.pgWALDifference;
import static io.arenadata.adbm.common.utils.PostgresDarkUtils.pgWALFileDifference;
import static io.arenadata.adbm.common.utils.PostgresDarkUtils.pgWALFileName;
import static io.arenadata.adbm.common.utils.PostgresDarkUtils.pgWalFileStartLSN64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PostgresDarkUtilsTest {

    @Test
    void walNamesLsnsAndDifferences() {
        // With 0x4000000-byte segments, the name is for the byte before the LSN: 666/DC000000 lies
        // in segment 0x37, 0/3FFFFFF lies in segment 0, and 0/0 steps back to FFFFFFFF/3F. A 0x
        // prefix is also accepted.
        assertEquals("000000010000066600000037", pgWALFileName("666/DC000001", 1));
        assertEquals("000000030000000000000000", pgWALFileName("0x0/4000000", 3));
        assertEquals("00000001FFFFFFFF0000003F", pgWALFileName("0/0", 1));
        assertEquals("666/DC000001", pgLSN64ToLSN(pgWalFileStartLSN64("000000010000066600000037")));
        assertEquals(BigInteger.ONE.negate(), pgWalFileStartLSN64("0000000100000666"));

        // Distances count segments, 64 per high word. 666/DBFFFFFE lies in segment 0x36 and
        // 666/DC000000 in 0x37, giving 1. 2/0 and 1/0 step back to segments 127 and 63, giving
        // -64.
        assertEquals(1, pgWALDifference("666/DBFFFFFF", "666/DC000001"));
        assertEquals(0, pgWALDifference("666/DBFFFFFF", "666/DC000000"));
        assertEquals(-64, pgWALDifference("2/0", "1/0"));
        assertEquals(1, pgWALFileDifference("00000001000000000000003F", "000000010000000100000000"));
        assertEquals(2, pgWALFileDifference("00000001000000010000003E", "000000010000000200000000"));

        assertThrows(IllegalArgumentException.class, () -> parseLSN("1-ABCD"));
        assertThrows(IllegalArgumentException.class, () -> parseLSN("1/XYZ"));
        assertThrows(IllegalArgumentException.class, () -> parseLSN(""));
    }

    @Test
    void mainPrintsItsExamples() {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is sent to a buffer and restored in finally, even if main throws.
        System.setOut(new PrintStream(out));
        try {
            PostgresDarkUtils.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertTrue(out.toString().contains("Wal file name: 000000010000066600000037. LSN: 666/DC000001"));
    }
}
