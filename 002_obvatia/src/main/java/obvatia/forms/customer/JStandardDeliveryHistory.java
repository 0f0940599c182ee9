/*
 * Edits one standard delivery line inside a data entry dialog whose table holds the lines. Callers
 * set the context first: the PLPC mode, the consumption point and delivery or the customer (which
 * loads the product combo), and the product list. mapObjectToScreen fills the fields, reading the
 * editable days from the dialog's table model. mapScreenToObject writes the fields back, adding a
 * per-point product row and change flags. create, store and remove call the contract manager only
 * when the parent is saved; otherwise they set the db flag 'I' or 'U' and leave the line for the
 * parent's save.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableMap;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * One standard delivery line of a consumption point: the product of the customer's product list,
 * the period it is active, the quantity per day of the week (only on the days the department is
 * delivered), the fixed rent quantity, the location and the packing instructions. Opened from the
 * product list of the customer (useFromPLPC) the product is that of the list and cannot change.
 * A line of a standard delivery or product list that is saved is saved at once; otherwise it stays
 * in the table and is saved with its parent.
 */
public class JStandardDeliveryHistory extends JABSPresentationObject {

    /**
     * Resource keys for the day headers, Monday first; index i matches spAmounts[i] and day number
     * i+1.
     */
    private static final String[] DAY_KEYS = {"colMonday", "colTuesday", "colWednesday", "colThursday", "colFriday",
            "colSaturday", "colSunday"};

    /**
     * None of these fields has an initializer, because an initializer would run after jbInit and
     * overwrite what it built.
     */
    private transient ABSResourceBundle res;

    private DistributionPoint dip;
    private StandardDelivery sd;
    private Customer customer;
    /**
     * The product list the lines belong to. With useFromPLPC it is forced as every line's product,
     * and it decides whether the parent counts as saved.
     */
    private ProductListPerCustomer plpc;
    /**
     * Selects which parent isParentSaved checks, and locks the product combo and its validation.
     */
    private boolean useFromPLPC;
    /**
     * When set, every write-back marks this presentation as changed as well.
     */
    private JABSPresentationObject plpcPresentation;

    private JABSComboBox cmbProduct;
    private PLPCComboModel productModel;
    private JABSDateField dfDateActive;
    private JABSDateField dfDateInactive;
    private JABSSpinField[] spAmounts;
    private JABSSpinField spFixedRentQty;
    private JABSStringTextField txtLocation;
    private JButton btnInstructions;

    public JStandardDeliveryHistory(DataEntryFormIC parentDataEntryForm) {
        super(parentDataEntryForm);
        // Starts on an empty line, so the form has an object before any line is loaded.
        setCurrentObject(new StandardDeliveryLine());
    }

    /** Runs from the base constructor, before the field initializers of this class. */
    protected void jbInit() {
        res = ABSResourceBundle.getBundle("StandardDelivery_Res");
        productModel = new PLPCComboModel();
        cmbProduct = new JABSComboBox(productModel);
        cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        cmbProduct.setNotNull(true);
        dfDateActive = new JABSDateField();
        dfDateActive.setNotNull(true);
        dfDateInactive = new JABSDateField();
        // One spinner per weekday, index 0 for Monday, each limited to 0 through 99999.
        spAmounts = new JABSSpinField[7];
        for (int i = 0; i < 7; i++) {
            spAmounts[i] = new JABSSpinField();
            spAmounts[i].setMinMaxValues(0, 99999);
            spAmounts[i].setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        }
        spFixedRentQty = new JABSSpinField();
        spFixedRentQty.setMinMaxValues(0, 99999);
        spFixedRentQty.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtLocation = new JABSStringTextField(40);
        txtLocation.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        btnInstructions = new JButton(res.getString("titlePackingInstructions"));
        btnInstructions.addActionListener(e -> actionInstructions());

        ABSGridBagPanel panel = new ABSGridBagPanel();
        // line counts grid rows; each post-increment moves on after a row's last component.
        int line = 1;
        panel.addComponent(new JLabel(res.getString("colProduct")), line, 1);
        panel.addComponent(cmbProduct, line++, 2, 7, 1);
        panel.addComponent(new JLabel(res.getString("colDateActive")), line, 1);
        panel.addComponent(dfDateActive, line, 2, 2, 1);
        panel.addComponent(new JLabel(res.getString("colDateInactive")), line, 4, 2, 1);
        panel.addComponent(dfDateInactive, line++, 6, 2, 1);
        // The day names sit in columns 2 to 8, the same columns as the spinners in the next row.
        for (int i = 0; i < 7; i++) {
            panel.addComponent(new JLabel(res.getString(DAY_KEYS[i])), line, i + 2);
        }
        line++;
        panel.addComponent(new JLabel(res.getString("lblQuantities")), line, 1);
        for (int i = 0; i < 7; i++) {
            panel.addComponent(spAmounts[i], line, i + 2);
        }
        line++;
        panel.addComponent(new JLabel(res.getString("colFixedRentQty")), line, 1);
        panel.addComponent(spFixedRentQty, line++, 2, 2, 1);
        panel.addComponent(new JLabel(res.getString("colLocation")), line, 1);
        panel.addComponent(txtLocation, line++, 2, 4, 1);
        panel.addComponent(btnInstructions, line, 2, 4, 1);
        setLayout(new BorderLayout());
        add(panel, BorderLayout.NORTH);
    }

    /** Whether the line is edited from a product list per customer (its product is fixed). */
    public void setUseFromPLPC(boolean useFromPLPC) {
        this.useFromPLPC = useFromPLPC;
    }

    public void setDistributionPointAndStandardDelivery(DistributionPoint dip, StandardDelivery sd) {
        this.dip = dip;
        this.sd = sd;
        // the consumption point's department carries its customer (JStandardDelivery sets it): its product list is offered
        if (dip != null && dip.getDepartment() != null && dip.getDepartment().getCustomer() != null) {
            setCustomer(dip.getDepartment().getCustomer());
        }
    }

    /** The customer whose product list the product is chosen from. */
    public void setCustomer(Customer customer) {
        // For the same customer ID the list is not reloaded, which saves a server call; null
        // always gets through and empties the list.
        if (customer != null && this.customer != null && customer.getID() == this.customer.getID()) {
            return;
        }
        this.customer = customer;
        ArrayList plpcs = new ArrayList();
        // A customer without a stored ID (0 or less) gets an empty list instead of a query.
        if (customer != null && customer.getID() > 0) {
            try {
                plpcs = ProxyAppServer.getInstance().getContractMgr().getDetailsAllProductListsPerCustomer(null, customer.getID(), true,
                        false, false, false, "");
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        // A null answer is replaced by an empty list before it reaches the combo model.
        productModel.setDataArray(plpcs == null ? new ArrayList() : plpcs);
    }

    /** The product list the lines belong to (its product is that of every new line). */
    public void setProductListPerCustomer(ProductListPerCustomer plpc) {
        this.plpc = plpc;
        cmbProduct.refreshExtraObjectAndSelect(plpc);
    }

    public void setPlpcPresentation(JABSPresentationObject plpcPresentation) {
        this.plpcPresentation = plpcPresentation;
    }

    protected void mapObjectToScreen(PersistentObject po) {
        StandardDeliveryLine sdl = (StandardDeliveryLine) po;
        // Null, which load returns when no table row is selected, is replaced by a fresh line made
        // current, so the code below always has an object.
        if (sdl == null) {
            sdl = new StandardDeliveryLine();
            setCurrentObject(sdl);
        }
        // a new line (Add gives an empty one) starts today and runs on
        if (sdl.getID() <= 0 && sdl.getDateActive() == null) {
            sdl.setDateActive(new Date(System.currentTimeMillis()));
            sdl.setDateInactive(ABSUtil.getABSMaxDate());
            // From a product list, a new line is tied to that list by both object and ID.
            if (useFromPLPC && plpc != null) {
                sdl.setProductListPerCustomer(plpc);
                sdl.setProductListPerCustomerID(plpc.getID());
            }
        }
        // a stored line carries the key of its product list line: the box shows that line of the customer's list
        ProductListPerCustomer shown = sdl.getProductListPerCustomer();
        // The ID is looked up in the loaded list only when the line carries no object; for
        // example, an ID found at row 3 shows row 3's object, and an ID that is not found (-1)
        // shows null.
        int listRow = shown == null ? productModel.getIndexOf(sdl.getProductListPerCustomerID()) : -1;
        cmbProduct.refreshExtraObjectAndSelect(listRow >= 0 ? productModel.getObjectAt(listRow) : shown);
        // the product is chosen for a new line only (Add, Duplicate); a line's product does not change
        cmbProduct.setEnabled(!useFromPLPC && isNewLine() && getAccessLevel() == 0);
        dfDateActive.setDate(sdl.getDateActive());
        // The max date is the stored form of no end, so it shows as an empty field;
        // mapScreenToObject turns an empty field back into it.
        dfDateInactive.setDate(sdl.getDateInactive() == null || ABSUtil.compareSQLDates(sdl.getDateInactive(), ABSUtil.getABSMaxDate()) == 0
                ? null : sdl.getDateInactive());
        // the days the lines table lets be edited: the department's delivery days with quantities per delivery day
        // (JStandardDelivery.setEnabledDays), else every day
        Object model = getParentDataEntryForm() instanceof JDataEntryDialog ? ((JDataEntryDialog) getParentDataEntryForm()).getTableModel() : null;
        if (model instanceof ABSTableMap) {
            // The dialog's model may be wrapped in a table map, and the wrapped model is the one
            // that knows the enabled days.
            model = ((ABSTableMap) model).getActualModel();
        }
        for (int i = 0; i < 7; i++) {
            spAmounts[i].setIntValue(StandardDeliveryHistoryTableModel.getAmount(sdl, i + 1));
            // Any other model leaves every day editable; day numbers run from 1 to 7, so spinner i
            // is day i+1.
            boolean delivered = !(model instanceof StandardDeliveryHistoryTableModel) || ((StandardDeliveryHistoryTableModel) model).isDayEnabled(i + 1);
            // The same mode and access checks decide in actionInstructions whether the
            // instructions can be edited.
            spAmounts[i].setEnabled(delivered && getMode() != 3 && getAccessLevel() == 0);
        }
        spFixedRentQty.setIntValue(sdl.getFixedRentQuantity());
        txtLocation.setText(sdl.getLocation());
        // Shared static flag, reset here so that actionInstructions sees only edits made for the
        // line now shown.
        JStandardDeliveryInstructions.isChanged = false;
    }

    protected void mapScreenToObject(PersistentObject po) {
        StandardDeliveryLine sdl = (StandardDeliveryLine) po;
        ProductListPerCustomer chosen = (ProductListPerCustomer) cmbProduct.getSelectedItem();
        // From a product list, the list line wins over whatever the combo shows.
        if (useFromPLPC && plpc != null) {
            chosen = plpc;
        }
        // On an existing line a null choice leaves the stored product alone; a new line takes the
        // choice even when it is null, with ID -1.
        if (isNewLine() || chosen != null) {
            sdl.setProductListPerCustomer(chosen);
            sdl.setProductListPerCustomerID(chosen == null ? -1 : chosen.getID());
        }
        // a new line is kept per product of the consumption point (ContractMgr.addStandardDeliveryLine finds or makes that row);
        // a duplicated line takes the product chosen for it
        if ((sdl.getProductListPerDistrPoint() == null || isNewLine()) && chosen != null && dip != null) {
            ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
            // ID -1 fails the greater-than-zero test this code uses for stored objects.
            plpdp.setID(-1);
            plpdp.setDistributionPoint(dip);
            plpdp.setProduct(chosen.getProduct());
            plpdp.setSizeDefinition(chosen.getSizeDefinition());
            plpdp.setFinishingMethod(chosen.getFinishingMethod());
            sdl.setProductListPerDistrPoint(plpdp);
        }
        sdl.setStandardDelivery(sd);
        sdl.setDateActive(dfDateActive.getSQLDate());
        // An empty end date is stored as the max date, the reverse of mapObjectToScreen.
        sdl.setDateInactive(dfDateInactive.getSQLDate() == null ? ABSUtil.getABSMaxDate() : dfDateInactive.getSQLDate());
        // a stored line whose quantities, fixed rent quantity or location change here is marked as the grid's cell edit marks it
        // (bit 2 of the change flags: kept as history with DELIVERYSTDHISTORY 2)
        boolean changed = sdl.getFixedRentQuantity() != spFixedRentQty.getIntValue()
                || !txtLocation.getText().equals(sdl.getLocation() == null ? "" : sdl.getLocation());
        // Each day is compared before setAmount overwrites it; for example, a stored 5 and a
        // spinner 6 on Tuesday set changed. A null stored location compares as empty text.
        for (int i = 0; i < 7; i++) {
            changed |= StandardDeliveryHistoryTableModel.getAmount(sdl, i + 1) != spAmounts[i].getIntValue();
            StandardDeliveryHistoryTableModel.setAmount(sdl, i + 1, spAmounts[i].getIntValue());
        }
        sdl.setFixedRentQuantity(spFixedRentQty.getIntValue());
        sdl.setLocation(txtLocation.getText());
        // Lines being added, and lines still flagged 'I', are not marked.
        if (changed && !isNewLine() && sdl.getDbFlag() != 'I') {
            sdl.setChangeFlags(sdl.getChangeFlags() | 2);
        }
        if (plpcPresentation != null) {
            // Tells the owning presentation that something changed.
            plpcPresentation.setSomethingChanged(true);
        }
    }

    /** The product and the start date must be filled; the line may not end before it starts. */
    protected boolean validateObject() {
        // From a product list the product is fixed, so the combo is not checked.
        if (!useFromPLPC && cmbProduct.getSelectedItem() == null) {
            warn(res.getString("colProduct"));
            cmbProduct.requestFocus();
            return false;
        }
        Date active = dfDateActive.getSQLDate();
        if (active == null) {
            warn(res.getString("colDateActive"));
            dfDateActive.requestFocus();
            return false;
        }
        Date inactive = dfDateInactive.getSQLDate();
        // An end on the start day is allowed; only an end before the start is refused, and an
        // empty end means no end.
        if (inactive != null && ABSUtil.compareSQLDates(inactive, active) < 0) {
            JOptionPane.showMessageDialog(this, res.getString("msgDateEarlier"), res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
            dfDateInactive.requestFocus();
            return false;
        }
        return true;
    }

    private void warn(String field) {
        JOptionPane.showMessageDialog(this, field + " " + res.getString("msgShouldBeFilled"), res.getString("Warning"),
                JOptionPane.WARNING_MESSAGE);
    }

    private void actionInstructions() {
        StandardDeliveryLine sdl = (StandardDeliveryLine) getCurrentObject();
        if (sdl == null) {
            return;
        }
        // Opens the instructions for the current line, editable under the same mode and access
        // checks as the spinners; the static isChanged flag is read right after.
        new JStandardDeliveryInstructions(getParentFrame(), sdl, getMode() != 3 && getAccessLevel() == 0).setVisible(true);
        if (JStandardDeliveryInstructions.isChanged) {
            setSomethingChanged(true);
        }
    }

    /** Whether the line is being added (Add or Duplicate). */
    private boolean isNewLine() {
        return isAddMode() || isDuplicateMode();
    }

    /** Whether the line belongs to a standard delivery or product list that is saved. */
    private boolean isParentSaved() {
        if (useFromPLPC) {
            // A parent counts as saved once it has an ID above 0.
            return plpc != null && plpc.getID() > 0;
        }
        return sd != null && sd.getID() > 0;
    }

    /** A line not saved yet is the one selected in the table. */
    public PersistentObject load(long id) throws Exception {
        // An ID of 0 or less means the line exists only in the table; it is taken from the
        // dialog's current model row, or is null when no row is selected.
        if (id <= 0) {
            JDataEntryDialog dialog = (JDataEntryDialog) getParentDataEntryForm();
            int row = dialog.getCurrentRowInModel();
            return row < 0 ? null : (PersistentObject) dialog.getTableModel().getObjectAt(row);
        }
        return ProxyAppServer.getInstance().getContractMgr().genericLoad(id, StandardDeliveryLine.class);
    }

    public void create() throws Exception {
        StandardDeliveryLine sdl = (StandardDeliveryLine) getCurrentObject();
        // With a saved parent the line is added on the server at once and takes the new ID;
        // otherwise flag 'I' keeps it for the parent's save.
        if (isParentSaved()) {
            sdl.setID(ProxyAppServer.getInstance().getContractMgr().addStandardDeliveryLine(sdl));
        } else {
            sdl.setDbFlag('I');
        }
    }

    public void store() throws Exception {
        StandardDeliveryLine sdl = (StandardDeliveryLine) getCurrentObject();
        // The server update happens only when both the parent and the line are stored. A line
        // still flagged 'I' keeps that flag, so it is later inserted rather than updated.
        if (isParentSaved() && sdl.getID() > 0) {
            ProxyAppServer.getInstance().getContractMgr().genericUpdate(sdl);
        } else if (sdl.getDbFlag() != 'I') {
            sdl.setDbFlag('U');
        }
    }

    public void remove() throws Exception {
        // A line that is not stored on the server needs no delete call.
        if (isParentSaved() && getCurrentObject().getID() > 0) {
            ProxyAppServer.getInstance().getContractMgr().genericDelete(getCurrentObject().getID(), StandardDeliveryLine.class);
        }
    }

    /** The lines of the customer's product list: product, size and finishing method. */
    static class PLPCComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 3;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            ProductListPerCustomer p = (ProductListPerCustomer) getObjectAt(row);
            if (p == null) {
                return null;
            }
            switch (column) {
            case 0:
                // A missing part gives an empty cell, and any column past 2 gives null.
                return p.getProduct() == null ? null : p.getProduct().getCode();
            case 1:
                return p.getSizeDefinition() == null ? null : p.getSizeDefinition().getCode();
            case 2:
                return p.getFinishingMethod() == null ? null : p.getFinishingMethod().getCode();
            default:
                return null;
            }
        }
    }
}
