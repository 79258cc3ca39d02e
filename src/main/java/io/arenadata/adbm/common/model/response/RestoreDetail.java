package io.arenadata.adbm.common.model.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;

@Data
@Builder
@AllArgsConstructor
@JsonDeserialize(builder = RestoreDetail.RestoreDetailBuilder.class)
public class RestoreDetail {

    private final int segmentId;
    /**
     * Without these, Jackson would derive the name "mirror" from Lombok's isMirror() getter. The
     * field's annotation does not reach the getter, so the getter is named as well.
     */
    @JsonProperty("isMirror")
    @Getter(onMethod_ = @JsonProperty("isMirror"))
    private final boolean isMirror;
    private final String message;
    private final String stanza;
    private final long restoreFinish;

    /**
     * Builder setters carry no prefix, matching Lombok's builder method names.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class RestoreDetailBuilder {
        /**
         * Declared here so the "isMirror" key also binds when deserializing through the builder.
         */
        @JsonProperty("isMirror")
        private boolean isMirror;
    }
}
