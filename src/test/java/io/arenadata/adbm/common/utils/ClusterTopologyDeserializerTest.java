/*
 * Checks ClusterTopologyDeserializer when it is registered on a Jackson ObjectMapper through a
 * SimpleModule. The same topology comes out whether the input is the JSON object itself or a JSON
 * string holding that object's text. A blank string gives null, and a string holding other JSON,
 * or a bare array, fails with IOException.
 */
package io.arenadata.adbm.common.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import io.arenadata.adbm.common.model.cluster.ClusterTopology;
import io.arenadata.adbm.common.model.cluster.SegmentHostConfiguration;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ClusterTopologyDeserializerTest {

    private final ObjectMapper mapper = new ObjectMapper().registerModule(
            new SimpleModule().addDeserializer(ClusterTopology.class, new ClusterTopologyDeserializer()));

    @Test
    void readsTopologyFromObjectOrJsonTextAndRefusesOtherInput() throws Exception {
        String json = "{\"clusterId\":1,\"clusterName\":\"c1\",\"timelineId\":3,\"segmentHostConfigurations\":"
                + "[{\"hostName\":\"sdw1\",\"segmentId\":0,\"role\":\"p\"}]}";
        ClusterTopology expected = new ClusterTopology(1, "c1", 3,
                List.of(new SegmentHostConfiguration("sdw1", 0, "p")));

        assertEquals(expected, mapper.readValue(json, ClusterTopology.class));
        // writeValueAsString wraps the object text in quotes and escapes it, so the deserializer
        // meets a string token and has to parse what is inside it.
        assertEquals(expected, mapper.readValue(mapper.writeValueAsString(json), ClusterTopology.class));
        assertNull(mapper.readValue("\"  \"", ClusterTopology.class));
        assertThrows(IOException.class, () -> mapper.readValue("\"[1]\"", ClusterTopology.class));
        assertThrows(IOException.class, () -> mapper.readValue("[1]", ClusterTopology.class));
    }
}
