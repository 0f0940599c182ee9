package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARBalance;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {
   private transient IPDInvoiceHeader pdInvoiceHeader;
   private transient IPDARBalance pdARBalance;
   private transient IPDPackingNoteLine pdPackingNoteLine;
   private transient IPDPackingNote pdPackingNote;
    
   public ArrayList getInvoicesToPrint(CallbackObject pl, final int actionType, final long clusterID, final long invoiceFrequencyID, 
       		final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
       		final long lfromDate, final long ltoDate, final boolean exportEDIFakt, final boolean excludeCustInACluster, 
       		final boolean excludeManualInvoices, final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
       		final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo, final boolean printInvoices,
       		final boolean includeExternalInvoices, final boolean includePayByInvoices, BusinessUnit startBusinessUnit, final String dialogCode,
       		final boolean fillWeekStatistics, final boolean finalizeRevenueInvoices, final boolean postRevenueToLedger,  final boolean downPaymentInvoices)
       		throws ServerArchipelException
    {
        // The listener wraps the callback with logging under the "PrintEUInvoices" key; a null
        // callback gives a null listener, which the export paths below do not allow.
        ProxyCallbackProgressListenerWithLogger proxyPL=null;
        if (pl!=null) {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "PrintEUInvoices", getSession(), true);
        }
        return getInvoicesToPrint(proxyPL, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, 
     		   exportEDIFakt, excludeCustInACluster, excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients,
     		   allClients, minClientNo, maxClientNo, printInvoices, includeExternalInvoices, includePayByInvoices, startBusinessUnit, 
     		   dialogCode, fillWeekStatistics, finalizeRevenueInvoices, postRevenueToLedger, downPaymentInvoices);
     }

   public ArrayList getInvoicesToPrint(ProxyCallbackProgressListener proxyPL, final int actionType, final long clusterID, final long invoiceFrequencyID, 
	      		final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
	      		final long lfromDate, final long ltoDate, final boolean exportEDIFakt, final boolean excludeCustInACluster, 
	      		final boolean excludeManualInvoices, final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
	      		final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo, final boolean printInvoices,
	      		final boolean includeExternalInvoices, final boolean includePayByInvoices, BusinessUnit startBusinessUnit, final String dialogCode,
	      		final boolean fillWeekStatistics, final boolean finalizeRevenueInvoices, final boolean postRevenueToLedger,  final boolean downPaymentInvoices)
    		throws ServerArchipelException
	{
    	// A null business unit falls back to the session's current one; its ID restricts the
    	// invoice query.
    	if (startBusinessUnit==null) startBusinessUnit = getSession().getCurrentBusinessUnit();
    	
    	Date fromDate = ABSUtil.fromLongToDate(lfromDate);
		Date toDate = ABSUtil.fromLongToDate(ltoDate);
		
    	Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (proxyPL!=null) {
				if (!proxyPL.isProcessStarted()) proxyPL.startProcess();
			}
			long statusID;
			
			// actionType 1 and 2 select invoices with status IN/1; every other action type,
			// including 3 and 4, selects status IN/2.
			if (((actionType==1) || (actionType==2))) {
				// IN=1 indien actionType=1 (Afdrukken) of 2 (Afdrukken en Exporteren)
				statusID = AppServer.getInstance().getStatusID("IN", "1", getSession().getLocale());
			} else {
				statusID = AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale());
			}

			// Only actionType 2 and 3 ask the query to check for consolidated invoices;
			// consolidatedInvoice stays false in this method.
			boolean checkConsolidatedInvoice = (actionType==2) || (actionType==3);
			boolean consolidatedInvoice = false;

			final boolean sortByDelToCustomerNumber = actionType==1; //voor Afdrukken facturen sorteren op delToCustomerNr else sortByCustomerNr

			boolean isUnd = CustomerCode.UND.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			
			ArrayList<InvoiceHeader> data = null;
			// For the UND company with actionType 4 no query runs and data stays null, so the UND
			// export below receives a null list and takes its selection from fromDate.
			if(!isUnd || actionType!=4) {
				data = this.pdInvoiceHeader.getInvoicesToPrint(trans, clusterID, invoiceFrequencyID,
						   minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, statusID,
						   checkConsolidatedInvoice, consolidatedInvoice, sortByDelToCustomerNumber, (actionType==2), excludeCustInACluster,
						   excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo,
						   includeExternalInvoices, includePayByInvoices, actionType, startBusinessUnit.getID(),
						   finalizeRevenueInvoices, downPaymentInvoices);
			}

			// Only actionType 2 and 4 go on to finalize or export; actionType 1 and 3 return the
			// queried list unchanged.
			if ((actionType==2) || (actionType==4)) {  //(Afdrukken en Exporteren)  || (EDI export)
				// EDI export always returns before finalization: it returns the EDIFakt result
				// only for the NLI database, and null otherwise, including after a UND export.
				if (actionType==4) {//(EDI export)
					if(isUnd) {
						// proxyPL is used here without a null check, so an EDI export needs a
						// progress listener; a null listener ends in the catch block and the
						// method returns null.
						proxyPL.setNoOfUnitsBar(1);
						new ExportInvoicesToUnd(getSession()).exportInvoices(trans, proxyPL, data, fromDate);
					} else {
						proxyPL.setNoOfUnitsBar(1);
						EDIFaktSystem ediFaktSystem = new EDIFaktSystem(getSession());
						String databaseCode = AppServer.getInstance().getDatabaseCode();
						if ("NLI".equals(databaseCode)) {
							return ediFaktSystem.exportInvoicesToEDI(proxyPL, trans, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster, excludeManualInvoices);
						}
					}
					return null;
				}

				// Finalization takes invoice IDs rather than headers, so the IDs are copied out in
				// query order; a null data list fails here and ends in the catch block.
				ArrayList<Long> data2 = new ArrayList<Long>();
				Iterator<InvoiceHeader> it = data.iterator();
				
				while (it.hasNext()) {
					data2.add(it.next().getID());
				}
	    		
				// The bar gets a second unit when an export follows finalization (UND, or EDIFakt
				// requested); the UND and EDIFakt branches below each call incrementBar twice.
				if (!exportEDIFakt && !isUnd) {
					proxyPL.setNoOfUnitsBar(1);
				} else {
					proxyPL.setNoOfUnitsBar(2);
				}
				
				InvoiceFinalization invoiceFinalization = new InvoiceFinalization(getSession());
				ArrayList<InvoiceHeader> result = invoiceFinalization.finalizeInvoices(proxyPL, trans, data2, 
						clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, printInvoices, fromDate, toDate, pwbCustomers,
						pwbClients, minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, startBusinessUnit,
						finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics);
	
				// UND exports the finalized result with a null date, while the EDIFakt export runs
				// its own query on the original criteria and only for the NLI database.
				if(isUnd) {
					proxyPL.incrementBar();
					new ExportInvoicesToUnd(getSession()).exportInvoices(trans, proxyPL, result, null);
					proxyPL.incrementBar();
				} else if (exportEDIFakt) {
					proxyPL.incrementBar();
					EDIFaktSystem ediFaktSystem = new EDIFaktSystem(getSession());
					String databaseCode = AppServer.getInstance().getDatabaseCode();
					if ("NLI".equals(databaseCode)) ediFaktSystem.exportInvoicesToEDI(proxyPL, trans, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster, excludeManualInvoices);
					proxyPL.incrementBar();
				}
				// Week statistics are filled only when both flags are set and finalization
				// returned at least one invoice.
				if ((fillWeekStatistics) && (finalizeRevenueInvoices) && (result != null) && (result.size() > 0)) {
					fillWeekStatistics(result, finalizeRevenueInvoices);
				}
				return result;
			} else {
				return data;
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
			if (proxyPL!=null) proxyPL.setErrorMessage("ERROR "+e.getMessage());
			return null;
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
			if (proxyPL != null) {
				// With finalizeRevenueInvoices the listener process is left open, so ending it is
				// left to the caller.
				if (!finalizeRevenueInvoices) proxyPL.endProcess(getSession());
			}
		}
	}
	
	public PersistentObject getCustomerInfoForPrint(PersistentObject obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return this.pdInvoiceHeader.getCustomerInfoForPrint(trans, obj);
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return billingService.getInvoiceInfoForExport(trans, obj);
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getStatementInfoForExport(long statementNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return this.pdInvoiceHeader.getStatementInfoForExport(trans, statementNumber);
		}finally {
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The deletion is committed only if it completes; on any exception it is rolled back and
	 * passed to the exception handler.
	 */
	public void deleteInvoice(int actionType, long invoiceID, boolean restore) throws ServerArchipelException {
		Transaction trans = null;
		try {   
			trans = TransactionManager.getInstance().getTransaction(getSession());
			billingService.deleteOneInvoice(trans, actionType, invoiceID, restore);
			trans.commit();
		}catch (Exception e) {
			if (trans != null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			// releaseTransaction is called even when getTransaction failed and trans is still
			// null.
			TransactionManager.getInstance().releaseTransaction(trans); 
		}
	}
    
	/**
	 * Returns 0 when the check fails and the handler does not rethrow.
	 */
	public int checkARTransactionForInvoice(final long invoiceID) throws ServerArchipelException {
    	Transaction trans = null;
    	int ret = 0;
    	try {    		
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		ret = this.pdInvoiceHeader.checkARTransactionForInvoice(trans, invoiceID);
    		
    	} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }  finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    	return ret;
    }
	
	/**
	 * The name gets a minute-precision timestamp, for example "inv" at 14:05 on 2 March 2024 gives
	 * "inv_20240302_14h05.log", so two runs in the same minute share one file name.
	 */
	public static File createLogFile(String fileName) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		fileName = fileName + "_" + sdf.format(cal.getTime())+".log";
		String folder = null;
		// Log files go to an INVOICE subfolder of the configured log folder, or to a relative
		// INVOICE folder when none is configured.
		if(ABSFolders.getInstance().getLogFolder().length()>0) folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
		else folder = "INVOICE";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	public static void addToLog(FileWriter fw, String message) throws IOException {
		// Lines end with CRLF whatever the platform.
		fw.write(message+"\r\n");
	}

	public static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean error) {
        try {
            // Nothing is written to the log when there is no listener, even if fw is open.
            if (proxyPL==null) return;
            if (error) proxyPL.setErrorMessage(message);
            else proxyPL.setMessage(message);
            addToLog(fw, message);
        } catch (IOException ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write to invoice log");
        }
	}

	public static void closeLog(FileWriter logProcessing) {
		try {
			if (logProcessing!=null) {
				logProcessing.close();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing log files");
		}
	}	
	
    /**
     * Counts the invoices the cleanup would select, passing false for the last query flag; a null
     * list or a handled error counts as 0.
     */
    public long countInvoicesToDelete(final int actionType, final long clusterID, final long invoiceFrequencyID, 
    	    			final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
    	    			final long lfromDate, final long ltoDate, final boolean excludeCustInACluster,
    	    			final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
    	    			final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo)
    	    					throws ServerArchipelException {
    	Date fromDate = ABSUtil.fromLongToDate(lfromDate);
    	Date toDate = ABSUtil.fromLongToDate(ltoDate);
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		ArrayList<InvoiceHeader> invoiceHeaderList = pdInvoiceHeader.getInvoicesToDelete(trans, 
    				actionType, clusterID, invoiceFrequencyID, 
    				minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster,
    				pwbCustomers, pwbSelection, allCustomers,
    				pwbClients, allClients, minClientNo, maxClientNo,
    				false);
    		if (invoiceHeaderList==null) return 0;
    		return invoiceHeaderList.size();
    	} catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    	return 0;
    }

    /**
     * Same as the overload below with cleanRevenueInvoices set to false.
     */
    public void cleanupInvoices(CallbackObject pl, final int actionType, final long clusterID, final long invoiceFrequencyID, 
    	    			final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
    	    			final long lfromDate, final long ltoDate, final boolean isRestore, final boolean excludeCustInACluster,
    	    			final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
    	    			final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo)
    	    					throws ServerArchipelException {
    	cleanupInvoices(pl, actionType, clusterID, invoiceFrequencyID, 
				minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, isRestore, excludeCustInACluster,
				pwbCustomers, pwbSelection, allCustomers,
				pwbClients, allClients, minClientNo, maxClientNo, false);
    }
    
    public void cleanupInvoices(CallbackObject pl, final int actionType, final long clusterID, final long invoiceFrequencyID, 
	    			final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
	    			final long lfromDate, final long ltoDate, final boolean isRestore, final boolean excludeCustInACluster,
	    			final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
	    			final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo,
	    			final boolean cleanRevenueInvoices)
	    					throws ServerArchipelException {
    	ProxyCallbackProgressListener proxyPL=null;
    	if (pl!=null) {
    		proxyPL = new ProxyCallbackProgressListener(pl);
    	}
    	cleanupInvoices(proxyPL, actionType, clusterID, invoiceFrequencyID, 
				minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, isRestore, excludeCustInACluster,
				pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, cleanRevenueInvoices);
    }

    public void cleanupInvoices(ProxyCallbackProgressListener proxyPL, final int actionType, final long clusterID, final long invoiceFrequencyID, 
					final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
					final long lfromDate, final long ltoDate, final boolean isRestore, final boolean excludeCustInACluster,
					final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
					final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo,
					final boolean cleanRevenueInvoices)
							throws ServerArchipelException {
    	Date fromDate = ABSUtil.fromLongToDate(lfromDate);
    	Date toDate = ABSUtil.fromLongToDate(ltoDate);
    	new CleanupInvoices(getSession()).cleanupInvoices(proxyPL, actionType, clusterID, invoiceFrequencyID, 
				minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, isRestore, excludeCustInACluster,
				pwbCustomers, pwbSelection, allCustomers,
				pwbClients, allClients, minClientNo, maxClientNo, cleanRevenueInvoices);
    }

	public ArrayList getAllARBalances(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdARBalance.getCollection(sc);
	}
	
	public void closeFinancialPeriod(final CallbackObject pl) throws ServerArchipelException {
		new MaintainARBalance(getSession()).closeFinancialPeriod(pl);
	}
	
	public void reopenFinancialPeriod(final CallbackObject pl, final long arBalanceID) throws ServerArchipelException {
		new MaintainARBalance(getSession()).reopenFinancialPeriod(pl, arBalanceID);
	}
	
	public PackingNote getPackingNoteForSpecialOrder(final long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    	
    		PackingNote packingNote = new PackingNote(packingNoteID);
    		
    		pdPackingNote.load(trans, packingNote);
    		ArrayList pnlLines = pdPackingNoteLine.loadAll(trans, packingNote.getID());
    		// only a fully invoiced packing note whose lines share one invoice qualifies
    		if (packingNote.getInvoiceStatus()!=2 || 
    			!checkInvoiceHeader(pnlLines)) {
    			return null;
    		}
    		// checkInvoiceHeader has already ensured there is at least one line and that its
    		// invoice header is set.
    		PackingNoteLine pnLine = (PackingNoteLine) pnlLines.get(0);
    		if (pnLine.getInvoiceHeader()!=null) {
    			InvoiceHeader invoiceHeader = (InvoiceHeader) billingService.getInvoiceHeader(trans, pnLine.getInvoiceHeader().getID());
    			// The header is marked special and given its extra info before it is attached to
    			// the packing note.
    			invoiceHeader.setSpecial(true);
    			pdInvoiceHeader.getInvoiceExtraInfo(trans, invoiceHeader);
    			packingNote.setInvoiceHeaderShortCut(invoiceHeader);
    		}
    		return packingNote;
    	}catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}
	
	/**
	 * True only when the list is non-empty, the first line has an invoice header, and every later
	 * line has the same invoice ID; a later line without a header throws instead of returning
	 * false.
	 */
	private boolean checkInvoiceHeader(ArrayList pnlLines) {
		if (pnlLines==null || pnlLines.size()==0) return false;
		Iterator it = pnlLines.iterator();
		InvoiceHeader ih = ((PackingNoteLine) it.next()).getInvoiceHeader();
		if (ih==null) return false;
		long prevLineInvoiceID = ih.getID();
		long lineInvoiceID;
		while(it.hasNext()) {
			lineInvoiceID = ((PackingNoteLine) it.next()).getInvoiceHeader().getID();
			if (prevLineInvoiceID!=lineInvoiceID) return false;
		}
		return true;
	}
	
	public PackingNote createSpecialOrder(PackingNote packingNote, 
			boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges,
			boolean loadAllspecialCharges) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
			InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
			// The database information for manual invoice headers is refreshed before any special
			// charges are loaded or saved.
			invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
				
			// The packing note must already carry an invoice header shortcut, for example from
			// getPackingNoteForSpecialOrder.
			if (loadAllspecialCharges) {
				Iterator<InvoiceLine> it = packingNote.getInvoiceHeaderShortCut().getInvoiceLines().iterator();
				InvoiceLine invoiceLine; 
				while (it.hasNext()) {
					invoiceLine = (InvoiceLine) it.next();
					invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(trans, invoiceLine));
				}
			}
			
			return specialOrderMaintenance.createSpecialOrderAndCommitChanges(trans, packingNote, 
					updateForMinimumInvoiceAmount, updateSpecialCharges);
			
		} catch(UniqueConstrainedException ex) {
			throw ex;
		} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// When the handler does not rethrow, the packing note passed in is returned as it is.
		return packingNote;
	}
	
	public void updateSpecialOrder(PackingNote packingNote) throws ServerArchipelException {
		
		try {
			SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
			specialOrderMaintenance.updateSpecialOrder(packingNote);
		} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	}
	}
	
	public InvoiceLine createSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
		
		try {
			SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
			return specialOrderMaintenance.createSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
		} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	}
		// When the handler does not rethrow, the line passed in is returned as it is.
		return invoiceLine;
	}

}
