package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.SQStockQuantity;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class StatusQuoScheduledProcess extends MethodObject {
  ABSResourceBundle res = null;
  private IPDStockRoom pdStockRoom;
  private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
  private IPDStockReservationPerGrade pdStockReservationPerGrade;
  private IPDSQStockQuantity pdSQStockQuantity;
  /**
   * Chooses where non-unique stock is read from: false uses the per-grade reservation total, true
   * sums each stock quantity record. Exactly one of the two sources is used, so non-unique stock
   * is never counted twice.
   */
  private boolean storeNonUniquePerLocation;

  /**
   * Builds the stock quantities per stock room and stock definition of the header's business unit
   * and stores one record for unique and one for non-unique stock.
   */
  private void createSQQuantity(Transaction trans, StatusQuoHeader sqHeader,
                                ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed,
                                Timestamp prevRunDate) throws ServerArchipelException {
    try {
      SelectionCriteria sc = new SelectionCriteria();
      // Only stock rooms managed by the header's invoice business unit are processed.
      sc.addCondition("managedByBU", 1, Long.valueOf(sqHeader.getInvoiceBusinessUnit().getID()), 9);
      ArrayList stockrooms = pdStockRoom.getCollection(trans, sc);

      // No stock room managed by the invoice business unit: the same message goes to both log
      // files and nothing is stored.
      if (stockrooms == null || stockrooms.size() == 0) {
        logOk.addMessageLinePlusNewLine(res.getString("msgSQ_24"), 3);
        logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_24"), 3);
        return;
      }

      for (Iterator it = stockrooms.iterator(); it.hasNext(); ) {
        StockRoom sr = (StockRoom)it.next();
        SelectionCriteria sc2 = new SelectionCriteria();
        sc2.addCondition("stockRoom", 1, Long.valueOf(sr.getID()), 9);
        ArrayList definitions = pdStockDefinitionPerItem.getCollection(trans, sc2);
        // A stock room without stock definitions yields no records and no log message.
        if (definitions != null && definitions.size() != 0) {
          for (Iterator it2 = definitions.iterator(); it2.hasNext(); ) {
            StockDefinitionPerItem sdi = (StockDefinitionPerItem)it2.next();
            SelectionCriteria sc3 = new SelectionCriteria();
            sc3.addCondition("stockDefinitionPerItem", 1, Long.valueOf(sdi.getID()), 9);
            ArrayList reservations = pdStockReservationPerGrade.getCollection(trans, sc3);

            long qtyOnStockU = 0;
            long qtyOnStockNU = 0;
            long qtyUniqueModif = 0;

            long qtyNewU = 0;
            long qtyNewNU = 0;
            long qtyUsedU = 0;
            long qtyUsedNU = 0;

            long qtyNewReservedU = 0;
            long qtyNewReservedNU = 0;
            long qtyUsedReservedU = 0;
            long qtyUsedReservedNU = 0;

            long qtyOrderedU = 0;
            long qtyOrderedNU = 0;

            long qtyAssignedNewU = 0;
            long qtyAssignedNewNU = 0;
            long qtyAssignedUsedU = 0;
            long qtyAssignedUsedNU = 0;

            long qtySaleNewU = 0;
            long qtySaleNewNU = 0;
            long qtySaleUsedU = 0;
            long qtySaleUsedNU = 0;

            long qtyReceivedNewU = 0;
            long qtyReceivedNewNU = 0;
            long qtyReceivedUsedU = 0;
            long qtyReceivedUsedNU = 0;

            long qtyReturnedNewU = 0;
            long qtyReturnedNewNU = 0;
            long qtyReturnedUsedU = 0;
            long qtyReturnedUsedNU = 0;

            long qtyRagNewU = 0;
            long qtyRagNewNU = 0;
            long qtyRagUsedU = 0;
            long qtyRagUsedNU = 0;

            long qtyToSupplierNewU = 0;
            long qtyToSupplierNewNU = 0;
            long qtyToSupplierUsedU = 0;
            long qtyToSupplierUsedNU = 0;

            // A null reservation list leaves all stock totals at zero, but the history queries
            // below still run and both records are still written.
            if (reservations != null) {
              for (Iterator it3 = reservations.iterator(); it3.hasNext(); ) {
                StockReservationPerGrade srg = (StockReservationPerGrade)it3.next();

                // Non-unique stock is taken from the grade record here only when it is not stored
                // per location; the mirror branch inside the stock quantity loop covers the other
                // case.
                if (!storeNonUniquePerLocation) {
                  qtyOnStockNU += srg.getQtyNonUnique();
                  // Defect grades still count toward qtyOnStockNU but neither new nor used, so new
                  // plus used can be less than on stock.
                  if (srg.getQualityGrade().isNewGarment()) {
                    qtyNewNU += srg.getQtyNonUnique();
                  }
                  else if (!srg.getQualityGrade().isDefectItem()) {
                    qtyUsedNU += srg.getQtyNonUnique();
                  }
                }
                if (srg.getQualityGrade().isNewGarment()) {
                  qtyNewReservedNU += srg.getQtyNonUniqueReserved();
                  // Unique reservations include items reserved with modifications, the same way
                  // unique stock includes modified items below.
                  qtyNewReservedU += srg.getQtyUniqueReserved() + srg.getQtyUniqueWithModifReserved();
                }
                else if (!srg.getQualityGrade().isDefectItem()) {
                  qtyUsedReservedNU += srg.getQtyNonUniqueReserved();
                  qtyUsedReservedU += srg.getQtyUniqueReserved() + srg.getQtyUniqueWithModifReserved();
                }

                // Ordered quantities are summed for every grade, defect grades included, unlike
                // the new/used split.
                qtyOrderedNU += srg.getQtyNonUniqueOrdered();
                qtyOrderedU += srg.getQtyUniqueOrdered();

                ArrayList stockquantities = srg.getAllStockQuantities();
                if (stockquantities != null) {
                  for (Iterator it4 = stockquantities.iterator(); it4.hasNext(); ) {
                    StockQuantity sq = (StockQuantity)it4.next();

                    // Unique stock on hand is always summed per stock quantity record, whatever
                    // storeNonUniquePerLocation says. Example: a new-grade reservation with two
                    // records of (unique 3, with modifications 2) and (unique 1, with
                    // modifications 0) gives qtyOnStockU 6 and qtyNewU 6.
                    qtyOnStockU += sq.getQtyUnique() + sq.getQtyUniqueWithModifications();

                    // Only reached when non-unique stock is stored per location; otherwise it was
                    // already added from the grade record above.
                    if (storeNonUniquePerLocation) {
                      qtyOnStockNU += sq.getQtyNonUnique();
                      if (srg.getQualityGrade().isNewGarment()) {
                        qtyNewNU += sq.getQtyNonUnique();
                      }
                      else if (!srg.getQualityGrade().isDefectItem()) {
                        qtyUsedNU += sq.getQtyNonUnique();
                      }
                    }
                    if (srg.getQualityGrade().isNewGarment()) {
                      qtyNewU += sq.getQtyUnique() + sq.getQtyUniqueWithModifications();
                    }
                    else if (!srg.getQualityGrade().isDefectItem()) {
                      qtyUsedU += sq.getQtyUnique() + sq.getQtyUniqueWithModifications();
                    }
                  }
                }
              }
            }

            // History quantities are counted from prevRunDate onward for this stock definition.
            // The boolean pair selects used versus new and unique versus non-unique.
            qtyAssignedNewU = getQuantityIssueHistory(trans, sdi.getID(), false, true, prevRunDate);
            qtyAssignedUsedU = getQuantityIssueHistory(trans, sdi.getID(), true, true, prevRunDate,"N");
            // Non-unique assigned new quantity also includes emblem history for the same
            // definition and period.
            qtyAssignedNewNU = getQuantityIssueHistory(trans, sdi.getID(), false, false, prevRunDate) +
                getQuantityEmblemHistory(trans, sdi.getID(), prevRunDate);
            qtyAssignedUsedNU = getQuantityIssueHistory(trans, sdi.getID(), true, false, prevRunDate,"N");

            // Sales are only read for stock that is not customer owned; for customer-owned stock
            // the four sale quantities stay zero.
            if (!sdi.isCustomerOwned()) {
              qtySaleNewU = getQuantitySalesHistory(trans, sdi.getID(), false, true, prevRunDate);
              qtySaleUsedU = getQuantitySalesHistory(trans, sdi.getID(), true, true, prevRunDate,"N");
              qtySaleNewNU = getQuantitySalesHistory(trans, sdi.getID(), false, false, prevRunDate);
              qtySaleUsedNU = getQuantitySalesHistory(trans, sdi.getID(), true, false, prevRunDate,"N");
            }

            qtyReceivedNewU = getQuantityReceivedHistory(trans, sdi.getID(), false, true, prevRunDate);
            qtyReceivedUsedU = getQuantityReceivedHistory(trans, sdi.getID(), true, true, prevRunDate,"N");
            qtyReceivedNewNU = getQuantityReceivedHistory(trans, sdi.getID(), false, false, prevRunDate);
            qtyReceivedUsedNU = getQuantityReceivedHistory(trans, sdi.getID(), true, false, prevRunDate,"N");

            qtyReturnedNewU = getQuantityOutOfCircHistory(trans, sdi.getID(), false, true, prevRunDate);
            qtyReturnedUsedU = getQuantityOutOfCircHistory(trans, sdi.getID(), true, true, prevRunDate,"N");
            qtyReturnedNewNU = getQuantityOutOfCircHistory(trans, sdi.getID(), false, false, prevRunDate);
            qtyReturnedUsedNU = getQuantityOutOfCircHistory(trans, sdi.getID(), true, false, prevRunDate,"N");

            // The last boolean separates stock taken out as rag (true) from stock returned to the
            // supplier (false); both use the same history query.
            qtyRagNewU = getQuantityOutOfStockHistory(trans, sdi.getID(), false, true, prevRunDate, true);
            qtyRagUsedU = getQuantityOutOfStockHistory(trans, sdi.getID(), true, true, prevRunDate, true,"N");
            qtyRagNewNU = getQuantityOutOfStockHistory(trans, sdi.getID(), false, false, prevRunDate, true);
            qtyRagUsedNU = getQuantityOutOfStockHistory(trans, sdi.getID(), true, false, prevRunDate, true,"N");

            qtyToSupplierNewU = getQuantityOutOfStockHistory(trans, sdi.getID(), false, true, prevRunDate, false);
            qtyToSupplierUsedU = getQuantityOutOfStockHistory(trans, sdi.getID(), true, true, prevRunDate, false,"N");
            qtyToSupplierNewNU = getQuantityOutOfStockHistory(trans, sdi.getID(), false, false, prevRunDate, false);
            qtyToSupplierUsedNU = getQuantityOutOfStockHistory(trans, sdi.getID(), true, false, prevRunDate, false,"N");

            // One SQStockQuantity object carries both records. The unique record is stored first,
            // then every quantity is overwritten for the non-unique record, so any quantity added
            // to one block must be set in the other too or the earlier value carries over.
            SQStockQuantity sq = new SQStockQuantity();
            sq.setStatusQuoHeader(sqHeader);
            sq.setStockRoom(sr);
            sq.setCustomerOwned(sdi.isCustomerOwned());
            sq.setCustomer(sdi.getCustomer());
            sq.setProduct(sdi.getProduct());
            sq.setSizeDefinition(sdi.getSizeDefinition());
            // Record for unique stock of this stock room and stock definition.
            sq.setStockUnique(true);
            sq.setQtyOnStock(qtyOnStockU);
            sq.setQtyUniqueWithModif(qtyUniqueModif);
            sq.setQtyNew(qtyNewU);
            sq.setQtyUsed(qtyUsedU);
            sq.setQtyNewReserved(qtyNewReservedU);
            sq.setQtyUsedReserved(qtyUsedReservedU);
            sq.setQtyOrdered(qtyOrderedU);
            sq.setQtyAssignedNew(qtyAssignedNewU);
            sq.setQtyAssignedUsed(qtyAssignedUsedU);
            sq.setQtySaleNew(qtySaleNewU);
            sq.setQtySaleUsed(qtySaleUsedU);
            sq.setQtyReceivedNew(qtyReceivedNewU);
            sq.setQtyReceivedUsed(qtyReceivedUsedU);
            sq.setQtyReturnedFromCircNew(qtyReturnedNewU);
            sq.setQtyReturnedFromCircUsed(qtyReturnedUsedU);
            sq.setQtyRagFromStockNew(qtyRagNewU);
            sq.setQtyRagFromStockUsed(qtyRagUsedU);
            sq.setQtyReturnToSupplierNew(qtyToSupplierNewU);
            sq.setQtyReturnToSupplierUsed(qtyToSupplierUsedU);

            pdSQStockQuantity.createInfo(trans, sq);

            // Record for non-unique stock; the with-modifications quantity is forced to zero
            // because it applies to unique stock only.
            sq.setStockUnique(false);
            sq.setQtyOnStock(qtyOnStockNU);
            sq.setQtyUniqueWithModif(0L);
            sq.setQtyNew(qtyNewNU);
            sq.setQtyUsed(qtyUsedNU);
            sq.setQtyNewReserved(qtyNewReservedNU);
            sq.setQtyUsedReserved(qtyUsedReservedNU);
            sq.setQtyOrdered(qtyOrderedNU);
            sq.setQtyAssignedNew(qtyAssignedNewNU);
            sq.setQtyAssignedUsed(qtyAssignedUsedNU);
            sq.setQtySaleNew(qtySaleNewNU);
            sq.setQtySaleUsed(qtySaleUsedNU);
            sq.setQtyReceivedNew(qtyReceivedNewNU);
            sq.setQtyReceivedUsed(qtyReceivedUsedNU);
            sq.setQtyReturnedFromCircNew(qtyReturnedNewNU);
            sq.setQtyReturnedFromCircUsed(qtyReturnedUsedNU);
            sq.setQtyRagFromStockNew(qtyRagNewNU);
            sq.setQtyRagFromStockUsed(qtyRagUsedNU);
            sq.setQtyReturnToSupplierNew(qtyToSupplierNewNU);
            sq.setQtyReturnToSupplierUsed(qtyToSupplierUsedNU);

            pdSQStockQuantity.createInfo(trans, sq);
          }
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
  }

}
