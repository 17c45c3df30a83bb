package com.calvelia.activities.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import com.calvelia.activities.TestWindows;
import org.junit.jupiter.api.Test;

class MessageDialogTest {

    @Test
    void validatorKeepsTheDialogOpenUntilItAcceptsAnOption() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        LinkedHashMap<Integer, String> options = new LinkedHashMap<>();
        options.put(1, "Start");
        options.put(2, "Skip");
        List<Integer> asked = new CopyOnWriteArrayList<>();

        Thread clicker = new Thread(() -> {
            try {
                TestWindows.click("Start");
                TestWindows.click("Skip");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        clicker.start();
        int[] result = new int[1];
        SwingUtilities.invokeAndWait(() -> result[0] = MessageDialog.showMessage(null, "Title", null, "Message", false,
                null, options, option -> {
                    asked.add(option);
                    return option != 1;
                }));
        clicker.join();

        assertEquals(2, result[0]);
        assertEquals(List.of(1, 2), asked);
    }
}
