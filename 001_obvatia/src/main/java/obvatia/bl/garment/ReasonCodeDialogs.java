/*
 * Links one Dialogs to one ReasonCode with a selectable flag, as a persistent row. The no-argument
 * constructor makes a new object, and the long constructor makes an object for a known id.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;

/**
 * Reason Code Dialogs, a persistent object of the garment area.
 */
public class ReasonCodeDialogs extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Dialogs dialogs;
	private ReasonCode reasonCode;
	/**
	 * Stored as given, and false on a new object until setSelectable is called.
	 */
	private boolean selectable;

	public ReasonCodeDialogs() {
		super();
	}

	public ReasonCodeDialogs(long id) {
		super(id);
	}

	public Dialogs getDialogs() {
		return dialogs;
	}

	public void setDialogs(Dialogs dialogs) {
		this.dialogs = dialogs;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

}
