/*
 * Holds the result of verifying one backup as a Lombok data bean with copying withers. Jackson
 * writes stanza, status, errors, archives and backups first, in that order, leaves out null fields
 * and ignores unknown input properties.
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
import java.util.Collection;

/**
 * The result of verification of a backup
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@With
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"stanza", "status", "errors", "archives", "backups"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class VerifyBackupResult implements Serializable {

    // A primitive int, so the NON_NULL rule never drops it, and it stays 0 when input lacks it;
    // Jackson still writes it through its getter, after the ordered properties.
    private int segmentId;

    private String backupName;

    @JsonProperty("stanza")
    private String stanza;

    @JsonProperty("status")
    private String status;

    @JsonProperty("errors")
    private Collection<String> errors;

    @JsonProperty("archives")
    private Collection<VerifyBackupArchiveDetail> archives;

    @JsonProperty("backups")
    private Collection<VerifyBackupDetail> backups;

    private final static long serialVersionUID = -3571803688899820142L;
}
