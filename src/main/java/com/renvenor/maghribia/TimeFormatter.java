package com.renvenor.maghribia;

/**
 * Formats a playback time in milliseconds as "m:ss".
 */
final class TimeFormatter {
	static String format(int millis) {
		int seconds = millis / 1000;
		int s = seconds % 60;
		return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
	}
}
