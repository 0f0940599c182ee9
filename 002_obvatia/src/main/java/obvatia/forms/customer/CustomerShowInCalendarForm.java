/*
 * Builds a Monday-first grid of one month and colours the dates whose weekday is among the
 * customer's linen delivery days. The month is held in one Calendar that is always on day 1. The
 * arrow buttons move it, and showMonth rebuilds the whole grid, header row included.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A month calendar of a customer: the days on which the customer is delivered (its linen
 * delivery days) are marked; the buttons go to the previous and the next month.
 */
public class CustomerShowInCalendarForm extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    private final Customer customer;
    /**
     * Kept on day 1 (set in the constructor) so that adding months never clamps the day and
     * showMonth takes its offset from the first of the month.
     */
    private final Calendar month = Calendar.getInstance();
    /**
     * Zero rows and seven columns, so the grid grows as many rows as the month needs.
     */
    private final JPanel daysPanel = new JPanel(new GridLayout(0, 7, 2, 2));
    private final JLabel lblMonth = new JLabel("", SwingConstants.CENTER);

    public CustomerShowInCalendarForm(Frame owner, Customer customer) {
        super(owner, false);
        this.customer = customer;
        setTitle(res.getString("titleShowInCalendar") + " - " + customer.getNumber() + " " + customer.getName());
        month.set(Calendar.DAY_OF_MONTH, 1);
        JButton btnPrevious = new JButton("<");
        btnPrevious.addActionListener(e -> {
            month.add(Calendar.MONTH, -1);
            showMonth();
        });
        JButton btnNext = new JButton(">");
        btnNext.addActionListener(e -> {
            month.add(Calendar.MONTH, 1);
            showMonth();
        });
        JPanel header = new JPanel(new BorderLayout());
        header.add(btnPrevious, BorderLayout.WEST);
        header.add(lblMonth, BorderLayout.CENTER);
        header.add(btnNext, BorderLayout.EAST);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(header, BorderLayout.NORTH);
        getContentPane().add(daysPanel, BorderLayout.CENTER);
        showMonth();
        setSize(420, 300);
        setLocationRelativeTo(owner);
    }

    /** Whether the customer is delivered on the weekday (1 Monday .. 7 Sunday). */
    private boolean isDeliveryDay(int dayNumber) {
        // A null list means no day is marked.
        ArrayList days = customer.getLinenDeliveryDays();
        for (int i = 0; days != null && i < days.size(); i++) {
            if (((DeliveryDay) days.get(i)).getDayNumber() == dayNumber) {
                return true;
            }
        }
        return false;
    }

    private void showMonth() {
        daysPanel.removeAll();
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int d = 0; d < 7; d++) {
            // Monday first
            daysPanel.add(new JLabel(weekdays[(d + 1) % 7 + 1], SwingConstants.CENTER));
        }
        lblMonth.setText(new DateFormatSymbols().getMonths()[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR));
        // Cloned so that stepping through the days leaves month on day 1.
        Calendar day = (Calendar) month.clone();
        // Blank cells before day 1: a month starting on Monday (DAY_OF_WEEK 2) gets (2+5)%7 = 0,
        // and one starting on Sunday (1) gets 6.
        int offset = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int i = 0; i < offset; i++) {
            daysPanel.add(new JLabel(""));
        }
        int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= last; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            // Maps Calendar's Sunday 1..Saturday 7 to the 1 Monday..7 Sunday numbering of
            // isDeliveryDay: Monday 2 gives 0+1 = 1 and Sunday 1 gives 6+1 = 7.
            int dayNumber = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            JLabel lbl = new JLabel(String.valueOf(d), SwingConstants.CENTER);
            if (isDeliveryDay(dayNumber)) {
                lbl.setOpaque(true);
                lbl.setBackground(new Color(180, 220, 180));
                lbl.setBorder(BorderFactory.createLineBorder(Color.gray));
            }
            daysPanel.add(lbl);
        }
        // Needed because components were replaced on a panel that may already be visible.
        daysPanel.revalidate();
        daysPanel.repaint();
    }
}
