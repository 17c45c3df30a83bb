/*
 * Holds icon resources shared by the focus dialog classes, created once when the class loads. The
 * play and pause icons are 32 scaled pixels, and the tag and grouper icons are 16. The tag icon,
 * derived from the sync image, is tinted light gray in the static block.
 */
package com.calvelia.activities.focus.dialog;

import com.calvelia.activities.absence.Icons;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;

import java.awt.Color;

public final class FocusIcons {
    static final IconResource resumeIcon  = Icons.PLAY_ICON.derive(UiScale.scale(32));
    static final IconResource pauseIcon  = Icons.PAUSE_ICON.derive(UiScale.scale(32));
    static final IconResource syncIcon = new IconResource("/sync16@2x.png");
    static final IconResource tagIcon = syncIcon.derive(UiScale.scale(16));
    static final IconResource grouperIcon = new IconResource("/grouper16@2x.png").derive(UiScale.scale(16));
    static {
        tagIcon.setColor(Color.LIGHT_GRAY);
    }
}
