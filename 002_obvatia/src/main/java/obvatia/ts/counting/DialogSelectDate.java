/*
 * Date picker dialog built around a DateRedisplayTS. The earlier and later buttons call moveDate.
 * moveDate steps one day at a time from the date shown and stops at the first day isDeliveryDay
 * accepts, checking it against the customer's delivery schemes. The date is stored in
 * currentDeliveryDate and shown in txtDate through setCurrentDeliveryDate, so the two always
 * agree. setCurrentDeliveryDate should be called before the dialog is shown; otherwise OK hands
 * null and moving starts from today.
 */
package obvatia.ts.counting;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.ts.ButtonEarlier;
import obvatia.ts.ButtonLater;
import obvatia.ts.ButtonTS;
import obvatia.ts.TSSettings;
import obvatia.ts.fields.DateRedisplayTS;
import obvatia.util.ABSUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Modal touch-screen dialog to choose a delivery date of a customer: the earlier and later buttons move to
 * the previous or next day on which one of the customer's delivery schemes delivers (every day when the
 * customer has none), looking at most the given number of weeks away. OK hands the date shown to
 * setSelectedDeliveryDateNew, Cancel (or closing the dialog) hands null.
 */
public class DialogSelectDate extends JDialog {

	private final Customer customer;
	private final int searchWeeks;
	/**
	 * Null until setCurrentDeliveryDate is called; moveDate then starts from the current day.
	 */
	private Date currentDeliveryDate;
	private final DateRedisplayTS txtDate = new DateRedisplayTS();

	/**
	 * @param searchWeeks
	 *            how many weeks the buttons look for the previous or next delivery day
	 */
	public DialogSelectDate(Frame owner, Customer customer, Department department, DistributionPoint distributionPoint, int searchWeeks) {
		super(owner, true);
		this.customer = customer;
		// Values of 0 or less become 1, so the buttons always look at least 7 days ahead or back.
		this.searchWeeks = Math.max(1, searchWeeks);
		// The title is set before jbInit because jbInit copies it into the heading label.
		setTitle(title(customer, department, distributionPoint));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		jbInit();
	}

	/**
	 * Builds "number | name", then " | number description" for the department and for the
	 * distribution point, skipping each part that is null. With everything null the title is
	 * empty.
	 */
	private static String title(Customer customer, Department department, DistributionPoint distributionPoint) {
		StringBuilder title = new StringBuilder();
		if (customer != null) {
			title.append(customer.getNumber()).append(" | ").append(customer.getName());
		}
		if (department != null) {
			title.append(" | ").append(department.getNumber()).append(" ").append(department.getDescription());
		}
		if (distributionPoint != null) {
			title.append(" | ").append(distributionPoint.getDistributionPointNumber()).append(" ").append(distributionPoint.getDescription());
		}
		return title.toString();
	}

	private void jbInit() {
		JPanel datePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		ButtonEarlier btnEarlier = new ButtonEarlier();
		ButtonLater btnLater = new ButtonLater();
		btnEarlier.setPreferredSize(new Dimension(70, 60));
		btnLater.setPreferredSize(new Dimension(70, 60));
		txtDate.setPreferredSize(TSSettings.TEXT_FIELD_SIZE_SHORT);
		btnEarlier.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveDate(-1);
			}
		});
		btnLater.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveDate(1);
			}
		});
		datePanel.add(btnEarlier);
		datePanel.add(txtDate);
		datePanel.add(btnLater);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		ButtonTS btnOK = new ButtonTS();
		btnOK.setText(UIManager.getString("OptionPane.okButtonText"));
		ButtonTS btnCancel = new ButtonTS();
		btnCancel.setText(UIManager.getString("OptionPane.cancelButtonText"));
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hands over the date currently shown; it can be null when no date was ever set
				// and no delivery day was found.
				setSelectedDeliveryDateNew(currentDeliveryDate);
				dispose();
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSelectedDeliveryDateNew(null);
				dispose();
			}
		});
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				// Closing the window counts as a cancel. DISPOSE_ON_CLOSE then disposes the
				// dialog, so no dispose call is needed here.
				setSelectedDeliveryDateNew(null);
			}
		});
		buttons.add(btnOK);
		buttons.add(btnCancel);

		// getTitle() already holds the text set in the constructor before jbInit ran.
		JLabel lblTitle = new JLabel(getTitle(), SwingConstants.CENTER);
		lblTitle.setFont(TSSettings.BUTTON_FONT);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(lblTitle, BorderLayout.NORTH);
		content.add(datePanel, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * The date shown when the dialog opens.
	 */
	public void setCurrentDeliveryDate(Date date) {
		currentDeliveryDate = date;
		txtDate.setDate(date);
	}

	/**
	 * Called with the date chosen, or null when the choice is cancelled; subclasses take the date here.
	 */
	protected void setSelectedDeliveryDateNew(Date date) {
	}

	/**
	 * Moves the date shown to the previous (-1) or next (1) delivery day of the customer.
	 */
	private void moveDate(int direction) {
		// The calendar uses the default time zone and locale; its time of day is kept, and only
		// the day moves.
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDeliveryDate != null ? currentDeliveryDate : new java.util.Date());
		// Checks at most searchWeeks times 7 days. For example, searchWeeks 2 tries the 14 days
		// after the shown date (or before it, for -1). When no delivery day is found, the date
		// stays as it was.
		for (int i = 0; i < searchWeeks * 7; i++) {
			cal.add(Calendar.DAY_OF_MONTH, direction);
			if (isDeliveryDay(cal.getTime())) {
				// A java.sql.Date is made from the calendar's milliseconds, so it carries the same
				// time of day as the start date.
				setCurrentDeliveryDate(new Date(cal.getTimeInMillis()));
				return;
			}
		}
	}

	/**
	 * True when an active delivery scheme of the customer delivers on the day of the week of the date and in
	 * its week; every day when the customer has no schemes.
	 */
	private boolean isDeliveryDay(java.util.Date date) {
		// With no customer, or a customer with no schemes, every day counts as a delivery day.
		ArrayList schemes = customer == null ? null : customer.getAllDeliverySchemes();
		if (schemes == null || schemes.isEmpty()) {
			return true;
		}
		int dayOfWeek = ABSUtil.getABSDayOfWeek(date);
		for (Object o : schemes) {
			CustomerDeliveryScheme scheme = (CustomerDeliveryScheme) o;
			// Inactive schemes and schemes with no day are skipped. The day must equal the number
			// from ABSUtil.getABSDayOfWeek, so both sides must use the same day numbering.
			if (!scheme.isActive() || scheme.getDay() == null || scheme.getDay().getDayNumber() != dayOfWeek) {
				continue;
			}
			// The week of the date, and its year of the week, decide with the scheme's frequency
			// and offset week whether that week is a delivery week.
			if (DeliverySchemeProcedures.isWeekDeliveryWeek(ABSUtil.getYearNumberOfWeek(date), ABSUtil.getWeekNumber(date),
					scheme.getFrequency(), scheme.getOffsetWeek())) {
				return true;
			}
		}
		return false;
	}
}
