package obvatia.forms.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.customer.TransportArticleComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.WeighingCategoryComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSWeightTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSMoveOneButton;
import obvatia.swing.button.JABSPrintInvoiceButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.event.ActionListener;
import java.sql.Date;
import javax.swing.JLabel;
import javax.swing.JTextPane;

public class JDeliveryNote extends JABSPresentationObject implements
		ActionListener, IScanListener, ABSProcessListener {

	transient ABSResourceBundle res;

	private JABSRedisplayField txtStatus;
	public JABSDeliveryNoteSearchField srfNumber;
	public JABSCustomerSearchField srfCustomer;
	private DepartmentComboBox cmbDepartment;
	private JABSRedisplayField txtOccupation;
	public DistributionPointComboBox cmbDistributionPoint;
	private DeliveryPointComboBox cmbDeliveryPoint;
	public TransportArticleComboBox cmbTransportArticle;
	public JABSDateFieldDelivery dfDeliveryDate;
	private Date prevDeliveryDate;

	protected JABSStringTextField txtRemark;
	private JABSExternalField efRemark;
	protected JABSStringTextField txtPNRemark;
	private JABSExternalField efPNRemark;

	private WeighingCategoryComboBox cmbWeighingCategory;
	public ContainerTypeComboBox cmbContainerType;
	private JABSWeightTextField txtGross;
	private JABSRealTextField txtTare;
	private JABSRealTextField txtNeto;
	private JABSEmployeeSearchField srfEmployee;
	public JABSMoveOneButton btnNextScreen;
	public JABSPrintInvoiceButton btnPrint;
	public JABSButton btnNextNote;
	private JABSButton btnCopyDeliveryNote;
	private MyJABSRedisplayField txtNoteNumber;
	private MyJABSRedisplayField txtDeliveryDate2;
	private MyJABSRedisplayField txtCustomer;
	private MyJABSRedisplayField txtDepartment;
	private MyJABSRedisplayField txtDisPoint;
	private MyJABSRedisplayField txtDeliveryPoint2;
	private MyJABSRedisplayField txtWeight;
	private JLabel lblParcelNumber, lblParcelNumberSecondTab;
	private JABSStringTextField txtParcelNumber;
	private JABSRedisplayField txtRedisplayParcelNumber;
	protected JTextPane txtMessageArea;

	protected DeliveryNoteLinesTable deliveryNoteLinesTable;
	protected DeliveryNoteOutstandingVariationsTable deliveryVarNoteLinesTable;

	private Date currentDate = null;
	private long employeeID = 0;
	private boolean recordWeight;
	private boolean recordEmployee;
	private String reportName = null;
	private boolean tablePopulated;
	boolean outscanPool;
	private Customer pnCustomer = null;
	private Stop stop;
	private int stopNumber;
	private RouteControl routeControl;
	private BusinessUnit invBu = null;
	boolean bulkForm = false;
	protected JIDCodeField txtContainer;
	boolean containerRecording;
	private Container container;

	public PackingNoteContainerTable weightsTable;

	private ReasonCodeComboBox cmbFreeOfChargeReason;
	private boolean processed;
	private boolean cancelled;
	private String initialRemark;
	private String currentStatus;
	private boolean calledFromGrid;
	int origin;
	String weighingSequencenr;
	boolean hasCustomerRouteStops;
	boolean invoiced;

	DistributionPoint prevDP;
	DeliveryPoint prevDelivPoint;

	long prevEmployeeNr;

	CompletnessContainer dialog1;
	int isExtendedRemark;

	private JABSCheckBox cbFinishedPacking;
	private JABSCheckBox cbSigned;

	boolean isBUB;

	private boolean showDelVar;
	private long numberOfColli;
	private boolean allowSecretEmplyeeNumber;
	private boolean isRouteObligated;

	private Employee systemUserEmployee;
	private boolean hasDirectInvoiceAllServices;
	private Date maxCutOffDate;
	private boolean hasInternalCalc;
	private BusinessUnitComboBox cmbBusinessUnitInternal;
	private BusinessUnitComboBox cmbBusinessUnit;
	private Route prevRoute = null;
	protected JABSStringTextField txtRemark2;
	private JABSExternalField efRemark2;
	protected JABSStringTextField txtPNRemark2;
	private JABSExternalField efPNRemark2;

	private boolean dialogOpenedIndividually = false;


	/**
	 * Fills every field of the delivery note form from a packing note. Per-note state (employee,
	 * customer, previous selections, message text) is reset first, so nothing from the previously
	 * shown note survives into the next one.
	 */
	@Override
	protected void mapObjectToScreen(PersistentObject po) {
		PackingNote pn = (PackingNote) po;
		
		if (hasInternalCalc && (!dialogOpenedIndividually )) {
			cmbBusinessUnit.setSelectedNullItem();
			cmbBusinessUnitInternal.setSelectedNullItem();
		}

		employeeID = 0;
		pnCustomer = null;
		prevDP = null;
		txtMessageArea.setText("");
		prevDelivPoint = null;
		prevEmployeeNr = 0;
		if (btnCopyDeliveryNote != null)
			btnCopyDeliveryNote.setEnabled(false);

		// A null packing note only clears state: the completeness dialog is disposed and the
		// variation mark button is disabled, and no field below is touched.
		if (pn == null) {

			if (dialog1 != null)
				dialog1.dispose();
			if (this.deliveryVarNoteLinesTable != null)
				this.deliveryVarNoteLinesTable.setEnableMarkBtn(false);
			return;
		}
		if(pn.getStatus()!=null) {
			currentStatus = pn.getStatus().getCode(); 
		}
			
		this.numberOfColli = pn.getNumberOfColli();
		this.origin = pn.getOrigin();
		try {
			txtStatus.setText(pn.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
		} catch (Exception e) {
			txtStatus.setText("");
		}
		
		// Printing stays available for a status "40" customer packing note whose linked notes are
		// processed, and for a linked note in status "30"; the same flag later keeps the print
		// button enabled for status "40".
		boolean isPrintEnabledForCustomerPackingNote = ((pn.getStatus()!=null)&& (((isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && pn.isCustomerPNWithProcessedLinkedNotes() )||
				(pn.isLinkedNote() && pn.getStatus().getCode().equals("30")))));
		if(pn.getStatus()!=null) {
			if (pn.getStatus().getCode().equals("30") ||
					isPrintEnabledForCustomerPackingNote){
				btnPrint.setText("F8 " + res.getString(" btnPrint_Text"));
				btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon(
						"/obvatia/icons/Print.gif"));
				if (btnCopyDeliveryNote != null)
					btnCopyDeliveryNote.setEnabled(!isCustomerPackingNote() && !pn.isLinkedNote()); 
			} else {
				// The print button shows the process icon when the customer suppresses delivery
				// note printing or the workstation print-and-processing setting is 2; the button
				// text reads as "process" in both icon cases.
				if ((pn.getCustomer() != null && pn.getCustomer().isSuppressPrintDelNote()) || ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 2) {
					btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Process.gif"));
				} else {
					btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Print.gif"));
				}
				
				btnPrint.setText("F8 " + res.getString("txtPrintButtonProcess" ));
			} 
		}
		
		// Status "40" and "60" disable printing unless the customer packing note rule above
		// applies. Nothing in this method enables it again, so that is left to other code.
		if((pn.getStatus()!=null) && ((pn.getStatus().getCode().equals("40") || pn.getStatus().getCode().equals("60")) && !isPrintEnabledForCustomerPackingNote)){
			btnPrint.setEnabled(false);
		}
		
		
		// In mode 1 the note is not stored yet, so the invoice business unit comes from the
		// current settings and the note number search field is cleared rather than set to the
		// unsaved note.
		if (this.getMode() == 1)
			invBu = ABSSettings.getCurrentBusinessUnit();
		else
			invBu = pn.getInvoiceBU();

		if (this.getMode() != 1)
			this.srfNumber.setPersistentObject(pn);
		else
			this.srfNumber.setPersistentObject(null);
		this.txtNoteNumber.setText(Long.toString(pn.getNoteNumber()));
		this.srfCustomer.setPersistentObject(pn.getCustomer());
		pnCustomer = pn.getCustomer();
		stop = pn.getStop();
		stopNumber = pn.getStopNumber();
		routeControl = pn.getRouteControl();
		if (isBUB&&this.origin!=2) {
			reportName = "AirplaneTag.rpt";
		} else {
			reportName = "DeliveryNote.rpt";
		}

		if (pn.getCustomer() != null) {
			this.txtCustomer.setText(Long.toString(pn.getCustomer().getNumber())
					+ " | " + pn.getCustomer().getName());

			hasCustomerRouteStops = false;
			// A route stop id above zero means the customer has route stops. When the lookup finds
			// no row it throws ExhaustedResultSetException, and the flag then stays false.
			try {
				long id = ProxyAppServer.getInstance().getHelperMgr()
						.getIDByCode("ROUTESTOP", "CUSTOMER_ID", "ROUTE_ID",
								pn.getCustomer().getID());
				hasCustomerRouteStops = id > 0;
			} catch (ExhaustedResultSetException ers) {
				// result set exhausted
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}

		} else {
			this.txtCustomer.setText("");
		}
		// route combo box will be filled when deliverydate is set.
		setCanUpdateRoute(false);

		this.cmbTransportArticle
				.setSelectedItem(pn.getTransportArticle());
		// A finished packing value of 1 or 0 is editable only at access level 0 and outside mode
		// 3. Any other value means the flag is not set at note level: the box shows checked and is
		// locked.
		if (pn.getFinishedPacking() == 1){
			cbFinishedPacking.setSelected(true);
			cbFinishedPacking.setEnabled(getAccessLevel() == 0 && getMode() != 3);
		} else if (pn.getFinishedPacking() == 0){
			cbFinishedPacking.setSelected(false);
			cbFinishedPacking.setEnabled(getAccessLevel() == 0 && getMode() != 3);
		} else {
			// If not set as finished packing at PN level. 
			cbFinishedPacking.setSelected(true);
			cbFinishedPacking.setEnabled(false);
		}
		cbSigned.setSelected(pn.isSigned());
		cbSigned.setEnabled(cbSigned.isVisible());
		this.txtParcelNumber.setText(pn.getParcelTraceCode());
		this.txtRedisplayParcelNumber.setText(pn.getParcelTraceCode());
		
		// The parcel trace fields on both tabs are shown only for origins 11 and 12.
		if (pn.getOrigin() == 12 || pn.getOrigin() == 11) {
			lblParcelNumber.setVisible(true);
			lblParcelNumberSecondTab.setVisible(true);
			this.txtParcelNumber.setVisible(true);
			this.txtRedisplayParcelNumber.setVisible(true);
		} else {
			lblParcelNumber.setVisible(false);
			lblParcelNumberSecondTab.setVisible(false); 
			this.txtParcelNumber.setVisible(false);
			this.txtRedisplayParcelNumber.setVisible(false);
		}
		// Department, distribution point and delivery point lists are refreshed for the owning
		// customer or department before the note's value is selected, otherwise that value may not
		// be in the list.
		if (pn.getCustomer() != null) {
			this.cmbDepartment.refresh(pn.getCustomer().getID(),
					getMode() == 1);
		}
		
		this.cmbDepartment.setSelectedItem(pn.getDepartment());
		if (pn.getDepartment() != null) {
			this.txtDepartment.setText(
							String.valueOf(pn.getDepartment().getNumber()),
							pn.getDepartment().getDescription());
		} else {
			this.txtDepartment.setText("");
		}
		txtOccupation.setText(pn.getOccupancy() + "%");

		if (pn.getDepartment() != null) {
			this.cmbDistributionPoint.refresh(pn.getDepartment().getID(),
					getMode() == 1, false);
		}
		this.cmbDistributionPoint.setSelectedItem(pn
				.getDistributionPoint());
		if (pn.getDistributionPoint() != null) {
			this.txtDisPoint.setText(Long.toString(pn.getDistributionPoint()
					.getDistributionPointNumber()), pn
					.getDistributionPoint().getDescription());
			// In mode 1 selecting a distribution point also runs its selection handling, as a user
			// choice would.
			if(this.getMode() == 1){
				actionDistributionPointSelected();
			}
		} else {
			this.txtDisPoint.setText("");
		}
		
		if (pn.getCustomer() != null) {
			this.cmbDeliveryPoint.refresh(pn.getCustomer().getID(), true);
		}

		this.cmbDeliveryPoint.setSelectedItem(pn.getDeliveryPoint());
		if (pn.getDeliveryPoint() != null) {
			this.txtDeliveryPoint2.setText(pn.getDeliveryPoint().getCode(), pn
					.getDeliveryPoint().getDescription());
		}
		
		this.cmbTransportArticle.setSelectedItem(pn
				.getTransportArticle());

		String remarkText = ""; 
		String pnRemarkText = "";
		// In mode 1 the distribution point remarks are used while their end date is after the
		// delivery date, or after the form's current date when the note has none. Otherwise the
		// note's own remark is kept. The end dates are dereferenced without a null check.
		if (pn.getDistributionPoint() != null && getMode() == 1) {
			// first time in ADD
			if (pn
							.getDistributionPoint()
							.getDeliverRemarkEndDate()
							.after(pn.getDeliveryDate() != null ? pn
									.getDeliveryDate() : currentDate)) {
				remarkText = pn.getDistributionPoint()
						.getRemarkOnDeliveryNote();
			} else {
				if ((remarkText == null || remarkText == "")
						&& pn.getRemark() != null)
					remarkText = pn.getRemark();
			}
			if (pn
							.getDistributionPoint()
							.getPackRemarkEndDate()
							.after(pn.getDeliveryDate() != null ? pn
									.getDeliveryDate() : currentDate)) {
				pnRemarkText = pn.getDistributionPoint()
						.getRemarkOnPackingNote();
			} else {
				if ((pnRemarkText == null || pnRemarkText == "")
						&& pn.getPnRemark() != null)
					pnRemarkText = pn.getPnRemark();
			}
		} else {
			remarkText = pn.getRemark();
			pnRemarkText = pn.getPnRemark();
		}
		// isExtendedRemark chooses between the plain text fields and the external fields with
		// tooltips. initialRemark holds the text as displayed so later changes can be compared
		// against it.
		if (isExtendedRemark == 0) {
			this.txtRemark.setText(remarkText);
			this.initialRemark = txtRemark.getText();
			txtRemark2.setText(remarkText);
			this.txtPNRemark.setText(pnRemarkText);
			txtPNRemark2.setText(pnRemarkText);
		} else {
			this.efRemark.setText(remarkText);
			this.efRemark.setToolTipText(ABSUtil
					.prepareToolTipText(remarkText));
			this.initialRemark = efRemark.getText();
			efRemark2.setText(remarkText);
			efRemark2.setToolTipText(ABSUtil.prepareToolTipText(remarkText));
			this.efPNRemark.setText(pnRemarkText);
			efPNRemark.setToolTipText(ABSUtil.prepareToolTipText(pnRemarkText));
			efPNRemark2.setText(pnRemarkText);
			efPNRemark2.setToolTipText(ABSUtil.prepareToolTipText(pnRemarkText));
		}
		
		// Free-of-charge reasons are reloaded only when the box is visible, limited to inventory
		// trigger values 1, 5 and 9.
		if(cmbFreeOfChargeReason.isVisible()){
    		SelectionCriteria sc2 = new SelectionCriteria(); 
    		sc2.addCondition("inventoryTrigger", 1, 5, 9);
    		cmbFreeOfChargeReason.refresh(sc2);
    	}
		
		this.cmbFreeOfChargeReason.setSelectedItem(pn.getFreeOfChargeReason());
		
		setCanUpdateRoute(true);
		if (pn.getCustomer() != null){
			this.dfDeliveryDate.setCustomerID(pn.getCustomer().getID());
		}
		if (pn.getDepartment() != null){
			this.dfDeliveryDate.setDepartmentID(pn.getDepartment().getID());
		}
		if (pn.getDistributionPoint() != null){
			this.dfDeliveryDate.setDistributionPointID(pn.getDistributionPoint().getID());
		}
		this.dfDeliveryDate.setCheckStops(isRouteObligated);
		// A new note in mode 1 is dated today. prevDeliveryDate keeps the starting value so later
		// date changes can be detected.
		if (this.getMode() == 1) {
			currentDate = new Date(System.currentTimeMillis());
			dfDeliveryDate.setDate(currentDate);
			prevDeliveryDate = currentDate;
		} else {
			dfDeliveryDate.setDate(pn.getDeliveryDate());
			prevDeliveryDate = pn.getDeliveryDate();
		}

		if (this.dfDeliveryDate.getDate() != null) {
			this.txtDeliveryDate2.setText(this.dfDeliveryDate.getSQLDate()
					.toString());
		}
		setRoute();
		Route route = pn.getRoute();
		displayRoute(route);
		prevRoute = route;
		container = null;

		// A note counts as processed once it has an invoice header or status "30", and as
		// cancelled at status "40". Weight editing below depends on processed.
		processed = pn.getInvoiceHeaderShortCut() != null || ((pn.getStatus()!=null) && pn.getStatus().getCode().equals("30"));
		invoiced = pn.getInvoiceHeaderShortCut() != null;
		cancelled = ((pn.getStatus()!=null) && pn.getStatus().getCode().equals("40"));

		weighingSequencenr = "";
		// Bulk forms show only the first packing note container; an empty list falls back to a
		// new, blank container. The weight shown is gross minus soil portion, and the net is gross
		// minus tare minus soil, e.g. 120 - 20 - 5 = 95.
		if (bulkForm && (containerRecording || recordWeight)) {
			PackingNoteContainer pnc = new PackingNoteContainer();
			if (pn.getAllPNContainers() != null
					&& pn.getAllPNContainers().size() > 0)
				pnc = (PackingNoteContainer) pn.getAllPNContainers().get(0);
			weighingSequencenr = pnc.getWeighingSequencenr();
			if (containerRecording && pnc.getContainer() != null
					&& this.txtContainer != null) {
				this.txtContainer.setText(pnc.getContainer()
						.getPrimaryID());
				container = pnc.getContainer();
			} else if (containerRecording && this.txtContainer != null) {
				this.txtContainer.setText("");
			}
			if(pn.getCustomer() != null && this.getMode() == 2 )
				refresWeighingCategories(pn.getCustomer().getID());
			this.cmbWeighingCategory.setSelectedItem(pnc
					.getWeighingCategory());
			this.cmbContainerType.setSelectedItem(pnc
					.getContainerType());
			this.txtGross.setValue(pnc.getGrossWeight() - pnc.getSoilPortion());
			// When weights are recorded, tare comes from the note container; otherwise it comes
			// from the scanned container's own tare weight, if there is a container.
			if (recordWeight) {
				this.txtTare.setValue(pnc.getTareWeight());
			} else if (pnc.getContainer() != null) {
				this.txtTare.setValue(pnc.getContainer()
						.getTareWeight());
			}
			this.txtNeto.setValue(pnc.getGrossWeight() - pnc.getTareWeight() - pnc.getSoilPortion());
			if (recordWeight) {
				this.txtWeight.setText(String.valueOf(pnc.getGrossWeight()
						- pnc.getTareWeight() - pnc.getSoilPortion()));
			}
			// Weights are editable only when weighing categories exist and the note is not
			// processed.
			if (cmbWeighingCategory.getItemCount() > 0 && !processed) {
				enableWeights(true);
			} else {
				enableWeights(false);
			}
		}
		Employee emp = pn.getEmployee();
		if (weightsTable != null && (containerRecording || recordWeight)) {
			this.weightsTable.populate(pn.getAllPNContainers());
			// The weights table is editable only for status 10 or 20 with invoice status 0.
			// Non-bulk origins 6 and 14 and workstations that may not add or modify weights for
			// that delivery date get read-only access (level 1).
			if (pn.getStatus()!=null && ((pn.getStatus().getCode().equals("10") || pn.getStatus()
					.getCode().equals("20")) && pn.getInvoiceStatus() == 0)) {
				if (bulkForm == false
						&& (pn.getOrigin() == 6 || pn.getOrigin() == 14))
					weightsTable.setAccessLevel(1);
				else if (isWorkstationNotAllowAddModifyWeigths(pn
						.getDeliveryDate()))
					weightsTable.setAccessLevel(1);
				else if (getParentDataEntryForm().getAccessLevel() == 0)
					weightsTable.setAccessLevel(getAccessLevel());
			} else
				weightsTable.setAccessLevel(1);

			if (containerRecording && recordWeight)
				weightsTable.setTitle(this.res
						.getString("titleWeighingContainers"));
			else if (recordWeight)
				weightsTable.setTitle(this.res.getString("titleWeighing"));
			else
				weightsTable.setTitle(this.res
						.getString("titleContainers"));

			fillContainerScanInformation();
		}
		// The employee read before populating the weights table is put back on the note, in case
		// that step replaced it.
		pn.setEmployee(emp);
		if (recordEmployee) {

			// A new note defaults to the logged-in user's employee. The SECRETEMPLOYEENUMBER
			// setting decides whether the field takes an asterisk-masked number and turns off
			// searching.
			if (this.getMode() == 1 && systemUserEmployee != null) {
				try {
					allowSecretEmplyeeNumber = ProxyAppServer
							.getInstance().getBooleanSettingValue(
									"SECRETEMPLOYEENUMBER");
				} catch (Exception exp) {
					ExceptionHandler.handle(exp);
				}
				if (allowSecretEmplyeeNumber) {
					this.srfEmployee.setAllowAsterix(true);
					this.srfEmployee.setSearchable(false);

				} else {
					this.srfEmployee.setAllowAsterix(false);
					this.srfEmployee.setSearchable(true);
				}
				if (srfEmployee.getPersistentObjectForCode(String
						.valueOf(this.systemUserEmployee.getEmployeeNumber()),
						false) != null) {
					this.srfEmployee
							.setPersistentObject(this.systemUserEmployee);
				}
				((JABSStringTextField) this.srfEmployee.getEditor()
						.getEditorComponent())
						.setSavedSecretValue(String
								.valueOf(this.systemUserEmployee
										.getEmployeeNumber()));

			} else {
				emp = null;
				if (pn.getEmployee() != null) {
					// An employee without a loaded name is fetched again by id. If the fetch
					// fails, the field is set to null, but employeeID still takes the note's id.
					if (pn.getEmployee().getName() == null) {
						try {
							emp = ProxyAppServer.getInstance()
									.getPlantMgr()
									.getEmployeeNameNumberDate(
											pn.getEmployee().getID());
						} catch (Exception e) {
							ExceptionHandler.handle(e);
						}
						this.srfEmployee.setPersistentObject(emp);
					} else {
						this.srfEmployee.setPersistentObject(pn
								.getEmployee());
					}

					employeeID = pn.getEmployee().getID();
				} else
					this.srfEmployee.setPersistentObject(null);
			}

		}

		if (getAccessLevel() == 1){
			if (recordWeight) {
				txtTare.setEnabled(false);
				txtNeto.setEnabled(false);
				txtWeight.setEnabled(false);
				txtGross.setEnabled(false);
				this.cmbContainerType.setEnabled(false);
				this.cmbWeighingCategory.setEnabled(false);
			}
			this.btnNextNote.setEnabled(true);
			this.btnNextScreen.setEnabled(true);
		}
		// Employee entry is optional on bulk forms, and the outscan pool disables the controls
		// altogether.
		if (bulkForm == true && recordEmployee == true) {
			this.srfEmployee.setNotNull(false);
			if (outscanPool) {
				enableControls(false);
			}
		}
		
		// A process business unit missing on the note keeps the current selection instead of
		// clearing it.
		this.cmbBusinessUnit.setSelectedItem(pn.getProcessBU() != null ? pn.getProcessBU() : this.cmbBusinessUnit.getSelectedItem());
		if (hasInternalCalc) {
			this.cmbBusinessUnitInternal.setSelectedItem(pn.getInternalProcessingBU() != null ? pn.getInternalProcessingBU() : this.cmbBusinessUnitInternal.getSelectedItem());
		}
		
		this.deliveryNoteLinesTable.clearTable();
		// Lines are treated as manual for origin 1 or a new note, and as sales order lines for
		// origins 11 to 13.
		this.deliveryNoteLinesTable.setManualPackingNote(this.origin == 1 || this.getMode() == 1);
		this.deliveryNoteLinesTable.setIsSalesOrder(this.origin == 11 || this.origin == 12 || this.origin == 13);
		
		tablePopulated = false;
		if (calledFromGrid == true) {
			afterMapObjectToScreenIfCalledFormGrid(pn);
		}
		showDelVar = ABSSettings.getWorkstationSettings().isDelNoteAllowDeliveryVariations();
		populateOnShowDelVar(pn);
		// The maximum cut-off date is fetched only for direct invoicing of all services. On
		// failure it is logged and left null.
		if (this.hasDirectInvoiceAllServices && this.srfCustomer.getSelectedCustomer() != null) {
			try {
				maxCutOffDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getCustomerMgr()
						.getMaxCutOffDate(this.srfCustomer.getSelectedCustomer().getID()));
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, "Error in getting max cut off date !!!");
				maxCutOffDate = null;
			}
		}
		this.setBusinessUnits(pn.getProcessBU(), pn.getInternalProcessingBU(), pn.getInvoiceBU());
		// The route is shown again after the business units are set, since setting them may have
		// changed the route display.
		displayRoute(route);
		
		if (getMode() == 1) {
			this.srfCustomer.requestFocusInWindow();
		}
	}

}
