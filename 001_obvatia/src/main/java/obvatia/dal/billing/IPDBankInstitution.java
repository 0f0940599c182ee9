/*
 * Extends IPersistenceDelegate for BankInstitution with a raw-list query driven by
 * SelectionCriteria and a lookup returning one BankInstitution; both receive the caller's
 * Transaction.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.BankInstitution;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for BankInstitution.
 */
public interface IPDBankInstitution extends IPersistenceDelegate<BankInstitution> {

	ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	BankInstitution getDefaultLaundryBankInstitution(Transaction trans) throws ServerArchipelException;
}
