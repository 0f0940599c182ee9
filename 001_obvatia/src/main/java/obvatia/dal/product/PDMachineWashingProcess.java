/*
 * Reads the links between machines and washing processes from MACHINEWASHINGPROCESS. getCollection
 * builds a select, adds a where clause and its bound values when the selection criteria yield one,
 * and turns each row into a MachineWashingProcess. Each of these holds a Machine and a
 * WashingProcess that carry only their keys. A second pass then fills in each washing process
 * through pdWashingProcess in the same transaction, while the machines stay bare.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.bl.product.Machine;
import obvatia.bl.product.MachineWashingProcess;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persistence of MachineWashingProcess: the rows of table MACHINEWASHINGPROCESS (a machine and a
 * washing process it runs; the rows have no key of their own and are written with the machine,
 * PDMachine).
 */
@Repository
public class PDMachineWashingProcess extends PersistenceDelegate<MachineWashingProcess> implements IPDMachineWashingProcess
{
	/**
	 * Fills in the washing process of every row that getCollection returns.
	 */
	private IPDWashingProcess pdWashingProcess;

	public PDMachineWashingProcess()
	{
		TABLENAME = "MACHINEWASHINGPROCESS";
	}

	/**
	 * The rows that the criteria (on the columns of MACHINEWASHINGPROCESS) select, each with its
	 * washing process loaded.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try
		{
			String sql = "select MACHINE_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP from MACHINEWASHINGPROCESS";
			String sqlWhere = getSQLWhere(sc);
			// getSQLWhere gives null when the criteria hold no condition; then both the where
			// clause and the binding step are left out, and every row is read.
			if (sqlWhere != null)
				sql += " where " + sqlWhere;
			// Rows come grouped by machine, so the rows of machine 5 precede those of machine 7,
			// and within one machine the processes come in key order.
			sql += " order by MACHINE_ID, WASHINGPROCESS_ID";
			stmt = trans.getConnection().prepareStatement(sql);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				MachineWashingProcess mwp = new MachineWashingProcess();
				mwp.setMachine(new Machine(rs.getLong(1)));
				mwp.setWashingProcess(new WashingProcess(rs.getLong(2)));
				mwp.setSystemUserID(rs.getLong(3));
				mwp.setTimestamp(rs.getTimestamp(4));
				al.add(mwp);
			}
			// The washing processes are loaded only after every row has been read, one loadInfo
			// call per row in list order.
			for (Object o : al)
				pdWashingProcess.loadInfo(trans, ((MachineWashingProcess) o).getWashingProcess());
		}
		catch (ServerArchipelException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}
}
