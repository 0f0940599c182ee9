/*
 * Reads a customer cost specification's code and description by its key through LOAD. It also maps
 * the property names used in search criteria onto this table's columns, so that callers can select
 * by customer, activity or code.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import org.springframework.stereotype.Repository;

/**
 * The cost specifications of the customers (CUSTOMERCOSTSPECIFICATION): code and description,
 * whether active and the customer they belong to (CUSTOMER_LINK_ID). A product line of a customer
 * refers to one (PRODUCTLISTPERCUSTOMER.CUSTOMERCOSTSPECIFICATION_ID). Read here; the criteria
 * select them by customer ("CUSTOMER_LINK_ID") and "ACTIVE" ('Y').
 */
@Repository
public class PDCustomerCostSpecification extends PersistenceDelegate<CustomerCostSpecification> implements IPDCustomerCostSpecification {

	public PDCustomerCostSpecification() {
		TABLENAME = "CUSTOMERCOSTSPECIFICATION";
		TABLENAME_ID = "CUSTOMERCOSTSPECIFICATION_ID";
		LOAD = "select CODE, DESCRIPTION from CUSTOMERCOSTSPECIFICATION where CUSTOMERCOSTSPECIFICATION_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerCostSpecification obj) throws Exception {
		ResultSet rs = null;
		try {
			// queryRow binds the key into LOAD and hands back the result set. The columns are read
			// by position, so they must stay in LOAD's order: CODE, then DESCRIPTION.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			obj.setCode(rs.getString(1));
			obj.setDescription(rs.getString(2));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Matching ignores case, so "Customer_ID" and "customer" both give CUSTOMER_LINK_ID. A
		// name with no mapping comes back unchanged, in its original case, and is used as a column
		// name as it stands.
		String p = property.toLowerCase();
		if (p.equals("customer") || p.equals("customer_id") || p.equals("customer_link_id"))
			return "CUSTOMER_LINK_ID";
		if (p.equals("active"))
			return "ACTIVE";
		if (p.equals("code"))
			return "CODE";
		return property;
	}
}
