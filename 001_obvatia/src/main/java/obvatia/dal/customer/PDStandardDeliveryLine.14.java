package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine>  implements IPDStandardDeliveryLine
{
	
	private IPDDeliveryScheme pdDeliveryScheme;
	
    private IPDSeason pdSeason;
    
    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    
    private IPDTemporaryRentStop pdTemporaryRentStop;
    
	@Override
	public ArrayList getMatchingSDLForDeliverypoint(Transaction trans,
			long deliveryPointID, Date date, long languageID)
			throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement =
                " select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID,  " +
                " PLPDP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID,  PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, " +
                " PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY,  SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, " +
                " DS.OFFSETWEEK, DS.CODE,  SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.SEASON_ID,  SDL.QTYFREEOFCHARGE, " +
                " SDL.FREEQTYFREQUENCY,  DIP.Department_ID,   PG.PRODUCTGROUP_ID, pg.code,   " +
                getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") +
                "from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS " +
                ", PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DEVP,  product p, productgroup pg " +
                "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and " +
                " SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and " +
                " PLPDP.product_id = p.product_id and " +
                " p.productgroup_id = pg.productgroup_id and " +
                " PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                
                " SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? and " +
                " DEVP.DELIVERYPOINT_ID = ? and " +
                " devp.deliverypoint_id=dip.deliverypoint_id";

            stmt = con.prepareStatement(sqlStatement);

            // Parameter order follows the placeholders as they appear in the SQL text: the
            // language of the product group description sub-select comes first, since it sits in
            // the select list before the where clause.
            int idx = 1;
            // language of the product group description sub-select
            stmt.setLong(idx++, languageID); 
            
            // The same date binds both bounds, so a line is taken only when DATEACTIVE <= date <=
            // DATEINACTIVE; both ends are inclusive.
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, deliveryPointID);

            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            int index = 1;
            while (rs.next()) {
                // The column index restarts for every row; reads below must follow the select list
                // order exactly, one read per column.
                index = 1;
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(index++));
                sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().getDistributionPoint().setCostCenter(
                    new CostCenter(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                sdl.setFixedRentQuantity(rs.getInt(index++));
                long dsID = rs.getLong(index++);
                if (rs.wasNull()) {
                    sdl.setDeliveryScheme(null);
                    // With no delivery scheme row, frequency, offset week and code are skipped so
                    // the cursor stays aligned with the select list; the three must match the
                    // three reads in the other branch.
                    index += 3;
                } else {
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(index++));
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(index++));
                    sdl.getDeliveryScheme().setCode(rs.getString(index++));
                }
                sdl.setDateActive(rs.getDate(index++));
                sdl.setDateInactive(rs.getDate(index++));
                long idSeason = rs.getLong(index++);
                if (rs.wasNull()) {
                    sdl.setSeason(null);
                } else {
                    sdl.setSeason(new Season(idSeason));
                    // Season weeks are loaded with one extra query per row that has a season, so
                    // the cost grows with the number of matching lines.
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(trans, sdl.getSeason().getID()));
                }                
                sdl.setQtyFreeOfCharge(rs.getInt(index++));
                sdl.setFreeQtyFrequency(rs.getInt(index++));
                sdl.getProductListPerDistrPoint().getDistributionPoint().setDepartment(
                    new Department(rs.getLong(index++)));

                
				ProductGroup pg = new ProductGroup(rs.getLong(index++));
				pg.setCode(rs.getString(index++));
				String desc = rs.getString(index++);
				// The description is stored only under the requested language, because the
				// sub-select was bound to that language.
				pg.addDescription(new DescriptionObject('X', new Language(languageID), desc));
				sdl.getProductListPerDistrPoint().getProduct().setProductGroup(pg);
                
                // Temporary delivery and rent stops are each fetched with one query per line, in
                // the same transaction.
                sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
                sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));
                
                
                result.add(sdl);
            }            
            return result;
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
			// On any failure the handler is called and null is returned, so callers must tolerate
			// null as well as an empty list.
			return null;
		} finally {
            DbUtils.close(rs, stmt);
        }
    }
	
	
    @Override
    public int getSumOfStandardDelAmountForAutoSoil(Transaction trans, long customerID, 
    		long productID, 
    		long sizeID, 
    		long finishingMethodID, 
    		long dayID
    		) throws ServerArchipelException {
        // Delegates with the percentage option off, so the plain sum of amounts is returned.
        return getSumOfStandardDelAmountForAutoSoil(trans, 
				customerID, 
				productID, 
				sizeID, 
				finishingMethodID, 
				dayID, 
				false, 
				0);
    }
    
    @Override
    public int getSumOfStandardDelAmountForAutoSoil(Transaction trans, long customerID, 
            		long productID, 
            		long sizeID, 
            		long finishingMethodID, 
            		long dayID, 
            		boolean isPercentageOption, 
            		double percentage
            		) throws ServerArchipelException 
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The percentage is concatenated into the SQL text rather than bound; for example 50.0
            // gives sum(sda.amount)*50.0 /100, half of the summed amount.
            String sqlStatement = 
                    "select " 
                    + (isPercentageOption ? "sum(sda.amount)*" + percentage + " /100" :
                    	    "sum(sda.amount)\n") + 
					"  from standarddeliveryamount     sda,\n" + 
					"       standarddeliveryline       sdl,\n" + 
					"       productlistperdistribpoint plpd,\n" + 
					"       distributionpoint          dp,\n" + 
					"       department                 d\n" + 
					" where sda.day_id = ? \n" + 
					"   and sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n" + 
					"   and sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n" + 
					"   and plpd.product_id = ? \n" + 
					"   and plpd.sizedefinition_id = ? \n" + 
					"   and plpd.finishingmethod_id = ? \n" + 
					"   and plpd.distributionpoint_id = dp.distributionpoint_id\n" + 
					"   and dp.department_id = d.department_id\n" + 
					"   and dp.active='Y' \n" + 
					"   and d.customer_id = ? \n" + 
					"   and sdl.dateactive <= sysdate \n" + 
					"   and sdl.dateinactive > sysdate ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, dayID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingMethodID);
            stmt.setLong(5, customerID);

            rs = stmt.executeQuery();
            int idxr = 1;

            // An aggregate without group by always returns one row, so this branch is taken only
            // in unusual cases; with no matching amounts the sum is SQL null.
            if (!rs.next()) { 
                return 0;// no active standard delivery line for this combination.
            } else {
                // getInt returns 0 for a SQL null sum and truncates a fractional percentage
                // result, for example 7 * 50 / 100 = 3.5 becomes 3.
                return rs.getInt(idxr++);// active standard delivery line that has active deliveryamount.               
            }
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
			// On failure 0 is returned, which callers cannot tell apart from a real sum of zero.
			return 0;
		} finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void createNotExistingSDL(Transaction trans, long plpdID, 
            		long productID, 
            		long sizeDefinitionID, 
            		long finishingMethodID
            		) throws ServerArchipelException 
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Finds the distribution point product entry only when no standard delivery line
            // references it yet; the outer join with the is-null test keeps only such entries.
            String sqlStatement = 
					"select plpd.productlistperdistribpoint_id , std.standarddelivery_id,\n" + 
					" nvl((select  min(r.adjustmentdate) \n" + 
					"from rentalqtyadjustment r\n" + 
					"where r.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id), sysdate), plpc.productlistpercustomer_id, plpc.dateinactive, cu.customer_id,\n" + 
					"(select cds.deliveryscheme_id\n" + 
					"      from customerdeliveryscheme cds, deliveryscheme d\n" + 
					"      where cds.deliveryscheme_id = d.deliveryscheme_id\n" + 
					"      and cds.customer_id = dep.customer_id\n" + 
					"      and d.frequency =(select min( d.frequency)\n" + 
					"                        from customerdeliveryscheme cds1, deliveryscheme d1\n" + 
					"                        where cds1.deliveryscheme_id = d1.deliveryscheme_id\n" + 
					"                        and cds1.customer_id = cds.customer_id\n" + 
					"                        )\n" + 
					"                        and rownum = 1) \n" + 
					"  from productlistperdistribpoint plpd\n" + 
					"  left outer join standarddeliveryline sdl\n" + 
					"    on plpd.productlistperdistribpoint_id =  sdl.productlistperdistribpoint_id, \n" + 
					" productlistpercustomer plpc, distributionpoint dp, department dep,\n" + 
					" customer cu, product pr, sizedefinition sz, standarddelivery std\n" + 
					" where sdl.standarddeliveryline_id is null\n" + 
					"   and plpd.product_id = plpc.product_id\n" + 
					"   and (plpd.sizedefinition_id = plpc.sizedefinition_id or plpc.sizedefinition_id = (select sz.sizedefinition_id from sizedefinition sz where sz.code = '*'))\n" + 
					"   and plpd.finishingmethod_id = plpc.finishingmethod_id\n" + 
					"   and plpd.distributionpoint_id = dp.distributionpoint_id\n" + 
					"   and dp.department_id = dep.department_id\n" + 
					"   and dep.customer_id = cu.customer_id\n" + 
					"   and plpc.customer_id = cu.customer_id\n" + 
					"   and plpc.product_id = pr.product_id\n" + 
					"   and plpd.sizedefinition_id = sz.sizedefinition_id\n" + 
					"   and dp.distributionpoint_id = std.distributionpoint_id\n" + 
					"   and plpd.productlistperdistribpoint_id = ?\n" + 
					"   and pr.product_id = ?\n" + 
					"   and sz.sizedefinition_id = ?\n" + 
					"   and plpd.finishingmethod_id = ?\n" + 
					"   group by plpd.productlistperdistribpoint_id , std.standarddelivery_id,\n" + 
					"         plpc.productlistpercustomer_id, plpc.dateinactive, cu.customer_id , dep.customer_id ";
            // Bind order matches the four placeholders: entry id, product, size definition,
            // finishing method.
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, plpdID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setLong(idx++, finishingMethodID);

            rs = stmt.executeQuery();
            
            // Only the first row is used, so at most one line is created per call.
            if (rs.next()) {
                // found plpd with no sdl, so create sdl
            	
            	StandardDeliveryLine sdl = new StandardDeliveryLine(-1);
            	sdl.setStandardDelivery(new StandardDelivery(rs.getLong(2)));
            	
            	sdl.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(4)));
            	sdl.setProductListPerCustomerID(rs.getLong(4));
            	sdl.setFixedRentQuantity(0);
            	// The start date is the earliest rental quantity adjustment for this entry, or the
            	// current database date when there is none.
            	sdl.setDateActive(rs.getDate(3));
            	sdl.setDateInactive(rs.getDate(5));
            	// Column 7 is the customer's scheme with the lowest frequency, first row only;
            	// when the customer has none, getLong returns 0 and the scheme gets id 0.
            	sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(rs.getLong(7)));
            	sdl.setAllAmounts(new ArrayList());
            	sdl.setAllAmountsDetails(new ArrayList());
            	sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(plpdID));
                
                create(trans, sdl);

            }
	        
        }catch (Exception sqle) {
            // add error message to message log
        	ExceptionHandlerServer.addToLog(sqle.getMessage());
            // Errors are only logged and not rethrown, so the caller is not told whether creation
            // failed.
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * gets the delivery scheme used by any standarddeliveryline, using the given context:
     * productID, sizeDefinitionID, finishingMethodID AND distributionPointID.
     * The returned deliveryscheme is loaded.
     */
    @Override
    public DeliveryScheme getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(Transaction trans,
        long productID, 
        long sizeDefinitionID, 
        long finishingMethodID, 
        long distributionPointID) throws ServerArchipelException 
     {
            
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryScheme deliveryScheme = null;
        
        try {
            String sqlStatement = "select sdl.deliveryscheme_id\n" + 
            				"  from standarddeliveryline sdl\n" + 
            				"  join productlistpercustomer plpc\n" + 
            				"    on sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n" + 
            				"  join product p\n" + 
            				"    on plpc.product_id = p.product_id\n" + 
            				"  join sizedefinition sd\n" + 
            				"    on plpc.sizedefinition_id = sd.sizedefinition_id\n" + 
            				"  join finishingmethod fm\n" + 
            				"    on plpc.finishingmethod_id = fm.finishingmethod_id\n" + 
            				"  join customer c\n" + 
            				"    on plpc.customer_id = c.customer_id\n" + 
            				"  join department d\n" + 
            				"    on d.customer_id = c.customer_id\n" + 
            				"  join distributionpoint dp\n" + 
            				"    on dp.department_id = d.department_id\n" + 
            				" where p.product_id = ?\n" + 
            				"   and sd.sizedefinition_id = ?\n" + 
            				"   and fm.finishingmethod_id = ?\n" + 
            				"   and dp.distributionpoint_id = ?\n" + 
            				"   and plpc.dateactive <= ?\n" + 
            				"   and plpc.dateinactive > ?\n" + 
            				"   and sdl.dateactive <= ?\n" + 
            				"   and sdl.dateinactive > ?";
            // Bind order matches the placeholders: product, size, finishing method, distribution
            // point, then four dates.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setLong(idx++, finishingMethodID);
            stmt.setLong(idx++, distributionPointID);
            // One current date is used for all four bounds: start dates inclusive, end dates
            // exclusive.
            Date currentDate = new java.sql.Date(System.currentTimeMillis());
            stmt.setDate(idx++, currentDate);
            
            stmt.setDate(idx++, currentDate);
            stmt.setDate(idx++, currentDate);
            stmt.setDate(idx++, currentDate);
            rs = stmt.executeQuery();

            // Only the first matching row is used; if several lines match, which scheme is
            // returned depends on row order.
            if (rs.next()) { deliveryScheme = new DeliveryScheme(rs.getLong(1));
                pdDeliveryScheme.load(trans, deliveryScheme);
            }
                    
           }catch (Exception e) {
         	  ExceptionHandlerServer.handle(e);
  		} finally {
              try {
                  DbUtils.close(stmt);
                  if (rs != null) {
                      rs.close();
                  }
              } catch (Exception e) {
            	  ExceptionHandlerServer.handle(e);
              }
          }
          // Null is returned when nothing matches or an error was handled.
          return deliveryScheme;
      }

    @Override
    public long getAllSDLAmountInInterval(Transaction trans, 
            		long distributionPointID, 
                    long productID, 
                    long sizeDefinitionID, 
                    long finishingMethodID, 
                    Date fromDate, 
                    Date toDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long amount = 0;
        
        try {
            String sqlStatement = 
            		"select SDL.STANDARDDELIVERYLINE_ID, SDA.DAY_ID, SDA.AMOUNT \n" + 
            		"  from STANDARDDELIVERYLINE SDL, STANDARDDELIVERYAMOUNT SDA, PRODUCTLISTPERDISTRIBPOINT PLPDP \n" + 
            		" where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID \n" + 
            		"   and SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID \n" + 
            		"   and PLPDP.DISTRIBUTIONPOINT_ID = ? \n" + 
            		"   and PLPDP.PRODUCT_ID = ? \n" + 
            		"   and PLPDP.SIZEDEFINITION_ID = ? \n" + 
            		"   and PLPDP.FINISHINGMETHOD_ID = ? \n" + 
            		"   and SDL.DATEACTIVE <= ? \n" + 
            		"   and SDL.DATEINACTIVE >= ? \n";
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            // toDate binds the upper bound on DATEACTIVE and fromDate the lower bound on
            // DATEINACTIVE, so every line overlapping the interval is counted.
            stmt.setDate(index++, toDate);
            stmt.setDate(index++, fromDate);
            
            rs = stmt.executeQuery();
            StandardDeliveryAmntDetails sda = null;
            // Each row is one weekday amount of one line; the totals of all rows are added
            // together.
            while (rs.next()) {
                index = 1;
                sda = new StandardDeliveryAmntDetails(rs.getLong(index++));
                sda.setDayID(rs.getLong(index++));
                sda.setQuantity(rs.getInt(index++));
                // quantity per weekday times the number of such weekdays in [fromDate, toDate)
                amount += sda.getQuantity() * ABSUtil.getWeekDayOccurrencesInInterval(fromDate, ABSUtil.getDatePlusDays(toDate, -1), ABSUtil.fromABSToJavaDayOfWeek((int)sda.getDayID())).size();
            }            
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
  		} finally {
          DbUtils.close(rs, stmt);
      }
        // The result is 0 when nothing matches or when an error was handled.
        return amount;
    }
    
    /**
     * This method only sets standardDeliveryLineID, standardDeliveryID with its distribution point
     * and the temporary delivery stops of each line.
     */
    @Override
    public ArrayList<StandardDeliveryLine> getAllSDLsFromPLPCMinimal(Transaction trans, long plpc_id, Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<StandardDeliveryLine> sdls = new ArrayList<StandardDeliveryLine>();
            
        try {
            String sqlStatement = 
                    "SELECT sdl.standarddeliveryline_id,\n" + 
                    "       sdl.standarddelivery_id,\n" + 
                    "       (select distributionpoint_id\n" + 
                    "          from standarddelivery sd\n" + 
                    "         where standarddelivery_id = sdl.standarddelivery_id) as DistrPoint\n" + 
                    "  FROM standarddeliveryline sdl\n" + 
                    " WHERE sdl.productlistpercustomer_id = ? \n" + 
                    "   AND SDL.DATEACTIVE <= ? \n" + 
                    "   AND SDL.DATEINACTIVE >= ? \n";
                        
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, plpc_id);
            
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            rs = stmt.executeQuery();
                        
            // Only the line id, the standard delivery with its distribution point and the
            // temporary delivery stops are filled; all other fields stay at their defaults.
            while (rs.next()) {
                idx = 1;
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(idx++));
                StandardDelivery sd = new StandardDelivery(rs.getLong(idx++));
                // Column 3 comes from a scalar sub-select; getLong gives 0 when there is no
                // standard delivery row.
                sd.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                
                sdl.setStandardDelivery(sd);
                
              //load all temporary delivery stops for specific sdl
                sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(sdl.getID())); 
                
                sdls.add(sdl);
            }
        }catch (SQLException e) {
        	// Only SQL errors are caught here; any other exception reaches the caller. After an
        	// error, the lines read so far are returned.
        	ExceptionHandlerServer.handle(e);
		} finally {
            DbUtils.close(rs, stmt);
        }
        return sdls;
    }
    
}
