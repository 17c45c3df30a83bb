package com.calvelia.activities.widgets;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

import com.calvelia.activities.desktop.ui.ThinScrollBarUi;
import com.calvelia.activities.ui.UiScale;

/**
 * Scroll pane of a list table, with the thin scroll bar of the dialogs.
 */
public class TableScrollPane extends JScrollPane {

	public TableScrollPane(JTable table, int verticalPolicy, int horizontalPolicy) {
		super(table, verticalPolicy, horizontalPolicy);
		setViewportBorder(new EmptyBorder(0, 0, 0, 0));
		getViewport().setBackground(Color.white);
		setOpaque(false);
		getVerticalScrollBar().setUI(new ThinScrollBarUi());
		getVerticalScrollBar().setPreferredSize(new Dimension(UiScale.scale(10), Integer.MAX_VALUE));
		getVerticalScrollBar().setUnitIncrement(UiScale.scale(getVerticalScrollBar().getUnitIncrement()));
	}
}
