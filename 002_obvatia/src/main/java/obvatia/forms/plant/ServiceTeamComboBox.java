/*
 * Shows service teams in a two-column combo box, loaded from the plant manager either when the box
 * is created or later by the caller. Every load goes through refreshAll, which replaces all rows,
 * so refresh with a business unit gives the same rows as refreshAll.
 */
package obvatia.forms.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.ServiceTeam;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the service teams: code and description.
 */
public class ServiceTeamComboBox extends JABSComboBox {

    private ServiceTeamComboModel cmbModel;

    private ServiceTeamComboBox(ServiceTeamComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box holding every ServiceTeam; a failed load leaves it empty, the error having gone to ExceptionHandler. */
    public static ServiceTeamComboBox createComboBox() {
        ServiceTeamComboBox cmb = new ServiceTeamComboBox(new ServiceTeamComboModel());
        cmb.refreshAll();
        return cmb;
    }

    /** Without populate the box starts empty; the caller fills it (setModelData). */
    public static ServiceTeamComboBox createComboBox(boolean withPopulate) {
        ServiceTeamComboBox cmb = new ServiceTeamComboBox(new ServiceTeamComboModel());
        if (withPopulate) {
            cmb.refreshAll();
        }
        return cmb;
    }

    /** Loads every ServiceTeam again. */
    public void refreshAll() {
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getPlantMgr().genericGetAll(null, ServiceTeam.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // Setting an empty list instead of keeping the old rows means a failed reload never
            // shows teams from an earlier load.
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /**
     * The service teams for the business unit. Service teams are kept per installation, not per
     * business unit, so every team is offered.
     */
    public void refresh(BusinessUnit bu) {
        refreshAll();
    }

    /** Rows of the box. */
    static class ServiceTeamComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        /**
         * Column 0 is the code and column 1 the description; any other index yields null, and so
         * does a missing row object.
         */
        public Object getValueAt(int row, int column) {
            ServiceTeam obj = (ServiceTeam) getObjectAt(row);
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
