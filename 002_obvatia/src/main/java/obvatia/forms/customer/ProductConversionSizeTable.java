/*
 * Maps each size of the source product to a size of the target product in a two-column table.
 * refreshForProduct asks the product manager of the application server for the target's size
 * definitions and fills the combo box that edits column 1. Each choice is stored on the row's
 * ProductConversionSize, which is then marked changed, together with the parent presentation.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * The sizes of a product conversion: for each size of the product converted from, the size of the
 * product converted to (chosen in the table among the sizes of that product).
 */
public class ProductConversionSizeTable extends JABSTablePanel {

    private transient ABSResourceBundle resPC = ABSResourceBundle.getBundle("CustomerProductConversion_Res");

    /** The sizes of the product converted to. */
    private ArrayList productConversions = new ArrayList();
    /**
     * Edits the destination column. Its items are a null entry followed by the sizes last loaded.
     */
    private JComboBox cmbDestination;

    public ProductConversionSizeTable() {
        // A table without buttons.
        super(false, 0);
        setDelFromDatabase(false);
        cmbDestination = new JComboBox();
        cmbDestination.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Sizes are shown by their code, and the null item shows as an empty line.
                return super.getListCellRendererComponent(list, value instanceof SizeDefinition ? ((SizeDefinition) value).getCode() : value,
                        index, isSelected, cellHasFocus);
            }
        });
        table.setCellEditor(1, new DefaultCellEditor(cmbDestination));
    }

    /** Reads the sizes of the product converted to (none for 0). */
    public void refreshForProduct(long productID) {
        // Cleared before loading, so a product ID of 0 or less, a null result or an exception
        // leaves only the null entry to choose from.
        productConversions = new ArrayList();
        if (productID > 0) {
            try {
                ArrayList sizes = ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProduct(productID);
                if (sizes != null) {
                    productConversions = sizes;
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        cmbDestination.removeAllItems();
        // The null entry allows the destination size to be removed again.
        cmbDestination.addItem(null);
        for (int i = 0; i < productConversions.size(); i++) {
            cmbDestination.addItem(productConversions.get(i));
        }
    }

    /** The sizes the sizes may be converted to. */
    public ArrayList getProductConversions() {
        // Returns the list the combo box holds, not a copy.
        return productConversions;
    }

    protected IABSTableModel initTableModel() {
        return new SizeTableModel();
    }

    /** The sizes are chosen in the table itself. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    class SizeTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle resPC = ABSResourceBundle.getBundle("CustomerProductConversion_Res");

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? resPC.getString("lblFromProduct_Text") : resPC.getString("lblConvertTo");
        }

        public Class getColumnClass(int column) {
            return Object.class;
        }

        public boolean isCellEditable(int row, int column) {
            ProductConversionSize pcs = (ProductConversionSize) getObjectAt(row);
            // A source size whose code is "*" cannot be mapped. Otherwise the destination column
            // is editable at access level 0 when the row has a source size.
            return column == 1 && getAccessLevel() == 0 && pcs != null && pcs.getSourceSizeDefinition() != null
                    && !"*".equals(pcs.getSourceSizeDefinition().getCode());
        }

        public Object getValueAt(int row, int column) {
            ProductConversionSize pcs = (ProductConversionSize) getObjectAt(row);
            if (pcs == null) {
                return null;
            }
            // Column 0 shows the source size and column 1 the destination size, each as its code.
            SizeDefinition sd = column == 0 ? pcs.getSourceSizeDefinition() : pcs.getDestinationSizeDefinition();
            return sd == null ? null : sd.getCode();
        }

        public void setValueAt(Object value, int row, int column) {
            ProductConversionSize pcs = (ProductConversionSize) getObjectAt(row);
            if (pcs == null || column != 1) {
                return;
            }
            // The combo box's null entry, or any other value that is not a SizeDefinition, sets
            // the destination to null.
            pcs.setDestinationSizeDefinition(value instanceof SizeDefinition ? (SizeDefinition) value : null);
            // 'I' rows keep their flag, and all other rows become 'U'.
            if (pcs.getDbFlag() != 'I') {
                pcs.setDbFlag('U');
            }
            setIsAnythingEdited(true);
            // The parent presentation, when there is one, is told that the form has changes.
            if (getParentPresentationObject() != null) {
                getParentPresentationObject().setSomethingChanged(true);
            }
            // Repaints the edited row only.
            fireTableRowsUpdated(row, row);
        }
    }
}
