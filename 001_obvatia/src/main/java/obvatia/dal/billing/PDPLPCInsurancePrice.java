package obvatia.dal.billing;

import obvatia.dal.customer.StatementPDHelper;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * The insurance prices of the product list lines of the customers (PLPCINSURANCEPRICE): per line the price from a start date.
 *
 * @see obvatia.dal.billing.IPDPLPCInsurancePrice
 */
@Repository
public final class PDPLPCInsurancePrice extends PersistenceDelegate<PersistentObject> implements IPDPLPCInsurancePrice {

    public PDPLPCInsurancePrice() {
        TABLENAME = "PLPCINSURANCEPRICE";
        TABLENAME_ID = "PLPCINSURANCEPRICE_ID";
    }



    private ArrayList prices(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                obvatia.bl.customer.GenericPrice price = new obvatia.bl.customer.GenericPrice(rs.getLong(1));
                price.setPrice(rs.getDouble(2));
                price.setStartDate(rs.getDate(3));
                result.add(price);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The insurance price of the product, size and finishing method of the customer valid on the date; null without. */
    public obvatia.bl.customer.GenericPrice findPLPCInsurancePriceForInvoiceLines(Transaction trans, long customerID, long productID, long sizeDefinitionID,
            long finishingMethodID, Date date) throws ServerArchipelException {
        ArrayList l = prices(trans, "select P.PLPCINSURANCEPRICE_ID, P.PRICE, P.STARTDATE from PLPCINSURANCEPRICE P, PRODUCTLISTPERCUSTOMER PLPC "
                + "where PLPC.PRODUCTLISTPERCUSTOMER_ID = P.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? "
                + "and PLPC.FINISHINGMETHOD_ID = ? and P.STARTDATE <= ? order by P.STARTDATE desc", customerID, productID, sizeDefinitionID, finishingMethodID, date);
        return l.isEmpty() ? null : (obvatia.bl.customer.GenericPrice) l.get(0);
    }

    /** The insurance prices of the product list line, newest first. */
    public ArrayList getAllPLPCInsurancePrices(Transaction trans, obvatia.bl.customer.ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
        return prices(trans, "select PLPCINSURANCEPRICE_ID, PRICE, STARTDATE from PLPCINSURANCEPRICE where PRODUCTLISTPERCUSTOMER_ID = ? order by STARTDATE desc",
                productListPerCustomer.getID());
    }

    /** The insurance prices of the customer's product list lines of the product, size and finishing method, newest first. */
    public ArrayList getAllPLPCInsurancePrices(Transaction trans, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
            throws ServerArchipelException {
        return prices(trans, "select P.PLPCINSURANCEPRICE_ID, P.PRICE, P.STARTDATE from PLPCINSURANCEPRICE P, PRODUCTLISTPERCUSTOMER PLPC "
                + "where PLPC.PRODUCTLISTPERCUSTOMER_ID = P.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? "
                + "and PLPC.FINISHINGMETHOD_ID = ? order by P.STARTDATE desc", customerID, productID, sizeDefinitionID, finishingMethodID);
    }
}
