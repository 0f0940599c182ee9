/*
 * Configures one kind of invoice line: its numeric type and tax type, the tax and turnover groups,
 * an EAN number, a factory description, flags for the minimum calculation, the PO check and
 * whether special charges or a turnover group are defined, and the lists of its subtypes and
 * special charges. It holds data only. The two lists start empty and are handed out and replaced
 * as the same objects, not as copies.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

/**
 * InvoiceLineType entity.
 */
public class InvoiceLineType extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private boolean defineSpecialCharge;
    private boolean defineTurnoverGroup;
    private long eanNumber;
    private String factoryDescription;
    private boolean includeInMinimumCalc;
    private boolean includePOCheck;
    /**
     * A raw list, so its element type is not checked; the subtype list beside it is typed to
     * InvoiceLineSubType.
     */
    private ArrayList specialCharges = new ArrayList();
    /**
     * Holds the type's subtypes; each InvoiceLineSubType also points back through its own
     * invoiceLineType field, which this list does not set.
     */
    private ArrayList<InvoiceLineSubType> subType = new ArrayList<InvoiceLineSubType>();
    /**
     * An int rather than a boolean, stored without checking its range.
     */
    private int suppressPrinting;
    private TaxGroup taxGroup;
    private int taxType;
    private TurnoverGroup turnoverGroup;
    private int type;

    public InvoiceLineType() {
        super();
    }

    public InvoiceLineType(long id) {
        super(id);
    }

    public boolean isDefineSpecialCharge() {
        return defineSpecialCharge;
    }

    public void setDefineSpecialCharge(boolean defineSpecialCharge) {
        this.defineSpecialCharge = defineSpecialCharge;
    }

    public boolean isDefineTurnoverGroup() {
        return defineTurnoverGroup;
    }

    public void setDefineTurnoverGroup(boolean defineTurnoverGroup) {
        this.defineTurnoverGroup = defineTurnoverGroup;
    }

    /**
     * The upper-case EAN in the accessor names makes the bean property EANNumber, not eanNumber,
     * which matters wherever properties are looked up by name.
     */
    public long getEANNumber() {
        return eanNumber;
    }

    public void setEANNumber(long eanNumber) {
        this.eanNumber = eanNumber;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public boolean isIncludeInMinimumCalc() {
        return includeInMinimumCalc;
    }

    public void setIncludeInMinimumCalc(boolean includeInMinimumCalc) {
        this.includeInMinimumCalc = includeInMinimumCalc;
    }

    public boolean isIncludePOCheck() {
        return includePOCheck;
    }

    public void setIncludePOCheck(boolean includePOCheck) {
        this.includePOCheck = includePOCheck;
    }

    public ArrayList getSpecialCharges() {
        return specialCharges;
    }

    public void setSpecialCharges(ArrayList specialCharges) {
        this.specialCharges = specialCharges;
    }

    /**
     * Returns the live list, so changes made through it alter this type directly.
     */
    public ArrayList<InvoiceLineSubType> getSubType() {
        return subType;
    }

    public void setSubType(ArrayList<InvoiceLineSubType> subType) {
        this.subType = subType;
    }

    public int getSuppressPrinting() {
        return suppressPrinting;
    }

    public void setSuppressPrinting(int suppressPrinting) {
        this.suppressPrinting = suppressPrinting;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
