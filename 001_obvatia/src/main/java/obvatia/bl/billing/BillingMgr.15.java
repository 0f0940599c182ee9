package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.customer.CustomerProductTaxTurnoverDef;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDTurnoverForecastHeader;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerInvLineTypeTaxDef;
import obvatia.dal.customer.IPDCustomerInvLineTypeTogDef;
import obvatia.dal.customer.IPDCustomerProductTaxDef;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {

	private transient IPDSpecialCharge pdSpecialCharge;
	private transient IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private transient IPDInvoiceLineType pdInvoiceLineType;
	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDCustomer pdCustomer;
	private transient IPDProduct pdProduct;
	private transient IPDEmailSetting pdEmailSetting;
	private transient IPDCustomerProductTaxDef pdCustomerProductTaxDef;
	private transient IPDCustomerProductTogDef pdCustomerProductTogDef;
	private transient IPDTurnoverForecastHeader pdTurnoverForecastHeader;
	private transient IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private transient IPDCustomerInvLineTypeTaxDef pdCustomerInvLineTypeTaxDef;
	private transient IPDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;	
	private transient IPDBusinessUnit pdBusinessUnit;
	
	/**
	 * returns all specialchargecodes for an invoiceheader
	 * @param invoiceHeaderID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getSpecChargeCodesPerHeader(long invoiceHeaderID) throws ServerArchipelException{
		// Every read in this class follows the same pattern. It takes a transaction from the
		// session, and the finally releases it only if it was obtained. A failure is passed to
		// ExceptionHandlerServer and the method returns null, 0 or false. Callers must treat these
		// values as "no result", not as real data.
		Transaction trans = null;
	    try {
		trans=TransactionManager.getInstance().getTransaction(getSession());
		return pdInvoiceHeader.getSpecChargeCodes(trans, invoiceHeaderID);
	    } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		return null;
	    }finally{
		if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
		
	}

	
	//**** ENTITY: Customer ****//
	
	/**
	 * update lastsurveydate on customer
	 * @param customerID the customer id to update for
	 * @param ldate the date for which to set the date
	 * @throws ServerArchipelException
	 */
	public void updateLastSurveyDateCustomer(long customerID, long ldate) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);		
	    Transaction trans = null;
    	try {
    		trans=TransactionManager.getInstance().getTransaction(getSession());
    		pdCustomer.updateLastSurveyDate(trans, customerID, date);
    		// The update is written only on commit. If the update throws, the handler runs and the
    		// transaction is released uncommitted, so nothing is stored.
    		trans.commit();
    	} catch (Exception e) {
    	    ExceptionHandlerServer.handle(e);
    	} finally{
    	    if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}

	/**
	 * NOTE: When this operation is used we lose all references and cascade updates that are managed by triggers in DB for this column!!!
	 * 			Use this operation carefully!!!!
	 * @param tableName The Null terminated (C++) name of the DB table.
	 * @param columnName The Null terminated (C++) name of the DB column.
	 * @param id The primary key of the persistent object.
	 * @param value Any SQL supported type of data.
	 * @param sqlType - the SQL Type as given in java.sql.Types class
	 * @throws ServerArchipelException
	 */
	public void updateColumn(String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException {
	    Transaction trans = null;
    	try {
    		trans=TransactionManager.getInstance().getTransaction(getSession());
    		pdCustomer.updateColumn(trans, tableName, columnName, id, value, sqlType);
    		// Commit makes the raw column write permanent. As the note above says, this write
    		// skips trigger-managed references and cascades.
    		trans.commit();
    	} catch (Exception e) {
    	    ExceptionHandlerServer.handle(e);
    	} finally{
    	    if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}

	/**
	 * Write log line to invoices log file.
	 * 
	 * @param pl
	 *            - the progress watcher.
	 * @param logName
	 *            - the log file name to write the log to.
	 * @param msg
	 *            - the log message.
	 * @param sendEmail
	 *            - should be written that we try to send an email
	 * @throws ServerArchipelException the function throws this exception
	 */
	public String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, boolean sendEmail, int documentType) throws ServerArchipelException{
		// Defaults addCallbackMessage to false, so nothing is added to the callback for this call.
		return writeSendInvoicesLog(pl, logName, msg, sendEmail, documentType,false);
	}

	/**
	 * Write log line to invoices log file.
	 * 
	 * @param pl
	 *            - the progress watcher.
	 * @param logName
	 *            - the log file name to write the log to.
	 * @param msg
	 *            - the log message.
	 * @param sendEmail
	 *            - should be written that we try to send an email
	 * @param addCallbackMessage - true if a message must be added in callback
	 * @return formattedMessage - the formatted text which was written in log
	 * @throws ServerArchipelException the function throws this exception
	 */
	public String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, boolean sendEmail, int documentType, boolean addCallbackMessage) throws ServerArchipelException {
		// The current session is passed along so the log writing runs in this user's context.
		return EmailInvoicesProcess.writeSendInvoicesLog(pl, logName, msg, sendEmail, getSession(), documentType,addCallbackMessage);
	}

	/**
	 * Send an email for a specific invoice.
	 *
	 * @param pl
	 *            -The callbackobject pl to report progress.
	 * @param logName - the log file name to log events while sending the invoices.
	 * @param invoiceHeaderID -	The invoice header id of the invoice we want to send by email.
	 * @param documentType - the type of the document
	 * @param sendEmail - boolean parameter that shows if we want to log all errors while sending the invoice by email
	 * @return MailMessage - the mail message
	 * @throws ServerArchipelException throws this exception
	 */
	public MailMessage sendInvoice(CallbackObject pl, String logName, long invoiceHeaderID,
									int documentType, boolean sendEmail) throws ServerArchipelException{
		// The invoice header and email setting accessors are handed over so the sending process
		// uses this manager's data access.
		return EmailInvoicesProcess.sendInvoice(pl, logName, invoiceHeaderID, documentType, sendEmail, getSession(), pdInvoiceHeader, pdEmailSetting);
	}

	/**
	 *
	 * @param	pl - the callbackobject
	 * @param logName 	the log name
	 * @param documentType 	the type of the documents to be sent
	 * @param sendEmail
	 * @param invoices 	the id's of the invoices to be send. If the array list is null or empty, all due invoices will be filtered.
	 * @return the log file
	 * @throws ServerArchipelException
	 */
	public ArrayList sendAllInvoices(CallbackObject pl, String logName, ArrayList invoices,
		int documentType, boolean sendEmail, String dlgName) throws ServerArchipelException{

		// A null or empty invoice list makes the process pick the due invoices itself, as the
		// javadoc states.
		return EmailInvoicesProcess.sendAllInvoices(pl, logName, invoices, documentType, sendEmail, getSession(),
				pdInvoiceHeader, pdEmailSetting, pdBusinessUnit, dlgName);
	}


	/**
	 * Method for getting Additional Invoices of invoiceHeader
	 * @param invoiceHeaderID
	 * @param delToCustomerID
	 * @param linvoiceDate
	 * @param invoiceFrequencyID
	 * @param invoiceBusinessUnitID
	 * @return ArrayList
	 * @throws ServerArchipelException 
	 */
	public ArrayList getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID,
			long linvoiceDate, long invoiceFrequencyID, long invoiceBusinessUnitID) throws ServerArchipelException {
		// Defaults checkInvoiceDate to false, so invoices are not limited to the given invoice
		// date.
		return getAddSplitUpInvoices(invoiceHeaderID, delToCustomerID, linvoiceDate, invoiceFrequencyID, invoiceBusinessUnitID, false);
	}

	/**
	 * Method for getting Additional Invoices of invoiceHeader
	 * @param invoiceHeaderID
	 * @param delToCustomerID
	 * @param linvoiceDate
	 * @param invoiceFrequencyID
	 * @param invoiceBusinessUnitID
	 * @param checkInvoiceDate - signals if we want to have in filtered list only invoices with InvoiceDate = linvoiceDate
	 * @return ArrayList
	 * @throws ServerArchipelException 
	 */
	public ArrayList getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID,
			long linvoiceDate, long invoiceFrequencyID, long invoiceBusinessUnitID,boolean checkInvoiceDate) throws ServerArchipelException {
		// Defaults actionType to 0, statusCode to null and ignoreInvoiceNumberZero to false.
		return getAddSplitUpInvoices(invoiceHeaderID, delToCustomerID, linvoiceDate, invoiceFrequencyID, invoiceBusinessUnitID,0,null,checkInvoiceDate,false);
	}

	/**
	 * Method for getting Additional Invoices of invoiceHeader
	 * @param invoiceHeaderID
	 * @param delToCustomerID
	 * @param linvoiceDate
	 * @param invoiceFrequencyID
	 * @param invoiceBusinessUnitID
	 * @param checkInvoiceDate - signals if we want to have in filtered list only invoices with InvoiceDate = linvoiceDate
	 * @param ignoreInvoiceNumberZero - signal that we want invoices greater than the one that we send but if there are some previous invoices that aren't sent at all we can send this one.
	 * @return ArrayList
	 * @throws ServerArchipelException 
	 */
	public ArrayList getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID,
			long linvoiceDate, long invoiceFrequencyID, long invoiceBusinessUnitID, int actionType, String statusCode, boolean checkInvoiceDate, boolean ignoreInvoiceNumberZero) throws ServerArchipelException {
		// The date arrives as a long and is converted before the query. The conversion is done
		// outside the try, so its errors are not passed to the handler.
		Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getAddSplitUpInvoices(trans, invoiceHeaderID, delToCustomerID, invoiceDate, invoiceFrequencyID, invoiceBusinessUnitID,actionType,statusCode,checkInvoiceDate,ignoreInvoiceNumberZero);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
		    if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	/* (non-Javadoc)
	 * @see obvatia.bl.billing.IBillingMgr#getAllCustomerProductTaxTurnoverDefs(long, long)
	 */
	public ArrayList getAllCustomerProductTaxTurnoverDefs(long customerID, long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerProductTaxDef.getAllCustomerProductTaxTurnoverDefs(trans, customerID, productID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.bl.billing.IBillingMgr#storeCustomerProductTaxTurnoverDefs(obvatia.bl.PersistentObject)
	 */
	public void storeCustomerProductTaxTurnoverDefs(PersistentObject po) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// The whole save runs in one transaction and has no catch, so any failure propagates
			// to the caller and the finally releases the transaction without committing. None of
			// the deletes or creates below are kept unless every step succeeds.
			CustomerProductTaxTurnoverDef cpttd = (CustomerProductTaxTurnoverDef) po;
			
			// delete existing taxes
			pdCustomerProductTaxDef.deleteCustomerProductTax(trans, cpttd.getCustomerID(), cpttd.getProduct().getID());
			
			// create the taxes that are set (types: 1 rent, 2 wash, 3 replacement, 4 sales, 5 wash COG)
			if (cpttd.getRentTax() != null) {
				CustomerProductTaxDef cptd = new CustomerProductTaxDef();
				cptd.setCustomer(new Customer(cpttd.getCustomerID()));
				cptd.setProduct(cpttd.getProduct());
				// Type 1 is the rent tax.
				cptd.setType(1);
				cptd.setTaxGroup(cpttd.getRentTax());
				pdCustomerProductTaxDef.create(trans, cptd);
			}
			if (cpttd.getWashTax() != null) {
				CustomerProductTaxDef cptd = new CustomerProductTaxDef();
				cptd.setCustomer(new Customer(cpttd.getCustomerID()));
				cptd.setProduct(cpttd.getProduct());
				// Type 2 is the wash tax.
				cptd.setType(2);
				cptd.setTaxGroup(cpttd.getWashTax());
				pdCustomerProductTaxDef.create(trans, cptd);
			}
			if (cpttd.getReplacementTax() != null) {
				CustomerProductTaxDef cptd = new CustomerProductTaxDef();
				cptd.setCustomer(new Customer(cpttd.getCustomerID()));
				cptd.setProduct(cpttd.getProduct());
				// Type 3 is the replacement tax.
				cptd.setType(3);
				cptd.setTaxGroup(cpttd.getReplacementTax());
				pdCustomerProductTaxDef.create(trans, cptd);
			}
			if (cpttd.getSalesTax() != null) {
				CustomerProductTaxDef cptd = new CustomerProductTaxDef();
				cptd.setCustomer(new Customer(cpttd.getCustomerID()));
				cptd.setProduct(cpttd.getProduct());
				// Type 4 is the sales tax.
				cptd.setType(4);
				cptd.setTaxGroup(cpttd.getSalesTax());
				pdCustomerProductTaxDef.create(trans, cptd);
			}
			if (cpttd.getWashCOGTax() != null) {
				CustomerProductTaxDef cptd = new CustomerProductTaxDef();
				cptd.setCustomer(new Customer(cpttd.getCustomerID()));
				cptd.setProduct(cpttd.getProduct());
				// Type 5 is the wash COG tax.
				cptd.setType(5);
				cptd.setTaxGroup(cpttd.getWashCOGTax());
				pdCustomerProductTaxDef.create(trans, cptd);
			}
			
			// get turnover items to save/update
			ArrayList turnovers = new ArrayList();
			if (cpttd.getRentTurnoverGroups() != null) {
				turnovers.addAll(cpttd.getRentTurnoverGroups());
			}
			if (cpttd.getWashTurnoverGroups() != null) {
				turnovers.addAll(cpttd.getWashTurnoverGroups());
			}
			if (cpttd.getReplacementTurnoverGroups() != null) {
				turnovers.addAll(cpttd.getReplacementTurnoverGroups());
			}
			if (cpttd.getSalesTurnoverGroups() != null) {
				turnovers.addAll(cpttd.getSalesTurnoverGroups());
			}
			if (cpttd.getWashCOGTurnoverGroups() != null) {
				turnovers.addAll(cpttd.getWashCOGTurnoverGroups());
			}

			// process turnover items
			Iterator it = turnovers.iterator();
			CustomerProductTogDef cptd;
			while(it.hasNext()){
				cptd = (CustomerProductTogDef) it.next();
				// The flag decides the database action: 'I' inserts, 'U' updates and 'D' deletes.
				// Any other flag, such as an unchanged row, is silently ignored, so only rows
				// marked by the caller are written.
				switch(cptd.getDbFlag()){
					case 'I':
						pdCustomerProductTogDef.create(trans, cptd);
						break;

					case 'U':
						pdCustomerProductTogDef.store(trans, cptd);
						break;

					case 'D':
						// The delete is keyed by customer, product, type and turnover group taken
						// from the item itself, so every one of these must be set on items flagged
						// 'D'.
						pdCustomerProductTogDef.deleteCustomerProductTog(trans, cptd.getCustomer().getID(), cptd.getProduct().getID(), cptd.getType(), cptd.getTurnoverGroup().getID());
						break;
				}
			}

			// commit transaction
			trans.commit();
		} finally{
			if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * <p>Return the no of customers that has witch a graph product
	 * turnover group definition and a tax <b>different</b> than the <code>newTaxID</code></p>
	 * @param productID the id of the product
	 * @param newTaxID &emsp;
	 * @return the no of such permutations
	 * @throws ServerArchipelException throws this exception
	 */
	public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID) throws ServerArchipelException{
		Transaction trans=null;
	    try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getNoOfCustGDefTaxChangedForProduct(trans,productID,newTaxID);
	    } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		// Returns 0 on failure, which looks the same as "no customers differ", so a caller cannot
		// tell the two apart.
		return 0;
	    } finally{
		if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

	/**
	 * gets a collection of CustomerProducts
	 * @param customerID
	 * @param languageID
	 * @return a collection of customerProducts.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllProductListPerCustomerforPDAExport(long customerID, long languageID, long ldateRoute) throws ServerArchipelException {
		Transaction trans = null;
		// The route date is converted before the transaction is taken, so a conversion error skips
		// both the handler and the release.
		Date dateRoute = ABSUtil.fromLongToDate(ldateRoute);
	    try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllProductListPerCustomerforPDAExport(trans, customerID, languageID, dateRoute);
			
	    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
	    }finally{
			if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}
	/**
	 * 
	 * @param customerID
	 * @param prodID
	 * @param ldateRoute
	 * @return
	 */
	public ArrayList getAllFinMethodPLPCForPDAExport(long customerID,long prodID, long ldateRoute) throws ServerArchipelException{
		Transaction trans = null;
		// The route date is converted before the transaction is taken, as in the method above.
		Date dateRoute = ABSUtil.fromLongToDate(ldateRoute);
	    try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllFinMethodPLPCForPDAExport(trans, customerID, prodID, dateRoute);
			
	    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
	    }finally{
			if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}
//*** Entity InvoiceLineType****

	/**
	 * <p>Return the no of customers that has witch a graph invoice line type turnover group definition and a tax different than the <code>newTaxID</code></p>
	 * @param invLineTypeID the id of the invoice line type
	 * @param newTaxID &emsp;
	 * @return the no of such permutations
	 * @throws ServerArchipelException throws this exception
	 */
	public long getNoOfCustGDefTaxChangedForInvoiceLineType(long invLineTypeID, long newTaxID) throws ServerArchipelException{
		Transaction trans=null;
	    try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLineType.getNoOfCustGDefTaxChangedForInvoiceLineType(trans, invLineTypeID, newTaxID);
	    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns 0 on failure, the same value as a real count of zero.
			return 0;
	    }finally{
			if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

//*** Entity SpecialCharge****

	/**
	 * <p>Return the no of customers that has witch a graph special charge turnover group definition and a tax different than the <code>newTaxID</code></p>
	 * @param specialChargeID the id of the special charge
	 * @param newTaxID &emsp;
	 * @return the no of such permutations
	 * @throws ServerArchipelException throws this exception
	 */
	public long getNoOfCustGDefTaxChangedForSpecialCharge(long specialChargeID, long newTaxID) throws ServerArchipelException{
		Transaction trans=null;
	    try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdSpecialCharge.getNoOfCustGDefTaxChangedForSpecialCharge(trans, specialChargeID, newTaxID);
	    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns 0 on failure, the same value as a real count of zero.
			return 0;
	    }finally{
			if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

	
	/**
	 * @category of TURNOVERFORECASTHEADER
	 * @param businessUnit Currernt the business Unit that the user works for
	 * @param year the year of headers
	 * @param fromWeek the lower week no filter value
	 * @param toWeek the upper week no filter value
	 * 
	 * @return All turnover forecast headers for the user business unit and the parameters that is given.
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllTurnoverForecastHeaders(BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException {
		Transaction trans = null;
	    try {
	    	trans=TransactionManager.getInstance().getTransaction(getSession());
	    	return pdTurnoverForecastHeader.getCollection(trans, businessUnit, year, fromWeek, toWeek);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    	return null;
	    }finally{
	    	if(trans!=null)
	    		TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

	/**
	 * @category of TURNOVERFORECASTHEADER
	 * 
	 * generates turnover forecast for all customers for the selected business unit
	 * 
	 * @throws ServerArchipelException
	 */	      
	public void generateTurnoverForecast(CallbackObject pl, int year, int fromWeekNo, int toWeekNo, boolean skip, String calledFromDialog) throws ServerArchipelException {
		// The forecast always uses the session's current business unit and today's date, whatever
		// unit the caller shows. A new generator is built for every call.
		new TurnoverForecastGenerator(getSession()).generateTurnoverForecast(pl,
										getSession().getCurrentBusinessUnit(), new Date(System.currentTimeMillis()),
										year, fromWeekNo, toWeekNo, skip, calledFromDialog);
	}

	/**
	 * @category of TURNOVERFORECASTHEADER
	 * 
	 * checks whether there are turnover groups for the given business unit and period
	 * @param year the year of headers
	 * @param fromWeek the lower week no filter value
	 * @param toWeek the upper week no filter value
	 * 
	 * @throws ServerArchipelException
	 */	      
	public boolean hasTurnoverGroups(BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException {
	   	Transaction trans = null;
	    try {
	    	trans=TransactionManager.getInstance().getTransaction(getSession());	    	
	    	return pdTurnoverForecastHeader.hasTurnoverGroups(trans, businessUnit, year, fromWeek, toWeek);	    	
	    } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		// Returns false on failure, the same as "no turnover groups".
		return false;

	    }finally{
	    	if(trans!=null)
	    		TransactionManager.getInstance().releaseTransaction(trans);
	    }		
	}

	/**
	 * @category of CustomerProductTogDef Weighing
	 * 
	 * get a weighing category per customer with its details
	 * 
	 * @param weighingCategPerCustID
	 *            current weighing category per customer
	 * @return PersistentObject - WeighingCategPerCustomer
	 * @throws ServerArchipelException
	 */
	public PersistentObject getWeighingCategPerCustomerTaxDefinition(long weighingCategPerCustID) throws ServerArchipelException {
		Transaction trans = null;
		
		try {
			// There is no catch here, so load errors propagate to the caller, unlike the read
			// methods above.
			trans=TransactionManager.getInstance().getTransaction(getSession());
			WeighingCategoryPerCustomer wc = new WeighingCategoryPerCustomer(weighingCategPerCustID);
			// Info is loaded before details because the details load works on the object that info
			// has filled. The true flag asks for the extended details.
			pdWeighingCategoryPerCustomer.loadInfo(trans, wc);
			
			pdWeighingCategoryPerCustomer.loadDetails(trans, wc, true);
			
			return wc;
		} finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	//*** Entity Customer Special Charge 

	/**
	 * @category of Customer Special Charge Tax Def
	 * 
	 * get all customers special charges for a specific customer
	 * @param customerID
	 *            current customer
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllCustomerSpecialChargesTaxes(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			
			// Errors propagate here rather than being turned into a null result.
			return pdCustomerSpecialCharge.loadAll(trans, customerID, true);
		} finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * @category of CustomerSpecialChargeTaxDef
	 * 
	 * get a customer special charge
	 * 
	 * @param customerID
	 *            current customer
	 * @return PersistentObject - CustomerSpecialCharge
	 * @throws ServerArchipelException
	 */
	public PersistentObject getCustomerSpecialChargeAndTaxes(long customerID, long specialChargeID) throws ServerArchipelException {
		Transaction trans = null;
		
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			CustomerSpecialCharge csc = new CustomerSpecialCharge(specialChargeID);
			// The customer must be set before loading, because the special charge is looked up per
			// customer and charge id.
			csc.setCustomer(new Customer(customerID));
			
			// Fills the same object in place, so the returned object is the one built above, now
			// loaded.
			pdCustomerSpecialCharge.load(trans, csc, true);
			
			return csc;
		} finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
		/**
		 * @category source CUSTOMERINVLINETYPEEXCEPTION
		 */		
		public ArrayList getCustomerInvLineTypeTaxTurnoverDef(long customerID,
				long invoiceLineTypeID) throws ServerArchipelException {
			Transaction trans = null;
			
			try {
				trans=TransactionManager.getInstance().getTransaction(getSession());
				
				// Errors propagate here rather than being handled.
				return pdInvoiceLineType.getCustomerInvLineTypeTaxTurnoverDef(trans, customerID, invoiceLineTypeID);
			} finally{
				if(trans!=null)
					TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	/**
	 * @category ComplexOperations_AR_Transaction
	 */
		
	public ARTransaction getLastCollectedARTransaction(long customerID) throws ServerArchipelException {
		// Defaults isWMU to false.
		return getLastCollectedARTransaction(customerID, false);
	}
	/**
	 * @category ComplexOperations_AR_Transaction
	 */	
	public ARTransaction getLastCollectedARTransaction(long customerID,boolean isWMU) throws ServerArchipelException {
		Transaction trans = null;
		
		try {
			// Errors from the billing service propagate. Only the release is guaranteed.
			trans=TransactionManager.getInstance().getTransaction(getSession());
			
			return billingService.getLastCollectedARTransaction(trans,customerID,isWMU);
		} finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}


	/**
	 * Get the controll table for the agings.
	 * @param sc
	 * @return
	 */
	public ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		// Only ServerArchipelException is caught and turned into a null result; any other
		// exception propagates to the caller.
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return billingService.getFinancialAggingInformation(trans, sc);
		} catch (ServerArchipelException bles){
			ExceptionHandlerServer.handle(bles);
			return null;
		}finally
		{
			// Releases the transaction on every path, including after a handled error.
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	/**
	 * Populates the ARAgingControllBo with the amounts for the agings
	 * @param data - the balance items to calculate amounts for
	 * @param refferenceDate - the reff date for aging
	 * @return
	 */
	private ARAgingControlDTO populateAgeAmounts(ArrayList data, Date refferenceDate) throws ServerArchipelException{
		// No transaction is passed, so this calculation runs on the given data alone and does not
		// touch the database through this manager.
		return billingService.populateAgeAmounts(null, data, refferenceDate);
	}

	/**
	 * Store the collection of Entities: CustomerInvLineTypeTogDef and the
	 * Entity: CustomerInvLineTypeTaxDef
	 * 
	 * @param po
	 *            - the CustomerInvoiceLineTypeTaxTurnoverDef
	 */
	public void storeCustomerInvLineTypeTaxTurnoverDef(PersistentObject po) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// There is no catch here, so a failure propagates and the finally releases the
			// transaction without committing the remove or any create.
			CustomerInvLineTypeTaxTurnoverDef obj = (CustomerInvLineTypeTaxTurnoverDef) po;

			// The existing tax definition for this customer and invoice line type is removed
			// before the new one is created. A null tax therefore leaves no definition at all.
			pdCustomerInvLineTypeTaxDef.remove(trans, obj.getCustomer().getID(), obj.getInvLineType().getID());

			if (obj.getTax() != null) {
				pdCustomerInvLineTypeTaxDef.create(trans, obj.getTax());
			}

			// save/update/delete the turnover groups
			if (obj.getTurnovergroups() != null) {
				
				// process turnover items
				Iterator it = obj.getTurnovergroups().iterator();
				CustomerInvLineTypeTogDef tg;
				while (it.hasNext()) {
					tg = (CustomerInvLineTypeTogDef) it.next();
					// Only 'I', 'U' and 'D' items are written; any other flag is skipped.
					switch (tg.getDbFlag()) {
						case 'I':
							pdCustomerInvLineTypeTogDef.create(trans, tg);
							break;

						case 'U':
							pdCustomerInvLineTypeTogDef.store(trans, tg);
							break;

						case 'D':
							// The delete takes the customer and invoice line type from the outer
							// object, not from the item. Only the turnover group id comes from the
							// item.
							pdCustomerInvLineTypeTogDef.remove(trans, obj.getCustomer().getID(), obj.getInvLineType().getID(), tg.getTurnoverGroup().getID());
							break;
					}
				}
			}
			// commit transaction
			trans.commit();
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
