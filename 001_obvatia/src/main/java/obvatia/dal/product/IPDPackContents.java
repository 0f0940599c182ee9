/*
 * Declares data access for PackContents, typed through IPDPOChild. Most reads return raw
 * ArrayLists whose elements the caller must cast. loadAllActive, loadAllPackContents, the
 * group-by-product query and the label-printing query return typed PackContents lists instead.
 * Several reads take a java.sql.Date for delivery or fulfillment alongside the ids. Every method
 * takes the caller's Transaction first and throws ServerArchipelException.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.PackContents;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDPackContents extends IPDPOChild<PackContents> {
    /**
     * Keyed by a barcode String rather than an id; the list it returns is untyped.
     */
    public ArrayList getCollectionForQuickLoad(Transaction t, String barcode)
            throws ServerArchipelException;

    public boolean isProductaPackContent(Transaction t, long productId)
            throws ServerArchipelException;

    public ArrayList getPackContentsWithNoPLPC(Transaction t, long packId,
                                               long customerID) throws ServerArchipelException;

    public ArrayList getUniqueORPackContents(Transaction t, long idOrPack)
            throws ServerArchipelException;

    /**
     * Both ids are longs, product first and pack second; swapping them still compiles.
     */
    public boolean isParentPack(Transaction t, long productID, long packID)
            throws ServerArchipelException;

    public boolean packHasOnlyUniquelyCodedItems(Transaction t, long packId)
            throws ServerArchipelException;

    /**
     * Writes rather than reads: it builds content for a packing note line from a unique item
     * inside the caller's transaction.
     */
    public void createPNLContentForORPack(Transaction t,
                                          PackingNoteLine packingNoteLine, UniqueItem uniqueItem)
            throws ServerArchipelException;

    /**
     * Removes by pack id, whereas removeAllPNLContents removes by packing note id; the two keys
     * are different and must not be mixed.
     */
    public void removeAllContents(Transaction t, long packId)
            throws ServerArchipelException;

    /**
     * The second overload also takes a fulfillmentDate; both are keyed by product id.
     */
    public ArrayList getAggregateContent(Transaction t, long productID)
            throws ServerArchipelException;

    public ArrayList getAggregateContent(Transaction t, long productID,
                                         Date fulfillmentDate) throws ServerArchipelException;

    public ArrayList getPackContentsForScanUniqueItemInGivenPack(
            Transaction t, long idRuOrPack, long idScanUniqueItem)
            throws ServerArchipelException;

    /**
     * Returns a raw list; getCollectionForAssembleOrPackGroupByProduct takes the same
     * SelectionCriteria but returns typed PackContents.
     */
    public ArrayList getCollectionForAssembleOrPack(Transaction t,
                                                    SelectionCriteria sc) throws ServerArchipelException;

    /**
     * sortPackContent sorts by description and merges equal product, size and finishing rows.
     */
    public ArrayList getCollectionForAssembleOrPack(Transaction t,
                                                    SelectionCriteria sc, boolean sortPackContent)
            throws ServerArchipelException;

    /**
     * Returns a double for one product and size in a pack at the given pack delivery date.
     */
    public double getMTheoreticalWeightForPack(Transaction t, long idOrPack,
                                               long idProduct, long idProductSize, Date packDeliveryDate)
            throws ServerArchipelException;

    /**
     * One of two getMaxSequenceNumber overloads: this one is keyed by a PersistentObject, the
     * other by pack, product, size and finishing ids.
     */
    public int getMaxSequenceNumber(Transaction t, PersistentObject po)
            throws ServerArchipelException;

    public ArrayList getPackContentsForASCIIDeliveryNote(Transaction t,
                                                         long packID, long custLanguageID) throws ServerArchipelException;

    public void removeAllPNLContents(Transaction t, long idPackingNote)
            throws ServerArchipelException;

    /**
     * packType decides the order of the contents: 1 by pack sequence, 2 by pack sequence or row.
     */
    public ArrayList<PackContents> loadAllActive(Transaction t, long parentID,
                                                 Date packDeliveryDate, int packType) throws ServerArchipelException;

    /**
     * templateType is an int code from the caller, like packType in loadAllActive; this interface
     * does not fix its values.
     */
    public ArrayList<PackContents> loadAllPackContents(Transaction t,
                                                       long parentID, Date fulfillmentDate, int templateType)
            throws ServerArchipelException;

    public boolean isFMDefinedInPackContents(Transaction t, long packId, long uiID)
            throws ServerArchipelException;

    public int getMaxSequenceNumber
            (Transaction t, long packId, long idProduct, long idProductSize, long finID)
            throws ServerArchipelException;

    public ArrayList<PackContents> getCollectionForAssembleOrPackGroupByProduct(Transaction t,
                                                                                SelectionCriteria sc) throws ServerArchipelException;

    /**
     * sortPackContent sorts the label list by description and merges equal contents.
     */
    public ArrayList<PackContents> getPackContentForLabelPrinting(Transaction t,
                                                                  SelectionCriteria sc, boolean sortPackContent) throws ServerArchipelException;
}
