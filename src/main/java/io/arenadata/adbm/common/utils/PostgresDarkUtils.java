package io.arenadata.adbm.common.utils;

import java.math.BigInteger;

public class PostgresDarkUtils {

    /**
     * Each segment is 64 MiB, so a 4 GiB log id holds 2^32 / 2^26 = 64 segments.
     */
    private static final long XLOG_SEG_SIZE = 64 * 1024 * 1024;
    private static final BigInteger XLOG_SEG_SIZE_I = BigInteger.valueOf(XLOG_SEG_SIZE);
    private static final long XLOG_SEG_PER_XLOGID = 64;
    private static final BigInteger XLOG_SEG_PER_XLOGID_I = BigInteger.valueOf(XLOG_SEG_PER_XLOGID);
    private static final BigInteger FIRST4_BYTE_MASK = new BigInteger("FFFFFFFF", 16);
    private static final BigInteger ULONG_MAX = new BigInteger("FFFFFFFFFFFFFFFF", 16);

    /**
     * Generate the WAL file name for a given LSN and timeline - returns the segment file name.
     *
     * @param lsn      The log sequence number.
     * @param timeline The timeline ID.
     * @return WAL file name (segment file name) for the given LSN.
     */
    public static String pgWALFileName(String lsn, int timeline) {
        BigInteger lsn64 = parseLSN(lsn);
        // parseLSN subtracts one, so an LSN exactly on a boundary maps to the preceding segment.
        // "0/4000000" on timeline 1 gives "000000010000000000000000". "0/0" becomes ULONG_MAX,
        // giving "00000001FFFFFFFF0000003F".
        long segNo = lsn64.divide(XLOG_SEG_SIZE_I).longValue();
        // Calculate the logId and logSeg based on segNo
        long logId = segNo / XLOG_SEG_PER_XLOGID;
        long logSeg = segNo % XLOG_SEG_PER_XLOGID;

        // Format the WAL file name
        return String.format("%08X%08X%08X", timeline, logId, logSeg);
    }

    /**
     * Convert WAL file name to LSN
     *
     * @param walFile is the WAL file name (inverse to pgWALFileName).
     * @return start LSN of the WAL file plus one, or -1 if the name is not 24 characters long.
     */
    public static BigInteger pgWalFileStartLSN64(String walFile) {
        // The first eight characters (the timeline) are not read.
        if (walFile.length() != 24) {
            return BigInteger.ONE.negate();
        }
        long logId = Long.parseLong(walFile.substring(8, 16), 16);
        long logSeg = Long.parseLong(walFile.substring(16, 24), 16);

        // Example: "000000010000066600000037" has log id 0x666 and segment 0x37. (0x666 * 64 +
        // 0x37) * 2^26 + 1 prints as 666/DC000001. The +1 cancels the -1 in parseLSN.
        return BigInteger.valueOf(logId).multiply(XLOG_SEG_PER_XLOGID_I)
                .add(BigInteger.valueOf(logSeg))
                .multiply(XLOG_SEG_SIZE_I)
                .add(BigInteger.ONE);
    }

    /**
     * Convert LSN value into LSN string as returned by Postgres.
     *
     * @param lsn64 is the value of LSN in postgres
     * @return "i/j" LSN hex encoded format as used and returned by Postgres (i and j are hexadecimal numbers)
     */
    public static String pgLSN64ToLSN(BigInteger lsn64) {
        // The high half is printed without padding. The low half is padded to eight hex digits.
        long low = lsn64.and(FIRST4_BYTE_MASK).longValue();
        long high = lsn64.shiftRight(32).and(FIRST4_BYTE_MASK).longValue();
        return String.format("%X/%08X", high, low);
    }

    /**
     * Calculates the distance in WAL terms between two LSNs.
     *
     * @param lsnStart left edge
     * @param lsnEnd   right edge
     * @return count of segments within LSN boundaries
     */
    public static long pgWALDifference(String lsnStart, String lsnEnd) {
        // Both ends are reduced by one first. "666/DBFFFFFF" to "666/DC000001" gives 1, while to
        // "666/DC000000" it gives 0. The result is negative when the end precedes the start.
        BigInteger lsnStartLong = parseLSN(lsnStart);
        BigInteger lsnEndLong = parseLSN(lsnEnd);

        long segNoStart = lsnStartLong.divide(XLOG_SEG_SIZE_I).longValue();
        long segNoEnd = lsnEndLong.divide(XLOG_SEG_SIZE_I).longValue();

        return segNoEnd - segNoStart;
    }

    /**
     * @return count of segments between the two WAL files
     */
    public static long pgWALFileDifference(String walStart, String walEnd) {
        // The +1 never changes the segment number. A malformed name yields -1, which divides to
        // segment 0.
        BigInteger lsnStartLong = pgWalFileStartLSN64(walStart);
        BigInteger lsnEndLong = pgWalFileStartLSN64(walEnd);

        long segNoStart = lsnStartLong.divide(XLOG_SEG_SIZE_I).longValue();
        long segNoEnd = lsnEndLong.divide(XLOG_SEG_SIZE_I).longValue();

        return segNoEnd - segNoStart;
    }

    /**
     * Helper method to parse an LSN string (e.g., "1/ABCDEFAB") into a 64-bit value.
     *
     * @param lsn The LSN string to be parsed.
     * @return The LSN minus one as a 64-bit value, or ULONG_MAX for a zero LSN.
     */
    public static BigInteger parseLSN(String lsn) {
        if (lsn == null || lsn.isEmpty()) {
            throw new IllegalArgumentException("LSN must not be null or empty");
        }
        String[] parts = lsn.split("/");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid LSN format: expected 'X/Y'");
        }
        // Convert hexadecimal parts to long values
        long high = parseHex(parts[0]);
        long low = parseHex(parts[1]);

        // Combine high and low parts into a single 64-bit value
        BigInteger lsn64 = BigInteger.valueOf(high).shiftLeft(32).or(BigInteger.valueOf(low).and(FIRST4_BYTE_MASK));
        // A zero LSN wraps to ULONG_MAX, as unsigned subtraction of one would.
        if (lsn64.compareTo(BigInteger.ZERO) <= 0) {
            return ULONG_MAX;
        }
        return lsn64.subtract(BigInteger.ONE);
    }

    /**
     * Surrounding whitespace, either letter case and an optional "0x" prefix are accepted.
     */
    private static long parseHex(String hex) {
        hex = hex.trim().toLowerCase();
        if (hex.startsWith("0x")) {
            hex = hex.substring(2);
        }
        try {
            return Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid hex value: " + hex, e);
        }
    }

    // Example usage
    public static void main(String[] args) {
        String lsn = "1/ABCD1234";
        String lsn2 = "2/ABCD1235";
        int timeline = 1;

        String walFileName = pgWALFileName(lsn, timeline);
        System.out.println("WAL File Name1: " + walFileName);
        System.out.println("WAL File Name1: " + pgWALFileName(lsn2, timeline));
        System.out.println("WAL Diff: " + pgWALDifference(lsn, lsn2));
        System.out.println("WAL Diff: " + pgWALDifference("666/DBFFFFFF", "666/DC000001"));
        System.out.println("WAL Diff: " + pgWALDifference("666/DBFFFFFF", "666/DC000000"));
        System.out.println("Wal file name: " + pgWALFileName("666/DC000001", timeline) + ". LSN: " + pgLSN64ToLSN(pgWalFileStartLSN64("000000010000066600000037")));
        System.out.println("Wal file diff: " + pgWALFileDifference("000000010000066600000036", "000000010000066600000037"));
        System.out.println("Wal file diff: " + pgWALFileDifference("00000001000000000000003F", "000000010000000100000000"));
        System.out.println("Wal file diff: " + pgWALFileDifference("00000001000000010000003E", "000000010000000200000000"));
        System.out.println("Wal file name: " + pgWALFileName("0/0", timeline));
        System.out.println("Wal file name: " + pgWALFileName("0/1", timeline));
        System.out.println("Wal file name: " + pgWALFileName("FFFFFFFF/FFFFFFFF", timeline));
    }
}
