/*
 * Defines the string keys for a backup repository's storage settings, such as path, bucket,
 * endpoint, region, credentials, URI type, CA file, upload chunk size and TLS verification; the
 * class holds only constants.
 */
package io.arenadata.adbm.common.model.backup;

public final class BackupRepositoryStorageConfigParams {
    public static final String PATH_PARAM = "path";
    public static final String BUCKET_PARAM = "bucket";
    public static final String ENDPOINT_PARAM = "endpoint";
    public static final String REGION_PARAM = "region";
    public static final String KEY_TYPE_PARAM = "keyType";
    public static final String KEY_PARAM = "key";
    public static final String KEY_SECRET_PARAM = "keySecret";
    public static final String URI_TYPE_PARAM = "uriType";
    public static final String CA_FILE_PARAM = "caFile";
    public static final String UPLOAD_CHUNK_SIZE_PARAM = "uploadChunkSize";
    public static final String IS_TLS_VERIFICATION_REQUIRED_PARAM = "isTlsVerificationRequired";

    /**
     * The constructor is private and throws, so even a reflective attempt to create an instance
     * fails.
     */
    private BackupRepositoryStorageConfigParams() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
