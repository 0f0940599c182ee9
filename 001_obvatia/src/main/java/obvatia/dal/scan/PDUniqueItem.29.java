package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Season;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.garment.IPDFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

@Repository
final public class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem{

	private IPDFlag pdFlag;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDSeason pdSeason;

	/**
	 * Scheduled job for one plant: it places end-of-season and start-of-season flags on non-pool
	 * unique items and removes stale end-of-season flags. All results are written to a log file
	 * named after the process and its last run.
	 */
	@Override
	public void putSeasonalFlag(Transaction trans, PersistentObject obj) throws ServerArchipelException{
		PlantProcess plantprocess = (PlantProcess)obj;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ScheduledProcessLogFile logOk = null;
		try{
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 0);
			logOk.addMessageLine("");
			long flagEndOfSeasonID = -1;
			long flagStartOfSeasonID;
			try{
				// Flag 9 marks end of season and flag 10 marks start of season. A missing flag is
				// read as -1 and processing continues, but any exception during the lookup ends
				// the run with only a log line.
				flagEndOfSeasonID = (getAutoFlag(trans, 9) != null) ? getAutoFlag(trans, 9).getID() : -1;
			}catch(Exception e){
				logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoFlagDefinedES"));
				return;
			}
			try{
				flagStartOfSeasonID = (getAutoFlag(trans, 10) != null) ? getAutoFlag(trans, 10).getID() : -1;
			}catch(Exception e){
				logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoFlagDefinedSS"));
				return;
			}
			long stayDepStockID;
			try{
				stayDepStockID = AppServer.getInstance().getStayID(1, 37, getSession().getLocale());
			}catch(Exception e){
				logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoDepStockStay"));
				return;
			}
			conn = trans.getConnection();
			long plantID = plantprocess.getPlant().getID();
			Date today = new Date(System.currentTimeMillis());
			Date oneWeekLater = ABSUtil.getDatePlusDays(today, 7);
			int thisWeek = ABSUtil.getWeekNumber(today);
			// Year and week are taken from the same date, so a date one week ahead that falls in
			// the next year gives week 1 of that year, not week 53 or later of the current one.
			int[] nextYearWeek = ABSUtil.getYearWeekNumber(oneWeekLater);
			int nextYear = nextYearWeek[0];
			int nextWeek = nextYearWeek[1];//get week also after last week of the year 
			// Both flags are inserted with a start date of the Monday of next week.
			Date mondayNextWeek = ABSUtil.getDateFromYearWeekDay(nextYear, nextWeek, Calendar.MONDAY);
			UniqueItemFlag uifStartSeason = new UniqueItemFlag(flagStartOfSeasonID);
			pdFlag.loadInfo(trans, uifStartSeason);
			uifStartSeason.setDbFlag('I');
			uifStartSeason.setStartDate(mondayNextWeek);
			uifStartSeason.setFreeText("");
			UniqueItemFlag uifEndSeason = new UniqueItemFlag(flagEndOfSeasonID);
			pdFlag.loadInfo(trans, uifEndSeason);
			uifEndSeason.setDbFlag('I');
			uifEndSeason.setStartDate(mondayNextWeek);
			uifEndSeason.setFreeText("");
			// Only the flag id and the 'D' db flag are set here; storeAll uses them to delete the
			// end-of-season flag.
			UniqueItemFlag uifEndSeasonToDelete = new UniqueItemFlag(flagEndOfSeasonID);
			uifEndSeasonToDelete.setDbFlag('D');
			ArrayList uniqueItemFlagsStartSeason = new ArrayList(1);
			uniqueItemFlagsStartSeason.add(uifStartSeason);
			ArrayList uniqueItemFlagsEndSeason = new ArrayList(1);
			uniqueItemFlagsEndSeason.add(uifEndSeason);
			ArrayList uniqueItemFlagsEndSeasonToDelete = new ArrayList(1);
			uniqueItemFlagsEndSeasonToDelete.add(uifEndSeasonToDelete);
			long uiID;
			long seasonID;
			Date startSeasonFlag_StartDate;
			Date endSeasonFlag_StartDate;
			long previousSeasonID = -1;
			long noFlagsStartSeason = 0;
			long noFlagsEndSeason = 0;
			long noFlagsEndSeasonDeleted = 0;
			Season season = null;
			long stayID;
			String seasonTypeDescr = "";
			int maxWeek;
			int minWeek;
			String sqlStatement = 
			   "select uinp.uniqueitem_id, s.season_id, s.code, ui.stay_id, " +
			   "  (select uif.startdate from uniqueitemflag uif where uif.uniqueitem_id = ui.uniqueitem_id  " +
			   "                              and uif.flag_id = ? )," +
			   "  (select uif.startdate from uniqueitemflag uif where uif.uniqueitem_id = ui.uniqueitem_id  " +
			   "                              and uif.flag_id = ? )" +
			   ",   seasontype_desc.description " +
			   "	from uniqueitem ui, uniqueitemnonpool uinp, wearerinventory wi, season s, seasontype st " +
			   getCFsDescription("st.seasontype_id", "seasontype", getSession().getCurrentLanguage().getID()) + 
			   "     , weareremployment we, wearer w, customer c, businessunit bu  " +
			   "	where uinp.wearerinventory_id = wi.wearerinventory_id " +
			   "		and wi.season_id = s.season_id " +
			   "		and st.seasontype_id = s.seasontype_id " +
			   "		and st.active = 'Y' " +
			   "		and uinp.weareremployment_id = we.weareremployment_id " +
			   "   and we.wearer_id = w.wearer_id " +
			   "   and w.customer_id = c.customer_id " +
			   "		and c.seasonautoflagallowed = 'Y' " +
			   "   and uinp.uniqueitem_id = ui.uniqueitem_id " +
			   "   and bu.businessunit_id = ui.businessunit_id " +
			   "   and bu.plant_id = ? " +
			   "   and ui.stay_id != ? " +
			   " order by s.code ";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, flagStartOfSeasonID);
			stmt.setLong(2, flagEndOfSeasonID);
			stmt.setLong(3, plantID);
			// Items already in the deposit stock stay are excluded from this query, so stayID
			// never equals stayDepStockID in the loop below, and the start-of-season flag is never
			// placed.
			stmt.setLong(4, AppServer.getInstance().getStayID(1, 37, getSession().getLocale()));
			rs = stmt.executeQuery();
			// Rows come sorted by season code, so all items of one season are adjacent; a season's
			// totals are written to the log when the season id changes, and the last season is
			// written after the loop.
			while(rs.next()){
				uiID = rs.getLong(1);
				seasonID = rs.getLong(2);
				if (previousSeasonID != seasonID){
					//we changed season; report previous season if there were flags put/removed
					if (previousSeasonID != -1){
						if (noFlagsEndSeason > 0){
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + season.getCode() + "\t" + seasonTypeDescr);
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniquePutFlagEnd") + ":\t" + uifEndSeason.getCode() + " " + (uifEndSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifEndSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmPut") + ":\t" + noFlagsEndSeason);
							logOk.addMessageLine("\n");
						}
						if (noFlagsStartSeason > 0){
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + season.getCode() + "\t" + seasonTypeDescr);
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniquePutFlagStart") + ":\t" + uifStartSeason.getCode() + " " + (uifStartSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifStartSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmPut") + ":\t" + noFlagsStartSeason);
						}
						if (noFlagsEndSeasonDeleted > 0){
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + season.getCode() + "\t" + seasonTypeDescr);
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueRemoveFlagEnd") + ":\t" + uifEndSeason.getCode() + " " + (uifEndSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifEndSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
							logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmRem") + ":\t" + noFlagsEndSeasonDeleted);
						}
					}
					noFlagsStartSeason = 0;
					noFlagsEndSeason = 0;
					noFlagsEndSeasonDeleted = 0;
				}
				season = new Season(seasonID);
				season.setCode(rs.getString(3));
				stayID = rs.getLong(4);
				startSeasonFlag_StartDate = null;
				startSeasonFlag_StartDate = rs.getDate(5);
				// A null start date means the item has no flag of that type yet.
				if (rs.wasNull()) startSeasonFlag_StartDate = null;
				endSeasonFlag_StartDate = null;
				endSeasonFlag_StartDate = rs.getDate(6);
				if (rs.wasNull()) endSeasonFlag_StartDate = null;
				seasonTypeDescr = rs.getString(7);
				previousSeasonID = season.getID();
				// Season weeks are loaded again for every row, including rows of the season
				// already loaded for the previous row.
				season.setAllWeeks(pdSeason.loadAllSeasonWeeks(trans, season.getID()));
				minWeek = season.getMinWeek();
				maxWeek = season.getMaxWeek();
				//garment is registered for this season; place/remove flags
				if (endSeasonFlag_StartDate == null && 
						maxWeek == thisWeek){
					//this week is the last week of the season
					//if flag end of season is not present, place it
					try{
						 pdUniqueItemFlag.storeAll(trans, uiID, uniqueItemFlagsEndSeason);
						// Each item is committed separately, so a failure on one item does not
						// undo flags already stored for earlier items.
						trans.commit();
						noFlagsEndSeason ++;
					}catch (UniqueConstrainedException uce){
						//flag already present
					}catch (Exception ex){
						ExceptionHandlerServer.handle(ex);
					}
				}
				if (minWeek == nextWeek){
					//next week is the first week of the season
					//if flag start of season is not present and the garment is in deposit stock, place it
					if (startSeasonFlag_StartDate == null && stayID == stayDepStockID){
						try{
							 pdUniqueItemFlag.storeAll(trans, uiID, uniqueItemFlagsStartSeason);
							trans.commit();
							noFlagsStartSeason ++;
						}catch (UniqueConstrainedException uce){
							//flag already present
						}catch (Exception ex){
							ExceptionHandlerServer.handle(ex);
						}
					}
					//remove an end of season flag that started before today
					if (endSeasonFlag_StartDate != null && ABSUtil.compareSQLDates(endSeasonFlag_StartDate, today) < 0){
						try{
							pdUniqueItemFlag.storeAll(trans, uiID, uniqueItemFlagsEndSeasonToDelete);
							trans.commit();
							noFlagsEndSeasonDeleted ++;
						}catch (Exception ex){
							ExceptionHandlerServer.handle(ex);
						}
					}
				}
			}
			if (previousSeasonID != -1){
				if (noFlagsEndSeason > 0){
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + season.getCode() + "\t" + seasonTypeDescr);
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniquePutFlagEnd") + ":\t" + uifEndSeason.getCode() + " " + (uifEndSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifEndSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmPut") + ":\t" + noFlagsEndSeason);
					logOk.addMessageLine("\n");
				}
				if (noFlagsStartSeason > 0){
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + season.getCode() + "\t" + seasonTypeDescr);
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniquePutFlagStart") + ":\t" + uifStartSeason.getCode() + " " + (uifStartSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifStartSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmPut") + ":\t" + noFlagsStartSeason);
				}
				if (noFlagsEndSeasonDeleted > 0){
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueSeason") + ":\t" + season.getCode() + "\t" + seasonTypeDescr);
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueRemoveFlagEnd") + ":\t" + uifEndSeason.getCode() + " " + (uifEndSeason.getDescription(getSession().getCurrentLanguage()) == null ? "" : uifEndSeason.getDescription(getSession().getCurrentLanguage()).getDescription()));
					logOk.addMessageLine(getResourceBundle().getString("msgPDUniqueNoGarmRem") + ":\t" + noFlagsEndSeasonDeleted);
				}
			}
		}catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			// Close errors are handled separately so that the log file is still ended.
			try{ DbUtils.close(rs, stmt); }catch(Exception ex){ ExceptionHandlerServer.handle(ex); }
			try{ if(logOk != null) logOk.end(); }catch(Exception ex){ ExceptionHandlerServer.handle(ex); }
		}
	}

    /**
     * Returns the number of UniqueItems that are in deposit stock.
     * @param trans
     * @param customerID
     * @param productID
     * @param sizeID
     * @param finMethID 
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public long countUniqueItemsInDepositStock(Transaction trans, long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long count = 0;
        try {
			String sqlStatement;
			sqlStatement = "select count(*) " +
					"	from uniqueitem ui, uniqueitemnonpool uinp, weareremployment we, wearer w " +
					"	where ui.uniqueitem_id = uinp.uniqueitem_id and " +
					"				uinp.weareremployment_id = we.weareremployment_id and " +
					"				we.wearer_id = w.wearer_id and " +
					"				w.customer_id = ? and " +
					"				ui.product_id = ? and " + 
					(sizeID != this.getSizeStarID(trans) ? 
						" ui.sizedefinition_id = ? and " :
						"") +
					"				(ui.finishingmethod_id = ? or nvl(ui.finishingmethod_id, 0) = 0) and " + //finishing method can also be 0
					"				ui.stay_id = ?"; 
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);
			// The bind index must follow the optional size placeholder added to the SQL above.
			if(sizeID != this.getSizeStarID(trans))
				stmt.setLong(i++, sizeID);
			stmt.setLong(i++, finMethID);
			stmt.setLong(i++, AppServer.getInstance().getStayID(1, 37, getSession().getLocale()));
			rs = stmt.executeQuery();
			// count(*) always returns one row.
			rs.next();
			count = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        }finally{
    		DbUtils.close(rs, stmt);
        }
        return count;
    }
    
	/*
	 * Change fin meth of the wearer inventories of a distrib point if product, sizedef and current fin meth comply.
	 * minFunctionID = -1 and maxFunctionID = -1 => all wearerfunction
	 * return array - [0] => number of articles for which fin meth changed
	 * 				- [1] => number of articles for which fin meth could not change
	 * 				- [2] => number of unique items updated for the wearer employments
	 */
	@Override
	public ArrayList changeFinishingMethod(Transaction trans, long dipID, long productID, long sizeID, long sourceFinMethID, long destinationFinMethID, long sizeStarID, long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode) throws ServerArchipelException{
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		int countUpdated = 0;
		int countNotUpdated = 0;
		int countUpdatedUI = 0;//for unique
		ArrayList result = null;
		try{
			String sqlStatement = "";
			
			//first update the wearer inventories, then the unique items of each wearer employment
			sqlStatement = 
				"select wi.wearerinventory_id, we.weareremployment_id " +
				"	from wearerinventory wi, weareremployment we " + 
				"	where wi.weareremployment_id = we.weareremployment_id and " +
				"				we.distributionpoint_id = ? and " +
				"				wi.product_id = ? and " +
				(sizeID != sizeStarID ? 
					"				wi.sizedefinition_id = ? and ": "") + 
				"				wi.finishingmethod_id = ? " +
				(minFunctionID > -1 && maxFunctionID > -1 ? 
					"				and exists (select wf.wearerfunction_id from wearerfunction wf where we.wearerfunction_id = wf.wearerfunction_id and wf.code between ? and ?)" :
					" order by we.weareremployment_id, wi.wearerinventory_id "
				);
			stmt = conn.prepareStatement(sqlStatement);
			stmtUpd = conn.prepareStatement(
				"update wearerinventory " +
				"	set finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
				"	where wearerinventory_id = ?");
			int i = 1;
			long wearerEmploymentID;
			long prevWearerEmploymentID = -1;
			stmt.setLong(i ++, dipID);
			stmt.setLong(i ++, productID);
			if(sizeID != sizeStarID)
				stmt.setLong(i ++, sizeID);
			stmt.setLong(i ++, sourceFinMethID);
			// Bind order follows the order in which the optional placeholders were added to the
			// query.
			if(minFunctionID > -1 && maxFunctionID > -1){
				stmt.setString(i++, minFunctionCode);
				stmt.setString(i++, maxFunctionCode);
			}
			rs = stmt.executeQuery();
			while(rs.next()){
				try{
					stmtUpd.setLong(1, destinationFinMethID);
					stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
					// Each update gets its own current timestamp and the session user.
					stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
					stmtUpd.setLong(4, rs.getLong(1));
                    stmtUpd.executeUpdate();
                    countUpdated ++;
					//for this wearer employment, update also the unique items
					//only if employment changed
					wearerEmploymentID = rs.getLong(2);
					if(wearerEmploymentID != prevWearerEmploymentID){
						// Unique items are updated once per wearer employment. This covers only
						// consecutive rows, so it relies on the query's order by, which is
						// appended only when no function range is given; with a range set, one
						// employment can be processed more than once.
						int c = updateFinishingMethodForWearerEmployment(trans, wearerEmploymentID, productID, sizeID, sizeStarID, destinationFinMethID, -1);
						countUpdatedUI += c;
					}
					prevWearerEmploymentID = wearerEmploymentID;
                }catch (Exception ex){
                	// A duplicate index error on one wearer inventory is counted as not updated
                	// and the loop continues; any other exception leaves the loop and goes to the
                	// outer handler, so no result list is returned.
                	if (ex instanceof SQLException && 
                		((SQLException)ex).getErrorCode() == (ExceptionHandlerServer.DUP_VAL_ON_INDEX)){
                		countNotUpdated ++;
                		continue;
                	}else{
                		throw ex;
                	}
                }
			}
		result = new ArrayList(3);
		result.add(Integer.valueOf(countUpdated));
		result.add(Integer.valueOf(countNotUpdated));
        result.add(Integer.valueOf(countUpdatedUI));
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
        }finally{
    		DbUtils.close(rs, stmt);
    		DbUtils.close(stmtUpd);
        }
		// Null when an exception reached the outer handler; otherwise a list of three Integers:
		// updated inventories, inventories rejected as duplicates, and unique items updated.
		return result;
	}

}
