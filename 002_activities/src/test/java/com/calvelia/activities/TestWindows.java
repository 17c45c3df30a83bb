package com.calvelia.activities;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;

/** Finds what a test clicks in a window. */
public final class TestWindows {

    private TestWindows() {
    }

    public static AbstractButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton found = button((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
