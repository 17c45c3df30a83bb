/*
 * Builds a scrollable list of buttons for picking an end time and reports the pick through the
 * abstract select method, after which the dialog disposes itself. initUI lays out a clock icon and
 * title. When allowNextDay is set, it first adds an 'until tomorrow' button and, from Thursday to
 * Saturday, an 'until monday' button; both end at 04:00 and pass their label text to select. Below
 * them come up to maxCount time-slot buttons spaced incrementMinutes apart, starting at the next
 * interval boundary after now, and these pass a null text. A shared focus listener scrolls
 * whichever button gains focus into view.
 */
package com.calvelia.activities.absence;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.widgets.BaseDialog;
import com.calvelia.activities.widgets.IconView;
import com.calvelia.activities.widgets.SecondaryButton;
import com.calvelia.activities.desktop.ui.ThinScrollBarUi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public abstract class SelectCustomTimeDialog extends BaseDialog {

	/**
	 * Minutes between slots; initUI uses it as the divisor when rounding the start time, so it
	 * must be non-zero.
	 */
	private final int incrementMinutes;
	private final int maxCount;
	private final boolean allowNextDay;

	public SelectCustomTimeDialog(JDialog parent, int incrementMinutes, int maxCount) {
		this(parent, incrementMinutes, maxCount, false);
	}

	/**
	 * @param parent
	 *            the owner dialog
	 * @param incrementMinutes
	 *            the number of minutes between two time slots
	 * @param maxCount
	 *            the maximum number of timeslot buttons (*not* considering the 'until tomorrow' and 'until monday' buttons)
	 * @param allowNextDay
	 *            whether the 'until tomorrow' (and, near the weekend, 'until monday') buttons are shown
	 */
	public SelectCustomTimeDialog(JDialog parent, int incrementMinutes, int maxCount, boolean allowNextDay) {
		super(parent, TextUtils.getMessage("selectCustomTime.title"), 260, 450);
		this.incrementMinutes = incrementMinutes;
		this.maxCount = maxCount;
		this.allowNextDay = allowNextDay;
		super.initBaseUI();
		// Deferred to the event queue so the focus request and raising run after the current
		// construction work has finished.
		SwingUtilities.invokeLater(() -> {
			requestFocus();
			toFront();
		});
	}

	/**
	 * Receives the chosen end time. text is the button label for the tomorrow and Monday choices
	 * and null for a plain time slot; it is called before the dialog disposes itself.
	 */
	protected abstract void select(Date time, String text);

	@Override
	protected final void initUI(int width, int height) {

		IconView iconView = new IconView(new IconResource("/clock72@2x.png"));
		iconView.setBounds(0, scale(25), width, scale(72));
		add(iconView);

		JLabel headerLabel = new JLabel(TextUtils.getMessage("selectCustomTime.title"), SwingConstants.CENTER);
		headerLabel.setFont(UiScale.defaultFont.deriveFont(scale(18f)));
		headerLabel.setBounds(0, scale(90), width, scale(50));
		add(headerLabel);

		JPanel contentPanel = new JPanel(null);
		contentPanel.setOpaque(false);
		JScrollPane scrollPane = new JScrollPane(contentPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.getViewport().setBackground(Color.white);
		scrollPane.setOpaque(false);
		scrollPane.getVerticalScrollBar().setUI(new ThinScrollBarUi());
		scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(scale(10), Integer.MAX_VALUE));
		// The default unit increment is passed through scale like every other size here, so wheel
		// and arrow scrolling cover a proportionate distance at any scaling.
		scrollPane.getVerticalScrollBar().setUnitIncrement(scale(scrollPane.getVerticalScrollBar().getUnitIncrement()));

		int y = scale(10);

		Calendar calendar = Calendar.getInstance();
		Date now = new Date();
		calendar.setTime(now);
		// Upper bound for slots is now plus incrementMinutes times maxCount, e.g. 10:07 with 15
		// and 4 gives 11:07.
		calendar.add(Calendar.MINUTE, incrementMinutes * maxCount);
		Date lastTime = calendar.getTime();

		calendar.setTime(now);

		// ROUND UP to the next incrementMinutes interval
		int mod = calendar.get(Calendar.MINUTE) % incrementMinutes;
		// Steps back to the boundary at or below now, and the add after the seconds are cleared
		// moves one interval on, so the first slot is the next boundary strictly after now. For
		// example, with 15, 10:07 goes to 10:00 and then 10:15, while 10:15:30 stays at 10:15,
		// loses its seconds and becomes 10:30.
		if (mod > 0) {
			calendar.add(Calendar.MINUTE, 0 - mod);
		}

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MINUTE, incrementMinutes);

		// When keyboard focus reaches a button, its parent panel scrolls the button's bounds,
		// which are in parent coordinates, into the visible part of the scroll pane.
		FocusAdapter focusScroller = new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				JComponent c = (JComponent) e.getComponent();
				Rectangle r = c.getBounds();
				r.setLocation(SwingUtilities.convertPoint(c, r.getLocation(), c.getParent()));
				((JComponent) c.getParent()).scrollRectToVisible(c.getBounds());
			}
		};

		if (allowNextDay) {
			// calendar2 is read when the dialog is built, not when a button is clicked, so hour
			// and the weekday below reflect the moment of opening; the click handlers then change
			// it in place.
			Calendar calendar2 = Calendar.getInstance();
			int hour = calendar2.get(Calendar.HOUR_OF_DAY);

			SecondaryButton button = new SecondaryButton(new AbstractAction(TextUtils.getMessage("selectCustomTime.until-tomorrow")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Between 00:00 and 03:59 the target is 04:00 the same day; from 04:00 onward
					// it is 04:00 the next day, e.g. Tuesday 23:30 gives Wednesday 04:00.
					if (hour > 3) {
						calendar2.add(Calendar.DATE, 1);
					}
					calendar2.set(Calendar.HOUR_OF_DAY, 4);
					calendar2.set(Calendar.MINUTE, 0);
					calendar2.set(Calendar.SECOND, 0);
					calendar2.set(Calendar.MILLISECOND, 0);
					select(calendar2.getTime(), TextUtils.getMessage("selectCustomTime.until-tomorrow"));
					dispose();
				}

			});
			button.addFocusListener(focusScroller);

			button.setBounds(scale(25), y, width - scale(55), scale(45));
			contentPanel.add(button);
			y += button.getHeight() + scale(5);

			int day = calendar2.get(Calendar.DAY_OF_WEEK);
			// Only Thursday, Friday and Saturday offer the Monday option.
			if (day == Calendar.SATURDAY || day == Calendar.FRIDAY || day == Calendar.THURSDAY) {
				button = new SecondaryButton(new AbstractAction(TextUtils.getMessage("selectCustomTime.until-monday")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Walks forward one day at a time, e.g. from Friday three steps reach
						// Monday, then pins the time to 04:00.
						while (calendar2.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
							calendar2.add(Calendar.DATE, 1);
						}
						calendar2.set(Calendar.HOUR_OF_DAY, 4);
						calendar2.set(Calendar.MINUTE, 0);
						calendar2.set(Calendar.SECOND, 0);
						calendar2.set(Calendar.MILLISECOND, 0);
						select(calendar2.getTime(), TextUtils.getMessage("selectCustomTime.until-monday"));
						dispose();
					}

				});
				button.addFocusListener(focusScroller);

				button.setBounds(scale(25), y, width - scale(55), scale(45));
				contentPanel.add(button);
				y += button.getHeight() + scale(5);
			}
		}

		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		int count = 0;
		// count++ caps the buttons at maxCount, and the lastTime test stops the loop earlier if
		// slots pass the bound. With 15-minute steps, maxCount 4 and now 10:07, it yields 10:15,
		// 10:30, 10:45 and 11:00.
		while (count++ < maxCount && calendar.getTime().compareTo(lastTime) <= 0) {
			// Captured per iteration because calendar is advanced after each button, so each
			// action keeps its own slot time.
			final Date date = calendar.getTime();
			SecondaryButton button = new SecondaryButton(new AbstractAction(timeFormat.format(date)) {
				@Override
				public void actionPerformed(ActionEvent e) {
					select(date, null);
					dispose();
				}
			});
			button.addFocusListener(focusScroller);
			button.setBounds(scale(25), y, width - scale(55), scale(45));
			contentPanel.add(button);
			y += button.getHeight() + scale(5);
			calendar.add(Calendar.MINUTE, incrementMinutes);
		}

		// The panel has no layout manager, so its preferred height must be set to the accumulated
		// y. This lets the scroll pane show a scrollbar once the buttons exceed its 260 scaled
		// pixels.
		contentPanel.setPreferredSize(new Dimension(width, y));
		scrollPane.setBounds(scale(2), scale(140), width - scale(4), scale(260));
		add(scrollPane);
	}

}
