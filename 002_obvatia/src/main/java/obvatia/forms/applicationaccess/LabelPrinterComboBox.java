/*
 * Combo box of the label printers of the current business unit's plant, showing only their code.
 * The plant is read from ABSSettings on every refresh, so after the current business unit changes,
 * a refresh lists the new plant's printers.
 */
package obvatia.forms.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the label printers of the plant of the current business unit: their code.
 */
public class LabelPrinterComboBox extends JABSComboBox {

    private LabelPrinterComboModel cmbModel;

    private LabelPrinterComboBox(LabelPrinterComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box holding the label printers of the current plant. */
    public static LabelPrinterComboBox createComboBox() {
        LabelPrinterComboBox cmb = new LabelPrinterComboBox(new LabelPrinterComboModel());
        // The box is loaded before being returned, and the private constructor means no unloaded
        // box exists.
        cmb.refresh();
        return cmb;
    }

    /** Loads the label printers of the current plant again. A failed load clears the rows. */
    public void refresh() {
        SelectionCriteria sc = new SelectionCriteria();
        // Restricts the read to rows whose PLANT_ID matches the current plant's ID.
        sc.addCondition("PLANT_ID", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), 9);
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, LabelPrinter.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // On failure, the error is reported and the box is emptied so that printers of a
            // previous plant don't remain.
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box. */
    static class LabelPrinterComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 1;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            LabelPrinter obj = (LabelPrinter) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getCode();
            // Only column 0 exists, and any other index gives null.
            default:
                return null;
            }
        }
    }
}
