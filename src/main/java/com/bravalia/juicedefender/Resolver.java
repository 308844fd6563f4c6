/*
 * Looks up string values by key; resolveOrThrow signals failure with ConfigException.
 */
package com.bravalia.juicedefender;

public interface Resolver {
    String resolve(String key);

    String resolveOrThrow(String key) throws ConfigException;
}
