package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

  @Override
  public long getLastDistibutionOfLastDepartment(Transaction trans, long customerID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    /*returneaza ultimul distribution point(ca si toate datele acestuia) al ultimului department(care contine macar 1 ditributionpoint)
    al clientului. Ultimul department - cel cu departmentnumber ordonat descendent*/
    try {
      // Picks the highest active department number among the customer's departments that have at
      // least one active distribution point, then the highest active distribution point number in
      // that department.
      String sqlStatement =
          "select a.distributionpoint_id \n" +
          "  from distributionpoint a\n" +
          "   where a.distributionpointnumber =\n" +
          "       (select max(distributionpointnumber)\n" +
          "          from distributionpoint c\n" +
          "         where c.active = 'Y'\n" +
          "           and a.department_id = c.department_id\n" +
          "           and c.department_id =\n" +
          "               (select b.department_id\n" +
          "                  from department b\n" +
          "                 where b.customer_id = ? \n" +
          "                   and b.departmentnumber =\n" +
          "                       (select max(department.departmentnumber)\n" +
          "                          from department\n" +
          "                         where customer_id = ? \n" +
          "                           and active = 'Y'\n" +
          "                           and 1 <= (select count(*)\n" +
          "                                       from distributionpoint dp\n" +
          "                                      where dp.active = 'Y'\n" +
          "                                        and dp.department_id =\n" +
          "                                            department.department_id))))";
      stmt = con.prepareStatement(sqlStatement);
      // The customer ID is bound twice because both the department lookup and the max department
      // number subquery filter on it.
      stmt.setLong(1, customerID);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();
      // This exception is caught by the catch below, so a customer with no matching point gets the
      // handler's outcome and 0, not an exception.
      if (!rs.next()) {
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found")); //$NON-NLS-1$
      }
      return rs.getLong(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // 0 is the result whenever the handler returns, both for no data and for any other failure.
      return 0L;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public ArrayList getVisitDaysOfCustomer(Transaction trans, long customerID, long departmentID, int typeOfMerchandise) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      try {
        String sqlStatement = "select distinct c.day_id from customerdeliveryday c where c.customer_id = ? "; //$NON-NLS-1$
        // Clauses are appended in the same order as the binds below, so a new filter must be added
        // to both places in the same position.
        if (departmentID > 0) {
          sqlStatement = sqlStatement + "and not exists (select dd.day_id from deliveryday dd where  " + //$NON-NLS-1$
                         "dd.department_id = ? and " + //$NON-NLS-1$
                         "dd.day_id = c.day_id) "; //$NON-NLS-1$
        }
        if (typeOfMerchandise > 0) {
          sqlStatement = sqlStatement + "and c.typeofmerchadise = ? "; //$NON-NLS-1$
        }
        sqlStatement = sqlStatement + "order by c.day_id asc ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customerID);
        // Placeholder indexes shift with the optional clauses. With both filters the department is
        // 2 and the merchandise type 3; with only the type, the type is 2.
        if (departmentID > 0) {
          stmt.setLong(2, departmentID);
          if (typeOfMerchandise > 0) {
            stmt.setInt(3, typeOfMerchandise);
          }
        }
        else if (typeOfMerchandise > 0) {
          stmt.setInt(2, typeOfMerchandise);
        }
        rs = stmt.executeQuery();
        // Fetch size is only a starting capacity. The list holds distinct Integer day IDs in
        // ascending order.
        ArrayList a = new ArrayList(rs.getFetchSize());
        while (rs.next()) {
          a.add(rs.getInt(1));
        }
        return a;
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
        // Null marks a failure. A customer with no matching days gets an empty list.
        return null;
      }
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  public ArrayList getCustomersToInvoice(Transaction trans, long clusterID, boolean onlyConsolidated) throws
      ServerArchipelException {
    // Shorter overloads fill the remaining arguments with null business unit and rent periods and
    // every extra flag false.
    return getCustomersToInvoice(trans, clusterID, onlyConsolidated, null, null, false);
  }
  public ArrayList getCustomersToInvoice(Transaction trans, long clusterID, boolean onlyConsolidated,
                                         ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
                                         boolean onlyGenerateCorectionInv) throws ServerArchipelException {
    return getCustomersToInvoice(trans, clusterID, onlyConsolidated, allowedCustomerRentPeriods, invoicedBU,
                                 onlyGenerateCorectionInv, false);
  }
  public ArrayList getCustomersToInvoice(Transaction trans, long clusterID, boolean onlyConsolidated,
                                         ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
                                         boolean onlyGenerateCorectionInv,
                                         boolean filterOnDefaultOrProcessedBU) throws ServerArchipelException {
    return getCustomersToInvoice(trans, clusterID, onlyConsolidated, allowedCustomerRentPeriods, invoicedBU,
                                 onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, false, false, false, false);
  }
  @Override
  public ArrayList getCustomersToInvoice(Transaction trans, long clusterID, boolean onlyConsolidated,
                                         ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
                                         boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU,
                                         boolean onlyPWBCustomers, boolean corectionsOnly,
                                         boolean fromConsolidatedInvoice, boolean finalizeRevenueInvoices) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // One timestamp for all six date binds of each correction flag, so every date check in the
    // statement uses the same moment.
    Date dateActive = new Date(System.currentTimeMillis());
    try {
      String sqlStatement = getStatementCustomersToInvoice(-1, -1, -1, onlyConsolidated, false,
                                                           allowedCustomerRentPeriods, invoicedBU,
                                                           onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU,
                                                           onlyPWBCustomers, false, clusterID, corectionsOnly, fromConsolidatedInvoice,
                                                           finalizeRevenueInvoices);
      // The ordering is appended after the builder, so the builder's text must end where an order
      // by clause can follow.
      sqlStatement += "order by CUST.CUSTOMERNUMBER ";
      stmt = con.prepareStatement(sqlStatement);
      int bind = 1;
      // Bind order must match the placeholder order in the text from
      // getStatementCustomersToInvoice: cluster ID first, then the business unit ID (three times
      // when filtering on default or processed unit), then a type code and six dates for each
      // correction flag that is set.
      stmt.setLong(bind++, clusterID);
      if (invoicedBU != null) {
        if (filterOnDefaultOrProcessedBU) {
          stmt.setLong(bind++, invoicedBU.getID());
          stmt.setLong(bind++, invoicedBU.getID());
          stmt.setLong(bind++, invoicedBU.getID());
        }
        else {
          stmt.setLong(bind++, invoicedBU.getID());
        }
      }
      if (onlyGenerateCorectionInv) {
        stmt.setInt(bind++, 1); //corection
        for (int j = 0; j < 6; j++) {
          stmt.setDate(bind++, dateActive);
        }
      }
      if (corectionsOnly) {
        stmt.setInt(bind++, 3); //corection fara sold
        for (int j = 0; j < 6; j++) {
          stmt.setDate(bind++, dateActive);
        }
      }
      rs = stmt.executeQuery();
      // Rows must be fully read here, because the result set is closed in finally once this
      // returns.
      return getCustomersToInvoiceFromRS(trans, rs);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  public ArrayList getCustomersToInvoice(Transaction trans, long invoiceFrequencyID, long minCustomerNo,
                                         long maxCustomerNo,
                                         boolean onlyConsolidated, boolean excludeCustomersInCluster) throws
      ServerArchipelException {
    // Same defaults as the cluster variant: no rent periods, no business unit, and all extra flags
    // false.
    return getCustomersToInvoice(trans, invoiceFrequencyID, minCustomerNo, maxCustomerNo, onlyConsolidated,
                                 excludeCustomersInCluster, null, null, false);
  }
  @Override
  public ArrayList getCustomersToInvoice(Transaction trans, long invoiceFrequencyID, long minCustomerNo,
                                         long maxCustomerNo,
                                         boolean onlyConsolidated, boolean excludeCustomersInCluster,
                                         ArrayList allowedCustomerRentPeriods,
                                         BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv) throws
      ServerArchipelException {
    return getCustomersToInvoice(trans, invoiceFrequencyID, minCustomerNo, maxCustomerNo, onlyConsolidated,
                                 excludeCustomersInCluster, allowedCustomerRentPeriods, invoicedBU,
                                 onlyGenerateCorectionInv, false);
  }
  public ArrayList getCustomersToInvoice(Transaction trans, long invoiceFrequencyID, long minCustomerNo,
                                         long maxCustomerNo,
                                         boolean onlyConsolidated, boolean excludeCustomersInCluster,
                                         ArrayList allowedCustomerRentPeriods,
                                         BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv,
                                         boolean filterOnDefaultOrProcessedBU) throws ServerArchipelException {
    return getCustomersToInvoice(trans, invoiceFrequencyID, minCustomerNo, maxCustomerNo, onlyConsolidated,
                                 excludeCustomersInCluster, allowedCustomerRentPeriods, invoicedBU,
                                 onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, false, false, false, false);
  }

}
