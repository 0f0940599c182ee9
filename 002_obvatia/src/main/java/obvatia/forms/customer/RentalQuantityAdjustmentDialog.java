/*
 * Edits one rental quantity adjustment of a product at a consumption point.
 * JRentalQuantityAdjustment maps the adjustment to six fields and back, and its load, create,
 * store and remove decide by isParentSaved where a change goes. When the table's parent object has
 * an ID, the adjustment is loaded, created, updated or deleted on the server at once. Otherwise it
 * only gets an 'I' or 'U' flag and stays in the table to be saved with its parent. The opening
 * table must set myTablePanel before load runs, because on that path load reads it without a null
 * check.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Adds, changes and shows one rental quantity adjustment of a product per consumption point: the
 * date it starts, the reason, the change of the rental quantity and of the first delivery quantity,
 * whether it concerns sample items, and a remark. The adjustments of a consumption point not saved
 * yet stay in the table and are saved with it; the others are saved at once.
 */
public class RentalQuantityAdjustmentDialog extends JDataEntryDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

    /** The table the dialog was opened from. */
    public RentalQuantityAdjustmentTable myTablePanel;

    public RentalQuantityAdjustmentDialog(int accessLevel, IABSTableModel tableModel) throws Exception {
        super(accessLevel, tableModel, true);
        setSize(450, 280);
        setTitleForm(res.getString("titleRentalQuantityAdjustment"));
    }

    protected JABSPresentationObjectGeneric createPresentationObject() {
        return new JRentalQuantityAdjustment(this);
    }

    /** Whether the consumption point the adjustments belong to is saved. */
    private boolean isParentSaved() {
        // Saved means the parent has an ID above 0. A new parent with ID 0 makes every change stay
        // in the table.
        PersistentObject parent = myTablePanel == null ? null : myTablePanel.getParentObjectSimple();
        return parent != null && parent.getID() > 0;
    }

    class JRentalQuantityAdjustment extends JABSPresentationObject {

        private transient ABSResourceBundle resPLPC;
        private JABSDateField dfAdjustmentDate;
        private ReasonCodeComboBox cmbReasonCode;
        private JABSSpinField spQuantity;
        private JABSSpinField spQuantityFirstDelivery;
        private JABSCheckBox cbSampleItem;
        private JABSStringTextField txtRemark;

        JRentalQuantityAdjustment(RentalQuantityAdjustmentDialog dialog) {
            super(dialog);
            // A new adjustment is made current at once, so the presentation never starts without
            // an object.
            setCurrentObject(new RentalQuantityAdjustment());
        }

        /** Runs from the base constructor, before the field initializers of this class. */
        protected void jbInit() {
            // None of the fields set here has an initializer, so nothing overwrites them after the
            // base constructor returns; giving one an initializer would reset it after jbInit has
            // run.
            resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
            dfAdjustmentDate = new JABSDateField();
            dfAdjustmentDate.setNotNull(true);
            cmbReasonCode = ReasonCodeComboBox.createComboBox(true, "DLG_CODE_DELIVERYVARIATIONS");
            cmbReasonCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            spQuantity = new JABSSpinField();
            // The range covers negative values, so an adjustment can lower a quantity as well as
            // raise it.
            spQuantity.setMinMaxValues(-99999, 99999);
            spQuantityFirstDelivery = new JABSSpinField();
            spQuantityFirstDelivery.setMinMaxValues(-99999, 99999);
            cbSampleItem = new JABSCheckBox(resPLPC.getString("SampleItem"));
            txtRemark = new JABSStringTextField(80);
            txtRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            ABSGridBagPanel panel = new ABSGridBagPanel();
            int row = 1;
            panel.addComponent(new JLabel(resPLPC.getString("colStartDateRent")), row, 1);
            // row is advanced after the field, so label and field share a row: the date is on row
            // 1 and the reason on row 2, the sample checkbox sits alone on row 5, and the remark
            // is on row 6.
            panel.addComponent(dfAdjustmentDate, row++, 2);
            panel.addComponent(new JLabel(resPLPC.getString("Adjustment_Reason")), row, 1);
            panel.addComponent(cmbReasonCode, row++, 2);
            panel.addComponent(new JLabel(resPLPC.getString("colRQAQuantity")), row, 1);
            panel.addComponent(spQuantity, row++, 2);
            panel.addComponent(new JLabel(resPLPC.getString("colQtyFirstDelivery")), row, 1);
            panel.addComponent(spQuantityFirstDelivery, row++, 2);
            panel.addComponent(cbSampleItem, row++, 2);
            panel.addComponent(new JLabel(resPLPC.getString("Remark")), row, 1);
            panel.addComponent(txtRemark, row, 2);
            setLayout(new BorderLayout());
            add(panel, BorderLayout.CENTER);
        }

        protected void mapObjectToScreen(PersistentObject po) {
            RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) po;
            if (rqa == null) {
                // Null starts a new adjustment dated now and makes it current, so a later
                // mapScreenToObject writes into that object.
                rqa = new RentalQuantityAdjustment();
                rqa.setAdjustmentDate(new java.sql.Date(System.currentTimeMillis()));
                setCurrentObject(rqa);
            }
            dfAdjustmentDate.setDate(rqa.getAdjustmentDate());
            cmbReasonCode.setSelectedItem(rqa.getReasonCode());
            spQuantity.setIntValue(rqa.getQuantity());
            spQuantityFirstDelivery.setIntValue(rqa.getQuantityFirstDelivery());
            cbSampleItem.setSelected(rqa.isSampleItem());
            txtRemark.setText(rqa.getRemark());
        }

        protected void mapScreenToObject(PersistentObject po) {
            RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) po;
            if (myTablePanel != null) {
                // The parent link is renewed on every mapping; without a table the adjustment
                // keeps the link it had.
                rqa.setProductListPerDistributionPoint((ProductListPerDistributionPoint) myTablePanel.getParentObjectSimple());
            }
            rqa.setAdjustmentDate(dfAdjustmentDate.getSQLDate());
            rqa.setReasonCode((ReasonCode) cmbReasonCode.getSelectedItem());
            rqa.setQuantity(spQuantity.getIntValue());
            rqa.setQuantityFirstDelivery(spQuantityFirstDelivery.getIntValue());
            rqa.setSampleItem(cbSampleItem.isSelected());
            rqa.setRemark(txtRemark.getText());
        }

        /** The date and the reason (the adjustment is stored with it) must be filled. */
        protected boolean validateObject() {
            // Only the first missing field is reported, and focus moves to it so the user can fill
            // it in.
            if (dfAdjustmentDate.getSQLDate() == null) {
                JOptionPane.showMessageDialog(this, resPLPC.getString("colStartDateRent") + " " + resPLPC.getString("msgshould_be_filled_"),
                        resPLPC.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                dfAdjustmentDate.requestFocus();
                return false;
            }
            if (cmbReasonCode.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this, resPLPC.getString("Adjustment_Reason") + " " + resPLPC.getString("msgshould_be_filled_"),
                        resPLPC.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                cmbReasonCode.requestFocus();
                return false;
            }
            return true;
        }

        /** An adjustment not saved yet is the one selected in the table. */
        public PersistentObject load(long id) throws Exception {
            if (!isParentSaved() || id <= 0) {
                // An unsaved parent or an ID of 0 or below means the adjustment lives only in the
                // table, so the selected row is returned. With no selection the result is null,
                // which mapObjectToScreen accepts by starting a new adjustment.
                int row = myTablePanel.getSelectedModelRow();
                return row < 0 ? null : (PersistentObject) myTablePanel.getTableModel().getObjectAt(row);
            }
            return ProxyAppServer.getInstance().getContractMgr().genericLoad(id, RentalQuantityAdjustment.class);
        }

        public void create() throws Exception {
            RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) getCurrentObject();
            if (isParentSaved()) {
                // The ID from the server is stored on the object, so a later store or remove of it
                // goes to the server.
                rqa.setID(ProxyAppServer.getInstance().getContractMgr().genericCreate(rqa));
            } else {
                // The 'I' flag marks the adjustment for insertion when its parent is saved.
                rqa.setDbFlag('I');
            }
        }

        public void store() throws Exception {
            RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) getCurrentObject();
            // Update on the server only when both the parent and the adjustment are saved.
            // Otherwise an adjustment flagged 'I' keeps that flag, so one created and then edited
            // before its parent is saved is still inserted once and not updated.
            if (isParentSaved() && rqa.getID() > 0) {
                ProxyAppServer.getInstance().getContractMgr().genericUpdate(rqa);
            } else if (rqa.getDbFlag() != 'I') {
                rqa.setDbFlag('U');
            }
        }

        public void remove() throws Exception {
            // With an unsaved parent or an unsaved adjustment, nothing is sent to the server.
            if (isParentSaved() && getCurrentObject().getID() > 0) {
                ProxyAppServer.getInstance().getContractMgr().genericDelete(getCurrentObject().getID(), RentalQuantityAdjustment.class);
            }
        }
    }
}
