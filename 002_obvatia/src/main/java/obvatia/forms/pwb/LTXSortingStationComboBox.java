/*
 * Fills a combo box with every LTX sorting device loaded from the server. Each device is shown as
 * its ID, its maximum locations and its I/O type, with labels from the SortingStation resources.
 * createComboBox returns an empty box, and refresh must be called to load or reload the devices. A
 * failed load leaves the box empty.
 */
package obvatia.forms.pwb;

import obvatia.bl.pwb.LTXSortingDevice;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the sorting devices a sorting station can be connected to: the device, its number of
 * locations and its kind of input/output.
 */
public class LTXSortingStationComboBox extends JABSComboBox {

    /**
     * Typed reference to the model given to the base class, used by refresh to replace or clear
     * the rows.
     */
    private SortingDeviceComboModel cmbModel;

    private LTXSortingStationComboBox(SortingDeviceComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; refresh loads the devices. */
    public static LTXSortingStationComboBox createComboBox() {
        return new LTXSortingStationComboBox(new SortingDeviceComboModel());
    }

    /** Loads every sorting device. */
    public void refresh() {
        try {
            // No criteria are passed, so every device is loaded.
            ArrayList list = ProxyAppServer.getInstance().getPWBMgr().genericGetAll(null, LTXSortingDevice.class);
            // A null result is treated as no devices.
            cmbModel.setDataArray(list == null ? new ArrayList() : list);
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Rows of the box: device number, locations and input/output kind. */
    static class SortingDeviceComboModel extends ABSPOTableModel {

        private transient ABSResourceBundle res = ABSResourceBundle.getBundle("SortingStation_Res");

        public int getColumnCount() {
            return 3;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            LTXSortingDevice sd = (LTXSortingDevice) getObjectAt(row);
            if (sd == null) {
                return null;
            }
            switch (column) {
            case 0:
                // The ID is returned as text, since every column is declared as String.
                return String.valueOf(sd.getID());
            case 1:
                // The label, a space and the value, e.g. 12 locations gives the label text
                // followed by " 12"; null when the device has no value.
                return sd.getMaxLocations() == null ? null : res.getString("lblMaxLocations") + " " + sd.getMaxLocations();
            case 2:
                return res.getString("colIOType") + " " + sd.getIOType();
            default:
                return null;
            }
        }
    }
}
