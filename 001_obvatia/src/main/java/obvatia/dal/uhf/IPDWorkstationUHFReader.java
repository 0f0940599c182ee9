/*
 * Persistence contract for WorkstationUHFReader that adds a query returning every workstation
 * reader linked to a given concentrator code.
 */
package obvatia.dal.uhf;

import java.util.List;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.IPersistenceDelegate;

public interface IPDWorkstationUHFReader extends IPersistenceDelegate<WorkstationUHFReader> {

	public List<WorkstationUHFReader> findWorkstationUHFReaderForConcentratorCode(Transaction trans, String concentratorCode) throws ServerArchipelException;

}
