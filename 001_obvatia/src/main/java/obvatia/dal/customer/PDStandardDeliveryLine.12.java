package obvatia.dal.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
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
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStandardDeliveryLine extends
        PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine {

    private IPDSeason pdSeason;

    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

    private IPDSizeDefinition pdSizeDefinition;

    /**
	 * Loads the amounts per day for the product list entries of the given
	 * lines, grouped by product list per distribution point ID.
	 */
	private void fillPlpdAmounts(ArrayList sdlPLPD, Connection con,
			ResultSet rs, PreparedStatement stmt, String sqlStatement)
			throws SQLException {
		ArrayList result;
		HashMap hm;
		AmountPerDay amountPerDay;
		int prevAmount;
		Long key;
		// Closes whatever the caller passed in first, so a statement left open by an earlier query
		// is released before this one is prepared.
		DbUtils.close(rs, stmt);
		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			hm = new HashMap();
			while (rs.next()) {
				// Column 1 is the product list per distribution point ID; rows are grouped under
				// it so each line can be given the full set of its amounts.
				key = Long.valueOf(rs.getLong(1));
				result = (ArrayList) hm.get(key);
				if (result == null) {
					result = new ArrayList();
					hm.put(key, result);
				}
				// The amount passed here is a placeholder; it is replaced by column 4 two lines
				// below.
				amountPerDay = new AmountPerDay(new Day(rs.getLong(2)), 0);
				amountPerDay.setDayNumber(rs.getByte(3));
				amountPerDay.setAmount(rs.getInt(4));
				prevAmount = rs.getInt(5);
				// A NULL previous amount is stored as 0, because getInt returns 0 for NULL and
				// wasNull is the only way to tell the two apart.
				if (rs.wasNull()) {
					prevAmount = 0;
				}
				amountPerDay.setPreviousAmount(prevAmount);
				result.add(amountPerDay);
			}
			// Lines whose ID has no rows receive null from the map, not an empty list.
			for (int j = 0; j < sdlPLPD.size(); j++) {
				key = Long.valueOf( (
						(StandardDeliveryLine) sdlPLPD
								.get(j)).getProductListPerDistrPoint()
						.getID());
				((StandardDeliveryLine) sdlPLPD.get(j)).getProductListPerDistrPoint()
						.setAllAmounts( (ArrayList) hm.get(key));
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
    
    /*
     * (non-Javadoc)
     * 
     * @see obvatia.dal.customer.IPDStandardDeliveryLine#
     * existsActiveSDLForDepartmentDistributionPoint(obvatia.dal.Transaction, long, long)
     */
    @Override
    public boolean existsActiveSDLForDepartmentDistributionPoint(
            Transaction trans, long departmentID, long distributionPointID)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
        	// Exactly one ID must be positive and the other negative; in any other combination
        	// sqlStatement stays null and prepareStatement fails, so the handler runs and false is
        	// returned.
        	if(departmentID > 0 && distributionPointID < 0)
        	sqlStatement = "SELECT COUNT(*) "
                + "FROM STANDARDDELIVERYLINE SDL, STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP "
                + "WHERE SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID "
                + "AND SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                + "AND DIP.DEPARTMENT_ID = ? "
                + "AND SDL.DATEINACTIVE > ? ";
        	if(departmentID < 0 && distributionPointID > 0)
            	sqlStatement = "SELECT COUNT(*) "
                    + "FROM STANDARDDELIVERYLINE SDL, STANDARDDELIVERY SD "
                    + "WHERE SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID "
                    + "AND SD.DISTRIBUTIONPOINT_ID = ? "
                    + "AND SDL.DATEINACTIVE > ? ";

            stmt = con.prepareStatement(sqlStatement);
            // Whichever ID is positive is bound, matching the one placeholder the chosen query has
            // for it.
            stmt.setLong(1, departmentID > 0 ? departmentID 
            		                           : distributionPointID);
            // Only lines whose dateinactive lies after the current moment count as active.
            stmt.setDate(2, new Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();

            // COUNT(*) always yields one row, so the result of next() is not checked.
            rs.next();

            return (rs.getInt(1) > 0 ? true : false);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

	/*
     * (non-Javadoc)
     * 
     * @see obvatia.dal.customer.IPDStandardDeliveryLine#
     * inactivateSDLForDepartmentDistributionPoint(obvatia.dal.Transaction, long, long)
     */
    @Override
    public void inactivateSDLForDepartmentDistributionPoint(Transaction trans, 
    		long departmentID, long distributionPointID)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {    

        	// Same ID rule as the exists check: one positive and one negative ID, otherwise no
        	// statement is built.
        	if(departmentID > 0 && distributionPointID < 0)
            sqlStatement = "UPDATE STANDARDDELIVERYLINE SDL "
                    + "SET SDL.DATEINACTIVE = "
                    + "DECODE(GREATEST(SDL.DATEACTIVE, SYSDATE), SYSDATE, SYSDATE, SDL.DATEACTIVE) "
                    + "WHERE SDL.STANDARDDELIVERY_ID IN "
                    + "  ( SELECT SD.STANDARDDELIVERY_ID "
                    + "FROM  STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP "
                    + " WHERE  SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "   AND DIP.DEPARTMENT_ID = ?) " + "   AND SDL.DATEINACTIVE > SYSDATE ";
        	if(departmentID < 0 && distributionPointID > 0)
                sqlStatement = "UPDATE STANDARDDELIVERYLINE SDL "
                        + "SET SDL.DATEINACTIVE = "
                        + "DECODE(GREATEST(SDL.DATEACTIVE, SYSDATE), SYSDATE, SYSDATE, SDL.DATEACTIVE) "
                        + "WHERE SDL.STANDARDDELIVERY_ID IN "
                        + "  ( SELECT SD.STANDARDDELIVERY_ID "
                        + "FROM  STANDARDDELIVERY SD "
                        + " WHERE  SD.DISTRIBUTIONPOINT_ID = ?) "
                        + "   AND SDL.DATEINACTIVE > SYSDATE";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, departmentID > 0 ? departmentID 
                                           : distributionPointID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * @see obvatia.dal.customer.IPDStandardDeliveryLine#
     *       existsLinesForProductListDistributionPoint
     *       (obvatia.dal.Transaction, long)
     */
    @Override
    public boolean existsLinesForProductListDistributionPoint(
            Transaction trans, long pldpID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        try {
            sqlStatement = "select count(*) "
                    + "from STANDARDDELIVERYLINE SDL "
                    + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, pldpID);

            rs = stmt.executeQuery();
            // A count query always returns a row, so the exhausted-result branch guards an
            // unexpected empty result.
            if (rs.next()) {
                return rs.getInt(1) == 0 ? false : true;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle()
                        .getString("No_data_found"));
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * obvatia.dal.customer.IPDStandardDeliveryLine#countSDLOnlyNotActive
     * (obvatia.dal.Transaction, long, java.sql.Date, long)
     */
    @Override
    public long countSDLOnlyNotActive(Transaction trans, long stdDeliveryID,
            Date deliveryDate, long plpcID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        try {
            // Counts the lines for this delivery and customer product only when none of them is
            // active on the delivery date; if one is active the result is 0.
            sqlStatement = "SELECT COUNT(1) FROM STANDARDDELIVERYLINE SDL "
                    + "WHERE  SDL.STANDARDDELIVERY_ID = ? "
                    + " AND SDL.PRODUCTLISTPERCUSTOMER_ID = ? "
                    + " AND  (SELECT COUNT(1) FROM STANDARDDELIVERYLINE SDL_ACTIVE "
                    + "WHERE SDL_ACTIVE.STANDARDDELIVERY_ID = ? "
                    + "AND SDL_ACTIVE.PRODUCTLISTPERCUSTOMER_ID = ? "
                    + " AND SDL_ACTIVE.DATEACTIVE <= ? "
                    + "AND SDL_ACTIVE.DATEINACTIVE >= ? ) = 0 ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, stdDeliveryID);
            stmt.setLong(idx++, plpcID);
            stmt.setLong(idx++, stdDeliveryID);
            stmt.setLong(idx++, plpcID);

            // Both date bindings get the delivery date, so the dateactive and dateinactive bounds
            // include that date.
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return 0;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * obvatia.dal.customer.IPDStandardDeliveryLine#getLinesForAddAverageOrders
     * (obvatia.dal.Transaction, java.sql.Date, long)
     */
    @Override
    public ArrayList<StandardDeliveryLine> getLinesForAddAverageOrders(
            Transaction trans, Date destinationDate, long distributionPointID)
            throws ServerArchipelException {
        // Calling with 0 keeps only customer entries whose bm4allowsales is not 1.
        return getLinesForAddAverageOrders(trans, destinationDate,
                distributionPointID, 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * obvatia.dal.customer.IPDStandardDeliveryLine#getLinesForAddAverageOrders
     * (obvatia.dal.Transaction, java.sql.Date, long, int)
     */
    @Override
    public ArrayList<StandardDeliveryLine> getLinesForAddAverageOrders(
            Transaction trans, Date destinationDate, long distributionPointID,
            int plpcToBeSkipped) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<StandardDeliveryLine> result = new ArrayList<StandardDeliveryLine>();
        String sqlStatement;

        try {
            sqlStatement = "select sdl.standarddeliveryline_id,\n"
                    + "       sdl.deliveryscheme_id,\n"
                    + "       ds.frequency,\n"
                    + "       ds.offsetweek,\n" + "       sdl.season_id,\n"
                    + "       plpd.product_id,\n" + "       p.code,\n"
                    + "       pd.description,\n"
                    + "       plpd.sizedefinition_id,\n" + "       sz.code,\n"
                    + "       plpd.finishingmethod_id,\n" + "       f.code\n"
                    + "  from standarddeliveryline sdl\n"
                    + "  left outer join deliveryscheme ds\n"
                    + "    on sdl.deliveryscheme_id = ds.deliveryscheme_id\n"
                    + "  left outer join season s\n"
                    + "    on sdl.season_id = s.season_id,\n"
                    + " productlistperdistribpoint plpd,\n"
                    + " product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?,\n"
                    + " sizedefinition sz,\n"
                    + " finishingmethod f, productlistpercustomer plpc, distributionpoint dp, department d";

            sqlStatement += " where sdl.productlistperdistribpoint_id =\n"
                    + "       plpd.productlistperdistribpoint_id\n"
                    + "   and plpd.distributionpoint_id = ?\n"
                    + "   and sdl.dateactive <= ?\n"
                    + "   and ? < sdl.dateinactive\n"
                    + "   and plpd.product_id = p.product_id\n"
                    + "   and plpd.sizedefinition_id = sz.sizedefinition_id\n"
                    + "   and plpd.finishingmethod_id = f.finishingmethod_id\n"
                    + "   and exists\n" + " (select 1\n"
                    + "          from standarddeliveryamount sda\n"
                    + "         where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
                    + "           and sda.day_id = getabsdaynumber(?))";

            sqlStatement += ("   and plpd.product_id = plpc.product_id ")
                    + "   and (plpd.sizedefinition_id = plpc.sizedefinition_id OR plpc.sizedefinition_id = ?) "
                    + "   and plpd.finishingmethod_id = plpc.finishingmethod_id "
                    + "   and plpc.dateactive <= ? "
                    + "   and plpc.dateinactive > ? "
                    + "   and dp.distributionpoint_id = plpd.distributionpoint_id "
                    + "   and dp.department_id = d.department_id "
                    + "   and d.customer_id = plpc.customer_id ";

            // The flag comparison flips on plpcToBeSkipped, with the bound value fixed at 1 below.
            if (plpcToBeSkipped == 0) {
                sqlStatement += "   and plpc.bm4allowsales <> ?";
            } else {
                sqlStatement += "   and plpc.bm4allowsales = ?";
            }

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            // The size condition also accepts customer entries defined for the size whose ID this
            // call returns, so one such entry matches every size at the distribution point.
            stmt.setLong(idx++,  pdSizeDefinition.getSizeStarID(trans));
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            // Binds the bm4allowsales value: with plpcToBeSkipped 0 the query keeps rows whose
            // flag differs from 1, otherwise only rows whose flag equals 1.
            stmt.setInt(idx++, 1);         


            rs = stmt.executeQuery();

            StandardDeliveryLine line = null;
            ProductListPerDistributionPoint plpd = null;
            CustomerDeliverySchemePerWeek delScheme = null;
            Season season = null;

            long ID = -1;

            while (rs.next()) {
                idx = 1;
                line = new StandardDeliveryLine(rs.getLong(idx++));
                // Temporary stops are loaded before the remaining columns are read, so a stopped
                // line is skipped without building its scheme, season or product.
                line.setTemporaryDeliveryStops(pdTemporaryDeliveryStop
                        .loadAll(trans, line.getID()));
                // A line stopped for the destination date by a week stop, a year-week stop or a
                // date stop is left out of the result.
                if (line.getWeekStop(destinationDate) != null
                        || line.getYearWeekStop(destinationDate) != null
                        || line.getDateStop(destinationDate) != null) {
                    continue;
                }

                ID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    delScheme = new CustomerDeliverySchemePerWeek(ID);
                    delScheme.setFrequency(rs.getInt(idx++));
                    delScheme.setOffsetWeek(rs.getInt(idx++));
                    // Lines whose delivery scheme does not fall on the destination date are
                    // dropped here, after the scheme columns have already been consumed.
                    if (!DeliverySchemeProcedures.isDeliverySchemeActive(
                            delScheme, destinationDate)) {
                        continue;
                    }
                    line.setDeliveryScheme(delScheme);
                } else {
                    // With no delivery scheme the frequency and offset week columns are still in
                    // the row, so the index must skip both to land on season_id.
                    idx++;
                    idx++;
                }

                ID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    season = new Season(ID);
                    season.setAllWeeks(pdSeason.loadAllSeasonWeeks(trans,
                            season.getID()));
                    // With a null destination date the season week check is skipped and the line
                    // is kept.
                    if (destinationDate != null
                            && !season.containsWeek(ABSUtil
                                    .getWeekNumber(destinationDate))) {
                        continue;
                    }
                    line.setSeason(season);
                }

                plpd = new ProductListPerDistributionPoint();
                plpd.setProduct(new Product(rs.getLong(idx++)));
                plpd.getProduct().setCode(rs.getString(idx++));
                plpd.getProduct().addDescription(
                        new DescriptionObject('X', getSession()
                                .getCurrentLanguage(), rs.getString(idx++)));
                plpd.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                plpd.getSizeDefinition().setCode(rs.getString(idx++));
                plpd.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                plpd.getFinishingMethod().setCode(rs.getString(idx++));

                // set the ProductListPerDistributionPoint
                line.setProductListPerDistrPoint(plpd);

                result.add(line);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            // On an SQL error the caller receives null, not an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Either module is enough. A failed lookup is logged and counts as absent, so the other one
     * can still enable it.
     */
    private boolean hasTextileControlling() {
        boolean hasTextileControlling = false;
        boolean hasBudgetMgmInvoicing = false;

        try {
            hasTextileControlling = AppServer.getInstance().hasModule(
                    "TEXTILECONTROLLING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        try {
            hasBudgetMgmInvoicing = AppServer.getInstance().hasModule(
                    "BUDGETMGMTINVOICING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        return hasTextileControlling || hasBudgetMgmInvoicing;

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * obvatia.dal.customer.IPDStandardDeliveryLine#getDataForPDAExchangeCartAssistant
     * (obvatia.dal.Transaction, long, java.sql.Date)
     */
    @Override
    public StandardDeliveryLine getDataForPDAExchangeCartAssistant(
            Transaction trans, long plpdId, Date deliveryDate)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        StandardDeliveryLine sdl = null;

        try {
            sqlStatement = "select sdl.standarddeliveryline_id, "
                    + "       sdl.location, "
                    + "       sda.amount, "
                    + "       sd.standarddelivery_id, "
                    + "       sd.sequencenumber, "
                    + "       sd.transportarticle_id, "
                    + "       sd.cleanreturn, "
                    + "       coalesce(sd.plantdepartment_id, "
                    + "                (select pdd.plantdepartment_id "
                    + "                   from packingdepartmentdefinition pdd "
                    + "                  where pdd.productgroup_id = p.productgroup_id "
                    + "                    and pdd.plant_id = ?), "
                    + "                (select pd.plantdepartment_id "
                    + "                   from plantdepartment pd "
                    + "                  where pd.defaultplantdepartment = 'Y' "
                    + "                    and pd.plant_id = ?)) plantdep, "
                    + "       (select pd.code "
                    + "          from plantdepartment pd "
                    + "         where pd.plantdepartment_id = coalesce(sd.plantdepartment_id, "
                    + "                (select pdd.plantdepartment_id "
                    + "                   from packingdepartmentdefinition pdd "
                    + "                  where pdd.productgroup_id = p.productgroup_id "
                    + "                    and pdd.plant_id = ?), "
                    + "                (select pd.plantdepartment_id "
                    + "                   from plantdepartment pd "
                    + "                  where pd.defaultplantdepartment = 'Y' "
                    + "                    and pd.plant_id = ?))) plantdep_code, "
                    + "       plpc.productlistpercustomer_id, "
                    + "       plpc.codeuniquely, "
                    + "       plpc.customcode, "
                    + "       plpc.customdescription, "
                    + "       plpd.productlistperdistribpoint_id, "
                    + "       plpd.sizedefinition_id, "
                    + "       plpd.finishingmethod_id, "
                    + "       plpd.product_id, "
                    + "       coalesce((select pps.packingsequence "
                    + "                  from plantproductsettings pps "
                    + "                 where pps.plant_id = ? "
                    + "                   and pps.product_id = p.product_id), "
                    + "                p.packingsequence) packingsequence, "
                    + "       p.typeofmerchandise, " + "       p.recordpassivestock, "
                    + "       p.uniquepoolitem, " + "       p.pack, " + "       p.packingamount, "
                    + "       coalesce(plpc.specificputuptype, "
                    + "                (select pps.putuptype "
                    + "                   from plantproductsettings pps "
                    + "                  where pps.plant_id = ? "
                    + "                    and pps.product_id = p.product_id), "

            + "                p.putuptype) putuptype "
                    + "  from standarddelivery           sd, "
                    + "       standarddeliveryline       sdl, "
                    + "       standarddeliveryamount     sda, "
                    + "       productlistpercustomer     plpc, "
                    + "       product                    p, "
                    + "       productlistperdistribpoint plpd "
                    + " where sd.standarddelivery_id = sdl.standarddelivery_id "
                    + "   and sdl.productlistperdistribpoint_id = "
                    + "       plpd.productlistperdistribpoint_id "
                    + "   and sdl.dateactive <= ? " + "   and sdl.dateinactive >= ? "
                    + "   and sda.standarddeliveryline_id = sdl.standarddeliveryline_id "
                    + "   and sda.day_id = ? "
                    + "   and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id "
                    + "   and plpd.product_id = p.product_id "
                    + "   and plpd.productlistperdistribpoint_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            long plantId = getSession().getCurrentBusinessUnit().getPlant()
                    .getID();
            // Six plant bindings in select-list order: packing department and default department
            // for plantdep, the same pair again for plantdep_code, then packing sequence and
            // put-up type.
            stmt.setLong(idx++, plantId);
            stmt.setLong(idx++, plantId);
            stmt.setLong(idx++, plantId);
            stmt.setLong(idx++, plantId);
            stmt.setLong(idx++, plantId);
            stmt.setLong(idx++, plantId);
            // Lines count as active when dateactive <= delivery date <= dateinactive, so a line
            // inactive on that very date is still found.
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            // The day of the week of the delivery date selects the single standarddeliveryamount
            // row; the line is returned only if an amount exists for that day.
            stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(deliveryDate));
            stmt.setLong(idx++, plpdId);

            rs = stmt.executeQuery();

            // Only the first matching row is read; if nothing matches, the method returns null.
            if (rs.next()) {
                idx = 1;
                long id = rs.getLong(idx++);
                sdl = new StandardDeliveryLine(id);
                sdl.setLocation(rs.getString(idx++));
                sdl.setAllAmounts(new ArrayList<AmountPerDay>());
                sdl.getAllAmounts().add(
                        new AmountPerDay(new Day(ABSUtil
                                .getABSDayOfWeek(deliveryDate)), rs
                                .getInt(idx++)));

                StandardDelivery sd = new StandardDelivery(rs.getLong(idx++));
                sd.setSequenceNumber(rs.getByte(idx++));
                sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
                // getString on these Y/N columns is dereferenced directly, so a NULL in the
                // database throws a NullPointerException rather than reading as false.
                sd.setCleanReturn(rs.getString(idx++).equalsIgnoreCase("Y"));

                PlantDepartment pl = new PlantDepartment(rs.getLong(idx++));
                pl.setCode(rs.getString(idx++));
                sd.setPlantDepartment(pl);

                sdl.setStandardDelivery(sd);

                long plpcId = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ProductListPerCustomer plpc = new ProductListPerCustomer(
                            plpcId);
                    plpc.setCodeUniquely(rs.getString(idx++).equalsIgnoreCase(
                            "Y"));
                    plpc.setCustomCode(rs.getString(idx++));
                    plpc.setCustomDescription(rs.getString(idx++));
                    sdl.setProductListPerCustomer(plpc);
                } else {
                    // When there is no customer product list entry, the code, custom code and
                    // custom description columns are skipped so the index stays aligned with
                    // plpd.productlistperdistribpoint_id.
                    idx += 3;
                }
                ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint(
                        rs.getLong(idx++));
                // Column order from here on is fixed by the select list: plpd id, size, finishing
                // method, product id, packing sequence, type of merchandise, the three Y/N flags,
                // packing amount and put-up type.
                plpd.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                plpd.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));

                Product prod = new Product(rs.getLong(idx++));
                prod.setPackingSequence(rs.getInt(idx++));
                prod.setTypeOfMerchandise(rs.getInt(idx++));
                prod.setRecordPassiveStock(rs.getString(idx++).equalsIgnoreCase(
                        "Y"));
                prod.setUniquePoolItem(rs.getString(idx++).equalsIgnoreCase(
                        "Y"));
                //set prod.pack field
                prod.setPack(rs.getString(idx++).equalsIgnoreCase("Y"));
                //set prod.packingamount field
                prod.setPackingAmount(rs.getShort(idx++));
                //set prod.putuptype field
                prod.setPutUpType(rs.getInt(idx++));                

                plpd.setProduct(prod);

                sdl.setProductListPerDistrPoint(plpd);

            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return sdl;
    }

}
