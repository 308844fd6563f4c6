/*
 * ConfigSource whose getSettings always returns the shared SettingsSection.INSTANCE.
 */
package com.bravalia.juicedefender;

public final class Supplier implements ConfigSource {
    @Override
    public final SettingsSection getSettings() {
        return SettingsSection.INSTANCE;
    }
}
