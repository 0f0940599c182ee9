/*
 * Table panel that lists the work orders of one status-control tab, enables the process buttons
 * that fit the marked rows and runs their actions. populate stores the chosen statuses, department
 * and stockroom in saveSelectionCriteria and reloads only when that choice changed. getCollection
 * then adds the header dates, the PO number and the conditions for the kind of table before asking
 * the garment manager for the tab's rows. Actions print reports through a report run ID, update
 * statuses on the server, or start daemon threads whose rows, kept as IDs in selected, are marked
 * again after the grid reloads. WorkOrderIssuer shows one reusable issue frame per kind of issue
 * and moves through its queue whenever a form calls exitIssueDialog.
 */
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
import obvatia.bl.garment.WorkOrder;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSUtil;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.swing.JABSFaddingLabel;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.applicationaccess.PrintLabelPreviewDialog;
import java.util.Iterator;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.Wearer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import obvatia.bl.garment.OrderPriority;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.util.ABSProcessListener;
import obvatia.util.IndexValidator;
import obvatia.util.JGenerationProgress;
import java.awt.Color;
import java.rmi.RemoteException;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.scan.IssueGarmentsWODirectForm;
import obvatia.forms.scan.IssueGarmentsWOFromStockForm;
import obvatia.forms.scan.IssueItemsFromSDOForm;
import obvatia.forms.scan.IssuePoolGarmentsDirectForm;
import obvatia.forms.scan.IssuePoolGarmentsFromStockForm;
import obvatia.forms.scan.IssueSalesItemsForm;
import obvatia.forms.scan.IssueStockDeliveryForm;
import obvatia.forms.scan.IssueWorkOrderForm;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSStyleProperties;
import java.awt.Component;
import java.awt.Frame;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.forms.scan.JIssueGarments;
import obvatia.forms.scan.JIssueWorkOrder;
import obvatia.forms.scan.JSNIssueGarments;
import obvatia.forms.scan.JWOIssueGarments;
import obvatia.forms.ABSSimpleFrame;
import obvatia.forms.scan.JIssuePoolItem;
import obvatia.forms.scan.JIssueStockDelivery;
import java.awt.event.WindowEvent;

/**
 * Table panel listing work orders for the work order status control.
 */
public class WorkOrdersStatusControlTable extends JABSTablePanel implements ListSelectionListener, IWorkOrderIssuerParentTable {
	/**
	 * Has no initializer. createHeaderPanel, getButtonsToolBarSpecial, setTextOnPickList, jbInit
	 * and exportLeanlift load WorkOrderStatusControl_Res when it is still null. The other actions
	 * read it directly, so they rely on one of those having run first.
	 */
	transient ABSResourceBundle res;  
	transient ABSResourceBundle res2 = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	/**
	 * Name sent with the work orders to generatePOForPickedOrders by GeneratePOThread.
	 */
	String callingDlg = "WorkOrderStatusControl";

	JABSButton btnMarkAll;
	JABSButton btnUnMarkAll;
	JABSButton btnExportToAxapta;
	/**
	 * btnPickOrder, btnOptimizedPickList and btnPrintContainerSticker are built only when their
	 * module applies, so they can stay null and each use checks for null. The remaining buttons
	 * are always built, by jbInit or getButtonsToolBarSpecial, and refreshButtons uses them
	 * without checks.
	 */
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

	/**
	 * Issue kinds, used as IssueDialog.issueType. Each value picks the form field and the JFrame
	 * field of WorkOrderIssuer that a frame fills. The same switch appears in getIssueDialog,
	 * processWindowEvent and setVisible.
	 */
	private static final int ISSUE_DIALOG_GARMENTS_DIRECT = 0;
	private static final int ISSUE_DIALOG_GARMENTS_STOCK = 1;
	private static final int ISSUE_DIALOG_POOL_DIRECT = 2;
	private static final int ISSUE_DIALOG_POOL_STOCK = 3;
	private static final int ISSUE_DIALOG_SALES = 4;
	private static final int ISSUE_DIALOG_STOCK_DELIVERY = 5;
	private static final int ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM = 6;
	private static final int ISSUE_DIALOG_ISSUE_ITEMS_SDO = 7;

	/**
	 * Compared with the RECALCRESERVATIONSALLOWED setting in jbInit. btnRecalculate is placed on
	 * the panel only for the YES value, and only while work order picking is off.
	 */
	private static final int RECALC_RESERVATIONS_ALLOWED_NO = 0;
	private static final int RECALC_RESERVATIONS_ALLOWED_YES = 1;

	/**
	 * Status objects for the codes 30, 10, 40, 20, 25 and 15, loaded by the constructor.
	 * MyColorCellRenderer matches the integer status column against their codes. actionCancelled
	 * compares order statuses with statusInProgress and sets statusCanceled on the orders it
	 * cancels.
	 */
	private Status statusCompleted;
	private Status statusNew;
	private Status statusCanceled;
	private Status statusInProgress;
	private Status statusInProgressWithPriority;
	private Status statusPicked;

	/**
	 * APPARELINTERFACE module flag, read in the constructor and again in jbInit. Together with
	 * useWorkOrderPicking it turns btnShowPO from showing purchase orders into generating them.
	 */
	private boolean useApparelInterface;

	PurchaseOrdersPerWorkOrderDialog purchaseOrdersDialog;

	/**
	 * Whether this workstation has any printer defined; btnLabels can only be enabled when true.
	 */
	private boolean isPrinterDefinedPerWorkStation;
	/**
	 * IDs (Long) of the rows an action worked on, stored before a background job starts.
	 * reselectWorkOrders marks the rows with these IDs after the grid reloads, then sets the list
	 * back to null.
	 */
	ArrayList selected;

	boolean refreshAll = false;
	int linesToRefresh = 0;

	/**
	 * Module flags filled by getButtonsToolBarSpecial each time it builds the tool bar.
	 */
	public boolean useAxaptaWorkOrder;
	public boolean hasPrintPickOrder;
	public boolean hasPOSPLIT;

	/**
	 * Header controls built by createHeaderPanel. Option 1 of cmbDateSelection adds no date
	 * condition and keeps the date fields disabled; options 2 to 6 each filter on one work order
	 * date column in getCollection. actionGarmentPickList reads cmbDateSelection of sibling tables
	 * through the parent form.
	 */
	public JABSOptionsComboBox cmbDateSelection;
	public JLabel lblDateSelection;

	public JLabel lblDateFrom;
	public JABSDateField txtDateFrom;
	public JABSDateField txtDateTo;

	/**
	 * custTable starts from the constructor argument and poolTable starts false. The 12-argument
	 * populate overwrites both, and they steer which table-kind conditions getCollection adds.
	 */
	private boolean custTable;
	private boolean poolTable;

	/**
	 * Every use checks for null. While it is null, getCollection adds no customer condition, and
	 * populate passes a null customer to isSelectionChanged, which counts as a change on a
	 * customer table.
	 */
	public JABSCustomerSearchField srfCustomer;

	public JLabel lblTo;

	public JLabel lblCustomer;

	/**
	 * Status, department, stockroom and PO conditions from the last populate that reloaded. It
	 * stays null until then, and getCollection returns null while it is null, so no rows load
	 * before the first populate.
	 */
	SelectionCriteria saveSelectionCriteria;

	/**
	 * UPDATEWORKORDERPRINTED setting. 1 marks printed work orders without asking, 2 asks for each
	 * unprinted order, and any other value leaves the printed flag alone. It stays 0 when the
	 * server read fails.
	 */
	int updateWOPrinted;

	// previous search criteria
	private boolean bstatusNew;
	private boolean bstatusInProgress;
	private boolean bstatusInProgressWithPriority;
	private boolean bstatusCompleted;
	private boolean bstatusCancelled;
	private PlantDepartment pld;
	private StockRoom sr;
	/**
	 * Sibling tables read dateFrom and dateTo in actionGarmentPickList as the pick list date
	 * range. dateTo is only compared on tables that are not customer tables.
	 */
	private Date dateFrom;
	private Date dateTo;
	private int dateSelection;
	private Customer customer;

	/**
	 * Row that populate restores when nothing changed. populate stores only rows above 0 and
	 * restores only a value above 0, so the first row is never restored this way.
	 */
	private int saveRowSelected = 0;

	/**
	 * Either module flag makes the garment pick list button open J3ButtonDialog, which offers an
	 * export next to printing.
	 */
	private boolean hasLeanliftModule = false;
	protected boolean hasKARDEXSHUTTLE = false;
	/**
	 * EXPTOISSUEFROMWO2KARDEX setting. With hasKARDEXSHUTTLE set and a value of 0, the export
	 * button of J3ButtonDialog gets the shuttle export text.
	 */
	private int exportToIssueFromWO2Kardex;

	/**
	 * Date taken once at construction and not advanced while the panel stays open. It is the
	 * default pick list date range in actionGarmentPickList and the reference date for the
	 * inactive-wearer test in MyColorCellRenderer3.
	 */
	public java.sql.Date currentDate;

	boolean stockDelTable;

	/**
	 * USEWORKORDERPICKING setting, read in jbInit. It selects the generate-PO mode of btnShowPO
	 * and keeps btnRecalculate off the panel.
	 */
	private boolean useWorkOrderPicking;
	private int recalcReservationsAllowed;
	/**
	 * REGISTERPICKINGFROMSTOCK plant setting. It enables btnOptimizedPickList, and it makes a
	 * multi-row garment pick list depend on areSimilarWorkOrders.
	 */
	private boolean registerPickingFromStock = false;
	/**
	 * WORKORDERPRINTVIAWOSC setting: 1 prints work orders split per line, 2 asks each time, and
	 * other values never split.
	 */
	private int workOrderPrintViaWOSC;
	/**
	 * WORKORDERACCESSRIGHTS setting, -1 until the constructor reads it. With 2 and
	 * retrieveDataOption 2, acceptWO and the modify button accept only orders whose processing
	 * stockroom is missing, has no managing unit, or is managed by the current business unit. With
	 * 0, cancelling stays possible for foreign orders.
	 */
	private int workOrderAccessRights = -1;
	/**
	 * AVAILABILITYCALCULATION setting. With 0, the marked work orders are sent to
	 * determineAvailability and to PO generation. Otherwise an empty list is sent, and
	 * btnDetAvailability stays usable without a selection.
	 */
	private int availabilityCalculation;

	public JLabel lblRanking;
	public JABSRedisplayField txtRanking;

	/**
	 * Option sent to the server on every getCollection. The value 2 turns on the business-unit
	 * ownership tests in refreshButtons and acceptWO. lastRetrieveDataOption holds the option
	 * passed to the last populate that reloaded.
	 */
	private byte retrieveDataOption = 0;
	private byte lastRetrieveDataOption = 0;

	/**
	 * Set by comparing the server's database code with the CustomerCode constants. isAMM adds a
	 * work order print question to the garment pick list. isLST skips the per-supplier question of
	 * the emblem pick list. isBDE, together with isPrintContainerStickerAvailable, adds the
	 * sticker button.
	 */
	private boolean isAMM = false;
	private boolean isLST = false;
	private boolean isBDE = false;

	/**
	 * Issues the marked work orders, with this panel as both the parent for its messages and the
	 * table it calls back. Its isIssued flag forces the next populate to reload.
	 */
	private transient WorkOrderIssuer workOrderIssuer = new WorkOrderIssuer(this, this);

	/**
	 * Kept so that a new priority dialog first disposes the previous one; actionDestroy disposes
	 * the last one.
	 */
	private SetOrderPriorityDialog dlgChangeOrderPriority = null;
	private boolean authUserToChangePriority;
	private String dialogNameForReport;
	private boolean hasTrade;
	private boolean hasTradeRead;
	/**
	 * Read but never assigned in this class. While false, checkSalesOrderWorkOrder rejects origin
	 * 6 or 7 rows on tabs 2 and 3 when the TRADE module is present, and openDialogFromExistingRow
	 * drops any open dialog under TRADE.
	 */
	private boolean openSalesOrder = false;
	private boolean hasAdvancedPicking = false;

	JABSButton btnOptimizedPickList;
	private OptimizedPickListDialog dlgOptimizedPickList = null;
	/**
	 * USESTOCKROOMLOCATIONAREA setting, read once; the value 1 passes true to
	 * OptimizedPickListDialog. actionGarmentPickList reads the setting again for its own report
	 * parameter.
	 */
	private int useStockRoomLocationArea;
	JABSButton btnAddToPickingPool;
	/** Cell under the mouse (view row and column); -1 when none. */
	int hoveredRow = -1;
	int hoveredColumn = -1;
	/** The global update running on the grid, GobalUpdaterThread.DONE when none. */
	private int globalUpdateActionID = GobalUpdaterThread.DONE;
	JABSButton btnDelFromPickingPool;

	/**
	 * INTERNALCALC module flag; when it is set, isValidCust_WO never reports an inactive customer.
	 */
	boolean hasINTERNALCALC = false;

	/**
	 * Report parameter text, rewritten on each garment pick list print: True when
	 * USESTOCKROOMLOCATIONAREA is 1, and False otherwise or when the read fails.
	 */
	String paramShowArea = "False";

	/**
	 * PO number filter in the header. Pressing Enter in it repopulates, and getCollection adds a
	 * PONumber condition only for values above 0.
	 */
	private JABSNumberTextField woPO;
	private JLabel lblWoPO;

	/**
	 * PO number passed to the last populate that reloaded, -1 before any such call. The overloads
	 * without this argument pass 0, so it differs on the first call.
	 */
	private long linkedToPO = -1L;

	/**
	 * PRINTONESTEPPICKLISTANDWO setting. 0 prints no one-step report after a normal garment pick
	 * list. 1 sends every row to WorkOrder_PL. 2 sends origin 6 rows to the sales pick list report
	 * and the others to WorkOrder_PL. Any other value sends every row to the sales report.
	 */
	private int settingPrintOneStepPickListAndWo;
	/**
	 * Set only by the 12-argument populate. In getCollection a replenishment table gets
	 * stockReplenishmentSelection instead of allgarmsel.
	 */
	private boolean stockReplenishmentTable;

	/**
	 * Plain work order table: neither a customer table nor a stock delivery table, with an empty
	 * title.
	 */
	public WorkOrdersStatusControlTable(JABSPresentationObject parentDataEntryForm) {
		this(parentDataEntryForm, false, false, "");
	}

	/**
	 * Every server read runs inside a try block, so a failing setting leaves its field at its
	 * default. In the first block, a failure also skips every later read in that block, which
	 * leaves those statuses and settings unloaded.
	 */
	public WorkOrdersStatusControlTable(JABSPresentationObject parentDataEntryForm, boolean custTable, boolean stockDelTable, String title) {
		super(true, 115, false, true, false, true);

		setNoRemoteDataContainer(true);

		setAccessLevel(parentDataEntryForm.getAccessLevel());
		setParentPresentationObject((JABSPresentationObjectGeneric)parentDataEntryForm);
		this.custTable = custTable;
		this.stockDelTable = stockDelTable;
		setAccessLevel(getAccessLevel());

		setTitle(title);

		// Several rows can be marked for the batch actions, and each selection change reruns
		// refreshButtons through valueChanged.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);

		// Reset before the reads, so a failed read of UPDATEWORKORDERPRINTED means no printed flag
		// is ever updated.
		updateWOPrinted = 0;

		try {
			// Status codes are fixed strings of status type WO. The renderer and the button rules
			// below rely on the same codes.
			statusCompleted = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "30");

			statusNew = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "10");

			statusCanceled = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "40");

			statusInProgress = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "20");

			statusInProgressWithPriority = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "25");

			useApparelInterface = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "APPARELINTERFACE");

			statusPicked = (Status)ProxyAppServer.getInstance().getDeliveryMgr().getStatus ("WO", "15");

			// Decides whether btnLabels can ever be enabled.
			isPrinterDefinedPerWorkStation = ProxyAppServer.getInstance().getApplicationAccessHelperMgr().
				isAnyPrinterDefinedPerWorkStation(ABSSettings.getWorkstationSettings().getID());

			updateWOPrinted = ProxyAppServer.getInstance().getIntegerSettingValue("UPDATEWORKORDERPRINTED");

			// Either of these two modules routes the pick list button through J3ButtonDialog.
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

		try {
			// The setting is cast to Boolean. A null value fails on unboxing, lands in the catch
			// and leaves the flag false.
			registerPickingFromStock = (Boolean)ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "REGISTERPICKINGFROMSTOCK");
		}
		catch (Exception e) {
			registerPickingFromStock = false;
			ExceptionHandler.handle(e);
		}

		try {
			// Each customer check has its own try, so one failing lookup does not hide the others;
			// a failure leaves that flag false.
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
			// Whether the user profile may change work order priority; this gates btnPriority.
			authUserToChangePriority = ProxyAppServer.getInstance().getSysUserProfile().isMayChangePriorityForWO();
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			useStockRoomLocationArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA");
		}
		catch (Exception e) {
			useStockRoomLocationArea = 0;
			ExceptionHandler.handle(e);
		}

		setOneFaddingLabel();
		// Today as a java.sql.Date, so it compares directly with the SQL dates coming from the
		// server.
		currentDate = new java.sql.Date(Calendar.getInstance().getTime().getTime());
	}

	/**
	 * Builds the header row: the date column choice, the from and to dates, and the PO number
	 * field. The dates start disabled because option 1 is preselected; setRB enables them for the
	 * other options.
	 */
	@Override
	protected void createHeaderPanel()
	{			                
		headerPanel = null;			

		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
		}

		lblDateSelection = new JLabel(res.getString("lblDateSelection"));

		// getCollection's date switch has no case for option 1, so the preselected option applies
		// no date filter.
		cmbDateSelection = new SelectDateRBBtnGroup().createComboBox();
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
		// Enter in the PO field calls the one-argument populate with null criteria. getCollection
		// then starts from a new SelectionCriteria and adds the PO condition.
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

	/**
	 * Option that getCollection sends as retrieveDataOption and the ownership tests read. populate
	 * compares its own argument with lastRetrieveDataOption, not this field.
	 */
	public void setRetrieveDataOption(byte retrieveDataOption) {
		this.retrieveDataOption = retrieveDataOption;
	}

	public byte getRetrieveDataOption() {
		return retrieveDataOption;
	}

	public int getWorkOrderAccessRights() {
		return workOrderAccessRights;
	}

	/**
	 * Dialog name used by actionWorkOrder to find a print configuration for WorkOrder.rpt; when
	 * none is found the report is only previewed.
	 */
	public void setDialogNameForReport(String dialogNameForReport) {
		this.dialogNameForReport = dialogNameForReport;
	}

	public String getDialogNameForReport(){
		return dialogNameForReport;
	}

	/**
	 * Enables the date fields for any option other than 1. On customer tables the to-date is left
	 * as it is, because getCollection and isSelectionChanged ignore it there.
	 */
	void setRB() {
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
	 * Reloads with the current criteria after the column set changes.
	 */
	public void actionsAfterShowColumns() {
		populate(getCurrentSelectionCriteria());
	}

	/**
	 * The tab number of the model goes to the dialog so the order opens in the context of this
	 * tab.
	 */
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		int woStatusControlTabNo = ((WorkOrderStatusControlTableModel)getTableModel()).getTabNo();
		return new WOSCWorkOrderDialog(this, getAccessLevel(), tableModel, JWorkOrder.STARTED_FROM_WOSC, woStatusControlTabNo);
	}

	/**
	 * Reads the TRADE module once and caches the result. hasTradeRead is set even after a failed
	 * read, so a failure counts as no TRADE for the lifetime of the panel.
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
	 * Default visible columns, by model index; any index not listed stays hidden by default.
	 * configureTable binds the status renderer to column 1, and renderers for 28, 45 and 106 that
	 * take effect when those columns are shown.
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

	/**
	 * Builds the criteria for one load. It returns null, and so loads nothing, before the first
	 * populate that reloads and on a customer table with no customer chosen.
	 */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (sc == null) {
				sc = new SelectionCriteria();
			}

			if (saveSelectionCriteria == null) {
				return null;
			}

			// Drops table-kind conditions left from an earlier load, so the flags below decide
			// them again; sc is never null at this point.
			if (sc != null) {
				sc.removeCondition(sc.getConditionForField("custsel"));
				sc.removeCondition(sc.getConditionForField("poolselection"));
				sc.removeCondition(sc.getConditionForField("allgarmsel"));
			}
			SelectionCriteria newSelectionCriteria = null;

			// Stored criteria from getSelectionCriteriaFromDB are joined in when present, followed
			// by the status, department, stockroom and PO conditions kept by populate.
			if(this.getSelectionCriteriaFromDB() != null){
				newSelectionCriteria = new SelectionCriteria();
				newSelectionCriteria = sc.concatWithSC(this.getSelectionCriteriaFromDB());
			}
			sc.concatWithSC(newSelectionCriteria, true); 

			if (saveSelectionCriteria != null) {
				sc = sc.concatWithSC(saveSelectionCriteria, true);
			}

			// Maps the date option to a work order date column. For example, option 3 filters
			// neededDate from txtDateFrom with operator code 4 and, on non-customer tables, up to
			// txtDateTo with code 5. Option 1 and unknown options add nothing.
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
				sc.addCondition(woColumnForCondition, 4, this.txtDateFrom.getSQLDate(), 9);

				// Customer tables get only a lower date bound.
				if (!custTable){
					sc.addCondition(woColumnForCondition, 5, this.txtDateTo.getSQLDate(), 9);
				}
			}

			// On a customer table the chosen customer becomes custsel. With none chosen the method
			// returns null and the table stays empty.
			if (this.srfCustomer != null){
				if (custTable && this.srfCustomer.getSelectedCustomer() != null) {
					Long l = this.srfCustomer.getSelectedCustomer().getID();
					sc.addConditionWithDeletePrevious("custsel", 1, l, 9);
				}
				if (custTable && this.srfCustomer.getSelectedCustomer() == null){
					return null;
				}	
			}

			// Table-kind conditions. The all-garments table, with none of the flags set, gets
			// nostockdeliv and allgarmsel. A stock delivery table gets stockdeliv. A pool table
			// gets poolselection and nostockdeliv. A replenishment table gets nostockdeliv and
			// stockReplenishmentSelection.
			if (poolTable) {
				Boolean b = true;
				sc.addConditionWithDeletePrevious("poolselection", 1, b, 9);
			}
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
			// Two origin conditions with operator code 2, one for 10 and one for 11, are added on
			// every load.
			Integer integer = 10;
			sc.addCondition("origin", 2, integer, 9);

			integer = 11;
			sc.addCondition("origin", 2, integer, 9);

			// Sent on every load so the server applies the current option.
			sc.addCondition("retrieveDataOption", 1, Byte.valueOf(retrieveDataOption), 9);
			
			// woPO is null until createHeaderPanel builds it, and 0 or an empty field adds no PO
			// filter. populate may add its own PONumber condition from linkedToPO.
			if (woPO != null && woPO.getValue() > 0) {
				sc.addCondition("PONumber", 1, Long.valueOf(woPO.getValue()), 9);
			}

			// The server is asked for the rows of this model's tab. The finally block restores the
			// cursor, including after the early null returns.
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
		// Stores the arguments as the reference for the next isSelectionChanged; populate passes
		// the header's current date option and dates.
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

	
	/**
	 * Returns true when the new choice differs from the stored one. A stored null department or
	 * stockroom is not compared, and neither is a null new from-date. For example, the first call
	 * after construction always counts as a change, because the stored date option is 0 while the
	 * combo starts on option 1.
	 */
	private boolean isSelectionChanged(boolean statusNew,
			boolean statusInProgress, boolean statusInProgressWithPriority,
			boolean statusCompleted, boolean statusCancelled,
			PlantDepartment pld, StockRoom sr, boolean bCustTable,
			boolean bPoolTable, int dateSelection, Date dateFrom, Date dateTo,
			Customer customer, byte retrieveDataOption,long linkedToPO) {
		if (statusNew != this.bstatusNew
				|| this.bstatusInProgress != statusInProgress
				|| this.bstatusInProgressWithPriority != statusInProgressWithPriority
				|| this.bstatusCompleted != statusCompleted
				|| this.bstatusCancelled != statusCancelled
				|| (this.pld != null && !this.pld.equals(pld))
				|| (this.sr != null && !this.sr.equals(sr))
				|| this.dateSelection != dateSelection
				|| (dateFrom != null && ABSUtil.compareSQLDates(this.dateFrom,
						dateFrom) != 0)
				|| this.lastRetrieveDataOption != retrieveDataOption
				|| this.linkedToPO != linkedToPO) {
			return true;
		} else {
			// Customer tables compare customer numbers and treat a missing stored or new customer
			// as a change; other tables compare the to-date instead.
			if (bCustTable) {
				if (this.customer != null
						&& customer != null) {
					if (this.srfCustomer != null
							&& customer.getNumber() != this.customer.getNumber())
						return true;
				} else {
					return true;
				}
			} else {
				if (dateTo != null
						&& ABSUtil.compareSQLDates(this.dateTo, dateTo) != 0)
					return true;
			}
			return false;
		}
	}

	/**
	 * btnWorkOrder is created in jbInit. Until it exists refreshButtons is skipped, because
	 * refreshButtons uses the process buttons without null checks.
	 */
	@Override
	protected void refreshToolbar() {
		super.refreshToolbar();

		if (btnWorkOrder != null) {
			refreshButtons();
		}
	}

;

	/**
	 * The shorter overloads fill linkedToPO with 0 and the replenishment flag with false.
	 */
	public void populate(boolean statusNew, boolean statusInProgress,
			boolean statusInProgressWithPriority, boolean statusCompleted,
			boolean statusCancelled, PlantDepartment pld, StockRoom sr,
			boolean bCustTable, boolean bPoolTable, byte retieveDataOption) {
		populate(statusNew, statusInProgress, statusInProgressWithPriority,
				 statusCompleted, statusCancelled,  pld,  sr, bCustTable,
				 bPoolTable, retieveDataOption, 0);
	}

	public void populate(boolean statusNew, boolean statusInProgress,
			boolean statusInProgressWithPriority, boolean statusCompleted,
			boolean statusCancelled, PlantDepartment pld, StockRoom sr,
			boolean bCustTable, boolean bPoolTable, byte retieveDataOption,long linkedToPO) {
		populate(statusNew, statusInProgress, statusInProgressWithPriority,
				 statusCompleted, statusCancelled,  pld,  sr, bCustTable,
				 bPoolTable, retieveDataOption, linkedToPO, false);
	}

	
	/**
	 * Reloads only when the choice changed or an issue run has finished; otherwise it restores the
	 * saved row and returns.
	 */
	public void populate(boolean statusNew, boolean statusInProgress,
			boolean statusInProgressWithPriority, boolean statusCompleted,
			boolean statusCancelled, PlantDepartment pld, StockRoom sr,
			boolean bCustTable, boolean bPoolTable, byte retieveDataOption, long linkedToPO, boolean bStockReplenishmentTable) {
		refreshToolbar();
		
		Date dateTo = null;
		Customer cust = null;
		// Customer tables use the chosen customer and no to-date; other tables use the to-date and
		// no customer.
		if (!bCustTable) {
			dateTo = txtDateTo.getSQLDate();
		} else {
			cust = srfCustomer == null ? null : srfCustomer
					.getSelectedCustomer();
		}

		// exitIssueDialog sets workOrderIssuer.isIssued(), so a finished issue run reloads even
		// when the criteria are the same.
		if (isSelectionChanged(statusNew, statusInProgress,
				statusInProgressWithPriority, statusCompleted, statusCancelled,
				pld, sr, bCustTable, bPoolTable, cmbDateSelection
						.getSelectedOption(), txtDateFrom.getSQLDate(), dateTo,
				cust, retieveDataOption, linkedToPO) || workOrderIssuer.isIssued()) {
			setPreviousSelection(statusNew, statusInProgress,
					statusInProgressWithPriority, statusCompleted,
					statusCancelled, pld, sr,
					cmbDateSelection.getSelectedOption(), txtDateFrom
							.getSQLDate(), dateTo, cust, retieveDataOption, linkedToPO);
		} else {
			// For example, with row 5 saved and row 2 selected, row 5 is selected again; a saved 0
			// is never restored.
			int row = table.getSelectedRow();
			if (saveRowSelected > 0 && row != saveRowSelected) {
				table.setRowSelectionInterval(saveRowSelected, saveRowSelected);
			}
			return;
		}

		// The table flags are stored before loading because getCollection reads them.
		custTable = bCustTable;
		poolTable = bPoolTable;
		stockReplenishmentTable = bStockReplenishmentTable;
		
		// Rebuilt from scratch each time. Department and stockroom conditions are skipped for the
		// <All> entries, and a PO number above 0 is kept as PONumber.
		saveSelectionCriteria = new SelectionCriteria();

		saveSelectionCriteria.addConditionWithDeletePrevious(
				"statusnew", 1, new Boolean(
						statusNew), 9);
		saveSelectionCriteria.addConditionWithDeletePrevious(
				"statusinprogress", 1,
				new Boolean(statusInProgress), 9);

		saveSelectionCriteria.addConditionWithDeletePrevious(
				"statuswithpriority", 1,
				new Boolean(statusInProgressWithPriority),
				9);

		saveSelectionCriteria.addConditionWithDeletePrevious(
				"statuscomplete", 1, new Boolean(
						statusCompleted), 9);

		saveSelectionCriteria.addConditionWithDeletePrevious(
				"statuscancelled", 1, new Boolean(
						statusCancelled), 9);

		if (pld != null && !pld.getCode().equals("<All>"))
			saveSelectionCriteria.addConditionWithDeletePrevious(
					"plantdeptcode", 1, new Long(pld
							.getID()), 9);

		if (sr != null && !sr.getCode().equals("<All>"))
			saveSelectionCriteria.addConditionWithDeletePrevious(
					"stockroomsel", 1, new Long(sr
							.getID()), 9);

		if(linkedToPO>0)
			saveSelectionCriteria.addCondition(
					"PONumber", 1, linkedToPO, 9);

		// save the current selected row
		int row = table.getSelectedRow();

		// Option 1, which adds no date filter, is hidden on non-customer tables when completed or
		// cancelled orders are requested. setRB then matches the date fields to the current
		// option.
		if (!custTable) {
			cmbDateSelection.setOptionVisible(1,
					!(statusCancelled || statusCompleted));
		} else {
			cmbDateSelection.setOptionVisible(1, true);
		}

		setRB();

		// Loads through the one-argument populate, using the stored criteria from
		// getSelectionCriteriaFromDB.
		populate(getSelectionCriteriaFromDB());

		// The parent must be a JWorkOrderStatusControl. The sibling table of the same kind keeps
		// its currentSelectionCriteria, or takes the stored criteria when it has none. The kinds
		// are tested in this order: customer, pool, stock delivery, replenishment, all.
		JWorkOrderStatusControl parent = (JWorkOrderStatusControl) getParentPresentationObject();
		
		if(custTable) {
			SelectionCriteria saveSelectionCriteriaCustomer = parent.customerGarmTable.currentSelectionCriteria; 
			parent.customerGarmTable.currentSelectionCriteria =  (saveSelectionCriteriaCustomer!=null) ? saveSelectionCriteriaCustomer : getSelectionCriteriaFromDB();
		} else if (poolTable) {
			SelectionCriteria saveSelectionCriteriaPool = parent.poolTable.currentSelectionCriteria; 
			parent.poolTable.currentSelectionCriteria =  (saveSelectionCriteriaPool!=null) ? saveSelectionCriteriaPool : getSelectionCriteriaFromDB();
		} else if (stockDelTable) {
			SelectionCriteria saveSelectionCriteriaStockDelivery = parent.stockDeliveryTable.currentSelectionCriteria;
			parent.stockDeliveryTable.currentSelectionCriteria =  (saveSelectionCriteriaStockDelivery!=null) ? saveSelectionCriteriaStockDelivery : getSelectionCriteriaFromDB();
		} else if (stockReplenishmentTable) {
		    SelectionCriteria saveSelectionCriteriaStockReplenishment = parent.stockReplenishmentTable.currentSelectionCriteria;
			parent.stockReplenishmentTable.currentSelectionCriteria =  (saveSelectionCriteriaStockReplenishment!=null) ? saveSelectionCriteriaStockReplenishment : getSelectionCriteriaFromDB();
		} else {
			SelectionCriteria saveSelectionCriteriaAll = parent.allGarmTable.currentSelectionCriteria; 
			parent.allGarmTable.currentSelectionCriteria =  (saveSelectionCriteriaAll!=null) ? saveSelectionCriteriaAll : getSelectionCriteriaFromDB();
		}

		table.setRowSelectionInterval(row, row);

		// Only rows above 0 are remembered for the no-change path. The issued flag is cleared once
		// the reload is done.
		if(row > 0) {
			saveRowSelected = row;
		}
		workOrderIssuer.setIssued( false );
	}

;
	
	/**
	 * Builds the extra tool bar buttons. Mark and unmark all are always added. Export, pick order
	 * and optimized pick list are added only with their modules and outside tab 6. The sticker
	 * button is added for isBDE when isPrintContainerStickerAvailable allows it.
	 */
	protected ArrayList getButtonsToolBarSpecial() {
		if (res == null) {
			res = ABSResourceBundle
					.getBundle("WorkOrderStatusControl_Res");
		}

		ArrayList listToolBar = new ArrayList();

		btnMarkAll = new JABSButton(true);
		btnMarkAll.setText(res.getString("btnMark_all"));
		btnMarkAll.setToolTipText(res.getString("btnMark_all_Ctrl_A_"));
		btnMarkAll.setTABTraverseable(false);
		btnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/selectall.gif"));

		// Ctrl+A and Ctrl+U fire on key release anywhere in the focused window. Both the key
		// action and the button do nothing while a global update is running.
		AbstractAction markAllAction = new AbstractAction("markall") {
			public void actionPerformed(ActionEvent e) {
				if (globalUpdateActionID == GobalUpdaterThread.DONE)
					actionMarkAll();
			}
		};
		btnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_A,
						InputEvent.CTRL_MASK, true), "markall");
		btnMarkAll.getActionMap().put(markAllAction.getValue(Action.NAME),
				markAllAction);
		btnMarkAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (globalUpdateActionID != GobalUpdaterThread.DONE)
					return;

				actionMarkAll();
			}
		});
		listToolBar.add(btnMarkAll);

		btnUnMarkAll = new JABSButton(true);
		btnUnMarkAll.setText(res.getString("btnUnmark_all"));
		btnUnMarkAll.setToolTipText(res.getString("btnUnmark_all_Ctrl_U_"));
		btnUnMarkAll.setTABTraverseable(false);
		btnUnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/deselectall.gif"));

		AbstractAction unmarkAllAction = new AbstractAction("unmarkall") {
			public void actionPerformed(ActionEvent e) {
				if (globalUpdateActionID == GobalUpdaterThread.DONE)
					actionUnMarkAll();
			}
		};
		btnUnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_U,
						InputEvent.CTRL_MASK, true), "unmarkall");
		btnUnMarkAll.getActionMap().put(unmarkAllAction.getValue(Action.NAME),
				unmarkAllAction);
		btnUnMarkAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (globalUpdateActionID != GobalUpdaterThread.DONE)
					return;

				actionUnMarkAll();
			}
		});
		listToolBar.add(btnUnMarkAll);

		useAxaptaWorkOrder = false;
		hasPOSPLIT = false;
		try {
			useAxaptaWorkOrder = ProxyAppServer
					.getInstance().hasModule(
							ABSSettings.getCurrentBusinessUnit().getPlant()
									.getCode(), "AXAPTAWORKORDER");

			hasPOSPLIT = ProxyAppServer.getInstance()
								.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POSPLIT");
			
		} catch (Exception e3) {
			ExceptionHandler.handle(e3);
		}

		// The export button is built even when it is not added, because refreshButtons sets its
		// enabled state without a null check.
		btnExportToAxapta = new JABSButton(true);
		btnExportToAxapta.setText(res.getString("btnExportToAxapta"));
		btnExportToAxapta.setToolTipText(res.getString("btnExportToAxapta"));
		btnExportToAxapta.setTABTraverseable(false);
		btnExportToAxapta.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/Export.gif"));

		btnExportToAxapta.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (globalUpdateActionID != GobalUpdaterThread.DONE)
					return;
				actionExportToAxapta();
			}
		});

		if (useAxaptaWorkOrder) {
			WorkOrderStatusControlTableModel model = (WorkOrderStatusControlTableModel) tableModel;
			if (model.getTabNo() != 6) {
				listToolBar.add(btnExportToAxapta);
			}
		}

		hasPrintPickOrder = false;
		try {
			hasPrintPickOrder = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant()
							.getCode(), "PRINTPICKORDER");
		} catch (Exception e3) {
			ExceptionHandler.handle(e3);
		}

		if(hasPrintPickOrder) {
			WorkOrderStatusControlTableModel model = (WorkOrderStatusControlTableModel) tableModel;
			if (model.getTabNo() != 6) {
				btnPickOrder = new JABSButton(true);
				btnPickOrder.setText(res.getString("btnPickOrder_order"));
				btnPickOrder.setToolTipText(res
						.getString("btnPickOrder_order"));
				btnPickOrder.setTABTraverseable(false);
				btnPickOrder.setIcon(ABSIconProvider.getInstance()
						.getImageIcon("/obvatia/icons/Print.gif"));

				btnPickOrder.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
							actionPickOrder();
					}
				});
				listToolBar.add(btnPickOrder);
			}
		}
		
		// hasAdvancedPicking is read again here; setTextOnPickList and jbInit use the same module
		// flag.
		try {
			hasAdvancedPicking = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant()
							.getCode(), "ADVANCEDPICKING");
		} catch (Exception e3) {
			ExceptionHandler.handle(e3);
		}
		
		if( hasAdvancedPicking ) {
			WorkOrderStatusControlTableModel model = (WorkOrderStatusControlTableModel) tableModel;
			if (model.getTabNo() != 6) {
				btnOptimizedPickList = new JABSButton( true );
				btnOptimizedPickList.setText( res.getString("btnOptimizedPickList") );
				btnOptimizedPickList.setToolTipText( res.getString("btnOptimizedPickList") );
				btnOptimizedPickList.setTABTraverseable( false );
				btnOptimizedPickList.setIcon(ABSIconProvider.getInstance()
		                .getImageIcon("/obvatia/icons/generatepackingnote.gif"));
				btnOptimizedPickList.addActionListener( new ActionListener() {
					public void actionPerformed( ActionEvent arg0 ) {
						actionOptimizedPickList();
					}
				});
				listToolBar.add(btnOptimizedPickList);
			}
		}
		
		try {
			this.isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase( ProxyAppServer.getInstance().getDatabaseCode() );
		} catch( Exception e ) {
			ExceptionHandler.handle( e );
		}
		
		// isPrintContainerStickerAvailable returns false in this class, so the sticker button only
		// appears where that method is overridden.
		if( this.isBDE && this.isPrintContainerStickerAvailable()) {
			btnPrintContainerSticker = new JABSButton( true );
			btnPrintContainerSticker.setText( res.getString("btnPrintContainerSticker"));
			btnPrintContainerSticker.setToolTipText( res.getString("btnPrintContainerSticker"));
			btnPrintContainerSticker.setTABTraverseable(false);
			btnPrintContainerSticker.setIcon(ABSIconProvider.getInstance()
					.getImageIcon("/obvatia/icons/printcontainerlabel.gif" ));
			
			btnPrintContainerSticker.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent arg0 ) {
					actionPrintContainerSticker();
				}
			});
			listToolBar.add(btnPrintContainerSticker);
		}
		return listToolBar;
	}

	/**
	 * Marks every row of the model, then refreshes the buttons under the multi-row rules.
	 */
	public void actionMarkAll() {
		table.setRowSelectionInterval(0, tableModel.getRowCount() - 1);
		refreshButtons();
	}

	/**
	 * Leaves only the first row marked rather than none, so the single-row button rules apply
	 * afterwards.
	 */
	public void actionUnMarkAll() {
		table.setRowSelectionInterval(0, 0);
		refreshButtons();
	}

	/**
	 * Asks for confirmation, reads the export directory setting of the plant, then starts the
	 * export thread with the marked work orders.
	 */
	public void actionExportToAxapta() {
		String exportDirAxapta = null;
		try {
			if (0 != JOptionPane
					.showConfirmDialog(this, res
							.getString("msgAre_you_sure_you_want_to_Export"),
							res.getString("msgConfirmation"),
							JOptionPane.YES_NO_OPTION)) {
				return;
			}

			// A missing setting makes toString fail. The handler reports it, the directory stays
			// null, and the error message below stops the export.
			Object objexpDirAx = ProxyAppServer.getInstance().getSettingValue(
					ABSSettings.getCurrentBusinessUnit().getPlant(),
					"EXPDIRAXAPTA");
			exportDirAxapta = objexpDirAx.toString();
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		if (exportDirAxapta == null) {
			JOptionPane.showMessageDialog(this, res
					.getString("msgDefine_Export_Axapta_Dir"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			int[] selectedRows = table.getSelectedRows();

			// The IDs are kept in selected so reselectWorkOrders can mark the same rows again
			// later.
			selected = new ArrayList();
			ArrayList workorders = new ArrayList();
			for (int i = 0; i < selectedRows.length; i++) {
				WorkOrder wo = (WorkOrder) tableModel
						.getObjectAt(table
								.convertViewRowToModelRow(selectedRows[i]));
				workorders.add(wo);
				selected.add(wo.getID());
			}
			ExportWorkOrdersToAxapta exportWO = new ExportWorkOrdersToAxapta(this, workorders);
			exportWO.start();
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
		}
	}

	/**
	 * Runs for every selection event, including those fired while a drag is still adjusting.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		refreshButtons();
	}

	

	/**
	 * Disable all single row specific buttons
	 */
	@Override
	public void disableButtons() {
		// Leaves the tool bar buttons (pick order, export, optimized pick list, sticker) and the
		// panel's own buttons unchanged. IssueDialog also calls it through the parent table
		// interface while an issue frame is shown.
		btnWorkOrder.setEnabled(false);
		btnGarmentPickList.setEnabled(false);
		btnLabels.setEnabled(false);
		btnEmblemPickList.setEnabled(false);
		btnCancelled.setEnabled(false);
		btnPriority.setEnabled(false);
		btnShowPO.setEnabled(false);
		btnIssue.setEnabled(false);
		btnDetAvailability.setEnabled(false);
		btnRecalculate.setEnabled(false);
		btnAddToPickingPool.setEnabled( false );
		btnDelFromPickingPool.setEnabled( false );
	}

    // checks that all selected work orders are delivered from stock and that their processing
    // stock rooms agree on picking registration for the current tab
    public boolean areSimilarWorkOrders() {
        // Needs at least one marked row. The processing stockroom of the first marked row is the
        // reference that the others are compared with.
        int[] selectedRows = table.getSelectedRows();
        int tabNo = ((WorkOrderStatusControlTableModel) tableModel).getTabNo();

        StockRoom firstStockRoom = ((WorkOrder) tableModel.getObjectAt(
                table.convertViewRowToModelRow(selectedRows[0]))).getProcessingStockRoom();

        if (firstStockRoom == null) {
            return false;
        }

        boolean sameRegPickingForWO = true;
        boolean sameRegPickingForSN = true;
        boolean sameRegPickingForGP = true;
        boolean sameRegPickingForCP = true;
        boolean sameRegPickingForSD = true;
        boolean origin134 = true;
        boolean origin6 = true;

        for (int i = 0; i < selectedRows.length; i++) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(
                    table.convertViewRowToModelRow(selectedRows[i]));
            if (wo == null) {
                return false;
            }

            // Any row not delivered from stock (deliverFrom 2), or without a stockroom, makes the
            // selection dissimilar.
            if (wo.getDeliverFrom() != 2L) {
                return false;
            }

            StockRoom procStockRoom = wo.getProcessingStockRoom();
            if (procStockRoom == null) {
                return false;
            }

            // origin134 stays true only if every row has origin 1, 3 or 4; origin6 stays true only
            // if every row has origin 6.
            int origin = wo.getOrigin();
            origin134 &= origin == 1
                    || origin == 3
                    || origin == 4;
            origin6 &= origin == 6;

            sameRegPickingForWO &= procStockRoom.isRegisterPickingForWorkorder()
                    == firstStockRoom.isRegisterPickingForWorkorder();

            sameRegPickingForSN &= procStockRoom.isRegisterPickingForSalesNote()
                    == firstStockRoom.isRegisterPickingForSalesNote();

            sameRegPickingForGP &= procStockRoom.isRegisterPickingForGeneralPool()
                    == firstStockRoom.isRegisterPickingForGeneralPool();

            sameRegPickingForCP &= procStockRoom.isRegisterPickingForCustomerPool()
                    == firstStockRoom.isRegisterPickingForCustomerPool();

            sameRegPickingForSD &= procStockRoom.isRegisterPickingForStockDeliver()
                    == firstStockRoom.isRegisterPickingForStockDeliver();

        }

        // Tabs 2 and 3 compare the work order flag for origin 1, 3 and 4 selections and the sales
        // note flag for origin 6 selections. A mix such as origins 1 and 6 returns false. Tab 4
        // accepts agreement on either pool flag, tab 5 uses the stock delivery flag, and any other
        // tab returns false.
        if (tabNo == 2 || tabNo == 3) {
            if (origin134) {
                return sameRegPickingForWO;
            } else if (origin6) {
                return sameRegPickingForSN;
            }
        } else if (tabNo == 4) {
            return sameRegPickingForGP || sameRegPickingForCP;
        } else if (tabNo == 5) {
            return sameRegPickingForSD;
        }

        return false;
    }

    private boolean isRegisterPickingFromStock() {
        return registerPickingFromStock;
    }

    /**
     * Sets every process button from the marked rows. With nothing marked the row buttons are
     * disabled. With one marked row the per-order rules apply. With several marked rows the group
     * rules apply first, then buttons are switched off for rows that do not fit.
     */
    @Override
    public void refreshButtons() {
        // Full access means access level 0.
        boolean isFullAccess = getAccessLevel() == 0
                && getAccessLevel() != 1;

        // When the form was opened from the switchboard without full access, every row button
        // stays off.
        if (getParentPresentationObject() != null &&
                ((JWorkOrderStatusControl) getParentPresentationObject()).isOpenFromSwitchboard() && !isFullAccess) {
            disableButtons();
            return;
        }

        boolean dialogWODefined = false;

        // Whether the WorkOrderApproval dialog is defined for the user's group. A failed check
        // counts as not defined, which keeps purchase order generation off.
        try {
            dialogWODefined = ProxyAppServer.getInstance().getApplicationAccessMgr().
                    isDialogDefinedForUserGroup("WorkOrderApproval");
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "");
        }

        int tabNo = ((WorkOrderStatusControlTableModel) tableModel).getTabNo();
        if (btnOptimizedPickList != null) {
            // Depends only on the REGISTERPICKINGFROMSTOCK setting, not on the marked rows.
            btnOptimizedPickList.setEnabled(isRegisterPickingFromStock());
        }
        if (btnPrintContainerSticker != null) {
            btnPrintContainerSticker.setEnabled(isFullAccess
                    && table.getSelectedRowCount() == 1);
        }
        if (table.getSelectedRowCount() == 0) {
            if (btnPickOrder != null) {
                btnPickOrder.setEnabled(false);
            }
            btnWorkOrder.setEnabled(false);
            btnGarmentPickList.setEnabled(false);
            btnLabels.setEnabled(false);
            btnEmblemPickList.setEnabled(false);
            btnCancelled.setEnabled(false);
            btnPriority.setEnabled(false);
            btnShowPO.setEnabled(false);
            btnIssue.setEnabled(false);
            // When availabilityCalculation is not 0, the calculation runs without rows
            // (actionDetAvailability then sends an empty list), so the button stays usable with
            // nothing marked.
            if (availabilityCalculation == 0) {
                btnDetAvailability.setEnabled(false);
            } else {
                btnDetAvailability.setEnabled(isFullAccess);
            }
            btnRecalculate.setEnabled(false);
            btnAddToPickingPool.setEnabled(false);
            btnDelFromPickingPool.setEnabled(false);
        } else {
            btnDetAvailability.setEnabled(isFullAccess);
            if (table.getSelectedRowCount() == 1) {

                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRow()));
                // Fills the status from the DTO status when it is missing, because every rule
                // below reads wo.getStatus().getCode().
                setStatusWO(wo);
                // Driver sales orders of origin 6 allow only cancelling, and only while the order
                // is not completed (30) or cancelled (40).
                if (wo != null && wo.getOrigin() == 6 && wo.isDriverSales()) {
                    disableButtons();
                    btnCancelled.setEnabled(isFullAccess
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40"));
                } else {
                    // Repeated ownership test: with retrieveDataOption 2, an order counts only
                    // when its processing stockroom is missing, has no managing business unit, or
                    // is managed by the current one. For example, option 2 with a stockroom
                    // managed by another unit disables the pick list, while option 0 skips the
                    // test.
                    btnGarmentPickList.setEnabled(isFullAccess && wo != null
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40")
                            && (retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() == null
                            || wo.getProcessingStockRoom().getManagedByBU() == null
                            || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID()))
                            && wo.getOrigin() != 12);
                    // Labels also need a printer defined for this workstation, but they do not
                    // require full access.
                    btnLabels.setEnabled(isPrinterDefinedPerWorkStation
                            && wo != null
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40")
                            && (retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() == null
                            || wo.getProcessingStockRoom().getManagedByBU() == null
                            || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID()))
                            && wo.getOrigin() != 12);
                    // The emblem pick list needs neither full access nor a printer.
                    btnEmblemPickList.setEnabled(wo != null
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40")
                            && (retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() == null
                            || wo.getProcessingStockRoom().getManagedByBU() == null
                            || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID()))
                            && wo.getOrigin() != 12);
                    // For a single row, availability follows only access and ownership.
                    btnDetAvailability.setEnabled(isFullAccess && wo != null && (retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() == null
                            || wo.getProcessingStockRoom().getManagedByBU() == null
                            || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID())));
                    // Cancelling uses a stricter test. With retrieveDataOption 2 and
                    // workOrderAccessRights other than 0, the stockroom must exist and be managed
                    // by the current unit. So a stockroom without a managing unit blocks
                    // cancelling here while it allows the other buttons.
                    btnCancelled.setEnabled(isFullAccess
                            && wo != null
                            && (workOrderAccessRights == 0
                            || retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() != null
                            && wo.getProcessingStockRoom().getManagedByBU() != null
                            && wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID()))
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40")
                            && wo.getOrigin() != 12);
                    // Priority can change only for codes 10, 15, 20 and 25, and only with the
                    // profile right.
                    btnPriority.setEnabled(isFullAccess && authUserToChangePriority && wo != null
                            && (wo.getStatus().getCode().equalsIgnoreCase("10")
                            || wo.getStatus().getCode().equalsIgnoreCase("15")
                            || wo.getStatus().getCode().equalsIgnoreCase("20")
                            || wo.getStatus().getCode().equalsIgnoreCase("25")));
                    btnIssue.setEnabled(isFullAccess && wo != null
                            && !wo.getStatus().getCode().equalsIgnoreCase("30")
                            && !wo.getStatus().getCode().equalsIgnoreCase("40")
                            && (retrieveDataOption != 2
                            || (wo.getProcessingStockRoom() == null
                            || wo.getProcessingStockRoom().getManagedByBU() == null
                            || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                            .getID()))
                            && !(wo.getOrigin() == 9 && wo.getSubType() == 1)
                            && !(wo.getOrigin() == 6 && wo.isBlocked())
                            && !JWorkOrder.isWorkOrderProcessByOtherWorkStation(wo)
                            && wo.getOrigin() != 12);

                    // In generate mode, && binds tighter than ||. An ordered order needs full
                    // access; an unordered one needs one of the open codes and a defined approval
                    // dialog. Outside generate mode the button shows existing purchase orders and
                    // stays off on stock delivery tables.
                    if (useApparelInterface && useWorkOrderPicking) {
                        btnShowPO.setEnabled(isFullAccess && wo != null && wo.isOrdered()
                                || wo != null && !wo.isOrdered() && (wo.getStatus().getCode().equalsIgnoreCase("10")
                                || wo.getStatus().getCode().equalsIgnoreCase("15")
                                || wo.getStatus().getCode().equalsIgnoreCase("20")
                                || wo.getStatus().getCode().equalsIgnoreCase("25")) && dialogWODefined);
                    } else {
                        btnShowPO.setEnabled(wo != null && wo.isExistPurchaseOrder() && !stockDelTable);
                    }

                    btnExportToAxapta.setEnabled(isFullAccess && areRowsSelectedForExportToAxapta());
                }
                // Pick order and work order printing are open for any single row, including driver
                // sales orders.
                if (btnPickOrder != null) {
                    btnPickOrder.setEnabled(true);
                }
                btnWorkOrder.setEnabled(true);
                // Recalculation needs delivery from stock, code 10, 20 or 25, ownership, and an
                // origin other than 12.
                btnRecalculate.setEnabled(wo != null
                                && wo.getDeliverFrom() == 2L
                                && (wo.getStatus().getCode().equalsIgnoreCase("10")
                                        || wo.getStatus().getCode().equalsIgnoreCase("20")
                                        || wo.getStatus().getCode().equalsIgnoreCase("25"))
                                && (retrieveDataOption != 2
                                        || (wo.getProcessingStockRoom() == null
                                        || wo.getProcessingStockRoom().getManagedByBU() == null
                                        || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit().getID()))
                                && wo.getOrigin() != 12);
                // Modify is restricted by ownership only when workOrderAccessRights is 2.
                btnModify.setEnabled(isFullAccess
                        && (workOrderAccessRights != 2
                        || retrieveDataOption != 2 || (wo.getProcessingStockRoom() == null
                        || wo.getProcessingStockRoom().getManagedByBU() == null
                        || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                        .getID())));
                // The picking pool buttons need ownership and eligibleForPickList for this tab;
                // adding also excludes completed and cancelled orders.
                boolean isForPickingPool = wo != null
                        && (retrieveDataOption != 2 || (wo.getProcessingStockRoom() == null
                        || wo.getProcessingStockRoom().getManagedByBU() == null
                        || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit()
                        .getID()));
                if (wo != null) {
                    isForPickingPool = isForPickingPool && eligibleForPickList(wo, tabNo);
                }
                btnAddToPickingPool.setEnabled(isForPickingPool
                        && !wo.getStatus().getCode().equalsIgnoreCase("30")
                        && !wo.getStatus().getCode().equalsIgnoreCase("40")
                        && wo.getOrigin() != 12);
                btnDelFromPickingPool.setEnabled(isForPickingPool
                        && wo.getOrigin() != 12);

                // Completed or cancelled orders pass access level 1 to adjustToolbarButtons
                // instead of the level from the menu. This only happens when the parent form is
                // known.
                boolean statusCancelOrCompleted = wo != null && wo.getStatus() != null
                        && ("30".equals(wo.getStatus().getCode())
                        || "40".equals(wo.getStatus().getCode()));
                if (getParentPresentationObject() != null
                        && getParentPresentationObject().getParentDataEntryForm() != null) {
                    adjustToolbarButtons(statusCancelOrCompleted,
                            statusCancelOrCompleted ? 1
                                    : ((WorkOrderStatusControlForm) getParentPresentationObject().getParentDataEntryForm()).getAccessLevelFromMenu());
                    setEnabledAddButton(((WorkOrderStatusControlForm) getParentPresentationObject().getParentDataEntryForm()).getAccessLevelFromMenu()
                            == 0);

                }

            } else {
                // With several rows, one driver sales row disables the row buttons and stops the
                // group rules below from enabling them again, while cancel is still set from
                // access and tab.
                if (table.getSelectedRowCount() > 1) {
                    int[] selectedRows = table.getSelectedRows();
                    boolean isDisable = false;
                    for (int i = 0; i < selectedRows.length; i++) {
                        WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                        if (wo != null && wo.getOrigin() == 6 && wo.isDriverSales()) {
                            disableButtons();
                            isDisable = true;
                            break;
                        }
                    }
                    if (btnPickOrder != null) {
                        btnPickOrder.setEnabled(true);
                    }
                    btnWorkOrder.setEnabled(true);
                    // Outside tab 6, cancel stays available for a group even with a driver sales
                    // row; the loop below may still switch it off.
                    btnCancelled.setEnabled(isFullAccess && (tabNo != 6));
                    if (!isDisable) {
                        btnGarmentPickList.setEnabled(isFullAccess && (tabNo != 6));
                        btnLabels.setEnabled(isFullAccess && isPrinterDefinedPerWorkStation && (tabNo != 6));
                        btnEmblemPickList.setEnabled(isFullAccess && (tabNo != 6));
                        btnPriority.setEnabled(isFullAccess && authUserToChangePriority);
                        btnIssue.setEnabled(isFullAccess && areRowsSelectedForIssue() && (tabNo != 6));
                        btnShowPO.setEnabled(false);
                        btnExportToAxapta.setEnabled(isFullAccess && areRowsSelectedForExportToAxapta());
                    }
                    // Recalculation and adding to the pool start enabled outside tab 6, and the
                    // loops below narrow them.
                    btnRecalculate.setEnabled(tabNo != 6);
                    WorkOrder wo;
                    btnAddToPickingPool.setEnabled(tabNo != 6);
                    // Under retrieveDataOption 2, rows owned by another unit switch off the row
                    // actions, and cancel stays possible only with workOrderAccessRights 0. The
                    // loop stops at the first completed or cancelled row, after switching off
                    // printing, cancel and adding to the pool.
                    for (int i = 0; i < selectedRows.length; i++) {
                        wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                        setStatusWO(wo);

                        if (retrieveDataOption == 2 && wo != null
                                && (wo.getProcessingStockRoom() != null
                                && wo.getProcessingStockRoom().getManagedByBU() != null
                                && wo.getProcessingStockRoom().getManagedByBU().getID() != ABSSettings.getCurrentBusinessUnit().getID())) {
                            btnLabels.setEnabled(false);
                            btnGarmentPickList.setEnabled(false);
                            btnEmblemPickList.setEnabled(false);
                            btnDetAvailability.setEnabled(false);
                            btnIssue.setEnabled(false);
                            btnRecalculate.setEnabled(false);
                            btnCancelled.setEnabled(workOrderAccessRights == 0
                                    && (tabNo != 6));
                            btnAddToPickingPool.setEnabled(false);
                            btnDelFromPickingPool.setEnabled(false);
                        }

                        if (wo != null && (wo.getStatus().getCode().equalsIgnoreCase("30")
                                || wo.getStatus().getCode().equalsIgnoreCase("40"))) {
                            btnGarmentPickList.setEnabled(false);
                            btnLabels.setEnabled(false);
                            btnEmblemPickList.setEnabled(false);
                            btnCancelled.setEnabled(false);
                            btnAddToPickingPool.setEnabled(false);
                            break;
                        }
                    }

                    if (!isDisable) {
                        // With REGISTERPICKINGFROMSTOCK set, a group pick list also needs
                        // areSimilarWorkOrders.
                        if (btnGarmentPickList.isEnabled() && registerPickingFromStock) {
                            btnGarmentPickList.setEnabled(areSimilarWorkOrders());
                        }
                        // Any row outside codes 10, 15, 20 and 25 switches priority off.
                        if (btnPriority.isEnabled()) {
                            for (int i = 0; i < selectedRows.length; i++) {
                                wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                                setStatusWO(wo);
                                if (wo != null
                                        && (!(wo.getStatus().getCode().equalsIgnoreCase("10")
                                        || wo.getStatus().getCode().equalsIgnoreCase("15")
                                        || wo.getStatus().getCode().equalsIgnoreCase("20")
                                        || wo.getStatus().getCode().equalsIgnoreCase("25")))) {
                                    btnPriority.setEnabled(false);
                                    break;
                                }
                            }
                        }
                    }
                    // Recalculation needs every row from stock and none completed or cancelled. PO
                    // generation needs every row unordered, in an open code, with the approval
                    // dialog defined. The pool buttons need every row eligible. Null rows are
                    // skipped by the first and last of these tests but block PO generation.
                    boolean enableRecalculate = true;
                    boolean enableShowPOs = isFullAccess && useApparelInterface && useWorkOrderPicking && !stockDelTable;
                    boolean isForPickingPool = true;
                    for (int i = 0; i < selectedRows.length; i++) {
                        wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                        setStatusWO(wo);

                        if (wo != null && (wo.getDeliverFrom() != 2L
                                || wo.getStatus().getCode().equalsIgnoreCase("30")
                                || wo.getStatus().getCode().equalsIgnoreCase("40"))) {
                            enableRecalculate = false;
                        }

                        if (wo == null
                                || wo.isOrdered()
                                || !(wo.getStatus().getCode().equalsIgnoreCase("10")
                                || wo.getStatus().getCode().equalsIgnoreCase("15")
                                || wo.getStatus().getCode().equalsIgnoreCase("20")
                                || wo.getStatus().getCode().equalsIgnoreCase("25")) || !dialogWODefined) {
                            enableShowPOs = false;
                        }
                        if (wo != null) {
                            isForPickingPool = isForPickingPool && eligibleForPickList(wo, tabNo);
                        }
                    }
                    btnRecalculate.setEnabled(enableRecalculate && (tabNo != 6));
                    btnShowPO.setEnabled(enableShowPOs);
                    btnAddToPickingPool.setEnabled(isForPickingPool && btnAddToPickingPool.isEnabled() && tabNo != 6);
                    btnDelFromPickingPool.setEnabled(isForPickingPool && tabNo != 6);
                }
            }
        }
    }

    /**
     * Uses hasAdvancedPicking as it stands when called; jbInit calls this before its own read of
     * that module.
     */
    public void setTextOnPickList() {
        if (res == null) {
            res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
        }
        if (hasAdvancedPicking) {
            btnGarmentPickList.setText(res.getString("btnManual_Picklist"));
        } else {
            btnGarmentPickList.setText(res.getString("btnGarment_Picklist"));
        }
    }

  /**
   * Builds the process buttons below the table. Titles take grid row 1 and buttons rows 2 and 3,
   * with one column per group: print in columns 1 and 2, status changes in 3, ordering in 4, issue
   * and recalculation in 5, and the picking pool in 6. Every button is created, even when it is
   * not placed, because refreshButtons uses all of them.
   */
  @Override
  protected void jbInit() {
	    super.jbInit();

	    if (res == null) res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
		ABSGridBagPanel southPanel = new ABSGridBagPanel();
		JABSFaddingLabel titlePrint        = new JABSFaddingLabel();
		titlePrint.setText(res.getString("btnPrint"));
		JABSFaddingLabel titleChangestatus = new JABSFaddingLabel();
		titleChangestatus.setText(res.getString("Change_status"));
		JABSFaddingLabel titleOrdering     = new JABSFaddingLabel();
		titleOrdering.setText(res.getString("Ordering"));
		JABSFaddingLabel titleAssigning  = new JABSFaddingLabel();
		titleAssigning.setText(res.getString("Assigning"));

		btnWorkOrder = new JABSButton();
	    btnWorkOrder.setText(res.getString("btnWork_order"));
		btnWorkOrder.setPreferredSize(new Dimension(130, 30));
		// Each action is also bound to a key: F2 work order, F3 pick list, F4 labels, F6 emblem
		// pick list, F7 cancel, F8 priority, F9 purchase orders, F12 issue, F11 availability,
		// Ctrl+R recalculation, and Ctrl with the keypad plus or minus for the picking pool.
		linkActionToButton(new AbstractActionFunction("workOrder") {
			public void actionPerformed(ActionEvent e) {
				actionWorkOrder();
			}
		}, btnWorkOrder, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true));

		btnGarmentPickList = new JABSButton();
		setTextOnPickList();
		btnGarmentPickList.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction(
				"garmentPickList") {
			public void actionPerformed(ActionEvent e) {
               // with a Leanlift or Kardex shuttle the pick list may be exported instead of printed
               if (hasLeanliftModule || hasKARDEXSHUTTLE) {
                   new J3ButtonDialog(getParentFrame()).openDialog();
               } else {
                   actionGarmentPickList();
               }
			}
		}, btnGarmentPickList, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true));

		btnLabels = new JABSButton();
		btnLabels.setText(res.getString("btnLabels"));
		btnLabels.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("labels") {
			public void actionPerformed(ActionEvent e) {
				actionLabels();
			}
		}, btnLabels, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0, true));
		btnEmblemPickList = new JABSButton();
		btnEmblemPickList.setText(res.getString("btnEmblem_Picklist"));
		btnEmblemPickList.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction(
				"emblemPickList") {
			public void actionPerformed(ActionEvent e) {
				actionEmblemPickList();
			}
		}, btnEmblemPickList, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true));

        btnCancelled = new JABSButton();
        btnCancelled.setText(res.getString("btnTo_Cancelled_"));
        btnCancelled.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction(
				"cancelled") {
			public void actionPerformed(ActionEvent e) {
				actionCancelled();
			}
		}, btnCancelled, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true));
		btnPriority = new JABSButton();
		btnPriority.setText(res.getString("btnTo_Priority_"));
		btnPriority.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("priority") {
			public void actionPerformed(ActionEvent e) {
				actionToPriorityWorkOrder();
			}
		}, btnPriority, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true));


	    // modules and settings in use
		try {
			// Modules and settings are read again here, so the button texts and the layout below
			// use current values.
			hasAdvancedPicking = ProxyAppServer
					.getInstance()
					.hasModule(
							ABSSettings.getCurrentBusinessUnit().getPlant()
									.getCode(), "ADVANCEDPICKING");

		    useApparelInterface = ProxyAppServer
				.getInstance()
				.hasModule(
						ABSSettings.getCurrentBusinessUnit().getPlant()
								.getCode(), "APPARELINTERFACE");
		  useWorkOrderPicking = ProxyAppServer.getInstance().getBooleanSettingValue("USEWORKORDERPICKING");
		  recalcReservationsAllowed = ProxyAppServer.getInstance().getIntegerSettingValue("RECALCRESERVATIONSALLOWED");

        } catch (Exception e) {
        	ExceptionHandler.handle(e);
        }

        btnShowPO = new JABSButton();
        // The text depends on the mode. actionShowGeneratePO chooses between showing and
        // generating by itself, so both branches of the handler call it.
        btnShowPO.setText(useApparelInterface && useWorkOrderPicking?res.getString("btnGenerate_P_O_s"):res.getString("btnShow_P_O_s"));
        btnShowPO.setPreferredSize(new Dimension(130, 30));
        linkActionToButton(new AbstractActionFunction("showPO") {
			public void actionPerformed(ActionEvent e) {
				try {
					if( (useApparelInterface && useWorkOrderPicking)) {
						  actionShowGeneratePO();
					} else {
						  actionShowGeneratePO();
					  }
					} catch (Exception ex) {
							 ExceptionHandler.handle(ex);
				}
			}
		}, btnShowPO, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true));

		btnIssue = new JABSButton();
		btnIssue.setText(res.getString("btnIssue"));
		btnIssue.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("issue") {
			public void actionPerformed(ActionEvent e) {
				actionIssue();
			}
		}, btnIssue, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true));

		btnDetAvailability = new JABSButton();
		btnDetAvailability.setText(res.getString("btnDetAvailability"));
		btnDetAvailability.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("detAvailability") {
			public void actionPerformed(ActionEvent e) {
				actionDetAvailability();
			}
		}, btnDetAvailability, KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, true));

		btnRecalculate = new JABSButton();
		btnRecalculate.setText(res.getString("btnRecalculate"));
		btnRecalculate.setToolTipText(res.getString("btnRecalculate_Ctrl_R"));
		btnRecalculate.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("recalculate") {
			public void actionPerformed(ActionEvent e) {
				actionRecalculate();
			}
		}, btnRecalculate, KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK, true));

		btnAddToPickingPool = new JABSButton();
		btnAddToPickingPool.setText(res.getString("btnAddToPickingPool"));
		btnAddToPickingPool.setToolTipText(res.getString("btnAddToPickingPool_Ctrl_Plus"));
		btnAddToPickingPool.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("addToPickingPool") {
			public void actionPerformed(ActionEvent e) {
				actionUpdateWOPickingPool(1);
			}
		}, btnAddToPickingPool, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, ActionEvent.CTRL_MASK, true));

		btnDelFromPickingPool = new JABSButton();
		btnDelFromPickingPool.setText(res.getString("btnDelFromPickingPool"));
		btnDelFromPickingPool.setToolTipText(res.getString("btnDelFromPickingPool_Ctrl_Minus"));
		btnDelFromPickingPool.setPreferredSize(new Dimension(130, 30));
		linkActionToButton(new AbstractActionFunction("delFromPickingPool") {
			public void actionPerformed(ActionEvent e) {
				actionUpdateWOPickingPool(0);
			}
		}, btnDelFromPickingPool, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, ActionEvent.CTRL_MASK, true));

		southPanel.addComponent(titlePrint, 1, 1, 2, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.4,
				0.2);
		southPanel.addComponent(titleChangestatus, 1, 3, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.4,
				0.2);
		southPanel.addComponent(titleOrdering, 1, 4, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.4,
				0.2);
		southPanel.addComponent(titleAssigning, 1, 5, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.4, 0.2);

		southPanel.addComponent(btnWorkOrder, 2, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);
		southPanel.addComponent(btnLabels, 2, 2, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 0.2, 0.2);


		southPanel.addComponent(btnGarmentPickList, 3, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);
		southPanel.addComponent(btnEmblemPickList, 3, 2, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);

		southPanel.addComponent(btnCancelled, 2, 3, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);
		southPanel.addComponent(btnPriority, 3, 3, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);

		southPanel.addComponent(btnShowPO, 2, 4, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);
		southPanel.addComponent(btnDetAvailability, 3, 4, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);

		southPanel.addComponent(btnIssue, 2, 5, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
				0.2);

		// btnRecalculate is placed only when RECALCRESERVATIONSALLOWED is YES and work order
		// picking is off; the picking pool buttons are placed only with advanced picking.
		if(recalcReservationsAllowed == RECALC_RESERVATIONS_ALLOWED_YES && !useWorkOrderPicking){
			southPanel.addComponent(btnRecalculate, 3, 5, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
					0.2);
		}

        if(hasAdvancedPicking) {
            southPanel.addComponent(btnAddToPickingPool, 2, 6, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
					0.2);
        }
        if(hasAdvancedPicking) {
            southPanel.addComponent(btnDelFromPickingPool, 3, 6, 1, 1,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.2,
					0.2);
        }
		// The process buttons stand above the panel's tool bar (Show columns, Mark all, ...).
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(southPanel, BorderLayout.NORTH);
		bottomPanel.add(toolBar, BorderLayout.SOUTH);
		this.add(bottomPanel, BorderLayout.SOUTH);
		// Nothing is marked yet, so the row buttons start disabled.
		disableButtons();

	}

	  /**
	   * Opens the order under the lead row after the access checks. An order being processed at
	   * another workstation opens with mode 3 instead of the requested mode.
	   */
	  @Override
	  protected void openDialogFromExistingRow(int mode) throws Exception {

		int woStatusControlTabNo = ((WorkOrderStatusControlTableModel)getTableModel()).getTabNo();
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		WorkOrder wo = (WorkOrder) tableModel
				.getObjectAt(table.convertViewRowToModelRow(row));
		boolean isWorkOrderProcessByOtherWorkStation = JSalesOrder.isWorkOrderProcessByOtherWorkStation(wo);

		// the open dialog is kept only for an open sales order on a sales document in tab 2 or 3
		if ((hasTrade()) && !(openSalesOrder &&
				wo != null && (wo.getOrigin() == 6 || wo.getOrigin() == 7) &&
				(woStatusControlTabNo == 2 ||
		         woStatusControlTabNo == 3))) {

			if (dataEntryDialog != null) {
				dataEntryDialog.actionDestroy();
			}
			dataEntryDialog = null;

		}

		// acceptWO applies the business-unit restriction. isValidCust_WO may show an error and
		// block opening, but the row is still marked and remembered.
		if(acceptWO(wo)){
			if (isValidCust_WO(wo)) {
				if( isWorkOrderProcessByOtherWorkStation ) {
				 super.openDialogFromExistingRow( 3 );
				} else {
					super.openDialogFromExistingRow(mode);
				}
			}

			table.setRowSelectionInterval(row,row);
			saveRowSelected = row;
		}
	  }

	  /**
	   * Returns the work order under the lead selected row, or null when nothing is selected.
	   */
	  public WorkOrder getSelectedRow() {
		  int row = table.getSelectedRow();
			if (row < 0) {
				return null;
			}
			return (WorkOrder) getTableModel().getObjectAt(table.convertViewRowToModelRow(row));
	  }

	  /**
	   * Replaces any open optimized pick list dialog; the flag tells it whether stockroom location
	   * areas are used.
	   */
	  private void actionOptimizedPickList()
	  {
          if (dlgOptimizedPickList != null) {
              dlgOptimizedPickList.dispose();
          }
          dlgOptimizedPickList = new OptimizedPickListDialog(getParentFrame(),true, (useStockRoomLocationArea == 1));
	  }

	  /**
	   * Prints the pick order for all marked rows in one run.
	   */
	  private void actionPickOrder() {
		  try{
				if (table.getSelectedRowCount()<=0) return;
				int[] selectedRows = table.getSelectedRows();
				WorkOrder wo;
				long workOrderIds[] = new long[selectedRows.length];
				for(int i = 0; i < selectedRows.length; i++) {
					wo = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
					workOrderIds[i] = wo.getID();
				}
			    printPickOrderReport(workOrderIds);
		  } catch (Exception e) {
				ExceptionHandler.handle(e);
		  }
	  }

	  /**
	   * Public and static; null or empty input prints nothing. The language is the user's when it
	   * translates descriptions and the plant's otherwise, reloaded from the server by ID. The IDs
	   * are stored as report parameters under one run ID, which the report receives.
	   */
	  public static final void printPickOrderReport(long[] workOrderIds) throws Exception {
	  	if(workOrderIds == null || workOrderIds.length == 0) return;
		Language language = null;
		if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
			language = ABSSettings.getCurrentLanguage();
		}else{
			language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
		}
		language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>(workOrderIds.length);
		for (int i = 0; i < workOrderIds.length; i++) {
		 parameters.add(new ReportParam(workOrderIds[i]));
		}
		long reportRunID = ProxyAppServer.getInstance()
		.getApplicationAccessMgr().createReportParams(parameters);
		ReportEngineNew ren = new ReportEngineNew("PickOrder.rpt");
		ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		for (int i = 0; i < workOrderIds.length; i++) {
		 ren.setParameter("{?PARAM_WO_ID}", String.valueOf(workOrderIds[i]));
		}
		// Printed with the configuration stored for WorkOrderStatusControl at this workstation.
		PrintingEngineManager.getInstance().doPrintConfigured(ren,ren.getReportFileName(),
		                 				 0, "WorkOrderStatusControl",true,0,ABSSettings.getWorkstationSettings());
	  }

	/**
	 * Uses the lead row only. The distribution point comes from the order for origin 6 and from
	 * the wearer employment otherwise, each falling back to the DTO object when the loaded one is
	 * missing.
	 */
	protected void actionPrintContainerSticker() {
		 try{
				WorkOrder selectedWO = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRow()));
			long ID = -1;
		  PrintContainerStickersForConsumptionPointForm form =new PrintContainerStickersForConsumptionPointForm(getParentFrame());
			if(selectedWO.getOrigin()==6){
				if (selectedWO.getDistributionPoint() != null) ID = selectedWO.getDistributionPoint().getID();
				else ID = selectedWO.getDTODistributionPoint().getID();
			}else{
				if (selectedWO.getWearerEmployment() != null) ID = selectedWO.getWearerEmployment().getDistributionPoint().getID();
				else ID = selectedWO.getDTOWearerEmployment().getDTODeptPerDistributionPoint().getID();
			}
			DistributionPoint distributionPoint = new DistributionPoint(ID);
			form.setDistributionPoint(distributionPoint);
			form.setRequestedDeliveryDate(selectedWO.getNeededDate());
			form.launchDialog();
		  } catch (Exception e) {
				ExceptionHandler.handle(e);
		  }
	}

	/**
	 * Prints the marked rows in two runs. Orders of origin other than 6 and 7 go to WorkOrder.rpt;
	 * origin 6 orders go to the sales order report with TRADE, or the sales note report without
	 * it. Origin 7 orders are in neither run. Afterwards orders may be marked printed according to
	 * updateWOPrinted.
	 */
	private void actionWorkOrder() {
	  boolean setPrint = false;
	  boolean isSalesNote = false, isWOPrinted;
	  String reportName = "WorkOrder.rpt";
		if (table.getSelectedRowCount()>0) {
        		try{
        			int[] selectedRows = table.getSelectedRows();

                    boolean hasTrade = false;
                    try {
						hasTrade = ProxyAppServer.getInstance().hasModule(
								ABSSettings.getCurrentBusinessUnit().getPlant()
										.getCode(), "TRADE");
					} catch (Exception ex) {
						ExceptionHandler
								.handleWithLogOnly(ex, "Fail to check TRADE module!");
					}

                    Language language = null;
					if(ABSSettings.getCurrentLanguage().isTranslateDescription()){
						language = ABSSettings.getCurrentLanguage();
					}else{
						language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
					}
					language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

        			ReportEngineNew ren = new ReportEngineNew(reportName);
					ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
					ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());

					WorkOrder wo;
					ArrayList parameters = new ArrayList();
					ReportParam rp = null;
					for (int i = 0; i < selectedRows.length; i++) {
						wo = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));

						// Origin 6 and 7 orders are left out of WorkOrder.rpt.
						if(wo.getOrigin()!=6 && wo.getOrigin()!=7){
							rp = new ReportParam(wo.getID());
							parameters.add(rp);
						}
					}
					// WorkOrder.rpt uses the print configuration of dialogNameForReport when one
					// exists, and a preview otherwise. The split flag is true for setting 1, asked
					// for setting 2, and false otherwise.
					if(parameters.size() > 0 ){
                        boolean printSplitPerLine = workOrderPrintViaWOSC == 1 ||
																				 workOrderPrintViaWOSC == 2 &&

                          JOptionPane.showConfirmDialog(
                          WorkOrdersStatusControlTable.this,
                          res.getString("msgPrintSplitPerLine"),
                          res.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
						long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
						ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(printSplitPerLine));
						ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

						FormPrintConfiguration fpc = PrintingEngineManager.getInstance().hasPrintConfiguration(dialogNameForReport,reportName,ABSSettings.getWorkstationSettings());
						if (fpc!=null) {
								PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
									   0, dialogNameForReport,true,0,ABSSettings.getWorkstationSettings());
						} else {
							PrintingEngineManager.getInstance().printPreview(ren);
						}
					}
					for (int i = 0; i < selectedRows.length; i++) {
						wo = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
						ExceptionHandler.addToLog("\nF2 print WOSC: setting updateWOPrinted="+ updateWOPrinted
                                                      + ", WO.NUMBER="+wo.getWorkOrderNumber()
                                                      + ", WO.origin="+wo.getOrigin()
                                                      + ", WO.Printed="+wo.isWorkOrderPrinted());
    					isSalesNote = (wo.getOrigin()==6);
    					isWOPrinted = wo.isWorkOrderPrinted();
    					// Setting 2 asks for each unprinted order; setting 1 marks without asking.
    					// Non-sales orders are updated at once. For origin 6 orders only setPrint
    					// is raised here, and they are updated after the sales report.
    					if(updateWOPrinted==2 && !isWOPrinted){
                            // confirmation to set WO printed as well
                            int nRet = JOptionPane.showConfirmDialog(this,
					                           		res.getString("msgMarkPrinted"),
						                           	res.getString("msgConfirmation"),
						                           	JOptionPane.YES_NO_OPTION);

                            if (nRet == JOptionPane.YES_OPTION) {
                                if(!isSalesNote){
                                    updateWO(wo, isWOPrinted);
                                }
                                setPrint = true;
                            }
                    }



    				if(updateWOPrinted==1 && !wo.isWorkOrderPrinted()){
                        if(!isSalesNote){
                            updateWO(wo, isWOPrinted);
                        }
                        setPrint = true;
	    			}

				}

				// The second run prints only origin 6 orders.
				if(hasTrade){
					ren = new ReportEngineNew("SalesOrder.rpt");
				}else{
					ren = new ReportEngineNew("SalesNote.rpt");
				}
				ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
				ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());

				parameters = new ArrayList();
				rp = null;
				for (int i = 0; i < selectedRows.length; i++) {
					wo = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));

					if(wo.getOrigin()==6){
						rp = new ReportParam(wo.getID());
						parameters.add(rp);
					}
				}
				if(parameters.size() > 0 ){
					long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
					ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

					PrintingEngineManager.getInstance().printPreview(ren);
				}
                // Once any row has raised setPrint, every marked origin 6 row goes to updateWO,
                // which skips orders already printed.
                if(setPrint) {
				  	for (int i = 0; i < selectedRows.length; i++) {
						wo = (WorkOrder)this.tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
						if(wo.getOrigin()==6) {
						  isWOPrinted = wo.isWorkOrderPrinted();
						  updateWO(wo, isWOPrinted);
					    }
					 }
   				}

			}catch(Exception e){
                        ExceptionHandler.handle(e);
			}
		}

	}


  /**
   * Marks the order printed, locally and on the server, only for settings 1 and 2 and only when it
   * was not printed yet.
   */
  private void updateWO(WorkOrder wo, boolean isWorkOrderPrinted) {
    if ((updateWOPrinted == 1 || updateWOPrinted == 2) && !isWorkOrderPrinted) {
      try {
        ExceptionHandler.addToLog("WOSC.updateWO() : ID=" + wo.getID() + ", number=" + wo.getWorkOrderNumber());
        wo.setWorkOrderPrinted(true);
        ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderPrinted(wo);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Prints the garment pick list for the marked rows. The first marked row decides, from its tab,
   * origin, stockroom and delivery, whether the unique stockroom pick list is used. Missing pick
   * lists are generated first, already printed ones may be left out, and optional work order or
   * one-step reports follow.
   */
  private void actionGarmentPickList() {
    ArrayList selectedWO = new ArrayList();
    if (table.getSelectedRowCount() > 0) {
      try {
        int[] selectedRows = table.getSelectedRows();

        boolean hasData = false;
        int tabNo = ((WorkOrderStatusControlTableModel) tableModel).getTabNo();
        WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[0]));

        int origin = wo.getOrigin();
        StockRoom stockRoom = wo.getProcessingStockRoom();
        // For example, on tab 2 a first row of origin 3 from stock, whose stockroom registers
        // picking for work orders, gives the unique report. The same row with deliverFrom 1 gives
        // GarmentPickList, or StockroomItemPickList on a stock delivery table.
        boolean tab1or2UniqueRep = (tabNo == 2 || tabNo == 3);
        boolean tab3UniqueRep = (tabNo == 4);
        boolean tab4UniqueRep = (tabNo == 5);

        if (stockRoom == null) {
          tab1or2UniqueRep = false;
          tab3UniqueRep = false;
          tab4UniqueRep = false;
        } else {
          // a unique pick list only applies when the stockroom registers picking for this kind of order
          tab1or2UniqueRep &= (stockRoom.isRegisterPickingForWorkorder() && (origin == 1
                  || origin == 3 || origin == 4))
                  || (origin == 6 && stockRoom.isRegisterPickingForSalesNote());
          tab3UniqueRep &= stockRoom.isRegisterPickingForGeneralPool() || stockRoom.isRegisterPickingForCustomerPool();
          tab4UniqueRep &= stockRoom.isRegisterPickingForStockDeliver();
        }
        boolean uniquePickList = ((tab1or2UniqueRep) || (tab3UniqueRep) || tab4UniqueRep) && wo.getDeliverFrom() == 2L;

        ReportEngineNew ren = null;
        if (stockDelTable == false) {
          if (uniquePickList) {
            ren = new ReportEngineNew("UniqueStockroomItemPickList.rpt");
          } else {
            ren = new ReportEngineNew("GarmentPickList.rpt");
          }
        } else {
          if (uniquePickList) {
            ren = new ReportEngineNew("UniqueStockroomItemPickList.rpt");
          } else {
            ren = new ReportEngineNew("StockroomItemPickList.rpt");
          }
        }

        try {
          paramShowArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA") == 1 ? "True" : "False";
        } catch (Exception ex) {
          paramShowArea = "False";
        }
        ren.setParameter("{?PARAM_SHOW_AREA}", paramShowArea);

        Language language = null;
        if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
          language = ABSSettings.getCurrentLanguage();
        } else {
          language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
        }
        language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
        ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());

        ArrayList parameters = new ArrayList();
        ReportParam rp = null;
        boolean includeAlreadyPrintedPickLists = true;

        StringBuffer woNumbers = new StringBuffer();
        int nr = 0;

        ArrayList generatePickListForWO = new ArrayList();
        boolean doGeneratePickList = false;

        for (int i = 0; i < selectedRows.length; i++) {
          wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
          selectedWO.add(wo);
          boolean isWOCompletelyPicked = false;
          if (this.hasAdvancedPicking) {
            isWOCompletelyPicked = ProxyAppServer.getInstance().getGarmentMgr().isWorkOrderCompletelyPicked(wo.getID());
          }

          // An order counts as already printed when its flag is set, unless advanced picking is on
          // and a phased delivery is not yet completely picked.
          if (wo.isPickListPrinted() && (!this.hasAdvancedPicking || (!wo.isAllowPhasedDelivery() || isWOCompletelyPicked))) {
            if (woNumbers.length() > 0) {
              woNumbers.append(", ");
            }
            woNumbers.append(wo.getWorkOrderNumber());
            nr++;
          }

          // prepare generating missing pick lists
          try {
            // Unique pick lists are generated for orders not yet on a pick list. With advanced
            // picking they are also generated for unprinted non-phased orders and for phased
            // orders that are not completely picked.
            if (uniquePickList && (!ProxyAppServer.getInstance().getGarmentMgr().isWorkOrderOnPicklist(wo.getID()) || (this.hasAdvancedPicking && ((!wo.isPickListPrinted() && !wo.isAllowPhasedDelivery()) || (wo.isAllowPhasedDelivery() && !isWOCompletelyPicked))))) {
              doGeneratePickList = true;
              generatePickListForWO.add(wo);
            }
          } catch (Exception e) {
            ExceptionHandler.handle(e);
          }
        }

        // generate missing pick lists
        if (doGeneratePickList) {
          boolean updateWOinPool = false;

          ArrayList addedToPickingPool = new ArrayList();
          // With advanced picking, orders already in the picking pool are listed in a question. No
          // generates only for the others; Yes removes them from the pool
          // (updateWorkOrdersPickingPool with 0) before generating for all of them.
          if (this.hasAdvancedPicking) {
            ArrayList notAddedToPickingPool = new ArrayList();
            StringBuffer woInPoolNum = new StringBuffer();

            for (int i = 0; i < generatePickListForWO.size(); i++) {
              WorkOrder woNotPL = (WorkOrder) generatePickListForWO.get(i);
              if (woNotPL.getAddedToItemPickingPool() == 1) {
                addedToPickingPool.add(woNotPL);
                if (woInPoolNum.length() > 0) {
                  woInPoolNum.append(", ");
                }
                woInPoolNum.append(woNotPL.getWorkOrderNumber());
              } else {
                notAddedToPickingPool.add(woNotPL);
              }
            }

            if (addedToPickingPool != null && addedToPickingPool.size() > 0) {
              int nRet = JOptionPane.showConfirmDialog(this, res.getString("msgWork_order3")
                      + " " + woInPoolNum + res.getString("msg_already_added_to_pool"), res.getString("msgPrint_stock_picklist"), JOptionPane.YES_NO_OPTION);
              if (nRet == JOptionPane.NO_OPTION) {
                generatePickListForWO = notAddedToPickingPool;
              } else {
                updateWOinPool = true;
              }
            }
          }

          try {
            if (updateWOinPool) {
              ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrdersPickingPool(addedToPickingPool, 0);
            }
            if (generatePickListForWO != null && generatePickListForWO.size() > 0) {
              ProxyAppServer.getInstance().getStockRoomMgr().processWOForPickList(generatePickListForWO);
            }
          } catch (Exception e) {
            // A failure while generating stops the whole action before anything is printed.
            ExceptionHandler.handleWithDialog(e, "");
            return;
          }
        }

        // Up to 10 printed orders are listed by number, and more than 10 give a general text.
        // Answering No leaves them out of the report.
        if (woNumbers.length() > 0) {
          int nRet = JOptionPane.showConfirmDialog(this, (nr <= 10 ? (
                  res.getString("msgWork_order3") + " " + woNumbers) : (
                          res.getString("msgMoreThan10"))) + res.getString("msg_already_printed_on_a"),
                  res.getString("msgPrint_stock_picklist"), JOptionPane.YES_NO_OPTION);
          if (nRet == JOptionPane.NO_OPTION) {
            includeAlreadyPrintedPickLists = false;
          }
        }

        // AMM: ask whether the work order is to be printed with the pick list
        boolean printWOwithPickListForAMM = false;
        if (this.isAMM) {
          // isAMM adds a question on whether the work order itself is printed with the pick list;
          // the answer is used after the pick list.
          int ret = JOptionPane.showConfirmDialog(this, res.getString("msgPrintWOInPickList"), res.getString("Question"), JOptionPane.YES_NO_OPTION);
          printWOwithPickListForAMM = ret == JOptionPane.YES_OPTION;
        }

        // one report parameter per pick list number
        for (int i = 0; i < selectedRows.length; i++) {
          wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));

          // Every row goes into the report unless it was printed and the user chose to leave
          // printed ones out. Rows left out were already printed, so setting the flag from the
          // first included row onward leaves every row flagged.
          if ((wo.isPickListPrinted() && includeAlreadyPrintedPickLists) || !wo.isPickListPrinted()) {
            hasData = true;
            rp = new ReportParam(wo.getWorkOrderNumber());
            parameters.add(rp);
          }

          if (hasData) {
            wo.setPickListPrinted(true);
            try {
              ProxyAppServer.getInstance().getGarmentMgr().updatePickListPrinted(wo.getID(), false, true);
            } catch (Exception e) {
              ExceptionHandler.handle(e);
            }
          }
        }

        // The GarmentPickList parameters describe the parent's filter. Department and stockroom
        // come from its combos; the selection name, date option (counted from 0) and date range
        // come from the sibling table of this kind. Customer tables use the maximum date as the
        // upper bound.
        JWorkOrderStatusControl parent = (JWorkOrderStatusControl) getParentPresentationObject();
        String plantDept = "";
        PlantDepartment plantDepartment = (PlantDepartment) parent.cmbPlantDepartment.getSelectedItem();
        plantDept = plantDepartment != null ? plantDepartment.getDescription() : "null";
        String stockRoomName = "";
        StockRoom sr = (StockRoom) parent.cmbStockroom.getSelectedItem();
        stockRoomName = sr == null || sr.getName().equals("") ? null : sr.getName();

        String selectionName = "";
        int dateSelection = 0;

        Date dateFrom = currentDate;
        Date dateTo = currentDate;
        if (custTable == false && poolTable == false && stockDelTable == false) {
          selectionName = parent.allGarmTable.currentSelectionCriteria == null ? "All" : parent.allGarmTable.currentSelectionCriteria.getName();
          dateSelection = parent.allGarmTable.cmbDateSelection.getSelectedOption() - 1;
          dateFrom = parent.allGarmTable.dateFrom;
          dateTo = parent.allGarmTable.dateTo;
        } else if (custTable == true) {
          selectionName = parent.customerGarmTable.currentSelectionCriteria == null ? "All" : parent.customerGarmTable.currentSelectionCriteria.getName();
          dateSelection = parent.customerGarmTable.cmbDateSelection.getSelectedOption() - 1;
          dateFrom = parent.customerGarmTable.dateFrom;
          dateTo = ABSUtil.getABSMaxDate();
        } else if (poolTable == true) {
          selectionName = parent.poolTable.currentSelectionCriteria == null ? "All" : parent.poolTable.currentSelectionCriteria.getName();
          dateSelection = parent.poolTable.cmbDateSelection.getSelectedOption() - 1;
          dateFrom = parent.poolTable.dateFrom;
          dateTo = parent.poolTable.dateTo;
        } else if (stockDelTable == true) {
          selectionName = parent.stockDeliveryTable.currentSelectionCriteria == null ? "All" : parent.stockDeliveryTable.currentSelectionCriteria.getName();
          dateSelection = parent.stockDeliveryTable.cmbDateSelection.getSelectedOption() - 1;
          dateFrom = parent.stockDeliveryTable.dateFrom;
          dateTo = parent.stockDeliveryTable.dateTo;
        }
        // These filter parameters go only to GarmentPickList: never on stock delivery tables and
        // never with the unique report.
        if (hasData && stockDelTable == false && !uniquePickList) {
          ren.setParameter("{?PARAM_PLANTDEPARTMENT}", String.valueOf(plantDept));
          ren.setParameter("{?PARAM_STOCKROOM}", String.valueOf(stockRoomName));
          ren.setParameter("{?PARAM_DATESELECTION}", String.valueOf(dateSelection));
          ren.setParameter("{?PARAM_MIN_DATE}", String.valueOf(dateFrom));
          ren.setParameter("{?PARAM_MAX_DATE}", String.valueOf(dateTo));
          ren.setParameter("{?PARAM_SELECTIONCRITERIA}", String.valueOf(selectionName));
        }

        // ask whether work order pick list lines are printed -> parameter {?PARAM_PRINTWORKORDERPICKLIST}
        int printWOPicklist = JOptionPane.NO_OPTION;
        // The pick list lines question is asked once per print, and its answer is also passed to
        // the one-step reports.
        if (hasData) {
          printWOPicklist = JOptionPane.showConfirmDialog(this, res.getString("msgPrintWorkOrderPicklistLine"), res.getString("Question"), JOptionPane.YES_NO_OPTION);
          long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
          ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
          ren.setParameter("{?PARAM_PRINTWORKORDERPICKLIST}", String.valueOf(printWOPicklist == JOptionPane.YES_OPTION));
          PrintingEngineManager.getInstance().printPreview(ren);
        }

        // AMM specific report run
        if (printWOwithPickListForAMM) {
          // When the isAMM question was answered yes, WorkOrder.rpt is printed for the IDs that
          // the contract manager returns for the first row's stockroom, numbered from 1. The
          // method then ends without one-step reports.
          ren = new ReportEngineNew("WorkOrder.rpt");
          language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
          ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
          ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
          parameters.clear();
          int idx = 1;
          ArrayList allWOs = ProxyAppServer.getInstance().getContractMgr().getWorkOrderIDsForReport(stockRoom.getID(), language.getCode(), selectedWO);
          for (Iterator it2 = allWOs.iterator(); it2.hasNext();) {
            Long woID = (Long) it2.next();
            parameters.add(new ReportParam(woID.longValue(), idx++, "GARMENT PICKLIST"));
          }

          long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
          boolean printSplitPerLine = workOrderPrintViaWOSC == 1 || (workOrderPrintViaWOSC == 2 && JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, res.getString("msgPrintSplitPerLine"), res.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION));
          ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(printSplitPerLine));
          ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
          PrintingEngineManager.getInstance().printPreview(ren);
          return;
        }

        // One-step reports follow only the normal pick list. For example, with setting 2 and rows
        // of origin 1 and 6, the origin 1 row goes to WorkOrder_PL and the origin 6 row to
        // SalesOrder_PL with TRADE, or SalesNote_PL without it. Empty lists are skipped, so a null
        // report name is never used.
        if (!uniquePickList && settingPrintOneStepPickListAndWo != 0) {
          String reportName = null;
          boolean hasTrade = false;
          try {
            hasTrade = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
          } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Fail to check TRADE module!");
          }

          parameters.clear();
          ArrayList salesParameters = new ArrayList();
          String salesReportName = null;
          for (int i = 0; i < selectedRows.length; i++) {
            wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
            if (settingPrintOneStepPickListAndWo != 1
                    && (settingPrintOneStepPickListAndWo != 2 || wo.getOrigin() == 6)) {
              if (hasTrade) {
                salesReportName = "SalesOrder_PL.rpt";
              } else {
                salesReportName = "SalesNote_PL.rpt";
              }
              salesParameters.add(new ReportParam(wo.getID()));
            } else {
              reportName = "WorkOrder_PL.rpt";
              rp = new ReportParam(wo.getID());
              parameters.add(rp);
            }
          }
          language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
          // The language is reloaded, and the split flag follows WORKORDERPRINTVIAWOSC as in
          // actionWorkOrder.
          boolean printSplitPerLine = workOrderPrintViaWOSC == 1 || (workOrderPrintViaWOSC == 2 && JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, res.getString("msgPrintSplitPerLine"), res.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION));
          // Each report gets its own run with only the rows chosen for it.
          String[] reportNames = {reportName, salesReportName};
          ArrayList[] reportParameters = {parameters, salesParameters};
          for (int r = 0; r < reportNames.length; r++) {
            if (reportParameters[r].isEmpty()) {
              continue;
            }
            ren = new ReportEngineNew(reportNames[r]);
            ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
            ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());

            long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(reportParameters[r]);
            ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(printSplitPerLine));
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            ren.setParameter("{?PARAM_PRINTWORKORDERPICKLIST}", String.valueOf(printWOPicklist == JOptionPane.YES_OPTION));
            PrintingEngineManager.getInstance().printPreview(ren);
          }
        }
      } catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }
  }

  /**
   * Prints labels order by order. The user is asked about an already printed order, and only No
   * skips it, so closing the question prints too.
   */
  private void actionLabels() {
    if (table.getSelectedRowCount() <= 0) {
      return;
    }

    int[] selectedRows = table.getSelectedRows();
    for (int i = 0; i < selectedRows.length; i++) {
      WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
      int nRet;
      if (!wo.isLabelsPrinted() || (nRet = JOptionPane.showConfirmDialog(this, res.getString("msgWork_order1")
              + wo.getWorkOrderNumber() + res.getString("msg_labels_are_already"),
              res.getString("msgPrint_labels"), JOptionPane.YES_NO_OPTION)) != JOptionPane.NO_OPTION) {
        try {
          // Loads the full order with its lines. Only orders with a wearer employment print. Each
          // line gets a code label preview with layout kind 1, and a name label preview with
          // layout kind 2 on this workstation's printer when such a layout is configured. A
          // missing customer or function is passed as -1.
          WorkOrder w = (WorkOrder) ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(wo.getID());
          ArrayList lines = w.getAllWorkOrderLines();
          Customer c = w.getCustomer();
          long custId = -1;
          if (c != null) {
            custId = c.getID();
          }
          long funcId = -1;
          if (w.getWearerEmployment() != null) {
            WearerFunction wf = w.getWearerEmployment().getWearerFunction();
            if (wf != null) {
              funcId = wf.getID();
            }
            LabelLayout llCode = ProxyAppServer.getInstance().getScanMgr().
                    getConfiguredLabelLayout(custId, funcId,
                            1);
            LabelLayout llName = ProxyAppServer.getInstance().getScanMgr().
                    getConfiguredLabelLayout(custId, funcId,
                            2);

            LabelPrinter lpCode = null;
            LabelPrinter lpName = new LabelPrinter();
            if (llName != null) {
              lpName = ProxyAppServer.getInstance().getScanMgr().
                      getConfiguredLabelPrinter(llName.getID(),
                              ABSSettings.getWorkstationSettings().getID());
            }
            for (int idx = 0; idx < lines.size(); idx++) {
              WorkOrderLine woLine = (WorkOrderLine) lines.get(idx);
              woLine.setWorkOrder(w);
              new PrintLabelPreviewDialog(getParentFrame(), woLine,
                      1, lpCode, llCode,
                      woLine.getQuantityOrdered());
              // The invoice business unit comes from the wearer's customer and the line's product.
              BusinessUnit invoiceBU = (BusinessUnit) ProxyAppServer.getInstance().getProductMgr().getInvoiceBusinessUnitForProduct(w.getWearerEmployment().getWearer().getCustomer().getID(), woLine.getProduct().getID());
              if (llName != null) {
                new PrintLabelPreviewDialog(getParentFrame(),
                        w.getWearerEmployment(), 2,
                        lpName, llName, woLine.getQuantityOrdered(), invoiceBU);
              }
            }
          }
        } catch (Exception e) {
          ExceptionHandler.handle(e);
        }
      }
    }
  }

	/**
	 * Prints the emblem pick list for the marked rows. For already printed orders a question
	 * defaults to No, and No or closing skips the order. Included orders are marked printed on the
	 * server with true as the second argument, where the garment pick list passes false.
	 */
	private void actionEmblemPickList() {
		if (table.getSelectedRowCount() > 0) {
			try {
				int[] selectedRows = table.getSelectedRows();
				// language translating description
				Language language = null;
				if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
					language = ABSSettings.getCurrentLanguage();
				} else {
					language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
				}
				language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
				ReportEngineNew ren = new ReportEngineNew("EmblemPickList.rpt");
				ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
				ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
				
				ArrayList parameters = new ArrayList();
				ReportParam rp = null;
				boolean hasData = false;
				for (int i = 0; i < selectedRows.length; i++) {
					WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
					if (wo.isEmblemPickListPrinted()) {
						Object[] options = { res.getString("btnYes"), res.getString("btnNo") };
						int nRet = JOptionPane.showOptionDialog(this,
								res.getString("msgWork_order1") + wo.getWorkOrderNumber()
										+ res.getString("msg_already_printed_on"), res
										.getString("msgPrint_emblem_picklist"), JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
						// No, this was not the work order you were looking
						// for,
						// move along townsman...
						if (nRet == 1 || nRet == JOptionPane.CLOSED_OPTION) {
							continue;
						}
					}
					hasData = true;
					rp = new ReportParam(wo.getWorkOrderNumber());
					parameters.add(rp);
					wo.setEmblemPickListPrinted(true);
					try {
						ProxyAppServer.getInstance().getGarmentMgr().updatePickListPrinted(wo.getID(), true, true);
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
				}
				// Unless isLST is set, the user chooses per-supplier printing; any answer but the
				// first option means false.
				if (hasData) {
					boolean perSupplier=false;
					if(!isLST){
						Object[] options = { res.getString("btnYes"), res.getString("btnNo") };
						int nRet = JOptionPane.showOptionDialog(
								this,
								res.getString("msgPrintPerSupplier"),
								res.getString("msgPrint_emblem_picklist"), 
								JOptionPane.YES_NO_OPTION,
			                    JOptionPane.QUESTION_MESSAGE, 
			                    null, 
			                    options, 
			                    options[1]);
						if (nRet == 0) {
							perSupplier=true;
						}
					}
					long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
					ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
					ren.setParameter("{?PARAM_PER_SUPPLIER}", String.valueOf(perSupplier));
					PrintingEngineManager.getInstance().printPreview(ren);
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
	}

	/**
	 * Cancels the marked orders after one confirmation. Each row is checked for unconfirmed pick
	 * lists and may trigger replacement and substitute questions. The lines to return to stock are
	 * then shown, back orders are checked, and the cancellations are sent one by one before the
	 * grid refreshes.
	 */
	private void actionCancelled() {
		// Create a dialog asking the user if he wants to Cancel the Work Order
		// since this action cannot be undone.
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, 
				res.getString("msgAre_you_sure_you_want"), 
				res.getString("msgConfirmation"), 
				JOptionPane.YES_NO_OPTION)) {
			return;
		}

		// If user Cancelled Proceed.
		if (table.getSelectedRowCount() > 0) {
			
			boolean showSubstituteMsg = false;
			
			int[] selectedRows = table.getSelectedRows();
			
			ArrayList itemsToReturn = null;
			
			ArrayList woIDs = new ArrayList();
			Map IDToNumber = new HashMap();
			ArrayList toBeCancelled = new ArrayList();
			ArrayList linesToUpdate = new ArrayList();
			for (int i = 0; i < selectedRows.length; i++) {

				Map IDToNumberPerWo = new HashMap();
				
				WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
				long woID = wo.getID();
				
				try {
					
					// check if a picklist number exists for the work order.
					// if it does check the status of the PL and deny the action
					// if not approved/issued
					
					boolean doCancel = true;
					
					// Pick lists in status code 30 or 60 are kept, ID to number, for the
					// return-to-stock message. Any other pick list blocks the row unless the order
					// is already picked.
					ArrayList pickLists = ProxyAppServer.getInstance().getGarmentMgr().getPickListsForWorkOrder(woID);
					
					if(pickLists != null && pickLists.size() > 0){
						// get the ID for the status confirmed or issed
						long confirmedStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("PL","30", Locale.getDefault());
						long issuedStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("PL","60", Locale.getDefault());

						StringBuffer notConfirmedPL = new StringBuffer();
						for (int j = 0; j < pickLists.size(); j++) {
							PickList pl = (PickList) pickLists.get(j);
							
							if(pl.getStatus().getID() != confirmedStatusID && pl.getStatus().getID() != issuedStatusID){
										if(notConfirmedPL.length() > 0){
											notConfirmedPL.append(", ");
										}
										notConfirmedPL.append(Long.toString(pl.getPicklistNumber()));
							}else{
								
								IDToNumberPerWo.put(pl.getID(), pl.getPicklistNumber());
								
							}
						}
						// doCancel takes the picked flag. Only an unpicked order with unconfirmed
						// pick lists is refused, and its confirmed pick lists are dropped from the
						// message map.
						doCancel = wo.isWorkOrderPicked();

						if(!doCancel && notConfirmedPL.length() > 0){
							JOptionPane.showMessageDialog(this, res.getString("msgPickList") + " < " + notConfirmedPL + " > "+
									res.getString("msgPickListCreated") + " < " + wo.getWorkOrderNumber() + " > " + res.getString("msgPickListNotConfirmed"));
							IDToNumberPerWo.clear();
							continue;
						}
						
					}
					
					woIDs.add(new Long(woID));
					IDToNumber.putAll(IDToNumberPerWo);
					
					
					// When info has three entries, the old, returned and new quantities are shown.
					// Answering No ends the whole action, so rows accepted earlier are not
					// cancelled either.
					if ( wo.getDTOReasonCode() != null && wo.getDTOReasonCode().getInvTrigger() == 6 && statusInProgress.getID() == wo.getDTOStatus().getID()) {
						// replacement work orders in progress
						ArrayList info = ProxyAppServer.getInstance().getGarmentMgr().getInfoAboutReplacementWO(woID);
							
						if (info != null && info.size() == 3) {
							int answer = JOptionPane.showConfirmDialog(this,
										res.getString("msgReplacementWO") + "\n" +
										res.getString("msgOldInv") + " " + info.get(0) + ", " + res.getString("msgReturned") + " " + info.get(1) + ".\n" +
										res.getString("msgNewInv") + " " + info.get(2) + ".\n" +
										res.getString("msgCancelRepl"),
										res.getString("msgConfirmation"), 
										JOptionPane.YES_NO_OPTION);
							if (answer != 0) {
								// user does not want to cancel WO since it may have later issues/returns
								refreshButtons();
								return;
							}
						}
					} else if (!showSubstituteMsg) {
						// other work orders might have substitutes
						boolean hasSubstitutes = ProxyAppServer.getInstance().getGarmentMgr().hasWorkOrderSubstitutes(woID);
						
						// The substitute question is shown only once: after a Yes, later rows skip
						// the check, and a No stops the whole action.
						if (hasSubstitutes) {
							int answer = JOptionPane.showConfirmDialog(this,
									res.getString("msgCancellingThisWorkOrder"),
									res.getString("msgConfirmation"), 
									JOptionPane.YES_NO_OPTION);
							if (answer != 0) {
								// user does not want to cancel WO since it may have later issues/returns
								refreshButtons();
								return;
							}
							// to avoid showing the same message for every wo
							showSubstituteMsg = true;
						}
							
					}
					
					toBeCancelled.add(wo);
					// linesToUpdate holds the selection index of each accepted row, which keeps
					// both lists the same length.
					linesToUpdate.add(new Integer(i));
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
				
			}
			
			try {
				// Only informs that items were already issued; cancelling continues either way.
				long qtyFilled = ProxyAppServer.getInstance().getGarmentMgr().getQuantityFilledForWO(woIDs);
				
				if(qtyFilled > 0){
					JOptionPane.showMessageDialog(this, res.getString("msgWork_order_items_issued"));
				}
			} catch (Exception e) {
			}
			
			// Joins the IDs with commas, for example 12,15,20, for getLinesBeforeCancelWorkOrder.
			Iterator itIDs = woIDs.iterator();
			StringBuffer IDs = new StringBuffer();
			while (itIDs.hasNext()) {
				Long id = (Long) itIDs.next();
				if(IDs.length() == 0){
					IDs.append(""+id);
				}else{
					IDs.append(","+id);
				}
			}
			
			try {
				if(IDs.length() > 0){
					itemsToReturn = ProxyAppServer.getInstance().getGarmentMgr().getLinesBeforeCancelWorkOrder(IDs.toString());
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			
			// Each returned line holds the pick list ID at index 0, product, size, grade, stock
			// type and quantity at indexes 1 to 5, and the work order ID at index 6. Lines are
			// grouped into one table per pick list and one dialog per work order: a new work order
			// ID flushes the tables and shows the dialog, and a new pick list ID closes the
			// current table.
			if(itemsToReturn != null && itemsToReturn.size() > 0){
								JPanel messagePanel = new JPanel();
								JTextPane textArea = new JTextPane();
								
								textArea.setContentType("text/html");
								textArea.setBounds(0,0, 500, 150);
								
								JScrollPane scrollPane = new JScrollPane(textArea);
								scrollPane.setPreferredSize(new Dimension(500,150));
								
								messagePanel.setLayout(new BorderLayout());
								messagePanel.add(scrollPane, BorderLayout.CENTER);
								
								Iterator it = itemsToReturn.iterator();
								StringBuilder stringLines = new StringBuilder();
								StringBuilder stringDetailLines = new StringBuilder();
								long prevPickListID = -1;
								long prevWoID = -1;
								while (it.hasNext()) {
									ArrayList line = (ArrayList) it.next();
									
									// For example, lines (PL 7, WO 1), (PL 8, WO 1), (PL 9, WO 2)
									// give one dialog with tables for 7 and 8, and after the loop
									// a last dialog with the table for 9.
									if(((Long)line.get(6)).longValue() != prevWoID && prevWoID != -1){
										
										if(stringDetailLines.length() > 0){
										stringLines.append(" <b>" + res.getString("msgReturnToStock_1")+ " " + IDToNumber.get(Long.valueOf(prevPickListID)) + 
												" " + res.getString("msgReturnToStock_2")+"</b> " + "<br>\n");
										
										stringLines.append("<table>\n");
										stringLines.append("<tr><td>"+res.getString("colProductCode")+"</td><td>&nbsp;</td><td>"+res.getString("colSizeCode")+"</td><td>&nbsp;</td><td>"+res.getString("colGrade")+"</td><td>&nbsp;</td><td>"+res.getString("colStockType")+"</td><td>&nbsp;</td><td>"+res.getString("colQuantity")+"</td></tr>\n"+stringDetailLines.toString());
										stringLines.append("</table>\n");
										}
										
										textArea.setText(stringLines.toString());
										//clean for a new work order
										JOptionPane.showMessageDialog(this, messagePanel, res.getString("titleReturnToStock"), JOptionPane.WARNING_MESSAGE);
										stringLines = new StringBuilder();
										stringDetailLines = new StringBuilder();
										prevPickListID = -1;
									}
									
									if(((Long)line.get(0)).longValue() != prevPickListID && prevPickListID != -1){
										stringLines.append(" <b>" + res.getString("msgReturnToStock_1")+ " " + IDToNumber.get(Long.valueOf(prevPickListID)) + 
												" " + res.getString("msgReturnToStock_2") +"</b> " + "<br>\n");
										
										stringLines.append("<table>\n");
										stringLines.append("<tr><td>"+res.getString("colProductCode")+"</td><td>&nbsp;</td><td>"+res.getString("colSizeCode")+"</td><td>&nbsp;</td><td>"+res.getString("colGrade")+"</td><td>&nbsp;</td><td>"+res.getString("colStockType")+"</td><td>&nbsp;</td><td>"+res.getString("colQuantity")+"</td></tr>\n"+stringDetailLines.toString());
										stringLines.append("</table>\n");
										
										stringDetailLines = new StringBuilder();
									}
									
									prevPickListID = ((Long)line.get(0)).longValue();

									stringDetailLines.append("<tr><td>"+line.get(1)+"</td><td>&nbsp;</td><td>");
									stringDetailLines.append(line.get(2)+"</td><td>&nbsp;</td><td>");
									stringDetailLines.append(line.get(3)+"</td><td>&nbsp;</td><td>");
									stringDetailLines.append(line.get(4)+"</td><td>&nbsp;</td><td>");
									stringDetailLines.append(line.get(5)+"</td><td>\n");
									
									prevWoID = ((Long)line.get(6)).longValue();
								}
								// The last pick list of the last work order is flushed after the
								// loop and shown in a final dialog.
								if(stringDetailLines.length() > 0){
								stringLines.append(" <b>" + res.getString("msgReturnToStock_1")+ " " + IDToNumber.get(Long.valueOf(prevPickListID)) + 
										" " + res.getString("msgReturnToStock_2") +"</b> " + "<br>\n");
								
								stringLines.append("<table>\n");
								stringLines.append("<tr><td>"+res.getString("colProductCode")+"</td><td>&nbsp;</td><td>"+res.getString("colSizeCode")+"</td><td>&nbsp;</td><td>"+res.getString("colGrade")+"</td><td>&nbsp;</td><td>"+res.getString("colStockType")+"</td><td>&nbsp;</td><td>"+res.getString("colQuantity")+"</td></tr>\n"+stringDetailLines.toString());
								stringLines.append("</table>\n");
								}
								
								textArea.setText(stringLines.toString());
			
				JOptionPane.showMessageDialog(this, messagePanel, res.getString("titleReturnToStock"), JOptionPane.WARNING_MESSAGE);
				
			}
			
			// With ADVANCEDPURCHASING, back order level 1 or 3 stops with an error and level 2
			// asks first. Stopping here leaves later rows uncancelled, while earlier ones stay
			// cancelled.
			if(!toBeCancelled.isEmpty() && !linesToUpdate.isEmpty()){
			Iterator cancelIterator = toBeCancelled.iterator();
			Iterator lineIt = linesToUpdate.iterator();
			while(cancelIterator.hasNext() && lineIt.hasNext()){
				try{
					WorkOrder current = (WorkOrder)cancelIterator.next();
				if (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING")) {
					int backOrderExecProcessingLevel = ProxyAppServer.getInstance().getGarmentMgr().getBackOrderExecutionProcessingLevelForWO(current.getID());
					if (backOrderExecProcessingLevel == 1) {
						JOptionPane.showMessageDialog(this, res.getString("msgLinkedBackOrdersToRequisitions"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (backOrderExecProcessingLevel == 2) {
						if(JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, res.getString("msgLinkedBackOrdersToApprovedPurchaseOrder"), res.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION)) {
							return;
						}	
					}
					if (backOrderExecProcessingLevel == 3) {
						JOptionPane.showMessageDialog(this, res.getString("msgLinkedBackOrdersToPOWaitingForApproval"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						return;
					}					
				}
				
				// The second argument tells the server whether the order is delivered directly
				// (deliverFrom 1).
				ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderStatusToCancel(current.getID(),(current.getDeliverFrom()==1));
				current.setStatus(statusCanceled);
				}catch(Exception e){
					ExceptionHandler.handleWithDialog(e, res.getString("msgWork_Order_cannot_be"));
				}
			}
			}
			// Reloads and rebuilds the buttons, since statuses have changed.
			actionRefresh();
			refreshButtons();			
		}
	}

	/**
	 * Refreshes the Work Order status in the current selected rows
	 */
	private void refreshWorkOrderStatuses() {
			try {
				for( int i = 0; i < table.getSelectedRows().length; i++){
				
				int ViewRow = table.convertViewRowToModelRow(table.getSelectedRows()[i]);
				WorkOrder wo = (WorkOrder)tableModel.getObjectAt(ViewRow);
				Status newWOStatus = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrderStatus(wo.getID());
				wo.setStatus(newWOStatus);
				tableModel.updateObject(ViewRow,wo);
				}
			} catch (Exception e) {
				ExceptionHandler.handleWithDialog(e,res.getString("msgCannot1"));
			}
	}

	/**
	 * The tool bar follows the header controls, but load more and load all both keep the state
	 * that load more had before.
	 */
	@Override
	protected void setHeaderControlsEnabled(boolean enabled) {
		super.setHeaderControlsEnabled(enabled);
		
		boolean loadAllLoadMoreEnabled = btnLoadMore.isEnabled();
		toolBar.setEnableAllButtons(enabled);
		btnLoadMore.setEnabled(loadAllLoadMoreEnabled);
		btnLoadAll.setEnabled(loadAllLoadMoreEnabled);
	}

	/**
	 * Checks whether the work order's customer is processed by the current business unit.
	 * Shows an error message if it is not.
	 * @param wo work order to check
	 * @return true if the workorder is valid, false otherwise
	 */
	private boolean isValidCust_WO(WorkOrder wo) {
		
		if (wo == null)
			return true;
	
		// Only customer tables, and only orders with a customer, are checked; origins 8, 9 and 12
		// are exempt.
		if(wo.getCustomer() == null || !custTable)
		{
			return true;
		}
		// no validation required for these origins
		if (wo.getOrigin() == 9 || wo.getOrigin() == 8 || wo.getOrigin() == 12) {
			return true;
		}
		// check customer for the business unit 
		boolean hasActivities = false;
		// A failed server check counts as the customer not being processed by this unit.
		try {
			hasActivities = ProxyAppServer.getInstance().getCustomerMgr().isCustomerProcessedByBusinessUnit(wo.getCustomer().getID(), ABSSettings.getCurrentBusinessUnit().getID());
		} catch(Exception e) { }

		// Reloads the wearer so the customer comparison below uses current data; a failed load
		// keeps the old wearer.
		if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
			try {
				Wearer wearer = (Wearer) ProxyAppServer.getInstance().getGarmentMgr().genericLoad(wo.getWearerEmployment().getWearer().getID(), Wearer.class);
				wo.getWearerEmployment().setWearer(wearer);
			} catch(Exception e) { }
		}
		// Reports an error only without INTERNALCALC, when the unit does not process the customer,
		// and when the order has no wearer employment or its wearer belongs to the order's
		// customer. A wearer of another customer passes.
		if ( !hasINTERNALCALC && !hasActivities &&
				(wo.getWearerEmployment() == null || (wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null && 
				wo.getWearerEmployment().getWearer().getCustomer() != null &&	wo.getCustomer().getID() == wo.getWearerEmployment().getWearer().getCustomer().getID()))) {
			// not an activated customer
			String msg = res.getString("titleWork_Order") + " " + String.valueOf(wo.getWorkOrderNumber()) + " " + res.getString("msgInvalidCustomer_NoActBU");
			
			JOptionPane.showMessageDialog(this, msg, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Asks before generating purchase orders, and asks again at the first order still in code 10;
	 * answering Yes there skips checking the rest.
	 */
	private boolean isValidGeneratePO() {
		int ret = 0;
		int[] selectedRows = table.getSelectedRows();
		ret = JOptionPane.showConfirmDialog(this, res.getString("msgGeneratePO"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
		if (ret == JOptionPane.NO_OPTION)
			return false;

		for (int i = 0; i < selectedRows.length; i++)	{
			WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
			
			if (wo == null)
				continue;
	
			if (wo.getStatus().getCode().equals("10")) {
				ret = JOptionPane.showConfirmDialog(this,res.getString("msgWONotPicked"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
				if (ret == JOptionPane.NO_OPTION)
					return false;
				else
					break;				
			}
		}

		return true;
	}

	
	/** Issue the selected work orders. */
	private void actionIssue() {
		// Clears a stop left over from an earlier run. Rows failing isValidCust_WO are dropped
		// with their message, and nothing starts when none remain.
		workOrderIssuer.setIssueStopped(false);
		
		int[] selectedRows = table.getSelectedRows();
		
		ArrayList workOrdersToIssue = new ArrayList();
		
		for (int i = 0; i < selectedRows.length; i++) {
			WorkOrder wo = ((WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i])));
			if (wo == null || !isValidCust_WO(wo))
				continue;
			workOrdersToIssue.add(wo);
		}
		if (workOrdersToIssue.size() <= 0)
			return;
		workOrderIssuer.issueAllWorkOrders(workOrdersToIssue);
		
	}

	
	public void openComports() throws Exception {
	}

	
	/**
	 * Disposes the purchase order dialog and lets the issuer close and drop all its issue frames.
	 */
	public void closeComports() {
		if (purchaseOrdersDialog != null) {
			purchaseOrdersDialog.dispose();
		}
		workOrderIssuer.closeComports();
	}

	
	@Override
	public boolean actionDestroy() {
		return actionDestroy(false);
	}

	/**
	 * Disposes the issuer's frames and forms, frees the last issued order at this workstation, and
	 * closes the dialogs owned here before the panel itself.
	 */
	@Override
	public boolean actionDestroy(boolean poolJPO) {
		workOrderIssuer.actionDestroy();
		if(dlgChangeOrderPriority != null){
			dlgChangeOrderPriority.dispose();
		}
		if(purchaseOrdersDialog != null){
			purchaseOrdersDialog.dispose();
		}
		if(dlgOptimizedPickList != null){
			dlgOptimizedPickList.dispose();
		}
		return super.actionDestroy(poolJPO);
	}

    /**
     * Renderers are bound to model columns: 1 for status text and colour, 28 for availability, and
     * 45 and 106 for pick list numbers. The validator filters rows, and the motion listener tracks
     * the hovered cell for the pick list renderer.
     */
    protected void configureTable() {
        table.setCellRenderer(1, new MyColorCellRenderer());
        table.setCellRenderer(28, new AvailabilityColorCellRenderer());
        table.setCellRenderer(45, new MyPickListCellRenderer());
        table.setCellRenderer(106, new MyPickListCellRenderer());
        table.setDefaultRenderer(Color.class, new JABSTablePanel.MyColorCellRenderer());
        table.setIndexValidator(new LocalIndexValidator());
        MyMouseAdapter aMouseAda = new MyMouseAdapter(this);
        table.addMouseMotionListener(aMouseAda);
    }

    /* set the status property if needed */
    private void setStatusWO(WorkOrder wo) {
        if (wo != null) {
            if ((wo.getStatus() == null) && (wo.getDTOStatus() != null)) {
                wo.setStatus(new Status());
                wo.getStatus().setCode(wo.getDTOStatus().getCode());
            }
        }
    }

    /* true when no selected work order is already exported or has a status other than 10, 20 or 25 */
    private boolean areRowsSelectedForExportToAxapta() {
        int[] selectedRows = table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
            setStatusWO(wo);
            if (wo != null && (wo.isExported() == true
                    || (wo.getStatus().getCode().equalsIgnoreCase("10") == false
                    && wo.getStatus().getCode().equalsIgnoreCase("20") == false
                    && wo.getStatus().getCode().equalsIgnoreCase("25") == false))) {
                return false;
            }
        }
        return true;
    }

    /**
     * In generate mode, a single ordered row shows its purchase orders. Otherwise, after
     * isValidGeneratePO, a GeneratePOThread starts, carrying the marked orders only when
     * availabilityCalculation is 0. Outside generate mode the lead row's purchase orders are
     * shown, replacing any open dialog.
     */
    protected void actionShowGeneratePO() {
        boolean showPO = false;
        try {
            if (useApparelInterface && useWorkOrderPicking) {
                if (table.getSelectedRows().length == 1 && ((WorkOrder) tableModel.getObjectAt(
                        table.convertViewRowToModelRow(table.getSelectedRow()))).isOrdered()) {
                    showPO = true;
                } else if (isValidGeneratePO()) {
                    int[] selectedRows = table.getSelectedRows();
                    selected = new ArrayList();
                    ArrayList workorders = new ArrayList();
                    if (availabilityCalculation == 0) {
                        for (int i = 0; i < selectedRows.length; i++) {
                            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(
                                    table.convertViewRowToModelRow(selectedRows[i]));
                            workorders.add(wo);
                            selected.add(Long.valueOf(wo.getID()));
                        }
                    }

                    new GeneratePOThread(workorders, callingDlg).start();
                }
            } else {
                showPO = true;
            }
            if (showPO) {
                if (purchaseOrdersDialog != null) {
                    purchaseOrdersDialog.dispose();
                }
                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRow()));
                purchaseOrdersDialog = new PurchaseOrdersPerWorkOrderDialog(getParentFrame(), wo);
                purchaseOrdersDialog.setVisible(true);
            }
        } catch (RemoteException e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgErrorGeneratingPO"));
        }
    }

    /**
     * Starts the availability thread. With availabilityCalculation 0 the marked orders are sent
     * and their IDs kept in selected; otherwise an empty list is sent.
     */
    protected void actionDetAvailability() {
        try {
            int[] selectedRows = table.getSelectedRows();
            selected = new ArrayList();
            ArrayList workorders = new ArrayList();
            if (availabilityCalculation == 0) {
                for (int i = 0; i < selectedRows.length; i++) {
                    WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                    workorders.add(wo);
                    selected.add(Long.valueOf(wo.getID()));
                }

            }
            new DetermineAvailabilityThread(workorders).start();
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
        }
    }

    /**
     * Reselects the rows kept in selected after a reload, falling back to the previous lead row,
     * where a lead row of 0 is recorded as 0. The row is remembered for populate and the buttons
     * are recomputed.
     */
    public void refreshAll() {
        int sav = 0;
        if (table.getSelectedRow() > 0) {
            sav = table.getSelectedRow();
        }
        linesToRefresh = 0;
        refreshAll = true;
        refreshAll = false;
        reselectWorkOrders();
        if (table != null) {
            if ((selected == null) || (selected.size() == 0)) {
                table.setRowSelectionInterval(sav, sav);
            }
        }
        if (table.getSelectedRow() < 0) {
            table.setRowSelectionInterval(sav, sav);
        }
        saveRowSelected = sav;
        refreshButtons();
    }

    /**
     * Marks each model row whose ID is in selected, converting it to its view row, then clears
     * selected so the next refresh does not repeat the selection.
     */
    public void reselectWorkOrders() {
        table.removeRowSelectionInterval(0, 0);
        if (selected != null && !selected.isEmpty()) {
            int rows = tableModel.getRowCount();

            for (int i = 0; i < rows; i++) {
                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(i);
                if (selected.contains(Long.valueOf(wo.getID()))) {
                    table.addRowSelectionInterval(table.convertModelRowToViewRow(i), table.convertModelRowToViewRow(i));
                }
            }
        }
        selected = null;
        table.repaint();

    }

    /**
     * False when any marked row is completed, cancelled, of origin 9 with subtype 1, or a blocked
     * origin 6 order.
     */
    private boolean areRowsSelectedForIssue() {
        int[] selectedRows = table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
            setStatusWO(wo);
            if (wo != null && (wo.getStatus().getCode().equalsIgnoreCase("30") == true
                    || wo.getStatus().getCode().equalsIgnoreCase("40") == true
                    || (wo.getOrigin() == 9 && wo.getSubType() == 1)
                    || (wo.getOrigin() == 6 && wo.isBlocked()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the marked IDs to exportGarmentPickList, passing hasKARDEXSHUTTLE, and reports the
     * result code: 11 shows exportFileAppended, 10 exportFileCreated, 1 expDirNotValid, 2
     * expFileNotFound, and 3 or 4 msgError. Other codes show nothing.
     */
    private void exportLeanlift() {
        byte result;
        if (res == null) {
            res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res"); // NOI18N
        }

        try {
            int[] selRows = table.getSelectedRows();
            long selIDs[] = new long[selRows.length];
            for (int i = 0; i < table.getSelectedRowCount(); i++) {
                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selRows[i]));
                selIDs[i] = wo.getID();
            }
            result = (byte) ProxyAppServer.getInstance().getGarmentMgr().exportGarmentPickList(selIDs, hasKARDEXSHUTTLE);
            if (result == 11) {
                JOptionPane.showMessageDialog(getParent(), res.getString("exportFileAppended"), res.getString("txtInformation"), JOptionPane.INFORMATION_MESSAGE);
            } else if (result == 10) {
                JOptionPane.showMessageDialog(getParent(), res.getString("exportFileCreated"), res.getString("txtInformation"), JOptionPane.INFORMATION_MESSAGE);
            } else if (result == 1) {
                JOptionPane.showMessageDialog(getParent(), res.getString("expDirNotValid"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            } else if (result == 2) {
                JOptionPane.showMessageDialog(getParent(), res.getString("expFileNotFound"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            } else if (result == 3) {
                JOptionPane.showMessageDialog(getParent(), res.getString("msgError"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            } else if (result == 4) {
                JOptionPane.showMessageDialog(getParent(), res.getString("msgError"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            System.out.println("ERR");
            e.printStackTrace();
            
        }
    }

    /**
     * 1 adds the marked orders to the picking pool and 0 removes them; the grid is then reloaded.
     */
    public void actionUpdateWOPickingPool(int added) {
        try {
            ArrayList woList = new ArrayList();
            int[] selectedRows = table.getSelectedRows();
            for (int i = 0; i < selectedRows.length; i++) {
                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                woList.add(wo);
            }
            if (woList.size() == 0) {
                return;
            }
            ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrdersPickingPool(woList, added);
            actionRefreshGrid();
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
        }
    }

    /**
     * The server returns the marked orders with their pick list data. Orders that do not allow
     * recalculation are listed for confirmation, and the returned list, not the selection, goes to
     * RecalculateThread.
     */
    public void actionRecalculate() {
        try {
            ArrayList woList = new ArrayList();
            int[] selectedRows = table.getSelectedRows();
            for (int i = 0; i < selectedRows.length; i++) {
                WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
                woList.add(wo);
            }
            if (woList.size() == 0) {
                return;
            }
            woList = ProxyAppServer.getInstance().getGarmentMgr().getPickListsForWorkOrders(woList);
            String woListNotPossibleRecalculate = "";
            StringBuilder result = new StringBuilder(woListNotPossibleRecalculate);
            for (int i = 0; i < woList.size(); i++) {
                WorkOrder wo = (WorkOrder) woList.get(i);
                if (!wo.isRecalculateReservations()) {
                    if (result.length() > 0) {
                        ABSUtil.concatenateStringsToStringBuilder(result, new String[]{", "});
                    }
                    ABSUtil.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(wo.getWorkOrderNumber())});
                }
            }
            woListNotPossibleRecalculate = result.toString();
            if (!woListNotPossibleRecalculate.equals("")) {
                int option = JOptionPane.showConfirmDialog(this, res.getString("msgRecalculateReservations1")
                        + " " + woListNotPossibleRecalculate + " " + res.getString("msgRecalculateReservations2"), res.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION);
                if (option == JOptionPane.NO_OPTION) {
                    return;
                }
            }
            new RecalculateThread(woList).start();
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
        }
    }

    public boolean isColumnSuposeToShow(int column) {
        return tableModel.isColumnSuposeToShow(column);
    }

    /**
     * Opens the priority dialog for the marked IDs and reloads the grid once its constructor
     * returns. It then marks those orders again: the first one found with toggle false, which
     * replaces the selection, and later ones with toggle true, which adds them.
     */
    private void actionToPriorityWorkOrder() {
        if (dlgChangeOrderPriority != null) {
            dlgChangeOrderPriority.dispose();
        }

        int[] selectedRows = table.getSelectedRows();
        long[] objectIds = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
            objectIds[i] = wo.getID();
        }

        dlgChangeOrderPriority = new SetOrderPriorityDialog(getParentFrame(),
                true, OrderPriority.OrderType.WORKORDER, objectIds, true);

        actionRefreshGrid();
        int column = table.getSelectedColumn();
        boolean first = true;
        for (int i = 0; i < table.getRowCount(); i++) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(i));
            if (found(objectIds, wo.getID())) {
                table.changeSelection(i, column, !first, false);
                if (first) {
                    first = false;
                }
            }
        }

        refreshButtons();

    }

    /**
     * Linear search through the IDs.
     */
    private boolean found(long[] objectIds, long woId) {
        boolean f = false;
        for (int i = 0; i < objectIds.length; i++) {
            if (woId == objectIds[i]) {
                return true;
            }
        }
        return f;
    }

    /**
     * True when both or neither of the TRADE sales condition and openSalesOrder hold. For example,
     * with TRADE, tab 2 and an origin 6 row the condition holds, so the row is accepted only while
     * openSalesOrder is true.
     */
    private boolean checkSalesOrderWorkOrder(WorkOrder wo) {
        int woStatusControlTabNo = ((WorkOrderStatusControlTableModel) getTableModel()).getTabNo();
        boolean ok = false;
        boolean checkOpenDialog = hasTrade()
                && wo != null
                && (wo.getOrigin() == 6
                || wo.getOrigin() == 7)
                && (woStatusControlTabNo == 2
                || woStatusControlTabNo == 3);

        ok = (checkOpenDialog && openSalesOrder) || (!openSalesOrder && !checkOpenDialog);
        return ok;
    }

    /**
     * Ownership matters only when workOrderAccessRights is 2 and retrieveDataOption is 2; the
     * stockroom must then be missing, unmanaged, or managed by the current unit.
     */
    private boolean acceptWO(WorkOrder wo) {
        return workOrderAccessRights != 2
                || retrieveDataOption != 2
                || wo.getProcessingStockRoom() == null
                || wo.getProcessingStockRoom().getManagedByBU() == null
                || wo.getProcessingStockRoom().getManagedByBU().getID() == ABSSettings.getCurrentBusinessUnit().getID();
    }

    /**
     * Protected hook that returns false here, so the sticker button is not built.
     */
    protected boolean isPrintContainerStickerAvailable() {
        return Boolean.FALSE;
    }

    /**
     * Uses the same tab rules as the unique pick list in actionGarmentPickList, except that driver
     * sales orders of origin 6 never qualify. For example, on tab 5 an order with deliverFrom 2
     * whose stockroom registers stock delivery picking is eligible; an order with deliverFrom 1
     * never is.
     */
    private boolean eligibleForPickList(WorkOrder wo, int tabNo) {
        int origin = wo.getOrigin();
        StockRoom stockRoom = wo.getProcessingStockRoom();

        boolean tab1or2UniqueRep = tabNo == 2
                || tabNo == 3;
        boolean tab3UniqueRep = tabNo == 4;
        boolean tab4UniqueRep = tabNo == 5;

        if (stockRoom == null) {
            tab1or2UniqueRep = false;
            tab3UniqueRep = false;
            tab4UniqueRep = false;
        } else {
            tab1or2UniqueRep &= stockRoom.isRegisterPickingForWorkorder() && (origin == 1 || origin == 3 || origin == 4) ||
                    (origin == 6 && !wo.isDriverSales() && stockRoom.isRegisterPickingForSalesNote());
            tab3UniqueRep &= stockRoom.isRegisterPickingForGeneralPool() || stockRoom.isRegisterPickingForCustomerPool();
            tab4UniqueRep &= stockRoom.isRegisterPickingForStockDeliver();
        }

        return (tab1or2UniqueRep || tab3UniqueRep || tab4UniqueRep)
                && (wo.getDeliverFrom() == 2L);
    }

    /**
     * Runs generatePOForPickedOrders off the Swing thread. The constructor runs on the caller's
     * thread, shows the progress dialog and links it to a callback object that is passed to the
     * server. As a daemon thread it does not keep the JVM alive.
     */
    private class GeneratePOThread extends Thread implements ABSProcessListener {

        ArrayList workOrders;
        String callingDlg;
        JGenerationProgress progressDlg;

        GeneratePOThread(ArrayList workOrders, String callingDlg) throws RemoteException {
            setDaemon(true);
            this.workOrders = workOrders;
            this.callingDlg = callingDlg;
            progressDlg = new JGenerationProgress(res.getString("titleGeneratePO"), false, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            progressDlg.addABSProcessListener(this);
            CallbackObject callbackObj = new CallbackObject("" + hashCode());
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }

        @Override
        public void run() {
            // The grid is reloaded after generation, and the wait cursor is removed in finally.
            try {
                table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                ProxyAppServer.getInstance().getGarmentMgr().generatePOForPickedOrders(progressDlg.getCallbackObject(), workOrders, callingDlg);
                actionRefreshGrid();
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, res.getString("msgErrorGeneratingPO"));
            } finally {
                table.setCursor(Cursor.getDefaultCursor());
            }
        }

        public void processStarted() {
        }

        public void processFinished() {
        }
    }

    /**
     * Recalculates reservations on the server; a failure disposes the progress dialog and shows
     * the error.
     */
    private class RecalculateThread extends Thread implements ABSProcessListener {

        JGenerationProgress progressDlg;
        ArrayList woList;

        RecalculateThread(ArrayList woList) throws RemoteException {
            setDaemon(true);
            this.woList = woList;
            progressDlg = new JGenerationProgress(res.getString("titleRecalculateWOR"), false, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            progressDlg.addABSProcessListener(this);
            CallbackObject callbackObj = new CallbackObject("progressDlg" + hashCode());
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }

        @Override
        public void run() {
            try {
                ProxyAppServer.getInstance().getGarmentMgr().recalculateReservations(progressDlg.getCallbackObject(),
                        woList, false, "WorkOrderStatusControl");
            } catch (Exception ex) {
                progressDlg.dispose();
                ExceptionHandler.handleWithDialog(ex, res.getString("msgError"));
            }
        }

        public void processStarted() {
        }

        public void processFinished() {
            // the poll can learn of the process's end before the server has committed and answered: wait for the answer
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Once the thread has ended, the grid reloads and refreshAll reselects rows and
            // recomputes the buttons.
            actionRefreshGrid();
            refreshAll();
            return;
        }
    }

    /**
     * Accepts a model row when both acceptWO and checkSalesOrderWorkOrder pass.
     */
    private class LocalIndexValidator implements IndexValidator {

        public boolean validate(int index) {
            WorkOrder wo = (WorkOrder) tableModel.getObjectAt(index);
            return acceptWO(wo) && checkSalesOrderWorkOrder(wo);
        }
    }

    
	/**
	 * Background renderer. While the wearer has no inactive date, or that date is after
	 * currentDate, rows alternate between the alternate colour (even view rows) and white.
	 * Otherwise the row is red; for example, an inactive date of yesterday or today gives red.
	 */
	protected class MyColorCellRenderer3 extends DefaultTableCellRenderer {
	        
	        public Component getTableCellRendererComponent(JTable table, 
	                Object value,
	                boolean isSelected,
	                boolean hasFocus,
	                int row,
	                int col) {
	            
	            if(!(table instanceof JABSTable)) {
	                throw new RuntimeException("Conversion cannot be done between type received and JABSTable");
	            }
				JABSTable absTable = (JABSTable)table;
	            Color color = getForeground();
	            
	            if(value != null) {
					// Reads the row's work order from the model rather than from the cell value.
					WorkOrder wo = (WorkOrder)tableModel.getObjectAt(((JABSTable)table).convertViewRowToModelRow(row));
					Date wearerDateInActive = null;
		            if ( wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer()!= null ){
		            	wearerDateInActive = wo.getDTOWearerEmployment().getDTOWearer().getDateInactive();
		            }
		            if (wearerDateInActive == null || ABSUtil.compareSQLDates(currentDate, wearerDateInActive) < 0){
		            	// alternate row colors
		            	if(row % 2 == 0) {
		            		color = UIManager.getColor("ABSTable.alternateBackground");
		            	} else {
		            		color = Color.white;
		            	}
	            	} else {
	            		color = ABSStyleProperties.NEW_RED_COLOR;
	            	}
	        	}

	            setForeground(Color.black);
	            setBackground(color);

	            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
	           
	            
	            return comp;
	            
	        }
	    }

    
	/**
	 * Choice shown before a garment pick list when either warehouse module flag is set: OK prints,
	 * and the extra button exports and then closes the dialog.
	 */
	class J3ButtonDialog extends ABSSelectionDialog {
		private JABSButton btnExportLeanlift;

		public J3ButtonDialog(Frame f){
			super(f);
		}
		/**
		 * Method called when the OK button is pressed
		 */
		public boolean actionOk() {
			actionGarmentPickList();
			return true;
		}
			
		/**
		 * Creates the GUI of the dialog.
		 */
		public void initializeMainPanel() throws Exception {   
			ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
			mainPanel = new ABSGridBagPanel();                
			setTitle(res.getString("titleGarmentPicklist"));
			btnOk.setText(res.getString("btnPrint"));
			btnOk.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Print.gif"));
			btnOk.setToolTipText(res.getString("btnPrint"));
			btnExportLeanlift = new JABSButton(false);
			// The two branches of the condition differ only in hasLeanliftModule, so the shuttle
			// text appears whenever hasKARDEXSHUTTLE is set and exportToIssueFromWO2Kardex is 0.
			if ((hasKARDEXSHUTTLE && hasLeanliftModule && exportToIssueFromWO2Kardex == 0)
					|| (hasKARDEXSHUTTLE && !hasLeanliftModule && exportToIssueFromWO2Kardex == 0)) {
				btnExportLeanlift.setText(res.getString("btnExportKardexshuttle"));	
			} else {
				btnExportLeanlift.setText(res.getString("txtExportLeanlift"));
			}
			btnExportLeanlift.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Export.gif"));
			getButtonPanel().add(btnExportLeanlift, 0);
			btnExportLeanlift.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
						exportLeanlift();
						J3ButtonDialog.this.btnCancel.doClick();
				}
			});
							
					
	   
		}

	}

	/**
	* Thread determining the availability of the work orders.
	***/           
	private class DetermineAvailabilityThread extends Thread implements ABSProcessListener {

		JGenerationProgress progressDlg;
		ArrayList workorders;

		DetermineAvailabilityThread(ArrayList workorders)
			throws RemoteException {
			setDaemon(true);
			this.workorders = workorders;
			progressDlg = new JGenerationProgress(res.getString("titleDetermineAvailability"), false, true, true);
			progressDlg.setSize(600, 300);
			progressDlg.setVisible(true);
			progressDlg.addABSProcessListener(this);
			CallbackObject callbackObj = new CallbackObject("" + this.hashCode());
			progressDlg.setCallbackObject(callbackObj);
			CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
			callbackThread.start();
		}

		/**
		 * Asks the server for availability using the progress dialog's callback object; a failure
		 * closes the dialog and shows the error.
		 */
		public void run() {
			try {
				ProxyAppServer.getInstance().getGarmentMgr().determineAvailability(progressDlg.getCallbackObject(), workorders, "WorkOrderStatusControl");					
			} catch (Exception ex) {
				progressDlg.dispose();
				ExceptionHandler.handleWithDialog(ex,res.getString("msgError"));								
			} 
		}

		public void processStarted() {
		}

		public void processFinished() {
			// the poll can learn of the process's end before the server has committed and answered: wait for the answer
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Once the thread has ended, the grid reloads and refreshAll marks again the rows
			// whose IDs were kept in selected.
			actionRefreshGrid();
			refreshAll();
		}
	}

	/**
	 * Turns the integer status column into the status text in the current language, falling back
	 * to the factory description. It colours the text: 30 green, 10 red, 40 gray, 20 blue, 25 dark
	 * blue, 15 dark cyan.
	 */
	private class MyColorCellRenderer extends DefaultTableCellRenderer {
	        
	        public Component getTableCellRendererComponent(JTable table, 
	                Object value,
	                boolean isSelected,
	                boolean hasFocus,
	                int row,
	                int col) {
	            
	            if(!(table instanceof JABSTable)) {
	                throw new RuntimeException("Conversion cannot be done between type received and JABSTable");
	            }
				JABSTable absTable = (JABSTable)table;
	            // change color of text only
	            Color color = getForeground();
	            
				if(value != null) {
				// The cell value must be an Integer status code; each matching status replaces it
				// with text.
				int status = ((Integer)value).intValue();
				if((status) ==  Integer.parseInt(statusCompleted.getCode())) {
						color = ABSStyleProperties.NEW_GREEN_COLOR;
						value = statusCompleted.getDescription(ABSSettings.getCurrentLanguage());
						if (value == null){
							value = statusCompleted.getFactoryDescription();
						}
					}
					if((status) ==  Integer.parseInt(statusNew.getCode())) {
						color = ABSStyleProperties.NEW_RED_COLOR;
						value = statusNew.getDescription(ABSSettings.getCurrentLanguage());
						if (value == null){
							value = statusNew.getFactoryDescription();
						}
					}
					if((status) ==  Integer.parseInt(statusCanceled.getCode())) {
						color = Color.gray;
						value = statusCanceled.getDescription(ABSSettings.getCurrentLanguage());
						if (value == null){
							value = statusCanceled.getFactoryDescription();
						}
					}
					if((status) ==  Integer.parseInt(statusInProgress.getCode())) {
						color = Color.blue;
						value = statusInProgress.getDescription(ABSSettings.getCurrentLanguage());
						if (value == null){
							value = statusInProgress.getFactoryDescription();
						}
					}
					if((status) ==  Integer.parseInt(statusInProgressWithPriority.getCode())) {
						color = Color.blue.darker().darker();
						value = statusInProgressWithPriority.getDescription(ABSSettings.getCurrentLanguage());
						if (value == null){
							value = statusInProgressWithPriority.getFactoryDescription();
						}
					}
					if((status) ==  Integer.parseInt(statusPicked.getCode())) {
						color = Color.cyan.darker();
						value = statusPicked.getDescription(ABSSettings.getCurrentLanguage());
						if (value == null){
							value = statusPicked.getFactoryDescription();
						}
					}
					setForeground(color);
				}
	            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
	           
	            
	            return comp;
	            
	        }
	    }

	/**
	 * Ids of the global updates of the grid; while one runs, marking rows is blocked.
	 */
	static class GobalUpdaterThread {
		/**
		 * The mark actions compare globalUpdateActionID with DONE, and that field starts at DONE.
		 */
		static final int DONE = 0;
	}

	/**
	 * Keeps the cell under the mouse, so the pick list number columns show every number of the
	 * hovered cell.
	 */
	class MyMouseAdapter extends MouseMotionAdapter {
		private WorkOrdersStatusControlTable tablePanel;

		MyMouseAdapter(WorkOrdersStatusControlTable tablePanel) {
			this.tablePanel = tablePanel;
		}

		/**
		 * Repaints only when the pointer moves into another cell; outside the table both values
		 * become -1.
		 */
		public void mouseMoved(MouseEvent e) {
			int row = tablePanel.table.rowAtPoint(e.getPoint());
			int col = tablePanel.table.columnAtPoint(e.getPoint());
			if (row != tablePanel.hoveredRow || col != tablePanel.hoveredColumn) {
				tablePanel.hoveredRow = row;
				tablePanel.hoveredColumn = col;
				tablePanel.table.repaint();
			}
		}
	}

	/**
	 * Model column 45 shows active pick list numbers and 106 shows history pick list numbers. When
	 * the list has a comma after its first character, the cell shows the multiple text unless it
	 * is the hovered cell, which shows every number. For example, 1001,1002 reads multiple until
	 * the pointer rests on it.
	 */
	class MyPickListCellRenderer extends DefaultTableCellRenderer {
	       
	       public Component getTableCellRendererComponent(JTable table, 
	                Object value,
	                boolean isSelected,
	                boolean hasFocus,
	                int row,
	                int col) {
	            
	            if(!(table instanceof JABSTable)) {
	                throw new RuntimeException("Conversion cannot be done between type received and JABSTable");
	            }
	            JABSTable absTable = (JABSTable)table;
	            int column = absTable.convertColumnIndexToModel(col);
	            // Cell values of these columns are Strings of numbers separated by commas.
	            String newVal = (String) value;
	            int modelRow = ((JABSTable)table).convertViewRowToModelRow(row);
	            WorkOrder wo = (WorkOrder)((ABSPOTableModel)getTableModel()).getObjectAt(modelRow);
	            // active pick list numbers column: show all numbers only while hovered
	            if(column == 45 && wo != null && wo.getActivePickListNumbers()!=null && wo.getActivePickListNumbers().indexOf(",") > 0){
    				if(row == hoveredRow && col == hoveredColumn){
    					newVal = wo.getActivePickListNumbers();
    				}else{
    					newVal = res.getString("multiple");
    				}
	            }
	            // history pick list numbers column
	            if (column == 106 && wo != null && wo.getHistoryPickListNumbers()!= null && wo.getHistoryPickListNumbers().indexOf(",") > 0){
        				if(row == hoveredRow && col == hoveredColumn){
        					newVal = wo.getHistoryPickListNumbers();
        				}else{
        					newVal = res.getString("multiple");
        				}
    			}
              Component comp = super.getTableCellRendererComponent(table, newVal, isSelected, hasFocus, row, col);
	           
	            
	            return comp;
	        }
	    }

	
	/**
	 * Issues work orders one after another. Each kind of issue has one JFrame and one form,
	 * created on first use and reused afterwards. lastWorkOrder is freed at this workstation
	 * before the next order is taken, when a frame is hidden, and when the issuer is destroyed.
	 */
	public static class WorkOrderIssuer {
		private Component parentComponent;
		private IWorkOrderIssuerParentTable tablePanel;
		private JFrame parentFrame;
		private ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
		private ABSResourceBundle res2 = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
		private int nrWorkOrdersToIssue;
		private int crtWorkOrdersToIssue;
		protected boolean isIssued;
		protected ArrayList workOrdersToIssue;
		protected boolean issueStopped;
	    private IssueGarmentsWODirectForm nonPoolDirectIssueForm;
	    private IssueGarmentsWOFromStockForm nonPoolStockIssueForm;
	    private IssuePoolGarmentsDirectForm poolDirectIssueForm;
	    private IssuePoolGarmentsFromStockForm poolStockIssueForm;
	    private IssueSalesItemsForm salesIssueForm;
	    private IssueStockDeliveryForm stockDeliveryIssueForm;
	    private IssueWorkOrderForm issueWorkOrderForm;
	    private IssueItemsFromSDOForm issueItemsFromSDOForm;
	    private JFrame nonPoolDirectIssueDialog;
	    private JFrame nonPoolStockIssueDialog;
	    private JFrame poolDirectIssueDialog;
	    private JFrame poolStockIssueDialog;
	    private JFrame salesIssueDialog;
	    private JFrame stockDeliveryDialog;
	    private JFrame issueWorkOrderDialog;
	    private JFrame issueItemsForSDODialog;
	    private IssueDialog currentIssueDialog;
	    /** Last issued work order. */
	    protected WorkOrder lastWorkOrder;
	    protected boolean hasAdvancedPurchasing;
		
		/**
		 * Reads the ADVANCEDPURCHASING module; parentComponent carries the messages and the wait
		 * cursor.
		 */
		public WorkOrderIssuer(Component parentComponent, IWorkOrderIssuerParentTable tablePanel){
			this.parentComponent = parentComponent;
			this.tablePanel = tablePanel;
			try{
				hasAdvancedPurchasing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
			}catch (Exception e){
				ExceptionHandler.handle(e);
			}
		}
		
	    // returns the form shown by the current issue dialog, by issue dialog type
	    public JDataEntryPanel getIssueDialog(){
	    	// currentIssueDialog must already be set, which createIssueDialog does; the type of
	    	// the frame created last picks the form.
	    	switch (currentIssueDialog.getIssueDialogType()){
			case ISSUE_DIALOG_GARMENTS_DIRECT:
				return (JDataEntryPanel)nonPoolDirectIssueForm;
			case ISSUE_DIALOG_GARMENTS_STOCK:
				return (JDataEntryPanel)nonPoolStockIssueForm;
			case ISSUE_DIALOG_POOL_DIRECT:
				return (JDataEntryPanel)poolDirectIssueForm;
			case ISSUE_DIALOG_POOL_STOCK:
				return poolStockIssueForm;
			case ISSUE_DIALOG_SALES:
				return (JDataEntryPanel)salesIssueForm;
			case ISSUE_DIALOG_STOCK_DELIVERY:
				return (JDataEntryPanel)stockDeliveryIssueForm;
			case ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM:
				return (JDataEntryPanel)issueWorkOrderForm;
			case ISSUE_DIALOG_ISSUE_ITEMS_SDO:
				return (JDataEntryPanel)issueItemsFromSDOForm;
			default:
				return null;
	    	}
	    }

	    /**
	     * Method called when the current form has finished.
	     * It will check if the user wants to continue to issue the work orders.
	     * @param issueDlg the issue dialog to hide
	     */
	    protected void exitIssueDialog(JFrame issueDlg, boolean stopIssue){
	    	// issueStopped is the form's answer unless the question below overrides it.
	    	issueStopped = stopIssue;
	    	// Stopping while more orders remain asks first: No keeps the stop and Yes continues.
	    	// For example, with three orders, stopping on the first (counter 1 of 3) asks, while
	    	// stopping on the last does not.
	    	if (stopIssue && nrWorkOrdersToIssue > 1 && crtWorkOrdersToIssue < nrWorkOrdersToIssue){
				int nRet = JOptionPane.showConfirmDialog(parentComponent, res.getString("msgMultipleNotC"), 
							res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
				if (nRet == JOptionPane.NO_OPTION){
					issueStopped = true;
				}else { //user selected to go on
				    issueStopped = false;
				}
			}
	    	// Hiding frees the order and gives the table back. The frame size is saved so the next
	    	// frame opens at the same size, and isIssued makes the next populate reload.
	    	issueDlg.setVisible(false);
			ABSSettings.setWoScreenWidth(issueDlg.getSize().width);
			ABSSettings.setWoScreenHeight(issueDlg.getSize().height);
			if(!isIssueStopped() && workOrdersToIssue != null && workOrdersToIssue.size() > 0) {
				issueFirstWorkOrder(workOrdersToIssue);
			}else{
				workOrdersToIssue = new ArrayList();
			}
			isIssued=true;

	    }

	    
		/**
		 * Raises the counter on each call, so it must run exactly once per shown order; skipped
		 * orders raise the counter directly. For example, three orders with the second skipped
		 * give titles 1 of 3 and 3 of 3. A single order gives an empty suffix.
		 */
		protected String getMultipleIssueWOInfo(){
			//change the title if multiple select
			if (nrWorkOrdersToIssue > 1) {
				crtWorkOrdersToIssue += 1;
				//the title will contain the number of the WO that is currently being issued
				return res.getString("msgMultipleIssue")+": "+crtWorkOrdersToIssue+
						" "+res.getString("msgOf")+" "+nrWorkOrdersToIssue;
			}else{
				return "";
			}
		}
		
		/**
		 * Takes the list as the queue and consumes it: issueFirstWorkOrder removes each order as
		 * it takes it.
		 */
		public void issueAllWorkOrders(ArrayList theWorkOrdersToIssue) {
			workOrdersToIssue = theWorkOrdersToIssue;
			nrWorkOrdersToIssue = workOrdersToIssue.size();
			crtWorkOrdersToIssue = 0;
			issueFirstWorkOrder(workOrdersToIssue);
		}
		
		/**
		 * Shows a wait cursor while the frame and its form are built.
		 */
		private JFrame createIssueDialog(int issueType){
			parentComponent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			currentIssueDialog = new IssueDialog(issueType);
			parentComponent.setCursor(Cursor.getDefaultCursor());
			return currentIssueDialog;
		}


        /**
         * Takes the head of the queue, reloaded from the server. It either skips the order with a
         * message and recurses to the next one, or marks it in process here and shows the matching
         * issue frame. Nothing happens on an empty queue.
         */
        public void issueFirstWorkOrder(ArrayList workOrdersToIssue) {
            if (workOrdersToIssue == null || workOrdersToIssue.size() == 0)
                return;

            // Read on each call, so a change of IMPROVEDISSUEFROMWOSC applies to the next order.
            boolean improvedIssueFromWOSC = ProxyAppServer.getInstance().
                    getBooleanSettingValue("IMPROVEDISSUEFROMWOSC");
            try {
                // The previous order is freed before the next one is claimed.
                if (lastWorkOrder != null)
                    ProxyAppServer.getInstance().getGarmentMgr().
                            updateIssueAtWorkstation(lastWorkOrder, true);
                WorkOrder wo = (WorkOrder) ProxyAppServer.getInstance().getGarmentMgr().
                        getWorkOrderForIssue(((WorkOrder) workOrdersToIssue.get(
                                0)).getID());
                // Removed from the queue before any check, so a skipped order is never retried.
                workOrdersToIssue.remove(0);

                // status "30" is completed, "40" is cancelled
                if (wo.getStatus().getCode().equals("30")
                        || wo.getStatus().getCode().equals("40")) {
                    String errorMsg = res.getString("msgCannotIss") + " " +
                            wo.getWorkOrderNumber() + ". ";
                    errorMsg += res.getString("msgWasSet") + " ";
                    if (wo.getStatus().getCode().equals("30"))
                        errorMsg += res.getString("msgCompleted");
                    else
                        errorMsg += res.getString("msgCancelled");
                    JOptionPane.showMessageDialog(new JPanel(), errorMsg,
                            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    crtWorkOrdersToIssue++;
                    issueFirstWorkOrder(workOrdersToIssue);
                    return;
                }

                // deliver from: 1 = direct, 2 = from stock
                if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().isRegisterPickingForWorkorder() && wo.getDeliverFrom() ==
                        2L) {
                    try {
                        if (!ProxyAppServer.getInstance().getGarmentMgr().isWorkOrderOnPicklist(wo.getID())) {
                            JOptionPane.showMessageDialog(new JPanel(), res.getString("msgWork_order_pick_list"),
                                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                            crtWorkOrdersToIssue++;
                            issueFirstWorkOrder(workOrdersToIssue);
                            return;
                        }

                        if(!wo.isWorkOrderPicked()){
                            JOptionPane.showMessageDialog(new JPanel(), res.getString("msgWork_order_picked"),
                                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                            crtWorkOrdersToIssue++;
                            issueFirstWorkOrder(workOrdersToIssue);
                            return;
                        }


                    } catch (Exception e){
                        ExceptionHandler.handle(e);
                    }
                }


                // An order in process at another workstation is skipped.
                Workstation wsProcessing = wo.getInProcessAtWorkStation();
                if (wsProcessing != null &&
                        wsProcessing.getID() != ABSSettings.getWorkstationSettings().getID()) {
                    JOptionPane.showMessageDialog(this.parentComponent,
                                                  (res2.getString("lblWorkOrder_Text") + " " +
                                                   wo.getWorkOrderNumber() + " " +
                                                   res2.getString("msgWork_order_is21") + " " +
                                                   wsProcessing.getCode() + " " +
                                                   wsProcessing.getDescription() + "." +
                                                   res2.getString("msgWork_order_is31")),
                                                  res2.getString("msgError1"),
                                                  JOptionPane.ERROR_MESSAGE);
                    crtWorkOrdersToIssue++;
                    issueFirstWorkOrder(workOrdersToIssue);
                    return;
                }

                // Claims the order for this workstation before the frame opens.
                lastWorkOrder = wo;
                ProxyAppServer.getInstance().getGarmentMgr().
                        updateIssueAtWorkstation(wo, false);

                // Routing: with a wearer employment, deliverFrom 1 opens the direct garment form
                // and 2 the stock garment form. Without one, origin 6 opens the sales form;
                // otherwise deliverFrom 1 opens the direct pool form, and 2 opens the stock
                // delivery form for origins 8 and 9 or the stock pool form. With
                // IMPROVEDISSUEFROMWOSC the single work order form replaces every case except
                // sales and stock delivery.
                if (wo.getWearerEmployment() != null) {
                    if (wo.getDeliverFrom() ==
                            1L) {
                        if (improvedIssueFromWOSC) {
                            // createIssueDialog builds the IssueDialog, whose constructor assigns
                            // the matching form field, so the form can be used right after.
                            if (issueWorkOrderDialog == null) {
                                issueWorkOrderDialog =
                                        createIssueDialog(ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM);
                            }

                            issueWorkOrderForm.setWorkOrder(wo);
                            issueWorkOrderForm.setTitle(res.getString(
                                    "title7") + " " + getMultipleIssueWOInfo());
                            issueWorkOrderDialog.setSize(new Dimension(ABSSettings.
                                    getWoScreenWidth(),
                                                                       ABSSettings.
                                                                       getWoScreenHeight()));

                            issueWorkOrderDialog.setLocationRelativeTo(
                                    getParentFrame());

                            issueWorkOrderDialog.setVisible(true);
                            ((JIssueWorkOrder) issueWorkOrderForm.getPresentationObject()).
                                    bringToFrontInstructionsScreenDialog();



                        } else {
                            if (nonPoolDirectIssueDialog == null)
                                nonPoolDirectIssueDialog =
                                        createIssueDialog(ISSUE_DIALOG_GARMENTS_DIRECT);

                            nonPoolDirectIssueForm.setWorkOrder(wo);
                            nonPoolDirectIssueForm.enableInstructionButton();
                            nonPoolDirectIssueForm.setTitle(res.getString(
                                    "title1") + " " + getMultipleIssueWOInfo());
                            nonPoolDirectIssueDialog.setSize(new Dimension(
                                    ABSSettings.getWoScreenWidth(),
                                    ABSSettings.getWoScreenHeight()));

                            nonPoolDirectIssueDialog.setLocationRelativeTo(
                                    getParentFrame());

                            nonPoolDirectIssueDialog.setVisible(true);
                            ((JWOIssueGarments) nonPoolDirectIssueForm.getPresentationObject()).
                                    bringToFrontInstructionsScreenDialog();

                        }
                    } else if (wo.getDeliverFrom() ==
                               2L) {
                        if (improvedIssueFromWOSC) {
                            if (issueWorkOrderDialog == null) {
                                issueWorkOrderDialog =
                                        createIssueDialog(ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM);
                            }

                            issueWorkOrderForm.setWorkOrder(wo);
                            issueWorkOrderForm.setTitle(res.getString(
                                    "title7") + " " + getMultipleIssueWOInfo());
                            issueWorkOrderDialog.setSize(new Dimension(ABSSettings.
                                    getWoScreenWidth(),
                                                                       ABSSettings.
                                                                       getWoScreenHeight()));

                            issueWorkOrderDialog.setLocationRelativeTo(
                                    getParentFrame());

                            issueWorkOrderDialog.setVisible(true);
                            ((JIssueWorkOrder) issueWorkOrderForm.getPresentationObject()).
                                    bringToFrontInstructionsScreenDialog();



                        } else {
                            if (nonPoolStockIssueDialog == null)
                                nonPoolStockIssueDialog =
                                        createIssueDialog(ISSUE_DIALOG_GARMENTS_STOCK);
                            nonPoolStockIssueForm.setWorkOrder(wo);
                            nonPoolStockIssueForm.enableInstructionButton();
                            nonPoolStockIssueForm.setTitle(res.getString(
                                    "title2") + " " + getMultipleIssueWOInfo());
                            nonPoolStockIssueDialog.setSize(new Dimension(
                                    ABSSettings.getWoScreenWidth(),
                                    ABSSettings.getWoScreenHeight()));

                            nonPoolStockIssueDialog.setLocationRelativeTo(
                                    getParentFrame());
                            nonPoolStockIssueDialog.setVisible(true);
                            ((JWOIssueGarments) nonPoolStockIssueForm.getPresentationObject()).
                                    bringToFrontInstructionsScreenDialog();
                            // The stock garment form also puts the focus on its scan field.
                            nonPoolStockIssueForm.requestFocusOnScanField();
                        }
                    }
                } else {
                    if (wo.getOrigin() == 6) {
                        if (salesIssueDialog == null)
                            salesIssueDialog =
                                    createIssueDialog(ISSUE_DIALOG_SALES);
                        salesIssueForm.setWorkOrder(wo);
                        salesIssueForm.setTitle(res.getString("title5") + " " +
                                                getMultipleIssueWOInfo());
                        salesIssueDialog.setSize(new Dimension(ABSSettings.
                                getWoScreenWidth(),
                                                               ABSSettings.
                                                               getWoScreenHeight()));
                        salesIssueDialog.setLocationRelativeTo(getParentFrame());
                        salesIssueDialog.setVisible(true);
                        ((JSNIssueGarments) salesIssueForm.getPresentationObject()).
                                bringToFrontInstructionsScreenDialog();
                    } else {
                        if (wo.getDeliverFrom() == 1L) {
                            if (improvedIssueFromWOSC) {
                                if (issueWorkOrderDialog == null) {
                                    issueWorkOrderDialog =
                                            createIssueDialog(ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM);
                                }

                                issueWorkOrderForm.setWorkOrder(wo);
                                issueWorkOrderForm.setTitle(res.getString(
                                        "title7") + " " +
                                                            getMultipleIssueWOInfo());
                                issueWorkOrderDialog.setSize(new Dimension(
                                        ABSSettings.getWoScreenWidth(),
                                        ABSSettings.getWoScreenHeight()));

                                issueWorkOrderDialog.setLocationRelativeTo(
                                        getParentFrame());

                                issueWorkOrderDialog.setVisible(true);
                                ((JIssueWorkOrder) issueWorkOrderForm.getPresentationObject()).
                                        bringToFrontInstructionsScreenDialog();



                            } else {
                                if (poolDirectIssueDialog == null)
                                    poolDirectIssueDialog =
                                            createIssueDialog(ISSUE_DIALOG_POOL_DIRECT);
                                poolDirectIssueForm.setWorkOrder(wo);
                                poolDirectIssueForm.setTitle(res.getString(
                                        "title3") + " " +
                                                             getMultipleIssueWOInfo());
                                poolDirectIssueDialog.setSize(new Dimension(
                                        ABSSettings.getWoScreenWidth(),
                                        ABSSettings.getWoScreenHeight()));

                                poolDirectIssueDialog.setLocationRelativeTo(
                                        getParentFrame());
                                poolDirectIssueDialog.setVisible(true);
                            }
                        } else if (wo.getDeliverFrom() ==
                                   2L) {
                            // Origins 8 and 9 from stock use the stock delivery form.
                            if (wo.getOrigin() == 8 ||
                                    wo.getOrigin() == 9) {
                                if (stockDeliveryDialog == null)
                                    stockDeliveryDialog =
                                            createIssueDialog(ISSUE_DIALOG_STOCK_DELIVERY);
                                stockDeliveryIssueForm.setWorkOrder(wo);
                                stockDeliveryIssueForm.setTitle(res.getString(
                                        "title6") + " " + getMultipleIssueWOInfo());
                                stockDeliveryDialog.setSize(new Dimension(ABSSettings.
                                        getWoScreenWidth(),
                                        ABSSettings.getWoScreenHeight()));
                                stockDeliveryDialog.setLocationRelativeTo(getParentFrame());
                                stockDeliveryDialog.setVisible(true);
                                stockDeliveryIssueForm.enableInstructionButton();
                                ((JIssueGarments) stockDeliveryIssueForm.getPresentationObject()).
                                        bringToFrontInstructionsScreenDialog();
                            } else {
                                if (improvedIssueFromWOSC) {
                                    if (issueWorkOrderDialog == null) {
                                        issueWorkOrderDialog =
                                                createIssueDialog(ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM);
                                    }

                                    issueWorkOrderForm.setWorkOrder(wo);
                                    issueWorkOrderForm.setTitle(res.getString(
                                            "title7") + " " +
                                                                getMultipleIssueWOInfo());
                                    issueWorkOrderDialog.setSize(new Dimension(
                                            ABSSettings.getWoScreenWidth(),
                                            ABSSettings.getWoScreenHeight()));

                                    issueWorkOrderDialog.setLocationRelativeTo(
                                            getParentFrame());

                                    issueWorkOrderDialog.setVisible(true);
                                    ((JIssueWorkOrder) issueWorkOrderForm.getPresentationObject()).
                                            bringToFrontInstructionsScreenDialog();



                                } else {
                                    if (poolStockIssueDialog == null)
                                        poolStockIssueDialog =
                                                createIssueDialog(ISSUE_DIALOG_POOL_STOCK);

                                    poolStockIssueForm.setWorkOrder(wo);
                                    // The pool stock kind sets its title on the frame rather than
                                    // on the form.
                                    poolStockIssueDialog.setTitle(res.
                                            getString("title4") + " " +
                                                                  getMultipleIssueWOInfo());
                                    poolStockIssueDialog.setSize(new Dimension(
                                            ABSSettings.getWoScreenWidth(),
                                            ABSSettings.getWoScreenHeight()));
                                    poolStockIssueDialog.
                                            setLocationRelativeTo(
                                            getParentFrame());
                                    poolStockIssueDialog.setVisible(true);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                ExceptionHandler.handleWithDialog(e, res.getString("msgCannot"));
            }
        }

        public boolean isIssued() {
            return isIssued;
        }

        public void setIssued(boolean issued) {
            isIssued = issued;
        }

        public boolean isIssueStopped() {
            return issueStopped;
        }

        public void setIssueStopped(boolean issueStopped) {
            this.issueStopped = issueStopped;
        }

        /**
         * Returns null until setParentFrame is called; setLocationRelativeTo(null) then centres
         * the frames on the screen.
         */
        public JFrame getParentFrame() {
            return parentFrame;
        }

        public void setParentFrame(JFrame parentFrame) {
            this.parentFrame = parentFrame;
        }

		/***********************************************************************
		 * Inner class Issue Dialog
		 */
		public class IssueDialog extends ABSSimpleFrame {
			ABSResourceBundle res = ABSResourceBundle
					.getBundle("WorkOrderStatusControl_Res");
			/**
			 * issueType selects the form and stays fixed for the frame's lifetime.
			 */
			private int issueType;
			private boolean fromActionClose;

			/**
			 * Builds the frame for one issue kind. The close box does nothing by itself, because
			 * processWindowEvent handles it. Each form's actionExit hands back to exitIssueDialog
			 * with the frame field of its kind, which is assigned once this constructor has
			 * returned.
			 */
			public IssueDialog(int issueType) {
				try {
					jbInit();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.getContentPane().setLayout(new BorderLayout());
				this.issueType = issueType;

				String titleIssue = "";
				this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				switch (issueType) {
				case ISSUE_DIALOG_GARMENTS_DIRECT:
					titleIssue = res.getString("title1");
					nonPoolDirectIssueForm = new IssueGarmentsWODirectForm(
							this, true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(nonPoolDirectIssueDialog, stopIssue);
						}
					};
					((JIssueGarments) nonPoolDirectIssueForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					this.getContentPane().add(nonPoolDirectIssueForm,
							BorderLayout.CENTER);
					break;
				case ISSUE_DIALOG_GARMENTS_STOCK:
					titleIssue = res.getString("title2");
					nonPoolStockIssueForm = new IssueGarmentsWOFromStockForm(
							this, true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(nonPoolStockIssueDialog, stopIssue);
						}
					};
					((JIssueGarments) nonPoolStockIssueForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					this.getContentPane().add(nonPoolStockIssueForm,
							BorderLayout.CENTER);
					break;
				case ISSUE_DIALOG_POOL_DIRECT:
					titleIssue = res.getString("title3");
					poolDirectIssueForm = new IssuePoolGarmentsDirectForm(
							WorkOrderIssuer.this.getParentFrame(), true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(poolDirectIssueDialog, stopIssue);

						}
					};
					((JIssuePoolItem) poolDirectIssueForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					this.getContentPane().add(poolDirectIssueForm,
							BorderLayout.CENTER);
					break;
				case ISSUE_DIALOG_POOL_STOCK:
					poolStockIssueForm = new IssuePoolGarmentsFromStockForm(
							WorkOrderIssuer.this.getParentFrame(), true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(poolStockIssueDialog, stopIssue);
						}
					};
					((JIssuePoolItem) poolStockIssueForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					titleIssue = res.getString("title4");
					this.getContentPane().add(poolStockIssueForm,
							BorderLayout.CENTER);
					break;
				case ISSUE_DIALOG_SALES:
					salesIssueForm = new IssueSalesItemsForm(WorkOrderIssuer.this.getParentFrame(),
							true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(salesIssueDialog, stopIssue);
						}
					};
					((JIssueGarments) salesIssueForm.getPresentationObject())
							.srfCustomer.setShowInstructions(true,
									this, false, "Issue");
					titleIssue = res.getString("title5");
					this.getContentPane().add(salesIssueForm,
							BorderLayout.CENTER);
					break;
				case ISSUE_DIALOG_STOCK_DELIVERY:
					stockDeliveryIssueForm = new IssueStockDeliveryForm(
							WorkOrderIssuer.this.getParentFrame(), true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(stockDeliveryDialog, stopIssue);
						}
					};
					((JIssueStockDelivery) (Object) stockDeliveryIssueForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					titleIssue = res.getString("title6");
					this.getContentPane().add(stockDeliveryIssueForm,
							BorderLayout.CENTER);
					break;
				case ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM:
					issueWorkOrderForm = new IssueWorkOrderForm(this, true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(issueWorkOrderDialog, stopIssue);
						}
					};
					((JIssueWorkOrder) issueWorkOrderForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					titleIssue = res.getString("title7");
					this.getContentPane().add(issueWorkOrderForm,
							BorderLayout.CENTER);
					break;
				case ISSUE_DIALOG_ISSUE_ITEMS_SDO:
					issueItemsFromSDOForm = new IssueItemsFromSDOForm(
							WorkOrderIssuer.this.getParentFrame(), true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(issueItemsForSDODialog, stopIssue);
						}
					};
					titleIssue = res.getString("title8");
					this.getContentPane().add(issueItemsFromSDOForm,
							BorderLayout.CENTER);
					break;

				}
				// Sized from the saved issue screen size after packing.
				this.setTitle(titleIssue);
				this.pack();
				this.setSize(new Dimension(ABSSettings.getWoScreenWidth(),
						ABSSettings.getWoScreenHeight()));
				this.setLocationRelativeTo(WorkOrderIssuer.this.getParentFrame());
			}

			/**
			 * While actionClose is running the frame's default handling is skipped. A closing
			 * event stops the form's run through actionExit(true), after which the frame is hidden
			 * and disposed.
			 */
			@Override
			protected void processWindowEvent(final WindowEvent e) {
				if (!fromActionClose) {
					super.processWindowEvent(e);
				}

				if (e.getID() == WindowEvent.WINDOW_CLOSING) {

					switch (issueType) {
					case ISSUE_DIALOG_GARMENTS_DIRECT:
						nonPoolDirectIssueForm.actionExit(true);
						break;
					case ISSUE_DIALOG_GARMENTS_STOCK:
						nonPoolStockIssueForm.actionExit(true);
						break;
					case ISSUE_DIALOG_POOL_DIRECT:
						poolDirectIssueForm.actionExit(true);
						break;
					case ISSUE_DIALOG_POOL_STOCK:
						poolStockIssueForm.actionExit(true);
						break;
					case ISSUE_DIALOG_SALES:
						salesIssueForm.actionExit(true);
						break;
					case ISSUE_DIALOG_STOCK_DELIVERY:
						stockDeliveryIssueForm.actionExit(true);
						break;
					case ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM:
						issueWorkOrderForm.actionExit(true);
						break;
					case ISSUE_DIALOG_ISSUE_ITEMS_SDO:
						issueItemsFromSDOForm.actionExit(true);
						break;

					}

					this.setVisible(false);
					this.dispose();
				}
			}

			/**
			 * Hiding frees the last order, gives the table and its buttons back, and closes the
			 * form's COM ports. Showing disables the table and buttons and opens the ports. The
			 * SDO form has no port step.
			 */
			@Override
			public void setVisible(boolean visible) {
				if (!visible) {
					try {
						if (lastWorkOrder != null) {
							ProxyAppServer.getInstance().getGarmentMgr()
									.updateIssueAtWorkstation(lastWorkOrder,
											true);
						}
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}

					// dialogClosed and dialogOpened are the parent table's hooks; here the table
					// is enabled again.
					if (tablePanel != null) {
						tablePanel.dialogClosed();
						tablePanel.refreshButtons();
						tablePanel.getTable().setEnabledCompletely(true);
					}

					switch (issueType) {
					case ISSUE_DIALOG_GARMENTS_DIRECT:
						nonPoolDirectIssueForm.closeCOMPorts();
						break;
					case ISSUE_DIALOG_GARMENTS_STOCK:
						nonPoolStockIssueForm.closeCOMPorts();
						break;
					case ISSUE_DIALOG_POOL_DIRECT:
						poolDirectIssueForm.closeCOMPorts();
						break;
					case ISSUE_DIALOG_POOL_STOCK:
						poolStockIssueForm.closeCOMPorts();
						break;
					case ISSUE_DIALOG_SALES:
						salesIssueForm.closeCOMPorts();
						break;
					case ISSUE_DIALOG_STOCK_DELIVERY:
						stockDeliveryIssueForm.closeComports();
						break;
					case ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM:
						issueWorkOrderForm.closeCOMPorts();
						break;
					}
				} else {
					if (tablePanel != null) {
						tablePanel.disableButtons();
						tablePanel.dialogOpened();
						tablePanel.getTable().setEnabledCompletely(false);
					}

					switch (issueType) {
					case ISSUE_DIALOG_GARMENTS_DIRECT:
						nonPoolDirectIssueForm.openCOMPorts();
						break;
					case ISSUE_DIALOG_GARMENTS_STOCK:
						nonPoolStockIssueForm.openCOMPorts();
						break;
					case ISSUE_DIALOG_POOL_DIRECT:
						poolDirectIssueForm.openCOMPorts();
						break;
					case ISSUE_DIALOG_POOL_STOCK:
						poolStockIssueForm.openCOMPorts();
						break;
					case ISSUE_DIALOG_SALES:
						salesIssueForm.openCOMPorts();
						break;
					case ISSUE_DIALOG_STOCK_DELIVERY:
						// The stock delivery form's openComports can throw; the error is handled
						// and the frame still shows.
						try {
							stockDeliveryIssueForm.openComports();
						} catch (Exception e) {
							ExceptionHandler.handle(e);
						}
						break;
					case ISSUE_DIALOG_WORK_ORDER_SINGLE_FORM:
						issueWorkOrderForm.openCOMPorts();
						break;
					}
				}
				super.setVisible(visible);
				// Focus goes to the form that getIssueDialog returns.
				if (visible)
					WorkOrderIssuer.this.getIssueDialog().requestFocus();
			}

			public int getIssueDialogType() {
				return issueType;
			}

			/**
			 * Sends itself a closing event after the frame's own close, with fromActionClose set
			 * so processWindowEvent skips the default handling.
			 */
			@Override
			public boolean actionClose() {
				fromActionClose = true;
				boolean b = super.actionClose();
				WindowEvent ev = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
				processWindowEvent(ev);
				fromActionClose = false;
				return b;
			}

		}

		/**
		 * Hides and disposes the visible frames, destroys their forms and drops both, so the next
		 * issue builds new ones.
		 */
		public void closeComports() {
			if (nonPoolDirectIssueDialog != null
					&& this.nonPoolDirectIssueDialog.isVisible()) {
				nonPoolDirectIssueDialog.setVisible(false);
				nonPoolDirectIssueDialog.dispose();
			}
			if (nonPoolDirectIssueForm != null)
				nonPoolDirectIssueForm.actionDestroy();
			nonPoolDirectIssueDialog = null;
			nonPoolDirectIssueForm = null;

			if (nonPoolStockIssueDialog != null
					&& this.nonPoolStockIssueDialog.isVisible()) {
				nonPoolStockIssueDialog.setVisible(false);
				nonPoolStockIssueDialog.dispose();
			}
			if (nonPoolStockIssueForm != null)
				nonPoolStockIssueForm.actionDestroy();
			nonPoolStockIssueDialog = null;
			nonPoolStockIssueForm = null;

			if (poolDirectIssueDialog != null
					&& this.poolDirectIssueDialog.isVisible()) {
				poolDirectIssueDialog.setVisible(false);
				poolDirectIssueDialog.dispose();
			}
			if (poolDirectIssueForm != null)
				poolDirectIssueForm.actionDestroy();
			poolDirectIssueDialog = null;
			poolDirectIssueForm = null;

			if (poolStockIssueDialog != null
					&& this.poolStockIssueDialog.isVisible()) {
				poolStockIssueDialog.setVisible(false);
				poolStockIssueDialog.dispose();
			}
			if (poolStockIssueForm != null)
				poolStockIssueForm.actionDestroy();
			poolStockIssueDialog = null;
			poolStockIssueForm = null;

			if (salesIssueDialog != null && this.salesIssueDialog.isVisible()) {
				salesIssueDialog.setVisible(false);
				salesIssueDialog.dispose();
			}
			if (salesIssueForm != null)
				salesIssueForm.actionDestroy();
			salesIssueDialog = null;
			salesIssueForm = null;

			if (stockDeliveryDialog != null
					&& this.stockDeliveryDialog.isVisible()) {
				stockDeliveryDialog.setVisible(false);
				stockDeliveryDialog.dispose();
			}
			if (stockDeliveryIssueForm != null)
				stockDeliveryIssueForm.actionDestroy();
			stockDeliveryDialog = null;
			stockDeliveryIssueForm = null;

			if (issueWorkOrderDialog != null
					&& this.issueWorkOrderDialog.isVisible()) {
				issueWorkOrderDialog.setVisible(false);
				issueWorkOrderDialog.dispose();
			}
			if (issueWorkOrderForm != null)
				issueWorkOrderForm.actionDestroy();
			issueWorkOrderDialog = null;
			issueWorkOrderForm = null;
		}

		/**
		 * Disposes every frame and destroys every form, then frees the last issued order at this
		 * workstation; the fields keep their references.
		 */
		public void actionDestroy() {
			if (nonPoolDirectIssueDialog != null)
				nonPoolDirectIssueDialog.dispose();
			if (nonPoolDirectIssueForm != null)
				nonPoolDirectIssueForm.actionDestroy();
			if (nonPoolStockIssueDialog != null)
				nonPoolStockIssueDialog.dispose();
			if (nonPoolStockIssueForm != null)
				nonPoolStockIssueForm.actionDestroy();
			if (poolDirectIssueDialog != null)
				poolDirectIssueDialog.dispose();
			if (poolDirectIssueForm != null)
				poolDirectIssueForm.actionDestroy();
			if (poolStockIssueDialog != null)
				poolStockIssueDialog.dispose();
			if (poolStockIssueForm != null)
				poolStockIssueForm.actionDestroy();

			if (salesIssueDialog != null)
				salesIssueDialog.dispose();
			if (salesIssueForm != null)
				salesIssueForm.actionDestroy();
			if (stockDeliveryDialog != null)
				stockDeliveryDialog.dispose();
			if (stockDeliveryIssueForm != null)
				stockDeliveryIssueForm.actionDestroy();
			if (issueWorkOrderDialog != null)
				issueWorkOrderDialog.dispose();
			if (issueWorkOrderForm != null)
				issueWorkOrderForm.actionDestroy();
			if (issueItemsForSDODialog != null)
				issueItemsForSDODialog.dispose();
			if (issueItemsFromSDOForm != null)
				issueItemsFromSDOForm.actionDestroy();

			try {
				if (lastWorkOrder != null) {
					ProxyAppServer.getInstance().getGarmentMgr()
							.updateIssueAtWorkstation(lastWorkOrder, true);
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
	}
//class WorkOrderIssuer



	/** A work order of the status control, opened in the context of the tab shown. */
	public class WOSCWorkOrderDialog extends WorkOrderDialog {

		public WOSCWorkOrderDialog(JABSTablePanel tablePanel, int accessLevel, obvatia.swing.table.IABSTableModel tableModel,
				int startedFrom, int workOrderStatusControlTabNo) {
			super(tablePanel, accessLevel, tableModel, startedFrom, workOrderStatusControlTabNo);
		}
	}
}
