/*
 * Immutable set of six UI colours with two presets, LIGHT and DARK, which share the accent and
 * control colours and differ only in background and foreground. Lombok generates a getter for each
 * field, a toString, and a builder whose methods carry the set prefix, as the presets use.
 */
package com.calvelia.activities.widgets;

import java.awt.Color;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder(setterPrefix = "set")
public class Theme {
    private static final Color BASE_COLOR = new Color(0x568ec4);
    private static final Color FOCUS_COLOR = new Color(0xa5c5e1);
    private static final Color CONTROL_BACKGROUND_COLOR = new Color(0xececec);
    private static final Color CONTROL_FOREGROUND_COLOR = Color.GRAY;

    public static final Theme LIGHT = builder()
            .setBackground(Color.WHITE)
            .setForeground(Color.DARK_GRAY.darker())
            .setBaseColor(BASE_COLOR)
            .setFocusColor(FOCUS_COLOR)
            .setControlBackground(CONTROL_BACKGROUND_COLOR)
            .setControlForeground(CONTROL_FOREGROUND_COLOR)
            .build();
    public static final Theme DARK = builder()
            .setBackground(Color.DARK_GRAY)
            .setForeground(Color.WHITE)
            .setBaseColor(BASE_COLOR)
            .setFocusColor(FOCUS_COLOR)
            .setControlBackground(CONTROL_BACKGROUND_COLOR)
            .setControlForeground(CONTROL_FOREGROUND_COLOR)
            .build();

    /**
     * Must be declared after LIGHT, because static fields initialise in order and CURRENT would
     * otherwise copy a null; nothing in this class reassigns it.
     */
    private static Theme CURRENT = LIGHT;

    private final Color background;
    private final Color foreground;

    private final Color baseColor;
    private final Color focusColor;

    private final Color controlBackground;
    private final Color controlForeground;

    public static Theme getCurrent() {
        return CURRENT;
    }
}
