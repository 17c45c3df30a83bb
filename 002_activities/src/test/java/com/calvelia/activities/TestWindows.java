package com.calvelia.activities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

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

    /** Clicks the button with this text once a showing window has it (waits up to 10 s); false when none came */
    public static boolean click(String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                AbstractButton button = window.isShowing() ? button(window, text) : null;
                if (button != null) {
                    SwingUtilities.invokeAndWait(button::doClick);
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
