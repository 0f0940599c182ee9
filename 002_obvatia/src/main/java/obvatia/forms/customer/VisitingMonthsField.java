/*
 * Edits the months in which a customer is visited. setVisitingMonths turns the stored rows into a
 * flag per month. openDialog lets the user tick months and writes them back to the flags.
 * getVisitingMonths turns the flags back into rows, reusing the stored row for each month that is
 * kept. The field text lists short month names, or the text for all months when none is chosen.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.VisitingMonth;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.GridLayout;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The months in which the customer is visited: the field shows them (none: every month), the button
 * opens the choice of the months. The months are saved with the customer.
 */
public class VisitingMonthsField extends JABSExternalField {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    private JABSPresentationObject parentPresentation;
    private Customer customer;
    /** The months chosen, 1 (January) to 12. */
    private boolean[] months = new boolean[13];
    /** The rows read (kept for the months still chosen). */
    private ArrayList visitingMonths = new ArrayList();

    public VisitingMonthsField(JABSPresentationObject parentPresentation) {
        super();
        this.parentPresentation = parentPresentation;
    }

    /** The customer and its visiting months. */
    public void setVisitingMonths(Customer customer, ArrayList visitingMonths) {
        this.customer = customer;
        // A null list counts as no months, which displays as every month.
        this.visitingMonths = visitingMonths == null ? new ArrayList() : visitingMonths;
        months = new boolean[13];
        for (Iterator it = this.visitingMonths.iterator(); it.hasNext();) {
            VisitingMonth vm = (VisitingMonth) it.next();
            // Rows with a month outside 1 to 12 set no flag, and getVisitingMonths never returns
            // them.
            if (vm.getMonthNumber() >= 1 && vm.getMonthNumber() <= 12) {
                months[vm.getMonthNumber()] = true;
            }
        }
        redisplayFieldText();
    }

    /** The months chosen: the rows read for the months kept, new rows for the others. */
    public ArrayList getVisitingMonths() {
        // Rows for months no longer ticked are left out. With stored rows for March and May, and
        // May and July ticked, the result is the stored May row plus a new July row for the
        // customer.
        ArrayList result = new ArrayList();
        for (int m = 1; m <= 12; m++) {
            if (!months[m]) {
                continue;
            }
            VisitingMonth found = null;
            for (Iterator it = visitingMonths.iterator(); it.hasNext() && found == null;) {
                VisitingMonth vm = (VisitingMonth) it.next();
                if (vm.getMonthNumber() == m) {
                    found = vm;
                }
            }
            if (found == null) {
                found = new VisitingMonth();
                found.setCustomer(customer);
                found.setMonthNumber(m);
            }
            result.add(found);
        }
        return result;
    }

    private void redisplayFieldText() {
        // Short month names in the default locale; index m - 1 because the names start at January
        // = 0.
        String[] names = new DateFormatSymbols().getShortMonths();
        StringBuilder sb = new StringBuilder();
        for (int m = 1; m <= 12; m++) {
            if (months[m]) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(names[m - 1]);
            }
        }
        setText(sb.length() == 0 ? res.getString("txtAllMonths") : sb.toString());
    }

    public void openDialog() {
        String[] names = new DateFormatSymbols().getMonths();
        JPanel panel = new JPanel(new GridLayout(0, 3));
        JCheckBox[] boxes = new JCheckBox[13];
        // Because && binds tighter than ||, the boxes are editable when there is no parent, or
        // when the parent has access level 0 and is not in mode 3.
        boolean editable = parentPresentation == null || parentPresentation.getAccessLevel() == 0 && parentPresentation.getMode() != 3;
        for (int m = 1; m <= 12; m++) {
            boxes[m] = new JCheckBox(names[m - 1]);
            boxes[m].setSelected(months[m]);
            boxes[m].setEnabled(editable);
            panel.add(boxes[m]);
        }
        int answer = JOptionPane.showConfirmDialog(this, panel, res.getString("titleVisitingMonths"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        // Cancel, or a dialog that could not be edited, leaves the months unchanged.
        if (answer != JOptionPane.OK_OPTION || !editable) {
            return;
        }
        for (int m = 1; m <= 12; m++) {
            months[m] = boxes[m].isSelected();
        }
        if (parentPresentation != null) {
            // Marks the parent as changed, so the new months are saved with the customer.
            parentPresentation.setSomethingChanged(true);
        }
        redisplayFieldText();
    }
}
