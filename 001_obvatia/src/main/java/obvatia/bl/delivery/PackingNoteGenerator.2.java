package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class PackingNoteGenerator extends MethodObject {

  ABSResourceBundle res;
  private Session session;
  //Services
  private Status genPackingNoteStatus;
  private Status prePackingNoteStatus;
  private DeliveryService deliveryService;

  private IPDCustomer pdCustomer;
  private IPDPackingNote pdPackingNote;
  private IPDRoute pdRoute;
  private IPDRouteStop pdRouteStop;
  private IPDStop pdStop;
  private IPDRouteControl pdRouteControl;
  private IPDBusinessUnit pdBusinessUnit;
  IPDStraightEvenReturn pdStraightEvenReturn;

  private  boolean hasBagTags;
  private  boolean hasExtraBags;
  private  ArrayList dvToBeUpdated;
  private  boolean hasScrutinyModule;

  boolean generatePrePackingNotes;

  /**
   * Key used to skip a route stop already seen for the same customer in one route control;
   * equality is on the route stop ID and the customer ID together.
   */
  public class UniqueRouteStop {
    private long ID;
    private long customerID;

    public UniqueRouteStop(long ID, long customerID) {
      this.ID = ID;
      this.customerID = customerID;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      } else if (!(obj instanceof UniqueRouteStop)) {
        return false;
      } else {
        UniqueRouteStop r = (UniqueRouteStop) obj;
        return (this.ID == r.ID && this.customerID == r.customerID);
      }
    }

    @Override
    public int hashCode() {
      return ("" + ID + customerID).hashCode();
    }
  }

  /**
   * Generate packing notes for route control list for deliveries based on route + stop
   * @param pl Progress listener
   * @param plantID
   * @param businessUnitID
   * @param deliveryDate
   * @param routeControls
   * @param minPackingDepartmentCode
   * @param maxPackingDepartmentCode
   * @param productionDate
   * @param packDeadlineDate
   * @param skipDepartments
   * @throws ServerArchipelException
   */
  public void generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                   Date deliveryDate, ArrayList routeControls, String minPackingDepartmentCode,
                                   String maxPackingDepartmentCode, Date productionDate, Time packDeadlineDate,
                                   boolean skipDepartments, String dialogCode,
                                   int ssRestrictGeneratePN) throws ServerArchipelException {

    Transaction trans = null;
    BusinessUnit processBU = new BusinessUnit(businessUnitID);
    ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GeneratePackingNotes", session);
    // Returns before the lock, the transaction and the progress window, so nothing needs releasing
    // on empty input.
    if (routeControls == null || routeControls.size() == 0) {
      return;
    }

    dvToBeUpdated = new ArrayList();

    try {

      //Lock BU sequences to generate packing notes
      PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");

      // Show the progress window
      proxyPL.startProcess();

      // -- Write the selections --
      writePNSelections(proxyPL, plantID, businessUnitID, deliveryDate, routeControls, minPackingDepartmentCode,
                        maxPackingDepartmentCode, productionDate, packDeadlineDate, skipDepartments);

      //Get the transaction and initialize the services
      trans = TransactionManager.getInstance("BATCH").getTransaction(session);
      processBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, businessUnitID);

      genPackingNoteStatus = deliveryService.getStatus(trans, "PN", "10");
      if (generatePrePackingNotes) {
        prePackingNoteStatus = deliveryService.getStatus(trans, "PN", "60");
      }

      pdPackingNote.setBtCreatedPerCust(new Hashtable());

      int noOfRouteStops = 0;
      // First pass: loads routes and counts route stops so the progress bar total is known before
      // any work; skipped route controls add nothing to the count.
      for (Iterator it = routeControls.iterator(); it.hasNext(); ) {
        RouteControl routeControl = (RouteControl) it.next();
        if (routeControl.getRoute() == null) {
          pdRouteControl.loadInfo(trans, routeControl);
        }

        pdRoute.loadInfo(trans, routeControl.getRoute());
        
        // These two skip conditions must stay the same as the warnings in the second loop, since
        // skipped controls keep no route stops and would otherwise hit a null list there.
        if (routeControl.getInvoicesGenStatus() == 3
            || (hasScrutinyModule && routeControl.getScrutinyStatus() == 10)) {
          continue;
        }

        routeControl.getRoute().setAllRouteStops(pdRouteStop.getRouteStopsAtCustomersToDeliver(trans, routeControl, (routeControl.getRoute().getPutUpReportPerCustomer() == 1)));
        if (routeControl.getRoute().getAllRouteStops() != null) {
          noOfRouteStops += routeControl.getRoute().getAllRouteStops().size();
        }
        routeControl.getRoute().setAllInactiveStops(pdStop.getInactiveStopsForInactiveCustomers(trans, routeControl, (routeControl.getRoute().getPutUpReportPerCustomer() == 1)));
      }
      proxyPL.setNoOfUnitsBar(noOfRouteStops);

      // Second pass: each route control is committed on its own after its packing status is
      // updated, so a later failure does not undo earlier route controls.
      for (Iterator it = routeControls.iterator(); it.hasNext(); ) {
        RouteControl routeControl = (RouteControl) it.next();
        proxyPL.setMessage(res.getString("Process_Route_Control") + " " + (routeControl.getRoute().getRouteNumber()));
        Date pnProductionDate = productionDate;
        Date pnProductionDateCalc = productionDate;
        int packDay = -1;
        // Only without an explicit production date is it derived per route control; this reloads
        // the route control, and the route object is saved and put back so the route stops loaded
        // in the first pass are kept.
        if (productionDate == null) {
          Route r = routeControl.getRoute();
          pdRouteControl.loadInfo(trans, routeControl);
          routeControl.setRoute(r);
          pnProductionDate = routeControl.getDrivingDate();
          packDay = (routeControl.getPackingDay() != null) ? (int) routeControl.getPackingDay().getID() : -1;
          // Move the production date back to the packing day before the driving date;
          // if that day is already past, the driving date is used
          if (packDay > 0) {
            int drivingDay = ABSUtil.getABSDayOfWeek(pnProductionDate);
            if (packDay < drivingDay) {
              pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay);
            } else if (packDay > drivingDay) {
              pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay - 7);
            }
            // If the computed packing date is before today, production falls back to the driving
            // date rather than a past day.
            if (ABSUtil.compareSQLDates(new java.util.Date(System.currentTimeMillis()), pnProductionDate) > 0) {
              pnProductionDate = routeControl.getDrivingDate();
            }
          }
          pnProductionDateCalc = pnProductionDate;
        }

        if (routeControl.getInvoicesGenStatus() == 3) {
          proxyPL.setWarningMessage("\t" + res.getString("Invoices_are_already"));
          continue;
        }
        
        if (hasScrutinyModule && routeControl.getScrutinyStatus() == 10) {
          proxyPL.setWarningMessage("\t" + res.getString("ScrutinyStatus_not_started"));
          continue;
        } 
                
        if (routeControl.getRoute().getAllRouteStops() == null || routeControl.getRoute().getAllRouteStops().size() == 0) {
          proxyPL.setWarningMessage("\t" + res.getString("No_data_found_"));
          continue;
        }

        // Inactive stops get their per-department records updated first. Each is committed
        // separately, and an error on one stop is logged and does not stop the rest.
        Iterator itInner = routeControl.getRoute().getAllInactiveStops().iterator();
        while (itInner.hasNext()) {

          Stop stop = (Stop) itInner.next();
          try {
            if (stop.getID() > 0) {
              pdStraightEvenReturn.updateRecordsForStopPerPlantDepartment(trans, stop.getCustomer().getID(), routeControl.getDrivingDate(), stop.getID(), (stop.getRouteStop() != null ? stop.getRouteStop().getDeliveryPoint() : null), routeControl.getPlant().getID(), minPackingDepartmentCode, maxPackingDepartmentCode);
              trans.commit();
            }
          } catch (ProcessCancelledException pce) {
            throw pce;
          } catch (SeqNextValFailure snvfe) {
            throw snvfe;
          } catch (Exception ex) {

            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));

          }
          // The bar is also advanced for inactive stops, which the first-pass total does not
          // count, so the bar can pass its total.
          proxyPL.incrementBar();
        }

        Set alreadyProcessedRouteStopSet = new HashSet();

        itInner = routeControl.getRoute().getAllRouteStops().iterator();
        while (itInner.hasNext()) {
          RouteStop rs = (RouteStop) itInner.next();
          UniqueRouteStop urs = new UniqueRouteStop(rs.getID(), rs.getCustomer().getID());
          // A route stop can be listed more than once for the same customer; only the first is
          // processed.
          if (alreadyProcessedRouteStopSet.contains(urs)) {
            continue;
          }
          alreadyProcessedRouteStopSet.add(urs);
          proxyPL.setMessage(res.getString("Route_Stop") + " " + (rs == null ? "" : String.valueOf(rs.getStopNumber())) + " " + res.getString("Customer") + " " + (rs == null ? "" : ("" + rs.getCustomer().getNumber())));
          // The production date is reset for each route stop, because a move-out stop below may
          // overwrite it with a date from another route control.
          pnProductionDate = pnProductionDateCalc;
          try {
            Stop stop = new Stop(rs.getStopID());
            // A stop ID above zero means the stop already exists and is loaded. Otherwise a new
            // contact stop with status 0 is created from the route stop and gets the ID returned
            // by create.
            if (stop.getID() > 0) {
              pdStop.loadInfo(trans, stop);
              pdRouteControl.loadInfo(trans, stop.getRouteControl());
            } else {
              stop.setRouteControl(routeControl);
              stop.setRouteStop(rs);
              stop.setCustomer(rs.getCustomer());
              stop.setStatus(0);
              stop.setStopNumber(rs.getStopNumber());
              stop.setHasContact(true);
              stop.setID(pdStop.create(trans, stop));
            }

            // Records are only updated for stops that are not in status 1, 2 or 4, have services
            // other than 1 and, with scrutiny, have scrutiny status 10 or 30; the branches below
            // warn for the same cases.
            if (stop.getStatus() != 1 && stop.getStatus() != 4 && stop.getStatus() != 2 && stop.getServices() != 1
                && (!hasScrutinyModule || (stop.getScrutinyStatus() == 10 || stop.getScrutinyStatus() == 30))) {
              pdStraightEvenReturn.updateRecordsForStopPerPlantDepartment(trans, stop.getCustomer().getID(), routeControl.getDrivingDate(), stop.getID(), (stop.getDeliveryPoint() != null ? stop.getDeliveryPoint() : null), routeControl.getPlant().getID(), minPackingDepartmentCode, maxPackingDepartmentCode);
              trans.commit();
            }

            // Get the prod date from the routeControl that is associated with the MoveOut stop
            if (productionDate == null && stop.getStatus() == 3 && stop.getMoveOutStop() != null) {
              pdRouteControl.loadInfo(trans, stop.getMoveOutStop().getRouteControl());
              pnProductionDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
              packDay = (stop.getMoveOutStop().getRouteControl().getPackingDay() != null) ? (int) stop.getMoveOutStop().getRouteControl().getPackingDay().getID() : -1;
              if (packDay > 0) {
                int drivingDay = ABSUtil.getABSDayOfWeek(pnProductionDate);
                if (packDay < drivingDay) {
                  pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay);
                } else if (packDay > drivingDay) {
                  pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay - 7);
                }
                if (ABSUtil.compareSQLDates(new java.util.Date(System.currentTimeMillis()), pnProductionDate) > 0) {
                  pnProductionDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
                }
              }
            }

            // The branch order sets which warning wins when a stop matches more than one
            // condition; only the last two branches produce packing notes.
            if (stop.getStatus() == 1) {
              proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_2"));
            } else if (stop.getStatus() == 4) {
              proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_3"));
            } else if (stop.getStatus() == 2) {
              try {
                pdStop.loadInfo(trans, stop.getMoveToStop());
                pdRouteStop.loadInfo(trans, stop.getMoveToStop().getRouteStop());
                pdRoute.loadInfo(trans, stop.getMoveToStop().getRouteStop().getRoute());
                pdRouteControl.loadInfo(trans, stop.getMoveToStop().getRouteControl());
                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_4") + " " + stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteStop().getRoute().getDescription() + " " + res.getString("Generate_Packing_5") + " " + ABSUtil.getDefaultDateFormat().format(stop.getMoveToStop().getRouteControl().getDrivingDate()));
              } catch (Exception sqe) {
                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_7"));
              }
            } else if (stop.getServices() == 1) {
              proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_Services_1"));
            } else if (hasScrutinyModule && (stop.getScrutinyStatus() != 10 && stop.getScrutinyStatus() != 30)) {

              // A customer number of zero or less means the short info is not loaded yet, and the
              // warning needs the number.
              if (stop.getCustomer() != null && stop.getCustomer().getNumber() <= 0) {
                pdCustomer.loadCustomerShortInfo(trans, stop.getCustomer());
              }
              String stopScrutStatus = "";
              switch (stop.getScrutinyStatus()) {
              case 11:
                  stopScrutStatus="Not Checked";
                  break;
              case 20:
                  stopScrutStatus="Not Approved (Soil receiving). ";
                  break;
              case 21:
                  stopScrutStatus="Not Approved (Delivery variation).";
                  break;
              default:{}
              }
              proxyPL.setWarningMessage("\t\t" + res.getString("Stop") + " " + stop.getStopNumber() + " " + res.getString(" proxyPL_Message59") + " " + stop.getCustomer().getNumber()
                                              + " " + res.getString("Generate_Packing_Scrutiny_2") + stopScrutStatus);

            } else if (stop.getStatus() == 3) {
              stop.setMoveOutStop(pdStop.getMoveOutStop(trans, stop.getID()));
              if (stop.getMoveOutStop() == null) {
                pdCustomer.loadCustomerShortInfo(trans, stop.getCustomer());
                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_6") + " " + stop.getStopNumber() + " " + stop.getCustomer().getName());
              } else {
                pdRouteControl.loadInfo(trans, stop.getMoveOutStop().getRouteControl());
                processCustomer(proxyPL, trans, rs.getCustomer(), routeControl, routeControl.getRoute(), rs, stop, processBU,
                                stop.getMoveOutStop().getRouteControl().getDrivingDate(), routeControl.getPackingDeadline(),
                                pnProductionDate, false, skipDepartments, false, minPackingDepartmentCode,
                                maxPackingDepartmentCode, -1L, -1L, -1L, -1L, true, routeControl.getDrivingDate(),false,ssRestrictGeneratePN);
              }
            } else {
              processCustomer(proxyPL, trans, rs.getCustomer(), routeControl, routeControl.getRoute(), rs, stop, processBU,
                              routeControl.getDrivingDate(), routeControl.getPackingDeadline(), pnProductionDate,
                              false, skipDepartments, false, minPackingDepartmentCode, maxPackingDepartmentCode,
                              -1L, -1L, -1L, -1L, true, routeControl.getDrivingDate(),false,ssRestrictGeneratePN);
            }
            // Runs after every stop, including warned ones, so a contact stop left without packing
            // notes is removed.
            checkAndDeleteStopIfNoPN(trans, stop);
          } catch (ProcessCancelledException pce) {
            throw pce;
          } catch (SeqNextValFailure snvfe) {
            throw snvfe;
          } catch (Exception ex) {

            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));

          }
          proxyPL.incrementBar();
        }
        pdRouteControl.updateRouteControlPackingStatus(trans, routeControl);
        trans.commit();
      }

      // Extra-bag tags are made per customer only after all route controls, from the bag tags
      // gathered in the table reset before the loop; each tag's packing note is reloaded first.
      if (hasBagTags && hasExtraBags) {
        Hashtable hs = pdPackingNote.getBtCreatedPerCust();
        if (hs != null && hs.size() > 0) {
          ArrayList BTperCustomer = new ArrayList();
          ArrayList PNperCustomer;
          for (Iterator it = hs.keySet().iterator(); it.hasNext(); ) {
            Long i = (Long) it.next();
            BTperCustomer = (ArrayList) ((ArrayList) hs.get(i));
            PNperCustomer = new ArrayList();

            for (int j = 0; j < BTperCustomer.size(); j++) {
              PackingNote pn = ((BagTag) BTperCustomer.get(j)).getPackingNote();
              pdPackingNote.load(trans, pn);
              PNperCustomer.add(pn);
            }
            createExtraBagsBT(trans, PNperCustomer, processBU.getID());
          }
        }
      }
      // Commit all the changes
      trans.commit();

    } catch (ProcessCancelledException e) {
      // Only cancellation rolls back, and only what was not yet committed; a sequence failure is
      // swallowed silently and other errors are only reported.
      if (trans != null)
        trans.rollback();
    } catch (SeqNextValFailure snvfe) {
    } catch (Exception ex) {
      proxyPL.setErrorMessage(res.getString("Error_") + " " + ex.getMessage());
      ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));

    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
      if(proxyPL != null) proxyPL.endProcess(session);
      PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
      // Runs even after a failure or cancellation, on whatever records were collected before it.
      updateProcessedDVNotOnPN(dvToBeUpdated);
    }
  }

  /**
   * Check if packing notes exist for the stop and customer. If not, the stop is deleted.
   */
  private void checkAndDeleteStopIfNoPN(Transaction trans, Stop stop) {
    // Errors are only logged, so a failed cleanup never stops packing-note generation.
    try {
      // Only contact stops whose route stop has type 4 and that have a customer, route control and
      // route are checked.
      if (stop != null && stop.isHasContact() && stop.getRouteStop() != null && stop.getRouteStop().getStopType() == 4 && stop.getRouteStop().getCustomer() != null && stop.getRouteControl() != null && stop.getRouteControl().getRoute() != null) {
        // Check if no Packing Notes exists for that specific stop contact stop. If none, remove the stop as well
        if (!pdPackingNote.arePackingNotesForCustomerRouteDate(trans, (stop.getRouteStop().getCustomer() != null ? stop.getRouteStop().getCustomer().getID() : -1L), stop.getRouteControl().getRoute().getID(), stop.getRouteControl().getDrivingDate(), true)) {
          pdStop.remove(trans, stop.getID());
          trans.commit();
        }
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
  }

  /**
   *
   * @param pl Progress listener
   * @param plantID
   * @param businessUnitID
   * @param distributionPoints
   * @param deliveryDate
   * @param productionDate
   * @param packDeadlineDate
   * @return
   */
  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                        ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate) throws ServerArchipelException {
    // Same as the next overload with isCalledFromDeliveryVarForm set to false.
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, false);
  }

  /**
   *
   * @param pl Progress listener
   * @param plantID
   * @param businessUnitID
   * @param distributionPoints
   * @param deliveryDate
   * @param productionDate
   * @param packDeadlineDate
   * @param isCalledFromDeliveryVarForm
   * @return
   */
  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                        ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate,boolean isCalledFromDeliveryVarForm) throws ServerArchipelException {
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, null, false, -1);
  }

  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                        ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate, boolean isCalledFromDeliveryVarForm, boolean isCalledFromPDA,
                                        int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress) throws ServerArchipelException {
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, null, isCalledFromPDA, 1, null, ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, null, null);
  }

  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                        ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate, boolean isCalledFromDeliveryVarForm, boolean isCalledFromPDA,
                                        int ssRestrictGeneratePN) throws ServerArchipelException {
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, null, isCalledFromPDA, ssRestrictGeneratePN);
  }

  /**
   * Generate packing notes for distribution points
   *
   * @param pl Progress listener
   * @param plantID
   * @param businessUnitID
   * @param distributionPoints
   * @param deliveryDate
   * @param productionDate
   * @param packDeadlineDate
   * @param dialogCode
   * @param isCalledFromPDA
   * @return
   */
  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                        ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode,
                                        boolean isCalledFromPDA,int ssRestrictGeneratePN) throws ServerArchipelException {
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, null, isCalledFromPDA, 1, null, ssRestrictGeneratePN, null, null);
  }

  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode, boolean isCalledFromPDA, int deliveriesType, String reference,int ssRestrictGeneratePN,
                                        String pnRemark, String dnRemark) throws ServerArchipelException {
    // Passes 0 as generatePackingNotesForRouteInProgress.
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, dialogCode, isCalledFromPDA, deliveriesType, reference, ssRestrictGeneratePN, 0, pnRemark, dnRemark);
  }

}
