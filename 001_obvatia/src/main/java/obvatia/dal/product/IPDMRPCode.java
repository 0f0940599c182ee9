package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.MRPCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDMRPCode extends IPersistenceDelegate<MRPCode>
{
	String existsMRPCode(Transaction trans, MRPCode code) throws ServerArchipelException;

	ArrayList existsProductsHavingThisMRPCode(Transaction trans, long id, boolean checkForActive) throws ServerArchipelException;

	String getExtendedDTOMRPCode(Transaction trans, long id) throws ServerArchipelException;
}
