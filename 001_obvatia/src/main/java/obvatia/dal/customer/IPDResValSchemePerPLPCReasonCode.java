/*
 * Declares persistence for ResValSchemePerPLPCReasonCode links, adding a scheme lookup by plpc and
 * reason code and a per-plpc bulk load to IPersistenceDelegate.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDResValSchemePerPLPCReasonCode extends IPersistenceDelegate<ResValSchemePerPLPCReasonCode>
{
	// generated members
	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(Transaction trans, long plpcID, long reasonCodeID) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long plpcID) throws ServerArchipelException;
}
