/*
 * Sterilization run dialog for a cleanroom batch that is completed automatically. The caller sets
 * the two product lists before the user saves. actionSaveAndExit then sends the run built from the
 * screen, both lists and the batch ID to the server in a single call. Both lists start empty, so a
 * list that is never set is sent empty, not null.
 */
package obvatia.forms.ors;

import java.util.ArrayList;

import javax.swing.JOptionPane;

import obvatia.bl.ors.SterilizationRun;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * The sterilization run entered when a cleanroom batch is completed automatically: saving it
 * records the run for the products that need sterilization and completes the clean counts of the
 * products to complete (OrsMgr.updateSterilizationRunAndCountForAutocomplete).
 */
public class SterilizationRunForAutocompleteCleanroomBatchDialog extends SterilizationRunEntryCleanroomBatchDialog {

	private static final long serialVersionUID = 1L;

	private ArrayList<DTOCleanroomBatchDetails> productsForAutocompleteWithSterilizationRequired = new ArrayList<DTOCleanroomBatchDetails>();
	private ArrayList<DTOCleanroomBatchDetails> cleanroomBatchProductsToAutocomplete = new ArrayList<DTOCleanroomBatchDetails>();

	public SterilizationRunForAutocompleteCleanroomBatchDialog(long cleanroomBatchID) {
		super(cleanroomBatchID, null, false);
	}

	/**
	 * The list is kept by reference, not copied, so later changes the caller makes to it reach the
	 * save.
	 */
	public void setProductsForAutocompleteWithSterilizationRequired(ArrayList<DTOCleanroomBatchDetails> products) {
		this.productsForAutocompleteWithSterilizationRequired = products;
	}

	public void setCleanroomBatchProductsToAutocomplete(ArrayList<DTOCleanroomBatchDetails> products) {
		this.cleanroomBatchProductsToAutocomplete = products;
	}

	public void actionSaveAndExit() {
		// When validation fails, nothing is sent and the dialog stays open.
		if (!validateFields()) {
			return;
		}
		SterilizationRun sterilizationRun = mapScreenToObject();
		try {
			ProxyAppServer.getInstance().getOrsMgr().updateSterilizationRunAndCountForAutocomplete(sterilizationRun,
					productsForAutocompleteWithSterilizationRequired, cleanroomBatchID, cleanroomBatchProductsToAutocomplete);
			// The dialog closes only after the server call succeeds; on any error it stays open
			// with the entries intact.
			dispose();
		} catch (UniqueConstrainedException e) {
			ABSResourceBundle res = ABSResourceBundle.getBundle("CleanRoomBatchPacking_Res");
			JOptionPane.showMessageDialog(this, res.getString("msgChargeNumberAlreadyExist"), res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
