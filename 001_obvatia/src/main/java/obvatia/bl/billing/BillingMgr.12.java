package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDMiscellaneousCharge;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr{

	private transient IPDRouteControl pdRouteControl;
	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDSoilCount pdSoilCount;
	private transient IPDSoilCountLine pdSoilCountLine;
	private transient IPDStop pdStop;
	private transient IPDMiscellaneousCharge pdMiscellaneousCharge;
	private transient IPDBagTag pdBagTag;
	
    
	/**
	 * Delegates with finalizeRevenueInvoices and postRevenueToLedger both false.
	 */
	public ArrayList getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics, boolean downPaymentInvoices) throws ServerArchipelException {
		return getConsolidatedInvoicesToPrint(pl, onlyPrint, linvoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, 
				toInvoiceNumber, lfromInvoiceDate, ltoInvoiceDate, excludeCustomersInCluster, lTestInvoicesDate, printInvoices, includeExternalInvoices, 
				includePayByInvoices, fillWeekStatistics, false, false, downPaymentInvoices);
	}
	
	/**
	 * Wraps the client callback in a proxy so progress can be reported through the server-side
	 * listener.
	 */
	public ArrayList getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		return getConsolidatedInvoicesToPrint(proxyPL, onlyPrint, linvoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, 
				toInvoiceNumber, lfromInvoiceDate, ltoInvoiceDate, excludeCustomersInCluster, lTestInvoicesDate, printInvoices, includeExternalInvoices, 
				includePayByInvoices, fillWeekStatistics, finalizeRevenueInvoices, postRevenueToLedger, downPaymentInvoices);
	}
	
    public ArrayList getConsolidatedInvoicesToPrint(ProxyCallbackProgressListener proxyPL, boolean onlyPrint, long linvoiceDate,
			long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber,
		long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate,
		boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics, 
		boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {
        Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
        Date fromInvoiceDate = ABSUtil.fromLongToDate(lfromInvoiceDate);
        Date toInvoiceDate = ABSUtil.fromLongToDate(ltoInvoiceDate);
        Date testInvoicesDate = ABSUtil.fromLongToDate(lTestInvoicesDate);
        InvoiceConsolidatedGenerator invGenerator = new InvoiceConsolidatedGenerator(getSession());
		// Unless onlyPrint is set, invoices are generated and returned, and no invoices are read
		// for printing. With onlyPrint set and printInvoices false, the method returns null.
		if(!onlyPrint) {			
			ArrayList genInvoices = invGenerator.generateInvoices(proxyPL, invoiceDate, clusterID,
					frequencyID, minCustomerNumber, maxCustomerNumber, excludeCustomersInCluster,
					testInvoicesDate,printInvoices, includeExternalInvoices,includePayByInvoices, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, downPaymentInvoices);
			try{		 
				// Week statistics are filled only after finalized revenue invoices were actually
				// produced. A failure here is logged and swallowed so the generated invoices are
				// still returned.
				if(fillWeekStatistics && finalizeRevenueInvoices && genInvoices!=null && genInvoices.size()>0)
					fillWeekStatistics(genInvoices,finalizeRevenueInvoices);
			}catch(Exception e){ExceptionHandlerServer.handle(e);}				
			return genInvoices;
		}
		if(!printInvoices) {			
			return null;
		}		
		Transaction trans = null;
		try {		
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Only starts the progress process if a caller has not already started it, so an outer
			// process is reused rather than restarted.
			if (!proxyPL.isProcessStarted()) {
				proxyPL.startProcess();
			}
			invGenerator.writeSelections(proxyPL, invoiceDate, clusterID,
					frequencyID, minCustomerNumber, maxCustomerNumber, 
					fromInvoiceNumber, toInvoiceNumber, fromInvoiceDate,
					toInvoiceDate);        
			proxyPL.setMessage(getResourceBundle().getString("msgFindInvoices"));
			proxyPL.setNoOfUnitsBar(1);
	        ArrayList data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(
	    		trans, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber,
				fromInvoiceNumber, toInvoiceNumber, fromInvoiceDate,
				toInvoiceDate, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()),excludeCustomersInCluster, includeExternalInvoices, includePayByInvoices, finalizeRevenueInvoices);
			proxyPL.incrementBar();
	        if(data==null||data.size()==0) {
	        	proxyPL.setMessage(getResourceBundle().getString("msgNoInvoiceFound"));
	        }
			return data;
		} finally {
			// When revenue invoices are being finalized, the progress process is left open and its
			// caller is expected to end it. Every other print path ends it here, even when the
			// query throws.
			if (proxyPL != null && !finalizeRevenueInvoices) {					
				proxyPL.endProcess(getSession());
			}
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
    
    public ArrayList getConsolidatedInvoices(long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster) throws ServerArchipelException {

        Date fromInvoiceDate = ABSUtil.fromLongToDate(lfromInvoiceDate);
        Date toInvoiceDate = ABSUtil.fromLongToDate(ltoInvoiceDate);
        Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
        Transaction trans = null;
		ArrayList data = null;
		try{
        	trans = TransactionManager.getInstance().getTransaction(getSession());	
        	data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(
        		trans, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber,
    			fromInvoiceNumber, toInvoiceNumber, fromInvoiceDate,
    			toInvoiceDate, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()),excludeCustomersInCluster);
        }finally{
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
		return data;
    }
    
    public ArrayList getConsolidatedInvoices(long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, 
    		long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, boolean includeExternalInvoices, boolean includePayByInvoices, boolean finalizeRevenueInvoices, 
    		boolean emailInvoiceProcess, long invoiceBusinessUnitId) throws ServerArchipelException {
        Date fromInvoiceDate = ABSUtil.fromLongToDate(lfromInvoiceDate);
        Date toInvoiceDate = ABSUtil.fromLongToDate(ltoInvoiceDate);
        Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
        Transaction trans = null;
		ArrayList data = null;
		try{
        	trans = TransactionManager.getInstance().getTransaction(getSession());	
        	data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(trans, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber,
    			fromInvoiceNumber, toInvoiceNumber, fromInvoiceDate, toInvoiceDate, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()),
    			excludeCustomersInCluster, includeExternalInvoices, includePayByInvoices, finalizeRevenueInvoices, emailInvoiceProcess, invoiceBusinessUnitId);
        }finally{
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
		return data;
    }
    
    public void cancelMiscellaneousCharge(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Cancelling only sets CHARGESTATUS to 1 on the existing row; nothing is deleted. Any
			// failure is handled and swallowed, so the caller is not told whether the cancel
			// succeeded.
			pdMiscellaneousCharge.updateColumn(trans, "MISCELLANEOUSCHARGE", "CHARGESTATUS", id, 1);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			if(trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
    
    public PersistentObject getSoilCount(long id, boolean loadCirculatingInventory) throws ServerArchipelException {
    	// Defaults to not filtering per consumption point, not a cleanroom batch, and a washing
    	// process ID of -1.
    	return getSoilCount(id, loadCirculatingInventory, false, false, -1);
    }
    
    public PersistentObject getSoilCount(long id,boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException{
        Transaction trans = null;
        SoilCount obj = new SoilCount(id);
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdSoilCount.loadInfo(trans, obj);
            SelectionCriteria sc= new SelectionCriteria();
            // The distribution point of the loaded soil count limits the lines to that consumption
            // point. The header must therefore be loaded first, since its distribution point and
            // count date drive the line query.
            if(fromSoilCountEntryPerConsPoint){
            	sc.addCondition("fromSoilCountEntryPerCons", -1, Long.valueOf(obj.getDistributionPoint().getID()), -1);
            }
            ArrayList allLines = pdSoilCountLine.loadAll(trans, sc, obj.getID(), true, -1, obj.getDistributionPoint().getID(), obj.getCountDate(), false, calledFromCleanroomBatch, washingProcessID);
            obj.setAllSoilLines(allLines);

        } finally{
            if(trans!=null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return obj;
    }

    public ArrayList getProductsForSoilCount(long customerID,long ldate) throws ServerArchipelException{
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        ArrayList data = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The product list depends on whether the internal calculation module is present,
            // checked inside the same transaction.
            data = pdProductListPerCustomer.getProductsForSoilCount(trans,customerID,date,billingService.hasInternalCalcModule(trans));
        } finally {
            if(trans!=null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return data;     
    }
    
    
    public ArrayList getSizesForSoilCount(long customerID, long ldate, long productID) throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        ArrayList data = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            data = pdProductListPerCustomer.getSizesForSoilCount(trans,customerID,date,productID);
        } finally {
            if(trans!=null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return data;           	
    }
    
	
    public ArrayList getProductsForSoilCountFromWashPriceTable(long customerID,long ldate) throws ServerArchipelException{
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        ArrayList data = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            data = pdProductListPerCustomer.getProductsForSoilCountFromWashPriceTable(trans,customerID,date,billingService.hasInternalCalcModule(trans));
        } finally {
            if(trans!=null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return data;           
    }
    
    public ArrayList getSizesForSoilCountFromWashPriceTable(long customerID,long ldate, long productID) throws ServerArchipelException{
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        ArrayList data = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            data = pdProductListPerCustomer.getSizesForSoilCountFromWashPriceTable(trans,customerID,date,productID);
        } finally {
            if(trans!=null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return data;               
    }
    
    public SoilCount getSoilCount(long dipID, long customerID, long ldate) throws ServerArchipelException {
		return new SettlementAndSoilCountProcessing(getSession()).getSoilCount(dipID, customerID, ldate);
	}
    
    public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCirculatingInventory) throws ServerArchipelException {
    	String companyShortName = AppServer.getInstance().getCompanyShortName();
		if(companyShortName==null){
			companyShortName = "";
		}		
		// The BDE flag is a case-insensitive match on the company short name; a missing name is
		// treated as empty so no NPE occurs.
		boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
		return new SettlementAndSoilCountProcessing(getSession()).getSoilCount(dipID, customerID, ldate, loadCirculatingInventory, isBDE);
	}
    
    public SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Creation may insert a row, so the commit is required. On failure the exception is
			// handled and null is returned, so callers must check for null.
			SoilCount sc = pdSoilCount.getOrCreateSoilCountForBagTagScan(trans, bagTagID, distributionPointID);
			trans.commit();
			return sc;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}
	
	public void updateAndProcessSoilCountLinesForTs(SoilCount soilCount) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The null check comes after a transaction has already been taken; the finally block
			// still releases it on this early return.
			if (soilCount == null)
				return;
			Iterator it = soilCount.getAllSoilLines().iterator();
			while (it.hasNext()) {
				SoilCountLine scl = ((SoilCountLine) it.next());
				// Lines flagged 'I' have no row yet. They are created first so the updates below
				// have a valid ID to write to.
				if (scl.getDbFlag() == 'I')
					scl.setID(pdSoilCountLine.create(trans, scl));
				// Only positive quantities are written; a zero or negative Counted or Abused
				// leaves the stored column unchanged.
				if (scl.getCounted() > 0)
					pdSoilCountLine.updateSoilCountLine(trans, scl.getID(), 3, scl.getCounted());
				if (scl.getAbused() > 0)
					pdSoilCountLine.updateSoilCountLine(trans, scl.getID(), 4, scl.getAbused());
			}
			//cumul des quantités saisies dans les compteurs (-999 : valeur non définie)
			Iterator ite = soilCount.getAllSoilLines().iterator();
			while (ite.hasNext()) {
				SoilLine stl = (SoilLine)ite.next();
				if (stl.getCountKeyPad() == -999)
					stl.setCountKeyPad(stl.getCounted());
				else if (stl.getCounted() != -999)
					stl.setCountKeyPad(stl.getCountKeyPad()+stl.getCounted());
				if (stl.getCountAbused() == -999)
					stl.setCountAbused(stl.getAbused());
				else
					stl.setCountAbused(stl.getCountAbused()+stl.getAbused());				
				// Every line is flagged 'U', including those just inserted, so later processing
				// treats them as existing rows rather than creating them a second time.
				stl.setDbFlag('U');
		    }
			// Processing and commit share one transaction with the line writes. If processing
			// throws, nothing is committed and the exception reaches the caller.
			billingService.processCompleteSoilCount(trans, soilCount, false, false, -1, null);
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	public void updateAndProcessSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Line quantities are calculated before the bag tag processing that consumes them.
			// Errors are handled and swallowed and the transaction is left uncommitted.
			billingService.calculateSoilCountLines(trans, soilCount, customerID);
			billingService.processCompleteSoilCountBagTag(trans, soilCount, customerID);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	public void updateSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			billingService.calculateSoilCountLines(trans, soilCount, customerID);
			// Lines are stored before the bag tag is marked sorted and the stop is processed, all
			// within one commit.
			pdSoilCountLine.storeAll(trans, soilCount.getID(), soilCount.getAllSoilLines());
			pdBagTag.updateSortedBagTag(trans, soilCount.getBagTag().getID());
			pdStop.processScanBagTag(trans, soilCount.getBagTag().getID());
			RouteControl rc = pdBagTag.getBagTagRouteControl(trans, soilCount.getBagTag().getID());
			// A bag tag may have no route control; when one exists, its SOILCOUNTSTATUS is set to
			// 2.
			if (rc != null) {
				pdRouteControl.updateColumn(trans, "ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(), Integer.valueOf(2));
			}
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	/**
	 * col selects which quantity is written. The shown callers pass 3 for the counted quantity and
	 * 4 for the abused quantity.
	 */
	public SoilCountLine updateSoilCountLine(long slID, int col, int qty) throws ServerArchipelException {
		Transaction trans = null;
		SoilCountLine scl = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			scl = pdSoilCountLine.updateSoilCountLine(trans, slID, col, qty);		
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return scl;
	}
	
}
