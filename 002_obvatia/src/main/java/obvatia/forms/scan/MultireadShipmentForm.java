/*
 * Hosts the multi-read shipment presentation in a data entry panel and passes on to it the opening
 * and closing of the serial ports and the focus of its fields. The presentation exists only after
 * createPresentationObject has run; until then these calls do nothing.
 */
package obvatia.forms.scan;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * The multi-read shipment screen (dialog code MultireadShipment): its presentation is the
 * JMultiReadShipment, where delivery notes are entered and their garments out-scanned by the
 * multi-read scanner.
 */
public class MultireadShipmentForm extends JDataEntryPanel
{
    private ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadShipment_Res");
    private JMultiReadShipment presentation;

    public MultireadShipmentForm(Frame frame)
    {
        super(0, frame, "", 0, false);
        this.setTitle(res.getString("titleMultiReadShipment"));
    }

    @Override
    protected JABSPresentationObject createPresentationObject()
    {
        // Kept so the port and focus calls can reach it.
        this.presentation = new JMultiReadShipment();
        return this.presentation;
    }

    public void openComports() throws Exception
    {
        if (this.presentation != null)
        {
            this.presentation.openComports();
        }
    }

    public void closeComports()
    {
        if (this.presentation != null)
        {
            this.presentation.closeComports();
        }
    }

    public void firstModifiableFieldGetFocus()
    {
        if (this.presentation != null)
        {
            this.presentation.focusFields();
        }
    }

    /**
     * Key field focus, Enter and enabling key fields are left without effect.
     */
    public void firstKeyFieldGetFocus()
    {
    }

    public void actionEnterPressed()
    {
    }

    public void enableKeyFields()
    {
    }
}
