package obvatia.dal.customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine>
		implements IPDStandardDeliveryLine {

	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDDeliveryScheme pdDeliveryScheme;
	private IPDSeason pdSeason;
	private IPDSeasonType pdSeasonType;
	private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private IPDTemporaryRentStop pdTemporaryRentStop;
	private IPDStockCountScheduleDist pdStockCountScheduleDist;

	@Override
	public ArrayList getStandardDeliveriesLines(Transaction trans,
			long customerID, long deptID, String prodCode,
			String sizeCode, long distribPointID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		// The helper holds the SQL for the per-day amounts of a line. Only loadAll is used here,
		// and it returns the amounts in DAYNUMBER order.
		AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
				"insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) values ("
						+ getParams(6) + ")",
				"delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
				"select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP from STANDARDDELIVERYAMOUNT, DAY where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID  order by DAY.DAYNUMBER ",
				getSession());
		try {

			sqlStatement = " select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, \n"
					+ "       SDL.DELIVERYSCHEME_ID, SDL.SEASON_ID, SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.PRODUCTLISTPERDISTRIB"
					+ "POINT_ID    \n"
					+ " from  STANDARDDELIVERYLINE SDL, STANDARDDELIVERY SD,      \n "
					+ "      DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD,  "
					+ "     \n       PRODUCT P, SIZEDEFINITION SZ    \n"
					+ " where \n"
					+ "       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n"
					+ "       DIP.ACTIVE = 'Y' AND  \n "
					+ "      DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND  \n "
					+ "      DEP.ACTIVE = 'Y' AND        \n "
					+ "      DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND \n "
					+ "      SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n "
					+ "      PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND  \n "
					+ "      P.CODE = ? AND SZ.CODE = ? AND       \n "
					+ "      DIP.DISTRIBUTIONPOINT_ID = ? AND DIP.DEPARTMENT_ID = ?  AND\n "
					+ "      PLPD.PRODUCT_ID = P.PRODUCT_ID AND\n "
					+ "      PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, prodCode);
			stmt.setString(3, sizeCode);
			stmt.setLong(4, distribPointID);
			stmt.setLong(5, deptID);

			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint and may be 0. It just sets the initial capacity,
			// not the size of the result.
			resultArrayList = new ArrayList(rs.getFetchSize());
			int idx = 1;
			StandardDeliveryLine sdl = null;
			while (rs.next()) {
				idx = 1;
				sdl = new StandardDeliveryLine(rs.getLong(idx++));
				sdl.setStandardDelivery(new StandardDelivery(rs.getLong(idx++)));
				long dsID = rs.getLong(idx++);
				// wasNull must be checked right after getLong. A NULL column reads as 0, so
				// without the check a missing scheme or season would become id 0.
				if (rs.wasNull())
					sdl.setDeliveryScheme(null);
				else
					sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
				long seasonID = rs.getLong(idx++);
				if (rs.wasNull())
					sdl.setSeason(null);
				else
					sdl.setSeason(new Season(seasonID));
				sdl.setDateActive(rs.getDate(idx++));
				sdl.setDateInactive(rs.getDate(idx++));
				sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(
						rs.getLong(idx++)));

				sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));

				// Scheme details and days are loaded only when the line has a delivery scheme. The
				// days are loaded per customer.
				if (sdl.getDeliveryScheme() != null) {
					pdDeliveryScheme.loadInfo(trans, sdl.getDeliveryScheme());
					sdl.getDeliveryScheme().setAllDays(
							pdCustomerDeliveryScheme.loadAllDeliveryDays(trans,
									customerID, sdl.getDeliveryScheme().getID()));
				}
				if (sdl.getSeason() != null) {
					pdSeason.loadInfo(trans, sdl.getSeason());
					pdSeasonType.loadInfo(trans, sdl.getSeason().getSeasonType());
					// Related lines are loaded only for lines bound to a season.
					this.loadRelatedLines(trans, sdl, customerID);

				}

				sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(
						trans, sdl.getID()));
				sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl
						.getID()));

				// add the row to the collection
				resultArrayList.add(sdl);
			}
		} catch (SQLException e) {
			// After an SQLException is handled, resultArrayList may still be null or hold only
			// part of the rows.
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;

	}

	@Override
	public void updateStartDateForConfirmMountingOrder(Transaction trans,
			long productListPerDistributionPointID, Date date)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "UPDATE STANDARDDELIVERYLINE \n"
					+ "SET DATEACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n"
					+ "WHERE PRODUCTLISTPERDISTRIBPOINT_ID = ? AND DATEACTIVE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, productListPerDistributionPointID);
			// Only lines whose DATEACTIVE still equals the ABS max date get the new start date.
			// Lines that already have a real start date are left unchanged.
			stmt.setDate(idx++, ABSUtil.getABSMaxDate());
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close( stmt);
		}
	}

	@Override
	public StandardDelivery getStartDeliveryForConfirmMountingOrder(
			Transaction trans, long workOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StandardDelivery sd = null;
		try {
			String sqlStatement = "select sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber \n"
					+ "from STANDARDDELIVERYLINE sdl, standardDelivery sd \n"
					+ "WHERE sdl.PRODUCTLISTPERDISTRIBPOINT_ID in \n"
					+ "        (select distinct r.productlistperdistribpoint_id from rentalqtyadjustment r where r.mountingorder_id = ?) \n"
					+ "      and sdl.standarddelivery_id = sd.standarddelivery_id ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			long id = -1;
			stmt.setLong(idx++, workOrderID);

			rs = stmt.executeQuery();
			// Only the first row is used. The query has no ORDER BY, so which standard delivery is
			// returned when several match depends on the database.
			if (rs.next()) {
				idx = 1;
				sd = new StandardDelivery(rs.getLong(idx++));
				// A NULL plant department is kept as null so that the retry queries below can
				// detect it.
				id = rs.getLong(idx++);
				if (!rs.wasNull())
					sd.setPlantDepartment(new PlantDepartment(id));
				else
					sd.setPlantDepartment(null);
				sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
				sd.setSequenceNumber(rs.getByte(idx++));
			}

			// second try
			if ((sd != null) && (sd.getPlantDepartment() == null)) {
				DbUtils.close(rs, stmt);
				// sqlStatement ends in a WHERE condition, so appending an "and" clause is valid.
				// It reuses the same single parameter.
				sqlStatement = sqlStatement
						+ " and sd.plantdepartment_id is not null ";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, workOrderID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					idx = 1;
					sd = new StandardDelivery(rs.getLong(idx++));
					id = rs.getLong(idx++);
					if (!rs.wasNull())
						sd.setPlantDepartment(new PlantDepartment(id));
					else
						sd.setPlantDepartment(null);
					sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
					sd.setSequenceNumber(rs.getByte(idx++));
				}
			}
			// third try
			if ((sd == null) || (sd.getPlantDepartment() == null)) {
				DbUtils.close(rs, stmt);
				sqlStatement = "select sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber \n"
						+ "from standarddelivery sd \n"
						+ "where sd.distributionpoint_id = (select w.distributionpoint_link_id from workorder w where w.workorder_id = ?) ";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, workOrderID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					idx = 1;
					sd = new StandardDelivery(rs.getLong(idx++));
					id = rs.getLong(idx++);
					if (!rs.wasNull())
						sd.setPlantDepartment(new PlantDepartment(id));
					else
						sd.setPlantDepartment(null);
					sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
					sd.setSequenceNumber(rs.getByte(idx++));
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns null when none of the three queries finds a row.
		return sd;
	}

	/**
	 * This method select all standard delivery lines which are active on the
	 * deliveryDate for the customer
	 */
	@Override
	public ArrayList getStandardDeliveriesLines(Transaction trans,
			long customerID, long deptID,
			long distribPointID, int dayNo, Timestamp deliveryDate)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			
			// The week number is taken once. It is checked both against the season weeks and
			// against the delivery scheme's delivery weeks for the year.
			int week = ABSUtil.getWeekNumber(deliveryDate);

			sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n"
			+ "\t\t\t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE, "
			+ "            SZ.SIZEDEFINITION_ID, SZ.CODE, "
			+ "            FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK, \n"
			+ "            sum(SDA.AMOUNT)\n"
			+ "\t\t\t from  STANDARDDELIVERYLINE SDL\t\n"
			+ "             left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n"
			+ "             STANDARDDELIVERY SD, \n"
			+ "             standarddeliveryamount sda, \n"
			+ "\t\t\t        DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n"
			+ "             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D \t\n"
			+ "\t\t\t where \n"
			+ "\t\t\t       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n"
			+ "\t\t\t       DIP.ACTIVE = 'Y' AND  \n"
			+ "\t\t\t       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n"
			+ "\t\t\t       DEP.ACTIVE = 'Y' AND       \n"
			+ "\t\t\t       DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n"
			+ "\t\t\t       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n"
			+ "\t\t\t       PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND   \t\t\n"
			+ "\t\t\t       DIP.DISTRIBUTIONPOINT_ID = ? AND DIP.DEPARTMENT_ID = ? and\n"
			+ "            SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND\n"
			+ "            PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n"
			+ "            PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n"
			+ "            PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n"
			+ "            sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n"
			+ "            sda.day_id = D.DAY_ID AND D.DAYNUMBER = ? \n"
			+ "            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n"
			+ "\t\t \t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n"
			+ "\t\t\t       SZ.SIZEDEFINITION_ID, SZ.CODE,  \n"
			+ "\t\t\t       FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n" ;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, distribPointID);
			stmt.setLong(3, deptID);
			// The date is both the inclusive DATEACTIVE bound and the exclusive DATEINACTIVE
			// bound, so a line ending on this date is not active.
			stmt.setDate(4, new Date(deliveryDate.getTime()));
			stmt.setDate(5, new Date(deliveryDate.getTime()));
			stmt.setInt(6, dayNo);
			
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());

			// evaluate if distribution point has a stockcounting on that date
			// at that time
			ArrayList dayCount = pdStockCountScheduleDist
					.getCountingDaysForDistribuionPoint(trans, distribPointID);
			boolean isCountDay = false;
			if ((dayCount != null) && (dayCount.size() > 0)) {
				Iterator it = dayCount.iterator();
				while (it.hasNext() && (!isCountDay)) {
					Day day = (Day) it.next();
					if (day.getDayNumber() == dayNo)
						isCountDay = true;
				}
			}

			while (rs.next()) {
				boolean sdlValid = false;
				StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
				// Column 15 is the per-day sum(SDA.AMOUNT) from the grouped query. It is stored
				// through setChangeFlags, not as an amount field.
				sdl.setChangeFlags(rs.getInt(15));

				// check if season valid
				long seasonID = rs.getLong(4);
				if (rs.wasNull()) {
					sdlValid = true;
				} else {
					Season s = new Season(seasonID);
					s.setAllWeeks(pdSeason.loadAllSeasonWeeks(trans, seasonID));
					sdlValid = s.containsWeek(week);
					if (!sdlValid)
						continue;
				}
				// build product object
				ProductListPerCustomer plpc = new ProductListPerCustomer();

				Product p = new Product();
				SizeDefinition sd = new SizeDefinition();
				FinishingMethod fm = new FinishingMethod();

				sdl.setProductListPerCustomer(plpc);
				sdl.getProductListPerCustomer().setProduct(p);
				sdl.getProductListPerCustomer().getProduct().setCode(rs.getString(6));
				sdl.getProductListPerCustomer().setSizeDefinition(sd);
				sdl.getProductListPerCustomer().getSizeDefinition().setCode(
						rs.getString(8));
				sdl.getProductListPerCustomer().setFinishingMethod(fm);
				sdl.getProductListPerCustomer().getFinishingMethod().setCode(
						rs.getString(10));

				// load Temporary Stops for the StandardDeliveryLine
				if (sdlValid) {
					sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(
							trans, sdl.getID()));
					// Check if there is a delivery stop for the sdl
					sdlValid = !sdl.hasYearWeekStop(new Date(deliveryDate.getTime()))
							&& !sdl.hasWeekStop(new Date(deliveryDate.getTime()))
							&& !sdl.hasDateStop(new Date(deliveryDate.getTime()));
					if (!sdlValid)
						continue;

				}
				// load deliveryScheme for StandardDeliveryLine
				long dsID = rs.getLong(11);
				// A line without a delivery scheme delivers every week. A line with a scheme is
				// kept only if the delivery week is in the weeks computed from frequency and
				// offset for that year.
				if (!rs.wasNull()) {
					sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
					sdl.getDeliveryScheme().setCode(rs.getString(12));
					sdl.getDeliveryScheme().setFrequency(rs.getInt(13));
					sdl.getDeliveryScheme().setOffsetWeek(rs.getInt((14)));

					ArrayList al = DeliverySchemeProceduresUtil
							.getDeliveryWeeksForYear(AppServer.getInstance(),
									ABSUtil.getYearNumber(deliveryDate), sdl
											.getDeliveryScheme().getFrequency(), sdl
											.getDeliveryScheme().getOffsetWeek());
					// check if deliverScheme isValid
					Iterator it = al.iterator();
					boolean weekFound = false;
					// sdlValid is always true here, because invalid lines have already been
					// skipped with continue.
					if (sdlValid) {
						while (it.hasNext() && !weekFound) {
							int deliveryWeek = ((Integer) it.next()).intValue();
							weekFound = (deliveryWeek == week);
						}
						sdlValid = weekFound;
					}
				}
				if (!sdlValid)
					continue;

				// Columns 3, 5, 7 and 9 are the distribution point, product, size definition and
				// finishing method ids. Together with the ABS day of week, they look up the norm
				// stock amount, which is stored through setDateActiveWeek.
				sdl.setDateActiveWeek(pdProductListPerDistributionPoint
						.getNormStockAmount(trans, rs.getLong(3), rs.getLong(5), rs
								.getLong(7), rs.getLong(9), ABSUtil
								.getABSDayOfWeek(deliveryDate)));
				// The line is marked "Y" only when the distribution point counts stock on this day
				// number and the norm stock amount is non-zero. Otherwise it is marked "N".
				sdl.setLocation((sdl.getDateActiveWeek() == 0) || !isCountDay ? "N"
						: "Y");
				if (sdlValid)
					resultArrayList.add(sdl);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

}
