package com.renvenor.maghribia;

import android.graphics.Color;

final class ColorParser {
	/** Throws IllegalArgumentException for a colour it cannot read. */
	static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
