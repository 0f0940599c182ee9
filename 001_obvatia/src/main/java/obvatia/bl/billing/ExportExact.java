/*
 * The caller fills the public fields and then calls writeLine or writeLineOnline; both build the
 * line in field order, turning null texts into empty fields and formatting amounts and rates with
 * a period as decimal separator whatever the default locale. The Online line drops the
 * processInCurrency column and quotes the text fields.
 */
package obvatia.bl.billing;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One line of the financial entries export to the Exact bookkeeping: the header line of a booking
 * (line number 0) or one of its ledger lines. The bookkeeping system fills the fields and writes the
 * line: semicolon-separated for the Exact import, comma-separated with quoted texts for Exact Online
 * (with the VAT columns only when VAT is exported).
 */
public class ExportExact {
    public int lineNumber;
    public String typeOfBooking;
    public String journal;
    public String period;
    public String financialYear;
    public String bookingTransaction;
    public String description;
    public String date;
    public String ledgerAccNr;
    public String debtorNr;
    public String creditor;
    public String invoiceNr;
    /**
     * amount is a primitive and is always written, 0.00 when unset; currencyRate and vatAmount are
     * Double, so null gives an empty field.
     */
    public double amount;
    public String processInCurrency;
    public String currencyCode;
    public Double currencyRate;
    public String vatCode;
    public Double vatAmount;

    /**
     * Shared patterns with US symbols and no grouping: 1234.5 formats as 1234.50 and a rate of 1.1
     * as 1.100000.
     */
    private static final DecimalFormat AMOUNT = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat RATE = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));

    /** A line for Exact Online or the Exact import; the caller writes it with the matching method. */
    public ExportExact(boolean online) {
    }

    /** The line for the Exact import. */
    public String writeLine() {
        StringBuilder sb = new StringBuilder();
        append(sb, String.valueOf(lineNumber), ';');
        append(sb, typeOfBooking, ';');
        append(sb, journal, ';');
        append(sb, period, ';');
        append(sb, financialYear, ';');
        append(sb, bookingTransaction, ';');
        append(sb, description, ';');
        append(sb, date, ';');
        append(sb, ledgerAccNr, ';');
        append(sb, debtorNr, ';');
        append(sb, creditor, ';');
        append(sb, invoiceNr, ';');
        append(sb, AMOUNT.format(amount), ';');
        append(sb, processInCurrency, ';');
        append(sb, currencyCode, ';');
        append(sb, currencyRate == null ? null : RATE.format(currencyRate.doubleValue()), ';');
        append(sb, vatCode, ';');
        // The last field gets no separator, so an Exact import line has 18 fields and 17
        // semicolons.
        sb.append(vatAmount == null ? "" : AMOUNT.format(vatAmount.doubleValue()));
        return sb.toString();
    }

    /** The line for Exact Online; the VAT code and amount only with exportVat. */
    public String writeLineOnline(boolean exportVat) {
        StringBuilder sb = new StringBuilder();
        append(sb, String.valueOf(lineNumber), ',');
        append(sb, quote(typeOfBooking), ',');
        append(sb, quote(journal), ',');
        // Period, financial year and date are written bare, not quoted, unlike the text fields.
        append(sb, period, ',');
        append(sb, financialYear, ',');
        append(sb, quote(bookingTransaction), ',');
        append(sb, quote(description), ',');
        append(sb, date, ',');
        append(sb, quote(ledgerAccNr), ',');
        append(sb, quote(debtorNr), ',');
        append(sb, quote(creditor), ',');
        append(sb, quote(invoiceNr), ',');
        append(sb, AMOUNT.format(amount), ',');
        append(sb, quote(currencyCode), ',');
        sb.append(currencyRate == null ? "" : RATE.format(currencyRate.doubleValue()));
        // Without exportVat the line ends right after the rate with no trailing comma, giving 15
        // fields instead of 17.
        if (exportVat) {
            sb.append(',').append(quote(vatCode)).append(',');
            sb.append(vatAmount == null ? "" : AMOUNT.format(vatAmount.doubleValue()));
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String value, char separator) {
        // Null becomes an empty field, and the separator is always appended after the value.
        sb.append(value == null ? "" : value).append(separator);
    }

    private static String quote(String value) {
        // Doubles embedded quotes and wraps the text, so He said "hi" becomes "He said ""hi""";
        // null stays an empty, unquoted field.
        return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
