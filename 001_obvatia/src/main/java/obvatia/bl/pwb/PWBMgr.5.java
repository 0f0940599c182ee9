package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDCustomerClientDelNoteRemark;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDTouchScreenPage;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends GenericManager implements IPWBMgr {

	private transient IPDUniqueResidentialItem pdUniqueResidentialItem; 
	private transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private transient IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private transient IPDResidentialItemScan pdResidentialItemScan;
	private transient IPDTouchScreenPage pdTouchScreenPage;
	private transient IPDCustomerClientDelNoteRemark pdCustomerClientDelNoteRemark;
	private transient IPDClientDeliveryNote pdClientDeliveryNote;
	private transient IPDBatch pdBatch;

	public LabelLayout getCodeLabelLayoutForResidentialItem(long residentialItemID, boolean isRag)  throws ServerArchipelException	{
		Transaction trans = null;
		LabelLayout ll = null;
		
		try{					
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ll = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(trans, residentialItemID, isRag);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			// A null result is returned when the handler swallows the exception.
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);	
		}
		return ll;
	}
	
	
	public ArrayList getAllUniqueResidentialItemProducts(long client_ID, long product_ID) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			return pdUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts(trans, client_ID,  product_ID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// releaseTransaction is called even if getTransaction failed and trans is still null.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	public ArrayList getAllUniqueResidentialItems(long client_ID) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			return pdUniqueResidentialItemProduct.getAllUniqueResidentialItems(trans, client_ID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	/**
	 * Exceptions are not handled here; they propagate to the caller once the transaction is
	 * released.
	 */
	public long getUniqueResidentialItemID(String idCodeStr) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItem.getUniqueResidentialItemID(trans, idCodeStr);
		} 
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public long getUniqueResidentialItemID(String idCodeStr, boolean checkBU) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItem.getUniqueResidentialItemID(trans, idCodeStr, checkBU);
		} 
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public String changeIDCode(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// When isGenerate is true the passed newIDCode is ignored and replaced by a generated
			// code, which is also what this method returns.
			if (isGenerate)
				newIDCode = pwbService.generateIdCode(trans, 5);
			
			
			pdUniqueResidentialItem.changeUniqueItemIDCode(trans, uniqueResidentialItem.getID(), newIDCode, isPrimary);
			
			UniqueResidentialItemProduct p = null;
			if (uniqueResidentialItem instanceof UniqueResidentialItemProduct)
			{
				p = (UniqueResidentialItemProduct) uniqueResidentialItem;
			}
			
			if ((p!=null) && (p.getProduct()!= null) && (p.getSizeDefinition()!=null))
			{					
					// The 90 scan is built before setPrimaryid/setSecondaryid runs, so it still
					// carries the old ID code; the 91 scan built afterwards carries the new one.
					ResidentialItemScan scan = p.makeScan(this.getSession().toUserSession(), new TransactionType(AppServer.getInstance().getTransactionTypeID("90", this.getSession().getLocale())));
					pdResidentialItemScan.create(trans, scan);
			}
			
			if(isPrimary)
				uniqueResidentialItem.setPrimaryid(newIDCode);
			else
				uniqueResidentialItem.setSecondaryid(newIDCode);
			
			UniqueResidentialItemProduct p1 = null;
			
			
			if (uniqueResidentialItem instanceof UniqueResidentialItemProduct)
			{				
				p1 = (UniqueResidentialItemProduct) uniqueResidentialItem;
			}
			
			if ((p1!=null) && (p1.getProduct()!= null) && (p1.getSizeDefinition()!=null))
			{
					ResidentialItemScan newScan = p1.makeScan(this.getSession().toUserSession(), new TransactionType(AppServer.getInstance().getTransactionTypeID("91", this.getSession().getLocale())));
					//make sure that RI Scan 91 has always a timestamp greater than RI scan 90
					newScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
					pdResidentialItemScan.create(trans, newScan);									
			}
			
			trans.commit();
			return newIDCode;
			
		} catch (Exception e) {
			// Any failure rolls back the ID change and both scans together; the in-memory item may
			// already hold the new ID code at that point.
			if (trans != null)					
				trans.rollback();				
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only when ExceptionHandlerServer.handle returns without throwing.
		return null;
	}
	
	public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			return pdUniqueResidentialItem.getPrimaryOrSecondaryID(trans, id, primary);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null)					
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	
	public void addSecondaryID(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isGenerate) throws ServerArchipelException
	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			if (isGenerate)
				newIDCode = pwbService.generateIdCode(trans, 5);			
			
			pdUniqueResidentialItem.addSecondaryID(trans, uniqueResidentialItem.getID(), newIDCode);
			
			trans.commit();
		} catch(Exception e)	{
			if (trans != null)					
				trans.rollback();
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public ArrayList reprintLabels(ArrayList uris, long workstation_ID) throws ServerArchipelException {
		return reprintLabels(uris,workstation_ID,-1L);
	}
	
	public ArrayList reprintLabels(ArrayList uris, long workstation_ID,long labelLayoutID) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList all = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The single-argument overload passes -1L as the label layout ID; the extra -1L
			// argument here is always fixed.
			all = pwbService.reprintLabels(trans, uris, workstation_ID,-1L,labelLayoutID);
			trans.commit();
		}catch(Exception e){
			if (trans != null)
				trans.rollback();
		     
		    ExceptionHandlerServer.handle (e);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return all;
	}
	
	public int getMaxPageNumber(int app) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			return pdTouchScreenPage.getMaxPageNumber(trans, app);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null)					
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		// Returns 0 if the exception is handled without rethrowing.
		return 0;
	}
	
	/**
	 * The remark is looked up by customer and start date; ldate is converted with
	 * ABSUtil.fromLongToDate.
	 */
	public CustomerClientDelNoteRemark getCustomerClientDelNoteRemark(long custID, long ldate) throws ServerArchipelException {
		CustomerClientDelNoteRemark cd = new CustomerClientDelNoteRemark();
		Date startDate = ABSUtil.fromLongToDate(ldate);
		
		cd.setCustomerID(custID);
		cd.setStartDate(startDate);
		
		// Loaded without a transaction from this manager, unlike the delete method.
		pdCustomerClientDelNoteRemark.load(cd);
		
		return cd; 
	}
	
	public long addCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException {
		return pdCustomerClientDelNoteRemark.create((CustomerClientDelNoteRemark) obj);
	}
	
	public void updateCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException {
		pdCustomerClientDelNoteRemark.store((CustomerClientDelNoteRemark) obj);
	}
	
	public void deleteCustomerClientDelNoteRemark(long custID, long ldate) throws ServerArchipelException {
		Transaction trans = null;
		Date startdate = ABSUtil.fromLongToDate(ldate);
		
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			pdCustomerClientDelNoteRemark.deleteCustomerClientDelNoteForOneCustomer(trans, custID, startdate);
			// No rollback is attempted on failure; the transaction is only released.
			trans.commit();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null)					
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public ArrayList getAllCustomerClientDelNoteRemarks(SelectionCriteria sc) throws ServerArchipelException {
		return pdCustomerClientDelNoteRemark.getCollection(sc);
	}
	
	public void rewashUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try {			
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			
			// The current stay moves to last stay before the item is put into stay 50, and both
			// the wash and rewash counters go up by one.
			uniqueResidentialItem.setLastStay(uniqueResidentialItem.getStay());
			uniqueResidentialItem.setStay(new Stay(AppServer.getInstance().getStayID(5, 50, getSession().getLocale())));
			uniqueResidentialItem.setLastStayDate(new Timestamp(System.currentTimeMillis()));
			
			uniqueResidentialItem.setNumberOfWashes(uniqueResidentialItem.getNumberOfWashes()+1);
			uniqueResidentialItem.setNumberOfRewashes(uniqueResidentialItem.getNumberOfRewashes()+1);
             
			pdUniqueResidentialItem.store(trans, uniqueResidentialItem);		
			
			if (uniqueResidentialItem instanceof UniqueResidentialItemProduct)
			{				
				UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uniqueResidentialItem;
				
				if((urip.getProduct()!= null) && (urip.getSizeDefinition()!=null))
				{
					long transactionTypeID = AppServer.getInstance ().getTransactionTypeID ("4",getSession().getLocale());				
					ResidentialItemScan scan = ((UniqueResidentialItemProduct)uniqueResidentialItem).makeScan(this.getSession().toUserSession(), new TransactionType(transactionTypeID));					
					
					//set all the garments not to the batch 
					scan.setBatchNumber(null);				
					scan.setClientDeliveryNoteNumber(null);				
					scan.setBatch(null);
					scan.setClientDeliveryNoteLine(null);
					
					pdResidentialItemScan.create(trans, scan);
				}
			}	
			
			trans.commit();
		} catch (Exception e) {
			if (trans != null)					
				trans.rollback();
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public void takeUniqueResidentialItemOutOfCirculationForWeb (long uniqueResidentialItemID, String stationCode) throws ServerArchipelException {
		Transaction trans = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The item is loaded as a UniqueResidentialItemProduct so that loadInfo can fill the
			// product part if one exists.
			UniqueResidentialItemProduct uniqueItem = new UniqueResidentialItemProduct(uniqueResidentialItemID);
			pdUniqueResidentialItem.load(trans, uniqueItem);
			// A missing product is only logged, so items without a product can still be taken out
			// of circulation.
			try{
				pdUniqueResidentialItemProduct.loadInfo(trans, uniqueItem);
			} catch ( NoDataFoundException ndf){
				ExceptionHandlerServer.handleWithLogOnly(ndf,
						"takeUniqueResidentialItemOutOfCirculationForWeb : No product assigned to this residential item.");
			}
			
			pwbService.takeUniqueResidentialItemOutOfCirculation(trans, uniqueItem, false, stationCode);
			trans.commit();
		} catch (Exception e) {
			if (trans != null)					
				trans.rollback();
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public void takeUniqueResidentialItemOutOfCirculation (UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			pwbService.takeUniqueResidentialItemOutOfCirculation(trans, uniqueResidentialItem, false, null);
			trans.commit();
			
		} catch (Exception e){			
			if (trans != null)					
				trans.rollback();
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}			
	}
	
	
	public void takeOutOfCirculationResidential (CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException
	{
		Transaction trans = null;
		String uniqueItemProductCode = "";
		String uniqueItemSizeCode = "";
		String uniqueItemFmCode = "";
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		
		try
		{			
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long stay20 = AppServer.getInstance().getStayID(5, 20, this.getSession().getLocale());
			long stay60 = AppServer.getInstance().getStayID(5, 60, this.getSession().getLocale());
			long stay90 = AppServer.getInstance().getStayID(5, 90, this.getSession().getLocale());
			
			proxyPL.startProcess();			
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgTakeItemsOutOfCirculation"));			
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPDateTime") + " : " + new Timestamp(System.currentTimeMillis()));
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPUser") + " : " + getSession().getSysUserProfile().getFullName());
			
			proxyPL.setMessage((testRun) ? getResourceBundle("PWB_Res").getString("Test_Run") : getResourceBundle("PWB_Res").getString("Definitive_Run"));
			proxyPL.setMessage("");
			
			ArrayList items = pdUniqueResidentialItem.getCollection(trans, sc);	
			
			// An empty selection ends the run after the header messages; the finally block still
			// releases the transaction and ends the progress process.
			if (items==null || items.size()==0)
			{
				proxyPL.setMessage(getResourceBundle("PWB_Res").getString("NoItems"));
				return;				
			}
			
			
			
			// Column widths 25+15+15+12+10+10+20+10 add up to 117, matching the dash separator
			// lines; the second header line pads 77 so its text starts where the Stay column
			// begins.
			proxyPL.setMessage(
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("ID_Code"),25,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Customer"),15,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Client"),15,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Product_Code"),12,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("msgSPSize"),10,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Fin"),10,' ') +
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Stay"),20,' ') +				
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Action"),10,' ')
				);
			
			proxyPL.setMessage(
					ABSUtil.rightPad("", 77,' ') +		
					ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("Method1") ,10,' ')				
				);
			
			proxyPL.setMessage(ABSUtil.rightPad("", 117,'-'));
			
			int nrTakenOut=0;
			int deleted=0;
			
			Iterator it = items.iterator();
			
			while(it.hasNext())
			{
				String action="";
				// Every item returned by the collection is cast to UniqueResidentialItemProduct,
				// so the query must yield only that type.
				UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct) it.next();
				
				// Status "10" in a stay other than 20, 60 or 90 is left untouched and only listed
				// as skipped.
				if((uri.getStatus().getCode().equals("10")) && (uri.getStay().getID()!= stay20 && uri.getStay().getID()!= stay60 && uri.getStay().getID()!= stay90))
				{
					//Skip
					action = getResourceBundle("PWB_Res").getString("Skipped");
				}
				else
				{
					// Status "10" in stay 20 or 60 is taken out of circulation; every other item
					// that reaches here, including status "10" in stay 90, is counted as deleted.
					if((uri.getStatus().getCode().equals("10")) && uri.getStay().getID()!= stay90)
					{
						// Take out of circulation
						action = getResourceBundle("PWB_Res").getString("TakenOutOfCirculation");
						++nrTakenOut;
					}
					else
					{
						// Delete
						action = getResourceBundle("PWB_Res").getString("Deleted");
						++deleted;
					}	
					
					
					// In a test run the counters and the report are produced but nothing is
					// changed and the transaction is never committed.
					if(!testRun)
					{
						// The action is matched by its localized text, so the
						// "TakenOutOfCirculation" and "Deleted" resource strings must differ.
						if (action.equals(getResourceBundle("PWB_Res").getString("TakenOutOfCirculation")))
						{
							// loadInfo may overwrite the product, size and finishing method codes,
							// so they are saved here and put back afterwards; this needs all three
							// objects to be non-null.
							uniqueItemProductCode = uri.getProduct().getCode();
							uniqueItemSizeCode = uri.getSizeDefinition().getCode();
							uniqueItemFmCode = uri.getFinishingMethod().getCode();
														
							
							pdUniqueResidentialItemProduct.loadInfo(trans, uri);
							uri.getProduct().setCode(uniqueItemProductCode);
							uri.getSizeDefinition().setCode(uniqueItemSizeCode);
							uri.getFinishingMethod().setCode(uniqueItemFmCode);
						}
						
						// Both taken-out and deleted items go through the same call with true as
						// the third argument; only the loadInfo step above differs between them.
						pwbService.takeUniqueResidentialItemOutOfCirculation(trans, uri, true, null);
					}					
				}
				// The report line is written for every item, whatever its action, and tolerates a
				// missing product, size, finishing method or stay description.
				proxyPL.setMessage(
						ABSUtil.rightPad(uri.getPrimaryid(),25,' ') +
						ABSUtil.rightPad(uri.getClient().getCustomer().getNumber()+"",15,' ') +
						ABSUtil.rightPad(uri.getClient().getClientNumber()+"",15,' ') +
						ABSUtil.rightPad(uri.getProduct()==null?"":uri.getProduct().getCode(),12,' ') +
						ABSUtil.rightPad(uri.getSizeDefinition()==null?"":uri.getSizeDefinition().getCode(),10,' ') +
						ABSUtil.rightPad(uri.getFinishingMethod()==null?"":uri.getFinishingMethod().getCode(),10,' ') +
						ABSUtil.rightPad(uri.getStay().getDescription(this.getSession().getCurrentLanguage())==null? "": uri.getStay().getDescription(this.getSession().getCurrentLanguage()).getDescription(),20,' ') +				
						ABSUtil.rightPad(action,10,' ')
					);			
			}	
			
			proxyPL.setMessage(ABSUtil.rightPad("", 117,'-'));
			proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsTakenOutOfCirculation"),70,' ') + " : " + nrTakenOut);	
			proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsDeleted"),70,' ') + " : " + deleted);	
			
			// All changes for the whole selection are committed at once, so one failure rolls back
			// every item.
			if(!testRun)
			{
				trans.commit();
			}
			
		} catch (ServerArchipelException e) {
			if (trans != null)					
				trans.rollback();
			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			// The progress listener is ended in every case, including the early return when no
			// items are found.
			proxyPL.endProcess(this.getSession());
			
		}		
	}
	
	public ArrayList getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, ArrayList possibleStatuses) throws ServerArchipelException
	{			
		return getAllBatchesForTS(businessUnitID, year, week, absDayOfWeek, possibleStatuses, null);
	}
		
	public ArrayList getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, ArrayList possibleStatuses, SelectionCriteria sc) throws ServerArchipelException
	{			
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBatch.getAllBatchesForTS(trans, businessUnitID, year, week, absDayOfWeek, possibleStatuses, sc);			
		} 
		finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);		
		}				
	}
	
	public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(trans, batchID, cdnOrigin);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);	
		}
		
	}
	
	
	public long getClientDelNoteIDInBatch(long clientID, long batchID) throws ServerArchipelException
	{		
		Transaction trans = null;
		
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			// -1 is always passed as the last argument to the lookup.
			return pdClientDeliveryNote.getClientDelNoteIDInBatch(trans, clientID, batchID, -1);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);	
		}
	}
}
