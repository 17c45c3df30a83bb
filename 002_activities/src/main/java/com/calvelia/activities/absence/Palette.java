/*
 * Defines sixteen named colours and a fixed ordered array of them, and maps an id string to one
 * entry of that array by its hash, so the same id always gets the same colour.
 */
package com.calvelia.activities.absence;

import java.awt.Color;

public class Palette {
	
	public static final Color ORANGE = new Color(0xFD9E31);
	public static final Color YELLOW = new Color(0xFED330);
	public static final Color PINK = new Color(0xFE58AB);
	public static final Color CORAL = new Color(0xFF7675);
	public static final Color LIGHT_GREEN = new Color(0x8CCA50);
	public static final Color MINT = new Color(0x4ecb8c);
	public static final Color OLIVE = new Color(0x53851A);
	public static final Color TEAL = new Color(0x22998C);
	public static final Color CYAN = new Color(0x00BCD4);
	public static final Color BLUE = new Color(0x1DACFC);
	public static final Color INDIGO = new Color(0x3F51B5);
	public static final Color LAVENDER = new Color(0x8F81E3);
	public static final Color CRIMSON = new Color(0xD73954);
	public static final Color BROWN = new Color(0x795548);
	public static final Color BLUE_GREY = new Color(0x99AAB2);
	public static final Color GREY = new Color(0x7B8285);

	/**
	 * The order of this array decides which colour each id gets, so reordering or adding entries
	 * changes the colours of existing ids.
	 */
	public static final Color[] PALETTE = new Color[] {
			PINK, CORAL, ORANGE,
			YELLOW, LIGHT_GREEN, MINT,
			OLIVE, TEAL, CYAN,
			BLUE, INDIGO, LAVENDER,
			CRIMSON, BROWN, BLUE_GREY,
			GREY
	};

	/**
	 * Picks a stable palette colour for the given id.
	 *
	 * @param id the id
	 * @return the colour, blue grey for a null or empty id
	 */
	public static Color colorFor(String id) {
		// Takes the absolute hash modulo the 16 entries. For example, "a" has hash 97, and 97 % 16
		// = 1 picks CORAL; a null or empty id skips hashing and gets BLUE_GREY.
		return id == null || id.length() == 0 ? BLUE_GREY
				: PALETTE[Math.abs(id.hashCode()) % PALETTE.length];
	}
	
}
