package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class EDIFaktSystem extends MethodObject {

  private ABSResourceBundle res1;

  //P Persistence
  protected IPDInvoiceHeader pdInvoiceHeader;
  protected IPDInvoiceLine pdInvoiceLine;
  protected IPDProductListPerCustomer pdProductListPerCustomer;

  private NumberFormat nf0;
  private NumberFormat nf2;

  /**
   * Segment counter shared by the Volvo builders; each one adds one per segment it emits, and the
   * trailer reports the total, so a new segment must come with an increment.
   */
  private int volvoNumberOfRows = 0;


  /**
   * getVolvoInvoiceTotal.
   * @param ih InvoiceHeader
   * @return String
   */
  private String getVolvoInvoiceTotal(InvoiceHeader ih, NumberFormat numberFormatAmount) {
    String sbuf = "";
    // Amount decimals are capped at 2, so currencies with more decimals are still written with
    // two.
    int decimals = ih.getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : ih.getCurrency().getInvoiceAmountDecimals();
    double payThisAmt = ABSUtil.round(ih.getPayThisAmount(), decimals);
    double totalAmtExclVat = ABSUtil.round(ih.getTotalAmountExclVAT(), decimals);
    // Tax is taken as the rounded difference of the two totals, not summed from the lines, so the
    // total block always balances, e.g. 121.00 minus 100.00 gives 21.00.
    double taxAmt = payThisAmt - totalAmtExclVat;
    double roundAmt = ABSUtil.round(ih.getRoundingAmount(), decimals);

    sbuf += "UNS+S'";
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+77:" + trimString(numberFormatAmount.format(payThisAmt)) + "::4'";
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+125:" + trimString(numberFormatAmount.format(totalAmtExclVat)) + "::4'";
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+176:" + trimString(numberFormatAmount.format(taxAmt)) + "::4'";
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+79:" + trimString(numberFormatAmount.format(totalAmtExclVat)) + "::4'";
    volvoNumberOfRows++;
    sbuf += "\r\n";
    // The rounding segment is written, and counted, only when there is a rounding amount, so the
    // segment count per invoice varies.
    if (roundAmt != 0) {
      sbuf += "MOA+165:" + trimString(numberFormatAmount.format(roundAmt)) + "::4'";
      volvoNumberOfRows++;
      sbuf += "\r\n";
    }

    return sbuf;
  }

  /**
   * getVolvoInvoiceTrailer.
   * @param ih InvoiceHeader
   * @return String
   */
  private String getVolvoInvoiceTrailer(InvoiceHeader ih, long ediGeneralInvNo, int seqNr) {
    String sbuf = "";
    volvoNumberOfRows++;
    // Always call this last for an invoice: it adds one for UNT itself, so the count covers every
    // segment written since the counter was last reset, which never happens in this class. The
    // control reference is the invoice number times 1000 plus the sequence, e.g. 4711 and 3 give
    // 4711003; a sequence of 1000 or more would run into the next invoice's range.
    sbuf += "UNT+" + trimString(nf0.format(volvoNumberOfRows)) + "+" + trimString(nf0.format((ediGeneralInvNo * 1000) + seqNr)) + "'";
    sbuf += "\r\n";

    return sbuf;
  }

  private double getVolvoTaxRateForInvoiceLine(InvoiceLine il, ArrayList taxLines) {
    double perc = 0;

    if (il == null || il.getTaxGroup() == null || il.getTaxGroup().getCode() == null) {
      return perc;
    }
    else {
      if (taxLines != null && taxLines.size() > 0) {
        InvoiceLineVarious ilv = null;
        java.util.Iterator it = taxLines.iterator();
        boolean found = false;
        // Only the first tax line with a matching code is used; no match leaves the rate at 0.
        while (!found && it.hasNext()) {
          ilv = (InvoiceLineVarious) it.next();
          if (ilv != null && ilv.getCode() != null) {
            if (ilv.getCode().equals(il.getTaxGroup().getCode())) {
              perc = ilv.getPercentage();
              found = true;
            }
          }
        }
      }
      return perc;
    }
  }

  /**
   * getVolvoInvoiceLine.
   * @param trans Transaction
   * @param il InvoiceLine
   * @param ilSeqNr int
   * @param cc ContractsPerCustomer
   * @return String
   */
  private String getVolvoInvoiceLine(Transaction trans, InvoiceLine il, int ilSeqNr, ContractsPerCustomer cc, NumberFormat numberFormatAmount, NumberFormat numberFormatPrice, ArrayList taxLines) throws ServerArchipelException {
    String sbuf = "";
    int decimals = il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
    int priceDecimals = il.getInvoiceHeader().getCurrency().getDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getDecimals();
    double amt = ABSUtil.round(il.getAmount(), decimals);
    double billedQty = ABSUtil.round(il.getBilledQty(), 0);
    double discPerc = ABSUtil.round(il.getDiscountPercentage(), 2);
    double price = ABSUtil.round(il.getPrice(), priceDecimals);
    // Unit price is the net price after discount, e.g. price 10.00 with 15% discount gives 8.50,
    // rounded to the capped price decimals.
    double unitPrice = ABSUtil.round(price * (100 - discPerc) / 100.0, priceDecimals);
    double taxRate = ABSUtil.round(getVolvoTaxRateForInvoiceLine(il, taxLines), 2);
    // Line tax is computed from the already rounded amount and rate, so the line tax amounts can
    // differ by a cent from the invoice total block.
    double taxAmt = ABSUtil.round(amt * taxRate / 100.0, decimals);

    sbuf += "LIN+" + trimString(nf0.format(ilSeqNr)) + "++"; // linenr(4)
    volvoNumberOfRows++;

    String eanNumber = "00000";

    ProductListPerCustomer plpc = null;
    if (il instanceof InvoiceLineProduct) {
      InvoiceLineProduct ilp = (InvoiceLineProduct) il;
      // Only a product line with an ID of -1 or above is looked up in the customer product list;
      // other lines keep the default EAN and fall back to the line code in PIA.
      if (ilp.getID() > -1) {
        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
            il.getInvoiceHeader().getInvoiceDate(),
            il.getInvoiceHeader().getCustomer().getID(), //customer ID
            ilp.getProduct().getID(), //product ID
            ilp.getSizeDefinition().getID(), //size ID
            ilp.getFinishingMethod().getID()); //finishingmethod ID
      }
    }

    if (plpc != null && plpc.getEANNumber() > 0) {
      eanNumber = String.valueOf(plpc.getEANNumber());
      int eanLength = eanNumber.length();
      // Pads to at least 5 digits, e.g. 42 becomes 00042; longer numbers are kept as they are.
      if (eanLength > 0 && eanLength < 5) {
        for (int i = 0; i < 5 - eanLength; i++) {
          eanNumber = 0 + eanNumber;
        }
      }
    }

    sbuf += eanNumber + ":IN'"; // EAN code --> at least 5 digits, leading zeros
    volvoNumberOfRows++;
    sbuf += "\r\n";
    String nanNumber = ""; // NAN code --> at least 13 digits, leading zeros
    if (plpc != null && plpc.getNANNumber() > 0) {
      nanNumber = String.valueOf(plpc.getNANNumber()); // set 13 digit for NAN number
      int nanLength = nanNumber.length();
      // Pads to 13 digits, e.g. 12345 becomes 0000000012345. If a product list entry exists but
      // has no NAN, an empty PIA value is written, not the line code.
      if (nanLength > 0 && nanLength < 13) {
        for (int i = 0; i < 13 - nanLength; i++) {
          nanNumber = "0" + nanNumber;
        }
      }
    }
    sbuf += "PIA+1+" + (plpc != null ? nanNumber : trimString(il.getCode())) + "'"; // NAN code, or the line code if no product list entry was found
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "IMD+++:::" + trimString(il.getDescription()) + "'"; // descr (10)
    volvoNumberOfRows++;
    sbuf += "\r\n";
    boolean isSTK = false;
    // A failure to read the database code is only logged and gives the non-STK quantity layout, so
    // the export continues.
    try {
      isSTK = AppServer.getInstance().getDatabaseCode().equals("STK");
    }
    catch (Exception e) {
      isSTK = false;
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    }
    // For STK the qualifier 4 comes before the quantity; otherwise it follows it.
    if (isSTK)
      sbuf += "QTY+4:" + trimString(nf0.format(billedQty)) + "'"; // qty (11)
    else
      sbuf += "QTY+" + trimString(nf0.format(billedQty)) + ":4'"; // qty (11)
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+38:" + trimString(numberFormatAmount.format(amt)) + "'"; // amount (13)
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "PRI+AAB:" + trimString(numberFormatPrice.format(unitPrice)) + "'"; // price (15)
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "RFF+ON:" + trimString(cc != null ? cc.getPurchaseOrder() : "") + "'"; // bestel-leveranciersnummer
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "TAX+7+VAT+++:::" + trimString(nf2.format(taxRate)) + "+S'"; // tax rate
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+124:" + trimString(numberFormatAmount.format(taxAmt)) + "'"; // tax amt
    volvoNumberOfRows++;
    sbuf += "\r\n";

    return sbuf;
  }

  /**
   * getVolvoTaxLine.
   * @param il InvoiceLineVarious
   * @return String
   */
  private String getVolvoTaxLine(InvoiceLineVarious il, NumberFormat numberFormatAmount) {
    String sbuf = "";
    int decimals = il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
    double taxRate = ABSUtil.round(il.getPercentage(), 2);
    double amt = ABSUtil.round(il.getAmount(), decimals);
    double overAmt = ABSUtil.round(il.getOverAmount(), decimals);

    sbuf += "TAX+7+VAT+++:::" + trimString(nf2.format(taxRate)) + "'"; // tax rate
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+124:" + trimString(numberFormatAmount.format(amt)) + "::4'"; // tax amt
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+125:" + trimString(numberFormatAmount.format(overAmt)) + "::4'"; // tax turnover
    volvoNumberOfRows++;
    sbuf += "\r\n";

    return sbuf;
  }

  // ------------------------------------------------------------------------------------------
  // ----------------------------- RIPPLINGER -------------------------------------------------
  // ------------------------------------------------------------------------------------------
  public void exportToEDIFaktRipplinger(ProxyCallbackProgressListener pl,
      OutputStreamWriter exportFile,
      OutputStreamWriter logFile, Transaction trans,
      Customer masterAccount,
      Date fromDate, Date toDate) throws ServerArchipelException, IOException {

    ArrayList invoices = pdInvoiceHeader.getInvoicesForEDIFaktRipplinger(trans,
        masterAccount.getID(),
        fromDate, toDate);
    if (invoices == null || invoices.size() == 0) {
      showErrorMessage(pl, logFile, res1.getString("No_invoice_found_to"));
      return;
    }

    pl.setNoOfUnitsBar(invoices.size());
    Iterator itInvoices = invoices.iterator();
    while (itInvoices.hasNext()) {
      InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
      // Each of these checks skips the whole invoice but still advances the progress bar, so the
      // bar reaches the invoice count.
      if (ih.getInvoiceBusinessUnit().getILNNumber() == 0) {
        showErrorMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("buNotExported") + ' ' +
            ih.getInvoiceBusinessUnit().getCode() + ' ' + ih.getInvoiceBusinessUnit().getDescription() + ' ' +
            res1.getString("not_defined"));
        pl.incrementBar();
        continue;
      }

      if (ih.getDebtor().getIlnNumber() == 0) {
        showErrorMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("msgDebtor") + ' ' +
            ih.getDebtor().getNumber() + ' ' + ih.getDebtor().getName() + ' ' +
            res1.getString("not_defined"));
        pl.incrementBar();
        continue;
      }

      if (ih.getCustomer().getIlnNumber() == 0) {
        showErrorMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("msgCustomer") + ' ' +
            ih.getCustomer().getNumber() + ' ' + ih.getCustomer().getName() + ' ' +
            res1.getString("not_defined"));
        pl.incrementBar();
        continue;
      }

      ArrayList invoiceLines = pdInvoiceLine.getLinesForEDIFaktRipplinger(trans, ih);
      if (invoiceLines == null || invoiceLines.size() == 0) {
        showErrorMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("noLines"));
        pl.incrementBar();
        continue;
      }

      pl.setNoOfSubunitsBar(invoiceLines.size());
      int seqNr = 1;

      String part_A_G = getInvoiceRipplingerAsStringFields_A_G(ih);
      String part_I_BU = getInvoiceRipplingerAsStringFields_I_BU(trans, ih, masterAccount);
      String part_DA_EF = getInvoiceRipplingerAsStringFields_DA_EF(trans, ih);

      int linesOK = 0;

      // The lines are set on the header before the per-line export, so code reached from the
      // header while the lines are written sees the same list.
      ih.setInvoiceLines(invoiceLines);

      Iterator itLines = invoiceLines.iterator();
      while (itLines.hasNext()) {
        InvoiceLine il = (InvoiceLine) itLines.next();

        String ean = "";

        String eanNr = getEANNumberAndNANNumber(trans, il.getInvoiceHeader(), il);

        // The EAN is the part before the first bar in the combined value; a value without a bar
        // would make substring fail.
        if (!eanNr.isEmpty() && eanNr.length() > 1)
          ean = eanNr.substring(0, eanNr.indexOf("|"));

        // A line without a usable EAN is logged and skipped, but the sequence number still
        // advances, so exported lines can have gaps in it.
        if (ean == null || ean.isEmpty() || ean.equals("0")) {
          showErrorMessage(pl, logFile, "\t" + res1.getString("InvoiceLine") + ' ' + il.getLineNumber() + ' ' +
              res1.getString("msgProduct") + ' ' +
              il.getCode() + ' ' + res1.getString("not_defined"));
        }
        else {
          // The header parts are built once per invoice and reused for every line; only the
          // sequence and the BV to CZ fields change per line.
          String line = part_A_G + ABSUtil.getFixLengthLong(seqNr, 7, true) + part_I_BU +
              getInvoiceRipplingerAsStringFields_BV_CZ(trans, il, Long.parseLong(ean)) + part_DA_EF;
          exportFile.write(line);
          linesOK++;
        }
        pl.incrementSubUnitsBar();
        seqNr++;
      }
      // An invoice counts as exported when at least one of its lines was written.
      if (linesOK > 0) {
        showMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("successfully_exported"));
      }
      else {
        showErrorMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("not_exported_") + ' ' + res1.getString("msgNoValidLines"));
      }
      pl.incrementBar();
    }
  }

  /**
   * Get the invoice as fields A to G for Ripplinger in the right format
   * @param ih invoice header
   * @return String with 37 length
   */
  private String getInvoiceRipplingerAsStringFields_A_G(InvoiceHeader ih) throws ServerArchipelException {

    // Fields A to D add up to 3 + 13 + 10 + 11 = 37 characters, so every line starts with the same
    // fixed layout.
    StringBuffer sbuf = new StringBuffer(37);
    // Field A: 3 positions, always "000"
    sbuf.append("000");

    // Field B: 13 positions: invoice number in 7 digits, then 6 zeros
    String invNrStr = getLast7Digits(ih.getInvoiceNumber()).trim();
    // pad the invoice number with leading zeros
    String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
    // Only the last 7 digits of the invoice number are kept, so invoice numbers that end alike
    // give the same field B.
    sbuf.append(strHelp);
    sbuf.append("000000");

    // Field C: 10 positions: debtor number in 7 digits, then 3 zeros
    sbuf.append(ABSUtil.getFixLengthLong(ih.getDebtor().getNumber(), 7, true));
    sbuf.append("000");

    // Field D: 11 positions: contract code in 7 digits (0 if not numeric), then 4 zeros
    long nr = 0;
    try {
      // A contract code that is missing or not numeric is written as 0 rather than stopping the
      // export.
      nr = Long.parseLong(ih.getContractCode());
    } catch (Exception e){}
    sbuf.append(ABSUtil.getFixLengthLong(nr, 7, true));
    sbuf.append("0000");

    return sbuf.toString();
  }


}
