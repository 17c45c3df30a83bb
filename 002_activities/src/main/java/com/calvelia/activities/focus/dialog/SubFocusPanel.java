/*
 * Renders one sub-focus as a list row: title, description, time spent today, a colored tag pill
 * and, optionally, a play or pause icon, above a thin gray divider. The constructor lays out every
 * child absolutely from the given width, stacking each text row under the previous one.
 * updateSubFocus refills the labels from a SubFocus. It substitutes localized texts for the
 * default sub-focus or a missing description and hides empty optional labels. It also swaps the
 * row's background and border to show whether it is selected.
 */
package com.calvelia.activities.focus.dialog;

import com.calvelia.activities.absence.Palette;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.support.DurationFormat;
import com.calvelia.activities.widgets.Theme;
import com.calvelia.activities.model.SubFocus;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

class SubFocusPanel extends JPanel {

    /**
     * Background and border used for the selected row; updateSubFocus clears both for unselected
     * rows.
     */
    private static final Color selectedBackground = new Color(165, 197, 225);
    private static final Border selectedBorder = BorderFactory.createLineBorder(new Color(86, 142, 196));
    private static final String timeSuffix = " " + TextUtils.getMessage("focusWidget.in-subfocus") + " "
            + TextUtils.getMessage("focusWidget.today");

    private final JLabel subFocusTitle;
    private final JLabel playButton;
    private final JLabel subFocusDescription;
    private final JLabel subFocusTimeToday;
    private final JLabel subFocusTag;

    SubFocusPanel(int width, final boolean showPlayButton) {
        super(null);
        setBackground(Theme.getCurrent().getBackground());

        // The "|" placeholder only gives the label a preferred height for its bounds until real
        // text arrives.
        subFocusTitle = new JLabel("|");
        subFocusTitle.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(15f)));
        subFocusTitle.setForeground(Theme.getCurrent().getForeground());
        // Title and description leave 63 scaled pixels free on the right, where the play icon is
        // placed at width minus 55.
        subFocusTitle.setBounds(UiScale.scale(5), UiScale.scale(3),
                width - UiScale.scale(63), subFocusTitle.getPreferredSize().height);
        add(subFocusTitle);

        subFocusDescription = new JLabel("|");
        subFocusDescription.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14f)));
        subFocusDescription.setForeground(Theme.getCurrent().getControlForeground());
        subFocusDescription.setBounds(UiScale.scale(5),
                subFocusTitle.getY() + subFocusTitle.getHeight() + UiScale.scale(3),
                width - UiScale.scale(63), subFocusDescription.getPreferredSize().height);
        add(subFocusDescription);

        subFocusTimeToday = new JLabel("00:00:00");
        subFocusTimeToday.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(12f)));
        subFocusTimeToday.setForeground(Theme.getCurrent().getForeground());
        subFocusTimeToday.setBounds(UiScale.scale(5),
                subFocusDescription.getY() + subFocusDescription.getHeight() + UiScale.scale(4),
                width - UiScale.scale(213), subFocusTimeToday.getPreferredSize().height);
        add(subFocusTimeToday);
        subFocusTimeToday.setVisible(false);

        // The tag paints its own pill: a rounded rectangle in its background color, with a corner
        // arc equal to its height, then the text over it.
        subFocusTag = new JLabel("TAG") {

            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(getBackground());
                ((Graphics2D) g).fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
                super.paintComponent(g);
            }
        };
        subFocusTag.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(13f)));
        subFocusTag.setForeground(Color.WHITE);
        subFocusTag.setHorizontalAlignment(SwingConstants.CENTER);
        // Shares the time label's row at a fixed x of 260 scaled pixels. It is 150 wide and 2
        // scaled pixels taller than its text.
        subFocusTag.setBounds(UiScale.scale(260), subFocusTimeToday.getY(),
                UiScale.scale(150), subFocusTag.getPreferredSize().height + UiScale.scale(2));
        add(subFocusTag);
        subFocusTag.setVisible(false);

        // Without a play button the field stays null, and updateSubFocus checks for that before
        // setting an icon.
        if (showPlayButton) {
            playButton = new JLabel();
            playButton.setBounds(width - UiScale.scale(20 + 35), UiScale.scale(18),
                    UiScale.scale(16 + 16), UiScale.scale(16 + 16));
            add(playButton);
        } else {
            playButton = null;
        }

        // A light gray divider line at the bottom of the item panel
        JComponent divider = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(Color.LIGHT_GRAY);
                // Fills the width captured from the constructor argument rather than the divider's
                // own width.
                g.fillRect(0, 0, width, getHeight());
            }
        };
        // Placed 69 scaled pixels down and one scaled pixel high.
        divider.setBounds(0, UiScale.scale(69), width, UiScale.scale(1));
        add(divider);
    }

    @Override
    public void paint(Graphics g) {
        // Rendering hints are applied to the graphics before Swing paints the panel and its
        // children.
        UiScale.applyRenderingHints(g);
        super.paint(g);
    }

    void updateSubFocus(final SubFocus subFocus, boolean selected) {
        // The default sub-focus gets a localized name; others show their own name capitalized.
        subFocusTitle.setText(SubFocus.DEFAULT_NAME.equals(subFocus.getName()) ? 
                TextUtils.getMessage("focusSelect.default-subFocus.name") :
                TextUtils.capitalize(subFocus.getName()));
        if(playButton != null) {
            // A paused sub-focus shows the resume icon, a running one the pause icon.
            playButton.setIcon(subFocus.isPaused() ? FocusIcons.resumeIcon : FocusIcons.pauseIcon);
        }
        // The description falls back in order: localized text for the default sub-focus, then the
        // capitalized description, then a localized no-description message.
        subFocusDescription.setText(SubFocus.DEFAULT_NAME.equals(subFocus.getName()) ? 
                TextUtils.getMessage("focusSelect.default-subFocus.description") :
                TextUtils.hasText(subFocus.getDescription()) ? 
                TextUtils.capitalize(subFocus.getDescription()) : 
                TextUtils.getMessage("focusSelect.no-description"));
        double secondsToday = subFocus.getSecondsToday();
        // A zero or negative total hides the time label.
        if (secondsToday > 0) {
            subFocusTimeToday.setText(DurationFormat.formatClock(secondsToday) + timeSuffix);
            subFocusTimeToday.setVisible(true);
        } else {
            subFocusTimeToday.setVisible(false);
        }
        if (TextUtils.hasText(subFocus.getTagName())) {
            subFocusTag.setVisible(true);
            // Three spaces on each side pad the text inside the pill; capitalize receives the name
            // with the trailing spaces already added.
            subFocusTag.setText("   " + TextUtils.capitalize(subFocus.getTagName() + "   "));
            // The pill color is taken from the palette for the tag name.
            subFocusTag.setBackground(Palette.colorFor(subFocus.getTagName()));
        } else {
            subFocusTag.setVisible(false);
        }
        if(selected) {
            setBackground(selectedBackground);
            setBorder(selectedBorder);
        } else {
            // A null background makes Swing report the parent's background, so unselected rows
            // blend with the list.
            setBackground(null);
            setBorder(null);
        }
    }
}
