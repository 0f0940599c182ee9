package obvatia.dal.uhf;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.IPersistenceDelegate;

public interface IPDWorkstationUHFReader extends IPersistenceDelegate<WorkstationUHFReader> {

	public String findWorkstationUHFReaderForConcentratorCode(Transaction trans, String concentratorCode) throws ServerArchipelException;

}
