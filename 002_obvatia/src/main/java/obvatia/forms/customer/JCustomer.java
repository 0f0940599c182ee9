package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerBillingLog;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.exceptions.WarningException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.States;
import obvatia.bl.customer.AcquisitionCode;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Competitor;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.EDIInfo;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.Municipality;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.customer.WasteSite;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.models.billing.CityCountyComboModel;
import java.awt.Color;
import java.sql.Timestamp;
import obvatia.bl.erp.CustomerAndCoverPage;
import obvatia.models.billing.InvoiceFrequencyComboModel;
import obvatia.util.ABSCripto;
import java.util.regex.Matcher;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.delivery.RouteStop;
import java.sql.Date;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractComponentBilling;
import obvatia.bl.customer.ContractComponentPayment;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.GenericAddressMapPanel;
import obvatia.forms.GenericEmailAddressPanel;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.models.customer.CustomerRankingComboModel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPasswordField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSStyleProperties;
import obvatia.util.SelectionCriteria;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;
import javax.swing.JLabel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.forms.applicationaccess.LabelPrinterComboBox;
import obvatia.forms.pwb.WebPortalUsersTable;
import obvatia.util.ABSIconProvider;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import obvatia.forms.garment.StockRoomComboBox;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import obvatia.forms.GenericAddressPanel;
import obvatia.forms.delivery.DeliverySchemesPerStopTable;
import obvatia.forms.garment.DeliveryTermComboBox;
import obvatia.forms.plant.FormLayoutComboBox;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import javax.swing.JButton;
import javax.swing.event.TableModelEvent;
import obvatia.bl.customer.CustomerServiceCostsPrice;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.garment.JABSPriceTable;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.PricePrepChargeTable;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.RepairSpecifOnInvoiceComboModel;
import obvatia.forms.plant.ServiceTeamComboBox;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSDeleteButton;
import obvatia.util.ABSResourceBundle;
import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import obvatia.bl.customer.CustomerCode;
import obvatia.forms.billing.CityCountyComboBox;
import obvatia.forms.billing.InvoiceFrequencyComboBox;
import obvatia.forms.billing.LossChargeTriggerComboBox;
import obvatia.forms.billing.LossGraceSchemeComboBox;
import obvatia.forms.billing.StatesComboBox;
import obvatia.models.customer.CustomerDetailsTableModel;
import obvatia.swing.ABSFileChooserButton;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSOpenButton;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;
import javax.swing.JScrollPane;
import obvatia.bl.customer.ComplianceRuleDTO;
import obvatia.forms.AccessControllerCustomer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.bl.customer.WEBUser;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.forms.billing.BankInstitutionComboBox;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.forms.product.MISTurnoverSegmentComboBox;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.button.ChangeColorAdapter;
import obvatia.swing.button.JABSColorChooserButton;
import javax.swing.border.EmptyBorder;
import obvatia.forms.EmailHelper;
import obvatia.forms.MainFrame;
import obvatia.swing.JFlexComponent;
import obvatia.util.ABSProperties;
import java.io.IOException;

/**
 * Customer data-entry form: creates, loads, stores and deletes a Customer through the customer
 * manager, and tracks the pre-edit state so that store can tell what changed.
 */
public class JCustomer extends JCustomerAction implements
        ICustomerComponentNames 
{

	private JTabbedPane mainPanel;

	private ABSGridBagPanel gTab;

	private ABSGridBagPanel pwbTab;

	private String oldPassword;

	/** Copies the general tab's city to the delivery and billing addresses when the city is left. */
	private FocusAdapter mailCityCopy;

	

	protected HashMap<String,Integer> formControls;


	/**
	 * Saves a new customer. Without CRM and without the ERP Integration Module, a number clash is
	 * retried in a loop until it is saved, refused, or rethrown.
	 */
	@Override
	public void create() throws Exception
	{
		setCustomerCreated(false);

		Customer po = (Customer) getCurrentObject();
		// Starts as not its own debtor. It is set to true below only when the bill-to number
		// equals the customer number.
		po.setOwnDebtor(false);
		// Number as entered, kept so that the CRM branch can detect that the database assigned a
		// different one.
		long custNr = po.getNumber();
		ContactPerson obj;

		// In mode 1, contact persons are reset to ID -1 so that addCustomer stores them as new
		// rows instead of reusing existing IDs.
		if (getMode() == 1)
		{

			if (contactPersons != null)
			{
				for (Iterator it = contactPersons.iterator(); it.hasNext();)
				{
					obj = (ContactPerson) it.next();
					obj.setID(-1);
				}
			}
		}

		long lServiceStartDate = ABSUtil.fromDateToLong(serviceStartDate);


		if (!hasCRM&&!ErpSettings.getInstance().hasErpIntegrationModule()) // standalone version  without ERP Integration Module
		{
			boolean accepted = true;
			// Loops only after a UniqueConstrainedException with settingDefaultCustomerNr > 0 and
			// a Yes answer, retrying with the recalculated number; every other path clears
			// accepted or throws.
			while (accepted)
			{
				try
				{
					// With a service start date, the call reports progress through progressDlg's
					// callback; without one, it passes a null callback.
					if (serviceStartDate != null)
					{
						new JCustomerBasic.MyProcessListener();
						po.setID(ProxyAppServer.getInstance().getCustomerMgr()
								.addCustomer(
										progressDlg.getCallbackObject(),
										po,
										deliveryPoints,
										contactPersons, contracts,
										invoiceAppendixes,
										coverPageInfo,
										surveyTypes,
										clientDelNoteRemarks,
										customerEDIInfo,
										lServiceStartDate,
										customerSpecialCharges));

					} else
					{
						long id = ProxyAppServer.getInstance()
								.getCustomerMgr().addCustomer(
										null,
										po,
										deliveryPoints,
										contactPersons,
										contracts,
										invoiceAppendixes,
										coverPageInfo,
										surveyTypes,
										clientDelNoteRemarks,
										customerEDIInfo,
										lServiceStartDate,
										customerSpecialCharges);
						po.setID(id);
					}

					accepted = false;
					setCustomerCreated(true);

				} catch (UniqueConstrainedException ex)
				{
					// The progress dialog is closed before any message box is shown, so it does
					// not stay open over the warning.
					if (progressDlg != null)
						progressDlg.dispose();

					long nr = po.getNumber();
					// Read before the number is recalculated, so it can be compared with the
					// number that clashed.
					long billtoNr = srfAccountReceivable.getSelectedCustomer()
							.getNumber();

					// When settingDefaultCustomerNr is 0, no number is generated: the user is
					// warned and the exception is rethrown. The parent dialog is told to suppress
					// its own duplicate warning.
					if (settingDefaultCustomerNr == 0)
					{
						String mesg = res.getString("multipleSavesMsg1") + " "
								+ nr + " "
								+ res.getString("multipleSavesMsg2") + "\n"
								+ res.getString("multipleSavesMsg4");
						JOptionPane.showMessageDialog(this, mesg, res
								.getString("msgWarning"),
								JOptionPane.WARNING_MESSAGE);

						accepted = false;
						setCustomerCreated(false);

						if (getParentDataEntryForm() instanceof JDataEntryDialog)
						{
							((JDataEntryDialog) getParentDataEntryForm())
									.setSuppressUniqueConstrainedExceptionWarning(true);
						}

						throw ex;
					} else if (settingDefaultCustomerNr > 0)
					{
						// Replaces po's number with a fresh one, which the confirmation message
						// then offers to the user.
						calculateCustomerNumber(po);

						String mesg = res.getString("multipleSavesMsg1") + " "
								+ nr + " "
								+ res.getString("multipleSavesMsg2") + "\n"
								+ res.getString("multipleSavesMsg3") + " "
								+ po.getNumber() + " .";

						int opt = JOptionPane.showConfirmDialog(this, mesg, res
								.getString("msgWarning"),
								JOptionPane.YES_NO_OPTION);

						if (opt == JOptionPane.YES_OPTION)
						{
							srfCustomer.setText("" + po.getNumber());

							// if the original billto nr is the same with the
							// cust, must update the billto
							if (billtoNr == nr)
							{
								po.setOwnDebtor(true);
								Customer custB = new Customer(-1);
								custB.setNumber(po.getNumber());
								custB.setName(txtName.getText());
								srfAccountReceivable.setPersistentObject(custB);
							}

						} else
						{
							accepted = false;
							setCustomerCreated(false);
						}
					}
				}
			}
		} else
		// with ERP Integration Module
		{
			// In mode 1, the customer counts as its own debtor when the selected bill-to has the
			// same number.
			if (getMode() == 1
					&& srfAccountReceivable.getSelectedCustomer() != null
					&& srfAccountReceivable.getSelectedCustomer().getNumber() == po
							.getNumber())
			{
				po.setOwnDebtor(true);
			}

			if (serviceStartDate != null)
			{
				// With a service start date, the save runs on a separate thread, yet the customer
				// is marked created right after, before that thread finishes.
				new JCustomerBasic.MyThread(po, deliveryPoints, contactPersons,
						contracts, invoiceAppendixes, coverPageInfo,
						surveyTypes, clientDelNoteRemarks, customerEDIInfo,
						serviceStartDate, customerSpecialCharges).start();
			} else
			{
				po.setID(ProxyAppServer.getInstance().getCustomerMgr()
						.addCustomer(null, po, deliveryPoints, contactPersons,
								contracts, invoiceAppendixes, coverPageInfo,
								surveyTypes, clientDelNoteRemarks,
								customerEDIInfo, lServiceStartDate,
								customerSpecialCharges));
			}

			setCustomerCreated(true);
		}

		// Under CRM the database may store a different number than the one typed in, so the
		// customer is reread and the field is corrected. Any failure in this check is ignored.
		if (hasCRM) // in case of crm, the customer number in db must match the one from entrance
		{
			PersistentObject poNew = null;
			try
			{
				poNew = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfo(po.getID());// datele trebuie citite din baza de date
				long savedCustNr = ((Customer) poNew).getNumber();

				if (custNr != savedCustNr)
				{
					JOptionPane.showMessageDialog(this, res
							.getString("msgCustSaved")
							+ " "
							+ String.valueOf(savedCustNr), res
							.getString("msgWarning"),
							JOptionPane.WARNING_MESSAGE);
					srfCustomer.setText("" + savedCustNr);
				}

			} catch (Exception ex)
			{
				;
			}

		}
	}

	/**
	 * Se pune focus pe txtName (numele clientului)
	 */
	public void restoreFocusOnCustomerName()
	{
		if (txtName == null)
			return;
		txtName.grabFocus();
	}

	
	/**
	 * Snapshots the loaded customer, its billing info, payment term ID (-1 when none), rent period
	 * and single cluster, so that store can compare them. Also clears the cached values of the
	 * price fields. Does nothing for null.
	 */
	protected void actionsAfterLoadingCustomer(PersistentObject po) 
	{
		if (po == null)
			return;

		if (((Customer) po).getCustomerBillingInfo() != null)
			cb1 = (CustomerBillingInfo) ((Customer) po)
					.getCustomerBillingInfo().makeCopy();
		else
			cb1 = null; 
		
		prevCustomer = (Customer) po.makeCopy();
		
		if(prevCustomer.getCustomerBillingInfo() != null &&
		   prevCustomer.getCustomerBillingInfo().getPaymentTerms() != null)
			 prevPaymentTermId = prevCustomer.getCustomerBillingInfo().getPaymentTerms().getID();
		else prevPaymentTermId = -1; 
			            
		
		prevRentInvoiceMethod = prevCustomer.getRentPeriod(); 
		
		if(!hasInvoicePerActivity)
		{
		   prevCustomersPerCluster = getSingleCustomersPerCluster((Customer)po);
		   // A copy is kept so that later edits to the live cluster object do not alter the
		   // baseline.
		   prevCustomersPerCluster = (CustomersPerCluster)(prevCustomersPerCluster != null 
		   		                     ? prevCustomersPerCluster.makeCopy(): null);
		}		
		
		if (txtCodeLabelLayoutPrice != null)
			txtCodeLabelLayoutPrice.resetCache();
		if (txtNameLabelLayoutPrice != null)
			txtNameLabelLayoutPrice.resetCache();
		if (txtPrepChargePrice != null)
			txtPrepChargePrice.resetCache();
		if (txtRestockingPrice != null)
			txtRestockingPrice.resetCache();
		if (txtStockChargePrice != null)
			txtStockChargePrice.resetCache();
		if (txtCustomerServiceCostsPrice != null)
		    txtCustomerServiceCostsPrice.resetCache();
		if (txtRentPrice != null)
			txtRentPrice.resetCache();
		if (txtServicePrice != null)
		    txtServicePrice.resetCache();
		if (txtLabelPrice != null)
			txtLabelPrice.resetCache();
		if (txtPatchPrice != null)
		    txtPatchPrice.resetCache();
	}
	
	
	@Override
	public PersistentObject load(long id) throws Exception
	{
		PersistentObject po = ProxyAppServer.getInstance().getCustomerMgr()
				.genericLoad(id, Customer.class);
		
		actionsAfterLoadingCustomer(po);
		
		return po;
	}

	/**
	 * Deletes by the ID of the current object only.
	 */
	public void remove() throws Exception
	{
		ProxyAppServer.getInstance().getCustomerMgr().deleteCustomer(
				getCurrentObject().getID());
	}

	/**
	 * Pushes edits to the server. It sets CRM change flags, computes which dependent data must be
	 * updated, and then writes billing logs and the rent coefficient.
	 */
	@Override
	public void store() throws Exception 
	{
		Customer cust = (Customer) getCurrentObject();
		
		if (hasCRM)  // Versiune cu interfata cu CRM
		{
		    CustomerBillingInfo cb2 = cust.getCustomerBillingInfo();
		    
		    Address ad1 = prevCustomer.getInvoiceAddress();		    
		    if(ad1 != null)
			{
		    	// Null text fields on both snapshots are turned into "" so that the equals
		    	// comparisons below cannot throw and treat null and empty as the same. City and
		    	// zip code are not normalised and must be non-null.
		    	if(ad1.getState() == null) ad1.setState("");
			    if(ad1.getCounty() == null) ad1.setCounty("");
			    if(ad1.getStreet() == null) ad1.setStreet("");
			    if(ad1.getStreet2() == null) ad1.setStreet2("");			    	
			}
		    
			Address ad2 = cust.getInvoiceAddress();		    
			if(ad2 != null)
			{
				if(ad2.getState() == null) ad2.setState("");
			    if(ad2.getCounty() == null) ad2.setCounty("");
			    if(ad2.getStreet() == null) ad2.setStreet("");
			    if(ad2.getStreet2() == null) ad2.setStreet2("");			    	
			}
						
		    if(cb1 != null && cb1.getBankAccount() == null) cb1.setBankAccount("");
		    if(cb2 != null && cb2.getBankAccount() == null) cb2.setBankAccount("");
		    
		    if(prevCustomer.getVatNumber() == null) prevCustomer.setVatNumber("");
		    if(cust.getVatNumber() == null) cust.setVatNumber("");
		    
		    // Any change here to the debtor, currency, language, VAT number, invoice address,
		    // billing info, payment method or type, name, phone or legal name marks the customer
		    // for CRM resync. A market segment change counts only when it moves to or from "XX".
		    if( 
                ((prevCustomer.getID() != prevCustomer.getDebtor().getID())&&(cust.getID() == cust.getDebtor().getID())) ||  // old customer becomes debtor		    	
			    (prevCustomer.getDebtor().getID() != cust.getDebtor().getID()) || // changed debtor
                (prevCustomer.getCurrency().getID() != cust.getCurrency().getID()) || //changed currency
                (prevCustomer.getLanguage().getID() != cust.getLanguage().getID()) ||  //changed langage
                (prevCustomer.getMarketSegment().getID() != cust.getMarketSegment().getID() && //changed marketSegment
                (prevCustomer.getMarketSegment().getCode().equals("XX")||cust.getMarketSegment().getCode().equals("XX"))) || //changed market segment between XX and rest of the customer market segment
                (!prevCustomer.getVatNumber().equals(cust.getVatNumber())) || //changed vat number  
                (ad1 == null && ad2 != null) || //changed invoice address
                (ad1 != null && ad2 == null) ||
                (ad1 != null && ad2 != null &&(
                 !ad1.getStreet().equals(ad2.getStreet()) ||
                 !ad1.getStreet2().equals(ad2.getStreet2())||
                 !ad1.getCity().equals(ad2.getCity()) ||
                 !ad1.getZipCode().equals(ad2.getZipCode()) ||
                 !ad1.getCounty().equals(ad2.getCounty()) ||
                 !ad1.getState().equals(ad2.getState()) ||
                 ad1.getHouseNr() != ad2.getHouseNr() ||
                 (ad1.getHouseNrExt() != null && ad2.getHouseNrExt() != null &&//changed the houseNr
                 !ad1.getHouseNrExt().equals(ad2.getHouseNrExt())) ||
                 (ad1.getHouseNrExt() == null && ad2.getHouseNrExt() != null) ||
                 (ad1.getHouseNrExt() != null && ad2.getHouseNrExt() == null))) ||                                          
                (cb1 == null && cb2 != null) || //changed the billing info
                (cb1 != null && cb2 == null) ||    
                (cb1 != null && cb2 != null && (
                !cb1.getBankAccount().equals(cb2.getBankAccount()) ||
                (cb1.getContactPerson() == null && cb2.getContactPerson() != null) ||
                (cb1.getContactPerson() != null && cb2.getContactPerson() == null) ||
                (cb1.getContactPerson() != null && cb2.getContactPerson() != null &&
                cb1.getContactPerson().getID() != cb2.getContactPerson().getID()) ||
                cb1.getPaymentTerms().getID() != cb2.getPaymentTerms().getID())) ||
                prevCustomer.getPaymentMethod() != cust.getPaymentMethod() || // changed the payment method
                prevCustomer.getPaymentType() != cust.getPaymentType()|| // changed the payment type
                !prevCustomer.getName().equals(cust.getName()) ||
                !prevCustomer.getPhoneNo().equals(cust.getPhoneNo())||
                !prevCustomer.getLegalName().equals(cust.getLegalName()) )
		    {
		    	// particularitatile clientului au fost modificate, sunt necesare modificari si in interfata cu CRM
		    	cust.setInformationChanged(true);
		    	
		    	
		    }
		    
		    // check as debtor	   
		    cust.setNewCRMInterface(false);
		    // A new CRM interface is needed only when a customer that was not its own debtor
		    // becomes one.
		    if(			    
		    	(prevCustomer.getID() != prevCustomer.getDebtor().getID())&&
		    	(cust.getID() == cust.getDebtor().getID()) // old customer becomes debtor		    	
		      )
			{
		    	cust.setNewCRMInterface(true);	
			}
		}   // end if(hasCRM)
		

		
		cust.setNewCutOffDate(newCutOffDate);
		cust.setAddFlagStartDate(addFlagStartDate);

        
        
        // Assumes both the old and the new customer have an invoice frequency; a null one would
        // throw here.
        boolean invFreqChanged = (prevCustomer.getInvoiceFrequency().getID() != cust.getInvoiceFrequency().getID());
        boolean paymentTermChanged = false;
        	if(cust.getCustomerBillingInfo() != null && cust.getCustomerBillingInfo().getPaymentTerms() != null) 
        	paymentTermChanged =  (prevPaymentTermId != cust.getCustomerBillingInfo().getPaymentTerms().getID());
        boolean contactPersonChanged = false;        
        // A contact person change is tracked only when invoices go to a separate debtor and option
        // 0 is selected. When no contact is set now, it counts as changed unless the previous ID
        // was -1.
        if(cust.getDebtor() != null && cust.getDebtor().getID() != cust.getID() && rbSendInvoiceTo != null && rbSendInvoiceTo.getSelectedValue() == 0)
        {
        	if(cust.getCustomerBillingInfo() != null  &&  cust.getCustomerBillingInfo().getContactPerson() != null)
			    contactPersonChanged =  (prevContactPersonId != cust.getCustomerBillingInfo().getContactPerson().getID());
        	else contactPersonChanged = prevContactPersonId != -1;
        }

        // Planned data is recalculated only when the allow-recalc box was changed and ended up
        // unticked.
        boolean updatePLPDforPlannedData = hasWebPlannedData && cbAllowRecalcPlannedDataWasChanged && !cbAllowRecalcPlannedData.isSelected();
        
        
        
		try 
		{
		   ProxyAppServer.getInstance().getCustomerMgr().updateCustomer(cust,
            		                                             !hasInvoicePerActivity && invFreqChanged,
                                                                 deleteGDTransactions,
                                                                 updateARTransactions, 
                                                                 paymentTermChanged,
                                                                 "Customer",
                                                                 contactPersonChanged,
                                                                 updatePLPDforPlannedData);  
			if(cust.getAddFlagStartDate() != null)
			{
				try
				{
					// A flag start date equal to the system max date means the unique-item flag is
					// removed; any other date creates or updates it. Failures are only logged, so
					// the customer update still stands.
					if(ABSUtil.compareSQLDates(cust.getAddFlagStartDate(), ABSUtil.getABSMaxDate()) == 0)
						ProxyAppServer.getInstance().getScanMgr().removeUniqueItemFlag(cust.getID());
					else
					{
						ProxyAppServer.getInstance().getScanMgr().createOrUpdateUniqueItemFlag(cust.getID(), 
								                                                               ABSUtil.fromDateToLong(cust.getAddFlagStartDate()));
					}	
				}catch(Exception ex)
				{
					ExceptionHandler.handleWithLogOnly(ex, "Error");
				}
			}
							                                                             
		}
		catch(WarningException we)
		{
			JOptionPane.showMessageDialog(this, we.getMessage(), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
		}
        
        if(useCustomerBillingLog)
        {
        	try
        	{
        		determineCustomerBillingLogs(cust);
        	}catch(Exception ex)
        	{
        		ExceptionHandler.handleWithLogOnly(ex, "");
        	}
        	
        }
        		
        // Cleared after the logs above have used it, so the next save does not reuse the cut-off
        // date.
        newCutOffDate = null;
        
 
        // Actualizare Rent Price Coefficient  
        if(txtContractCoefficientValue != null && 
        		(prevContractCoefficient != txtContractCoefficientValue.getValue()) && 
        		(prevInvoiceFrecvency != 112L) && 
        		(cmbInvoiceFrequency.getSelectedItem() != null) &&
        		(((InvoiceFrequency)cmbInvoiceFrequency.getSelectedItem()).getID() == 112L) 
          )
        {
        	 ProxyAppServer.getInstance().getCustomerMgr().updateCustomerRentPriceCoefficient(
        			 cust.getID(), txtContractCoefficientValue.getValue()); 
        }

	}
	
	/**
	 * Writes billing log rows for changes to frequency, rent period or cluster. Without
	 * invoice-per-activity it compares a single cluster; otherwise it compares the full cluster
	 * lists.
	 */
	private void determineCustomerBillingLogs(Customer cust) throws Exception
	{	
		if(!hasInvoicePerActivity)
		{
			CustomersPerCluster cpc = getSingleCustomersPerCluster(cust);
			
			if(((prevCustomer.getInvoiceFrequency().getID() != cust.getInvoiceFrequency().getID()) ||
                (prevCustomer.getRentPeriod() != cust.getRentPeriod())) ||
                  (cpc != null && prevCustomersPerCluster == null ) ||
                   prevCustomersPerCluster != null && cpc == null ||
                   (cpc != null && prevCustomersPerCluster != null && 
                                  cpc.getCluster().getID() != prevCustomersPerCluster.getCluster().getID())
              )
			{
				createCustomerBillingLog(prevCustomer, cust, prevCustomersPerCluster, cpc);
			}
			
			return;
		}	
		
		ArrayList before = (ArrayList)(prevCustomer.getAllCustomersPerCluster() != null ?
				                       prevCustomer.getAllCustomersPerCluster().clone() : new ArrayList());
		
		
		ArrayList after = getAllNotDeletedClusters(cust);
		
		// If the common part is smaller than either list, clusters were added or removed.
		ArrayList commonPart = calcCommonClusters(before, after);
		
		if(!((prevCustomer.getInvoiceFrequency().getID() != cust.getInvoiceFrequency().getID()) ||
           (prevCustomer.getRentPeriod() != cust.getRentPeriod()) ||
           (commonPart.size() != before.size()) ||
           (commonPart.size() != after.size()) )
          )  
		{
			return;
		}	
		
		before.removeAll(commonPart);
	    after.removeAll(commonPart);
		
	    Iterator it1 = before.iterator();
		Iterator it2 = after.iterator();
		
		CustomersPerCluster cpc1, cpc2;
		
		boolean atLeastOneChange = false;
		
		// Removed and added clusters are paired in order. A shorter side yields null, giving one
		// log per pair, for example two removed and one added give two logs, the second with a
		// null new cluster.
		while(it1.hasNext() || it2.hasNext())
		{
			cpc1 =  (CustomersPerCluster)(it1.hasNext() ? it1.next() : null);
			cpc2 =  (CustomersPerCluster)(it2.hasNext() ? it2.next() : null);
			
			createCustomerBillingLog(prevCustomer, cust, cpc1, cpc2);
			atLeastOneChange = true;
		}
		
		// Reached when only frequency or rent period changed. The cluster passed is the first
		// common one only when more than one is common; otherwise null is logged.
		if(!atLeastOneChange)
		{
			CustomersPerCluster cpc =  (CustomersPerCluster)((commonPart != null && commonPart.size() > 1)? 
					commonPart.get(0) : null);
			createCustomerBillingLog(prevCustomer, cust, cpc, cpc);
		}
		
		return;
	}
	
	/**
	 * Builds one log row holding the old and new rent period, invoice frequency and cluster, plus
	 * the pending cut-off date. It needs cust to have a debtor.
	 */
	private void createCustomerBillingLog(Customer prevCustomer, Customer cust, 
			                              CustomersPerCluster oldCpc, CustomersPerCluster newCpc) throws Exception
	{
		CustomerBillingLog cbl = new CustomerBillingLog();
		
		cbl.setCustomerLink(new CustomerLink(cust.getID()));
		cbl.setDebtor(new CustomerLink(cust.getDebtor().getID()));
		cbl.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
		
		cbl.setOldRentPeriod(prevCustomer.getRentPeriod());
		cbl.setNewRentPeriod(cust.getRentPeriod());
		
		cbl.setOldInvoiceFrequency(prevCustomer.getInvoiceFrequency());
		cbl.setNewInvoiceFrequency(cust.getInvoiceFrequency());
		
		cbl.setOldCluster(oldCpc!=null ? oldCpc.getCluster() : null);
		cbl.setNewCluster(newCpc!=null ? newCpc.getCluster() : null);
		
		cbl.setCutOffDate(newCutOffDate);
		
		ProxyAppServer.getInstance().getBillingMgr().genericCreate(cbl);
	}



	/**
     * Maps the screen values to the internal object. 
     */
    protected void mapScreenToObject(PersistentObject po) {

        if (po == null) {
            return;
        }

        Customer c = (Customer) po;
        // A quick Save is handled before the city typed last has lost the focus: its copy to the
        // delivery and billing addresses is made first, as leaving the city makes it
        if (mailAddressPanel.txtCity.isFocusOwner()) {
            mailCityCopy.focusLost(null);
        }

        if (contractCustDialog != null){
        }
        // Account nr
        if(srfCustomer.getText() != null && !srfCustomer.getText().equals("")
                && !srfCustomer.getText().equals(srfCustomer.getNotNullText())){
            long custNumber = (Long.parseLong(srfCustomer.getText()));
            c.setNumber(custNumber);

        c.setName(
                txtName.getText());
        c.setLegacyCustomerNumber(
                txtLegacyCode.getText());
        c.setLegalName(
                txtLegalName.getText()
        );

        
        // The debtor is rebuilt from the selected receivable account, copying only these fields,
        // rather than storing that Customer object directly.
        if (srfAccountReceivable.getSelectedCustomer()!=null){
            Customer account = (Customer)srfAccountReceivable.getSelectedCustomer();
            Debtor debtor = new Debtor(account.getID());
            debtor.setNumber(account.getNumber());
            debtor.setName(account.getName());
            debtor.setPaymentType(account.getPaymentType());
            debtor.setOwnedContainer(account.getOwnedContainer());
            debtor.setEdiMethod(account.getEdiMethod());
            debtor.setCustomerBillingInfo(account.getCustomerBillingInfo());
            debtor.setActive(account.isActive());
            debtor.setDateInactive(account.getDateInactive());
                    
            c.setDebtor(debtor);
        }
        c.setContractPeriod(contractPeriod);
        c.setProlongationPeriod(prolongationPeriod);
        c.setCancelAdvancePeriod(cancelAdvancePeriod);
        if(hasContractPO){
            c.setSubcontractor(cbSubcontractor.isSelected() ? 1 : 0);
            c.setSubcontractPartner((Competitor)cmbSubcontractPartner.getSelectedItem());
        }

        // BusinessUnit
        c.setDefaultBU((BusinessUnit)cmbDefaultBU.getSelectedItem());
        c.setDefaultInvoiceBU((BusinessUnit)cmbDefaultInvoiceBU.getSelectedItem());
        // Account administration
        c.setSearchName(
                txtSearchName.getText()
        );

        // Address
        Address mailAddress = null;
        mailAddress = (Address)c.getMailAddress();
        if(mailAddress == null) {
            mailAddress = new Address();
        }
        mailAddressPanel.mapPanelToObject(mailAddress);
        c.setMailAddress(mailAddress);
        c.setCountry((Country)cmbCountry.getSelectedItem());
        // The currency is first taken from the country default. The currency combo overrides it
        // further down, so the combo value wins when both are set.
        if (c.getCountry() != null){
           c.setCurrency(c.getCountry().getDefaultCurrency());
        }
        // contacts        
        c.setEMail(emailAddressPanel.getEmailAddress());
        
        // Without a phone-format list the raw text is always stored. With one, text that still
        // contains the mask leaves the stored phone number unchanged, while the fax branch clears
        // the fax to "".
        if (pfdList == null) {
            c.setPhoneNo(txtPhone.getText());
        } else if (!containsMask(txtPhone.getText())) {
            c.setPhoneNo(txtPhone.getText());
        }
        
        if (pfdList == null) {
            c.setFaxNo(txtFax.getText());
        } else if (!containsMask(txtFax.getText())){
            c.setFaxNo(txtFax.getText());
        } else {
            c.setFaxNo("");
        }
        
        // Properties
        c.setLanguage((Language)cmbLanguage.getSelectedItem());
        c.setCurrency((Currency)cmbCurrency.getSelectedItem());
        c.setMarketSegment((MarketSegment)cmbMarketSegment.getSelectedItem());
        c.setSalesArea((SalesArea)cmbSalesArea.getSelectedItem());
        c.setChain((Chain)cmbChain.getSelectedItem());
        c.setNationalAccount((NationalAccount)cmbNationalAccount.getSelectedItem());
        c.setServiceEmployee(srfServiceEmployee.getSelectedEmployee());
        // An empty CoC or PN number is stored as "0", never as an empty string.
        c.setCocNumber(txtCocNumber.getText() != null && !txtCocNumber.getText().equals("") ? txtCocNumber.getText() : "0");
        c.setPnNumber(txtPnNumber.getText() != null && !txtPnNumber.getText().equals("") ? txtPnNumber.getText() : "0");
        c.setCustomerRanking((CustomerRanking)cmbRanking.getSelectedItem());        
        c.setAcquisitionCode((AcquisitionCode)cmbAcquisitionCode.getSelectedItem());
        c.setCommonCustomer((Customer)srfCommonCustomer.getPersistentObject());
        if (hasSiccodes){
            // With SIC codes, the code and ID are only replaced when a record with a non-zero ID
            // is selected. Otherwise free text is stored with the ID -999, which marks it as not
            // linked.
            if (srfSicCode.getPersistentObject() != null && srfSicCode.getObjectID() != 0){
                c.setSicCodeId(srfSicCode.getObjectID());
                c.setSicCode(srfSicCode.getDisplayedCode());
            }
        }else{
            c.setSicCode(txtSiccode.getText());
            c.setSicCodeId(-999L);
        }   
        c.setRemark(txtRemark.getText());
        c.setDateActive(dfDateActive.getSQLDate());
        c.setDateInactive(dfDateInactive.getSQLDate());
        c.setActive(cbActive.isSelected());
        
        // Calculation
        c.setReturnLinen(cmbReturnLinen.getSelectedOption());
        c.setStandardQtyDefinition(rbStandardQuantities.getSelectedValue());
        c.setSoilCount(cbSoilCount.isSelected());

        c.setStandardsBasedOn(cmbStandardsBasedOn.getSelectedOption());
        c.setCommunicationMethod((CommunicationMethod) cmbCommunicationMethod.getSelectedItem());
        if(hasLinenDeliveryStabilizer){
            c.setLinenOrderingMethod(cbLinenOrderingMethod.isSelected() ? 1 : 0);
        }else{
            c.setLinenOrderingMethod(0);
        }
        // When neither the MAG module nor the internal-BU setting is on, the screen shows no customer
        // type, ordering stock room or internal BU: they stay as stored.
        if (useMAG || settingInternalBU){ //if selected from Module Settings wizard
        	if (cbInternalCustomer.isSelected()){
                c.setCustomerType(cmbCustomerType.getSelectedOption());
            }else{
                c.setCustomerType(0);
            }
            // The internal BU is kept only when customer type option 2 is chosen, even if the
            // internal-customer box is unticked.
            if (cmbCustomerType.getSelectedOption() == 2){ //Internal BU selected
                c.setInternalBU((BusinessUnit)cmbInternalBU.getSelectedItem());
            }else{
                c.setInternalBU(null);
            }
        }
       
        if(settingBillingTab > 0 && useLossForPool){
            c.setChargeLossForPoolItems(cbChargeLossForPoolAfterXDays.isSelected() ? 1 : 0);
        }
            
        if(isAMM){
            c.setTargetAccount(cbTargetAccount.isSelected());
        }
        if(useMAG){
        	if (cmbOrderingStockRoom.getSelectedItem() != null) {
        		c.setOrderingStockRoom((StockRoom)cmbOrderingStockRoom.getSelectedItem());	
			}else
				c.setOrderingStockRoom(null);
        }               
        c.setImportOccupancyHHT(cbImportOccupancyHHT.isSelected());
        c.setAllowNegativeStockCount(cbAllowNegativeStockCount.isSelected());
        if(useSortingSystemDVT)
            c.setInscanBasedForecast(cbInscanBasedForecast.isSelected());
        c.setCleanReturnFreeOfCharge(hasBM2Excess ? cbCleanReturnsFreeOfCharge.isSelected() : false);
        if(hasORS)
            c.setSecondLanguage((Language)cmbSecondLanguage.getSelectedItem());
        c.setAllowRecalcPlannedData(cbAllowRecalcPlannedData.isSelected() ? 1 : 0);
        
        if (useLinenSmoothener){
            // determine reduce factor
            c.setLinenReduceFactor(cmbLinenReduceFactor.getSelectedOption());
        }else{
           c.setLinenReduceFactor(0);
        }
        // Delivery address
        Address deliveryAddress = null;
        deliveryAddress = (Address)c.getVisitAddress();
        if(deliveryAddress == null) {
            deliveryAddress = new Address();
        }
        deliveryAddressPanel.mapPanelToObject(deliveryAddress);
        c.setVisitAddress(deliveryAddress);
        
        if(cmbDeliveryNoteLayout.isVisible()){
        	c.setDeliveryNoteLayout((FormLayout)cmbDeliveryNoteLayout.getSelectedItem());	
        }else{
        	c.setDeliveryNoteLayout(defaultClientDelNoteLayout != null ? (FormLayout)defaultClientDelNoteLayout : new FormLayout());
        }       
            
        c.setSuppressPrintDelNote(cbSuppressPrintingDelNotes.isSelected());
        c.setSuppressColDelNoteLinen(cbSuppressColDelNoteLinen.isSelected());
        c.setConsignmentNoteLevel(cmbConsignmentNoteLevel.getSelectedOption());
        c.setConsignmentNoteLayout((FormLayout)cmbConsignmentNoteLayout.getSelectedItem());
        // Correct inventory
        c.setCorrectShortages(cbShortages.isSelected());
        c.setCorrectOverDeliveries(cbOverDeliveries.isSelected());
        // Supply and fetch
        c.setPasserByCustomer(cbPasserByCustomer.isSelected());
        c.setSignatureRequired(cbSignatureRequired.isSelected());
        c.setRouteAssistantOnSiteSoilScan(cbOnSiteSoilScan.isSelected());
        // Logical units AND Delivery
        if(getMode() != 1 && getMode() != 4){
            c.setLinenDeliveryDays(getLinenDeliveryDays());
            c.setAllDeliverySchemes(deliverySchemesTable.getTableModel().getDataArray()); 
        }else{
            c.setLinenDeliveryDays(getLinenDeliveryDays());
            c.setAllDeliverySchemes(deliverySchemesTable.getTableModel().getDataArray()); 
        }


        c.setUsesBundles(cbUsesBundles.isSelected());
        c.setBulkDelivery(cbBulkDelivery.isSelected());
        if(hasBudgetControlReallocate)
            c.setAllocationMethod(cbAllocationMethod.isSelected() ? 2 : 0);
        else
            c.setAllocationMethod(0);
        c.setDelnoteForBulkputupItems(cbPrintPackingNoteForBulk.isSelected() ? sfCopies.getIntValue() : 0);
        c.setDeliveryNoteWithPrices(cbDeliveryNotePrices.isSelected());
        
        if (!useTRADE){
            c.setPhasedDeliverySalesNotes(cmbPhasedDeliverySN.getSelectedOption());
        }else{
            c.setPhasedDeliverySalesNotes(cmbPhasedDeliveryWO.getSelectedOption());
        }
            
        /******* Garment ******/
        c.setGarmentDeliveryDays(getGarmentDeliveryDays());
        c.setLockerManagement(cbLockerManagement.isSelected());
        // Runs the locker-management action with the saved state so the dependent screen controls
        // are refreshed.
        actionLockerManagement(true,true);
        c.setUsesGarmentDispenser(cbUseGarmentDispenser.isSelected());
        
        c.setCodeGarmentsUniquely(cbCodeUniquely.isSelected());
        if(useExtendedCodeUniqueCog){
        c.setCOGAllowedOnlyPLPC(cbCogAllowedOnlyPlpc.isSelected());
        c.setAddCogPrice(addCogPrice);
        }
        c.setPreWashForGarments(cbPreWashForGarments.isSelected() ? 1 : 0);
        c.setSwingSuitDelivery(cbSwingSuitDelivery.isSelected());
        c.setServiceTeam((ServiceTeam)cmbServiceTeam.getSelectedItem());
        c.setReturnGarments(cmbReturnGarments.getSelectedOption());
        c.setOutScanSort(cmbOutScanSort.getSelectedOption());
        c.setCustomerRelated(cmbCustomerRelated.getSelectedOption());
        
        // The four screen choices are packed into one value by the Customer helper; the first
        // argument is true when quantities are shown per value 1.
        c.setScansOnDeliveryNote(Customer.computeShowOnDeliveryNote( rbQuantitiesPer.getSelectedValue() == 1, cbOutscannedItems.isSelected(),cbItemsDeliveredFromStock.isSelected(),cbItemsReturnedToStock.isSelected()));
        
        
        c.setSuppressPrintDelNoteBatch(cbSuppressPrintingDelNotesBatch.isSelected());
        c.setAllowAutomaticSales(cbAllowAutomaticSales.isSelected());
        c.setChargeWashFirstIssue(cbChargeWashFirstIssue.isSelected());
        c.setChargeResidualValue(cbChargeResidualValue.isSelected());
        // Three-state value: 0 when not allowed, 1 when allowed but not charged, 2 when allowed
        // and charged. The same encoding is used for COG repairs and variable services.
        c.setChargeRepairs(cbAllow.isSelected() ? cbChargeRepairs.isSelected() ? 2 : 1 : 0);
        c.setChargeRepairCog(cbAllowCOG.isSelected() ? cbChargeRepairsCOG.isSelected() ? 2 : 1 : 0);
            if(hasVariableServices)
                c.setVariableServices(cbAllowVariable.isSelected() ? cbChargeVariableServices.isSelected() ? 2 : 1 : 0);
               
        c.setChargeLossCharge(cbChargeLossCharge.isSelected());
        c.setDepreciationLossCharge(cbDepreciationLossCharge.isSelected());
        
        if(useFakt)
            c.setRepairSpecifOnInvoice(cmbRepairSpecifOnInvoice.getSelectedOption());
               
        if(hasRentBasedOnReturnWeeks && !settlementActive){
            c.setAllowChargeReturnRent(cbReturnRent.isSelected() ? (byte)1 : 0);
            if(cbReturnRent.isSelected())
                c.setReturnRentWeeks(sfReturnRentWeeks.getIntValue());
            else
                c.setReturnRentWeeks(0);

            c.setAllowChargeMinRent(cbMinRent.isSelected() ? (byte)1 : 0);
            if(cbMinRent.isSelected())
                c.setMinRentWeeks(sfMinRentWeeks.getIntValue());
            else
                c.setMinRentWeeks(0);
        }        
        if(hasResidualValueHistory){
            c.setChargeAmortizedUniqueItems(cbChargeAmortizedUniqueItems.isSelected() ? 1 : 0);
        }
        c.setMarkingGarment(txtCustNameOnLabel.getText());
        
            if (cmbRentSpecification.getSelectedItem()!=null) {
                c.setGarmentRentSpecification(cmbRentSpecification.getSelectedOption());
            }
        c.setDaysNoPrepCharge((short)sfNoPrepChargesFor.getIntValue());
        c.setDaysSpecialGrade((short)sfFirst.getIntValue());
        c.setFirstDaysGrade((QualityGrade)cmbFirstDayGrade.getSelectedItem());
        c.setFirstIssueGrade((QualityGrade)cmbFirstIssueGrade.getSelectedItem());
        c.setQualityGrade((QualityGrade)cmbQualityGrade.getSelectedItem());
        
        c.setCodeLabelLayout((LabelLayout)cmbCodeLabelLayout.getSelectedItem());
        c.setNameLabelLayout((LabelLayout)cmbNameLabelLayout.getSelectedItem());
        c.setAllCodeLabelLayoutPrices(txtCodeLabelLayoutPrice.getAllPrices());
        c.setAllNameLabelLayoutPrices(txtNameLabelLayoutPrice.getAllPrices());
        c.setAllPrepChargePrices(txtPrepChargePrice.getAllPrices());
        if ((cmbEmblemSpecification.getSelectedItem()!= null || cmbEmblemSpecification.isEnabled()))
            c.setEmblemSpecification(cmbEmblemSpecification.getSelectedOption());

        c.setAllRestockingFeePrices(txtRestockingPrice.getAllPrices());
        c.setAllStockChargePrices(txtStockChargePrice.getAllPrices());
        // Insurance is reset to 0 with image care, or when the customer has no garment delivery
        // days.
        if(hasImageCare || c.getGarmentDeliveryDays()==null || c.getGarmentDeliveryDays().size()==0){
            c.setGarmentInsurance(0);
        }
        c.setSeasonAutoflagAllowed(cbSeasonAutoflagAllowed.isSelected());
        c.setDepositStockAllowed(cbDepositStockAllowed.isSelected()); 
        c.setOutscanconfirmwearerchng(cbOutscanConfirmWearerChange.isSelected());
        c.setShowReasonCodeOutscan(cbShowReasonCodeOutscan.isSelected());
        c.setFlatRatedTypeCharge(cbFlatRatedTypeCharge.isSelected());
        
        if (cbLockerManagement.isSelected()){
            CustomerLockerManagement clm = c.getCustomerLockerManagement();
            // A new locker record gets the customer ID and flag 'I' so it is inserted; an existing
            // one keeps its flag.
            if(clm == null){
                clm = new CustomerLockerManagement(c.getID());
                clm.setDBFlag('I');
            }
            clm.setUseLockerObligated(cbUseLockerObligated.isSelected());
            
            if (cbChargeRent.isSelected()){
                clm.setChargeRent(rbChargeRent.getSelectedValue());
                clm.setActualRentPrice(txtRentPrice.getPersistentObject());
                clm.setAllRentPrices(txtRentPrice.getAllPrices());
                // In mode 4 every rent price not marked 'D' is flagged 'I', so the copied prices
                // are inserted as new rows instead of updating the source rows.
                if(getMode() == 4){
                    if(clm.getAllRentPrices() != null){
                        Iterator it = clm.getAllRentPrices().iterator();
                        while(it.hasNext()){
                            IPOPrice price = (IPOPrice)it.next();
                            if(price.getDbFlag() != 'D'){
                                price.setDbFlag('I');
                            }
                        }
                    }
                }
                clm.setFixedNumberBank(sfNrBankLockers.getIntValue());
            }else{
                clm.setChargeRent(0);
                clm.setFixedNumberBank(0);
            }
      
            if (cbChargeService.isSelected()){
                clm.setChargeService(rbChargeService.getSelectedValue());
                clm.setActualServicePrice(txtServicePrice.getPersistentObject());
                clm.setAllServicePrices(txtServicePrice.getAllPrices());
                // Same mode-4 rule for service prices: every price not marked for deletion is
                // re-inserted.
                if(getMode() == 4){
                    if(clm.getAllServicePrices() != null){
                        Iterator it = clm.getAllServicePrices().iterator();
                        while(it.hasNext()){
                            IPOPrice price = (IPOPrice)it.next();
                            if(price.getDbFlag() != 'D'){
                                price.setDbFlag('I');
                            }
                        }
                    }
                }
            }else{
                clm.setChargeService(0);
            }
            clm.setShowLockerOnRouteList(cbShowLockerOnRouteList.isSelected());
            c.setCustomerLockerManagement(clm);
        }else{
            c.setCustomerLockerManagement(null);
        }
        c.setChargePreCharge(cbGeneralPrepCharge.isSelected());
        c.setChargeRestockingFee(cbRestockingPrice.isSelected());
        c.setChargeStockCharge(cbStockChargePrice.isSelected());
        if(cbChargeServiceCosts != null){
            c.setChargeServiceCosts(cbChargeServiceCosts.isSelected());
        }
            
        c.setPhasedDeliveryWO(cmbPhasedDeliveryWO.getSelectedOption());
        if(hasGarmentBatchSort){
            c.setGarmentBatchSorting(cmbGarmentBatchSorting.getSelectedOption());
            c.setBoxDeliveryDocument(cbBoxDeliveryDocument.isSelected());
        }
        c.setUseMasterAccount(txtMasterAccount.getValue());
        // A master account object is stored only for association value 3; every other value clears
        // it.
        if (c.getUseMasterAccount() == 3){
            c.setMasterAccount(txtMasterAccount.getMasterAccount());
        }else{
            c.setMasterAccount(null);
        }
        c.setAssociationType(txtMasterAccount.getAssociationType());
        c.setAllowOtherContracts(txtMasterAccount.isAllowOtherContracts());
        c.setAllowOtherPriceLists(txtMasterAccount.isAllowOtherPriceList());
        // Restriction and price-list inheritance are only taken from the field when master account
        // management is off; with it on, both are forced to false.
        if (!useMasterAccountManagement){
        	c.setRestrictOnMAProducts(txtMasterAccount.isRestrictOnMAProducts());
            c.setInheritMaPriceList(txtMasterAccount.isInheritMAPriceList());
        }else{
        	c.setRestrictOnMAProducts(false);
            c.setInheritMaPriceList(false);
        }
        // The relation is stored only under master account management with a value other than 1 or
        // 3; otherwise it is 0.
        if(useMasterAccountManagement && txtMasterAccount.getValue() != 1 && txtMasterAccount.getValue() != 3){
            c.setMasterAccountRelation(txtMasterAccount.getMasterAccountRelation());
        }else{
            c.setMasterAccountRelation(0);
        }
        // all records must be in debtor set as well as records with debtor nr
        if (srfCustomer.getSelectedCustomer()!=null) {
            if(srfAccountReceivable.getSelectedCustomer()!=null){
                // Billing info is only kept when the account receivable is the customer itself,
                // matched by ID or by displayed code. Any other debtor, or none, turns it off.
                // When no customer is selected, the previous flag value is kept.
                if(srfCustomer.getSelectedCustomer().getID() == srfAccountReceivable.getSelectedCustomer().getID() ||
                        srfCustomer.getDisplayedCode().equals(srfAccountReceivable.getDisplayedCode()) ){
                    customerBillingInfoActivated = true;
                }else{
                    customerBillingInfoActivated = false;
                }

            }else{
                customerBillingInfoActivated = false;
            }
        }
        // tab invoice to -------------------------------------------------
        if(settingBillingTab == 2){

            c.setInvoiceLayout((FormLayout)cmbInvoiceLayout.getSelectedItem());
            // Frequency radio value 1 stores frequency ID 0. Cluster and split settings are only
            // read for value 2.
            c.setInvoiceFrequency(rbFrequency.getSelectedValue() == 1 ? new InvoiceFrequency(0L) : (InvoiceFrequency)cmbInvoiceFrequency.getSelectedItem());
            if(rbFrequency.getSelectedValue() == 2){
                // modify cluster mapping
                setSingleCluster(c, (Cluster)cmbCluster.getSelectedItem());
                c.setSplitInvoices(cmbSplitInvoice.getSelectedOption());
            }
            c.setPaymentMethod(rbPaymentMethod.getSelectedValue());
            c.setPaymentType(cmbPaymentType.getSelectedOption());
             // Called after the payment type is set so that controls depending on a US payment
             // type match the new value.
             actionPaymentTypeUSSelected();
            c.setInvoiceCopies(sfInvoiceCopies.getIntValue());
            
            c.setMinimumInvoiceAmount(txtMinInvoiceAmount.getValue());
            c.setWeeklyMinInvAmount(cbWeeklyMinInvAmount.isSelected());
            
            c.setTaxable(rbTax.getSelectedValue() == 1);
            c.setStates((States)cmbStates.getSelectedItem());
           
            // For Canada with US tax definitions, the county authority is the first entry in the
            // county model (null when the model is empty) and the city authority is always
            // cleared.
            if(isInCanada && isTaxDefinitionUS){
                ArrayList data = ((CityCountyComboModel)cmbCountyTax.getModel()).getDataArray();
                if(data != null && data.size() > 0){
                    c.setCountyTaxAuthority((CityCounty)data.get(0));
                }else{
                    c.setCountyTaxAuthority(null);
                }
                c.setCityTaxAuthority(null);
            }else{
                if (cbCity.isSelected())
                    c.setCityTaxAuthority((CityCounty)cmbCityTax.getSelectedItem());
                else
                    c.setCityTaxAuthority(null);
                if (cbCounty.isSelected())
                    c.setCountyTaxAuthority((CityCounty)cmbCountyTax.getSelectedItem());
                else
                    c.setCountyTaxAuthority(null);
            }
            c.setSendInvoiceTo(rbSendInvoiceTo.getSelectedValue());
            if(customerBillingInfoActivated){
                CustomerBillingInfo cbi = c.getCustomerBillingInfo();
                if(cbi == null){
                    cbi = new CustomerBillingInfo();
                    cbi.setDbFlag('I');
                    // A new billing record shares the customer's ID in mode 2, the mode in which
                    // that ID is used here.
                    if(getMode() == 2){
                        cbi.setID(c.getID());
                    }

                }
                // The statement cut-off date is carried over from the loaded customer except in
                // mode 1, where it starts empty.
                if(initialCustomer.getCustomerBillingInfo() != null && getMode() != 1){
                    cbi.setStatementCutOffDate(initialCustomer.getCustomerBillingInfo().getStatementCutOffDate());
                }else{
                    cbi.setStatementCutOffDate(null);
                }
                cbi.setSendStatement(rbSendStatement.getSelectedValue());
                cbi.setStatementFrequency((InvoiceFrequency)cmbFrequencyStatement.getSelectedItem());

                cbi.setSendDirectInvoiceByEmail(cbSendByEmailDir.isSelected());
                cbi.setSendStatementByEMail(cbSendByEmailStat.isSelected());
                cbi.setSendInvoiceByEmail(cbSendByEmail.isSelected());
                cbi.setSendDirectInvoiceByFax(cbSendByFaxDir.isSelected());
                cbi.setSendStatementByFax(cbSendByFaxStat.isSelected());
                cbi.setSendInvoiceByFax(cbSendByFax.isSelected());

                cbi.setAttachInvoiceCopies(cbAttachInvoice.isSelected());
                cbi.setStatementPerCustomer(cbStatementPerCustomer.isSelected());
                cbi.setStatementLayout((FormLayout)cmbStatementLayout.getSelectedItem());
                cbi.setStatementCopies(sfStatementCopies.getIntValue());


                cbi.setContactPerson((ContactPerson)cmbStatementContactPerson.getSelectedItem());

                if(cbi.getInvoiceAddress() == null){
                    cbi.setInvoiceAddress(new Address());
                }
                billingAddress.mapPanelToObject(cbi.getInvoiceAddress());
                c.setInvoiceAddress(cbi.getInvoiceAddress());


                if(cbFinancialCharge.isSelected()){
                    if(settingAragingMethod == 3){
                        // Under ageing method 3 the system-wide day count applies to every
                        // customer, and a configured 0 is raised to 1. The per-customer day field
                        // is ignored.
                        cbi.setFinanceChargeDays(settingFinanceChargeDays == 0 ? 1 : settingFinanceChargeDays); // under this method this number of days applies to all customers
                    }else{
                        cbi.setFinanceChargeDays(sfFinancialChargeDays.getIntValue());
                    }
                    }else{
                    cbi.setFinanceChargeDays(0);
                }
                cbi.setPaymentTerms((PaymentTerms)cmbPaymentTerms.getSelectedItem());
                cbi.setPayByCustomer(srfPayByCustomer.getSelectedCustomer());
                // Pay-by type is 1 only when its checkbox is visible and ticked.
                cbi.setPayByCustomerType(cbPayByCustomer.isVisible() && cbPayByCustomer.isSelected() ? 1 : 0);
                cbi.setFinanceChargePutOn(rbPutOn.getSelectedValue());
                cbi.setCreditLimit(txtCreditLimit.getValue());
                cbi.setCollectionResponsible(srfCollectionResponsible.getSelectedEmployee());
                cbi.setDelinquentMarkAfter(sfDelinquentAfter.getIntValue());

                cbi.setConsolidatedReportInv(cbConsolidatedReportInvoice.isSelected());
                if(rbFrequency.getSelectedValue() == 2){
                    cbi.setConsolidatedInvoice(cbConsolidatedInvoices.isSelected());
                }else{
                    cbi.setConsolidatedInvoice(false);
                }
                cbi.setCreditSqueezePerc(txtCreditSqueeze.getValue());


                if(hasCreditCardInterface){
                    cbi.setGeneratePayment(rbCreditCardPayment.getSelectedValue());
                    cbi.setProfileNumber(txtCreditCardProfileNumber.getText());
                    cbi.setCreditCardInfo(txtCreditCardInternalInfo.getText());
                }

                // These four checks cover every email/fax combination, so sendInvoiceBy always
                // ends up 0, 1 or 2. Both boxes ticked still gives 2 (email), with the fax flag
                // also set.
                if(!cbSendByEmail.isSelected() && !cbSendByFax.isSelected()){
                    cbi.setSendInvoiceBy(0);
                    cbi.setSendInvoiceByEmail(false);
                    cbi.setSendInvoiceByFax(false);
                }
                if(!cbSendByEmail.isSelected() && cbSendByFax.isSelected()){
                    cbi.setSendInvoiceBy(1);
                    cbi.setSendInvoiceByEmail(false);
                    cbi.setSendInvoiceByFax(true);
                }
                if(cbSendByEmail.isSelected() && !cbSendByFax.isSelected()){
                    cbi.setSendInvoiceBy(2);
                    cbi.setSendInvoiceByEmail(true);
                    cbi.setSendInvoiceByFax(false);
                }
                if(cbSendByEmail.isSelected() && cbSendByFax.isSelected()){
                    cbi.setSendInvoiceBy(2);
                    cbi.setSendInvoiceByEmail(true);
                    cbi.setSendInvoiceByFax(true);
                }
                c.setCustomerBillingInfo(cbi);
            }else{
                // Billing info that existed before and was not flagged 'I' is marked 'D' so it is
                // deleted on save. This assumes c still holds that object, because
                // getCustomerBillingInfo() is dereferenced without a null check.
                if(initialCustomer.getCustomerBillingInfo() != null && initialCustomer.getCustomerBillingInfo().getDbFlag() != 'I'){
                    c.getCustomerBillingInfo().setDbFlag('D');
                }
                c.setInvoiceAddress(null);
            }

            // Invoice-to value 1 without own billing info drops the separate invoice address and
            // extra names; otherwise they are filled from the second billing address panel.
            if(rbFrequency.getSelectedValue() == 2){
                if(rbSendInvoiceTo.getSelectedValue() == 1 && !customerBillingInfoActivated){
                    c.setInvoiceAddress(null);
                    c.setExtraname1("");
                    c.setExtraname2("");
                }else{
                    if(c.getInvoiceAddress() == null){
                        c.setInvoiceAddress(new Address());
                    }
                    billingAddress2.mapPanelToObject(c.getInvoiceAddress());
                    c.setExtraname1(txtExtraname1.getText());
                    c.setExtraname2(txtExtraname2.getText());
                }
            }else{
                // reset
                c.setExtraname1("");
                c.setExtraname2("");
                // Any frequency other than 2 clears the cluster and split settings.
                setSingleCluster(c,null);
                c.setSplitInvoices(0);
                if(!customerBillingInfoActivated){
                    c.setInvoiceAddress(null);
                }

            }
            c.setUseCoverPage(cbUseCoverPage.isSelected());
            c.setTaxExemptCode(txtTaxExemptCode.getText());
            c.setCertificate(txtCertificate.getText());
            c.setCertifRecDate(dfCertifRecDate.getSQLDate());
            c.setMinInvoicePerSplitGroup(cbMinInvoicePerCostCenter.isSelected());
            if(useLossForPool){
                // if lossForPool has an option to purge an item after [c.getChargeLossUniquePoolDays()] from depreciation date
                if(lossForPoolMethod == 2 && cbChargeLossForPoolAfterXDays.isSelected()){
                    c.setChargeLossUniquePoolDays(sfChargeLossForPoolNoDays.getIntValue());
                }
                c.setLossGraceScheme((LossGraceScheme)cmbLossGraceScheme.getSelectedItem());
                c.setLossChargeTrigger(cmbLossChargeTrigger.getSelectedIndex());
            }
        }

        // invoice to----------------------------------- -------------------
         if(settingBillingTab == 1){
            c.setInvoiceFrequency((InvoiceFrequency)cmbInvoiceFrequency.getSelectedItem());
            // The cluster combo exists only without invoice-per-activity.
            if(!hasInvoicePerActivity){ // then we have cluster combo
                setSingleCluster(c, (Cluster)cmbCluster.getSelectedItem());
            }
            c.setMinimumInvoiceAmount(txtMinInvoiceAmount.getValue());

            if(hasMinInvoiceAmntToBeReached)
                c.setMinInvoiceAmountToBeReached(txtMinInvoiceAmountToBeReached.getValue());
            else
                c.setMinInvoiceAmountToBeReached(0.0);

            if(hasInvoicePerActivity){
                // Access levels 1 and 6 always store false for per-activity splitting.
                if(getAccessLevel() != 1 && getAccessLevel() != 6){
                    c.setSplitInvoicesPerActivity(cbSplitInvoicesPerActivity.isSelected());
                }else{
                    c.setSplitInvoicesPerActivity(false); // force it
                }
            }
            c.setWeeklyMinInvAmount(cbWeeklyMinInvAmount.isSelected());
            c.setSplitInvoices(cmbSplitInvoice.getSelectedOption());
            c.setInvoiceLayout((FormLayout)cmbInvoiceLayout.getSelectedItem());
            c.setInvoiceCopies(sfInvoiceCopies.getIntValue());
            int rentPeriod = rbRentPeriod.getSelectedValue();
            // Rent period 1 without "correct additions only" is stored as 2, so period 1 is only
            // saved together with that checkbox.
            if(rentPeriod == 1 && !cbCorrectAdditionsOnly.isSelected()){
                rentPeriod = 2;
            }
            c.setRentPeriod(rentPeriod);
            c.setTaxable(cbChargeVat.isSelected());
            c.setVatNumber(txtVatNumber.getText());

            if(useTRADE){
                c.setSalesOrderDisc(txtSalesOrderDisc.getValue());
            }

            if(settingBillingTab > 0 && useLossForPool){ // if lossForPool has an option to purge an item after [c.getChargeLossUniquePoolDays()] from depreciation date
                if(lossForPoolMethod == 2 && cbChargeLossForPoolAfterXDays.isSelected()){
                    c.setChargeLossUniquePoolDays(sfChargeLossForPoolNoDays.getIntValue());
                }
                if(cmbLossGraceScheme != null){
                    c.setLossGraceScheme((LossGraceScheme)cmbLossGraceScheme.getSelectedItem());
                    if((LossGraceScheme)cmbLossGraceScheme.getSelectedItem() != null){
                        String lossGraceSchemeDescription = ((LossGraceScheme)cmbLossGraceScheme.getSelectedItem()).getDescription(ABSSettings.getCurrentLanguage()) != null ?
                            ((LossGraceScheme)cmbLossGraceScheme.getSelectedItem()).getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "";
                         c.setLossGraceSchemeCurrentLanguageDesc(lossGraceSchemeDescription!= null ? lossGraceSchemeDescription : "");
                            
                        c.setLossChargeTrigger(cmbLossChargeTrigger.getSelectedIndex());
                     }
                }
            }
            if(useModuleEditFakt || useModuleEDIFAKTOIO){
                if (txtILNNumber.isFilled()) {
                    this.updateCheckDigit();
                    // The ILN is the base field followed by the check digit from
                    // updateCheckDigit(). For example, base "123456789012" and digit "8" give
                    // 1234567890128. Long.parseLong throws if the joined text is not numeric.
                    c.setIlnNumber(Long.parseLong(txtILNNumber.getText() + txt13Digit.getText()));
                }else{
                    c.setIlnNumber(0L);
                }
            }

            c.setPaymentType(cmbPaymentType.getSelectedOption());
            // Payment method is derived, not entered: payment type 0 gives method 1, and every
            // other type gives method 2.
            if(c.getPaymentType() == 0){
                c.setPaymentMethod(1);
            }else{
                c.setPaymentMethod(2);
            }

            c.setSendInvoiceTo(rbSendInvoiceTo.getSelectedValue());
            
            if(chainPerGeneralPriceListSystemSetting == 1){ // chains inherit price from master
                c.setInformPriceUpdate(cbInformPriceUpdate.isSelected());
            }

            if(customerBillingInfoActivated){
                CustomerBillingInfo cbi = c.getCustomerBillingInfo();
                // New billing info created here gets defaults: 0 statement copies, send-statement
                // 3, and the default invoice layout.
                if(cbi == null){ // if cbi == null than it is a new customer with customer = debtor at first invoicing selection
                    cbi = new CustomerBillingInfo();
                    cbi.setStatementCopies(0);
                    cbi.setSendStatement(3);
                    cbi.setStatementLayout(cmbInvoiceLayout.getDefaultFormLayout());
                    cbi.setDbFlag('I');
                    if(getMode() == 2){
                        cbi.setID(c.getID());
                    }
                }
                cbi.setContactPerson((ContactPerson)cmbStatementContactPerson.getSelectedItem());
                if(cbi.getInvoiceAddress() == null){
                    cbi.setInvoiceAddress(new Address());
                }
                billingAddress.mapPanelToObject(cbi.getInvoiceAddress());
                // Falls back to the default layout, then to the customer's own invoice layout, so
                // the statement layout is set whenever either exists.
                if(cbi.getStatementLayout() == null){
                    cbi.setStatementLayout(cmbInvoiceLayout.getDefaultFormLayout());
                    if(cbi.getStatementLayout() == null){
                        cbi.setStatementLayout(c.getInvoiceLayout());
                    }
                }
                cbi.setConsolidatedReportInv(cbConsolidatedReportInvoice.isSelected());
                cbi.setConsolidatedInvoice(cbConsolidatedInvoices.isSelected());
                cbi.setConsolidatedInvoiceLayout((FormLayout)cmbConsolidatedInvoiceLayout.getSelectedItem());
                cbi.setPaymentTerms((PaymentTerms)cmbPaymentTerms.getSelectedItem());
                cbi.setCreditSqueezePerc(txtCreditSqueeze.getValue());
                cbi.setBankInstitution((BankInstitution)cmbBankInstitution.getSelectedItem());
                cbi.setBankAccount(txtBankAccount.getText());
                cbi.setLaundryBankInstitution((BankInstitution)cmbLaundryBankInstitution.getSelectedItem());
                cbi.setIbanno(txtIbanno.getText());
                cbi.setCreditLimit(txtCreditLimit.getValue());
                cbi.setCollectionResponsible(srfCollectionResponsible.getSelectedEmployee());
                cbi.setDelinquentMarkAfter(sfDelinquentAfter.getIntValue());
                if(cbPrintInvoice.isSelected()){
                    cbi.setPrintInvoice(cmbPrintInvoiceType.getSelectedOption());
                }else{
                    cbi.setPrintInvoice(0);
                }
                cbi.setPayByCustomer(srfPayByCustomer.getSelectedCustomer());
                cbi.setPayByCustomerType(cbPayByCustomer.isSelected() ? rbPayByCustomerType.getSelectedValue() : 0);
                if(hasCappedClientInvoices || hasResidentialFlatRate){
                    cbi.setCustomerRole(cbInsuranceCompany.isSelected() ? (byte)1 : (byte)0);
                }
                
                // The option value maps straight to sendInvoiceBy: 0 none, 1 fax, 2 email. Any
                // other option becomes 3 only with an EDI module; without one, the earlier values
                // are left unchanged.
                if(cmbSendInvoiceBy.getSelectedOption() == 0){
                    cbi.setSendInvoiceBy(0);
                    cbi.setSendInvoiceByEmail(false);
                    cbi.setSendInvoiceByFax(false);
                }else if(cmbSendInvoiceBy.getSelectedOption() == 1){
                    cbi.setSendInvoiceBy(1);
                    cbi.setSendInvoiceByEmail(false);
                    cbi.setSendInvoiceByFax(true);
                }else if(cmbSendInvoiceBy.getSelectedOption() == 2){
                    cbi.setSendInvoiceBy(2);
                    cbi.setSendInvoiceByEmail(true);
                    cbi.setSendInvoiceByFax(false);
                }else{
                    if(useModuleEDIFAKTOIO || useModuleEditFakt){
                        cbi.setSendInvoiceBy(3);
                        cbi.setSendInvoiceByEmail(false);
                        cbi.setSendInvoiceByFax(false);
                    }
                }
                cbi.setSEPAAuthorizationNumber(txtSEPAAuthorizationNumber.getText());
                cbi.setSEPAEndDate(dfSEPAEndDate.getSQLDate());

                // In this branch the database flag follows the ID rather than the mode: a positive
                // ID means 'U' and anything else means 'I'. This overrides the 'I' set a few lines
                // above.
                if (cbi.getID() > 0){
                	cbi.setDbFlag('U');
                }else{
                	cbi.setDbFlag('I');	
                }
                c.setCustomerBillingInfo(cbi);
            }else{ // delete CBI if necessary
                // Same deletion rule as the invoice-to tab: existing billing info not flagged 'I'
                // is marked 'D'. The statement contact person is still written to it below when
                // invoices go to value 0.
                if(initialCustomer.getCustomerBillingInfo() != null &&
                        initialCustomer.getCustomerBillingInfo().getDbFlag() != 'I'){
                    c.getCustomerBillingInfo().setDbFlag('D');
                }
                 // Before the contact person is replaced, the previous one's ID is saved in
                 // prevContactPersonId, or -1 when there was none.
                 if(rbSendInvoiceTo.getSelectedValue() == 0 &&  initialCustomer.getCustomerBillingInfo() != null){
                    if(initialCustomer.getCustomerBillingInfo().getContactPerson() != null){
                        prevContactPersonId = initialCustomer.getCustomerBillingInfo().getContactPerson().getID();
                    }else{
                        prevContactPersonId = -1;
                    }
                    c.getCustomerBillingInfo().setContactPerson((ContactPerson)cmbStatementContactPerson.getSelectedItem());
                }
            }

            if(rbSendInvoiceTo.getSelectedValue() == 1 && !customerBillingInfoActivated){
                c.setInvoiceAddress(null);
                c.setExtraname1("");
                c.setExtraname2("");
            }else{
                if(c.getInvoiceAddress() == null){
                    c.setInvoiceAddress(new Address());
                }
                billingAddress.mapPanelToObject(c.getInvoiceAddress());
                c.setExtraname1(txtExtraname1.getText());
                c.setExtraname2(txtExtraname2.getText());
            }

            c.setUseCoverPage(cbUseCoverPage.isSelected());

            // With the EDI billing module and payment type 4, the EDI method follows the
            // master-account choice: 1 gives 0, 2 gives the combo value, and 3 copies the master
            // account's method (the master account must be set). Any other master value leaves the
            // method unchanged.
            if(useModuleEdiFaktLgr){
                if(cmbPaymentType.getSelectedOption() == 4){
                    if(txtMasterAccount.getValue() == 1){
                        c.setEdiMethod(0);
                     }else if(txtMasterAccount.getValue() == 2){
                         c.setEdiMethod(cmbEdiFaktMethod.getSelectedOption());
                     }else if(txtMasterAccount.getValue() == 3){
                         c.setEdiMethod(txtMasterAccount.getMasterAccount().getEdiMethod());
                    }
                }else{
                    c.setEdiMethod(0);
                }
            }else if (useModuleEDIFAKTOIO){
                c.setEdiMethod(getEdiMethod());
            }else{
                c.setEdiMethod(0);
            }

            c.setMinInvoicePerSplitGroup(cbMinInvoicePerCostCenter.isSelected());
            c.setUseContractCoefficient(cbContractCoefficient.isSelected());
            c.setContractCoefficient(txtContractCoefficientValue.getValue());

        }
        // no billing tab
        if(settingBillingTab == 0){
            // With no billing tab, frequency ID 0 is always stored.
            c.setInvoiceFrequency(new InvoiceFrequency(0L));
        }
        // Cost specification
        if (hasCustomerCostSpec){
            c.setPrintTaxOnAppendix(cbPrintTaxOnAppendix.isSelected());
        }else{
            // Without cost specification, tax is printed on the appendix exactly when the customer
            // is taxable, so this must run after both billing tabs have set the taxable flag.
            c.setPrintTaxOnAppendix(c.isTaxable());// indicate in appendix if taxable
        }
        if(useMisInterface){
            c.setMISTurnoverSegment((MISTurnoverSegment)cmbMisTurnoverSegment.getSelectedItem());
        }
        if(useMicross){
            c.setLoadingProgram(txtLoadingProgram.getText());
        }
        if (useCRMCustomerNumber){
            c.setCrmCustomerNumber(txtCRMCustomerNumber.getText());
        }else{
            // In mode 1 the CRM number is set to null when the CRM module is off; in other modes
            // the value is left unchanged.
            if(getMode()==1){
                c.setCrmCustomerNumber(null);// customer number to be null for the moment
            }
        }
        if(useLoadOptimizer){
            c.setAutoLoadPacking(cbAutoLoadPacking.isSelected());
            c.setPrintLoadOptimizerDocument(cbAutoLoadPackingDocument.isSelected() ? (byte)1 : (byte)0);
        }
        if(useBatchJob){
            c.setPlantDepartment((PlantDepartment)cmbPlantDepartment.getSelectedItem());
        }
        // Finance fields go on the billing info, so they are skipped when the customer has none.
        if(useFinPos && c.getCustomerBillingInfo() != null){
            c.getCustomerBillingInfo().setDistrict(sfDistrict.getIntValue());
            c.getCustomerBillingInfo().setStatementFlagCode(cmbStatementFlagCode.getSelectedOption());
            c.setExportDateFin((Timestamp)txtLastExportDate.getDate());
        }

        if(useProteus){
            c.setPriceConcernCode(txtPriceConcernCode.getText());
            c.setInvoiceCouplingCode(txtInvoiceCouplingCode.getText());
        }

        if(useExportToCSV){
            // Option 1 means a comma separator; every other option gives a semicolon.
            c.setCsvFileSeparator(cmbCSVFileSeparator.getSelectedOption() == 1 ? "," : ";");
        }
        if(hasEdiFaktUS){
            if(cbEdiInfo.isSelected()){
                c.setEdiInfo((EDIInfo)cmbEDIInfo.getSelectedItem());
                // Hidden EDI value fields are stored as "" rather than their text.
                c.setEdiValue1(txtEdivalue1.isVisible() ? txtEdivalue1.getText() : "");
                c.setEdiValue2(txtEdivalue2.isVisible() ? txtEdivalue2.getText() : "");
                c.setEdiValue3(txtEdivalue3.isVisible() ? txtEdivalue3.getText() : "");
                c.setEdiValue4(txtEdivalue4.isVisible() ? txtEdivalue4.getText() : "");
            }else{
                c.setEdiInfo(null);
                c.setEdiValue1("");
                c.setEdiValue2("");
                c.setEdiValue3("");
                c.setEdiValue4("");
            }
        }
        
        if(hasExportDelNoteInfo){
            c.setExportDelNoteInfo(cbExportDelNoteInfo.isSelected());
        }
        
        if(hasPrintTransportLabelsInAdv){
            c.setLabelColor(btnTransportLabelColorChooser.getHexadecimalColor());
        }else{
            c.setLabelColor(ABSUtil.getHexaCodeColor(Color.BLACK));
        }
        
        // -999.0 marks "not set" when internal calculation is off or the field is empty.
        c.setInternalCalcPercentageLog((hasInternalCalc && txtInternalCalcLOG.isFilled() ? txtInternalCalcLOG.getValue() : -999.0));
        c.setInternalCalcPercentageCog((hasInternalCalc && txtInternalCalcCOG.isFilled() ? txtInternalCalcCOG.getValue() : -999.0));
        if(hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1){
            c.setMainOrderCutOffDate(mainOrderCutOffDate.getSQLDate());
            c.setMainOrderExpectedDeliveryDate(mainOrderExpectedDeliveryDate.getSQLDate());
        }
        if (hasCGPWorkspots){
            c.setCgpSortDefinition(cmbCGPSortingDefinition.getSelectedOption());
            c.setCgpSeal(cbCGPSealCustomer.isSelected() ? (byte)1 : (byte)0);
            c.setCgpContainer(cbCGPContainerCustomer.isSelected() ? (byte)1 : (byte)0);
        }
        
        if (hasCUSTOMERBONUS){
            c.setBonusPaidTo(rbBonusPaidTo.getSelectedValue());
            if (rbBonusPaidTo.getSelectedValue() == 1){ // normal
                c.setBonusCustomer(null);
                // For each bonus target except 4, the bonus customer field is cleared and made
                // optional. The bonus values are copied from the chosen source, or set to zero
                // when that source is missing.
                srfCustomerBonus.setPersistentObject(null);
                srfCustomerBonus.setNotNull(false);
                c.setBonus(txtBonus.getValue()) ;
                c.setBonusPayable(cbBonusPayable.isSelected());
                c.setBonusInterval((int)txtBonusInterval.getValue());
            }else if (rbBonusPaidTo.getSelectedValue() == 2){ // account receivable
                c.setBonusCustomer(null);
                srfCustomerBonus.setPersistentObject(null);
                srfCustomerBonus.setNotNull(false);
                if (srfAccountReceivable.getSelectedCustomer() != null){
                    c.setBonus(srfAccountReceivable.getSelectedCustomer().getBonus());
                    c.setBonusPayable(srfAccountReceivable.getSelectedCustomer().isBonusPayable());
                    c.setBonusInterval(srfAccountReceivable.getSelectedCustomer().getBonusInterval());
                }else{ // should not be the case
                    c.setBonus(0.0);
                    c.setBonusPayable(false);
                    c.setBonusInterval(0);
                }
            }else if (rbBonusPaidTo.getSelectedValue() == 3){ // master account
                c.setBonusCustomer(null);
                srfCustomerBonus.setPersistentObject(null);
                srfCustomerBonus.setNotNull(false);
                if (txtMasterAccount.getMasterAccount() != null){
                    c.setBonus(txtMasterAccount.getMasterAccount().getBonus());
                    c.setBonusPayable(txtMasterAccount.getMasterAccount().isBonusPayable());
                    c.setBonusInterval(txtMasterAccount.getMasterAccount().getBonusInterval());
                }else{ // should not be the case
                    c.setBonus(0.0);
                    c.setBonusPayable(false);
                    c.setBonusInterval(0);
                }
            }else if (rbBonusPaidTo.getSelectedValue() == 4){ // Pay to another account 
                c.setBonusCustomer(srfCustomerBonus.getSelectedCustomer());
                if (srfCustomerBonus.getSelectedCustomer() != null){
                    c.setBonus(srfCustomerBonus.getSelectedCustomer().getBonus());
                    c.setBonusPayable(srfCustomerBonus.getSelectedCustomer().isBonusPayable());
                    c.setBonusInterval(srfCustomerBonus.getSelectedCustomer().getBonusInterval());
                }else{ // should not be the case
                    c.setBonus(0.0);
                    c.setBonusPayable(false);
                    c.setBonusInterval(0);
                }
            }
            c.setBonusRemark(txtBonusRemark.getText());
        }
        
        if (usePWB){
            c.setPwbDeliveryDays(getPwbDeliveryDays());
            // Residential settings exist only while there are PWB delivery days. Without days, a
            // stored record is marked 'D' and a not-yet-saved one is dropped.
            if (c.getPwbDeliveryDays()!= null && c.getPwbDeliveryDays().size() > 0){
            // update pwb settings
                if (c.getCustomerResidentialSettings() == null) {
                	c.setCustomerResidentialSettings(new CustomerResidentialSettings(c.getID()));
                	c.getCustomerResidentialSettings().setDbFlag('I');
                }else if (getMode() == 2 && c.getCustomerResidentialSettings().getDbFlag() != 'I') {
                	c.getCustomerResidentialSettings().setDbFlag('U');
                }
                c.getCustomerResidentialSettings().setCustomerClients(rbClients.getSelectedValue());
                if (useFakt){
                      c.getCustomerResidentialSettings().setClientInvoiceFormLayout((FormLayout)cmbInvoiceLayoutPWB.getSelectedItem());	
                }
                if(hasCappedClientInvoices || hasResidentialFlatRate){
                    c.getCustomerResidentialSettings().setCappedClientInvoice(cbCappedClientInvoicesPWB.isSelected() ? (byte)1 : 0);
                    c.getCustomerResidentialSettings().setExcessAmountInvoiceLayout((FormLayout)cmbExcessInvoiceLayoutPWB.getSelectedItem());
                }else{
                    c.getCustomerResidentialSettings().setCappedClientInvoice((byte)0);
                }
                
                c.getCustomerResidentialSettings().setInscanBulkAllowed(cbInscan.isSelected() ? rbInscan.getSelectedValue() : 0);
                int outReg = 0;
                if (cbNotRegisteredOut.isSelected()) outReg = 1;
                c.getCustomerResidentialSettings().setOutRegistration(outReg); //supervisor authorisation : 0 is false, 1 is true
                c.getCustomerResidentialSettings().setAcceptOtherClients(cbAcceptItems.isSelected() ? rbReturn.getSelectedValue() : 0);
                c.getCustomerResidentialSettings().setAcceptAllProducts(rbAcceptProducts.getSelectedValue() == 1);
                c.getCustomerResidentialSettings().setAllowInactiveClients(cbAcceptItemsInactive.isVisible() && cbAcceptItemsInactive.isSelected() ? rbReturnInactive.getSelectedValue() : 0);
                c.getCustomerResidentialSettings().setPrintStickerAtPackingStation(cbPrintSticker.isSelected());
                c.getCustomerResidentialSettings().setPrintWashList(cbPrintWashList.isSelected());
                c.getCustomerResidentialSettings().setPresortCustomer(cbPresortCustomer.isSelected());
                c.getCustomerResidentialSettings().setOutscanBulk(cbOutscanBulk.isSelected());
                // Return-items option 0 is changed to 1 on the screen itself before being stored,
                // so 0 is never saved.
                if (cmbReturnItems.getSelectedOption() == 0){
                	cmbReturnItems.setSelectedOption(1);
                }
                c.getCustomerResidentialSettings().setReturnItems(cmbReturnItems.getSelectedOption());
                c.getCustomerResidentialSettings().setSortOrder(cmbSortPer.getSelectedOption());
                c.getCustomerResidentialSettings().setOutScanSort(cmbOutScanSortForResidential.getSelectedOption());
                if(useLAUNDRYTECHNIX){
                    c.getCustomerResidentialSettings().setLtxSortingMethod((LTXSortingMethod)cmbLtxSortingMethod.getSelectedItem());
                    c.getCustomerResidentialSettings().setSortGroup(txtSortGroup.getText());
                    c.getCustomerResidentialSettings().setRejectOnDeviceFull(cbRejectOnDeviceFull.isSelected());
                }
                c.getCustomerResidentialSettings().setLabelLayout((LabelLayout)cmbLabelLayout.getSelectedItem());
                c.getCustomerResidentialSettings().setAllPrices(txtLabelPrice.getAllPrices());
                c.getCustomerResidentialSettings().setAllPatchPrices(txtPatchPrice.getAllPrices());
                c.getCustomerResidentialSettings().setFirstTimeFreeOfChargeLabels(txtFirstTimeFreeOfCharge.getIntValue());
                c.setMarkingGarment(txtCustomerNameOnLabelPwb.getText());
                c.getCustomerResidentialSettings().setPrintQtyReceived(cbShowQtyReceived.isSelected());
                c.getCustomerResidentialSettings().setPrintIDCode(cbShowIDCodes.isSelected());
                c.getCustomerResidentialSettings().setPrintLatePieces(cbPrintLatePieces.isSelected());
                c.getCustomerResidentialSettings().setPrintPriceOnDelNote(cmbPricePWB.getSelectedOption());
                   c.getCustomerResidentialSettings().setClientDelNoteFormLayout((FormLayout)cmbLayoutClient.getSelectedItem());
                c.getCustomerResidentialSettings().setPrintClientDeliveryNote(cmbPrintClientDeliveryNote.getSelectedOption());
                if (usePwbRent && cbAllowRentPWB.isVisible() && cbAllowRentPWB.isEnabled()){
                    int allowRent = 0;
                    if (cbAllowRentPWB.isSelected()) allowRent = 1;
                    c.getCustomerResidentialSettings().setRentForClients(allowRent);
                }
                if (cbOneTimeCharge != null){
                    c.getCustomerResidentialSettings().setOneTimeCharge(cbOneTimeCharge.isSelected() ? 1 : 0);
                    if(c.getCustomerResidentialSettings().getOneTimeCharge() == 1){
                        c.getCustomerResidentialSettings().setOneTimeChargeProduct(srfOneTimeChargeProduct.getSelectedProduct());
                    }
                } 
                if(useResidentDelNote){
                     c.getCustomerResidentialSettings().setDeliveryNoteLayout((FormLayout)cmbResDeliveryNoteLayout.getSelectedItem());
                }
            }else{
                if (c.getCustomerResidentialSettings() != null && c.getCustomerResidentialSettings().getDbFlag() != 'I'){
                	c.getCustomerResidentialSettings().setDbFlag('D');
            	}else{
                    c.setCustomerResidentialSettings(null); 
                }
            }
            
            if (c.getCustomerResidentialSettings() != null){
                c.getCustomerResidentialSettings().setAllowUnknownClients(cbAllowUnknownClient.isVisible() && cbAllowUnknownClient.isSelected() ? 1 : 0);
                // 0 when the pool box is hidden or unticked. Otherwise the combo option is stored
                // when that combo is shown and enabled, else 1.
                c.getCustomerResidentialSettings().setAllowPoolClients(cbAllowPoolClient.isVisible() && cbAllowPoolClient.isSelected()? cmbAllowPoolClient.isVisible()&&cmbAllowPoolClient.isEnabled() ? cmbAllowPoolClient.getSelectedOption():1: 0);
                c.getCustomerResidentialSettings().setInactiveClientsServiceDays((Integer)sfInactiveClientsServiceDays.getValue());
                c.getCustomerResidentialSettings().setAllowClientInvoiceEmailing(cbAllowClientInvoiceEmailing.isVisible() && cbAllowClientInvoiceEmailing.isSelected());
            }
            
            
        }
       
        if (useFakt && c.getCustomerResidentialSettings() != null && usePWB){
            c.getCustomerResidentialSettings().setEndUserPriceList((GeneralPriceList)cmbEndUserPriceList.getSelectedItem());
        }
        
        c.setInternetOrdering(cbInternetOrdering.isSelected());
        if (cbInternetOrdering.isSelected()){
        	CustomerInternetOptions cio = null; 
        	cio= c.getCustomerInternetOptions();
        	if (cio == null){
        		cio= new CustomerInternetOptions();
        	}
            cio.setStockCountWebPortal(cbStockCountWebPortal.isSelected());
            cio.setOrderByDateWebPortal(cbOrderByDateWebPortal.isSelected());
            cio.setMaintainStockLevels(cbMaintainStockLevels.isSelected());
            cio.setMaintainStdDeliv(cbMaintainStandardDelivery.isSelected());
            cio.setOrderLinen(cbOrderLinen.isSelected());
            cio.setOrderGarments(cbOrderGarments.isSelected());
            cio.setOrderSalesItems(cbOrderSalesItems.isSelected());
            cio.setGarmentsWebPortal(cbGarmentsWebPortal.isSelected());
            cio.setWearerWebPortal(cbWearerWebPortal.isSelected());
            if (cbWearerWebPortal.isSelected()){
            	cio.setWebWearersEmailAddress(emailAddressForWebTabPanel.getEmailAddress());
            	cio.setWebWearersPassword(txtPassword.getText());
            }else{
            	cio.setWebWearersEmailAddress("");
            	cio.setWebWearersPassword("");
            }
            cio.setGarmentsUseFunctions(cbGarmentsUseFunctions.isSelected());
            cio.setResidentialWebPortal(cbResidentialWebPortal.isSelected());
            int appWOrder = 0;
            if(cbAutoApproveWebWorkOrder.isSelected())appWOrder = 1;
            cio.setAutoApproveWebWorkOrder(appWOrder);
            cio.setWorkOrderSupApprovalReq(cbApproveSupervisorRequired.isSelected());
            c.setCustomerInternetOptions(cio);
            
            CustomerResidentialSettings crs = c.getCustomerResidentialSettings();
            if (crs != null){
            	crs.setWebPortalBilling(cbShowWebPortalBilling.isSelected() ? 1 : 0);
            	crs.setWebPortalDelayedPieces(cbShowWebPortalDelayedPieces.isSelected() ? 1 : 0);
            	// The label radio is 1-based and is stored 0-based.
            	crs.setWebPortalLabels(rbLabels.getSelectedValue()- 1);
            	crs.setLabelPrinter((LabelPrinter)cmbLabelPrinter.getSelectedItem());
            }
        }else{
        	// Internet options are removed whenever ordering is off, even if they were set up
        	// earlier.
        	c.setCustomerInternetOptions(null);// this might already exist with PWB
        }
        c.setReceiveFromLaundryScan(cbItemsReceivedFromLaundry.isSelected());
        c.setSendToLaundryScan(cbItemsToSendToLaundry.isSelected());
        if (getMode() == 1){
            c.setAlternateSorting(alternateSorting);
        }
        if(hasBde){
        	c.setTdcCode(txtTdcCode.getValue());
            c.setAllVisitingMonths(srfVisitingMonths.getVisitingMonths());
            c.setBonusAgreement(cbBonusAgreement.isSelected());
        }
        
        if(useWearerGarmentsBudget){
           c.setWearerGarmentsBudget(cbUseWearerGarmentsBudget.isSelected());
        }else{
           c.setWearerGarmentsBudget(false); // if not set in module settings (useWearerGarmentsBudget) - set to false
        }
         
        if(hasCleanroomBatches){
           c.setReturnSameContainer(cbReturnSameContainer.isSelected()); //Reverse Wash 
           c.setOwnBatch(cbOwnBatch.isSelected()); // Individual Batch
        }
        if(hasEnvServices){
           CustomerEnvInfo cei = null;
           // Environmental info is kept only for a non-zero waste amount; a zero amount stores
           // null.
           if(txtWastePerYear.getValue()!=0){
            cei = new CustomerEnvInfo();
            cei.setWastePerYear(txtWastePerYear.getValue());
            cei.setStartDatePowerOfAtt(dfPowerStartDate.getSQLDate());
            cei.setEndDatePowerOfAtt(dfPowerEndDate.getSQLDate());
            cei.setMunicipality((Municipality)cmbMunicipality.getSelectedItem());
            cei.setWasteSite((WasteSite)cmbWasteSite.getSelectedItem());
           }
            c.setCustomerEnvInfo(cei);
        }
        if(hasScrutiny){
             c.setScrutinyExcludeCheckBags(cbExcludeBags.isSelected() ? 1 : 0);
             c.setScrutinyExcludeCheckDV(cbExcludeDeliveryVariations.isSelected() ? 1 : 0);
        }
        if(isMAL){
            c.setSoldToCustomer(txtSoldToCustomer.getText());
            c.setBillToCustomer(txtBillToCustomer.getText());
        } 
        if(hasZipSalesEmpl){
            c.setSalesEmployee1(srfSalesEmpl1.getSelectedEmployee());
            c.setSalesEmployee2(srfSalesEmpl2.getSelectedEmployee());
        }
        if (txtCustomerServiceCostsPrice != null){
            c.setAllCustomerServiceCostsPrices(txtCustomerServiceCostsPrice.getAllPrices());
        }
        //if unchecking "Charge Service Costs" all prices should be deleted when confirmed/saved
        if (cbChargeServiceCosts != null && !cbChargeServiceCosts.isSelected()){
            if (c.getAllCustomerServiceCostsPrices() != null && c.getAllCustomerServiceCostsPrices().size() > 0){
                Iterator it = c.getAllCustomerServiceCostsPrices().iterator();
                IPOPrice price = null;
                while(it.hasNext()){
                    price = (IPOPrice)it.next();
                    price.setDbFlag('D');
                }
           }
        }

        // Delivery days are flagged for saving only when they differ from those loaded, except in
        // modes 1 and 4.
        if(getMode() != 1 && getMode() != 4){
            c.setSaveLinenDeliveryDays(!compareDeliveryDays(initialLinenDeliverydays,c.getLinenDeliveryDays()));
            c.setSaveGarmentDeliveryDays(!compareDeliveryDays(initialGarmentDeliverydays,c.getGarmentDeliveryDays())); 
            c.setSavePwbDeliveryDays(usePWB && !compareDeliveryDays(initialPwbDeliverydays, c.getPwbDeliveryDays()));
        }
        
        if(getMode() == 2){
            c.setAddedNewLinenDeliveryDay(isDeliveryDayAdded(initialLinenDeliverydays, c.getLinenDeliveryDays()));
            c.setAddedNewGarmentDeliveryDay(isDeliveryDayAdded(initialGarmentDeliverydays,c.getGarmentDeliveryDays()));
        }
        
        c.setConsignmentContactPerson((ContactPerson)cmbConsignmentContactPerson.getSelectedItem());
        c.setConsignmentnoteToEmail(cbConsignmentNoteToEmail.isSelected());
        if(cbInOutscanConfirmDept!=null && cbInOutscanConfirmDept.isVisible())
        	c.setInOutscanConfirmDept(cbInOutscanConfirmDept.isSelected());
        else
        	c.setInOutscanConfirmDept(false);
        if(settingBillingTab == 2){
        	 if(customerBillingInfoActivated && c.getCustomerBillingInfo() != null){
        		 // Under billing tab 2, the print-invoice flag follows the copy count: 0 copies
        		 // gives 0, any other count gives 1.
        		 c.getCustomerBillingInfo().setPrintInvoice((sfInvoiceCopies.getIntValue() == 0 ? 0 : 1));
        	 }
        }
        if(useTRADE){
            c.setDeliveryTerm((DeliveryTerm)cmbDeliveryTerm.getSelectedItem());
            if(c.getDeliveryTerm() != null && cmbDeliveryTerm.getSelectedItem() != null && ((DeliveryTerm)cmbDeliveryTerm.getSelectedItem()).getDescription(ABSSettings.getCurrentLanguage()) != null){
	            c.getDeliveryTerm().setDescriptionUserLang(((DeliveryTerm)cmbDeliveryTerm.getSelectedItem()).getDescription(ABSSettings.getCurrentLanguage()).getDescription());
            }
            if(cbAllowPartialInvoicing!=null){
            	c.setAllowPartialInvoicing(cbAllowPartialInvoicing.isSelected());
            }
        }
    	// Only when customer locker sharing is switched on are the main-customer type and sort
    	// customer taken from the locker field; otherwise a type of zero or below becomes 1, and a
    	// positive stored type is kept as it is.
    	if(ssALLOWCUSTLOCKERSHARING==(short)1){
            c.setMainCustomerType(txtLockerMainCustomer.getValue());
            c.setSortCustomer(txtLockerMainCustomer.getMainLockerCustomer());
        }
    	else if (c.getMainCustomerType()<=0)
            c.setMainCustomerType(1);
    	if(hasRelatedLoanBilling)
    		c.setNotChargeOutstandingLoans(cbNotChargeOutstandingLoans.isSelected());
    	
    	// In mode 1, a customer-related option of 3 or lower clears the other customer; in every
    	// other case the customer from the search field is stored, which may be null.
    	if(getMode() == 1 && cmbCustomerRelated.getSelectedOption()<=3){
    		c.setOtherCustomer(null);
    	}else
    		c.setOtherCustomer(srfOtherCustomer.getSelectedCustomer());
    	//new fields coming from flex
    	if(hasFlexFields)
    		jFlexComp.mapScreenToObject(c);
    	
    }
 // else: no account number needed
    }

	
	public void actionCustomerSelected() {
		// Controls are enabled when the selected customer has a nonzero ID or the mode is anything
		// other than 3, so a new, unsaved customer in mode 3 gets the disabled branch.
		if ((srfCustomer.getPersistentObject() != null && 
				srfCustomer.getPersistentObject().getID() != 0) || 
				getMode() != 3) {
			// set the previous Customer to be the same as 
			// the currently selected customer		
			srfCustomer.resetPreviousCustomer();
	
			//general
			btnServicePeriods.setEnabled(true);
			btnContracts.setEnabled(true);
			btnContactPersons.setEnabled(true);
			btnSurvey.setEnabled(true);
			
			// billing
			if (settingBillingTab == 2) {			
				btnCommentOnStatement.setEnabled(true);
				btnSpecialCharges.setEnabled(true);
				btnAppendixes.setEnabled(true);
				btnCommentOnInvoice.setEnabled(true);	
			}
			if (settingBillingTab == 1) {
				// RentInvoicing
				extClusterDetails.setEnabled(getAccessLevel() == 0);
				btnSpecialCharges.setEnabled(true);
				btnAppendixes.setEnabled(true);
				btnCommentOnInvoice.setEnabled(true);
				btnCustomerActivities.setEnabled(true);
				if (hasDownPayments) {
					// Down payments are enabled only when the rent-period radio exists and its
					// selected value is 0.
					btnDownPayments.setEnabled(rbRentPeriod != null && rbRentPeriod.getSelectedValue() == 0);
				}
			}
			// In both branches the loss-for-pool checkbox stays disabled; the days field is
			// touched only when lossForPoolMethod is 2.
			if (settingBillingTab > 0 && useLossForPool) {
				cbChargeLossForPoolAfterXDays.setEnabled(false);
				if (lossForPoolMethod == 2)
					sfChargeLossForPoolNoDays.setEnabled(false);
			}
		} else {

			// general
			btnServicePeriods.setEnabled(false);
			btnContracts.setEnabled(false);
			btnContactPersons.setEnabled(false);
			btnSurvey.setEnabled(false);
			
			// billing
			if (settingBillingTab == 2) {
				btnSpecialCharges.setEnabled(false);
				btnCommentOnInvoice.setEnabled(false);
				btnCommentOnStatement.setEnabled(false);
				btnAppendixes.setEnabled(false);
			}
			if (settingBillingTab == 1) {
				// RentInvoicing
				extClusterDetails.setEnabled(false);
				btnSpecialCharges.setEnabled(false);
				btnAppendixes.setEnabled(false);
				btnCommentOnInvoice.setEnabled(false);
				btnCustomerActivities.setEnabled(false);
				if (hasDownPayments) {
					btnDownPayments.setEnabled(false);
				}
			}
			if (settingBillingTab > 0 && useLossForPool) {
				cbChargeLossForPoolAfterXDays.setEnabled(false);
				if (lossForPoolMethod == 2)
					sfChargeLossForPoolNoDays.setEnabled(false);
			}
		}		
	}

	
	
	/**
	 * Assumes exactly seven day fields, one per weekday; returns false when none is selected.
	 */
	private boolean checkGarmentDeliveryDays() {
		for (int i = 0; i < 7; i++) {
			if (garmentDeliveryDaysInputFields[i].isSelected()) {
				return true;
			}
		}
		return false;
	}

	
	private void actionOptimizeLoadPacking() {
		if(!cbAutoLoadPacking.isSelected()) {
			cbAutoLoadPackingDocument.setSelected(false);
			cbAutoLoadPackingDocument.setEnabled(false);
		} else {
			// When auto load packing is on, a fixed setting locks the document checkbox, and
			// setting 1 preselects it.
			cbAutoLoadPackingDocument.setEnabled(!fixedSettingOptimizedLoadPackingDoc);
			cbAutoLoadPackingDocument.setSelected((settingOptimizedLoadPackingDoc == 1));
		}
	}

	
	/**
	 * The EDI button changes only when useModuleEDIFAKTOIO is set, and it is enabled only when the
	 * resolved send-invoice-by value is 3.
	 */
	private void enableEdiSettingsBtn(CustomerBillingInfo cbi, Customer c) {
		if(useModuleEDIFAKTOIO) {
			int sendInvBy = 0;
			
			//If customer has no payByCustomer, customers send invoice setting should be used
			if(c.getDebtor() != null && c.getID() != c.getDebtor().getID()) { //customer != debtor
				if(cbi != null) {
					if(cbi.getPayByCustomer()!= null) {
						if(cbi.getPayByCustomer().getCustomerBillingInfo() != null) {
							sendInvBy = cbi.getPayByCustomer().getCustomerBillingInfo().getSendInvoiceBy();
						}
					} else {
						sendInvBy = cbi.getSendInvoiceBy(); 
					}
				}
				
			} else {
				//Customer is its own debtor or has no debtor
				if(cbi != null) {
					if(cbi.getPayByCustomer()!= null) {
						if(cbi.getPayByCustomer().getCustomerBillingInfo() != null) {
							sendInvBy = cbi.getPayByCustomer().getCustomerBillingInfo().getSendInvoiceBy();
						}
					} else {
						sendInvBy = cbi.getSendInvoiceBy(); 
					}
				}
				
			}
			
			
			// EDI settings only apply to this send-invoice-by value
			if (sendInvBy == 3) {
				btnEDISettings.setEnabled(true);
			} else {
				btnEDISettings.setEnabled(false);
			}	
		}
	}

	/**
	 * Fills every tab from the given customer. Modes 1 and 4 are add flows, 2 is modify and 3
	 * makes most controls read-only; po may be null, in which case only the buttons are disabled
	 * and the method returns early.
	 */
	protected void mapObjectToScreen(PersistentObject po)
	{
		initializeAccessLevels();
		initializeCompliancyRules(po);
		// Caches of the previous customer are dropped first so that the lazily loaded child lists
		// are fetched again for this customer.
		allInvoiceAppendixesForAddMode = null;
		deliveryPoints = null;
		contactPersons = null;
		clientDelNoteRemarks = null;
		contracts = null;
		invoiceAppendixes = null;
		coverPageInfo = null;
		customerEDIInfo = null;
		customerDownPayments = null;
		// -1 means no invoice frequency; it is overwritten below when the customer has one.
		prevInvoiceFrecvency = -1L;
		prevContractCoefficient = 0.0;
		if (getMode() == 1)
		{
			prevCustomer = null;
			checkPlantDepartment();
			if (useMasterAccountManagement)
				btnContracts.setEnabled(false);
		}
		else
		{
			if (useMasterAccountManagement)
			{
				btnContracts.setEnabled(true);
			}
		}
		// The cast succeeds on null, so c may be null until the check below returns.
		Customer c = (Customer) po;
		if (c != null)
		{
			initialLinenDeliverydays = c.getLinenDeliveryDays();
			initialGarmentDeliverydays = c.getGarmentDeliveryDays();
			initialPwbDeliverydays = c.getPwbDeliveryDays();
			prevContractCoefficient = c.getContractCoefficient();
			prevInvoiceFrecvency = (c.getInvoiceFrequency() == null) ? -1L : c.getInvoiceFrequency()
					.getID();
			// Seven input fields are filled, one per weekday, from the customer's delivery days.
			for (int i = 0; i < 7; i++)
			{
				garmentDeliveryDaysInputFields[i].setInitialValue(findDeliveryType(
						initialGarmentDeliverydays, i));
				if (usePWB)
					pwbDeliveryDaysInputFields[i].setInitialValue(findDeliveryType(initialPwbDeliverydays,
							i));
			}
		}
		// Outside modes 1 and 4 the internal-customer box is editable only in mode 2 with internal
		// business units enabled and a customer type other than 1.
		if (!(getMode() == 1 || getMode() == 4))
		{
			cbInternalCustomer.setEnabled(getMode() == 2 && settingInternalBU
					&& cmbCustomerType.getSelectedOption() != 1);
		}
		else
		{
			// With the ERP module the number is not calculated here.
			if (!ErpSettings.getInstance().hasErpIntegrationModule())
				calculateCustomerNumber(c);
			// ID -1 makes the object a new record, so saving inserts it rather than updating the
			// source customer.
			if (c != null)
				c.setID(-1L);
			// When custInterface is set, c is dereferenced without a null check, so a customer
			// object must be passed along with the interface record.
			if (custInterface != null)
			{
				c.setCustInterfaceRecNum(custInterface.getRecNum());
				String custName = custInterface.getCustomerName();
				// The name is cut to 40 characters, while the legal name keeps the full text; for
				// example a 55-character name keeps only its first 40 characters.
				if (custName.length() > 40)
					custName = custInterface.getCustomerName().substring(0, 40);
				c.setName(custName);
				c.setLegalName(custInterface.getCustomerName());
				Address a = new Address();
				a.setZipCode(custInterface.getZipcode());
				a.setStreet(custInterface.getAddress());
				a.setCity(custInterface.getCity());
				Address va = new Address();
				va.setZipCode(custInterface.getZipcode());
				va.setStreet(custInterface.getAddress());
				va.setCity(custInterface.getCity());
				Address ia = new Address();
				ia.setStreet(custInterface.getAddress());
				ia.setZipCode(custInterface.getZipcode());
				ia.setCity(custInterface.getCity());
				// With separate house numbers, the address is split by the pattern into street,
				// number and extension. When the pattern does not match, all three stay empty and
				// the number becomes 0.
				if (separateHouseNr)
				{
					String street = "";
					String houseNr = "";
					String houseExt = "";
					Matcher matcher = regExPatternForAddress.matcher(custInterface.getAddress());
					if (matcher.matches())
					{
						street = matcher.group(1);
						houseNr = matcher.group(2);
						houseExt = matcher.group(3);
					}
					long lHouseNr = 0L;
					try
					{
						lHouseNr = Long.parseLong(houseNr);
					}
					catch (NumberFormatException nfe)
					{
						// A missing or non-numeric house number is stored as 0, so the rebuilt
						// street string then contains " 0 ".
						lHouseNr = 0L;
					}
					ia.setStreet(street);
					ia.setHouseNr(lHouseNr);
					ia.setHouseNrExt(houseExt);
					// The mail and visit addresses get one joined street line, for example "Main
					// 12 b", while the invoice address keeps the parts in separate fields.
					a.setStreet((street + " " + lHouseNr + " " + houseExt).trim());
					va.setStreet((street + " " + lHouseNr + " " + houseExt).trim());
				}
				c.setPhoneNo(custInterface.getPhonenumber());
				c.setMailAddress(a);
				c.setVisitAddress(va);
				c.setInvoiceAddress(ia);
				c.setCustInterfaceID(custInterface.getID());
				c.setABSDelToCustomer(custInterface.getAbsDelToCustNr());
				c.setSearchName(c.getName());
				// Each lookup below is tried on its own, so a failed chain, national account or
				// country lookup is reported and the rest are still filled.
				try
				{
					long chainID = ProxyAppServer.getInstance().getHelperMgr()
							.getIDByCode("CHAIN", "CODE", "CHAIN_ID", custInterface.getChainCode());
					Chain chain = new Chain(chainID);
					chain.setCode(custInterface.getChainCode());
					c.setChain(chain);
					// The combo is refreshed before selecting, so the chain just looked up is in
					// its list.
					cmbChain.refresh();
					cmbChain.setSelectedItem(chain);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handle(ex);
				}
				try
				{
					long natAccID = ProxyAppServer.getInstance().getHelperMgr()
							.getIDByCode("NATIONALACCOUNT", "CODE", "NATIONALACCOUNT_ID",
							custInterface.getNationalAccountCode());
					NationalAccount na = new NationalAccount(natAccID);
					na.setCode(custInterface.getNationalAccountCode());
					c.setNationalAccount(na);
					cmbNationalAccount.setSelectedItem(na);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handle(ex);
				}
				try
				{
					long countryID = ProxyAppServer.getInstance().getHelperMgr()
							.getIDByCode("COUNTRY", "CODE", "COUNTRY_ID", custInterface.getCountrycode());
					Country country = new Country(countryID);
					country.setCode(custInterface.getCountrycode());
					c.setCountry(country);
					cmbCountry.setSelectedItem(c.getCountry());
				}
				catch (Exception ex)
				{
					ExceptionHandler.handle(ex);
				}
				c.setPaymentType(defaultPaymentType);
			}
			cbInternalCustomer.setEnabled(true);
		}
		initialCustomer = c;
		firstTime = false;
		firstTimePwb = false;
		// Without a customer, buttons that need a saved customer are disabled and nothing else is
		// mapped.
		if (c == null)
		{
			btnServicePeriods.setEnabled(false);
			if (settingBillingTab == 2)
			{
				btnSpecialCharges.setEnabled(false);
				btnCommentOnInvoice.setEnabled(false);
				btnCommentOnStatement.setEnabled(false);
				btnAppendixes.setEnabled(false);
			}
			if (settingBillingTab == 1)
			{
				extClusterDetails.setEnabled(false);
				btnSpecialCharges.setEnabled(false);
				btnAppendixes.setEnabled(false);
				btnCommentOnInvoice.setEnabled(false);
				btnCustomerActivities.setEnabled(false);
				if (hasDownPayments)
					btnDownPayments.setEnabled(false);
			}
			btnNonBusinessDays.setEnabled(false);
			btnRouteDescription.setEnabled(false);
			return;
		}
		btnRouteDescription.setEnabled(true);
		// Non-business days need a saved customer, so the button is off in add modes 1 and 4.
		if (getMode() == 1 || getMode() == 4)
		{
			btnNonBusinessDays.setEnabled(false);
		}
		else
		{
			btnNonBusinessDays.setEnabled(true);
		}
		// The code field is set before reading its displayed code, which is remembered as the last
		// selection.
		srfCustomer.setPersistentObject(c);
		lastSelectedCustomer = srfCustomer.getDisplayedCode();
		// With CRM, the customer number is locked in mode 2 and also when adding from an interface
		// record.
		if (hasCRM)
		{
			if (getMode() == 2)
			{
				srfCustomer.setEnabled(false);
			}
			else
			{
				srfCustomer.setEnabled(true);
				if (getMode() == 1)
				{
					if (custInterface != null)
						srfCustomer.setEnabled(false);
				}
			}
		}
		else
		{
			if (getMode() == 2)
				srfCustomer.setEnabled(customerNrEditable);
			else
				srfCustomer.setEnabled(true);
		}
		// With ERP integration, the number is editable in modes 1 and 6 only when the ERP customer
		// integration setting is 1, and never in mode 2.
		if (ErpSettings.getInstance().hasErpIntegrationModule())
		{
			if (getMode() == 1 || getMode() == 6)
				srfCustomer.setEnabled(srfCustomer.isEnabled()
						&& ErpSettings.getInstance().getErpCustomerIntegrationSysSetting() == 1);
			if (getMode() == 2)
				srfCustomer.setEnabled(false);
		}
		// actionCustomerSelected runs before the fields below are filled, so the values set below
		// are the ones that stay.
		actionCustomerSelected();
		// General tab
		txtName.setText(c.getName());
		txtLegacyCode.setText(c.getLegacyCustomerNumber());
		txtLegalName.setText(c.getLegalName());
		txtSearchName.setText(c.getSearchName());
		// When the customer is its own debtor in mode 2, the debtor field is locked once other
		// customers use this customer as their debtor.
		if ((getMode() == 2) && (c.getDebtor() != null) && (c.getDebtor().getID() == c.getID()))
		{
			boolean existsAnotherCustomers = false;
			try
			{
				existsAnotherCustomers = ProxyAppServer.getInstance().getCustomerMgr()
						.existsCustomersForDebtor(c.getID(), true);
			}
			catch (Exception e)
			{
				ExceptionHandler.handle(e);
			}
			if (existsAnotherCustomers)
				srfAccountReceivable.setEnabled(false);
			else
				srfAccountReceivable.setEnabled(true);
		}
		else if (getMode() == 1 || getMode() == 4 || getMode() == 2)
			srfAccountReceivable.setEnabled(true);
		// A value of 0 when the customer is its own debtor, -2 when it has no debtor, and
		// otherwise the debtor's number, which then stays selectable even when that debtor is
		// inactive.
		if (c.getDebtor() != null && c.getDebtor().getID() == c.getID())
			srfAccountReceivable.setOnlyAllowThisInactiveCustomer(0L);
		else
			srfAccountReceivable
					.setOnlyAllowThisInactiveCustomer(c.getDebtor() == null ? -2L : c.getDebtor()
							.getNumber());
		srfAccountReceivable.setPersistentObject(c.getDebtor());
		// if no debtor was selected, the customer will be debtor as well
		if (getMode() == 1 && !srfAccountReceivable.isFilled())
		{
			if (srfCustomer.getText().equals("0"))
				srfAccountReceivable.setPersistentObject(null);
			else
				srfAccountReceivable.setPersistentObject(srfAccountReceivable
						.getPersistentObjectForCode(srfCustomer.getText()));
		}
		// Customers created from an interface record always take themselves as debtor, even when a
		// debtor was already set.
		if (custInterface != null)
		{
			if (srfCustomer.getText().equals("0"))
				srfAccountReceivable.setPersistentObject(null);
			else
				srfAccountReceivable.setPersistentObject(srfAccountReceivable
						.getPersistentObjectForCode(srfCustomer.getText()));
		}
		actionDebtorSelected(); // this method enables the other fields
		// depending on what is done with the
		// debtor field
		if (hasContractPO)
		{
			cbSubcontractor.setSelected(c.getSubcontractor() == 1);
			cbSubcontractor.setEnabled(getMode() == 1);
			// The business-unit combos are refreshed for the subcontractor state before selecting,
			// so the stored units are in their lists.
			refreshBUCombosBasedOnSubcontractor(cbSubcontractor.isSelected() ? 1 : 0);
			cmbDefaultBU.setSelectedItem(c.getDefaultBU());
			cmbDefaultInvoiceBU.setSelectedItem(c.getDefaultInvoiceBU());
			cmbSubcontractPartner.setSelectedItem(c.getSubcontractPartner());
		}
		else
		{
			cmbDefaultBU.setSelectedItem(c.getDefaultBU());
			cmbDefaultInvoiceBU.setSelectedItem(c.getDefaultInvoiceBU());
		}
		// Any type other than 0 counts as internal; the internal-customer handler runs before the
		// type is selected so the combo keeps the stored type.
		cbInternalCustomer.setSelected(c.getCustomerType() != 0);
		internalCustomerChanged();
		cmbCustomerType.setSelectedOption(c.getCustomerType());
		customerTypeChanged();
		if (settingInternalBU)
		{
			// The internal business unit applies only to customer type 2.
			if (c.getCustomerType() == 2)
				cmbInternalBU.setSelectedItem(c.getInternalBU());
			else
				cmbInternalBU.setSelectedItem(null);
		}
		// In mode 1 the loss-for-pool values come from system settings, and otherwise from the
		// customer.
		if (useLossForPool)
		{
			if (getMode() == 1)
			{
				if (settingBillingTab > 0)
				{
					cbChargeLossForPoolAfterXDays.setSelected(chargeLossForPoolItems == 1);
					cmbLossChargeTrigger.setSelectedIndex(lossForPoolTrigger);
				}
			}
			else
			{
				if (settingBillingTab > 0)
					cbChargeLossForPoolAfterXDays.setSelected(c.getChargeLossForPoolItems() == 1);
			}
			if (settingBillingTab > 0)
			{
				// Only loss method 2 uses the number-of-days field.
				if (lossForPoolMethod == 2)
					sfChargeLossForPoolNoDays.setEnabled(cbChargeLossForPoolAfterXDays.isSelected());
				cmbLossChargeTrigger.setEnabled(cbChargeLossForPoolAfterXDays.isSelected()
						&& isLossForPoolTriggerDefault && (getMode() != 3));
			}
		}
		if (isAMM)
		{
			cbTargetAccount.setSelected(c.isTargetAccount());
		}
		// A missing stock room selects the empty entry, so a previous customer's stock room is not
		// kept.
		if (c.getOrderingStockRoom() != null)
			cmbOrderingStockRoom.setSelectedItem(c.getOrderingStockRoom());
		else
			// no stock room on the customer: set the selection to "null"
			cmbOrderingStockRoom.setSelectedNullItem();
		// The billing address panel is only filled when a billing tab is in use.
		if ((c.getInvoiceAddress() != null) && (settingBillingTab != 0))
			billingAddress.mapObjectToPanel(c.getInvoiceAddress());
		if (c.getMailAddress() != null)
			mailAddressPanel.mapObjectToPanel(c.getMailAddress());
		else
			mailAddressPanel.mapObjectToPanel(new Address());
		// If a visit address exists then it has to appear on the screen,
		// otherwise the panel is cleared so no stale data is shown
		if (getMode() == 1 && c.getVisitAddress() == null)
			deliveryAddressPanel.mapObjectToPanel(new Address());
		cmbCountry.setSelectedItem(c.getCountry());
		setPhoneFax();
		emailAddressPanel.setEmailAddress(c.getEMail());
		emailAddressPanel.enableBtnOpenEmailClient();
		txtPhone.setText(c.getPhoneNo());
		txtPhone.setNotNull(true);
		txtFax.setText(c.getFaxNo());
		cmbLanguage.setSelectedItem(c.getLanguage());
		cmbCurrency.setSelectedItem(c.getCurrency());
		// Price fields take their decimal places from the selected currency.
		if (cmbCurrency.getSelectedItem() != null)
		{
			Currency currency = (Currency) cmbCurrency.getSelectedItem();
			setFractionDigitsForPrices(currency.getDecimals(), currency.getInvoiceAmountDecimals());
		}
		cmbMarketSegment.setSelectedItem(c.getMarketSegment());
		// With ERP integration, the market segment follows the same edit rules as the customer
		// number, and also needs access level 0.
		if (ErpSettings.getInstance().hasErpIntegrationModule())
		{
			if (getMode() == 1 || getMode() == 6)
				cmbMarketSegment.setEnabled(getAccessLevel() == 0
						&& ErpSettings.getInstance().getErpCustomerIntegrationSysSetting() == 1);
			if (getMode() == 2)
				cmbMarketSegment.setEnabled(false);
		}
		cmbSalesArea.setSelectedItem(c.getSalesArea());
		cmbChain.setSelectedItem(c.getChain());
		// -2 when no service employee is set; otherwise the employee's number stays selectable
		// even when inactive.
		srfServiceEmployee
				.setEmployeeNumberAllowed((c.getServiceEmployee() == null ? -2L : c.getServiceEmployee()
						.getEmployeeNumber()));
		srfServiceEmployee.setPersistentObject(c.getServiceEmployee());
		txtCocNumber.setText(c.getCocNumber());
		txtPnNumber.setText(c.getPnNumber());
		cmbRanking.setSelectedItem(c.getCustomerRanking());
		cmbAcquisitionCode.setSelectedItem(c.getAcquisitionCode());
		srfCommonCustomer
				.setOnlyAllowThisInactiveCustomer((c.getCommonCustomer() == null ? -2L : c
						.getCommonCustomer().getNumber()));
		srfCommonCustomer.setPersistentObject(c.getCommonCustomer());
		cmbNationalAccount.setSelectedItem(c.getNationalAccount());
		// With CRM, chain and national account cannot be edited here.
		if (hasCRM)
		{
			// Chain and NationalAccount is loaded from CRM
			cmbChain.setEnabled(false);
			cmbNationalAccount.setEnabled(false);
		}
		if (hasSiccodes)
			srfSicCode.setPersistentObject(srfSicCode.getPersistentObjectForCode(c.getSicCode()));
		else
			txtSiccode.setText(c.getSicCode());
		if (ErpSettings.getInstance().hasErpIntegrationModule())
		{
			if (getMode() == 1 || getMode() == 6)
			{
				if (hasSiccodes)
					srfSicCode.setEnabled(getAccessLevel() == 0
							&& ErpSettings.getInstance().getErpCustomerIntegrationSysSetting() == 1);
				else
					txtSiccode.setEnabled(getAccessLevel() == 0
							&& ErpSettings.getInstance().getErpCustomerIntegrationSysSetting() == 1);
			}
			if (getMode() == 2)
			{
				if (hasSiccodes)
					srfSicCode.setEnabled(false);
				else
					txtSiccode.setEnabled(false);
			}
		}
		txtRemark.setText(c.getRemark());
		dfDateActive.setDate(c.getDateActive());
		dfDateInactive.setDate(c.getDateInactive());
		cbActive.setSelected(c.isActive());
		dfDateInactive.setNotNull(!c.isActive());
		// For an active customer, the inactive date is set as an end date. For an inactive one,
		// the maximum date is shown as empty.
		if (c.isActive())
			dfDateInactive.setEndDateField();
		else if (dfDateInactive.getSQLDate().compareTo(ABSUtil.getABSMaxDate()) == 0)
			dfDateInactive.setDate(null);
		if (hasZipSalesEmpl)
		{
			srfSalesEmpl1.setEmployeeNumberAllowed((c.getSalesEmployee1() == null ? -2L : c
					.getSalesEmployee1().getEmployeeNumber()));
			srfSalesEmpl1.setPersistentObject(c.getSalesEmployee1());
			srfSalesEmpl2.setEmployeeNumberAllowed((c.getSalesEmployee2() == null ? -2L : c
					.getSalesEmployee2().getEmployeeNumber()));
			srfSalesEmpl2.setPersistentObject(c.getSalesEmployee2());
		}
		// Garment Invoice tab
		// A value of 0, means that the object was initialized, but values were not
		// loaded from database, so the combo value has to be set to default value
		// 1 (return linen)
		if (c.getReturnLinen() == 0)
			c.setReturnLinen(1);
		cmbReturnLinen.setSelectedOption(c.getReturnLinen());
		// see previous explanation here
		if (c.getStandardQtyDefinition() == 0)
			c.setStandardQtyDefinition(1);
		rbStandardQuantities.setSelectedValue(c.getStandardQtyDefinition());
		// With fixed standard quantities, only the stored choice can be used; the other radio
		// button is disabled.
		if (isStandardQtyFixed)
		{
			if (c.getStandardQtyDefinition() == 1)
				rbStandardQuantities.getRBButton(2).setEnabled(false);
			else if (c.getStandardQtyDefinition() == 2)
				rbStandardQuantities.getRBButton(1).setEnabled(false);
		}
		else
			rbStandardQuantities.setEnabled(true);
		cbSoilCount.setSelected(c.isSoilCount());
		cmbStandardsBasedOn.setSelectedOption(c.getStandardsBasedOn());
		// Standard quantity option 2 forces "standards based on" to option 0 and locks it.
		if (rbStandardQuantities.getSelectedValue() == 2)
		{
			cmbStandardsBasedOn.setSelectedOption(0);
			cmbStandardsBasedOn.setEnabled(false);
		}
		cmbCommunicationMethod.setSelectedItem(c.getCommunicationMethod());
		if (hasLinenDeliveryStabilizer)
		{
			cbLinenOrderingMethod.setSelected(c.getLinenOrderingMethod() != 0);
			// In modes 1 and 6, the linen ordering method comes from the setting instead of the
			// customer.
			if (getMode() == 1 || getMode() == 6)
				cbLinenOrderingMethod.setSelected(linenOrderingMethodDefault != 0);
			cbLinenOrderingMethod.setEnabled(!linenOrderingMethodFixed && (getMode() != 3));
		}
		cbImportOccupancyHHT.setSelected(c.isImportOccupancyHHT());
		cbAllowNegativeStockCount.setSelected(c.isAllowNegativeStockCount());
		if (useSortingSystemDVT)
		{
			cbInscanBasedForecast.setSelected(c.isInscanBasedForecast());
			cbInscanBasedForecast.setEnabled(!fixedSettingInscanBasedForecast && (getMode() != 3));
		}
		cbCleanReturnsFreeOfCharge.setSelected(c.isCleanReturnFreeOfCharge());
		
		if (hasORS)
			cmbSecondLanguage.setSelectedItem(c.getSecondLanguage());
		cbAllowRecalcPlannedData.setSelected(c.getAllowRecalcPlannedData() == 1);
		cbAllowRecalcPlannedDataWasChanged = false;
		if (useLinenSmoothener)
		{
			cmbLinenReduceFactor.setSelectedOption(c.getLinenReduceFactor());
			cmbLinenReduceFactor.setEnabled(!fixedSettingDefaultReduceFactor && (getMode() != 3));
			cbLinenReduceFactor.setEnabled(!fixedSettingDefaultReduceFactor && (getMode() != 3));
			// In add modes, the reduce factor is taken from the setting before the box is ticked,
			// so the box reflects that value. Factors 1, 2, 3 and 5 tick it.
			if (getMode() == 1 || getMode() == 4)
				c.setLinenReduceFactor(settingDefaultReduceFactor);
			cbLinenReduceFactor.setSelected(c.getLinenReduceFactor() == 1
					|| c.getLinenReduceFactor() == 2
					|| c.getLinenReduceFactor() == 3 || c
					.getLinenReduceFactor() == 5);
			refreshLinenReduceFactor();
			// A non-zero default setting also becomes the combo's default option.
			if ((getMode() == 1 || getMode() == 4)
					&& settingDefaultReduceFactor != 0)
			{
				cmbLinenReduceFactor.setSelectedOption(settingDefaultReduceFactor);
				cmbLinenReduceFactor.setDefaultOptionValue(settingDefaultReduceFactor);
			}
		}
		// Garment Delivery tab
		boolean hasGarmentDeliveryDays = (c.getGarmentDeliveryDays() != null)
				&& (c.getGarmentDeliveryDays().size() > 0);
		// WEB Portal
		cbInternetOrdering.setSelected(c.isInternetOrdering());
		// The web portal options are mapped only for internet-ordering customers; otherwise its
		// controls are disabled and the options cleared.
		if (c.isInternetOrdering())
		{
			customerInternetOptions = c.getCustomerInternetOptions();
			cbWearerWebPortal.setSelected(c.getCustomerInternetOptions().isWearerWebPortal());
			if (getMode() == 1 || getMode() == 4)
				emailAddressForWebTabPanel.getTxtEmailAddress().setText(c.getEMail());
			else
				emailAddressForWebTabPanel.getTxtEmailAddress().setText(
						customerInternetOptions.getWebWearersEmailAddress());
			try
			{
				// The stored password is decrypted for display, and the encrypted form is kept in
				// oldPassword. A decryption failure is reported and the field keeps its previous
				// text.
				txtPassword.setText(ABSCripto.decryptPassword(customerInternetOptions
						.getWebWearersPassword()));
			}
			catch (Exception e)
			{
				ExceptionHandler.handle(e);
			}
			oldPassword = customerInternetOptions.getWebWearersPassword();
			cbStockCountWebPortal.setSelected(customerInternetOptions.isStockCountWebPortal());
			cbOrderByDateWebPortal.setSelected(customerInternetOptions.isOrderByDateWebPortal());
			cbMaintainStandardDelivery.setSelected(customerInternetOptions.isMaintainStdDeliv());
			cbMaintainStockLevels.setSelected(customerInternetOptions.isMaintainStockLevels());
			cbOrderGarments.setSelected(customerInternetOptions.isOrderGarments());
			cbOrderLinen.setSelected(customerInternetOptions.isOrderLinen());
			cbOrderSalesItems.setSelected(customerInternetOptions.isOrderSalesItems());
			cbGarmentsWebPortal.setSelected(customerInternetOptions.isGarmentsWebPortal());
			if (hasGarmentDeliveryDays)
			{
				cbGarmentsWebPortal.setEnabled(getMode() != 3);
			}
			else
			{
				cbGarmentsWebPortal.setEnabled(false);
			}
			if (customerInternetOptions.isGarmentsWebPortal())
				cbGarmentsUseFunctions.setSelected(customerInternetOptions.isGarmentsUseFunctions());
			else
				cbGarmentsUseFunctions.setSelected(false);
			if (customerInternetOptions.isGarmentsWebPortal())
				cbAutoApproveWebWorkOrder.setSelected(customerInternetOptions.getAutoApproveWebWorkOrder() == 1);
			cbApproveSupervisorRequired.setSelected(customerInternetOptions.isWorkOrderSupApprovalReq());
			// The residential portal is ticked only when the customer has residential (PWB)
			// delivery days.
			if (c.getPwbDeliveryDays() != null && c.getPwbDeliveryDays().size() > 0)
				cbResidentialWebPortal.setSelected(customerInternetOptions.isResidentialWebPortal());
			else
				cbResidentialWebPortal.setSelected(false);
			if (c.getCustomerResidentialSettings() != null)
			{
				if (cbResidentialWebPortal.isSelected())
				{
					if (cbResidentialWebPortal.isEnabled())
						selectResidentialWebPortal();
					cbShowWebPortalBilling.setSelected(c.getCustomerResidentialSettings()
							.getWebPortalBilling() == 1);
					cbShowWebPortalDelayedPieces.setSelected(c.getCustomerResidentialSettings()
							.getWebPortalDelayedPieces() == 1);
					// The label setting is stored from 0 and the radio buttons count from 1, so
					// stored 1 selects button 2, which uses a label printer.
					rbLabels.setSelectedValue(c.getCustomerResidentialSettings().getWebPortalLabels() + 1);
					if (rbLabels.getSelectedValue() == 2)
						cmbLabelPrinter.refresh();
					if (c.getCustomerResidentialSettings().getLabelPrinter() != null)
						cmbLabelPrinter.setSelectedItem(c.getCustomerResidentialSettings().getLabelPrinter());
					else
						cmbLabelPrinter.setSelectedIndex(-1);
				}
				else
				{
					cbShowWebPortalBilling.setSelected(false);
					cbShowWebPortalDelayedPieces.setSelected(false);
					rbLabels.setSelectedValue(1);
				}
			}
			// Web users are listed only for saved customers, in modes 2 and 3; in add mode the
			// table is cleared.
			if (getMode() == 1)
			{
				tableWebUsers.getTableModel().setDataArray(null);
			}
			else if (getMode() == 3 || getMode() == 2)
			{
				ArrayList webUsers = null;
				try
				{
					webUsers = ProxyAppServer.getInstance().getApplicationAccessMgr()
							.getWebUsersPerCustomer(c.getID());
				}
				catch (Exception e)
				{
					ExceptionHandler.handle(e);
				}
				tableWebUsers.getTableModel().setDataArray(webUsers);
			}
			// Outside read-only mode 3, the checkboxes are enabled from their dependencies. The
			// email and password are mapped again here, which replaces the add-mode email set
			// above.
			if (getMode() != 3)
			{
				cbStockCountWebPortal.setEnabled(true);
				cbOrderByDateWebPortal.setEnabled(true);
				cbMaintainStandardDelivery.setEnabled(true);
				cbMaintainStockLevels.setEnabled(true);
				// Ordering linen, garments or sales items needs stock count or order-by-date on
				// the portal.
				cbOrderLinen.setEnabled(customerInternetOptions.isStockCountWebPortal()
						|| customerInternetOptions.isOrderByDateWebPortal());
				cbOrderGarments.setEnabled(customerInternetOptions.isStockCountWebPortal()
						|| customerInternetOptions.isOrderByDateWebPortal());
				cbOrderSalesItems.setEnabled(customerInternetOptions.isStockCountWebPortal()
						|| customerInternetOptions.isOrderByDateWebPortal());
				cbGarmentsWebPortal.setEnabled(hasGarmentDeliveryDays);
				cbWearerWebPortal.setEnabled(cbInternetOrdering.isSelected()
						&& cbGarmentsWebPortal.isSelected());
				cbWearerWebPortal.setSelected(c.getCustomerInternetOptions().isWearerWebPortal());
				emailAddressForWebTabPanel.getTxtEmailAddress().setEnabled(
						cbWearerWebPortal.isSelected());
				emailAddressForWebTabPanel.getTxtEmailAddress().setText(
						customerInternetOptions.getWebWearersEmailAddress());
				txtPassword.setEnabled(cbWearerWebPortal.isSelected());
				try
				{
					txtPassword.setText(ABSCripto.decryptPassword(customerInternetOptions
							.getWebWearersPassword()));
				}
				catch (Exception e)
				{
					ExceptionHandler.handle(e);
				}
				oldPassword = customerInternetOptions.getWebWearersPassword();
				cbGarmentsUseFunctions.setEnabled(cbGarmentsWebPortal.isSelected());
				cbResidentialWebPortal.setEnabled((c.getPwbDeliveryDays() != null)
						&& (c.getPwbDeliveryDays().size() > 0));
				cbAutoApproveWebWorkOrder.setEnabled(cbInternetOrdering.isSelected()
						&& cbGarmentsWebPortal.isSelected() && defaultSettingWebWorkOrderReservation);
				cbShowWebPortalBilling.setEnabled(cbResidentialWebPortal.isSelected());
				cbShowWebPortalDelayedPieces.setEnabled(cbResidentialWebPortal.isSelected());
				rbLabels.setEnabled(cbResidentialWebPortal.isSelected());
				cmbLabelPrinter.setEnabled(rbLabels.isEnabled()
						&& rbLabels.getSelectedValue() == 2);
				cbItemsReceivedFromLaundry.setEnabled(cbInternetOrdering.isSelected());
				cbItemsToSendToLaundry.setEnabled(cbInternetOrdering.isSelected());
			}
		}
		else
		{
			customerInternetOptions = null;
			tableWebUsers.getTableModel().setDataArray(null);
			setControlsEnabled(false);
			cbGarmentsWebPortal.setEnabled(false);
		}
		cbItemsReceivedFromLaundry.setSelected(c.isReceiveFromLaundryScan());
		cbItemsToSendToLaundry.setSelected(c.isSendToLaundryScan());
		// The visit address is mapped here for all modes. Add mode without an address was cleared
		// earlier.
		if (c.getVisitAddress() != null)
			deliveryAddressPanel.mapObjectToPanel(c.getVisitAddress());
		if (cmbDeliveryNoteLayout.isVisible())
			cmbDeliveryNoteLayout.setSelectedItem(c.getDeliveryNoteLayout());
		cbSuppressPrintingDelNotes.setSelected(c.isSuppressPrintDelNote());
		// In add mode the suppress checkbox takes the system setting, unless
		// modeForSuppressCheckBoxes is 4.
		if (getMode() == 1 && modeForSuppressCheckBoxes != 4)
		{
			cbSuppressPrintingDelNotes.setSelected(sysSettingSuppressPrintingDelNotes);
		}
		if (getMode() != 1)
			cbSuppressColDelNoteLinen.setSelected(c.isSuppressColDelNoteLinen());
		else
		{
			// In add mode the setting decides the box: values 3 and 4 tick it, and 0, 2 and 4 lock
			// it.
			if (settingSuppressColDelNoteLinen == 3
					|| settingSuppressColDelNoteLinen == 4)
				cbSuppressColDelNoteLinen.setSelected(true);
			else
				cbSuppressColDelNoteLinen.setSelected(false);
			if (settingSuppressColDelNoteLinen == 0
					|| settingSuppressColDelNoteLinen == 2
					|| settingSuppressColDelNoteLinen == 4)
			{
				cbSuppressColDelNoteLinen.setEnabled(false);
			}
			else
				cbSuppressColDelNoteLinen.setEnabled(getAccessLevel() == 0
						&& getMode() != 3);
		}
		// Any level above 0 means a consignment note is used; the level combo then shows the
		// actual level.
		cbConsignmentNote.setSelected(c.getConsignmentNoteLevel() > 0);
		cmbConsignmentNoteLevel.setSelectedOption(c.getConsignmentNoteLevel());
		cmbConsignmentNoteLayout.setSelectedItem(c.getConsignmentNoteLayout());
		actionConsignmentNote();
		cbShortages.setSelected(c.isCorrectShortages());
		if (isCorrectShortageFixed)
			cbShortages.setEnabled(false);
		else
			cbShortages.setEnabled(getMode() != 3);
		cbOverDeliveries.setSelected(c.isCorrectOverDeliveries());
		if (isCorrectOverdeliveriesFixed)
			cbOverDeliveries.setEnabled(false);
		else
			cbOverDeliveries.setEnabled(getMode() != 3);
		cbPasserByCustomer.setSelected(c.isPasserByCustomer());
		if (getMode() == 1 || getMode() == 6)
			cbSignatureRequired.setSelected(signatureRequired);
		else
			cbSignatureRequired.setSelected(c.isSignatureRequired());
		cbOnSiteSoilScan.setSelected(c.isRouteAssistantOnSiteSoilScan());
		cbSignatureRequired.setEnabled(!fixedSignatureRequired && (getMode() != 3));
		cbUsesBundles.setSelected(c.isUsesBundles());
		// Outside add modes, bundles can only be changed in mode 2 for a customer with exactly one
		// active department.
		if (getMode() == 1 || getMode() == 4)
			cbUsesBundles.setEnabled(!fixedSettingUsesBundles);
		else
			cbUsesBundles.setEnabled(!fixedSettingUsesBundles && getMode() == 2
					&& c.getNrActiveDepartments() == 1);
		cbBulkDelivery.setSelected(c.isBulkDelivery());
		if (hasBudgetControlReallocate)
			cbAllocationMethod.setSelected(c.getAllocationMethod() != 0);
		if (getMode() == 1 || getMode() == 4)
			cbBulkDelivery.setEnabled(!fixedSettingBulkDelivery);
		else
			cbBulkDelivery.setEnabled(!fixedSettingBulkDelivery && getMode() == 2);
		cbPrintPackingNoteForBulk.setSelected(c.getDelnoteForBulkputupItems() != 0);
		actionDelNoteForBulkPutUpItems();
		sfCopies.setIntValue(c.getDelnoteForBulkputupItems());
		cbDeliveryNotePrices.setSelected(c.isDeliveryNoteWithPrices());
		if (!useTRADE)
			cmbPhasedDeliverySN.setSelectedOption(c.getPhasedDeliverySalesNotes());
		// When modeForSuppressCheckBoxes is 4, residential days and settings are removed from the
		// object before the delivery schemes are built.
		if (usePWB && modeForSuppressCheckBoxes == 4)
		{
			c.setPwbDeliveryDays(null);
			c.setCustomerResidentialSettings(null);
		}
		putDeliverySchemes(c);
		putDeliveryPoints();
		enableDisableGarmentPwbTabs(c, true);
		if (hasRentBasedOnReturnWeeks && !settlementActive)
		{
			if (getMode() == 1 || getMode() == 4)
			{
				cbReturnRent.setSelected(settingReturnRentMaxWeeks > 0);
				cbMinRent.setSelected(settingMinRentMaxWeeks > 0);
				cbReturnRent.setEnabled(defaultSettingReturnRentMaxWeeks);
				cbMinRent.setEnabled(defaultSettingMinRentMaxWeeks);
			}
			else
			{
				cbReturnRent.setSelected(c.getAllowChargeReturnRent() == 1);
				sfReturnRentWeeks.setIntValue(c.getReturnRentWeeks());
				cbMinRent.setSelected(c.getAllowChargeMinRent() == 1);
				sfMinRentWeeks.setIntValue(c.getMinRentWeeks());
			}
		}
		// isAddMode excludes the case where modeForSuppressCheckBoxes is 4, so that flow keeps the
		// customer's own values below.
		boolean isAddMode = (getMode() == 1 || getMode() == 6)
				&& modeForSuppressCheckBoxes != 4;
		if (hasResidualValueHistory)
		{
			cbChargeAmortizedUniqueItems
					.setSelected(isAddMode || c.getChargeAmortizedUniqueItems() == 1);
		}
		cbLockerManagement.setSelected(c.isLockerManagement());
		actionLockerManagement(true, false);
		cbUseGarmentDispenser.setSelected(c.isUsesGarmentDispenser());
		checkGarmentDispenser();
		txtCustNameOnLabel.setText(c.getMarkingGarment());
		cbCodeUniquely.setSelected(isAddMode ? settingCodeGarmentsUniquely : c
				.isCodeGarmentsUniquely());
		// The system setting is also the default, so the checkbox can tell when a value differs
		// from it.
		cbCodeUniquely.setDefaultValue(settingCodeGarmentsUniquely);
		if (useExtendedCodeUniqueCog)
		{
			cbCogAllowedOnlyPlpc
					.setSelected(isAddMode ? settingCogAllowOnlyPlpcExt != 2
							: c.isCOGAllowedOnlyPLPC());
		}
		if (getMode() == 1 && modeForSuppressCheckBoxes != 4)
			cbPreWashForGarments.setSelected(settingPREWASHFORGARMENTS > 0);
		else
			cbPreWashForGarments.setSelected(c.getPreWashForGarments() == 1);
		cbPreWashForGarments.setEnabled((getMode() != 3) && defaultPREWASHFORGARMENTS);
		// actionCodeUniquely runs after both uniqueness boxes are set, because it depends on them.
		actionCodeUniquely();
		cbSwingSuitDelivery.setSelected(isAddMode ? settingSwingSuitDelivery : c.isSwingSuitDelivery());
		// The service team list depends on the default business unit, so it is refreshed before
		// selecting.
		refreshServiceTeamCombo(c.getDefaultBU());
		cmbServiceTeam.setSelectedItem(c.getServiceTeam());
		cmbReturnGarments.setSelectedOption(c.getReturnGarments());
		if (getMode() == 1)
			cmbReturnGarments.setSelectedOption(settingReturnGarments);
		// Option 8 is shown only with locker management, and option 9 only with that sort hardware
		// or interface; both are set before the stored option is selected.
		if (hasAssistedSorting)
			cmbOutScanSort.setOptionVisible(8, cbLockerManagement
					.isSelected());
		if (hasAmtSort || (settingSortBatchInterface == 1 && hasSortingSystem))
			cmbOutScanSort.setOptionVisible(9, true);
		cmbOutScanSort.setSelectedOption(c.getOutScanSort());
		actionOutScanSortSelected();
		cbAllowAutomaticSales.setSelected(isAddMode ? settingAllowAutomaticSales : c
				.isAllowAutomaticSales());
		cbChargeWashFirstIssue.setSelected(c.isChargeWashFirstIssue());
		cbChargeResidualValue.setSelected(c.isChargeResidualValue());
		// Repair charges: 0 means not allowed, and 2 means charged; any non-zero value ticks
		// "allow".
		cbChargeRepairs.setSelected(c.getChargeRepairs() == 2);
		cbChargeRepairsCOG.setSelected(c.getChargeRepairCog() == 2);
		if (hasVariableServices)
		{
			cbChargeVariableServices
					.setSelected(c.getVariableServices() == 2);
			cbAllowVariable.setSelected(c.getVariableServices() != 0);
		}
		cbAllow.setSelected(c.getChargeRepairs() != 0);
		cbAllowCOG.setSelected(c.getChargeRepairCog() != 0);
		actionAllowSelected();
		cbChargeLossCharge.setSelected(c.isChargeLossCharge());
		cbDepreciationLossCharge.setSelected(c.isDepreciationLossCharge());
		if (useFakt)
		{
			if (getMode() == 1 || getMode() == 4)
			{
				cmbRepairSpecifOnInvoice.setSelectedOption(ssRepairSpecifOnInvoice);
				cmbRepairSpecifOnInvoice.setEnabled(false);
			}
			else
			{
				// The repair specification can only be edited when repairs and COG repairs are
				// both charged (2), there are no variable services, and the default allows it.
				// Variable services force option 0.
				cmbRepairSpecifOnInvoice.setEnabled((c.getChargeRepairs() == 2)
						&& (c.getChargeRepairCog() == 2)
						&& (c.getVariableServices() == 0) && isDefaultValue2);
				cmbRepairSpecifOnInvoice.setSelectedOption((c.getVariableServices() > 0) ? 0
						: c.getRepairSpecifOnInvoice());
			}
		}
		refreshRentSpecificationComboModel(getMode(), false);
		if (getMode() == 1 || getMode() == 4)
		{
			setRentAndEmblemSpecificationValuesFromSystemSettings();
		}
		else
		{
			// The stored option is made visible before it is selected, even if the model hid it.
			cmbRentSpecification.setOptionVisible(c.getGarmentRentSpecification(), true);
			cmbRentSpecification.setSelectedOption(c.getGarmentRentSpecification());
		}
		// When nothing could be selected, the first entry is used, so refreshByRentSpecification
		// has a value.
		if (cmbRentSpecification.getSelectedItem() == null)
		{
			cmbRentSpecification.setSelectedIndex(0);
		}
		if (cmbRentSpecification.getSelectedItem() != null)
		{
			refreshByRentSpecification(cmbRentSpecification.getSelectedOption());
		}
		else
		{
			refreshByRentSpecification(0);
		}
		if (getMode() == 1 || getMode() == 6)
			c.setScansOnDeliveryNote(settingScansOnDelNote);
		if (c.isScansOnDeliveryNoteProductLevel())
			rbQuantitiesPer.setSelectedValue(0);
		else
			rbQuantitiesPer.setSelectedValue(1);
		cbOutscannedItems.setSelected(c.isAllOutscannedItems());
		cbItemsDeliveredFromStock.setSelected(c.isOutscanFromStockItems());
		cbItemsReturnedToStock.setSelected(c.isReturnedToStockItems());
		if (settingScansOnDelNoteFixed)
		{
			rbQuantitiesPer.setEnabled(false);
			cbOutscannedItems.setEnabled(false);
			cbItemsDeliveredFromStock.setEnabled(false);
			cbItemsReturnedToStock.setEnabled(false);
		}
		cbSuppressPrintingDelNotesBatch.setSelected(c.isSuppressPrintDelNoteBatch());
		if (getMode() == 1 && modeForSuppressCheckBoxes != 4)
		{
			cbSuppressPrintingDelNotesBatch.setSelected(sysSettingSuppressPrintingDelNotesBatch);
		}
		if (getMode() == 1 || getMode() == 4)
			sfNoPrepChargesFor.setIntValue(settingDaysNoPrepCharge);
		else
			sfNoPrepChargesFor.setIntValue(c.getDaysNoPrepCharge());
		cmbFirstDayGrade.setSelectedItem(c.getFirstDaysGrade());
		sfFirstValueChanged(c.getDaysSpecialGrade());
		sfFirst.setIntValue(c.getDaysSpecialGrade());
		cmbFirstIssueGrade.setSelectedItem(c.getFirstIssueGrade());
		if (cmbFirstIssueGrade.getSelectedItem() == null)
			cmbFirstIssueGrade.setSelectedItemByID(qualityGradePriority1.getID());
		cmbQualityGrade.setSelectedItem(c.getQualityGrade());
		if (cmbQualityGrade.getSelectedItem() == null)
			cmbQualityGrade.setDefaultQualityGrade();
		cmbCodeLabelLayout.setSelectedItem(c.getCodeLabelLayout());
		cmbNameLabelLayout.setSelectedItem(c.getNameLabelLayout());
		if (cmbCurrency.getSelectedItem() != null)
		{
			Currency currentCurency = (Currency) cmbCurrency.getSelectedItem();
			setFractionDigitsForPrices(currentCurency.getDecimals(), currentCurency
					.getInvoiceAmountDecimals());
		}
		if (getMode() == 1 || getMode() == 4)
		{
			setRentAndEmblemSpecificationValuesFromSystemSettings();
		}
		else
		{
			cmbEmblemSpecification.setOptionVisible(c.getEmblemSpecification(), true);
			cmbEmblemSpecification.setSelectedOption(c.getEmblemSpecification());
		}
		// Falls back to option 2, and then to the first entry when option 2 is not in the list.
		if (cmbEmblemSpecification.getSelectedItem() == null)
		{
			cmbEmblemSpecification.setSelectedOption(2);
			if (cmbEmblemSpecification.getSelectedItem() == null)
				cmbEmblemSpecification.setSelectedIndex(0);
		}
		// Temporary rent stops and emblem templates need a saved customer.
		if(getMode() == 4 || getMode() == 1){
			btnTemporaryRentStop.setEnabled(false);
			btnEmblemTemplates.setEnabled(false);
		}
		// Season Autoflag override
		cbSeasonAutoflagAllowed.setSelected(c.isSeasonAutoflagAllowed());
		// Stock Location autoflag override
		cbDepositStockAllowed.setSelected(c.isDepositStockAllowed());
		cbOutscanConfirmWearerChange.setSelected(isAddMode ? settingOutscanConfirmWearerChange
				: c.isOutscanconfirmwearerchng());
		cbShowReasonCodeOutscan.setSelected(isAddMode ? settingShowReasonCodeOutscan : c
				.isShowReasonCodeOutscan());
		// Flat Rate Type Charge
		cbFlatRatedTypeCharge.setSelected(c.isFlatRatedTypeCharge());
		
		// Without locker settings, the locker fields are reset to defaults: not charged, option 1
		// and zero banks.
		if (c.getCustomerLockerManagement() != null)
		{
			
			CustomerLockerManagement clm = c.getCustomerLockerManagement();
			cbUseLockerObligated.setSelected(clm.isUseLockerObligated());
			cbChargeRent.setSelected(clm.getChargeRent() != 0);
			actionChargeRent();
			rbChargeRent.setSelectedValue(clm.getChargeRent());
			sfNrBankLockers.setIntValue(clm.getFixedNumberBank());
			cbChargeService.setSelected(clm.getChargeService() != 0);
			actionChargeService();
			rbChargeService.setSelectedValue(clm.getChargeService());
			cbShowLockerOnRouteList.setSelected(clm.isShowLockerOnRouteList());
		}
		else
		{
			cbUseLockerObligated.setSelected(false);
			cbChargeRent.setSelected(false);
			actionChargeRent();
			rbChargeRent.setSelectedValue(1);
			sfNrBankLockers.setIntValue(0);
			cbChargeService.setSelected(false);
			actionChargeService();
			rbChargeService.setSelectedValue(1);
			txtRentPrice.clearField();
			txtServicePrice.clearField();
			cbShowLockerOnRouteList.setSelected(false);
		}
		// In add modes, charges come from defaults. The general prep charge needs garment delivery
		// days, and stays editable when it is ticked but no prep prices exist.
		if (getMode() == 1 || getMode() == 4)
		{
			cbRestockingPrice.setSelected(restockFeeValue);
			if (hasGarmentDeliveryDays)
			{
				cbGeneralPrepCharge.setSelected(generalPrepChargeValue);
				if (cbGeneralPrepCharge.isSelected()
						&& (c.getAllPrepChargePrices() == null || c.getAllPrepChargePrices().size() == 0))
					cbGeneralPrepCharge.setEnabled(true);
				else
					cbGeneralPrepCharge.setEnabled(isGeneralPrepChargeDefault);
			}
			else
			{
				cbGeneralPrepCharge.setSelected(false);
				cbGeneralPrepCharge.setEnabled(false);
			}
			cbStockChargePrice.setSelected(false);
		}
		else
		{
			cbRestockingPrice.setSelected(c.isChargeRestockingFee());
			cbGeneralPrepCharge.setSelected(c.isChargePreCharge());
			cbStockChargePrice.setSelected(c.isChargeStockCharge());
		}
		if (cbChargeServiceCosts != null)
			cbChargeServiceCosts.setSelected(c.isChargeServiceCosts());
		cmbPhasedDeliveryWO.setSelectedOption(c.getPhasedDeliveryWO());
		if (hasGarmentBatchSort)
		{
			cmbGarmentBatchSorting.setSelectedOption(c.getGarmentBatchSorting());
			cbBoxDeliveryDocument.setSelected(c.isBoxDeliveryDocument());
		}
		// In mode 2 a master account (value 2) cannot be changed once other customers are linked
		// to it.
		if ((getMode() == 2) && (c.getUseMasterAccount() == 2))
		{
			boolean existsAnotherCustomers = false;
			try
			{
				ArrayList ar = ProxyAppServer.getInstance().getCustomerMgr()
						.existsCustomersForMasterAccount(c.getID());
				if (ar != null && ar.size() > 0)
					existsAnotherCustomers = true;
			}
			catch (Exception e)
			{
				ExceptionHandler.handle(e);
			}
			if (existsAnotherCustomers)
				txtMasterAccount.setEnabledModify(false);
			else
				txtMasterAccount.setEnabledModify(true);
		}
		else if (getMode() == 1 || getMode() == 4 || getMode() == 2)
			txtMasterAccount.setEnabledModify(true);
		txtMasterAccount.setAssociationType(c.getAssociationType());
		txtMasterAccount.setValue(c.getUseMasterAccount());
		// Only value 3 carries a referenced master account.
		if (c.getUseMasterAccount() == 3)
			txtMasterAccount.setMasterAccount(c.getMasterAccount());
		else
			txtMasterAccount.setMasterAccount(null);
		txtMasterAccount.setInheritMaPriceList(c.isInheritMAPriceList());
		txtMasterAccount.setRestrictOnMAProducts(c.isRestrictOnMAProducts());
		txtMasterAccount.setAllowOtherContracts(c.isAllowOtherContracts());
		txtMasterAccount.setAllowOtherPriceList(c.isAllowOtherPriceLists());
		txtMasterAccount.setMasterAccountRelation(c.getMasterAccountRelation());
		// Mode 3 shows the customer field in its mode 1, and every other mode uses its mode 2.
		if (getMode() == 3)
		{
			srfCustomer.setMode(1);
		}
		else
		{
			srfCustomer.setMode(2);
		}
		
		// For a new unsaved customer, the business unit, country, language and currency default
		// from the current business unit's plant; calls from ERP keep their own business unit and
		// currency.
		if (getMode() == 1 && c.getID() <= 0L)
		{
			if (!calledFromErp)
			{
				cmbDefaultBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
				cmbDefaultInvoiceBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
			}
			// For type 0 the stock rooms serviced by the default business unit are listed; for
			// internal types they are those managed for this customer, with -1 when no customer is
			// selected.
			if (c.getCustomerType() == 0)
				cmbOrderingStockRoom.refreshServicedByBU(((BusinessUnit) cmbDefaultBU.getSelectedItem()),
						false);
			else
				cmbOrderingStockRoom.refreshForManagedBUInternalCust(((srfCustomer.getSelectedCustomer() != null) ? srfCustomer
						.getSelectedCustomer().getID()
						: -1L), ((BusinessUnit) cmbDefaultBU.getSelectedItem()).getID(), true);
			checkGarmentDispenser();
			// Not applicable for integration.
			if (custInterface == null)
				cmbCountry.setSelectedItem(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry());
			cmbLanguage.setSelectedItem(ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage());
			// The second language list drops the plant's main language.
			if (hasORS)
				cmbSecondLanguage.getModelData().remove(
						ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage());
			if (!calledFromErp)
			{
				Currency currentCurency = ABSSettings.getCurrentBusinessUnit().getPlant().getCountry()
						.getDefaultCurrency();
				cmbCurrency.setSelectedItem(currentCurency);
				setFractionDigitsForPrices(currentCurency.getDecimals(), currentCurency
						.getInvoiceAmountDecimals());
			}
		}
		// A missing second language in modify mode is derived again from the language.
		if (getMode() == 2 && hasORS && (cmbSecondLanguage.getSelectedItem() == null))
			actionChangeLanguage();
		if (getMode() == 1 || getMode() == 4)
		{
			// National accounts are filtered by the chosen country, with -1 when no country is
			// set.
			if (cmbCountry.getSelectedItem() != null)
				cmbNationalAccount.refresh(((Country) cmbCountry.getSelectedItem()).getID());
			else
				cmbNationalAccount.refresh(-1L);
			cmbNationalAccount.setSelectedItem(c.getNationalAccount());
		}
		if (hasWashRoom)
		{
			if (getMode() == 6 || getMode() == 1)
			{
				contractPeriod = settingContractPeriod;
				prolongationPeriod = settingProlongationPeriod;
				cancelAdvancePeriod = settingCancelAdvancePeriod;
			}
			else
			{
				contractPeriod = c.getContractPeriod();
				prolongationPeriod = c.getProlongationPeriod();
				cancelAdvancePeriod = c.getCancelAdvancePeriod();
			}
		}
		else
		{
			contractPeriod = 0;
			prolongationPeriod = 0;
			cancelAdvancePeriod = 0;
		}
		if (c.getNameLabelLayout() == null)
		{
			cbNameTapeLayout.setSelected(false);
			cmbNameLabelLayout.setEnabled(false);
			txtNameLabelLayoutPrice.setEnabled(false);
		}
		else
		{
			cbNameTapeLayout.setSelected(true);
			cmbNameLabelLayout.setEnabled(getAccessLevel() == 0
					&& getMode() != 3);
			txtNameLabelLayoutPrice.setEnabled(getAccessLevel() == 0
					&& getMode() != 3);
		}
		// For US tax definitions in mode 2, the country stays editable only when
		// checkCountryMatching returns a non-zero value.
		if ((isTaxDefinitionUS) && (getMode() == 2))
		{
			boolean enableCmbCountry = false;
			if (checkCountryMatching() != 0)
				enableCmbCountry = true;
			cmbCountry.setEnabled(enableCmbCountry);
		}
		cmbNationalAccount.setSelectedItem(c.getNationalAccount());
		// Billing tab (US)
		if (settingBillingTab == 2)
		{
			// Frequency ID 0 selects radio value 1, and any other frequency selects value 2.
			if (c.getInvoiceFrequency() != null)
				rbFrequency.setSelectedValue((c.getInvoiceFrequency().getID() == 0L) ? 1
						: 2);

			cmbInvoiceFrequency.refresh(c.getDefaultBU(), 1, true);
			cmbInvoiceFrequency.setSelectedItem(c.getInvoiceFrequency());
			actionInvoiceFrequencyUS();
			
			if(c.getInvoiceFrequency()!=null){
				cmbCluster.refresh(c.getInvoiceFrequency().getID());
			}

			cmbCluster.refreshExtraObjectAndSelect(getSingleCluster(c));
			cmbSplitInvoice.setSelectedOption(c.getSplitInvoices());
			cmbInvoiceLayout.setSelectedItem(c.getInvoiceLayout());
			
			// Payment method 0 is treated as 2 and written back to the customer.
			if (c.getPaymentMethod() == 0)
				c.setPaymentMethod(2);
			
			if (srfAccountReceivable.getSelectedCustomer() != null)
			{
				prevDebtor = srfAccountReceivable.getSelectedCustomer();
				prevDebtorIdSelectedInSrf = srfAccountReceivable.getSelectedCustomer().getID(); 
			}
			rbPaymentMethod.setSelectedValue(c.getPaymentMethod());
			
			cmbPaymentType.setSelectedOption(c.getPaymentType());
			if (getMode() == 1 && (!calledFromErp))
			{
				cmbPaymentType.setSelectedOption(defaultPaymentType);
				cmbPaymentType.setEnabled(!fixedSettingDefaultPaymentType);
			}
			// Payment method 1 does not use a payment type, so the combo is disabled and optional.
			if (rbPaymentMethod.getSelectedValue() == 1)
			{
				cmbPaymentType.setEnabled(false);
				cmbPaymentType.setNotNull(false);
			}
			else
			{
				if (getAccessLevel() != 1 && getMode() != 3)
				{
					cmbPaymentType.setEnabled(true);
					// For that setting, a mode 2 customer that is its own debtor cannot change its
					// payment type without the user-group permission. This reads
					// initialCustomer.getDebtor() without a null check.
					if (bnl && getMode() == 2 && !userGroup.isAllowChngCustPaymentTerm())
					{
						if (initialCustomer.getDebtor().getID() == initialCustomer.getID()) 
							cmbPaymentType.setEnabled(false);
					}
					
					cmbPaymentType.setNotNull(true);
				}
				else
				{
					cmbPaymentType.setEnabled(false);
					cmbPaymentType.setNotNull(false);
				}
			}
			sfInvoiceCopies.setIntValue(c.getInvoiceCopies());
			txtMinInvoiceAmount.setValue(c.getMinimumInvoiceAmount());
			cbWeeklyMinInvAmount.setSelected(c.isWeeklyMinInvAmount());
			rbTax.setSelectedValue(c.isTaxable() ? 1 : 2);
			txtTaxExemptCode.setText(c.getTaxExemptCode());
			txtCertificate.setText(c.getCertificate());
			btnOpen.setFieldName(c.getCertificate());
			dfCertifRecDate.setDate(c.getCertifRecDate());
			cmbStates.refresh(c.getCountry(), false, false);
			cmbStates.setSelectedItem(c.getStates());
			if (c.getStates() != null)
			{
				cmbCountyTax.refreshCounty(c.getStates().getID(), false);
				cmbCityTax.refreshCity(c.getStates().getID(), false);
			}
			lblState.setEnabled(true);
			// Taxable customers (1) choose state, county and city; exempt customers (2) enter an
			// exemption code and certificate instead, and their state is cleared.
			if (rbTax.getSelectedValue() == 1 && rbTax.getRBButton(1).isEnabled())
			{
				cmbStates.setEnabled(true);
				cmbStates.setNotNull(true);
				cbCounty.setEnabled(true);
				cbCity.setEnabled(true);
				txtTaxExemptCode.setEnabled(false);
				txtCertificate.setEnabled(false);
				dfCertifRecDate.setEnabled(false);
			}
			else
			{
				cmbStates.setEnabled(false);
				cmbStates.setNotNull(false);
				cbCounty.setEnabled(false);
				cbCity.setEnabled(false);
			}
			if (rbTax.getSelectedValue() == 2 && rbTax.getRBButton(2).isEnabled())
			{
				txtTaxExemptCode.setEnabled(true);
				cmbStates.setSelectedItem(null);
				txtCertificate.setEnabled(true);
				dfCertifRecDate.setEnabled(true);
			}
			cbCounty.setSelected(c.getCountyTaxAuthority() != null);
			cbCity.setSelected(c.getCityTaxAuthority() != null);
			cmbCountyTax.setSelectedItem(c.getCountyTaxAuthority());
			cmbCityTax.setSelectedItem(c.getCityTaxAuthority());
			if (cbCounty.isSelected() && cbCounty.isEnabled())
			{
				cmbCountyTax.setEnabled(true);
				// County and city become required, except for Canadian plants with US tax
				// definition.
				cmbCountyTax.setNotNull(!(isInCanada && isTaxDefinitionUS));
			}
			else
			{
				cmbCountyTax.setEnabled(false);
				cmbCountyTax.setNotNull(false);
			}
			if (cbCity.isSelected() && cbCity.isEnabled())
			{
				cmbCityTax.setEnabled(true);
				cmbCityTax.setNotNull(!(isInCanada && isTaxDefinitionUS));
			}
			else
			{
				cmbCityTax.setEnabled(false);
				cmbCityTax.setNotNull(false);
			}
			cbUseCoverPage.setSelected(c.isUseCoverPage());
			actionUseCoverPageSelect(false);
			if (c instanceof CustomerAndCoverPage && (getMode() == 1 || getMode() == 6))
				coverPageInfo = ((CustomerAndCoverPage) c).getCustomerCoverPageInfo();
			// Without billing info, the US tab is filled from setting defaults and the billing
			// address is copied from the delivery address. The state and city combos override the
			// copied text when set.
			if (initialCustomer.getCustomerBillingInfo() == null)
			{
				mapObjectToBillingTabUS(new CustomerBillingInfo(), initialCustomer);
				if (rbSendStatementIsSelected == false)
				{
					if (settingSendStatement > 0)
						rbSendStatement.setSelectedValue(settingSendStatement);
					else
						rbSendStatement.setSelectedValue(1);
					cmbFrequencyStatement.setDefaultFrequency();
				}
				cmbStatementLayout.setDefaultFormLayout();
				// Aging method 3 sets finance-charge days to 0.
				if (settingAragingMethod == 3)
					sfFinancialChargeDays.setIntValue(0);
				else
					sfFinancialChargeDays.setIntValue(settingFinanceChargeDays);
				if (settingFinanceChargePutOn > 0)
					rbPutOn.setSelectedValue(settingFinanceChargePutOn);
				txtCreditLimit.setValue(settingCreditLimit);
				sfDelinquentAfter.setIntValue(settingDelinquentAfter);
				cmbPaymentTerms.setDefaultPaymentTerms();
				// no billing info yet: the billing address defaults to the delivery address
				billingAddress.txtAddress1.setText(deliveryAddressPanel.txtAddress1.getText());
				billingAddress.txtCity.setText(deliveryAddressPanel.txtCity.getText());
				billingAddress.txtState.setText(deliveryAddressPanel.txtState.getText());
				billingAddress.txtZipCode.setText(deliveryAddressPanel.txtZipCode.getText());
				billingAddress.txtCounty.setText(deliveryAddressPanel.txtCounty.getText());
				if (cmbStates.getSelectedItem() != null)
					billingAddress.txtState.setText(((States) (cmbStates.getSelectedItem())).getName());
				if (cmbCityTax.getSelectedItem() != null)
					billingAddress.txtCity.setText(((CityCounty) (cmbCityTax.getSelectedItem())).getName());
				cbCreditSqueeze.setSelected(false);
				actionSpecificCreditSqueeze();
				txtCreditSqueeze.setValue(0.0);
			}
			enableDisableCustomerBillingInfoUS();
			cbMinInvoicePerCostCenter.setSelected(c.isMinInvoicePerSplitGroup());
		}
		// Billing tab (EU)
		if (settingBillingTab == 1)
		{
			int rentPeriod = c.getRentPeriod();
			// Rent period 0 gives rent period radio 0. Periods 1 and 2 both give radio 1, and only
			// period 1 means "correct additions only".
			switch (rentPeriod)
			{
			case 0:
				rbRentPeriod.setSelectedValue(0);
				cbCorrectAdditionsOnly.setSelected(false);
				break;
			case 1:
				rbRentPeriod.setSelectedValue(1);
				cbCorrectAdditionsOnly.setSelected(true);
				break;
			case 2:
				rbRentPeriod.setSelectedValue(1);
				cbCorrectAdditionsOnly.setSelected(false);
				break;
			default:
				break;
			}
			if (cmbInvoiceFrequency != null && cmbInvoiceFrequency.getAllFrequencies() != null)
			{
				// A copy of the frequency list is edited, so the combo's full list stays as it is.
				ArrayList temp = (ArrayList) cmbInvoiceFrequency.getAllFrequencies().clone();
				InvoiceFrequency freqDirectAllServices = new InvoiceFrequency(5L);
				boolean contains = temp.contains(freqDirectAllServices);
				// Frequency 5 is removed for a new customer without direct invoicing of all
				// services. Otherwise it is added when that feature is on.
				if (getMode() == 1 && !c.isDirectInvAllServices())
				{
					if (contains)
						temp.remove(freqDirectAllServices);
				}
				else if (hasDirectInvoiceAllServices && !contains)
					temp.add(freqDirectAllServices);
				((InvoiceFrequencyComboModel) cmbInvoiceFrequency.getModel()).setDataArray(temp);
				// Rent periods above 0 exclude the monthly price frequency, unless hasBM2Excess is
				// set.
				if (rentPeriod > 0 && !hasBM2Excess)
				{
					cmbInvoiceFrequency.excludeMonthlyPriceFrequency();
				}
			}
			cbCorrectAdditionsOnly.setEnabled(!fixedSettingInvoiceMethod && rentPeriod > 0
					&& getAccessLevel() != 1 && getMode() != 3);
			if (fixedSettingInvoiceMethod)
				rbRentPeriod.setEnabled(false);
			cmbInvoiceFrequency.setSelectedItem(c.getInvoiceFrequency());
			actionInvoiceFrequency();
			if(c.getInvoiceFrequency()!=null){
				cmbCluster.refresh(c.getInvoiceFrequency().getID());
			}
			cmbCluster.refreshExtraObjectAndSelect(getSingleCluster(c));
			txtMinInvoiceAmount.setValue(c.getMinimumInvoiceAmount());
			cbWeeklyMinInvAmount.setSelected(c.isWeeklyMinInvAmount());

			if (cmbCurrency.getSelectedItem() != null)
			{
				txtMinInvoiceAmountCurrency.setText(((Currency) cmbCurrency.getSelectedItem()).getCode());
				txtCreditLimitCurrency.setText(((Currency) cmbCurrency.getSelectedItem()).getCode());
			}
			else
			{
				txtMinInvoiceAmountCurrency.setText("");
				txtCreditLimitCurrency.setText("");
			}
			if (hasMinInvoiceAmntToBeReached)
			{
				txtMinInvoiceAmountToBeReached.setValue(c.getMinInvoiceAmountToBeReached());
				if (cmbCurrency.getSelectedItem() != null)
				{
					Currency currency = (Currency) cmbCurrency.getSelectedItem();
					txtMinInvoiceAmountToBeReachedCurrency.setText(currency.getCode());
					txtMinInvoiceAmountToBeReached.setFractionDigits(currency.getInvoiceAmountDecimals());
					txtMinInvoiceAmount.setFractionDigits(currency.getInvoiceAmountDecimals());
				}
				else
				{
					txtMinInvoiceAmountCurrency.setText("");
				}
			}
			if (hasInvoicePerActivity)
			{
				// Splitting per activity is not possible for frequency IDs 0, 5 and 200.
				cbSplitInvoicesPerActivity.setEnabled((c.getInvoiceFrequency() != null)
						&& (c.getInvoiceFrequency().getID() != 0L)
						&& (c.getInvoiceFrequency().getID() != 5L)
						&& (c.getInvoiceFrequency().getID() != 200L)
						&& (getMode() != 3));
				// Access levels 1 and 6 clear the flag on the object, and the checkbox is left as
				// it was.
				if ((getAccessLevel() == 1)
						|| (getAccessLevel() == 6))
					c.setSplitInvoicesPerActivity(false);
				else
					cbSplitInvoicesPerActivity.setSelected(c.isSplitInvoicesPerActivity());
			}
			// The contract coefficient fields are shown only for frequency 112.
			cbContractCoefficient.setVisible((c.getInvoiceFrequency() != null)
					&& (c.getInvoiceFrequency().getID() == 112L));
			txtContractCoefficientValue.setVisible((c.getInvoiceFrequency() != null)
					&& (c.getInvoiceFrequency().getID() == 112L));
			lblContractCoefficientValue.setVisible((c.getInvoiceFrequency() != null)
					&& (c.getInvoiceFrequency().getID() == 112L));
			cbContractCoefficient.setEnabled(ProxyAppServer.getInstance().getSysUserProfile()
					.getUserGroup().isAllowContractCoefficient()
					&& (getMode() != 3));
			cbContractCoefficient.setSelected(c.isUseContractCoefficient());
			actionSelectContractCoefficient();
			txtContractCoefficientValue.setEnabled((cbContractCoefficient.isSelected()) && (getMode() != 3));
			// A coefficient of 0.0 is shown as 1.0.
			if(c.getContractCoefficient() == 0.0){
				txtContractCoefficientValue.setValue(1.0);
			}
			else{
			txtContractCoefficientValue.setValue(c.getContractCoefficient());
			}
			cmbSplitInvoice.setSelectedOption(c.getSplitInvoices());
			cmbInvoiceLayout.setSelectedItem(c.getInvoiceLayout());
			txtDirectInvoice.setCustomer(c, false);
			sfInvoiceCopies.setIntValue(c.getInvoiceCopies());
			cbChargeVat.setSelected(c.isTaxable());
			if (useTRADE){
				txtSalesOrderDisc.setValue(c.getSalesOrderDisc());
				if (getMode() == 1 || getMode() == 4){
					cbAllowPartialInvoicing.setSelected(settingDefPartialInvDelSalesNote == 1);
				    }
				if(isFixedDefPartialInvDelSalesNote){
					cbAllowPartialInvoicing.setEnabled(false);
				}
				
			}
			actionChargeVat();
			txtVatNumber.setText(c.getVatNumber());
			if (!(useModuleEditFakt || useModuleEDIFAKTOIO))
			{
				cmbEdiFaktMethod.setSelectedOption(c.getEdiMethod());
			}
			else
			{
				if (useModuleEditFakt)
				{
					txtILNNumber.setEnabled((cmbPaymentType.getSelectedOption() == 4)
							&& (getMode() != 3) && (getAccessLevel() == 0));
					cmbEdiFaktMethod.setSelectedOption(c.getEdiMethod());
				}

				else if (useModuleEDIFAKTOIO)
				{
					retrieveEdiMethod(c, c.getDebtor(), false);
				}

				txtILNNumber.setNotNull(cmbPaymentType.getSelectedOption() == 4);
				// The ILN number is split: all but the last digit go, left-padded with zeros to 12
				// digits, into the main field, and the last digit goes into the 13th field. For
				// example 4012345678901 gives "401234567890" and "1".
				if (c.getIlnNumber() > 0L)
				{
					String ilnNumber = String.valueOf(c.getIlnNumber());
					txtILNNumber.setText(ABSUtil.LeftPad(
							ilnNumber.substring(0, ilnNumber.length() - 1), 12, '0'));
					txt13Digit.setText(ilnNumber.substring(ilnNumber.length() - 1, ilnNumber.length()));
				}
				else
				{
					txtILNNumber.setText("");
					txt13Digit.setText("");
				}
			}
			cbUseCoverPage.setSelected(c.isUseCoverPage());
			actionUseCoverPageSelect(false);
			if (c instanceof CustomerAndCoverPage && (getMode() == 1 || getMode() == 6))
				coverPageInfo = ((CustomerAndCoverPage) c).getCustomerCoverPageInfo();
			cbPrintInvoice.setEnabled(true);
			cbPayByCustomer.setEnabled(true);
			if (cbPayByCustomer.isSelected())
			{
				rbPayByCustomerType.setEnabled(true);
				rbPayByCustomerType.setSelectedValue(1);
			}
			else
			{
				rbPayByCustomerType.setSelectedValueNone();
				rbPayByCustomerType.setEnabled(false);
			}
			// Without billing info, a new CustomerBillingInfo is attached to initialCustomer, so
			// saving it also stores the billing info. Interface customers also carry their invoice
			// address into it.
			if (initialCustomer.getCustomerBillingInfo() == null)
			{
				CustomerBillingInfo cbi = new CustomerBillingInfo();
				cbi.setStatementCopies(0);
				cbi.setSendStatement(3);
				cbi.setStatementLayout(cmbInvoiceLayout.getDefaultFormLayout());
				if (custInterface != null)
				{
					cbi.setInvoiceAddress(initialCustomer.getInvoiceAddress());
				}
				mapObjectToBillingTabEU(cbi, initialCustomer);
				initialCustomer.setCustomerBillingInfo(cbi);
				cbCreditSqueeze.setSelected(false);
				actionSpecificCreditSqueeze();
				txtCreditSqueeze.setValue(0.0);
				cmbPaymentTerms.setDefaultPaymentTerms();
				// no billing info yet: the billing address defaults to the delivery address
				if ((billingAddress.txtAddress1.getText() == null)
						|| (billingAddress.txtAddress1.getText().length() <= 0))
					billingAddress.txtAddress1.setText(deliveryAddressPanel.txtAddress1.getText());
				billingAddress.txtCity.setText(deliveryAddressPanel.txtCity.getText());
				billingAddress.txtState.setText(deliveryAddressPanel.txtState.getText());
				billingAddress.txtZipCode.setText(deliveryAddressPanel.txtZipCode.getText());
				billingAddress.txtCounty.setText(deliveryAddressPanel.txtCounty.getText());
				if (separateHouseNr)
				{
					billingAddress.txtHouse.setText(deliveryAddressPanel.txtHouse.getText());
					billingAddress.txtHouseNrExt.setText(deliveryAddressPanel.txtHouseNrExt.getText());
				}
				txtCreditLimit.setValue(settingCreditLimit);
				sfDelinquentAfter.setIntValue(settingDelinquentAfter);
			}
			if (cmbPaymentType.isVisible() && (getMode() == 1) && (!calledFromErp))
			{
				cmbPaymentType.setSelectedOption(defaultPaymentType);
				cmbPaymentType.setEnabled(!fixedSettingDefaultPaymentType);
			}
			// The payment-type handler runs only when the default type is still editable.
			if (cmbPaymentType.isVisible() && cmbPaymentType.isEnabled() && (getMode() == 1)
					&& (!calledFromErp))
				actionPaymentTypeEUSelected();
			enableDisableCustomerBillingInfoEU();
			// outside add mode, or when called from ERP, keep the customer's own payment type
			if ((getMode() != 1) || (calledFromErp))
			{
				cmbPaymentType.setSelectedOption(c.getPaymentType());
			}
			cbMinInvoicePerCostCenter.setSelected(c.isMinInvoicePerSplitGroup());
			
		}
		boolean defaultPrintTaxOnPrrendix = getPrintTaxOnAppendixDefaultValue();
		if (hasCustomerCostSpec)
		{
			if (getMode() == 1 || getMode() == 6)
			{
				cbPrintTaxOnAppendix.setSelected(defaultPrintTaxOnPrrendix);
			}
			else
			{
				cbPrintTaxOnAppendix.setSelected(c.isPrintTaxOnAppendix());
			}
		}
		if (useMisInterface)
		{
			cmbMisTurnoverSegment.setSelectedItem(c.getMISTurnoverSegment());
		}
		if(useMicross){
			txtLoadingProgram.setText(c.getLoadingProgram());
		}
		if (useCRMCustomerNumber)
		{
			txtCRMCustomerNumber.setText(c.getCrmCustomerNumber());
		}
		if (useLoadOptimizer)
		{
			cbAutoLoadPacking.setSelected(c.isAutoLoadPacking());
			cbAutoLoadPackingDocument.setSelected(c.getPrintLoadOptimizerDocument() == 1);
			if (cbAutoLoadPacking.isSelected())
			{
				// The load-packing document can only be edited with auto load packing; add modes
				// take the setting.
				cbAutoLoadPackingDocument.setEnabled((getAccessLevel() != 1)
						&& (getMode() != 3) && !fixedSettingOptimizedLoadPackingDoc);
				if (getMode() == 1 || getMode() == 4)
				{
					cbAutoLoadPackingDocument.setSelected(settingOptimizedLoadPackingDoc == 1);
				}
			}
			else
			{
				cbAutoLoadPackingDocument.setEnabled(false);
			}
		}
		if (hasEdiFaktUS)
		{
			cmbEDIInfo.refresh();
			if (c.getEdiInfo() != null)
			{
				cbEdiInfo.setSelected(true);
				cmbEDIInfo.setSelectedItem(c.getEdiInfo());
				// Each EDI identifier and value pair is shown only when its identifier is
				// non-empty; otherwise it is hidden and cleared.
				if (c.getEdiInfo().getIdentifier1() != null
						&& !c.getEdiInfo().getIdentifier1().equals(""))
				{
					txtIdentifier1.setVisible(true);
					txtIdentifier1.setText(c.getEdiInfo().getIdentifier1());
					txtEdivalue1.setVisible(true);
					txtEdivalue1.setText(c.getEdiValue1());
				}
				else
				{
					txtIdentifier1.setVisible(false);
					txtIdentifier1.clearField();
					txtEdivalue1.setVisible(false);
					txtEdivalue1.clearField();
				}
				if (c.getEdiInfo().getIdentifier2() != null
						&& !c.getEdiInfo().getIdentifier2().equals(""))
				{
					txtIdentifier2.setVisible(true);
					txtIdentifier2.setText(c.getEdiInfo().getIdentifier2());
					txtEdivalue2.setVisible(true);
					txtEdivalue2.setText(c.getEdiValue2());
				}
				else
				{
					txtIdentifier2.setVisible(false);
					txtIdentifier2.clearField();
					txtEdivalue2.setVisible(false);
					txtEdivalue2.clearField();
				}
				if (c.getEdiInfo().getIdentifier3() != null
						&& !c.getEdiInfo().getIdentifier3().equals(""))
				{
					txtIdentifier3.setVisible(true);
					txtIdentifier3.setText(c.getEdiInfo().getIdentifier3());
					txtEdivalue3.setVisible(true);
					txtEdivalue3.setText(c.getEdiValue3());
				}
				else
				{
					txtIdentifier3.setVisible(false);
					txtIdentifier3.clearField();
					txtEdivalue3.setVisible(false);
					txtEdivalue3.clearField();
				}
				if (c.getEdiInfo().getIdentifier4() != null
						&& !c.getEdiInfo().getIdentifier4().equals(""))
				{
					txtIdentifier4.setVisible(true);
					txtIdentifier4.setText(c.getEdiInfo().getIdentifier4());
					txtEdivalue4.setVisible(true);
					txtEdivalue4.setText(c.getEdiValue4());
				}
				else
				{
					txtIdentifier4.setVisible(false);
					txtIdentifier4.clearField();
					txtEdivalue4.setVisible(false);
					txtEdivalue4.clearField();
				}
				if (getParentFrame() != null)
					getParentFrame().repaint();
			}
			else
			{
				cbEdiInfo.setSelected(false);
				cmbEDIInfo.clearField();
				cmbEDIInfo.setNotNull(false);
				setVisibilityEdiInfoFields(false);
			}
			cmbEDIInfo.setEnabled((cbEdiInfo.isSelected()) && (getMode() != 3));
		}
		if(hasContractPO) {
			cbSubcontractor.setSelected(c.getSubcontractor() == 1);
			cmbSubcontractPartner.setSelectedItem(c.getSubcontractPartner());
		}
		
		if (useBatchJob)
		{
			refreshPlantDepCombo();

			// In modify mode, the plant department is locked when the stored department would be
			// highlighted.
			if (isModifyMode())
				cmbPlantDepartment.setEnabled((getAccessLevel() != 1)
						&& (getMode() != 3) && !cmbPlantDepartment.shouldAppearHightlighted(c.getPlantDepartment()));
			cmbPlantDepartment.refreshExtraObjectAndSelect(c.getPlantDepartment());
		}
		if (useFinPos)
		{
			if (c.getCustomerBillingInfo() != null)
			{
				sfDistrict.setEnabled(getAccessLevel() != 1 && (getMode() != 3));
				sfDistrict.setIntValue(c.getCustomerBillingInfo().getDistrict());
				cmbStatementFlagCode.setEnabled(getAccessLevel() != 1 && (getMode() != 3));
				cmbStatementFlagCode.setSelectedOption(c.getCustomerBillingInfo().getStatementFlagCode());
			}
			else
			{
				sfDistrict.setIntValue(0);
				sfDistrict.setEnabled(false);
				cmbStatementFlagCode.setSelectedOption(0);
				cmbStatementFlagCode.setEnabled(false);
			}
			txtLastExportDate.setDate(c.getExportDateFin());
			btnResetLastExportDate.setEnabled((c.getExportDateFin() != null)
					&& (getAccessLevel() != 1) && (getMode() != 3));
		}
		if (useProteus)
		{
			txtPriceConcernCode.setText(c.getPriceConcernCode());
			txtInvoiceCouplingCode.setText(c.getInvoiceCouplingCode());
		}
		if (useExportToCSV)
		{
			// In add mode the separator comes from the system setting,
			// otherwise from the customer's own separator
			if (getMode() == 1)
			{
				int ch = ProxyAppServer.getInstance().getIntegerSettingValue(
						"CSVGRIDEXPORTSEPARATOR");
				cmbCSVFileSeparator.setSelectedOption(ch);
			}
			else
			{
				if(c.getCsvFileSeparator() != null)
				{
					// A stored "," selects option 1, and any other separator selects option 2.
					cmbCSVFileSeparator.setSelectedOption(c.getCsvFileSeparator().equals(",") ? 1
																						: 2);
				}
				else
				{
					cmbCSVFileSeparator.setSelectedNullItem();
				}
			}
		}
		if (hasCGPWorkspots)
		{
			cmbCGPSortingDefinition.setSelectedOption(c.getCgpSortDefinition());
			cbCGPSealCustomer.setSelected(c.getCgpSeal() == 1);
			cbCGPContainerCustomer.setSelected(c.getCgpContainer() == 1);
		}
		// Bonus
		if (hasCUSTOMERBONUS)
		{
			// Bonus paid-to 0 is shown as option 1, but the branches below still use the stored
			// value.
			if (c.getBonusPaidTo() != 0)
				rbBonusPaidTo.setSelectedValue(c.getBonusPaidTo());
			else
				rbBonusPaidTo.setSelectedValue(1);
			txtBonusInterval.setValue(c.getBonusInterval());
			txtBonusRemark.setText(c.getBonusRemark());
			// first enable; only after setting some attributes, disable the fields
			// not to be totally changeable
			srfCustomerBonus.setEnabled(false);
			txtBonus.setEnabled(true);
			// 1 means the customer's own bonus, 2 the debtor's, 3 the master account's, and 4
			// another bonus customer's; values 2 to 4 read the referenced customer without a null
			// check.
			if (c.getBonusPaidTo() == 1)
			{
				cbBonusPayable.setEnabled(getMode() != 3);
				cbBonusPayable.setSelected(c.isBonusPayable());
				txtBonus.setValue(c.getBonus());
				txtBonus.setEnabled(true);
				txtBonusInterval.setEditable(true);
				txtBonusInterval.setEnabled(true);
				srfCustomerBonus.setNotNull(false);
				srfCustomerBonus.setPersistentObject(null);
				srfCustomerBonus.setEnabled(false);
			}
			else if (c.getBonusPaidTo() == 2)
			{
				cbBonusPayable.setEnabled(false);
				cbBonusPayable.setSelected(c.getDebtor().isBonusPayable());
				txtBonus.setValue(c.getDebtor().getBonus());
				txtBonus.setEnabled(false);
				txtBonusInterval.setEditable(false);
				txtBonusInterval.setEnabled(false);
				txtBonusInterval.setValue(c.getDebtor().getBonusInterval());
				srfCustomerBonus.setNotNull(false);
				srfCustomerBonus.setPersistentObject(null);
				srfCustomerBonus.setEnabled(false);
			}
			else if (c.getBonusPaidTo() == 3)
			{
				cbBonusPayable.setEnabled(false);
				cbBonusPayable.setSelected(c.getMasterAccount().isBonusPayable());
				txtBonus.setValue(c.getMasterAccount().getBonus());
				txtBonus.setEnabled(false);
				txtBonusInterval.setEditable(false);
				txtBonusInterval.setEnabled(false);
				txtBonusInterval.setValue(c.getMasterAccount().getBonusInterval());
				srfCustomerBonus.setNotNull(false);
				srfCustomerBonus.setPersistentObject(null);
				srfCustomerBonus.setEnabled(false);
			}
			else if (c.getBonusPaidTo() == 4)
			{
				rbBonusPaidTo.getRBButton(1).setSelected(false);
				rbBonusPaidTo.getRBButton(4).setSelected(true);
				srfCustomerBonus.setPersistentObject(c.getBonusCustomer());
				srfCustomerBonus.setFilterForActive(true);
				srfCustomerBonus.setFilterForDefaultBU(true);
				srfCustomerBonus.setFilterBonusPaidTo(1);
				srfCustomerBonus.setEnabled(true);
				txtBonusInterval.setEditable(false);
				txtBonusInterval.setEnabled(false);
				// The interval, payable flag and bonus come from the bonus customer just selected,
				// so it must resolve to a customer.
				txtBonusInterval.setValue(srfCustomerBonus.getSelectedCustomer().getBonusInterval());
				cbBonusPayable.setEnabled(false);
				cbBonusPayable.setSelected(srfCustomerBonus.getSelectedCustomer().isBonusPayable());
				txtBonus.setValue(srfCustomerBonus.getSelectedCustomer().getBonus());
				txtBonus.setEnabled(false);
			}
			else if (c.getBonusPaidTo() == 0)
			{
				if (getMode() == 3 || getMode() == 2)
				{
					txtBonus.setEditable(true);
					txtBonus.setEnabled(true);
					txtBonusInterval.setEditable(true);
					txtBonusInterval.setEnabled(true);
					cbBonusPayable.setEnabled(true);
				}
			}
		}
		// The residential outscan sort defaults to option 3 in add mode, and stored settings
		// override it below.
		if (usePWB && getMode() == 1)
		{
			cmbOutScanSortForResidential.setSelectedOption(3);
		}
		if (usePWB && c.getCustomerResidentialSettings() != null)
		{
			if (useFakt)
				cmbInvoiceLayoutPWB.setSelectedItem(c.getCustomerResidentialSettings().getClientInvoiceFormLayout());
			rbClients.setSelectedValue(c.getCustomerResidentialSettings().getCustomerClients());
			actionCustomerClients();
			if (hasCappedClientInvoices || hasResidentialFlatRate)
			{
				cbCappedClientInvoicesPWB.setSelected(c.getCustomerResidentialSettings()
						.getCappedClientInvoice() == 1);
				cmbExcessInvoiceLayoutPWB.setSelectedItem(c.getCustomerResidentialSettings()
						.getExcessAmountInvoiceLayout());
			}
			actionAllowClients();
			if (cbAllowUnknownClient.isVisible())
			{
				cbAllowUnknownClient.setSelected(c.getCustomerResidentialSettings()
						.getAllowUnknownClients() == 1);
			}
			if (cbAllowPoolClient.isVisible())
			{
				cbAllowPoolClient.setSelected(c.getCustomerResidentialSettings().getAllowPoolClients() != 0);
				if (cbAllowPoolClient.isSelected())
				{
					cmbAllowPoolClient.setSelectedOption(c.getCustomerResidentialSettings().getAllowPoolClients());
				}
			}
			// Inscan is also ticked when clients are invoiced by basis 1, even with no bulk inscan
			// stored.
			cbInscan.setSelected(c.getCustomerResidentialSettings().getInscanBulkAllowed() > 0
					|| clientInvoicedBasedOn == 1);
			if (c.getCustomerResidentialSettings().getInscanBulkAllowed() > 0)
			{
				rbInscan.setSelectedValue(c.getCustomerResidentialSettings().getInscanBulkAllowed());
			}
			actionInscan();
			cbNotRegisteredOut.setSelected(c.getCustomerResidentialSettings().getOutRegistration() == 1);
			actionNotRegisteredOut();
			cbAcceptItems.setSelected(c.getCustomerResidentialSettings().getAcceptOtherClients() > 0);
			if (c.getCustomerResidentialSettings().getAcceptOtherClients() > 0)
			{
				rbReturn.setSelectedValue(c.getCustomerResidentialSettings().getAcceptOtherClients());
			}
			actionAcceptItems();
			cbAcceptItemsInactive
					.setSelected(c.getCustomerResidentialSettings().getAllowInactiveClients() > 0);
			if (c.getCustomerResidentialSettings().getAllowInactiveClients() > 0)
			{
				rbReturnInactive.setSelectedValue(c.getCustomerResidentialSettings()
						.getAllowInactiveClients());
			}
			// Button 2 for inactive clients needs stored inactive handling and special-client
			// setting 1, 2, 4 or 5.
			rbReturnInactive
					.getRBButton(2)
					.setEnabled(
							(c.getCustomerResidentialSettings().getAllowInactiveClients() > 0)
									&& ((settingSpecialClients == 1)
											|| (settingSpecialClients == 2)
											|| (settingSpecialClients == 4) || (settingSpecialClients == 5)));
			actionAcceptItemsInactive();
			rbAcceptProducts.setSelectedValue(c.getCustomerResidentialSettings().isAcceptAllProducts() ? 1
					: 2);
			cbPrintSticker.setSelected(c.getCustomerResidentialSettings()
					.isPrintStickerAtPackingStation());
			cbPrintWashList.setSelected(c.getCustomerResidentialSettings().isPrintWashList());
			cbPresortCustomer.setSelected(c.getCustomerResidentialSettings().isPresortCustomer());
			cbOutscanBulk.setSelected(c.getCustomerResidentialSettings().isOutscanBulk());
			cmbReturnItems.setSelectedOption(c.getCustomerResidentialSettings().getReturnItems());
			cmbSortPer.setSelectedOption(c.getCustomerResidentialSettings().getSortOrder());
			cmbOutScanSortForResidential.setSelectedOption(c.getCustomerResidentialSettings()
					.getOutScanSort());
			if (useLAUNDRYTECHNIX)
			{
				cbRejectOnDeviceFull.setSelected(c.getCustomerResidentialSettings().isRejectOnDeviceFull());
				txtSortGroup.setText(c.getCustomerResidentialSettings().getSortGroup());
				cmbLtxSortingMethod.setSelectedItem(c.getCustomerResidentialSettings().getLtxSortingMethod());
				
			}
			txtCustomerNameOnLabelPwb.setText(c.getMarkingGarment());
			cmbLabelLayout.setSelectedItem(c.getCustomerResidentialSettings().getLabelLayout());
			txtFirstTimeFreeOfCharge.setIntValue(c.getCustomerResidentialSettings()
					.getFirstTimeFreeOfChargeLabels());
			cbShowQtyReceived.setSelected(c.getCustomerResidentialSettings().isPrintQtyReceived());
			cbShowIDCodes.setSelected(c.getCustomerResidentialSettings().isPrintIDCode());
			cbPrintLatePieces.setSelected(c.getCustomerResidentialSettings().isPrintLatePieces());
			cmbPricePWB.setSelectedOption(c.getCustomerResidentialSettings().getPrintPriceOnDelNote());
			cmbLayoutClient.setSelectedItem(c.getCustomerResidentialSettings().getClientDelNoteFormLayout());
			cmbPrintClientDeliveryNote.setSelectedOption(c.getCustomerResidentialSettings()
					.getPrintClientDeliveryNote());
			// Delivery note options depend on bulk inscan and outscan: 2 needs any bulk inscan, 3
			// needs inscan 2, 5 needs inscan 2 without bulk outscan, and 4 needs no bulk outscan.
			cmbPrintClientDeliveryNote.setOptionVisible(2,
					c.getCustomerResidentialSettings().getInscanBulkAllowed() != 0);
			cmbPrintClientDeliveryNote.setOptionVisible(3,
					c.getCustomerResidentialSettings().getInscanBulkAllowed() == 2);
			cmbPrintClientDeliveryNote.setOptionVisible(5,
					c.getCustomerResidentialSettings().getInscanBulkAllowed() == 2
							&& !c.getCustomerResidentialSettings().isOutscanBulk());
			cmbPrintClientDeliveryNote.setOptionVisible(4, !c.getCustomerResidentialSettings()
					.isOutscanBulk());
			if (usePwbRent)
			{
				cbAllowRentPWB.setSelected(c.getCustomerResidentialSettings().getRentForClients() == 1);
			}
			if (cbOneTimeCharge != null)
			{
				cbOneTimeCharge.setEnabled((isSettingOneTimeChargeAsDefault && (getAccessLevel() != 1)
						&& (getMode() != 3) && (c.getPwbDeliveryDays() != null) && (c
						.getPwbDeliveryDays().size() > 0)));
				// Ticked when the setting is 1 and the customer has no residential delivery days,
				// or when the customer's own one-time charge is 1.
				cbOneTimeCharge
						.setSelected((settingOneTimeCharge == 1)
								&& ((c.getPwbDeliveryDays() == null) || (c.getPwbDeliveryDays().size() == 0))
								|| ((c.getCustomerResidentialSettings() != null) && (c
										.getCustomerResidentialSettings().getOneTimeCharge() == 1)));
				if (cbOneTimeCharge.isSelected())
					srfOneTimeChargeProduct.setPersistentObject(c.getCustomerResidentialSettings()
							.getOneTimeChargeProduct());
				else
					srfOneTimeChargeProduct.setPersistentObject(null);
			}
			cbAllowClientInvoiceEmailing.setSelected(c.getCustomerResidentialSettings()
					.isAllowClientInvoiceEmailing());
			if (useResidentDelNote)
			{
				cmbResDeliveryNoteLayout.setSelectedItem(c.getCustomerResidentialSettings()
						.getDeliveryNoteLayout());
			}
			if (settingInactiveClientDates != 0)
			{
				sfInactiveClientsServiceDays.setVisible(true);
				lblContinueServiceClients.setVisible(true);
				lblDaysAfterDateInactive.setVisible(true);
				sfInactiveClientsServiceDays.setEnabled(!fixedSettingInactiveClientServiceDays);
				sfInactiveClientsServiceDays.setValue(c.getCustomerResidentialSettings()
						.getInactiveClientsServiceDays());
				if (getMode() == 1)
				{
					sfInactiveClientsServiceDays.setValue(settingInactiveClientServiceDays);
				}
				if (getMode() == 3)
				{
					sfInactiveClientsServiceDays.setEnabled(false);
				}
			}
			else
			{
				sfInactiveClientsServiceDays.setVisible(false);
				lblContinueServiceClients.setVisible(false);
				lblDaysAfterDateInactive.setVisible(false);
			}
			if(useFakt && usePWB) {
				if (c.getCustomerResidentialSettings() != null)
					cmbEndUserPriceList.setSelectedItem(c.getCustomerResidentialSettings().getEndUserPriceList());
				else
					cmbEndUserPriceList.setSelectedNullItem();
			}
		}
		if (hasBde)
		{
			txtTdcCode.setValue(c.getTdcCode());
			srfVisitingMonths.setVisitingMonths(c, c.getAllVisitingMonths());
			cbBonusAgreement.setSelected(c.isBonusAgreement());
		}
		if (useLoadOptimizer)
		{
			srfAllowedTransportArticles.setCustomer((Customer) getObject());
		}
		if (hasCleanroomBatches)
		{
			srfAllowedContainerTypes.setCustomer((Customer) getObject());
		}
		// Wearer Garments Budget
		if (useWearerGarmentsBudget)
		{
			cbUseWearerGarmentsBudget.setSelected(c.isWearerGarmentsBudget());
			if (isWearerGarmentsBudgetFixed)
			{
				cbUseWearerGarmentsBudget.setEnabled(false);
			}
			else
			{
				cbUseWearerGarmentsBudget.setEnabled((getAccessLevel() == 0)
						&& (getMode() != 3));
			}
		}
		if (hasCleanroomBatches)
		{
			cbReturnSameContainer.setSelected(c.isReturnSameContainer());
			cbReturnSameContainer.setEnabled((getAccessLevel() == 0)
					&& (getMode() != 3));
			cbOwnBatch.setSelected(c.isOwnBatch());
			cbOwnBatch.setEnabled((getAccessLevel() == 0) && (getMode() != 3));
		}
		if (hasEnvServices)
		{
			if (c.getCustomerEnvInfo() != null)
			{
				txtWastePerYear.setValue(c.getCustomerEnvInfo().getWastePerYear());
				dfPowerStartDate.setDate(c.getCustomerEnvInfo().getStartDatePowerOfAtt());
				dfPowerEndDate.setDate(c.getCustomerEnvInfo().getEndDatePowerOfAtt());
				cmbMunicipality.setSelectedItem(c.getCustomerEnvInfo().getMunicipality());
				cmbWasteSite.setSelectedItem(c.getCustomerEnvInfo().getWasteSite());
			}
			else
			{
				txtWastePerYear.setValue(0L);
				dfPowerStartDate.clearField();
				dfPowerEndDate.clearField();
				cmbMunicipality.clearField();
				cmbWasteSite.clearField();
			}
			checkEnvInfo();
		}
		if (hasScrutiny)
		{
			cbExcludeBags.setSelected(c.getScrutinyExcludeCheckBags() != 0);
			cbExcludeDeliveryVariations
					.setSelected(c.getScrutinyExcludeCheckDV() != 0);
			// The scrutiny exclusions are editable only when the plant's first scrutiny check is
			// 0.
			cbExcludeBags.setEnabled((getMode() != 3)
					&& (ABSSettings.getCurrentBusinessUnit().getPlant().getPlantScrutinyChecks().size() > 0)
					&& (((Integer) ABSSettings.getCurrentBusinessUnit().getPlant().getPlantScrutinyChecks().get(0))
							.intValue() == 0));
			cbExcludeDeliveryVariations
					.setEnabled((getMode() != 3)
							&& (ABSSettings.getCurrentBusinessUnit().getPlant().getPlantScrutinyChecks()
									.size() > 0)
							&& (((Integer) ABSSettings.getCurrentBusinessUnit().getPlant().getPlantScrutinyChecks()
									.get(0)).intValue() == 0));
		}

		// Default values are applied only to unsaved new customers, and they mark both delivery
		// tabs as shown for the first time.
		if ((getMode() == 1 || getMode() == 4) && c.getID() <= 0L)
		{
			putDefaultValues();
			firstTime = true;
			firstTimePwb = true;
		}
		if (getMode() == 2 && initialCustomer.getCustomerResidentialSettings() == null) 
			firstTimePwb = true;
		// These defaults run after everything else, so they override the values mapped above.
		if (getMode() == 1 || getMode() == 4) {
			putDefaultValuesAddOrModify(); // special settings get values dependent on system
			// settings above
			if (dialog8 != null)
				dialog8.removeAllRows();
		}
		cmbCustomerRelated.setSelectedOption(c.getCustomerRelated());
		prevCustomerRelatedOption = cmbCustomerRelated.getSelectedOption();
		actionPrepStockCharges();
		txtCodeLabelLayoutPrice.refreshSpecificCustomer(c.getCodeLabelLayout(),
				(Currency) cmbCurrency.getSelectedItem());
		txtNameLabelLayoutPrice.refreshSpecificCustomer(c.getNameLabelLayout(),
				(Currency) cmbCurrency.getSelectedItem());
		if (usePWB && c.getCustomerResidentialSettings() != null)
		{
			txtLabelPrice.refreshSpecificCustomer(c.getCustomerResidentialSettings().getLabelLayout(),
					(Currency) cmbCurrency.getSelectedItem());
			txtPatchPrice.refreshSpecificCustomer(c.getCustomerResidentialSettings().getLabelLayout(),
					(Currency) cmbCurrency.getSelectedItem());
		}
		txtPrepChargePrice.refresh();
		// The insurance combo is skipped with image care; with easy care and a non-zero setting,
		// new customers take the setting.
		if (!hasImageCare)
			if (hasEasyCare && insuranceDefaultsSystemSetting != 0
					&& getMode() == 1)
			{
				cmbGarmentInsurance.setCustomer(c, true, insuranceDefaultsSystemSetting);
				cmbGarmentInsurance.setValueFromSystemSetting(insuranceDefaultsSystemSetting);
			}
			else
				cmbGarmentInsurance.setCustomer(c, true);
		txtRestockingPrice.refresh();
		txtStockChargePrice.refresh();
		if (txtCustomerServiceCostsPrice != null)
			txtCustomerServiceCostsPrice.refresh();
		// Add modes clear the customer-specific prices that were just refreshed.
		if (getMode() == 4 || getMode() == 1)
		{
			txtRestockingPrice.clearField();
			txtPrepChargePrice.clearField();
			txtStockChargePrice.clearField();
			if (txtCustomerServiceCostsPrice != null)
				txtCustomerServiceCostsPrice.clearField();
		}
		// Open child dialogs belong to the previous customer, so they are closed.
		if (dialog2 != null)
		{
			dialog2.dispose();
			dialog2 = null;
		}
		if (dialog3 != null)
		{
			dialog3.dispose();
			dialog3 = null;
		}
		txtRentPrice.refresh();
		txtServicePrice.refresh();
		if (getMode() == 2)
			txtName.requestFocus();
		if ((getMode() == 1 || getMode() == 4) && cmbInvoiceFrequency != null)
			cmbInvoiceFrequency.setDefaultFrequency();
		if (useExtInvoice){
			// Remembers the pay-by-customer state only when the customer is its own debtor.
			if (srfAccountReceivable.getSelectedCustomer() != null){
				if (c.getID() == srfAccountReceivable.getSelectedCustomer().getID())
					wasPayByCustomer = cbPayByCustomer.isSelected();				
			}		
		} 
		if (isMAL)
		{
			txtSoldToCustomer.setText(c.getSoldToCustomer());
			txtBillToCustomer.setText(c.getBillToCustomer());
		}
		if (hasInvoicePerActivity && settingBillingTab == 1)
			extClusterDetails.setCustomer(c);
		// Without master account management, contract usage is always 0.
		if (getMode() == 1 && useMasterAccountManagement)
			c.setContractUsage(settingContractUsage);
		else if (!useMasterAccountManagement)
			c.setContractUsage(0);
		if (hasExportDelNoteInfo)
			cbExportDelNoteInfo.setSelected(c.isExportDelNoteInfo());
		if (hasPrintTransportLabelsInAdv)
		{
			// New customers and customers without a stored color use black.
			if (c.getLabelColor() != null && getMode() != 1)
				btnTransportLabelColorChooser.setHexadecimalColor(c.getLabelColor());
			else
				btnTransportLabelColorChooser.setColor(Color.BLACK);
			txtTransportLabelColor.setBackground(btnTransportLabelColorChooser.getColor());
			txtTransportLabelColor.setEditable(false);
			btnTransportLabelColorChooser.setEnabled((getMode() != 3)
					&& (getAccessLevel() != 1));
		}
		// -999.0 marks an internal calculation percentage that is not set
		if (hasInternalCalc)
		{
			cbCalcLOG.setSelected(c.getInternalCalcPercentageLog() != -999.0);
			cbCalcCOG.setSelected(c.getInternalCalcPercentageCog() != -999.0);
			if (c.getInternalCalcPercentageLog() != -999.0)
				txtInternalCalcLOG.setValue(c.getInternalCalcPercentageLog());
			else
				txtInternalCalcLOG.clearField();
			if (c.getInternalCalcPercentageCog() != -999.0)
				txtInternalCalcCOG.setValue(c.getInternalCalcPercentageCog());
			else
				txtInternalCalcCOG.clearField();
			txtInternalCalcLOG.setEnabled(cbCalcLOG.isSelected());
			txtInternalCalcCOG.setEnabled(cbCalcCOG.isSelected());
			txtInternalCalcLOG.setNotNull(cbCalcLOG.isSelected());
			txtInternalCalcCOG.setNotNull(cbCalcCOG.isSelected());
		}
		// In add mode the contacts come from the unsaved list; otherwise they are loaded by
		// customer ID.
		if (getMode() == 1)
			cmbConsignmentContactPerson.refresh(getActiveContactPersons());
		else
			cmbConsignmentContactPerson.refresh(c.getID(), true);
		cmbConsignmentContactPerson.setEnabled((c.getConsignmentNoteLevel() == 1)
				&& (getMode() != 3));
		cbConsignmentNoteToEmail.setEnabled((c.getConsignmentNoteLevel() == 1)
				&& c.getConsignmentContactPerson() != null
				&& ((getMode() != 3)));
		cmbConsignmentContactPerson.setSelectedItem(c.getConsignmentContactPerson());
		// A stored contact that is no longer listed is added as an extra entry, so it stays shown.
		if(c.getConsignmentContactPerson() != null && cmbConsignmentContactPerson.getSelectedItem() == null){
			cmbConsignmentContactPerson.refreshExtraObjectAndSelect(c.getConsignmentContactPerson());
		}
		cbConsignmentNoteToEmail.setSelected(c.isConsignmentnoteToEmail());
		cbInOutscanConfirmDept.setSelected(isAddMode ? defConfirmDeptChangeScan == 2
				: c.isInOutscanConfirmDept());
		if (useTRADE)
		{
			if (cmbCurrency.getSelectedItem() != null)
			{
				cmbDeliveryTerm.refreshCurency(((Currency) cmbCurrency.getSelectedItem()).getID());
			}
			cmbDeliveryTerm.refreshExtraObjectAndSelect(c.getDeliveryTerm());
		}
		if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1)
		{
			mainOrderCutOffDate.setDate(c.getMainOrderCutOffDate());
			mainOrderExpectedDeliveryDate.setDate(c.getMainOrderExpectedDeliveryDate());
			if (getMode() == 4 || getMode() == 1 || getMode() == 2)
			{
				// the main order dates are only editable when the garments web portal
				// is selected and garments can be ordered
				if (c.getCustomerInternetOptions() != null
						&& c.getCustomerInternetOptions().isGarmentsWebPortal()
						&& c.getCustomerInternetOptions().isOrderGarments())
				{
					mainOrderCutOffDate.setEnabled(true);
					mainOrderExpectedDeliveryDate.setEnabled(true);
				}
				else
				{
					mainOrderCutOffDate.setEnabled(false);
					mainOrderExpectedDeliveryDate.setEnabled(false);
				}
			}
		}
		// The locker main-customer field is editable only for locker customers with garment days,
		// and it is locked in mode 2 once customers share this main customer.
		if (ssALLOWCUSTLOCKERSHARING == 1)
		{
			txtLockerMainCustomer.setParentCustomerId(-1L);
			if ((getMode() == 2)
					&& (c.getMainCustomerType() == 2))
			{
				txtLockerMainCustomer.setParentCustomerId(c.getID());
			}
			txtLockerMainCustomer.setEnabled(false);
			if ((getMode() == 4) || (getMode() == 1))
				txtLockerMainCustomer
						.setValue(1);
			else
				txtLockerMainCustomer.setValue(c.getMainCustomerType(), c.getSortCustomer());
			if ((getMode() == 4) || (getMode() == 1) || (getMode() == 2))
			{
				if (c.isLockerManagement()
						&& c.getGarmentDeliveryDays() != null
						&& c.getGarmentDeliveryDays().size() > 0)
				{
					txtLockerMainCustomer.setEnabled(getAccessLevel() != 1);
				}
				else
				{
					txtLockerMainCustomer.setEnabled(false);
				}
				if (getMode() == 2
						&& c.getMainCustomerType() == 2)
				{
					try
					{
						boolean exists = ProxyAppServer.getInstance().getCustomerMgr()
								.existsCustomersForLockerMainCustomer(
										srfCustomer.getPersistentObject().getID());
						if (exists)
							txtLockerMainCustomer.setEnabled(false);
					}
					catch (Exception e)
					{
						ExceptionHandler.handle(e);
					}
				}
			}
		}
		if (hasRelatedLoanBilling)
		{
			cbNotChargeOutstandingLoans.setSelected(c.isNotChargeOutstandingLoans());
		}
		// Counts and memo defaults are taken after all mapping, as the baseline for later change
		// checks.
		prevGarmentDeliveryDaysNo = getCountGarmentDeliveryDaysSelected();
		prevPWBDeliveryDaysNo = getCountPWBDeliveryDaysSelected();
		memoDefaultValuesGarment = initializeDefaultValues(memoDefaultValuesGarment);
		memoDefaultValuesPWB = initializeDefaultValues(memoDefaultValuesPWB);
		// With limited access, every control on these tabs is disabled, whatever was enabled
		// above.
		if (acc.isLimitedAccess())
		{
			disableLimitedComponentsGeneral();
			disableLimitedComponentsDelivery();
			disableLimitedComponentsGarments();
			// Orderings
			int cnt = orderingTab.getComponentCount();
			for (int i = 0; i < cnt; i++)
				orderingTab.getComponent(i).setEnabled(false);
			// Billing tabs
			if (billingTab2 != null)
			{
				cnt = billingTab2.getComponentCount();
				for (int i = 0; i < cnt; i++)
					billingTab2.getComponent(i).setEnabled(false);
			}
			if (billingTabUS != null)
			{
				cnt = billingTabUS.getComponentCount();
				for (int i = 0; i < cnt; i++)
					billingTabUS.getComponent(i).setEnabled(false);
			}
			if (billingTab != null)
			{
				cnt = billingTab.getComponentCount();
				for (int i = 0; i < cnt; i++)
					billingTab.getComponent(i).setEnabled(false);
			}
			if (garmentChargesTab != null)
			{
				cnt = garmentChargesTab.getComponentCount();
				for (int i = 0; i < cnt; i++)
					garmentChargesTab.getComponent(i).setEnabled(false);
			}
			if (pwbTab != null)
			{
				cnt = pwbTab.getComponentCount();
				for (int i = 0; i < cnt; i++)
					pwbTab.getComponent(i).setEnabled(false);
			}
			if (webPortalTab != null)
			{
				cnt = webPortalTab.getComponentCount();
				for (int i = 0; i < cnt; i++)
					webPortalTab.getComponent(i).setEnabled(false);
			}
			if (panelSp != null)
			{
				cnt = panelSp.getComponentCount();
				for (int i = 0; i < cnt; i++)
					panelSp.getComponent(i).setEnabled(false);
			}
		}
		// option 4 is only shown when the common customer is related
		cmbCustomerRelated.setOptionVisible(4, false);
		cmbCustomerRelated.setOptionVisible(5, true);
		// A lookup failure is only logged, and option 4 then stays hidden.
		if (c.getCommonCustomer() != null)
		{
			boolean isRelatedCommonCustomer = false;
			try
			{
				isRelatedCommonCustomer = ProxyAppServer.getInstance().getCustomerMgr()
						.isRelatedCommonCustomer(c.getCommonCustomer().getID());
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
			}
			if (isRelatedCommonCustomer)
			{
				cmbCustomerRelated.setOptionVisible(4, true);
			}
		}
		if (getMode() == 1)
		{
			srfOtherCustomer.setPersistentObject(null);
			srfOtherCustomer.setEnabled(false);
			srfOtherCustomer.setNotNull(false);
		}
		else
		{
			srfOtherCustomer.setPersistentObject(c.getOtherCustomer());
		}
		// In modify mode, the other-customer field is locked for related options 3 and below.
		if ((getMode() == 2)
				&& (cmbCustomerRelated.getSelectedOption() <= 3))
		{
			srfOtherCustomer.setEnabled(false);
		}
		if (hasFlexFields)
		{
			jFlexComp.mapObjectToScreen(c);
		}
	}

    /**
     * Keeps the table from receiving null: an empty list stands in when no points are loaded.
     */
    public void putDeliveryPoints() {
        if (deliveryPoints == null) {
            deliveryPoints = new ArrayList();
        }
        deliverySchemesTable.setDeliveryPoints(deliveryPoints);
    }

    /**
     * Fills the scheme tables and the delivery-day fields from c. In mode 4 the tables are filled
     * from an empty Customer(-1) and no garment or pwb check box is ticked, although the linen
     * type codes are still written. Day numbers from c must lie in 1..7, or the array index fails.
     */
    public void putDeliverySchemes(Customer c) {
        if (getMode() != 4 && modeForSuppressCheckBoxes != 4) {
            deliverySchemesTable.populate(c);
            deliverySchemesPerStopTable.populate(c);
            // The change flag is cleared only after filling, because filling itself changes the
            // tables.
            setSomethingChanged(false);
        } else {
            // In mode 4 the change flag is left as it was.
            deliverySchemesTable.populate(new Customer(-1L));
            deliverySchemesPerStopTable.populate(new Customer(-1L));
        }
        if (settingDeliveryDays) {
            for (int i = 0; i < 7; i++) {
                // All seven fields are cleared first, so days missing from c show empty rather
                // than a previous customer's value.
                txtDeliveryDay[i].setText("");
            }
            ArrayList linenDeliveryDays = c.getLinenDeliveryDays();
            if (linenDeliveryDays != null) {
                Iterator it = linenDeliveryDays.iterator();
                while (it.hasNext()) {
                    DeliveryDay dd = (DeliveryDay) it.next();
                    txtDeliveryDay[dd.getDayNumber() - 1].setText(String.valueOf(dd.getDeliveryType()));
                }
            }
        }
        ArrayList garmentDeliveryDays = c.getGarmentDeliveryDays();
        for (int i = 0; i < 7; i++) {
            garmentDeliveryDaysInputFields[i].setSelected(false);
        }
        if (getMode() != 4 && modeForSuppressCheckBoxes != 4
                && garmentDeliveryDays != null) {
            Iterator it = garmentDeliveryDays.iterator();
            while (it.hasNext()) {
                DeliveryDay dd = (DeliveryDay) it.next();
                garmentDeliveryDaysInputFields[dd.getDayNumber() - 1].setSelected(true);
            }
        }
        if (usePWB) {
            ArrayList pwbDeliveryDays = c.getPwbDeliveryDays();
            for (int i = 0; i < 7; i++) {
                pwbDeliveryDaysInputFields[i].setSelected(false);
            }
            if (getMode() != 4 && modeForSuppressCheckBoxes != 4
                    && pwbDeliveryDays != null) {
                Iterator it = pwbDeliveryDays.iterator();
                while (it.hasNext()) {
                    DeliveryDay dd = (DeliveryDay) it.next();
                    pwbDeliveryDaysInputFields[dd.getDayNumber() - 1].setSelected(true);
                }
            }
        }
        // Passes false, so filling the form does not reset the garment tab values.
        enableDisableGarmentPwbTabs(c, false);
    }

    /** Enables or disables the garment and pwb tabs.
     * @param c current <code>Customer</code>
     * @param resetValues passed on to the garment tab update
     */
    private void enableDisableGarmentPwbTabs(Customer c, boolean resetValues) {
        ArrayList deliveryDays = getGarmentDeliveryDays();
        enableDisableGarmentTab(deliveryDays, resetValues);
        if (usePWB) {
            ArrayList pwbDeliveryDays = c.getPwbDeliveryDays();
            enableDisablePwbTab(pwbDeliveryDays);
        }
    }

    /**
     * Recomputes the per-day delivery state, visit frequencies, visit mask and highlighting from
     * the rows currently in deliverySchemesTable, so it must run after that table changes. Day
     * slot i is matched to days.get(i) by ID, while the active-stop flags are indexed by
     * getDayNumber() - 1, which must lie in 1..7.
     */
    private void calculateVisitFrequency() {
        boolean hasDayActiveStopsInAWeek[] = new boolean[7];
        Date currentDate = new Date(System.currentTimeMillis());
        if (settingDeliveryDays) {
            for (int i = 0; i < 7; i++) {
                ArrayList data = deliverySchemesTable.getTableModel().getDataArray();
                if (data != null) {
                    Iterator it = data.iterator();
                    boolean found = false;
                    while (it.hasNext() && !found) {
                        CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
                        if (cdsw.getAllDays() != null) {
                            Iterator it2 = cdsw.getAllDays().iterator();
                            while (it2.hasNext()) {
                                Day day = (Day) it2.next();
                                if (day.getRouteStops() != null) {
                                    Iterator it3 = day.getRouteStops().iterator();
                                    while (it3.hasNext()) {
                                        RouteStop rs = (RouteStop) it3.next();
                                        // A stop counts as active when today lies between its
                                        // active and inactive dates, both ends included.
                                        if (currentDate.compareTo(rs.getActiveDate()) >= 0
                                                && currentDate.compareTo(rs.getInactiveDate()) <= 0) {
                                            hasDayActiveStopsInAWeek[day.getDayNumber() - 1] = true;
                                        }
                                    }
                                } else {
                                    // A day with no route stop list at all is treated as having an
                                    // active stop, so it is never highlighted.
                                    hasDayActiveStopsInAWeek[day.getDayNumber() - 1] = true;
                                }
                                // Matching continues through every day of the current scheme even
                                // after a hit; found only stops the scan from moving on to later
                                // schemes.
                                if (day.getID() == ((Day) days.get(i)).getID()) {
                                    txtDeliveryDay[i].setEnabled(getAccessLevel() == 0 && getMode() != 3);
                                    if (txtDeliveryDay[i].getText().equals("")) {
                                        // A scheduled day with no delivery type yet gets "B" as
                                        // its default code.
                                        txtDeliveryDay[i].setText("B");
                                    }
                                    garmentDeliveryDaysInputFields[i].setEnabled(getAccessLevel() == 0 && getMode() != 3);
                                    if (usePWB) {
                                        pwbDeliveryDaysInputFields[i].setEnabled(getAccessLevel() == 0 && getMode() != 3);
                                    }
                                    found = true;
                                }
                            }
                        }
                    }
                    // A weekday that appears in no scheme is cleared and disabled, including its
                    // garment and pwb check boxes.
                    if (!found) {
                        txtDeliveryDay[i].setText("");
                        txtDeliveryDay[i].setEnabled(false);
                        garmentDeliveryDaysInputFields[i].setSelected(false);
                        garmentDeliveryDaysInputFields[i].setEnabled(false);
                        if (usePWB) {
                            pwbDeliveryDaysInputFields[i].setSelected(false);
                            pwbDeliveryDaysInputFields[i].setEnabled(false);
                        }
                    }
                } else {
                    txtDeliveryDay[i].setText("");
                    txtDeliveryDay[i].setEnabled(false);
                    garmentDeliveryDaysInputFields[i].setSelected(false);
                    garmentDeliveryDaysInputFields[i].setEnabled(false);
                    if (usePWB) {
                        pwbDeliveryDaysInputFields[i].setSelected(false);
                        pwbDeliveryDaysInputFields[i].setEnabled(false);
                    }
                }

            }
        } else {
            int priorityLLG = 0;
            for (int i = 0; i < 7; i++) {
                cbDeliveryDays[i].setSelected(false);
                cbDeliveryDays[i].setEnabled(false);
                ArrayList data = deliverySchemesTable.getTableModel().getDataArray();
                if (data != null) {
                    Iterator it = data.iterator();
                    boolean found = false;
                    while (it.hasNext() && !found) {
                        CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
                        if (cdsw.getAllDays() != null) {
                            Iterator it2 = cdsw.getAllDays().iterator();
                            while (it2.hasNext()) {
                                Day day = (Day) it2.next();
                                if (day.getRouteStops() != null) {
                                    Iterator it3 = day.getRouteStops().iterator();
                                    while (it3.hasNext()) {
                                        RouteStop rs = (RouteStop) it3.next();
                                        if (currentDate.compareTo(rs.getActiveDate()) >= 0
                                                && currentDate.compareTo(rs.getInactiveDate()) <= 0) {
                                            hasDayActiveStopsInAWeek[day.getDayNumber() - 1] = true;
                                        }
                                    }
                                } else {
                                    hasDayActiveStopsInAWeek[day.getDayNumber() - 1] = true;
                                }
                                if (day.getID() == ((Day) days.get(i)).getID()) {
                                    // Each weekday is counted once, even when several schemes
                                    // contain it, so priorityLLG ends up between 0 and 7.
                                    if (!cbDeliveryDays[i].isSelected()) {
                                        priorityLLG++;
                                    }
                                    cbDeliveryDays[i].setSelected(true);
                                    garmentDeliveryDaysInputFields[i].setEnabled(getAccessLevel() == 0 && getMode() != 3);
                                    if (usePWB) {
                                        pwbDeliveryDaysInputFields[i].setEnabled(getAccessLevel() == 0 && getMode() != 3);
                                    }
                                    found = true;
                                }
                            }
                        }
                    }
                    if (!found) {
                        garmentDeliveryDaysInputFields[i].setSelected(false);
                        garmentDeliveryDaysInputFields[i].setEnabled(false);
                        if (usePWB) {
                            pwbDeliveryDaysInputFields[i].setSelected(false);
                            pwbDeliveryDaysInputFields[i].setEnabled(false);
                        }
                    }
                } else {
                    garmentDeliveryDaysInputFields[i].setSelected(false);
                    garmentDeliveryDaysInputFields[i].setEnabled(false);
                    if (usePWB) {
                        pwbDeliveryDaysInputFields[i].setSelected(false);
                        pwbDeliveryDaysInputFields[i].setEnabled(false);
                    }
                }
            }
            if (isCustomerCodeLLG) {
                // priority derived from the number of delivery days per week
                String txtPrio = "";
                // Zero days leaves the priority text empty, since no case matches.
                switch (priorityLLG) {
                    case 1:
                        txtPrio = "4";
                        break;
                    case 2:
                        txtPrio = "3";
                        break;
                    case 3:
                    case 4:
                        txtPrio = "3";
                        break;
                    case 5:
                        txtPrio = "1";
                        break;
                    case 6:
                        txtPrio = "2";
                        break;
                    case 7:
                        txtPrio = "2";
                        break;
                }
                txtPriority.setText(txtPrio);
            }
        }
        // 99999 is the "no frequency" sentinel; a real frequency is assumed to be smaller.
        int max_Freq = 99999;
        for (int i = 0; i < 7; i++) {
            // Only weekdays marked for delivery get a frequency; in delivery-day mode a non-empty
            // type code is what marks them.
            if ((!settingDeliveryDays && cbDeliveryDays[i].isSelected())
                    || (settingDeliveryDays && !txtDeliveryDay[i].getText().equals(""))) {
                int freq = 99999;
                ArrayList data = deliverySchemesTable.getTableModel().getDataArray();
                if (data != null) {
                    Iterator it = data.iterator();
                    while (it.hasNext()) {
                        CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
                        if (cdsw.getAllDays() != null) {
                            Iterator it2 = cdsw.getAllDays().iterator();
                            while (it2.hasNext()) {
                                Day day = (Day) it2.next();
                                if (day.getID() == ((Day) days.get(i)).getID()) {
                                    // When a weekday appears in several schemes, the smallest
                                    // frequency wins. For example, schemes with frequency 2 and 4
                                    // on Monday give "2".
                                    if (freq > cdsw.getFrequency()) {
                                        freq = cdsw.getFrequency();
                                    }
                                }
                            }
                        }
                    }
                }
                if (freq < 99999) {
                    txtVisitFreq[i].setText(freq + "");
                } else {
                    txtVisitFreq[i].setText("");
                }
                // txtVisitEvery shows the smallest frequency over all marked weekdays, despite the
                // max_Freq name.
                if (max_Freq > freq) {
                    max_Freq = freq;
                }
            } else {
                txtVisitFreq[i].setText("");
            }
        }
        if (max_Freq < 99999) {
            txtVisitEvery.setText(max_Freq + "");
        } else {
            txtVisitEvery.setText("");
        }
        ArrayList data = deliverySchemesTable.getTableModel().getDataArray();
        // The four mask fields stand for the weeks of a four-week cycle; each is cleared first so
        // that a removed scheme leaves no stale "X".
        txtVisitMask[0].setText("");
        txtVisitMask[1].setText("");
        txtVisitMask[2].setText("");
        txtVisitMask[3].setText("");
        if (data != null) {
            Iterator it = data.iterator();
            while (it.hasNext()) {
                CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
                // Frequency 1 marks every week. Otherwise the offset week is marked, and for
                // frequency 2 and 3 the repeat weeks too. For example, frequency 2 with offset 1
                // marks weeks 1 and 3, and frequency 3 with offset 0 marks weeks 0 and 3.
                if (cdsw.getFrequency() == 1 || cdsw.getOffsetWeek() == 0) {
                    txtVisitMask[0].setText("X");
                }
                if (cdsw.getFrequency() == 1 || cdsw.getOffsetWeek() == 1) {
                    txtVisitMask[1].setText("X");
                }
                if (cdsw.getFrequency() == 1 || cdsw.getOffsetWeek() == 2) {
                    txtVisitMask[2].setText("X");
                }
                if (cdsw.getFrequency() == 2 && cdsw.getOffsetWeek() == 0) {
                    txtVisitMask[2].setText("X");
                }
                if (cdsw.getFrequency() == 1 || cdsw.getOffsetWeek() == 3) {
                    txtVisitMask[3].setText("X");
                }
                if (cdsw.getFrequency() == 2 && cdsw.getOffsetWeek() == 1) {
                    txtVisitMask[3].setText("X");
                }
                if (cdsw.getFrequency() == 3 && cdsw.getOffsetWeek() == 0) {
                    txtVisitMask[3].setText("X");
                }
            }
        }
        ArrayList deliveryDays = getGarmentDeliveryDays();
        // The garment tab is re-evaluated with value reset, because the enabled days may have just
        // changed.
        enableDisableGarmentTab(deliveryDays, true);
        if (usePWB) {
            // Listeners are notified before the pwb tab state is read back from the check boxes.
            firePwbDeliveryDayChanged();
            ArrayList pwbDeliveryDays = getPwbDeliveryDays();
            enableDisablePwbTab(pwbDeliveryDays);
        }
        // highlight days that have a frequency but no currently active route stop
        for (int i = 0; i < 7; i++) {
            if (!hasDayActiveStopsInAWeek[i] && !"".equals(txtVisitFreq[i].getText())) {
                txtVisitFreq[i].setBackground(Color.ORANGE);
            } else {
                txtVisitFreq[i].setBackground(Color.WHITE);
            }
            if (settingDeliveryDays) {
                if (!hasDayActiveStopsInAWeek[i] && !"".equals(txtDeliveryDay[i].getText())) {
                    txtDeliveryDay[i].setBackground(Color.ORANGE);
                } else {
                    txtDeliveryDay[i].setBackground(Color.WHITE);
                }
            }
        }
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        // The mode is also kept separately, so that check-box suppression follows the mode most
        // recently passed in here.
        modeForSuppressCheckBoxes = mode;
        srfAccountReceivable.setCustomerMode(mode);
        if (getMode() == 3) {
            // Mode 3 appears to be the read-only mode: editing buttons are disabled here, and
            // calculateVisitFrequency disables the day fields in it.
            srfCustomer.setMode(1);
            btnNonBusinessDays.setEnabled(false);
            if (useFinPos) {
                btnResetLastExportDate.setEnabled(false);
            }
        } else {
            srfCustomer.setMode(2);
            btnNonBusinessDays.setEnabled(true);
            if (useFinPos) {
                // getMode() != 3 always holds in this branch, so only the access level decides.
                btnResetLastExportDate.setEnabled(getAccessLevel() != 1
                        && getMode() != 3);
            }
        }
    }

    /**
     * Sets the filter on first and then off again when not requested; with applyBuFilter false the
     * end state is off.
     */
    protected void buFilter(boolean applyBuFilter) {
        srfCustomer.setFilterForBusinessUnit(true);
        if (!applyBuFilter) {
            srfCustomer.setFilterForBusinessUnit(false);
        }
    }

   
   /**
    * Creates the General tab's labels and inputs and attaches their listeners; it reads
    * comboFixedInfo by fixed index (0, 1, 2, 3, 4, 5, 9, 15, 16, 19), so those lists must be
    * loaded before this runs.
    */
   protected void initializeTabGeneral() {
      lblNumber = new JABSLabel();
      lblNumber.setName("lblNumber");
      lblNumber.setText(res.getString("lblNumber_Text"));
      lblNumber.setEnabled(true);
      lblNumber.setVisible(true);
      srfCustomer = new JABSCustomerSearchField();
      srfCustomer.setName("srfCustomer");
      srfCustomer.setVisible(true);
      srfCustomer.setEnabled(true);
      srfCustomer.setNotNull(true);
      srfCustomer.setDisplayOneColumn(true);
      srfCustomer.setNoOfChars(12);
      buFilter(true);
      srfCustomer.setFilterForActive(false);
      // On leaving the number field, the typed text becomes the displayed code; the rest runs only
      // when that code differs from the last one seen, so refocusing without an edit does nothing.
      srfCustomer.getEditor().getEditorComponent().addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  srfCustomer.setDisplayedCode(srfCustomer.getText());
                  if (!lastSelectedCustomer.equals(srfCustomer.getDisplayedCode())) {
                     lastSelectedCustomer = srfCustomer.getDisplayedCode();
                     // In mode 1, the account receivable is filled in only while it is still empty
                     // or has no stored ID (ID <= 0), so a debtor the user already chose is never
                     // overwritten.
                     if ((getMode() == 1) && (srfAccountReceivable.getPersistentObject() == null || srfAccountReceivable.getPersistentObject().getID() <= 0)) {
                        // A number of "0" clears the account receivable instead of looking it up.
                        if (srfCustomer.getText().equals("0"))
                           srfAccountReceivable.setPersistentObject(null);
                        else {
                           // The lookup goes through the overridden getPersistentObjectForCode
                           // below, so a number equal to this form's own customer number gives the
                           // customer being edited.
                           srfAccountReceivable.setPersistentObject(srfAccountReceivable.getPersistentObjectForCode(srfCustomer.getText()));
                           enableDisableCustomerBillingInfoUS();
                           enableDisableCustomerBillingInfoEU();
                        }
                     }
                  }
               }
            });
      lblNumber.setLabelFor(srfCustomer);
      srfCustomer.getAccessibleContext().setAccessibleName(res.getString("lblNumber_Text"));
      srfCustomer.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  actionCustomerSelected();
               }
            });

      titleGeneral = new JABSFaddingLabel();
      titleGeneral.setText(res.getString("titleGeneral_Text"));
      lblName = new JABSLabel();
      lblName.setText(res.getString("lblName_Text"));
      // The name field overrides setEnabled so that any call to enable it is turned into a disable
      // while acc reports limited access; calls that disable it always pass through.
      txtName = new JABSStringTextField() {
      	public void setEnabled(boolean enabled) {
      		boolean bool = enabled;
      		
      		if (bool) {
      			if (acc != null && acc.isLimitedAccess())
      				bool = false;
      		}
      			
      		super.setEnabled(bool);
      	}
      };
      txtName.setNoOfChars(settingNameLength);
      txtName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      txtName.setNotNull(true);
      lblName.setLabelFor(txtName);
      // legacy code
      lblLegacyCode = new JABSLabel();
      lblLegacyCode.setText(res.getString("lblLegacyCode_Text"));
      txtLegacyCode = new JABSStringTextField();
      txtLegacyCode.setNoOfChars(12);
      txtLegacyCode.setNotNull(false);
      txtLegacyCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      lblLegacyCode.setLabelFor(txtLegacyCode);
      
      // A NullPointerException while reading the LEGACY_CODE setting is treated as value 1, which
      // hides the legacy code field below.
      try {
         settingLegacyCode = ProxyAppServer.getInstance().getIntegerSettingValue("LEGACY_CODE");
      } catch (NullPointerException e) {
         settingLegacyCode = 1;
      }

      // With setting value 1 the legacy code label and field stay hidden; any other value leaves
      // them visible.
      if (settingLegacyCode == 1) {
         lblLegacyCode.setVisible(false);
         txtLegacyCode.setVisible(false);
      } 
      //Legacy code code end      
      lblLegalName = new JABSLabel();
      lblLegalName.setText(res.getString("lblLegalName_Text"));
      txtLegalName = new JABSStringTextField();
      txtLegalName.setNoOfChars(80);
      txtLegalName.setNotNull(true);
      txtLegalName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblLegalName.setLabelFor(txtLegalName);
      txtLegalName.addFocusListener(
            new FocusAdapter () {
               public void focusGained(FocusEvent e) {
                  // In mode 1, the legal name is prefilled from the name when it gets focus, only
                  // if it is still empty and the name is filled.
                  if (getMode() == 1) {
                     if (!txtLegalName.isFilled() && txtName.isFilled()) {
                        txtLegalName.setText(txtName.getText());
                     }
                  }
               }
            });
      lblSearchName = new JLabel();
      lblSearchName.setText(res.getString("lblSearchName_Text"));
      txtSearchName = new JABSStringTextField();
      txtSearchName.setNoOfChars(10);
      txtSearchName.setUppercase(true);
      txtSearchName.setNotNull(true);
      txtSearchName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      lblSearchName.setLabelFor(txtSearchName);
      txtSearchName.addFocusListener(
            new FocusAdapter () {
               public void focusGained(FocusEvent e) {
                  // In mode 1, the search name is prefilled from the first 10 characters of the
                  // name, the same limit as its setNoOfChars(10); for example a 14-character name
                  // gives its first 10 characters, and a name of 10 or fewer is copied whole.
                  if (getMode() == 1) {
                     if (!txtSearchName.isFilled()) {
                        String text;
                        if (txtName.getText().length() <= 10) {
                            text = txtName.getText();
                        }
                        else {
                            text = txtName.getText().substring(0, 10);
                        }
                        txtSearchName.setText(text);
                     }
                  }
               }
            });
      lblAccountReceivable = new JABSLabel();
      lblAccountReceivable.setText(res.getString("lblAccountReceivable_Text"));
      // The debtor search field is overridden so the customer being edited can choose itself as
      // debtor before it exists on the server.
      srfAccountReceivable = new JABSCustomerSearchField() {
          public PersistentObject getPersistentObjectForCode(String custNumber) {
              try {
                  // When the code asked for equals this form's customer number, a Customer is
                  // built in memory from the form fields instead of being looked up.
                  if (custNumber.equals(srfCustomer.getText())) {
                     Customer cust = new Customer();
                     cust.setNumber(Long.parseLong(custNumber));
                     cust.setName(txtName.getText());
                     // The ID is copied only when a customer is selected and the form is not
                     // duplicating, so a duplicate never points at the source customer's record.
                     if (srfCustomer.getSelectedCustomer() != null && !isDuplicateMode()) {
                        cust.setID(srfCustomer.getSelectedCustomer().getID());
                     }
                     return cust;
                  }
              }
              catch (NumberFormatException e) {
                  // A number that does not parse as a long falls back to the normal lookup.
                  return super.getPersistentObjectForCode(custNumber);
              }
              return super.getPersistentObjectForCode(custNumber);
          }

          public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
              Customer cust = null;
              // In customer modes 1 and 6, a Customer is built from the form fields and passed to
              // the server search, so the customer being entered can show up among the results; in
              // other modes null is passed.
              if ((getCustomerMode() == 1) || 
                  (getCustomerMode() == 6)) {                                                  
                  cust = new Customer();
                  long custNumber = 0;
                  // A null or non-numeric customer number is searched as number 0.
                  try {
                      if (srfCustomer.getText() != null) {
                          custNumber = Long.parseLong(srfCustomer.getText());
                      }
                  }
                  catch (Exception e) {
                      custNumber = 0;
                  }
                  cust.setNumber(custNumber);
                  cust.setName(txtName.getText());
                  // An empty Currency is set on the in-memory customer before it is passed to the
                  // search.
                  cust.setCurrency(new Currency());
                  if (srfCustomer.getSelectedCustomer() != null && !isDuplicateMode()) {
                     cust.setID(srfCustomer.getSelectedCustomer().getID());
                  }          
              }                     
              
              setDataArrayNoRemoteDataContainer(ProxyAppServer.getInstance().getCustomerMgr().getCustomerSRCData(pl, sc, true, false, cust));
          }
      };    
      srfAccountReceivable.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  // The listener reacts only when there was no earlier debtor (-1) or a different
                  // one is now selected; selecting the same debtor again skips all of the work
                  // below.
                  if (prevDebtorIdSelectedInSrf == -1 || (srfAccountReceivable.getSelectedCustomer() != null && prevDebtorIdSelectedInSrf != srfAccountReceivable.getSelectedCustomer().getID())) {
                  	// The unsettled-invoice check and the copying of contract settings are done
                  	// only outside modes 1, 4 and 6.
                  	if (getMode() != 1 && getMode() != 4 && getMode() != 6) {
                        if (srfCustomer.getSelectedCustomer() != null && prevCustomer != null) {
                           // Changing the debtor is refused while an unsettled invoice exists for
                           // this customer and the previous debtor; in that case
                           // prevDebtorIdSelectedInSrf and the dependent fields are left as they
                           // were.
                           try {
                              long unsettledStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("IN", "1", Locale.getDefault());
                              SelectionCriteria sc = new SelectionCriteria();
                              sc.addCondition("customer", 1, srfCustomer.getSelectedCustomer().getID(), 9);
                              sc.addCondition("debtor", 1, prevCustomer.getDebtor().getID(), 9);
                              sc.addCondition("status", 1, unsettledStatusID, 9);
									boolean existsUnsettledInvoice = ProxyAppServer.getInstance().getBillingMgr().existsInvoice(sc);
									if (existsUnsettledInvoice) {
										JOptionPane.showMessageDialog(getParent(), res.getString("msgUnsettledInvoice"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
										return;
									}
                           }
                           catch (Exception ex) {
                              ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                           }
                        }
                        // When the customer becomes its own debtor, the statement and payment
                        // settings are loaded from its active billing or all-inclusive contract
                        // into the form.
                        if (srfAccountReceivable.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getID() == srfAccountReceivable.getSelectedCustomer().getID()) {
                           ContractComponentBilling ccb = null;
                           ContractComponentPayment ccp = null;
                           Contract contract = null;
                           try {
                              contract = ProxyAppServer.getInstance().getCustomerMgr().getActiveBillingOrAllInclusiveContractIDForCustomer(srfAccountReceivable.getSelectedCustomer().getID());
                              ccb = (ContractComponentBilling)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(contract.getID(), ContractComponentBilling.class, false);
                           }
                           catch (NoDataFoundException e1) {
                              ccb = null;
                           }
                           catch (ServerArchipelException ex) {
                              ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                           }
                           try {
                              // This load uses contract.getID() even when the first try block
                              // ended with an exception.
                              ccp = (ContractComponentPayment)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(contract.getID(), ContractComponentPayment.class, false);
                           }
                           catch (NoDataFoundException e1) {
                              ccp = null;
                           }
                           catch (ServerArchipelException ex) {
                              ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                           }
                           if (ccb != null) {
                              cbSendByFaxStat.setSelected(ccb.isSendStatementByFax());
                              cbSendByEmail.setSelected(ccb.isSendStatementByEmail());
                              rbSendStatement.setSelectedValue(ccb.getSendStatement());
                              cmbFrequencyStatement.setSelectedItem(ccb.getStatementFrequency());
                              cbAttachInvoice.setSelected(ccb.isAttachInvoiceCopies());
                              cbStatementPerCustomer.setSelected(ccb.isStatementPerCustomer());
                           }
                           if (ccp != null) {
                           	cmbPaymentTerms.setSelectedItem(ccp.getPaymentTerms());
                           	sfFinancialChargeDays.setValue(ccp.getFinanceChargeDays());
                              rbPutOn.setSelectedValue(ccp.getPutFinanceChargeOn());
                           }
                        }
                     }
                  	
                  	// The chosen debtor ID is remembered so the check at the top can tell a real
                  	// change; with no debtor it goes back to -1.
                  	prevDebtorIdSelectedInSrf = srfAccountReceivable.getSelectedCustomer() != null ? srfAccountReceivable.getSelectedCustomer().getID() : -1;
                     enableDisableCustomerBillingInfoUS();
                     enableDisableCustomerBillingInfoEU();
                     enableDisableFinPosFields();
                     actionDebtorSelected();
                     if (useModuleEDIFAKTOIO) {
                        retrieveEdiMethod(initialCustomer, srfAccountReceivable.getSelectedCustomer(), false);
                     }
                     if (hasCUSTOMERBONUS) {
                        // The bonus values are copied from the debtor only when the bonus is paid
                        // to option 2; otherwise they are reset to zero and not payable.
                        if (srfAccountReceivable.getSelectedCustomer() != null && 
                            (rbBonusPaidTo.getSelectedValue() == 2)) {
                           txtBonus.setValue(srfAccountReceivable.getSelectedCustomer().getBonus());
                           cbBonusPayable.setSelected(srfAccountReceivable.getSelectedCustomer().isBonusPayable());
                           txtBonusInterval.setValue(srfAccountReceivable.getSelectedCustomer().getBonusInterval());
                        }
                        else {
                           txtBonus.setValue(0d);                  
                           cbBonusPayable.setSelected(false);
                           txtBonusInterval.setValue(0l);
                        }
                     }
                  }
               }
            });
      srfAccountReceivable.setRememberLastCustomer(false);
      srfAccountReceivable.setChangeBackgroundColorOnInactive(true);
      otherBUBillTo = false;
      // If the OTHERBUBILLTO setting cannot be read, it stays false, and the debtor search is then
      // limited to the business unit.
      try {
         otherBUBillTo = ProxyAppServer.getInstance().getBooleanSettingValue("OTHERBUBILLTO");
      }
      catch (Exception e) {
         ExceptionHandler.handle(e);
      }
      srfAccountReceivable.setFilterForBusinessUnit(!otherBUBillTo);
      srfAccountReceivable.setSearchForDebtor(true);
      srfAccountReceivable.setNotNull(true);
      srfAccountReceivable.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      srfAccountReceivable.getAccessibleContext().setAccessibleName(res.getString("lblAccountReceivable_Text"));

      // The subcontractor controls are created only when hasContractPO is set; in all other cases
      // these fields stay null.
      if (hasContractPO) {
         cbSubcontractor = new JABSCheckBox();
         cbSubcontractor.setText(res.getString("lblSubcontractor"));
         cbSubcontractor.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent actionEvent) {
                 refreshBUCombosBasedOnSubcontractor(cbSubcontractor.isSelected() ? 1 : 0);
             }
         });
         lblSubcontractPartner = new JLabel();
         lblSubcontractPartner.setText(res.getString("lblSubcontractPartner"));
         cmbSubcontractPartner = CompetitorComboBox.createComboBox();
         cmbSubcontractPartner.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      }

      lblDefaultBU = new JLabel();
      lblDefaultBU.setText(res.getString("lblDefaultBU_Text"));
      cmbDefaultBU = new BusinessUnitComboBox();
      cmbDefaultBU.setModelData((ArrayList)comboFixedInfo.get(0));
      cmbDefaultBU.setNotNull(true);
      cmbDefaultBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblDefaultBU.setLabelFor(cmbDefaultBU);
      cmbDefaultBU.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  // Changing the default business unit refreshes the invoice frequency list; the
                  // previously selected frequency is saved first so it can be selected again
                  // afterwards.
                  BusinessUnit currentBU = (BusinessUnit)cmbDefaultBU.getSelectedItem();
                  if (settingBillingTab > 0) {
                     InvoiceFrequency freq = (InvoiceFrequency)cmbInvoiceFrequency.getSelectedItem();
                     refreshInvoiceFreqComboBox(currentBU);
                     if (settingBillingTab != 1) {
                        // With billing tab setting 2, the statement frequency is refreshed for the
                        // new business unit and its earlier choice restored when there was one.
                        if (settingBillingTab == 2) {
                           if (customerBillingInfoActivated) {
                              InvoiceFrequency stFreq = (InvoiceFrequency)cmbFrequencyStatement.getSelectedItem();
                              cmbFrequencyStatement.refreshStatement(currentBU);
                              if (stFreq != null)
                                 cmbFrequencyStatement.setSelectedItem(stFreq);
                           }
                        }
                        else {
                           // With billing tab settings other than 1 and 2, the frequency falls
                           // back to ID 0 unless option 2 is selected.
                           if (rbFrequency.getSelectedValue() != 2) {
                              freq = new InvoiceFrequency(0L);
                           }
                        }
                     }
                     if (freq != null) {
                        cmbInvoiceFrequency.setSelectedItem(freq);
                        // The cluster list follows the frequency: when the saved frequency is no
                        // longer in the refreshed list, the selection comes back null and the
                        // clusters are refreshed with -1.
                        if (cmbInvoiceFrequency.getSelectedItem() != null) {
                           Cluster prevCluster = (Cluster)cmbCluster.getSelectedItem();
                           cmbCluster.refresh(freq.getID());
                           cmbCluster.refreshExtraObjectAndSelect(prevCluster);
                        }
                        else {
                           cmbCluster.refresh(-1L);
                        }
                     }
                     else {
                        cmbCluster.refresh(-1L);
                     }
                  }
                  checkGarmentDispenser();
                  
                  if (cmbDefaultBU.getSelectedItem() != null) {
                     // The ordering stock room is saved before the list is refreshed for the new
                     // business unit, then selected again.
                     StockRoom orderingStockRoom = (StockRoom)cmbOrderingStockRoom.getSelectedItem();
                     cmbOrderingStockRoom.refreshServicedByBU((BusinessUnit)cmbDefaultBU.getSelectedItem(), false);
                     cmbOrderingStockRoom.setSelectedItem(orderingStockRoom);
                     if (useBatchJob) {
                        refreshPlantDepCombo();
                        Plant plant = ((BusinessUnit)cmbDefaultBU.getSelectedItem()).getPlant();
                        if (plant != null) {
                           cmbPlantDepartment.refreshPlantDepartmentsForPlant(plant.getID());
                        }
                     }
                     refreshServiceTeamCombo((BusinessUnit) cmbDefaultBU.getSelectedItem());
                  }
                  
               }
            });

      lblDefaultInvoiceBU = new JLabel();
      lblDefaultInvoiceBU.setText(res.getString("lblDefaultInvoiceBU_Text"));
      cmbDefaultInvoiceBU = new BusinessUnitComboBox();
      cmbDefaultInvoiceBU.setModelData((ArrayList)comboFixedInfo.get(0));
      cmbDefaultInvoiceBU.setNotNull(true);
      cmbDefaultInvoiceBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblDefaultInvoiceBU.setLabelFor(cmbDefaultInvoiceBU);
      cmbCustomerType = (new JCustomerInner.CustomerTypeRBBtnGroup()).createComboBox();
      cmbCustomerType.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      cmbCustomerType.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  customerTypeChanged();
               }
            });      
      JLabel lblCustomerType1 = new JLabel(res.getString("cbInternalCustomer_Text"));
      lblCustomerType1.setLabelFor(cmbCustomerType);
      // The address panel is created with the country of the current business unit's plant.
      mailAddressPanel = new GenericAddressMapPanel(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry());
      mailAddressPanel.txtAddress1.addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  // Leaving street line 1 copies it to the delivery address in mode 1; it is
                  // copied to billing in mode 1, or in mode 2 only when billing's street is still
                  // empty, and only when a billing tab is configured.
                  boolean copyAddressInAddMode = getMode() == 1 && mailAddressPanel.txtAddress1.isFilled();
                  boolean copyAddressToBillingTabInModifyMode = getMode() == 2 && !billingAddress.txtAddress1.isFilled() && mailAddressPanel.txtAddress1.isFilled();
                  if (copyAddressInAddMode) {
                     deliveryAddressPanel.txtAddress1.setText(mailAddressPanel.txtAddress1.getText());
                  }
                  if (settingBillingTab > 0 && (copyAddressInAddMode || copyAddressToBillingTabInModifyMode)) {
                     billingAddress.txtAddress1.setText(mailAddressPanel.txtAddress1.getText());
                     if (lastCustomerBillingInfo != null) {
                        lastCustomerBillingInfo.getInvoiceAddress().setStreet(mailAddressPanel.txtAddress1.getText());
                     }
                  }
                  mailAddressPanel.enableBtnLocateOnMap();
               }
            });
      // The street 2 listener is attached only for a US plant or when displayStreet2 is set.
      if (ABSSettings.getCurrentBusinessUnit().getPlant().getCountry().getCode().equals("US") || displayStreet2) {
         mailAddressPanel.txtAddress2.addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  boolean copyAddressInAddMode = getMode() == 1 && mailAddressPanel.txtAddress2.isFilled();
                  boolean copyAddressToBillingTabInModifyMode = getMode() == 2 && !billingAddress.txtAddress2.isFilled() && mailAddressPanel.txtAddress2.isFilled();                  
                  if (copyAddressInAddMode) {
                     deliveryAddressPanel.txtAddress2.setText(mailAddressPanel.txtAddress2.getText());
                  }
                  if (settingBillingTab > 0 && (copyAddressInAddMode || copyAddressToBillingTabInModifyMode)) {
                     billingAddress.txtAddress2.setText(mailAddressPanel.txtAddress2.getText());
                     if (lastCustomerBillingInfo != null) {
                        lastCustomerBillingInfo.getInvoiceAddress().setStreet2(mailAddressPanel.txtAddress2.getText());
                     }
                  }
               }
            });
      }
      mailCityCopy =
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  if (getMode() == 1 && mailAddressPanel.txtCity.isFilled()) {
                     // When postal code lookup is on, the city is copied only once the zip code is
                     // filled, so a lookup result is not overwritten by a partial entry.
                     if (postalCodeLookup && hasPostalCode) {
                        if (mailAddressPanel.txtZipCode.isFilled()) {
                           deliveryAddressPanel.txtCity.setText(mailAddressPanel.txtCity.getText());
                        }
                     }
                     else {
                        deliveryAddressPanel.txtCity.setText(mailAddressPanel.txtCity.getText());
                     }
                  }
                  if (getMode() == 1 && settingBillingTab > 0 && mailAddressPanel.txtCity.isFilled()) {
                     if (postalCodeLookup && hasPostalCode) {
                        if (mailAddressPanel.txtZipCode.isFilled()) {
                           billingAddress.txtCity.setText(mailAddressPanel.txtCity.getText());
                        }   
                     }
                     else {
                        billingAddress.txtCity.setText(mailAddressPanel.txtCity.getText());
                     }
                  }         
                  // The cached billing info gets the city on every focus loss, in any mode, even
                  // when it was not copied to the billing panel.
                  if (lastCustomerBillingInfo != null) {
                     lastCustomerBillingInfo.getInvoiceAddress().setCity(mailAddressPanel.txtCity.getText());                     
                  }
               }
            };
      mailAddressPanel.txtCity.addFocusListener(mailCityCopy);
      mailAddressPanel.txtZipCode.addFocusListener(
            new FocusAdapter() {
               // The zip code is saved on focus gain so that fillDefaultPostalInfo can compare
               // against it on focus loss.
               public void focusGained(FocusEvent e) {
               	saveLastZipcode = mailAddressPanel.txtZipCode.getText();
               }
               
               public void focusLost(FocusEvent e) {
                  fillDefaultPostalInfo(mailAddressPanel, saveLastZipcode);
                  boolean copyAddressInAddMode = getMode() == 1 && mailAddressPanel.txtZipCode.isFilled();
                  // In mode 2, the zip code is copied to delivery or billing only where that
                  // panel's zip is still empty.
                  boolean copyAddressToDeliveryTabInModifyMode = getMode() == 2 && !deliveryAddressPanel.txtZipCode.isFilled() && mailAddressPanel.txtZipCode.isFilled();
                  boolean copyAddressToBillingTabInModifyMode = getMode() == 2 && !billingAddress.txtZipCode.isFilled() && mailAddressPanel.txtZipCode.isFilled();
                  if (copyAddressInAddMode || copyAddressToDeliveryTabInModifyMode) {
                     deliveryAddressPanel.txtZipCode.setText(mailAddressPanel.txtZipCode.getText());
                  }
                  if (settingBillingTab > 0 && (copyAddressInAddMode || copyAddressToBillingTabInModifyMode)) {
                     billingAddress.txtZipCode.setText(mailAddressPanel.txtZipCode.getText());
                     if (lastCustomerBillingInfo != null) {
                        lastCustomerBillingInfo.getInvoiceAddress().setZipCode(mailAddressPanel.txtZipCode.getText());
                     }
                  }
               }
            });
      mailAddressPanel.txtState.addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  if (getMode() == 1 && mailAddressPanel.txtState.isFilled()) {
                     deliveryAddressPanel.txtState.setText(mailAddressPanel.txtState.getText());
                  }
                  if (getMode() == 1 && settingBillingTab > 0 && mailAddressPanel.txtState.isFilled()) {
                     billingAddress.txtState.setText(mailAddressPanel.txtState.getText());
                     if (lastCustomerBillingInfo != null) {
                        lastCustomerBillingInfo.getInvoiceAddress().setState(mailAddressPanel.txtState.getText());
                     }
                  }
               }
            });
      mailAddressPanel.txtCounty.addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {
                  if (getMode() == 1 && mailAddressPanel.txtCounty.isFilled()) {
                     deliveryAddressPanel.txtCounty.setText(mailAddressPanel.txtCounty.getText());
                  }
                  if (getMode() == 1 && settingBillingTab > 0 && mailAddressPanel.txtCounty.isFilled()) {
                     billingAddress.txtCounty.setText(mailAddressPanel.txtCounty.getText());
                     if (lastCustomerBillingInfo != null) {
                        lastCustomerBillingInfo.getInvoiceAddress().setCounty(mailAddressPanel.txtCounty.getText());
                     }
                  }
               }
            });
      lblCountry = new JLabel();
      lblCountry.setText(res.getString("lblCountry_Text"));
      cmbCountry = CountryComboBox.createComboBox(null, false);
      cmbCountry.setModelData((ArrayList)comboFixedInfo.get(1));
      cmbCountry.setNotNull(true);
      cmbCountry.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblCountry.setLabelFor(cmbCountry);
      cmbCountry.addItemListener(
            new ItemListener() {
               public void itemStateChanged(ItemEvent e) {               	   
                  // With billing tab setting 2, a country change refreshes the state list and the
                  // national account list; no country selected refreshes the national accounts
                  // with -1.
                  if (settingBillingTab == 2) {
                     if (cmbStates != null)
                        cmbStates.refresh((Country)cmbCountry.getSelectedItem(),false, false);
                     if (cmbCountry.getSelectedItem() != null) {
                        cmbNationalAccount.refresh(((Country)cmbCountry.getSelectedItem()).getID());
                     }
                     else {
                        cmbNationalAccount.refresh(-1L);
                     }
                  }
                  setPhoneFax();
               }
            });
      lblEmail = new JLabel();
      lblEmail.setText(res.getString("lblEmail_Text"));
      emailAddressPanel = new GenericEmailAddressPanel();
      lblEmail.setLabelFor(emailAddressPanel.getTxtEmailAddress());
      emailAddressPanel.getTxtEmailAddress().addFocusListener(
            new FocusAdapter() {
               public void focusLost(FocusEvent e) {            	              	   
            	   if ((getMode() == 1 || getMode() == 4 || getMode() == 2) 
            			 && !emailAddressForWebTabPanel.getTxtEmailAddress().isFilled() 
            			 && emailAddressPanel.getTxtEmailAddress().isFilled() 
            			 && cbWearerWebPortal.isVisible() && cbWearerWebPortal.isEnabled() && cbWearerWebPortal.isSelected())
            		   emailAddressForWebTabPanel.setEmailAddress(emailAddressPanel.getEmailAddress());                  
               }  
                        });
      lblPassword = new JLabel();
      lblPassword.setText(res.getString("lblPassword_Text"));
      txtPassword = new JABSPasswordField();
      txtPassword.setNotNull(false);
      txtPassword.setNoOfChars(80);
      txtPassword.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblPassword.setLabelFor(txtPassword);
      lblPhone = new JLabel();
      lblPhone.setText(res.getString("lblPhone_Text"));
      txtPhone = new JABSStringTextField();

      if (phoneFaxLength==0) {
         txtPhone.setNoOfChars(15);
         txtPhone.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      } else {
         txtPhone.setNoOfChars(30);
         txtPhone.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      }
      
      txtPhone.setNotNull(true);
      lblPhone.setLabelFor(txtPhone);
      txtPhone.addFocusListener
      (
         new FocusAdapter () {
            public void focusLost(FocusEvent e) {
               // On focus loss, the mask is fetched when it is null or empty: from the selected
               // country first, otherwise from the selected customer's country.
               if ((phoneFaxMask == null) || (phoneFaxMask.equals(""))) {

                  if (cmbCountry != null && cmbCountry.getSelectedItem() != null ) {
                     determineMask(((Country)cmbCountry.getSelectedItem()).getID());
                  }
                  else if (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCountry() != null) {
                     determineMask(srfCustomer.getSelectedCustomer().getCountry().getID());
                  }                  
               }
               isValidPhoneFax(txtPhone, false);
            }
            public void focusGained(FocusEvent e) {
               if ((phoneFaxMask != null) && (phoneFaxMask.equals("")))  {
                  if (cmbCountry.getSelectedItem() != null) {
                     determineMask(((Country)cmbCountry.getSelectedItem()).getID());
                  }
                  else if (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCountry() != null) {
                     determineMask(srfCustomer.getSelectedCustomer().getCountry().getID());
                  }                  
               }
               
               // An unedited mask is cleared on entry so the user types over it, and a lone "?" is
               // turned back into the mask, shown in red for the phone field.
               if ((phoneFaxMask != null) && (!phoneFaxMask.equals("")))  {
                  if (txtPhone.getText().equals(phoneFaxMask)) {
                     txtPhone.setText("");
                   	txtPhone.setForeground(Color.black);
                  }
                  if (txtPhone.getText().equals("?")) {
                     txtPhone.setText(phoneFaxMask);
                     txtPhone.setForeground(ABSStyleProperties.NEW_RED_COLOR);
                  }
               }
            }
         }
      );
      lblFax = new JLabel();
      lblFax.setText(res.getString("lblFax_Text"));
      txtFax = new JABSStringTextField();
      
      if (phoneFaxLength==0) {
         txtFax.setNoOfChars(15);
         txtFax.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      } else {
         txtFax.setNoOfChars(30);
         txtFax.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      }
      
      txtFax.setNotNull(false);
      txtFax.addFocusListener(
         new FocusAdapter () {
            public void focusLost (FocusEvent e) {
               // The fax listener fetches the mask only when it is empty, not when it is null,
               // unlike the phone field on focus loss.
               if ((phoneFaxMask != null) && (phoneFaxMask.equals("")))  {
                  if (cmbCountry.getSelectedItem() != null) {
                     determineMask(((Country)cmbCountry.getSelectedItem()).getID());
                  }
                  else if (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCountry() != null) {
                     determineMask(srfCustomer.getSelectedCustomer().getCountry().getID());
                  }                  
               }
               isValidPhoneFax(txtFax, false);
            }          
            public void focusGained (FocusEvent e) {
               if ((phoneFaxMask != null) && (phoneFaxMask.equals(""))) {
                  if (cmbCountry.getSelectedItem() != null) {
                     determineMask(((Country)cmbCountry.getSelectedItem()).getID());
                  }
                  else if (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCountry() != null) {
                     determineMask(srfCustomer.getSelectedCustomer().getCountry().getID());
                  }                  
               }
                  
               if ((phoneFaxMask != null) && (!phoneFaxMask.equals(""))) {
                  if (txtFax.getText().equals(phoneFaxMask)) {
                     txtFax.setText("");
                     txtFax.setForeground(Color.black);
                  }
                  // For fax, the restored mask is shown in black, not red.
                  if (txtFax.getText().equals("?"))  {
                     txtFax.setText(phoneFaxMask);
                     txtFax.setForeground(Color.black);
                  }               
               }
            }
         }
      );
      lblFax.setLabelFor( txtFax);
      lblLanguage = new JLabel();
      lblLanguage.setText(res.getString("lblLanguage_Text"));
      cmbLanguage = LanguageComboBox.createComboBox(false);
      cmbLanguage.setModelData((ArrayList)comboFixedInfo.get(2));
      cmbLanguage.setNotNull(true);
      cmbLanguage.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      cmbLanguage.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  if (hasORS) {
                     actionChangeLanguage();
                  }
               }
            });
      lblLanguage.setLabelFor(cmbLanguage);
      lblCurrency = new JLabel();
      lblCurrency.setText(res.getString("lblCurrency_Text"));
      cmbCurrency = CurrencyComboBox.createComboBox(false);
      cmbCurrency.setModelData((ArrayList)comboFixedInfo.get(9));
      cmbCurrency.setNotNull(true);
      cmbCurrency.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      // the box keeps its width when the tab lays out at minimum sizes, so the description after the padded code is not cut off
      cmbCurrency.setMinimumSize(ABSGridBagPanel.MEDIUM_FIELD);
      cmbCurrency.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  if (cmbCurrency.getSelectedItem() != null) {
                     if (txtMinInvoiceAmount != null) {
                        txtMinInvoiceAmount.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getInvoiceAmountDecimals());
                     }
                     txtCodeLabelLayoutPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     txtNameLabelLayoutPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());  
                     if (usePWB) {
                        txtLabelPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                        txtPatchPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     }
                     txtPrepChargePrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     if (!hasImageCare)
                        cmbGarmentInsurance.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     txtRestockingPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     txtStockChargePrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     if (txtDirectInvoice != null) {
                        txtDirectInvoice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getInvoiceAmountDecimals());
                     }
                     if (settingBillingTab == 1) {                     	
                     	txtMinInvoiceAmountCurrency.setText(((Currency)cmbCurrency.getSelectedItem()).getCode());
                     	txtCreditLimitCurrency.setText(((Currency)cmbCurrency.getSelectedItem()).getCode());
                     	
                     	if (hasMinInvoiceAmntToBeReached) {                     		
                     		txtMinInvoiceAmountToBeReached.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getInvoiceAmountDecimals());
                     		txtMinInvoiceAmountToBeReachedCurrency.setText(((Currency)cmbCurrency.getSelectedItem()).getCode());
                     	}
                     }
                     txtRentPrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     txtServicePrice.setFractionDigits(((Currency)cmbCurrency.getSelectedItem()).getDecimals());
                     actionDeliveryTermRefresh();
                  }
               }
            });
      lblCurrency.setLabelFor(cmbCurrency);      
      lblMarketSegment = new JLabel();
      lblMarketSegment.setText(res.getString("lblMarketSegment_Text"));
      cmbMarketSegment = MarketSegmentComboBox.createEmptyComboBox();
      cmbMarketSegment.setModelData((ArrayList)comboFixedInfo.get(3));
      cmbMarketSegment.setNotNull(true);
      cmbMarketSegment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblMarketSegment.setLabelFor(cmbMarketSegment);      
      lblSalesArea = new JLabel();
      lblSalesArea.setText(res.getString("lblSalesArea_Text"));
      cmbSalesArea = SalesAreaComboBox.createEmptyComboBox();
      cmbSalesArea.setModelData((ArrayList)comboFixedInfo.get(4));
      cmbSalesArea.setNotNull(true);
      cmbSalesArea.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblSalesArea.setLabelFor(cmbSalesArea);      
      lblChain = new JLabel();
      lblChain.setText(res.getString("lblChain"));
      cmbChain = ChainComboBox.createComboBox(false);
      cmbChain.setModelData((ArrayList)comboFixedInfo.get(5));
      cmbChain.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      lblChain.setLabelFor(cmbChain);      
      lblSiccode = new JLabel();
      lblSiccode.setText(res.getString("lblSiccode_Text2"));
      txtSiccode = new JABSStringTextField();
      txtSiccode.setNoOfChars(6);
      txtSiccode.setNotNull(false);
      txtSiccode.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
      lblSiccode.setLabelFor(txtSiccode);       
      if (hasSiccodes) {
         srfSicCode = new JABSSicCodeSearchField();
         srfSicCode.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
         srfSicCode.setNotNull(true);
         srfSicCode.getAccessibleContext().setAccessibleName(res.getString("lblSiccode"));
      }
      lblServiceEmployee = new JLabel();
      lblServiceEmployee.setText(res.getString("lblServiceEmployee"));
      srfServiceEmployee = new JABSEmployeeSearchField("Customer");
      srfServiceEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      srfServiceEmployee.setFilterForActivePlantAndDialog(true);
      srfServiceEmployee.setChangeBackgroundColorOnInactive(true);
      srfServiceEmployee.getAccessibleContext().setAccessibleName(res.getString("lblServiceEmployee"));
      
      lblCocNumber = new JABSLabel();
      lblCocNumber.setText(res.getString("lblCocNumber"));      
      // A CoC length of 10 makes the CoC and PN numeric, positive-only fields; any other length
      // makes them text fields.
      if (cocDefinition == 10) {
         txtCocNumber = new JABSNumberTextField();
         ((JABSNumberTextField)txtCocNumber).setPositive(true);
         txtPnNumber = new JABSNumberTextField();
         ((JABSNumberTextField)txtPnNumber).setPositive(true);
      }
      else {
       txtCocNumber = new JABSStringTextField();
         txtPnNumber = new JABSStringTextField();
      }         
      txtCocNumber.setNoOfChars(cocDefinition);
      txtCocNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      txtCocNumber.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent e) { /* do nothing */ }
         public void focusLost(FocusEvent e) {
            // Leaving either field empty, blank or showing only its not-null placeholder stores
            // "0".
            if (txtCocNumber.getText() == null || "".equals(txtCocNumber.getText().trim()) || txtCocNumber.getText().trim().equals(txtCocNumber.getNotNullText()))
               txtCocNumber.setText("0");
         }
      });
      txtPnNumber.addFocusListener (new FocusListener() {
         public void focusGained(FocusEvent e) { /* do nothing */ }
         public void focusLost(FocusEvent e) {
            if (txtPnNumber.getText() == null || "".equals(txtPnNumber.getText().trim()) || txtPnNumber.getText().trim().equals(txtPnNumber.getNotNullText()))
               txtPnNumber.setText("0");
         }
      });
      // With hasBde, the VAT is set again after Enter and after focus leaves the CoC number.
      if (hasBde) {
         txtCocNumber.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               setVat();
            }
         });
         txtCocNumber.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) { }
            public void focusLost(FocusEvent e) {
               setVat();
            }
         });      
      }   
      txtPnNumber.setNoOfChars(cocDefinition);
      // This preferred size replaces the SHORT_FIELD set earlier for txtCocNumber.
      txtCocNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      txtPnNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      
      lblRanking = new JLabel();
      lblRanking.setText(res.getString("lblRanking"));
      cmbRanking = CustomerRankingComboBox.createEmptyComboBox();
      cmbRanking.setOptimiseCombo(true);
      // an empty entry goes first, then the ranking data
      ArrayList dataArray = (ArrayList)comboFixedInfo.get(19);
      // The null is put at the front of the list stored in comboFixedInfo, so each later call adds
      // one more null to that same list.
      dataArray.add(0, null);
      ((CustomerRankingComboModel)cmbRanking.getModel()).setDataArray(dataArray);
      cmbRanking.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      lblRanking.setLabelFor(cmbRanking);      
      lblAcquisition = new JLabel();
      lblAcquisition.setText(res.getString("lblAcquisition"));
      cmbAcquisitionCode = AcquisitionCodeComboBox.createEmptyComboBox();
      cmbAcquisitionCode.setModelData((ArrayList)comboFixedInfo.get(15));
      cmbAcquisitionCode.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      lblCommonCustomer = new JLabel();
      lblCommonCustomer.setText(res.getString("lblCommonCustomer"));
      srfCommonCustomer = new JABSCustomerSearchField();
      srfCommonCustomer.setFilterForActive(true);
      SelectionCriteria scCommonCustomer = new SelectionCriteria();
      // The common customer search is limited to customers that match the COMMONCUSTOMER condition
      // and are active.
      scCommonCustomer.addCondition("COMMONCUSTOMER", 13, null, 9);
      srfCommonCustomer.setAdditionalSelectionCriteria(scCommonCustomer);
      srfCommonCustomer.setChangeBackgroundColorOnInactive(true);
      srfCommonCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      srfCommonCustomer.setRememberLastCustomer(false);
      srfCommonCustomer.setNoOfChars(12);
      srfCommonCustomer.addActionListener(
              new ActionListener() {
                 public void actionPerformed(ActionEvent event) {
                    // For US tax definitions, the country is enabled when the common customer is a
                    // different customer in a different country.
                    if (isTaxDefinitionUS && srfCommonCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer() != null) {
                       if (srfCommonCustomer.getSelectedCustomer().getID() != srfCustomer.getSelectedCustomer().getID()) {
                          if (getCountryIDForCustomerID(srfCommonCustomer.getSelectedCustomer().getID()) != getCountryIDForCustomerID(srfCustomer.getSelectedCustomer().getID())) {
                             cmbCountry.setEnabled(true);
                          }
                       }
                    }
                    // Option 4 of cmbCustomerRelated is made visible whenever any common customer
                    // is selected.
                    if (srfCommonCustomer.getSelectedCustomer() != null) {
                    	 cmbCustomerRelated.setOptionVisible(4, true);
                    }
                 }
              }
            );
      if (hasZipSalesEmpl) {
	      lblSalesEmpl1 = new JLabel();
	      lblSalesEmpl1.setText(res.getString("lblSalesEmpl1"));
	      srfSalesEmpl1 = new JABSEmployeeSearchField("Customer");
	      srfSalesEmpl1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	      srfSalesEmpl1.setFilterForActivePlantAndDialog(true);
	      srfSalesEmpl1.setChangeBackgroundColorOnInactive(true);
	      lblSalesEmpl2 = new JLabel();
	      lblSalesEmpl2.setText(res.getString("lblSalesEmpl2"));
	      srfSalesEmpl2 = new JABSEmployeeSearchField("Customer");
	      srfSalesEmpl2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	      srfSalesEmpl2.setFilterForActivePlantAndDialog(true);
	      srfSalesEmpl2.setChangeBackgroundColorOnInactive(true);
      }
      lblNationalAccount = new JABSLabel();
      lblNationalAccount.setText(res.getString("lblNationalAccount"));
      cmbNationalAccount = NationalAccountComboBox.createEmptyComboBox();
      cmbNationalAccount.setModelData((ArrayList)comboFixedInfo.get(16));
      cmbNationalAccount.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      lblRemark = new JLabel();
      lblRemark.setText(res.getString("lblRemark_Text"));
      txtRemark = new JABSTextArea(10, 20);
      txtRemark.setNoOfChars(settingRemarkLength);
      txtRemark.setNotNull(false);
      txtRemark.setPreferredSize(new Dimension(275, 80));
      lblRemark.setLabelFor(txtRemark);      
      lblDateActive = new JLabel();
      lblDateActive.setText(res.getString("lblDateActive_Text"));
      dfDateActive = new JABSDateField();
      dfDateActive.setNotNull(true);
      lblDateActive.setLabelFor(dfDateActive);
      lblDateInactive = new JLabel();
      lblDateInactive.setText(res.getString("lblDateInactive_Text"));
      dfDateInactive = new JABSDateField();
      dfDateInactive.setNotNull(true);
      lblDateInactive.setLabelFor(dfDateInactive);
      lblStatus = new JLabel();
      lblStatus.setText(res.getString("lblStatus_Text"));
      cbActive = new JABSCheckBox();
      cbActive.setText(res.getString("cbActive_Text"));
      cbActive.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  // The inactive date is mandatory only while the customer is inactive; checking
                  // active sets it to the end date, and unchecking clears it only when it still
                  // holds the maximum date.
                  dfDateInactive.setNotNull(!cbActive.isSelected());
                  if (cbActive.isSelected()) {
                     dfDateInactive.setEndDateField();
                  }
                  else {
                     if (dfDateInactive.getSQLDate().compareTo(ABSUtil.getABSMaxDate()) == 0)
                        dfDateInactive.setDate(null);
                  }
               }
            });
      titleContactInfo = new JABSFaddingLabel();
      titleContactInfo.setText(res.getString("titleContactInfo_Text"));
      titleCategories = new JABSFaddingLabel();
      titleCategories.setText(res.getString("titleCategories_Text"));
      titleMiscellaneous = new JABSFaddingLabel();
      titleMiscellaneous.setText(res.getString("titleMiscellaneous_Text"));
      btnContactPersons = new JABSButton();
      btnContactPersons.setText(res.getString("tabContact_persons"));
      btnContactPersons.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  actionContactPersons();
               }
            });
      btnContactPersons.setPreferredSize(new Dimension(200, 22));
      btnContracts = new JABSButton();
      btnContracts.setText(res.getString("btnContracts_Text"));
      btnContracts.addActionListener(
          new ActionListener() {
             public void actionPerformed(ActionEvent e) {
                // In mode 2, unsaved changes must be saved before contracts can be opened.
                if (getMode() == 2) {
                    if (isSomethingChanged()) {
                        JOptionPane.showMessageDialog((Component)getParentDataEntryForm(), res.getString("msgSaveCustomerFirst"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                if (useMasterAccountManagement) {
                   actionContractCustomer();
                }
                else
                   actionContracts();
             }
          });
      btnSurvey = new JABSButton();
      btnSurvey.setText(res.getString("btnSurvey_Text"));
      btnSurvey.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  actionSurvey();
               }
            });
      btnServicePeriods = new JABSButton();
      btnServicePeriods.setText(res.getString("ServicePeriods_Text"));
      btnServicePeriods.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  actionServicePeriods();
               }
            });
      
      btnServicePeriods.setVisible(hasWashRoom);
      useModuleEdiFaktLgr = false;
      try {
      	useModuleEdiFaktLgr = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKTLGR");
      } catch (Exception e) {
      	ExceptionHandler.handle(e);
      }
      
      lblMasterAccount = new JABSLabel();
      lblMasterAccount.setText(res.getString("titleMasterAccount_Text"));
      // For US tax definitions, the country is checked against the master account before the
      // master account field closes.
      txtMasterAccount = new MasterAccountField(this) {
  			public void actionClose() {
  			   if (isTaxDefinitionUS) {
  			      checkCountryForMa(getMasterAccount());
  			   }
  	  			super.actionClose();
  			}
      };
      txtMasterAccount.setPreferredSize(ABSGridBagPanel.LONG_FIELD);      
      
   	lblMasterAccount.setLabelFor(txtMasterAccount);
   	cbInternalCustomer = new JABSCheckBox();
   	cbInternalCustomer.setText(res.getString("cbInternalCustomer_Text"));
   	cbInternalCustomer.addActionListener(
   			new ActionListener() {
   				public void actionPerformed(ActionEvent e) {            	   
   					// internalCustomerChanged is called before customerTypeChanged.
   					internalCustomerChanged();
   					customerTypeChanged();
   				}
   			});
   }

	/**
	 * Maps the customer's billing information onto the billing tab of the form.
	 */
	public void mapObjectToBillingTabUS(CustomerBillingInfo cbi, Customer cust) {
		lastCustomerBillingInfo = cbi;
		// The debtor's contact persons are shown only when a debtor other than the customer exists
		// and 'send invoice to' has value 1; the combo is then locked.
		if (cust.getDebtor() != null && cust.getDebtor().getID() != cust.getID() && rbSendInvoiceTo.getSelectedValue() == 1) {
			// if 'send invoice to' is set to debtor
			// do not allow customer to set statement contact person
			cmbStatementContactPerson.refresh(cust.getDebtor().getID(), true);
			cmbStatementContactPerson.setEnabled(false);
		}
		else {
			// if "send invoice to" is set to customer
			// allow to choose a statement contact person
			cmbStatementContactPerson.refresh(cust.getID(), true);
			// With an empty contact list the combo stays disabled whatever the mode or access
			// level.
			if (cmbStatementContactPerson.getModel().getSize() == 0) // no
				// contact
				// persons
				// exist
				cmbStatementContactPerson.setEnabled(false);
			else
				cmbStatementContactPerson.setEnabled(getMode() != 3 && getAccessLevel() != 1);

		}

		// take 'send invoice to' from the customer
		if (initialCustomer != null && (initialCustomer.getID() >= 0 || calledFromErp))
			rbSendInvoiceTo.setSelectedValue(initialCustomer.getSendInvoiceTo());

		// No billing info: every billing field is reset to its empty or zero state.
		if (cbi == null) {
			if (!rbSendStatementIsSelected)
				cmbFrequencyStatement.setSelectedItem(null); // Blank object
			// per default in
			// the CMB
			// object
			cbSendByEmail.setSelected(false);
			cbSendByEmailDir.setSelected(false);
			cbSendByEmailStat.setSelected(false);
			cbSendByFax.setSelected(false);
			cbSendByFaxDir.setSelected(false);
			cbSendByFaxStat.setSelected(false);
			cbAttachInvoice.setSelected(false);
			cbStatementPerCustomer.setSelected(false);
			cmbStatementLayout.setSelectedItem(null);
			sfStatementCopies.setIntValue(0);

			billingAddress.mapObjectToPanel(new Address());
			cmbStatementContactPerson.setSelectedItem(null);

			// Financial charge starts checked only when the billing setting gives a positive
			// number of days.
			cbFinancialCharge.setSelected(settingFinanceChargeDays > 0); // only
																			// true
																			// if
																			// the
																			// setting
																			// is
																			// enabled
																			// in
																			// billing
																			// settings
			sfFinancialChargeDays.setIntValue(0);
			cmbPaymentTerms.setSelectedItem(null);
			txtCreditLimit.setValue(0.0);

			srfCollectionResponsible.setPersistentObject(null);
			sfDelinquentAfter.setIntValue(0);
			txtExtraname1.setText("");
			txtExtraname2.setText("");

			cbConsolidatedReportInvoice.setSelected(false);
			cbConsolidatedInvoices.setSelected(false);

			cbCreditSqueeze.setSelected(false);
			// Called after the checkbox is cleared and before the value is zeroed, so dependent
			// fields follow the unchecked state.
			actionSpecificCreditSqueeze();
			txtCreditSqueeze.setValue(0.0);

			if (cust != null) {
				// Option 7 is always visible for the form's own customer; for another customer it
				// is visible only if that customer already uses payment type 7.
				if (cust.getID() == initialCustomer.getID())
					cmbPaymentType.setOptionVisible(7, true);
				else
					cmbPaymentType.setOptionVisible(7, cust.getPaymentType() == 7);
			}
			if ((getMode() != 1) || calledFromErp) {// change or
													// read-only

				cmbPaymentType.setSelectedOption(cust.getPaymentType());
			}

			// Runs after the payment type is chosen so that dependent fields match it.
			actionPaymentTypeUSSelected();

			if (hasCreditCardInterface) {
				rbCreditCardPayment.setSelectedValue(0);
				txtCreditCardProfileNumber.clearField();
				txtCreditCardInternalInfo.clearField();
			}

		}
		else {
			// The squeeze percentage is set before the checkbox, because the checkbox state is
			// derived from the field's value: 0 leaves it unchecked, 2.5 checks it.
			txtCreditSqueeze.setValue(cbi.getCreditSqueezePerc());
			cbCreditSqueeze.setSelected((txtCreditSqueeze.getValue() > 0));// unselected
																			// if
																			// 0%
			actionSpecificCreditSqueeze();

			// US Team
			rbSendStatement.setSelectedValue(cbi.getSendStatement());

			// Only when billing info is not yet activated and the combo shows nothing, the stored
			// frequency is loaded from the billing manager and added to the combo model, so a
			// frequency outside the current filter can still be selected.
			if (!customerBillingInfoActivated && (cbi.getStatementFrequency() != null) && (cmbFrequencyStatement.getSelectedItem() == null)) {
				// make sure that selected statement frequency shows up even if
				// not a member of current filter
				try {

					InvoiceFrequency freq = (InvoiceFrequency) ProxyAppServer.getInstance().getBillingMgr().genericLoad(cbi.getStatementFrequency().getID(), InvoiceFrequency.class);
					((ABSPOTableModel) cmbFrequencyStatement.getModel()).addObject(freq);
					cmbFrequencyStatement.setSelectedItem(cbi.getStatementFrequency());
				}
				catch (Exception ex) {
					// A failed load is passed to the exception handler and the method goes on, so
					// the frequency combo may stay empty.
					ExceptionHandler.handle(ex);

				}

			}
			else if (cbi.getStatementFrequency() != null)
				cmbFrequencyStatement.setSelectedItem(cbi.getStatementFrequency());

			// Frequency becomes enabled and required only if option 1 is selected and its button
			// is enabled; any other selection disables it and drops the requirement.
			if (rbSendStatement.getSelectedValue() == 1) {
				if (rbSendStatement.getRBButton(1).isEnabled()) {
					cmbFrequencyStatement.setEnabled(true);
					cmbFrequencyStatement.setNotNull(true);
				}
			}
			else {
				cmbFrequencyStatement.setEnabled(false);
				cmbFrequencyStatement.setNotNull(false);
			}
			// EndUS

			cbSendByEmail.setSelected(cbi.isSendInvoiceByEmail());
			cbSendByEmailStat.setSelected(cbi.isSendStatementByEMail());
			cbSendByEmailDir.setSelected(cbi.isSendDirectInvoiceByEmail());
			cbSendByFax.setSelected(cbi.isSendInvoiceByFax());
			cbSendByFaxStat.setSelected(cbi.isSendStatementByFax());
			cbSendByFaxDir.setSelected(cbi.isSendDirectInvoiceByFax());
			cbAttachInvoice.setSelected(cbi.isAttachInvoiceCopies());
			cbStatementPerCustomer.setSelected(cbi.isStatementPerCustomer());

			if (!calledFromErp) {
				cmbStatementLayout.setSelectedItem(cbi.getStatementLayout());
			}
			sfStatementCopies.setIntValue(cbi.getStatementCopies());
			billingAddress.mapObjectToPanel(cbi.getInvoiceAddress());

			// US Team to check
			if (cbi.getContactPerson() != null) {
				cmbStatementContactPerson.setEnabled(getMode() != 3 && getAccessLevel() != 1);

				cmbStatementContactPerson.refreshExtraObjectAndSelect(cbi.getContactPerson());

			}
			else
				cmbStatementContactPerson.setSelectedItem(null);

			// Even with a stored contact person, an empty list disables the combo again.
			if (cmbStatementContactPerson.getItemCount() == 0) {
				cmbStatementContactPerson.setEnabled(false);
			}

			// Mode 1 takes the default from billing settings; other modes take it from the stored
			// finance charge days.
			if (getMode() == 1)
				// US Team to check
				// also if this setting is empty then maybe we should not
				// activate
				// financial charges
				cbFinancialCharge.setSelected(settingFinanceChargeDays > 0); // only
																				// true
																				// if
																				// the
																				// setting
																				// is
																				// enabled
																				// in
																				// billing
																				// settings
			else
				cbFinancialCharge.setSelected(cbi.getFinanceChargeDays() > 0);
			sfFinancialChargeDays.setIntValue(cbi.getFinanceChargeDays());

			// Aging method 3 uses another checkbox label and hides the days field and its label.
			if (settingAragingMethod == 3) {
				cbFinancialCharge.setText(res.getString("cbFinancialCharge_Text2"));
				sfFinancialChargeDays.setVisible(false);
				lblFinancialChargeDays.setVisible(false);
			}
			else {
				cbFinancialCharge.setText(res.getString("cbFinancialCharge_Text"));
				sfFinancialChargeDays.setVisible(true);
				lblFinancialChargeDays.setVisible(true);
			}
			// The days field is editable only while the checkbox is both checked and enabled.
			if (cbFinancialCharge.isSelected() && cbFinancialCharge.isEnabled())
				sfFinancialChargeDays.setEnabled(true);
			else
				sfFinancialChargeDays.setEnabled(false);

			cmbPaymentTerms.setSelectedItem(cbi.getPaymentTerms());
			if (cust != null) {
				// For the form's own customer, option 7 is visible only when no pay-by-customer
				// type is set.
				if (cust.getID() == initialCustomer.getID())
					cmbPaymentType.setOptionVisible(7, cbi.getPayByCustomerType() == 0);
				else
					cmbPaymentType.setOptionVisible(7, cust.getPaymentType() == 7);
			}
			if ((getMode() != 1) || calledFromErp) // change or
													// read-only
				cmbPaymentType.setSelectedOption(cust.getPaymentType());

			if (cbi.getPayByCustomer() != null)
				srfPayByCustomer.setPersistentObject(cbi.getPayByCustomer());
			cbPayByCustomer.setSelected(cbi.getPayByCustomerType() != 0);
			// Payment method can be changed only in modes 1 and 2 and only when no pay-by-customer
			// is selected.
			rbPaymentMethod.setEnabled(((getMode() == 2) || (getMode() == 1)) && !cbPayByCustomer.isSelected());

			rbPutOn.setSelectedValue(cbi.getFinanceChargePutOn());
			txtCreditLimit.setValue(cbi.getCreditLimit());
			// With no collection responsible, -2 is passed as the allowed employee number;
			// otherwise the responsible's own number is used, before the object itself is set.
			srfCollectionResponsible.setEmployeeNumberAllowed((cbi.getCollectionResponsible() == null) ? -2L : cbi.getCollectionResponsible().getEmployeeNumber());
			srfCollectionResponsible.setPersistentObject(cbi.getCollectionResponsible());
			sfDelinquentAfter.setIntValue(cbi.getDelinquentMarkAfter());

			cbConsolidatedReportInvoice.setSelected(cbi.isConsolidatedReportInv());
			cbConsolidatedInvoices.setSelected(cbi.isConsolidatedInvoice());

			txtExtraname1.setText(cbi.getExtraname1());
			txtExtraname2.setText(cbi.getExtraname2());

			billingAddress2.mapObjectToPanel(cbi.getInvoiceAddress());

			// For frequency value 2 with billing info not activated, the customer's own invoice
			// address and extra names replace the ones just mapped from the billing info.
			if ((rbFrequency.getSelectedValue() == 2) && !customerBillingInfoActivated && (initialCustomer.getInvoiceAddress() != null)) {
				// use the customer's own invoice address and extra names
				billingAddress2.mapObjectToPanel(initialCustomer.getInvoiceAddress());
				billingAddress2.setEnabled(getMode() != 3 && getAccessLevel() != 1);

				txtExtraname1.setText(initialCustomer.getExtraname1());
				txtExtraname2.setText(initialCustomer.getExtraname2());
			}

			if (hasCreditCardInterface) {
				rbCreditCardPayment.setSelectedValue(cbi.getGeneratePayment());
				txtCreditCardProfileNumber.setText(cbi.getProfileNumber());
				txtCreditCardInternalInfo.setText(cbi.getCreditCardInfo());
			}
		}
		// Pool-loss fields are filled from the customer being edited, in both branches above.
		if (useLossForPool)
		{
			// In mode 1, and when the customer's own value is 0, the global day count is used;
			// otherwise the customer's value, e.g. 0 gives the default and 14 stays 14.
			if (lossForPoolMethod == 2) {
				if (getMode() == 1) {
					sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);
				}
				else {
					if (initialCustomer.getChargeLossUniquePoolDays() == 0) {
						sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);
					}
					else {
						sfChargeLossForPoolNoDays.setIntValue(initialCustomer.getChargeLossUniquePoolDays());
					}
				}
				// A fixed day count locks the field after it is filled.
				if (isFixedChargeLossUniquePoolDays) {
					sfChargeLossForPoolNoDays.setEnabled(false);
				}
			}
			cmbLossGraceScheme.setSelectedItem(initialCustomer.getLossGraceScheme());
			cmbLossChargeTrigger.setSelectedIndex(initialCustomer.getLossChargeTrigger());
		}

		// Runs last so consolidation-dependent fields follow the checkboxes set above.
		actionConsolidatedInvoicesSelect();
	}

    // mapping for the EU version of the billing screen
    public void mapObjectToBillingTabEU(CustomerBillingInfo cbi, Customer cust) {

        // Kept before any early branch so later actions see the billing info being shown, even
        // when cbi is null.
        lastCustomerBillingInfo = cbi;

        // Contact persons come from the debtor only when the customer has a separate debtor and
        // invoices go to it; the combo is then read-only.
        if (initialCustomer != null
                && initialCustomer.getDebtor() != null
                && initialCustomer.getDebtor().getID() != initialCustomer.getID()
                && rbSendInvoiceTo.getSelectedValue() == 1) { // TO_DEBTOR

            cmbStatementContactPerson.refresh(initialCustomer.getDebtor().getID(), true);
            cmbStatementContactPerson.setEnabled(false);
        } else {

            cmbStatementContactPerson.refresh(initialCustomer.getID(), true);

            // An empty list leaves nothing to choose, so the combo is disabled whatever the mode
            // or access level.
            if (cmbStatementContactPerson.getModel().getSize() == 0) {

                cmbStatementContactPerson.setEnabled(false);
            } else {

                // Editable only outside mode 3 and for access levels other than 1; the same rule
                // guards most fields below.
                cmbStatementContactPerson.setEnabled(getMode() != 3 && getAccessLevel() != 1);
            }
        }

        // A customer with a negative ID is only loaded from ERP; otherwise the send-invoice-to
        // choice keeps its current value.
        if (initialCustomer != null && (initialCustomer.getID() >= 0 || calledFromErp)) {

            rbSendInvoiceTo.setSelectedValue(initialCustomer.getSendInvoiceTo());
        }

        // Runs after rbSendInvoiceTo is set, because value 0 means the flag is not taken from the
        // customer.
        if (chainPerGeneralPriceListSystemSetting == 1 && rbSendInvoiceTo.getSelectedValue() != 0) {

            cbInformPriceUpdate.setSelected(cust.isInformPriceUpdate());
        }

        // With no billing info every field is reset, so nothing from a previously shown customer
        // stays on screen.
        if (cbi == null) {       // no billing info, set everything to default or null

            cmbPaymentTerms.setSelectedItem(null);
            cbCreditSqueeze.setSelected(false);
            // Called after the checkbox is cleared so the dependent credit squeeze fields follow
            // its new state.
            actionSpecificCreditSqueeze();
            txtCreditSqueeze.setValue(0.0);

            cmbBankInstitution.setSelectedItem(null);
            cbSpecificBankForDeposit.setSelected(false);
            cmbLaundryBankInstitution.setSelectedItem(null);
            txtIbanno.setText("");
            cmbPaymentType.setSelectedOption(defaultPaymentType);

            txtBankAccount.setText("");
            billingAddress.mapObjectToPanel(new Address());
            cmbStatementContactPerson.setSelectedItem(null);

            txtExtraname1.setText("");
            txtExtraname2.setText("");
            txtCreditLimit.setValue(0.0);

            srfCollectionResponsible.setPersistentObject(null);
            sfDelinquentAfter.setIntValue(0);

            srfPayByCustomer.clearField();
            cbPayByCustomer.setSelected(false);
            rbPayByCustomerType.setSelectedValueNone();
            rbPayByCustomerType.setEnabled(false);

            txtSEPAAuthorizationNumber.setText(null);
            dfSEPAEndDate.setDate(null);
        } else {

            // Payment terms are skipped only in mode 1 without the ERP module; with ERP they are
            // also mapped in modes 1 and 6.
            if ((ErpSettings.getInstance().hasErpIntegrationModule() && (getMode() == 1 || getMode() == 6))
                    || getMode() != 1) {

                // we don't want the payment terms in case of create
                cmbPaymentTerms.setSelectedItem(cbi.getPaymentTerms());
            }

            txtCreditSqueeze.setValue(cbi.getCreditSqueezePerc());
            // The checkbox is derived from the percentage, e.g. 2.5 selects it and 0.0 clears it.
            cbCreditSqueeze.setSelected(txtCreditSqueeze.getValue() > 0.0);
            actionSpecificCreditSqueeze();

            cmbBankInstitution.setSelectedItem(cbi.getBankInstitution());
            // The deposit checkbox reflects whether a laundry bank is set, and must match the
            // combo set next.
            cbSpecificBankForDeposit.setSelected(cbi.getLaundryBankInstitution() != null);
            cmbLaundryBankInstitution.setSelectedItem(cbi.getLaundryBankInstitution());
            txtIbanno.setText(cbi.getIbanno());

            // In mode 1 the payment type keeps its default unless the form was opened from ERP.
            if (getMode() != 1 || calledFromErp) {

                cmbPaymentType.setSelectedOption(cust.getPaymentType());
            }

            txtBankAccount.setText(cbi.getBankAccount());

            // StatementTo
            if (rbSendInvoiceTo.getSelectedValue() != 0) {

                txtExtraname1.setText(cbi.getExtraname1());
                txtExtraname2.setText(cbi.getExtraname2());
            }

            // BillTo / Address
            if (settingBillingTab == 1 && customerBillingInfoActivated
                && cust.getDebtor() != null && cust.getDebtor().getID() != cust.getID()) {
                // check mail address if it has to be splitted on number
                Address a = new Address();
                mailAddressPanel.mapPanelToObject(a);
                // When house numbers are kept apart the stored street is split into street, number
                // and extension.
                if (separateHouseNr && cust.getMailAddress() != null && cust.getMailAddress().getStreet() != null) {
                    String street = cust.getMailAddress().getStreet();
                    // Defaults for a street that does not match the pattern: the whole text stays
                    // the street, number 0, no extension.
                    String houseNr = "0";
                    String houseExt = "";

                    Matcher matcher = regExPatternForAddress.matcher(cust.getMailAddress().getStreet());
                    if (matcher.matches()) {
                        street = matcher.group(1);
                        houseNr = matcher.group(2);
                        houseExt = matcher.group(3);
                    }
                    long lHouseNr = 0;
                    try {
                        // A number that cannot be parsed, including one too large for a long, is
                        // stored as 0.
                        lHouseNr = Long.parseLong(houseNr);
                    } catch (NumberFormatException nfe) {
                        lHouseNr = 0;
                    }
                    a.setStreet(street);
                    a.setHouseNr(lHouseNr);
                    a.setHouseNrExt(houseExt);
                }

                billingAddress.mapObjectToPanel(a);
            } else if (getMode() == 1 && !calledFromErp) {
                billingAddress.mapObjectToPanel(cbi.getInvoiceAddress());
            }

            // Contact Person
            if (cbi.getContactPerson() != null) {

                // Same debtor rule as at the top: the debtor's contact person is shown but cannot
                // be changed.
                if (initialCustomer != null
                        && initialCustomer.getDebtor() != null
                        && initialCustomer.getDebtor().getID() != initialCustomer.getID()
                        && rbSendInvoiceTo.getSelectedValue() == 1) { // TO_DEBTOR

                    cmbStatementContactPerson.setEnabled(false);
                } else {

                    cmbStatementContactPerson.setEnabled(getMode() != 3
                                                             && getAccessLevel() != 1);
                }

                // Adds the stored contact person to the list if missing, so a person not in the
                // refreshed list can still be selected.
                cmbStatementContactPerson.refreshExtraObjectAndSelect(cbi.getContactPerson());
            }
            else {

                cmbStatementContactPerson.setSelectedItem(null);
            }

            // Checked after selection, because refreshExtraObjectAndSelect may have been the only
            // thing filling the list.
            if (cmbStatementContactPerson.getItemCount() == 0) {

                cmbStatementContactPerson.setEnabled(false);
            }

            // Attach statement copy of consolidated invoice
            cbConsolidatedReportInvoice.setSelected(cbi.isConsolidatedReportInv());

            cbConsolidatedInvoices.setSelected(cbi.isConsolidatedInvoice());
            cmbConsolidatedInvoiceLayout.setSelectedItem(cbi.getConsolidatedInvoiceLayout());

            txtCreditLimit.setValue(cbi.getCreditLimit());
            // Without a collection responsible, -2 is passed as the allowed employee number.
            srfCollectionResponsible.setEmployeeNumberAllowed(cbi.getCollectionResponsible() == null ? -2L : cbi.getCollectionResponsible().getEmployeeNumber());
            srfCollectionResponsible.setPersistentObject(cbi.getCollectionResponsible());
            sfDelinquentAfter.setIntValue(cbi.getDelinquentMarkAfter());

            // modMode is true only when the tab is editable; reused for every checkbox-dependent
            // field below.
            boolean modMode = (getMode() != 3 && getAccessLevel() != 1);

            // getPrintInvoice is both flag and type: 0 means no printing, any other value is the
            // invoice type.
            cbPrintInvoice.setSelected(cbi.getPrintInvoice() != 0);
            cbPrintInvoice.setEnabled(modMode);
            if (cbPrintInvoice.isSelected()) {

                // The type is mandatory only while printing is on; send-by option 0 is offered
                // only then.
                cmbPrintInvoiceType.setNotNull(true);

                if (getMode() == 1) {

                   // New customers get type 2 or 1 from the useExtInvoiceSMG setting rather than
                   // the stored value.
                   cmbPrintInvoiceType.setSelectedOption(useExtInvoiceSMG ? 2 : 1);
                } else {

                    cmbPrintInvoiceType.setSelectedOption(cbi.getPrintInvoice());
                }

                cmbPrintInvoiceType.setEnabled(modMode);
                cmbSendInvoiceBy.setOptionVisible(0, true);
            } else {

                cmbPrintInvoiceType.setNotNull(false);
                cmbPrintInvoiceType.clearField();
                cmbPrintInvoiceType.setEnabled(false);
                cmbSendInvoiceBy.setOptionVisible(0, false);
            }

            // mapping for select the client Payment Type
            cbPayByCustomer.setSelected(cbi.getPayByCustomerType() != 0);
            if (cbPayByCustomer.isSelected()) {
                rbPayByCustomerType.setSelectedValue(cbi.getPayByCustomerType());
                rbPayByCustomerType.setEnabled(modMode);
            }
            else {
                rbPayByCustomerType.setSelectedValueNone();
                rbPayByCustomerType.setEnabled(false);
            }

            // Payment type 7 is hidden while pay-by-customer is selected.
            cmbPaymentType.setOptionVisible(7, !cbPayByCustomer.isSelected());
            // A customer already on type 7 is reselected, since option visibility may have changed
            // the selection.
            if(!cbPayByCustomer.isSelected() && cust.getPaymentType()==7){
                cmbPaymentType.setSelectedOption(cust.getPaymentType());
            }
            srfPayByCustomer.setPersistentObject(cbi.getPayByCustomer());

            // set Insurance Company for capped client invoices or residential flat rate
            if (hasCappedClientInvoices || hasResidentialFlatRate) {

                // Role 1 marks an insurance company; a customer flagged as one always keeps the
                // box checked and locked.
                cbInsuranceCompany.setSelected(cbi.getCustomerRole() == 1);

                if (initialCustomer != null && initialCustomer.isInsuranceCompany()) {

                    cbInsuranceCompany.setSelected(true);
                    cbInsuranceCompany.setEnabled(false);
                } else {

                    cbInsuranceCompany.setEnabled(getMode() != 3 && getAccessLevel() != 1);
                }
            }

            // In mode 3 the address state is refreshed after all address panels are filled.
            if (getMode() == 3) {

                changeAddress();
            }

            // Fax wins over email, which wins over the stored send-by code; code 3 is shown only
            // with an EDI module on, otherwise the combo keeps its value.
            if (cbi.isSendInvoiceByFax()) {

                cmbSendInvoiceBy.setSelectedOption(1);
            } else if (cbi.isSendInvoiceByEmail()) {

                cmbSendInvoiceBy.setSelectedOption(2);
            } else if (cbi.getSendInvoiceBy() == 0) {

                cmbSendInvoiceBy.setSelectedOption(0);
            } else if ((useModuleEDIFAKTOIO || useModuleEditFakt) && cbi.getSendInvoiceBy() == 3) {

                cmbSendInvoiceBy.setSelectedOption(3);
            }

            // Payment term IDs are compared around the pay-by-customer check; -1 stands for none
            // selected.
            long oldID = -1;
            if (cmbPaymentTerms.getSelectedItem() != null) {

                oldID = ((PaymentTerms)cmbPaymentTerms.getSelectedItem()).getID();
            }

            checkPaymentTermsForPayByCustomer();

            long newID = -1;
            if (cmbPaymentTerms.getSelectedItem() != null) {

                newID = ((PaymentTerms)cmbPaymentTerms.getSelectedItem()).getID();
            }

            // Only in mode 2 does a term replaced by that check mark the form changed, so it is
            // saved.
            if (oldID != newID && getMode() == 2) {

                setSomethingChanged(true);
            }

            // Run last so the dependent fields see every value mapped above.
            actionPaymentTypeEUSelected();
            actionConsolidatedInvoicesSelect();

            // check settings to see whether the checkbox Allow Partial Invoicing on Delivery Sales Notes should be checked.
            if (useTRADE) {

                cbAllowPartialInvoicing.setSelected(cust.isAllowPartialInvoicing());

                // In modes 1 and 4 the system default overrides the customer's partial invoicing
                // flag.
                if (getMode() == 1 || getMode() == 4) {

                    cbAllowPartialInvoicing.setSelected(settingDefPartialInvDelSalesNote == 1);
                }

                if (isFixedDefPartialInvDelSalesNote) {

                    cbAllowPartialInvoicing.setEnabled(false);
                }
            }

            // mapping for SEPA details
            txtSEPAAuthorizationNumber.setText(cbi.getSEPAAuthorizationNumber());
            dfSEPAEndDate.setDate(cbi.getSEPAEndDate());

        }

        // Runs whether or not billing info exists; initialCustomer must not be null outside mode 1
        // here, nor at all for the two lines after this block.
        if (useLossForPool) {

            if (lossForPoolMethod == 2) { //charging after X days

                if (getMode() == 1) { //when creating a new item, take first the setting value

                    sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);
                } else { //in modify mode and later

                    // A stored value of 0 days falls back to the system setting.
                    if (initialCustomer.getChargeLossUniquePoolDays() == 0) {

                        sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);
                    } else sfChargeLossForPoolNoDays.setIntValue(initialCustomer.getChargeLossUniquePoolDays());
                }

                if (isFixedChargeLossUniquePoolDays) {

                    sfChargeLossForPoolNoDays.setEnabled(false);
                }
            }

            cmbLossGraceScheme.setSelectedItem(initialCustomer.getLossGraceScheme());
            cmbLossChargeTrigger.setSelectedIndex(initialCustomer.getLossChargeTrigger());
        }

        // Called on every path, after rbSendInvoiceTo and the price update box are final.
        refreshChainForPriceUpdate();
    }

    // Enable or disable the Payment Info fields, depending if we deal with the customer or with the debtor
    // and also according to details sending information
    public void enableDisableCustomerBillingInfoUS() {

        // US billing tab only
        if (settingBillingTab != 2) return;

        if (useLossForPool) {

            if (isChargeLossForPoolItemsDefault) {

                cbChargeLossForPoolAfterXDays.setEnabled(true);
            }
            else {

                cbChargeLossForPoolAfterXDays.setEnabled(false);
            }

            if (lossForPoolMethod == 2) {

                sfChargeLossForPoolNoDays.setEnabled(cbChargeLossForPoolAfterXDays.isSelected() && !isFixedChargeLossUniquePoolDays);
            }
        }

        // check if we are dealing with the debtor or with the customer
        if (srfAccountReceivable.getSelectedCustomer() != null
                && srfCustomer.getText().equals(String.valueOf(srfAccountReceivable.getSelectedCustomer().getNumber()))) { // Customer

            customerBillingInfoActivated = true;

            rbSendInvoiceTo.setEnabled(false);

            if (getMode() != 3 && getAccessLevel() != 1) {

                rbSendStatement.setEnabled(true);

                cmbFrequencyStatement.setEnabled(true);
                cmbFrequencyStatement.setNotNull(true);

                cbSendByEmailDir.setEnabled(true);
                cbSendByEmailStat.setEnabled(true);
                cbSendByEmail.setEnabled(true);
                cbSendByFaxDir.setEnabled(true);
                cbSendByFaxStat.setEnabled(true);
                cbSendByFax.setEnabled(true);
                cbAttachInvoice.setEnabled(true);
                cbStatementPerCustomer.setEnabled(true);

                cmbStatementLayout.setEnabled(true);
                sfStatementCopies.setEnabled(true);

                billingAddress.setEnabled(true);
                billingAddress2.setEnabled(true);

                cmbStatementContactPerson.setEnabled(true);

                btnCommentOnStatement.setEnabled(true);

                // Aging method 3 switches to the alternative label and hides the days field; the
                // checkbox is locked when the finance charge days setting is fixed.
                if (settingAragingMethod == 3) {
                    // check box only enabled when the setting isn't fixed
                    cbFinancialCharge.setEnabled(!fixedSettingFinanceChargeDays);
                    cbFinancialCharge.setText(res.getString("cbFinancialCharge_Text2"));
                    // hide List Spinner box for days
                    sfFinancialChargeDays.setVisible(false);
                    lblFinancialChargeDays.setVisible(false);
                } else {
                    cbFinancialCharge.setEnabled(true);
                    cbFinancialCharge.setText(res.getString("cbFinancialCharge_Text"));
                    sfFinancialChargeDays.setVisible(true);
                    lblFinancialChargeDays.setVisible(true);
                }
                if (cbFinancialCharge.isSelected()) {
                    if (settingAragingMethod == 3) {
                        sfFinancialChargeDays.setEnabled(false);
                    } else {
                        sfFinancialChargeDays.setEnabled(true);
                    }
                } else {
                    sfFinancialChargeDays.setEnabled(false);
                }

                // check if we've selected "pay by customer" option
                srfPayByCustomer.setEnabled(
                        rbPaymentMethod.getSelectedValue() == 2 &&
                        cmbPaymentType.getSelectedOption() == 7);

                if(!srfPayByCustomer.isEnabled()){
                    srfPayByCustomer.clearField();
                }
                cbPayByCustomer.setEnabled(
                        rbPaymentMethod.getSelectedValue() == 2 &&
                        cmbPaymentType.getSelectedOption() != 7);

                if(!cbPayByCustomer.isEnabled()){
                    cbPayByCustomer.setSelected(false);
                }

                cmbPaymentTerms.setEnabled(true);

                if (getMode() == 1) {

                    cmbPaymentTerms.setDefaultPaymentTerms();
                }

                // check if group has enabled rights to change the payment terms
                if (bnl && getMode() == 2
                        && !userGroup.isAllowChngCustPaymentTerm()
                        && initialCustomer.getDebtor().getID() == initialCustomer.getID()) {

                    cmbPaymentTerms.setEnabled(false);
                }

                rbPutOn.setEnabled(true);
                txtCreditLimit.setEnabled(true);
                srfCollectionResponsible.setEnabled(true);
                sfDelinquentAfter.setEnabled(true);

                cbConsolidatedReportInvoice.setEnabled(true);

                cbConsolidatedInvoices.setEnabled(true);
                cbCreditSqueeze.setEnabled(true);

                actionSpecificCreditSqueeze();
                actionPaymentTypeUSSelected();

                if (getMode() == 1
                     && cmbStatementLayout.getSelectedItem() == null) {

                      cmbStatementLayout.setDefaultFormLayout();
                }

            }

            // set mandatory fields
            cmbStatementLayout.setNotNull(true);
            sfStatementCopies.setNotNull(true);
            cmbPaymentTerms.setNotNull(true);
            txtCreditLimit.setNotNull(true);
            sfFinancialChargeDays.setNotNull(true);
            sfDelinquentAfter.setNotNull(true);
            billingAddress.setNotNull(true);
            txtCreditSqueeze.setNotNull(true);

            // map the billing info, unless creating a customer without one
            if (getMode() != 1
                || initialCustomer.getCustomerBillingInfo() != null) {

                mapObjectToBillingTabUS(initialCustomer.getCustomerBillingInfo(), initialCustomer);
            }

            // In mode 2 consolidated invoicing is locked if other customers billed to this debtor
            // in another business unit exist.
            if (otherBUBillTo
                    && getMode() == 2
                    && !cbConsolidatedInvoices.isSelected()) {

                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customernumber", 2, initialCustomer.getNumber() + "", 9);
                sc.addCondition("debtorID", 1, initialCustomer.getID() + "", 9);
                sc.addCondition("invoicedbu_id", 2, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);

                ArrayList collection = null;
                try {
                    // A failed lookup leaves the checkbox enabled.
                    collection = ProxyAppServer.getInstance().getCustomerMgr().getAllCustomersForSearchField(null,sc,false,false);
                } catch (ServerArchipelException e) {
                    //silently ignore
                } catch (Exception e) {
                    //silently ignore
                }

                if (collection != null && collection.size() > 0) {
                    cbConsolidatedInvoices.setEnabled(false);
                }
            }

        }
        else { // Debtor

            customerBillingInfoActivated = false;

            if (srfAccountReceivable.getSelectedCustomer() != null) { // Debtor found

                // The debtor's billing info is loaded by the debtor's ID; on failure empty billing
                // info is mapped after the error is reported.
                CustomerBillingInfo bi = new CustomerBillingInfo(srfAccountReceivable.getSelectedCustomer().getID());
                try {
                    bi = (CustomerBillingInfo)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(bi.getID(), CustomerBillingInfo.class);

                    mapObjectToBillingTabUS(bi, srfAccountReceivable.getSelectedCustomer());
                } catch (Exception e) {
                    ExceptionHandler.handle(e);

                    mapObjectToBillingTabUS(new CustomerBillingInfo(), initialCustomer);
                }

            }
            else { // no Debtor found

                mapObjectToBillingTabUS(null, initialCustomer);
            }

            // Payment type follows the customer, except when creating outside ERP.
            if (getMode() != 1 || calledFromErp) {

                cmbPaymentType.setSelectedOption(initialCustomer.getPaymentType());
            }

            rbSendStatement.setEnabled(false);

            cmbFrequencyStatement.setEnabled(false);
            cmbFrequencyStatement.setNotNull(false);

            cbSendByEmailDir.setEnabled(false);
            cbSendByEmailStat.setEnabled(false);
            cbSendByEmail.setEnabled(false);
            cbSendByFaxDir.setEnabled(false);
            cbSendByFaxStat.setEnabled(false);
            cbSendByFax.setEnabled(false);
            cbAttachInvoice.setEnabled(false);
            cbStatementPerCustomer.setEnabled(false);

            cmbStatementLayout.setEnabled(false);
            sfStatementCopies.setEnabled(false);

            billingAddress.setEnabled(false);

            cmbStatementContactPerson.setEnabled(false);

            cbFinancialCharge.setEnabled(false);
            sfFinancialChargeDays.setEnabled(false);

            cmbPaymentTerms.setEnabled(false);
            rbPutOn.setEnabled(false);
            txtCreditLimit.setEnabled(false);
            srfCollectionResponsible.setEnabled(false);
            sfDelinquentAfter.setEnabled(false);

            // clear mandatory fields
            cmbStatementLayout.setNotNull(false);
            sfStatementCopies.setNotNull(false);
            cmbPaymentTerms.setNotNull(false);
            txtCreditLimit.setNotNull(false);
            sfFinancialChargeDays.setNotNull(false);
            sfDelinquentAfter.setNotNull(false);
            billingAddress.setNotNull(false);

            rbSendInvoiceTo.setEnabled(getMode() != 3 && getAccessLevel() != 1);
            // The second billing address is editable only when invoices go to the customer itself,
            // value 0.
            billingAddress2.setEnabled(getMode() != 3 && getAccessLevel() != 1
                                       && rbSendInvoiceTo.getSelectedValue() == 0);

            cbConsolidatedReportInvoice.setEnabled(false);

            cbConsolidatedInvoices.setEnabled(false);
            cbCreditSqueeze.setEnabled(false);
            txtCreditSqueeze.setEnabled(false);
            txtCreditSqueeze.setNotNull(false);

            actionPaymentTypeUSSelected();
        }

        // tab StatementTO
        if (!rbSendInvoiceTo.getRBButton(rbSendInvoiceTo.getSelectedValue()).isEnabled()
            && getMode() != 3) {

            rbSendInvoiceTo.setSelectedValue(1); // TO_DEBTOR
        }

    }

		/**
		 * Each button press opens a new window that holds the one shared users table.
		 */
		private class ViewWebAppUsersFrame extends JFrame{
		public ViewWebAppUsersFrame (){
			setTitle(res.getString("titleWebUsers"));
			final ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/absprint.png");
			setIconImage(iconlogo.getImage());
			add(tableWebUsers);
			setSize(800, 600);
			setLocationRelativeTo(JCustomer.this);
			setVisible(true);
		}
	}

	public void enableDisableCustomerBillingInfoEU() {
		// This only applies when the billing tab setting is 1; any other value leaves every
		// billing control as it is.
		if(settingBillingTab!=1)
			return;
		if(useLossForPool){
			if(isChargeLossForPoolItemsDefault)
				cbChargeLossForPoolAfterXDays.setEnabled(true);
			else
				cbChargeLossForPoolAfterXDays.setEnabled(false);
		
			// The day count is editable only for method 2, only while "charge after X days" is
			// ticked, and only when pool days are not fixed.
			if(lossForPoolMethod ==2)	
				sfChargeLossForPoolNoDays.setEnabled(cbChargeLossForPoolAfterXDays.isSelected() && !isFixedChargeLossUniquePoolDays);
		}

		// Billing info is edited here only when the account-receivable customer is this customer,
		// compared by number as text. Otherwise the tab shows the receivable customer's billing
		// data read-only.
		if (srfAccountReceivable.getSelectedCustomer()!=null && srfCustomer.getText().equals(String.valueOf(srfAccountReceivable.getSelectedCustomer().getNumber())) ){
			customerBillingInfoActivated=true;
	
			// Option 0 stays disabled while this customer is its own receivable account. Option 1
			// follows the mode and access level, as in the else branch.
			rbSendInvoiceTo.getRBButton(0).setEnabled(false);
			rbSendInvoiceTo.getRBButton(1).setEnabled(this.getMode()!=3 && getAccessLevel()!=1);
			if(this.getMode()!=3 && getAccessLevel()!=1){
				cmbPaymentTerms.setEnabled(true);
				cbCreditSqueeze.setEnabled(true);
				actionSpecificCreditSqueeze();
				checkBankInstitutionInfo();
				if(bnl && this.getMode()==2 && !userGroup.isAllowChngCustPaymentTerm()){
					// Payment terms, payment type and bank account stay locked only when the
					// customer is its own debtor. A customer billed through another debtor keeps
					// the fields enabled above.
					if(initialCustomer.getDebtor().getID()==initialCustomer.getID()){
						cmbPaymentTerms.setEnabled(false);
						cmbPaymentType.setEnabled(false);
						txtBankAccount.setEnabled(false);
						txtBankAccount.setNotNull(false);
						txtBankAccount.setNotNullText("");
					}
				}
					
							
				billingAddress.setEnabled(true);
				cmbStatementContactPerson.setEnabled(true);
				cmbSendInvoiceBy.setEnabled(true);
				cbConsolidatedReportInvoice.setEnabled(true);
				cbConsolidatedInvoices.setEnabled(true);
				txtCreditLimit.setEnabled(true);
				sfDelinquentAfter.setEnabled(true);
				srfCollectionResponsible.setEnabled(true);
			}
			// New customers start from the default payment terms. Mapping further down may
			// overwrite them when billing info already exists.
			if(this.getMode()==1)
				cmbPaymentTerms.setDefaultPaymentTerms();

			cmbPaymentTerms.setNotNull(true);
			cmbPaymentType.setNotNull(true);
			txtCreditSqueeze.setNotNull(true);
			
			// The deposit bank is required only while a specific deposit bank is ticked.
			cmbLaundryBankInstitution.setNotNull(cbSpecificBankForDeposit.isSelected());
			
			txtIbanno.setNotNull(true);
			billingAddress.txtCity.setNotNull(true);
			billingAddress.txtZipCode.setNotNull(true);

			// A new customer with no billing info skips mapping so the defaults set above are
			// kept. Edit and view modes always map, even when the billing info is null.
			if(this.getMode()!=1 || initialCustomer.getCustomerBillingInfo()!=null)
				mapObjectToBillingTabEU(initialCustomer.getCustomerBillingInfo(), initialCustomer);
			
			// In edit mode, if any other customer in the current business unit has this customer
			// as debtor, consolidated invoicing is locked. Turning it on or off would change how
			// those customers' invoices are grouped. A failed lookup leaves the collection null
			// and the checkbox untouched.
			if( otherBUBillTo && this.getMode()==2  && !cbConsolidatedInvoices.isSelected()){
				final SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("customernumber",2, initialCustomer.getNumber()+"", 9);
				sc.addCondition("debtorID",1, initialCustomer.getID()+"", 9);
				sc.addCondition("invoicedbu_id",2, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
				ArrayList collection=null;
				try {
					collection = ProxyAppServer.getInstance().getCustomerMgr().getAllCustomersForSearchField(null, sc, false, false);
					
				} catch (final ServerArchipelException e) {
				} catch (final Exception e) {
				}
				if(collection !=null && collection.size()>0){
					cbConsolidatedInvoices.setEnabled(false);
				}
				
				
			}
			enableEdiSettingsBtn(initialCustomer.getCustomerBillingInfo(), initialCustomer);
			
		}
		else {
			// From here on the tab mirrors the receivable customer's billing data. The loaded copy
			// is stored on this customer, so later reads see the debtor's values.
			customerBillingInfoActivated=false;
			if(srfAccountReceivable.getSelectedCustomer()!=null){
				CustomerBillingInfo bi=new CustomerBillingInfo(srfAccountReceivable.getSelectedCustomer().getID());
				try {
					bi = (CustomerBillingInfo) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(bi.getID(), CustomerBillingInfo.class);
					// The invoice contact is fetched for this customer, not the receivable
					// customer whose billing info was just loaded.
					bi.setContactPerson(ProxyAppServer.getInstance().getCustomerMgr().getInvoiceContactPerson(initialCustomer.getID()));
					
					mapObjectToBillingTabEU(bi, srfAccountReceivable.getSelectedCustomer());
					initialCustomer.setCustomerBillingInfo(bi);
					enableEdiSettingsBtn(bi, initialCustomer);
					
					if(initialCustomer.getDebtor()!=null ){
						Customer debtor=initialCustomer.getDebtor();
						// When invoices go to a different debtor (option 1), statement contacts
						// come from that debtor. In every other case they come from this customer.
						if(debtor.getID()!= initialCustomer.getID() && rbSendInvoiceTo.getSelectedValue()==1){
							cmbStatementContactPerson.refresh(debtor.getID(), true);
						}
						else
							cmbStatementContactPerson.refresh(initialCustomer.getID(), true);
					}
					else
						cmbStatementContactPerson.refresh(initialCustomer.getID());
						
				} catch (final Exception e) {
					e.printStackTrace();
					ExceptionHandler.handle(e);
					// If loading fails, the tab is reset to empty billing info so that no stale
					// values from an earlier customer stay on screen.
					mapObjectToBillingTabEU(new CustomerBillingInfo(), initialCustomer);
					enableEdiSettingsBtn(new CustomerBillingInfo(), initialCustomer);
				} 			
			}
			else{
				mapObjectToBillingTabEU(null, initialCustomer);
				enableEdiSettingsBtn(null, initialCustomer);
			}
		
			// Every control and not-null rule is switched off here so that validation never
			// demands fields the user cannot edit.
			cmbPaymentTerms.setEnabled(false);
			cbCreditSqueeze.setEnabled(false);
			actionSpecificCreditSqueeze();
			cmbBankInstitution.setEnabled(false);
			cbSpecificBankForDeposit.setEnabled(false);
			cmbLaundryBankInstitution.setEnabled(false);
			
			txtIbanno.setEnabled(false);
			cmbPaymentType.setEnabled(false);
			txtBankAccount.setEnabled(false);
			txtBankAccount.setNotNull(false);
			txtBankAccount.setNotNullText("");
			cbPrintInvoice.setEnabled(false);
			cbPayByCustomer.setEnabled(false);
			rbPayByCustomerType.setEnabled(false);
			cmbSendInvoiceBy.setEnabled(false);	
			cbConsolidatedReportInvoice.setEnabled(false);
			cbConsolidatedInvoices.setEnabled(false);
					
			
			cmbPaymentTerms.setNotNull(false);
			cmbPaymentType.setNotNull(false);
			txtCreditSqueeze.setNotNull(false);
			cmbBankInstitution.setNotNull(false);
			cmbLaundryBankInstitution.setNotNull(false);
			txtIbanno.setNotNull(false);
			billingAddress.txtCity.setNotNull(false);
			billingAddress.txtZipCode.setNotNull(false);
			billingAddress.txtAddress1.setNotNull(false);
			
			rbSendInvoiceTo.getRBButton(0).setEnabled(!useExtInvoice && this.getMode()!=3 && getAccessLevel()!=1);
			rbSendInvoiceTo.getRBButton(1).setEnabled(this.getMode()!=3 && getAccessLevel()!=1);
			
			// The billing address stays editable only while invoices are sent to option 0.
			billingAddress.setEnabled(this.getMode()!=3 && getAccessLevel()!=1 && rbSendInvoiceTo.getSelectedValue()==0);

			txtCreditLimit.setEnabled(false);
			sfDelinquentAfter.setEnabled(false);
			srfCollectionResponsible.setEnabled(false);				
			cmbPrintInvoiceType.setEnabled(false);		
			cbPrintInvoice.setEnabled(false);			
			cbPayByCustomer.setEnabled(false);
			rbPayByCustomerType.setEnabled(false);
		}
		
		// These follow-up actions run after both branches because they depend on the enabled
		// states set above.
		actionConsolidatedInvoicesSelect();
		actionPaymentTypeEUSelected();
		refreshInformPriceUpdate();
		// Pay-by-customer cannot stay enabled once the payment type is locked.
		if(!cmbPaymentType.isEnabled() && srfPayByCustomer.isEnabled())
			srfPayByCustomer.setEnabled(false);
		
		// If the selected invoice target has just been disabled, selection falls back to option 1.
		// View mode (3) is left untouched so the displayed value is not changed.
		if (!rbSendInvoiceTo.getRBButton(rbSendInvoiceTo.getSelectedValue()).isEnabled() && this.getMode()!=3)
			rbSendInvoiceTo.setSelectedValue(1);
		
		refreshChainForPriceUpdate();
		
	}

	
	/**
	 * Builds the web-portal tab controls and wires their listeners. This must run before any code
	 * that reads these fields.
	 */
	protected void initializeWebPortalTab(){
		cbInternetOrdering = new JABSCheckBox();
		cbInternetOrdering.setText(res.getString("cbCustomerUsesWebPortal"));
		cbInternetOrdering.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ticking web-portal use clears every sub-option and resets labels to option 1.
				// Each feature then has to be chosen again explicitly.
				if (cbInternetOrdering.isSelected()){
					final Customer c = (Customer) currentObject; 
					cbStockCountWebPortal.setSelected(false);
					cbOrderByDateWebPortal.setSelected(false);
					cbMaintainStandardDelivery.setSelected(false);
					cbMaintainStockLevels.setSelected(false);
					// A password field that is shown but locked cannot be filled in, so it must
					// not be required.
					if(txtPassword!=null && txtPassword.isVisible() && !txtPassword.isEnabled())
						txtPassword.setNotNull(false);
					cbOrderGarments.setSelected(false);
					cbOrderLinen.setSelected(false);
					cbOrderSalesItems.setSelected(false);
					cbGarmentsWebPortal.setSelected(false);
					cbWearerWebPortal.setSelected(false);
					cbGarmentsUseFunctions.setSelected(false);
					cbResidentialWebPortal.setSelected(false);
					cbShowWebPortalBilling.setSelected(false);
					cbShowWebPortalDelayedPieces.setSelected(false);

					rbLabels.setSelectedValue(1);
					cmbLabelPrinter.refresh();
										
					// In view mode (3) the options are cleared but stay disabled.
					if (getMode() != 3) {
						cbStockCountWebPortal.setEnabled(true);
						cbOrderByDateWebPortal.setEnabled(true);
						cbMaintainStandardDelivery.setEnabled(true);
						cbMaintainStockLevels.setEnabled(true);
						// Linen, garment and sales-item ordering stay disabled even after the
						// portal is switched on.
						cbOrderLinen.setEnabled(false);
						cbOrderGarments.setEnabled(false);
						cbOrderSalesItems.setEnabled(false);
						cbGarmentsWebPortal.setEnabled(checkGarmentDeliveryDays());
						cbGarmentsUseFunctions.setEnabled(cbGarmentsWebPortal.isSelected());
						// Residential portal use requires at least one portal delivery day. A null
						// list counts as none.
						cbResidentialWebPortal.setEnabled(c.getPwbDeliveryDays()!=null && c.getPwbDeliveryDays().size()>0);
						cbShowWebPortalBilling.setEnabled(cbGarmentsWebPortal.isSelected());
						cbShowWebPortalDelayedPieces.setEnabled(cbGarmentsWebPortal.isSelected());
						rbLabels.setEnabled(cbGarmentsWebPortal.isSelected());
						// The label printer is enabled only when the labels group is enabled and
						// option 2 is chosen, which matches the labels listener below.
						cmbLabelPrinter.setEnabled(rbLabels.isEnabled() && rbLabels.getSelectedValue()==2);
						cbItemsToSendToLaundry.setEnabled(true);
						cbItemsReceivedFromLaundry.setEnabled(true);
					}
				}
				else{
					setControlsEnabled(false);
					cbGarmentsWebPortal.setEnabled(false);
				}
			}
		});
		titleOrdering = new JABSFaddingLabel();
		titleOrdering.setText(this.res.getString("titleOrdering"));
		
		titleProductFilter = new JABSFaddingLabel();
		titleProductFilter.setText(this.res.getString("titleProductFilter"));
		lblCustomerUses = new JLabel();
		lblCustomerUses.setText(this.res.getString("lblCustomerUses"));
		
		cbStockCountWebPortal = new JABSCheckBox();
		cbStockCountWebPortal.setText(this.res.getString("cbStockCountWebPortal"));	
		cbStockCountWebPortal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableProductFilter();
			}
		});
		
		
		cbOrderByDateWebPortal = new JABSCheckBox();
		cbOrderByDateWebPortal.setText(this.res.getString("cbOrderByDateWebPortal"));
		cbOrderByDateWebPortal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableProductFilter();
			}
		});				
		lblCustomerMaintains = new JLabel();
		lblCustomerMaintains.setText(this.res.getString("lblCustomerMaintains"));
		
		
		cbMaintainStockLevels = new JABSCheckBox();
		cbMaintainStockLevels.setText(this.res.getString("cbMaintainStockLevels"));	
		
		
		cbMaintainStandardDelivery = new JABSCheckBox();
		cbMaintainStandardDelivery.setText(res.getString("cbMaintainStdDel"));
		
		lblAllow = new JLabel();
		lblAllow.setText(this.res.getString("lblAllow"));
		
		cbOrderLinen = new JABSCheckBox();
		cbOrderLinen.setText(this.res.getString("cbOrderLinen"));	
		
			
		cbOrderGarments = new JABSCheckBox();
		cbOrderGarments.setText(this.res.getString("cbOrderGarments"));
		
		cbOrderGarments.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Main-order dates take part only when main orders exist and are activated.
				// Unticking garment ordering also clears both dates so that no orphan dates
				// remain.
				if(hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER==1){
					mainOrderCutOffDate.setEnabled(cbOrderGarments.isSelected());
					mainOrderExpectedDeliveryDate.setEnabled(cbOrderGarments.isSelected());
					if(!cbOrderGarments.isSelected()){
						mainOrderCutOffDate.setDate(null);
						mainOrderExpectedDeliveryDate.setDate(null);
					}
				}
			}
		});
		
	
		cbOrderSalesItems = new JABSCheckBox();
		cbOrderSalesItems.setText(this.res.getString("cbOrderSalesItems"));
		
		// Garment and Wearer Services
	 	titleGarmentWearerServices = new JABSFaddingLabel();
	 	titleGarmentWearerServices.setText(this.res.getString("titleGarmentWearerServices"));
		
		lblCustomerUses2 = new JLabel();
		lblCustomerUses2.setText(this.res.getString("lblCustomerUses"));

		 	
	 	cbGarmentsWebPortal = new JABSCheckBox();
	 	cbGarmentsWebPortal.setText(this.res.getString("cbGarmentsWebPortal"));
	 	cbGarmentsWebPortal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionInternetGarmentsSelected();
	 		}
	 	});
	 	
	 	cbWearerWebPortal = new JABSCheckBox();
	 	cbWearerWebPortal.setText(this.res.getString("cbWearerWebPortal"));
	 	cbWearerWebPortal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionInternetWearerSelected();
	 		}
	 	});
	 	
	 	
		lblEmailAddress = new JLabel();
		lblEmailAddress.setText(this.res.getString("lblEmailAddress_Text"));
		 
		emailAddressForWebTabPanel = new GenericEmailAddressPanel();
		lblEmailAddress.setLabelFor(emailAddressForWebTabPanel.getTxtEmailAddress());
		// On focus, the field shows the stored web-wearer address if there is one, or else the
		// customer's general address. Any typed value is overwritten each time the field gains
		// focus.
		emailAddressForWebTabPanel.getTxtEmailAddress().addFocusListener(new FocusAdapter() {
			public void focusGained(final FocusEvent e) {
				if(customerInternetOptions!=null && customerInternetOptions.getWebWearersEmailAddress()!=null)
					emailAddressForWebTabPanel.setEmailAddress(customerInternetOptions.getWebWearersEmailAddress());
				else
					emailAddressForWebTabPanel.setEmailAddress(emailAddressPanel.getEmailAddress());

			}
		});
		
		
		cbGarmentsUseFunctions = new JABSCheckBox();
		cbGarmentsUseFunctions.setText(this.res.getString("cbGarmentsUseFunctions"));
	
		
 		cbAutoApproveWebWorkOrder = new JABSCheckBox();
	 	cbAutoApproveWebWorkOrder.setText(this.res.getString("cbAutoApproveWebWorkOrder"));
		
			 	
	 	cbApproveSupervisorRequired = new JABSCheckBox();
	 	cbApproveSupervisorRequired.setText(this.res.getString("cbApproveSupervisorRequired"));
		
	 	
	 	titleResidentialServices = new JABSFaddingLabel();
	 	titleResidentialServices.setText(this.res.getString("titleResidentialServices"));
		
	 	titleShipmentCheckScans = new JABSFaddingLabel();
	 	titleShipmentCheckScans.setText(this.res.getString("titleShipmentCheckScans"));
		
	 	btnViewWebAndAppUsers = new JABSButton(res.getString("btnWebAndAppUsers"));
	 	btnViewWebAndAppUsers.addActionListener(new ActionListener(){
	 		public void actionPerformed(ActionEvent ev){
	 			new ViewWebAppUsersFrame();
	 		}
	 	});
	 	
	 	lblCustomerScans = new JLabel(res.getString("lblCustomerScans"));
		
	 	cbItemsReceivedFromLaundry = new JABSCheckBox(res.getString("cbItemsReceivedFromLaundry"));
		
	 	cbItemsToSendToLaundry = new JABSCheckBox(res.getString("cbItemsToSendToLaundry"));
				
		
	 	lblCustomerUses3 = new JLabel();
		lblCustomerUses3.setText(this.res.getString("lblCustomerUses"));
		
		
	 	cbResidentialWebPortal = new JABSCheckBox();
	 	cbResidentialWebPortal.setText(this.res.getString("cbResidentialWebPortal"));
	 	cbResidentialWebPortal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectResidentialWebPortal();
	 		}
	 	});
	 	
	 	lblShow = new JLabel();
		lblShow.setText(this.res.getString("lblShow"));
			 	
	 	cbShowWebPortalBilling = new JABSCheckBox();
	 	cbShowWebPortalBilling.setText(this.res.getString("cbShowWebPortalBilling"));
	
		 	
		 cbShowWebPortalDelayedPieces = new JABSCheckBox();
		 cbShowWebPortalDelayedPieces.setText(this.res.getString("cbShowWebPortalDelayedPieces"));
	
	 	
		 lblLabels = new JLabel();
		 lblLabels.setText(this.res.getString("lblLabels"));
				
		 rbLabels = new JCustomerInner.LabelsRBBtnGroup().createABSRBBtnGroup();
		 rbLabels.addActionListener(new ActionListener() {
			 public void actionPerformed(final ActionEvent e) {
				 // Option 2 makes a label printer mandatory and loads the list when nothing is
				 // selected. Any other option clears the printer so that no hidden choice is kept.
				 if(rbLabels.getSelectedValue()==2){
					 cmbLabelPrinter.setEnabled(true);
					 cmbLabelPrinter.setNotNull(true);
					 if(cmbLabelPrinter.getSelectedItem()==null)
						 cmbLabelPrinter.refresh();
				 }
				 else{	
					 cmbLabelPrinter.setEnabled(false);
					 cmbLabelPrinter.setNotNull(false);
					 cmbLabelPrinter.setSelectedItem(null);
				 }
			 }
		 });
		 
		lblLabelPrinter = new JLabel();
		lblLabelPrinter.setText(this.res.getString("lblLabelPrinter"));
		
		cmbLabelPrinter = LabelPrinterComboBox.createComboBox();
		lblLabelPrinter.setLabelFor(cmbLabelPrinter);
		 
		// The table is built once and reused by every users window that the button opens.
		tableWebUsers = new WebPortalUsersTable(this);

	}

	/**
	 * Instantiates the tab ordering's components.
	 */
	protected void initializeTabOrdering() {

		//
		// --- Delayed Even Exchange
		//
		titleDelayedEvenExchange = new JABSFaddingLabel();
		titleDelayedEvenExchange.setText(res.getString("titleDelayedEvenExchange_Text")); 

		//
		// --- Standard Quantities
		//
		titleStandardQuantities = new JABSFaddingLabel();
		titleStandardQuantities.setText(res.getString("titleStandardQuantities_Text")); 

		cbSoilCount = new JABSCheckBox();
		cbSoilCount.setText(res.getString("cbSoilCount_Text")); 
		cbSoilCount.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblReturnLinen = new JLabel();
		lblReturnLinen.setText(res.getString("lblReturnLinen_Text")); 
		
		// Each field in this tab is built, given its label text from res and then sized; the label
		// is bound to its field with setLabelFor only once the field exists.
		cmbReturnLinen = new JCustomerInner.ReturnLinenRBBtnGroup().createComboBox();
		cmbReturnLinen.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		lblStandardQuantities = new JLabel();
		lblStandardQuantities.setText(res.getString("lblStandardQuantities")); 

		rbStandardQuantities = new JCustomerInner.StandardQuantitiesRBBtnGroup().createABSRBBtnGroup();
		
		// The listener is added only when standard quantities are not fixed; when they are fixed,
		// cmbStandardsBasedOn never follows the radio group.
		if (!isStandardQtyFixed) {
			// The listener reads cmbStandardsBasedOn, which is created further down; it must not
			// fire before that point, or cmbStandardsBasedOn is still null.
			rbStandardQuantities.addPropertyChangeListener(
					new PropertyChangeListener(){
						public void propertyChange(PropertyChangeEvent evt) {
							if (evt.getSource() == rbStandardQuantities) {
								switch (rbStandardQuantities.getSelectedValue()) {
								case 1:
									// Choosing option 1 enables cmbStandardsBasedOn except in mode
									// 3, where it stays disabled.
									if (getMode() != 3) {
										cmbStandardsBasedOn.setEnabled(true);
									}
									break;
								case 2:
									// Choosing option 2 disables cmbStandardsBasedOn and resets it
									// to option 0, so no stale choice remains behind a disabled
									// field.
									cmbStandardsBasedOn.setEnabled(false);
									cmbStandardsBasedOn.setSelectedOption(0);
									
									break;
								}
							}
						}
					}
				);
		}

		lblStandardsBasedOn = new JLabel();
		lblStandardsBasedOn.setText(res.getString("lblStandardsBasedOn")); 
		cmbStandardsBasedOn = new JCustomerInner.StandardsBasedOnRBBtnGroup().createComboBox();
		cmbStandardsBasedOn.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblCommunicationMethod = new JLabel();
		lblCommunicationMethod.setText(res.getString("lblCommunicationMethod_Text")); 
		cmbCommunicationMethod = CommunicationMethodComboBox.createEmptyComboBox();
		// Index 6 of comboFixedInfo holds the communication methods; the cast fails if that slot
		// holds something other than an ArrayList.
		cmbCommunicationMethod.setModelData((ArrayList)comboFixedInfo.get(6));
		cmbCommunicationMethod.setNotNull(true);
		cmbCommunicationMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCommunicationMethod.setLabelFor(cmbCommunicationMethod);
		
		// cbLinenOrderingMethod exists only with the linen delivery stabilizer; in any other case
		// it stays null.
		if (hasLinenDeliveryStabilizer) {
			cbLinenOrderingMethod = new JABSCheckBox();
			cbLinenOrderingMethod.setText(res.getString("cbLinenOrderingMethod_Text"));
		}
		

		//
		// --- stock counting
		//
		titleStockCounting = new JABSFaddingLabel();
		titleStockCounting.setText(res.getString("titleStockCounting_Text")); 

		cbImportOccupancyHHT = new JABSCheckBox();
		cbImportOccupancyHHT.setText(res.getString("cbImportOccupancyHHT_Text")); 
		
		cbAllowNegativeStockCount = new JABSCheckBox();
		cbAllowNegativeStockCount.setText(res.getString("cbAllowNegativeStockCount") );
		
		//
		// --- Customer Related
		//
		lblCustomerRelated = new JLabel();
		lblCustomerRelated.setText(res.getString("lblCustomerRelated_Text")); 
		cmbCustomerRelated = new JCustomerInner.CustomerRelatedComboModel().createComboBox();
		cmbCustomerRelated.setNotNull(true);
		cmbCustomerRelated.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCustomerRelated.setLabelFor(cmbCustomerRelated);
		// The related-customer option decides what srfOtherCustomer holds. In mode 1, options 1 to
		// 3 clear it and leave it optional. In other modes they fill it from the customer, the
		// account receivable or the master account and make it mandatory. Only option 5 lets the
		// user pick a customer.
		cmbCustomerRelated.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// The handler calls methods on srfOtherCustomer, which is created later in
					// this method, so the combo must not fire an action before that point.
					switch(cmbCustomerRelated.getSelectedOption()) {
					case 0:
						srfOtherCustomer.setEnabled(false);
						srfOtherCustomer.setPersistentObject(null); 
						srfOtherCustomer.setNotNull(false);
						break;
					case 1:
						if (getMode() == 1) {
							srfOtherCustomer.setNotNull(false);
							srfOtherCustomer.setPersistentObject(null); 
						} else {
							srfOtherCustomer.setNotNull(true);
							srfOtherCustomer.setPersistentObject(srfCustomer.getSelectedCustomer()); 
						}
						srfOtherCustomer.setEnabled(false);
						break;
					case 2:
						if (getMode() == 1) {
							srfOtherCustomer.setNotNull(false);
							srfOtherCustomer.setPersistentObject(null); 
						} else {
							srfOtherCustomer.setNotNull(true);
							srfOtherCustomer.setPersistentObject(srfAccountReceivable.getSelectedCustomer()); 
						}
						srfOtherCustomer.setEnabled(false);
						break;
					case 3:
						if (getMode() == 1) {
							srfOtherCustomer.setNotNull(false);
							srfOtherCustomer.setPersistentObject(null); 
						} else {
							srfOtherCustomer.setNotNull(true);
							srfOtherCustomer.setPersistentObject(txtMasterAccount.getMasterAccount());
						}
						srfOtherCustomer.setEnabled(false);
						break;
					case 4:
						srfOtherCustomer.setEnabled(false);
						// For option 4 the common customer is copied only when the application
						// server reports it as related. If the call fails, the error is logged
						// only and the field keeps its current value.
						if (srfCommonCustomer.getSelectedCustomer() != null) {
							boolean isRelatedCommonCustomer = false;
							try {
								isRelatedCommonCustomer = ProxyAppServer.getInstance().getCustomerMgr().isRelatedCommonCustomer(srfCommonCustomer.getSelectedCustomer().getID());
							} catch (Exception exc) {
								ExceptionHandler.handleWithLogOnly(exc, exc.getMessage());
							}
							if (isRelatedCommonCustomer) {
								srfOtherCustomer.setPersistentObject(srfCommonCustomer.getSelectedCustomer()); 
							}
						}
						break;
					case 5:
						srfOtherCustomer.setEnabled(true);
						srfOtherCustomer.setNotNull(true);
						// With option 5 the search drops the business-unit filter, but still
						// requires an active customer and filters on customer-related 1.
						srfOtherCustomer.setFilterForBusinessUnit(false);
						srfOtherCustomer.setFilterForActive(true);
						srfOtherCustomer.setFilterForCustomerRelated(1);
						break;
					} //switch

				}
			}
		);

		lblOtherCustomer = new JLabel();
		lblOtherCustomer.setText(res.getString("lblOtherCustomer_Text")); 

		srfOtherCustomer = new JABSCustomerSearchField();
		srfOtherCustomer.getAccessibleContext().setAccessibleName(res.getString("lblOtherCustomer_Text"));
		srfOtherCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfOtherCustomer.setFilterForActive(true);
		srfOtherCustomer.setRememberLastCustomer(false);
		srfOtherCustomer.setNoOfChars(12);
		lblOtherCustomer.setLabelFor(srfOtherCustomer);
		srfOtherCustomer.setNotNull(false);
		srfOtherCustomer.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// a related customer from another country is not accepted
					if (srfOtherCustomer.getSelectedCustomer() != null && srfOtherCustomer.getSelectedCustomer().getCountry() != null && 
						srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCountry() != null 
						&& srfOtherCustomer.getSelectedCustomer().getCountry().getID() != srfCustomer.getSelectedCustomer().getCountry().getID()) {
						srfOtherCustomer.setPersistentObject(null);
					}
				}
			}
		);
		
		//
		// --- Ordening
		//
		cbInscanBasedForecast = new JABSCheckBox();
		cbInscanBasedForecast.setText(res.getString("cbInscanBasedForecast_Text")); 
		
		//
		// --- general ordening
		// 
		lblStockRoom = new JLabel();
		lblStockRoom.setText( res.getString("lblDefaultStockRoom_Text") );
		cmbOrderingStockRoom = StockRoomComboBox.createComboBox();
		cmbOrderingStockRoom.setOptimizedCombo(true);
		lblStockRoom.setLabelFor(cmbOrderingStockRoom);
		
		lblCleanReturns = new JLabel();
		lblCleanReturns.setText( res.getString("lblCleanReturns_Text"));
		
		cbCleanReturnsFreeOfCharge = new JABSCheckBox();		
		cbCleanReturnsFreeOfCharge.setText(res.getString("cbCleanReturnsFreeOfCharge_Text"));
		lblCleanReturns.setLabelFor(cbCleanReturnsFreeOfCharge);

		
		// The clean-returns label and checkbox are shown only when hasBM2Excess is set.
		lblCleanReturns.setVisible(hasBM2Excess);
		cbCleanReturnsFreeOfCharge.setVisible(hasBM2Excess);
		
		//
		// --- language
		//
		if (hasORS) {
			lblSecondLanguage = new JLabel();
			lblSecondLanguage.setText(res.getString("lblSecondLanguage_Text")); 
			cmbSecondLanguage = LanguageComboBox.createComboBox(false);
			ArrayList arrayLanguages = (ArrayList) comboFixedInfo.get(2);
			// A new list receives the entries of comboFixedInfo index 2, so the combo does not
			// hold the shared list; if that slot is null, the combo gets an empty list.
			ArrayList arrayLanguagesCopy = new ArrayList();
			if (arrayLanguages != null) {
				for (Iterator it = arrayLanguages.iterator(); it.hasNext();) {
					arrayLanguagesCopy.add(it.next());
				}
			}
			cmbSecondLanguage.setModelData(arrayLanguagesCopy);
			cmbSecondLanguage.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			lblSecondLanguage.setLabelFor(cmbSecondLanguage);
		}
		
		cbAllowRecalcPlannedData = new JABSCheckBox();
		cbAllowRecalcPlannedData.setText(res.getString("cbAllowRecalcPlannedData"));
	
		cbAllowRecalcPlannedData.addActionListener(
				new ActionListener() {		
					public void actionPerformed(ActionEvent e) {						
						// The flag is only ever set to true here, never cleared, so it records
						// that the user toggled the checkbox at least once.
						cbAllowRecalcPlannedDataWasChanged = true;						
					}
				}
			);

		if (useLinenSmoothener) {
			cbLinenReduceFactor = new JABSCheckBox();
			// The "with factor" text and cmbLinenReduceFactor are shown only when
			// settingDefaultReduceFactor is 4 or less; for example 3 shows both, and 5 shows
			// neither.
			cbLinenReduceFactor.setText(res.getString("cbLinenReduceFactor") + (settingDefaultReduceFactor <= 4 ? " " + res.getString("lblWithFactor") : ""));		

			cbLinenReduceFactor.addActionListener(
				new ActionListener() {		
					public void actionPerformed(ActionEvent e) {						
						refreshLinenReduceFactor();
					}
				}
			);

			cmbLinenReduceFactor = new JCustomerInner.LinenReduceFactorRBBtnGroup().createComboBox();
			cmbLinenReduceFactor.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			cmbLinenReduceFactor.setVisible(settingDefaultReduceFactor <= 4);
			// Options 0, 5 and 6 are hidden, so the user can pick only options 1 to 4.
			cmbLinenReduceFactor.setOptionVisible(0, false);
			cmbLinenReduceFactor.setOptionVisible(5, false);
			cmbLinenReduceFactor.setOptionVisible(6, false);

		}
	}

   
    /**
     * Builds every component of the delivery tab. Several later steps rely on earlier ones: the
     * day list must be loaded before the day labels are set, and settingDeliveryDays must be read
     * before the per-day fields are built.
     */
    protected void initializeTabDelivery() {		
        lblOwnedContainer = new javax.swing.JLabel();
        lblOwnedContainer.setText(res.getString("lblOwnedContainer_Text"));
        btnContainerRecording = new JABSButton();
        btnContainerRecording.setText(res.getString("btnContainerRecording"));
        btnContainerRecording.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionOpenDialogContainerRecording();
            }
        });
        
        // The flag is reset to false before the lookup, so a failed module query leaves it off
        // rather than holding a value from an earlier call.
        useModuleKnt = false;
            try {
                useModuleKnt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNT");
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        
        useKntCompletness = false;
            try {
                useKntCompletness = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNTCOMPLETENESS");
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        
        // Entry 8 of comboFixedInfo holds the layout lists keyed by note type ("DN" for delivery
        // notes, "CN" for consignment notes). When it is null, both layout combos get null model
        // data.
        HashMap map = (HashMap)comboFixedInfo.get(8);
        //Delivery note layout
        lblDeliveryNoteLayout = new JLabel();
        lblDeliveryNoteLayout.setText(res.getString("lblLayout"));
        cmbDeliveryNoteLayout = FormLayoutComboBox.createComboBox();
        cmbDeliveryNoteLayout.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblDeliveryNoteLayout.setLabelFor(cmbDeliveryNoteLayout);
        cmbDeliveryNoteLayout.setModelData(map==null?null:(ArrayList)map.get("DN"));
        //+++ <usePWB>
		boolean hasBKLBASIS = false;
		// A failed query for BKLBASIS or WISBASIS is only logged, and the flag stays false. That
		// makes hasOnlyPWB more likely to be true, which hides the delivery note layout.
		try{
			hasBKLBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BKLBASIS");
		}catch(Exception e){
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		boolean hasWISBASIS = false;
		try{
			hasWISBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"WISBASIS");
		}catch(Exception e){
			ExceptionHandler.handleWithLogOnly(e, "");
		}	
		// A failure here goes through the full handler, and usePWB keeps whatever value it held
		// before this method ran.
		try {
			usePWB = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// the delivery note layout is hidden when PWB is the only one of these modules
		boolean hasOnlyPWB = usePWB && !hasBKLBASIS && !hasWISBASIS;
		cmbDeliveryNoteLayout.setVisible(!hasOnlyPWB);
		// The layout is required only while it is visible. A hidden combo must not block saving
		// with a not-null check.
		cmbDeliveryNoteLayout.setNotNull(!hasOnlyPWB);
		lblDeliveryNoteLayout.setVisible(!hasOnlyPWB);
		//--- </usePWB>
         
        cbSuppressPrintingDelNotes = new JABSCheckBox();
        cbSuppressPrintingDelNotes.setText(res.getString("cbSuppressPrintingDelNote"));
        
        cbSuppressColDelNoteLinen = new JABSCheckBox();
        cbSuppressColDelNoteLinen.setText(res.getString("cbSuppressColDelNoteLinen"));
        
        //Consignment note layout
        lblConsignmentNoteLayout = new JLabel();
        lblConsignmentNoteLayout.setText(res.getString("lblLayout"));
        cmbConsignmentNoteLayout = FormLayoutComboBox.createComboBox();
        cmbConsignmentNoteLayout.setNotNull(false);
        cmbConsignmentNoteLayout.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblConsignmentNoteLayout.setLabelFor(cmbConsignmentNoteLayout);
        cmbConsignmentNoteLayout.setModelData(map==null?null:(ArrayList)map.get("CN"));
		
        cbConsignmentNote = new JABSCheckBox();
        cbConsignmentNote.setText(res.getString("cbPrintOn"));
        cbConsignmentNote.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionConsignmentNote();
            }
        });
        
        // When the level moves away from 1, the contact person is cleared and e-mailing is
        // switched off. Clearing the contact person also fires that combo's own listener, which
        // disables the e-mail box again.
        cmbConsignmentNoteLevel = (new JCustomerInner.ConsignmentNoteLevelRBBtnGroup()).createComboBox();
        cmbConsignmentNoteLevel.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cmbConsignmentNoteLevel.getAccessibleContext().setAccessibleName(cbConsignmentNote.getText());
        cmbConsignmentNoteLevel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // the contact person is only selectable on level 1
                cmbConsignmentContactPerson.setEnabled(cmbConsignmentNoteLevel.getSelectedOption()==1);
                if (cmbConsignmentNoteLevel.getSelectedOption()!=1) {
                    // cmbConsignmentContactPerson and cbConsignmentNoteToEmail are created further
                    // down in this method. The listener is only safe because it runs after the
                    // method has finished.
                    cmbConsignmentContactPerson.setSelectedNullItem();
                    cmbConsignmentContactPerson.setEnabled(false);
                    cbConsignmentNoteToEmail.setSelected(false);
                    cbConsignmentNoteToEmail.setEnabled(false);
                }
            }
        });
        
        titleConsignmentNote = new JABSFaddingLabel();
        titleConsignmentNote.setText(res.getString("titleConsignmentNote"));
                
        lblLevel = new JLabel();
        lblLevel.setText(res.getString("lblLevel"));
        
        btnNonBusinessDays = new JButton();
        btnNonBusinessDays.setText(res.getString("btnNonBusinessDays_Text"));
        btnNonBusinessDays.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    actionNonBusinessDays();
                }
            }
        );
        
        btnDeliveryPoints = new JABSButton();
        btnDeliveryPoints.setText(res.getString("btnDeliveryPoints_Text"));
        btnDeliveryPoints.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    actionDeliveryPoints();
                }
            }
        );
        btnDeliveryEfficiencyCheck = new JABSButton();
        btnDeliveryEfficiencyCheck.setText(res.getString("btnDeliveryEfficiencyCheck_Text"));
        btnDeliveryEfficiencyCheck.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    actionDeliveryEfficiencyCheck();
                }
            }
        );
        
        // delivery address
        deliveryAddressPanel = new GenericAddressPanel(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry());
            // The zip code is saved when the field gains focus, so fillDefaultPostalInfo can
            // compare it with the new value when focus is lost.
            deliveryAddressPanel.txtZipCode.addFocusListener(new FocusAdapter(){
                public void focusGained(FocusEvent e) {
                    saveLastZipcode=deliveryAddressPanel.txtZipCode.getText();
                }
                public void focusLost(FocusEvent e) {
                    fillDefaultPostalInfo(deliveryAddressPanel, saveLastZipcode);
                }
            });
        
        titleDeliveryAt = new JABSFaddingLabel();
        titleDeliveryAt.setText(res.getString("titleDeliveryAt_Text"));
        
        titleDeliveryDocuments = new JABSFaddingLabel();
        titleDeliveryDocuments.setText(res.getString("titleDeliveryDocuments_Text"));
        
        titleDeliveryOn = new JABSFaddingLabel();
        titleDeliveryOn.setText(res.getString("titleDeliveryOn_Text"));        
        
        titleDeliveryDeviations = new JABSFaddingLabel();
        titleDeliveryDeviations.setText(res.getString("titleDeliverySettings_Text"));   
        
        lblCorrection = new JLabel();
        lblCorrection.setText(res.getString("lblCorrection_Text"));
        
        cbShortages = new JABSCheckBox();
        cbShortages.setText(res.getString("cbShortages_Text"));
        
        cbOverDeliveries = new JABSCheckBox();
        cbOverDeliveries.setText(res.getString("cbOverDeliveries_Text"));
        
	cbPasserByCustomer = new JABSCheckBox();
	cbPasserByCustomer.setText(res.getString("cbPasserByCustomer"));
        
        cbSignatureRequired = new JABSCheckBox();
        cbSignatureRequired.setText(res.getString("cbSignatureRequired"));
        
        cbOnSiteSoilScan = new JABSCheckBox();
        cbOnSiteSoilScan.setText(res.getString("cbOnSiteSoilScan"));
        
        // Starts as an empty list. If the server call fails, days stays empty, and the day lookups
        // below fall back to the resource texts.
        days = new ArrayList();
        try {
            days = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, Day.class);
        	// settingDeliveryDays is read in the same try block as days. If genericGetAll throws,
        	// this setting is not read at all, so the per-day field arrays below are not built.
        	settingDeliveryDays  = ProxyAppServer.getInstance().getBooleanSettingValue ("DELIVERYDAYS_US");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
              
        // Every change to the scheme table recalculates the visit frequency and refreshes the
        // per-stop table from customer. The per-stop table is assigned after this one, so a change
        // event fired before that assignment would hit a null field.
        deliverySchemesTable = new CustomerDeliverySchemeTable(this) {
            public void tableChanged(TableModelEvent e) {
                super.tableChanged(e);
                calculateVisitFrequency();
                deliverySchemesPerStopTable.setDeliverySchemesChange(true);
                deliverySchemesPerStopTable.populate(customer);
            }
            
            // The table uses the same day list that was loaded above.
            protected ArrayList getAllDays() {
                return days;
            }
        };
        deliverySchemesTable.setPreferredSize(new Dimension(300, 200));
        
        deliverySchemesPerStopTable = new DeliverySchemesPerStopTable(this, true, true);
        lblVisitOn = new javax.swing.JLabel();
        lblVisitOn.setText(res.getString("lblVisitOn_Text"));
        cbDeliveryDays = new JABSCheckBox[7];
        // Seven checkboxes, indexed 0 to 6 in the order of the day list. The fallback resource
        // keys run lblDay1 to lblDay7.
        for(int i=0; i<7; i++){
            cbDeliveryDays[i] = new JABSCheckBox();
            try {            		
            	// Only a NullPointerException falls back to the resource text, for example a day
            	// with no code in the current language. A day list with fewer than seven entries
            	// throws IndexOutOfBoundsException instead, and that exception is not caught here.
            	cbDeliveryDays[i].setText(((Day)days.get(i)).getCode(ABSSettings.getCurrentLanguage()).getDescription());
   			} catch (NullPointerException e) {
   				cbDeliveryDays[i].setText(res.getString("lblDay"+(i+1)));
   			}
        }
        
        lblPriority = new javax.swing.JLabel();
        lblPriority.setText(res.getString("lblPriority_Text"));
        
        txtPriority = new JABSRedisplayField();
        txtPriority.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
            
        // lblDeliveryDay, lblDeliveryDayEvery, txtDeliveryDay and groupDeliveryDay are created
        // only when the DELIVERYDAYS_US setting is on. Otherwise they are left unassigned by this
        // method, so any code using them must check the same setting.
        if(settingDeliveryDays){
        
        lblDeliveryDay = new JLabel[7];
         
        for(int i =0; i < 7; i++){
        	lblDeliveryDay[i] = new JLabel();
         	lblDeliveryDay[i].setPreferredSize(new java.awt.Dimension(20, 19));
        }
        
        for(int i =0; i < 7; i++){
        	try {	 
           		lblDeliveryDay[i].setText(((Day)days.get(i)).getCode(ABSSettings.getCurrentLanguage()).getDescription());	
      		} catch (NullPointerException e) {
      			lblDeliveryDay[i].setText(res.getString("lblDay"+(i+1)));
        	}
        }
        
        lblDeliveryDayEvery = new JLabel[7];
        
        for(int i =0; i < 7; i++){
        	lblDeliveryDayEvery[i] = new JLabel();
        	lblDeliveryDayEvery[i].setPreferredSize(new java.awt.Dimension(20, 19));
        }
        for(int i =0; i < 7; i++){
        	try {	            		
        		lblDeliveryDayEvery[i].setText(((Day)days.get(i)).getCode(ABSSettings.getCurrentLanguage()).getDescription());	            		
    			} catch (NullPointerException e) {
    				lblDeliveryDayEvery[i].setText(res.getString("lblDay"+(i+1)));
        		}
        	}
        
        txtDeliveryDay = new JABSStringTextField[7];
            
        for(int i =0; i < 7; i++){
        	txtDeliveryDay[i] = initDeliveryTextField();
        }
        
        // The group is built from all seven delivery day fields, so the fields must already exist
        // at this point.
        groupDeliveryDay = new JCustomerInner.GroupComponents(this, txtDeliveryDay);
      }
        
        lblVisitEvery1 = new JLabel();
        lblVisitEvery1.setText(res.getString("lblVisitEvery1_Text"));
        
        // One visit frequency field for each weekday.
        txtVisitFreq = new JABSRedisplayField[7];
        for (int i = 0; i < 7; i++) {
        	txtVisitFreq[i] = new JABSRedisplayField();
        	txtVisitFreq[i].setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
        }
        
        lblVisitEvery2 = new JLabel();
        // This deliberately uses the same resource key as lblVisitEvery1, so both labels show the
        // same text. lblWeeks2 shares its key with lblWeeks1 in the same way.
        lblVisitEvery2.setText(res.getString("lblVisitEvery1_Text"));
                
        txtVisitEvery = new JABSRedisplayField();
        txtVisitEvery.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
        
        lblWeeks1 = new JLabel();
        lblWeeks1.setText(res.getString("lblWeeks1_Text"));
        
        lblWeeks2 = new JLabel();
        lblWeeks2.setText(res.getString("lblWeeks1_Text"));
        
        lblVisitMask = new javax.swing.JLabel();
        lblVisitMask.setText(res.getString("lblVisitMask_Text"));
        
        // The visit mask is shown as four separate fields.
        txtVisitMask = new JABSRedisplayField[4];
        for (int i=0; i<4; i++) {
            txtVisitMask[i] = new JABSRedisplayField();
            txtVisitMask[i].setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
        }
        
        lblPhasedDeliverySN = new JLabel(res.getString("lblPhasedDeliverySN"));
        
        cmbPhasedDeliverySN  = (new PhasedDeliverySNComboBoxModel()).createComboBox();
        
        lblPhasedDeliverySN.setLabelFor(cmbPhasedDeliverySN);
        
        titleDeliveryPoints = new JABSFaddingLabel();
        titleDeliveryPoints.setText(res.getString("titleDeliveryPoints_Text"));
                
        btnRouteDescription = new JABSButton();
        btnRouteDescription.setText(res.getString("btnRouteDescription_Text"));
        btnRouteDescription.addActionListener (
            new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    actionRouteDescription();
                }
            }
        );
        
        lblBundles = new javax.swing.JLabel();
        lblBundles.setText(res.getString("lblBundles"));
        
        cbUsesBundles = new JABSCheckBox();
        cbUsesBundles.setText(res.getString("cbUsesBundles_Text"));
        
        cbBulkDelivery = new JABSCheckBox();
        cbBulkDelivery.setText(res.getString("cbBulkDelivery"));
        cbBulkDelivery.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The bulk delivery change action runs only when the box is unchecked. Checking
                // the box triggers no action.
                if (!cbBulkDelivery.isSelected())
                	actionBulkDeliveryChange();
            }
        });
        
        // cbAllocationMethod exists only when hasBudgetControlReallocate is set. Code that uses it
        // must apply the same check.
        if (hasBudgetControlReallocate) {
        	cbAllocationMethod = new JABSCheckBox();
        	cbAllocationMethod.setText(res.getString("cbAllocationMethod_Text"));
        }
        
        cbPrintPackingNoteForBulk = new JABSCheckBox();
        cbPrintPackingNoteForBulk.setText(res.getString("cbDelNoteForBulkPutupItems"));
        cbPrintPackingNoteForBulk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				actionDelNoteForBulkPutUpItems();
			}
		});
        
        lblCopies = new JLabel();
        lblCopies.setText(res.getString("lblCopies"));
        
        sfCopies = new JABSSpinField();
        // The number of copies is limited to 0 through 9 and cannot be left empty.
        sfCopies.setMinMaxValues(0, 9);
        sfCopies.setNotNull(true);
        sfCopies.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        sfCopies.getAccessibleContext().setAccessibleName(lblCopies.getText());
        
        cbDeliveryNotePrices = new JABSCheckBox();
        cbDeliveryNotePrices.setText(res.getString("cbDeliveryNotePrices"));
        lblConsignmentContactPerson = new JLabel();
        lblConsignmentContactPerson.setText(res.getString("lblConsignmentContactPerson"));
        cmbConsignmentContactPerson = ContactPersonComboBox.createComboBox();
        cmbConsignmentContactPerson.setOptimiseCombo(false);        
        cmbConsignmentContactPerson.setHighlightUnavailableObject(true);
        cmbConsignmentContactPerson.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cmbConsignmentContactPerson.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // E-mailing the consignment note is possible only when a contact person is
                // selected. Clearing the contact person also unticks the e-mail box.
                cbConsignmentNoteToEmail.setEnabled(cmbConsignmentContactPerson.getSelectedItem()!=null);
                if (cmbConsignmentContactPerson.getSelectedItem()==null) {
                    cbConsignmentNoteToEmail.setSelected(false);
                    cbConsignmentNoteToEmail.setEnabled(false);
                }
            }
        });
        
        lblConsignmentContactPerson.setLabelFor(cmbConsignmentContactPerson);
        cbConsignmentNoteToEmail = new JABSCheckBox();
        cbConsignmentNoteToEmail.setText(res.getString("cbConsignmentNoteToEmail"));
        
        // The delivery term combo and its label are created only for TRADE. Without TRADE they are
        // not assigned by this method.
        if (useTRADE) {
            cmbDeliveryTerm = DeliveryTermComboBox.createEmptyComboBox(true);
        	cmbDeliveryTerm.setHighlightUnavailableObject(true);
        	cmbDeliveryTerm.setAutoSelectFirstRow(false);
        	
        	lblDeliveryTerm = new JLabel();
        	lblDeliveryTerm.setText(res.getString("lblDeliveryTerm"));
        	lblDeliveryTerm.setLabelFor(cmbDeliveryTerm);
        }
    }

    
    /**
     * When the first value is zero, the first-day grade is disabled and cleared. Any other value
     * enables the grade, following sfFirst's enabled state, and sets qualityGradePriority1 if no
     * grade is selected yet. A NullPointerException, for example from components that are not
     * built yet, is swallowed, leaving the grade as it was.
     */
    void sfFirstValueChanged(int newValue) {
 	   try {
 		   if (newValue==0) {
 			   cmbFirstDayGrade.setEnabled(false);
 			   cmbFirstDayGrade.setSelectedItem(null);
 		   }
 		   else {
 			   cmbFirstDayGrade.setEnabled(sfFirst.isEnabled());
 			   if(cmbFirstDayGrade.getSelectedItem() == null) 
 				   
 			   cmbFirstDayGrade.setSelectedItem(qualityGradePriority1); 
 		   }
 		   
 	   }
 	   catch (NullPointerException npe) {}
    }

    /**
     * Method to initialize garments tab components.
     *
     */
    protected void initializeTabGarments() {
        // Creates every garments-tab control, wires its listeners and sets its captions from res.
        // It runs once per form build. Fields read here, such as settingDeliveryDays, days,
        // comboFixedInfo and the module flags, must already be filled, because the conditional
        // controls are decided from them now.
        lblVisitOnGarments = new JLabel();
        lblVisitOnGarments.setText(res.getString("lblVisitOn_Text"));
        // There is one input field per weekday, indexes 0..6. The same index selects the day label
        // and the entry in days. The loop variable k is never read.
        garmentDeliveryDaysInputFields = new JCustomerBasic.DeliveryDayInputField[7];
        Component[] v = new Component[7];
        for (int i = 0; i < 7; i++) {
            int k = i;
            garmentDeliveryDaysInputFields[i] = new DeliveryDayInputFieldGarments(this,
                    settingDeliveryDays, i);
            v[i] = garmentDeliveryDaysInputFields[i].getComponent();
        }
        // Day captions exist only when delivery days are set per customer. Without that setting,
        // lblDeliveryDay is never created.
        if (settingDeliveryDays) {
            lblDeliveryDay = new JLabel[7];

            for (int i = 0; i < 7; i++) {
                lblDeliveryDay[i] = new JLabel();
                lblDeliveryDay[i].setPreferredSize(new Dimension(20, 19));
            }

            for (int i = 0; i < 7; i++) {
                try {
                    // A missing Day, a missing code for the current language or a null description
                    // throws NullPointerException. The caption then falls back to the bundle key
                    // lblDay1..lblDay7. For example, i = 2 gives "lblDay3".
                    lblDeliveryDay[i].setText(((Day) days.get(i)).getCode(ABSSettings.getCurrentLanguage()).getDescription());
                } catch (NullPointerException e) {
                    lblDeliveryDay[i].setText(res.getString("lblDay" + (i + 1)));
                }
            }
        }
        // The seven day components become a group so they can be handled as one set. The array v
        // must be fully filled before this call.
        groupDeliveryDayGarments = new JCustomerInner.GroupComponents(this, v);

        titleServices = new JABSFaddingLabel();
        titleServices.setText(res.getString("titleServices_Text"));

        lblDistributionDelivery = new JLabel();
        lblDistributionDelivery.setText(res.getString("lblDistributionDelivery_Text"));

        cbLockerManagement = new JABSCheckBox();
        cbLockerManagement.setText(res.getString("cbLockerManagement_Text"));
        cbLockerManagement.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cbLockerManagement.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionLockerManagement();
                }
            });

        cbUseGarmentDispenser = new JABSCheckBox();
        cbUseGarmentDispenser.setText(res.getString("cbUseGarmentDispenser_Text"));
        cbUseGarmentDispenser.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        cbCodeUniquely = new JABSCheckBox();
        cbCodeUniquely.setText(res.getString("cbCodeUniquely_Text"));
        cbCodeUniquely.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionCodeUniquely();
                }
            });

        // Reset first, so that a failed module lookup leaves the flag false. The form still
        // builds; the exception is only reported.
        useExtendedCodeUniqueCog = false;
        try {
            useExtendedCodeUniqueCog = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTENDEDCODEUNIQUECOG");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // This checkbox exists only when the plant has the extended code-unique module. Everywhere
        // else cbCogAllowedOnlyPlpc stays null.
        if (useExtendedCodeUniqueCog) {
            cbCogAllowedOnlyPlpc = new JABSCheckBox();
            cbCogAllowedOnlyPlpc.setText(res.getString("cbCogAllowedOnlyPlpc"));
        }


        cbPreWashForGarments = new JABSCheckBox();
        cbPreWashForGarments.setText(res.getString("cbAllowPreWash"));
        cbPreWashForGarments.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionPrewashForGarments();
                }
            });

        cbSwingSuitDelivery = new JABSCheckBox();
        cbSwingSuitDelivery.setText(res.getString("cbSwingSuitDelivery_Text"));
        cbSwingSuitDelivery.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        lblServiceTeam = new JLabel();
        lblServiceTeam.setText(res.getString("lblServiceTeam_Text"));

        cmbServiceTeam = ServiceTeamComboBox.createComboBox(false);
        cmbServiceTeam.setName(res.getString("lblServiceTeam_Text"));
        cmbServiceTeam.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblServiceTeam.setLabelFor(cmbServiceTeam);

        lblReturnGarments = new JLabel();
        lblReturnGarments.setText(res.getString("lblReturnGarments_Text"));
        cmbReturnGarments = new JCustomerInner.ReturnLinenRBBtnGroup().createComboBox();
        cmbReturnGarments.setName(res.getString("lblReturnGarments_Text"));
        cmbReturnGarments.setNotNull(true);
        cmbReturnGarments.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblReturnGarments.setLabelFor(cmbReturnGarments);

        lblOutScanSort = new JLabel();
        lblOutScanSort.setText(res.getString("lblOutScanSort_Text"));
        cmbOutScanSort = new JCustomerInner.OutScanSortComboModel().createComboBox();
        cmbOutScanSort.setNotNull(true);
        cmbOutScanSort.setName(res.getString("lblOutScanSort_Text"));
        cmbOutScanSort.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbOutScanSort.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionOutScanSortSelected();
                }
            });
        lblOutScanSort.setLabelFor(cmbOutScanSort);

        lblPhasedDeliveryWO = new JLabel(res.getString("lblPhasedDeliveryWO"));
        cmbPhasedDeliveryWO = new PhasedDeliveryWOComboBoxModel().createComboBox();
        cmbPhasedDeliveryWO.setName(res.getString("lblPhasedDeliveryWO"));
        lblPhasedDeliveryWO.setLabelFor(cmbPhasedDeliveryWO);

        titleDeliveryNoteSettings = new JABSFaddingLabel();
        titleDeliveryNoteSettings.setText(res.getString("titleDeliveryNoteSettings_Text"));

        lblQuantitiesPer = new JLabel();
        lblQuantitiesPer.setText(res.getString("lblQuantitiesPer"));
        rbQuantitiesPer = new JCustomerInner.ShowQuantitiesOnDeliveryNoteRBBtnGroup().createABSRBBtnGroup();

        lblShowIDCodes = new JLabel();
        lblShowIDCodes.setText(res.getString("lblShowIDCodes"));
        cbOutscannedItems = new JABSCheckBox();
        cbOutscannedItems.setText(res.getString("cbOutscannedItems_Text"));
        cbItemsDeliveredFromStock = new JABSCheckBox();
        cbItemsDeliveredFromStock.setText(res.getString("cbItemsDeliveredFromStock_Text"));
        cbItemsReturnedToStock = new JABSCheckBox();
        cbItemsReturnedToStock.setText(res.getString("cbItemsReturnedToStock_Text"));
        lblDeliveryNotePrinting = new JLabel();
        lblDeliveryNotePrinting.setText(res.getString("lblDeliveryNotePrinting_Text"));
        cbSuppressPrintingDelNotesBatch = new JABSCheckBox();
        cbSuppressPrintingDelNotesBatch.setText(res.getString("cbSuppressPrintingDelNotesBatch_Text"));

        // The locker main customer fields are built only when locker sharing is switched on, that
        // is, when the setting equals 1. For any other value they stay null.
        if (ssALLOWCUSTLOCKERSHARING == 1) {
            titleLockerMainCustomer = new JABSFaddingLabel();
            titleLockerMainCustomer.setText(res.getString("titleLockerMain"));

            lblLockerMainCustomer = new JLabel();
            lblLockerMainCustomer.setText(res.getString("lblLockerCustomerType"));

            txtLockerMainCustomer = new LockerMainCustomerField(this);
            txtLockerMainCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            lblLockerMainCustomer.setLabelFor(txtLockerMainCustomer);
        }
        cbAllowAutomaticSales = new JABSCheckBox();
        cbAllowAutomaticSales.setText(res.getString("cbAllowAutomaticSales_Text"));

        cbChargeWashFirstIssue = new JABSCheckBox();
        cbChargeWashFirstIssue.setText(res.getString("cbChargeWashFirstIssue_Text2"));
        cbChargeResidualValue = new JABSCheckBox();
        cbChargeResidualValue.setText(res.getString("cbCharge_Residual_Value"));

        titleLabelsEmblems = new JABSFaddingLabel();
        titleLabelsEmblems.setText(res.getString("titleLabelsEmblems_Text"));

        lblCustNameOnLabel = new JLabel();
        lblCustNameOnLabel.setText(res.getString("lblCustNameOnLabel_Text"));
        txtCustNameOnLabel = new JABSStringTextField();
        txtCustNameOnLabel.setNoOfChars(30);
        txtCustNameOnLabel.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblCustNameOnLabel.setLabelFor(txtCustNameOnLabel);

        // Every kind of edit to the label name, including insert, remove and attribute change,
        // calls the same handler with true. This keeps the dependent state in step while the user
        // types.
        txtCustNameOnLabel.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent e) {
                    corelateCustomerNameOnLabel(true);
                }

                public void removeUpdate(DocumentEvent e) {
                    corelateCustomerNameOnLabel(true);
                }

                public void changedUpdate(DocumentEvent e) {
                    corelateCustomerNameOnLabel(true);
                }
            });

        // Entry 11 of the fixed combo info is a map of layout lists. Key 1 feeds the code label
        // combo and key 2 feeds the name label combo. If the map is missing, both combos get null
        // model data instead of failing.
        HashMap labelLayoutMap = (HashMap) comboFixedInfo.get(11);

        lblCodeLabelLayout = new JLabel();
        lblCodeLabelLayout.setText(res.getString("lblCodeTapeLayout_Text"));
        cmbCodeLabelLayout = LabelLayoutComboBox.createComboBox();

        cmbCodeLabelLayout.setModelData(labelLayoutMap == null ? null :
                (ArrayList) labelLayoutMap.get(Integer.valueOf(1)));
        lblCodeLabelLayout.setLabelFor(cmbCodeLabelLayout);
        cmbCodeLabelLayout.setNotNull(true);
        cmbCodeLabelLayout.setName(res.getString("lblCodeTapeLayout_Text"));
        cmbCodeLabelLayout.setPreferredSize(new Dimension(220, 19));
        cmbCodeLabelLayout.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Changing the code layout reloads its price for the selected layout and
                    // currency. txtCodeLabelLayoutPrice is created further down, but this listener
                    // only runs later, so that is fine.
                    txtCodeLabelLayoutPrice.refreshSpecificCustomer((LabelLayout) cmbCodeLabelLayout.getSelectedItem(),
                            (Currency) cmbCurrency.getSelectedItem());
                }
            });

        // The name tape is optional. Ticking it enables the layout combo and price field, but only
        // as far as the checkbox itself is enabled. It also picks the default layout when none is
        // chosen, before the price is fetched. Unticking clears the layout and disables both
        // controls.
        cbNameTapeLayout = new JABSCheckBox();
        cbNameTapeLayout.setText(res.getString("cbNameTapeLayout_Text"));
        cbNameTapeLayout.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (cbNameTapeLayout.isSelected()) {
                        cmbNameLabelLayout.setEnabled(cbNameTapeLayout.isEnabled());
                        txtNameLabelLayoutPrice.setEnabled(cbNameTapeLayout.isEnabled());
                        if (cmbNameLabelLayout.getSelectedItem() == null) {
                            cmbNameLabelLayout.setDefaultLabelLayout();
                        }
                        txtNameLabelLayoutPrice.refreshSpecificCustomer((LabelLayout) cmbNameLabelLayout.getSelectedItem(),
                                (Currency) cmbCurrency.getSelectedItem());
                    } else {
                        cmbNameLabelLayout.setEnabled(false);
                        cmbNameLabelLayout.setSelectedItem(null);
                        txtNameLabelLayoutPrice.setEnabled(false);
                    }
                }
            });

        // This repeats the caption set a few lines above and has no effect.
        cbNameTapeLayout.setText(res.getString("cbNameTapeLayout_Text"));

        cmbNameLabelLayout = LabelLayoutComboBox.createComboBox();
        cmbNameLabelLayout.setModelData(labelLayoutMap == null ? null :
                (ArrayList) labelLayoutMap.get(Integer.valueOf(2)));

        cmbNameLabelLayout.setPreferredSize(new Dimension(220, 19));
        cmbNameLabelLayout.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    txtNameLabelLayoutPrice.refreshSpecificCustomer((LabelLayout) cmbNameLabelLayout.getSelectedItem(),
                            (Currency) cmbCurrency.getSelectedItem());
                }
            });

        lblDefaultLayouts = new JLabel();
        lblDefaultLayouts.setText(res.getString("lblDefault_Layouts"));
        cmbNameLabelLayout.setName(res.getString("lblDefault_Layouts"));

        lblPrice = new JLabel();
        lblPrice.setText(res.getString("lblPrice"));

        lblCodeLabelPrice = new JLabel();
        lblCodeLabelPrice.setText(res.getString("lblCodeLabelPrice"));
        // The code label, name label, restocking, stock charge and locker price fields all open a
        // price table with no key binding on the delete button. The prep charge field differs: it
        // binds Delete.
        txtCodeLabelLayoutPrice = new JABSPriceField(this) {
                @Override
                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }
            };
        txtCodeLabelLayoutPrice.setOptimizePriceField(true);
        txtCodeLabelLayoutPrice.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtCodeLabelLayoutPrice.setPriceType("CUSTOMERCODELABELLAYOUTPRICE");

        lblNameLabelPrice = new JLabel();
        lblNameLabelPrice.setText(res.getString("lblNameLabelPrice"));
        txtNameLabelLayoutPrice = new JABSPriceField(this) {
                @Override
                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }
            };
        txtNameLabelLayoutPrice.setOptimizePriceField(true);
        txtNameLabelLayoutPrice.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtNameLabelLayoutPrice.setPriceType("CUSTOMERNAMELABELLAYOUTPRICE");

        cbGeneralPrepCharge = new JABSCheckBox();
        cbGeneralPrepCharge.setText(res.getString("lblGeneral_Prep_Charge"));
        cbGeneralPrepCharge.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionPrepStockCharges();
                }
            });

        txtPrepChargePrice = new JABSPriceField(this) {
                @Override

                public JABSPriceTable createDialog() {
                    // This builds the prep charge price table in a separate frame of 620x180. Its
                    // delete action is bound to the Delete key on release, which the plain price
                    // dialogs do not do.
                    myFrame = createDummyFrame();
                    dialog = new PricePrepChargeTable(parentDataEntryForm, this) {
                            @Override
                            protected void createActionsAndButtons() {
                                super.createActionsAndButtons();
                                actionDelete = new JABSTablePanel.DeleteAction(this);
                                btnDelete = new JABSDeleteButton(true);
                                linkActionToButton(actionDelete, btnDelete,
                                        KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
                            }
                        };
                    JPanel panel = new JPanel(new BorderLayout());
                    panel.add(dialog, BorderLayout.CENTER);
                    myFrame.getContentPane().add(panel);

                    panel.setPreferredSize(new Dimension(620, 180));
                    myFrame.pack();
                    centerDialog(myFrame);
                    myFrame.setVisible(true);
                    myFrame = myFrame;

                    dialog.setVisible(true);

                    // When the search button loses focus, focus goes back to the dialog so
                    // keyboard use stays inside the table. The null check covers a dialog that has
                    // since been discarded.
                    btnStartSearch.addFocusListener(new FocusAdapter() {
                            @Override
							public void focusLost(FocusEvent e) {
                                if (dialog != null) {
                                    dialog.requestFocus();
                                }
                            }
                        });
                    return dialog;
                }

                @Override
				protected ArrayList getAllDefinedPrices() {
                    // Prices are loaded only for a customer that is saved and has an ID of 1 or
                    // more. A new customer, or one with no parent form, gets null, meaning no
                    // defined prices.
                    if (parentDataEntryForm != null && getParentPO() != null && getParentPO().getID() >= 1) {
                        return super.getAllDefinedPrices();
                    }
                    return null;
                }

                // Both parameters are ignored except for currentPrice. The full list is always
                // reloaded through getAllDefinedPrices, so the saved-customer rule above applies
                // here too.
                public void refresh(IPOPrice currentPrice, ArrayList prices) {
                    setPersistentObject(currentPrice);
                    setAllPrices(getAllDefinedPrices());
                }
            };
        txtPrepChargePrice.setOptimizePriceField(true);
        txtPrepChargePrice.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtPrepChargePrice.setPriceType("CUSTOMERPREPCHARGE");
        txtPrepChargePrice.getAccessibleContext().setAccessibleName(cbGeneralPrepCharge.getText());
        txtPrepChargePrice.setName("txtPrepChargePrice");

        btnTemporaryRentStop = new JABSButton();
        btnTemporaryRentStop.setText(res.getString("btnTemporaryRentStop"));
        btnTemporaryRentStop.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionTemporaryRentStop();
                }
            });

        lblEmblemSpecification = new JLabel();
        lblEmblemSpecification.setText(res.getString("lblEmblemSpecification"));

        cmbEmblemSpecification = new JCustomerInner.EmblemSpecificationComboModel().createComboBox();
        cmbEmblemSpecification.setName(lblEmblemSpecification.getText());
        cmbEmblemSpecification.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbEmblemSpecification.setNotNull(true);
        lblEmblemSpecification.setLabelFor(cmbEmblemSpecification);

        btnEmblemTemplates = new JABSButton();

        btnEmblemTemplates.setText(res.getString("btnEmblem"));
        btnEmblemTemplates.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        btnEmblemTemplates.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionEmblemTemplates();
                }
            });

        titlePrepCharges = new JABSFaddingLabel();
        titlePrepCharges.setText(res.getString("titlePrepChargesEmblems"));

        titleCharges = new JABSFaddingLabel();
        titleCharges.setText(res.getString("titleGarmentCharges_Text"));

        cbChargeRepairs = new JABSCheckBox();
        cbChargeRepairs.setText(res.getString("lblCharge"));
        cbChargeRepairs.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionChargeRepairsSelected();
                }
            });

        // Repairs on rented garments and on customer-owned garments share one handler. That
        // handler must read both checkboxes. The same holds for cbAllow and cbAllowCOG.
        cbChargeRepairsCOG = new JABSCheckBox();
        cbChargeRepairsCOG.setText(res.getString("lblCharge"));
        cbChargeRepairsCOG.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionChargeRepairsSelected();
                }
            });

        cbAllow = new JABSCheckBox();
        cbAllow.setText(res.getString("lblAllow"));
        cbAllow.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionAllowSelected();
                }
            });

        cbAllowCOG = new JABSCheckBox();
        cbAllowCOG.setText(res.getString("lblAllow"));
        cbAllowCOG.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionAllowSelected();
                }
            });

        lblChargeRepairs = new JLabel();
        lblChargeRepairs.setText(res.getString("lblRepairRented"));

        lblChargeRepairsCOG = new JLabel();
        lblChargeRepairsCOG.setText(res.getString("lblRepairCOG"));

        lblChargeRepairs.setLabelFor(cbChargeRepairs);

        // The variable services controls exist only with that module. Only the allow box has a
        // listener; the charge box has none.
        if (hasVariableServices) {
            cbChargeVariableServices = new JABSCheckBox();
            cbChargeVariableServices.setText(res.getString("lblCharge"));
            cbAllowVariable = new JABSCheckBox();
            cbAllowVariable.setText(res.getString("lblAllow"));
            cbAllowVariable.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        actionAllowSelectedVariable();
                    }
                });
            lblVariableServices = new JLabel();
            lblVariableServices.setText(res.getString("lblVariableServices"));

            lblVariableServices.setLabelFor(cbChargeVariableServices);
        }

        // The repair specification shown on invoices is offered only when useFakt is on.
        if (useFakt) {
            lblRepairSpecifOnInvoice = new JLabel();
            lblRepairSpecifOnInvoice.setText(res.getString("lblRepairSpecifOnInvoice"));
            cmbRepairSpecifOnInvoice = new RepairSpecifOnInvoiceComboModel().createComboBox();
            cmbRepairSpecifOnInvoice.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
            lblRepairSpecifOnInvoice.setLabelFor(cmbRepairSpecifOnInvoice);
        }

        lblRentSpecification = new JLabel();
        lblRentSpecification.setText(res.getString("lblRentSpecification_Text"));
        cmbRentSpecification = new JCustomerInner.RentSpecificationComboModel().createComboBox();
        cmbRentSpecification.setName(lblRentSpecification.getText());
        cmbRentSpecification.setSortingAllowed(false);
        cmbRentSpecification.setNotNull(true);
        cmbRentSpecification.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblRentSpecification.setLabelFor(cmbRentSpecification);
        // A cleared selection is passed on as option 0. The refresh therefore always gets a
        // number, never a null.
        cmbRentSpecification.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (cmbRentSpecification.getSelectedItem() != null) {
                        refreshByRentSpecification(cmbRentSpecification.getSelectedOption());
                    } else {
                        refreshByRentSpecification(0);
                    }
                }
            });

        lblNoPrepChargesFor = new JLabel();
        lblNoPrepChargesFor.setText(res.getString("lblNoPrepChargesFor_Text"));
        sfNoPrepChargesFor = new JABSSpinField();
        sfNoPrepChargesFor.setName(lblNoPrepChargesFor.getText());
        // Days without a prep charge are limited to 0..999. The field starts from the plant
        // setting.
        sfNoPrepChargesFor.setMinMaxValues(0, 999);
        sfNoPrepChargesFor.setDefaultIntValue(settingDaysNoPrepCharge);
        lblNoPrepChargesFor.setLabelFor(sfNoPrepChargesFor);
        lblDays = new JLabel();
        lblDays.setText(res.getString("lblDays_Text"));

        titleMinimumGrade = new JABSFaddingLabel();
        titleMinimumGrade.setText(res.getString("titleMinimumGrade_Text"));

        lblFirst = new JLabel();
        lblFirst.setText(res.getString("lblFirst_Text"));
        sfFirst = new JABSSpinField();
        sfFirst.setName(res.getString("lblFirst_Text"));
        // The listener reads the value from the event source, so it sees the spinner's new value.
        // The local variable shadows the field of the same name.
        sfFirst.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent param1) {
                    JABSSpinField sfFirst = (JABSSpinField) param1.getSource();
                    sfFirstValueChanged(sfFirst.getIntValue());
                }
            });
        sfFirst.setMinMaxValues(0, 999);
        lblFirst.setLabelFor(sfFirst);

        lblDays1 = new JLabel();
        lblDays1.setText(res.getString("lblDays1_Text"));

        JLabel helperLabel = new JLabel(res.getString("lblFirst_day_grade"));
        cmbFirstDayGrade = QualityGradeComboBox.createComboBox(true, false);
        cmbFirstDayGrade.setName(res.getString("lblFirst_day_grade"));
        // Entry 14 of the fixed combo info is the quality grade list. The three grade combos share
        // it: first day, first issue and afterwards. Only the first issue grade is required.
        cmbFirstDayGrade.setModelData((ArrayList) comboFixedInfo.get(14));
        cmbFirstDayGrade.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        helperLabel.setLabelFor(cmbFirstDayGrade);

        lblFirstIssue = new JLabel();
        lblFirstIssue.setText(res.getString("lblFirstIssue_Text"));
        cmbFirstIssueGrade = QualityGradeComboBox.createComboBox(true, false);
        cmbFirstIssueGrade.setName(lblFirstIssue.getText());
        cmbFirstIssueGrade.setModelData((ArrayList) comboFixedInfo.get(14));
        cmbFirstIssueGrade.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        cmbFirstIssueGrade.setNotNull(true);
        lblFirstIssue.setLabelFor(cmbFirstIssueGrade);

        lblAfterwards = new JLabel();
        lblAfterwards.setText(res.getString("lblAfterwards_Text"));
        cmbQualityGrade = QualityGradeComboBox.createComboBox(true, false);
        cmbQualityGrade.setName(lblAfterwards.getText());
        cmbQualityGrade.setModelData((ArrayList) comboFixedInfo.get(14));
        cmbQualityGrade.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        cmbQualityGrade.setNotNull(false);
        lblAfterwards.setLabelFor(cmbQualityGrade);

        // Garment insurance is hidden when image care is on. With easy care the caption changes,
        // but the field name always uses the insurance key.
        if (!hasImageCare) {
            lblGarmentInsurance = new JLabel();
            if (!hasEasyCare) {
                lblGarmentInsurance.setText(res.getString("lblInsurance_Text"));
            } else {
                lblGarmentInsurance.setText(res.getString("lblEasyCare_Text"));
            }
            cmbGarmentInsurance = (new CustomerInsuranceField(this));
            cmbGarmentInsurance.setNotNull(true);
            cmbGarmentInsurance.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            cmbGarmentInsurance.setName(res.getString("lblInsurance_Text"));
            lblGarmentInsurance.setLabelFor(cmbGarmentInsurance);
        }

        // The prep charge, restocking, stock charge and service cost checkboxes all call one
        // handler. It must update every one of their price fields together.
        cbRestockingPrice = new JABSCheckBox();
        cbRestockingPrice.setText(res.getString("lblRestocking_Fee"));
        cbRestockingPrice.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionPrepStockCharges();
                }
            });

        txtRestockingPrice = new JABSPriceField(this) {
                @Override

                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }
            };
        txtRestockingPrice.setOptimizePriceField(true);
        txtRestockingPrice.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtRestockingPrice.setPriceType("CUSTOMERRESTOCKINGFEEPRICE");
        txtRestockingPrice.getAccessibleContext().setAccessibleName(cbRestockingPrice.getText());

        cbStockChargePrice = new JABSCheckBox();
        cbStockChargePrice.setText(res.getString("lblStockCharge"));
        cbStockChargePrice.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionPrepStockCharges();
                }
            });

        txtStockChargePrice = new JABSPriceField(this) {
                @Override

                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }
            };
        txtStockChargePrice.setOptimizePriceField(true);
        txtStockChargePrice.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtStockChargePrice.setPriceType("CUSTOMERSTOCKCHARGEPRICE");
        txtStockChargePrice.getAccessibleContext().setAccessibleName(cbStockChargePrice.getText());

        if (hasServiceCosts) {
            cbChargeServiceCosts = new JABSCheckBox();
            cbChargeServiceCosts.setText(res.getString("lblServiceCosts"));
            cbChargeServiceCosts.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        actionPrepStockCharges();
                    }
                });

            // When service cost prices are defined, the tooltip becomes an HTML table with one row
            // per price. An X marks a customer-owned (COG) price, price type 1. Type 0 is listed
            // as LOG.
            txtCustomerServiceCostsPrice = new JABSPriceField(this) {
                    @Override
                    public JABSPriceTable createDialog() {
                        return super.createDialogWithNoLinkActionToButtonDelete(0);
                    }

                    @Override
                    public void refresh() {
                        super.refresh();
                        // With no prices at all, the tooltip is cleared and the text refreshed by
                        // super.refresh() is kept.
                        if (getAllPrices() == null) {
                            setToolTipText("");
                            return;
                        }
                        ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");
                        String priceList = res.getString("Price_List");
                        String cogOnly = res.getString("colCOGOnly");
                        String price = res.getString("Price1");
                        String priceListDesc = "";
                        String tooltipText = "<HTML><head><title></title>"
                                + "<style type=\"text/css\"><!-- td { font-size : 10pt;font-family : Arial;}//--></style>"
                                + "</head><body>   <table border=\"0\" width=\"100%\"><tr> <td>" +
                                priceList + "</td><td align=\"center\">" + cogOnly + "</td><td align=\"right\">" + price +
                                "</td></tr>";
                        Iterator it = getAllPrices().iterator();
                        String type = "";
                        // isMultiple turns true once both types appear. For example, types 1, 1, 0
                        // give "COG" first and then a mismatch on 0. Only in that case does the
                        // field show the "multiple" caption with the table as tooltip. Otherwise
                        // the single formatted value is shown and the tooltip is cleared.
                        boolean isMultiple = false;
                        StringBuilder builder = new StringBuilder("");
                        while (it.hasNext()) {
                            CustomerServiceCostsPrice poPrice = (CustomerServiceCostsPrice) it.next();
                            if (type.isEmpty()) {
                                type = poPrice.getPriceType() == 1 ? "COG" : "LOG";
                            }
                            if ((poPrice.getPriceType() == 1 && type.equals("LOG")) ||
                                    (poPrice.getPriceType() == 0 && type.equals("COG"))) {
                                isMultiple = true;
                            }
                            priceListDesc = res.getString("Customer_specific");
                            String strCOG = " ";
                            if (poPrice.getPriceType() == 1) {
                                strCOG = "X";
                            }
                            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{"<tr> <td>",
                                    priceListDesc, "</td><td align=\"center\">",
                                    strCOG, "</td><td align=\"right\">",
                                    priceField.getFormatter().format(poPrice.getPrice()),
                                    "</td></tr>"});
                        }
                        tooltipText += builder.toString() +
                                "</table></body></html>";
                        if (isMultiple) {
                            this.setToolTipText(tooltipText);
                            this.setText(res.getString("_multiple_1"));
                        } else {
                            this.setToolTipText("");
                            this.setText(priceField.getFormatter().format(priceField.getValue()));
                        }
                    }
                };
            txtCustomerServiceCostsPrice.setOptimizePriceField(true);
            // Service costs always show exactly 2 decimals. The other price fields keep the
            // formatter's default.
            txtCustomerServiceCostsPrice.setFractionDigits(2);
            txtCustomerServiceCostsPrice.setPreferredSize(new Dimension(100, 19));
            txtCustomerServiceCostsPrice.setPriceType("CUSTOMERSERVICECOSTSPRICE");
            txtCustomerServiceCostsPrice.getAccessibleContext().setAccessibleName(cbChargeServiceCosts.getText());
            txtCustomerServiceCostsPrice.setTitle(res.getString("titleServiceCosts"));
        }

        cbSeasonAutoflagAllowed = new JABSCheckBox();
        cbSeasonAutoflagAllowed.setText(res.getString("cbSeasonAutoflagAllowed"));

        // Reset first, as with the code-unique module, so that a failed lookup means the
        // rent-on-stock module is absent. Only the checkbox caption depends on this flag. The
        // action handler is the same in both cases.
        useRentOnStock = false;
        try {
            useRentOnStock = ProxyAppServer.getInstance().hasModule
                    (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RENTONSTOCK");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        cbDepositStockAllowed = new JABSCheckBox();
        if (useRentOnStock) {
            cbDepositStockAllowed.setText(res.getString("cbChargeRentOnStockAllowed"));
        } else {
            cbDepositStockAllowed.setText(res.getString("cbDepositStockAllowed"));
        }

        cbDepositStockAllowed.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionDepositStock();
                }
            });
        cbOutscanConfirmWearerChange = new JABSCheckBox();
        cbOutscanConfirmWearerChange.setText(res.getString("lblWearerChangeMessageOutscan"));


        cbShowReasonCodeOutscan = new JABSCheckBox();
        cbShowReasonCodeOutscan.setText(res.getString("lblShowReasonCodeOutscanStock"));

        cbInOutscanConfirmDept = new JABSCheckBox();
        cbInOutscanConfirmDept.setText(res.getString("lblInScanConfirmDept"));

        cbFlatRatedTypeCharge = new JABSCheckBox();
        cbFlatRatedTypeCharge.setText(res.getString("lblFlagRatedTypeCharge"));

        cbUseLockerObligated = new JABSCheckBox();
        cbUseLockerObligated.setText(res.getString("cbUseLockerObligated"));

        titleLockerServiceCharges = new JABSFaddingLabel();
        titleLockerServiceCharges.setText(res.getString("titleLockerServiceCharges"));

        cbChargeRent = new JABSCheckBox();
        cbChargeRent.setText(res.getString("cbChargeRent"));
        cbChargeRent.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionChargeRent();
                }
            });

        lblRentPrice = new JLabel();
        lblRentPrice.setText(res.getString("lblRentPrice"));

        txtRentPrice = new JABSPriceField(this) {
                @Override

                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }

                @Override
				public int getMode() {
                    return getLockerServicePriceMode();
                }
            };
        txtRentPrice.setOptimizePriceField(true);
        txtRentPrice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtRentPrice.setPriceType("CUSTOMERLOCKERRENTPRICE");

        rbChargeRent = new JCustomerInner.ChargeRentRBBtnGroup().createABSRBBtnGroup();
        // A property change on the rent charge group is handled by the shared listener. The
        // service group has no such listener.
        rbChargeRent.addPropertyChangeListener(new JCustomerBasic.ChargeRentListener());

        sfNrBankLockers = new JABSSpinField();
        // The number of bank lockers is limited to 0..9999.
        sfNrBankLockers.setMinMaxValues(0, 9999);
        sfNrBankLockers.setName("sfNrBankLockers");

        cbChargeService = new JABSCheckBox();
        cbChargeService.setText(res.getString("cbChargeService"));
        cbChargeService.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionChargeService();
                }
            });

        txtServicePrice = new JABSPriceField(this) {
                @Override

                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }

                @Override
				public int getMode() {
                    return getLockerServicePriceMode();
                }
            };
        txtServicePrice.setOptimizePriceField(true);
        txtServicePrice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtServicePrice.setPriceType("CUSTOMERLOCKERSERVICEPRICE");

        rbChargeService = new JCustomerInner.ChargeServiceRBBtnGroup().createABSRBBtnGroup();

        cbShowLockerOnRouteList = new JABSCheckBox();
        cbShowLockerOnRouteList.setText(res.getString("cbShowLockerOnRouteList"));

        cbChargeLossCharge = new JABSCheckBox();
        cbChargeLossCharge.setText(res.getString("cbChargeLossCharge"));
        cbDepreciationLossCharge = new JABSCheckBox();
        cbDepreciationLossCharge.setText(res.getString("cbDepreciationLossCharge"));
        // The department confirmation on scanning is hidden when department change confirmation is
        // set to 1 by default.
        cbInOutscanConfirmDept.setVisible(defConfirmDeptChangeScan != 1);

        if (hasGarmentBatchSort) {
            titleGarmentBatchSorting = new JABSFaddingLabel();
            titleGarmentBatchSorting.setText(res.getString("lblGarmentBatchSorting"));

            lblGarmentBatchSorting = new JLabel();
            lblGarmentBatchSorting.setText(res.getString("lblGarmentBatchSorting"));
            // The box delivery document option depends on the batch sorting choice. Each selection
            // calls checkBoxDeliveryDocument, so the checkbox must exist before the first event
            // fires.
            cmbGarmentBatchSorting = new JCustomerInner.GarmentBatchSortingComboModel().createComboBox(false);
            cmbGarmentBatchSorting.setNotNull(true);
            cmbGarmentBatchSorting.setName(res.getString("lblGarmentBatchSorting"));
            cmbGarmentBatchSorting.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            cmbGarmentBatchSorting.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        checkBoxDeliveryDocument();
                    }
                });
            lblGarmentBatchSorting.setLabelFor(cmbGarmentBatchSorting);

            cbBoxDeliveryDocument = new JABSCheckBox();
            cbBoxDeliveryDocument.setText(res.getString("lblBoxDeliveryDocument"));
        }

        // Rent based on return weeks is offered only while settlement is off. Each checkbox
        // enables its week spinner, limited to 0..999. Nothing disables the spinners at creation,
        // so the code that loads the customer data must set the starting state.
        if (hasRentBasedOnReturnWeeks && !settlementActive) {
            cbReturnRent = new JABSCheckBox();
            cbReturnRent.setText(res.getString("cbReturnRent"));
            cbReturnRent.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (cbReturnRent.isSelected()) {
                            sfReturnRentWeeks.setEnabled(true);
                        } else {
                            sfReturnRentWeeks.setEnabled(false);
                        }
                    }
                });

            sfReturnRentWeeks = new JABSSpinField();
            sfReturnRentWeeks.setMinMaxValues(0, 999);

            cbMinRent = new JABSCheckBox();
            cbMinRent.setText(res.getString("cbMinRent"));
            cbMinRent.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (cbMinRent.isSelected()) {
                            sfMinRentWeeks.setEnabled(true);
                        } else {
                            sfMinRentWeeks.setEnabled(false);
                        }
                    }
                });

            sfMinRentWeeks = new JABSSpinField();
            sfMinRentWeeks.setMinMaxValues(0, 999);
            sfMinRentWeeks.setName("sfMinRentWeeks");
        }

        if (hasResidualValueHistory) {
            cbChargeAmortizedUniqueItems = new JABSCheckBox();
            cbChargeAmortizedUniqueItems.setText(res.getString("cbChargeAmortizedUniqueItems"));
        }
    }

    /**
     * Builds the US billing tab: reads module and setting flags first, then creates every field,
     * then lays them out on northPanel, the statement and periodical sub-tabs and billingTab2.
     * Fields created only under a flag (cbPrintTaxOnAppendix, the credit card and loss-for-pool
     * fields) stay unset when the flag is off, so later code must check the same flag before using
     * them.
     */
    protected void initializeTabBillingUS() {
        // Unlike the later setting reads, this one has no try/catch, so a failure here aborts the
        // whole tab build.
        int creditSqueezeType = ProxyAppServer.getInstance().getIntegerSettingValue("CREDITSQUEEZETYPE");

        // Defaults to false, so a failed module lookup hides the three fax checkboxes instead of
        // showing them.
        boolean hasFaxLicense = false;
        try {
            hasFaxLicense = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FAXMODULE");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        // Reset to false before the lookup, so a failure leaves cbPrintTaxOnAppendix uncreated and
        // off the layout.
        hasCustomerCostSpec = false;
        try {
            hasCustomerCostSpec = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERCOSTSPEC");
        } catch (Exception ex) {
            // Logged only, with no message to the user, unlike the fax and loss-for-pool module
            // checks.
            ExceptionHandler.handleWithLogOnly(ex, "");
        }

        // useLossForPool is not reset before this call. On failure it keeps whatever value it
        // already had, and that value decides whether the loss-for-pool widgets are built and laid
        // out.
        try {
            useLossForPool = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // Every loss-for-pool setting below falls back to 0 or false on failure. A
        // lossForPoolMethod of 0 takes the non-2 branch later, so there is no day spinner.
        try {
            lossForPoolMethod = ProxyAppServer.getInstance().getIntegerSettingValue("LOSSFORPOOLMETHOD");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            lossForPoolMethod = 0;
        }

        try {
            lossForPoolTrigger = ProxyAppServer.getInstance().getIntegerSettingValue("LOSSFORPOOLTRIGGER");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            lossForPoolTrigger = 0;
        }

        try {
            isLossForPoolTriggerDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("LOSSFORPOOLTRIGGER");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            isLossForPoolTriggerDefault = false;
        }

        // Becomes the spinner's start value when lossForPoolMethod is 2. The spinner's range
        // starts at 1, so the 0 fallback falls below its minimum.
        try {
            chargeLossUniquePoolDays = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGELOSSUNIQUEPOOLDAYS");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            chargeLossUniquePoolDays = 0;
        }

        try {
            chargeLossForPoolItems = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGELOSSFORPOOLITEMS");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            chargeLossForPoolItems = 0;
        }

        try {
            isChargeLossForPoolItemsDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSFORPOOLITEMS");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            isChargeLossForPoolItemsDefault = false;
        }

        try {
            isChargeLossUniquePoolDaysDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSUNIQUEPOOLDAYS");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            isChargeLossUniquePoolDaysDefault = false;
        }

        //invoices

        titleInvoice = new JABSFaddingLabel();
        titleInvoice.setText(res.getString("titleInvoice_Text"));

        lblInvoiceFrequencyRB = new JLabel();
        lblInvoiceFrequencyRB.setText(res.getString("lblFrequency"));

        // The listener is attached right after creation, so the group's value must be set only
        // after this point for the change to reach the listener.
        rbFrequency = new JCustomerInner.FrequencyRBBtnGroup().createABSRBBtnGroup();
        rbFrequency.addPropertyChangeListener(new JCustomerBasic.FrequencyChangeListener());

        lblStatementContactPerson = new JLabel();
        lblStatementContactPerson.setText(res.getString("lblStatementContactPerson_Text"));

        // The email button starts disabled. The item listener enables or disables it to follow the
        // chosen contact person.
        cmbStatementContactPerson = ContactPersonComboBox.createComboBox(true);
        cmbStatementContactPerson.setOptimiseCombo(true);
        cmbStatementContactPerson.setHighlightUnavailableObject(true);
        cmbStatementContactPerson.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblStatementContactPerson.setLabelFor(cmbStatementContactPerson);

        btnLaunchEmailForContactPerson = new JABSButton();
        btnLaunchEmailForContactPerson.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
        btnLaunchEmailForContactPerson.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mail.png"));
        btnLaunchEmailForContactPerson.setToolTipText(res.getString("btnLaunchEmailApp"));
        btnLaunchEmailForContactPerson.addActionListener(ev -> actionOpenMailForContactPerson());
        btnLaunchEmailForContactPerson.setEnabled(false);
        cmbStatementContactPerson.addItemListener(ev -> enableOrDisableEmailBtn());

        // Slot 8 of comboFixedInfo holds a map of layout lists keyed by form type: "IN" feeds the
        // invoice layouts and "ST" the statement layouts. A null map leaves both combos without
        // model data.
        HashMap map = (HashMap) comboFixedInfo.get(8);

        lblInvoiceLayout = new JLabel();
        lblInvoiceLayout.setText(res.getString("lblInvoiceLayout_Text"));

        cmbInvoiceLayout = FormLayoutComboBox.createComboBox();
        cmbInvoiceLayout.setModelData(map == null ? null : (ArrayList) map.get("IN"));
        cmbInvoiceLayout.setPreferredSize(new Dimension(300, 19));
        cmbInvoiceLayout.setNotNull(true);
        lblInvoiceLayout.setLabelFor(cmbInvoiceLayout);

        lblInvoiceCopies = new JLabel();
        lblInvoiceCopies.setText(res.getString("lblInvoiceCopies_Text"));

        sfInvoiceCopies = new JABSSpinField();
        // Copies are limited to 0-9. The statement copies field uses the same range but is not
        // made mandatory.
        sfInvoiceCopies.setMinMaxValues(0, 9);
        sfInvoiceCopies.setNotNull(true);
        lblInvoiceCopies.setLabelFor(sfInvoiceCopies);

        lblMinInvoiceAmount = new JLabel();
        lblMinInvoiceAmount.setText(res.getString("lblMinInvoiceAmount_Text"));

        // Starts at 2 fraction digits and switches to the selected currency's invoice-amount
        // decimals. With no currency selected it keeps 2, so cmbCurrency must exist before this
        // method runs.
        txtMinInvoiceAmount = new JABSRealTextField(9, 2);
        txtMinInvoiceAmount.setFractionDigits(2);
        txtMinInvoiceAmount.setPositive(true);
        if (cmbCurrency.getSelectedItem() != null) {
            txtMinInvoiceAmount.setFractionDigits(((Currency) cmbCurrency.getSelectedItem()).getInvoiceAmountDecimals());
        }
        txtMinInvoiceAmount.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtMinInvoiceAmount.setNotNull(true);
        txtMinInvoiceAmount.setName("txtMinInvoiceAmount");
        // Any edit to the minimum amount, including typing, deleting and attribute changes,
        // re-evaluates the per-split-group minimum checkbox. The split-invoice combo triggers the
        // same check.
        txtMinInvoiceAmount.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                enableDisableMinInvPerSplitGroup();
            }

            public void removeUpdate(DocumentEvent e) {
                enableDisableMinInvPerSplitGroup();
            }

            public void changedUpdate(DocumentEvent e) {
                enableDisableMinInvPerSplitGroup();
            }
        });

        lblMinInvoiceAmount.setLabelFor(txtMinInvoiceAmount);

        cbWeeklyMinInvAmount = new JABSCheckBox();
        cbWeeklyMinInvAmount.setText(res.getString("cbWeeklyMinInvAmount"));

        cbSendByEmailDir = new JABSCheckBox();
        cbSendByEmailDir.setText(res.getString("cbSendByEmail_Text"));

        cbSendByFaxDir = new JABSCheckBox();
        cbSendByFaxDir.setText(res.getString("cbSendByFax"));

        btnCommentOnInvoice = new JABSButton();
        btnCommentOnInvoice.setText(res.getString("btnCommentOnInvoice_Text"));
        btnCommentOnInvoice.addActionListener(e -> actionInvoiceComment(1));
        btnCommentOnInvoice.setName("btnCommentOnInvoice");

        btnSpecialCharges = new JABSButton();
        btnSpecialCharges.setText(res.getString("btnSpecialCharges_Text"));
        btnSpecialCharges.addActionListener(e -> actionSpecialCharge());

        titleTaxAuthorities = new JABSFaddingLabel();
        titleTaxAuthorities.setText(res.getString("titleTaxAuthorities_Text"));

        rbTax = new JCustomerInner.TaxRBBtnGroup().createABSRBBtnGroup();
        rbTax.addPropertyChangeListener(new JCustomerBasic.TaxChangeListener());

        // Created only with the CUSTOMERCOSTSPEC module. The layout adds it under the same flag,
        // and any other use must check hasCustomerCostSpec first.
        if (hasCustomerCostSpec) {
            cbPrintTaxOnAppendix = new JABSCheckBox();
            cbPrintTaxOnAppendix.setText(res.getString("lblPrintTaxOnAppendix"));
        }

        lblState = new JABSLabel();
        // Canadian plants using US tax definitions label this field as a province. The trailing
        // spaces pad the label.
        lblState.setText(res.getString(isInCanada && isTaxDefinitionUS ? "lblProvince_Text" : "lblState_Text1") + "       ");
        cmbStates = StatesComboBox.createEmptyComboBox();
        cmbStates.setModelData((ArrayList<States>) comboFixedInfo.get(13));
        cmbStates.setOptimizedCombo(true);
        cmbStates.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        // Changing the tax state reloads the county and city lists for that state. Each combo's
        // previous selection is captured first and restored afterwards, so it survives only if it
        // still appears in the new list.
        cmbStates.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (cmbStates.getSelectedItem() == null) {
                    return;
                }

                // fill an empty billing address state from the selected tax state
                if (billingAddress.txtState.isEnabled() &&
                        !billingAddress.txtState.isFilled()) {
                    billingAddress.txtState.setText(((States) cmbStates.getSelectedItem()).getName());
                }

                Object obj = cmbCountyTax.getSelectedItem();
                cmbCountyTax.refreshCounty(((States) cmbStates.getSelectedItem()).getID(), false);
                cmbCountyTax.setSelectedItem(obj);

                obj = cmbCityTax.getSelectedItem();
                cmbCityTax.refreshCity(((States) cmbStates.getSelectedItem()).getID(), false);
                cmbCityTax.setSelectedItem(obj);

            }
        });
        lblState.setLabelFor(cmbStates);

        cbCounty = new JABSCheckBox();
        cbCounty.setText(res.getString("cbCounty_Text"));
        // The county combo is enabled only when the box is both checked and enabled. It is
        // mandatory then, except for Canadian plants on US tax definitions. The selection is
        // cleared only when the box is unchecked; a checked but disabled box keeps its value.
        cbCounty.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (cbCounty.isSelected() && cbCounty.isEnabled()) {
                    cmbCountyTax.setEnabled(true);
                    // cmbCountyTax is created below, but that still happens before any click can
                    // fire this listener.
                    cmbCountyTax.setNotNull(!isInCanada || !isTaxDefinitionUS);
                } else {
                    cmbCountyTax.setEnabled(false);
                    cmbCountyTax.setNotNull(false);
                    if (!cbCounty.isSelected()) {
                        cmbCountyTax.setSelectedItem(null);
                    }
                }
            }
        });

        cmbCountyTax = CityCountyComboBox.createComboBox();
        cmbCountyTax.setOptimiseCombo(true);
        cmbCountyTax.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        JLabel lblCounty = new JLabel(res.getString("cbCounty_Text"));
        lblCounty.setLabelFor(cmbCountyTax);

        cbCity = new JABSCheckBox();
        cbCity.setText(res.getString("cbCity_Text"));
        // Same rules as the county checkbox, applied to the city combo.
        cbCity.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
            if (cbCity.isSelected() && cbCity.isEnabled()) {
                    cmbCityTax.setEnabled(true);
                    cmbCityTax.setNotNull(!isInCanada || !isTaxDefinitionUS);
                } else {
                    cmbCityTax.setEnabled(false);
                    cmbCityTax.setNotNull(false);
                    if (!cbCity.isSelected()) {
                        cmbCityTax.setSelectedItem(null);
                    }
                }
            }
        });
        cmbCityTax = CityCountyComboBox.createComboBox();
        cmbCityTax.setOptimiseCombo(true);
        cmbCityTax.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cmbCityTax.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (cmbCityTax.getSelectedItem() == null) {
                    return;
                }
                // fill an empty billing address city from the selected tax city
                if (billingAddress.txtCity.isEnabled() &&
                        !billingAddress.txtCity.isFilled()) {
                    billingAddress.txtCity.setText(((CityCounty) cmbCityTax.getSelectedItem()).getName());
                }
            }
        });

        // With this combination the county and city fields are hidden completely. Their checkbox
        // listeners then also stop making the combos mandatory.
        if (isInCanada && isTaxDefinitionUS) {
            cbCounty.setVisible(false);
            cbCity.setVisible(false);
            cmbCountyTax.setVisible(false);
            cmbCityTax.setVisible(false);
        }

        JLabel lblCity = new JLabel(res.getString("cbCity_Text"));
        lblCity.setLabelFor(cmbCityTax);

        txtTaxExemptCode = new JABSStringTextField();
        // Limited to 18 characters and forced to upper case.
        txtTaxExemptCode.setNoOfChars(18);
        txtTaxExemptCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtTaxExemptCode.setUppercase(true);

        lblCertificate = new JABSLabel();
        lblCertificate.setText(res.getString("lblCertificate"));

        txtCertificate = new JABSStringTextField();
        txtCertificate.setEditable(true);
        txtCertificate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        btnOpen = new ABSFileChooserButton(true);
        btnOpen.setNoFilter();
        // The file chooser starts at the file-system root for the platform's separator, for
        // example "/" on Unix.
        btnOpen.setStartedLocation(File.separatorChar + "");
        btnOpen.setSyncronizeTextField(txtCertificate);
        btnOpen.setPreferredSize(new Dimension(19, 19));
        btnOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                openFile();
            }
        });

        // Opens the path held in txtCertificate, which the chooser above also writes into.
        btnGo = new JABSOpenButton(getBrowserPath());
        btnGo.setPreferredSize(new Dimension(19, 19));
        btnGo.setTextFieldForFile(txtCertificate);

        lblCertifRecDate = new JABSLabel();
        lblCertifRecDate.setText(res.getString("lblCertifRecDate"));

        dfCertifRecDate = new JABSDateField();
        dfCertifRecDate.setPreferredSize(new Dimension(150, 19));
        // Starts blank instead of showing a default date.
        dfCertifRecDate.clearField();

        //statement
        titleStatement = new JABSFaddingLabel();
        titleStatement.setText(res.getString("titleStatement_Text"));

        lblSendStatement = new JLabel();
        lblSendStatement.setText(res.getString("lblSendStatement_Text"));

        rbSendStatement = new JCustomerInner.SendStatementRBBtnGroup().createABSRBBtnGroup();
        rbSendStatement.addPropertyChangeListener(new JCustomerBasic.SendStatementChangeListener());

        JLabel lblFrequencyStatement = new JLabel(res.getString("lblStatement_frequency"));
        cmbFrequencyStatement = InvoiceFrequencyComboBox.createEmptyComboBox();
        cmbFrequencyStatement.setOptimiseCombo(true);
        cmbFrequencyStatement.setPreferredSize(new Dimension(125, 19));
        lblFrequencyStatement.setLabelFor(cmbFrequencyStatement);

        rbSendStatement.setName("rbSendStatement");
        cmbFrequencyStatement.setName("cmbFrequencyStatement");

        lblStatementLayout = new JLabel();
        lblStatementLayout.setText(res.getString("lblInvoiceLayout_Text"));

        cmbStatementLayout = FormLayoutComboBox.createComboBox();
        cmbStatementLayout.setModelData(map == null ? null : (ArrayList) map.get("ST"));
        cmbStatementLayout.setPreferredSize(new Dimension(300, 19));
        lblStatementLayout.setLabelFor(cmbStatementLayout);

        // Both address panels use the current plant's country for their format.
        billingAddress = new GenericAddressPanel(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry(), true);
        billingAddress.addDocumentListener(new JCustomerBasic.MyDocumentListener());
        // The zip code is remembered when the field gains focus and passed to
        // fillDefaultPostalInfo when focus leaves it. The two address panels share
        // saveLastZipcode, which works because only one field holds focus at a time.
        billingAddress.txtZipCode.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                saveLastZipcode = billingAddress.txtZipCode.getText();
            }

            public void focusLost(java.awt.event.FocusEvent evt) {
                fillDefaultPostalInfo(billingAddress, saveLastZipcode);
            }
        });

        cbSendByEmailStat = new JABSCheckBox();
        cbSendByEmailStat.setText(res.getString("cbSendByEmail_Text"));
        cbSendByEmailStat.setName("cbSendByEmailStat");

        cbSendByFaxStat = new JABSCheckBox();
        cbSendByFaxStat.setText(res.getString("cbSendByFax"));
        cbSendByFaxStat.setName("cbSendByFaxStat");

        cbAttachInvoice = new JABSCheckBox();
        cbAttachInvoice.setText(res.getString("cbAttachInvoice_Text"));
        cbAttachInvoice.setName("cbAttachInvoice");

        cbStatementPerCustomer = new JABSCheckBox();
        cbStatementPerCustomer.setText(res.getString("cbStatementPerCustomer_Text"));
        cbStatementPerCustomer.setName("cbStatementPerCustomer");

        lblStatementCopies = new JLabel();
        lblStatementCopies.setText(res.getString("lblStatementCopies_Text"));

        sfStatementCopies = new JABSSpinField();
        sfStatementCopies.setMinMaxValues(0, 9);
        lblStatementCopies.setLabelFor(sfStatementCopies);

        btnCommentOnStatement = new JABSButton();
        btnCommentOnStatement.setText(res.getString("btnCommentOnStatement_Text"));
        btnCommentOnStatement.addActionListener(e -> actionStatementComment(2));
        btnCommentOnStatement.setName("btnCommentOnStatement");

        //periodical
        titlePeriodical = new JABSFaddingLabel();
        titlePeriodical.setText(res.getString("titlePeriodical_Text"));

        try {
            // isBDE and isAUS keep their earlier values if the database code lookup fails. isBDE
            // turns off combo optimisation for the invoice frequency combo.
            isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            isAUS = CustomerCode.AUS.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        lblInvoiceFrequency = new JLabel();
        lblInvoiceFrequency.setText(res.getString("lblFrequency"));

        cmbInvoiceFrequency = InvoiceFrequencyComboBox.createEmptyComboBox();
        if (!isBDE) {
            cmbInvoiceFrequency.setOptimiseCombo(true);
        } else {
            cmbInvoiceFrequency.setOptimiseCombo(false);
        }
        cmbInvoiceFrequency.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbInvoiceFrequency.setNotNull(true);
        cmbInvoiceFrequency.setName("cmbInvoiceFrequency");
        lblInvoiceFrequency.setLabelFor(cmbInvoiceFrequency);
        cmbInvoiceFrequency.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionInvoiceFrequencyUS();
            }
        });

        lblCluster = new JLabel();
        lblCluster.setText(res.getString("lblCluster_Text"));
        cmbCluster = ClusterComboBox.createComboBox(true);
        cmbCluster.setHighlightUnavailableObject(true);
        cmbCluster.setOptimizedCombo(true);
        cmbCluster.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        // settingClusterObligated keeps its earlier value if the lookup fails, and that value
        // decides whether a cluster is mandatory.
        try {
            settingClusterObligated = ProxyAppServer.getInstance().getBooleanSettingValue("CLUSTEROBLIGATED");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        cmbCluster.setNotNull(settingClusterObligated);

        lblCluster.setLabelFor(cmbCluster);

        lblSplitInvoice = new JLabel();
        lblSplitInvoice.setText(res.getString("lblSplitInvoice_Text"));
        cmbSplitInvoice = new JCustomerInner.SplitInvoicesComboModel().createComboBox();
        cmbSplitInvoice.setNotNull(true);
        cmbSplitInvoice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        // Changing the split option re-evaluates the per-split-group minimum checkbox, the same as
        // editing the minimum amount.
        cmbSplitInvoice.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                enableDisableMinInvPerSplitGroup();
            }
        });

        lblSplitInvoice.setLabelFor(cmbSplitInvoice);

        cbMinInvoicePerCostCenter = new JABSCheckBox(res.getString("cbMinInvoicePerCostCenter"));

        lblSendInvoiceTo = new JLabel();
        lblSendInvoiceTo.setText(res.getString("lblSendInvoiceTo_text"));

        rbSendInvoiceTo = new JCustomerInner.SendInvoiceToRBBtnGroup().createABSRBBtnGroup();
        rbSendInvoiceTo.addPropertyChangeListener(new JCustomerBasic.SendInvoiceToChangeListener());

        lblExtraname1 = new JLabel();
        lblExtraname1.setText(res.getString("lblExtraname1"));

        txtExtraname1 = new JABSStringTextField();
        txtExtraname1.setNoOfChars(40);

        lblExtraname2 = new JLabel();
        lblExtraname2.setText(res.getString("lblExtraname2"));

        txtExtraname2 = new JABSStringTextField();
        txtExtraname2.setNoOfChars(40);

        // This second billing address is the one shown on the periodical tab. It has the same
        // document and zip-code handling as the statement address.
        billingAddress2 = new GenericAddressPanel(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry(), true);
        billingAddress2.addDocumentListener(new JCustomerBasic.MyDocumentListener());
        billingAddress2.txtZipCode.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                saveLastZipcode = billingAddress2.txtZipCode.getText();
            }

            public void focusLost(java.awt.event.FocusEvent evt) {
                fillDefaultPostalInfo(billingAddress2, saveLastZipcode);
            }
        });

        cbSendByEmail = new JABSCheckBox();
        cbSendByEmail.setText(res.getString("cbSendByEmail_Text"));

        cbSendByFax = new JABSCheckBox();
        cbSendByFax.setText(res.getString("cbSendByFax"));

        cbConsolidatedReportInvoice = new JABSCheckBox();
        cbConsolidatedReportInvoice.setText(res.getString("cbConsolidatedReportInvoice_Text"));

        cbConsolidatedInvoices = new JABSCheckBox();
        cbConsolidatedInvoices.setText(res.getString("cbConsolidatedInvoice_Text"));
        cbConsolidatedInvoices.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Marks the checkbox as changed by the user before running the handler, so later
                // code can tell a user change from a programmatic one.
                isCbConsolidatedInvoicesChanged = true;
                actionConsolidatedInvoicesSelect();
            }
        });

        btnAppendixes = new JABSButton();
        btnAppendixes.setText(res.getString("btnAppendixes_Text"));
        btnAppendixes.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Passes true only when the first frequency radio button, value 1, is selected.
                actionInvoiceAppendix(rbFrequency.getSelectedValue() == 1);
            }
        });
        btnAppendixes.setPreferredSize(new Dimension(150, 23));

        cbUseCoverPage = new JABSCheckBox();
        cbUseCoverPage.setText(res.getString("cbUseCoverPage_Text"));
        cbUseCoverPage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionUseCoverPageSelect(true);
            }
        });

        btnCoverPageAddress = new JButton();
        btnCoverPageAddress.setText(res.getString("btnCoverPageAddress"));
        btnCoverPageAddress.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionCoverPageAddress();
            }
        });

        //payment

        titlePayment = new JABSFaddingLabel();
        titlePayment.setText(res.getString("titlePayment_Text"));

        lblPaymentMethod = new JABSLabel();
        lblPaymentMethod.setText(res.getString("lblPaymentMethod_Text"));

        rbPaymentMethod = new JCustomerInner.PaymentMethodRBBtnGroup().createABSRBBtnGroup();
        rbPaymentMethod.addPropertyChangeListener(new JCustomerBasic.PaymentMethodChangeListener());

        cmbPaymentType = new JCustomerInner.PaymentTypeComboModel().createComboBox();
        cmbPaymentType.setPreferredSize(new Dimension(200, 19));
        // On a payment type change, the EDI check runs before the US-specific handling.
        cmbPaymentType.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                actionCheckEdiFaktMethod();
                actionPaymentTypeUSSelected();
            }
        });
        lblPaymentMethod.setLabelFor(cmbPaymentType);

        lblPayByCustomer = new JABSLabel();
        lblPayByCustomer.setText(res.getString("lblPayByCustomer_Text"));

        srfPayByCustomer = new JABSPayByCustomerSearchField();
        srfPayByCustomer.setPreferredSize(new Dimension(200, 19));
        srfPayByCustomer.getAccessibleContext().setAccessibleName(res.getString("lblPayByCustomer_Text"));
        srfPayByCustomer.setChangeBackgroundColorOnInactive(true);

        cbPayByCustomer = new JABSCheckBox();
        cbPayByCustomer.setText(res.getString("cbPayByCustomer"));
        cbPayByCustomer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // This only does something in mode 2. Checking "pay by customer" forces payment
                // method 2 and locks the method radio group. Unchecking it unlocks the group but
                // does not restore the earlier method.
                if (getMode() == 2) {
                    if (cbPayByCustomer.isSelected()) {
                        rbPaymentMethod.setSelectedValue(2);
                    }
                    // Payment type option 7 is hidden while pay-by-customer is checked. This
                    // happens only when the debtor is the customer itself, or is another customer
                    // whose own payment method is 7. If there is no debtor, the option is left
                    // unchanged.
                    if (initialCustomer.getDebtor() != null) {
                        if (initialCustomer.getDebtor().getID() == initialCustomer.getID() ||
                                (initialCustomer.getDebtor().getID() != initialCustomer.getID() &&
                                        initialCustomer.getDebtor().getPaymentMethod() == 7)) {
                            cmbPaymentType.setOptionVisible(7, !cbPayByCustomer.isSelected());
                        }
                    }
                    rbPaymentMethod.setEnabled(!cbPayByCustomer.isSelected());
                }
            }
        });

        lblPaymentTerms = new JLabel();
        lblPaymentTerms.setText(res.getString("lblPaymentTerms_Text"));

        cmbPaymentTerms = PaymentTermsComboBox.createEmptyComboBox();
        cmbPaymentTerms.setModelData((ArrayList) comboFixedInfo.get(7));
        cmbPaymentTerms.setPreferredSize(new Dimension(200, 19));
        cmbPaymentTerms.setName("cmbPaymentTerms");
        lblPaymentTerms.setLabelFor(cmbPaymentTerms);

        lblCreditSqueeze = new JLabel();
        lblCreditSqueeze.setText(res.getString("lblCreditSqueeze_Text"));
        // Type 1 keeps the credit-squeeze label and type 2 relabels it as a payment discount. Any
        // other value keeps the default text.
        if (creditSqueezeType == 1) {
            lblCreditSqueeze.setText(res.getString("lblCreditSqueeze_Text"));
        } else if (creditSqueezeType == 2) {
            lblCreditSqueeze.setText(res.getString("lblPaymentDiscount"));
        }

        txtCreditSqueeze = new JABSRealTextField();
        txtCreditSqueeze.setNoOfChars(5);
        txtCreditSqueeze.setFractionDigits(2);
        txtCreditSqueeze.setPositive(true);
        lblCreditSqueeze.setLabelFor(txtCreditSqueeze);

        cbCreditSqueeze = new JABSCheckBox();
        // The checkbox text is built from the label text just chosen, so the label must be set
        // first.
        cbCreditSqueeze.setText(lblCreditSqueeze.getText() + " " + res.getString("lblSpecific"));
        cbCreditSqueeze.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionSpecificCreditSqueeze();
            }
        });

        titleFinancialCharge = new JABSFaddingLabel();
        titleFinancialCharge.setText(res.getString("titleFinancialCharge_Text"));

        cbFinancialCharge = new JABSCheckBox();
        cbFinancialCharge.setText(res.getString("cbFinancialCharge_Text"));
        cbFinancialCharge.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cbFinancialCharge.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The days spinner can be edited only when financial charge is checked and
                // enabled, and the aging method is not 3. Method 3 always keeps it disabled.
                if (cbFinancialCharge.isSelected() && cbFinancialCharge.isEnabled()) {
                    // settingAragingMethod is assigned after this listener is created, but before
                    // any click can run it.
                    if (settingAragingMethod == 3) {
                        sfFinancialChargeDays.setEnabled(false);
                    } else {
                        sfFinancialChargeDays.setEnabled(true);
                    }
                } else {
                    sfFinancialChargeDays.setEnabled(false);
                }
            }
        });
        cbFinancialCharge.setName("cbFinancialCharge");

        // This read has no try/catch. Aging method 1 means days: range 0-999 in steps of 15. Other
        // methods use 0-99 in steps of 1, and the label shows months except for methods 1 and 3.
        settingAragingMethod = ProxyAppServer.getInstance().getIntegerSettingValue("ARAGINGMETHOD");
        sfFinancialChargeDays = new JABSSpinField();
        sfFinancialChargeDays.setMinMaxValues(0, settingAragingMethod == 1 ? 999 : 99);
        sfFinancialChargeDays.setSpinStep(settingAragingMethod == 1 ? 15 : 1);
        sfFinancialChargeDays.setName("sfFinancialChargeDays");

        lblFinancialChargeDays = new JLabel();
        lblFinancialChargeDays.setText(settingAragingMethod == 1 || settingAragingMethod == 3 ? res.getString("lblFinancialChargeDays_Text") : res.getString("lblFinancialChargeMonth_Text"));
        lblFinancialChargeDays.setLabelFor(sfFinancialChargeDays);

        lblPutOn = new JLabel();
        lblPutOn.setText(res.getString("lblPutOn_Text"));

        rbPutOn = new JCustomerInner.PutOnRBBtnGroup().createABSRBBtnGroup();

        // sepa payment type fields
        lblSEPAAuthorizationNumber = new JLabel();
        lblSEPAAuthorizationNumber.setText(res.getString("lblSEPAAuthorizationNumber"));

        txtSEPAAuthorizationNumber = new JABSTextField();
        txtSEPAAuthorizationNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtSEPAAuthorizationNumber.setNoOfChars(35);
        lblSEPAAuthorizationNumber.setLabelFor(txtSEPAAuthorizationNumber);

        lblSEPAEndDate = new JLabel();
        lblSEPAEndDate.setText(res.getString("lblSEPAEndDate"));

        dfSEPAEndDate = new JABSDateField();
        lblSEPAEndDate.setLabelFor(dfSEPAEndDate);

        titleCreditInformation = new JABSFaddingLabel();
        titleCreditInformation.setText(res.getString("titleCreditInformation_Text"));

        lblCreditLimit = new JLabel();
        lblCreditLimit.setText(res.getString("lblCreditLimit_Text"));

        txtCreditLimit = new JABSRealTextField(12, 2);
        txtCreditLimit.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        lblCreditLimit.setLabelFor(txtCreditLimit);

        lblDelinquentAfter = new JLabel();
        lblDelinquentAfter.setText(res.getString("lblDelinquentAfter_Text"));

        sfDelinquentAfter = new JABSSpinField();
        // Delinquency is counted in days from 0 to 999, stepping by 15 (15, 30, 45 and so on).
        sfDelinquentAfter.setMinMaxValues(0, 999);
        sfDelinquentAfter.setSpinStep(15);
        lblDelinquentAfter.setLabelFor(sfDelinquentAfter);

        lblCollectionResponsible = new JLabel();
        lblCollectionResponsible.setText(res.getString("lblCollectionResponsible_Text"));
        srfCollectionResponsible = new JABSEmployeeSearchField("Customer");
        srfCollectionResponsible.setFilterForActivePlantAndDialog(true);
        srfCollectionResponsible.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfCollectionResponsible.setChangeBackgroundColorOnInactive(true);
        srfCollectionResponsible.getAccessibleContext().setAccessibleName(res.getString("lblCollectionResponsible_Text"));

        try {
            hasCreditCardInterface = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CREDITCARDINTERFACE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // This stays null without the credit card module. The layout adds it only under the same
        // flag.
        JScrollPane scrollPaneCreditCardInfo = null;
        if (hasCreditCardInterface) {
            titleCreditCardInfo = new JABSFaddingLabel();
            titleCreditCardInfo.setText(res.getString("titleCreditCardInterface_Text"));

            lblCreditCardPayment = new JLabel();
            lblCreditCardPayment.setText(res.getString("lblCreditCardPayment_Text"));

            rbCreditCardPayment = new CustomerDetailsTableModel.CreditCardGeneratePaymentRBBtnGroup().createABSRBBtnGroup();

            lblCreditCardProfileNumber = new JLabel();
            lblCreditCardProfileNumber.setText(res.getString("lblCreditCardProfileNumber_Text"));

            txtCreditCardProfileNumber = new JCustomerInner.MyStringTextField();
            txtCreditCardProfileNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            txtCreditCardProfileNumber.setNoOfChars(22);
            lblCreditCardProfileNumber.setLabelFor(txtCreditCardProfileNumber);

            lblCreditCardInternalInfo = new JLabel();
            lblCreditCardInternalInfo.setText(res.getString("lblCreditCardInternalInfo_Text"));

            txtCreditCardInternalInfo = new JABSTextArea();
            txtCreditCardInternalInfo.setNoOfChars(4000);
            txtCreditCardInternalInfo.setMaxCharsPerLine(4000);
            txtCreditCardInternalInfo.setWrapStyleWord(true);
            txtCreditCardInternalInfo.setCaretPosition(0);
            lblCreditCardInternalInfo.setLabelFor(txtCreditCardInternalInfo);
            scrollPaneCreditCardInfo = new JScrollPane(txtCreditCardInternalInfo);
            // These are the ScrollPaneConstants values: 30 means horizontal never and 20 means
            // vertical as needed, so long text wraps by word instead of scrolling sideways.
            scrollPaneCreditCardInfo.setHorizontalScrollBarPolicy(30);
            scrollPaneCreditCardInfo.setVerticalScrollBarPolicy(20);
            scrollPaneCreditCardInfo.setPreferredSize(ABSGridBagPanel.HUGE_10_FIELD);
        }

        if (useLossForPool) {
            cbChargeLossForPoolAfterXDays = new JABSCheckBox();
            cbChargeLossForPoolAfterXDays.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The day spinner exists only for method 2, so it is touched only in that
                    // case. It stays disabled when the unique-pool-days value is fixed.
                    if (lossForPoolMethod == 2) {
                        sfChargeLossForPoolNoDays.setEnabled(cbChargeLossForPoolAfterXDays.isSelected() && !isFixedChargeLossUniquePoolDays);
                    }
                    // cmbLossChargeTrigger is created further down in this block, before any click
                    // can reach this listener.
                    cmbLossChargeTrigger.setEnabled(cbChargeLossForPoolAfterXDays.isSelected());
                }
            });

            if (lossForPoolMethod == 2) {
                sfChargeLossForPoolNoDays = new JABSSpinField();
                // The range starts at 1 while the fallback setting value is 0, so the start value
                // may fall below the minimum.
                sfChargeLossForPoolNoDays.setMinMaxValues(1, 999);
                sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);

                lblChargeLossForPoolNoDays = new JLabel();
                lblChargeLossForPoolNoDays.setText(res.getString("lblChargeLossForPoolDays"));
                cbChargeLossForPoolAfterXDays.setText(res.getString("cbChargeLossForPoolAfter_Text"));
            }else{
                cbChargeLossForPoolAfterXDays.setText(res.getString("cbChargeLossForPoolAfter_Text2"));
            }

            lblLossGraceScheme = new JLabel(res.getString("lblLossGraceScheme"));
            cmbLossGraceScheme = LossGraceSchemeComboBox.createComboBox();
            cmbLossGraceScheme.setPreferredSize(new Dimension(200, 17));

            cmbLossChargeTrigger = LossChargeTriggerComboBox.createComboBox();
            cmbLossChargeTrigger.setPreferredSize(new Dimension(200, 17));
            // Keeps the trigger options in their supplied order instead of sorting them.
            cmbLossChargeTrigger.setSortingAllowed(false);
        }

        ABSGridBagPanel northPanel = new ABSGridBagPanel();

        // Grid positions are given as row, column, then width and height. The invoice block uses
        // columns 1-4 and the tax block columns 5-11.
        northPanel.addFilledComponent(titleInvoice, 1,1,4,1, GridBagConstraints.HORIZONTAL);

        northPanel.addFilledComponent(titleTaxAuthorities, 1,5,7,1, GridBagConstraints.HORIZONTAL);

        northPanel.addComponent(lblInvoiceFrequencyRB, 2, 1);
        northPanel.addComponent(rbFrequency.getRBButton(1), 2, 2, 2, 1);
        northPanel.addAnchoredComponent(rbFrequency.getRBButton(2), 2, 4, GridBagConstraints.CENTER);

        northPanel.addComponent(lblStatementContactPerson, 3,1);
        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addFilledComponent(cmbStatementContactPerson, 1,1,3,1, GridBagConstraints.HORIZONTAL);
        panel.addComponent(btnLaunchEmailForContactPerson, 1,4);
        northPanel.addFilledComponent(panel, 3, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        northPanel.addComponent(lblInvoiceLayout, 4, 1);
        northPanel.addFilledComponent(cmbInvoiceLayout, 4, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        northPanel.addComponent(lblInvoiceCopies, 5, 1);
        northPanel.addComponent(sfInvoiceCopies, 5, 2);
        northPanel.addComponent(cbSendByEmailDir, 5, 3);

        northPanel.addComponent(lblMinInvoiceAmount, 6, 1);
        northPanel.addComponent(txtMinInvoiceAmount, 6, 2);
        // The fax checkboxes are created regardless of the license, but they are added to the
        // layout only when the fax module is present.
        if (hasFaxLicense) {
            northPanel.addComponent(cbSendByFaxDir, 6, 3);
        }

        northPanel.addFilledComponent(btnCommentOnInvoice, 5, 4, 1,1, GridBagConstraints.HORIZONTAL);
        northPanel.addFilledComponent(btnSpecialCharges, 6, 4, 1,1, GridBagConstraints.HORIZONTAL);


        northPanel.addComponent(rbTax.getRBButton(1), 2, 5, 1, 1);
        northPanel.addComponent(lblState, 2, 6, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0));
        northPanel.addComponent(cmbStates, 2, 7, 1, 1);
        if (hasCustomerCostSpec) {
            northPanel.addComponent(cbPrintTaxOnAppendix, 3, 5, 1, 1);
        }
        northPanel.addComponent(cbCounty, 3, 6, 1, 1);
        northPanel.addComponent(cmbCountyTax, 3, 7, 1, 1);
        northPanel.addComponent(cbCity, 4, 6, 1, 1);
        northPanel.addComponent(cmbCityTax, 4, 7, 1, 1);
        northPanel.addComponent(rbTax.getRBButton(2), 5, 5, 2, 1);
        northPanel.addComponent(txtTaxExemptCode, 5, 7, 1, 1);
        northPanel.addComponent(lblCertificate, 5, 8, 1, 1);
        northPanel.addComponent(txtCertificate, 5, 9, 1, 1);
        btnOpen.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/RptOpen.gif"));
        btnGo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/next.gif"));
        northPanel.addAnchoredComponent(btnOpen, 5, 10, 1, 1, GridBagConstraints.WEST);
        northPanel.addAnchoredComponent(btnGo, 5, 11, 1, 1, GridBagConstraints.WEST);
        northPanel.addComponent(cbConsolidatedReportInvoice, 6, 5, 2, 1);
        northPanel.addComponent(lblCertifRecDate, 6, 8, 1, 1);
        northPanel.addComponent(dfCertifRecDate, 6, 9, 1, 1);

        northPanel.addFilledComponent(btnAppendixes, 7, 4, 1, 1, GridBagConstraints.HORIZONTAL);
        // The checkbox, optional day spinner and label sit in a gap-free flow panel so they read
        // as one line inside a single grid cell.
        if (useLossForPool) {
            JPanel panelChargeForPool = new JPanel(new FlowLayout(FlowLayout.LEFT));
            ((FlowLayout)panelChargeForPool.getLayout()).setVgap(0);
            ((FlowLayout)panelChargeForPool.getLayout()).setHgap(0);
            panelChargeForPool.add(cbChargeLossForPoolAfterXDays);
            if (lossForPoolMethod == 2) {
                panelChargeForPool.add(sfChargeLossForPoolNoDays);
                panelChargeForPool.add(lblChargeLossForPoolNoDays);
            }
            northPanel.addComponent(panelChargeForPool, 7, 5, 5, 1);
            northPanel.addComponent(cmbLossChargeTrigger, 7, 8, 2, 1);
            northPanel.addComponent(lblLossGraceScheme, 8, 5, 1, 1);
            northPanel.addComponent(cmbLossGraceScheme, 8, 6, 3, 1);
        }

        tabbedPaneBilling = new JTabbedPane();
        ABSGridBagPanel statementTab = new ABSGridBagPanel();
        statementTab.addFilledComponent(titleStatement, 1, 1, 6, 1, GridBagConstraints.HORIZONTAL);

        statementTab.addComponent(lblSendStatement, 2,1);
        statementTab.addComponent(rbSendStatement.getRBButton(1), 2,2);
        statementTab.addFilledComponent(cmbFrequencyStatement, 2,3,2,1, GridBagConstraints.HORIZONTAL);
        statementTab.addComponent(rbSendStatement.getRBButton(2), 3,2);
        statementTab.addComponent(rbSendStatement.getRBButton(3), 4,2);

        statementTab.addComponent(lblStatementLayout, 5, 1);
        statementTab.addFilledComponent(cmbStatementLayout, 5, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        billingAddress.setComponentsOnPanel(statementTab, 6,1,4);

        statementTab.addComponent(cbSendByEmailStat, 2, 5, 2, 1);
        if (hasFaxLicense) {
            statementTab.addComponent(cbSendByFaxStat, 3, 5, 2, 1);
        }
        statementTab.addComponent(cbAttachInvoice, 4, 5, 2, 1);
        statementTab.addComponent(cbStatementPerCustomer, 5, 5, 2, 1);

        statementTab.addComponent(lblStatementCopies, 6, 5, 1, 1);
        statementTab.addComponent(sfStatementCopies, 6, 6, 1, 1);
        statementTab.addFilledComponent(btnCommentOnStatement, 7, 5, 1, 1, GridBagConstraints.HORIZONTAL);

        ABSGridBagPanel periodicalTab = new ABSGridBagPanel();
        periodicalTab.addFilledComponent(titlePeriodical, 1, 1, 6, 1, GridBagConstraints.HORIZONTAL);

        periodicalTab.addComponent(lblInvoiceFrequency, 2, 1);
        periodicalTab.addFilledComponent(cmbInvoiceFrequency, 2, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        periodicalTab.addComponent(lblCluster, 3, 1);
        periodicalTab.addFilledComponent(cmbCluster, 3, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        periodicalTab.addComponent(lblSplitInvoice, 4, 1);
        periodicalTab.addFilledComponent(cmbSplitInvoice, 4, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        periodicalTab.addComponent(cbMinInvoicePerCostCenter, 4, 5, 2, 1);

        periodicalTab.addComponent(lblSendInvoiceTo, 5,1);
        periodicalTab.addComponent(rbSendInvoiceTo.getRBButton(1), 5, 2, 1, 1);
        periodicalTab.addAnchoredComponent(rbSendInvoiceTo.getRBButton(0), 5, 3, 2, 1, GridBagConstraints.CENTER);

        periodicalTab.addComponent(lblExtraname1, 6,1);
        periodicalTab.addFilledComponent(txtExtraname1, 6, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        periodicalTab.addComponent(lblExtraname2, 7,1);
        periodicalTab.addFilledComponent(txtExtraname2, 7, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        billingAddress2.setComponentsOnPanel(periodicalTab, 8,1,4);

        periodicalTab.addComponent(cbSendByEmail, 5, 5, 2, 1);
        if (hasFaxLicense) {
            periodicalTab.addComponent(cbSendByFax, 6, 5, 2, 1);
        }
        periodicalTab.addComponent(cbConsolidatedInvoices, 7, 5, 2, 1);
        periodicalTab.addComponent(cbUseCoverPage, 8, 5, 1, 1);
        periodicalTab.addComponent(btnCoverPageAddress, 8, 6, 1, 1);

        tabbedPaneBilling.addTab(res.getString("tabStatement"), statementTab);
        tabbedPaneBilling.addTab(res.getString("titlePeriodical_Text"), periodicalTab);

        billingTabUS.add(northPanel, BorderLayout.WEST);
        billingTabUS.add(tabbedPaneBilling, BorderLayout.SOUTH);

        //payment part
        billingTab2.addFilledComponent(titlePayment, 1, 1, 5, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addComponent(lblPaymentMethod, 2, 1, 1, 1);
        billingTab2.addComponent(rbPaymentMethod.getRBButton(1), 2, 2, 2, 1);
        billingTab2.addFilledComponent(rbPaymentMethod.getRBButton(2), 2, 4, 2, 1,  GridBagConstraints.HORIZONTAL);
        billingTab2.addFilledComponent(cmbPaymentType, 3, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        // iddxx tracks the running row on the payment side. A post-increment on the last component
        // of a row moves to the next row, so inserting a row here shifts everything below it.
        int iddxx = 4;
        billingTab2.addFilledComponent(lblPayByCustomer, iddxx, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addFilledComponent(srfPayByCustomer, iddxx++, 3, 3, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addComponent(lblPaymentTerms, iddxx, 1, 1, 1);
        billingTab2.addFilledComponent(cmbPaymentTerms, iddxx++, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addComponent(cbCreditSqueeze, iddxx, 1, 1, 1);
        billingTab2.addFilledComponent(txtCreditSqueeze, iddxx, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        JLabel lblPerc = new JLabel("%");
        billingTab2.addComponent(lblPerc, iddxx, 3, 1, 1);
        billingTab2.addFilledComponent(cbPayByCustomer, iddxx++, 4, 2, 1, GridBagConstraints.HORIZONTAL);

        // The credit card block uses fixed rows 1-6 in columns 6 and up, beside the payment rows,
        // so it does not move iddxx.
        if (hasCreditCardInterface) {
            billingTab2.addFilledComponent(titleCreditCardInfo, 1, 6, 6, 1, GridBagConstraints.HORIZONTAL);
            billingTab2.addComponent(lblCreditCardPayment, 2, 6, 1, 1);
            billingTab2.addComponent(rbCreditCardPayment.getRBButton(0), 2, 7, 5, 1);
            billingTab2.addComponent(rbCreditCardPayment.getRBButton(1), 3, 7, 5, 1);
            billingTab2.addComponent(lblCreditCardProfileNumber, 4, 6, 1, 1);
            billingTab2.addFilledComponent(txtCreditCardProfileNumber, 4, 7, 5, 1, GridBagConstraints.HORIZONTAL);
            billingTab2.addComponent(lblCreditCardInternalInfo, 5, 6, 1, 1);
            // The final 1 is the fill argument, which equals GridBagConstraints.BOTH.
            billingTab2.addFilledComponent(scrollPaneCreditCardInfo, 5, 7, 6, 2, 1);
        }
        //financial charge part
        billingTab2.addFilledComponent(titleFinancialCharge, iddxx++, 1, 11, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addComponent(cbFinancialCharge, iddxx, 1, 1, 1);
        billingTab2.addComponent(sfFinancialChargeDays, iddxx, 2, 1, 1);
        billingTab2.addComponent(lblFinancialChargeDays, iddxx++, 3, 1, 1);
        billingTab2.addComponent(lblPutOn, iddxx, 1);
        billingTab2.addComponent(rbPutOn.getRBButton(1), iddxx++, 2, 2, 1);
        billingTab2.addComponent(rbPutOn.getRBButton(2), iddxx++, 2, 2, 1);

        billingTab2.addFilledComponent(titleCreditInformation, iddxx++, 1, 11, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addComponent(lblCreditLimit, iddxx, 1);
        billingTab2.addComponent(txtCreditLimit, iddxx++, 2, 2, 1);
        billingTab2.addComponent(lblDelinquentAfter, iddxx, 1);
        billingTab2.addComponent(sfDelinquentAfter, iddxx, 2, 1, 1);
        JLabel lblDaysMark = new JLabel();
        lblDaysMark.setText(res.getString("lblFinancialChargeDays_Text"));
        billingTab2.addComponent(lblDaysMark, iddxx++, 3,1,1);
        billingTab2.addComponent(lblCollectionResponsible, iddxx, 1);
        billingTab2.addComponent(srfCollectionResponsible, iddxx, 2, 3,1);
    }

	
	/**
	 * Initializes Compliancy Rules
	 * @param po 
	 */
	protected void initializeCompliancyRules(PersistentObject po) {
		
		// Check if there is no current exisiting object
		if (po == null || po.getID() <= 0) 
			return;
		
		// get the current contract applied to the customer
		boolean isSameUserGroup = false;
		
		// Stays null when there is no active contract or the server call fails, which sends every
		// control to the else branch and clears its rule.
		HashMap<String, Integer> compliancyRules = null;
		Contract contract = null;
		String tooltipForComponentDisabled = "";
		
		// Any ServerArchipelException is only printed, so a failed lookup looks the same to the
		// form as a customer without a contract.
		try {
			contract = ProxyAppServer.getInstance().getCustomerMgr().getActiveBillingOrAllInclusiveContractIDForCustomer(po.getID());
			
			if (contract != null) {
				// Built only when a contract exists; with no contract it stays empty, but it is
				// then never used because the rule map is also null.
				tooltipForComponentDisabled = res.getString("fieldDisabledByContract") + " " + contract.getCode() + " - " + contract.getDescription();
				// Whether the current system user is in the contract's maintenance group is passed
				// into every rule built below.
				isSameUserGroup = ProxyAppServer.getInstance().getContractMgr().isSystemUserInMaintenanceGroup(contract.getID(), ProxyAppServer.getInstance().getCurrentSysUserID());
				compliancyRules = ProxyAppServer.getInstance().getCustomerMgr().getComplianceRulesForContractAttribute(contract.getID());
			}
			
		} catch (ServerArchipelException e) {
			e.printStackTrace();
		}
		
		if (compliancyRules != null) {
			
			if (txtMinInvoiceAmount != null) {
				// The map is keyed by component name, so renaming a control breaks its rule
				// lookup; a missing key yields a null Integer inside the DTO.
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(txtMinInvoiceAmount.getName()), isSameUserGroup, tooltipForComponentDisabled);
				txtMinInvoiceAmount.setComplianceRuleDTO(complianceRuleDTO);
			}
			
			if (btnCommentOnInvoice != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(btnCommentOnInvoice.getName()), isSameUserGroup, tooltipForComponentDisabled);
				btnCommentOnInvoice.setComplianceRuleDTO(complianceRuleDTO);
			}
			
			if (btnCommentOnStatement != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(btnCommentOnStatement.getName()), isSameUserGroup, tooltipForComponentDisabled);
				btnCommentOnStatement.setComplianceRuleDTO(complianceRuleDTO);
			}
			
			if (cbAttachInvoice != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cbAttachInvoice.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cbAttachInvoice.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (cbSendByEmailStat != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cbSendByEmailStat.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cbSendByEmailStat.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (cbSendByFaxStat != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cbSendByFaxStat.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cbSendByFaxStat.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (cbStatementPerCustomer != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cbStatementPerCustomer.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cbStatementPerCustomer.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (cmbFrequencyStatement != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cmbFrequencyStatement.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cmbFrequencyStatement.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (cmbInvoiceFrequency != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cmbInvoiceFrequency.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cmbInvoiceFrequency.setComplianceRuleDTO(complianceRuleDTO);
				
				// The frequency radio group and its buttons 1 and 2 share the invoice-frequency
				// rule instead of having their own map entry.
				if (rbFrequency != null){
					rbFrequency.setComplianceRuleDTO(complianceRuleDTO);
					rbFrequency.getRBButton(1).setComplianceRuleDTO(complianceRuleDTO);
					rbFrequency.getRBButton(2).setComplianceRuleDTO(complianceRuleDTO);
				}
			}
	
			if (cmbPaymentTerms != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cmbPaymentTerms.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cmbPaymentTerms.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (rbSendStatement != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(rbSendStatement.getName()), isSameUserGroup, tooltipForComponentDisabled);
				rbSendStatement.setComplianceRuleDTO(complianceRuleDTO);
				// Buttons 1 to 3 get the same rule as their group; adding a button to the group
				// needs another line here.
				rbSendStatement.getRBButton(1).setComplianceRuleDTO(complianceRuleDTO);
				rbSendStatement.getRBButton(2).setComplianceRuleDTO(complianceRuleDTO);
				rbSendStatement.getRBButton(3).setComplianceRuleDTO(complianceRuleDTO);
				
				if (rbPutOn != null){
					// Assumes po is a Customer; a customer without billing info gets no rule on
					// the put-on radio group, which then stays unrestricted.
					rbPutOn.setComplianceRuleDTO(((Customer)po).getCustomerBillingInfo() != null ? complianceRuleDTO : null);
					rbPutOn.getRBButton(1).setComplianceRuleDTO(((Customer)po).getCustomerBillingInfo() != null ? complianceRuleDTO : null);
					rbPutOn.getRBButton(2).setComplianceRuleDTO(((Customer)po).getCustomerBillingInfo() != null ? complianceRuleDTO : null);
				}
			}
			
			if (sfFinancialChargeDays != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(sfFinancialChargeDays.getName()), isSameUserGroup, tooltipForComponentDisabled);
				// The checkbox is not null-checked here, unlike in the else branch, and takes its
				// rule from the days field's name key.
				cbFinancialCharge.setComplianceRuleDTO(complianceRuleDTO);
				sfFinancialChargeDays.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (txtPrepChargePrice != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(txtPrepChargePrice.getName()), isSameUserGroup, tooltipForComponentDisabled);
				// Same pattern: the prep-charge checkbox is driven by the price field's rule and
				// is not null-checked.
				cbGeneralPrepCharge.setComplianceRuleDTO(complianceRuleDTO);
				txtPrepChargePrice.setComplianceRuleDTO(complianceRuleDTO);	
			}
			
		} else {
			// Clearing every rule resets controls that a previously loaded customer's contract may
			// have restricted; the set cleared must match the set assigned above.
			if (txtMinInvoiceAmount != null)
				txtMinInvoiceAmount.setComplianceRuleDTO(null);
			
			if (btnCommentOnInvoice != null)
				btnCommentOnInvoice.setComplianceRuleDTO(null);
			
			if (btnCommentOnStatement != null)
				btnCommentOnStatement.setComplianceRuleDTO(null);
			
			if (cbAttachInvoice != null)
				cbAttachInvoice.setComplianceRuleDTO(null);
			
			if (cbFinancialCharge != null)
				cbFinancialCharge.setComplianceRuleDTO(null);
	
			if (cbSendByEmailStat != null)
				cbSendByEmailStat.setComplianceRuleDTO(null);
	
			if (cbSendByFaxStat != null)
				cbSendByFaxStat.setComplianceRuleDTO(null);
	
			if (cbStatementPerCustomer != null)
				cbStatementPerCustomer.setComplianceRuleDTO(null);
	
			if (cmbFrequencyStatement != null)
				cmbFrequencyStatement.setComplianceRuleDTO(null);
	
			if (cmbInvoiceFrequency != null)
				cmbInvoiceFrequency.setComplianceRuleDTO(null);
						
			if (rbFrequency != null){
				rbFrequency.setComplianceRuleDTO(null);
				rbFrequency.getRBButton(1).setComplianceRuleDTO(null);
				rbFrequency.getRBButton(2).setComplianceRuleDTO(null);
			}
			
			if (cmbPaymentTerms != null)
				cmbPaymentTerms.setComplianceRuleDTO(null);
	
			if (rbSendStatement != null){
				rbSendStatement.setComplianceRuleDTO(null);
				rbSendStatement.getRBButton(1).setComplianceRuleDTO(null);
				rbSendStatement.getRBButton(2).setComplianceRuleDTO(null);
				rbSendStatement.getRBButton(3).setComplianceRuleDTO(null);
			}
				
			if (rbPutOn != null){
				rbPutOn.setComplianceRuleDTO(null);
				rbPutOn.getRBButton(1).setComplianceRuleDTO(null);
				rbPutOn.getRBButton(2).setComplianceRuleDTO(null);
			}
			
			if (sfFinancialChargeDays != null)
				sfFinancialChargeDays.setComplianceRuleDTO(null);
	
			if (cbGeneralPrepCharge != null)
				cbGeneralPrepCharge.setComplianceRuleDTO(null);
	
			if (txtPrepChargePrice != null)
				txtPrepChargePrice.setComplianceRuleDTO(null);
			
		}
	}

    /**
     * Loads the access rights of the signed-in user for the "Customer" form and applies them to
     * each control. The rights map is keyed by component name, so every setName call must run
     * before the lookup that uses getName(). A control with no entry receives a null right.
     */
    protected void initializeAccessLevels() {
        formControls = new HashMap<String, Integer>();
        try {
            // The empty map assigned above is replaced here; on failure the field is set to null,
            // so callers may see either a map or null afterwards.
            formControls = ProxyAppServer.getInstance().getApplicationAccessMgr().getFormControls(
                    ProxyAppServer.getInstance().getCurrentSysUserID(),
                    "Customer");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            ex.printStackTrace();
            formControls = null;
        }
        // When loading the access map fails, every control keeps the names and rights it had
        // before, and the route stops tab is neither added nor removed.
        if (formControls == null)
            return;

        lblName.setName("lblName");
        lblName.setAccessRights(formControls.get(lblName.getName()));
        lblName.setVisible(true);

        txtName.setName("txtName");
        txtName.setAccessRights(formControls.get(txtName.getName()));
        txtName.setVisible(true);

        lblLegacyCode.setName("lblLegacyCode");
        lblLegacyCode.setAccessRights(formControls.get(lblLegacyCode.getName()));
        lblLegacyCode.setVisible(true);

        txtLegacyCode.setName("txtLegacyCode");
        txtLegacyCode.setAccessRights(formControls.get(txtLegacyCode.getName()));
        txtLegacyCode.setVisible(true);

        lblLegalName.setName("lblLegalName");
        lblLegalName.setAccessRights(formControls.get(lblLegalName.getName()));
        lblLegalName.setVisible(true);

        txtLegalName.setName("txtLegalName");
        txtLegalName.setAccessRights(formControls.get(txtLegalName.getName()));
        txtLegalName.setVisible(true);

        lblAccountReceivable.setName("lblAccountReceivable");
        lblAccountReceivable.setAccessRights(formControls.get(lblAccountReceivable.getName()));
        lblAccountReceivable.setVisible(true);

        srfAccountReceivable.setName("srfAccountReceivable");
        srfAccountReceivable.setAccessRights(formControls.get(srfAccountReceivable.getName()));
        srfAccountReceivable.setVisible(true);

        lblCocNumber.setName("lblCocNumber");
        lblCocNumber.setAccessRights(formControls.get(lblCocNumber.getName()));
        lblCocNumber.setVisible(true);

        txtPnNumber.setName("txtPnNumber");
        txtPnNumber.setAccessRights(formControls.get(txtPnNumber.getName()));
        txtPnNumber.setVisible(true);

        txtCocNumber.setName("txtCocNumber");
        txtCocNumber.setAccessRights(formControls.get(txtCocNumber.getName()));
        txtCocNumber.setVisible(true);

        lblNationalAccount.setName("lblNationalAccount");
        lblNationalAccount.setAccessRights(formControls.get(lblNationalAccount.getName()));
        lblNationalAccount.setVisible(true);

        cmbNationalAccount.setName("cmbNationalAccount");
        cmbNationalAccount.setAccessRights(formControls.get(cmbNationalAccount.getName()));
        cmbNationalAccount.setVisible(true);

        lblMasterAccount.setName("lblMasterAccount");
        lblMasterAccount.setAccessRights(formControls.get(lblMasterAccount.getName()));
        lblMasterAccount.setVisible(true);

        txtMasterAccount.setName("txtMasterAccount");
        txtMasterAccount.setAccessRights(formControls.get(txtMasterAccount.getName()));
        txtMasterAccount.setVisible(true);

        // The tax option buttons at index 1 and 2 receive the same right as the group itself, so
        // they cannot be granted separately.
        if (rbTax != null) {
            rbTax.setName("rbTax");
            rbTax.setAccessRights(formControls.get(rbTax.getName()));
            rbTax.setVisible(true);
            rbTax.getRBButton(1).setAccessRight(formControls.get(rbTax.getName()));
            rbTax.getRBButton(2).setAccessRight(formControls.get(rbTax.getName()));
        }

        // The US billing controls are named with a "US" suffix, so their rights are stored under
        // keys that differ from the field names; the map must use these suffixed keys.
        if (lblState != null) {
            lblState.setName("lblStateUS");
            lblState.setAccessRights(formControls.get(lblState.getName()));
            lblState.setVisible(true);
        }

        if (cmbStates != null) {
            cmbStates.setName("cmbStatesUS");
            cmbStates.setAccessRights(formControls.get(cmbStates.getName()));
            cmbStates.setVisible(true);
        }

        // Checkboxes, buttons and date fields use setAccessRight, while labels, text fields and
        // combos use setAccessRights.
        if (cbCounty != null) {
            cbCounty.setName("cbCountyUS");
            cbCounty.setAccessRight(formControls.get(cbCounty.getName()));
            cbCounty.setVisible(true);
        }

        if (cmbCountyTax != null) {
            cmbCountyTax.setName("cmbCountyUS");
            cmbCountyTax.setAccessRights(formControls.get(cmbCountyTax.getName()));
            cmbCountyTax.setVisible(true);
        }

        if (cbCity != null) {
            cbCity.setName("cbCityUS");
            cbCity.setAccessRight(formControls.get(cbCity.getName()));
            cbCity.setVisible(true);
        }

        if (txtTaxExemptCode != null) {
            txtTaxExemptCode.setName("txtTaxExemptCodeUS");
            txtTaxExemptCode.setAccessRights(formControls.get(txtTaxExemptCode.getName()));
            txtTaxExemptCode.setVisible(true);
        }

        if (cmbCityTax != null) {
            cmbCityTax.setName("cmbCityUS");
            cmbCityTax.setAccessRights(formControls.get(cmbCityTax.getName()));
            cmbCityTax.setVisible(true);
        }

        if (lblCertificate != null) {
            lblCertificate.setName("lblCertificateUS");
            lblCertificate.setAccessRights(formControls.get(lblCertificate.getName()));
            lblCertificate.setVisible(true);
        }

        if (txtCertificate != null) {
            txtCertificate.setName("txtCertificateUS");
            txtCertificate.setAccessRights(formControls.get(txtCertificate.getName()));
            txtCertificate.setVisible(true);
        }

        if (btnOpen != null) {
            btnOpen.setName("btnOpenUS");
            btnOpen.setAccessRight(formControls.get(btnOpen.getName()));
            btnOpen.setVisible(true);
        }

        if (btnGo != null) {
            btnGo.setName("btnGoUS");
            btnGo.setAccessRight(formControls.get(btnGo.getName()));
            btnGo.setVisible(true);
            btnGo.setEnabled(btnGo.isEnabled());
        }

        if (lblCertifRecDate != null) {
            lblCertifRecDate.setName("lblCertifRecDateUS");
            lblCertifRecDate.setAccessRights(formControls.get(lblCertifRecDate.getName()));
            lblCertifRecDate.setVisible(true);
        }

        if (dfCertifRecDate != null) {
            dfCertifRecDate.setName("dfCertifRecDateUS");
            dfCertifRecDate.setAccessRight(formControls.get(dfCertifRecDate.getName()));
            dfCertifRecDate.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtAddress1 != null) {
            billingAddress.txtAddress1.setName("txtAddress1US");
            billingAddress.txtAddress1.setAccessRights(formControls.get(billingAddress.txtAddress1.getName()));
            billingAddress.txtAddress1.setVisible(true);
        }

        if (billingAddress != null && billingAddress.lblAddress1 != null) {
            billingAddress.lblAddress1.setName("lblAddress1US");
            billingAddress.lblAddress1.setAccessRights(formControls.get(billingAddress.lblAddress1.getName()));
            billingAddress.lblAddress1.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtAddress2 != null) {
            billingAddress.txtAddress2.setName("txtAddress2US");
            billingAddress.txtAddress2.setAccessRights(formControls.get(billingAddress.txtAddress2.getName()));
            billingAddress.txtAddress2.setVisible(true);
        }

        if (billingAddress != null && billingAddress.lblAddress2 != null) {
            billingAddress.lblAddress2.setName("lblAddress2US");
            billingAddress.lblAddress2.setAccessRights(formControls.get(billingAddress.lblAddress2.getName()));
            billingAddress.lblAddress2.setVisible(true);
        }

        if (billingAddress != null && billingAddress.lblStreetHouse != null) {
            billingAddress.lblStreetHouse.setName("lblStreetHouseUS");
            billingAddress.lblStreetHouse.setAccessRights(formControls.get(billingAddress.lblStreetHouse.getName()));
            billingAddress.lblStreetHouse.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtHouse != null) {
            billingAddress.txtHouse.setName("txtHouseUS");
            billingAddress.txtHouse.setAccessRights(formControls.get(billingAddress.txtHouse.getName()));
            billingAddress.txtHouse.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtHouseNrExt != null) {
            billingAddress.txtHouseNrExt.setName("txtHouseNrExtUS");
            billingAddress.txtHouseNrExt.setAccessRights(formControls.get(billingAddress.txtHouseNrExt.getName()));
            billingAddress.txtHouseNrExt.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtZipCode != null) {
            billingAddress.txtZipCode.setName("txtZipCodeUS");
            billingAddress.txtZipCode.setAccessRights(formControls.get(billingAddress.txtZipCode.getName()));
            billingAddress.txtZipCode.setVisible(true);
        }

        if (billingAddress != null && billingAddress.lblCity_State_ZipCode != null) {
            billingAddress.lblCity_State_ZipCode.setName("lblCity_State_ZipCodeUS");
            billingAddress.lblCity_State_ZipCode.setAccessRights(formControls.get(billingAddress.lblCity_State_ZipCode.getName()));
            billingAddress.lblCity_State_ZipCode.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtCity != null) {
            billingAddress.txtCity.setName("txtCityUS");
            billingAddress.txtCity.setAccessRights(formControls.get(billingAddress.txtCity.getName()));
            billingAddress.txtCity.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtCounty != null) {
            billingAddress.txtCounty.setName("txtCountyUS");
            billingAddress.txtCounty.setAccessRights(formControls.get(billingAddress.txtCounty.getName()));
            billingAddress.txtCounty.setVisible(true);
        }

        // Unlike the other billing address fields, this one has no null check, so billingAddress
        // and its txtState must exist whenever the access map loads; otherwise this line throws
        // NullPointerException.
        billingAddress.txtState.setName("txtStateUS");
        billingAddress.txtState.setAccessRights(formControls.get(billingAddress.txtState.getName()));
        billingAddress.txtState.setVisible(true);

        // This button is always enabled here, whatever right it received.
        if (btnCommentOnStatement != null) {
            btnCommentOnStatement.setName("btnCommentOnStatement");
            btnCommentOnStatement.setAccessRight(formControls.get(btnCommentOnStatement.getName()));
            btnCommentOnStatement.setVisible(true);
            btnCommentOnStatement.setEnabled(true);
        }

        if (lblPaymentMethod != null) {
            lblPaymentMethod.setName("lblPaymentMethod");
            lblPaymentMethod.setAccessRights(formControls.get(lblPaymentMethod.getName()));
            lblPaymentMethod.setVisible(true);
        }

        if (rbPaymentMethod != null) {
            rbPaymentMethod.setName("rbPaymentMethod");
            rbPaymentMethod.setAccessRights(formControls.get(rbPaymentMethod.getName()));
            rbPaymentMethod.setVisible(true);
        }

        if (cmbPaymentType != null) {
            cmbPaymentType.setName("cmbPaymentType");
            cmbPaymentType.setAccessRights(formControls.get(cmbPaymentType.getName()));
            cmbPaymentType.setVisible(true);
        }

        if (lblPayByCustomer != null) {
            lblPayByCustomer.setName("lblPayByCustomer");
            lblPayByCustomer.setAccessRights(formControls.get(lblPayByCustomer.getName()));
            lblPayByCustomer.setVisible(true);
        }

        if (srfPayByCustomer != null) {
            srfPayByCustomer.setName("srfPayByCustomer");
            srfPayByCustomer.setAccessRights(formControls.get(srfPayByCustomer.getName()));
            srfPayByCustomer.setVisible(true);
        }

        // Both checks are needed: the table may be absent, and a missing key would throw
        // NullPointerException when the null Integer is unboxed to int on the next line.
        if (deliverySchemesPerStopTable != null && formControls.get("deliverySchemesPerStopTable") != null) {
            int accessLevel = formControls.get("deliverySchemesPerStopTable");
            // access level 2 hides the route stops tab
            if (accessLevel != 2) {
                deliverySchemesPerStopTable.setAccessLevel(accessLevel);
                // The tab is only added while the pane holds fewer than two tabs, so running this
                // method again after an earlier grant does not add the route stops tab a second
                // time.
                if (tabPaneDelScheme.getTabCount() < 2)
                    tabPaneDelScheme.addTab(res.getString("titleRouteStops"), deliverySchemesPerStopTable);
            } else {
                // Removing a component that is not in the pane does nothing, so this is harmless
                // when the tab was never added.
                tabPaneDelScheme.remove(deliverySchemesPerStopTable);
            }
        }
    }

    /**
     * Builds the whole customer screen. The order matters: the resource bundle and system settings
     * must be loaded before any tab is built, because the tab choices and labels below read them.
     */
    protected void jbInit() {
        Locale.getDefault();
        res = ABSResourceBundle.getBundle("Customer_Res");
        acc = new AccessControllerCustomer();

        retrieveSystemSettings();

        // If the combo data fails to load, the error is handled and building goes on, leaving
        // comboFixedInfo as it was before.
        try {
            comboFixedInfo = ProxyAppServer.getInstance().getCustomerMgr().getFixedInfoForCombosInCustomerScreen();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // Defaults to false, so a failed company lookup is only logged and the screen is built as
        // for any other company.
        isSMG = false;
        try {
            isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "");
        }


        initializeTabGeneral();

        JPanel northPanel = new JPanel();
        northPanel.setLayout(new BorderLayout());

        ABSGridBagPanel nPanel = new ABSGridBagPanel();
        nPanel.addComponent(lblNumber, 1, 1);
        nPanel.addComponent(srfCustomer, 1, 2, 1, 1);
        nPanel.addComponent(lblName, 1, 3);
        nPanel.addComponent(txtName, 1, 4, 2, 1);
        nPanel.addComponent(lblLegacyCode, 1, 6);
        nPanel.addComponent(txtLegacyCode, 1, 7);
        northPanel.add(nPanel, BorderLayout.WEST);

        // The current business unit is read before the general tab is built, since buildTabGeneral
        // may depend on it.
        currentBU = ABSSettings.getCurrentBusinessUnit();
        generalTab = buildTabGeneral();

        initializeTabOrdering();
        orderingTab = buildTabOrdering();

        initializeWebPortalTab();
        ABSGridBagPanel webPortalTab = buildTabWebPortal();

        initializeTabDelivery();
        deliveryTab = buildTabDelivery();

        // settingBillingTab selects the billing layout: 0 shows no billing or payment tab, 1 the
        // EU layout and 2 the US layout. The payment panel billingTab2 is created for either
        // layout. Any other positive value creates billingTab2 but neither billing panel, and the
        // billing tab added further down then holds a null panel.
        if (settingBillingTab > 0) {
            billingTab2 = new ABSGridBagPanel();
            if (settingBillingTab == 2) {
                billingTabUS = new JPanel(new BorderLayout());
                initializeTabBillingUS();
            }
            if (settingBillingTab == 1) {
                billingTab = new ABSGridBagPanel();
                initializeTabBillingEU();
            }
            // Runs only after the selected billing tab has been initialized, and only when billing
            // is enabled.
            setRentAndEmblemSpecificationValuesFromSystemSettings();
        }

        initializeTabGarments();

        // Each tab is placed in the NORTH area of a BorderLayout panel so it keeps its preferred
        // height and does not stretch to fill the pane.
        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(buildTabGarments(), BorderLayout.NORTH);
        gTab = new ABSGridBagPanel();
        gTab.addFilledComponent(p2, 1, 1, 9, 9, GridBagConstraints.BOTH);
        garmentChargesTab = buildTabGarmentCharges();

        setLayout(new BorderLayout());
        add(northPanel, BorderLayout.NORTH);

        JPanel p = new JPanel(new BorderLayout());
        p.add(orderingTab, BorderLayout.NORTH);

        JPanel p1 = new JPanel(new BorderLayout());
        p1.add(generalTab, BorderLayout.NORTH);

        JPanel p6 = new JPanel(new BorderLayout());
        p6.add(garmentChargesTab, BorderLayout.NORTH);

        JPanel p7 = new JPanel(new BorderLayout());
        p7.add(webPortalTab, BorderLayout.NORTH);

        // The order in which tabs are added sets their order on screen: general, ordering,
        // delivery, garments and garment charges come first, then the optional residential, web
        // portal, billing/payment, special and flex field tabs.
        mainPanel = new JTabbedPane();
        mainPanel.addTab(res.getString("tabGeneral"), p1);
        mainPanel.addTab(res.getString("tabOrdering"), p);
        mainPanel.addTab(res.getString("tabDelivery"), deliveryTab);
        JPanel panelG = new JPanel(new BorderLayout());
        panelG.add(garmentsTab, BorderLayout.NORTH);
        mainPanel.addTab(res.getString("cbGarments_Text"), panelG);

        mainPanel.addTab(res.getString("titleGarmentCharges_Text"), p6);

        pwbTab = new ABSGridBagPanel();
        // initializeTabPWB runs even when usePWB is false; only adding the tabs depends on the
        // flag.
        initializeTabPWB();
        if (usePWB) {
            pwbTab.addFilledComponent(pwbPanel, 1, 1, 9, 9, GridBagConstraints.BOTH);
            mainPanel.addTab(res.getString("tabResidentialServices"), pwbTab);
            mainPanel.addTab(res.getString("tabResidentialLayouts"), pwbLayoutsPanel);
        }
        // The web portal tab is built every time, but it is shown only if at least one of the
        // internet features is switched on.
        if (useLvmInternet || useBklInternet || usePwbInternet) {
            mainPanel.addTab(res.getString("tabWebPortal"), p7);
        }
        if (settingBillingTab > 0) {
            JPanel p4 = new JPanel(new BorderLayout());
            p4.add((settingBillingTab == 1 ? billingTab : billingTabUS), BorderLayout.NORTH);
            mainPanel.addTab(res.getString("tabBilling"), p4);

            JPanel p5 = new JPanel(new BorderLayout());
            p5.add(billingTab2, BorderLayout.NORTH);
            mainPanel.addTab(res.getString("tabPayment"), p5);
        }


        initializeTabSpecial();

        // The special tab is shown when any one of these features is switched on; a new feature
        // that puts controls on specialPanel must also be added to this condition, or its tab will
        // not appear.
        if (useMisInterface || useMicross || useLoadOptimizer || useBatchJob ||
                hasBde || hasEnvServices || useFinPos || useWearerGarmentsBudget || useProteus || isMAL || hasPrintTransportLabelsInAdv ||
                useCRMCustomerNumber || hasExportDelNoteInfo || settingInternalBU || useExportToCSV || useLossForPool || hasInternalCalc || hasRelatedLoanBilling
                || isAMM || hasCGPWorkspots || hasEdiFaktUS || hasCleanroomBatches || hasCUSTOMERBONUS || hasScrutiny
                || (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1)) {
            mainPanel.addTab(res.getString("tabSpecial"), specialPanel);
        }

        initializeTabFlexFields();
        if (hasFlexFields) {
            JPanel panelFlexComp = jFlexComp.initialize();
            // initialize() may return null, and then no flex fields tab is added.
            if (panelFlexComp != null) {
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(panelFlexComp, BorderLayout.NORTH);
                mainPanel.addTab(res.getString("titleFlexFields"), panel);
            }
        }

        add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Returns prevCustomer, the customer as it was before any edits on this screen.
     */
    public Customer getOriginalCustomer() {
        return prevCustomer;
    }

 //value for old password before changing in db

    @Override
    protected boolean validateObject() {
        // remember the not-null flag of the service costs price and clear it for the generic validation
        boolean customerServiceCostsNotNullCheck = txtCustomerServiceCostsPrice != null &&
            txtCustomerServiceCostsPrice.isNotNull();
        if (txtCustomerServiceCostsPrice != null) {
            txtCustomerServiceCostsPrice.setNotNull(false);
        }
        // set default values for cmbRentSpec if empty
        boolean enabledRentSpecification = false;
        // The rent specification counts as in use when at least one of the seven garment delivery
        // day check boxes is selected.
        for (int i = 0; i < 7; i++) {
            if (garmentDeliveryDaysInputFields[i].isSelected()) {
                enabledRentSpecification = true;
                break;
            }
        }
        // When the combo is disabled or no delivery day is selected, an empty selection is filled
        // from the setting, and the first entry is used if the setting does not match any option.
        if ( (!cmbRentSpecification.isEnabled() || !enabledRentSpecification) &&
            (cmbRentSpecification.getSelectedItem() == null ||
             cmbRentSpecification.getSelectedIndex() == -1)) {
            cmbRentSpecification.setSelectedOption(settingRentSpecification);
            if (cmbRentSpecification.getSelectedItem() == null ||
                cmbRentSpecification.getSelectedIndex() == -1) {
                cmbRentSpecification.setSelectedIndex(0);
            }
        }

        // emblem specification is not mandatory when it is disabled
        if (cmbEmblemSpecification.getSelectedItem() == null && !cmbEmblemSpecification.isEnabled()) {
            cmbEmblemSpecification.setNotNull(false);
        }

        if (hasFlexFields) {
            boolean isValidateObject = jFlexComp.validateObject();
            if (!isValidateObject) {
                return false;
            }

        }
        // if not valid
        if (!super.validateObject()) {
            return false;
        }

        // This check only warns; custNo stays -1 when the server call fails, so then no message is
        // shown and saving goes on.
        if (settingInternalBU && (cmbInternalBU.getSelectedItem() != null)) {
            long custNo = -1;
            try {

                custNo = ProxyAppServer.getInstance().getCustomerMgr().
                    getHighstCustNoForInternalBU(
                        ( (PersistentObject) cmbInternalBU.getSelectedItem()).
                        getID(), (srfCustomer.getSelectedCustomer()).getNumber());

            }
            catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            }

            if (custNo != -1) {
                JOptionPane.showMessageDialog(this,
                                              (res.getString("msgBUAlready") +
                                               " " + custNo),
                                              res.getString("msgWarning"),

                                              JOptionPane.WARNING_MESSAGE);
            }
        }

        if (!isAUS) {
            if (!emailAddressPanel.validateEmailAddress(this)) {
                return false;
            }
        }

        if (txtPassword != null && txtPassword.isVisible() && txtPassword.isEnabled()) {
            String emailAddress = emailAddressForWebTabPanel.getEmailAddress().trim();
            // The web tab needs exactly one valid address; any text split by ";" into more than
            // one part is rejected.
            if (emailAddress.trim().split(";").length != 1 || !ABSUtil.isValidEmail(emailAddress.trim()) ||
                emailAddress.trim().equals("")) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("errorEmailMessage"),
                                              res.getString(
                    "msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Always true at this point because of the check above; it strips a trailing ';' and
            // the spaces before storing the address.
            if (emailAddress.trim().split(";").length == 1) {
                emailAddressForWebTabPanel.setEmailAddress(emailAddress.replace(";", "").replace(" ", ""));
            }
        }

        long custNr = initialCustomer.getNumber();

        // For a new customer (mode 1) the number typed in the field is used, because the initial
        // customer's number may not be final.
        if (getMode() == 1 && (srfCustomer.getText() != null && !srfCustomer.getText().isEmpty())) {
            custNr = Long.parseLong(srfCustomer.getText());
        }

        long billtoNr = srfAccountReceivable.getSelectedCustomer().getNumber();
        long billToID = srfAccountReceivable.getSelectedCustomer().getID();
        BusinessUnit defaultInvoiceBU = (BusinessUnit) cmbDefaultInvoiceBU.getSelectedItem();

        long debtDefaultBUID = -1;
        try {

            debtDefaultBUID = ProxyAppServer.getInstance().getCustomerMgr().getCustomerDefaultBusinessUnitID(billToID);
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }

        // A customer that is not its own debtor may differ from the debtor's default business unit
        // only if the user confirms; answering No (1) cancels the save.
        if (custNr != billtoNr && (debtDefaultBUID != defaultInvoiceBU.getID())) {
            if (JOptionPane.showConfirmDialog(this,
                                              res.getString("msgDefInvNotBUDebt"),
                                              res.getString("msgWarning"),
                                              JOptionPane.YES_NO_OPTION) == 1) {
                return false;

            }
        }

        boolean isPayByCustomerForOthers = false;

        try {
            isPayByCustomerForOthers = ProxyAppServer.getInstance().getCustomerMgr().isPayByCustomerForOthers( (srfCustomer.getSelectedCustomer()).getID());
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }

        Date currentDate = new Date(System.currentTimeMillis());
        // A pay-by customer for others cannot get an activation date in the future or an inactive
        // date of today or earlier.
        if (dfDateActive.getSQLDate() != null && dfDateInactive.getSQLDate() != null &&
            currentObject != null && ( (Customer) currentObject).getCustomerBillingInfo() != null &&
            ( (ABSUtil.compareSQLDates(dfDateActive.getSQLDate(), currentDate) > 0) ||
             (ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), currentDate) <= 0)) &&
            ( (Customer) currentObject).getCustomerBillingInfo().getPayByCustomerType() > 0 &&
            isPayByCustomerForOthers) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("msgIsPayBy"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (prevDebtor != null && srfAccountReceivable.getSelectedCustomer() != null &&
            prevDebtor.getID() != srfAccountReceivable.getSelectedCustomer().getID()) {
            if (getMode() == 2) {
                boolean existsInvBUForCustButNotDebtor = false;
                try {
                    existsInvBUForCustButNotDebtor = ProxyAppServer.getInstance().getCustomerMgr().existsInvBUForCustButNotDebtor((srfCustomer.getSelectedCustomer()).getID(),
                        (srfAccountReceivable.getSelectedCustomer()).getID());
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }

                if (existsInvBUForCustButNotDebtor) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgCustomerAndDebtorDifferentInvoicedBU"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                boolean existsARTransactions = false;
                try {
                    existsARTransactions = ProxyAppServer.getInstance().getBillingMgr().existsARTransactionsForCustomer((srfCustomer.getSelectedCustomer()).getID());
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }

                if (existsARTransactions) {
                    if (settingDebtorChange > 0) {
                        if (settingDebtorChange == 2) {
                            JOptionPane.showMessageDialog(this,
                                                          res.getString("msgExistsARTrans"),
                                                          res.getString("msgError"),
                                                          JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                        else {
                            int op = JOptionPane.showConfirmDialog(this, res.getString("msgExistsARTransContinue"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
                            if (op != JOptionPane.YES_OPTION) {
                                return false;
                            }
                        }
                    }
                }

                // check unsettled invoices of the previous debtor for contract 'IN'
                if (getMode() != 1 &&
                    getMode() != 4 &&
                    getMode() != 6 &&
                    srfCustomer.getSelectedCustomer() != null && prevCustomer != null) {
                    try {
                        // status of unsettled invoices
                        long unsettledStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("IN", "1", Locale.
                            getDefault());
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("customer", 1, (srfCustomer.getSelectedCustomer()).getID(), 9);
                        sc.addCondition("debtor", 1, (prevCustomer.getDebtor()).getID(), 9);
                        sc.addCondition("status", 1, (unsettledStatusID), 9);
                        boolean existsUnsettledInvoice = ProxyAppServer.getInstance().getBillingMgr().existsInvoice(sc);
                        if (existsUnsettledInvoice) {
                            JOptionPane.showMessageDialog(this, res.getString("msgUnsettledInvoice"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                            return false;
                        }
                    }
                    catch (Exception ex) {
                        ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                    }
                }
            }
            if (useExtInvoice && prevDebtor != null && srfAccountReceivable.getSelectedCustomer() != null &&
                prevCustomer != null && prevCustomer.getID() == prevDebtor.getID() &&
                srfAccountReceivable.getSelectedCustomer().getID() != prevCustomer.getID()) {
                try {
                    if (wasPayByCustomer) {
                        int noOfCustomersConnected = getNoOfCustomersConnectedToPayBy(prevDebtor.getID());
                        if (noOfCustomersConnected > 0) {
                            JOptionPane.showMessageDialog(this,
                                                          res.getString("msgCustomersConnectedPayBy"),
                                                          res.getString("msgError"),
                                                          JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    }
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }
            }
        }
        else if (useExtInvoice && wasPayByCustomer && !cbPayByCustomer.isSelected() && prevDebtor != null) {
            try {
                int noOfCustomersConnected = getNoOfCustomersConnectedToPayBy(prevDebtor.getID());
                if (noOfCustomersConnected > 0) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgCustomersConnectedPayBy"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            }
        }

        // check if there are not exported invoices for the previous debtor
        if (getMode() == 2 && prevDebtor != null && srfAccountReceivable.getSelectedCustomer() != null &&
            prevDebtor.getID() != srfAccountReceivable.getSelectedCustomer().getID()) {
            boolean existNotExportedInvoices = false;
            CustomerBillingInfo bi = prevDebtor.getCustomerBillingInfo();
            // The billing info of the previous debtor is loaded from the server when it is not
            // already attached.
            if (bi == null) {
                bi = new CustomerBillingInfo(prevDebtor.getID());
                try {
                    bi = (CustomerBillingInfo)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(bi.getID(), CustomerBillingInfo.class);
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
            if (useExtInvoice && bi.getPrintInvoice() == 2) {
                try {
                    existNotExportedInvoices = ProxyAppServer.getInstance().getBillingMgr().existNotExportedInvStralfors(prevDebtor.getID());
                }
                catch (Exception e){
                    ExceptionHandler.handle(e);
                }
            }
            if (useExportInvoicesItella && bi.getPrintInvoice() == 2) {
                try {
                    existNotExportedInvoices = ProxyAppServer.getInstance().getBillingMgr().existNotExportedInvItella(prevDebtor.getID());
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }

            if (existNotExportedInvoices) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgNotExportedInvoices"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }


        // reset flag for deleting garment dispenser transactions
        deleteGDTransactions = false;

        addCogPrice = false;

        if (settingBillingTab == 1 && cmbPaymentType.isEnabled() &&
            cmbPaymentType.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("Choose_a_payment_type"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (useLvmInternet && (cbStockCountWebPortal.isSelected() || cbOrderByDateWebPortal.isSelected()) &&
            !cbOrderGarments.isSelected() && !cbOrderLinen.isSelected() && !cbOrderSalesItems.isSelected()) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("allowOneProductType"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // CRM customer number checks
        if (txtCRMCustomerNumber != null) {
            String str = (txtCRMCustomerNumber.getText() != null ? txtCRMCustomerNumber.getText() : "");
            int len = str.length();
            // With setting 2 the length must always be 15 or 18 characters; with setting 1 only a
            // non-empty number is checked. The user may still confirm and go on.
            if (!(len == 15 || len == 18) && (showCRMCustomerNumber == 2 || ((str.trim().length() != 0) && showCRMCustomerNumber == 1)) &&
                (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, (res.getString("msgNotLength") + " " + str + ".\n" + res.getString("msgContinue")), res.getString("msgWarning"),
                                                                         JOptionPane.YES_NO_OPTION))) {
                return false;
            }
            if (str != null && !ABSUtil.isAlphaNumeric(str) &&
                (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, (res.getString("msgNotAlpha") + "\n" + res.getString("msgContinue")), res.getString("msgWarning"),
                                                                         JOptionPane.YES_NO_OPTION))) {
                return false;
            }
            // A CRM number used by a customer other than this one blocks the save; a server error
            // also blocks it.
            try {
                DTONumber dto = ProxyAppServer.getInstance().getCustomerMgr().
                    getCustomerForCrmNumber(initialCustomer.getID(), str);
                if (dto != null) {
                    String msg = res.getString("msgCRMAlreadyExists") + " " + dto.getNumber() + " " + dto.getName();
                    JOptionPane.showMessageDialog(this,
                                                  msg,
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;

                }
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
                return false;
            }
        }

        if (cmbStatementContactPerson != null) {
            ContactPerson cp = (ContactPerson) cmbStatementContactPerson.getSelectedItem();
            if (cp != null && !cp.isActive() && cp.isInvoiceContactPerson()) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgPersonInactive2"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // customer related option "None": no other customer may still be related to this one as debtor or master account
        if (getMode() == 2 && cmbCustomerRelated.getSelectedOption() == 0) {
            long currentID = initialCustomer.getID();
            long id = 0L;
            try {
                // ExhaustedResultSetException means no other customer refers to this one, so id
                // stays 0 and the check passes.
                id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("CUSTOMER", "CUSTOMER_ID", "DEBTOR_ID", currentID, "CUSTOMERRELATED", 2);
            }
            catch (ExhaustedResultSetException e) {
                // no related customer found
            }
            catch (Exception e1) {
                ExceptionHandler.handle(e1);
            }

            if (id > 0 && id != currentID) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgCustomerRelatedDebtor2") + " " + res.getString("msgMustBeCustomerRelated2"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            id = 0L;
            try {
                id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("CUSTOMER", "CUSTOMER_ID", "MASTERACCOUNT_ID", currentID, "CUSTOMERRELATED", 3);
            }
            catch (ExhaustedResultSetException e) {
                // no related customer found
            }
            catch (Exception e1) {
                ExceptionHandler.handle(e1);
            }

            if (id > 0 && id != currentID) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgCustomerRelatedMasterAccount") + res.getString("msgMustBeCustomerRelated"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            try {
                if (prevCustomerRelatedOption != 0 &&
                    ProxyAppServer.getInstance().getCustomerMgr().existCOGItemsInCirculation(currentID,
                    (srfAccountReceivable.getSelectedCustomer()).getID(),
                    txtMasterAccount.getMasterAccount() != null ? (txtMasterAccount.getMasterAccount()).getID() : -1,
                    srfCommonCustomer.getSelectedCustomer() != null ? (srfCommonCustomer.getSelectedCustomer()).
                    getID() : -1, srfOtherCustomer.getSelectedCustomer() != null ? srfOtherCustomer.getSelectedCustomer().getID() : -1)) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgRelatedItems"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);

                    // The related option is set back to its previous value so the form matches the
                    // data that was not changed.
                    cmbCustomerRelated.setSelectedOption(prevCustomerRelatedOption);

                    return false;
                }

                // the previous option was not "None": update the customer related data
                if (prevCustomerRelatedOption != 0) {
                    ProxyAppServer.getInstance().getCustomerMgr().updateCustomerRelated(currentID);
                }
            }
            catch (Exception e1) {
                ExceptionHandler.handle(e1);
            }
        }

        if (cmbCustomerRelated.getSelectedOption() == 2) {
            long debtor_id = ( (srfAccountReceivable.getSelectedCustomer())).getID();
            int customerrelated = 0;
            try {
                customerrelated = ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedValue(debtor_id);
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            // A related customer whose own value is 0 is marked related after the user confirms;
            // the value passed differs per option (1, 4 or 5).
            if (customerrelated == 0) {
                int op = JOptionPane.showConfirmDialog(this,
                                                       res.getString("msgDebtorNoCustomerRelated"),
                                                       res.getString("msgError"),
                                                       JOptionPane.YES_NO_OPTION);
                if (op != JOptionPane.YES_OPTION) {
                    return false;
                }
                else {
                    try {
                        ProxyAppServer.getInstance().getCustomerMgr().updateCustomerRelated(debtor_id, 1);
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithDialog(e, res.getString("msgFailedUpdateDebtor"));
                        return false;
                    }
                }
            }
        }

        if (cmbCustomerRelated.getSelectedOption() == 3) {
            long maccount_id = ( (txtMasterAccount.getMasterAccount())).getID();
            int customerrelated = 0;
            try {
                customerrelated = ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedValue(maccount_id);
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            if (customerrelated == 0) {
                int op = JOptionPane.showConfirmDialog(this,
                                                       res.getString("msgMasterAccountNoCustomerRelated"),
                                                       res.getString("msgError"),
                                                       JOptionPane.YES_NO_OPTION);
                if (op != JOptionPane.YES_OPTION) {
                    return false;
                }
                else {
                    try {
                        ProxyAppServer.getInstance().getCustomerMgr().updateCustomerRelated(maccount_id, 1);
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithDialog(e, res.getString("msgFailedUpdateMasterAccount"));
                        return false;
                    }
                }
            }
        }

        if (cmbCustomerRelated.getSelectedOption() == 4) {
            long commonCustomerID = srfCustomer.getSelectedCustomer().getCommonCustomer() != null ? srfCustomer.getSelectedCustomer().getCommonCustomer().getID() : -1L;
            int customerrelated = 0;
            try {
                customerrelated = ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedValue(commonCustomerID);
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            if (customerrelated == 0) {
                int op = JOptionPane.showConfirmDialog(this,
                                                       res.getString("msgCommonCustomerNoCustomerRelated"),
                                                       res.getString("msgError"),
                                                       JOptionPane.YES_NO_OPTION);
                if (op != JOptionPane.YES_OPTION) {
                    return false;
                }
                else {
                    try {
                        ProxyAppServer.getInstance().getCustomerMgr().updateCustomerRelated(commonCustomerID, 4);
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithDialog(e, res.getString("msgFailedUpdateCommonCustomer"));
                        return false;
                    }
                }
            }
        }

        if (cmbCustomerRelated.getSelectedOption() == 5) {
            long otherCustomerID = ( (srfOtherCustomer.getSelectedCustomer())).getID();
            int customerrelated = 0;
            try {
                customerrelated = ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedValue(otherCustomerID);
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            if (customerrelated == 0) {
                int op = JOptionPane.showConfirmDialog(this,
                                                       res.getString("msgOtherCustomerNoCustomerRelated"),
                                                       res.getString("msgError"),
                                                       JOptionPane.YES_NO_OPTION);
                if (op != JOptionPane.YES_OPTION) {
                    return false;
                }
                else {
                    try {
                        ProxyAppServer.getInstance().getCustomerMgr().updateCustomerRelated(otherCustomerID, 5);
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithDialog(e, res.getString("msgFailedUpdateOtherCustomer"));
                        return false;
                    }
                }
            }
        }

        // If USA, the street 2 fields needs to be validated
        // Check at least one Street Address for each address type
        if (ABSSettings.getCurrentBusinessUnit().getPlant().getCountry().
            getCode().equals("US") || displayStreet2) {
            if (!mailAddressPanel.txtAddress1.isFilled() &&
                !mailAddressPanel.txtAddress2.isFilled()) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgAt_least_one_mail"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (!deliveryAddressPanel.txtAddress1.isFilled() &&
                !deliveryAddressPanel.txtAddress2.isFilled()) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgAt_least_one_delivery"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (settingBillingTab > 0 &&
                (customerBillingInfoActivated &&
                 billingAddress.txtAddress1.isEnabled() &&
                 !billingAddress.txtAddress1.
                 isFilled() &&
                 !billingAddress.txtAddress2.
                 isFilled())) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgAt_least_one_billing"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // Here both dates are expected to be filled; a later active date than inactive date is
        // rejected.
        if (dfDateActive.getSQLDate().compareTo(dfDateInactive.getSQLDate()) >
            0) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("msgDate_inactive_should"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // An inactive customer needs a real inactive date; the ABS maximum date counts as not set.
        if (!cbActive.isSelected() && (dfDateInactive.getSQLDate() == null ||
                                       ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), ABSUtil.getABSMaxDate()) == 0
        )) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("msgDateInactive"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (getMode() == 2 &&
            (srfAccountReceivable.getSelectedCustomer().getID() !=
             initialCustomer.getID())) {
            if ( ( (!initialCustomer.isActive() && cbActive.isSelected()) ||
                  (ABSUtil.compareSQLDates(initialCustomer.getDateInactive(), currentDate) <= 0
                   && (dfDateInactive.getSQLDate() == null || ABSUtil.compareSQLDates(dfDateInactive.getSQLDate()
                , ABSUtil.getABSMaxDate()) == 0 || ABSUtil.compareSQLDates(initialCustomer.getDateInactive()
                , currentDate) > 0)))) {
                // check that the selected debtor is still a debtor
                boolean isSelectedDebtorStillDebtor = true;
                try {
                    isSelectedDebtorStillDebtor = ProxyAppServer.getInstance().getBillingMgr().isCustDebtor( (srfAccountReceivable.getSelectedCustomer()).getID());
                }
                catch (Exception e) {
                    ExceptionHandler.handleWithDialog(e, res.getString("msgFailedUpdateMasterAccount"));
                    isSelectedDebtorStillDebtor = false;
                }

                if (!isSelectedDebtorStillDebtor) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgDebtorIsNotDebtorAnymore"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }

        if ( (txtMasterAccount.getValue() == 3) &&
            txtMasterAccount.getMasterAccount() == null) {
            JOptionPane.showMessageDialog(this,
                                          res.getString(
                "msgMaster_account_should"),
                                          res.getString("Error"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if ( (cbUseGarmentDispenser.isEnabled()) && (cbUseGarmentDispenser.isSelected()) && !
            initialCustomer.isUsesGarmentDispenser()) {
            try {
                long nrLicenses = ProxyAppServer.getInstance().getConfigurationMgr().getGarmentDispenserLicenses(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode());
                long nrCustomers = ProxyAppServer.getInstance().getCustomerMgr().getNoCustomersUsingGarmentDispenser();
                // A new garment dispenser user needs a free license: the license count must be
                // greater than the number of customers already using it.
                if (nrLicenses <= nrCustomers) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgNumber_of_licenses_of"),
                                                  res.getString("Error"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
                return false;
            }
        }

        if (!cbUseGarmentDispenser.isSelected() && initialCustomer.isUsesGarmentDispenser() && (getMode() == 2)) {
            // check if there are any employments connected to this customer
            boolean b = false;
            try {
                b = ProxyAppServer.getInstance().getGarmentMgr().existsEmploymentsWithGarmentDispenser(initialCustomer.
                    getID());
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            if (b) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgWearersConnected"),
                                              res.getString("Error"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            else {
                // check if there are registered transactions for customer
                // give possibility to User to delete transactions
                long id = 0;
                try {
                    id = ProxyAppServer.getInstance().getHelperMgr().getFirstID("GDTRANSACTION", "GDTRANSACTION_ID", "CUSTOMER_LINK_ID", initialCustomer.getID());
                }
                catch (ExhaustedResultSetException e) {
                    // no transactions found
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }

                if (id > 0) {
                    int ret = JOptionPane.showConfirmDialog(this,
                        res.getString("msgDeleteGDTrans"),
                        res.getString("msgQuestion"),
                        JOptionPane.YES_NO_CANCEL_OPTION);
                    // Cancel stops the save, Yes marks the transactions for deletion, and No keeps
                    // them and goes on.
                    if (ret == JOptionPane.CANCEL_OPTION) {
                        return false;
                    }
                    else if (ret == JOptionPane.YES_OPTION) {
                        deleteGDTransactions = true;
                    }
                }
            }
        }

        // the currency cannot be changed while price lists exist for the customer

        if (getMode() == 2 && initialCustomer != null &&
            initialCustomer.getCurrency() != null &&
            initialCustomer.getCurrency().getID() !=
            ( (Currency) cmbCurrency.getSelectedItem()).getID()) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("customer_id", 1,
                            initialCustomer.getID(), 9);
            ArrayList pricelists = null;
            try {

                pricelists = ProxyAppServer.getInstance().getContractMgr().
                    getAllPriceListPerCustomers(sc, true);
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }

            if (pricelists != null && pricelists.size() > 0) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgCannotChangeCurrency"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // in ORS module the second language must differ from the language
        if (hasORS && cmbSecondLanguage.getSelectedItem() != null &&
            cmbLanguage.getSelectedItem().equals(cmbSecondLanguage.
            getSelectedItem())) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("msgSecondLanguage"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // add warning message when no delivery schemes defined
        if ( (deliverySchemesTable.getTableModel().getDataArray() != null &&
              deliverySchemesTable.getTableModel().getDataArray().size() != 0)
            ||
            (JOptionPane.showConfirmDialog(this,
                                           res.getString("msgNo_delivery_schemes"),
                                           res.getString("msgWarning"),
                                           JOptionPane.YES_NO_OPTION) != 1
            )

            ) {

            if (useModuleEditFakt || useModuleEDIFAKTOIO) {
                try {
                    updateCheckDigit();
                    long id;
                    // The ILN/EAN number is the base part joined with the check digit before
                    // parsing; a non-numeric result is caught below and skips the check.
                    if ( (Long.parseLong(txtILNNumber.getText() +
                                         txt13Digit.getText()) > 0)) {
                        id = ProxyAppServer.getInstance().getHelperMgr().
                            getIDByCode("CUSTOMER", "ILNNUMBER", "CUSTOMER_ID",
                                        Long.parseLong(txtILNNumber.getText() +
                            txt13Digit.getText()));
                        // A number found on another customer, or on this one while it is created
                        // or copied (modes 1 and 4), needs confirmation.
                        if (id != initialCustomer.getID() ||
                            (id == initialCustomer.getID() &&
                             (getMode() == 4 ||
                              getMode() == 1))) {
                            int ret = 0;
                            if (useModuleEditFakt) {
                                ret = JOptionPane.
                                    showConfirmDialog(this,
                                                      res.getString(
                                    "msgILNNumber"),
                                                      res.getString("msgWarning"),
                                                      JOptionPane.YES_NO_OPTION);
                            }
                            else if (useModuleEDIFAKTOIO) {
                                ret = JOptionPane.
                                    showConfirmDialog(this,
                                                      res.getString("msgEANNumber"),
                                                      res.getString("msgWarning"),

                                                      JOptionPane.YES_NO_OPTION);
                            }
                            if (ret != JOptionPane.YES_OPTION) {
                                return false;

                            }
                        }
                    }
                }
                catch (ExhaustedResultSetException e) {
                    // number not used by another customer
                }
                catch (NumberFormatException e) {
                    // no valid number entered
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
            // ask for confirmation when repairs are charged with this insurance option
            if (!hasImageCare && (cmbGarmentInsurance.getSelectedOption() ==
                                  1 ||
                                  cmbGarmentInsurance.getSelectedOption() ==
                                  3) &&
                cbChargeRepairs.isSelected()) {
                int ret = JOptionPane.showConfirmDialog(this,
                    hasEasyCare ? res.getString("msgRepairEasyCare") :
                    res.getString("msgRepair"),
                    res.getString("msgWarning"),
                    JOptionPane.YES_NO_OPTION);
                if (ret != JOptionPane.YES_OPTION) {
                    return false;
                }
            }

            // ask for confirmation when the residual value is charged with this insurance option
            if (!hasImageCare && (cmbGarmentInsurance.getSelectedOption() ==
                                  2 ||
                                  cmbGarmentInsurance.getSelectedOption() ==
                                  3) &&
                cbChargeResidualValue.isSelected()) {
                int ret = JOptionPane.showConfirmDialog(this,
                    hasEasyCare ? res.getString("msgResidualValueEasyCare") :
                    res.getString("msgResidualValue"),
                    res.getString("msgWarning"),
                    JOptionPane.YES_NO_OPTION);
                if (ret != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
            if (settingBillingTab == 2 && hasCreditCardInterface &&
                customerBillingInfoActivated && sysuserAthorised) {
                if (cmbPaymentType.getSelectedOption() == 2 &&
                    !txtCreditCardProfileNumber.isFilled()) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgCreditCardProfileShouldBeFilled"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }

            }

            if (!actionDepositStock()) {
                return false;
            }

            // locker management cannot be switched on while several wearers share a bank locker
            if (getMode() == 2 && !initialCustomer.isLockerManagement() &&
                cbLockerManagement.isSelected()) {

                try {
                    if (ProxyAppServer.getInstance().getGarmentMgr().areMultipleWearersOnSameBankLocker(initialCustomer.
                        getID())) {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgMultipleWearers"),
                                                      res.getString("msgError"),
                                                      JOptionPane.ERROR_MESSAGE);
                        return false;

                    }
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);

                }

            }

            if (useExtendedCodeUniqueCog && priceCogTableDefined &&
                cbCodeUniquely.isSelected() && !cbCogAllowedOnlyPlpc.isSelected() &&
                cbCogAllowedOnlyPlpc.isEnabled()) {
                GeneralPriceList gpl = null;
                try {
                    gpl = (GeneralPriceList)ProxyAppServer.getInstance().getContractMgr().genericLoad(cogGenPriceID,
                        GeneralPriceList.class);
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                if (gpl != null && gpl.getCurrency().getID() == ( (Currency)cmbCurrency.getSelectedItem()).getID()) {
                    long id = 0;
                    if (getMode() == 2) {
                        id = currentObject.getID();
                    }
                    long idprice = 0;
                    // Only an existing customer can already have a price list; with no match the
                    // lookup error is ignored and idprice stays 0.
                    if (id > 0) {
                        try {
                            idprice = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("PRICELISTPERCUSTOMER",
                                "PRICELISTPERCUSTOMER_ID", "CUSTOMER_ID", id, "GENERALPRICELIST_ID", cogGenPriceID);
                        }
                        catch (Exception e) {
                            // no price list for the customer
                        }
                    }
                    if (idprice <= 0) {
                        int i = JOptionPane.showConfirmDialog(this, res.getString("msgPriceTableCog"),
                            res.getString("msgWarning"), JOptionPane.YES_NO_CANCEL_OPTION);
                        if (i == JOptionPane.CANCEL_OPTION) {
                            return false;
                        }
                        else if (i == JOptionPane.YES_OPTION) {
                            addCogPrice = true;

                        }
                    }
                }
            }

            int resultValidPhone = isValidPhoneFax(txtPhone, true);
            int resultValidFax = isValidPhoneFax(txtFax, true);
            // Result -3 blocks saving only when the phone/fax mask setting is 2; -2 for the phone
            // means it is empty.
            if ( (resultValidPhone == -3 && usePhoneFaxMask == 2) ||
                (resultValidFax == -3 && usePhoneFaxMask == 2)) {
                return false;

            }
            if (resultValidPhone == -2) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgNullPhone"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // ask for confirmation when the house number of the billing address is empty
            if (separateHouseNr) {
                if (billingAddress.txtHouse.getValue() == 0) {
                    int ret = JOptionPane.showConfirmDialog(this,
                        res.getString("msgHouseNr"),
                        res.getString("msgQuestion"),
                        JOptionPane.YES_NO_OPTION);
                    if (ret != JOptionPane.YES_OPTION) {
                        billingAddress.txtHouse.requestFocus();
                        return false;
                    }
                }
            }

            // If the end date for power supply is filled, the start date needs to be filled
            if (hasEnvServices) {
                if (txtWastePerYear.getValue() != 0 &&
                    dfPowerEndDate.getSQLDate() != null &&
                    dfPowerStartDate.getSQLDate() == null) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString(
                        "msgPowerStartDate"),
                                                  res.getString(
                        "msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                // The end date must not be smaller than the start date

                if (txtWastePerYear.getValue() != 0 &&
                    dfPowerStartDate.getSQLDate() != null &&
                    ABSUtil.compareSQLDates(dfPowerStartDate.getSQLDate(), dfPowerEndDate.getSQLDate()) > 0) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgPowerEndDate"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            if (useExtInvoice && cmbPaymentType.getSelectedOption() ==
                7) {
                if (srfPayByCustomer.getSelectedCustomer() == null) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgPaidByCustomer"),
                                                  res.getString(
                        "msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            if (useModuleEDIFAKTOIO) {
                //if debtor != customer check the pay-by settings of the debtor
                if (initialCustomer.getDebtor() != null && (initialCustomer.getID() != initialCustomer.getDebtor().
                    getID())) {
                    try {
                        if (initialCustomer.getDebtor().getCustomerBillingInfo() != null &&
                            initialCustomer.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
                            // Send invoice option 3 requires EDI settings; the lookup uses the
                            // debtor's pay-by customer when one is set, and the debtor itself
                            // otherwise.
                            if (cmbSendInvoiceBy.getSelectedOption() == 3) {
                                CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().
                                    getCustomerEDIInfo(
                                        initialCustomer.getDebtor().getCustomerBillingInfo().getPayByCustomer().getID());

                                if (custEdiInfo.getContactPerson() == null) {
                                    int ret = JOptionPane.showConfirmDialog(this,
                                        res.getString("msgNoCustomerEdiSettingsDefinedWarning1"),
                                        res.getString("msgWarning"),
                                        JOptionPane.YES_NO_OPTION);
                                    if (ret != JOptionPane.YES_OPTION) {
                                        return false;
                                    }
                                }
                            }
                        }
                        else {
                            if (cmbSendInvoiceBy.getSelectedOption() == 3) {
                                CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().getCustomerEDIInfo(initialCustomer.getDebtor().getID());

                                if (custEdiInfo.getContactPerson() == null) {
                                    int ret = JOptionPane.showConfirmDialog(this,
                                        res.getString("msgNoCustomerEdiSettingsDefinedWarning"),
                                        res.getString("msgWarning"),
                                        JOptionPane.YES_NO_OPTION);
                                    if (ret != JOptionPane.YES_OPTION) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                }

                else {
                    try {
                        int nr = -1;
                        if (initialCustomer.getCustomerBillingInfo() != null &&
                            initialCustomer.getCustomerBillingInfo().getPayByCustomer() != null) {
                            if (cmbSendInvoiceBy.getSelectedOption() == 3) {
                                nr = ProxyAppServer.getInstance().getCustomerMgr().getCustForEDIFAKTOIO(initialCustomer.getCustomerBillingInfo().getPayByCustomer().getID(),
                                    2);
                                CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().getCustomerEDIInfo(initialCustomer.getID());

                                if (custEdiInfo.getContactPerson() == null && nr > 0) {
                                    int ret = JOptionPane.showConfirmDialog(this,
                                        res.getString("msgNoCustomerEdiSettingsDefinedWarning"),
                                        res.getString("msgWarning"),
                                        JOptionPane.YES_NO_OPTION);
                                    if (ret != JOptionPane.YES_OPTION) {
                                        return false;
                                    }
                                }
                            }
                        }
                        else if (initialCustomer.getCustomerBillingInfo() != null &&
                                 initialCustomer.getCustomerBillingInfo().getPayByCustomerType() == 0) {
                            nr = ProxyAppServer.getInstance().getCustomerMgr().getCustForEDIFAKTOIO(initialCustomer.getID(), 3);
                            if (nr == 0) {
                                CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().getCustomerEDIInfo(initialCustomer.getID());
                                // A new or copied customer (modes 1 and 6) is checked against the
                                // EDI info held in the form, an existing one against the stored
                                // info.
                                if (cmbSendInvoiceBy.getSelectedOption() == 3 &&
                                    ( (custEdiInfo.getContactPerson() == null && getMode() == 2) ||
                                     (customerEDIInfo.getContactPerson() == null &&
                                      (getMode() == 1 || getMode() == 6)))) {
                                    JOptionPane.showMessageDialog(this,
                                                                  res.getString("msgNoCustomerEdiSettingsDefined"),
                                                                  res.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    return false;
                                }
                            }
                            else {

                                nr = ProxyAppServer.getInstance().getCustomerMgr().getCustForEDIFAKTOIO(initialCustomer.getID(), 1);
                                CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().getCustomerEDIInfo(initialCustomer.getID());

                                if (cmbSendInvoiceBy.getSelectedOption() == 3 &&
                                    custEdiInfo.getContactPerson() == null && nr > 0) {
                                    int ret = JOptionPane.showConfirmDialog(this,
                                        res.getString("msgNoCustomerEdiSettingsDefinedWarning"),
                                        res.getString("msgWarning"),
                                        JOptionPane.YES_NO_OPTION);
                                    if (ret != JOptionPane.YES_OPTION) {
                                        return false;
                                    }
                                }
                            }
                        }
                        else if (initialCustomer.getCustomerBillingInfo() != null &&
                                 initialCustomer.getCustomerBillingInfo().getPayByCustomerType() == 1) {
                            nr = ProxyAppServer.getInstance().getCustomerMgr().getCustForEDIFAKTOIO(initialCustomer.getID(), 2);
                            CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().getCustomerEDIInfo(initialCustomer.getID());

                            if (cmbSendInvoiceBy.getSelectedOption() == 3 &&
                                custEdiInfo.getContactPerson() == null && nr > 0) {
                                int ret = JOptionPane.showConfirmDialog(this,
                                    res.getString("msgNoCustomerEdiSettingsDefinedWarning"),
                                    res.getString("msgWarning"),
                                    JOptionPane.YES_NO_OPTION);
                                if (ret != JOptionPane.YES_OPTION) {
                                    return false;
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                }

            }

            // BDE: warn when the CoC number is not filled
            if (hasBde && ( (txtCocNumber.getText() == null) || ("0".equals(txtCocNumber.getText())))) {
                JOptionPane.showMessageDialog(this, res.getString("msgCocNumber"), res.getString("msgError"),
                                              JOptionPane.WARNING_MESSAGE);
            }

            if (usePWB && (cmbOutScanSortForResidential.getSelectedOption() == 5
                &&

                cmbServiceTeam.getSelectedItem() == null)) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgServiceTeam"),
                                              res.getString(
                    "msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // The VAT setting is applied during validation, before the remaining checks.
            if (hasBde) {
                setVat();
            }
            // Reset on every validation so only the current attempt can set it.
            newCutOffDate = null;
            if (getMode() == 2 &&
                (prevRentInvoiceMethod == 1 ||
                 prevRentInvoiceMethod == 2) &&
                rbRentPeriod != null && rbRentPeriod.getSelectedValue() == 0) {
                // Switching from rent invoice method 1 or 2 to the period value 0 on an existing
                // customer needs the extra check; newCutOffDate is reset above so a value left
                // from an earlier save attempt is not reused.
                if (! (canChangeInAdvanceToInArrear( ( (Customer)getObject())))) {
                    return false;
                }
            }
            if (getMode() == 2 && isCbConsolidatedInvoicesChanged &&
                existsTestInvoices(initialCustomer.getID())) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgExistsTestInvoices"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (!checkLostBusiness()) {
                return false;
            }

            // Reset on every validation; it is set to the ABS maximum date only when the customer
            // is reactivated below.
            addFlagStartDate = null;
            Customer oldCust = prevCustomer;
            Customer newCust = (Customer) getObject();
            if (getMode() == 2) {
                // The new customer object takes the entered active flag and inactive date here, so
                // the comparisons with the previous state below see the values being saved.
                newCust.setDateInactive(dfDateInactive.getSQLDate());
                newCust.setActive(cbActive.isSelected());
                long getFlagID_LinkedToAutomaticFlag = -1;
                try {
                    getFlagID_LinkedToAutomaticFlag = ProxyAppServer.getInstance().getScanMgr().
                        getFlagID_LinkedToAutomaticFlag(18L);
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                if (getFlagID_LinkedToAutomaticFlag != -1) {
                    // Deactivation cases: the active flag turned off, an inactive date set where
                    // the maximum date stood before, or one real inactive date replaced by
                    // another.
                    if ( ( (oldCust.isActive() && !newCust.isActive()) ||
                          (ABSUtil.compareSQLDates(oldCust.getDateInactive(), ABSUtil.getABSMaxDate()) == 0
                           && ABSUtil.compareSQLDates(newCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0))
                        || (ABSUtil.compareSQLDates(oldCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0 &&
                            ABSUtil.compareSQLDates(newCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0 &&
                            ABSUtil.compareSQLDates(oldCust.getDateInactive(), newCust.getDateInactive()) != 0)) {
                        if (!canAddAutomaticFlag(newCust.getDateInactive())) {
                            return false;
                        }
                    }
                    else if ( (!oldCust.isActive() && newCust.isActive())
                              || (ABSUtil.compareSQLDates(oldCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0 &&
                                  ABSUtil.compareSQLDates(newCust.getDateInactive(), ABSUtil.getABSMaxDate()) == 0)) {
                        addFlagStartDate = ABSUtil.getABSMaxDate();
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgRemoveAutomaticFlag"),
                                                      res.getString("msgWarning"),
                                                      JOptionPane.WARNING_MESSAGE);
                    }
                }
            }

            if (!cbAllowAutomaticSales.isSelected()) { // if we should not allow automatic sales
                boolean hasAutomaticSales = false;
                try {

                    hasAutomaticSales = ProxyAppServer.getInstance().getCustomerMgr().
                        existsPLPCForCustWithAutomaticSalesON( ( (Customer)getObject()).getID());

                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                if (hasAutomaticSales) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgAutomaticSalesOnPLPC"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            // with settingClusterObligated it's mandatory to choose a cluster
            if (settingClusterObligated && hasInvoicePerActivity && settingBillingTab == 1 &&
                extClusterDetails.getText().equals("?")) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgClustersPerCustomer"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // a debtor cannot be deactivated while its delivery customers are still active
            if (getMode() == 2 && newCust.getDebtor() != null &&
                newCust.getDebtor().getID() == newCust.getID()) {

                // Same deactivation test as for the automatic flag; when only the active flag is
                // switched off, the check date passed is taken from null instead of the new
                // inactive date.
                if ( ( (oldCust.isActive() && !newCust.isActive()) ||
                      (ABSUtil.compareSQLDates(oldCust.getDateInactive(), ABSUtil.getABSMaxDate()) == 0
                       && ABSUtil.compareSQLDates(newCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0))
                    || (ABSUtil.compareSQLDates(oldCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0 &&
                        ABSUtil.compareSQLDates(newCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0 &&
                        ABSUtil.compareSQLDates(oldCust.getDateInactive(), newCust.getDateInactive()) != 0)) {
                    boolean existsDeliveryCustomersStillActive = false;
                    try {
                        existsDeliveryCustomersStillActive = ProxyAppServer.getInstance().getCustomerMgr().
                            existsCustomersForDebtor(newCust.getID(), true,
                                                     (oldCust.isActive() &&
                                                      !newCust.isActive()) ? ABSUtil.fromDateToLong(null) :
                                                     ABSUtil.fromDateToLong(newCust.getDateInactive()));
                    }
                    catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                    if (existsDeliveryCustomersStillActive) {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgDeliveryCustomersStillActive"),
                                                      res.getString("msgError"),
                                                      JOptionPane.ERROR_MESSAGE);
                        return false;
                    }

                }
            }

            // US tax definition: customer, debtor, common customer and master account
            // must be in the same country
            if (isTaxDefinitionUS) {
                switch (checkCountryMatching()) {
                    case 1: {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString(
                            "msgCustomerAndDebtorDifferentCountries"),
                                                      res.getString("msgError"),

                                                      JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    case 2: {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString(
                            "msgCustomerAndCommonCustomerDifferentCountries"),
                                                      res.getString("msgError"),
                                                      JOptionPane.ERROR_MESSAGE);
                        return false;

                    }
                    case 3: {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString(
                            "msgCustomerAndMasterAccountDifferentCountries"),
                                                      res.getString("msgError"),
                                                      JOptionPane.ERROR_MESSAGE);
                        return false;

                    }
                }

            }

            // Reset here and set only when the user agrees to update the AR transactions for a
            // changed pay-by customer.
            updateARTransactions = false;
            if (hasRAS && initialCustomer.getCustomerBillingInfo() != null && newCust.getCustomerBillingInfo() != null) {
                Customer newPayByCustomer = srfPayByCustomer != null ? srfPayByCustomer.getSelectedCustomer() : null;
                Customer oldPayByCustomer = initialCustomer.getCustomerBillingInfo().getPayByCustomer();
                // A pay-by change is detected whether one is added, removed or replaced by a
                // customer with a different ID.
                boolean checkTransactions = ( (oldPayByCustomer == null && newPayByCustomer != null) ||
                                             (oldPayByCustomer != null && newPayByCustomer == null) ||
                                             (oldPayByCustomer != null && newPayByCustomer != null &&
                                              oldPayByCustomer.getID() != newPayByCustomer.getID())
                    );
                if (checkTransactions) {
                    try {
                        boolean existsAR = ProxyAppServer.getInstance().getBillingMgr().checkInvoicesForPayByCustomer(newCust.getID());
                        if (existsAR) {
                            int option = JOptionPane.showConfirmDialog(this, res.getString("payBycheck"),
                                                                       res.getString("msgWarning"),
                                                                       JOptionPane.YES_NO_CANCEL_OPTION);
                            if (option == JOptionPane.CANCEL_OPTION) {
                                return false;
                            }
                            else if (option == JOptionPane.YES_OPTION) {
                                updateARTransactions = true;
                            }
                        }
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithLogOnly(e, "Error");
                    }

                }
            }

            if (!settingAllowDuplicateSalePers && srfSalesEmpl1 != null && srfSalesEmpl1.getSelectedEmployee() != null &&
                srfSalesEmpl2 != null && srfSalesEmpl2.getSelectedEmployee() != null &&
                srfSalesEmpl1.getSelectedEmployee().equals(srfSalesEmpl2.getSelectedEmployee())) {
                JOptionPane.showMessageDialog(this, res.getString("msgEqualSalesPers"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // a manually entered customer number must be within the default range
            if (!hasCRM && !ErpSettings.getInstance().hasErpIntegrationModule() && settingDefaultCustomerNr == 4 &&
                (getMode() == 1 ||
                 (getMode() == 2 && initialCustomer.getNumber() != Long.parseLong(srfCustomer.getText()))) &&
                ( (Long.parseLong(srfCustomer.getText()) < defaultCustomerMin ||
                   Long.parseLong(srfCustomer.getText()) > defaultCustomerMax))) {
                JOptionPane.showMessageDialog(this, res.getString("msgCustNrNotInRange"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // new customer with routes: ask for the service start date
            if (getMode() == 1) {
                ArrayList data = deliverySchemesTable.getTableModel().getDataArray();
                if (data != null) {
                    Iterator it = data.iterator();
                    boolean existRoutes = false;
                    while (it.hasNext() && !existRoutes) {
                        Object delivScheme = it.next();
                        if (delivScheme instanceof CustomerDeliverySchemePerWeek) {
                            if ( ( (CustomerDeliverySchemePerWeek)delivScheme).getAllRoutes() != null &&
                                ( (CustomerDeliverySchemePerWeek)delivScheme).getAllRoutes().size() > 0) {
                                existRoutes = true;
                            }
                        }
                        else if (delivScheme instanceof CustomerDeliveryScheme &&
                                 ( (CustomerDeliveryScheme)delivScheme).getAllRoutes() != null &&
                                 ( (CustomerDeliveryScheme)delivScheme).getAllRoutes().size() > 0) {
                            existRoutes = true;
                        }
                    }
                    if (existRoutes) {
                        // The dialog asks for the service start date once any delivery scheme of a
                        // new customer has routes.
                        JCustomerBasic.AddCustomerToRouteDialog dialog = new JCustomerBasic.AddCustomerToRouteDialog(getParentFrame());
                        serviceStartDate = dialog.getDate();
                    }
                }
            }

            if (cmbBankInstitution != null && cmbBankInstitution.getSelectedItem() != null &&
                ( (BankInstitution)cmbBankInstitution.getSelectedItem()).isElevenProof()) {
                if (txtBankAccount.getText() != null && !txtBankAccount.getText().trim().equals("")) {
                    if (!BankInstitution.isElevenProof(txtBankAccount.getText())) {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgElevenProof"),
                                                      res.getString(
                            "msgError"),
                                                      JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }

            // The not-null flag of the service costs price was cleared at the start so the generic
            // validation would not reject an empty price; it is checked here instead and restored
            // on failure, so the field is marked mandatory again for the next attempt.
            if (customerServiceCostsNotNullCheck && (txtCustomerServiceCostsPrice.getAllPrices() == null ||
                                                     txtCustomerServiceCostsPrice.getAllPrices().size() == 0)) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("lblServiceCosts") + " " + res.getString("lblPrice") + " " +
                                              res.getString("msgshould_be_filled_"),
                                              res.getString("msgWarning"),
                                              JOptionPane.WARNING_MESSAGE);
                txtCustomerServiceCostsPrice.setNotNull(customerServiceCostsNotNullCheck);
                return false;
            }

            if (cmbQualityGrade.isEnabled() &&
                cmbQualityGrade.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgAfterwards_Text") + " " + res.getString(
                    "msgshould_be_filled_"),
                                              res.getString(
                    "msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // This repeats the check above and shows the same message.
            if (cmbQualityGrade.isEnabled() &&
                cmbQualityGrade.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgAfterwards_Text") + " " + res.getString(
                    "msgshould_be_filled_"),
                                              res.getString(
                    "msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (getMode() == 2) {
                boolean existsCAwithDifferentInvoiceBU = false;
                try {
                    existsCAwithDifferentInvoiceBU =
                        ProxyAppServer.getInstance().getCustomerMgr().
                        isInvoicedByDifferentBU(srfCustomer.getSelectedCustomer().getID(),
                                                ( (PersistentObject)cmbDefaultInvoiceBU.getSelectedItem()).getID());
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }
                if (existsCAwithDifferentInvoiceBU) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgDifferentInvoiceBU"),
                                                  res.getString("msgWarning"),
                                                  JOptionPane.WARNING_MESSAGE);
                }
            }
            ContactPerson ccp = (ContactPerson)cmbConsignmentContactPerson.getSelectedItem();
            if (ccp == null && cbConsignmentNoteToEmail.isSelected()) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgContactPersonNotFilled"),
                                              res.getString("msgWarning"),
                                              JOptionPane.WARNING_MESSAGE);
                return false;
            }
            if (ccp != null && !ccp.isActive()) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgConsignmentPersonInactive"),
                                              res.getString("msgWarning"),
                                              JOptionPane.WARNING_MESSAGE);
                return false;
            }
            // Reached only with a contact person set, since a null person with this box selected
            // was rejected above.
            if (cbConsignmentNoteToEmail.isSelected() && ccp.getEMail() == null) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgConsignmentPersonNoEmail"),
                                              res.getString("msgWarning"),
                                              JOptionPane.WARNING_MESSAGE);
                return false;
            }
            // The internal LOG and COG calculation values may not be greater than 100.
            double maxValue = 100;
            if (hasInternalCalc && txtInternalCalcLOG.isFilled() && txtInternalCalcLOG.getValue() > maxValue) {
                JOptionPane.showMessageDialog(this, res.getString("msgMaxValueLOG"));
                return false;
            }
            if (hasInternalCalc && txtInternalCalcCOG.isFilled() && txtInternalCalcCOG.getValue() > maxValue) {
                JOptionPane.showMessageDialog(this, res.getString("msgMaxValueCOG"));
                return false;
            }

            // All address panels must pass their not-null checks; the billing panels are skipped
            // when they do not exist.
            boolean ret = mailAddressPanel != null && mailAddressPanel.checkNotNullFields() &&
                deliveryAddressPanel != null && deliveryAddressPanel.checkNotNullFields() &&
                (billingAddress == null || billingAddress.checkNotNullFields()) &&
                (billingAddress2 == null || billingAddress2.checkNotNullFields());
            if (!ret) {
                return ret;
            }
            // warn when no invoice copies are printed and the invoice is not sent by e-mail
            if (sfInvoiceCopies != null && sfInvoiceCopies.getIntValue() == 0 && cbSendByEmailDir != null &&
                !cbSendByEmailDir.isSelected()) {
                // Only No or closing the dialog stops the save here; Yes saves a customer whose
                // invoice is neither printed nor sent by e-mail.
                if (JOptionPane.showConfirmDialog(this, res.getString("msgInvoiceIsNotPrinted"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.ERROR_MESSAGE) != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
            if (useFakt && usePWB) {
                GeneralPriceList gpl = (GeneralPriceList)cmbEndUserPriceList.getSelectedItem();
                if (gpl != null && !gpl.isActive() &&
                    JOptionPane.showConfirmDialog(this, res.getString("msgEndUserPriceListNotActive"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.ERROR_MESSAGE) !=
                    JOptionPane.YES_OPTION
                        ) {
                    return false;
                }

            }

            if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1) {
                if (mainOrderCutOffDate.getDate() == null && mainOrderExpectedDeliveryDate.getDate() != null) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("errorMainOrdercutoffdate"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                if (mainOrderExpectedDeliveryDate.getDate() == null && mainOrderCutOffDate.getDate() != null) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("errorMainOrderDelivDate"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                if (mainOrderExpectedDeliveryDate.getDate() != null && mainOrderCutOffDate.getDate() != null) {
                    if (ABSUtil.compareSQLDates(mainOrderCutOffDate.getDate(),
                                                mainOrderExpectedDeliveryDate.getDate()) > 0) {

                        if (JOptionPane.showConfirmDialog(this,
                                                          res.getString("errorMainOrderSmallDate"),
                                                          res.getString("msgWarning"),
                                                          JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.ERROR_MESSAGE) != JOptionPane.YES_OPTION) {
                            return false;
                        }
                    }
                }
            }

            // For main customer types 3 and 2 the missing locker routes are listed in one warning,
            // one route per line, and saving goes on.
            if (srfCustomer.getSelectedCustomer() != null &&
                (srfCustomer.getSelectedCustomer()).getMainCustomerType() == 3) {
                ArrayList missingRoutes = null;
                try {
                    missingRoutes = ProxyAppServer.getInstance().getCustomerMgr().existsRoutesForLockerSubCustomer(srfCustomer.getSelectedCustomer().getID());
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }
                if (missingRoutes != null && missingRoutes.size() > 0) {
                    Iterator it = missingRoutes.iterator();
                    DTORoute missingRoute = null;
                    StringBuffer message = new StringBuffer();
                    message.append(res.getString("errorSaveMainLockerCust1") + "\n");
                    while (it.hasNext()) {
                        missingRoute = (DTORoute)it.next();
                        message.append("             " + res.getString("errorSaveMainLockerCust7") + " ");
                        message.append(missingRoute.getNumber() + ", " +
                                       missingRoute.getDescription() + ", " +
                                       res.getString("errorSaveMainLockerCust6") + " " +
                                       missingRoute.getDeliveryScheme().getCode() + " " +
                                       res.getString("errorSaveMainLockerCust2") + " " +
                                       missingRoute.getDrivingDay().getID() + ", " +
                                       missingRoute.getDrivingDay().getCode() + ", " +
                                       res.getString("errorSaveMainLockerCust5") +
                                       missingRoute.getDeliveryScheme().getDescriptionUserLang() +
                                       "\n");
                    }
                    JOptionPane.showMessageDialog(this, message.toString(), res.getString("msgWarning"),
                                                  JOptionPane.WARNING_MESSAGE);
                }
            }

            if (srfCustomer.getSelectedCustomer() != null &&
                (srfCustomer.getSelectedCustomer()).getMainCustomerType() == 2) {
                ArrayList missingRoutes = null;
                try {
                    missingRoutes = ProxyAppServer.getInstance().getCustomerMgr().existsRoutesForLockerMainCustomer(srfCustomer.getSelectedCustomer().getID());
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }
                if (missingRoutes != null && missingRoutes.size() > 0) {
                    Iterator it = missingRoutes.iterator();
                    DTORoute missingRoute = null;
                    StringBuffer message = new StringBuffer();
                    message.append(res.getString("errorSaveMainLockerCust3") + "\n");
                    while (it.hasNext()) {
                        missingRoute = (DTORoute)it.next();
                        message.append("             " + res.getString("errorSaveMainLockerCust7") + " ");
                        message.append(missingRoute.getNumber() + ", " +
                                       missingRoute.getDescription() + ", " +
                                       res.getString("errorSaveMainLockerCust5") + " " +
                                       missingRoute.getDeliveryScheme().getCode() + " " +
                                       res.getString("errorSaveMainLockerCust4") + " " +
                                       missingRoute.getDrivingDay().getID() + ", " +
                                       missingRoute.getDrivingDay().getCode() + ", " +
                                       res.getString("errorSaveMainLockerCust6") + " " +
                                       missingRoute.getDeliveryScheme().getDescriptionUserLang() +
                                       "\n");
                    }
                    JOptionPane.showMessageDialog(this, message.toString(), res.getString("msgWarning"),
                                                  JOptionPane.WARNING_MESSAGE);
                }
            }

            // validate a changed web portal password
            if (useBklInternet && useWearerWeb) {
                if (cbWearerWebPortal.isSelected()) {
                    WEBUser w = new WEBUser();
                    // The stored old password is set on the web user before a new customer's value
                    // is blanked, so in mode 1 the comparison below treats any entered password as
                    // a change.
                    w.setPassword(oldPassword);
                    if (getMode() == 1) {
                        oldPassword = "";
                    }
                    // Validation runs only when the entered password differs from the remembered
                    // one; an unchanged password is not checked again.
                    if (oldPassword != null && !oldPassword.equals(txtPassword.getText())) {
                        w.setPassword(oldPassword);
                        int r = w.validatePassword(oldPassword, txtPassword.getText(), passwordComplexitySysSetting,
                                                   minPassLengthSysSetting,
                                                   emailAddressForWebTabPanel.getEmailAddress(), false);

                        if (r != 0) {
                            ABSResourceBundle res1 = ABSResourceBundle.getBundle(
                                "WebUser_Res");
                            switch (r) {
                                case 1:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_OLD_INVALID"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 2:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_NEW_INVALID"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 20:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_MIN_LENGTH") + minPassLengthSysSetting,
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 100:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_MS_MIN_LEN"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 101:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_MS_UP_LOW_CASE"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 102:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_MS_ONE_NR_ONE_ALPHA"),
                                                                  res1.
                                                                  getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 103:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_MS_LOGINNAME"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                default:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgError_password"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                            }
                            return false;
                        }
                    }
                }
            }
            if (isSMG) {
                ArrayList allDeliveryDays = getGarmentDeliveryDays();
                if (usePWB) {
                    allDeliveryDays.addAll(getPwbDeliveryDays());
                }
                if (initialLinenDeliverydays != null) {
                    allDeliveryDays.addAll(initialLinenDeliverydays);
                }
                if (allDeliveryDays.size() == 0 &&
                    JOptionPane.showConfirmDialog(this,
                                                  res.getString("msgSelectOneDeliveryDay") + "\n" +
                                                  res.getString("msgContinue"),
                                                  res.getString("msgWarning"),
                                                  JOptionPane.YES_NO_OPTION
                ) == JOptionPane.NO_OPTION
                    ) {
                    return false;
                }
            }

            //the load optimizer should not be used when the linen smoother is used and the
            //Auto load packing checkbox is checked
            if (useLinenSmoothener && useLoadOptimizer && cbAutoLoadPacking.isSelected() &&
                (cmbLinenReduceFactor.getSelectedOption() == 5 ||
                 cmbLinenReduceFactor.getSelectedOption() == 1 ||
                 cmbLinenReduceFactor.getSelectedOption() == 2 ||
                 cmbLinenReduceFactor.getSelectedOption() == 3)) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgCombinationLinenSmoothenerAndLoadOptimizer"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (getMode() != 1 && srfCustomer.getSelectedCustomer() != null
                && prevInvoiceFrecvency > -1
                && txtContractCoefficientValue != null) {
                if (prevContractCoefficient != txtContractCoefficientValue.getValue() &&
                    prevInvoiceFrecvency != 112L) {

                    if (cmbInvoiceFrequency.getSelectedItem() != null &&
                        ( (InvoiceFrequency)cmbInvoiceFrequency.getSelectedItem()).getID() == 112L) {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgAllPricesAreUpdatedWithTheCoefficientDefinedOnCustomer"),
                                                      res.getString("msgWarning"),
                                                      JOptionPane.WARNING_MESSAGE);
                        // Returns true at once, so the SEPA end-date warning after this block is
                        // skipped when the invoice frequency switches to 112.
                        return true;
                    }

                }
                else if (prevContractCoefficient != txtContractCoefficientValue.getValue() &&
                         prevInvoiceFrecvency == 112L) {
                    if (cmbInvoiceFrequency.getSelectedItem() != null &&
                        ( (InvoiceFrequency)cmbInvoiceFrequency.getSelectedItem()).getID() == 112L) {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgCoefficientIsChanged"),
                                                      res.getString("msgWarning"),
                                                      JOptionPane.WARNING_MESSAGE);
                        // Same early return as above: the SEPA end-date check below is skipped for
                        // this case.
                        return true;
                    }
                }
            }

            // This is only a warning for a SEPA authorization that ends before today.
            if (SEPAAuthorization > 0 && !"".equals(txtSEPAAuthorizationNumber.getText()) &&
                txtSEPAAuthorizationNumber.getText() != null &&
                ABSUtil.compareSQLDates(dfSEPAEndDate.getSQLDate(), currentDate) < 0) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgSEPAEndDateInPast"),
                                              res.getString("msgWarning"),
                                              JOptionPane.WARNING_MESSAGE);
            }
            return true;

        }
        // Reached only when the user answers No (option 1) to the warning about missing delivery
        // schemes; every other path inside the block returns earlier.
        return false;
    }

    @Override
    public void actionDestroy() {
        // The parent cleanup runs first, then the owned dialogs are released; dialog1 is set to
        // null so it is not destroyed twice.
        super.actionDestroy();
        destroyDialogContainerRecording();
        if (custNonBusinessDaysForm != null) {
            custNonBusinessDaysForm.dispose();
        }
        if (dialog1 != null) {
            dialog1.actionDestroy();
            dialog1 = null;
        }
    }

	// ------------------------------------------------------------
	// billing (European version)
	// ------------------------------------------------------------

	protected void initializeTabBillingEU() {

		// Builds the billing and payment tabs for the EU variant. Server settings and module
		// licences are read first because many of the fields below are only created when a module
		// is present. The components are then laid out on billingTab and billingTab2. The layout
		// part must stay after the creation part, since it adds fields that exist only when their
		// module flag is set.
		int creditSqueezeType = ProxyAppServer.getInstance().getIntegerSettingValue("CREDITSQUEEZETYPE");

		// The licence lookups below go through the current business unit's plant code. A failed
		// lookup is reported and leaves the flag false, so that feature stays hidden instead of
		// aborting the form.
		boolean hasFaxLicense = false;
		try {
			hasFaxLicense = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FAXMODULE");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

		useExtInvoice = false;
		try {
			useExtInvoice = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTINVOICESTRALFORS");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			useExtInvoice = false;
		}
		
		// These two flags are not reset before the lookup, so on failure they keep whatever value
		// the field already had. Only their combination matters later: cbInsuranceCompany is
		// created and placed when either one is true.
		try {
			hasCappedClientInvoices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CAPPEDCLIENTINVOICES");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		try {
			hasResidentialFlatRate = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLIENTCEILINGAMOUNT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		useExportInvoicesItella = false;
		try {
			useExportInvoicesItella = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTINVOICESITELLA");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			useExportInvoicesItella = false;
		}
		
		// A failure here is only logged, not shown to the user. The button stays hidden and the
		// cluster row falls back to the plain combo box.
		hasInvoicePerActivity = false;
		try {
			hasInvoicePerActivity = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEPERACTIVITY");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		hasDirectInvoiceAllServices = false;
		try {
			hasDirectInvoiceAllServices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "DIRECTINVOICEALLSERVICES");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		hasMinInvoiceAmntToBeReached = ProxyAppServer.getInstance().getBooleanSettingValue("MININVOICEAMNTTOBEREACHED");
		
		titleInvoice = new JABSFaddingLabel();
		titleInvoice.setText(res.getString("titleInvoice_Text"));		

		// Decides whether the invoice frequency combo is optimised. A failure leaves isBDE at its
		// prior value.
		try {
			isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		hasCustomerCostSpec = false;
		try {
			hasCustomerCostSpec = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERCOSTSPEC");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		
		useExtInvoiceSMG = false;
		try {
			useExtInvoiceSMG = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTINVOICESSMG");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			useExtInvoiceSMG = false;
		}
		
		try {
			useLossForPool = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		// The loss-for-pool settings fall back to 0 or false when they cannot be read. With
		// lossForPoolMethod 0, the no-of-days spinner is never created, because it exists only
		// when the method is 2.
		try {
			lossForPoolMethod = ProxyAppServer.getInstance().getIntegerSettingValue("LOSSFORPOOLMETHOD");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			lossForPoolMethod = 0;
		}
		
		try {
			chargeLossUniquePoolDays = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGELOSSUNIQUEPOOLDAYS");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			chargeLossUniquePoolDays = 0;
		}
		
		try {
			chargeLossForPoolItems = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGELOSSFORPOOLITEMS");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			chargeLossForPoolItems = 0;
		}
		
		try {
			isChargeLossForPoolItemsDefault  = ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSFORPOOLITEMS");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			isChargeLossForPoolItemsDefault = false;
		}
		
		try {
			isChargeLossUniquePoolDaysDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSUNIQUEPOOLDAYS");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			isChargeLossUniquePoolDaysDefault = false;
		}
		
		try {
			lossForPoolTrigger = ProxyAppServer.getInstance().getIntegerSettingValue("LOSSFORPOOLTRIGGER");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			lossForPoolTrigger = 0;
		}
		
		try {
			isLossForPoolTriggerDefault  = ProxyAppServer.getInstance().isSettingUsedAsDefault("LOSSFORPOOLTRIGGER");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			isLossForPoolTriggerDefault = false;
		}

		// This value is used unguarded as the character limit of the VAT number field.
		int VATNumberLength = ProxyAppServer.getInstance().getIntegerSettingValue("VATNUMBERLENGTH");
		
		lblInvoiceFrequency = new JLabel();
		lblInvoiceFrequency.setText(res.getString("lblFrequency"));

		// Invoice frequency is mandatory. Combo optimisation is switched off only for the BDE
		// database.
		cmbInvoiceFrequency = InvoiceFrequencyComboBox.createEmptyComboBox();
		if (!isBDE) {
			cmbInvoiceFrequency.setOptimiseCombo(true);
		} else {
			cmbInvoiceFrequency.setOptimiseCombo(false);
		}
		cmbInvoiceFrequency.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbInvoiceFrequency.setNotNull(true);
		cmbInvoiceFrequency.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionInvoiceFrequency();
			}
		});
		lblInvoiceFrequency.setLabelFor(cmbInvoiceFrequency);

		cbContractCoefficient = new JABSCheckBox();
		cbContractCoefficient.addActionListener(ev -> actionSelectContractCoefficient());		

		lblContractCoefficientValue = new JLabel();
		lblContractCoefficientValue.setText(res
				.getString("cbContractCoefficient"));

		txtContractCoefficientValue = new JABSRealTextField();
		txtContractCoefficientValue.setNotNull(true);
		lblContractCoefficientValue.setLabelFor(txtContractCoefficientValue);
		txtContractCoefficientValue.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtContractCoefficientValue
				.setNoOfChars(15);
		txtContractCoefficientValue
				.setFractionDigits(3);

		lblCluster = new JLabel();
		lblCluster.setText(res.getString("lblCluster_Text"));
		
		extClusterDetails = new JCustomerBasic.ClustersPerCustomerExternalField(this);
		extClusterDetails.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);

		cmbCluster = ClusterComboBox.createComboBox(true);
		cmbCluster.setHighlightUnavailableObject(true);
		cmbCluster.setOptimizedCombo(true);
		cmbCluster.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

		try {
			settingClusterObligated = ProxyAppServer.getInstance().getBooleanSettingValue("CLUSTEROBLIGATED");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// Cluster becomes mandatory only when CLUSTEROBLIGATED is set. If the read fails, the
		// field keeps its previous value.
		cmbCluster.setNotNull(settingClusterObligated);

		lblCluster.setLabelFor(cmbCluster);

		lblMinInvoiceAmount = new JLabel();
		lblMinInvoiceAmount.setText(res.getString("lblMinInvoiceAmount_Text"));

		// The two fraction digits are only a fallback. When a currency is already selected, its
		// invoice-amount decimal count replaces them.
		txtMinInvoiceAmount = new JABSRealTextField();
		txtMinInvoiceAmount.setNoOfChars(12);
		txtMinInvoiceAmount.setFractionDigits(2);

		if (cmbCurrency.getSelectedItem() != null) {
			txtMinInvoiceAmount.setFractionDigits(((Currency) cmbCurrency
					.getSelectedItem()).getInvoiceAmountDecimals());
		}

		txtMinInvoiceAmount.setNotNull(true);
		lblMinInvoiceAmount.setLabelFor(txtMinInvoiceAmount);

		txtMinInvoiceAmountCurrency = new JABSRedisplayField();

		cbWeeklyMinInvAmount = new JABSCheckBox();
		cbWeeklyMinInvAmount.setText(res.getString("cbWeeklyMinInvAmount"));

		txtMinInvoiceAmount.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableWeeklyMinInvAmtCheckBox();
			}
		});

		// Temporary focus loss, such as switching windows, is ignored. The weekly checkbox is
		// re-evaluated only when the user really leaves the field.
		txtMinInvoiceAmount.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (e.isTemporary()) {
					return;
				}
				enableWeeklyMinInvAmtCheckBox();
			}
		});

		// Removing text does not re-evaluate the per-split-group option; only inserts and
		// attribute changes do. Clearing the amount therefore leaves that option in its previous
		// enabled state until another edit or a split-invoice change.
		txtMinInvoiceAmount.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				enableDisableMinInvPerSplitGroup();
			}
			public void removeUpdate(DocumentEvent e) {
			}
			public void changedUpdate(DocumentEvent e) {
				enableDisableMinInvPerSplitGroup();
			}
		});
		
		
		lblMinInvoiceAmountToBeReached = new JLabel();
		lblMinInvoiceAmountToBeReached.setText(res.getString("lblMinInvoiceAmountToBeReached_Text"));
		// Unlike the plain minimum amount, this value must be positive. It also takes its decimal
		// count from the selected currency.
		txtMinInvoiceAmountToBeReached = new JABSRealTextField();
		txtMinInvoiceAmountToBeReached.setNoOfChars(12);
		txtMinInvoiceAmountToBeReached.setFractionDigits(2);
		txtMinInvoiceAmountToBeReached.setPositive(true);
		if (cmbCurrency.getSelectedItem() != null) {
			txtMinInvoiceAmountToBeReached.setFractionDigits(((Currency) cmbCurrency
					.getSelectedItem()).getInvoiceAmountDecimals());
		}
		txtMinInvoiceAmountToBeReached.setNotNull(true);
		lblMinInvoiceAmountToBeReached.setLabelFor(txtMinInvoiceAmountToBeReached);
		txtMinInvoiceAmountToBeReachedCurrency = new JABSRedisplayField();
		txtMinInvoiceAmountToBeReachedCurrency.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		

		cbSplitInvoicesPerActivity = new JABSCheckBox();
		cbSplitInvoicesPerActivity.setText(res.getString("cbSplitInvoicesPerActivity_Text1"));
		
		lblRentPeriod = new JLabel();
		lblRentPeriod.setText(res.getString("lblRentPeriod_Text"));
		
		rbRentPeriod = new JCustomerInner.RentPeriodComboModel().createABSRBBtnGroup();
		rbRentPeriod.addPropertyChangeListener(new JCustomerBasic.RentPeriodChangeListener());
		
		cbCorrectAdditionsOnly = new JABSCheckBox();
		cbCorrectAdditionsOnly.setText(res.getString("cbCorrectAdditionsOnly"));

		cbChargeVat = new JABSCheckBox();
		cbChargeVat.setText(res.getString("cbChargeVat_Text"));
		cbChargeVat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionChargeVat();
			}
		});

		lblVatNumber = new JLabel();
		lblVatNumber.setText(res.getString("lblVatNumber_Text"));

		txtVatNumber = new JABSStringTextField();
		// The character limit comes from the VATNUMBERLENGTH setting read above.
		txtVatNumber.setNoOfChars(VATNumberLength);
		lblVatNumber.setLabelFor(txtVatNumber);
		
		// The sales order discount is a percentage, capped at 100.0 with two decimals. It exists
		// only with TRADE.
		if(useTRADE)
		{
			lblSalesOrderDisc = new JABSLabel(res.getString("lblSalesOrderDisc"));
			lblSalesOrderDisc.setName("lblSalesOrderDisc");
			txtSalesOrderDisc = new JABSRealTextField();
			txtSalesOrderDisc.setNoOfChars(6);
			txtSalesOrderDisc.setFractionDigits(2);
			txtSalesOrderDisc.setMaxValue(100.0);
			txtSalesOrderDisc.setName("txtSalesOrderDisc");
			lblSalesOrderDisc.setLabelFor(txtSalesOrderDisc);
		}

		// With the loss-for-pool module, the after-X-days checkbox drives the trigger combo. With
		// method 2 it also drives the days spinner, unless the day count is fixed. The listener
		// reads sfChargeLossForPoolNoDays and cmbLossChargeTrigger when it fires, not when it is
		// added, so creating them afterwards in this block is fine.
		if(useLossForPool)
		{
			
			cbChargeLossForPoolAfterXDays = new JABSCheckBox();
			cbChargeLossForPoolAfterXDays.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {	
					if(lossForPoolMethod == 2)
					{
						sfChargeLossForPoolNoDays.setEnabled(cbChargeLossForPoolAfterXDays.isSelected() && !isFixedChargeLossUniquePoolDays);
					}
					cmbLossChargeTrigger.setEnabled(cbChargeLossForPoolAfterXDays.isSelected());
				}
			});
			if(lossForPoolMethod == 2)
			{
				sfChargeLossForPoolNoDays = new JABSSpinField();
				// The day count is kept to 1–999 and starts from the CHARGELOSSUNIQUEPOOLDAYS
				// setting.
				sfChargeLossForPoolNoDays.setMinMaxValues(1, 999);
				sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);		
				lblChargeLossForPoolNoDays = new JLabel();
				lblChargeLossForPoolNoDays.setText(res.getString("lblChargeLossForPoolDays"));
				cbChargeLossForPoolAfterXDays.setText(res.getString("cbChargeLossForPoolAfter_Text"));
 
			} else {
				cbChargeLossForPoolAfterXDays.setText(res.getString("cbChargeLossForPoolAfter_Text2"));
			}
			
			lblLossGraceScheme = new JLabel(res.getString("lblLossGraceScheme"));
			cmbLossGraceScheme = LossGraceSchemeComboBox.createComboBox();
			cmbLossGraceScheme.setPreferredSize(new Dimension(200,17));
			cmbLossChargeTrigger = LossChargeTriggerComboBox.createComboBox();
			cmbLossChargeTrigger.setPreferredSize(new Dimension(200,17));
			// Sorting is turned off so the trigger options keep their model order.
			cmbLossChargeTrigger.setSortingAllowed(false);
		}

		if (hasCustomerCostSpec){
			cbPrintTaxOnAppendix = new JABSCheckBox();
			cbPrintTaxOnAppendix.setText(res.getString("lblPrintTaxOnAppendix"));
		}
		
		btnSpecialCharges = new JABSButton();
		btnSpecialCharges.setText(res.getString("btnSpecialCharges_Text"));
		btnSpecialCharges.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionSpecialCharge();
			}
		});
		btnSpecialCharges.setPreferredSize(new java.awt.Dimension(150, 23));
		
		btnAppendixes = new JABSButton();
		btnAppendixes.setText(res.getString("btnAppendixes_Text"));
		btnAppendixes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionInvoiceAppendix();
			}
		});
		btnAppendixes.setPreferredSize(new java.awt.Dimension(150, 23));
		
		btnCommentOnInvoice = new JABSButton();
		btnCommentOnInvoice.setText(res.getString("btnCommentOnInvoice_Text"));
		btnCommentOnInvoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionInvoiceComment(1);
			}
		});
		btnCommentOnInvoice.setPreferredSize(new java.awt.Dimension(150, 23));

		btnCustomerActivities = new JABSButton();
		btnCustomerActivities.setText(res.getString("CustomerActivities_Text"));
		btnCustomerActivities.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCustomerActivities();
			}
		});
		btnCustomerActivities.setPreferredSize(new java.awt.Dimension(150, 23));
		// The activities button is always created, because it is always laid out, but it is
		// visible only with invoice-per-activity.
		btnCustomerActivities.setVisible(hasInvoicePerActivity);

		if (hasDownPayments) {
			btnDownPayments = new JABSButton();
			btnDownPayments.setText(res.getString("btnDownPayments_Text"));
			btnDownPayments.setPreferredSize(new java.awt.Dimension(150, 23));
			btnDownPayments.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					actionDownPayments();
				}
			});
			if (getMode() == 1
				|| getMode() == 6) {
				// down payments are not available in these form modes
				btnDownPayments.setEnabled(false);
			}
		}

		lblSplitInvoice = new JLabel();
		lblSplitInvoice.setText(res.getString("lblSplitInvoice_Text"));

		cmbSplitInvoice = new JCustomerInner.SplitInvoicesComboModel().createComboBox();
		cmbSplitInvoice.setNotNull(true);
		cmbSplitInvoice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		//item listener
		cmbSplitInvoice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				enableDisableMinInvPerSplitGroup();
			}
		});

		lblSplitInvoice.setLabelFor(cmbSplitInvoice);

		cbMinInvoicePerCostCenter = new JABSCheckBox(res.getString("cbMinInvoicePerCostCenter"));

		// Entry 8 of comboFixedInfo is a map from layout type to layout list. "IN" feeds the
		// invoice layout and "CI" the consolidated invoice layout. A missing map gives both combos
		// null model data.
		HashMap map = (HashMap) comboFixedInfo.get(8);

		lblInvoiceLayout = new JLabel();
		lblInvoiceLayout.setText(res.getString("lblInvoiceLayout"));
		cmbInvoiceLayout = FormLayoutComboBox.createComboBox();
		cmbInvoiceLayout.setModelData((map == null) 
										? null
										: (ArrayList) map.get("IN"));
		cmbInvoiceLayout.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbInvoiceLayout.setNotNull(true);
		lblInvoiceLayout.setLabelFor(cmbInvoiceLayout);
		lblInvoiceLayout.setName("InvoiceLayout");

		lblInvoiceCopies = new JLabel();
		lblInvoiceCopies.setText(res.getString("lblInvoiceCopies_Text"));
        sfInvoiceCopies = new JABSSpinField();
		// One to nine invoice copies, mandatory.
		sfInvoiceCopies.setMinMaxValues(1, 9);
		sfInvoiceCopies.setNotNull(true);
		lblInvoiceCopies.setLabelFor(sfInvoiceCopies);

		lblDirectInvoice = new JLabel();
		lblDirectInvoice.setText(res.getString("lblDirectInvoice"));
		txtDirectInvoice = new CustomerDirectInvoiceSettingsField(this);
		txtDirectInvoice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblDirectInvoice.setLabelFor(txtDirectInvoice);

		titleSendTo = new JABSFaddingLabel();
		titleSendTo.setText(res.getString("titleSendTo_Text"));		

		lblSendInvoiceTo = new JLabel();
		lblSendInvoiceTo.setText(res.getString("lblSendInvoiceTo_text"));

		rbSendInvoiceTo = new JCustomerInner.SendInvoiceToRBBtnGroup().createABSRBBtnGroup();
		rbSendInvoiceTo.addPropertyChangeListener(new JCustomerBasic.SendInvoiceToChangeListener());

		useModuleEditFakt = false;
		try {
			useModuleEditFakt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		// EDIFAKT and EDIFAKTOIO exclude each other, and EDIFAKT wins. After this, at most one of
		// the two flags is true, which the label text and the EDI settings button depend on.
		useModuleEDIFAKTOIO = false;
		try {
			useModuleEDIFAKTOIO = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKTOIO");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (useModuleEditFakt && useModuleEDIFAKTOIO) {
			useModuleEDIFAKTOIO = false;
		}
		
		if (useModuleEditFakt || useModuleEDIFAKTOIO) {
			lblILNNumber = new JLabel();

			// The ILN/EAN field takes digits only, up to 12 of them. Every edit, including
			// deletions, recomputes the check digit shown in txt13Digit, which together make a
			// 13-digit number.
			txtILNNumber = new JABSStringTextField(12);
			txtILNNumber.setAllowOnlyDigits(true);
			txtILNNumber.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
			//document listener
			txtILNNumber.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					updateCheckDigit();
				}
				public void insertUpdate(DocumentEvent e) {
					updateCheckDigit();
				}
				public void removeUpdate(DocumentEvent e) {
					updateCheckDigit();
				}
			});
			lblILNNumber.setLabelFor(txtILNNumber);

			txt13Digit = new JABSRedisplayField();
			txt13Digit.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
			if (useModuleEditFakt) {
				lblILNNumber.setText(res.getString("lblILNNumber_Text"));								
			} else if (useModuleEDIFAKTOIO) {
				lblILNNumber.setText(res.getString("lblEANNumber_Text"));
				btnEDISettings = new JButton();
				btnEDISettings.setText(res.getString("btnEDISettings"));
				btnEDISettings.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
				btnEDISettings.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						actionEDISettings();
					}
				});
			}			
		}
		
		if (chainPerGeneralPriceListSystemSetting == 1){
			cbInformPriceUpdate = new JABSCheckBox(res.getString("cbInformPriceUpdate_Text"));
		}

		lblExtraname1 = new JLabel();
		lblExtraname1.setText(res.getString("lblExtraname1"));

		txtExtraname1 = new JABSStringTextField();
		txtExtraname1.setNoOfChars(40);

		lblExtraname2 = new JLabel();
		lblExtraname2.setText(res.getString("lblExtraname2"));
		txtExtraname2 = new JABSStringTextField();
		txtExtraname2.setNoOfChars(40);

		lblStatementContactPerson = new JLabel();
		lblStatementContactPerson.setText(res.getString("lblStatementContactPerson_Text1"));

		cmbStatementContactPerson = ContactPersonComboBox.createComboBox(true);
		cmbStatementContactPerson.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbStatementContactPerson.setOptimiseCombo(true);
		cmbStatementContactPerson.setHighlightUnavailableObject(true);
		lblStatementContactPerson.setLabelFor(cmbStatementContactPerson);

		btnLaunchEmailForContactPerson = new JABSButton();
		btnLaunchEmailForContactPerson.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
		btnLaunchEmailForContactPerson.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mail.png"));
		btnLaunchEmailForContactPerson.setToolTipText(res.getString("btnLaunchEmailApp"));
		//action listener
		btnLaunchEmailForContactPerson.addActionListener(ev -> actionOpenMailForContactPerson());
		// The mail button starts disabled. The contact person combo's listener enables or disables
		// it as the selection changes.
		btnLaunchEmailForContactPerson.setEnabled(false);
		
		//item listener
		cmbStatementContactPerson.addItemListener(ev -> enableOrDisableEmailBtn());
		
		billingAddress = new GenericAddressPanel(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry(), true);
		// The zip code seen on focus gain is remembered, so on focus loss fillDefaultPostalInfo
		// can compare the new value with the previous one.
		billingAddress.txtZipCode.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				saveLastZipcode = billingAddress.txtZipCode.getText();
			}
			public void focusLost(FocusEvent e) {
				fillDefaultPostalInfo(billingAddress, saveLastZipcode);
			}
		});

		cbConsolidatedReportInvoice = new JABSCheckBox();
		cbConsolidatedReportInvoice.setText(res.getString("cbConsolidatedReportInvoice_Text"));

		cbConsolidatedInvoices = new JABSCheckBox();
		cbConsolidatedInvoices.setText(res.getString("cbConsolidatedInvoice_Text"));
		cbConsolidatedInvoices.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The change flag is set before the handler runs, so the handler and any save
				// logic can tell that the user touched the box.
				isCbConsolidatedInvoicesChanged = true;
				actionConsolidatedInvoicesSelect();
			}
		});

		lblLayout = new JLabel();
		lblLayout.setText(res.getString("lblConsolidateInvoiceLayout_Text"));
		lblLayout.setName("ConsolidateInvoiceLayout");

		cmbConsolidatedInvoiceLayout = FormLayoutComboBox.createComboBox();
		cmbConsolidatedInvoiceLayout.setModelData((map == null) 
			                                          ? null
													  : (ArrayList) map.get("CI"));
		cmbConsolidatedInvoiceLayout.setPreferredSize(ABSGridBagPanel.DIMENSION_140);

		lblLayout.setLabelFor(cmbConsolidatedInvoiceLayout);

		cbUseCoverPage = new JABSCheckBox();
		cbUseCoverPage.setText(res.getString("cbUseCoverPage_Text"));
		cbUseCoverPage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionUseCoverPageSelect(true);
			}
		});

		btnCoverPageAddress = new JButton();
		btnCoverPageAddress.setText(res.getString("btnCoverPageAddress"));
		btnCoverPageAddress.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCoverPageAddress();
			}
		});
		btnCoverPageAddress.setPreferredSize(ABSGridBagPanel.DIMENSION_140);
		
		titlePayment = new JABSFaddingLabel();
		titlePayment.setText(res.getString("titlePayment_Text"));		

		lblPaymentTerms = new JLabel();
		lblPaymentTerms.setText(res.getString("lblPaymentTerms_Text"));

		cmbPaymentTerms = PaymentTermsComboBox.createEmptyComboBox();
		// Entry 7 of comboFixedInfo holds the payment terms list.
		cmbPaymentTerms.setModelData((ArrayList) comboFixedInfo.get(7));
		cmbPaymentTerms.setNotNull(true);
		cmbPaymentTerms.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblPaymentTerms.setLabelFor(cmbPaymentTerms);

		lblPaymentMethod = new JABSLabel();
		lblPaymentMethod.setText(res.getString("lblPaymentMethod_Text1"));

		cmbPaymentType = new JCustomerInner.PaymentTypeEUComboModel().createComboBox();
		cmbPaymentType.setNotNull(true);
		cmbPaymentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// item listener 
		cmbPaymentType.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {			
				actionPaymentTypeEUSelected();
				// Payment-by-customer terms are rechecked only with external invoicing, and only
				// when the selected option is not 7.
				if (useExtInvoice && cmbPaymentType.getSelectedOption() != 7)
					checkPaymentTermsForPayByCustomer();
			}
		});

		lblPayByCustomer = new JABSLabel();
		lblPayByCustomer.setText(res.getString("lblPayByCustomer_Text"));
		
		srfPayByCustomer = new JABSPayByCustomerSearchField();
		srfPayByCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfPayByCustomer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				if (useModuleEDIFAKTOIO) {
					// With EDIFAKTOIO, the EDI method is looked up again for the customer in
					// srfAccountReceivable whenever the pay-by customer changes. The payment terms
					// are then rechecked in every case.
					retrieveEdiMethod(initialCustomer,srfAccountReceivable.getSelectedCustomer(),true);
				}
				
				checkPaymentTermsForPayByCustomer();
			}
		});
		srfPayByCustomer.getAccessibleContext().setAccessibleName(res.getString("lblPayByCustomer_Text"));
		srfPayByCustomer.setChangeBackgroundColorOnInactive(true);
		
		cbPayByCustomer = new JABSCheckBox();
		cbPayByCustomer.setText(res.getString("cbPayByCustomer"));
		
		if(hasCappedClientInvoices || hasResidentialFlatRate)
		{
			cbInsuranceCompany = new JABSCheckBox();
			if(!hasEasyCare) {
				cbInsuranceCompany.setText(res.getString("cbInsuranceCompany"));
			} else {
				cbInsuranceCompany.setText(res.getString("cbEasyCareCompany"));
			}
		}
		
		// Under external invoicing, ticking pay-by-customer hides payment option 7 and clears it
		// first if it was selected. It also enables the type radio group with value 1. Unticking
		// restores option 7 and clears and disables the group. The listener uses
		// rbPayByCustomerType, which is assigned only after this block; that works because it runs
		// later, on a click.
		if (useExtInvoice) {
			cbPayByCustomer.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					if (cbPayByCustomer.isSelected())
					{
						if (cmbPaymentType.getSelectedOption() == 7)
						{
							cmbPaymentType.setSelectedItem(null);
							actionPaymentTypeEUSelected();
						}
						cmbPaymentType.setOptionVisible(7, false);
						rbPayByCustomerType.setEnabled(cbPayByCustomer.isEnabled());
						rbPayByCustomerType.setSelectedValue(1);
					}
					else
					{
						cmbPaymentType.setOptionVisible(7, true);
						
						rbPayByCustomerType.setSelectedValueNone();
						rbPayByCustomerType.setEnabled(false);
					}
				}
			});
		}		
		
		rbPayByCustomerType = new JCustomerInner.PayByCustomerTypeRBBtnGroup().createABSRBBtnGroup();

		lblEdiFaktMethod = new JLabel();
		lblEdiFaktMethod.setText(res.getString("lblEdiFaktMethod_Text"));

		cmbEdiFaktMethod = new JCustomerInner.EdiFaktMethodComboModel().createComboBox();
		cmbEdiFaktMethod.setNotNull(true);
		cmbEdiFaktMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblEdiFaktMethod.setLabelFor(cmbEdiFaktMethod);

		lblCreditSqueeze = new JLabel();
		lblCreditSqueeze.setText(res.getString("lblCreditSqueeze_Text"));
		
		// Any other creditSqueezeType value keeps the default credit squeeze label. The checkbox
		// text below is built from whichever label text was set, plus the "specific" suffix.
		if (creditSqueezeType == 1)
		{
			lblCreditSqueeze.setText(res.getString("lblCreditSqueeze_Text"));
		}
		else if (creditSqueezeType == 2)
		{
			lblCreditSqueeze.setText(res.getString("lblPaymentDiscount"));
		}
		txtCreditSqueeze = new JABSRealTextField();
		txtCreditSqueeze.setNoOfChars(5);
		txtCreditSqueeze.setFractionDigits(2);
		
		lblCreditSqueeze.setLabelFor(txtCreditSqueeze);
		cbCreditSqueeze = new JABSCheckBox();
        cbCreditSqueeze.setText(lblCreditSqueeze.getText() + " " + res.getString("lblSpecific"));
		cbCreditSqueeze.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionSpecificCreditSqueeze();
			}
		});

		titleBankInfo = new JABSFaddingLabel();
		titleBankInfo.setText(res.getString("titleBankInfo_Text"));
		
		lblBankAccount = new JLabel();
		lblBankAccount.setText(res.getString("lblBankAccount_Text"));
		txtBankAccount = new JABSStringTextField();
		txtBankAccount.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtBankAccount.setNoOfChars(30);
		lblBankAccount.setLabelFor(txtBankAccount);

		lblBankInstitution = new JLabel();
		lblBankInstitution.setText(res.getString("lblBankInstitution"));
		cmbBankInstitution = BankInstitutionComboBox.createComboBox();
		cmbBankInstitution.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblBankInstitution.setLabelFor(cmbBankInstitution);

		cbSpecificBankForDeposit = new JABSCheckBox();
		cbSpecificBankForDeposit.setText(res.getString("cbSpecificBankForDeposit"));
		cbSpecificBankForDeposit.addActionListener(new ActionListener() {
			// A specific deposit bank can be chosen only while the main bank combo is editable,
			// and it is then mandatory. In form mode 1 it is preset to the default bank of the
			// selected default business unit. Unticking disables it, drops the requirement and
			// clears the value.
			public void actionPerformed(ActionEvent e) {			
				if (cbSpecificBankForDeposit.isSelected()) {
					cmbLaundryBankInstitution.setEnabled(cmbBankInstitution.isEnabled());
					cmbLaundryBankInstitution.setNotNull(cmbBankInstitution.isEnabled());
					
					// preselect the default bank institution of the selected business unit
					if (getMode()==1 &&
							((BusinessUnit)cmbDefaultBU.getSelectedItem()) != null) {
					    
						cmbLaundryBankInstitution.setSelectedItem(
								((BusinessUnit)cmbDefaultBU.getSelectedItem()).getDefaultBankInstitution());
					    
					}
				} else {
					cmbLaundryBankInstitution.setEnabled(false);
					cmbLaundryBankInstitution.setNotNull(false);
					cmbLaundryBankInstitution.setSelectedItem(null);
				}
			}
		});
		cmbLaundryBankInstitution = BankInstitutionComboBox.createComboBox();
		cmbLaundryBankInstitution.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbLaundryBankInstitution.getAccessibleContext().setAccessibleName(res.getString("cbSpecificBankForDeposit"));		
		
		lblIbanno = new JLabel();
		lblIbanno.setText(res.getString("lblIbanNr"));
		txtIbanno = new JABSStringTextField();
		// 34 characters, the maximum length of an IBAN.
		txtIbanno.setNoOfChars(34);
		txtIbanno.setPreferredSize(ABSGridBagPanel.LONG_FIELD);				
		lblIbanno.setLabelFor(txtIbanno);
		
		// the 'Pay by Customer' payment type is only offered with external invoicing
		if (!useExtInvoice)
			cmbPaymentType.setOptionVisible(7, false);

		lblSEPAAuthorizationNumber = new JLabel();
		lblSEPAAuthorizationNumber.setText(res.getString("lblSEPAAuthorizationNumber"));

		txtSEPAAuthorizationNumber = new JABSTextField();
		txtSEPAAuthorizationNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtSEPAAuthorizationNumber.setNoOfChars(35);
		lblSEPAAuthorizationNumber.setLabelFor(txtSEPAAuthorizationNumber);

		lblSEPAEndDate = new JLabel();
		lblSEPAEndDate.setText(res.getString("lblSEPAEndDate"));

		dfSEPAEndDate = new JABSDateField();
		lblSEPAEndDate.setLabelFor(dfSEPAEndDate);

		titleCreditInformation = new JABSFaddingLabel();
		titleCreditInformation.setText(res.getString("titleCreditInformation_Text"));		

		lblCreditLimit = new JLabel();
		lblCreditLimit.setText(res.getString("lblCreditLimit_Text"));

		// The credit limit has up to 12 characters and no decimals.
		txtCreditLimit = new JABSRealTextField(12, 0);
		txtCreditLimit.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblCreditLimit.setLabelFor(txtCreditLimit);
		txtCreditLimitCurrency = new JABSRedisplayField();
		txtCreditLimitCurrency
		 	.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblDelinquentAfter = new JLabel();
		lblDelinquentAfter.setText(res.getString("lblDelinquentAfter_Text"));
        sfDelinquentAfter = new JABSSpinField();
		// Delinquency runs from 0 to 999 days, moved in 15-day steps by the spinner.
		sfDelinquentAfter.setMinMaxValues(0, 999);
		sfDelinquentAfter.setSpinStep(15);
		lblDelinquentAfter.setLabelFor(sfDelinquentAfter);

		lblCollectionResponsible = new JLabel();
		lblCollectionResponsible.setText(res.getString("lblCollectionResponsible_Text"));

		srfCollectionResponsible = new JABSEmployeeSearchField("Customer");
		srfCollectionResponsible.setFilterForActivePlantAndDialog(true);
		srfCollectionResponsible.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		srfCollectionResponsible.setChangeBackgroundColorOnInactive(true);
		srfCollectionResponsible.getAccessibleContext().setAccessibleName(res.getString("lblCollectionResponsible_Text"));		
		
        cbPrintInvoice = new JABSCheckBox();
		cbPrintInvoice.setText(res.getString("cbPrintInvoice"));
		cbPrintInvoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				checkPrintInvoiceType();	
			}
		});

		cmbPrintInvoiceType = new JCustomerInner.PrintInvoiceTypeComboModel().createComboBox();
		cmbPrintInvoiceType.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbPrintInvoiceType.getAccessibleContext().setAccessibleName(res.getString("cbPrintInvoice"));

		lblSendInvoiceBy = new JLabel();
		lblSendInvoiceBy.setText(res.getString("lblSendInvoiceBy"));

		cmbSendInvoiceBy = new JCustomerInner.SendInvoiceByComboModel().createComboBox();
		cmbSendInvoiceBy.setPreferredSize(ABSGridBagPanel.DIMENSION_140);
		cmbSendInvoiceBy.setNotNull(true);
		if (useModuleEDIFAKTOIO){
			cmbSendInvoiceBy.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	actionSendInvoiceByEDI();  	  
	            }
			});
		}
		lblSendInvoiceBy.setLabelFor(cmbSendInvoiceBy);
		
		// Option 1 of the send-by combo is hidden without the fax licence.
		if (!hasFaxLicense)
			cmbSendInvoiceBy.setOptionVisible(1,false);
		// Option 3 (EDI) is stored only with an EDI module, so it is offered only then.
		if (!useModuleEDIFAKTOIO && !useModuleEditFakt)
			cmbSendInvoiceBy.setOptionVisible(3,false);
		if (useTRADE) {			
			cbAllowPartialInvoicing = new JABSCheckBox();
			cbAllowPartialInvoicing.setText(res.getString("cbAllowPartialInvoicing"));
			if (isFixedDefPartialInvDelSalesNote)
				cbAllowPartialInvoicing.setEnabled(false);
			// The partial invoicing default comes from the setting, where 1 means allowed. It
			// cannot be changed when that setting is fixed.
			cbAllowPartialInvoicing.setSelected(settingDefPartialInvDelSalesNote==1);
		}		
		// --- billing tab ---
		
		int line = 1;

		// The left column advances `line`, and the right column, from row 2, advances `idRow`. A
		// row counter is incremented only by the last component placed on that row. Adding a
		// component to a row must keep that increment on the final call, or the next row will
		// overlap.
		billingTab.addFilledComponent(titleInvoice, line++, 1, 9, 1, 2);

		billingTab.addFilledComponent(lblInvoiceFrequency, line, 1, 2);
		billingTab.addComponent(cmbInvoiceFrequency, line++, 2, 5, 1, 17, 2, 0.5, 1.0);

		billingTab.addFilledComponent(rbRentPeriod.getRBButton(0), line, 2, 2, 1, 2);
		
		billingTab.addFilledComponent(rbRentPeriod.getRBButton(1), line, 4, 1, 1, 2);
				
		billingTab.addFilledComponent(cbCorrectAdditionsOnly, line++, 5, 2, 1, 2);

		billingTab.addFilledComponent(cbContractCoefficient, line, 2, 1, 1, 2);

		billingTab.addFilledComponent(lblContractCoefficientValue, line, 3, 1, 1, 2);
		billingTab.addFilledComponent(txtContractCoefficientValue, line++, 4, 1, 1, 2);

		billingTab.addFilledComponent(lblCluster, line, 1, 2);
		
		// The cluster row shows either the per-customer cluster details or the single cluster
		// combo, never both.
		if(hasInvoicePerActivity) billingTab.addFilledComponent(extClusterDetails, line++, 2, 5, 1, 2);
		else billingTab.addFilledComponent(cmbCluster, line++, 2, 5, 1, 2);
		
		billingTab.addFilledComponent(lblMinInvoiceAmount, line, 1, 2);
		billingTab.addFilledComponent(txtMinInvoiceAmount, line, 2, 1, 1, 2);

		txtMinInvoiceAmountCurrency.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		billingTab.addFilledComponent(txtMinInvoiceAmountCurrency, line, 3, 1, 1, 2);
		
		billingTab.addComponent(cbWeeklyMinInvAmount, line, 4);
		
		billingTab.addAnchoredComponent(lblInvoiceCopies, line, 5, 13);
		billingTab.addAnchoredComponent(sfInvoiceCopies, line++, 6, 1, 1, 13);


		// minimum invoice amount to be reached for performing an invoice
		if(hasMinInvoiceAmntToBeReached)
		{
			billingTab.addFilledComponent(lblMinInvoiceAmountToBeReached, line, 1, 2);
			billingTab.addFilledComponent(txtMinInvoiceAmountToBeReached, line, 2, 1, 1, 2);
			txtMinInvoiceAmountToBeReachedCurrency.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			billingTab.addFilledComponent(txtMinInvoiceAmountToBeReachedCurrency, line, 3, 1, 1, 2);
		}
		// The min-amount-to-be-reached row and the split-per-activity checkbox share one row. The
		// counter is advanced once: by the checkbox when it is present, otherwise by the explicit
		// increment, and not at all when neither is shown.
		if(hasInvoicePerActivity) billingTab.addComponent(cbSplitInvoicesPerActivity, line++, 4, 3, 1);
		else if (hasMinInvoiceAmntToBeReached) ++line;

		billingTab.addFilledComponent(lblSplitInvoice, line, 1, 2);
		billingTab.addFilledComponent(cmbSplitInvoice, line, 2, 3, 1, 2);
		billingTab.addComponent(cbMinInvoicePerCostCenter, line++, 5, 2, 1);

		billingTab.addFilledComponent(lblInvoiceLayout, line, 1, 2);
		billingTab.addFilledComponent(cmbInvoiceLayout, line++, 2, 5, 1, 2);
		
		billingTab.addFilledComponent(lblDirectInvoice, line, 1, 2);
		billingTab.addFilledComponent(txtDirectInvoice, line++, 2, 5, 1, 2);
		
		if (useTRADE)
		{
			billingTab.addFilledComponent(cbAllowPartialInvoicing, line++, 2, 5, 1, 2);
		}	
		// the right-hand column is filled from its own row counter
		int idRow = 2;
		if(useLossForPool){
			JPanel panelChargeForPool = new JPanel(new FlowLayout(FlowLayout.LEFT));
			((FlowLayout)panelChargeForPool.getLayout()).setVgap(0);
			((FlowLayout)panelChargeForPool.getLayout()).setHgap(0);
			panelChargeForPool.add(cbChargeLossForPoolAfterXDays);
			if(lossForPoolMethod == 2){
				panelChargeForPool.add(sfChargeLossForPoolNoDays);
				panelChargeForPool.add(lblChargeLossForPoolNoDays);
			}							
			billingTab.addAnchoredComponent(panelChargeForPool, idRow++, 7, 3, 1, 17);
			billingTab.addAnchoredComponent(cmbLossChargeTrigger, idRow++, 7, 5, 1, 17);
			// The preferred width is raised from 200 to 300 after the combo is placed, so the
			// wider size is the one the layout uses.
			cmbLossChargeTrigger.setPreferredSize(new Dimension(300,17));
			billingTab.addComponent(lblLossGraceScheme, idRow, 7, 1, 1);
			billingTab.addFilledComponent(cmbLossGraceScheme, idRow++, 8, 3, 1, 2);
		}
		// put Charge VAT on empty space on the right
		billingTab.addComponent(cbChargeVat, idRow++, 7, 1, 1);
		
		if(hasCustomerCostSpec){
			billingTab.addComponent(cbPrintTaxOnAppendix, idRow++, 8, 1, 1);
		}
		// put VAT Number on empty space on the right
		billingTab.addComponent(lblVatNumber, idRow, 7);
		billingTab.addFilledComponent(txtVatNumber, idRow++, 8, 3, 1, 2);
		if(useTRADE)
		{
			JLabel lblPerc = new JLabel("%");
			billingTab.addComponent(lblSalesOrderDisc, idRow, 7);
			billingTab.addComponent(txtSalesOrderDisc, idRow, 8);
			billingTab.addComponent(lblPerc, idRow++, 8, 1, 1, 10, 0, new Insets(0,30,0,0));
		}		
		
		billingTab.addFilledComponent(btnSpecialCharges, idRow++, 7, 3, 1, 2);

		billingTab.addFilledComponent(btnAppendixes, idRow++, 7, 3, 1, 2);

		billingTab.addFilledComponent(btnCommentOnInvoice, idRow++, 7, 3, 1, 2);

		billingTab.addFilledComponent(btnCustomerActivities, idRow++, 7, 3, 1, 2);
		
		if (hasDownPayments) billingTab.addFilledComponent(btnDownPayments, idRow++, 7, 3, 1, 2);

		// The next section starts below whichever column is taller. For example, line 9 and idRow
		// 12 give 12.
		line = (line > idRow) ? line : idRow;

		billingTab.addFilledComponent(titleSendTo, line++, 1, 9, 1, 2);

        billingTab.addFilledComponent(lblSendInvoiceTo, line, 1, 2);

        ABSGridBagPanel pSendInvoiceTo = new ABSGridBagPanel();
        int idx=1;
        pSendInvoiceTo.addComponent(rbSendInvoiceTo.getRBButton(1), 1, idx++, 1, 1);
        pSendInvoiceTo.addComponent(rbSendInvoiceTo.getRBButton(0), 1, idx++, 1, 1);
        // Button 1 is placed before button 0, so the radio buttons appear in reverse model order.
        billingTab.addFilledComponent(pSendInvoiceTo, line, 2, 3, 1, 17);

        billingTab.addComponent(cbConsolidatedReportInvoice, line, 7, 2, 1);
		
		// Without the price update checkbox the row still has to advance, which the else branch
		// does.
		if(chainPerGeneralPriceListSystemSetting == 1){
			billingTab.addAnchoredComponent(cbInformPriceUpdate, line++, 5, 2, 1, 13);
		}
		else line++;

		billingTab.addFilledComponent(lblExtraname1, line, 1, 2);
		billingTab.addFilledComponent(txtExtraname1, line, 2, 5, 1, 2);
		
		billingTab.addComponent(cbConsolidatedInvoices, line++, 7, 2, 1);

        billingTab.addFilledComponent(lblExtraname2, line, 1, 2);
        billingTab.addFilledComponent(txtExtraname2, line, 2, 5, 1, 2);

		billingTab.addAnchoredComponent(lblLayout, line, 7, 1, 1, 13);
		billingTab.addComponent(cmbConsolidatedInvoiceLayout, line++, 8);
	            
        billingTab.addFilledComponent(lblStatementContactPerson, line, 1, 2);
        ABSGridBagPanel panel= new ABSGridBagPanel();
        panel.addFilledComponent(cmbStatementContactPerson,1,1,4,1,2);
        panel.addComponent(btnLaunchEmailForContactPerson,1,5);

        billingTab.addFilledComponent(panel, line, 2, 5, 1, 2);
        
        billingTab.addComponent(cbUseCoverPage, line, 7, 1, 1);
		billingTab.addComponent(btnCoverPageAddress, line++, 8, 2, 1);        
		
		// The address panel spans columns 1–6 from this row, while the print and send-by controls
		// fill the right column. `line` is advanced only by the calls on the right, so the
		// right-hand controls must stay in step with the address panel's rows.
		billingAddress.setComponentsOnPanel(billingTab, line, 1, 6);

		billingTab.addComponent(cbPrintInvoice, line, 7, 1, 1);
		billingTab.addFilledComponent(cmbPrintInvoiceType, line++, 8, 2, 1, 2);
		
		billingTab.addComponent(lblSendInvoiceBy, line, 7, 1, 1);
		billingTab.addComponent(cmbSendInvoiceBy, line, 8, 1, 1);
		
		// btnEDISettings exists only when EDIFAKTOIO is active. In every other case the row is
		// advanced without it.
		if (useModuleEDIFAKTOIO)
			billingTab.addComponent(btnEDISettings, line++, 9, 1, 1);
		else
			++line;
			
		billingAddress.txtAddress1.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		billingAddress.txtAddress2.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);				

        separateHouseNr = false;
		try {
			// SEPARATEHOUSENR is read after the address panel is already laid out, so it cannot
			// change the layout built above.
			separateHouseNr = ProxyAppServer.getInstance().getBooleanSettingValue("SEPARATEHOUSENR");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		if (useModuleEditFakt || useModuleEDIFAKTOIO) {
			billingTab.addComponent(lblILNNumber, line, 7);
			billingTab.addFilledComponent(txtILNNumber, line, 8, 1, 1, 2);
			billingTab.addComponent(txt13Digit, line++, 9, 2, 1);
		}

		// --- payment tab ---
		int iddxx = 1;
		// The payment tab uses its own row counter. Its grid is six columns wide, against nine on
		// the billing tab.
		billingTab2.addFilledComponent(titlePayment, iddxx, 1, 6, 1, 2);			
		
		iddxx++;
		billingTab2.addComponent(lblPaymentTerms, iddxx, 1);

		// External invoicing shortens the payment terms and payment type combos to two columns.
		// This frees columns 4–5 for the pay-by checkbox and the three pay-by type radio buttons,
		// one on each following row.
		if (useExtInvoice)
		{
			billingTab2.addComponent(cmbPaymentTerms, iddxx, 2, 2, 1);	
			billingTab2.addComponent(cbPayByCustomer, iddxx, 4, 2, 1);	
		}
		else
		{
			billingTab2.addComponent(cmbPaymentTerms, iddxx, 2, 5, 1);
		}
		
		iddxx++;
		billingTab2.addComponent(lblPaymentMethod, iddxx, 1);
		
		// With the EdiFakt LGR module, the EDI method sits next to the payment type. Under
		// external invoicing that spot is taken by the radio buttons, so the EDI method moves to
		// its own row below.
		if (useModuleEdiFaktLgr) {
			billingTab2.addComponent(cmbPaymentType, iddxx, 2, 2, 1);
			if (!useExtInvoice) {
				billingTab2.addComponent(lblEdiFaktMethod, iddxx, 4, 1, 1);
				billingTab2.addComponent(cmbEdiFaktMethod, iddxx, 5, 1, 1);
			}
		} else {
			if (!useExtInvoice) 
				billingTab2.addComponent(cmbPaymentType, iddxx, 2, 5, 1);
			else 
				billingTab2.addComponent(cmbPaymentType, iddxx, 2, 2, 1);
		}
		if (useExtInvoice) 
			billingTab2.addComponent(rbPayByCustomerType.getRBButton(1),iddxx,5,1,1);
		
		iddxx++;
		if(useExtInvoice){
			billingTab2.addComponent(lblPayByCustomer, iddxx,1);
			billingTab2.addComponent(srfPayByCustomer, iddxx,2,2,1);
			
			billingTab2.addComponent(rbPayByCustomerType.getRBButton(2),iddxx,5,1,1);			
			iddxx++;
		}
		
		billingTab2.addComponent(cbCreditSqueeze, iddxx, 1);
		billingTab2.addFilledComponent(txtCreditSqueeze, iddxx, 2, 1, 1, 2);
		JLabel lblPerc = new JLabel("%");
		billingTab2.addComponent(lblPerc, iddxx, 3, 1, 1);
		
		if(useExtInvoice){
			billingTab2.addComponent(rbPayByCustomerType.getRBButton(3), iddxx, 5, 1, 1);
		}		
		iddxx++;
			
		if(hasCappedClientInvoices || hasResidentialFlatRate)
		{
			billingTab2.addComponent(cbInsuranceCompany, iddxx++, 4, 2, 1);
		}				
		
		if(useModuleEdiFaktLgr && useExtInvoice){
			billingTab2.addComponent(lblEdiFaktMethod, iddxx, 4, 1, 1);
			billingTab2.addComponent(cmbEdiFaktMethod, iddxx++, 5, 1, 1);
		}
		
		idx=iddxx;		
		// The bank section title appears if either the bank institution or the bank account fields
		// will follow. The account field is hidden only when bankAccountObligated equals 1.
		if (bankInstitution || bankAccountObligated !=1)
		{
			billingTab2.addFilledComponent(titleBankInfo, idx, 1, 6, 1, 2);
			++idx;
		}
					
		if (bankInstitution) 
		{
			// Entry 10 of comboFixedInfo holds all bank institutions. The deposit combo gets only
			// those flagged as laundry banks. A null or empty list leaves it empty.
			ArrayList allBankInstitutions =(ArrayList) comboFixedInfo.get(10);
			cmbBankInstitution.setModelData(allBankInstitutions);
			ArrayList laundryBankInstitutions=new ArrayList();
			if(allBankInstitutions!=null && allBankInstitutions.size()>0){
				Iterator it= allBankInstitutions.iterator();
				while(it.hasNext()) {
					BankInstitution b=(BankInstitution)it.next();
					if(b.isLaundryBank()){
					  laundryBankInstitutions.add(b);
					}
				}
			}
			cmbLaundryBankInstitution.setModelData(laundryBankInstitutions);
			billingTab2.addComponent(lblBankInstitution, idx, 1);
			billingTab2.addComponent(cmbBankInstitution, idx++, 2, 4, 1);
		}

        if (bankAccountObligated !=1) {
			billingTab2.addComponent(lblBankAccount, idx, 1);
			billingTab2.addComponent(txtBankAccount, idx++, 2, 3, 1);
        }
        
    	if (bankInstitution) 
		{
			billingTab2.addComponent(lblIbanno, idx, 1);
			billingTab2.addComponent(txtIbanno, idx++, 2, 3, 1);
		
			billingTab2.addComponent(cbSpecificBankForDeposit, idx++, 2, 4, 1);
			billingTab2.addComponent(cmbLaundryBankInstitution, idx++, 2, 4, 1);
		}
    	
    	// The SEPA authorisation fields are shown only for a positive SEPAAuthorization setting.
    	if (SEPAAuthorization > 0) {
			billingTab2.addComponent(lblSEPAAuthorizationNumber, idx, 1);
			billingTab2.addComponent(txtSEPAAuthorizationNumber, idx, 2, 3, 1);
			billingTab2.addComponent(lblSEPAEndDate, idx, 5);
			billingTab2.addComponent(dfSEPAEndDate, idx++, 6, 1, 1);
    	}
		                    
		billingTab2.addFilledComponent(titleCreditInformation, idx, 1, 6, 1, 2);			
		
		++idx;
		billingTab2.addComponent(lblCreditLimit, idx, 1);
		billingTab2.addComponent(txtCreditLimit, idx, 2, 2, 1);
		billingTab2.addComponent(txtCreditLimitCurrency, idx++, 4, 1, 1);

		billingTab2.addComponent(lblDelinquentAfter, idx, 1);
		billingTab2.addComponent(sfDelinquentAfter, idx, 2, 1, 1);
		JLabel lblDaysMark = new JLabel();
		lblDaysMark.setText(res.getString("lblFinancialChargeDays_Text"));
		billingTab2.addComponent(lblDaysMark, idx++, 3, 1, 1);
		
		billingTab2.addComponent(lblCollectionResponsible, idx, 1);
		billingTab2.addComponent(srfCollectionResponsible, idx++, 2, 4, 1);
	}

    // Checks which optional modules the plant has and builds the matching
    // labels, fields and panels of the special tab.
    protected void initializeTabSpecial() {
        // Each module check has its own try block, so a failed lookup hides only its own feature
        // and the checks after it still run.
        try {
            useMisInterface = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "MISINTERFACE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useMicross = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "MICROSS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            showCRMCustomerNumber = ProxyAppServer.getInstance().getIntegerSettingValue("SHOWCRMCUSTOMERNO");
            boolean hasSalesForce = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().
                    getPlant().
                    getCode(), "SALESFORCE");
            // The CRM number field is only shown when the SALESFORCE module is present and the
            // setting is 1 or 2. Value 2 also makes the field mandatory, as set where the field is
            // created. If the lookup throws, useCRMCustomerNumber keeps whatever value it had
            // before.
            useCRMCustomerNumber = hasSalesForce && (showCRMCustomerNumber == 1 || showCRMCustomerNumber == 2);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useLoadOptimizer = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "LOADOPTIMIZER");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasCleanroomBatches = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                            "CLEANROOMBATCHES");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useBatchJob = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "BATCHJOB");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useFinPos = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "FININTERFACEPOS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useProteus = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "EXPORTPROTEUS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // The flag is reset before the lookup so that a failed call leaves it false instead of
        // keeping an older value.
        isMAL = false;
        try {
            // The comparison ignores case. The check for AMM further down uses equals, which is
            // case-sensitive.
            isMAL = CustomerCode.MAL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasExportDelNoteInfo = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().
                    getPlant().getCode(), "EXPORTDELNOTEINFO");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        useExportToCSV = false;
        try {
            useExportToCSV = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "EXPORTTOCSV");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useLossForPool = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasInternalCalc = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        hasBKLINTERMAINORDERS = false;
        try {
            hasBKLINTERMAINORDERS = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BKLINTERNETMAINORDERS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // Zero is the fallback when the setting cannot be read. Only the value 1, together with
        // the module, turns on the main-order fields.
        ssACTIVATEMAINORDER = 0;
        try {
            ssACTIVATEMAINORDER = ProxyAppServer.getInstance().getIntegerSettingValue("ACTIVATEMAINORDER");
        } catch (Exception e) {

            // A missing setting is only logged here, while every other lookup in this method is
            // passed to ExceptionHandler.handle.
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }
        hasRelatedLoanBilling = false;
        try {
            hasRelatedLoanBilling = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        isAMM = false;
        try {
            // This comparison is case-sensitive, unlike the MAL check above. If getDatabaseCode()
            // returns null, the call throws and isAMM stays false.
            isAMM = ProxyAppServer.getInstance().getDatabaseCode().equals("AMM");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasEdiFaktUS = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKTUS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasContractPO = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CONTRACTPO");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // The tab is only built when at least one module or setting below is active. Otherwise the
        // method returns before titleSpecial, panelSp and specialPanel are created, so they stay
        // unset and callers must allow for that. Any new condition added to the tab has to be
        // added to this check as well, or its fields will never appear on a plant that has only
        // that feature.
        if (!useMisInterface
                && !useMicross
                && !useLoadOptimizer
                && !useBatchJob
                && !hasBde
                && !hasEnvServices
                && !useFinPos
                && !useWearerGarmentsBudget
                && !useProteus
                && !isMAL
                && !hasExportDelNoteInfo
                && !useCRMCustomerNumber
                && !settingInternalBU
                && !useExportToCSV
                && !hasPrintTransportLabelsInAdv
                && !useLossForPool
                && !hasInternalCalc
                && !isAMM
                && !hasRelatedLoanBilling
                && !hasCGPWorkspots
                && !hasEdiFaktUS
                && !hasCleanroomBatches
                && !hasCUSTOMERBONUS
                && !hasScrutiny
                && !(hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1)) {
            return;
        }
        titleSpecial = new JABSFaddingLabel();
        titleSpecial.setText(res.getString("titleSpecial_Text"));
        if (useMisInterface) {
            lblMisTurnoverSegment = new JLabel();
            lblMisTurnoverSegment.setText(res.getString("lblMisTurnoverSegment"));
            cmbMisTurnoverSegment = MISTurnoverSegmentComboBox.createEmptyComboBox();
            // Index 12 of comboFixedInfo is read here as the list of MIS turnover segments. Index
            // 18 is used for municipalities and index 17 for waste sites, so this order must match
            // the way comboFixedInfo is filled.
            cmbMisTurnoverSegment.setModelData((ArrayList) comboFixedInfo.get(12));
            cmbMisTurnoverSegment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            cmbMisTurnoverSegment.setNotNull(true);
            lblMisTurnoverSegment.setLabelFor(cmbMisTurnoverSegment);
        }
        if (useMicross) {
            lblLoadingProgram = new JLabel();
            lblLoadingProgram.setText(res.getString("lblLoadingProgram"));
            txtLoadingProgram = new JABSStringTextField();
            txtLoadingProgram.setNoOfChars(32);
            txtLoadingProgram.setNotNull(true);
            txtLoadingProgram.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblLoadingProgram.setLabelFor(txtLoadingProgram);
        }
        // CRM customernumber
        if (useCRMCustomerNumber) {
            lblCRMCustomerNumber = new JLabel();
            lblCRMCustomerNumber.setText(res.getString("lblCRMCustomerNumber"));
            txtCRMCustomerNumber = new JABSStringTextField();
            txtCRMCustomerNumber.setNoOfChars(18);
            // The field is mandatory only when the setting is 2. With the setting at 1 the number
            // is shown but may be left empty.
            txtCRMCustomerNumber.setNotNull(showCRMCustomerNumber == 2);
            txtCRMCustomerNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblCRMCustomerNumber.setLabelFor(txtCRMCustomerNumber);
        }
        // LoadOptimizer
        if (useLoadOptimizer) {
            cbAutoLoadPacking = new JABSCheckBox();
            cbAutoLoadPacking.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    actionOptimizeLoadPacking();
                }
            });
            cbAutoLoadPacking.setText(res.getString("lblOptimizedLoadPacking"));
            cbAutoLoadPackingDocument = new JABSCheckBox();
            cbAutoLoadPackingDocument.setText(res.getString("lblOptimizedLoadPackingDocument"));
            lblAllowedTransportArticles = new JLabel();
            lblAllowedTransportArticles.setText(res.getString("lblAllowedTransportArticles"));
            srfAllowedTransportArticles = new CustomerTransportArticleExternalField(this);
            srfAllowedTransportArticles.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        }

        if (hasCleanroomBatches) {
            lblAllowedContainerTypes = new JLabel();
            lblAllowedContainerTypes.setText(res.getString("lblAllowedContainerTypes"));
            srfAllowedContainerTypes = new AllowedContainerTypesExternalField(this);
            srfAllowedContainerTypes.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        }
        if (hasRelatedLoanBilling) {
            cbNotChargeOutstandingLoans = new JABSCheckBox();
            cbNotChargeOutstandingLoans.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    actionCBNotChargeOutstandingLoans();
                }
            });
            cbNotChargeOutstandingLoans.setText(res.getString("cbNotChargeOutstandingLoans"));
        }
        if (useBatchJob) {
            lblLine = new JLabel();
            lblLine.setText(res.getString("lblLine"));
            cmbPlantDepartment = PlantDepartmentComboBox.createComboBox();
            cmbPlantDepartment.setNotNull(true);
            cmbPlantDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            cmbPlantDepartment.setOptimiseCombo(true);
            cmbPlantDepartment.setHighlightUnavailableObject(true);
            lblLine.setLabelFor(cmbPlantDepartment);
        }
        if (hasBde) {
            lblTdcCode = new JLabel();
            lblTdcCode.setText(res.getString("lblTdcCode"));
            txtTdcCode = new JABSNumberTextField();
            txtTdcCode.setNoOfChars(9);
            txtTdcCode.setPositive(true);
            txtTdcCode.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
            lblVisitingMonths = new JLabel();
            lblVisitingMonths.setText(res.getString("lblVisitingMonths"));
            srfVisitingMonths = new VisitingMonthsField(this);
            srfVisitingMonths.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            cbBonusAgreement = new JABSCheckBox();
            cbBonusAgreement.setText(res.getString("lblBonusAgreement"));
        }
        if (useWearerGarmentsBudget) {
            cbUseWearerGarmentsBudget = new JABSCheckBox();
            cbUseWearerGarmentsBudget.setText(res.getString("lblUseWearerGarmentsBudget"));
            cbUseWearerGarmentsBudget.setVisible(true);
        }
        if (hasCleanroomBatches) {
            cbReturnSameContainer = new JABSCheckBox();
            cbReturnSameContainer.setText(res.getString("lblReturnSameContainer"));
            cbReturnSameContainer.setVisible(true);

            cbOwnBatch = new JABSCheckBox();
            cbOwnBatch.setText(res.getString("lblOwnBatch"));
            cbOwnBatch.setVisible(true);
        }
        if (hasEnvServices) {
            lblEnvironmentalServices = new JABSFaddingLabel();
            lblEnvironmentalServices.setText(res.getString("lblEnvironmentalServices"));
            lblWastePerYear = new JLabel();
            lblWastePerYear.setText(res.getString("lblWastePerYear"));
            txtWastePerYear = new JABSNumberTextField(7);
            txtWastePerYear.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtWastePerYear.addFocusListener(new FocusAdapter() {

                @Override
                public void focusLost(FocusEvent e) {
                    super.focusLost(e);
                    checkEnvInfo();
                }
            });
            lblWeighingUnit = new JLabel();
            String weighingUnit = null;
            try {
                weighingUnit = ProxyAppServer.getInstance().getStringSettingValue("WEIGHTUNIT");
            } catch (Exception e) {
                // If the unit cannot be read, the error is shown in a dialog and the unit label is
                // left empty instead of showing null.
                ExceptionHandler.handleWithDialog(e, res.getString("msgErrorSystemSettings"));
            }
            if (weighingUnit != null) {
                lblWeighingUnit.setText(weighingUnit);
            } else {
                lblWeighingUnit.setText("");
            }
            lblPowerOfAtt = new JLabel();
            lblPowerOfAtt.setText(res.getString("lblPowerOfAtt"));
            lblPowerStartDate = new JLabel();
            lblPowerStartDate.setText(res.getString("lblPowerStartDate"));
            dfPowerStartDate = new JABSDateField();
            dfPowerStartDate.clearField();
            lblPowerEndDate = new JLabel();
            lblPowerEndDate.setText(res.getString("lblPowerEndDate"));
            dfPowerEndDate = new JABSDateField();
            dfPowerEndDate.clearField();
            lblMunicipality = new JLabel();
            lblMunicipality.setText(res.getString("lblMunicipality"));
            cmbMunicipality = MunicipalityComboBox.createEmptyComboBox();
            cmbMunicipality.setModelData((ArrayList) comboFixedInfo.get(18));
            cmbMunicipality.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblWasteSite = new JLabel();
            lblWasteSite.setText(res.getString("lblWasteSite"));
            cmbWasteSite = WasteSiteComboBox.createEmptyComboBox();
            cmbWasteSite.setModelData((ArrayList) comboFixedInfo.get(17));
            cmbWasteSite.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        }
        if (hasScrutiny) {
            lblScrutiny = new JABSFaddingLabel();
            lblScrutiny.setText(res.getString("lblScrutiny"));
            lblExcludeCheck = new JLabel();
            lblExcludeCheck.setText(res.getString("lblExcludeCheck"));
            cbExcludeBags = new JABSCheckBox();
            cbExcludeBags.setText(res.getString("cbExcludeBags"));
            cbExcludeDeliveryVariations = new JABSCheckBox();
            cbExcludeDeliveryVariations.setText(res.getString("cbExcludeDeliveryVariations"));
        }
        // settingInternalBU
        if (settingInternalBU) {
            lblInternalBU = new JLabel(res.getString("lblInternalBU"));
            cmbInternalBU = new BusinessUnitComboBox();
            cmbInternalBU.refresh(new SelectionCriteria());
            cmbInternalBU.setNotNull(true);
            cmbInternalBU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblInternalBU.setLabelFor(cmbInternalBU);
        }
        if (isAMM) {
            cbTargetAccount = new JABSCheckBox();
            cbTargetAccount.setText(res.getString("cbTargetAccount_Text"));
        }

        if (useFinPos || useProteus || useExportToCSV || hasExportDelNoteInfo) {
            titleExport = new JABSFaddingLabel();
            titleExport.setText(res.getString("titleExport_Text"));
            if (useFinPos) {
                lblDistrict = new JLabel();
                lblDistrict.setText(res.getString("lblDistrict"));
                sfDistrict = new JABSSpinField();
                // The district is limited to a single digit, from 0 to 9.
                sfDistrict.setMinMaxValues(0, 9);

                lblStatementFlagCode = new JLabel();
                lblStatementFlagCode.setText(res.getString("lblStatementFlagCode"));
                cmbStatementFlagCode = new JCustomerInner.StatementFlagCodeComboModel().createComboBox();
                cmbStatementFlagCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

                lblLastExportDate = new JLabel();
                lblLastExportDate.setText(res.getString("lblLastExportDate"));
                txtLastExportDate = new JABSRedisplayDate(3);
                txtLastExportDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
                btnResetLastExportDate = new JABSButton();
                btnResetLastExportDate.setText(res.getString("btnResetLastExportDate"));
                btnResetLastExportDate.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
                btnResetLastExportDate.addActionListener(new java.awt.event.ActionListener() {

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        actionResetLastExportDate();
                    }
                });
            }
            if (useProteus) {
                lblPriceConcernCode = new JLabel();
                lblPriceConcernCode.setText(res.getString("lblPriceConcernCode"));

                txtPriceConcernCode = new JABSStringTextField();
                txtPriceConcernCode.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
                txtPriceConcernCode.setNoOfChars(8);
                txtPriceConcernCode.setNotNull(false);
                txtPriceConcernCode.getAccessibleContext().setAccessibleName(res.getString("lblPriceConcernCode"));

                lblInvoiceCouplingCode = new JLabel();
                lblInvoiceCouplingCode.setText(res.getString("lblInvoiceCouplingCode"));

                txtInvoiceCouplingCode = new JABSStringTextField();
                txtInvoiceCouplingCode.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
                txtInvoiceCouplingCode.setNoOfChars(8);
                txtInvoiceCouplingCode.setNotNull(false);
                txtInvoiceCouplingCode.getAccessibleContext().setAccessibleName(res.getString("lblInvoiceCouplingCode"));
            }
            if (useExportToCSV) {
                lblCSVFileSeparator = new JLabel();
                lblCSVFileSeparator.setText(res.getString("lblCSVFileSeparator"));
                cmbCSVFileSeparator = new JCustomerInner.CSVFileSeparatorRBBtnGroup().createComboBox();
                cmbCSVFileSeparator.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
                cmbCSVFileSeparator.setNotNull(true);
                lblCSVFileSeparator.setLabelFor(cmbCSVFileSeparator);
            }
            if (hasExportDelNoteInfo) {
                cbExportDelNoteInfo = new JABSCheckBox();
                cbExportDelNoteInfo.setText(res.getString("ExportDelNoteInfo"));
            }
        }
        if (isMAL) {
            lblSoldToCustomer = new JLabel();
            lblSoldToCustomer.setText(res.getString("lblSoldToCustomer"));

            txtSoldToCustomer = new JABSStringTextField();
            txtSoldToCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            // This accessible name reuses the label text for the invoice coupling code, and so
            // does the bill-to field below.
            txtSoldToCustomer.getAccessibleContext().setAccessibleName(res.getString("lblInvoiceCouplingCode"));

            lblBillToCustomer = new JABSLabel();
            lblBillToCustomer.setText(res.getString("lblBillToCustomer"));

            txtBillToCustomer = new JABSStringTextField();
            txtBillToCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            txtBillToCustomer.getAccessibleContext().setAccessibleName(res.getString("lblInvoiceCouplingCode"));
        }
        if (hasPrintTransportLabelsInAdv) {
            int width;
            int heigth;
            // The colour button gets the width that SHORT_FIELD has left over after SHORT_2_FIELD,
            // minus 2 pixels. For example, widths of 100 and 60 give a 38-pixel button.
            width = (int) (ABSGridBagPanel.SHORT_FIELD.getWidth() - ABSGridBagPanel.SHORT_2_FIELD.getWidth() - 2.0);
            heigth = (int) ABSGridBagPanel.SHORT_FIELD.getHeight();
            lblTransportLabelColor = new JLabel();
            lblTransportLabelColor.setText(res.getString("lblTransportLabelColor"));
            txtTransportLabelColor = new JABSStringTextField();
            txtTransportLabelColor.setNoOfChars(6);
            txtTransportLabelColor.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtTransportLabelColor.setText("");
            lblTransportLabelColor.setLabelFor(txtTransportLabelColor);
            btnTransportLabelColorChooser = new JABSColorChooserButton(false, this);
            // The chooser button starts disabled. Whatever enables it is outside this method.
            btnTransportLabelColorChooser.setEnabled(false);
            btnTransportLabelColorChooser.setPreferredSize(new Dimension(width, heigth));
            btnTransportLabelColorChooser.addChangeColorListener(new ChangeColorAdapter() {

                @Override
                public void colorChanged() {
                    // A colour change marks the record as changed and shows the colour as the
                    // background of the text field. The field's text is not changed here.
                    setSomethingChanged(true);
                    txtTransportLabelColor.setBackground(btnTransportLabelColorChooser.getColor());
                }
            });
        }
        if (hasInternalCalc) {
            lblInternalCalculation = new JABSFaddingLabel();
            lblInternalCalculation.setText(res.getString("lblInternalCalculation"));
            cbCalcLOG = new JABSCheckBox(res.getString("cbCalcLOG"));
            txtInternalCalcLOG = new JABSRealTextField(5, 1);
            txtInternalCalcLOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
            txtInternalCalcLOG.setPositive(true);
            cbCalcLOG.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Ticking the box makes the value mandatory and editable. Unticking it
                    // disables the field and clears it, so a stale value is not saved.
                    txtInternalCalcLOG.setNotNull(cbCalcLOG.isSelected());
                    txtInternalCalcLOG.setEnabled(cbCalcLOG.isSelected());
                    if (!cbCalcLOG.isSelected()) {
                        txtInternalCalcLOG.clearField();
                    }

                }
            });
            lblInternalCalcLOG = new JLabel();
            lblInternalCalcLOG.setText(res.getString("cbCalcLOG"));
            lblInternalCalcLOG.setLabelFor(txtInternalCalcLOG);

            cbCalcCOG = new JABSCheckBox(res.getString("cbCalcCOG"));
            txtInternalCalcCOG = new JABSRealTextField(5, 1);
            txtInternalCalcCOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
            txtInternalCalcCOG.setPositive(true);
            cbCalcCOG.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    txtInternalCalcCOG.setNotNull(cbCalcCOG.isSelected());
                    txtInternalCalcCOG.setEnabled(cbCalcCOG.isSelected());
                    if (!cbCalcCOG.isSelected()) {
                        txtInternalCalcCOG.clearField();
                    }

                }
            });
            lblInternalCalcCOG = new JLabel();
            lblInternalCalcCOG.setText(res.getString("cbCalcCOG"));
            lblInternalCalcCOG.setLabelFor(txtInternalCalcCOG);
            // Both internal-calculation values start out mandatory, whatever state their check
            // boxes are in. Clicking a box then overrides this.
            txtInternalCalcLOG.setNotNull(true);
            txtInternalCalcCOG.setNotNull(true);
        }
        if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1) {
            lblMainOrders = new JABSFaddingLabel();
            lblMainOrders.setText(res.getString("titleMainOrder"));
            lbMainOrderCutOffDate = new JLabel(res.getString("lbMainOrderCutOffDate"));
            lbMainOrderExpectedDeliveryDate = new JLabel(res.getString("lbMainorderExpectedDeliveryDate"));
            mainOrderCutOffDate = new JABSDateField();
            mainOrderExpectedDeliveryDate = new JABSDateField();
            lbMainOrderCutOffDate.setLabelFor(mainOrderCutOffDate);
            lbMainOrderExpectedDeliveryDate.setLabelFor(mainOrderExpectedDeliveryDate);
        }
        if (hasCGPWorkspots) {
            lblCGPSortingDefinition = new JLabel();
            lblCGPSortingDefinition.setText(res.getString("lblCGPSortingDefinition"));
            cmbCGPSortingDefinition = new JCustomerInner.CGPSortingDefinitionComboModel().createComboBox(false);
            cmbCGPSortingDefinition.setNotNull(true);
            cmbCGPSortingDefinition.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            lblCGPSortingDefinition.setLabelFor(cmbCGPSortingDefinition);
            cbCGPSealCustomer = new JABSCheckBox();
            cbCGPSealCustomer.setText(res.getString("cbCGPSealCustomer"));
            cbCGPContainerCustomer = new JABSCheckBox();
            cbCGPContainerCustomer.setText(res.getString("cbCGPContainerCustomer"));
        }
        if (hasCUSTOMERBONUS) {
            titleBonus = new JABSFaddingLabel();
            titleBonus.setText(res.getString("titleBonus_text"));
            lblBonusPaidTo = new JLabel();
            lblBonusPaidTo.setText(res.getString("lblBonusPaidTo"));
            rbBonusPaidTo = new JCustomerInner.BonusPaidToRBBtnGroup().createABSRBBtnGroup();
            // This listener refers to srfCustomerBonus, cbBonusPayable, txtBonus and
            // txtBonusInterval, which are only created further down. It must not fire before those
            // fields exist.
            rbBonusPaidTo.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    // Value 1 lets the user edit the bonus fields directly and clears and disables
                    // the customer search field.
                    if (rbBonusPaidTo.getSelectedValue() == 1) {
                        cbBonusPayable.setEnabled(true);
                        txtBonus.setEnabled(true);
                        txtBonus.setEditable(true);
                        srfCustomerBonus.setFilterBonusPaidTo(0);
                        srfCustomerBonus.setPersistentObject(null);
                        srfCustomerBonus.setEnabled(false);
                        srfCustomerBonus.setNotNull(false);
                        txtBonusInterval.setEditable(true);
                        txtBonusInterval.setEnabled(true);

                    } else if (rbBonusPaidTo.getSelectedValue() == 2) {
                        txtBonus.setEnabled(false);
                        txtBonus.setEditable(false);
                        cbBonusPayable.setEnabled(false);
                        txtBonusInterval.setEditable(false);
                        txtBonusInterval.setEnabled(false);

                        if (srfAccountReceivable.getSelectedCustomer() != null) {
                            txtBonus.setValue(srfAccountReceivable.getSelectedCustomer().getBonus());
                            txtBonusInterval.setValue(srfAccountReceivable.getSelectedCustomer().getBonusInterval());
                            cbBonusPayable.setSelected(srfAccountReceivable.getSelectedCustomer().isBonusPayable());
                        }
                        srfCustomerBonus.setFilterBonusPaidTo(0);
                        srfCustomerBonus.setPersistentObject(null);
                        srfCustomerBonus.setEnabled(false);
                        srfCustomerBonus.setNotNull(false);
                    } else if (rbBonusPaidTo.getSelectedValue() == 3) {

                        txtBonus.setEnabled(false);
                        txtBonus.setEditable(false);
                        cbBonusPayable.setEnabled(false);
                        txtBonusInterval.setEditable(false);
                        txtBonusInterval.setEnabled(false);
                        if (txtMasterAccount.getMasterAccount() != null) {
                            txtBonus.setValue(txtMasterAccount.getMasterAccount().getBonus());
                            txtBonusInterval.setValue(txtMasterAccount.getMasterAccount().getBonusInterval());
                            cbBonusPayable.setSelected(txtMasterAccount.getMasterAccount().isBonusPayable());
                        }
                        srfCustomerBonus.setFilterBonusPaidTo(0);
                        srfCustomerBonus.setPersistentObject(null);
                        srfCustomerBonus.setEnabled(false);
                        srfCustomerBonus.setNotNull(false);
                    } else if (rbBonusPaidTo.getSelectedValue() == 4) {
                        if (rbBonusPaidTo.isEnabled()) {
                            srfCustomerBonus.setNotNull(true);
                            srfCustomerBonus.setEnabled(true);
                            srfCustomerBonus.setFilterBonusPaidTo(1);
                            cbBonusPayable.setEnabled(false);
                            cbBonusPayable.setSelected(false);
                            txtBonus.setValue(0.0);
                            txtBonus.setEditable(false);
                            txtBonusInterval.setEditable(false);
                            txtBonusInterval.setEnabled(false);
                        }
                    }
                }
            });
            srfCustomerBonus = new JABSCustomerSearchField();
            srfCustomerBonus.setNotNull(false);
            srfCustomerBonus.setFilterForBusinessUnit(true);
            srfCustomerBonus.setFilterForActive(false);
            srfCustomerBonus.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            srfCustomerBonus.setEnabled(false);
            // don't remember last customer
            srfCustomerBonus.setRememberLastCustomer(false);
            // If the field loses the focus, remember the last selected customer.
            srfCustomerBonus.getEditor().getEditorComponent().
                    addFocusListener(new FocusAdapter() {

                        @Override
                        public void focusLost(FocusEvent e) {
                            // If lastSelectedCustomerBonus is null, this comparison throws.
                            if (!lastSelectedCustomerBonus.equals(srfCustomerBonus.getDisplayedCode())) {
                                lastSelectedCustomerBonus = srfCustomerBonus.getDisplayedCode();
                            }
                        }
                    });
            srfCustomerBonus.getAccessibleContext().setAccessibleName(res.getString("lblCustomerBonus_Text"));
            srfCustomerBonus.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    if (srfCustomerBonus.getSelectedCustomer() != null) {
                        txtBonus.setValue(srfCustomerBonus.getSelectedCustomer().getBonus());
                        cbBonusPayable.setSelected(srfCustomerBonus.getSelectedCustomer().isBonusPayable());
                        txtBonusInterval.setValue(srfCustomerBonus.getSelectedCustomer().getBonusInterval());
                    } else {
                        txtBonus.setValue(0.0);
                        cbBonusPayable.setSelected(false);
                        txtBonusInterval.setValue(0L);
                    }
                }
            });
            cbBonusPayable = new JABSCheckBox();
            cbBonusPayable.setText(res.getString("cbBonusPayable"));
            lblBonus = new JLabel();
            lblBonus.setText(res.getString("lblBonusNo"));
            txtBonus = new JABSRealTextField();
            txtBonus.setNoOfChars(6);
            txtBonus.setFractionDigits(2);
            txtBonus.setMinValue(0.0);
            // The upper limit is set just above 100, so that a bonus of exactly 100.00 passes the
            // check despite floating-point rounding.
            txtBonus.setMaxValue(100.001d);
            lblBonusInterval = new JLabel();
            lblBonusInterval.setText(res.getString("lblBonusInterval"));
            txtBonusInterval = new JABSNumberTextField();
            txtBonusInterval.setNoOfChars(2);
            txtBonusInterval.setMinValue(0L);
            // The interval allows 0 to 12 months, with at most two digits.
            txtBonusInterval.setMaxValue(12L);
            txtBonusInterval.setPositive(true);
            // The interval field takes its width from the bonus field, so it must be sized after
            // txtBonus has been configured.
            txtBonusInterval.setPreferredSize(txtBonus.getPreferredSize());
            lblMonths = new JLabel();
            lblMonths.setText(res.getString("lblMonths"));
            lblMonths.setBorder(new EmptyBorder(0, 15, 0, 0));
            panelBonusInterval = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            panelBonusInterval.add(txtBonusInterval);
            panelBonusInterval.add(lblMonths);
            panelBonusInterval.setBorder(null);
            lblBonusRemark = new JLabel();
            lblBonusRemark.setText(res.getString("lblBonusRemark"));
            txtBonusRemark = new JABSRemarkExternalField(this) {

                @Override
                public void actionOk() {
                    // Accepting the remark dialog marks the record as changed, so the remark is
                    // included when saving.
                    super.actionOk();
                    setSomethingChanged(true);
                }
            };
            txtBonusRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtBonusRemark.setNoOfCharsMax(300);
            lblBonusRemark.setLabelFor(txtBonusRemark);
        }

        if (hasEdiFaktUS) {
            titleEDI = new JABSFaddingLabel();
            titleEDI.setText(res.getString("lblEDI"));

            cbEdiInfo = new JABSCheckBox(res.getString("cbEDIInfo"));
            cbEdiInfo.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Unticking the box clears the EDI selection and hides the identifier and
                    // value rows. The combo is mandatory only while the box is ticked.
                    cmbEDIInfo.setEnabled(cbEdiInfo.isSelected());
                    if (!cbEdiInfo.isSelected()) {
                        cmbEDIInfo.clearField();
                        setVisibilityEdiInfoFields(false);

                    }
                    cmbEDIInfo.setNotNull(cbEdiInfo.isSelected());
                }
            });
            cbEdiInfo.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            cmbEDIInfo = EDIInfoComboBox.createComboBox();
            cmbEDIInfo.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            // The action listener and the item listener both call actionComboValueChanged, so one
            // change of the combo may run it twice. That method must be able to run twice in a
            // row.
            cmbEDIInfo.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    actionComboValueChanged();
                }
            });

            cmbEDIInfo.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    actionComboValueChanged();
                }
            });
            JLabel lblEDIInfo = new JLabel();
            lblEDIInfo.setText(res.getString("cbEDIInfo"));
            lblEDIInfo.setLabelFor(cmbEDIInfo);

            txtIdentifier1 = new JABSDescriptionField();
            txtIdentifier1.setNotNull(false);
            txtIdentifier1.setNoOfChars(100);
            txtIdentifier1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // The identifier fields are read-only labels for the EDI values. Only the value fields
            // next to them can be edited.
            txtIdentifier1.setEditable(false);
            txtIdentifier2 = new JABSDescriptionField();
            txtIdentifier2.setNotNull(false);
            txtIdentifier2.setNoOfChars(100);
            txtIdentifier2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtIdentifier2.setEditable(false);
            txtIdentifier3 = new JABSDescriptionField();
            txtIdentifier3.setNotNull(false);
            txtIdentifier3.setNoOfChars(100);
            txtIdentifier3.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtIdentifier3.setEditable(false);
            txtIdentifier4 = new JABSDescriptionField();
            txtIdentifier4.setNotNull(false);
            txtIdentifier4.setNoOfChars(100);
            txtIdentifier4.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtIdentifier4.setEditable(false);

            txtEdivalue1 = new JABSDescriptionField();
            txtEdivalue1.setNotNull(false);
            txtEdivalue1.setNoOfChars(100);
            txtEdivalue1.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            txtEdivalue2 = new JABSDescriptionField();
            txtEdivalue2.setNotNull(false);
            txtEdivalue2.setNoOfChars(100);
            txtEdivalue2.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            txtEdivalue3 = new JABSDescriptionField();
            txtEdivalue3.setNotNull(false);
            txtEdivalue3.setNoOfChars(100);
            txtEdivalue3.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            txtEdivalue4 = new JABSDescriptionField();
            txtEdivalue4.setNotNull(false);
            txtEdivalue4.setNoOfChars(100);
            txtEdivalue4.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        }

        ABSGridBagPanel leftPanel = new ABSGridBagPanel();
        // Rows are numbered from 1, and the title always takes the first row. Each block below
        // starts on the current line and leaves line pointing to the next free row.
        int line = 1;
        leftPanel.addFilledComponent(titleSpecial, line, 1, 3, 1, GridBagConstraints.HORIZONTAL);
        line++;

        if (hasRelatedLoanBilling) {
            leftPanel.addComponent(cbNotChargeOutstandingLoans, line++, 2, 2, 1);
        }
        if (useMisInterface) {
            leftPanel.addComponent(lblMisTurnoverSegment, line, 1);
            leftPanel.addFilledComponent(cmbMisTurnoverSegment, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (useMicross) {
            leftPanel.addComponent(lblLoadingProgram, line, 1, 1, 1);
            leftPanel.addFilledComponent(txtLoadingProgram, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (useCRMCustomerNumber) {
            leftPanel.addComponent(lblCRMCustomerNumber, line, 1, 1, 1);
            leftPanel.addFilledComponent(txtCRMCustomerNumber, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (useLoadOptimizer) {
            leftPanel.addComponent(cbAutoLoadPacking, line++, 2, 2, 1);
            leftPanel.addComponent(cbAutoLoadPackingDocument, line++, 2, 2, 1);
            leftPanel.addComponent(lblAllowedTransportArticles, line, 1, 1, 1);
            leftPanel.addFilledComponent(srfAllowedTransportArticles, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }

        if (hasCleanroomBatches) {
            leftPanel.addComponent(lblAllowedContainerTypes, line, 1, 1, 1);
            leftPanel.addFilledComponent(srfAllowedContainerTypes, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }

        if (useBatchJob) {
            leftPanel.addComponent(lblLine, line, 1);
            leftPanel.addFilledComponent(cmbPlantDepartment, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        } // end Batch-JOB
        if (hasBde) {
            leftPanel.addComponent(lblTdcCode, line, 1);
            leftPanel.addFilledComponent(txtTdcCode, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
            leftPanel.addComponent(lblVisitingMonths, line, 1);
            leftPanel.addFilledComponent(srfVisitingMonths, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
            leftPanel.addComponent(cbBonusAgreement, line, 2, 2, 1);
            line++;
        }
        if (useWearerGarmentsBudget) {
            leftPanel.addComponent(cbUseWearerGarmentsBudget, line++, 2, 1, 1);
        }
        if (hasCleanroomBatches) {
            leftPanel.addComponent(cbReturnSameContainer, line++, 2, 1, 1);
            leftPanel.addComponent(cbOwnBatch, line++, 2, 1, 1);
        }
        if (isMAL) {
            leftPanel.addComponent(lblSoldToCustomer, line, 1, 1, 1);
            leftPanel.addFilledComponent(txtSoldToCustomer, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addComponent(lblBillToCustomer, line, 1, 1, 1);
            leftPanel.addFilledComponent(txtBillToCustomer, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }
        if (hasPrintTransportLabelsInAdv) {
            leftPanel.addComponent(lblTransportLabelColor, line, 1, 1, 1);
            // The text field and the button share one row, with the extra width split 0.9 to 0.1,
            // so most of it goes to the text field.
            leftPanel.addComponent(txtTransportLabelColor, line, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.9, 1.0);
            leftPanel.addComponent(btnTransportLabelColorChooser, line++, 3, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0.1, 1.0);
        }
        if (settingInternalBU) {
            leftPanel.addComponent(lblInternalBU, line, 1, 1, 1);
            leftPanel.addFilledComponent(cmbInternalBU, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (isAMM) {
            leftPanel.addFilledComponent(cbTargetAccount, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (hasCGPWorkspots) {
            leftPanel.addComponent(lblCGPSortingDefinition, line, 1, 1, 1);
            leftPanel.addFilledComponent(cmbCGPSortingDefinition, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addFilledComponent(cbCGPSealCustomer, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addFilledComponent(cbCGPContainerCustomer, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }
        if (hasCUSTOMERBONUS) {
            leftPanel.addFilledComponent(titleBonus, line++, 1, 3, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addComponent(lblBonusPaidTo, line, 1, 1, 1);
            leftPanel.addComponent(rbBonusPaidTo.getRBButton(1), line++, 2, 1, 1);
            leftPanel.addComponent(rbBonusPaidTo.getRBButton(2), line++, 2, 1, 1);
            leftPanel.addComponent(rbBonusPaidTo.getRBButton(3), line++, 2, 1, 1);
            // The fourth option and the customer search field share one row, so line is only
            // advanced after the search field has been placed.
            leftPanel.addComponent(rbBonusPaidTo.getRBButton(4), line, 2, 1, 1);
            leftPanel.addAnchoredComponent(srfCustomerBonus, line++, 3, 1, 1, GridBagConstraints.LINE_START);
            leftPanel.addComponent(cbBonusPayable, line++, 2, 1, 1);
            leftPanel.addComponent(lblBonus, line, 1, 1, 1);
            leftPanel.addComponent(txtBonus, line++, 2, 1, 1);
            leftPanel.addComponent(lblBonusInterval, line, 1, 1, 1);
            leftPanel.addComponent(panelBonusInterval, line++, 2, 1, 1);
            leftPanel.addComponent(lblBonusRemark, line, 1, 1, 1);
            leftPanel.addFilledComponent(txtBonusRemark, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }
        if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1) {
            leftPanel.addFilledComponent(lblMainOrders, line++, 1, 3, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addComponent(lbMainOrderCutOffDate, line, 1, 1, 1);
            leftPanel.addComponent(mainOrderCutOffDate, line++, 2, 2, 1);
            leftPanel.addComponent(lbMainOrderExpectedDeliveryDate, line, 1, 1, 1);
            leftPanel.addComponent(mainOrderExpectedDeliveryDate, line++, 2, 2, 1);

        }
        if (hasEdiFaktUS) {
            leftPanel.addFilledComponent(titleEDI, line++, 1, 3, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addComponent(cbEdiInfo, line, 1);
            leftPanel.addComponent(cmbEDIInfo, line++, 2, 2, 1);
            leftPanel.addComponent(txtIdentifier1, line, 1);
            leftPanel.addComponent(txtEdivalue1, line++, 2, 2, 1);
            leftPanel.addComponent(txtIdentifier2, line, 1);
            leftPanel.addComponent(txtEdivalue2, line++, 2, 2, 1);
            leftPanel.addComponent(txtIdentifier3, line, 1);
            leftPanel.addComponent(txtEdivalue3, line++, 2, 2, 1);
            leftPanel.addComponent(txtIdentifier4, line, 1);
            leftPanel.addComponent(txtEdivalue4, line++, 2, 2, 1);
        }
        // line has already been advanced past the last row, so this is one more than the number of
        // rows used. With only the title row, line is 2 here, and that becomes the gridheight of
        // the left half.
        final int COLS_LEFT = line;

        ABSGridBagPanel rightPanel = new ABSGridBagPanel();
        line = 1;
        if (useFinPos || useProteus || useExportToCSV || hasExportDelNoteInfo) {
            // The right panel uses five columns, so section titles span all 5.
            rightPanel.addFilledComponent(titleExport, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
            if (useFinPos) {
                rightPanel.addComponent(lblDistrict, line, 1);
                rightPanel.addComponent(sfDistrict, line, 2, 1, 1);
                line++;
                rightPanel.addComponent(lblStatementFlagCode, line, 1);
                rightPanel.addFilledComponent(cmbStatementFlagCode, line, 2, 4, 1, GridBagConstraints.HORIZONTAL);
                line++;
                rightPanel.addComponent(lblLastExportDate, line, 1);
                // The date field and the reset button share one row, with the extra width split
                // 0.6 to 0.4 across columns 2 to 5.
                rightPanel.addComponent(txtLastExportDate, line, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.6, 1.0);
                rightPanel.addComponent(btnResetLastExportDate, line, 5, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0.4, 1.0);
                line++;
            }
            if (useProteus) {
                rightPanel.addComponent(lblPriceConcernCode, line, 1);
                rightPanel.addComponent(txtPriceConcernCode, line, 2, 2, 1);
                line++;
                rightPanel.addComponent(lblInvoiceCouplingCode, line, 1);
                rightPanel.addComponent(txtInvoiceCouplingCode, line, 2, 2, 1);
                line++;
            }
            if (useExportToCSV) {
                rightPanel.addComponent(lblCSVFileSeparator, line, 1);
                rightPanel.addComponent(cmbCSVFileSeparator, line, 2, 2, 1);
                line++;
            }
            if (hasExportDelNoteInfo) {
                rightPanel.addComponent(cbExportDelNoteInfo, line, 1, 5, 1);
                line++;
            }
        } // end of Export
        if (hasEnvServices) {
            rightPanel.addFilledComponent(lblEnvironmentalServices, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
            rightPanel.addComponent(lblWastePerYear, line, 1);
            rightPanel.addFilledComponent(txtWastePerYear, line, 2, 1, 1, GridBagConstraints.HORIZONTAL);
            rightPanel.addComponent(lblWeighingUnit, line, 3, 1, 1);
            line++;
            rightPanel.addComponent(lblPowerOfAtt, line, 1);
            rightPanel.addComponent(lblPowerStartDate, line, 2, 1, 1);
            rightPanel.addComponent(dfPowerStartDate, line, 3, 3, 1);
            line++;
            rightPanel.addComponent(lblPowerEndDate, line, 2, 1, 1);
            rightPanel.addComponent(dfPowerEndDate, line, 3, 1, 1);
            line++;
            rightPanel.addComponent(lblMunicipality, line, 1);
            rightPanel.addFilledComponent(cmbMunicipality, line, 2, 4, 1, GridBagConstraints.HORIZONTAL);
            line++;
            rightPanel.addComponent(lblWasteSite, line, 1);
            rightPanel.addFilledComponent(cmbWasteSite, line, 2, 4, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (hasScrutiny) {
            rightPanel.addFilledComponent(lblScrutiny, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
            rightPanel.addComponent(lblExcludeCheck, line, 1);
            rightPanel.addComponent(cbExcludeBags, line++, 2);
            rightPanel.addComponent(cbExcludeDeliveryVariations, line++, 2);
        }
        if (hasInternalCalc) {
            rightPanel.addFilledComponent(lblInternalCalculation, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
            rightPanel.addComponent(cbCalcLOG, line, 1, 3, 1);
            rightPanel.addComponent(txtInternalCalcLOG, line, 4);
            line++;
            rightPanel.addComponent(cbCalcCOG, line, 1, 3, 1);
            rightPanel.addComponent(txtInternalCalcCOG, line, 4);
            line++;
        }
        // This is the same row count as COLS_LEFT, taken for the right column. It is 1 when no
        // export, environmental, scrutiny or internal-calculation block was added.
        final int COLS_RIGHT = line;

        JPanel specialPanelL = new JPanel(new BorderLayout());
        specialPanelL.add(leftPanel, BorderLayout.NORTH);
        JPanel specialPanelR = new JPanel(new BorderLayout());
        specialPanelR.add(rightPanel, BorderLayout.NORTH);
        panelSp = new ABSGridBagPanel();
        // Both halves share row 1 of panelSp: the left one starts at column 1 and the right one at
        // column 6, each spanning 5 columns. Their height is the number of rows that half actually
        // used, so a tab showing only the export block still lines up both halves at the top.
        panelSp.addFilledComponent(specialPanelL, 1, 1, 5, COLS_LEFT, GridBagConstraints.BOTH);
        panelSp.addFilledComponent(specialPanelR, 1, 6, 5, COLS_RIGHT, GridBagConstraints.BOTH);
        specialPanel = new JPanel(new BorderLayout());
        specialPanel.add(panelSp, BorderLayout.NORTH);
    }

    private String getBrowserPath() {
        ABSProperties prop = new ABSProperties();
        try {
            MainFrame.getInstance();
            prop.load(MainFrame.getPropertyFileName());
        } catch (IOException ex) {
            // unreadable property file: the browser path is looked up in the empty properties
        }
        // Returns null when the property is absent, including when the file could not be read.
        return prop.getProperty("BrowserPath");
    }

    private void openFile() {
    }

    public void setVisibilityEdiInfoFields(boolean value) {
        txtIdentifier1.setVisible(value);
        txtEdivalue1.setVisible(value);
        txtIdentifier2.setVisible(value);
        txtEdivalue2.setVisible(value);
        txtIdentifier3.setVisible(value);
        txtEdivalue3.setVisible(value);
        txtIdentifier4.setVisible(value);
        txtEdivalue4.setVisible(value);

        // Hiding also clears the fields, so hidden EDI values are not left behind in the form.
        if (value == false) {
            txtIdentifier1.clearField();
            txtEdivalue1.clearField();
            txtIdentifier2.clearField();
            txtEdivalue2.clearField();
            txtIdentifier3.clearField();
            txtEdivalue3.clearField();
            txtIdentifier4.clearField();
            txtEdivalue4.clearField();
        }
    }

    public void actionComboValueChanged() {
        EDIInfo ediInfo = (EDIInfo) cmbEDIInfo.getSelectedItem();

        // All eight EDI fields are hidden and cleared first, so a slot left blank by the newly
        // selected EDI info never shows a value from the previous selection.
        setVisibilityEdiInfoFields(false);
        // With no selection the fields stay hidden and empty and no repaint is requested.
        if (ediInfo == null) {
            return;
        }
        // A slot is shown only when its identifier is neither null nor empty; the identifier fills
        // its label field and the matching value field is shown empty for input.
        if ((ediInfo.getIdentifier1() != null) && (ediInfo.getIdentifier1().equals("") == false)) {
            txtIdentifier1.setVisible(true);
            txtEdivalue1.setVisible(true);
            txtIdentifier1.setText(ediInfo.getIdentifier1());
        }

        if ((ediInfo.getIdentifier2() != null) && (ediInfo.getIdentifier2().equals("") == false)) {
            txtIdentifier2.setVisible(true);
            txtEdivalue2.setVisible(true);
            txtIdentifier2.setText(ediInfo.getIdentifier2());
        }
        if ((ediInfo.getIdentifier3() != null) && (ediInfo.getIdentifier3().equals("") == false)) {
            txtIdentifier3.setVisible(true);
            txtEdivalue3.setVisible(true);
            txtIdentifier3.setText(ediInfo.getIdentifier3());
        }
        if (ediInfo.getIdentifier4() != null && ediInfo.getIdentifier4().equals("") == false) {
            txtIdentifier4.setVisible(true);
            txtEdivalue4.setVisible(true);
            txtIdentifier4.setText(ediInfo.getIdentifier4());
        }

        // A repaint is requested only when the form sits in a parent frame.
        if (getParentFrame() != null) {
            getParentFrame().repaint();
        }
    }

    private void actionPrewashForGarments(){
        // Ticking the checkbox only warns; no server check is made in that direction.
        if(cbPreWashForGarments.isSelected()){
            JOptionPane.showMessageDialog(this, res.getString("msgPLPCUpdatedForPreWash"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        }else{
            boolean shouldGiveError = false;
            try {
                Customer customer = (Customer) getCurrentObject();
                shouldGiveError = ProxyAppServer.getInstance().getCustomerMgr().existsPLPCForAllowPreWashCustomer(getCurrentObject().getID(), false, true);
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            }

            // Unticking is refused when the server reports matching records or the lookup failed
            // before answering; a failed lookup leaves the flag false, so the untick stands.
            if(shouldGiveError){
                JOptionPane.showMessageDialog(this, res.getString("msgPreWashCannotBeRemoved"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                // The checkbox is ticked again so the form keeps showing prewash as allowed.
                cbPreWashForGarments.setSelected(true);
            }
        }
    }

    public void refreshBUCombosBasedOnSubcontractor(int subcontractorValue) {

        ArrayList<BusinessUnit> bus = null;
        try {
            bus = ProxyAppServer.getInstance().getPlantMgr().getCollectionForComboSubcontractor(subcontractorValue);
        } catch (Exception e) {
        }

        // Both combos are cleared before new data is set so no stale selection survives; if the
        // server call fails, the data passed in is null.
        cmbDefaultBU.clearField();
        cmbDefaultInvoiceBU.clearField();

        cmbDefaultBU.setModelData(bus);
        cmbDefaultInvoiceBU.setModelData(bus);
    }

    /**
     * Creates the flex field component when the form has flex fields.
     */
    protected void initializeTabFlexFields() {
        if (hasFlexFields == true) {
            jFlexComp = new JFlexComponent("Customer", this);
        }
    }

    protected void actionOpenMailForContactPerson() {
        ContactPerson currentContactPerson = (ContactPerson) cmbStatementContactPerson.getSelectedItem();
        EmailHelper.launchDefaultMail(currentContactPerson.getEMail());
    }

    protected void enableOrDisableEmailBtn() {
        ContactPerson currentContactPerson = (ContactPerson) cmbStatementContactPerson.getSelectedItem();
        // The button is enabled only when a contact person is selected and has an email address,
        // which is what the mail action reads.
        btnLaunchEmailForContactPerson.setEnabled(currentContactPerson != null && currentContactPerson.getEMail() != null);
    }

    public HashMap<String, Integer> getFormControls() {
        return formControls;
    }
}
