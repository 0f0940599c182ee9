/*
 * An issue-pool item that issues each selected work order line through a multi-read scan dialog
 * instead of scanning ID codes one by one. When a work order is mapped to the screen, the lines
 * table is refreshed and the first line with quantity still to do is selected. Selecting a line
 * fills the details and shows the assign button only for uniquely coded lines. Pressing the button
 * copies values from the selected line and the form fields into a header map and opens the dialog.
 * Afterwards the work order is reloaded, and when its status code is "30" the completed message is
 * shown and the form is disabled.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ExceptionHandler;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * This class represents the issue pool item for the special cases when we do 
 * multi-read (in case when there is no second station : work order folders sent straight to the pool ) 
 * for the 'via stock' mode too : the selected emblems should be assigned first - so no IDCoded garment is needed to continue  
 *
 */
public class JIssuePoolItemMultiRead extends JIssuePoolItem{

	/** in this JIssuePoolItemMultiRead extends IssuePoolItem - the multi read panel is inner for new issue item mechanism */
	MultiReadScanPanel scanPanel;
	/**
	 * Enabled and shown only while the selected line is coded uniquely; under the stock form its
	 * label and icon follow the stock type radio buttons.
	 */
	private JABSButton btnAssign;
	/**
	 * Holds the dialog from the last actionAssign call; the previous one is disposed before a new
	 * one is created.
	 */
	private MultiReadScanDialog multiReadScanDialog;
	/**
	 * True when the work order's deliver-from value is 1; selectOneRow then hides the ID code
	 * label and field.
	 */
	private boolean directWO;
	/*used for scroll to see the selected table row (when item is deleted from the table)  	 */
	int row = -1;
	//constants
	private static final int NON_UNIQUE_STOCK = 1;
	/**
	 * NON_UNIQUE_STOCK and UNIQUE_STOCK are compared with rbUniqueOrNOTStock.getSelectedValue() to
	 * choose the button's mode.
	 */
	private static final int UNIQUE_STOCK = 2;
	/**
	 * An empty constructor if there is no parent reference
	 */
	public JIssuePoolItemMultiRead() {
		super();
		setIssueType(NON_UNIQUE_STOCK);
		// The listener is attached only when the parent data entry form is an
		// IssuePoolGarmentsFromStockForm; otherwise the radio buttons keep their existing
		// listeners.
		setPropertyChangeListenerForRbUniqueOrNOTStock();
	}
	
	/**
	 * Creates the new issue item for the issue pool form
	 * @param parent - the parent form for this issue item 
	 */
	public JIssuePoolItemMultiRead(DataEntryFormIC parent) {
		super(parent);
		parentForm = parent;
		setIssueType(NON_UNIQUE_STOCK);
		setPropertyChangeListenerForRbUniqueOrNOTStock();
	}
	
	/**
	 * Displays the garment's emblems
	 */
	public static void displayEmblems(){
	}

	/**
	 * Gets the emblems templates of the garment (from all workorderlines of the workorder)
	 * Not yet implemented !
	 * @param allWorkOrderLineEmblems - the array containing all emblems for all workorderlines
	 */
	public static ArrayList getEmblemTemplates(ArrayList allWorkOrderLineEmblems) {
		// Always returns null, so callers get no list.
		return null;
	}
	
	/**
	 * Every property change listener already on the radio group is removed first, so this listener
	 * is the only one reacting to a stock type change.
	 */
	private void setPropertyChangeListenerForRbUniqueOrNOTStock(){
		if(getParentDataEntryForm() instanceof IssuePoolGarmentsFromStockForm){
			PropertyChangeListener[] propertyChangeListeners = rbUniqueOrNOTStock.getPropertyChangeListeners();
			if (propertyChangeListeners != null && propertyChangeListeners.length > 0){
				for (PropertyChangeListener propertyChangeListener : propertyChangeListeners) {
					rbUniqueOrNOTStock.removePropertyChangeListener(propertyChangeListener);
				}				
			}
			rbUniqueOrNOTStock.addPropertyChangeListener(new PropertyChangeListener() {		
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Any property change re-reads the selection: NON_UNIQUE_STOCK gives the
					// assign label and icon, UNIQUE_STOCK gives the scan label and icon. Other
					// values leave the button unchanged, but actionAfterSelectingFromStockType
					// still runs.
					switch (rbUniqueOrNOTStock.getSelectedValue()) {
						case NON_UNIQUE_STOCK: 
							btnAssign.setText(res.getString("btnAssign"));
							btnAssign.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
							break;
						case UNIQUE_STOCK:
							btnAssign.setText(res.getString("btnScan"));
							btnAssign.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/OutscanPool.gif"));
							break;
						default: break;
					}
					actionAfterSelectingFromStockType();
				}
			});
		}
	}
	
	protected void initialize() {
		super.initialize();
		btnAssign = new JABSButton(false);
		btnAssign.setText(res.getString("btnAssign"));
		btnAssign.setFont(ABSScanSettings.IDCODE_FONT);
		btnAssign.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
		// Starts disabled until selectOneRow finds a uniquely coded line.
		btnAssign.setEnabled(Boolean.FALSE);
		btnAssign.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionAssign();
			}
		});
		
		// After every selection check the table selects the first line with quantity still to do,
		// so a refresh moves the selection to the next line that needs issuing.
		linesTable = new WorkOrderLinesToIssueTable(this) {

			@Override
			public void checkSelections() {
				super.checkSelections();
				selectFirstRowToIssue();
			}
		};
		linesTable.setPreferredSize(new Dimension(400,160));
		linesTable.getTable().getSelectionModel().addListSelectionListener(this);
	}
	
	 /**
	  * Lays out three detail rows under the title, advancing lineNo after each; the assign button
	  * sits in column 7 of the quality grade row.
	  */
	 protected void jbInitDetails() {
	    	gridBagPanel.addFilledComponent(titleDetails, lineNo, 1, 9, 1, 2);
			lineNo++;
			gridBagPanel.addComponent(lblProductSize, lineNo, 1);
			gridBagPanel.addFilledComponent(txtProduct, lineNo, 2, 3, 1,2);
			gridBagPanel.addFilledComponent(txtSizeDefinition, lineNo, 5, 2, 1,2);
	    	gridBagPanel.addComponent(txtOutScanDelivery, lineNo, 7, 3, 1);
			lineNo++;
			
			gridBagPanel.addComponent(lblReasonCode, lineNo, 1);
			gridBagPanel.addFilledComponent(txtReasonCode, lineNo, 2, 3, 1,2);
			gridBagPanel.addAnchoredComponent(lblEndDateRent, lineNo, 6, 1, 1, 13);
			gridBagPanel.addFilledComponent(dfEndDateRent, lineNo, 7, 1, 1,2);
			gridBagPanel.addFilledComponent(txtItemWillBeSold, lineNo, 8, 2, 1, 2);
			lineNo++;
			gridBagPanel.addComponent(lblQualityGrade, lineNo, 1);
			gridBagPanel.addFilledComponent(cmbQualityGrade, lineNo, 2, 3, 1,2);
			gridBagPanel.addComponent(btnAssign, lineNo, 7);
			lineNo++;
	    }
		
		protected void mapObjectToScreen(PersistentObject po){
			super.mapObjectToScreen(po);
			linesTable.setWorkOrderID(((WorkOrder)po).getID());
			linesTable.checkSelections(((WorkOrder)po).getAllWorkOrderLines());
			// directWO is set before the final row selection, so selectOneRow sees the delivery
			// mode of this work order.
			directWO = (((WorkOrder)po).getDeliverFrom() == 1L);
			selectFirstRowToIssue();
		}
		
		/**
		 * Selects each model row in turn and stops at the first line whose getQuantityTODO is
		 * above zero. For rows with 0, 0 and 3 to do, row 2 ends up selected. If no row qualifies,
		 * the last row stays selected; an empty table selects nothing.
		 */
		private void selectFirstRowToIssue(){
			/**select the first not fully issued row from the table */
			WorkOrderLine wol = null;
			int j=0;
			while (j< linesTable.getTableModel().getRowCount()) {	
				linesTable.setSelectedModelIndex(j);
				wol = (WorkOrderLine) linesTable.getSelectedObject();
				if (wol != null && wol.getQuantityTODO()>0) {
					break;
				}
				j++;
			} 
		}

		protected void selectOneRow() {
			WorkOrderLine wol = (WorkOrderLine) linesTable.getSelectedObject();
			newLineSelected = true;
			row = -1;
			if (wol != null) {
				mapObjectToScreenDetails(wol);
				
				// Only uniquely coded lines can be assigned through the multi-read dialog.
				if (wol.isCodeUniquely()) btnAssign.setEnabled(true); else btnAssign.setEnabled(false);
				
				try {
					// Converts the line's model index to a view row for scrolling. If getIndexOf
					// throws, row stays -1; if the conversion throws, row keeps the model index.
					row = linesTable.getTableModel().getIndexOf(wol.getID());
					row = linesTable.getTable().convertModelRowToViewRow(row);
				} catch (Exception e) {
				}
				
				
				// Uniquely coded lines use the button, and the others show the inner components of
				// the ID codes panel instead.
				btnAssign.setVisible(wol.isCodeUniquely());
				idCodesPanel.setVisibleInnerComponents(!wol.isCodeUniquely());
				
				// Direct work orders hide the ID code label and field even when the panel's inner
				// components are visible.
				if (directWO) {
					idCodesPanel.lblScanIDCode.setVisible(false);
					idCodesPanel.txtIDCode.setVisible(false);
				}
				
				
			}
			else {
				clearDetails();
				row = -1;
				btnAssign.setEnabled(false);
			}
			
			// Focus is requested on the button in both branches, including when it is disabled.
			btnAssign.requestFocusInWindow();
		}
	   
	    public boolean selectRow() {
	    	return false;	    	
	    }
	    
	    public boolean areIDCodesNotProcessed() {
	    	return false;
	    }
	    
	    public void closeReader(){}

	    /**
	     * The dialog and its batch table receive 6 as the issue type, whatever setIssueType was
	     * given in the constructors.
	     */
	    protected int getIssueType() {
			return 6;
		}
	    
	    protected boolean usesIdCodesPanel(){
	    	return false;
	    }

		public void actionAssign() {
			// Only one dialog is kept: the previous dialog is disposed before it is replaced.
			if (multiReadScanDialog != null) multiReadScanDialog.dispose();
			multiReadScanDialog = new MultiReadScanDialog(getParentFrame(), this, null, getIssueType());
			
			HashMap<HeaderInfoKeys, Object> info = new HashMap<HeaderInfoKeys, Object>();
			
			WorkOrderLine wol = (WorkOrderLine) linesTable.getSelectedObject();
			// The new dialog has already been created, so with no line selected it stays in the
			// field without being shown.
			if (wol == null) return;
			
			// The work order number and ID are added only when the work order search field holds a
			// work order.
			if (srfWorkOrder.getPersistentObject() != null){
				info.put(HeaderInfoKeys.WO_NUMBER, ((WorkOrder)srfWorkOrder.getPersistentObject()).getWorkOrderNumber());
				info.put(HeaderInfoKeys.WO_ID, ((WorkOrder)srfWorkOrder.getPersistentObject()).getID());
			}
			info.put(HeaderInfoKeys.WOL_ID,wol.getID());
			info.put(HeaderInfoKeys.TO_DO_QTY, wol.getQuantityTODO());
			info.put(HeaderInfoKeys.CUSTOMER, srfCustomer.getSelectedCustomer());
			info.put(HeaderInfoKeys.PRODUCT_ID, wol.getProduct().getID());
			info.put(HeaderInfoKeys.SIZE_ID, wol.getSizeDefinition().getID());
			String strProduct = txtProduct.getText(); 
			String strSize =  wol.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()).getDescription();
			// Null parts become empty strings; for example, product "Jacket" with a null size
			// gives "Jacket " rather than "Jacket null".
			info.put(HeaderInfoKeys.PRODUCT_SIZE_DESC,(strProduct != null ? strProduct : "")+ " " +(strSize != null ? strSize : ""));
			info.put(HeaderInfoKeys.FIN_MET_ID, wol.getFinishingMethod().getID());	
			info.put(HeaderInfoKeys.REASON_ID, wol.getReasonCode().getID());
			info.put(HeaderInfoKeys.GRADE_ID, wol.getRequestedGrade().getID());
			info.put(HeaderInfoKeys.GRADE, wol.getRequestedGrade().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
			// The issued grade comes from the combo's current choice and needs an item selected;
			// the requested grade is taken from the line.
			info.put(HeaderInfoKeys.ISSUED_GRADE_ID, ((PersistentObject)cmbQualityGrade.getSelectedItem()).getID());
			info.put(HeaderInfoKeys.END_DATE_RENT, dfEndDateRent.getSQLDate());
			// Whether the item will be sold is read from the visibility of that field.
			info.put(HeaderInfoKeys.ITEM_WILL_BE_SOLD, txtItemWillBeSold.isVisible());
			info.put(HeaderInfoKeys.PURCHASE_ORDER_LINE, getPurchaseOrderLine());
			boolean isUniqueStock = false;
			if (getParentDataEntryForm() instanceof IssuePoolGarmentsFromStockForm){
				// Unique stock is true only under the stock form with UNIQUE_STOCK selected, and
				// false in every other case.
				isUniqueStock = (rbUniqueOrNOTStock.getSelectedValue() == UNIQUE_STOCK ? true : false);
			}
			info.put(HeaderInfoKeys.IS_UNIQUE_STOCK,isUniqueStock);
			
			((MultiReadDirectIssuePoolBatchContentsTable)multiReadScanDialog.multiRead.getBatchContentsTable()).fillHeaderInfo(info);
			multiReadScanDialog.setPreferredSize(new Dimension(1024, 600));
			multiReadScanDialog.showDialog(getParentFrame());
			
			// Once showDialog returns, the lines table is rechecked, which selects the next line
			// with quantity to do.
			if (srfWorkOrder.getPersistentObject() != null){
				linesTable.setWorkOrderID(((WorkOrder)srfWorkOrder.getPersistentObject()).getID());
				linesTable.checkSelections();
				
				// Reloads the current work order from the server so its status is up to date. A
				// load failure is only logged and leaves workOrder null, which skips the
				// completion check.
				long workOrderID = ((WorkOrder)getCurrentObject()).getID();
				if (workOrderID > 0) {
					WorkOrder workOrder = null;
					try {
						workOrder = (WorkOrder) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(workOrderID, WorkOrder.class);
					} catch (ServerArchipelException e) {
						ExceptionHandler.handleWithLogOnly(e, e.getMessage());
					}
					
					if (workOrder != null &&workOrder.getStatus() != null && "30".equals(workOrder.getStatus().getCode())){
						try {
							txtStatus.setText(workOrder.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
						} catch (NullPointerException e) {
							txtStatus.setText(workOrder.getStatus().getCode());
						}
						JOptionPane.showMessageDialog(this, res.getString("msgWork_order_completed_"), res.getString("msgWarning"), JOptionPane.PLAIN_MESSAGE);
						isWorderActive = false;
						
						srfWorkOrder.requestFocus();
						setEnabledBottomPanel(false);
						cmbQualityGrade.setEnabled(false);
						
						// The direct form is exited only when crtWorkOrder has at least one line.
						if (crtWorkOrder.getAllWorkOrderLines() != null && crtWorkOrder.getAllWorkOrderLines().size() > 0 && getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm){
							((IssuePoolGarmentsDirectForm)getParentDataEntryForm()).actionExit(false);
						}
					}
				}
			}
		}

		/**
		 * Returns null here, so the PURCHASE_ORDER_LINE header value is null unless a subclass
		 * overrides this.
		 */
		protected PurchaseOrderLine getPurchaseOrderLine() {
			return null;
		}
}
