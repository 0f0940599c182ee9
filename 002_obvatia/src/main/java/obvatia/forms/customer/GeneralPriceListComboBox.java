/*
 * Loads general price lists from the contract manager, keeps only those that report themselves
 * active, and shows their code and description in a two-column combo box. Both factories build the
 * box and call refresh, which can be called again at any time. A refresh keeps the selection when
 * the same list is still offered and empties the box when the load fails.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.GeneralPriceList;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the general price lists: code and description, loaded through the contract
 * manager. refresh(priceType) narrows it to the active lists of one price type.
 */
public class GeneralPriceListComboBox extends JABSComboBox {

    /**
     * This is the same model the superclass was built with, so setDataArray here changes what the
     * box shows.
     */
    private final GeneralPriceListComboModel cmbModel;

    public GeneralPriceListComboBox() {
        this(new GeneralPriceListComboModel());
    }

    private GeneralPriceListComboBox(GeneralPriceListComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box holding every active general price list. */
    public static GeneralPriceListComboBox createComboBox() {
        GeneralPriceListComboBox cmb = new GeneralPriceListComboBox();
        cmb.refresh();
        return cmb;
    }

    /** A box holding the active general price lists of the price type. */
    public static GeneralPriceListComboBox createComboBox(int priceType) {
        GeneralPriceListComboBox cmb = new GeneralPriceListComboBox();
        cmb.refresh(priceType);
        return cmb;
    }

    /** Loads every active general price list. */
    public void refresh() {
        // -1 is the negative price type that means no PRICETYPE condition.
        refresh(-1);
    }

    /** Loads the active general price lists of the price type; of every type when negative. */
    public void refresh(int priceType) {
        // Taken before the reload, since setDataArray replaces the rows the selection came from.
        Object selected = getSelectedItem();
        try {
            // Null criteria ask genericGetAll for every general price list.
            SelectionCriteria sc = null;
            if (priceType >= 0) {
                sc = new SelectionCriteria();
                sc.addCondition("PRICETYPE", 1, Integer.valueOf(priceType), 9);
            }
            ArrayList all = ProxyAppServer.getInstance().getContractMgr().genericGetAll(sc, GeneralPriceList.class);
            ArrayList active = new ArrayList();
            // A null result leaves the active list empty. Inactive lists are dropped on the client
            // after loading.
            for (int i = 0; all != null && i < all.size(); i++) {
                GeneralPriceList gpl = (GeneralPriceList) all.get(i);
                if (gpl.isActive()) {
                    active.add(gpl);
                }
            }
            cmbModel.setDataArray(active);
            // The old selection is restored only when an equal object is among the new active
            // lists; otherwise the selection is whatever setDataArray leaves.
            if (selected != null && active.contains(selected)) {
                setSelectedItem(selected);
            }
        } catch (Exception ex) {
            // On failure the box is emptied before the error is handled, so lists from an earlier
            // load do not stay selectable.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Rows of the box: code and description of a general price list. */
    static class GeneralPriceListComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            GeneralPriceList gpl = (GeneralPriceList) getObjectAt(row);
            if (gpl == null) {
                return null;
            }
            // Column 0 shows the code and every other column the description.
            return column == 0 ? gpl.getCode() : gpl.getDescription();
        }
    }
}
