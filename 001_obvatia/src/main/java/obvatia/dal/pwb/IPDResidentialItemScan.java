/*
 * Extends ResidentialItemScan persistence with calls keyed by scan ID, residential item ID,
 * primary ID or delivery note ID. They load flags, read last-scan timestamps, look up a scan, link
 * scans to a delivery note line and list outscan workstation codes. Per-item scan history is
 * returned as DTOResidentialItemScan objects rather than ResidentialItemScan.
 */
package obvatia.dal.pwb;

import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.exceptions.ServerArchipelException;

public interface IPDResidentialItemScan extends IPersistenceDelegate<ResidentialItemScan> {

	public ArrayList loadAllFlags(Transaction trans, long scanID) throws ServerArchipelException;

	/**
	 * Returns a java.sql.Timestamp, which keeps time of day, unlike the Date results used
	 * elsewhere.
	 */
	public Timestamp getLastResidentialItemScanDate(Transaction trans, long residentialItemID) throws ServerArchipelException;

	/**
	 * Returns a long, identified by business unit, primary ID string and scan timestamp.
	 */
	public long getResidentialItemScanDate(Transaction trans, long buID, String primaryID, Timestamp scanTimestamp) throws ServerArchipelException;

	/**
	 * Takes the delivery note ID and a primary ID string, and returns nothing.
	 */
	public void updateResidentialItemScanClientDeliveryNoteLine(Transaction trans, long clienDeliveryNoteID, String primaryid) throws ServerArchipelException;

	public ArrayList<DTOResidentialItemScan> getScansForUniqueItem(Transaction trans, long residentialItemID) throws ServerArchipelException;

	/**
	 * Returns workstation codes as strings for one client delivery note ID.
	 */
	public ArrayList<String> getOutscanWorkstationsCodes(Transaction trans, long clientDelNoteID) throws ServerArchipelException;

}
