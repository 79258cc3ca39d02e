package io.arenadata.adbm.common.model.response;

/**
 * An internal API code, such as "api_00".
 */
public interface InternalCode {

    String getValue();
}
