package obvatia.bl.scan;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDServiceTeam;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.dal.scan.IPDActiveStockDelivery;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Iterator;

public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures {


	protected IPDUniqueItemRoute pdUniqueItemRoute;
	protected IPDSizeDefinition pdSizeDefinition;
	protected IPDProductListPerCustomer pdProductListPerCustomer;
	protected IPDWashingProcess pdWashingProcess;
	protected IPDDeliveryPoint pdDeliveryPoint;
	protected IPDWorkstation pdWorkstation;
	protected IPDServiceTeam pdServiceTeam;
	protected IPDActiveStockDelivery pdActiveStockDelivery;
	protected IPDFinishingMethod pdFinishingMethod;
	protected IPDStop pdStop;
	protected IPDPlant pdPlant;

	protected Session session;
	protected java.util.ArrayList scanStatuses;
	protected ActiveStockDelivery activeStockDelivery;
	protected boolean m_bIsSetInscanDate = false;

	private long specialReplFlagID;
	boolean checkForInternalProcessingBU;


	protected void setSortingInfo(Transaction trans, UniqueItem ui, UniqueItemScanInfo uisi, long businessUnitID) throws ServerArchipelException, ScanException  {
		// Items without a customer get no sorting info at all.
		if (ui.getCustomer() == null)
			return;
		uisi.setSortingInfo(ui.getCustomer().getOutScanSort()); 
		uisi.setSecondaryID(ui.getSecondaryID());

		switch(ui.getCustomer().getOutScanSort())  {
		case  2:
		case  8:
			// Modes 2, 3, 4 and 8 read the wearer employment, so they require a non-pool item.
			if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
				uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getBank()); 
				uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getLocker()); 
				uisi.setLockerID(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getID()); 
			} 
			else {
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
			} break;
		case  1:   
			uisi.setSortingInfo1(""+ ui.getDepartment().getNumber()); 
			uisi.setSortingInfo2(ui.getDepartment().getDescription()); 
			break;
		case  3:   
			if (((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser() != null) {
				uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getCode()); 
				uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDescription()); 
			}
			else {
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
			}
			break;
		case  4:   
			if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null) {
				uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getCode()); 
				uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getDescription()); 
			}
			else if (((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser() != null) {
				// The dispenser's delivery point is loaded first so that its code and description
				// are filled in.
				pdDeliveryPoint.loadInfo(trans, ((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint());
				uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getCode()); 
				uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getDescription()); 
			}
			else if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
				pdDeliveryPoint.loadInfo(trans, ((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint());
				uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint().getCode()); 
				uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint().getDescription()); 
			}
			else {
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
			}
			break;
		case  5:   
			if (ui.getCustomer().getServiceTeam()!=null) {
				uisi.setSortingInfo1(ui.getCustomer().getServiceTeam().getCode()); 
				uisi.setSortingInfo2(ui.getCustomer().getServiceTeam().getDescription()); 
			}
			else {
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
			} break;
		case  6:   
			if (ui.getFinishingMethod()!=null) {
				uisi.setSortingInfo1(ui.getFinishingMethod().getCode()); 
				if (ui.getFinishingMethod().getDescription(session.getCurrentLanguage()) != null){
					uisi.setSortingInfo2(ui.getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription());
				}			
				else uisi.setSortingInfo2(""); 
			}
			else {
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
			} break;
		case  7:   
			pdSizeDefinition.loadInfo(trans, ui.getSizeDefinition());
			uisi.setSortingInfo1(ui.getSizeDefinition().getCode()); 
			if (ui.getSizeDefinition().getDescription(session.getCurrentLanguage()) != null)
				uisi.setSortingInfo2(ui.getSizeDefinition().getDescription(session.getCurrentLanguage()).getDescription());
			else 
				uisi.setSortingInfo2(""); 
			break;
		case  9:   
			String sortAddress = pdProductListPerCustomer.getSortAddressPerCustProdSizeFmForOutscanScreen
			(trans, businessUnitID, ui.getCustomer().getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
			uisi.setSortingInfo1(sortAddress);
			break;
		case  10:   
			WashingProcess wp = pdWashingProcess.getWashingProcesForOutscan(trans, ui.getCustomer().getID(), 
					ui.getProduct().getID(), ui.getSizeDefinition().getID());
			// With no washing process found, the sorting fields are left as they were. Unknown
			// modes also leave them untouched.
			if (wp != null) {
				uisi.setSortingInfo1(wp.getCode());
				uisi.setSortingInfo2(wp.getDescription(session.getCurrentLanguage()).getDescription()); 
				uisi.setWashingProcessColor(wp.getColor());
			}
			break;
		}		

	}
	protected String getMatLabel(Transaction trans, UniqueItem ui) {
		String matLabel = "";
		try {

			long customerID = 0;
			if (ui.getCustomer() != null) {
				customerID = ui.getCustomer().getID();
			}
			else {
				// Items without their own customer use the customer of the active stock delivery.
				customerID = activeStockDelivery.getCustomer().getID();
			}
			ArrayList info = pdActiveStockDelivery.getInfoForMatLabel(trans, customerID,
					ui.getProduct().getID(), ui.getSizeDefinition().getID(),
					activeStockDelivery.getPackingNoteLine().getPackingNote().getID());
			// Fewer than 15 fields gives an empty label.
			if (info == null || info.size() < 15){
				return "";
			}
			else {
				// Builds one CSV line of 17 quoted fields: 15 info fields, the primary ID and the
				// current user name, ended by CRLF.
				matLabel += "\"" + info.get(0) + '"'+ ",";
				matLabel += "\"" + info.get(1) +'"'+ ",";
				matLabel += "\"" + info.get(2) +'"' + ",";
				matLabel += "\"" + info.get(3) +'"' + ",";
				matLabel += "\"" + info.get(4) +'"' + ",";
				matLabel += "\"" + info.get(5) +'"' + ",";
				matLabel += "\"" + info.get(6) +'"' + ",";
				matLabel += "\"" + info.get(7) +'"'+ ",";
				matLabel += "\"" + info.get(8) +'"' + ",";
				matLabel += "\"" + info.get(9) +'"' + ",";
				matLabel += "\"" + info.get(10) +'"' + ",";
				matLabel += "\"" + info.get(11) +'"' + ",";
				matLabel += "\"" + info.get(12) +'"' + ",";
				matLabel += "\"" + info.get(13) +'"' + ",";
				matLabel += "\"" + info.get(14) +'"' + ",";	
				matLabel += "\""+ ui.getPrimaryID() +'"'+ ",";
				matLabel += "\"" + session.getSysUserProfile().getName() +'"' ;
				matLabel += "\r\n";
			}

		}  catch (Exception e)  {
			// Errors are logged only, never rethrown.
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
		return matLabel;}
	protected void calculateSortingSystemString(Transaction trans, UniqueItem ui,  UniqueItemScanInfo uisi) {
		boolean useDigisort = isUseDigisort();
		try {
			// The telegram is only built when Digisort is enabled and this workstation has a
			// sorting system attached; otherwise the scan info keeps no sorting-system string.
			if (((useDigisort) && (pdWorkstation.isSortingSystemAtached(session.getWorkstation().getID()))))  {
				ArrayList flags = ui.getAllUniqueItemFlags();
				String sortaddress = "";
				if (flags != null){
					// The first flag in list order with a non-empty sort address wins and
					// overrides the customer's outscan sort mode.
					for (Iterator it = flags.iterator(); it.hasNext();){
						Flag uif = (Flag)it.next();
						if (uif.getSortAddress() != null && !uif.getSortAddress().equals("")){
							sortaddress = uif.getSortAddress();
							break;
						}                          
					}
				}
				if  (sortaddress.equals("")){
					// Only modes 1 to 7 have a mapping here, so modes 8, 9 and 10 always end up at
					// the overflow address.
					switch(ui.getCustomer().getOutScanSort())  {
					case  1:
						sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getSortAddress(); break;
					case  2:  if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getSortAddress(); break;
					case  3:  if (((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser() != null) sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getSortAddress1(); break;
					case  4:  if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null) sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getSortAddress(); break;
					case  5: if (ui.getCustomer().getServiceTeam()!=null){
						pdServiceTeam.load(trans, ui.getCustomer().getServiceTeam()); sortaddress = ui.getCustomer().getServiceTeam().getSortAddress(); 
					} break;
					case  6:  if (ui.getFinishingMethod()!=null){
						pdFinishingMethod.load(trans, ui.getFinishingMethod()); sortaddress =  ui.getFinishingMethod().getSortAddress();
					} 
					break;
					case  7:  
						pdSizeDefinition.load(trans, ui.getSizeDefinition());
						sortaddress =   ui.getSizeDefinition().getSortAddress();
						break;
					}		
				}  
				if  (sortaddress == null) sortaddress = "";
				// Mode 0 means no sorting, so an unresolved address only falls back to the
				// overflow address for modes other than 0.
				if  ((sortaddress.equals("")) && (ui.getCustomer().getOutScanSort() != 0)){
					sortaddress = getOverflowSortaddress();
				}  
				if  (!sortaddress.equals(""))  {
					// Exactly two address characters are sent: "7" is padded to "07", and "123" is
					// cut to "12".
					if  (sortaddress.length() < 2) sortaddress = "0"+sortaddress; 
					// telegram framed by control characters 15 and 3: "001", workstation prefix, two-digit address
					uisi.setSortingsystemString( ((char)15) + "001" + session.getWorkstationCode().substring(0,1)+ sortaddress.substring(0,2) + ((char)3));
				}
			}
		}  catch (Exception e)  {
			// Any failure, including an empty workstation code, is only logged, and the telegram
			// stays unset.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
	public void setIsInscanDate(boolean bIsSetInscanDate) {
		m_bIsSetInscanDate = bIsSetInscanDate;
	}
	protected void updateUniqueItemRouteInfoForInscan(Transaction trans, UniqueItem uniqueItem, boolean scanByRoute) throws ServerArchipelException {
		
		// Pool items get no planned outbound route or date, so their planned delivery date below
		// also becomes null.
		if (uniqueItem instanceof UniqueItemPool && uniqueItem.getUniqueItemRoute() != null){
			uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
		}
		if (uniqueItem.getUniqueItemRoute() != null)
			uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());  
		if (scanByRoute){
			if (uniqueItem.getUniqueItemRoute() != null){
				// The route record is keyed by the item ID, so the route and the item share one
				// ID.
				uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
				Plant routePlant = null;
				// A plant is only passed when internal-processing checking is on and the product
				// does not allow pack contents; otherwise the route control is looked up with a
				// null plant.
				if (checkForInternalProcessingBU && uniqueItem.getProduct().getOrPackContentsAllowed()==0) {
					if (uniqueItem.getBusinessUnit().getPlant()!=null && uniqueItem.getBusinessUnit().getPlant().getID()>0) {
						routePlant = uniqueItem.getBusinessUnit().getPlant();
					} 
					else {
						// A missing or non-positive plant ID on the business unit is replaced by a
						// lookup through the business unit ID.
						long idPlant = pdPlant.getPlantForBusinessUnit(trans, uniqueItem.getBusinessUnit().getID());
						routePlant = new Plant(idPlant);
					}
				}
				RouteControl rc = createRouteControl(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute(), uniqueItem.getUniqueItemRoute().getPlannedOutDate(), routePlant);
				// With no route control, neither the stop nor the route record is updated.
				if (rc != null) {
					// -1 stands for "no delivery point", used for pool items and for wearers
					// without a delivery point, dispenser or locker. The fallback order matches
					// sort mode 4.
					long delPoint_ID = -1;
					if (uniqueItem instanceof UniqueItemNonPool){
						UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueItem;
						WearerEmployment wearerEmployment = uinp.getWearerEmployment();
						DeliveryPoint delPoint = null;
						if (wearerEmployment.getDeliveryPoint() != null)
							delPoint = 	wearerEmployment.getDeliveryPoint();
						else if (wearerEmployment.getGarmentDispenser() != null)
							delPoint = wearerEmployment.getGarmentDispenser().getDeliveryPoint();
						else if (wearerEmployment.getLocker() != null)
							delPoint = wearerEmployment.getLocker().getDeliveryPoint();
						if (delPoint != null){
							delPoint_ID = delPoint.getID();
						}
					}
					pdStop.updateStopForInscan(trans, uniqueItem.getCustomer().getID(), rc.getID(), delPoint_ID);

					// The planned stop is only looked up when none is set yet and a planned date
					// exists. It may still be null after the lookup.
					if (uniqueItem.getUniqueItemRoute().getPlannedOutStop()== null 
							&& uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null){
						Stop plannedOutStop = null;
						plannedOutStop = pdStop.getStopForCustomerForRoute(trans, uniqueItem.getCustomer().getID(),
								uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID(),
								uniqueItem.getUniqueItemRoute().getPlannedOutDate(), delPoint_ID); 

						uniqueItem.getUniqueItemRoute().setPlannedOutStop(plannedOutStop);
						if (plannedOutStop != null)
							uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(plannedOutStop.getRouteControl());
					}
					pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());
				}
			}
		}
		else{
			if (uniqueItem.getUniqueItemRoute() != null)
				uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());  
		}
	}
	protected Status getStatus(String code){
		// Both failures throw unchecked exceptions: one when no scan statuses are loaded, one when
		// the code is unknown. The first exact code match is returned.
		if (scanStatuses == null || scanStatuses.size()==0)
			throw new UnsupportedOperationException("No SCAN STATUS FOUND !!!");
		for (Iterator it=scanStatuses.iterator(); it.hasNext();){
			Status status = (Status)it.next();
			if (status.getCode().equals(code))
				return status;
		}
		throw new IllegalArgumentException("No SCAN STATUS of code "+code+" FOUND !!!");

	}
	protected void updateFlagsList(UniqueItem uniqueItem, java.util.ArrayList scanFlags,  java.util.ArrayList allowedFlags) throws ServerArchipelException {
		updateFlagsList(uniqueItem, scanFlags, allowedFlags, false);
	}
	protected void updateFlagsList(UniqueItem uniqueItem, java.util.ArrayList scanFlags,  java.util.ArrayList allowedFlags, Flag flagRepairPointer) throws ServerArchipelException {
		updateFlagsList(uniqueItem, scanFlags, allowedFlags, flagRepairPointer, false);
	}
	protected void updateFlagsList(UniqueItem uniqueItem, java.util.ArrayList scanFlags,  java.util.ArrayList allowedFlags, boolean fromOutscan) throws ServerArchipelException {
		updateFlagsList(uniqueItem, scanFlags, allowedFlags, null, fromOutscan);

	}
	protected void updateFlagsList(UniqueItem uniqueItem, java.util.ArrayList scanFlags,  java.util.ArrayList allowedFlags, Flag flagRepairPointer, boolean fromOutscan)  throws ServerArchipelException {
		// Every item flag that is not in allowedFlags, or is not a UniqueItemFlag, is removed
		// through the iterator. A null allowedFlags therefore removes all of them.
		if (uniqueItem.getAllUniqueItemFlags() != null && uniqueItem.getAllUniqueItemFlags().size() !=0){
			for (Iterator it =  uniqueItem.getAllUniqueItemFlags().iterator(); it.hasNext();){
				Flag flag = (Flag)it.next();
				if (allowedFlags == null)
					allowedFlags = new java.util.ArrayList();
				// allowedFlags holds FlagOptions, matched against the item flag through equals.
				int index = allowedFlags.indexOf(flag);
				if (index != -1){
					FlagOptions fo = (FlagOptions)allowedFlags.get(allowedFlags.indexOf(flag));
					// Flags that need no confirmation are reported back through scanFlags.
					// Confirmed flags are expected to be there already with an answer.
					if (!fo.isConfirm()){
						if (scanFlags == null)
							scanFlags = new java.util.ArrayList();	 
						ScanFlag sf = new ScanFlag(flag, null);
						scanFlags.add(sf.createVO());
					}
					if (flag instanceof UniqueItemFlag){
						UniqueItemFlag uiFlag = (UniqueItemFlag)flag;
						// The special replacement flag is kept when called from outscan, even if
						// its options say to remove it. specialReplFlagID is 0 unless set.
						if (fo.isRemove() && ( flag.getID() != specialReplFlagID || !fromOutscan)){
							
							if (!fo.isConfirm()){
								// 'D' marks the flag for deletion when the item is stored.
								uiFlag.setDbFlag('D');
							}
							else {
								if (scanFlags != null){
									int sIndex = scanFlags.indexOf(flag);
									if (sIndex != -1){
										ScanFlagVO sFlag = ScanFlagVO.extractVO(scanFlags.get(sIndex));
										// A flag that needs confirmation is only deleted when the
										// operator answered "Y".
										if ("Y".equals(sFlag.getFlagResponse()))
											uiFlag.setDbFlag('D');
										
									}
								}
							}
							if (flagRepairPointer != null){
								// The repair flag is deleted regardless of the confirmation
								// answer, but only when its options allow removal.
								if (flag.equals(flagRepairPointer)){
									uiFlag.setDbFlag('D');
								}
							}
						}
					}
					else it.remove();
				}
				else it.remove();				
			}
		}

	}

}
