/*
 * Builds pick lists for work orders and records what is picked against them. processWOForPickList
 * opens a log file and a transaction; createSeparatePickLists turns the DAL's rows into pick
 * lists, lines and origin links; linkQuantitiesToLocation spreads each returned line's quantity
 * over the allowed stock room locations. Later, against a transaction the caller passes in,
 * processConfirmPickingNonUniqueAll either confirms one location or walks every open location of a
 * non-unique pick list. processConfirmPickingNonUnique updates picked quantities, stock,
 * reservations and stock transactions, and processCompletePicking closes the list and confirms its
 * work orders. The session, the resource bundle and the log writer are shared by all methods, so
 * createOrGetLogFile has to run before the creation methods write to the log.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDPickListLine;
import obvatia.dal.garment.IPDPickListLineAS;
import obvatia.dal.garment.IPDPickListLineLocation;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDPickListPickingSequence;
import obvatia.dal.garment.IPDPickListStockTransaction;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dto.DTONumber2;
import obvatia.dto.product.DTOConfirmPicking;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * An instance carries one session, one resource bundle and one log writer, and every method reads
 * them. Log texts, module checks, system settings and user stamps therefore follow the session's
 * language, plant and user.
 */
public class PickListGenerator extends MethodObject {

    /**
     * Texts for the log and for error messages, loaded in the constructor for the session's
     * language; every log header, column title and user message below is read from it.
     */
    private transient ABSResourceBundle res;
    
    // sessions data
    private Session session;
    
    // services
    private StockRoomService stockRoomService;
    
    // DAL object
    private IPDStockRoom pdStockRoom;
    /**
     * Data access objects for stock room locations, pick list tables, stock, work orders, packing
     * note lines and trucks; each method passes its transaction to them when loading, storing or
     * querying rows.
     */
    private IPDStockRoomLocation pdStockRoomLocation;
    private IPDPickList pdPickList;
    private IPDPickListLine pdPickListLine;
    private IPDPickListLineAS pdPickListLineAS;
    private IPDPickListLineOrigin pdPickListLineOrigin;
    private IPDPickListLineLocation pdPickListLineLocation;
    private IPDStockReservationPerGrade pdStockReservationPerGrade;
    private IPDStockQuantity pdStockQuantity;
    private IPDStockTransaction pdStockTransaction;
    private IPDWorkOrder pdWorkOrder;
    private IPDPickListPickingSequence pdPickListPickingSequence;
    private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDTruck pdTruck;
    private IPDPickListStockTransaction pdPickListStockTransaction;
    
    /**
     * Subfolder of the configured log folder where createLogFile puts the pick list logs; when no
     * log folder is configured it is used as a relative path.
     */
    public static final String LOG_DIRECTORY = "processes";
    //timestamp and ".log" will be added to file name in createLogFile
    private static final String PROCESSING_FILE_NAME = "Pick_List";
    
    /**
     * Separators for building log lines; NEWLINE is a carriage return plus line feed, so every
     * line written through addToLog ends in CRLF on any platform.
     */
    private static final String SPACE = " ";
    private static final String COMMA = ", ";
    private static final String SLASH = " / ";
    private static final String NEWLINE = "\r\n";
    private static final String TAB = "\t";
    
    /**
     * Width of the dashed rule lines in the log, and the length a line of work order numbers must
     * stay under in addWorkOrdersToLog.
     */
    private static final int LINE_LENGTH = 120;
    
    /**
     * Formats the date and time in the log header, day first, with seconds.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Formats the time stamp in log file names as year, month and day digits, an underscore, the
     * hour, a literal h and the minutes, so the names sort by time and contain no colon.
     */
    private static final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        
    /**
     * Writer for the log of the current run; createOrGetLogFile opens it only while it is null,
     * and the creation and linking methods write every log line through it.
     */
    private FileWriter logProcessing = null;
    
    /**
     * Used by processConfirmPickingNonUnique for its info trace and for truck transaction errors
     * that do not abort the confirmation.
     */
    protected Logger logger = Logger.getLogger(getClass());
    
    /**
     * Loads the PickList_Res bundle in a locale built from the session's language code,
     * lowercased, and the JVM's default country; for example language EN on a JVM whose default
     * country is BE gives the locale en_BE. Any failure goes to ExceptionHandlerServer.handle; if
     * that returns, res stays null.
     */
    public PickListGenerator(Session session) throws ServerArchipelException {
        
        this.session = session;
        
        try {
            String languageCode = session.getCurrentLanguage().getCode();
            Locale defaultLocale = Locale.getDefault();
            String country = defaultLocale.getCountry();
            languageCode = languageCode.toLowerCase();
            res = ABSResourceBundle.getBundle("PickList_Res", 
                    new Locale(languageCode, country));
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
    /**
     * Create the file where the log of this operation will be written.
     * @throws ServerArchipelException
     */
    private void createOrGetLogFile() throws ServerArchipelException {
        
        // Opens the log writer only once; later calls on the same instance reuse the writer
        // already held. An IOException from opening the file becomes a ServerArchipelException
        // that carries only its message.
        try {
            
            //initialize log file, if needed
            if (logProcessing != null) {
                return;
            }
            
            // createLogFile also creates the folder, so the FileWriter only has to create the file
            // itself.
            logProcessing = new FileWriter(
                    createLogFile(PROCESSING_FILE_NAME));
            
        } catch (IOException e) {
            throw new ServerArchipelException(e.getMessage());
        }
    }
    
    /**
     * Create the pick lists for the given work orders and link
     * their lines to stock room locations.
     * @param workOrders The work orders to create pick lists for
     * @throws ServerArchipelException 
     */
    public void processWOForPickList(ArrayList workOrders) 
            throws ServerArchipelException {
        
        // Runs pick list creation in one transaction: only the lines returned by
        // createSeparatePickLists are passed to linkQuantitiesToLocation, and the commit comes
        // only after both steps have run without an exception.
        Transaction trans = null;
        try {
            
            //Get new log file
            createOrGetLogFile();
            
            trans = TransactionManager.getInstance().getTransaction(
                    session);
            
            ArrayList pllList = createSeparatePickLists(trans, workOrders);
            
            linkQuantitiesToLocation(trans, pllList);
            
            // Reached only when both steps finished, so pick lists, lines, origins and location
            // links are committed together.
            trans.commit();
            
        } catch (Exception e) {
            // Errors from either step are passed to ExceptionHandlerServer.handle instead of being
            // thrown here directly.
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                trans.rollback();
            }
            // The log is closed on every path, which flushes what was written even when creation
            // failed.
            closeLog(logProcessing);
            // The transaction is handed back to the manager on every path, after the log is
            // closed.
            TransactionManager.getInstance().releaseTransaction(
                    trans);
        }
    }
    
    /**
     * Create pick list and pick list line and pick list line origin for a list 
     * of quantity needed for customer's orders
     * @param trans The current transaction
     * @param workOrders The list of quantity
     * @return An array with new pick list line created
     */
    public ArrayList createSeparatePickLists(Transaction trans, 
            ArrayList workOrders) throws ServerArchipelException {
        
        // The three prev values remember the stock room, the stock reservation per grade and the
        // stock type of the last row placed on a pick list; they decide whether the next row opens
        // a new pick list and whether it adds to the previous line.
        long prevStockRoomId = -1;
        long prevSrpgId = -1;
        long prevStockType = -1;
        
        //A pick list line could be created more than once
        //We need to store current pick list line, 
        //to update them for the locations next qty
        //allocation procedure
        ArrayList pllList = new ArrayList();
        
        // Every exception inside, including the ServerArchipelException thrown when no row at all
        // could be placed, ends in the catch below, which logs its text and rethrows a new
        // ServerArchipelException with the same message.
        try {
            // Create Pick List
            PickList pl;
            PickListLine pll;
            
            // Log header: title, blank line, date and time, the user's full name, blank line.
            addToLog(logProcessing, res.getString("Create_unique_pick_list"));
            addToLog(logProcessing, NEWLINE);
            addToLog(logProcessing, res.getString("date_time")
                    + TAB + sdf.format(Calendar.getInstance().getTime()));
            addToLog(logProcessing, res.getString("user") + TAB
                    + TAB + session.getSysUserProfile().getFullName());
            addToLog(logProcessing, NEWLINE);
            
            //Create a list of this work order needed
            ArrayList woList = pdPickList.getCollectionFromVCreatePickList(
                    trans, workOrders); 
            
            // Lists the work order numbers of the rows before the pick list part of the log.
            addWorkOrdersToLog(logProcessing, woList);
            addToLog(logProcessing, NEWLINE);
            addToLog(logProcessing, res.getString("created_pick_lists_for"));
            addToLog(logProcessing, NEWLINE);
            
            VCreatePickList vcpl;

            // Placeholder until createPickList returns the first real pick list for a row with
            // enough stock; the lines are created for the pick list held here at that moment.
            pl = new PickList(-1);
            boolean isFirst = true;
            // isCreated tells the later steps of an iteration whether the row created a new line
            // (added to pllList, logged as created) or raised the quantity of the previous line
            // (logged as updated).
            boolean isCreated = false;
            
            //next lineNumber to be used in current PickList
            int lineNumber = 0;
            
            // Collects one message per short row; messages are joined with blank lines and raised
            // after the loop.
            String allErrorMessages = "";
            
            // Quantity of the same reservation and stock type already allocated, as reported by
            // the DAL; it is subtracted only when the advanced picking module is active, otherwise
            // it stays 0 for the row.
            int alreadyAllocatedQty = 0;
            
            //Check for every WOL if enough quantity
            HashMap wolEnoughQty = new HashMap();
            // First pass: decides for each row whether its stock type's available sum, minus what
            // is already allocated, covers the row's quantity, and folds the results per work
            // order line into wolEnoughQty.
            Iterator it = woList.iterator();
            while (it.hasNext()) {
                alreadyAllocatedQty = 0;
                vcpl = (VCreatePickList) it.next();
                
                if (hasModuleAdvancedPicking()) {
                    alreadyAllocatedQty = pdPickList.getAlreadyAllocatedQty(
                            trans,
                            vcpl.getStockReservationPerGrade().getID(),
                            vcpl.getStockType());
                }
                
                // enoughQtyValue is the shortage, quantity minus what is available. For example
                // quantity 10, a non-unique sum of 7 and 1 already allocated leave 6 available, so
                // enoughQty is false and the shortage is 4; with a sum of 12 the value is -1, one
                // piece to spare. Stock type 1 uses the non-unique sum, 2 the unique sum, 3 the
                // unique-with-modifications sum.
                switch (vcpl.getStockType()) {
                case 1 :
                    vcpl.setEnoughQty((vcpl.getQuantity() 
                            <= vcpl.getSumQuantityNonUnique()
                                - alreadyAllocatedQty));
                    vcpl.setEnoughQtyValue((vcpl.getQuantity()
                            - (vcpl.getSumQuantityNonUnique()
                                - alreadyAllocatedQty)));
                    break;
                case 2 :
                    vcpl.setEnoughQty((vcpl.getQuantity() 
                            <= vcpl.getSumQuantityUnique()
                                - alreadyAllocatedQty));
                    vcpl.setEnoughQtyValue((vcpl.getQuantity() 
                            - (vcpl.getSumQuantityUnique()
                                    - alreadyAllocatedQty)));
                    break;
                case 3 :
                    vcpl.setEnoughQty((vcpl.getQuantity() 
                            <= vcpl.getSumQuantityUniqueWithModifications()
                                - alreadyAllocatedQty));
                    vcpl.setEnoughQtyValue((vcpl.getQuantity() 
                            - (vcpl.getSumQuantityUniqueWithModifications()
                                    - alreadyAllocatedQty)));
                    break;
                // Any other stock type is never enough; its shortage value is left unchanged, so
                // it only yields an error message below if that value is positive.
                default : 
                    vcpl.setEnoughQty(false);
                }
                
                // A work order line counts as enough only if every one of its rows is: the stored
                // flag is ANDed with each further row's flag. For example rows of one line that
                // are enough, short and enough leave false for that line.
                long key = vcpl.getWorkOrderLine().getID();
                if (wolEnoughQty.containsKey(key)) {
                    boolean enough = 
                        ((Boolean) wolEnoughQty.get(key)).booleanValue(); 
                    
                    wolEnoughQty.put(key, 
                            new Boolean(
                                    enough && vcpl.getEnoughQty()));
                } else {
                    wolEnoughQty.put(key, new Boolean(vcpl.getEnoughQty()));
                }
            }
            // Second pass: settles each row's final flag, creates pick lists and lines for rows
            // that can be picked and builds error messages for the rest. It needs the per-line
            // flags of the whole first pass, which is why the two loops are separate.
            it = woList.iterator();
            while (it.hasNext()) {
                vcpl = (VCreatePickList) it.next();
                
                boolean enough = vcpl.getEnoughQty();
                if (wolEnoughQty.containsKey(
                        vcpl.getWorkOrderLine().getID())) {
                    // Because && binds tighter than ||, this reads (line enough and row enough) or
                    // (advanced picking and the work order allows phased delivery). A row with
                    // stock whose work order line has a short row therefore turns false unless
                    // phased delivery applies, and a short row can only turn true through phased
                    // delivery.
                    enough = ((Boolean) wolEnoughQty.get(
                            vcpl.getWorkOrderLine().getID())).booleanValue()
                        && vcpl.getEnoughQty()
                        || (hasModuleAdvancedPicking()
                                && vcpl.getWorkOrder().isAllowPhasedDelivery());
                }
                
                // Set when a short row could be delivered in phases but canPartiallyPickWO refuses
                // it; it only adds msgNotAllWOPartiallyDel to the error text.
                boolean notAllWOcanBePartiallyDelivered = false;
                // Reached for a short row that phased delivery would allow. If the work order DAL
                // says partial picking is possible, the row picks what is available: quantity 10
                // with a shortage of 4 becomes 6 and the row turns enough; with a shortage of 10
                // or more the row stays short.
                if (!vcpl.getEnoughQty() && enough) {
                    //Check if at least the first WO of current
                    //wo aggregate root can be partialy delivered
                    if (pdWorkOrder.canPartiallyPickWO(trans, vcpl)) {
                        //Verify if partial delivery is at least one item 
                        //(one pcs can be partialdelivered) 
                        if (vcpl.getQuantity() - vcpl.getEnoughQtyValue() > 0) {
                            vcpl.setQuantity(
                                    vcpl.getQuantity() - vcpl.getEnoughQtyValue());
                            vcpl.setEnoughQty(true);
                        }
                    } else {
                        notAllWOcanBePartiallyDelivered = true;
                    }
                } else {
                    // For every other row the combined flag of the first pass decides.
                    vcpl.setEnoughQty(enough);
                }
                
                if (vcpl.getEnoughQty()) {
                    
                    // A new pick list starts whenever this row's stock room differs from that of
                    // the last placed row, so one pick list per stock room results only when the
                    // DAL returns a stock room's rows next to each other. Each new list writes its
                    // own header block to the log and restarts line numbers at 1.
                    if (prevStockRoomId != vcpl.getStockRoom().getID()) {
                        
                        pl = createPickList(trans, vcpl);
                        
                        addToLog(logProcessing, 
                            res.getString("stockroom") + TAB
                            + vcpl.getStockRoom().getCode() + SPACE
                            + vcpl.getStockRoom().getName());
                        addToLog(logProcessing, 
                            res.getString("pick_list")
                            + TAB + pl.getPicklistNumber());
                        addToLog(logProcessing, fillWithChars("-", LINE_LENGTH));
                        addToLog(logProcessing,
                                res.getString("product") + TAB + TAB
                                + res.getString("size") + TAB
                                + res.getString("grade") + TAB
                                + res.getString("cust") + TAB
                                + res.getString("customer") + TAB + TAB
                                + res.getString("result") + TAB);
                        addToLog(logProcessing, TAB + TAB + TAB + TAB
                                + res.getString("owned") + TAB
                                + res.getString("number") + TAB
                                + res.getString("name"));
                        addToLog(logProcessing, fillWithChars("-", LINE_LENGTH));
                        
                        isFirst = false;
                        prevStockRoomId = vcpl.getStockRoom().getID();
                        lineNumber = 1;
                    }
                    
                    pll = new PickListLine(-1);
                    
                    
                    // A row continues the previous line when it has the same stock reservation per
                    // grade and stock type as the last created line. That line is found in the
                    // database, reloaded and its quantity raised by this row's quantity; rows of 4
                    // and 3 for one reservation give one line to pick 7 with two origin records.
                    if (vcpl.getStockReservationPerGrade().getID() == prevSrpgId
                            && vcpl.getStockType() == prevStockType) {
                        //current operation will point to this line in plo.baseline
                        
                        long pickListLineId = 1; //there is no way this values not to be found
                        
                        // Looks up PICKLISTLINE_ID in PICKLISTLINE by three column conditions: the
                        // current pick list, the reservation and the stock type.
                        pickListLineId = HelperService.getIDByCode(trans,
                                "PICKLISTLINE", "PICKLISTLINE_ID", "PICKLIST_ID",
                                new Long(pl.getID()), "STOCKRESERVATIONPERGRADE_ID",
                                new Long((vcpl.getStockReservationPerGrade().getID())),
                                "STOCKTYPE", new Integer(vcpl.getStockType()));
                        
                        pll = new PickListLine(pickListLineId);
                        pdPickListLine.load(trans, pll);
                        pll.setQtyToPick(pll.getQtyToPick() 
                                + vcpl.getQuantity());
                        pdPickListLine.store(trans, pll);
                        
                        // Replaces the earlier entry for this line in pllList with the reloaded
                        // object, so linkQuantitiesToLocation distributes the summed quantity and
                        // not the first row's.
                        updatePLLDataArray(pllList, pll);
                        isCreated = false;
                    } else { //for every different combination of quantity
                        // lineNumber++ passes the current number and then increments it, so the
                        // lines of one pick list are numbered 1, 2, 3 in creation order.
                        pll = createPickListLine(trans,
                                pl.getID(), 
                                vcpl.getStockReservationPerGrade().getID(),
                                vcpl.getStockType(),
                                vcpl.getQuantity(),
                                lineNumber++);
                        
                        // Remembered only when a line is created, so a run of equal rows keeps
                        // adding to the line created for the first of them.
                        prevSrpgId = vcpl.getStockReservationPerGrade().getID();
                        prevStockType = vcpl.getStockType();
                        isCreated = true;
                    }
                    
                    // Every placed row gets its own origin record on the line, with its own
                    // quantity, so a line built from several rows keeps one link per work order
                    // line; the quantity may be the one reduced by partial picking.
                    createPickListLineOrigin(
                            trans,
                            pll.getID(),
                            vcpl);
                    
                    // Only new lines are added here; updated lines were already replaced in
                    // pllList by updatePLLDataArray.
                    if (isCreated) {
                        pllList.add(pll);
                    }
                    
                    // Logs product, size, grade, the customer-owned flag, customer number and name
                    // (empty strings when the row has no customer), then the line ID and whether
                    // it was created or updated.
                    addToLogPickListLine(logProcessing,
                            vcpl.getProduct().getCode(),
                            vcpl.getSizeDefinition().getCode(),
                            vcpl.getQualityGrade().getCode(),
                            vcpl.isCustomerOwned(),
                            vcpl.getCustomer() != null 
                                ? String.valueOf(vcpl.getCustomer().getNumber()) 
                                        : "",
                            vcpl.getCustomer() != null 
                                ? vcpl.getCustomer().getName() 
                                        : "",
                            res.getString("pick_list_line") + SPACE
                                + + pll.getID() + SPACE 
                                + (isCreated 
                                        ? res.getString("created") 
                                                : res.getString("updated")));
                } else {
                    // A short row adds a message only when its shortage is positive; rows turned
                    // false only because another row of their work order line was short have a
                    // shortage of zero or less and get no message.
                    if (vcpl.getEnoughQtyValue() > 0) {
                        
                        // The message names product, size and grade, calls stock type 1 NonUnique
                        // and every other type Unique, and gives the missing count as an absolute
                        // value, followed by the not-all-partially-deliverable text when that flag
                        // is set.
                        String errMsg = 
                            res.getString("msgPickListCancelled")
                            + SPACE + vcpl.getProduct().getCode()
                            + SLASH + SPACE + vcpl.getSizeDefinition().getCode() 
                            + SLASH + SPACE + vcpl.getQualityGrade().getCode()
                            + SLASH + SPACE 
                                + (vcpl.getStockType() == 1 
                                        ? "NonUnique" 
                                                : "Unique") + "\n"
                            + Math.abs(vcpl.getEnoughQtyValue())
                            + res.getString("msgPickListCancelledItemsMissing")
                            + "\n"
                            + (notAllWOcanBePartiallyDelivered 
                                    ? res.getString("msgNotAllWOPartiallyDel")
                                    : "");
                        addToLog(logProcessing, errMsg);
                        
                        // The first message is taken as it is; each later one is appended after a
                        // blank line.
                        allErrorMessages = 
                            (allErrorMessages.length() == 0 
                                    ? errMsg : allErrorMessages + "\n\n" + errMsg);
                    }
                }
                addToLog(logProcessing, NEWLINE);
            }
            
            // If some rows failed and no line was placed at all, the whole run fails with the
            // messages as exception text. Otherwise the messages are reported through the handler
            // and the created lines are still returned for location linking.
            if (allErrorMessages != null && !allErrorMessages.equals("")) {
                if (pllList == null || pllList.size() == 0) {
                    throw new ServerArchipelException(allErrorMessages);
                } else {
                    
                    ExceptionHandlerServer.handle(
                            new ServerArchipelException(allErrorMessages), 
                            "system", 
                            "user mess", 
                            false, 
                            true, 
                            session, 
                            null);
                }
            }
        } catch (Exception e) {
            // The log gets the error text before a new ServerArchipelException with the same
            // message is thrown to the caller.
            addToLog(logProcessing, "Error on createSeparatePickLists: " 
                    + e.getMessage());
            throw new ServerArchipelException(e.getMessage());
        }
        
        return pllList;
    }
    
    /**
     * Link pick list line quantities to stockRoomLocation
     * Get all locations available for a pickListLine 
     * 
     * @param trans The current transaction
     * @param pickListLines The pick list lines that should have smth picked 
     *          for current CreatePickList call
     */
    public void linkQuantitiesToLocation(
            Transaction trans,
            ArrayList pickListLines) throws ServerArchipelException {

        ArrayList allowedLocations;
        Iterator itLines = pickListLines.iterator();
        Iterator itLocations;
        PickListLine line;
        StockRoomLocation srl;
        PickListLineLocation plll = null;
        
        // ID of the first location record created for the current line; it receives any quantity
        // no location could take, and is reset to 0 after each line.
        long firstPlloLineId = 0;
        
        // qtyToPick counts down from the line's quantity as locations take their share; qtyNeeded
        // keeps the starting value.
        int qtyNeeded = 0;
        int qtyToPick = 0;
        
        // Log header for the linking section: title, rule, column names for row, location and
        // result, rule.
        addToLog(logProcessing, NEWLINE);
        addToLog(logProcessing, res.getString("linking_locations"));
        addToLog(logProcessing, fillWithChars("-", LINE_LENGTH));
        addToLog(logProcessing, res.getString("row") + "\t"
                + res.getString("location") + "\t" + "\t"
                + res.getString("result"));
        addToLog(logProcessing, fillWithChars("-", LINE_LENGTH));
        

        try {
            
            // Lines are handled in pllList order. Each line gets its allowed locations from the
            // DAL by reservation and stock type, and the code treats each entry's getQtyToPick as
            // the amount that location can supply.
            while (itLines.hasNext()) {
                line = (PickListLine) itLines.next();
                qtyNeeded = line.getQtyToPick();
                qtyToPick = qtyNeeded;
                
                allowedLocations = pdPickListLine.getCollectionForAllowedLocations(
                        trans, line.getStockReservationPerGrade().getID(), 
                        line.getStockType());
                
                itLocations = allowedLocations.iterator();
                
                // When the first allowed location reports a negative quantity, the whole line
                // quantity goes to that location in a single record and no other location is
                // linked.
                if (allowedLocations != null && allowedLocations.size() > 0
                        && ((PickListLineLocation) allowedLocations.get(0))
                        .getQtyToPick() < 0) {

                    
                    createPickListLineLocation(
                            trans,
                            line.getID(),
                            ((PickListLineLocation) allowedLocations.get(0))
                                .getStockRoomLocation().getID(),
                            qtyToPick);
                } else {
                    // Otherwise locations are filled in list order: a line of 10 with locations
                    // offering 4, 3 and 8 gets records of 4, 3 and 3. Once nothing is left, each
                    // further location still gets a record with quantity 0.
                    while (itLocations.hasNext()) {
                        PickListLineLocation location = (PickListLineLocation)
                            itLocations.next();
                        if (qtyToPick > 0) {
                            // A later location with a negative quantity ends the walk without a
                            // record of its own; what is still open is added to the first record
                            // after the loop.
                            if (location.getQtyToPick() < 0 && 
                                    firstPlloLineId > 0) {
                                //this will get the rest of items
                                break;
                            } else {
                                // Each record takes the smaller of what the location offers and
                                // what is still open on the line.
                                plll = createPickListLineLocation(
                                    trans,
                                    line.getID(),
                                    location.getStockRoomLocation().getID(),
                                    location.getQtyToPick() >= qtyToPick
                                        ? qtyToPick 
                                        : location.getQtyToPick());
                                // Both branches record the ID of the first created record; later
                                // records never replace it.
                                if (location.getQtyToPick() >= qtyToPick) {
                                    qtyToPick = 0;
                                    if (firstPlloLineId == 0) {
                                        firstPlloLineId = plll.getID();
                                    }
                                } else {
                                    qtyToPick -= location.getQtyToPick();
                                    if (firstPlloLineId == 0) {
                                        firstPlloLineId = plll.getID();
                                    }
                                }
                            }
                        } else {
                            // Zero-quantity record: the location is linked to the line although
                            // nothing is to be picked there.
                            plll = createPickListLineLocation(
                                    trans,
                                    line.getID(),
                                    location.getStockRoomLocation().getID(),
                                    0);
                        }
                        
                        // Loads the row and location codes of the record's stock room location so
                        // the log line can show them.
                        srl = plll.getStockRoomLocation();
                        pdStockRoomLocation.loadInfo(
                                trans,
                                srl
                                );
                        
                        addToLog(logProcessing, 
                                (srl != null ? srl.getRowCode() : "") + TAB
                                + (srl != null ? srl.getLocationCode() : "") + TAB + TAB
                                + TAB
                                + res.getString("linked_to") + SPACE
                                + res.getString("pick_list_line") + SPACE
                                + res.getString("with_id") + SPACE
                                + plll.getPickListLine().getID());
                    }
                    
                    // Quantity still open after all locations, or after a negative-quantity
                    // location stopped the walk, is added to the first record; a line of 10 with
                    // locations offering 4 and 3 ends with records of 7 and 3.
                    if (qtyToPick > 0 && firstPlloLineId > 0) {
                        plll = new PickListLineLocation(
                                firstPlloLineId);
                        
                        pdPickListLineLocation.load(trans, plll);
                        
                        plll.setQtyToPick(plll.getQtyToPick() + qtyToPick);
                        
                        pdPickListLineLocation.store(trans, plll);
                    }
                }
                
                // Reset so the next line tracks its own first record; without it, the next line's
                // remainder would be added to a record of this line.
                firstPlloLineId = 0;
            }
        } catch (Exception e) {
            addToLog(logProcessing, "Error on linkQuantitiesToLocation: " 
                    + e.getMessage());
            throw new ServerArchipelException(e.getMessage());
        }
    }

    /**
     * Create a new pick list for the stock room of the given combination
     * @param trans The current transaction
     * @param vcpl The combination the pick list is created for
     * @return The new pick list created
     */
    private PickList createPickList(Transaction trans,
            VCreatePickList vcpl) 
                throws ServerArchipelException {
        
        // The stock room is loaded so the pick list can belong to the business unit that manages
        // it. The list gets origin 1, pick list type 1 and the PL status with code 10, with no
        // area code and no mobile device.
        PickList pl = new PickList(-1);
        
        StockRoom sr = new StockRoom(vcpl.getStockRoom().getID());
        pdStockRoom.load(
                trans,
                sr);
        
        pl.setBusinessUnit(new BusinessUnit(sr.getManagedByBU().getID()));
        pl.setProcessingStockroom(sr);
        pl.setOrigin(1);
        
        Status status = null;
        status = new Status(
                AppServer.getInstance().getStatusID (
                        "PL", "10",
                        session.getLocale()));
        
        pl.setStatus(status);
        pl.setPickListType(1);
        pl.setCreationUser(session.getSysUserProfile());
        pl.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
        pl.setAreaCode(null);
        pl.setMobileDevice(null);
        
        // After create, the caller reads the pick list's ID and number from this same object.
        pdPickList.create(trans, pl);
        
        return pl;
    }
    
    /**
     * Create a new pickList line
     * @param trans The current transaction
     * @param pickListId The ID of pick list associated to this line
     * @param srpgId The ID of stock reservation per grade needed by current 
     *  combination
     * @param stockType NONUNIQUE / UNIQUE / UNIQUEWITHMODIF
     * @param qty The quantity needed
     * @param lineNumber The line number inside the pick list
     * @return The new pick list line created
     */
    private PickListLine createPickListLine(Transaction trans,
            long pickListId,
            long srpgId,
            int stockType,
            int qty,
            int lineNumber) throws ServerArchipelException {
        
        // The line refers to its pick list and reservation by ID only; neither is loaded here.
        PickListLine pll = new PickListLine(-1);
        pll.setPickList(new PickList(pickListId));
        pll.setStockReservationPerGrade(new StockReservationPerGrade(srpgId));
        pll.setStockType(stockType);
        pll.setQtyToPick(qty);
        pll.setLineNumber(lineNumber);
        pdPickListLine.create(trans,
                pll);
        
        return pll;
    }
    
    /**
     * Records which work order line a pick list line serves: table WORKORDERLINE, the work order
     * line's ID as link, the row's origin as base line type and the row's quantity at this point,
     * which may have been reduced by partial picking.
     */
    private PickListLineOrigin createPickListLineOrigin(
            Transaction trans,
            long pickListLineId,
            VCreatePickList vcpl) throws ServerArchipelException {
        
        PickListLineOrigin pllo = new PickListLineOrigin(-1);
        
        pllo.setPickListLine(new PickListLine(pickListLineId));
        pllo.setBaseLineType(vcpl.getOrigin());
        pllo.setBaseLineTable("WORKORDERLINE");
        pllo.setBaseLineTableLink(vcpl.getWorkOrderLine().getID());
        pllo.setQtyToPick(vcpl.getQuantity());
        
        pdPickListLineOrigin.create(trans, pllo);        
        
        return pllo;
    }
    
    /**
     * Create a pickListLineLocation
     * @param trans The current transaction
     * @param pickListLineID The ID of the line
     * @param stockRoomLocationID The ID of current location
     * @param qty Quantity to pick
     * @return The new pick list line location created
     * @throws ServerArchipelException
     */
    private PickListLineLocation createPickListLineLocation(
            Transaction trans,
            long pickListLineID,
            long stockRoomLocationID,
            int qty) throws ServerArchipelException {
        
        // The quantity may be 0 for a location linked without anything to pick;
        // linkQuantitiesToLocation later raises it in place for the first record of a line.
        PickListLineLocation plll = new PickListLineLocation(-1);
        plll.setPickListLine(new PickListLine(pickListLineID));
        plll.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
        plll.setQtyToPick(qty);
        pdPickListLineLocation.create(trans, plll);
        
        return plll;
    }
    
    /**
     * Check for advancedPicking ABSActivity requirement
     */
    public boolean hasModuleAdvancedPicking() throws ServerArchipelException {
        
        // Looks the module up for the plant of the session's current business unit, so the answer
        // can differ between plants; it decides allocation checks and phased delivery in
        // createSeparatePickLists.
        return AppServer.getInstance().hasModule(
                session.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPICKING");
    }
    
    /**
     * Check for ABSActivity MAG
     */
    public boolean hasModuleMag() throws ServerArchipelException {
        
        // Same check as above for the MAG module and the same plant.
        return AppServer.getInstance().hasModule(
                session.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
    }
    
    /**
     * Appends the message and CRLF; an IOException is passed to handleWithLogOnly instead of being
     * thrown.
     */
    private void addToLog(FileWriter fw, String message) {
        try {
            fw.write(message + NEWLINE);
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res
                    .getString("Cannot_write_into_log"));
        }
    }
    
    /**
     * Writes one tab-separated row per placed pick list row; the customer-owned flag becomes Y or
     * N and IO errors are only logged.
     */
    private void addToLogPickListLine(FileWriter fw, 
            String product, String size, 
            String grade, boolean customerOwned,
            String customerNumber, String customerName,
            String result) {
        try {
            fw.write(arrangeProductCode(product)
                    + TAB + size
                    + TAB + grade
                    + TAB + (customerOwned ? "Y" : "N")
                    + TAB + customerNumber
                    + TAB + customerName
                    + TAB + TAB + result 
                    + NEWLINE);
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res
                    .getString("Cannot_write_into_log"));
        }
    }
    
    /**
     * Packs the work order numbers of the rows into comma-separated log lines shorter than
     * LINE_LENGTH. A number is skipped while its text already occurs in the line being built, so
     * repeated rows of one work order show it once per line. Any exception is only logged.
     */
    private void addWorkOrdersToLog(FileWriter fw, ArrayList woList) {
        
        try {
            
            addToLog(logProcessing, res.getString("selected_orders"));
            
            Iterator it = woList.iterator();
            String woLine = "";
            VCreatePickList vcpl;
            while (it.hasNext()) {
                vcpl = (VCreatePickList) it.next();
                
                if (woLine.indexOf(vcpl.getWorkOrder().getWorkOrderNumber() 
                        + "") >= 0) {
                    //do not add same Workordernumber more then once
                    //for current log line
                    continue;
                }
                // Adds the number while the line plus the number stays under 120 characters;
                // otherwise the line is written and a new one started.
                if ((woLine + vcpl.getWorkOrder().getWorkOrderNumber())
                        .length() < LINE_LENGTH) {
                    woLine +=  vcpl.getWorkOrder().getWorkOrderNumber() + COMMA;
                } else {
                    // Strips the last two characters, the comma and space added after the final
                    // number.
                    addToLog(fw, (woLine.length() > 1
                            ? woLine.substring(0, woLine.length() - 2)
                            : woLine));
                    woLine = "";
                }
            }
            
            // The last partial line is written with fw.write and gets no CRLF; the NEWLINE the
            // caller logs next ends it.
            if (woLine.length() > 0) {
                fw.write(woLine.length() > 1
                        ? woLine.substring(0, woLine.length() - 2)
                        : woLine);
                        
            }
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res
                    .getString("Cannot_write_into_log"));
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }
    
    /**
     * Builds the name as the base name, an underscore, the sdf2 time stamp and .log. The folder is
     * the configured log folder plus the processes subfolder, or just processes when no log folder
     * is set, and makeFolder is called before the File is returned.
     */
    private File createLogFile(String fileName) {
        Calendar cal = Calendar.getInstance();
        fileName += "_" + sdf2.format(cal.getTime()) + ".log";
        
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() 
                + File.separatorChar + LOG_DIRECTORY;
        } else {
            folder = LOG_DIRECTORY;
        }
        
        HelperTools.makeFolder(folder);
        
        return new File(folder, fileName);
    }
    
    /**
     * Closing flushes what FileWriter buffered; errors while closing are only logged.
     */
    private void closeLog(FileWriter logProcessing) {
        try {
            
            if (logProcessing != null) {
                logProcessing.close();
            }
            
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    res.getString("Cannot_close_log_file"));
        }
    }
    
    /**
     * Repeats toFill nr times; with a dash and LINE_LENGTH it gives the 120-dash rule of the log,
     * and nr 0 or less gives an empty string.
     */
    private String fillWithChars(String toFill, int nr) {
        StringBuffer s = new StringBuffer();
        
        for (int i = 0; i < nr; i++) {
            s.append(toFill);
        }
        
        return s.toString();
    }
    
    /**
     * Codes of up to 7 characters get an extra tab so the following columns line up with those of
     * longer codes; ABC123 becomes ABC123 plus a tab, while ABCDEFGH stays as it is.
     */
    private String arrangeProductCode(String productCode) {
        return (productCode.length() > 7 ? productCode : productCode + TAB);
    }
    /**
     * Confirm picked non unique quantities. If the whole pick list is non unique
     * and it is neither picked with differences nor called from complete picking,
     * all open quantities of the pick list are confirmed and the picking is completed.
     * 
     * @param trans                         - Transaction
     * @param isPickedWithDifferences       - true if picked with differences
     * @param quantity                      - quantity
     * @param pickListID                    - pick list ID
     * @param pickListLineID                - pick list line id
     * @param pickListLineLocationID        - id of pick list line location
     * @param calledFromCompletePicking     - true if called from complete picking
     * @throws ServerArchipelException
     */
    public void processConfirmPickingNonUniqueAll(
            Transaction trans,
            boolean isPickedWithDifferences,
            int quantity,
            long pickListID,
            long pickListLineID,
            long pickListLineLocationID,
            boolean calledFromCompletePicking) throws ServerArchipelException {

    	// Only a plain confirmation, without differences and not from complete picking, on a pick
    	// list that isPickListNonUnique reports as all non-unique takes the bulk path; every other
    	// case confirms the single given location with the given quantity.
    	if (!isPickedWithDifferences && !calledFromCompletePicking) {
	    	boolean allNU = pdPickListLineLocation.isPickListNonUnique(trans, pickListID);
	    	
	    	if (!allNU) {
	    		processConfirmPickingNonUnique(
	    				trans, 
	    				isPickedWithDifferences, 
	    				quantity, 
	    				pickListID, 
	    				pickListLineID, 
	    				pickListLineLocationID);
	    	} else {
	    		//group the items by product, size and grade and confirm
	    		//the quantities still open for every group on its
	    		//pick list lines and locations
	    		ArrayList<ConfirmPickedItems> cpiList = 
	    			pdPickListLineLocation.getCollectionForConfirmPickedItems(
	    					trans, pickListID, false);
	    		
	    		// On the bulk path the passed quantity is not used, and the line and location IDs
	    		// are replaced by those of each row. Rows come grouped by product, size and grade;
	    		// each group's open quantity (to pick minus picked, summed over its rows) is
	    		// spread over that group's rows with processConfirmPickingNonUnique calls.
	    		Iterator<ConfirmPickedItems> it = cpiList.iterator();
	    		ConfirmPickedItems cpi;
	    		// The prev values hold the key of the group being summed; 0 means no group yet, so
	    		// the first row does not set confirm.
	    		long prevProd = 0;
	    		long prevSize = 0;
	    		long prevQuality = 0;
	    		// quantToPick and quantPicked sum the current group's rows, quantToPickedDiff is
	    		// their difference as of the end of the last iteration, and prevQuantToPick holds
	    		// the open quantity of the group just finished.
	    		int quantToPick = 0;
                int quantPicked = 0;
                int quantToPickedDiff = 0;
                int prevQuantToPick = 0;
				// jj is the 1-based position of the current row in cpiList, ii the index of the
				// first row not yet confirmed, and confirm marks a finished group waiting to be
				// confirmed.
				int jj = 0, ii = 0;
				boolean confirm = false;
                
				while (it.hasNext()) {
					jj++;
                    cpi = it.next();
                    // A key change means the previous group is complete: its open quantity, left
                    // in quantToPickedDiff by the last iteration, moves to prevQuantToPick and the
                    // sums restart for the new group.
                    if (prevProd != cpi.getProduct().getID() || 
                    		prevSize != cpi.getSizeDefinition().getID() || 
                    		prevQuality != cpi.getQualityGrade().getID()) {
                    	if (prevProd != 0) {
                    		confirm = true;
                    	}
                    	
                    	prevProd = cpi.getProduct().getID();
                    	prevSize = cpi.getSizeDefinition().getID();
                    	prevQuality = cpi.getQualityGrade().getID();
                    	quantToPick = 0;
                        quantPicked = 0;
                
                        prevQuantToPick = quantToPickedDiff;
                    	 
                    }
                    // On the last row its quantities are added before the confirm steps, since no
                    // later iteration would count them. If the row before it has the same key, the
                    // last row belongs to that group: the open quantity moves to prevQuantToPick,
                    // quantToPickedDiff is cleared so the last-row step below does nothing, and jj
                    // is raised so the group loop also covers the last row.
                    if (!it.hasNext()) {
                        quantToPick += cpi.getPickListLineLocation().getQtyToPick();
                        quantPicked += cpi.getPickListLineLocation().getQtyPicked();
                        quantToPickedDiff = quantToPick - quantPicked;
                        confirm = true;
                        
                        // With a single row jj is 1, so the row is compared with itself and
                        // handled as a group of its own through the group loop.
                        ConfirmPickedItems cpi1 = cpiList.get(jj > 1 ? jj - 2 : jj - 1);
                        if (cpi1.getProduct().getID() == cpi.getProduct().getID() && 
                        		cpi1.getSizeDefinition().getID() == cpi.getSizeDefinition().getID() && 
                        		cpi1.getQualityGrade().getID() == cpi.getQualityGrade().getID()) {
                        	
                        	prevQuantToPick = quantToPickedDiff;
                            quantToPickedDiff = 0;
                        	
                            jj++;
                        }
                    }
                    
		            // Spreads the finished group's open quantity over its rows from ii to jj - 2.
		            // A row whose open quantity is at least quantToPickedDiff gets all that is
		            // left; otherwise it gets its own open quantity and the rest moves on.
		            // Example: rows A open 3, A open 2, B open 4 reach here at the B row with 5
		            // and quantToPickedDiff 4, so the A rows get 3 and 2.
		            if (prevQuantToPick > 0 && confirm) {
						int qtyTemp = prevQuantToPick; 
		            	
		            	int k = 0;
		            	for (int i = ii; i < jj - 1; i++) {
		            		k++;
		            		ConfirmPickedItems cpi1;
		            		cpi1 = cpiList.get(i);
		            		
							pickListLineID = cpi1.getPickListLine().getID();
							pickListLineLocationID = cpi1.getPickListLineLocation().getID();
		            			
		            		if (cpi1.getPickListLineLocation().getQtyToPick() 
		                        	- cpi1.getPickListLineLocation().getQtyPicked() >= quantToPickedDiff) {
		            			
		            			quantity = qtyTemp;
		                        qtyTemp = 0;
		                   
		            		} else {
		                    	quantity = cpi1.getPickListLineLocation().getQtyToPick() 
		                    				- cpi1.getPickListLineLocation().getQtyPicked();
		                    	qtyTemp -= quantity;
		            		}
		            		
		            		// Rows with nothing left to confirm are skipped.
		            		if (quantity > 0) {
		            			processConfirmPickingNonUnique(
	                					trans, 
	                					isPickedWithDifferences, 
	                					quantity, 
	                					pickListID, 
	                					pickListLineID, 
	                					pickListLineLocationID);
		            		}
		            	}
		            	
		            	confirm = false;
		            	
		            	// ii moves past the rows just handled, so the next group loop starts at
		            	// the first row of the current group.
		            	ii += k;
		            }
                    
                    // A last row that forms a group of its own is confirmed here with the group's
                    // open quantity, capped at the row's own open quantity; in the A, A, B example
                    // above the B row gets 4.
                    if (quantToPickedDiff > 0 && !it.hasNext()) {
                    	ConfirmPickedItems cpi1 = cpiList.get(jj - 1);
                    	pickListLineID = cpi1.getPickListLine().getID();
						pickListLineLocationID = cpi1.getPickListLineLocation().getID();
                    	
                        if (cpi1.getPickListLineLocation().getQtyToPick() 
                            - cpi1.getPickListLineLocation().getQtyPicked() >= quantToPickedDiff) {
                        	quantity = quantToPickedDiff;
                        } else {
                        	quantity = cpi1.getPickListLineLocation().getQtyToPick() 
                        		- cpi1.getPickListLineLocation().getQtyPicked();
                        }
                        
                        if (quantity > 0) {
	    					processConfirmPickingNonUnique(
	            					trans, 
	            					isPickedWithDifferences, 
	            					quantity, 
	            					pickListID, 
	            					pickListLineID, 
	            					pickListLineLocationID);
                        }
                    }
                    
                    // Adds the current row to its group's sums; after a key change the sums were
                    // reset above, so the row starts the new group.
                    quantToPick += cpi.getPickListLineLocation().getQtyToPick();
                    quantPicked += cpi.getPickListLineLocation().getQtyPicked();
                    quantToPickedDiff = quantToPick - quantPicked;
				}
		    	
		    	// Completes picking for the line ID set last in the loops, which also confirms the
		    	// pick list and its work orders; with no rows the passed line ID is used.
		    	processCompletePicking(trans, pickListID, pickListLineID, false);
	    	}
    	} else {
    		// Picking with differences, or a call from complete picking, confirms only the given
    		// location with the given quantity.
    		processConfirmPickingNonUnique(
        		trans, 
				isPickedWithDifferences, 
				quantity, 
				pickListID, 
				pickListLineID, 
				pickListLineLocationID);
    	}
    }
    
    
    /**
     * Confirm a picked non unique quantity for a pick list line location and
     * update stock quantities, reservations and stock transactions.
     * 
     * @param trans                         - Transaction
     * @param isPickedWithDifferences       - true if picked with differences
     * @param quantity                      - quantity picked
     * @param pickListID                    - pick list ID
     * @param pickListLineID                - pick list line id
     * @param pickListLineLocationID        - id of pick list line location
     * @throws ServerArchipelException
     */
    public void processConfirmPickingNonUnique(
            Transaction trans,
            boolean isPickedWithDifferences,
            int quantity,
            long pickListID,
            long pickListLineID,
            long pickListLineLocationID
            ) throws ServerArchipelException {

        if (logger.isInfoEnabled()) {
            logger.info("isPickedWithDifferences: " + isPickedWithDifferences);
        }
        
        long transactionTypeIDRegisterPickingFromStock;
        long stockTransactionID;
        long transactionTypeID;
        
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        Date currentDate = new Date(currentTimestamp.getTime());
        
        // A failure reading the HTSSTOCKTRANSACTIONS module goes to the handler; if that returns,
        // the flag stays false and the stock transactions below get no C or U marker.
        boolean hasModuleHTSSTOCKTRANSACTIONS = false;
        try {
            hasModuleHTSSTOCKTRANSACTIONS = 
                AppServer.getInstance().hasModule(
                        session.getCurrentBusinessUnit().getPlant().getCode(), 
                        "HTSSTOCKTRANSACTIONS");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        
        // A CONFIRMPICKNOSCAN value of 1 makes unique and unique-with-modifications lines reduce
        // stock and reservations here too; a read failure is only logged and leaves 0, so only
        // non-unique stock is reduced.
        int confirmPickNoScan = 0;
        
        try {
            confirmPickNoScan = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), 
                    "CONFIRMPICKNOSCAN");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        
        
        // Loads location, line and pick list by ID; the line's pick-with-differences flag is set
        // now and stored with the line below.
        PickListLine pickListLine = new PickListLine(pickListLineID);
        PickListLineLocation pickListLineLocation =
            new PickListLineLocation(pickListLineLocationID);
        PickList pickList = new PickList(pickListID);
        
        pdPickListLineLocation.load(trans, pickListLineLocation);
        pdPickListLine.load(trans, pickListLine);
        pickListLine.setPickWithDiff(isPickedWithDifferences);
        pdPickList.load(trans, pickList);
        
        // qtyFirstDeliv is the part of the confirmed quantity still open on the line: at most to
        // pick minus picked minus the truck difference, and never below 0. To pick 10, picked 6
        // and a truck difference of 1 leave 3 open, so confirming 5 gives 3 and confirming 2 gives
        // 2. It must be computed before qtyPicked is raised below, and is used only for truck
        // loading.
        int qtyNonUnique = quantity;
        int qtyFirstDeliv = 0;
        
        if (qtyNonUnique < 
                (pickListLine.getQtyToPick() 
                        - pickListLine.getQtyPicked()
                        - pickListLine.getQtyTruckDifference())) {
            
            qtyFirstDeliv = qtyNonUnique;
            
        } else {
            //never more than what is still open on the line
            qtyFirstDeliv = 
                (pickListLine.getQtyToPick() 
                        - pickListLine.getQtyPicked()
                        - pickListLine.getQtyTruckDifference());
            
            if (qtyFirstDeliv < 0) {
                qtyFirstDeliv = 0;
            }
        }
        
        
        //Update picklistlinelocation
        pickListLineLocation.setQtyPicked(pickListLineLocation.getQtyPicked() + qtyNonUnique);
        // Location and line both receive the full confirmed quantity, not the capped
        // first-delivery part, so picked can end up above to pick.
        pickListLineLocation.setSystemUserID(session.getSysUserProfile().getID());
        pickListLineLocation.setTimestamp(currentTimestamp);
        pdPickListLineLocation.store(trans, pickListLineLocation);

        // update picklistline
        pickListLine.setQtyPicked(pickListLine.getQtyPicked() + qtyNonUnique);
        pickListLine.setSystemUserID(session.getSysUserProfile()
                .getID());
        pickListLine.setTimestamp(new Timestamp(System.currentTimeMillis()));

        // A line counts as completely confirmed once picked reaches to pick, or at once when it
        // was picked with differences.
        if (pickListLine.getQtyPicked() >= pickListLine.getQtyToPick()
                || isPickedWithDifferences) {
            pickListLine.setConfirmedCompletely(true);
        }
        pdPickListLine.store(trans, pickListLine);

        
        //update stockQuantity
        StockQuantity sq;
        // Stock at the line's reservation and the location's stock room location drops by the
        // confirmed quantity, floored at 0: 3 in stock with 5 confirmed leaves 0. Non-unique lines
        // always reduce; unique types only when CONFIRMPICKNOSCAN is 1.
        sq = new StockQuantity();
        sq.setStockReservationPerGrade(
                pickListLine.getStockReservationPerGrade());
        sq.setStockRoomLocation(pickListLineLocation.getStockRoomLocation());
        
        pdStockQuantity.loadInfo(trans, sq);
        
        
        if (pickListLine.getStockType() == 1) {
            sq.setQtyNonUnique(
                    (sq.getQtyNonUnique() - quantity < 0
                            ? 0 : sq.getQtyNonUnique() - quantity));

        } else if (confirmPickNoScan == 1
                && pickListLine.getStockType() == 2) {
            
            //if UNIQUE stock scanning is disabled then reduce also
            //stock quantity
            sq.setQtyUnique(
                    (sq.getQtyUnique() - quantity < 0
                            ? 0 : sq.getQtyUnique() - quantity));
            
        } else if (confirmPickNoScan == 1
                && pickListLine.getStockType() == 3) {

            //if UNIQUE stock scanning is disabled then reduce also
            //stock quantity
            sq.setQtyUniqueWithModifications(
                    (sq.getQtyUniqueWithModifications() - quantity < 0
                            ? 0 : sq.getQtyUniqueWithModifications() - quantity));
        }
        pdStockQuantity.store(trans, sq);
        
        

        // Transaction type for the picking movement, looked up by code 410 in the session's
        // locale.
        transactionTypeIDRegisterPickingFromStock = AppServer.getInstance()
        .getTransactionTypeID(
                "410",
                session.getLocale());

        long reasonCodeID;
        
        //get reasoncode for picking from system settings
        String reasonCode = null;
        // A failure reading REASONCODEFORPICKING is reported to the user through the handler;
        // reasonCode is then null and the lookup below decides whether the confirmation fails.
        try {
            reasonCode = AppServer.getInstance()
                .getStringSettingValue(
                        session.getCurrentBusinessUnit().getPlant(),
                        "REASONCODEFORPICKING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, 
                    res.getString("Scanning"),
                    res.getString("Error_getting1") + " "
                    + "REASONCODEFORPICKING" + " "
                    + res.getString("systemsetting_"), 
                    false,
                    true,
                    session, 
                    null);
            reasonCode = null;
        }
        
        reasonCodeID = -1;
        // A reason code that cannot be found aborts the confirmation with a message naming the
        // system setting and asking for a reason code to be defined.
        try {
            reasonCodeID = HelperService.getIDByCode(
                    trans,
                    "REASONCODE",
                    "CODE",
                    "REASONCODE_ID",
                    reasonCode);
        } catch (Exception ex) {
            //the reason code defined in system settings
            //is not found in the database
            throw new ServerArchipelException(
                    "The reason code \""
                    + reasonCode
                    + "\" defined in system settings ("
                    + "REASONCODEFORPICKING"
                    + ") not found in database. "
                    + "\n Please define an appropriate reason code using reason code screen.",
                    ex.getMessage());
        }
        
        ArrayList<ProductSizeQuality> pvList;
        StockValueDTO valueDTO;
        
        // Valuation method and calculation price for this single reservation, passed into the
        // picking and truck transactions below.
        pvList = new ArrayList<ProductSizeQuality>();
        ProductSizeQuality psq = new ProductSizeQuality();
        psq.setStockReservationPerGrade_ID(
                pickListLine.getStockReservationPerGrade().getID());
        pvList.add(psq);
        valueDTO = pdStockRoom.getProductValue(
                trans, pvList, -1L, true);
        
        //CREATE StockTransaction for pick lists with origin 1
        if (pickList.getOrigin() == 1) {
            
            // Pick lists of origin 1 book a movement of minus the confirmed quantity out of the
            // picked location with no target location, marked unique for stock types other than 1.
            // The returned transaction is then linked to the line with the confirmed quantity
            // through a PickListStockTransaction.
            stockTransactionID = stockRoomService
                .createOrStoreStockTransaction(
                        trans,
                        pickListLine
                            .getStockReservationPerGrade().getID(), // srpg
                        reasonCodeID,
                        -quantity,
                        (pickListLine.getStockType() != 1),
                        transactionTypeIDRegisterPickingFromStock, false,
                        currentDate,
                        new Timestamp(System.currentTimeMillis()),
                        pickListLineLocation.getStockRoomLocation().getID(), // stockroomlocationFROM
                        -1L, // stockroomlocationTO
                        4, // origin
                        pickList.getPicklistNumber(),// originID
                        hasModuleHTSSTOCKTRANSACTIONS ? "C" : null,
                        valueDTO.getStockValuationMethod(),
                        valueDTO.getCalculationPrice(),
                        -1L);

            PickListStockTransaction pickListStockTransaction = 
                new PickListStockTransaction();
            pickListStockTransaction.setPickListLine(pickListLine);
            pickListStockTransaction.setStockTransaction(
                    new StockTransaction(stockTransactionID));
            pickListStockTransaction.setQuantity(quantity);
            pdPickListStockTransaction.create(trans,
                    pickListStockTransaction);
        }
        
        // The reservation is loaded before the origin checks, since the origin 2 branch also needs
        // its quality grade and ID.
        StockReservationPerGrade srg = 
            pickListLine.getStockReservationPerGrade();
        
        pdStockReservationPerGrade.load(trans, srg);
        
        
        
        // For origin 1 the reserved quantity of the line's stock type drops by the confirmed
        // quantity, floored at 0; non-unique lines also lower the grade's non-unique stock. Unique
        // types change only when CONFIRMPICKNOSCAN is 1, as for the stock quantity above.
        if (pickList.getOrigin() == 1) {
            
            if (pickListLine.getStockType() == 1) {
                
                
                srg.setQtyNonUniqueReserved(
                        srg.getQtyNonUniqueReserved() - quantity < 0
                            ? 0
                            : srg.getQtyNonUniqueReserved() - quantity);
                // the grade's stock goes down with the location's stock above
                srg.setQtyNonUnique(
                        srg.getQtyNonUnique() - quantity < 0
                            ? 0
                            : srg.getQtyNonUnique() - quantity);
                
            } else if (confirmPickNoScan == 1
                    && pickListLine.getStockType() == 2) {
                srg.setQtyUniqueReserved(
                        srg.getQtyUniqueReserved() - quantity < 0
                            ? 0
                            : srg.getQtyUniqueReserved() - quantity);
                
            } else if (confirmPickNoScan == 1
                    && pickListLine.getStockType() == 3) {
                
                srg.setQtyUniqueWithModifReserved(
                        srg.getQtyUniqueWithModifReserved() - quantity < 0
                            ? 0
                            : srg.getQtyUniqueWithModifReserved() - quantity);
            }
            //     update the correct field in StockReservationPerGrade
            pdStockReservationPerGrade.storeInfo(trans, srg);
            
        }
        
        // Pick lists of origin 2 with a route control also move the first-delivery part onto the
        // truck location and book the active stock part.
        if (pickList.getOrigin() == 2) {
            
            if (pickList.getRouteControl() != null) {
                //CREATE StockTransaction from pickList Origin
                // for quantity 1st delivery
                long stockRoomLocationID = pdTruck.getStockRoomLocationFromTruck(trans,
                        pickList.getRouteControl().getID());
                
                // The product percentage of the reservation becomes the first-delivery share and
                // the rest the active stock share: a percentage of 30 gives 0.3 and 0.7.
                double percentage1stDelivery = pdStockReservationPerGrade
                    .getProductPercentageForSRPG(trans, pickListLine
                            .getStockReservationPerGrade().getID()) / 100.0;
                double percentageActiveStock = 1.0 - percentage1stDelivery;
                
                //first, increase qty on destination, truck
                
                if (stockRoomLocationID > -1) {
                    // Raises non-unique stock on the truck location by qtyFirstDeliv; skipped when
                    // the truck has no location (-1). A failure aborts with a message that the
                    // product was not found on the truck location.
                    try {                        
                        stockRoomService
                            .createOrStoreStockQuantityNonUnique(
                                    trans,
                                    pickListLine.getStockReservationPerGrade()
                                        .getID(), stockRoomLocationID,
                                    qtyFirstDeliv, true);
                    } catch (Exception ex) {
                        throw new ServerArchipelException(
                                "Cannot update stock. "
                                + "\nSelected product not found on truck location.",
                                ex.getMessage());
                    }
                }
                
                transactionTypeID = -1;
                
                // New-garment grades use transaction type code 405, all others 406.
                if (srg
                        .getQualityGrade().isNewGarment()) {
                    transactionTypeID = AppServer.getInstance()
                    .getTransactionTypeID(
                            "405",
                            session.getLocale());
                } else {
                    transactionTypeID = AppServer.getInstance()
                    .getTransactionTypeID(
                            "406",
                            session.getLocale());
                }
                
                // - get reason code from system settings for truck
                // loading
                String code = null;
                long reasonCodeID_truck = -1;
                // Reads REASONCODEFORTRUCKLOAD and resolves it to an ID; an unset setting leaves
                // -1, while a failing read or lookup aborts with a message naming the plant.
                try {
                    code = AppServer.getInstance()
                    .getStringSettingValue(
                            session.getCurrentBusinessUnit()
                                .getPlant(),
                                "REASONCODEFORTRUCKLOAD");
                    
                    if (code != null) {
                        reasonCodeID_truck = HelperService
                        .getIDByCode(trans, "REASONCODE", "CODE",
                                "REASONCODE_ID", code);
                    }
                } catch (Exception ex) {
                    String errMsg = "Error when determine reasoncode based on REASONCODEFORTRUCKLOAD system setting for plant "
                        + session.getCurrentBusinessUnit().getPlant().getCode() + ", please check!";
                    throw new ServerArchipelException(errMsg);
                }
                
                // The transfer from the picked location to the truck location is booked only with
                // a transaction type, a reason code and a non-zero first-delivery quantity. The
                // stock transaction carries qtyFirstDeliv, while its link record stores the full
                // confirmed quantity.
                if (transactionTypeID > -1 && reasonCodeID_truck > -1 && qtyFirstDeliv != 0) {
                    stockTransactionID = stockRoomService
                        .createOrStoreStockTransaction(
                                trans,
                                srg.getID(), // srpg
                                reasonCodeID_truck,
                                qtyFirstDeliv,
                                false,
                                transactionTypeID, false,
                                currentDate,
                                new Timestamp(System.currentTimeMillis()),
                                pickListLineLocation.getStockRoomLocation().getID(),
                                stockRoomLocationID,// stockroomlocationto
                                5,
                                pickList.getPicklistNumber(),// originID
                                hasModuleHTSSTOCKTRANSACTIONS ? "U" : null, 
                                valueDTO.getStockValuationMethod(),
                                valueDTO.getCalculationPrice(),
                                -1L);
                    
                    PickListStockTransaction pickListStockTransaction = 
                        new PickListStockTransaction();
                    pickListStockTransaction.setPickListLine(pickListLine);
                    pickListStockTransaction.setStockTransaction(
                            new StockTransaction(stockTransactionID));
                    pickListStockTransaction.setQuantity(quantity);
                    pdPickListStockTransaction.create(trans,
                            pickListStockTransaction);
                } else {
                    // Only a missing reason code aborts; a missing transaction type or a zero
                    // first-delivery quantity is just logged and the confirmation goes on.
                    String errMsg = "Error on creating StockTransaction: "
                        + (transactionTypeID == -1
                                ? " Transaction type not found " : "")
                                + (reasonCodeID_truck == -1
                                        ? " reasonCode based on REASONCODEFORTRUCKLOAD system setting not found"
                                                : "");
                    
                    if (reasonCodeID_truck == -1) {
                        throw new ServerArchipelException(errMsg);
                    } else {
                        logger.error(errMsg);
                    }
                }                
                
                // - get reason code from system settings for
                // active stock
                long reasonCodeID_activeStock = -1;
                // Reason codes for active stock and MO sales are resolved the same way as the
                // truck one; a failing read or lookup aborts at once.
                try {
                    code = AppServer.getInstance().getStringSettingValue(
                            session.getCurrentBusinessUnit().getPlant(),
                            "REASONCODEFORACTIVESTOCK");
                    
                    if (code != null) {
                        reasonCodeID_activeStock = HelperService
                        .getIDByCode(trans, "REASONCODE", "CODE",
                                "REASONCODE_ID", code);
                    }
                } catch (Exception ex) {
                    String errMsg = "Error when determine reasoncode based on REASONCODEFORACTIVESTOCK system setting for plant "
                        + session.getCurrentBusinessUnit().getPlant().getCode() + ", please check!";
                    throw new ServerArchipelException(errMsg);
                }
                
                // - get reason code from system settings for MOSales
                long reasonCodeID_MOSales = -1;
                try {
                    code = AppServer.getInstance().getStringSettingValue(
                            session.getCurrentBusinessUnit().getPlant(),
                            "REASONCODEFORMOSALES");
                    
                    if (code != null) {
                        reasonCodeID_MOSales = HelperService
                        .getIDByCode(trans, "REASONCODE", "CODE",
                                "REASONCODE_ID", code);
                    }
                } catch (Exception ex) {
                    String errMsg = "Error when determine reasoncode based on REASONCODEFORMOSALES system setting for plant "
                        + session.getCurrentBusinessUnit().getPlant().getCode() + ", please check!";
                    throw new ServerArchipelException(errMsg);
                }
                transactionTypeID = AppServer
                .getInstance().getTransactionTypeID(
                        "22",
                        session.getLocale());
                
                // An unset setting for either code leaves -1 and aborts here, before any active
                // stock transaction is booked.
                if (reasonCodeID_activeStock == -1) {
                    throw new ServerArchipelException(
                            " reasonCode based on REASONCODEFORACTIVESTOCK system setting not found ");
                }
                if (reasonCodeID_MOSales == -1) {
                    throw new ServerArchipelException(
                            " reasonCode based on REASONCODEFORMOSALES system setting not found ");
                }
                // Active stock transactions are created only when part of the quantity is active
                // stock, a share above 0, and the picking had no differences.
                if (percentageActiveStock > 0 && !isPickedWithDifferences) {
                    createTransactionsForPickListActiveStock(trans,
                            pickListLine, percentageActiveStock, quantity,
                            reasonCodeID_activeStock,
                            reasonCodeID_MOSales, srg.getID(),
                            pickListLineLocation.getStockRoomLocation().getID());
                }
            }
        }
    }

    /**
     * Mark the pick list line (or active stock pick list line) as confirmed
     * completely, confirm the pick list and its work orders
     * @param trans                - transaction
     * @param pickListID           - pick list ID
     * @param pickListLineID       - pick list line ID
     * @param forActiveStock       - true if the line is an active stock pick list line
     */
    public void processCompletePicking(Transaction trans, 
            long pickListID, 
            long pickListLineID,
            boolean forActiveStock) throws ServerArchipelException {
        
        // The flag is set on an ordinary line or, when forActiveStock is set, on the active stock
        // line with the same ID.
        if (!forActiveStock) {
            PickListLine pickListLine = new PickListLine(pickListLineID);
            pdPickListLine.load(trans, pickListLine);
            pickListLine.setConfirmedCompletely(true);
            pdPickListLine.store(trans, pickListLine);
        } else { //active stock pick list line
            PickListLineAS pickListLineAS = new PickListLineAS(pickListLineID);
            pdPickListLineAS.load(trans, pickListLineAS);
            pickListLineAS.setConfirmedCompletely(true);
            pdPickListLineAS.store(trans, pickListLineAS);
        }

        PickList pickList = new PickList(pickListID);
        pdPickList.load(trans, pickList);
        // The pick list gets the PL status with code 30, the session user as picker and the
        // current date as completion date, then its work orders are confirmed by pick list ID and
        // origin.
        long statusIDPickListConfirmed = AppServer.getInstance().
            getStatusID("PL", "30", 
                    session.getLocale());
        
        pickList.setStatus(new Status(statusIDPickListConfirmed));
        pickList.setPickUser(session.getSysUserProfile());
        pickList.setCompletionDate(new Date(System.currentTimeMillis()));
        
        pdPickList.store(trans, pickList);
        
        //pick list is confirmed, now confirm the related work orders
        pdWorkOrder.confirmWorkOrderForPickListLine(trans, pickListID,
                pickList.getOrigin());
    }
    /**
     * Create the stock transactions for the active stock part of a picked quantity
     * @param trans                     - transaction
     * @param pickListLine              - pickListLine
     * @param percentageActiveStock     -
     * @param quantity                  -
     * @param reasonCodeID_activeStock  -
     * @param reasonCodeID_MOSales      -
     * @param srgID                     -
     * @param locationID                -
     */
    public void createTransactionsForPickListActiveStock(Transaction trans,
            PickListLine pickListLine, double percentageActiveStock, 
            long quantity,
            long reasonCodeID_activeStock,
            long reasonCodeID_MOSales, 
            long srgID, 
            long locationID) throws ServerArchipelException {
        
        // Issue and sale transaction types are looked up by codes 22 and 50. Every branch below
        // books negative quantities out of locationID with no target location and links each
        // transaction to the line through createPickListLineTransaction.
        long stockTransID = -1;
        long transactionTypeStockIssueID = AppServer
        .getInstance().getTransactionTypeID(
                "22",
                session.getLocale());
        long transactionTypeStockSaleID = AppServer
        .getInstance().getTransactionTypeID(
                "50",
                session.getLocale());
        
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        Date currentDate = new Date(currentTimestamp.getTime());
        
        // get sums on the origins of the pick list line
        DTONumber2 dtoSum = pdPickListLineOrigin
        .getSumPLLOforOrigin(trans, pickListLine.getID());        
        
        // A sum ID of 0 selects the simple case: getNumber is booked in full as a sale and
        // getNumber2 in full as an issue, both rounded and under the active stock reason, and the
        // method returns. A sum of 0 or less books nothing for it.
        if (dtoSum.getID() == 0) {

            if (dtoSum.getNumber() > 0) {
                stockTransID = stockRoomService.createOrStoreStockTransaction(
                        trans,
                                srgID, // srpg
                                reasonCodeID_activeStock,
                                -(int) ABSUtil.round(dtoSum.getNumber(), 0),
                                false,
                                transactionTypeStockSaleID,
                                false, currentDate, currentTimestamp,
                                locationID, // stockroomlocationfrom
                                -1L);// stockroomlocationto
                createPickListLineTransaction(trans, stockTransID,
                        -(int) ABSUtil.round(dtoSum.getNumber(), 0), srgID,
                        pickListLine);
            }            
            
            if (dtoSum.getNumber2() > 0) {
                stockTransID = stockRoomService.createOrStoreStockTransaction(
                        trans, 
                        srgID, // srpg
                        reasonCodeID_activeStock,
                        -(int) ABSUtil.round(dtoSum.getNumber2(), 0),
                        false,
                        transactionTypeStockIssueID,
                        false, currentDate, currentTimestamp,
                        locationID, // stockroomlocationfrom
                        -1L);// stockroomlocationto
                createPickListLineTransaction(trans, stockTransID,
                        -(int) ABSUtil.round(dtoSum.getNumber2(), 0), srgID,
                        pickListLine);
            }
            return;            
        } else {
            //get sum of qty needed sales

            DTOConfirmPicking dto = pdPickListLineOrigin
                .getPLLOSalesQuantities(trans, pickListLine.getID());
            
            // Otherwise the origin quantities are split into the sales quantities of the SN and MO
            // origins and the non-sales quantity.
            long qtySalesOriginSN = dto.getQtySalesOriginSN();
            long qtySalesOriginMO = dto.getQtySalesOriginMO();
            long qtySales = qtySalesOriginSN + qtySalesOriginMO;
            
            long qtyNOSales = dto.getQtyNOSales();
            
            //only sales
            if (qtySales > 0 && qtyNOSales == 0 ) {

                // Only sales: the SN quantity is booked in full, the MO quantity scaled by the
                // active stock share; with a share of 0.7, an MO quantity of 10 gives 0.7 × 10
                // rounded by ABSUtil.round and negated.
                if (qtySalesOriginSN > 0) {
                    stockTransID = stockRoomService.createOrStoreStockTransaction(
                            trans, 
                            srgID,  // srpg
                            reasonCodeID_MOSales,  
                            -(int) ABSUtil.round(qtySalesOriginSN, 0),
                            false,
                            transactionTypeStockSaleID,
                            false, 
                            currentDate, 
                            currentTimestamp,
                            locationID, // stockroomlocationfrom
                            -1L);// stockroomlocationto

                    createPickListLineTransaction(trans, stockTransID,
                            -(int) ABSUtil.round(qtySalesOriginSN, 0), srgID,
                            pickListLine);
                }

                if (qtySalesOriginMO > 0) {
                    stockTransID = stockRoomService
                    .createOrStoreStockTransaction(
                            trans,
                                    srgID, // srpg
                                    reasonCodeID_MOSales,
                                    -(int) ABSUtil.round(
                                            (percentageActiveStock * qtySalesOriginMO), 0),
                                            false,
                                            transactionTypeStockSaleID,
                                            false, currentDate, currentTimestamp,
                                            locationID, // stockroomlocationfrom
                                            -1L);// stockroomlocationto

                    createPickListLineTransaction(trans, stockTransID, -(int) ABSUtil
                            .round((percentageActiveStock * qtySalesOriginMO), 0),
                            srgID, pickListLine);
                }
            } else {
                //no sales
                if (qtySales == 0 && qtyNOSales > 0) {
                    // No sales: the active stock share of the confirmed quantity is issued, for
                    // example 0.7 of 10 confirmed gives an issue of 7, negated.
                    stockTransID = stockRoomService.createOrStoreStockTransaction(
                            trans,
                                    srgID, // srpg
                                    reasonCodeID_activeStock,
                                    -(int) ABSUtil.round((percentageActiveStock * quantity), 0),
                                    false,
                                    transactionTypeStockIssueID, 
                                    false, currentDate, currentTimestamp,
                                    locationID, // stockroomlocationfrom 
                                    -1L); // stockroomlocationto

                    createPickListLineTransaction(
                            trans, 
                            stockTransID,
                            -(int) ABSUtil.round((percentageActiveStock * quantity), 0),
                            srgID, pickListLine);
                    
                } else if (qtySales > 0 && qtyNOSales > 0) { // both > 0
                    // Sales and non-sales together: a fully picked line books SN in full and MO
                    // and non-sales scaled by the share; a line still open books only the share of
                    // the confirmed quantity as an issue, as in the no-sales case. When both
                    // quantities are 0, nothing is booked.
                    if (pickListLine.getQtyToPick() == pickListLine.getQtyPicked()) {
                        
                        if (qtySalesOriginSN > 0) {
                            stockTransID = stockRoomService
                            .createOrStoreStockTransaction(
                                    trans,
                                            srgID, // srpg
                                            reasonCodeID_MOSales,
                                            -(int) ABSUtil.round(qtySalesOriginSN, 0),
                                            false,
                                            transactionTypeStockSaleID,
                                            false, currentDate, currentTimestamp,
                                            locationID, // stockroomlocationfrom
                                            -1L);// stockroomlocationto

                            createPickListLineTransaction(trans, stockTransID, -(int) ABSUtil
                                    .round(qtySalesOriginSN, 0), srgID,
                                    pickListLine);
                        }
                        
                        if (qtySalesOriginMO > 0) {
                            stockTransID = stockRoomService
                            .createOrStoreStockTransaction(
                                    trans,
                                            srgID, // srpg
                                            reasonCodeID_MOSales,
                                            -(int) ABSUtil.round(
                                                    (percentageActiveStock * qtySalesOriginMO), 0),
                                                    false,
                                                    transactionTypeStockSaleID,
                                                    false, currentDate, currentTimestamp,
                                                    locationID, // stockroomlocationfrom
                                                    -1L);// stockroomlocationto

                            createPickListLineTransaction(trans, stockTransID, -(int) ABSUtil
                                    .round((percentageActiveStock * qtySalesOriginMO), 0),
                                    srgID, pickListLine);
                        }

                        stockTransID = stockRoomService.createOrStoreStockTransaction(
                                trans,
                                        srgID, // srpg
                                        reasonCodeID_activeStock,
                                        -(int) ABSUtil.round(
                                                (percentageActiveStock * qtyNOSales), 0),
                                                false,
                                                transactionTypeStockIssueID,
                                                false, currentDate, currentTimestamp,
                                                locationID, // stockroomlocationfrom
                                                -1L);// stockroomlocationto

                        createPickListLineTransaction(trans, stockTransID, -(int) ABSUtil
                                .round((percentageActiveStock * qtyNOSales), 0),
                                srgID, pickListLine);
                        
                    } else {
                        
                        //line not completely picked yet
                        
                        stockTransID = stockRoomService.createOrStoreStockTransaction(
                                trans,
                                        srgID, // srpg
                                        reasonCodeID_activeStock,
                                        -(int) ABSUtil.round((percentageActiveStock * quantity), 0),
                                        false,
                                        transactionTypeStockIssueID,
                                        false, currentDate, currentTimestamp,
                                        locationID, // stockroomlocationfrom
                                        -1L);// stockroomlocationto

                        createPickListLineTransaction(trans, stockTransID, -(int) ABSUtil
                                .round((percentageActiveStock * quantity), 0),
                                srgID, pickListLine);
                    }
                }
            }
        }

    }

    /**
     * updates a stocktransaction and creates a pickListLineTransaction
     * with the stocktransaction
     * 
     * @param trans
     * @param stockTransID
     * @param qtyNeeded
     * @param srgID
     * @param pickListLine
     * @throws ServerArchipelException
     */
    public void createPickListLineTransaction(Transaction trans,
            long stockTransID, int qtyNeeded, long srgID,
            PickListLine pickListLine) throws ServerArchipelException {

        // Updates the stock transaction with the value 100022 converted by ABSUtil.toLong (default
        // -1), the reservation, the pick list number of the line's pick list and 5. It then links
        // the transaction to the line with qtyNeeded, which the callers here pass as the same
        // negated amount as the transaction.
        pdStockTransaction.updateStockTransaction(trans, stockTransID, ABSUtil
                .toLong("100022", -1L), srgID, pickListLine
                .getPickList().getPicklistNumber(), 5);

        PickListStockTransaction pickListStockTransaction = 
            new PickListStockTransaction();
        pickListStockTransaction.setPickListLine(pickListLine);
        pickListStockTransaction
        .setStockTransaction(new StockTransaction(stockTransID));
        pickListStockTransaction.setQuantity(qtyNeeded);
        pdPickListStockTransaction.create(trans, pickListStockTransaction);

    }
    
    
    /**
     * Update the work order line reservations, issued quantities and
     * filled quantities of work order lines and packing note lines
     * for the lines of a mounting order pick list
     * 
     * @param trans
     * @param pickListID
     * @param quantity
     * @param pickedWithDifferences
     * @param pickListLineID
     * @throws ServerArchipelException
     */
    public void updateWorkOrderLineReservationsForMountingOrder(Transaction trans, 
    		long pickListID,
    		int quantity,
    		boolean pickedWithDifferences,
            long pickListLineID) throws ServerArchipelException {

        //picked with differences and nothing picked: only mark the line
        if (pickedWithDifferences 
                && quantity == 0) {
            
            PickListLine pllTemp = new PickListLine(pickListLineID);
            pdPickListLine.load(trans, pllTemp);
            
            pllTemp.setPickWithDiff(pickedWithDifferences);
            
            pdPickListLine.store(trans, pllTemp);
            
            return;
        }
        
        // Issued quantities for active stock picking are updated for the whole pick list before
        // the per-line work; the early return above skips this step as well.
        pdWorkOrderLine.updateIssuedQuantitiesForActiveStockPicking(trans, 
                pickListID);
        
    	ArrayList pickListLines = new ArrayList();
        
        // With differences only the given line is handled, using the passed quantity; otherwise
        // every line from getQuantitiesForMountingOrder is handled with its own open quantity, to
        // pick minus picked.
        if (pickedWithDifferences) {
            
            PickListLine pllTemp = new PickListLine(pickListLineID);
            pdPickListLine.load(trans, pllTemp);
            
            pllTemp.setPickWithDiff(pickedWithDifferences);
            
            pickListLines.add(pllTemp);
        } else {
            pickListLines = pdPickListLine
                    .getQuantitiesForMountingOrder(trans, pickListID);	
        }
        
        if (pickListLines != null && pickListLines.size() > 0) {
            //loop pickListLines
        	
            Iterator iterPickListLines = pickListLines.iterator();
            
            // The reservation reader is created once and reused for every work order line.
            ReserveProductSizeGradeOnStock reserve = 
                new ReserveProductSizeGradeOnStock(session);
            
            ArrayList workOrderLines = null;
            ArrayList packingNoteLines = null;
            WorkOrderLineReservation wolr = null;
            WorkOrderLine wol = null;
            PackingNoteLine pnl = null;
            PickListLine pll = null;
            Iterator it = null;
            Iterator itPnl = null;
            Iterator iterReservations = null;
            ArrayList reservations = null;
            
            long qtyToPickPLO = 0;
            long qtyFilledWOL = 0;
            
            while (iterPickListLines.hasNext()) {
                
                pll = (PickListLine) iterPickListLines.next();
                
                if (!pickedWithDifferences) {
                    quantity = pll.getQtyToPick() - pll.getQtyPicked(); 
                }
                
                // qtyToPickPLO is the quantity still to be booked as issued on origins; each
                // updatePickListIssuedQuantity call returns what is left for the next call, first
                // across work order lines and then across packing note lines.
                qtyToPickPLO = quantity;
                
                //for every picklistline, get related WO lines and PL lines
                workOrderLines = 
                    pdWorkOrderLine
                        .getWorkOrderLinesForMountingOrder(trans, pll.getID());
                packingNoteLines = 
                    pdPackingNoteLine
                        .getPackingNoteLinesForMountingOrder(trans, pll.getID());
                        
                it = workOrderLines.iterator();
                itPnl = packingNoteLines.iterator();
                
                // quantity is consumed across the work order lines of one pick list line in list
                // order, so a later work order line gets only what earlier ones left. qtyFilledWOL
                // keeps the amount before this work order line, so qtyFilledWOL minus quantity is
                // what it consumed.
                while (it.hasNext()) {
                    
                    qtyFilledWOL = quantity;
                    
                    wol = (WorkOrderLine) it.next();
                    int originWO = wol.getWorkOrder().getOrigin();
                    
                    reservations = 
                        reserve.getWorkOrderLineReservations(
                                trans, 
                                wol.getID());
                    iterReservations = reservations.iterator();
                    // Reservations are used up in order: one no larger than what is left is
                    // removed, a larger one is reduced. With 5 left and reservations of 3 and 4,
                    // the first is removed and the second left at 2.
                    while (iterReservations.hasNext() && quantity > 0) {
                        
                        wolr = (WorkOrderLineReservation) iterReservations.next();
                        
                        if (wolr.getQuantity() <= quantity) {
                            quantity -= wolr.getQuantity();
                            pdWorkOrderLineReservation.remove(
                                    trans,
                                    wolr.getWorkOrderLineID(), 
                                    wolr.getStocktype(), 
                                    wolr.getStockReservationPerGrade().getID(),
                                    wolr.getSequenceNumber());
                        } else {
                            wolr.setQuantity(wolr.getQuantity() - quantity);
                            pdWorkOrderLineReservation.store(trans, wolr);
                            quantity = 0;
                        }
                        
                        
                        // The query adds one for each enabled flag of the reservation's stock
                        // room: the mounting flag for work order origin 10, the sales note flag
                        // for origin 6 on a pick list of origin 2; for other origins it returns 0.
                        // Issued quantities are booked only for a result above 0, and a result
                        // that cannot be read as a number becomes -1.
                        String sql = "SELECT 0 ";
                        if (originWO == 10) {
                            sql += " + TO_NUMBER( DECODE( SR.REGISTERPICKINGFORMOUNTING, 'Y', '1', '0')) ";
                        }
                        
                        if (originWO == 6 
                                && pll.getPickList().getOrigin() == 2) {
                            sql += " + TO_NUMBER( DECODE( SR.REGISTERPICKINGFORSALESNOTE, 'Y', '1', '0')) ";
                        }
                                
                        sql +=  " FROM STOCKROOM SR, STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRPG " 
                            + " WHERE "
                            + " SRPG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
                            + " AND SDI.STOCKROOM_ID = SR.STOCKROOM_ID ";
                        
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("SRPG.STOCKRESERVATIONPERGRADE_ID",
                                1, new Long(
                                        wolr.getStockReservationPerGrade().getID()),
                                        9);
                        
                        int register = ABSUtil.toInt(pdPickListLineOrigin.selectOneColumnGeneric(
                                trans, sql, sc), -1);
                        
                        if (register > 0) {
                            qtyToPickPLO = 
                                pdPickListLineOrigin.updatePickListIssuedQuantity(
                                        trans,
                                        qtyToPickPLO, // quantity from picking
                                        wol.getID(),
                                        originWO,
                                        "WORKORDERLINE",
                                        pickedWithDifferences);
                        }
                        
                        
                    }
                    
                    // Filled quantity: origin 10 copies the first-delivery quantity; otherwise,
                    // with differences it grows by what this work order line consumed, and without
                    // differences it becomes ordered minus cancelled. With differences, filled 2
                    // with 5 before and 1 left after gives 6.
                    pdWorkOrderLine.loadInfo(trans, wol);
                    
                    if (originWO == 10) {
                        wol.setQuantityFilled(wol.getQtyFirstDelivery());
                    } else {
                        wol.setQuantityFilled(pickedWithDifferences ? 
                                wol.getQuantityFilled() + ( (int) qtyFilledWOL - quantity) 
                                : wol.getQuantityOrdered() - wol.getQuantityCancelled());   
                    }
                    
                    pdWorkOrderLine.storeInfo(trans, wol);
                    
                }
                
                // Packing note lines then take what is left of qtyToPickPLO in order, booked with
                // origin 90 on table PACKINGNOTELINE.
                while (itPnl.hasNext()) {
                	pnl = (PackingNoteLine) itPnl.next();
                	
                	qtyToPickPLO = 
                        pdPickListLineOrigin.updatePickListIssuedQuantity(
                                trans,
                                qtyToPickPLO, // quantityPicked,
                                pnl.getID(),
                                90,
                                "PACKINGNOTELINE",
                                pickedWithDifferences);
                    
                }
                
            }
        }
    }
    

    /**
     * For each line from getQuantitiesForMountingOrder, reloads the linked work order lines and
     * sets the filled quantity of origin 10 lines to their first-delivery quantity. Each work
     * order line is stored again after loadInfo, whether its filled quantity changed or not.
     */
    public void updateWorkOrderLineASForMountingOrder(Transaction trans, 
    		long pickListID,
    		int quantity) throws ServerArchipelException {

    	
    	ArrayList pickListLines = 
	    	pdPickListLine
	    		.getQuantitiesForMountingOrder(trans, pickListID);
    	
    	if (pickListLines != null 
    			&& pickListLines.size() > 0) {
    		//loop pickListLines
    		Iterator iterPickListLines = pickListLines.iterator();
    		
    		WorkOrderLine wol = null;
	    	PickListLine pll = null;
    		
	    	while (iterPickListLines.hasNext()) {
	    		
	    		pll = (PickListLine) iterPickListLines.next();
                quantity = pll.getQtyToPick() - pll.getQtyPicked(); 
	    	
		    	//for every picklistline, get related WO lines
		    	ArrayList workOrderLines = 
		    		pdWorkOrderLine
		    			.getWorkOrderLinesForMountingOrder(trans, pll.getID());
		    	
		    	if (workOrderLines != null) {
			    	Iterator it = workOrderLines.iterator();
			    	
			    	while (it.hasNext()) {
				    	wol = (WorkOrderLine) it.next();
				    	
                        // The origin is read from the work order attached to the line as the DAL
                        // returned it, before loadInfo reloads the line.
                        int originWO = wol.getWorkOrder().getOrigin();
                        
                        
				    	pdWorkOrderLine.loadInfo(trans, wol);
				    	
                        if (originWO == 10) {
					    	wol.setQuantityFilled(wol.getQtyFirstDelivery());
                     } else if (originWO == 10
                                && pll.getPickList().getOrigin() == 2) {
                        wol.setQuantityFilled(wol.getQuantityOrdered() - wol.getQuantityCancelled());
                        }
				    	
				    	pdWorkOrderLine.storeInfo(trans, wol);
			    	}
		    	}
	    	}
    	}
    }

    
    /**
     * Check if for current workorders there are any locations available
     * If not, delete them from array
     * @param workOrders
     * @throws ServerArchipelException
     */
    public void checkLocationsAvailability(
            ArrayList<WorkOrder> workOrders) throws ServerArchipelException {

        Transaction trans = null;
        try {
            
            // Failing work orders are collected first and removed after the scan, because removing
            // from workOrders while iterating over it would throw ConcurrentModificationException.
            // List.remove drops the first element equal to each failing work order.
            ArrayList<WorkOrder> arrDelete = new ArrayList();
            Iterator<WorkOrder> it = workOrders.iterator();
            Iterator<WorkOrder> itDelete = workOrders.iterator();
            WorkOrder wo = null;
            boolean isOK = false;
            
            while (it.hasNext()) {
                wo = it.next();
                isOK = pdWorkOrder.hasLocationsForCreatingPickList(
                        trans,
                        wo.getID());
                if (!isOK) {
                    arrDelete.add(wo);
                }
            }
            
            itDelete = arrDelete.iterator();
            while (itDelete.hasNext()) {
                wo = itDelete.next();
                workOrders.remove(wo);
            }
                
        } catch (Exception e) {
            // Any failure goes to the handler; since removal comes after the scan, a failure
            // during the scan leaves workOrders unchanged.
            ExceptionHandlerServer.handle(e);
        }
    }
    
    /**
     * check in pllList if the pick list line already exists
     * if so, delete it and add new one
     * @param pllList
     * @param pll
     */
    private void updatePLLDataArray(ArrayList pllList, PickListLine pll) {
        
        // Removes every entry with the same ID through the iterator, then appends the given
        // object, so the line appears once and moves to the end: [L1, L2] with a reloaded L1 gives
        // [L2, L1].
        Iterator it = pllList.iterator();
        PickListLine pllCrt;
        
        while (it.hasNext()) {
            pllCrt = (PickListLine) it.next();
            if (pllCrt.getID() == pll.getID()) {
                it.remove();
            }
        }
        
        pllList.add(pll);
    }

    
    /**
     * Find PLO quantity to create back link with WOL quantities
     * according with quantity picked
     * @param trans
     * @param pickListID
     * @param pickListLineID
     * @param pickListLocationID
     * @param quantity
     * @throws ServerArchipelException
     */
    public void updatePickedQtysForOriginatingWOLines(Transaction trans, 
            long pickListID,
            long pickListLineID,
            long pickListLocationID,
            int quantity) throws ServerArchipelException {
        
        ArrayList<PickListPickingSequence> pickListPickingSequences;
        
        // Selects the picking sequences for this pick list, line and location; when none are
        // found, nothing changes.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("PICKLIST_ID", 
                1, 
                new Long(pickListID),
                9);
        sc.addCondition("PICKLISTLINE_ID", 
                1, 
                new Long(pickListLineID),
                9);
        sc.addCondition("PICKLISTLOCATION_ID", 
                1, 
                new Long(pickListLocationID),
                9);
        
        pickListPickingSequences = pdPickListPickingSequence
        .getCollection(trans, sc);
        
        if (pickListPickingSequences == null 
                || pickListPickingSequences.size() == 0) {
            return;
        }
        
        PickListPickingSequence plps;
        PickListLineOrigin plo;
        Iterator<PickListPickingSequence> it = pickListPickingSequences.iterator();
        // The picked quantity fills sequences in order: a sequence whose open quantity is smaller
        // than what is left is picked completely and its origin gets that open quantity, and the
        // sequence that absorbs the rest ends the loop. Picking 5 over sequences open 3 and 4 adds
        // 3 to the first origin and 2 to the second, leaving 2 open on the second sequence. A
        // quantity of 0 or less changes nothing.
        int remainder = quantity;
        
        while (it.hasNext() && remainder > 0) {
            plps = it.next();
            plo = new PickListLineOrigin(plps.getPickListLineOrigin().getID());
            pdPickListLineOrigin.load(trans, plo);
            
            if (remainder >  (plps.getQtyToPick() - plps.getQtyPicked())) {
                //use the open quantity before the sequence is marked as picked
                plo.setQtyPicked(plo.getQtyPicked() + (plps.getQtyToPick() - plps.getQtyPicked()));
                remainder -= plps.getQtyToPick() - plps.getQtyPicked();
                
                plps.setQtyPicked(plps.getQtyToPick());
                pdPickListPickingSequence.store(trans, plps);
                
                pdPickListLineOrigin.store(trans, plo);
            } else {
                plps.setQtyPicked( plps.getQtyPicked() + remainder);
                pdPickListPickingSequence.store(trans, plps);
                
                plo.setQtyPicked(plo.getQtyPicked() + remainder);
                pdPickListLineOrigin.store(trans, plo);

                remainder = 0; //just quit
            }
        }
    }
}
