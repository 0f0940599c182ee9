package obvatia.dal.scan;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Persistence for unique items and the data tied to them: ragged items, secondary IDs, label
 * layouts and repair pointers. Most methods pass SQL errors to ExceptionHandlerServer.handle and
 * then return null, false, 0 or nothing, so callers cannot tell a failure from an empty result.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private IPDBusinessUnit pdBusinessUnit;

    private IPDLabelLayout pdLabelLayout;

    private IPDRepairType pdRepairType;

	@Override
	public boolean isRag(Transaction trans, String IDCode) throws ServerArchipelException {
        return isRag(trans, IDCode, -1);
    }

	@Override
	public boolean isRag(Transaction trans, String IDCode, long businessUnitID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = trans.getConnection();

            // The placeholder order below must match the binding order further down. With a
            // business unit, the ID counts as a rag only in that unit, and only while it is not
            // also registered there as a live primary or secondary ID.
            String sqlStatement=
                "select 1\n" +
                "  from raggeditem ri\n" +
                " where (ri.primaryid = ? or ri.secondaryid = ?)";
            // A businessUnitID of zero or less searches every business unit.
            if (businessUnitID > 0) {
                sqlStatement = 
                    sqlStatement +
                    " and ri.businessunit_id = ?\n" +
                    "   and (not exists (select 1\n" +
                    "                  from uniqueitem ui\n" +
                    "                 where ui.primaryid = ?\n" +
                    "                   and ui.businessunit_id = ?) and not exists\n" +
                    "        (select 1\n" +
                    "           from secondaryuniqueitem sui\n" +
                    "          where sui.secondaryid = ?\n" +
                    "            and sui.businessunit_id = ?))";
            }

			stmt = con.prepareStatement(sqlStatement);
            int index = 1;
			stmt.setString(index++, IDCode);
            stmt.setString(index++, IDCode);
            // The bindings follow the SQL text in order: unit, primary ID, unit, secondary ID,
            // unit.
            if (businessUnitID > 0) {
                stmt.setLong(index++,businessUnitID);
                stmt.setString(index++,IDCode);
                stmt.setLong(index++,businessUnitID);
                stmt.setString(index++,IDCode);
                stmt.setLong(index++,businessUnitID);
            }
			rs = stmt.executeQuery();
			// Returns true if at least one ragged row matches; the row contents are not read.
			return rs.next();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public BusinessUnit getConnectedBU(Transaction trans, String IDCode) throws ServerArchipelException {
		return getConnectedBU(trans, IDCode, false);
	}

	public BusinessUnit getConnectedBU(Transaction trans, String IDCode, boolean checkOnSecondaryID) throws ServerArchipelException {
		return getConnectedBU(trans, IDCode, checkOnSecondaryID, false);
	}

	@Override
	public BusinessUnit getConnectedBU(Transaction trans, String IDCode, boolean checkOnSecondaryID, boolean isAMM) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = trans.getConnection();

			boolean failed;
			failed = true;

			if (isAMM) {
				// The remark is upper-cased in SQL but the parameter is not, so the caller must
				// pass IDCode in upper case or nothing matches. min() always returns one row,
				// which holds NULL when nothing matches, so rs.getLong(1) then yields business
				// unit 0.
				stmt = con.prepareStatement(" select min(ui.businessunit_id) --+index(u XPKUNIQUEITEM) \n" +
						"  from uniqueitemfixedinfo uif, uniqueitem ui \n" +
						"  where uif.uniqueitem_id = ui.uniqueitem_id \n" +
						"  and Upper(uif.remark) = ? ");
			}
			else if (checkOnSecondaryID) {
				stmt = con.prepareStatement("select BUSINESSUNIT_ID from SECONDARYUNIQUEITEM "+
											" where SECONDARYID = ? ");
			} else {
				stmt = con.prepareStatement("select BUSINESSUNIT_ID from UNIQUEITEM "+
											"where PRIMARYID = ? ");
			}
			// retry the query as long as it fails on a deadlock
			while (failed) {
				try {
					stmt.setString(1, IDCode);
					rs = stmt.executeQuery();
					failed = false;
				}
				catch (SQLException e) {
					if (e.getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED) {
						continue;
					} else {
						failed = false;
						throw e;
					}
				}
			}

			// Only the first row is used when an ID appears in several business units.
			if (!rs.next()) {
				return null;
			}

			BusinessUnit bu = new BusinessUnit(rs.getLong(1));
            pdBusinessUnit.loadInfo(trans, bu);
			return bu;


		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

    @Override
    public void changeUniqueItemIDCode(Transaction trans, long id, String newIDCode, boolean isPrimary) throws
			ServerArchipelException {

	Connection con = null;
      PreparedStatement stmt = null;
	String sqlStatement = "";

      try {
		con = trans.getConnection();

		// Both branches stamp the current system user and time with the new code. The secondary
		// branch updates every SECONDARYUNIQUEITEM row of the item, in every business unit.
		if (isPrimary) {
			sqlStatement = "UPDATE UNIQUEITEM SET "+
						"PRIMARYID = ?, "+
						"SYSTEMUSER_ID = ?, "+
						"TIMESTAMP = ?  "+
						"WHERE UNIQUEITEM_ID = ? ";
		} else {
			sqlStatement = "UPDATE SECONDARYUNIQUEITEM SET "+
						"SECONDARYID = ?, "+
						"SYSTEMUSER_ID = ?, "+
						"TIMESTAMP = ?  "+
						"WHERE UNIQUEITEM_ID = ? ";
		}
		stmt = con.prepareStatement(sqlStatement);

		stmt.setString(1, newIDCode);
		stmt.setLong(2, trans.getSysUserID());
		stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, id);
		stmt.execute();

	} catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
        return;
	} finally {
		DbUtils.close(stmt);
    }

    }

    @Override
    public void loadSecondaryIDInfo(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {
        Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

        try {
            con = trans.getConnection();
            stmt = con.prepareStatement("SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE UNIQUEITEM_ID = ?");
            stmt.setLong(1, uniqueItem.getID());
            rs = stmt.executeQuery();
            // Only the first secondary ID is taken; the item keeps its old value when no row
            // exists.
            if (rs.next()) {
                String secondaryID = rs.getString(1);
                uniqueItem.setSecondaryID(secondaryID);
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Check for UNIQUEITEM_ID
     *
     */
    @Override
    public long getUniqueItemLinkID(Transaction trans, String idCode, long businessUnitID) throws Exception {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select uniqueitem_id from uniqueitem " +
                    "where uniqueitem.primaryid = ? " +
                    "and uniqueitem.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, idCode);
            stmt.setLong(2, businessUnitID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1);
            }
            stmt.close();

            // no uniqueitem id found ?
            // search for a ragged item.
            sqlStatement = "select raggeditem_id from raggeditem " +
                    "where raggeditem.primaryid = ? " +
                    "and raggeditem.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, idCode);
            stmt.setLong(2, businessUnitID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }

            return 0;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public LabelLayout getConfiguredLabelLayout(Transaction trans, long customerID, long wearerFunctionID,
            int labelType) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LabelLayout labelLayout = null;
        try {
            con = trans.getConnection();

            String sqlStatement = "";

            // The lookup order is: the wearer function's layout, then the customer's layout, then
            // the default layout (label type 1 only). A wearerFunctionID of -1 skips the first
            // step.
            if (wearerFunctionID != -1) {
                sqlStatement = " select D.LABELLAYOUT_ID, D.CODE, D.DESCRIPTION   from WEARERFUNCTION A, LABELLAYOUT D " +
                		" WHERE A.WEARERFUNCTION_ID = ? AND ";
                // label type 1 uses the code label layout, any other type the name label layout
                if (labelType == 1) {
                    sqlStatement = sqlStatement + " D.LABELLAYOUT_ID = A.CODELABELLAYOUT_ID ";

                } else {
                    sqlStatement = sqlStatement + " D.LABELLAYOUT_ID = A.NAMELABELLAYOUT_ID ";
                }
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, wearerFunctionID);
                rs = stmt.executeQuery();

                if (rs.next()) {
                    labelLayout = new LabelLayout(rs.getLong(1));
                    labelLayout.setCode(rs.getString(2));
                    labelLayout.setDescription(rs.getString(3));

                    return labelLayout;
                }
            }

            sqlStatement = "select D.LABELLAYOUT_ID, D.CODE, D.DESCRIPTION  from CUSTOMER A, LABELLAYOUT D where A.CUSTOMER_ID = ? AND ";
            if (labelType == 1) {
                sqlStatement = sqlStatement + " D.LABELLAYOUT_ID = A.CODELABELLAYOUT_ID ";
            } else {
                sqlStatement = sqlStatement + " D.LABELLAYOUT_ID = A.NAMELABELLAYOUT_ID ";
            }

            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                labelLayout = new LabelLayout(rs.getLong(1));
                labelLayout.setCode(rs.getString(2));
                labelLayout.setDescription(rs.getString(3));

                return labelLayout;
            } else {
                // Name labels have no default, so null means no name label layout is configured.
                if (labelType != 1) {
                    return null;
                }else{
                    return pdLabelLayout.getDefaultLabelLayout(trans, 1);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void addSecondaryID(Transaction trans, long id, String newIDCode, String primaryID) throws
            ServerArchipelException {
        // The business unit is taken from the current session.
        this.addSecondaryID(trans, id, newIDCode, primaryID, getSession().getCurrentBusinessUnit().getID());
    }

    /**
    * Write the secondaryID for a given UniqueItemID
    *
    */
    public void addSecondaryID(Transaction trans, long id, String newIDCode, long buID) throws
            ServerArchipelException {
        // Without a primary ID, no gdtransaction rows are updated.
        this.addSecondaryID(trans, id, newIDCode, null, buID);
    }


    /**
    * Write the secondaryID for a given UniqueItemID
    *
    */
    @Override
    public void addSecondaryID(Transaction trans, long id, String newIDCode, String primaryID, long buID) throws
            ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = trans.getConnection();
            // The duplicate check is per business unit, and only on the code itself. If the code
            // already exists there, even for another item, nothing is inserted and no error is
            // raised.
            String sqlStatement = "SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE secondaryid = ? and BUSINESSUNIT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, newIDCode);
            stmt.setLong(2, buID);
            rs = stmt.executeQuery();

            boolean existsSecondaryID = false;
            if (rs.next()) {
                existsSecondaryID = true;
            }
            if (!existsSecondaryID) {
                DbUtils.close(stmt);

                sqlStatement = " insert into SECONDARYUNIQUEITEM (UNIQUEITEM_ID, BUSINESSUNIT_ID, SECONDARYID, SYSTEMUSER_ID, TIMESTAMP)" +
                        " values ( ?, ?, ?, ?, ?) ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                stmt.setLong(2, buID);
                stmt.setString(3, newIDCode);
                stmt.setLong(4, trans.getSysUserID());
                stmt.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.execute();
            }

            // This update runs even when the insert was skipped. It rewrites the secondary ID on
            // every gdtransaction row carrying this primary ID.
            if (primaryID != null) {
                DbUtils.close(stmt);

                sqlStatement =
                    "update gdtransaction gdt set gdt.secondaryid = ? where gdt.primaryid = ?\n";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setString(1, newIDCode);
                stmt.setString(2, primaryID);
                stmt.executeUpdate();
            }


        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public String getPrimaryOrSecondaryID(Transaction trans, long id, boolean primary) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            con = trans.getConnection();
            String sqlStatement = "";

            if (primary) {
                sqlStatement = "SELECT PRIMARYID FROM UNIQUEITEM WHERE UNIQUEITEM_ID = ? ";
            } else {
                sqlStatement = "SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE UNIQUEITEM_ID = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getString(1);
            }

            return null;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getPrimaryOrSecondaryID(Transaction trans, Set IDs, boolean primary) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList codes = new ArrayList();

        try {
            // A null set returns null, while an empty set still builds a condition for zero
            // values.
            if (IDs == null) {
                return null;
            }

            con = trans.getConnection();
            String sqlStatement = "";

            // One placeholder is generated per ID, and the loop below binds them in the set's
            // iteration order. Every element must be a Long, or the cast fails and the method
            // returns null.
            String condition = ABSUtil.prepareConditionsForSqlInSplitted("uniqueitem_id", IDs.size());

            if (primary) {
                sqlStatement = "SELECT PRIMARYID FROM UNIQUEITEM WHERE " + condition;
            } else {
                sqlStatement = "SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE " + condition;
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            for (Object id : IDs) {
                stmt.setLong(idx++, (Long) id);
            }

            rs = stmt.executeQuery();

            // Rows come back in database order, not in the order of IDs, and items without a
            // matching row are simply absent.
            while(rs.next())
            {
               codes.add(rs.getString(1));
            }

            return codes;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getRepairPointers(Transaction trans, long uniqueItemID, long flagID) throws
            ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = trans.getConnection();
            String sqlStatement = "select RP.SEQUENCENUMBER, RP.XCOORDINATE, RP.YCOORDINATE, RP.FRONT, " +
            		              "RP.REPAIRICON, RP.SYSTEMUSER_ID, RP.TIMESTAMP, RP.REPAIRTYPE_ID, RT.CODE, " +
            		              "RP.XPERCENTAGE, RP.YPERCENTAGE from REPAIRPOINTER RP LEFT OUTER JOIN REPAIRTYPE RT ON " +
            		              "RP.REPAIRTYPE_ID = RT.REPAIRTYPE_ID where RP.UNIQUEITEM_ID = ? and RP.FLAG_ID = ?" +
            		              " order by RP.SEQUENCENUMBER";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            stmt.setLong(2, flagID);
            rs = stmt.executeQuery();

            // The fetch size is only a sizing hint for the list; it has no effect on the result.
            ArrayList al = new ArrayList(rs.getFetchSize());
            int index = 1;
            while (rs.next()) {
            	// The column index is reset for every row.
            	index = 1;
                RepairPointerInfo rp = new RepairPointerInfo(rs.getLong(index++));
                rp.setXCoordinate(rs.getInt(index++));
                rp.setYCoordinate(rs.getInt(index++));
                rp.setFront("Y".equals(rs.getString(index++)));
                rp.setRepairIconID(rs.getInt(index++));
                rp.setSystemUserID(rs.getLong(index++));
                rp.setTimestamp(rs.getTimestamp(index++));
                long repairTypeID = rs.getLong(index++);
				// wasNull must be checked right after getLong, because a missing repair type reads
				// as 0. In that case the code column is skipped so that the percentage columns
				// stay aligned.
				if (!rs.wasNull()) {
					rp.setRepairType(new RepairType(repairTypeID));
					rp.getRepairType().setCode(rs.getString(index++));
					pdRepairType.loadInfo(trans, rp.getRepairType());
				}else
					index++;
				rp.setXPercentage(rs.getInt(index++));				
				rp.setYPercentage(rs.getInt(index++));
                al.add(rp);
            }

            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateRepairPointers(Transaction trans, long uniqueItemID, long flagID, ArrayList repairPointers) throws
			ServerArchipelException {
    	updateRepairPointers(trans, uniqueItemID, flagID, repairPointers, null);
    }
    
	@Override
	public void updateRepairPointers(Transaction trans, long uniqueItemID, long flagID, ArrayList repairPointers, ArrayList repairPointersForDelete)
			throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = trans.getConnection();

            String sqlStatement = "delete from REPAIRPOINTER where UNIQUEITEM_ID = ? and FLAG_ID = ? ";
            // new pointers replace all existing ones; otherwise only the listed pointers are deleted
            if (repairPointers != null && repairPointers.size() > 0) {
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, uniqueItemID);
				stmt.setLong(2, flagID);
				stmt.executeUpdate();
				stmt.close();
			}
            else if(repairPointersForDelete != null && repairPointersForDelete.size() > 0) {
            	sqlStatement = sqlStatement + " and SEQUENCENUMBER = ?";
            	Iterator it = repairPointersForDelete.iterator();
                while (it.hasNext()) {
                	RepairHistory rh = (RepairHistory) it.next();
        			stmt = con.prepareStatement(sqlStatement);
        			// Each delete uses the item ID taken from the RepairHistory entry, not the
        			// uniqueItemID argument.
        			stmt.setLong(1, rh.getUniqueItem().getID());
        			stmt.setLong(2, flagID);
        			stmt.setInt(3, rh.getSequenceNumber());
        			stmt.executeUpdate();
        			stmt.close();
                }
                repairPointersForDelete = null;
            }

            // Passing null means delete only. An empty list passes this check, but the loop below
            // inserts nothing.
            if(repairPointers == null) return;
            java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
			sqlStatement = "insert into REPAIRPOINTER(UNIQUEITEM_ID, FLAG_ID, SEQUENCENUMBER, XCOORDINATE,"+
							" YCOORDINATE, FRONT, REPAIRICON, SYSTEMUSER_ID, TIMESTAMP,REPAIRTYPE_ID, XPERCENTAGE, YPERCENTAGE)"+
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
            Iterator it = repairPointers.iterator();
			// Sequence numbers are reassigned as 1..n in list order and written back into each
			// pointer's ID. For example, three pointers get 1, 2 and 3 whatever IDs they had
			// before.
			int sequence = 1;

            while (it.hasNext()) {

                RepairPointerInfo rp = (RepairPointerInfo) it.next();
                rp.setID(sequence);
                sequence++;
                stmt.setLong(1, uniqueItemID);
                stmt.setLong(2, flagID);
                stmt.setLong(3, rp.getID());
                stmt.setInt(4, rp.getXCoordinate());
                stmt.setInt(5, rp.getYCoordinate());
                stmt.setString(6, rp.isFront() ? "Y" : "N");
                // With a repair type, the stored icon is that type's default icon rather than the
                // pointer's own icon ID.
                if(rp.getRepairType() != null){
            		stmt.setInt(7, rp.getRepairType().getDefaultFor());
            	}else{
            		stmt.setInt(7, rp.getRepairIconID());
            	}
                stmt.setLong(8, trans.getSysUserID());
                stmt.setTimestamp(9, timestamp);
            	if(rp.getRepairType() != null){
            		stmt.setLong(10, rp.getRepairType().getID());
            	}else {
            		// A pointer without a repair type is stored with a NULL type, which
            		// getRepairPointers reads back as "no repair type".
            		stmt.setNull(10, Types.NUMERIC);
            	}
                stmt.setInt(11, rp.getXPercentage());
                stmt.setInt(12, rp.getYPercentage());
                stmt.executeUpdate();
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return;

        } finally {
            DbUtils.close(stmt);
        }
    }
	
	 @Override
	 public int getNoOfRepairPointers(Transaction trans, long uniqueItemID, long flagID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = trans.getConnection();
            // count(*) always returns one row, so the 0 fallback applies only on error.
            String sqlStatement = "select count (*) from repairpointer rp where rp.uniqueitem_id = ? and rp.flag_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			stmt.setLong(2, flagID);
			rs = stmt.executeQuery();

            if(!rs.next()) return 0;
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;

        } finally {
            DbUtils.close(stmt);
        }
    }

	@Override
	public boolean isPrintNameLabelOnEmblemTemplateLevel(Transaction trans, long productID, long sizeDefinitionID,
			long wearerEmploymentID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = trans.getConnection();
			String sqlStatement = "SELECT PRINTNAMELABEL FROM WEARERINVENTORY W " +
					"left outer join EMBLEMTEMPLATE E on W.EMBLEMTEMPLATE_ID = E.EMBLEMTEMPLATE_ID " +
					" WHERE W.PRODUCT_ID = ? AND W.SIZEDEFINITION_ID = ? AND W.WEAREREMPLOYMENT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);
			stmt.setLong(3, wearerEmploymentID);
			rs = stmt.executeQuery();

			// With no inventory row, the name label is printed.
			if (!rs.next())
				return true;

			rs.getString(1);

			// Only an explicit "N" suppresses the name label; NULL (including no emblem template)
			// means print.
			if(rs.getString(1) == null || !rs.getString(1).equals("N")) return true;

			return false;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On error the result is false, the opposite of the no-row default.
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
