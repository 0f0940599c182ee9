/*
 * Dialog whose presentation object edits one SoilCountLine of the SoilTicketLinesTable it was
 * opened from. Choosing a product refreshes the size and finishing-method combos for that table's
 * customer. Validation requires all three values and that the table shows a SoilCount. create
 * builds a new line, fills it from the fields, attaches it to the soil count and appends it; store
 * handles the line already current. In count mode 2 both write to the server at once. Otherwise
 * the line is flagged 'I' or 'U', and actionAfterSave has the table save the whole soil count.
 */
package obvatia.forms.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.models.billing.SoilTicketLinesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The window that adds a product (product, size, finishing method) with its count to the soil
 * count of a SoilTicketLinesTable. In count mode 2 the new line is stored on the server at once;
 * otherwise it is saved with the soil count when the window saves it.
 */
public class SoilCountProductPerConsPointDialog extends JDataEntryDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("SoilCountEntry_Res");

    /**
     * Set from the table's isNewCountMode2 when the table creates this dialog.
     */
    protected boolean newCountMode2;
    protected boolean forSoilCountPerConsPoint;
    protected boolean forSoilTicket;

    public SoilCountProductPerConsPointDialog(int accessLevel, IABSTableModel model, boolean newCountMode2, boolean forSoilCountPerConsPoint, boolean forSoilTicket) {
        super(accessLevel, model, true);
        this.newCountMode2 = newCountMode2;
        this.forSoilCountPerConsPoint = forSoilCountPerConsPoint;
        this.forSoilTicket = forSoilTicket;
        setTitleForm(res.getString("titleSoilCountProduct"));
    }

    /** True when the count typed in the window is kept as a typed count of the line (to be saved with the soil count). */
    public boolean updateTyped() {
        // Always false here, so mapScreenToObject writes the typed number into the key-pad count
        // and leaves the counted value alone; an override returning true switches to the counted
        // value.
        return false;
    }

    /** Outside count mode 2 the line added or changed is saved with the soil count at once. */
    public void actionAfterSave() {
        // In count mode 2 create and store already wrote to the server, so nothing more is sent;
        // otherwise the table's actionSave sends the whole soil count, new and flagged lines
        // included.
        if (!newCountMode2 && tablePanel instanceof SoilTicketLinesTable) {
            ((SoilTicketLinesTable) tablePanel).actionSave();
        }
    }

    protected JABSPresentationObjectGeneric createPresentationObject() {
        return new JSoilCountProductPerConsPoint();
    }

    /** The fields of the window. */
    class JSoilCountProductPerConsPoint extends JABSPresentationObject {

        private JABSProductSearchField srfProduct;
        private SizeDefinitionComboBox cmbSize;
        private FinishingMethodComboBox cmbFinishingMethod;
        private JABSNumberTextField txtCount;

        JSoilCountProductPerConsPoint() {
            // Registers the enclosing dialog as this presentation's owner.
            super(SoilCountProductPerConsPointDialog.this);
        }

        protected void jbInit() {
            // A separate bundle for the field labels; the messages of validateObject use the
            // dialog's res.
            ABSResourceBundle r = ABSResourceBundle.getBundle("SoilCountEntry_Res");
            srfProduct = new JABSProductSearchField();
            srfProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // Product, size and finishing method are all required fields.
            srfProduct.setNotNull(true);
            srfProduct.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionProductSelected();
                }
            });
            cmbSize = SizeDefinitionComboBox.createComboBox();
            cmbSize.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            cmbSize.setNotNull(true);
            cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
            cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            cmbFinishingMethod.setNotNull(true);
            // A numeric field 7 columns wide.
            txtCount = new JABSNumberTextField(7);
            txtCount.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

            ABSGridBagPanel panel = new ABSGridBagPanel();
            // Labels go in grid column 1 and fields in column 2, one pair per row from 1 to 4.
            panel.addComponent(new JLabel(r.getString("lblProduct")), 1, 1);
            panel.addComponent(srfProduct, 1, 2);
            panel.addComponent(new JLabel(r.getString("lblSize")), 2, 1);
            panel.addComponent(cmbSize, 2, 2);
            panel.addComponent(new JLabel(r.getString("lblFinishingMethod")), 3, 1);
            panel.addComponent(cmbFinishingMethod, 3, 2);
            panel.addComponent(new JLabel(r.getString("lblCount")), 4, 1);
            panel.addComponent(txtCount, 4, 2);
            setLayout(new BorderLayout());
            add(panel, BorderLayout.CENTER);
        }

        private SoilTicketLinesTable getLinesTable() {
            return (SoilTicketLinesTable) getTablePanel();
        }

        private long getCustomerID() {
            SoilTicketLinesTable t = getLinesTable();
            // -1 when the dialog has no lines table or that table has no customer, and the combos
            // are then refreshed with -1.
            return t != null && t.customer != null ? t.customer.getID() : -1;
        }

        /** The sizes and finishing methods the customer has for the product. */
        private void actionProductSelected() {
            Product product = srfProduct.getSelectedProduct();
            if (product == null) {
                // Clearing the product empties both combos, so sizes and finishing methods of an
                // earlier product cannot stay selected.
                cmbSize.removeAllItems();
                cmbFinishingMethod.removeAllItems();
                return;
            }
            cmbSize.refresh(getCustomerID(), product.getID());
            cmbFinishingMethod.refresh(getCustomerID(), product.getID());
        }

        public PersistentObject load(long oID) throws Exception {
            // oID is ignored: the line edited is the one in the table panel's selected model row.
            return (PersistentObject) tableModel.getObjectAt(getTablePanel().getSelectedModelRow());
        }

        protected void mapObjectToScreen(PersistentObject po) {
            SoilCountLine scl = (SoilCountLine) po;
            if (scl == null) {
                srfProduct.setPersistentObject(null);
                // For no line the product is cleared and the count shows 0; the size and
                // finishing-method combos are left as they are.
                txtCount.setValue(0);
                return;
            }
            srfProduct.setPersistentObject(scl.getProduct());
            // The combos are refreshed for the product first, so the line's size and finishing
            // method can be found among their items.
            actionProductSelected();
            cmbSize.setSelectedItem(scl.getSizeDefinition());
            cmbFinishingMethod.setSelectedItem(scl.getFinishingMethod());
            // A count never set is shown as 0.
            txtCount.setValue(scl.getCounted() == SoilTicketLinesTableModel.NOT_SET ? 0 : scl.getCounted());
        }

        protected boolean validateObject() {
            if (srfProduct.getSelectedProduct() == null || cmbSize.getSelectedItem() == null || cmbFinishingMethod.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgProductSizeFinishingMethod"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // A new line needs a SoilCount to attach to, so a table showing a soil ticket, or
            // nothing, is refused.
            if (getLinesTable() == null || !(getLinesTable().getSoilHeader() instanceof SoilCount)) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoSoilCount"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            return true;
        }

        protected void mapScreenToObject(PersistentObject po) {
            SoilCountLine scl = (SoilCountLine) po;
            scl.setProduct(srfProduct.getSelectedProduct());
            scl.setSizeDefinition((SizeDefinition) cmbSize.getSelectedItem());
            scl.setFinishingMethod((FinishingMethod) cmbFinishingMethod.getSelectedItem());
            // The field's value is cut to an int.
            int count = (int) txtCount.getValue();
            if (updateTyped()) {
                scl.setCounted(count);
            } else {
                // For example, typing 12 sets the key-pad count to 12 and leaves the counted value
                // as it was.
                scl.setCountKeyPad(count);
            }
        }

        /** A new line of the soil count; in count mode 2 it is stored on the server at once, else with the soil count. */
        public void create() throws Exception {
            SoilCountLine scl = new SoilCountLine();
            // Both counts start as NOT_SET, so the one mapScreenToObject does not write stays
            // NOT_SET.
            scl.setCounted(SoilTicketLinesTableModel.NOT_SET);
            scl.setCountKeyPad(SoilTicketLinesTableModel.NOT_SET);
            mapScreenToObject(scl);
            SoilCount soilCount = (SoilCount) getLinesTable().getSoilHeader();
            scl.setSoilCount(soilCount);
            if (newCountMode2) {
                // The server stores the line and returns its new ID.
                scl.setID(ProxyAppServer.getInstance().getBillingMgr().genericCreate(scl));
            } else {
                // 'I' marks the line to be inserted when the soil count is saved.
                scl.setDbFlag('I');
            }
            // Added to the soil count's own lines, so a later save of the soil count carries the
            // new line.
            soilCount.getAllSoilLines().add(scl);
            // Becomes the current object, which store and the base class read afterwards.
            setCurrentObject(scl);
        }

        /** The line takes the values of the fields; in count mode 2 it is stored on the server at once, else with the soil count. */
        public void store() throws Exception {
            SoilCountLine scl = (SoilCountLine) getCurrentObject();
            if (newCountMode2) {
                ProxyAppServer.getInstance().getBillingMgr().genericUpdate(scl);
            } else if (scl.getDbFlag() != 'I') {
                scl.setDbFlag('U');
            }
        }
    }
}
