package com.bravalia.juicedefender;

/**
 * Source of the settings used to generate the settings view
 */
public interface ConfigSource {
	
	/**
	 * Get settings
	 * @return setting section
	 */
	SettingsSection getSettings();
}
