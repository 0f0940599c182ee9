package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Repair scan processing on top of the shared scan helpers; one call handles one unique item
 * inside the caller's transaction.
 */
public class ScanProcesses extends ScanProceduresHelper {

	/**
	 * Processes a repair scan: stores the repair history, updates the unique item's route, stay and flags,
	 * and creates the scan record.
	 */
	public void processRepairScan(Transaction trans,
								  long uiID,
								  ArrayList scanFlags,
								  ArrayList repairs,
								  boolean accept,
								  boolean fromOutscanSortBatch,
								  boolean createScan)
			throws ServerArchipelException, ScanException {

		// A null item is only rejected here when the session was reconnected; otherwise later
		// dereferences assume the item is present.
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

		if (currentUniqueItem == null && session.isReconnected()){
			throw new ScanException(res.getString("msgReconnectedTo") + " "
											+ AppServer.getInstance().getHostName()+":"+AppServer.getInstance().getPortNumber() + "."
											+ " " + res.getString("msgScanAgain"));
		}


		//this is needed for setting last scan date
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		boolean scanByRoute = isScanByRoute();
		int deliveryDetermination = getDeliveryDetermination();
		Date currentDate = new Date(System.currentTimeMillis());
		long repairStayID = 0;
		boolean hasVariableServices = false;
		// A failure while checking the module is passed to the handler and leaves
		// hasVariableServices false, so repairs are then always treated as new rows.
		try {
			hasVariableServices = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

	  	//handle new repairs
		{
			if (repairs != null) {

				Iterator it = repairs.iterator();
				RepairHistory rh = null;
				Customer cust = null;
				boolean insertOne = false;
				int repHistoryStatus = 0;
				long id = 0;

				while (it.hasNext()) {
					rh = (RepairHistory) it.next();
					id = 0;
					try {
						String[] fieldNames = {"REPAIRTYPE_ID",
											   "UNIQUEITEM_LINK_ID",
											   "BUSINESSUNIT_ID",
											   "TRUNC(REPAIRDATE)",
											   "INVOICEHEADER_ID"};

						// Matches an existing repair history row of the same type, item and
						// business unit on today's truncated date that is not yet invoiced;
						// getIDByCode returns 0 when none matches.
						Object[] values = {rh.getRepairType().getID(),
										   currentUniqueItem.getID(),
										   currentUniqueItem.getBusinessUnit().getID(),
										   ABSUtil.getTruncSysdate(),
										   null};

						// A ServerArchipelException from the lookup or load is swallowed below, so
						// the repair falls through to the insert path if its ID is still -1.
						id = HelperService.getIDByCode(trans, "REPAIRHISTORY", "REPAIRHISTORY_ID", 5, fieldNames, values);

						if (id != 0 && hasVariableServices)
						{
							// Outscan sort batches add this scan to the existing row: the entered
							// minutes are added to the stored minutes and the quantity goes up by
							// exactly one. Example: 70 stored plus 40 entered becomes 110, then
							// capped to 99.
							if(fromOutscanSortBatch)
							{
								rh.setID(id);
								int minutes = rh.getMinutes();

								// loadInfo overwrites the minutes and quantity on rh, which is why
								// the entered values are saved first.
								pdRepairHistory.loadInfo(trans, rh);

								rh.setMinutes(rh.getMinutes() + minutes);
								if(rh.getMinutes() > 99)
								{
									rh.setMinutes(99);
								}
								rh.setQuantity(rh.getQuantity() + 1);

								rh.setDbFlag('U');
							}
							else
							{
								// Outside a sort batch only repairs not yet bound to a row (ID -1)
								// are merged, adding both the entered minutes and quantity without
								// the 99 cap.
								if (rh.getID() == -1)
								{
									rh.setID(id);
									int minutes = rh.getMinutes();
									int quantity = rh.getQuantity();
									pdRepairHistory.loadInfo(trans, rh);
									rh.setMinutes(rh.getMinutes() + minutes);
									rh.setQuantity(rh.getQuantity() + quantity);

									rh.setDbFlag('U');
								}
							}
						}
					} catch (ServerArchipelException e) {
					}

					// Repairs still at ID -1 after the merge step become inserts; repairs with a
					// real ID keep their incoming DB flag.
					if (rh.getID() == -1) {
						rh.setDbFlag('I');
						rh.setBusinessUnit(currentUniqueItem.getBusinessUnit());

						if(currentUniqueItem instanceof UniqueItemPool)
						{
							rh.setUniqueItem(new UniqueItemPool(currentUniqueItem.getID()));
						}
						else
						{
							rh.setUniqueItem(new UniqueItemNonPool(currentUniqueItem.getID()));
						}

						if (currentUniqueItem.getCustomer() != null) {
							rh.setCustomer(new Customer(currentUniqueItem.getCustomer().getID()));

							// The customer is loaded once per call; every new repair in this scan
							// shares the same charge setting, chosen by whether the item is
							// customer owned.
							if (!(insertOne)) //we just need to get the repairs to charge once
							{
								cust = rh.getCustomer();
								pdCustomer.loadInfo(trans, cust);

								if (currentUniqueItem.isCustomerOwned())
								{
									repHistoryStatus = cust.getChargeRepairCog();
								}
								else
								{
									repHistoryStatus = cust.getChargeRepairs();
								}
								insertOne = true;
							}
						} else
							rh.setCustomer(null);

						boolean isDummyForPool = false;
						boolean hasWearerEmployment = false;
						if (currentUniqueItem instanceof UniqueItemNonPool) {
							UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) currentUniqueItem;
							//set the wearer for the repair
							if (uniqueItemNonPool.getWearerEmployment() != null){
								hasWearerEmployment = true;
								if(uniqueItemNonPool.getWearerEmployment().getWearer() != null){
									// A wearer marked as dummy for pool is not recorded; the
									// repair then falls back to the last wearer employment link
									// below.
									isDummyForPool = uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool();
								}
								if(!isDummyForPool){
									rh.setWearerEmployment(new WearerEmployment(uniqueItemNonPool.getWearerEmployment().getID()));
									rh.setDistributionPoint(new DistributionPoint(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
								}
							}
							if(isDummyForPool || !hasWearerEmployment){
								if(uniqueItemNonPool.getLastWearerEmploymentLink() != null){
									rh.setWearerEmployment(new WearerEmployment(uniqueItemNonPool.getLastWearerEmploymentLink().getID()));
									if (uniqueItemNonPool.getLastWearerEmploymentLink().getDistributionPoint() != null){
										rh.setDistributionPoint(new DistributionPoint(uniqueItemNonPool.getLastWearerEmploymentLink().getDistributionPoint().getID()));
									}else{
										rh.setDistributionPoint(null);
									}
								}else{
									rh.setWearerEmployment(null);
									rh.setDistributionPoint(null);
								}
							}
						} else
							rh.setWearerEmployment(null);

						// Pool flag is true for a dummy wearer or when no wearer employment could
						// be attached at all, which includes every pool item.
						if (!isDummyForPool)
							isDummyForPool = rh.getWearerEmployment() == null;

						rh.setPool(isDummyForPool);

						// For pool items the current distribution point wins, then the last linked
						// one, else none.
						if(currentUniqueItem instanceof UniqueItemPool)
						{
							UniqueItemPool uniqueItemPool = (UniqueItemPool) currentUniqueItem;
							if (uniqueItemPool.getDistributionPoint() != null){
								rh.setDistributionPoint(new DistributionPoint(uniqueItemPool.getDistributionPoint().getID()));
							}else if (uniqueItemPool.getLastDistributionPointLink() != null){
								rh.setDistributionPoint(new DistributionPoint(uniqueItemPool.getLastDistributionPointLink().getID()));
							}else{
								rh.setDistributionPoint(null);
							}
						}

						//store subObjects from the uniqueitem data
						rh.setProduct(new Product(currentUniqueItem.getProduct().getID()));
						rh.setSupplier(currentUniqueItem.getProduct().getSupplier());
						// A charge setting of 0 or 1 (also 0 when the item has no customer) gives
						// status 1; any higher value gives status 0.
						rh.setStatus(repHistoryStatus <= 1 ? 1 : 0);
						//if the quantity was not set then default to 1
						rh.setQuantity(rh.getQuantity());
						if(rh.getQuantity() == 0) rh.setQuantity(1);
					}
					rh.setCustomerOwned(currentUniqueItem.isCustomerOwned());
				}
			}
		}

		// set the completeness check confirm flag only if at least one
		// flag that is not included in the completeness check is confirmed
		boolean completeCheckConfirm = false;
		if (scanFlags != null && scanFlags.size() > 0)
		{
			Iterator it = scanFlags.iterator();
			while (it.hasNext())
			{
				ScanFlagVO sf = ScanFlagVO.extractVO(it.next());
				if (!sf.isIncludeInCompletnessCheck())
				{
					if( "Y".equals(sf.getFlagResponse()))
					{
						completeCheckConfirm = true;
					}
				}
			}
		}
		// Net repair count change: +1 per insert, -1 per deleted existing row. Starting from 0 a
		// delete yields -1, so one insert and one delete net to 0.
		int noRepairs = 0;

		//update statuses on the item
		if (accept)
		{
			// Repair rows and counters are only written when the scan is accepted; a rejected scan
			// still moves the item to the repair stay and records a scan.
			currentUniqueItem.setLastScanDate(timestamp);

			if (repairs != null && repairs.size() > 0)
			{
				Iterator it = repairs.iterator();
				RepairHistory rh = null;
				while (it.hasNext())
				{
					rh = (RepairHistory) it.next();
					if (rh.getDbFlag() == 'U')
					{
						pdRepairHistory.store(trans, rh);

					}
					else if (rh.getDbFlag() == 'I')
					{
						noRepairs++;
						//if the quantity was not set then default to 1
						if(rh.getQuantity() == 0) rh.setQuantity(1);
						pdRepairHistory.create(trans, rh);

					}
					else if (rh.getDbFlag() == 'D')
					{
						// Rows flagged 'D' that were never stored (ID not positive) are simply
						// skipped.
						if (rh.getID() > 0)//already existing in db
						{
							if (noRepairs == 0)
							{
								noRepairs = -1;
							} else
							{
								noRepairs--;
							}
							pdRepairHistory.remove(trans, rh.getID());
						}
					}
				}
			}

			//this is done for all types of products
			currentUniqueItem.setRepairsTotal(currentUniqueItem.getRepairsTotal()
											  + noRepairs); //repairs total
		}
		//set the stay to the repair stay
		repairStayID = AppServer.getInstance().getStayID(1, 32, session.getLocale());

		// The previous stay and change date are only overwritten on a real stay change, so
		// scanning an item already in repair keeps its original previous stay.
		if (currentUniqueItem.getStay().getID() != repairStayID)
		{
			currentUniqueItem.setPrevStay(currentUniqueItem.getStay()); //previous stay
			currentUniqueItem.setStayChangeDate(timestamp);
			currentUniqueItem.setStay(new Stay(repairStayID));
		}

		//create scan
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID(accept ? "3" : "0",
																			  session.getLocale());
		Scan scan = currentUniqueItem.makeScan(session.toUserSession(), transactionTypeID);
		scan.setIssueDate(new Date(timestamp.getTime()));
		scan.setDaysLate(0);
		scan.setReasonCode(null);


		if (accept && currentUniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool uinp = (UniqueItemNonPool) currentUniqueItem;
			uinp.setRepairsThisIssue(uinp.getRepairsThisIssue() + noRepairs);
		}

		if (accept)
		{

			//update next transaction date on the scanned item
			if(scanByRoute)
			{
					//create or store inscan point
					if(currentUniqueItem.getUniqueItemRoute() != null && currentUniqueItem.getUniqueItemRoute().getID() > 0){
						pdUniqueItemRoute.createOrStoreInscan(trans, currentUniqueItem.getUniqueItemRoute());
						Customer customer = null;
						long param_delpoint_id = -1;
						long param_department_id = -1;
						if(currentUniqueItem instanceof UniqueItemPool)
						{
							if( ((UniqueItemPool)currentUniqueItem).getDistributionPoint() != null)
							{
								//Customer is needed for getting the deliveryDate
								pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool)currentUniqueItem).getDistributionPoint());
								customer = ((UniqueItemPool)currentUniqueItem).getDistributionPoint().getDepartment().getCustomer();

								param_delpoint_id = ((UniqueItemPool)currentUniqueItem).getDistributionPoint().getDeliveryPoint().getID();
								param_department_id = ((UniqueItemPool)currentUniqueItem).getDistributionPoint().getDepartment().getID();

							}
							else if (((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink() != null)
							{
								long dipId = ((UniqueItemPool)currentUniqueItem).getLastDistributionPointLink().getID();
								DistributionPoint dip = new DistributionPoint(dipId);
								pdDistributionPoint.loadRelatedInfo(trans, dip);
								((UniqueItemPool)currentUniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
								((UniqueItemPool)currentUniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());

								DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
								dept.setDepartmentNumber(dip.getDepartment().getNumber());
								dept.setDescription(dip.getDepartment().getDescription());
								customer = dip.getDepartment().getCustomer();
								CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
								cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
								cust.setName(dip.getDepartment().getCustomer().getName());
								dept.setCustomerLink(cust);
								((UniqueItemPool)currentUniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);

								param_delpoint_id = dip.getDeliveryPoint().getID();
								param_department_id = dept.getID();
							} else if(((UniqueItemPool) currentUniqueItem).getRelatedCustomer() != null){
								customer = ((UniqueItemPool) currentUniqueItem).getRelatedCustomer();
								customer = pdCustomer.getCustomerMinimalInfo(trans, customer.getID());
								((UniqueItemPool)currentUniqueItem).setRelatedCustomer(customer);
							} else customer = null;

						} else if (currentUniqueItem instanceof UniqueItemNonPool){
							if(((UniqueItemNonPool) currentUniqueItem).getWearerEmployment() != null){
								pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) currentUniqueItem).getWearerEmployment());
							}
							customer = currentUniqueItem.getCustomer();
							// Assumes a non-pool item always has a wearer employment with a
							// distribution point; a missing one throws a NullPointerException
							// here.
							param_delpoint_id = ((UniqueItemNonPool) currentUniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID();
							param_department_id = currentUniqueItem.getDepartment().getID();
						}

						if(deliveryDetermination == 1)
						{
							// The plant is needed for the delivery date lookup, so the business
							// unit is loaded when it arrived without one.
							if(currentUniqueItem.getBusinessUnit().getPlant() == null) {
								pdBusinessUnit.load(trans, currentUniqueItem.getBusinessUnit());
							}
							long param_plant_id = currentUniqueItem.getBusinessUnit().getPlant().getID();
							long param_customer_id = (customer != null ? customer.getID() : -1);
							int param_typeofmerch = currentUniqueItem.getProduct().getTypeOfMerchandise();

							Date param_date = currentDate;

							ProductListPerCustomer plpc = null;
							//if currentUniqueItem is in orpack, using the orpack product/size/fm info
							UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, currentUniqueItem.getID(), true);
							// Items packed in an ORPack are priced and routed by the pack's
							// product, size and finishing method and by the processing business
							// unit of the product group.
							if(uniqueORPack != null){
								pdUniqueORPack.load(trans, uniqueORPack);//get size information
								BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, currentUniqueItem.getProduct().getID(), (customer != null ? customer.getID() : -1));
								pdBusinessUnit.loadInfoForPrintQueue(trans, bu);
								param_plant_id = bu.getPlant().getID();
								plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis())
											, currentUniqueItem.getCustomer().getID() //custid
											, uniqueORPack.getProduct().getID()
											, uniqueORPack.getSizeDefinition().getID()
											, uniqueORPack.getFinishingMethod().getID() );
							} else if(currentUniqueItem.getPoolItem() == 3){
								//static loose product
								plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis())
								 	, currentUniqueItem.getCustomer().getID() //custid
								 	, currentUniqueItem.getProduct().getID()
								 	, currentUniqueItem.getSizeDefinition().getID()
								 	, currentUniqueItem.getFinishingMethod().getID() );
							} else {
								plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, new Date(System.currentTimeMillis())
								 	, currentUniqueItem, -1, false, true);
							}

							// Without a product list entry for the customer no delivery date can
							// be determined, so the whole scan is refused.
							if(plpc == null) throw new ScanException(res.getString("msgNoPLPC"));
							long param_plpc_id = plpc.getID();
							long param_distributionpoint_id = -1;
							param_distributionpoint_id = currentUniqueItem.getDistributionPointID();
							String param_log = "N";//(Y/N) give log information for debugging

							//if there is no route assigned then a new deliverydate is to be retrieved!
							if (currentUniqueItem.getUniqueItemRoute() == null)
							{
								UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, param_plant_id
											, param_customer_id,  param_delpoint_id, param_department_id, param_typeofmerch
											, param_date, param_plpc_id, param_distributionpoint_id, param_log);
								if(currentUniqueItem instanceof UniqueItemPool) {
									currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
									currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
									currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
								} else {
									currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
									currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
									currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
								}
								pdUniqueItemRoute.create(trans, currentUniqueItem.getUniqueItemRoute());
							}

							else if (currentUniqueItem.getUniqueItemRoute().getPlannedOutDate() == null && !(currentUniqueItem instanceof UniqueItemPool))
							{
								Date lastOutDate = currentUniqueItem.getUniqueItemRoute().getLastOutDate();
								if(lastOutDate!=null && ABSUtil.compareSQLDates(lastOutDate, currentDate)>=0){
									currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(currentUniqueItem.getUniqueItemRoute().getLastOutDate());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(currentUniqueItem.getUniqueItemRoute().getLastOutStop());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(currentUniqueItem.getUniqueItemRoute().getLastOutRoute());
								}else{
									UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, param_plant_id
											, param_customer_id,  param_delpoint_id, param_department_id, param_typeofmerch
											, param_date, param_plpc_id, param_distributionpoint_id, param_log);
									currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
									currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
									currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
									currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
								}
								pdUniqueItemRoute.store(trans, currentUniqueItem.getUniqueItemRoute());
							}
							// date is smaller then today, then set new date.
							else if(currentUniqueItem.getUniqueItemRoute() != null
									&& currentUniqueItem.getUniqueItemRoute().getPlannedOutDate() != null
									&& currentUniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate)
									&& !(currentUniqueItem instanceof UniqueItemPool))
							{
								UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(trans, param_plant_id
											, param_customer_id,  param_delpoint_id, param_department_id, param_typeofmerch
											, param_date, param_plpc_id, param_distributionpoint_id, param_log, false);

								currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
								currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
								currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
								pdUniqueItemRoute.createOrStoreInscan(trans, currentUniqueItem.getUniqueItemRoute());

							}
						}
						//set planned deliverydate
						currentUniqueItem.setPlannedDeliveryDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
						//get planned out route
						scan.setRoute(currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute());

						Plant routePlant = null;
						// Route control gets a plant only for internal processing and never for
						// static loose products (pool item 3); otherwise it is passed null.
						if (checkForInternalProcessingBU && currentUniqueItem.getPoolItem() != 3){
							if( currentUniqueItem.getBusinessUnit().getPlant() != null &&
								currentUniqueItem.getBusinessUnit().getPlant().getID() > 0 ){
								routePlant = currentUniqueItem.getBusinessUnit().getPlant();
							}else{
								long idPlant = pdPlant.getPlantForBusinessUnit(trans, currentUniqueItem.getBusinessUnit().getID());
								routePlant = new Plant(idPlant);
							}
						}
						createRouteControl(trans, currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute(),
						currentUniqueItem.getUniqueItemRoute().getPlannedOutDate(), routePlant);
					}
			} else if (currentUniqueItem.getPlannedDeliveryDate() == null
					   && currentUniqueItem.getUniqueItemRoute() != null) {
				// present deliveryDate if that is missing
				// on current store uniqueitem
				currentUniqueItem.setPlannedDeliveryDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
			}

			//if this is an orpack then register it as an orpack inscan
			if (currentUniqueItem.getPoolItem() == 3
				|| pdProductORPack.isORPackContents(trans, currentUniqueItem.getID()) != null)
			{

				registerInscanORPack(trans, currentUniqueItem, 3);

				{
					trans.commit();
					return;
				}

			} else if (completeCheckConfirm){
				// Confirming a flag outside the completeness check clears the planned delivery
				// date on the stored item.
				currentUniqueItem.setPlannedDeliveryDate(null);
			}
		}

		pdUniqueItem.storeInfo(trans, currentUniqueItem); //update overall fields
		if (accept && currentUniqueItem instanceof UniqueItemNonPool)
		{
			pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool) currentUniqueItem);
		}

		if (accept)
		{
			buildFlagsList(trans,currentUniqueItem, flagOptionsPerDialog.get("RepairScan"));
			Flag flagRepairPointer = getAutomaticFlag(trans, 3);

			updateFlagsList(currentUniqueItem, scanFlags, flagOptionsPerDialog.get("RepairScan"), flagRepairPointer);

			//Attention the code above might update the flags list
			//therefore we need to clone for later comparision if needed
			ArrayList scanFlagsToBeUpdated = (ArrayList) currentUniqueItem.getAllUniqueItemFlags().clone();

			//when at least 1 repair pointer exists,
			//remove (temporary) the repair pointer flag from
			//the flag list, and create repair pointer entries
			if (flagRepairPointer != null && scanFlagsToBeUpdated != null && scanFlagsToBeUpdated.contains(flagRepairPointer))
			{
				scanFlagsToBeUpdated.remove(flagRepairPointer);
			}

			ArrayList<RepairHistory> repairPointersToBeDeleted = null;
			if(repairs != null && repairs.size() > 0)
			{
				Iterator it = repairs.iterator();
				while (it.hasNext())
				{
					RepairHistory rh = (RepairHistory) it.next();
					if(rh.getIsRepairPointer())
					{
						if(repairPointersToBeDeleted == null)
						{
							repairPointersToBeDeleted = new ArrayList<RepairHistory>();
						}
						repairPointersToBeDeleted.add(rh);
					}
				}
			}

			int noOfRepairPointers = pdUniqueItem.getNoOfRepairPointers(trans, currentUniqueItem.getID(),
					flagRepairPointer != null ? flagRepairPointer.getID() : -1L);
			// When every stored repair pointer is being deleted, the full flag list including the
			// pointer flag is stored and no pointer deletion is done.
			if(repairPointersToBeDeleted != null && noOfRepairPointers == repairPointersToBeDeleted.size()){
				//if all repairPointers should be deleted then keep those flags
				scanFlagsToBeUpdated = currentUniqueItem.getAllUniqueItemFlags();
				repairPointersToBeDeleted = null;
			}

			//store all flags w/o repair pointer flag
			pdUniqueItemFlag.storeAll(trans, currentUniqueItem.getID(), scanFlagsToBeUpdated);

			ArrayList repPoint = currentUniqueItem.getAllRepairPointers();

			if (repPoint != null && repPoint.size() > 0)
			{
				//adding new repair pointer
				pdUniqueItem.updateRepairPointers(trans, currentUniqueItem.getID(), flagRepairPointer.getID(), new ArrayList());
			} else{
				//deleting/resolving all previous repair pointers
				if (repairPointersToBeDeleted != null && repairPointersToBeDeleted.size() > 0)
				{
					pdUniqueItem.updateRepairPointers(trans, currentUniqueItem.getID(),
							flagRepairPointer.getID(), null, repairPointersToBeDeleted);
				}
			}

			contractService.setTemporaryRentStopEndDate(trans, currentUniqueItem, currentDate);

		}

		//create scan
		scan.setAllFlags(scanFlags);//store uiflaglinks
		// createScan false leaves the scan unsaved, so no scan record and no outscan undo happen
		// for this call.
		if(createScan) {
			pdScan.create(trans, scan);
			if(transactionTypeID == AppServer.getInstance().getTransactionTypeID("3", session.getLocale()))
				undoOutscan(trans, currentUniqueItem, transactionTypeID);
		}
	}

}
