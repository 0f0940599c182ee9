package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.product.ProductInServiceTableHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Business manager for contract data: product lists per customer, seasons, standard delivery
 * lines, prices and visit checks. Every query gets a transaction for the current session and
 * releases it in a finally block, even when the call throws.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr
{
    private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDGeneralPriceList pdGeneralPriceList;
    private transient IPDSeasonType pdSeasonType;
    private transient IPDSeason pdSeason;

    // implementation of IContractMgr

    public boolean existsPLPCForSeasonType(long seasonTypeID)
                                                            throws ServerArchipelException {
        // Starts as null so the finally block can still call release when getTransaction itself
        // throws.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdSeasonType.existsPLPCForSeasonType(trans, seasonTypeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Returns null, not an empty list, when the product list per customer has no season type,
     * meaning an ID of zero or below. Callers must check for null.
     */
    public ArrayList getAllPLPCSeasons(long plpcID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            long seasonTypeID = pdProductListPerCustomer.getSeasonTypeID(trans, plpcID);
            if (seasonTypeID <= 0)
                return null;

            SeasonType st = new SeasonType(seasonTypeID);
            // One SeasonType object is loaded once and shared by every returned season, so a
            // change to it is seen through all of them.
            pdSeasonType.loadInfo(trans, st);

            // The seasons are loaded without the transaction, so they are not read inside the
            // transaction that loaded the season type.
            ArrayList seasons = pdSeason.loadAll(seasonTypeID);
            Iterator it = seasons.iterator();
            while (it.hasNext()) {
                Season s = (Season)it.next();
                s.setSeasonType(st);
            }

            return seasons;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsStandardDeliveryLinesForPLPC(long plpcID,
                                                      boolean checkAmount)
                                                                          throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStandardDeliveryLine.existsLinesForPLPC(trans, plpcID,
                                                             checkAmount);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean isCustomerVisited(long lvisitDate, long customerID,
                                     boolean checkNonBusinessDays)
                                                                  throws ServerArchipelException {
        Date visitDate = ABSUtil.fromLongToDate(lvisitDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
            return deliverySchemesProcedures.isCustomerVisited(trans, visitDate,
                                                               customerID,
                                                               checkNonBusinessDays);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Overload that always passes weekCheck as true.
     */
    public boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate,
                                                     long customerID,
                                                     boolean checkNonBusinessDays)
                                                                                  throws ServerArchipelException {
        return isCustomerVisitedOrHasMovedInStop(lvisitDate, customerID,
                                                 checkNonBusinessDays, true);
    }

    public boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate,
                                     long customerID,
                                     boolean checkNonBusinessDays,boolean weekCheck)
                                                                  throws ServerArchipelException {
        Date visitDate = ABSUtil.fromLongToDate(lvisitDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
            return deliverySchemesProcedures.isCustomerVisitedOrHasMovedInStop(trans, visitDate,
                                                               customerID,
                                                               checkNonBusinessDays,weekCheck);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getProductsInServiceDataContainer(SelectionCriteria sc,
                                                       boolean loadPrices,
                                                       boolean loadRentalQuantity)
                                                                                  throws ServerArchipelException {
        // Each setting read is wrapped so a failing lookup leaves the default in place: the COG
        // flag stays false and prices stay hidden.
        boolean ssCOGEnabled = false;
        try {
            // The COG option counts as enabled only when the boolean setting is on and the week
            // setting equals exactly 2. Any other value, or a failed read, leaves it false.
            ssCOGEnabled = AppServer.getBooleanSettingValue(
                               "CHARGEWASHCOGCHG/WEEK")
                           &&
                           AppServer.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") ==
                           2;
        } catch (Exception e) {
        }
        ;

        int access = 0;
        try {
            access = AppServer.getIntSettingValue("PRICEACCESS");
        } catch (Exception e) {
        }

        // Prices are shown only for an access level above 1. A failed PRICEACCESS read leaves
        // access at 0, which hides prices.
        boolean displayPrices = access > 1; // Visible price
        // The same variable is reused for the discount level. If this read fails, access still
        // holds the PRICEACCESS value, so a price level of 2 or 3 would also turn discounts on.
        try {
            access = AppServer.getIntSettingValue("DISCOUNTACCESS");
        } catch (Exception e) {
        }
        // Discounts are shown only for levels 2 and 3. Level 1, level 4 and above, and a failed
        // read all hide them.
        boolean displayDiscounts = (access == 2 || access == 3);
        // This read is not wrapped, so a failure here is not swallowed and the method fails before
        // any transaction is opened.
        boolean recordOnSite = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");

        ProductsInServiceTableRowHelper tableRowHelper = new ProductsInServiceTableRowHelper(AppServer.getInstance(),
                getSession().getCurrentLanguage(),
                AppServer.getInstance().hasModule("UNDERUSE"), recordOnSite,
                ssCOGEnabled, displayPrices, displayDiscounts);
        ProductInServiceTableHelper helper = new ProductInServiceTableHelper(tableRowHelper,
                loadPrices, loadRentalQuantity,recordOnSite);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return helper.dynamicGetCollection(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdGeneralPriceList.getPriceIndexCodes( trans, sc);
        } finally{
            TransactionManager.getInstance().releaseTransaction( trans);
        }
    }

    public double getRentProductPricePerCustomer( long customerID, long productID) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The price is looked up for today's date, taken from the server clock at the moment
            // of the call.
            return getPdPrices().findCustomerProductPrice( trans, customerID, productID, new Date( System.currentTimeMillis()));
        } finally{
            TransactionManager.getInstance().releaseTransaction( trans);
        }
    }

    /**
     * Returns a two-element list: the int existence result at index 0, boxed as an Integer, and
     * the same plpc instance at index 1. Callers read the values by position.
     */
    public ArrayList existsProductListPerCustomer( ProductListPerCustomer plpc) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList al = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            int val = pdProductListPerCustomer.existsProductListPerCustomer( trans, plpc);
            al = new ArrayList( 2);
            al.add( val);
            al.add( plpc);
            return al;

        } finally{
            TransactionManager.getInstance().releaseTransaction( trans);
        }
    }

    public int existsPLPC( ProductListPerCustomer plpc) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Passes false for the extra flag the DAL method takes. The two-argument call in
            // existsProductListPerCustomer uses a different overload.
            return pdProductListPerCustomer.existsProductListPerCustomer( trans, plpc, false);
        } finally{
            TransactionManager.getInstance().releaseTransaction( trans);
        }
    }

    /**
     * Same as existsPLPC(plpc), but also forwards sizeStar to the DAL method.
     */
    public int existsPLPC( ProductListPerCustomer plpc, boolean sizeStar) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.existsProductListPerCustomer( trans, plpc, false, sizeStar);
        } finally{
            TransactionManager.getInstance().releaseTransaction( trans);
        }
    }

}
