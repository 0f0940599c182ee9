/*
 * Flag pane for one residential item. JFlagPane drives the dialog and calls back into this class:
 * loadFlags reads the item's current flags from the server, createItemFlag turns a chosen
 * catalogue flag into a UniqueResidentialItemFlag for that item, and storeFlags writes the whole
 * list back.
 */
package obvatia.ts.pwb;

import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JFlagPane;

import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;

/**
 * Puts flags on a residential item at the residential stations (the selectable flags of the screen; the
 * other flags of the item stay).
 */
public class DialogPutFlag extends JFlagPane {

	public DialogPutFlag(Frame parent, ArrayList selectableFlags) {
		super(parent, selectableFlags, false);
	}

	protected ArrayList loadFlags(long uriID) throws Exception {
		return ProxyAppServer.getInstance().getPWBMgr().getAllUniqueResidentialItemFlags(uriID, true);
	}

	/**
	 * The new flag takes the catalogue flag's ID, code, description and priority, plus the item
	 * ID, the start date given by the pane and the free text typed in the pane.
	 */
	protected Flag createItemFlag(Flag flag, long uriID, Date startDate) {
		UniqueResidentialItemFlag uriFlag = new UniqueResidentialItemFlag(flag.getID());
		uriFlag.setCode(flag.getCode());
		uriFlag.setDescription(flag.getDescription());
		uriFlag.setPriority(flag.getPriority());
		uriFlag.setUniqueResidentialItemID(uriID);
		uriFlag.setStartDate(startDate);
		uriFlag.setFreeText(getFreeText());
		return uriFlag;
	}

	protected void storeFlags(long uriID, ArrayList flags) throws Exception {
		// The complete flag list for the item is sent in one call, so what is stored is exactly
		// the list the pane hands over.
		ProxyAppServer.getInstance().getPWBMgr().storeAllUniqueResidentialItemFlags(uriID, flags);
	}
}
