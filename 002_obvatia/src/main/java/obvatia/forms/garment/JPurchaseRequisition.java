/*
 * A Swing screen for the purchase requisitions of one chosen stock room, laid out in three tabs: a
 * requisition list, an aggregated view grouped by supplier at one of three levels with a detail
 * table, and purchase orders waiting for approval. The stock room combo box drives every tab, and
 * populateTabs fills only the tab that is showing. The flags tabPopulatedPurchaseRequisition and
 * tabPopulatedPO skip reloads until a stock room change or processFinished clears them. Long
 * actions call processStarted to disable controls, and dialogs or worker threads report back
 * through processFinished. All data comes from and goes to the server through ProxyAppServer.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.bl.product.Supplier;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.product.SupplierComboBox;
import obvatia.models.garment.PurchaseRequisitionsTableModel;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSDouble;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Implements ABSProcessListener so that LinkPREQThread can register this screen on its progress
 * dialog and receive the end of the process.
 */
public class JPurchaseRequisition extends JABSPresentationObject implements ABSProcessListener
{
	private JLabel lblStockRoom;
	/**
	 * Holds the current stock room, which every tab, table and toolbar reads; a null selection
	 * means no stock room is chosen, and most buttons then stay disabled.
	 */
	public StockRoomComboBox cmbStockRoom;
	/**
	 * res holds this screen's texts; res2 is used only to look up the header of the Origin column
	 * in the purchase orders table.
	 */
	private transient ABSResourceBundle res, res2;
	private PurchaseRequisitionsTable purchaseRequisitionTable;
	private PurchaseRequisitionsReplenishmentTable purchaseRequisitionReplenishmentTable;
	private JABSButton btnGeneratePurchaseRequisitions;
	private JABSButton btnGeneratePurchaseOrders;
	private JABSButton btnLinkToPOForReplenishment;
	private JABSButton btnSelectAlternativeSupplier;
	private ABSGridBagPanel aggregatePurchaseRequisitionPanel;
	private ABSGridBagPanel aggHeader;

	private JABSFaddingLabel titleAggLevel;
	private JLabel lblSupplier;
	private SupplierComboBox cmbSupplier;
	private JABSCheckBox cbAllSuppliers;
	private JLabel lblAggregationLevel;
	private ABSRBBtnGroup rbAggregationLevel;
	
	private AggPurchaseRequisitionsBySupplierModelTable aggPurchaseRequisitionsBySupplierModelTable;
	private AggPurchaseRequisitionsBySupplierProductTable aggPurchaseRequisitionsBySupplierProductTable;
	private AggPurchaseRequisitionsBySupplierProductSizeTable aggPurchaseRequisitionsBySupplierProductSizeTable;
	private PurchaseRequisitionsTable aggPurchaseRequisitionsDetailTable;
	
	private JABSButton btnGeneratePurchaseOrdersAggTab;
	
	private PurchaseOrdersTable purchaseOrdersTable;
	private JABSButton btnPrintPurchaseOrder;
	private JABSButton btnApproveAndPrint;
	private JTabbedPane tabbedPanel;
	private JPanel cardTablePanel;
	/**
	 * Value of the USESUPPLIERMODELS setting; only the value 1 enables the supplier-model
	 * aggregation level.
	 */
	private int useSupplierModels;
	
	private GeneratePurchaseRequisitionForm dlgGeneratePurchaseRequisition;
	private ApproveOrderHeaderForm dlgApprove;	
	/**
	 * Lazy-load flags for the first and third tabs; they are set after a load and cleared by a
	 * stock room change or processFinished, so the next display reloads.
	 */
	private boolean tabPopulatedPurchaseRequisition = false;
	private boolean tabPopulatedPO = false;
	/**
	 * Last stock room handled by actionCmbStockRoom, compared by ID to skip work when the same
	 * stock room is picked again.
	 */
	private StockRoom previousStockRoom = null;
	/**
	 * True when the plant of the current business unit has the FININTERFACEPOS module; it enables
	 * the tax-code check before approval.
	 */
	private boolean hasFININTERFACEPOS;
	
	/**
	 * allowCombPurchaseCategory sets the default choice in the combine dialog; the second flag
	 * decides whether the user may change that choice.
	 */
	private int allowCombPurchaseCategory;
	private boolean isAllowCombPurchaseCategoryDefault;
	
	/**
	 * Value of the AUTOMPROCINTPO setting; when it is 2, newly generated orders are printed and
	 * sent right after generation.
	 */
	private int automProcIntPO;
	
	/**
	 * When set, forces the requisition table to reload the next time the first tab is populated,
	 * even if it was loaded before; purchaseRequisitionsTabSelected resets it.
	 */
	public boolean shouldRefreshPREQTable;
	
	/**
	 * Chooses which of the two requisition tables is active: the replenishment table when true,
	 * the plain table otherwise. Population, selection, button enabling and the current-user
	 * lookup all follow this flag.
	 */
	private boolean shouldShowQtyOnReplenishmentPO;
	
	/**
	 * Card names under which the two requisition tables are registered in cardTablePanel's
	 * CardLayout.
	 */
	private static final String PURCHASE_REQUISITIONS_TABLE = "PurchaseRequisitionTable";
	private static final String PURCHASE_REQUISITIONS_REPLENISHMENT_TABLE = "PurchaseRequisitionReplenishmentTable";
	
/**
 * Constructor JPurchaseRequisition.
 */
	public JPurchaseRequisition()
	{
		// cmbStockRoom and the toolbar buttons are used right after this call, so they must
		// already have been built by initialize and jbInit.
		super();
		setCurrentObject(new StockRoom());
		// Starts with no stock room, so the toolbar updates below leave the stock-room-dependent
		// buttons disabled.
		cmbStockRoom.setSelectedItem(null);
		setEnabledBottomToolBarPR(false);
		setEnabledBottomToolBarPO(false);
		// With exactly one stock room available it is chosen automatically. If the combo's
		// listener already handled that selection, the explicit call finds the same ID in
		// previousStockRoom and does nothing more.
		if (cmbStockRoom.getModel().getSize() == 1)
		{
			cmbStockRoom.setSelectedIndex(0);
			actionCmbStockRoom();
		}
	}

	protected void mapObjectToScreen(PersistentObject o)
	{
	}

/**
 * Method jbInit.
 */
	protected void jbInit()
	{
		// initialize must run first because every component placed below is created there.
		initialize();
		JPanel panelNorth = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelNorth.add(lblStockRoom);
		panelNorth.add(cmbStockRoom);
		// Both requisition tables share one card panel; actionCmbStockRoom shows the one that
		// matches shouldShowQtyOnReplenishmentPO.
		cardTablePanel = new JPanel(new CardLayout());
		cardTablePanel.add(purchaseRequisitionTable, PURCHASE_REQUISITIONS_TABLE);
		cardTablePanel.add(purchaseRequisitionReplenishmentTable, PURCHASE_REQUISITIONS_REPLENISHMENT_TABLE);
		JPanel panelPR = new JPanel(new BorderLayout());		
		panelPR.add(cardTablePanel, BorderLayout.CENTER);
		panelPR.add(createBottomToolBarPR(), BorderLayout.SOUTH);
		JPanel panelAggPR = new JPanel(new BorderLayout());
		// Replaces the placeholder panel returned by initialize, and also builds aggHeader, which
		// is added on the next line.
		aggregatePurchaseRequisitionPanel = jbInitAggregatePurchaseRequisitionPanel();
		panelAggPR.add(aggHeader, BorderLayout.NORTH);
		panelAggPR.add(aggregatePurchaseRequisitionPanel, BorderLayout.CENTER);
		panelAggPR.add(createBottomToolBarAggPR(), BorderLayout.SOUTH);
		JPanel panelPO = new JPanel(new BorderLayout());
		createBottomToolBarPO();
		panelPO.add(purchaseOrdersTable, BorderLayout.CENTER);
		panelPO.add(createBottomToolBarPO(), BorderLayout.SOUTH);
		// The tab order fixes the indexes 0, 1 and 2 that populateTabs and actionCmbStockRoom
		// switch on.
		tabbedPanel = new JTabbedPane();
		tabbedPanel.addTab(res.getString("titlePurchaseRequisitions"), panelPR);
		tabbedPanel.addTab(res.getString("titleAggregatePurchaseRequistions"), panelAggPR);
		tabbedPanel.addTab(res.getString("titlePurchaseOrderApproval"), panelPO);
		this.setLayout(new BorderLayout());
		this.add(panelNorth, BorderLayout.NORTH);
		this.add(tabbedPanel, BorderLayout.CENTER);
		// Every tab switch fills the newly shown tab, subject to its lazy-load flag.
		tabbedPanel.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				populateTabs();
			}
		});
	}

	protected ABSGridBagPanel jbInitAggregatePurchaseRequisitionPanel()
	{
		// The header holds three rows: a title spanning five columns, the supplier combo with the
		// All-suppliers box, and the three aggregation-level radio buttons.
		int line = 1;
		aggregatePurchaseRequisitionPanel = new ABSGridBagPanel();
		aggHeader = new ABSGridBagPanel();
		aggHeader.addFilledComponent(titleAggLevel, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
		aggHeader.addComponent(lblSupplier, line, 1);
		aggHeader.addComponent(cmbSupplier, line, 2, 3, 1);
		aggHeader.addComponent(cbAllSuppliers,line++, 5);
		aggHeader.addComponent(lblAggregationLevel, line, 1);
		aggHeader.addComponent(rbAggregationLevel.getRBButton(1), line, 2);
		aggHeader.addComponent(rbAggregationLevel.getRBButton(2), line, 3);
		aggHeader.addComponent(rbAggregationLevel.getRBButton(3), line++, 4);
		line = 1;
		// The three aggregate tables occupy the same grid cell; the actionSupplier...Selection
		// methods keep only one of them visible.
		aggregatePurchaseRequisitionPanel.addFilledComponent(aggPurchaseRequisitionsBySupplierModelTable, line, 1, 2, 2, GridBagConstraints.BOTH);
		aggregatePurchaseRequisitionPanel.addFilledComponent(aggPurchaseRequisitionsBySupplierProductTable, line, 1, 2, 2, GridBagConstraints.BOTH);
		aggregatePurchaseRequisitionPanel.addFilledComponent(aggPurchaseRequisitionsBySupplierProductSizeTable, line, 1, 2, 2, GridBagConstraints.BOTH);
		// Puts the detail table four grid rows below the shared aggregate cell.
		line += 4;
		aggregatePurchaseRequisitionPanel.addFilledComponent(aggPurchaseRequisitionsDetailTable, line++, 1, 2, 2, GridBagConstraints.BOTH);
		return aggregatePurchaseRequisitionPanel;
	}

/**
 * Method initialize.
 */
	protected void initialize()
	{
		res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
		res2 = ABSResourceBundle.getBundle("ExportPurchaseOrders_Res");
		
		// A failure reading the settings is reported, and the fields keep their defaults of 0 and
		// false. That disables the supplier-model level and the tax-code check.
		try {
	        useSupplierModels = ProxyAppServer.getInstance().getIntegerSettingValue("USESUPPLIERMODELS");
					hasFININTERFACEPOS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FININTERFACEPOS");
					allowCombPurchaseCategory = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCOMBPURCHASECATEGORY");
					isAllowCombPurchaseCategoryDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("ALLOWCOMBPURCHASECATEGORY");					
					automProcIntPO = ProxyAppServer.getInstance().getIntegerSettingValue("AUTOMPROCINTPO");
	} catch (Exception e) {
	    ExceptionHandler.handle(e);
	}
		
		titleAggLevel = new JABSFaddingLabel();
		titleAggLevel.setText(res.getString("titleAggLevel"));
		lblStockRoom = new JLabel();
		lblStockRoom.setText(res.getString("cmbStockRoom"));
		cmbStockRoom = StockRoomComboBox.createComboBox();
		cmbStockRoom.refreshCurrentBU();
		cmbStockRoom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Each stock room selection goes through actionCmbStockRoom, which ignores reselecting the
		// same ID.
		cmbStockRoom.addActionListener(ev -> actionCmbStockRoom());
		lblStockRoom.setLabelFor(cmbStockRoom);
		
		// The table calls enableSomeButtons, and this override routes it to the toolbar logic so
		// the buttons follow the table's state.
		purchaseRequisitionTable = new PurchaseRequisitionsTable(this, false) {
			protected void enableSomeButtons() {
				JPurchaseRequisition.this.setEnabledBottomToolBarPR(true);
			}
		};
		// The Generate Purchase Orders button follows the row selection of the plain table
		// directly.
		purchaseRequisitionTable.getTable().getSelectionModel().addListSelectionListener(ev ->
														btnGeneratePurchaseOrders.setEnabled(purchaseRequisitionTable.getSelectedObject() != null));
		purchaseRequisitionTable.setPreferredSize(new Dimension(600, 300));	
		purchaseRequisitionTable.hideBtnAlternativeSupplierProduct();
		
		purchaseRequisitionReplenishmentTable = new PurchaseRequisitionsReplenishmentTable(this, false) {
			@Override
			protected void enableSomeButtons() {
				JPurchaseRequisition.this.setEnabledBottomToolBarPR(true);
			}		
			
			@Override
			public void dialogOpened() {
				super.dialogOpened();
			}
		};
		// Same wiring for the replenishment table, so the button follows whichever table the user
		// clicks in.
		purchaseRequisitionReplenishmentTable.getTable().getSelectionModel().addListSelectionListener(ev -> btnGeneratePurchaseOrders.setEnabled(purchaseRequisitionReplenishmentTable.getSelectedObject() != null));
		purchaseRequisitionReplenishmentTable.setPreferredSize(new Dimension(600, 300));
		purchaseRequisitionReplenishmentTable.hideBtnAlternativeSupplierProduct();
		
		// The panel returned here is discarded in jbInit; the call matters for creating the
		// supplier, aggregation and table components.
		aggregatePurchaseRequisitionPanel = initializeAggregatePurchaseRequisitionTab();
		
		purchaseOrdersTable = new PurchaseOrdersTable(this) {
			@Override
			protected void enableSomeButtons() {
				JPurchaseRequisition.this.setEnabledBottomToolBarPO(true);
			}		
			
			@Override
			public void dialogOpened() {
				super.dialogOpened();
			}
			
			@Override
			public String getDeleteErrorMessage()
			{
		     // Reloads the bundle before reading the message that is returned when a purchase
		     // order cannot be deleted.
		     res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
				return res.getString("msgRequisitionsRegenerate");
			}
		};
		purchaseOrdersTable.setPreferredSize(new Dimension(600, 300));
	}
	
	protected ABSGridBagPanel initializeAggregatePurchaseRequisitionTab()
	{
		ABSGridBagPanel aggPanel = new ABSGridBagPanel();
		lblSupplier = new JLabel();
		lblSupplier.setText(res.getString("lblSupplier"));
		cmbSupplier = SupplierComboBox.createComboBox();
		// Stays disabled until the aggregated tab is shown with a stock room whose ID is above 0.
		cmbSupplier.setEnabled(false);
		cmbSupplier.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		// Picking a supplier reruns the aggregation at the selected level.
		cmbSupplier.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				actionAggregationLevelSelection();	
			}
			
		});
		lblSupplier.setLabelFor(cmbSupplier);
		
		cbAllSuppliers = new JABSCheckBox();
		cbAllSuppliers.setText(res.getString("cbAllSuppliers"));
		cbAllSuppliers.setEnabled(false);
		cbAllSuppliers.addActionListener(ev -> actionAllSuppliers());
		
		lblAggregationLevel = new JLabel();
		lblAggregationLevel.setText(res.getString("lblAggregationLevel"));
		rbAggregationLevel = new AggregationLevelRBBtnGroup().createABSRBBtnGroup();
		
		// With USESUPPLIERMODELS equal to 1 the model level is offered and selected first.
		// Otherwise button 1 is disabled and the product level, value 2, is preselected.
		if( useSupplierModels == 1)
		{
			rbAggregationLevel.getRBButton(1).setEnabled(true);
			rbAggregationLevel.getRBButton(1).setSelected(true);
		}
		else
		{
			rbAggregationLevel.getRBButton(1).setEnabled(false);
			rbAggregationLevel.getRBButton(2).setSelected(true);
		}
		rbAggregationLevel.addActionListener(ev -> actionAggregationLevelSelection());
		
		aggPurchaseRequisitionsBySupplierModelTable = new AggPurchaseRequisitionsBySupplierModelTable (this);
		// Selecting an aggregate row loads the detail table with requisitions matching the chosen
		// stock room and the row's aggregated ordering-terms ID. Clearing the selection empties
		// the detail table. The created-by and updated-by filter boxes are enabled only while a
		// row is selected.
		aggPurchaseRequisitionsBySupplierModelTable.getTable().getSelectionModel().addListSelectionListener(
					new ListSelectionListener()
					{

						public void valueChanged(ListSelectionEvent e)
						{
							if(aggPurchaseRequisitionsBySupplierModelTable.getSelectedObject() != null)
							{
								DTOSupplierOrderingTerm dto = (DTOSupplierOrderingTerm)aggPurchaseRequisitionsBySupplierModelTable.getSelectedObject();
								SelectionCriteria sc = new SelectionCriteria();
								sc.addCondition("stockRoom", 1, new Long( ((StockRoom)cmbStockRoom.getSelectedItem()).getID()), 9);
								sc.addCondition("supplierOrderingTerms", 1, new Long( dto.getAggSupplierOrderingTermsID()), 9);
								aggPurchaseRequisitionsDetailTable.setAggSupplierOrderingTermsID(dto.getAggSupplierOrderingTermsID());
								aggPurchaseRequisitionsDetailTable.populate(sc);
								enableCreateUpdateBySystemUser(true);
							}
							else
							{
								aggPurchaseRequisitionsDetailTable.clearTable();
								enableCreateUpdateBySystemUser(false);
							}
						}
					});
		
		// Same selection handling as the model-level table, for the supplier-product level.
		aggPurchaseRequisitionsBySupplierProductTable = new AggPurchaseRequisitionsBySupplierProductTable(this);
		aggPurchaseRequisitionsBySupplierProductTable.getTable().getSelectionModel().addListSelectionListener(
					new ListSelectionListener()
					{

						public void valueChanged(ListSelectionEvent e)
						{
							if(aggPurchaseRequisitionsBySupplierProductTable.getSelectedObject() != null)
							{
								DTOSupplierOrderingTerm dto = (DTOSupplierOrderingTerm)aggPurchaseRequisitionsBySupplierProductTable.getSelectedObject();
								SelectionCriteria sc = new SelectionCriteria();
								sc.addCondition("stockRoom", 1, new Long( ((StockRoom)cmbStockRoom.getSelectedItem()).getID()), 9);
								sc.addCondition("supplierOrderingTerms", 1, new Long( dto.getAggSupplierOrderingTermsID()), 9);
								aggPurchaseRequisitionsDetailTable.setAggSupplierOrderingTermsID(dto.getAggSupplierOrderingTermsID());
								aggPurchaseRequisitionsDetailTable.populate(sc);
								enableCreateUpdateBySystemUser(true);
							}
							else
							{
								aggPurchaseRequisitionsDetailTable.clearTable();
								enableCreateUpdateBySystemUser(false);
							}
						}
					});
		
		// Same selection handling for the supplier-product-size level.
		aggPurchaseRequisitionsBySupplierProductSizeTable = new AggPurchaseRequisitionsBySupplierProductSizeTable(this);
		aggPurchaseRequisitionsBySupplierProductSizeTable.getTable().getSelectionModel().addListSelectionListener(
					new ListSelectionListener()
					{

						public void valueChanged(ListSelectionEvent e)
						{
							if(aggPurchaseRequisitionsBySupplierProductSizeTable.getSelectedObject() != null)
							{
								DTOSupplierOrderingTerm dto = (DTOSupplierOrderingTerm)aggPurchaseRequisitionsBySupplierProductSizeTable.getSelectedObject();
								SelectionCriteria sc = new SelectionCriteria();
								sc.addCondition("stockRoom", 1, new Long( ((StockRoom)cmbStockRoom.getSelectedItem()).getID()), 9);
								sc.addCondition("supplierOrderingTerms", 1, new Long( dto.getAggSupplierOrderingTermsID()), 9);
								aggPurchaseRequisitionsDetailTable.setAggSupplierOrderingTermsID(dto.getAggSupplierOrderingTermsID());
								aggPurchaseRequisitionsDetailTable.populate(sc);
								enableCreateUpdateBySystemUser(true);
							}
							else
							{
								aggPurchaseRequisitionsDetailTable.clearTable();
								enableCreateUpdateBySystemUser(false);
							}
						}
					});
		
		// Refresh is overridden to do nothing, so the detail table's contents come only from the
		// criteria set by the three aggregate selection listeners.
		aggPurchaseRequisitionsDetailTable = new PurchaseRequisitionsTable(this,false){
			@Override
			public void actionRefreshGrid() {
			}			
		};
		// The aggregated tab's Generate Purchase Orders button follows the selection in the detail
		// table.
		aggPurchaseRequisitionsDetailTable.getTable().getSelectionModel().addListSelectionListener(ev -> 
			btnGeneratePurchaseOrdersAggTab.setEnabled(aggPurchaseRequisitionsDetailTable.getSelectedObject() != null));
		aggPurchaseRequisitionsDetailTable.setAccessLevel(this.getAccessLevel());
		// Both current-user filters start cleared, so the detail table shows requisitions of every
		// user.
		aggPurchaseRequisitionsDetailTable.cbCreatedByCurrentUser.setSelected(false);
		aggPurchaseRequisitionsDetailTable.cbUpdatedByCurrentUsers.setSelected(false);
		aggPurchaseRequisitionsDetailTable.hideBtnSuppliers();
		enableCreateUpdateBySystemUser(false);
		// Returns an empty panel; jbInitAggregatePurchaseRequisitionPanel builds the panel that is
		// actually shown.
		return aggPanel;
	}

	/**
	 * Puts the supplier controls and the aggregation level back to their start state. It picks the
	 * product level when supplier models are off and the model level otherwise.
	 */
	protected void setDefaultAggregateValues()
	{
		cmbSupplier.setEnabled(false);
		cbAllSuppliers.setEnabled(false);
		if(useSupplierModels != 1)
		{
			rbAggregationLevel.getRBButton(1).setSelected(false);
			rbAggregationLevel.getRBButton(2).setSelected(true);
		}
		else
		{
			rbAggregationLevel.getRBButton(1).setSelected(true);
		}
	}

	protected void mapScreenToObject(PersistentObject po)
	{
	}

	public void setAccessLevel(int access)
	{
		// After the access level changes, the aggregate controls are reset to their defaults.
		super.setAccessLevel(access);
		setDefaultAggregateValues();
	}

	public void actionDestroy()
	{
		// Also disposes the generation and approval dialogs if they were ever opened, so they do
		// not outlive the screen.
		super.actionDestroy();
		if(this.dlgGeneratePurchaseRequisition != null)
		{
			this.dlgGeneratePurchaseRequisition.dispose();
		}
		if(this.dlgApprove != null)
		{
			this.dlgApprove.dispose();
		}
	}

	public void processFinished()
	{
  	// Clearing both flags makes populateTabs reload the visible tab with what the finished process
  	// produced. Any other tab reloads when it is next shown.
  	tabPopulatedPurchaseRequisition = false;
  	tabPopulatedPO = false;
  	populateTabs();
  	this.cmbStockRoom.setEnabled(true);
  }

	/**
	 * Turns both toolbars and the stock room combo on or off together; processStarted passes
	 * false.
	 */
	public void enableDisableControls(boolean b)
	{
		setEnabledBottomToolBarPR(b);
		setEnabledBottomToolBarPO(b);
		cmbStockRoom.setEnabled(b);
	}

	public void actionCmbStockRoom()
	{		
		// Work is done when either value is null or the IDs differ. For example, going from ID 5
		// to ID 5 skips everything except storing previousStockRoom.
		StockRoom newStockRoom = (StockRoom)cmbStockRoom.getSelectedItem();
		if (previousStockRoom == null || newStockRoom == null || 
			 	previousStockRoom.getID() != newStockRoom.getID())
		{			
			tabPopulatedPurchaseRequisition = false;
			tabPopulatedPO = false;			
			// Replenishment mode needs the stock room's allow-link flag to be 1 and the first tab
			// to be showing when the stock room changes. Otherwise the plain table is used.
			shouldShowQtyOnReplenishmentPO = (newStockRoom != null) ? (newStockRoom.getAllowLinkPreqToReplenishmentPO() == 1 && tabbedPanel.getSelectedIndex() == 0) : false;
			// populateTabs runs before the card switch, so the table that is about to be shown is
			// already filled from the new flag.
			populateTabs();
			CardLayout cl = (CardLayout) cardTablePanel.getLayout();
			if (shouldShowQtyOnReplenishmentPO) {				
				cl.show(cardTablePanel, PURCHASE_REQUISITIONS_REPLENISHMENT_TABLE);
			} else {
				cl.show(cardTablePanel, PURCHASE_REQUISITIONS_TABLE);
			}
			btnLinkToPOForReplenishment.setVisible(shouldShowQtyOnReplenishmentPO);
			// The alternative-supplier button is shown only for stock rooms whose
			// allow-alternative-supplier flag is 1.
			btnSelectAlternativeSupplier.setVisible(newStockRoom != null && newStockRoom.getAllowPreqAlternativeSupplier() == 1);
		}
		// Stored on every call, including null, so the next comparison uses the latest selection.
		previousStockRoom = newStockRoom;
	}

	public void populateTabs()
	{
		StockRoom selectedStockroom = (StockRoom) cmbStockRoom.getSelectedItem();
		// All three requisition tables receive the stock room on every call, whichever tab is
		// visible.
		purchaseRequisitionTable.setStockRoom(selectedStockroom);
		purchaseRequisitionReplenishmentTable.setStockRoom(selectedStockroom);
		this.aggPurchaseRequisitionsDetailTable.setStockRoom(selectedStockroom);
		// Dispatches on the tab index in the order the tabs were added in jbInit.
		switch (this.tabbedPanel.getSelectedIndex()) {
			case 0:
				purchaseRequisitionsTabSelected();
				break;
			case 1:
				aggregatedPREQTabSelected();
				break;
			case 2:
				poWaitingForApprovalTabSelected();
				break;					
			default:
				break;
		}
	}

	private void purchaseRequisitionsTabSelected() {
		// Reloads only on first display after a reset or when a refresh was forced; otherwise the
		// existing rows stay.
		if (!tabPopulatedPurchaseRequisition || shouldRefreshPREQTable)
		{
			populatePurchaseRequisitionsTable();
		}
		tabPopulatedPurchaseRequisition = true;
		shouldRefreshPREQTable = false;
		setEnabledBottomToolBarPR(true);
	}
	
	private void populatePurchaseRequisitionsTable() {		
		// Fills only the table that is currently active, shows its row counter and gives it focus.
		if (shouldShowQtyOnReplenishmentPO) {			
			purchaseRequisitionReplenishmentTable.populate((StockRoom) cmbStockRoom.getSelectedItem());
			purchaseRequisitionReplenishmentTable.displayCounter();
			purchaseRequisitionReplenishmentTable.requestFocus();
		} else {
			purchaseRequisitionTable.populate((StockRoom) cmbStockRoom.getSelectedItem());
			purchaseRequisitionTable.displayCounter();
			purchaseRequisitionTable.requestFocus();
		}
	}

	private void aggregatedPREQTabSelected() {
		// A stock room with ID above 0 enables the All-suppliers box. The supplier combo is then
		// enabled unless that box is ticked, and it is loaded with the stock room's suppliers only
		// while nothing is selected. This tab has no lazy flag and is rebuilt on every call.
		if (cmbStockRoom.getSelectedItem() != null && ((StockRoom) cmbStockRoom.getSelectedItem()).getID() > 0)
		{
			cmbSupplier.setEnabled(!cbAllSuppliers.isSelected());
			if(cmbSupplier.isEnabled() && cmbSupplier.getSelectedItem() == null)
			{
				cmbSupplier.refresh(((StockRoom) cmbStockRoom.getSelectedItem()).getID());
			}
			cbAllSuppliers.setEnabled(true);
		}
		else
		{
			cmbSupplier.setEnabled(false);
			cbAllSuppliers.setEnabled(false);
		}
		actionAggregationLevelSelection();
	}

	private void poWaitingForApprovalTabSelected() {
		// Unlike the requisition tab, this tab reloads only when its flag is cleared; there is no
		// forced-refresh flag.
		if (!tabPopulatedPO)
		{
			purchaseOrdersTable.populate((StockRoom) cmbStockRoom.getSelectedItem());
		}
		// The Add button needs access level 0 and a chosen stock room.
		purchaseOrdersTable.setEnabledAddButton(getAccessLevel() == 0 && (StockRoom) cmbStockRoom.getSelectedItem() != null);
		tabPopulatedPO = true;
		purchaseOrdersTable.displayCounter();
		setEnabledBottomToolBarPO(true);
	}
	
	protected JPanel createBottomToolBarPR() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		btnGeneratePurchaseRequisitions = new JABSButton(true);
		btnGeneratePurchaseRequisitions.setText(res.getString("btnGeneratePurchaseRequisitions"));
		btnGeneratePurchaseRequisitions.setABSText();
		btnGeneratePurchaseRequisitions.addActionListener(ev -> actionGeneratePurchaseRequisitions());
		
		btnGeneratePurchaseOrders = new JABSButton(true);
		btnGeneratePurchaseOrders.setText(res.getString("btnGeneratePurchaseOrders"));
		btnGeneratePurchaseOrders.setABSText();
		btnGeneratePurchaseOrders.addActionListener(ev -> actionProcessToPOForApproval());
		// The last three buttons start disabled and are turned on by setEnabledBottomToolBarPR
		// once rows are selected.
		btnGeneratePurchaseOrders.setEnabled(false);
		
		btnLinkToPOForReplenishment = new JABSButton(true);
		btnLinkToPOForReplenishment.setText(res.getString("btnLinkToPOForReplenishment"));
		btnLinkToPOForReplenishment.setABSText();
		btnLinkToPOForReplenishment.addActionListener(ev -> actionLinkToPOForReplenishment());
		btnLinkToPOForReplenishment.setEnabled(false);
		
		btnSelectAlternativeSupplier = new JABSButton(true);
		btnSelectAlternativeSupplier.setText(res.getString("btnSelectAlternativeSupplier"));
		btnSelectAlternativeSupplier.setABSText();
		btnSelectAlternativeSupplier.addActionListener(ev -> actionSelectAlternativeSupplier());
		btnSelectAlternativeSupplier.setEnabled(false);
		
		panel.add(btnGeneratePurchaseRequisitions);
		panel.add(btnGeneratePurchaseOrders);
		panel.add(btnLinkToPOForReplenishment);
		panel.add(btnSelectAlternativeSupplier);
		return panel;
	}

	protected JPanel createBottomToolBarPO() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		btnPrintPurchaseOrder = new JABSButton(true);
		btnPrintPurchaseOrder.setText(res.getString("btnPrintPurchaseOrder"));
		btnPrintPurchaseOrder.setABSText();
		btnPrintPurchaseOrder.addActionListener(ev -> actionPrintPurchaseOrders());
		
		btnApproveAndPrint = new JABSButton(true);
		btnApproveAndPrint.setText(res.getString("btnApproveAndPrint"));
		btnApproveAndPrint.setABSText();
		btnApproveAndPrint.addActionListener(ev -> actionApproveAndPrintPO());
		
		panel.add(btnPrintPurchaseOrder);
		panel.add(btnApproveAndPrint);
		return panel;
	}

	protected void setEnabledBottomToolBarPR(boolean enable)
	{
		boolean isStockRoomSelected = this.cmbStockRoom.getSelectedItem() != null;
		boolean isFullAccess = getAccessLevel() == 0;
		// Generating requisitions needs a stock room and access level 0. The three selection
		// buttons need rows selected in the active table, and purchaseRequisitionsSelected itself
		// returns false unless the access level is 0.
		btnGeneratePurchaseRequisitions.setEnabled(enable && isStockRoomSelected && isFullAccess);
		btnGeneratePurchaseOrders.setEnabled(enable && purchaseRequisitionsSelected());
		btnLinkToPOForReplenishment.setEnabled(enable && purchaseRequisitionsSelected());
		btnSelectAlternativeSupplier.setEnabled(enable && purchaseRequisitionsSelected());
		
		enableBtnSuppliers(enable);
	}
	
	/**
	 * Enables the Suppliers button of the active table only, based on that table's selection.
	 */
	protected void enableBtnSuppliers(boolean enable) {
		if (shouldShowQtyOnReplenishmentPO) {
			purchaseRequisitionReplenishmentTable.btnSuppliers.setEnabled(enable && purchaseRequisitionsReplenishmentTableSelected());
		} else {
			purchaseRequisitionTable.btnSuppliers.setEnabled(enable && purchaseRequisitionsSelected());
		}
	}
	
	protected boolean purchaseRequisitionsSelected() {
		if (shouldShowQtyOnReplenishmentPO) {
			return purchaseRequisitionsReplenishmentTableSelected();
		} else {
			return purchaseRequisitionsTableSelected();
		}
	}
	
	/**
	 * True only with access level 0 and at least one selected row in the replenishment table.
	 */
	protected boolean purchaseRequisitionsReplenishmentTableSelected() {
		if (getAccessLevel() != 0)
		{
			return false;
		}
		int[] selectedRows = purchaseRequisitionReplenishmentTable.getTable().getSelectedRows();
		if (selectedRows.length <= 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * True only with access level 0 and at least one selected row in the plain requisition table.
	 */
	protected boolean purchaseRequisitionsTableSelected() {
		if (getAccessLevel() != 0)
		{
			return false;
		}
		int[] selectedRows = purchaseRequisitionTable.getTable().getSelectedRows();
		if (selectedRows.length <= 0)
		{
			return false;
		}	
		return true;
	}

	protected void setEnabledBottomToolBarPO(boolean enable)
	{
		// Print needs one or more selected orders. Approve and print also needs a chosen stock
		// room and access level 0.
		boolean isStockRoomSelected = this.cmbStockRoom.getSelectedItem() != null;
		boolean isFullAccess = getAccessLevel() == 0;
		int noOfSelectedRowsPO = purchaseOrdersTable.getTable().getSelectedRows().length;
		btnPrintPurchaseOrder.setEnabled(enable && (noOfSelectedRowsPO >= 1));
		btnApproveAndPrint.setEnabled(enable && isStockRoomSelected && isFullAccess && (noOfSelectedRowsPO >= 1));
	}

/**
 * Method actionGeneratePurchaseRequisitions.
 */
	protected void actionGeneratePurchaseRequisitions()
	{
		try
		{
			// Any earlier generation dialog is disposed before a new one is built for the current
			// stock room.
			if(this.dlgGeneratePurchaseRequisition != null)
			{
				this.dlgGeneratePurchaseRequisition.dispose();
			}
			dlgGeneratePurchaseRequisition = new GeneratePurchaseRequisitionForm (getParentFrame(), this) {
				 // Cancelling the dialog re-enables the controls and reloads the active
				 // requisition table.
				 public void actionCancel(){
					super.actionCancel();
					JPurchaseRequisition.this.enableDisableControls(true);
					JPurchaseRequisition.this.populatePurchaseRequisitionsTable();
				 }
			};
			dlgGeneratePurchaseRequisition.setStockRoom((StockRoom) cmbStockRoom.getSelectedItem());
			dlgGeneratePurchaseRequisition.setVisible(true);
			// Controls are disabled once setVisible returns, and stay disabled until a cancel or
			// processFinished enables them again.
			processStarted();
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}
	}
	
	protected void actionProcessToPOForApproval() {
		// Generates from whichever requisition table is active.
		if (shouldShowQtyOnReplenishmentPO) {
			actionProcessToPOForApproval(purchaseRequisitionReplenishmentTable);
		} else {
			actionProcessToPOForApproval(purchaseRequisitionTable);
		}
	}

/**
 * Method actionProcessToPOForApproval.
 */
	protected void actionProcessToPOForApproval(JABSTablePanel requisitionsSourceTable)
	{
		// Steps: collect the selected requisitions and check each one's date against its supplier,
		// ask whether to combine, confirm default order priorities exist, generate orders on the
		// server, and optionally print and send them. Any failed check shows an error and returns
		// without generating.
		boolean combinePurchaseRequisitions = false;
		boolean validationResult = true;
		int[] selectedRows = requisitionsSourceTable.getTable().getSelectedRows();
		// With nothing selected it returns before the wait cursor or processStarted.
		if (selectedRows.length == 0)
		{
			return;
		}
		try
		{
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Ends any cell edit in progress before the row objects are read.
			requisitionsSourceTable.cancelEditing();
			// From here on the finally block re-enables the requisition toolbar and restores the
			// cursor on every exit path, including the early returns.
			processStarted();
			ArrayList<PurchaseRequisition> selectedPurchaseRequisitions = new ArrayList<PurchaseRequisition>();
			ArrayList<Integer> selectedPurchaseCategories = new ArrayList<Integer>();
			for (int i = 0; i < selectedRows.length; i++)
			{
				// Selected indexes refer to the view, which can be sorted, so each is converted to
				// a model row before the object is fetched.
				int row = requisitionsSourceTable.getTable().convertViewRowToModelRow(selectedRows[i]);
				PurchaseRequisition purchaseRequisition = (PurchaseRequisition)requisitionsSourceTable.getTableModel().getObjectAt(row);
				// Stops at the first requisition whose requested date is outside its supplier's
				// active period; the validator has already shown the message.
				if (!validatePurchaseRequisitionRequestedDate(purchaseRequisition.getRequestedDeliveryDate(), purchaseRequisition.getSupplier().getDateactive(), purchaseRequisition.getSupplier().getDateinactive())) {
					validationResult = false;
					break;
				}
				selectedPurchaseRequisitions.add(purchaseRequisition);
				// Collects distinct purchase categories in first-seen order. For example,
				// categories 3, 3, 5 give the list [3, 5].
				Integer purchaseCategory = purchaseRequisition.getPurchaseCategory();
				if (!selectedPurchaseCategories.contains(purchaseCategory))
				{
					selectedPurchaseCategories.add(purchaseCategory);
				}
			}
			if (validationResult)
			{	
				boolean differentSuppliers = areDifferentSuppliersSelected();
				// When all selected requisitions share one supplier, the first one's supplier is
				// shown in the dialog; otherwise null is passed and the dialog shows the
				// "multiple" text.
				int result = this.isAllowCombinePurchaseRequisitions(differentSuppliers ? null : 
					selectedPurchaseRequisitions.get(0).getSupplier());
				// A negative result means the user cancelled the dialog, so nothing is generated.
				if(result < 0)
				{
					return;
				}
				combinePurchaseRequisitions = (result > 0 ? true : false);
				
				String messageMissingOrderPriority = "";
				if (combinePurchaseRequisitions)
				{
					try
					{
						// Combined orders are checked only against the default priority of
						// category 1, whatever the selected categories are.
						OrderPriority priorityAll = ProxyAppServer.getInstance().getStockRoomMgr().getDefaultPriorityForPurchaseOrderCategory(1);
						if (priorityAll == null)
						{
							validationResult = false;
							messageMissingOrderPriority = messageMissingOrderPriority.concat(PurchaseRequisitionsTableModel.getCategory(1));
						}
					}
					catch (Exception e)
					{
						ExceptionHandler.handle(e);
					}
				}
				else
				{
					// Without combining, every distinct category needs a default order priority.
					// Missing ones are listed with a trailing comma each; for example, two missing
					// categories A and B give "A,B,".
					for (int i = 0; i < selectedPurchaseCategories.size(); i++)
					{
						try
						{
							int currentPurchaseCategory = selectedPurchaseCategories.get(i).intValue();
							OrderPriority priority = ProxyAppServer.getInstance().getStockRoomMgr().getDefaultPriorityForPurchaseOrderCategory(currentPurchaseCategory);
							if (priority == null)
							{
								validationResult = false;												
								messageMissingOrderPriority = messageMissingOrderPriority.concat(PurchaseRequisitionsTableModel.getCategory(currentPurchaseCategory));
								messageMissingOrderPriority = messageMissingOrderPriority.concat(",");
							}
						}
						catch (Exception e)
						{
							ExceptionHandler.handle(e);
						}
					}					
				}
				if (!validationResult)
				{												
					// The collected category names are added after the fixed message and shown in
					// one error dialog.
					messageMissingOrderPriority = res.getString("msgOrderPriorityMissing") + messageMissingOrderPriority;
					JOptionPane.showMessageDialog(this, messageMissingOrderPriority, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				}
			}
			if (!validationResult)
			{
				return;
			}
			// Starts as an empty list, so when generation is cancelled or fails the automatic
			// print-and-send step below is skipped.
			ArrayList<PurchaseOrderHeader> result = new ArrayList<PurchaseOrderHeader>();
			try
			{
				// The combine flag is passed with the whole selection; the server decides how the
				// requisitions become purchase order headers.
				result = ProxyAppServer.getInstance().getStockRoomMgr().generatePurchaseOrdersFromPRequisions(
						selectedPurchaseRequisitions,												
						combinePurchaseRequisitions);
			}
			catch (ProcessCancelledException pce)
			{												
			}
			catch (Exception ex)
			{												
				ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_generate"));
			}
			// With AUTOMPROCINTPO equal to 2, every new order is previewed for printing without
			// work orders and then sent on a background SendPurchaseOrdersThread.
			if(automProcIntPO == 2 && !result.isEmpty())
			 {
				 ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
				 for (PurchaseOrderHeader poh : result) {
					 parameters.add(new ReportParam(poh.getID()));					 
				 }
				 this.actionPrintPurchaseOrders(parameters, false);
				 new SendPurchaseOrdersThread(result, false, false).start();
			 }
			
			JOptionPane.showMessageDialog(this, res.getString("msgSucceededProcess"));
			// Clears both lazy flags and reloads the visible tab, so generated requisitions and
			// orders show up.
			processFinished();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannotProcess"));
			// On an unexpected error the controls disabled by processStarted are enabled again.
			enableDisableControls(true);
		}
		finally
		{
			setEnabledBottomToolBarPR(true);
			setCursor(Cursor.getDefaultCursor());
		}
	}

/**
 * Method actionPrintPurchaseOrders.
 */
	protected void actionPrintPurchaseOrders()
	{
		// Work orders are offered when at least one selected order has an origin other than 2, the
		// server confirms that work orders exist, and the user agrees.
		boolean printWorkOrders = false;
		if(purchaseOrdersTable.getTable().getSelectedRowCount() <=0)
		{
			return;
		}
		
		int[] selectedRows = purchaseOrdersTable.getTable().getSelectedRows();
		ReportParam rp = null;
		ArrayList parameters = new ArrayList();
		ArrayList<Long> allPOs = new ArrayList<Long>();		
		for (int i = 0; i < selectedRows.length; i++)
		{
		  	int row = purchaseOrdersTable.getTable().convertViewRowToModelRow(selectedRows[i]);
		  	long pohID = purchaseOrdersTable.getTableModel().getRowID(row);
		  	int type = -1;

    	try {
    		// Finds the Origin column by its header text. Any failure to read it leaves type at
    		// -1, which counts as an origin other than 2.
    		byte col = (byte) purchaseOrdersTable.getTableModel().findColumn(res2.getString("Origin"));
    		Integer val = (Integer)purchaseOrdersTable.getTableModel().getValueAt(row, col);
    		type = val.intValue();    				    		
    	} catch(Exception ex) {    		
    		System.out.println(ex.getMessage());
    	}
		  	if(type != 2) printWorkOrders = true;    		
		  	allPOs.add(new Long(pohID));

		  	rp = new ReportParam(pohID);
		  	parameters.add(rp);
		}
		try {
			// The server check can only turn the flag off; if the check itself fails, the flag
			// keeps its earlier value.
			printWorkOrders = printWorkOrders && ProxyAppServer.getInstance().getContractMgr().existsWOsForPurchaseOrderHeaders(allPOs);
		} catch(Exception e) {
			ExceptionHandler.handle(e);
		}
		if(printWorkOrders) {
		 	// The question is asked only when work orders could actually be printed; the answer
		 	// decides the report parameter.
		 	int ret = JOptionPane.showConfirmDialog(this, res.getString("msgPrintWorkOrders"), 
						res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);			
		 	printWorkOrders = (ret == JOptionPane.YES_OPTION) ? true : false;			 
		 }
		actionPrintPurchaseOrders(parameters, printWorkOrders);
	}
	
	public void actionPrintPurchaseOrders(ArrayList parameters, boolean printWorkOrders)
	{
		try {
			ReportEngineNew ren = new ReportEngineNew("PurchaseOrder.rpt");		
			Language language = null;
			// Uses the user's current language when it translates descriptions, otherwise the
			// plant's language. It is then reloaded from the server by ID before its code is read.
			if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else { 
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}
			language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);			
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
			ren.setParameter("{?PARAM_SHOW_WORKORDER}", String.valueOf(printWorkOrders));
			// send parameters to print
		 	long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
		 	ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		 	PrintingEngineManager.getInstance().printPreview(ren);
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

/**
 * Method actionApproveAndPrintPO.
 */
	protected void actionApproveAndPrintPO()
	{
		try	{
			// Does nothing when the table is empty or no row is selected.
			if(purchaseOrdersTable.getTableModel().getDataArray() != null && purchaseOrdersTable.getTableModel().getDataArray().size() > 0)
    	{
    		int[] selectedRows = purchaseOrdersTable.getTable().getSelectedRows();
    		if (selectedRows.length <= 0)
    		{
    			return;
    		}
    		ArrayList<PurchaseOrderHeader> purchaseOrderHeaderList = new ArrayList<PurchaseOrderHeader>();
    		for (int i = 0; i < selectedRows.length; i++)
    		{
    			int row = purchaseOrdersTable.getTable().convertViewRowToModelRow(selectedRows[i]);
    			// Each row is an ArrayList of column values: index 1 holds the supplier number as
    			// a Long and index 2 the supplier name.
    			ArrayList pohAsArrayList = (ArrayList)purchaseOrdersTable.getTableModel().getObjectAt(row);
        	// A light header is built from the row and then completed with the stockroom, priority
        	// and currency of the full header loaded from the server.
        	PurchaseOrderHeader purchaseOrderHeader = new PurchaseOrderHeader(purchaseOrdersTable.getTableModel().getRowID(row));
		    // column 17 of the row holds the order amount
        	purchaseOrderHeader.setOrderAmount(((ABSDouble)pohAsArrayList.get(17)).getValue());
        	purchaseOrderHeader.setSupplier(new Supplier());
        	purchaseOrderHeader.getSupplier().setSupplierNumber(((Long)pohAsArrayList.get(1)).intValue());
        	purchaseOrderHeader.getSupplier().setName((String)pohAsArrayList.get(2));

        	PurchaseOrderHeader poFilled = (PurchaseOrderHeader)ProxyAppServer.getInstance().getGarmentMgr().genericLoad(purchaseOrderHeader.getID(), PurchaseOrderHeader.class);
        	purchaseOrderHeader.setSupplyingStockroom(poFilled.getSupplyingStockroom());
        	purchaseOrderHeader.setOrderPriority(poFilled.getOrderPriority());
        	purchaseOrderHeader.setCurrency(poFilled.getCurrency());
        	purchaseOrderHeader.setOrderPriority(poFilled.getOrderPriority());
        	// Any approval dialog still open from earlier is disposed before a new list is shown.
        	if(this.dlgApprove != null)
        	{
        		this.dlgApprove.dispose();
        	}
        	purchaseOrderHeader.setStockRoom((StockRoom)cmbStockRoom.getSelectedItem());
		    // check if the supplier is active
        	try
        	{
        		// The first order with an inactive supplier ends the whole action with a warning
        		// and no dialog. If the check itself fails, it is only logged and the order stays
        		// in the list.
        		boolean isSupplierInactive = ProxyAppServer.getInstance().getGarmentMgr().isSupplierInactive(purchaseOrderHeader.getID());
        		if(isSupplierInactive)
        		{
        	    JOptionPane.showMessageDialog(this, res.getString("msgSupplierNotActive"), res.getString("msgError"), JOptionPane.WARNING_MESSAGE);
        	    return;
        		}
        	}
        	catch(Exception e)
        	{
        		ExceptionHandler.handleWithLogOnly(e, "");
        	}
        	purchaseOrderHeaderList.add(purchaseOrderHeader);
    		}
    		
    		// check for purchase order lines without tax codes
    		if( hasFININTERFACEPOS && purchaseOrderHeaderList!=null && purchaseOrderHeaderList.size() > 0 ) {
    			try {
    				// With the FININTERFACEPOS module, orders that have lines without tax codes
    				// block approval. For example, IDs 12 and 40 build ",12,40", and replaceFirst
    				// turns the leading comma into a space, giving " 12,40" after the message.
    				ArrayList<Long> pohList = ProxyAppServer.getInstance().getGarmentMgr().checkIfExistsPOLWithoutTaxCodes(purchaseOrderHeaderList);
    				StringBuilder pohString = new StringBuilder("");
    				if( pohList != null && pohList.isEmpty()==false ) {
    					for( Long po : pohList ) {
    						pohString.append(","+po);
    					}
    					JOptionPane.showMessageDialog(this, res.getString("msgNotApproveOrder")+": "+pohString.toString().replaceFirst(","," "), res.getString("msgError"), JOptionPane.WARNING_MESSAGE);
    					return;
    				}
    			} catch(Exception e) {
    				ExceptionHandler.handle(e);
    			}
    		}
    		// Opens the approval dialog for the checked headers and disables the screen's controls
    		// until the process reports back.
    		dlgApprove = new ApproveOrderHeaderForm(getParentFrame(),this, purchaseOrderHeaderList);
	  dlgApprove.setVisible(true);
	  processStarted();
    	}
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}
	}
	
	protected void actionPrintPurchaseOrder(PurchaseOrderHeader poh, boolean printMessage)
	{
		boolean printWorkOrders = false;
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		ArrayList<Long>allPOs = new ArrayList<Long>();
	  long pohID = poh.getID();		 
	  allPOs.add(new Long(pohID));
	  ReportParam rp = new ReportParam(pohID);
	  parameters.add(rp);
	  // Work orders are possible only for an origin other than 2, and only if the server finds
	  // some for this order.
	  if(poh.getOrigin() != 2)
	  {
	  	printWorkOrders = true;
	  }
 	  try {
 	  	printWorkOrders = printWorkOrders && ProxyAppServer.getInstance().getContractMgr().existsWOsForPurchaseOrderHeaders(allPOs);
 	  } catch(Exception e) {
 	  	ExceptionHandler.handle(e);
 	  }
 	  
 	  // With printMessage true, the question is skipped and work orders are printed whenever they
 	  // exist.
 	  if(printWorkOrders && !printMessage) {
 	  	int ret = JOptionPane.showConfirmDialog(this, res.getString("msgPrintWorkOrders"), 
 	  				res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);			
 	  	printWorkOrders = (ret == JOptionPane.YES_OPTION) ? true : false;			 
 	  }
 	  actionPrintPurchaseOrders(parameters, printWorkOrders);
	}
	
	private void actionLinkToPOForReplenishment() {
		// Stops with an error message when any selected requisition belongs to another user and
		// the current user may not override.
		if (!userAllowedToModifyPREQ())
		{
			return;
		}
		List<PurchaseRequisition> purchaseRequisitions = getSelectedPurchaseRequisitions();	
		try {
			// Linking runs on a LinkPREQThread with its own progress dialog, so the screen is not
			// blocked while the server works.
			new LinkPREQThread(purchaseRequisitions).start();
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, res.getString("msgError"));
		}
	}
	
	protected boolean userAllowedToModifyPREQ() {
		List<PurchaseRequisition> purchaseRequisitions = getSelectedPurchaseRequisitions();		
		// Every selected requisition must have been created by the current user unless the user's
		// override flag is nonzero. The first failing one shows the message, and an empty
		// selection returns true.
		for (PurchaseRequisition pr : purchaseRequisitions)
		{
			SysUserProfile currentUser = getCurrentUser();
			if (pr.getCreationUser() != currentUser.getID() && currentUser.getOverridePreqOtherUsers() == 0) 
			{
				JOptionPane.showMessageDialog(this, res.getString("msgDifferentUserCannotChangePREQ"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	private SysUserProfile getCurrentUser() {
		SysUserProfile currentUser;
		// Reads the user from the active table, following the same flag as the other selection
		// helpers.
		if (shouldShowQtyOnReplenishmentPO) {
			currentUser = purchaseRequisitionReplenishmentTable.getCurrentUser();		
		} else {
			currentUser = purchaseRequisitionTable.getCurrentUser();
		}
		return currentUser;
	}

	public void actionAggregationLevelSelection()
	{
		// All four tables are cleared first, so a level whose populate condition fails shows empty
		// tables.
		aggPurchaseRequisitionsBySupplierModelTable.clearTable();
		aggPurchaseRequisitionsBySupplierProductTable.clearTable();
		aggPurchaseRequisitionsBySupplierProductSizeTable.clearTable();
		aggPurchaseRequisitionsDetailTable.clearTable();
		// The values 1, 2 and 3 are those defined in AggregationLevelRBBtnGroup; any other value
		// leaves the tables empty.
		switch (rbAggregationLevel.getSelectedValue())
		{
			case 1:
				actionSupplierModelLevelSelection();
				break;
			case 2:
				actionSupplierProductSelection();
				break;
			case 3:
				actionSupplierProductSizeSelection();
				break;
			default:
			break;
		}
	}

	private void actionSupplierModelLevelSelection()
	{
		// IDs stay -1 when nothing is chosen. The table is filled only for a chosen supplier with
		// ID above 0, or with All suppliers ticked, in which case the supplier ID passed is
		// usually -1 because the combo is cleared.
		long stockRoomID = -1;
		long supplierID = -1;
		aggPurchaseRequisitionsBySupplierModelTable.setVisible(true);
		aggPurchaseRequisitionsBySupplierProductTable.setVisible(false);
		aggPurchaseRequisitionsBySupplierProductSizeTable.setVisible(false);
		if(this.cmbStockRoom.getSelectedItem() != null)
		{
			stockRoomID = ((StockRoom)this.cmbStockRoom.getSelectedItem()).getID();
		}
		if(this.cmbSupplier.getSelectedItem() != null)
		{
			supplierID = ((Supplier)this.cmbSupplier.getSelectedItem()).getID();
		}
		if(supplierID >0 || cbAllSuppliers.isSelected())
		{
			aggPurchaseRequisitionsBySupplierModelTable.populate(stockRoomID, supplierID);
		}
	}

	private void actionSupplierProductSelection()
	{
		long stockRoomID = -1;
		long supplierID = -1;
		// Same rules as the model level, but only the supplier-product table is shown and filled.
		aggPurchaseRequisitionsBySupplierProductTable.setVisible(true);
		aggPurchaseRequisitionsBySupplierModelTable.setVisible(false);	
		aggPurchaseRequisitionsBySupplierProductSizeTable.setVisible(false);
		if(this.cmbStockRoom.getSelectedItem() != null)
		{
			stockRoomID = ((StockRoom)this.cmbStockRoom.getSelectedItem()).getID();
		}
		if(this.cmbSupplier.getSelectedItem() != null)
		{
			supplierID = ((Supplier)this.cmbSupplier.getSelectedItem()).getID();
		}
		if(supplierID >0 || cbAllSuppliers.isSelected())
		{
			aggPurchaseRequisitionsBySupplierProductTable.populate(stockRoomID, supplierID);
		}
	}
	
	private void actionSupplierProductSizeSelection()
	{
		long stockRoomID = -1;
		long supplierID = -1;
		// Same rules again, for the supplier-product-size table.
		aggPurchaseRequisitionsBySupplierProductSizeTable.setVisible(true);
		aggPurchaseRequisitionsBySupplierModelTable.setVisible(false);
		aggPurchaseRequisitionsBySupplierProductTable.setVisible(false);
		if(this.cmbStockRoom.getSelectedItem() != null)
		{
			stockRoomID = ((StockRoom)this.cmbStockRoom.getSelectedItem()).getID();
		}
		if(this.cmbSupplier.getSelectedItem() != null)
		{
			supplierID = ((Supplier)this.cmbSupplier.getSelectedItem()).getID();
		}
		if(supplierID >0 || cbAllSuppliers.isSelected())
		{
			aggPurchaseRequisitionsBySupplierProductSizeTable.populate(stockRoomID, supplierID);
		}
	}
	private void actionAllSuppliers()
	{
		// Ticking All suppliers disables and clears the supplier combo. Unticking reloads the
		// combo for a stock room with ID above 0, or clears the aggregate tables when there is
		// none. Either way the aggregation is then rebuilt.
		if(cbAllSuppliers.isSelected())
		{
			cmbSupplier.setEnabled(false);
			cmbSupplier.setSelectedNullItem();
		}
		else
		{
			if(this.cmbStockRoom.getSelectedItem() != null && ((StockRoom)this.cmbStockRoom.getSelectedItem()).getID() > 0)
			{
				cmbSupplier.refresh(((StockRoom)this.cmbStockRoom.getSelectedItem()).getID());			
			}
			else
			{
				aggPurchaseRequisitionsBySupplierModelTable.clearTable();
				aggPurchaseRequisitionsBySupplierProductTable.clearTable();
				aggPurchaseRequisitionsBySupplierProductSizeTable.clearTable();
			}
			cmbSupplier.setEnabled(true);
		}
		actionAggregationLevelSelection();
	}

	/**
	 * compares the PR requested delivery date with supplier date active and date inactive
	 * @param prRequestedDate
	 * @param supplierDateActive
	 * @param supplierDateInactive
	 * @return <code>true</code> if the requested date lies within the supplier's active period
	 */
	private boolean validatePurchaseRequisitionRequestedDate(Date prRequestedDate, Date supplierDateActive, Date supplierDateInactive) 
	{
		// The active date is inclusive and the inactive date exclusive: a requested date equal to
		// the active date passes, while one equal to the inactive date fails.
		if ((ABSUtil.compareSQLDates(supplierDateActive, prRequestedDate) <= 0) 
				&& (ABSUtil.compareSQLDates(supplierDateInactive, prRequestedDate) > 0))
		{
			return true;
		}
		// The message is shown here, so callers only need to stop on false.
		JOptionPane.showMessageDialog(this, res.getString("msgSupplierInactive"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		return false;
	}	

	private ABSGridBagPanel panelCombinePROnCategory()
	{
		// Builds the same supplier field and two-option layout as the dialog in
		// isAllowCombinePurchaseRequisitions.
		ABSGridBagPanel panel = new ABSGridBagPanel();
		JLabel lblSupplier1 = new JLabel();
		lblSupplier1.setText(res.getString("lblSupplier"));
		JABSRedisplayField txtSupplier = new JABSRedisplayField();
		lblSupplier1.setLabelFor(txtSupplier);
		JLabel lblCombPurchaseRequisitions = new JLabel();
		lblCombPurchaseRequisitions.setText(res.getString("lblCombPurchaseRequisitions"));
		ABSRBBtnGroup rbCombPurchaseRequisition = new CombPurchaseRequisitionRBBtnGroup().createABSRBBtnGroup();
		int line = 1;
		panel.addComponent(lblSupplier1, line, 1);
		panel.addFilledComponent(txtSupplier, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(lblCombPurchaseRequisitions, line++, 2, 1, 1);
		panel.addComponent(rbCombPurchaseRequisition.getRBButton(1), line++, 1, 3, 1);
		panel.addComponent(rbCombPurchaseRequisition.getRBButton(2), line++, 1, 3, 1);
		return panel;
	}
	
	/**
	 * Option value 1 means do not combine across categories and value 2 means combine; button 2 is
	 * the one read as the combine choice.
	 */
	private class CombPurchaseRequisitionRBBtnGroup extends ABSRBBtnGroupModel {

		CombPurchaseRequisitionRBBtnGroup() {
			int i = 0;
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[i] = 1;
			optionText[i] = res.getString("rbNoCombinationCategoryAllowed");
			i++;
			optionValues[i] = 2;
			optionText[i] = res.getString("rbAllowCombinationOnCategory");
			i++;
		}

	}
	/**
	 * Purpose: this class is used to build the radiobutton group 
	 * that selects the aggregation level of the purchase requisitions
	 *
	 */
	private class AggregationLevelRBBtnGroup extends ABSRBBtnGroupModel {

		AggregationLevelRBBtnGroup() {

			int i = 0;
			optionValues = new int[3];
			optionText = new String[3];
			optionValues[i] = 1;
			optionText[i] = res.getString("rbSupplierModel");
			i++;
			optionValues[i] = 2;
			optionText[i] = res.getString("rbSupplierProduct");
			i++;
			optionValues[i] = 3;
			optionText[i] = res.getString("rbSupplierProductSize");
			i++;
		}
	}

	/**
	 * Called when a dialog or process begins; it disables both toolbars and the stock room combo
	 * until processFinished or a cancel enables them.
	 */
	public void processStarted()
	{
		enableDisableControls(false);
	}

	private int isAllowCombinePurchaseRequisitions(Supplier supplier)
	{
		// Returns -1 when the dialog is cancelled or closed, 1 when the combine option is chosen,
		// and 0 otherwise.
		int combinePurchaseRequisitions = -1;
		ABSGridBagPanel panel = new ABSGridBagPanel();
		JLabel lblSupplier1 = new JLabel();
		lblSupplier1.setText(res.getString("lblSupplier"));
		JABSRedisplayField txtSupplier = new JABSRedisplayField();
		lblSupplier1.setLabelFor(txtSupplier);
		JLabel lblCombPurchaseRequisitions = new JLabel();
		lblCombPurchaseRequisitions.setText(res.getString("lblCombPurchaseRequisitions"));
		ABSRBBtnGroup rbCombPurchaseRequisition = new CombPurchaseRequisitionRBBtnGroup().createABSRBBtnGroup();
		int line = 1;
		panel.addComponent(lblSupplier1, line, 1);
		panel.addFilledComponent(txtSupplier, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
		panel.addComponent(lblCombPurchaseRequisitions, line++, 2, 1, 1);
		panel.addComponent(rbCombPurchaseRequisition.getRBButton(1), line++, 1, 3, 1);
		panel.addComponent(rbCombPurchaseRequisition.getRBButton(2), line++, 1, 3, 1);
		// A setting of 0 preselects "no combination"; any other value preselects combining.
		if(allowCombPurchaseCategory == 0)
		{
			rbCombPurchaseRequisition.getRBButton(1).setSelected(true);
		}
		else
		{
			rbCombPurchaseRequisition.getRBButton(2).setSelected(true);
		}
		// When the setting is not in its default state, the choice is locked to the configured
		// value.
		if( !this.isAllowCombPurchaseCategoryDefault )
		{
			rbCombPurchaseRequisition.setEnabled(false);
		}
		if( supplier != null )
		{
			txtSupplier.setText(String.valueOf(supplier.getSupplierNumber()), supplier.getName());
		}
		else
		{
			txtSupplier.setText(res.getString("multiple"));
		}
		// With no parent component, the option dialog is not tied to this screen's window.
		int result = JOptionPane.showOptionDialog(null,
						panel,
						res.getString("titleProcessToPurchaseOrder"),
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null, null, null);
			
		if (result == JOptionPane.OK_OPTION)
		{
			combinePurchaseRequisitions = rbCombPurchaseRequisition.getRBButton(2).isSelected() ? 1 : 0;
		}
		return combinePurchaseRequisitions;
	}

	/**
	 * Tells whether 2 different suppliers are selected in the table or all the selected prequisitions have
	 * the same supplier
	 * @return <code>true</code> if different suppliers are selected, <code>false</code> otherwise
	 */
	private boolean areDifferentSuppliersSelected()
	{
		// Compares supplier IDs with the first one seen. For example, IDs 7, 7, 9 return true at
		// the third requisition, while 7, 7 returns false; an empty selection also returns false.
		boolean differentSuppliers = false;
		long previousSupplierID = -1;
		List<PurchaseRequisition> selectedPurchaseRequisitions = getSelectedPurchaseRequisitions();
		for (PurchaseRequisition pr : selectedPurchaseRequisitions)
		{
			if (previousSupplierID > 0 && previousSupplierID != pr.getSupplier().getID())
			{
				differentSuppliers = true;
				break;
			}
			else
			{
				previousSupplierID = pr.getSupplier().getID();
			}
		}
		return differentSuppliers;
	}

	private void enableCreateUpdateBySystemUser(boolean b)
	{
		// Enables or disables the detail table's created-by and updated-by current-user filter
		// boxes together.
		aggPurchaseRequisitionsDetailTable.cbCreatedByCurrentUser.setEnabled( b );
		aggPurchaseRequisitionsDetailTable.cbUpdatedByCurrentUsers.setEnabled( b );
	}
	
	protected JPanel createBottomToolBarAggPR()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		// Generates orders from the rows selected in the aggregated tab's detail table and stays
		// disabled until one is selected.
		btnGeneratePurchaseOrdersAggTab = new JABSButton(true);
		btnGeneratePurchaseOrdersAggTab.setText(res.getString("btnGeneratePurchaseOrders"));
		btnGeneratePurchaseOrdersAggTab.setABSText();
		btnGeneratePurchaseOrdersAggTab.addActionListener(
			new ActionListener()
			{				
				public void actionPerformed(ActionEvent e)
				{
					actionProcessToPOForApproval(aggPurchaseRequisitionsDetailTable);
				}
			});
		btnGeneratePurchaseOrdersAggTab.setEnabled(false);

		panel.add(btnGeneratePurchaseOrdersAggTab);
		return panel;
	}

	public JTabbedPane getTabbedPanel() {
		return tabbedPanel;
	}
	
	/**
	 * The constructor runs on the caller's thread: it shows a progress dialog, registers the
	 * screen as its process listener, and starts a CallbackThread that feeds the dialog from a
	 * callback object keyed by this thread's hash code. run then performs the server call.
	 */
	private class LinkPREQThread extends Thread {
		
		/**
		 * A separate bundle field, so the thread's messages do not depend on the screen's res
		 * field.
		 */
		ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
		
		private List<PurchaseRequisition> purchaseRequisitions;
		private JGenerationProgress progressDlg;
			
	  LinkPREQThread(List<PurchaseRequisition> purchaseRequisitions) throws RemoteException {		
	  	progressDlg = new JGenerationProgress(res.getString("titleLinkPreqToReplenishmentPO"), false, true, true);
	  	progressDlg.setSize(600, 300);
	  	progressDlg.setVisible(true);
	  	progressDlg.addABSProcessListener(JPurchaseRequisition.this);
	  	this.purchaseRequisitions = purchaseRequisitions;
	  	CallbackObject callbackObj = new CallbackObject(String.valueOf(this.hashCode()));
				progressDlg.setCallbackObject(callbackObj);
				CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
				callbackThread.start();
	  }
	  
	  public void run() {		
			try {
				// The callback object lets the server report progress to the dialog. A
				// cancellation is ignored, and any other error closes the dialog and shows a
				// message.
				ProxyAppServer.getInstance().getStockRoomMgr().linkPurchaseRequisitionsToReplenishmentPO(progressDlg.getCallbackObject(), this.purchaseRequisitions);
			} catch (ProcessCancelledException ex) {
			    //do nothing
			} catch (Exception ex) {
			 progressDlg.dispose();	
			 ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_generate"));
			} catch (Throwable thr) {
			 progressDlg.dispose();
			 ExceptionHandler.handleWithDialog(thr, res.getString("msgCannot_generate"));
			}
		}
	}
	
	/**
	 * Kept so an earlier alternative-supplier dialog can be disposed before a new one opens.
	 */
	private SelectPurchaseRequisitionAlternativeSupplierForm selectAlternativeSupplierDlg;
	
	private void actionSelectAlternativeSupplier() {
		if (!userAllowedToModifyPREQ())
		{
			return;
		}
		List<PurchaseRequisition> purchaseRequisitions = getSelectedPurchaseRequisitions();		
		try {
			// Builds a fresh dialog for the selected requisitions and stock room, loads its
			// suppliers and sizes it before showing it. A cancel re-enables the screen's controls.
			if(this.selectAlternativeSupplierDlg != null)
			{
				this.selectAlternativeSupplierDlg.dispose();
			}
			selectAlternativeSupplierDlg = new SelectPurchaseRequisitionAlternativeSupplierForm (getParentFrame(), this) {
				public void actionCancel(){
					super.actionCancel();
					JPurchaseRequisition.this.enableDisableControls(true);
				}
			};
			selectAlternativeSupplierDlg.setStockroom((StockRoom) cmbStockRoom.getSelectedItem());
			selectAlternativeSupplierDlg.setPurchaseRequisitions(purchaseRequisitions);
			selectAlternativeSupplierDlg.refreshSupplier();
			selectAlternativeSupplierDlg.pack();
			selectAlternativeSupplierDlg.setVisible(true);
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}
	}
	
	private List<PurchaseRequisition> getSelectedPurchaseRequisitions() {
		// Returns the selection of whichever requisition table is active.
		if (shouldShowQtyOnReplenishmentPO) {
			return getSelectedFromPurchaseRequisitionReplenishmentTable();
		} else {
			return getSelectedFromPurchaseRequisitionTable();
		}
	}
	
	private List<PurchaseRequisition> getSelectedFromPurchaseRequisitionTable() {
		List<PurchaseRequisition> purchaseRequisitions = new ArrayList<PurchaseRequisition>();
		int[] selected = purchaseRequisitionTable.getTable().getSelectedRows();
		// Converts each view row to a model row before fetching, so sorting does not pick the
		// wrong requisition.
		for (int i = 0; i < selected.length; i++) {
			PurchaseRequisition pr = (PurchaseRequisition) purchaseRequisitionTable.getTableModel().getObjectAt(purchaseRequisitionTable.getTable().convertViewRowToModelRow(selected[i]));
			purchaseRequisitions.add(pr);
		}
		return purchaseRequisitions;
	}
	
	private List<PurchaseRequisition> getSelectedFromPurchaseRequisitionReplenishmentTable() {
		List<PurchaseRequisition> purchaseRequisitions = new ArrayList<PurchaseRequisition>();
		int[] selected = purchaseRequisitionReplenishmentTable.getTable().getSelectedRows();
		for (int i = 0; i < selected.length; i++) {
			PurchaseRequisition pr = (PurchaseRequisition) purchaseRequisitionReplenishmentTable.getTableModel().getObjectAt(purchaseRequisitionReplenishmentTable.getTable().convertViewRowToModelRow(selected[i]));
			purchaseRequisitions.add(pr);
		}
		return purchaseRequisitions;
	}
}
