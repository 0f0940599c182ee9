package obvatia.dal.scan;

import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.scan.EmblemHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDEmblemHistory extends IPersistenceDelegate<EmblemHistory>
{
	void setLinesToInvoiced(Transaction trans, ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;
}
