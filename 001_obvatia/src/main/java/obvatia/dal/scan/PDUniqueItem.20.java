package obvatia.dal.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem
{
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDScan pdScan;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDIssueHistory pdIssueHistory;

	@Override
	public void putItemsInCirculation(Transaction trans, PersistentObject obj)
					throws ServerArchipelException
	{
		// Variable. Var to hold the PlantProcess that contains the plant
		// info
		PlantProcess plantprocess = (PlantProcess) obj;

		// Log-files
		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;

		Calendar now = Calendar.getInstance();
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtLock = null;
		ResultSet rs = null;

		// AbsLogProcessJob of the plant process, if any
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();

		long absLogProcessJobID = -1L;
		int systemSettingLogDestination = 1;

		try
		{
			conn = trans.getConnection();

			if (absLogProcessJob != null)
			{
				absLogProcessJobID = absLogProcessJob.getID();
				// Log destination is 1 without a process job, 2 when the job also writes to file,
				// and 0 otherwise.
				systemSettingLogDestination = absLogProcessJob
						.isWriteAlsoInFile() ? 2
						: 0;
			}

			// Log-file creation
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess()
					.getLogFileName(),
					ABSUtil.getTimestampToString(plantprocess.getLastRun()),
					null, 1, absLogProcessJobID,
					systemSettingLogDestination);
			logOk.addMessageLine("");

			// Failed items go to a separate log whose name carries the "_Failed" suffix.
			logFailed = new ScheduledProcessLogFile(plantprocess.getProcess()
					.getLogFileName(),
					ABSUtil.getTimestampToString(plantprocess.getLastRun()),
					"_Failed", 1,
					absLogProcessJobID, systemSettingLogDestination);

			// Retrieve Plant
			long plantID = plantprocess.getPlant().getID();

			// These objects are reused for every row; each iteration overwrites their ID and
			// fields before storing.
			Status status = new Status();
			Status prevStatus = new Status();
			UniqueItemNonPool uniqueItem = new UniqueItemNonPool();
			UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
			WearerEmployment weareremployment = new WearerEmployment();
			Scan scan = null;
			TransactionType transactionType = new TransactionType(
					AppServer.getInstance().getTransactionTypeID(
							"25",
							getSession().getLocale()));
			long uniqueItemID = 0;
			long customerID = 0;
			long customerNumber = 0;
			String customerName = "";
			String primaryID = "";
			java.sql.Date today = new java.sql.Date(now.getTime().getTime());

			// Row lock taken per item before it is changed: on SQL Server through the
			// holdlock,rowlock table hint, on Oracle through a trailing "for update", so the same
			// statement text works on both servers.
			stmtLock = conn.prepareStatement("select uniqueitem_id from uniqueitem "
					+ (this.isOracleServer() ? "" : " with (holdlock,rowlock) ")
					+ "where uniqueitem_id = ? " + (this.isOracleServer() ? " for update" : ""));

			prevStatus.setID(this.getStatusAssignedID());
			status.setID(this.getStatusInCirculationID());

			// Process all assigned items of this plant whose last issue
			// date has been reached.
			stmt = conn
					.prepareStatement("select a.uniqueitem_id, a.primaryid, e.customernumber, e.name, e.customer_id "
							+ " from uniqueitem a, uniqueitemnonpool b, weareremployment w, distributionpoint c, "
							+ "       department d, customer e, businessunit f, uniqueitemfixedinfo uifi "
							+ " where a.uniqueitem_id = b.uniqueitem_id "
							+ "   and a.uniqueitem_id = uifi.uniqueitem_id "
							+ "\t  and b.weareremployment_id = w.weareremployment_id "
							+ "\t  and w.distributionpoint_id = c.distributionpoint_id "
							+ "\t\tand c.department_id = d.department_id "
							+ "\t\tand d.customer_id = e.customer_id "
							+ "\t\tand a.businessunit_id = f.businessunit_id "
							+ "\t\tand a.status_id = ? "
							+ "   and a.startrentfrom in (?, ?) "
							+ "   and f.plant_id = ? "
							+ "   and uifi.lastissuedate <= ? ");

			stmt.setLong(1, this.getStatusAssignedID());
			// startrentfrom must be 4 or 0; line 167 sets it to 0 for every item that is put in
			// circulation.
			stmt.setInt(2, 4);
			stmt.setInt(3, 0);
			stmt.setLong(4, plantID);
			// Items whose last issue date is today or earlier are selected, compared against the
			// current date.
			stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();

			// Each matching item is handled on its own: the row is locked, changed and committed
			// or rolled back by itself, so one failing item never undoes the ones already put in
			// circulation.
			while (rs.next())
			{
				uniqueItemID = rs.getLong(1);
				primaryID = rs.getString(2);
				customerNumber = rs.getLong(3);
				customerName = rs.getString(4);
				customerID = rs.getLong(5);

				stmtLock.setLong(1, uniqueItemID);
				stmtLock.executeQuery();
				
				try
				{
					uniqueItem.setID(uniqueItemID);
					loadInfo(trans, uniqueItem);

					pdUniqueItemNonPool.loadInfo(trans, uniqueItem);
					weareremployment = uniqueItem.getWearerEmployment();
					pdWearerEmployment.loadRelatedInfo(trans, weareremployment);

					// The status moves from assigned (prevStatus) to in circulation, stamped with
					// the current time.
					uniqueItem.setStatus(status);
					uniqueItem.setPrevStatus(prevStatus);
					uniqueItem.setStatusChangeDate(new Timestamp(System
							.currentTimeMillis()));
					uniqueItem.setStartRentFrom(0);

					storeInfo(trans, uniqueItem);

					uniqueItemFixedInfo.setID(uniqueItemID);
					pdUniqueItemFixedInfo.loadInfo(trans, uniqueItemFixedInfo);

					// The first issue date is kept once set and only filled with today when still
					// null.
					uniqueItemFixedInfo
							.setFirstIssueDate(uniqueItemFixedInfo
									.getFirstIssueDate() == null ? today
									: uniqueItemFixedInfo.getFirstIssueDate());
					uniqueItemFixedInfo.setLastIssueDate(today);
					// Each run adds exactly one issue, e.g. 3 becomes 4.
					uniqueItemFixedInfo
							.setNumberOfIssues(1 + uniqueItemFixedInfo
									.getNumberOfIssues());
					// The end date of full rent comes from the customer's product list for this
					// product, size and finishing method, taking the days in circulation of the
					// previous issue into account.
					uniqueItemFixedInfo
							.setEndDateFullRent(this.pdProductListPerCustomer
									.getEndDateFullRent(trans, customerID,
											uniqueItem.getProduct().getID(),
											uniqueItem.getSizeDefinition()
													.getID(),
											uniqueItem.getFinishingMethod()
													.getID(),
											uniqueItemFixedInfo
													.getDaysInCircPrevIssue()));

					pdUniqueItemFixedInfo.storeInfo(trans, uniqueItemFixedInfo);

					// Record scan
					scan = uniqueItem.makeScan();
					scan.setBusinessUnit(uniqueItem.getBusinessUnit());
					// Scans created by this job are marked with the "SERVER" station and zero days
					// late.
					scan.setScanStation("SERVER");
					scan.setIssueDate(today);
					scan.setTransactionType(transactionType);
					scan.setDaysLate(0);
					scan.setReasonCode(uniqueItemFixedInfo.getReasonCode());
					scan.setQualityGrade(uniqueItemFixedInfo.getQualityGrade());
					pdScan.create(trans, scan);

					pdIssueHistory.updateInCirculationDate(trans, uniqueItemID,
							today);

					// Commit per item; this also releases the lock taken by stmtLock for this row.
					trans.commit();

					logOk.addLine(primaryID, String.valueOf(customerNumber),
							customerName);
				}
				catch (Exception ex)
				{
					// Only the current item's changes are undone; the loop then goes on with the
					// next row of the open result set.
					trans.rollback();
					logFailed.addLine(primaryID, String.valueOf(customerNumber),
							customerName);
					ExceptionHandlerServer.handle(ex);
				}
			}
		}
		catch (Exception e)
		{
			// An error outside the per-item handling, such as in setup or the query, rolls back
			// whatever is still uncommitted.
			trans.rollback();
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtLock);

			// Logs are closed even after a failure, and only when they were actually created.
			try
			{
				if (logOk != null)
					logOk.end();

				if (logFailed != null)
					logFailed.end();
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
}
