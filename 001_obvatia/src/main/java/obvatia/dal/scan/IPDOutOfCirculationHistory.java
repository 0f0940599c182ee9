package obvatia.dal.scan;

import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDOutOfCirculationHistory extends IPersistenceDelegate<OutOfCirculationHistory>
{
	void setLinesToInvoiced(Transaction transaction, ArrayList restockingLines, InvoiceHeader invoiceHeader) throws ServerArchipelException;
}
