/*
 * Lets the user pick business units for a workflow from those the server reports as available. The
 * available rows come from getInitialCollectionAvailable, which turns each BusinessUnit into a
 * BusinessUnitPerWorkflow. The selected rows are read from the parent table panel, skipping rows
 * whose db flag is 'D'. The header shows the parent workflow's code and description.
 * validateSelectedValues asks the server which of the workflow's dialogs are not licensed for the
 * plants in model1's rows, and lets the parent workflow form warn the user and decide the outcome.
 */
package obvatia.forms.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.BusinessUnitPerWorkflow;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Region;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSAvailableOptions;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JLabel;

public class AvailableBusinessUnitPerWorkflow extends JABSAvailableOptions {

    /**
     * Loaded inside the super constructor (initTableModel, createHeaderPanel), because the grids
     * read it for their column names and the constructor right after super returns.
     */
    private transient ABSResourceBundle res;

    private JLabel lblWorkflow;
    private JABSRedisplayField txtWorkflow;

    public AvailableBusinessUnitPerWorkflow(int accessLevel, JABSTablePanel tablePanel) {
        super(accessLevel, tablePanel);

        // res is already loaded here by the hooks the super constructor called, which is why it is
        // usable right after super.
        super.setTitleForm(res.getString("titleAvailableBusinessUnits"));
    }

    @Override
    protected IABSTableModel initTableModel() {
        // The bundle is loaded here because the column names below need it during super
        // construction, before any field initializer would run.
        res = ABSResourceBundle.getBundle("Workflow_Res");
        return new DefaultTableModel() {

            @Override
            public Object getValueAt(int row, int col) {
                // Columns 0 to 4 show plant code, division code, region code, unit code and
                // description; a missing division or region shows as an empty cell.
                BusinessUnitPerWorkflow buwf = (BusinessUnitPerWorkflow) getDataArray().get(row);
                Object ret = null;
                try {
                    switch (col) {
                        case 0:
                            return buwf.getPlant().getCode();
                        case 1:
                            ret = buwf.getDivision();
                            if (ret != null) {
                                ret = ((Division) ret).getCode();
                            }
                            return ret;
                        case 2:
                            ret = buwf.getRegion();
                            if (ret != null) {
                                ret = ((Region) ret).getCode();
                            }
                            return ret;
                        case 3:
                            return buwf.getCode();
                        case 4:
                            return buwf.getDescription();
                    }
                } catch (Exception ex) {
                    // A failing getter is only logged, and the cell then shows whatever ret holds
                    // at that point.
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }
                return ret;
            }

            @Override
            public int getColumnCount() {
                return 5;
            }

            @Override
            public String getColumnName(int column) {
                // A column index outside 0 to 4 gets an empty header.
                String ret = "";
                switch (column) {
                    case 0:
                        ret = res.getString("grdPlant");
                        break;
                    case 1:
                        ret = res.getString("grdDivision");
                        break;
                    case 2:
                        ret = res.getString("grdRegion");
                        break;
                    case 3:
                        ret = res.getString("grdID");
                        break;
                    case 4:
                        ret = res.getString("grdDescription");
                        break;
                }
                return ret;
            }
        };
    }

    @Override
    public ArrayList getInitialCollectionAvailable() {
        // The result is null when the server returns null, or when the call fails before the list
        // is created. If a failure happens mid-loop, the rows built so far are returned.
        ArrayList<BusinessUnit> allData = null;
        try {
            ArrayList businessUnits = ProxyAppServer.getInstance().getPlantMgr().getAvailableBusinessUnitsForWorkflow();
            if (businessUnits != null) {
                allData = new ArrayList<>();
                Iterator it = businessUnits.iterator();
                while (it.hasNext()) {
                    BusinessUnit bu = (BusinessUnit) it.next();
                    // Each wrapper reuses the business unit's ID, so it keeps the same identity as
                    // the unit it wraps.
                    BusinessUnitPerWorkflow buwf = new BusinessUnitPerWorkflow(bu.getID());
                    buwf.setCode(bu.getCode());
                    buwf.setDescription(bu.getDescription());
                    buwf.setPlant(bu.getPlant());
                    // Division and region are fresh objects carrying only the code, which is all
                    // that columns 1 and 2 display.
                    buwf.setDivision(new Division());
                    buwf.getDivision().setCode(bu.getDivision().getCode());
                    buwf.setRegion(new Region());
                    buwf.getRegion().setCode(bu.getRegion().getCode());
                    buwf.setSystemUserID(bu.getSystemUserID());
                    buwf.setTimestamp(bu.getTimestamp());
                    ((ArrayList) allData).add(buwf);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
        return allData;
    }

    @Override
    public ArrayList getCollectionSelected() {
        ArrayList selectedArray = new ArrayList();
        Iterator it = parentTablePanel.getTableModel().getDataArray().iterator();
        while (it.hasNext()) {
            BusinessUnitPerWorkflow buwf = (BusinessUnitPerWorkflow) it.next();
            // Rows with db flag 'D' are left out. The others are returned as the same objects the
            // parent table holds.
            if (buwf.getDbFlag() != 'D') {
                selectedArray.add(buwf);
            }
        }
        return selectedArray;
    }

    @Override
    public PersistentObject selectedObject2TableObject(PersistentObject po) {
        // Only a cast, so the same instance goes into the table; any other type throws
        // ClassCastException.
        return (BusinessUnitPerWorkflow) po;
    }

    @Override
    public void fillHeaderPanelControls() {
        // The field is cleared first so a missing parent workflow leaves it empty rather than
        // showing an earlier workflow.
        txtWorkflow.setText("");
        Workflow workflow = (Workflow) super.getParentObject();
        if (workflow != null) {
            try {
                txtWorkflow.setText(workflow.getCode(), workflow.getDescription());
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            }
        }
    }

    @Override
    protected void createHeaderPanel() {

        // The bundle is loaded again because this hook also runs inside the super constructor, and
        // its order relative to initTableModel is not fixed here.
        res = ABSResourceBundle.getBundle("Workflow_Res");
        headerPanel = new ABSGridBagPanel();

        //Workflow label
        lblWorkflow = new JLabel();
        lblWorkflow.setText(res.getString("lblWorkflow"));

        //Workflow code and description
        txtWorkflow = new JABSRedisplayField();
        txtWorkflow.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);

        //Focus
        lblWorkflow.setLabelFor(txtWorkflow);

        // This must follow the creation of txtWorkflow, since it writes to that field.
        fillHeaderPanelControls();

        //Add components to layout
        ((ABSGridBagPanel) headerPanel).addComponent(lblWorkflow, 1, 1);
        ((ABSGridBagPanel) headerPanel).addComponent(txtWorkflow, 1, 2);
    }

    @Override
    public boolean validateSelectedValues() {
        // The cast assumes the parent presentation object is a JWorkflow; any other parent throws
        // ClassCastException.
        JWorkflow parentPresWF = (JWorkflow) super.getParentPresentationObjectGeneric();
        List<String> dialogCodes = parentPresWF.getDialogCodes();
        List<Long> plantIDs = getPlantIDs();
        List<BusinessUnitPerWorkflow> businessUnits = model1.getDataArray();
        boolean result = true;
        try {
            Map<String, List<DTOCode>> notLicensedDialogs = ProxyAppServer.getInstance().getApplicationAccessMgr().getNotLicensedWorkflowDialogs(dialogCodes, plantIDs);
            if (notLicensedDialogs != null && !notLicensedDialogs.isEmpty()) {
                // When some dialogs are unlicensed, the parent form's answer becomes the result.
                // Otherwise the result stays true.
                result = parentPresWF.showWarningMessageNotLicensedDialogs(notLicensedDialogs, businessUnits);
            }
        } catch (ServerArchipelException e) {
            // A server failure is reported and the result stays true, so the selection is not
            // blocked.
            ExceptionHandler.handle(e);
        }
        return result;
    }

    protected List<Long> getPlantIDs() {
        List<BusinessUnitPerWorkflow> businessUnits = model1.getDataArray();
        // Plant IDs are deduplicated in first-seen order; for example, rows with plants 7, 7 and 3
        // give [7, 3].
        return businessUnits.stream()
                .map(bu -> bu.getPlant().getID())
                .distinct()
                .collect(Collectors.toList());
    }
}
