/*
 * Checks ControlData.parseControlData on pg_controldata-style text made of label and value lines,
 * and checks plain Jackson binding of ControlData from JSON that gives only some of its fields.
 */
package io.arenadata.adbm.common.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ControlDataTest {

    @Test
    void parsesControlDataOutputAndReadsJsonThroughBuilder() throws Exception {
        // Labels are padded with spaces before their values. The last line has a label the parser
        // has no getter for, so the test shows only that such a line does not stop the parse.
        String output = """
                pg_control version number:            9420600
                Catalog version number:               301908232
                Database cluster state:               in production
                pg_control last modified:             Tue 01 Dec 2026 10:15:30 AM UTC
                Latest checkpoint location:           1/ABCD1234
                Latest checkpoint's TimeLineID:       3
                Latest checkpoint's PrevTimeLineID:   2
                Minimum recovery ending location:     0:0
                Bytes per WAL segment:                67108864
                Some unknown label:                   5
                """;

        // Segment id and role are not in the text; they come from the last two arguments, 7 and
        // "primary".
        ControlData data = ControlData.parseControlData(output, 7, "primary");

        assertEquals(9420600, data.getControlVersion());
        assertEquals(301908232, data.getCatalogVersion());
        assertEquals("in production", data.getDatabaseState());
        assertEquals("1/ABCD1234", data.getLatestCheckpointLSN());
        assertEquals(3, data.getLatestCheckpointTimelineId());
        assertEquals(2, data.getLatestCheckpointPrevTimelineId());
        // The value on this line, 0:0, is expected back as null, unlike the 1/ABCD1234 checkpoint
        // location above it.
        assertNull(data.getMinRecoveryEndingLSN());
        assertEquals(67108864, data.getBytesPerWALSegment());
        assertEquals(7, data.getSegmentId());
        assertEquals("primary", data.getRole());

        // The JSON names its fields as the getters do, in camel case with LSN in capitals.
        ControlData fromJson = new ObjectMapper().readValue(
                "{\"catalogVersion\":5,\"latestCheckpointLSN\":\"0/10\",\"segmentId\":2,\"role\":\"mirror\"}",
                ControlData.class);
        assertEquals(5, fromJson.getCatalogVersion());
        assertEquals("0/10", fromJson.getLatestCheckpointLSN());
        assertEquals(2, fromJson.getSegmentId());
        assertEquals("mirror", fromJson.getRole());
    }
}
