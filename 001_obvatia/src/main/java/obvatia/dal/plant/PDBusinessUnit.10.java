package obvatia.dal.plant;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.Region;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@SuppressWarnings({"serial", "rawtypes"})
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

	 // Business units that process the customer's activity for the product's group. The group is
	 // resolved through the product. No matching product or activity gives an empty list.
	 public ArrayList getBUsForResidentialRent(Transaction trans, long customerID, long productID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList dataArray = new ArrayList();
		try {
			Connection con = trans.getConnection();
			// distinct collapses the repeated BU when several activity rows share it.
			String sqlStatement = 
					"select distinct ca.processbusinessunit_id, \n" + 
					"       bu.code,\n" + 
					"       bu.description\n" + 
					"  from customeractivities ca, \n" + 
					"       businessunit bu\n" + 
					" where ca.processbusinessunit_id = bu.businessunit_id\n" + 
					"   and ca.customer_id = ?\n" + 
					"   and ca.activity_id = (select pg.activity_id\n" + 
					"                           from productgroup pg, product pro\n" + 
					"                          where pg.productgroup_id = pro.productgroup_id\n" + 
					"                            and pro.product_id = ?)\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));

				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession()
					.getSysUserProfile().getName(), getSession());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession()
						.getSysUserProfile().getName(), getSession());
			}
		}

		return dataArray;
	}

	// True when the BU is the customer's default BU, or appears as the processing or invoice BU on
	// at least one of its activities. A customer with no activity rows gives false, because the
	// join needs one. A handled error also returns false.
	public boolean isBusinessUnitForCustomer(Transaction trans, long bu_ID,
			long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		BusinessUnit bu = null;

		try {
			String sqlStatement = "SELECT 1" + "   FROM CUSTOMER C, CUSTOMERACTIVITIES CA "
					+ " WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID " + "   AND C.CUSTOMER_ID = ? "
					+ "   AND (C.DEFAULTBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// The same BU id fills all three alternatives of the OR.
			stmt.setLong(2, bu_ID);
			stmt.setLong(3, bu_ID);
			stmt.setLong(4, bu_ID);

			rs = stmt.executeQuery();

			if (rs.next() == false)
				return false;
			else
				return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	// Returns the distinct processing business units recorded in the customer's activities,
	// optionally narrowed to one internal processing BU and to rows touching the session's current
	// BU. If an error is handled, the list comes back empty or partial.
	public ArrayList getProcessingBUsFromCustomerActivities(Transaction trans, long customerID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		/**
		 * Vecteur pour construire la liste de business units renvoyées
		 */
		ArrayList dataArray = new ArrayList();
		// This is read outside the try block, so a failure here is not passed to
		// ExceptionHandlerServer.
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		try {
			Connection con = trans.getConnection();
			// The SQL text and the bindings below must test the same conditions in the same order,
			// or the placeholders shift. With internalBUID 7, checkDefaultBU true and current BU
			// 3, the placeholders are customer, 7, 3, 3, 3. With internalBUID 0 and current BU 3,
			// they are customer, 3, 3, 3.
			String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n" +
								  "  from customeractivities ca, businessunit bu " +
								  " where ca.processbusinessunit_id = bu.businessunit_id " +
								  "   and ca.customer_id = ? " +
								  (internalBUID > 0 ? " and ca.internalprocessingbu_id = ? " : "" ) +
								  (checkDefaultBU && (internalBUID != currentBUID) ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "")						  
								  ;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (internalBUID > 0) {
			    stmt.setLong(idx++, internalBUID);
			}
		    // This must stay identical to the condition in the SQL text, because it decides
		    // whether three more placeholders exist.
		    if (checkDefaultBU && (internalBUID != currentBUID)) {
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	        }   

			rs = stmt.executeQuery();

			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				int index = 1;
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			}
		}
		return dataArray;
	}
	
	// This mirrors getProcessingBUsFromCustomerActivities with the roles swapped. It selects
	// internal processing BUs, optionally filtered by processing BU.
	public ArrayList getInternalBUsFromCustomerActivities(Transaction trans, long customerID, long processingBUID, boolean checkDefaultBU) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		/**
		 * Vecteur pour construire la liste de business units renvoyées
		 */
		ArrayList dataArray = new ArrayList();
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		try {
			Connection con = trans.getConnection();
			String sqlStatement = "select distinct ca.internalprocessingbu_id, bu.code, bu.description\n" +
								  "  from customeractivities ca, businessunit bu " +
								  " where ca.internalprocessingbu_id = bu.businessunit_id " +
								  "   and ca.customer_id = ? " +
								  (processingBUID > 0 ? " and ca.processbusinessunit_id = ? " : "" ) +
								  (checkDefaultBU && (processingBUID != currentBUID) ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "")						  								 
								  ;
			
			// The bind order must follow the clauses as they were appended: customer, then
			// processing BU if it is above zero, then three times the current BU.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (processingBUID > 0) {
			    stmt.setLong(idx++, processingBUID);
			}
		    // This must match the condition used in the SQL text, or the statement gets too many
		    // or too few bound values.
		    if (checkDefaultBU && (processingBUID != currentBUID)) {
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	        }   			
			rs = stmt.executeQuery();

			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				int index = 1;
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			}
		}
		return dataArray;
	}
	
	// Selects invoice BUs. The processing and internal filters apply independently, each only when
	// its ID is above zero.
	public ArrayList getInvoiceBUsFromCustomerActivities(Transaction trans, long customerID, long processingBUID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException {
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		/**
		 * Vecteur pour construire la liste de business units renvoyées
		 */
		ArrayList dataArray = new ArrayList();
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		try {
			Connection con = trans.getConnection();
			String sqlStatement = "select distinct ca.invoicebusinessunit_id, bu.code, bu.description\n" +
					              "  from customeractivities ca, businessunit bu " +
					              " where ca.invoicebusinessunit_id = bu.businessunit_id " +
					              "   and ca.customer_id = ? " +
					              (processingBUID > 0 ? " and ca.processbusinessunit_id = ? " : "" ) +
					              (internalBUID > 0 ? " and ca.internalprocessingbu_id = ? " : "" ) +
					              (checkDefaultBU && (processingBUID != currentBUID) && (internalBUID != currentBUID) ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "")						  								
					              ;

			// Placeholder order is customer, processing BU, internal BU, then the current BU three
			// times. Each group is present only when its condition holds. For example, processing
			// 0, internal 5, check on, current 2 gives customer, 5, 2, 2, 2.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (processingBUID > 0) {
			    stmt.setLong(idx++, processingBUID);
			}
			if (internalBUID > 0) {
			    stmt.setLong(idx++, internalBUID);
			}
		    // Must repeat the exact condition from the SQL text.
		    if (checkDefaultBU && (processingBUID != currentBUID) && (internalBUID != currentBUID)) {
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	        }   
			rs = stmt.executeQuery();

			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				int index = 1;
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			}
		}
		return dataArray;
	}	

	// Returns null when the BU does not exist, when the column is empty, or after a handled SQL
	// error.
	@Override
	public String getDepositStockLocationForBU(final Transaction trans, final long businessUnitID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
        String result = null;
        try {
            final String sqlStatement = 
                            "SELECT BU.DEPOSITLOCATIONORCONTENTS\n" + 
                            "  FROM BUSINESSUNIT BU\n" + 
                            " WHERE BU.BUSINESSUNIT_ID = ?";
            stmt = con.prepareStatement(sqlStatement); 
            stmt.setLong(1, businessUnitID);
            rs = stmt.executeQuery();
            if (rs.next() == true) {
                result = rs.getString(1);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
	}	
	
	/*
	 * Get businessUnit category 'Subcontractor' inside plant
	 */
	public ArrayList<BusinessUnit> getCollectionForComboSubcontractor(Transaction trans,int subcontractorValue) throws ServerArchipelException {
		ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select bu.businessunit_id, bu.code, bu.description, bu.plant_id " + 
				              "  from businessunit bu " + 
				              " where bu.plant_id in " + 
				              "       (select p.plant_id from plant p where p.subcontractor = ?)"
				              ;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, subcontractorValue);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));
				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			}
		}
		return dataArray;
	}	
	
	/***
	 * return the number of prewash days authorized for the day of week that
	 * corresponds to the given dayID inside the business unit with the
	 * given businessUnitID.
	 */
	public int getPrewashDays(Transaction trans, long businessUnitID, int dayID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int prewashDays = 0;
		try {
			final String sqlStatement = 
					 			 " SELECT B.PREWASH_DAY1, B.PREWASH_DAY2, B.PREWASH_DAY3, B.PREWASH_DAY4,"
                               + "         B.PREWASH_DAY5, B.PREWASH_DAY6, B.PREWASH_DAY7 "
                               + " FROM BUPREWASHDAYSDEFINITION B "
                               + " WHERE B.BUSINESSUNIT_ID = ? "
                               + " AND B.STARTDATE <= ? "
                               + " ORDER BY B.STARTDATE DESC ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			// This uses today's date from the server clock, so a definition starting later is not
			// yet used.
			stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();

			// Rows are sorted by start date descending, so the first row is the most recent
			// definition already in force today. Older definitions are ignored.
			if (rs.next()) {
				// dayID 1 to 7 picks PREWASH_DAY1 to PREWASH_DAY7. Any other value gives 0, as
				// does having no definition at all. A SQL NULL column also reads as 0.
				switch (dayID) {
    				case 1: {
    					prewashDays = rs.getInt(1);
    					break;
    				}
    				case 2: {
                        prewashDays = rs.getInt(2);
                        break;
                    }
    				case 3: {
                        prewashDays = rs.getInt(3);
                        break;
                    }
    				case 4: {
                        prewashDays = rs.getInt(4);
                        break;
                    }
    				case 5: {
                        prewashDays = rs.getInt(5);
                        break;
                    }
    				case 6: {
                        prewashDays = rs.getInt(6);
                        break;
                    }
    				case 7: {
                        prewashDays = rs.getInt(7);
                        break;
                    }
    				default: {
    				    prewashDays = 0;
    				    break;
    				}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return prewashDays;
	}
	
	// Sets the close date for a single BU. An unknown buId updates no rows and raises nothing. A
	// null date is passed as given to setDate.
	@Override
    public void updateBusinessUnitInvoicePeriodCloseDate(final Transaction trans, final long buId, final Date invoicePeriodCloseDate) throws ServerArchipelException {
	    final Connection con = trans.getConnection();
	    final String sqlStatement = 
	           "update businessunit \n"
              +"   set INVOICEPERIODCLOSEDATE = ? "
	          + " where businessunit_id = ? "
	          ;
	    try {
            try (PreparedStatement stmt = con.prepareStatement(sqlStatement)) {
                stmt.setDate(1, invoicePeriodCloseDate);
                stmt.setLong(2, buId);
                stmt.executeUpdate();
            }
	    } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }	    
	}	

    /**
     * Load all business units for the activity with given ID. 
     */
    public ArrayList<BusinessUnit> getAllBUsForActivity(Transaction trans, long activityID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
        try {
            String sqlStatement = "select bu.businessunit_id, bu.code, bu.description\n"
                                + "  from businessunitactivities ba, businessunit bu\n" 
                                + " where ba.activity_id = ?\n" 
                                + "   and bu.businessunit_id = ba.businessunit_id\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, activityID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int i = 1;
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(i++));
                bu.setCode(rs.getString(i++));
                bu.setDescription(rs.getString(i++));
                dataArray.add(bu);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dataArray;
    }
    
    /**
     * Load all business units together with their plant, division and region codes.
     */
	public ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow(Transaction trans) throws ServerArchipelException {
		ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement 
			= "select B.BUSINESSUNIT_ID,\r\n"
			+ "       B.CODE,\r\n"
			+ "       B.DESCRIPTION,\r\n"
			+ "       B.PLANT_ID,\r\n"
			+ "       B.SYSTEMUSER_ID,\r\n"
			+ "       B.TIMESTAMP,\r\n"
			+ "       P.CODE,\r\n"
			+ "       DV.CODE,\r\n"
			+ "       REG.CODE\r\n"
			+ "  from BUSINESSUNIT B, DIVISION DV, REGION REG, PLANT P\r\n"
			+ " where B.DIVISION_ID = DV.DIVISION_ID\r\n"
			+ "   and B.REGION_ID = REG.REGION_ID\r\n"
			+ "   and B.PLANT_ID = P.PLANT_ID\r\n";
		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The reads must follow the select-list order. Plant, division and region get only
				// their codes, and division and region get no ID.
				int i = 1;
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(i++));
				bu.setCode(rs.getString(i++));
				bu.setDescription(rs.getString(i++));
				bu.setPlant(new Plant(rs.getLong(i++)));
				bu.setSystemUserID(rs.getLong(i++));
				bu.setTimestamp(rs.getTimestamp(i++));
				bu.getPlant().setCode(rs.getString(i++));
				bu.setDivision(new Division());
				bu.getDivision().setCode(rs.getString(i++));
				bu.setRegion(new Region());
				bu.getRegion().setCode(rs.getString(i++));
				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}
}
