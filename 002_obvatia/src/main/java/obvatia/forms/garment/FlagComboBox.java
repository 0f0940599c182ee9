/*
 * Fills a two-column combo box (code, description) with flags. The rows come either from all flags
 * of a flag type, or from the flags selectable in one or several dialogs; in the multi-dialog case
 * each flag appears once. Every refresh replaces the model's rows as a whole, and a failed load
 * reports the error and leaves the box empty. removeAutoFlags then filters whatever was loaded
 * last.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.Flag;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Combo box of the flags of a flag type: code and description.
 */
public class FlagComboBox extends JABSComboBox {

    private FlagComboModel cmbModel;

    /**
     * Private constructor: boxes are made only through createComboBox. The model is kept so that
     * the refresh methods can replace its rows.
     */
    private FlagComboBox(FlagComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box without rows; refresh(flagType) fills it. */
    public static FlagComboBox createComboBox() {
        return new FlagComboBox(new FlagComboModel());
    }

    /** The flags of the flag type. A failed load clears the rows. */
    public void refresh(int flagType) {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("flagType", 1, Integer.valueOf(flagType), 9);
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, Flag.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /**
     * The flags of the flag type that can be chosen in the dialog (selectable in its flag options
     * for the plant). A failed load clears the rows.
     */
    public void refresh(int flagType, String dialogCode, boolean selectable) {
        try {
            ArrayList flags = ProxyAppServer.getInstance().getGarmentMgr().getAllSelectableFlagsForDialog((short) flagType,
                    dialogCode, selectable, false);
            // A null result from the server is shown as an empty box.
            cmbModel.setDataArray(flags != null ? flags : new ArrayList());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /**
     * The flags of the flag type that can be chosen in any of the dialogs (each flag once). A
     * failed load clears the rows.
     */
    public void refresh(int flagType, ArrayList dialogCodes, boolean selectable) {
        try {
            ArrayList flags = new ArrayList();
            // Flags are deduplicated by ID and keep the order in which they were first seen.
            // Example: if one dialog gives flags 5 and 7 and the next gives 7 and 9, the rows are
            // 5, 7, 9.
            HashSet<Long> ids = new HashSet<Long>();
            // A null dialogCodes list throws inside the try and is handled like a failed load: the
            // error is reported and the rows are cleared.
            for (Iterator it = dialogCodes.iterator(); it.hasNext();) {
                ArrayList dialogFlags = ProxyAppServer.getInstance().getGarmentMgr().getAllSelectableFlagsForDialog((short) flagType,
                        (String) it.next(), selectable, false);
                for (int i = 0; dialogFlags != null && i < dialogFlags.size(); i++) {
                    Flag flag = (Flag) dialogFlags.get(i);
                    if (ids.add(Long.valueOf(flag.getID()))) {
                        flags.add(flag);
                    }
                }
            }
            // The rows are set only after every dialog has been read. A failure in any dialog
            // discards the flags gathered so far.
            cmbModel.setDataArray(flags);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Drops the automatic flags from the rows: they are set by the system, not chosen. */
    public void removeAutoFlags() {
        // Filters the rows that were loaded last, so it must be called after a refresh; the next
        // refresh brings the automatic flags back. With no rows it does nothing.
        ArrayList rows = cmbModel.getDataArray();
        if (rows == null) {
            return;
        }
        ArrayList kept = new ArrayList();
        for (Iterator it = rows.iterator(); it.hasNext();) {
            Flag flag = (Flag) it.next();
            if (!flag.isAutoFlag()) {
                kept.add(flag);
            }
        }
        cmbModel.setDataArray(kept);
    }

    /** Rows of the box. */
    static class FlagComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            // Column 0 is the flag code and column 1 its description, both shown as text.
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Flag obj = (Flag) getObjectAt(row);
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
