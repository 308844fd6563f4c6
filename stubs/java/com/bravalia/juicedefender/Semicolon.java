package com.bravalia.juicedefender;

/**
 * Stand-in for the Android Market licensing library's obfuscator of the cached
 * licence response; nothing is cached, since nothing is ever licensed.
 */
final class Semicolon {
	Semicolon(byte[] salt, String packageName, String deviceId) {
	}
}
