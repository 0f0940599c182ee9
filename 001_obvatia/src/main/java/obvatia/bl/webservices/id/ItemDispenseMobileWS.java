/*
 * Handles one synchronization request from a mobile item-dispense client inside a single
 * transaction. synchronizeData validates the web user, writes the uploaded wearer assignments
 * (with their scans and unique-item updates) and item flags, then fills the response with
 * customers, distribution points, wearer employments, products, flags, sizes and assignments
 * before committing. The fields webUser, uniqueItemMap and inScanMode carry state between these
 * steps, so the helpers rely on synchronizeData having set webUser first and on
 * loadListOfUniqueItem running before any scan is built. Errors are reported to the client through
 * the response's error code rather than thrown.
 */
package obvatia.bl.webservices.id;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerTempAssignment;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dto.id.ItemDispenseCustomerDTO;
import obvatia.dto.id.ItemDispenseSyncronizeRequestDTO;
import obvatia.dto.id.ItemDispenseUIFlagDTO;
import obvatia.dto.id.ItemDispenseWearerAssignmentDTO;
import obvatia.dto.id.ItemDispenseWearerEmploymentDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps per-call state in instance fields, so the result of each helper depends on values left by
 * earlier steps of the same synchronizeData call.
 */
public class ItemDispenseMobileWS extends MethodObject implements IItemDispenseMobileWS {

    private Session session;
    private IPDWEBUser pdWebUser;
    private IPDWEBUserCustomer pdWebUserCustomer;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDProduct pdProduct;
    private IPDUniqueItem pdUniqueItem;
    private IPDFlag pdFlag;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDWearerTempAssignment pdWearerTempAssignment;
    private IPDScan pdScan;
    /**
     * Filled by loadListOfUniqueItem and keyed by unique item id; processScan looks items up here
     * and skips any id that is absent.
     */
    private Map<Long , UniqueItem> uniqueItemMap = new HashMap();
    /**
     * Set by synchronizeData from the login name and read by checkWebUser, downloadData and
     * processWearerTempAssignment.
     */
    private WEBUser webUser = null ;
    /**
     * True when the web user's soiled scan type is "S"; it chooses the soiled transaction type,
     * whether soiled scans get a stay, when washes are counted and the flag passed to the
     * unique-item update.
     */
    private boolean inScanMode = false;
    /**
     * Set in checkWebUser; if the module lookup throws, it keeps the value it had before (false on
     * a new instance), so the user is rejected with WU008.
     */
    private boolean hasItemDispenseModule = false;

    public ItemDispenseMobileWS(Session session){
        this.session = session;
    }

    /**
     * Returns the response in every case; on failure it carries an error code instead of throwing,
     * and the transaction is committed only when every step finished without an exception.
     */
    public ItemDispenseWebUserDTO synchronizeData(ItemDispenseSyncronizeRequestDTO itemDispenseDownloadDTO){
        Transaction trans = null;
        ItemDispenseWebUserDTO responseDTO = new ItemDispenseWebUserDTO();
        try{
            trans = TransactionManager.getInstance().getTransaction(session);

            webUser = pdWebUser.getWebUserItemDispLogin( trans , itemDispenseDownloadDTO.getWebUserLoginName());

            // checkWebUser writes "OK" only when all checks pass, so any other code, or none,
            // stops here before anything is written; the finally block still releases the
            // transaction.
            checkWebUser(itemDispenseDownloadDTO , responseDTO , webUser);
            if (responseDTO.getErrorCode() == null || !"OK".equals(responseDTO.getErrorCode())){
               return responseDTO;
            }

            // Uploads are written first, so the download queries below run in the same transaction
            // after those changes.
            processUploadedData(trans , itemDispenseDownloadDTO);
            downloadData(trans , responseDTO);

            // Error codes set while filling the download (WU004, WU006, WU007) do not throw, so
            // the uploaded changes are still committed in those cases.
            trans.commit();
        } catch (Exception ex) {
            // The processing helpers wrap their failures in RuntimeException, which lands here:
            // the commit is skipped and the client gets GENERICERROR.
            responseDTO.setErrorCode("GENERICERROR");
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally{
            if(trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return responseDTO;
    }

    private void downloadData( Transaction trans , ItemDispenseWebUserDTO responseDTO) throws ServerArchipelException {
        fillWebUserInfo(responseDTO , webUser);
        fillWebUserData(trans , responseDTO , webUser);
    }

    /**
     * Fills the response stage by stage; each empty stage sets its error code and stops, leaving
     * later lists unset.
     */
    private void fillWebUserData(Transaction trans , ItemDispenseWebUserDTO responseDTO , WEBUser webUser ) throws ServerArchipelException {
        long languageId = webUser.getLanguage().getID();
        List<ItemDispenseCustomerDTO> customers  = pdWebUserCustomer.getWebUserCustomersForItemDispense(trans , webUser.getID());
        if (customers == null || customers.isEmpty()){
            responseDTO.setErrorCode("WU004");
            return;
        }
        responseDTO.setCustomerList(customers);

        List<Long> distributionPointIds = pdDistributionPoint.getAllActiveDistrPointIdsAndUpdateWebUser(trans , responseDTO);
        if(distributionPointIds.isEmpty()){
            responseDTO.setErrorCode("WU006");
            return;
        }

        // The returned list holds product ids at index 0 and size definition ids at index 1; an
        // empty list leads to an empty product id list and no size ids.
        List<Set<Long>> resultListIds = pdWearerEmployment.fillWearerEmplAndInvData(trans , responseDTO , distributionPointIds);
        List<Long> productIds = new ArrayList<>();
        if(!resultListIds.isEmpty()){
            productIds = new ArrayList<>(resultListIds.get(0));
        }
        // The wearer employment list is read back from responseDTO after the call above, so that
        // call must have placed it there.
        if(responseDTO.getWearerEmploymentList().isEmpty()){
            responseDTO.setErrorCode("WU007");
            return;
        }

        responseDTO.setProductList(pdProduct.getAllProducts(trans, productIds , languageId));
        responseDTO.setFlagList(pdFlag.getAllFlagsForGarments(trans , languageId));

        List<Long> sizeDefinitionIds = getSizeDefinitionIdList(trans, responseDTO, resultListIds, productIds);
        responseDTO.setSizeDefinitionList(pdSizeDefinition.getAllSizeDefinition(trans , sizeDefinitionIds , languageId));
        // Employment ids are taken from the list already sent to the client, so assignments are
        // returned only for those wearers.
        List<Long> wearerEmploymentIds = responseDTO.getWearerEmploymentList().stream().map(ItemDispenseWearerEmploymentDTO::getId).collect(Collectors.toCollection(ArrayList::new));
        responseDTO.setWearerAssignmentList(pdWearerTempAssignment.getAllWearerTempAssignment(trans , wearerEmploymentIds));
    }

    /**
     * Returns the union of size ids from wearer inventories and from unique items. Example:
     * inventories {3, 5} and unique items {5, 7} give [3, 5, 7], in the set's iteration order.
     */
    private List<Long> getSizeDefinitionIdList(Transaction trans, ItemDispenseWebUserDTO responseDTO, List<Set<Long>> resultListIds, List<Long> productIds) throws ServerArchipelException {
        if(resultListIds.isEmpty()){
            return new ArrayList<>();
        }
        Set<Long> sizeDefinitionIdsFromWearerInventories = resultListIds.get(1);
        // Besides returning size ids, this call fills unique items and flags into responseDTO, so
        // that data is only sent when resultListIds is non-empty.
        Set<Long> sizeDefinitionIdsFromUniqueItems = pdUniqueItem.fillAllUniqueItemsAndFlagsAndRetrieveSizeIds(trans , responseDTO , productIds);
        // Adds to the set returned by the unique-item call rather than to a copy.
        sizeDefinitionIdsFromUniqueItems.addAll(sizeDefinitionIdsFromWearerInventories);
        return new ArrayList<>(sizeDefinitionIdsFromUniqueItems);
    }

    private void fillWebUserInfo(ItemDispenseWebUserDTO responseDTO , WEBUser webUser) {
        responseDTO.setAbsInterfaceVersion("1");
        responseDTO.setWebUserID(webUser.getID());
        responseDTO.setWebUserName(webUser.getLoginName());
        responseDTO.setWebUserType(webUser.isItemDispenseInquiryOnly());
        // -1 tells the client that the user has no default distribution point.
        responseDTO.setDefaultDistrPointId(webUser.getDistributionPoint()!= null ? webUser.getDistributionPoint().getID() : -1L );
        responseDTO.setSizeRule(webUser.getItemDispenseSizeRule());
        responseDTO.setOverIssueRule(webUser.getItemDispenseOverIssueRule());
    }

    /**
     * Checks run in a fixed order and the first failure sets its code and returns. Both a missing
     * plant module and item dispense not being in use give WU008. A null size or over-issue rule
     * passes the empty-string checks; only "" is rejected.
     */
    private void checkWebUser(ItemDispenseSyncronizeRequestDTO itemDispenseDownloadDTO , ItemDispenseWebUserDTO responseDTO , WEBUser webUser) {
        if (webUser == null) {
            responseDTO.setErrorCode("WU001");
            return;
        }
        // The stored password is compared with the uploaded one using String.equals, so the match
        // is exact and case-sensitive.
        if (!webUser.getPassword().equals(itemDispenseDownloadDTO.getWebUserPassword())){
            responseDTO.setErrorCode("WU005");
            return;
        }
        if(!webUser.isActive()) {
            responseDTO.setErrorCode("WU002");
            return;
        }
        if(webUser.isReadOnly()) {
            responseDTO.setErrorCode("WU003");
            return;
        }
        try {
                hasItemDispenseModule = AppServer.getInstance().hasModule(webUser.getPlant().getCode() , "ITEMDISPENSE");
            } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }

        if(!hasItemDispenseModule){
            responseDTO.setErrorCode("WU008");
            return;
        }

        if(!webUser.isItemDispenseInUse()){
            responseDTO.setErrorCode("WU008");
            return;
        }

        if("".equals(webUser.getItemDispenseSizeRule())){
            responseDTO.setErrorCode("WU010");
            return;
        }

        if("".equals(webUser.getItemDispenseOverIssueRule())){
            responseDTO.setErrorCode("WU011");
            return;
        }

        responseDTO.setErrorCode("OK");
    }

    /**
     * Unique items are loaded before the assignments are processed because processScan reads
     * uniqueItemMap; flags are handled after all assignments.
     */
    private void processUploadedData(Transaction trans, ItemDispenseSyncronizeRequestDTO itemDispenseDownloadDTO) {
        if(itemDispenseDownloadDTO.getWearerAssignmentList() != null && !itemDispenseDownloadDTO.getWearerAssignmentList().isEmpty()){
            loadListOfUniqueItem(trans , itemDispenseDownloadDTO.getWearerAssignmentList());
            processWearerTempAssignment(trans , itemDispenseDownloadDTO.getWearerAssignmentList());
        }
        if(itemDispenseDownloadDTO.getUniqueItemFlagList() != null && !itemDispenseDownloadDTO.getUniqueItemFlagList().isEmpty()){
            processUniqueItemFlags(trans , itemDispenseDownloadDTO.getUniqueItemFlagList());
        }
    }

    private void processUniqueItemFlags(Transaction trans, List<ItemDispenseUIFlagDTO> uniqueItemFlagList) {
        for(ItemDispenseUIFlagDTO uniqueItemFlagDTO : uniqueItemFlagList){
            attachOrRemoveFlag(trans , uniqueItemFlagDTO);
        }
    }

    /**
     * Each record takes exactly one of three branches by which dates are present; a record with
     * neither date is skipped.
     */
    private void processWearerTempAssignment(Transaction trans, List<ItemDispenseWearerAssignmentDTO> wearerAssignmentList) {
        inScanMode = "S".equals(webUser.getItemDispenseSoiledScanType());
        for(ItemDispenseWearerAssignmentDTO wearerAssignADB : wearerAssignmentList ){
            if(wearerAssignADB.getCleanIssueDate() != null && wearerAssignADB.getSoiledCollectionDate() == null){
                processCleanIssueOnlyRecord(trans , wearerAssignADB);
            }
            if(wearerAssignADB.getCleanIssueDate() == null && wearerAssignADB.getSoiledCollectionDate() != null){
                processSoilIssueOnlyRecord(trans , wearerAssignADB);
            }
            if(wearerAssignADB.getCleanIssueDate() != null && wearerAssignADB.getSoiledCollectionDate() != null){
                processCleanAndSoilRecord(trans , wearerAssignADB);
            }
        }
    }

    /**
     * A clean issue already recorded for this item, employment and date is skipped, so
     * re-uploading the same record creates nothing twice. Any failure is logged and rethrown so
     * that synchronizeData aborts the whole sync.
     */
    private void processCleanIssueOnlyRecord(Transaction trans, ItemDispenseWearerAssignmentDTO wearerAssignADB) {
        try {
            boolean isAlreadyCleanIssued = pdWearerTempAssignment.isCleanIssueAlreadyDone(trans, wearerAssignADB.getUniqueItemId() , wearerAssignADB.getEmploymentId() , ABSUtil.fromLongToTimestamp(wearerAssignADB.getCleanIssueDate()) );
            if(!isAlreadyCleanIssued){
                // An existing record found for the item and clean date gets the clean date written
                // to it instead of a new row being created.
                WearerTempAssignment wearerTempAssignment = pdWearerTempAssignment.getLowestReturnedSoiledGreatherThanClean(trans , wearerAssignADB.getUniqueItemId() ,ABSUtil.fromLongToTimestamp(wearerAssignADB.getCleanIssueDate()) );
                if(wearerTempAssignment != null){
                    pdWearerTempAssignment.updateColumn(trans,"WEARERTEMPASSIGNMENT","ISSUETOWEARERDATE", wearerTempAssignment.getID(), ABSUtil.fromLongToTimestamp(wearerAssignADB.getCleanIssueDate()) );
                    // The in-memory date is set as well because processScan takes the scan
                    // timestamp, year, week and day from this object.
                    wearerTempAssignment.setIssueToWearerDate(ABSUtil.fromLongToTimestamp(wearerAssignADB.getCleanIssueDate()));
                } else{
                    wearerTempAssignment = convertAndroidWearerAssignToWearerAssignTemp(wearerAssignADB, null);
                    pdWearerTempAssignment.create(trans , wearerTempAssignment);
                }
                processScan(trans , wearerTempAssignment , true);
            }
        } catch (Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            throw new RuntimeException(e);
        }
    }

    /**
     * Soiled-only records have no duplicate check: a clean-issued record matched by item and
     * soiled date gets the return date, otherwise a new record holding only the soiled date is
     * created.
     */
    private void processSoilIssueOnlyRecord(Transaction trans, ItemDispenseWearerAssignmentDTO wearerAssignADB) {
        try{
             WearerTempAssignment wearerTempAssignment = pdWearerTempAssignment.getHighestCleanedLowerThanSoiled(trans, wearerAssignADB.getUniqueItemId(),ABSUtil.fromLongToTimestamp(wearerAssignADB.getSoiledCollectionDate()));
            if(wearerTempAssignment != null){
                pdWearerTempAssignment.updateColumn(trans,"WEARERTEMPASSIGNMENT","RETURNFROMWEARERDATE",wearerTempAssignment.getID(),ABSUtil.fromLongToTimestamp(wearerAssignADB.getSoiledCollectionDate()));
                // Kept in step with the database value because the soiled scan reads
                // getReturnFromWearerDate.
                wearerTempAssignment.setReturnFromWearerDate(ABSUtil.fromLongToTimestamp(wearerAssignADB.getSoiledCollectionDate()));
            } else {
                wearerTempAssignment = convertAndroidWearerAssignToWearerAssignTemp(wearerAssignADB ,null);
                pdWearerTempAssignment.create(trans, wearerTempAssignment);
            }
            processScan(trans , wearerTempAssignment, false);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            throw new RuntimeException(e);
        }
    }

    /**
     * An existing clean-issue record for the item, employment and date is loaded, overwritten with
     * the uploaded fields and stored, and only a soiled scan is added. For a new record both scans
     * are made, clean first, then the soiled scan below.
     */
    private void processCleanAndSoilRecord(Transaction trans, ItemDispenseWearerAssignmentDTO wearerAssignADB) {
        try {
            WearerTempAssignment wearerTempAssignment = pdWearerTempAssignment.getCleanIssueRecordForCertainDate(trans, wearerAssignADB.getUniqueItemId() , wearerAssignADB.getEmploymentId() , ABSUtil.fromLongToTimestamp(wearerAssignADB.getCleanIssueDate()));
            if(wearerTempAssignment != null){
                pdWearerTempAssignment.load(trans,wearerTempAssignment);
                wearerTempAssignment = convertAndroidWearerAssignToWearerAssignTemp(wearerAssignADB , wearerTempAssignment);
                pdWearerTempAssignment.store(trans , wearerTempAssignment);
            } else {
                wearerTempAssignment = convertAndroidWearerAssignToWearerAssignTemp(wearerAssignADB , null);
                pdWearerTempAssignment.create(trans , wearerTempAssignment);
                processScan(trans , wearerTempAssignment, true);
            }
            processScan(trans , wearerTempAssignment ,false);
        } catch (Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            throw new RuntimeException(e);
        }
    }

    /**
     * Reuses the given record when it is not null, otherwise starts a new one. Distribution point,
     * item link, origin 1 and a cleared return transaction type are always written; dates and
     * employment only when uploaded, so an existing record keeps its values for absent fields.
     */
    private WearerTempAssignment convertAndroidWearerAssignToWearerAssignTemp(ItemDispenseWearerAssignmentDTO wearerAssignADB ,WearerTempAssignment wearerTempAssignment) {
        if(wearerTempAssignment == null) {
            wearerTempAssignment = new WearerTempAssignment();
        }

        // The issue distribution point id is used for both clean and soiled records.
        wearerTempAssignment.setDistributionPoint(new DistributionPoint(wearerAssignADB.getIssueDistributionPointId()));
        wearerTempAssignment.setUniqueItemLink(new UniqueItemLink(wearerAssignADB.getUniqueItemId()));
        if(wearerAssignADB.getCleanIssueDate() != null){
            wearerTempAssignment.setIssueToWearerDate(ABSUtil.fromLongToTimestamp(wearerAssignADB.getCleanIssueDate()));
        }
        if(wearerAssignADB.getSoiledCollectionDate() != null){
            wearerTempAssignment.setReturnFromWearerDate(ABSUtil.fromLongToTimestamp(wearerAssignADB.getSoiledCollectionDate()));
        }
        wearerTempAssignment.setRfwTransactionType(null);
        wearerTempAssignment.setOrigin(1);
        if(wearerAssignADB.getEmploymentId() != null){
            wearerTempAssignment.setWearerEmployment(new WearerEmployment(wearerAssignADB.getEmploymentId()));
        }

        return wearerTempAssignment;
    }

    /**
     * Four cases: an existing flag with a closed date is removed; a missing flag with no closed
     * date is added with its raised date; an existing open flag or a missing closed flag is left
     * as is.
     */
    private void attachOrRemoveFlag(Transaction trans , ItemDispenseUIFlagDTO uniqueItemFlagDTO) {
        try {
            UniqueItemFlag uiFlag = pdUniqueItemFlag.getUniqueItemFlag(trans , uniqueItemFlagDTO.getUniqueItemId() , uniqueItemFlagDTO.getFlagId() ,false);
            if (uiFlag != null && uniqueItemFlagDTO.getClosedDate() != null){
                pdUniqueItemFlag.removeUniqueItemFlagForFlag(trans, uniqueItemFlagDTO.getUniqueItemId(), uniqueItemFlagDTO.getFlagId());
            } else if (uiFlag == null && uniqueItemFlagDTO.getClosedDate() == null){
                try {
                    pdUniqueItemFlag.addUniqueItemFlagRA( trans , uniqueItemFlagDTO.getUniqueItemId(), uniqueItemFlagDTO.getFlagId() , ABSUtil.fromLongToDate(uniqueItemFlagDTO.getRaisedDate()), "") ;
                } catch (Exception e) {
                    // A failed add is passed to handle and not rethrown, so it does not stop the
                    // other flags or the commit; other failures in this method abort the sync.
                    ExceptionHandlerServer.handle(e);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            throw new RuntimeException(e);
        }

    }

    /**
     * Replaces uniqueItemMap with items for every uploaded assignment's unique item id.
     */
    private void loadListOfUniqueItem(Transaction trans, List<ItemDispenseWearerAssignmentDTO> wearerAssignmentList) {
        try{
            List<Long> uniqueItemIds = wearerAssignmentList.stream().map(ItemDispenseWearerAssignmentDTO::getUniqueItemId).collect(Collectors.toCollection(ArrayList::new));
            uniqueItemMap = pdUniqueItem.getUniqueItemsForProcessingCleanAndSoilAssignments(trans , uniqueItemIds);
        } catch (Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            throw new RuntimeException(e);
        }
    }


    /**
     * When the unique item was not loaded, the assignment is still written but no scan is created
     * and the item is not updated.
     */
    private void processScan(Transaction trans , WearerTempAssignment wearerTempAssignment , boolean isCleanFlow){
        UniqueItem uniqueItem = uniqueItemMap.get(wearerTempAssignment.getUniqueItemLink().getID());
        if(uniqueItem != null){
            createScanAndChangeStatusForInBetweenScan(trans , wearerTempAssignment , uniqueItem , isCleanFlow);
            updateUniqueItem(trans , uniqueItem , isCleanFlow , wearerTempAssignment);
        }
    }


    /**
     * Builds a scan dated at the issue date for the clean flow or the return date for the soiled
     * flow, then fits it into the item's scan history by timestamp.
     */
    private void createScanAndChangeStatusForInBetweenScan(Transaction trans, WearerTempAssignment wearerTempAssignment, UniqueItem uniqueItem, boolean isCleanFlow) {
        try {
            Stay stay = getStay(isCleanFlow);
            long transactionTypeID = getTransactionType(isCleanFlow);
            Scan scan = uniqueItem.makeScan( session.toUserSession() , transactionTypeID);
            // A soiled scan gets a stay only in scan mode; otherwise the stay is left as makeScan
            // set it.
            if(isCleanFlow || inScanMode){
                scan.setStay(stay);
            }
            scan.setBusinessUnit(uniqueItem.getBusinessUnit());
            scan.setScanTimestamp(isCleanFlow?wearerTempAssignment.getIssueToWearerDate():wearerTempAssignment.getReturnFromWearerDate());
            scan.setCustomerLink(new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
            if(isCleanFlow && wearerTempAssignment.getWearerEmployment()!= null){
                scan.setWearerEmploymentLink(new WearerEmploymentLink(wearerTempAssignment.getWearerEmployment().getID()));
            }
            scan.setDistributionPointLink(new DistributionPointLink(wearerTempAssignment.getDistributionPoint().getID()));
            scan.setIssueDate(null);
            scan.setScanStation("");
            scan.setDaysLate(0);
            scan.setReasonCode(null);
            scan.setRoute(null);
            scan.setYear(ABSUtil.getYearNumber(isCleanFlow?wearerTempAssignment.getIssueToWearerDate():wearerTempAssignment.getReturnFromWearerDate()));
            scan.setWeek(ABSUtil.getWeekNumber(isCleanFlow?wearerTempAssignment.getIssueToWearerDate():wearerTempAssignment.getReturnFromWearerDate()));
            scan.setDayNo(ABSUtil.getABSDayOfWeek(isCleanFlow?wearerTempAssignment.getIssueToWearerDate():wearerTempAssignment.getReturnFromWearerDate()));
            // A failure while storing the transaction type on the assignment is handled without
            // aborting the scan.
            try{
                pdWearerTempAssignment.updateColumn(trans,"WEARERTEMPASSIGNMENT","RFWTRANSACTIONTYPE_ID",wearerTempAssignment.getID(),transactionTypeID);
            } catch (Exception e){
             ExceptionHandlerServer.handle(e);
            }
            // When a later scan already exists, the new scan takes over that scan's previous stay
            // and the new stay's id is passed for that later scan, so the chain of stays stays
            // continuous; otherwise the item's current stay becomes the previous stay.
            Scan nextChronologicalScan = pdScan.getNextChronologicalScan(trans , scan.getScanTimestamp(), uniqueItem.getID());
            if(nextChronologicalScan != null ){
                scan.setPrevStay(nextChronologicalScan.getPrevStay());
                pdScan.updateNextUniqueItemScan(trans , nextChronologicalScan.getID() , stay.getID());
            } else{
                scan.setPrevStay(uniqueItem.getStay());
            }
            // A failed scan insert is passed to handle and not rethrown, so updateUniqueItem still
            // runs.
            try {
                pdScan.create(trans , scan);
            } catch (Exception e){
                ExceptionHandlerServer.handle(e);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            throw new RuntimeException(e);
        }

    }

    /**
     * Looks up the stay id through AppServer, with a different second argument for the clean and
     * soiled flows, in the session's locale.
     */
    private Stay getStay(boolean isCleanFlow) throws ServerArchipelException {
        Stay stay;
        if(isCleanFlow){
            stay = new Stay(AppServer.getInstance().getStayID(1 ,23,session.getLocale()));
        } else{
            stay = new Stay(AppServer.getInstance().getStayID(1 ,30,session.getLocale()));
        }
        return stay;
    }

    /**
     * Clean scans always use code "71"; soiled scans use "515" in scan mode and "75" otherwise.
     */
    private long getTransactionType(boolean isCleanFlow) throws ServerArchipelException {
        long transactionTypeID;
        if(isCleanFlow){
             transactionTypeID = AppServer.getInstance().getTransactionTypeID("71",session.getLocale());
        } else if(inScanMode){
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("515",session.getLocale());
        } else{
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("75",session.getLocale());
        }
        return transactionTypeID;
    }

    /**
     * Copies stay and dates from the latest scan in history, which may be a later scan than the
     * one just created when the upload is backdated.
     */
    private void updateUniqueItem(Transaction trans , UniqueItem uniqueItem , boolean isCleanFlow, WearerTempAssignment wearerTempAssignment) {
        try {
            Scan lastContainerScan = pdScan.getLastChronologicalScan(trans, uniqueItem.getID());
            // Stay and previous stay are each copied only when set on that scan, so a null never
            // overwrites the item's value.
            if(lastContainerScan.getStay() != null){
                uniqueItem.setStay(lastContainerScan.getStay());
                uniqueItem.setStayChangeDate(lastContainerScan.getScanTimestamp());
            }
            if(lastContainerScan.getPrevStay() != null){
                uniqueItem.setPrevStay(lastContainerScan.getPrevStay());
                uniqueItem.setLastScanDate(lastContainerScan.getScanTimestamp());
            }
            // Only the first character of the COUNTWASHESAT plant setting is used.
            char countWashesAtSystemSetting = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),"COUNTWASHESAT").charAt(0);
            // A wash is counted once per scan: on a soiled return when in scan mode with setting
            // 'I', or on a clean issue when not in scan mode with setting 'O'. Example: with 'O'
            // and no scan mode, a clean issue raises 12 washes to 13 and the soiled scan adds
            // none.
            if((inScanMode && countWashesAtSystemSetting == 'I' && !isCleanFlow) ||
                (!inScanMode && countWashesAtSystemSetting == 'O' && isCleanFlow)){
                uniqueItem.setWashesTotal(uniqueItem.getWashesTotal()+ 1);
            }
            // Only pool items carry a distribution point, which is set to the assignment's issue
            // point.
            if(uniqueItem instanceof UniqueItemPool && wearerTempAssignment.getDistributionPoint() != null){
                ((UniqueItemPool) uniqueItem).setDistributionPoint(wearerTempAssignment.getDistributionPoint());
            }
            // The final argument is true for clean scans and the scan-mode flag for soiled scans.
            pdUniqueItem.updateUniqueItemForProcessingCleanAndSoilAssignments(trans , uniqueItem, isCleanFlow?true:inScanMode);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            throw new RuntimeException(e);
        }
    }




}
