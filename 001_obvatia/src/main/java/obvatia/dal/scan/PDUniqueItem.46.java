package obvatia.dal.scan;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	private IPDUniqueItemNonPool pdUniqueItemNonPool;

	//Calculation Methods
	public int countItemsInCirc(	Transaction trans, long customer_id,
									long product_id, long size_id,
									ArrayList<Long> sizes)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement
					= "SELECT COUNT(*) "
							+ "FROM (SELECT NP.UNIQUEITEM_ID "
								+ "FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE "
								+ "WHERE NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID "
								+ "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
								+ "AND UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
								+ "AND WR.WEARER_ID = WE.WEARER_ID "
								+ "AND WR.CUSTOMER_ID = ? "
								+ "AND UI.PRODUCT_ID = ? ";
			if ( sizes == null ) {
				sqlStatement += "AND UI.SIZEDEFINITION_ID = ? ";
			} else {
				if ( sizes.size() > 0 ) {
					sqlStatement += "AND UI.SIZEDEFINITION_ID NOT IN (";
					StringBuilder result = new StringBuilder("");
					// One placeholder per excluded size, separated by commas; for three sizes this
					// yields "?, ?, ?".
					for (int i = 0; i < sizes.size(); i++) {
						ABSUtil.concatenateStringsToStringBuilder(result, new String[]{(i== 0) ? "" : ", ", "?" });
					}
					sqlStatement += result.toString() + ")";
				}
			}
			// Closes the subquery opened in the FROM clause; it must come after any size
			// condition.
			sqlStatement += ")";

			stmt = con.prepareStatement( sqlStatement );
			// Parameters are bound in the same order the placeholders appear in the SQL text, so
			// the size values always come last.
			int index = 1;
			stmt.setLong(index++, customer_id);
			stmt.setLong(index++, product_id);
			if ( sizes == null ) {
				stmt.setLong(index++, size_id);
			} else {
				if ( sizes.size() > 0 ) {
					for (int i = 0; i < sizes.size(); i++) {
						stmt.setLong(index++,sizes.get(i));
					}
				}
			}
			rs = stmt.executeQuery();
			if ( !rs.next() ) {
				return 0;
			}
			return rs.getInt(1);
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
			// Errors are passed to the handler and reported as a count of 0, so a failed query
			// cannot be told apart from an empty result here.
			return 0;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * Same count as countItemsInCirc, restricted to items whose full-rent end date lies more than
	 * flagDelay weeks in the past; flagDelay 2 means a gap of more than 14 days.
	 */
	public int countItemsBeyondLifetime(	Transaction trans,
											long customer_id,
											long product_id,
											long size_id,
											int flagDelay,
											ArrayList<Long> sizes)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement
						= "SELECT COUNT(*) "
							+ "FROM (SELECT NP.UNIQUEITEM_ID "
								+ "FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI "
								+ "WHERE NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID "
								+ "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
								+ "AND UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
								+ "AND WR.WEARER_ID = WE.WEARER_ID "
								+ "AND UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
								+ "AND WR.CUSTOMER_ID = ? "
								+ "AND UI.PRODUCT_ID = ? "
								+ "AND GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 ";
			if ( sizes == null ) {
				sqlStatement += "AND UI.SIZEDEFINITION_ID = ? ";
			} else {
				if ( sizes.size() > 0 ) {
					sqlStatement += "AND UI.SIZEDEFINITION_ID NOT IN (";
					StringBuilder result = new StringBuilder("");
					for (int i = 0; i < sizes.size(); i++) {
						ABSUtil.concatenateStringsToStringBuilder(result, new String[]{(i== 0) ? "" : ", ", "?" });
					}
					sqlStatement += result.toString() + ")";
				}
			}
			sqlStatement += ")";
			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			stmt.setLong(index++, customer_id);
			stmt.setLong(index++, product_id);
			// flagDelay is bound before the size values because its placeholder comes earlier in
			// the SQL text.
			stmt.setInt(index++, flagDelay);
			if ( sizes == null ) {
				stmt.setLong(index++, size_id);
			} else {
				if ( sizes.size() > 0 ) {
					for (int i = 0; i < sizes.size(); i++) {
						stmt.setLong(index++,sizes.get(i));
					}
				}
			}
			rs = stmt.executeQuery();
			if ( !rs.next() ) {
				return 0;
			}
			return rs.getInt(1);
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
			return 0;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * Counts items beyond lifetime that already carry flag_id with a start date not later than
	 * now. An item with several matching flag rows is counted once per row.
	 */
	public int countItemsFlagged(	Transaction trans,
									long customer_id,
									long product_id,
									long size_id,
									long flag_id,
									int flagDelay,
									ArrayList<Long> sizes)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement
						= "SELECT COUNT(*) "
							+ "FROM (SELECT NP.UNIQUEITEM_ID "
								+ "FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI, UNIQUEITEMFLAG UIF "
								+ "WHERE NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID "
								+ "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
								+ "AND WR.WEARER_ID = WE.WEARER_ID "
								+ "AND WR.CUSTOMER_ID = ? "
								+ "AND UI.PRODUCT_ID = ? "
								+ "AND UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
								+ "AND GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 "
								+ "AND UI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
								+ "AND UIF.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
								+ "AND UIF.FLAG_ID = ?\t"
								+ "AND UIF.STARTDATE <= SYSDATE ";
			if ( sizes == null ) {
				sqlStatement += "AND UI.SIZEDEFINITION_ID = ? ";
			} else {
				if ( sizes.size() > 0 ) {
					sqlStatement += "AND UI.SIZEDEFINITION_ID NOT IN (";
					StringBuilder result = new StringBuilder("");
					for (int i = 0; i < sizes.size(); i++) {
						ABSUtil.concatenateStringsToStringBuilder(result, new String[]{(i== 0) ? "" : ", ", "?" });
					}
					sqlStatement += result.toString() + ")";
				}
			}
			sqlStatement += ")";
			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			stmt.setLong(index++, customer_id);
			stmt.setLong(index++, product_id);
			// The delay placeholder precedes the flag placeholder in the query, so these two binds
			// must stay in this order.
			stmt.setInt(index++, flagDelay);
			stmt.setLong(index++, flag_id);
			if ( sizes == null ) {
				stmt.setLong(index++, size_id);
			} else {
				if ( sizes.size() > 0 ) {
					for (int i = 0; i < sizes.size(); i++) {
						stmt.setLong(index++,sizes.get(i));
					}
				}
			}
			rs = stmt.executeQuery();
			if ( !rs.next() ) {
				return 0;
			}
			return rs.getInt(1);
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
			return 0;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * Counts items beyond lifetime that do not yet carry flag_id with a start date not later than
	 * now; a flag starting in the future does not exclude the item.
	 */
	public int countItemsToBeFlagged(	Transaction trans,
										long customer_id,
										long product_id,
										long size_id,
										long flag_id,
										int flagDelay,
										ArrayList<Long> sizes)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement
						= "SELECT COUNT(*) "
							+ "FROM (SELECT NP.UNIQUEITEM_ID "
								+ "FROM UNIQUEITEMNONPOOL NP, WEARERINVENTORY WI, WEARER WR, WEAREREMPLOYMENT WE, UNIQUEITEMFIXEDINFO UIFI, UNIQUEITEM UI "
								+ "WHERE NP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID "
								+ "AND WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
								+ "AND WR.WEARER_ID = WE.WEARER_ID "
								+ "AND UI.UNIQUEITEM_ID=NP.UNIQUEITEM_ID "
								+ "AND WR.CUSTOMER_ID = ? "
								+ "AND UI.PRODUCT_ID = ? "
								+ "AND UIFI.UNIQUEITEM_ID = NP.UNIQUEITEM_ID "
								+ "AND GETDATEDIFF(SYSDATE, UIFI.ENDDATEFULLRENT) > ? * 7 "
								+ "AND NOT EXISTS ("
								+ "SELECT UIF.UNIQUEITEM_ID "
									+ "FROM UNIQUEITEMFLAG UIF "
									+ "WHERE UIF.FLAG_ID=? "
									+ "AND UIF.UNIQUEITEM_ID=NP.UNIQUEITEM_ID "
									+ "AND UIF.STARTDATE <=SYSDATE) ";
			if ( sizes == null ) {
				sqlStatement += "AND UI.SIZEDEFINITION_ID = ? ";
			} else {
				if ( sizes.size() > 0 ) {
					sqlStatement += "AND UI.SIZEDEFINITION_ID NOT IN (";
					StringBuilder result = new StringBuilder("");
					for (int i = 0; i < sizes.size(); i++) {
						ABSUtil.concatenateStringsToStringBuilder(result, new String[]{(i== 0) ? "" : ", ", "?" });
					}
					sqlStatement += result.toString() + ")";
				}
			}
			sqlStatement += ")";
			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			stmt.setLong(index++, customer_id);
			stmt.setLong(index++, product_id);
			stmt.setInt(index++, flagDelay);
			// flag_id goes to the placeholder inside the NOT EXISTS subquery, which sits before
			// the size condition.
			stmt.setLong(index++, flag_id);
			if ( sizes == null ) {
				stmt.setLong(index++, size_id);
			} else {
				if ( sizes.size() > 0 ) {
					for (int i = 0; i < sizes.size(); i++) {
						stmt.setLong(index++,sizes.get(i));
					}
				}
			}
			rs = stmt.executeQuery();
			if ( !rs.next() ) {
				return 0;
			}
			return rs.getInt(1);
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
			return 0;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

    @Override
    public UniqueItem getUniqueItemByIDCodeRouteAssistant(Transaction trans, String idCode, long stopID)
                                         throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItem uniqueitem = null;
        boolean primary = true;

        try {
            conn = trans.getConnection();
            String selectString=
            "SELECT A.UNIQUEITEM_ID, A.POOLITEM, A.STATUSCHANGEDATE, A.STAYCHANGEDATE,"
            + " A.LASTINSCANDATE, A.LASTOUTSCANDATE, A.LASTSCANDATE, "
            + " A.CUSTOMEROWNED, A.STATUS_ID, "
            + " A.PREVSTATUS_ID, A.PREVSTAY_ID, A.STAY_ID, A.PRODUCT_ID, "
            + " (SELECT P.TYPEOFMERCHANDISE FROM PRODUCT P WHERE P.PRODUCT_ID = A.PRODUCT_ID) TOM, A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID, "
            + " A.RELATEDCUSTOMER_ID, A.DISTRIBUTIONPOINT_ID, A.LASTDISTRIBUTIONPOINT_LINK_ID, "
            + " A.LASTWEAREREMPLOYMENT_LINK_ID, A.BATCHNUMBER, A.BUSINESSUNIT_ID,"
            + " A.SYSTEMUSER_ID, A.TIMESTAMP ";

            stmt = conn.prepareStatement(
                               selectString
                             + ",(SELECT B.SECONDARYID "
                             + " FROM SECONDARYUNIQUEITEM B "
                             + " WHERE A.UNIQUEITEM_ID = B.UNIQUEITEM_ID), "
                             + "A.BUSINESSUNIT_ID "
                             + " FROM UNIQUEITEM A, STOP S, BUSINESSUNIT BU, ROUTECONTROL RC "
                             + " WHERE A.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
                             + " AND BU.PLANT_ID = RC.PLANT_ID "
                             + " AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
                             + " AND S.STOP_ID = ? "
                             + " AND A.PRIMARYID = ?  "
                             + " AND A.IDCODESEQUENCENUMBER = ? ");

            int index = 1;
            stmt.setLong(index++, stopID);
            stmt.setString(index++, idCode);
            stmt.setInt(index++, 1);

            rs = stmt.executeQuery();

            // The lookup by primary ID with sequence number 1 is tried first; only when it finds
            // no row is the secondary ID tried, and primary is set to false so the trailing column
            // is read as the primary ID instead.
            if ( !rs.next() ) {
                // The first statement is closed here because stmt is reassigned next, and the
                // finally block only closes the last statement held.
                stmt.close();
                stmt = conn.prepareStatement(
                               selectString
                            + ", A.PRIMARYID "
                            + "FROM UNIQUEITEM A, SECONDARYUNIQUEITEM B, STOP S, BUSINESSUNIT BU, ROUTECONTROL RC "
                            + " WHERE B.UNIQUEITEM_ID = A.UNIQUEITEM_ID "
                            + " AND B.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
                            + " AND BU.PLANT_ID = RC.PLANT_ID "
                            + " AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                            + " AND S.STOP_ID = ? "
                            + " AND B.SECONDARYID = ? " );
                index = 1;
                stmt.setLong(index++, stopID);
                stmt.setString(index++, idCode);

                rs = stmt.executeQuery();
                primary = false;
                if ( !rs.next() ) {
                    // A missing item in both lookups is raised as NO_DATA_FOUND, which the catch
                    // below hands to the exception handler and turns into a null return.
                    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
                }
            }
            uniqueitem = null;

            // Columns are read strictly by position, so the order of reads below must match the
            // select list exactly, including the columns that are skipped.
            int i = 1;
            long id = rs.getLong(i++);

            int type = rs.getInt(i++);
            // pool item types are 1 and 3
            if ( type == 1 || type == 3 ) {
                uniqueitem = new UniqueItemPool(id);
            } else {
                uniqueitem = new UniqueItemNonPool(id);
            }
            //Hardcoded, always 1
            uniqueitem.setIdCodeSequenceNumber(1);

            // The pool flag column is stored as read; only the values 1 and 3 make the item a pool
            // item, every other value gives a non-pool item.
            uniqueitem.setPoolItem(type);
            uniqueitem.setStatusChangeDate(rs.getTimestamp(i++));
            uniqueitem.setStayChangeDate(rs.getTimestamp(i++));
            uniqueitem.setLastInScanDate(rs.getTimestamp(i++));
            uniqueitem.setLastOutScanDate(rs.getTimestamp(i++));
            uniqueitem.setLastScanDate(rs.getTimestamp(i++));
            uniqueitem.setCustomerOwned("Y".equals(rs.getString(i++)));

            long id1 = rs.getLong(i++);
            if ( rs.wasNull() ) {
                uniqueitem.setStatus(null);
            } else {
                uniqueitem.setStatus(new Status(id1));
            }
            id1 = rs.getLong(i++);
            if ( rs.wasNull() ) {
                uniqueitem.setPrevStatus(null);
            } else {
                uniqueitem.setPrevStatus( new Status(id1));
            }
            id1 = rs.getLong(i++);
            if ( rs.wasNull() ) {
                uniqueitem.setPrevStay(null);
            } else {
                uniqueitem.setPrevStay(new Stay(id1));
            }
            id1 = rs.getLong(i++);
            if ( rs.wasNull() ) {
                uniqueitem.setStay(null);
            } else {
                uniqueitem.setStay(new Stay(id1));
            }

            id1 = rs.getLong(i++);
            if ( rs.wasNull() ) {
                uniqueitem.setProduct(null);
                // With no product the merchandise type column is still consumed, so the index
                // stays aligned with the size definition column that follows.
                i++;
            } else {
                uniqueitem.setProduct(new Product(id1));
                uniqueitem.getProduct().setTypeOfMerchandise(rs.getInt(i++));
            }
            id1 = rs.getLong(i++);
            if ( rs.wasNull() ) {
                uniqueitem.setSizeDefinition(null);
            } else {
                uniqueitem.setSizeDefinition(new SizeDefinition(id1));
            }
            id1 = rs.getLong(i++);
            if ( rs.wasNull() ) {
                uniqueitem.setFinishingMethod(null);
            } else {
                uniqueitem.setFinishingMethod(new FinishingMethod(id1));
            }
            id1 = rs.getLong(i++);
            if ( rs.wasNull() ) {
                uniqueitem.setRelatedCustomer(null);
            } else {
                uniqueitem.setRelatedCustomer(new Customer(id1));
            }

            // Distribution point columns apply only to pool items; for non-pool items the extra
            // data is loaded through pdUniqueItemNonPool and both columns are skipped to keep
            // positions aligned.
            if ((type == 1)
                        || (type == 3)) {
                id1 = rs.getLong(i++);
                if ( rs.wasNull() ) {
                    ((UniqueItemPool)uniqueitem).setDistributionPoint(null);
                } else {
                    ((UniqueItemPool)uniqueitem).setDistributionPoint( new DistributionPoint(id1) );
                }

                id1 = rs.getLong(i++);
                if ( rs.wasNull() ) {
                    ((UniqueItemPool)uniqueitem).setLastDistributionPointLink(null);
                } else {
                    ((UniqueItemPool)uniqueitem).setLastDistributionPointLink(new DistributionPointLink(id1));
                }
            } else
                 {
                pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool)uniqueitem);
                i++;
                i++;
            }

            id1 = rs.getLong(i++);
            if ( rs.wasNull() ) {
                uniqueitem.setLastWearerEmploymentLink(null);
            } else {
                uniqueitem.setLastWearerEmploymentLink(new WearerEmploymentLink(id1));
            }
            uniqueitem.setBatchNumber(rs.getString(i++));
            // The business unit is always set, even when the column is null; in that case getLong
            // yields 0.
            uniqueitem.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
            uniqueitem.setSystemUserID(rs.getLong(i++));
            uniqueitem.setTimestamp(rs.getTimestamp(i++));
            // In both queries the last column is the ID that was not searched for: the secondary
            // ID after a primary match, the primary ID after a secondary match.
            if (primary) {
                uniqueitem.setPrimaryID(idCode);
                uniqueitem.setSecondaryID(rs.getString(i++));
            } else {
                uniqueitem.setPrimaryID(rs.getString(i++));
                uniqueitem.setSecondaryID(idCode);
            }

        } catch (Exception ex) {
            // Any failure, including no row found, is reported to the handler and the method
            // returns null instead of throwing.
            ExceptionHandlerServer.handle(ex, false, getSession());
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueitem;
    }



    /**
     * Returns at most one entry for the stop, holding the contact person's email and details when
     * the route stop has a contact person with an email, otherwise the customer's email. On error
     * the handler is called and the list built so far is returned, which may be empty or null.
     */
    @Override
    public ArrayList<SendReportsByEmail.POEmailEntity> getOnSiteScanToBeSendByEmail(Transaction trans, long stopID)
	    throws ServerArchipelException {
    	Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<SendReportsByEmail.POEmailEntity> data = null;

    	try {

			String sqlStatement =
			"SELECT CP.EMAIL RSEMAIL, CP.NAME CPNAME, CP.CONTACTPERSONNUMBER CPNUMBER, "
			+ "C.EMAIL CEMAIL, C.NAME CNAME, C.CUSTOMERNUMBER CNUMBER "
			+ "FROM STOP S LEFT OUTER JOIN (ROUTESTOP RS "
			+ "LEFT OUTER JOIN CONTACTPERSON CP ON RS.CONTACTPERSON_ID = CP.CONTACTPERSON_ID ) "
			+ "ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID, "
			+ "CUSTOMER C "
			+ "WHERE S.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
			+ "AND S.STOP_ID = ?";
			stmt = con.prepareStatement( sqlStatement );
			int idx = 1;
			stmt.setLong(idx++, stopID);

			data = new ArrayList<SendReportsByEmail.POEmailEntity>();

			//other data
			long id = 0, noteNumber = -1, custNr = 0, cpNumber = 0;
			String custName = "", cpName = "";
			String email = null;
			int pnOrigin = -1;
			SendReportsByEmail.POEmailEntity pn = null;

			rs = stmt.executeQuery();
			if ( rs.next() ) {

				idx = 1;
				email = rs.getString(idx++);
				// Without a contact person email, the contact name and number columns are skipped
				// and the customer email is used; cpName stays empty and cpNumber stays 0.
				if(email == null){
					idx++;
					idx++;
					email = rs.getString(idx++);
				}
				else{
					cpName = rs.getString(idx++);
					cpNumber = rs.getLong(idx++);
					// Skips the customer email column, since the contact person email is used.
					idx++;
				}
				custName = rs.getString(idx++);
				custNr = rs.getLong(idx++);

				// id, noteNumber and pnOrigin are fixed defaults here: 0, -1 and -1.
				pn = new SendReportsByEmail.POEmailEntity(id, noteNumber,
						custNr, custName, cpNumber, cpName, email, true, pnOrigin);
				data.add(pn);
			}
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
			return data;
		} finally {
			DbUtils.close(rs,stmt);
		}
		return data;
    }


}
