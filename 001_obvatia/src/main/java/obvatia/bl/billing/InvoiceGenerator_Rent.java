/*
 * Builds rent invoice lines for an invoice header from several sources: weekly status-quo
 * circulation counts, loan delivery variations, outstanding loan quantities per distribution
 * point, residential client rent adjustments and fixed-wearer counts. The line-building methods
 * share one path. They collect quantities into cost center report lines (per year and week or
 * date) and cost center invoice lines (totals per cost center), often in a Hashtable keyed by
 * price or budget code. Inherited helpers then turn these into a billed quantity and an unrounded
 * amount, and createProductInvoiceLine receives the result along with the lists. A price of -999.0
 * marks that no price was found, and the amount step is skipped then. Some calls change shared
 * state: matched status-quo entries and already-billed entries are removed from the caller's
 * lists, and the fixed-wearer path overwrites the product line's current rent price.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Adds rent-specific line builders to InvoiceGenerator_1; fields used here without a declaration,
 * such as pdPrices, invoiceLineTypes, previousIH, hasBDE and isNETPRICEONINVOICE, are inherited.
 */
public class InvoiceGenerator_Rent extends InvoiceGenerator_1
{
  public InvoiceGenerator_Rent(Session session) throws ServerArchipelException
  {
    super(session);
  }
    
  /**
   * Turns the status-quo entries in sqLines that belong to plpc into rent lines: chargeable
   * quantity grouped by price, plus at most one zero-priced line for rent-stop quantities. Matched
   * entries are removed from sqLines, so a later call on the same list for another product line no
   * longer sees them. Entries of alreadyBilledQtyPerWeek used to offset a cost center are removed
   * from that list too.
   */
  protected void createRENTInvoiceLinesFromSQMaxItem(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
                                                     Date startDate, ProductListPerCustomer plpc, ArrayList sqLines, Hashtable allActiveRENTPricesPerDate, ArrayList alreadyBilledQtyPerWeek) throws ServerArchipelException
  {
    // Type-2 discount of the product line; used for every price group below unless net-price mode
    // folds it into the price.
    double discount = plpc.getCurrentDiscountValue(2);
    // Maps a Double price to its list of per-week cost center report lines; each key later becomes
    // its own invoice line, and the invoice table uses the same keys with per-cost-center totals.
    Hashtable costCenterReportLinesPerPrice = new Hashtable();
    Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
    // Rent-stop quantities are kept apart from the priced groups and end up on one line at price
    // 0.
    ArrayList costCenterReportLinesFreeOfCharge = new ArrayList();
    ArrayList costCenterInvoiceLinesFreeOfCharge = new ArrayList();
    Hashtable invoicelineActivitiesFreeOfChargePerProcBU = new Hashtable();
    // Week window for the entries; startYear and startWeek stay 0 on the frequency-0 path, where
    // no window filter runs.
    int maxYear = 0;
    int maxWeek = 0;
    int startYear = 0;
    int startWeek = 0;

    // Frequency ID 0 without directInvoiceAllServices takes only the week of the invoice date as
    // maxYear/maxWeek; that week is also the one reduced by already-billed quantities further
    // down.
    if ((invoiceHeader.getInvoiceFrequency().getID() == 0L) && !directInvoiceAllServices)
    {
      maxYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
      maxWeek = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());
      showDebugMessage(proxyPL, logProcessing, 3, "process SQMaxItemInCirculation: for year/week="+maxYear+"/"+maxWeek );
    }
    else
    {
      // Any other case builds a window from the week of the start date up to a last week derived
      // from the end date.
      startYear = ABSUtil.getYearNumberOfWeek(startDate);
      startWeek = ABSUtil.getWeekNumber(startDate);
      showDebugMessage(proxyPL, logProcessing, 3, "process SQMaxItemInCirculation: start date="+startDate+", start year="+startYear+", start week="+startWeek );
      Date lastDateFromWeekBeforeEndDate = null;
      // With hasBDE, no next period start and billing type 0 or 1, a week counts once Thursday is
      // reached: the end week is included when the end date is Thursday or later, and the start
      // week is skipped when the previous invoice ended on Thursday or later in that same week.
      // Example: the previous invoice ended Friday of week 14 and this one starts in week 14, so
      // startWeek becomes 15.
      if (hasBDE && (invoiceHeader.getNextPeriodStartDate() == null ) &&
          ((plpc.getInventoryBillingType() == 1) || (plpc.getInventoryBillingType() == 0)))
      {
        if ( (previousIH != null) && (previousIH.getEndDate() != null)
             && (ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(Calendar.THURSDAY))
             && ( ABSUtil.getWeekNumber(startDate) == ABSUtil.getWeekNumber(previousIH.getEndDate())))
          startWeek++;

        if (ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(Calendar.THURSDAY))
          lastDateFromWeekBeforeEndDate = invoiceHeader.getEndDate();
        else
          lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
      }
      else
      {
        // Otherwise the window ends at the last end of week before the invoice end date, so a
        // partial final week is left out.
        lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
      }

      maxYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
      maxWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
    }

    // An explicit iterator is used because matched entries are removed through it.remove().
    Iterator it = sqLines.iterator();
    while (it.hasNext())
    {
      SQMaxItemInCirculation sqMaxItemInCirculation = (SQMaxItemInCirculation)it.next();
      boolean dateOk = true;
      // The date filter runs only off the frequency-0 path; on that path dateOk stays true for
      // every entry.
      if ((invoiceHeader.getInvoiceFrequency().getID() != 0L) || directInvoiceAllServices)
      {
        // For frequency 115 and monthly-price frequencies only the entry of the window's last week
        // (maxYear/maxWeek) is billed, so one weekly count stands for the period.
        if ((invoiceHeader.getInvoiceFrequency().getID() == 115L) ||
            (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) )
        {
          dateOk = ((maxYear == sqMaxItemInCirculation.getStatusQuoHeader().getYear()) && (maxWeek == sqMaxItemInCirculation.getStatusQuoHeader().getWeek()));
        }
        else
        {
          // Other frequencies accept weeks from the start week on, comparing the year first: with
          // start year Y and week 14, weeks 14 and later of Y pass, and any week of a later year
          // passes.
          dateOk = ( startYear < sqMaxItemInCirculation.getStatusQuoHeader().getYear())
                  || ((startYear == sqMaxItemInCirculation.getStatusQuoHeader().getYear()) && ( startWeek <= sqMaxItemInCirculation.getStatusQuoHeader().getWeek()));

          // The entry's week is further checked against the product line's active and inactive
          // dates, converted to year and week.
          int startYearPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateActive());
          int startWeekPLPC = ABSUtil.getWeekNumber(plpc.getDateActive());
          int endYearPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateInactive());
          int endWeekPLPC = ABSUtil.getWeekNumber(plpc.getDateInactive());

          dateOk = dateOk && (((startYearPLPC <= sqMaxItemInCirculation.getStatusQuoHeader().getYear()) && (startWeekPLPC <= sqMaxItemInCirculation.getStatusQuoHeader().getWeek()))
                                 || (startYearPLPC < sqMaxItemInCirculation.getStatusQuoHeader().getYear()));

          int startYearNewPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateUtilCorrection());
          int startWeekNewPLPC = ABSUtil.getWeekNumber(plpc.getDateUtilCorrection());
          // When the correction date falls in the same year and week in which the product line
          // becomes inactive, that end week is excluded by the strict comparison; otherwise the
          // end week itself is included.
          if ((plpc.getDateUtilCorrection() != null) && ( startYearNewPLPC == endYearPLPC) && (endWeekPLPC == startWeekNewPLPC))
          {
            dateOk = dateOk && (((endYearPLPC >= sqMaxItemInCirculation.getStatusQuoHeader().getYear()) && (endWeekPLPC > sqMaxItemInCirculation.getStatusQuoHeader().getWeek()))
                                   || (endYearPLPC > sqMaxItemInCirculation.getStatusQuoHeader().getYear()));
          }
          else
          {
            dateOk = dateOk && (((endYearPLPC >= sqMaxItemInCirculation.getStatusQuoHeader().getYear()) && (endWeekPLPC >= sqMaxItemInCirculation.getStatusQuoHeader().getWeek()))
                                   || (endYearPLPC > sqMaxItemInCirculation.getStatusQuoHeader().getYear()));
          }
        }
      }
      // An entry belongs to this product line when the product and finishing method IDs match and
      // the size matches or the line's size code is the wildcard "*".
      if (dateOk && (plpc.getProduct().getID() == sqMaxItemInCirculation.getProduct().getID())
                 && ((plpc.getSizeDefinition().getID() == sqMaxItemInCirculation.getSizeDefinition().getID()) ||(plpc.getSizeDefinition().getCode().equals("*")))
                 && (plpc.getFinishingMethod().getID() == sqMaxItemInCirculation.getFinishingMethod().getID()))
      {
        double price = 0;
        // Periodic invoices price each week at its own status-quo date, so a price change inside
        // the period splits the weeks over two price groups; frequency 0 or direct invoicing
        // prices all weeks at the invoice date.
        if ( (invoiceHeader.getInvoiceFrequency().getID() != 0L) && !directInvoiceAllServices)
          price = getPriceAtWeekend(sqMaxItemInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate);
        else
          price = getPriceAtWeekend(invoiceHeader.getInvoiceDate(), allActiveRENTPricesPerDate);

        showDebugMessage( proxyPL,
                          logProcessing,
                          4,
                          "QTYRENTED+QTYPLUSADJUST="+(sqMaxItemInCirculation.getQtyRentedPerPiece() + sqMaxItemInCirculation.getQtyPlusAdjust())+
                          ", QtyRentStop+QtyPlusAdjustRentStop="+(sqMaxItemInCirculation.getQtyRentStop() + sqMaxItemInCirculation.getQtyPlusAdjustRentStop())+
                          ", CostCenterID = "+sqMaxItemInCirculation.getCostCenter().getID()+", YEAR="+sqMaxItemInCirculation.getStatusQuoHeader().getYear()+
                          ", WEEK="+sqMaxItemInCirculation.getStatusQuoHeader().getWeek()+
                          ", price="+price);

        // Example: rented 10, plus-adjust 2, min-adjust 1, rent stop 3, plus-adjust rent stop 1
        // gives 10+2-1-3-1 = 7 to invoice and 3+1 = 4 free of charge.
        double qtyToInvoice = sqMaxItemInCirculation.getQtyRentedPerPiece()
                              + sqMaxItemInCirculation.getQtyPlusAdjust()
                              - sqMaxItemInCirculation.getQtyMinAdjust()
                              - sqMaxItemInCirculation.getQtyRentStop()
                              - sqMaxItemInCirculation.getQtyPlusAdjustRentStop();
        long qtyFreeOfCharge = sqMaxItemInCirculation.getQtyRentStop()
                               + sqMaxItemInCirculation.getQtyPlusAdjustRentStop();

        // Zero or negative chargeable quantities add nothing, yet the entry is still removed
        // below.
        if (qtyToInvoice > 0)
        {
          // Report lines keep year and week, which the already-billed step needs to find the
          // window's last week; invoice lines only total per cost center.
          insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, sqMaxItemInCirculation.getCostCenter(),
                                           sqMaxItemInCirculation.getStatusQuoHeader().getYear(),
                                           sqMaxItemInCirculation.getStatusQuoHeader().getWeek(),
                                           qtyToInvoice, price);

          insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, sqMaxItemInCirculation.getCostCenter(), qtyToInvoice, price);
        }
        if ( (qtyFreeOfCharge > 0) && (costCenterReportLinesFreeOfCharge != null) )
        {
          insertOrUpdateCostCenterReport(costCenterReportLinesFreeOfCharge, sqMaxItemInCirculation.getCostCenter(),
                                         sqMaxItemInCirculation.getStatusQuoHeader().getYear(),
                                         sqMaxItemInCirculation.getStatusQuoHeader().getWeek(),
                                         qtyFreeOfCharge);
          insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesFreeOfCharge, sqMaxItemInCirculation.getCostCenter(), qtyFreeOfCharge);
          // When the product line has a processing BU, free quantities are also recorded per BU
          // with zero price and amount.
          if (plpc.getProcessingBU() != null)
          {
            insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesFreeOfChargePerProcBU,
                                                            plpc.getProcessingBU(),
                                                            sqMaxItemInCirculation.getStatusQuoHeader().getYear(),
                                                            sqMaxItemInCirculation.getStatusQuoHeader().getWeek(),
                                                            qtyFreeOfCharge, 0.0, 0.0,
                                                            sqMaxItemInCirculation.getCostCenter());
          }
        }
        // Every matched entry is removed, including ones with no chargeable and no free quantity.
        it.remove();
      }
    }

    // One invoice line per distinct price key.
    if ((costCenterReportLinesPerPrice != null) && (costCenterReportLinesPerPrice.size() != 0) )
    {
      Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
      while (itCostCenterReportLinesPerPrice.hasNext())
      {
        // Keys are the Double prices under which insertOrUpdateCostCenterReportHT filed the lines;
        // the invoice table is read with the same key.
        Double dPrice = (Double)itCostCenterReportLinesPerPrice.next();
        ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(dPrice);
        ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(dPrice);

        double price = dPrice.doubleValue();
        double discount1 = discount;
        // In net-price mode the discount is folded into the price and reset to 0 so it is not
        // applied twice; the -999.0 marker is left as it is.
        if (isNETPRICEONINVOICE && (price != -999.0))
        {
          price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
          discount1 = 0;
        }

        // Quantities already invoiced are subtracted per cost center, and only from report lines
        // of the window's last week, before pricing.
        if (alreadyBilledQtyPerWeek != null)
        {
          Iterator itCCIL = costCenterInvoiceLines.iterator();
          while (itCCIL.hasNext())
          {
            CostCenterInvoiceLine costCenterInvoiceLine = (CostCenterInvoiceLine)itCCIL.next();
            double alreadyBilledQty = 0;
            boolean oneQtyFound = false;
            // Stops at the first already-billed line matching product, size (or wildcard) and
            // finishing method whose first cost center invoice line has this cost center; removing
            // it means it offsets only one cost center line in one price group.
            Iterator itX = alreadyBilledQtyPerWeek.iterator();
            while (!oneQtyFound && itX.hasNext())
            {
              InvoiceLineProduct ilp = (InvoiceLineProduct)itX.next();
              CostCenterInvoiceLine ccil = (CostCenterInvoiceLine)ilp.getAllCostCenterInvoiceLines().get(0);
              if (plpc.getProduct().equals(ilp.getProduct())
                  && (plpc.getSizeDefinition().equals(ilp.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*") )
                  && (plpc.getFinishingMethod().equals(ilp.getFinishingMethod()))
                  && (ccil.getCostCenter().equals(costCenterInvoiceLine.getCostCenter())))
              {
                alreadyBilledQty = ccil.getQuantity();
                itX.remove();
                oneQtyFound = true;
              }
            }
            if (alreadyBilledQty > 0)
            {
              showDebugMessage( proxyPL, logProcessing, 4, "Already invoiced QTY/CostCenter="+alreadyBilledQty+" /  "+costCenterInvoiceLine.getCostCenter().getID());
              Iterator itCRIL = costCenterReportLines.iterator();
              while (itCRIL.hasNext())
              {
                CostCenterReport costReportInfo = (CostCenterReport)itCRIL.next();
                if (costReportInfo.getCostCenter().equals(costCenterInvoiceLine.getCostCenter())
                    && (costReportInfo.getYear() == maxYear)
                    && (costReportInfo.getWeek() == maxWeek))
                {
                  // Subtracts at most what the report line holds, from both the report and the
                  // invoice line. Example: report 7 with 5 already billed removes 5 and leaves 2;
                  // with 9 already billed only 7 is removed.
                  double qtyToSubtract = Math.min(costReportInfo.getQuantity(), alreadyBilledQty);
                  costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToSubtract);
                  costCenterInvoiceLine.setQuantity(costCenterInvoiceLine.getQuantity()-qtyToSubtract);
                }
              }
            }
          }
        }

        // The returned total becomes the invoice line's quantity; the amount is computed
        // separately below, and only when a price exists.
        double quantity = processCostCenterReport(costCenterReportLines,
                                                  price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
                                                  plpc.getFinishingMethod().getPriceFactor(),
                                                  invoiceHeader,
                                                  1);
        double notRoundedAmount = 0;
        // With the -999.0 marker no amount is computed and notRoundedAmount stays 0.
        if (price != -999.0)
        {
          notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines,
                                                                          price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
                                                                          plpc.getFinishingMethod().getPriceFactor(),
                                                                          invoiceHeader,
                                                                          1);
        }

        // A price group offset down to zero by already-billed quantities yields no invoice line.
        if (quantity > 0)
        {
          InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
                                                                                    invoiceHeader,
                                                                                    plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
                                                                                    plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                                                    price, discount1, quantity,
                                                                                    0, 0, notRoundedAmount, session.getCurrentBusinessUnit().getID(),
                                                                                    0, "", plpc);
          invLine.setAllCostCenterReportLines(costCenterReportLines);
          invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        }
      }
    }
    // All rent-stop quantities of this product line go onto one line with price and discount 0 and
    // subtype 45, booked on the rent BU, or -1 when the product line has none.
    if ((costCenterReportLinesFreeOfCharge != null) && (costCenterReportLinesFreeOfCharge.size() != 0) )
    {
      double quantity = processCostCenterReport(costCenterReportLinesFreeOfCharge,
                                                0, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
                                                plpc.getFinishingMethod().getPriceFactor(),
                                                invoiceHeader,
                                                1);
      // Unlike the priced groups, these invoice lines are passed the currency's invoice decimals
      // without the extra 2.
      processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesFreeOfCharge,
                                                   0, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
                                                   plpc.getFinishingMethod().getPriceFactor(),
                                                   invoiceHeader,
                                                   1);


      InvoiceLineType invLineType = invoiceLineTypes[1];
      ArrayList<InvoiceLineSubType> invLineSubTypes = new ArrayList<InvoiceLineSubType>();
      InvoiceLineSubType invLineSubType = new InvoiceLineSubType();
      invLineSubType.setSubtype(45L);
      invLineSubTypes.add(invLineSubType);
      invLineType.setSubType(invLineSubTypes);

      InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invLineType,
                                                                                invoiceHeader,
                                                                                plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
                                                                                plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                                                0, 0, quantity,
                                                                                0, 0, (plpc.getRentBusinessUnit()!=null)?plpc.getRentBusinessUnit().getID():-1, 0, null, plpc);
      invLine.setInvoiceLineSubType(45L);
      invLine.setWearerEmployment(null);
      invLine.setInventoryQty(0);
      invLine.setAllCostCenterReportLines(new ArrayList(costCenterReportLinesFreeOfCharge));
      invLine.setAllCostCenterInvoiceLines(new ArrayList(costCenterInvoiceLinesFreeOfCharge));
    }
    // The collections are cleared; the free-of-charge line keeps copies of its lists, and the
    // per-price lists were handed to lines as values and are not cleared here.
    costCenterReportLinesPerPrice.clear();
    costCenterInvoiceLinesPerPrice.clear();
    costCenterReportLinesFreeOfCharge.clear();
    costCenterInvoiceLinesFreeOfCharge.clear();

    costCenterReportLinesPerPrice = null;
    costCenterInvoiceLinesPerPrice = null;
    costCenterInvoiceLinesFreeOfCharge = null;
    costCenterReportLinesFreeOfCharge = null;
  }

  /**
   * Bills new loans from delivery variations: consecutive entries with the same reference,
   * delivery date and end date merge into one line of subtype 41, priced with the type-104 price
   * or the -999.0 marker. Only adjacent entries merge, so the list must be ordered by these keys;
   * equal keys split by another key give separate lines.
   */
  protected void createRentNewLoanInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
                                               ArrayList deliveryVariations) throws ServerArchipelException
  {
    showDebugMessage(proxyPL, logProcessing, 3, "Create New Loan Invoice Lines");
    double price = -999.0;
    if (plpc.getCurrentPrice(104) != null)
      price = plpc.getCurrentPrice(104).getPrice();

    Iterator it = deliveryVariations.iterator();
    String prevReference = null;
    Date prevDeliveryDate = null;
    Date prevEndDate = null;
    ArrayList costCenterReportLines = new ArrayList();
    ArrayList costCenterInvoiceLines = new ArrayList();
    while(it.hasNext())
    {
      DeliveryVariations dv = (DeliveryVariations)it.next();
      // a new invoice line starts whenever reference, delivery date or end date changes
      if ( (prevEndDate != null) && (prevDeliveryDate != null)
           &&
           ( ((prevReference == null) && (dv.getReference() != null)) ||
             ((prevReference != null) && (dv.getReference() == null)) ||
             ((prevReference != null) && (dv.getReference() != null) && !dv.getReference().equals(prevReference)) ||
             (ABSUtil.compareSQLDates(dv.getDeliveryDate(),prevDeliveryDate)!=0) ||
             (ABSUtil.compareSQLDates(dv.getEndDate(),prevEndDate)!=0) ) )
      {
        // Closes the group collected so far, using the previous entry's reference and dates,
        // before the current entry opens a new group.
        double billQuantity = processCostCenterReport(costCenterReportLines,
                                                      price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
                                                      plpc.getFinishingMethod().getPriceFactor());
        double notRoundedAmount = 0;
        if (price != -999.0)
          notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines,
                                                      price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
                                                      plpc.getFinishingMethod().getPriceFactor());
        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
                                                                                  invoiceHeader,
                                                                                  plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
                                                                                  plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                                                  price, 0, billQuantity,
                                                                                  0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
        invLine.setInvoiceLineSubType(41L);
        invLine.setStartdate(prevDeliveryDate);
        invLine.setEnddate(prevEndDate);
        // The remark is the reference, or "Loan" followed by the delivery date when the group has
        // none.
        invLine.setRemark((prevReference!=null)?prevReference:"Loan"+prevDeliveryDate);
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

        // Fresh lists are needed because the old ones now belong to the created line.
        costCenterReportLines = new ArrayList();
        costCenterInvoiceLines = new ArrayList();
      }
      // Amounts are summed per cost center of the entry's distribution point, with report lines
      // keyed by delivery date.
      insertOrUpdateCostCenterReport(costCenterReportLines, dv.getDistributionPoint().getCostCenter(), dv.getDeliveryDate(), dv.getAmount());
      insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, dv.getDistributionPoint().getCostCenter(), dv.getAmount());
      showDebugMessage(proxyPL, logProcessing, 5, "DeliveryVariationID="+dv.getID()+", Amount="+dv.getAmount()+", date="+dv.getDeliveryDate()+", costCenterID="+dv.getDistributionPoint().getCostCenter().getID());
      // Remembered for the change test and for closing the group on the next iteration or after
      // the loop.
      prevReference = dv.getReference();
      prevDeliveryDate = dv.getDeliveryDate();
      prevEndDate = dv.getEndDate();
    }
    // The last group is closed here without any test, so a line is created even for an empty list;
    // its dates and reference then stay null.
    double billQuantity = processCostCenterReport(costCenterReportLines,
                                                  price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
                                                  plpc.getFinishingMethod().getPriceFactor(),
                                                  invoiceHeader,
                                                  1);
    double notRoundedAmount = 0;
    if (price != -999.0)
      notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines,
                                                  price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
                                                  plpc.getFinishingMethod().getPriceFactor());
    InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
                                                                              invoiceHeader,
                                                                              plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
                                                                              plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                                              price, 0, billQuantity,
                                                                              0, 0, notRoundedAmount, plpc.getProcessBU_ID(),0, "", plpc);
    invLine.setInvoiceLineSubType(41L);
    invLine.setStartdate(prevDeliveryDate);
    invLine.setEnddate(prevEndDate);
    invLine.setRemark((prevReference!=null)?prevReference:"Loan"+prevDeliveryDate);
    invLine.setAllCostCenterReportLines(costCenterReportLines);
    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
  }

  /**
   * Bills outstanding loans (subtype 42) from rental quantities per year and week between the
   * invoice start date and lastSaturday, one line per distribution point, with all of a point's
   * quantity booked on that point's cost center.
   */
  protected void createRentOutstandingLoanInvoiceLines(ProxyCallbackProgressListener proxyPL, Transaction trans, ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc,
                                                       InvoiceHeader invoiceHeader, CostCenter defaultCostCenter, ArrayList nonBusinessDaysInArrear) throws ServerArchipelException
  {
    ArrayList distributionPoints = null;
    // With split-invoice setting 2 the customer's active distribution points are fetched; with any
    // other setting one point holding the default cost center is used, as the inline note
    // explains.
    if (invoiceHeader.getCustomer().getSplitInvoices() == 2)
      distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(trans, invoiceHeader.getCustomer().getID(), -1, -1, -1, -1, -1, -1, -1, -1);

    if ( (distributionPoints == null) || (distributionPoints.size() < 1) ) // add one dummy for fictive distribution point to get inside the loop
    {
      distributionPoints = new ArrayList();
      DistributionPoint ds = new DistributionPoint();
      ds.setCostCenter(defaultCostCenter);
      distributionPoints.add(ds);
    }

    showDebugMessage(proxyPL, logProcessing, 3, "Create Outstanding Loan Invoice Lines");
    Iterator distPointIt = distributionPoints.iterator();
    // End of the queried period, derived from the invoice end date; weeks after it are not read.
    Date lastSaturday = ABSUtil.getPrevDayBeforeDate(invoiceHeader.getEndDate(), 7);

    // The same type-104 price as new loans, or the -999.0 marker when none exists.
    double price = -999.0;
    if (plpc.getCurrentPrice(104) != null)
      price = plpc.getCurrentPrice(104).getPrice();

    while (distPointIt.hasNext())
    {
      DistributionPoint dp = (DistributionPoint)distPointIt.next();

      CostCenter firstCostCenter = dp.getCostCenter();
      // Returns a table keyed by year*100+week (Long) with a Long quantity, for this customer,
      // product, size, finishing method and distribution point.
      Hashtable rentQtyPerYearWeek = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomerPerYearWeek(trans, invoiceHeader.getCustomer().getID(),
                                                                                                       plpc.getProduct().getID(),
                                                                                                       plpc.getSizeDefinition().getID(),
                                                                                                       plpc.getFinishingMethod().getID(),
                                                                                                       invoiceHeader.getStartDate(), lastSaturday,
                                                                                                       dp.getID(),
                                                                                                       false,
                                                                                                       true, forCompanyLLG, null);
      // A null or empty result creates no line for this point.
      if ( (rentQtyPerYearWeek != null) && (rentQtyPerYearWeek.size() > 0) )
      {
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();

        double billQuantity = 0;
        Iterator itRQAPerYearWeek = rentQtyPerYearWeek.keySet().iterator();
        while (itRQAPerYearWeek.hasNext())
        {
          Long yearWeek = (Long)itRQAPerYearWeek.next();
          // Decodes the key: 123405 gives year 1234 and week 5.
          int year = (int)(yearWeek/100);
          int week = (int)(yearWeek%100);
          // Weeks whose day-7 date is listed in nonBusinessDaysInArrear are left out entirely.
          if ( (nonBusinessDaysInArrear != null) && (nonBusinessDaysInArrear.contains(ABSUtil.getDateFromYearWeekDayClear(year, week, 7))) )
            continue;
          long qty = ((Long)rentQtyPerYearWeek.get(yearWeek)).longValue();
          // Only positive quantities are booked; report lines keep year and week, invoice lines
          // only the per-cost-center total.
          if (qty > 0)
          {
            insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, year, week, qty);
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, qty);
          }
        }
        // When no week passed the filters, the lists stay empty and the line is still created from
        // them.
        billQuantity = processCostCenterReport(costCenterReportLines,
                                               price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
                                               plpc.getFinishingMethod().getPriceFactor());
        double notRoundedAmount = 0;
        if (price != -999.0)
          notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines,
                                                      price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
                                                      plpc.getFinishingMethod().getPriceFactor());
        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
                                                                                  invoiceHeader,
                                                                                  plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
                                                                                  plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                                                  price, 0, billQuantity,
                                                                                  0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
        invLine.setInvoiceLineSubType(42L);
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
      }
      else
      {
        showDebugMessage(proxyPL, logProcessing, 3, "RentOutstandingLoan Line not created; no rental quantities found in period: "+invoiceHeader.getStartDate()+","+lastSaturday);
      }
    }
  }

  /**
   * Sums the minimum quantities and finds the highest type-2 price over the lines in plpcLines
   * that are active on date, have plpc's product and have charge-excess setting 2. Returns a
   * two-element list: index 0 is the price as a Double (-999.0 when none is found), index 1 the
   * minimum as an Integer.
   */
  protected ArrayList getPriceAndMinQuantityOnPlpcChargedOverAllSizes(ProxyCallbackProgressListener proxyPL, Transaction trans, ScheduledProcessLogFile logProcessing,
                                                                      ProductListPerCustomer plpc, ArrayList plpcLines, Date date, ArrayList priceLists) throws ServerArchipelException
  {
    ArrayList priceAndMinQuantity = new ArrayList();
    int minQuantity = 0;
    Iterator it = plpcLines.iterator();
    double rentPrice = -999.0;

    while(it.hasNext())
    {
      int minQuantityPLPC = 0;
      int rqaQuantity = 0;
      ProductListPerCustomer plpcIt = (ProductListPerCustomer)it.next();
      // A line inactive on the date counts for neither the minimum nor the price.
      if (!plpcIt.isActive(date))
        continue;
      if ( (plpcIt.getProduct().getID() == plpc.getProduct().getID()) && (plpcIt.getChargeExcess() == 2) )
      {
        // The minimum quantity of each matching line (plpcIt) is added, so every size contributes
        // its own minimum.
        minQuantityPLPC = plpcIt.getMinimumQuantity(); // a minimum quantity entered on the current plpc is used; otherwise it is calculated from the turnaround
        // Without an entered minimum, the turnaround percentage of the rental quantity for that
        // size is used, rounded: turnaround 80 with 45 rented gives round(36.0) = 36.
        if (minQuantityPLPC == 0)
        {
          rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, plpc.getCustomer().getID(),
                                                                               plpc.getProduct().getID(), plpcIt.getSizeDefinition().getID(), -1, date, -1, -1, true);
          minQuantityPLPC = (int)Math.round(plpcIt.getMinimumTurnAround() * rqaQuantity / 100.0);
        }
        showDebugMessage(proxyPL, logProcessing, 4, "MinimumTurnAround="+plpcIt.getMinimumTurnAround()+", rqaQuantity="+rqaQuantity+", Min quantity= "+minQuantityPLPC);
        // Every matching line other than plpc is flagged as already invoiced; plpc's own flag is
        // left unchanged.
        if (plpcIt.getID() != plpc.getID())
          plpcIt.setAlreadyInvoiced(true);
        // Keeps the highest price found; the first price found replaces the -999.0 start value.
        GenericPrice gp = pdPrices.findPrice(trans, 2, priceLists, plpcIt, date);
        if ( (gp != null) && ((rentPrice == -999.0) || (rentPrice < gp.getPrice())))
          rentPrice = gp.getPrice();
      }
      // Lines that do not match add 0.
      minQuantity += minQuantityPLPC;
    }
    showDebugMessage(proxyPL, logProcessing, 5, "MinQuantity calculated base on all plpc charged OverAllSizes with the same product = "+minQuantity);
    showDebugMessage(proxyPL, logProcessing, 5, "MaxPrice calculated base on all plpc charged OverAllSizes with the same product = "+rentPrice);
    priceAndMinQuantity.add(rentPrice);
    priceAndMinQuantity.add(minQuantity);

    return priceAndMinQuantity;
  }

  /**
   * Bills residential client rent. For each budget/product/size/finishing-method/BU key of
   * clientRentAdjustmentLines, the per-client weekly quantities are priced with type 106 at the
   * invoice end date and written as one line per budget code (line type index 30). When client is
   * given, the category check runs once for it; when it is null, each client's own category
   * decides.
   */
  protected void createRESIDENTIAL_RENTInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
                                                    InvoiceHeader invoiceHeader, Client client, Hashtable clientRentAdjustmentLines, long clientCategoryID) throws ServerArchipelException
  { // budget/PSFM/BU>Hashtable<cl, Hastable<yr/wk, qty>>

    if ( (clientRentAdjustmentLines == null) || (clientRentAdjustmentLines.size() <= 0) )
       return;
    
    Iterator itBudgetPSFM = clientRentAdjustmentLines.keySet().iterator();
    String budget = "";
    long productID = -1;
    long sizeID = -1;
    long fmID = -1;
    long residentialRentBU_ID = -1;
    while (itBudgetPSFM.hasNext()) 
    {
      String keyBudgetPSFM = (String)itBudgetPSFM.next();
      // Key parts are separated by "*": budget, product ID, size ID, finishing method ID and an
      // optional BU ID; a non-numeric ID part makes Long.parseLong throw NumberFormatException.
      StringTokenizer st = new StringTokenizer(keyBudgetPSFM, "*");
      if (st.hasMoreTokens())
        budget = st.nextToken().trim();
      if (st.hasMoreTokens())
        productID = Long.parseLong(st.nextToken());
      if (st.hasMoreTokens())
        sizeID = Long.parseLong(st.nextToken());
      if (st.hasMoreTokens())
        fmID = Long.parseLong(st.nextToken());
      if (st.hasMoreTokens())
        residentialRentBU_ID = Long.parseLong(st.nextToken());

      InventoryCategory ic = null;
      ArrayList costCenterReportLines = new ArrayList();
      ArrayList costCenterInvoiceLines = new ArrayList();
      ArrayList invoiceLineClientRents = new ArrayList();
      Hashtable costCenterReportLinesBudget = new Hashtable();
      Hashtable costCenterInvoiceLinesBudget = new Hashtable();
      double price = -999.0;
      // Only IDs come from the key; the full objects are filled from the inherited cached lists,
      // and the product group is loaded for its activity, which is used below.
      Product product = new Product(productID);
      SizeDefinition sizeDef = new SizeDefinition(sizeID);
      FinishingMethod fm = new FinishingMethod(fmID);
      loadProductFromList(trans, product);
      loadSizeDefinitionFromList(trans, sizeDef);
      loadFinishingMethodFromList(trans, fm);

      getProductGroupFromList(trans, product.getProductGroup());
      showDebugMessage(proxyPL, logProcessing, 2, "PROCESS "+product.getCode()+", "+sizeDef.getCode()+", "+fm.getCode());

      //Inventory Category Part      
      if ( (invoiceHeader.getDocumentType() == 3) && (hasCappedClientInvoices || hasResidentialFlatRate)
           && (allInventoryCategory != null) && (allInventoryCategory.size() > 0)
           && (clientCategoryID > 0) && (client != null)&& (client.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2) )
      {
        // For document type 3 with capped or flat-rate client invoicing, a given client with
        // invoice-to 2 and a positive category looks up its inventory category under
        // category*1*product.
        ic = (InventoryCategory)allInventoryCategory.get(""+clientCategoryID+"*"+1+"*"+productID);
      }
      // A category with invoice-to 0 drops the whole key, and no line is created for it.
      if ((ic != null) && (ic.getClientCategoryInventoryInvoiceTo() == 0))
        continue;

      ResidentialRent rr = new ResidentialRent();
      rr.setCustomer(invoiceHeader.getCustomer());
      rr.setProduct(product);
      rr.setSizedefinition(sizeDef);
      rr.setFinishingMethod(fm);

      updateStrDescription(product, invoiceHeader.getCustomer().getLanguage());
      ArrayList allProcessingBU = (ArrayList)allProcessingBUPerActivity.get(product.getProductGroup().getActivity());
      // Processing BU: the key's BU when positive, else the customer's default BU when
      // defaultBUisProcessBU is set, else the first processing BU of the product group's activity.
      long processBU_ID = (residentialRentBU_ID > 0)?residentialRentBU_ID:(defaultBUisProcessBU?invoiceHeader.getCustomer().getDefaultBU().getID():-1);
      if (processBU_ID == -1)
      {
        if (allProcessingBU.size() > 1)
          processBU_ID = ((BusinessUnit)allProcessingBU.get(0)).getID();
        else if (allProcessingBU.size() == 1)
          processBU_ID = ((BusinessUnit)allProcessingBU.get(0)).getID();
      }

      // Residential rent price type 106 for this customer, product, size and finishing method at
      // the invoice end date; when none is found, -999.0 remains and no amount is computed.
      GenericPrice gPrice = pdPrices.findPrice(trans, 106, rr, invoiceHeader.getEndDate(), true);
      if ( gPrice != null )
        price = gPrice.getPrice();

      Hashtable qtyPerYearWeekForClientsPerPSFM = (Hashtable)clientRentAdjustmentLines.get(keyBudgetPSFM);//Hashtable<cl, Hastable<yr/wk, qty>>
      Iterator itClients = qtyPerYearWeekForClientsPerPSFM.keySet().iterator();
      while (itClients.hasNext())
      {
        Client cl = (Client)itClients.next();
        // Per-client category check runs only when no single client was passed; a client with
        // invoice-to 2 whose category has a nonzero invoice-to is skipped.
        if (client == null)
        {
          clientCategoryID = -1;
          ic = null;
          if (cl instanceof ClientResident)
          {
            ClientResident cr = (ClientResident)cl;
            if (cr.getClientCategory()!=null)
              clientCategoryID = cr.getClientCategory().getID();
          }
          else
            clientCategoryID = -1;
          //Inventory Category Part
          if ((hasCappedClientInvoices || hasResidentialFlatRate) && (clientCategoryID > 0)
                && (cl.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2))
          {
            ic = (InventoryCategory)allInventoryCategory.get(""+clientCategoryID+"*"+1+"*"+productID);
          }
          // ic is resolved per client and stays null when the current one resolves no category.
          if ((cl.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2)
              && (ic != null) && (ic.getClientCategoryInventoryInvoiceTo() != 0) )
            continue;
        }
        Hashtable qtyPerYearWeek = (Hashtable)qtyPerYearWeekForClientsPerPSFM.get(cl);
        // All of the client's weeks go to the cost center of its distribution point.
        CostCenter costCenter = pdClient.getDipAndCC(trans, cl.getID()).getCostCenter();
        double quantity = 0;
        Iterator itYearWeek = qtyPerYearWeek.keySet().iterator();
        // Each week is added to the budget-keyed tables and to the client's total: weeks with 3
        // and 4 give a total of 7.
        while (itYearWeek.hasNext())
        {
          Long yearWeek = (Long)itYearWeek.next();
          quantity += ((Long)qtyPerYearWeek.get(yearWeek)).longValue();
          insertOrUpdateCostCenterReportBudget(costCenterReportLinesBudget, costCenter, (int)(yearWeek/100), (int)(yearWeek%100), ((Long)qtyPerYearWeek.get(yearWeek)).longValue(), budget);
          insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesBudget, costCenter, ((Long)qtyPerYearWeek.get(yearWeek)).longValue(), false, budget);
        }
        // One rent record per client, holding its total over all weeks.
        InvoiceLineClientRent clr = new InvoiceLineClientRent();
        clr.setClient(cl);
        clr.setQuantity(quantity);
        invoiceLineClientRents.add(clr);
      }

      // One invoice line per budget code found for this key.
      if ((costCenterReportLinesBudget != null) && (costCenterReportLinesBudget.size() > 0) )
      {
        Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesBudget.keySet().iterator();
        while (itCostCenterReportLinesPerBudget.hasNext())
        {
          String budgetCode = (String)itCostCenterReportLinesPerBudget.next();
          costCenterReportLines = (ArrayList)costCenterReportLinesBudget.get(budgetCode);
          costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesBudget.get(budgetCode);
          // No finishing method price factor is passed here, unlike the product-line paths.
          double billQuantity = processCostCenterReport(costCenterReportLines,
                                                        price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
                                                        true, 1);
          double notRoundedAmount = 0;
          if (price != -999.0)
            notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines,
                                                        price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
          InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[30],
                                                                              invoiceHeader,
                                                                              product, sizeDef, fm, "",
                                                                              "",
                                                                              0, 0,
                                                                              price, 0, billQuantity,
                                                                              0, 0, notRoundedAmount, processBU_ID, 0, budgetCode);
          // ic holds the category resolved for the given client or, when client is null, for the
          // last client visited.
          if (ic != null) //Inventory Category Part
          {
            invLine.setInventoryCategoryID(ic.getID());
            invLine.setInventoryCategoryCode(ic.getCategoryCode());
          }
          invLine.setAllCostCenterReportLines(costCenterReportLines);
          invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
          // Every budget line of this key gets the same list of client rent records.
          invLine.setAllInvoiceLineClientRents(invoiceLineClientRents);
        }
      }
    }
  }

  /**
   * Bills the fixed wearers of plpc at the type-2 rent price looked up per changes-per-week value,
   * and writes one line per distinct price on the rent BU (or -1); prolongation invoices get
   * subtype 7. The washes count and current type-2 price of plpc are overwritten during the run
   * and keep the last group's values afterwards.
   */
  protected void createRENTInvoiceLinesFromFixedWearers(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
                                                        InvoiceHeader invoiceHeader, ArrayList helperDates, ProductListPerCustomer plpc, 
                                                        Hashtable allActiveRENTPricesPerDate) throws ServerArchipelException
  {
    if ( (helperDates == null) || (helperDates.size() == 0) ) 
       return;

    double discount = plpc.getCurrentDiscountValue(2);
    // for monthly frequencies only one week date is used
    ArrayList endWeekends = helperDates;
    if ((invoiceHeader.getInvoiceFrequency().getID() == 115L) || (invoiceHeader.getInvoiceFrequency().getID() == 112L) || (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) )
    {
      endWeekends = new ArrayList();
      if (invoiceHeader.getNextPeriodStartDate() != null) 
        endWeekends.add((Date)helperDates.get(0)) ; // prolongation invoice: take the first date instead of the last one
      else
        endWeekends.add((Date)helperDates.get(helperDates.size()-1));
    }

    // Counts per cost center, year, week and changes-per-week for the chosen week ends; nothing is
    // billed when none are returned.
    ArrayList costCenterReportLinesFromFixedWearers = pdPlpcFixedWearers.getFixedWearerstoInvoicePerCostCenter(trans, plpc.getID(), endWeekends, invoiceHeader.getEndDate());
    if ((costCenterReportLinesFromFixedWearers == null) || (costCenterReportLinesFromFixedWearers.size() == 0))
      return;

    // Coefficient for frequency 112: the customer's contract coefficient, or 1 when that is 0; a
    // CustomerRentPrice coefficient replaces it below, and the last value assigned is also set on
    // the lines.
    double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();

    Hashtable costCenterReportLinesPerPrice = new Hashtable();
    Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();

    // Distinct changes-per-week values in first-seen order, each priced on its own.
    ArrayList acw = new ArrayList();
    Iterator itFixedWearers = costCenterReportLinesFromFixedWearers.iterator();
    while(itFixedWearers.hasNext())
    {
      CostCenterReport cr = (CostCenterReport)itFixedWearers.next();
      Integer icw = cr.getChangesPerWeek();
      if (!acw.contains(icw))
        acw.add(icw);
    }

    Iterator itcw = acw.iterator();
    while (itcw.hasNext())
    {
      int changesPerWeek = ((Integer)itcw.next()).intValue();
      showDebugMessage(proxyPL, logProcessing, 5, "ChangesPerWeek="+changesPerWeek);
      // Prepares plpc for this group so getCurrentPriceValue(2) below returns the changes-per-week
      // price.
      plpc.setNumberWashesSpecialTreatment(changesPerWeek);
      plpc.setCurrentPrice(2, pdPrices.findChangesPerWeekPrice(trans, 2, changesPerWeek, invoiceHeader.getCustomer().getID(),
                                                                plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                                                                invoiceHeader.getEndDate(), false));
      Iterator it = costCenterReportLinesFromFixedWearers.iterator();
      while (it.hasNext())
      {
        CostCenterReport ccri = (CostCenterReport)it.next();
        // End of week built from year, week and the default Calendar's first day of week; it
        // decides whether plpc is active and serves as the report line's date.
        Date endOfWeek = ABSUtil.getDateLastDayOfWeek(ABSUtil.getDateFromYearWeekDayClear(ccri.getYear(), ccri.getWeek(), Calendar.getInstance().getFirstDayOfWeek()));
        if (plpc.isActive(endOfWeek) && (ccri.getChangesPerWeek() == changesPerWeek))
        {
          double price = plpc.getCurrentPriceValue(2);
          // Frequency 115 passes the price through the monthly transform with factor 4.33,
          // frequency 112 with the coefficient; other frequencies keep the price as found.
          if (invoiceHeader.getInvoiceFrequency().getID() == 115L)
            price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
          else if (invoiceHeader.getInvoiceFrequency().getID() == 112L)
          {
            GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
            if (rentPriceFromPLPC instanceof CustomerRentPrice)
              coef = ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient();
            price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
          }
          // Grouped by price, so different changes-per-week groups with an equal price share one
          // line.
          insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, ccri.getCostCenter(), endOfWeek, ccri.getQuantity(), price, false, 0.0);
          insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, ccri.getCostCenter(), ccri.getQuantity(), price);
        }
      }
    }

    if ((costCenterReportLinesPerPrice != null) && (costCenterReportLinesPerPrice.size() != 0) )
    {
      Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
      while (itCostCenterReportLinesPerPrice.hasNext())
      {
        Double dPrice = (Double)itCostCenterReportLinesPerPrice.next();
        ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(dPrice);
        ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(dPrice);

        double price = dPrice.doubleValue();
        double discount1 = discount;
        // Same net-price handling as for status-quo lines.
        if (isNETPRICEONINVOICE && (price != -999.0))
        {
          price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
          discount1 = 0;
        }

        double quantity = processCostCenterReport(costCenterReportLines,
                                                  price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
                                                  plpc.getFinishingMethod().getPriceFactor(),
                                                  invoiceHeader,
                                                  1);
        double notRoundedAmount=0;
        if (price != -999.0)
        {
          notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines,
                                                                          price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
                                                                          plpc.getFinishingMethod().getPriceFactor(),
                                                                          invoiceHeader,
                                                                          1);
        }
        
        // Unlike the status-quo path, a line is created even when the quantity is 0.
        InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
                                                       invoiceHeader,
                                                       plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
                                                       plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                                                       price, discount1, quantity,
                                                       0, 0, notRoundedAmount, plpc.getRentBusinessUnit()!=null?plpc.getRentBusinessUnit().getID():-1, 0, "", plpc);
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        if (invoiceHeader.getInvoiceFrequency().getID() == 112L)
           ((InvoiceLineProduct)invLine).setContractCoefficient(coef);
        // Prolongation invoices, those with a next period start date, mark every line with subtype
        // 7.
        if (invoiceHeader.getNextPeriodStartDate() != null)
           invLine.setInvoiceLineSubType(7L); 
      }
    }
    // Only the tables are emptied; the lists they held now belong to the lines.
    costCenterReportLinesPerPrice.clear();
    costCenterInvoiceLinesPerPrice.clear();
  }

}
