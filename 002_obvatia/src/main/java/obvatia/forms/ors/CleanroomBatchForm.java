/*
 * A data-entry panel for finding, viewing and editing cleanroom batches through a JCleanroomBatch
 * presentation. The presentation's batch search field sends action events whose ID picks the
 * action: locate, or load on Enter. actionEnterPressed reloads the chosen batch from the server
 * and sets the buttons by batch status. saveBeforeActions saves changed records outside mode 3. In
 * mode 3 it checks, for a batch held with status 0, that the server status has not changed since
 * loading.
 */
package obvatia.forms.ors;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * The Class CleanroomBatchForm.
 */
public class CleanroomBatchForm extends JDataEntryPanel<CleanroomBatch>{

	/** The res. */
	private ABSResourceBundle res = 
		ABSResourceBundle.getBundle("CleanroomBatch_Res");
	
	/** The presentation. */
	private JCleanroomBatch presentation;
	
	/**
	 * Instantiates a new cleanroom batch form.
	 *
	 * @param f the f
	 */
	public CleanroomBatchForm(Frame f) {
		// An access type of 0 is passed, which is the level enableKeyFields requires.
		this(0, f);
	}		

	/**
	 * Instantiates a new cleanroom batch form.
	 *
	 * @param accessType the access type
	 * @param f the f
	 */
	public CleanroomBatchForm(int accessType, Frame f) {
		super(accessType, f,"",2); //$NON-NLS-1$
	}
	
	/**
	 * Creates the presentation object.
	 *
	 * @return the generic presentation object
	 */
	@Override
	protected JABSPresentationObjectGeneric<CleanroomBatch> createPresentationObject() {
		presentation = new JCleanroomBatch();
		presentation.setParentPresentationObject(this);
		presentation.addActionListenerForBatchSearchField(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The search field signals through the event ID: Integer.MAX_VALUE opens locate,
				// Integer.MAX_VALUE-1 acts as Enter, and any other ID is ignored.
				if(e.getID() == Integer.MAX_VALUE){	
					actionLocate();
				}
				if(e.getID() == (Integer.MAX_VALUE-1)){						
					actionEnterPressed();
				}
			}
		});
        return presentation;
    }

	/**
	 * Enable key fields.
	 */
	public void enableKeyFields() {
		// The key fields are unlocked only at access level 0.
		if(getAccessLevel() == 0 && presentation != null){	
			if(presentation.srfBatch != null){

				presentation.srfBatch.setEnabled(true);
				presentation.srfBatch.setMode(1);
			}
			presentation.enableButtons(false, true);
			if(presentation.btnNewBatch != null ) {
				presentation.btnNewBatch.setEnabled(true);
			}				
		}
	}
	
	/**
	 * Key field get focus.
	 */
	public void firstKeyFieldGetFocus() {
		if(presentation != null && presentation.srfBatch != null ){
			presentation.srfBatch.grabFocus();
		}
	}
	
	
	
	/**
	 * First modifiable field get focus.
	 */
	public void firstModifiableFieldGetFocus() {
	}

	
	
	/**
	 * Action enter pressed.
	 */
	protected void actionEnterPressed() {

		// Enter is acted on only in mode 3; in other modes it does nothing.
		if(presentation.getMode() != 3)
			return;

		try {
			CleanroomBatch batch = presentation.getCleanroomBatch();
			// With no batch chosen, the fields are cleared and both presentation buttons are
			// disabled.
			if(batch == null) {
				presentation.clearAllFields();
				presentation.enableButtons(false, false);
				return;
			}
			// The full batch is reloaded by ID so that its status and fields are current, not the
			// values from the search result.
			batch = 
				(CleanroomBatch)ProxyAppServer.getInstance().
				getOrsMgr().genericLoad(batch.getID(), obvatia.bl.ors.CleanroomBatch.class);
			if(batch != null) {
				presentation.setCurrentObject(batch);
				actionAfterLoad();

				// For example, status 0 enables both buttons, status 1 enables only the second,
				// and any other status also disables Modify.
				if(batch.getBatchStatus() == 0) {
					presentation.enableButtons(true, true);
				}	
				else if(batch.getBatchStatus() == 1) {

					presentation.enableButtons(false, true);
				}
				else {
					btnModify.setEnabled(false);
					presentation.enableButtons(false, false);
				}

			} else {
				// When the server finds nothing, an empty batch with default values is shown and
				// modifying is disabled.
				presentation.setCurrentObject(new CleanroomBatch());
				presentation.fillDefaultValues();
				disableModifyingButtons();
				presentation.enableButtons(false, false);
			}
		}

		catch(Exception e){
			// Any failure shows the not-found message and resets the fields to default values.
			ExceptionHandler.handle(e, res.getString("msgBatch_not_found"), true); //$NON-NLS-1$
			presentation.fillDefaultValues();
		}			
	}

	
	/**
	 * Action modify.
	 */
	public void actionModify(){
		// openBatchAction decides whether modifying may start; if it returns false, the mode stays
		// unchanged.
		if(!presentation.openBatchAction()){
			return;
		} 
		
		super.actionModify();
		presentation.enableButtons(true, true);
		
	} 

	/**
	 * Action add.
	 */
	@Override
	public boolean actionAdd(){
		boolean result = super.actionAdd();
		presentation.enableButtons(true, false);
		presentation.btnNewBatch.setEnabled(false);
	 	return result;
	}
	
	/**
	 * Save before actions.
	 */
	public boolean saveBeforeActions(){
		
		if(getAccessLevel() != 1 ){	
			if( presentation != null ){	
				if(getMode() != 3){// Do not save for mode selected from list!
					if( presentation.isSomethingChanged() ){	

						if(!presentation.canCloseChildDialogs()) return false;

						if(saveCurrentRecord()) {
							try {
								POUpdateInfo poUpdateInfo = ProxyAppServer.getInstance().
								getConfigurationMgr().getPOUpdateInfo("CLEANROOMBATCH", //$NON-NLS-1$
										presentation.getObject().getID());
								presentation.getObject().setSystemUserID(poUpdateInfo.getSystemUserID());
								presentation.getObject().setTimestamp(poUpdateInfo.getTimestamp());
							} catch(ServerArchipelException e){
								ExceptionHandler.handle(e);
							}
							presentation.setMode(3);
							presentation.enableButtons(true, false);
							return true;
						}
						else {
							return false;
						}

					} 				
				} else {
					if(getMode() == 3) {
						if(presentation.getObject() != null && 
								presentation.getObject().getBatchStatus() == 0) {
							// In mode 3, a batch held with status 0 is checked against the server
							// before the caller's action goes ahead.
							return checkStatusIsNew();
						}
					}
				}
			}
		}
		return true;
	}

	
	/**
	 * Check status of batch is new
	 */
	public boolean checkStatusIsNew() {
		
		boolean result = true;
		// If the server call fails, result stays true, so the action is not blocked.
		int batchStatusInDatabase = 0;
		try {
			batchStatusInDatabase = ProxyAppServer.getInstance().
							getOrsMgr().getCleanroomBatchStatus(
									presentation.getObject().getID());		
			
			// For example, if memory holds 0 and the database holds 1, an error is shown,
			// actionEnterPressed reloads the batch and sets buttons for status 1, and false is
			// returned.
			if(batchStatusInDatabase != presentation.
					getObject().getBatchStatus()) {			
				JOptionPane.showMessageDialog(this, res.getString("msgBatchStatusWasChanged"), //$NON-NLS-1$
		                res.getString("msgError"), //$NON-NLS-1$
		                JOptionPane.ERROR_MESSAGE);
				actionEnterPressed();
				
				// Status changed in the meantime: do not save
				result = false;
			}
					
		 } catch (ServerArchipelException e) {	
	            ExceptionHandler.handle(e);
		}
		return result;
	}

	/**
	 * Enable modify.
	 *
	 * @param enabled the enabled
	 */
	public void enableModify(boolean enabled){
		btnModify.setEnabled(enabled);
	}
}
