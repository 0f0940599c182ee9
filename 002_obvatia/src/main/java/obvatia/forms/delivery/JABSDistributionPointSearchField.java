/*
 * A search field for distribution points that shows a point's number as its code and its
 * description as its text. It fills the results table from the delivery manager, resolves a typed
 * code to a point, and opens JABSDistributionPointDialog for detailed searches. For table
 * searches, the incoming criteria get a business unit condition before the fetch. To resolve a
 * code, only the additional criteria are used, and the number is matched locally. The selected
 * point is kept in `po`: setPersistentObject writes it, and getPersistentObjectForCode both
 * returns it when the code matches and falls back to it. installDefaultforDialog takes the saved
 * grid layout if there is one, else six default columns.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.models.delivery.DistributionPointsTableModelForSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExclusiveSearchField;
import obvatia.swing.JABSSearchDialog;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

@SuppressWarnings("serial")
public class JABSDistributionPointSearchField extends JABSExclusiveSearchField {

    /**
     * Holds the titles set in the constructor and the error texts shown by
     * getPersistentObjectForCode.
     */
    ABSResourceBundle res = ABSResourceBundle.getBundle("ABSDistributionPointSearchField_Res");

    public JABSDistributionPointSearchField() {
        this.setTitle(res.getString("srfMessagesFindConsumptionPoint"));
        this.setFaddingLabelText(getTitle());
        this.setInnerFaddingLabelText(res.getString("srfMessagesFoundConsumptionPoints"));
        // With this on, addToSelectionCriteriaFromFilters limits table searches to the current
        // business unit.
        this.setFilterForBusinessUnit(true);
    }

    @Override
    public void addRowsInListModel() {

    }

    @Override
    public String getPropertyNameForListIndex(int selectionCriteriaRow) {
        return null;
    }

    @Override
    public void setPersistentObject(PersistentObject object) {
        // `po` is set before the null check, so passing null clears the stored point as well as
        // both displayed texts.
        po = object;
        DistributionPoint dp = (DistributionPoint) object;
        if (po == null) {
            setDisplayedCode(null);
            setDisplayedDescription(null);
            return;
        }

        // The number is shown as plain text, so 42 shows as "42", the same form
        // getPersistentObjectForCode compares a typed code with.
        setDisplayedCode(String.valueOf(dp.getDistributionPointNumber()));
        setDisplayedDescription(dp.getDescription());
        ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
    }

    @Override
    public void initTableModel() {
        tblSearchResultsModel = new DistributionPointsTableModelForSearchField();
    }

    @Override
    public void addRowsInTableModelForCondition(CallbackObject cb, SelectionCriteria sc) throws Exception {
        // A null argument is replaced so the filter conditions below have an object to be added
        // to.
        if (sc == null) {
            sc = new SelectionCriteria();
        }
        
        sc = addToSelectionCriteriaFromFilters(sc);
        
        List<DistributionPoint> distributionPoints = ProxyAppServer.getInstance()
                .getDeliveryMgr()
                .getCollectionForDistributionPointSearchField(sc);
        
        // The server's list is copied into an ArrayList before it is given to the data array.
        setDataArrayNoRemoteDataContainer(distributionPoints.stream()
                .collect(Collectors.toCollection(ArrayList::new)));
    }
    
    public SelectionCriteria addToSelectionCriteriaFromFilters(SelectionCriteria sc) {
        // The flag is read from searchField; when it is set, a condition on the current business
        // unit's ID is added.
        if (searchField.isFilterForBusinessUnit()) {
            sc.addCondition("businessUnit", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
        }
        return sc;
    }

    @Override
    public void installDefaultforDialog() {
        // The default columns are used unless the saved grid layout can be read; if reading it
        // throws, the defaults are used and the saved layout is deleted, so later openings do not
        // fail on it again.
        tableColumnModel = getDefaultColumns();

        if (dialog != null && dialog.getGridInfo() != null) {
            try {
                tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
            } catch (Exception e) {
                tableColumnModel = getDefaultColumns();
                dialog.deleteSavedGridInfo();
            }

        }

        if (tblSearchResultsModel != null) {
            tblSearchResults.setModel(tblSearchResultsModel);
            tblSearchResults.setColumnModel(tableColumnModel);
        } else {
            tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);

        }
        // The cast expects the table's model to be an ABSTableSorter.
        tableSorter = (ABSTableSorter) tblSearchResults.getModel();

    }

    private TableColumnModel getDefaultColumns() {
        DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
        // Six columns for model indexes 0 to 5; the first is 100 wide and the others 80.
        tcmDefault.addColumn(new TableColumn(0, 100));
        tcmDefault.addColumn(new TableColumn(1, 80));
        tcmDefault.addColumn(new TableColumn(2, 80));
        tcmDefault.addColumn(new TableColumn(3, 80));
        tcmDefault.addColumn(new TableColumn(4, 80));
        tcmDefault.addColumn(new TableColumn(5, 80));
        return tcmDefault;
    }
    
    @Override
    protected void destroyDataRemoteContainer() throws Exception {}
    
    @Override
    public PersistentObject getPersistentObjectForCode(String code) {

        // An empty code returns null, which clears the selection.
        if (ABSUtil.isEmpty(code)) {
            return null;
        }
        
        // When the code equals the current point's number, that point is returned without a server
        // call.
        if (po != null && code != null && code.equals(String.valueOf(((DistributionPoint) po).getDistributionPointNumber()))) {
            return po;
        }

        SelectionCriteria sc = null;

        // Only the additional criteria are sent, so the business unit condition from
        // addToSelectionCriteriaFromFilters is not added here.
        if (searchField.getAdditionalSelectionCriteria() != null) {
            sc = (SelectionCriteria) searchField.getAdditionalSelectionCriteria().makeCopy();
        }

        if (sc == null) {
            sc = new SelectionCriteria();
        }

        try {
            List<DistributionPoint> distributionPoints = ProxyAppServer.getInstance()
                    .getDeliveryMgr()
                    .getCollectionForDistributionPointSearchField(sc);
            
            // A non-numeric code matches no point. Two or more points with the same number
            // cannot be told apart, so none is returned.
            if (distributionPoints.stream().filter(e -> Long.parseLong(code) == e.getDistributionPointNumber()).count() > 1) {
                JOptionPane.showMessageDialog(this, res.getString("msgErrorConsumptionPointsWithSameCode"), res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
                return null;
            }
            
            // The first point with that number is returned; for code "17" and a single point
            // numbered 17, that point.
            Optional<DistributionPoint> foundDistributionPoint = distributionPoints.stream().filter(e -> Long.parseLong(code) == e.getDistributionPointNumber()).findFirst();
            if (foundDistributionPoint.isPresent()) {
                return foundDistributionPoint.get();
            }
            
        } catch (ServerArchipelException e1) {
            // Server errors go to ExceptionHandler, and the method then falls through to the end.
            ExceptionHandler.handle(e1);
        } catch (NumberFormatException e1) {
            // No point has a non-numeric number.
        }

        // With no match or after an error, the earlier selection is returned unchanged, so an
        // unknown code keeps the old point.
        return po;
    }
    
    @Override
    public JABSSearchDialog createDialog() {
        // The field is disabled while the dialog it creates is open.
        setEnabled(false);
        return new JABSDistributionPointDialog(this, createDummyFrame());
    }
    
}
