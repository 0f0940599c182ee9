/*
 * Edits one InternalBUActivities record, which pairs a business unit given through setBusinessUnit
 * and the parent BusinessUnitActivities with an internal processing business unit and Default and
 * Fixed flags. jbInit builds the widgets through initialize and places them on a grid.
 * mapObjectToScreen limits the combo to units valid for the parent activity and shows the flags.
 * mapScreenToObject writes everything back and sets the database flag from the form mode. Fixed
 * can be edited only while Default is checked.
 */
package obvatia.forms.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.plant.InternalBUActivities;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;

public class JInternalProcessingBusinessUnitPerActivity extends JABSPresentationObject {
    protected ABSResourceBundle res;
    protected ABSGridBagPanel gridBagPanel;
    protected JLabel lblInternalBusinessUnit;
    protected BusinessUnitComboBox cmbBusinessUnit;
    protected JABSCheckBox cbDefault;
    protected JABSCheckBox cbFixed;
    /**
     * Not shown on screen; set by the caller and copied into the record by mapScreenToObject.
     */
    private BusinessUnit businessUnit;

    public JInternalProcessingBusinessUnitPerActivity() {
        super();
        setCurrentObject(new InternalBUActivities());
    }

    protected void mapObjectToScreen(PersistentObject po) {
        InternalBUActivities internalBUActivities = (InternalBUActivities) po;
        if (internalBUActivities == null){
            return;
        }
        BusinessUnitActivities bua = (BusinessUnitActivities) getParentObject();
        // With no parent activity the combo is refreshed for ID -1.
        cmbBusinessUnit.refreshBUForActivity((bua!=null) ? bua.getID() : -1L);
        cmbBusinessUnit.setSelectedItem(internalBUActivities.getInternalProcessingBU());
        cbDefault.setSelected(internalBUActivities.isDefaultValue());
        cbFixed.setSelected(internalBUActivities.isFixed());
        // Keeps the Fixed box's stored state but locks it unless Default is set.
        cbFixed.setEnabled(cbDefault.isSelected());
    }

    protected void mapScreenToObject(PersistentObject po) {
        InternalBUActivities internalBUActivities = (InternalBUActivities) po;
        BusinessUnitActivities bua = (BusinessUnitActivities) getParentObject();
        // The owning business unit comes from setBusinessUnit, not from a screen field, so it is
        // null if never set.
        internalBUActivities.setBusinessUnit(getBusinessUnit());
        internalBUActivities.setInternalProcessingBU((BusinessUnit) cmbBusinessUnit.getSelectedItem());
        internalBUActivities.setActivity(bua);
        internalBUActivities.setDefaultValue(cbDefault.isSelected());
        internalBUActivities.setFixed(cbFixed.isSelected());

        // Mode 1 marks the record with 'I' and mode 2 with 'U'; any other mode leaves the flag as
        // it was.
        if (getMode() == 1) {
            internalBUActivities.setDbFlag('I');
        } else if (getMode() == 2) {
            internalBUActivities.setDbFlag('U');
        }
    }

    protected void jbInit() {
        // initialize the GUI components
        initialize();

        // Add all screen components
        gridBagPanel.addComponent(lblInternalBusinessUnit, 1, 1);
        // Row 1 holds the label and combo in columns 1 and 2; the Default and Fixed boxes take
        // rows 2 and 3 in column 1.
        gridBagPanel.addComponent(cmbBusinessUnit, 1, 2);

        gridBagPanel.addComponent(cbDefault, 2, 1);
        gridBagPanel.addComponent(cbFixed, 3, 1);

        this.setLayout(new BorderLayout());
        this.add(gridBagPanel, BorderLayout.WEST);
    }

    protected void initialize() {
        res = ABSResourceBundle.getBundle("BusinessUnit_Res");
        gridBagPanel = new ABSGridBagPanel();

        lblInternalBusinessUnit = new JLabel();
        lblInternalBusinessUnit.setText(res.getString("lblInternalBusinessUnit"));
        cmbBusinessUnit = new BusinessUnitComboBox();
        cmbBusinessUnit.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblInternalBusinessUnit.setLabelFor(cmbBusinessUnit);

        cbDefault = new JABSCheckBox();
        cbDefault.setText(res.getString("cbDefault"));
        cbDefault.addActionListener( e -> actionDefaultValueSelected());

        cbFixed = new JABSCheckBox();
        cbFixed.setText(res.getString("cbFixed"));
    }

    private void actionDefaultValueSelected(){
        cbFixed.setEnabled(cbDefault.isSelected());
        // Unchecking Default also clears Fixed; checking it again re-enables Fixed but leaves it
        // unchecked.
        if (!cbDefault.isSelected()){
            cbFixed.setSelected(false);
        }
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }
}
