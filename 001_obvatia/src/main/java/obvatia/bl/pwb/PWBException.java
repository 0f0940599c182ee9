/*
 * A ServerArchipelException that also carries the URIScanInfo of a refused scan, so PWBProcedures
 * can throw it with the item's details; the setter lets a caller replace that info afterwards.
 */
package obvatia.bl.pwb;

import obvatia.exceptions.ServerArchipelException;

/**
 * A scan of a residential item that is refused: the item was found, and its scan info goes with
 * the message so the station can still show it.
 */
public class PWBException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	private URIScanInfo uriScanInfo;

	public PWBException(String message, URIScanInfo uriScanInfo) {
		super(message);
		this.uriScanInfo = uriScanInfo;
	}

	public URIScanInfo getURIScanInfo() {
		return uriScanInfo;
	}

	public void setURIScanInfo(URIScanInfo uriScanInfo) {
		this.uriScanInfo = uriScanInfo;
	}

}
