/*
 * Read-only field showing one quantity of a customer's product line. setParentPO reads the value
 * from the line once and stores the line and the charged flag for callers to read back. Enabling
 * or disabling the field never makes it editable.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.swing.JABSRealTextField;

import java.awt.Frame;

/**
 * Shows the real quantity in circulation of a product line of a customer, as loaded with the
 * line: the quantity charged when the line is charged on the quantity in circulation (under-use
 * method 4), else the total quantity in circulation. The value is shown only; it is counted by
 * the server.
 */
public class JABSRealQtyInCircField extends JABSRealTextField {

    private final Frame parentFrame;
    private ProductListPerCustomer parentPO;
    private boolean charged;

    public JABSRealQtyInCircField(Frame parentFrame) {
        super(9, 0);
        this.parentFrame = parentFrame;
        // Neither editable nor focusable, so the user can neither type in it nor tab into it.
        setEditable(false);
        setFocusable(false);
    }

    /** Shows the quantity of the line; charged picks the quantity charged. */
    public void setParentPO(ProductListPerCustomer parentPO, boolean charged) {
        this.parentPO = parentPO;
        this.charged = charged;
        // Without a line the field shows 0 instead of keeping the previous line's value.
        if (parentPO == null) {
            setValue(0);
            return;
        }
        // The value is copied when the line is set, so later changes to the line only show after
        // another setParentPO call.
        setValue(charged ? parentPO.getTotalInCirculationCharged() : parentPO.getTotalInCirculation());
    }

    public ProductListPerCustomer getParentPO() {
        return parentPO;
    }

    public boolean isCharged() {
        return charged;
    }

    public Frame getParentFrame() {
        return parentFrame;
    }

    /** The field stays read only; enabling only changes how it looks. */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling may make the base field editable, so it is set read-only again after every
        // call.
        setEditable(false);
    }
}
