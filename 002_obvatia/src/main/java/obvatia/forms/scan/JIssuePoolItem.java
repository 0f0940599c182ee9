/*
 * Issues pool garments for one work order line at a time. The work order is loaded into the
 * header, and its lines fill the lines table. Selecting a line fills the details: product, size,
 * reason, grade, end rent date and the first three emblems. The selected line is held in
 * crtWorkOrderLine. The ID code panel checks a quantity against the line's open quantity, then
 * calls issue(). issue() sends the line, the chosen grade and the stock type to the scan manager
 * and prints the labels. If the order's new status is completed, the bottom panel is disabled.
 * jbInit needs initialize to run first, then the header, the table and the details, all sharing
 * the running row counter lineNo.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.JABSWorkOrderSearchField;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.ScanMgrHelper;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Issue of pool garments for the lines of a work order: the work order is entered, a line is
 * selected and its garments are issued by scanning or generating their ID codes.
 */
public class JIssuePoolItem extends JABSPresentationObject implements ListSelectionListener {

	protected transient ABSResourceBundle res;

	/**
	 * Handed to PoolIDCodesPanel when initialize runs.
	 */
	protected DataEntryFormIC parentForm;

	protected ABSGridBagPanel gridBagPanel;
	/**
	 * The next free grid row, moved on by jbInitHeader and jbInitDetails in that order.
	 */
	protected int lineNo;

	// header fields
	protected JLabel lblWorkOrder;
	public JABSWorkOrderSearchField srfWorkOrder;
	protected JLabel lblCustomer;
	public JABSCustomerSearchField srfCustomer;
	protected JLabel lblStatus;
	protected JABSRedisplayField txtStatus;

	protected WorkOrderLinesToIssueTable linesTable;

	// details fields
	protected JABSFaddingLabel titleDetails;
	protected JLabel lblProductSize;
	protected JABSRedisplayField txtProduct;
	protected JABSRedisplayField txtSizeDefinition;
	protected JABSRedisplayField txtOutScanDelivery;
	protected JLabel lblReasonCode;
	protected JABSRedisplayField txtReasonCode;
	protected JLabel lblEndDateRent;
	protected JABSDateField dfEndDateRent;
	protected JABSRedisplayField txtItemWillBeSold;
	protected JLabel lblQualityGrade;
	protected QualityGradeComboBox cmbQualityGrade;
	protected JLabel lblRequiredEmblems;
	protected JABSRedisplayField[] txtNoRequiredEmblems;
	protected JABSRedisplayField[] txtRequiredEmblems;

	/** 1: non unique stock, 2: unique stock */
	protected ABSRBBtnGroup rbUniqueOrNOTStock;

	protected PoolIDCodesPanel idCodesPanel;

	/**
	 * Set by mapObjectToScreen; issue() refuses to run while it is null.
	 */
	protected WorkOrder crtWorkOrder;
	/**
	 * Set when a line is selected and cleared by clearDetails; issue() and validateQuantity both
	 * need it.
	 */
	protected WorkOrderLine crtWorkOrderLine;
	/**
	 * The emblem template lines of the selected line, sent to the server with each issue.
	 */
	protected ArrayList emblemTemplateLines;
	/**
	 * False once the order's status code is 30; it then blocks issuing and the bottom panel.
	 */
	protected boolean isWorderActive;
	protected boolean newLineSelected;
	protected boolean calledFromReceiveItemsFromPO;
	/**
	 * When calledFromReceiveItemsFromPO is set, this grade replaces the line's requested grade in
	 * the grade box.
	 */
	protected QualityGrade newQualityGrade;

	/** 0: direct issue, otherwise from stock */
	private int issueType;

	public JIssuePoolItem() {
		this(null);
	}

	public JIssuePoolItem(DataEntryFormIC parent) {
		super(parent);
		parentForm = parent;
	}

	@Override
	protected void jbInit() {
		// The fields must exist before the layout steps below place them.
		initialize();
		setLayout(new BorderLayout());
		gridBagPanel = new ABSGridBagPanel();
		lineNo = 1;
		jbInitHeader();
		// After the two header rows, lineNo is 3, so the lines table spans row 3.
		gridBagPanel.addFilledComponent(linesTable, lineNo, 1, 9, 1, 1);
		lineNo++;
		jbInitDetails();
		add(gridBagPanel, BorderLayout.CENTER);
		// Stays disabled until mapObjectToScreen shows an active work order.
		setEnabledBottomPanel(false);
	}

	/**
	 * Creates the fields of the panel.
	 */
	protected void initialize() {
		res = ABSResourceBundle.getBundle("IssuePoolItem_Res");
		isWorderActive = true;

		lblWorkOrder = new JLabel(res.getString("lblWorkOrder_Text"));
		srfWorkOrder = new JABSWorkOrderSearchField();
		srfWorkOrder.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblWorkOrder.setLabelFor(srfWorkOrder);

		lblCustomer = new JLabel(res.getString("lblCustomer_Text"));
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setEnabled(false);
		lblCustomer.setLabelFor(srfCustomer);

		lblStatus = new JLabel(res.getString("lblStatus_Text"));
		txtStatus = new JABSRedisplayField();

		linesTable = new WorkOrderLinesToIssueTable(this);
		linesTable.setPreferredSize(new Dimension(400, 160));
		// Selection changes reach valueChanged, which shows the details of the selected line.
		linesTable.getTable().getSelectionModel().addListSelectionListener(this);

		titleDetails = new JABSFaddingLabel(res.getString("titleDetails_Text"));
		lblProductSize = new JLabel(res.getString("lblProductSize_Text"));
		txtProduct = new JABSRedisplayField();
		txtSizeDefinition = new JABSRedisplayField();
		txtOutScanDelivery = new JABSRedisplayField();
		// Hidden; this class never fills it.
		txtOutScanDelivery.setVisible(false);

		lblReasonCode = new JLabel(res.getString("lblReasonCode_Text"));
		txtReasonCode = new JABSRedisplayField();

		lblEndDateRent = new JLabel(res.getString("lblEndDateRent_Text"));
		dfEndDateRent = new JABSDateField();
		dfEndDateRent.setEndDateField();
		lblEndDateRent.setLabelFor(dfEndDateRent);

		txtItemWillBeSold = new JABSRedisplayField();
		txtItemWillBeSold.setText(res.getString("txtItemWillBeSold"));
		txtItemWillBeSold.setVisible(false);

		lblQualityGrade = new JLabel(res.getString("lblQualityGrade_Text"));
		cmbQualityGrade = QualityGradeComboBox.createComboBox();
		// Not-null means the box always offers a grade, which issue() requires.
		cmbQualityGrade.setNotNull(true);
		lblQualityGrade.setLabelFor(cmbQualityGrade);

		lblRequiredEmblems = new JLabel(res.getString("lblRequiredEmblems_Text"));
		// Three emblem rows; the same count of 3 is passed to displayEmblems.
		txtNoRequiredEmblems = new JABSRedisplayField[3];
		txtRequiredEmblems = new JABSRedisplayField[3];
		for (int i = 0; i < 3; i++) {
			txtNoRequiredEmblems[i] = new JABSRedisplayField();
			txtNoRequiredEmblems[i].setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
			txtRequiredEmblems[i] = new JABSRedisplayField();
		}

		rbUniqueOrNOTStock = new UniqueOrNotStockRBGroup().createABSRBBtnGroup();
		// Non-unique stock is the default. The listener is added only afterwards, so setting this
		// default does not call actionAfterSelectingFromStockType.
		rbUniqueOrNOTStock.setSelectedValue(1);
		rbUniqueOrNOTStock.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				actionAfterSelectingFromStockType();
			}
		});

		// Needs parentForm.
		idCodesPanel = new PoolIDCodesPanel(parentForm);
	}

	/**
	 * Lays out the work order, customer and status.
	 */
	protected void jbInitHeader() {
		gridBagPanel.addComponent(lblWorkOrder, lineNo, 1);
		gridBagPanel.addFilledComponent(srfWorkOrder, lineNo, 2, 2, 1, 2);
		gridBagPanel.addComponent(lblStatus, lineNo, 5);
		gridBagPanel.addFilledComponent(txtStatus, lineNo, 6, 2, 1, 2);
		lineNo++;
		gridBagPanel.addComponent(lblCustomer, lineNo, 1);
		gridBagPanel.addFilledComponent(srfCustomer, lineNo, 2, 6, 1, 2);
		lineNo++;
	}

	/**
	 * Lays out the details of the selected line and the ID code panel.
	 */
	protected void jbInitDetails() {
		// Rows in order: title, product and size, reason and end date, grade, three emblem rows,
		// then the ID code panel if used.
		gridBagPanel.addFilledComponent(titleDetails, lineNo, 1, 9, 1, 2);
		lineNo++;
		gridBagPanel.addComponent(lblProductSize, lineNo, 1);
		gridBagPanel.addFilledComponent(txtProduct, lineNo, 2, 3, 1, 2);
		gridBagPanel.addFilledComponent(txtSizeDefinition, lineNo, 5, 2, 1, 2);
		gridBagPanel.addComponent(txtOutScanDelivery, lineNo, 7, 3, 1);
		lineNo++;
		gridBagPanel.addComponent(lblReasonCode, lineNo, 1);
		gridBagPanel.addFilledComponent(txtReasonCode, lineNo, 2, 3, 1, 2);
		gridBagPanel.addAnchoredComponent(lblEndDateRent, lineNo, 6, 1, 1, 13);
		gridBagPanel.addFilledComponent(dfEndDateRent, lineNo, 7, 1, 1, 2);
		gridBagPanel.addFilledComponent(txtItemWillBeSold, lineNo, 8, 2, 1, 2);
		lineNo++;
		gridBagPanel.addComponent(lblQualityGrade, lineNo, 1);
		gridBagPanel.addFilledComponent(cmbQualityGrade, lineNo, 2, 3, 1, 2);
		lineNo++;
		gridBagPanel.addComponent(lblRequiredEmblems, lineNo, 1);
		for (int i = 0; i < 3; i++) {
			// Each emblem pair takes its own row, so lineNo moves on three times.
			gridBagPanel.addFilledComponent(txtNoRequiredEmblems[i], lineNo, 2, 1, 1, 2);
			gridBagPanel.addFilledComponent(txtRequiredEmblems[i], lineNo, 3, 4, 1, 2);
			lineNo++;
		}
		// Subclasses that return false from usesIdCodesPanel leave the panel out of the layout.
		if (usesIdCodesPanel()) {
			gridBagPanel.addFilledComponent(idCodesPanel, lineNo, 1, 9, 1, 2);
			lineNo++;
		}
	}

	/**
	 * The ID code panel is used to issue the garments; the multi-read issue uses its own dialog.
	 */
	protected boolean usesIdCodesPanel() {
		return true;
	}

	public void setIssueType(int issueType) {
		this.issueType = issueType;
	}

	protected int getIssueType() {
		return issueType;
	}

	public void setCalledFromReceiveItemsFromPO(boolean calledFromReceiveItemsFromPO) {
		this.calledFromReceiveItemsFromPO = calledFromReceiveItemsFromPO;
		try {
			// Loads the grade of priority 1 as the grade to issue. If the load fails, the old
			// value stays.
			newQualityGrade = ProxyAppServer.getInstance().getGarmentMgr().getQualityGradeForPriority(1);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Called from receive items from PO: the grade given (that of the purchase order line) is the
	 * grade issued.
	 */
	public void setCalledFromReceiveItemsFromPO(boolean calledFromReceiveItemsFromPO, long qualityGradeID) {
		this.calledFromReceiveItemsFromPO = calledFromReceiveItemsFromPO;
		try {
			// Loads the given grade by ID. A failed load leaves the previous value in place.
			newQualityGrade = (QualityGrade) ProxyAppServer.getInstance().getGarmentMgr().genericLoad(qualityGradeID, QualityGrade.class);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	@Override
	public PersistentObject load(long oID) throws Exception {
		return ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(oID);
	}

	@Override
	public void setCurrentObject(PersistentObject currentObject) {
		super.setCurrentObject(currentObject);
		// Fills the screen as soon as the current object is set.
		mapObjectToScreen(currentObject);
	}

	@Override
	protected void mapObjectToScreen(PersistentObject po) {
		// Old line details are cleared before the new order is shown, so no line from the previous
		// order stays selected.
		crtWorkOrder = (WorkOrder) po;
		clearDetails();
		// A missing or unsaved order, with an ID of 0 or less, empties the header and the table
		// and disables the bottom panel.
		if (po == null || po.getID() <= 0) {
			srfCustomer.setPersistentObject(null);
			txtStatus.setText("");
			linesTable.setWorkOrderID(-1);
			linesTable.populate(new ArrayList(), false);
			setEnabledBottomPanel(false);
			return;
		}
		// The search field is set only when it shows a different work order ID.
		if (srfWorkOrder.getPersistentObject() == null || srfWorkOrder.getPersistentObject().getID() != crtWorkOrder.getID()) {
			srfWorkOrder.setPersistentObject(crtWorkOrder);
		}
		srfCustomer.setPersistentObject(crtWorkOrder.getCustomer());
		Status status = crtWorkOrder.getStatus();
		if (status != null) {
			try {
				txtStatus.setText(status.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
			} catch (NullPointerException e) {
				txtStatus.setText(status.getCode());
			}
		} else {
			txtStatus.setText("");
		}
		// a completed work order (status 30) can not be issued anymore
		isWorderActive = status == null || !"30".equals(status.getCode());
		// The table gets the order ID before its lines.
		linesTable.setWorkOrderID(crtWorkOrder.getID());
		linesTable.populate(crtWorkOrder.getAllWorkOrderLines(), false);
		setEnabledBottomPanel(isWorderActive);
		// The grade box follows the active flag as well, since setEnabledBottomPanel does not
		// touch it.
		cmbQualityGrade.setEnabled(isWorderActive);
	}

	/**
	 * Shows the details of the work order line.
	 */
	protected void mapObjectToScreenDetails(WorkOrderLine wol) {
		// Stored first, since issue() and validateQuantity read it.
		crtWorkOrderLine = wol;
		if (wol.getProduct() != null) {
			if (wol.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null) {
				// Code plus description in the current language, or the code alone when there is
				// no such description.
				txtProduct.setText(wol.getProduct().getCode(), wol.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
			} else {
				txtProduct.setText(wol.getProduct().getCode());
			}
		}
		if (wol.getSizeDefinition() != null) {
			if (wol.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()) != null) {
				txtSizeDefinition.setText(wol.getSizeDefinition().getCode(),
						wol.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
			} else {
				txtSizeDefinition.setText(wol.getSizeDefinition().getCode());
			}
		}
		if (wol.getReasonCode() != null) {
			if (wol.getReasonCode().getDescription(ABSSettings.getCurrentLanguage()) != null) {
				txtReasonCode.setText(wol.getReasonCode().getCode(), wol.getReasonCode().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
			} else {
				txtReasonCode.setText(wol.getReasonCode().getCode());
			}
		}
		// when called from receiving items from a purchase order the grade chosen there is issued
		if (calledFromReceiveItemsFromPO && newQualityGrade != null) {
			cmbQualityGrade.setSelectedItem(newQualityGrade);
		} else {
			cmbQualityGrade.setSelectedItem(wol.getRequestedGrade());
		}
		// The end rent date starts out as the work order's start rent date.
		dfEndDateRent.setDate(crtWorkOrder != null ? crtWorkOrder.getStartRentDate() : null);
		txtItemWillBeSold.setVisible(wol.isSalesItem());
		// Kept for the issue call as well as for the display.
		emblemTemplateLines = getEmblemTemplates(wol.getAllEmblems());
		displayEmblems(emblemTemplateLines, txtNoRequiredEmblems, txtRequiredEmblems, 3);
		// Enabled only while the order is active and the line still has a positive open quantity.
		// For example, a line with 4 still to do enables the panel and fills in 4.
		idCodesPanel.setEnabled(isWorderActive && wol.getQuantityTODO() > 0);
		idCodesPanel.setDefaultQuantity(wol.getQuantityTODO());
	}

	/**
	 * Empties the details of the line.
	 */
	protected void clearDetails() {
		// With no line, issue() and validateQuantity refuse until another line is selected.
		crtWorkOrderLine = null;
		txtProduct.setText("");
		txtSizeDefinition.setText("");
		txtReasonCode.setText("");
		dfEndDateRent.setDate(null);
		txtItemWillBeSold.setVisible(false);
		emblemTemplateLines = null;
		// Null blanks all three emblem rows.
		displayEmblems(null, txtNoRequiredEmblems, txtRequiredEmblems, 3);
		idCodesPanel.clearFields();
	}

	/**
	 * Enables the details and the ID code panel.
	 */
	protected void setEnabledBottomPanel(boolean enabled) {
		dfEndDateRent.setEnabled(enabled);
		// The grade box is handled apart from these three fields.
		rbUniqueOrNOTStock.setEnabled(enabled);
		idCodesPanel.setEnabled(enabled);
	}

	/**
	 * The stock type (unique or non unique) was chosen: the ID code panel is set for it.
	 */
	protected void actionAfterSelectingFromStockType() {
		// garments of unique stock have an ID code already: they are scanned, not generated
		idCodesPanel.setScanModeOnly(rbUniqueOrNOTStock.getSelectedValue() == 2);
		// Focus goes back to the panel so the next entry can follow at once.
		idCodesPanel.requestFocusIDCodeOrQtyField();
	}

	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events are skipped, so the details load once per final selection.
		if (e.getValueIsAdjusting()) {
			return;
		}
		selectOneRow();
	}

	/**
	 * A line of the work order was selected: its details are shown.
	 */
	protected void selectOneRow() {
		// A null selection clears the details.
		WorkOrderLine wol = (WorkOrderLine) linesTable.getSelectedObject();
		// Set on every selection.
		newLineSelected = true;
		if (wol != null) {
			mapObjectToScreenDetails(wol);
			idCodesPanel.requestFocusIDCodeOrQtyField();
		} else {
			clearDetails();
		}
	}

	/**
	 * Issues the garments of the selected line: one scanned ID code or the quantity generated.
	 */
	protected boolean issue(String idCode, int quantity, boolean generate) {
		// Nothing is issued without an order, a selected line and an active order.
		if (crtWorkOrder == null || crtWorkOrderLine == null || !isWorderActive) {
			return false;
		}
		// Returns false without a message when no grade is chosen.
		QualityGrade issuedGrade = (QualityGrade) cmbQualityGrade.getSelectedItem();
		if (issuedGrade == null) {
			return false;
		}
		// A direct issue needs both an issue type of 0 and an order that delivers from 1.
		boolean isDirectIssue = getIssueType() == 0 && crtWorkOrder.getDeliverFrom() == 1L;
		// Value 2 is the unique-stock option of UniqueOrNotStockRBGroup.
		boolean fromUniqueStock = rbUniqueOrNOTStock.getSelectedValue() == 2;
		try {
			// A scan sends the ID code with a quantity of 1; generating sends the quantity. A pick
			// list ID and pick list line are sent only when the parent form is
			// IssuePoolGarmentsDirectForm, otherwise -1.
			ArrayList statusIDAndPrintQueue = ProxyAppServer.getInstance().getScanMgr().issuePoolItem(
					crtWorkOrderLine.isCodeUniquely(), isDirectIssue, generate, generate ? quantity : 1,
					crtWorkOrder.getID(), crtWorkOrderLine.getID(),
					crtWorkOrder.getCustomer() != null ? crtWorkOrder.getCustomer().getID() : -1,
					crtWorkOrderLine.getProduct().getID(), crtWorkOrderLine.getSizeDefinition().getID(),
					crtWorkOrderLine.getFinishingMethod() != null ? crtWorkOrderLine.getFinishingMethod().getID() : -1,
					crtWorkOrderLine.getReasonCode() != null ? crtWorkOrderLine.getReasonCode().getID() : -1,
					crtWorkOrderLine.getRequestedGrade() != null ? crtWorkOrderLine.getRequestedGrade().getID() : -1,
					issuedGrade.getID(), idCode, -1, -1, emblemTemplateLines,
					ABSUtil.fromDateToLong(dfEndDateRent.getSQLDate()), crtWorkOrder.isCustomerOwned(), false, -1,
					calledFromReceiveItemsFromPO, false, 0, false, ABSUtil.fromDateToLong(null), null,
					txtItemWillBeSold.isVisible(), null, 0, fromUniqueStock,
					getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm ? ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).pickListId : -1,
					getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm
							&& ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).pickListLineOrigin != null
							? ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).pickListLineOrigin.getID() : -1,
					false, null, 0, -1, crtWorkOrder.getDistributionPoint(), crtWorkOrder.getReferenceImmediateIssue(), -999);
			// Prints the labels of the issue and returns a status ID. Only a positive ID is
			// reloaded and shown.
			long newStatusID = ScanMgrHelper.printLabelsForIssue(statusIDAndPrintQueue);
			if (newStatusID > 0) {
				Status newStatus = (Status) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(newStatusID, Status.class);
				if (newStatus != null && newStatus.getDescription(ABSSettings.getCurrentLanguage()) != null) {
					txtStatus.setText(newStatus.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
				}
				// The order's new status is completed: the user is told, and any further issue is
				// blocked.
				if (newStatus != null && "30".equals(newStatus.getCode())) {
					JOptionPane.showMessageDialog(this, res.getString("msgWork_order_completed_"), res.getString("msgWarning"), JOptionPane.PLAIN_MESSAGE);
					isWorderActive = false;
					setEnabledBottomPanel(false);
					cmbQualityGrade.setEnabled(false);
				}
			}
			// Called after every successful issue, whether or not the status changed.
			linesTable.checkSelections();
			return true;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	/**
	 * The emblem template lines of the work order line emblems.
	 */
	public static ArrayList getEmblemTemplates(ArrayList allWorkOrderLineEmblems) {
		// Null in gives null out; displayEmblems treats that as no emblems.
		if (allWorkOrderLineEmblems == null) {
			return null;
		}
		ArrayList lines = new ArrayList();
		for (Iterator it = allWorkOrderLineEmblems.iterator(); it.hasNext();) {
			Object o = it.next();
			// Accepts a mixed list. Order emblems are unwrapped to their template lines, template
			// lines are kept, and anything else is skipped. Example: [emblem with template A,
			// template B, emblem without template] gives [A, B].
			if (o instanceof WorkOrderLineEmblem) {
				if (((WorkOrderLineEmblem) o).getEmblemTemplateLine() != null) {
					lines.add(((WorkOrderLineEmblem) o).getEmblemTemplateLine());
				}
			} else if (o instanceof EmblemTemplateLine) {
				lines.add(o);
			}
		}
		return lines;
	}

	/**
	 * Shows the first noOfFields emblem template lines: the quantity per garment and the text.
	 */
	public static void displayEmblems(ArrayList emblemTemplateLines, JABSRedisplayField[] txtNoRequiredEmblems,
			JABSRedisplayField[] txtRequiredEmblems, int noOfFields) {
		// Fields past the end of the list are blanked, and lines past noOfFields are not shown.
		// Example: two lines and three fields leave the third row blank.
		for (int i = 0; i < noOfFields; i++) {
			EmblemTemplateLine etl = emblemTemplateLines != null && emblemTemplateLines.size() > i
					? (EmblemTemplateLine) emblemTemplateLines.get(i) : null;
			if (etl == null) {
				txtNoRequiredEmblems[i].setText(null);
				txtRequiredEmblems[i].setText(null);
			} else {
				txtNoRequiredEmblems[i].setText("" + etl.getQtyPerGarment());
				txtRequiredEmblems[i].setText(etl.getTextToDisplay(ABSSettings.getCurrentLanguage()));
			}
		}
	}

	/**
	 * True when stock is reserved for the work order line; otherwise the user is told.
	 */
	public static boolean existsWorkOrderlineReservation(Component parent, long workOrderLineID) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("IssuePoolItem_Res");
		try {
			// Returns false both when nothing is reserved (after a warning) and when the check
			// fails (after the error handler).
			if (ProxyAppServer.getInstance().getScanMgr().existsWorkOrderlineReservation(workOrderLineID)) {
				return true;
			}
			JOptionPane.showMessageDialog(parent, res.getString("msgNoReservation"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return false;
	}

	@Override
	public void actionDestroy() {
		if (idCodesPanel != null) {
			// The panel's COM ports are closed before the panel is destroyed.
			idCodesPanel.closeCOMPorts();
		}
		super.actionDestroy();
	}

	/**
	 * The ID code panel of the issue: a scanned ID code, or the quantity to generate, is issued
	 * for the selected line.
	 */
	protected class PoolIDCodesPanel extends AssignIDCodesPanel {

		public PoolIDCodesPanel(DataEntryFormIC parent) {
			super(true, parent);
		}

		@Override
		protected boolean validateQuantity(long quantity) {
			// Without a selected line any quantity is refused, with no message.
			if (crtWorkOrderLine == null) {
				return false;
			}
			// The quantity must be from 1 to the line's open quantity. Example: with 4 open,
			// asking for 5 shows the open count 4 and returns false.
			if (quantity <= 0 || quantity > crtWorkOrderLine.getQuantityTODO()) {
				JOptionPane.showMessageDialog(JIssuePoolItem.this, res.getString("msgThereAreOnly") + " " + crtWorkOrderLine.getQuantityTODO(),
						res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
				return false;
			}
			return true;
		}

		@Override
		protected boolean processAssign() {
			// Generating issues the entered quantity with no ID code; otherwise the scanned ID
			// code is issued as a single garment.
			boolean generate = isGenerateSelected();
			boolean ok = issue(generate ? null : getIDCode(), generate ? getQuantity() : 1, generate);
			if (ok) {
				// The ID code is cleared only after a successful issue, so a failed scan stays in
				// the field to correct.
				clearIDCode();
			}
			return ok;
		}
	}

	/**
	 * The stock the garments are taken from: non unique (1) or unique (2).
	 */
	private class UniqueOrNotStockRBGroup extends ABSRBBtnGroupModel {

		public UniqueOrNotStockRBGroup() {
			super();
			// Values 1 and 2 are the values issue() and actionAfterSelectingFromStockType compare
			// with 2 to detect unique stock.
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0] = 1;
			optionText[0] = res.getString("rbNonUniqueStock");
			optionValues[1] = 2;
			optionText[1] = res.getString("rbUniqueStock");
		}
	}
}
