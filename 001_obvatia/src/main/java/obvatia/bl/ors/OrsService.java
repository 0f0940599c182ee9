/*
 * Builds and maintains OR pack items and cleanroom batches on top of data-access objects, with
 * every public method working inside a Transaction passed in by the caller. Creating a pack runs
 * in steps: generateUniqueItemForORS saves a pool item and returns it with its new ID, and
 * generateUniqueORPackForORS reuses that ID for the pack record. generateScanRecordForORS and
 * createPrintQueueForTSORS then record the creation scan and queue a label. The cleanroom methods
 * move batches forward or back through statuses, reject or close them, attach sterilization runs
 * to their content, and record a scan through createScanRecord for each item they touch. Business
 * unit, plant, workstation and locale all come from the current session.
 */
package obvatia.bl.ors;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.ors.IPDCart;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.ors.IPDCleanroomBatchCountContent;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.ors.IPDSterilizationRun;
import obvatia.dal.ors.IPDSterilizer;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDTreatmentType;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The Service Class that contains logic that needs to be implemented
 * when using specific logic for ORS
 *
 */
@Service
public class OrsService extends GenericService {

    /**
     * Data-access handles for the tables this service reads and writes; each call receives the
     * caller's Transaction rather than opening its own.
     */
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueORPack pdUniqueORPack;
    private IPDScan pdScan;
    private IPDLabelPrinter pdLabelPrinter;
    private IPDPlant pdPlant;
    private IPDCountry pdCountry;
    private IPDReasonCode pdReasonCode;
    private IPDQualityGrade pdQualityGrade;
    private IPDLabelLayout pdLabelLayout;
    private IPDTreatmentType pdTreatmentType;
    private IPDCleanroomBatch pdCleanroomBatch;
    private IPDCleanroomBatchContent pdCleanroomBatchContent;
    private IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;
    private IPDSterilizationRun pdSterilizationRun;
    private IPDSterilizer pdSterilizer;
    private IPDCleanroomBatchCountContent pdCleanroomBatchCountContent;	
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDCart pdCart;
    private IPDCleanCountDelivery pdCleanCountDelivery;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    
    /**
     * Creates printqueue for the the Unique ORPack/Item
     * @param trans - the Transaction type parameter
     * @param uniqueORPack - the UniqueORPack type parameter
     * @param ui - the Unique Item type parameter
     * @throws obvatia.exceptions.ServerArchipelException
     */ 
    public PrintQueue createPrintQueueForTSORS(Transaction trans, UniqueORPack uniqueORPack, UniqueItem ui) throws ServerArchipelException {
        PrintQueue pq = null;
        try {
            // A PACKLABELPRINTING value of 1 prints with the layout stored on the pack itself; any
            // other value falls back to the business unit's OR production layout.
            int ssPackLabelPrinting = AppServer.getIntSettingValue("PACKLABELPRINTING");
            LabelLayout ll = null;
            if (ssPackLabelPrinting == 1) {
                ll = uniqueORPack.getLabelLayout();
            } else {
                ll = getSession().getCurrentBusinessUnit().getOrProductionLabelLayout();
            }
            // Loads the layout's details so its label type and ID can be read below.
            pdLabelLayout.loadInfo(trans, ll);
            // The order of these two checks matters: type 6 becomes 9 and is not touched again,
            // while type 4 becomes 6 only after the 6 check has already run, so it ends as 6
            // rather than 9.
            if (ll.getLabelType() == 6) {
                ll.setLabelType(9);
            }
            if (ll.getLabelType() == 4) {
                ll.setLabelType(6);
            }
            // The printer is looked up by layout ID and the session's workstation; when none is
            // configured, nothing is queued.
            LabelPrinter labelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(trans, ll.getID(), getSession().getWorkstation().getID());
            if (labelPrinter == null) {
                throw new ServerArchipelException(getResourceBundle().getString("msgNoLabelPrinterFound"));
            }
            // The queue record uses the adjusted label type, so a layout of type 4 is queued as
            // type 6.
            pq = applicationAccessService.createPrinterQueueRecord(trans, ui, ll.getLabelType(), labelPrinter.getID(), ll.getID(), 1, null, -1, null, true, false);
        } catch (Exception ex) {
            // Any failure, including the missing-printer exception thrown above, is passed to
            // ExceptionHandlerServer.handle; pq is returned as null if the handler returns instead
            // of throwing.
            ExceptionHandlerServer.handle(ex);
        }
        return pq;
    }
    
    /**
     * Generates the Unique Item for ORS
     * @param trans - the Transaction type parameter
     * @param distributionPointId - the id of the distribution point
     * @param productORPack - the ProductORPack type parameter
     * @param sizeDefinitionId - the id of the size definition
     * @param finishingMethodId - the id of the finishing method
     * @param plannedDeliveryDate - a Date type parameter, planned delivery date
     * @throws obvatia.exceptions.ServerArchipelException
     */ 
    public UniqueItem generateUniqueItemForORS(Transaction trans, long distributionPointId, ProductORPack productORPack, 
            long sizeDefinitionId, long finishingMethodId, java.util.Date plannedDeliveryDate) throws ServerArchipelException {    
        // get new primary ID
        String uiPrimaryID = scanService.generateIdCode(trans, 6);
        
        // create and initialize unique Item
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The item starts with ID -1 and gets its real ID only from pdUniqueItem.create at the
        // end, so anything built from ui.getID() before then sees -1.
        UniqueItem ui = new UniqueItemPool(-1L);
        ui.setBusinessUnit(getSession().getCurrentBusinessUnit());
        ui.setPrimaryID(uiPrimaryID);
        ui.setIdCodeSequenceNumber(1);
        // Initial status and stay are resolved from codes to IDs through AppServer in the
        // session's locale.
        ui.setStatus(new Status(AppServer.getInstance().getStatusID("OR", "10", getSession().getLocale())));
        ui.setPrevStatus(null);
        ui.setStatusChangeDate(now);
        ui.setStay(new Stay(AppServer.getInstance().getStayID(3, 10, getSession().getLocale())));
        ui.setPrevStay(null);
        ui.setStayChangeDate(now);
        // The java.util.Date argument is converted to java.sql.Date; a null planned delivery date
        // stays null.
        ui.setPlannedDeliveryDate(plannedDeliveryDate != null ? new Date(plannedDeliveryDate.getTime()) : null);
        ui.setLastInScanDate(null);
        ui.setLastOutScanDate(null);
        ui.setLastScanDate(now);
        ui.setItemInfoUpdateDate(new Date(now.getTime()));
        ui.setProduct(new Product(productORPack.getID()));
        ui.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
        ui.setFinishingMethod(new FinishingMethod(finishingMethodId));
        ui.setPoolItem(3);
        ui.setWashesTotal(0);
        ui.setRepairsTotal(0);
        ui.setRewashTotal(0);
        ui.setCustomerOwned(false);
        ui.setRelatedCustomer(null);
       ((UniqueItemPool)ui).setDistributionPoint(new DistributionPoint(distributionPointId));
        ui.setDeliveryFromStock(false);
        ui.setStartRentFrom(0);
        ui.setLeaseWeeks(null);
        ui.setReplacementPrice(0.0);
        ui.setResidualValueAmount(0.0);
        ui.setResidualValue(0.0);
        ui.setSubstituteProduct(null);
        ui.setSubstituteSizeDefinition(null);
        // A sterile value of 0 gives the item ABSUtil's maximum date as expiry; otherwise the
        // expiration code computes a date counted from today, and a pack type without an
        // expiration code leaves the date null.
        if (productORPack.getSterile() == 0) {
            ui.setExpirationDate(ABSUtil.getABSMaxDate());
        } else {
            ui.setExpirationDate(productORPack.getExpirationCode() != null ? productORPack.getExpirationCode().getExpirationDate(new Date(now.getTime())) : null);
        }
        // save Unique Fixed Info
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(ui.getID());
        uif.setPurchaseDate(new Date(now.getTime()));
        uif.setNumberOfIssues(0);
        uif.setEndDateFullRent(new Date(now.getTime()));
        uif.setDaysInCircPrevIssue(0);
        uif.setDaysInStockPrevious(0);
        uif.setPurchasePrice(0.0);
        // The supplier defaults to the pack product's own supplier and is replaced by the business
        // unit's default supplier only when the plant has the ADVANCEDPURCHASING module.
        Supplier defaultSupplier = productORPack.getSupplier();
        if (hasAdvancedPurchasing()) { 
            defaultSupplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(trans, getSession().getCurrentBusinessUnit().getID());
        }
        uif.setSupplier(defaultSupplier);
        // The currency is reached through the plant and its country, each loaded from the database
        // first so that getCountry and getDefaultCurrency return filled objects.
        Plant plant = new Plant(getSession().getCurrentBusinessUnit().getPlant().getID()); 
        pdPlant.loadInfo(trans, plant);
        Country plantCountry = plant.getCountry();
        pdCountry.loadInfo(trans, plantCountry);
        Currency plantCurrency = plantCountry.getDefaultCurrency();
        uif.setCurrency(plantCurrency);
        uif.setReasonCode(pdReasonCode.getFirstReasonCodeForORS(trans));
        uif.setSystemUserID(getSession().getSysUserProfile().getID());
        uif.setTimestamp(now);
        uif.setTemporaryID(false);
        uif.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(trans, true, false));		
        ui.setUniqueItemFixedInfo(uif);
        // The fixed info is attached before the save so it is present when create runs; the
        // returned ID then replaces -1 on the returned object.
        ui.setID(pdUniqueItem.create(trans, ui));
        return ui;
    }
    
    /**
     * Generates the UniqueORPack for ORS
     * @param trans - the Transaction type parameter
     * @param productORPack - the ProductORPack type parameter
     * @param ui - the Unique Item type parameter
     * @param employee - the Employee type parameter
     * @param deliveryPoint - the DeliveryPoint type parameter
     * @param assemblePackingNoteLineId - the id of the assemble packing note line
     * @throws obvatia.exceptions.ServerArchipelException
     */  
    public UniqueORPack generateUniqueORPackForORS(Transaction trans, ProductORPack productORPack, UniqueItem ui, Employee employee, DeliveryPoint deliveryPoint, long assemblePackingNoteLineId) throws ServerArchipelException {
        // The pack record shares its ID with the unique item, so ui must already have been saved,
        // as generateUniqueItemForORS does.
        UniqueORPack uiop = new UniqueORPack(ui.getID());
        uiop.setTreatmentType(productORPack.getTreatmentType());
        // Same sterile rule as for the item, but using the expiration code's stock expiration
        // date, counted from now.
        if (productORPack.getSterile() == 0) {
            uiop.setStockExpirationDate(ABSUtil.getABSMaxDate());
        } else {
            uiop.setStockExpirationDate(productORPack.getExpirationCode() != null ? productORPack.getExpirationCode().getStockExpirationDate(new Date(System.currentTimeMillis())) : null);        
        }
        uiop.setCreationEmployee(employee);
        uiop.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
        // The pack keeps the product's assembly layout, which createPrintQueueForTSORS uses when
        // PACKLABELPRINTING is 1.
        uiop.setLabelLayout(productORPack.getAssemlyLabelLayout());
        uiop.setAssembleEmployee(null);
        // Assembly start is stamped now, while the end time, seconds and the load, delivery,
        // cancel and recall fields start empty or zero.
        uiop.setAssembleTimestamp(new Timestamp(System.currentTimeMillis()));
        uiop.setAssembleEndTimestamp(null);
        uiop.setAssembleSeconds(0);
        uiop.setLoadEmployee(null);
        uiop.setLoadTimestamp(null);
        uiop.setDeliveryEmployee(null);
        uiop.setDeliveryTimestamp(null);
        uiop.setCancelEmployee(null);
        uiop.setCancelTimestamp(null);
        uiop.setRecallEmployee(null);
        uiop.setRecallTimestamp(null);
        uiop.setReasoneCode(null);
        uiop.setDeliveryPoint(deliveryPoint);
        uiop.setAssemblePackingNoteLine(new PackingNoteLine(assemblePackingNoteLineId));
        // The ID returned by create replaces the shared one on the returned object.
        uiop.setID(pdUniqueORPack.create(trans, uiop));
        return uiop;
    }

    /**
     * Records the creation scan of a new pack: product, size, stay and status are copied from the
     * item, the treatment type from the pack, and year, week and day come from today's date.
     * Customer, wearer and distribution point links stay null. It needs the saved item's ID for
     * the unique-item link, so it runs after both generate methods.
     */
    public void generateScanRecordForORS(Transaction trans, UniqueItem ui, UniqueORPack uiop) throws ServerArchipelException {
        Date sysDate = new Date(System.currentTimeMillis());
        Scan scan = new Scan();
        scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
        scan.setPrimaryID(ui.getPrimaryID());
        scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
        scan.setCustomerLink(null);
        scan.setWearerEmploymentLink(null);
        scan.setDistributionPointLink(null);
        scan.setProductLink(new ProductLink(ui.getProduct().getID()));
        scan.setSizeDefinitionLink(new SizeDefinitionLink(ui.getSizeDefinition().getID()));
        scan.setStay(ui.getStay());
        scan.setStatus(ui.getStatus());
        scan.setScanStation(getSession().getWorkstationCode());
        scan.setIssueDate(null);
        scan.setRoute(null);
        scan.setReasonCode(null);
        scan.setCustomerOwned(false);
        scan.setYear(ABSUtil.getYearNumber(sysDate));
        scan.setWeek(ABSUtil.getWeekNumber(sysDate));
        scan.setDayNo(ABSUtil.getABSDayOfWeek(sysDate));
        scan.setQualityGrade(null);
        scan.setPrevStay(null);
        // The transaction type is the fixed ID 600.
        scan.setTransactionType(new TransactionType(Long.parseLong("600")));
        scan.setDaysLate(0);
        scan.setUniqueItemLink(new UniqueItemLink(ui.getID()));
        scan.setSecondaryID(null);
        scan.setBatchnumber(null);
        scan.setScanDateOffset(0);
        scan.setWashingProcess(null);
        scan.setTreatmentType(uiop.getTreatmentType());
        pdScan.create(trans, scan);
    }

    /**
     * Searches the given codes from the second-last element down to index 1 for a known treatment
     * type and returns the first word of the first match. Index 0 and the last element are never
     * checked: with four elements only indices 2 and 1 are tried, and with fewer than three
     * elements the loop does not run and null is returned.
     */
    public String getTreatmentTypeForCode(Transaction trans, String[] treatmentTypeCodes) throws ServerArchipelException {
        try {
            for (int j = treatmentTypeCodes.length - 2; j > 0; j--) {
                try {
                    // Only the part before the first whitespace is looked up, and words longer
                    // than 12 characters are skipped without a database call.
                    String codeToFind = treatmentTypeCodes[j].split("\\s+")[0].trim();
                    if (codeToFind != null && codeToFind.length() <= 12) {
                        // A failure for one element is swallowed by the inner catch, and the loop
                        // moves on to the next lower index.
                        long treatmentTypeID = pdTreatmentType.getTreatmentTypeForCode(trans, codeToFind);
                        // An ID of 0 or less counts as not found.
                        if (treatmentTypeID > 0) {
                            return treatmentTypeCodes[j].split("\\s+")[0];
                        }
                    }
                } catch (Exception e) {
                    // do nothing, probably not a treatment type
                }
            }
            return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Reports whether the plant of the current business unit has the ADVANCEDPURCHASING module;
     * any failure is logged and treated as no module.
     */
    private boolean hasAdvancedPurchasing() {
        boolean hasADVANCEDPURCHASING = false;
        try {
            hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
        } catch (Exception ex) {
            hasADVANCEDPURCHASING = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return hasADVANCEDPURCHASING;
    }

    /**
     * Moves the listed batches one step forward from currentStatus. With the completion setting 0,
     * statuses 1, 4, 5, 6 and 8 lead to washed, dried, folded, out of cleanroom and completed, and
     * any other status changes nothing. With any other setting only status 1 moves, straight to
     * out of cleanroom. Failures are logged only, so the caller's transaction goes on.
     */
    public void updateCleanroomBatchToNextStatus(Transaction trans, List<Long> cleanroomBatchIDList, int currentStatus, int cleanroomBatchCompletionSystemSetting) {
        if (cleanroomBatchCompletionSystemSetting == 0) {
            switch (currentStatus) {
                case 1:
                    try {
                        pdCleanroomBatch.updateCleanroomBatchStatusToWashed(trans, cleanroomBatchIDList);
                    } catch (ServerArchipelException ex) {
                        ExceptionHandler.handleWithLogOnly(ex, "");
                    }
                    break;
                case 4:
                    try {
                        pdCleanroomBatch.updateCleanroomBatchStatusToDried(trans, cleanroomBatchIDList);
                    } catch (ServerArchipelException ex) {
                        ExceptionHandler.handleWithLogOnly(ex, "");
                    }
                    break;
                case 5:
                    try {
                        pdCleanroomBatch.updateCleanroomBatchStatusToFolded(trans, cleanroomBatchIDList);
                    } catch (ServerArchipelException ex) {
                        ExceptionHandler.handleWithLogOnly(ex, "");
                    }
                    break;
                case 6:
                    try {
                        pdCleanroomBatch.updateCleanroomBatchStatusToOutOfCleanroom(trans, cleanroomBatchIDList);
                    } catch (ServerArchipelException ex) {
                        ExceptionHandler.handleWithLogOnly(ex, "");
                    }
                    break;
                case 8:
                    try {
                        pdCleanroomBatch.updateCleanroomBatchStatusToCompleted(trans, cleanroomBatchIDList);
                    } catch (ServerArchipelException ex) {
                        ExceptionHandler.handleWithLogOnly(ex, "");
                    }
                    break;
                                
            }
        } else if (currentStatus == 1) {
            try {
                pdCleanroomBatch.updateCleanroomBatchStatusToOutOfCleanroom(trans, cleanroomBatchIDList);
            } catch (ServerArchipelException ex) {
                ExceptionHandler.handleWithLogOnly(ex, "");
            }
        }
    }


    /**
     * For each detail row, first tries to drop the batch customer record with that ID, which the
     * DAO does only when no content row still links to it; when nothing is deleted, the content
     * row with the same ID is removed instead. It then loads the item by its ID code and records a
     * scan of transaction type "0" for it.
     */
    public void deleteCleanroomBatchContent(Transaction trans, List<DTOCleanroomBatchDetails> dtoCleanroomBatchDetails) throws ServerArchipelException {
        for (DTOCleanroomBatchDetails cb: dtoCleanroomBatchDetails) {
            boolean deleted = pdCleanroomBatchCustomer.deleteIfNotLinkedToCleanroomBatchContent(trans, cb.getID());
            if (!deleted) {
                pdCleanroomBatchContent.remove(trans, cb.getID());
            }
            UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(trans, getSession().getCurrentBusinessUnit().getID(), cb.getIdCode()); 
            pdUniqueItem.load(trans, ui);
            createScanRecord(trans, ui, "0");
        }
    }
    
    /**
     * Builds a scan from the item's current state for the given transaction type code, which is
     * resolved to an ID in the session's locale. Its timestamp is set to the current time plus
     * 1000 ms before saving.
     */
    public void createScanRecord(Transaction trans, UniqueItem ui, String transactionType) throws ServerArchipelException {
        Scan scan = ui.makeScan(getSession().toUserSession(), AppServer.getInstance().getTransactionTypeID(transactionType, getSession().getLocale()));
        scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000L));
        pdScan.create(trans, scan);
    }

    /**
     * Steps the listed batches back: with setting 0, status 1 returns to open, 5 to washed and 6
     * to dried, and other statuses are left as they are; with any other setting only status 1
     * returns to open. Errors are logged, not thrown.
     */
    public void updateCleanroomBatchToPreviousStatus(Transaction trans, List<Long> cleanroomBatchIDList, int currentStatus, int cleanroomBatchCompletionSystemSetting) {
        if (cleanroomBatchCompletionSystemSetting == 0) {
        switch (currentStatus) {
            case 1:
                try {
                    pdCleanroomBatch.updateCleanroomBatchStatusBackToOpen(trans, cleanroomBatchIDList);
                } catch (ServerArchipelException ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "");
                }
                break;
            case 5:
                try {
                    pdCleanroomBatch.updateCleanroomBatchStatusBackToWashed(trans, cleanroomBatchIDList);
                } catch (ServerArchipelException ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "");
                }
                break;
            case 6:
                try {
                    pdCleanroomBatch.updateCleanroomBatchStatusBackToDried(trans, cleanroomBatchIDList);
                } catch (ServerArchipelException ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "");
                }
                break;       
            }
        } else if (currentStatus == 1) {
            try {
                pdCleanroomBatch.updateCleanroomBatchStatusBackToOpen(trans, cleanroomBatchIDList);
            } catch (ServerArchipelException ex) {
                ExceptionHandler.handleWithLogOnly(ex, "");
            }
        }
    }

    /**
     * Creates the run first so it has an ID, then writes that ID onto the batch's scanned and
     * counted content for the product in the detail row.
     */
    public void createSterilizationRunAndUpdateCleanRoomBatch(Transaction trans, SterilizationRun sterilizationRun, DTOCleanroomBatchDetails cleanroomBatchDetailsDto, long cleanroomBatchId) throws ServerArchipelException {
        createSterilizationRunForCleanRoomBatch(trans, sterilizationRun, cleanroomBatchId);
        addSterilizationRunForCleanRoomBatchProduct(trans, sterilizationRun, cleanroomBatchDetailsDto, cleanroomBatchId);
    }

    /**
     * Saves the run, then raises its sterilizer's charge number counter by one: the sterilizer is
     * reloaded so the increment starts from the stored value, and a stored 41, for example, is
     * written back as 42 through updateColumn.
     */
    public void createSterilizationRunForCleanRoomBatch(Transaction trans, SterilizationRun sterilizationRun, long cleanroomBatchId) throws ServerArchipelException {
        pdSterilizationRun.create(trans, sterilizationRun);
        
        pdSterilizer.loadInfo(trans, sterilizationRun.getSterilizer());
        sterilizationRun.getSterilizer().setChargeNumberCounter(sterilizationRun.getSterilizer().getChargeNumberCounter() + 1);
        pdSterilizer.updateColumn(trans, "STERILIZER", "STERILIZER_ID", sterilizationRun.getSterilizer().getID(), "CHARGENUMBERCOUNTER", sterilizationRun.getSterilizer().getChargeNumberCounter(), 1);

    }

    /**
     * Links the run by its ID to both content kinds, scanned items in batch content and counted
     * quantities in count content; the run must already have been created.
     */
    public void addSterilizationRunForCleanRoomBatchProduct(Transaction trans, SterilizationRun sterilizationRun, DTOCleanroomBatchDetails cleanroomBatchDetailsDto, long cleanroomBatchId) throws ServerArchipelException {
        pdCleanroomBatchContent.updateSterilizationRunForCleanroomBatchContent(trans, sterilizationRun.getID(), cleanroomBatchId, cleanroomBatchDetailsDto);
        pdCleanroomBatchCountContent.updateSterilizationRunForCleanroomBatchCountContent(trans, sterilizationRun.getID(), cleanroomBatchId, cleanroomBatchDetailsDto);
    }

    /**
     * Reads the first character of the plant's COUNTWASHESAT setting. A missing or empty setting
     * throws inside the try, is logged, and yields a space, which never equals the 'I' that
     * callers test for.
     */
    public char getCountWashesAt() throws ServerArchipelException {
        try {
            return AppServer.getInstance().getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "COUNTWASHESAT").charAt(0);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return ' ';
        }
    }

    /**
     * Rejects a batch and undoes what it set up. Wash counts are decreased only when the batch
     * status is 0 and COUNTWASHESAT starts with 'I'; with any other status or setting the items
     * are updated without the decrease.
     */
    public void rejectAndUpdateCleanroomBatch(Transaction trans, CleanroomBatch cleanroomBatch, long cartID) throws ServerArchipelException {
        boolean decreaseUniqueItemWashes = false;
        char countWashesAtSystemSetting = getCountWashesAt();
        if (cleanroomBatch.getBatchStatus() == 0 && countWashesAtSystemSetting == 'I') {
            decreaseUniqueItemWashes = true;
        }
        pdCleanroomBatch.updateRejectedCleanroomBatch(trans, cleanroomBatch);
        // The internal cart is cleared only when the batch has one, and the given cart is
        // disconnected only for a positive cartID, so 0 or less skips that step.
        if (cleanroomBatch.getInternalCart() != null) {
            pdCleanroomBatch.clearInternalCartForCleanroomBatch(trans, cleanroomBatch);
        }
        if (cartID > 0) {
            pdCart.disconnectCartFromCleanroombatch(trans, cartID, -1);
        }

        // Count lines only have their soil count and delivery variation effects reversed here;
        // passing false keeps the count records themselves.
        List<CleanroomBatchCountContent> cleanroomBatchCounts = pdCleanroomBatchCountContent.getCleanroomBatchCountsForSoilCount(trans, cleanroomBatch.getID());
        if (cleanroomBatchCounts != null && !cleanroomBatchCounts.isEmpty()) {
            deleteCleanroomBatchCountContent(trans, cleanroomBatchCounts, false);
        }

        // The general item update runs in every case; the NonPool update is added only when washes
        // are being decreased.
        pdUniqueItem.updateUniqueItemsForCleanroomBatch(trans, cleanroomBatch.getID(), decreaseUniqueItemWashes); 
        if (decreaseUniqueItemWashes) {
            pdUniqueItem.updateUniqueItemNonPoolForCleanroomBatch(trans, cleanroomBatch.getID()); 
        }

        // Each item listed in the batch content is loaded by primary ID in the current business
        // unit, so makeScan sees its stored state, and gets a scan of transaction type "634".
        List<String> uniqueItemPrimaryIdList = pdCleanroomBatchContent.getUniqueItemsForCleanroomBatch(trans, cleanroomBatch.getID());
        for (String primaryID: uniqueItemPrimaryIdList) {
            UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(trans, getSession().getCurrentBusinessUnit().getID(), primaryID);
            pdUniqueItem.load(trans, ui);
            createScanRecord(trans, ui, "634");
        }
    }

    /**
     * Creates one sterilization run and links it to the count and scanned content of every product
     * in the list; an empty list still creates the run and raises the sterilizer counter.
     */
    public void addSterilizationForAutocomplete(Transaction trans, SterilizationRun sterilizationRun, List<DTOCleanroomBatchDetails> productsForAutocompleteWithSterilizationRequired, long cleanroomBatchId) throws ServerArchipelException {
        createSterilizationRunForCleanRoomBatch(trans, sterilizationRun, cleanroomBatchId);

        for (DTOCleanroomBatchDetails cleanroomBatchDetailsDto: productsForAutocompleteWithSterilizationRequired) {
            pdCleanroomBatchCountContent.updateSterilizationRunForCleanroomBatchCountContent(trans, sterilizationRun.getID(), cleanroomBatchId, cleanroomBatchDetailsDto);
            pdCleanroomBatchContent.updateSterilizationRunForCleanroomBatchContent(trans, sterilizationRun.getID(), cleanroomBatchId, cleanroomBatchDetailsDto);
        }

    }

    /**
     * Records a "634" scan for each primary ID in the list, loading each item first; these are the
     * same per-item steps as at the end of rejectAndUpdateCleanroomBatch.
     */
    public void updateUniqueItemsNotScannedOutStatusForAutocomplete(Transaction trans, List<String> uniqueItemPrimaryIdList) throws ServerArchipelException {
        for (String primaryID : uniqueItemPrimaryIdList) {
            UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(trans, getSession().getCurrentBusinessUnit().getID(), primaryID);
            pdUniqueItem.load(trans, ui);
            createScanRecord(trans, ui, "634");
        }
        
    }

    /**
     * Sets the new status on the batch object before writing it, then stores the closing date; a
     * repair batch is also completed at once.
     */
    public void closeCleanroomBatch(Transaction trans, CleanroomBatch batch, int status) throws ServerArchipelException {
        try {
            batch.setBatchStatus(status);
            pdCleanroomBatch.changeCleanroomBatchStatus(trans, batch);
            pdCleanroomBatch.setClosingDate(trans, batch);
            if (batch.isRepairBatch()) {
                // repair batch -> complete batch
                pdCleanroomBatch.setCompletionDate(trans, batch);   
                boolean decreaseUniqueItemWashes = false;
                char countWashesAtSystemSetting = getCountWashesAt();
                // This test reads the status just set from the parameter, so washes are decreased
                // only when the caller closes with status 0 and COUNTWASHESAT starts with 'I'.
                if (batch.getBatchStatus() == 0 && countWashesAtSystemSetting == 'I') {
                    decreaseUniqueItemWashes = true;
                }

                // Unlike rejection, closing a repair batch passes true, so the count records are
                // removed after their soil count and delivery variation effects are reversed.
                List<CleanroomBatchCountContent> cleanroomBatchCounts = pdCleanroomBatchCountContent.getCleanroomBatchCountsForSoilCount(trans, batch.getID());
                if (cleanroomBatchCounts != null && !cleanroomBatchCounts.isEmpty()) {
                    deleteCleanroomBatchCountContent(trans, cleanroomBatchCounts, true);
                }
                pdUniqueItem.updateUniqueItemsForCleanroomBatch(trans, batch.getID(), decreaseUniqueItemWashes);
                if (decreaseUniqueItemWashes) {
                    pdUniqueItem.updateUniqueItemNonPoolForCleanroomBatch(trans, batch.getID()); 
                }
                
                // Selects all content rows of this batch and removes them one by one by ID.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("CLEANROOMBATCH", 1, Long.valueOf(batch.getID()), 9);
                List<CleanroomBatchContent> cbcList = pdCleanroomBatchContent.getCollection(trans, sc);
                for (CleanroomBatchContent cbc: cbcList) {
                    pdCleanroomBatchContent.remove(trans, cbc.getID());
                }
                
            }
        } catch (SQLException e) {
            // Only SQLException is caught here; a ServerArchipelException from the DAO calls goes
            // straight to the caller.
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Writes the new quantity to the count row, then passes the same object to the soil count line
     * and delivery variation updates, all in the caller's transaction.
     */
    public void modifyCleanroomBatchCountContent(Transaction trans, CleanroomBatchCountContent cbcc) throws ServerArchipelException {
        pdCleanroomBatchCountContent.updateColumn(trans, "CLEANROOMBATCHCOUNTCONTENT", "CLEANROOMBATCHCOUNTCONTENT_ID", cbcc.getID(), "QUANTITY", cbcc.getQuantity(), 1);
        pdCleanroomBatchCountContent.updateSoilCountLine(trans, cbcc);
        pdCleanroomBatchCountContent.updateDeliveryVariations(trans, cbcc);
    }

    /**
     * For each count record, reverses its effect on the soil count line and on delivery
     * variations; the record itself is removed only when deleteCleanroomBatchCountRecords is true.
     * Rejection passes false and repair-batch closing passes true.
     */
    public void deleteCleanroomBatchCountContent(Transaction trans, List<CleanroomBatchCountContent> cleanroomBatchCountContents, boolean deleteCleanroomBatchCountRecords) throws ServerArchipelException {
        for (CleanroomBatchCountContent cbcc : cleanroomBatchCountContents) {
            pdCleanroomBatchCountContent.deleteCleanroomBatchCountContentUpdateSoilCountLine(trans, cbcc);
            pdCleanroomBatchCountContent.deleteCleanroomBatchCountContentUpdateDV(trans, cbcc);
            if (deleteCleanroomBatchCountRecords) {
                pdCleanroomBatchCountContent.remove(trans, cbcc.getID());
            }
        }
    }

    /**
     * Looks for the item's customer container in the batch content first and falls back to the
     * batch-level lookup only when that returns an empty string; the first lookup must not return
     * null, since isEmpty is called on its result.
     */
    public String getCustomerContainerForOutscan(Transaction trans, UniqueItemScanInfo uisi, long cbId) throws ServerArchipelException, SQLException {
        String result = pdCleanroomBatch.getCustomerContainerForOutscanFromContent(trans, uisi, cbId);
        if (result.isEmpty()) {
            result = pdCleanroomBatch.getCustomerContainerForOutscan(trans, uisi, cbId);
        }
        return result;
    }

    /**
     * Without the redisplay flag, returns the run found for the whole batch. With it, the run
     * comes from the product's counted content when its count-in is positive, otherwise from
     * scanned content when its scan-in is positive, and is null when both are 0 or less; a product
     * with both counted and scanned items uses the counted one.
     */
    public SterilizationRun findSterilizationRunForCleanroomBatchOrItem(Transaction trans, long cleanroomBatchID, DTOCleanroomBatchDetails cleanroomBatchDetailsDto, boolean redisplaySterilizationForCurrentProduct) throws ServerArchipelException {
        if (!redisplaySterilizationForCurrentProduct) {
            return pdSterilizationRun.findSterilizationRunForCleanroomBatch(trans, cleanroomBatchID);
        } else {
            if (cleanroomBatchDetailsDto.getCountIn() > 0) {
                return pdCleanroomBatchCountContent.getSterilizationRunForCleanroomBatchCountContent(trans, cleanroomBatchID, cleanroomBatchDetailsDto);
            } else if (cleanroomBatchDetailsDto.getScanIn() > 0) {
                return pdCleanroomBatchContent.getSterilizationRunForCleanroomBatchContent(trans, cleanroomBatchID, cleanroomBatchDetailsDto);
            } else {
                return null;
            }
        }
    }

    /**
     * Merges content lines that share a key, as matched by isCleanroomBatchContentLineInList, and
     * sums their quantities. A merged line is the later DTO, which takes the summed quantity and
     * moves to the end of the list: lines A(3), B(2), A(4) come out as B(2), A(7). The DTOs
     * returned by the DAO are changed in place.
     */
    public List<DTOCleanroomBatchContent> getCleanroomBatchContent(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
        List<DTOCleanroomBatchContent> result = Collections.emptyList();
        List<DTOCleanroomBatchContent> list = new ArrayList<>(); 
        result = pdCleanroomBatch.getCleanroomBatchContent(trans, cleanroomBatchID);
        for (DTOCleanroomBatchContent crb: result) {
            DTOCleanroomBatchContent crbTemp = isCleanroomBatchContentLineInList(list, crb);
            if (crbTemp == null) {
                list.add(crb);
            } else {
                int quantity = crbTemp.getQuantity() + crb.getQuantity();
                crb.setQuantity(quantity);
                list.remove(crbTemp);
                list.add(crb);
            }
        }
        return list;
    }

    /**
     * Returns the first list entry matching crb on customer ID, delivery date, route number,
     * product, size and finishing method codes and ConsPointID, or null when none matches.
     * Customer containers match when both are null or both are equal; one null and one set never
     * match. The delivery date and codes of crb must not be null, since equals is called on them.
     */
    private DTOCleanroomBatchContent isCleanroomBatchContentLineInList(List<DTOCleanroomBatchContent> list, DTOCleanroomBatchContent crb) {
        for (DTOCleanroomBatchContent crb2 : list) {
            if (crb.getCustomerID() == crb2.getCustomerID() && crb.getDeliveryDate().equals(crb2.getDeliveryDate()) && 
                    crb.getRouteNumber() == crb2.getRouteNumber() && crb.getProductCode().equals(crb2.getProductCode()) && crb.getSizeCode().equals(crb2.getSizeCode()) && 
                    crb.getFinishingMethodCode().equals(crb2.getFinishingMethodCode()) && crb.getConsPointID() == crb2.getConsPointID() &&
                    ((crb.getCustomerContainer() != null && crb2.getCustomerContainer() != null && crb.getCustomerContainer().equals(crb2.getCustomerContainer())) ||
                        crb.getCustomerContainer() == null && crb2.getCustomerContainer() == null)) {
                return crb2;
            }
        }
        return null;
    }

    /**
     * Fills the batch cart text for each row. The cart number appears only when the row's internal
     * batch card ID is positive and that cart, once loaded, still refers back to this batch;
     * otherwise the text is empty. Each such row loads its cart separately.
     */
    public List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        List<DTOCleanroomBatch> list = pdCleanroomBatch.getCollectionForCleanroomBatchControl(trans, sc);
        for (DTOCleanroomBatch cleanroomBatchDTO : list) {
            if (cleanroomBatchDTO.getInternalBatchCardID() > 0) {
                Cart cart = new Cart(cleanroomBatchDTO.getInternalBatchCardID()); 
                pdCart.load(cart);
                if (cart.getCleanroomBatch() != null && cart.getCleanroomBatch().getID() == cleanroomBatchDTO.getID()) {
                    cleanroomBatchDTO.setBatchCart(String.valueOf(cart.getCartNumber()));
                } else {
                    cleanroomBatchDTO.setBatchCart("");
                }
            } else {
                cleanroomBatchDTO.setBatchCart("");
            }
        }
        return list;
    }

    /**
     * Checks run in order. An item outscanned in another batch gives DIFFERENT_BATCH. Otherwise
     * the item must have been scanned in or counted in this batch, or the result is
     * CUSTOMER_NOT_IN_BATCH when its customer is not in the batch either and UNEXPECTED_ITEM when
     * it is. An expected item whose customer product needs sterilization gives
     * STERILIZATION_REQUIRED, and any other expected item gives ITEM_OK.
     */
    public CleanroomBatch.ItemValidation validateOutscannedItemInCleanroomBatch(Transaction trans, UniqueItemScanInfo uisi, CleanroomBatch cleanroomBatch) throws SQLException, ServerArchipelException {
        CleanroomBatch.ItemValidation finalResult = CleanroomBatch.ItemValidation.ITEM_OK;
        // A value of -1 or lower means no other batch was found.
        long isScannedInDiffBatch = pdCleanroomBatch.isItemOutscanedInOtherBatch(trans, uisi.getId(), cleanroomBatch.getID());
        if (isScannedInDiffBatch > -1) {
            return CleanroomBatch.ItemValidation.DIFFERENT_BATCH;
        } else {
            Boolean scannedInBatch = pdCleanroomBatch.validateScanInGarmentInCleanroomBatchScanned(trans, uisi, cleanroomBatch);
            if (!scannedInBatch) {
                // The counted check runs only when the scanned check fails.
                scannedInBatch = pdCleanroomBatch.validateScanInGarmentInCleanroomBatchCounted(trans, uisi);
            }
            Boolean customerInBatch = pdCleanroomBatchCustomer.existsCustomerInBatch(trans, cleanroomBatch.getID(), uisi.getCustomerID());
            if (scannedInBatch == false && customerInBatch == false) {
                return CleanroomBatch.ItemValidation.CUSTOMER_NOT_IN_BATCH;
            } else if (scannedInBatch == false) {
                return CleanroomBatch.ItemValidation.UNEXPECTED_ITEM;
            } else {
                Boolean sterilizationRequired = pdProductListPerCustomer.isSterilizationRequired(trans, uisi.getCustomerID(), uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
                if (sterilizationRequired) {
                    return CleanroomBatch.ItemValidation.STERILIZATION_REQUIRED;
                }
            }
        }
        return finalResult;
    }

    /**
     * Moves a batch customer record to its changed delivery date, with getUnique looking for an
     * existing record that matches the changed values. When one exists, each old count line is
     * merged into a matching count line under it and deleted, or moved over when there is no
     * match, and all content rows are moved to it. When none exists, the record is saved as a new
     * one and all content and count rows are moved to it. The old record is removed last, once its
     * rows have been moved.
     */
    public void updateDeliveryDateForCleanroomBatchCustomer(Transaction trans, CleanroomBatchCustomer cleanroomBatchCustomer) throws ServerArchipelException {
        long id = pdCleanroomBatchCustomer.getUnique(trans, cleanroomBatchCustomer);
        // The old ID is kept here because the else branch resets the object's ID to -1 before
        // create.
        long oldCleanroomBatchCustomerId = cleanroomBatchCustomer.getID();
        if (id > 0) {
            List<CleanroomBatchCountContent> cleanroomCountsList = pdCleanroomBatchCountContent.getOldCleanroomBatchCounts(trans, cleanroomBatchCustomer.getID());
            for (CleanroomBatchCountContent cleanroomBatchCountContent : cleanroomCountsList) {
                long cleanroomCountContentID = pdCleanroomBatchCountContent.getExistingCleanroomBatchCountContent(trans, id, cleanroomBatchCountContent);
                if (cleanroomCountContentID > 0) {
                    // The old line's quantity goes to the existing matching line and the old line
                    // is removed, so no second line for the same content stays under the target
                    // record.
                    pdCleanroomBatchCountContent.updateQuantityForCleanroomBatchCountContent(trans, cleanroomCountContentID, cleanroomBatchCountContent.getQuantity());
                    pdCleanroomBatchCountContent.remove(trans, cleanroomBatchCountContent.getID());
                } else {
                    pdCleanroomBatchCountContent.updateCleanroomBatchCustomer(trans, cleanroomBatchCustomer.getID(), id, cleanroomBatchCountContent.getID());
                }
            }
            pdCleanroomBatchContent.updateCleanroomBatchCustomer(trans, cleanroomBatchCustomer.getID(), id);
        } else {
            // The ID is reset to -1 before create, as with the new unique item above.
            cleanroomBatchCustomer.setID(-1);
            long newCleanroomBatchCustomerId = pdCleanroomBatchCustomer.create(trans, cleanroomBatchCustomer);
            pdCleanroomBatchContent.updateCleanroomBatchCustomer(trans, oldCleanroomBatchCustomerId, newCleanroomBatchCustomerId);
            pdCleanroomBatchCountContent.updateCleanroomBatchCustomer(trans, oldCleanroomBatchCustomerId, newCleanroomBatchCustomerId, -1);
        }
        pdCleanroomBatchCustomer.remove(trans, oldCleanroomBatchCustomerId);
    }
}
