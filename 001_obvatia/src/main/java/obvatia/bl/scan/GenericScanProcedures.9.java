package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SortingColor;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDWearerInventoryCredit;
import obvatia.dal.scan.IPDBatchJob;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDCustomerProcessList;
import obvatia.dal.scan.IPDCustomerProcessListDetail;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.util.Iterator;
import java.util.List;

public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures
{
	protected ABSResourceBundle res;
	protected BillingService billingService;
	protected IPDUniqueItem pdUniqueItem;
	protected IPDUniqueItemRoute pdUniqueItemRoute;
	protected IPDScan pdScan;
	protected IPDRoute pdRoute;
	protected IPDRouteControl pdRouteControl;
	protected IPDDeliveryScan pdDeliveryScan;
	protected IPDDeliveryPoint pdDeliveryPoint;
	protected IPDWearerInventoryCredit pdWearerInventoryCredit;
	protected IPDBatchJob pdBatchJob;
	protected IPDBatchJobContent pdBatchJobContent;
	protected IPDCustomerProcessList pdCustomerProcessList;
	protected IPDCustomerProcessListDetail pdCustomerProcessListDetail;
	protected Session session;
	protected PlantProcess plantProcess;
	protected long plantDepID;

	private void initializerEmbroideryLettering(UniqueItemEmblem uie, EmblemTemplateLine etl) {
		// Lettering is copied only when the template line has it enabled; otherwise uie is left
		// untouched.
		if (uie != null && etl != null && etl.isEmbroideryLettering()) {
			uie.setEmbroideryLettering(etl.isEmbroideryLettering());
			uie.setEmbroideryLetteringLine1(etl.getEmbroideryLetteringLine1());
			uie.setEmbroideryLetteringLine2(etl.getEmbroideryLetteringLine2());
			uie.setEmbroideryLetteringLine3(etl.getEmbroideryLetteringLine3());
		}
	}

	public boolean isFirstIssuePerEmployment(Transaction trans,
			long wearerEmploymentID) throws ServerArchipelException {
		try{
		long issueID=HelperService.getIDByCode(trans,
				"ISSUEHISTORY",
				"WEAREREMPLOYMENT_LINK_ID",
				"ISSUEHISTORY_ID",
				Long.valueOf(wearerEmploymentID));
			// A non-positive ID means the employment has no issue history yet. A failed lookup is
			// also treated as a first issue.
			if(issueID<=0){
				return true;			
			}else{
				return false;
			}			
		}catch(ServerArchipelException ex){
			return true;
		}
	}

	protected double getInscanMaxBatchWeight() throws ServerArchipelException
	{
		try
		{
			// The plant process's plant is used when one is set, otherwise the session's business
			// unit plant. On any failure the error is reported and 0 is returned.
			return AppServer.getInstance().getFloatSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant() , "INSCANMAXBATCHWEIGHT").floatValue();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex,
					res.getString("Scanning"),	res.getString("Error_getting1") + " " + "INSCANMAXBATCHWEIGHT" + " " + res.getString("systemsetting_"),
					false,true,session,null);
			return 0.0;
		}
	}

	public void setScanMode(int scanMode, String batchnumber,PersistentObject po) throws ServerArchipelException {
		this.scanMode=scanMode;
		this.batchnumber=batchnumber;
		// Any other object leaves the current garment batch unchanged.
		if(po!=null && po instanceof GarmentBatch){
			this.currentGarmentBatch=(GarmentBatch)po;
		}
	}
	
	public GarmentBatch getCurrentGarmentBatch() {
		return currentGarmentBatch;
	}

	/**
	 * Numeric keys are left-padded to 24 characters so string order matches number order. The
	 * locker key is delivery point code, bank and locker, each right-padded to 6 with spaces; for
	 * example "A1", "B", "12" give "A1    B     12    ". Setting 0 or any unlisted value yields
	 * null.
	 */
	public String getSortStringForUI(UniqueItemNonPool uinp) throws ScanException	{
		Transaction trans = null;
		
		// sort key depends on the customer's garment batch sorting setting
		switch (uinp.getCustomer().getGarmentBatchSorting()) {
			case 0:
				return null;
			case 1:
				return ABSUtil.LeftPad(Long.toString(uinp.getWearerEmployment().getDistributionPoint().getDepartment().getNumber()), 24);
			case 2:
				return uinp.getWearerEmployment().getDeliveryPoint().getCode();
			case 3:
				// Locker sorting cannot work without a locker, so the scan is rejected.
				if (uinp.getWearerEmployment().getLocker() == null) {
					throw new ScanException(res.getString("errorScanCannotBeProcessed_SortingCriteriaNotValid"));
				} else {
					if (uinp.getWearerEmployment().getLocker().getDeliveryPoint() != null) {
						try {
							trans = TransactionManager.getInstance().getTransaction(session);
							// The delivery point is loaded before its code is read. A load failure
							// is only logged, and the code is read anyway.
							pdDeliveryPoint.loadInfo(trans, uinp.getWearerEmployment().getLocker().getDeliveryPoint());
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						} finally {	
							if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
				}
			}

					return ABSUtil.RightPad(uinp.getWearerEmployment().getLocker().getDeliveryPoint() != null ? uinp.getWearerEmployment().getLocker().getDeliveryPoint().getCode() :"" , 6, ' ') +
					ABSUtil.RightPad(uinp.getWearerEmployment().getLocker().getBank(), 6, ' ') +
					ABSUtil.RightPad(uinp.getWearerEmployment().getLocker().getLocker(), 6, ' ');
				}
			case 4:
				return ABSUtil.LeftPad(Long.toString(uinp.getWearerEmployment().getWearer().getWearerNumber()), 24);
			case 5:
				return ABSUtil.RightPad(uinp.getProduct().getCode(), 12, ' ') + ABSUtil.RightPad(uinp.getSizeDefinition().getCode(), 12, ' ');
			case 6:
				return uinp.getProduct().getCode();
			case 7:
				return uinp.getSizeDefinition().getCode();
		}

		return null;
	}

	private String getSortStringFromDB(Transaction trans,long custID,long uiID,long rsID) throws ServerArchipelException
	{
		return pdScan.getSortStringFromDB(trans,custID, uiID, rsID,hasSortingSupport);
	}

	public String determineSortString(Transaction trans, Customer customer, UniqueItem uniqueItem, RouteStop rs) throws ServerArchipelException
	{
		return getSortStringFromDB(trans, customer.getID(), uniqueItem.getID(),rs.getID());
	}

	protected void writeToLog(OutputStreamWriter log, String text) throws IOException	{
		// Each entry ends with CR LF and is flushed at once.
		log.write(text + "\r\n");
		log.flush();
	}
	
	public int getWeeksLossGracePeriod() throws ServerArchipelException	{
		try	{
			// The plant is chosen the same way as for the batch weight, and 0 is returned on
			// failure.
			return AppServer.getInstance().getIntSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "WEEKSLOSSGRACEPERIOD");
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex,
					res.getString("Scanning"),	res.getString("Error_getting1") + " " + "WEEKSLOSSGRACEPERIOD" + " " + res.getString("systemsetting_"),
					false,true,session,null);
			
			return 0;
		}
	}	
	
	protected long createUpdateWearerInventoryCredit(Transaction trans,UniqueItem ui,WearerInventory wi,boolean freeExtraItem,int qty,int freeItems) throws ServerArchipelException {
		double amount = 0.0;
		InvoiceLineProduct invLine=new InvoiceLineProduct(0);
		// For a free extra item no invoice line is looked up and the amount stays 0.
		if (!freeExtraItem) {
			double invAmount = 0;
				// The item's own loss-charge line takes precedence. The wearer inventory's line is
				// consulted only when the item has none or its line could not be loaded.
				if(ui!=null && ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine()!=null && ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine().getID()!=0L){
					invLine = ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
					if(invLine.getID()>0){
						try{
						   invLine = (InvoiceLineProduct)billingService.getInvoiceLine(trans,invLine.getID());
						}catch(Exception ex){
							ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
							// A load failure resets the ID to 0, so the wearer-inventory fallback
							// below still gets a chance.
							invLine.setID(0);
						}
					 }
				}	
				if(invLine.getID()==0 &&  wi.getLossChargeInvoiceLine()!=null && wi.getLossChargeInvoiceLine().getID()!=0L){
					invLine=wi.getLossChargeInvoiceLine();
					try{
					   invLine = (InvoiceLineProduct)billingService.getInvoiceLine(trans,invLine.getID());
					}catch(Exception ex){
						ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
						invLine.setID(0);
					}
				}
				if(invLine.getID()>0){
					if (invLine.getAdjustmentReason() != null) {
						invAmount = invLine.getAdjustmentAmount();
					} else {
						invAmount = invLine.getAmount();
					}
					// The charge is price × chargeable quantity ÷ price factor, with free items
					// not charged. For example, price 12.0, qty 3, freeItems 1 and factor 1 give
					// 24.0, while qty 3 with freeItems 3 gives 0.
					amount = invLine.getPrice()*(qty-freeItems)/invLine.getPriceFactor();
				}
		}
		WearerInventoryCredit wic = null;
		// An existing credit is looked up only for a positive loss-charge line. It matches on
		// wearer inventory, today's date and that line, and quantity and amount are added to it
		// rather than creating a second credit.
		if(invLine.getID()>0){
			wic = pdWearerInventoryCredit.getWearerInventoryCredit(trans,wi.getID(), new Date(System.currentTimeMillis()),invLine.getID());
		}
		if (wic != null) {
			wic.setQuantity(wic.getQuantity() + qty);
			wic.setAmount(wic.getAmount() + amount);
			pdWearerInventoryCredit.store(trans,wic);
		} else {
			wic = new WearerInventoryCredit();
			wic.setWearerInventoryID(wi.getID());
			wic.setQuantity(qty);
			wic.setAmount(amount);
			wic.setReturnDate(new Date(System.currentTimeMillis()));
			wic.setInvoiceHeader(null);
			if(invLine.getID()>0){
			    wic.setLossChargeInvoiceLine(invLine);
			}else{
				wic.setLossChargeInvoiceLine(null);
			}
			pdWearerInventoryCredit.create(trans,wic);
		}	
		return wic.getID();			
	}
	
	
	String	batchnumber;

	List<SortingColor>sortingColors;
	List<SortingColor>usedSortingColors;
	SortingColor lastSortingColor;

	long savPlantDepID;
	
	int scanMode;
	boolean hasSortingSupport;
	GarmentBatch currentGarmentBatch;


	/**
	 * Colours are tried in list order. Each candidate is added to usedSortingColors before the
	 * workstation check, so a colour rejected by existsColorPerWorkstation, or one whose check
	 * throws, stays marked as used. The result is null when there are no colours or none is free,
	 * and po must be a CustomerProcessList.
	 */
	protected SortingColor getFirstFreeSortingColor(Transaction trans,PersistentObject po,boolean bCreateOrStore) {
		if (sortingColors == null) return null;
		Iterator it = sortingColors.iterator();
		while (it.hasNext()) {
			SortingColor sc = (SortingColor)it.next();
			if(!usedSortingColors.contains(sc)) {
					usedSortingColors.add(sc);
				// An exception here is swallowed and the next colour is tried.
				try{
					((CustomerProcessList)po).setSortingcolor(sc);
					if(pdCustomerProcessList.existsColorPerWorkstation(trans,po,bCreateOrStore)) continue;
					return sc;
				}catch(Exception e){}
			}
		}
		return null;
	}

	public SortingColor getLastSortingColor(Department dep) {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			CustomerProcessList cpl = pdCustomerProcessList.getCustomerProcessList(trans,dep.getID());

			if(cpl!=null)	{ 
				lastSortingColor = cpl.getSortingcolor();
				if(lastSortingColor!=null) {
					// The stored colour is replaced by the matching instance from sortingColors.
					// If it is not in that list it becomes null, and the first used colour is
					// taken instead.
					int index = sortingColors.indexOf(cpl.getSortingcolor());
		      if (index >= 0) lastSortingColor = sortingColors.get(index);
		      else lastSortingColor = null;
	      }
			}

      
      if(lastSortingColor==null && usedSortingColors!=null && usedSortingColors.size()>0) {
      	lastSortingColor= usedSortingColors.get(0);     	
      }      
      return lastSortingColor;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error initializing scan procedures !");
		} 
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	public SortingColor getLastSortingColor() {
		if(lastSortingColor==null && usedSortingColors!=null && usedSortingColors.size()>0) {
      	lastSortingColor= usedSortingColors.get(0);     	
      }      
		return lastSortingColor;
	}

	public void releaseColor(SortingColor color) {
		if(color != null)
		{
			usedSortingColors.remove(color);
		}
	}

	/**
	 * Zero or a negative ID falls back to savPlantDepID.
	 */
	public void setPlantDepartmentID(long pdID) {
		plantDepID = pdID;
		if (pdID <= 0) plantDepID = savPlantDepID;
	}

	public void removeUsedColor(SortingColor color) throws ServerArchipelException
	{
		if(color != null && usedSortingColors != null)
		{
			usedSortingColors.remove(color);
		}
	}

	public void createBatchJobContentAndCpl(Transaction trans,Department dep,Date date) throws ServerArchipelException {
		createBatchJobContentAndCpl(trans,dep,date,null,false,-1,null);
	}

	public void createBatchJobContentAndCpl(Transaction trans,Department dep,Date date,UniqueItem uniqueItem,boolean updatePlannedDeliveryDate,int scanType,DeliveryScan deliveryScan) throws ServerArchipelException {
		boolean reactivate = false;
		BatchJobContent bjc = null;

		synchronizeSortingColorsForBatchJob(trans);

		if (session.getCurrentBatchJob() != null) {
			pdBatchJob.loadInfo(trans,session.getCurrentBatchJob());
			// A batch job in status 3 refuses new content, and the exception is thrown before
			// anything is written.
			if (session.getCurrentBatchJob().getStatus() == 3) {
				throw new ServerArchipelException(res.getString("msgErrBatchClosed1"),res.getString("msgErrBatchClosed2"));
			}
		}
		// An ID of 0 means the department has no batch job content yet. The new content starts in
		// status 2, and its ID is kept on the department because the process-list detail below is
		// built from it.
		if(dep.getBatchJobContentID()==0) {
			bjc = new BatchJobContent();
			bjc.setBatchJob(session.getCurrentBatchJob());
			bjc.setDepartment(dep);
			bjc.setBulk(false);
			bjc.setPlannedDeliveryDate(date);
			bjc.setStatus(2);
			dep.setBatchJobContentID(pdBatchJobContent.create(trans,bjc));
		} else {
			bjc = new BatchJobContent(dep.getBatchJobContentID());
			pdBatchJobContent.loadInfo(trans,bjc);
			if(updatePlannedDeliveryDate) bjc.setPlannedDeliveryDate(date);
			// Content in status 3 or 4 is set back to 2. The reactivate flag then forces a fresh
			// sorting colour for the existing process list.
			if (bjc.getStatus() == 3 || bjc.getStatus() == 4) {
				reactivate = true;
			}
			if (bjc.getStatus() != 2) {
				bjc.setStatus(2);
				pdBatchJobContent.store(trans,bjc);
			}
		}

		if (uniqueItem != null) {
			try {
				uniqueItem.setPlannedDeliveryDate(bjc.getPlannedDeliveryDate());
				
				Route route;
                // For scan type 22 on a non-pool item, the last out date, last out route and the
                // delivery scan's route control are derived from the planned date's day of week
                // and the wearer's customer.
                if (scanType == 22 && uniqueItem  instanceof UniqueItemNonPool) {
                    Date plannedDate = bjc.getPlannedDeliveryDate();
                    int driveDay = ABSUtil.getABSDayOfWeek(plannedDate);
                    if (uniqueItem.getUniqueItemRoute() != null) {
                        uniqueItem.getUniqueItemRoute().setLastOutDate(plannedDate);
                    }
                    if ((((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null)
                        && (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer() != null)
                        && (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer() != null)) {
                        long custId = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getID();
                        route = pdRoute.getRouteIDForOutscanSortBatch(trans, driveDay, custId, plannedDate);
                        if (route != null && uniqueItem.getUniqueItemRoute() != null) {
                            uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
                        }
                        RouteControl routeControl = pdRouteControl.getRouteControlForOutscanSortBatch(trans, plannedDate, custId);
                        if (routeControl != null && deliveryScan != null) {
                            deliveryScan.setRouteControl(routeControl);
                        }
                        pdDeliveryScan.store(trans, deliveryScan);
                    }
                    

                }
                // Planned out route and date are set from the customer's route only when no plant
                // process is set.
                boolean scanByRoute = plantProcess == null ? isScanByRoute() : false ;
                
				if (scanByRoute) {
					route =	pdRoute.getRouteByCustomerAndDeliveryDate(trans,uniqueItem.getCustomer().getID(),uniqueItem.getPlannedDeliveryDate());
					if (uniqueItem.getUniqueItemRoute() != null || !pdUniqueItemRoute.existsUniqueItemRouteForUI(trans, uniqueItem.getUniqueItemRoute().getID())) {
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(route);
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getPlannedDeliveryDate());
						pdUniqueItemRoute.store(trans,uniqueItem.getUniqueItemRoute());
					}
				}
				pdUniqueItem.storeInfo(trans,uniqueItem);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		// A new process list gets this workstation, the first free sorting colour and a detail
		// pointing at the department's batch job content. An existing list gets a detail only when
		// none exists yet for this content.
		CustomerProcessList cpl = pdCustomerProcessList.getCustomerProcessList(trans,dep.getID());


		if (cpl == null) {
			cpl = new CustomerProcessList();
			cpl.setWorkstation(session.getWorkstation());
			synchronizeSortingColorsForBatchJob(trans);
			cpl.setSortingcolor(getFirstFreeSortingColor(trans, cpl,true));
			cpl.setID(pdCustomerProcessList.create(trans,cpl));
			CustomerProcessListDetail cpld = new CustomerProcessListDetail();
			cpld.setCustomerProcessList(cpl);
			cpld.setBatchJobContent(new BatchJobContent(dep.getBatchJobContentID()));
			pdCustomerProcessListDetail.create(trans,cpld);
		} else {
			CustomerProcessListDetail cpld = pdCustomerProcessListDetail.getCustomerProcessListDetail(trans,cpl.getID(),bjc.getID());
			if (cpld == null) {
				cpld = new CustomerProcessListDetail();
				cpld.setCustomerProcessList(cpl);
				cpld.setBatchJobContent(new BatchJobContent(dep.getBatchJobContentID()));
				pdCustomerProcessListDetail.create(trans,cpld);
			}
			if (reactivate || cpl.getSortingcolor() == null) {
				synchronizeSortingColorsForBatchJob(trans);
				cpl.setSortingcolor(getFirstFreeSortingColor(trans, cpl,false));
				pdCustomerProcessList.store(trans,cpl);
			}
		}
		// lastSortingColor is set to the instance held in sortingColors, or to null when the
		// list's colour is not among them.
		int index = sortingColors.indexOf(cpl.getSortingcolor());
    if (index >= 0) lastSortingColor = sortingColors.get(index);
    else lastSortingColor = null;
    
    // The first content moves a batch job from status 1 to 2. A failure to store this is only
    // logged.
    if (session.getCurrentBatchJob().getStatus() == 1) {
      try {
        session.getCurrentBatchJob().setStatus(2);
        pdBatchJob.store(trans,session.getCurrentBatchJob());
      } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      }
    }

	}

	public void createOptimaHistory(Transaction trans, Product product, double quantity, boolean increase) throws ServerArchipelException	{
		createOptimaHistory(trans, product, quantity, increase, null);
	}

		
}
