/*
 * Draws one month as a grid of day buttons and keeps three pieces of state: the month shown, the
 * picked date and a lower bound. Every change to any of them ends in fillDays, which rebuilds the
 * whole grid. It adds weekday headers, blank cells up to the first weekday, then one button per
 * day, disabled before the minimum and highlighted when picked. A day click stores the date,
 * rebuilds the grid and tells the action listeners with the command "datePicked"; the arrows
 * change only the month shown.
 */
package obvatia.swing;

import obvatia.util.ABSUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A month calendar to pick a date: the month is changed with the arrows, a day is picked by clicking it.
 * Days before the minimum date cannot be picked. The listeners hear of every date picked.
 */
public class JABSDatePick extends JPanel {

	/** format of getStringDate: the default date format of the client */
	public static final int FORMAT_DEFAULT = 0;
	/** format of getStringDate: yyyy-mm-dd */
	public static final int FORMAT_ISO = 1;

	/**
	 * Always set to day 1 of the month shown, as fillDays takes its weekday as that of the month's
	 * first day.
	 */
	private Calendar month;
	private java.sql.Date selectedDate;
	private java.sql.Date minDate;
	private JLabel lblMonth;
	private JPanel daysPanel;
	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

	public JABSDatePick() {
		this(null);
	}

	public JABSDatePick(Date date) {
		super(new BorderLayout());
		month = Calendar.getInstance();
		if (date != null) {
			month.setTime(date);
			// Stored as a java.sql.Date through ABSUtil.getDatePlusDays with zero days; with no
			// date nothing is picked and the current month is shown.
			selectedDate = ABSUtil.getDatePlusDays(date, 0);
		}
		month.set(Calendar.DAY_OF_MONTH, 1);
		JButton btnPrevious = new JButton("<");
		JButton btnNext = new JButton(">");
		btnPrevious.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				month.add(Calendar.MONTH, -1);
				fillDays();
			}
		});
		btnNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				month.add(Calendar.MONTH, 1);
				fillDays();
			}
		});
		lblMonth = new JLabel("", SwingConstants.CENTER);
		JPanel header = new JPanel(new BorderLayout());
		header.add(btnPrevious, BorderLayout.WEST);
		header.add(lblMonth, BorderLayout.CENTER);
		header.add(btnNext, BorderLayout.EAST);
		daysPanel = new JPanel(new GridLayout(0, 7, 2, 2));
		add(header, BorderLayout.NORTH);
		add(daysPanel, BorderLayout.CENTER);
		fillDays();
	}

	/**
	 * The date as text: FORMAT_DEFAULT in the client's date format, FORMAT_ISO as yyyy-mm-dd; null for none.
	 */
	public static String getStringDate(Date date, int format) {
		if (date == null) {
			return null;
		}
		// Any format other than FORMAT_ISO falls to the client's default format.
		if (format == FORMAT_ISO) {
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		}
		return ABSUtil.getDefaultDateFormat().format(date);
	}

	public void setMinDate(Date minDate) {
		this.minDate = minDate == null ? null : ABSUtil.getDatePlusDays(minDate, 0);
		// A picked date before the new minimum is dropped; with nothing picked the calendar moves
		// to the minimum's month.
		if (this.minDate != null && selectedDate != null && selectedDate.before(this.minDate)) {
			selectedDate = null;
		}
		if (this.minDate != null && selectedDate == null) {
			month.setTime(this.minDate);
			month.set(Calendar.DAY_OF_MONTH, 1);
		}
		fillDays();
	}

	public java.sql.Date getSelectedDate() {
		return selectedDate;
	}

	public void setSelectedDate(Date date) {
		selectedDate = date == null ? null : ABSUtil.getDatePlusDays(date, 0);
		// Null clears the pick but keeps the month shown.
		if (date != null) {
			month.setTime(date);
			month.set(Calendar.DAY_OF_MONTH, 1);
		}
		fillDays();
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}

	private void fillDays() {
		daysPanel.removeAll();
		lblMonth.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
		String[] weekDays = new DateFormatSymbols().getShortWeekdays();
		int firstDay = month.getFirstDayOfWeek();
		for (int i = 0; i < 7; i++) {
			// getShortWeekdays is indexed 1 to 7 from Sunday; with Monday first (2), i = 0 gives 2
			// and i = 6 gives (1 + 6) % 7 + 1 = 1, Sunday.
			daysPanel.add(new JLabel(weekDays[(firstDay - 1 + i) % 7 + 1], SwingConstants.CENTER));
		}
		// A clone, so walking the days leaves month on day 1.
		Calendar day = (Calendar) month.clone();
		// Blank cells before day 1: a month starting on a Wednesday (4) with Monday first gives (4
		// - 2 + 7) % 7 = 2.
		int offset = (day.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
		for (int i = 0; i < offset; i++) {
			daysPanel.add(new JLabel());
		}
		int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= days; d++) {
			day.set(Calendar.DAY_OF_MONTH, d);
			final java.sql.Date date = new java.sql.Date(day.getTimeInMillis());
			JButton btnDay = new JButton(String.valueOf(d));
			btnDay.setMargin(new java.awt.Insets(2, 2, 2, 2));
			// Days before the minimum are disabled.
			btnDay.setEnabled(minDate == null || ABSUtil.compareSQLDates(date, minDate) >= 0);
			if (selectedDate != null && ABSUtil.compareSQLDates(date, selectedDate) == 0) {
				btnDay.setBackground(Color.ORANGE);
			}
			btnDay.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectedDate = ABSUtil.getDatePlusDays(date, 0);
					// The grid is rebuilt before listeners run, so the highlight has already moved
					// when they read getSelectedDate.
					fillDays();
					ActionEvent event = new ActionEvent(JABSDatePick.this, ActionEvent.ACTION_PERFORMED, "datePicked");
					// A copy of the list, so a listener may remove itself while being told.
					for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
						l.actionPerformed(event);
					}
				}
			});
			daysPanel.add(btnDay);
		}
		// Needed after removeAll and add on a shown panel so the new buttons are laid out and
		// drawn.
		daysPanel.revalidate();
		daysPanel.repaint();
	}
}
