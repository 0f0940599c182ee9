package obvatia.dal.pwb;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.BenchmarkCategory;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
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
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient
    extends PersistenceDelegate <Client> implements IPDClient
{
    private IPDDistributionPoint pdDistributionPoint;
    private IPDDepartmentRoom pdDepartmentRoom;
    private IPDClientCategory pdClientCategory;

    @Override
    public ArrayList getClientsToInvoice(final Transaction trans,
                                         final long customerID,
                                         final long minClientNo,
                                         final long maxClientNo,
                                         final boolean cappedClientInvoice)
        throws ServerArchipelException
    {

        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        ArrayList al              = null;

        try
        {
            // Only clients whose invoice category has type 0 are returned. The outer joins keep
            // clients that have neither a resident nor a private person row, and getClientFromRS
            // works out the concrete subtype from the three CLIENT_ID columns.
            String sqlStatement = "select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, " +
                                  "C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE, " +
                                  "C.NAME, C.SEARCHNAME, C.FIRSTNAME, " +
                                  "C.GENDER, C.EMAIL, C.PHONENUMBER, " +
                                  "C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, " +
                                  "C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, " +
                                  "C.CLIENTTYPE, C.presortnumber, C.SHORTCOUNTCODE, " +
                                  "C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, " +
                                  "C.ONETIMECHARGED, C.budgetclient, C.ADMINNUMBER, " +
                                  "CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE, " +
                                  "CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, " +
                                  "CR.SYSTEMUSER_ID, CR.TIMESTAMP, " +
                                  " CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS, " +
                                  "CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, " +
                                  "CPP.SYSTEMUSER_ID, CPP.TIMESTAMP " +
                                  "from CLIENT C " +
                                  "left outer join CLIENTRESIDENT CR on C.CLIENT_ID = CR.CLIENT_ID " +
                                  "left outer join CLIENTPRIVATEPERSON CPP on C.CLIENT_ID = CPP.CLIENT_ID, " +
                                  "CLIENTBILLINGINFO CBI, " +
                                  "CLIENTINVOICECATEGORY CIG " +
                                  "where C.CUSTOMER_ID = ? " +
                                  "AND CBI.CLIENT_ID = C.CLIENT_ID " +
                                  "AND CBI.CLIENTINVOICECATEGORY_ID = CIG.CLIENTINVOICECATEGORY_ID " +
                                  "AND CIG.CLIENTINVOICETYPE = 0 ";
            // The client number range applies only when both bounds are non-negative. Passing -1
            // for either one selects every matching client of the customer. Both bounds are
            // inclusive.
            if (minClientNo > -1 && maxClientNo > -1)
            {
                sqlStatement += " AND C.CLIENTNUMBER >= ? and C.CLIENTNUMBER <= ? ";
            }
            sqlStatement += " ORDER BY C.CLIENTNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            // The binding must repeat the condition at line 75 so the placeholder count matches
            // the SQL text.
            if (minClientNo > -1 && maxClientNo > -1)
            {
                stmt.setLong(index++, minClientNo);
                stmt.setLong(index++, maxClientNo);
            }
            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint. It may be 0, and the list grows as needed.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next())
            {
                Client client = getClientFromRS(rs);
                // Residents get their department room and distribution point loaded, since
                // invoicing needs them. Private persons are added unchanged.
                if (client instanceof ClientResident)
                {
                    pdDepartmentRoom.loadInfo(trans, ((ClientResident)client).getDepartmentRoom());
                    pdDistributionPoint.loadInfo(trans, ((ClientResident)client).getDepartmentRoom().getDistributionPoint());
                    //capped clients invoice
                    if(cappedClientInvoice && ((ClientResident)client).getClientCategory() != null )
                    {
                      //load the ClientCategory
                      pdClientCategory.load(trans, ((ClientResident)client).getClientCategory());
                      //load the used for options for this client
                      ((ClientResident)client).usedForOptionSelected = pdClientCategory.getAllUsedForOptionSelectedPerClientCategory(trans, customerID, ((ClientResident)client).getClientCategory().getID(),false);
                    }
                }
                al.add(client);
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
        // Returns null if an exception is handled before the list is created.
        return al;
    }

    @Override
    public Client getClientByNumber(final Transaction trans,
                                    final long customerID,
                                    final long clientNumber)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        Client cl               = null;

        try
        {
            String sqlStatement = " select c.client_id from client c " +
                                  "where c.customer_id = ? " +
                                  "and c.clientnumber = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, clientNumber);

            //executing the query
            rs = stmt.executeQuery();

            // Customer and client number are expected to identify at most one client, so only the
            // first row is used. The full client is then loaded by id.
            if (rs.next())
            {
                long id = rs.getLong(1);
                cl = getClientByID(trans, id);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return cl;
    }

    @Override
    public void updateForHL7DepartmentRoom(final Transaction trans,
                                           final long clientID,
                                           final long departmentRoomID)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        Timestamp timestamp       = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "update CLIENTRESIDENT set " +
                           "DEPARTMENTROOM_ID = ?, " +
                           "    SYSTEMUSER_ID = ?, " +
                           "     TIMESTAMP = ? " +
                           "where CLIENT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, departmentRoomID);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, clientID);

            stmt.executeUpdate();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateForHL7DistributionPoint(final Transaction trans,
                                              final long clientID,
                                              final long distribPointID,
                                              final long deliveryPointID)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        Timestamp timestamp       = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "update CLIENTPRIVATEPERSON set " +
                           "DISTRIBUTIONPOINT_ID = ?, " +
                           "DELIVERYPOINT_ID = ?, " +
                           "    SYSTEMUSER_ID = ?, " +
                           "     TIMESTAMP = ? " +
                           "where CLIENT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distribPointID);
            // An id of 0 or less means no delivery point, so the column is written as SQL NULL
            // instead of the id.
            if (deliveryPointID > 0)
            {
                stmt.setLong(2, deliveryPointID);
            }
            else
            {
                stmt.setNull(2, Types.NUMERIC);
            }
            stmt.setLong(3, trans.getSysUserID());
            stmt.setTimestamp(4, timestamp);
            stmt.setLong(5, clientID);

            stmt.executeUpdate();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateForHL7ClientEndDate(final Transaction trans,
                                          final long clientID,
                                          final Date endDate,
                                          final Date deceasedDate)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        Timestamp timestamp       = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "update CLIENT set " +
                           "DATEINACTIVE = ?, " +
                           "    SYSTEMUSER_ID = ?, " +
                           "     TIMESTAMP = ? " +
                           "where CLIENT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, endDate);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, clientID);

            stmt.executeUpdate();

            // DATEINACTIVE is always written, even when endDate is null, which clears it. The
            // resident's DECEASEDDATE is written only when a date is given, and it shares the
            // timestamp of the client update.
            if (deceasedDate != null)
            {
                // The first statement is closed before the variable is reused. Otherwise only the
                // second statement would be closed in the finally block.
                DbUtils.close(stmt);
                sqlStatement = "update CLIENTRESIDENT set " +
                               "DECEASEDDATE = ?, " +
                               "    SYSTEMUSER_ID = ?, " +
                               "     TIMESTAMP = ? " +
                               "where CLIENT_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);

                stmt.setDate(1, deceasedDate);
                stmt.setLong(2, trans.getSysUserID());
                stmt.setTimestamp(3, timestamp);
                stmt.setLong(4, clientID);

                stmt.executeUpdate();
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateForHL7EndDateAndRemark(final Transaction trans,
                                             final long clientID,
                                             final Date endDate,
                                             final String remark)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        Timestamp timestamp       = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "update CLIENT set DATEINACTIVE = ?, REMARK = ?, " +
                           "    SYSTEMUSER_ID = ?, " +
                           "    TIMESTAMP = ? " +
                           "where CLIENT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, endDate);
            stmt.setString(2, remark);
            stmt.setLong(3, trans.getSysUserID());
            stmt.setTimestamp(4, timestamp);
            stmt.setLong(5, clientID);

            stmt.executeUpdate();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public String getClientSortingInfo(final Transaction trans,
                                       final int sortingType,
                                       final long clientID,
                                       final boolean isPrivatePerson)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        String ret                = null;

        try
        {
            String sqlStatement = "";
            // Supported sorting types are 1, 2, 4, 5 and 7. Any other value returns null without
            // querying.
            switch (sortingType)
            {
                case 1:
                case 2:
                case 7:
                    sqlStatement =
                        "select dr.roomnumber, d.departmentnumber \n" +
                        " from clientresident cr, departmentroom dr, department d \n" +
                        " where cr.client_id = ? and \n" +
                        "      cr.departmentroom_id = dr.departmentroom_id \n" +
                        "       and dr.department_id = d.department_id ";
                    break;
                case 4:
                    // For type 4, a private person's delivery point is read directly. A resident's
                    // delivery point is reached through room and distribution point.
                    if (isPrivatePerson)
                    {
                        sqlStatement =
                            "select dp.code \n" +
                            " from clientprivateperson cp, deliverypoint dp \n" +
                            " where cp.client_id = ? and \n" +
                            "       cp.deliverypoint_id = dp.deliverypoint_id ";
                    }
                    else
                    {
                        sqlStatement =
                            "select dp.code \n" +
                            " from clientresident cr, departmentroom dr, distributionpoint dip, deliverypoint dp \n" +
                            " where cr.client_id = ? and \n" +
                            "       cr.departmentroom_id = dr.departmentroom_id \n" +
                            "       and dr.distributionpoint_id = dip.distributionpoint_id \n" +
                            "       and dip.deliverypoint_id = dp.deliverypoint_id ";
                    }
                    break;
                case 5:
                    sqlStatement =
                        "select st.code \n" +
                        " from client c, customer cust, serviceteam st \n" +
                        " where c.client_id = ? \n" +
                        "       and c.customer_id = cust.customer_id \n" +
                        "       and cust.serviceteam_id = st.serviceteam_id ";
                    break;
                default:
                    return null;
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);

            String str1 = null;
            String str2 = null;
            long nr     = 0;

            //executing the query
            rs = stmt.executeQuery();
            if (rs.next())
            {
                // Types 1 and 7 return the department number, and type 2 returns the room number,
                // both from the same query. Types 4 and 5 return a code. The case lists here must
                // stay in line with the query selection above.
                switch (sortingType)
                {
                    case 1:
                    case 7:
                        // The department number is read as a long, so a NULL department number
                        // yields "0".
                        ret = "" + rs.getLong(2);
                        break;
                    case 2:
                    case 4:
                    case 5:
                        ret = rs.getString(1);
                        break;
                    default:
                        ret = null;
                        break;
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }

    @Override
    public DeliveryPoint getClientDeliveryPoint(final Transaction trans,
                                                final long clientID)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        DeliveryPoint dp          = null;
        try
        {
            // The first half of the UNION matches private persons, and the second matches
            // residents through room and distribution point. UNION removes duplicate rows, and
            // only the first row is used.
            String sqlStatement =
                "select dp.deliverypoint_id, dp.code, dp.description \n" +
                "from client c, clientprivateperson cp, deliverypoint dp \n" +
                "where c.client_id = ? and " +
                "      c.client_id = cp.client_id \n" +
                "      and cp.deliverypoint_id = dp.deliverypoint_id \n" +
                "union \n" +
                "select dp.deliverypoint_id, dp.code, dp.description \n" +
                "from client c, clientresident cr, departmentroom dr, distributionpoint dip, deliverypoint dp \n" +
                "where c.client_id = ? and " +
                "      c.client_id = cr.client_id \n" +
                "      and cr.departmentroom_id = dr.departmentroom_id \n" +
                "      and dr.distributionpoint_id = dip.distributionpoint_id \n" +
                "      and dip.deliverypoint_id = dp.deliverypoint_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            // The same client id is bound twice, once for each half of the union.
            stmt.setLong(2, clientID);

            rs = stmt.executeQuery();
            if (rs.next())
            {
                dp = new DeliveryPoint(rs.getLong(1));
                dp.setCode(rs.getString(2));
                dp.setDescription(rs.getString(3));
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return dp;
    }

    @Override
    public ArrayList getClientsByID(final Transaction trans,
                                    final ArrayList clientsID)
        throws ServerArchipelException
    {
        ArrayList al = new ArrayList();
        try
        {
            // The list elements must be Long. Any other type throws ClassCastException, which is
            // then handled below.
            Iterator itClient = clientsID.iterator();
            while (itClient.hasNext())
            {
                long id = ((Long)itClient.next()).longValue();
                Client client = getClientByID(trans, id);
                if (client instanceof ClientResident)
                {
                    pdDepartmentRoom.loadInfo(trans, ((ClientResident)client).getDepartmentRoom());
                    pdDistributionPoint.loadInfo(trans, ((ClientResident)client).getDepartmentRoom().getDistributionPoint());
                }
                al.add(client);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        // Clients loaded before a failure stay in the returned list.
        return al;
    }

    @Override
    public CostCenter getDefaultCostCenter(final Transaction trans,
                                           final long customerID,
                                           final long clientID)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        CostCenter cc          = null;

        try
        {
            int custClients = 0;
            String sqlStatement =
                " select crs.customerclients, c.customer_id \n" +
                "  from customer c, customerresidentialsettings crs\n" +
                "   where c.customer_id=crs.customer_id\n" +
                "     and c.customer_id = ? \n " ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            //executing the query
            rs = stmt.executeQuery();
            if (rs.next())
                custClients = rs.getInt(1);

            // The first statement and result set are closed here so the variables can be reused
            // for the cost center query. The finally block only closes whatever they hold last.
            DbUtils.close(stmt);
            DbUtils.close(rs);

            // CUSTOMERCLIENTS picks the lookup path. 0 resolves the cost center through department
            // room and distribution point, and 1 resolves it through the private person's
            // distribution point. A customer with no settings row also stays at 0 and takes the
            // resident path.
            if(custClients == 0)
               {
              // UNION ALL over the resident row and the client link row. Only the first row read
              // below is used, so when both match, the database's row order decides which cost
              // center is returned.
              sqlStatement =
                "SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, cc.INVOICEADDRESS_ID, " +
                "cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, " +
                "cc.budgetRelevant,  cc.EXPORTEDI, " +
                "cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER " +
                "from clientresident cr, departmentroom dr, distributionpoint dip, costcenter cc " +
                "where cr.client_id = ? " +
                "and cr.departmentroom_id = dr.departmentroom_id " +
                "and dr.distributionpoint_id = dip.distributionpoint_id " +
                "and dip.costcenter_id = cc.costcenter_id " +
                   "           union all " +
                   "          SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, cc.INVOICEADDRESS_ID, " +
                   "cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, " +
                   "cc.budgetRelevant,  cc.EXPORTEDI, " +
                   "cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER " +
                   "from client_link cr, departmentroom dr, distributionpoint dip, costcenter cc " +
                   "where cr.client_link_id = ? " +
                   "and cr.departmentroom_id = dr.departmentroom_id " +
                   "and dr.distributionpoint_id = dip.distributionpoint_id " +
                   "and dip.costcenter_id = cc.costcenter_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
                 stmt.setLong(2, clientID);
                 //executing the query
            rs = stmt.executeQuery();
            }
            else if(custClients == 1)
               {
              // The second branch joins the link row through its delivery point to find the
              // distribution point. A private person row, when present, is one candidate among
              // possibly several, and only the first row returned is used.
              sqlStatement =
                   "SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, cc.INVOICEADDRESS_ID, " +
                   "cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, " +
                   "cc.budgetRelevant,  cc.EXPORTEDI, " +
                   "cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER " +
                   "from clientprivateperson cpp, distributionpoint dip, costcenter cc " +
                   "where cpp.client_id = ? " +
                   "and cpp.distributionpoint_id = dip.distributionpoint_id " +
                   "and dip.costcenter_id = cc.costcenter_id " +
                   "union all " +
                   "SELECT cc.COSTCENTER_ID,  cc.CODE, cc.DESCRIPTION,  cc.INVOICEADDRESS_ID, cc.CONTACTPERSON_ID,  cc.BENCHMARKCATEGORY_ID,  cc.budgetRelevant,  cc.EXPORTEDI,  cc.REQUISITIONNUMBER,\n" +
                   "       cc.ACCOUNTINGSTRING, cc.EANNUMBER\n" +
                   "  from client_link       cpp,  distributionpoint dip,  costcenter        cc,   deliverypoint     dp\n" +
                   " where cpp.client_link_id = ?\n" +
                   "   and cpp.deliverypoint_link_id = dp.deliverypoint_id\n" +
                   "   and dip.deliverypoint_id = dp.deliverypoint_id\n" +
                   "   and dip.costcenter_id = cc.costcenter_id;";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, clientID);
            //executing the query
            rs = stmt.executeQuery();
            }

            // Reached with rs from the first query when custClients is neither 0 nor 1. Reading it
            // after the close above depends on what DbUtils.close does to it.
            if (rs.next())
            {
              cc = new CostCenter(rs.getLong(1));

              cc.setCode(rs.getString(2));
              cc.setDescription(rs.getString(3));
              long id4 = rs.getLong(4);
              // wasNull must be checked straight after each getLong, because a NULL column reads
              // as 0. A NULL foreign key leaves the reference null rather than pointing at id 0.
              if (rs.wasNull())
              {
                  cc.setInvoiceAddress(null);
              }
              else
              {
                  Address invAddress = new Address(id4);
                  cc.setInvoiceAddress(invAddress);
              }
              long id5 = rs.getLong(5);
              if (rs.wasNull())
              {
                  cc.setContactPerson(null);
              }
              else
              {
                  ContactPerson cp = new ContactPerson(id5);
                  cc.setContactPerson(cp);
              }
              long id6 = rs.getLong(6);
              if (rs.wasNull())
              {
                  cc.setBenchmarkCategory(null);
              }
              else
              {
                  BenchmarkCategory bm = new BenchmarkCategory(id6);
                  cc.setBenchmarkCategory(bm );
              }
              // Budget relevance is true only for the exact string "Y". Any other value gives
              // false.
              cc.setBudgetRelevant(rs.getString(7).equals("Y"));
              cc.setExportEdi(rs.getInt(8));
              cc.setRequisitionNumber(rs.getString(9));
              cc.setAccountingString(rs.getString(10));
              cc.setEanNumber(rs.getString(11));
            }
        }
        catch(Exception e)
        {
            // After the exception handler returns, null is returned even if a cost center was
            // partly filled.
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return cc;
    }

}
