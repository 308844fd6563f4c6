package com.bravalia.widgets;

public final class R {
	public static final class drawable {
		public static final int ab_bottom_transparent_dark_holo = 0x7f020000;
		public static final int ab_bottom_transparent_light_holo = 0x7f020001;
	}
}
