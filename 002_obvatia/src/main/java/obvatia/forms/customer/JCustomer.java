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


}
