/*
 * A data-entry dialog that builds a new cleanroom batch from a rejected one and stores it on the
 * server as a clone. The constructor shows the given clone object. It then calls
 * cloneRejectedBatch, which gets the next batch number, puts the presentation into add mode and
 * copies the employee, remark, cart, washing program, compartment, pieces and weight, and contents
 * from the rejected batch. Both actionSave and saveBeforeActions store through
 * storeClonedCleanroomBatch, which checks three combo boxes and then asks the scan manager to
 * create the clone. The owner frame is disabled at the end of the constructor and enabled again in
 * actionClose.
 */
package obvatia.forms.ors;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * The Class CleanroomBatchDialog.
 */
public class CleanroomBatchDialog extends JDataEntryDialog{

	/** The res. */
	private ABSResourceBundle res = ABSResourceBundle.
	getBundle("CleanRoomBatchStatusControl_Res");
	
	/** The clone cleanroom batch. */
	private CleanroomBatch cloneCleanroomBatch;
	
	/** The rejected cleanroom batch. */
	private CleanroomBatch rejectedCleanroomBatch;
	
	/** The presentation. */
	private JCleanroomBatch presentation;
	
	/** The frame. */
	private Frame frame;

	/**
	 * Instantiates a new cleanroom batch dialog.
	 *
	 * @param frame            the frame
	 * @param cloneCleanroomBatch            the clone cleanroom batch
	 * @param rejectedCleanroomBatch            the rejected cleanroom batch
	 * @throws Exception            the exception
	 */
	public CleanroomBatchDialog(Frame frame, CleanroomBatch cloneCleanroomBatch,
			CleanroomBatch rejectedCleanroomBatch)throws Exception 
	{
		super(0, null, true, false);
		this.frame = frame;
		this.cloneCleanroomBatch = cloneCleanroomBatch;
		this.rejectedCleanroomBatch = rejectedCleanroomBatch;
		
		setTitleForm(res.getString("titleCleanroomBatch")); //$NON-NLS-1$
		presentation.setCurrentObject(cloneCleanroomBatch);
		// The fields are filled before pack and setVisible, so the dialog first appears already
		// populated from the rejected batch.
		cloneRejectedBatch(rejectedCleanroomBatch);

		pack();
		setLocationRelativeTo(frame);
		setVisible(true);
		// This is paired with frame.enable() in actionClose.
		frame.disable();
	}

	/**
	 * @see obvatia.swing.JDataEntryDialog#actionsBeforeClosing()
	 */
	public boolean actionsBeforeClosing() {
		// Returning true lets the close go ahead once the presentation has been destroyed.
		this.presentation.actionDestroy();
		return true;
	}

	
	/**
	 * Action close.
	 */
	@Override
	public synchronized boolean actionClose() {
		this.dispose();
		frame.enable();
		// The dialog is disposed and the frame enabled before the superclass close runs, and the
		// superclass result is what the caller gets.
		return super.actionClose();
	}
	
	/**
	 * Action save.
	 */
	@Override
	public boolean actionSave() {
        // The dialog closes only when storing works; after a validation or server failure it stays
        // open so the user can correct the input.
        if(storeClonedCleanroomBatch()) {
            this.actionClose();
			return true;
        }
        return false;
	}

    /**
     * Store cloned- cleanroom batch.
     */
    private boolean storeClonedCleanroomBatch() {
    	// A validation failure has already shown its own message, so it returns false without
    	// calling the server.
    	if(validateFields()) {
    		try {
    			// The server gets the rejected batch and the edited clone and returns the ID of
    			// the newly stored batch.
    			long clonedCleanroomBatchID = 
    				ProxyAppServer.getInstance().
    				getScanMgr().cloneCleanroomBatchFromRejected(
    						rejectedCleanroomBatch, presentation.getCurrentObject());
    			// The new ID is written back so that later lookups, such as getPOUpdateInfo in
    			// saveBeforeActions, refer to the stored record.
    			presentation.getObject().setID(clonedCleanroomBatchID);
    			// Disabling Save stops a second clone being stored from the same dialog.
    			btnSave.setEnabled(false);
                return true;
    		} catch (ServerArchipelException e) {
    			// Server errors are only logged, and control falls through to return false.
    			ExceptionHandler.handleWithLogOnly(e, ""); //$NON-NLS-1$
    		}
    	} 
        return false;
    }

	@Override
	protected JABSPresentationObjectGeneric<CleanroomBatch> createPresentationObject() {
		presentation = new JCleanroomBatch();
		presentation.setParentPresentationObject(this);
        return presentation;
    }

    /**
     * Returns true, letting the caller's action go ahead, when the access level is 1, there is no
     * presentation, the mode is 3 or nothing changed. Returns false when child dialogs cannot
     * close or the store fails.
     */
    public boolean saveBeforeActions() {
        if(getAccessLevel() != 1){
            if(presentation != null){
            	if(getMode() != 3){// Do not save for mode selected from list!
            		if(presentation.isSomethingChanged()){
            			if(!presentation.canCloseChildDialogs()) return false;
            			
            			if(storeClonedCleanroomBatch()) {
            				try {
            					POUpdateInfo poUpdateInfo = ProxyAppServer.getInstance().
            					getConfigurationMgr().getPOUpdateInfo("CLEANROOMBATCH", //$NON-NLS-1$
            							presentation.getObject().getID());
            					presentation.getObject().setSystemUserID(poUpdateInfo.getSystemUserID());
            					presentation.getObject().setTimestamp(poUpdateInfo.getTimestamp());
            				} catch(ServerArchipelException e){
            					ExceptionHandler.handle(e);
            				}
            				// Switching to mode 3 means a later call skips the save branch and
            				// does not store the same clone twice.
            				presentation.setMode(3);
            				presentation.enableButtons(true, false);
            				return true;
            			}
            			else {
            				return false;
            			}
            		} 				
            	}
            }
        }
        return true;
    }
	
	/**
	 * Action add.
	 */
	@Override
	public boolean actionAdd(){ 
		boolean result = super.actionAdd();
		presentation.enableButtons(true, false);
		// After an add, the new-batch button stays disabled until the batch is saved.
		presentation.btnNewBatch.setEnabled(false);
		return result;
	}
	
	/**
	 * Clone rejected batch.
	 *
	 * @param rejectedCleanroomBatch the rejected cleanroom batch
	 */
	public void cloneRejectedBatch(CleanroomBatch rejectedCleanroomBatch) {
		// The value -1 marks that no number was obtained. If the server call fails, the add still
		// happens, but the number and the cloned-from link are left unset.
		long cleanroomBatchNumber = -1;
		//1. Add a new batch
		try {
			cleanroomBatchNumber = ProxyAppServer.getInstance().getScanMgr().getNextCleanroomBatchNumber();
		} catch (ServerArchipelException e) {	
            ExceptionHandler.handle(e, res.getString("msgCannotAddCleanroomBatch"));  //$NON-NLS-1$
		}

		presentation.setMode(1);
		
		// This creates the new empty batch object that the following lines fill in.
		presentation.getParentDataEntryForm().actionAdd();

		if (cleanroomBatchNumber > 0) {
			presentation.getObject().setCleanRoomBatchNumber(cleanroomBatchNumber);
			presentation.getObject().setClonedFromBatch(rejectedCleanroomBatch);
			// Marking the batch as changed makes saveBeforeActions store it.
			presentation.setSomethingChanged(true);
		}
		
		
		//2. Set the default values into the fields of a new batch from the selected batch
		presentation.srfBatch.setPersistentObject(presentation.getCurrentObject());

		presentation.srfEmployee.setPersistentObject(rejectedCleanroomBatch.getRejectedEmployee());

		presentation.txtRemark.setText(res.getString("txtRemarkForClonedBatch")+ //$NON-NLS-1$
				" "+rejectedCleanroomBatch.getCleanRoomBatchNumber()); //$NON-NLS-1$

		presentation.cmbInternalCart.setSelectedItem(rejectedCleanroomBatch.getInternalCart());

		// The washing process and machine compartment of the rejected batch are selected by ID, so
		// both getters must return non-null objects here.
		presentation.cmbWashingProgram.setSelectedItemByID(rejectedCleanroomBatch.
				getWashingProcess().getID());

		presentation.cmbMachineCompartment.setSelectedItemByID(rejectedCleanroomBatch.
				getMachineCompartment().getID());

		presentation.refreshPiecesAndWeight(rejectedCleanroomBatch);

		//3. Add the same items from the old batch
		presentation.contentsTable.populate();

	}

	/**
	 * Validate fields.
	 *
	 * @return true, if successful
	 */
	private boolean validateFields() {
		
		// The checks run in a fixed order (cart, washing program, compartment), and the first
		// empty one shows an error and stops.
		if (presentation.cmbInternalCart.getSelectedItem() == null) {
	        JOptionPane.showMessageDialog(this, res.getString("msgPleaseFillInternalCart"), //$NON-NLS-1$
	                res.getString("titleError"),JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			return false;
		}

		if (presentation.cmbWashingProgram.getSelectedItem() == null) {
	        JOptionPane.showMessageDialog(this, res.getString("msgPleaseFillMachine"),  //$NON-NLS-1$
	                res.getString("titleError"),JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			return false;
		}
		if (presentation.cmbMachineCompartment.getSelectedItem() == null) {
	        JOptionPane.showMessageDialog(this, res.getString("msgPleaseFillWashingProcess"),  //$NON-NLS-1$
	                res.getString("titleError"),JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			return false;
		}
		return true;
	}
}
