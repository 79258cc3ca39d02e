/*
 * Checks the Jackson form of the response models with a plain ObjectMapper: key names, key order,
 * left-out nulls and unknown keys.
 */
package io.arenadata.adbm.common.model.response;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ResponseJsonTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void restoreDetailKeepsIsMirrorKeyBothWays() throws Exception {
        // The boolean must keep the key isMirror when written and be read back from that key.
        RestoreDetail detail = RestoreDetail.builder()
                .segmentId(1).isMirror(true).message("done").stanza("seg1").restoreFinish(5L).build();

        String json = mapper.writeValueAsString(detail);

        // readTree compares the trees, so key order does not matter here.
        assertEquals(mapper.readTree("{\"segmentId\":1,\"isMirror\":true,\"message\":\"done\",\"stanza\":\"seg1\","
                + "\"restoreFinish\":5}"), mapper.readTree(json));
        assertEquals(detail, mapper.readValue(json, RestoreDetail.class));
    }

    @Test
    void verifyBackupResultWritesItsOrderWithoutNullsAndIgnoresUnknownKeys() throws Exception {
        // The second and fifth arguments are null and must not appear in the JSON.
        VerifyBackupResult result = new VerifyBackupResult(2, null, "seg2", "ok", null,
                List.of(new VerifyBackupArchiveDetail("16-1", 3, 3, 0, 0, 0, 0)),
                List.of(new VerifyBackupDetail("20261201-010101F", null, 9, 8, 1, 0, 0, 0)));

        String json = mapper.writeValueAsString(result);

        // Compared as a string, so the order is part of the contract: stanza first, the nested
        // lists, then segmentId last.
        assertEquals("{\"stanza\":\"seg2\",\"status\":\"ok\",\"archives\":[{\"archiveId\":\"16-1\",\"checked\":3,"
                + "\"valid\":3,\"missing\":0,\"checksumInvalid\":0,\"sizeInvalid\":0,\"other\":0}],\"backups\":"
                + "[{\"label\":\"20261201-010101F\",\"checked\":9,\"valid\":8,\"missing\":1,\"checksumInvalid\":0,"
                + "\"sizeInvalid\":0,\"other\":0}],\"segmentId\":2}", json);
        // Prepending an unknown key must not stop reading, and the result must equal the original.
        assertEquals(result, mapper.readValue(json.replace("{\"stanza\"", "{\"unknown\":1,\"stanza\""),
                VerifyBackupResult.class));
    }
}
