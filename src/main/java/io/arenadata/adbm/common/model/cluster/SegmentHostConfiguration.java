package io.arenadata.adbm.common.model.cluster;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One segment of the cluster on one host, with the role it plays there.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SegmentHostConfiguration {
    private String hostName;
    private int segmentId;
    private String role;
}
