package io.arenadata.adbm.example;

import io.arenadata.adbm.common.grpc.GrpcChannelInvalidator;
import io.arenadata.adbm.common.grpc.tls.VertxTLSConfigurer;
import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

/**
 * The example's client channels, opened through the TLS configurer and kept by key. An invalidated
 * channel is shut down, and the next get opens a new one on the TLS state of that moment.
 */
@RequiredArgsConstructor
public class ExampleGrpcChannels implements GrpcChannelInvalidator {

    private final VertxTLSConfigurer tlsConfigurer;
    private final String host;
    private final int port;
    private final Map<String, ManagedChannel> channels = new ConcurrentHashMap<>();

    public ManagedChannel get(String key) {
        return channels.computeIfAbsent(key, ignored -> {
            NettyChannelBuilder builder = NettyChannelBuilder.forAddress(host, port);
            tlsConfigurer.config(builder);
            return builder.build();
        });
    }

    @Override
    public void invalidateAll() {
        channels.keySet().forEach(this::invalidate);
    }

    @Override
    public void invalidate(String key) {
        Optional.ofNullable(channels.remove(key)).ifPresent(ManagedChannel::shutdown);
    }
}
