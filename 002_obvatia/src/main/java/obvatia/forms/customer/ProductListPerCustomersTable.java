/*
 * Swing table panel that lists one customer's product-list entries, loaded page by page from a
 * server-side data container through ProxyAppServer. populate builds the selection criteria, asks
 * the contract manager for a container, fetches the first chunk of rows and pads each row with
 * nulls so that values line up with model column numbers. reloadDataFromRemoteContainer fetches
 * from that same container again. Two checkboxes feed flags into the server query, and plant
 * modules read in the constructor and in configureTable decide the footer and which price and
 * contract PO columns get special renderers. The add, duplicate, delete and
 * change-finishing-method buttons follow the access level, whether the customer is active, the
 * selected row and the PLPCDELETEALLOWED setting, and a nested dialog edits one entry whose row ID
 * is tracked in plpcID.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.forms.MainFrame;
import obvatia.models.customer.ProductListPerCustomerTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSDefaultTableModel;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.swing.table.ColorCellRenderer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table showing the product lists per customer, with filters for active
 * entries and for showing prices.
 */
public class ProductListPerCustomersTable extends JABSTablePanel
		implements ListSelectionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Comma-wrapped list of model column numbers that are always requested from the server in
	 * addition to the visible ones. The leading and trailing commas let an ",n," search match
	 * whole numbers only. It is static, so all instances share it and each constructor rebuilds
	 * it.
	 */
	private static String ALWAYS_VISIBLE_COLUMNS;

	ABSResourceBundle res;
	ABSResourceBundle resButtons;

	protected JCheckBox cbOnlyShowActive;
	protected JCheckBox cbShowPrices;

	private JABSButton btnChangeFinMeth;

	private GenericPriceCellRenderer gpCellRenderer;
	private NetPriceCellRenderer npCellRenderer;
	private DefaultTableCellRenderer costRepPriceRenderer;

	private Customer customer;
	private JABSPresentationObject parentPresentation;

	/**
	 * Non-null while a change-finishing-method form is open; actionChangeFinMeth opens no second
	 * form until dialogClosed clears this.
	 */
	private ChangeFinishingMethodForm changeFMForm;

	/**
	 * Captured once at construction, so ContractPoCellRenderer keeps comparing against that date
	 * for as long as the panel lives.
	 */
	Date sysDate;

	/**
	 * Holds either a model row index (set on selection) or a row ID (mode 4, or when a dialog is
	 * opened from a row); it is handed to ProductListPerCustomerDialog.
	 */
	private long plpcID;

	/**
	 * PLPCDELETEALLOWED setting: 0 falls back on read failure, 1 hides delete, 2 and 3 tie delete
	 * to the selected row's dates; see setBtnDeleteEnabled.
	 */
	private int plpcDeleteAllowed;

	/**
	 * Set only in configureTable; it decides whether column 160 is requested and whether column
	 * 159 gets ContractPoCellRenderer.
	 */
	private boolean hasContractPo;

	private AmountCellRenderer totalCostReportPriceRenderer;

	private boolean hasBM2Excess;
	private boolean hasRelatedLoanBilling;
	private boolean hasMinResidualValueAmount;

	public ProductListPerCustomersTable(JABSPresentationObject parentDataEntryForm) {
		super(false, 127, false, true, false, true);
		// Reassigning the static string discards any ",160," suffix that an earlier instance
		// appended; it is appended again at the end of this constructor if needed.
		ALWAYS_VISIBLE_COLUMNS = ",7,8,50,123,124,125,";
		resButtons = ABSResourceBundle.getBundle("Buttons_Res");
		sysDate = new java.sql.Date(System.currentTimeMillis());
		// res must already be set here, because this class assigns it only in createHeaderPanel
		// and getButtonsToolBarSpecial.
		setTitle(res.getString("titleProduct_Lists_Per"));
		parentPresentation = parentDataEntryForm;
		setParentPresentationObject((JABSPresentationObjectGeneric) parentPresentation);
		table.getSelectionModel().addListSelectionListener(this);

		try {
			// A failed read is only logged, and 0 is used, the mode in which delete depends only
			// on access level and row count.
			plpcDeleteAllowed = ProxyAppServer.getInstance().getIntegerSettingValue("PLPCDELETEALLOWED");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			plpcDeleteAllowed = 0;
		}

		try {
			ProxyAppServer.getInstance().getIntegerSettingValue("USETREATMENTCHECK");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
		}

		try {
			ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
		}

		// Each module flag starts false, so a failed lookup leaves that feature off rather than
		// aborting construction.
		hasBM2Excess = false;
		try {
			hasBM2Excess = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BM2EXCESS");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
		}

		hasRelatedLoanBilling = false;
		try {
			hasRelatedLoanBilling = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
		}

		hasMinResidualValueAmount = false;
		try {
			hasMinResidualValueAmount = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MINRESIDUALVALUEAMOUNT");
		} catch (Exception e) {
			// Unlike the other module lookups, a failure here is reported through
			// ExceptionHandler.handle instead of only being logged.
			ExceptionHandler.handle(e);
		}

		if (hasBM2Excess) {
			addFooter();
		}

		// This needs btnChangeFinMeth and tableModel to exist already, since refreshToolbar
		// dereferences both.
		refreshToolbar();

		// Column 160 carries the date that ContractPoCellRenderer reads for column 159.
		// hasContractPo is assigned only in configureTable, so the column is appended only if that
		// method ran before this point.
		if (hasContractPo) {
			ALWAYS_VISIBLE_COLUMNS = ALWAYS_VISIBLE_COLUMNS
					+ 160 + ",";
		}
	}

	public void setAddEnabled() {
		// A null customer, an access level other than 0, or an inactive customer disables both add
		// and duplicate.
		boolean condition = customer != null && getAccessLevel() == 0
				&& isCustomerActive();
		if (btnAdd != null) {
			btnAdd.setEnabled(condition);
		}
		if (btnDuplicate != null) {
			btnDuplicate.setEnabled(condition);
		}
	}

	public ArrayList getHeaderForPrint() {
		ArrayList<ABSPrintGridHeaderRow> header = new ArrayList<ABSPrintGridHeaderRow>();
		// The parent object is cast to Customer; the header rows are the customer number and name,
		// then the two checkbox states, in that order.
		Customer cust = (Customer) getParentObject();

		header.add(new ABSPrintGridHeaderRow(res.getString("lblCustomer_Text"), cust.getNumber(),
				cust.getName()));

		header.add(new ABSPrintGridHeaderRow(res.getString("lblOnly_active"),
				cbOnlyShowActive.isSelected()));

		header.add(new ABSPrintGridHeaderRow(res.getString("Show_Prices"), cbShowPrices.isSelected()));

		return header;
	}

	protected void createAddToolPanel() {
		addToolPanel = new JPanel();

		// Both checkboxes trigger a reload through MyItemListener, because their states are passed
		// into the server query.
		cbOnlyShowActive = new JCheckBox(res.getString("lblOnly_active"));
		cbOnlyShowActive.addItemListener(new MyItemListener());
		addToolPanel.add(cbOnlyShowActive);

		cbShowPrices = new JCheckBox(res.getString("Show_Prices"));
		cbShowPrices.addItemListener(new MyItemListener());
		addToolPanel.add(cbShowPrices);
	}

	@Override
	public boolean actionDestroy() {
		return actionDestroy(false);
	}

	@Override
	public boolean actionDestroy(boolean poolJPO) {
		// Cleanup runs only when the superclass agrees to destroy; on false the container and any
		// open change form stay as they are.
		if (super.actionDestroy(poolJPO)) {

			// The server-side container is released only if one was created, and a failure is
			// reported without stopping the rest of the cleanup.
			if (remoteDataContainer != null) {
				try {
					ProxyAppServer.getInstance().getContractMgr().destroyProductListPerCustDataContainer();
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}

			remoteDataContainer = null;

			if (changeFMForm != null) {
				changeFMForm.dispose();
			}

			return true;
		}

		return false;
	}

	@Override
	protected void createHeaderPanel() {
		// Loads the bundle that every res.getString lookup in this class reads, before the
		// superclass builds the header.
		res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
		super.createHeaderPanel();
	}

	@Override
	protected void setHeaderControlsEnabled(boolean enabled) {
		super.setHeaderControlsEnabled(enabled);
	}

	@Override
	protected void refreshToolbar() {
		// Both values are taken before super.refreshToolbar() and are reused for the change and
		// delete buttons below.
		boolean fullAccess = getAccessLevel() == 0;
		boolean gridFilled = tableModel.getRowCount() != 0;

		super.refreshToolbar();

		// Changing the finishing method needs full access, at least one row and an active
		// customer.
		if (fullAccess && gridFilled && isCustomerActive()) {
			btnChangeFinMeth.setEnabled(true);
		} else {
			btnChangeFinMeth.setEnabled(false);
		}

		if (btnDelete != null) {
			// Setting value 1 hides delete entirely; any other value keeps it visible and leaves
			// enabling to setBtnDeleteEnabled.
			btnDelete.setVisible(plpcDeleteAllowed != 1);
		}
		setBtnDeleteEnabled(fullAccess);
		setAddEnabled();
	}

	public Collection getCollection(SelectionCriteria sc) {
		// With no customer there is nothing to query, so add and duplicate are disabled and an
		// empty list is returned.
		if (customer == null) {
			btnAdd.setEnabled(false);
			btnDuplicate.setEnabled(false);
			return Collections.emptyList();
		}

		try {
			// A criteria object passed in by the caller is changed in place by the conditions
			// added below.
			if (sc == null) {
				sc = new SelectionCriteria();
			}

			sc.addCondition("productTypeOfMerchandise", 2, Integer.valueOf(5), 9);

			// A testInvoicePeriodClosed condition already supplied by the caller is kept; the
			// default is added only when none exists.
			if (sc.getConditionForField("testInvoicePeriodClosed") == null) {
				sc.addCondition("testInvoicePeriodClosed", 1, Integer.valueOf(0), 9);
			}

			// The container is kept in remoteDataContainer so that later pages, reloads and
			// actionDestroy can use it.
			remoteDataContainer = ProxyAppServer.getInstance().getContractMgr()
					.getProductListPerCustDataContainer(sc, customer.getID(),
							cbOnlyShowActive.isSelected(), cbShowPrices.isSelected(),
							table.getVisibleColumnsSpecification() + ALWAYS_VISIBLE_COLUMNS);
			// widened to every column of the model, as the table's own loads do
			return enlargeCollectionToFitModel(ProxyAppServer.getInstance().getRows(remoteDataContainer.getUuid(),
					table.getVisibleColumnsSpecification() + ALWAYS_VISIBLE_COLUMNS,
					table.getSortedColumnsSpecification(), ABSSettings.getChunkSizeRowLoad()));
		} catch (Exception ex) {
			// On any failure the grid gets an empty list and add and duplicate are disabled.
			ex.printStackTrace();
			btnAdd.setEnabled(false);
			btnDuplicate.setEnabled(false);
			return Collections.emptyList();
		}
	}

	/**
	 * Transforms the initial arrayList to the requested arrayList based on
	 * columns present in the table
	 */
	protected ArrayList enlargeCollectionToFitModel(ArrayList dataArray) {
		ArrayList row;

		// Null or empty input is returned unchanged.
		if (dataArray == null || dataArray.size() == 0) {
			return dataArray;
		}

		// Rows that are already persistent objects need no column padding and are returned as they
		// are.
		if (dataArray.get(0) instanceof PersistentObject) {
			return dataArray;
		}

		// Example: a visible spec of "1,2,3" gives ",1,2,3,7,8,50,123,124,125,".
		String columns = ","
				+ table.getVisibleColumnsSpecification().trim() + ALWAYS_VISIBLE_COLUMNS;
		for (Iterator it = dataArray.iterator(); it.hasNext();) {
			row = (ArrayList) it.next();
			// Index 0 of each row is left alone, and indices 1..columnCount are meant to match
			// model column numbers.
			row.ensureCapacity(tableModel.getColumnCount() + 1);
			for (int j = 1; j <= tableModel.getColumnCount(); j++) {
				if (columns.indexOf("," + String.valueOf(j) + ",") == -1) {
					// Inserts null at index j and shifts later values right. Example: with columns
					// ",1,3," and three model columns, [id, a, c] becomes [id, a, null, c]. Values
					// line up only if the row holds the requested columns in ascending order after
					// index 0.
					row.add(j, null);
				}
			}
		}

		return dataArray;
	}

	public void reloadDataFromRemoteContainer() {
		// Only applies in one-page fetch mode with an existing container; otherwise it returns
		// without doing anything.
		if (!fetchOnePage) {
			return;
		}
		if (remoteDataContainer == null) {
			return;
		}
		// Shares the myFlag lock so that this reload does not overlap other row loads guarded by
		// it.
		synchronized (myFlag) {
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				ArrayList collection = ProxyAppServer.getInstance().getRows(
						remoteDataContainer.getUuid(),
						table.getVisibleColumnsSpecification() + ALWAYS_VISIBLE_COLUMNS,
						table.getSortedColumnsSpecification(), ABSSettings.getChunkSizeRowLoad());
				tableModel.setDataArray(enlargeCollectionToFitModel(collection));
				table.sort();

				// The first row is selected after a reload, which also fires valueChanged and
				// updates the buttons.
				if (tableModel.getRowCount() > 0) {
					table.setRowSelectionInterval(0, 0);
				}
				// Load-more stays enabled until the server reports that all rows have been
				// fetched, and load-all mirrors it.
				btnLoadMore.setEnabled(!ProxyAppServer.getInstance()
						.isFetchAllDone(remoteDataContainer.getUuid()));
				btnLoadAll.setEnabled(btnLoadMore.isEnabled());
			} catch (Exception ex) {
				ExceptionHandler.handleWithDialog(ex, res.getString("msgError1"), getParentFrame());
			} finally {
				setCursor(Cursor.getDefaultCursor());
				// The header cursor is reset separately from the panel cursor.
				table.getTableHeader().setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getContractMgr().deleteProductListPerCustomer(id);
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		ProductListPerCustomerDialog plpcDlg = new ProductListPerCustomerDialog(getAccessLevel(),
				tableModel, this);
		plpcDlg.setSize(950, 700);
		// The customer falls back to the parent object when populate has not set one yet.
		if (customer == null) {
			customer = (Customer) getParentObject();
		}
		// The dialog starts with whatever plpcID holds at creation time.
		plpcDlg.setPLPCID(plpcID);

		return plpcDlg;
	}

	protected IABSTableModel initTableModel() {
		return new ProductListPerCustomerTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// Only model columns 1, 2, 3, 4, 7, 8 and 9 start in the column model; each TableColumn
		// takes a model index and a preferred width.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(1, 75));
		tcm.addColumn(new TableColumn(2, 213));
		tcm.addColumn(new TableColumn(3, 89));
		tcm.addColumn(new TableColumn(4, 91));
		tcm.addColumn(new TableColumn(7, 122));
		tcm.addColumn(new TableColumn(8, 118));
		tcm.addColumn(new TableColumn(9, 75));

		return tcm;
	}

	public void populate(Customer customer) {
		this.customer = customer;

		// A customer with an ID of 0 or less is treated like no customer, and the grid is cleared.
		if (customer != null && customer.getID() > 0) {
			btnAdd.setEnabled(getAccessLevel() == 0 && isCustomerActive());
			btnDuplicate.setEnabled(getAccessLevel() == 0 && isCustomerActive());
			if (resButtons == null) {
				resButtons = ABSResourceBundle.getBundle("Buttons_Res");
			}
			// With full access and an active customer, the modify button edits; otherwise it gets
			// the view icon and texts.
			if (getAccessLevel() == 0 && isCustomerActive()) {
				btnModify.setIcon(ABSIconProvider.getInstance().getImageIcon(
						"/obvatia/icons/Modify.gif"));
				btnModify.setText(resButtons.getString("btnModify"));
				btnModify.setToolTipText(resButtons.getString("btnModify_ToolTipText"));
				if (ABSSettings.isShowToolbarText())
					btnModify.setABSText();
			} else {
				btnModify.setIcon(ABSIconProvider.getInstance().getImageIcon(
						"/obvatia/icons/find.gif"));
				btnModify.setText(resButtons.getString("btnView"));
				btnModify.setToolTipText(resButtons.getString("btnView_ToolTipText"));
				if (ABSSettings.isShowToolbarText())
					btnModify.setABSText();
			}
			SelectionCriteria sc = getCurrentSelectionCriteria();
			populate(sc, customer, cbOnlyShowActive.isSelected(), cbShowPrices.isSelected());
			// The parent object is set after the rows are loaded.
			setParentObject(customer);
		} else {
			tableModel.removeAllRows();
			// Dropping the container reference stops reloadDataFromRemoteContainer from reading
			// stale data.
			remoteDataContainer = null;
			enableLoadButtons(false);
			btnAdd.setEnabled(false);
			btnDuplicate.setEnabled(false);
		}
	}

	protected boolean isCustomerActive() {
		// A null customer counts as active; only a customer flagged isDisplayInactive is inactive.
		boolean custNotActive = (customer != null) && customer.isDisplayInactive();
		return !custNotActive;
	}

	protected void populate(Customer customer, boolean onlyShowActive, boolean showPrices) {
		SelectionCriteria sc = getCurrentSelectionCriteria();
		populate(sc, customer, onlyShowActive, showPrices);
	}

	private void setPriceSettings(int grSpec, Currency currency) {
		// Both renderers are created in configureTable, which must have run first. They show as
		// many decimals as the customer's currency uses.
		gpCellRenderer.setNoOfDecimals(currency.getDecimals());
		npCellRenderer.setNoOfDecimals(currency.getDecimals());
	}

	protected void populate(SelectionCriteria sc, Customer customer, boolean onlyShowActive,
			boolean showPrices) {
		if (customer != null) {
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				setPriceSettings(customer.getGarmentRentSpecification(), customer.getCurrency());

				if (sc == null) {
					sc = new SelectionCriteria();
				}

				// The same fixed conditions as in getCollection, so both load paths query the same
				// rows.
				sc.addCondition("productTypeOfMerchandise", 2, Integer.valueOf(5), 9);

				if (sc.getConditionForField("testInvoicePeriodClosed") == null) {
					sc.addCondition("testInvoicePeriodClosed", 1, Integer.valueOf(0), 9);
				}

				remoteDataContainer = ProxyAppServer.getInstance().getContractMgr()
						.getProductListPerCustDataContainer(sc, customer.getID(), onlyShowActive,
								showPrices,
								table.getVisibleColumnsSpecification() + ALWAYS_VISIBLE_COLUMNS);
				Collection collection = ProxyAppServer.getInstance().getRows(
						remoteDataContainer.getUuid(),
						table.getVisibleColumnsSpecification() + ALWAYS_VISIBLE_COLUMNS,
						table.getSortedColumnsSpecification(), ABSSettings.getChunkSizeRowLoad());
				// Total count from the server, which can exceed the rows loaded in this first
				// chunk.
				totalNoOfRecords = remoteDataContainer.getNoOfRecords();
				tableModel.setDataArray(enlargeCollectionToFitModel((ArrayList) collection));
				btnLoadMore.setEnabled(!ProxyAppServer.getInstance().isFetchAllDone(
						remoteDataContainer.getUuid()));
				btnLoadAll.setEnabled(btnLoadMore.isEnabled());

				// The status bar shows loaded rows against the server total, for example 50 of
				// 320.
				MainFrame.getInstance().statusBarPanel.displayCounterLines(tableModel.getRowCount(),
						remoteDataContainer.getNoOfRecords());
				if (tableModel.getRowCount() > 0) {
					table.setRowSelectionInterval(0, 0);
				}

			} catch (Exception ex) {
				// On failure the grid is emptied and the status bar shows only the (zero) row
				// count.
				ex.printStackTrace();
				ExceptionHandler.handleWithDialog(ex, res.getString("msgError"));
				tableModel.removeAllRows();
				MainFrame.getInstance().statusBarPanel.displayCounterLines(tableModel.getRowCount());
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
		} else {
			tableModel.removeAllRows();
			MainFrame.getInstance().statusBarPanel.displayCounterLines(tableModel.getRowCount());
		}
	}

	protected void configureTable() {
		if (gpCellRenderer == null) {
			gpCellRenderer = new GenericPriceCellRenderer();
		}
		// GenericPrice and GenericDiscount cells are rendered by value type, wherever those
		// columns sit.
		table.setDefaultRenderer(GenericPrice.class, gpCellRenderer);
		table.setDefaultRenderer(GenericDiscount.class, new GenericDiscountCellRenderer());

		// Columns 1 and 2 turn orange when flag column 124 is false, and column 6 when column 125
		// is false. Both flags are in ALWAYS_VISIBLE_COLUMNS so that every row carries them.
		OrangeCellRenderer productOrangeCellRenderer = new OrangeCellRenderer(
				124);
		OrangeCellRenderer finMethOrangeCellRenderer = new OrangeCellRenderer(
				125);
		// This renderer colours a cell only when model column 5 is non-null.
		FinishingMethodCellRenderer finishingMethodCellRenderer = new FinishingMethodCellRenderer(
				5);
		table.setCellRenderer(1, productOrangeCellRenderer);
		table.setCellRenderer(2, productOrangeCellRenderer);
		table.setCellRenderer(62, finMethOrangeCellRenderer);
		table.setCellRenderer(6,
				finMethOrangeCellRenderer);

		table.setCellRenderer(62, finishingMethodCellRenderer);
		table.setCellRenderer(5,
				finishingMethodCellRenderer);

		if (npCellRenderer == null) {
			npCellRenderer = new NetPriceCellRenderer();
		}
		// Net price columns 88 to 91 share one renderer whose decimals are set from the customer's
		// currency in setPriceSettings.
		table.setCellRenderer(88,
				npCellRenderer);
		table.setCellRenderer(89,
				npCellRenderer);
		table.setCellRenderer(90,
				npCellRenderer);
		table.setCellRenderer(91,
				npCellRenderer);

		table.setCellRenderer(82, gpCellRenderer);
		table.setCellRenderer(83, gpCellRenderer);
		table.setCellRenderer(84, gpCellRenderer);
		table.setCellRenderer(85, gpCellRenderer);
		// Columns 142 and 166 get price formatting only when their plant modules are present.
		if (hasRelatedLoanBilling) {
			table.setCellRenderer(142, gpCellRenderer);
		}
		if (hasMinResidualValueAmount) {
			table.setCellRenderer(166, gpCellRenderer);
		}

		if (costRepPriceRenderer == null) {
			costRepPriceRenderer = new DefaultTableCellRenderer();
		}
		// Cost report prices are right-aligned like the other amounts.
		costRepPriceRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		table.setDefaultRenderer(CustomerCostReportPrice.class, costRepPriceRenderer);

		totalCostReportPriceRenderer = new AmountCellRenderer();
		// Column 132 shows four fraction digits, for example 12.5 as 12.5000.
		totalCostReportPriceRenderer.setFractionDigits(4);
		table.setCellRenderer(132, totalCostReportPriceRenderer);

		table.setCellRenderer(131, new ColorCellRenderer(
				Color.PINK));

		// hasContractPo is decided here; the constructor and ContractPoCellRenderer rely on it.
		try {
			hasContractPo = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"CONTRACTPO");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		if (hasContractPo) {
			table.setCellRenderer(159, new ContractPoCellRenderer());
		}

		// Column 171 shows calculated prices with three decimals or one of the special markers.
		table.setCellRenderer(171, new CalculatedPriceCellRenderer());
	}

	@Override
	public void dialogOpened() {
		super.dialogOpened();
		// While a dialog is open, customer selection on the parent form is disabled so that the
		// listed customer cannot change underneath it.
		if ((parentPresentation != null) && (parentPresentation.getParentDataEntryForm() != null)) {
			((ProductListPerCustomerForm) parentPresentation.getParentDataEntryForm())
					.setCustomerSelectionEnabled(false);
		}
	}

	@Override
	public void dialogClosed() {
		super.dialogClosed();
		if (parentPresentation != null) {
			((ProductListPerCustomerForm) parentPresentation.getParentDataEntryForm())
					.setCustomerSelectionEnabled(true);
		}
		// Clearing the form reference lets actionChangeFinMeth open a new change form.
		changeFMForm = null;
	}

	protected ArrayList getButtonsToolBarSpecial() {
		// The bundle is loaded here because the button texts below need it.
		res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
		ArrayList<JABSButton> listToolBar = new ArrayList<JABSButton>();

		btnChangeFinMeth = new JABSButton(true);
		btnChangeFinMeth.setText(res.getString("titleChangeFinMeth"));
		btnChangeFinMeth.setToolTipText(res.getString("titleChangeFinMeth"));
		btnChangeFinMeth.setTABTraverseable(false);
		btnChangeFinMeth.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/Convert.gif"));
		btnChangeFinMeth.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionChangeFinMeth();
			}
		});
		listToolBar.add(btnChangeFinMeth);

		// The button starts disabled; refreshToolbar and valueChanged enable it once the
		// conditions hold.
		btnChangeFinMeth.setEnabled(false);

		return listToolBar;
	}

	private void actionChangeFinMeth() {
		// Only one change form may be open at a time.
		if (changeFMForm != null) {
			return;
		}

		// Builds a stub from the selected row's ID; the full entry is then loaded by that ID.
		ProductListPerCustomer plpc = new ProductListPerCustomer(getTableModel().getRowID(
				table.convertViewRowToModelRow(table.getSelectedRow())));
		try {
			plpc = (ProductListPerCustomer) ProxyAppServer.getInstance().getContractMgr()
					.genericLoad(plpc.getID(), ProductListPerCustomer.class);
			// Customer, product and finishing method are replaced with fully loaded objects before
			// the change form receives the entry.
			plpc.setCustomer((Customer) ProxyAppServer.getInstance().getCustomerMgr()
					.getCustomerInfo(plpc.getCustomer().getID()));
			plpc.setProduct((Product) ProxyAppServer.getInstance().getProductMgr()
					.getProductInfo(plpc.getProduct().getID()));
			plpc.setFinishingMethod((FinishingMethod) ProxyAppServer.getInstance()
					.getProductMgr()
					.genericLoad(plpc.getFinishingMethod().getID(), FinishingMethod.class));
		} catch (Exception e) {
			// If any of these loads fails, the error is shown and no form is opened.
			ExceptionHandler.handle(e);
			return;
		}

		ArrayList listFinMethPerProduct = null;
		try {
			listFinMethPerProduct = ProxyAppServer.getInstance().getProductMgr()
					.getAllFinishingMethodsForProductWithoutSpecialCharge(
							plpc.getProduct().getID());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// When the product has exactly one finishing method, there is nothing to change to, so a
		// warning is shown. A null list after a failed load does not block opening.
		if (listFinMethPerProduct != null && listFinMethPerProduct.size() == 1) {
			JOptionPane.showMessageDialog(this,
					res.getString("msgChangeFinishingMethod_30"),
					res.getString("Warning"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		changeFMForm = new ChangeFinishingMethodForm(getParentFrame(), plpc, this);
		// Locks customer selection on the parent form, just as a data-entry dialog does.
		dialogOpened();
		changeFMForm.setVisible(true);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		int selectedRow = table.getSelectedRow();
		// With no selection, changing the finishing method is impossible, and delete is left as it
		// was.
		if (selectedRow == -1) {
			btnChangeFinMeth.setEnabled(false);
			return;
		}
		boolean fullAccess = getAccessLevel() == 0;

		// The change button also needs the selected row to be active today or in the future, as
		// the table model decides.
		btnChangeFinMeth.setEnabled(fullAccess
				&& isCustomerActive()
				&& ((ProductListPerCustomerTableModel) tableModel)
						.isActiveTodayOrInTheFuture(table.convertViewRowToModelRow(selectedRow)));

		if (selectedRow >= 0) {
			// Save which row is currently selected
			plpcID = table.convertViewRowToModelRow(selectedRow);

			// In mode 4 with a dialog already created, the row ID replaces the model index and is
			// pushed to the dialog so that it follows the selection.
			if ((dataEntryDialog != null) && (getMode() == 4)) {
				plpcID = tableModel.getRowID(table.convertViewRowToModelRow(selectedRow));
				((ProductListPerCustomerDialog) dataEntryDialog).setPLPCID(plpcID);
			}

		}

		setBtnDeleteEnabled(fullAccess);
	}

	private void setBtnDeleteEnabled(boolean fullAccess) {
		// For an inactive customer, delete is always disabled, whatever the setting.
		if (isCustomerActive()) {
			int selectedRow = table.getSelectedRow();
			ProductListPerCustomerTableModel model = (ProductListPerCustomerTableModel) tableModel;
			switch (plpcDeleteAllowed) {
			// Mode 0: any row may be deleted with full access, as long as the grid has rows.
			case 0:
				btnDelete.setEnabled(fullAccess && tableModel.getRowCount() != 0);
				break;
			case 1:
				btnDelete.setEnabled(false);
				break;
			// Mode 2: only rows that become active in the future may be deleted.
			case 2:
				btnDelete
						.setEnabled(fullAccess
								&& model.isActiveInTheFuture(table
										.convertViewRowToModelRow(selectedRow)));
				break;
			// Mode 3: rows active in the future, or rows whose invoice period is closed, may be
			// deleted.
			case 3:
				btnDelete
						.setEnabled(fullAccess
								&& (model.isActiveInTheFuture(table
										.convertViewRowToModelRow(selectedRow)) || model
										.isInvoicePeriodClosed(table
												.convertViewRowToModelRow(selectedRow))));
				break;
			// Any other setting value leaves the button state unchanged.
			default:
			}
		} else {
			btnDelete.setEnabled(false);
		}

	}

	@Override
	protected void openDialogFromExistingRow(int mode) throws Exception {
		int row = table.getSelectedRow();
		// Mode 4 takes the selected row's ID, and the existing dialog is updated before the
		// superclass opens it.
		if ((row >= 0) && (mode == 4)) {
			plpcID = tableModel.getRowID(table.convertViewRowToModelRow(row));
		}
		if (dataEntryDialog != null) {
			((ProductListPerCustomerDialog) dataEntryDialog).setPLPCID(plpcID);
		}

		super.openDialogFromExistingRow(mode);
	}

	@Override
	protected void openDialog(int mode) throws Exception {
		// The dialog is created once and then reused for every later open.
		if (dataEntryDialog == null) {
			dataEntryDialog = createDataEntryDialog();
		}
		boolean custActive = isCustomerActive();
		dataEntryDialog.setParentObject(getParentObject());
		// For an inactive customer, the requested mode and access level are replaced by 3 and 1.
		dataEntryDialog.setAccessLevel(custActive ? getAccessLevel()
				: 1);
		dataEntryDialog
				.actionOpen(custActive ? mode : 3,
						this, (JABSPresentationObjectGeneric) getParentPresentationObject());
	}

	public void actionsAfterShowColumns() {
		// The visible column spec feeds both the server query and the null padding, so the data is
		// reloaded after the columns change.
		populate(customer);
	}

	/**
	 * Colours a cell orange when the Boolean in the model column colToCheck of the same row is
	 * false.
	 */
	class OrangeCellRenderer extends DefaultTableCellRenderer {
		private int colToCheck;

		public OrangeCellRenderer(int colToCheck) {
			this.colToCheck = colToCheck;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int col) {

			Color foregroudColor = table.getForeground();
			// The renderer component is reused for every cell, so the background is reset first;
			// otherwise orange would carry over to other cells.
			setBackground(null);
			if (value != null && table instanceof JABSTable) {

				int modelRow = ((JABSTable) table).convertViewRowToModelRow(row);
				Object rowData = getTableModel().getValueAt(modelRow, colToCheck);

				// The flag value is cast to Boolean, so colToCheck must hold Boolean or null
				// values.
				if (rowData != null && !(Boolean) rowData) {
					setBackground(Color.ORANGE);
					if (isSelected) {
						setForeground(foregroudColor);
					}
					setOpaque(true);
				}
			}
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
					row, col);

			return comp;
		}
	};

	class ContractPoCellRenderer extends DefaultTableCellRenderer {

		public ContractPoCellRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int col) {

			Color foregroudColor = table.getForeground();
			setBackground(null);
			if (value != null) {
				if (table instanceof JABSTable) {
					int modelRow = ((JABSTable) table).convertViewRowToModelRow(row);

					// Reads column 160 even when it is hidden; it is requested through
					// ALWAYS_VISIBLE_COLUMNS when CONTRACTPO is present.
					Object rowData = ((ABSDefaultTableModel) getTableModel())
							.getValueAtForNotVisibleColumn(modelRow,
									160);

					if (rowData != null) {
						// Yellow when compareSQLDates of the construction-time date against the
						// row's date returns zero or more.
						if (ABSUtil.compareSQLDates(sysDate, (Date) rowData) >= 0) {
							setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
							if (isSelected) {
								setForeground(foregroudColor);
							}
						}
					}
				}
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
					row, col);
		}
	}

	/**
	 * Uses the finishing method's hex colour as the background and displays only its code.
	 */
	class FinishingMethodCellRenderer extends DefaultTableCellRenderer {
		private int colToCheck;

		public FinishingMethodCellRenderer(int colToCheck) {
			this.colToCheck = colToCheck;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int col) {

			Color foregroudColor = table.getForeground();
			setBackground(null);
			if (value != null && table instanceof JABSTable) {

				int modelRow = ((JABSTable) table).convertViewRowToModelRow(row);
				Object rowData = ((ABSDefaultTableModel) getTableModel()).getValueAt(modelRow,
						colToCheck);

				if (rowData != null) {
					if (value instanceof DTOFinishingMethodCodeDesc) {
						// A null colour or "ffffff" leaves the background unset.
						if (((DTOFinishingMethodCodeDesc) value).getColor() != null
								&& (!((DTOFinishingMethodCodeDesc) value).getColor()
										.equals("ffffff"))) {
							setBackground(ABSUtil.getColorFromHexaValue(((DTOFinishingMethodCodeDesc) value)
									.getColor()));
						}
						if (isSelected) {
							setForeground(foregroudColor);
						}
					}
					setOpaque(true);
				}
			}
			Component comp = null;
			// A DTO value is displayed by its code; any other value is displayed as it is.
			if (value instanceof DTOFinishingMethodCodeDesc) {
				comp = super.getTableCellRendererComponent(table,
						((DTOFinishingMethodCodeDesc) value).getCode(), isSelected, hasFocus, row, col);
			} else {
				comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			}

			return comp;
		}
	};

	/**
	 * Renders calculated prices, with the marker colours coming from IGenericPriceColors.
	 */
	public class CalculatedPriceCellRenderer extends DefaultTableCellRenderer implements
			IGenericPriceColors {
		ABSResourceBundle res = ABSResourceBundle
				.getBundle("Prices_Res");
		private NumberFormat numberFormat;

		public CalculatedPriceCellRenderer() {
			this.setHorizontalAlignment(SwingConstants.RIGHT);
			numberFormat = NumberFormat.getInstance();
		}

		public void setNoOfDecimals(int noOfDecimals) {
			numberFormat.setMinimumFractionDigits(noOfDecimals);
			numberFormat.setMaximumFractionDigits(noOfDecimals);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int col) {

			JABSTable absTable = (JABSTable) table;

			// No price shows "?" in the not-defined colour, except on the table's dummy row, where
			// the cell stays blank.
			if (value == null) {
				Component comp = super.getTableCellRendererComponent(table,
						absTable.isDummyRow(row) ? "" : "?", isSelected, hasFocus, row, col);
				if (!isSelected) {
					setForeground(BK_PRC_NOT_DEFINED);
				}

				setToolTipText(res.getString("Price_needs_to_be"));

				return comp;
			}

			// The multiple-prices marker shows a localized text instead of a number.
			if (value.equals(MULTIPLE_PRICE)) {
				Component comp = super.getTableCellRendererComponent(table,
						res.getString("_multiple_"), isSelected, hasFocus, row, col);
				if (!isSelected) {
					setForeground(BK_MULTIPLE);
				}

				setToolTipText(res.getString("Multiple"));

				return comp;
			}

			// The not-applicable marker renders an empty cell with an explanatory tooltip.
			if (value.equals(NOT_APPLICABLE_PPRICE)) {
				Component comp = super.getTableCellRendererComponent(table, null, isSelected, hasFocus,
						row, col);

				setToolTipText(res.getString("Not_applicable"));

				return comp;
			}

			Double amount = (Double) value;

			// Any other value must be a Double and is shown with exactly three decimals in the
			// default locale, for example 12.5 as 12.500.
			NumberFormat numberFormat = NumberFormat.getInstance();
			numberFormat.setMaximumFractionDigits(3);
			numberFormat.setMinimumFractionDigits(3);

			return super.getTableCellRendererComponent(table,
					numberFormat.format(amount.doubleValue()), isSelected, hasFocus, row, col);
		}
	}

	/********************* Generic Listener *********************/
	private class MyItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent ie) {
			// Reloads with both current checkbox states, but only once a parent customer has been
			// set.
			if (getParentObject() != null) {
				populate(customer, cbOnlyShowActive.isSelected(), cbShowPrices.isSelected());
			}
		}
	}

	/**
	 * Edits one product-list entry and refreshes the owning table after a save that changed
	 * import-relevant data.
	 */
	public class ProductListPerCustomerDialog extends JDataEntryDialog {
		ABSResourceBundle res = ABSResourceBundle
				.getBundle("ProductListPerCustomer_Res");
		/**
		 * The entry ID or model index handed over from the table's plpcID.
		 */
		private long idPLPC;
		private boolean gdImportRelevantChanged;
		private ProductListPerCustomersTable plpcTable;

		public ProductListPerCustomerDialog(int accessLevel, IABSTableModel myModel,
				ProductListPerCustomersTable plpcTable) throws Exception {
			super(accessLevel, myModel, true);
			setTitleForm(res.getString("titleProduct_List_Per"));
			this.plpcTable = plpcTable;
		}

		@Override
		protected JABSPresentationObject createPresentationObject() {
			return new JProductListPerCustomer();
		}

		public void setPLPCID(long plpcID) {
			this.idPLPC = plpcID;
		}

		public long getPLPCID() {
			return this.idPLPC;
		}

		@Override
		protected void updatePresentationObject(int modelIndex) throws Exception {
			// Without a parent presentation object the dialog counts as modify mode; otherwise the
			// parent must be in mode 2 or 3.
			boolean parentInModifyMode = true;
			if (tablePanel.getParentPresentationObject() != null) {
				parentInModifyMode = tablePanel.getParentPresentationObject().getMode() == 2
						|| tablePanel.getParentPresentationObject().getMode() == 3;
			}
			// In modify mode with database access, the entry is reloaded by row ID; otherwise it
			// is mapped from the row object already in the table.
			if (parentInModifyMode && dbAccessEnabled) {
				PersistentObject po = absPresentationObject.load(tableModel.getRowID(modelIndex));
				absPresentationObject.setCurrentObject(po);
			} else {
				absPresentationObject.setCurrentObject(tablePanel
						.mapToPersistentObject(tableModel.getObjectAt(modelIndex)));
			}
		}

		public void actionAfterSave() {
			// Refresh only when a change relevant to the import was made
			if (plpcTable != null && isGdImportRelevantChanged()) {
				plpcTable.actionRefresh();
			}
		}

		@Override
		public synchronized boolean actionOpen(int mode, JABSTablePanel tablePanel,
				JABSPresentationObjectGeneric parentPresentationObject) {
			// The flag is reset on each open, so that a change from an earlier session cannot
			// trigger a refresh after this one.
			setGdImportRelevantChanged(false);
			return super.actionOpen(mode, tablePanel, parentPresentationObject);
		}

		public boolean isGdImportRelevantChanged() {
			return gdImportRelevantChanged;
		}

		public void setGdImportRelevantChanged(boolean gdImportRelevantChanged) {
			this.gdImportRelevantChanged = gdImportRelevantChanged;
		}
	}
}
