/*
 * Lets a print screen read and replace a field's chosen invoice appendixes, refresh the field once
 * the choice is saved, and enable or disable it.
 */
package obvatia.forms.billing;

import java.util.ArrayList;

/**
 * A field of a print screen that holds the invoice appendixes chosen in AvailablePrintInvoiceAppendix.
 */
public interface IPrintAppendixesControl {

    /** The appendixes (InvoiceAppendix) chosen now. */
    ArrayList getAppendixes();

    void setAppendixes(ArrayList appendixes);

    /** Called after the choice was saved, to show it. */
    void refreshAfterSelectingAppendixes();

    void setEnabled(boolean enabled);
}
