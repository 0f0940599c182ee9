package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDARBalance;
import obvatia.dal.billing.IPDARTransLedgerAccounts;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDCSVExport;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDClientInvoiceHeader;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDEmployeeTurnoverGroup;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceAppendixDefinition;
import obvatia.dal.billing.IPDInvoiceCorrectionType;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceJob;
import obvatia.dal.billing.IPDInvoiceJobSchedule;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDLedgerAccountsPerProduct;
import obvatia.dal.billing.IPDLedgerAcctsPerTurnovergroup;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.billing.IPDMiscellaneousCharge;
import obvatia.dal.billing.IPDPaymentTransaction;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDPlantTurnoverGroup;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransTypeReasonCode;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDSoilBagTag;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDStatement;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.IPDTurnoverForecastHeader;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerDownPayment;
import obvatia.dal.customer.IPDCustomerDownPaymentInvLine;
import obvatia.dal.customer.IPDCustomerInvLineTypeTaxDef;
import obvatia.dal.customer.IPDCustomerInvLineTypeTogDef;
import obvatia.dal.customer.IPDCustomerProductTaxDef;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDDivision;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDProofOfVisitHistory;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr
{
    static final String SPACE   = " ";
    static final String CRLF    = "\r\n";
    static final String LF      = "\n";
    /**
     * The data-access objects are transient, so they are left out when the manager is serialized.
     */
    private transient IPDStates pdStates;
    private transient IPDCityCounty pdCityCounty;
    private transient IPDTaxGroup pdTaxGroup;
    private transient IPDTaxDefinition pdTaxDefinition;
    private transient IPDSpecialCharge pdSpecialCharge;
    private transient IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private transient IPDCustomerBillingComment pdCustomerBillingComment;
    private transient IPDInvoiceLineType pdInvoiceLineType;
    private transient IPDProductFinishingMethod pdProductFinishingMethod;
    private transient IPDRouteControl pdRouteControl;
    private transient IPDRouteStop pdRouteStop;
    private transient IPDTurnoverGroup pdTurnoverGroup;
    private transient IPDPlantTurnoverGroup pdPlantTurnoverGroup;
    private transient IPDEmployee pdEmployee;
    private transient IPDEmployeeTurnoverGroup pdEmployeeTurnoverGroup;
    private transient IPDPlantInvoiceLineType pdPlantInvoiceLineType;
    private transient IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
    private transient IPDStatus pdStatus;
    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDClientInvoiceHeader pdClientInvoiceHeader;
    private transient IPDInvoiceLine pdInvoiceLine;
    private transient IPDARTransaction pdARTransaction;
    private transient IPDRemitBatch pdRemitBatch;
    private transient IPDARTransactionType pdARTransactionType;
    private transient IPDCustomer pdCustomer;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDStatementLine pdStatementLine;
    private transient IPDStatement pdStatementHeader;
    private transient IPDSoilTicket pdSoilTicket;
    private transient IPDFinanceCharge pdFinanceCharge;
    private transient IPDARBalance pdARBalance;
    private transient IPDSoilCount pdSoilCount;
    private transient IPDSoilCountLine pdSoilCountLine;
    private transient IPDDepot pdDepot;
    private transient IPDDeliveryHistory pdDeliveryHistory;
    private transient IPDPackingNoteLine pdPackingNoteLine;
    private transient IPDCustomerActivities pdCustomerActivities;
    private transient IPDInvoiceJob pdInvoiceJob;
    private transient IPDInvoiceJobSchedule pdInvoiceJobSchedule;
    private transient IPDInvoiceAppendix pdInvoiceAppendix;
    private transient IPDInvoiceAppendixDefinition pdInvoiceAppendixDefinition;
    private transient IPDLedgerAcctsPerTurnovergroup pdLedgerAcctsPerTurnovergroup;
    private transient IPDARTransLedgerAccounts pdARTransLedgerAccounts;
    private transient IPDBankInstitution pdBankInstitution;
    private transient IPDStop pdStop;
    private transient IPDMiscellaneousCharge pdMiscellaneousCharge;
    private transient IPDPaymentTerms pdPaymentTerms;
    private transient IPDPlant pdPlant;
    private transient IPDCurrency pdCurrency;
    private transient IPDRoute pdRoute;
    private transient IPDStraightEvenReturn pdStraightEvenReturn;
    private transient IPDPackingNote pdPackingNote;
    private transient IPDDeliveryScan pdDeliveryScan;
    private transient IPDUniqueItemRoute pdUniqueItemRoute;
    private transient IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;
    private transient IPDCreditCardTransaction pdCreditCardTransaction;
    private transient IPDProduct pdProduct;
    private transient IPDContact pdContact;
    private transient IPDReasonCode pdReasonCode;
    private transient IPDEmailSetting pdEmailSetting;
    private transient IPDCustomerProductTaxDef pdCustomerProductTaxDef;
    private transient IPDCustomerProductTogDef pdCustomerProductTogDef;
    private transient IPDTurnoverForecastHeader pdTurnoverForecastHeader;
    private transient IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private transient IPDCustomerInvLineTypeTaxDef pdCustomerInvLineTypeTaxDef;
    private transient IPDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;
    private transient IPDCustomerBillingInfo pdCustomerBillingInfo;
    private transient IPDBusinessUnit pdBusinessUnit;
    private transient IPDDivision pdDivision;
    private transient IPDProofOfVisitHistory pdProofOfVisitHistory;
    private transient IPDLedgerAccountsPerProduct pdLedgerAccntsPerProduct;
    private transient IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
    private transient IPDInvoiceCorrectionType pdInvoiceCorrectionType;
    private transient IPDWorkOrder pdWorkOrder;
    private transient IPDCSVExport pdCSVExport;
    private transient IPDWeekStatistics pdWeekStatistics;
    private transient IPDRouteAssistantTransaction pdRouteAssistantTransaction;
    private transient IPDPaymentTransaction pdPaymentTransaction;
    private transient IPDDistributionPoint pdDistributionPoint;
    private transient IPDCashApplication pdCashApplication;
    private transient IPDBagTag pdBagTag;
    private transient IPDDeliveryVariations pdDeliveryVariations;
    private transient IPDCleanCountDelivery pdCleanCountDelivery;
    private transient IPDRouteTransTypeReasonCode pdRouteTransTypeReasonCode;
    private transient IPDRouteTransaction pdRouteTransaction;
    private transient IPDAutoSoilQuantity pdAutoSoilQuantity;
    private transient IPDSoilBagTag pdSoilBagTag;
    private transient IPDClientDeliveryNote pdClientDeliveryNote;
    private transient IPDLegalEntity pdLegalEntity;
    private transient IPDCustomerDownPayment pdCustomerDownPayment;
    private transient IPDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;


    /**
     * SimpleDateFormat is not thread-safe, and these instances are shared by every call on this
     * service bean, so they must not be used from concurrent calls. For example, the first pattern
     * formats to "20240131_14h05" and the second to "31.01.2024 14:05:09".
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
    private final SimpleDateFormat sdfTime = new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");

    /**
     * The tax group is loaded before it is removed, because its country and code are still needed
     * after the row is gone.
     */
    public void deleteTaxGroup(long id) throws ServerArchipelException
    {
        Transaction trans = null;

        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            TaxGroup tg = new TaxGroup(id);
            pdTaxGroup.load(trans, tg);

            pdTaxGroup.remove(trans, id);

            //deleting the corresponding tax groups for other countries for which we have defined taxes
            if(tg.getCountry().isDefineTax())
                pdTaxGroup.deleteTaxGroupsOfForeignCountries(trans, tg.getCode());

            trans.commit();
        }
        catch (Exception ex)
        {
            // A failure at any step rolls back the whole delete, including the removal of the
            // group itself.
            if (trans != null) trans.rollback();

            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            // The transaction is released on every path. This runs even when getTransaction failed
            // and trans is still null.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * This is a read-only call with no commit. It returns null when loading fails and the error
     * goes to the exception handler.
     */
    public ArrayList loadDefaultTaxGroups() throws ServerArchipelException
    {
        Transaction trans = null;

        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdTaxGroup.loadDefaultTaxGroups(trans);
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return null;
    }

    /**
     * The stateID parameter is not read here, and only the definitions in the list are stored. On
     * failure nothing is rolled back before the release, unlike the deletes in this class.
     */
    public void updateTaxDefinitions(long stateID, ArrayList taxDefinitions) throws ServerArchipelException
    {
        Transaction trans = null;

        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdTaxDefinition.storeAll(trans, taxDefinitions);
            trans.commit();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    //CUSTOMERSPECIALCHARGE
    public ArrayList getAllCustomerSpecialCharges(long customerID) throws ServerArchipelException
    {

        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdCustomerSpecialCharge.loadAll(trans, customerID, false);
        }
        finally
        {
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);

        }
    }

    /**
     * The onlyPerWeight flag is passed on to the data layer, together with the same false argument
     * that the other overload uses.
     */
    public ArrayList getAllCustomerSpecialCharges(long customerID, boolean onlyPerWeight) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdCustomerSpecialCharge.loadAll(trans, customerID, false, onlyPerWeight);
        }
        finally
        {
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);

        }
    }

    /**
     * This method always returns null, whatever selection criteria it is given.
     */
    public ArrayList getAllCustomerSpecialCharges(SelectionCriteria sc) throws ServerArchipelException
    {
        return null;
    }

    /**
     * This load and the delete below call the data object without a transaction of their own. The
     * object is built with a composite key: the customer plus the special charge id.
     */
    public PersistentObject getCustomerSpecialCharge(long customer_id, long specialcharge_id) throws ServerArchipelException
    {
        CustomerSpecialCharge obj = new CustomerSpecialCharge();
        obj.setCustomer(new Customer(customer_id));
        obj.setID(specialcharge_id);
        pdCustomerSpecialCharge.load(obj);
        return obj;
    }

    /**
     * The customer-specific charge wins when one exists, and the general special charge is the
     * fallback. The return type is PersistentObject because the caller may get either class back.
     */
    public PersistentObject getCustomerSpecialChargeORSpecialCharge(long customerID, long specialChargeID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            try
            {
                // HelperService.getIDByCode looks up the CUSTOMERSPECIALCHARGE row for this
                // customer and charge. When no row matches it throws ExhaustedResultSetException,
                // and that exception is how the fallback below is chosen.
                customerID = HelperService.getIDByCode(trans, "CUSTOMERSPECIALCHARGE", "CUSTOMER_ID", "CUSTOMER_ID", customerID, "SPECIALCHARGE_ID", specialChargeID);

                CustomerSpecialCharge customerSpecialCharge = new CustomerSpecialCharge();
                customerSpecialCharge.setCustomer(new Customer(customerID));
                customerSpecialCharge.setID(specialChargeID);
                pdCustomerSpecialCharge.load(trans, customerSpecialCharge);
                return customerSpecialCharge;
            }
            catch (ExhaustedResultSetException erse)
            {
                //no customer specific charge, fall back to the general special charge
                SpecialCharge specialCharge = new SpecialCharge(specialChargeID);
                // The general charge is loaded in the same transaction. If this load also fails,
                // the outer catch handles the error and the method returns null.
                pdSpecialCharge.load(trans, specialCharge);
                return specialCharge;
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer .handle(e);
        }
        finally
        {
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
        // This line is reached only after the exception handler has dealt with a failure, so
        // callers can get null back.
        return null;
    }

    public void deleteCustomerSpecialCharge(long customer_id, long specialcharge_id) throws ServerArchipelException
    {
        pdCustomerSpecialCharge.remove(customer_id, specialcharge_id);
    }

    //CUSTOMERBILLINGCOMMENT
    public ArrayList getAllCustomerBillingComments(SelectionCriteria sc) throws ServerArchipelException { return null;}
    public void deleteCustomerBillingComment(long id, int type) throws ServerArchipelException { pdCustomerBillingComment.remove(id, type);}

    /**
     * This returns null if the lookup fails, once the error has gone through the exception
     * handler.
     */
    public InvoiceLineType getInvoiceLineTypeForType(int type) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager .getInstance().getTransaction(getSession());
            return pdInvoiceLineType .getInvoiceLineTypeForType(trans, type);
        }
        catch (Exception e)      {     ExceptionHandlerServer.handle(e);       }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * Each collectionType picks an insert and a delete statement for one link table, and the
     * statements are handed on to the data layer, which fills the parameters. Any type outside 1
     * to 6 returns at once, with no transaction opened and nothing written. The column order in
     * each statement is the order the data layer has to bind in, so the statements and the binding
     * calls have to change together.
     */
    public void updateSpecialChargesCollection(int collectionType, ArrayList parentIDs, ArrayList specialCharges) throws ServerArchipelException
    {

        String addSqlStatement = "" ;
        String removeSqlStatement = "";

        switch(collectionType)
        {
            case 1:
                //related charges for product groups
                //parentIDs => [0]: product group id
                    addSqlStatement = "insert into PRODUCTGROUPCHARGE(PRODUCTGROUP_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?)";
                    removeSqlStatement = "delete from PRODUCTGROUPCHARGE where PRODUCTGROUP_ID = ? and SPECIALCHARGE_ID = ?";
                break;
            // Type 2 is the only case with two parent keys: parentIDs[0] is the product id and
            // parentIDs[1] the finishing method id. A list with fewer than two entries fails at
            // the get(1) further down.
            case 2:
                //related charges for product-finishingmethod pairs
                    addSqlStatement = "insert into PRODUCTFINISHINGMETHODCHARGE(SPECIALCHARGE_ID, PRODUCT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
                    removeSqlStatement = "delete from PRODUCTFINISHINGMETHODCHARGE where SPECIALCHARGE_ID = ? and PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?";
                break;
            case 3:
                //related charges for finishing methods
                        addSqlStatement = "insert into FINISHINGMETHODCHARGE(FINISHINGMETHOD_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
                        removeSqlStatement = "delete from FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ? and SPECIALCHARGE_ID = ?";
                    break;
            case 4:
                //related charges for weighing categories
                addSqlStatement = "insert into WEIGHINGCATEGORYCHARGE (WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?)";
                removeSqlStatement = "delete from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ? and SPECIALCHARGE_ID = ?";
                break;
            // Types 5 and 6 both write INVOICELINETYPECHARGE, with the key columns in opposite
            // order. Type 5 puts the special charge first and type 6 the invoice line type first,
            // so the single parent id in parentIDs[0] fills whichever column is listed first.
            case 5:
                //related invoice line types for a special charge
                    addSqlStatement = "insert into INVOICELINETYPECHARGE(SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
                    removeSqlStatement = "delete from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? and INVOICELINETYPE_ID = ? ";
                break;
            case 6:
                //related charges for invoice line types
                addSqlStatement = "insert into INVOICELINETYPECHARGE(INVOICELINETYPE_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
                removeSqlStatement = "delete from INVOICELINETYPECHARGE where INVOICELINETYPE_ID = ? and SPECIALCHARGE_ID = ?";
                break;
            default:
                return;
        }


        Transaction trans = null;

        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Each type goes to the data object that owns its parent: product-finishing-method
            // pairs, invoice line types (5 and 6), and all the rest through the special charge
            // data object. The (Long) casts throw if parentIDs holds any other type, and that
            // error is rolled back and passed on like any other failure.
            if(collectionType == 2)
            {
                pdProductFinishingMethod.updateRelatedSpecialCharges(trans, addSqlStatement, removeSqlStatement, (Long)parentIDs.get(0), (Long)parentIDs.get(1), specialCharges);
            }
            else if(collectionType == 5 ||
                    collectionType == 6    )
            {
                pdInvoiceLineType.updateRelatedChildren(trans, addSqlStatement, removeSqlStatement, (Long)parentIDs.get(0), specialCharges);
            }
            else
            {
                pdSpecialCharge.updateRelatedChildren(trans, addSqlStatement, removeSqlStatement, (Long)parentIDs.get(0), specialCharges);
            }

            // The adds and removes done by the update call commit together here, so a failure part
            // way through leaves none of them stored.
            trans.commit();
        }
        catch (Exception ex)
        {
            // The transaction can still be null if getTransaction itself threw, so the rollback
            // only runs when one was obtained.
            if (trans != null)
                trans.rollback();

            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }       
    }

 }
