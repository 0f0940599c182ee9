/*
 * Keeps two lists: allFrequencies, the last list loaded, and the combo model's rows, which
 * excludeMonthlyPriceFrequency may narrow. Every load goes through setFrequencies, which stores
 * the new list, puts a copy in the model and keeps the current selection if it is still present.
 * Plant loads read the plant's PlantInvoiceFrequency rows for one document type. The factory
 * methods choose between a box filled at once with every frequency and an empty one that waits for
 * a plant load.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.models.billing.InvoiceFrequencyComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combo box of the invoice frequencies: all of them, or those the plant of a business unit
 * allows for a document type (1 invoices, 2 statements).
 */
public class InvoiceFrequencyComboBox extends JABSComboBox {

    private static final int DOCUMENT_INVOICE = 1;
    private static final int DOCUMENT_STATEMENT = 2;

    private InvoiceFrequencyComboModel cmbModel;

    /** The frequencies last loaded, before excludeMonthlyPriceFrequency. */
    private ArrayList allFrequencies = new ArrayList();

    /**
     * Private so boxes are made only through the two factory methods.
     */
    private InvoiceFrequencyComboBox(InvoiceFrequencyComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box with every invoice frequency. */
    public static InvoiceFrequencyComboBox createComboBox() {
        InvoiceFrequencyComboBox cmb = new InvoiceFrequencyComboBox(new InvoiceFrequencyComboModel());
        cmb.refreshAll();
        return cmb;
    }

    /** A box without rows; one of the refresh methods loads them. */
    public static InvoiceFrequencyComboBox createEmptyComboBox() {
        return new InvoiceFrequencyComboBox(new InvoiceFrequencyComboModel());
    }

    /** Loads every invoice frequency. */
    public void refreshAll() {
        try {
            // On failure the error is reported and the box is emptied rather than left with its
            // old rows.
            ArrayList list = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(null, InvoiceFrequency.class);
            setFrequencies(list != null ? list : new ArrayList());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            setFrequencies(new ArrayList());
        }
    }

    /** Loads the frequencies of the business unit's plant for the document type; nullAllowed lets the box stay empty. */
    public void refresh(BusinessUnit bu, int documentType, boolean nullAllowed) {
        // nullAllowed is set before the rows are replaced and stays for later loads;
        // refreshInvoice and refreshStatement leave it as it is.
        cmbModel.setNullAllowed(nullAllowed);
        setFrequencies(loadForPlant(bu, documentType));
    }

    /** As refresh(bu, documentType, nullAllowed); with selectDefault the default frequency is selected. */
    public void refresh(BusinessUnit bu, int documentType, boolean nullAllowed, boolean selectDefault) {
        refresh(bu, documentType, nullAllowed);
        if (selectDefault) {
            setDefaultFrequency();
        }
    }

    /** The invoice frequencies of the business unit's plant. */
    public void refreshInvoice(BusinessUnit bu) {
        setFrequencies(loadForPlant(bu, DOCUMENT_INVOICE));
    }

    /** The statement frequencies of the business unit's plant. */
    public void refreshStatement(BusinessUnit bu) {
        setFrequencies(loadForPlant(bu, DOCUMENT_STATEMENT));
    }

    /** The invoice frequencies of the business unit's plant without the monthly price frequencies. */
    public void refreshForBDE(BusinessUnit bu) {
        refreshInvoice(bu);
        excludeMonthlyPriceFrequency();
    }

    private ArrayList loadForPlant(BusinessUnit bu, int documentType) {
        ArrayList result = new ArrayList();
        // No business unit or no plant gives an empty list, which empties the box.
        if (bu == null || bu.getPlant() == null) {
            return result;
        }
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("PLANT_ID", 1, Long.valueOf(bu.getPlant().getID()), 9);
            sc.addCondition("DOCUMENTTYPE", 1, Integer.valueOf(documentType), 9);
            ArrayList list = ProxyAppServer.getInstance().getBillingMgr().getAllPlantInvoiceFrequencys(sc);
            if (list != null) {
                for (Iterator it = list.iterator(); it.hasNext();) {
                    PlantInvoiceFrequency pif = (PlantInvoiceFrequency) it.next();
                    // Rows without a frequency are skipped. A server error is reported, and the
                    // method then returns the frequencies gathered before the error.
                    if (pif.getInvoiceFrequency() != null) {
                        result.add(pif.getInvoiceFrequency());
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        return result;
    }

    private void setFrequencies(ArrayList frequencies) {
        // The list itself is kept and a copy goes to the model, so narrowing the model never
        // changes allFrequencies.
        allFrequencies = frequencies;
        // Read before the rows are replaced so it can be chosen again when the new list contains
        // an equal frequency; otherwise the selection is left to the model.
        Object selected = getSelectedItem();
        cmbModel.setDataArray(new ArrayList(frequencies));
        if (selected != null && frequencies.contains(selected)) {
            setSelectedItem(selected);
        }
    }

    /** The frequencies last loaded. */
    public ArrayList getAllFrequencies() {
        // Returns the stored list itself, not a copy, so changing it changes what
        // excludeMonthlyPriceFrequency works from.
        return allFrequencies;
    }

    /** Takes the monthly frequencies out of the box (they stay in getAllFrequencies). */
    public void excludeMonthlyPriceFrequency() {
        ArrayList shown = new ArrayList();
        // Works from allFrequencies, not from the model, so calling it twice gives the same rows
        // and no frequency is lost to an earlier filter.
        for (Iterator it = allFrequencies.iterator(); it.hasNext();) {
            InvoiceFrequency f = (InvoiceFrequency) it.next();
            if (!f.isMonthly()) {
                shown.add(f);
            }
        }
        cmbModel.setDataArray(shown);
    }

    /** Selects the frequency with the smallest number (the shortest period) of the box. */
    public void setDefaultFrequency() {
        InvoiceFrequency smallest = null;
        for (Iterator it = cmbModel.getDataArray().iterator(); it.hasNext();) {
            InvoiceFrequency f = (InvoiceFrequency) it.next();
            // Strict less-than keeps the first of equal numbers: numbers 4, 1, 1 select the first
            // 1. An empty box selects null.
            if (smallest == null || f.getInvoiceFrequencyNumber() < smallest.getInvoiceFrequencyNumber()) {
                smallest = f;
            }
        }
        setSelectedItem(smallest);
    }
}
