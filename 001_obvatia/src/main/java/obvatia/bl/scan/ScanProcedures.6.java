package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ScanProcedures extends ScanProcesses{

	public ArrayList issueNonPoolUniqueItem(Transaction trans, boolean issueDirect, WearerInventory wearerInventory, Product product, SizeDefinition sizeDef, FinishingMethod finishingMethod, WearerEmployment wearerEmployment, long workOrderID, BusinessUnit processBusinessUnit, Date deliveryDate, Route route, int startRentFrom, Date startDateFullRent, Date endDateFullRent, ReasonCode reasonCode, Date flagStartDate, Supplier supplier, Currency currency, Customer customerRelated, boolean itemWillBeSold, boolean itemFreeOfCharge, QualityGrade qualityGrade, QualityGrade requestedGrade, int garmSeqNo, boolean issueFromStock, UniqueItemNonPool uniqueItem, ArrayList modifications, ArrayList emblems, long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID, boolean issueFromUniqueStock, boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine, boolean issueAsLeaseItem, double replacementPrice, boolean fromCustomerOwnedStock, boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize, int qtyToIssue, WorkOrderLine workOrderLine, boolean issueCustomerOwned, boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue, ArrayList uiFlagMissingModifications, int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, ProductListPerCustomer plpc, List<QualityGrade> listQG) throws ServerArchipelException {
		long workOrderLineID = -1;
		long webServiceTransactionID = -1L;
		boolean createWebServiceTransactionForProductSizChange = false;
		
		if(optionSelected == 0) {
			try {
				optionSelected = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "UPDATEGRADEUPONISSUE");
			}catch(Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		
		if(workOrderLine != null)
			workOrderLineID = workOrderLine.getID();
		
		// determine if scan by route is required for this user/transaction
		boolean scanByRoute = isScanByRoute();

		// read quality grade info
		// get the qualityGrade from the list if it has been loaded before, to not load all quality grades again
		long qg_id = qualityGrade.getID();
		Optional<QualityGrade> qgOptional = listQG.stream().filter(q -> q.getID() == qg_id).findFirst();
		if(qgOptional.isPresent()) {
			qualityGrade =  qgOptional.get();
		}else {
			pdQualityGrade.loadInfo(trans, qualityGrade);
			listQG.add(qualityGrade);
		}

		// read & set basic info in unique item		
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Date today = new Date(System.currentTimeMillis());
		Flag flagFreeOfCharge = getAutomaticFlag(trans, 5);
		Flag flagMissingEmblem = getAutomaticFlag(trans, 11);		
		Flag flagSubstitute = getAutomaticFlag(trans, 12);
		
		// Read current uniqueItem's data
		UniqueItemNonPool oldUniqueItem = null;
		if (uniqueItem.getID() > 0) {
			oldUniqueItem = new UniqueItemNonPool(uniqueItem.getID());
			
			try {
				pdUniqueItem.load(trans, oldUniqueItem);
				// load sec ID also
				uniqueItem.setSecondaryID(oldUniqueItem.getSecondaryID());
			} catch (NoDataFoundException ndfe) {
				throw new ServerArchipelException(res.getString("msgUniqueItemNotFound"));
			}
		}
		
		uniqueItem.setBusinessUnit(processBusinessUnit);
		uniqueItem.setIdCodeSequenceNumber(1);
		uniqueItem.setPrevStatus(uniqueItem.getStatus());
		uniqueItem.setStartRentFrom(startRentFrom);				
		if (plantProcess == null) // for normal issuing
			uniqueItem.setStatus(getStatus(startRentFrom == 1 || startRentFrom == 5 ? "20" : "30"));
		else // for in plant import issuing through PGD machine
			uniqueItem.setStatus(getStatus("20")); // always active because item should be in stock of plant on the "import point"
		uniqueItem.setStatusChangeDate(now);
		if (plantProcess == null) // for normal issuing through main GD or PGD machine
			uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, session.getLocale())));
		else // for in plant importing through plant's PGD machine
			uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 23, session.getLocale())));
		uniqueItem.setStayChangeDate(now);
		uniqueItem.setPlannedDeliveryDate(deliveryDate);
		uniqueItem.setLastInScanDate(null);
		uniqueItem.setLastOutScanDate(null);
		uniqueItem.setLastScanDate(now);
		uniqueItem.setItemInfoUpdateDate(today);
		// check whether the new size is an alternative for the current size of the item
		boolean alternativeSize = false;
		if(oldUniqueItem != null) {
			alternativeSize = pdAlternativeSizeDefinition.isAlternativeForSize(trans, oldUniqueItem.getSizeDefinition().getID(), sizeDef.getID());
		}
		if (substProduct != null) {
			uniqueItem.setProduct(substProduct.getProduct());
			createWebServiceTransactionForProductSizChange = true;
		} else if (oldUniqueItem != null)
			uniqueItem.setProduct(updateUniqueItemsProductSize ? product : oldUniqueItem.getProduct());
			else if(dtoPhaseInQty == null){
				uniqueItem.setProduct(product);
			}
		if (substSize != null && !alternativeSize) {
			uniqueItem.setSizeDefinition(substSize.getSize());
			createWebServiceTransactionForProductSizChange = true;
		} else if (oldUniqueItem != null && !alternativeSize) {
			uniqueItem.setSizeDefinition(updateUniqueItemsProductSize ? sizeDef : oldUniqueItem.getSizeDefinition());
		} else if(dtoPhaseInQty == null || alternativeSize){
			uniqueItem.setSizeDefinition(sizeDef);
		}
		uniqueItem.setFinishingMethod(dtoPhaseInQty != null && dtoPhaseInQty.getNumber2() > 0? new FinishingMethod(dtoPhaseInQty.getNumber2()) :finishingMethod);
		uniqueItem.setPoolItem(2);

		// remember the customer owned state of an existing item before it is overwritten
		final boolean saveCOGUnique = uniqueItem.getID() == -1 ? issueCustomerOwned : uniqueItem.isCustomerOwned();
		uniqueItem.setCustomerOwned(issueCustomerOwned);

		uniqueItem.setRelatedCustomer(customerRelated);
		uniqueItem.setDeliveryFromStock(true); // item is being delivered from stock
		uniqueItem.setStartRentFrom(startRentFrom);
		StockRoom stockRoom = null;

		// read & set production info in unique item
		if (uniqueItem.getUniqueItemFixedInfo() == null)
			uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
		uniqueItem.getUniqueItemFixedInfo().setPurchaseDate(today);
		uniqueItem.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0)); // reset loss charge info
		uniqueItem.getUniqueItemFixedInfo().setLossChargeDate(null);

		boolean isFirstIssue = false;
		if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
			isFirstIssue = true;
			if (startRentFrom == 4) {
				uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
			}
			else if (!uniqueItem.getStatus().getCode().equals("30")) {
				if(startRentFrom == 5){
					uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
				}else{
					uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(today);
				}
			}
		}
		if (startRentFrom == 4)
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
		else if (uniqueItem.getStatus().getCode().equals("30")) // reserved
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(null); // last issue date should be null
		else
			if(startRentFrom == 5){
				uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
			}else {
				uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(today);
			}
		if (!uniqueItem.getStatus().getCode().equals("30"))
			uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
		uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
		if(substSize != null && substSize.getQualityGrade() != null) {
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(substSize.getQualityGrade());
		}else if(optionSelected == 2 || uniqueItem.getUniqueItemFixedInfo().getQualityGrade() == null) {
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(qualityGrade);
		}
		if (!uniqueItem.getStatus().getCode().equals("30"))
			uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSUtil.getNoDaysInBetween(uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate(), today));
		uniqueItem.getUniqueItemFixedInfo().setSupplier(supplier);
		uniqueItem.getUniqueItemFixedInfo().setCurrency(currency);

		if (uniqueItem.getID() == -1) // first creation of product
			uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(0.0);

		if (calledFromReceiveItemsFromPO && purchaseOrderLine != null) {
			if (purchaseOrderLine.getPurchaseOrderHeader() != null) {
				uniqueItem.getUniqueItemFixedInfo().setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
				uniqueItem.getUniqueItemFixedInfo().setCurrency(purchaseOrderLine.getPurchaseOrderHeader().getCurrency());
			}
			uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(purchaseOrderLine.getPurchasePrice());
		}

		uniqueItem.getUniqueItemFixedInfo().setReasonCode(reasonCode);

		// read stock room from actual stock room location
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			pdStockRoomLocation.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
			stockRoom = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom();
		}
		
		// remove stock room location unless the stock room moves items into transit
		long moveItemsIntoTransit = 0;
		try {
			moveItemsIntoTransit = HelperService.getIDByCode(trans, "stockRoom", "stockRoom_ID", "MoveItemsIntoTransit", stockRoom.getID());
		} catch(Exception exc) {}
		if (moveItemsIntoTransit != 1)
			uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);

		// determine if work order exists
		if (workOrderID != -1)
			uniqueItem.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));

		// read & set garment info in unique item
		uniqueItem.setGarmentSequenceNumber(garmSeqNo);
		uniqueItem.setWearerInventory(wearerInventory);
		uniqueItem.setWearerEmployment(wearerEmployment);
		uniqueItem.setFreeExtraGarment(itemFreeOfCharge);
		// add "free of charge" flag to item if the flag was found and the item is issued free of charge
		if (itemFreeOfCharge && flagFreeOfCharge != null) {
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagFreeOfCharge, flagStartDate, "");
			uniqueItemFlag.setDbFlag('I'); // always add, even when the same flag already exists
			if (uniqueItem.getAllUniqueItemFlags() == null)
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}
		// add "missing emblem" flag to item if the flag was found and it was requested
		if (putMissingFlag && flagMissingEmblem != null) {
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, missingFlagDate, missingFlagRemark);
			uniqueItemFlag.setDbFlag('I'); // always add, even when the same flag already exists
			if (uniqueItem.getAllUniqueItemFlags() == null)
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}
		// add "substitution flag" to item if the flag was found and the substitutionProduct object is not null
		if (substProduct != null && flagSubstitute != null) {
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagSubstitute, null, "");
			uniqueItemFlag.setStartDate(ABSUtil.getABSMaxDate());
			uniqueItemFlag.setDbFlag('I'); // always add, even when the same flag already exists
			if (uniqueItem.getAllUniqueItemFlags() == null)
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}
		
		// write any missing flag modifications made through the ui into uniqueItem object
		if (uiFlagMissingModifications != null && uiFlagMissingModifications.size() > 0) {
			if (uniqueItem.getAllUniqueItemFlags() == null)
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			uniqueItem.getAllUniqueItemFlags().addAll(uiFlagMissingModifications);
		}
		
		// create link to route if plant at which transaction takes place uses scanning by route
		if (scanByRoute && plantProcess == null) {
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(deliveryDate);
			// set route if from front end and stop if not done from front end
			if (route != null && route.getID() > 0)
				uniqueItem.getUniqueItemRoute().setPlannedOutRoute(route);
			if (stopID > 0)
				uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(stopID));
			else {
				// attempt to determine the route and stop automatically
				try {
					long idPlant = HelperService.getIDByCode(trans, "BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", uniqueItem.getBusinessUnit().getID());
					
					int settingRouteControl = AppServer.getInstance().getIntSettingValue(new Plant(idPlant), "ROUTECONTROLCREATION");
					if (settingRouteControl == 3 || settingRouteControl == 4) {
						// attempt to lookup any route control details
						RouteControl rc = null;
						if (route != null)
							rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, route.getID(), deliveryDate);
						// -- create route control if route control does not yet exist and a route was given
						if (route != null && route.getID() > 0 && rc == null) {
							pdRoute.load(trans, route); // load rest of route info first (needed in next step)
							rc = PackingNoteGenerator.createNewRouteControl(session, pdRouteControl, trans, route, deliveryDate, route.getPlant(), 1, true);
						}
						
						// attempt to determine next out-scan stop
						DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = contractService.getNextDeliveryDateWithRouteStopFromWearer(trans, ABSUtil.fromDateToLong(deliveryDate), wearerEmployment.getWearer().getCustomer().getID(), wearerEmployment.getDistributionPoint() != null && wearerEmployment.getDistributionPoint().getDepartment() != null ? wearerEmployment.getDistributionPoint().getDepartment().getID() : -1, 2, true, wearerEmployment.getWearer().getID(), -1, true);
						if (dtoDeliveryDateWithRouteStop != null && dtoDeliveryDateWithRouteStop.getPlannedOutStopID() > 0)
							// -- stop to which garment should be delivered
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(dtoDeliveryDateWithRouteStop.getPlannedOutStopID()));
					}
				} catch (ServerArchipelException exc) { ExceptionHandlerServer.addToLogOnly(ABSUtil.getPrintStackTrace(-1, 0)); }
			}
		}
		
		uniqueItem.setAllUniqueItemModifications(modifications);

		// treat unique item as lease product if it should be issued as such
		if (issueAsLeaseItem) {
			if (uniqueItem.getID() == -1 || uniqueItem.getLeaseWeeks() == null) { // -- don't overwrite existing value if unique item exists
				uniqueItem.setLeaseWeeks(0);
				uniqueItem.setReplacementPrice(replacementPrice);
				uniqueItem.setResidualValueAmount(replacementPrice);
				uniqueItem.setResidualValue(100);
			}
		} else
			uniqueItem.setResidualValue(0.0);

		// read product list data to determine residual value data
		try {
			if(plpc == null) {
				plpc = scanService.getProductListPerCustomer(trans, wearerEmployment.getWearer().getCustomer().getID(), product.getID(), sizeDef.getID(), finishingMethod.getID(), ABSUtil.fromDateToLong(deliveryDate));
			}
			if (plpc != null && plpc.getBillingMethod() != 5) {
				// residual value history values
				boolean hasResidualValueHistory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
				double replacementPrice1 = 0.0;
				
				double actualPrice=0.0;
				if(hasResidualValueHistory){
					GenericPrice price = null;
					price = pdPrices.findPrice(trans, 3, plpc, new Date(System.currentTimeMillis()));
					if (price != null)
						actualPrice = price.getPrice();
					if(!isFirstIssue){
						//if the previous used price is blank, the new actual price is automatically the previous used price
						if(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse() == 0) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
						}
						if(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceLastUse() == 0) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
						}
					}
					replacementPrice1 = contractService.calculateActualReplacementPrice(trans,plpc,uniqueItem.getUniqueItemFixedInfo());
	
					ResidualValueScheme rvs = plpc.getResidualValueScheme();
					if(rvs != null && (rvs.getReplacementPriceType() == 1 || rvs.getReplacementPriceType() == 2 || rvs.getReplacementPriceType() == 3 )) {
						if (isFirstIssue) {
							uniqueItem.setReplacementPrice(actualPrice);
							uniqueItem.setResidualValueAmount(uniqueItem.getReplacementPrice());
							uniqueItem.setResidualValue(100);
						}
						else {
							if (rvs.getReplacementPriceType() == 1)
								uniqueItem.setReplacementPrice(actualPrice);
							else if (rvs.getReplacementPriceType() == 2)
								uniqueItem.setReplacementPrice(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse());
							else if (rvs.getReplacementPriceType() == 3)
								uniqueItem.setReplacementPrice(replacementPrice1);
							// differentiate between reset rv and don't upon reissue
							if (!isFirstIssue && plpc.getResetRvUponReissue() == 1) {
								CustomerReissuePrice crprice = pdCustomerReissuePrice.getActualPrice(trans, plpc.getID(), new Date(System.currentTimeMillis()));
								if (crprice != null)
									uniqueItem.setResidualValueAmount(crprice.getPrice() + uniqueItem.getResidualValueAmount());
								// calculate new residualValue
								if (uniqueItem.getReplacementPrice() != 0)
									uniqueItem.setResidualValue((long) ((uniqueItem.getResidualValueAmount() / uniqueItem.getReplacementPrice()) * 100));
							}
						}
					}

					//if isfirstissue, we take the last and the first value as the actual value
					//if not it takes the actual historical value of the customer
					//also set the new replacement price
					if(isFirstIssue){
						uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
						uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
					}else{
						if(plpc.getResetRvUponReissue() == 0){
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
						}else if(plpc.getResetRvUponReissue() == 1){
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
						}
					}
				}
			} else
				uniqueItem.setResidualValue(0.0); // set residual value back to 0.00, because there is no billable product list
		} catch (ServerArchipelException exc) { ExceptionHandlerServer.addToLogOnly(ABSUtil.getPrintStackTrace(-1, 0)); }

		// -- if unique item exists and substitute product or sizeDef are still filled, keep on updating unique item
		if (substProduct != null) {
			uniqueItem.setSubstituteProduct(product);
			createWebServiceTransactionForProductSizChange = true;
		}
		if (substSize != null) {
			uniqueItem.setSubstituteSizeDefinition(sizeDef);
			createWebServiceTransactionForProductSizChange = true;
		}
		
		// store/create unique item
		if (uniqueItem.getID() == -1) {
			long newID = pdUniqueItem.create(trans, uniqueItem);
			POUpdateInfo poUpdateInfo = PersistenceDelegate.getPOUpdateInfo(trans, "UNIQUEITEM", uniqueItem.getID(), session.getLocale());
			uniqueItem.setTimestamp(poUpdateInfo.getTimestamp()); // updated timestamp of unique item
			uniqueItem.setSystemUserID(poUpdateInfo.getSystemUserID());
			// store secondary ID in table to make it searchable
			if (uniqueItem.getSecondaryID() != null && !uniqueItem.getSecondaryID().equals(""))
				pdUniqueItem.addSecondaryID(trans, newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
			// create web service transaction
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "A", -1L);
		}
		else {
			// update stock info for the old and new product/size when the product/size of the item is changed;
			// this is done before the unique item is stored
			if (updateUniqueItemsProductSize) {
				try {
					scanService.updateStockWhenChangingUniqueItem(trans, uniqueItem, oldUniqueItem);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
			
			uniqueItem.setLastWearerEmploymentLink(null); // do not overwrite the last_WearerEmployment_Link_id field when saving the unique item
			uniqueItem.setReplacementWorkOrder(null); // same for the replacement work order reference
			pdUniqueItem.store(trans, uniqueItem);
			// create web service transaction
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", -1L);			
		}
		
		// create link to route if plant at which transaction takes place uses scanning by route
		if (scanByRoute && plantProcess == null) {
			uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
			pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());
		}
		
		// create scan for unique item
		String transactionTypeCode = getTransactionTypeCode(issueDirect || calledFromDirectIssue, workOrderID == -1, uniqueItem.getStatus().getCode());
		if (plantProcess != null) // for in plant importing through plant's PGD machine
			transactionTypeCode = "28";
		Scan scan = null;
		if (plantProcess == null) // for normal issuing
			scan = uniqueItem.makeScan(session.toUserSession(), AppServer.getInstance().getTransactionTypeID(transactionTypeCode, session.getLocale()));
		else { // for in plant importing through plant's PGD machine
			scan = uniqueItem.makeScan(null, AppServer.getInstance().getTransactionTypeID(transactionTypeCode, session.getLocale()));
			scan.setBusinessUnit(processBusinessUnit); // set correct business unit
		}
		if (scanByRoute && route != null && route.getID() > 0)
			scan.setRoute(route);
		
		scan.setScanTimestamp(new java.sql.Timestamp(System.currentTimeMillis() + 1000L));
		
		pdScan.create(trans, scan);
		pdWebServiceTransaction.updateScanID(trans, webServiceTransactionID, scan.getID());
		if(createWebServiceTransactionForProductSizChange) {
			pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", -1L);
		}
		// create issue history if unique item was delivered from a stock room
		IssueHistory issueHistory = null;
		if (issueFromUniqueStock) {
			if (plantProcess == null) { // for normal issuing through main GD machine
				issueHistory = uniqueItem.makeIssueHistory(session.toUserSession(), uniqueItem.getStatus().getCode().equals("20") ? today : null, uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge); // set issue date according to item issued from reservation or stock
				
				// determine issue status for flat rated customers
				if(issueHistory.getIssueStatus() == 0 && wearerEmployment.getDistributionPoint().getDepartment().getCustomer().isFlatRatedTypeCharge()) {
					boolean firstIssue = isFirstIssuePerEmployment(trans, wearerEmployment.getID());
					if(!firstIssue) issueHistory.setIssueStatus(1);
				}
			}
			else { // for in plant importing through plant's PGD machine
				issueHistory = uniqueItem.makeIssueHistory(null, uniqueItem.getStatus().getCode().equals("20") ? today : null, uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge); // set issue date according to item issued from reservation or stock
				issueHistory.setProcessBusinessUnit(processBusinessUnit);
				String importGDWorkstation = pdWorkstation.getFirstWorkstationCode(trans, plantProcess.getPlant().getID());
				issueHistory.setWorkstationCode(importGDWorkstation);
				issueHistory.setIssueStatus(1);
			}
			issueHistory.setWearerEmployment(wearerEmployment);
			issueHistory.setDistributionPoint(wearerEmployment.getDistributionPoint());
			// issues received from a purchase order get the stock room of that purchase order, else the reservation stock room
			issueHistory.setStockRoom(stockRoom);
			if (calledFromReceiveItemsFromPO && purchaseOrderLine != null && purchaseOrderLine.getPurchaseOrderHeader() != null)
				issueHistory.setStockRoom(purchaseOrderLine.getPurchaseOrderHeader().getStockRoom());
			if (substProduct != null)
				issueHistory.setSubstituteProduct(product); // -- substituted product
			if (sizeDef != null)
				issueHistory.setSubstituteSizeDefinition(sizeDef); // -- substituted size definition
			issueHistory.setWorkOrder(workOrderID != -1 ? new WorkOrder(workOrderID) : null);
			if (issueHistory.getCustomer() != null) {
				issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false)); // -- determine invoice business unit from active list
			}
			
			// read original stockgrade in case of direct issuing (for later adjustment of stock at check-in)
			if (issueDirect) {
				// set original grade in case of direct issuing - for item check-in
				issueHistory.setOriginalGrade(oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null ? oldUniqueItem.getUniqueItemFixedInfo().getQualityGrade() : null);
				issueHistory.setOriginalStockDefPerItem(null);
				issueHistory.setStockRoomLocation(null);
				issueHistory.setFromNonUniqueStock(false);
			}
			else if (uniqueItem != null && uniqueItem.getUniqueItemFixedInfo() != null) {
				StockRoomLocation srl = oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null ? oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() : null;
				if (srl == null && oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null) {
					pdUniqueItemFixedInfo.loadInfo(trans, oldUniqueItem.getUniqueItemFixedInfo());
					srl = oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
				}
				// read original grade out of the stockReservationPerGrade table (if it exists, if it doesn't exist, there was no stockdef. per item specified for this product size grade combination)
				StockReservationPerGrade srg = null;
				try {
					srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, stockRoom != null ? stockRoom.getID() : srl.getStockRoom().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), customerRelated == null ? -1 : customerRelated.getID(), uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null ? uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() : qualityGrade.getID());
				} catch (ServerArchipelException sae) { ExceptionHandlerServer.handleWithLogOnly(sae, "ERR-issueNonPoolUniqueItem-srg:" + sae.getMessage()); }
				// set issue history values - for item check-in to adjust stock
				issueHistory.setOriginalGrade(srg != null ? srg.getQualityGrade() : null);
				issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
				issueHistory.setStockRoomLocation(srl);
				issueHistory.setFromNonUniqueStock(false);						
			}
			
			pdIssueHistory.create(trans, issueHistory);
			
			// create unique emblem information for unique item and it's issue history 
			updateUIEmblems(trans, emblems, uniqueItem, uniqueItem.getProduct(), issueHistory, uniqueItem.getCustomer(), wearerEmployment.getDistributionPoint(), wearerEmployment, reasonCode, issueHistory.getIssueStatus(), qtyToIssue, 1, workOrderLineID);
			
			// create sales histories if garment will be sold
			if (itemWillBeSold) {
				double resValue = 0;
				if (issueFromStock) {
					ArrayList normValueAndResValue = determineResidualValue(trans, uniqueItem, new Date(System.currentTimeMillis()));
					resValue = ((Double) normValueAndResValue.get(1)).doubleValue();
				}
				// create sales history
				int status = 0;
				if(saveCOGUnique && !issueDirect)
					status = 1; //-- Insert cog as invoiced already	
				createGarmentSalesHistory(trans, uniqueItem, uniqueItem.getCustomer(), wearerEmployment.getDistributionPoint().getDepartment(), wearerEmployment.getDistributionPoint(), wearerEmployment, uniqueItem.getProduct(), uniqueItem.getSizeDefinition(), requestedGrade, customerRelated != null, 1, resValue, calledFromReceiveItemsFromPO && purchaseOrderLine != null ? purchaseOrderLine.getPurchaseOrderHeader().getStockRoom() : stockRoom, workOrderLine, status, reasonCode);
			}
		}
		
		// create transaction record to export if issuing TO a garment dispenser and not still issuing FROM the import point business unit; and product is not possibly substitute product
		if (wearerEmployment.getGarmentDispenser() != null && plantProcess == null && substProduct == null) {
			long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", session.getLocale());
			if (uniqueItem.getSizeDefinition() != null) {
				String sizeDefinitionLegacySizeCode = (String) HelperService.getObjectByCode(trans, "sizedefinition", "legacysizecode", 1, new String[]{"sizedefinition_id"}, new Long[]{uniqueItem.getSizeDefinition().getID()});
				uniqueItem.getSizeDefinition().setLegacySizeCode(sizeDefinitionLegacySizeCode);
			}
			GDTransaction gdTransaction = uniqueItem.makeGDTransactionForIssue(gdTransactionStatusID);
			gdTransaction.setPersonalizedItem(wearerInventory.isPersonalizedGarment());
			gdTransaction.setDummyForPool(wearerEmployment.getWearer().isDummyForPool());
			gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
			gdTransaction.setAdminNr(wearerEmployment.getWearer().getCustomerEmployeeNumber());
			gdTransaction.setWearerName(wearerEmployment.getWearer().getFullName());
			gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
			pdGDTransaction.create(trans, gdTransaction);
		}
		
		// create repair history for attached modifications if an automatic repair should be done
		if (uniqueItem.getCustomer() != null && (uniqueItem.getCustomer().getVariableServices() != 0 ) && (modifications != null && modifications.size() > 0)) {
			ArrayList modificationsRepair = pdModification.getModificationRepair(trans, modifications, uniqueItem.isCustomerOwned());
			// create repair items
			for (int j = 0; j < modificationsRepair.size(); j++) {
				RepairHistory rh = new RepairHistory();
				RepairType repair = (RepairType) modificationsRepair.get(j);
				rh.setRepairType(repair);
				rh.setCustomer(uniqueItem.getCustomer());
				rh.setDistributionPoint(wearerEmployment.getDistributionPoint());
				rh.setWearerEmployment(wearerEmployment);
				rh.setProduct(uniqueItem.getProduct());
				rh.setUniqueItem(uniqueItem);
				rh.setRepairDate(now);	
				rh.setYear(ABSUtil.getYearNumber(today));
				rh.setWeek(ABSUtil.getWeekNumber(today));
				rh.setDay(ABSUtil.getDayOfMonth(today));
				rh.setBusinessUnit(session.getCurrentBusinessUnit());
				//need to set it because it cannot generate the primary ID
				rh.setPrimaryID(uniqueItem.getPrimaryID());
				rh.setAmount(0.0);
				rh.setQuantity(repair.getDefaultFor());
				rh.setMinutes(repair.getDefaultTime());
				rh.setCustomerOwned(uniqueItem.isCustomerOwned());
				// store values
				pdRepairHistory.create(trans, rh);
			}
		}
		
		// determine which invoice business unit should be responsible for invoicing of the added customer/product relation
		BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(trans, wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID());
		
		WearerEmployment savWearerEmployment = (WearerEmployment) wearerEmployment.makeCopy();
		
		
		ArrayList valuesToReturn = new ArrayList();
		
		try {
			//PRINTER JOBS
			if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
				IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(trans, uniqueItem, 1, codeLabelPrinterID, codeLabelLayoutID, 1, today, garmSeqNo, false);
				valuesToReturn.add(printQueue);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Code Label not printed when issuing unique item " + uniqueItem.getPrimaryID());
		}
		
		try {
			if (nameLabelPrinterID != -1 && nameLabelLayoutID != -1) {
				if (invoiceBU != null) {
					invoiceBU = pdProduct.getInvoiceBusinessUnit(trans, wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID(), true, false); // get invoiceBU again from the active list
					IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(trans, wearerEmployment, 2, nameLabelPrinterID, nameLabelLayoutID, 1, today, garmSeqNo, invoiceBU, false);
					valuesToReturn.add(printQueue);
				} else
					ExceptionHandlerServer.addToLog("Name Label not printed when issuing unique item " + uniqueItem.getPrimaryID() + "; no invoiceBU found for customer/product!");
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Name Label not printed when issuing unique item " + uniqueItem.getPrimaryID());
		}
		
		// set the wearer employment copy back on the unique item
		uniqueItem.setWearerEmployment(savWearerEmployment);
		return valuesToReturn;
	}

}
