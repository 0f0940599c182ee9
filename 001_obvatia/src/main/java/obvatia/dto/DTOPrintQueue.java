/*
 * Gathers what a label print job needs: item ids, product type, quality flag, printer, station and
 * the text to print. No constructor is declared, so the id comes from PersistentObject's
 * no-argument constructor. The last four fields have setters only and are never read back here.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;

public class DTOPrintQueue extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String primaryID;
    private int productTypeOfMerchandise;
    /**
     * The getter and setter use the same spelling as the field.
     */
    private long unqueItemId;
    private boolean qualityGradeNewGarment;
    private long uniqueItemCustomerId;
    private LabelPrinter labelPrinter;
    private String stationNumber;
    /**
     * Stored by reference, so text the caller appends to this buffer later also appears here.
     */
    private StringBuffer stringBufferToPrint;

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public int getProductTypeOfMerchandise() {
        return productTypeOfMerchandise;
    }

    public void setProductTypeOfMerchandise(int productTypeOfMerchandise) {
        this.productTypeOfMerchandise = productTypeOfMerchandise;
    }

    public long getUnqueItemId() {
        return unqueItemId;
    }

    public void setUnqueItemId(long unqueItemId) {
        this.unqueItemId = unqueItemId;
    }

    public boolean isQualityGradeNewGarment() {
        return qualityGradeNewGarment;
    }

    public void setQualityGradeNewGarment(boolean qualityGradeNewGarment) {
        this.qualityGradeNewGarment = qualityGradeNewGarment;
    }

    public void setUniqueItemCustomerId(long uniqueItemCustomerId) {
        this.uniqueItemCustomerId = uniqueItemCustomerId;
    }

    public void setLabelPrinter(LabelPrinter labelPrinter) {
        this.labelPrinter = labelPrinter;
    }

    public void setStationNumber(String stationNumber) {
        this.stationNumber = stationNumber;
    }

    public void setStringBufferToPrint(StringBuffer stringBufferToPrint) {
        this.stringBufferToPrint = stringBufferToPrint;
    }

}
