package obvatia.dto.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTOCode;

public class DTOPurchaseOrderLine extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private QualityGrade grade;
    private DTOCode product;
    private SizeDefinition size;
    private int totalQuantityCheckedIn;
    private boolean uniqueItem;
    private long confirmationUserID;
    private Date confirmedDate;
    private boolean prewashedBySupplier;
    private int quantityCancelled;
    private int quantityConfirmed;
    private int quantityOrdered;
    private int quantityReceived;
    private String remark;
    private DTOCode modification1;
    private DTOCode modification2;
    private DTOCode modification3;

    public QualityGrade getGrade() {
        return grade;
    }

    public void setGrade(QualityGrade grade) {
        this.grade = grade;
    }

    public DTOCode getProduct() {
        return product;
    }

    public void setProduct(DTOCode product) {
        this.product = product;
    }

    public SizeDefinition getSize() {
        return size;
    }

    public void setSize(SizeDefinition size) {
        this.size = size;
    }

    public int getTotalQuantityCheckedIn() {
        return totalQuantityCheckedIn;
    }

    public boolean isUniqueItem() {
        return uniqueItem;
    }

    public void setUniqueItem(boolean uniqueItem) {
        this.uniqueItem = uniqueItem;
    }

    public void setConfirmationUserID(long confirmationUserID) {
        this.confirmationUserID = confirmationUserID;
    }

    public void setConfirmedDate(Date confirmedDate) {
        this.confirmedDate = confirmedDate;
    }

    public void setPrewashedBySupplier(boolean prewashedBySupplier) {
        this.prewashedBySupplier = prewashedBySupplier;
    }

    public void setQuantityCancelled(int quantityCancelled) {
        this.quantityCancelled = quantityCancelled;
    }

    public void setQuantityConfirmed(int quantityConfirmed) {
        this.quantityConfirmed = quantityConfirmed;
    }

    public void setQuantityOrdered(int quantityOrdered) {
        this.quantityOrdered = quantityOrdered;
    }

    public void setQuantityReceived(int quantityReceived) {
        this.quantityReceived = quantityReceived;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setModification1(DTOCode modification1) {
        this.modification1 = modification1;
    }

    public void setModification2(DTOCode modification2) {
        this.modification2 = modification2;
    }

    public void setModification3(DTOCode modification3) {
        this.modification3 = modification3;
    }

}
