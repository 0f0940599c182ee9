package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

//*-----------------------------------------------------------------------
//* Class Definition PART
//*-----------------------------------------------------------------------
public class SettlementAndSoilCountProcessing extends MethodObject
{

  //* Globals...
  ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
  ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
  private Session session;

  //* DAL access objects...
  IPDRouteControl pdRouteControl;
  IPDDepartment pdDepartment;
  IPDDistributionPoint pdDistributionPoint;
  IPDSoilTicket pdSoilTicket;
  IPDDeliveryVariations pdDeliveryVariations;
  IPDPackingNote pdPackingNote;
  IPDStop pdStop;
  IPDRouteStop pdRouteStop;
  IPDProductListPerCustomer pdProductListPerCustomer;
  IPDTransportArticle pdTransportArticle;

  /**
   * Turns one soil-count line into delivery-variation records, one per subtype: soil (1), heavy
   * soil (4) and clean return (5). A positive quantity is added to the record for that subtype,
   * creating the record if needed. A negative quantity above -999 is taken off an existing record,
   * floored at 0, and does nothing if no record exists. -999 or below, and zero, leave that
   * subtype alone.
   */
  protected void writeDeliveryVariationsSoilCountBagTag(Transaction trans, SoilHeader soilHeader, SoilLine soilLine, int qtySoil, int qtyHeavySoil, int qtyCleanReturn) throws Exception
  {
    String errorMessage = res.getString("msgCompleteSoilTicket_13");
    try
    {
      if (soilLine.getDelayedEvenExchange() == 0)
      {
        // no delayed even exchange: nothing to record here
        return;
      }
      // A single object is reused for all three subtypes. Each branch sets the subtype before
      // getUnique, so the unique lookup matches that subtype only.
      DeliveryVariations dvSoilCount = new DeliveryVariations();
      // The casts mean soilHeader must be a SoilCount, or a ClassCastException is raised and then
      // logged and rethrown.
      dvSoilCount.setDistributionPoint(new DistributionPoint(((SoilCount) soilHeader).getDistributionPoint().getID()));
      dvSoilCount.setProduct(new Product(soilLine.getProduct().getID()));
      dvSoilCount.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
      dvSoilCount.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
      dvSoilCount.setOrigin(1); // soil count
      dvSoilCount.setFixedAmount(false);
      dvSoilCount.setProcessed(false);
      dvSoilCount.setPackingNote(null);
      dvSoilCount.setCauseNote(null);
      dvSoilCount.setUpdateRentQty(false);
      dvSoilCount.setAdjustmentReason(null);
      dvSoilCount.setReference(null);
      dvSoilCount.setSoilCountDate(soilHeader.getCountDate());
      if (((SoilCount) soilHeader).getBagTag() != null)
      {
        // Without a bag tag the delivery date is left as the constructor set it.
        dvSoilCount.setDeliveryDate(((SoilCount) soilHeader).getBagTag().getPlannedDeliveryDate());
      }



      // Soil
      if (qtySoil > 0)
      {
        dvSoilCount.setAmount(qtySoil);
        dvSoilCount.setSoilCountSubType(1); // soil
        try
        {
          pdDeliveryVariations.create(trans, dvSoilCount, false);
        }
        catch (UniqueConstrainedException ex)
        {
          // On a unique-key clash the row already exists, so the new amount is saved before
          // loadInfo overwrites it with the stored amount. Example: stored 4, new 3 gives 7.
          int amountS = dvSoilCount.getAmount();
          long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          // The sum is clamped at 0, so the stored amount never goes negative.
          dvSoilCount.setAmount(dvSoilCount.getAmount() + amountS > 0 ? dvSoilCount.getAmount() + amountS : 0);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }
      else if (qtySoil < 0 && qtySoil > -999)
      {
        dvSoilCount.setSoilCountSubType(1); // soil
        long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
        if (idDelS > -1)
        {
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          dvSoilCount.setAmount(dvSoilCount.getAmount() + qtySoil > 0 ? dvSoilCount.getAmount() + qtySoil : 0);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }

      // Heavy Soil
      if (qtyHeavySoil > 0)
      {
        dvSoilCount.setAmount(qtyHeavySoil);
        dvSoilCount.setSoilCountSubType(4); // heavy soil
        try
        {
          pdDeliveryVariations.create(trans, dvSoilCount, false);
        }
        catch (UniqueConstrainedException ex)
        {
          int amountS = dvSoilCount.getAmount();
          long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          // Unlike the soil branch, this sum is not clamped at 0.
          dvSoilCount.setAmount(dvSoilCount.getAmount() + amountS);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }
      else if (qtyHeavySoil < 0 && qtyHeavySoil > -999)
      {
        dvSoilCount.setSoilCountSubType(4); // heavy soil
        long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
        if (idDelS > -1)
        {
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          dvSoilCount.setAmount(dvSoilCount.getAmount() + qtyHeavySoil > 0 ? dvSoilCount.getAmount() + qtyHeavySoil : 0);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }

      // Clean Return
      if (qtyCleanReturn > 0)
      {
        dvSoilCount.setAmount(qtyCleanReturn);
        dvSoilCount.setSoilCountSubType(5); // clean return
        try
        {
          pdDeliveryVariations.create(trans, dvSoilCount, false);
        }
        catch (UniqueConstrainedException ex)
        {
          int amountS = dvSoilCount.getAmount();
          long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          dvSoilCount.setAmount(dvSoilCount.getAmount() + amountS);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }
      else if (qtyCleanReturn < 0 && qtyCleanReturn > -999)
      {
        dvSoilCount.setSoilCountSubType(5); // clean return
        long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
        if (idDelS > -1)
        {
          dvSoilCount.getAmount();
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          dvSoilCount.setAmount(dvSoilCount.getAmount() + qtyCleanReturn > 0 ? dvSoilCount.getAmount() + qtyCleanReturn : 0);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }
      return;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
      throw e;
    }
  }

  
  /**
   * Same as the three-argument form, with no dialog code.
   */
  public void createSoilTickets(CallbackObject pl, ArrayList routeControls) throws ServerArchipelException
  {
    createSoilTickets(pl, routeControls, null);
  }
  
  //	 ---------------------------------------------------------------------
  public void createSoilTickets(CallbackObject pl, ArrayList routeControls, String dialogCode) throws ServerArchipelException
  {
    Transaction trans = null;
    ProxyCallbackProgressListenerWithLogger proxyPL = null;
    String errorMessage = "";
    try
    {
      proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CreateSoilTickets", session, true);
      proxyPL.startProcess();
      trans = TransactionManager.getInstance().getTransaction(session);
      Iterator itRC = routeControls.iterator();
      while (itRC.hasNext())
      {
        RouteControl rc = (RouteControl) itRC.next();
        // lock the route control
        pdRouteControl.lockRouteControl(trans, rc.getID());

        errorMessage = "Cannot find stops per route " + rc.getRoute().getRouteNumber() + " " + "for day" + " " + rc.getDrivingDate();
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
        ArrayList stopsPerRouteControl = pdStop.getCollection(trans, sc);
        Iterator itSTOPS = stopsPerRouteControl.iterator();
        while (itSTOPS.hasNext())
        {
          Stop stop = (Stop) itSTOPS.next();
          // Stops without a route stop, or whose route stop asks for no soil tickets, are skipped.
          if (stop.getRouteStop() == null)
          {
            continue;
          }
          pdRouteStop.loadInfo(trans, stop.getRouteStop());
          if (stop.getRouteStop().getSoilTickets() <= 0)
          {
            continue;
          }
          // create soil ticket if it doesn't exist
          long soilTicketID = 0;
          try
          {
            errorMessage = "Cannot find soilticket for stop " + stop.getStopNumber() + " " + "/route" + " " + rc.getRoute().getRouteNumber() + " " + "/day" + " " + rc.getDrivingDate() + " " + "/customer" + " " + stop.getCustomer().getNumber();
            // ExhaustedResultSetException means no ticket exists yet, and soilTicketID stays 0.
            // Other lookup errors are reported to the listener, and the stop is then also treated
            // as having no ticket.
            soilTicketID = HelperService.getIDByCode(trans, "SOILTICKET", "STOP_ID", "SOILTICKET_ID", Long.valueOf(stop.getID()));
          }
          catch (ExhaustedResultSetException e)
          {
          }
          catch (Exception e)
          {
            proxyPL.setErrorMessage(errorMessage + e.getMessage());
          }
          if (soilTicketID == 0)
          {
            createSoilTicket(proxyPL, trans, rc, stop);
            trans.commit();
          }
          else
          {
            proxyPL.setMessage("For stop " + stop.getStopNumber() + " " + "soil ticket is already generated!");
          }
        } // for stops per route control
        pdRouteControl.updateColumn(trans, "RouteControl", "SOILTICKETSPRINTED", rc.getID(), "Y");

      }
      // The final commit persists the SOILTICKETSPRINTED flags set after the last per-stop commit.
      trans.commit();
    }
    catch (ServerArchipelException | ProcessCancelledException e)
    {
      // Only these two exception types roll back; any other exception goes through finally without
      // a rollback.
      trans.rollback();
      proxyPL.setErrorMessage(errorMessage + " " + e.getMessage());
      ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
      return;
    }
    finally
    {
      // The finally block always runs. proxyPL is null here if its constructor threw, and trans is
      // null if getTransaction threw.
      TransactionManager.getInstance().releaseTransaction(trans);

      proxyPL.endProcess(session);
    }
  }

  //Soil Ticket generic methods
  //	 ---------------------------------------------------------------------
  protected void createSoilTicket(ProxyCallbackProgressListener proxyPL, Transaction trans, RouteControl routeControl, Stop stop)
  {
    String errorMessage = "";
    try
    {
      SoilTicket soilTicket = new SoilTicket();
      soilTicket.setCustomer(stop.getCustomer());
      soilTicket.setStop(stop);
      soilTicket.setRouteControl(routeControl);
      soilTicket.setRouteStopNumber(stop.getStopNumber());
      soilTicket.setInvoiceNumber(0);
      soilTicket.setInvoiceDate(routeControl.getDrivingDate());
      soilTicket.setProcessBusinessUnit(getActualBusinessUnit());
      soilTicket.setCountDate(ABSUtil.getABSMaxDate());
      soilTicket.setImportDate(ABSUtil.getABSMaxDate());
      soilTicket.setExportDate(ABSUtil.getABSMaxDate());
      soilTicket.setEmployee(null);
      soilTicket.setAllSoilTicketsLines(new ArrayList());
      // get the soil lines and create soil lines on ticket 
      errorMessage = "Cannot find soil lines";
      ArrayList soilPLPC = pdProductListPerCustomer.getSoilPLPC(trans, stop.getCustomer(), routeControl.getDrivingDate());
      if (soilPLPC != null)
      {
        Iterator itSoilPLPC = soilPLPC.iterator();
        while (itSoilPLPC.hasNext())
        {
          // The message is cleared on each line, so a failure while building lines is reported
          // with no detail before the fixed text.
          errorMessage = "";
          ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
          if (plpc.getSizeDefinition().getID() == pdProductListPerCustomer.getSpecialSizeID())
          {
            // special size - skip
            continue;
          }
          SoilTicketLine stl = new SoilTicketLine(-1);
          stl.setProduct(plpc.getProduct());
          stl.setSizeDefinition(plpc.getSizeDefinition());
          stl.setFinishingMethod(plpc.getFinishingMethod());
          stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
          stl.setUnrelatedLoan(false);
          stl.setDbFlag('I');
          soilTicket.getAllSoilTicketsLines().add(stl);
        }
      }
      // no lines generated
      if (soilTicket.getAllSoilTicketsLines() == null || soilTicket.getAllSoilTicketsLines().size() == 0)
      {
        proxyPL.setErrorMessage("No soil lines found. Soil ticket for stop " + stop.getStopNumber() + " " + "cannot be created.");
        return;
      }
      errorMessage = "Cannot create soil ticket for stop " + stop.getStopNumber();
      pdSoilTicket.create(trans, soilTicket);
      proxyPL.setMessage("For stop " + stop.getStopNumber() + " " + "generated soil ticket" + " " + soilTicket.getSoilTicketNumber());
    }
    catch (ServerArchipelException | ProcessCancelledException e)
    {
      proxyPL.setErrorMessage(errorMessage + " " + "Soil ticket for stop" + " " + "cannot be created");

    }
  }

  
  //	 ---------------------------------------------------------------------
  private PackingNote createCorrectionDeliveryNote(Transaction trans, InvoiceHeader invoice, ArrayList invoiceLines) throws Exception
  {
    PackingNote pn = new PackingNote();
    ArrayList pnl = new ArrayList(invoiceLines.size());
    Department dep = new Department(pdDepartment.getFirstDepartmentOfCustomer(trans, invoice.getCustomer().getID()));
    pdDepartment.loadInfo(trans, dep);
    DistributionPoint dip = new DistributionPoint(pdDistributionPoint.getFirstDistributionPointOfDepartment(trans, dep.getID()));
    pdDistributionPoint.loadInfo(trans, dip);
    // Note numbers come from the series of the current business unit.
    pn.setNoteNumber(pdPackingNote.getNoteNumber(trans, getActualBusinessUnit().getCode()));
    pn.setProductionDate(invoice.getInvoiceDate());
    pn.setDeliveryDate(invoice.getInvoiceDate());
    pn.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "10", session.getLocale())));
    pn.setRemark(resSettlement.getString("msgCompleteSettlement_24"));
    pn.setDistributionPoint(dip);
    pn.setDeliveryPoint(dip.getDeliveryPoint());
    pn.setTransportArticle((TransportArticle) pdTransportArticle.getDefaultTransportArticle(trans));
    pn.setProcessBU(getActualBusinessUnit());
    pn.setInvoiceBU(invoice.getInvoiceBusinessUnit());

    // default PlantDepartment!!!
    pn.setPlantDepartment(session.getDefaultPlantDepartmentForSession());
    if (pn.getPlantDepartment() == null)
    {
      throw new ServerArchipelException(resSettlement.getString("msgCompleteSettlement_26"));
    }

    pn.setRoute(invoice.getRouteStop() != null ? invoice.getRouteStop().getRoute() : null);
    // The stop is loaded first so its stop number is filled before it is copied onto the note.
    if (invoice.getStop() != null)
    {
      pdStop.loadInfo(trans, invoice.getStop());
    }
    pn.setStop(invoice.getStop());
    pn.setStopNumber(invoice.getStop() != null ? invoice.getStop().getStopNumber() : 0);
    pn.setRouteControl(invoice.getRouteControl());
    // other for correction
    pn.setSequenceNumber((byte) 1);
    pn.setOccupancy(dep.getOccupancy());
    pn.setInvoiceHeaderShortCut(invoice);
    pn.setOriginalDate(invoice.getInvoiceDate());
    pn.setEndDateForUse(invoice.getInvoiceDate());
    pn.setOrigin(3);
    pn.setDayNumber(ABSUtil.getABSDayOfWeek(invoice.getInvoiceDate()));
    pn.setCorrectedNoteNumber(0);
    pn.setConsignmentNoteID(-1);
    

    // lines
    Iterator invoiceLinesIterator = invoiceLines.iterator();
    while (invoiceLinesIterator.hasNext())
    {
      InvoiceLineProduct invoiceline = (InvoiceLineProduct) invoiceLinesIterator.next();
      PackingNoteLine pnlFound = getExistingPackingNoteLine(pnl, invoiceline);
      if (pnlFound != null)
      {
        // The adjustment quantity is cast to int, so any fraction is dropped before it is added.
        // Example: 2.7 becomes 2.
        pnlFound.setDeliveredAmount(pnlFound.getDeliveredAmount() + (int) invoiceline.getAdjustmentDeliveredQty());
        pnlFound.setInvoiceHeader(invoice);
        continue;
      }
      PackingNoteLine line = new PackingNoteLine();
      line.setDbFlag('I');
      line.setProduct(invoiceline.getProduct());
      line.setSizeDefinition(invoiceline.getSizeDefinition());
      line.setFinishingMethod(invoiceline.getFinishingMethod());
      line.setDeliveredAmount((int) invoiceline.getAdjustmentDeliveredQty());
      line.setCustomCode(invoiceline.getCode());
      // The description is cut to 30 characters; longer text is truncated, not rejected.
      if (invoiceline.getDescription() != null && invoiceline.getDescription().length() > 30)
      {
        line.setCustomDesc(invoiceline.getDescription().substring(0, 30)); // truncate
      }
      else
      {
        line.setCustomDesc(invoiceline.getDescription());
      }
      line.setAdjustmentReason(invoiceline.getAdjustmentReason());
      line.setOrigin(3);
      line.setInvoiceHeader(invoice);
      line.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans
              , invoice.getInvoiceDate()
              , invoice.getCustomer().getID()
              , invoiceline.getProduct().getID()
              , invoiceline.getSizeDefinition().getID()
              , invoiceline.getFinishingMethod().getID())
      );
      line.setPackingNote(pn);
      pnl.add(line);
    }
    pn.setAllPackingNoteLines(pnl);
    pdPackingNote.create(trans, pn);
    return pn;
  }

  //	 ---------------------------------------------------------------------
  /**
   * Finds the line with the same product, size and finishing method as the invoice line.
   * @param pnls packing note lines to search
   * @param il invoice line to match
   * @return the matching packing note line, or null if none
   */
  private PackingNoteLine getExistingPackingNoteLine(ArrayList pnls, InvoiceLineProduct il)
  {
    // A null or empty list means no match.
    if (pnls == null || pnls.size() < 1)
    {
      return null;
    }
    Iterator it = pnls.iterator();
    while (it.hasNext())
    {
      PackingNoteLine pnl = (PackingNoteLine) it.next();
      // A match needs equals on all three keys. The invoice line's keys must be non-null, or a
      // NullPointerException is raised.
      if (il.getProduct().equals(pnl.getProduct())
              && il.getSizeDefinition().equals(pnl.getSizeDefinition()) && il.getFinishingMethod().equals(pnl.getFinishingMethod()))
      {
        return pnl;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------
  public SoilCount getSoilCount(long dipID, long customerID, long ldate) throws ServerArchipelException
  {
    return getSoilCount(dipID, customerID, ldate, false);
  }

  // ---------------------------------------------------------------------
  public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCircInventory) throws ServerArchipelException
  {
    return getSoilCount(dipID, customerID, ldate, loadCircInventory, false);
  }

  // ---------------------------------------------------------------------
  public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCircInventory, boolean alsoLoanProd) throws ServerArchipelException
  {
    Date date = ABSUtil.fromLongToDate(ldate);
    Transaction trans = null;
    try
    {
      trans = TransactionManager.getInstance().getTransaction(session);
      return getSoilCount(trans, dipID, customerID, date, false, loadCircInventory, false, alsoLoanProd, null);

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally
    {
      if (trans != null)
      {
        TransactionManager.getInstance().releaseTransaction(trans);
      }
    }
  }

  /**
   * Delegates with the last flag set to false, in the caller's transaction.
   */
  public ArrayList getSoilCounts(Transaction trans, RouteControl routeControl, boolean loadDeliveryScheme, boolean loadCircInv, long stop_id) throws ServerArchipelException
  {
    return getSoilCounts(trans, routeControl, loadDeliveryScheme, loadCircInv, stop_id, false);
  }

}
