/*
 * Holds one supplier's terms for a product and its sizes: supplier and product codes and names,
 * inactive dates, delivery days, order quantities, terms levels and purchase price. It keeps its
 * own id and is Serializable, and does not extend PersistentObject. All fields are set one at a
 * time through setters, and only some of them have getters. The values are stored as given, with
 * no checks between them.
 */
package obvatia.dto.product;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The default no-argument constructor leaves every reference field null and every number at 0 or
 * false until its setter runs.
 */
public class DTOSupplierPerProductSizes implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This id belongs to the object itself, because the class has no persistent base class to hold
     * one.
     */
    private long id;
    /**
     * The supplier and the supplier's product each have their own inactive date, and nothing here
     * combines them.
     */
    private Date supplierDateInactive;
    private Date supplierProductDateInactive;
    private String supplierSizeDescription;
    private boolean volumePriceDefined;
    private Timestamp timestamp;
    /**
     * The timestamp and system user ID have setters but no getters in this class.
     */
    private long systemUserID;
    private String supplierSizeCode;
    private String supplierProductCode;
    private String supplierProductDescription;
    private long supplierID;
    private String supplierNumber;
    private String supplierName;
    /**
     * The ot and pt groups each have their own delivery days, start date and terms level, and are
     * stored side by side without any check between them.
     */
    private int otDeliveryDays;
    private long minOrderQuantity;
    private long packageQuantity;
    private Timestamp otStartDate;
    private int otOrderTermsLevel;
    /**
     * The Object-typed fields (orderQuantity, codeUniquely, preWash, ptPriceTermsLevel) accept any
     * value, including null, so whoever reads them must know and cast the real type.
     */
    private Object orderQuantity;
    private int ptDeliveryDays;
    private Object codeUniquely;
    private Object preWash;
    /**
     * The purchase price is a binary double, so decimal amounts can pick up small rounding errors
     * in arithmetic.
     */
    private double purchasePrice;
    /**
     * ptStartDate is a Timestamp like otStartDate, while the inactive dates above are
     * java.util.Date.
     */
    private Timestamp ptStartDate;
    private Object ptPriceTermsLevel;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getSupplierDateInactive() {
        return supplierDateInactive;
    }

    public void setSupplierDateInactive(Date supplierDateInactive) {
        this.supplierDateInactive = supplierDateInactive;
    }

    public Date getSupplierProductDateInactive() {
        return supplierProductDateInactive;
    }

    public void setSupplierProductDateInactive(Date supplierProductDateInactive) {
        this.supplierProductDateInactive = supplierProductDateInactive;
    }

    public void setSupplierSizeDescription(String supplierSizeDescription) {
        this.supplierSizeDescription = supplierSizeDescription;
    }

    public void setVolumePriceDefined(boolean volumePriceDefined) {
        this.volumePriceDefined = volumePriceDefined;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public void setSupplierSizeCode(String supplierSizeCode) {
        this.supplierSizeCode = supplierSizeCode;
    }

    public void setSupplierProductCode(String supplierProductCode) {
        this.supplierProductCode = supplierProductCode;
    }

    public void setSupplierProductDescription(String supplierProductDescription) {
        this.supplierProductDescription = supplierProductDescription;
    }

    public void setSupplierID(long supplierID) {
        this.supplierID = supplierID;
    }

    public void setSupplierNumber(String supplierNumber) {
        this.supplierNumber = supplierNumber;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public void setOtDeliveryDays(int otDeliveryDays) {
        this.otDeliveryDays = otDeliveryDays;
    }

    public void setMinOrderQuantity(long minOrderQuantity) {
        this.minOrderQuantity = minOrderQuantity;
    }

    public void setPackageQuantity(long packageQuantity) {
        this.packageQuantity = packageQuantity;
    }

    public void setOtStartDate(Timestamp otStartDate) {
        this.otStartDate = otStartDate;
    }

    public void setOtOrderTermsLevel(int otOrderTermsLevel) {
        this.otOrderTermsLevel = otOrderTermsLevel;
    }

    public void setOrderQuantity(Object orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public void setPtDeliveryDays(int ptDeliveryDays) {
        this.ptDeliveryDays = ptDeliveryDays;
    }

    public void setCodeUniquely(Object codeUniquely) {
        this.codeUniquely = codeUniquely;
    }

    public void setPreWash(Object preWash) {
        this.preWash = preWash;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public void setPtStartDate(Timestamp ptStartDate) {
        this.ptStartDate = ptStartDate;
    }

    public void setPtPriceTermsLevel(Object ptPriceTermsLevel) {
        this.ptPriceTermsLevel = ptPriceTermsLevel;
    }

    public String getSupplierNumber() {
        return supplierNumber;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public String getSupplierProductCode() {
        return supplierProductCode;
    }

    public String getSupplierProductDescription() {
        return supplierProductDescription;
    }

    public String getSupplierSizeCode() {
        return supplierSizeCode;
    }

    public String getSupplierSizeDescription() {
        return supplierSizeDescription;
    }

    public int getOtDeliveryDays() {
        return otDeliveryDays;
    }

    public long getMinOrderQuantity() {
        return minOrderQuantity;
    }

    public long getPackageQuantity() {
        return packageQuantity;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    /**
     * Only the ot terms level has a getter, and it is an int, while the pt level is held as an
     * Object with a setter only.
     */
    public int getOtOrderTermsLevel() {
        return otOrderTermsLevel;
    }

    public boolean isVolumePriceDefined() {
        return volumePriceDefined;
    }

}
