package io.arenadata.adbm.common.utils;

/**
 * An enum whose constants carry a string value of their own.
 */
public interface EnumWithValue {

    String getValue();
}
