/*
 * Grid panel with one row per weekday, each holding an open check box and from/to time fields.
 * These are kept in three parallel arrays indexed 0 (Monday) to 6 (Sunday). mapObjectToScreen
 * places DeliveryPointOpeningHour rows into the arrays by day number 1 to 7. mapScreenToObject
 * turns the screen back into rows flagged 'I', 'U' or 'D' against the rows first loaded, and
 * validateHours checks the times of the open days. dayOpenChanged keeps each day's time fields in
 * step with its box and with the panel's enabled state.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTimeField;
import obvatia.util.ABSResourceBundle;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The opening hours of a delivery point: for each day of the week (Monday to Sunday) whether it is
 * open, and from what time to what time.
 */
public class OpeningHoursPanel extends ABSGridBagPanel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryPoint_Res");

    /**
     * Resource keys of the day labels, in the same order as the arrays; validateHours also uses
     * them to name the failing day.
     */
    private static final String[] DAY_KEYS = {"lblMonday", "lblTuesday", "lblWednesday", "lblThursday", "lblFriday",
            "lblSaturday", "lblSunday"};

    private JABSPresentationObject parent;
    private JCheckBox[] cbOpen = new JCheckBox[7];
    private JABSTimeField[] tfFrom = new JABSTimeField[7];
    private JABSTimeField[] tfTo = new JABSTimeField[7];

    public OpeningHoursPanel(JABSPresentationObject parent) {
        this.parent = parent;
        addFilledComponent(new JLabel(res.getString("titleOpeningHours")), 1, 1, 4);
        addComponent(new JLabel(res.getString("lblOpenFrom")), 2, 3);
        addComponent(new JLabel(res.getString("lblOpenTo")), 2, 4);
        for (int i = 0; i < 7; i++) {
            final int day = i;
            cbOpen[i] = new JCheckBox();
            tfFrom[i] = new JABSTimeField();
            tfTo[i] = new JABSTimeField();
            tfFrom[i].setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            tfTo[i].setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            cbOpen[i].addItemListener(e -> dayOpenChanged(day));
            // Day rows start at grid row 3, below the title and the from/to headings.
            addComponent(new JLabel(res.getString(DAY_KEYS[i])), i + 3, 1);
            addComponent(cbOpen[i], i + 3, 2);
            addComponent(tfFrom[i], i + 3, 3);
            addComponent(tfTo[i], i + 3, 4);
            // Called once here so the fields start disabled and empty, because the box starts
            // unticked.
            dayOpenChanged(i);
        }
    }

    private void dayOpenChanged(int day) {
        // The time fields are editable only when the box is both ticked and enabled, so a disabled
        // panel shows the times but does not let them change.
        boolean open = cbOpen[day].isSelected() && cbOpen[day].isEnabled();
        tfFrom[day].setEnabled(open);
        tfTo[day].setEnabled(open);
        // Ticking fills blank fields with 08:00 and 17:00 but keeps times already entered;
        // unticking clears both fields.
        if (cbOpen[day].isSelected()) {
            if (!tfFrom[day].isFilled()) {
                tfFrom[day].setTime(Time.valueOf("08:00:00"));
            }
            if (!tfTo[day].isFilled()) {
                tfTo[day].setTime(Time.valueOf("17:00:00"));
            }
        } else {
            tfFrom[day].clearField();
            tfTo[day].clearField();
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < 7; i++) {
            // Only the boxes follow the flag directly; dayOpenChanged then derives each day's time
            // fields from its box.
            cbOpen[i].setEnabled(enabled);
            dayOpenChanged(i);
        }
    }

    /** Shows the opening hours (none: every day closed). */
    public void mapObjectToScreen(ArrayList<DeliveryPointOpeningHour> hours) {
        for (int i = 0; i < 7; i++) {
            cbOpen[i].setSelected(false);
        }
        if (hours != null) {
            for (Iterator<DeliveryPointOpeningHour> it = hours.iterator(); it.hasNext();) {
                DeliveryPointOpeningHour h = it.next();
                int i = dayIndex(h);
                // Rows without a valid day number and rows flagged 'D' are skipped, so a day that
                // has only such rows stays closed.
                if (i < 0 || h.getDbFlag() == 'D') {
                    continue;
                }
                tfFrom[i].setTime(h.getStartTime());
                tfTo[i].setTime(h.getEndTime());
                // The times are set before the box is ticked, so the listener finds filled fields
                // and does not put in the default hours.
                cbOpen[i].setSelected(true);
            }
        }
        // Editing is allowed when there is no parent, or when the parent's access level is 0 and
        // its mode is not 3; && binds tighter than ||.
        boolean enabled = parent == null || parent.getAccessLevel() == 0 && parent.getMode() != 3;
        setEnabled(enabled);
    }

    /**
     * The opening hours on the screen. The rows of prevHours (the hours loaded) are kept for the days
     * still open (changed ones marked 'U') and marked 'D' for the days now closed; new days get new
     * rows ('I'). Without prevHours every open day gets a new row.
     */
    public ArrayList<DeliveryPointOpeningHour> mapScreenToObject(ArrayList prevHours) {
        ArrayList<DeliveryPointOpeningHour> result = new ArrayList<DeliveryPointOpeningHour>();
        DeliveryPointOpeningHour[] previous = new DeliveryPointOpeningHour[7];
        if (prevHours != null) {
            for (Iterator it = prevHours.iterator(); it.hasNext();) {
                DeliveryPointOpeningHour h = (DeliveryPointOpeningHour) it.next();
                int i = dayIndex(h);
                // Only the first row of each day is matched to the screen. Further rows for the
                // same day, and rows without a valid day, pass through unchanged.
                if (i >= 0 && previous[i] == null) {
                    previous[i] = h;
                } else {
                    result.add(h);
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            DeliveryPointOpeningHour h = previous[i];
            if (cbOpen[i].isSelected()) {
                if (h == null) {
                    h = new DeliveryPointOpeningHour();
                    Day day = new Day(i + 1);
                    day.setDayNumber((byte) (i + 1));
                    h.setDay(day);
                    h.setDbFlag('I');
                } else if (!same(h.getStartTime(), tfFrom[i].getTime()) || !same(h.getEndTime(), tfTo[i].getTime())) {
                    h.setDbFlag('U');
                }
                h.setStartTime(tfFrom[i].getTime());
                h.setEndTime(tfTo[i].getTime());
                result.add(h);
            } else if (h != null) {
                h.setDbFlag('D');
                result.add(h);
            }
        }
        return result;
    }

    /** Every open day needs a start and an end time, the end after the start. */
    public boolean validateHours() {
        for (int i = 0; i < 7; i++) {
            if (!cbOpen[i].isSelected()) {
                continue;
            }
            Time from = tfFrom[i].getTime();
            Time to = tfTo[i].getTime();
            // A day open from 09:00 to 09:00 fails as well, because the end must be strictly after
            // the start.
            if (from == null || to == null || !to.after(from)) {
                JOptionPane.showMessageDialog(this, res.getString("msgOpeningHoursNotValid") + " " + res.getString(DAY_KEYS[i]),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                tfFrom[i].requestFocus();
                return false;
            }
        }
        return true;
    }

    private static int dayIndex(DeliveryPointOpeningHour h) {
        if (h.getDay() == null) {
            return -1;
        }
        int nr = h.getDay().getDayNumber();
        return nr >= 1 && nr <= 7 ? nr - 1 : -1;
    }

    private static boolean same(Time a, Time b) {
        // Times are compared by their hh:mm:ss text, so values that differ only below one second
        // count as the same; two nulls are equal.
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }
}
