/*
 * Serializable carrier for one data export: the list of records plus lookup maps for activities,
 * bus, custs, invoice frequencies, invoice line types, product groups, regions, turnover groups
 * and weighing categories, and the CSV separator. It only holds what the caller puts in; no method
 * here builds, reads or joins the maps.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * DTOExportData.
 */
public class DTOExportData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Raw maps whose key and value types this class doesn't fix; they stay null until set, and
     * every entry must be Serializable for the whole object to serialize.
     */
    private HashMap activities;
    /**
     * The only collection that starts non-null: a fresh empty list, so callers can add to
     * getAllRecords directly; setAllRecords replaces it, null included.
     */
    private ArrayList allRecords = new ArrayList();
    private HashMap bus;
    /**
     * Null until set; it is held for whoever writes the CSV and is not used by this class.
     */
    private String csvFileSeparator;
    private HashMap custs;
    private HashMap invoiceFreqs;
    private HashMap invoiceLineTypes;
    private HashMap productGroups;
    private HashMap regions;
    private HashMap turnoverGroups;
    private HashMap weighingCategories;

    public DTOExportData() {
    }

    public HashMap getActivities() {
        return activities;
    }

    public void setActivities(HashMap activities) {
        this.activities = activities;
    }

    public ArrayList getAllRecords() {
        return allRecords;
    }

    public void setAllRecords(ArrayList allRecords) {
        this.allRecords = allRecords;
    }

    public HashMap getBus() {
        return bus;
    }

    public void setBus(HashMap bus) {
        this.bus = bus;
    }

    public String getCsvFileSeparator() {
        return csvFileSeparator;
    }

    public void setCsvFileSeparator(String csvFileSeparator) {
        this.csvFileSeparator = csvFileSeparator;
    }

    public HashMap getCusts() {
        return custs;
    }

    public void setCusts(HashMap custs) {
        this.custs = custs;
    }

    public HashMap getInvoiceFreqs() {
        return invoiceFreqs;
    }

    public void setInvoiceFreqs(HashMap invoiceFreqs) {
        this.invoiceFreqs = invoiceFreqs;
    }

    public HashMap getInvoiceLineTypes() {
        return invoiceLineTypes;
    }

    public void setInvoiceLineTypes(HashMap invoiceLineTypes) {
        this.invoiceLineTypes = invoiceLineTypes;
    }

    public HashMap getProductGroups() {
        return productGroups;
    }

    public void setProductGroups(HashMap productGroups) {
        this.productGroups = productGroups;
    }

    public HashMap getRegions() {
        return regions;
    }

    public void setRegions(HashMap regions) {
        this.regions = regions;
    }

    public HashMap getTurnoverGroups() {
        return turnoverGroups;
    }

    public void setTurnoverGroups(HashMap turnoverGroups) {
        this.turnoverGroups = turnoverGroups;
    }

    public HashMap getWeighingCategories() {
        return weighingCategories;
    }

    public void setWeighingCategories(HashMap weighingCategories) {
        this.weighingCategories = weighingCategories;
    }
}
