package obvatia.bl.scan;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDEmblemTemplateLine;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDEmblemHistory;
import obvatia.dal.scan.IPDUniqueItemEmblem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Generic collection of scan procedure objects
 * <p/>
 */
public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures {

  protected ABSResourceBundle res;
  protected StockRoomService stockRoomService;

  //for entity 'UniqueItemFlag'
  protected IPDUniqueItemFlag pdUniqueItemFlag;
  //for entity 'Product'
  protected IPDProduct pdProduct;
  //for entity 'ProductListPerCustomer'
  protected IPDProductListPerCustomer pdProductListPerCustomer;
  //for entity 'QualityGrade'
  protected IPDQualityGrade pdQualityGrade;
  //for entity 'EmblemHistory'
  protected IPDEmblemHistory pdEmblemHistory;
  //for entity 'GarmentSalesHistory'
  protected IPDGarmentSalesHistory pdGarmentSalesHistory;
  //for entity 'StockReservationPerGrade'
  protected IPDStockReservationPerGrade pdStockReservationPerGrade;
  //for entity 'StockRoomServicingBU'
  protected IPDStockRoomServicingBU pdStockRoomServicingBU;
  //for entity 'UniqueItemEmblem'
  protected IPDUniqueItemEmblem pdUniqueItemEmblem;
  //for entity 'WorkOrderLineEmblem'
  protected IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
  //for entity 'WorkOrderLine'
  protected IPDWorkOrderLine pdWorkOrderLine;
  //for entity 'StockQuantity'
  protected IPDStockQuantity pdStockQuantity;
  //for entity 'StockTransaction'
  protected IPDStockTransaction pdStockTransaction;

  //for entity 'EmblemTemplate'
  protected IPDEmblemTemplate pdEmblemTemplate;
  //for entity 'EmblemTemplateLine'
  protected IPDEmblemTemplateLine pdEmblemTemplateLine;

  protected Session session;
  protected PlantProcess plantProcess;


  /**
   * Update the emblems (UniqueItemEmblem) for this unique item.
   *
   * @param trans           Transaction
   * @param uniqueItemEmblems List of UniqueItemEmblem-objects
   * @param uniqueItem      UniqueItem: can be null
   * @param product         Product: can be null
   * @param issueHistory    IssueHistory: can be null
   * @param customer        Customer
   * @param distributionPoint DistributionPoint
   * @param wearerEmployment   WearerEmployment
   * @param reasonCode      ReasonCode
   * @param status          Status
   * @param qtyToIssue      quantity to issue
   * @param qtyIssued       quantity issued
   * @param workOrderLineID workOrderLineID
   * @param fromIssueSalesItem fromIssueSalesItem
   * @throws ServerArchipelException
   */
  public void updateUIEmblems(Transaction trans, ArrayList uniqueItemEmblems, UniqueItem uniqueItem, Product product, IssueHistory issueHistory, Customer customer, DistributionPoint distributionPoint, WearerEmployment wearerEmployment, ReasonCode reasonCode, int status, int qtyToIssue, int qtyIssued, long workOrderLineID, boolean fromIssueSalesItem) throws ServerArchipelException {
    // A null list means there is nothing to update, so nothing is written.
    if (uniqueItemEmblems == null)
      return;

    Iterator it;
    EmblemHistory embHistory;
    Flag missingEmblemFlag;

    //get the transaction type ID
    long transactionID = AppServer.getInstance().getTransactionTypeID(workOrderLineID > 0 ? "22" : "23", session.getLocale());
    // An issue from a sales item with a work order line overrides that code with "50".
    if (fromIssueSalesItem && workOrderLineID > 0) {
      transactionID = AppServer.getInstance().getTransactionTypeID("50", session.getLocale());
    }
    missingEmblemFlag = null;
    // The reservation helper uses the plant process's plant when one is set. The two settings
    // below always read the current business unit's plant.
    ReserveProductSizeGradeOnStock reservePSGOnStock = new ReserveProductSizeGradeOnStock(session, plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant());
    UniqueItemEmblem uie;
    boolean storeNonUniquePerLocation = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "STORENONUNIQUEPERLOCATION");
    int settingEmblemsOnSalesNote = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EMBLEMSONSALESNOTE");

    //flag for checking the amount of emblems
    //if all emblems are possessed by the wearer concerning, the Missing emblem flag will be removed
    //if only one is missing, it will remain
    boolean allDone = true;
    for (it = uniqueItemEmblems.iterator(); it.hasNext();) {
      //role through all emblems of the unique item
      uie = (UniqueItemEmblem) it.next();
      embHistory = null;
      if (uniqueItem != null) {
        //link the UI to the emblem
        uie.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        if (uie.getEmblemTemplateLine() != null) {
          pdEmblemTemplateLine.loadInfo(trans, uie.getEmblemTemplateLine());
          if (uie.getEmblemTemplateLine().getPlacement() != null) {
            uie.setPlacement(uie.getEmblemTemplateLine().getPlacement());
          }
        }
      }
      //check if this emblem is passed
      if (uie.getRequestedQty() > uie.getQuantity() + uie.getAttachedBeforeQty()) {
        // allDone is never reset, so once one emblem is short, the flag removal below no longer
        // runs for it or for any later emblem.
        allDone = false;
      }
      //limit the quantity to the quantity per garment of the wearer's emblem template
      long qty = uie.getQuantity();
      // Only non-pool items are capped to the wearer's emblem template. The first template line
      // with the same emblem type supplies the per-garment quantity. qtyDefault stays -1 when no
      // line matches, and then no cap applies. For example, qty 5 with 2 per garment becomes 2.
      if (uniqueItem instanceof UniqueItemNonPool) {
        int qtyDefault = -1;
        ArrayList ar = ((UniqueItemNonPool) uniqueItem).getWearerInventory() != null && ((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate() != null ? ((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate().getAllEmblems() : null;
        // The template is loaded from storage only when its emblem list is missing or empty and
        // the wearer inventory exists.
        if ((ar == null || ar.size() == 0) && ((UniqueItemNonPool) uniqueItem).getWearerInventory() != null) {
          pdEmblemTemplate.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate());
          pdEmblemTemplate.loadDetails(trans, ((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate());
          if (((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate() != null) {
            ar = ((UniqueItemNonPool) uniqueItem).getWearerInventory().getEmblemTemplate().getAllEmblems();
          }
        }
        if (ar != null && ar.size() > 0) {
          for (Iterator ite = ar.iterator(); ite.hasNext();) {
            EmblemTemplateLine e = (EmblemTemplateLine) ite.next();
            if (e.getEmblemType() == uie.getEmblemType()) {
              qtyDefault = e.getQtyPerGarment();
              break;
            }
          }
        }
        if (qty > qtyDefault && qtyDefault > -1) {
          qty = qtyDefault;
        }
      }
      // Emblems without a product are kept as a single record carrying the total quantity. When
      // qty is 0 or less, the loop body never runs and nothing is created or stored.
      if (uie.getProduct() == null) {
        //loop the quantity to store the number of emblems
        for (int i = 0; i < qty; i++) {
          //create or store the emblem for this unique item
          if (uie.getID() == -1) {
            initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
            pdUniqueItemEmblem.create(trans, uie);
          } else {
            //it has an ID: reload
            pdUniqueItemEmblem.loadInfo(trans, uie);
            initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
            // The stored quantity is the count attached before plus the capped quantity. A total
            // of 0 removes the record.
            uie.setQuantity(uie.getAttachedBeforeQty() + qty);
            if (uie.getQuantity() == 0) {
              //quantity is 0: delete this emblem for this unique item
              pdUniqueItemEmblem.remove(trans, uie.getID());
            } else {
              pdUniqueItemEmblem.storeInfo(trans, uie);
            }
          }
        }
      } else {
        // Products with an emblem get one record per piece, each with quantity 1. Resetting the ID
        // to -1 after create makes the next pass create another record instead of overwriting the
        // one just made. For example, qty 3 gives three records of quantity 1.
        for (int i = 0; i < qty; i++) {
          //create or store the emblem for this unique item
          uie.setQuantity(1);
          if (uie.getID() == -1) {
            initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
            pdUniqueItemEmblem.create(trans, uie);
            uie.setID(-1);
          } else {
            initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
            pdUniqueItemEmblem.storeInfo(trans, uie);
          }
        }
      }
      // Restores the full, possibly capped, quantity after the product loop left it at 1. The
      // stock decrease, history and sales record below all read this value.
      uie.setQuantity(qty);
      // An emblem with neither a return stock room nor a location cannot come from stock, so the
      // stock decrease is skipped.
      if (uie.getReturnStockRoom() == null && uie.getStockRoomLocation() == null) {
        uie.setFromStock(false);
      }
      //if product is recoding the passive stock, then update the stock
      if (uie.getProduct() != null && uie.getProduct().isRecordPassiveStock() && uie.isFromStock()) {
        ArrayList stockRooms = new ArrayList();
        // Per-location storage with a return stock room limits the search to that room. Otherwise
        // every stock room servicing the current business unit for emblems is tried, in the order
        // returned.
        if (storeNonUniquePerLocation && uie.getReturnStockRoom() != null) {
          stockRooms.add(uie.getReturnStockRoom());
        } else {
          stockRooms = pdStockRoomServicingBU.loadAllForEmblems(trans, session.getCurrentBusinessUnit().getID());
        }
        //it should be the highest quality grade: priority 1
        SelectionCriteria sc = new SelectionCriteria();
        // Stock is always taken from the priority 1 quality grade, using the first one found. If
        // none exists, the method throws before this emblem's stock is touched.
        sc.addCondition("priority", 1, Long.valueOf(1L), 9);
        ArrayList qualityGrades = pdQualityGrade.getCollection(trans, sc);
        long qualityGradeID = -1;
        if (qualityGrades != null && qualityGrades.size() > 0) {
          qualityGradeID = ((QualityGrade) qualityGrades.get(0)).getID();
        } else {
          throw new ServerArchipelException("No quality grade with priority 1 !!!");
        }

        if (stockRooms == null || stockRooms.size() <= 0) {
          //no stock room to take the emblems from
          String msg = res.getString("msgIssueNoEmblems") + " " + uie.getProduct().getCode() + " " + res.getString("msgIssueInStock");
          throw new ServerArchipelException(msg);
        }
        //now decrease the quantity individually to keep track of which stock rooms are used
        long rest = uie.getQuantity();
        long stockTransactionID;
        StockReservationPerGrade srg;
        StockRoom stockRoom;
        StockRoomLocation srl;
        long qtyNonUnique;
        // The header never advances the iterator; each pass takes one stock room until rest
        // reaches 0. For example, rest 5 with room A holding 3 and room B holding 4 takes 3 from
        // A, leaving 0, and 2 from B, leaving 2. Running out of rooms with rest still above 0
        // throws.
        for (Iterator itSR = stockRooms.iterator(); rest > 0;) {
          //check if there are still stockrooms left
          if (itSR.hasNext()) {
            stockRoom = (StockRoom) itSR.next();
            //get the reservation for this stockroom + product + sizedef combination
            srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, stockRoom.getID(), uie.getProduct().getID(), uie.getSizeDefinition().getID(), false, -1, qualityGradeID);
            // Without a stock room location, the reservation's non-unique quantity is what is
            // available.
            qtyNonUnique = srg.getQtyNonUnique();
            if (srg != null && storeNonUniquePerLocation) {
              StockQuantity sq = new StockQuantity();
              sq.setStockReservationPerGrade(srg);
              // With per-location storage and a location set, the location's stock quantity
              // replaces the reservation's quantity as the available amount.
              if (uie.getStockRoomLocation() != null) {
                sq.setStockRoomLocation(uie.getStockRoomLocation());
                pdStockQuantity.loadInfo(trans, sq);
                qtyNonUnique = sq.getQtyNonUnique();
              }
            }

            //the quantity is not unique: decrease the quantity
            //check the new quantity
            stockTransactionID = -1;
            // When more is needed than this room holds, the room is emptied and the shortfall
            // carries to the next room. The stock transaction records the taken amount as a
            // negative quantity.
            if (rest > qtyNonUnique) {
              //the complete qtyOnStock can be decreased
              embHistory = createEmblemHistory(trans, uniqueItem, customer, distributionPoint, wearerEmployment, uie, product, !fromIssueSalesItem ? issueHistory : null, status, qtyNonUnique, stockRoom, reasonCode);
              rest -= qtyNonUnique;
              //update the latest quantity
              if (!storeNonUniquePerLocation) {
                pdStockReservationPerGrade.updateQtyNONUnique(trans, srg.getID(), 0);
              } else {
                srl = uie.getStockRoomLocation();
                pdStockQuantity.existsStockQuantityPerLocation(trans, srl.getID(), srg.getID());
                pdStockQuantity.updateQtyNONUniqueSQ(trans, srg.getID(), 0, srl.getID(), false);
              }
              stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), reasonCode.getID(), -1 * qtyNonUnique, false, transactionID);
              if (workOrderLineID > 0) {
                stockRoomService.createOrStoreWorkOrderStockTransaction(trans, stockTransactionID, workOrderLineID, -1 * qtyNonUnique);
              }
            } else {
              //the remaining quantity can be taken from this stockroom
              embHistory = createEmblemHistory(trans, uniqueItem, customer, distributionPoint, wearerEmployment, uie, product, !fromIssueSalesItem ? issueHistory : null, status, rest, stockRoom, reasonCode);
              //update the latest quantity
              if (!storeNonUniquePerLocation) {
                // The new stock is the available quantity minus rest. For example, 4 available and
                // rest 2 stores 2.
                pdStockReservationPerGrade.updateQtyNONUnique(trans, srg.getID(), (int) (qtyNonUnique - rest));
              } else {
                srl = uie.getStockRoomLocation();
                pdStockQuantity.existsStockQuantityPerLocation(trans, srl.getID(), srg.getID());
                pdStockQuantity.updateQtyNONUniqueSQ(trans, srg.getID(), (int) (qtyNonUnique - rest), srl.getID(), false);
              }
              // One time value feeds both the Date and the Timestamp, so the two always match.
              long time = System.currentTimeMillis();
              stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), reasonCode.getID(), -rest, false, transactionID, false, new Date(time), new Timestamp(time), storeNonUniquePerLocation ? uie.getStockRoomLocation().getID(): -1L, -1L);
              if (workOrderLineID > 0) {
                stockRoomService.createOrStoreWorkOrderStockTransaction(trans, stockTransactionID, workOrderLineID, -rest);
              }
              rest = 0;
            }
            //link the stocktransaction to the emblemhistory
            pdStockTransaction.updateStockTransaction(trans, stockTransactionID, workOrderLineID > 0 ? ABSUtil.toLong("100122", -1L) : transactionID, srg.getID(), workOrderLineID > 0 ? pdWorkOrderLine.getParentWONumber(trans, workOrderLineID) : -999L, 3);

          } else {
            //no stockroom left: fail if a quantity remains
            if (rest > 0) {
              String msg = res.getString("msgIssueNoEmblems") + " " + uie.getProduct().getCode() + " " + res.getString("msgIssueInStock");
              throw new ServerArchipelException(msg);
            }
          }
        }
      } else {
        // An emblem not taken from stock gets one history entry for its full quantity, with no
        // stock room.
        embHistory = createEmblemHistory(trans, uniqueItem, customer, distributionPoint, wearerEmployment, uie, product, !fromIssueSalesItem ? issueHistory : null, status, uie.getQuantity(), null, reasonCode);
      }

      //if the emblem is linked to a work order line emblem, update its reservation and issued quantity
      if (uie.getWOEmblemLineID() != -999L) {
        WorkOrderLineEmblem wole = new WorkOrderLineEmblem(uie.getWOEmblemLineID());
        pdWorkOrderLineEmblem.loadInfo(trans, wole);
        // The remaining quantity is computed before the issued count is raised below.
        int qtyToIssueEmbl = wole.getQtyRequested() - wole.getQtyIssued();
        // The reservation is lowered only for products that record passive stock. The issued count
        // rises for every linked emblem.
        if (uie.getProduct() != null && uie.getProduct().isRecordPassiveStock()) {
          reservePSGOnStock.decreaseWorkOrderLineEmblemReservation(trans, uie.getWOEmblemLineID(), qtyToIssueEmbl, qtyIssued);
        }
        //add the issued quantity
        wole.setQtyIssued(wole.getQtyIssued() + (int) uie.getQuantity());
        //store the wole
        pdWorkOrderLineEmblem.storeInfo(trans, wole);
      }
      // A sales record is written only when the setting is 1 and an issue history is given.
      if (settingEmblemsOnSalesNote == 1 && issueHistory != null) {
        WorkOrderLineEmblem wole = null;
        Product workorderLineEmblemProd = null;
        SizeDefinition workorderLineEmblemSizeDef = null;
        if (uie.getWOEmblemLineID() != -999L) {
          wole = new WorkOrderLineEmblem(uie.getWOEmblemLineID());
          pdWorkOrderLineEmblem.loadInfo(trans, wole);
          workorderLineEmblemProd = wole.getProduct();
          workorderLineEmblemSizeDef = wole.getSizeDefinition();
        }
        // The same date drives the automatic sales check and the year, week and day fields.
        Date today = new Date(System.currentTimeMillis());
        boolean isAutomaticSales = pdProductListPerCustomer.isAutomaticSales(trans, customer.getID(), issueHistory.getProduct().getID(), issueHistory.getSizeDefinition().getID(), today);
        int origin = 0;
        // Without a loaded work order line, origin stays 0, so case A cannot apply.
        if (wole != null && wole.getWorkOrderLine() != null) {
          //null pointer security
          origin = pdWorkOrderLine.getParentOrigin(trans, wole.getWorkOrderLine().getID());
        }
        // A sales record needs a product source, either the work order line emblem's product and
        // size or the template line's product, plus one of the three triggers.
        if ((workorderLineEmblemProd != null && workorderLineEmblemSizeDef != null
                || uie.getEmblemTemplateLine().getProduct() != null)
                && (
                // case A : the parent work order has origin 6
                origin == 6
                // case B : the reason code has inventory trigger 9
                        || (reasonCode.getInventoryTrigger() == 9)
                // case C : automatic sales on the customer - product - sizedef combination
                        || isAutomaticSales
        )) {
          //the sales type emblem
          GarmentSalesHistory gsh = new GarmentSalesHistory();
          gsh.setProcessBusinessUnit(session.getCurrentBusinessUnit());
          gsh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, customer.getID(), issueHistory.getProduct().getID()));
          gsh.setCustomer(issueHistory.getCustomer());
          // The department and distribution point come from the issue history, or else from the
          // wearer employment's distribution point.
          if (issueHistory.getDistributionPoint() != null) {
            gsh.setDepartment(issueHistory.getDistributionPoint().getDepartment());
          } else {
            gsh.setDepartment(issueHistory.getWearerEmployment().getDistributionPoint().getDepartment());
          }
          if (issueHistory.getDistributionPoint() != null) {
            gsh.setDistributionPoint(issueHistory.getDistributionPoint());
          } else {
            gsh.setDistributionPoint(issueHistory.getWearerEmployment().getDistributionPoint());
          }
          gsh.setWearerEmployment(issueHistory.getWearerEmployment());
          //use the emblem product on the sales note:
          //case a) work order line emblem: use its product
          //case b) otherwise: use the emblemtemplateline product
          if (workorderLineEmblemProd != null) {
            gsh.setProduct(workorderLineEmblemProd);
          } else {
            gsh.setProduct(uie.getEmblemTemplateLine().getProduct());
          }
          if (workorderLineEmblemSizeDef != null) {
            gsh.setSizeDefinition(workorderLineEmblemSizeDef);
          } else {
            gsh.setSizeDefinition(uie.getEmblemTemplateLine().getSizeDefinition());
          }
          gsh.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(trans, true, false));
          gsh.setUniqueItem(uniqueItem);
          gsh.setInvoiceHeader(null);
          gsh.setSalesdate(new Timestamp(System.currentTimeMillis()));
          gsh.setCustomerRelated(false);
          gsh.setResValPercentage(0);
          // origin is 6 only when wole was loaded, so wole is set here.
          if (origin == 6) {
            //case a
            gsh.setSalesPrice(wole.getSalesPrice());
            gsh.setStatus(1);
          } else {
            //case b
            gsh.setSalesPrice(0);
            //check the charge emblem flag - if flag is positive use the trigger status (issuehistory)
            gsh.setStatus(reasonCode.isChargeEmblem() ? issueHistory.getIssueStatus() : 1);
          }
          gsh.setYear(ABSUtil.getYearNumber(today));
          gsh.setWeek(ABSUtil.getWeekNumber(today));
          gsh.setDay(ABSUtil.getABSDayOfWeek(today));
          gsh.setCurrency(customer.getCurrency());
          //qty is the uie.getQuantity()
          int quantity = (int) uie.getQuantity();
          gsh.setQuantity(quantity);
          if (uniqueItem != null) {
            gsh.setPrimaryID(uniqueItem.getPrimaryID());
          }
          // The amount is the quantity times the price, rounded to the currency's invoice
          // decimals. For example, 3 × 1.25 gives 3.75 with 2 decimals.
          if (wole != null && wole.getSalesPrice() != 0) {
            //round off to the currency decimals
            gsh.setAmount(ABSUtil.round(quantity * wole.getSalesPrice(), customer.getCurrency().getInvoiceAmountDecimals()));
          } else {
            gsh.setAmount(0);
          }
          gsh.setStockRoom(uie.getReturnStockRoom());
          gsh.setReasonCode(reasonCode);
          if (wole != null && wole.getWorkOrderLine() != null) {
            gsh.setDiscountPercentage(wole.getWorkOrderLine().getDiscount());
          }
          gsh.setWorkOrderLineEmblem(wole);
          pdGarmentSalesHistory.create(trans, gsh);
          // The history entry is stored again so that it links to the new sales record.
          embHistory.setGarmentSalesHistory(gsh);
          pdEmblemHistory.store(trans, embHistory);
        }
      }
      //if all emblems are back and the uniqueItem is not null, then remove the flag
      if (allDone && uniqueItem != null) {
        missingEmblemFlag = null;
        // A failed flag lookup is handled here and leaves the flag null, so removal is skipped
        // instead of aborting the issue. The plant ID is -1 when no plant is known.
        try {
          //auto flag 11: missing emblem
          missingEmblemFlag = AppServer.getInstance().getAutoFlag(trans, 11, (session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null ? session.getCurrentBusinessUnit().getPlant().getID() : -1L));
        } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
        }
        if (missingEmblemFlag != null) {
          //check quickly whether the unique item has this flag
          UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(trans, uniqueItem.getID(), missingEmblemFlag.getID());
          // The flag is removed only if the item actually carries it.
          if (uif != null) {
            pdUniqueItemFlag.remove(trans, uniqueItem.getID(), uif.getID());
          }
        }
      }
    }
  }



}
