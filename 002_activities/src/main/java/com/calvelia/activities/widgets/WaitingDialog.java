/*
 * A BaseDialog that shows a spinning indicator at the left and a message at the right. A Swing
 * timer repaints the spinner every 16 ms from the moment initUI runs until dispose stops it. The
 * message sits in a read-only text pane styled like a label, whose vertical position comes from
 * measuring the same text as HTML in a throwaway JLabel.
 */
package com.calvelia.activities.widgets;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.desktop.ui.Spinner;
import com.calvelia.activities.ui.UiScale;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

public class WaitingDialog extends BaseDialog {
    private final Spinner spinner = new Spinner();
    private final Timer timer = new Timer(16, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            spinner.repaint();
        }
    });
    private String message;

    public WaitingDialog(String message) {
        this(TextUtils.getMessage("base.waiting.title"), message);
    }

    public WaitingDialog(String title, String message) {
        this((JDialog) null, title, message);
    }

    public WaitingDialog(JDialog parent, String message) {
        this(parent, TextUtils.getMessage("base.waiting.title"), message);
    }

    public WaitingDialog(JDialog parent, String title, String message) {
        super(parent, title, 350, 120);
        // message must be set before initBaseUI, which calls initUI and reads it.
        this.message = message;
        initBaseUI();
    }

    @Override
    protected void initUI(int width, int height) {
        // Centred vertically; at scale 1 a 120-high dialog places the 40-pixel spinner at y 40.
        spinner.setBounds(scale(15), (height - scale(40)) / 2, scale(40), scale(40));
        add(spinner);

        JTextPane pane = new JTextPane();
        pane.setText(message);
        pane.setOpaque(false);
        pane.setEditable(false);
        pane.setFocusable(false);
        pane.setDragEnabled(false);
        pane.setBackground(UIManager.getColor("Label.background"));
        pane.setBorder(UIManager.getBorder("Label.border"));
        pane.setFont(UiScale.defaultFont);

        StyledDocument styledDocument = pane.getStyledDocument();
        SimpleAttributeSet centerAttribute = new SimpleAttributeSet();
        StyleConstants.setAlignment(centerAttribute, StyleConstants.ALIGN_LEFT);
        StyleConstants.setFontSize(centerAttribute, scale(16));
        StyleConstants.setLineSpacing(centerAttribute, 0);
        styledDocument.setParagraphAttributes(0, styledDocument.getLength(), centerAttribute, false);
        // The pane covers much of the window and would take its mouse events, so it gets its own
        // drag handling.
        registerDragger(pane);

        JLabel label = new JLabel();
        label.setFont(UiScale.defaultFont.deriveFont(scale(16f)));
        label.setText("<html>" + pane.getText() + "</html>");

        // A JLabel with HTML text keeps its rendering view under the html client property; fixing
        // its width at the pane width makes the preferred Y span the height of the wrapped text.
        View textView = (View) label.getClientProperty("html");
        textView.setSize(width - scale(85), 0);

        // At scale 1 with a 120-high dialog and text 40 high, y is (120-20-40)/2 = 30.
        pane.setBounds(scale(70), (height - scale(20) - (int) Math.ceil(textView.getPreferredSpan(View.Y_AXIS))) / 2, width - scale(85), height - scale(40));
        add(pane);
        timer.start();
    }

    @Override
    public void dispose() {
        timer.stop();
        super.dispose();
    }
}
