/*
 * Loads a product's sizes and finishing methods through data-access objects and works out a
 * customer's rent business unit, each in the Transaction the caller passes in. The size list is
 * filtered after it is loaded, while the finishing methods are passed straight through. The rent
 * lookup chains two calls: first it finds the customer's product list row, then it loads the
 * details of that row's business unit.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.GenericService;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Service;

/**
 * The product work that the managers run inside their own transaction.
 */
@Service
public class ProductService extends GenericService {

	/**
	 * Transient, so these data-access references are left out if the service object is serialized.
	 */
	private transient IPDProductSize pdProductSize;
	private transient IPDProductFinishingMethod pdProductFinishingMethod;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDBusinessUnit pdBusinessUnit;

	/**
	 * The sizes of the product (ProductSize, a SizeDefinition), without the size "*" that stands
	 * for every size.
	 */
	public ArrayList getAllSizeDefinitionsForProductWithoutStar(Transaction trans, long productID) throws ServerArchipelException {
		ArrayList sizes = pdProductSize.loadAll(trans, productID);
		if (sizes == null) {
			return null;
		}
		// The list from loadAll is edited in place and returned. Removal goes through the
		// iterator, so the list can shrink while it is walked without a
		// ConcurrentModificationException. Every "*" entry goes, not only the first, and an entry
		// with a null code stays.
		for (Iterator it = sizes.iterator(); it.hasNext();) {
			SizeDefinition size = (SizeDefinition) it.next();
			if ("*".equals(size.getCode())) {
				it.remove();
			}
		}
		return sizes;
	}

	/**
	 * The finishing methods of the product (ProductFinishingMethod, a FinishingMethod).
	 */
	public ArrayList getAllFinishingMethodsForProduct(Transaction trans, long productID) throws ServerArchipelException {
		return pdProductFinishingMethod.loadAll(trans, productID);
	}

	/**
	 * The finishing methods of the product; a finishing method holds no special charges, so this is
	 * the same list as getAllFinishingMethodsForProduct.
	 */
	public ArrayList getAllFinishingMethodsForProductWithoutSpecialCharge(Transaction trans, long productID) throws ServerArchipelException {
		return pdProductFinishingMethod.loadAll(trans, productID);
	}

	/**
	 * The business unit that charges the rent of the customer's product, size and finishing
	 * method (its row active today): its code, with withDescription also its description; empty
	 * when the row has no rent business unit or there is no row.
	 */
	public String getBusinessUnitRentForPLPC(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, boolean withDescription)
			throws ServerArchipelException {
		ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCRentBU(trans, customerID, productID, sizeID, finishingMethodID, null);
		if (plpc == null || plpc.getRentBusinessUnit() == null) {
			return "";
		}
		BusinessUnit bu = plpc.getRentBusinessUnit();
		// The business unit is passed to loadInfo before its code and description are read, so the
		// text reflects what that call leaves on the object. Example: code "B1" with description
		// "Rent" gives "B1 Rent" when withDescription is set, else "B1".
		pdBusinessUnit.loadInfo(trans, bu);
		return withDescription ? bu.getCode() + " " + bu.getDescription() : bu.getCode();
	}
}
