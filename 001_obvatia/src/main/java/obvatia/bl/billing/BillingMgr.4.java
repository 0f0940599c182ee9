package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDClientInvoiceHeader;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.PORemoteDataContainer;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr 
{
	private transient IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDClientInvoiceHeader pdClientInvoiceHeader;
    private transient IPDInvoiceLine pdInvoiceLine;
    private transient IPDSoilTicket pdSoilTicket;
    
    @Override
	public DTORemoteDataContainerInfo getClientInvoiceHeaderDataContainer(SelectionCriteria sc, String orderByColumn, int invoiceStatus) throws ServerArchipelException 
    {
		// A missing or unreadable SETTLEMENTACTIVE setting is logged only, and the list is built
		// as if settlement were inactive.
		boolean settlementActive = false;
    	try {
    		settlementActive = AppServer.getInstance().isSettlementActive(getSession());
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "System Setting SETTLEMENTACTIVE not found!");
    		settlementActive = false;
    	}
	    InvoiceHeaderTableRowHelper helper = new InvoiceHeaderTableRowHelper(
	    		AppServer.getInstance(),
	    		getSession().getCurrentLanguage(),
	    		settlementActive,
	    		getSession().getCurrentBusinessUnit().getPlant(),
	    		true,
	    		isUNDERUSEPerWeek());
	    
		// 1 = settled, 2 = unsettled, 3 = cancelled
		switch (invoiceStatus)
		{
			case 1:
				PORemoteDataContainer invoiceHeaderClientSettledDataContainer = 
					new PORemoteDataContainer(getAllClientInvoiceHeaders(sc, orderByColumn), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientSettledDataContainer", invoiceHeaderClientSettledDataContainer);
				return invoiceHeaderClientSettledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientSettledDataContainer");
			case 2:
				PORemoteDataContainer invoiceHeaderClientUnsettledDataContainer = 
					new PORemoteDataContainer(getAllClientInvoiceHeaders(sc, orderByColumn), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientUnsettledDataContainer", invoiceHeaderClientUnsettledDataContainer);
				return invoiceHeaderClientUnsettledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientUnsettledDataContainer");
			case 3:
				PORemoteDataContainer invoiceHeaderClientCancelledDataContainer = 
					new PORemoteDataContainer(getAllClientInvoiceHeaders(sc, orderByColumn), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientCancelledDataContainer", invoiceHeaderClientCancelledDataContainer);
				return invoiceHeaderClientCancelledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientCancelledDataContainer");
			default: return null;
		}
	}
	 
    
    @Override
	public DTORemoteDataContainerInfo getClientInvoiceHeaderDataContainer(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull, int invoiceStatus) throws ServerArchipelException 
    {
		boolean settlementActive = false;
    	try {
    		settlementActive = AppServer.getInstance().isSettlementActive(getSession());
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "System Setting SETTLEMENTACTIVE not found!");
    		settlementActive = false;
    	}
	    InvoiceHeaderTableRowHelper helper = new InvoiceHeaderTableRowHelper(
	    		AppServer.getInstance(),
	    		getSession().getCurrentLanguage(),
	    		settlementActive,
	    		getSession().getCurrentBusinessUnit().getPlant(),
	    		true,
	    		isUNDERUSEPerWeek());
	    
		switch (invoiceStatus)
		{
			case 1:
				// Only the settled list shows the paid amount column, and only when paid amounts
				// may be edited.
				helper.setShowPAIDAMOUNT(isEDITPAIDAMOUNT());
				PORemoteDataContainer invoiceHeaderClientSettledDataContainer = new PORemoteDataContainer(
						getAllClientInvoiceHeaders(sc, orderByColumn, filterForRouteControlNotNull), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientSettledDataContainer", invoiceHeaderClientSettledDataContainer);
				return invoiceHeaderClientSettledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientSettledDataContainer");
			case 2:
				PORemoteDataContainer invoiceHeaderClientUnsettledDataContainer = new PORemoteDataContainer(
						getAllClientInvoiceHeaders(sc, orderByColumn, filterForRouteControlNotNull), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientUnsettledDataContainer", invoiceHeaderClientUnsettledDataContainer);
				return invoiceHeaderClientUnsettledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientUnsettledDataContainer");
			case 3:
				PORemoteDataContainer invoiceHeaderClientCancelledDataContainer = new PORemoteDataContainer(
						getAllClientInvoiceHeaders(sc, orderByColumn, filterForRouteControlNotNull), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientCancelledDataContainer", invoiceHeaderClientCancelledDataContainer);
				return invoiceHeaderClientCancelledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientCancelledDataContainer");
			default: return null;
		}
	}
	 
    @Override
	public void destroyClientInvoiceHeaderDataContainer(int invoiceStatus) 
    {
		// Names must match those registered in getClientInvoiceHeaderDataContainer; unknown
		// statuses are ignored.
		switch (invoiceStatus)
		{
			case 1 :
				AppServer.destroyRemoteDataContainer("invoiceHeaderClientSettledDataContainer");
				break;
			case 2 :
				AppServer.destroyRemoteDataContainer("invoiceHeaderClientUnsettledDataContainer");
				break;
			case 3 :
				AppServer.destroyRemoteDataContainer("invoiceHeaderClientCancelledDataContainer");
				break;
			default:
				break;
		}
	}

    public ArrayList getAllClientInvoiceHeaders(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException 
	{
	    Transaction trans = null; 
		try 
		{
		    trans = TransactionManager.getInstance().getTransaction(getSession());   
		    return pdClientInvoiceHeader.getCollection(trans, sc, orderByColumn, filterForRouteControlNotNull);
		} catch (Exception e) 
		{
			// Errors go to the exception handler; null is returned only if the handler does not
			// throw. The transaction is always released.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
    
    public ArrayList getAllClientInvoiceHeaders(SelectionCriteria sc, String orderByColumn) throws ServerArchipelException 
	{
	    Transaction trans = null; 
		try 
		{
		    trans = TransactionManager.getInstance().getTransaction(getSession());   
		    // This overload always applies the route control not-null filter.
		    return pdClientInvoiceHeader.getCollection(trans, sc, orderByColumn, Boolean.valueOf(true));
		} catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
    
	/**
     * @param filterForRouteControlNotNull If set to true, results are filtered for InvoiceHeader objects that have routeControl field not null.
     */
    public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException 
	{
		return getAllInvoiceHeaders(sc, orderByColumn, filterForRouteControlNotNull, 0);
	}
    
    /**
     * @param filterForRouteControlNotNull If set to true, results are filtered for InvoiceHeader objects that have routeControl field not null.
     * @param memoryImprovement 0 loads the collection the standard way, 1 uses the memory improved loading,
     * any other value uses the dynamic collection loading.
     */
    public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull, int memoryImprovement) throws ServerArchipelException 
	{
	    Transaction trans = null; 
		try 
		{
		    trans = TransactionManager.getInstance().getTransaction(getSession());
		    
		    // 0 loads the standard way, 1 uses the memory-improved loading and any other value
		    // uses the dynamic loading; for the dynamic one the route control filter is passed as
		    // 1 (filter) or 2 (no filter).
		    if (memoryImprovement == 0) return pdInvoiceHeader.getCollection(trans, sc, orderByColumn, filterForRouteControlNotNull);
		    else if (memoryImprovement == 1) return pdInvoiceHeader.getCollectionMemoryImprov(trans, sc, orderByColumn, filterForRouteControlNotNull);
		    else return pdInvoiceHeader.dynamicGetCollection(trans, sc, orderByColumn, true, null, true, filterForRouteControlNotNull ? 1 : 2, false, null, true);
		} catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	 
    @Override
	public void updateInvoiceHeaderStatus(long id, long newStatusID) throws ServerArchipelException 
	{
		 Transaction trans=null;
		 try
		 {
			 trans = TransactionManager.getInstance().getTransaction(getSession());
			 pdInvoiceHeader.updateInvoiceHeaderStatus(trans,id,newStatusID);
			 trans.commit();
		 }catch(Exception e)
		 {
			 ExceptionHandlerServer.handle(e);
			 // Rollback happens after the handler, so it runs only if the handler does not throw.
			 if (trans!=null) trans.rollback();
		 }finally 
    	 {
    		 TransactionManager.getInstance().releaseTransaction(trans);
    	 }
	}	 
  
    protected boolean isAutoRecalculate() throws ServerArchipelException
    {
	    try 
	    {
	   	    // Reading the setting fails: the error is reported and automatic recalculation is
	   	    // treated as off.
	   	    return AppServer.getBooleanSettingValue("SETTLEMENTAUTORECALC");
	    } catch(Exception ex)
	    {
	   	    ExceptionHandlerServer.handle(ex, "Error getting SETTLEMENTAUTORECALC System setting",getSession());
	   	    return false;
	   	}
    }
    
    
    public void adjustInvoiceHeader(InvoiceHeader obj) throws ServerArchipelException 
	{
		Transaction trans=null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The previous adjustment reason is read before store() below, which overwrites it;
			// reading it afterwards would always see the new value.
			long previousAdjReasonID = 0;
			previousAdjReasonID = HelperService.getIDByCode(trans, "INVOICEHEADER", "INVOICEHEADER_ID", 
					"ADJUSTMENTREASON_ID", Long.valueOf(obj.getID()));		    
		    pdInvoiceHeader.store(trans, obj);
		    boolean updateCreditSqueezeAmount = true;
		    InvoiceHeader invoiceHeader = (InvoiceHeader) obj;
			// Consolidated invoices of the debtor do not update the credit squeeze amount.
			if(invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() == true) updateCreditSqueezeAmount = false;
		    // Only when the header gains an adjustment reason for the first time (none stored
		    // before, one set now) are the per-line adjustments cleared and the soil ticket route
		    // control reset for this invoice number.
		    if (previousAdjReasonID == 0 && invoiceHeader.getAdjustmentReason() != null )
		    {
		    	pdInvoiceLine.removeAllInvoiceLineAdjustments(trans, invoiceHeader.getID());
		    	pdSoilTicket.updateRouteControl(trans, invoiceHeader.getInvoiceNumber(), null, null);
		    }
		    
		    // Header without a line list: the header is stored but the method returns before the
		    // commit, so the transaction is released without being committed.
		    if (((InvoiceHeader)obj).getInvoiceLines() == null)	return;
		    
		    InvoiceHeader invoiceHdr = (InvoiceHeader)obj;
		    InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
		    invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
		    boolean autoRecalculate = isAutoRecalculate();
		    Iterator itInvLines = ((InvoiceHeader)obj).getInvoiceLines().iterator();
		    
		    // Lines are only created or stored while the header has no adjustment reason; with one
		    // set, the loop is skipped and only the header amounts are updated.
		    if (((InvoiceHeader)obj).getAdjustmentReason() == null)
			    while(itInvLines.hasNext())
		    {
		    	InvoiceLine invLine = (InvoiceLine)itInvLines.next();
		    	InvoiceLine newInvoiceLine = null;
		    
		    	// new lines, or updated lines that were never stored (negative ID), are added
		    	if (invLine.getDbFlag() == 'I' || 
		    		(invLine.getDbFlag() == 'U' && invLine.getID() < 0))
		    		{
		    			// Without automatic recalculation the line goes through manual maintenance
		    			// so dependent amounts are computed now; with it, the line is only
		    			// numbered and inserted, and recalculation is left to the setting.
		    			if (autoRecalculate == false)
		    			{ 
		    				if (invLine instanceof InvoiceLineProduct)
		    					invoiceManualMaintenance.addManualInvoiceLineProduct(trans, (InvoiceLineProduct)invLine, false, false);
		    				if (invLine instanceof InvoiceLineVarious)
		    					invoiceManualMaintenance.addManualInvoiceLineVarious(trans, (InvoiceLineVarious)invLine, false, false);
		    			}
		    			else 
		    			{
			    				int lineNumber = invoiceManualMaintenance.getNextLineNumber(trans, invoiceHdr.getID(), invLine.getInvoiceLineType().getType());
			    				invLine.setLineNumber(lineNumber);
			    				pdInvoiceLine.create(trans, invLine);
		    			}
		    		}
		    	else if (invLine.getDbFlag() == 'U')
		    		pdInvoiceLine.store(trans, invLine);
		    }
		    pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, obj, true, false, false, updateCreditSqueezeAmount);
            
		    trans.commit();
		}catch(Exception e)
		{
			if (trans!=null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
    
    
    @Override
    public InvoiceHeader getVirtualInvoiceHeader(InvoiceLine changedInvoiceLine, boolean newLine) throws ServerArchipelException 
    {
	    Transaction trans = null; 
	    try
	    {
	    	trans = TransactionManager.getInstance().getTransaction(getSession());
	        
	        InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
	        invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
	        if (((InvoiceHeader)changedInvoiceLine.getInvoiceHeader()).getCustomer().getStates() != null)
	        	invoiceManualMaintenance.loadStatesTaxGroup(trans, ((InvoiceHeader)changedInvoiceLine.getInvoiceHeader()).getCustomer().getStates());
	        return invoiceManualMaintenance.getVirtualInvoiceHeader(trans, changedInvoiceLine, newLine);
	    }
	    finally
	    {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
    }
    
    public InvoiceHeader getVirtualInvoiceHeaderAddedInvoiceLine(ArrayList<InvoiceLine> changedInvoiceLines, boolean newLine) throws ServerArchipelException 
    {
	    Transaction trans = null;
	    InvoiceHeader ih = null;
	    try
	    {
	    	trans = TransactionManager.getInstance().getTransaction(getSession());

	        InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
	        invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
	        boolean newObjAdded = false;
	        
	        for(InvoiceLine changedInvoiceLine : changedInvoiceLines)
	        {
	        	// From the second line on, each line is attached to the header built for the
	        	// previous one, so the virtual amounts accumulate across all lines instead of
	        	// starting over per line.
	        	if(ih != null)
	        		changedInvoiceLine.setInvoiceHeader(ih);
	        	
	        	if (((InvoiceHeader)changedInvoiceLine.getInvoiceHeader()).getCustomer().getStates() != null)
	        		invoiceManualMaintenance.loadStatesTaxGroup(trans, ((InvoiceHeader)changedInvoiceLine.getInvoiceHeader()).getCustomer().getStates());
	        	
	        	ih = invoiceManualMaintenance.getVirtualInvoiceHeader(trans, changedInvoiceLine, newLine);
	        	
	        	if(!newObjAdded)
	        	{
	        		// The first changed line is inserted at index 0 of the first virtual header,
	        		// so later iterations, which attach their lines to that same header, compute
	        		// totals with it present; it is taken out again once all lines are processed.
	        		ih.getInvoiceLines().add(0, changedInvoiceLine);
	        		newObjAdded = true;
	        	}
	        }
	        
	        // Removes the line inserted at index 0 above, so the returned header holds only the
	        // lines produced by the virtual calculation. With an empty list nothing was inserted,
	        // nothing is removed and null is returned.
	        if(newObjAdded)
	        	ih.getInvoiceLines().remove(0);
	        
	        return ih;
	    }
	    finally
	    {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
    }

    @Override
    public PersistentObject getInvoiceLine(long id) throws ServerArchipelException
    {
    	Transaction trans = null;
    	
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		
    		return billingService.getInvoiceLine(trans, id);
    	}
    	finally
    	{
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
    } 
    
    public PersistentObject getInvoiceLineForLossCharge(long wiID) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		
    		long invId = pdInvoiceLine.getInvoiceLineForLossCharge(trans, wiID);
    		
    		// A positive result is an invoice line ID to load. 0 means no line and returns null.
    		// -1 yields a placeholder product line with ID -1. Any other negative value also
    		// returns null.
    		if(invId > 0) return billingService.getInvoiceLine(trans, invId);
    		else if(invId == 0) return null;
    		else if(invId == -1) return new InvoiceLineProduct(-1);
    		return null;
    	}
    	finally
    	{
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }    
    
    @Override
    public PersistentObject getInvoiceLineExcessAmount(long id) throws ServerArchipelException
    {
    	Transaction trans=null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		InvoiceLine obj = new InvoiceLineExcessAmount(id);
    		pdInvoiceLine.load(trans, obj);
    		return obj;
    	}catch(Exception ex)
    	{
    		ExceptionHandlerServer.handleWithLogOnly(ex, "");
    		return null;
    	}
    	finally
    	{
    		// An ID with no matching row is logged only and null is returned.
    		if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }
        
    @Override
	public void updateInvoiceLine(PersistentObject obj) throws ServerArchipelException 
	{
		// Always throws; callers must use the other update paths.
		throw new ServerArchipelException("This method is obsolete! updateInvoiceLine in BillingMgr", "This method is obsolete! updateInvoiceLine in BillingMgr");
	}
	
    public void deleteInvoiceLineWithUpdatingAmounts(InvoiceLine invoiceLine, boolean updateMinInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException 
	{
		Transaction trans=null;
		try
		{
		    trans = TransactionManager.getInstance().getTransaction(getSession());
		    InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
		    InvoiceHeader invoiceHeader=(InvoiceHeader)invoiceLine.getInvoiceHeader();
		    invoiceManualMaintenance.refreshDBInfoForManualIH(trans, ((InvoiceHeader)invoiceHeader).getCustomer().getID());
		    if (((InvoiceHeader)invoiceHeader).getCustomer().getStates() != null)
		    	invoiceManualMaintenance.loadStatesTaxGroup(trans, ((InvoiceHeader)invoiceHeader).getCustomer().getStates());
		    
		    boolean isPWBClientInvoice = invoiceHeader.getInvoiceHeaderClient() != null;
		    
		    // The cost center is read from the database before the line is removed below, because
		    // after remove() it can no longer be read. It is only fetched when settlement is not
		    // active.
		    if(!invoiceManualMaintenance.isSettlementActive())
		    	invoiceLine.setCostCenter(pdInvoiceLine.getCostCenter(trans, invoiceLine.getID()));
		    
		    pdInvoiceLine.remove(trans, invoiceLine.getID());		    
		    
			boolean updateCreditSqueezeAmount = true;
			
			// Client invoices always update the credit squeeze amount. Other invoices update it
			// unless the debtor uses consolidated invoices and this invoice is added to the
			// consolidated invoice.
			if(!isPWBClientInvoice)
				updateCreditSqueezeAmount = updateCreditSqueezeAmount && ( !((InvoiceHeader)invoiceHeader).getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() 
					|| ((InvoiceHeader)invoiceHeader).isAddtoConsolidatedInv() == false );
			
			// Tax lines are only recalculated when the credit squeeze amount is updated, the
			// invoice was not converted from legacy and the plant defines a tax invoice line type.
			boolean updateTaxLines = updateCreditSqueezeAmount && !((InvoiceHeader)invoiceHeader).isConvertedFromLegacy() && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant(trans);		    
		    
		    // zero the removed line's amounts before the dependent lines are recalculated
		    invoiceLine.setAmount(0.0);
			invoiceLine.setAdjustmentAmount(0.0);
			invoiceLine.setAdjustmentReason(null);
		    
		    // Fails with RecordChangedException if the header was changed by someone else since it
		    // was read; handled below with a user message.
		    pdInvoiceHeader.checkTimestamp(trans, (InvoiceHeader)invoiceHeader);
		    
		    if (!isPWBClientInvoice && updateSpecialCharges && invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant(trans))
		    {		    	
	        	((InvoiceHeader)invoiceHeader).getCustomer().setAllSpecialCharges( pdCustomerSpecialCharge.loadAll(trans, ((InvoiceHeader)invoiceHeader).getCustomer().getID()) );
	        	invoiceLine.setAllSpecialCharges( invoiceManualMaintenance.getSpecialChargeCollection(trans, invoiceLine) );
	        	
	        	// Loads active price lists of type 10 valid at the invoice end date; they are
	        	// shared by the three special charge updates below.
	        	ArrayList specialChargePriceLists = getPdPrices().getAllActivePriceLists(trans, ((InvoiceHeader)invoiceHeader).getCustomer(),
	        			10,((InvoiceHeader)invoiceHeader).getEndDate(),true);
	        	
	        	invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, invoiceLine, true, updateTaxLines, specialChargePriceLists);
	        	
	        	// check if there are SpecialCharge Invoice Line(s) applied to the Special charge invoice line that is being deleted
	        	invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans,invoiceHeader,true,updateTaxLines,specialChargePriceLists);
	        	// Invoice Amount dependent special charges
	        	invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(trans,invoiceHeader, true, updateTaxLines,specialChargePriceLists);
		    }

		    // Line type 17 is skipped for the minimum invoice amount update; any other removed
		    // line can change the minimum invoice amount line.
		    if ( updateMinInvoiceAmount && invoiceLine.getInvoiceLineType().getType() != 17  &&
		    	 invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant(trans) )
		    {
		    	//update the MIN INV AMOUNT line first 
		    	invoiceManualMaintenance.updateMinimumInvoiceAmountLines(trans, ((InvoiceHeader)invoiceHeader), true, updateTaxLines); 
		    }
		    
		    // tax lines are not updated for client invoices
		    if(!isPWBClientInvoice)
		    	if (updateTaxLines && invoiceLine.getInvoiceLineType().getType() != 18 && invoiceLine.getTaxGroup()!= null)
		    	{
		    		CostCenter oldCostCenter=null;
		    		// For line type 15 the line's own cost center is passed on, so the tax lines
		    		// for the old cost center are adjusted; the cast assumes type 15 lines are
		    		// InvoiceLineVarious.
		    		if (invoiceLine.getInvoiceLineType().getType()==15 && ((InvoiceLineVarious)invoiceLine).getCostCenter()!=null)
		    			oldCostCenter=((InvoiceLineVarious)invoiceLine).getCostCenter();
		    		invoiceManualMaintenance.updateTaxGroupLines(trans,invoiceLine,true,!((InvoiceHeader)invoiceHeader).isConvertedFromLegacy(),oldCostCenter);
		    	}		    
		    
			// Header totals are updated last, after special charge, minimum amount and tax lines
			// have been changed, so they include every dependent line.
			pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, invoiceLine.getInvoiceHeader(), true, true, true, updateCreditSqueezeAmount );

		    trans.commit();
		}catch(RecordChangedException c)
		{
			// Rethrown with a localized "invoice changed" message and without rolling back here,
			// since the transaction is only released in finally; any other ServerArchipelException
			// rolls back before it propagates.
			throw new RecordChangedException(
					c.getPOUpdateInfo(), 
					getResourceBundle().getString("msgInvoiceChanged"));
		}catch(ServerArchipelException e)
		{
			if(trans != null) trans.rollback();
			throw e;
		}finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}    
}
