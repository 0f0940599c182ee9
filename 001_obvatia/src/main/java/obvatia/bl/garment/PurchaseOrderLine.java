/*
 * Holds the state of one purchase order line as a plain mutable record. Each field is read and
 * written only through its own accessor, with no checks and no derived values, so callers must
 * keep the quantities, dates and linked objects consistent with one another. The line points up to
 * its PurchaseOrderHeader and holds raw lists of detail and confirmation objects, while other
 * classes of this package point back at the line. Both constructors defer to PersistentObject, one
 * of them passing the id through.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Purchase Order Line, a persistent object of the garment area.
 */
public class PurchaseOrderLine extends PersistentObject {

	/**
	 * The fixed serial version keeps serialized lines readable across builds as long as the fields
	 * change compatibly; changing the value makes streams written earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * aggSupplierProductSize, supplierOrderingTerms and supplierPriceTerms are separate
	 * references. Setting one never refreshes the others or the strings in supplierProductCode and
	 * supplierSizeCode, so callers must set each one themselves.
	 */
	private AggSupplierProductSize aggSupplierProductSize;
	/**
	 * A raw list, so the compiler checks no element type and readers must cast each element.
	 * PurchaseOrderLineDetail objects point back to a line through their own field, and that link
	 * is not set or checked here. The list is null until a setter is called.
	 */
	private ArrayList allPurchaseOrderLineDetail;
	/**
	 * A numeric id rather than an object reference; it stays 0 until set, so this class alone
	 * cannot tell an unset value from an id of 0.
	 */
	private long confirmationUser_id;
	private Date confirmedDate;
	/**
	 * Unlike the java.sql.Date fields beside it, a Timestamp keeps the time of day down to
	 * nanoseconds, which matters when the two kinds of date are compared.
	 */
	private Timestamp finExpDate;
	/**
	 * Both finExp quantities are long while the other quantities are int, so copying one into an
	 * int field needs a cast that wraps above 2,147,483,647.
	 */
	private long finExpQtyCancelled;
	private long finExpQtyOrdered;
	private boolean issueActive;
	private Date lastReceiveDate;
	private MarketSegment marketSegment;
	/**
	 * The three modification slots are independent references, each null until set; nothing orders
	 * or deduplicates them, so the same Modification may sit in more than one slot.
	 */
	private Modification modification1;
	private Modification modification2;
	private Modification modification3;
	private boolean outOfService;
	private String outOfServiceRestriction;
	/**
	 * packing is a bare int with no range check; it defaults to 0 and any value, including a
	 * negative one, is stored as given.
	 */
	private int packing;
	/**
	 * Like allPurchaseOrderLineDetail, a raw list that is held by reference, with its element type
	 * left to the readers.
	 */
	private ArrayList poLineConfirmations;
	private int prewashBySupplier;
	private Product product;
	/**
	 * The parent header. Setting it does not add this line to any collection on the header, so
	 * whoever builds the object graph keeps both sides in step.
	 */
	private PurchaseOrderHeader purchaseOrderHeader;
	/**
	 * Stored as a double, so a price such as 0.1 is held as a binary approximation, and sums over
	 * many lines can drift by tiny amounts.
	 */
	private double purchasePrice;
	/**
	 * An id instead of a PurchaseRequest reference, so loading the request is left to callers; it
	 * is 0 until set.
	 */
	private long purchaseRequestID;
	private QualityGrade qualityGrade;
	/**
	 * The quantity counters are independent ints and no rule links them. For example,
	 * quantityOrdered 10 with quantityCancelled 12 is stored as is, and no ordered-versus-received
	 * balance is computed here.
	 */
	private int quantityCancelled;
	private int quantityConfirmed;
	private int quantityOrdered;
	private int quantityOrderedDirrectIssue;
	private int quantityOrderedStock;
	private int quantityReceived;
	private int quantityReceivedDirectIssue;
	private String remark;
	private SizeDefinition sizeDefinition;
	private int supplierDeliveryDays;
	private AggSupplierOrderingTerms supplierOrderingTerms;
	private AggSupplierPriceTerms supplierPriceTerms;
	private String supplierProductCode;
	private String supplierSizeCode;
	private String taxCode;
	private TurnoverGroup turnoverGroup;
	private boolean uniqueitem;
	private boolean received;

	/**
	 * Leaves every field at its Java default: references null, numbers 0 and booleans false.
	 */
	public PurchaseOrderLine() {
		super();
	}

	public PurchaseOrderLine(long id) {
		super(id);
	}

	public AggSupplierProductSize getAggSupplierProductSize() {
		return aggSupplierProductSize;
	}

	public void setAggSupplierProductSize(AggSupplierProductSize aggSupplierProductSize) {
		this.aggSupplierProductSize = aggSupplierProductSize;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes to it alter this line's list.
	 */
	public ArrayList getAllPurchaseOrderLineDetail() {
		return allPurchaseOrderLineDetail;
	}

	/**
	 * Keeps the caller's list without copying it, so later changes by the caller show up here;
	 * null is accepted.
	 */
	public void setAllPurchaseOrderLineDetail(ArrayList allPurchaseOrderLineDetail) {
		this.allPurchaseOrderLineDetail = allPurchaseOrderLineDetail;
	}

	public long getConfirmationUser_id() {
		return confirmationUser_id;
	}

	public void setConfirmationUser_id(long confirmationUser_id) {
		this.confirmationUser_id = confirmationUser_id;
	}

	public Date getConfirmedDate() {
		return confirmedDate;
	}

	public void setConfirmedDate(Date confirmedDate) {
		this.confirmedDate = confirmedDate;
	}

	public Timestamp getFinExpDate() {
		return finExpDate;
	}

	public void setFinExpDate(Timestamp finExpDate) {
		this.finExpDate = finExpDate;
	}

	public long getFinExpQtyCancelled() {
		return finExpQtyCancelled;
	}

	public void setFinExpQtyCancelled(long finExpQtyCancelled) {
		this.finExpQtyCancelled = finExpQtyCancelled;
	}

	public long getFinExpQtyOrdered() {
		return finExpQtyOrdered;
	}

	public void setFinExpQtyOrdered(long finExpQtyOrdered) {
		this.finExpQtyOrdered = finExpQtyOrdered;
	}

	public boolean isIssueActive() {
		return issueActive;
	}

	public Date getLastReceiveDate() {
		return lastReceiveDate;
	}

	public void setLastReceiveDate(Date lastReceiveDate) {
		this.lastReceiveDate = lastReceiveDate;
	}

	public MarketSegment getMarketSegment() {
		return marketSegment;
	}

	public void setMarketSegment(MarketSegment marketSegment) {
		this.marketSegment = marketSegment;
	}

	public Modification getModification1() {
		return modification1;
	}

	public void setModification1(Modification modification1) {
		this.modification1 = modification1;
	}

	public Modification getModification2() {
		return modification2;
	}

	public void setModification2(Modification modification2) {
		this.modification2 = modification2;
	}

	public Modification getModification3() {
		return modification3;
	}

	public void setModification3(Modification modification3) {
		this.modification3 = modification3;
	}

	public void setOutOfService(boolean outOfService) {
		this.outOfService = outOfService;
	}

	public void setOutOfServiceRestriction(String outOfServiceRestriction) {
		this.outOfServiceRestriction = outOfServiceRestriction;
	}

	public int getPacking() {
		return packing;
	}

	public void setPacking(int packing) {
		this.packing = packing;
	}

	public ArrayList getPoLineConfirmations() {
		return poLineConfirmations;
	}

	public void setPoLineConfirmations(ArrayList poLineConfirmations) {
		this.poLineConfirmations = poLineConfirmations;
	}

	public int getPrewashBySupplier() {
		return prewashBySupplier;
	}

	public void setPrewashBySupplier(int prewashBySupplier) {
		this.prewashBySupplier = prewashBySupplier;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public PurchaseOrderHeader getPurchaseOrderHeader() {
		return purchaseOrderHeader;
	}

	public void setPurchaseOrderHeader(PurchaseOrderHeader purchaseOrderHeader) {
		this.purchaseOrderHeader = purchaseOrderHeader;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public long getPurchaseRequestID() {
		return purchaseRequestID;
	}

	public void setPurchaseRequestID(long purchaseRequestID) {
		this.purchaseRequestID = purchaseRequestID;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public int getQuantityCancelled() {
		return quantityCancelled;
	}

	public void setQuantityCancelled(int quantityCancelled) {
		this.quantityCancelled = quantityCancelled;
	}

	public int getQuantityConfirmed() {
		return quantityConfirmed;
	}

	public void setQuantityConfirmed(int quantityConfirmed) {
		this.quantityConfirmed = quantityConfirmed;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public int getQuantityOrderedDirrectIssue() {
		return quantityOrderedDirrectIssue;
	}

	public void setQuantityOrderedDirrectIssue(int quantityOrderedDirrectIssue) {
		this.quantityOrderedDirrectIssue = quantityOrderedDirrectIssue;
	}

	public int getQuantityOrderedStock() {
		return quantityOrderedStock;
	}

	public void setQuantityOrderedStock(int quantityOrderedStock) {
		this.quantityOrderedStock = quantityOrderedStock;
	}

	public int getQuantityReceived() {
		return quantityReceived;
	}

	public void setQuantityReceived(int quantityReceived) {
		this.quantityReceived = quantityReceived;
	}

	public int getQuantityReceivedDirectIssue() {
		return quantityReceivedDirectIssue;
	}

	public void setQuantityReceivedDirectIssue(int quantityReceivedDirectIssue) {
		this.quantityReceivedDirectIssue = quantityReceivedDirectIssue;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getSupplierDeliveryDays() {
		return supplierDeliveryDays;
	}

	public void setSupplierDeliveryDays(int supplierDeliveryDays) {
		this.supplierDeliveryDays = supplierDeliveryDays;
	}

	public AggSupplierOrderingTerms getSupplierOrderingTerms() {
		return supplierOrderingTerms;
	}

	public void setSupplierOrderingTerms(AggSupplierOrderingTerms supplierOrderingTerms) {
		this.supplierOrderingTerms = supplierOrderingTerms;
	}

	public AggSupplierPriceTerms getSupplierPriceTerms() {
		return supplierPriceTerms;
	}

	public void setSupplierPriceTerms(AggSupplierPriceTerms supplierPriceTerms) {
		this.supplierPriceTerms = supplierPriceTerms;
	}

	public String getSupplierProductCode() {
		return supplierProductCode;
	}

	public void setSupplierProductCode(String supplierProductCode) {
		this.supplierProductCode = supplierProductCode;
	}

	public String getSupplierSizeCode() {
		return supplierSizeCode;
	}

	public void setSupplierSizeCode(String supplierSizeCode) {
		this.supplierSizeCode = supplierSizeCode;
	}

	public String getTaxCode() {
		return taxCode;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public boolean isUniqueitem() {
		return uniqueitem;
	}

	public void setUniqueitem(boolean uniqueitem) {
		this.uniqueitem = uniqueitem;
	}

	public void setReceived(boolean received) {
		this.received = received;
	}

}
