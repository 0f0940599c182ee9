package obvatia.bl.billing;

import java.util.ArrayList;

import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;
import obvatia.util.ITableRowHelper;

/**
 * The row of an AR transaction in the financial details of a customer: key, date, type, debit or
 * credit, invoice number, amount, open amount and the remark.
 */
public class AllARTransactionTableRowHelper implements ITableRowHelper {
    private final Language language;

    public AllARTransactionTableRowHelper(AppServer appServer, Language language) {
        this.language = language;
    }

    public ArrayList mapObjectToRow(Object object) {
        ARTransaction at = (ARTransaction) object;
        ArrayList row = new ArrayList();
        row.add(Long.valueOf(at.getID()));
        row.add(at.getArtransactionDate());
        ARTransactionType type = at.getARTransactionType();
        row.add(type == null ? null : type.getFactoryDescription());
        row.add(at.getDebitCredit());
        row.add(Long.valueOf(at.getInvoiceNumber()));
        row.add(Double.valueOf(at.getAmount()));
        row.add(Double.valueOf(at.getAmountOpen()));
        row.add(at.getRemark());
        return row;
    }
}
