package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for customer rows, written in plain JDBC. Every method borrows the connection
 * held by the Transaction and closes only its own statements and result sets. None of them
 * commits, rolls back or closes the connection, so the caller's transaction decides whether the
 * writes here persist.
 */
@Repository
public class PDCustomer extends PersistenceDelegate< Customer > implements IPDCustomer
{
		
    /**
     * Checks if the given common customer is related
     * 
     * @param trans contains the database connection
     * @param commonCustomerID identifies the common customer
     *
     * @return true if related otherwise false
     * 
     * @throws ServerArchipelException thrown in case of an error
     */
    @Override
    public boolean isRelatedCommonCustomer (Transaction trans, long commonCustomerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection() ;                
        PreparedStatement stmt = null;
        ResultSet rs = null ;
        
        String sqlStatement = null ;
        
        try
        {
            // CUSTOMERRELATED = 1 is the flag being tested. A customer that exists but has any
            // other value gives false.
            sqlStatement =                 "SELECT C.CUSTOMER_ID " +
                                         "FROM CUSTOMER C " +
                                         "WHERE C.CUSTOMER_ID = ? " +
                                                "      AND C.CUSTOMERRELATED = ? ";
                
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, commonCustomerID);
            stmt.setInt(2, 1);
            
            rs = stmt.executeQuery();
            
            if (rs.next())
            {
                return true;
            }
            else
            {
                return false;
            }                        
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Haalt bonuspaidto, debtor, masteraccount en bonuscustomer_id van een klant op
     * 
     * @param trans contains the database connection
     * @param customerID identifies the Customer
     *
     * @return ArrayList met bonuspaidto en de id's van de debtor, masteraccount en bonuscustomer
     * van de desbetreffende klant. Indien de klant niet gevonden wordt, wordt een lege lijst
     * terug gegeven    
     * 
     * @throws ServerArchipelException thrown in case of an error
     */    
    @SuppressWarnings("unchecked")
    public ArrayList getDebtorMAAndBonusCustomer (Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;        
        // The list stays empty if no customer row matches. It also stays empty if the query fails
        // and ExceptionHandlerServer.handle returns instead of throwing.
        ArrayList debtMABns = new ArrayList() ;
        
        try
        {
            String sqlStatement = "select c.bonuspaidto, c.debtor_id, c.masteraccount_id, c.bonuscustomer_id\n" +
                                  "  from customer c\n" +
                                  " where c.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            
            rs = stmt.executeQuery();
            
            int bonuspaidto = 0;
            long debtID = -1, maID = -1, bnsID = -1 ;
            
            if (rs.next())
            {
                bonuspaidto = rs.getInt(1);
                debtID = rs.getLong(2);
                maID = rs.getLong(3);
                bnsID = rs.getLong(4);
                
                // Positional contract for callers: index 0 is bonuspaidto (Integer), then
                // debtor_id, masteraccount_id and bonuscustomer_id (Long). A NULL id column comes
                // back as 0 from getLong, not as the -1 initial value.
                debtMABns.add(bonuspaidto);
                debtMABns.add(debtID);
                debtMABns.add(maID);
                debtMABns.add(bnsID);                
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
        
        return debtMABns;        
    }
    
    @Override
    public void updateCustomerEdiValues(Transaction trans, long ediinfo_id, boolean ident1, boolean ident2, boolean ident3, boolean ident4)
    throws ServerArchipelException
    {
        Connection con = trans.getConnection();        
        PreparedStatement stmt = null;
        String sqlStatement = null;
        String setString = "";
        
        try
        {
            
            // The SET clause is built in the fixed order edivalue1..4, and the bind loop below
            // must follow that same order. Example: with ident2 and ident4 true, the clause is "
            // set c.edivalue2 = ? , c.edivalue4 = ? ", those two take indexes 1 and 2, and
            // ediinfo_id takes index 3.
            if (ident1)
            {
                setString = " set c.edivalue1 = ? ";
            }
            
            if (ident2)
            {
                
                // An empty setString means no column has been added yet, so this column opens the
                // clause with "set". Otherwise it is appended after a comma.
                if (setString.equals(""))
                {
                    setString = " set c.edivalue2 = ? ";
                }
                else
                {
                    setString = setString + ", c.edivalue2 = ? ";
                }
                
            }
            
            if (ident3)
            {
                
                if (setString.equals(""))
                {
                    setString = " set c.edivalue3 = ? ";
                }
                else
                {
                    setString = setString + ", c.edivalue3 = ? ";
                }
                
            }
            
            if (ident4)
            {
                
                if (setString.equals(""))
                {
                    setString = " set c.edivalue4 = ? ";
                }
                else
                {
                    setString = setString + ", c.edivalue4 = ? ";
                }
                
            }            
            
            // Every customer row that shares this ediinfo_id is updated, not just one customer.
            sqlStatement =     "update customer c " + setString +
                               " where c.ediinfo_id = ? ";
                
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            
            // Placeholders are bound in the same ident order used to build the SQL, so each value
            // lands on the matching edivalue column.
            if (ident1)
            {
                stmt.setString(index++, "");
            }
            
            if (ident2)
            {
                stmt.setString(index++, "");
            }
            
            if (ident3)
            {
                stmt.setString(index++, "");                
            }
            
            if (ident4)
            {                
                stmt.setString(index++, "");
            }            
            
            // ediinfo_id is always the last placeholder, after however many SET columns were
            // added.
            stmt.setLong(index++, ediinfo_id);

            stmt.execute();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }        
    }    

    @Override
    public void updateCustomerForReplacedPerson(Transaction trans, long contactPersonID, long replaceContactPersonID)
    throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        
        try
        {            
            DbUtils.close(stmt);
            // Three tables are repointed from contactPersonID to replaceContactPersonID, each with
            // its own statement on the same connection. They commit or roll back together only
            // through the caller's transaction.
            sqlStatement =     "update customer c\n" +
                               "   set c.consignmentcontactperson_id = ?\n" +
                               " where c.consignmentcontactperson_id = ?";
                
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, replaceContactPersonID);
            stmt.setLong(2, contactPersonID);

            stmt.executeUpdate();
            // Each statement is closed before stmt is reassigned. The finally block can only close
            // the last one, so skipping this would leave the earlier statements open.
            DbUtils.close(stmt);
                
            sqlStatement =     "update customerediinfo c\n" +
                               "   set c.edicontactperson_id = ?\n" +
                               " where c.edicontactperson_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, replaceContactPersonID);
            stmt.setLong(2, contactPersonID);

            stmt.executeUpdate();
            DbUtils.close(stmt);

            sqlStatement =     "update customersurveytype c\n" +
                               "   set c.contactperson_id = ?\n" +
                               " where c.contactperson_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, replaceContactPersonID);
            stmt.setLong(2, contactPersonID);

            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Retrieves the customernumber for a given Customer_ID
     * @param trans
     * @param customerID
     *
     * @return the customer number, or -1 if not found
     */
    @Override
    public long getCustomerNumberById(Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // -1 is returned when no row matches. A row whose customernumber is NULL yields 0, because
        // getLong maps SQL NULL to 0.
        long customerNumber = -1;

        try
        {
            sqlStatement = "select c.customernumber "
                    + "from customer c "
                    + "where c.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (rs.next())
            {
                customerNumber = rs.getLong(1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return customerNumber;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return customerNumber;

    }    
    
    /**
     * Zet alle klanten waarvan de Default Business Units plant en 'Default-Invoice Business Unit
     * plant horen aan de gegeven subcontractor waarde
     *
     * @param trans
     * @param subcontractorValue
     * @param plantID
     *
     * @throws ServerArchipelException
     */
    public void updateCustomerSubContractor(Transaction trans, int subcontractorValue, long plantID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        String setString = "";

        try
        {
            // plantID is bound twice, once per subquery. A customer is updated only if both its
            // default and its default-invoice business unit belong to that plant.
            sqlStatement = "update customer c "
                    + "   set c.subcontractor = ?, c.timestamp = ?, c.systemuser_id = ? "
                    + " where c.defaultbusinessunit_id in "
                    + "       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) "
                    + "   and c.defaultinvoicebusinessunit_id in "
                    + "       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?)";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setInt(index++, subcontractorValue);
            // The timestamp comes from the application server clock, not the database clock, and
            // it records the transaction's system user.
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, trans.getSysUserID());
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, plantID);

            stmt.execute();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }    

    /**
     * Laadt de encrypted id's van de klant en van zijn debtor, masteraccount en common customer
     *
     * @param trans
     * @param customer
     *
     * @throws ServerArchipelException
     */
    public void loadEncryptedIds(Transaction trans, Customer customer) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            // Each scalar subselect yields NULL when the referenced id is NULL or matches no
            // customer. In that case the related object receives a null encrypted id.
            String sqlStatement = " select c.encryptedid, "+
					"\t\t\t\t(select dp.encryptedid from customer dp where dp.customer_id = c.debtor_id), "+
					"\t\t\t\t(select ma.encryptedid from customer ma where ma.customer_id = c.masteraccount_id), "+
					"\t\t\t\t(select cc.encryptedid from customer cc where cc.customer_id = c.commoncustomer_id) "+
					" from customer c "+
					" where c.customer_id = ? ";
			
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getID());

            rs = stmt.executeQuery();

            if (rs.next())
            {
				customer.setEncryptedId(rs.getString(1));
				// Encrypted ids are set only on related objects already attached to the customer.
				// Nothing is loaded or created here.
				if ( customer.getDebtor() != null)
				{
					customer.getDebtor().setEncryptedId(rs.getString(2));
				}
				
				if ( customer.getMasterAccount() != null)
				{
					customer.getMasterAccount().setEncryptedId(rs.getString(3));
				}
				
				if ( customer.getCommonCustomer() != null)
				{
					customer.getCommonCustomer().setEncryptedId(rs.getString(4));
				}
				
            }
            else
			{
				// This exception is thrown inside the try, so the catch below passes it to
				// ExceptionHandlerServer rather than straight to the caller.
				throw new ExhaustedResultSetException ( this.getResourceBundle().getString( "No_data_found" ) ) ;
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
    }

    private boolean hasFlexFields()
    {
        boolean hasFlexFields = false;
        try
        {
            // Any failure while checking the module is treated as the module being absent, and
            // nothing is logged.
            hasFlexFields = AppServer.getInstance().hasModule( "FLEXFIELDS" );
        }
        catch ( Exception ex )
        {
            hasFlexFields = false;
        }
        return hasFlexFields;
    }

    /**
     * Retrieves a customer based on a delivery point.
     *
     * @param trans contains database connection
     * @param deliveryPointID identifies the used delivery point
     * 
     * @return retrieved data in case found otherwise null
     * 
     * @throws ServerArchipelException thrown in case of an error
     */
    @Override
    public Customer getCustomerForDeliveryPoint (Transaction trans, long deliveryPointID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // null is returned if the delivery point does not exist or its customer row is missing,
        // because the join drops such rows.
        Customer cust = null;
        
        try
        {
            String sqlStatement = "SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME "+
                                    " FROM DELIVERYPOINT DP, CUSTOMER C "+
                                    " WHERE DP.CUSTOMER_ID = C.CUSTOMER_ID "+
                                    " AND DP.DELIVERYPOINT_ID = ? ";
            
            stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, deliveryPointID );
                    rs = stmt.executeQuery();
                    if ( rs.next() )
                    {
                        // The column order in the SELECT must match these reads: id, number, name.
                        int idx = 1;
                        cust = new Customer( rs.getLong( idx++) );
                        cust.setNumber(rs.getLong( idx++ ));
                        cust.setName( rs.getString( idx++ ) );
                    }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return cust;
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        
        return cust;
    }

    @Override
    public boolean existsCustomerWithAddress (Transaction trans, long prevAddressID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sqlStatement = "select c.customer_id\n" +
                                  "  from customer c\n" +
                                  " where c.invoiceaddress_id = ?\n" +
                                  "    or c.mailaddress_id = ?\n" +
                                  "    or c.visitaddress_id = ?\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            // The same address id fills all three placeholders. The result is true if any customer
            // uses it as invoice, mail or visit address.
            stmt.setLong(index++, prevAddressID);
            stmt.setLong(index++, prevAddressID);
            stmt.setLong(index++, prevAddressID);

            rs = stmt.executeQuery();

            return rs.next();
        }
        catch (SQLException sqlException)
        {
            ExceptionHandlerServer.handle(sqlException);
            return false;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    private boolean hasDownPayments()
    {
        try
        {
            return obvatia.bl.session.AppServer.getInstance().hasModule(
                                         "DOWNPAYMENTS" );
        }
        catch (Exception e)
        {
            // Unlike hasFlexFields, a failure here is logged before falling back to false.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            return false;
        }
    }
    
    /**
     * Retrieves the language code for a customer.
     *
     * @param trans contains the database connection
     * @param customerID identifies the customer
     *
     * @return language code
     *
     */
     @Override    
    public String getCustomerLanguageCode (Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt= null;
        ResultSet rs = null ;
        
        String sqlStatement  = null ;
        // The result is null if the customer is missing, or if its language_id has no row in
        // LANGUAGES, because of the inner join.
        String languageCode = null;
        
        try
        {
                sqlStatement = "select l.code from customer c, languages l \n"+
                               "where c.language_id = l.language_id \n"+
                               "and c.customer_id = ? \n";
                
                stmt = con.prepareStatement(sqlStatement);
                
                stmt.setLong(1, customerID);
                rs = stmt.executeQuery();
                
                if ( rs.next() )
                {
                    languageCode = rs.getString(1);
                }             
                             
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
		// Resources are closed by hand here, and a failure while closing also goes to
		// ExceptionHandlerServer.
		try
		{
                    if (rs != null)
			rs.close();
                    if (stmt != null)
			stmt.close();
                }
		catch(Exception e)
		{
                    ExceptionHandlerServer.handle(e);
                }
        }
        
        return languageCode;
    }
    
     /**
     * Laadt de returngarments en returnlinen waarden van de klant
     *
     * @param trans bevat de database connectie
     * @param c de klant waarin de waarden worden opgeslagen
     * @exception ServerArchipelException Er is een fout opgetreden
     */
     @Override
    public void loadCustReturnGarmentAndLinen( Transaction trans, Customer c) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt= null;
        ResultSet rs = null ;
        
        String sqlStatement  = null ;
        String languageCode = null;
        
        try
        {
            sqlStatement =     "SELECT c.returngarments, c.returnlinen "+
                               "FROM customer c " +
                               "WHERE c.customer_id = ?";                            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, c.getID());
            rs = stmt.executeQuery();
            
            // If no customer row matches, the customer object keeps its previous values. NULL
            // columns are set as 0 by getInt.
            if ( rs.next() )
            {
                c.setReturnGarments(rs.getInt(1));
                c.setReturnLinen(rs.getInt(2));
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
    }

    public List<DTONumber> findAllCustomersForProcessBuffer(Transaction trans, long plantID)
    throws ServerArchipelException
    {
        // DISTINCT collapses the many buffer rows that can point to one customer. The display name
        // is built as "name (customernumber)", for example "Name (1234)".
        String sql = " SELECT DISTINCT c.customer_id, \n" +
                     "          c.name || ' (' || c.customernumber || ')' name \n" +
                     "     FROM uniqueitembufferinfo ubi, customer c \n" +
                     "    WHERE ubi.plant_id = ? \n" +
                     "      AND c.customer_id = ubi.relatedcustomer_link_id";
    
        List<DTONumber> customers = new ArrayList<DTONumber>();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);

            rs = stmt.executeQuery();

            // Each element carries the customer id and the display name. An empty list means no
            // buffered items for the plant.
            while (rs.next())
            {
                DTONumber customer = new DTONumber(rs.getLong( 1 ));
                customer.setName(rs.getString(2));
                customers.add(customer);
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

        return customers;    
    }
    
    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductGroup(Transaction trans, long plantID, long productGroupID)
    throws ServerArchipelException
    {
        // Joins product only to filter on its productgroup_id. The name and the distinct rule are
        // the same as findAllCustomersForProcessBuffer.
        String sql = " select distinct c.customer_id, \n" +
                     "                c.name || ' (' || c.customernumber || ')' name \n" +
                     "  from uniqueitembufferinfo ubi, product p, customer c \n" +
                     " where ubi.plant_id = ? \n" +
                     "   and p.product_id = ubi.product_link_id \n" +
                     "   and p.productgroup_id = ? \n" +
                     "   and c.customer_id = ubi.relatedcustomer_link_id";
    
        List<DTONumber> customers = new ArrayList<DTONumber>();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);
            stmt.setLong(2, productGroupID);

            rs = stmt.executeQuery();

            while (rs.next())
            {
                DTONumber customer = new DTONumber(rs.getLong( 1 ));
                customer.setName(rs.getString(2));
                customers.add(customer);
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

        return customers;    
    }

    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProduct(Transaction trans, long plantID, long productID)
    throws ServerArchipelException
    {
        // Filters on the buffered item's own product link, so the product table is not needed
        // here.
        String sql = " select distinct c.customer_id, \n" +
                     "                c.name || ' (' || c.customernumber || ')' name \n" +
                     "  from uniqueitembufferinfo ubi, customer c \n" +
                     " where ubi.plant_id = ? \n" +
                     "   and ubi.product_link_id = ? \n" +
                     "   and c.customer_id = ubi.relatedcustomer_link_id";
    
        List<DTONumber> customers = new ArrayList<DTONumber>();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);
            stmt.setLong(2, productID);

            rs = stmt.executeQuery();

            while (rs.next())
            {
                DTONumber customer = new DTONumber(rs.getLong( 1 ));
                customer.setName(rs.getString(2));
                customers.add(customer);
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

        return customers;    
    }

    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductAndSize(Transaction trans, long plantID, long productID, long sizeID)
    throws ServerArchipelException
    {
        // Narrows by size as well as product. The result shape is the same as the other
        // process-buffer lookups.
        String sql = "select distinct c.customer_id, \n" +
                     "                c.name || ' (' || c.customernumber || ')' name \n" +
                     "  from uniqueitembufferinfo ubi, customer c \n" +
                     " where ubi.plant_id = ? \n" +
                     "   and ubi.product_link_id = ? \n" +
                     "   and ubi.sizedefinition_link_id = ? \n" +
                     "   and c.customer_id = ubi.relatedcustomer_link_id";
    
        List<DTONumber> customers = new ArrayList<DTONumber>();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);

            rs = stmt.executeQuery();

            while (rs.next())
            {
                DTONumber customer = new DTONumber(rs.getLong( 1 ));
                customer.setName(rs.getString(2));
                customers.add(customer);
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

        return customers;    
    }
    
    @Override
    public boolean isReturnSameContainer(Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try
        {
            String sqlStatement = "select C.RETURNSAMECONTAINER \n"+
		       				 "  from CUSTOMER C \n"+
			 			     " where C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            rs = stmt.executeQuery();

            if ( rs.next() )
            {
                // Only an exact "Y" counts as true. NULL, "N", lowercase "y" or a missing customer
                // all give false.
                result = ("Y".equals(rs.getString(1)));
            }
        }
        catch ( SQLException sqlException )
        {
            ExceptionHandlerServer.handle( sqlException );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }

        return result;
    }
    
    @Override
    public int getVariableServicesForCustomer(Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        
        try
        {
            String sqlStatement = " select C.VARIABLESERVICES from CUSTOMER C where C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            rs = stmt.executeQuery();

            if ( rs.next() )
            {
                // 0 is returned both when the customer is missing and when VARIABLESERVICES is
                // NULL, because getInt maps NULL to 0.
                result = rs.getInt(1);
            }
        }
        catch ( SQLException sqlException )
        {
            ExceptionHandlerServer.handle( sqlException );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        
        return result;
    }
    
    @Override
    public Date getLastInvoiceDate(Transaction trans, long customerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Date lastInvoiceDate = null;
        
        try
        {            
            // MAX without GROUP BY always returns exactly one row. When the customer has no
            // invoices, that row holds NULL and the method returns null.
            sqlStatement = "SELECT MAX(IH.INVOICEDATE) FROM INVOICEHEADER IH WHERE IH.DELTOCUSTOMER_LINK_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            
            if (rs.next())
            {
                lastInvoiceDate = rs.getDate(1);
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
        
        return lastInvoiceDate;
    }

}
