/*
 * Subclass of WearerInventoryTable for the wearer screen. When its dialog closes, it adds a fresh
 * work-order check on the wearer to the normal closing.
 */
package obvatia.forms.garment;

/**
 * The inventory table of the wearer screen: when its dialog closes, the wearer screen checks
 * again whether work orders can be generated for the inventory.
 */
class JWearer$13 extends WearerInventoryTable {

	private final JWearer wearer;

	JWearer$13(JWearer wearer, JWearer parent) {
		super(parent, parent);
		this.wearer = wearer;
	}

	public void dialogClosed() {
		super.dialogClosed();
		// The valid-inventories state is reset first, so the check that follows works from that
		// reset state and not from the state before the dialog.
		wearer.resetWearerInventoriesValidToGenerateWorkOrder();
		wearer.checkConditionsGenerateWorkOrders(true);
	}
}
