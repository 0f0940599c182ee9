package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownload;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownloadReturnParam;
import obvatia.bl.webservice.LinenAssist.Upload;
import obvatia.bl.webservice.LinenAssist.UploadInfoParam;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr
{
   	private transient IPDPackingNote                pdPackingNote;
    private transient IPDDeliveryHistory            pdDeliveryHistory;
    private transient IPDOnSiteInventoryAdjustment  pdOnSiteInventoryAdjustment;
    private transient IPDRoute                      pdRoute;
    private transient IPDContainer                  pdContainer;
    private transient IPDPackingNoteContainer       pdPackingNoteContainer;
    private transient IPDContainerScan              pdContainerScan;

	/**
	 * Stores the container's current state and records a "560" scan in the same transaction, so
	 * the state change and its scan are committed together.
	 */
	public void inactivateContainer(PersistentObject obj) throws ServerArchipelException
    {
        Transaction trans = null;
    	try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());;
        	Container container = (Container)obj;
           	pdContainer.store(trans, container);
            // The scan is made from the container after it has been stored, so it reflects the
            // stored state.
            ContainerScan containerScan = container.makeScan(getSession().toUserSession(),
            		AppServer.getInstance().getTransactionTypeID("560", getSession().getLocale()));
            pdContainerScan.create(trans, containerScan);
            trans.commit();
		}
        catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
            TransactionManager.getInstance().releaseTransaction(trans);
		}
    } // end inactivateContainer

    public ConsignmentNote processBulkPackingNote(long packingnoteID, boolean consignmentNote) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ConsignmentNote cn = new DeliveryNoteProcessing(getSession(), trans).
            		processBulkPackingNote(trans, packingnoteID, consignmentNote);
            trans.commit();
            return cn;
        }
        catch (Exception e)
        {
        	// trans is null when getTransaction itself threw, so there is nothing to roll back.
        	if (trans != null)
        		trans.rollback();
            ExceptionHandlerServer.handle(e);
            // Reached only if ExceptionHandlerServer.handle returns instead of throwing; the
            // caller then receives null.
            return null;
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
	public List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIDs, boolean consignmentNote)
			throws ServerArchipelException {
    	Transaction trans = null;
        try
        {
        	// Sized to the number of IDs, since exactly one consignment note is added per ID.
        	List<ConsignmentNote> consignmentNotes = new ArrayList<>(packingNoteIDs.size());
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // All packing notes are processed in one transaction. If any one of them fails,
            // everything is rolled back and an empty list is returned instead of a partial result.
            for (Long id : packingNoteIDs)
            { 
            	consignmentNotes.add(new DeliveryNoteProcessing(getSession(), trans).
                		processBulkPackingNote(trans, id, consignmentNote));
            }
            trans.commit();
            return consignmentNotes;
        }
        catch (Exception e)
        {
        	if (trans != null)
        		trans.rollback();
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
		return Collections.emptyList();
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getContainer(java.lang.String)
     * @param idCode the Primary or Secondary ID.
     */
    public PersistentObject getContainer(String idCode) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
        	return pdContainer.getContainer(trans, idCode);
	    }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public long getContainerID(SelectionCriteria sc) throws ServerArchipelException
    {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdContainer.getContainerID(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getNumberOfAdditionalDeliveryNotes(long pnID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.getNumberOfAdditionalDeliveryNotes(trans, pnID);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public long addPackingNoteContainer(PackingNoteContainer obj) throws ServerArchipelException
    {
        // These packing note container calls pass no transaction, so each call runs on its own,
        // outside any transaction managed by this class.
        return pdPackingNoteContainer.create(obj);
    }

    @Override
    public void updatePackingNoteContainer(PackingNoteContainer obj) throws ServerArchipelException
    {
        pdPackingNoteContainer.store(obj);
    }

    @Override
    public PersistentObject getPackingNoteContainer(long id) throws ServerArchipelException
    {
        // Loads into a new object identified only by its ID. Everything else comes from the store.
        PackingNoteContainer pnc = new PackingNoteContainer(id);
        pdPackingNoteContainer.load(pnc);
        return pnc;
    }

    @Override
    public void deletePackingNoteContainer(long id) throws ServerArchipelException
    {
        pdPackingNoteContainer.remove(id);
    }

    @Override
    public ArrayList getAllPackingNoteContainerForPN(long id) throws ServerArchipelException
    {
        return pdPackingNoteContainer.loadAll(id);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#changeContainerIDCode(obvatia.bl.delivery.Container, java.lang.String, boolean)
     */
    public void changeContainerIDCode(Container container, String newIDCode, boolean isPrimary) throws ServerArchipelException
    {
        Transaction trans = null;
		String errorMessage = "";
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Locks the container row before its ID is changed, so two concurrent ID changes on
            // the same container run one after the other.
            pdContainer.lockAndGetUpdateInfo(trans, container);
            pdContainer.changeIDCode(trans, container.getID(), newIDCode, isPrimary);
            ContainerScan containerScan = container.makeScan(getSession().toUserSession(),
                    AppServer.getInstance().getTransactionTypeID("590", getSession().getLocale()));
            pdContainerScan.create(trans, containerScan);
            // The in-memory container is changed only after the "590" scan is made, so that scan
            // still carries the old ID. Swapping this step with the first makeScan would record
            // the new ID twice.
            if (isPrimary)
            	container.setPrimaryID(newIDCode);
            else
            	container.setSecondaryID(newIDCode);
            ContainerScan newContainerScan = container.makeScan(getSession().toUserSession(),
                    AppServer.getInstance().getTransactionTypeID("591", getSession().getLocale()));
            // Both scans are made from the same container, so without this shift the "591" scan
            // (new ID) could share a timestamp with the "590" scan (old ID). Adding 1000 ms puts
            // the new-ID scan strictly after the old-ID scan when scans are ordered by time. For
            // example, if the first scan is stamped at 12:00:00.000, this one gets 12:00:01.000.
            newContainerScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000)); // +1000 ms, so this scan is later than the previous one
            pdContainerScan.create(trans, newContainerScan);
            trans.commit();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#addContainerSecondaryID(obvatia.bl.delivery.Container, java.lang.String)
     */
    public void addContainerSecondaryID(Container container, String newIDCode) throws ServerArchipelException
    {
        Transaction trans = null;
		String errorMessage = "";
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdContainer.lockAndGetUpdateInfo(trans, container);
            // The in-memory container is updated before makeScan, so the "580" scan carries the
            // new secondary ID.
            pdContainer.addSecondaryID(trans, container.getID(), newIDCode);
            container.setSecondaryID(newIDCode);
            ContainerScan containerScan = container.makeScan(getSession().toUserSession(),
                    AppServer.getInstance().getTransactionTypeID("580", getSession().getLocale()));
            pdContainerScan.create(trans, containerScan);
            trans.commit();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /* (non-Javadoc)
     * @see obvatia.bl.delivery.IDeliveryMgr#getContainerPrimaryOrSecondaryID(long, boolean)
     */
    public String getContainerPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException
    {
        Transaction trans = null;
    	try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            if (primary)
                return pdContainer.getPrimaryID(trans, id);
            else
                return pdContainer.getSecondaryID(trans, id);
		}
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return null;
		}
		finally
		{
            // The null check skips the release when getTransaction itself failed.
            if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
    } // end getContainerPrimaryOrSecondaryID

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getDeliveriesToAllocate(long, long, long)
     */
    public ArrayList getDeliveriesToAllocate(long customerID, long date, long languageID)
        throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // date is interpreted as epoch milliseconds.
            return pdDeliveryHistory.getDeliveriesToAllocate(trans, customerID, new Date(date), languageID);
        }
        finally
        {
            if (trans != null)
            {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public ArrayList getDeliveriesToAllocate(long customerID, long productID, long sizeDefinitionID,
    		long finishingMethodID, long date)
    	throws ServerArchipelException
    {
    	// Delegates with web user ID -1, so the query that is not tied to a web user is always
    	// used.
    	return getDeliveriesToAllocate(-1, customerID, productID, sizeDefinitionID,
    								   finishingMethodID, date);
    }

    public ArrayList getDeliveriesToAllocate(long webUserID, long customerID, long productID, long sizeDefinitionID,
    		long finishingMethodID, long date)
        	throws ServerArchipelException
    {
        Transaction trans = null;
    	try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // A web user ID of 0 or less, including the -1 passed by the shorter overload, selects
            // the query that is not tied to a web user.
            if (webUserID > 0)
            	return pdDeliveryHistory.getDeliveriesToAllocate(trans, webUserID, customerID, productID, sizeDefinitionID,
            			                                         finishingMethodID, new Date(date));
            else            
            	return pdDeliveryHistory.getDeliveriesToAllocate(trans, customerID, productID, sizeDefinitionID,
                		                                         finishingMethodID, new Date(date));
		}
        finally
		{
            if (trans != null)
            	TransactionManager.getInstance().releaseTransaction(trans);
		}
    } // end getDeliveriesToAllocate

    public ArrayList getDeliveriesToAllocatePerDepartment(long custID,
                                                          long languageID, long date, long fromDipID, long toDipID, long replenishmentScheduleID, boolean isFromNewWeb)
        throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The new web front end sends the date in the encoding that ABSUtil.fromLongToDate
            // expects. Other callers send epoch milliseconds.
            if (isFromNewWeb)
            	return pdDeliveryHistory.getDeliveriesToAllocate(trans,custID, languageID,
            			ABSUtil.fromLongToDate(date), fromDipID, toDipID, replenishmentScheduleID, isFromNewWeb);
            else
	            return pdDeliveryHistory.getDeliveriesToAllocate(trans,custID, languageID,
	            		new Date(date), fromDipID, toDipID, replenishmentScheduleID, isFromNewWeb);
        }
        finally
        {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateRellocatedDeliveries(long customerID, long date, long productID, long sizeDefinitionID,
        								   long finishingMethodID, ArrayList deliveryHistories)
    	throws ServerArchipelException
    {
    	// A null or empty list returns at once, without opening a transaction.
    	if (deliveryHistories == null || deliveryHistories.size() == 0)
    		return;

    	// The setting is read once, before the loop, so every row in this call follows the same
    	// rule.
    	boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator it = deliveryHistories.iterator();
            while (it.hasNext())
            {
            	DeliveryHistory dh = (DeliveryHistory)it.next();
            	
            	// An ID of -1 marks a row that has not been stored yet. A zeroed copy is created
            	// first so that updateRellocatedDelivery below has a persistent ID to update.
            	if (dh.getID() == -1)
            	{ // newly allocated to a department
            		DeliveryHistory dhCopy = (DeliveryHistory)dh.makeCopy();
					dhCopy.setDayNumber(ABSUtil.getABSDayOfWeek(dhCopy.getDeliveryDate()));
					dhCopy.setAmountStandard(0);
					dhCopy.setAmountDelivered(0);
					dhCopy.setAmountOrdered(0);
					dhCopy.setAmountShortage(0);
					long dhid = pdDeliveryHistory.create(trans, dhCopy);
					// The new ID is written back into the caller's object, so after this call the
					// list entries no longer carry -1.
					dh.setID(dhid);
            	}
            	// The shortage amount is read before the update and is used as the quantity added
            	// to on-site inventory. The cast to int drops any fractional part.
            	int qtyOnSite = (int)dh.getAmountShortage();
            	pdDeliveryHistory.updateRellocatedDelivery(trans, dh);
            	if (recordOnSiteInventory)
            	{ // When a rellocated order is inserted, the amount rellocated needs to be added to the on-site inventory,
            	  // which will result for this specific record in (what will be considered as) an adjustment.
	              pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, new Date(date), customerID,
                        dh.getDistributionPointLink().getID(), productID, sizeDefinitionID, finishingMethodID,
	        			2, null, qtyOnSite);
            	}
            }
        	trans.commit();
		}
        finally
		{
            if (trans != null)
            	TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

	public void updateRellocatedDeliveries(long customerID, long date, long depID, long dipID,
										   ArrayList deliveryHistories)
		throws ServerArchipelException
	{
		// A null or empty list returns at once, without opening a transaction.
		if (deliveryHistories == null || deliveryHistories.size() == 0)
			return;
        boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
        Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Iterator it = deliveryHistories.iterator();
			while (it.hasNext())
			{
				DeliveryHistory dh = (DeliveryHistory)it.next();
				long bulkDhID = -1;
				// Update Bulk deliveryHistory (if existing)
				bulkDhID = pdDeliveryHistory.updateBulkDeliveries(trans, customerID, new Date(date),
						dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(),
						dh.getFinishingMethod().getID(), -1 * dh.getAmountStandard());
				if (dh.getID() == -1)
				{ // newly allocated to a department
					// A new department row is copied from the bulk row, with its amounts set to
					// zero and its distribution point and department replaced, so product, size
					// and date come from the bulk row.
					DeliveryHistory dhBulk = new DeliveryHistory(bulkDhID);
					pdDeliveryHistory.loadInfo(trans, dhBulk);
					DeliveryHistory dhCopy = (DeliveryHistory)dhBulk.makeCopy();
					dhCopy.setAmountStandard(0);
					dhCopy.setAmountDelivered(0);
					dhCopy.setAmountOrdered(0);
					dhCopy.setAmountShortage(0);
					dhCopy.setDistributionPointLink(new DistributionPointLink(dipID));
					dhCopy.setDepartmentLink(new DepartmentLink(depID));
					long dhid = pdDeliveryHistory.create(trans, dhCopy);
					dh.setID(dhid);
				}
				else
				{
					dh.setDayNumber(ABSUtil.getABSDayOfWeek(dh.getDeliveryDate()));
				}
            	// Here the standard amount, not the shortage, is the quantity added to on-site
            	// inventory. The cast to int drops any fractional part.
            	int qtyOnSite = (int)dh.getAmountStandard();
				// The final argument tells the update whether a bulk row was found and adjusted.
				pdDeliveryHistory.updateRellocatedDeliveryDepartment(trans, dh, bulkDhID == -1);
            	// When a rellocated order is inserted, the amount rellocated needs to be added to the on-site inventory,
            	// which will result for this specific record in (what will be considered as) an adjustment.
	            if (recordOnSiteInventory)
	            {
	            	pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, new Date(date), customerID,
	            			dh.getDistributionPointLink().getID(), dh.getProductLink().getID(),
	            			dh.getSizeDefinitionLink().getID(), dh.getFinishingMethod().getID(),
							2, null, qtyOnSite);
	            }
			}
			trans.commit();
		}
		finally
		{
            if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	} // end updateRellocatedDeliveries

    public void updateRellocatedDeliveries(long customerID, long delDate, long depID, long dipID,
			   ArrayList deliveryHistories, long fromDepID) throws ServerArchipelException{
    	// All work is delegated to AllocationProcessor. This method only supplies the transaction
    	// and commits it; it does not roll back on failure.
    	Transaction trans = null;
    	try{
		  	trans = TransactionManager.getInstance().getTransaction(getSession());
		  	AllocationProcessor allocationProcessor = new AllocationProcessor(getSession());
		  	allocationProcessor.updateRellocatedDeliveries(trans, customerID, delDate, depID, dipID, deliveryHistories, fromDepID);
	  		trans.commit();
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    /* (non-Javadoc)
     * @see obvatia.bl.delivery.IDeliveryMgr#getAllPackingDeliveryNotes(obvatia.util.SelectionCriteria, boolean)
     */
    public ArrayList getAllPackingDeliveryNotes(SelectionCriteria sc, boolean bulk) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.getDetailsCollection(trans, sc, bulk);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /* (non-Javadoc)
     * @see obvatia.bl.delivery.IDeliveryMgr#getNumberOfContainersPerDeliveryNote(long)
     */
    public int getNumberOfContainersPerDeliveryNote(long packingnoteID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNoteContainer.getNumberOfContainersPerDeliveryNote(trans, packingnoteID);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    /**
	 * @see obvatia.bl.delivery.IDeliveryMgr#getAllDistinctRouteNumbersForCombo(long)
	 */
	public ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException
	{
		return pdRoute.getAllDistinctRouteNumbersForCombo(plantID);
	}

    public LinenAssistantDownloadReturnParam linenAssistantDownload(String plantCode, String pdaCode, String version) throws ServerArchipelException
    {
    	return new LinenAssistantPDA(getSession()).exportData(plantCode, pdaCode, version);
    }

    public long linenAssistantUpload(String plantCode, String pdaCode, String version, UploadInfoParam uploadInfo) throws ServerArchipelException
    {
    	return new LinenAssistantPDA(getSession()).importData(plantCode, pdaCode, version, uploadInfo);
    }

    public LinenAssistantDownloadReturnParam linenAssistantTransferFixedInfo2(String plantCode, String pdaCode, String version) throws ServerArchipelException
    {
    	return new LinenAssistantPDA(getSession()).exportData(plantCode, pdaCode, version);
    }

    public long linenAssistantTransferCounts2(String plantCode, String pdaCode, String version, String confirmYN, UploadInfoParam uploadInfo) throws ServerArchipelException
    {
    	return new LinenAssistantPDA(getSession()).importData2(plantCode, pdaCode, version, confirmYN, uploadInfo);
    }

    public LinenAssistantDownload linenAssistantTransferFixedInfo3(String plantCode, String pdaCode, String version)
    	throws ServerArchipelException
    {
    	return new LinenAssistantPDA(getSession()).exportData3(plantCode, pdaCode, version);
    }

    /**
     * Shared body of linenAssistantTransferFixedInfo4 and linenAssistantTransferFixedInfo5. The
     * export runs inside a nested web service session with its own transaction. Any versionMethod
     * other than 4 selects exportData5.
     */
    private LinenAssistantDownload linenAssistantTransferFixedInfo(String plantCode, String pdaCode, String version, int versionMethod)
    	throws ServerArchipelException
    {
		Transaction trans = null;
		Transaction trans2 = null;
		Session webServiceSession = null;
		boolean nestedSessionStarted = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			webServiceSession = WebServiceProcess.createWebServiceSession(trans, getSession(), getSession().getWorkstation().getCode());
			AppServer.startNestedSession(webServiceSession);
			nestedSessionStarted = true;
			// The caller's transaction is needed only to create the web service session. It is
			// released here, before the nested session's own transaction is opened, so that each
			// session holds at most one transaction at a time.
			getSession().releaseTransaction(trans);
			trans2 = TransactionManager.getInstance().getTransaction(webServiceSession);
			// The export runs under the web service session's system user, so the transaction is
			// tagged with that user's ID rather than the caller's.
			trans2.setSysUserID(webServiceSession.getSysUserProfile().getID());
	    	if (versionMethod == 4)
	    		return new LinenAssistantPDA(webServiceSession).exportData4(plantCode, pdaCode, version, trans2);
	    	else
	    		return new LinenAssistantPDA(webServiceSession).exportData5(plantCode, pdaCode, version, trans2);
		} finally {
			// The nested try makes endNestedSession run even when releasing trans2 throws. If
			// createWebServiceSession throws, webServiceSession is still null at this point and
			// the release call itself fails.
			try {
				webServiceSession.releaseTransaction(trans2);
			} finally {
				// Guards against ending a nested session that was never started, for example when
				// createWebServiceSession or startNestedSession throws.
				if (nestedSessionStarted)
					AppServer.endNestedSession();
			}
			webServiceSession = null;
		}
    }  //end linenAssistantTransferFixedInfo

    public LinenAssistantDownload linenAssistantTransferFixedInfo4(String plantCode, String pdaCode, String version)
	    throws ServerArchipelException
	{
    	return linenAssistantTransferFixedInfo(plantCode, pdaCode, version, 4);
	}

    public LinenAssistantDownload linenAssistantTransferFixedInfo5(String plantCode, String pdaCode, String version)
	    throws ServerArchipelException
	{
    	return linenAssistantTransferFixedInfo(plantCode, pdaCode, version, 5);
	}

   	public long linenAssistantTransferCounts3(String plantCode, String pdaCode, String version, String confirmYN,
   											  Upload uploadInfo)
   		throws ServerArchipelException
   	{
   		return new LinenAssistantPDA(getSession()).importData3(plantCode, pdaCode, version, confirmYN, uploadInfo);
   	}                         	

   	/**
   	 * Shared body of linenAssistantTransferCounts4 and linenAssistantTransferCounts5. The import
   	 * runs inside a nested web service session with its own transaction. Any versNrMethod other
   	 * than 4 selects importData5.
   	 */
   	private long linenAssistantTransferCounts(String plantCode, String pdaCode, String version, String confirmYN,
    										  Upload uploadInfo, int versNrMethod)
    	throws ServerArchipelException
    {
		Transaction trans = null;
		Transaction trans2 = null;
		Session webServiceSession = null;
		boolean nestedSessionStarted = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			webServiceSession = WebServiceProcess.createWebServiceSession(trans, getSession(), getSession().getWorkstation().getCode());
			AppServer.startNestedSession(webServiceSession);
			nestedSessionStarted = true;
			// The caller's transaction is released once the web service session exists; the import
			// then runs entirely in trans2, which belongs to that session.
			getSession().releaseTransaction(trans);
			trans2 = TransactionManager.getInstance().getTransaction(webServiceSession);
			trans2.setSysUserID(webServiceSession.getSysUserProfile().getID());
	    	if (versNrMethod == 4)
	    		return new LinenAssistantPDA(webServiceSession).importData4(plantCode, pdaCode, version, confirmYN, uploadInfo, trans2);
	    	else
	    		return new LinenAssistantPDA(webServiceSession).importData5(plantCode, pdaCode, version, confirmYN, uploadInfo, trans2);
		} finally {
			// The nested try makes sure the nested session is ended even when releasing trans2
			// throws.
			try {
				webServiceSession.releaseTransaction(trans2);
			} finally {
				if (nestedSessionStarted)
					AppServer.endNestedSession();
			}
			webServiceSession = null;
		}
    } //end linenAssistantTransferCounts

    public long linenAssistantTransferCounts4(String plantCode, String pdaCode, String version, String confirmYN, Upload uploadInfo)
    	throws ServerArchipelException
    {
    	return linenAssistantTransferCounts(plantCode, pdaCode, version, confirmYN, uploadInfo, 4);
    }

    public long linenAssistantTransferCounts5(String plantCode, String pdaCode, String version, String confirmYN, Upload uploadInfo)
    	throws ServerArchipelException
    {
    	return linenAssistantTransferCounts(plantCode, pdaCode, version, confirmYN, uploadInfo, 5);
    }


    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getTheoreticalWeightOfPackingNote(long, boolean)
     */
    public double getTheoreticalWeightOfPackingNote(long packingnoteID, boolean size) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.getTheoreticalWeightOfPackingNote(trans, packingnoteID, size);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
}
