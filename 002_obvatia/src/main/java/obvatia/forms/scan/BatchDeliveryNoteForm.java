/*
 * Puts the batch delivery note screen in a data entry panel whose presentation object is a
 * JBatchDeliveryNote built with this panel. The title comes from the shared BatchDeliveryNote
 * texts.
 */
package obvatia.forms.scan;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;

import java.awt.Frame;

/**
 * The batch delivery note screen (dialog code BatchDeliveryNote, as the delivery notes made from it
 * name their dialog): its presentation is the JBatchDeliveryNote with the delivery scan grids.
 */
public class BatchDeliveryNoteForm extends JDataEntryPanel
{
    public BatchDeliveryNoteForm(Frame frame)
    {
        // The base panel gets 0, an empty string and false; the title is set afterwards from the
        // bundle.
        super(0, frame, "", 0, false);
        this.setTitle(BatchDeliveryNote.res.getString("Batch_Delivery_Note"));
    }

    @Override
    protected JABSPresentationObject createPresentationObject()
    {
        return new JBatchDeliveryNote(this);
    }

    /**
     * The focus, Enter and key field hooks of the data entry panel do nothing on this screen.
     */
    public void firstModifiableFieldGetFocus()
    {
    }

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
