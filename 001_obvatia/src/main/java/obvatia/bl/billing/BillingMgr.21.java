package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDivision;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {
	private transient IPDRouteControl pdRouteControl;
	private transient IPDRouteStop pdRouteStop;
	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDARTransaction pdARTransaction;
	private transient IPDCustomer pdCustomer;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDSoilTicket pdSoilTicket;
	private transient IPDSoilCount pdSoilCount;
	private transient IPDSoilCountLine pdSoilCountLine;
	private transient IPDInvoiceAppendix pdInvoiceAppendix;
	private transient IPDStop pdStop;
	private transient IPDRoute pdRoute;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDDivision pdDivision;
	private transient IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private transient IPDWeekStatistics pdWeekStatistics;
	/* 
	 * Loads SoilCount
	 * Loads SoilCountLines
	 */
	public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount, boolean loadCirculatingInventory,  boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			ArrayList allLines = soilCount.getAllSoilLines();			
			// The passed lines are read into allLines first and the header's list is then
			// replaced, so the returned header holds only lines reloaded from the database, not
			// the ones passed in. With no incoming lines the header comes back with an empty list.
			soilCount.setAllSoilLines(new ArrayList<SoilCountLine>());
			ArrayList soilCountIDs = new ArrayList();
			SelectionCriteria.ConditionObject co = null;
			SelectionCriteria sc = new SelectionCriteria();
			if (fromSoilCountEntryPerConsPoint) {
				co = new SelectionCriteria.ConditionObject();
				sc.addCondition(co);
				co.field = "fromSoilCountEntryPerCons";			
			}
			if (allLines != null && allLines.size() > 0) {
				long soilCountID = -1;
				SoilCount soilCountTemp = null;
				ArrayList<SoilCountLine> soilLinesTemp;
				for (int j=0; j<allLines.size(); j++) {
					SoilCountLine sclTemp = (SoilCountLine) allLines.get(j);
					// Lines are grouped by their parent soil count; each soil count is loaded and
					// its lines fetched once, even if lines of the same count are not adjacent in
					// the input list, because the ID list catches repeats that the last-seen ID
					// alone would miss.
					if (sclTemp.getSoilCount().getID() != soilCountID && !soilCountIDs.contains(sclTemp.getSoilCount().getID())) {
						soilCountIDs.add(sclTemp.getSoilCount().getID());
						soilCountID = sclTemp.getSoilCount().getID();
						soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
						pdSoilCount.loadInfo(trans, soilCountTemp);
						if (fromSoilCountEntryPerConsPoint) {
							// The same condition object is shared by every loadAll call, so its
							// value must be reset to the current count's distribution point before
							// each load; co is only non-null when fromSoilCountEntryPerConsPoint
							// is true.
							co.value = soilCountTemp.getDistributionPoint().getID();
						}
						soilLinesTemp = pdSoilCountLine.loadAll(trans, sc, soilCountTemp.getID(), true, -1, soilCountTemp.getDistributionPoint().getID(), soilCountTemp.getCountDate(), true, calledFromCleanroomBatch, washingProcessID);
						soilCountTemp.setAllSoilLines(soilLinesTemp);
						soilCount.getAllSoilLines().addAll(soilLinesTemp);
					}
				}
			}						
		}finally{
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return soilCount;
	}
	
	public void resetPassword(BusinessUnit bu, String newPassword, Timestamp currentTimestamp) throws ServerArchipelException{
		try {
			new ProcessCreditCardTransaction(getSession()).resetPassword(bu, newPassword, currentTimestamp);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
	
	public ArrayList getSoilCountsLinesForBagTag(long bagTagId) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Any failure looking up the soil count for the bag tag returns null, as does an ID of
			// zero or less, so callers see null both for "not found" and for lookup errors.
			long soilCountId = 0;
			try{			
				soilCountId = HelperService.getIDByCode(trans, "SOILCOUNT", "BAGTAG_ID", "SOILCOUNT_ID", bagTagId);
			}catch(Exception e){
				return null;
			}
			if(soilCountId>0){
				return pdSoilCountLine.loadAll(trans, soilCountId);
			}else{
				return null;
			}
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
	/*
	 * splits the passed string at literal "\n" sequences and joins the parts with CRLF line breaks
	 */
	private String formatStringWithNewLine(String s){
		StringBuilder result = new StringBuilder("");		
		// The regex "\\\\n" matches a literal backslash followed by n, not a real newline; an
		// input without that sequence yields one row, so the result is the input plus a trailing
		// CRLF. Every row, including the last, gets a CRLF appended.
		String rows[] = s.split("\\\\n");		
		String tempRow;
		for(int i=0;i<rows.length;i++){
			tempRow = rows[i];			
			ABSUtil.concatenateStringsToStringBuilder(result, new String[]{tempRow, "\r\n"});
		}
		
		return result.toString();
	}
	
	public void exportARExchecker(CallbackObject pl,  ArrayList arTransactions, SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		ReportParam rp = null;	
		ArrayList parameters = new ArrayList();
		long reportRunID = -1;
		String msg = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			long systemUser_ID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
			BusinessUnit bu = pdBusinessUnit.loadMinimalInfo(trans, getSession().getCurrentBusinessUnit().getID());
			pdDivision.load(trans, bu.getDivision());
			String divisionCode = bu.getDivision().getCode();
			// Division codes "1", "2" and "3" are mapped to the letters L, C and W for the export;
			// any other code is passed through unchanged.
			if(bu.getDivision().getCode().equals("1")){
				divisionCode = "L";
			}else if(bu.getDivision().getCode().equals("2")){
				divisionCode = "C";
			}else if(bu.getDivision().getCode().equals("3"))
				divisionCode = "W";
		
			// When selection criteria are given they replace the passed transaction list entirely;
			// an empty result ends the export early, and the finally block still releases the
			// transaction and ends the progress process.
			if(sc!=null){
				arTransactions = pdARTransaction.getCollection(trans, sc);
				if (arTransactions == null || arTransactions.size() == 0){
					return;
				}
			}
				
			Iterator it = arTransactions.iterator();

			ARTransaction ar = null;
			while(it.hasNext()){
				ar = (ARTransaction) it.next();
				rp = new ReportParam(ar.getID(), 0);
				rp.setNumber1Value(ar.getID());
				parameters.add(rp);
			}	
			reportRunID = -1;
			try{
				// If creating the report parameters fails the error is handed to the handler and
				// reportRunID stays -1, which is what the export call then receives.
				reportRunID = applicationAccessService.createReportParams(trans, parameters);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);		
			}				
			
			Map<Integer, Object> map = pdGenericInvoiceHeaderForExport.exportARExchecker(trans, reportRunID, divisionCode, systemUser_ID);
			// The export returns its outputs in a map keyed by position: key 6 holds the result
			// code, key 5 the error message when it is non-zero, and key 7 the success message,
			// which is reformatted for line breaks.
			int result = (Integer)map.get(6);
			if(result!=0){
				proxyPL.setMessage((String)map.get(5));
			}else{
				msg = (String)map.get(7);
				proxyPL.setMessage(formatStringWithNewLine(msg));
				
			}					
			proxyPL.incrementBar();
		}catch(ProcessCancelledException pce){
			
		}catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			try {
				if (trans != null) {
					TransactionManager.getInstance().releaseTransaction(trans);
				}
				proxyPL.endProcess(getSession());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	public boolean hasInvoiceAppendixesForSalesNote(long customerCode) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceAppendix.hasInvoiceAppendixesForSalesNote(trans, customerCode);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}	
	}
	
	public ArrayList getAppendixesToPrintForInvoiceWithSC(long invoiceID, SelectionCriteria sc, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(trans, invoiceID, sc, reprint, exceptAcceptGiro, onlyDirect);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);	
			return null;
		}finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}		
	}
	
	/*
	 * returns an ArrayList of SoilTickets
	 */	
	public ArrayList getSoilTicketsForRouteControls(ArrayList routeControls) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList soilTicketList = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			
			// Only positive IDs are loaded; a soil ticket missing from the database is logged by
			// ID and the exception is rethrown, which ends the whole call.
			ArrayList soilTicketIDList = getSoilTicketIDsForRouteControls(routeControls);
			
			soilTicketList = new ArrayList();
			SoilTicket st;
			for(int i=0;i<soilTicketIDList.size();i++){
				long soilTicketID = ((Long)soilTicketIDList.get(i)).longValue();
				if(soilTicketID>0){
					st = new SoilTicket(soilTicketID);
					
					try{
						pdSoilTicket.load(trans, st);
					} catch(NoDataFoundException ndfe) {
						ExceptionHandlerServer.addToLogOnly("Soil Ticket " + soilTicketID + " not found");
						throw ndfe;
					}
					
					soilTicketList.add(st);
				}
			}
			
			int soilTicketNo;		
			boolean hasRouteNumber = false;
			boolean hasCustomer = false;
			for(int i=0;i<soilTicketList.size();i++){
				st = (SoilTicket)soilTicketList.get(i);
				soilTicketNo = 0;
				hasRouteNumber = false;
				hasCustomer = false;
				if(st.getRouteControl()!=null){
					pdRouteControl.loadInfo(trans, st.getRouteControl());	
					pdRoute.loadInfo(trans, st.getRouteControl().getRoute());						
					hasRouteNumber = true;					
				} 
				if(st.getCustomer()!=null){
					pdCustomer.loadInfo(trans, st.getCustomer());
					hasCustomer = true;
				}
				
				// The number of soil tickets is taken from the route stop only when both route
				// control and customer are present. The route stop is first looked up by customer,
				// route and stop number; if that finds nothing, the ticket's own stop is used to
				// reach its route stop, and if that also finds nothing the count stays unset.
				if(hasRouteNumber && hasCustomer){
					long routeStopID = 0;
					try{
						routeStopID = HelperService.getIDByCode(trans, "ROUTESTOP", "ROUTESTOP_ID", "CUSTOMER_ID", st.getCustomer().getID(), "ROUTE_ID", st.getRouteControl().getRoute().getID(), "STOPNUMBER", st.getRouteStopNumber());
						RouteStop rs = new RouteStop(routeStopID);	
						pdRouteStop.loadInfo(trans, rs);
						soilTicketNo = rs.getSoilTickets();																								
						st.setNoSoilTicketsFromRS(soilTicketNo);
					}catch(ExhaustedResultSetException ers){													
						try{
							Stop s = new Stop(st.getStop().getID());
							pdStop.loadInfo(trans, s);
							if(s.getRouteStop()!=null){
								RouteStop rs = new RouteStop(s.getRouteStop().getID());
								pdRouteStop.loadInfo(trans, rs);
								soilTicketNo = rs.getSoilTickets();																								
								st.setNoSoilTicketsFromRS(soilTicketNo);
							}							
						}catch(ExhaustedResultSetException the_ers){
							//do nothing
						}						
					}																							
				}
			}
		
			return soilTicketList;
		}catch(ServerArchipelException ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

		
	/*
	 * loads the week statistics records for export between the passed weeks
	 */
	public DTOExportData getRecordsForExportWeekStatisticsPerWeek(CallbackObject co, ArrayList allBuIDs, long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear) throws Exception{
		Transaction trans = null;		
		ProxyCallbackProgressListenerWithLogger proxy = null;	
		DTOExportData data = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());						
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportWeekStatistics", "ExportWeekStatistics", getSession(), true);					
			
			data = pdWeekStatistics.getRecordsForExportWeekStatisticsPerWeek(trans, allBuIDs, minBillTo, maxBillTo, fromWeek, fromYear, toWeek, toYear);									
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);	
			if(proxy!=null){
				proxy.endProcess(getSession());
			}
			return data;
		}finally{
			if(trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);				
			}
		}		
		return data;
	}
	
	public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo, long maxRouteNo, long ldeliveryDate) throws ServerArchipelException{
		Transaction trans = null;
		// The delivery date arrives as a long and is converted to a SQL date before querying.
		Date ddeliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.getRouteControlsForRouteRangeAndDate(trans, minRouteNo, maxRouteNo, ddeliveryDate);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	
	/*
	 * if the passed productListPerCustomer is in any Special Delivery List, return true, otherwise false
	 */
	public boolean existsSDLForPLPC(long plpcID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());					
			return pdProductListPerCustomer.existsSDLForPLPC(trans, plpcID);
		}catch (Exception e){		
			ExceptionHandlerServer.handle(e);			
			return false;
		}finally{
			if(trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}		
	}
	
	public void updateInvoiceHeadersForShowOnWeb(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInvoiceHeader.updateInvoiceHeadersForShowOnWeb(trans, invoiceHeaders);
			// The update is committed explicitly; if it throws, the commit is skipped and the
			// error goes to the handler.
			trans.commit();
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			if(trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}		
	}
	
	public ArrayList<InvoiceHeader> getChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getChildrenForConsolidatedInvoices(trans, parentInvoiceID);
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}finally{
			if(trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}		
	}
	
	
	
	public void exportToFinanceSun(CallbackObject pl, ArrayList arTransactions, int period, int bookKeepingSystem) throws ServerArchipelException{
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			long systemUser_ID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
			
			//reset export flag for the transactions passed
			pdARTransaction.resetExportedFlagOther(trans, arTransactions, 7);
			Map<Integer, Object> map = null;
			// Bookkeeping system 11 exports through the BGG routine; every other value uses the
			// Sun finance export.
			if(bookKeepingSystem == 11){
				map = pdGenericInvoiceHeaderForExport.exportToBGG(trans, systemUser_ID, period);
			}else{
				map = pdGenericInvoiceHeaderForExport.exportToFinanceSun(trans, systemUser_ID, period);
			}
			// In this export's map, key 4 holds the result code and key 5 the message, which is
			// shown whether or not the export succeeded.
			int result = (Integer)map.get(4);
			if(proxyPL!=null){
				proxyPL.setMessage((String)map.get(5));
			}
			// A non-zero result rolls the transaction back, undoing the flag reset and any export
			// changes made with it.
			if(result!=0){
				trans.rollback();
			}
			proxyPL.incrementBar();
		}catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			try {
				// The progress process is ended before the transaction is released, and both sit
				// in one try, so a failure ending the process skips the release.
				proxyPL.endProcess(getSession());
				if (trans != null) {
					TransactionManager.getInstance().releaseTransaction(trans);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	public Timestamp getTimestampFromPLPC(long plpcID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());					
			return pdProductListPerCustomer.getTimestampFromPLPC(trans, plpcID);
		}catch (Exception e){		
			ExceptionHandlerServer.handle(e);			
			return null;
		}finally{
			if(trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}		
	}


	
}
