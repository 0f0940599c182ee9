/*
 * Declares the data access for OR pack products, on top of IPersistenceDelegate for ProductORPack.
 * It covers unique pack lookups by unique item id, OR history, label and customer reports, order
 * lists, assembly data, and per-product settings such as treatment type or label layout. Every
 * method takes a Transaction from the caller and declares ServerArchipelException. Most collection
 * results are raw ArrayList, so callers must cast the elements themselves; getDataForAssemblePacks
 * is the one typed result.
 */
package obvatia.dal.ors;

import obvatia.bl.product.TreatmentType;

import obvatia.bl.scan.UniqueORPack;

import obvatia.dto.ors.DTOAssemblePacks;

import java.util.ArrayList;

import java.sql.Date;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOORPackStatusControlLabels;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.ors.ProductORPack;
import obvatia.dal.IPersistenceDelegate;

public interface IPDProductORPack extends IPersistenceDelegate<ProductORPack> {

	public ArrayList getAllProductsByExpirationCode(Transaction trans, long expCodeID, SelectionCriteria sc) throws ServerArchipelException;
	public UniqueORPack getUniqueORPackWithContents(Transaction trans, long uniqueItemID, boolean isRaggedItem) throws ServerArchipelException;
	public UniqueORPack getUniqueORPack(Transaction trans, long uniqueItemID) throws ServerArchipelException;
	public ArrayList getORHistory(Transaction trans, SelectionCriteria sc, long id, boolean isRagged) throws ServerArchipelException;
	public ProductORPack getProductOrPack(Transaction trans, long pID) throws ServerArchipelException;
	/**
	 * Four overloads. The one-argument form takes only an id; the others add checkDelivered, then
	 * checkinscan, then checkcanceled and checkrecalled.
	 */
	public UniqueORPack isORPackContents(Transaction trans, long uniqueItemID, boolean checkDelivered) throws ServerArchipelException;
	public UniqueORPack isORPackContents(Transaction trans, long uniqueItemID, boolean checkDelivered, boolean checkinscan) throws ServerArchipelException;
	public UniqueORPack isORPackContents(Transaction trans, long uniqueItemID, boolean checkDelivered, boolean checkinscan, boolean checkcanceled, boolean checkrecalled) throws ServerArchipelException;
	public UniqueORPack isORPackContents(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * getORLabelsInfo and getORCustomerInfo take identical parameter lists, including the int
	 * switches and a two-date range, so the same filter values can be passed to both.
	 */
	public ArrayList getORLabelsInfo(Transaction trans, SelectionCriteria sc, int type, int showLabels, long customerID, long deliveryPointID, long procBUID, long deliverToBUID, int showForOr, Date date, Date date2) throws ServerArchipelException;
	public ArrayList getORCustomerInfo(Transaction trans, SelectionCriteria sc, int type, int showLabels, long customerID, long deliveryPointID, long procBUID, long deliverToBUID, int showForOr, Date date, Date date2) throws ServerArchipelException;
	public ArrayList getORCustomerDetailsInfo(Transaction trans, long packingNoteID) throws ServerArchipelException;
	public ArrayList getOROrders(Transaction trans, long orPackID, long sizeDefinitionID, long finishingMethod, long procBUID, long packerI, SelectionCriteria sc) throws ServerArchipelException;
	public void saveOrUpdateORLabelsPerWorkstation(Transaction trans, DTOORPackStatusControlLabels info, boolean deleteAll) throws ServerArchipelException;
	/**
	 * packingDate is a boxed Long, so unlike the primitive ids it can be passed as null.
	 */
	public ArrayList getORProcessOrders(Transaction trans, long id, long productID, int sterile, Long packingDate) throws ServerArchipelException;
	public ArrayList getAllORProductsMinimalInfo(Transaction trans) throws ServerArchipelException;
	public int getLabelsPerORPack(Transaction trans, long productPackID) throws ServerArchipelException;
	/**
	 * This method and getDataForAssemblePacks take the same SelectionCriteria; this one returns a
	 * single Date and the other a typed DTO list.
	 */
	public Date getFirstDateWithAssemblePacksData(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
	public ArrayList<DTOAssemblePacks> getDataForAssemblePacks(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Product, size definition and finishing method ids are passed together, and the count comes
	 * back as a long.
	 */
	public long getAvailableLabelsForProductID(Transaction trans, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public int getDaySterileForProduct(Transaction trans, long id) throws ServerArchipelException;
	public TreatmentType getTreatmentTypeFromProductORPack(Transaction trans, long id) throws ServerArchipelException;
	public long getAssemblyLabelLayoutIDFromProductORPack(Transaction trans, long id) throws ServerArchipelException;

	public boolean existsORPackForUniqueItem(Transaction trans, long id) throws ServerArchipelException;
	public boolean isORPackCooledDown(Transaction trans, long id) throws ServerArchipelException;

}
