package obvatia.dal.ors;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.Sterilizer;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSterilizer extends IPersistenceDelegate<Sterilizer> {

	public String getSterilizerByCode(Transaction trans, String sterilizerCode) throws ServerArchipelException;

	public void updateColumn(Transaction trans, String text, String text2, long id, String text3, Object chargeNumberCounter, int value) throws ServerArchipelException;

}
