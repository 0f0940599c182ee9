/*
 * Swing table panel that lists, adds and removes the product lines of a packing note shown as a
 * correction ticket, and prints and processes that ticket. Lines are loaded by building selection
 * criteria from the parent note and fetching PackingNoteLine records from the delivery manager.
 * Two toolbar actions bulk-add lines: zero lines (F9) fetches counting lines from the server, and
 * the correction wizard (F11) copies a corrected note's lines with reversed quantities. Both skip
 * product, size and finishing combinations already in the table, then derive header business units
 * from the first row and notify the parent ticket. Print (F8) saves and processes a new note
 * before printing it, while status "30" only reprints. Button states follow the access level, the
 * parent's mode, the note status and the correction date.
 */
package obvatia.forms.delivery;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.exceptions.RecordChangedException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.NumberCellEditor;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PackingNoteLinesTable extends JABSTablePanel {

	/**
	 * Bundle from which the panel's title, button texts and message strings are read.
	 */
	ABSResourceBundle res = ABSResourceBundle.getBundle("CorrectionTicket_Res");

	JABSButton btnZeroLines;
	JABSButton btnCorrectionWizard;
	/**
	 * Set while the toolbar is built from the workstation's add-for-counting setting;
	 * refreshAddButton and enableButtons read it, so the zero-lines button stays off on
	 * workstations without that setting.
	 */
	boolean addZeroLinesEnabled;
	/**
	 * Read from a server setting in the constructor and left false if reading fails; when true, a
	 * new note with soil count products makes actionPrintF8 ask whether to correct on-site
	 * inventory.
	 */
	boolean recordOnSiteInventory;
	/**
	 * Selects how refreshToolbar locks the buttons: 1 locks them for correction dates before
	 * today, 2 for dates more than seven days back.
	 */
	int settingDelNoteHistoryConsult;

	/**
	 * Kept so that getCollection can reach the bag tag of a JBagTagDetail host when it receives
	 * empty criteria.
	 */
	private JABSPresentationObject parentDataEntryForm;

	/**
	 * Delegates with a fixed table configuration value of 47.
	 */
	public PackingNoteLinesTable(JABSPresentationObject parentDataEntryForm) {
		this(parentDataEntryForm, 47);
	}

	/**
	 * Copies the parent's access level and registers the parent as the owning presentation object,
	 * which must be a JABSPresentationObjectGeneric or the cast fails; deletions go to the
	 * database.
	 */
	public PackingNoteLinesTable(JABSPresentationObject parentDataEntryForm, int currentConfig) {
		super(false, currentConfig);
		this.setTitle(res.getString("Products"));
		this.setAccessLevel(parentDataEntryForm.getAccessLevel());
		this.setDelFromDatabase(true);
		this.setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
		this.setDisplayCounterInStatusBar(false);
		this.parentDataEntryForm = parentDataEntryForm;
		try {
			this.recordOnSiteInventory = ProxyAppServer.getInstance().getBooleanSettingValue("RECORDONSITEINVENTORY");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// Default is assigned before the workstation lookup, so a failing lookup leaves the value
		// at 1.
		settingDelNoteHistoryConsult = 1;

		try {
			settingDelNoteHistoryConsult = ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult();
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

	}

	/**
	 * Two routes lead to different handlers: F8, bound with WHEN_IN_FOCUSED_WINDOW and
	 * released-key true, runs actionPrintF8(false) whichever widget has focus, while a mouse click
	 * runs the inherited actionPrint.
	 */
	@Override
	public void createPrintButton() {
		btnPrint = new JABSButton(false);
		btnPrint.setTABTraverseable(false);
		btnPrint.setText(res.getString("btnPrint_Text"));
		btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Print.gif"));
		btnPrint.setToolTipText(res.getString("btnPrint_ToolTipText"));

		// Use of Input- and ActionMap makes sure that F8 runs independent
		// of widget focus
		AbstractAction print = new AbstractAction("print") {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionPrintF8(false);
			}
		};

		// register F8 as accelerator
		btnPrint.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true),
				"print");
		btnPrint.getActionMap().put(print.getValue(Action.NAME), print);
		btnPrint.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionPrint();
			}
		});
	}

	/**
	 * The add and modify dialog works directly on this panel's table model.
	 */
	@Override
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new DeliveryNoteDialog(this, getAccessLevel(), tableModel);
	}

	/**
	 * Duplicating applies the same customer check as adding.
	 */
	@Override
	protected boolean actionsBeforeDuplicate() throws Exception {
		return actionsBeforeAdd();
	}

	/**
	 * Blocks adding until the parent note has a customer, showing a message and returning false.
	 */
	@Override
	protected boolean actionsBeforeAdd() throws Exception {
		super.actionsBeforeAdd();

		PackingNote pn = (PackingNote) getParentObject();

		if (pn.getCustomer() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgChoose_first_a"));
			return false;
		}

		return true;
	}

	/**
	 * An id of 0 means the line was never stored, so nothing is sent; otherwise a line with that
	 * id is linked to the parent note and deleted through the delivery manager.
	 */
	public void deleteRecord(long id) throws Exception {
		if (!(id == 0)) {
			PackingNoteLine pnl = new PackingNoteLine(id);
			PackingNote pn = (PackingNote) getParentObject();
			pnl.setPackingNote(pn);
			ProxyAppServer.getInstance().getDeliveryMgr().deletePackingNoteLine(pnl);
		}

	}

	/**
	 * Assumes the parent is a JCorrectionTicket; after the delete it refreshes that ticket and
	 * moves editing to the first cell.
	 */
	@Override
	protected void actionsAfterDelete() {
		((JCorrectionTicket) getParentPresentationObject()).productsTableChanged();
		table.editCellAt(0, 0);
	}

	/**
	 * Adds the note id, customer id and delivery date conditions plus a loadPLPC condition with a
	 * null value to the given criteria and returns the same object. The note must have a customer,
	 * or getCustomer().getID() throws.
	 */
	private SelectionCriteria updateSelectionCriteria(SelectionCriteria sc, PackingNote pn) {
		sc.addCondition("packingnote_id", 1, pn.getID(), 9);
		sc.addCondition("loadPLPC", 1, null, 9);
		sc.addCondition("customerID", 1, pn.getCustomer().getID(), 9);
		sc.addCondition("pnDate", 1, pn.getDeliveryDate(), 9);
		return sc;
	}

	/**
	 * Without a customer the table is left untouched, because the criteria need the customer id.
	 */
	public void populate(PackingNote pn) {
		if (pn.getCustomer() == null) {
			return;
		}

		SelectionCriteria sc = new SelectionCriteria();
		sc = updateSelectionCriteria(sc, pn);
		populate(sc);
	}

	@Override
	public Collection getCollection(SelectionCriteria conditions) {
		if (conditions == null) {
			return null;
		}

		// Empty criteria are rebuilt from the bag tag's packing note, reloaded from the server;
		// this path casts the host form to JBagTagDetail. If the reload fails the criteria stay
		// empty and the id check below returns null.
		if (conditions.getConditions().size() == 0) {
			try {
				PackingNote pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(((JBagTagDetail) parentDataEntryForm).bagTag.getPackingNote().getID());
				conditions = updateSelectionCriteria(conditions, pn);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}

		SelectionCriteria.ConditionObject co = conditions.getConditionForField("packingnote_id");
		if (co == null) {
			return null;
		}

		// The note id must be a positive Long; for example an unsaved note with id 0 or -1 yields
		// null without a server call.
		if (co.value == null || (Long) co.value <= 0) {
			return null;
		}

		// Server failures are handled here and give null rather than an exception.
		try {
			return ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(conditions, PackingNoteLine.class);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return null;
		}
	}

	@Override
	protected IABSTableModel initTableModel() {
		return new DeliveryNoteLinesTableModel(this);
	}

	/**
	 * Only model columns 0, 1, 2, 5 and 6 are shown, with the given widths; columns 3 and 4 have
	 * no view column.
	 */
	@Override
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();

		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 250));
		tcm.addColumn(new TableColumn(2, 100));
		tcm.addColumn(new TableColumn(5, 100));
		tcm.addColumn(new TableColumn(6, 80));
		return tcm;
	}

	/**
	 * One numeric editor instance, limited to 9999999, serves both columns 6 and 9.
	 */
	@Override
	protected void configureTable() {
		// Setup Cell Editor for Numeric column
		NumberCellEditor nce = NumberCellEditor.createNumberCellEditor(8, false, null, 9999999L, false);
		table.setCellEditor(6, nce);
		table.setCellEditor(9, nce);
	}

	/**
	 * Needs a distribution point and a positive corrected-note id from the parent ticket. Each
	 * loaded line becomes a new insert with id 0 and flag 'I'; delivered, cog and no-charge
	 * quantities are negated, other amounts zeroed, and origin set to 3. For example, a delivered
	 * amount of 12 becomes -12, so the added line reverses the corrected delivery.
	 */
	public void actionCorrectionWizard() {

		PackingNote pn = (PackingNote) getParentObject();

		if (pn.getDistributionPoint() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgChoose_first_a1"));
			return;
		}

		long id = ((JCorrectionTicket) getParentPresentationObject()).getCorrectedNoteNumberID();
		if (id <= 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgChoose_a_correction"));
			return;
		}

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packingnote_id", 1, id, 9);
		sc.addCondition("loadPLPC", 1, null, 9);
		// The header's customer is used without a null check, unlike in actionsBeforeAdd.
		sc.addCondition("customerID", 1, pn.getCustomer().getID(), 9);
		sc.addCondition("pnDate", 1, pn.getDeliveryDate(), 9);

		ArrayList data = null;
		try {
			data = ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, PackingNoteLine.class);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// When loading failed, data is null and nothing is added, but the business unit step and
		// the parent notification below still run.
		if (data == null) {
			// No data was found
		} else {
			ArrayList validRecords = new ArrayList<PackingNoteLine>();
			for (Iterator it = data.iterator(); it.hasNext();) {
				PackingNoteLine pnl = (PackingNoteLine) it.next();
				pnl.setID(0);
				pnl.setDbFlag('I');
				pnl.setStandardAmount(0);
				pnl.setVariationAmount(0);
				pnl.setDeliveredAmount(-pnl.getDeliveredAmount());
				pnl.setDeliveredCogQty(-pnl.getDeliveredCogQty());
				pnl.setToBeDeliveredAmount(0);
				pnl.setNoChargeFirstIssueCog(-pnl.getNoChargeFirstIssueCog());
				pnl.setNoChargeFirstIssue(-pnl.getNoChargeFirstIssue());
				pnl.setLocation(null);
				pnl.setRemarkForPackingInstructions("");
				pnl.setReplacementQty(0);
				pnl.setUpdateRentQty(0);
				pnl.setAdjustmentReason(null);
				pnl.setOrigin(3);
				pnl.setInvoiceHeader(null);
				// Only lines already in the model are checked, because validRecords is added after
				// the loop; two loaded lines with the same combination are both added.
				if (!isModelContains((pnl.getProduct().getID()), (pnl.getSizeDefinition().getID()),
						pnl.getFinishingMethod().getID())) {
					validRecords.add(pnl);
				}
			}
			tableModel.addObjects(validRecords);
		}
		setHeaderInvoiceBU();
		((JCorrectionTicket) getParentPresentationObject()).productsTableChanged();

	}

	/**
	 * Fills the header's invoice, processing and, when enabled, internal processing business units
	 * from the first row's product. It acts only in mode 1, for a note with a customer, no
	 * corrected note number above 0 and at least one row. Each lookup has its own try block, so
	 * one failure does not stop the next, and a null result leaves the header value unchanged.
	 */
	private void setHeaderInvoiceBU() {
		if (tableModel.getRowCount() <= 0) {
			return;
		}

		if ((getParentPresentationObject() == null) || (getParentPresentationObject().getMode() != 1)) {
			return;
		}

		PackingNote pn = (PackingNote) getParentObject();
		if ((pn == null) || (pn.getCustomer() == null) || (pn.getCorrectedNoteNumber() > 0)) {
			return;
		}

		PackingNoteLine pnl = (PackingNoteLine) tableModel.getObjectAt(0);
		if (pnl == null) {
			return;
		}

		Product product = pnl.getProduct();
		if (product == null) {
			return;
		}

		BusinessUnit invBU = null;
		try {
			invBU = (BusinessUnit) ProxyAppServer.getInstance().getProductMgr().getInvoiceBusinessUnitForProduct(pn.getCustomer().getID(), product.getID(), hasInternalCalcAndOverallUniqueID());
			if (invBU != null) {
				pn.setInvoiceBU(invBU);
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

		BusinessUnit processingBu = null;
		try {
			processingBu = ProxyAppServer.getInstance().getProductMgr().getProcessingBUByProductGroup(product.getID(), pn.getCustomer().getID());
			if (processingBu != null) {
				pn.setProcessBU(processingBu);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		if (hasInternalCalcAndOverallUniqueID()) {
			BusinessUnit internalProcessingBu = null;
			try {
				// Falls back to the current business unit's id when no processing unit was found.
				internalProcessingBu = (BusinessUnit) ProxyAppServer.getInstance().getProductMgr()
						.getInternalProcessingBusinessUnitForProduct(
								(processingBu != null ? processingBu.getID() : ABSSettings.getCurrentBusinessUnit().getID()), pn.getCustomer().getID(), product.getID());
				if (internalProcessingBu != null) {
					pn.setInternalProcessingBU(internalProcessingBu);
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}

	}

	/**
	 * Returns true only when one line matches all three ids: product, size definition and
	 * finishing method; a null or empty model gives false.
	 */
	private boolean isModelContains( long productID, long sizeID, long finishingID ) {
		ArrayList data = tableModel.getDataArray();

		if (data == null) {
			return false;
		}
		if (data.size()==0) {
			return false;
		}
		
		for (Iterator it = data.iterator(); it.hasNext();) {
			PackingNoteLine pnl = (PackingNoteLine) it.next();
			if(pnl.getProduct().getID() == productID &&
					pnl.getSizeDefinition().getID() == sizeID &&
					pnl.getFinishingMethod().getID() == finishingID ){
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * The wait cursor is reset in the finally block on every exit, including the early return for
	 * a missing distribution point, which also skips the business unit step and the parent
	 * notification at the end.
	 */
	public void actionAddZeroLines() {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {

			PackingNote pn = (PackingNote) getParentObject();
			if (pn.getDistributionPoint() == null) {
				JOptionPane.showMessageDialog(this, res.getString("msgChoose_first_a1"));
				return;
			}
			
			// True only for an unsaved note (negative number) with an empty table; for example
			// note number -1 and 0 rows give true, and then -1 is sent for the process and
			// internal business units instead of the header's values.
			boolean firstLine = pn.getNoteNumber() < 0 && getTableModel().getRowCount() == 0 ? true : false;

			ArrayList data = ProxyAppServer.getInstance().getDeliveryMgr().addDeliveryNoteLinesForCounting(
					pn.getID(),
					pn.getCustomer().getID(),
					pn.getDistributionPoint().getID(),
					pn.getSequenceNumber(),
					pn.getInvoiceBU() == null ? -1 : pn.getInvoiceBU().getID(), 
					true, 
					pn.getTimestamp(),
					ABSUtil.fromDateToLong(pn.getDeliveryDate()), 
					3, 
					pn.getProcessBU() != null && !firstLine ? pn.getProcessBU().getID() : -1,
					pn.getInternalProcessingBU() != null && !firstLine ? pn.getInternalProcessingBU().getID() : -1,
					getParentPresentationObject() instanceof JCorrectionTicket, false);

			// Each new line inherits the header's free of charge reason; combinations already
			// present are dropped.
			if (data == null) {
				// No data was found
			} else {
				ArrayList validRecords = new ArrayList<PackingNoteLine>();
				for (Iterator it = data.iterator(); it.hasNext();) {
					PackingNoteLine pnl = (PackingNoteLine) it.next();
					if (!isModelContains((pnl.getProduct().getID()), (pnl.getSizeDefinition().getID()), (pnl.getFinishingMethod().getID()))) {
						pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
						validRecords.add(pnl);
					}
				}

				tableModel.addObjects(validRecords);
			}

		} catch (RecordChangedException rce) {
			ExceptionHandler.handle(
					rce,
					res.getString("msgNo_records_created")
							+ "\n"
							+ res.getString("msgRecord_changed_by")
							+ ProxyAppServer.getInstance().getSysUserName(rce.getPOUpdateInfo().getSystemUserID())
							+ res.getString("msgat") + rce.getPOUpdateInfo().getTimestamp(), true);
		} catch (Exception e1) {
			ExceptionHandler.handle(e1);
		} finally {
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

		// Runs after the try block even when an exception was handled, so the header business
		// units are derived from whatever rows the table holds.
		setHeaderInvoiceBU();
		
		((JCorrectionTicket) getParentPresentationObject()).productsTableChanged();

	}

	/**
	 * Builds the zero-lines (F9) and correction wizard (F11) buttons with focus-independent
	 * accelerators fired on key release. The zero-lines button starts disabled, and the flag
	 * false, when the workstation is not set up for adding counting lines.
	 */
	@Override
	protected ArrayList getButtonsToolBarSpecial() {
		ArrayList listToolBar = new ArrayList<JABSButton>();

		btnZeroLines = new JABSButton(true);
		btnZeroLines.setText(res.getString("btnZeroLines_Text"));
		btnZeroLines.setToolTipText(res.getString("btnZeroLines_ToolTipText"));
		btnZeroLines.setTABTraverseable(false);
		btnZeroLines.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/AddZero.gif"));

		// Use of Input- and ActionMap makes sure that F9 runs
		// independent of widget focus
		AbstractAction zeroLinesAction = new AbstractAction("zeroLines") {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionAddZeroLines();
			}
		};

		// register F9 as accelerator
		btnZeroLines.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true),
				"zeroLines");
		btnZeroLines.getActionMap().put(zeroLinesAction.getValue(Action.NAME), zeroLinesAction);
		btnZeroLines.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionAddZeroLines();
			}
		});

		// CORRECTIONWIZARD BUTTON
		btnCorrectionWizard = new JABSButton(true);
		btnCorrectionWizard.setText(res.getString("btnCorrectionWizard_Text"));
		btnCorrectionWizard.setToolTipText(res.getString("btnCorrectionWizard_ToolTipText"));
		btnCorrectionWizard.setTABTraverseable(false);
		btnCorrectionWizard.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/AddWizard.gif"));

		// Use of Input- and ActionMap makes sure that F11 runs
		// independent of widget focus
		AbstractAction correctionwizard = new AbstractAction("correctionwizard") {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionCorrectionWizard();
			}
		};

		// register F11 as accelerator
		btnCorrectionWizard.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, true),
				"correctionwizard");
		btnCorrectionWizard.getActionMap().put(correctionwizard.getValue(Action.NAME), correctionwizard);

		btnCorrectionWizard.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionCorrectionWizard();
			}
		});

		if (ABSSettings.getWorkstationSettings().isDelNoteAddForCounting()) {
			addZeroLinesEnabled = true;
		} else {
			addZeroLinesEnabled = false;
			btnZeroLines.setEnabled(false);
		}

		listToolBar.add(btnZeroLines);
		listToolBar.add(btnCorrectionWizard);
		return listToolBar;
	}

	/**
	 * The grid reports that it never shows the first row, so it does not act as a jump to the
	 * first record.
	 */
	@Override
	protected void createJustGrid() {
		table = new JABSTablePanelTable(tableModel, tableColumnModel) {
			/**
			 * Don't want the first row to appear as jumping to fast record
			 */
			@Override
			protected boolean isShowingFirstRow() {
				return false;
			}
		};

	}

	/**
	 * Returns before any change when the print button is missing; otherwise it disables the
	 * button, then enables it by note status: "30" with the plain print text, "10" or "20" with
	 * the alternate text only under inquiry or full access. inqMode checks the parent's access
	 * level, fullAccess this panel's. For a JBagTagDetail host, the note comes from the bag tag.
	 */
	public void refreshPrintButton() {

		boolean fullAccess = getAccessLevel() == 0
				&& (getParentPresentationObject() != null && getParentPresentationObject().getMode() != 3);

		boolean inqMode = getParentPresentationObject() != null
				&& getParentPresentationObject().getAccessLevel() == 0
				&& getParentPresentationObject().getMode() == 3;

		if (btnPrint == null) {
			return;
		}

		btnPrint.setEnabled(false);
		PackingNote pn = null;
		if (getParentPresentationObject() != null && getParentPresentationObject() instanceof JBagTagDetail) {
			pn = (getParentObject() != null && ((BagTag) getParentObject()).getPackingNote() != null ? ((BagTag) getParentObject()).getPackingNote() : null);
		} else if (getParentPresentationObject() != null) {
			pn = (PackingNote) getParentObject();
		}
		if (pn != null && pn.getStatus() != null) {

			if (pn.getStatus().getCode().equals("30")) {
				btnPrint.setEnabled(true);
				btnPrint.setText(res.getString("btnPrint_Text"));
			}

			if ((inqMode || fullAccess) && (pn.getStatus().getCode().equals("10")
					|| pn.getStatus().getCode().equals("20"))) {
				btnPrint.setEnabled(true);
				btnPrint.setText(res.getString("btnPrint_Text1"));
			}

		}
	}

	/**
	 * In mode 3 full access is lowered to level 1 before fullAccess is computed, so zero lines is
	 * disabled there. refreshAddButton runs afterwards and may set that button again from
	 * addZeroLinesEnabled, and the date lock below can still disable everything.
	 */
	@Override
	protected void refreshToolbar() {
		super.refreshToolbar();

		if (getParentPresentationObject() != null && getParentPresentationObject().getMode() == 3
				&& getAccessLevel() == 0) {
			setAccessLevel(1);
		}

		boolean fullAccess = getAccessLevel() == 0
				&& (getParentPresentationObject() != null && getParentPresentationObject().getMode() != 3);

		btnZeroLines.setEnabled(fullAccess);

		refreshPrintButton();
		refreshAddButton();

		if (getParentPresentationObject() != null && getParentPresentationObject().getMode() != 3
				&& getAccessLevel() == 0
				&& getParentPresentationObject() instanceof JCorrectionTicket) {
			Date today = new Date(System.currentTimeMillis());
			Date dateWeekBack = ABSUtil.getDatePlusDays(today, -7);
			// && binds tighter than ||. For example, with setting 2 a correction date ten days ago
			// lies before dateWeekBack and locks the buttons; with setting 1 yesterday already
			// does.
			if (settingDelNoteHistoryConsult == 1
					&& ABSUtil.compareSQLDates(((JCorrectionTicket) getParentPresentationObject()).txtCorrectionDate.getSQLDate(),
							today) < 0
					|| settingDelNoteHistoryConsult == 2
							&& ABSUtil.compareSQLDates(
									((JCorrectionTicket) getParentPresentationObject()).txtCorrectionDate.getSQLDate(), dateWeekBack) < 0) {
				enableButtons(false);
			}
		}

	}

	/**
	 * Acts only for a JCorrectionTicket host. Add and zero lines start from their configured
	 * state, are disabled in mode 3, and are disabled without a selected note (outside mode 1),
	 * without a distribution point, or, when internal calculation is on, without both process and
	 * internal units.
	 */
	public void refreshAddButton() {
		if (getParentPresentationObject() != null && getParentPresentationObject() instanceof JCorrectionTicket) {
			JCorrectionTicket parentPresObj = (JCorrectionTicket) getParentPresentationObject();
			btnZeroLines.setEnabled(addZeroLinesEnabled);
			btnAdd.setEnabled(true);

			if (parentPresObj.getMode() == 3) {
				btnZeroLines.setEnabled(false);
				btnAdd.setEnabled(false);
				btnCorrectionWizard.setEnabled(false);
			}

			if ((parentPresObj.srfNumber.getSelectedNote() == null && parentPresObj.getMode() != 1)
					|| (parentPresObj.cmbDistributionPoint.getSelectedItem() == null) || (hasInternalCalcAndOverallUniqueID()
							&& (parentPresObj.getProcessBu() == null || parentPresObj.getInternalBu() == null))) {
				btnAdd.setEnabled(false);
				btnZeroLines.setEnabled(false);
			}

			// In mode 2 a correction date in an earlier week number than today's blocks adding;
			// for example week 14 against week 15 disables both buttons.
			if (btnAdd.isVisible() && (parentPresObj.getMode() == 2)) {
				int week = ABSUtil.getWeekNumber(parentPresObj.txtCorrectionDate.getSQLDate());
				if (week < ABSUtil.getWeekNumber(new java.sql.Date(System.currentTimeMillis()))) {
					btnAdd.setEnabled(false);
					btnZeroLines.setEnabled(false);
				}
			}

		}
	}

	/**
	 * Mode 3 keeps each button disabled whatever enable is; zero lines also needs
	 * addZeroLinesEnabled. The print button is not touched.
	 */
	public void enableButtons(boolean enable) {
		if (getParentPresentationObject() != null) {
			btnModify.setEnabled(enable && getParentPresentationObject().getMode() != 3);
			btnDuplicate.setEnabled(enable && getParentPresentationObject().getMode() != 3);
			btnZeroLines.setEnabled(
					enable && addZeroLinesEnabled && getParentPresentationObject().getMode() != 3);
			btnCorrectionWizard.setEnabled(enable && getParentPresentationObject().getMode() != 3);
			btnDelete.setEnabled(enable && getParentPresentationObject().getMode() != 3);
			btnAdd.setEnabled(enable && getParentPresentationObject().getMode() != 3);
		}
	}

	/**
	 * Status "30" only reprints. Otherwise it needs weight lines or product lines, reloads and
	 * saves the note through the parent form and stops if saving fails. It then processes the note
	 * on the server, starts a PNThread, reloads the note, clears the form and prints in the
	 * customer's or the plant's language.
	 */
	public void actionPrintF8( boolean selectPrinter ) {
		((JCorrectionTicket) getParentPresentationObject()).setPrintPressed();
		boolean b;
		PackingNote pn = (PackingNote) getParentObject();
		String status = pn.getStatus().getCode();
		long id = pn.getID();

		// is it reprint?
		boolean isReprint = status.equals("30");
		// Stays true unless weight and container recording are both on and the weights table is
		// empty, so the check below only stops a note without weight lines and without product
		// lines.
		boolean hasWeightLines = true;

		// check if weights are recorded and there are no weight lines
		if (getParentPresentationObject() != null && getParentPresentationObject() instanceof JCorrectionTicket
				&& ((JCorrectionTicket) getParentPresentationObject()).recordWeight
				&& (((JCorrectionTicket) getParentPresentationObject()).containerRecording) == true) {

			if ((((JCorrectionTicket) getParentPresentationObject()).weightsTable.getTableModel().getRowCount() <= 0)) {
				hasWeightLines = false;
			}

		}

		// a new note needs either weight lines or product lines
		if (!isReprint) {
			if (!hasWeightLines && tableModel.getRowCount() <= 0) {
				JOptionPane.showMessageDialog(this, res.getString("msgAdd_first_products_"));
				return;
			}
		}

		// if it's not a reprint, save the note first
		if (!isReprint) {
			// Reloading before the save gives the form the server's current copy of the note.
			if (pn.getID() > 0) {
				try {
					pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
					setParentObject(pn);
					((JCorrectionTicket) getParentPresentationObject()).srfNumber.setPersistentObject(pn);
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
			b = ((CorrectionTicketQuantityForm) getParentPresentationObject().getParentDataEntryForm()).actionSave();
			if (!b) {
				return;
			}

			id = pn.getID();
			// get the packing note after the save
			if (pn.getID() > 0) {
				try {
					pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
		}

		Customer cust = null;
		String pdfExportPath = null;
		try {
			// A failure while reading the PDF export path ends printing before any processing.
			pdfExportPath = ProxyAppServer.getInstance().getStringSettingValue("PDFEXPORTPATH");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return;
		}
		// A customer for e-mailing is taken only when the distribution point's department sends
		// notes by e-mail.
		if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getDepartment().isDelNoteToEmail()) {
			cust = pn.getDistributionPoint().getDepartment().getCustomer();
		}

		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			// The form is cleared and its current object set to null, but the local note keeps the
			// reloaded copy that the printing below uses.
			if (!isReprint) {
				boolean onSiteInventory = false;
				if (recordOnSiteInventory && ProxyAppServer.getInstance().getDeliveryMgr().hasPackingnoteSoilCountProducts(pn.getID(),
						pn.getCustomer().getID(), ABSUtil.fromDateToLong(pn.getDeliveryDate()))) {
					int ret = JOptionPane.showConfirmDialog(this, res.getString("msgCorrectOnSiteInventory"), res.getString("Question"),
							JOptionPane.YES_NO_OPTION);
					if (ret == JOptionPane.YES_OPTION) {
						onSiteInventory = true;
					}
				}

				ProxyAppServer.getInstance().getDeliveryMgr().processDeliveryNote(pn, ABSSettings.getCurrentBusinessUnit().getPlant(), true,
						onSiteInventory);

				PNThread pnthread = new PNThread(pn);
				pnthread.start();

				// update status
				pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
				((JCorrectionTicket) getParentPresentationObject()).srfNumber.setPersistentObject(pn);
				((CorrectionTicketQuantityForm) getParentPresentationObject().getParentDataEntryForm()).actionEnterPressed();

				// clear the form after processing
				((CorrectionTicketQuantityForm) getParentPresentationObject().getParentDataEntryForm()).clearAllFields();
				((JCorrectionTicket) getParentPresentationObject()).setCurrentObject(null);
				refreshToolbar();
				((JCorrectionTicket) getParentPresentationObject()).srfNumber.grabFocus();
			}

			Language language = null;
			language = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(pn.getCustomer().getID());

			// if translateDescription is checked, it will filter the records on the customer language
			if (language.isTranslateDescription()) {
				printReport(pn.getNoteNumber(), language.getCode(), true, pdfExportPath, pn.getNoteNumber(),
						cust != null ? cust.getNumber() : -1);

			} else {
				// it will filter the records on BU language

				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
				language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

				printReport(pn.getNoteNumber(), language.getCode(), false, pdfExportPath, pn.getNoteNumber(),
						cust != null ? cust.getNumber() : -1);

			}
			// With a non-empty PDF path and an e-mail customer, the note's EMAILSTATUS column is
			// updated on the server after printing.
			if (pdfExportPath != null && !pdfExportPath.equals("") && cust != null) {
				ProxyAppServer.getInstance().getBillingMgr().updateColumn("PACKINGNOTE", "EMAILSTATUS", pn.getID(), 1,
						4);
			}

		} catch (Exception ex) {
			((JCorrectionTicket) getParentPresentationObject()).srfNumber.setPersistentObject(pn);
			((JCorrectionTicket) getParentPresentationObject()).setCurrentObject(pn);
			// Before the error dialog, the note is put back into the number field and as current
			// object, so the form shows it again.
			ExceptionHandler.handleWithDialog(ex, res.getString("msgFailed_to_process"));
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

	}

	/**
	 * Stores the note number as a report parameter on the server, and the returned run id selects
	 * the data in CorrectionTicket.rpt. PDF export and invoice info are set only for a non-empty
	 * path and positive note and customer numbers, and the same test picks print mode 1 over 0.
	 * REPRINT is passed as false here, and errors are handled here, not passed to the caller.
	 */
	private void printReport( long deliveryNoteNo, String languageCode, boolean filterOnLanguage, String pdfExportPath, long noteNumber, long customerNumber ) {
		ReportEngineNew ren;
		try {
			ren = new ReportEngineNew("CorrectionTicket.rpt");

			ArrayList parameters = new ArrayList();
			ReportParam rp = new ReportParam(deliveryNoteNo);
			parameters.add(rp);
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

			if (pdfExportPath != null && !pdfExportPath.equals("") && noteNumber > 0 && customerNumber > 0) {
				ren.setPdfExportPath(pdfExportPath);
				ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(noteNumber, 4, customerNumber));
			}

			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			ren.setParameter("{?REPRINT}", "false");
			ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(filterOnLanguage));
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));

			if (pdfExportPath != null && !pdfExportPath.equals("") && noteNumber > 0 && customerNumber > 0) {
				PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 1, "CorrectionTicket",
						true, 0, ABSSettings.getWorkstationSettings());
			} else {
				PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, "CorrectionTicket",
						true, 0, ABSSettings.getWorkstationSettings());
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * The printed grid gets one header row with the ticket title, note number and delivery date.
	 */
	@Override
	public ArrayList getHeaderForPrint() {
		ArrayList header = new ArrayList();
		PackingNote pn = (PackingNote) getParentObject();
		header.add(new ABSPrintGridHeaderRow(res.getString("titleCorrection_Ticket"), pn.getNoteNumber(), pn.getDeliveryDate()));
		return header;
	}

	/**
	 * False here, which skips the internal business unit lookup in setHeaderInvoiceBU and the unit
	 * check in refreshAddButton; being protected, it can be overridden to turn both on.
	 */
	protected boolean hasInternalCalcAndOverallUniqueID() {
		return false;
	}

}
