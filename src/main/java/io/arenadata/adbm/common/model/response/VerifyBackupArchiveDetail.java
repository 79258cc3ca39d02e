/*
 * Carries one archive's verification counts as JSON: output keeps the listed key order and, under
 * NON_NULL, drops only a null archiveId, since the int counters are never null; input ignores
 * unknown keys and leaves missing counters at 0. Lombok adds accessors, equality and withX copies
 * that return a new instance with one field changed.
 */
package io.arenadata.adbm.common.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

import java.io.Serializable;

/**
 * Archive verification details
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "archiveId",
        "checked",
        "valid",
        "missing",
        "checksumInvalid",
        "sizeInvalid",
        "other"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@With
@AllArgsConstructor
@NoArgsConstructor
public class VerifyBackupArchiveDetail implements Serializable {
    /**
     * Archive id
     */
    @JsonProperty("archiveId")
    private String archiveId;
    /**
     * Checked
     */
    @JsonProperty("checked")
    private int checked;
    /**
     * Valid
     */
    @JsonProperty("valid")
    private int valid;
    /**
     * Missing
     */
    @JsonProperty("missing")
    private int missing;
    /**
     * Checksum invalid
     */
    @JsonProperty("checksumInvalid")
    private int checksumInvalid;
    /**
     * Size invalid
     */
    @JsonProperty("sizeInvalid")
    private int sizeInvalid;
    /**
     * Other
     */
    @JsonProperty("other")
    private int other;
    // Set explicitly so Java deserialization does not depend on a computed id that would shift
    // when members change.
    private static final long serialVersionUID = -7392991538536784203L;

}
