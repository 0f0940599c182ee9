/*
 * Swing panel for purchasing in one stock room: a combo box picks the stock room, and two tabs
 * list purchase requests and purchase orders, each with its own bottom toolbar. Tables load
 * lazily: populateTabs fills the visible tab only while its tabPopulated flag is false, and a new
 * stock room or a finished process clears both flags. Actions that open a dialog or run server
 * work call processStarted to lock the toolbars and combo box. processFinished or
 * enableControlsWhenReturnToForm unlock them again. Every print path ends in
 * actionPrintPurchaseOrders(ArrayList, boolean), which registers report parameters on the server
 * and previews the purchase order report.
 */
package obvatia.forms.garment;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Supplier;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSDouble;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialogs are built with this panel as an argument, and the public processStarted, processFinished
 * and enableControlsWhenReturnToForm methods are the hooks that lock and unlock its controls.
 */
public class JPurchasing extends JABSPresentationObject implements ABSProcessListener {

	private  JLabel lblStockRoom;
	public  StockRoomComboBox cmbStockRoom;
	
	/**
	 * Strings for labels, buttons and messages come from Purchasing_Res.
	 */
	private transient ABSResourceBundle res;
	/**
	 * Used only to look up the header text of the Origin column in the purchase order table.
	 */
	private transient ABSResourceBundle res2;

	private PurchaseRequestTable purchaseRequestTable;

	private JABSButton btnGeneratePurchaseRequests;
	private JABSButton btnShowWorkOrders;
	private JABSButton btnAlternativeSupplier;
	private JABSButton btnProcessToPOForApproval;

	private PurchaseOrdersTable purchaseOrdersTable;

	private JABSButton btnPrintPurchaseOrder;

	private JABSButton btnApproveAndPrint;
	
	private JTabbedPane tabbedPanel;
	
	private GeneratePurchaseRequestForm dlgGeneratePR;
	private ApproveOrderHeaderForm dlgApprove;
	private AlternativeSupplierForm dlgAlternativeSupplier=null;
	private ShowWODialog frmShowWorkOrders;
	
	/**
	 * A flag is true while its table holds data for the current stock room; clearing it makes the
	 * next populateTabs reload that table.
	 */
	private boolean tabPopulatedPR = false, tabPopulatedPO = false;
	/**
	 * Remembered so that choosing the same stock room again does not reload the tables.
	 */
	private StockRoom previousStockRoom = null;
	
	/**
	 * When true, approval first asks the server for orders that have lines without tax codes and
	 * refuses to approve them.
	 */
	private boolean moduleFININTERFACEPOS = false;
	/**
	 * When 0, selected requests must share one priority for the process button to be enabled. When
	 * greater than 0, mixed priorities 1 and 2 are allowed, and this value becomes the priority
	 * passed for the combined orders.
	 */
	private int allowCombinedPurchasePrio = 0;
	/**
	 * When true, printing several selected orders includes work orders without asking the user.
	 */
	private boolean isLTS = false;
	
	/**
	 * cmbStockRoom and the tables are assigned only in initialize, so they must already exist when
	 * this body runs.
	 */
	public JPurchasing() {
		// initialize comboStockRooms
		setCurrentObject(new StockRoom());
		// Starts with no stock room chosen, so both toolbars stay disabled until one is picked.
		cmbStockRoom.setSelectedItem(null);
		setEnabledBottomToolBarPR(false);
		setEnabledBottomToolBarPO(false);
		// With exactly one stock room it is chosen automatically. If the selection change has
		// already fired the combo listener, previousStockRoom matches and the explicit call does
		// not reload again.
		if (cmbStockRoom.getModel().getSize() == 1) {
			cmbStockRoom.setSelectedIndex(0);
			performActionCmbStockRoom();
		}
		
		moduleFININTERFACEPOS = false;
		// Each setting is read in its own try block. A failure keeps that setting's default
		// (false, 0 or false) and the remaining settings still load.
		try {
			moduleFININTERFACEPOS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"FININTERFACEPOS");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		
		try {
			allowCombinedPurchasePrio = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCOMBINEDPURCHASEPRIO"); 
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}
	
	protected void mapObjectToScreen(PersistentObject po) {
	}
	
	protected void mapScreenToObject(PersistentObject po) {
	}
	
	/**
	 * Reloads both tabs when there is no previous room, when the new selection is null, or when
	 * the room differs. Example: choosing room A twice reloads only once, but clearing the
	 * selection always reloads.
	 */
	public void performActionCmbStockRoom(){
		StockRoom newStockRoom = (StockRoom) cmbStockRoom.getSelectedItem();
		if (previousStockRoom == null 
				|| newStockRoom == null
				|| ! previousStockRoom.equals(newStockRoom)) {
			//re populate only if a new stock room selected 
			tabPopulatedPR = false;
			tabPopulatedPO = false;
			populateTabs();			
		}
		previousStockRoom = newStockRoom;
		
	}
	
	/**
	 * Must run before the toolbars are built and before any enabling logic, because it creates the
	 * combo box and both tables.
	 */
	protected void initialize(){
		res = ABSResourceBundle.getBundle("Purchasing_Res");
		res2 = ABSResourceBundle.getBundle("ExportPurchaseOrders_Res");
		
		lblStockRoom = new JLabel();
	    lblStockRoom.setText(res.getString("cmbStockRoom"));
	    cmbStockRoom = StockRoomComboBox.createComboBox();
	    cmbStockRoom.refreshCurrentBU();
		cmbStockRoom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbStockRoom.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					performActionCmbStockRoom();
				}
		});
		lblStockRoom.setLabelFor(cmbStockRoom);
		
		// Overrides the table's hook so it answers with this panel's rule for the process-to-order
		// button.
		purchaseRequestTable = new PurchaseRequestTable(this){

			@Override
			public boolean enableProcessToPOButton() {
				return JPurchasing.this.enableProcessToPOButton();
			}
			
		};
		purchaseRequestTable.setPreferredSize(new Dimension(600, 300));
		
		purchaseOrdersTable = new PurchaseOrdersTable(this){
		};
		purchaseOrdersTable.setPreferredSize(new Dimension(600, 300));
	}
	
	/**
	 * True only with full access (level 0), at least one selected row, a supplier on every
	 * selected request, and, when allowCombinedPurchasePrio is 0, the same priority as the first
	 * selected row. Example: priorities 1, 1, 2 give false with setting 0 and true with setting 1.
	 */
	protected boolean enableProcessToPOButton() {
		if (this.getAccessLevel() != 0) {
			return false;
		}
		int[] selectedRows = purchaseRequestTable.getTable().getSelectedRows();
		if (selectedRows.length <= 0) {
			return false;
		}
		
		boolean foundWithNullSupplier = false;
		boolean foundNotAllowedPrio = false;
		int firstPrio = -999;
		for (int i = 0; i < selectedRows.length; i++) {
			// Selection indexes are view rows, so they are converted before the model is read;
			// otherwise sorting or filtering would pick the wrong request.
			int row = purchaseRequestTable.getTable().convertViewRowToModelRow(selectedRows[i]);
			PurchaseRequest purchaseRequest = (PurchaseRequest)purchaseRequestTable.getTableModel().getObjectAt(row);
			if (i == 0) {
				firstPrio = purchaseRequest.getPriority();
			}
			if (purchaseRequest.getSupplier() == null) {
				foundWithNullSupplier = true;
			}
			if (allowCombinedPurchasePrio == 0 && purchaseRequest.getPriority() != firstPrio) {
				foundNotAllowedPrio = true;
			}
		}
		return !foundWithNullSupplier && !foundNotAllowedPrio;
	}

	
	/**
	 * The change listener is added after both tabs exist, so adding the first tab, which selects
	 * it, does not trigger populateTabs during construction.
	 */
	protected void jbInit(){
		initialize();
		JPanel panelNorth = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelNorth.add(lblStockRoom);
		panelNorth.add(cmbStockRoom);

		JPanel panelPR = new JPanel(new BorderLayout());
		panelPR.add(purchaseRequestTable, BorderLayout.CENTER);
		panelPR.add(createBottomToolBarPR(),BorderLayout.SOUTH );
		
		JPanel panelPO = new JPanel(new BorderLayout());
		panelPO.add(purchaseOrdersTable, BorderLayout.CENTER);
		panelPO.add(createBottomToolBarPO(),BorderLayout.SOUTH );

		tabbedPanel = new JTabbedPane();
		tabbedPanel.addTab(res.getString("titlePurchaseRequest"),panelPR);
		tabbedPanel.addTab(res.getString("titlePurchaseOrder"),panelPO);

		setLayout(new BorderLayout());
		add(panelNorth, BorderLayout.NORTH);
		add(tabbedPanel, BorderLayout.CENTER);

		tabbedPanel.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				populateTabs();
			}
		});
	}
	
	/**
	 * Only the visible tab is loaded. The counter and toolbar are refreshed on every call, even
	 * when the data is already loaded.
	 */
	public void populateTabs(){
		switch(tabbedPanel.getSelectedIndex()){
			case 0:
				if(!tabPopulatedPR) {
					purchaseRequestTable.populate((StockRoom) cmbStockRoom.getSelectedItem());	
				}
				tabPopulatedPR = true;
				purchaseRequestTable.displayCounter();
				this.setEnabledBottomToolBarPR(true);
				purchaseRequestTable.requestFocus();
				break;
			case 1:
				// Unsaved request edits must be stored before the orders tab opens. If storing
				// fails, the user is sent back to the requests tab; that selection change fires
				// the listener again and refreshes tab 0.
				if(!purchaseRequestTable.storeChangedRecords()) {
					tabbedPanel.setSelectedIndex(0);
					purchaseRequestTable.requestFocus();
					return;
				}
									
				if(!tabPopulatedPO) {
					purchaseOrdersTable.populate((StockRoom) cmbStockRoom.getSelectedItem());					
				}
				// Adding orders needs full access and a chosen stock room.
				purchaseOrdersTable.setEnabledAddButton(this.getAccessLevel() == 0 && (StockRoom) cmbStockRoom.getSelectedItem() != null);
				tabPopulatedPO = true;
				purchaseOrdersTable.displayCounter();
				this.setEnabledBottomToolBarPO(true);
				break;
		}
	}
	
	/**
	 * The buttons are created here, so setEnabledBottomToolBarPR can only run after this method.
	 */
	protected JPanel createBottomToolBarPR(){
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		btnGeneratePurchaseRequests = new JABSButton(true);
		btnGeneratePurchaseRequests.setText(res.getString("btnGeneratePurchaseRequests"));
		btnGeneratePurchaseRequests.setABSText();
		btnGeneratePurchaseRequests.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionGeneratePR();
			}
		});
		btnShowWorkOrders = new JABSButton(true);
		btnShowWorkOrders.setText(res.getString("btnShowWorkOrders"));
		btnShowWorkOrders.setABSText();
		btnShowWorkOrders.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionShowWO();
			}
		});
		btnAlternativeSupplier = new JABSButton(true);
		btnAlternativeSupplier.setText(res.getString("btnAlternativeSupplier"));
		btnAlternativeSupplier.setABSText();
		btnAlternativeSupplier.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionAlternativeSupplier();
			}
		});
		btnProcessToPOForApproval = new JABSButton(true);
		btnProcessToPOForApproval.setText(res.getString("btnProcessToPOForApproval"));
		btnProcessToPOForApproval.setABSText();
		btnProcessToPOForApproval.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionProcessToPOForApproval();
			}
		});
		panel.add(btnGeneratePurchaseRequests);
		panel.add(btnShowWorkOrders);
		panel.add(btnAlternativeSupplier);
		panel.add(btnProcessToPOForApproval);
		return panel;
	}
	
	protected JPanel createBottomToolBarPO(){
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		btnPrintPurchaseOrder = new JABSButton(true);
		btnPrintPurchaseOrder.setText(res.getString("btnPrintPurchaseOrder"));
		btnPrintPurchaseOrder.setABSText();
		btnPrintPurchaseOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionPrintPurchaseOrders();
			}
		});
		btnApproveAndPrint = new JABSButton(true);
		btnApproveAndPrint.setText(res.getString("btnApproveAndPrint"));
		btnApproveAndPrint.setABSText();
		btnApproveAndPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionApproveAndPrintPO();
			}
		});
		panel.add(btnPrintPurchaseOrder);
		panel.add(btnApproveAndPrint);
		return panel;
	}
	
	/**
	 * enable acts as a master switch. Example: full access, a stock room and two selected rows
	 * enable Generate, but Show Work Orders and Alternative Supplier need exactly one row. Show
	 * Work Orders needs no full access.
	 */
	protected void setEnabledBottomToolBarPR(boolean enable) {
		boolean isStockRoomSelected = cmbStockRoom.getSelectedItem() != null;
		boolean isFullAccess = this.getAccessLevel() == 0;

		int noOfSelectedRowsPR = purchaseRequestTable.getTable().getSelectedRows().length;
		
		btnGeneratePurchaseRequests.setEnabled(enable && isStockRoomSelected && isFullAccess);
		btnShowWorkOrders.setEnabled(enable && isStockRoomSelected && noOfSelectedRowsPR == 1);
		btnAlternativeSupplier.setEnabled(enable && isStockRoomSelected && isFullAccess && noOfSelectedRowsPR == 1);
		btnProcessToPOForApproval.setEnabled(enable && enableProcessToPOButton());
	}
	
	/**
	 * Printing needs only a selected order. Approving also needs a stock room and full access.
	 */
	protected void setEnabledBottomToolBarPO(boolean enable) {
		boolean isStockRoomSelected = cmbStockRoom.getSelectedItem() != null;
		boolean isFullAccess = this.getAccessLevel() == 0;
		int noOfSelectedRowsPO = purchaseOrdersTable.getTable().getSelectedRows().length;
		
		btnPrintPurchaseOrder.setEnabled(enable && noOfSelectedRowsPO >= 1);
		btnApproveAndPrint.setEnabled(enable && isStockRoomSelected && isFullAccess && noOfSelectedRowsPO >= 1);
	}
	
	/**
	 * Gathers the ID of each selected order as report parameters. It offers to print work orders
	 * only when some selected order is not of origin type 2 and the server reports work orders for
	 * the chosen orders.
	 */
	protected void actionPrintPurchaseOrders() {
		boolean printWorkOrders = false;
		if (purchaseOrdersTable.getTable().getSelectedRowCount() <= 0) {
			return;
		}
		
		int[] selectedRows = purchaseOrdersTable.getTable().getSelectedRows();
		ReportParam rp = null;
		ArrayList parameters = new ArrayList();
		ArrayList allPOs = new ArrayList();
		for (int row = 0; row < selectedRows.length; row++) {
			int modelRow = purchaseOrdersTable.getTable().convertViewRowToModelRow(selectedRows[row]);
			long pohID = purchaseOrdersTable.getTableModel().getRowID(modelRow);
			int type = -1;
			try {
				// The Origin column is found by its translated header text, so the bundle text
				// must match the table header.
				byte col = (byte)purchaseOrdersTable.getTableModel().findColumn(res2.getString("Origin"));
				Integer val = (Integer)purchaseOrdersTable.getTableModel().getValueAt(modelRow, col);
				type = val.intValue();
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			if (type != 2) {
				printWorkOrders = true;
			}
			
			allPOs.add(Long.valueOf(pohID));
			
			rp = new ReportParam(pohID);
			parameters.add(rp);
		}
		try {
			// Because of the short-circuit, the server is only asked when some row is not type 2.
			// If the call throws, the flag keeps its value from the loop.
			printWorkOrders = printWorkOrders && ProxyAppServer.getInstance().getContractMgr()
			.existsWOsForPurchaseOrderHeaders(allPOs);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		// For the LTS database the question is skipped and work orders print whenever they exist.
		if (printWorkOrders && !isLTS) {
			int ret = JOptionPane.showConfirmDialog (this, res.getString("msgPrintWorkOrders"), 
					res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
			printWorkOrders = ret == JOptionPane.YES_OPTION;
		}
		
		actionPrintPurchaseOrders(parameters, printWorkOrders);
	}

	
	/**
	 * Builds a PurchaseOrderHeader for each selected order and hands the list to the approval
	 * dialog. A single inactive supplier cancels the whole approval.
	 */
	protected void actionApproveAndPrintPO() {
		try{
			if (purchaseOrdersTable.getTableModel().getDataArray() == null 
			|| purchaseOrdersTable.getTableModel().getDataArray().size() <= 0) {
				return;
			}
		
		int[] selectedRows = purchaseOrdersTable.getTable().getSelectedRows();
		if (selectedRows.length <= 0) {
			return;
		}

		ArrayList purchaseOrderHeaderList = new ArrayList();
		for (int i = 0; i < selectedRows.length; i++) {
			int row = purchaseOrdersTable.getTable().convertViewRowToModelRow(selectedRows[i]);
			// Each row object is a list of column values. Positions 17 (amount), 1 (supplier
			// number) and 2 (supplier name) tie this code to the table model's column order.
			ArrayList pohAsArrayList = (ArrayList)purchaseOrdersTable.getTableModel().getObjectAt(row);
			PurchaseOrderHeader purchaseOrderHeader = new PurchaseOrderHeader(purchaseOrdersTable.getTableModel().getRowID(row));
			purchaseOrderHeader.setOrderAmount(((ABSDouble)pohAsArrayList.get(17)).getValue());
			purchaseOrderHeader.setSupplier(new Supplier());
			purchaseOrderHeader.getSupplier().setSupplierNumber(((Long)pohAsArrayList.get(1)).intValue());
			purchaseOrderHeader.getSupplier().setName((String)pohAsArrayList.get(2));
			// Stock room, priority and currency come from a full server load, one round trip per
			// selected order.
			PurchaseOrderHeader poFilled = (PurchaseOrderHeader)ProxyAppServer.getInstance().getGarmentMgr().genericLoad(purchaseOrderHeader.getID(),PurchaseOrderHeader.class);
			purchaseOrderHeader.setSupplyingStockroom(poFilled.getSupplyingStockroom());
			purchaseOrderHeader.setOrderPriority(poFilled.getOrderPriority());
			purchaseOrderHeader.setCurrency(poFilled.getCurrency());
			purchaseOrderHeader.setOrderPriority(poFilled.getOrderPriority());
			
			// Closes an earlier approval dialog before a new one is opened.
			if (dlgApprove != null) {
				dlgApprove.dispose();
			}
			// The stock room comes from the combo box, not from the loaded order.
			purchaseOrderHeader.setStockRoom((StockRoom)cmbStockRoom.getSelectedItem());
			try {
				boolean isSupplierInactive = 
					ProxyAppServer.getInstance().getGarmentMgr().isSupplierInactive(
							purchaseOrderHeader.getID());
				// Returning here drops every order gathered so far, and the controls stay as they
				// were.
				if (isSupplierInactive) {
					JOptionPane.showMessageDialog (this, res.getString("msgSupplierNotActive"), res.getString("msgError"), JOptionPane.WARNING_MESSAGE);
					return;
				}
			} catch (Exception ex) {
				// If the inactivity check fails, the failure is only logged and the order is still
				// approved.
				ExceptionHandler.handleWithLogOnly(ex,"");
			}
			purchaseOrderHeaderList.add(purchaseOrderHeader);
		}
		if (moduleFININTERFACEPOS) {
			if (purchaseOrderHeaderList != null && purchaseOrderHeaderList.size() > 0) {
				try {
					// The server returns the IDs of orders that have lines without tax codes. The
					// leading comma is replaced by a space, so IDs 10 and 12 show as " 10,12".
					ArrayList poh_List = ProxyAppServer.getInstance().getGarmentMgr().checkIfExistsPOLWithoutTaxCodes(purchaseOrderHeaderList);
					StringBuilder pohString = new StringBuilder("");
					if (poh_List!= null&& poh_List.size()>0){
						Iterator itPOH = poh_List.iterator();
						while(itPOH.hasNext()){
							Long po = (Long) itPOH.next();
							pohString.append("," + po.longValue());
						}
					 JOptionPane.showMessageDialog (this, res.getString(
	  			"msgNotApproveOrder") + ": "+ pohString.toString().replaceFirst(",", " "), 
	  			res.getString("msgError"), JOptionPane.WARNING_MESSAGE);
		  return;
	  }
	
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}
			}

			
		}
		// The approval dialog takes over from here; processStarted locks the panel while it is
		// open.
		dlgApprove = new ApproveOrderHeaderForm(this.getParentFrame(), this,purchaseOrderHeaderList);
		dlgApprove.setVisible(true);
		processStarted();
	}catch (Exception e) {
		ExceptionHandler.handle(e);
	}
	}
	
	/**
	 * Uses the interactive variant, so the user is asked about work orders.
	 */
	public void actionPrintPurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) {
		this.actionPrintPurchaseOrder(purchaseOrderHeader, false);
	}
	
	/**
	 * Prints one order. When printMessage is true, the question is skipped and work orders print
	 * whenever the server reports any. Neither the Origin column nor isLTS is consulted here.
	 */
	public void actionPrintPurchaseOrder(PurchaseOrderHeader purchaseOrderHeader, boolean printMessage) {

		ArrayList parameters = new ArrayList();
		parameters.add(new ReportParam(purchaseOrderHeader.getID()));
		
		boolean printWorkOrders = false;
		ArrayList allPOs = new ArrayList();
		allPOs.add(Long.valueOf(purchaseOrderHeader.getID()));
		try {
			printWorkOrders = ProxyAppServer.getInstance().getContractMgr()
			.existsWOsForPurchaseOrderHeaders(allPOs);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		if (printWorkOrders && !printMessage) {
			int ret = JOptionPane.showConfirmDialog (this, res.getString("msgPrintWorkOrders"), 
					res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
			printWorkOrders = ret == JOptionPane.YES_OPTION;
		}
		
		actionPrintPurchaseOrders(parameters, printWorkOrders);
	}
	
	/**
	 * Generating replaces the current requests, so a non-empty table needs confirmation first. The
	 * table is cleared before the dialog opens, and the dialog receives the chosen stock room.
	 */
	protected void actionGeneratePR() {
		try{
			if (purchaseRequestTable.getTableModel().getDataArray() != null 
			&& purchaseRequestTable.getTableModel().getDataArray().size() > 0){

				if (JOptionPane.showConfirmDialog 
						(this, res.getString("msgThisWillErase"), 
								res.getString("msgConfirmErasing"), 
								JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return;
				}
			}
			purchaseRequestTable.getTableModel().setDataArray(null);
			if (dlgGeneratePR != null) {
				dlgGeneratePR.dispose();
			}
			dlgGeneratePR = new GeneratePurchaseRequestForm(this.getParentFrame(),this,(StockRoom)cmbStockRoom.getSelectedItem());
			dlgGeneratePR.setVisible(true);
			processStarted();
		} catch (Exception e){
			ExceptionHandler.handle(e);
		}
	}
	
	/**
	 * A read-only style data entry dialog over the purchase request table model. Each record is
	 * shown through a JWorkOrderPerPurchaseRequest panel, and closing or cancelling it unlocks the
	 * purchasing controls.
	 */
	class ShowWODialog extends JDataEntryDialog{
		
		public ShowWODialog(int accessLevel,IABSTableModel myModel)throws Exception{
			super(accessLevel, myModel, false, true);
			if(JPurchasing.this.res==null)
				ABSResourceBundle.getBundle("Purchasing_Res");
			this.setTitleForm(JPurchasing.this.res.getString("titleOrdered_Items"));	
			this.setTitle(JPurchasing.this.res.getString("titleOrdered_Items"));
		}
		protected JABSPresentationObject createPresentationObject(){
			// The shown panel starts with the currently selected request, and a warning appears if
			// none is selected.
			return new JWorkOrderPerPurchaseRequest(getSelectedPurchaseRequest(true));
		}	
		protected void updatePresentationObject(int modelIndex) throws Exception {			
			// Moving between records in the dialog sets the request at that model index on the
			// panel.
			absPresentationObject.setCurrentObject((PersistentObject)tableModel.getObjectAt(modelIndex));
		}	
		public void dispose(){		
			enableControlsWhenReturnToForm();
			super.dispose();
		}
		public void actionCancel(){			
			enableControlsWhenReturnToForm();
			super.actionCancel();
		}
		
	}
	/**
	 * The dialog opens over the request table with this panel as owner, and the panel stays locked
	 * until the dialog is disposed or cancelled.
	 */
	protected void actionShowWO(){		
		try{			
			frmShowWorkOrders = new ShowWODialog(1,(purchaseRequestTable.getTableModel()));			
			frmShowWorkOrders.actionOpen(3,this.purchaseRequestTable,this);
			frmShowWorkOrders.setTitle(res.getString("titleOrdered_Items"));
			processStarted();
			
		}catch(Exception ex){
			ExceptionHandler.handleWithDialog(ex, "");
		}
	}
	
	/**
	 * Returns null for an empty table or when no row is selected; only the second case can show a
	 * warning. The -1 check relies on the converted row staying -1 when getSelectedRow finds no
	 * selection.
	 */
	protected PurchaseRequest getSelectedPurchaseRequest(boolean showErrorMsg) {
		if (purchaseRequestTable.getTableModel().getDataArray() == null 
				|| purchaseRequestTable.getTableModel().getDataArray().size() <= 0) {
			return null;
		}

		int viewRow = purchaseRequestTable.getTable().getSelectedRow();
		int row = purchaseRequestTable.getTable().convertViewRowToModelRow(viewRow);
		if (row == -1) {
			if (showErrorMsg) {
				JOptionPane.showMessageDialog (this, res.getString("msgThere_is_no_row"), res.getString("msgError"), JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
		return (PurchaseRequest)purchaseRequestTable.getTableModel().getObjectAt(row);
	}
	
	/**
	 * Needs a selected request. Any cell edit in progress is cancelled, the earlier dialog is
	 * closed, and the panel is locked while the new dialog is open.
	 */
	protected void actionAlternativeSupplier(){
		try{
			PurchaseRequest purchaseRequest = getSelectedPurchaseRequest(true);
			if (purchaseRequest == null) {
				return;
			}
			if (dlgAlternativeSupplier != null) {
				dlgAlternativeSupplier.dispose();
			}
			purchaseRequestTable.cancelEditing();
			dlgAlternativeSupplier = new AlternativeSupplierForm(this.getParentFrame(),this,purchaseRequest);
			dlgAlternativeSupplier.setVisible(true);	
			processStarted();
		}catch(Exception ex){
			ExceptionHandler.handleWithDialog(ex, "");
		}
	}
	
	/**
	 * Turns the selected requests into purchase orders on the server. A request is skipped, with a
	 * message, if it was changed by someone else or no longer exists. A validation error on a
	 * changed request aborts the whole run before any order is created. New orders of type 1 are
	 * printed with work orders, and both tabs are reloaded on success.
	 */
	protected void actionProcessToPOForApproval(){
		int[] selectedRows = purchaseRequestTable.getTable().getSelectedRows();
		if (selectedRows.length <= 0) {
			return;
		}
		ArrayList parameters = new ArrayList();
		try
		{
			// The wait cursor is reset in finally, which also covers the early return inside the
			// loop.
			this.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
			purchaseRequestTable.cancelEditing();
			processStarted();
			ArrayList selectedPurchaseRequests = new ArrayList();
			boolean differentPrioForPOs = false;
			int firstPrioFound = -999;
			int prio = -999;
			for (int i = 0; i < selectedRows.length; i++) {
				int row = purchaseRequestTable.getTable().convertViewRowToModelRow(selectedRows[i]);
				PurchaseRequest purchaseRequest = (PurchaseRequest)purchaseRequestTable.getTableModel().getObjectAt(row);
				
				// Builds the customer label: the number plus a space, replaced by the name when
				// the name is not blank. Example: number 42 with no name gives "42 ".
				String customerM = "";
				if (purchaseRequest.getCustomer() != null) {
					customerM = purchaseRequest.getCustomer().getNumber() + " ";
					if (purchaseRequest.getCustomer().getName() != null && !purchaseRequest.getCustomer().getName().trim().equals("")) {
						customerM = purchaseRequest.getCustomer().getName();
					}
				}
				
				try
				{
					POUpdateInfo poUpdateInfo = ProxyAppServer.getInstance().getConfigurationMgr()
						.getPOUpdateInfo("PURCHASEREQUEST",purchaseRequest.getID());
					// Optimistic check: a server timestamp that differs from the loaded one means
					// another user changed the request, so it is left out.
					if (!poUpdateInfo.getTimestamp().equals(purchaseRequest.getTimestamp())) {
						JOptionPane.showMessageDialog (this, 
							res.getString("msgPurchaseRequest") + " "
								+ purchaseRequest.getProduct().getCode() + "/"
								+ res.getString("msgSize") + purchaseRequest.getSizeDefinition().getCode() + "/"
								+ res.getString("msgCust") + customerM + " " 
								+ res.getString("msgWasChanged") + " "
								+ ProxyAppServer.getInstance().getSysUserName(poUpdateInfo.getSystemUserID()) 
								+ " " + res.getString("at") + " "
								+ poUpdateInfo.getTimestamp() + "\n. "
								+ res.getString("msgWillNotBe"), 
								res.getString("msgError"), JOptionPane.OK_OPTION);
					}
					else
					{ 
						// Only requests flagged 'U' are validated. On an error, the row is
						// reselected and the controls are unlocked before returning.
						if (purchaseRequest.getDBFlag() == 'U') {
							String errorMsgForPurchaseRequest = purchaseRequestTable.getErrorMessage(purchaseRequest);
							if (errorMsgForPurchaseRequest != null) {
			  					JOptionPane.showMessageDialog (this, errorMsgForPurchaseRequest, res.getString("msgEntered"), JOptionPane.OK_OPTION);
			  					int indexTable = purchaseRequestTable.getTable().convertModelRowToViewRow(row);
			  					purchaseRequestTable.getTable().setRowSelectionInterval (indexTable, indexTable);	
			  					enableControlsWhenReturnToForm();
			  					return;
							}
						}
						selectedPurchaseRequests.add(purchaseRequest);
					}
				}
				catch (ExhaustedResultSetException erse)
				{
					JOptionPane.showMessageDialog (this, 
						res.getString("msgPurchaseRequest") + " "
							+ purchaseRequest.getProduct().getCode() + "/"
							+ res.getString("msgSize") + purchaseRequest.getSizeDefinition().getCode() + "/"
							+ res.getString("msgCust") + customerM + " " 
							+ res.getString("msgDoesNot") + "\n"
							+ res.getString("msgWillNotBe"), 
							res.getString("msgError"), JOptionPane.OK_OPTION);
				}
				catch (Exception e)
				{
					ExceptionHandler.handleWithDialog(e, "");
				}
				// Priority tracking runs even for requests skipped above. firstPrioFound is the
				// first priority of 1 or 2 among the selected rows.
				if (firstPrioFound == -999 && (purchaseRequest.getPriority() == 1 || purchaseRequest.getPriority() == 2)) {
					firstPrioFound = purchaseRequest.getPriority();
				} 
				// Example: priorities 2 then 1 with setting 3 give firstPrioFound 2, and the
				// second row marks the selection as mixed.
				if (allowCombinedPurchasePrio > 0 && 
						(purchaseRequest.getPriority() == 1 || purchaseRequest.getPriority() == 2) && 
						purchaseRequest.getPriority() != firstPrioFound) {
					differentPrioForPOs = true;
				}
			}
			
			
			// Continuing that example, prio becomes 3. If no row has priority 1 or 2,
			// firstPrioFound stays -999 and -999 is passed.
			if (!differentPrioForPOs) {
				prio = firstPrioFound;
			} else {
				prio = allowCombinedPurchasePrio;
			}
        
            ArrayList poList = ProxyAppServer.getInstance().getGarmentMgr().createPurchaseOrders(selectedPurchaseRequests, prio);
            
			Iterator iter = poList.iterator();
			while (iter.hasNext()) {
				PurchaseOrderHeader poh = (PurchaseOrderHeader) iter.next();
				// Only orders of type 1 are printed right away.
				if (poh.getPurchaseorderType() == 1) {
					ReportParam rp = new ReportParam (poh.getID());
					parameters.add (rp);
				}	
			}
			if (parameters != null && parameters.size() > 0) {
				actionPrintPurchaseOrders(parameters, true);	
			}

        	JOptionPane.showMessageDialog(this,res.getString("msgSucceededProcess"));
			// Reloads the visible tab and unlocks the combo box; on failure, the catch block
			// unlocks the controls instead.
			processFinished();
        }
        catch (Exception e)
        {
        	ExceptionHandler.handleWithDialog(e, res.getString("msgCannotProcess"));
        	enableControlsWhenReturnToForm();        	
        }
        finally
        {
        	this.setCursor(java.awt.Cursor.getDefaultCursor());
        }
	}

	/**
	 * Returns true when the table was never built, since there is nothing to store. Otherwise it
	 * returns whether storing the changed rows succeeded.
	 */
	public boolean savePurchaseRequests() {
		if (purchaseRequestTable == null) {
			return true;
		}
		return purchaseRequestTable.storeChangedRecords();
	}
	
	/**
	 * Closes every dialog this panel may have opened, so none outlives the panel.
	 */
	public void actionDestroy() {
		super.actionDestroy();
		if (dlgGeneratePR != null) {
			dlgGeneratePR.dispose();
		}
		if (dlgApprove != null) {
			dlgApprove.dispose();
		}
		if (dlgAlternativeSupplier != null) {
			dlgAlternativeSupplier.dispose();
		}
		if (frmShowWorkOrders != null) {
			frmShowWorkOrders.dispose();
		}
	}
	
	/**
	 * Clears both flags, but populateTabs reloads only the visible tab; the other reloads when the
	 * user switches to it. The toolbar is re-enabled inside populateTabs.
	 */
	public void processFinished(){
		tabPopulatedPR = false;
		tabPopulatedPO = false;
		populateTabs();
		cmbStockRoom.setEnabled(true);
	}
	/**
	 * Unlocks the controls without reloading data, for paths that return to the form without
	 * finishing a process.
	 */
	public void enableControlsWhenReturnToForm(){
		setEnabledBottomToolBarPR(true);
		setEnabledBottomToolBarPO(true);
		cmbStockRoom.setEnabled(true);
	}
	
	/**
	 * Disabling the combo box keeps the stock room fixed while a dialog or server process works
	 * with it.
	 */
	public void processStarted(){
		setEnabledBottomToolBarPR(false);
		setEnabledBottomToolBarPO(false);
		cmbStockRoom.setEnabled(false);
	}
	
	/**
	 * The report language is the user's language when that language translates descriptions, and
	 * the plant's language otherwise. It is loaded from the server so its code can be read. The
	 * order IDs are stored server-side under a report run ID, and the report receives only that
	 * ID, the language code and the work order flag.
	 */
	public void actionPrintPurchaseOrders(ArrayList parameters, boolean printWorkOrders){
		try{
			ReportEngineNew ren = new ReportEngineNew("PurchaseOrder.rpt");
			Language language = null;
			if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else {
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}
			language = (Language)ProxyAppServer.getInstance().getCustomerMgr()
				.genericLoad(language.getID(),Language.class);
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
			ren.setParameter("{?PARAM_SHOW_WORKORDER}", String.valueOf(printWorkOrders));
	        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
	        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
	        PrintingEngineManager.getInstance().printPreview(ren);
		} catch(Exception e){
			ExceptionHandler.handle(e);
		}
	}
 /*=====================================================================================
     *****			*****		 Class : JWorkOrderPerPurchaseRequest			*****
     =====================================================================================*/
    /*
    * User control to map between one PurchaseRequest and its workorders
    */
    public final class JWorkOrderPerPurchaseRequest extends JABSPresentationObject 
    	{      
        /**
         * This bundle is separate from the outer panel's res and hides it inside this class.
         */
        ABSResourceBundle res;
        WorkOrdersPerPurchaseRequestTable woTable;
        /**
         * Kept so repopulate can reload the same request.
         */
        PurchaseRequest purchaseRequest;
        
		/**
		 * The old table's request ID is reset only if the table already exists when the
		 * constructor body runs.
		 */
		public JWorkOrderPerPurchaseRequest(PurchaseRequest purchaseRequest){        	
        	// reset old table
        	if(woTable!=null)
        		woTable.resetPRid();
        	setCurrentObject(purchaseRequest);
        }
		
        /**
         * Only display is supported: load returns null, and remove, store and mapScreenToObject do
         * nothing.
         */
        public void create() throws Exception {
        	getCurrentObject();
        }

        public PersistentObject load(long id) throws Exception {
			return null;
        }

        public void remove() throws Exception {
        }

        public void store() throws Exception {
        }

        protected void mapScreenToObject(PersistentObject po) {
        }

        /**
         * Setting a request replaces the table contents with that request's work order lines.
         */
        protected void mapObjectToScreen(PersistentObject po) {
            PurchaseRequest purchaseRequest = (PurchaseRequest)po;
            this.purchaseRequest = purchaseRequest;
			woTable.populate(purchaseRequest); 
        }

        protected void repopulate() {
            woTable.populate(purchaseRequest);
        }

        protected void initialize() {
			woTable = new WorkOrdersPerPurchaseRequestTable();
			// A row selection in the work order table passes that line's work order back to the
			// table.
			woTable.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent e){
					actionWOSelected();
				}
			});
			woTable.setPreferredSize(new Dimension(650,300));
			woTable.setOneFaddingLabel();			
        }
        protected void jbInit() {
         	// The bundle is fetched before initialize builds the table.
         	res= ABSResourceBundle.getBundle("Purchasing_Res");
			initialize();
			setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
			add(woTable,BorderLayout.CENTER);
        }
        /**
         * Selection events also fire when the selection is cleared, so no row means nothing to do.
         * Rows in the model are WorkOrderLine objects, and their parent WorkOrder goes to the
         * table.
         */
        protected void actionWOSelected() {
			if (woTable.getTable().getSelectedRow() < 0) {
				return;
			}
			
			WorkOrder wo = ((WorkOrderLine)woTable.getTableModel().getObjectAt(woTable.getTable().convertViewRowToModelRow(woTable.getTable().getSelectedRow()))).getWorkOrder();
			woTable.setWorkOrder(wo);
        }
    }    
}
