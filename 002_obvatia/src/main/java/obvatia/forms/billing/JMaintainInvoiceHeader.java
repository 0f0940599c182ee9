/*
 * Swing form that shows, adds and updates one invoice header together with its invoice lines and
 * remarks. jbInit first calls initialize, which reads server settings and module flags and builds
 * the widgets, then lays them out in a grid and two tabs. mapObjectToScreen fills the fields and
 * picks the mode and which fields can be edited, based on the header's status and on the parent
 * object the form was opened from. Choosing a customer runs actionAfterSelectingCustomer, which
 * runs loadCustomerInfo and the cost center checks. validateObject, mapScreenToObject and then
 * create or store write the screen back and send it to the billing manager. The fields customer,
 * routeStop, routeControl, client, invoiceBU and prevCostCenter carry state between these steps;
 * for example, create consumes and clears the invoiceBU that validateObject chose.
 */
package obvatia.forms.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.customer.DTOCustomerBillIingInfo;
import obvatia.dto.customer.DTODebtor;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.customer.ClusterComboBox;
import obvatia.forms.customer.CostCenterComboBox;
import obvatia.forms.customer.CostCenterGroupComboBox;
import obvatia.forms.customer.EmailStatus;
import obvatia.forms.customer.EmailStatusComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.pwb.JABSClientSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JABSTextArea;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Maintain Invoice Headers.
 * 
 */
public class JMaintainInvoiceHeader extends JABSPresentationObject {

	/**
	 * Labels come from the "MaintainInvoices_Res" bundle, loaded in initialize; res2 holds the
	 * "MaintainClientInvoices_Res" bundle used for the client label.
	 */
	ABSResourceBundle res;
	ABSResourceBundle res2;
	
	private JLabel lblDate;
	private JABSDateField dfDate;

	private JLabel lblDeliveryDate;
	private JABSRedisplayDate dfDeliveryDate;

	private JLabel lblCustomer;
	private JABSCustomerSearchField srfCustomer;

	private JLabel lblRoute;
	private JABSRedisplayField txtRoute;

	private JLabel lblDebtor;
	private JABSRedisplayField txtDebtor;

	private JLabel lblInvoice;
	private JABSRedisplayField txtInvoice;

	private JLabel lblPaymentType;
	private PaymentTypeComboBox cmbPaymentType;

	private JLabel lblStop;
	private JABSRedisplayField txtStop;

	private JLabel lblCluster;
	private ClusterComboBox cmbCluster;
	
	private JLabel lblTotalAmount;
	private JABSRealRedisplayField txtTotalAmount;

	private JLabel lblComment;
	private JABSRedisplayField txtComment;

	private JLabel lblInternalComment;
	private JABSRedisplayField txtInternalComment;

	private JLabel lblCurrency;
	private JABSStringTextField txtCurrency;

	private JLabel lblReference;
	private JABSStringTextField txtReference;
	
	private JLabel lblCostCenter;
	private CostCenterComboBox cmbCostCenter;
	
	private JLabel lblCostCenterGroup;
	protected CostCenterGroupComboBox cmbCostCenterGroup;

	private ABSRBBtnGroup btnInvoiceType;
	
	private JABSCheckBox cbPaidDate;
	private JABSDateField dfPaidDate;
	
	private JABSFaddingLabel titleInvoiceRemark;
	private JABSTextArea txtInvoiceRemark;

	private JABSFaddingLabel titleInternalRemark;
	private JABSTextArea txtInternalRemark;

	private InvoiceLineTable invoiceLineTable;

	/**
	 * Records which kind of parent started an add: 1 invoice header, 2 customer, 3 route control,
	 * 4 customer billing info. getRouteInformation treats 3 differently and looks up the stop
	 * through the route control instead of by date.
	 */
	private int parameterNumber;

	protected Customer customer;
	private RouteStop routeStop;

	private RouteControl routeControl;
	/**
	 * Computed once, when the form is built. It is the reference day for the billing comment
	 * validity window and for the next delivery date lookup.
	 */
	private Date today = new Date(Calendar.getInstance().getTime().getTime()); // new SQLDate

	/**
	 * Attached to the line table model only in mode 1 by mapObjectToScreen, and detached at the
	 * start of create.
	 */
	private MyTableModelListener myTableModelListener = new MyTableModelListener();
	/**
	 * Read from the server in initialize. It decides the layout and whether the cost center
	 * widgets exist at all, because cmbCostCenter is only created when settlement is inactive.
	 */
	protected boolean isSettlementActive;
	protected boolean useLegalNameBillTo = true; 
	protected boolean useLegalNameDelTo = true;
	protected JABSButton btnDefinePeriod;
	protected InvoiceHeaderPeriodDefiningForm dlgDefinePeriod;
	/**
	 * These two flags remember whether the customer and date fields may be edited, so that
	 * enableControlsForInvoicePeriodDlg can re-enable only those after the period dialog has
	 * disabled them.
	 */
	protected boolean allowEditingCustomer = false;
	protected boolean allowEditingDate = false;
	/**
	 * Value 1, 2 or 3 from getDefaultSelectedRBBtnValue, or one set from outside. It is handed to
	 * the period dialog as its initial choice.
	 */
	private int selectedRBBtnValue;
	private boolean calledFromLostCustomer = false;
	private boolean updateRCSettlementStatus = false;
	private boolean bAllowManualInvDate = false;
	/**
	 * Selects the branch of the switch in validateObject (0, 1 or 2). The default of -1 matches no
	 * case, so the debtor's business unit is kept without any prompt.
	 */
	private int manualInvoiceBU = -1;

	protected boolean forPWBClientInvoice;
	protected JLabel lblClient;
	protected JABSClientSearchField srfClient;
	protected Client client;

	/**
	 * Status IDs for the "IN" status type with codes "2", "1" and "3", fetched in initialize. If
	 * that fetch fails they stay 0.
	 */
	private long invoiceSettledID;
	private long invoiceUnsettledID;
	private long invoiceCancelledID;
	private boolean fillCluster;
	private boolean hasInvoicePerActivity;
	/**
	 * Cost center that was on screen when an existing header loaded in mode 2. validateObject
	 * compares the current selection against it to detect a change; when it is null that check is
	 * skipped.
	 */
	private CostCenter prevCostCenter;
	/**
	 * Copy of the header's split level. Level 4 switches the screen from the cost center combo to
	 * the cost center group combo; level 2 also copies the cost center code and description onto
	 * the header.
	 */
	private int splitInvoice;
	private String databaseCode;
	private boolean isRUS;
	private long prevCustomer = -1;
	MyActionListener myActionListener;
	/**
	 * Replaced in validateObject by the business unit the invoice should belong to, passed to
	 * addManualInvoiceHeader in create, and set to null right after that call.
	 */
	private BusinessUnit invoiceBU;
	private JLabel lblOriginalInvoiceDate;
	private JABSRedisplayDate txtOriginalInvoiceDate;
	private boolean invoiceDateAssignmentSystemSetting = false;
	private JLabel lblEmailStatus;
	private EmailStatusComboBox cmbEmailStatus;
	/**
	 * Server setting EDITABLEEMAILSTATUSINV. Only the value 1 makes the email status label and
	 * combo visible.
	 */
	private int settingEditableEmailStatusInv;
	/**
	 * Set only at the end of the add path, which is reached for a route control parent. Elsewhere
	 * it stays -1, so validateObject flags a change whenever the selected status code differs from
	 * -1.
	 */
	private int oldEmailStatus = -1;
	private boolean emailStatusChanged=false;
	/**
	 * Module flag COSTCENTERGROUP. cmbCostCenterGroup and its label are only created when this is
	 * true and settlement is inactive.
	 */
	private boolean hasCostCenterGroup;

	/**
	 * No-arg form: delegates with a null DataEntryFormIC.
	 */
	public JMaintainInvoiceHeader() {
		this(null);
	}
	
	/**
	 * If this invoice header is worked with \ punched for a client
	 * then parameter <code>forPWBClient</code> must be true 
	 * @param forPWBClientInvoice determines whether we are punching invoices for client 
	 */
	public void setForPWBClientInvoice(boolean forPWBClientInvoice) {
		// Switches between customer invoices and client invoices. It shows the client search
		// field, makes it required and tells the line table which kind it is. It relies on widgets
		// built by initialize. Passing false does not undo the customer PWB filter that an earlier
		// call with true set.
		this.forPWBClientInvoice=forPWBClientInvoice;
		invoiceLineTable.setForPWBClientInvoice(forPWBClientInvoice);
		lblClient.setVisible(forPWBClientInvoice);
		srfClient.setVisible(forPWBClientInvoice);
		srfClient.setNotNull(forPWBClientInvoice);
		if(forPWBClientInvoice) {
			// If it is used for client, then we have to filter customers(debtors) related with the client
			srfCustomer.setFilterForPWB(Boolean.TRUE);
		}
		
	}

	/**
	 * Starts from an empty InvoiceHeader, reads the name and manual-date settings, and listens for
	 * customer selection. The form then defaults to customer invoices.
	 */
	public JMaintainInvoiceHeader(DataEntryFormIC dataEntryFormIC) {
		super(dataEntryFormIC);
		setCurrentObject(new InvoiceHeader());

		// These flags decide whether the legal name or the plain name wins when both are made the
		// same, for the delivered-to customer and for the bill-to debtor.
		useLegalNameBillTo = ProxyAppServer.getInstance().getBooleanSettingValue("USELEGALNAMEBILLTO"); 
		useLegalNameDelTo = ProxyAppServer.getInstance().getBooleanSettingValue("USELEGALNAMEDELTO");

		// ALLOWMANUALINVOICEDATE gates whether the date field is actually enabled even where
		// allowEditingDate is true. MANUALINVOICEBUSINESSUNIT feeds manualInvoiceBU.
		bAllowManualInvDate = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWMANUALINVOICEDATE");
		manualInvoiceBU = ProxyAppServer.getInstance().getIntegerSettingValue("MANUALINVOICEBUSINESSUNIT");
		myActionListener = new MyActionListener();
		srfCustomer.addActionListener(myActionListener);

		setForPWBClientInvoice(false);
	}

	/**
	 * The flag is passed unchanged to both updateInvoiceHeader and addManualInvoiceHeader.
	 */
	public void setParameterUpdateRCSettlementStatus(boolean updateRCSettlementStatus) {
		this.updateRCSettlementStatus = updateRCSettlementStatus;
	}

	/**
	 * Shows both consolidation radio buttons; they are only enabled in mode 1. In mode 1 option 0
	 * (include in the consolidated invoice) is preselected. In other modes the selection mirrors
	 * the header's isAddtoConsolidatedInv, and a null header leaves the selection as it was.
	 */
	private void enableConsolidateInv(InvoiceHeader invoiceHeader) {
		btnInvoiceType.getRBButton(0).setVisible(true);
		btnInvoiceType.getRBButton(1).setVisible(true);
		btnInvoiceType.getRBButton(0).setEnabled(getMode() == 1);
		btnInvoiceType.getRBButton(1).setEnabled(getMode() == 1);
		if (getMode() == 1)
			btnInvoiceType.getRBButton(0).setSelected(true);
		else {
			if (invoiceHeader == null) {
				return; 
			}
			if (invoiceHeader.isAddtoConsolidatedInv()) {
				btnInvoiceType.getRBButton(0).setSelected(true);
				btnInvoiceType.getRBButton(1).setSelected(false);
			} else {
				btnInvoiceType.getRBButton(1).setSelected(true);
				btnInvoiceType.getRBButton(0).setSelected(false);
			}
		} 
	}

	/**
	 * Fills the screen from the header and decides the mode for existing headers. It then branches
	 * on the parent object's class to set up an add. The branches for an invoice header, billing
	 * info or customer parent return early, so only the route control path reaches the email
	 * status capture at the end.
	 */
	protected void mapObjectToScreen(PersistentObject po) {
		InvoiceHeader invoiceHeader = (InvoiceHeader) po;
		// A null header leaves every field as it was.
		if (invoiceHeader == null)
			return;

		// Keep the Parameters !!!
		this.customer = invoiceHeader.getCustomer();

		// The consolidation radio buttons start hidden. Only enableConsolidateInv shows them
		// again, and only when the debtor's billing info is consolidated.
		btnInvoiceType.getRBButton(0).setVisible(false);
		btnInvoiceType.getRBButton(1).setVisible(false);

		// The paid date is only offered for document type 3 with a client part of client invoice
		// type 1 whose status is "IN" code "2". actionPaidDateSelected runs before setDate, so the
		// stored paid date, which may be null, overwrites the today default that it fills in.
		if(invoiceHeader.getDocumentType()==3 &&
		   invoiceHeader.getInvoiceHeaderClient()!=null && 
		   invoiceHeader.getInvoiceHeaderClient().getClientInvoiceType()==1 &&
		   invoiceHeader.getStatus()!=null && "2".equals(invoiceHeader.getStatus().getCode()) &&
		   "IN".equals(invoiceHeader.getStatus().getStatusType())) {
			cbPaidDate.setVisible(true);
			dfPaidDate.setVisible(true);
			cbPaidDate.setSelected(invoiceHeader.getInvoiceHeaderClient().getPaidDate()!=null);
			actionPaidDateSelected();
			dfPaidDate.setDate(invoiceHeader.getInvoiceHeaderClient().getPaidDate());
		} else {
			cbPaidDate.setVisible(false);
			dfPaidDate.setVisible(false);
			dfPaidDate.setDate(null);
		}
		
		// For a new header: a table listener keeps the total in step with the lines, the invoice
		// date becomes now, the type becomes 2 and the form counts as changed.
		if (getMode() == 1) {
			invoiceLineTable.getTableModel().addTableModelListener(myTableModelListener);
			invoiceHeader.setInvoiceDate(new Date(System.currentTimeMillis()));
			invoiceHeader.setInvoiceType(2);
			setSomethingChanged(true);
		}
		dfDate.setDate(invoiceHeader.getInvoiceDate());
		// General visibility is set first; the parent-specific checkCustomerForCostCenter calls
		// below then override visibility and enabled states.
		checkVisibilityForCostCenterAndCostCenterGroup(invoiceHeader);

		PersistentObject obj = getParentObject();
		if(obj !=null && obj instanceof Customer) {
			Customer currCustomer =  (Customer)getParentObject();
			checkCustomerForCostCenter(currCustomer, invoiceHeader);
		}
			
		// when loading existing invoice header 
		if(obj !=null && obj instanceof InvoiceHeader) {
			
			Customer customer = invoiceHeader.getCustomer();
			checkCustomerForCostCenter(customer, invoiceHeader);

			// Without a customer both cost center combos are refreshed with -1 instead of a
			// customer ID.
			if (customer==null) {
				if(cmbCostCenter!=null) {
			    	cmbCostCenter.refresh(-1L);
			    	if(hasCostCenterGroup && cmbCostCenterGroup!=null) 
			    		cmbCostCenterGroup.refresh(-1L);
				}
		   } 
 		}
		// The consolidation choice is only offered for invoice type 2 outside settlement, and only
		// when the debtor's billing info marks it as consolidated.
		if (!isSettlementActive && invoiceHeader.getInvoiceType() == 2 && invoiceHeader.getDebtor() != null &&
				invoiceHeader.getDebtor().getCustomerBillingInfo() != null && invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
			enableConsolidateInv(invoiceHeader);	
		}

		// If invoiceHeader exists, determine mode (settled, unsettled, customer active, route control, adjustment)
		if (getMode() != 1) {
			// An unsettled invoice whose route control has pocket PC status 1 is treated as
			// inquiry only.
			boolean bInquiry = invoiceHeader.getStatus().getID() == invoiceUnsettledID && invoiceHeader.getRouteControl() != null && invoiceHeader.getRouteControl().getPocketPCStatus() == 1;
			// An existing invoice is editable only if it is not settled, not cancelled, not of
			// type 7, not inquiry-only, and its customer is missing or active or the form was
			// opened for a lost customer. Editable means mode 2 at access level 0, otherwise mode
			// 3. A settled invoice always gets mode 3.
			if (invoiceHeader.getStatus().getID() != invoiceSettledID && (invoiceHeader.getCustomer() == null || invoiceHeader.getCustomer().isActive() || calledFromLostCustomer) && invoiceHeader.getStatus().getID() != invoiceCancelledID && 
					invoiceHeader.getInvoiceType() != 7 && !bInquiry) { 
				if (getAccessLevel() == 0)
					setMode(2);
				else
					setMode(3);
			} else {
				setMode(3);
			}
		}
		
		if(forPWBClientInvoice)
			srfClient.setDateForClientActiveness(invoiceHeader.getInvoiceDate());

		// deliveryDate is view only and taken from the route control
		if(isSettlementActive) {
			// With settlement active, the view-only delivery date is the route control's driving
			// date, or empty when there is no route control.
			dfDeliveryDate.setDate((invoiceHeader.getRouteControl()==null)?null:invoiceHeader.getRouteControl().getDrivingDate()); 
		}

		// A new invoice has no number yet: it shows blank under settlement and "0" otherwise.
		if (getMode() == 1)
			txtInvoice.setText(isSettlementActive ? "" : "0");
		else
			txtInvoice.setText(String.valueOf(invoiceHeader.getInvoiceNumber()));

		if (invoiceHeader.getCustomer() != null)
			srfCustomer.setPersistentObject(invoiceHeader.getCustomer());
		
		// When a client invoice is added, a fresh InvoiceHeaderClient is attached before the
		// client field is read from it. The client can be chosen only in mode 1.
		if(forPWBClientInvoice) {
			// When adding new invoice header...
			if(getMode() == 1)
				invoiceHeader.setInvoiceHeaderClient(new InvoiceHeaderClient());
			if(invoiceHeader.getInvoiceHeaderClient()!=null)
				srfClient.setPersistentObject(invoiceHeader.getInvoiceHeaderClient().getClient());
			srfClient.setEnabled(getMode() == 1);
		}
		
		// The combo index is the collection type minus 1, so collection type 1 selects the first
		// entry. The payment type can only be changed while adding.
		cmbPaymentType.setSelectedIndex(invoiceHeader.getRealCollectionType() - 1);
		cmbPaymentType.setEnabled(getMode() == 1);

		routeStop = invoiceHeader.getRouteStop();
		if (routeStop != null && routeStop.getRoute() != null) {
			Route route = routeStop.getRoute();
			txtRoute.setText(String.valueOf(route.getRouteNumber()), route.getDescription());
		} else
			txtRoute.setText("", "");

		if (routeStop != null)
			txtStop.setText(String.valueOf(routeStop.getStopNumber()));
		else
			txtStop.setText("");

		if (invoiceHeader.getDebtor() != null) {
			txtDebtor.setText(String.valueOf(invoiceHeader.getDebtor().getNumber()),invoiceHeader.getDebtor().getLegalName());

			// The cluster list is loaded for the current customer's debtor, not the header's
			// debtor. On existing invoices it is shown but locked.
			if (hasInvoicePerActivity && !isSettlementActive && fillCluster && getMode() != 1) {
				cmbCluster.refreshForCustomersPerCluster(this.customer.getDebtor().getID());
				cmbCluster.setSelectedItem(invoiceHeader.getCluster());
				cmbCluster.setEnabled(false);
			}

		} else {
			txtDebtor.setText("", "");
			cmbCluster.clearField();
		}

		if (invoiceHeader.getCurrency() != null)
			setFractionDigits(invoiceHeader.getCurrency());

		// In modes 1 and 4 the define-period button hides only under settlement or for a lost
		// customer. Otherwise it also hides for invoice types 1, 4 and 6. When visible it is
		// usable only at access level 0.
		if (getMode() == 1|| getMode() == 4) {
			btnDefinePeriod.setVisible(!isSettlementActive && !calledFromLostCustomer);
		} else {
			boolean isGenerated = (invoiceHeader.getInvoiceType() == 1 || invoiceHeader.getInvoiceType() == 4 || invoiceHeader.getInvoiceType() == 6);
			btnDefinePeriod.setVisible(!isSettlementActive && !isGenerated && !calledFromLostCustomer);
		}
		if (btnDefinePeriod.isVisible())
			btnDefinePeriod.setEnabled(getAccessLevel() == 0);

		txtTotalAmount.setValue(invoiceHeader.getPayThisAmount());

		invoiceLineTable.populate(invoiceHeader);
		// Invoice type 8 cannot receive new lines.
		if(invoiceHeader.getInvoiceType() == 8){
			invoiceLineTable.setEnabledAddButton(false);
		}

		// The same invoice comment feeds both the one-line field and the remark area. The remark
		// areas lock once the status code is "2".
		txtComment.setText(invoiceHeader.getInvoiceComments()); // When adding this is defaulted from Customer Billing Comment

		txtInvoiceRemark.setText(invoiceHeader.getInvoiceComments()); // When adding this is defaulted from Customer Billing Comment
		txtInvoiceRemark.setEnabled(!"2".equals(invoiceHeader.getStatus().getCode()));
						
		// Enable or disable internal remark field when invoice status is settled 
		txtInternalRemark.setEnabled(!"2".equals(invoiceHeader.getStatus().getCode()));
		// Read internal remark if it exists
		if(invoiceHeader.getInternalRemark()!=null) {
			txtInternalRemark.setText(invoiceHeader.getInternalRemark());
			txtInternalComment.setText(invoiceHeader.getInternalRemark());
		} else {
			txtInternalRemark.setText(""); // When adding this is not defaulted from Customer Billing Comment
			txtInternalComment.setText(""); // When adding this is not defaulted from Customer Billing Comment
		}

		if (invoiceHeader.getCurrency() != null)
			txtCurrency.setText(invoiceHeader.getCurrency().getCode());
		txtCurrency.setEnabled(false);
		lblComment.setVisible(true);
		txtComment.setVisible(true);
		// The comment field is editable unless the mode is 3 or the invoice is settled.
		txtComment.setEnabled(getMode() != 3 && invoiceHeader.getStatus().getID() != invoiceSettledID);

		// The reference field exists only for the RUS database, since initialize creates it only
		// then.
		if (isRUS && invoiceHeader.getReference() != null) {
			txtReference.setText(invoiceHeader.getReference().toString());
		}
		if (invoiceHeader.getOriginalInvoiceDate()!=null) {
			txtOriginalInvoiceDate.setText(String.valueOf(invoiceHeader.getOriginalInvoiceDate()));
		} else {
			txtOriginalInvoiceDate.setText("");
		}
		// For an existing invoice, the date counts as editable only at an access level other than
		// 1, outside mode 3, with a parent that is not a route control, and not for a lost
		// customer. Even then, ALLOWMANUALINVOICEDATE decides whether the field is enabled.
		if (getMode()!=1) {
			if (getAccessLevel() != 1 && getMode() != 3 && getParentObject()!=null && getParentObject().getClass()!=RouteControl.class && !calledFromLostCustomer) {
				allowEditingDate = true;
				dfDate.setEnabled(bAllowManualInvDate);
			} else {
				allowEditingDate = false;
				dfDate.setEnabled(false);
			}
			// The customer of an existing invoice can never be changed here; allowEditingCustomer
			// only records whether controls may be re-enabled later.
			allowEditingCustomer = !calledFromLostCustomer;
			srfCustomer.setEnabled(false);
			
			// The email status combo only appears when EDITABLEEMAILSTATUSINV is 1.
			if(settingEditableEmailStatusInv != 1) {
				lblEmailStatus.setVisible(false);
				cmbEmailStatus.setVisible(false);
			} else {
				lblEmailStatus.setVisible(true);
				cmbEmailStatus.setVisible(true);
				// For client invoices the combo is enabled only when email status is below 2, the
				// client or its invoice contact has a positive send-invoice-by value, and an
				// invoice number above 0 exists. Otherwise its enabled state is left unchanged.
				if (forPWBClientInvoice) {
					// Client invoices
					Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
					ClientContactPerson clientContactPerson=null;
					try {
						// Get contact person of type: Invoice
						clientContactPerson = ProxyAppServer.getInstance().getPWBMgr().getContactPersonForType(client.getID());
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
					// Block for re-sending invoice through email after the invoice is sent successfully once
					if (invoiceHeader.getEmailStatus() < 2 
							&& (client.getBillingInfo().getSendInvoiceBy() > 0 || (clientContactPerson!=null && clientContactPerson.getSendInvoiceBy() > 0))
							&& invoiceHeader.getInvoiceNumber()>0) {// 0 is the default Invoice Number
						cmbEmailStatus.setEnabled(true);
					}
				} else {
					// Customer invoices
					int sendInvoiceBy = -1;
					if(invoiceHeader.getCustomer()!=null) {
						try {
							sendInvoiceBy = ProxyAppServer.getInstance().getCustomerMgr().getSendInvoiceByFromCustomerID(invoiceHeader.getCustomer().getID());
						} catch (Exception e) {
							ExceptionHandler.handle(e);
						}
					} 
					// only for send invoice by type E, can change the email status for re-sending invoice 
					if (sendInvoiceBy==2 && invoiceHeader.getEmailStatus()!=2 && getMode()==3 && getAccessLevel()==0)
						cmbEmailStatus.setEnabled(true);
					else
						cmbEmailStatus.setEnabled(false);
				}
			// refresh email status for maintain invoice header
			cmbEmailStatus.refreshCmbEmailStatusForMaintainInvoiceHeader(invoiceHeader.getEmailStatus());	
			}
		} else { // add new invoice
			// Add path: without a parent object nothing more is set up.
			if (getParentObject() == null)
				return;

			// Adding from the invoice header list: the customer search is limited to the invoiced
			// and default business units, and route, debtor and stop are cleared, so the user must
			// pick a customer first.
			if (getParentObject().getClass() == InvoiceHeader.class) {
				parameterNumber = 1; // Invoice Header
				srfCustomer.setFilterForInvoicedBU(true);
				srfCustomer.setFilterForDefaultBU(true);
				allowEditingDate = true;
				dfDate.setEnabled(bAllowManualInvDate);
				allowEditingCustomer = true;
				srfCustomer.setEnabled(true);
				if(this.customer == null && srfCustomer.getSelectedCustomer() != null  && getMode() !=4 && getMode() !=1) {
					actionAfterSelectingCustomer();
				}
				System.out.println("-");
				srfCustomer.clearField();
				txtRoute.setText("");
				txtDebtor.setText("");
				txtStop.setText("");
				return;
			} else if (getParentObject().getClass() == CustomerBillingInfo.class) {
				parameterNumber = 4; // Customer Billing Info
				CustomerBillingInfo cbi = (CustomerBillingInfo) getParentObject();
				this.customer = cbi.getCustomer();
				Customer debtor = new Customer(cbi.getID());
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("debtorID", 1, Long.valueOf(debtor.getID()), 9);
				srfCustomer.setAdditionalSelectionCriteria(sc);
				srfCustomer.setPersistentObject(this.customer);	
				loadCustomerInfo();  

				/** Get DebtorInfo */
				try {
					ArrayList custInfo = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfoForCFD(debtor.getID());
					if (custInfo != null) {
						debtor = (Customer) custInfo.get(0);
						txtDebtor.setText(String.valueOf(debtor.getNumber()),debtor.getName());
					}
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}

				allowEditingDate = true;
				dfDate.setEnabled(bAllowManualInvDate); 
				allowEditingCustomer = true;
				srfCustomer.setEnabled(true);
				return;
			} else if (getParentObject().getClass() == Customer.class) {
				parameterNumber = 2; // Customer
				this.customer = (Customer) getParentObject();
				srfCustomer.setPersistentObject(this.customer);
				loadCustomerInfo();
				if(forPWBClientInvoice)
					srfClient.setCustomerToFilterFor(this.customer);
				allowEditingDate = true;
				dfDate.setEnabled(bAllowManualInvDate);
				allowEditingCustomer = false;
				srfCustomer.setEnabled(false);
				
				if (!isSettlementActive && getMode() == 1 && this.customer.getDebtor() != null && this.customer.getDebtor().getCustomerBillingInfo() != null
						&& this.customer.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
					enableConsolidateInv(invoiceHeader);	
				}
				if (getMode() == 1) {
					try {
							try {
								txtCurrency.setText(ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(customer.getDebtor().getID()).getCode());
							} catch (Exception e1) {
							}
						} finally {						
						}
				}
				return;
			} else if (getParentObject().getClass() == RouteControl.class) {
				parameterNumber = 3; // RouteControl
				routeControl = (RouteControl) getParentObject();
				if (routeControl == null)
					routeControl = new RouteControl();
				dfDate.setDate(routeControl.getDrivingDate());
				dfDeliveryDate.setDate(routeControl.getDrivingDate());
				allowEditingDate = false;
				dfDate.setEnabled(false);
				allowEditingCustomer = true;
				srfCustomer.setEnabled(true);
				if(this.customer == null && srfCustomer.getSelectedCustomer() != null) {
					actionAfterSelectingCustomer();
				}

				Route route = (Route) routeControl.getRoute();
				if (route != null) {
					txtRoute.setText(String.valueOf(route.getRouteNumber()),route.getDescription());
				} else
					txtRoute.setText("", "");
			}
			// Remembers the email status on screen so validateObject can tell whether the user
			// changed it.
			oldEmailStatus = invoiceHeader.getEmailStatus();
		}
	}

	/**
	 * Copies the screen into the header. Nothing is written until a customer is known. Fields that
	 * only matter for new invoices, such as route data, lines, currency and document type, are
	 * written only in mode 1.
	 */
	protected void mapScreenToObject(PersistentObject po) {
		InvoiceHeader invoiceHeader = (InvoiceHeader) po;
		if (invoiceHeader == null || customer == null)
			return;

		// Same paid-date condition as in mapObjectToScreen: the paid date is copied to the client
		// part, and the mode switches to 2.
		if(invoiceHeader.getDocumentType()==3 &&
				   invoiceHeader.getInvoiceHeaderClient()!=null && 
				   invoiceHeader.getInvoiceHeaderClient().getClientInvoiceType()==1 &&
				   invoiceHeader.getStatus()!=null && "2".equals(invoiceHeader.getStatus().getCode()) &&
				   "IN".equals(invoiceHeader.getStatus().getStatusType())) {
					invoiceHeader.getInvoiceHeaderClient().setPaidDate(dfPaidDate.getSQLDate());
					setMode(2);
			}
		
		// Under settlement the collection type is the combo index plus 1. Otherwise it always
		// follows the customer's payment method.
		if (isSettlementActive)
			invoiceHeader.setRealCollectionType(cmbPaymentType.getSelectedIndex() + 1);
		else
			invoiceHeader.setRealCollectionType(customer.getPaymentMethod());
		invoiceHeader.setInvoiceDate(dfDate.getSQLDate());

		/** Set Cost Center */
		if(!isSettlementActive) {
			// Split level 4 stores the selected cost center group and its code and description as
			// split-up data. Other levels store the cost center, and level 2 also copies its code
			// and description. An empty selection leaves the header unchanged.
			if(invoiceHeader.getSplitLevel() != 4){
				CostCenter costCenter = (CostCenter) cmbCostCenter.getSelectedItem();
				if(costCenter != null) {
					invoiceHeader.setCostCenter((CostCenter) cmbCostCenter.getSelectedItem());
					if(invoiceHeader.getSplitLevel() == 2) {
						invoiceHeader.setSplitUpCode(costCenter.getCode());
						invoiceHeader.setSplitUpDesc(costCenter.getDescription());
						invoiceHeader.setSplitLevel((byte)2);
					}
					
				}
			} else {

				CostCenterGroup costCenterGroup = (CostCenterGroup) cmbCostCenterGroup.getSelectedItem();
				if(costCenterGroup != null) {
					invoiceHeader.setCostCenterGroup(costCenterGroup); 
					invoiceHeader.setSplitUpCode(costCenterGroup.getCode());
					invoiceHeader.setSplitUpDesc(costCenterGroup.getDescription());
					invoiceHeader.setSplitLevel((byte)4);
				}
			}
		}
		
		invoiceHeader.setCustomer(customer);

		invoiceHeader.setInvoiceComments(txtInvoiceRemark.getText());
		invoiceHeader.setInternalRemark(txtInternalRemark.getText());

		// Email status is written only while its combo is visible and has a selection.
		if(cmbEmailStatus.isVisible() && cmbEmailStatus.getSelectedItem()!=null) {
			invoiceHeader.setEmailStatus((byte)EmailStatus.getEmailStatusCodeFromDescription((String)cmbEmailStatus.getSelectedItem()));
		}
		
		// Everything below applies only when adding.
		if (getMode() != 1)
			return;

		// The customer's split setting overrides whatever split level the header had.
		invoiceHeader.setSplitLevel(customer.getSplitInvoices());
		if(forPWBClientInvoice){
			if(invoiceHeader.getInvoiceHeaderClient() == null) {
				invoiceHeader.setInvoiceHeaderClient(new InvoiceHeaderClient(invoiceHeader.getID()));
			}
			invoiceHeader.getInvoiceHeaderClient().setClient(client);
		}
		
		// Under settlement the invoice is tied to the route control and stop found for the
		// customer. A Stop object is built only when a route stop exists. Outside settlement both
		// links are cleared.
		if (isSettlementActive) {
			invoiceHeader.setRealCollectionType(cmbPaymentType.getSelectedIndex() + 1);
			invoiceHeader.setRouteControl(routeControl);
			invoiceHeader.setRouteStop(routeStop);
			if (routeStop != null) {
				Stop stop = new Stop();
				stop.setStopNumber(routeStop.getStopNumber());
				stop.setRouteControl(routeControl);
				stop.setRouteStop(routeStop);
				stop.setCustomer(customer);
				invoiceHeader.setStop(stop);
			}
		} else {
			invoiceHeader.setRealCollectionType(customer.getPaymentMethod());
			invoiceHeader.setRouteControl(null);
			invoiceHeader.setRouteStop(null);
		}

		// A new manual invoice always gets document type 1, takes its lines from the table and
		// uses the customer's currency.
		invoiceHeader.setDocumentType((byte) 1);
		invoiceHeader.setInvoiceLines(invoiceLineTable.getTableModel().getDataArray());
		invoiceHeader.setCurrency(customer.getCurrency());

		// The consolidation flag is written only when the radio buttons are shown; option 0 means
		// include in the consolidated invoice.
		if(btnInvoiceType.getRBButton(0).isVisible())
			invoiceHeader.setAddtoConsolidatedInv((btnInvoiceType.getSelectedValue() == 0));

		// The chosen cluster is stored on the customer object, not on the header.
		if(hasInvoicePerActivity && !isSettlementActive && fillCluster) {
			invoiceHeader.getCustomer().setInvoiceCluster((Cluster)cmbCluster.getSelectedItem());
		} else if(!isSettlementActive) {
		}
	} 

	/**
	 * Fetches the header with its detail and fills its DTO fields before returning it.
	 */
	public PersistentObject load(long id) throws Exception {
		InvoiceHeader po = (InvoiceHeader) ProxyAppServer.getInstance().getBillingMgr().getInvoiceHeader(id); // Load it (Detail grid)
		po = setDTOObjects(po);
		return po;
	}

	/**
	 * Sends the current object with the route-control settlement flag, then rebuilds the DTO
	 * fields on the same object.
	 */
	public void store() throws Exception {
		InvoiceHeader invoiceHeader = (InvoiceHeader) getCurrentObject();

		ProxyAppServer.getInstance().getBillingMgr().updateInvoiceHeader(invoiceHeader, updateRCSettlementStatus);
		setDTOObjects(invoiceHeader);
	}

	/**
	 * Adds a new manual invoice. The total listener is detached first, then the user is asked
	 * about special charges and a minimum-amount line, the server adds the header, and the
	 * settlement view is refreshed.
	 */
	public void create() throws Exception {
		InvoiceHeader invoiceHeader;
		invoiceLineTable.getTableModel().removeTableModelListener(myTableModelListener);
		invoiceHeader = (InvoiceHeader) getCurrentObject();

		setDTOObjects(invoiceHeader);

		// Whether the plant defines invoice line type 17 feeds createMinInvAmount. Whether it
		// defines type 16 decides if the special-charge question is asked.
		boolean createMinInvAmount = ProxyAppServer.getInstance().getBillingMgr().isInvoiceLineTypeDefinedForPlant(17);
		boolean isSpecialChargeInvLineDefinedPerPlant = ProxyAppServer.getInstance().getBillingMgr().isInvoiceLineTypeDefinedForPlant(16);
		boolean createSpecialCharge=false;
		// no special charges for pwb invoices
		if(!forPWBClientInvoice && isSpecialChargeInvLineDefinedPerPlant) {
			// A cost center with its own special charges triggers one question, and only if its
			// charge list is not empty. Otherwise the customer's special charges decide.
			if(invoiceHeader.getCostCenter()!= null && invoiceHeader.getCostCenter().isSpecificSpecialCharge()) {
				ArrayList specialCharges = ProxyAppServer.getInstance().getCustomerMgr().getCostCenterSpecialCharges(invoiceHeader.getCostCenter().getID());
				for(Iterator it = specialCharges.iterator(); it.hasNext();) {
					createSpecialCharge = createSpecialChargesLineCC(this);
					break;
				}
			} else {
				createSpecialCharge = JMaintainInvoiceHeader.createSpecialChargesLine(this, customer);
			}
		}
		// Sums the line amounts and, for customer invoices, attaches each line's special charge
		// collection. Because of the && short circuit, the minimum-amount dialog is skipped when
		// the plant flag is false.
		if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() > 0) {
			double totalAmount = 0.0;
			for (Iterator<InvoiceLine> it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
				InvoiceLine invoiceLine = (InvoiceLine) it.next();
				totalAmount = totalAmount + invoiceLine.getAmount();
				// no special charges for pwb invoices
				if(!forPWBClientInvoice)
					invoiceLine.setAllSpecialCharges(ProxyAppServer.getInstance().getBillingMgr().getSpecialChargeCollection(invoiceLine));
			}

			createMinInvAmount = createMinInvAmount && createMinimumInvoiceAmountLine(invoiceHeader, totalAmount);
		}

		ArrayList idAndMsg = new ArrayList();
		// A known business unit selects the overload that takes it. Clearing it afterwards means a
		// later add uses the other overload unless validateObject sets it again.
		if (invoiceBU != null) {
			idAndMsg = ProxyAppServer.getInstance().getBillingMgr().addManualInvoiceHeader(invoiceHeader, createMinInvAmount, createSpecialCharge, updateRCSettlementStatus, invoiceBU);
			invoiceBU = null;
		} else
			idAndMsg = ProxyAppServer.getInstance().getBillingMgr().addManualInvoiceHeader(invoiceHeader, createMinInvAmount, createSpecialCharge, updateRCSettlementStatus);
		// Element 0 of the result is the new ID as a Long. A non-null element 1 is a message shown
		// with the not-linked warning.
		long id = ((Long) idAndMsg.get(0)).longValue();
		invoiceHeader.setID(id);

		if (idAndMsg.get(1) != null) {
			JOptionPane.showMessageDialog(this, res.getString("msgInvNotLinked") + "\n" + (String)idAndMsg.get(1), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
		}

		// Refresh amounts in Route Control's settlement panel
		refreshSettlement();
	}

	/**
	 * Only reaches the route control screen when this form sits in a MaintainInvoiceHeaderDialog
	 * whose table panel's parent is a JRouteControl.
	 */
	public void refreshSettlement() {
		DataEntryFormIC defIC = getParentDataEntryForm();
		if (defIC instanceof MaintainInvoiceHeaderDialog) {
			JABSPresentationObject parentPresObj = ((MaintainInvoiceHeaderDialog) defIC).getTablePanel().getParentPresentationObject();
			if (parentPresObj instanceof JRouteControl)
				((JRouteControl) parentPresObj).refreshComputedFields();
		}
	}


	/**
	 * Returns true only when the customer has at least one special charge and the user answers
	 * yes. A null customer or an empty list returns false without a dialog.
	 */
	public static boolean createSpecialChargesLine(JPanel parentPanel,
			Customer customer) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
		if (customer != null && customer.getAllSpecialCharges() != null && customer.getAllSpecialCharges().size()>=1) {
			int iAnswer = JOptionPane.showConfirmDialog(parentPanel, res.getString("msgDo_you_want_the2"), res.getString("msgQuestion1"), JOptionPane.YES_NO_OPTION);
			if (iAnswer == JOptionPane.YES_OPTION)
				return true;
		}
		return false;
	}
	
	/**
	 * Asks the special-charge question unconditionally and returns true only for yes.
	 */
	public static boolean createSpecialChargesLineCC(JPanel parentPanel) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
		
		int iAnswer = JOptionPane.showConfirmDialog(parentPanel, res.getString("msgDo_you_want_the2"), res.getString("msgQuestion1"), JOptionPane.YES_NO_OPTION);
		if (iAnswer == JOptionPane.YES_OPTION)
			return true;
		return false;
	}

	/**
	 * Removal does nothing in this form.
	 */
	public void remove() {
	}

	/**
	 * The customer's minimum for this header is used unless a client invoice has an invoice
	 * category, in which case the minimum comes from that category. The total is only checked for
	 * sign: a negative total or a minimum of 0 or less returns false without asking. A total of
	 * 500 with a minimum of 100 still prompts.
	 */
	private boolean createMinimumInvoiceAmountLine(InvoiceHeader invoiceHeader, double totalAmount) throws Exception {
		double minInv = customer.getMinimumInvoiceAmount(invoiceHeader);
		
		// Minimum invoice amount for pwb invoice
		if(forPWBClientInvoice && client.getBillingInfo().getInvoiceCategory() !=null) {
			Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
			minInv = client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
		}
		
		if (totalAmount < 0.0 || minInv <= 0.0) { 
			return false;
		}
		int iAnswer = JOptionPane.showConfirmDialog(this, res.getString("msgDo_you_want_the3"), res.getString("msgQuestion1"), JOptionPane.YES_NO_OPTION);
		if (iAnswer == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}

	/**
	 * Ticking the box enables the date and defaults it to today; unticking disables and clears it.
	 */
	private void actionPaidDateSelected() {
		dfPaidDate.setEnabled(cbPaidDate.isSelected());
		dfPaidDate.setDate(cbPaidDate.isSelected() ? new Date(System.currentTimeMillis()) : null);
	}
	
	/**
	 * Reads settings and builds widgets. Each server lookup has its own try, so a failure leaves
	 * only that value at its default, for example false or -1.
	 */
	protected void initialize() {
		res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
		isSettlementActive = ProxyAppServer.getInstance().isSettlementActive();
		try {
			invoiceSettledID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("IN","2",Locale.getDefault());
			invoiceUnsettledID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("IN","1",Locale.getDefault());
			invoiceCancelledID =ProxyAppServer.getInstance().getAppServerMgr().getStatusID("IN","3",Locale.getDefault());
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e,"Cannot get Statuses!");
		}
		fillCluster = false;
		try {
			fillCluster = ProxyAppServer.getInstance().getBooleanSettingValue("FILLCLUSTER");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		try {
			hasInvoicePerActivity = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"INVOICEPERACTIVITY");
		} catch(Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "Cannot check module INVOICEPERACTIVITY");
			hasInvoicePerActivity = false;
		}
		try{
			databaseCode=ProxyAppServer.getInstance().getDatabaseCode();
		} catch(Exception e){
			databaseCode=null;
			ExceptionHandler.handle(e);
		}
		// String.equalsIgnoreCase returns false for null, so a failed database-code lookup means
		// not RUS.
		isRUS = CustomerCode.RUS.getCode().equalsIgnoreCase(databaseCode);
		invoiceDateAssignmentSystemSetting = false;
		try {
			invoiceDateAssignmentSystemSetting = ProxyAppServer.getInstance().getIntegerSettingValue("INVOICEDATEASSIGNMENT") == 1;
		} catch(Exception e){
			ExceptionHandler.handle(e);
		}
		settingEditableEmailStatusInv = -1;
		try {
			settingEditableEmailStatusInv = ProxyAppServer.getInstance().getIntegerSettingValue("EDITABLEEMAILSTATUSINV");
		} catch(Exception e){
			ExceptionHandler.handle(e);
		}
		hasCostCenterGroup = false;
		try {
			hasCostCenterGroup = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"COSTCENTERGROUP");
		} catch(Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "Cannot check module COSTCENTERGROUP");
			hasCostCenterGroup = false;
		}
		lblDate = new JLabel();
		lblDate.setText(res.getString("lblDate_Text1")); 
		dfDate = new JABSDateField();
		lblDate.setLabelFor(dfDate);
		dfDate.setNotNull(true);
		res2 = ABSResourceBundle.getBundle("MaintainClientInvoices_Res");
		lblClient = new JLabel();
		lblClient.setText(res2.getString("lblClient"));
		srfClient = new JABSClientSearchField();
		// Picking a client reloads it with its invoice category.
		srfClient.addActionListener(new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				actionAfterSelectingClient();				
			}
		});
		srfClient.setNotNull(true);
		srfClient.getAccessibleContext().setAccessibleName(lblClient.getText());
		srfClient.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfClient.setFilterForActive(false);
		srfClient.setChangeColorWhenInactive(true);
		
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text1")); 
		// Every customer placed in the search field has its name and legal name made equal, the
		// legal name winning when USELEGALNAMEDELTO is set. This changes the customer object that
		// was passed in.
		srfCustomer = new JABSCustomerSearchField() {
			public void setPersistentObject(PersistentObject po) {
				Customer cust = (Customer) po;
				if (cust != null) {
					if (useLegalNameDelTo) {
						cust.setName(cust.getLegalName());
					} else {
						cust.setLegalName(cust.getName());
					}
				}
				super.setPersistentObject(po);
			}
		};
		srfCustomer.setNotNull(true);
		srfCustomer.getAccessibleContext().setAccessibleName(lblCustomer.getText());
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCustomer.setLabelFor(srfCustomer);

		lblDebtor = new JLabel();
		lblDebtor.setText(res.getString("lblDebtor_Text")); 
		txtDebtor = new JABSRedisplayField();
		txtDebtor.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDebtor.setLabelFor(txtDebtor);

		lblInvoice = new JLabel();
		lblInvoice.setText(res.getString("lblInvoice_Text1")); 
		txtInvoice = new JABSRedisplayField();
		txtInvoice.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblInvoice.setLabelFor(txtInvoice);

		lblDeliveryDate = new JLabel();
		lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
		dfDeliveryDate = new JABSRedisplayDate(4);
		lblDeliveryDate.setLabelFor(dfDeliveryDate);
		dfDeliveryDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);

		lblRoute = new JLabel();
		lblRoute.setText(res.getString("lblRoute_Text")); 
		txtRoute = new JABSRedisplayField();
		txtRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblRoute.setLabelFor(txtRoute);

		lblPaymentType = new JLabel();
		lblPaymentType.setText(res.getString("lblPaymentType_Text")); 
		cmbPaymentType = new PaymentTypeComboBox();
		cmbPaymentType.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblPaymentType.setLabelFor(cmbPaymentType);

		lblStop = new JLabel();
		lblStop.setText(res.getString("lblStop_Text")); 
		txtStop = new JABSRedisplayField();
		txtStop.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblStop.setLabelFor(txtStop); 

		lblCluster = new JLabel();
		lblCluster.setText(res.getString("lblCluster_Text")); 
		cmbCluster = ClusterComboBox.createComboBox();
		cmbCluster.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbCluster.setToolTipText(res.getString("lblCluster_Text"));
		cmbCluster.setNotNullText(res.getString("lblCluster_Text")); 

		lblTotalAmount = new JLabel();
		lblTotalAmount.setText(res.getString("lblTotalAmount_Text")); 
		txtTotalAmount = new JABSRealRedisplayField(14, 4);
		txtTotalAmount.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblTotalAmount.setLabelFor(txtTotalAmount);

		lblComment = new JLabel();
		lblComment.setText(res.getString("txtComment")); 
		txtComment = new JABSRedisplayField();
		lblComment.setLabelFor(txtComment);

		lblInternalComment = new JLabel();
		lblInternalComment.setText(res.getString("txtInternalComment")); 
		txtInternalComment = new JABSRedisplayField();
		lblInternalComment.setLabelFor(txtInternalComment);

		lblCurrency = new JLabel();
		lblCurrency.setText(res.getString("lblCurrency")); 
		txtCurrency = new JABSStringTextField();
		txtCurrency.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

		// Reference widgets exist only for RUS, and jbInit adds them only then.
		if (isRUS) {
			lblReference = new JLabel();
			lblReference.setText(res.getString("lblReference")); 
			txtReference = new JABSStringTextField();
			txtReference.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtReference.setEditable(false);
		}

		invoiceLineTable = new InvoiceLineTable(this, 47);
		invoiceLineTable.setPreferredSize(ABSGridBagPanel.HUGE_5_FIELD);

		btnDefinePeriod = new JABSButton(res.getString("btnDefinePeriod")); 
		btnDefinePeriod.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openDefinePeriodDlg();
			}
		});

		btnInvoiceType = (new InvoiceTypeBtnGroupModel()).createABSRBBtnGroup();
		// Cost center widgets exist only outside settlement. Each selection change is forwarded to
		// the line table.
		if (!isSettlementActive) {
			lblCostCenter = new JLabel();
			lblCostCenter.setText(res.getString("lblCost_Center"));
			cmbCostCenter = CostCenterComboBox.createComboBox();
			cmbCostCenter.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			cmbCostCenter.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if(invoiceLineTable != null) {
						invoiceLineTable.setCostCenter((CostCenter) cmbCostCenter.getSelectedItem());
					}					
				}
			});
			
			lblCostCenter.setLabelFor(cmbCostCenter);
			cmbCostCenter.setOptimiseCombo(false);
		}
		// The group combo needs both inactive settlement and the COSTCENTERGROUP module. Its
		// selection is forwarded to the line table like the cost center.
		if (!isSettlementActive && hasCostCenterGroup) {
			lblCostCenterGroup  = new JLabel();
			lblCostCenterGroup.setText(res.getString("lblCost_Center_Group"));
			cmbCostCenterGroup = CostCenterGroupComboBox.createComboBox();
			cmbCostCenterGroup.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			lblCostCenterGroup.setLabelFor(cmbCostCenterGroup);
			cmbCostCenterGroup.setOptimiseCombo(false);
			cmbCostCenterGroup.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if(invoiceLineTable != null) {						
						invoiceLineTable.setCostCenterGroup((CostCenterGroup) cmbCostCenterGroup.getSelectedItem());
					}					
				}
			});
		}
		dfPaidDate = new JABSDateField();
		cbPaidDate = new JABSCheckBox(res.getString("lblPaidDate"));
		cbPaidDate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionPaidDateSelected();
			}
		});
		
		titleInvoiceRemark = new JABSFaddingLabel();
		titleInvoiceRemark.setText(res.getString("titleInvoiceRemark_Text"));
		txtInvoiceRemark = new JABSTextArea();
		// Both remark areas take at most 300 characters.
		txtInvoiceRemark.setPreferredSize(new Dimension(1000, 150));
		txtInvoiceRemark.setNoOfChars(300);
		
		titleInternalRemark = new JABSFaddingLabel();
		titleInternalRemark.setText(res.getString("titleInternalRemark_Text"));
		txtInternalRemark = new JABSTextArea();
		txtInternalRemark.setPreferredSize(new Dimension(1000, 150));
		txtInternalRemark.setNoOfChars(300);
		
		// A placeholder business unit that validateObject replaces for new invoices.
		invoiceBU = new BusinessUnit();
		lblOriginalInvoiceDate = new JLabel();
		lblOriginalInvoiceDate.setText(res.getString("lblOriginalInvoiceDate"));
		txtOriginalInvoiceDate = new JABSRedisplayDate(3);
		txtOriginalInvoiceDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblOriginalInvoiceDate.setLabelFor(txtOriginalInvoiceDate);

		// email status
		lblEmailStatus = new JLabel();
		lblEmailStatus.setText(res.getString("Email_Status"));
		cmbEmailStatus = EmailStatusComboBox.createEmailStatusComboBox();
		cmbEmailStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbEmailStatus.setNotNull(true);
		cmbEmailStatus.setVisible(settingEditableEmailStatusInv == 1);
	     
		// Reset the status when no email address is known for the invoice
		cmbEmailStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String emailAddress = null;
				if (EmailStatus.getEmailStatusCodeFromDescription((String) cmbEmailStatus.getSelectedItem()) ==  1) {
					
					try {
						emailAddress = ProxyAppServer.getInstance().getBillingMgr().getEmailAddressForInvoiceHeader(getCurrentObject().getID());
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}  
					
					if (emailAddress == null) {
						JOptionPane.showMessageDialog(JMaintainInvoiceHeader.this, res.getString("msgEmailStatusError"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
						cmbEmailStatus.setSelectedItem(EmailStatus.getEmailStatusDescriptionFromCode(0)); 
					}
				}
			}
		});
	}

	/**
	 * validateObject sets this flag to true, and nothing shown sets it back to false.
	 */
	public boolean isEmailStatusChanged() {
		return(emailStatusChanged);
	}

	/**
	 * Converts the combo's selected description into its email status code.
	 */
	public int getEmailStatus() {
		return (EmailStatus.getEmailStatusCodeFromDescription((String) cmbEmailStatus.getSelectedItem()));
	}

	protected void disableEmailComboBox() {
		cmbEmailStatus.setEnabled(false); 
	}

	/**
	 * Two options: value 0 is labelled include in consolidated invoice, value 1 finalize
	 * separately.
	 */
	public class InvoiceTypeBtnGroupModel extends ABSRBBtnGroupModel {
		ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

		public InvoiceTypeBtnGroupModel() {
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0] = 0;
			optionText[0] = res.getString("rbIncludeInConsolidate"); 
			optionValues[1] = 1;
			optionText[1] = res.getString("rbFinalizeSeparately"); 
		}
	}

	/**
	 * With false, all three controls are disabled. With true, each is enabled only as far as its
	 * flag or access level 0 allows. For example, if allowEditingDate is false, the date stays
	 * disabled. ALLOWMANUALINVOICEDATE is not checked here.
	 */
	public void enableControlsForInvoicePeriodDlg(boolean enable) {
		srfCustomer.setEnabled(allowEditingCustomer && enable);
		dfDate.setEnabled(allowEditingDate && enable);
		btnDefinePeriod.setEnabled(getAccessLevel() == 0 && enable);
	}

	/**
	 * Requires an invoice date and a customer and shows an error for whichever is missing. It
	 * writes both onto the header and locks the controls before building the period dialog. The
	 * owner dialog is null when the parent form is not a JDataEntryDialog.
	 */
	protected void openDefinePeriodDlg() {
		if (dfDate.getSQLDate() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgInvDateNotFilled"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (customer == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgCustNotFilled"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		JDataEntryDialog dlg = null;
		if (getParentDataEntryForm() instanceof JDataEntryDialog)
			dlg = (JDataEntryDialog) getParentDataEntryForm();
		InvoiceHeader invoiceHeader = (InvoiceHeader) getObject();
		invoiceHeader.setCustomer(customer);
		invoiceHeader.setInvoiceDate(dfDate.getSQLDate());
		enableControlsForInvoicePeriodDlg(false);
		dlgDefinePeriod = new InvoiceHeaderPeriodDefiningForm(dlg, this, invoiceHeader, selectedRBBtnValue);
	}

	/**
	 * Lays out the header grid: labels in column 1, fields spanning columns 2 to 4, and right-hand
	 * pairs in columns 5 and 6. index is the current row. Lines and remarks go on two tabs below.
	 */
	protected void jbInit() {
		initialize();
		ABSGridBagPanel panel = new ABSGridBagPanel();

		int index = 1;
		panel.addComponent(lblDate, index, 1);
		panel.addComponent(dfDate, index, 2);

		// Settlement shows the delivery date in columns 3 and 4; otherwise that space holds the
		// define-period button.
		if (isSettlementActive) {
			panel.addAnchoredComponent(lblDeliveryDate, index, 3, GridBagConstraints.EAST);
			panel.addAnchoredComponent(dfDeliveryDate, index, 4, GridBagConstraints.EAST);
		} else {
			panel.addFilledComponent(btnDefinePeriod, index, 3, 2, 1, 1);
		}

		panel.addComponent(lblOriginalInvoiceDate, index, 5);
		panel.addComponent(txtOriginalInvoiceDate, index, 6);
		
		index++;
		panel.addComponent(lblInvoice, index, 5);
		panel.addComponent(txtInvoice, index, 6);
		panel.addComponent(lblCustomer, index, 1, 1, 1);
		panel.addFilledComponent(srfCustomer, index, 2, 3, 1, 2);

		// Under settlement the rows are client, route with payment type, and stop. Without it only
		// the client row is added.
		if (isSettlementActive) {
			index++;
			panel.addComponent(lblClient, index, 1, 1, 1);
			panel.addFilledComponent(srfClient, index, 2, 3, 1, 2);
			panel.addComponent(cbPaidDate, index, 5, 1, 1);
			panel.addFilledComponent(dfPaidDate, index, 6, 1);
			index++;
			panel.addComponent(lblRoute, index, 1);
			panel.addFilledComponent(txtRoute, index, 2, 3, 1, 2);
			panel.addComponent(lblPaymentType, index, 5);
			panel.addComponent(cmbPaymentType, index, 6);
			index++;
			panel.addComponent(lblStop, index, 5);
			panel.addComponent(txtStop, index, 6);
		} else {
			index++;
			panel.addComponent(lblClient, index, 1, 1, 1);
			panel.addFilledComponent(srfClient, index, 2, 3, 1, 2);
			panel.addComponent(cbPaidDate, index, 5, 1, 1);
			panel.addFilledComponent(dfPaidDate, index, 6, 1);
			index++;
		}

		panel.addComponent(lblDebtor, index, 1);
		panel.addFilledComponent(txtDebtor, index, 2, 3, 1, 2);

		if (hasInvoicePerActivity && !isSettlementActive && fillCluster) {
			panel.addComponent(lblCluster, index, 5, 1, 1);
			panel.addComponent(cmbCluster, index, 6, 1, 1);
		}

		index++;
		panel.addComponent(lblTotalAmount, index, 5);
		panel.addComponent(txtTotalAmount, index, 6);
		
		index++;
		// The cost center and group share one cell; only one of them is visible at a time. index++
		// inside the currency call moves to the next row after the currency is placed.
		if (!isSettlementActive) {
			panel.addComponent(lblCostCenter, index, 1);
			panel.addFilledComponent(cmbCostCenter, index, 2, 3, 1, 2);
			
			if (hasCostCenterGroup) {
				panel.addComponent(lblCostCenterGroup, index, 1);
				panel.addFilledComponent(cmbCostCenterGroup, index, 2, 3, 1, 2);
			}
			panel.addFilledComponent(lblCurrency, index, 5);
			panel.addFilledComponent(txtCurrency, index++, 6);
			panel.addComponent(lblComment, index, 1);
			panel.addFilledComponent(txtComment, index, 2, 3, 1, 2);
			if (isRUS) {
				panel.addFilledComponent(lblReference, index, 5);
				panel.addFilledComponent(txtReference, index, 6);
			}
			index++;
			panel.addComponent(lblInternalComment, index, 1);
			panel.addFilledComponent(txtInternalComment, index, 2, 3, 1, 2);
			// Skipping four rows leaves a gap before the radio button row.
			index += 4;
		} else {
			panel.addComponent(lblComment, index, 1);
			panel.addFilledComponent(txtComment, index, 2, 3, 1, 2);
			panel.addFilledComponent(lblCurrency, index, 5);
			panel.addFilledComponent(txtCurrency, index++, 6);
			// In settlement layout the RUS reference sits on the same row as the internal comment,
			// and the four-row gap is added only when not RUS.
			if (isRUS) {
				panel.addFilledComponent(lblReference, index, 5);
				panel.addFilledComponent(txtReference, index, 6);
			}
			panel.addComponent(lblInternalComment, index, 1);
			panel.addFilledComponent(txtInternalComment, index, 2, 3, 1, 2);
			if (!isRUS)
				index += 4;
		}

		// Both consolidation radio buttons and the email status share the last grid row.
		panel.addFilledComponent(btnInvoiceType.getRBButton(0), index, 2, 1, 1, 2);
		panel.addFilledComponent(btnInvoiceType.getRBButton(1), index, 3, 1, 1, 2);
		panel.addFilledComponent(lblEmailStatus, index,5);
		panel.addFilledComponent(cmbEmailStatus, index, 6);
		
		index++;

		JTabbedPane mainPanel = new JTabbedPane();
		JPanel panelNorthInvoiceLinesTabPanel = new JPanel();
		panelNorthInvoiceLinesTabPanel.setLayout(new BorderLayout());
		panelNorthInvoiceLinesTabPanel.add(invoiceLineTable, BorderLayout.CENTER);	
		
		ABSGridBagPanel remarkPanel = new ABSGridBagPanel();
		int line = 1;
		remarkPanel.addFilledComponent(titleInvoiceRemark, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
		remarkPanel.addComponent(txtInvoiceRemark, line++, 1);
		
		remarkPanel.addFilledComponent(titleInternalRemark, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
		remarkPanel.addComponent(txtInternalRemark, line++, 1);
		
		JPanel panelNorthRemarks = new JPanel();
		panelNorthRemarks.setLayout(new BorderLayout());
		panelNorthRemarks.add(remarkPanel, BorderLayout.NORTH);
		
		mainPanel.addTab(res.getString("tabInvoiceLines"), panelNorthInvoiceLinesTabPanel);
		mainPanel.addTab(res.getString("tabRemarks"), panelNorthRemarks);

		setLayout(new BorderLayout());
		add(panel, BorderLayout.NORTH);
		add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * The total and line amounts use the currency's invoice amount decimals, while line prices use
	 * its plain decimals.
	 */
	private void setFractionDigits(Currency currency) {
		txtTotalAmount.setFractionDigits(currency.getInvoiceAmountDecimals());
		invoiceLineTable.setPriceFractionDigits(currency.getDecimals());
		invoiceLineTable.setAmountFractionDigits(currency.getInvoiceAmountDecimals());
	}

	/**
	 * Finds the route and stop for the customer on the invoice date and, outside the route control
	 * case, the matching route control for the delivery date. It needs both a date and a customer.
	 */
	private void getRouteInformation() {
		Date date = dfDate.getSQLDate();
		if (date == null || customer == null)
			return;
		txtRoute.setText("");
		txtStop.setText("");
		routeStop = new RouteStop();
		try {
			// Without a route control parent, the stop is looked up by customer and date. A null
			// result becomes an empty RouteStop, so the text calls below always have an object.
			if (parameterNumber != 3) {
				// Can return null, if not assigned to route
				routeStop = ProxyAppServer.getInstance().getDeliveryMgr().getRouteStopForCustomerForDate(customer.getID(), ABSUtil.fromDateToLong(date), -1);
				if (routeStop == null)
					routeStop = new RouteStop();
			} else {
				// With a route control parent, the first stop of this customer on that route is
				// used. Failing that, an empty stop on the same route is used.
				if (routeControl != null && routeControl.getRoute() != null) {
					routeStop = ProxyAppServer.getInstance().getBillingMgr().getFirstRouteStopForRouteAndCustomer(
							customer.getID(), routeControl.getRoute().getID());
				}
				if (routeStop == null) {
					routeStop = new RouteStop();
					routeStop.setRoute(routeControl.getRoute());
				}
			}
			if (routeStop.getRoute() != null) {
				txtRoute.setText(String.valueOf(routeStop.getRoute().getRouteNumber()),
						routeStop.getRoute().getDescription());
			}
			txtStop.setText(String.valueOf(routeStop.getStopNumber()));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		// The old route control is cleared first, so a stop without a route, or a failed lookup,
		// leaves no stale route control for mapScreenToObject to store.
		if (parameterNumber != 3) {
			routeControl = null;
			if (routeStop != null && routeStop.getRoute() != null) {
				try {
					routeControl = (RouteControl) ProxyAppServer.getInstance().getBillingMgr().getRouteControlForRouteAndDate(
							routeStop.getRoute().getID(),
							ABSUtil.fromDateToLong(date), true);
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
			}
			if (routeControl != null)
				dfDeliveryDate.setDate(routeControl.getDrivingDate());
			else
				dfDeliveryDate.setDate(null);
		}
	}


	/**
	 * Replaces customer with a copy reloaded for the invoice date. Under settlement that date is
	 * the next delivery date, which is also written into the date field. It then fills debtor,
	 * cluster, currency digits, payment type and the default comment, and runs either the period
	 * set-up or the default radio value.
	 */
	private void loadCustomerInfo() {
		if (customer == null)
			return;
		try {
			Date nextDate = null;
			if(prevCustomer != customer.getID()) {
				prevCustomer = customer.getID();
			}
			if(isSettlementActive) {
				nextDate = getNextCustomerDate(customer.getID());
				dfDate.setDate(nextDate);
			} else {
				nextDate = dfDate.getSQLDate();
			} 
			customer = ProxyAppServer.getInstance().getBillingMgr().loadCustomerInfoForInvoice(customer, true, ABSUtil.fromDateToLong(nextDate));
			// Makes the names equal in the same way as the customer search field, separately for
			// the delivered-to customer and the bill-to debtor.
			if (useLegalNameDelTo) {
				customer.setName(customer.getLegalName());
			} else {
				customer.setLegalName(customer.getName());
			}
			if (customer.getDebtor() != null) {
				if (!useLegalNameBillTo) {
					customer.getDebtor().setLegalName(customer.getDebtor().getName());
				} else {
					customer.getDebtor().setName(customer.getDebtor().getLegalName());
				}
				txtDebtor.setText(String.valueOf(customer.getDebtor().getNumber()), customer.getDebtor().getLegalName());
				if (hasInvoicePerActivity && !isSettlementActive && fillCluster) {
					cmbCluster.refreshForCustomersPerCluster(this.customer.getDebtor().getID());
					// No clusters: the combo is cleared, locked and optional. Exactly one: it is
					// auto-selected and locked. More than one: the user must choose.
					if (cmbCluster.getModel().getSize() == 0) { 
						cmbCluster.clearField();
						cmbCluster.setEnabled(false);
						cmbCluster.setNotNull(false);
					} else if (cmbCluster.getModel().getSize() == 1) { 
						cmbCluster.setSelectedIndex(0);
						cmbCluster.setEnabled(false);
						cmbCluster.setNotNull(false);
					} else if (cmbCluster.getModel().getSize() > 1) { 
						cmbCluster.setEnabled(true);
						cmbCluster.setNotNull(true);
					}
				}
			} else {
				txtDebtor.setText("");
			}

			// A debtor without billing info only raises an error dialog; loading continues.
			if (customer.getDebtor().getCustomerBillingInfo() == null) {
				JOptionPane.showMessageDialog(this, res.getString("msgDebtor"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE); 
			} 
			
			
			setFractionDigits(customer.getCurrency());
			// Payment method 1 maps to combo index 0.
			cmbPaymentType.setSelectedIndex(customer.getPaymentMethod() - 1);

			if (getMode() == 1) {
				CustomerBillingComment customerBillingComment = customer.getInvoiceComment();
				// The billing comment applies when it started on or before today and today is
				// before its end date, so the end date is exclusive. Example: start on the 1st,
				// end on the 10th, today the 10th, and the fields are cleared.
				if (customerBillingComment != null && customerBillingComment
						.getStartDate() != null
						&& customerBillingComment.getEndDate() != null
						&& ABSUtil.compareSQLDates(customerBillingComment
								.getStartDate(), today) <= 0
								&& today.before(customerBillingComment.getEndDate())) {
					txtComment.setText(customerBillingComment.getDescription());
					txtInvoiceRemark.setText(customerBillingComment.getDescription());
				} else {
					txtComment.setText(null);	
					txtInvoiceRemark.setText(null);
				}
			}
			// Outside modes 1 and 4 only the default radio value is set. In those modes the period
			// fields are rebuilt, and under settlement the route data too.
			if (getMode() != 1 && getMode()!=4) {
				selectedRBBtnValue = getDefaultSelectedRBBtnValue(customer);
			} else {
				initializePeriodFields();
				if (isSettlementActive)
					getRouteInformation(); 
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Resets year, month and week to 0 and sets the period dates from the invoice date. A non-zero
	 * rent period uses the day before as start and end, and the invoice date for a one-week next
	 * period. Otherwise start and end are the invoice date. A weekly frequency then fills the year
	 * and week; a monthly one fills the year and month. Example: weekly, invoice date in week 12,
	 * gives start and end week 12 and month 0.
	 */
	protected void initializePeriodFields() {
		if (getObject() == null)
			return;
		Date invDate = dfDate.getSQLDate();
		int year = ABSUtil.getYearNumberOfWeek(invDate);
		int week = ABSUtil.getWeekNumber(invDate);
		int month = ABSUtil.getMonthNumberOfWeek(invDate);
		((InvoiceHeader) getObject()).setStartYear(0);
		((InvoiceHeader) getObject()).setEndYear(0);
		((InvoiceHeader) getObject()).setStartMonth(0);
		((InvoiceHeader) getObject()).setEndMonth(0);
		((InvoiceHeader) getObject()).setStartWeek(0);
		((InvoiceHeader) getObject()).setEndWeek(0);
		if (customer != null) {
			if (customer.getRentPeriod() != 0) {
				Date yesterday = ABSUtil.getDatePlusDays(invDate, -1);
				((InvoiceHeader) getObject()).setNextPeriodStartDate(invDate);
				((InvoiceHeader) getObject()).setNextPeriodEndDate(invDate);
				((InvoiceHeader) getObject()).setNextPeriodNoWeeks(1);
				((InvoiceHeader) getObject()).setStartDate(yesterday);
				((InvoiceHeader) getObject()).setEndDate(yesterday);
			} else {
				((InvoiceHeader) getObject()).setStartDate(invDate);
				((InvoiceHeader) getObject()).setEndDate(invDate);
			}
			if (customer.getInvoiceFrequency() != null) {
				boolean weekly = customer.getInvoiceFrequency().isWeekly();
				boolean monthly = customer.getInvoiceFrequency().isMonthly();
				((InvoiceHeader) getObject())
				.setStartYear((weekly || monthly) ? year : 0);
				((InvoiceHeader) getObject()).setEndYear((weekly || monthly) ? year : 0);
				((InvoiceHeader) getObject()).setStartWeek(weekly ? week : 0);
				((InvoiceHeader) getObject()).setEndWeek(weekly ? week : 0);
				((InvoiceHeader) getObject()).setStartMonth(monthly ? month : 0);
				((InvoiceHeader) getObject()).setEndMonth(monthly ? month : 0);
				selectedRBBtnValue = getDefaultSelectedRBBtnValue(customer);
			}
		}
	}

	public void setDefaultSelectedRBBtnValue(int selectedRBBtnValue) {
		this.selectedRBBtnValue = selectedRBBtnValue;
	}

	/**
	 * Returns 3 for weekly or monthly frequency, otherwise 1 when the rent period is 0 and 2 when
	 * it is not. The customer's invoice frequency must not be null.
	 */
	private int getDefaultSelectedRBBtnValue(Customer customer) {
		if (customer.getInvoiceFrequency().isWeekly() || customer.getInvoiceFrequency().isMonthly()) {
			return 3;
		} else {
			if (customer.getRentPeriod() == 0) {
				return 1;
			} else {
				return 2;
			}
		}
	}

	/**
	 * Runs when the customer search fires. A new selection loads customer info, shows or hides the
	 * consolidation choice, refreshes cost centers and, in mode 1, applies the billing comment.
	 * The client filter is updated even when the selection is null.
	 */
	protected void actionAfterSelectingCustomer() {
		customer = (Customer) srfCustomer.getSelectedCustomer();
		if (customer != null) {
			loadCustomerInfo();
			if (!isSettlementActive && customer.getDebtor() != null && customer.getDebtor().getCustomerBillingInfo() != null && customer.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
				enableConsolidateInv(null);
			} else {
				btnInvoiceType.getRBButton(0).setVisible(false);
				btnInvoiceType.getRBButton(1).setVisible(false);
			}
			checkCustomerForCostCenter(customer, null);
			if (getMode() == 1) {
				CustomerBillingComment customerBillingComment = customer.getInvoiceComment();
				if (customerBillingComment != null && customerBillingComment
						.getStartDate() != null
						&& customerBillingComment.getEndDate() != null
						&& customerBillingComment.getStartDate().compareTo(today) <= 0
						&& today.before(customerBillingComment.getEndDate())) {
					txtComment.setText(customerBillingComment.getDescription());
					txtInvoiceRemark.setText(customerBillingComment.getDescription());
				} else {
					txtComment.setText(null);
					txtInvoiceRemark.setText(null);
				}
				
			}
		}
		if(forPWBClientInvoice)
			srfClient.setCustomerToFilterFor(customer);
	}

	/**
	 * Sets up the cost center or group combo for the customer and header. It does nothing for a
	 * null customer, and a null header means the current object. Outside settlement, split level 4
	 * uses the group combo, which must exist, so the COSTCENTERGROUP module is needed. Other
	 * levels use the cost center combo.
	 */
	private void checkCustomerForCostCenter(Customer customer, InvoiceHeader invoiceHeader) {
		if(customer==null)
			return;
		int noOfCostCenters = 0;
		
		if(invoiceHeader == null) {
			invoiceHeader = (InvoiceHeader)getCurrentObject();
		}

		if (getMode() == 1) {
			invoiceHeader.setSplitLevel(customer.getSplitInvoices());
		}
		splitInvoice = invoiceHeader.getSplitLevel(); 
		if(!isSettlementActive) {
			// This uses the visibility the combo had before it is made visible below.
			cmbCostCenter.setNotNull(cmbCostCenter.isVisible());

			if(splitInvoice != 4) {				
				if (hasCostCenterGroup) {
					cmbCostCenterGroup.setVisible(false); 
					lblCostCenterGroup.setVisible(false);
				}
				cmbCostCenter.setVisible(true);
				lblCostCenter.setVisible(true);
			
				cmbCostCenter.refresh(customer.getID());
				noOfCostCenters = cmbCostCenter.getModel().getSize();
				CostCenter firstCostCenterInvLineForInvHeader = null;
				try {
					firstCostCenterInvLineForInvHeader = ProxyAppServer.getInstance().getBillingMgr().getFirstCostCenterInvLineForInvHeader(invoiceHeader);
				} catch(Exception ex) {
					ExceptionHandler.handle(ex);
				}

				long costCenterID = -1;
				// For existing invoices not split by cost center, with several cost centers, the
				// ID is taken from the invoice lines' cost center.
				if(getMode() ==  2 || getMode() == 3) {
					if(splitInvoice != 2) {
						if( noOfCostCenters > 1) // take the cost center of the invoice lines
							try {
								costCenterID = ProxyAppServer.getInstance().getBillingMgr().getCostCenterIdFromCostCenterInvoiceLines(invoiceHeader.getID());
							} catch(Exception e) {
								ExceptionHandler.handle(e);
							}
					}			
				}
				cmbCostCenter.setEnabled(getMode() != 3);

				// Cases in order: adding with several cost centers makes the combo required and
				// editable. Editing is allowed at access level 0 for split 2, or when no line
				// carries a cost center. A single cost center is auto-selected and locked.
				// Otherwise the lines' cost center is shown locked and optional.
				if(getMode() == 1 && noOfCostCenters > 1) {
					cmbCostCenter.setEnabled(true);
					cmbCostCenter.setNotNull(cmbCostCenter.isVisible());
					if (hasCostCenterGroup) {
						cmbCostCenterGroup.setNotNull(cmbCostCenterGroup.isVisible());
					}
				}
				else if(getMode() == 2 && ((splitInvoice == 2 && noOfCostCenters > 1) || (splitInvoice != 2 && (noOfCostCenters > 1) && firstCostCenterInvLineForInvHeader == null))) {
					cmbCostCenter.setEnabled(getAccessLevel() == 0);
				}else if(noOfCostCenters == 1) {
					cmbCostCenter.setSelectedItem((CostCenter)cmbCostCenter.getItemAt(0));
					cmbCostCenter.setEnabled(false);
				}
				else if((getMode() == 2 || getMode() == 3) 
						&& splitInvoice != 2 && firstCostCenterInvLineForInvHeader != null && noOfCostCenters > 1	) {
					cmbCostCenter.setSelectedItem(costCenterID == -1 ? null : new CostCenter(costCenterID));
					cmbCostCenter.setEnabled(false);
					cmbCostCenter.setNotNull(false);
				}
				

				// prevCostCenter is kept only when editing in mode 2 with an enabled combo and a
				// cost center on the lines. Otherwise null makes validateObject skip the change
				// confirmation.
				if (cmbCostCenter.isVisible() && getMode() == 2) { 
					if (cmbCostCenter.isEnabled() && firstCostCenterInvLineForInvHeader != null) { 
						cmbCostCenter.setSelectedItem(firstCostCenterInvLineForInvHeader);
						prevCostCenter = firstCostCenterInvLineForInvHeader;
					} else	
						prevCostCenter = null;
				} else	
					prevCostCenter = null;
				if(invoiceLineTable != null) {
					invoiceLineTable.isCostCenterEnabled(cmbCostCenter.isEnabled());
				}
			
				
			}
			else { 
				cmbCostCenter.setVisible(false); 
				lblCostCenter.setVisible(false);		
				
				cmbCostCenterGroup.setVisible(true);				
				lblCostCenterGroup.setVisible(true);

				// Group combo: adding with several groups makes it required. A single group is
				// auto-selected and locked; otherwise the header's group is selected.
				cmbCostCenterGroup.refresh(customer.getID());
				noOfCostCenters = cmbCostCenterGroup.getModel().getSize();
				if(getMode() == 1 && noOfCostCenters > 1) {					
					cmbCostCenterGroup.setEnabled(true);
					cmbCostCenterGroup.setNotNull(cmbCostCenterGroup.isVisible());
					cmbCostCenter.setNotNull(cmbCostCenter.isVisible());
				}

				if(noOfCostCenters == 1) {
					cmbCostCenterGroup.setSelectedItem((CostCenterGroup)cmbCostCenterGroup.getItemAt(0));
					cmbCostCenterGroup.setEnabled(false);
				} else {
					cmbCostCenterGroup.setSelectedItem(invoiceHeader.getCostCenterGroup());	
				}
				if(invoiceLineTable != null) {
					invoiceLineTable.isCostCenterGroupEnabled(cmbCostCenterGroup.isEnabled());
				}
			} 
		}
	}
	
	/**
	 * Replaces the picked client with a full reload and loads its invoice category separately.
	 * createMinimumInvoiceAmountLine reads the minimum from that category.
	 */
	private void actionAfterSelectingClient(){
		try{
			client = (Client)srfClient.getPersistentObject();
			
			if(client!=null) {
				client = (Client) ProxyAppServer.getInstance().getPWBMgr().getClient(client.getID());

				client.getBillingInfo().setInvoiceCategory((ClientInvoiceCategory) ProxyAppServer.getInstance().getPWBMgr().genericLoad(client.getBillingInfo().getInvoiceCategory().getID(), ClientInvoiceCategory.class));
			}
		}
		catch(Exception e){
			ExceptionHandler.handle(e);
		}
	}

	private class MyActionListener extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			actionAfterSelectingCustomer();
		}
	}


	/**
	 * Asks for the customer's next delivery date counted from today. A failure shows a dialog and
	 * returns null, which loadCustomerInfo then writes into the date field.
	 */
	private Date getNextCustomerDate(long customerID) {
		try {
			return ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDate(ABSUtil.fromDateToLong(today), customerID, -1, 0, false));
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_determine")); 
			return null;
		}
	}

	/**
	 * A new invoice date in mode 1 or 4 rebuilds the period fields and, for client invoices, the
	 * client activeness date. Under settlement it also refreshes route and stop.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		if (evt.getPropertyName().equals("selectedItem") && evt.getSource().equals(dfDate)) { 
			if (getMode() == 1 || getMode() == 4) {
				initializePeriodFields();
				if(forPWBClientInvoice) {
					srfClient.setDateForClientActiveness(dfDate.getSQLDate());
				}
			}
			if (isSettlementActive)
				getRouteInformation();
		}
	}

	/**
	 * Reloads the header from the server but copies only timestamp and totals into the current
	 * object, so other on-screen edits survive. The changed flag is restored so this refresh does
	 * not mark the form dirty.
	 */
	public void refreshAfterChangingLines() {
		InvoiceHeader invoiceHeader = (InvoiceHeader) getCurrentObject();
		boolean saveSomethingChangedFlag = isSomethingChanged();
		try {
			InvoiceHeader newIH = (InvoiceHeader) load(invoiceHeader.getID());
			invoiceHeader.setTimestamp(newIH.getTimestamp());
			invoiceHeader.setPreBilledAmount(newIH.getPreBilledAmount());
			invoiceHeader.setPayThisAmount(newIH.getPayThisAmount());
			invoiceHeader.setTotalMinusAdjustment(newIH.getTotalMinusAdjustment());
			invoiceHeader.setTotalPlusAdjustment(newIH.getTotalPlusAdjustment());
			invoiceHeader.setCreditLimitAmount(newIH.getCreditLimitAmount());
			invoiceHeader.setTotalAmountExclVAT(newIH.getTotalAmountExclVAT());
			invoiceHeader.setRoundingAmount(newIH.getRoundingAmount());
			invoiceHeader.setCashCollected(newIH.getCashCollected());
			txtTotalAmount.setValue(invoiceHeader.getPayThisAmount());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		refreshSettlement();
		DataEntryFormIC defIC = getParentDataEntryForm();
		if (defIC instanceof MaintainInvoiceHeaderDialog) {
			JABSTablePanel tablePanel = ((MaintainInvoiceHeaderDialog) defIC).getTablePanel();
			if (tablePanel instanceof InvoiceHeaderTableForStatus)
				((InvoiceHeaderTableForStatus) tablePanel).refreshAmounts(invoiceHeader);
			
			// With split level 4, the group can only change while the invoice has no lines.
			if(invoiceHeader.getSplitLevel() == 4) {
				cmbCostCenterGroup.setEnabled(invoiceHeader.getInvoiceLines().size()== 0);			
			}				
		}
		setSomethingChanged(saveSomethingChangedFlag);
	}

	/**
	 * Shows the header's current total and refreshes the list amounts. Inside a
	 * MaintainInvoiceHeaderDialog it assumes the table panel is an InvoiceHeaderTableForStatus.
	 */
	public void refreshAfterAddingLines() {
		InvoiceHeader invoiceHeader = (InvoiceHeader) getCurrentObject();
		txtTotalAmount.setValue(invoiceHeader.getPayThisAmount());
		DataEntryFormIC defIC = getParentDataEntryForm();
		if (defIC instanceof MaintainInvoiceHeaderDialog) {
			InvoiceHeaderTableForStatus ihTable = (InvoiceHeaderTableForStatus) ((MaintainInvoiceHeaderDialog) defIC).getTablePanel();
			ihTable.refreshAmounts(invoiceHeader);
		}
		refreshSettlement();
	}

	/**
	 * Closes an open period dialog, detaches the customer listener and drops the business unit.
	 */
	public void actionDestroy() {
		super.actionDestroy(); 
		if (dlgDefinePeriod != null)
			dlgDefinePeriod.dispose();
		srfCustomer.removeActionListener(myActionListener);
		invoiceBU = null;
	}

	/**
	 * Enabling or disabling the whole form also sets both allow flags, which the period dialog
	 * uses to restore controls.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		allowEditingCustomer = enabled;
		allowEditingDate = enabled;
	}

	/**
	 * Recomputes the total from the table rows: only lines marked extend and not of line type 14
	 * count. Example: 20 and 30 extend lines plus a type 14 line of 10 give 50.
	 */
	private class MyTableModelListener implements TableModelListener {
		public void tableChanged(TableModelEvent e) {
			if (JMaintainInvoiceHeader.this.invoiceLineTable.getTableModel().getDataArray() == null)
				return;
			double sumILAmounts = 0.0;
			for (Iterator it = JMaintainInvoiceHeader.this.invoiceLineTable.getTableModel().getDataArray().iterator(); it.hasNext();) {
				InvoiceLine invoiceLine = (InvoiceLine) it.next();
				if (invoiceLine.isExtend() && invoiceLine.getInvoiceLineType().getType() != 14)
					sumILAmounts = sumILAmounts + invoiceLine.getAmount();
			}
			JMaintainInvoiceHeader.this.txtTotalAmount.setValue(sumILAmounts);

			JMaintainInvoiceHeader.this.setSomethingChanged(true);
		}
	}

	public InvoiceLineTable getInvoiceLineTable() {
		return (this.invoiceLineTable);
	}

	public void setCalledFromRecordLostCustomer(boolean calledFromLostCustomer) {
		this.calledFromLostCustomer = calledFromLostCustomer;
	}

	/**
	 * Builds the display DTOs from the header's loaded objects and returns the same header. The
	 * debtor DTO is built only if none exists yet. A missing adjustment reason code or description
	 * becomes an empty string under DTO ID -1.
	 */
	public static InvoiceHeader setDTOObjects(InvoiceHeader ih) {

		if (ih.getCustomer() != null) {
			ih.setDTOCustomer(new DTOCustomer(ih.getCustomer().getID()));
			ih.getDTOCustomer().setLegalName(ih.getCustomer().getLegalName());
			ih.getDTOCustomer().setNumber(ih.getCustomer().getNumber());
			ih.getDTOCustomer().setActive(ih.getCustomer().isActive());
			if(ih.getCustomer().getServiceTeam() != null)
				ih.getDTOCustomer().setDTOServiceTeam(new DTOCodeDesc(ih.getCustomer().getServiceTeam().getID(), ih.getCustomer().getServiceTeam().getCode(), ih.getCustomer().getServiceTeam().getDescription()));  
			if(ih.getCustomer().getDefaultBU() != null)
				ih.getDTOCustomer().setDTODefaultBU(new DTOCodeDesc(ih.getCustomer().getDefaultBU().getID(), ih.getCustomer().getDefaultBU().getCode(), ih.getCustomer().getDefaultBU().getDescription())); 
			ih.getDTOCustomer().setPoRequired(ih.getCustomer().getPoRequired());
		}

		if (ih.getDTODebtor() == null && ih.getDebtor() != null) {
			ih.setDTODebtor(new DTODebtor(ih.getDebtor().getID(), ih.getDebtor().getNumber(), ih.getDebtor().getLegalName()));
			if (ih.getDebtor() != null && ih.getDebtor().getCustomerBillingInfo() != null) {
				ih.getDTODebtor().setDTOCustomerBillingInfo(new DTOCustomerBillIingInfo(ih.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice(), ih.getDebtor().getCustomerBillingInfo().getPrintInvoice()));
			}
		}

		if (ih.getAdjustmentReason() != null) {
			DescriptionObject description = ih.getAdjustmentReason().getDescription(ABSSettings.getCurrentLanguage());
			ih.setDTOAdjustmentReason(new DTOReasonCode(-1));
			ih.getDTOAdjustmentReason().setCodeDesc(
					ih.getAdjustmentReason().getCode() != null ? ih.getAdjustmentReason().getCode() : "",
							description != null ? description.getDescription() : "");
		}

		if (ih.getInvoiceBusinessUnit() != null)
			ih.setDTOInvBU(new DTOCodeDesc(ih.getInvoiceBusinessUnit().getID(), ih.getInvoiceBusinessUnit().getCode(), ih.getInvoiceBusinessUnit().getDescription()));

		if (ih.getCluster() != null)
			ih.setDTOCluster(new DTOCodeDesc(ih.getCluster().getID(), ih.getCluster().getCode()));

		return ih;

	}

	/**
	 * Checks after the base validation, in order: an add is blocked on a route control with pocket
	 * PC status 1, the invoice business unit is chosen, a cost center change is confirmed, the
	 * paid date must not precede the invoice date, the invoice date must be after the period close
	 * date, and email status changes are noted.
	 */
	protected boolean validateObject() {
		if (!super.validateObject())
			return false;
		InvoiceHeader invoiceHeader = (InvoiceHeader) getCurrentObject();
		LocalDate invocePeriodCloseDate = ABSSettings.getCurrentBusinessUnit().getInvoicePeriodCloseDate() == null ? null : ABSSettings.getCurrentBusinessUnit().getInvoicePeriodCloseDate().toLocalDate();
		LocalDate invoiceDate = invoiceHeader.getInvoiceDate() == null ? null : invoiceHeader.getInvoiceDate().toLocalDate();


		if (getMode() == 1) {
			if (invoiceHeader.getRouteControl() != null && invoiceHeader.getRouteControl().getPocketPCStatus() == 1) {
				JOptionPane.showMessageDialog(this, res.getString("msgInvoiceExported_NoAdd"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}

		if (getMode() == 1) {
			try {
				// If this lookup fails, invoiceBU keeps its previous value.
				invoiceBU = ProxyAppServer.getInstance().getBillingMgr().getInvoiceBUForCustomer(customer.getDebtor().getID());
			} catch (Exception e) {
			}

			if (invoiceBU != null && ABSSettings.getCurrentBusinessUnit() != null) {
				invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
				// Case 0 keeps the debtor's unit and warns if it differs from the current one.
				// Case 1 always uses the current unit. Case 2 lets the user choose between both
				// when they differ; cancelling aborts validation, and equal units resolve to the
				// current one.
				switch (manualInvoiceBU) {
				case 0:
					if (invoiceBU.getID() != ABSSettings.getCurrentBusinessUnit().getID()) {
						JOptionPane.showMessageDialog(this, res.getString("msgInvoiceWillBeConnectedTo") + " " + invoiceBU.getCode() + ". " + res.getString("msgInvoiceWillBeShown"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
					}
					break;
				case 1:
					invoiceHeader.setInvoiceBusinessUnit(ABSSettings.getCurrentBusinessUnit());
					invoiceBU = ABSSettings.getCurrentBusinessUnit();
					break;
				case 2:
					if (invoiceHeader.getInvoiceBusinessUnit().getID() != ABSSettings.getCurrentBusinessUnit().getID()) {
						SelectTheInvoiceBUForm selectTheInvoiceBUForm = null;
						try {   
							selectTheInvoiceBUForm = new SelectTheInvoiceBUForm(getParentFrame());
							selectTheInvoiceBUForm.addBU(ABSSettings.getCurrentBusinessUnit());
							selectTheInvoiceBUForm.addBU(invoiceBU);
							selectTheInvoiceBUForm.clearBU();
							selectTheInvoiceBUForm.setModal(true);
							selectTheInvoiceBUForm.setVisible(true);
						} catch (Exception e) {
							ExceptionHandler.handle(e);
						}
						if (selectTheInvoiceBUForm.getSelectedBU() != null) {
							invoiceHeader.setInvoiceBusinessUnit(selectTheInvoiceBUForm.getSelectedBU());
							invoiceBU = selectTheInvoiceBUForm.getSelectedBU();
						} else
							return false;
					} else
						invoiceHeader.setInvoiceBusinessUnit(ABSSettings.getCurrentBusinessUnit());
					break;
				}
			}
		}
		int noOfCostCenters = 0;
		boolean checkCostCenter = false;
		
		if(cmbCostCenter != null) {
			if(cmbCostCenter.getModel() != null) {

				noOfCostCenters = cmbCostCenter.getModel().getSize();
			}
			/* Changing cost center for an existing invoice header
			 * in Edit mode. The cost center is set for all invoice lines */
			if (!isSettlementActive && prevCostCenter != null && customer.getSplitInvoices() != 4) {
				CostCenter newCostCenter = (CostCenter) cmbCostCenter.getSelectedItem();
				checkCostCenter =  cmbCostCenter.isEnabled() && prevCostCenter.getID() != newCostCenter.getID() && 
						getMode() == 2 &&	(splitInvoice == 2 || (splitInvoice != 2 && (noOfCostCenters) > 1));

				if(checkCostCenter) {
					int ret = JOptionPane.showConfirmDialog(this, res.getString("msgChangingCostCenter"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
					if(ret == JOptionPane.NO_OPTION){
						cmbCostCenter.setSelectedItem(prevCostCenter);
						return false;
					} else {
						// update cost center which is bundled also with invoice lines
						long invoiceHeaderID = invoiceHeader.getID();
						try {
							ProxyAppServer.getInstance().getBillingMgr().updateCostCenterInvLines(invoiceHeaderID, newCostCenter.getID());
						} catch(Exception ex) {
							ExceptionHandler.handle(ex);
						}
					}
				}
			}
		}		
		// Example: invoice date on the 10th with a paid date on the 9th is rejected.
		if (cbPaidDate.isVisible() && dfPaidDate.getSQLDate() != null && ABSUtil.compareSQLDates(dfPaidDate.getSQLDate(), dfDate.getSQLDate()) < 0) {
				JOptionPane.showMessageDialog(this, res.getString("msgPaidDate"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
				return false;
		}	
		// The close date itself is closed too. Example: close date the 31st, invoice date the
		// 31st, rejected.
		if(invocePeriodCloseDate != null && invoiceDate != null && (invoiceDate.isBefore(invocePeriodCloseDate) || invoiceDate.isEqual(invocePeriodCloseDate))) {
			JOptionPane.showMessageDialog(this, res.getString("msgSelectedPeriodCannotBeBeforeClosingDate"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if(EmailStatus.getEmailStatusCodeFromDescription((String)cmbEmailStatus.getSelectedItem())!=oldEmailStatus){
			emailStatusChanged = true;
		}

		return true;
	}


	/**
	 * Modal choice between two business units. OK becomes available only once a unit is selected;
	 * cancel leaves the selection null.
	 */
	private class SelectTheInvoiceBUForm extends ABSSelectionDialog {

		ABSResourceBundle res; // Resources
		JABSFaddingLabel lblMainSelection;
		BusinessUnitComboBox cmbInvoiceBU;
		JLabel txtQuestionBUInvoice;
		BusinessUnit selectedBU;

		public SelectTheInvoiceBUForm(Frame f) throws Exception {
			super(f, false, true, "");
		}

		public boolean actionOk() {
			selectedBU = (BusinessUnit) cmbInvoiceBU.getSelectedItem();
			return true;
		}

		public void actionCancel() {
			super.actionCancel();
			selectedBU = null;
		}

		public void initializeMainPanel() {
			res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
			lblMainSelection = new JABSFaddingLabel();
			lblMainSelection.setText(res.getString("Invoice_Business_Unit")); 

			txtQuestionBUInvoice = new JLabel();
			txtQuestionBUInvoice.setText(res.getString("msgSelectBUforInvoice")); 

			cmbInvoiceBU = new BusinessUnitComboBox();
			cmbInvoiceBU.setNotNull(true);
			cmbInvoiceBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			cmbInvoiceBU.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (cmbInvoiceBU.getSelectedItem() != null)
						SelectTheInvoiceBUForm.this.btnOk.setEnabled(true);
					else
						SelectTheInvoiceBUForm.this.btnOk.setEnabled(false);

				}
			});

			mainPanel = new ABSGridBagPanel();
			mainPanel.addComponent(txtQuestionBUInvoice, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 10, 2, 10));
			mainPanel.addComponent(cmbInvoiceBU, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 10));
			selectedBU = new BusinessUnit();
		}

		/**
		 * Appends a unit to the combo's existing data list.
		 */
		protected void addBU(BusinessUnit BU) {
			ArrayList modelData = cmbInvoiceBU.getDataArray();
			modelData.add(BU);
			cmbInvoiceBU.setModelData(modelData);
		}

		/**
		 * Clears the initial selection and disables OK, so the user has to choose explicitly.
		 */
		protected void clearBU() {
			cmbInvoiceBU.clearField();
			btnOk.setEnabled(false);
		}

		protected BusinessUnit getSelectedBU() {
			return selectedBU;
		}
	}
	
	/**
	 * Decides visibility of the cost center and group widgets from the header type and status. New
	 * client invoices hide all of them. A type 2 invoice without status code "2" shows the cost
	 * center (split level other than 4, customer invoices only) disabled. It shows the group for
	 * split level 4, enabled only while there are no lines. Other invoices hide the cost center
	 * and show the group disabled.
	 */
	protected void checkVisibilityForCostCenterAndCostCenterGroup(InvoiceHeader invoiceHeader) {
		Customer customer = null;
		PersistentObject obj = getParentObject();
		if(obj !=null && obj instanceof Customer) {
			customer =  (Customer)getParentObject();
		}
		
		if(obj !=null && obj instanceof InvoiceHeader) {
			customer = invoiceHeader.getCustomer();
		}
		
		if(getMode() ==  1 && forPWBClientInvoice) {
			if(cmbCostCenter != null) {
				cmbCostCenter.setVisible(false);
			}
			if(lblCostCenter != null) {
				lblCostCenter.setVisible(false);
			}
			if(cmbCostCenterGroup	!= null) {
				cmbCostCenterGroup.setVisible(false);
			}
			if(lblCostCenterGroup != null) {
				lblCostCenterGroup.setVisible(false);
			}
		}
		if(invoiceHeader != null && customer != null) {

			// when creating the invoice header
			if (getMode() == 1) { 
				invoiceHeader.setSplitLevel(customer.getSplitInvoices());
			}
			if(!isSettlementActive) {			
				if(hasCostCenterGroup) {
					cmbCostCenterGroup.setSelectedItem(invoiceHeader.getCostCenterGroup());
				}

				if(invoiceHeader.getInvoiceType() == 2 && (invoiceHeader.getStatus() == null || !"2".equals(invoiceHeader.getStatus().getCode())) ) {
					cmbCostCenter.setVisible(invoiceHeader.getSplitLevel() != 4 && !forPWBClientInvoice);
					lblCostCenter.setVisible(invoiceHeader.getSplitLevel() != 4 && !forPWBClientInvoice);
					cmbCostCenter.setEnabled(false);
					
					if(hasCostCenterGroup) {
						cmbCostCenterGroup.setVisible(invoiceHeader.getSplitLevel() == 4); 
						cmbCostCenterGroup.setEnabled(invoiceHeader.getSplitLevel() == 4 && (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0));
						lblCostCenterGroup.setVisible(invoiceHeader.getSplitLevel() == 4);
					}
				} else {
					cmbCostCenter.setVisible(false);
					lblCostCenter.setVisible(false);
					
					if(hasCostCenterGroup) {
						cmbCostCenterGroup.setVisible(invoiceHeader.getSplitLevel() == 4); 
						lblCostCenterGroup.setVisible(invoiceHeader.getSplitLevel() == 4);
						cmbCostCenterGroup.setEnabled(false);
					}
				}
			}
		}
	}
}
