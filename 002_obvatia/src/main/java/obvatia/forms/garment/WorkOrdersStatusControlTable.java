package obvatia.forms.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.PlantDepartment;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table panel listing work orders for the work order status control.
 */
public class WorkOrdersStatusControlTable extends JABSTablePanel implements ListSelectionListener, IWorkOrderIssuerParentTable {
	transient ABSResourceBundle res;  
	transient ABSResourceBundle res2 = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	String callingDlg = "WorkOrderStatusControl";

	JABSButton btnMarkAll;
	JABSButton btnUnMarkAll;
	JABSButton btnExportToAxapta;
	JABSButton btnPickOrder;
	JABSButton btnWorkOrder;
	JABSButton btnGarmentPickList;
	JABSButton btnLabels;
	JABSButton btnEmblemPickList;
	JABSButton btnCancelled;
	JABSButton btnPriority;
	JABSButton btnShowPO;
	JABSButton btnIssue;
	JABSButton btnDetAvailability;
	JABSButton btnRecalculate;
	protected JABSButton btnPrintContainerSticker;

	private static final int ISSUE_DIALOG_GARMENTS_DIRECT = 0;
	private static final int ISSUE_DIALOG_GARMENTS_STOCK = 1;
	private static final int ISSUE_DIALOG_POOL_DIRECT = 2;
	private static final int ISSUE_DIALOG_POOL_STOCK = 3;
	private static final int ISSUE_DIALOG_SALES = 4;
	private static final int ISSUE_DIALOG_STOCK_DELIVERY = 5;
	private static final int ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM = 6;
	private static final int ISSUE_DIALOG_ISSUE_ITEMS_SDO = 7;

	private static final int RECALC_RESERVATIONS_ALLOWED_NO = 0;
	private static final int RECALC_RESERVATIONS_ALLOWED_YES = 1;

	private Status statusCompleted;
	private Status statusNew;
	private Status statusCanceled;
	private Status statusInProgress;
	private Status statusInProgressWithPriority;
	private Status statusPicked;

	private boolean useApparelInterface;

	PurchaseOrdersPerWorkOrderDialog purchaseOrdersDialog;

	private boolean isPrinterDefinedPerWorkStation;
	ArrayList selected;

	boolean refreshAll = false;
	int linesToRefresh = 0;

	public boolean useAxaptaWorkOrder;
	public boolean hasPrintPickOrder;
	public boolean hasPOSPLIT;

	public JABSOptionsComboBox cmbDateSelection;
	public JLabel lblDateSelection;

	public JLabel lblDateFrom;
	public JABSDateField txtDateFrom;
	public JABSDateField txtDateTo;

	private boolean custTable;
	private boolean poolTable;

	public JABSCustomerSearchField srfCustomer;

	public JLabel lblTo;

	public JLabel lblCustomer;

	SelectionCriteria saveSelectionCriteria;

	int updateWOPrinted;

	// previous search criteria
	private boolean bstatusNew;
	private boolean bstatusInProgress;
	private boolean bstatusInProgressWithPriority;
	private boolean bstatusCompleted;
	private boolean bstatusCancelled;
	private PlantDepartment pld;
	private StockRoom sr;
	private Date dateFrom;
	private Date dateTo;
	private int dateSelection;
	private Customer customer;

	private int saveRowSelected = 0;

	private boolean hasLeanliftModule = false;
	protected boolean hasKARDEXSHUTTLE = false;
	private int exportToIssueFromWO2Kardex;

	public java.sql.Date currentDate;

	boolean stockDelTable;

	private boolean useWorkOrderPicking;
	private int recalcReservationsAllowed;
	private boolean registerPickingFromStock = false;
	private int workOrderPrintViaWOSC;
	private int workOrderAccessRights = -1;
	private int availabilityCalculation;

	public JLabel lblRanking;
	public JABSRedisplayField txtRanking;

	private byte retrieveDataOption = 0;
	private byte lastRetrieveDataOption = 0;

	private boolean isAMM = false;
	private boolean isLST = false;
	private boolean isBDE = false;

	private transient WorkOrderIssuer workOrderIssuer = new WorkOrderIssuer(this, this);

	private SetOrderPriorityDialog dlgChangeOrderPriority = null;
	private boolean authUserToChangePriority;
	private String dialogNameForReport;
	private boolean hasTrade;
	private boolean hasTradeRead;
	private boolean openSalesOrder = false;
	private boolean hasAdvancedPicking = false;

	JABSButton btnOptimizedPickList;
	private OptimizedPickListDialog dlgOptimizedPickList = null;
	private int useStockRoomLocationArea;
	JABSButton btnAddToPickingPool;
	JABSButton btnDelFromPickingPool;

	boolean hasINTERNALCALC = false;

	String paramShowArea = "False";

	private JABSNumberTextField woPO;
	private JLabel lblWoPO;

	private long linkedToPO = -1L;

	private int settingPrintOneStepPickListAndWo;
	private boolean stockReplenishmentTable;

	public WorkOrdersStatusControlTable(JABSPresentationObject parentDataEntryForm) {
		this(parentDataEntryForm, false, false, "");
	}

	public WorkOrdersStatusControlTable(JABSPresentationObject parentDataEntryForm, boolean custTable, boolean stockDelTable, String title) {
		super(true, 115, false, true, false, true);

		setNoRemoteDataContainer(true);

		setAccessLevel(parentDataEntryForm.getAccessLevel());
		setParentPresentationObject((JABSPresentationObjectGeneric)parentDataEntryForm);
		this.custTable = custTable;
		this.stockDelTable = stockDelTable;
		setAccessLevel(getAccessLevel());

		setTitle(title);

		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);

		updateWOPrinted = 0;

		// All of these lookups share one try block. If one lookup throws, the lookups after it are
		// skipped and their fields keep their defaults, for example updateWOPrinted stays 0 and
		// workOrderAccessRights stays -1.
		try {
			statusCompleted = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "30");

			statusNew = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "10");

			statusCanceled = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "40");

			statusInProgress = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "20");

			statusInProgressWithPriority = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "25");

			useApparelInterface = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "APPARELINTERFACE");

			statusPicked = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "15");

			isPrinterDefinedPerWorkStation = ProxyAppServer.getInstance().getApplicationAccessHelperMgr().
				isAnyPrinterDefinedPerWorkStation(ABSSettings.getWorkstationSettings().getID());

			updateWOPrinted = ProxyAppServer.getInstance().getIntegerSettingValue("UPDATEWORKORDERPRINTED");

			hasLeanliftModule = ProxyAppServer.getInstance().
				hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LEANLIFT");

			hasKARDEXSHUTTLE = ProxyAppServer.getInstance().
				hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KARDEXSHUTTLE");

			exportToIssueFromWO2Kardex = ProxyAppServer.getInstance().getIntegerSettingValue("EXPTOISSUEFROMWO2KARDEX");

			workOrderPrintViaWOSC = ProxyAppServer.getInstance().getIntegerSettingValue("WORKORDERPRINTVIAWOSC");

			availabilityCalculation = ProxyAppServer.getInstance().getIntegerSettingValue("AVAILABILITYCALCULATION");

			workOrderAccessRights = ProxyAppServer.getInstance().getIntegerSettingValue("WORKORDERACCESSRIGHTS");

			hasAdvancedPicking = ProxyAppServer.getInstance().
				hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPICKING");

			hasINTERNALCALC = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");

			settingPrintOneStepPickListAndWo = ProxyAppServer.getInstance().getIntegerSettingValue("PRINTONESTEPPICKLISTANDWO");

			saveSelectionCriteria = null;

			saveRowSelected = 0;
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// Each of the following lookups has its own try block, so one failing lookup does not stop
		// the others.
		try {
			registerPickingFromStock = (Boolean)ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "REGISTERPICKINGFROMSTOCK");
		}
		catch (Exception e) {
			// If the setting cannot be read, picking from stock is treated as not registered.
			registerPickingFromStock = false;
			ExceptionHandler.handle(e);
		}

		try {
			isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			isLST = CustomerCode.LST.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			authUserToChangePriority = ProxyAppServer.getInstance().getSysUserProfile().isMayChangePriorityForWO();
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			useStockRoomLocationArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA");
		}
		catch (Exception e) {
			// If the setting cannot be read, stock room location areas are treated as off.
			useStockRoomLocationArea = 0;
			ExceptionHandler.handle(e);
		}

		setOneFaddingLabel();
		// This is taken once, when the table is built, and is not refreshed after that.
		currentDate = new java.sql.Date(Calendar.getInstance().getTime().getTime());
	}

	@Override
	protected void createHeaderPanel()
	{			                
		headerPanel = null;			

		// The bundle is loaded on first use only.
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
		}

		lblDateSelection = new JLabel(res.getString("lblDateSelection"));

		cmbDateSelection = new SelectDateRBBtnGroup().createComboBox();
		// Option 1 is the default, so the header starts with no date filter and both date fields
		// disabled.
		cmbDateSelection.setSelectedOption(1);
		cmbDateSelection.addActionListener(new DateSelectionListener(this));
		cmbDateSelection.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblDateFrom = new JLabel(res.getString("lblFrom"));		
		txtDateFrom = new JABSDateField();
		txtDateFrom.setEnabled(false);

		txtDateTo = new JABSDateField();
		txtDateTo.setEnabled(false);

		lblTo = new JLabel();
		lblTo.setText(res.getString("lblTo"));

		woPO = new JABSNumberTextField(16);
		woPO.setSize(10, 3);
		woPO.setEnabled(true);
		woPO.setEditable(true);
		// Pressing Enter in the purchase order field repopulates the table. The null criteria are
		// replaced by an empty set in getCollection.
		woPO.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent event) {
				populate(null);				
			}});

		lblWoPO = new JLabel();
		lblWoPO.setText(res.getString("woLinkedPo"));


		headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));	
		headerPanel.add(lblDateSelection);
		headerPanel.add(cmbDateSelection);
		headerPanel.add(lblDateFrom);
		headerPanel.add(txtDateFrom);
		headerPanel.add(lblTo);
		headerPanel.add(txtDateTo);
		headerPanel.add(lblWoPO);
		headerPanel.add(woPO);

	}

	public void setRetrieveDataOption(byte retrieveDataOption) {
		this.retrieveDataOption = retrieveDataOption;
	}

	public byte getRetrieveDataOption() {
		return retrieveDataOption;
	}

	public int getWorkOrderAccessRights() {
		return workOrderAccessRights;
	}

	public void setDialogNameForReport(String dialogNameForReport) {
		this.dialogNameForReport = dialogNameForReport;
	}

	public String getDialogNameForReport(){
		return dialogNameForReport;
	}

	/**
	 * Option 1 disables the date fields. Other options enable them. Customer tables leave the To
	 * field as it is.
	 */
	private void setRB() {
		if (cmbDateSelection.getSelectedOption() == 1) {
			txtDateFrom.setEnabled(false);
			if (!custTable) {
				txtDateTo.setEnabled(false);
			}
		}
		else {
			txtDateFrom.setEnabled(true);
			if (!custTable) {
				txtDateTo.setEnabled(true);
			}
		}
	}

	/**
	 * After the column set changes, the table is reloaded with the current criteria.
	 */
	public void actionsAfterShowColumns() {
		populate(getCurrentSelectionCriteria());
	}

	/**
	 * The dialog receives the current tab number, so it opens in the context of the tab being
	 * shown.
	 */
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		int woStatusControlTabNo = ((WorkOrderStatusControlTableModel)getTableModel()).getTabNo();
		return new WOSCWorkOrderDialog(this, getAccessLevel(), tableModel, 1, woStatusControlTabNo);
	}

	/**
	 * The module check goes to the server only once. On failure, hasTrade stays false and is still
	 * marked as read, so the check is not retried.
	 */
	private boolean hasTrade() {
		if (hasTradeRead == true) {
			return hasTrade;
		}
		try {
			hasTrade = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
		}
		catch(Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		hasTradeRead = true;
		return hasTrade;
	}

	public void deleteRecord(long id) throws Exception {

	}

	protected IABSTableModel initTableModel() {
		return new WorkOrderStatusControlTableModel(0);
	}

	/**
	 * The view shows only a subset of the model columns, in this order. Model indexes 5, 8, 10 to
	 * 12 and 14 to 29 are not shown.
	 */
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();  
		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 80));
		tcm.addColumn(new TableColumn(2, 100));
		tcm.addColumn(new TableColumn(3, 100));
		tcm.addColumn(new TableColumn(4, 100));
		tcm.addColumn(new TableColumn(6, 100));
		tcm.addColumn(new TableColumn(7, 100));
		tcm.addColumn(new TableColumn(9, 100));
		tcm.addColumn(new TableColumn(13, 60));
		tcm.addColumn(new TableColumn(30, 90));

		return tcm;
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		try {
			// The wait cursor is reset in the finally block, so it is also restored on every early
			// null return and on exceptions.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (sc == null) {
				sc = new SelectionCriteria();
			}

			// Nothing is queried while no saved criteria exist; the caller gets null instead of a
			// collection.
			if (saveSelectionCriteria == null) {
				return null;
			}

			// Table-type flags are removed first so that a criteria object reused from another tab
			// does not keep that tab's customer, pool or all-garment selection. They are added
			// again below to suit this table's flags.
			if (sc != null) {
				sc.removeCondition(sc.getConditionForField("custsel"));
				sc.removeCondition(sc.getConditionForField("poolselection"));
				sc.removeCondition(sc.getConditionForField("allgarmsel"));
			}
			SelectionCriteria newSelectionCriteria = null;

			if(this.getSelectionCriteriaFromDB() != null){
				newSelectionCriteria = new SelectionCriteria();
				newSelectionCriteria = sc.concatWithSC(this.getSelectionCriteriaFromDB());
			}
			// The database criteria merged above are appended to sc, and the saved criteria are
			// then concatenated on top of them.
			sc.concatWithSC(newSelectionCriteria, true); 

			if (saveSelectionCriteria != null) {
				sc = sc.concatWithSC(saveSelectionCriteria, true);
			}

			// Option 1 has no date column, so no date condition is added. This matches setRB,
			// which disables both date fields for that option.
			String woColumnForCondition = null;
			switch (cmbDateSelection.getSelectedOption()) {
			case 2:
				woColumnForCondition = "entryDate";
				break;
			case 3:
				woColumnForCondition = "neededDate";				                	
				break;
			case 4:
				woColumnForCondition = "requestDate";				                	
				break;              
			case 5:
				woColumnForCondition = "INTERNALSHIPPINGDATE";				                	
				break;		                
			case 6:
				woColumnForCondition = "expectedCompleteDate";				                	
				break;	
			default:	
				break;	                
			}
			if (woColumnForCondition != null) {
				// The From date is always applied. Customer tables apply only this bound, because
				// their To field is never toggled by setRB.
				sc.addCondition(woColumnForCondition, 4, this.txtDateFrom.getSQLDate(), 9);

				if (!custTable){
					sc.addCondition(woColumnForCondition, 5, this.txtDateTo.getSQLDate(), 9);
				}
			}

			// A customer table with no customer chosen returns null, so nothing is listed until a
			// customer is picked.
			if (this.srfCustomer != null){
				if (custTable && this.srfCustomer.getSelectedCustomer() != null) {
					Long l = this.srfCustomer.getSelectedCustomer().getID();
					sc.addConditionWithDeletePrevious("custsel", 1, l, 9);
				}
				if (custTable && this.srfCustomer.getSelectedCustomer() == null){
					return null;
				}	
			}

			if (poolTable) {
				Boolean b = true;
				sc.addConditionWithDeletePrevious("poolselection", 1, b, 9);
			}
			// Every table that is not a stock delivery table is limited to non-stock deliveries. A
			// stock delivery table instead gets the stockdeliv flag below, unless it is also a
			// pool table.
			if (!stockDelTable) {
				Boolean b = true;
				sc.addConditionWithDeletePrevious("nostockdeliv", 1, b, 9);
			}
			if (!poolTable) {
				if (stockDelTable) {
					Boolean b = true;
					sc.addConditionWithDeletePrevious("stockdeliv", 1, b, 9);
				}
				else if(!stockReplenishmentTable) {
					Boolean b = true;
					sc.addConditionWithDeletePrevious("allgarmsel", 1, b, 9);    		
				}
			}
			if (stockReplenishmentTable) {
				Boolean b = true;
				sc.addConditionWithDeletePrevious("stockReplenishmentSelection", 1, b, 9);    		    			
			}
			// Two origin conditions are added, one with the value 10 and one with 11.
			Integer integer = 10;
			sc.addCondition("origin", 2, integer, 9);

			integer = 11;
			sc.addCondition("origin", 2, integer, 9);

			sc.addCondition("retrieveDataOption", 1, Byte.valueOf(retrieveDataOption), 9);
			
			// A purchase order number of zero or less means no purchase order filter.
			if (woPO != null && woPO.getValue() > 0) {
				sc.addCondition("PONumber", 1, Long.valueOf(woPO.getValue()), 9);
			}

			// The tab number is passed with the criteria, so each tab's model gets the work orders
			// for its own tab.
			int tabNr = ((WorkOrderStatusControlTableModel)getTableModel()).getTabNo();
			return ProxyAppServer.getInstance().getGarmentMgr().getDetailsWorkOrders(sc, true, tabNr);
		}
		finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * set status criteria
	 */
	public void setPreviousSelection(boolean statusNew, boolean statusInProgress, boolean statusInProgressWithPriority, 
			boolean statusCompleted, boolean statusCancelled,
			PlantDepartment pld, StockRoom sr, int dateSelection,
			Date dateFrom, Date dateTo, Customer customer, byte retrieveDataOption, long linkedToPO) {
		// These fields only hold the previous search. The retrieve data option is stored as the
		// last option and does not change the option used by getCollection.
		bstatusNew = statusNew;
		bstatusInProgress = statusInProgress;
		bstatusInProgressWithPriority = statusInProgressWithPriority;
		bstatusCompleted = statusCompleted; 
		bstatusCancelled = statusCancelled;
		this.pld = pld;
		this.sr = sr;
		this.dateSelection = dateSelection;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.customer = customer;
		this.lastRetrieveDataOption = retrieveDataOption;
		this.linkedToPO = linkedToPO;
	}
}
