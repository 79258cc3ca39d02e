/*
 * Holds one cluster's id, name, timeline and segment host configurations, with Lombok generating
 * accessors, equality, toString and both constructors.
 */
package io.arenadata.adbm.common.model.cluster;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ClusterTopology {
    private int clusterId;
    private String clusterName;
    /**
     * Boxed, so unlike clusterId it can hold null.
     */
    private Integer timelineId;
    private List<SegmentHostConfiguration> segmentHostConfigurations;
}
