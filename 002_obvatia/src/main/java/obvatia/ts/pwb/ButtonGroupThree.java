/*
 * Adds a third toggle with value 3 to a Yes/No group. The extra button is hidden when no other
 * presort batches are still open.
 */
package obvatia.ts.pwb;

import obvatia.util.ABSResourceBundle;

import javax.swing.JToggleButton;

/**
 * The close batch choice of a presort batch with residential delivery notes: Yes (close this presort part),
 * No, and a third choice, value 3, that closes all presort parts of the batch; the third is offered only
 * while other presort parts are still open.
 */
public class ButtonGroupThree extends ButtonGroup {

	JToggleButton btnAll;

	public ButtonGroupThree(QuitBatchDialog dialog, boolean closeBatchGroup, boolean existPresortBatchesNotClosed) {
		super(dialog, closeBatchGroup);
		// Added after Yes and No, so its list index is 2 and its value 3.
		btnAll = addButton(ABSResourceBundle.getBundle("TSPWB_Res").getString("btnCloseAllPresorts"));
		// Hidden, but still in the buttons list, so setSelectedValue(3) can still select it.
		btnAll.setVisible(existPresortBatchesNotClosed);
	}
}
