/*
 * Persistent base line for soil counting, extended by SoilCountLine, that holds one product, size
 * and finishing method with many parallel int counts. The class only stores values: no setter
 * derives one count from another, so totals and typed figures stay as the caller set them.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SoilLine entity.
 */
public class SoilLine extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * All counts are primitive ints that start at 0, so an unset count and a real zero look the
     * same. Nothing here rejects negative values or guards against int overflow when callers add
     * them.
     */
    private int abused;
    /**
     * Each Typed field is stored apart from its plain counterpart. setCounted(10) leaves
     * countedTyped at whatever it held, so the pair can differ, for example counted 10 and
     * countedTyped 8.
     */
    private int abusedTyped;
    private int cleanReturn;
    private int countAbused;
    private int countCleanReturn;
    private int countConverted;
    private int countHeavySoil;
    private int countKeyPad;
    private int countLightFrame;
    private int counted;
    private int countedTyped;
    private int delayedEvenExchange;
    /**
     * The finishing method, product and size definition start null and are independent. Setting
     * the product does not set or check the size or the finishing method.
     */
    private FinishingMethod finishingMethod;
    private int heavySoil;
    private Product product;
    /**
     * rejectedTyped and shortageTyped are int here, while SoilCountLine keeps countRejected and
     * countShortage as long. Copying those long values into these fields needs a narrowing cast
     * and can lose values beyond the int range.
     */
    private int rejectedTyped;
    private int shortageTyped;
    private SizeDefinition sizeDefinition;
    /**
     * False until set; as a primitive boolean it never reads as null.
     */
    private boolean unrelatedLoan;

    public SoilLine() {
        super();
    }

    public SoilLine(long id) {
        super(id);
    }

    public int getAbused() {
        return abused;
    }

    public void setAbused(int abused) {
        this.abused = abused;
    }

    public int getAbusedTyped() {
        return abusedTyped;
    }

    public void setAbusedTyped(int abusedTyped) {
        this.abusedTyped = abusedTyped;
    }

    public int getCleanReturn() {
        return cleanReturn;
    }

    public void setCleanReturn(int cleanReturn) {
        this.cleanReturn = cleanReturn;
    }

    public int getCountAbused() {
        return countAbused;
    }

    public void setCountAbused(int countAbused) {
        this.countAbused = countAbused;
    }

    public int getCountCleanReturn() {
        return countCleanReturn;
    }

    public void setCountCleanReturn(int countCleanReturn) {
        this.countCleanReturn = countCleanReturn;
    }

    public int getCountConverted() {
        return countConverted;
    }

    public void setCountConverted(int countConverted) {
        this.countConverted = countConverted;
    }

    public int getCountHeavySoil() {
        return countHeavySoil;
    }

    public void setCountHeavySoil(int countHeavySoil) {
        this.countHeavySoil = countHeavySoil;
    }

    public int getCountKeyPad() {
        return countKeyPad;
    }

    public void setCountKeyPad(int countKeyPad) {
        this.countKeyPad = countKeyPad;
    }

    public int getCountLightFrame() {
        return countLightFrame;
    }

    public void setCountLightFrame(int countLightFrame) {
        this.countLightFrame = countLightFrame;
    }

    public int getCounted() {
        return counted;
    }

    public void setCounted(int counted) {
        this.counted = counted;
    }

    public int getCountedTyped() {
        return countedTyped;
    }

    public void setCountedTyped(int countedTyped) {
        this.countedTyped = countedTyped;
    }

    public int getDelayedEvenExchange() {
        return delayedEvenExchange;
    }

    public void setDelayedEvenExchange(int delayedEvenExchange) {
        this.delayedEvenExchange = delayedEvenExchange;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getHeavySoil() {
        return heavySoil;
    }

    public void setHeavySoil(int heavySoil) {
        this.heavySoil = heavySoil;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getRejectedTyped() {
        return rejectedTyped;
    }

    public void setRejectedTyped(int rejectedTyped) {
        this.rejectedTyped = rejectedTyped;
    }

    public int getShortageTyped() {
        return shortageTyped;
    }

    public void setShortageTyped(int shortageTyped) {
        this.shortageTyped = shortageTyped;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public boolean isUnrelatedLoan() {
        return unrelatedLoan;
    }

    public void setUnrelatedLoan(boolean unrelatedLoan) {
        this.unrelatedLoan = unrelatedLoan;
    }
}
