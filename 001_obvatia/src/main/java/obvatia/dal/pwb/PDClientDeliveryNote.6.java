package obvatia.dal.pwb;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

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
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {

    /**
     * Used by setNotesToInvoiced to update the invoice status of the packing notes it touches.
     */
    private IPDPackingNote pdPackingNote;

    /**
     * Shortcut overload: residential label printing is off and the date filter uses the delivery
     * date (clientInvoicedBasedOn 0).
     */
    @Override
    public ArrayList getNotInvoicedClientDelNotes(Transaction trans, long businessUnitID, long customerID, long clientID,
    		Date startDate, Date endDate, int invoiceWeigth, boolean tgForecastGen) throws ServerArchipelException {
    	return getNotInvoicedClientDelNotes(trans, businessUnitID, customerID, clientID, startDate, endDate, invoiceWeigth, tgForecastGen, false, 0);
    }
    
    /**
     * Collects closed, not-yet-invoiced notes of a customer within the date range, or with the
     * origin passed as 8, whatever their date. Two queries feed the same list. The first takes
     * notes that have a weighing category. The second takes notes with neither a weighing category
     * nor an invoice business unit. The two sets never overlap, so no note appears twice. clientID
     * -1 means all clients. When clientInvoicedBasedOn is 1, the range is checked against the
     * batch date and batch data is filled in. Returns null if any step fails.
     */
    @Override
    public ArrayList getNotInvoicedClientDelNotes(Transaction trans, long businessUnitID, long customerID, long clientID,
                                                  Date startDate, Date endDate, int invoiceWeigth, 
                                                  boolean tgForecastGen, boolean printQueResidentialLabel, int clientInvoicedBasedOn) throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        
        try {
            String sqlStatement = " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, "
                                + " cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, "
                                + " cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id " +
                                (clientInvoicedBasedOn == 1 ? ", b.batchdate, b.year, b.week ": "") +
                                "from clientdeliverynote cdn ";
            // The lock hint has to sit directly after the "cdn" alias and before the comma join,
            // so it is added before the other tables are appended. It is left out for forecast
            // generation, so those reads take no locks.
            if (!isOracleServer() && !tgForecastGen)
                sqlStatement = sqlStatement + " with (holdlock,rowlock) ";
            
            // When businessUnitID is 0 or less, there is no business unit filter and no business
            // unit parameter. When it is positive, notes with no invoice business unit still
            // match.
            sqlStatement = sqlStatement + ", clientbillinginfo cbi, clientinvoicecategory cic " + (clientInvoicedBasedOn == 1 ? ", batch b ": "") + "where " +
                            (businessUnitID > 0 ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and " : "") +
                           "cdn.customer_link_id = ? and " + (tgForecastGen || printQueResidentialLabel ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ") +
                           "cdn.closingdate is not null and cdn.status <> ? and " +
                           "cdn.weighingcategory_link_id is not null and " +
                           "(cdn.origin = ? or " + (clientInvoicedBasedOn == 1 ? "b.batchdate >= ?) and " : "cdn.deliverydate >= ?) and ") + 
                           (clientInvoicedBasedOn == 1 ? "cdn.batch_id=b.batch_id and b.batchdate <= ? " : "cdn.deliverydate <= ?") + " and " +
                           "cdn.client_link_id = cbi.client_id and " +
                           "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ";

            if (clientID != -1)
            	sqlStatement = sqlStatement + " and cdn.client_link_id = ? ";
            
            // On Oracle the selected note rows are locked for the rest of the transaction, so two
            // invoicing runs cannot pick up the same notes.
            if (isOracleServer() && (!tgForecastGen || !printQueResidentialLabel))
            	sqlStatement = sqlStatement + " for update of cdn.clientdeliverynote_id ";
            
            if (clientID != -1) {
                // These are positional ORDER BY columns. Column 12 is packingnote_id and column 6
                // is deliverydate, so a change to the select list moves the sort key. Rows are
                // only ordered when a single client is requested.
                sqlStatement = sqlStatement + (clientInvoicedBasedOn == 1 ? "order by 12 desc " : " order by 6 desc ");
            }
            stmt = con.prepareStatement(sqlStatement);

            // Bind order must follow the placeholder order built above: optional business unit,
            // customer, status, origin, start date, end date, then optional client. Adding a
            // placeholder means adding its bind at the same position.
            int index = 1;
            if (businessUnitID > 0)
                stmt.setLong(index++, businessUnitID);
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 8);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, endDate);
            if (clientID != -1)
            	stmt.setLong(index++, clientID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
                cdn.setClient(new Client(rs.getLong(2)));
                cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
                // wasNull refers to column 3, which was read just above, so a NULL category yields
                // null rather than a category with id 0.
                if (rs.wasNull())
                    cdn.setWeighingCategory(null);
                cdn.setGrossWeight(rs.getDouble(4));
                cdn.setTareWeight(rs.getDouble(5));
                cdn.setDeliveryDate(rs.getDate(6));
                cdn.setNoteNumber(rs.getLong(7));
                cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
                cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
                cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
                cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
                cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
                int idx = 12;
                long id = rs.getLong(idx++);
                // packingnote_id is nullable. Without this check, getLong would return 0 and a
                // packing note with id 0 would be created.
                if (rs.wasNull())
                	cdn.setPackingNote(null);
                else
                	cdn.setPackingNote(new PackingNote(id));
                
                if (clientInvoicedBasedOn == 1)  {
                	Batch b = new Batch();
                	cdn.setBatch(b);
                	cdn.getBatch().setBatchDate(rs.getDate(idx++));
                	cdn.getBatch().setYear(rs.getInt(idx++));
                	cdn.getBatch().setWeek(rs.getInt(idx++));
                } else
                	idx+=3;

                al.add(cdn);
            }

            // Closed here because the same variables are reused for the second query. The finally
            // block only closes the last pair.
            rs.close();
            stmt.close();

            // Notes without a weighing category and without an invoice business unit
            sqlStatement = " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, "
                + " cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, "
                + " cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id " +
                (clientInvoicedBasedOn == 1 ? ", b.batchdate, b.year, b.week ": "") +
                "from clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic " + (clientInvoicedBasedOn == 1 ? ", batch b ": "") + "where " +
                "nvl(cdn.invoicebusinessunit_id, 0) = 0 and " +
                "cdn.customer_link_id = ? and " + (tgForecastGen ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ") +
                "cdn.closingdate is not null and cdn.status <> ? and " +
                "nvl(cdn.weighingcategory_link_id, 0) = 0 and " +
                "(cdn.origin = ? or " + (clientInvoicedBasedOn == 1 ? "b.batchdate >= ?) and " : "cdn.deliverydate >= ?) and ") + 
                (clientInvoicedBasedOn == 1 ? "cdn.batch_id=b.batch_id and b.batchdate <= ? " : "cdn.deliverydate <= ?") + " and " +
                "cic.customer_id = cdn.customer_link_id and " +
                "cdn.client_link_id = cbi.client_id and " +
                "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ";

            if (clientID != -1)
                sqlStatement = sqlStatement + " and cdn.client_link_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);

            // Same bind order as the first query, minus the business unit parameter.
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 8);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, endDate);
            if (clientID != -1)
                stmt.setLong(index++, clientID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
                cdn.setClient(new Client(rs.getLong(2)));
                cdn.setWeighingCategory(null);
                cdn.setGrossWeight(rs.getDouble(4));
                cdn.setTareWeight(rs.getDouble(5));
                cdn.setDeliveryDate(rs.getDate(6));
                cdn.setNoteNumber(rs.getLong(7));
                cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
                cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
                cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
                cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
                cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
                int idx = 12;
                long id = rs.getLong(idx++);
                if (rs.wasNull())
                	cdn.setPackingNote(null);
                else
                	cdn.setPackingNote(new PackingNote(id));
                
                if (clientInvoicedBasedOn == 1)  {
                	Batch b = new Batch();
                	cdn.setBatch(b);
                	cdn.getBatch().setBatchDate(rs.getDate(idx++));
                	cdn.getBatch().setYear(rs.getInt(idx++));
                	cdn.getBatch().setWeek(rs.getInt(idx++));
                } else
                	idx+=3;

                al.add(cdn);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * For each note that carries an invoice line, writes the line id and weight price. An invoice
     * line id of -1 writes NULL. With the RESIDENTDELNOTE module, the packing notes of the
     * invoiced notes are then linked to an invoice header. Errors go to the exception handler and
     * are not rethrown from here.
     */
    @Override
    public void setNotesToInvoiced(Transaction trans, ArrayList cdns) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        
        ArrayList pnListToUpdate = new ArrayList();
        long invoiceHeaderID = -1;
        
        try {
            // An empty or null list returns before any statement is prepared.
            if ((cdns == null) || (cdns.size() == 0))
                return;
            String sqlStatement = "update clientdeliverynote set invoiceline_id = ?, weightprice = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where clientdeliverynote_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            boolean hasResidentDelNote = false;
            // If the module check fails, the failure is only logged and processing continues as if
            // the module were absent.
            try {
            	hasResidentDelNote = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check RESIDENTDELNOTE module!");
			}
            for (Iterator it = cdns.iterator(); it.hasNext();) {
                ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
                if (cdn.getInvoiceLine() != null) {
                    if (cdn.getInvoiceLine().getID() == -1)
                        stmt.setNull(1, Types.NUMERIC);
                    else
                        stmt.setLong(1, cdn.getInvoiceLine().getID());
                    stmt.setDouble(2, cdn.getWeightPrice());
                    
                    stmt.setLong(3, trans.getSysUserID());
                    stmt.setTimestamp(4, timestamp);
                    
                    stmt.setLong(5, cdn.getID());
                    stmt.executeUpdate();
                    
                    if(hasResidentDelNote && cdn.getInvoiceLine().getID() != -1 && cdn.getPackingNote() != null){
                    	// The header is taken from the first qualifying note only, and every
                    	// collected packing note gets that header.
                    	if(invoiceHeaderID == -1)
                    		invoiceHeaderID = cdn.getInvoiceLine().getInvoiceHeader().getID();
                    	pnListToUpdate.add(Long.valueOf(cdn.getPackingNote().getID()));
                    }
                }
            }
            
            if(invoiceHeaderID != -1){
            	// The generated IN clause has one placeholder per collected packing note id, bound
            	// from parameter 4 on.
            	String inClause = ABSUtil.prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", pnListToUpdate.size());
            	
            	sqlStatement = "UPDATE PACKINGNOTECONTAINER SET INVOICEHEADER_ID = ?,"
        				+ "SYSTEMUSER_ID = ?,TIMESTAMP = ? "
        				+ "WHERE INVOICEHEADER_ID IS NULL AND " + inClause;
            	stmt = con.prepareStatement(sqlStatement);
            	
                stmt.setLong(1, invoiceHeaderID);
                stmt.setLong(2, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                int i = 4;
            	for (Iterator itVar = pnListToUpdate.iterator(); itVar.hasNext();)
                    stmt.setLong(i++, (Long)itVar.next());
            	
            	stmt.executeUpdate();
            	
            	pdPackingNote.updateInvoiceStatus(trans, pnListToUpdate);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * True when the invoice line is referenced by a note header or by any of its lines. Returns
     * false on error.
     */
    @Override
    public boolean existsDeliveryHistory(Transaction trans, long invoiceLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                "select cdn.clientdeliverynote_id " +
                "from   clientdeliverynote cdn left outer join clientdeliverynoteline cdnl " +
                "on  cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id " +
                " where (cdn.invoiceline_id = ? or cdnl.invoiceline_id = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            stmt.setLong(2, invoiceLineID);

            rs = stmt.executeQuery();
            if (rs.next())
                return true;
            else
                return false;

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns notes still open, meaning their closing date is NULL (the 01/01/0001 value in the
     * query only stands in for NULL), within the delivery date range, with their batch and batch
     * business unit code. A BU filter is applied only when invoiceBU is greater than 0. Returns
     * null on error.
     */
    @Override
    public ArrayList getNotesInfo(Transaction trans,long invoiceBU,long customerID,Date 
        startDate,Date toDate) throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
            "select CDN.BATCH_ID, " +
            		     "B.BATCHNUMBER, " +
                         "B.BUSINESSUNIT_ID, " +
                          "(SELECT  BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID), " +
                          "B.YEAR, " +
                          "B.WEEK, " +
                          "B.DAY_ID, " +
                          "CDN.CLIENTDELIVERYNOTE_ID, " +
                          "CDN.CLIENTDELIVERYNOTENUMBER, " +
                          "CDN.DELIVERYDATE, " +
                          "CDN.ORIGIN " +
            "from CLIENTDELIVERYNOTE CDN , BATCH B  " +
            "where CDN.customer_link_id = ? and " +
            						(invoiceBU > 0 ? "CDN.INVOICEBUSINESSUNIT_ID = ? and " : "") +
                                    "CDN.DELIVERYDATE >= ? and CDN.DELIVERYDATE <= ? and " +
                                    "nvl(CDN.CLOSINGDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') "+
                              		" AND B.BATCH_ID = CDN.BATCH_ID\n"+
                              		" ORDER BY B.BATCHNUMBER, B.BATCH_ID" ;

            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, customerID);
            if (invoiceBU > 0)
                stmt.setLong(index++, invoiceBU);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, toDate);

            ArrayList al = new ArrayList();

            rs = stmt.executeQuery();

            int idx = 1;
            while (rs.next()) {
            	// idx is reset for each row because the columns are read by a running position.
            	idx = 1;
                Batch batch = new Batch(rs.getLong(idx++));
                batch.setBatchNumber(rs.getLong(idx++));
                BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
                bu.setCode(rs.getString(idx++));
                batch.setBusinessUnit(bu);
                batch.setYear(rs.getInt(idx++));
                batch.setWeek(rs.getInt(idx++));
                batch.setDay(new Day(rs.getLong(idx++)));
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(idx++));
                cdn.setNoteNumber(rs.getLong(idx++));
                cdn.setDeliveryDate(rs.getDate(idx++));
                cdn.setOrigin(rs.getInt(idx++));
                cdn.setBatch(batch);
                
                al.add(cdn);
            }
            return al;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

	/**
	 * True only when no special charge and no line of any note in the batch is invoiced. Also
	 * returns false on error, so an error reads the same as "not allowed".
	 */
	@Override
	public boolean getChangeDelDateInBatch(Transaction trans, long batchID) throws ServerArchipelException {
		Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID " +
	    			  " from CLIENTDELIVERYNOTE CDN " + 
	    			  "  where CDN.Batch_Id = ? " + 
	    			  "  and (exists (select CDNSC.ClientDeliveriNote_Id from CLIENTDELIVERYNOTESPECCHARGE CDNSC where " +  
				      "  \tCDNSC.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id and CDNSC.InvoiceLine_Id is not null ) " +
	    			  "  \t\t or exists (select CDNL.ClientDeliveriNote_Id from CLIENTDELIVERYNOTELINE CDNL where " +
	    			  "\t\t\t\tCDNL.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id and CDNL.InvoiceLine_Id is not null ))";
        
	        stmt = con.prepareStatement(sqlStatement);
	        
	        stmt.setLong(1, batchID);
	        
	        rs = stmt.executeQuery();
	
	        if (rs.next())
                return false;
            else
                return true;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally {
        	DbUtils.close(rs, stmt);
        }
	}

}
