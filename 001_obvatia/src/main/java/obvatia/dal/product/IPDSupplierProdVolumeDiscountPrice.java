/*
 * Persistence delegate for SupplierProdVolumeDiscountPrice whose loadAll reads a supplier
 * product's prices against a java.sql.Date, with flags for valid-only rows and history.
 */
package obvatia.dal.product;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.product.SupplierProdVolumeDiscountPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSupplierProdVolumeDiscountPrice extends IPersistenceDelegate<SupplierProdVolumeDiscountPrice>
{
	ArrayList loadAll(Transaction transaction, long supplierProductID, Date date, boolean onlyValid, boolean withHistory) throws ServerArchipelException;
}
