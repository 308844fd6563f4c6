/*
 * Checked exception for configuration errors, created with or without a message.
 */
package com.bravalia.juicedefender;

/**
 * Configuration exception
 */
public final class ConfigException extends Exception {
	public ConfigException() {}
	public ConfigException(String msg) {
		super(msg);
	}
}
