/*
 * Combo box of label layouts, showing each layout's code and description. Its model is filled by
 * the label-type queries of the garment manager. The sterile variant filters those rows further.
 * setDefaultLabelLayout picks the layout with the lowest ID.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.LabelLayout;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the label layouts: code and description. A box made for a label type holds the layouts of that type.
 */
public class LabelLayoutComboBox extends JABSComboBox {

    /**
     * The same model handed to the superclass, kept here so the refresh methods can replace its
     * rows.
     */
    private LabelLayoutComboModel cmbModel;

    private LabelLayoutComboBox(LabelLayoutComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box without rows; the caller fills it (setModelData). */
    public static LabelLayoutComboBox createComboBox() {
        return new LabelLayoutComboBox(new LabelLayoutComboModel());
    }

    /** A box holding the label layouts of the label type. */
    public static LabelLayoutComboBox createComboBox(int labelType) {
        LabelLayoutComboBox cmb = new LabelLayoutComboBox(new LabelLayoutComboModel());
        cmb.refresh(labelType);
        return cmb;
    }

    /** Loads the label layouts of the label type. A failed load clears the rows. */
    public void refresh(int labelType) {
        SelectionCriteria sc = new SelectionCriteria();
        // Selects the layouts whose LABELTYPE column matches the label type.
        sc.addCondition("LABELTYPE", 1, Integer.valueOf(labelType), 9);
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, LabelLayout.class));
        } catch (Exception ex) {
            // A failed load is reported through ExceptionHandler and the box is left empty, so the
            // caller never sees the exception.
            ExceptionHandler.handle(ex);
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Loads the label layouts of the label type made for sterile packs, or for the others. */
    public void refresh(int labelType, boolean sterile) {
        // Loads every layout of the type and then keeps only those whose sterile flag equals the
        // argument. Null rows are dropped.
        refresh(labelType);
        ArrayList layouts = new ArrayList();
        for (int i = 0; i < cmbModel.getRowCount(); i++) {
            LabelLayout ll = (LabelLayout) cmbModel.getObjectAt(i);
            if (ll != null && ll.isSterile() == sterile) {
                layouts.add(ll);
            }
        }
        cmbModel.setDataArray(layouts);
    }

    /** Selects the default layout of the rows: the first one defined (lowest ID), as the server does. */
    public void setDefaultLabelLayout() {
        LabelLayout first = null;
        for (int i = 0; i < cmbModel.getRowCount(); i++) {
            LabelLayout ll = (LabelLayout) cmbModel.getObjectAt(i);
            // Keeps the layout with the lowest ID; rows with IDs 7, 3 and 5 select ID 3.
            if (ll != null && (first == null || ll.getID() < first.getID())) {
                first = ll;
            }
        }
        // With no rows the current selection is left as it is.
        if (first != null) {
            setSelectedItem(first);
        }
    }

    /** Rows of the box. */
    static class LabelLayoutComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        /**
         * Column 0 is the code and column 1 the description; any other column or a missing row
         * gives null.
         */
        public Object getValueAt(int row, int column) {
            LabelLayout obj = (LabelLayout) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getCode();
            case 1:
                return obj.getDescription();
            default:
                return null;
            }
        }
    }
}
