package obvatia.forms.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.plant.InternalBUActivities;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This form is responsible to update BUActivities for a specific Business Unit:
 * the activity invoicing
 * and the InternalBUActivities
 */
public final class JModifyActivityPerBU extends JABSPresentationObject {
    ABSResourceBundle res;
    ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
    JLabel lblBusinessUnit;
    JABSRedisplayField txtBusinessUnit;
    JLabel lblActivity;
    JABSRedisplayField txtActivity;
    JLabel lblInvoicedBy;
    BusinessUnitComboBox cmbBusinessUnit;
    InternalProcessingBusinessUnitsTable internalProcessingBusinessUnits;
    /**
     * Read once in initializeComponents. When false, internalProcessingBusinessUnits is never
     * created, so every use checks this flag first.
     */
    boolean hasInternalCalc ;

    /**
     * This is the main method which must be implemented to map and retrieve
     * the data values from the object to the screen
     *
     * @param po The PersistentObject for which the values need to be retrieved
     *           and displayed
     * @see JABSPresentationObject for more details
     */
    protected void mapObjectToScreen(PersistentObject po) {
        BusinessUnitActivities bua = (BusinessUnitActivities) po;
        BusinessUnit bu = (BusinessUnit) getParentObject();
        // Needs a BusinessUnit parent set before mapping, otherwise this throws.
        txtBusinessUnit.setText(bu.getCode(), bu.getDescription());
        // Without a description in the current language only the code is shown.
        if (bua.getDescription(ABSSettings.getCurrentLanguage()) != null) {
            txtActivity.setText(bua.getCode(), bua.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        } else {
            txtActivity.setText(bua.getCode());
        }
        cmbBusinessUnit.setSelectedItem(bua.getInvoicedbyBussinesUnit());

        if (hasInternalCalc){
            internalProcessingBusinessUnits.grabFocus();
            // The table is set up with this form, the activity and the business unit before
            // populate so new rows get those owners.
            internalProcessingBusinessUnits.setParentPresentationObject(this);
            internalProcessingBusinessUnits.setActivity(bua);
            internalProcessingBusinessUnits.setBusinessUnit(bu);
            internalProcessingBusinessUnits.populate(bua.getInternalBUActivities());
        }
    }

    /**
     * This is the main method which must be implemented to map and retrieve
     * the data values from the screen to the object
     *
     * @param po The PersistentObject which need to represent the values on the
     *           screen
     * @see JABSPresentationObject for more details
     */
    protected void mapScreenToObject(PersistentObject po) {
        BusinessUnitActivities bua = (BusinessUnitActivities) po;
        bua.setInvoicedbyBussinesUnit((BusinessUnit) cmbBusinessUnit.getSelectedItem());
        if (hasInternalCalc) {
            // Replaces the activity's internal list with all rows currently in the table.
            bua.setInternalBUActivities(internalProcessingBusinessUnits.getTableModel().getDataArray());
        }
    }

    /**
     * The business unit field always stays disabled.
     *
     * @see JABSPresentationObject
     */
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        txtBusinessUnit.setEnabled(false);
    }

    /**
     * Nothing is loaded here.
     */
    public PersistentObject load(long oID) throws Exception {
        return null;
    }

    /**
     * Saving is left to the owning form, which calls mapScreenToObject.
     */
    public void store() throws Exception {}

    public void create() throws Exception {}

    public void remove() throws Exception {}

    protected void jbInit() {
        // initialize the GUI components
        initializeComponents();

        // Add all screen components
        addComponentsToScreen();
    }

    protected void initializeComponents() {
        try {
            // If the module check fails, the error is reported and hasInternalCalc stays false, so
            // the internal table is left out.
            hasInternalCalc = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
        } catch (Exception ex){ ExceptionHandler.handle(ex);}

        res = ABSResourceBundle.getBundle("BusinessUnit_Res");

        lblBusinessUnit = new JLabel();
        lblBusinessUnit.setText(res.getString("lblBussines_Unit"));
        txtBusinessUnit = new JABSRedisplayField();
        txtBusinessUnit.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblBusinessUnit.setLabelFor(txtBusinessUnit);

        lblActivity = new JLabel();
        lblActivity.setText(res.getString("lblActivity"));
        txtActivity = new JABSRedisplayField();
        txtActivity.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblActivity.setLabelFor(txtActivity);

        lblInvoicedBy = new JLabel();
        lblInvoicedBy.setText(res.getString("lblInvoiced_By_Business"));
        cmbBusinessUnit = new BusinessUnitComboBox();
        cmbBusinessUnit.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblInvoicedBy.setLabelFor(cmbBusinessUnit);
        cmbBusinessUnit.refresh(new SelectionCriteria());
        cmbBusinessUnit.addActionListener( e -> actionBusinessUnitChanged());

    }

    protected void addComponentsToScreen() {
        // Replaces the panel built by the field initializer.
        gridBagPanel = new ABSGridBagPanel();

        gridBagPanel.addComponent(lblBusinessUnit, 1, 1);
        gridBagPanel.addComponent(txtBusinessUnit, 1, 2);
        gridBagPanel.addComponent(lblActivity, 2, 1);
        gridBagPanel.addComponent(txtActivity, 2, 2);
        gridBagPanel.addComponent(lblInvoicedBy, 3, 1);
        gridBagPanel.addComponent(cmbBusinessUnit, 3, 2);

        this.setLayout(new BorderLayout());

        add(gridBagPanel, BorderLayout.NORTH);

        if (hasInternalCalc) {
            internalProcessingBusinessUnits = new InternalProcessingBusinessUnitsTable();
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(internalProcessingBusinessUnits);
            this.add(panel, BorderLayout.CENTER);
        }
    }

    private void actionBusinessUnitChanged(){
        BusinessUnit bu = (BusinessUnit) cmbBusinessUnit.getSelectedItem();
        // Nothing happens when the combo is cleared or the module is absent.
        if (hasInternalCalc && bu != null) {
            internalProcessingBusinessUnits.setBusinessUnit(bu);

            ArrayList<InternalBUActivities> internalBUActivitiesList = null;
            try {
                // reload the internal BU activities for the chosen business unit
                internalBUActivitiesList = ProxyAppServer.getInstance().getPlantMgr().getAllInternalBUActivities(getObject().getID(), bu.getID());
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            // After a load error the list is still null and is handed to populate as it is.
            internalProcessingBusinessUnits.populate(internalBUActivitiesList);
        }
    }
}
