/*
 * Mutable response pairing a host name with its restore details; the no-arg constructor leaves
 * both fields null.
 */
package io.arenadata.adbm.common.model.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RestoreInfoResponse {

    private String hostName;
    private List<RestoreDetail> restoreDetails;
}
