package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.SelectionCriteria;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class EDIFaktSystem  extends MethodObject {
    protected IPDInvoiceLine pdInvoiceLine;
    protected IPDTaxGroup pdTaxGroup;

    /**
     * SimpleDateFormat is not thread-safe, so one instance of this class must not format dates
     * from several threads at once.
     */
    protected SimpleDateFormat 	dateFormatS        = new SimpleDateFormat("dd/MM/yy");

    private String getEDI_ExportLine_IH_253_248(InvoiceHeader invoiceHeader) {
        String exportLine = "";

        // The invoice number is cut to its last 7 characters, then zero-padded to 7 and
        // space-padded to 10, so field [0] is always 10 wide. Field [2] reuses the same cut number
        // zero-padded to 8.
        String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
        String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
        strHelp = ABSUtil.rightPad(strHelp,10,' ');
        exportLine = exportLine.concat(strHelp + "|"); // [0] factuurnummer

        exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|");  // [1]

        exportLine = exportLine.concat(ABSUtil.LeftPad(invNrStr, 8, '0') + "|"); //[2] factuurnummer, 8 posities

        // Any negative pay amount makes the line a credit, regardless of invoice type. Types 1 and
        // 4 give I; every other non-negative invoice gives D.
        if (invoiceHeader.getPayThisAmount() < 0)
            strHelp = "C";  //Credit  ?????
        else
            if (invoiceHeader.getInvoiceType() == 4 || invoiceHeader.getInvoiceType() == 1)
                strHelp = "I";  //Invoice    //TODO : is dat wel goed??? Daar heb ik geen idee van...
            else
                strHelp = "D";  //Debet

        exportLine = exportLine.concat(strHelp + "|"); //[3] factuurtype

        exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|"); //[4]
        exportLine = exportLine.concat(" |");  //[5] OC_DATUM: wordt niet meegestuurd
        exportLine = exportLine.concat(" |");  //[6] VERVALDATUM: wordt niet meegestuurd
        exportLine = exportLine.concat(((invoiceHeader.getDebtor().getNumber() == 253) ? "BRC" : "BWG") +"|");  //[7] debiteur 253 = BRC, anders BWG

        // Debiteur 253: EXTERN_NR met 6 posities, anders 5 cijfers met voorloopnullen
        String strExternNr = HelperTools.trim2(invoiceHeader.getContractCode());
        // For debtor 253 the contract code is left-aligned in 6 positions; for any other debtor it
        // is zero-padded on the left to 5.
        if (invoiceHeader.getDebtor().getNumber() == 253)
            strExternNr = ABSUtil.rightPad(strExternNr, 6, ' ');
        else
            strExternNr = ABSUtil.LeftPad(strExternNr, 5, '0');

        exportLine = exportLine.concat(strExternNr + "|"); //[8] EXTERN NR:

        exportLine = exportLine.concat(invoiceHeader.getCurrency().getCode() + "|");  //[9]
        exportLine = exportLine.concat(" |");  //[10] PROCENTEN: wordt niet meegestuurd
        exportLine = exportLine.concat(" |");  //[11] TOESLAG: wordt niet meegestuurd
        exportLine = exportLine.concat(" |");  //[12] CORR_TOT_NETTO: wordt niet meegestuurd
        exportLine = exportLine.concat(" |");  //[13] CORR_OMZTOT: wordt niet meegestuurd

        // Empty or null name, street and city are replaced by one space so every field between the
        // bars is non-empty. The customer and visit address themselves are not null-checked here.
        String strHelp2 = invoiceHeader.getCustomer().getLegalName();  //[14] Nodig voor EDI_ADRESREGEL
        if(strHelp2==null||strHelp2.length()==0)
            strHelp2 = " ";
        exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp2, 21) + "|");  //[14] naam, eerste 21 tekens
        strHelp2 = invoiceHeader.getCustomer().getVisitAddress().getStreet();
        if(strHelp2==null || strHelp2.length()==0)
            strHelp2 = " ";
        exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp2,21) + "|");  //[15] straat, eerste 21 tekens
        strHelp2 = invoiceHeader.getCustomer().getVisitAddress().getCity();
        if(strHelp2==null || strHelp2.length()==0)
            strHelp2 = " ";
        exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp2,21) + "|");  //[16] plaats, eerste 21 tekens

        // Each blank field is written as a single space before the bar, keeping the field count
        // fixed: 18 here for [17]-[34].
        for (int i = 0; i < 18; i++) exportLine = exportLine.concat(" |");  //[17]-[34] NAWEB_VELDEN: wordt niet meegestuurd

        // Amounts are only made positive when the total to pay is negative (a credit). On a debit
        // invoice a negative amount keeps its sign.
        double amt = invoiceHeader.getTotalAmountExclVAT();
        if(invoiceHeader.getPayThisAmount() < 0){
            if(amt < 0) amt = -1 * amt;
        }
        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2) + "|");  //[35] BASIS_BED_NG [SOM_BRUTO en SOM_NETTO in de boekhouding]
        amt = invoiceHeader.getPayThisAmount();
        if(invoiceHeader.getPayThisAmount() < 0){
            if(amt < 0) amt = -1 * amt;
        }

        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2) + "|");  //[36] FACTUURBEDRAG

        for (int i = 0; i < 4; i++) exportLine = exportLine.concat(" |");  //[37]-[40] OPM_REGELS: wordt niet meegestuurd

        return exportLine;
    }

    private String getEDI_ExportLine_IH_264_218(InvoiceHeader invoiceHeader) {
        String exportLine = "";

        String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
        String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
        strHelp = ABSUtil.rightPad(strHelp,10,' ');
        exportLine = exportLine.concat(strHelp + "|"); // [0] ABS_FACT_NR

        // Same C/I/D rule as the 253/248 header, kept identical so both formats classify an
        // invoice the same way.
        if (invoiceHeader.getPayThisAmount() < 0)
            strHelp = "C";  //Credit  ?????
        else
            if (invoiceHeader.getInvoiceType() == 4 || invoiceHeader.getInvoiceType() == 1)
                strHelp = "I";  //Invoice    //TODO : is dat wel goed??? Daar heb ik geen idee van...
            else
                strHelp = "D";  //Debet

        exportLine = exportLine.concat(strHelp + "|"); //[1] FATYPE:

        exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|"); //[2] OC_DATUM:

        exportLine = exportLine.concat(ABSUtil.LeftPad(invNrStr, 8, '0') + "|"); //[3] factuurnummer, 8 posities

        exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|"); //[4]

        exportLine =  exportLine.concat("LICU|"); //DEBCODE as EDI FAKT SYSTEEM

        exportLine = exportLine.concat((invoiceHeader.getDebtor().getNumber()==218?"MUMU":"MUCD")+"|"); //BEST: 218 as customer 264

        String strExternNr = HelperTools.trim2(invoiceHeader.getContractCode());
        strExternNr = ABSUtil.LeftPad(strExternNr, 13, '0');
        exportLine = exportLine.concat(strExternNr + "|"); //EXTERN CONTRACT

        // Now concatenate in the only right order:
        strHelp ="";
        // Customer, street and city are each null-checked because this format joins them into one
        // field. The commas are always added, so an absent customer gives ",,", padded to 35.
        if (invoiceHeader.getCustomer()!=null) {
            if (invoiceHeader.getCustomer().getLegalName()!=null)
                strHelp = strHelp + invoiceHeader.getCustomer().getLegalName();
        }

        strHelp = strHelp + ",";
        if ((invoiceHeader.getCustomer()!=null) && (invoiceHeader.getCustomer().getVisitAddress()!=null) &&
            (invoiceHeader.getCustomer().getVisitAddress().getStreet()!=null)) {
            strHelp = strHelp + invoiceHeader.getCustomer().getVisitAddress().getStreet();
        }

        strHelp = strHelp + ",";
        if ((invoiceHeader.getCustomer()!=null) && (invoiceHeader.getCustomer().getVisitAddress()!=null) &&
            (invoiceHeader.getCustomer().getVisitAddress().getCity()!=null)) {
                strHelp = strHelp + invoiceHeader.getCustomer().getVisitAddress().getCity();
        }

        // Name, street and city are padded and then cut so this field is exactly 35 characters.
        exportLine = exportLine.concat(ABSUtil.getFirstNDigits(ABSUtil.rightPad(strHelp,35,' '),35)+"|"); //NAME OUT

        exportLine = exportLine.concat(invoiceHeader.getCurrency().getCode() + "|");  // CURR code

        for (int i = 0; i < 4; i++) exportLine = exportLine.concat(" |");  //PROCENTEN->NAWEB: wordt niet meegestuurd

        double amt = invoiceHeader.getTotalAmountExclVAT();
        if(invoiceHeader.getPayThisAmount() < 0){
            if(amt < 0) amt = -1 * amt;
        }
        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2)+ "|");  //BASIS_BED_NG [SOM_BRUTO en SOM_NETTO in de boekhouding]

        // VAT total is derived as pay amount minus amount excl. VAT: 121.00 - 100.00 gives 21.00.
        // For a credit, -121.00 - -100.00 gives -21.00, exported as 21.00.
        amt = invoiceHeader.getPayThisAmount()-invoiceHeader.getTotalAmountExclVAT();
        if(invoiceHeader.getPayThisAmount() < 0){
            if(amt < 0) amt = -1 * amt;
        }

        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2)+ "|");  //TOTAL VAT

        amt = invoiceHeader.getPayThisAmount();
        if(invoiceHeader.getPayThisAmount() < 0){
            if(amt < 0) amt = -1 * amt;
        }
        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2)+ "|");  //GROSS

        return exportLine;
    }

    private String getEDI_ExportLine_IL_253_248(Transaction trans,
                                                InvoiceHeader invoiceHeader,
                                                InvoiceLine invoiceLine) {
        String exportLine = "";

        String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
        String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
        strHelp = ABSUtil.rightPad(strHelp,10,' ');
        exportLine = exportLine.concat(strHelp + "|");  //[0] FACTNR

        exportLine = exportLine.concat(ABSUtil.getFixLengthLong(invoiceLine.getLineNumber(),6,true) + "|");  //[1] VOLGNR: "1" moet worden "000001"

        // Only three blank fields are written here even though the comment names [2]-[17]; the
        // next field follows directly after them.
        for (int i = 0; i < 3; i++) exportLine = exportLine.concat(" |");  //[2]-[17] REGNR, %_VERZAMEL, WNR, uitgesplitst MATERIAAL, ARBEID en TOESLAG: wordt niet meegestuurd

        exportLine = exportLine.concat(ABSUtil.getFirstNDigits(invoiceLine.getDescription(),32) + "|");  //[18] OMSCH = voor trans_fakt

        String strQty = "";
        // A quantity is written without decimals only when it is whole: 3.0 gives "3", while 2.5
        // fails the check and is written via String.valueOf with any comma replaced by a dot.
        if(Math.round(invoiceLine.getBilledQty()) == (long)invoiceLine.getBilledQty())
            strQty = String.valueOf((long)invoiceLine.getBilledQty());
        else
            strQty = String.valueOf(invoiceLine.getBilledQty()).replace(',','.');

        exportLine = exportLine.concat(strQty + "|");  //[19] AANTAL: zonder decimalen als het aantal geheel is

        // Line amounts are always exported unsigned, whatever the header sign; the C type on the
        // header is what marks a credit.
        double amt = invoiceLine.getAmount();
        if(amt < 0){
            amt = -1 * amt;
        }

        // A price of -999 is treated as "no price". A zero price with a nonzero quantity is
        // derived from the absolute amount: amount -30.00, quantity 4 gives 7.50. With a zero
        // quantity the price stays 0 to avoid dividing by zero.
        double price = invoiceLine.getPrice();
        if(price==-999)
            price = 0;
        if(price==0 && invoiceLine.getBilledQty()!=0)
            price = amt / invoiceLine.getBilledQty();

        exportLine = exportLine.concat(ABSUtil.getDouble(price,'.',2) + "|");  //[20] BEDRAG: "15" moet worden "15.00"
        exportLine = exportLine.concat("1|");  //[21] HEEMAANTAL: deeleenheid in "deeleenheid"
        exportLine = exportLine.concat("NAR|");  //[22] EENHEID
        exportLine = exportLine.concat(" |");  //[23] PROCENTEN: wordt niet meegestuurd

        exportLine = exportLine.concat("1|");  //[24] CORR_PRIJS: vast 1
        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2) + "|");  //[25] REGELNETTO

        // btwgroup
        if (invoiceLine.getTaxGroup() == null) {
            exportLine = exportLine.concat(" |");  // [26] CODE: -
            exportLine = exportLine.concat("0.00|");  // [27] PERCENTAGE: -
            exportLine = exportLine.concat("0.00|");  // [28] BTW_BEDRAG: -
        }
        else {
            String exportVATCode = this.getVatCode(trans, invoiceLine.getTaxGroup().getCode(), invoiceHeader.getCustomer().getCountry().getID());

            // Only the first character of the export code is sent. If both the export code and the
            // tax group code are blank or null, trim/substring throws here; this branch only
            // checks that the tax group is not null.
            exportLine = exportLine.concat(exportVATCode.trim().substring(0,1) + "|");  // [26] CODE: eerste teken van de exportcode van de btw-groep
            double percentage = this.getVATRate(trans, invoiceHeader.getID(), invoiceLine.getTaxGroup().getCode());
            exportLine = exportLine.concat(ABSUtil.getDouble(percentage,'.',2) + "|");  // [27] PERCENTAGE: "6" moet worden "6.00"

            // VAT is recomputed per line from the rate and the signed line amount, then made
            // positive. Example: 21% of -15.50 gives -3.2550, rounded to -3.26 (assuming half-up
            // rounding in ABSUtil.round), and 3.26 is exported.
            double vatAmount = ABSUtil.round(percentage * invoiceLine.getAmount() / 100, 2);
            if(vatAmount < 0){
              vatAmount = -1 * vatAmount;
            }

            exportLine = exportLine.concat(ABSUtil.getDouble(vatAmount,'.',2) + "|");  // [28] BTW_BEDRAG: "... 0" moet worden "... 0.00"
        }

        for(int i=0;i<3;i++) exportLine = exportLine.concat(" |");  // [29] VERPAKT_PRODUCT: wordt niet meegestuurd
                                                                    // [30] AANTALFALEN: wordt niet meegestuurd
                                                                    // [31] MATERIAALSOORT: wordt niet meegestuurd

        exportLine = exportLine.concat(strQty + "|");  // [32] AANTALEURO: zijn dezelfde waarden als [19]

        for(int i=0;i<15;i++) exportLine = exportLine.concat(" |");  //[33]-[47] ANY: wordt niet meegestuurd

        return exportLine;
    }

    private String getEDI_ExportLine_IL_264_218(Transaction trans,
                                          InvoiceHeader invoiceHeader,
                                          InvoiceLine invoiceLine) {
        String exportLine="";

        String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
        String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
        strHelp = ABSUtil.rightPad(strHelp,10,' ');
        exportLine= exportLine.concat(strHelp + "|");  //[0] Invoice Nr For Link

        exportLine= exportLine.concat(ABSUtil.getFixLengthLong(invoiceLine.getLineNumber(),6,true)+ "|"); //[1] LINE_NO

        // Material number and warehouse are constant for every line in this format.
        exportLine= exportLine.concat("0000000217916|");//[2] MATERIAL ; FIXED

        exportLine= exportLine.concat("LICU|"); //[3] warehouse

        exportLine= exportLine.concat(ABSUtil.getFirstNDigits(invoiceLine.getDescription().trim(),35)+"|"); //[4] OMSCH = voor trans_fakt

        String strQty = "";
        if(Math.round(invoiceLine.getBilledQty()) == (long)invoiceLine.getBilledQty())
            strQty = String.valueOf((long)invoiceLine.getBilledQty());
        else
            strQty = String.valueOf(invoiceLine.getBilledQty()).replace(',','.');

        exportLine = exportLine.concat(strQty + "|");  //[5] AANTAL: zonder decimalen als het aantal geheel is

        double amt = invoiceLine.getAmount();
        if(amt < 0){
            amt = -1 * amt;
        }

        double price = invoiceLine.getPrice();
        if(price==-999)
            price = 0;
        if(price==0 && invoiceLine.getBilledQty()!=0)
            price = amt / invoiceLine.getBilledQty();

        exportLine = exportLine.concat(ABSUtil.getDouble(price,'.',2) + "|");  //[6] BEDRAG: "15" moet worden "15.00"
        exportLine = exportLine.concat("1|");  //[7] HEEMAANTAL: deeleenheid in "deeleenheid"
        exportLine = exportLine.concat("NAR|");  //[8] EENHEID
        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2) + "|");  //[9] bedrag

        // btwgroup
        if(invoiceLine.getTaxGroup() == null || invoiceLine.getTaxGroup().getCode() == null || invoiceLine.getTaxGroup().getCode().trim().equals("")){
            exportLine = exportLine.concat(" |");  // [10] CODE: -
            exportLine = exportLine.concat("0.00|");  // [11] PERCENTAGE: -
            exportLine = exportLine.concat("0.00|");  // [12] BTW_BEDRAG: -
        }
        else{
            String exportVATCode = this.getVatCode(trans, invoiceLine.getTaxGroup().getCode(), invoiceHeader.getCustomer().getCountry().getID());

            // Same first-character rule as the 253/248 line; here the guard above already rejects
            // null or blank tax group codes, but a blank export code still falls back to the tax
            // group code.
            exportLine = exportLine.concat(exportVATCode.trim().substring(0,1) + "|");  // [10] CODE: eerste teken van de exportcode van de btw-groep
            double percentage = this.getVATRate(trans, invoiceHeader.getID(), invoiceLine.getTaxGroup().getCode());
            exportLine = exportLine.concat(ABSUtil.getDouble(percentage,'.',2) + "|");  // [11] PERCENTAGE: "6" moet worden "6.00"

            // Same per-line VAT rule as the 253/248 line: rate times signed amount, rounded to 2
            // decimals, then the sign dropped.
            double vatAmount = ABSUtil.round(percentage * invoiceLine.getAmount() / 100, 2);
            if(vatAmount < 0){
              vatAmount = -1 * vatAmount;
            }

            exportLine = exportLine.concat(ABSUtil.getDouble(vatAmount,'.',2) + "|");  // [12] BTW_BEDRAG: "... 0" moet worden "... 0.00"
        }

        return exportLine;
    }

    /**
     * Looks up the percentage from the invoice's own VAT lines (line type 18) that carry this tax
     * group code, so the rate is the one stored on the invoice, not the current master rate. Falls
     * back to 0 when no such line exists, when the first match is not an InvoiceLineVarious, or
     * when the lookup throws; the error is only logged, so a missing VAT line silently exports
     * 0.00.
     */
    protected double getVATRate(Transaction trans,
                                long invoiceHeaderID,
                                String taxGroupCode) {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderID), 9);
        sc.addCondition("invoiceLineType", 1, Long.valueOf(18L), 9); // VAT lines of type "various"
        sc.addCondition("code", 1, taxGroupCode, 9);

        try{
            ArrayList ial = pdInvoiceLine.getCollection(trans, sc, false);
            if(ial != null && ial.size() > 0){
                if(ial.get(0) instanceof InvoiceLineVarious)
                    return ((InvoiceLineVarious)ial.get(0)).getPercentage();
                else
                    return 0;
                }
            else
                return 0;
            }
        catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            return 0;
            }
        }

    /**
     * Returns the tax group's export code for the customer's country when one is set and not
     * blank, otherwise the tax group code itself. A lookup failure is logged and also falls back
     * to the plain code, so callers always get the input code back at worst.
     */
    protected String getVatCode(Transaction trans, String taxGroupCode, long countryID) {
        try{
            TaxGroup tg = pdTaxGroup.getTaxGroupForCode(trans, taxGroupCode, countryID);
            if(tg != null && tg.getExportCode() != null && !(tg.getExportCode().trim().equals("")))
                return tg.getExportCode();
            else
                return taxGroupCode;
        }
        catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            return taxGroupCode;
        }
    }
}
