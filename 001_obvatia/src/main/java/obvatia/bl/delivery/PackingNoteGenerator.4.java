package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class PackingNoteGenerator extends MethodObject
{
    ABSResourceBundle res;
    private Session session;
    private Status genPackingNoteStatus, prePackingNoteStatus;
    private DeliveryService deliveryService;
    private IPDCustomer pdCustomer;
    private IPDDepartment pdDepartment;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDNonBusinessDay pdNonBusinessDay;
    private IPDStandardDelivery pdStandardDelivery;
    private IPDPackingNote pdPackingNote;
    private IPDPlantDepartment pdPlantDepartment;
    private IPDRoute pdRoute;
    private IPDRouteStop pdRouteStop;
    private IPDStop pdStop;
    private IPDRouteControl pdRouteControl;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private IPDLanguage pdLanguage;
    private boolean createRouteControl;
    private boolean isCalledFromDeliveryVarForm= false;
    PlantDepartment defPlantDepart=null;

    private boolean hasBagTags;
    private boolean hasExtraBags;
    private ArrayList dvToBeUpdated;

    boolean generatePrePackingNotes=false;
    protected boolean isRouteObligated;
    protected BillingService billingService;

    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                          ArrayList distributionPoints, Date deliveryDate,
                                          Date productionDate, Time packDeadlineDate,
                                          boolean isCalledFromDeliveryVarForm, String dialogCode, boolean isCalledFromPDA,
                                          int deliveriesType, String reference,
                                          int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress,
                                          String pnRemark, String dnRemark,String minPackingDepartmentCode, String maxPackingDepartmentCode) throws ServerArchipelException
    {
        if(distributionPoints == null){

            return null;

        }

        // Keeps the flag on the instance for the rest of the run; the remark-preserving branch
        // below reads the parameter directly.
        this.isCalledFromDeliveryVarForm = isCalledFromDeliveryVarForm;
        // Fresh per run; whatever collects here is passed to updateProcessedDVNotOnPN in the
        // finally block, so it runs even when generation fails.
        dvToBeUpdated = new ArrayList();

        Transaction trans = null;
        BusinessUnit processBU = new BusinessUnit(businessUnitID);

        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        if(pl != null)
        {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GeneratePackingNotes", session, true);
        }

        ArrayList arrayPackNotes = new ArrayList();
        // Resets the per-customer bag tag map before the loop, so the extra-bags step at the end
        // sees only bag tags created by this run.
        pdPackingNote.setBtCreatedPerCust(new Hashtable());

        try
        {
            // The delivery note sequence of the current business unit is locked for the whole run
            // and unlocked in the finally block, including on early return and on failure.
            PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
            if(proxyPL != null)
            {
                proxyPL.startProcess();
            }
            trans = TransactionManager.getInstance("BATCH").getTransaction(session);
            genPackingNoteStatus = deliveryService.getStatus(trans, "PN", "10");
            if (generatePrePackingNotes )
              {
                prePackingNoteStatus = deliveryService.getStatus(trans, "PN", "60");
              }

            // An empty list returns null without a warning when there is no progress listener;
            // with one, the warning is shown first.
            if(distributionPoints.isEmpty() && proxyPL != null)
            {
                proxyPL.setWarningMessage(res.getString("No_departements/distributionPoints_active"));

                return null;
            }

            ArrayList helperDates = new ArrayList();

            boolean firstDeliveryOfWeek = true;
            boolean lastDeliveryOfWeek = true;

            if(proxyPL != null)
            {
                proxyPL.setNoOfUnitsBar(distributionPoints.size());
            }


            if (generatePrePackingNotes  )
                {
                   // Uses pl directly, not proxyPL, so this line needs a listener whenever
                   // pre-packing notes are requested.
                   pl.setMessage(res.getString("GeneratePrePackingNotes"));
                }

            // Looked up once per run from the session's plant, not from processBU.
            defPlantDepart =
                pdPlantDepartment.getDefaultPlantDepartment(trans,
                                                            session.getCurrentBusinessUnit().
                                                            getPlant().getID());

            for(Iterator it = distributionPoints.iterator(); it.hasNext();)
            {
                DistributionPoint dPoint = (DistributionPoint)it.next();

                // loadInfo reloads the distribution point from storage and would overwrite remarks
                // edited in the form, so the four remark values are saved first and written back
                // after the load.
                if(isCalledFromDeliveryVarForm)
                {
                    //save remarks
                    String txtRemarkOnPN = dPoint.getRemarkOnPackingNote();
                    Date dateRemarkPN = dPoint.getPackRemarkEndDate();
                    String txtRemarkOnDN = dPoint.getRemarkOnDeliveryNote();
                    Date dateRemarkDN = dPoint.getDeliverRemarkEndDate();
                    pdDistributionPoint.loadInfo(trans, dPoint);
                    dPoint.setRemarkOnPackingNote(txtRemarkOnPN);
                    dPoint.setPackRemarkEndDate(dateRemarkPN);
                    dPoint.setRemarkOnDeliveryNote(txtRemarkOnDN);
                    dPoint.setDeliverRemarkEndDate(dateRemarkDN);
                }
                else
                {
                    pdDistributionPoint.loadInfo(trans, dPoint);
                }
                pdDepartment.loadInfo(trans, dPoint.getDepartment());
                pdCustomer.loadInfo(trans, dPoint.getDepartment().getCustomer());
                pdLanguage.loadInfo(trans,
                                    dPoint.getDepartment().getCustomer().
                                    getLanguage());

                if(proxyPL != null)
                {
                    proxyPL.setMessage(res.getString("Processing_Customer") + " " +
                                       dPoint.getDepartment().getCustomer().getNumber());
                }

                obvatia.bl.delivery.PackingNote bulkPackingNote = null;

                // Bulk-delivery customers are skipped unless the department is excluded from bulk
                // delivery. This happens only with a listener; without one the point is processed
                // normally.
                if(dPoint.getDepartment().getCustomer().isBulkDelivery() &&
                   !dPoint.getDepartment().isExcludeFromBulkDelivery() && proxyPL != null)
                {
                    proxyPL.setErrorMessage("\t" + res.getString("msgBulkDelivery"));

                    continue;
                }


                StandardDelivery stdDelivery =
                    (StandardDelivery)pdStandardDelivery.getDeliveryStandard(trans,
                                                                             dPoint.getID(), (byte)1, true);
                // A distribution point with no standard delivery is skipped silently; the progress
                // bar is not advanced for it.
                if(stdDelivery == null)
                {
                    continue;
                }
                stdDelivery.setDistributionPoint(dPoint);
                boolean depOK = true;

                if(!depOK && proxyPL != null)
                {
                    proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + stdDelivery.getDistributionPoint().getDepartment().getNumber() + ": Not delivered");
                    continue;
                }
                NonBusinessDay nbd =
                    pdNonBusinessDay.getDepartmentNonBusinessDay(trans,
                    stdDelivery.getDistributionPoint().getDepartment(),
                    deliveryDate);
                // The department counts as open on a day with no non-business record, or one whose
                // close status is 3.
                depOK = nbd == null || nbd.getCloseStatus() == 3;
                // For customers with standard quantity definition 2, a closed day that moves
                // deliveries to another date is accepted when that moved date is open. nbd is
                // non-null here because depOK is false.
                if(!depOK &&
                   stdDelivery.getDistributionPoint().getDepartment().
                   getCustomer().getStandardQtyDefinition() == 2 && nbd.getMoveDays()!=0)
                {
                    NonBusinessDay nbdMove =
                        pdNonBusinessDay.getDepartmentNonBusinessDay(trans,
                        stdDelivery.getDistributionPoint().getDepartment(),
                        nbd.getMovedDate());
                    depOK = nbdMove == null ||
                            nbdMove.getCloseStatus() == 3;
                }
                if(depOK)
                {
                    if(dPoint.getDepartment().getCustomer().
                       getStandardQtyDefinition() == 2)
                    {
                        // Helper dates are rebuilt only for definition 2. Otherwise the value left
                        // from an earlier distribution point in this loop carries over.
                        helperDates =
                                buildHelperDatesPerDepartment(trans, deliveryDate,
                                                              stdDelivery.getDistributionPoint().getDepartment(),
                                                              nbd, pdNonBusinessDay);
                    }

                    firstDeliveryOfWeek =
                            isFirstDeliveryOfWeek(trans, deliveryDate,
                                                  stdDelivery.getDistributionPoint().getDepartment());

                    lastDeliveryOfWeek =
                            isLastDeliveryOfWeek(trans, deliveryDate,
                                                 stdDelivery.getDistributionPoint().getDepartment());


                    long customerID =
                            dPoint.getDepartment().getCustomer().getID();
                    long deliveryPointID =
                            dPoint.getDeliveryPoint().getID();

                    RouteStop rs = null;

                    int day = ABSUtil.getABSDayOfWeek(deliveryDate);
                    int week = ABSUtil.getWeekNumber(deliveryDate);
                    int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
                    ArrayList delSchemes =
                            pdCustomerDeliveryScheme.
                            getCustomerDeliverySchemeForDay(trans,
                                                            customerID, day,
                                                            true);
                    // Only schemes whose frequency and week offset make this ISO-style week a
                    // delivery week are tried. The first scheme that gives a route stop wins.
                    if(delSchemes != null && delSchemes.size() > 0)
                    {
                        for(Iterator itDeliverySchemes =
                            delSchemes.iterator();
                            itDeliverySchemes.hasNext(); )
                        {
                            DeliveryScheme ds =
                                (DeliveryScheme)itDeliverySchemes.next();

                            if(DeliverySchemeProcedures.
                               isWeekDeliveryWeek(year, week,
                                                  ds.getFrequency(),
                                                  ds.getOffsetWeek()))
                            {
                                rs = pdRouteStop.
                                     getRouteStopForCustomerForDate(trans, customerID, deliveryDate, deliveryPointID, processBU.getID());

                                // No route stop for the specific delivery point falls back to the
                                // customer-wide entry stored under delivery point -2.
                                if(rs == null) // fall back to delivery point -2
                                {
                                    rs = pdRouteStop.
                                         getRouteStopForCustomerForDate(trans, customerID, deliveryDate, -2L, processBU.getID());
                                }
                                if(rs != null)
                                {
                                    break;
                                }
                            }
                        }
                    }
                    Route route = (rs)==null ? null : rs.getRoute();

                    RouteControl routeControl = null;
                    if(route != null)
                    {
                        routeControl = (RouteControl)pdRouteControl.getRouteControlForRouteAndDate(trans, route.getID(), deliveryDate);
                    }
                    // A route control for the delivery date is created only when
                    // createRouteControl is set; otherwise the code falls back to looking up an
                    // existing stop.
                    if(route != null && routeControl == null && createRouteControl)
                    {
                        routeControl = createNewRouteControl(trans, route, deliveryDate);
                    }

                    Stop stop = null;
                    if(routeControl != null)
                    {
                        stop =
                                billingService.getStopForRouteControlAndCustomer(trans,
                                dPoint.getDepartment().getCustomer(), routeControl, rs,
                                routeControl.getDrivingDate());
                    }
                    else
                    {
                        stop = pdStop.getStopForCustomerForDate(trans, dPoint.getDepartment().getCustomer().getID(), deliveryDate, false, dPoint.getDeliveryPoint().getID(), processBU.getID());
                        if(stop==null && isRouteObligated && proxyPL!=null){
                            pdDeliveryPoint.loadInfo(trans,dPoint.getDeliveryPoint());
                            proxyPL.setErrorMessage(res.getString("msgErrRouteDelPointDate1")+" "+dPoint.getDeliveryPoint().getCode()+" "+res.getString("msgErrRouteDelPointDate2"));
                        }
                        // An existing stop supplies route and route control, and rs is cleared so
                        // processing is driven by the stop rather than a route stop.
                        if(stop != null)
                        {
                            pdRouteControl.loadInfo(trans, stop.getRouteControl());
                            pdRoute.loadInfo(trans, stop.getRouteControl().getRoute());
                            routeControl = stop.getRouteControl();
                            route = routeControl.getRoute();
                            rs = null;
                        }
                    }

                    ArrayList movedInStops =
                            pdStop.getAllMoveInStops(trans, dPoint.getDepartment().getCustomer().getID(), deliveryDate);
                    // The stop already chosen is removed from the moved-in list so the same stop
                    // is not processed twice below.
                    if(movedInStops != null && stop != null && movedInStops.contains(stop))
                    {
                        movedInStops.remove(stop);
                    }



                    // 0 skips this check. 1 skips the department while a route is in progress. 2
                    // only warns and still generates.
                    if(generatePackingNotesForRouteInProgress!=0) {
                        boolean continueWithNextDept = false;
                        ArrayList arCustomers = new ArrayList();
                        arCustomers.add(Long.valueOf(customerID));
                        ArrayList routeControls = null;
                        try {
                        // A failure reading route controls is logged only and treated as no route
                        // controls, so generation continues.
                        routeControls = pdPackingNote.getRouteControlForSelectedDeliveryDate(trans, deliveryDate, arCustomers);
                        }
                        catch(Exception e) {
                            ExceptionHandlerServer.handleWithLogOnly(e,"");
                            routeControls=null;
                        }
                        if(routeControls!=null && routeControls.size()>0) {
                            java.util.Iterator itRouteControls = routeControls.iterator();
                            RouteControl rc;
                            while(itRouteControls.hasNext()) {
                                rc = (RouteControl)itRouteControls.next();
                                if(rc==null) continue;
                                // Pocket PC status 2 or soil count status 3 always blocks the
                                // department, whatever the setting. These lines call proxyPL and
                                // route without null checks, unlike the warning for setting 2.
                                if(rc.getPocketPCStatus()==2 ||
                                    rc.getSoilcountstatus()==3) {
                                    proxyPL.setErrorMessage(res.getString("No_packing_note_for_cust")+" "+dPoint.getDepartment().getCustomer().getNumber()+res.getString("department")+" "+dPoint.getDepartment().getNumber()+res.getString("cons_point")+" "+dPoint.getDistributionPointNumber()+" "+res.getString("can_be_generated")+" "+route.getRouteNumber());
                                    continueWithNextDept=true;
                                    break;
                                }
                                if((rc.getPocketPCStatus()==1 ||
                                    rc.getPocketPCStatus()==3 ||
                                    rc.getPackingstatus()!=1 || rc.getSoilcountstatus()==2)) {
                                    if(generatePackingNotesForRouteInProgress==2) {
                                        proxyPL.setWarningMessage(res.getString("Route") + " " + (route!=null?route.getRouteNumber():"") + " "+res.getString("is_in_progress")+" "+res.getString("Packing_notes_for_cust")+" "+(dPoint.getDepartment().getCustomer()!=null?dPoint.getDepartment().getCustomer().getNumber():"")+res.getString("department")+" "+dPoint.getDepartment().getNumber()+res.getString("cons_point")+" "+dPoint.getDistributionPointNumber()+" "+res.getString("will_be_created"));
                                    }
                                    else if(generatePackingNotesForRouteInProgress==1) {
                                        proxyPL.setWarningMessage(res.getString("Route")+" "+route.getRouteNumber()+" "+res.getString("is_in_progress")+" "+res.getString("Packing_notes_for_cust")+" "+dPoint.getDepartment().getCustomer().getNumber()+res.getString("department")+" "+dPoint.getDepartment().getNumber()+res.getString("cons_point")+" "+dPoint.getDistributionPointNumber()+" "+res.getString("will_not_be_created"));
                                        continueWithNextDept=true;
                                    }
                                }
                            }
                            if(continueWithNextDept==true) continue;
                        }
                    }



                    try
                    {
                        // Stop status 0, or no stop at all, is the normal generation path.
                        // Statuses 1 and 4 only warn, 2 reports where the stop was moved to, and 3
                        // generates using the moved-out stop's driving date.
                        if(stop == null || stop.getStatus() == 0)
                        {
                            ArrayList resArray =
                                processStandardDelivery(proxyPL, trans,
                                stdDelivery, routeControl, route, rs, stop,
                                processBU, deliveryDate, packDeadlineDate,
                                productionDate, false, helperDates,
                                firstDeliveryOfWeek, lastDeliveryOfWeek,minPackingDepartmentCode, maxPackingDepartmentCode,
                                bulkPackingNote,false,null, isCalledFromPDA, deliveriesType, reference,
                                ssRestrictGeneratePN, pnRemark ,dnRemark );

                            if(resArray != null)
                            {
                                arrayPackNotes.addAll(resArray);
                            }
                        }
                        else if(stop.getStatus() == 1 &&
                                proxyPL != null)
                        {
                            proxyPL.setWarningMessage("\t\t" +
                                    res.getString("Generate_Packing_2"));
                        }
                        else if(stop.getStatus() == 4 &&
                                proxyPL != null)
                        {
                            proxyPL.setWarningMessage("\t\t" +
                                    res.getString("Generate_Packing_3"));
                        }
                        else if(stop.getStatus() == 2)
                        {
                            if(proxyPL != null)
                            {
                                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_4") + " " +
                                                          stop.getMoveToStop().getRouteControl().getRoute().
                                                          getRouteNumber() + " " +
                                                          stop.getMoveToStop().getRouteControl().getRoute().getDescription() +
                                                          " " + res.getString("Generate_Packing_5") + " " +
                                                          ABSUtil.getDefaultDateFormat().
                                                          format(stop.getMoveToStop().getRouteControl().getDrivingDate()));
                            }
                        }
                        else if(stop.getStatus() == 3)
                        {
                            stop.setMoveOutStop(pdStop.getMoveOutStop(trans,
                                    stop.getID()));
                            pdRouteControl.loadInfo(trans,
                                                    stop.getMoveOutStop().
                                                    getRouteControl());

                            ArrayList resArray =
                                    processStandardDelivery(proxyPL, trans,
                                    stdDelivery, routeControl, route, rs, stop,
                                    processBU, stop.getMoveOutStop().
                                    getRouteControl().getDrivingDate(),
                                    packDeadlineDate, productionDate, false,
                                    helperDates, firstDeliveryOfWeek,
                                    lastDeliveryOfWeek,minPackingDepartmentCode, maxPackingDepartmentCode,
                                    bulkPackingNote,false,null,
                                    isCalledFromPDA,deliveriesType,reference,
                                    ssRestrictGeneratePN, pnRemark ,dnRemark );

                            if(resArray != null)
                            {
                                arrayPackNotes.addAll(resArray);
                            }
                        }
                        if(movedInStops != null)
                        {
                            for(Iterator itStops = movedInStops.iterator();
                                itStops.hasNext(); )
                            {
                                stop = (Stop)itStops.next();
                                // A moved-in stop is used when either side has no delivery point,
                                // or when the IDs match. Each one is processed on the driving date
                                // of its own moved-out stop.
                                if(stop.getDeliveryPoint() == null ||
                                        dPoint.getDeliveryPoint() == null ||
                                        stop.getDeliveryPoint().getID() ==
                                        dPoint.getDeliveryPoint().getID()) {
                                    pdRouteControl.loadInfo(trans,
                                            stop.getRouteControl());
                                    stop.setMoveOutStop(pdStop.
                                            getMoveOutStop(trans, stop.getID()));
                                    pdRouteControl.loadInfo(trans,
                                            stop.getMoveOutStop().getRouteControl());

                                    ArrayList resArray =
                                            processStandardDelivery(proxyPL, trans,
                                            stdDelivery, stop.getRouteControl(),
                                            stop.getRouteControl().getRoute(),
                                            stop.getRouteStop(), stop,
                                            processBU, stop.getMoveOutStop().
                                            getRouteControl().getDrivingDate(),
                                            packDeadlineDate,
                                            productionDate, false, helperDates,
                                            firstDeliveryOfWeek,
                                            lastDeliveryOfWeek,minPackingDepartmentCode, maxPackingDepartmentCode,
                                            bulkPackingNote,false,null,
                                            isCalledFromPDA,deliveriesType,reference,
                                            ssRestrictGeneratePN, pnRemark ,dnRemark );

                                    if(resArray != null)
                                    {
                                        arrayPackNotes.addAll(resArray);
                                    }
                                }
                            }
                        }
                    }
                    catch(ProcessCancelledException pce)
                    {
                        throw pce;
                    }
                    catch(SeqNextValFailure snvfe)
                    {
                        throw snvfe;
                    }
                    catch(Exception ex)
                    {
                        if(proxyPL != null)
                        {
                            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
                        }
                        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
                    }

                    // Called after every open department, even when generation failed, with the
                    // last stop assigned. After the moved-in loop this may be a moved-in stop
                    // rather than the main one.
                    this.checkAndDeleteStopIfNoPN(trans, stop);
                }
                else
                {
                    if(proxyPL != null)
                    {
                        proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " +
                                           stdDelivery.getDistributionPoint().getDepartment().getNumber() + ": " +
                                           (nbd.getCloseStatus() == 1 ?
                                            res.getString("Closed") :
                                            nbd.getCloseStatus() == 2 ?
                                            res.getString("Closed_for_delivery") :
                                            res.getString("Closed_including_rent_stop")));
                    }

                }

                if(proxyPL != null)
                {
                    proxyPL.incrementBar();
                }
            }


            // Extra bag tags are built per customer only when both bag tags and extra bags are
            // enabled. Each packing note is reloaded before use.
            if(hasBagTags && hasExtraBags)
            {
               Hashtable hs = pdPackingNote.getBtCreatedPerCust();
               if (hs != null && hs.size()>0)
                 {
                   ArrayList BTperCustomer = new ArrayList();
                   Iterator it1 = hs.keySet().iterator();
                   while (it1.hasNext())
                    {
                    Long i = (Long) it1.next();
                    BTperCustomer = (ArrayList) hs.get(i);

                    ArrayList PNperCustomer = new ArrayList();

                    for(int j=0; j<BTperCustomer.size(); j++)
                      {
                         PackingNote pn = ((BagTag)BTperCustomer.get(j)).getPackingNote();
                         pdPackingNote.load(trans,pn);
                         PNperCustomer.add(pn);
                      }
                    createExtraBagsBT(trans,PNperCustomer,processBU.getID ());
                    }
                   }

                 // The only explicit commit is inside this branch. Without bag tags and extra
                 // bags, the transaction is released in finally with no commit here.
                 trans.commit();
               }


            return arrayPackNotes;

        }
        catch(ProcessCancelledException pce)
        {
            if(trans != null)
            {
                trans.rollback();
            }
            return null;
        }
        catch(SeqNextValFailure snvfe)
        {

        }
        catch(Exception ex)
        {
            if(proxyPL != null)
            {
                proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
            }
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
        }

        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
            if(proxyPL != null)
            {
                proxyPL.endProcess(session);
            }
            PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(),"SEQ_DELIVERYNOTE");
            updateProcessedDVNotOnPN(dvToBeUpdated);
            // Assigns only the parameter, which shadows the field of the same name; the field set
            // earlier stays as it was after the call.
            if(isCalledFromDeliveryVarForm)
              isCalledFromDeliveryVarForm=false;

        }
        return null;
    }

}
