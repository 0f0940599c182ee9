package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.delivery.RouteStop;
import java.awt.Color;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class JCustomer extends JCustomerAction implements ICustomerComponentNames {

    /**
     * Keeps the table from receiving null: an empty list stands in when no points are loaded.
     */
    public void putDeliveryPoints() {
        if (deliveryPoints == null) {
            deliveryPoints = new ArrayList();
        }
        deliverySchemesTable.setDeliveryPoints(deliveryPoints);
    }

    /**
     * Fills the scheme tables and the delivery-day fields from c. In mode 4 the tables are filled
     * from an empty Customer(-1) and no garment or pwb check box is ticked, although the linen
     * type codes are still written. Day numbers from c must lie in 1..7, or the array index fails.
     */
    public void putDeliverySchemes(Customer c) {
        if (getMode() != 4 && modeForSuppressCheckBoxes != 4) {
            deliverySchemesTable.populate(c);
            deliverySchemesPerStopTable.populate(c);
            // The change flag is cleared only after filling, because filling itself changes the
            // tables.
            setSomethingChanged(false);
        } else {
            // In mode 4 the change flag is left as it was.
            deliverySchemesTable.populate(new Customer(-1L));
            deliverySchemesPerStopTable.populate(new Customer(-1L));
        }
        if (settingDeliveryDays) {
            for (int i = 0; i < 7; i++) {
                // All seven fields are cleared first, so days missing from c show empty rather
                // than a previous customer's value.
                txtDeliveryDay[i].setText("");
            }
            ArrayList linenDeliveryDays = c.getLinenDeliveryDays();
            if (linenDeliveryDays != null) {
                Iterator it = linenDeliveryDays.iterator();
                while (it.hasNext()) {
                    DeliveryDay dd = (DeliveryDay) it.next();
                    txtDeliveryDay[dd.getDayNumber() - 1].setText(String.valueOf(dd.getDeliveryType()));
                }
            }
        }
        ArrayList garmentDeliveryDays = c.getGarmentDeliveryDays();
        for (int i = 0; i < 7; i++) {
            garmentDeliveryDaysInputFields[i].setSelected(false);
        }
        if (getMode() != 4 && modeForSuppressCheckBoxes != 4
                && garmentDeliveryDays != null) {
            Iterator it = garmentDeliveryDays.iterator();
            while (it.hasNext()) {
                DeliveryDay dd = (DeliveryDay) it.next();
                garmentDeliveryDaysInputFields[dd.getDayNumber() - 1].setSelected(true);
            }
        }
        if (usePWB) {
            ArrayList pwbDeliveryDays = c.getPwbDeliveryDays();
            for (int i = 0; i < 7; i++) {
                pwbDeliveryDaysInputFields[i].setSelected(false);
            }
            if (getMode() != 4 && modeForSuppressCheckBoxes != 4
                    && pwbDeliveryDays != null) {
                Iterator it = pwbDeliveryDays.iterator();
                while (it.hasNext()) {
                    DeliveryDay dd = (DeliveryDay) it.next();
                    pwbDeliveryDaysInputFields[dd.getDayNumber() - 1].setSelected(true);
                }
            }
        }
        // Passes false, so filling the form does not reset the garment tab values.
        enableDisableGarmentPwbTabs(c, false);
    }

    /** Enables or disables the garment and pwb tabs.
     * @param c current <code>Customer</code>
     * @param resetValues passed on to the garment tab update
     */
    private void enableDisableGarmentPwbTabs(Customer c, boolean resetValues) {
        ArrayList deliveryDays = getGarmentDeliveryDays();
        enableDisableGarmentTab(deliveryDays, resetValues);
        if (usePWB) {
            ArrayList pwbDeliveryDays = c.getPwbDeliveryDays();
            enableDisablePwbTab(pwbDeliveryDays);
        }
    }

    /**
     * Recomputes the per-day delivery state, visit frequencies, visit mask and highlighting from
     * the rows currently in deliverySchemesTable, so it must run after that table changes. Day
     * slot i is matched to days.get(i) by ID, while the active-stop flags are indexed by
     * getDayNumber() - 1, which must lie in 1..7.
     */
    private void calculateVisitFrequency() {
        boolean hasDayActiveStopsInAWeek[] = new boolean[7];
        Date currentDate = new Date(System.currentTimeMillis());
        if (settingDeliveryDays) {
            for (int i = 0; i < 7; i++) {
                ArrayList data = deliverySchemesTable.getTableModel().getDataArray();
                if (data != null) {
                    Iterator it = data.iterator();
                    boolean found = false;
                    while (it.hasNext() && !found) {
                        CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
                        if (cdsw.getAllDays() != null) {
                            Iterator it2 = cdsw.getAllDays().iterator();
                            while (it2.hasNext()) {
                                Day day = (Day) it2.next();
                                if (day.getRouteStops() != null) {
                                    Iterator it3 = day.getRouteStops().iterator();
                                    while (it3.hasNext()) {
                                        RouteStop rs = (RouteStop) it3.next();
                                        // A stop counts as active when today lies between its
                                        // active and inactive dates, both ends included.
                                        if (currentDate.compareTo(rs.getActiveDate()) >= 0
                                                && currentDate.compareTo(rs.getInactiveDate()) <= 0) {
                                            hasDayActiveStopsInAWeek[day.getDayNumber() - 1] = true;
                                        }
                                    }
                                } else {
                                    // A day with no route stop list at all is treated as having an
                                    // active stop, so it is never highlighted.
                                    hasDayActiveStopsInAWeek[day.getDayNumber() - 1] = true;
                                }
                                // Matching continues through every day of the current scheme even
                                // after a hit; found only stops the scan from moving on to later
                                // schemes.
                                if (day.getID() == ((Day) days.get(i)).getID()) {
                                    txtDeliveryDay[i].setEnabled(getAccessLevel() == 0 && getMode() != 3);
                                    if (txtDeliveryDay[i].getText().equals("")) {
                                        // A scheduled day with no delivery type yet gets "B" as
                                        // its default code.
                                        txtDeliveryDay[i].setText("B");
                                    }
                                    garmentDeliveryDaysInputFields[i].setEnabled(getAccessLevel() == 0 && getMode() != 3);
                                    if (usePWB) {
                                        pwbDeliveryDaysInputFields[i].setEnabled(getAccessLevel() == 0 && getMode() != 3);
                                    }
                                    found = true;
                                }
                            }
                        }
                    }
                    // A weekday that appears in no scheme is cleared and disabled, including its
                    // garment and pwb check boxes.
                    if (!found) {
                        txtDeliveryDay[i].setText("");
                        txtDeliveryDay[i].setEnabled(false);
                        garmentDeliveryDaysInputFields[i].setSelected(false);
                        garmentDeliveryDaysInputFields[i].setEnabled(false);
                        if (usePWB) {
                            pwbDeliveryDaysInputFields[i].setSelected(false);
                            pwbDeliveryDaysInputFields[i].setEnabled(false);
                        }
                    }
                } else {
                    txtDeliveryDay[i].setText("");
                    txtDeliveryDay[i].setEnabled(false);
                    garmentDeliveryDaysInputFields[i].setSelected(false);
                    garmentDeliveryDaysInputFields[i].setEnabled(false);
                    if (usePWB) {
                        pwbDeliveryDaysInputFields[i].setSelected(false);
                        pwbDeliveryDaysInputFields[i].setEnabled(false);
                    }
                }

            }
        } else {
            int priorityLLG = 0;
            for (int i = 0; i < 7; i++) {
                cbDeliveryDays[i].setSelected(false);
                cbDeliveryDays[i].setEnabled(false);
                ArrayList data = deliverySchemesTable.getTableModel().getDataArray();
                if (data != null) {
                    Iterator it = data.iterator();
                    boolean found = false;
                    while (it.hasNext() && !found) {
                        CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
                        if (cdsw.getAllDays() != null) {
                            Iterator it2 = cdsw.getAllDays().iterator();
                            while (it2.hasNext()) {
                                Day day = (Day) it2.next();
                                if (day.getRouteStops() != null) {
                                    Iterator it3 = day.getRouteStops().iterator();
                                    while (it3.hasNext()) {
                                        RouteStop rs = (RouteStop) it3.next();
                                        if (currentDate.compareTo(rs.getActiveDate()) >= 0
                                                && currentDate.compareTo(rs.getInactiveDate()) <= 0) {
                                            hasDayActiveStopsInAWeek[day.getDayNumber() - 1] = true;
                                        }
                                    }
                                } else {
                                    hasDayActiveStopsInAWeek[day.getDayNumber() - 1] = true;
                                }
                                if (day.getID() == ((Day) days.get(i)).getID()) {
                                    // Each weekday is counted once, even when several schemes
                                    // contain it, so priorityLLG ends up between 0 and 7.
                                    if (!cbDeliveryDays[i].isSelected()) {
                                        priorityLLG++;
                                    }
                                    cbDeliveryDays[i].setSelected(true);
                                    garmentDeliveryDaysInputFields[i].setEnabled(getAccessLevel() == 0 && getMode() != 3);
                                    if (usePWB) {
                                        pwbDeliveryDaysInputFields[i].setEnabled(getAccessLevel() == 0 && getMode() != 3);
                                    }
                                    found = true;
                                }
                            }
                        }
                    }
                    if (!found) {
                        garmentDeliveryDaysInputFields[i].setSelected(false);
                        garmentDeliveryDaysInputFields[i].setEnabled(false);
                        if (usePWB) {
                            pwbDeliveryDaysInputFields[i].setSelected(false);
                            pwbDeliveryDaysInputFields[i].setEnabled(false);
                        }
                    }
                } else {
                    garmentDeliveryDaysInputFields[i].setSelected(false);
                    garmentDeliveryDaysInputFields[i].setEnabled(false);
                    if (usePWB) {
                        pwbDeliveryDaysInputFields[i].setSelected(false);
                        pwbDeliveryDaysInputFields[i].setEnabled(false);
                    }
                }
            }
            if (isCustomerCodeLLG) {
                // priority derived from the number of delivery days per week
                String txtPrio = "";
                // Zero days leaves the priority text empty, since no case matches.
                switch (priorityLLG) {
                    case 1:
                        txtPrio = "4";
                        break;
                    case 2:
                        txtPrio = "3";
                        break;
                    case 3:
                    case 4:
                        txtPrio = "3";
                        break;
                    case 5:
                        txtPrio = "1";
                        break;
                    case 6:
                        txtPrio = "2";
                        break;
                    case 7:
                        txtPrio = "2";
                        break;
                }
                txtPriority.setText(txtPrio);
            }
        }
        // 99999 is the "no frequency" sentinel; a real frequency is assumed to be smaller.
        int max_Freq = 99999;
        for (int i = 0; i < 7; i++) {
            // Only weekdays marked for delivery get a frequency; in delivery-day mode a non-empty
            // type code is what marks them.
            if ((!settingDeliveryDays && cbDeliveryDays[i].isSelected())
                    || (settingDeliveryDays && !txtDeliveryDay[i].getText().equals(""))) {
                int freq = 99999;
                ArrayList data = deliverySchemesTable.getTableModel().getDataArray();
                if (data != null) {
                    Iterator it = data.iterator();
                    while (it.hasNext()) {
                        CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
                        if (cdsw.getAllDays() != null) {
                            Iterator it2 = cdsw.getAllDays().iterator();
                            while (it2.hasNext()) {
                                Day day = (Day) it2.next();
                                if (day.getID() == ((Day) days.get(i)).getID()) {
                                    // When a weekday appears in several schemes, the smallest
                                    // frequency wins. For example, schemes with frequency 2 and 4
                                    // on Monday give "2".
                                    if (freq > cdsw.getFrequency()) {
                                        freq = cdsw.getFrequency();
                                    }
                                }
                            }
                        }
                    }
                }
                if (freq < 99999) {
                    txtVisitFreq[i].setText(freq + "");
                } else {
                    txtVisitFreq[i].setText("");
                }
                // txtVisitEvery shows the smallest frequency over all marked weekdays, despite the
                // max_Freq name.
                if (max_Freq > freq) {
                    max_Freq = freq;
                }
            } else {
                txtVisitFreq[i].setText("");
            }
        }
        if (max_Freq < 99999) {
            txtVisitEvery.setText(max_Freq + "");
        } else {
            txtVisitEvery.setText("");
        }
        ArrayList data = deliverySchemesTable.getTableModel().getDataArray();
        // The four mask fields stand for the weeks of a four-week cycle; each is cleared first so
        // that a removed scheme leaves no stale "X".
        txtVisitMask[0].setText("");
        txtVisitMask[1].setText("");
        txtVisitMask[2].setText("");
        txtVisitMask[3].setText("");
        if (data != null) {
            Iterator it = data.iterator();
            while (it.hasNext()) {
                CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
                // Frequency 1 marks every week. Otherwise the offset week is marked, and for
                // frequency 2 and 3 the repeat weeks too. For example, frequency 2 with offset 1
                // marks weeks 1 and 3, and frequency 3 with offset 0 marks weeks 0 and 3.
                if (cdsw.getFrequency() == 1 || cdsw.getOffsetWeek() == 0) {
                    txtVisitMask[0].setText("X");
                }
                if (cdsw.getFrequency() == 1 || cdsw.getOffsetWeek() == 1) {
                    txtVisitMask[1].setText("X");
                }
                if (cdsw.getFrequency() == 1 || cdsw.getOffsetWeek() == 2) {
                    txtVisitMask[2].setText("X");
                }
                if (cdsw.getFrequency() == 2 && cdsw.getOffsetWeek() == 0) {
                    txtVisitMask[2].setText("X");
                }
                if (cdsw.getFrequency() == 1 || cdsw.getOffsetWeek() == 3) {
                    txtVisitMask[3].setText("X");
                }
                if (cdsw.getFrequency() == 2 && cdsw.getOffsetWeek() == 1) {
                    txtVisitMask[3].setText("X");
                }
                if (cdsw.getFrequency() == 3 && cdsw.getOffsetWeek() == 0) {
                    txtVisitMask[3].setText("X");
                }
            }
        }
        ArrayList deliveryDays = getGarmentDeliveryDays();
        // The garment tab is re-evaluated with value reset, because the enabled days may have just
        // changed.
        enableDisableGarmentTab(deliveryDays, true);
        if (usePWB) {
            // Listeners are notified before the pwb tab state is read back from the check boxes.
            firePwbDeliveryDayChanged();
            ArrayList pwbDeliveryDays = getPwbDeliveryDays();
            enableDisablePwbTab(pwbDeliveryDays);
        }
        // highlight days that have a frequency but no currently active route stop
        for (int i = 0; i < 7; i++) {
            if (!hasDayActiveStopsInAWeek[i] && !"".equals(txtVisitFreq[i].getText())) {
                txtVisitFreq[i].setBackground(Color.ORANGE);
            } else {
                txtVisitFreq[i].setBackground(Color.WHITE);
            }
            if (settingDeliveryDays) {
                if (!hasDayActiveStopsInAWeek[i] && !"".equals(txtDeliveryDay[i].getText())) {
                    txtDeliveryDay[i].setBackground(Color.ORANGE);
                } else {
                    txtDeliveryDay[i].setBackground(Color.WHITE);
                }
            }
        }
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        // The mode is also kept separately, so that check-box suppression follows the mode most
        // recently passed in here.
        modeForSuppressCheckBoxes = mode;
        srfAccountReceivable.setCustomerMode(mode);
        if (getMode() == 3) {
            // Mode 3 appears to be the read-only mode: editing buttons are disabled here, and
            // calculateVisitFrequency disables the day fields in it.
            srfCustomer.setMode(1);
            btnNonBusinessDays.setEnabled(false);
            if (useFinPos) {
                btnResetLastExportDate.setEnabled(false);
            }
        } else {
            srfCustomer.setMode(2);
            btnNonBusinessDays.setEnabled(true);
            if (useFinPos) {
                // getMode() != 3 always holds in this branch, so only the access level decides.
                btnResetLastExportDate.setEnabled(getAccessLevel() != 1
                        && getMode() != 3);
            }
        }
    }

    /**
     * Sets the filter on first and then off again when not requested; with applyBuFilter false the
     * end state is off.
     */
    protected void buFilter(boolean applyBuFilter) {
        srfCustomer.setFilterForBusinessUnit(true);
        if (!applyBuFilter) {
            srfCustomer.setFilterForBusinessUnit(false);
        }
    }

}
