/*
 * A table panel with show-columns and print buttons over a ProductConversionCPLTableModel. Because
 * it has no data-entry dialog, the lines are changed in the cells, and setCellsEditable switches
 * that on or off by casting the table model back to the class created in initTableModel.
 */
package obvatia.forms.customer;

import obvatia.models.customer.ProductConversionCPLTableModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The products of the customer's consumption points that a product conversion converts: whether each
 * is converted, its new rental quantity and a remark, edited in the table while the conversion is
 * new. The rows are saved with the conversion.
 */
public class ProductConversionCPLTable extends JABSTablePanel {

    private transient ABSResourceBundle resPC = ABSResourceBundle.getBundle("CustomerProductConversion_Res");

    public ProductConversionCPLTable(JABSPresentationObject parent) {
        super(false, BTN_SHOW_COLUMNS | BTN_PRINT);
        setParentPresentationObject((JABSPresentationObjectGeneric) parent);
        setDelFromDatabase(false);
        setTitle(resPC.getString("tabCPLs"));
    }

    /** Whether the lines may be edited. */
    public void setCellsEditable(boolean cellsEditable) {
        ((ProductConversionCPLTableModel) tableModel).setCellsEditable(cellsEditable);
    }

    /**
     * setCellsEditable casts tableModel to this class, so the two must stay the same type.
     */
    protected IABSTableModel initTableModel() {
        return new ProductConversionCPLTableModel();
    }

    /** The lines are edited in the table itself. */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return null;
    }
}
