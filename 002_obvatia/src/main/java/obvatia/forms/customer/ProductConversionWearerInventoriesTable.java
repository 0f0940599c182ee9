/*
 * Lists the wearer inventories that a product conversion converts, in eight columns: customer
 * number and name, wearer number and name, source size, source emblem template, destination size
 * and destination emblem template. Only the last two can be edited, through combo boxes filled by
 * refreshForProduct and setAllowedEmblemTemplates. A renderer colours the destination emblem cell
 * yellow when shouldYellow holds. refreshForCustomer hides or restores the two customer columns,
 * and the editable and emblem flags set here are read again by the model at every edit.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.customer.DTOProductConvWrInventory;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The wearer inventories a product conversion converts: customer, wearer, employment, size and emblem
 * template of the inventory, and the size and emblem template it gets (chosen in the table among the
 * sizes of the product converted to and the emblem templates allowed). A missing emblem template of
 * an inventory that has one is shown yellow: the user must confirm it.
 */
public class ProductConversionWearerInventoriesTable extends JABSTablePanel {

    /**
     * These are model column indices. They must match positions 6 and 7 of the model's keys array.
     */
    private static final int COL_DEST_SIZE = 6;
    private static final int COL_DEST_EMBLEM = 7;

    private transient ABSResourceBundle resPC = ABSResourceBundle.getBundle("CustomerProductConversion_Res");

    /**
     * Read by isCellEditable each time a cell is edited, so a change applies to the next edit
     * without rebuilding the table.
     */
    private boolean cellsEditable = true;
    /**
     * Also used by shouldYellow: when emblem templates cannot be chosen, no row is yellow.
     */
    private boolean emblemTemplateEditable = true;
    private long customerID = -1;
    private ArrayList sizes = new ArrayList();
    private List<DTOPlpcEmblemTemplateInfo> allowedEmblemTemplates = new ArrayList<DTOPlpcEmblemTemplateInfo>();
    private JComboBox cmbSize;
    private JComboBox cmbEmblemTemplate;

    public ProductConversionWearerInventoriesTable() {
        super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
        setDelFromDatabase(false);
        setTitle(resPC.getString("tabWearerInventories"));

        cmbSize = new JComboBox();
        cmbSize.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, value instanceof SizeDefinition ? ((SizeDefinition) value).getCode() : value,
                        index, isSelected, cellHasFocus);
            }
        });
        // The editors are registered by model column index.
        table.setCellEditor(COL_DEST_SIZE, new DefaultCellEditor(cmbSize));
        cmbEmblemTemplate = new JComboBox();
        cmbEmblemTemplate.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, value instanceof EmblemTemplate ? ((EmblemTemplate) value).getCode() : value,
                        index, isSelected, cellHasFocus);
            }
        });
        table.setCellEditor(COL_DEST_EMBLEM, new DefaultCellEditor(cmbEmblemTemplate));
        table.setCellRenderer(COL_DEST_EMBLEM, new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                // The view row is converted to a model row so that the right inventory is checked
                // when the view is sorted. A negative result means there is no object, and the
                // default background is used.
                int modelRow = ProductConversionWearerInventoriesTable.this.table.convertViewRowToModelRow(row);
                ProductConvWrInventory p = modelRow < 0 ? null : (ProductConvWrInventory) tableModel.getObjectAt(modelRow);
                // Selected cells keep the selection colour.
                if (!isSelected) {
                    // The renderer component is reused for every cell, so a cell that is not
                    // yellow has to be reset to the table background explicitly.
                    c.setBackground(p != null && shouldYellow(p) ? Color.YELLOW : t.getBackground());
                }
                return c;
            }
        });
    }

    /**
     * The customer the conversion is for: the customer columns are shown only for a conversion of
     * several customers (-1 or less).
     */
    public void refreshForCustomer(long customerID) {
        this.customerID = customerID;
        // Columns 1 and 0 are the customer number and name. Going from 1 down to 0 restores them
        // in order: column 1 is added and moved to the front, then column 0 is added and moved in
        // front of it.
        for (int column = 1; column >= 0; column--) {
            // A view index of -1 means the column is currently hidden.
            boolean shown = table.convertColumnIndexToView(column) != -1;
            // Example: customer 42 hides both columns if they are shown, and -1 or 0 brings back
            // those that are hidden. Columns already in the wanted state are left alone.
            if (customerID > 0 && shown) {
                table.getColumnModel().removeColumn(table.getDataModelColumn(column));
            } else if (customerID <= 0 && !shown) {
                table.getColumnModel().addColumn(table.getDataModelColumn(column));
                table.getColumnModel().moveColumn(table.getColumnModel().getColumnCount() - 1, 0);
            }
        }
    }

    /** Reads the sizes of the product converted to (none for 0). */
    public void refreshForProduct(long productID) {
        // Reset first, so a product ID of 0 or less, a null result or a failure leaves only the
        // null size.
        sizes = new ArrayList();
        if (productID > 0) {
            try {
                ArrayList list = ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProduct(productID);
                if (list != null) {
                    sizes = list;
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        cmbSize.removeAllItems();
        cmbSize.addItem(null);
        for (int i = 0; i < sizes.size(); i++) {
            cmbSize.addItem(sizes.get(i));
        }
    }

    /** The emblem templates the inventories may get (those of the customer's product list). */
    public void setAllowedEmblemTemplates(List<DTOPlpcEmblemTemplateInfo> emblemTemplates) {
        // A null list becomes an empty one, which also makes shouldYellow false for every row.
        allowedEmblemTemplates = emblemTemplates == null ? new ArrayList<DTOPlpcEmblemTemplateInfo>() : emblemTemplates;
        cmbEmblemTemplate.removeAllItems();
        cmbEmblemTemplate.addItem(null);
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Iterator<DTOPlpcEmblemTemplateInfo> it = allowedEmblemTemplates.iterator(); it.hasNext();) {
            DTOPlpcEmblemTemplateInfo info = it.next();
            // the list may hold an entry twice and entries without a template (negative id)
            if (info.getEmblemTemaplateId() <= 0 || ids.contains(Long.valueOf(info.getEmblemTemaplateId()))) {
                continue;
            }
            // IDs already added are remembered, so the first entry of a template decides the code
            // and description shown.
            ids.add(Long.valueOf(info.getEmblemTemaplateId()));
            // The combo box item is a new EmblemTemplate carrying only the ID, code and
            // description from the DTO.
            EmblemTemplate et = new EmblemTemplate(info.getEmblemTemaplateId());
            et.setCode(info.getEmblemTemplateCode());
            et.setDescription(info.getEmblemTemplateDescription());
            cmbEmblemTemplate.addItem(et);
        }
    }

    public void setCellsEditable(boolean cellsEditable) {
        this.cellsEditable = cellsEditable;
    }

    public void setEmblemTemplateEditable(boolean emblemTemplateEditable) {
        this.emblemTemplateEditable = emblemTemplateEditable;
    }

    /**
     * Whether the row must be confirmed: the inventory has an emblem template, emblem templates are
     * chosen here, and none is chosen for it.
     */
    public boolean shouldYellow(ProductConvWrInventory p) {
        // Example: an inventory with emblem template E, no destination template chosen, a
        // non-empty allowed list and templates editable gives yellow. Choosing any template in the
        // cell removes the yellow.
        return emblemTemplateEditable && p.getDestinationWiEmblemTemplate() == null && p.getWearerInventory() != null
                && p.getWearerInventory().getEmblemTemplate() != null && !allowedEmblemTemplates.isEmpty();
    }

    protected IABSTableModel initTableModel() {
        return new WearerInventoriesTableModel();
    }

    /** The inventories are edited in the table itself. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }

    class WearerInventoriesTableModel extends ABSPOTableModel {

        /** the model is made while the panel is built, before the fields of the panel are set */
        private transient ABSResourceBundle resPC = ABSResourceBundle.getBundle("CustomerProductConversion_Res");

        /**
         * The column order of the table. Index 6 (destination size) and index 7 (destination
         * emblem template) are the constants COL_DEST_SIZE and COL_DEST_EMBLEM.
         */
        private final String[] keys = {"lblCustomer", "colCustomerName", "lblWearer", "colWearerName", "colSourceSize",
                "lblSourceEmblemTemplate_Text", "colDestinationSize", "lblDestinationEmblemTemplate_Text"};

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return resPC.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            // The customer and wearer numbers are Long, so a standard JTable renderer treats them
            // as numbers. All other columns are text.
            return column == 0 || column == 2 ? Long.class : String.class;
        }

        public boolean isCellEditable(int row, int column) {
            // && binds tighter than ||, so the size column needs only the general conditions,
            // while the emblem column also needs emblemTemplateEditable.
            return cellsEditable && getAccessLevel() == 0 && (column == COL_DEST_SIZE || column == COL_DEST_EMBLEM && emblemTemplateEditable);
        }

        public Object getValueAt(int row, int column) {
            ProductConvWrInventory p = (ProductConvWrInventory) getObjectAt(row);
            if (p == null) {
                return null;
            }
            // Without wearer info, the four customer and wearer columns are empty.
            DTOProductConvWrInventory w = p.getDtoWearerInfo();
            switch (column) {
            case 0:
                return w == null ? null : Long.valueOf(w.getCustomerNumber());
            case 1:
                return w == null ? null : w.getCustomerName();
            case 2:
                return w == null ? null : Long.valueOf(w.getWearerNumber());
            case 3:
                return w == null ? null : w.getWearerName();
            case 4:
                // The source size and source template are read from the wearer inventory itself,
                // not from the DTO.
                return p.getWearerInventory() == null || p.getWearerInventory().getSizeDefinition() == null ? null
                        : p.getWearerInventory().getSizeDefinition().getCode();
            case 5:
                return p.getWearerInventory() == null || p.getWearerInventory().getEmblemTemplate() == null ? null
                        : p.getWearerInventory().getEmblemTemplate().getCode();
            case COL_DEST_SIZE:
                return p.getDestinationWiSizeDefinition() == null ? null : p.getDestinationWiSizeDefinition().getCode();
            case COL_DEST_EMBLEM:
                return p.getDestinationWiEmblemTemplate() == null ? null : p.getDestinationWiEmblemTemplate().getCode();
            default:
                return null;
            }
        }

        public void setValueAt(Object value, int row, int column) {
            ProductConvWrInventory p = (ProductConvWrInventory) getObjectAt(row);
            if (p == null) {
                return;
            }
            if (column == COL_DEST_SIZE) {
                // An item that is not a SizeDefinition, such as the null entry, clears the
                // destination size.
                p.setDestinationWiSizeDefinition(value instanceof SizeDefinition ? (SizeDefinition) value : null);
            } else if (column == COL_DEST_EMBLEM) {
                // Likewise, anything but an EmblemTemplate clears the destination template, and
                // that can make the row yellow again.
                p.setDestinationWiEmblemTemplate(value instanceof EmblemTemplate ? (EmblemTemplate) value : null);
            } else {
                // Edits to the other columns change nothing and leave the flags alone.
                return;
            }
            // Rows flagged 'I' keep their flag, and every other edited row becomes 'U'.
            if (p.getDbFlag() != 'I') {
                p.setDbFlag('U');
            }
            setIsAnythingEdited(true);
            if (getParentPresentationObject() != null) {
                getParentPresentationObject().setSomethingChanged(true);
            }
            // Repainting the row also runs the yellow check again for its emblem cell.
            fireTableRowsUpdated(row, row);
        }
    }
}
