package obvatia.forms.scan;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.Box;
import javax.swing.JOptionPane;

/**
 * The <code>MultiReadStackCheckForm</code> class extends <code>JDataEntryPanel</code> and acts as the controller for
 * managing operations related to multi-read stack checking.
 *
 * <p>It initializes the presentation object <code>JMultiReadStackCheck</code> is responsible for initializing on-screen components or UI.
 *
 */
public class MultiReadStackCheckForm extends JDataEntryPanel
{
    private ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadStackCheck_Res");
    private JMultiReadStackCheck presentation;

    /**
     * Constructor to initialize the form with the given frame.
     * @param frame Parent frame.
     */
    public MultiReadStackCheckForm(Frame frame)
    {
        // The superclass constructor must call createPresentationObject, because the code below
        // reads presentation without checking it for null.
        super(0, frame, "", 0, false);
        this.setTitle(res.getString("MultiReadStackCheckForm"));

        try
        {
            Box devicesBox = Box.createHorizontalBox();
            if (this.presentation.idCodeFieldRFID != null)
            {
                // Both readers place their device panel side by side in one box docked at the
                // EAST position, so when both exist the TCP panel follows the RFID panel.
                devicesBox.add(this.presentation.idCodeFieldRFID.getCOMDevicesPanel());
            }

            if (this.presentation.idCodeFieldTCP != null){
                devicesBox.add(this.presentation.idCodeFieldTCP.getCOMDevicesPanel());
            }

            if (devicesBox.getComponentCount() > 0)
            {
                titleLabel.add(devicesBox, BorderLayout.EAST);
            }
        }
        catch (Exception ex)
        {
            // When a reader field exists, the exception is shown without extra text; otherwise a
            // generic reader initialisation message is given.
            if (this.presentation.idCodeFieldRFID != null || this.presentation.idCodeFieldTCP != null)
            {
                ExceptionHandler.handleWithDialog(ex, "");

            }
            else
            {
                ExceptionHandler.handleWithDialog(ex, "Error initializing multi reader!");
            }
        }
    }

    @Override
    protected JABSPresentationObject createPresentationObject()
    {
        this.presentation = new JMultiReadStackCheck();
        // Reader fields are set up before the object is returned, so the constructor can find
        // them.
        this.presentation.initializeIDCodeField();
        this.presentation.setPurgeThreadWait();
        return this.presentation;
    }

    /**
     * Function to attempt opening the COM ports for the multi-read devices.
     * @throws Exception If there is an issue opening the COM ports.
     */
    public void openComports() throws Exception
    {
        if (this.presentation != null)
        {
            this.presentation.openComports();
        }
    }

    /**
     * Function to close the COM ports for the multi-read devices.
     */
    public void closeComports()
    {
        if (this.presentation != null)
        {
            this.presentation.closeComports();
        }
    }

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
    /**
     * Function to handle actions when the form is destroyed or closed.
     * @return boolean indicating success or failure of the destruction process.
     */
    @Override
    public boolean actionDestroy()
    {
        // Closing is blocked while the conveyor belt process is unfinished or a sensor scan is
        // running; returning false keeps the form open.
        if ((this.presentation.getConveyorBeltController() != null &&
                     !this.presentation.getConveyorBeltController().isProcessFinished()) ||
                    this.presentation.isSensorScanInProgress()){
            JOptionPane.showMessageDialog(this.getParent(),
                    res.getString("msgCannotCloseWindow"),
                    res.getString("MultiReadStackCheckForm"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if(this.presentation.getConveyorBeltController() != null)
        {
           // Valve threads are closed before the superclass destroy runs, so they are closed even
           // if that step then refuses to close.
           this.presentation.getConveyorBeltController().closeValveThreads();
        }
        if (!super.actionDestroy())
        {
            return false;
        }
        // Readers are closed only after the superclass agrees to close; a refusal leaves them open
        // for further use.
        if (this.presentation.idCodeFieldRFID != null)
        {
            this.presentation.idCodeFieldRFID.closeRFID();
        }

        if (this.presentation.idCodeFieldTCP != null)
        {
            // A failure while closing the TCP port is shown to the user, but the form still
            // reports a successful close.
            try
            {
                this.presentation.idCodeFieldTCP.closeTCPPort();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleWithDialog(ex, "");
            }
        }
        return true;
    }
}
