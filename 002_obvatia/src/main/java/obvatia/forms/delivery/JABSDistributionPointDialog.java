/*
 * Builds the distribution point search dialog's filter controls, checks them, and turns them into
 * a SelectionCriteria. initialiseInputControls creates the controls and loads the resource bundle
 * `res`, and paint_searchDialog lays them out on the grid. Before a search, checkAllFields checks
 * the input, and createSelectionCriteria adds one condition for each active filter.
 * createAddToolPanel adds a further "active" checkbox. It reads `res`, which
 * initialiseInputControls assigns, and it starts a new search each time the box is toggled.
 */
package obvatia.forms.delivery;

import obvatia.bl.customer.Customer;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.models.customer.CustomerTableModel.SearchOptionCmbModel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExclusiveSearchDialog;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.GridBagConstraints;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class JABSDistributionPointDialog extends JABSExclusiveSearchDialog {

    /**
     * When ticked, results are limited to the customer chosen in srfCustomer; toggling it enables
     * that field, and unticking clears it.
     */
    private JABSCheckBox cbShowOnlyForCustomer;
    private JABSCustomerSearchField srfCustomer;
    /**
     * Starts ticked, so a freshly opened dialog needs search text before checkAllFields lets the
     * search run.
     */
    private JABSCheckBox cbByConsumptionPointDescription;
    private JABSCheckBox cbOnlyActiveConsumptionPoint;
    private JABSOptionsComboBox cmbSearchOption;
    private JABSStringTextField txtSearchFor;
    /**
     * Created in createAddToolPanel rather than with the other controls, and read by
     * createSelectionCriteria.
     */
    private JABSCheckBox cbActive;

    public JABSDistributionPointDialog(JABSSearchField sf) {
        super(sf);
    }

    public JABSDistributionPointDialog(JABSSearchField sf, JFrame mainFrame) {
        super(sf, mainFrame);
    }

    @Override
    public void initialiseInputControls() {
        // The bundle is kept in `res` because checkAllFields and createAddToolPanel look up their
        // texts in it later.
        res = ABSResourceBundle.getBundle("ABSDistributionPointSearchField_Res");

        cbShowOnlyForCustomer = new JABSCheckBox(res.getString("cbShowOnlyForCustomer"));
        cbShowOnlyForCustomer.addActionListener(e -> enableCustomerSearchField());
        srfCustomer = new JABSCustomerSearchField();
        // Disabled to match cbShowOnlyForCustomer, which starts unticked.
        srfCustomer.setEnabled(false);

        cbByConsumptionPointDescription = new JABSCheckBox(res.getString("cbByConsumptionPointDesc"));
        cbByConsumptionPointDescription.addActionListener(e -> enableSearchOnConsumptionPointDescription());
        cbByConsumptionPointDescription.setSelected(true);
        cbOnlyActiveConsumptionPoint = new JABSCheckBox(res.getString("cbOnlyActiveConsumptionPoint"));

        cmbSearchOption = new SearchOptionCmbModel().createComboBox();
        cmbSearchOption.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cmbSearchOption.setEnabled(true);
        // The selected option becomes the operator of the "description" condition in
        // createSelectionCriteria, so option 12 is the default comparison.
        cmbSearchOption.setSelectedOption(12);

        txtSearchFor = new JABSStringTextField();
        txtSearchFor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtSearchFor.setNoOfChars(40);
        // Emptiness is checked in checkAllFields instead, and only while
        // cbByConsumptionPointDescription is ticked.
        txtSearchFor.setNotNull(false);
        txtSearchFor.setEnabled(true);

    }

    private void enableSearchOnConsumptionPointDescription() {
        cmbSearchOption.setEnabled(cbByConsumptionPointDescription.isSelected());
        txtSearchFor.setEnabled(cbByConsumptionPointDescription.isSelected());
        // Clearing the text on untick means re-ticking starts empty, so checkAllFields asks for
        // new text.
        if (!cbByConsumptionPointDescription.isSelected()) {
            txtSearchFor.setText(null);
        }
    }

    private void enableCustomerSearchField() {
        srfCustomer.setEnabled(cbShowOnlyForCustomer.isSelected());
        // createSelectionCriteria reads the customer whether or not the checkbox is ticked, so
        // clearing it here stops an earlier choice from still filtering results.
        if (!cbShowOnlyForCustomer.isSelected()) {
            srfCustomer.setPersistentObject(null);
        }
    }

    @Override
    public void paint_searchDialog() {
        int row = 1;
        myPanel.addComponent(cbShowOnlyForCustomer, row, 1);
        myPanel.addComponent(srfCustomer, row++, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        myPanel.addComponent(cbByConsumptionPointDescription, row, 1);
        myPanel.addComponent(cmbSearchOption, row, 2);
        myPanel.addComponent(txtSearchFor, row++, 3);

        myPanel.addComponent(cbOnlyActiveConsumptionPoint, row++, 1);

        // Placed at fixed row 2, column 5, apart from the row counter, so it sits to the right of
        // the filter rows.
        myPanel.addComponent(find_stop_Panel, 2, 5, 2, 3, GridBagConstraints.NORTH, GridBagConstraints.NONE);

    }

    @Override
    public boolean checkAllFields() {
        // Checks run in order and stop at the first failure: the error is shown, focus moves to
        // the field at fault, and false stops the search.
        if (cbShowOnlyForCustomer.isSelected() && (srfCustomer.getSelectedCustomer() == null)) {
            JOptionPane.showMessageDialog(this,
                    res.getString("srfCustomerShouldBeFilled"),
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            srfCustomer.requestFocus();
            return false;
        }
        if (cbByConsumptionPointDescription.isSelected()
                && (txtSearchFor.getText() == null || txtSearchFor.getText().isEmpty())) {
            JOptionPane.showMessageDialog(this,
                    res.getString("srfConsumptionPointDescShouldBeFilled"),
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            txtSearchFor.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    public SelectionCriteria createSelectionCriteria() {
        this.setNoRemoteDataContainer(true);
        SelectionCriteria sc = null;
        // Starts from the search field's additional criteria when it has any, else from an empty
        // SelectionCriteria, and then appends one condition per active filter.
        if (searchField.getAdditionalSelectionCriteria() != null) {
            sc = (SelectionCriteria) searchField.getAdditionalSelectionCriteria().makeCopy();
        }

        if (sc == null) {
            sc = new SelectionCriteria();
        }

        Customer customer = (Customer) srfCustomer.getPersistentObject();
        // An ID of -1 counts as no customer, and no condition is added for it.
        if (customer != null && customer.getID() != -1) {
            sc.addCondition("customer", 1,
                    Long.valueOf(customer.getID()),
                    9);
        }

        if (cbByConsumptionPointDescription.isSelected()) {
            String searchText = txtSearchFor.getText();
            sc.addCondition("description",
                    cmbSearchOption.getSelectedOption(),
                    searchText,
                    9);
        }

        // Two separate active filters, "active" and "active_YN", come from the two active
        // checkboxes; both are added when both are ticked.
        if (cbOnlyActiveConsumptionPoint.isSelected()) {
            sc.addCondition("active", 1, "Y", 9);
        }
        
        if (cbActive.isSelected()) {
            sc.addCondition("active_YN", 1, "Y", 9);
        }

        return sc;

    }
    
    @Override
    protected void createAddToolPanel() {
        addToolPanel = new JPanel();

        cbActive = new JABSCheckBox();
        cbActive.setText(res.getString("cbOnlyActive"));
        cbActive.setName("cbActive");
        // Starts from the search field's active filter, and each toggle runs the search again at
        // once with the new criteria.
        cbActive.setSelected(searchField.isFilterForActive());
        cbActive.addActionListener(ev -> launchFinding());
        addToolPanel.add(cbActive);
    }

}
