package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilHistory;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class to process the new,cancelled and processed status of a PickUp.
 */
public class StraightEvenReturnProcessing extends MethodObject{

    private Session session;
    private DeliveryService deliveryService;
    private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private IPDStraightEvenReturn pdStraightEvenReturn;
    private IPDRouteControl pdRouteControl;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDSoilHistory pdSoilHistory;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private DeliverySchemeProcedures deliverySchemeProcedures;
    private IPDDeliveryScheme pdDeliveryScheme;
    /**
     * Messages in the session's current language, used for log text and progress messages.
     */
    private ABSResourceBundle res;
    private IPDSoilCountLine pdSoilCountLine ;
    private IPDCustomer pdCustomer;
    private IPDCustomerActivities pdCustomerActivities;
    /**
     * Created in the constructor from the same session; it receives the business unit and the
     * visiting-date flag whenever they are set here.
     */
    private SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;
    protected static final String SPACE = " ";
    /**
     * Null means the session's current business unit is used; see getActualBusinessUnit.
     */
    private BusinessUnit actualBusinessUnit;
    private IPDPackingNote pdPackingNote;
    /**
     * When true, a failed next-delivery-date lookup in detInfoForStrEvenReturn is logged and the
     * current date is used; when false the ServerArchipelException is rethrown to the caller.
     */
    private boolean setNotExitForNotVistingDate;

    /**
     * @param session Session
     * @param deliverySchemeProcedures DeliverySchemeProcedures
     * @throws ServerArchipelException
     */
    public StraightEvenReturnProcessing(Session session, DeliverySchemeProcedures deliverySchemeProcedures) throws ServerArchipelException{
        this.session = session;
        this.actualBusinessUnit = null;
        this.deliverySchemeProcedures = deliverySchemeProcedures;
        // The locale is derived from the code of the session's current language, so messages
        // follow the user's language rather than the server default.
        this.res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
        // Shares this session, so soil count headers are processed for the same user and business
        // unit context.
        this.settlementAndSoilCountProcessing = new SettlementAndSoilCountProcessing(this.session);
    }

    /**
     * @param routeControl RouteControl
     * @param allDeliveriesAndPickUps ArrayList
     * @throws ServerArchipelException
     */
    public void updateAllDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException{
        // Wraps the single route control into a RouteControlsArray of one, so the transactional
        // overload below can be reused.
        ArrayList data = new ArrayList(1);
        data.add(routeControl);
        RouteControlsArray rca = new RouteControlsArray(data);
        if (allDeliveriesAndPickUps != null) {
            DeliveryOrPickUp deliveryOrPickUp = null;
            // Stamps every line with this route control, so getLinesForRouteControl matches all of
            // them by ID, including lines that carried another route control before.
            for (Iterator it = allDeliveriesAndPickUps.iterator(); it.hasNext(); ){
                deliveryOrPickUp = (DeliveryOrPickUp) it.next();
                deliveryOrPickUp.setRouteControl(routeControl);
            }
        }
        this.updateAllDeliveriesAndPickUps(rca, allDeliveriesAndPickUps);
    }

    /**
     * Updates the SR (=straight even return) records of all given route controls in one transaction, which is rolled back on failure.
     * @param routeControls RouteControlsArray
     * @param allDeliveriesAndPickUps ArrayList
     */
    public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException{
        // Null or empty input returns before any transaction is opened.
        if (routeControls == null || routeControls.getRouteControls() == null || routeControls.getRouteControls().size() == 0){
            return;
        }
        boolean hasModuleROUTEASSISTANTPDS = false;
        try{
            // Looks up the ROUTEASSISTANTPDS module for the plant of the session's current
            // business unit (not the actual business unit); if the lookup throws and the handler
            // returns, the flag keeps false.
            hasModuleROUTEASSISTANTPDS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTPDS");
        }catch(ServerArchipelException ex){
            ExceptionHandlerServer.handle(ex);
        }
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(this.session);        
            RouteControl rc = null;
            ArrayList lines = null;
            // Only the first route control also collects lines without any route control, so such
            // lines are assigned exactly once.
            boolean firstCycle = true;
            for (Iterator it = routeControls.getRouteControls().iterator(); it.hasNext(); ){
                rc = (RouteControl) it.next();
                // getLinesForRouteControl removes the lines it returns from
                // allDeliveriesAndPickUps, so each line is handled by one route control and later
                // cycles see a shorter list.
                lines = StraightEvenReturnProcessing.getLinesForRouteControl(allDeliveriesAndPickUps, rc.getID(), firstCycle, hasModuleROUTEASSISTANTPDS);
                // Goes through the three-argument overload, which passes isFromRouteAssistant
                // false.
                this.updateAllDeliveriesAndPickUps(trans, rc, lines);
                firstCycle = false;
            }
            // Commits only after every route control is updated; any exception rolls back the work
            // of all of them.
            trans.commit();
        }catch(ServerArchipelException ex){
            trans.rollback();
            // ServerArchipelException is logged with its original message only, while any other
            // exception goes to the general handler.
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getOriginalMessage());
        }catch(Exception e){
            trans.rollback();
            ExceptionHandlerServer.handle(e);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Tool to return all the SER, SC records for a given route control.
     * @param allDeliveriesAndPickUps ArrayList
     * @param routeControlID long
     * @param addLinesWithNoRouteControl boolean
     * @param hasModuleROUTEASSISTANTPDS boolean
     * @return ArrayList
     */
    public static ArrayList getLinesForRouteControl(ArrayList allDeliveriesAndPickUps, long routeControlID, boolean addLinesWithNoRouteControl, boolean hasModuleROUTEASSISTANTPDS){
        // Returns null when the input is null or empty, otherwise a list that may be empty.
        ArrayList data = null;
        if (allDeliveriesAndPickUps != null && allDeliveriesAndPickUps.size() != 0){
            data = new ArrayList();
            DeliveryOrPickUp deliveryOrPickUp = null;
            long rcID = -1;
            for (Iterator it = allDeliveriesAndPickUps.iterator(); it.hasNext(); ){
                deliveryOrPickUp = (DeliveryOrPickUp) it.next();
                // With the ROUTEASSISTANTPDS module, a line whose stop has a reason code is
                // skipped and stays in the input list; without the module every non-null line is
                // considered.
                if (deliveryOrPickUp != null && ( ( !hasModuleROUTEASSISTANTPDS ) || (deliveryOrPickUp.getStop() == null) || (deliveryOrPickUp.getStop() != null && (deliveryOrPickUp.getStop().getReasonCode() == null)))){
                    // -1 marks a line without a route control.
                    rcID = deliveryOrPickUp.getRouteControl() != null ? deliveryOrPickUp.getRouteControl().getID() : -1;
                    // Example: for routeControlID 42, a line with route control 42 is taken, a
                    // line with 17 is left, and a line with none is taken only when
                    // addLinesWithNoRouteControl is true.
                    if (rcID == routeControlID || (rcID == -1 && addLinesWithNoRouteControl )){
                        data.add(deliveryOrPickUp);
                        // Removal goes through the iterator, which changes the caller's list
                        // without a ConcurrentModificationException.
                        it.remove();
                    }
                }
            }
        }
        return data;
    }
  
    /**
     * @param trans Transaction
     * @param routeControl RouteControl
     * @param allDeliveriesAndPickUps ArrayList
     * @param isFromRouteAssistant boolean
     * @throws ServerArchipelException
     */
    public void updateAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, ArrayList allDeliveriesAndPickUps, boolean isFromRouteAssistant) throws ServerArchipelException{
        // Every exception from the body, including setting lookups that fail, is passed to
        // ExceptionHandlerServer.handle at the end.
        try{
            boolean isSOILCOUNTINSTREVENEXCH;
            try{
                isSOILCOUNTINSTREVENEXCH = AppServer.getInstance().getBooleanSettingValue(this.getActualBusinessUnit().getPlant(), "SOILCOUNTINSTREVENEXCH");
            }
            catch (Exception e){
                ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1") + "SOILCOUNTINSTREVENEXCH" + SPACE + res.getString("systemsetting_"));
                // A failed lookup is logged and the soil count part below is skipped.
                isSOILCOUNTINSTREVENEXCH = false;
            }
            boolean recordOnSiteInventory = false;
            try{
                // Defaults to false when the lookup fails; it is only passed on to the soil header
                // processing.
                recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(this.getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY") ;
            }
            catch(Exception e){
                ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1") + SPACE + "RECORDONSITEINVENTORY" + SPACE + res.getString("systemsetting_"));
            }
            // Moves the route control's SR status from 0 to 1 in the database; other values are
            // left unchanged, and the RouteControl object itself is not updated.
            if (routeControl.getStraightEvenReturnStatus() == 0){
                this.pdRouteControl.updateColumn(trans, "ROUTECONTROL", "STRAIGHTEVENRETURNSTATUS", routeControl.getID(), new Integer(1));
            }
            ArrayList soilCountLines = new ArrayList();
            HashMap soilCounts = new HashMap();
            if (allDeliveriesAndPickUps != null){
                DeliveryOrPickUp deliveryOrPickUp = null;
                SoilCountLine scl = null;
                // Lines with a delivery scheme and lines with only a packing note line are stored
                // by different calls; a line with neither is not stored as SR but can still
                // contribute its soil count line.
                ArrayList recordsWithDS = new ArrayList();
                ArrayList recordsNoDS = new ArrayList();
                for (Iterator it = allDeliveriesAndPickUps.iterator(); it.hasNext(); ){
                    deliveryOrPickUp = (DeliveryOrPickUp) it.next();
                    // Straight even return records.
                    if (deliveryOrPickUp.getDeliveryScheme() != null ){
                        recordsWithDS.add(deliveryOrPickUp);
                    }
                    else if ( deliveryOrPickUp.getPackingNoteLine() != null) {
                        recordsNoDS.add(deliveryOrPickUp);
                    }
                    // Perhaps a corresponding soilcount record.
                    scl = deliveryOrPickUp.getSoilCountLine();
                    // Only soil count lines flagged 'U' are collected for storing.
                    if (scl != null && scl.getDbFlag() == 'U'){
                        // The counted value is folded into the key pad count: key pad -999 with
                        // counted 3 gives 3, key pad 5 with counted 3 gives 8, and a counted -999
                        // leaves the key pad value unchanged.
                        if (scl.getCountKeyPad() == -999){
                            scl.setCountKeyPad(scl.getCounted());
                        }else {
                            if (scl.getCounted() != -999) {
                                scl.setCountKeyPad(scl.getCountKeyPad() + scl.getCounted());
                            }
                        }
                        soilCountLines.add(scl);
                        // Groups the lines per SoilCount header in a HashMap keyed by the header
                        // object, so lines of one header end up in one list; the contains check
                        // keeps each line once per header, while the flat soilCountLines list
                        // keeps each occurrence.
                        ArrayList soilCountLinesPerSoilCount = (ArrayList) soilCounts.get(scl.getSoilCount());
                        if (soilCountLinesPerSoilCount == null){
                            soilCountLinesPerSoilCount = new ArrayList();
                        }
                        if (!soilCountLinesPerSoilCount.contains(scl)){
                            soilCountLinesPerSoilCount.add(scl);
                        }
                        soilCounts.put(scl.getSoilCount(), soilCountLinesPerSoilCount);
                    }
                }
                if (recordsWithDS != null && recordsWithDS.size() > 0){
                    // Both stores run inside the caller's transaction and only when their list is
                    // non-empty.
                    this.pdStraightEvenReturn.updateAllDeliveriesAndPickUps(trans, routeControl, recordsWithDS);
                }
                if (recordsNoDS != null && recordsNoDS.size() > 0){
                    this.pdStraightEvenReturn.updateAllPNLs(trans, recordsNoDS);
                }
            }
            if (isSOILCOUNTINSTREVENEXCH){
                // Moves the soil count status from 1 to 2; other values are left unchanged.
                if (routeControl.getSoilcountstatus() == 1){
                    this.pdRouteControl.updateColumn(trans, "ROUTECONTROL", "SOILCOUNTSTATUS", routeControl.getID(), new Integer(2));
                }
                if (soilCountLines != null && soilCountLines.size() > 0) {
                    this.pdSoilCountLine.updateAllSCLines(trans, soilCountLines);
                }
                SoilCount soilCount = null;
                for (Iterator it = soilCounts.keySet().iterator(); it.hasNext();){
                    soilCount = (SoilCount) it.next();
                    // Each header gets exactly its grouped lines before processCompleteSoilHeader
                    // runs, together with the route ID and the on-site inventory setting.
                    soilCount.setAllSoilLines((ArrayList) soilCounts.get(soilCount));
                    this.settlementAndSoilCountProcessing.processCompleteSoilHeader(trans, isFromRouteAssistant, routeControl.getRoute().getID(), soilCount, recordOnSiteInventory);
                }
            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * @param trans Transaction
     * @param startingFromDate Date
     * @param deliveryOrPickUp DeliveryOrPickUp
     * @param oneDayEarlier boolean
     * @return ArrayList 
     * @throws ServerArchipelException
     */
    public ArrayList detInfoForStrEvenReturn(Transaction trans, Date startingFromDate, DeliveryOrPickUp deliveryOrPickUp, boolean oneDayEarlier) throws ServerArchipelException {
        // Returns a list of four values read by index by the callers: [0] the pick-up date, [1]
        // keepZeroReturned, [2] endContract and [3] inYearlyStop. This setting lookup is not
        // guarded, so its failure reaches the caller.
        int intPICKUPSTREVENATTEMPSTOP = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "PICKUPSTREVENATTEMPSTOP");
        Date pickUpDate = null;
        Date pickUpDateSeasonal = null;
        ProductListPerCustomer plpc = null;
        // Both flags stay true when no product list entry or no matching standard delivery line is
        // found.
        boolean keepZeroReturned =  true;
        boolean endContract = true;
        Date currentDate = new Date(System.currentTimeMillis());
        boolean inYearlyStop = false;
        plpc = this.pdProductListPerCustomer.getProductListPerCustomer(trans, startingFromDate, deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getProduct().getID(), deliveryOrPickUp.getSizeDefinition().getID(), deliveryOrPickUp.getFinishingMethod().getID());
        if (plpc != null){
            // Soil count method 2 sets keepZeroReturned to false, which makes callers set the
            // returned quantity to the expected quantity.
            if (plpc.getSoilCountMethod() == 2){
                keepZeroReturned = false;
            }
            // The first matching standard delivery line for the product list, delivery scheme,
            // distribution point and start date is used; the rest of the list is ignored.
            ArrayList activeSDL = pdStandardDeliveryLine.getMatchingSDL(trans, plpc.getID(), deliveryOrPickUp.getDeliveryScheme().getID(), deliveryOrPickUp.getDistributionPoint().getID(), startingFromDate);
            StandardDeliveryLine sdl = null;
            if (activeSDL != null && activeSDL.size() > 0){
                sdl = (StandardDeliveryLine) activeSDL.get(0);
            }
            if (sdl != null){
                this.pdStandardDeliveryLine.load(trans, sdl);
                // The line and the scheme are loaded before the next delivery date is computed
                // from them.
                this.pdDeliveryScheme.load(trans, deliveryOrPickUp.getDeliveryScheme());
                try{
                    // On failure the current date is used when setNotExitForNotVistingDate is set,
                    // otherwise the exception is rethrown.
                    pickUpDate = this.deliverySchemeProcedures.getNextDeliveryDate(trans, startingFromDate, deliveryOrPickUp.getDeliveryScheme(), sdl, true, deliveryOrPickUp.getStop().getCustomer().getID(), false);
                }catch(ServerArchipelException ex){
                    if (setNotExitForNotVistingDate){
                        ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : " + ex.getMessage());
                        pickUpDate = currentDate;
                    }else{
                        throw ex;
                    }
                }
                //1.b Get the pickupdate which is the nearest date. 
                if (pickUpDate != null && plpc.getSeasonType() != null) {
                    // Same match as above with the extra flag set, giving the season-related line
                    // whose own scheme is loaded and used.
                    ArrayList seasonRelatedSDL = pdStandardDeliveryLine.getMatchingSDL(trans, plpc.getID(), deliveryOrPickUp.getDeliveryScheme().getID(), deliveryOrPickUp.getDistributionPoint().getID(), startingFromDate, true);
                    StandardDeliveryLine seasonSdl = null;
                    if (seasonRelatedSDL != null && seasonRelatedSDL.size() > 0) {
                        seasonSdl = (StandardDeliveryLine) seasonRelatedSDL.get(0);
                    }
                    if (seasonSdl != null) {
                        this.pdStandardDeliveryLine.load(trans, seasonSdl);
                        this.pdDeliveryScheme.load(trans, seasonSdl.getDeliveryScheme());
                        try{
                            pickUpDateSeasonal = this.deliverySchemeProcedures.getNextDeliveryDate(trans, startingFromDate, seasonSdl.getDeliveryScheme(), seasonSdl, true, deliveryOrPickUp.getStop().getCustomer().getID(), false);
                        }catch(ServerArchipelException ex){
                            if (setNotExitForNotVistingDate){
                                ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : " + ex.getMessage());
                                pickUpDateSeasonal = currentDate;
                            }else{
                                throw ex;
                            }
                        }
                    }
                }
                // The seasonal pickup date is used when it is on or before the regular pickup date.
                if (pickUpDateSeasonal != null){
                    // Example: a seasonal date three days before the regular one compares below
                    // zero and replaces it; a seasonal date after it leaves the regular date in
                    // place.
                    if (ABSUtil.compareSQLDates(pickUpDateSeasonal, pickUpDate) <= 0 ){
                        pickUpDate = pickUpDateSeasonal;
                    }
                }
                if (pickUpDate != null){
                    //2. Compare all the temporary stops end dates with pickupdate
                    TemporaryDeliveryStop weekStop = null;
                    TemporaryDeliveryStop yearWeekStop = null;
                    TemporaryDeliveryStop dateStop = null;
                    weekStop = sdl.getWeekStop(pickUpDate);
                    yearWeekStop = sdl.getYearWeekStop(pickUpDate);
                    // Looks up the week, year-week and date temporary stops of the line that apply
                    // to the pick-up date; the return week comes only from the week stop.
                    dateStop = sdl.getDateStop(pickUpDate);
                    int yearlyStopReturnWeek = 0;
                    if (weekStop != null){
                        yearlyStopReturnWeek = weekStop.getYearlyStopReturnWeek();
                    }
                    // Finds standard delivery lines overlapping this one for the same product list
                    // per distribution point, standard delivery, scheme and season, passing -1
                    // when scheme or season is null.
                    ArrayList sdl_Overlaps = pdStandardDeliveryLine.getAllOverlapSDL(trans , sdl.getProductListPerDistrPoint().getID(), sdl.getStandardDelivery().getID(), sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getID() : -1, sdl.getSeason() != null ? sdl.getSeason().getID() : -1);
                    if (sdl_Overlaps != null && sdl_Overlaps.size() > 0) {
                        StandardDeliveryLine sdl_Overlap = null;
                        for (Iterator sdlIt = sdl_Overlaps.iterator(); sdlIt.hasNext(); ){
                            sdl_Overlap = (StandardDeliveryLine) sdlIt.next();
                            TemporaryDeliveryStop weekStopNext = sdl_Overlap.getWeekStop(pickUpDate);
                            if (weekStopNext != null && weekStop != null){
                                // Narrows the week stop to the intersection of both stops and
                                // takes the return week of the stop ending first; example: 10–20
                                // returning in 21 and 12–18 returning in 19 give 12–18 returning
                                // in 19. This changes the in-memory week stop of sdl.
                                weekStop.setTemporaryStopStartWeek(Math.max(weekStopNext.getTemporaryStopStartWeek(), weekStop.getTemporaryStopStartWeek()));
                                if (weekStopNext.getTemporaryStopEndWeek() < weekStop.getTemporaryStopEndWeek() ){
                                    yearlyStopReturnWeek = weekStopNext.getYearlyStopReturnWeek();
                                }else{
                                    yearlyStopReturnWeek = weekStop.getYearlyStopReturnWeek();
                                }
                                weekStop.setTemporaryStopEndWeek(Math.min(weekStopNext.getTemporaryStopEndWeek(), weekStop.getTemporaryStopEndWeek()));
                            }
                            yearWeekStop = sdl_Overlap.getYearWeekStop(pickUpDate);
                            dateStop = sdl_Overlap.getDateStop(pickUpDate);
                        }
                    }
                    // Any one of the three stop kinds makes the pick-up date fall in a temporary
                    // stop.
                    boolean isTemporaryStop = (yearWeekStop != null || weekStop != null || dateStop != null);
                    if (isTemporaryStop){
                        boolean calculatedPickUpDate = false;
                        //option 3: yearweek stop, do not count stop weeks!
                        if (intPICKUPSTREVENATTEMPSTOP == 3){
                            // Option 3 without a return week falls back to option 2.
                            if (yearlyStopReturnWeek == 0){
                                intPICKUPSTREVENATTEMPSTOP = 2;
                            }
                        }
                        if (intPICKUPSTREVENATTEMPSTOP == 3 && yearlyStopReturnWeek > 0){
                            // The year starts from startingFromDate and is advanced below when the
                            // return week lies in the next year.
                            int year = ABSUtil.getYearNumber(startingFromDate);
                            int dayNo = -1;
                            ArrayList visitDays = null;
                            // A return week beyond the weeks of the year becomes week 1 of the
                            // next year; example: week 53 in a 52-week year becomes week 1, year
                            // plus one.
                            if (yearlyStopReturnWeek > ABSUtil.getWeeksInYear(startingFromDate)){
                                yearlyStopReturnWeek = 1;
                                weekStop.setYearlyStopReturnWeek(1);
                                year++;
                            }
                            // A stop wrapping the year end, such as weeks 50 to 2, with a return
                            // week before its start week, such as 3, returns in the next year.
                            if (weekStop.getTemporaryStopStartWeek() > weekStop.getTemporaryStopEndWeek() && weekStop.getYearlyStopReturnWeek() < weekStop.getTemporaryStopStartWeek()){
                                year++;
                            }
                            try{
                                // Uses the customer's first visit day for the department; any
                                // failure is swallowed and leaves dayNo at -1.
                                visitDays = pdCustomer.getVisitDaysOfCustomer(trans, deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getDistributionPoint().getDepartment().getID(), 0);    
                                if (visitDays != null && visitDays.size() > 0){
                                    dayNo = ((Integer) visitDays.get(0)).intValue();
                                }
                            }catch(Exception e){
                                // No visit day found; falls back to the weekly stop handling below.
                            }
                            if (dayNo > 0){
                                // The pick-up date becomes the customer's visit day in the return
                                // week of the computed year, and the record is marked as being in
                                // a yearly stop.
                                pickUpDate = ABSUtil.getDateFromYearWeekDay(year, weekStop.getYearlyStopReturnWeek(), ABSUtil.fromABSToJavaDayOfWeek(dayNo));
                                inYearlyStop = true;
                                calculatedPickUpDate = true;
                            }else{
                                intPICKUPSTREVENATTEMPSTOP = 2;
                            }
                        }
                        
                        //option 2: weekly stop, do not count stop weeks!
                        if (intPICKUPSTREVENATTEMPSTOP == 2 && sdl.hasWeekStop(pickUpDate) ){
                            //get a example day in next week...
                            pickUpDate = ABSUtil.getDatePlusDays(startingFromDate, 7 - (oneDayEarlier ? 1 : 0)); //take one week ahead...
                            inYearlyStop = true;
                            calculatedPickUpDate = true;
                        }else if (!calculatedPickUpDate){
                            // Otherwise the next customer visit from the first date of the
                            // temporary stop becomes the pick-up date, with the same current-date
                            // fallback as above.
                            Date startDateTemporaryStop = sdl.getFirstStopDate(pickUpDate);               
                            try{
                                pickUpDate = deliverySchemeProcedures.getNextDeliveryDate(trans, startDateTemporaryStop, deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getDistributionPoint().getDepartment().getID(), 0, true);    
                            }catch(ServerArchipelException ex){
                                if (setNotExitForNotVistingDate){
                                    pickUpDate = currentDate;
                                    ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : " + ex.getMessage());
                                }else{
                                    throw ex;
                                }
                            }
                        }
                    }
                    // The contract is checked again at the final pick-up date: endContract turns
                    // false only when a product list entry and a matching line exist on that date.
                    plpc = this.pdProductListPerCustomer.getProductListPerCustomer(trans, pickUpDate, deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getProduct().getID(), deliveryOrPickUp.getSizeDefinition().getID(), deliveryOrPickUp.getFinishingMethod().getID());
                    if (plpc != null){
                        activeSDL = pdStandardDeliveryLine.getMatchingSDL(trans, plpc.getID(), deliveryOrPickUp.getDeliveryScheme().getID(), deliveryOrPickUp.getDistributionPoint().getID(), pickUpDate);
                        endContract = activeSDL == null || activeSDL.size() <= 0;
                    }
                }
            }
        }
        // Reached when no product list entry or line was found, or the scheme gave no date; the
        // next visit of the customer for the department is used.
        if (pickUpDate == null){
            try{
               pickUpDate = deliverySchemeProcedures.getNextDeliveryDate(trans, startingFromDate, deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getDistributionPoint().getDepartment().getID(), 0, true);    
            }catch(ServerArchipelException ex){
                if (setNotExitForNotVistingDate){
                    pickUpDate = currentDate;
                    ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : " + ex.getMessage());
                }else{
                    throw ex;
                }
            }
        }
        
        // If the customer is inactive, the inactive date becomes the pickup date, unless the pickup date is already prior to it.
        Date my128BirthDay = HelperTools.doubleToSQLDate(20991231);
        // An inactive date later than my128BirthDay is ignored.
        if (deliveryOrPickUp.getStop().getCustomer().getDateInactive() != null && ( ! deliveryOrPickUp.getStop().getCustomer().getDateInactive().after(my128BirthDay)) ){
            // Example: a pick-up date after the inactive date is replaced by it, while an earlier
            // pick-up date is kept.
            if (pickUpDate == null || pickUpDate.after(deliveryOrPickUp.getStop().getCustomer().getDateInactive())){
                pickUpDate = deliveryOrPickUp.getStop().getCustomer().getDateInactive();    
            }
        }
        ArrayList arrayWithNeededInfo = new ArrayList();
        // The order of these four entries is the contract read by index in
        // processDeliveriesAndPickUps.
        arrayWithNeededInfo.add(pickUpDate);
        arrayWithNeededInfo.add(new Boolean(keepZeroReturned));
        arrayWithNeededInfo.add(new Boolean(endContract));
        //Add "perpetual stop Bit!".
        arrayWithNeededInfo.add(new Boolean(inYearlyStop));
        return arrayWithNeededInfo;
    }

    /**
     * @param trans Transaction
     * @param routeControl RouteControl
     * @param allDeliveriesAndPickUps ArrayList
     * @throws ServerArchipelException
     */
    public void processDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException {
        // Passes null, which the full overload treats as an empty exclusion list.
        this.processDeliveriesAndPickUps(trans, routeControl, allDeliveriesAndPickUps, null);
    }
    
    /**
     * @param trans Transaction
     * @param routeControl RouteControl
     * @param allDeliveriesAndPickUps ArrayList
     * @param pnDontProcess ArrayList
     * @throws ServerArchipelException
     */
    public void processDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, ArrayList allDeliveriesAndPickUps, ArrayList pnDontProcess) throws ServerArchipelException {
        // Each setting defaults to false when its lookup fails; the failure is only logged.
        boolean recordOnSiteInventory = false;
        boolean settlementActive = false;
        boolean isSOILCOUNTINSTREVENEXCH = false;
        if (pnDontProcess == null){
            pnDontProcess = new ArrayList();
        }
        try{
            recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(this.getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY") ;
        }catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1") + SPACE + "RECORDONSITEINVENTORY" + SPACE + res.getString("systemsetting_"));
        }
        try{
           settlementActive = AppServer.getInstance().getBooleanSettingValue(this.getActualBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
        }catch (Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_getting1") + SPACE + "SETTLEMENTACTIVE" + SPACE + res.getString("systemsetting_"));
        }
        try{
            isSOILCOUNTINSTREVENEXCH = AppServer.getInstance().getBooleanSettingValue(this.getActualBusinessUnit().getPlant(), "SOILCOUNTINSTREVENEXCH");
        }
        catch (Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1") + "SOILCOUNTINSTREVENEXCH" + SPACE + res.getString("systemsetting_"));
        }
        try{
            // Locks the route control first; a RecordChangedException from here or later is
            // rethrown with the packing-note-locked message.
            this.pdRouteControl.lockAndGetUpdateInfo(trans, routeControl);
            // SR status is set to 2 unconditionally, unlike the update path, which only moves it
            // from 0 to 1.
            this.pdRouteControl.updateColumn(trans, "ROUTECONTROL", "STRAIGHTEVENRETURNSTATUS", routeControl.getID(), new Integer(2));
            // Soil count status goes to 3 only when settlement is inactive and soil counts are
            // part of straight even return.
            if (!settlementActive && isSOILCOUNTINSTREVENEXCH){
                this.pdRouteControl.updateColumn(trans, "ROUTECONTROL", "SOILCOUNTSTATUS", routeControl.getID(), new Integer(3));
            }
            // Status IDs are resolved by type and code for the session locale: SR 20 processed, SR
            // 10 outstanding, PN 10 new, PN 20 in progress.
            long srStatusProcessedID = AppServer.getInstance().getStatusID("SR", "20", this.session.getLocale());
            long srOutstandingStatusID = AppServer.getInstance().getStatusID("SR", "10", this.session.getLocale());
            long pnStatusNewID = AppServer.getInstance().getStatusID("PN", "10", this.session.getLocale());
            long pnStatusInProgressID = AppServer.getInstance().getStatusID("PN", "20", this.session.getLocale());
            // For every delivery an outstanding SR record is created; the linked SR records are processed
            // and, when less was returned than expected, a new SR record is created for the rest.
            ArrayList packingNotes = new ArrayList();
            if (allDeliveriesAndPickUps != null){
                DeliveryOrPickUp deliveryOrPickUp = null;
                for (Iterator it = allDeliveriesAndPickUps.iterator(); it.hasNext(); ){
                    deliveryOrPickUp = (DeliveryOrPickUp) it.next();
                    // Process the Pending Straight even return records.
                    if (deliveryOrPickUp.getDeliveryScheme() == null ){
                        if ( deliveryOrPickUp.getPackingNoteLine() != null && !packingNotes.contains(deliveryOrPickUp.getPackingNoteLine().getPackingNote())){
                            packingNotes.add(deliveryOrPickUp.getPackingNoteLine().getPackingNote());
                        }
                        continue;
                    }else        
                    if (deliveryOrPickUp.getPackingNotePerDelSchemeID() > -1) {
                        // Collect the packing note of the delivery so it is processed afterwards.
                        if (!packingNotes.contains(deliveryOrPickUp.getPackingNoteLine().getPackingNote())){
                            packingNotes.add(deliveryOrPickUp.getPackingNoteLine().getPackingNote());                        
                        }
                        // Only a positive delivered quantity creates an outstanding SR record.
                        if (deliveryOrPickUp.getQtyDelivered() > 0){
                            Date referenceDate = null;
                            if (deliveryOrPickUp.getStop() != null){
                                // The reference date is the route control date of the moved stop,
                                // replaced by the packing note delivery date when that is later.
                                referenceDate = this.pdRouteControl.getRouteControlDateFromMovedStop(trans, deliveryOrPickUp.getStop().getID());
                            }
                            if (ABSUtil.compareSQLDates(referenceDate, deliveryOrPickUp.getPackingNoteLine().getPackingNote().getDeliveryDate()) == -1){
                                referenceDate = deliveryOrPickUp.getPackingNoteLine().getPackingNote().getDeliveryDate();
                            }
                            ArrayList arrayWithNeededInfo = this.detInfoForStrEvenReturn(trans, referenceDate, deliveryOrPickUp, false);
                            Date pickUpDate = (Date) arrayWithNeededInfo.get(0);
                            boolean keepZeroReturned =  ((Boolean) arrayWithNeededInfo.get(1)).booleanValue();
                            boolean endContract = ((Boolean) arrayWithNeededInfo.get(2)).booleanValue();
                            boolean inYearlyStop = ((Boolean) arrayWithNeededInfo.get(3)).booleanValue();
                            //Set the outstanding pickup record.
                            StraightEvenReturn straightEvenReturn = deliveryOrPickUp.createFutureStraightEvenReturn();
                            straightEvenReturn.setStatus(new Status(srOutstandingStatusID));
                            // Soilcount: returned qty 0; straight: returned qty is the expected qty.
                            straightEvenReturn.setQtyReturned(keepZeroReturned ? 0 : straightEvenReturn.getQtyExpected());
                            straightEvenReturn.setEndContract(endContract);
                            straightEvenReturn.setPickUpDate(pickUpDate);
                            straightEvenReturn.setInYearlyStop(inYearlyStop);
                            try{
                                // If the record already exists, its ID is fetched and its
                                // information stored instead, so running again does not create a
                                // second record.
                                straightEvenReturn.setID(this.pdStraightEvenReturn.create(trans, straightEvenReturn, false));
                            }catch (UniqueConstrainedException uce){
                                straightEvenReturn.setID(this.pdStraightEvenReturn.getUnique(trans, straightEvenReturn));
                                this.pdStraightEvenReturn.storeInfo(trans, straightEvenReturn);
                            }
                        }                        
                    }                    
                    // Lines with an ID carry linked SR records to be closed.
                    if (deliveryOrPickUp.getID() > -1) {
                        ArrayList allLinkedSERs = deliveryOrPickUp.getLinkedStrEvenReturnRecords();    
                        //Loop over the linked records and rebuild the DeliveryOrPickUp (qtyReturned and original pickUpDate).
                        LinkedStrEvenReturn recordSER = null;
                        for (Iterator it2 = allLinkedSERs.iterator(); it2.hasNext();){
                            recordSER = (LinkedStrEvenReturn) it2.next();
                            // The same DeliveryOrPickUp object is overwritten with each linked
                            // record's ID, pick-up date, quantities and packing note line, so all
                            // steps below work on that record and the object keeps the last one's
                            // values afterwards.
                            deliveryOrPickUp.setID(recordSER.getStraightEvenReturnID());
                            deliveryOrPickUp.setPickUpDate(recordSER.getPickUpDate());
                            deliveryOrPickUp.setQtyExpected(recordSER.getQtyExpected());
                            deliveryOrPickUp.setQtyReturned(recordSER.getQtyReturned());
                            if (recordSER.getPackingNoteLineID() > -1) {
                                deliveryOrPickUp.setPackingNoteLine(new PackingNoteLine(recordSER.getPackingNoteLineID()));
                            } else {
                                deliveryOrPickUp.setPackingNoteLine(null);            
                            }
                            //Change the status of the existing SER!
                            this.pdStraightEvenReturn.updateStatus(trans, "STRAIGHTEVENRETURN", deliveryOrPickUp.getID(), srStatusProcessedID);
                            //5. On-site inventory adjustment for the returned quantity.
                            if (recordOnSiteInventory && deliveryOrPickUp.getQtyReturned() != 0) {
                                // Books the returned quantity negated: 4 returned gives -4. It is
                                // dated on the route control's driving date, or the pick-up date
                                // when there is none, and uses the stop's customer, or the
                                // customer of the distribution point's department when the stop
                                // has no customer.
                                this.pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, deliveryOrPickUp.getRouteControl() != null && deliveryOrPickUp.getRouteControl().getDrivingDate() != null ? deliveryOrPickUp.getRouteControl().getDrivingDate() : deliveryOrPickUp.getPickUpDate(), deliveryOrPickUp.getStop() != null && deliveryOrPickUp.getStop().getCustomer() != null ? deliveryOrPickUp.getStop().getCustomer().getID() : deliveryOrPickUp.getDistributionPoint().getDepartment().getCustomer().getID(), deliveryOrPickUp.getDistributionPoint().getID(), deliveryOrPickUp.getProduct().getID(), deliveryOrPickUp.getSizeDefinition().getID(), deliveryOrPickUp.getFinishingMethod().getID(), 6, null, -deliveryOrPickUp.getQtyReturned());
                            }
                            //6. Add record to Soil history for the invoice business unit of the customer and product, if there is one.
                            long invoiceBusinessUnitID = this.pdCustomerActivities.getInvoiceBUForCustProduct(trans, deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getProduct().getID(), deliveryOrPickUp.getProcessBusinessUnit().getID());     
                            // An invoice business unit ID above 0 is used, otherwise the line's
                            // process business unit.
                            SoilHistory soilHistory = deliveryOrPickUp.createSoilHistory(invoiceBusinessUnitID > 0 ? new BusinessUnit(invoiceBusinessUnitID) : deliveryOrPickUp.getProcessBusinessUnit());
                            SoilHistory soilHistoryOLD = null;
                            try{
                                // getUnique returns a record with ID -1 when none exists, which
                                // leads to a create; otherwise the returned quantity is added to
                                // the stored one, e.g. 10 plus 4 gives 14.
                                soilHistoryOLD = pdSoilHistory.getUnique(trans, soilHistory, true);
                                if (soilHistoryOLD.getID() == -1){
                                    pdSoilHistory.create(trans, soilHistory, false);
                                }
                                else{
                                    soilHistory.setID(soilHistoryOLD.getID());
                                    soilHistory.setQuantitySoil(soilHistoryOLD.getQuantitySoil() + deliveryOrPickUp.getQtyReturned());
                                    pdSoilHistory.store(trans, soilHistory);
                                }
                            }
                            catch(UniqueConstrainedException ex){
                                // When the create hits the unique constraint and an existing
                                // record was found, the record is stored under that existing ID
                                // instead.
                                if (soilHistoryOLD.getID() != -1){
                                    soilHistory.setID(soilHistoryOLD.getID());
                                    soilHistory.setQuantitySoil(soilHistory.getQuantitySoil() + deliveryOrPickUp.getQtyReturned());
                                    pdSoilHistory.store(trans, soilHistory);
                                }
                            }
                            //4. If Qty_Return < Qty_Expected then create new SR record with Qty_Expected = Qty_Expected - Qty_Returned and calculate PickUpDate + inactive.
                            if (deliveryOrPickUp.getQtyReturned() < deliveryOrPickUp.getQtyExpected()){    
                                // The next pick-up is searched from the day after the linked
                                // record's pick-up date, so the same date is not returned again.
                                ArrayList arrayWithNeededInfo = this.detInfoForStrEvenReturn(trans, ABSUtil.getDatePlusDays(deliveryOrPickUp.getPickUpDate(), 1), deliveryOrPickUp, false);
                                Date pickUpDate = (Date) arrayWithNeededInfo.get(0);
                                boolean keepZeroReturned =  ((Boolean) arrayWithNeededInfo.get(1)).booleanValue();
                                //Add "perpetual stop Bit!".
                                boolean inYearlyStop = ((Boolean) arrayWithNeededInfo.get(3)).booleanValue();
                                //Put in the left over record.
                                StraightEvenReturn straightEvenReturn = (StraightEvenReturn) deliveryOrPickUp.makeCopy();
                                // Example: expected 10 and returned 6 leave a new outstanding
                                // record expecting 4.
                                straightEvenReturn.setQtyExpected(deliveryOrPickUp.getQtyExpected() - deliveryOrPickUp.getQtyReturned());
                                straightEvenReturn.setStatus(new Status(srOutstandingStatusID));
                                // Soilcount: returned qty 0; straight: returned qty is the expected qty.
                                straightEvenReturn.setQtyReturned(keepZeroReturned ? 0 : straightEvenReturn.getQtyExpected());
                                // The copy is detached from this stop.
                                straightEvenReturn.setStop(null);
                                straightEvenReturn.setPickUpDate(pickUpDate);
                                straightEvenReturn.setInYearlyStop(inYearlyStop);
                                try{
                                    straightEvenReturn.setID(this.pdStraightEvenReturn.create(trans, straightEvenReturn, false));
                                }catch (UniqueConstrainedException uce){
                                    straightEvenReturn.setID(this.pdStraightEvenReturn.getUnique(trans, straightEvenReturn));
                                    this.pdStraightEvenReturn.storeInfo(trans, straightEvenReturn);
                                }
                            }
                        }
                    }
                }
            }
            //Process the new and in progress packing notes, sorted by ID.
            Collections.sort(packingNotes, new MyPNControlComparator());
            PackingNote pn = null;
            for (Iterator it = packingNotes.iterator(); it.hasNext(); ){
                pn = (PackingNote) it.next();
                long statusID = pn.getStatus().getID();
                // Only new or in-progress notes that are not in pnDontProcess are processed;
                // contains relies on PackingNote equality.
                if ((statusID == pnStatusNewID || statusID == pnStatusInProgressID) && (!pnDontProcess.contains(pn))) {
                    // The delivery date is moved to the route control's driving date before the
                    // note is processed.
                    if (!pn.getDeliveryDate().equals(routeControl.getDrivingDate())){
                        this.pdPackingNote.updatePackingNoteDeliveryDate(trans, pn.getID(), routeControl.getDrivingDate(), false);
                    }
                    this.deliveryService.processDeliveryNote(trans, null, pn, this.getActualBusinessUnit().getPlant(), false, true);
                }
            }
        }
        catch (RecordChangedException ex){
            throw new RecordChangedException(ex.getPOUpdateInfo(), res.getString("Packingnote_is_locked"));
        }
        catch(Exception e){
            // Any other exception goes to the general handler.
            ExceptionHandlerServer.handle(e);
        }
    }
    
    /**
     * @return BusinessUnit
     */
    public BusinessUnit getActualBusinessUnit() {
        // Falls back to the session's current business unit while no business unit has been set.
        if (this.actualBusinessUnit != null){
            return this.actualBusinessUnit;
        }else{
            return this.session.getCurrentBusinessUnit();
        }
    }

    /**
     * @param actualBusinessUnit BusinessUnit
     */
    public void setActualBusinessUnit(BusinessUnit actualBusinessUnit) {
        // Passes the unit on first, so soil count processing uses the same business unit as this
        // class.
        this.settlementAndSoilCountProcessing.setActualBusinessUnit(actualBusinessUnit);
        this.actualBusinessUnit = actualBusinessUnit;
    }

    /**
     * Orders packing notes by ascending ID; comparing instead of subtracting avoids overflowing
     * the int result with long IDs.
     */
    private static class MyPNControlComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            long id1 = ((PackingNote) o1).getID();
            long id2 = ((PackingNote) o2).getID();
            if (id1 == id2) {
                return 0;
            }else if (id1 < id2){
                return -1;
            }else {
                return 1;
            }
        }
    }

    /**
     * @param trans Transaction
     * @param routeControl RouteControl
     * @return ArrayList a list of objects of type DeliverOrPickup sorted according Stop.deliveryPoint.
     * @throws ServerArchipelException
     */
    public ArrayList getAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        // Passes -1 for both the stop and the distribution point ID.
        return this.getAllDeliveriesAndPickUps(trans, routeControl, -1, -1);
    }

    /**
     * @param trans Transaction
     * @param routeControl RouteControl
     * @param stop_id long
     * @param distributionPoint_id long
     * @return ArrayList a list of objects of type DeliverOrPickup sorted according Stop.deliveryPoint.
     * @throws ServerArchipelException
     */
    public ArrayList getAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, long stop_id, long distributionPoint_id) throws ServerArchipelException {
        // Allows lines whose stop has a reason code.
        return this.getAllDeliveriesAndPickUps(trans, routeControl, stop_id, distributionPoint_id, true);
    }
    
    /**
     * Returns list sorted according Sequence, Stop.deliveryPoint, note.
     * @param trans
     * @param routeControl
     * @param stop_id
     * @param distributionPoint_id
     * @param allowReasonCodeOnStop
     * @return ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList getAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, long stop_id, long distributionPoint_id, boolean allowReasonCodeOnStop) throws ServerArchipelException {
        // Defaults to not for the route assistant and to checking the product list end date.
        return this.getAllDeliveriesAndPickUps(trans, routeControl, stop_id, distributionPoint_id, allowReasonCodeOnStop, false, true); 
    }
    
    /**
     * Returns list sorted according Sequence, Stop.deliveryPoint, note.
     * @param trans Transaction
     * @param routeControl RouteControl
     * @param stop_id long
     * @param distributionPoint_id long
     * @param allowReasonCodeOnStop boolean
     * @param isForRouteAssistant boolean
     * @param checkOnPLPCEndDate boolean
     * @return ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList getAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, long stop_id, long distributionPoint_id, boolean allowReasonCodeOnStop, boolean isForRouteAssistant, boolean checkOnPLPCEndDate ) throws ServerArchipelException {
        boolean isSOILCOUNTINSTREVENEXCH;
        try{
            // A failed lookup is logged and the plain SR lines are returned without soil counts.
            isSOILCOUNTINSTREVENEXCH = AppServer.getInstance().getBooleanSettingValue(this.getActualBusinessUnit().getPlant(), "SOILCOUNTINSTREVENEXCH");
        }catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, "System setting SOILCOUNTINSTREVENEXCH not in the database");
            isSOILCOUNTINSTREVENEXCH = false;
        }
        try{
            // Compares the company short name with the LST customer code, ignoring case.
            boolean isLST = CustomerCode.LST.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            ArrayList lines = new ArrayList();
            lines = this.pdStraightEvenReturn.getAllDeliveriesAndPickUps(trans, routeControl, stop_id, distributionPoint_id, allowReasonCodeOnStop, checkOnPLPCEndDate);
            if (!isSOILCOUNTINSTREVENEXCH){
                return lines;
            }else{
                //Get all SoilCount details related to the route control record.
                ArrayList soilCounts = this.settlementAndSoilCountProcessing.getSoilCounts(trans, routeControl, false, ((isLST || isSOILCOUNTINSTREVENEXCH)), stop_id, isForRouteAssistant);
                return this.pdStraightEvenReturn.mixArrayListsSC(lines, soilCounts);
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
            // Returns null when the handler returns instead of throwing.
            return null;
        }
    }

    /**
     * Gets from every related stop, the information from packing notes and straight even return!
     * @param routeControls ArrayList
     * @throws ServerArchipelException
     */
    public void updateStraightEvenReturnRecordsForAllRoutes(ArrayList routeControls) throws ServerArchipelException {
        // All route controls share one transaction; a failure on any of them rolls back all.
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(this.session);        
            RouteControl rc = null;
            for (Iterator it = routeControls .iterator(); it.hasNext(); ){
                rc = (RouteControl) it.next();
                this.updateStraightEvenReturnRecords(trans, rc);
            }
            trans.commit();
        }catch(Exception e){
            trans.rollback();
            ExceptionHandlerServer.handle(e);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    /**
     * Gets from every related stop, the information from packing notes and straight even return!
     * @param rc RouteControl
     * @throws ServerArchipelException
     */
    public void updateStraightEvenReturnRecords(RouteControl rc) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(this.session);        
            // Same as the list variant, for a single route control in its own transaction.
            this.updateStraightEvenReturnRecords(trans, rc);
            trans.commit();
        }catch(Exception e){
            trans.rollback();
            ExceptionHandlerServer.handle(e);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * @param trans
     * @param rc
     * @throws Exception
     */
    public void updateStraightEvenReturnRecords(Transaction trans, RouteControl rc) throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        // Selects the stops whose routeControl matches the ID of rc.
        sc.addCondition("routeControl", 1, new Long(rc.getID()), 9);
        ArrayList stops = this.deliveryService.genericGetAll(trans, sc, Stop.class);
        if (stops != null && stops.size() > 0){
            Stop stop = null;
            for (Iterator it = stops.iterator(); it.hasNext(); ){
                stop = (Stop) it.next();
                // Refreshes the SR records of each stop from its customer, the driving date, its
                // delivery point and the route control's plant.
                this.pdStraightEvenReturn.updateRecordsForStop(trans, stop.getCustomer().getID(), rc.getDrivingDate(), stop.getID(), stop.getDeliveryPoint(), rc.getPlant().getID());
            }
        }
    }
    
    /**
    * Cancels (action 1) or removes the straight even return records with the given status code within the given
    * pick-up date, customer, department and distribution point ranges, reporting the number per pick-up date.
    * @param progress CallbackObject
    * @param lfromPickUpDate long
    * @param ltoPickUpDate long
    * @param minCustomerNo long
    * @param maxCustomerNo long
    * @param minDepartmentNo long
    * @param maxDepartmentNo long
    * @param minDistributionPointNo long
    * @param maxDistributionPointNo long
    * @param statusCode String
    * @param action int
    * @throws ServerArchipelException
    */
    public void cleanUpPickUpQuantities(CallbackObject progress, long lfromPickUpDate, long ltoPickUpDate, 
            long minCustomerNo, long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo,
            long maxDistributionPointNo, String statusCode, int action) throws ServerArchipelException {

        // The long arguments are converted to SQL dates before they are printed and passed on.
        Date fromPickUpDate = ABSUtil.fromLongToDate(lfromPickUpDate);
        Date toPickUpDate = ABSUtil.fromLongToDate(ltoPickUpDate);

        Transaction trans = null; 
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        int nrRecords = 0;
        try {
            proxyPL.startProcess();

            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) +" " +res.getString(" proxyPL_Message1") + " " + this.session.getSysUserProfile().getName() + " " + res.getString("started_Clean_Up3"));
            proxyPL.setMessage(" ");

            proxyPL.setMessage(res.getString("proxyPL_Message145") + " " + fromPickUpDate.toString() + " " + res.getString("proxyPL_Message5") + " " +  toPickUpDate.toString());
            // -1 bounds are printed as the full range (0 to 999999 for customers and distribution
            // points, 0 to 999 for departments), but are passed unchanged to the data access call.
            proxyPL.setMessage(res.getString("proxyPL_Message120") + " " + String.valueOf(minCustomerNo == -1 ? 0 : minCustomerNo) + " "+ res.getString("proxyPL_Message5") + " " + String.valueOf( maxCustomerNo == -1 ? 999999 : maxCustomerNo));
            proxyPL.setMessage(res.getString("proxyPL_Message121") + " " + String.valueOf(minDepartmentNo == -1 ? 0 : minDepartmentNo) + " " + res.getString("proxyPL_Message5") + " " + String.valueOf(maxDepartmentNo == -1 ? 999 : maxDepartmentNo));
            proxyPL.setMessage(res.getString("proxyPL_Message122") + " " + String.valueOf(minDistributionPointNo == -1 ? 0 : minDistributionPointNo) + " " + res.getString("proxyPL_Message5") + " " + String.valueOf(maxDistributionPointNo == -1 ? 999999 : maxDistributionPointNo));
            // The status code only chooses which description line is printed.
            if (statusCode.equals("10")){
                proxyPL.setMessage(res.getString("proxyPL_Message146"));
            }
            else if (statusCode.equals("20")){
                proxyPL.setMessage(res.getString("proxyPL_Message124"));
            }
            else{
                proxyPL.setMessage(res.getString("proxyPL_Message147"));    
            }

            String line = "-";
            StringBuilder sb = new StringBuilder(line);
            // Builds a separator of 110 dashes: starting from one dash, dashes are appended until
            // the length is 110.
            while (sb.length() < 110){
                sb.append("-");
            }
            line = sb.toString();
            proxyPL.setMessage(line);
            proxyPL.setMessage(res.getString("proxyPL_Message149"));
            proxyPL.setMessage(line);

            trans = TransactionManager.getInstance().getTransaction(this.session);
            // Status SR 30 is the status that action 1 sets.
            long cancelledStatusID = AppServer.getInstance().getStatusID("SR", "30", this.session.getLocale());
            ArrayList straightEvenReturns = this.pdStraightEvenReturn.cleanUpPickUpQuantities(trans, fromPickUpDate, toPickUpDate, minCustomerNo, maxCustomerNo, minDepartmentNo, maxDepartmentNo, minDistributionPointNo, maxDistributionPointNo, statusCode);
            if (straightEvenReturns != null){
                StraightEvenReturn straightEvenReturn = null;
                Date lastPickUpDate = null;
                for (Iterator it = straightEvenReturns.iterator(); it.hasNext();){
                    straightEvenReturn = (StraightEvenReturn) it.next();
                    // Action 1 sets that status; any other value removes the record.
                    if (action == 1){
                        this.pdStraightEvenReturn.updateStatus(trans, "STRAIGHTEVENRETURN", straightEvenReturn.getID(), cancelledStatusID);
                    }
                    else{
                        this.pdStraightEvenReturn.remove(trans, straightEvenReturn.getID());
                    }
                    // Counts consecutive records per pick-up date; example: dates A, A, B print A
                    // with 2 when B arrives and B with 1 after the loop, so the per-date figures
                    // rely on the records arriving ordered by pick-up date.
                    if (lastPickUpDate != null && !lastPickUpDate.equals(straightEvenReturn.getPickUpDate()) ){
                        proxyPL.setMessage(lastPickUpDate + "           " + nrRecords);
                        nrRecords = 0;
                    }
                    nrRecords++;
                    lastPickUpDate = straightEvenReturn.getPickUpDate();
                }
                if (lastPickUpDate != null){
                    proxyPL.setMessage(lastPickUpDate + "     " + nrRecords);
                }
            }
        }
        catch (ProcessCancelledException pce){
            // The count shown is that of the current pick-up date group, not the total.
            proxyPL.setCancelledMessage(nrRecords + " " + res.getString("proxyPL_CancelledMessage100"));
            if (trans != null) {
                trans.commit();
            }
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            if (trans != null) {
                trans.commit();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
            // The progress listener is ended whether the clean-up succeeded, failed or was
            // cancelled.
            proxyPL.endProcess(this.session);
        }
    }

    public void setForNotVisitCustDaysUseCurrentDate(boolean bNotExit){
        // Also sets the flag on the soil count processor so both use the same fallback for missing
        // visit dates.
        this.setNotExitForNotVistingDate = bNotExit;
        if (this.settlementAndSoilCountProcessing != null){
            this.settlementAndSoilCountProcessing.setForNotVisitCustDaysUseCurrentDate(bNotExit);
        }
    }

    public void updateAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException {
        // Not from the route assistant.
        this.updateAllDeliveriesAndPickUps(trans, routeControl, allDeliveriesAndPickUps, false);
    }
}
