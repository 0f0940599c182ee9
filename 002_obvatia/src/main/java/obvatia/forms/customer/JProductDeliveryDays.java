/*
 * Edits a set of weekdays through seven controls, where slot i stands for the day with number i+1.
 * The constructor reads the DELIVERYDAYS_US setting once and loads the Day records, then builds
 * either combo boxes or check boxes. Every later method casts the controls according to that same
 * flag. setAllowedValues decides which slots are usable, setDeliveryDays fills them,
 * validateValues clears forbidden ones, and getDeliveryDays turns the chosen slots back into
 * DeliveryDay objects. The allowed flags and the panel's enabled state together decide which
 * controls the user can change.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The delivery days of a product line of a customer: one control per weekday (Monday first).
 * Without the setting DELIVERYDAYS_US a day is ticked or not; with it each day gets a delivery
 * type ('B', 'D' or 'P', blank for no delivery). setAllowedValues limits the days that can be
 * chosen (null: every day) and marks the customer's default days; the days are read and written
 * as DeliveryDay objects (the key, number and descriptions of the weekday, and the type).
 */
public class JProductDeliveryDays extends JPanel {

    /**
     * Index 0 is the blank no-delivery entry: clear selects it and isChosen treats it as not
     * chosen, so it must stay first.
     */
    private static final String[] TYPES = {" ", "B", "D", "P"};

    /**
     * Fixed at construction; clear, isChosen, setDeliveryDays and getDeliveryDays cast the
     * controls by it.
     */
    private final boolean deliveryTypes;
    /**
     * Slot i holds the Day numbered i+1. Slots are filled from the server and later from the days
     * passed in, and a slot may stay null; getDeliveryDays skips a chosen slot that has no Day.
     */
    private final Day[] weekDays = new Day[7];
    private final JComponent[] controls = new JComponent[7];
    private final boolean[] allowed = new boolean[7];
    /**
     * The panel's own enabled state is kept apart from allowed, so a day is editable only when
     * both are true.
     */
    private boolean enabled = true;

    public JProductDeliveryDays() {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        boolean us = false;
        try {
            us = ProxyAppServer.getInstance().getBooleanSettingValue("DELIVERYDAYS_US");
        } catch (Exception ex) {
            // If the setting cannot be read, the error is reported and plain check boxes are used.
            ExceptionHandler.handle(ex);
        }
        deliveryTypes = us;
        loadWeekDays();
        for (int i = 0; i < 7; i++) {
            // A day without a record is labelled by its number; for example, slot 2 shows "3".
            String name = weekDays[i] == null ? String.valueOf(i + 1) : dayName(weekDays[i]);
            if (deliveryTypes) {
                JComboBox cmb = new JComboBox(TYPES);
                cmb.setToolTipText(name);
                controls[i] = cmb;
                // In type mode the name goes in a label before the combo, which has no caption of
                // its own.
                add(new javax.swing.JLabel(name));
            } else {
                controls[i] = new JCheckBox(name);
            }
            add(controls[i]);
            // Every day starts allowed until setAllowedValues says otherwise.
            allowed[i] = true;
        }
    }

    private void loadWeekDays() {
        try {
            ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, Day.class);
            for (int i = 0; all != null && i < all.size(); i++) {
                Day d = (Day) all.get(i);
                // Days numbered outside 1 to 7 are dropped, and a later record with the same
                // number overwrites an earlier one.
                if (d.getDayNumber() >= 1 && d.getDayNumber() <= 7) {
                    weekDays[d.getDayNumber() - 1] = d;
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    private static String dayName(Day d) {
        String desc = d.getDescription();
        // When the day has no description, the description of its code in the current language is
        // used.
        if (desc == null && d.getCode(ABSSettings.getCurrentLanguage()) != null) {
            desc = d.getCode(ABSSettings.getCurrentLanguage()).getDescription();
        }
        if (desc == null || desc.length() == 0) {
            return String.valueOf(d.getDayNumber());
        }
        // The name is cut to three characters, so "Monday" shows "Mon"; shorter names stay whole.
        return desc.length() > 3 ? desc.substring(0, 3) : desc;
    }

    private static int index(Object day) {
        // Anything that is not a Day gives -1, which every caller skips; a day numbered 3 gives
        // slot 2.
        return day instanceof Day ? ((Day) day).getDayNumber() - 1 : -1;
    }

    /**
     * The days that can be chosen (null: every day) and the customer's default days, which are
     * shown in bold.
     */
    public void setAllowedValues(ArrayList allowedDays, ArrayList defaultDays) {
        for (int i = 0; i < 7; i++) {
            // With null every day is allowed; with a list only the listed days are, so an empty
            // list disables all seven.
            allowed[i] = allowedDays == null;
        }
        for (Iterator it = allowedDays == null ? new ArrayList().iterator() : allowedDays.iterator(); it.hasNext();) {
            Object o = it.next();
            int i = index(o);
            if (i >= 0 && i < 7) {
                allowed[i] = true;
                if (weekDays[i] == null) {
                    // A passed Day fills a slot the server left empty, so getDeliveryDays can
                    // return that day later.
                    weekDays[i] = (Day) o;
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            boolean isDefault = false;
            // A default day is shown bold, and every other day is reset to plain, so defaults from
            // an earlier call do not linger.
            for (Iterator it = defaultDays == null ? new ArrayList().iterator() : defaultDays.iterator(); it.hasNext();) {
                if (index(it.next()) == i) {
                    isDefault = true;
                }
            }
            controls[i].setFont(controls[i].getFont().deriveFont(isDefault ? java.awt.Font.BOLD : java.awt.Font.PLAIN));
            if (!allowed[i]) {
                // A day that is no longer allowed loses its value, so it cannot be returned later.
                clear(i);
            }
        }
        // The enabled state is applied again so it follows the new allowed flags.
        applyEnabled();
    }

    /** Shows the days (Day or DeliveryDay objects); the other days are cleared. */
    public void setDeliveryDays(ArrayList days) {
        for (int i = 0; i < 7; i++) {
            // Every slot is reset first, so days missing from the list end up unchosen.
            clear(i);
        }
        for (Iterator it = days == null ? new ArrayList().iterator() : days.iterator(); it.hasNext();) {
            Object o = it.next();
            int i = index(o);
            if (i < 0 || i >= 7) {
                continue;
            }
            if (weekDays[i] == null) {
                weekDays[i] = (Day) o;
            }
            if (deliveryTypes) {
                // A plain Day has no type and counts as 'B'; a type of char 0 is shown as the
                // blank entry.
                char type = o instanceof DeliveryDay ? ((DeliveryDay) o).getDeliveryType() : 'B';
                ((JComboBox) controls[i]).setSelectedItem(type == 0 ? " " : String.valueOf(type));
            } else {
                ((JCheckBox) controls[i]).setSelected(true);
            }
        }
    }

    private void clear(int i) {
        if (deliveryTypes) {
            ((JComboBox) controls[i]).setSelectedIndex(0);
        } else {
            ((JCheckBox) controls[i]).setSelected(false);
        }
    }

    private boolean isChosen(int i) {
        if (deliveryTypes) {
            Object sel = ((JComboBox) controls[i]).getSelectedItem();
            // The blank entry means no delivery, so only B, D or P count as chosen.
            return sel != null && !" ".equals(sel);
        }
        return ((JCheckBox) controls[i]).isSelected();
    }

    /** The chosen days, Monday first, each with its delivery type ('B' without delivery types). */
    public ArrayList getDeliveryDays() {
        ArrayList result = new ArrayList();
        for (int i = 0; i < 7; i++) {
            if (!isChosen(i) || weekDays[i] == null) {
                continue;
            }
            DeliveryDay dd = new DeliveryDay(weekDays[i]);
            // The first character of the selected entry becomes the type, so "D" gives 'D'; in
            // check box mode every ticked day gets 'B'.
            dd.setDeliveryType(deliveryTypes ? ((String) ((JComboBox) controls[i]).getSelectedItem()).charAt(0) : 'B');
            result.add(dd);
        }
        return result;
    }

    /**
     * Clears the days that may not be chosen: those not allowed by setAllowedValues and, when
     * given, those not in allowedDays.
     */
    public void validateValues(ArrayList allowedDays) {
        for (int i = 0; i < 7; i++) {
            boolean ok = allowed[i];
            // This is a second filter on top of allowed: with a list, a day must be in both, and a
            // null list applies only the first check.
            if (ok && allowedDays != null) {
                ok = false;
                for (Iterator it = allowedDays.iterator(); it.hasNext();) {
                    if (index(it.next()) == i) {
                        ok = true;
                    }
                }
            }
            if (!ok) {
                clear(i);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The flag is stored so that setAllowedValues can apply it again; each day is then enabled
        // only if it is also allowed.
        this.enabled = enabled;
        applyEnabled();
    }

    private void applyEnabled() {
        for (int i = 0; i < 7; i++) {
            if (controls[i] != null) {
                controls[i].setEnabled(enabled && allowed[i]);
            }
        }
    }
}
