package io.arenadata.adbm.common.grpc;

/**
 * Invalidates gRPC channels, either all of them or the one registered under a given key.
 */
public interface GrpcChannelInvalidator {

    void invalidateAll();

    void invalidate(String key);

}
