/*
 * Reads a ClusterTopology given either as a JSON object or as a string holding JSON text, passing
 * both to a separate ObjectMapper; blank strings give null and any other token fails with
 * IOException.
 */
package io.arenadata.adbm.common.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.common.model.cluster.ClusterTopology;

import java.io.IOException;

public class ClusterTopologyDeserializer extends JsonDeserializer<ClusterTopology> {

    /**
     * Annotations are ignored, so the type is mapped by plain property names and a deserializer
     * declared on ClusterTopology is not applied again.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(MapperFeature.USE_ANNOTATIONS);

    @Override
    public ClusterTopology deserialize(JsonParser p, DeserializationContext context) throws IOException {
        var token = p.getCurrentToken();

        if (token == JsonToken.VALUE_STRING) {
            var str = p.getValueAsString();
            if (str == null || str.trim().isEmpty())
                return null;

            // Only text starting with "{" after trimming is parsed, so " {\"a\":1}" is read while
            // "[]" is rejected.
            if (str.trim().startsWith("{")) {
                return MAPPER.readValue(str, ClusterTopology.class);
            }
            else {
                throw new IOException("Cannot deserialize ClusterTopology from string: " + str);
            }
        }

        if (token == JsonToken.START_OBJECT) {
            return MAPPER.readValue(p, ClusterTopology.class);
        }

        throw new IOException("Unexpected token for ClusterTopology: " + token);
    }
}
