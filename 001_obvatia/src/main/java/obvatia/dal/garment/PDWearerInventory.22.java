package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {
    private IPDWearerInvPrice pdWearerInvPrice;
    private IPDProductListPerCustomer pdProductListPerCustomer;

    /**
     * Loads the inventory lines of one wearer employment for the PDA. Only lines still active
     * after the route date, or with pieces still circulating, are returned. Each line also needs a
     * customer product-list entry for its product whose size code is '*' and that is inactive
     * after the route date. Returns null if an exception is handled before the list is created.
     */
    @Override
    public ArrayList getInfoWearerInventoryForPDA(Transaction trans, long wearerEmploymentID, Date dateRoute, Language pdaPlantLanguage) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long customerLanguageID = getSession().getCurrentLanguage().getID();
        try {
            // The size description column is present only when a plant language is given. This
            // shifts every later column by one, so the read loop below must skip that read under
            // the same condition.
            final String sqlStatement =
                "SELECT W.WEARERINVENTORY_ID,\n" +
                        "       W.WEAREREMPLOYMENT_ID,\n" +
                        "       W.PRODUCT_ID,\n" +
                        "       W.SIZEDEFINITION_ID,\n" +
                        (pdaPlantLanguage != null ? getCFsDescriptionSubSelect("W.SIZEDEFINITION_ID","SIZEDEFINITION",
                                    String.valueOf(pdaPlantLanguage.getID())) + "," : "") +"\n" +
                        "       SD.CODE,\n" +
                        "       W.FINISHINGMETHOD_ID,\n" +
                        "       W.EMBLEMTEMPLATE_ID,\n" +
                        "       W.MAXINVENTORY,\n" +
                        "       W.CIRCINVENTORY,\n" +
                        "       W.CHANGESPERWEEK,\n" +
                        "       W.DATEACTIVE,\n" +
                        "       W.DATEINACTIVE\n" +
                        "\n" +
                        "  FROM WEAREREMPLOYMENT WEMP\n" +
                        "  LEFT OUTER JOIN WEARERINVENTORY W\n" +
                        "    ON WEMP.WEAREREMPLOYMENT_ID = W.WEAREREMPLOYMENT_ID, PRODUCT P, WEARER WE, SIZEDEFINITION SD \n" +
                        " WHERE W.WEAREREMPLOYMENT_ID = ? \n" +
                        "   AND W.PRODUCT_ID = P.PRODUCT_ID\n" +
                        "   AND W.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                        "   AND WE.WEARER_ID = WEMP.WEARER_ID\n" +
                        "   AND (W.DATEINACTIVE > ? OR W.CIRCINVENTORY > 0)\n" +
                        "      \n" +
                        "   AND EXISTS\n" +
                        " (SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                        "          FROM PRODUCTLISTPERCUSTOMER PLPC,\n" +
                        "               SIZEDEFINITION         SD,\n" +
                        "               FINISHINGMETHOD        FMD\n" +
                        "         WHERE PLPC.PRODUCT_ID = W.PRODUCT_ID\n" +
                        "           AND PLPC.FINISHINGMETHOD_ID = FMD.FINISHINGMETHOD_ID\n" +
                        "           AND PLPC.CUSTOMER_ID = we.CUSTOMER_ID\n" +
                        "           AND PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                        "           AND SD.CODE = '*'\n" +
                        "           AND PLPC.DATEINACTIVE > ? )";

            stmt = con.prepareStatement(sqlStatement);
            // Parameter order: 1 is the employment, 2 is the route date for the inventory's own
            // DATEINACTIVE, and 3 is the route date for the product-list DATEINACTIVE.
            stmt.setLong(1, wearerEmploymentID);
            stmt.setDate(2, dateRoute);
            stmt.setDate(3, dateRoute);

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            int idx;
            while (rs.next()) {
                idx = 1;
                final WearerInventory wearerinventory = new WearerInventory(rs.getLong(idx++));
                wearerinventory.setDbFlag('X');
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
                Product product = new Product(rs.getLong(idx++));
                wearerinventory.setProduct(product);

                SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
                // This must mirror the optional column in the SELECT. Otherwise every later idx
                // read is off by one, for example the size code would be read from the description
                // column.
                if (pdaPlantLanguage != null) {
                    size.addDescription(new DescriptionObject('X', pdaPlantLanguage, rs.getString(idx++)));
                }
                size.setCode(rs.getString(idx++));
                wearerinventory.setSizeDefinition(size);
                FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
                wearerinventory.setFinishingMethod(fm);
                EmblemTemplate et = null;
                // getLong yields 0 for a SQL NULL, so 0 is treated as "no emblem template" rather
                // than as an id.
                long emblemTemplateID = rs.getLong(idx++);
                if (emblemTemplateID == 0) {
                    wearerinventory.setEmblemTemplate(null);
                } else {
                    et = new EmblemTemplate(emblemTemplateID);
                    wearerinventory.setEmblemTemplate(et);
                }

                wearerinventory.setMaxInventory(rs.getInt(idx++));
                wearerinventory.setCircInventory(rs.getInt(idx++));
                wearerinventory.setChangesPerWeek(rs.getInt(idx++));
                wearerinventory.setDateActive(rs.getDate(idx++));
                wearerinventory.setDateInActive(rs.getDate(idx++));

                // The price comes either from the customer product list, or from the line's own
                // stored default prices. Only the second branch fills the default prices.
                if (takePriceFromWearerFunction(trans, wearerinventory))
                {
                    wearerinventory.setActualPrice(getPriceFromPLPC(trans, wearerinventory));
                } else {
                    wearerinventory.setDefaultPrices(pdWearerInvPrice.loadAll(trans, wearerinventory.getID()));
                    wearerinventory.setActualPrice(pdWearerInvPrice.getActualPrice(trans, wearerinventory.getID()));
                }
                wearerinventory.setAllModifications(loadAllModifications(trans, wearerinventory.getID()));

                al.add(wearerinventory);
            }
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

    @Override
    public void deleteModifications(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            final String sqlStatement =
                    "delete from wearerinventorymodification t where t.wearerinventory_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void deleteWearerInventory(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            final String sqlStatement =
                    "delete from wearerinventory wi where wi.wearerinventory_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long getUnique(Transaction trans, WearerInventory po)
    throws ServerArchipelException {
    	WearerInventory wi = po;
    	if(wi == null || wi.getWearerEmployment() == null || wi.getProduct() == null
    			|| wi.getSizeDefinition() == null)
    		return -1;
    	
    	long id = -1;
    	
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement =
                "SELECT WI.WEARERINVENTORY_ID \n"+
                "FROM WEARERINVENTORY WI \n"+
                "WHERE WI.WEAREREMPLOYMENT_ID = ? \n"+
                "      AND WI.PRODUCT_ID = ? \n"+
                "      AND WI.SIZEDEFINITION_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, wi.getWearerEmployment().getID());
            stmt.setLong(idx++, wi.getProduct().getID());
            stmt.setLong(idx++, wi.getSizeDefinition().getID());
            rs = stmt.executeQuery();
            if(rs.next())
            {
                id = rs.getLong(1);
                if(rs.wasNull())
                    id = -1;
            }
        } catch (Exception ex) { 
        	ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return id;
    }
    
	@Override
	public void updateWearerInventoryForSwingSuitInvoicing(Transaction trans, long invoiceheader_ID) throws ServerArchipelException {
		int rowsUpdated=0;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{ 
			final String sqlStatement=
				"update wearerinventory \n"
				+"   set swingsuitstatus =  ? \n"
				+" where wearerinventory_id in \n"
				+"       (select wi.wearerinventory_id \n"
				+"          from wearerinventory wi, invoiceline il, invoicelineproduct ilp \n"
				+"         where il.invoiceline_id = ilp.invoiceline_id \n"
				+"           and ilp.product_link_id = wi.product_id \n"
				+"           and ilp.sizedefinition_link_id = wi.sizedefinition_id  \n"
				+"           and ilp.finishingmethod_id = wi.finishingmethod_id \n"			// finishing method must match as well
				+"           and wi.swingsuitstatus = ? \n"
				+"           and ilp.swingsuitbilledqty = 1 \n"
				+"           and il.invoiceheader_id = ? and ilp.weareremployment_link_id=wi.weareremployment_id)";

			stmt = con.prepareStatement(sqlStatement);
			// Parameter 1 is the new status and parameter 2 is the status being replaced.
			stmt.setInt(1, 1);
			stmt.setInt(2, 2);
			stmt.setLong(3, invoiceheader_ID);

			rowsUpdated =stmt.executeUpdate();
		}
		
		catch (Exception e){ 
			ExceptionHandlerServer.handle(e);
		}
		finally	{
			DbUtils.close(stmt);
		}
	}

    @Override
    public ArrayList getWearerInventoryInfoForDefaultGrade( Transaction trans, long wearerInventoryID ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
    "select qgwi.qualitygrade_id, qgwi.code, qgwi.priority,\n" +
    "       qgwf.qualitygrade_id, qgwf.code, qgwf.priority\n" +
    "  from wearerinventory wi\n" +
    "  left outer join qualitygrade qgwi on wi.specialgrade_id = qgwi.qualitygrade_id\n" +
    "  join weareremployment we on we.weareremployment_id = wi.weareremployment_id\n" +
    "  left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id\n" +
    "  left outer join qualitygrade qgwf on wf.specialminimumgrade_id = qgwf.qualitygrade_id\n" +
    " where wi.wearerinventory_id = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            ArrayList<QualityGrade> result = new ArrayList<QualityGrade>(2);
            while (rs.next()) {
                int idx = 1;
                long id = rs.getLong(idx++);
                QualityGrade qg = null;
                if ( ! rs.wasNull() ) {
                    qg = new QualityGrade(id);
                    qg.setCode(rs.getString(idx++));
                    qg.setPriority(rs.getInt(idx++));
                } else idx += 2;
                result.add(qg);
                id = rs.getLong(idx++);
                qg = null;
                if ( ! rs.wasNull() ) {
                    qg = new QualityGrade(id);
                    qg.setCode(rs.getString(idx++));
                    qg.setPriority(rs.getInt(idx++));
                } else idx += 2;
                result.add(qg);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }  finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateWIMaxInventory(Transaction trans, long wearerInventoryID, int maxInventory) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            final String sqlStatement =
                    "update wearerinventory wi \n" +
                    "   set wi.maxinventory = ? \n" +
                    " where wi.wearerinventory_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, maxInventory);
            stmt.setLong(2, wearerInventoryID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long getReplacementWearerInventoryID(Transaction trans, long oldWearerInventoryID, boolean notCancelled) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = 
                "SELECT WI.WEARERINVENTORY_ID " +
                "FROM WORKORDER WO, WORKORDERLINE WOL, WEARERINVENTORY WI " +
                "WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID " +
                "AND WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID " +
                "AND WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID " +
                "AND WOL.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID " +
                "AND WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID " +
                "AND WI.WEARERINVENTORY_ID <> ? " +   //is not oldWearerInventoryID
                " and (wi.maxinventory != 0 or wi.circinventory != 0) " +
                (notCancelled ? "AND WO.STATUS_ID <> ? ":"") +
                "AND WOL.OLDWEARERINVENTORY_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            // The placeholder count depends on notCancelled. The cancelled status is bound only
            // when its clause is in the SQL, so the old id goes to position 2 or 3.
            int i = 1;
            stmt.setLong(i++, oldWearerInventoryID);
            if (notCancelled) stmt.setLong(i++, getStatusWOCancelled());
            stmt.setLong(i++, oldWearerInventoryID);

            rs = stmt.executeQuery();
            if (!rs.next())
               return -1;
            else
               return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateReplStillToBeCharged(Transaction trans, ArrayList wearerInventories) throws ServerArchipelException {
        if ((wearerInventories == null) || (wearerInventories.size() == 0)) return;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    "update WEARERINVENTORY " +
                    "set REPL_STILLTOBECHARGED = ?, " +
                    "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                    "where WEARERINVENTORY_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // One timestamp is taken for the whole batch, so every row updated in this call
            // carries the same time.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());

            WearerInventory wInv;
            for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
                wInv = (WearerInventory) it.next();
                if (wInv.isStore_replStillToBeCharged()) {
                    // The statement is reused for each row, so parameters from the previous row
                    // are cleared first.
                    stmt.clearParameters();
                    // A null value is stored as SQL NULL instead of an empty string.
                    if (wInv.getReplStillToBeCharged() == null) {
                        stmt.setNull(1, Types.VARCHAR);
                    } else {
                        stmt.setString(1, wInv.getReplStillToBeCharged());
                    }
                    stmt.setLong(2, trans.getSysUserID());
                    stmt.setTimestamp(3, timestamp);
                    stmt.setLong(4, wInv.getID());
                    stmt.executeUpdate();
                }    
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList<WearerInventory> getInventoryForCustomerProductSizeFM(Transaction trans, long customerID, long productID, long sizeID, long fmID, Date invoiceDate, boolean returnMaxInventory) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    new StringBuilder("select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY), sum(WINV.MAXINVENTORY), winv.wearerinventory_id, winv.weareremployment_id from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER ")
                    .append("where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID ")
                    .append("and WEMP.WEARER_ID = WEARER.WEARER_ID ")
                    .append("and WEARER.CUSTOMER_ID = ? ")
                    .append("and WEARER.DATEACTIVE <= ? " +
                            "and WEARER.DATEINACTIVE >= ? " +
                            "and WINV.CIRCINVENTORY != 0 " +
                            "and WINV.PRODUCT_ID = ? " +
                            "and WINV.FINISHINGMETHOD_ID = ? " +
                            "and ")
                    .append((sizeID != pdProductListPerCustomer.getSpecialSizeID() ?//тук ненапълнено 
                            ("WINV.SIZEDEFINITION_ID = ? " +
                             "and "):
                        (//тук напълнено, т.е. при специален размер pdProductListPerCustomer.getSpecialSizeID()
                        "  not exists("+
                                    " select 1 "+
                                    "                from PRODUCTLISTPERCUSTOMER PLPC "+
                                    "               where PLPC.PRODUCT_ID = WINV.PRODUCT_ID "+
                                    "                 and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID "+
                                    "                 and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID "+
                                    "                 and PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID " +
                                    "                 and PLPC.DATEACTIVE <= ? " +
                                    "                 and PLPC.DATEINACTIVE >= ? "+
                                    "                 and PLPC.IMAGECARE is not null " +
                                    "                 and PLPC.IMAGECARE <> 0"+
                                "" +
                            "             ) and "
                        )
                        //не пиши там нищо!
                     ))
                    .append("(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or "+//не пиши и тука нищо!
                    		"WINV.TEMPORARYRENTSTOPENDDATE < ? or "+
                    		"nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) "+
                    		"group by winv.wearerinventory_id, winv.weareremployment_id")
                                		
                    .toString();

            stmt = con.prepareStatement(sqlStatement);
            // Binding must follow the SQL branch. An ordinary size binds 8 parameters and the
            // special size binds 9, since the invoice date is bound twice inside the not-exists
            // clause.
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, invoiceDate);
            stmt.setDate(index++, invoiceDate);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, fmID);
            if (sizeID != pdProductListPerCustomer.getSpecialSizeID()) {
                stmt.setLong(index++, sizeID);
            } else {
                stmt.setDate(index++, invoiceDate);
                stmt.setDate(index++, invoiceDate);
            }
            stmt.setDate(index++, invoiceDate);
            stmt.setDate(index++, invoiceDate);
            rs = stmt.executeQuery();
                ArrayList<WearerInventory> arResult = new ArrayList<WearerInventory>();
                while (rs.next()) {
                    // When returnMaxInventory is set, column 2 (the max inventory sum) is returned
                    // in the circulating field instead of column 1.
                    if (returnMaxInventory != true) {
                        WearerInventory winv = new WearerInventory(rs.getLong(3));
                        winv.setWearerEmployment(new WearerEmployment(rs.getLong(4)));
                        winv.setCircInventory(rs.getInt(1));
                        arResult.add(winv);
                    } else {
                        WearerInventory winv = new WearerInventory(rs.getLong(3));
                        winv.setWearerEmployment(new WearerEmployment(rs.getLong(4)));
                        winv.setCircInventory(rs.getInt(2));// the max inventory is passed on in the circ inventory field
                        arResult.add(winv);
                    }
               }
            return arResult;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
