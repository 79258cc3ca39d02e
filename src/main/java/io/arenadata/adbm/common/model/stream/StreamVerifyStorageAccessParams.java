/*
 * Defines the streamId parameter key for stream storage access verification.
 */
package io.arenadata.adbm.common.model.stream;

public class StreamVerifyStorageAccessParams {
    public static final String STREAM_ID_PARAM = "streamId";
}
