package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.apache.log4j.Logger;

public class PackingNoteGenerator extends MethodObject {
  protected Logger          logger = Logger.getLogger(this.getClass());

  private Session session;
  private IPDStandardDeliveryLine pdStandardDeliveryLine;
  private IPDProductListPerCustomer pdProductListPerCustomer;
  private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
  private IPDStop pdStop;
  private int settingALWAYSCONSIDERDELSTOPCPL;
  private boolean hasPackers;
  private long starSizeID;

  private ABSUtil.MyBoolean hasSDLTemporaryStop = new ABSUtil.MyBoolean();

  private ArrayList cleanDVForStoppedSDL (Transaction trans, HashMap shouldIgnorePLPC,
      ArrayList delVarLines, PackingNote packingNote, long stdDeliveryID) {

    if(delVarLines == null || delVarLines.size() == 0 ) {
      return delVarLines;
    }

    // Filtering happens only when the setting equals 1; any other value returns the lines
    // unchanged.
    if(settingALWAYSCONSIDERDELSTOPCPL == 1) {

      try {
        ArrayList<ProductListPerCustomer> plpcList   = new ArrayList<>();
        ProductListPerCustomer plpc                  = null;

        Stop packingNoteStop = packingNote.getStop();
        boolean existsManualRouteStop = false;
        // A manual stop for the route stop is only looked up when the packing note has a stop with
        // a route stop and a route control; otherwise it stays false.
        if (packingNoteStop != null && packingNoteStop.getRouteStop()!= null && packingNote.getRouteControl() != null)
          existsManualRouteStop = pdStop.existsManualStopForRouteStop(trans, packingNoteStop.getRouteStop().getID(), packingNote.getRouteControl().getID());
        // A manual stop is a stop with no route stop, or one whose route stop has a manual stop,
        // and whose status is 0 or 3; when it holds, the temporary-stop map is not consulted.
        boolean hasPackingNoteManualStop =
            (packingNoteStop != null
                    && (packingNoteStop.getRouteStop() ==null || existsManualRouteStop)
                    && (packingNoteStop.getStatus() == 0
                       || packingNoteStop.getStatus() == 3));

        Iterator itDVStop = delVarLines.iterator();
        while(itDVStop.hasNext()) {
          DeliveryVariations dv = (DeliveryVariations) itDVStop.next();

          plpc = null;
          // Lines of the same product, size and finishing method reuse one loaded PLPC instead of
          // querying again; a PLPC whose size is the star size matches any size.
          for(ProductListPerCustomer plpcIter : plpcList) {
            if(plpcIter.getProduct().getID() == dv.getProduct().getID() &&
                (plpcIter.getSizeDefinition().getID() == dv.getSizeDefinition().getID() || plpcIter.getSizeDefinition().getID() == starSizeID) &&
                plpcIter.getFinishingMethod().getID() == dv.getFinishingMethod().getID()) {
              plpc = plpcIter;
              break;
            }
          }

          if(plpc == null) {
                // A null result is not cached, so a line without a PLPC is looked up again for
                // each later line with the same keys.
                plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(trans,
                    packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getDepartment().getCustomer().getID(),
                    dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
            if (plpc != null) {
              plpcList.add(plpc);

            }
          } //if(plpc == null)

            logger.debug("-----.addLinesToPackingNote settingALWAYSCONSIDERDELSTOPCPL=" +
                settingALWAYSCONSIDERDELSTOPCPL);

          boolean ignorePLPC = false;
          // disregard the stops on PLPC, if the packing note has a manual stop
          if (! hasPackingNoteManualStop) {
            // With no PLPC the map is probed with -1; no entry for a key leaves the line kept
            // unless the SDL check below removes it.
            Boolean hasSDLTemporaryStop = (Boolean) shouldIgnorePLPC.get(plpc != null ? plpc.getID(): -1L);
            if (hasSDLTemporaryStop != null) {
                ignorePLPC = hasSDLTemporaryStop.booleanValue();
            }
          }

          // A line is dropped when its PLPC is flagged as temporarily stopped or the standard
          // delivery line is only inactive on the original date.
          if(
              ignorePLPC ||
              pdStandardDeliveryLine.isSDLOnlyNotActive(trans, stdDeliveryID, dv, packingNote.getOriginalDate()) ) {

            logger.debug("------.addLinesToPackingNote remove dv=" + dv);
            // Removing through the iterator keeps the loop valid; the caller's list is changed in
            // place and returned.
            itDVStop.remove();
          }
        } // while(itDVStop.hasNext())
      }
      catch (ServerArchipelException sae) {
        // A failure only gets logged, so lines already removed stay removed and the rest are kept
        // unfiltered.
        ExceptionHandlerServer.addToLogOnly(sae.getMessage());
      }
    }

    return delVarLines;
  }

  public int getAllRentalQtyFromAllPLPDForPLPC (
      Transaction trans, ProductListPerCustomer plpc) throws ServerArchipelException {
    ArrayList plpds = null;
    int rentQty     = 0;

    // A PLPC without product, size or finishing method counts as no rental, not as an error.
    if (plpc == null || plpc.getProduct() == null || plpc.getSizeDefinition()== null || plpc.getFinishingMethod() == null )   {
      return 0;
    }

    plpds = pdProductListPerDistributionPoint.getAllPLPDP(trans, plpc.getCustomerID(),
      plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());

    if (plpds != null) {
      for (Iterator it = plpds.iterator(); it.hasNext();) {
        ProductListPerDistributionPoint plpdp = (ProductListPerDistributionPoint) it.next();

        // The result is the sum of rental quantities over every distribution point of the customer
        // with the same product, size and finishing method.
        rentQty += plpdp.getRentalQuantity();
      }
    }
    return rentQty;
  }

  private boolean hasPackers() {
    boolean hasPackers = false;
    try {
      hasPackers =
          AppServer.getInstance().
              hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "PACKERS");
    }
    catch (Exception ex) {
      // Any failure reading the plant or its modules is treated as no packers module.
      hasPackers = false;
    }
    return hasPackers;
  }

  private boolean shouldIgnoreSDL(StandardDeliveryLine stdDelHistLine,
      Date deliveryDate, Date originalDeliveryDate, boolean stopMovedIn) throws ServerArchipelException {

    // The flag is reset first so it only reports a temporary stop found by this call.
    foundSDLTemporaryStop(false);

    // A year-week, week or date stop on the delivery date ignores the line and sets the flag; the
    // scheme checks below never set it.
    if(stdDelHistLine.hasYearWeekStop(deliveryDate) ||
        stdDelHistLine.hasWeekStop(deliveryDate) ||
        stdDelHistLine.hasDateStop(deliveryDate)) {
        foundSDLTemporaryStop(true);
        return true;
    }

    DeliverySchemeProcedures deliverySchemeFactory = new DeliverySchemeProcedures();
    // if the stop was moved -> check on the original day, if the SDL is active
    if(stdDelHistLine.getDeliveryScheme() != null) {
      // When the stop was moved in, the weekday and scheme activity are checked on the original
      // date, not the delivery date.
      if(!isSDLDelivered(stdDelHistLine.getAllAmounts(),
            ABSUtil.getABSDayOfWeek(stopMovedIn ? originalDeliveryDate : deliveryDate ))) {
        return true;
      }
      else if(!DeliverySchemeProcedures.isDeliverySchemeActive(
              stdDelHistLine.getDeliveryScheme(),
              stopMovedIn ? originalDeliveryDate : deliveryDate)) {
        return true;
      }
    }

    return false;
  }

  private ArrayList addLineToPackNote(ProxyCallbackProgressListener pl, Transaction trans, PackingNote packNote,
                                      PackingNoteLine packNoteLine, ArrayList delVarLines,
                                      boolean generateZeroLines,
                                      int rentalAmount,
                                      boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek,
                                      ProductListPerCustomer plpc, boolean fromDelivVariations)
      throws ServerArchipelException {
      // Same as the full overload with its last argument passed as null.
      return addLineToPackNote(pl, trans, packNote, packNoteLine, delVarLines,
                               generateZeroLines,
                               rentalAmount,
                               firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, fromDelivVariations, null);
  }

}
