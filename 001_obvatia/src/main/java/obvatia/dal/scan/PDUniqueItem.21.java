package obvatia.dal.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

/**
 * This Persistence Delegate is responsible for UniqueItem (Garment)
 * Implements IPDUniqueItem. Extends PersistenceDelegate.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	private IPDFlag pdFlag;

	private IPDUniqueItemFlag pdUniqueItemFlag;

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.scan.IPDUniqueItem#putAutoReplacementFlag(obvatia.dal.
	 * Transaction, obvatia.bl.PersistentObject)
	 */
	@SuppressWarnings("resource")
	@Override
	public void putAutoReplacementFlag(Transaction trans, PersistentObject obj) throws ServerArchipelException {
		PlantProcess plantprocess = (PlantProcess) obj;

		Connection conn = null;
		PreparedStatement stmt = null, stmtLock = null, stmtUI1 = null, stmtUI2 = null, stmtUI3 = null, stmtUI4 = null;
		ResultSet rs = null, rsUpd = null;

		ScheduledProcessLogFile logOk = null;

		int countUIOk = 0;
		int countUIFailed = 0;
		int countUI = 0;

		Calendar now = Calendar.getInstance();

		long flagID = 0L;
		int autoReplaceMinimum = 0;

		// A setting that cannot be read is logged and left at 0, which puts the run in the
		// flag-all mode below.
		try {
			autoReplaceMinimum = AppServer.getIntSettingValue("AUTOREPLACEMINIMUM");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting AUTOREPLACEMINIMUM");
		}

		int autoReplacePercentage = 0;

		try {
			autoReplacePercentage = AppServer.getIntSettingValue("AUTOREPLACEPERCENTAGE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting AUTOREPLACEPERCENTAGE");
		}

		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		long absLogProcessJobID = -1L;
		int systemSettingLogDestination = 1;

		try {
			conn = trans.getConnection();

			Date startDate = new Date(now.getTime().getTime());

			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
				// The log destination is 2 when the job also writes to a file and 0 otherwise;
				// with no job it stays 1 and the job ID stays -1.
				systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
			}

			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), null, 4,
					absLogProcessJobID, systemSettingLogDestination);
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgPlant") + plantprocess.getPlant().getCode());
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgPlantProcess") + plantprocess.getProcess().getDescription());
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgSystemUser") + getSession().getSysUserProfile().getName());
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgPercentage") + autoReplacePercentage);
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgReplaceMinimum") + autoReplaceMinimum);
			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgSubprocessName") + plantprocess.getProcess().getLogFileName());

			// getAutoFlag is called twice when a flag exists; -1 means no auto-replacement flag,
			// and the run stops before any item is touched.
			flagID = (getAutoFlag(trans, 2) != null)
					? getAutoFlag(trans, 2).getID()
					: -1L;
			long sizeStarID = getSizeStarID(trans);

			long plantID = plantprocess.getPlant().getID();

			if (flagID == -1L) {
				logOk.addMessageLinePlusNewLine("Error reading flag AUTOMATICFLAG_AUTOREPLACEMENT");
				throw new ServerArchipelException("Error reading flag AUTOMATICFLAG_AUTOREPLACEMENT");
			}

			// One flag record is built here and stored for every selected item, so all items share
			// the same start date and an empty free text.
			UniqueItemFlag uif = new UniqueItemFlag();
			uif.setDbFlag('I');
			uif.setID(flagID);
			uif.setStartDate(startDate);
			uif.setFreeText("");

			ArrayList<UniqueItemFlag> uniqueItemFlags = new ArrayList<UniqueItemFlag>(1);
			uniqueItemFlags.add(uif);

			Flag flag = new Flag(flagID);

			pdFlag.loadInfo(trans, flag);

			logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgFlag") + flag.getCode());

			logOk.addLine4(" ", getResourceBundle().getString("lblCustomer_number"), getResourceBundle().getString("lblProduct_code"), getResourceBundle().getString("lblSize_code"),
					getResourceBundle().getString("lblInCirc"), getResourceBundle().getString("lblBeyond"), autoReplacePercentage + "%", getResourceBundle().getString("lblAlreadyFlagged"),
					getResourceBundle().getString("lblFlaggedNow"));

			// A percentage strictly between 0 and 100 flags only a computed share of the items
			// past their lifetime; 0, 100 or any other value flags every matching in-circulation
			// item.
			if ((autoReplacePercentage > 0) && ((autoReplacePercentage < 100))) {
				stmtUI3 = conn.prepareStatement("select uniqueitem_id, primaryid, sizedefinition_id "
						+ " from v_autoreplaceuniqueitem where customer_id = ? " + "  and product_id = ? " + "  and sizedefinition_id = ? "
						+ "  and getdatediff(sysdate, enddatefullrent) > 7 * ? order by daysincirc desc, nrofwashes desc, nrofrepairs desc, primaryid ");

				stmtUI4 = conn.prepareStatement("select uniqueitem_id, primaryid, sizedefinition_id "
						+ " from v_autoreplaceuniqueitem where customer_id = ? " + "  and product_id = ? "
						+ "  and getdatediff(sysdate, enddatefullrent) > 7 * ? order by daysincirc desc, nrofwashes desc, nrofrepairs desc, primaryid ");
			} else {
				stmtUI1 = conn.prepareStatement("select a.uniqueitem_id, a.primaryid, w.wearernumber "
						+ "	from uniqueitem a, uniqueitemnonpool b, weareremployment c, distributionpoint d, department e, uniqueitemfixedinfo f, wearer w "
						+ "	where a.uniqueitem_id = b.uniqueitem_id " + "		and b.weareremployment_id = c.weareremployment_id "
						+ "		and c.distributionpoint_id = d.distributionpoint_id " + "		and d.department_id = e.department_id "
						+ "		and a.uniqueitem_id = f.uniqueitem_id " + "		and c.wearer_id = w.wearer_id "
						+ "		and e.customer_id = ? and a.status_id = ? and a.product_id = ? and a.sizedefinition_id = ? and a.finishingmethod_id = ? "
						+ "		and getdatediff(sysdate, f.enddatefullrent) >= ?  " + " and f.lastissuedate <= ? - ? * 7 ");

				stmtUI2 = conn.prepareStatement("select a.uniqueitem_id, a.primaryid, w.wearernumber "
						+ "	from uniqueitem a, uniqueitemnonpool b, weareremployment c, distributionpoint d, department e, uniqueitemfixedinfo f, wearer w "
						+ "	where a.uniqueitem_id = b.uniqueitem_id " + "		and b.weareremployment_id = c.weareremployment_id "
						+ "		and c.distributionpoint_id = d.distributionpoint_id " + "		and d.department_id = e.department_id "
						+ "		and a.uniqueitem_id = f.uniqueitem_id " + "		and c.wearer_id = w.wearer_id "
						+ "		and e.customer_id = ? and a.status_id = ? and a.product_id = ? and a.finishingmethod_id = ? "
						+ "		and getdatediff(sysdate, f.enddatefullrent) >= ? " + " 	and f.lastissuedate <= ? - ? * 7 ");
			}

			// The main query is ordered by customer, then product, then size descending; the
			// size-list reset below and the star-size exclusion depend on all sizes of one
			// customer/product arriving together.
			stmt = conn.prepareStatement("select distinct b.customer_id, b.customernumber, b.name,"
					+ "                    a.product_id, a.sizedefinition_id, d.calculationweeks, e.code, f.code, a.finishingmethod_id, d.flagdelay "
					+ "	from productlistpercustomer a, customer b, businessunit c, residualvaluescheme d, product e, sizedefinition f "
					+ "	where a.autoreplafterlifetime = 'Y' " + "		and a.customer_id = b.customer_id "
					+ "		and b.defaultbusinessunit_id = c.businessunit_id "
					+ "		and a.residualvaluescheme_id = d.residualvaluescheme_id " + "		and a.product_id = e.product_id "
					+ "		and a.sizedefinition_id = f.sizedefinition_id " + "		and c.plant_id = ? order by 1, 4, 5 desc");
			stmt.setLong(1, plantID);

			rs = stmt.executeQuery();

			long prevCustomerID = -1L;
			long prevProductID = -1L;
			@SuppressWarnings("rawtypes")
			ArrayList sizes = new ArrayList();

			while (rs.next()) {

				long customerID = rs.getLong(1);
				long customerNumber = rs.getLong(2);
				String customerName = rs.getString(3);
				long productID = rs.getLong(4);
				long sizeID = rs.getLong(5);
				int calcWeeks = rs.getInt(6);
				String productCode = rs.getString(7);
				String sizeCode = rs.getString(8);
				long fmID = rs.getLong(9);
				int flagDelay = rs.getInt(10);

				// Start for a new customer or a new product
				if ((prevCustomerID > 0) && (prevProductID > 0) && ((prevCustomerID != customerID) || (prevProductID != productID))) {
					sizes.clear();
				}

				// The star size stands for all sizes of the product, so it is never collected; the
				// sizes collected before it are passed on, to be treated as handled by their own
				// rows.
				if (sizeID != sizeStarID)
					sizes.add(sizeID);

				@SuppressWarnings("unchecked")
				ArrayList<Integer> infoFlagged = countNoOfItemsToBeFlagged(trans, customerID, productID, sizeID, flagID, calcWeeks, flagDelay, autoReplaceMinimum, autoReplacePercentage,
						(sizeID != sizeStarID) ? null : sizes);
				int nowFlagged = infoFlagged.get(0);
				int beyondLifetime = infoFlagged.get(1);
				int inCirc = infoFlagged.get(2);
				int flagged = infoFlagged.get(3);
				int movedToStorage = infoFlagged.get(4);

				// Now lock 0 or N items
				if ((autoReplacePercentage > 0) && (autoReplacePercentage < 100)) {
					// With nothing to flag, the row is logged with a flagged-now count of 0 and
					// the item query is skipped, while the previous customer and product are still
					// updated.
					if (nowFlagged == 0) {
						logOk.addLine4(String.valueOf(customerNumber), customerName, productCode, sizeCode, inCirc + "", beyondLifetime + "",
								ABSUtil.roundUp(beyondLifetime * autoReplacePercentage / 100.0) + "", flagged + "", nowFlagged + "");
						prevCustomerID = customerID;
						prevProductID = productID;
						continue;
					}
					try {
						if (sizeID != sizeStarID) {
							stmtUI3.setLong(1, customerID);
							stmtUI3.setLong(2, productID);
							stmtUI3.setLong(3, sizeID);
							stmtUI3.setInt(4, flagDelay);

							rsUpd = stmtUI3.executeQuery();
						} else {
							stmtUI4.setLong(1, customerID);
							stmtUI4.setLong(2, productID);
							stmtUI4.setInt(3, flagDelay);

							rsUpd = stmtUI4.executeQuery();
						}

						countUI = 0;

						// Stops once the count computed for this group has been flagged; the query
						// order picks the items with the most days in circulation, washes and
						// repairs first.
						while (rsUpd.next() && (countUI < nowFlagged)) {
							long uiID = rsUpd.getLong(1);

							// A star-size row skips items whose size already had its own row for
							// this customer and product, so no item is counted twice.
							if ((sizeID == sizeStarID) && (sizes.contains(rsUpd.getLong(3))))
								continue;

							try {
								pdUniqueItemFlag.storeAll(trans, uiID, uniqueItemFlags);
								// Commits after each item, so one failing item rolls back only its
								// own flag and earlier items stay flagged.
								trans.commit();

								countUIOk++;
								countUI++;
							}
							// Ignore this item, maybe it is processed by a parallel process
							catch (UniqueConstrainedException e) {
							} catch (Exception ex) {
								trans.rollback();
								countUIFailed++;
								ExceptionHandlerServer.handle(ex);
							}

						}
					} catch (ExhaustedResultSetException e) {
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					} finally {
						if (rsUpd != null)
							rsUpd.close();
						rsUpd = null;
					}
				} else {
					try {
						if (sizeID != sizeStarID) {
							stmtUI1.setLong(1, customerID);
							stmtUI1.setLong(2, getStatusInCirculationID());
							stmtUI1.setLong(3, productID);
							stmtUI1.setLong(4, sizeID);
							stmtUI1.setLong(5, fmID);
							stmtUI1.setInt(6, flagDelay);
							stmtUI1.setDate(7, new Date(System.currentTimeMillis()));
							stmtUI1.setInt(8, calcWeeks);

							rsUpd = stmtUI1.executeQuery();
						} else {
							stmtUI2.setLong(1, customerID);
							stmtUI2.setLong(2, getStatusInCirculationID());
							stmtUI2.setLong(3, productID);
							stmtUI2.setLong(4, fmID);
							stmtUI2.setInt(5, flagDelay);
							stmtUI2.setDate(6, new Date(System.currentTimeMillis()));
							stmtUI2.setInt(7, calcWeeks);

							rsUpd = stmtUI2.executeQuery();
						}

						countUI = 0;

						while (rsUpd.next()) {
							long uiID = rsUpd.getLong(1);

							try {
								pdUniqueItemFlag.storeAll(trans, uiID, uniqueItemFlags);
								trans.commit();

								countUIOk++;
								countUI++;
							}
							// Ignore this UI, maybe it is processed by a parallel process
							catch (UniqueConstrainedException e) {
							} catch (Exception ex) {
								trans.rollback();
								countUIFailed++;
								ExceptionHandlerServer.handle(ex);
							}
						}
					} catch (ExhaustedResultSetException e) {
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					} finally {
						if (rsUpd != null)
							rsUpd.close();
						rsUpd = null;
					}
				}

				// The expected share is rounded up, so with 7 items past their lifetime and 30%,
				// 2.1 is logged as 3.
				logOk.addLine4(String.valueOf(customerNumber), customerName, productCode, sizeCode, inCirc + "", beyondLifetime + "", ABSUtil.roundUp(beyondLifetime * autoReplacePercentage / 100.0)
						+ "", flagged + "", countUI + "");

				prevCustomerID = customerID;
				prevProductID = productID;
			}
		} catch (SQLException e) {
			// flagID is never 0 once the lookup has succeeded, because a missing flag is -1 and
			// ends the run before any query; 0 therefore means the failure came before the flag
			// lookup.
			if (flagID == 0L) {
				logOk.addMessageLine(getResourceBundle().getString("msgNo_flag_defined_for_auto_replacement"), -1, true);
			} else {
				trans.rollback();
				ExceptionHandlerServer.handle(e);
			}
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(rsUpd);
			DbUtils.close(stmtLock);
			DbUtils.close(stmtUI1);
			DbUtils.close(stmtUI2);
			DbUtils.close(stmtUI3);
			DbUtils.close(stmtUI4);
			try {
				// The success count is written and the log closed even after an error, but only if
				// the log was created.
				if (logOk != null) {
					logOk.addMessageLine("" + countUIOk + " " + getResourceBundle().getString("msgUI_success"), -1, true);
					logOk.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	@Override
	public long getUniqueItemIDCheckTemporary(Transaction trans, String idCodeStr) throws ServerArchipelException {
		// Every boolean option of getUniqueItemID is switched on, so temporary items are also
		// checked.
		return getUniqueItemID(trans, idCodeStr, true, true, true, true);
	}

}
