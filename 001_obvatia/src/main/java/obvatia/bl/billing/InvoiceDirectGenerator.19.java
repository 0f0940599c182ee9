package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.PlantMgr;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {
  private int [] lineNoForColumn;

  private ScheduledProcessLogFile logProcessing = null;

  private boolean hasSoilTickets, forCompanyHUE;


  /**
   * A price of -999 is treated as "not found" and logged, but the line is still judged by the zero
   * rule below. A zero price or quantity keeps the line only when zeroLines is set.
   */
  private boolean checkInvoiceLineData(ProxyCallbackProgressListener proxyPL, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, double price, double billQuantity, String priceType, long customerNumber){

    // The warning reads codes from sizeDefinition and finMethod, so these must be non-null
    // whenever product is non-null and the price is -999.
    if (price == -999d && product != null)
      showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+ customerNumber + ": "+priceType+" price not found for : "+"Product " + product.getCode() + ", Size " + sizeDefinition.getCode() + ", Finishing Method " + finMethod.getCode() + ", Bill Quantity " + billQuantity);

    if (price == 0d || billQuantity == 0d)
      return (zeroLines);
    else
      return true;
  }

  /**
   * Same rule as the product variant, for weighing lines: -999 means the price is missing, and
   * zero price or quantity depends on zeroLines.
   */
  private boolean checkInvoiceLineData(ProxyCallbackProgressListener proxyPL, WeighingCategory wCategory, double price, double billQuantity){

    if (price == -999d)
      showWarningMessage(proxyPL, logProcessing, "\t\tWeighing price not found for : "+"Weighing category " + wCategory.getCode() + ", Bill Quantity " + billQuantity);

    if (price == 0d || billQuantity == 0d)
      return (zeroLines);
    else
      return true;
  }


  /**
   * Returns the index of the line for this wearer employment whose quantity column maps to
   * lineSeq, preferring an exact productID match. Returns -1 when the list is null or empty or
   * nothing matches.
   */
  private int findMatchingLineNumber(WearerEmployment wEmp, ArrayList invoiceLines, int lineSeq, long productID){

    if (invoiceLines == null || invoiceLines.size() == 0) return (-1);

    InvoiceLine invoiceLine;
    InvoiceLineProduct invoiceLineProduct;

    Iterator it = invoiceLines.iterator();
    int index = 0, foundindex = -1;

    while (it.hasNext()){
      invoiceLine = (InvoiceLine) it.next();
      if (invoiceLine instanceof InvoiceLineProduct) {
        invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
        if (invoiceLineProduct.getWearerEmployment() != null && invoiceLineProduct.getWearerEmployment().equals(wEmp) &&
            lineNoForColumn[(int)invoiceLineProduct.getInvoiceQtyColumn()] == lineSeq){
          if (invoiceLineProduct.getProduct().getID() == productID)
            return (index);
          else
            foundindex = index;
        }
      }
      index++;
    }
    // if the exact product is not found, return the last line of the same wearer and column.
    return foundindex;
  }

  /**
   * Sorts the lines, renumbers them in sorted order, rounds each amount to the given decimals, and
   * returns the summed total. The list is reordered in place and each line's number is
   * overwritten, so the line numbers read before sorting drive the grouping.
   */
  private double updateLineNumbers(ArrayList invoiceLines, int decimals, String spChargeAppliedToSpecialCharge) {

    if (forCompanyHUE)
      Collections.sort(invoiceLines, new MyHUEInvoiceLineComparator(invoiceLineSequences));
    else
      Collections.sort(invoiceLines, new MyInvoiceLineComparator(invoiceLineSequences, spChargeAppliedToSpecialCharge));

    InvoiceLine invoiceLine = null;
    int newLineNumber = 0, lastLineNumber = 0, lastType = 0, normal_sequence = 0;
    double amount = 0d;

    Iterator it= invoiceLines.iterator();
    while (it.hasNext()){
      invoiceLine = (InvoiceLine) it.next();
      // A line with the same original line number and type as the previous one is a continuation.
      // Subtype 2 and type ID 18 lines then keep the previous new number instead of taking a fresh
      // one.
      if (lastLineNumber == invoiceLine.getLineNumber() && lastType == invoiceLine.getInvoiceLineType().getType()){
        if (invoiceLine.getInvoiceLineSubType() != 2 && invoiceLine.getInvoiceLineType().getID() != 18) {
          // The type ID 18 check here can never be true, because the enclosing condition already
          // excludes ID 18.
          if (invoiceLine.getInvoiceLineType().getID() == 18 || invoiceLine.getInvoiceLineType().getID() == 16 || invoiceLine.getInvoiceLineType().getID() == 17)
            newLineNumber++;
          else{
            normal_sequence++;
            newLineNumber = normal_sequence;
          }
        }
      }
      else{
        // Type IDs 16, 17 and 18 count up from the last assigned number. All other lines take the
        // next value of a separate normal counter, so a normal line after a charge block restarts
        // just above the previous normal line.
        if (invoiceLine.getInvoiceLineType().getID() == 18 || invoiceLine.getInvoiceLineType().getID() == 16 || invoiceLine.getInvoiceLineType().getID() == 17)
          newLineNumber++;
        else{
          normal_sequence++;
          newLineNumber = normal_sequence;
        }
        // Lines of type ID 18 are numbered from at least 9500, so they follow the minimum and
        // special-charge blocks whichever of those comes first.
        if (invoiceLine.getInvoiceLineType().getID() == 18 && newLineNumber < 9500)
          newLineNumber = 9500;

        int startMin=0, startSpecial=0;
        // The minimum and special-charge blocks swap starting numbers by their configured
        // sequence: the type that sorts earlier starts at 8000, the other at 9000. With
        // sequences[17]=3 and sequences[16]=5, type 17 lines start at 8000 and type 16 lines at
        // 9000.
        if (invoiceLineSequences[17] < invoiceLineSequences[16]){
          startMin = 8000;
          startSpecial = 9000;
        }
        else{
          startMin = 9000;
          startSpecial = 8000;
        }
        if (invoiceLine.getInvoiceLineType().getID() == 17 && newLineNumber < startMin)
          newLineNumber = startMin;

        if (invoiceLine.getInvoiceLineType().getID() == 16 && newLineNumber < startSpecial)
          newLineNumber = startSpecial;
        // Only lines that open a new group update lastLineNumber; continuation lines compare
        // against the group's first line.
        lastLineNumber = invoiceLine.getLineNumber();
      }
      lastType = invoiceLine.getInvoiceLineType().getType();
      invoiceLine.setLineNumber(newLineNumber);

      // Amounts are rounded before they are summed, so the returned total equals the sum of the
      // printed line amounts.
      invoiceLine.setAmount(ABSUtil.round(invoiceLine.getAmount(), decimals));

      // Only extended lines count toward the total, and type ID 14 is always left out.
      if (invoiceLine.isExtend() && invoiceLine.getInvoiceLineType().getID() != 14)
        amount += invoiceLine.getAmount();
    }

    return amount;
  }

  /**
   * Orders lines by the configured sequence of their parent type, or their own type when there is
   * no parent. Ties are then broken by wearer number, subtype 2 lines before others of the same
   * wearer, product group, the spCode special charge last among type 16, and code. Lines without a
   * parent type sort before child lines.
   */
  private static class MyInvoiceLineComparator implements Comparator {
    int[] invoiceLineSequences;
    String spCode;

    MyInvoiceLineComparator(int[] invoiceLineSequences) {
      this(invoiceLineSequences,  null);
    }

    MyInvoiceLineComparator(int[] invoiceLineSequences, String spCode) {
      // The sequence array is copied, so later changes to the generator's array do not affect a
      // sort in progress.
      this.invoiceLineSequences= new int[invoiceLineSequences.length];
      System.arraycopy(invoiceLineSequences, 0, this.invoiceLineSequences, 0, invoiceLineSequences.length);
      this.spCode= spCode;
    }

    public int compare(Object o1, Object o2) {
      InvoiceLine invoiceLine1= (InvoiceLine) o1;
      InvoiceLine invoiceLine2= (InvoiceLine) o2;
      InvoiceLineType type1= invoiceLine1.getParentInvoiceLineType() == null ? invoiceLine1.getInvoiceLineType(): invoiceLine1.getParentInvoiceLineType();
      InvoiceLineType type2= invoiceLine2.getParentInvoiceLineType() == null ? invoiceLine2.getInvoiceLineType(): invoiceLine2.getParentInvoiceLineType();
      int compValue= compareNumbers(invoiceLineSequences[type1.getType()], invoiceLineSequences[type2.getType()]);
      if(compValue != 0)
        return compValue;
      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        long wn1= (invoiceLineProduct1.getWearerEmployment()!=null && invoiceLineProduct1.getWearerEmployment().getWearer()!=null) ?
            invoiceLineProduct1.getWearerEmployment().getWearer().getWearerNumber() : 0;
        long wn2= (invoiceLineProduct2.getWearerEmployment()!=null && invoiceLineProduct2.getWearerEmployment().getWearer()!=null) ?
            invoiceLineProduct2.getWearerEmployment().getWearer().getWearerNumber() : 0;
        compValue= compareNumbers(wn1, wn2);
        if(compValue != 0)
          return compValue;
      }

      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        if (invoiceLineProduct1.getInvoiceLineType().getType() == 1 && invoiceLineProduct2.getInvoiceLineType().getType() == 1 &&
            invoiceLineProduct1.getWearerEmployment() != null && invoiceLineProduct2.getWearerEmployment() != null &&
            invoiceLineProduct1.getWearerEmployment().equals(invoiceLineProduct2.getWearerEmployment()) &&
            invoiceLineProduct1.getInvoiceLineSubType() == 2 && invoiceLineProduct2.getInvoiceLineSubType() == 2 &&
            invoiceLineProduct1.getLineNumber() == invoiceLineProduct2.getLineNumber())
          return 0;
        else if (invoiceLineProduct1.getWearerEmployment() != null && invoiceLineProduct2.getWearerEmployment() != null &&
            invoiceLineProduct1.getWearerEmployment().equals(invoiceLineProduct2.getWearerEmployment())){
          if (invoiceLineProduct1.getInvoiceLineType().getType() == 1 && invoiceLineProduct1.getInvoiceLineSubType() == 2 && invoiceLineProduct2.getInvoiceLineType().getType() != 1)
            return (-1);
          else if (invoiceLineProduct2.getInvoiceLineType().getType() == 1 && invoiceLineProduct2.getInvoiceLineSubType() == 2 && invoiceLineProduct1.getInvoiceLineType().getType() != 1)
            return (1);
        }
      }

      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        compValue= compareStrings(invoiceLineProduct1.getProductGroup() != null ? invoiceLineProduct1.getProductGroup().getCode() : null,
                                  invoiceLineProduct2.getProductGroup() != null ? invoiceLineProduct2.getProductGroup().getCode() : null);
        if(compValue != 0)
          return compValue;
      }

      if (spCode != null && invoiceLine1.getInvoiceLineType().getType() == 16 && invoiceLine2.getInvoiceLineType().getType() == 16) {
        if (!invoiceLine1.getCode().equals(spCode) && invoiceLine2.getCode().equals(spCode))
          return (-1);
        else if (invoiceLine1.getCode().equals(spCode) && !invoiceLine2.getCode().equals(spCode))
          return (1);
      }

      // This result for two type 18 lines is not returned directly. Unless a later step returns,
      // execution can still reach the final return 0.
      if (invoiceLine1.getInvoiceLineType().getType() == 18 && invoiceLine2.getInvoiceLineType().getType() == 18)
        compValue= compareNumbers(invoiceLine1.getLineNumber(), invoiceLine2.getLineNumber());

      // Codes are compared when neither line is type 12 or 18, or when both are type 12.
      if ((!(invoiceLine1.getInvoiceLineType().getType() == 12) && !(invoiceLine2.getInvoiceLineType().getType() == 12)) &&
          (!(invoiceLine1.getInvoiceLineType().getType() == 18) && !(invoiceLine2.getInvoiceLineType().getType() == 18)) ||
          (invoiceLine1.getInvoiceLineType().getType() == 12 && invoiceLine2.getInvoiceLineType().getType() == 12)) {
        compValue= compareStrings(invoiceLine1.getCode(), invoiceLine2.getCode());
        if(compValue != 0)
          return compValue;
      }

      if(invoiceLine1.getParentInvoiceLineType() == null && invoiceLine2.getParentInvoiceLineType() != null)
        return -1;
      else if(invoiceLine1.getParentInvoiceLineType() != null && invoiceLine2.getParentInvoiceLineType() == null)
        return 1;

      return 0;
    }

    private int compareNumbers(long n1, long n2) {
      if(n1 == n2)
        return 0;
      else
        return n1 < n2 ? -1: 1;
    }

    private int compareStrings(String s1, String s2) {
      if(s1 == null && s2 == null)
        return 0;
      else if(s1 == null)
        return -1;
      else if(s2 == null)
        return 1;
      else
        return s1.compareTo(s2);
    }
  }

  /**
   * Ordering used for forCompanyHUE: wearer number first, then product code and size code, and
   * only then the type sequence. Lines of one wearer therefore stay together regardless of type.
   */
  private static class MyHUEInvoiceLineComparator implements Comparator {
    int[] invoiceLineSequences;

    MyHUEInvoiceLineComparator(int[] invoiceLineSequences) {
      this.invoiceLineSequences= new int[invoiceLineSequences.length];
      for(int i= 0; i < invoiceLineSequences.length; i++) {
        this.invoiceLineSequences[i]= invoiceLineSequences[i];
      }
    }

    public int compare(Object o1, Object o2) {
      InvoiceLine invoiceLine1= (InvoiceLine) o1;
      InvoiceLine invoiceLine2= (InvoiceLine) o2;
      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        // A non-null wearer employment here must have a non-null wearer; unlike the default
        // comparator, there is no check for that.
        long wn1= invoiceLineProduct1.getWearerEmployment() == null ? 0 : invoiceLineProduct1.getWearerEmployment().getWearer().getWearerNumber();
        long wn2= invoiceLineProduct2.getWearerEmployment() == null ? 0 : invoiceLineProduct2.getWearerEmployment().getWearer().getWearerNumber();
        int compValue= compareNumbers(wn1, wn2);
        if(compValue != 0)
          return compValue;
      }
      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        int compValue= compareStrings(invoiceLineProduct1.getProduct() != null ? invoiceLineProduct1.getProduct().getCode() : null,
                                      invoiceLineProduct2.getProduct() != null ? invoiceLineProduct2.getProduct().getCode() : null);
        if(compValue != 0)
          return compValue;
      }
      if (invoiceLine1 instanceof InvoiceLineProduct && invoiceLine2 instanceof InvoiceLineProduct) {
        InvoiceLineProduct invoiceLineProduct1= (InvoiceLineProduct)invoiceLine1;
        InvoiceLineProduct invoiceLineProduct2= (InvoiceLineProduct)invoiceLine2;
        int compValue= compareStrings(invoiceLineProduct1.getSizeDefinition() != null ? invoiceLineProduct1.getSizeDefinition().getCode() : null,
                                      invoiceLineProduct2.getSizeDefinition() != null ? invoiceLineProduct2.getSizeDefinition().getCode() : null);
        if(compValue != 0)
          return compValue;
      }
      int type1= invoiceLine1.getParentInvoiceLineType() == null ? invoiceLine1.getInvoiceLineType().getType(): invoiceLine1.getParentInvoiceLineType().getType();
      int type2= invoiceLine2.getParentInvoiceLineType() == null ? invoiceLine2.getInvoiceLineType().getType(): invoiceLine2.getParentInvoiceLineType().getType();
      int compValue= compareNumbers(invoiceLineSequences[type1], invoiceLineSequences[type2]);
      if(compValue != 0)
        return compValue;

      if(invoiceLine1.getParentInvoiceLineType() == null && invoiceLine2.getParentInvoiceLineType() != null)
        return -1;
      else if(invoiceLine1.getParentInvoiceLineType() != null && invoiceLine2.getParentInvoiceLineType() == null)
        return 1;

      return 0;
    }

    private int compareNumbers(long n1, long n2) {
      if(n1 == n2)
        return 0;
      else
        return n1 < n2 ? -1: 1;
    }

    private int compareStrings(String s1, String s2) {
      if(s1 == null && s2 == null)
        return 0;
      else if(s1 == null)
        return -1;
      else if(s2 == null)
        return 1;
      else
        return s1.compareTo(s2);
    }
  }

  /**
   * Generates soil tickets for every invoice on the route that lacks one, then stores the
   * route-control flags and commits. The sequence and session locks are released in finally on
   * every path, including the early returns, which skip the commit.
   */
  private void generateSoilTickets(ProxyCallbackProgressListener proxyPL, Transaction trans, RouteControl routeControl, boolean ascending, boolean routeList, boolean shouldComplete) throws ServerArchipelException {
    int noOfTickets;

    try{
      hasSoilTickets = false;

      // The lock is taken before the printed flag is reloaded, so two runs cannot both see "not
      // printed" and number tickets from the same sequence.
      PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_SOILTICKET");
      session.lock();

      showMessage(proxyPL, logProcessing, "\tGenerate Soil Tickets ");
      pdRouteControl.load(trans, routeControl);
      if (routeControl.isSoilTicketPrinted()) {
        showErrorMessage(proxyPL, logProcessing, "\t\tSoil tickets already printed.");
        return;
      }

      ArrayList invoices= pdInvoiceHeader.getInvoicesWithoutSWTicket(trans, routeControl.getID());
      if(invoices == null || invoices.size() == 0) {
        showWarningMessage(proxyPL, logProcessing, "\t\tNo invoice without soil ticket found.");
        return;
      }

      // This is set only once there are invoices to process. An early return leaves it false, and
      // it stays true even if every invoice yields zero tickets.
      hasSoilTickets = true;

      Iterator it= invoices.iterator();
      while(it.hasNext()) {
        InvoiceHeader invoiceHeader= (InvoiceHeader)it.next();
        noOfTickets= generateSoilTicketsOneInvoice(proxyPL, trans, routeControl, invoiceHeader);
        if (noOfTickets == 0)
          showMessage(proxyPL, logProcessing, "\t\tInvoice Header "+invoiceHeader.getInvoiceNumber() + " No soil lines found ");
      }

      // Mark soil tickets and route list as printed only when the job is to be completed.
      if(shouldComplete)
        routeControl.setSoilTicketPrinted(true);
      if(routeList && shouldComplete)
        routeControl.setRouteListPrinted(true);

      pdRouteControl.storeInfo(trans, routeControl);
      trans.commit();
    }
    finally{
      PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_SOILTICKET");
      session.unlock();
    }
  }
}
