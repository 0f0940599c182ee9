package obvatia.dal.pwb;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {

    private IPDDistributionPoint pdDistributionPoint;    

    /** {@inheritDoc}
     */
    @Override
    public ArrayList getCollectionForClient(Transaction trans,
                                            long clientID,
                                            java.sql.Date fromDate,
                                            boolean onlyNotInvoiced) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // Checked once per call. Both the select list and the row reading depend on the same flag,
        // so they cannot disagree within one call.
        boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
        try {
            // The column order here defines the index order used when reading each row. Add or
            // move columns in both places together.
            String sqlStatement =
                    new StringBuilder()
                            .append("select cdn.clientdeliverynote_id, cdn.clientdeliverynotenumber, cdn.batch_id, b.year, b.week, b.batchnumber, cdn.creationdate, cdn.closingdate, ")
                            .append("cdn.deliverydate, cdn.roomnumber, cdn.route_id, r.routenumber, cdn.stopnumber, cdn.origin, ")
                            .append("cdn.grossweight, cdn.tareweight, cdn.startinscan, cdn.startoutscan, cdn.sequencenumber, cdn.systemuser_id, cdn.timestamp ")
                            .append(hasRESIDENTDELNOTE ? " ," +
                                    "cdn.packingnote_id " +
                                    " ," +
                                    "(select pn.notenumber from packingnote pn where pn.packingnote_id = cdn.packingnote_id) packingnotenumber " : "")
                            .append(", cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber ")
                            .append("from clientdeliverynote cdn left outer join route r on cdn.route_id = r.route_id " +
                                    "left outer join clientdeliverynote cdn1 on cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id, ")
                            .append("batch b, customer c ")
                            .append("where cdn.batch_id = b.batch_id and ")
                            .append("cdn.customer_link_id = c.customer_id and ")
                            .append("cdn.client_link_id = ? and ")
                            .append("cdn.deliverydate >= ? ").toString();

            // A note counts as not invoiced in either of two cases. In the first, the note itself
            // has no invoice line, has a weighing category and a positive net weight (for example
            // gross 12.5 minus tare 2.5 gives 10), and its customer bills that category with an
            // invoice method above 1. In the second, at least one of its lines has no invoice
            // line. nvl treats a null as 0 in each test.
            if (onlyNotInvoiced) {
            
                sqlStatement = new StringBuilder().append(sqlStatement).append(" and ")
                    .append("((nvl(cdn.invoiceline_id, 0) = 0 and ")
                    .append("cdn.weighingcategory_link_id is not NULL and ")
                    .append("nvl(cdn.grossweight, 0) - nvl(cdn.tareweight, 0) > 0 and ")
                    .append(" exists ")
                    .append("(select wcpc.weighingcategpercustomer_id ")
                    .append("from Weighingcategpercustomer wcpc ")
                    .append("where wcpc.weighingcategory_id = cdn.weighingcategory_link_id ")
                    .append("and wcpc.customer_id = c.customer_id\n")
                    .append("and nvl(wcpc.invoicemethod, 0) > 1)\n")
                    .append(" ) ")
                    .append("or ")
                    .append("exists (select cdnl.clientdeliverynoteline_id ")
                    .append("from clientdeliverynoteline cdnl ")
                    .append("where cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id and ")
                    .append("nvl(cdnl.invoiceline_id, 0) = 0)) ").toString();
                 }
 
            stmt = con.prepareStatement(sqlStatement);
            // Parameter positions follow the two placeholders in the base statement. The
            // not-invoiced filter adds no parameters.
            stmt.setLong(1, clientID);
            stmt.setDate(2, fromDate);
            
            rs = stmt.executeQuery();
            // Any failure while building the list is passed to the handler, and null is returned
            // instead of a partial list.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(index++));
                cdn.setNoteNumber(rs.getLong(index++));
                cdn.setBatch(new Batch(rs.getLong(index++)));
                cdn.getBatch().setYear(rs.getInt(index++));
                cdn.getBatch().setWeek(rs.getInt(index++));
                cdn.getBatch().setBatchNumber(rs.getLong(index++));
                cdn.setCreationDate(rs.getTimestamp(index++));
                cdn.setClosingDate(rs.getTimestamp(index++));
                cdn.setDeliveryDate(rs.getDate(index++));
                cdn.setRoomNumber(rs.getString(index++));
                long id = rs.getLong(index++);
                // A null route id still has its route number column after it, so the index is
                // advanced to keep every later column read in step with the select list.
                if (rs.wasNull()) {
                    cdn.setRoute(null);
                    index++;
                } else {
                    cdn.setRoute(new Route(id));
                    cdn.getRoute().setRouteNumber(rs.getInt(index++));
                }
                // A null stop number is kept as null rather than 0, so callers can tell a missing
                // stop apart from stop 0.
                int i = rs.getInt(index++);
                if (rs.wasNull()) {
                    cdn.setStopNumber(null);
                } else {
                    cdn.setStopNumber(i);
                }
                cdn.setOrigin(rs.getInt(index++));
                cdn.setGrossWeight(rs.getDouble(index++));
                cdn.setTareWeight(rs.getDouble(index++));
                cdn.setStartInscan(rs.getTimestamp(index++));
                cdn.setStartOutscan(rs.getTimestamp(index++));
                cdn.setSequenceNumber(rs.getInt(index++));
                cdn.setSystemUserID(rs.getLong(index++));
                cdn.setTimestamp(rs.getTimestamp(index++));
                // This block must mirror the conditional select: the two packing note columns
                // exist only when the RESIDENTDELNOTE module is present. Reading them without the
                // module would shift every later column by two.
                if (hasRESIDENTDELNOTE) {
                    long idPN = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        cdn.setPackingNote(new PackingNote(idPN));
                        //get the packing note number of this client delivery note
                        cdn.getPackingNote().setNoteNumber(rs.getLong(index++));
                    } else {
                        cdn.setPackingNote(null);
                        // skip the packing note number column
                        index++;
                    }
                }
                // The correction note comes from a self left join, so both its id and its number
                // are null for notes that have no correction.
                long correctionClientDelNoteID = rs.getLong(index++);
                if (rs.wasNull()) {
                    cdn.setCorrectionClientDelNote(null);
                } else {
                    ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote(correctionClientDelNoteID);
                    // The correction note number is read at the current index without advancing.
                    // The shared increment below moves past it whether or not the id was null.
                    correctionClientDelNote.setNoteNumber(rs.getLong(index));
                    cdn.setCorrectionClientDelNote(correctionClientDelNote);
                }

                // Skips the correction note number column in both branches. Any column added to
                // the select after it must be read from here on.
                index ++;
                // Runs one more lookup on the same transaction for each row, so the cost grows
                // with the number of notes returned.
                cdn.setInvoiceNumbers( getInvoiceNumber(trans, cdn.getID()));
                
                al.add(cdn);
            }
        } catch (Exception e) {
            // Callers get null on any error, including SQL errors, so a null result does not mean
            // an empty result.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // The statement and result set are closed on every path. The connection belongs to the
            // transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Select list meant to be combined with getSQLSelectAllTables and getSQLSelectAllWhere. The
     * aliases cdn, b, cu, cl, cy, pbu, ibu, pn, c, cust and cdn1 are all defined there.
     */
    public static String getSQLSelectAllColumns() {
        return " cdn.CLIENTDELIVERYNOTE_ID, cdn.PROCESSBUSINESSUNIT_ID, cdn.INVOICEBUSINESSUNIT_ID, \n" +
               " cdn.CLIENTDELIVERYNOTENUMBER, cdn.BATCH_ID, cdn.SEQUENCENUMBER, cdn.CUSTOMER_LINK_ID, \n" +
               " cdn.CLIENT_LINK_ID, cdn.NAME, cdn.STREET, cdn.ZIPCODE, cdn.CITY, cdn.STATE, cdn.ROOMNUMBER, \n" +
               " cdn.ROUTE_ID, cdn.STOPNUMBER, cdn.ORIGIN, cdn.WEIGHINGCATEGORY_LINK_ID, cdn.TAREWEIGHT, \n" +
               " cdn.GROSSWEIGHT, cdn.WEIGHTDECIMALS, cdn.WEIGHINGSEQUENCENUMBER, cdn.WEIGHINGTIMESTAMP, \n" +
               " cdn.STARTINSCAN, cdn.STARTOUTSCAN, cdn.DELIVERYDATE, cdn.CREATIONDATE, cdn.CREATIONUSER_ID, \n" +
               " cdn.CLOSINGDATE, cdn.CLOSINGUSER_ID, cdn.BOXNUMBER, cdn.SYSTEMUSER_ID, cdn.TIMESTAMP , cdn" +
               ".remark \n" +
               ", cdn.INVOICELINE_ID, cdn.INVOICEWEIGHT, cdn.WEIGHTPRICE, cdn.additionaltonote_id, cdn.CORRECTIONCLIENTDELNOTE_ID \n" +
               " , cdn.STATUS, cdn.emptied, cdn.presortnumber, cdn.internalprocessingbu_id, cdn.packingnote_id \n" +
            " , cdn.MOVEDFROMCLIENT_LINK_ID, cdn.MOVEDDATE, cdn.STOP_ID, cdn.ROUTECONTROL_ID, cdn.ORIGINALDELIVERYDATE, c.clientnumber movedfromclient_number, c.name movedfromclient_name " +
               " , b.businessunit_id, b.year, b.week, b.batchnumber, b.batchcode, b.origin \n" +
               " , cu.customernumber, cu.name cust_name \n" +
               " , cl.clientnumber, cl.name client_name, cl.clienttype \n" +
               " , cust.customer_id, cust.customernumber, cust.name \n" +
               " , b.batchcolor_id \n" +
               " , cy.currency_id, cy.code, cy.description, cy.decimals, cy.invoiceamountdecimals, cu.taxable, cl.searchname \n" +
               " , pbu.code, pbu.description, ibu.code, ibu.description, pn.notenumber, pn.status_id, cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber \n";
    }

    /**
     * Outer joins keep notes that have no internal business unit, packing note, moved-from client
     * or correction note. The remaining tables are inner joined through getSQLSelectAllWhere.
     */
    public static String getSQLSelectAllTables() {
        return " CLIENTDELIVERYNOTE cdn \n" +
               "     LEFT OUTER JOIN businessunit ibu ON ibu.businessunit_id = cdn.internalprocessingbu_id \n" +
               "     LEFT OUTER JOIN packingnote pn ON pn.packingnote_id = cdn.packingnote_id \n" +
               "     LEFT OUTER JOIN client_link c ON c.client_link_id = cdn.movedfromclient_link_id \n" +
            "     LEFT OUTER JOIN clientdeliverynote cdn1 ON cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id \n" +
               " , batch b left outer join customer cust on b.customer_link_id = cust.customer_id, \n" +
               " customer cu, currency cy, client cl, businessunit pbu \n";
    }

    /**
     * These conditions turn the comma-joined tables into inner joins. Leaving one out would
     * produce a cross product.
     */
    public static String getSQLSelectAllWhere() {
        return " cdn.batch_id = b.batch_id \n" +
               "      and cdn.customer_link_id = cu.customer_id \n" +
               "      and cu.currency_id = cy.currency_id \n" +
               "      and cdn.client_link_id = cl.client_id \n" +
               "      and pbu.businessunit_id = cdn.processbusinessunit_id \n";
    }

    private static String getSQLSelectOneRecord() {
        return "select CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, " +
               "INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, " +
               "BATCH_ID, SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, " +
               "NAME, STREET, ZIPCODE, CITY, STATE, ROOMNUMBER, " +
               "ROUTE_ID, STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, " +
               "TAREWEIGHT, GROSSWEIGHT, WEIGHTDECIMALS, WEIGHINGSEQUENCENUMBER, " +
               "WEIGHINGTIMESTAMP, STARTINSCAN, STARTOUTSCAN, DELIVERYDATE, " +
               "CREATIONDATE, CREATIONUSER_ID, CLOSINGDATE, CLOSINGUSER_ID, " +
               "BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP, remark, " +
               " INVOICELINE_ID, INVOICEWEIGHT, WEIGHTPRICE, ADDITIONALTONOTE_ID, " +
               "CORRECTIONCLIENTDELNOTE_ID, STATUS, EMPTIED, " +
               " PRESORTNUMBER, INTERNALPROCESSINGBU_ID, PACKINGNOTE_ID, MOVEDFROMCLIENT_LINK_ID, " +
            "MOVEDDATE, STOP_ID, ROUTECONTROL_ID, ORIGINALDELIVERYDATE from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?";
    }

    /**
     * The 49 placeholders must match the 49 listed columns one for one and in order.
     */
    private static String getSQLInsert() {
        return "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, " +
               "PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, " +
               "CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, " +
               "CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, STREET, " +
               "ZIPCODE, CITY, STATE, ROOMNUMBER, ROUTE_ID, " +
               "STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, " +
               "TAREWEIGHT, GROSSWEIGHT, WEIGHTDECIMALS, " +
               "WEIGHINGSEQUENCENUMBER, WEIGHINGTIMESTAMP, STARTINSCAN, " +
               "STARTOUTSCAN, DELIVERYDATE, CREATIONDATE, CREATIONUSER_ID, " +
               "CLOSINGDATE, CLOSINGUSER_ID, BOXNUMBER, SYSTEMUSER_ID, " +
               "TIMESTAMP, REMARK , INVOICELINE_ID, INVOICEWEIGHT, " +
               "WEIGHTPRICE, ADDITIONALTONOTE_ID, CORRECTIONCLIENTDELNOTE_ID, " +
               "STATUS, EMPTIED, PRESORTNUMBER, INTERNALPROCESSINGBU_ID" +
               ", PACKINGNOTE_ID, MOVEDFROMCLIENT_LINK_ID, MOVEDDATE, STOP_ID, " +
            "ROUTECONTROL_ID, ORIGINALDELIVERYDATE" +
            ") values ( " + getParams(49) + " )";
    }

    /**
     * The id placeholder comes last, after the 48 set columns, so it is bound at position 49.
     */
    private static String getSQLUpdate() {
        return "update CLIENTDELIVERYNOTE set PROCESSBUSINESSUNIT_ID = ?, " +
               "INVOICEBUSINESSUNIT_ID = ?, CLIENTDELIVERYNOTENUMBER = ?, " +
               "BATCH_ID = ?, SEQUENCENUMBER = ?, CUSTOMER_LINK_ID = ?, " +
               "CLIENT_LINK_ID = ?, NAME = ?, STREET = ?, ZIPCODE = ?, " +
               "CITY = ?, STATE = ?, ROOMNUMBER = ?, ROUTE_ID = ?, " +
               "STOPNUMBER = ?, ORIGIN = ?, WEIGHINGCATEGORY_LINK_ID = ?, " +
               "TAREWEIGHT = ?, GROSSWEIGHT = ?, WEIGHTDECIMALS = ?, " +
               "WEIGHINGSEQUENCENUMBER = ?, WEIGHINGTIMESTAMP = ?, " +
               "STARTINSCAN = ?, STARTOUTSCAN = ?, DELIVERYDATE = ?, " +
               "CREATIONDATE = ?, CREATIONUSER_ID = ?, CLOSINGDATE = ?, " +
               "CLOSINGUSER_ID = ?, BOXNUMBER = ?, SYSTEMUSER_ID = ?, " +
               "TIMESTAMP = ?, REMARK = ?,   INVOICELINE_ID = ?, " +
            "INVOICEWEIGHT = ?, " +
            "WEIGHTPRICE = ?, ADDITIONALTONOTE_ID = ?, " +
               "CORRECTIONCLIENTDELNOTE_ID = ?, STATUS = ?, EMPTIED = ?, " +
               " PRESORTNUMBER = ?, INTERNALPROCESSINGBU_ID = ?, PACKINGNOTE_ID = ?, MOVEDFROMCLIENT_LINK_ID = ?, " +
            "MOVEDDATE = ?, STOP_ID = ?, ROUTECONTROL_ID = ?, ORIGINALDELIVERYDATE = ? " +
            "where CLIENTDELIVERYNOTE_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? ";
    }

    /**
     * Locks the row while reading the user and timestamp. Oracle uses "for update", and other
     * servers use the holdlock and rowlock table hints. Either lock holds until the transaction
     * ends.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? for update ";
        } else {
            return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE with (holdlock,rowlock) where CLIENTDELIVERYNOTE_ID = ? ";
        }
    }

   /**
    * Maps a property name to a column expression that is valid only within the getSQLSelectAll
    * queries, because of the cdn, CU, CL and B aliases. An unknown name throws instead of
    * returning null. A null property throws a NullPointerException.
    */
   public String getDBColumnByProperty(String property) {
      if (property.equals("batch")) {
         return "cdn.BATCH_ID";
      }
      else if (property.equals("boxNumber")) {
         return "cdn.BOXNUMBER";
      }
      else if (property.equals("city")) {
         return "cdn.CITY";
      }
      else if (property.equals("client")) {
         return "cdn.CLIENT_LINK_ID";
      }
      else if (property.equals("closingDate")) {
         return "cdn.CLOSINGDATE";
      }
      else if (property.equals("closingDateTrunc")) {
         // trunc drops the time part, so the date compares as a whole day.
         return "trunc(cdn.CLOSINGDATE)";
      }
      else if (property.equals("closingUserID")) {
         return "cdn.CLOSINGUSER_ID";
      }
      else if (property.equals("creationDate")) {
         return "cdn.CREATIONDATE";
      }
      else if (property.equals("creationDateTrunc")) {
         return "trunc(cdn.CREATIONDATE)";
      }
      else if (property.equals("creationUserID")) {
         return "cdn.CREATIONUSER_ID";
      }
      else if (property.equals("customerID")) {
         return "cdn.CUSTOMER_LINK_ID";
      }
      else if (property.equals("deliveryDate")) {
         return "cdn.DELIVERYDATE";
      }
      else if (property.equals("grossWeight")) {
         return "cdn.GROSSWEIGHT";
      }
      else if (property.equals("invoiceBU")) {
         return "cdn.INVOICEBUSINESSUNIT_ID";
      }
      else if (property.equals("name")) {
         return "cdn.NAME";
      }
      else if (property.equals("noteNumber")) {
         return "cdn.CLIENTDELIVERYNOTENUMBER";
      }
      else if (property.equals("origin")) {
         return "cdn.ORIGIN";
      }
      else if (property.equals("processBU")) {
         return "cdn.PROCESSBUSINESSUNIT_ID";
      }
      else if (property.equals("roomNumber")) {
         return "cdn.ROOMNUMBER";
      }
      else if (property.equals("route")) {
         return "cdn.ROUTE_ID";
      }
        else if (property.equals("route_id")) {
            return "cdn.ROUTE_ID";
        }
      else if (property.equals("sequenceNumber")) {
         return "cdn.SEQUENCENUMBER";
      }
      else if (property.equals("startInscan")) {
         return "cdn.STARTINSCAN";
      }
      else if (property.equals("startOutscan")) {
         return "cdn.STARTOUTSCAN";
      }
      else if (property.equals("state")) {
         return "cdn.STATE";
      }
      else if (property.equals("stopNumber")) {
         return "cdn.STOPNUMBER";
      }
      else if (property.equals("street")) {
         return "cdn.STREET";
      }
      else if (property.equals("tareWeight")) {
         return "cdn.TAREWEIGHT";
      }
      else if (property.equals("weighingCategory")) {
         return "cdn.WEIGHINGCATEGORY_LINK_ID";
      }
      else if (property.equals("weightDecimals")) {
         return "cdn.WEIGHTDECIMALS";
      }
      else if (property.equals("weightSequenceNumber")) {
         return "cdn.WEIGHINGSEQUENCENUMBER";
      }
      else if (property.equals("zipCode")) {
         return "cdn.ZIPCODE";
      }
        else if (property.equals("customerNr")) {
            return "CU.CUSTOMERNUMBER";
        } else if (property.equals("customerName")) {
            return "CU.NAME";
        } else if (property.equals("customer_id")) {
            return "CU.CUSTOMER_ID";
        } else if (property.equals("client_id")) {
            return "CL.CLIENT_ID";
        } else if (property.equals("clientNr")) {
            return "CL.CLIENTNUMBER";
        } else if (property.equals("clientName")) {
            return "CL.NAME";
        } else if (property.equals("batchNr")) {
            return "B.BATCHNUMBER";
        } else if (property.equals("batchYear")) {
            return "B.YEAR";
        } else if (property.equals("batchWeek")) {
            return "B.WEEK";
        } else if (property.equals("presortNumber")) {
            return "cdn.PRESORTNUMBER";
        } else if (property.equals("packingNote")) {
            return "cdn.PACKINGNOTE_ID";
      }
      else {
         throw new IllegalArgumentException("Wrong property : " + property);
      }
   }

    /**
     * {@inheritDoc}
     */
    @Override
    public DistributionPoint getDistributionPoint(Transaction trans, long clientDeliveryNoteID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The two outer joins keep the note row even when its client is neither a resident nor
            // a private person. In that case both ids are null.
            String sqlStatement =
                    "select c.distributionpoint_id," +
                    "d.distributionpoint_id " +
                    "from " +
                    "clientdeliverynote a left outer join (clientresident b " +
                    "left outer join departmentroom d on b.departmentroom_id = d.departmentroom_id) " +
                    "on a.client_link_id = b.client_id " +
                    "left outer join clientprivateperson c " +
                    "on a.client_link_id = c.client_id " +
                    "where a.clientdeliverynote_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientDeliveryNoteID);
            rs = stmt.executeQuery();
            // No row means the note id does not exist. This is different from a note that has no
            // distribution point.
            if (!rs.next()) {
                return null;
            }
            // the department room's distribution point takes precedence over the private person's
            DistributionPoint dp = null;
            long id1 = rs.getLong(1);
            if (!rs.wasNull()) {
                dp = new DistributionPoint(id1);
            }
            // Read second so that it overwrites the private person's id when both are present.
            long id2 = rs.getLong(2);
            if (!rs.wasNull()) {
                dp = new DistributionPoint(id2);
            }
            // Called even when dp is null, which happens when neither join matched.
            pdDistributionPoint.loadInfo(trans, dp);

            return dp;
        } catch (Exception e) {
            // On any error the handler runs and null is returned, which looks the same as "not
            // found".
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
