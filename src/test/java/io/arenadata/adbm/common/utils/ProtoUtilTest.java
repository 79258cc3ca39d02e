/*
 * Checks a ProtoUtil round trip: the output is compact JSON that leaves out fields still at their
 * defaults, and reading ignores a field the message type lacks.
 */
package io.arenadata.adbm.common.utils;

import com.google.protobuf.Api;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProtoUtilTest {

    @Test
    void messageToCompactJsonAndBack() {
        Api api = Api.newBuilder().setName("health").setVersion("v1").build();

        assertEquals("{\"name\":\"health\",\"version\":\"v1\"}", ProtoUtil.protobufToJson(api));
        Api read = ProtoUtil.jsonToProtobuf("{\"name\":\"health\",\"version\":\"v1\",\"unknown\":1}", Api.newBuilder());
        assertEquals(api, read);
    }
}
