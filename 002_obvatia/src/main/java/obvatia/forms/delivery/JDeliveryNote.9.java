package obvatia.forms.delivery;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.comm.WeighingScale;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.customer.TransportArticleComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.WeighingCategoryComboBox;
import obvatia.forms.scan.MultiReadScanPanel;
import obvatia.forms.scan.PrintContainerStickersDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JMessageFlagPane;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSWeightTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSMoveOneButton;
import obvatia.swing.button.JABSPrintInvoiceButton;
import obvatia.swing.button.JABSRemoveOneButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Timer;

public class JDeliveryNote extends JABSPresentationObject implements ActionListener, IScanListener, ABSProcessListener {

	// REFERENCE TO THE LOCALIZED RESOURCE
	transient ABSResourceBundle res;

	private UndoOutScanDialog dlgUndoOutScan;

	// <start> PANELS
	private JPanel toolBar;
	// <end> PANELS
	// <start> HEADER CONTROLS
	// DELIVERY LINE
	public JABSDeliveryNoteSearchField srfNumber; // NOTE NUMBER
	public JABSCustomerSearchField srfCustomer; // CUSTOMER
	private DepartmentComboBox cmbDepartment; // DEPARTMENT
	private JABSRedisplayField txtOccupation; // OCCUPATION
	// row 1
	public DistributionPointComboBox cmbDistributionPoint; // DISTRIBUTION
															// POINT

	private DeliveryPointComboBox cmbDeliveryPoint; // DELIVERY POINT
	// row 2
	public TransportArticleComboBox cmbTransportArticle; // TRANSPORT ARTICLE
	public JABSDateFieldDelivery dfDeliveryDate; // DELIVERY DATE
	/** previously saved deliveryDateValue */
	private Date prevDeliveryDate;
	protected JABSStringTextField txtRemark; // row 3, REMARK
	private JABSExternalField efRemark; // row 3 extended,
										// REMARK
	protected JABSStringTextField txtPNRemark;
	private JABSExternalField efPNRemark;
	private WeighingCategoryComboBox cmbWeighingCategory;
	public ContainerTypeComboBox cmbContainerType;
	private JABSWeightTextField txtGross;
	private JABSRealTextField txtTare;
	private JABSRealTextField txtNeto;
	private JABSEmployeeSearchField srfEmployee;
	// <end> HEADER CONTROLS
	// <start> TOOLBAR BUTTONS
	public JABSMoveOneButton btnNextScreen; // GO TO NEXT SCREEN
	public JABSRemoveOneButton btnPrevScreen; // GO BACK
	public JABSPrintInvoiceButton btnPrint;
	public JABSButton btnAddOutScans, btnOutScanPool, btnPrintAddressStickers;
	private JABSButton btnPrintContainerStickers, btnCopyDeliveryNote, btnUndoOutScan, btnLinkedNotes;
	// DIALOGS BUTTONS
	private PrintContainerStickersDialog printContainerStickerDialog;
	// CopyDeliveryNote Panel
	private CopyDeliveryNoteForm copyDeliveryNoteDialog;

	// <end> HEADER BUTTONS
	// My VARIABLES
	private MyJABSRedisplayField txtNoteNumber, txtCustomer, txtDepartment;
	private MyJABSRedisplayField txtDisPoint, txtDeliveryPoint2;
	// <start> IDCODE PANEL
	public JIDCodeField IDCodeField;
	private JPanel headerPanel;
	protected JTextPane txtMessageArea;
	private MyJABSRedisplayField txtProduct, txtSize, txtToDo;
	// <end> IDCODE PANEL
	// TABLE
	protected DeliveryNoteLinesTable deliveryNoteLinesTable;

	private Date currentDate = null;
	private boolean recordWeight;

	boolean outscanPool;

	// TO DISABLE THE NOTE NUMBER WHEN CHANGING THE CUSTOMER DATA
	private Customer pnCustomer = null;

	// COMPONENT UTILITY TO COLOR SOME COMPONENTS
	private Timer timer;
	private boolean processing = false;
	// ORIGINAL COLORS TO RESTORE
	private Color savIDColor, savToDoColor;

	private JMessageFlagPane messageFlagPane;

	// OBJECT TO CONTROL WEIGHING FROM FORM
	private transient WeighingScale ws;

	boolean bulkForm = false;
	protected JIDCodeField txtContainer;
	// information saved to perform weights recording
	boolean containerRecording;
	public PackingNoteContainerTable weightsTable;
	private boolean processed;
	private String initialRemark;
	private SelectContainerStickerReportDlg dlgContainerSticker;
	boolean hasCustomerRouteStops;
	boolean usePointOfSale;
	boolean printAddressSticker;
	JABSButton btnInvoices;
	DistributionPoint prevDP;
	long prevEmployeeNr;
	CompletnessContainer dialog1;
	// 0: remarks are standard text fields, otherwise external fields
	int isExtendedRemark;
	boolean settingOrderedQtyEditable;

	private int allowOverDeliveryMultiRead;
	private boolean hasDirectInvoiceAllServices;
	private boolean showMessageFlagPane;
	private boolean isSettlementActive = false;
	private JABSButton btnDeliveryNoteBox;
	public JIDCodeField IDCodeFieldBagTag;
	private AcceptMessageDialog dialog;

	public void createGrid() {
		deliveryNoteLinesTable = new DeliveryNoteLinesTable(this, false) {
			@Override
			protected void refreshToolbar() {
				super.refreshToolbar();
				PackingNote note = (PackingNote) JDeliveryNote.this.getObject();
				if (note != null) {
					// Notes of origin 14, or origin 6 when ordered quantities are editable, are
					// browse-only: toolbar disabled and cell editing off.
					if (note.getOrigin() == 6 && settingOrderedQtyEditable || note.getOrigin() == 14) {
						disableToolbarButtons();
						// but keep browsing
						deliveryNoteLinesTable.setAccessLevel(1);
						// but keep browsing
						deliveryNoteLinesTable.getTable().setEditingAllowed(false);
					}
					// Status 30 or 40 makes lines read-only but leaves the toolbar state from the
					// super call.
					if (note.getStatus() != null && (note.getStatus().getCode().equals("30") || note.getStatus().getCode().equals("40"))) {
						// but keep browsing
						deliveryNoteLinesTable.setAccessLevel(1);
					}
				}
			}

		};
		deliveryNoteLinesTable.getTable().setNextRowWhenStopEdit(true);
	}

	public void createToolBar() {
		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT));
		// CREATE PANEL FOR PLACING THE BUTTONS
		ABSGridBagPanel buttonsPanel = new ABSGridBagPanel();
		buttonsPanel.add(btnPrevScreen);
		btnPrevScreen.setVisible(false);
		buttonsPanel.add(btnAddOutScans);
		btnAddOutScans.setVisible(false);

		buttonsPanel.add(btnOutScanPool);
		btnOutScanPool.setVisible(false);

		if (btnPrintContainerStickers != null) {
			buttonsPanel.add(btnPrintContainerStickers);
			btnPrintContainerStickers.setVisible(false);
		}
		if (btnLinkedNotes != null) {
			buttonsPanel.add(btnLinkedNotes);
			btnLinkedNotes.setVisible(false);
		}

		// print button for pre-invoicing
		buttonsPanel.add(btnPrint);
		btnPrint.setVisible(false);

		if ((usePointOfSale || hasDirectInvoiceAllServices) && !isSettlementActive) {
			buttonsPanel.add(btnInvoices);
			btnInvoices.setVisible(false);
		}

		if (printAddressSticker) {
			// print button for address stickers
			buttonsPanel.add(btnPrintAddressStickers);
			btnPrintAddressStickers.setVisible(false);
		}

		if (btnCopyDeliveryNote != null) {
			buttonsPanel.add(btnCopyDeliveryNote);
			btnCopyDeliveryNote.setVisible(false);
		}

		if (btnDeliveryNoteBox != null) {
			buttonsPanel.add(btnDeliveryNoteBox);
			btnDeliveryNoteBox.setVisible(false);

		}

		// btnOutScanPool is added a second time; the panel keeps a component only once, so this
		// moves it to just before the undo button.
		buttonsPanel.add(btnOutScanPool);
		btnOutScanPool.setVisible(false);
		if (btnUndoOutScan != null) {
			buttonsPanel.add(btnUndoOutScan);
			btnUndoOutScan.setVisible(false);
		}
		// always place the move to next screen button
		buttonsPanel.add(btnNextScreen);
		// add buttons panel to the toolbar
		toolBar.add(buttonsPanel);
	}

	public void actionsBeforeDestroyDN() {
		// release the in-process flag of the selected note at this workstation
		try {
			PackingNote pn = srfNumber.getSelectedNote();

			if (pn != null) {
				ProxyAppServer.getInstance().getDeliveryMgr().updateInProcessAtWorkstation(pn.getID(), ABSSettings.getWorkstationSettings().getID(), false);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (messageFlagPane != null) {
			messageFlagPane.dispose();
			showMessageFlagPane = false;
		}
		// close the COM port
		IDCodeField.closeComPorts();
		// The container scan field holds its own port only on bulk forms with container recording.
		if (bulkForm && containerRecording) {
			// collect textfield of the container
			if (txtContainer != null) {
				txtContainer.closeComPorts();
			}
		}

		// close weighing scale if weight recording
		if (txtGross != null) {
			if (txtGross.getWeighingScale() != null) {
				// Events are stopped before closing so no weight arrives at a form being
				// destroyed.
				txtGross.getWeighingScale().stopSendingEvents();
				txtGross.getWeighingScale().close();
				ws = null;
			}
		}
		// destroying container information dialog
		if (dlgContainerSticker != null) {
			dlgContainerSticker.dispose();
			dlgContainerSticker = null;
		}
		// destroying dlgPrintContainerSticker dialog
		if (printContainerStickerDialog != null) {
			printContainerStickerDialog.dispose();
			printContainerStickerDialog = null;
		}

		// destroying dlg CopyDeliveryNote panel
		if (copyDeliveryNoteDialog != null) {
			copyDeliveryNoteDialog.dispose();
			copyDeliveryNoteDialog = null;
		}

		if (IDCodeFieldBagTag != null) {
			IDCodeFieldBagTag.closeComPorts();
		}

		if (dlgUndoOutScan != null) {
			dlgUndoOutScan.actionDestroy();
			dlgUndoOutScan.dispose();
		}
	}

	@Override
	public void actionDestroy() {
		// Resources are released before the screen refresh and before the superclass tears the
		// form down.
		actionsBeforeDestroyDN();
		refreshScreen();
		if (dialog1 != null) {
			dialog1.actionDestroy();
			dialog1.dispose();
		}

		if (dialog != null) {
			dialog.dispose();
		}

		super.actionDestroy();
	}

	private void clearIDCode() {
		IDCodeField.setEditable(true);
		headerPanel.setBackground(savIDColor);
		txtMessageArea.setBackground(savIDColor);
		IDCodeField.setText("");
		IDCodeField.requestFocus();
		txtProduct.setText(null);
		txtSize.setText(null);
		txtToDo.setText(null);
		// RESTORE COLOR
		txtToDo.setBackground(savToDoColor);
	}

	public synchronized void actionPerformed(ActionEvent e) {

		if (e.getSource() == srfCustomer) {
			actionCustomerSelected();
		} else if (e.getSource() == cmbDepartment) {
			actionDepartmentSelected();

		} else if (e.getSource() == cmbDistributionPoint) {
			actionDistributionPointSelected();
		} else if (e.getSource() == cmbDeliveryPoint) {

			// Delivery date is set before the point details are shown, and the route is
			// recalculated only in mode 2.
			setDeliveryDate();
			actionDDeliveryPointSelected();

			if (getMode() == 2) {
				setRoute();
			}

		}

		else if (e.getSource() == srfNumber) {
			actionNoteNumberSelected();
		} else if (e.getSource() == cmbContainerType) {
			actionContainerTypeSelected();
		} else if (e.getSource() == dfDeliveryDate) {
			actionDeliveryDateSelected();
		}

		else if (e.getSource() == btnNextScreen) {
			// not available from the delivery note form
			if (!(getParentDataEntryForm() instanceof DeliveryNoteForm)) {
				actionGoToNextScreen();
			}
		} else if (e.getSource() == btnAddOutScans) {
			actionAddDeliveryScans();
		} else if (e.getSource() == btnOutScanPool) {

			if (btnDeliveryNoteBox != null) {
				btnDeliveryNoteBox.setEnabled(outscanPool);
			}

			// A multi-read scan is used when over-delivery multi-read is allowed with such a
			// scanner attached, or when a UHF multi-reader exists; otherwise the pool dialog
			// opens.
			if ((allowOverDeliveryMultiRead > 0 && ABSSettings.getWorkstationSettings().isMultiReadScannerAttached()) || MultiReadScanPanel.existsUHFMultiReader()) {
				actionMultiReadScan();
			} else {
				actionOutScanPool();
			}
			// to validate correctly last screen to refresh summary
			this.revalidate();
			this.repaint();
			headerPanel.revalidate();
			headerPanel.repaint();

		} else if (e.getSource() == btnDeliveryNoteBox) {
			actionBoxDeliveryNotes();
		}

		else if (e.getSource() == timer) {
			// shortly after a scan clear status and ID code text field
			if (timer.isRunning()) {
				timer.stop();
			}
			// only when no scan is being processed
			if (!processing) {
				clearIDCode();
			}

		}

	}

	public boolean employeeSelected() {
		// A disabled employee field counts as satisfied, so forms without employee entry never
		// block.
		if (!srfEmployee.isEnabled()) {
			return true;
		}
		if (srfEmployee.getSelectedEmployee() != null) {
			prevEmployeeNr = srfEmployee.getSelectedEmployee().getEmployeeNumber();
		}
		// The re-check compares prevEmployeeNr with the current selection, so a null selection
		// here throws; the earlier guard only skips the store, it does not return.
		if (prevEmployeeNr == srfEmployee.getSelectedEmployee().getEmployeeNumber()) {
			return true;
		}
		return false;

	}

	public void actionNoteNumberSelected() {
		PackingNote pn = srfNumber.getSelectedNote();

		// verify that note delivery date is within the workstation's history
		// consult range
		if (pn != null) {
			int historyConsult = ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult();
			Date today = new Date(Calendar.getInstance().getTime().getTime());
			// History limits apply only to notes with status 10 or 20; other statuses can be
			// opened regardless of age.
			if (pn.getStatus().getCode().equalsIgnoreCase("10") || pn.getStatus().getCode().equalsIgnoreCase("20")) {
				// Mode 1 rejects notes dated before today; mode 2 rejects notes older than 7 days,
				// e.g. today minus 7 days is the oldest accepted date. Rejection clears the
				// selection.
				if (historyConsult == 1) { // same day
					// compare dates
					if (ABSUtil.compareSQLDates(pn.getDeliveryDate(), today) < 0) {
						JOptionPane.showMessageDialog(this, res.getString("msgWrongDateHistoryConsult1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						pn = null;
					}
				}
				if (historyConsult == 2) { // same week
					// compare week dates go back 7 days
					if (ABSUtil.compareSQLDates(pn.getDeliveryDate(), ABSUtil.getDatePlusDays(today, -7)) < 0) {
						JOptionPane.showMessageDialog(this, res.getString("msgWrongDateHistoryConsult2"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						pn = null;
					}
				}
			}
		}
		if (pn == null) {
			txtNoteNumber.setText("");
		} else {
			txtNoteNumber.setText(Long.toString(pn.getNoteNumber()));
		}
		if (dialog1 != null) {
			dialog1.dispose();
		}
	}

	public void actionCustomerSelected() {
		Customer cust = srfCustomer.getSelectedCustomer();
		// Selecting the same customer again is a no-op, so dependent combos and weighing fields
		// are not reloaded; pnCustomer is what this comparison keys on.
		if (cust != null && pnCustomer != null && cust.getID() == pnCustomer.getID()) {
			return;
		}
		pnCustomer = cust;
		if (cust == null) {
			txtCustomer.setText("");
			// In mode 1 the other fields are kept when the customer is cleared; in every other
			// mode they are wiped.
			if (getMode() != 1) {
				clearAllFields();
			}
		} else {
			dfDeliveryDate.setCustomerID(cust.getID());
			hasCustomerRouteStops = false;
			// check if this customer has route stops
			try {
				long id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("ROUTESTOP", "CUSTOMER_ID", "ROUTE_ID", Long.valueOf(cust.getID()));

				hasCustomerRouteStops = (id > 0);
			} catch (ExhaustedResultSetException e) {
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}

			// remove all elements first
			cmbDistributionPoint.removeAllItems();
			cmbDepartment.refresh(cust.getID(), true);
			cmbDeliveryPoint.refresh(cust.getID(), true);
			refreshInvoiceBU();

			if (recordWeight) {
				// load weighing categories for this customer
				refresWeighingCategories(cust.getID());
				// Weighing controls are enabled only if the customer has weighing categories, and
				// only with full access outside mode 3; otherwise every weight field is cleared so
				// no stale weight stays with the new customer.
				if (cmbWeighingCategory.getItemCount() > 0) {
					cmbWeighingCategory.setEnabled(getAccessLevel() == 0 && getMode() != 3);
					cmbContainerType.setEnabled(getAccessLevel() == 0 && getMode() != 3);
					txtGross.setEnabled(canEnableWeightButton());
					// Tare is never typed in directly; it stays disabled in both branches.
					txtTare.setEnabled(false);
				} else {
					cmbWeighingCategory.setEnabled(false);
					cmbContainerType.setSelectedItem(null);
					cmbContainerType.setEnabled(false);
					txtGross.setText(null);
					txtGross.setEnabled(false);
					txtTare.setText(null);
					txtTare.setEnabled(false);
					txtNeto.setText(null);
				}
			}

			txtCustomer.setText(Long.toString(cust.getNumber()) + " | " + cust.getName());
			DeliveryNoteForm form = (DeliveryNoteForm) getParentDataEntryForm();
			if (form != null && form.btnShowWeighingCat != null) {
				form.btnShowWeighingCat.setEnabled(true);
			}
		}

		if (srfCustomer.isEnabled()) {
			fillContainerScanInformation();
		}

		// Forgetting the previous delivery date lets the new customer's date be applied without
		// comparison to the old one.
		prevDeliveryDate = null;
		setRoute();

	}

	public void actionDepartmentSelected() {
		if (cmbDepartment.getSelectedItem() == null) {
			txtDepartment.setText("");
			txtOccupation.setText("");
		} else {
			Department department = (Department) cmbDepartment.getSelectedItem();
			// set ID in the date field to obtain corresponding distribution
			// points
			dfDeliveryDate.setDepartmentID(department.getID());

			cmbDistributionPoint.refresh(((Department) cmbDepartment.getSelectedItem()).getID());

			// A department with exactly one distribution point selects it automatically, which
			// then fills the rest through actionDistributionPointSelected.
			if (((ABSPOTableModel) cmbDistributionPoint.getModel()).getRowCount() == 1) {
				cmbDistributionPoint.setSelectedIndex(0);
			}
			txtDepartment.setText(String.valueOf(department.getNumber()));

			txtOccupation.setText(department.getOccupancy() + "%");
			if (cmbDistributionPoint.getSelectedItem() != null) {

				actionDistributionPointSelected();
			}
		}
	}

	public void actionDDeliveryPointSelected() {
		DeliveryPoint devp = (DeliveryPoint) cmbDeliveryPoint.getSelectedItem();
		if (devp != null) {
			txtDeliveryPoint2.setText(devp.getCode(), devp.getDescription());
		}
	}

	public void actionDistributionPointSelected() {

		Customer cust = srfCustomer.getSelectedCustomer();
		DistributionPoint dp = (DistributionPoint) cmbDistributionPoint.getSelectedItem();

		// don't reload when the distribution point doesn't change
		if (prevDP != null && dp != null && prevDP.getID() == dp.getID()) {
			return;
		}

		// prevDP is stored before loading, so a later event for the same point is ignored even if
		// this load throws part way.
		prevDP = dp;

		if (dp == null) {
			txtDisPoint.setText("");
		} else {
			dfDeliveryDate.setDistributionPointID(dp.getID());
			if (cust != null) {
				// reset delivery points
				cmbDeliveryPoint.refresh(cust.getID(), true);
			}
			cmbDeliveryPoint.setSelectedItem(dp.getDeliveryPoint());
			PackingNote currentPN = (PackingNote) getObject();
			if (cmbDeliveryPoint.isEnabled()) {

				String remark = "";
				String pnRemark = "";
				// only copy dp remarks if the note has no delivery remark
				if (!currentPN.isDeliveryRemark()) {
					if (dp.getDeliverRemarkEndDate() != null
							&& dp.getDeliverRemarkEndDate().after(currentPN.getDeliveryDate() != null ? currentPN.getDeliveryDate() : currentDate)) {
						remark = dp.getRemarkOnDeliveryNote();
					}
					if (dp.getPackRemarkEndDate() != null && dp.getPackRemarkEndDate().after(currentPN.getDeliveryDate() != null ? currentPN.getDeliveryDate() : currentDate)) {
						pnRemark = dp.getRemarkOnPackingNote();
					}
					// TAKE INTO ACCOUNT EXTENDED REMARKS
					if (isExtendedRemark == 0) { // no extended remark
						txtRemark.setText(remark);
						// initialRemark records the remark as loaded, in both the plain and the
						// extended variant.
						initialRemark = remark;
						txtPNRemark.setText(pnRemark);
					} else {
						// set text into the external field
						efRemark.setText(remark);
						initialRemark = remark;
						efPNRemark.setText(pnRemark);
					}
				}
			}

			txtDisPoint.setText(Long.toString(dp.getDistributionPointNumber()));
			// retrieve the transport article from the standard delivery of this
			// distribution point, otherwise use the default one
			if (getMode() == 1) {
				cmbTransportArticle.setSelectedItem(null);
				try {
					StandardDelivery sd = (StandardDelivery) ProxyAppServer.getInstance().getContractMgr().getStandardDelivery(dp.getID(), (byte) 1);
					if (sd != null) {
						cmbTransportArticle.setSelectedItem(sd.getTransportArticle());
					}
				} catch (Exception e) {

				}
				if (cmbTransportArticle.getSelectedItem() == null) {
					try {
						TransportArticle ta = (TransportArticle) ProxyAppServer.getInstance().getContractMgr().getDefaultTransportArticle();
						if (ta != null) {
							cmbTransportArticle.setSelectedItem(ta);
						}
					} catch (Exception e) {

					}
				}
			}
			// this will be done only if a delivery point was already selected
			if (cmbDeliveryPoint.getSelectedItem() != null) {
				setDeliveryDate();
			}
		}
		refreshInvoiceBU();
		if (recordWeight) {
			if (cust != null) {
				refresWeighingCategories(cust.getID());
			}
			if (cmbWeighingCategory.getItemCount() > 0) {
				cmbWeighingCategory.setEnabled(getAccessLevel() == 0 && getMode() != 3);
				cmbContainerType.setEnabled(getAccessLevel() == 0 && getMode() != 3);
				txtGross.setEnabled(canEnableWeightButton());
				txtTare.setEnabled(false);
			} else {
				cmbWeighingCategory.setEnabled(false);
				cmbContainerType.setSelectedItem(null);
				cmbContainerType.setEnabled(false);
				txtGross.setText(null);
				txtGross.setEnabled(false);
				txtTare.setText(null);
				txtTare.setEnabled(false);
				txtNeto.setText(null);

			}
		}
		// refresh access to the weights table when changing distribution point
		if (weightsTable != null) {
			if (containerRecording || recordWeight) {
				// The name is negated here: true means the workstation may add or modify weights
				// for this date. The weights table becomes read-only (level 1) once processed,
				// when that is refused, or when the parent form is itself read-only.
				boolean notAllow = !isWorkstationNotAllowAddModifyWeigths(dfDeliveryDate.getDate());
				weightsTable.setAccessLevel(!processed && notAllow && getParentDataEntryForm().getAccessLevel() != 1 ? getAccessLevel() : 1);
				weightsTable.enableDisableAddButton(!processed && notAllow && getParentDataEntryForm().getAccessLevel() != 1);
			}
		}

		PackingNote pn = (PackingNote) getObject();
		populateOnShowDelVar(pn);
	}

}
