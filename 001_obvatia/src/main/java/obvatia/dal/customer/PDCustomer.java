package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerInvoiceAppendix;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDFormLayout;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.plant.IPDServiceTeam;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.scan.IPDLossGraceScheme;
import java.text.SimpleDateFormat;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private static final int LINEN_TYPE = 1;

    private static final int GARMENT_TYPE = 2;

    private static final int PWB_TYPE = 5;

    /**
     * Fixed CR LF, whatever the platform's line separator is.
     */
    private static final String NEWLINE = "\r\n";

    private static final String TAB = "\t";

    /**
     * SimpleDateFormat keeps mutable state, so calls on this one shared instance must not overlap
     * across threads. The pattern uses the 12-hour hour field and has no AM/PM marker.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");

    /**
     * Being final, this must be assigned exactly once in each constructor.
     */
    protected final String TABLE_FIELDS_INI;

    private static final String LOAD_DELIVERYDAYS = "select DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID,TIMESTAMP from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = ? ";

    /**
     * The count given to getParams must stay equal to the six columns listed, and it has to be
     * static because it runs while this constant is initialised.
     */
    private static final String ADD_DELIVERYDAY = "insert into CUSTOMERDELIVERYDAY(  CUSTOMER_ID,DAY_ID,TYPEOFMERCHADISE,DELIVERYTYPE,SYSTEMUSER_ID,TIMESTAMP)  values ("
            + getParams(6) + ") ";

    /**
     * Deletes every delivery day of one customer for the given merchandise type, not a single day.
     */
    private static final String REMOVEALL_DELIVERYDAYS = "delete from CUSTOMERDELIVERYDAY "
            + " where CUSTOMER_ID=? and TYPEOFMERCHADISE=? ";

    /**
     * Reads by the link's own id, whereas STORELINK matches on customer_id and so rewrites every
     * link row of that customer.
     */
    private static final String LOAD_CUSTOMER_LINK = "select CUSTOMERNUMBER,NAME,LEGACYCUSTOMERNUMBER,SYSTEMUSER_ID,TIMESTAMP from CUSTOMER_LINK where CUSTOMER_LINK_ID = ?";

    private static final String LOAD_CUSTOMER_SHORTINFO = "select c.customernumber, c.name, c.defaultbusinessunit_id,\n"
            + "       c.systemuser_id, c.timestamp, c.active, c.dateInactive\n" + "  from customer c "
            + "where c.customer_id = ? ";
    private HelperService helperService;
    private IPDBusinessUnit pdBusinessUnit;

    private IPDMarketSegment pdMarketSegment;

    private IPDSalesArea pdSalesArea;

    private IPDCurrency pdCurrency;

    private IPDChain pdChain;

    private IPDCountry pdCountry;

    private IPDLanguage pdLanguage;

    private IPDAddress pdAddress;

    private IPDCommunicationMethod pdCommunicationMethod;

    private IPDFormLayout pdFormLayout;

    private IPDCustomerInternetOptions pdCustomerInternetOptions;

    private IPDCustomerEnvInfo pdCustomerEnvInfo;

    private IPDContactPerson pdContactPerson;

    private IPDCostCenter pdCostCenter;

    private IPDServiceTeam pdServiceTeam;

    private IPDDay pdDay;

    private IPDCustomerBillingInfo pdCustomerBillingInfo;

    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;

    private IPDCustomerBillingComment pdCustomerBillingComment;

    private IPDCustomerPrepCharge pdCustomerPrepCharge;

    private IPDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;

    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    private IPDCustomerInsurancePrice pdCustomerInsurancePrice;

    private IPDCustomerRouteInfo pdCustomerRouteInfo;

    private IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;

    private IPDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;

    private IPDCustomerLockerManagement pdCustomerLockerManagement;

    private IPDCustomerStockChargePrice pdCustomerStockChargePrice;

    private IPDCustomerResidentialSettings pdCustomerResidentialSettings;

    private IPDCustomerInterface pdCustomerInterface;

    private IPDPriceListPerCustomer pdPriceListPerCustomer;

    private IPDCustomerRanking pdCustomerRanking;

    private IPDVisitingMonth pdVisitingMonth;

    private IPDEmployee pdEmployee;

    private IPDStockRoom pdOrderingStockRoom;

    private IPDCustomersPerCluster pdCustomersPerCluster;

    private IPDCustomerServiceCostsPrice pdCustomerServiceCostsPrice;

    private IPDNationalAccount pdNationalAccount;

    private IPDLabelLayout pdLabelLayout;

    private IPDPlantDepartment pdPlantDepartment;

    private IPDAcquisitionCode pdAcquisitionCode;

    private IPDClientBillingInfo pdClientBillingInfo;

    private IPDCustomerTransportArticle pdCustomerTransportArticle;

    private IPDBankInstitution pdBankInstitution;

    private IPDDeliveryTerm pdDeliveryTerm;

    private IPDInvoiceFrequency pdInvoiceFrequency;

    private IPDLossGraceScheme pdLossGraceScheme;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDEDIInfo pdEDIInfo;

    private IPDGeneralPriceList pdGeneralPriceList;

    private IPDCompetitor pdCompetitor;

    private IPDDeliveryPoint pdDeliveryPoint;

    private IPDDialogFlexFields pdDialogFlexFields;

    private IPDSizeDefinition pdSizeDefinition;

    private IPDCustomerDownPayment pdCustomerDownPayment;

    private IPDCustomerContainerType pdCustomerContainerType;

    /**
     * Eight placeholders, bound in the listed column order; the tabs only pad the statement text.
     */
    private static final String CREATELINK = "insert into customer_link ( "
            + "\t\tcustomer_link_id, " + "\t\tcustomer_id, " + "\t\tcustomernumber, " + "\t\tname, "
            + "\t\tlegacycustomernumber, " + "\t\tlanguagecode, " + "\t\tsystemuser_id, "
            + "\t\ttimestamp) " + "\tvalues ( ?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Seven placeholders bind in this order: customer number, name, customer id for the subquery,
     * legacy number, user, timestamp, customer id again. Language code is never bound; it is read
     * from the customer's row, so with no matching language it becomes null.
     */
    private static final String STORELINK = "update customer_link set " + "customernumber = ? , " + "name = ? , "
            + "\t\tlanguagecode = (select l.code from customer c, languages l "
            + "                   where c.language_id = l.language_id and "
            + "                          c.customer_id = ?), " + "\t\tlegacycustomernumber = ?, "
            + "   systemuser_id = ?, timestamp = ? where customer_id = ? ";

}
