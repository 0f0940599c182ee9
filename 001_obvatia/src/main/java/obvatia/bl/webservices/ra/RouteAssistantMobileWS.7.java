package obvatia.bl.webservices.ra;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContactCategoryDTO;
import obvatia.dto.ra.ContactCauseDTO;
import obvatia.dto.ra.ContactPersonFunctionDTO;
import obvatia.dto.ra.ContactPhraseDTO;
import obvatia.dto.ra.ContactResolutionDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS{

    public ArrayList<ContactCategoryDTO> exportAllContactCategoriesData(Transaction trans) {
        ArrayList<ContactCategoryDTO> contactCategoryDTOList = new ArrayList<ContactCategoryDTO>();
        @SuppressWarnings("unchecked")
		ArrayList<ContactCategory> contactCategories = new ArrayList<ContactCategory>();
        try {
            contactCategories = pdContactCategory.getCollection(trans, null);
        } catch (Exception e) {
        }
        ContactCategoryDTO contactCategoryDTO = null;
        for (ContactCategory cc : contactCategories) {
            contactCategoryDTO = new ContactCategoryDTO();
            contactCategoryDTO.setContactCategory_ID(cc.getID());
            contactCategoryDTO.setCode(cc.getCode());
            contactCategoryDTO.setDefault(cc.isDefaultContactCategory());
            contactCategoryDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
            contactCategoryDTOList.add(contactCategoryDTO);
        }
        return contactCategoryDTOList;
    }
    
    public ArrayList<ContactCauseDTO> exportAllContactCausesData(Transaction trans) {
        ArrayList<ContactCauseDTO> contactCauseDTOList = new ArrayList<ContactCauseDTO>();
        @SuppressWarnings("unchecked")
		ArrayList<ContactCause> contactCauses = new ArrayList<ContactCause>();
        try {
            contactCauses = pdContactCause.getCollection(trans, null);
        } catch (Exception e) {
        }
        ContactCauseDTO contactCauseDTO = null;
        for (ContactCause cc : contactCauses) {
            contactCauseDTO = new ContactCauseDTO();
            contactCauseDTO.setContactCause_ID(cc.getID());
            contactCauseDTO.setCode(cc.getCode());
            contactCauseDTO.setDefault(cc.isDefaultCause());
            contactCauseDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
            contactCauseDTOList.add(contactCauseDTO);
        }
        return contactCauseDTOList;
    }
    
    public ArrayList<ContactResolutionDTO> exportAllContactResolutionsData(Transaction trans) {
        ArrayList<ContactResolutionDTO> contactResolutionDTOList = new ArrayList<ContactResolutionDTO>();
        @SuppressWarnings("unchecked")
		ArrayList<ContactResolution> contactResolutions = new ArrayList<ContactResolution>();
        try {
            contactResolutions = pdContactResolution.getCollection(trans, null);
        } catch (Exception e) {
        }
        ContactResolutionDTO contactResolutionDTO = null;
        for (ContactResolution cr : contactResolutions) {
            contactResolutionDTO = new ContactResolutionDTO();
            contactResolutionDTO.setContactResolution_ID(cr.getID());
            contactResolutionDTO.setCode(cr.getCode());
            contactResolutionDTO.setDefault(cr.isDefaultResolution());
            contactResolutionDTO.setDescription(getDescriptionToExport(cr, session.getCurrentLanguage()));
            contactResolutionDTOList.add(contactResolutionDTO);
        }
        return contactResolutionDTOList;
    }
    
    public ArrayList<ContactPersonFunctionDTO> exportAllContactPersonFunctionsData(Transaction trans) {
        ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList = new ArrayList<ContactPersonFunctionDTO>();
        @SuppressWarnings("unchecked")
		ArrayList<ContactPersonFunction> contactPersonFunctions = new ArrayList<ContactPersonFunction>();
        try {
            contactPersonFunctions = pdContactPersonFunction.getCollection(trans, null);
        } catch (Exception e) {
        }
        ContactPersonFunctionDTO contactPersonFunctionDTO = null;
        for (ContactPersonFunction cpf : contactPersonFunctions) {
            contactPersonFunctionDTO = new ContactPersonFunctionDTO();
            contactPersonFunctionDTO.setContactPersonFunction_ID(cpf.getID());
            contactPersonFunctionDTO.setCode(cpf.getCode());
            contactPersonFunctionDTO.setDescription(getDescriptionToExport(cpf, session.getCurrentLanguage()));
            contactPersonFunctionsList.add(contactPersonFunctionDTO);
        }
        return contactPersonFunctionsList;
    }
    
    public ArrayList<ContactPhraseDTO> exportAllContactPhrasesData(Transaction trans) {
        ArrayList<ContactPhraseDTO> contactPhraseDTOList = new ArrayList<ContactPhraseDTO>();
        @SuppressWarnings("unchecked")
		ArrayList<PredefinedContactNotes> predefinedContactNotes = new ArrayList<PredefinedContactNotes>();
        try {
            predefinedContactNotes= pdPredefinedContactNotes.getCollection(trans, null);
        } catch (Exception e) {
        }
        ContactPhraseDTO contactPhraseDTO = null;
        for (PredefinedContactNotes pcn : predefinedContactNotes) {
            contactPhraseDTO = new ContactPhraseDTO();
            contactPhraseDTO.setContactPhrase_ID(pcn.getID());
            contactPhraseDTO.setPhrase(getDescriptionToExport(pcn, session.getCurrentLanguage()));
            contactPhraseDTO.setSequencenumber(pcn.getSequenceNumber());
            contactPhraseDTOList.add(contactPhraseDTO);
        }        
        return contactPhraseDTOList;
    }    

    public void processAllGarmentTransactions(Transaction trans, List<TransactionDTO> allGarmentTrans) throws ServerArchipelException, WebServicesException, Exception { 
        if (allGarmentTrans == null || allGarmentTrans.size() <= 0) {
            writeMessage("No Garment Transactions found to import!");
            return;
        }        
        String msgError = "";
        try {
            ListIterator<TransactionDTO> itGarmentTrans = allGarmentTrans.listIterator();
            TransactionDTO garmentTrans = null;
            writeMessage("START processing Garment Transactions ");
            RouteTransaction masterRoute = null;
            long masterRouteTransaction_ID = -1;
            while (itGarmentTrans.hasNext()) {
                garmentTrans = itGarmentTrans.next();
                RouteTransaction rt = new RouteTransaction();
                rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType()));
                pdRouteTransactionType.load(trans, rt.getRouteTransactionType());
                Timestamp nowTS = new Timestamp(System.currentTimeMillis());
                if (rt.getRouteTransactionType().isApproveManually_YN()) {
                    rt.setApprovalStatus(0);
                }
                else {
                    rt.setApprovalStatus(1);
                    rt.setApprovalTimestamp(nowTS);
                    rt.setApprovedBySystemUserID(trans.getSysUserID());
                }
                rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
                rt.setMobileDevice(mobileDevice);
                rt.setStop(new Stop(garmentTrans.getStopID()));
                if (garmentTrans.getWearerID() != null && garmentTrans.getWearerID() > 0) {
                    rt.setWearer(new Wearer(garmentTrans.getWearerID()));
                }
                if (garmentTrans.getWearerInvID() != null && garmentTrans.getWearerInvID() > 0) {
                    rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
                }
                if (garmentTrans.getReasonCodeID() != null && garmentTrans.getReasonCodeID() > 0) {
                    rt.setReasonCode(new ReasonCode(garmentTrans.getReasonCodeID()));
                }
                rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
                rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
                rt.setImportedTimestamp(nowTS);
                rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
                if (garmentTrans.getLongDate1() != null) {
                    rt.setDateValue1(ABSUtil.fromLongToDate(garmentTrans.getLongDate1()));
                }
                if (garmentTrans.getLongDate2() != null) {
                    rt.setDateValue2((garmentTrans.getLongDate2() != 20991231L) ? ABSUtil.fromLongToDate(garmentTrans.getLongDate2()) : ABSUtil.getABSMaxDate());
                }
                if (garmentTrans.getLong1() != null) {
                    rt.setNumberValue1(garmentTrans.getLong1());
                }
                if (garmentTrans.getLong2() != null) {
                    rt.setNumberValue2(garmentTrans.getLong2());
                }
                if (garmentTrans.getLong3() != null) {
                    rt.setNumberValue3(garmentTrans.getLong3());
                }  
                if (garmentTrans.getLong4() != null) {
                    rt.setNumberValue4(garmentTrans.getLong4());
                }  
                if (garmentTrans.getLong5() != null) {
                    rt.setNumberValue5(garmentTrans.getLong5());
                }  
                if (garmentTrans.getLong6() != null) {
                    rt.setNumberValue6(garmentTrans.getLong6());
                }    
                if (garmentTrans.getLong7() != null) {
                    rt.setNumberValue7(garmentTrans.getLong7());
                } 
                if (garmentTrans.getLong8() != null) {
                    rt.setNumberValue8(garmentTrans.getLong8());
                } 
                if (garmentTrans.getLong9() != null) {
                    rt.setNumberValue9(garmentTrans.getLong9());
                }   
                if (garmentTrans.getLong10() != null) {
                    rt.setNumberValue10(garmentTrans.getLong10());
                }
                if (garmentTrans.getString1() != null) {
                    rt.setStringValue1(garmentTrans.getString1());
                }
                if (garmentTrans.getString2() != null) {
                    rt.setStringValue2(garmentTrans.getString2());
                }
                if (garmentTrans.getString3() != null) {
                    rt.setStringValue3(garmentTrans.getString3());
                }  
                if (garmentTrans.getString4() != null) {
                    rt.setStringValue4(garmentTrans.getString4());
                }  
                if (garmentTrans.getString5() != null) {
                    rt.setStringValue5(garmentTrans.getString5());
                }  
                if (garmentTrans.getString5() != null) {
                    rt.setStringValue5(garmentTrans.getString5());
                }  
                if (garmentTrans.getString6() != null) {
                    rt.setStringValue6(garmentTrans.getString6());
                }  
                if (garmentTrans.getString7() != null) {
                    rt.setStringValue7(garmentTrans.getString7());
                }  
                if (garmentTrans.getString8() != null) {
                    rt.setStringValue8(garmentTrans.getString8());
                }  
                if (garmentTrans.getString9() != null) {
                    rt.setStringValue9(garmentTrans.getString9());
                }  
                if (garmentTrans.getString10() != null) {
                    rt.setStringValue10(garmentTrans.getString10());
                }
                if (garmentTrans.getDouble1() != null) {
                    rt.setDoubleValue1(garmentTrans.getDouble1());
                }
                if (garmentTrans.getDouble2() != null) {
                    rt.setDoubleValue2(garmentTrans.getDouble2());
                }
                if (garmentTrans.getDouble3() != null) {
                    rt.setDoubleValue3(garmentTrans.getDouble3());
                }  
                if (garmentTrans.getDouble4() != null) {
                    rt.setDoubleValue4(garmentTrans.getDouble4());
                }  
                if (garmentTrans.getDouble5() != null) {
                    rt.setDoubleValue5(garmentTrans.getDouble5());
                }  
                if (garmentTrans.getDouble6() != null) {
                    rt.setDoubleValue6(garmentTrans.getDouble6());
                }  
                if (garmentTrans.getDouble7() != null) {
                    rt.setDoubleValue7(garmentTrans.getDouble7());
                }  
                if (garmentTrans.getDouble8() != null) {
                    rt.setDoubleValue8(garmentTrans.getDouble8());
                }  
                if (garmentTrans.getDouble9() != null) {
                    rt.setDoubleValue9(garmentTrans.getDouble9());
                }  
                if (garmentTrans.getDouble10() != null) {
                    rt.setDoubleValue10(garmentTrans.getDouble10());
                }
                try {
                    if (rt.getRouteTransactionType().getID() == 300L) {
                        // maybe this is a new transaction with a link to the master
                        if (masterRouteTransaction_ID != -1 && masterRoute == null) { // -1 means: no master transaction yet
                            masterRoute = new RouteTransaction(masterRouteTransaction_ID);
                            pdRouteTransaction.load(trans, masterRoute);
                        }
                        if (masterRoute != null && masterRoute.getStop().getID() == rt.getStop().getID() && masterRoute.getNumberValue7() == rt.getNumberValue7()) { // link to the master transaction
                            rt.setMasterRouteTransaction(masterRoute);
                            pdRouteTransaction.create(trans, rt);
                        }
                        else { // master transaction
                            masterRouteTransaction_ID = pdRouteTransaction.create(trans, rt);
                            long oldMasterRouteTransaction_ID = pdRouteTransaction.getOldMasterRouteTransactionID(trans, garmentTrans); 
                            if (oldMasterRouteTransaction_ID != -1) {
                                masterRouteTransaction_ID = oldMasterRouteTransaction_ID;
                            }
                            pdRouteTransaction.load(trans, rt);
                            rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransaction_ID));
                            masterRoute = null;
                            pdRouteTransaction.store(trans, rt);
                        }
                    } else {
                        pdRouteTransaction.create(trans, rt);
                    }
                    if (rt.getRouteTransactionType().getID() == 311L) {
                        processModifyWearerTransaction(trans, rt);
                    }                    
                }
                catch (Exception ex) {
                    writeError("Error occurred while creating Garment Transaction for transactiontype " + msgError, ex);
                }
            }
        } catch (RuntimeException re) {
            writeError("Error occurred on upload while processing Garment Transactions. " + msgError, re);
            throw new WebServicesException("999");
        } catch (Exception e) {
            writeError("Error occurred on upload while processing Garment Transactions. " + msgError, e);
            throw new WebServicesException("999");
        } finally {
            writeMessage("END processing Garment Transactions");            
        }
    }
    
    private void processContainerTransactionUnload(Transaction trans, RouteTransaction routeTrans, long stopID) throws Exception {
        long packingNoteContainerID = routeTrans.getNumberValue1();
        Timestamp scanDateTime = routeTrans.getPdaCreationTimestamp();
        writeMessage("For PackingNoteContainer ID " + packingNoteContainerID + ", stopID " + stopID + "  process STOP_TRANSACTION_UNLOAD_SCAN transaction !", 1);
        PackingNoteContainer pnc = new PackingNoteContainer(packingNoteContainerID);
        if (packingNoteContainerID > 0) { // scan linked to a packing note container
            pdPackingNoteContainer.load(trans, pnc);
            pnc.setDeliveryScanTimestamp(scanDateTime);
            pdPackingNoteContainer.storeInfo(trans, pnc);
            if (pnc.getContainer() != null) {
                Container container = (Container)pdContainer.getContainer(trans, routeTrans.getStringValue1());
                setStatusForContainerScanTransactions(trans, routeTrans, scanDateTime, container, 21);
                createContainerScanTransaction(trans, routeTrans, stopID, packingNoteContainerID, container, "546");  
            }            
        }
        else { // scan without a packing note container
            Container container = (Container)pdContainer.getContainer(trans, routeTrans.getStringValue1());
            if (container != null) {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("stop_id", 1, Long.valueOf(stopID), 9);
                ArrayList<PackingNote> pns = pdPackingNote.getCollection(trans, sc);
                DistributionPoint dp = null;
                if (pns == null || pns.size() == 0) { // no packing note: use the delivery point of the route stop
                    Stop stop = new Stop(stopID);
                    pdStop.load(trans, stop);
                    if (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null && stop.getRouteStop().getDeliveryPoint().getID() > 0) {
                        ArrayList<DistributionPoint> dps = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(trans, routeTrans.getRouteControl().getID(), stopID);
                        if (dps != null && dps.size() > 0) {
                            dp = dps.get(0);
                        }
                    }
                    else { // no packing note and no route stop delivery point: use the first distribution point of the customer at the stop
                        dp = pdDistributionPoint.getFirstDistributionPointOfCustomer(trans, stop.getCustomer().getID(), false, 0L, true);                    
                    }
                 } else {
                    PackingNote pn = pns.get(0);
                    pdPackingNote.load(trans, pn);
                    dp = pn.getDistributionPoint();
                }
                setStatusForContainerScanTransactions(trans, routeTrans, scanDateTime, container, 21);
                createContainerScanTransaction(trans, routeTrans, stopID, packingNoteContainerID, container, "546");
            }
            else {
                writeError("Could not find container, stopID " + stopID);
            }
        }
    }

    private void processContainerTransactionPickUp(Transaction trans, RouteTransaction routeTrans, long stopID) throws Exception {
        Timestamp scanDateTime = routeTrans.getPdaCreationTimestamp();
        Container container = (Container)pdContainer.getContainer(trans, routeTrans.getStringValue1());
        if (container != null && container.getID() > 0) {
            setStatusForContainerScanTransactions(trans, routeTrans, scanDateTime, container, 22);
            createContainerScanTransaction(trans, routeTrans, stopID, null, container, "547");
        }
        else {
            writeError("Container "+routeTrans.getStringValue1()+" not found at stop " + stopID);
        }
    }

}
