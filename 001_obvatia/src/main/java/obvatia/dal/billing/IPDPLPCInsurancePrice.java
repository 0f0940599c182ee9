package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PLPCInsurancePrice.
 */
public interface IPDPLPCInsurancePrice extends IPersistenceDelegate<PersistentObject> {

	GenericPrice findPLPCInsurancePriceForInvoiceLines(Transaction trans, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException;

	ArrayList getAllPLPCInsurancePrices(Transaction trans, ProductListPerCustomer productListPerCustomer) throws ServerArchipelException;

	ArrayList getAllPLPCInsurancePrices(Transaction trans, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;
}
