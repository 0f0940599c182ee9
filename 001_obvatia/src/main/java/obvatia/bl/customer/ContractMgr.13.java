package obvatia.bl.customer;

import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.customer.IPDContract;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDContractPriceList;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerCostReportPrice;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Service methods for customer, contract, price list, delivery scheme and work order data,
 * and for sending contact notification emails. Each method opens its own transaction and
 * releases it when finished.
 */
@Service()
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr {
	private transient IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDResidualValueScheme pdResidualValueScheme;
	private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private transient IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private transient IPDGeneralPriceList pdGeneralPriceList;
	private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
	private transient IPDWorkOrderLine pdWorkOrderLine;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDContractCustomer pdCustomerContracts;
	private transient IPDContract pdContract;
	private transient IPDContractPriceList pdContractPriceList;
	private transient IPDEmailSetting pdEmailSetting;
	private transient IPDCustomerCostReportPrice pdCustomerReportPrice;
	
	
	
	
	/**
	 * The start and end dates arrive as longs and are converted to dates before querying. Any
	 * failure is handled and yields null, not an empty list.
	 */
	public ArrayList getOverlappingTemporaryDelStops(long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate)throws ServerArchipelException{
		
		 Transaction trans = null;
	        try {
	            trans = TransactionManager.getInstance().getTransaction(getSession());
	            
	            return pdTemporaryDeliveryStop.getOverlappingTemporaryDelStops(trans, customerID, productID, sizeID, fmID, ABSUtil.fromLongToDate(tempDelStopStartDate), ABSUtil.fromLongToDate(tempDelStopEndDate));
	            
	            
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	            return null;
	        } finally {
	            if (trans != null) {
	                TransactionManager.getInstance().releaseTransaction(trans);
	            }
	        }
				
	}
	/**
	 * On failure this returns an empty list, not null.
	 */
	public ArrayList getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWorkOrderLine.getWorkOrderIDsPerPurchaseOrderIDs(trans, poID);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }
	/**
	 * Any failure is handled and reported as false, which callers cannot tell apart from "none
	 * exists".
	 */
	public boolean existsPLPCForProductAndFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.existsPLPCForProductAndFinishingMethod(trans, productID, finishingMethodID);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	/**
	 * Failures yield false, the same as a missing work order line.
	 */
	public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.existsWorkOrderLine(trans, wi);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	/**
	 * On failure this returns an empty list.
	 */
	public ArrayList getWorkOrderIDsForReport(long stockRoomID, String languageCode, ArrayList worders) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLine.getWorkOrderIDsForReport(trans, stockRoomID, languageCode, worders);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	    
	    /**
	     * Failures yield null.
	     */
	    public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException {
	        Transaction trans = null;

	        try {
	            trans = TransactionManager.getInstance().getTransaction(getSession());	            
	            return pdGeneralPriceList.notAllowedPriceListsDefined(trans, sc);
	           
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	            return null;
	        } finally {
	            if (trans != null) {
	                TransactionManager.getInstance().releaseTransaction(trans);
	            }
	        }
	    }
	    /**
	     * Same as the single-argument version, with an extra flag passed through. Failures yield
	     * null.
	     */
	    public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly) throws ServerArchipelException {
	        Transaction trans = null;

	        try {
	            trans = TransactionManager.getInstance().getTransaction(getSession());	            
	            return pdGeneralPriceList.notAllowedPriceListsDefined(trans, sc, isForCurrentCustomerOnly);
	           
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	            return null;
	        } finally {
	            if (trans != null) {
	                TransactionManager.getInstance().releaseTransaction(trans);
	            }
	        }
	    }
	    
    /**
     * There is no catch block, so exceptions propagate to the caller. The transaction is still
     * released.
     */
    public int getCountSequencePLPDP(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID)throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		
        	trans = TransactionManager.getInstance().getTransaction(getSession());
        	return pdProductListPerDistributionPoint.getSeqPLPDP_PDA(trans, distributionPointID, productID, sizeDefinitionID, finishingMethodID);
        	
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }
    /**
     * dateActive is a long converted to a date. Exceptions propagate to the caller.
     */
    public PriceListPerCustomer getPriceListPerCustomer(long cust_id, int priceType, long gpl_id, long dateActive)throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPriceListPerCustomer.getPriceListPerCustomer(trans, cust_id, priceType, gpl_id, ABSUtil.fromLongToDate(dateActive));

        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }
    public Contract loadContractForSearchField(String contractCode) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdContract.loadContractForSearchField(trans, contractCode);
    	} finally {
    		if (trans != null) {
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
    	}
    }
    
    /**
     * Release happens even when trans is null, since acquisition may fail. Exceptions propagate.
     */
    public ArrayList getWeighingCategorySoil(long customerNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWeighingCategoryPerCustomer.getWeighingCategorySoil(trans, customerNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    /**
     * Failures are handled and yield null.
     */
    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, long invoiceBU_id, long internalProcessingBU_ID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWeighingCategoryPerCustomer.getCollectionByBU(trans, customer_id, processBU_id, invoiceBU_id, internalProcessingBU_ID, callFromWeighingTicketTS, checkInternalBU, checkInvoiceBU);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }
    /**
     * Failures are handled and yield null.
     */
    public ArrayList getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdCustomerActivities.getCutOffDateAndInvoicingBU(trans, customerID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }
    /**
     * The date is given as a long and converted before the lookup. Failures yield null.
     */
    public IPOPrice getActualPriceForPLPC(long plpc_ID,long date)throws ServerArchipelException{
    	Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdCustomerReportPrice.getActualPrice(trans, plpc_ID,ABSUtil.fromLongToDate(date));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null; 
    }
    /**
     * Failures are handled and reported as false.
     */
    public boolean hasDifferentMasterAccount(long contractID, long newCustomerID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdCustomerContracts.hasDifferentMasterAccount(trans, contractID, newCustomerID);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    /**
     * Sends one notification per contact ID, all within a single transaction. The result lists the
     * follow-up user names that had no recipient address, with each name added at most once. Send
     * failures for a single contact are handled and the loop moves on to the next contact. A
     * ServerArchipelException aborts the remaining contacts, and the names collected so far are
     * still returned.
     */
    public ArrayList sendEmail(ArrayList conatctIDs) throws ServerArchipelException {
        Transaction trans = null;
        Contact contact;
        ArrayList alEmailSettings;
        ArrayList withoutEmail = new ArrayList();
        SelectionCriteria sc;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            for (Long contactID : (ArrayList<Long>) conatctIDs) {
                contact = (Contact) genericLoad(contactID, Contact.class);
                ABSEmailUtil absEmailUtil = new ABSEmailUtil();
                // The follow-up user's ID selects the mail settings. -1 is passed when the contact
                // has no follow-up user.
                DTOEmail dtoEmail = absEmailUtil.emailSettingValidations(trans, getSession()
                    ,(contact.getFollowUpByUser() != null ? contact.getFollowUpByUser().getID() :-1L));

                //LOAD EMAIL SETTINGS
                sc = new SelectionCriteria();
                // Email settings are looked up by the current business unit's plant and by
                // document type 8.
                sc.addCondition("PLANT_ID", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()), 9);
                sc.addCondition("documentType", 1, Long.valueOf(8L), 9);
                alEmailSettings = pdEmailSetting.getCollection(trans, sc);
                // Exactly one matching setting is required. Zero or several matches abort the
                // whole run with a message naming the plant code.
                if (alEmailSettings == null || alEmailSettings.size() != 1) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgEmail1")
                        + " " + getResourceBundle().getString("msgGenStatementsPlant")
                        + " " + getSession().getCurrentBusinessUnit().getPlant().getCode()
                        + " " + getResourceBundle().getString("msgTypeLog")
                        + " " + getResourceBundle().getString("msgEmail2")
                        + " " + getResourceBundle().getString("msgAddSettings"));
                }
                EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);

                MailSender mailSender = dtoEmail.getMailSender();
                mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
                mailSender.setMailPort(dtoEmail.getMailPort());
                mailSender.setUserName(dtoEmail.getMailUserName());
                mailSender.setPassword(dtoEmail.getMailUserPass());

                // A status outside 1 to 4 leaves status empty in the body.
                String status = "", body;
                switch (contact.getStatus()) {
                    case 1:
                        status = getResourceBundle().getString("msgContactStatus1");
                        break;
                    case 2:
                        status = getResourceBundle().getString("msgContactStatus2");
                        break;
                    case 3:
                        status = getResourceBundle().getString("msgContactStatus3");
                        break;
                    case 4:
                        status = getResourceBundle().getString("msgContactStatus4");
                        break;
                    default:
                        break;
                }
                // The category and cause descriptions fall back to an empty string when missing
                // for the current language. Call number, notes and priority are concatenated as
                // is, so null values appear as "null".
                body = getResourceBundle().getString("msgCustomer")
                    + " " + " - " + " " + contact.getCustomerLink().getCustomerNumber()
                    + " " + contact.getCustomerLink().getName() + "\r\n"
                    + getResourceBundle().getString("msgContact") + contact.getCallNumber()
                    + (contact.getContactCategory() != null && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
                    + getResourceBundle().getString("msgCause")
                    + (contact.getContactCause() != null && contact.getContactCause().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCause().getDescription(getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
                    + getResourceBundle().getString("msgStatus") + status + "\r\n"
                    + getResourceBundle().getString("msgReportedby") + contact.getContactPersonName() + "\r\n"
                    + getResourceBundle().getString("msgPriority") + contact.getPriority() + "\r\n"
                    + getResourceBundle().getString("msgFollowUpRequiredBy") + contact.getFollowUpByUserName() + "\r\n"
                    + getResourceBundle().getString("msgContactNotes") + contact.getContactNotes() + "\r\n"
                    + getResourceBundle().getString("msgFollowUpNotes") + ((contact.getFollowUpNotes() != null) ? contact.getFollowUpNotes() : "");
                try {
                    String to[] = new String[1];
                    to[0] = dtoEmail.getMailTo();
                    // A null recipient means no mail is sent. The follow-up user name is recorded
                    // instead, once per distinct name.
                    if (to[0] != null) {
                        mailSender.sendEmail(to, null, null,
                            emailSetting.getFromAccount(),
                            getResourceBundle().getString("msgContact") + " " + contact.getCallNumber() + " - "
                            + contact.getCustomerLink().getCustomerNumber() + " " + contact.getCustomerLink().getName() + " "
                            + (contact.getContactCategory() != null && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : ""),
                            body, (String[]) null);
                    } else {
                        if (!withoutEmail.contains(contact.getFollowUpByUserName())) {
                            withoutEmail.add(contact.getFollowUpByUserName());
                        }
                    }
                } catch (SendEmailException see) {
                    ExceptionHandlerServer.handle(see);
                }
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return withoutEmail;
    }
    public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(trans, customerID, prodID, sizeID, fmID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }
    /**
     * Commits on success. On a ServerArchipelException it rolls back and rethrows, so callers see
     * the failure.
     */
    public void updateDeeDeliveryScheme(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdProductListPerCustomer.updateDeeDeliveryScheme(trans, plpcID, deliverySchemeID);
            trans.commit();
        } catch (ServerArchipelException ex) {
            if(trans != null){
                 trans.rollback();
            }
            throw ex;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    /**
     * Exceptions propagate. The result is null only if the lookup itself returns null.
     */
    public ArrayList getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList otherPlpc = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            otherPlpc = pdProductListPerCustomer.getAllOtherPLPCs(trans, plpcID, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return otherPlpc;
    }
    
    /**
     * Applies one chargeExcess value to every PLPC ID in the list. All updates share one
     * transaction and are committed or rolled back together.
     */
    public void updateChargeExcess(int chargeExcess, ArrayList plpcIDs) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdProductListPerCustomer.updateChargeExcess(trans, chargeExcess, plpcIDs);
            trans.commit();
        } catch (ServerArchipelException ex) {
            if(trans != null){
                 trans.rollback();
            }
            throw ex;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    public ArrayList getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.getPLPCDeliveryHistory(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRentalQuantityAdjustment.getCollectionForRelatedLoanBilling(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    public ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customer_ID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdResidualValueScheme.getCollectionForReportResidualPoolItems(trans, sc, customer_ID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    /**
     * Failures roll back and are then handled without being rethrown, so a failed update returns
     * normally.
     */
    public void updateEndDateOnCustContract(ContractCustomer contractCust) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdCustomerContracts.updateEndDateOnCustContract(trans, contractCust);
            trans.commit();
        } catch (Exception e) {
        	if (trans != null) {
        		trans.rollback();
        	}
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
   
    /**
     * Three writes in one transaction. The contract price list's AGREED becomes "N", the general
     * price list's USAGE becomes 0, and the customer links for this price type are detached. The
     * commit happens only when all three succeed. On failure the exception is handled before the
     * rollback and is not rethrown, so callers see a normal return.
     */
    public void disconnectPriceListFromContract(long gpl_ID, long cpl_ID,int pricetype)  throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		pdContractPriceList.updateColumn(trans, "CONTRACTPRICELIST","AGREED",cpl_ID,"N");
    		pdGeneralPriceList.updateColumn(trans,"GENERALPRICELIST","USAGE",gpl_ID,0);
    		pdPriceListPerCustomer.disconnectPriceListFromContract(trans, gpl_ID,pricetype);
    		trans.commit();
    	} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    		if (trans != null) {
    			trans.rollback();
    		}
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }
    /**
     * Returns false both when the list is unused and when the lookup fails.
     */
    public boolean isPriceListInUseByCustomers(long gpl_id,int priceType)throws ServerArchipelException{
    	Transaction trans = null;
    	boolean isPriceListInUse = false;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		isPriceListInUse = pdPriceListPerCustomer.isPriceListInUseByCustomers(trans,gpl_id,priceType);
    	} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}	
    	return isPriceListInUse;
    }
    public void deletePriceListFromContractAndGeneralPriceList(long cpl_id, long gpl_id) throws ServerArchipelException{
    	// Both removes share one transaction and are committed together. The finally block also
    	// calls rollback after commit on every path, including success, and that call runs after
    	// releaseTransaction.
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		pdContractPriceList.remove(trans, cpl_id);
    		pdGeneralPriceList.remove(trans, gpl_id);
    		trans.commit();
    	} catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    		if (trans != null) {
    			trans.rollback();
    		}
    	}	
    }
}
