package obvatia.forms.customer;

import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.models.customer.RentalQuantityAdjustmentTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The Class deals with the variations in the rental quantity.
 * 
 */
public class RentalQuantityAdjustmentTable extends JABSTablePanel
									implements ListSelectionListener {
    
	static ABSResourceBundle res;
    
    public static final int TYPE_QTY_RENTAL = 0;  
    public static final int TYPE_QTY_FIRST = 1; 

    private ABSRBBtnGroup rbShow;
    // The table has been populated because the show option has been selected
    private boolean tableJustPopulatedBecauseShowSelected;
	private SelectionCriteria prevSelCriteria;
	private boolean hasRelatedLoanBilling;
    private boolean reloadSC;
    private long productID, customerID;
    
    public RentalQuantityAdjustmentTable(JABSPresentationObject pres) {
        super(false, 111);
        if (res == null)
            res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
        
		reloadSC = true;
        setTitle(res.getString("titleHistorical"));
        setParentPresentationObject((JABSPresentationObjectGeneric) pres);
        try{
        	hasRelatedLoanBilling = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
        }catch (Exception e){
            ExceptionHandler.handle(e);
            // A failed module lookup is treated as the module being absent.
            hasRelatedLoanBilling = false;
        }
        // With related loan billing the delete button is hidden and deletion from the database is
        // turned off, since the module check decides the delete path.
        btnDelete.setVisible(!hasRelatedLoanBilling);
        setDelFromDatabase(!hasRelatedLoanBilling);
        prevSelCriteria = new SelectionCriteria();
        if (hasRelatedLoanBilling)
        	adjustToolbarButtons(true, 1);
        table.getSelectionModel().addListSelectionListener(this);
    }
    
    /**
     * Enables or disables the delete button when the selection changes
     * @param e
     */
	public void valueChanged(ListSelectionEvent e) {
        if (hasRelatedLoanBilling)
        	modifyEnabled();
        else{
	        boolean fullAccess = (getAccessLevel() == 0);
	        
	        //If in the settings is set up to not allow for deletion of circulating inventories
	        if (!ABSSettings.getWorkstationSettings().isDelCirculatingInventories()){
			    // Delete starts disabled and is turned on only when every check below passes; an
			    // error leaves it disabled.
			    btnDelete.setEnabled(false);
	        	int selectedRow = table.getSelectedRow();
	            if (selectedRow == -1){
	    		    btnDelete.setEnabled(false);
	            	return;
	            } else if (selectedRow >= 0){
	                try {
	                	RentalQuantityAdjustment rqa = ((RentalQuantityAdjustment) ((RentalQuantityAdjustmentTableModel) tableModel).getObjectAt(table.convertViewRowToModelRow(selectedRow)));
	                	java.sql.Date cutOffDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getContractMgr().getCutOffDateForProduct(customerID, productID));
	                	
	                    if (rqa.getDeliveryVariation() == null) {
	                    	if (ABSUtil.compareSQLDates(rqa.getAdjustmentDate(), cutOffDate) == 1)
	                    		btnDelete.setEnabled(true);
						}
	                } catch (Exception ex) {
	                    ExceptionHandler.handleWithLogOnly(ex, "Error");
	                }
	            }
	        } else {
	        	btnDelete.setEnabled(fullAccess);
	        }
        }
	}
	
    // A table header panel is created with an option 
	//to choose the data that will be displayed in the table
    @Override
    protected void createHeaderPanel() {
        headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
        JLabel lblShow = new JLabel(res.getString("lblShow"));
        headerPanel.add(lblShow);
        
        
        // Customer facility to define the type of
        // data in the table
        rbShow = new ShowRBBtnGroup().createABSRBBtnGroup();
        rbShow.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Set a flag to note that the populate method was called because the show data had changed
            	tableJustPopulatedBecauseShowSelected = true;
                populate();
            }
        });
        headerPanel.add(rbShow.getRBButton(1));
        headerPanel.add(rbShow.getRBButton(2));
        headerPanel.add(rbShow.getRBButton(3));
        headerPanel.add(rbShow.getRBButton(4));
    }
    
    public void setReloadSC(boolean reload) {
    	reloadSC = reload;
    }
        
    /**
     * In the case that a user opens the form and saves it, the form is updated, because Rental
     * Quantity Adjustments are not linked with the Invoice object (Parent) and Contract Object
     * Hidden Field: by default the data are selected taking as Parent the Product List per Customer
     * or the Contract Object (depends on the Form that we started our search)
     * If a user filters the data (taking also as a filtering paremeter the Date, think that normally
     * the get operation will not be executed again, because the SelectionCriteria class will not be 
     * empty, unless one of the two paremeters above has changed. In this case we get the data, because
     * the user wants to filter them
     */
    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        if (conditions == null) {
            conditions = new SelectionCriteria();
        }
        
		// Filtering the Data according to the show option chosen
        if (conditions.getConditionForField("show") == null)
            conditions.addCondition("show", 1,
                    Integer.valueOf(rbShow.getSelectedValue()), 9);
        
        ProductListPerDistributionPoint plpd = (ProductListPerDistributionPoint) getParentObjectSimple();

        if (plpd != null && plpd.getID() > 0 &&
            conditions.getConditionForField("productListPerDistributionPoint") == null) {
            conditions.addCondition("productListPerDistributionPoint", 1,
            		Long.valueOf(plpd.getID()), 9);
        }
        
        // With no distribution point to filter by, returning null avoids loading adjustments for
        // every parent.
        if (conditions.getConditionForField("productListPerDistributionPoint") == null)
        	return null;
        
		// When reloading is on and the criteria match the last query, the rows already in the
		// table are returned instead of querying again.
		if (reloadSC && SelectionCriteria.compareSelectionCriteria(conditions, prevSelCriteria))
			return ((RentalQuantityAdjustmentTableModel)tableModel).getDataArray();
		
		// Remembers these criteria so the next call with the same filter can skip the server.
		prevSelCriteria.resetConditions();
		prevSelCriteria = prevSelCriteria.concatWithSC(conditions);

        Collection rqas = null;
        if (!hasRelatedLoanBilling)
        	rqas  = ProxyAppServer.getInstance().getContractMgr().genericGetAll(conditions, 
        			RentalQuantityAdjustment.class);
        else
        	rqas  = ProxyAppServer.getInstance().getContractMgr().getCollectionForRelatedLoanBilling(conditions);
        return rqas;
    }


    public void deleteRecord(long id) throws Exception {
        // An ID of -1 marks a parent that is not saved yet, so there is nothing in the database to
        // delete.
        if (getParentObject().getID() != -1) { // not new Contract
            ProxyAppServer.getInstance().getContractMgr().genericDelete(id, RentalQuantityAdjustment.class);
        }
    }

    // The access level is used to decide which buttons in the rental
    //quantity adjustment form will be operational
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
    	// With related loan billing the dialog always opens at access level 1 regardless of the
    	// user's own level.
    	RentalQuantityAdjustmentDialog dialog = new RentalQuantityAdjustmentDialog(hasRelatedLoanBilling? 
    			1: getAccessLevel(), tableModel);
        dialog.myTablePanel = this;
        return dialog;
    }

    protected IABSTableModel initTableModel() {
        return new RentalQuantityAdjustmentTableModel();
    }
    
    /**
     * The JABSTable calls this method to initialize its TableColumnModel 
     * 
     * @return TableColumnModel
     */
    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 75));
        tcm.addColumn(new TableColumn(1, 150));
        tcm.addColumn(new TableColumn(2, 75));
        tcm.addColumn(new TableColumn(3, 75));
        return tcm;
    }
    
    /**
     * When we delete a rental quantity adjustment we should not allow to put the rental amount
     * (on any date) negative.  
     */
    protected boolean actionsBeforeDelete(Object obj) throws Exception{
    	RentalQuantityAdjustment rqaToDelete = (RentalQuantityAdjustment) obj;
    	//The deletion of the adjusments with negative values
    	//is allowed
    	if(rqaToDelete.getQuantity() < 0)				return true;
    	ProductListPerDistributionPoint plpd = (ProductListPerDistributionPoint) getParentObjectSimple();
    	// The parent link is set so the negative-amount check can place the adjustment in this
    	// product list.
    	rqaToDelete.setProductListPerDistributionPoint(plpd);
    	
    	if (!hasRelatedLoanBilling){
	    	Date firstWrongDate = ((RentalQuantityAdjustmentTableModel) tableModel).
					getFirstDateWithNegativeRentalAmount(rqaToDelete, 5, 4);
	    	if (firstWrongDate != null){
				JOptionPane.showMessageDialog(getParentPresentationObject(), 
						res.getString("Total_rental_quantity") + firstWrongDate.toString() +
						res.getString("msgbecomes_negative_"), 
						res.getString("Error"),JOptionPane.ERROR_MESSAGE);
				return false;
	    	}
    	} else{
    		Date firstWrongDate = ((RentalQuantityAdjustmentTableModel) tableModel).
	    					getFirstDateWithNegativeRentalAmount(rqaToDelete, 5, 1);
    		if (firstWrongDate != null){
    			JOptionPane.showMessageDialog(getParentPresentationObject(), 
						res.getString("Nominal_quantity") + firstWrongDate.toString() +
						res.getString("msgbecomes_negative_"), 
						res.getString("Error"),JOptionPane.ERROR_MESSAGE);
    			return false;
	    	}
    		firstWrongDate = ((RentalQuantityAdjustmentTableModel) tableModel).
	    					getFirstDateWithNegativeRentalAmount(rqaToDelete, 5, 3);
    		if (firstWrongDate != null){
    			JOptionPane.showMessageDialog(getParentPresentationObject(), 
						res.getString("Loans_quantity") + firstWrongDate.toString() +
						res.getString("msgbecomes_negative_"), 
						res.getString("Error"),JOptionPane.ERROR_MESSAGE);
    			return false;
	    	}
    	}
    	
		boolean isBDE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BDE");
		boolean isBASEDDONMAX = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RENTBASEDONMAX");
		// Adjustments dated before the current week may not be deleted
		if (isBDE || isBASEDDONMAX)
		{
			Date mondayThisWeek = ABSUtil.getDateABSFirstDayOfWeek(new Date(System.currentTimeMillis()));
			if(ABSUtil.compareSQLDates(rqaToDelete.getAdjustmentDate(), mondayThisWeek)<0)
			{
				JOptionPane.showMessageDialog(getParentPresentationObject(), 
						res.getString("msgDate_is_in_a_past_week_delete"), 
						res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		
    	return true;
    }
    
    /**
     * Sums quantities of adjustments dated today or earlier; an adjustment tied to a delivery
     * variation counts only once that delivery date is not in the future. TYPE_QTY_RENTAL sums the
     * quantity, any other type the first-delivery quantity.
     */
    public long getRentalAmount(int type){
    	Iterator it = getTableModel().getDataArray().iterator();
    	RentalQuantityAdjustment rqa;
    	java.util.Date adjDate,today;
    	long sumAmount = 0;
    	while(it.hasNext()){
    		rqa = (RentalQuantityAdjustment) it.next();
    		adjDate = new java.util.Date(rqa.getAdjustmentDate().getTime());
    		today = Calendar.getInstance().getTime();
    		// include only the actual qty. for Loan or not planned qty delivery variations 
    		if((adjDate.before(today)||ABSUtil.compareSQLDates(adjDate,today)==0)
    				&&(rqa.getDeliveryVariation()==null || (rqa.getDeliveryVariation()!=null&&
    				ABSUtil.compareSQLDates(rqa.getDeliveryVariation().getDeliveryDate(),new java.util.Date(System.currentTimeMillis()))<=0))){
    		sumAmount += type==RentalQuantityAdjustmentTable.TYPE_QTY_RENTAL
    						? rqa.getQuantity() : rqa.getQuantityFirstDelivery();
    		}
    	}
    	return sumAmount;
    }
    
    /**
     * In case of adding a new record method will set SOMETHING_CHANGED into true.
     */
    protected void openDialog(int mode) throws Exception {
		super.openDialog(mode);
		// Mode 1 opens a new record, which is flagged as changed so it can be saved without edits.
		if (mode == 1)
    		((RentalQuantityAdjustmentDialog)getDataEntryFormIC()).getPresentationObject().setSomethingChanged(true);;
    }
    
    // A radio button group is configured to select which type of data the user wants to see
    public static class ShowRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Without the bundle no options are created, so the group stays empty until the table has
         * loaded the bundle.
         */
        ShowRBBtnGroup() {
            super();
            if (res == null)
                return;
            optionValues = new int[4];
            optionText = new String[4];
            int index = 0;
            optionValues[index] = 1;
            optionText[index++] = res.getString("lblShowNominalInv");
            optionValues[index] = 2;
            optionText[index++] = res.getString("lblShowChargeableInv");
            optionValues[index] = 3;
            optionText[index++] = res.getString("lblShowLoans");
            optionValues[index] = 4;
            optionText[index++] = res.getString("lblShowAll");// show all the data for both the nominal and chargeable tables
        }
    }    
    
    protected void refreshToolbar() {
    	super.refreshToolbar();
    	modifyEnabled();
    }  
    
	//The toolbar default settings allow many buttons to go active which in this class it is not acceptable
	public void adjustToolbarButtons(boolean checkAccessLevel) {
		super.adjustToolbarButtons(checkAccessLevel);
		modifyEnabled();
	}
	
	public void modifyEnabled(){
		if (hasRelatedLoanBilling){
	        RentalQuantityAdjustment rqa = (RentalQuantityAdjustment)getSelectedObject();
			// Modify needs add to be enabled and a saved row selected.
			btnModify.setEnabled(btnAdd.isEnabled() && rqa != null && rqa.getID()>0);
		}
	}
	
	//The toolbar default settings allow many buttons to go active which in this class it is not acceptable
	protected void openDialogFromExistingRow(int mode) throws Exception{
		// With related loan billing only saved rows open a dialog, and any mode except 4 is turned
		// into mode 3.
		if (hasRelatedLoanBilling){
	        int row = table.getSelectedRow();
	        RentalQuantityAdjustment rqa = row >= 0 ? (RentalQuantityAdjustment) tableModel
	                .getObjectAt(table.convertViewRowToModelRow(row)) : null;
	        if (rqa != null && rqa.getID() > 0){
	        	if (mode == 4)
	        		super.openDialogFromExistingRow(mode);
	        	else
	        		super.openDialogFromExistingRow(3);
	        }
		}else
			super.openDialogFromExistingRow(mode);
	}

	protected void setProductID(long productID) {
		this.productID = productID;
	}

	protected void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	/**
	 * @param tableJustPopulatedBecauseShowSelected the tableJustPopulatedBecauseShowSelected to set
	 */
	public void setTableJustPopulatedBecauseShowSelected(
			boolean tableJustPopulatedBecauseShowSelected) {
		this.tableJustPopulatedBecauseShowSelected = tableJustPopulatedBecauseShowSelected;
	}

	/**
	 * @return the tableJustPopulatedBecauseShowSelected
	 */
	public boolean isTableJustPopulatedBecauseShowSelected() {
		return tableJustPopulatedBecauseShowSelected;
	}

	public ABSRBBtnGroup getRbShow() {
		return rbShow;
	}
}
