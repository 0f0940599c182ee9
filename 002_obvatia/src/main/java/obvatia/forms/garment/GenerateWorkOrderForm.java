/*
 * Builds the work order options (reason code, ordered and requested dates, customer reference,
 * remark, delivery and print flags) and, for a wearer, a grid of the wearer's inventory lines
 * filtered by the free-of-charge rules, each with a tick. The constructor applies its flags and
 * shows the dialog. Callers may then set a replacement caller, the requested date, the business
 * unit or the log screen. actionOk either passes the values to that replacement caller or turns
 * the ticked lines into ReplacementRenewal objects for generate, which runs the server call on its
 * own thread and may print the result.
 */
package obvatia.forms.garment;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.scan.CheckPointScanForm;
import obvatia.forms.scan.JReturnToStock;
import obvatia.forms.scan.JUniqueItem;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Generates replacement or renewal work orders. Opened from a wearer it lists the wearer's
 * inventory: the lines ticked become the lines of new work orders (one per employment) of the
 * reason code, dates, customer reference and remark given, made by the garment manager
 * (replacementRenewalWithPhasedDelivery) with a progress window; the wearer screen is told when
 * it is done. Opened for the replacement of one garment (check point scan, return to stock,
 * unique item) the values given are handed to that screen's startReplace. Work orders made can
 * be printed (printWorkOrders).
 */
public class GenerateWorkOrderForm extends ABSSelectionDialog implements ABSProcessListener {

	/**
	 * Also set again in the constructor, right after the super constructor returns.
	 */
	transient ABSResourceBundle res;

	// built in initializeMainPanel (called from the super constructor): no initializers
	private ReasonCodeComboBox cmbReasonCode;
	private JABSDateField dfOrderedDate;
	private JABSDateField dfRequestedDate;
	private JABSStringTextField txtCustomerReference;
	private JABSStringTextField txtRemark;
	private JABSCheckBox cbDeliverFromStock;
	private JABSCheckBox cbCustomerOwned;
	private JABSCheckBox cbExpressOrder;
	private JABSCheckBox cbPrint;
	private DefaultTableModel inventoryModel;
	private JTable inventoryTable;
	private JABSButton btnOkAndIssue;

	private Wearer wearer;
	private JABSPresentationObject parentPresentation;
	private Customer customer;
	private ArrayList wearerInventories;
	private ReasonCode reason;
	private boolean generateNotFreeInventory;
	private boolean generateFreeInventory;
	private boolean allowFreeInventory;
	private boolean allowReplaceFreeInventory;
	/**
	 * Fields with initializers, and inventoryRows, get their values after the super constructor,
	 * and so after initializeMainPanel; initializeMainPanel must not rely on them.
	 */
	private boolean showActualStock = true;
	private String logForScreen = "GenerateWorkOrder";
	private long businessUnitID = -1;
	/**
	 * Used as the employment of a ticked line that has none of its own.
	 */
	private WearerEmployment requestedDateEmployment;

	/**
	 * When set, it decides which screen's startReplace actionOk calls, and no inventory lines are
	 * generated.
	 */
	private Object replacementCaller;
	private UniqueItem replacementUniqueItem;

	private JGenerationProgress progressDlg;
	/**
	 * Written by the worker thread in generate.
	 */
	private ArrayList workOrders;

	public GenerateWorkOrderForm(Frame frame, Wearer wearer, JABSPresentationObject parentPresentation,
			boolean generateNotFreeInventory, boolean generateFreeInventory, boolean allowFreeInventory, boolean test,
			boolean showAllEmployments, Customer customer, ArrayList wearerInventories, boolean fromWeb, ReasonCode reason,
			boolean replaceOneGarment, JABSPresentationObject replacementPresentation, boolean withPrint,
			boolean issueAllowed, boolean withRequestedDate, boolean withReasonCode) {
		// The shorter form leaves the replacement of free inventory off.
		this(frame, wearer, parentPresentation, generateNotFreeInventory, generateFreeInventory, allowFreeInventory, test,
				showAllEmployments, customer, wearerInventories, fromWeb, reason, replaceOneGarment, replacementPresentation,
				withPrint, issueAllowed, withRequestedDate, withReasonCode, false);
	}

	public GenerateWorkOrderForm(Frame frame, Wearer wearer, JABSPresentationObject parentPresentation,
			boolean generateNotFreeInventory, boolean generateFreeInventory, boolean allowFreeInventory, boolean test,
			boolean showAllEmployments, Customer customer, ArrayList wearerInventories, boolean fromWeb, ReasonCode reason,
			boolean replaceOneGarment, JABSPresentationObject replacementPresentation, boolean withPrint,
			boolean issueAllowed, boolean withRequestedDate, boolean withReasonCode, boolean allowReplaceFreeInventory) {
		// modeless: its callers set the replacement, the requested date and the reason after it shows
		super(frame, false, false, "");
		res = ABSResourceBundle.getBundle("GenerateWorkOrder_Res");
		setTitle(res.getString("titleGenerateWorkOrder"));
		this.wearer = wearer;
		this.parentPresentation = parentPresentation;
		this.generateNotFreeInventory = generateNotFreeInventory;
		this.generateFreeInventory = generateFreeInventory;
		this.allowFreeInventory = allowFreeInventory;
		this.allowReplaceFreeInventory = allowReplaceFreeInventory;
		// A customer given explicitly wins; otherwise the wearer's customer is used, or null when
		// there is no wearer either.
		this.customer = customer != null ? customer : (wearer != null ? wearer.getCustomer() : null);
		this.wearerInventories = wearerInventories;
		this.reason = reason;
		if (reason != null) {
			cmbReasonCode.setSelectedItem(reason);
		}
		cbPrint.setVisible(withPrint);
		btnOkAndIssue.setVisible(issueAllowed);
		dfRequestedDate.setEnabled(withRequestedDate);
		// The reason code is locked only when a reason is given and withReasonCode is false.
		// Example: a reason given with withReasonCode false keeps that reason fixed; with no
		// reason the combo is always editable.
		cmbReasonCode.setEnabled(withReasonCode || reason == null);
		// The grid is filled before the dialog is sized and shown, so the lines are present when
		// it appears.
		fillInventories();
		setSize(new Dimension(700, 520));
		setLocationRelativeTo(frame);
		setVisible(true);
	}

	public void initializeMainPanel() throws Exception {
		res = ABSResourceBundle.getBundle("GenerateWorkOrder_Res");
		cmbReasonCode = ReasonCodeComboBox.createComboBox(true, "GenerateWorkOrder");
		// A reason code is required here, and actionOk checks for it again.
		cmbReasonCode.setNotNull(true);
		cmbReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		Date today = new Date(System.currentTimeMillis());
		dfOrderedDate = new JABSDateField();
		dfOrderedDate.setDate(today);
		dfRequestedDate = new JABSDateField();
		dfRequestedDate.setDate(today);
		txtCustomerReference = new JABSStringTextField();
		txtCustomerReference.setNoOfChars(30);
		txtCustomerReference.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtRemark = new JABSStringTextField();
		txtRemark.setNoOfChars(300);
		txtRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbDeliverFromStock = new JABSCheckBox(res.getString("cbDeliverFromStock"));
		cbDeliverFromStock.setSelected(true);
		cbCustomerOwned = new JABSCheckBox(res.getString("cbCustomerOwned"));
		cbExpressOrder = new JABSCheckBox(res.getString("cbExpressOrder"));
		cbPrint = new JABSCheckBox(res.getString("cbPrint"));
		// Column 0 holds a Boolean, so it is drawn as a tick box and is the only editable cell;
		// the other columns are read-only.
		inventoryModel = new DefaultTableModel(new Object[] {"", res.getString("colEmployment"), res.getString("colProduct"),
				res.getString("colSize"), res.getString("colCircInventory")}, 0) {
			public Class getColumnClass(int col) {
				return col == 0 ? Boolean.class : Object.class;
			}

			public boolean isCellEditable(int row, int col) {
				return col == 0;
			}
		};
		inventoryTable = new JTable(inventoryModel);
		JScrollPane sp = new JScrollPane(inventoryTable);
		sp.setPreferredSize(new Dimension(600, 200));

		int line = 1;
		line = addRow(line, "lblReasonCode", cmbReasonCode);
		line = addRow(line, "lblOrderedDate", dfOrderedDate);
		line = addRow(line, "lblRequestedDate", dfRequestedDate);
		line = addRow(line, "lblCustomerReference", txtCustomerReference);
		line = addRow(line, "lblRemark", txtRemark);
		// The check boxes go two to a line, in columns 2 and 3, below the text rows.
		mainPanel.addFilledComponent(cbDeliverFromStock, line, 2, 1, 1, 2);
		mainPanel.addFilledComponent(cbCustomerOwned, line++, 3, 1, 1, 2);
		mainPanel.addFilledComponent(cbExpressOrder, line, 2, 1, 1, 2);
		mainPanel.addFilledComponent(cbPrint, line++, 3, 1, 1, 2);
		mainPanel.addFilledComponent(sp, line, 1, 4, 1, 1);

		btnOkAndIssue = new JABSButton();
		btnOkAndIssue.setText(res.getString("btnOkAndIssue"));
		btnOkAndIssue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The print box is ticked first, so the print flag read on the OK path is true.
				// The tick stays on afterwards.
				cbPrint.setSelected(true);
				actionOkPressed();
			}
		});
		// Inserted at position 1 of the button panel, beside the panel's first button.
		buttonPanel.add(btnOkAndIssue, 1);
	}

	private int addRow(int line, String key, java.awt.Component field) {
		JLabel label = new JLabel(res.getString(key));
		label.setLabelFor(field);
		mainPanel.addFilledComponent(label, line, 1, 1, 1, 2);
		mainPanel.addFilledComponent(field, line, 2, 3, 1, 2);
		return line + 1;
	}

	/** The wearer inventory lines that can be replaced (free inventory only where allowed). */
	private void fillInventories() {
		// The model rows and inventoryRows run in parallel: model row i is inventoryRows entry i,
		// and actionOk relies on that.
		inventoryModel.setRowCount(0);
		if (wearerInventories == null) {
			return;
		}
		for (int i = 0; i < wearerInventories.size(); i++) {
			WearerInventory wi = (WearerInventory) wearerInventories.get(i);
			// a garment's own line comes as its id only (Unique item, check point scan) or with its employment as its id only
			// (return to stock): it is read, and ticked, as OK orders that garment
			boolean garmentsLine = wi.getProduct() == null || wi.getWearerEmployment().getSequenceNumber() == 0;
			if (garmentsLine) {
				try {
					wi = ProxyAppServer.getInstance().getGarmentMgr().getWearerInventory(wi.getID());
					wi.setWearerEmployment(ProxyAppServer.getInstance().getGarmentMgr().getWearerEmploymentRelatedInfo(wi.getWearerEmployment().getID()));
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
			// Free lines are skipped unless one of the three free flags is set. Non-free lines are
			// skipped when generateNotFreeInventory is off and free lines are being generated or
			// allowed. Example: generateFreeInventory on and generateNotFreeInventory off keeps
			// only the free lines.
			boolean free = wi.getFreeOfChargerQty() > 0;
			if ((free && !(generateFreeInventory || allowFreeInventory || allowReplaceFreeInventory))
					|| (!free && !generateNotFreeInventory && (generateFreeInventory || allowFreeInventory))) {
				continue;
			}
			// Only the garment's own line starts ticked; every other line must be ticked by the
			// user.
			inventoryModel.addRow(new Object[] {Boolean.valueOf(garmentsLine),
					wi.getWearerEmployment() != null ? Short.valueOf(wi.getWearerEmployment().getSequenceNumber()) : null,
					wi.getProduct() != null ? wi.getProduct().getCode() : null,
					wi.getSizeDefinition() != null ? wi.getSizeDefinition().getCode() : null,
					Integer.valueOf(wi.getCircInventory())});
			inventoryRows.add(wi);
		}
	}

	/**
	 * Its initializer runs before the constructor body calls fillInventories, so the list already
	 * exists when lines are added.
	 */
	private ArrayList inventoryRows = new ArrayList();

	/** The screen that made the dialog, written to the log of the work orders. */
	public void setLogForScreen(String logForScreen) {
		this.logForScreen = logForScreen;
	}

	/** Whether the current stock of the lines is shown. */
	public void displayActualStock(boolean showActualStock) {
		this.showActualStock = showActualStock;
	}

	/** The requested date follows from the employment the work orders are for (its wearer's active date at the earliest). */
	public void setAttributesForRequestedDate(WearerEmployment wearerEmployment) {
		this.requestedDateEmployment = wearerEmployment;
		// The requested date is today, unless the wearer's active date lies after today; then it
		// is that active date.
		Date today = new Date(System.currentTimeMillis());
		Date requested = today;
		if (wearerEmployment != null && wearerEmployment.getWearer() != null && wearerEmployment.getWearer().getDateActive() != null
				&& wearerEmployment.getWearer().getDateActive().after(today)) {
			requested = wearerEmployment.getWearer().getDateActive();
		}
		dfRequestedDate.setDate(requested);
	}

	/** Clears the reason code (keepDefault: the one given when the dialog was made stays). */
	public void resetReasonCode(boolean keepDefault) {
		// keepDefault restores the current value of reason, which the return-to-stock caller may
		// have replaced; otherwise the combo is cleared.
		cmbReasonCode.setSelectedItem(keepDefault ? reason : null);
	}

	/** The business unit the work orders are made for (else the current one). */
	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	/**
	 * Also keeps the unique item, which is passed on to the check point scan's startReplace.
	 */
	public void setReplacementRenewal(CheckPointScanForm caller, UniqueItem uniqueItem, Customer customer, Wearer wearer) {
		this.replacementCaller = caller;
		this.replacementUniqueItem = uniqueItem;
		this.customer = customer;
		this.wearer = wearer;
	}

	/**
	 * The given reason replaces the dialog's default reason and is selected in the combo.
	 */
	public void setReplacementRenewal(JReturnToStock caller, Customer customer, Wearer wearer, ReasonCode reason) {
		this.replacementCaller = caller;
		this.customer = customer;
		this.wearer = wearer;
		this.reason = reason;
		if (reason != null) {
			cmbReasonCode.setSelectedItem(reason);
		}
	}

	public void setReplacementRenewal(JUniqueItem caller, Customer customer, Wearer wearer) {
		this.replacementCaller = caller;
		this.customer = customer;
		this.wearer = wearer;
	}

	public JABSButton getBtnOkAndIssue() {
		return btnOkAndIssue;
	}

	public boolean actionOk() {
		// Checked first, so no path runs without a reason code.
		ReasonCode reasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();
		if (reasonCode == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgReasonCodeMissing"), getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		Date orderedDate = dfOrderedDate.getSQLDate();
		Date requestedDate = dfRequestedDate.getSQLDate();
		// 2 when delivering from stock is ticked, otherwise 1.
		int deliverFrom = cbDeliverFromStock.isSelected() ? 2 : 1;
		// The ordering stock room of the customer, or -1 when there is no customer or the customer
		// has no ordering stock room.
		long stockroomID = customer != null && customer.getOrderingStockRoom() != null ? customer.getOrderingStockRoom().getID() : -1;
		// The first matching caller gets the values and the dialog closes. The inventory grid is
		// not used on these paths.
		if (replacementCaller instanceof CheckPointScanForm) {
			((CheckPointScanForm) replacementCaller).startReplace(replacementUniqueItem, txtCustomerReference.getText(), orderedDate,
					requestedDate, reasonCode, deliverFrom, cbCustomerOwned.isSelected(), false, 0, cbPrint.isSelected(),
					txtRemark.getText(), stockroomID, cbExpressOrder.isSelected(), -1, -1);
			return true;
		}
		if (replacementCaller instanceof JReturnToStock) {
			((JReturnToStock) replacementCaller).startReplace(txtCustomerReference.getText(), orderedDate, requestedDate, reasonCode,
					deliverFrom, cbCustomerOwned.isSelected(), false, 0, cbPrint.isSelected(), txtRemark.getText(), stockroomID,
					cbExpressOrder.isSelected(), -1, -1, null, false);
			return true;
		}
		if (replacementCaller instanceof JUniqueItem) {
			((JUniqueItem) replacementCaller).startReplace(txtCustomerReference.getText(), orderedDate, requestedDate, reasonCode,
					deliverFrom, cbCustomerOwned.isSelected(), false, 0, cbPrint.isSelected(), txtRemark.getText(), stockroomID,
					cbExpressOrder.isSelected(), -1, -1, null);
			return true;
		}
		// One ReplacementRenewal per ticked row, in row order. Example: with rows 0 and 2 ticked
		// out of three, two objects are built, from inventoryRows entries 0 and 2.
		ArrayList selections = new ArrayList();
		for (int row = 0; row < inventoryModel.getRowCount(); row++) {
			if (!Boolean.TRUE.equals(inventoryModel.getValueAt(row, 0))) {
				continue;
			}
			WearerInventory wi = (WearerInventory) inventoryRows.get(row);
			ReplacementRenewal rr = new ReplacementRenewal();
			// A line with no employment takes the one given to setAttributesForRequestedDate, and
			// its employment number is set only when an employment results.
			rr.setWearerEmployment(wi.getWearerEmployment() != null ? wi.getWearerEmployment() : requestedDateEmployment);
			if (rr.getWearerEmployment() != null) {
				rr.setEmploymentNr(rr.getWearerEmployment().getSequenceNumber());
			}
			rr.setProduct(wi.getProduct());
			rr.setSize(wi.getSizeDefinition());
			rr.setFinishingMethod(wi.getFinishingMethod());
			// Every line starts on the ordered date.
			rr.setStartDate(orderedDate);
			rr.setWearerInventoryId(wi.getID());
			selections.add(rr);
		}
		// Nothing ticked, or no customer, keeps the dialog open with a message.
		if (selections.isEmpty() || customer == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgNothingSelected"), getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		generate(selections, reasonCode, orderedDate, requestedDate, deliverFrom, stockroomID);
		return true;
	}

	/** Makes the work orders on a thread of its own, with a progress window. */
	private void generate(final ArrayList selections, final ReasonCode reasonCode, final Date orderedDate, final Date requestedDate,
			final int deliverFrom, final long stockroomID) {
		// The options are copied here, on the event thread; the worker thread uses only these
		// copies.
		final boolean print = cbPrint.isSelected();
		final String customerReference = txtCustomerReference.getText();
		final String remark = txtRemark.getText();
		final boolean customerOwned = cbCustomerOwned.isSelected();
		final boolean express = cbExpressOrder.isSelected();
		final long customerID = customer.getID();
		// A positive ID from setBusinessUnitID is used; otherwise the current business unit.
		final BusinessUnit bu = businessUnitID > 0 ? new BusinessUnit(businessUnitID) : ABSSettings.getCurrentBusinessUnit();
		progressDlg = new JGenerationProgress(getTitle());
		progressDlg.setSize(600, 300);
		progressDlg.setVisible(true);
		progressDlg.addABSProcessListener(this);
		CallbackObject callbackObj = new CallbackObject(hashCode() + "");
		progressDlg.setCallbackObject(callbackObj);
		new CallbackThread(progressDlg, callbackObj).start();
		new Thread() {
			public void run() {
				try {
					// The result is stored in workOrders and, when printing was ticked, printed on
					// this worker thread.
					workOrders = ProxyAppServer.getInstance().getGarmentMgr().replacementRenewalWithPhasedDelivery(
							progressDlg.getCallbackObject(), customerID, selections, false, customerReference,
							ABSUtil.fromDateToLong(orderedDate), ABSUtil.fromDateToLong(requestedDate), reasonCode, deliverFrom,
							customerOwned, false, 0, remark, false, logForScreen, stockroomID, express, false, -1, -1, bu, null);
					if (print && workOrders != null) {
						printWorkOrders(workOrders);
					}
				} catch (Exception ex) {
					// On failure the progress window is closed and the error reported; nothing is
					// printed.
					progressDlg.dispose();
					ExceptionHandler.handle(ex);
				}
			}
		}.start();
	}

	public void processStarted() {
		// Passed on only when the parent screen implements ABSProcessListener; otherwise ignored.
		if (parentPresentation instanceof ABSProcessListener) {
			((ABSProcessListener) parentPresentation).processStarted();
		}
	}

	public void processFinished() {
		if (parentPresentation instanceof ABSProcessListener) {
			((ABSProcessListener) parentPresentation).processFinished();
		}
	}

	/** Prints the work order forms of the work orders (print configuration of the dialog, else preview). */
	public static void printWorkOrders(ArrayList workOrders) {
		// Null or an empty list prints nothing.
		if (workOrders == null || workOrders.isEmpty()) {
			return;
		}
		try {
			// The current language is used when it translates descriptions; otherwise the plant's
			// language. Either one is reloaded by its ID before its code is used.
			Language language = ABSSettings.getCurrentLanguage().isTranslateDescription() ? ABSSettings.getCurrentLanguage()
					: ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
			ArrayList parameters = new ArrayList();
			for (int i = 0; i < workOrders.size(); i++) {
				Object o = workOrders.get(i);
				// Each entry may be a WorkOrder or a Number holding the ID; any other type throws
				// and is reported by the handler below.
				long id = o instanceof WorkOrder ? ((WorkOrder) o).getID() : ((Number) o).longValue();
				parameters.add(new ReportParam(id));
			}
			String reportName = "WorkOrder.rpt";
			ReportEngineNew ren = new ReportEngineNew(reportName);
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
			ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
			// The work order IDs are stored on the server, and only the run ID that refers to them
			// is passed to the report.
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_SPLITWORKORDER}", "false");
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			FormPrintConfiguration fpc = PrintingEngineManager.getInstance().hasPrintConfiguration("GenerateWorkOrder", reportName,
					ABSSettings.getWorkstationSettings());
			// With a print configuration for this dialog and report, the work orders are printed
			// as configured; otherwise a preview is shown.
			if (fpc != null) {
				PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, "GenerateWorkOrder", true, 0,
						ABSSettings.getWorkstationSettings());
			} else {
				PrintingEngineManager.getInstance().printPreview(ren);
			}
		} catch (Exception e) {
			// Any failure, from the language lookup to the printing, is reported, and nothing
			// after the failing step is done.
			ExceptionHandler.handle(e);
		}
	}
}
