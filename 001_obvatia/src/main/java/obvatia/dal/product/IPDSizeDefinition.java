/*
 * Persistence delegate for SizeDefinition that lists sizes for many contexts: language,
 * conversion, supplier model or product, route download, web average delivery, stockroom and item
 * dispense. It also finds matching or special sizes and fills product-size data onto a given
 * SizeDefinition. Return types vary between raw ArrayList, typed List and DTO lists, so each
 * caller depends on the element type its method declares.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseSizeDefinitionDTO;
import obvatia.dto.ra.SizeDTO;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSizeDefinition extends IPersistenceDelegate<SizeDefinition>
{
	/**
	 * Takes a list of IDs and one language and returns item-dispense DTOs rather than
	 * SizeDefinition objects.
	 */
	List<ItemDispenseSizeDefinitionDTO> getAllSizeDefinition(Transaction trans, List<Long> sizeDefinitionIds, long languageId) throws ServerArchipelException;

	ArrayList getAllSizeDefinitions(Transaction trans, long languageID, boolean onlyActive) throws ServerArchipelException;

	ArrayList getAllSizesForConversion(Transaction trans, long customerID, String customerField, long productID) throws ServerArchipelException;

	List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(Transaction trans, long productID, long supplierModelID) throws ServerArchipelException;

	List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(Transaction trans, long productID, long aggSupplierProductSizeID) throws ServerArchipelException;

	List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(Transaction trans, long productID, long aggSupplierProductID) throws ServerArchipelException;

	ArrayList<SizeDTO> getAllSizesForRA(Transaction trans, List<Customer> customerList) throws ServerArchipelException;

	ArrayList<SizeDefinition> getAllSizesForWebAvgDelivery(Transaction trans, long customerID, long productID, long languageID) throws ServerArchipelException;

	ArrayList getAllStockRoomSize(Transaction trans, long locationID, long productID) throws ServerArchipelException;

	String getDescription(Transaction trans, long parentID, long languageID) throws ServerArchipelException;

	SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(Transaction trans, long productID, long aggSupplierProductSizeID) throws ServerArchipelException;

	/**
	 * Both overloads return the same ID, one inside the caller's Transaction and one without.
	 */
	long getSizeStarID(Transaction trans) throws ServerArchipelException;

	long getSizeStarID() throws ServerArchipelException;

	/**
	 * The only method in this delegate that declares no ServerArchipelException.
	 */
	long getSpecialSizeID(Transaction trans);

	/**
	 * Returns void, so its results land on the SizeDefinition passed in.
	 */
	void loadProductSizeDefined(Transaction trans, SizeDefinition size, long customerID, long prodID) throws ServerArchipelException;

	/**
	 * Runs SQL text supplied by the caller and returns one String, so the caller chooses which
	 * column and row are read.
	 */
	String selectOneColumnGeneric(Transaction transaction, String sql) throws ServerArchipelException;
}
