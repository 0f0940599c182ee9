package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceJob;
import obvatia.dal.billing.IPDInvoiceJobSchedule;
import obvatia.dal.billing.IPDLedgerAccountsPerProduct;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring service behind a class-based scoped proxy, so callers hold a proxy rather than this
 * instance. Each public method gets its own transaction from the session and releases it in a
 * finally block.
 */
@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {

	private transient IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDARTransaction pdARTransaction;
	private transient IPDCustomer pdCustomer;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDInvoiceJob pdInvoiceJob;
	private transient IPDInvoiceJobSchedule pdInvoiceJobSchedule;
	private transient IPDBankInstitution pdBankInstitution;
	private transient IPDStop pdStop;
	private transient IPDReasonCode pdReasonCode;
	private transient IPDLedgerAccountsPerProduct pdLedgerAccntsPerProduct;
	private transient IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;

	/**
	 * Delegates the export to ExportToProteus inside one transaction. Failures go to
	 * ExceptionHandlerServer, and the transaction is released whether or not the export succeeds.
	 */
	public void exportInvoicesToProteus(CallbackObject pl, Cluster cluster,
			long minCustomerNr, long maxCustomerNr, int year, int period,
			long invDate, boolean onlyNotExported) throws ServerArchipelException {

		Transaction trans = null;
		// The date is converted before the try block, so a conversion failure here is not routed
		// through ExceptionHandlerServer.
		Date invoiceDate = ABSUtil.fromLongToDate(invDate);
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			ExportToProteus exportToProteus = new ExportToProteus(getSession());
			exportToProteus.exportInvoices(trans, pl, cluster, minCustomerNr,
					maxCustomerNr, year, period, invoiceDate, onlyNotExported);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	} // end of exportInvoicesToProteus

	/**
	 * Export matsort information.
	 */
	public void exportMatSortInfo(CallbackObject pl, ArrayList routes)
			throws ServerArchipelException {

		// The proxy listener wraps the client callback so the start and end of the process are
		// always signalled.
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				pl);
		try {
			// The process is started before the transaction is obtained, and the finally block
			// ends it even if getting the transaction fails.
			proxyPL.startProcess();

			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			ExportMatSortInfo exportMatSortInfo = new ExportMatSortInfo(
					getSession());
			exportMatSortInfo.exportMatSortInfo(trans, proxyPL, routes);

		} catch (ProcessCancelledException e) {
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			// endProcess runs after the transaction is released, so the client sees the end only
			// once the resources are freed.
			proxyPL.endProcess(getSession());

		}

	} // end of exportMatSortInfo
	
	
	/**
	 * Export matsort information for Positek integration.
	 */
	public void exportMatSortInfoPositek(CallbackObject pl, ArrayList routes)
			throws ServerArchipelException {

		// Same lifecycle as exportMatSortInfo, with the Positek-specific exporter in place of the
		// generic one.
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				pl);
		try {
			proxyPL.startProcess();

			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			ExportMatSortInfoPositek exportMatSortInfoPositek = new ExportMatSortInfoPositek(
					getSession());
			exportMatSortInfoPositek.exportMatSortInfoPositek(trans, proxyPL, routes);

		} catch (ProcessCancelledException e) {
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(getSession());

		}

	} // end of exportMatSortInfoPositek

	public InvoiceHeader getPreviousGeneratedInvoice(long customerID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			// Only the customer ID varies. The other arguments are fixed at -1L, null, false and
			// -1L for this lookup.
			return pdInvoiceHeader.getPreviousGeneratedInvoice(trans,
					customerID, -1L, null, false, -1L);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		// Reached only when the handler returns without throwing; callers then get null.
		return null;
	}

	public void createCorrectionInvoice(Customer customer, String calledFromDialog)
			throws ServerArchipelException {
		// Shorthand for the overload with formInAdvanceToInArrear set to false.
		createCorrectionInvoice(customer, calledFromDialog, false);
	} // end of createCorrectionInvoice(Customer customer, String calledFromDialog) no. 1

	/**
	 * Only IOException is caught here. Any other exception from the generator propagates to the
	 * caller unchanged.
	 */
	public void createCorrectionInvoice(Customer customer, String calledFromDialog,
			boolean formInAdvanceToInArrear) throws ServerArchipelException {
		try {
			InvoiceGenerator invoiceGenerator = new InvoiceGenerator(
					getSession());
			invoiceGenerator.createCorrectionInvoice(customer, calledFromDialog,
					formInAdvanceToInArrear);

		} catch (IOException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	} // end of createCorrectionInvoice(Customer customer, String calledFromDialog, boolean formInAdvanceToInArrear) no. 2

	public ArrayList getARTransactionViaReferenceNumber(long referenceNumber)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdARTransaction.getARTransactionViaReferenceNumber(trans,
					referenceNumber);

		} catch (Exception ex) {
			// Errors are only logged, not rethrown as a ServerArchipelException, so a failed
			// lookup returns null to the caller.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}	
	
	public ArrayList getInvoiceFrequenciesForBDE(long plant_ID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			return pdPlantInvoiceFrequency.getInvoiceFrequenciesForBDE(trans, plant_ID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * START - Ledger Accounts per Product per Stock.
	 */
	public void removeLedgerAccProduct(long prodID, long stockID,
			long accTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			pdLedgerAccntsPerProduct.removeLedgerAccProduct(trans, prodID,
					stockID, accTypeID);
			// Commit happens only after the removal call returns normally, so a failure inside it
			// never commits partial work.
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// The rollback runs after the handler and only when a transaction was obtained.
			if (trans != null)
				trans.rollback();
		} finally {

			TransactionManager.getInstance().releaseTransaction(trans);

		}

	} // end of removeLedgerAccProduct

	public void deleteLedgerAccntsPerProductStock(long prodID, long stockID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			pdLedgerAccntsPerProduct.deleteLedgerAccntsPerProductStock(trans,
					prodID, stockID);
			// Committed only when the delete returns normally; on an exception the code below
			// attempts a rollback.
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			if (trans != null)
				trans.rollback();
		} finally {

			TransactionManager.getInstance().releaseTransaction(trans);

		}

	} // end of deleteLedgerAccntsPerProductStock

	public ArrayList getAllLedgerAccPerProd(long prodID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdLedgerAccntsPerProduct.getAllLedgerAccPerProd(trans, prodID);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	} // end of getAllLedgerAccPerProd

	public ArrayList getAllLedgerAccPerProdStock(long prodID, long stockID,
			long ledgerAccTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdLedgerAccntsPerProduct.getAllLedgerAccPerProdStock(trans,
					prodID, stockID, ledgerAccTypeID);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	} // end of getAllLedgerAccPerProdStock

	public boolean existLedgerAccPerProdStock(long prodID, long stockID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdLedgerAccntsPerProduct.existLedgerAccPerProdStock(trans,
					prodID, stockID);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// False is also what callers get when the check fails and the handler does not throw, so
		// false does not always mean that no rows exist.
		return false;
	} // end of existLedgerAccPerProdStock

	public ArrayList getReasonGroupsForCombo()
			throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReasonCode.getReasonGroupsForCombo(trans);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * There is no catch block here, so any runtime exception from pdStop reaches the caller; the
	 * finally block still releases the transaction.
	 */
	public ArrayList getStopsForVisits(SelectionCriteria sc,
			StandardDelivery sd, Customer cust, long stop_id) throws ServerArchipelException {
		ArrayList data = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdStop.getStopsForVisits(trans, sc, sd, cust, stop_id);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return data;
	}
	
	public Stop getStopAndInfo(long stop_id) throws ServerArchipelException {
		Transaction trans = null;
		// Preset to a Stop holding only the ID, so callers get a non-null object even when no row
		// matches.
		Stop stop = new Stop(stop_id);
		ArrayList data = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Reuses the visit query with all filters null and only stop_id set; the first row
			// wins if several are returned.
			data = pdStop.getStopsForVisits(trans, null, null, null, stop_id);
			if (data != null && !data.isEmpty())
				stop = (Stop) data.get(0);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return stop;
	}
	
	public boolean existLedgerAccPerProd(long ledAccTypeID,
			long stockID) throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdLedgerAccntsPerProduct.existLedgerAccPerProd(trans,
					ledAccTypeID, stockID);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return false;
	} // end of existLedgerAccPerProd

	/**
	 * END - Ledger Accounts per Product per Stock.
	 */
	
	/**
	 *  Gets the pending deliveries together with stop and route information.
	 *  Returns an ArrayList holding the pending deliveries and the stop/route info.
	 */
	public ArrayList getPendingDeliveries(SelectionCriteria sc, long distributionPoint_id, long customer_id,
												long deliveryPoint_ID, long dateL, long customerNextVisitL) throws ServerArchipelException {
		ArrayList data = null;
		Transaction trans = null;
		
		// Both slots are preset to empty strings so the list always has two entries, even when no
		// stop or route is found.
		ArrayList stopRouteInfo = new ArrayList(2);
		stopRouteInfo.add("");
		stopRouteInfo.add("");
		// first entry holds the stop number; second entry holds the route
		
		ArrayList result = new ArrayList(2);
		
		try {
			Date deliveryDate = ABSUtil.fromLongToDate(dateL);
			Date customerNextVisitDate = ABSUtil.fromLongToDate(customerNextVisitL);
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdProductListPerCustomer.getPendingDeliveries(trans, sc, distributionPoint_id, customer_id, deliveryDate,
					customerNextVisitDate);

			// getStopsForPendingDeliveries
			ArrayList stopInfo = getStopsForPendingDeliveries(ABSUtil.fromDateToLong(deliveryDate),
					customer_id, deliveryPoint_ID);
			
			// An empty or null stop result leaves slot 0 as "". One stop stores its number as a
			// String, and more than one stores "<multiple>".
			if (stopInfo != null && stopInfo.size() > 0) {
				if (stopInfo.size() == 1) {
					Stop s = (Stop) stopInfo.get(0);
					stopRouteInfo.set(0, String.valueOf(s.getStopNumber()));
				} else {
					stopRouteInfo.set(0, "<multiple>");
				}
			}
			
			// getRoutesForPendingDeliveries
			ArrayList routeInfo = getRoutesForPendingDeliveries(dateL, customer_id, deliveryPoint_ID);
			
			// Slot 1 holds a Route object when exactly one route matches, but a String otherwise
			// ("" or "<multiple>"). Readers must check the type before casting.
			if (routeInfo != null && routeInfo.size() > 0) {
				if (routeInfo.size() == 1) {
					Route r = (Route) routeInfo.get(0);
					stopRouteInfo.set(1, r);
				} else {
					stopRouteInfo.set(1, "<multiple>");
				}
			}			
			
			// Callers read the result by position: index 0 is the pending deliveries and index 1
			// is the stop/route list.
			result.add(data);
			result.add(stopRouteInfo);
			
		} finally {
			 // There is no catch, so exceptions propagate. The transaction is released only if it
			 // was obtained.
			 if (trans != null) {
				 TransactionManager.getInstance().releaseTransaction(trans);
			 }
		}
		return result;	
	}

	/**
	 * Gets the default laundry bank institution.
	 * @return BankInstitution the BankInstitution data, null otherwise
	 */
	public BankInstitution getDefaultLaundryBankInstitution() throws ServerArchipelException {
		BankInstitution data = null;
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdBankInstitution.getDefaultLaundryBankInstitution(trans);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	} // end of getDefaultLaundryBankInstitution.

	public ArrayList getAllInvoiceJobsForCombo(SelectionCriteria sc ) throws ServerArchipelException {
		ArrayList data = null;
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdInvoiceJob.getCollectionForCombo(trans, sc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	}

	public ArrayList getChildInvoicesForPrintInvoiceJob(long consInvoiceID) throws ServerArchipelException {
		ArrayList data = null;
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());


			data = pdGenericInvoiceHeaderForExport.getChildInvoicesForPrintInvoiceJob(trans, consInvoiceID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	} // getChildInvoicesForPrintInvoiceJob


	public ArrayList getInvoicesForPrintInvoiceJob(String minInvoiceJobCode,
			String maxInvoiceJobCode, String minBUCode, String maxBUCode, long minDateL, long maxDateL)
			throws ServerArchipelException {
		Transaction trans = null;
		Date minDate = ABSUtil.fromLongToDate(minDateL);
		Date maxDate = ABSUtil.fromLongToDate(maxDateL);

		ArrayList data = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());

			data = pdGenericInvoiceHeaderForExport.getInvoicesForPrintInvoiceJob(trans,
					minInvoiceJobCode, maxInvoiceJobCode, minBUCode, maxBUCode,
					this.getSession().getSysUserProfile().getID(), minDate, maxDate);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	}

	/**
	 * Gets the last Cut off date for all the customers from selection.
	 * 
	 * @param invoiceBU
	 * @param cluster
	 * @param invoiceFrequency
	 * @param minCustomerNo
	 * @param maxCustomerNo
	 * @param allCustomers
	 * @param cutOffDate
	 * @param fromDate
	 * @param toDate
	 * @param invoiceDate
	 * @param excludeCustomersInCluster
	 * @param fromDateInAdvance
	 * @param toDateInAdvance
	 * @return the last Cut off date for all the customers from selection
	 */
	public long getLastCustomerCutOffDate(BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo, 
			boolean allCustomers, long cutOffDate, long fromDate, long toDate, long invoiceDate,
			boolean excludeCustomersInCluster, long fromDateInAdvance, long toDateInAdvance, boolean onlySales,
			boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients,
			boolean onlyGenerateCorectionInv, boolean generateCreditInvoice
			) throws ServerArchipelException {
		
		Transaction trans = null;		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// Only a pwbSelection of exactly 1 limits the query to PWB customers; any other value
			// leaves it false.
			boolean onlyPWBCustomers = (pwbSelection == 1) ? true : false;
			
			// Left empty when there is no cut-off date and the run is not correction-only. The
			// query is then called with an empty period list.
			ArrayList allowedCustomerRentPeriods = new ArrayList();
			Date lastCutOffDate = null;
			
			Date customerCutoffDate = ABSUtil.fromLongToDate(cutOffDate); 

			// Rent periods are chosen as follows: with an in-advance start date, or for
			// correction-only runs, periods 1 and 2 are allowed; otherwise only period 0 is
			// allowed.
			if ((customerCutoffDate != null) || onlyGenerateCorectionInv) {

				
				Date invoiceRentInAdvance = ABSUtil.fromLongToDate(fromDateInAdvance);
				if (invoiceRentInAdvance != null || onlyGenerateCorectionInv) {
					allowedCustomerRentPeriods.add(Integer.valueOf(1));
					allowedCustomerRentPeriods.add(Integer.valueOf(2));
				} 
				else {
					allowedCustomerRentPeriods.add(Integer.valueOf(0));	
				}

			}
			
			// When allCustomers is set, both customer bounds are passed as -1L instead of the
			// given numbers. Several flags are fixed at false here.
			lastCutOffDate = pdCustomer.getLastCustomerCutOffDate(trans, cluster, invoiceFrequency, 
				(allCustomers ? -1L : minCustomerNo), (allCustomers ? -1L : maxCustomerNo),
				false, excludeCustomersInCluster, allowedCustomerRentPeriods, invoiceBU, onlyGenerateCorectionInv, 
				false, onlyPWBCustomers);
			
			long lastCutOffDateLong = ABSUtil.fromDateToLong(lastCutOffDate);
			return lastCutOffDateLong;

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		// -1 is returned only if the handler does not rethrow.
		return -1;
	} // getLastCustomerCutOffDate

	/**
	 * RouteAssistant Web Services Implementation.
	 * Exports Plant configuration XML.
	 */
	public String exportConfigXML(CallbackObject pl, Plant plant, Employee driver, RouteControl rc)
					throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// Fresh RouteAssistantWebServices per call, bound to the given plant.
			RouteAssistantWebServices routeAssistantWebServices = new RouteAssistantWebServices(getSession(), plant);
			
			// The PDA version is set only when a callback is supplied; otherwise the exporter
			// keeps its own default.
			if (pl != null) {
				routeAssistantWebServices.setVersionPDA("13.00");
			}

			
			return routeAssistantWebServices.exportConfigZipXML(plant, driver, rc, trans).toString();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}
	
	/**
	 * RouteAssistant Web Services Implementation.
	 * <br> Exports adjustment reasons.
	 */
	public String exportAdjReasonsXML(CallbackObject pl, Language plantLanguage, Plant plant)
					throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			RouteAssistantWebServices routeAssistantWebServices = new RouteAssistantWebServices(getSession(), plant);
			// The version is fixed for this export regardless of the device.
			routeAssistantWebServices.setVersionPDA("12.00");	
			
			return routeAssistantWebServices.
					exportAdjReasonsZipXML(trans, plantLanguage).toString();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	} // exportAdjReasonsXML
	
	/**
	 * RouteAssistant Web Services Implementation.
	 * <br> Exports route information without a log file.
	 */
	public ArrayList exportRouteControlXML(CallbackObject pl, RouteControl rc, boolean isZipFilestoBeSent, Plant plant, Language plantLanguage)
					throws ServerArchipelException {
		// Delegates with a null log file.
		return exportRouteControlXML(pl, rc, isZipFilestoBeSent, plant, plantLanguage, null);
	} // exportRouteControlXML
	
	/**
	 * RouteAssistant Web Services Implementation.
	 * <br> Exports route information
	 */
	public ArrayList exportRouteControlXML(CallbackObject pl, RouteControl rc, boolean isZipFilestoBeSent, Plant plant, Language plantLanguage, RALogFile logFile)
					throws ServerArchipelException {
		// Three export paths are chosen by the driver's device: no device uses the zip export
		// pinned to version 12.00; a RouteAssistant version string that sorts below "12.00" uses
		// the plain XML export, which takes no log file; all others use the zip export without
		// overriding the version.
		Transaction trans = null;
		ArrayList fileXML = new ArrayList();
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			RouteAssistantWebServices routeAssistantWebServices = new RouteAssistantWebServices(getSession(), plant);
			
			// rc and its driver must be non-null. A null here ends up in the catch block, which
			// returns null.
			if (rc.getDriver().getMobileDevice() == null){
			routeAssistantWebServices.setVersionPDA("12.00");
				fileXML = routeAssistantWebServices.
						exportRouteControlZipXML(pl, rc, isZipFilestoBeSent, plant, trans, plantLanguage, logFile);
			} else if (rc.getDriver().getMobileDevice().getRouteAssistantVersion().compareTo("12.00") < 0) {
				fileXML = routeAssistantWebServices.
						exportRouteControlXML(pl, rc, isZipFilestoBeSent, plant, trans, plantLanguage);
			} else {
				fileXML = routeAssistantWebServices.
						exportRouteControlZipXML(pl, rc, isZipFilestoBeSent, plant, trans, plantLanguage, logFile);
			}
		} catch (Exception ex) {
			// Cleared before the handler runs, so any failure yields null rather than a partial
			// list.
			fileXML = null;
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			// any exception from the handler is swallowed; the result is returned
			return fileXML;
		}
	} // exportRouteControlXML
	
	

	/**
	 * Gets the invoice job schedules, based on selection criteria.
	 * 
	 * @param sc
	 * @param processingDate
	 * @param onlyScheduledJobs
	 * @return the invoice job schedules
	 */	
	public ArrayList getInvoiceJobSchedules(SelectionCriteria sc, long processingDate, boolean onlyScheduledJobs) throws ServerArchipelException {
		Transaction trans = null;		
		ArrayList data = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A processingDate that converts to null is passed through as a null Date.
			data = pdInvoiceJobSchedule.getInvoiceJobSchedules(trans, sc, ABSUtil.fromLongToDate(processingDate), onlyScheduledJobs);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	}

    
	
}
