package obvatia.bl.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * is a helper class used in the scan related procedure. 
 * 
 */
public class ScanProcesses extends ScanProceduresHelper {
	
	/**
	 * handles scanning a uniqueitem during "Scan for Rewash" procedure.<br>
	 * Updates uniqueitem properties and creates scan of transactiontype 4 or 0
	 * depending on the accept flag. If accept is true also updates logistic 
	 * properties of the item. For an OR servicing BU the employee who scanned
	 * the item for rewash is stored.
	 * @param trans a Transaction object
	 * @param uniqueItem the item to process
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param accept true when a rewash approval is give, false when returning scanned item unprocessed to the customer
	 * @param rewashEmployeeID the ORS employee who scanned the item for rewash, zero or negative if not used 
	 * @param washingProcessID the washingProcessID to update in associated transaction 0  or negative if not used
	 * @throws ServerArchipelException if the unique item can't be updated or the scan can't be created
	 */
	private void processRewashScan(Transaction trans, UniqueItem uniqueItem, ArrayList scanFlags, boolean accept,
			long rewashEmployeeID, long washingProcessID) throws ServerArchipelException {
		// Settings are read once at the start, so the whole scan uses one route mode and one
		// delivery determination mode.
		boolean scanByRoute = isScanByRoute();

		// The timestamp and currentDate come from the same instant, so the scan time and the date
		// used for route decisions always agree.
		java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		java.sql.Date currentDate = new java.sql.Date(timestamp.getTime());
		int deliveryDetermination = getDeliveryDetermination();

		Flag flagMaxWashes = getAutomaticFlag(trans, 1); //max washes
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uifi);
		uniqueItem.setUniqueItemFixedInfo(uifi);

		//remove the plannedDeliveryDate when a flag outside the completeness check is confirmed
		boolean completeCheckConfirm = false;
		if (scanFlags != null) {
			Iterator it = scanFlags.iterator();
			while (it.hasNext()) {
				ScanFlagVO sf = ScanFlagVO.extractVO(it.next());
				// Only flags outside the completeness check that were answered "Y" count. Any one
				// of them is enough to clear the planned delivery date further down.
				if (sf.isIncludeInCompletnessCheck() == false && "Y".equals(sf.getFlagResponse())) {
					completeCheckConfirm = true;
				}
			}
		}

		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(timestamp);
		uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 31, session
				.getLocale())));
		uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);

		//flag max washes needs to be set when moving over the limit
		int maxWashes = getMaxWashes(trans, uniqueItem, null);
		// A maxWashes of 0 means no limit. The check runs after the wash counter is raised, so the
		// flag is added on the scan that reaches the limit. For example, with a limit of 50, the
		// count goes from 49 to 50 and the flag is added.
		if (maxWashes <= uniqueItem.getWashesTotal() && maxWashes != 0 && flagMaxWashes != null) {
			UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes, new java.sql.Date(System.currentTimeMillis()), "");
			uif.setDbFlag('I');
			if(uniqueItem.getAllUniqueItemFlags()==null){
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			}
			// This keeps the max washes flag from being added twice when the item already carries
			// it. Whether a flag counts as present depends on UniqueItemFlag equality.
			if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) {
				uniqueItem.getAllUniqueItemFlags().add(uif);
			}

		}
		// The rewash and wash totals go up whether or not accept is true. Only the per-issue
		// counters for non-pool items depend on accept.
		uniqueItem.setRewashTotal(uniqueItem.getRewashTotal() + 1);
		if (completeCheckConfirm) {
			uniqueItem.setPlannedDeliveryDate(null);
		}
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID((accept ? "4" : "0"), session.getLocale());

		Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
		scan.setDaysLate(0);

		if (uniqueItem.getUniqueItemRoute() != null)
			scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
		scan.setReasonCode(null);
		scan.setQualityGrade(null);
		// The customer on the scan is taken in order of preference: the current distribution
		// point, then the last distribution point link, then the related customer. If none is
		// present, the link is cleared.
		if (uniqueItem instanceof UniqueItemPool) {
			UniqueItemPool uip = (UniqueItemPool) uniqueItem;
			if (uip.getDistributionPoint() != null && uip.getDistributionPoint().getDepartment() != null
					&& uip.getDistributionPoint().getDepartment().getCustomer() != null) {
				scan.setCustomerLink(new CustomerLink(uip.getDistributionPoint().getDepartment().getCustomer().getID()));
			} else if (uip.getLastDistributionPointLink() != null
					&& uip.getLastDistributionPointLink().getDepartmentLink() != null
					&& uip.getLastDistributionPointLink().getDepartmentLink().getCustomerLink() != null) {
				scan.setCustomerLink(uip.getLastDistributionPointLink().getDepartmentLink().getCustomerLink());
			} else if (uip.getRelatedCustomer() != null) {
				scan.setCustomerLink(new CustomerLink(uip.getRelatedCustomer().getID()));
			} else
				scan.setCustomerLink(null);
		}

		// The rewash employee is stored before the accept branch, so it is also recorded when the
		// item is returned unprocessed.
		if (session.getCurrentBusinessUnit().isOrServicingBU() && uniqueItem.getProduct().getOrPackContentsAllowed() != 0
				&& rewashEmployeeID > 0) {
			pdUniqueItemFixedInfo.updateRewashEmployeeID(trans, uniqueItem.getID(), rewashEmployeeID);
		}
		if (accept) {
			if (uniqueItem instanceof UniqueItemNonPool) {
				UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
				pdUniqueItemNonPool.loadInfo(trans, uinp);
				uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);
				uinp.setRewashThisIssue(uinp.getRewashThisIssue() + 1);
				pdUniqueItemNonPool.store(trans, uinp);
			}//no need to change the rewash counter for pool items

			// Auto-determine delivery date and route
			if (scanByRoute && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getID() > 0) {
				pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());
			}
			// The item is stored first and then reloaded. The counters and stay set above are
			// persisted, and the links read below (distribution point, wearer employment,
			// customer) come from the reloaded state.
			pdUniqueItem.storeInfo(trans,uniqueItem);
			pdUniqueItem.load(trans,uniqueItem);

			//routing parameters
			long param_plant_id, param_customer_id=-1, param_delpoint_id=-1, param_department_id=-1, param_plpc_id, param_distributionpoint_id;
			int param_typeofmerch;
			java.sql.Date param_date;
			String param_log;

			Customer customer = null;
			if (uniqueItem instanceof UniqueItemPool) {
				if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
					pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
					customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
					param_delpoint_id = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint().getID();
					param_department_id = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getID();
				} else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
					//load distribution point with deliverypoint + department + customer
					DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem)
							.getLastDistributionPointLink().getID());
					pdDistributionPoint.loadRelatedInfo(trans, dip);

					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(
							dip.getDistributionPointNumber());
					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());

					DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
					dept.setDepartmentNumber(dip.getDepartment().getNumber());
					dept.setDescription(dip.getDepartment().getDescription());

					customer = dip.getDepartment().getCustomer();
					CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
					cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
					cust.setName(dip.getDepartment().getCustomer().getName());
					dept.setCustomerLink(cust);

					((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);

					// The IDs come from the freshly loaded distribution point rather than the
					// link, because the link only carries an ID.
					param_delpoint_id = dip.getDeliveryPoint().getID();
					param_department_id = dept.getID();
				} else if (((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
					customer = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
					customer = pdCustomer.getCustomerMinimalInfo(trans,customer.getID());
					((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
				} else {
					customer = null;
				}
			} else if (uniqueItem instanceof UniqueItemNonPool) {
				if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
					pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
					param_delpoint_id = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID();
					param_department_id = uniqueItem.getDepartment().getID();
				}
				customer = uniqueItem.getCustomer();
			}

			if (deliveryDetermination == 1) {
				// Loads the plant when it is not yet present on the business unit, because its ID
				// is needed next.
				if (uniqueItem.getBusinessUnit().getPlant() == null)
					pdBusinessUnit.loadInfoForPrintQueue(trans, uniqueItem.getBusinessUnit());
				param_plant_id = uniqueItem.getBusinessUnit().getPlant().getID();
				param_customer_id = (customer != null ? customer.getID() : -1);
				param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();

				param_date = currentDate;

				ProductListPerCustomer plpc = null;//OR packs are taken into account
				UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
				// For OR pack contents, the plant is taken from the processing business unit of
				// the product group. The product list is looked up by the pack's product, size and
				// finishing method instead of the item's own.
				if (uniqueORPack != null) {
					pdUniqueORPack.load(trans, uniqueORPack);

					//load processing BU
					BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, uniqueItem.getProduct().getID(), 
							customer != null ? customer.getID() : -1);
					pdBusinessUnit.loadInfoForPrintQueue(trans, bu);
					param_plant_id = bu.getPlant().getID();
					
					plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()),
							customer.getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(),
							uniqueORPack.getFinishingMethod().getID(), -1, false, true);
				} else {
					if (uniqueItem.getPoolItem() == 3) {
						plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System
								.currentTimeMillis()), uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem
								.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
					} else {
						plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, new java.sql.Date(System
								.currentTimeMillis()), uniqueItem, -1, false, true);
					}
				}
				// Without a product list per customer the route can't be determined, so the rewash
				// is refused. The caller's transaction is left uncommitted.
				if (plpc == null) {
					throw new ServerArchipelException(res.getString("msgNoPLPC")); //no plpc found
				}
				param_plpc_id = plpc.getID();
				param_distributionpoint_id = uniqueItem.getDistributionPointID();
				param_log = "N";
				if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getID() > 0) {
					System.out.println("uniqueItem.getUniqueItemRoute().getPlannedOutDate() = " + uniqueItem.getUniqueItemRoute().getPlannedOutDate() + ", " + (uniqueItem instanceof UniqueItemPool));
					if (uniqueItem.getUniqueItemRoute().getPlannedOutDate() == null && !(uniqueItem instanceof UniqueItemPool)) {
						// it's a non-pool item and has a route but no delivery date yet
						java.sql.Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
						// The last out date is reused when it is today or later. The last-in route
						// and stop then stay unchanged.
						if (lastOutDate != null && ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0) {
							// set the delivery date to the date on which the item came out the last time...
							// ... of course the lastInRoute and lastInStop remain the previous ones
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute()
									.getLastOutRoute());
						} else {
							// determine a new delivery date and route
							UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, param_plant_id,
									param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date,
									param_plpc_id, param_distributionpoint_id, param_log);
							uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
							uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
							uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
						}

						pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute()); //stores the lastInscan data
					} else if (uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null
							&& ABSUtil.compareSQLDates(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), currentDate) < 0
							&& !(uniqueItem instanceof UniqueItemPool)) {
						// A non-pool item whose planned out date already lies in the past gets a
						// new planned delivery from the clean route. Its last-in data is left as
						// it is.
						UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(trans, param_plant_id,
								param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id,
								param_distributionpoint_id, param_log, false);

						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
						pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute()); //stores the lastInscan data
					}
				} else {
					//no stored route yet - create a route object on this inscan
					UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, param_plant_id,
							param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id,
							param_distributionpoint_id, param_log);
					// Pool items take only the last-in data. Planned out fields are set only for
					// non-pool items.
					if (uniqueItem instanceof UniqueItemPool) {
						uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
						uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
						uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
					} else {
						uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
						uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
						uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
					}
					// The route row uses the unique item's ID as its own ID.
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
				}

			}

			//If or-pack contents: make inscan indicator for or pack
			if (uniqueItem.getPoolItem() == 3
					|| pdProductORPack.isORPackContents(trans, uniqueItem.getID()) != null) {
				registerInscanORPack(trans, uniqueItem, 4);
				// Commit and return here: for OR pack contents the flags are not stored, no Scan
				// is created, the outscan is not undone and temporary rents are not updated below.
				// Anything that must happen for every accepted scan has to come before this point.
				trans.commit();
				return;
			}
		}

		// Flags are stored before the scan is created. The scan carries the same scanFlags list.
		updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("RewashScan"));
		pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
		scan.setAllFlags(scanFlags);
		// A washing process is attached only for a positive ID. Zero or negative means none.
		if (washingProcessID > 0)
			scan.setWashingProcess(new WashingProcess(washingProcessID));
		pdScan.create(trans, scan);
		// The transaction type is "4" only when accept is true, so the outscan is undone only for
		// approved rewashes.
		if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("4", session.getLocale()))
			undoOutscan(trans, uniqueItem, transactionTypeID); //undo the outscan manually
		// temporary rents
		contractService.setTemporaryRentStopEndDate(trans, uniqueItem, currentDate);
	}
	
	
	
	/**
	 * creates relation Flagging with flagtype for uniqueitem, creating specified (repair) pointers for it
	 * @param trans a Transaction object
	 * @param uniqueItemID unique item ID 
	 * @param repairPointers an ArrayList of RepairPointerInfo 
	 * @throws ServerArchipelException if a persistence operation failed
	 * @throws ScanException when no automatic repair flag is available
	 */
	public void processRepairPointers(Transaction trans, long uniqueItemID, ArrayList repairPointers)
	throws ServerArchipelException, ScanException {
		// Automatic flag 3 must exist. Otherwise no pointers are processed at all.
		Flag flagRepair = getAutomaticFlag(trans, 3);
		if (flagRepair == null) {
			throw new ScanException(res.getString("msgAuto_flag_for_repair"));
		}

		//The repair flag is stored when 1 or more repair pointers are given,
		//and removed when an empty list is given while the flag still has pointers
		ArrayList al = new ArrayList();
		UniqueItemFlag uif = new UniqueItemFlag(flagRepair, new Date(System.currentTimeMillis()),
				res.getString("msgSee_Picture")); //Free text
		try {
			// A non-empty list inserts the repair flag. The free text comes from the first element
			// only when that element is a RepairPointerInfo; otherwise the default text stays.
			if ((repairPointers != null) && (repairPointers.size() > 0)) {
				//Set free text from the first RepairPointerInfo object
				if (repairPointers.get(0) instanceof RepairPointerInfo) {
					uif.setFreeText(((RepairPointerInfo) repairPointers.get(0)).getFreeText());
				}

				uif.setDbFlag('I');
				al.add(uif);
				pdUniqueItemFlag.storeAll(trans, uniqueItemID, al);
			}
			// The flag is deleted only for an empty list while pointers are still stored. A null
			// list neither inserts nor deletes.
			if (repairPointers != null && repairPointers.size() == 0
					&& pdUniqueItem.getNoOfRepairPointers(trans, uniqueItemID, flagRepair.getID()) != 0) { //remove the flag if there are no more pointers
				uif.setDbFlag('D');
				al.add(uif);
				pdUniqueItemFlag.storeAll(trans, uniqueItemID, al);
			}
		} catch (UniqueConstrainedException uce) {
			//the relation already exists
			uif.setDbFlag('U');
			pdUniqueItemFlag.storeAll(trans, uniqueItemID, al);
		}
		//Now set the repair pointers
		pdUniqueItem.updateRepairPointers(trans, uniqueItemID, flagRepair.getID(), repairPointers);
	}
	
	
	/**
	 * overloaded method, processScan with parameters cleanroomBatchNumber and cleanroomBatch as null
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param inscanDate Date
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException
	 * @throws ScanException
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype, boolean accept, java.sql.Date inscanDate)
			throws ServerArchipelException, ScanException {
		// The chain of overloads fills in defaults: no batch number, no batch object, then -1 for
		// the quality test type, pick list, employee, washing process and route values, and null
		// for the out dates and container.
		return processScan(trans, uiID, scanFlags, scantype, accept, null, inscanDate, null);
	}
	
	/**
	 * overloaded method, processScan with parameter cleanroomBatchNumber as i/p.
	 * Note that the qualityTestType_ID is -1.<br>
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param cleanroomBatch a CleanroomBatch object or NULL when there is none
	 * @return the list returned by the full processScan
     * @throws ServerArchipelException when the scan can't be persisted
     * @throws ScanException when bad parameters are received
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype, boolean accept,
			String cleanroomBatchNumber, java.sql.Date inscanDate, CleanroomBatch cleanroomBatch) throws ServerArchipelException, ScanException {
		// The quality test type defaults to -1.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, -1, cleanroomBatch);
	}

	/**
	 * overloaded method, processScan with parameters qualityTestType_id and cleanroomBatchNumber as i/p.
	 * Note that the pickListID is -1.<br>
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param qualityTestType_ID long
	 * @param cleanroomBatch a CleanroomBatch object or null if there is none
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException when the scan can't be persisted
	 * @throws ScanException when bad parameters are received
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, java.sql.Date inscanDate, long qualityTestType_ID, CleanroomBatch cleanroomBatch) 
	throws ServerArchipelException, ScanException {
		// The pick list defaults to -1.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, qualityTestType_ID, -1, cleanroomBatch);
	}
	
	/**
	 * overloaded method, processScan with parameter pickListID. Note that the employeeID and washingProcessID parameters are -1.<br>
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param qualityTestType_ID long
	 * @param pickListID long
	 * @param cleanroomBatch a CleanroomBatch object or null if there is none
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException when the scan can't be persisted
	 * @throws ScanException when bad parameters are received
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype,
			boolean accept, String cleanroomBatchNumber, java.sql.Date inscanDate,
			long qualityTestType_ID, long pickListID, CleanroomBatch cleanroomBatch)
			throws ServerArchipelException, ScanException {
		// The employee and washing process both default to -1.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, qualityTestType_ID, pickListID, -1,-1, cleanroomBatch);
	}
	
	/**
	 * processes a Scan, creating appropriate Scan objects. This method has an employeeID parameter.
	 * Note that outscanDate is null.
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param qualityTestType_ID long
	 * @param pickListID long
	 * @param employeeID the employee who scanned the item
	 * @param washingProcessID washingProcessID for possible rewash at customer
	 * @param cleanroomBatch a CleanroomBatch object or null if there is none
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException when the scan can't be persisted
	 * @throws ScanException when bad parameters are received
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype,
			boolean accept, String cleanroomBatchNumber, java.sql.Date inscanDate,
			long qualityTestType_ID, long pickListID, long employeeID, long washingProcessID, CleanroomBatch cleanroomBatch)
			throws ServerArchipelException, ScanException {
		// The outscan date defaults to null.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, qualityTestType_ID, pickListID, employeeID, washingProcessID, null, cleanroomBatch);
	}
	
	/**
	 * processes a Scan, creating appropriate Scan objects. This method has an outscanDate parameter.
	 * Note that outgoingRouteID, outgoingRouteDate and outgoingStopId are not specified.
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param qualityTestType_ID long
	 * @param pickListID long
	 * @param employeeID the employee who scanned the item
	 * @param washingProcessID washingProcessID for possible rewash at customer
	 * @param outscanDate possible outscan date when scanning @ customer
	 * @param cleanroomBatch a CleanroomBatch object or null if there is none
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException when the scan can't be persisted
	 * @throws ScanException when bad parameters are received
	 */
	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype,
			boolean accept, String cleanroomBatchNumber, java.sql.Date inscanDate,
			long qualityTestType_ID, long pickListID, long employeeID, long washingProcessID, java.sql.Date outscanDate,
			CleanroomBatch cleanroomBatch)
			throws ServerArchipelException, ScanException {
		// There is no outgoing route: the route and stop become -1, the route date and the
		// customer container become null.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, qualityTestType_ID, pickListID, 
				employeeID, washingProcessID, outscanDate, -1, null, -1 ,cleanroomBatch,null);
	}
	
	/**
	 * processes a Scan, creating appropriate Scan objects. This method has outgoing route parameters.
	 * @param trans a Transaction object
	 * @param uiID long
	 * @param scanFlags an ArrayList of ScanFlagVO
	 * @param scantype the scan type
	 * @param accept true for In/Outscan, false for undo in/outscan
	 * @param cleanroomBatchNumber String
	 * @param inscanDate Date
	 * @param qualityTestType_ID long
	 * @param pickListID long
	 * @param employeeID the employee who scanned the item
	 * @param washingProcessID washingProcessID for possible rewash at customer
	 * @param outscanDate possible outscan date when scanning @ customer
	 * @param outgoingRouteID the outgoing route ID when scanning @ customer
	 * @param outgoingRouteDate the planned out date
	 * @param outgoingStopId the stopID (outGoingStopID) when scanning @ customer
	 * @param cleanroomBatch a CleanroomBatch object or null if there is none
     * @param customerContainer String
	 * @return the list returned by the full processScan
	 * @throws ServerArchipelException when the scan can't be persisted
	 * @throws ScanException when bad parameters are received
	 */

	public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype,
			boolean accept, String cleanroomBatchNumber, java.sql.Date inscanDate,
			long qualityTestType_ID, long pickListID, long employeeID, long washingProcessID, java.sql.Date outscanDate,
			long outgoingRouteID, Date outgoingRouteDate ,long outgoingStopId, CleanroomBatch cleanroomBatch, String customerContainer)
			throws ServerArchipelException, ScanException {
           	
		// The last argument is passed as 0.0 for every call that comes through this overload.
		return processScan(trans, uiID, scanFlags, scantype, accept, cleanroomBatchNumber, inscanDate, qualityTestType_ID, pickListID, 
				employeeID, washingProcessID, outscanDate, outgoingRouteID, outgoingRouteDate, outgoingStopId ,cleanroomBatch,customerContainer,0.0);
		
	}

		


	
}
