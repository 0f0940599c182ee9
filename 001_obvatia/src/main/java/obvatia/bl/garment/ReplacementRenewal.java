/*
 * Collects what is needed to replace or renew garments for one wearer employment. It holds the
 * product, size, finishing method and start date, plus one list of unique item ids and one of
 * non-unique inventory ids to replace.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.product.SizeDefinition;
import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;

/**
 * Replacement Renewal, a persistent object of the garment area.
 */
public class ReplacementRenewal extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A short, so values above 32767 cannot be stored.
	 */
	private short employmentNr;
	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition size;
	private Date startDate;
	private WearerEmployment wearerEmployment;
	private long wearerInventoryId;
	/**
	 * Both lists are created with the object, so their getters never return null. They keep
	 * insertion order and duplicates.
	 */
	private ArrayList<Long> uniqueIDs = new ArrayList<Long>();
	private ArrayList<Long> nonUniqueIDs = new ArrayList<Long>();

	public ReplacementRenewal() {
		super();
	}

	public ReplacementRenewal(long id) {
		super(id);
	}

	public void setEmploymentNr(short employmentNr) {
		this.employmentNr = employmentNr;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setSize(SizeDefinition size) {
		this.size = size;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public void setWearerInventoryId(long wearerInventoryId) {
		this.wearerInventoryId = wearerInventoryId;
	}

	public short getEmploymentNr() {
		return employmentNr;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public SizeDefinition getSize() {
		return size;
	}

	public Date getStartDate() {
		return startDate;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public long getWearerInventoryId() {
		return wearerInventoryId;
	}

	/**
	 * A unique item (garment with its own code) to replace.
	 */
	public void addUniqueID(long uniqueItemID) {
		// Appends without checking for duplicates, so adding the same id twice puts it in the list
		// twice.
		uniqueIDs.add(Long.valueOf(uniqueItemID));
	}

	public ArrayList<Long> getUniqueIDs() {
		// Returns the object's own list, not a copy, so a caller that adds or removes ids changes
		// this object.
		return uniqueIDs;
	}

	/**
	 * A non-unique item of the wearer's inventory to replace.
	 */
	public void addNonUniqueID(long nonUniqueItemID) {
		nonUniqueIDs.add(Long.valueOf(nonUniqueItemID));
	}

	public ArrayList<Long> getNonUniqueIDs() {
		// Like getUniqueIDs, returns the live list rather than a copy.
		return nonUniqueIDs;
	}
}
