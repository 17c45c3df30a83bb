/*
 * A labelled multi-line text field that wraps lines inside a vertically scrolling pane with a thin
 * scrollbar. When built with a positive limit it swaps in a document that cuts off inserted text
 * at the limit and, after each insert or removal, shows the number of characters left through
 * setMessage. A limit of zero or below, including the default of -1, keeps the standard document
 * and shows no counter. Focus requests go to the inner text area.
 */
package com.calvelia.activities.widgets;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.desktop.ui.ThinScrollBarUi;
import com.calvelia.activities.ui.UiScale;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.util.Collections;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitedTextArea extends LabeledField {
    private final JTextArea textArea;
    private final int limit;

    public LimitedTextArea(String name) {
        this(name, -1);
    }

    public LimitedTextArea(String name, int limit) {
        // Horizontal scrolling is off because the area wraps lines; the anonymous subclass applies
        // the shared rendering hints before each paint.
        super(name, null, new JScrollPane(new JTextArea(1, 1) {
            @Override
            public void paint(Graphics g) {
                UiScale.applyRenderingHints(g);
                super.paint(g);
            }
        }, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        setSize(0, UiScale.scale(98));
        setMessageStyle(4, Color.DARK_GRAY);

        this.limit = limit;

        // The scroll pane passed to the superclass is read back from the inherited component field
        // to reach the text area in its viewport.
        JScrollPane component = (JScrollPane) this.component;
        textArea = (JTextArea) component.getViewport().getView();
        textArea.setLineWrap(true);
        // Without these, Tab and Shift-Tab would be typed into the text; with them they move focus
        // as in other fields.
        textArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                                       Collections.singleton(KeyStroke.getKeyStroke("pressed TAB")));
        textArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                                       Collections.singleton(KeyStroke.getKeyStroke("shift pressed TAB")));


        component.setViewportBorder(new EmptyBorder(3, 0, 3, 3));
        component.getViewport().setBackground(Color.WHITE);
        component.setOpaque(false);
        component.getVerticalScrollBar().setUI(new ThinScrollBarUi());
        // Only the width of this preferred size sets the scrollbar's thickness.
        component.getVerticalScrollBar().setPreferredSize(new Dimension(UiScale.scale(10), Integer.MAX_VALUE));
        // Scales the default scroll step along with the rest of the UI.
        component.getVerticalScrollBar().setUnitIncrement(UiScale.scale(component.getVerticalScrollBar().getUnitIncrement()));

        if (limit > 0) {
            textArea.setDocument(new PlainDocument() {

                @Override
                public void remove(int offs, int len) throws BadLocationException {
                    super.remove(offs, len);
                    // The length already excludes the removed text here.
                    int remaining = LimitedTextArea.this.limit - getLength();
                    // Clamped to 0..limit; with limit 10 and 4 characters left after a removal,
                    // the message shows 6.
                    if (remaining < 0)
                        remaining = 0;
                    else if (remaining > LimitedTextArea.this.limit)
                        remaining = LimitedTextArea.this.limit;

                    LimitedTextArea.this.setMessage(remaining + " " + TextUtils.getMessage("textArea.remaining"));
                }

                @Override
                public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                    // Room left before inserting; with limit 10 and 7 characters this is 3, so
                    // pasting "hello" inserts only "hel" and shows 0, while a full document
                    // inserts nothing.
                    int len = LimitedTextArea.this.limit - getLength();
                    int remaining;

                    if (len > 0) {
                        if (str.length() > len) {
                            super.insertString(offs, str.substring(0, len), a);
                            remaining = 0;
                        } else {
                            super.insertString(offs, str, a);
                            remaining = len - str.length();
                        }
                    } else
                        remaining = 0;
                    LimitedTextArea.this.setMessage(remaining + " " + TextUtils.getMessage("textArea.remaining") + ".  ");
                }
            });

        }
    }

    @Override
    public boolean requestFocusInWindow() {
        return textArea.requestFocusInWindow();
    }

    public String getValue() {
        return textArea.getText();
    }

    public JTextArea getTextArea() {
        return textArea;
    }
}
