/*
 * Fills a combo box with LTX sorting methods loaded from the server, shown as code and
 * description. For a non-negative sort type, refresh builds a SORTTYPE filter; for a negative one
 * it passes no criteria. It then replaces the rows and reselects the earlier choice when that
 * choice is still present. createComboBox gives a box already loaded with every method.
 */
package obvatia.forms.pwb;

import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the sorting methods of the LTX sorter: code and description. refresh(sortType)
 * loads the methods of one sort type, or every method for a negative sort type.
 */
public class LTXSortingMethodComboBox extends JABSComboBox {

    /**
     * The same model that is given to the base class, kept with its own type for setDataArray and
     * removeAllRows.
     */
    private final LTXSortingMethodComboModel cmbModel;

    public LTXSortingMethodComboBox() {
        this(new LTXSortingMethodComboModel());
    }

    /**
     * Takes the model as a parameter so the one instance can be passed to super and also stored in
     * the field.
     */
    private LTXSortingMethodComboBox(LTXSortingMethodComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** Creates a box holding every sorting method. */
    public static LTXSortingMethodComboBox createComboBox() {
        LTXSortingMethodComboBox cmb = new LTXSortingMethodComboBox();
        // -1 is negative, so refresh sends no criteria.
        cmb.refresh(-1);
        return cmb;
    }

    /** Loads the methods of the sort type; every method when sortType is negative. */
    public void refresh(int sortType) {
        // Read before the reload so it can be restored afterwards.
        Object selected = getSelectedItem();
        try {
            SelectionCriteria sc = null;
            if (sortType >= 0) {
                sc = new SelectionCriteria();
                sc.addCondition("SORTTYPE", 1, Integer.valueOf(sortType), 9);
            }
            ArrayList all = ProxyAppServer.getInstance().getPWBMgr().genericGetAll(sc, LTXSortingMethod.class);
            cmbModel.setDataArray(all == null ? new ArrayList() : all);
            // contains compares with equals, so the earlier item comes back only if it equals one
            // of the new objects; otherwise no item is set here.
            if (selected != null && all != null && all.contains(selected)) {
                setSelectedItem(selected);
            }
        } catch (Exception ex) {
            // On failure the box is emptied and the error reported.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Rows of the box: code and description of a sorting method. */
    static class LTXSortingMethodComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            LTXSortingMethod m = (LTXSortingMethod) getObjectAt(row);
            if (m == null) {
                return null;
            }
            // Column 0 is the code, and any other column gives the description.
            return column == 0 ? m.getCode() : m.getDescription();
        }
    }
}
