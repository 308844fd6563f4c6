package com.bravalia.juicedefender;

/**
 * The settings section a ConfigSource supplies: only what Supplier uses.
 * Nothing in the app asks a ConfigSource for it.
 */
public final class SettingsSection {
	static final SettingsSection INSTANCE = new SettingsSection();
}
