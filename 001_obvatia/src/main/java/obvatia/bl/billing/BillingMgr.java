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
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.Iterator;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.customer.CostCenter;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.RecordChangedException;
import obvatia.util.PORemoteDataContainer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.customer.Language;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.util.ITableRowHelper;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.util.Calendar;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.Session;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.HashMap;
import obvatia.exceptions.ReversePaymentException;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import obvatia.util.HelperTools;
import java.io.File;
import java.io.FileWriter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import java.util.Collections;
import java.util.Comparator;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.customer.CustomerProductTaxTurnoverDef;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.ExportRoutePlanningInfo;
import obvatia.bl.webservice.LinenAssist.DownloadRouteData;
import obvatia.bl.webservice.LinenAssist.ImportData;
import obvatia.bl.webservice.LinenAssist.SyncTransData;
import obvatia.exceptions.ABSSecurityException;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.delivery.Status;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import obvatia.bl.customer.CGPCountButtonDTO;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.dto.billing.DTORouteInfoCGP;
import java.util.List;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.mail.MailSender;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.Day;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.util.ABSResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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


    /**
     * @param collectionType
     * 1: product group, 2: product group and finishing method, 3: finishing method,
     * 4: weighing category, 5: invoice line types of a special charge,
     * 6: non fixed amount special charges of an invoice line type
     * @param parentIDs
     * the parent id; for collection type 2: [ProductGroupID, FinishingMethodID]
     * @return the related objects, or null for an unknown collection type or on error
     */
    public ArrayList loadSpecialCharges(int collectionType, ArrayList parentIDs) throws ServerArchipelException {
        String loadSqlStatement = "";
        switch (collectionType) {
            case 1:
                loadSqlStatement = "select PRODUCTGROUP_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " +
                        " from PRODUCTGROUPCHARGE where PRODUCTGROUP_ID = ?";
                break;
            case 2:
                // Type 2 must stay in the switch so the default branch does not return null for
                // it; its statement is never used.
                loadSqlStatement = null;
                break;
            case 3:
                loadSqlStatement = "select FINISHINGMETHOD_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " +
                        "from FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ?";
                break;
            case 4:
                loadSqlStatement = "select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " +
                        " from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?";
                break;
            case 5:
                loadSqlStatement = "select SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP " +
                        "from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? ";
                break;
            // Only special charges whose FIXEDAMOUNT flag is 'N' are returned for type 6.
            case 6:
                loadSqlStatement = "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, " +
                        "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP " +
                        "from INVOICELINETYPECHARGE, SPECIALCHARGE " +
                        "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? " +
                        "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID " +
                        "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ";
                break;
            default:
                return null;
        }

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Collection type 2 uses no SQL text and needs two parent ids, the product group id at
            // index 0 and the finishing method id at index 1; every other type reads only index 0,
            // and an empty list throws there and the method returns null.
            if (collectionType == 2) {
                return pdProductFinishingMethod.loadRelatedSpecialCharges(trans,
                        ((Long) parentIDs.get(0)).longValue(), ((Long) parentIDs.get(1)).longValue(), 1);

            } else if (collectionType == 5) {
                return pdInvoiceLineType.loadRelatedChildren(trans, loadSqlStatement, (Long) parentIDs.get(0),
                        "obvatia.bl.billing.InvoiceLineType");
                
            } else {
                return pdSpecialCharge.loadRelatedChildren(trans, loadSqlStatement, (Long) parentIDs.get(0),
                        "obvatia.bl.billing.SpecialCharge");
            }
        } catch (Exception ex) {
            //Try to trace at least the original error
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }

        }
        return null;
    }

    public ArrayList getAllPGFMSpecialCharges(long productGroupID, long finMethodID) throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdSpecialCharge.getAllPGFMSpecialCharges(trans, productGroupID, finMethodID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    //************************** START InvoiceLineTypes **********************************
    
    public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceLineType.getAllInvoiceLineTypeChild(trans, sc);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getAllInvoiceLineTypeChildPerPlant(SelectionCriteria sc, long plantId,
            long customerBudgetDefStartDate, long customerBudgetDefEndDate, long customerID)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceLineType.getAllInvoiceLineTypeChildPerPlant(trans, sc, plantId,
                    ABSUtil.fromLongToDate(customerBudgetDefStartDate), ABSUtil.fromLongToDate(customerBudgetDefEndDate), customerID);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc, long contractPurchaseOrderID)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceLineType.getAllInvoiceLineTypeChild(trans, sc, contractPurchaseOrderID);

        } catch (Exception ex) {
            // Unlike the other lookups, this overload drops the exception without logging it and
            // returns null.
            return null;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    
    //************************** END InvoiceLineTypes **********************************

    //************************** START Route Controls **********************************

    public ArrayList getAllAvailableRouteControls(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteControl.getAvailableRouteControl(trans, sc);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getRouteControls(ArrayList idList) throws ServerArchipelException {
        // A null or empty id list gives null rather than an empty list.
        if(idList == null || idList.size() < 1)
            return null;
        else {
            ArrayList objList = new ArrayList(idList.size());
            Iterator itList = idList.iterator();
            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());
                // Every id must be a Long, otherwise the cast fails; there is no catch, so a
                // failed load ends the whole call and the route controls already loaded are
                // discarded.
                while (itList.hasNext()) {
                    long id = ((Long) itList.next()).longValue();
                    RouteControl obj = new RouteControl(id);
                    pdRouteControl.load(trans, obj);
                    boolean hasOnlyPickStops = pdStop.routeControlHasOnlyPickUpStops(trans, id);
                    obj.setHasOnlyPickStops(hasOnlyPickStops);
                    objList.add(obj);
                }
            } finally {
                // The release runs without a null check, so a failure to obtain the transaction
                // also passes a null transaction to the release.
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            return objList;
        }
    }

    public long addRouteControl(RouteControl obj) throws ServerArchipelException {
        return pdRouteControl.create(obj);
    }

    /**
     * Adds a collection of route controls using one transaction, committing after each
     * route control, and sets the created ids on the given objects.
     */
    public ArrayList addRouteControl(ArrayList<RouteControl> objList) throws ServerArchipelException {
        // A null list is returned as null without opening a transaction; an empty list opens one,
        // commits nothing and is returned unchanged.
        if(objList == null)
            return null;

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator<RouteControl> itList = objList.iterator();
            while (itList.hasNext()) {
                RouteControl obj = itList.next();
                int originalPackingStatus = obj.getPackingstatus();
                long id = pdRouteControl.create(trans, obj);
                obj.setID(id);

                // The create call can change the packing status of the object; when a status of 1
                // was changed by it, the resulting status is written back to PACKINGSTATUS in a
                // separate update within the same transaction, before the commit.
                if(originalPackingStatus == 1 &&
                        obj.getPackingstatus() != originalPackingStatus) {
                    // The timestamp, the systemuser_id and the packingfinished fields have
                    // been set in the database so we need to update the packingstatus in
                    // a second time
                    pdRouteControl.updateColumn(trans, "ROUTECONTROL",
                        "PACKINGSTATUS", id, Integer.valueOf(obj.getPackingstatus()),
                        2);
                }
                // Committing inside the loop makes every route control persist on its own, so a
                // failure on a later entry leaves the earlier ones stored and leaves their ids set
                // on the objects; there is no catch here, so the exception reaches the caller
                // after the transaction is released.
                trans.commit();
            }
        } finally {
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
        return objList;
    }

    public void updateRouteControl(RouteControl obj) throws ServerArchipelException {
        pdRouteControl.store(obj);
    }

    public void updateRouteControlNoTimeStampCheck(RouteControl obj) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdRouteControl.storeInfo(trans, obj);
            trans.commit();
        } catch (Exception ex) {
            // The exception is handled before the rollback, so the rollback only runs if handling
            // the exception does not throw.
            ExceptionHandlerServer.handle(ex);
            if(trans != null) {
                trans.rollback();
            }
        } finally {
            if(trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public void deleteRouteControl(long id) throws ServerArchipelException {
        pdRouteControl.remove(id);
    }

    public ArrayList uploadRouteControlsFromPocketPC(CallbackObject pl, Employee employee, ArrayList routeControls, ArrayList safety, String directory, String configVersion, ArrayList garmentFlagsPerCust, ArrayList garmToReplacePerCust, ArrayList invTransPerCust, ArrayList invTransContractPerCust, String plantCode, String pdaCode) throws ServerArchipelException {
        return uploadRouteControlsFromPocketPC(pl, employee, routeControls, safety, directory, configVersion, garmentFlagsPerCust,
            garmToReplacePerCust, invTransPerCust, invTransContractPerCust, null, plantCode, pdaCode);
    }

    public ArrayList uploadRouteControlsFromPocketPC(CallbackObject pl, Employee employee, ArrayList routeControls,
        ArrayList safety, String directory, String configVersion, ArrayList garmentFlagsPerCust,
        ArrayList garmToReplacePerCust, ArrayList invTransPerCust, ArrayList invTransContractPerCust, RALogFile log,
        String plantCode, String pdaCode) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return billingService.uploadRouteControlsFromPocketPC(trans, pl, employee, routeControls, safety, directory,
                    configVersion, garmentFlagsPerCust, garmToReplacePerCust, invTransPerCust, invTransContractPerCust,
                    log, plantCode, pdaCode);
        } finally {
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public long getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return ABSUtil.fromDateToLong(billingService.getDefaultStartDateForInvoiceLineAdjust(trans, invoiceLineID));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // -999 is returned as the marker for a failed lookup instead of a date value.
            return -999L;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return billingService.getRouteControlForRouteAndDate(trans, routeID, deliveryDate);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * this is a read only method - for each given route control the route control
     * of its route and driving date is read
     * @param routeControls - route controls giving the routes and driving dates
     * @return array of the found route controls, or null if none are given or on error
     * @throws ServerArchipelException
     * */
    public RouteControlsArray getRouteControlsForRouteAndDate(RouteControlsArray routeControls)
            throws ServerArchipelException {
        // A null wrapper, a null list or an empty list all yield null rather than an empty array.
        if (routeControls == null || routeControls.getRouteControls() == null
                || routeControls.getRouteControls().size() == 0) {
            return null;
        } else {
            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());

                RouteControlsArray newData = new RouteControlsArray();
                newData.setRouteControls(new ArrayList(routeControls.getRouteControls().size()));

                RouteControl rc = null;
                Iterator it = routeControls.getRouteControls().iterator();
                // The result keeps the order of the input and holds one entry per input route
                // control, including whatever the lookup returns for a route and date with no
                // route control.
                while (it.hasNext()) {
                    rc = (RouteControl) it.next();
                    newData.getRouteControls().add(billingService.getRouteControlForRouteAndDate(trans,
                            rc.getRoute().getID(), rc.getDrivingDate()));
                }
                return newData;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            } finally {
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
            }
            return null;
        }
    }

    //this method returns ONLY ONE Route Control
    public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate,
            boolean excludeCompletedRouteControl) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            RouteControl routecontrol = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, routeID,
                    deliveryDate, excludeCompletedRouteControl);
            if (routecontrol != null) {
                //always look at DB for the totals as they are main truth
                routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans.getConnection(),
                        routecontrol);
            }
            return routecontrol;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public PersistentObject getRouteControlForRouteAndDateC(long routeID, long ldeliveryDate)
            throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The route control id is looked up by route and driving date; the plant and its
            // country's default currency are loaded before the totals are filled, because the
            // totals calculation uses them.
            long rcID = HelperService.getIDByCode(trans, "ROUTECONTROL",
                    "ROUTECONTROL_ID", "ROUTE_ID", Long.valueOf(routeID),
                    "DRIVINGDATE", deliveryDate);
            RouteControl routecontrol = new RouteControl(rcID);
            pdRouteControl.load(trans, routecontrol);
            //get also the plant and the currency for calculating the total amounts
            pdPlant.load(trans, routecontrol.getPlant());
            pdCurrency.load(trans, routecontrol.getPlant().getCountry().getDefaultCurrency());
            //always look at DB for the totals as they are main truth
            routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans.getConnection(),
                    routecontrol);
            return routecontrol;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getRouteControlsForDriverDeparture(long employeeNumber, boolean onlyExported)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteControl.getCollectionForDriverDeparture(trans, employeeNumber, onlyExported);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    //************************** END Route Controls **********************************

    //*************************** Turnover Group **************************

    public ArrayList getAllTurnoverGroupsCombo(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdTurnoverGroup.getCollection(trans, sc, false, false);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getTurnoverGroupsNotLinkedToVATCodes() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdTurnoverGroup.getTurnoverGroupsNotLinkedToVATCodes(trans);
        } finally {
            // The release runs without a null check, and there is no catch, so any error reaches
            // the caller after the release.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getTurnoverGroupsNotAllocatable() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdTurnoverGroup.getTurnoverGroupsNotAllocatable(trans);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public ArrayList getTurnoverGroupsForPlant (long plantID) throws ServerArchipelException 
    {
    	// The plant condition selects the plant turnover group links of the given plant; only
    	// their turnover groups are returned, in the order of the links, and no transaction is
    	// opened here.
    	SelectionCriteria sc = new SelectionCriteria();
    	sc.addCondition("plant", 1, Long.valueOf(plantID), 9);
    	ArrayList aux = pdPlantTurnoverGroup.getCollection(sc);
    	ArrayList res = new ArrayList();
    	Iterator it = aux.iterator();
    	while (it.hasNext()) 
    	{
    		PlantTurnoverGroup tg = (PlantTurnoverGroup) it.next();
    		res.add(tg.getTurnoverGroup());
    	}
    	return res;
    }

    //************************** Start PlantTurnoverGroup **************************

    public ArrayList getAllPlantTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
        return pdPlantTurnoverGroup.getCollection(sc);
    }

    public PersistentObject getPlantTurnoverGroup(long plantID, long turnoverGroupID) throws ServerArchipelException {
        PlantTurnoverGroup obj = new PlantTurnoverGroup();
        obj.setPlant(new Plant(plantID));
        obj.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
        pdPlantTurnoverGroup.load(obj);
        return obj;
    }

    public long addPlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
        return pdPlantTurnoverGroup.create(obj);
    }

    public void updatePlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
        pdPlantTurnoverGroup.store(obj);
    }

    public void deletePlantTurnoverGroup(long plantID, long turnoverGroupID, boolean bDeleteEmpTurnOverGroup) throws ServerArchipelException {
        pdPlantTurnoverGroup.remove(plantID, turnoverGroupID, bDeleteEmpTurnOverGroup);
    }

    //************************** End PlantTurnoverGroup **************************



    //************************** Start EmployeeTurnoverGroup **************************

    public ArrayList getAllEmployeeTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
        return pdEmployeeTurnoverGroup.getCollection(sc);
    }

    public PersistentObject getEmployeeTurnoverGroup(long empID, long turnoverGroupID) throws ServerArchipelException {
        EmployeeTurnoverGroup obj = new EmployeeTurnoverGroup();
        obj.setEmployee(new Employee(empID));
        obj.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
        pdEmployeeTurnoverGroup.load(obj);
        return obj;
    }

    public long addEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
        return pdEmployeeTurnoverGroup.create(obj);
    }

    public void updateEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
        pdEmployeeTurnoverGroup.store(obj);
    }

    public void deleteEmployeeTurnoverGroup(long empID, long turnoverGroupID) throws ServerArchipelException {
        pdEmployeeTurnoverGroup.remove(empID, turnoverGroupID);
    }

    //************************** End EmployeeTurnoverGroup **************************

    //************************** Start PlantInvoiceLineType **************************

    public ArrayList getAllPlantInvoiceLineTypes(SelectionCriteria sc) throws ServerArchipelException {
        return pdPlantInvoiceLineType.getCollection(sc);
    }

    public PersistentObject getPlantInvoiceLineType(long plantID, long invoiceLineTypeID) throws ServerArchipelException {
        PlantInvoiceLineType obj = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // The object only carries the plant and invoice line type ids until loadInfo fills it;
            // if loading throws, the exception reaches the caller and the object is not returned.
            obj = new PlantInvoiceLineType();
            obj.setPlant(new Plant(plantID));
            obj.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));

            pdPlantInvoiceLineType.loadInfo(trans, obj, true);
        } finally {
            // The release runs even when obtaining the transaction failed and the transaction is
            // still null.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return obj;
    }

	@Override
	public long addPlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
		// Only ServerArchipelException triggers a rollback here. The transaction is released in
		// every case.
		Transaction trans = null;
		long id = 0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			id = pdPlantInvoiceLineType.create(trans, obj, true);

			trans.commit();
			return id;
		} catch (ServerArchipelException ex) {
			if (trans != null)
				trans.rollback();
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void updatePlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
		pdPlantInvoiceLineType.store(obj);
	}

	@Override
	public void deletePlantInvoiceLineType(long plantID, long invoiceLineTypeID) throws ServerArchipelException {
	}

	@Override
	public void updatePlantInvoiceLineTypes(long plantID, ArrayList invoiceLineTypes)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPlantInvoiceLineType.storeAll(trans, plantID, invoiceLineTypes);
			SelectionCriteria sc = new SelectionCriteria();
			// This criteria object is built but never passed to any call.
			sc.addCondition("plant", 1, Long.valueOf(plantID), 9);

		} catch (Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null)
				trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/** INVOICE FREQUENCY */
	@Override
	public ArrayList getAllPlantInvoiceFrequencys(SelectionCriteria sc) throws ServerArchipelException {
		return pdPlantInvoiceFrequency.getCollection(sc);
	}

	@Override
	public PersistentObject getPlantInvoiceFrequency(long plantID, long invoiceFrequencyID)
			throws ServerArchipelException {
		PlantInvoiceFrequency obj = new PlantInvoiceFrequency();
		obj.setPlant(new Plant(plantID));
		obj.setInvoiceFrequency(new InvoiceFrequency(invoiceFrequencyID));
		pdPlantInvoiceFrequency.load(obj);
		return obj;
	}

	@Override
	public long addPlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException {
		return pdPlantInvoiceFrequency.create(obj);
	}

	@Override
	public void updatePlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException {
		pdPlantInvoiceFrequency.store(obj);
	}

	@Override
	public void deletePlantInvoiceFrequency(long plantID, long invoiceFrequencyID, int documenttype)
			throws ServerArchipelException {
		pdPlantInvoiceFrequency.remove(plantID, invoiceFrequencyID, documenttype);
	}

	/**
	 * The read methods below return null when the exception handler swallows an error, so callers
	 * must be ready for null as well as an empty list.
	 */
	@Override
	public ArrayList getInvoiceNumbersForRouteControls(ArrayList routeControls) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoiceNumbersForRouteControls(trans, routeControls);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	@Override
	public ArrayList getInvoicesToPrintForRouteControls(ArrayList routeControls, boolean orderByStopNrAsc)
			throws ServerArchipelException {
		 
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoicesToPrintForRouteControls(trans, routeControls, orderByStopNrAsc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
		 
	}

	@Override
	public ArrayList getInvoicesToPrintForDeliveryNotes(ArrayList deliveryNotes)
			throws ServerArchipelException {
		 
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoicesToPrintForDeliveryNotes(trans, deliveryNotes);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
		 
	}

	@Override
	public ArrayList getSoilTicketIDsForRouteControls(ArrayList routeControls) throws ServerArchipelException {
		// The flag chooses whether soil ticket IDs (true) or soil ticket numbers (false) are
		// returned.
		return getSoilTicketNumbersForRouteControls(routeControls, true);
	}

	@Override
	public ArrayList getSoilTicketNumbersForRouteControls(ArrayList routeControls) throws ServerArchipelException {
		return getSoilTicketNumbersForRouteControls(routeControls, false);
	}

	@Override
	public ArrayList getSoilTicketNumbersForRouteControls(ArrayList routeControls, boolean soilTicketID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSoilTicket.getSoilTicketNumbersForRouteControls(trans, routeControls, soilTicketID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	@Override
	public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, boolean allBu) throws ServerArchipelException {
		ArrayList array = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// There is no catch here, so DAL exceptions reach the caller directly, unlike the
			// other readers.
			array = pdInvoiceHeader.getCollection(trans, sc, Boolean.valueOf(allBu));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return array;
	}

	@Override
	public PersistentObject getInvoiceHeader(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return billingService.getInvoiceHeader(trans, id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Reads the invoice information after a special order was updated.
	 */
	public ArrayList getInvoiceInfoAfterUpdateOfSpecialOrder(long invoiceID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoiceInfoAfterUpdateOfSpecialOrder(trans, invoiceID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void updateInvoiceHeader(InvoiceHeader obj) throws ServerArchipelException {
		updateInvoiceHeader(obj, false);
	}

	@Override
	public void updateInvoiceHeader(InvoiceHeader obj, boolean updateRCSettlementStatus)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The header is stored before the route control amounts and subset info are
			// recalculated, so those updates read the new header values. The
			// updateRCSettlementStatus flag is not used here.
			pdInvoiceHeader.store(trans, obj);
			InvoiceHeader invoiceHeader = obj;
			if (invoiceHeader.getRouteControl() != null) {
				pdInvoiceHeader.updateRCPrebillAndPayThisAmount(trans, invoiceHeader.getRouteControl());
			}
			pdInvoiceHeader.updateSubsetExtraInfo(trans, invoiceHeader, null);
			trans.commit();
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void deleteInvoiceHeader(long id) throws ServerArchipelException {
	}

	@Override
	public void deleteInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Transaction trans = null;
		long id = invoiceHeader.getID();

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// A missing invoice returns quietly without any change. If both the split-up and the
			// credited checks below match, the consolidated-invoice siblings replace the split-up
			// list.
			if (!pdInvoiceHeader.existsInvoice(trans, invoiceHeader.getID())) {
				return;
			}

			ArrayList<InvoiceHeader> addInvoices = null;
			pdInvoiceHeader.loadInfo(trans, invoiceHeader);

			if (invoiceHeader.getSplitUpCode() != null && invoiceHeader.getCustomer() != null) {
				addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(
					trans
					, id
					, invoiceHeader.getCustomer().getID()
					, invoiceHeader.getInvoiceDate()
					, invoiceHeader.getInvoiceFrequency().getID()
					, invoiceHeader.getInvoiceBusinessUnit().getID()
					, 0
					, "1" );
			}
			if (invoiceHeader.getCreditedInvoiceHeader() != null) {
				addInvoices = pdInvoiceHeader.getBrothersPartofConsolidatedInvoice(
					trans
					, id
					, "1" );
			}
			if (addInvoices == null) {
				addInvoices = new ArrayList<InvoiceHeader>();
			}
			// The invoice itself is always added last, so every later step deletes and resets the
			// given invoice together with its related invoices in one transaction.
			addInvoices.add(invoiceHeader);

			// Additional info is cleaned before the headers are removed. Route control amounts and
			// invoice status are recomputed only after removal, so the deleted invoices no longer
			// count toward them.
			pdInvoiceHeader.cleanAdditionalInfo(trans, addInvoices);
			pdInvoiceHeader.remove(trans, addInvoices);
			pdInvoiceHeader.updateRCPrebillAndPayThisAmount(trans, addInvoices);
			pdInvoiceHeader.resetRCInvoiceStatus(trans, addInvoices);

			ArrayList<Long> packingNotesIDs = pdPackingNote.getPackingNotesForDeletedTestInvoices(trans, addInvoices);
			pdPackingNote.updateInvoiceStatus(trans, packingNotesIDs);

			trans.commit();
		} catch (NoDataFoundException ndfe) {
			ExceptionHandlerServer.handleWithLogOnly(ndfe, ndfe.getMessage());
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl rc)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans, rc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns a list holding the error message text and the end-process flag.
	 */
	@Override
	public ArrayList updateInvoiceHeaderRouteControl(ArrayList invoiceHeaders, RouteControl rc)
			throws ServerArchipelException {
		return updateInvoiceHeaderRouteControl(invoiceHeaders, rc, false);
	}

	@Override
	public ArrayList updateInvoiceHeaderRouteControl(ArrayList invoiceHeaders, RouteControl rc,

			boolean checkInvoiceDate) throws ServerArchipelException {
		return updateInvoiceHeaderRouteControl(invoiceHeaders, rc, checkInvoiceDate, false);
	}

	/**
	 * Assigns the given invoices to the route control.
	 * Returns a list holding the error message text and the end-process flag.
	 */
	@Override
	public ArrayList updateInvoiceHeaderRouteControl(ArrayList invoiceHeaders, RouteControl rc
			, boolean checkInvoiceDate, boolean assignRoute) throws ServerArchipelException {

		ArrayList returnInfo = new ArrayList();
		boolean END_PROCESS = false;
		String EMPTY = "";
		// A null list returns an empty message and the false flag, without touching the database.
		if (invoiceHeaders == null) {
			returnInfo.add(EMPTY);
			returnInfo.add(END_PROCESS);
			return returnInfo;
		}
		Transaction trans = null;
		// The settled status ID is resolved once per call, and invoices with that status are
		// rejected below. The lookup is outside the try, so a failure here propagates before any
		// transaction is opened.
		long statusIdSettled = AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale());
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());


			String errorMsg;
			String errorMsgToShow = null;
			Iterator it = invoiceHeaders.iterator();

			boolean isFirstIH = true;

			// Each invoice is loaded inside the shared transaction, so a failure on any one of
			// them rolls back the assignments already made for the earlier ones.
			while (it.hasNext()) {
				// load the invoice header information
				InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
				pdInvoiceHeader.load(trans, invoiceHeader);

				// the route must have a route control on the driving date
				if (isFirstIH) {
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("drivingDate", 1, rc.getDrivingDate(), 9);
					ArrayList ar = pdRouteControl.getAllRouteControlsForSpecialOrders(
							trans
							, sc
							, invoiceHeader.getCustomer().getID()
							, rc.getRoute().getID()
							, assignRoute
							, assignRoute? invoiceHeader.getInvoiceType() == 2 : false
							);
					if (ar == null || ar.size() == 0) {
						errorMsg = null;
						errorMsg = getResourceBundle().getString("msgErrorRoute2");
						returnInfo.add(errorMsg);
						returnInfo.add(END_PROCESS);
						return returnInfo;
					}
					isFirstIH = false;
				}
				Stop stop = null;
				long packingNoteID = 0;
				boolean isSpecialOrder = false;
				// A failed packing note lookup is ignored and leaves packingNoteID at 0, so the
				// invoice is then treated as an ordinary order rather than a special one.
				try {
					packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(
						trans, invoiceHeader.getID(), 5 );
					if (packingNoteID != 0) {
						isSpecialOrder = true;
					}
				} catch (Exception e) {
					// do nothing
				}
				// Get the stop for the customer on the assigned driving date
				if (checkInvoiceDate) {
					stop = billingService.getStopForRouteControlAndCustomer(trans
							, invoiceHeader.getCustomer()
							, rc
							, null
							, invoiceHeader.getInvoiceDate()
							, isSpecialOrder);
				} else {
					stop = billingService.getStopForRouteControlAndCustomer(trans
							, invoiceHeader.getCustomer()
							, rc
							, isSpecialOrder);
				}
				// Check whether the invoice is settled or the stop is not usable
				errorMsg = null;
				if (invoiceHeader.getStatus().getID() == statusIdSettled) {
					errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " "
							+ "is already settled. " + getResourceBundle().getString("msgBilling10") + ". ";
				}
				if (stop != null) {
					if (stop.getStatus() == 1) {
						errorMsg = 
								getResourceBundle().getString("msgInvoice") + " "
								+ invoiceHeader.getInvoiceNumber() 
								+ " " 
								+ getResourceBundle().getString("msgNotAssigned")
								+ " " 
								+ getResourceBundle().getString("msgBilling10") + ". " 
								+ getResourceBundle().getString("msgBilling1");
					} else if (stop.getStatus() == 2) {
						errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber()
								+ " " + getResourceBundle().getString("msgNotAssigned") + " "
								+ getResourceBundle().getString("msgBilling2") + " "
								+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " "
								+ stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "
								+ getResourceBundle().getString("msgBilling3") + " "
								+ stop.getMoveToStop().getRouteControl().getDrivingDate() + " " + ". "
								+ getResourceBundle().getString("msgBilling8");
					}
				}
				// Messages for several invoices are joined with newlines. Any text at all in
				// errorMsgToShow means at least one invoice was skipped or had soil tickets
				// completed.
				if (errorMsg != null) {
					if (errorMsgToShow == null) {
						errorMsgToShow = "";
					} else {
						errorMsgToShow += "\n";
					}
					errorMsgToShow += errorMsg;
					continue;
				}
				// Update InvoiceHeader with route control data
				pdInvoiceHeader.updateInvoiceHeaderRouteControl(trans, invoiceHeader, rc, stop);
				// update routecontrol for soil tickets if necessary
				pdSoilTicket.updateRouteControl(trans, invoiceHeader.getInvoiceNumber(), rc, stop);

				boolean soilTicketCompleted = false;
				// A soil count status of 3 completes this invoice's unprocessed soil tickets. The
				// completion call runs even when the query returns no tickets, and only a
				// non-empty result adds the "completed" message.
				if (rc != null && rc.getSoilcountstatus() == 3) {
					// update the not processed Soil Tickets to processed
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("invoiceNumber", 1,
							Long.valueOf(invoiceHeader.getInvoiceNumber()), 9);
					sc.addCondition("processed", 1, "N",
							9);
					ArrayList soilTickets = pdSoilTicket.getCollection(trans, sc);
					if (soilTickets != null && soilTickets.size() > 0) {
						soilTicketCompleted = true;
					}
						new SettlementAndSoilCountProcessing(getSession()).completeSoilTickets(trans, null, soilTickets, rc);
				}
				if (soilTicketCompleted) {
					if (errorMsgToShow == null) {
						errorMsgToShow = "";
					} else {
						errorMsgToShow += "\n";
					}
					errorMsgToShow += getResourceBundle().getString("msgSoil") + " "
							+ invoiceHeader.getInvoiceNumber() + " "
							+ getResourceBundle().getString("msgIsCompleted");
				}
				// for special orders make sure delivery note and rc assignments are the same
				try {
					if (packingNoteID > 0) {
						stop.getRouteControl().setRoute(rc.getRoute());
						pdPackingNote.updatePackingNoteWithStop(trans, packingNoteID, stop);
					}
				} catch (Exception erse) {
					ExceptionHandlerServer.handleWithLogOnly(erse, erse.getMessage());
				}
			}// while
			
			// All invoices are committed together, including when some of them were skipped with
			// messages. END_PROCESS is always false in every returned list.
			trans.commit();
			
			returnInfo.add(errorMsgToShow);
			returnInfo.add(END_PROCESS);
			return returnInfo;
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only after the exception handler returns without throwing. Callers then get null
		// instead of the two-element list.
		return null;
	}

	public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, String orderByColumn, int memoryImprove)
			throws ServerArchipelException {
		return getAllInvoiceHeaders(sc, orderByColumn, null, memoryImprove);
	}

	
	@Override
	public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, String orderByColumn)
			throws ServerArchipelException {
		return getAllInvoiceHeaders(sc, orderByColumn, null, 0);
	}

	public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, String orderByColumn, Boolean missingPrice, int memoryImprove)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A value of 0 selects the standard query and 1 selects the memory-improved query. Any
			// other value uses the dynamic query with fixed options.
			if (memoryImprove == 0) {
				return pdInvoiceHeader.getCollection(trans,
						sc,
						orderByColumn,
						missingPrice);
			} else if (memoryImprove == 1) {
				return pdInvoiceHeader.getCollectionMemoryImprov(trans,
						sc,
						orderByColumn,
						missingPrice);
			} else  { // any other value
				return pdInvoiceHeader.dynamicGetCollection(trans,
						sc,
						orderByColumn,
						true,
						null,
						true,
						3,
						false,
						null,
						missingPrice);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	/**
	 * Reads the EDITPAIDAMOUNT setting; false if it cannot be read.
	 */
	protected boolean isEDITPAIDAMOUNT() {
		try {
			// Any failure to read the setting counts as false.
			return AppServer.getBooleanSettingValue("EDITPAIDAMOUNT");
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * True if the underuse module is present and the underuse method is per week;
	 * false if the settings cannot be read.
	 */
	protected boolean isUNDERUSEPerWeek()
		  {
			// True only when the UNDERUSE module is present and UNDERUSEMETHOD equals 2. A failure
			// reading either one gives false.
			try {
			int underuseMethod = AppServer.getIntSettingValue("UNDERUSEMETHOD");
			boolean hasUnderUseModule = AppServer.getInstance().hasModule("UNDERUSE");
			return hasUnderUseModule && underuseMethod == 2;
			}
			catch( Exception e )
			{}
			return false;
			}

    
    @Override
	public DTORemoteDataContainerInfo getClientInvoiceHeaderDataContainer(SelectionCriteria sc, String orderByColumn, int invoiceStatus) throws ServerArchipelException 
    {
		// A missing or unreadable SETTLEMENTACTIVE setting is logged only, and the list is built
		// as if settlement were inactive.
		boolean settlementActive = false;
    	try {
    		settlementActive = AppServer.getInstance().isSettlementActive(getSession());
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "System Setting SETTLEMENTACTIVE not found!");
    		settlementActive = false;
    	}
	    InvoiceHeaderTableRowHelper helper = new InvoiceHeaderTableRowHelper(
	    		AppServer.getInstance(),
	    		getSession().getCurrentLanguage(),
	    		settlementActive,
	    		getSession().getCurrentBusinessUnit().getPlant(),
	    		true,
	    		isUNDERUSEPerWeek());
	    
		// 1 = settled, 2 = unsettled, 3 = cancelled
		switch (invoiceStatus)
		{
			case 1:
				PORemoteDataContainer invoiceHeaderClientSettledDataContainer = 
					new PORemoteDataContainer(getAllClientInvoiceHeaders(sc, orderByColumn), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientSettledDataContainer", invoiceHeaderClientSettledDataContainer);
				return invoiceHeaderClientSettledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientSettledDataContainer");
			case 2:
				PORemoteDataContainer invoiceHeaderClientUnsettledDataContainer = 
					new PORemoteDataContainer(getAllClientInvoiceHeaders(sc, orderByColumn), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientUnsettledDataContainer", invoiceHeaderClientUnsettledDataContainer);
				return invoiceHeaderClientUnsettledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientUnsettledDataContainer");
			case 3:
				PORemoteDataContainer invoiceHeaderClientCancelledDataContainer = 
					new PORemoteDataContainer(getAllClientInvoiceHeaders(sc, orderByColumn), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientCancelledDataContainer", invoiceHeaderClientCancelledDataContainer);
				return invoiceHeaderClientCancelledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientCancelledDataContainer");
			default: return null;
		}
	}

	 
    
    @Override
	public DTORemoteDataContainerInfo getClientInvoiceHeaderDataContainer(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull, int invoiceStatus) throws ServerArchipelException 
    {
		boolean settlementActive = false;
    	try {
    		settlementActive = AppServer.getInstance().isSettlementActive(getSession());
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "System Setting SETTLEMENTACTIVE not found!");
    		settlementActive = false;
    	}
	    InvoiceHeaderTableRowHelper helper = new InvoiceHeaderTableRowHelper(
	    		AppServer.getInstance(),
	    		getSession().getCurrentLanguage(),
	    		settlementActive,
	    		getSession().getCurrentBusinessUnit().getPlant(),
	    		true,
	    		isUNDERUSEPerWeek());
	    
		switch (invoiceStatus)
		{
			case 1:
				// Only the settled list shows the paid amount column, and only when paid amounts
				// may be edited.
				helper.setShowPAIDAMOUNT(isEDITPAIDAMOUNT());
				PORemoteDataContainer invoiceHeaderClientSettledDataContainer = new PORemoteDataContainer(
						getAllClientInvoiceHeaders(sc, orderByColumn, filterForRouteControlNotNull), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientSettledDataContainer", invoiceHeaderClientSettledDataContainer);
				return invoiceHeaderClientSettledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientSettledDataContainer");
			case 2:
				PORemoteDataContainer invoiceHeaderClientUnsettledDataContainer = new PORemoteDataContainer(
						getAllClientInvoiceHeaders(sc, orderByColumn, filterForRouteControlNotNull), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientUnsettledDataContainer", invoiceHeaderClientUnsettledDataContainer);
				return invoiceHeaderClientUnsettledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientUnsettledDataContainer");
			case 3:
				PORemoteDataContainer invoiceHeaderClientCancelledDataContainer = new PORemoteDataContainer(
						getAllClientInvoiceHeaders(sc, orderByColumn, filterForRouteControlNotNull), helper);
				AppServer.registerRemoteDataContainer("invoiceHeaderClientCancelledDataContainer", invoiceHeaderClientCancelledDataContainer);
				return invoiceHeaderClientCancelledDataContainer.getDTORemoteDataContainerInfo("invoiceHeaderClientCancelledDataContainer");
			default: return null;
		}
	}

	 
    @Override
	public void destroyClientInvoiceHeaderDataContainer(int invoiceStatus) 
    {
		// Names must match those registered in getClientInvoiceHeaderDataContainer; unknown
		// statuses are ignored.
		switch (invoiceStatus)
		{
			case 1 :
				AppServer.destroyRemoteDataContainer("invoiceHeaderClientSettledDataContainer");
				break;
			case 2 :
				AppServer.destroyRemoteDataContainer("invoiceHeaderClientUnsettledDataContainer");
				break;
			case 3 :
				AppServer.destroyRemoteDataContainer("invoiceHeaderClientCancelledDataContainer");
				break;
			default:
				break;
		}
	}

    public ArrayList getAllClientInvoiceHeaders(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException 
	{
	    Transaction trans = null; 
		try 
		{
		    trans = TransactionManager.getInstance().getTransaction(getSession());   
		    return pdClientInvoiceHeader.getCollection(trans, sc, orderByColumn, filterForRouteControlNotNull);
		} catch (Exception e) 
		{
			// Errors go to the exception handler; null is returned only if the handler does not
			// throw. The transaction is always released.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    
    public ArrayList getAllClientInvoiceHeaders(SelectionCriteria sc, String orderByColumn) throws ServerArchipelException 
	{
	    Transaction trans = null; 
		try 
		{
		    trans = TransactionManager.getInstance().getTransaction(getSession());   
		    // This overload always applies the route control not-null filter.
		    return pdClientInvoiceHeader.getCollection(trans, sc, orderByColumn, Boolean.valueOf(true));
		} catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    
	/**
     * @param filterForRouteControlNotNull If set to true, results are filtered for InvoiceHeader objects that have routeControl field not null.
     */
    public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException 
	{
		return getAllInvoiceHeaders(sc, orderByColumn, filterForRouteControlNotNull, 0);
	}

    
    /**
     * @param filterForRouteControlNotNull If set to true, results are filtered for InvoiceHeader objects that have routeControl field not null.
     * @param memoryImprovement 0 loads the collection the standard way, 1 uses the memory improved loading,
     * any other value uses the dynamic collection loading.
     */
    public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull, int memoryImprovement) throws ServerArchipelException 
	{
	    Transaction trans = null; 
		try 
		{
		    trans = TransactionManager.getInstance().getTransaction(getSession());
		    
		    // 0 loads the standard way, 1 uses the memory-improved loading and any other value
		    // uses the dynamic loading; for the dynamic one the route control filter is passed as
		    // 1 (filter) or 2 (no filter).
		    if (memoryImprovement == 0) return pdInvoiceHeader.getCollection(trans, sc, orderByColumn, filterForRouteControlNotNull);
		    else if (memoryImprovement == 1) return pdInvoiceHeader.getCollectionMemoryImprov(trans, sc, orderByColumn, filterForRouteControlNotNull);
		    else return pdInvoiceHeader.dynamicGetCollection(trans, sc, orderByColumn, true, null, true, filterForRouteControlNotNull ? 1 : 2, false, null, true);
		} catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	 
    @Override
	public void updateInvoiceHeaderStatus(long id, long newStatusID) throws ServerArchipelException 
	{
		 Transaction trans=null;
		 try
		 {
			 trans = TransactionManager.getInstance().getTransaction(getSession());
			 pdInvoiceHeader.updateInvoiceHeaderStatus(trans,id,newStatusID);
			 trans.commit();
		 }catch(Exception e)
		 {
			 ExceptionHandlerServer.handle(e);
			 // Rollback happens after the handler, so it runs only if the handler does not throw.
			 if (trans!=null) trans.rollback();
		 }finally 
    	 {
    		 TransactionManager.getInstance().releaseTransaction(trans);
    	 }
	}

  
    protected boolean isAutoRecalculate() throws ServerArchipelException
    {
	    try 
	    {
	   	    // Reading the setting fails: the error is reported and automatic recalculation is
	   	    // treated as off.
	   	    return AppServer.getBooleanSettingValue("SETTLEMENTAUTORECALC");
	    } catch(Exception ex)
	    {
	   	    ExceptionHandlerServer.handle(ex, "Error getting SETTLEMENTAUTORECALC System setting",getSession());
	   	    return false;
	   	}
    }

    
    
    public void adjustInvoiceHeader(InvoiceHeader obj) throws ServerArchipelException 
	{
		Transaction trans=null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The previous adjustment reason is read before store() below, which overwrites it;
			// reading it afterwards would always see the new value.
			long previousAdjReasonID = 0;
			previousAdjReasonID = HelperService.getIDByCode(trans, "INVOICEHEADER", "INVOICEHEADER_ID", 
					"ADJUSTMENTREASON_ID", Long.valueOf(obj.getID()));		    
		    pdInvoiceHeader.store(trans, obj);
		    boolean updateCreditSqueezeAmount = true;
		    InvoiceHeader invoiceHeader = obj;
			// Consolidated invoices of the debtor do not update the credit squeeze amount.
			if(invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() == true) updateCreditSqueezeAmount = false;
		    // Only when the header gains an adjustment reason for the first time (none stored
		    // before, one set now) are the per-line adjustments cleared and the soil ticket route
		    // control reset for this invoice number.
		    if (previousAdjReasonID == 0 && invoiceHeader.getAdjustmentReason() != null )
		    {
		    	pdInvoiceLine.removeAllInvoiceLineAdjustments(trans, invoiceHeader.getID());
		    	pdSoilTicket.updateRouteControl(trans, invoiceHeader.getInvoiceNumber(), null, null);
		    }
		    
		    // Header without a line list: the header is stored but the method returns before the
		    // commit, so the transaction is released without being committed.
		    if (obj.getInvoiceLines() == null)	return;
		    
		    InvoiceHeader invoiceHdr = obj;
		    InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
		    invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
		    boolean autoRecalculate = isAutoRecalculate();
		    Iterator itInvLines = obj.getInvoiceLines().iterator();
		    
		    // Lines are only created or stored while the header has no adjustment reason; with one
		    // set, the loop is skipped and only the header amounts are updated.
		    if (obj.getAdjustmentReason() == null)
			    while(itInvLines.hasNext())
		    {
		    	InvoiceLine invLine = (InvoiceLine)itInvLines.next();
		    	InvoiceLine newInvoiceLine = null;
		    
		    	// new lines, or updated lines that were never stored (negative ID), are added
		    	if (invLine.getDbFlag() == 'I' || 
		    		(invLine.getDbFlag() == 'U' && invLine.getID() < 0))
		    		{
		    			// Without automatic recalculation the line goes through manual maintenance
		    			// so dependent amounts are computed now; with it, the line is only
		    			// numbered and inserted, and recalculation is left to the setting.
		    			if (autoRecalculate == false)
		    			{ 
		    				if (invLine instanceof InvoiceLineProduct)
		    					invoiceManualMaintenance.addManualInvoiceLineProduct(trans, (InvoiceLineProduct)invLine, false, false);
		    				if (invLine instanceof InvoiceLineVarious)
		    					invoiceManualMaintenance.addManualInvoiceLineVarious(trans, (InvoiceLineVarious)invLine, false, false);
		    			}
		    			else 
		    			{
			    				int lineNumber = invoiceManualMaintenance.getNextLineNumber(trans, invoiceHdr.getID(), invLine.getInvoiceLineType().getType());
			    				invLine.setLineNumber(lineNumber);
			    				pdInvoiceLine.create(trans, invLine);
		    			}
		    		}
		    	else if (invLine.getDbFlag() == 'U')
		    		pdInvoiceLine.store(trans, invLine);
		    }
		    pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, obj, true, false, false, updateCreditSqueezeAmount);
            
		    trans.commit();
		}catch(Exception e)
		{
			if (trans!=null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    
    
    @Override
    public InvoiceHeader getVirtualInvoiceHeader(InvoiceLine changedInvoiceLine, boolean newLine) throws ServerArchipelException 
    {
	    Transaction trans = null; 
	    try
	    {
	    	trans = TransactionManager.getInstance().getTransaction(getSession());
	        
	        InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
	        invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
	        if (changedInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null)
	        	invoiceManualMaintenance.loadStatesTaxGroup(trans, changedInvoiceLine.getInvoiceHeader().getCustomer().getStates());
	        return invoiceManualMaintenance.getVirtualInvoiceHeader(trans, changedInvoiceLine, newLine);
	    }
	    finally
	    {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
    }

    
    public InvoiceHeader getVirtualInvoiceHeaderAddedInvoiceLine(ArrayList<InvoiceLine> changedInvoiceLines, boolean newLine) throws ServerArchipelException 
    {
	    Transaction trans = null;
	    InvoiceHeader ih = null;
	    try
	    {
	    	trans = TransactionManager.getInstance().getTransaction(getSession());

	        InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
	        invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
	        boolean newObjAdded = false;
	        
	        for(InvoiceLine changedInvoiceLine : changedInvoiceLines)
	        {
	        	// From the second line on, each line is attached to the header built for the
	        	// previous one, so the virtual amounts accumulate across all lines instead of
	        	// starting over per line.
	        	if(ih != null)
	        		changedInvoiceLine.setInvoiceHeader(ih);
	        	
	        	if (changedInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null)
	        		invoiceManualMaintenance.loadStatesTaxGroup(trans, changedInvoiceLine.getInvoiceHeader().getCustomer().getStates());
	        	
	        	ih = invoiceManualMaintenance.getVirtualInvoiceHeader(trans, changedInvoiceLine, newLine);
	        	
	        	if(!newObjAdded)
	        	{
	        		// The first changed line is inserted at index 0 of the first virtual header,
	        		// so later iterations, which attach their lines to that same header, compute
	        		// totals with it present; it is taken out again once all lines are processed.
	        		ih.getInvoiceLines().add(0, changedInvoiceLine);
	        		newObjAdded = true;
	        	}
	        }
	        
	        // Removes the line inserted at index 0 above, so the returned header holds only the
	        // lines produced by the virtual calculation. With an empty list nothing was inserted,
	        // nothing is removed and null is returned.
	        if(newObjAdded)
	        	ih.getInvoiceLines().remove(0);
	        
	        return ih;
	    }
	    finally
	    {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
    }

    @Override
    public PersistentObject getInvoiceLine(long id) throws ServerArchipelException
    {
    	Transaction trans = null;
    	
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		
    		return billingService.getInvoiceLine(trans, id);
    	}
    	finally
    	{
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }

    
    public PersistentObject getInvoiceLineForLossCharge(long wiID) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		
    		long invId = pdInvoiceLine.getInvoiceLineForLossCharge(trans, wiID);
    		
    		// A positive result is an invoice line ID to load. 0 means no line and returns null.
    		// -1 yields a placeholder product line with ID -1. Any other negative value also
    		// returns null.
    		if(invId > 0) return billingService.getInvoiceLine(trans, invId);
    		else if(invId == 0) return null;
    		else if(invId == -1) return new InvoiceLineProduct(-1);
    		return null;
    	}
    	finally
    	{
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }

    
    @Override
    public PersistentObject getInvoiceLineExcessAmount(long id) throws ServerArchipelException
    {
    	Transaction trans=null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		InvoiceLine obj = new InvoiceLineExcessAmount(id);
    		pdInvoiceLine.load(trans, obj);
    		return obj;
    	}catch(Exception ex)
    	{
    		ExceptionHandlerServer.handleWithLogOnly(ex, "");
    		return null;
    	}
    	finally
    	{
    		// An ID with no matching row is logged only and null is returned.
    		if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }

        
    @Override
	public void updateInvoiceLine(PersistentObject obj) throws ServerArchipelException 
	{
		// Always throws; callers must use the other update paths.
		throw new ServerArchipelException("This method is obsolete! updateInvoiceLine in BillingMgr", "This method is obsolete! updateInvoiceLine in BillingMgr");
	}

	
    public void deleteInvoiceLineWithUpdatingAmounts(InvoiceLine invoiceLine, boolean updateMinInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException 
	{
		Transaction trans=null;
		try
		{
		    trans = TransactionManager.getInstance().getTransaction(getSession());
		    InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
		    InvoiceHeader invoiceHeader=invoiceLine.getInvoiceHeader();
		    invoiceManualMaintenance.refreshDBInfoForManualIH(trans, invoiceHeader.getCustomer().getID());
		    if (invoiceHeader.getCustomer().getStates() != null)
		    	invoiceManualMaintenance.loadStatesTaxGroup(trans, invoiceHeader.getCustomer().getStates());
		    
		    boolean isPWBClientInvoice = invoiceHeader.getInvoiceHeaderClient() != null;
		    
		    // The cost center is read from the database before the line is removed below, because
		    // after remove() it can no longer be read. It is only fetched when settlement is not
		    // active.
		    if(!invoiceManualMaintenance.isSettlementActive())
		    	invoiceLine.setCostCenter(pdInvoiceLine.getCostCenter(trans, invoiceLine.getID()));
		    
		    pdInvoiceLine.remove(trans, invoiceLine.getID());		    
		    
			boolean updateCreditSqueezeAmount = true;
			
			// Client invoices always update the credit squeeze amount. Other invoices update it
			// unless the debtor uses consolidated invoices and this invoice is added to the
			// consolidated invoice.
			if(!isPWBClientInvoice)
				updateCreditSqueezeAmount = updateCreditSqueezeAmount && ( !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() 
					|| invoiceHeader.isAddtoConsolidatedInv() == false );
			
			// Tax lines are only recalculated when the credit squeeze amount is updated, the
			// invoice was not converted from legacy and the plant defines a tax invoice line type.
			boolean updateTaxLines = updateCreditSqueezeAmount && !invoiceHeader.isConvertedFromLegacy() && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant(trans);		    
		    
		    // zero the removed line's amounts before the dependent lines are recalculated
		    invoiceLine.setAmount(0.0);
			invoiceLine.setAdjustmentAmount(0.0);
			invoiceLine.setAdjustmentReason(null);
		    
		    // Fails with RecordChangedException if the header was changed by someone else since it
		    // was read; handled below with a user message.
		    pdInvoiceHeader.checkTimestamp(trans, invoiceHeader);
		    
		    if (!isPWBClientInvoice && updateSpecialCharges && invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant(trans))
		    {		    	
	        	invoiceHeader.getCustomer().setAllSpecialCharges( pdCustomerSpecialCharge.loadAll(trans, invoiceHeader.getCustomer().getID()) );
	        	invoiceLine.setAllSpecialCharges( invoiceManualMaintenance.getSpecialChargeCollection(trans, invoiceLine) );
	        	
	        	// Loads active price lists of type 10 valid at the invoice end date; they are
	        	// shared by the three special charge updates below.
	        	ArrayList specialChargePriceLists = getPdPrices().getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
	        			10,invoiceHeader.getEndDate(),true);
	        	
	        	invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, invoiceLine, true, updateTaxLines, specialChargePriceLists);
	        	
	        	// check if there are SpecialCharge Invoice Line(s) applied to the Special charge invoice line that is being deleted
	        	invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans,invoiceHeader,true,updateTaxLines,specialChargePriceLists);
	        	// Invoice Amount dependent special charges
	        	invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(trans,invoiceHeader, true, updateTaxLines,specialChargePriceLists);
		    }

		    // Line type 17 is skipped for the minimum invoice amount update; any other removed
		    // line can change the minimum invoice amount line.
		    if ( updateMinInvoiceAmount && invoiceLine.getInvoiceLineType().getType() != 17  &&
		    	 invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant(trans) )
		    {
		    	//update the MIN INV AMOUNT line first 
		    	invoiceManualMaintenance.updateMinimumInvoiceAmountLines(trans, invoiceHeader, true, updateTaxLines); 
		    }
		    
		    // tax lines are not updated for client invoices
		    if(!isPWBClientInvoice)
		    	if (updateTaxLines && invoiceLine.getInvoiceLineType().getType() != 18 && invoiceLine.getTaxGroup()!= null)
		    	{
		    		CostCenter oldCostCenter=null;
		    		// For line type 15 the line's own cost center is passed on, so the tax lines
		    		// for the old cost center are adjusted; the cast assumes type 15 lines are
		    		// InvoiceLineVarious.
		    		if (invoiceLine.getInvoiceLineType().getType()==15 && ((InvoiceLineVarious)invoiceLine).getCostCenter()!=null)
		    			oldCostCenter=((InvoiceLineVarious)invoiceLine).getCostCenter();
		    		invoiceManualMaintenance.updateTaxGroupLines(trans,invoiceLine,true,!invoiceHeader.isConvertedFromLegacy(),oldCostCenter);
		    	}		    
		    
			// Header totals are updated last, after special charge, minimum amount and tax lines
			// have been changed, so they include every dependent line.
			pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, invoiceLine.getInvoiceHeader(), true, true, true, updateCreditSqueezeAmount );

		    trans.commit();
		}catch(RecordChangedException c)
		{
			// Rethrown with a localized "invoice changed" message and without rolling back here,
			// since the transaction is only released in finally; any other ServerArchipelException
			// rolls back before it propagates.
			throw new RecordChangedException(
					c.getPOUpdateInfo(), 
					getResourceBundle().getString("msgInvoiceChanged"));
		}catch(ServerArchipelException e)
		{
			if(trans != null) trans.rollback();
			throw e;
		}finally 
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    /**
     * This method checks whether the given invoice line type is defined for the plant
     * @return boolean if the invoice line type is defined for the plant or not
     * @throws ServerArchipelException
     */
    @Override
    public boolean isInvoiceLineTypeDefinedForPlant(int type) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return billingService.isInvoiceLineTypeDefinedForPlant(trans, type);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns false on error, matching the answer for a type not defined.
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * This method only checks if a minimum amount invoice line should be generated.
     * @param invoiceLine Invoice line
     * @param isCalledForDelete if list of invoice lines contains deleted invoice lines which should be skipped
     * @return true if there is a minimum amount invoice line to be added, return false otherwise
     * @throws ServerArchipelException
     */
    @Override
    public boolean shouldAddMinInvAmountLine(InvoiceLine invoiceLine, boolean isCalledForDelete) throws ServerArchipelException {
        Transaction trans = null;
        boolean min = false;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Customer customer = invoiceLine.getInvoiceHeader().getCustomer();

            InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
            invoiceManualMaintenance.refreshDBInfoForManualIH(trans, customer.getID());

            // check if minimum invoice amount is defined for the plant
            if (!invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant(trans)) {
                return false;
            }

            double minInvoiceAmountPerCustomer = 0;
            // Invoices with no header client are customer invoices and use the customer's minimum;
            // otherwise the client's invoice category supplies it.
            if(invoiceLine.getInvoiceHeader().getInvoiceHeaderClient() == null){// Customer
                // check if the minimum invoice amount is defined for the customer
                minInvoiceAmountPerCustomer = customer.getMinimumInvoiceAmount(invoiceLine.getInvoiceHeader());
            } else {// PWB Client
                // get client for which the invoice is made
                Client client = invoiceLine.getInvoiceHeader().getInvoiceHeaderClient().getClient();
                // get MIA amount for invoice category
                minInvoiceAmountPerCustomer = client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
            }

            // A minimum amount line is considered only when a positive minimum exists and the line
            // amount is below it; a zero or negative minimum means none.
            if(minInvoiceAmountPerCustomer > 0 && minInvoiceAmountPerCustomer > invoiceLine.getAmount()){
                min = pdInvoiceLine.shouldAddMinInvAmountLine(trans, minInvoiceAmountPerCustomer, invoiceLine, isCalledForDelete);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // Stays false when the lookup throws, so an error reads as "no minimum line needed".
        return min;
    }

    
    /**
     * This method returns the sum of the invoice lines amounts or adjustments for the indicated invoice header ID
     * @param invoiceHeaderID invoice header identification number
     * @return the sum, or 0 on error
     * @throws ServerArchipelException
     */
    @Override
    public double getSumOfInvoiceLineAmountsOrAdjustments(long invoiceHeaderID) throws ServerArchipelException {
        Transaction trans = null;
        double totalAmount = 0;
        
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            totalAmount = pdInvoiceLine.getSumOfAmountsOrAdjustments(trans,invoiceHeaderID);
            
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // Returns 0 when the lookup throws, which callers cannot tell from a true sum of 0.
        return totalAmount;
    }

    
    @Override
    public ArrayList addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
        return addManualInvoiceHeader(obj, updateForMinimumInvoiceAmount, updateSpecialCharges, false);
    }

    
    @Override
    public ArrayList addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateRCSettlementStatus) throws ServerArchipelException {
        return addManualInvoiceHeader(obj, updateForMinimumInvoiceAmount, updateSpecialCharges, updateRCSettlementStatus, null /*selected BU*/);
    }

    
    /**
     * For the manual invoice header to inserted, this method saves the invoice header information, Special Charges impacted by the InvoiceAmount
     * are added/updated correctly.
     * Invoice Lines have amount x tax percent-> their TaxGroup Collection is filled with corresponding tax amounts
     * @param obj the invoice header to be saved
     * @param updateForMinimumInvoiceAmount Minimum Invoice Amount, should it be verified or not
     * @param updateSpecialCharges if special charges are to be updated or not
     * @param invoiceBU selected BU
     * @return list with the identification number of the stored invoice header (-1 on error), the message and the invoice business unit
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateRCSettlementStatus, BusinessUnit invoiceBU) throws ServerArchipelException {
        InvoiceHeader invoiceHeader = obj;
        boolean isPWBClientInvoice = invoiceHeader.getInvoiceHeaderClient() != null;
        boolean throwWarningException = false;
        String errorMsg = null;
        Transaction trans = null;
        
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
            invoiceManualMaintenance.refreshDBInfoForManualIH(trans, invoiceHeader.getCustomer().getID());
            
            if (invoiceBU == null) {
                // set the invoice header info
                invoiceManualMaintenance.fillManualInvoiceHeaderInfo(trans, invoiceHeader);
            } else {
                // set the invoice header info for the selected BU
                invoiceManualMaintenance.fillManualInvoiceHeaderInfo(trans, invoiceHeader, invoiceBU);
            }

            if(invoiceHeader.getCustomer().getStates() != null){
                invoiceManualMaintenance.loadStatesTaxGroup(trans, invoiceHeader.getCustomer().getStates());
            }
            
            // Residential service is set to 1 for client invoices and 0 for customer invoices.
            invoiceHeader.setContainResidentialService(isPWBClientInvoice ? 1 : 0);

            boolean updateCreditSqueeze = true;

            // Credit squeeze is applied to client invoices always; for a customer, it is skipped
            // only when the debtor bills consolidated and the header is added to the consolidated
            // invoice.
            if(!isPWBClientInvoice) {
                // should the credit squeeze be applied
                updateCreditSqueeze = updateCreditSqueeze && (!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || !invoiceHeader.isAddtoConsolidatedInv());
            }

            // is it necessary to update tax information
            boolean updateTaxLines = updateCreditSqueeze && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant(trans);
            Stop stop;
            if (invoiceHeader.getRouteControl() != null) {
                stop = billingService.getStopForRouteControlAndCustomer(trans, invoiceHeader.getCustomer(), invoiceHeader.getRouteControl());
                if (stop == null) {
                    // A missing active stop only builds a message; throwWarningException stays
                    // false, so the message is cleared before returning and the header is saved
                    // without a stop.
                    errorMsg = getResourceBundle().getString("msgCustomer") + " " + invoiceHeader.getCustomer().getNumber() + " " + getResourceBundle().getString("msgDoesNotHaveActiveStop");
                } else if (stop.getStatus() == 1) {
                    errorMsg = getResourceBundle().getString("msgBilling4") + " " + stop.getStopNumber() + " "
                            + getResourceBundle().getString("msgBilling5") + " " + invoiceHeader.getRouteControl().getRoute().getRouteNumber() + "/" + invoiceHeader.getRouteControl().getDrivingDate() + " "
                            + getResourceBundle().getString("msgBilling6") + " " + invoiceHeader.getCustomer().getNumber() + " " + getResourceBundle().getString("msgBilling12");
                    throwWarningException = true;
                    invoiceHeader.setRouteControl(null);
                    invoiceHeader.setStop(null);
                    invoiceHeader.setRouteStop(null);
                } else if (stop.getStatus() == 2) {
                    errorMsg = getResourceBundle().getString("msgBilling2") + " " + stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " "
                                + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "+ getResourceBundle().getString("msgBilling3") + " "
                                + stop.getMoveToStop().getRouteControl().getDrivingDate() + " "
                                + ". " + getResourceBundle().getString("msgBilling9");
                    throw new ServerArchipelException(errorMsg);
                } else {
                    invoiceHeader.setStop(stop);
                }
            }
            
            boolean withExtraInfoSet = true;
            // The header is created before any lines, because the lines and special charges below
            // need its new ID.
            long id = pdInvoiceHeader.create(trans, withExtraInfoSet, invoiceHeader);
            invoiceHeader.setID(id);

            // The active price lists are read once and shared by every special charge update
            // below.
            ArrayList specialChargePriceLists = getPdPrices().getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(), true);
            // Now add the special charge fixed invoice lines for this invoice header
            if (updateSpecialCharges) {
                invoiceManualMaintenance.updateFixedAmountSpecialChargeLines(trans, invoiceHeader, true, updateTaxLines, specialChargePriceLists);
            }
            
            if (obj.getInvoiceLines() != null) {
                Iterator itInvLines = obj.getInvoiceLines().iterator();
                while (itInvLines.hasNext()) {
                    InvoiceLine invLine = (InvoiceLine) itInvLines.next();

                    if (invLine instanceof InvoiceLineProduct) {
                        invoiceManualMaintenance.addManualInvoiceLineProduct(trans, (InvoiceLineProduct) invLine, updateForMinimumInvoiceAmount, updateTaxLines);
                        
                        // Special charges are updated per line only for customer invoices, never
                        // for client invoices.
                        if (updateSpecialCharges && !isPWBClientInvoice) {
                            invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, invLine, true, updateTaxLines, specialChargePriceLists);                            
                        }
                    }
                    
                    if (invLine instanceof InvoiceLineVarious) {
                        invoiceManualMaintenance.addManualInvoiceLineVarious(trans, (InvoiceLineVarious) invLine, updateForMinimumInvoiceAmount, updateTaxLines);

                        if (updateSpecialCharges && !isPWBClientInvoice) {
                            invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, invLine, true, updateTaxLines, specialChargePriceLists);
                        }
                    }
                }
            }

            // Charges applied to other special charge lines, and charges that depend on the
            // invoice amount, run only after all lines exist, since they rest on the full set of
            // lines.
            if (updateSpecialCharges && !isPWBClientInvoice) {
                invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans, invoiceHeader, true, updateTaxLines, specialChargePriceLists);
                invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(trans, invoiceHeader, true, updateTaxLines, specialChargePriceLists);
            }

            if (updateForMinimumInvoiceAmount) {
                invoiceManualMaintenance.updateMinimumInvoiceAmountLines(trans, obj, true, updateTaxLines, false, true);
            }

            // Header totals are recomputed last so they include the special charge, minimum amount
            // and tax lines added above.
            pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, invoiceHeader, true, true, true, updateCreditSqueeze);
            trans.commit();
            ArrayList idAndMsg = new ArrayList();
            // The message is returned only for the status 1 warning; on success with no warning
            // the second element is null.
            if(!throwWarningException){
                errorMsg = null;
            }
            // On success the list holds the new ID, the message or null, and the invoice business
            // unit; on error it holds only -1L and the exception message.
            idAndMsg.add(id);
            idAndMsg.add(errorMsg);
            idAndMsg.add(invoiceHeader.getInvoiceBusinessUnit()); 
            
            return idAndMsg;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            if (trans != null) {
                // The handler is called before the rollback here, while
                // addManualCreditInvoiceHeader rolls back first.
                trans.rollback();
            }
            ArrayList idAndMsg = new ArrayList();
            idAndMsg.add(-1L);
            idAndMsg.add(e.getMessage());
            return idAndMsg;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public InvoiceLine getPSFMInfoForInvoiceLine(InvoiceLine invLine, InvoiceLine newInvoiceLine) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            billingService.fillPSFMInfoForInvoiceLine(trans, invLine, newInvoiceLine);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            if(trans != null){
                trans.rollback();
            }
            // Returns the given new line even on error, possibly partly filled.
            return newInvoiceLine;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return newInvoiceLine;
    }

    @Override
    public boolean isSplitUpInvoice(InvoiceHeader ih, InvoiceHeader ih1){
        // Two headers count as split-up parts of one invoice when they are different headers for
        // the same customer, the first is not a consolidated child (parent ID not positive), both
        // carry a non-empty split-up code, and their start and end dates are equal.
        return (ih.getID() != ih1.getID() && ih.getCustomer().getID() == ih1.getCustomer().getID() &&
                ih.getParentInvoiceHeaderID() <= 0 && ih.getSplitUpCode() != null && !ih.getSplitUpCode().isEmpty() &&
                ih1.getSplitUpCode() != null && !ih1.getSplitUpCode().isEmpty() &&
               ABSUtil.compareSQLDates(ih.getStartDate(), ih1.getStartDate()) == 0 && ABSUtil.compareSQLDates(ih.getEndDate(), ih1.getEndDate()) == 0);
    }

    @Override
    public long addManualCreditInvoiceHeader(ArrayList invoiceHeaders, boolean restoreCutOff, ArrayList invoiceComments) throws ServerArchipelException{
        Transaction trans = null;
        try {
            long id = -1;

            trans = TransactionManager.getInstance().getTransaction(getSession());
            ArrayList originalInvoiceHeaders = new ArrayList();
            Iterator itH1 = invoiceHeaders.iterator();
            boolean restoreCutOffDate = false;
            String invoiceRemark = null;
            String internalRemark = null;
            while(itH1.hasNext()){
                InvoiceHeader originalInvoiceHeader = (InvoiceHeader) itH1.next();
                // Saves the caller-set paid flag and remarks before load, which refills the header
                // from storage, and writes them back afterwards so the caller's values survive the
                // reload.
                restoreCutOffDate = originalInvoiceHeader.isAlreadyPaid();
                invoiceRemark = originalInvoiceHeader.getInvoiceComments();
                internalRemark = originalInvoiceHeader.getInternalRemark();
                pdInvoiceHeader.load(trans, originalInvoiceHeader);

                originalInvoiceHeader.setAlreadyPaid(restoreCutOffDate);
                originalInvoiceHeader.setInvoiceComments(invoiceRemark);
                originalInvoiceHeader.setInternalRemark(internalRemark);

                originalInvoiceHeaders.add(originalInvoiceHeader);
            }

            ArrayList splitInvoicesToRemove = new ArrayList();
            // Compares every pair of loaded headers in both orders; isSplitUpInvoice never pairs a
            // header with itself because it requires different IDs.
            for(int i=0; i<originalInvoiceHeaders.size(); i++){
                for(int j=0; j<originalInvoiceHeaders.size(); j++){
                    if(isSplitUpInvoice((InvoiceHeader)originalInvoiceHeaders.get(i), (InvoiceHeader)originalInvoiceHeaders.get(j))){
                        // The first header of a matching pair is kept and its partner is marked;
                        // once either header is marked, the pair is skipped, so at least one
                        // header of each matching pair stays in the list.
                        if(!splitInvoicesToRemove.contains(originalInvoiceHeaders.get(j)) && !splitInvoicesToRemove.contains(originalInvoiceHeaders.get(i))){
                            splitInvoicesToRemove.add(originalInvoiceHeaders.get(j));
                        }
                    }
                }
            }
            
            // remove split invoices
            if(splitInvoicesToRemove.size() > 0){
                // Removes every header found as a later-paired split-up duplicate, so only one
                // header per group of split-up invoices gets a credit header; List.removeAll
                // compares with equals, so the removal relies on how InvoiceHeader defines
                // equality.
                originalInvoiceHeaders.removeAll(splitInvoicesToRemove);    
            }
            
            Iterator itH = originalInvoiceHeaders.iterator();
            ArrayList comments = new ArrayList();
            while(itH.hasNext()){
                InvoiceHeader originalInvoiceHeader = (InvoiceHeader) itH.next();
                comments.clear();
                comments.add(originalInvoiceHeader.getInvoiceComments());
                // Calls toString on the internal remark, so a header with a null internal remark
                // fails here and the whole credit run rolls back and returns -1.
                comments.add(originalInvoiceHeader.getInternalRemark().toString());

                // A header whose ID equals its own parent ID is the parent of a consolidated
                // invoice; its children are credited first, then the parent, all in the same
                // transaction.
                if(originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID()){
                    // process for child consolidated invoices
                    ArrayList childInvoices = pdInvoiceHeader.getChildsOfConsolidatedInvoice(trans, originalInvoiceHeader.getID());
                    if(childInvoices != null && childInvoices.size() > 0){
                        for (Iterator it = childInvoices.iterator(); it.hasNext();) {
                            long childInvoiceID = (Long) it.next();
                            // each child ID is followed by a second value, which is skipped
                            it.next();
                            InvoiceHeader originalChildInvoiceHeader = new InvoiceHeader(childInvoiceID);
                            pdInvoiceHeader.load(trans, originalChildInvoiceHeader);
                            ArrayList childComments = new ArrayList();
                            // Child comments are copied from the parent's, with each occurrence of
                            // the parent invoice number replaced by the child's number; replaceAll
                            // treats the number text as a regular expression, which matches
                            // literally for plain digits.
                            String invoiceCommentsChild = originalInvoiceHeader.getInvoiceComments().replaceAll(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(originalChildInvoiceHeader.getInvoiceNumber()));
                            String internalCommentsChild = originalInvoiceHeader.getInternalRemark().toString().replaceAll(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(originalChildInvoiceHeader.getInvoiceNumber()));
                            childComments.add(invoiceCommentsChild);
                            childComments.add(internalCommentsChild);
                            // add the invoices for every child and add it for the parent
                            billingService.addManualCreditInvoiceHeaderAndAddInvoices(trans, originalChildInvoiceHeader, originalInvoiceHeader.isAlreadyPaid(), true, childComments);
                        }
                    }
                    // The parent goes in with false where children and ordinary headers go in with
                    // true; id keeps only the last header processed, and stays -1 when the list is
                    // empty.
                    id = billingService.addManualCreditInvoiceHeaderAndAddInvoices(trans, originalInvoiceHeader, originalInvoiceHeader.isAlreadyPaid(), false, comments);
                }else{
                    id = billingService.addManualCreditInvoiceHeaderAndAddInvoices(trans, originalInvoiceHeader, originalInvoiceHeader.isAlreadyPaid(), true, comments);
                }
            }
            
            // Everything, including all child credits, is committed together; any failure rolls
            // back the whole batch and returns -1.
            trans.commit();
            return id;
        } catch (Exception e) {
            if(trans != null){
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Retrieves the information about the special charge invoice line for the given special charge and invoice header.
     * @param specialChargeCode
     * @param invoiceHeaderID
     * @return the special charge invoice line, or null on error
     */
    @Override
    public InvoiceLineVarious getSpecialChargeInvoiceLine(String specialChargeCode, long invoiceHeaderID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceLine.getSpecialChargeInvoiceLine(trans, specialChargeCode, invoiceHeaderID);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns null on error, the same as when no such line exists.
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Updates the invoice header and all the related information (cost center, tax, credit squeeze) for a given invoice line
     * Also updates the special charge invoice lines and the minimum invoice amount line
     *
     * @param obj - an invoiceLine
     * @param updateForMinimumInvoiceAmount - if Minimum Invoice Amount Line is to be updated or not
     * @param updateSpecialCharges - if the Special Charges are to be updated
     * @param updateTaxLines - if the Tax Lines are to be updated
     * @throws ServerArchipelException
     */
    @Override
    public void updateManualInvoiceLine(InvoiceLine obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateTaxLines, boolean updateCreditSqueezeAmount) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            InvoiceLine invoiceLine = obj;
            InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
            invoiceManualMaintenance.refreshDBInfoForManualIH(trans, invoiceLine.getInvoiceHeader().getCustomer().getID());
            if(invoiceLine.getInvoiceHeader().getCustomer().getStates() != null){
                invoiceManualMaintenance.loadStatesTaxGroup(trans, invoiceLine.getInvoiceHeader().getCustomer().getStates());
            }

            // Check the timestamp for the invoice header
            pdInvoiceHeader.checkTimestamp(trans, invoiceLine.getInvoiceHeader());

            boolean isPWBClientInvoice = invoiceLine.getInvoiceHeader().getInvoiceHeaderClient() != null;
            CostCenter oldCostCenter = null;
            if(!isPWBClientInvoice){
                // For type 15 lines, the stored cost center is read before the line is saved; if
                // it differs from the new one, its cost center info is deleted so old records do
                // not stay alongside the new ones.
                if (!invoiceManualMaintenance.isSettlementActive() && invoiceLine.getInvoiceLineType().getType() == 15) {
                   // oldCostCenter stays null unless this branch runs; the tax update below
                   // receives it to handle the former cost center.
                   oldCostCenter = pdInvoiceLine.getCostCenter(trans, invoiceLine.getID());
                   if (oldCostCenter != null && invoiceLine.getCostCenter() != null && !oldCostCenter.equals(invoiceLine.getCostCenter())) {
                       pdInvoiceLine.deleteCostCenterInfo(trans, invoiceLine.getID());
                   }
                }
            }
            pdInvoiceLine.store(trans, invoiceLine);

            if(!isPWBClientInvoice){
                // Cost center records are created here and again after the minimum amount update,
                // both under the same conditions.
                if(!invoiceManualMaintenance.isSettlementActive() && invoiceLine.getCostCenter() != null){
                    invoiceManualMaintenance.createCostCenterRecords(trans, invoiceLine);
                }
                // The line's special charges are reloaded after store so the special charge
                // updates work from what is now in the database.
                invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(trans, invoiceLine));
                if (updateSpecialCharges) {
                    ArrayList specialChargePriceLists = getPdPrices().getAllActivePriceLists(trans, invoiceLine.getInvoiceHeader().getCustomer(), 10, invoiceLine.getInvoiceHeader().getEndDate(), true);
                    invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, invoiceLine, true, updateTaxLines, specialChargePriceLists);


                    invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans, invoiceLine.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
                    invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(trans, invoiceLine.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
                }
            }

            if (updateForMinimumInvoiceAmount) {
                // Unlike the header insert path, this four-argument call passes the header from
                // the line rather than the caller's object.
                invoiceManualMaintenance.updateMinimumInvoiceAmountLines(trans, invoiceLine.getInvoiceHeader(), true, updateTaxLines);
            }

            if(!isPWBClientInvoice && !invoiceManualMaintenance.isSettlementActive()){
                if(invoiceLine.getCostCenter() != null){
                    invoiceManualMaintenance.createCostCenterRecords(trans, invoiceLine);
                }
            }

            if (updateTaxLines) {
                invoiceManualMaintenance.updateTaxGroupLines(trans, invoiceLine, true, true, oldCostCenter);
            }

            // Totals are recomputed after all line, charge, minimum and tax changes, and credit
            // squeeze follows the caller's flag.
            pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, invoiceLine.getInvoiceHeader(), true, true, true, updateCreditSqueezeAmount);
            trans.commit();

        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"));
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	 
	 /**
	  * Adds a manual product line to an invoice and recalculates dependent lines and header totals
	  * in one transaction. Price list type 10 selects the special-charge price lists.
	  */
	 public InvoiceLineProduct addManualInvoiceLineProduct(final InvoiceLineProduct invoiceLineProduct
				, final boolean updateForMinimumInvoiceAmount
				, final boolean updateSpecialCharges
				, final boolean updateTaxLines) throws ServerArchipelException { 
			
			Transaction trans = null;
			InvoiceLineProduct ilp = null;
			
			try{	
				trans = TransactionManager.getInstance().getTransaction(getSession());
				
				/* check invoiceheader timestamp */
				pdInvoiceHeader.checkTimestamp(trans, invoiceLineProduct.getInvoiceHeader());
				// An invoice with a client header skips special-charge recalculation below; it is
				// read before any change is made to the header.
				boolean isPWBClientInvoice = invoiceLineProduct.getInvoiceHeader().getInvoiceHeaderClient() != null;
				InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
				/* load customer info for manual invoice */
				invoiceManualMaintenance.refreshDBInfoForManualIH(trans, invoiceLineProduct.getInvoiceHeader().getCustomer().getID());						
				/* refresh customer's tax information */
				if (invoiceLineProduct.getInvoiceHeader().getCustomer().getStates() != null)
					invoiceManualMaintenance.loadStatesTaxGroup(trans, invoiceLineProduct.getInvoiceHeader().getCustomer().getStates());
								
				/* add invoiceline, update minimum lines and taxes */				
				ilp = invoiceManualMaintenance.addManualInvoiceLineProduct(trans, invoiceLineProduct, updateForMinimumInvoiceAmount, updateTaxLines);
					
				/* update special charges*/
				if (!isPWBClientInvoice && updateSpecialCharges) {
					/* get all valid special charge price lists (price list type 10) */	
					ArrayList specialChargePriceLists = getPdPrices().getAllActivePriceLists(trans, invoiceLineProduct.getInvoiceHeader().getCustomer(), 10, invoiceLineProduct.getInvoiceHeader().getEndDate(), true);
					// The three special-charge updates share one price-list fetch and run in this
					// order: charges for the new line first, then charges applied to other
					// special-charge lines, then charges that depend on the invoice amount, which
					// therefore see the amounts produced by the first two.
					invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, ilp, true, updateTaxLines, specialChargePriceLists);
					invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans, invoiceLineProduct.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists); 
					invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(trans, invoiceLineProduct.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
				}				
				
				/* update header totals */
				pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, invoiceLineProduct.getInvoiceHeader(), true, true, true, updateTaxLines);
								
				// Nothing in this method is persisted until this commit; every failure path below
				// rolls back the line, special-charge and header changes together.
				trans.commit();
				
				return ilp;
			} catch (RecordChangedException ex) {
				// A stale header timestamp is rethrown with the localized invoice-changed message
				// but keeps the original update info; this path does no explicit rollback and
				// relies on the finally release.
				throw new RecordChangedException (ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"));
			} catch (SeqNextValFailure snvfe) {
				// rollback and re-raise the exception
				if (trans !=null)
					trans.rollback();
				// A sequence failure is rolled back and rethrown unchanged, so callers see it
				// instead of having it routed through the generic handler.
				throw snvfe;				
			} catch (Exception e) {
				if (trans !=null)
					trans.rollback();
				ExceptionHandlerServer.handle(e);
				// If the handler does not throw, this returns the added line (or null if adding
				// failed) even though the transaction was rolled back, so the result may not exist
				// in the database.
				return ilp;
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}

	 /**
	 * <p>
	 * Returns the sum of amount.
	 * </p>
	 *
	 * @param sc
	 * @return {@link double}
	 * @throws ServerArchipelException
	 */
	public double getSumOfInvoiceLineAmounts(final SelectionCriteria sc) throws ServerArchipelException{
		
		// Read-only: the transaction is only released, never committed.
		Transaction trans = null;
		double sum = 0;
		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			sum = pdInvoiceLine.getSumOfInvoiceLineAmounts(trans, sc);
		} catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
			// A failed query returns 0, which callers cannot tell apart from a real zero sum.
			return 0;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return sum;
	}

	

	/**
	 * Same flow as addManualInvoiceLineProduct for a miscellaneous line. Here the client-invoice
	 * flag is read before the timestamp check, which does not change the outcome.
	 */
	public InvoiceLineVarious addManualInvoiceLineVarious(final InvoiceLineVarious invoiceLineVarious
			, final boolean updateForMinimumInvoiceAmount
			, final boolean updateSpecialCharges
			, final boolean updateTaxLines) throws ServerArchipelException {
		
		Transaction trans = null;
		InvoiceLineVarious ilv = null;
		
		try{	
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			/* check invoiceheader timestamp */
			boolean isPWBClientInvoice = invoiceLineVarious.getInvoiceHeader().getInvoiceHeaderClient() != null;
			// The timestamp check runs first so that a concurrently modified header fails before
			// any line is added.
			pdInvoiceHeader.checkTimestamp(trans, invoiceLineVarious.getInvoiceHeader());
			
			InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
			/* load customer info for manual invoice */
			invoiceManualMaintenance.refreshDBInfoForManualIH(trans, invoiceLineVarious.getInvoiceHeader().getCustomer().getID());
			/* refresh customer's tax information */
			if (invoiceLineVarious.getInvoiceHeader().getCustomer().getStates() != null)
				invoiceManualMaintenance.loadStatesTaxGroup(trans, invoiceLineVarious.getInvoiceHeader().getCustomer().getStates());
	
								
			/* add invoiceline, update minimum lines and taxes */				
			ilv = invoiceManualMaintenance.addManualInvoiceLineVarious(trans, invoiceLineVarious, updateForMinimumInvoiceAmount, updateTaxLines);
				
			/* update special charges*/		
			if (!isPWBClientInvoice && updateSpecialCharges) {
				/* get all valid special charge price lists (price list type 10) */	
				ArrayList specialChargePriceLists = getPdPrices().getAllActivePriceLists(trans, invoiceLineVarious.getInvoiceHeader().getCustomer(), 10, invoiceLineVarious.getInvoiceHeader().getEndDate(), true);
				invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, ilv, true, updateTaxLines, specialChargePriceLists);
				invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans, invoiceLineVarious.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists); 
				invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(trans, invoiceLineVarious.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
			}				
			
			/* update header totals */
			pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, invoiceLineVarious.getInvoiceHeader(), true, true, true, updateTaxLines);
											
			trans.commit();
			
			return ilv;
		} catch (RecordChangedException ex) {
			throw new RecordChangedException (ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"));
		} catch (SeqNextValFailure snvfe) {
			// rollback and re-raise the exception
			if (trans !=null)
				trans.rollback();
			throw snvfe;				
		} catch (Exception e) {
			if (trans !=null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
			// Returns the line, or null, even after a rollback when the handler does not throw.
			return ilv;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void cancelInvoiceHeader(final InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// The cancellation and the route-control total refresh are committed together, so
			// either both apply or neither does.
			billingService.cancelInvoiceHeader(trans, invoiceHeaderToCancel);
			
			// An empty list is passed when the header has no route control, so the totals update
			// still runs with nothing to update.
			ArrayList routeControls = new ArrayList();
			if(invoiceHeaderToCancel.getRouteControl() != null)
				routeControls.add(invoiceHeaderToCancel.getRouteControl());
			
			pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(trans, routeControls);
			
			trans.commit();
		} catch (Exception e) {
			if (trans !=null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
			// Failures are rolled back and passed to the handler; when it does not throw, the
			// caller gets no signal that the cancellation failed.
			return;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	
	/**
	 * @param type
	 * @param itemID
	 * @param plpcID
	 * @param customerID
	 * @return {@link ArrayList}
	 * @exception {@link ServerArchipelException}
	 */
	public ArrayList getInvoiceLineCodeAndDescription(final int type, final long itemID, long plpcID, final long customerID) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList ret = null;
		try{	
			trans = TransactionManager.getInstance().getTransaction(getSession());
			InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
		
			/* load customer info for manual invoice */
			invoiceManualMaintenance.refreshDBInfoForManualIH(trans);			
			ret = invoiceManualMaintenance.getInvoiceLineCodeAndDescription(trans, type, itemID, plpcID, customerID);
			
		} catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
			// Returns whatever was set before the failure, normally null.
			return ret;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return ret;
	}

	

	public ArrayList getSpecialChargeCollection(final InvoiceLine invoiceLine) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList ret = null;
		try{	
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = billingService.getSpecialChargeCollection(trans, invoiceLine);
		} catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
			return ret;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return ret;
	}

	
	/**
	 * @param invLine
	 * @return
	 * @throws ServerArchipelException
	 */
	public InvoiceLine fillVirtualInvoiceLineManual(final InvoiceLine invLine) throws ServerArchipelException {
		Transaction trans = null;
		InvoiceLine ret = null;
		try{	
			trans = TransactionManager.getInstance().getTransaction(getSession());
			InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
		
			/* load customer info for manual invoice */
			invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
					
			ret = invoiceManualMaintenance.fillVirtualInvoiceLineManual(trans, invLine);
			
		} catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
			// Returns null when the fill fails and the handler does not throw.
			return ret;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return ret;
	}

	
	public ArrayList getAllARTransactionsForCustomerFinancialDetails(final SelectionCriteria sc
			, final Language language
			, final boolean allBu ) throws ServerArchipelException {
		Transaction trans = null;
		
		// Unlike most read methods here, exceptions propagate to the caller, and the transaction
		// is still released.
		try {			
			ITableRowHelper tableRowHelper = new AllARTransactionTableRowHelper(AppServer.getInstance(), language);
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdARTransaction.getCollection(trans, sc, false, tableRowHelper, allBu);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	
	public ArrayList getARTransactionsForCustomerFinancialDetails(final SelectionCriteria sc
			, final Language language
			, final boolean allBu ) throws ServerArchipelException {
		Transaction trans = null;
		
		try {			
			ITableRowHelper tableRowHelper = new AllARTransactionTableRowHelper(AppServer.getInstance(), language);
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdARTransaction.getARTransactionsForCustomerFinancialDetails(trans, sc, tableRowHelper, allBu);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	
	/**
	 * <p>
	 * Loads the {@link ARTransaction}s
	 * based on the {@link SelectionCriteria} given.
	 * </p>
	 * @param sc
	 * @param isCashApplication
	 *
	 * @return {@link ArrayList}
	 */
	public ArrayList getAllARTransactionsForApplyCash(final SelectionCriteria sc
			, final boolean isCashApplication) throws ServerArchipelException { 
		Transaction trans = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdARTransaction.getCollection(trans, sc, isCashApplication);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}

	
	public long addARTransaction(final ARTransaction obj, final ArrayList payments, final double difference, final boolean discount) throws ServerArchipelException {
		// The AR transaction is committed in its own transaction before cash is applied. If
		// applyCash fails, the new transaction stays in place.
		long parentID = addARTransaction(obj);
		
		// Uses the ID that the inner addARTransaction set on obj.
		applyCash(payments, obj.getID(), difference, discount);
		
		return parentID;
	}

	
	public long addARTransaction(final ARTransaction obj) throws ServerArchipelException {		
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// The generated ID is set on obj before the credit-card row is created, so that
			// creation sees the parent's ID.
			long id = pdARTransaction.create(trans, obj);		
			obj.setID(id);
			
			if(obj.getCreditCardTransaction()!=null){
				pdCreditCardTransaction.create(trans, obj.getCreditCardTransaction());
			}
			
			// No catch block here: on failure the exception propagates without an explicit
			// rollback, and the transaction is only released.
			trans.commit();
			
			return id;
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}

	public void updateARTransaction(final PersistentObject obj) throws ServerArchipelException {
		Transaction trans = null;
		try {			
			ARTransaction at = (ARTransaction) obj;
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			
			pdARTransaction.store(trans, at);
			
			if(at.getCreditCardTransaction()!=null){
				
				// A credit card marked 'D' is removed. Otherwise an ID of zero or less means it is
				// new and is created; a positive ID means it is stored.
				if(at.getCreditCardTransaction().getDbFlag()=='D'){ //delete
					pdCreditCardTransaction.remove(trans, at.getCreditCardTransaction().getID());
				}
				else{
					if(at.getCreditCardTransaction().getID()<=0){
						pdCreditCardTransaction.create(trans, at.getCreditCardTransaction());
					}
					else{
						pdCreditCardTransaction.store(trans, at.getCreditCardTransaction());
					}
					
					
				}
				
				
			}
					
			// The AR update and any credit-card change commit together.
			trans.commit();
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	
	public void deleteARTransaction(final long id) throws ServerArchipelException{
		// Runs without a transaction from this manager.
		pdARTransaction.remove(id);
	}

	
	public ArrayList getFromDateDebitARTransactions(final long customerLinkID
							, final long ldate
							, final boolean allBu
							, final boolean improvePerf) throws ServerArchipelException{
		
		// Converts the epoch-style long before any transaction is opened, so a conversion failure
		// propagates and is not caught below.
		Date date = ABSUtil.fromLongToDate(ldate);
        
        Transaction trans = null;
        try{
            trans= TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getFromDateDebitARTransactions(trans, customerLinkID, date, allBu, improvePerf);
        }
        catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        	// Failures are only logged, and the caller receives null instead of an exception.
        	return null;
        }
        finally{
            // The null guard avoids releasing a transaction that was never obtained.
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	public ArrayList getFromDateCreditARTransactions(final long customerLinkID
							, final long ldate
							, final boolean allBu
							, final boolean memoryImpr) throws ServerArchipelException{

		Date date = ABSUtil.fromLongToDate(ldate);
        
        Transaction trans = null;
        try{
            trans= TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getFromDateCreditARTransactions(trans, customerLinkID, date, allBu, memoryImpr);
        }
        catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        	return null;
        }
        finally{
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	public ArrayList getFromDateCreditARTransactionsForWeb(final long customerLinkID, 
										final long ldate) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);

		Transaction trans = null;
		ArrayList transactions = null;
		try{
			trans= TransactionManager.getInstance().getTransaction(getSession());

			// -1L is passed as the final argument here, as in getDebitsForCredit below.
			transactions = pdARTransaction.getFromDateCreditARTransactions(trans, customerLinkID, date,-1L);

			// Null or empty results return null, never an empty list.
			if(transactions!=null&&transactions.size()>0)
			{
				Iterator it = transactions.iterator();
				while(it.hasNext())
				{
					ARTransaction at = (ARTransaction) it.next();
					String savRemitt = at.getRemitIdentification();
					// Loads the applications of each credit. The list is pruned in place and then
					// attached as that credit's payments.
					ArrayList data = pdARTransaction.getDebitsForCredit(trans, at.getID(),at.getBillToCustomerLinK().getID(),savRemitt, at.getArtransactionDate(),-1L);
					if(data!=null && data.size()>0)
					{
						Iterator itt = data.iterator();
						while(itt.hasNext())
						{
							CashApplication detCA = (CashApplication) itt.next();
							ARTransaction det = detCA.getDebitARTransaction();
							// skip invoices aggregated into a parent invoice
							if(det.getInvoiceHeader()!=null && det.getInvoiceHeader().getParentInvoiceHeaderID() > 0 && det.getInvoiceHeader().getID() != det.getInvoiceHeader().getParentInvoiceHeaderID()){
								// Child invoices rolled into a parent are dropped, so only the
								// parent or standalone invoice is shown. A header whose ID equals
								// its parent ID is kept.
								itt.remove();
								continue;
							}
							
							// Unapplied applications are excluded from the payments shown.
							if(detCA.isUnapplied_YN())
							{
								itt.remove();
								continue;
							}
							
							if(det.getARTransactionType()!= null)
							{
								// Type information is loaded only for the debits that remain.
								pdARTransactionType.loadInfo(trans, det.getARTransactionType());
							}
						}
						at.setPayments(data);
					}
					else
					{
						// A credit with no applications gets null payments, not an empty list.
						at.setPayments(null);
					}
				}
			}
			else
			{
				return null;
			}
			
		}
		finally{
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

		return transactions;
	}

	
	public ArrayList getOpenDebitARTransactions(final long customerLinkID
										, final boolean allBu
										, final boolean memoryImpr) throws ServerArchipelException{
		
		Transaction trans = null;
        try{
            trans= TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getOpenDebitARTransactions(trans, customerLinkID, allBu, memoryImpr);
        }
        catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        	return null;
        }
        finally{
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	
	public ArrayList getOpenCreditARTransactions(final long customerLinkID
			, final boolean allBu
			, final boolean memoryImpr) throws ServerArchipelException{
		Transaction trans = null;
        try{
            trans= TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getOpenCreditARTransactions(trans, customerLinkID, allBu, memoryImpr);
        }
        catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        	return null;
        }
        finally{
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	
	/**
	 * The same log-and-return-null error handling applies as in the other date-based queries.
	 */
	public ArrayList getDebitsForCredit(final long paymentID, final long custID,final String remitID, final long ldate, final long businessUnitID) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);
        
        Transaction trans = null;
        try{
            trans= TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getDebitsForCredit(trans, paymentID,custID,remitID, date, businessUnitID);
        }
        catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        	return null;
        }
        finally{
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

    public ArrayList getDebitARTransactionsForWEB(long custID, long ldate, int type, long languageID,
            boolean selectOnlyInvoiceTransactionsForWeb) throws ServerArchipelException {
        java.sql.Date date = ABSUtil.fromLongToDate(ldate);

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ArrayList transactions = null;
            // type -1 selects every debit from the given date on. Any other type starts from all
            // open debits and narrows them by age bucket in the loop below: 0 means 0-30 days, 30
            // means over 30, 60 means over 60 and 90 means over 90. The buckets above 0 are "older
            // than" tests, so a 95-day item passes for 30, 60 and 90 alike.
            if (type == -1) {
                transactions = pdARTransaction.getFromDateDebitARTransactions(trans, custID, date, -1, false,
                        selectOnlyInvoiceTransactionsForWeb, false);
            } else {
                transactions = pdARTransaction.getOpenDebitARTransactions(trans, custID, -1, false,
                        selectOnlyInvoiceTransactionsForWeb, false);
            }
            if (transactions != null && transactions.size() > 0) {

                int arAgingMethod = billingService.getARAggingMethod();
                // age is declared outside the loop and is not reset for each transaction. If no
                // date branch matches, a transaction keeps the previous transaction's bucket.
                int age = 0;
                java.sql.Date startDate = null, startDate30 = null, startDate60 = null;
                Date currentDate = new Date(System.currentTimeMillis());
                int currentMonth = ABSUtil.getMonthNumber(currentDate);
                int currentYear = ABSUtil.getYearNumber(currentDate);
                // The period start dates are only filled for aging method 2. With any value other
                // than 1 or 2, the else branch below compares against null dates.
                if (arAgingMethod == 2) {
                    startDate = billingService.getStartDate(1, currentMonth, currentYear);
                    startDate30 = billingService.getStartDate(2, currentMonth, currentYear);
                    startDate60 = billingService.getStartDate(3, currentMonth, currentYear);
                }

                // Each debit is either dropped with it.remove(), which edits the returned list in
                // place, or kept and given its payments. Iterator.remove is needed here because
                // removing through the list during the loop would throw
                // ConcurrentModificationException.
                for (Iterator it = transactions.iterator(); it.hasNext();) {
                    ARTransaction at = (ARTransaction) it.next();
                    boolean Ok = true;
                    //check age of the Artransaction
                    if (date != null) {
                        if (arAgingMethod == 1) {
                            if (type == 0) {
                                //0-30
                                Ok = at.getAge() <= 30 && at.getAmountOpen() != 0;
                            }
                            if (type == 30) {
                                //31-60
                                Ok = (at.getAge() > 30) && at.getAmountOpen() != 0;
                            }
                            if (type == 60) {
                                //61-90
                                Ok = (at.getAge() > 60) && at.getAmountOpen() != 0;
                            }
                            if (type == 90) {
                                //>90
                                Ok = (at.getAge() > 90) && at.getAmountOpen() != 0;
                            }
                        } else {
                            // Date-based aging: the age is taken from where the transaction date
                            // falls against the three period start dates (start of the current
                            // period, 30 and 60 back), not from at.getAge(). The value is only a
                            // bucket marker (1, 31, 61 or 91) that feeds the same type checks as
                            // the day-based method.
                            if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate) > 0) {
                                age = 1; //< 30
                            } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate30) > 0
                                    && ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate) <= 0) {
                                age = 31; //30-60
                            } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate60) > 0
                                    && ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate30) <= 0) {
                                age = 61; //60-90
                            } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate60) <= 0) {
                                age = 91; // > 90
                            }
                            if (type == 0) {
                                //0-30
                                Ok = (age <= 30) && at.getAmountOpen() != 0;
                            }
                            if (type == 30) {
                                //31-60
                                Ok = (age > 30) && at.getAmountOpen() != 0;
                            }
                            if (type == 60) {
                                //61-90
                                Ok = (age > 60) && at.getAmountOpen() != 0;
                            }
                            if (type == 90) {
                                //90+
                                Ok = (age > 90) && at.getAmountOpen() != 0;
                            }
                        }
                    }
                    if (Ok == false) {
                        it.remove();
                    } else {

                        // Only kept debits get their credits loaded, so filtered-out rows cost no
                        // extra query.
                        ArrayList data = pdARTransaction.getCreditsForDebit(trans, at.getID(), languageID);

                        if (data != null && data.size() > 0) {
                            //remove unapplied records
                            for (Iterator itt = data.iterator(); itt.hasNext();) {
                                CashApplication detCA = (CashApplication) itt.next();
                                if (detCA.isUnapplied_YN() == true) {
                                    itt.remove();
                                }
                            }
                            at.setPayments(data);
                        } else {
                            at.setPayments(null);
                        }

                    }
                }
            }
            return transactions;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public ArrayList getCreditsForDebit(long arTransactionID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getCreditsForDebit(trans, arTransactionID);
        } catch (Exception ex) {
            // Failures are only logged here and the caller receives null, so null cannot be told
            // apart from a real empty result.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public boolean generateRCInvoices(CallbackObject pl, int sortingType, ArrayList routeControls, boolean invoices, boolean soilTickets,
            boolean routeList, boolean exportSoilTickets, String dialogCode) throws ServerArchipelException {
        // Delegates to a new InvoiceDirectGenerator for each call, bound to the current session
        // and this manager.
        return new InvoiceDirectGenerator(getSession(), this).generateRCInvoices(pl, sortingType, routeControls,
                invoices, soilTickets, routeList, exportSoilTickets, dialogCode);
    }

    /**
     * Generates the EU invoices, then exports each one right away. The invoices are returned
     * without their lines.
     */
    public ArrayList generateDirectEUInvoices(CallbackObject pl, BusinessUnit invoiceBU, ArrayList routeControls, int sortingType,
            boolean routeList, String dialogCode) throws ServerArchipelException {
        ArrayList invoicesWithLines = new InvoiceGenerator(getSession())
                .generateDirectEUInvoices(pl, invoiceBU, routeControls, sortingType, routeList, dialogCode);

        // clear the invoice lines and export the invoices directly after generating
        Iterator it = invoicesWithLines.iterator();
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            while (it.hasNext()) {
                InvoiceHeader ih = (InvoiceHeader) it.next();
                // The lines are cleared on the returned object only. The export reloads its own
                // header through getExportResendPostingToAxapta.
                ih.setInvoiceLines(null);
                ArrayList ihList = pdInvoiceHeader.getExportResendPostingToAxapta(trans, ih.getID());
                // An export failure is logged and reported per invoice, and the loop goes on with
                // the next invoice, so one bad export does not stop the rest.
                try {
                    if (ihList != null && ihList.size() > 0) {
                        InvoiceHeader ihexp = (InvoiceHeader) ihList.get(0);
                        pdInvoiceHeader.export_AxaptaDK(ihexp);
                    }
                } catch (Exception e) {
                    showMessage(proxyPL, null, "ExportResendPostingToAxapta failed");
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgError1"));
                }
            }
        } finally {
            // Released without a null check. If getTransaction throws, trans is still null when it
            // reaches this call.
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return invoicesWithLines;
    }

    /**
	 * 
	 * Generates the revenue forecast and fills the weekstatistics table:
	 *   Step 1: Generate the revenue (test) invoices.
	 *   Step 2: Finalize the generated normal and consolidated revenue invoices.
	 *   Step 3: Post the revenue to the ledger (only when postRevenueToLedger is set).
	 *   Step 4&5: Fill the WeekStatistics (only when weekStatistics is set).
	 *   Step 6: Remove the generated revenue invoices.
	* @param pl CallbackObject
	* @param invoiceBU BusinessUnit
	* @param cluster Cluster
	* @param invoiceFrequency InvoiceFrequency
	* @param minCustomerNo long
	* @param maxCustomerNo long
	* @param allCustomers boolean
	* @param lcutOffDate long
	* @param ltoDate long
	* @param excludeCustomersInCluster boolean
	* @param pwbCustomers boolean
	* @param pwbSelection int
	* @param pwbClients boolean
	* @param minClientNo long
	* @param maxClientNo long
	* @param allClients boolean
	* @param isEndOfYearInvoicing Boolean
	* @param dialogName String
	* @param weekStatistics boolean
	* @param postRevenueToLedger boolean
	* @return boolean false when generating or finalizing the invoices failed
	* @throws ServerArchipelException 
	*/
    public boolean generateRevenueForecastAndWeekStatics(CallbackObject pl,
            BusinessUnit invoiceBU, 
            Cluster cluster, 
            InvoiceFrequency invoiceFrequency, 
            long minCustomerNo, long maxCustomerNo, boolean allCustomers,
            long lcutOffDate, long ltoDate, boolean excludeCustomersInCluster,
            boolean pwbCustomers, int pwbSelection,  boolean pwbClients,         
            long minClientNo, long maxClientNo, boolean allClients,
            Boolean isEndOfYearInvoicing, 
            String dialogName, 
                       
            boolean weekStatistics,
            boolean postRevenueToLedger) throws ServerArchipelException {      
             
          
      // Both dates come from epoch-style longs. The cut-off date bounds what is invoiced and
      // toDate is handed to generation as the period end.
      Date dcutOffDate = ABSUtil.fromLongToDate(lcutOffDate); 
      Date toDate = ABSUtil.fromLongToDate(ltoDate);
        
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        proxyPL.startProcess();

        // the log is written to the scheduled process log file.
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
        long absLogProcessJobID = -1;
        if( settingLogDestination > -1 &&  settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE) {
            long workstation_id = -1;
            if (getSession().getWorkstation() != null) {
               workstation_id = getSession().getWorkstation().getID();
            }            
            long systemUser_ID = -1;
            if (getSession().getSysUserProfile() != null) {
               systemUser_ID = getSession().getSysUserProfile().getID();            
            }
            AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject(dialogName, getSession().getCurrentBusinessUnit().getPlant().getID(), workstation_id, systemUser_ID);
            if (absLogProcessJob != null) {
              absLogProcessJobID = absLogProcessJob.getID();   
            }
        }
        String name = "GenerateRevenueInvoices";
        // The file name stamp uses sdf, for example 20240305_14h07. SimpleDateFormat is not
        // thread-safe, so these shared fields rely on callers not formatting at the same time.
        ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(name, sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);
        // Fixed to true. Every step below treats the invoices as revenue (test) invoices, never as
        // real billing.
        boolean areRevenueInvoices = true;
        ArrayList generatedInvoices;
        Date generationDateOfInvoices = null;
        long lgenerationDateOfInvoices = -1;
       
        try {
            showMessage(proxyPL, logProcessing,
                    "STARTED 'STEP1: Generate revenue (test) invoices'. START Time: " 
                   + sdfTime.format(Calendar.getInstance().getTime())); 
                                      
              generatedInvoices = new InvoiceGenerator(getSession()).generateInvoices(proxyPL, invoiceBU, cluster,invoiceFrequency, 
                    minCustomerNo, maxCustomerNo, allCustomers, dcutOffDate, null,null , toDate, excludeCustomersInCluster, null,
                    null, false,pwbCustomers, pwbSelection, pwbClients, minClientNo, maxClientNo, allClients, false, false,
                    isEndOfYearInvoicing, false,dialogName,areRevenueInvoices,false,null,null,null,false,null,null,null,null,null,null);
                
              //get the current date
                generationDateOfInvoices =  new Date(System.currentTimeMillis());
                lgenerationDateOfInvoices  = ABSUtil.fromDateToLong(generationDateOfInvoices );  

                showMessage(proxyPL, logProcessing,
                        "ENDED 'STEP1: Generate revenue (test) invoices'. END Time: " 
                        + sdfTime.format(generationDateOfInvoices)); 
             
        } catch (Exception ex) {            
            showErrorMessage(proxyPL, logProcessing, "Error while generating revenue test invoices: " + ex.getMessage() + " " + " Check error log!");
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error while generating revenue test invoices.");  
           
            // A generation failure ends the run before any finalize or cleanup. The progress
            // process is not ended and the log file is not closed on this path.
            return false;
        }
        ArrayList finalizedNormalInvoices = null;
        ArrayList finalizedConsolidatedInvoices = null;
       
        
        // -1 stands for "no cluster" or "no frequency" in the lookups below.
        long clusterID = (cluster != null) ? cluster.getID() : -1;
        long invoiceFrequencyID = (invoiceFrequency != null) ? invoiceFrequency.getID() : -1;
        
        
        try {
                showMessage(proxyPL, logProcessing,
                    "STARTED 'STEP2: Finalize revenue invoices'. Time: " 
                   + sdfTime.format(Calendar.getInstance().getTime()));
                showMessage(proxyPL, logProcessing, "FIRST FINALIZE 'NORMAL' INVOICES IF ANY: "); 
                //finalize all generated normal invoices.            
                finalizedNormalInvoices = getInvoicesToPrint(proxyPL,
                        2,
                        clusterID,
                        invoiceFrequencyID,
                        minCustomerNo, 
                        maxCustomerNo,
                        -1, 
                        -1,
                        lgenerationDateOfInvoices,
                        -999, false, false,true,                         
                        pwbCustomers,pwbSelection, allCustomers, pwbClients, allClients,
                        minClientNo, maxClientNo,
                        false, false, false,                        
                        invoiceBU,dialogName,false,areRevenueInvoices,postRevenueToLedger,false);
               
                if (finalizedNormalInvoices == null || finalizedNormalInvoices.size() == 0) {
                 showMessage(proxyPL, logProcessing, "NO FINALIZED NORMAL INVOICES!"); 
                } 
                
               
                showMessage(proxyPL, logProcessing, "NEXT FINALIZE CONSOLIDATED INVOICES IF ANY: "); 
                //finalize all generated consolidated invoices          
                finalizedConsolidatedInvoices = getConsolidatedInvoicesToPrint(proxyPL,
                        false,         /* finalizeBilling */
                        lgenerationDateOfInvoices,         /* maxFinalizeDate */
                        clusterID,
                        invoiceFrequencyID,
                        minCustomerNo, maxCustomerNo,
                        -1,
                        -1,
                        -999, -999, false,
                        -999, /* invoiceHeaderID */  
                        false,false,true,false,areRevenueInvoices,postRevenueToLedger,                       
                        false /* hasIncompleteConsolidatedInvoice */);
                
                //keep only the consolidated invoices that are allowable for finalizing revenue invoices
                InvoiceHeader.filterAllowableFor(
                            finalizedConsolidatedInvoices,
                            InvoiceHeader.ALLOWABLE_FOR.finalizeRevenueInvoices);

                if (finalizedConsolidatedInvoices == null ||  finalizedConsolidatedInvoices.size() == 0) {
                 showMessage(proxyPL, logProcessing, "NO FINALIZED CONSOLIDATED INVOICES!");
                }
                showMessage(proxyPL, logProcessing, "ENDED 'STEP2: Finalize revenue (test) invoices'. END Time: " 
                        + sdfTime.format(Calendar.getInstance().getTime()));
        } catch (Exception ex) {                   
                showErrorMessage(proxyPL, logProcessing, "Error while finalizing revenue test invoices." + ex.getMessage() + " " + " Check error log!");
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error while finalizing revenue test invoices.");
         
               
                // A finalize failure returns before cleanup, so the test invoices generated in
                // step 1 remain in place.
                return false;
        }

        if (postRevenueToLedger) {
            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());

                showMessage(proxyPL, logProcessing,
                        "STARTED 'STEP3: Post the revenue to the ledger'. START Time: " 
                        + sdfTime.format(Calendar.getInstance().getTime()));   
                
                // Export runs only if either list is non-empty. Export errors are logged but do
                // not stop the run: statistics and cleanup still follow.
                if ((finalizedNormalInvoices != null && finalizedNormalInvoices.size() > 0)
                        || (finalizedConsolidatedInvoices != null && finalizedConsolidatedInvoices.size() > 0)) {                        
                    //export the invoices
                    ExportRevenueInvoices exportRI = new ExportRevenueInvoices(proxyPL, getSession(), trans);

                    exportRI.exportInvoices(finalizedNormalInvoices, finalizedConsolidatedInvoices);
                } else {
                   showMessage(proxyPL, logProcessing, "NO FINALIZED INVOICES FOUND TO EXPORT !"); 
                }
                
                 showMessage(proxyPL, logProcessing,
                        "ENDED 'STEP3: Post the revenue to the ledger'. END Time: " 
                        + sdfTime.format(Calendar.getInstance().getTime()));   
                     } catch (Exception ex) {           
                        showErrorMessage(proxyPL, logProcessing, "Error while Posting the revenue to the ledger." + ex.getMessage() + " " + " Check error log!");
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Error while Posting the revenue to the ledger.");

                     } finally {
                        if (trans != null) {
                            TransactionManager.getInstance().releaseTransaction(trans);
                        }
                     }
        }

        // Normal and consolidated invoices are written in separate calls. Each call commits its
        // own transaction, so a failure in the second leaves the first committed.
        if (weekStatistics) {
            try {
                showMessage(proxyPL, logProcessing,
                    "STARTED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. START Time: " 
                   + sdfTime.format(Calendar.getInstance().getTime()));
           
                // change and refresh  the weekstatistics table
                if (finalizedNormalInvoices != null && finalizedNormalInvoices.size() > 0) {
                    fillWeekStatistics(finalizedNormalInvoices,areRevenueInvoices);
                } else {
                    showMessage(proxyPL, logProcessing, "NO finalized normal invoices found to write to WEEKSTATISTICS! ");
                }
                if (finalizedConsolidatedInvoices != null && finalizedConsolidatedInvoices.size() > 0) {
                    fillWeekStatistics(finalizedConsolidatedInvoices, areRevenueInvoices);
                } else {
                     showMessage(proxyPL, logProcessing, "NO finalized consolidated invoices found to write to WEEKSTATISTICS! ");
                }  
                 showMessage(proxyPL, logProcessing,
                    "ENDED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. END Time: " 
                    + sdfTime.format(Calendar.getInstance().getTime()));   
            } catch (Exception ex) {
                    showErrorMessage(proxyPL, logProcessing, "Error while filling WeekStatistics table" + ex.getMessage() + " " + " Check error log!");
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error while filling WeekStatistics table");
            } 
        }

        //clean up the generated revenue invoices
        if (generatedInvoices != null && generatedInvoices.size() != 0) { 
            // Action type 1 is used when nothing was finalized and 2 when something was.
            // cleanupInvoices decides which invoices each type removes.
            int cleanActionType = 1;
            if ((finalizedNormalInvoices != null && finalizedNormalInvoices.size() > 0)
                  || (finalizedConsolidatedInvoices != null && finalizedConsolidatedInvoices.size() > 0)) {
                 cleanActionType = 2;
            }
            // Passes false as anErrorOccurred, so the "all deleted" warning is never shown from
            // this call.
            deleteAllRevenueInvoices(proxyPL, logProcessing,
                                          cleanActionType, 
                                          clusterID, 
                                          invoiceFrequencyID, 
                                          minCustomerNo,
                                          maxCustomerNo, 
                                          lgenerationDateOfInvoices,                    
                                          pwbCustomers, 
                                          pwbSelection, 
                                          allCustomers, 
                                          pwbClients,           
                                          allClients, 
                                          minClientNo, 
                                          maxClientNo,
                                          areRevenueInvoices, 
                                          false
                                            /*anErrorOccured*/ );
        } else {
            showMessage(proxyPL, logProcessing, " 'Step6: Remove the revenue invoices' : No invoices were generated so nothing to clean up! ");
        }   
              
        //end the process and close the log
        if (proxyPL != null) {
            proxyPL.endProcess(getSession());                 
        }   
        if (logProcessing != null) {
            logProcessing.end();
        }        
        // True even if steps 3 to 6 logged errors. Only failures in generating or finalizing give
        // false.
        return true;
    }

    
    /**
     * Removes the revenue invoices by calling cleanupInvoices; the actionType selects which ones are removed.
     * 
     * @param proxyPL
     * @param logProcessing
     * @param actionType
     * @param clusterID
     * @param invoiceFrequencyID
     * @param minCustomerNo
     * @param maxCustomerNo
     * @param maxGenerateDate
     * @param pwbCustomers
     * @param pwbSelection
     * @param allCustomers
     * @param pwbClients
     * @param allClients
     * @param minClientNo
     * @param maxClientNo
     * @param areRevenueInvoices
     * @param anErrorOccurred
     */
    
 private void deleteAllRevenueInvoices(ProxyCallbackProgressListener proxyPL,                                       
                                            ScheduledProcessLogFile logProcessing,                                       
                                            int actionType,                                       
                                            long clusterID, long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo,
				            long maxGenerateDate, 
                                            boolean pwbCustomers, int pwbSelection, boolean allCustomers, 
                                            boolean pwbClients, boolean allClients,           
                                            long minClientNo, long maxClientNo,
                                            boolean areRevenueInvoices, 
                                            boolean anErrorOccurred) {         
        // Errors are logged and swallowed, so a failed cleanup never fails the revenue run.
        try { 
            if (anErrorOccurred) {
                showMessage(proxyPL, logProcessing, "An error ocurred, all revenue invoices will be deleted! "); 
            }
            showMessage(proxyPL, logProcessing,
                    "Started 'Step6: Remove the revenue invoices'. START Time: "
                    + sdfTime.format(Calendar.getInstance().getTime()));
            
            cleanupInvoices(proxyPL,   
                            actionType, /*cleanupActionType */
                            clusterID,
                            invoiceFrequencyID, 
                            minCustomerNo,
                            maxCustomerNo, -1/*divisionID*/, -1/*channelID*/,  
                            maxGenerateDate, -999/*cyclePeriodID*/, false/*lastPeriod*/, false /*manualInvoice_YN*/,
                            pwbCustomers, pwbSelection, allCustomers,
                            pwbClients, allClients,                            
                            minClientNo, maxClientNo,                           
                             areRevenueInvoices);
             showMessage(proxyPL, logProcessing,
                        "Ended 'Step6: Remove the revenue invoices'. END Time: "
                        + sdfTime.format(Calendar.getInstance().getTime()));
           
        } catch (Exception ex) {                   
                    showErrorMessage(proxyPL, logProcessing, "Error while removing the revenue invoices" + ex.getMessage() + " " + " Check error log!");
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error while removing the revenue invoices");
                   
        }
    }

          
	/**
	 * Sends the message to the progress listener and the log file, each only when present.
	 * Priority 1 is for information, 2 for warnings and 3 for errors.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {	        
            proxyPL.setMessage(message);
        }
        if (fw != null) {
            try {
                addToLog(fw, message, 1);
            } catch (IOException ex) {                
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }           
        }
	}

    
        protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {	        
            proxyPL.setErrorMessage(message);
        }
        if (fw != null) {
            try {
                addToLog(fw, message, 3);
            } catch (IOException ex) {                
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }           
        }
	}

    
        protected void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {	        
            proxyPL.setWarningMessage(message);
        }
        if (fw != null) {
            try {
                addToLog(fw, message, 2);
            } catch (IOException ex) {                
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }           
        }
	}

    protected void addToLog(ScheduledProcessLogFile fw, 
              String message) throws IOException {
		// -1 as the priority marks a line with no priority.
		addToLog(fw,message,-1);                 
	}

    /**
     * Log write errors from the file are swallowed after logging. Only an IOException from deeper
     * down reaches the callers, which catch it themselves.
     */
    protected void addToLog(ScheduledProcessLogFile fw, 
              String message,
			  int priority) throws IOException {
		if(logger.isInfoEnabled())
			logger.info(message);		
		try {  
            fw.addMessageLinePlusNewLine(message, priority);               
		} catch (ServerArchipelException ex) {                 
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

     
 
    /**
     *  After we generate the forecast, we fill the weekstatistics table.
     * @param invoiceHeaders
     * @param generateRevenueInvoices
     * @throws ServerArchipelException
     */
    public void fillWeekStatistics(ArrayList invoiceHeaders, boolean generateRevenueInvoices) throws ServerArchipelException {
		
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());                        
			pdWeekStatistics.fillWeekStatistics(trans, invoiceHeaders, generateRevenueInvoices);                      
	        trans.commit();
	    } catch (Exception ex) {                  
                  ExceptionHandlerServer.handle(ex);                        
		} finally{
			if (trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		} 
    }

	public ArrayList generateInvoices(CallbackObject pl, BusinessUnit invoiceBU,
			Cluster cluster, InvoiceFrequency invoiceFrequency,
			long minCustomerNo, long maxCustomerNo, boolean allCustomers,
			long lcutOffDate, long lfromDate, long ltoDate, long linvoiceDate,
			boolean excludeCustomersInCluster, long lfromDateInAdvance,
			long ltoDateInAdvance, boolean onlySales, boolean pwbCustomers,
			int pwbSelection, boolean pwbClients, long minClientNo,
			long maxClientNo, boolean allClients,
			boolean onlyGenerateCorectionInv, boolean generateCreditInvoice,
			Boolean isEndOfYearInvoicing, boolean corectionsOnly,
			String dialogCode, boolean generateRevenueInvoices,
			boolean closeActivitiesForPeriod, long lDownPaymentsDate)
			throws ServerArchipelException {

		// Convenience overload: no direct invoicing of all services, and no route control, route
		// stop or stop.
		return generateInvoices(pl, invoiceBU, cluster, invoiceFrequency,
				minCustomerNo, maxCustomerNo, allCustomers, lcutOffDate,
				lfromDate, ltoDate, linvoiceDate, excludeCustomersInCluster,
				lfromDateInAdvance, ltoDateInAdvance, onlySales, pwbCustomers,
				pwbSelection, pwbClients, minClientNo, maxClientNo,
				allClients, onlyGenerateCorectionInv, generateCreditInvoice,
				isEndOfYearInvoicing, corectionsOnly, dialogCode,
				generateRevenueInvoices, closeActivitiesForPeriod, false, null,
				null, null, lDownPaymentsDate);
	}

	public ArrayList generateInvoices(CallbackObject pl, BusinessUnit invoiceBU,
			Cluster cluster, InvoiceFrequency invoiceFrequency,
			long minCustomerNo, long maxCustomerNo, boolean allCustomers,
			long lcutOffDate, long lfromDate, long ltoDate, long linvoiceDate,
			boolean excludeCustomersInCluster, long lfromDateInAdvance,
			long ltoDateInAdvance, boolean onlySales, boolean pwbCustomers,
			int pwbSelection, boolean pwbClients, long minClientNo,
			long maxClientNo, boolean allClients,
			boolean onlyGenerateCorectionInv, boolean generateCreditInvoice,
			Boolean isEndOfYearInvoicing, boolean corectionsOnly,
			String dialogCode, boolean generateRevenueInvoices,
			boolean closeActivitiesForPeriod, boolean directInvoiceAllServices,
			RouteControl rc, RouteStop routeStop, Stop stop, long lDownPaymentsDate)
			throws ServerArchipelException {

		// All dates arrive as long values and are converted here; the generator works with
		// java.sql.Date.
		Date cutOffDate = ABSUtil.fromLongToDate(lcutOffDate);
		Date fromDate = ABSUtil.fromLongToDate(lfromDate);
		Date toDate = ABSUtil.fromLongToDate(ltoDate);
		Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
		Date fromDateInAdvance = ABSUtil.fromLongToDate(lfromDateInAdvance);
		Date toDateInAdvance = ABSUtil.fromLongToDate(ltoDateInAdvance);
		Date downPaymentsDate = ABSUtil.fromLongToDate(lDownPaymentsDate);
	

		// Direct invoicing of all services runs in a nested session built for the invoicing
		// business unit, carrying over the caller's user profile so the same rights apply.
		if (directInvoiceAllServices) {
			Session ds = this.makeDummySession(invoiceBU);
			ds.setSysUserProfile(getSession().getSysUserProfile());
			try {
				AppServer.startNestedSession(ds);
				InvoiceGenerator invoiceGenerator = new InvoiceGenerator(ds);
				return invoiceGenerator.generateInvoices(pl, invoiceBU, cluster,
						invoiceFrequency, minCustomerNo, maxCustomerNo,
						allCustomers, cutOffDate, fromDate, toDate,
						invoiceDate, excludeCustomersInCluster,
						fromDateInAdvance, toDateInAdvance, onlySales,
						pwbCustomers, pwbSelection, pwbClients, minClientNo,
						maxClientNo, allClients, onlyGenerateCorectionInv,
						generateCreditInvoice, isEndOfYearInvoicing,
						corectionsOnly, dialogCode, generateRevenueInvoices,
						closeActivitiesForPeriod, rc, routeStop, stop,
						directInvoiceAllServices, downPaymentsDate);
			} finally {
				// Always ends the nested session, even when generation throws, so the caller's
				// session is restored.
				AppServer.endNestedSession();
			}
		} else {
			// Without direct invoicing, generation uses the caller's own session as it is.
			InvoiceGenerator invoiceGenerator = new InvoiceGenerator(
					getSession());

			return invoiceGenerator.generateInvoices(pl, invoiceBU, cluster,
					invoiceFrequency, minCustomerNo, maxCustomerNo,
					allCustomers, cutOffDate, fromDate, toDate, invoiceDate,
					excludeCustomersInCluster, fromDateInAdvance,
					toDateInAdvance, onlySales, pwbCustomers, pwbSelection,
					pwbClients, minClientNo, maxClientNo, allClients,
					onlyGenerateCorectionInv, generateCreditInvoice,
					isEndOfYearInvoicing, corectionsOnly, dialogCode,
					generateRevenueInvoices, closeActivitiesForPeriod, rc,
					routeStop, stop, directInvoiceAllServices, downPaymentsDate);
		}
	}

	public void exportSoilTickets(CallbackObject progress,
			ArrayList routeControlIDs, boolean asc)
			throws ServerArchipelException {
		exportSoilTickets(progress, routeControlIDs, asc, null);
	}

	/**
	 * Any exception from the export is passed to the server exception handler.
	 */
	public void exportSoilTickets(CallbackObject progress,
			ArrayList routeControlIDs, boolean asc, String dialogCode)
			throws ServerArchipelException {
		try {
			ExportSoilTicket export = new ExportSoilTicket(getSession());
			export.exportSoilTicketsFromRouteControlList(progress,
					routeControlIDs, asc, dialogCode);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Looks up an AR transaction type by debit/credit and type number; returns null when the
	 * lookup fails, after logging.
	 */
	public PersistentObject getARTransactionType(String debitCredit,
			int typeNumber) throws ServerArchipelException {

		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			return pdARTransactionType.getARTransactionType(trans,
					debitCredit, typeNumber);

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Returns null when no type is found or the lookup fails; the failure is only logged.
	 */
	public ARTransactionType getARTransactionTypeForUsage(int usage,
			String debitCredit, long excludingArTransactionTypeId)
			throws ServerArchipelException {

		Transaction trans = null;
		ARTransactionType tt = null;

		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			// The type with the given id is excluded from the search.
			tt = pdARTransactionType.getARTransactionTypeForUsage(trans, usage,
					debitCredit, excludingArTransactionTypeId);

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return tt;
	}

	public int getDefaultTypeNumber() throws ServerArchipelException {
		return pdARTransactionType.getDefaultTypeNumber();
	}

	public void applyCash(ArrayList debits, long parentTransactionID,
			double difference, boolean discount) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			// Debits, the parent transaction, the difference and the discount flag are handed over
			// unchanged on one transaction.
			billingService.applyCash(trans, debits, parentTransactionID,
					difference, discount);
		} catch (Exception e) {
			// Rolled back before the error is handled so no part of the application is kept.
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				trans.commit();
			}
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns null when the lookup fails; the failure is only logged.
	 */
	public ArrayList getAppliedDebits(long artransactionID, long remitbatchID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			return pdARTransaction.getAppliedDebits(trans, artransactionID,
					remitbatchID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void generateStatement(CallbackObject pl, boolean genFinanceCharge,
			long lcutOffDateFinance, int sortOn, long lcutOffDate,
			long lstatementDate, long minCustNo, long maxCustNo,
			long frequencyID, boolean includeZeroAmount, String minChainCode,
			String maxChainCode, long layoutID) throws ServerArchipelException {

		generateStatement(pl, genFinanceCharge, lcutOffDateFinance, sortOn,
				lcutOffDate, lstatementDate, minCustNo, maxCustNo, frequencyID,
				includeZeroAmount, minChainCode, maxChainCode, layoutID, null);
	}

	/**
	 * No dialog code is passed by the shorter overload; this one adds it.
	 */
	public void generateStatement(CallbackObject pl, boolean genFinanceCharge,
			long lcutOffDateFinance, int sortOn, long lcutOffDate,
			long lstatementDate, long minCustNo, long maxCustNo,
			long frequencyID, boolean includeZeroAmount, String minChainCode,
			String maxChainCode, long layoutID, String dialogCode)
			throws ServerArchipelException {

		// A defaultBUId of -1 is passed when no default business unit is given.
		generateStatement(pl, genFinanceCharge, lcutOffDateFinance, sortOn,
				lcutOffDate, lstatementDate, minCustNo, maxCustNo, frequencyID,
				includeZeroAmount, minChainCode, maxChainCode, layoutID,
				dialogCode, -1);
	}

	public void generateStatement(CallbackObject pl, boolean genFinanceCharge,
			long lcutOffDateFinance, int sortOn, long lcutOffDate,
			long lstatementDate, long minCustNo, long maxCustNo,
			long frequencyID, boolean includeZeroAmount, String minChainCode,
			String maxChainCode, long layoutID, String dialogCode,
			long defaultBUId) throws ServerArchipelException {

		final Date cutOffDateFinance = ABSUtil
				.fromLongToDate(lcutOffDateFinance);
		final Date cutOffDate = ABSUtil.fromLongToDate(lcutOffDate);
		final Date statementDate = ABSUtil.fromLongToDate(lstatementDate);

		StatementGenerator sg = new StatementGenerator(getSession());

		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(
				pl, dialogCode, "GenerateStatement", getSession(), true);
		Transaction trans = null;
		try {
			proxyPL.startProcess();
			if (genFinanceCharge) {
				sg.generateFinanceCharges(proxyPL, cutOffDateFinance);
			}

			// A sortOn of -1 skips statement generation, so a call can produce finance charges
			// only; finance charges are produced without this transaction.
			if (sortOn != -1) {
				trans = TransactionManager.getInstance().getTransaction(
						getSession());
				sg.generateStatementsOnTrans(trans, proxyPL, sortOn, cutOffDate,
						statementDate, minCustNo, maxCustNo, frequencyID,
						includeZeroAmount, minChainCode, maxChainCode,
						layoutID, defaultBUId);
				// Statements are generated and exported on the same transaction, so both are
				// committed together by the next line or rolled back together if either throws.
				sg.exportStatementsForAMM(trans, proxyPL,pl);
				trans.commit();
			}

		} catch (Exception e) {
			// Failures are logged and reported through the progress message rather than thrown, so
			// the caller sees a finished process with an "Error: " message instead of an
			// exception.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			if (trans != null) {
				trans.rollback();
			}
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			// Runs on every path so the progress dialog is always closed, including after an
			// error.
			proxyPL.endProcess(getSession());
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateSoilTicket(PersistentObject obj)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			SoilTicket soilTicket = (SoilTicket) obj;
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			pdSoilTicket.store(trans, soilTicket);
			// Soil count status 1 moves to 2 once a ticket is stored; the route control is
			// reloaded first so its other fields are stored as they are in the database, and on
			// the same transaction as the ticket.
			if (soilTicket.getRouteControl() != null
					&& soilTicket.getRouteControl().getSoilcountstatus() == 1) {
				pdRouteControl.loadInfo(trans, soilTicket.getRouteControl());
				soilTicket.getRouteControl().setSoilcountstatus(2);
				pdRouteControl
						.storeInfo(trans, soilTicket.getRouteControl());
			}
			// Ticket and route control change are committed together; on an exception nothing is
			// committed and the exception reaches the caller.
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}

	}

	public PersistentObject getStatementHeader(long id)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());

			// Statements are read through the invoice header persistence, then their lines are
			// attached from the statement line table.
			InvoiceHeader invoiceHeader = new InvoiceHeader(id);
			pdInvoiceHeader.loadInfo(trans, invoiceHeader);
			pdInvoiceHeader.getInvoiceExtraInfo(trans, invoiceHeader);

			SelectionCriteria sc = new SelectionCriteria();
			// Selects the lines whose statementHeader equals the header id.
			sc.addCondition("statementHeader", 1,
					Long.valueOf(invoiceHeader.getID()), 9);
			invoiceHeader.setInvoiceLines(pdStatementLine.getCollection(trans,
					sc));

			return invoiceHeader;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getStatementsForOpenCharges(ArrayList openCharges,
			long billToCustomerLink_ID) throws ServerArchipelException {
		return pdStatementHeader.getStatementsForOpenCharges(openCharges,
				billToCustomerLink_ID);
	}

	public ArrayList getStatementsForReprint(long ldate, long minCustNo,
			long maxCustNo, int sortOn, long frequencyID, String minChainCode,
			String maxChainCode, long layoutID) throws ServerArchipelException {

		// A defaultBUId of -1 is passed when no default business unit is given.
		return getStatementsForReprint(ldate, minCustNo, maxCustNo, sortOn,
				frequencyID, minChainCode, maxChainCode, layoutID, -1);
	}

	public ArrayList getStatementsForReprint(long ldate, long minCustNo,
			long maxCustNo, int sortOn, long frequencyID, String minChainCode,
			String maxChainCode, long layoutID, long defaultBUId)
			throws ServerArchipelException {

		Date date = ABSUtil.fromLongToDate(ldate);

		return pdStatementHeader.getStatementsForReprint(date, minCustNo,
				maxCustNo, sortOn, frequencyID, minChainCode, maxChainCode,
				layoutID, defaultBUId);
	}

	public ArrayList getInvoicesToPrintForStatement(ArrayList statements)
			throws ServerArchipelException {
		return getInvoicesToPrintForStatement(statements, null);
	}

	/**
	 * A failing module check is logged and treated as the module being absent.
	 */
	private boolean hasPeriodStatement() {
		boolean hasPeriodStatement = false;
		try {
			hasPeriodStatement = AppServer.getInstance().hasModule(
					"PERIODSTATEMENT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return hasPeriodStatement;
	}

	public ArrayList getInvoicesToPrintForStatement(ArrayList statements,
			ArrayList<Long> printStatementCutOffDateList)
			throws ServerArchipelException {

		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			// The optional list of cut-off dates is converted from long values to dates before
			// use.
			return billingService.getInvoicesToPrintForStatement(trans,
					statements, ABSUtil
							.fromLongListToDateList(printStatementCutOffDateList));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getInvoiceInfoForPrinting(long invoiceId)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			// The value 1 is passed through unchanged to the invoice header persistence.
			return pdInvoiceHeader.getInvoiceInfoForPrinting(trans, invoiceId,
					1);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void completeSoilTicket(CallbackObject pl, ArrayList routeControls)
			throws ServerArchipelException {
		completeSoilTicket(pl, routeControls, null);
	}

	public void completeSoilTicket(CallbackObject pl, ArrayList routeControls,
			String dialogCode) throws ServerArchipelException {
		Transaction trans = null;
		RouteControl rc;
		Iterator it;
		ProxyCallbackProgressListenerWithLogger proxyPL = null;

		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,
					dialogCode, "CompleteSoilTicket", getSession(), true);

			proxyPL.startProcess();

			// One bar unit per route control; the loop advances it once per item that does not
			// cancel.
			proxyPL.setNoOfUnitsBar(routeControls.size());
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			it = routeControls.iterator();

			while (it.hasNext()) {
				rc = (RouteControl) it.next();
				// Each route control is completed and committed on its own, so one that fails is
				// rolled back alone and the loop moves on to the next.
				try {
					SettlementAndSoilCountProcessing soilCountProcess = new SettlementAndSoilCountProcessing(
							getSession());
					soilCountProcess
							.completeSoilTicketsForOneRouteControl(trans,
									proxyPL, rc);
					trans.commit();

				} catch (ProcessCancelledException pce) {
					if (trans != null) {
						trans.rollback();
					}
					return;
				} catch (Exception e) {
					if (trans != null) {
						trans.rollback();
					}
				}
				proxyPL.incrementBar();
			}
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			// proxyPL is created inside the try block, so if its constructor throws, this call is
			// made on null.
			proxyPL.endProcess(getSession());
		}

	}

	public ArrayList completeSettlement(CallbackObject pl, long routeControlID)
			throws ServerArchipelException {
		return completeSettlement(pl, routeControlID, null);
	}

	/**
	 * Settles one route control; on failure the error is logged, shown as a progress message, and
	 * an empty list is returned.
	 */
	public ArrayList completeSettlement(CallbackObject pl, long routeControlID,
			String dialogCode) throws ServerArchipelException {
		ArrayList list = new ArrayList();
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		try {

			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,
					dialogCode, "CompleteSettlement", getSession(), true);
			proxyPL.startProcess();

			// Whether the Blue Martini module is present is passed in and decides part of the
			// settlement work.
			list = new SettlementAndSoilCountProcessing(getSession())
					.completeSettlement(proxyPL, routeControlID,
							hasBlueMartiniModule());

		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
		return list;
	}

	/**
	 * Settles a list of route controls in one process; on failure the error is logged, shown as a
	 * progress message, and an empty list is returned.
	 */
	public ArrayList completeSettlement(CallbackObject pl,
			ArrayList<RouteControl> routeControlList, String dialogCode)
			throws ServerArchipelException {
		ArrayList list = new ArrayList();
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		try {

			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,
					dialogCode, "CompleteSettlement", getSession(), true);
			proxyPL.startProcess();

			list = new SettlementAndSoilCountProcessing(getSession())
					.completeSettlement(proxyPL, routeControlList,
							hasBlueMartiniModule());

		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
		return list;
	}

	public ArrayList getAllStatements(SelectionCriteria sc)
			throws ServerArchipelException {
		return pdStatementHeader.getCollection(sc);

	}

	public ArrayList getAllStatements(SelectionCriteria sc, boolean allBu)
			throws ServerArchipelException {
		ArrayList array = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());
			// allBu is passed on as a Boolean to widen the selection across business units.
			array = pdStatementHeader.getCollection(trans, sc,
					Boolean.valueOf(allBu));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return array;
	}

	public ArrayList<InvoiceHeader> getAllStatementsForWeb(SelectionCriteria sc)
			throws ServerArchipelException {
		Transaction trans = null;
		ArrayList<InvoiceHeader> statements = null;
		try {
			trans = TransactionManager.getInstance()
					.getTransaction(getSession());

			statements = pdStatementHeader.getCollection(trans, sc);

			ArrayList lines = null;

			// Each statement gets its lines loaded; a statement without lines gets null rather
			// than an empty list.
			if (statements != null && statements.size() > 0) {
				Iterator it = statements.iterator();
				while (it.hasNext()) {
					InvoiceHeader statement = (InvoiceHeader) it.next();
					SelectionCriteria sc1 = new SelectionCriteria();
					sc1.addCondition("statementHeader", 1,
							Long.valueOf(statement.getID()), 9);
					lines = pdStatementLine.getCollection(trans, sc1);
					if (lines != null && lines.size() > 0) {
						statement.setInvoiceLines(lines);
					} else {
						statement.setInvoiceLines(null);
					}
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return statements;
	}

	/**
	 * Unapplies a payment with no map of debit transactions with neutralizing write-offs.
	 */
	public void unapplyPayment(long artransactionID)
			throws ServerArchipelException {
		pdARTransaction.unapplyPayment(artransactionID, null);
	}

	public void unapplyPayment(long artransactionID,
			HashMap debitTransWithNeutralizingWriteOffs)
			throws ServerArchipelException {
		pdARTransaction.unapplyPayment(artransactionID,
				debitTransWithNeutralizingWriteOffs);
	}

	public void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark)
			throws ReversePaymentException, ServerArchipelException {
		pdARTransaction.reversePayment(artransactionID, transactionTypeID, recordNsfFee, remark);
	}

	public boolean isPaymentReversed(long arTransactionID) throws ServerArchipelException {
		Transaction trans = null;
		boolean isPaymentReversed = false;
		try {
			// On any failure the exception is handed to the handler and false is returned, unless
			// the handler throws.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			isPaymentReversed = pdARTransaction.isPaymentReversed(trans, arTransactionID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return isPaymentReversed;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return isPaymentReversed;
	}

	public long getMaxCutOffDate() throws ServerArchipelException {
		return ABSUtil.fromDateToLong(pdFinanceCharge.getMaxCutOffDate());
	}

	/**
	 * This method will process a soil ticket. The soil ticket is stored, its
	 * soil reasonability is updated and, if it is processed, the complete
	 * soil ticket processing is done.
	 * 
	 * @param routeControlID
	 *            The route control ID to which this soil ticket belongs.
	 * @param soilTicket
	 *            The soil ticket to process.
	 * @throws ServerArchipelException
	 *             If something goes wrong while processing the soil ticket
	 */
	@Override
	public void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			int countMode = 0;
			try {
				// If the ticket was changed concurrently, the quantities are reloaded with
				// countMode 0 and the store is tried once more. A second RecordChangedException
				// goes to the outer catch and rolls everything back.
				pdSoilTicket.store(trans, soilTicket);
			} catch (RecordChangedException rce) {
				// reload and overwrite for possible reuse quantity!!!
				billingService.reloadSoilQuantities(trans, soilTicket, countMode);
				pdSoilTicket.store(trans, soilTicket);
			}
			pdSoilTicket.updateSoilReasonability(trans, soilTicket);

			// if the route is still in status 'Normal' set it at 'Soil Count'
			if ((soilTicket.getRouteControl() != null)
					&& (soilTicket.getRouteControl().getSoilcountstatus() == 1)) {
				pdRouteControl.loadInfo(trans, soilTicket.getRouteControl());
				soilTicket.getRouteControl().setSoilcountstatus(2);
				pdRouteControl.storeInfo(trans, soilTicket.getRouteControl());
			}

			// Full settlement processing runs only for processed tickets, inside the same
			// transaction, so a failure there also undoes the store above.
			if (soilTicket.isProcessed()) {
				new SettlementAndSoilCountProcessing(getSession()).processCompleteSoilTicket(trans, routeControlID, soilTicket);
			}
			// Errors are passed to ExceptionHandlerServer after the rollback. Whether the caller
			// sees an exception depends on that handler.
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will process a soil count.
	 * 
	 * @param soilCount
	 *            The soil count to process
	 * @param useBatchJob
	 *            Is the batchjob used ?
	 * @throws ServerArchipelException
	 *             If something goes wrong while processing the soil count
	 */
	@Override
	public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob) throws ServerArchipelException {
		// These defaults mean the call is not from the client, there is no cleanroom batch (-1)
		// and there is no customer container.
		processCompleteSoilCount(soilCount, useBatchJob, false, -1, null);
	}

	@Override
	public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient,
			long cleanroomBatchID, String customerContainer) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			billingService.processCompleteSoilCount(trans, soilCount, useBatchJob, fromClient, cleanroomBatchID,
					customerContainer);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * @param sc
	 *            The selection criteria for getting the invoice appendix
	 *            definitions.
	 * @return An ArrayList with all invoice appendix definitions matching the
	 *         selection criteria, without those of another company or of a
	 *         module that is not active.
	 * @throws ServerArchipelException
	 *             Something went wrong while getting the definitions.
	 */
	@Override
	public ArrayList getAllInvoiceAppendixDefinitions(SelectionCriteria sc) throws ServerArchipelException {

		ArrayList all = pdInvoiceAppendixDefinition.getCollection(sc);

		// A null or empty collection is returned as it is. The filter removes entries from the
		// same list the DAO returned.
		if ((all != null) && (all.size() != 0)) {
			String companyShortName = AppServer.getInstance().getCompanyShortName();
			if (companyShortName == null)
				companyShortName = "";

			// filtered with module as well.
			Iterator it = all.iterator();
			InvoiceAppendixDefinition iadef = null;
			while (it.hasNext()) {
				iadef = (InvoiceAppendixDefinition) it.next();
				// A definition with a customer code is kept only when that code matches the
				// company short name, ignoring case. A null short name becomes an empty string, so
				// every definition that has a code is dropped. A definition without a code is kept
				// by this check.
				if ((iadef.getCustomerCode() != null) && (!companyShortName.equalsIgnoreCase(iadef.getCustomerCode()))) {
					it.remove();
					continue;
				}

				// A definition bound to a module is dropped when the application server does not
				// have that module. A definition with no module is always kept.
				if ((iadef.getModule() != null) && !AppServer.getInstance().hasModule(iadef.getModule())) {
					it.remove();
				}

			}
		}
		return all;
	}

	/**
	 * @param sc
	 *            The selection criteria for getting the ledger accounts per
	 *            turnovergroup.
	 * @return An ArrayList with all ledger accounts per turnover group
	 *         matching the selection criteria.
	 * @throws ServerArchipelException
	 *             Something went wrong while getting the ledger accounts.
	 */
	@Override
	public ArrayList getAllLedgerAccountsPerTournoverGroups(SelectionCriteria sc) throws ServerArchipelException {
		return pdLedgerAcctsPerTurnovergroup.getCollection(sc);
	}

	/**
	 * @param invoiceLineID
	 *            The ID of an invoiceline
	 * @return An ArrayList with the costcenterreports associated with this
	 *         invoiceline.
	 * @throws ServerArchipelException
	 *             Something went wrong while looking for the costcenterreports.
	 */
	@Override
	public ArrayList getCostCenterReports(long invoiceLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The finally block releases the transaction before the list is returned. Null is
			// returned only when the handler does not throw.
			return pdInvoiceLine.getCostCenterReports(trans, invoiceLineID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * @param invoiceLineID
	 *            The ID of an invoiceline
	 * @return An ArrayList with the costcenterreportlines associated with
	 *         this invoiceline.
	 * @throws ServerArchipelException
	 *             Something went wrong while looking for the costcenterreportlines.
	 */
	@Override
	public ArrayList getCostCenterReportLines(long invoiceLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLine.getCostCenterReportLines(trans, invoiceLineID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Load some data about the customer from the database. More detailed, this
	 * methods will load the specialcharges, the invoice comment and the invoice
	 * information for the customer and add this data to the given customer and
	 * will return that customer.
	 * 
	 * @param customer Customer for which data will be loaded
	 * @return A customer with the loaded data added.
	 * @throws ServerArchipelException Something went wrong while loading the data.
	 */
	public Customer loadCustomerInfoForInvoice(Customer customer) throws ServerArchipelException {
		// -999L is passed as the date for comments, with activeInvoiceComments false.
		return loadCustomerInfoForInvoice(customer, false, -999L);
	}

	/**
	 * Load some data about the customer from the database. More detailed, this
	 * methods will load the specialcharges, the invoice comment and the invoice
	 * information for the customer and add this data to the given customer and
	 * will return that customer.
	 * 
	 * @param customer Customer for which data will be loaded
	 * @return A customer with the loaded data added.
	 * @throws ServerArchipelException Something went wrong while loading the data.
	 */
	public Customer loadCustomerInfoForInvoice(Customer customer, boolean activeInvoiceComments, long dateForComments) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdCustomer.loadCustomerInfoForInvoice(trans, customer);
			// customer.getDebtor() must not be null; only the billing info is checked. Payment
			// terms are loaded only when billing info exists.
			if (customer.getDebtor().getCustomerBillingInfo() != null) {
				pdPaymentTerms.loadInfo(trans, customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
			}

			// The four flags are passed to loadAll exactly as they are here.
			customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, customer.getID(), false, false, true, true));

			// comment type 1: invoice comment
			customer.setInvoiceComment(pdCustomerBillingComment.loadComment(trans, customer.getID(), 1
					, activeInvoiceComments, ABSUtil.fromLongToDate(dateForComments)));

			if (customer.getStates() != null)
				pdStates.load(trans, customer.getStates());

			if (customer.getCityTaxAuthority() != null) {
				pdCityCounty.load(trans, customer.getCityTaxAuthority());
			}

			if (customer.getCountyTaxAuthority() != null) {
				pdCityCounty.load(trans, customer.getCountyTaxAuthority());
			}

			return customer;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * This method will process invoices for the selected ARTransactions. This
	 * method uses the BookkeepingSystem class to process the ARTransactions.
	 * 
	 * @param pl
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param sc
	 *            The selection criteria for getting all ARTransactions that
	 *            need to be processed
	 * @see BookkeepingSystem
	 */
	@Override
	public void processInvoicesAll(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// set the lock to update
			pdARTransaction.setLockAndGetUpdateInfo(true);
			ArrayList data = pdARTransaction.getCollection(trans, sc);
			proxyPL.startProcess();
			// This method never commits. Any commit has to happen inside
			// BookkeepingSystem.processTransactions.
			new BookkeepingSystem(getSession()).processTransactions(proxyPL, trans, data);
		} catch (Exception e) {
			// Errors are only logged and shown to the client as a message; nothing is thrown.
			// endProcess always runs so the client's progress is closed.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			pdARTransaction.setLockAndGetUpdateInfo(false);
			proxyPL.endProcess(getSession());
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * This method will process invoices for the selected ARTransactions. This
	 * method uses the BookkeepingSystem class to process the ARTransactions.
	 * 
	 * @param pl
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param arTransactions
	 *            The ARTransactions that need to be processed
	 * @see BookkeepingSystem
	 */
	@Override
	public void processInvoices(CallbackObject pl, ArrayList arTransactions) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		processInvoices(proxyPL, arTransactions);
	}

	/**
	 * This method will process invoices for the selected ARTransactions. This
	 * method uses the BookkeepingSystem class to process the ARTransactions.
	 * 
	 * @param proxyPL
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param arTransactions
	 *            The ARTransactions that need to be processed
	 * @see BookkeepingSystem
	 */
	@Override
	public void processInvoices(ProxyCallbackProgressListener proxyPL, ArrayList arTransactions)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// startProcess is skipped when the listener has already started, so a caller that
			// started it keeps one process. proxyPL is dereferenced in catch and finally without a
			// null check.
			if (proxyPL != null && !proxyPL.isProcessStarted()) {
				proxyPL.startProcess();
			}
			new BookkeepingSystem(getSession()).processTransactions(proxyPL, trans, arTransactions);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * This method will export the selected ARTransactions to the accounting
	 * system.
	 * 
	 * @param pl
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param period
	 *            The export period
	 * @param exportAccount
	 *            The export account template
	 * @param sc
	 *            The selection criteria for getting all ARTransactions which
	 *            need to be exported
	 */
	@Override
	public void exportTransactionsExact(CallbackObject pl, int period, int exportAccount, SelectionCriteria sc)
			throws ServerArchipelException {
		ArrayList data = pdARTransaction.getCollection(sc);
		exportTransactionsExact(pl, data, period, exportAccount);
	}

	/**
	 * This method will export the selected ARTransactions to the accounting
	 * system.
	 * 
	 * @param pl
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param arTransactions
	 *            The ARTransactions which need to be exported
	 * @param period
	 *            The export period
	 * @param exportAccount
	 *            The export account template
	 */
	@Override
	public void exportTransactionsExact(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount)
			throws ServerArchipelException {
		new BookkeepingSystem(getSession()).exportTransactionsExact(pl, arTransactions, period, exportAccount);
	}

	/**
	 * This method will export the selected ARTransactions to the accounting
	 * system.
	 * 
	 * @param pl
	 *            the progresslistener to update the client on the current
	 *            status
	 * @param period
	 *            The export period
	 * @param exportAccount
	 *            The export account template
	 * @param sc
	 *            The selection criteria for getting all ARTransactions which
	 *            need to be exported
	 */
	@Override
	public void exportTransactionsFibu(CallbackObject pl, int period, int exportAccount, SelectionCriteria sc)
			throws ServerArchipelException {
		ArrayList data = pdARTransaction.getCollection(sc);
		exportTransactionsFibu(pl, data, period, exportAccount);
	}

	/**
	 * This method will export the selected ARTransactions to the accounting
	 * system.
	 * 
	 * @param pl
	 *            the progress listener to update the client on the current
	 *            status
	 * @param arTransactions
	 *            The ARTransactions which need to be exported
	 * @param period
	 *            The export period
	 * @param exportAccount
	 *            The export account template
	 */
	@Override
	public void exportTransactionsFibu(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount)
			throws ServerArchipelException {
		new BookkeepingSystem(getSession()).exportTransactionsFibu(pl, arTransactions, period, exportAccount);
	}

	/**
	 * Method which will give the invoice appendixes to print for the given
	 * parameters and the arraylist of selected appendixes.
	 * 
	 * @param clusterID ID of the cluster from which the customers should be
	 *                  included.
	 * @param invoiceFrequencyID ID of the invoicefrequency.
	 * @param minCustomerNr
	 *            The minimum customer number from which the invoices
	 *            will be included.
	 * @param maxCustomerNr
	 *            The maximum customer number from which the invoices should be
	 *            included.
	 * @param minInvoiceNr
	 *            The minimum invoice number from which the invoices will be
	 *            included.
	 * @param maxInvoiceNr
	 *            The maximum invoice number which should be included.
	 * @param lfromDate Invoices from this invoicedate should be regarded.
	 * @param ltoDate Invoices till this invoicedate should be regarded.
	 * @param appendixes ArrayList with the appendixes which should be returned
	 * @param excludeCustInACluster If true, customers that are in a cluster WON'T be returned.
	 * @param applyAppendixFrequency If true, the appendix frequency will be applied.
	 * @throws ServerArchipelException Something went wrong while searching.
	 * @return An ArrayList with the invoice appendixes for the given parameters and
	 *              arraylist.
	 */
	@Override
	public ArrayList getInvoiceAppendixesToPrint(long clusterID, long invoiceFrequencyID,
			long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			long lfromDate, long ltoDate, ArrayList appendixes, boolean excludeCustInACluster,
			boolean applyAppendixFrequency)
			throws ServerArchipelException {
		Date fromDate = ABSUtil.fromLongToDate(lfromDate);
		Date toDate = ABSUtil.fromLongToDate(ltoDate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// No catch here: exceptions reach the caller after the transaction is released.
			return pdInvoiceHeader.getInvoiceAppendixesToPrint(trans, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr,
					fromDate, toDate, appendixes, excludeCustInACluster, applyAppendixFrequency);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

    /**
	 * Method which will give all invoiceappendixes and invoiceheaders for the given parameters.
	 * 
	 * @param appendixes ArrayList with all selected appendixes which need to be printed
	 * @param invoiceHeaders ArrayList with all invoice headers which need to be printed on the appendixes
	 * @throws ServerArchipelException Something went wrong while searching.
	 * @return An ArrayList with all invoiceappendixes and invoiceheaders for the given parameters.
	 */
	@Override
	public ArrayList getInvoiceAppendixesToPrint(ArrayList appendixes, ArrayList invoiceHeaders) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoiceAppendixesToPrint(trans, appendixes, invoiceHeaders);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

    /**
	 * This method will reset the processed flag for the given ARTransactions.
	 * 
	 * @param transactions The ARTransactions for which the processed flag needs to be
	 *            reset.
	 * @throws ServerArchipelException Something went wrong while resetting the processed flag.
	 */
	@Override
	public void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException {
		pdARTransaction.resetProcessedFlag(transactions);
	}

	/**
	 * This method will reset the exported flag for the ARTransactions matching
	 * the given selection criteria.
	 * 
	 * @param sc The selection criteria for the ARTransactions for which the
	 *            exported flag needs to be reset.
	 * @return The IDs of the transactions whose exported flag was kept, with 0
	 *         added when selected children were left untouched; null if there
	 *         is nothing to report.
	 * @throws ServerArchipelException Something went wrong while resetting the exported flag.
	 */
	@Override
	public ArrayList resetExportedFlag(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList data = pdARTransaction.getCollection(sc);
		return resetExportedFlag(data);
	}

	/**
	 * This method will reset the exported flag for the given ARTransactions.
	 * 
	 * @param transactions The ARTransactions for which the exported flag needs to
	 *            be reset.
	 * @return The IDs of the transactions whose exported flag was kept, with 0
	 *         added when selected children were left untouched; null if there
	 *         is nothing to report.
	 * @throws ServerArchipelException Something went wrong while resetting the exported flag.
	 */
	@Override
	public ArrayList resetExportedFlag(ArrayList transactions) throws ServerArchipelException {
		// The ARTransaction objects in transactions are reloaded in place by loadInfo in
		// bookkeeping system 1, so the caller sees the refreshed data.
		Transaction trans = null;
		ArrayList result = new ArrayList();

		// A null list returns null before a transaction is opened, so nothing is reset or
		// committed.
		if (transactions == null)
			return null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// The BOOKKEEPINGSYSTEM setting decides which of the two reset paths below runs.
			int bookKeepingSystem = AppServer.getIntSettingValue("BOOKKEEPINGSYSTEM");

			// bookkeeping system 1 handles parent and child transactions
			if (bookKeepingSystem == 1) {

				ArrayList all = new ArrayList();
				ArrayList childs = new ArrayList();
				ArrayList selectedChilds = new ArrayList();
				ArrayList allChilds = new ArrayList();
				ARTransaction a;
				ARTransaction c;
				long id;
				Iterator it = transactions.iterator();
				while (it.hasNext()) {
					a = (ARTransaction) it.next();
					pdARTransaction.loadInfo(trans, a);

					if (a.getParentARTransaction() != null) {
						// A transaction whose parent is itself is treated as a parent. The first
						// query uses 0 and the later ones use -1 as the third argument, and the
						// code reads a non-empty result of the first query as "there are active
						// children".
						if (a.getParentARTransaction().getID() == a.getID()) {
							//wijst naar zichzelf
							childs = pdARTransaction.getAllChildTransactions(trans, a.getID(), 0);
							if (childs != null && childs.size() > 0) {
								//keep the exported flag for this transaction, there are active childs
								result.add(a.getID());

								childs = pdARTransaction.getAllChildTransactions(trans, a.getID(), -1);
								if (childs == null)
									childs = new ArrayList();
								Iterator itC = childs.iterator();
								while (itC.hasNext()) {
									c = (ARTransaction) itC.next();
									//not added to be reset, but add to allChilds to eliminate
									allChilds.add(new ARTransaction(c.getID()));
								}
							} else {
								//reset this parent and all its childs
								all.add(a);

								childs = pdARTransaction.getAllChildTransactions(trans, a.getID(), -1);
								if (childs == null)
									childs = new ArrayList();
								Iterator itC = childs.iterator();
								while (itC.hasNext()) {
									c = (ARTransaction) itC.next();
									//child is reset as well
									all.add(new ARTransaction(c.getID()));
									allChilds.add(new ARTransaction(c.getID()));
								}
							}
						} else {
							//check if parent is in list!!!
							selectedChilds.add(a.getID());
						}
					} else {
						all.add(a);
					}
				}

				//eliminate from selectedChilds: the ones found in allChilds
				it = selectedChilds.iterator();
				while (it.hasNext()) {
					id = ((Long) it.next()).longValue();
					a = new ARTransaction(id);
					if (allChilds.contains(a)) {
						it.remove();
					}
				}

				//give the parents concerned
				if (selectedChilds != null && selectedChilds.size() > 0) {
					result.add(Long.valueOf(0));
				}


				// Only the entries in all are reset: stand-alone transactions, and
				// self-referencing parents that have no active children, together with all of
				// their children. Parents whose exported flag was kept are left out.
				pdARTransaction.resetExportedFlag(trans, all, false);
			} else {
				// Any other bookkeeping system resets the given transactions as they are, and the
				// caller gets null back.
				pdARTransaction.resetExportedFlag(trans, transactions, true);
				result = null;
			}

			// Both branches share this one commit. An exception skips it, and there is no catch
			// here, so the exception reaches the caller after the finally releases the
			// transaction.
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		// An empty result becomes null, so callers get null both when nothing was kept and in the
		// non-1 branch.
		if (result != null && result.size() == 0)
			result = null;
		return result;
	}

	@Override
	public ArrayList getARTransactionLedgerAcc(long arTransactionID) throws ServerArchipelException {
		return pdARTransLedgerAccounts.loadAll(arTransactionID);
	}

	/**
	 * This method will give all invoiceheaders for the given parameters.
	 * 
	 * @param pl progresslistener to notify the user of the progress of the
	 *            client
	 * @param actionType Type of action for which the invoices are selected
	 * @param clusterID ID of the cluster from which the customers should be
	 *                  included.
	 * @param minCustomerNr
	 *            The minimum customer number from which the invoices
	 *            will be included.
	 * @param maxCustomerNr
	 *            The maximum customer number from which the invoices should be
	 *            included.
	 * @param minInvoiceNr
	 *            The minimum invoice number from which the invoices will be
	 *            included.
	 * @param maxInvoiceNr
	 *            The maximum invoice number which should be included.
	 * @param lfromDate
	 *            The date from which the invoices are generated
	 * @param ltoDate
	 *            The date till which the invoices are generated
	 * @param exportEDIFakt True if the invoices to export are for EDI Fakt.
	 * @param excludeCustInACluster If this is true, customers that are in a cluster WON'T have
	 *                              their invoices returned
	 * @param excludeManualInvoices don't take into account the manual invoices
	 * @throws ServerArchipelException
	 *             Something went wrong while searching for the invoiceheaders.
	 * @return An ArrayList with all invoiceheaders for the given parameters.
	 */
	@Override
	public ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID,
										long minCustomerNr, long maxCustomerNr, long minInvoiceNr,
			 							long maxInvoiceNr, long lfromDate, long ltoDate, boolean exportEDIFakt,
			 							boolean excludeCustInACluster, boolean excludeManualInvoices,
			 							boolean pwbCustomers, int pwbSelection, boolean allCustomers,
			 							boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo)
			throws ServerArchipelException {

		// The defaults are to print invoices, leave out external and pay-by invoices, and use no
		// start business unit.
		return getInvoicesToPrint(pl, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, exportEDIFakt, excludeCustInACluster,
				excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients,
				minClientNo, maxClientNo, true, false, false, null);
	}

	@Override
	public ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID,
			long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate,
			boolean exportEDIFakt, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo,
			long maxClientNo, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices,
			BusinessUnit startBusinessUnit) throws ServerArchipelException {

		return getInvoicesToPrint(pl, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, exportEDIFakt, excludeCustInACluster,
				excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients,
				minClientNo, maxClientNo, printInvoices, includeExternalInvoices, includePayByInvoices,
				startBusinessUnit, null);
	}

	@Override
	public ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID,
			long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate,
			boolean exportEDIFakt, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo,
			long maxClientNo, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices,
			BusinessUnit startBusinessUnit, String dialogCode) throws ServerArchipelException {
		return getInvoicesToPrint(pl, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, exportEDIFakt, excludeCustInACluster,
				excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients,
				minClientNo, maxClientNo, printInvoices, includeExternalInvoices, includePayByInvoices,
				startBusinessUnit, dialogCode, false);
	}

	@Override
	public ArrayList getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID,
			long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate,
			boolean exportEDIFakt, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo,
			long maxClientNo, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices,
			BusinessUnit startBusinessUnit, String dialogCode, boolean fillWeekStatistics)
			throws ServerArchipelException {
		// Three further false flags are added to the overload that has more parameters.
		return getInvoicesToPrint(pl, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, exportEDIFakt, excludeCustInACluster,
				excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients,
				minClientNo, maxClientNo, printInvoices, includeExternalInvoices, includePayByInvoices,
				startBusinessUnit, dialogCode, fillWeekStatistics, false, false, false);
	}

    
   public ArrayList getInvoicesToPrint(CallbackObject pl, final int actionType, final long clusterID, final long invoiceFrequencyID, 
       		final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
       		final long lfromDate, final long ltoDate, final boolean exportEDIFakt, final boolean excludeCustInACluster, 
       		final boolean excludeManualInvoices, final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
       		final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo, final boolean printInvoices,
       		final boolean includeExternalInvoices, final boolean includePayByInvoices, BusinessUnit startBusinessUnit, final String dialogCode,
       		final boolean fillWeekStatistics, final boolean finalizeRevenueInvoices, final boolean postRevenueToLedger,  final boolean downPaymentInvoices)
       		throws ServerArchipelException
    {
        // The listener wraps the callback with logging under the "PrintEUInvoices" key; a null
        // callback gives a null listener, which the export paths below do not allow.
        ProxyCallbackProgressListenerWithLogger proxyPL=null;
        if (pl!=null) {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "PrintEUInvoices", getSession(), true);
        }
        return getInvoicesToPrint(proxyPL, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, 
     		   exportEDIFakt, excludeCustInACluster, excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients,
     		   allClients, minClientNo, maxClientNo, printInvoices, includeExternalInvoices, includePayByInvoices, startBusinessUnit, 
     		   dialogCode, fillWeekStatistics, finalizeRevenueInvoices, postRevenueToLedger, downPaymentInvoices);
     }

   public ArrayList getInvoicesToPrint(ProxyCallbackProgressListener proxyPL, final int actionType, final long clusterID, final long invoiceFrequencyID, 
	      		final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
	      		final long lfromDate, final long ltoDate, final boolean exportEDIFakt, final boolean excludeCustInACluster, 
	      		final boolean excludeManualInvoices, final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
	      		final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo, final boolean printInvoices,
	      		final boolean includeExternalInvoices, final boolean includePayByInvoices, BusinessUnit startBusinessUnit, final String dialogCode,
	      		final boolean fillWeekStatistics, final boolean finalizeRevenueInvoices, final boolean postRevenueToLedger,  final boolean downPaymentInvoices)
    		throws ServerArchipelException
	{
    	// A null business unit falls back to the session's current one; its ID restricts the
    	// invoice query.
    	if (startBusinessUnit==null) startBusinessUnit = getSession().getCurrentBusinessUnit();
    	
    	Date fromDate = ABSUtil.fromLongToDate(lfromDate);
		Date toDate = ABSUtil.fromLongToDate(ltoDate);
		
    	Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (proxyPL!=null) {
				if (!proxyPL.isProcessStarted()) proxyPL.startProcess();
			}
			long statusID;
			
			// actionType 1 and 2 select invoices with status IN/1; every other action type,
			// including 3 and 4, selects status IN/2.
			if (((actionType==1) || (actionType==2))) {
				// IN=1 indien actionType=1 (Afdrukken) of 2 (Afdrukken en Exporteren)
				statusID = AppServer.getInstance().getStatusID("IN", "1", getSession().getLocale());
			} else {
				statusID = AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale());
			}

			// Only actionType 2 and 3 ask the query to check for consolidated invoices;
			// consolidatedInvoice stays false in this method.
			boolean checkConsolidatedInvoice = (actionType==2) || (actionType==3);
			boolean consolidatedInvoice = false;

			final boolean sortByDelToCustomerNumber = actionType==1; //voor Afdrukken facturen sorteren op delToCustomerNr else sortByCustomerNr

			boolean isUnd = CustomerCode.UND.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			
			ArrayList<InvoiceHeader> data = null;
			// For the UND company with actionType 4 no query runs and data stays null, so the UND
			// export below receives a null list and takes its selection from fromDate.
			if(!isUnd || actionType!=4) {
				data = this.pdInvoiceHeader.getInvoicesToPrint(trans, clusterID, invoiceFrequencyID,
						   minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, statusID,
						   checkConsolidatedInvoice, consolidatedInvoice, sortByDelToCustomerNumber, (actionType==2), excludeCustInACluster,
						   excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo,
						   includeExternalInvoices, includePayByInvoices, actionType, startBusinessUnit.getID(),
						   finalizeRevenueInvoices, downPaymentInvoices);
			}

			// Only actionType 2 and 4 go on to finalize or export; actionType 1 and 3 return the
			// queried list unchanged.
			if ((actionType==2) || (actionType==4)) {  //(Afdrukken en Exporteren)  || (EDI export)
				// EDI export always returns before finalization: it returns the EDIFakt result
				// only for the NLI database, and null otherwise, including after a UND export.
				if (actionType==4) {//(EDI export)
					if(isUnd) {
						// proxyPL is used here without a null check, so an EDI export needs a
						// progress listener; a null listener ends in the catch block and the
						// method returns null.
						proxyPL.setNoOfUnitsBar(1);
						new ExportInvoicesToUnd(getSession()).exportInvoices(trans, proxyPL, data, fromDate);
					} else {
						proxyPL.setNoOfUnitsBar(1);
						EDIFaktSystem ediFaktSystem = new EDIFaktSystem(getSession());
						String databaseCode = AppServer.getInstance().getDatabaseCode();
						if ("NLI".equals(databaseCode)) {
							return ediFaktSystem.exportInvoicesToEDI(proxyPL, trans, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster, excludeManualInvoices);
						}
					}
					return null;
				}

				// Finalization takes invoice IDs rather than headers, so the IDs are copied out in
				// query order; a null data list fails here and ends in the catch block.
				ArrayList<Long> invoiceIDs = new ArrayList<Long>();
				Iterator<InvoiceHeader> it = data.iterator();
				
				while (it.hasNext()) {
					invoiceIDs.add(it.next().getID());
				}
	    		
				// The bar gets a second unit when an export follows finalization (UND, or EDIFakt
				// requested); the UND and EDIFakt branches below each call incrementBar twice.
				if (!exportEDIFakt && !isUnd) {
					proxyPL.setNoOfUnitsBar(1);
				} else {
					proxyPL.setNoOfUnitsBar(2);
				}
				
				InvoiceFinalization invoiceFinalization = new InvoiceFinalization(getSession());
				ArrayList<InvoiceHeader> result = invoiceFinalization.finalizeInvoices(proxyPL, trans, invoiceIDs, 
						clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, printInvoices, fromDate, toDate, pwbCustomers,
						pwbClients, minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, startBusinessUnit,
						finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics);
	
				// UND exports the finalized result with a null date, while the EDIFakt export runs
				// its own query on the original criteria and only for the NLI database.
				if(isUnd) {
					proxyPL.incrementBar();
					new ExportInvoicesToUnd(getSession()).exportInvoices(trans, proxyPL, result, null);
					proxyPL.incrementBar();
				} else if (exportEDIFakt) {
					proxyPL.incrementBar();
					EDIFaktSystem ediFaktSystem = new EDIFaktSystem(getSession());
					String databaseCode = AppServer.getInstance().getDatabaseCode();
					if ("NLI".equals(databaseCode)) ediFaktSystem.exportInvoicesToEDI(proxyPL, trans, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster, excludeManualInvoices);
					proxyPL.incrementBar();
				}
				// Week statistics are filled only when both flags are set and finalization
				// returned at least one invoice.
				if ((fillWeekStatistics) && (finalizeRevenueInvoices) && (result != null) && (result.size() > 0)) {
					fillWeekStatistics(result, finalizeRevenueInvoices);
				}
				return result;
			} else {
				return data;
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
			if (proxyPL!=null) proxyPL.setErrorMessage("ERROR "+e.getMessage());
			return null;
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
			if (proxyPL != null) {
				// With finalizeRevenueInvoices the listener process is left open, so ending it is
				// left to the caller.
				if (!finalizeRevenueInvoices) proxyPL.endProcess(getSession());
			}
		}
	}

	
	public PersistentObject getCustomerInfoForPrint(PersistentObject obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return this.pdInvoiceHeader.getCustomerInfoForPrint(trans, obj);
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return billingService.getInvoiceInfoForExport(trans, obj);
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getStatementInfoForExport(long statementNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return this.pdInvoiceHeader.getStatementInfoForExport(trans, statementNumber);
		}finally {
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The deletion is committed only if it completes; on any exception it is rolled back and
	 * passed to the exception handler.
	 */
	public void deleteInvoice(int actionType, long invoiceID, boolean restore) throws ServerArchipelException {
		Transaction trans = null;
		try {   
			trans = TransactionManager.getInstance().getTransaction(getSession());
			billingService.deleteOneInvoice(trans, actionType, invoiceID, restore);
			trans.commit();
		}catch (Exception e) {
			if (trans != null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			// releaseTransaction is called even when getTransaction failed and trans is still
			// null.
			TransactionManager.getInstance().releaseTransaction(trans); 
		}
	}

    
	/**
	 * Returns 0 when the check fails and the handler does not rethrow.
	 */
	public int checkARTransactionForInvoice(final long invoiceID) throws ServerArchipelException {
    	Transaction trans = null;
    	int ret = 0;
    	try {    		
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		ret = this.pdInvoiceHeader.checkARTransactionForInvoice(trans, invoiceID);
    		
    	} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }  finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    	return ret;
    }

	
	/**
	 * The name gets a minute-precision timestamp, for example "inv" at 14:05 on 2 March 2024 gives
	 * "inv_20240302_14h05.log", so two runs in the same minute share one file name.
	 */
	public static File createLogFile(String fileName) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		fileName = fileName + "_" + sdf.format(cal.getTime())+".log";
		String folder = null;
		// Log files go to an INVOICE subfolder of the configured log folder, or to a relative
		// INVOICE folder when none is configured.
		if(ABSFolders.getInstance().getLogFolder().length()>0) folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
		else folder = "INVOICE";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	public static void addToLog(FileWriter fw, String message) throws IOException {
		// Lines end with CRLF whatever the platform.
		fw.write(message+"\r\n");
	}

	public static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean error) {
        try {
            // Nothing is written to the log when there is no listener, even if fw is open.
            if (proxyPL==null) return;
            if (error) proxyPL.setErrorMessage(message);
            else proxyPL.setMessage(message);
            addToLog(fw, message);
        } catch (IOException ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write to invoice log");
        }
	}

	public static void closeLog(FileWriter logProcessing) {
		try {
			if (logProcessing!=null) {
				logProcessing.close();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing log files");
		}
	}

	
    /**
     * Counts the invoices the cleanup would select, passing false for the last query flag; a null
     * list or a handled error counts as 0.
     */
    public long countInvoicesToDelete(final int actionType, final long clusterID, final long invoiceFrequencyID, 
    	    			final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
    	    			final long lfromDate, final long ltoDate, final boolean excludeCustInACluster,
    	    			final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
    	    			final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo)
    	    					throws ServerArchipelException {
    	Date fromDate = ABSUtil.fromLongToDate(lfromDate);
    	Date toDate = ABSUtil.fromLongToDate(ltoDate);
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		ArrayList<InvoiceHeader> invoiceHeaderList = pdInvoiceHeader.getInvoicesToDelete(trans, 
    				actionType, clusterID, invoiceFrequencyID, 
    				minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster,
    				pwbCustomers, pwbSelection, allCustomers,
    				pwbClients, allClients, minClientNo, maxClientNo,
    				false);
    		if (invoiceHeaderList==null) return 0;
    		return invoiceHeaderList.size();
    	} catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    	return 0;
    }

    /**
     * Same as the overload below with cleanRevenueInvoices set to false.
     */
    public void cleanupInvoices(CallbackObject pl, final int actionType, final long clusterID, final long invoiceFrequencyID, 
    	    			final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
    	    			final long lfromDate, final long ltoDate, final boolean isRestore, final boolean excludeCustInACluster,
    	    			final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
    	    			final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo)
    	    					throws ServerArchipelException {
    	cleanupInvoices(pl, actionType, clusterID, invoiceFrequencyID, 
				minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, isRestore, excludeCustInACluster,
				pwbCustomers, pwbSelection, allCustomers,
				pwbClients, allClients, minClientNo, maxClientNo, false);
    }

    
    public void cleanupInvoices(CallbackObject pl, final int actionType, final long clusterID, final long invoiceFrequencyID, 
	    			final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
	    			final long lfromDate, final long ltoDate, final boolean isRestore, final boolean excludeCustInACluster,
	    			final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
	    			final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo,
	    			final boolean cleanRevenueInvoices)
	    					throws ServerArchipelException {
    	ProxyCallbackProgressListener proxyPL=null;
    	if (pl!=null) {
    		proxyPL = new ProxyCallbackProgressListener(pl);
    	}
    	cleanupInvoices(proxyPL, actionType, clusterID, invoiceFrequencyID, 
				minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, isRestore, excludeCustInACluster,
				pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, cleanRevenueInvoices);
    }

    public void cleanupInvoices(ProxyCallbackProgressListener proxyPL, final int actionType, final long clusterID, final long invoiceFrequencyID, 
					final long minCustomerNr, final long maxCustomerNr, final long minInvoiceNr, final long maxInvoiceNr, 
					final long lfromDate, final long ltoDate, final boolean isRestore, final boolean excludeCustInACluster,
					final boolean pwbCustomers, final int pwbSelection, final boolean allCustomers,
					final boolean pwbClients, final boolean allClients, final long minClientNo, final long maxClientNo,
					final boolean cleanRevenueInvoices)
							throws ServerArchipelException {
    	Date fromDate = ABSUtil.fromLongToDate(lfromDate);
    	Date toDate = ABSUtil.fromLongToDate(ltoDate);
    	new CleanupInvoices(getSession()).cleanupInvoices(proxyPL, actionType, clusterID, invoiceFrequencyID, 
				minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, isRestore, excludeCustInACluster,
				pwbCustomers, pwbSelection, allCustomers,
				pwbClients, allClients, minClientNo, maxClientNo, cleanRevenueInvoices);
    }

	public ArrayList getAllARBalances(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdARBalance.getCollection(sc);
	}

	
	public void closeFinancialPeriod(final CallbackObject pl) throws ServerArchipelException {
		new MaintainARBalance(getSession()).closeFinancialPeriod(pl);
	}

	
	public void reopenFinancialPeriod(final CallbackObject pl, final long arBalanceID) throws ServerArchipelException {
		new MaintainARBalance(getSession()).reopenFinancialPeriod(pl, arBalanceID);
	}

	
	public PackingNote getPackingNoteForSpecialOrder(final long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    	
    		PackingNote packingNote = new PackingNote(packingNoteID);
    		
    		pdPackingNote.load(trans, packingNote);
    		ArrayList pnlLines = pdPackingNoteLine.loadAll(trans, packingNote.getID());
    		// only a fully invoiced packing note whose lines share one invoice qualifies
    		if (packingNote.getInvoiceStatus()!=2 || 
    			!checkInvoiceHeader(pnlLines)) {
    			return null;
    		}
    		// checkInvoiceHeader has already ensured there is at least one line and that its
    		// invoice header is set.
    		PackingNoteLine pnLine = (PackingNoteLine) pnlLines.get(0);
    		if (pnLine.getInvoiceHeader()!=null) {
    			InvoiceHeader invoiceHeader = (InvoiceHeader) billingService.getInvoiceHeader(trans, pnLine.getInvoiceHeader().getID());
    			// The header is marked special and given its extra info before it is attached to
    			// the packing note.
    			invoiceHeader.setSpecial(true);
    			pdInvoiceHeader.getInvoiceExtraInfo(trans, invoiceHeader);
    			packingNote.setInvoiceHeaderShortCut(invoiceHeader);
    		}
    		return packingNote;
    	}catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	
	/**
	 * True only when the list is non-empty, the first line has an invoice header, and every later
	 * line has the same invoice ID; a later line without a header throws instead of returning
	 * false.
	 */
	private boolean checkInvoiceHeader(ArrayList pnlLines) {
		if (pnlLines==null || pnlLines.size()==0) return false;
		Iterator it = pnlLines.iterator();
		InvoiceHeader ih = ((PackingNoteLine) it.next()).getInvoiceHeader();
		if (ih==null) return false;
		long prevLineInvoiceID = ih.getID();
		long lineInvoiceID;
		while(it.hasNext()) {
			lineInvoiceID = ((PackingNoteLine) it.next()).getInvoiceHeader().getID();
			if (prevLineInvoiceID!=lineInvoiceID) return false;
		}
		return true;
	}

	
	public PackingNote createSpecialOrder(PackingNote packingNote, 
			boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges,
			boolean loadAllspecialCharges) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
			InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
			// The database information for manual invoice headers is refreshed before any special
			// charges are loaded or saved.
			invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
				
			// The packing note must already carry an invoice header shortcut, for example from
			// getPackingNoteForSpecialOrder.
			if (loadAllspecialCharges) {
				Iterator<InvoiceLine> it = packingNote.getInvoiceHeaderShortCut().getInvoiceLines().iterator();
				InvoiceLine invoiceLine; 
				while (it.hasNext()) {
					invoiceLine = it.next();
					invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(trans, invoiceLine));
				}
			}
			
			return specialOrderMaintenance.createSpecialOrderAndCommitChanges(trans, packingNote, 
					updateForMinimumInvoiceAmount, updateSpecialCharges);
			
		} catch(UniqueConstrainedException ex) {
			throw ex;
		} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// When the handler does not rethrow, the packing note passed in is returned as it is.
		return packingNote;
	}

	
	public void updateSpecialOrder(PackingNote packingNote) throws ServerArchipelException {
		
		try {
			SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
			specialOrderMaintenance.updateSpecialOrder(packingNote);
		} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	}
	}

	
	public InvoiceLine createSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
		
		try {
			SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
			return specialOrderMaintenance.createSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
		} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	}
		// When the handler does not rethrow, the line passed in is returned as it is.
		return invoiceLine;
	}

	
  	/**
  	 * updates invoice line and invoice header amounts incl. shape prices
  	 * updates total specialcharges value (not vat) of invoiceheader also when minimuminvoicecharge
  	 **/
  	public void updateSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
  		try {
            SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
  		    specialOrderMaintenance.updateSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
  		} catch (Exception ex) {
  		    ExceptionHandlerServer.handle(ex);
            return;
  		}
	}

  	
  	/**
  	 * deletes an invoice line of a special order
  	 * updates the special charges of the invoiceheader when requested
  	 **/
  	public void deleteSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateSpecialCharges) throws ServerArchipelException {
  		try {
            SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
  		    specialOrderMaintenance.deleteSpecialOrderLine(packingNote, invoiceLine, updateSpecialCharges);
  		} catch (Exception ex) {
  		    ExceptionHandlerServer.handle(ex);
            return;
  		}
	}

	/**
	 * The packing note is reloaded by id even when the status update failed and the handler
	 * returned normally, so the caller always receives the stored state.
	 */
	public PackingNote updateSpecialOrderStatus(PackingNote packingNote, String statusCode) throws ServerArchipelException {
		try {
            SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
			specialOrderMaintenance.updateSpecialOrderStatus(packingNote, statusCode);
		} catch(Exception ex) {
		    ExceptionHandlerServer.handle(ex);
		}
		
		return getPackingNoteForSpecialOrder(packingNote.getID());
	}

	public long getSpecialOrderID(long customerID, long ldeliveryDate, String referenceNumber) throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate( ldeliveryDate); 
		try {
            SpecialOrderMaintenance specialOrderMaintenance = new SpecialOrderMaintenance(getSession());
			return specialOrderMaintenance.getSpecialOrderID(customerID, deliveryDate, referenceNumber);
		} catch(Exception ex){
		    ExceptionHandlerServer.handle(ex);
        }
		// 0 is returned when the lookup throws and the handler does not rethrow, so callers must
		// treat 0 as "not found".
		return 0L;
	}

    
    public long getMinInvoiceDate() throws ServerArchipelException {
        Transaction trans = null;
        
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return ABSUtil.fromDateToLong(pdInvoiceHeader.getMinInvoiceDate(trans));
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // This returns the long form of a null date whenever loading fails, which is the same
        // value the no-date overloads of printStatements pass in.
        return ABSUtil.fromDateToLong(null);
    }

    
    
    public void printInvoices(CallbackObject pl,ArrayList invoiceIDList, boolean sortingType, boolean passIDs) throws ServerArchipelException {
        printInvoices(pl, invoiceIDList, sortingType, passIDs, null);
    }

    /**
     * The invoice layout is chosen by comparing the company short name with customer codes,
     * ignoring case. Any company that does not match uses the default text-file printer.
     */
    public void printInvoices(CallbackObject pl,ArrayList invoiceIDList, boolean sortingType, boolean passIDs, String dialogCode) throws ServerArchipelException {
        try{
			String companyName = AppServer.getInstance().getCompanyShortName(); 
        	
        	if (CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)) {
	            new PrintAmeriPrideInvoiceToTextFile(getSession()).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
	        } else if (CustomerCode.LEE.getCode().equalsIgnoreCase(companyName)) {
                new PrintInvoiceToTextFileLeef(getSession(),false,null).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
            } else if (CustomerCode.PCO.getCode().equalsIgnoreCase(companyName)) {
             	new PrintInvoiceToTextFileParis(getSession()).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
		    } else if (CustomerCode.UNI.getCode().equalsIgnoreCase(companyName)) {
		        new PrintInvoiceToTextFileUnitex(getSession()).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
		    } else {
		        new PrintInvoiceToTextFile(getSession()).printInvoices(pl, invoiceIDList, sortingType, passIDs, dialogCode);
		    }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }

    
    public void printPickUpSlips(CallbackObject pl,ArrayList invoiceNumbersList) throws ServerArchipelException {
        try{
            new PrintAmeriPridePickUpSlipsToTextFile(getSession(), this).printPickUpSlips(pl, invoiceNumbersList);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }

    
    public void printBagTags(CallbackObject pl,ArrayList invoiceNumbersList) throws ServerArchipelException {
        try{
            new PrintAmeriPrideBagTagsToTextFile(getSession()).printBagTags(pl, invoiceNumbersList);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }

    
    
    public void printRouteSettlement(CallbackObject pl, ArrayList routeControlIDList, boolean sortingType) throws ServerArchipelException {
        printRouteSettlement(pl, routeControlIDList, sortingType, null);
    }

	        
    public void printRouteSettlement(CallbackObject pl, ArrayList routeControlIDList, boolean sortingType, String dialogCode) throws ServerArchipelException {
        try{
            new RouteSettlementReportGenerator(getSession()).printRouteSettlement(pl, routeControlIDList, sortingType, dialogCode);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }

    
    public void printSoilTicket(CallbackObject pl,ArrayList soilTicketIDList, long languageID) throws ServerArchipelException {
        printSoilTicket(pl, soilTicketIDList, languageID, null);
    }

	        
    /**
     * HUE and LEE print soil tickets to text files; every other company uses the report generator.
     */
    public void printSoilTicket(CallbackObject pl,ArrayList soilTicketIDList, long languageID, String dialogCode) throws ServerArchipelException {
        try{
            // Lee,hue soilticket
            String companyName = AppServer.getInstance().getCompanyShortName(); 
            
            if (CustomerCode.HUE.getCode().equalsIgnoreCase(companyName)) {
		        new PrintSoilTicketToTextFileHUE(getSession()).printSoilTicket(pl, soilTicketIDList, languageID, dialogCode);
		    } else if (CustomerCode.LEE.getCode().equalsIgnoreCase(companyName)) {
		        new PrintSoilTicketToTextFile(getSession()).printSoilTicket(pl, soilTicketIDList, languageID, dialogCode);
		    } else {
		    	new SoilTicketReportGenerator(getSession()).printSoilTicket(pl, soilTicketIDList, languageID, dialogCode);
		    }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }

    
    public void printStatements(CallbackObject pl,ArrayList statementNumberList, int sortingType,boolean attachInvoices) throws ServerArchipelException {
        printStatements(pl, statementNumberList, sortingType, attachInvoices,ABSUtil.fromDateToLong( null));
    }

    public void printStatements(CallbackObject pl,ArrayList statementNumberList, int sortingType,boolean attachInvoices, long printInvoiceDate) throws ServerArchipelException {
        printStatements( pl, statementNumberList, sortingType, attachInvoices, printInvoiceDate, null);
    }

    /**
     * Only LEE uses attachInvoices and the print date. The default statement printer ignores both.
     */
    public void printStatements(CallbackObject pl,ArrayList statementNumberList, int sortingType,boolean attachInvoices, long printInvoiceDate, String dialogCode) throws ServerArchipelException {
    	Date printDate = ABSUtil.fromLongToDate(printInvoiceDate) ;
        try{
            String companyName = AppServer.getInstance().getCompanyShortName();
            if (CustomerCode.LEE.getCode().equalsIgnoreCase(companyName)) {  // only for Lee
                new PrintStatementToTextFileLeef(getSession()).printStatements(pl, statementNumberList, sortingType, attachInvoices, printDate, dialogCode);
            } else {
                // The sortingType passed here is an int, unlike the boolean used for invoices and
                // route settlements.
                new PrintStatementToTextFile(getSession()).printStatements(pl, statementNumberList, sortingType, dialogCode);
            }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
    }

    
   public ArrayList getAllStops(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStop.getCollection(trans, sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop);
        } catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

	public void createSoilTickets(CallbackObject pl, ArrayList routeControls) throws ServerArchipelException {
		createSoilTickets(pl, routeControls, null);
	}

	public void createSoilTickets(CallbackObject pl, ArrayList routeControls, String dialogCode) throws ServerArchipelException {
		// Unlike the other entry points, this call has no catch, so exceptions reach the caller
		// unhandled.
		new SettlementAndSoilCountProcessing(getSession()).createSoilTickets(pl, routeControls, dialogCode);	
	}

	
	 public ArrayList getAllTurnoverGroupsWithSpLedgerAcc(long countryID, long marketSegmentID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allTurnoverGroupsWithSpLedgerAcc = new ArrayList();
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            SelectionCriteria sc = new SelectionCriteria();
            // Only active turnover groups are loaded. The ledger accounts of each group are then
            // replaced by those specific to the given country and market segment.
            sc.addCondition("active", 1, "Y", 9);
            ArrayList allTurnoverGroups = pdTurnoverGroup.getCollection(trans, sc, false);
            Iterator it = allTurnoverGroups.iterator();
            while(it.hasNext()){
                TurnoverGroup tg = (TurnoverGroup)it.next();
                tg.setLedgerAccounts(pdLedgerAcctsPerTurnovergroup.loadAllSpecific(trans, countryID, marketSegmentID, tg.getID()));
                allTurnoverGroupsWithSpLedgerAcc.add(tg);
            }
            return allTurnoverGroupsWithSpLedgerAcc;
        } catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // null instead of a partly filled list is returned when any load fails.
        return null;
    }

    
    public void storeAllSpecificLedgerAccounts(ArrayList specificLedgerAccounts) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdLedgerAcctsPerTurnovergroup.storeAllSpecific(trans, specificLedgerAccounts);
            // All ledger accounts are stored in one transaction, and any failure rolls back the
            // whole list.
            trans.commit();
        }catch (Exception ex) {
            if (trans != null) trans.rollback();
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public TurnoverGroup getTurnoverGroupWithSpLedgerAcc(long countryID, long marketSegmentID, long turnoverGroupID) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            TurnoverGroup tg = new TurnoverGroup(turnoverGroupID);
            pdTurnoverGroup.loadInfo(trans, tg);
            tg.setLedgerAccounts(pdLedgerAcctsPerTurnovergroup.loadAllSpecific(trans, countryID, marketSegmentID, tg.getID()));
            return tg;
        } catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

	
	public int cancelGeneratedInvoices(CallbackObject pl,ArrayList routeControls) throws ServerArchipelException {
		return cancelGeneratedInvoices(pl,routeControls, null);  
	}

	
	/**
	 * Cancels the invoices of each route control in one transaction and returns how many manual
	 * invoices were found across all route controls. A failure on a single invoice only sets the
	 * error flag for its route control; only a ServerArchipelException rolls back the whole run.
	 */
	public int cancelGeneratedInvoices(CallbackObject pl,ArrayList routeControls, String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CancelGeneratedInvoices", getSession(), true);
		
		Transaction trans = null;
		int countManualInvoices = 0;
		int cancelRedeliveryInvoice = 0;
		try {
			// CANCELREDELIVERYINVOICE picks the mode: 0 loads invoices by route control id alone,
			// 1 disconnects redelivery invoices from the route control, and any value above 1
			// lists them as skipped. If the setting cannot be read, the mode falls back to 0.
			cancelRedeliveryInvoice = AppServer.getIntSettingValue("CANCELREDELIVERYINVOICE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting CANCELREDELIVERYINVOICE");
			cancelRedeliveryInvoice = 0;
		}

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();

			Iterator it = routeControls.iterator();
			proxyPL.setNoOfUnitsBar(routeControls.size());
			while (it.hasNext()) {
				RouteControl rc = (RouteControl)it.next(); 

				// get info for route control
            	pdRouteControl.loadInfo(trans, rc);
            	pdRoute.loadInfo(trans, rc.getRoute());
            	
            	proxyPL.setMessage(getResourceBundle().getString("msgRoute_control_from_date") + " " + rc.getDrivingDate() + " " + getResourceBundle().getString("msgRoute") + " " + rc.getRoute().getRouteNumber());
            	ArrayList generatedInvoices = null;
		        ArrayList manualInvoices = null;
		        ArrayList reDelivInvoices = null;
            	
				// load all invoices for that route_control
            	if (cancelRedeliveryInvoice == 0) {
            		generatedInvoices = pdInvoiceHeader.getGeneratedInvoiceHeaders(trans, rc.getID());
		            manualInvoices = pdInvoiceHeader.getManualInvoiceHeaders(trans, rc.getID());
            	} else {
            		// With the setting other than 0, the lookup also uses the driving date, and
            		// redelivery invoices are loaded only when the value is positive. A negative
            		// value therefore takes this branch but never cancels or disconnects
            		// redeliveries.
            		generatedInvoices = pdInvoiceHeader.getGeneratedInvoiceHeaders(trans, rc.getID(), rc.getDrivingDate(), false);
		            manualInvoices = pdInvoiceHeader.getManualInvoiceHeaders(trans, rc.getID(), rc.getDrivingDate(), false);
		            if (cancelRedeliveryInvoice > 0) reDelivInvoices = pdInvoiceHeader.getRedelivInvoiceHeaders(trans, rc.getID(), rc.getDrivingDate());
            	}
            	
		        boolean noGeneratedInvoices = ((generatedInvoices==null) || (generatedInvoices.size()==0));
		        boolean noManualInvoices = ((manualInvoices==null) || (manualInvoices.size()==0));
		        boolean noRedeliverInvoices = ((reDelivInvoices==null) || (reDelivInvoices.size()==0));
		        
				// When a route control has no invoices, its fields are still cleared, so running
				// the cancel twice leaves the route control in the same state.
				if(noGeneratedInvoices && noManualInvoices && noRedeliverInvoices) { // no invoices, clear fields in route_control and continue with next RC
					proxyPL.setMessage("\t" + getResourceBundle().getString("msgNo_generated_invoices.")); 
					pdRouteControl.updateRouteControlAfterCancelInvoice(trans, rc.getID());
					proxyPL.incrementBar();	// go to next RC
					continue;
				}
				
				// there are invoices
				// 1) Reset Route Control link on manual invoices
				int countInvoices = 0;
				if (!noGeneratedInvoices) countInvoices += generatedInvoices.size();
				if (!noManualInvoices) countInvoices += manualInvoices.size();
				// Only manual invoices count toward the return value; generated and redelivery
				// invoices only size the progress sub-bar. For example, 3 generated and 2 manual
				// invoices give a sub-bar of 5 and add 2 to the result.
				if (!noManualInvoices) countManualInvoices += manualInvoices.size(); 
				if (!noRedeliverInvoices) countInvoices += reDelivInvoices.size();
				proxyPL.setNoOfSubunitsBar(countInvoices);
				
				boolean error = false;
				// This loop reaches manualInvoices even when noManualInvoices is true, so a route
				// control with generated invoices but a null manual list ends up in the outer
				// catch.
				Iterator it3 = manualInvoices.iterator();
				while (it3.hasNext()) {
					InvoiceHeader ih = (InvoiceHeader)it3.next();
					try {
						// Manual invoices are not cancelled. They are only unlinked from the route
						// control so they survive the cancel.
						pdInvoiceHeader.disconnectIHFromRC(trans, ih, true);
						proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + ih.getInvoiceNumber() + " " + getResourceBundle().getString("msgDisconnected")); 
					} catch (Exception e) {
						error = true;
						proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_disconnect_invoice") + " " + ih.getInvoiceNumber() + " " + e.getMessage()); 
						ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
					}
					proxyPL.incrementSubUnitsBar();
				}
				
				// 2) Cancel generated invoices
				Iterator it2 = generatedInvoices.iterator();
				while (it2.hasNext()) {
					InvoiceHeader ih = (InvoiceHeader) it2.next();
					try {
    					// Generated invoices are cancelled through billingService inside the
    					// shared transaction. A failure is logged and the loop moves on to the
    					// next invoice.
    					billingService.cancelInvoiceHeader(trans, ih);
						proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + ih.getInvoiceNumber() + " " + getResourceBundle().getString("msgCancelled")); 
					} catch (Exception e) {
						error = true;
						proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_cancel_invoice") + " " + ih.getInvoiceNumber() + " " + e.getMessage()); 
						ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_cancel_invoice"));
					}
					proxyPL.incrementSubUnitsBar();
				}
				
				// 3) Redeliveries
				if (!(noRedeliverInvoices) && cancelRedeliveryInvoice > 0) {
					Iterator it4 = reDelivInvoices.iterator();
					while (it4.hasNext()) {
						InvoiceHeader ih = (InvoiceHeader)it4.next();
						if (cancelRedeliveryInvoice == 1) {
							try { 
								pdInvoiceHeader.disconnectIHFromRC(trans, ih, true);
								proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + ih.getInvoiceNumber() + " " + getResourceBundle().getString("msgDisconnected")); 
							} catch (Exception e) { 
								error = true;
								proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_disconnect_invoice") + " " + ih.getInvoiceNumber() + " " + e.getMessage()); 
								ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
							}
						} else {
							proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " " + ih.getInvoiceNumber() + " " + getResourceBundle().getString("msgSkipped")); 
						}
						proxyPL.incrementSubUnitsBar();
					}
				}

				// The route control is reset only when every invoice for it succeeded, so a partly
				// failed route control keeps its links and can be cancelled again.
				if (!error) pdRouteControl.updateRouteControlAfterCancelInvoice(trans, rc.getID());
				proxyPL.incrementBar();
			} // while
			// Totals for all passed route controls are recalculated once after the loop, including
			// route controls that had errors or no invoices, and before the commit.
			pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(trans, routeControls);
			trans.commit();
		} catch (ServerArchipelException e) {
			if (trans != null)
				trans.rollback();
			proxyPL.setMessage("Error: " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// The progress listener is closed and the transaction released even on failure.
			// Exceptions other than ServerArchipelException pass through without a rollback here.
			proxyPL.endProcess(getSession());
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return countManualInvoices;
	}

	/**
	 * This returns null when the customer has no stop on the route. The depot is loaded only when
	 * the route has one. Exceptions are not passed to the handler and go straight to the caller.
	 */
	public RouteStop getFirstRouteStopForRouteAndCustomer(long customerID, long routeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			RouteStop rs = pdRouteStop.getRouteStopForCustomerForRoute(trans, customerID, routeID);
			if (rs != null) { 
				pdRouteStop.load(trans, rs);
				if (rs.getRoute().getDepot() != null) { 
					pdDepot.loadInfo(trans, rs.getRoute().getDepot());
				}
			}
			return rs;
		} finally {
			// The transaction is released only when it was obtained, because getTransaction may
			// throw before the assignment.
			if (trans != null) { 
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

 
	public ArrayList getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate) throws ServerArchipelException {
		// The trailing five flags are fixed here: the first is true and the other four are false.
		return this.getConsolidatedInvoicesToPrint( pl,  onlyPrint,  linvoiceDate,  clusterID,  frequencyID,  minCustomerNumber,  maxCustomerNumber,  fromInvoiceNumber,  toInvoiceNumber,  lfromInvoiceDate,  ltoInvoiceDate,  excludeCustomersInCluster,  lTestInvoicesDate, true, false, false, false, false);
	}

	
    
	/**
	 * Delegates with finalizeRevenueInvoices and postRevenueToLedger both false.
	 */
	public ArrayList getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics, boolean downPaymentInvoices) throws ServerArchipelException {
		return getConsolidatedInvoicesToPrint(pl, onlyPrint, linvoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, 
				toInvoiceNumber, lfromInvoiceDate, ltoInvoiceDate, excludeCustomersInCluster, lTestInvoicesDate, printInvoices, includeExternalInvoices, 
				includePayByInvoices, fillWeekStatistics, false, false, downPaymentInvoices);
	}

	
	/**
	 * Wraps the client callback in a proxy so progress can be reported through the server-side
	 * listener.
	 */
	public ArrayList getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		return getConsolidatedInvoicesToPrint(proxyPL, onlyPrint, linvoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, 
				toInvoiceNumber, lfromInvoiceDate, ltoInvoiceDate, excludeCustomersInCluster, lTestInvoicesDate, printInvoices, includeExternalInvoices, 
				includePayByInvoices, fillWeekStatistics, finalizeRevenueInvoices, postRevenueToLedger, downPaymentInvoices);
	}

	
    public ArrayList getConsolidatedInvoicesToPrint(ProxyCallbackProgressListener proxyPL, boolean onlyPrint, long linvoiceDate,
			long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber,
		long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate,
		boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics, 
		boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {
        Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
        Date fromInvoiceDate = ABSUtil.fromLongToDate(lfromInvoiceDate);
        Date toInvoiceDate = ABSUtil.fromLongToDate(ltoInvoiceDate);
        Date testInvoicesDate = ABSUtil.fromLongToDate(lTestInvoicesDate);
        InvoiceConsolidatedGenerator invGenerator = new InvoiceConsolidatedGenerator(getSession());
		// Unless onlyPrint is set, invoices are generated and returned, and no invoices are read
		// for printing. With onlyPrint set and printInvoices false, the method returns null.
		if(!onlyPrint) {			
			ArrayList genInvoices = invGenerator.generateInvoices(proxyPL, invoiceDate, clusterID,
					frequencyID, minCustomerNumber, maxCustomerNumber, excludeCustomersInCluster,
					testInvoicesDate,printInvoices, includeExternalInvoices,includePayByInvoices, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, downPaymentInvoices);
			try{		 
				// Week statistics are filled only after finalized revenue invoices were actually
				// produced. A failure here is logged and swallowed so the generated invoices are
				// still returned.
				if(fillWeekStatistics && finalizeRevenueInvoices && genInvoices!=null && genInvoices.size()>0)
					fillWeekStatistics(genInvoices,finalizeRevenueInvoices);
			}catch(Exception e){ExceptionHandlerServer.handle(e);}				
			return genInvoices;
		}
		if(!printInvoices) {			
			return null;
		}		
		Transaction trans = null;
		try {		
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Only starts the progress process if a caller has not already started it, so an outer
			// process is reused rather than restarted.
			if (!proxyPL.isProcessStarted()) {
				proxyPL.startProcess();
			}
			invGenerator.writeSelections(proxyPL, invoiceDate, clusterID,
					frequencyID, minCustomerNumber, maxCustomerNumber, 
					fromInvoiceNumber, toInvoiceNumber, fromInvoiceDate,
					toInvoiceDate);        
			proxyPL.setMessage(getResourceBundle().getString("msgFindInvoices"));
			proxyPL.setNoOfUnitsBar(1);
	        ArrayList data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(
	    		trans, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber,
				fromInvoiceNumber, toInvoiceNumber, fromInvoiceDate,
				toInvoiceDate, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()),excludeCustomersInCluster, includeExternalInvoices, includePayByInvoices, finalizeRevenueInvoices);
			proxyPL.incrementBar();
	        if(data==null||data.size()==0) {
	        	proxyPL.setMessage(getResourceBundle().getString("msgNoInvoiceFound"));
	        }
			return data;
		} finally {
			// When revenue invoices are being finalized, the progress process is left open and its
			// caller is expected to end it. Every other print path ends it here, even when the
			// query throws.
			if (proxyPL != null && !finalizeRevenueInvoices) {					
				proxyPL.endProcess(getSession());
			}
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

    
    public ArrayList getConsolidatedInvoices(long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster) throws ServerArchipelException {

        Date fromInvoiceDate = ABSUtil.fromLongToDate(lfromInvoiceDate);
        Date toInvoiceDate = ABSUtil.fromLongToDate(ltoInvoiceDate);
        Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
        Transaction trans = null;
		ArrayList data = null;
		try{
        	trans = TransactionManager.getInstance().getTransaction(getSession());	
        	data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(
        		trans, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber,
    			fromInvoiceNumber, toInvoiceNumber, fromInvoiceDate,
    			toInvoiceDate, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()),excludeCustomersInCluster);
        }finally{
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
		return data;
    }

    
    public ArrayList getConsolidatedInvoices(long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, 
    		long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, boolean includeExternalInvoices, boolean includePayByInvoices, boolean finalizeRevenueInvoices, 
    		boolean emailInvoiceProcess, long invoiceBusinessUnitId) throws ServerArchipelException {
        Date fromInvoiceDate = ABSUtil.fromLongToDate(lfromInvoiceDate);
        Date toInvoiceDate = ABSUtil.fromLongToDate(ltoInvoiceDate);
        Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
        Transaction trans = null;
		ArrayList data = null;
		try{
        	trans = TransactionManager.getInstance().getTransaction(getSession());	
        	data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(trans, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber,
    			fromInvoiceNumber, toInvoiceNumber, fromInvoiceDate, toInvoiceDate, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()),
    			excludeCustomersInCluster, includeExternalInvoices, includePayByInvoices, finalizeRevenueInvoices, emailInvoiceProcess, invoiceBusinessUnitId);
        }finally{
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
		return data;
    }

    
    public void cancelMiscellaneousCharge(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Cancelling only sets CHARGESTATUS to 1 on the existing row; nothing is deleted. Any
			// failure is handled and swallowed, so the caller is not told whether the cancel
			// succeeded.
			pdMiscellaneousCharge.updateColumn(trans, "MISCELLANEOUSCHARGE", "CHARGESTATUS", id, 1);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			if(trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

    
    public PersistentObject getSoilCount(long id, boolean loadCirculatingInventory) throws ServerArchipelException {
    	// Defaults to not filtering per consumption point, not a cleanroom batch, and a washing
    	// process ID of -1.
    	return getSoilCount(id, loadCirculatingInventory, false, false, -1);
    }

    
    public PersistentObject getSoilCount(long id,boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException{
        Transaction trans = null;
        SoilCount obj = new SoilCount(id);
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdSoilCount.loadInfo(trans, obj);
            SelectionCriteria sc= new SelectionCriteria();
            // The distribution point of the loaded soil count limits the lines to that consumption
            // point. The header must therefore be loaded first, since its distribution point and
            // count date drive the line query.
            if(fromSoilCountEntryPerConsPoint){
            	sc.addCondition("fromSoilCountEntryPerCons", -1, Long.valueOf(obj.getDistributionPoint().getID()), -1);
            }
            ArrayList allLines = pdSoilCountLine.loadAll(trans, sc, obj.getID(), true, -1, obj.getDistributionPoint().getID(), obj.getCountDate(), false, calledFromCleanroomBatch, washingProcessID);
            obj.setAllSoilLines(allLines);

        } finally{
            if(trans!=null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return obj;
    }

    public ArrayList getProductsForSoilCount(long customerID,long ldate) throws ServerArchipelException{
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        ArrayList data = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The product list depends on whether the internal calculation module is present,
            // checked inside the same transaction.
            data = pdProductListPerCustomer.getProductsForSoilCount(trans,customerID,date,billingService.hasInternalCalcModule(trans));
        } finally {
            if(trans!=null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return data;     
    }

    
    
    public ArrayList getSizesForSoilCount(long customerID, long ldate, long productID) throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        ArrayList data = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            data = pdProductListPerCustomer.getSizesForSoilCount(trans,customerID,date,productID);
        } finally {
            if(trans!=null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return data;           	
    }

    
	
    public ArrayList getProductsForSoilCountFromWashPriceTable(long customerID,long ldate) throws ServerArchipelException{
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        ArrayList data = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            data = pdProductListPerCustomer.getProductsForSoilCountFromWashPriceTable(trans,customerID,date,billingService.hasInternalCalcModule(trans));
        } finally {
            if(trans!=null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return data;           
    }

    
    public ArrayList getSizesForSoilCountFromWashPriceTable(long customerID,long ldate, long productID) throws ServerArchipelException{
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        ArrayList data = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            data = pdProductListPerCustomer.getSizesForSoilCountFromWashPriceTable(trans,customerID,date,productID);
        } finally {
            if(trans!=null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return data;               
    }

    
    public SoilCount getSoilCount(long dipID, long customerID, long ldate) throws ServerArchipelException {
		return new SettlementAndSoilCountProcessing(getSession()).getSoilCount(dipID, customerID, ldate);
	}

    
    public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCirculatingInventory) throws ServerArchipelException {
    	String companyShortName = AppServer.getInstance().getCompanyShortName();
		if(companyShortName==null){
			companyShortName = "";
		}		
		// The BDE flag is a case-insensitive match on the company short name; a missing name is
		// treated as empty so no NPE occurs.
		boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
		return new SettlementAndSoilCountProcessing(getSession()).getSoilCount(dipID, customerID, ldate, loadCirculatingInventory, isBDE);
	}

    
    public SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Creation may insert a row, so the commit is required. On failure the exception is
			// handled and null is returned, so callers must check for null.
			SoilCount sc = pdSoilCount.getOrCreateSoilCountForBagTagScan(trans, bagTagID, distributionPointID);
			trans.commit();
			return sc;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	
	public void updateAndProcessSoilCountLinesForTs(SoilCount soilCount) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The null check comes after a transaction has already been taken; the finally block
			// still releases it on this early return.
			if (soilCount == null)
				return;
			Iterator it = soilCount.getAllSoilLines().iterator();
			while (it.hasNext()) {
				SoilCountLine scl = ((SoilCountLine) it.next());
				// Lines flagged 'I' have no row yet. They are created first so the updates below
				// have a valid ID to write to.
				if (scl.getDbFlag() == 'I')
					scl.setID(pdSoilCountLine.create(trans, scl));
				// Only positive quantities are written; a zero or negative Counted or Abused
				// leaves the stored column unchanged.
				if (scl.getCounted() > 0)
					pdSoilCountLine.updateSoilCountLine(trans, scl.getID(), 3, scl.getCounted());
				if (scl.getAbused() > 0)
					pdSoilCountLine.updateSoilCountLine(trans, scl.getID(), 4, scl.getAbused());
			}
			//cumul des quantités saisies dans les compteurs (-999 : valeur non définie)
			Iterator ite = soilCount.getAllSoilLines().iterator();
			while (ite.hasNext()) {
				SoilLine stl = (SoilLine)ite.next();
				if (stl.getCountKeyPad() == -999)
					stl.setCountKeyPad(stl.getCounted());
				else if (stl.getCounted() != -999)
					stl.setCountKeyPad(stl.getCountKeyPad()+stl.getCounted());
				if (stl.getCountAbused() == -999)
					stl.setCountAbused(stl.getAbused());
				else
					stl.setCountAbused(stl.getCountAbused()+stl.getAbused());				
				// Every line is flagged 'U', including those just inserted, so later processing
				// treats them as existing rows rather than creating them a second time.
				stl.setDbFlag('U');
		    }
			// Processing and commit share one transaction with the line writes. If processing
			// throws, nothing is committed and the exception reaches the caller.
			billingService.processCompleteSoilCount(trans, soilCount, false, false, -1, null);
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	public void updateAndProcessSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Line quantities are calculated before the bag tag processing that consumes them.
			// Errors are handled and swallowed and the transaction is left uncommitted.
			billingService.calculateSoilCountLines(trans, soilCount, customerID);
			billingService.processCompleteSoilCountBagTag(trans, soilCount, customerID);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	public void updateSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			billingService.calculateSoilCountLines(trans, soilCount, customerID);
			// Lines are stored before the bag tag is marked sorted and the stop is processed, all
			// within one commit.
			pdSoilCountLine.storeAll(trans, soilCount.getID(), soilCount.getAllSoilLines());
			pdBagTag.updateSortedBagTag(trans, soilCount.getBagTag().getID());
			pdStop.processScanBagTag(trans, soilCount.getBagTag().getID());
			RouteControl rc = pdBagTag.getBagTagRouteControl(trans, soilCount.getBagTag().getID());
			// A bag tag may have no route control; when one exists, its SOILCOUNTSTATUS is set to
			// 2.
			if (rc != null) {
				pdRouteControl.updateColumn(trans, "ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(), Integer.valueOf(2));
			}
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * col selects which quantity is written. The shown callers pass 3 for the counted quantity and
	 * 4 for the abused quantity.
	 */
	public SoilCountLine updateSoilCountLine(long slID, int col, int qty) throws ServerArchipelException {
		Transaction trans = null;
		SoilCountLine scl = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			scl = pdSoilCountLine.updateSoilCountLine(trans, slID, col, qty);		
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return scl;
	}

	// ---------------------------------------------------------------------------------
	public long addSoilCountLine(PersistentObject obj, boolean createContactRecord, boolean createSoilCountRecord) throws ServerArchipelException {
		// Without either flag, the line is created through genericCreate and no transaction is
		// opened here.
		if (!createContactRecord && !createSoilCountRecord)
			return genericCreate(obj);

		Transaction trans = null;
		SoilCountLine scl = (SoilCountLine) obj;

		long id = -1;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A soil count header is only looked up or created when the line's header has no ID
			// yet.
			if (createSoilCountRecord && scl.getSoilCount().getID() <= 0) {
				SoilCount soilCount = scl.getSoilCount();
				long scID = pdSoilCount.getUnique(trans, soilCount);
				if (scID <= 0) {
					pdSoilCount.create(trans, soilCount);
				}
				soilCount.setID(scID);
				scl.setSoilCount(soilCount);
			}

			id = pdSoilCountLine.create(scl);
			scl.setID(id);

			if (createContactRecord) {
				int qty = scl.getCountKeyPad();

				// Get Business Unit
				BusinessUnit bu = getSession().getCurrentBusinessUnit();

				boolean hasCMgr = AppServer.getInstance().hasModule("CONTACTMANAGER");

				// The plant's language is saved before loadInfo and put back if loadInfo leaves it
				// null.
				Language lg = null;
				if (bu.getPlant() != null) {
					lg = bu.getPlant().getLanguage();
				}
				pdBusinessUnit.loadInfo(trans, bu);
				if (bu.getPlant().getLanguage() == null) {
					bu.getPlant().setLanguage(lg);
				}

				if (hasCMgr) {
					// A contact is only created when the business unit setting is 1 or 3. It is
					// also only created when no product list entry exists for the customer, count
					// date, product, size and finishing method.
					if (bu.getCreateContactCOG() == 1 || bu.getCreateContactCOG() == 3) {
						// The line is reloaded by its new ID within the same transaction, to get
						// the customer, product, size and finishing data that the lookup and
						// contact need.
						scl = pdSoilCountLine.getLineForContactManager(trans, id);
						// product list entry for the customer, count date and article
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, scl.getSoilCount().getCountDate(), scl.getSoilCount().getDistributionPoint().getDepartment().getCustomer().getID(), scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID(), -1, false);
						if (plpc == null) {

							billingService.createContactForSoilCount(trans, bu, scl.getSoilCount().getDistributionPoint(), scl.getSoilCount().getCountDate(), scl.getProduct().getCode(), scl.getSizeDefinition().getCode(), scl.getFinishingMethod().getCode(), qty, 0);
						}
					}
				}
			}

			trans.commit();
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			if (trans != null)
				trans.rollback();
			return id;
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

		return id;
	}

	// ---------------------------------------------------------------------------------
	public void updateRoutesReadyForMarkedTransfer(ArrayList routes, int option, boolean packingNoteObligated) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// All routes are updated in one transaction. Any exception propagates, and then
			// nothing is committed.
			Iterator it = routes.iterator();
			while (it.hasNext()) {
				RouteControl rc = (RouteControl) it.next();
				pdRouteControl.updateMarkTransfer(trans, rc.getID(), option, packingNoteObligated, rc.hasOnlyPickStops());
			}
			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ---------------------------------------------------------------------------------
	public ArrayList moveStops(ArrayList stops, long ldestDate, Route destRoute, int originalRoutPackingStatus, long originalRCDrivingDate, long sourceStockroomLocID, long targetStockroomLocID) throws ServerArchipelException {
		Date destDate = ABSUtil.fromLongToDate(ldestDate);// convert to java.sql.Date for database
		Transaction trans = null;
		boolean hasWashRoom = false, hasPWBBasis = false;
		int sysSettingDeliveryDateDetermination = 0, ssDelVarDateDetermination = 0;
		boolean ssPWBScanByRoute = false;
		ArrayList pnIDs = new ArrayList();// packing notes to move
		ArrayList woIDs = new ArrayList();

		ArrayList idS = new ArrayList(2);

		// Module and setting lookups are made outside the transaction. If one fails, the error is
		// handled and the move goes on with the defaults above (false / 0).
		try {
			hasWashRoom = AppServer.getInstance().hasModule("WASHROOM");
			hasPWBBasis = AppServer.getInstance().hasModule("PWBBASIS");
			sysSettingDeliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
			ssDelVarDateDetermination = AppServer.getIntSettingValue("DELVARDATEDETERMINATION");
			ssPWBScanByRoute = AppServer.getBooleanSettingValue("PWBSCANBYROUTE");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			RouteControl rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, destRoute.getID(), destDate);

			Iterator it = stops.iterator();
			RouteControl originalRC = null;
			while (it.hasNext()) {
				Stop stop = (Stop) it.next();
				// The source route control is taken from the first stop only. Its packing status
				// and driving date are reset from the caller's values, because the later packing
				// status checks read them.
				if (originalRC == null) {
					originalRC = stop.getRouteControl();
					originalRC.setPackingstatus(originalRoutPackingStatus);
					originalRC.setDrivingDate(ABSUtil.fromLongToDate(originalRCDrivingDate));
				}
				// The moved stop is copied onto the destination route control with status 3 and
				// stop number 0. The source stop gets status 2 and a link to the copy. Stop number
				// 0 lets autoOrderStops place the copy later.
				Stop newStop = (Stop) stop.makeCopy();
				newStop.setStatus(3);
				newStop.setRouteControl(rc);
				newStop.setStopNumber(0);
				newStop.setReasonCode(null);
				newStop.setEmailStatusCNTUsageRpt(0);

				// The copy must be created first, because its new ID is needed by every update
				// below.
				newStop.setID(pdStop.create(trans, newStop));
				stop.setMoveToStop(newStop);
				stop.setStatus(2);
				pdStop.store(trans, stop);

				//update records for straightevenreturn
				pdStraightEvenReturn.updateRecordsForMoveStop(trans, stop.getID(), newStop.getID());
				//update delivery history of the moved stop, returns the updated packing notes
				ArrayList<Long> packingNotesUpdated = pdDeliveryHistory.updateDeliveryHistoryForRouteStop(trans, stop.getID(), destDate);

				if (hasWashRoom) {
					//get all PackingNotes linked to the moved Stop to move them in the WashRoom
					pnIDs = pdPackingNote.getPackingNotesToMove(trans, stop.getID());
					//get all WorkOrders linked to the moved Stop
					woIDs = pdWorkOrder.updateMountingAndSalesOrdersToMove(trans, stop.getRouteControl().getID(), stop.getID(), rc, newStop.getID());
				}
				pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop(trans, stop.getID(), destDate);

				pdPackingNote.updatePackingNotesForMoveStop(trans, stop.getID(), newStop.getID(), rc, 0, destDate);

				pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(trans, stop.getID(), rc.getID());

				if (hasPWBBasis && ssPWBScanByRoute)
					pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(trans, stop.getID(), newStop.getID(), rc, 0, destDate);

				if (sysSettingDeliveryDateDetermination == 1) {
					pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(trans, stop.getID(), true, rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate(), true);
					pdUniqueItemRoute.updateUniqueItemsForMoveStop(trans, stop.getID(), -1L, rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate());

					if (packingNotesUpdated != null) {
						for (Long pnId : packingNotesUpdated) {
							pdUniqueItemRoute.updateUniqueItemsForMoveStop(trans, stop.getID(), pnId.longValue(), rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate());
						}
					}
				}

				//update not processed delivery variations records
				if (ssDelVarDateDetermination == 1) {
					// Not processed delivery variations are only moved when the driving date
					// actually changes.
					if (ABSUtil.compareSQLDates(originalRC.getDrivingDate(), destDate) != 0)
						pdDeliveryVariations.updateNotProcessedDeliveryVariationsForMoveStop(trans, stop.getID(), destDate, originalRC.getDrivingDate());
				}
				if (AppServer.getInstance().hasModule("BAGTAGS"))
					pdBagTag.updateBagTagsForMoveStop(trans, stop, newStop);
			}

			boolean updateRouteControl = false;
			DTORouteControlPackingStatus dtoPackingStatus = pdRouteControl.updateRouteControlPackingStatus(trans, rc);
			// source route control had packing status 2 and the target fell back to 1 or -1 with nothing in progress or processed -> set target to 2
			if (originalRC != null && originalRC.getPackingstatus() == 2
					&& dtoPackingStatus != null
					&& (dtoPackingStatus.getPackingStatusAfterUpdate() == 1 || dtoPackingStatus.getPackingStatusAfterUpdate() == -1)
					&& ((dtoPackingStatus.getCountStatusInProgress() + dtoPackingStatus.getCountStatusProcessed()) == 0)) {
				pdRouteControl.updateColumn(trans, "ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(2), 2);
			}
			if (originalRC != null) {
				pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(trans, originalRC, false);
			}

			// The result always has two entries: index 0 holds packing note IDs and index 1 holds
			// work order data.
			idS.add(0, pnIDs);
			idS.add(1, woIDs);
			if (hasWashRoom) {
				if (idS != null && idS.size() > 0) {
					Iterator itWo = woIDs.iterator();
					while (itWo.hasNext()) {
						// Each work order entry is a list of [Long work order ID, Integer origin].
						ArrayList woData = (ArrayList) itWo.next();
						long woID = ((Long) woData.get(0)).longValue();
						int origin = ((Integer) woData.get(1)).intValue();

						billingService.processWorkOrderToMove(woID, origin, sourceStockroomLocID, targetStockroomLocID, false, destDate);
					}
					Iterator itPn = pnIDs.iterator();
					while (itPn.hasNext()) {
						long woID = ((Long) itPn.next()).longValue();

						// Packing notes are passed with origin 90 and the flag set to true, which
						// separates them from the work orders above.
						billingService.processWorkOrderToMove(woID, 90, sourceStockroomLocID, targetStockroomLocID, true, destDate);
					}
				}
			}
			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return idS;
	}

	// ---------------------------------------------------------------------------------
	public void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			billingService.cancelStop(trans, stopID, reactivateStop);
			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ---------------------------------------------------------------------------------
	public ArrayList cancelBringStopNoDelivery(ArrayList routeControlList, String msgStop, String msgForCustomer, String msg, int settingActionForBringStops) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList list = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			list = new ArrayList();
			boolean existStop;
			// get the BRING stops of the route controls
			ArrayList stopList = pdRouteStop.getStopsSatusBring(trans, routeControlList, settingActionForBringStops == 1);

			Iterator it = stopList.iterator();
			while (it.hasNext()) {
				Stop stop = (Stop) it.next();
				//check for linked WorkOrders and Packing Notes
				existStop = pdWorkOrder.existWorkOrdersAndPackNotesForCancelStop(trans, stop);
				// Stops that still have linked work orders or packing notes are left out of the
				// result.
				if (!existStop) {
					// setting 3: only write a warning
					if (settingActionForBringStops == 3) {
						String msgWarning = msgStop + " " + stop.getStopNumber() + " " + msgForCustomer + " " + stop.getCustomer().getNumber() + " " + msg;

						ExceptionHandlerServer.writeMessageToDatabase(2, getSession(), getSession().getSysUserProfile().getName(), msgWarning, null, null, null);
					}
					list.add(stop);
				}
			}
			// Setting 1 cancels and setting 2 deletes. cancelOrDeleteStop opens its own
			// transaction, and null is returned once it has run.
			if (settingActionForBringStops == 1 || settingActionForBringStops == 2) {
				if (list != null && list.size() > 0) {
					//CANCEL-DELETE
					cancelOrDeleteStop(list, settingActionForBringStops == 1 ? true : false);
					return null;
				}
			}
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return list;
	}

	// ---------------------------------------------------------------------------------
	public void cancelOrDeleteStop(ArrayList stopList, boolean cancelOrDelete) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			int sysSettingDeliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
			boolean hasPWBBasis = AppServer.getInstance().hasModule("PWBBASIS");
			boolean ssPWBScanByRoute = AppServer.getBooleanSettingValue("PWBSCANBYROUTE");

			//update linked straight even return records
			pdStraightEvenReturn.updateRecordsForCancelStop(trans, stopList);

			//update linked packing notes
			pdPackingNote.updatePackingNotesForCancelStop(trans, stopList);

			//update delivery scans of the cancelled stops
			pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(trans, stopList, -1L);

			if (hasPWBBasis && ssPWBScanByRoute)
				pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(trans, stopList);

			if (sysSettingDeliveryDateDetermination == 1) {
				pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(trans, stopList, false, -1L, -1L, null, false);
			}

			//Update LinkedWorkOrders
			pdWorkOrder.updateWorkOrdersForCancelStop(trans, stopList);

			// true keeps the stops with status 1. false detaches contacts, invoice headers, proof
			// of visit and soil tickets, and then deletes the stops.
			if (cancelOrDelete)
				pdStop.updateStopsStatus(trans, stopList, 1);
			else {
				pdContact.updateContactForCancelStop(trans, stopList);
				pdInvoiceHeader.updateInvoiceHeaderForCancelStop(trans, stopList);
				pdProofOfVisitHistory.updateProofOfVisitForCancelStop(trans, stopList);

				//unlink soil tickets from the stops
				pdStop.unlinkFromStop(trans, stopList, "SOILTICKET");
				//deleteStop
				pdStop.removeStops(trans, stopList);
			}

			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ---------------------------------------------------------------------------------
	public void reactivateStop(long stopID, long ldrivingDate) throws ServerArchipelException {
		Date drivingDate = ABSUtil.fromLongToDate(ldrivingDate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			Stop stop = new Stop(stopID);
			pdStop.loadInfo(trans, stop);

			// Status 0 makes the stop active again.
			stop.setStatus(0);

			pdStop.store(trans, stop);
			if (stop.getRouteStop() != null)
				pdRouteStop.loadInfo(trans, stop.getRouteStop());
			// The stop's customer, delivery point and plant (through the route control) must be
			// loaded before the straight even return records are rebuilt for the new driving date.
			pdRouteControl.loadInfo(trans, stop.getRouteControl());// needed by updateRecordsForStop
			pdStraightEvenReturn.updateRecordsForStop(trans, stop.getCustomer().getID(), drivingDate, stop.getID(), stop.getDeliveryPoint(), stop.getRouteControl().getPlant().getID());

			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ---------------------------------------------------------------------------------

	public void autoOrderStops(ArrayList stops) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// Stops are sorted by ascending stop number first, so numbered stops keep their
			// relative order and the merge below works on that order.
			Collections.sort(stops, new StopComparator());

			if (stops == null || stops.size() == 0)
				return;

			// Each stop with number 0 (for example one created by moveStops) is moved next to a
			// stop of the same customer. A later stop with the same customer and delivery point
			// wins over a customer-only match. Among those, the one closest after index i wins,
			// since a later hit in this downward scan overwrites found. Failing that, the last
			// stop of the same customer is used, because the customer-only branch only fires while
			// found is still 0.
			for (int i = 0; i < stops.size(); i++) {
				Stop stop1 = (Stop) stops.get(i);
				if (stop1.getStopNumber() == 0) {
					int found = 0;
					long dp1 = 0, dp2 = 0;
					if (stop1.getDeliveryPoint() != null)
						dp1 = stop1.getDeliveryPoint().getID();
					// Only stops after i are scanned, so found is always greater than i.
					for (int j = stops.size() - 1; j > i; j--) {
						Stop stop2 = (Stop) stops.get(j);
						if (stop2.getDeliveryPoint() != null)
							dp2 = stop2.getDeliveryPoint().getID();
						if (stop1.getCustomer().getID() == stop2.getCustomer().getID() && dp1 == dp2) {
							found = j + 1;
						}
						else if (stop1.getCustomer().getID() == stop2.getCustomer().getID() && found == 0) {
							found = j + 1;
						}
					}
					if (found > 0) {
						// The number -1 marks the stop as placed, so it is not picked up again
						// when the loop reaches it at its new position.
						stop1.setStopNumber(-1);
						// The stop is inserted before it is removed. Because found > i, removing
						// index i shifts the copy to found - 1, directly after the matched stop.
						stops.add(found, stop1);
						stops.remove(i);
						// Index i now holds the next stop, so i is stepped back to examine it.
						i--;
					}
				}
			}

			Iterator it = stops.iterator();
			int j = 0;
			while (it.hasNext()) {
				Stop stop = (Stop) it.next();
				// Stops are renumbered in steps of 5, with the first getting 1 instead of 0: 1, 5,
				// 10, 15. The gaps leave room to insert stops later without renumbering.
				stop.setStopNumber(Math.max(1, j * 5));
				pdStop.store(trans, stop);
				// Packing notes, client delivery notes and work orders carry their own copy of the
				// stop number, so they are updated together with the stop.
				pdPackingNote.updatePackingNotesForStopNumber(trans, stop.getID(), stop.getStopNumber());
				pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(trans, stop.getID(), stop.getStopNumber());
				pdWorkOrder.updateWorkOrderForStopNumber(trans, stop.getID(), stop.getStopNumber());
				j++;
			}
			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ---------------------------------------------------------------------------------

	private static class StopComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			Stop stop1 = (Stop) o1;
			Stop stop2 = (Stop) o2;
			if (stop1.getStopNumber() > stop2.getStopNumber()) {
				return 1;
			}
			else if (stop1.getStopNumber() < stop2.getStopNumber()) {
				return -1;
			}
			return 0;
		}
	}

	//---------------------------------------------------------------------------------
	public void swapStops(Stop stop1, Stop stop2) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Both numbers are read before either stop is changed, otherwise the second assignment
			// would copy the already overwritten value.
			int stopnr1 = stop1.getStopNumber();
			int stopnr2 = stop2.getStopNumber();
			stop1.setStopNumber(stopnr2);
			pdStop.store(trans, stop1);
			pdPackingNote.updatePackingNotesForStopNumber(trans, stop1.getID(), stopnr2);
			pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(trans, stop1.getID(), stopnr2);
			pdWorkOrder.updateWorkOrderForStopNumber(trans, stop1.getID(), stopnr2);
			stop2.setStopNumber(stopnr1);
			pdStop.store(trans, stop2);
			pdPackingNote.updatePackingNotesForStopNumber(trans, stop2.getID(), stopnr1);
			pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(trans, stop2.getID(), stopnr1);
			pdWorkOrder.updateWorkOrderForStopNumber(trans, stop2.getID(), stopnr1);
			trans.commit();
		}
		catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Stop_is_locked"));
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    /**
     * Fetch the route stop of one customer when it has no stops yet.
     * Returns a route stop with ID 0 when one of its stops has status 1 or 2,
     * and a route stop with ID -1 when stops exist without a route stop.
     * @param routeControlID
     * @param visitDate
     * @param customerID
     * @param deliveryPointID
     * @param routeID
     * @throws ServerArchipelException
     */
    public RouteStop getFirstRouteStopWithoutStop(long routeControlID, long visitDate, long customerID, long deliveryPointID, long routeID) throws ServerArchipelException {
        // Null until the transaction is obtained, so the finally block guards against releasing a
        // transaction it never got.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
        	// find the route stop of the customer for the visit date
            DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
            RouteStop routeStop = deliverySchemesProcedures.getRouteStopForCustomer(trans, ABSUtil.fromLongToDate(visitDate), customerID, deliveryPointID, routeID);
            // Null when the customer has no route stop for the visit date; the caller gets null
            // back.
            if (routeStop != null) {

                // look at the stops already on this route stop
                RouteStop emptyRs = null;
                ArrayList stops = pdStop.getStopsPerRouteStop(trans, routeStop.getID(), routeControlID, customerID);
                // Any stop with status 1 or 2 ends the search at once and returns the marker route
                // stop with ID 0. Stops with other statuses fall through to the check for stops
                // without a route stop.
                if(stops!=null && stops.size()!=0){
                    Iterator it2 = stops.iterator();
                    while(it2.hasNext()){
                        Stop stop = (Stop) it2.next();
                        if(stop.getStatus()== 1 || stop.getStatus()== 2){
                            return new RouteStop(0L);
                        }
                    }
                }else{
                    // No stops on this route stop yet, so it is the one to return. The check below
                    // is skipped in this case.
                    emptyRs = routeStop;
                }

                // Reached only when the route stop already has stops and none has status 1 or 2.
                // ID -1 asks for stops of this route control and customer that have no route stop.
                if (emptyRs == null) {// check if there are stops without a route stop
                    stops = pdStop.getStopsPerRouteStop(trans, -1L, routeControlID, customerID);
                    if (stops != null && stops.size() > 0) {
                        return new RouteStop(-1L);
                    }                    
                }
                // Null here means the route stop already has stops, none with status 1 or 2, and
                // no stops exist without a route stop.
                return emptyRs;
            } else {
                return null;
            }
        } finally {
            // Release runs on every exit, including the early returns of the marker route stops.
            if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Updates the e-mail status of an invoice.
     * @param invoiceID
     * @param newstatus
     * @throws ServerArchipelException
     */
    public void updateEmailStatus(long invoiceID, int newstatus) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            pdInvoiceHeader.updateEmailStatus(trans, invoiceID, newstatus);
            // The status change is kept only after this commit. A failure before it goes to the
            // exception handler and the transaction is released without a commit.
            trans.commit();
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Gives every stop without a stop number the next free number.
     * @param routeControlID
     * @throws ServerArchipelException
     */
    public void renumberStops(long routeControlID) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            ArrayList<Stop> stops = pdStop.getCollectionToAutoOrder(trans, routeControlID, false);
            // Nothing to renumber: returns before any write or commit.
            if(stops==null || stops.size()==0) return;

            // First pass collects the numbers already in use. Stops with number 0 are the ones
            // still to be numbered.
            Iterator<Stop> it = stops.iterator();
            ArrayList stopsNr = new ArrayList();
            while(it.hasNext()){
                Stop stop = it.next();
                if(stop.getStopNumber()>0){
                    stopsNr.add(stop.getStopNumber());
                }
            }
            // Second pass hands out the lowest free numbers in list order. The counter is never
            // reset, so the new numbers rise along the list. Example: stops numbered 1 and 3 plus
            // two unnumbered stops give the unnumbered ones 2 and 4.
            int prevStopNr = 0;
            it = stops.iterator();
            while(it.hasNext()){
                Stop stop = it.next();
                if(stop.getStopNumber()==0){
                    prevStopNr = prevStopNr+1;
                    while(stopsNr.contains(prevStopNr)){
                        prevStopNr = prevStopNr + 1;
                    }
                    stop.setStopNumber(prevStopNr);
                    // Marks the new number as taken so no later stop can get it again.
                    stopsNr.add(prevStopNr);
                    pdStop.store(trans, stop);
                    // Packing notes, client delivery notes and work orders of the stop get the
                    // same number in the same transaction, so they match the stop.
                    pdPackingNote.updatePackingNotesForStopNumber(trans, stop.getID(), prevStopNr);
                    pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(trans, stop.getID(), prevStopNr);
                    pdWorkOrder.updateWorkOrderForStopNumber(trans, stop.getID(), prevStopNr);
                }
            }
            
            // One commit for all stops. A failure partway through leaves none of the new numbers
            // committed by this call.
            trans.commit();
        }
        finally{
            if(trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Check if garment charges apply to the invoice.
     * @param invHeaderID
     * @throws ServerArchipelException
     */
    public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException{
            Transaction trans = null;
            try{
                trans = TransactionManager.getInstance().getTransaction(this.getSession());
                return billingService.checkAppendixGarmentCharges(trans, invHeaderID);
            }catch(Exception ex){
                ExceptionHandlerServer.handle(ex);
            }finally{
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            // Reached only when the exception handler returns without throwing.
            return false;
    }

    /**
     * Get the garment charge details of the invoice.
     * @param invHeaderID
     * @param languageCode
     * @return a list with the details
     * @throws ServerArchipelException
     */
    public ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException {
            Transaction trans = null;
            try{
                trans = TransactionManager.getInstance().getTransaction(this.getSession());
                return billingService.checkAppendixGarmentCharges(trans, invHeaderID, languageCode);
            }catch(Exception ex){
                ExceptionHandlerServer.handle(ex);
            }finally{
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            // Reached only when the exception handler returns without throwing; the caller then
            // gets null, not an empty list.
            return null;
    }

    /**
     * Check if the appendix for garments to be returned applies to the invoice.
     */
    public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(this.getSession());
    		return billingService.checkAppendixToBeReturnedGarments(trans, customerNumber, languageCode, invHeaderId);
    	} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}

    	return false;
    }

    /**
     * Check if one or more appendixes should be added to the invoice.
     * @param invHeaderID
     * @param languageCode
     * @return true if an other appendix has to be selected else false
     * @throws ServerArchipelException
     */
    public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(this.getSession());
    		return billingService.checkAppendixInvoiceAdditions(trans, invHeaderID, languageCode);
    	} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}

    	return false;
    }

    /**
     * Exports the invoices of the master account in the date range to EDIFakt.
     * @throws ServerArchipelException
     */
    public void exportInvoicesToEDIFakt(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate) throws ServerArchipelException{
        Date fromDate = ABSUtil.fromLongToDate(lfromDate);
        Date toDate = ABSUtil.fromLongToDate(ltoDate);
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            //notify progress listener that a new process was started
            proxyPL.startProcess();

            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            EDIFaktSystem ediFaktSystem = new EDIFaktSystem(this.getSession());
            ediFaktSystem.exportInvoicesToEDIFakt(proxyPL, trans, masterAccountID, fromDate, toDate);

        } catch (ProcessCancelledException e) {
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally{
            // Release comes before the end notice, so the transaction is back before the listener
            // learns that the process is over.
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(this.getSession());
        }
    }

    /**
     * Exports the invoices in the given ranges to EDIFakt OIO.
     *
     * @param pl
     * @param exportedFromScheduledProcess
     * @param ediMethod
     * @param _fromDate
     * @param _toDate
     * @param minDebtorNr
     * @param maxDebtorNr
     * @param minPayByNr
     * @param maxPayByNr
     * @param minInvoiceFrequency
     * @param maxInvoiceFrequency
     * @param minCluster
     * @param maxCluster
     * @throws ServerArchipelException
     */
    public void exportInvoicesToEDIFaktOIO(CallbackObject pl
            , boolean exportedFromScheduledProcess
            , final int ediMethod
            , long _fromDate, long _toDate
            , long minDebtorNr
            , long maxDebtorNr
            , long minPayByNr
            , long maxPayByNr
            , long minInvoiceFrequency
            , long maxInvoiceFrequency
            , String minCluster
            , String maxCluster) throws ServerArchipelException {
        Date fromDate = ABSUtil.fromLongToDate(_fromDate);
        Date toDate = ABSUtil.fromLongToDate(_toDate);
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            //notify progress listener that a new process was started
            proxyPL.startProcess();

            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            EDIFaktSystem ediFaktSystem = new EDIFaktSystem(this.getSession());
            // This entry point selects by the given ranges and passes -1 as the master account ID.
            final long masterAccountID = -1;
            // The listener argument after the progress listener is passed as null.
            ediFaktSystem.exportInvoicesToEDIFaktOIO(trans, proxyPL, null, ediMethod
                    , fromDate, toDate, minDebtorNr, maxDebtorNr
                    , minPayByNr, maxPayByNr, minInvoiceFrequency, maxInvoiceFrequency, minCluster, maxCluster, masterAccountID);

        } catch (ProcessCancelledException e) {
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(this.getSession());
        }
    }

    /**
     * Exports the invoices of the master account in the date range to Avenance.
     * @param pl
     * @param masterAccountID
     * @param lfromDate
     * @param ltoDate
     * @throws ServerArchipelException
     */
    public void exportInvoicesToAvenance(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate) throws ServerArchipelException{
        Date fromDate = ABSUtil.fromLongToDate(lfromDate);
        Date toDate = ABSUtil.fromLongToDate(ltoDate);
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            //notify progress listener that a new process was started
            proxyPL.startProcess();

            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            ExportInvoicesToAvenance exportInvoicesToAvenance = new ExportInvoicesToAvenance(this.getSession());
            exportInvoicesToAvenance.exportInvoicesToAvenance(proxyPL, trans, masterAccountID, fromDate, toDate);

        } catch (ProcessCancelledException e) {
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally{
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(this.getSession());
        }
    }

    /**
     * Returns the split-up invoice with the smallest invoice number.
     * @param invoiceHeaderID
     */
    public InvoiceHeader getMinSplitupInvoice(long invoiceHeaderID) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            InvoiceHeader minInvoice = new InvoiceHeader(invoiceHeaderID);
            pdInvoiceHeader.loadInfo(trans, minInvoice);
            // An invoice without a split-up code is not split up, so there is nothing to compare.
            if (minInvoice.getSplitUpCode() == null){
                return null;
            }
            ArrayList invoicesSplitUp = pdInvoiceHeader.getAddSplitUpInvoices(trans, minInvoice.getID(),
                    minInvoice.getCustomer().getID(), minInvoice.getInvoiceDate(), minInvoice.getInvoiceFrequency().getID(), minInvoice.getInvoiceBusinessUnit().getID());
            java.util.Iterator it = invoicesSplitUp.iterator();
            InvoiceHeader ih =null;
            // Starts from the given invoice and keeps whichever invoice has the lower number.
            // Example: given 105 with split-up invoices 103 and 108, the result is 103.
            while(it.hasNext()){
                ih =(InvoiceHeader) it.next();
                if(ih.getInvoiceNumber() < minInvoice.getInvoiceNumber()){
                    minInvoice = ih;
                }
            }
            // Only the chosen invoice is loaded with its export info, not every invoice in the
            // split.
            minInvoice = pdInvoiceHeader.getInvoiceInfoForExport(trans, minInvoice);
            return minInvoice;
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return null;
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     *This method will fetch appendixes to print, possibly along with appendixes that are considered as additions
     */
    public ArrayList getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException{
        // Appendix type 0 is passed for callers that give no type.
        return this.getAppendixesToPrintForInvoice(invoiceID, 0, reprint, exceptAcceptGiro);
    }

    /**
     *This method will fetch appendixes to print, possibly along with appendixes that are considered as additions
     */
    public ArrayList getAppendixesToPrintForInvoice(long invoiceID, int appendixType, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceHeader.getAppendixesToPrintForInvoice(trans, invoiceID, appendixType, reprint, exceptAcceptGiro);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     *This method will fetch appendixes to print, possibly along with appendixes that are considered as additions
     */
    public ArrayList getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(this.getSession());
    		// Same query as the typed variant with appendix type 0, plus the direct-only filter.
    		return pdInvoiceHeader.getAppendixesToPrintForInvoice(trans, invoiceID, 0, reprint, exceptAcceptGiro, onlyDirect);
    	} finally {
    		if (trans != null) {
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
    	}
    }

    /**
     * This method will remove a safety check of a truck.
     * @param parentID
     * @param safetyCheckID
     * @throws ServerArchipelException
     */
    public void deleteSafetyCheckPerTruck(long parentID, long safetyCheckID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Parent ID and safety check ID together pick the row to remove.
            pdSafetyCheckPerTruck.remove(trans, parentID, safetyCheckID);
            trans.commit();
        } finally {
            if(trans!=null) trans.rollback();
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Get list of the delivery note appendixes for a direct invoice.
     * @param invoiceID
     * @return list of the delivery note appendixes for a direct invoice.
     */
    public ArrayList getDNAppendixesForDirectInvoice(long invoiceID) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceAppendix.getDNAppendixesForDirectInvoice(trans, invoiceID);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * Settles the given credit card transactions.
     * @param cctsPerRB
     * @throws ServerArchipelException
     */
    public void settleCreditCardTransactions(CallbackObject pl, final HashMap cctsPerRB, BusinessUnit bu, String dialogCode) throws ServerArchipelException {
        try {
            // No transaction is taken here; the credit card processor works from the session
            // itself.
            new ProcessCreditCardTransaction(this.getSession()).settleTransactions(pl, cctsPerRB, bu, dialogCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Finalize a created invoice, creditNote or statement
     * @param invoiceHeader
     * @throws ServerArchipelException
     */
    public ArrayList finalizeInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            ArrayList oneInvoice = new ArrayList();
            // The finalization works on a list of IDs, so the single invoice is wrapped in a
            // one-element list.
            oneInvoice.add(invoiceHeader.getID());

            InvoiceFinalization invoiceFinalization = new InvoiceFinalization(this.getSession());
            BusinessUnit invoiceBU = this.getSession().getCurrentBusinessUnit();
            // The business unit and its plant are loaded only when the invoice belongs to another
            // unit than the session's current one; otherwise the session's unit is used as it
            // stands.
            if (invoiceHeader.getInvoiceBusinessUnit().getID() != this.getSession().getCurrentBusinessUnit().getID()){
                // The invoice belongs to an other business unit: load it with its plant and finalize with it
                pdBusinessUnit.loadInfo(trans, invoiceHeader.getInvoiceBusinessUnit());
                pdPlant.loadInfo(trans, invoiceHeader.getInvoiceBusinessUnit().getPlant());
                invoiceBU = invoiceHeader.getInvoiceBusinessUnit();
            }
            ArrayList result = invoiceFinalization.finalizeInvoices(
                null, trans, oneInvoice, -1L, -1L, -1L, -1L, null
                ,true, true, false, true, null, true
                ,false, -1L, -1L, false, false, false, false, -1L, invoiceBU
                ,false, false, false);
            return result;
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
            return null;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Find the credit card transaction of an AR transaction.
     *
     * @param arTransactionID
     *          The AR transaction we are looking for
     * @return
     *          The Credit Card transaction object, or null if none is found
     * @throws ServerArchipelException
     */
    @Override
    public CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return billingService.findCreditCardTransaction(trans, arTransactionID);
        } catch (ExhaustedResultSetException e) {
            return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Returns false when the exception handler returns without throwing, the same as "not the
     * last".
     */
    public boolean isLastGeneratedInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceHeader.isLastGeneratedInvoice(trans, invoiceHeader);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally{
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return false;
    }

    /**
     * A false result can also mean the lookup failed and the exception handler returned without
     * throwing.
     */
    public boolean hasSpecialInvoiceLineType(long customerID, long specialChargeID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdCustomerSpecialCharge.hasSpecialInvoiceLineType(trans, customerID, specialChargeID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally{
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return false;
    }

    /**
     * This method will check if there is an unsettled invoice line for the special charge code.
     * @param specialChargeCode
     */
    public boolean hasUnSettledInvoiceLine(String specialChargeCode) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceLine.hasUnSettledInvoiceLine(trans, specialChargeCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally{
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return false;
    }

    /**
     * This operation is used to find the infos for the stops of a routeControl in function of the HHT-reading
     * @param routeControlID
     */
    public ArrayList loadStopInfoForHHT(long routeControlID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdStop.loadStopInfoForHHT(trans, routeControlID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * This method searches the invoice numbers to which the given stop belongs.
     * @param stop
     * @throws ServerArchipelException
     */
    public ArrayList getInvoiceNumbersForStop(Stop stop) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceHeader.getInvoiceNumbersForStop(trans, stop);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public CustomerSpecialCharge getCustomerSpecialCharge(long customerID, String invoiceLineCode) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdCustomerSpecialCharge.getCustomerSpecialCharge(trans, customerID, invoiceLineCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * This method searches the special charge codes for the given invoice line.
     * @param invoiceLineID
     * @throws ServerArchipelException
     */
    public ArrayList getSpecChargeCodes(long invoiceLineID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceLine.getSpecChargeCodes(trans, invoiceLineID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * This method will get the invoice header of an invoice by number
     * @param nr
     */
    public InvoiceHeader getInvoiceHeaderByNumber(long nr) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceHeader.getInvoiceHeaderByNumber(trans, nr);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * This method will get the statement header of a statement by number
     * @param nr
     */
    public InvoiceHeader getStatementHeaderByNumber(long nr) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // document type 2 is a statement
            return pdInvoiceHeader.getDocumentHeaderByNumber(trans, nr, 2);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public ArrayList getAllSafetyCheckPerTrucks(SelectionCriteria sc) throws ServerArchipelException{
        // Runs without a transaction of this manager, unlike the other reads.
        return pdSafetyCheckPerTruck.getCollection(sc);
    }

	
	/**
	 * returns all specialchargecodes for an invoiceheader
	 * @param invoiceHeaderID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getSpecChargeCodesPerHeader(long invoiceHeaderID) throws ServerArchipelException{
		// Every read in this class follows the same pattern. It takes a transaction from the
		// session, and the finally releases it only if it was obtained. A failure is passed to
		// ExceptionHandlerServer and the method returns null, 0 or false. Callers must treat these
		// values as "no result", not as real data.
		Transaction trans = null;
	    try {
		trans=TransactionManager.getInstance().getTransaction(getSession());
		return pdInvoiceHeader.getSpecChargeCodes(trans, invoiceHeaderID);
	    } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		return null;
	    }finally{
		if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
		
	}

	
	//**** ENTITY: Customer ****//
	
	/**
	 * update lastsurveydate on customer
	 * @param customerID the customer id to update for
	 * @param ldate the date for which to set the date
	 * @throws ServerArchipelException
	 */
	public void updateLastSurveyDateCustomer(long customerID, long ldate) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);		
	    Transaction trans = null;
    	try {
    		trans=TransactionManager.getInstance().getTransaction(getSession());
    		pdCustomer.updateLastSurveyDate(trans, customerID, date);
    		// The update is written only on commit. If the update throws, the handler runs and the
    		// transaction is released uncommitted, so nothing is stored.
    		trans.commit();
    	} catch (Exception e) {
    	    ExceptionHandlerServer.handle(e);
    	} finally{
    	    if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}

	/**
	 * NOTE: When this operation is used we lose all references and cascade updates that are managed by triggers in DB for this column!!!
	 * 			Use this operation carefully!!!!
	 * @param tableName The Null terminated (C++) name of the DB table.
	 * @param columnName The Null terminated (C++) name of the DB column.
	 * @param id The primary key of the persistent object.
	 * @param value Any SQL supported type of data.
	 * @param sqlType - the SQL Type as given in java.sql.Types class
	 * @throws ServerArchipelException
	 */
	public void updateColumn(String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException {
	    Transaction trans = null;
    	try {
    		trans=TransactionManager.getInstance().getTransaction(getSession());
    		pdCustomer.updateColumn(trans, tableName, columnName, id, value, sqlType);
    		// Commit makes the raw column write permanent. As the note above says, this write
    		// skips trigger-managed references and cascades.
    		trans.commit();
    	} catch (Exception e) {
    	    ExceptionHandlerServer.handle(e);
    	} finally{
    	    if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}

	/**
	 * Write log line to invoices log file.
	 * 
	 * @param pl
	 *            - the progress watcher.
	 * @param logName
	 *            - the log file name to write the log to.
	 * @param msg
	 *            - the log message.
	 * @param sendEmail
	 *            - should be written that we try to send an email
	 * @throws ServerArchipelException the function throws this exception
	 */
	public String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, boolean sendEmail, int documentType) throws ServerArchipelException{
		// Defaults addCallbackMessage to false, so nothing is added to the callback for this call.
		return writeSendInvoicesLog(pl, logName, msg, sendEmail, documentType,false);
	}

	/**
	 * Write log line to invoices log file.
	 * 
	 * @param pl
	 *            - the progress watcher.
	 * @param logName
	 *            - the log file name to write the log to.
	 * @param msg
	 *            - the log message.
	 * @param sendEmail
	 *            - should be written that we try to send an email
	 * @param addCallbackMessage - true if a message must be added in callback
	 * @return formattedMessage - the formatted text which was written in log
	 * @throws ServerArchipelException the function throws this exception
	 */
	public String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, boolean sendEmail, int documentType, boolean addCallbackMessage) throws ServerArchipelException {
		// The current session is passed along so the log writing runs in this user's context.
		return EmailInvoicesProcess.writeSendInvoicesLog(pl, logName, msg, sendEmail, getSession(), documentType,addCallbackMessage);
	}

	/**
	 * Send an email for a specific invoice.
	 *
	 * @param pl
	 *            -The callbackobject pl to report progress.
	 * @param logName - the log file name to log events while sending the invoices.
	 * @param invoiceHeaderID -	The invoice header id of the invoice we want to send by email.
	 * @param documentType - the type of the document
	 * @param sendEmail - boolean parameter that shows if we want to log all errors while sending the invoice by email
	 * @return MailMessage - the mail message
	 * @throws ServerArchipelException throws this exception
	 */
	public MailMessage sendInvoice(CallbackObject pl, String logName, long invoiceHeaderID,
									int documentType, boolean sendEmail) throws ServerArchipelException{
		// The invoice header and email setting accessors are handed over so the sending process
		// uses this manager's data access.
		return EmailInvoicesProcess.sendInvoice(pl, logName, invoiceHeaderID, documentType, sendEmail, getSession(), pdInvoiceHeader, pdEmailSetting);
	}

	/**
	 *
	 * @param	pl - the callbackobject
	 * @param logName 	the log name
	 * @param documentType 	the type of the documents to be sent
	 * @param sendEmail
	 * @param invoices 	the id's of the invoices to be send. If the array list is null or empty, all due invoices will be filtered.
	 * @return the log file
	 * @throws ServerArchipelException
	 */
	public ArrayList sendAllInvoices(CallbackObject pl, String logName, ArrayList invoices,
		int documentType, boolean sendEmail, String dlgName) throws ServerArchipelException{

		// A null or empty invoice list makes the process pick the due invoices itself, as the
		// javadoc states.
		return EmailInvoicesProcess.sendAllInvoices(pl, logName, invoices, documentType, sendEmail, getSession(),
				pdInvoiceHeader, pdEmailSetting, pdBusinessUnit, dlgName);
	}

	/**
	 * Method for getting Additional Invoices of invoiceHeader
	 * @param invoiceHeaderID
	 * @param delToCustomerID
	 * @param linvoiceDate
	 * @param invoiceFrequencyID
	 * @param invoiceBusinessUnitID
	 * @return ArrayList
	 * @throws ServerArchipelException 
	 */
	public ArrayList getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID,
			long linvoiceDate, long invoiceFrequencyID, long invoiceBusinessUnitID) throws ServerArchipelException {
		// Defaults checkInvoiceDate to false, so invoices are not limited to the given invoice
		// date.
		return getAddSplitUpInvoices(invoiceHeaderID, delToCustomerID, linvoiceDate, invoiceFrequencyID, invoiceBusinessUnitID, false);
	}

	/**
	 * Method for getting Additional Invoices of invoiceHeader
	 * @param invoiceHeaderID
	 * @param delToCustomerID
	 * @param linvoiceDate
	 * @param invoiceFrequencyID
	 * @param invoiceBusinessUnitID
	 * @param checkInvoiceDate - signals if we want to have in filtered list only invoices with InvoiceDate = linvoiceDate
	 * @return ArrayList
	 * @throws ServerArchipelException 
	 */
	public ArrayList getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID,
			long linvoiceDate, long invoiceFrequencyID, long invoiceBusinessUnitID,boolean checkInvoiceDate) throws ServerArchipelException {
		// Defaults actionType to 0, statusCode to null and ignoreInvoiceNumberZero to false.
		return getAddSplitUpInvoices(invoiceHeaderID, delToCustomerID, linvoiceDate, invoiceFrequencyID, invoiceBusinessUnitID,0,null,checkInvoiceDate,false);
	}

	/**
	 * Method for getting Additional Invoices of invoiceHeader
	 * @param invoiceHeaderID
	 * @param delToCustomerID
	 * @param linvoiceDate
	 * @param invoiceFrequencyID
	 * @param invoiceBusinessUnitID
	 * @param checkInvoiceDate - signals if we want to have in filtered list only invoices with InvoiceDate = linvoiceDate
	 * @param ignoreInvoiceNumberZero - signal that we want invoices greater than the one that we send but if there are some previous invoices that aren't sent at all we can send this one.
	 * @return ArrayList
	 * @throws ServerArchipelException 
	 */
	public ArrayList getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID,
			long linvoiceDate, long invoiceFrequencyID, long invoiceBusinessUnitID, int actionType, String statusCode, boolean checkInvoiceDate, boolean ignoreInvoiceNumberZero) throws ServerArchipelException {
		// The date arrives as a long and is converted before the query. The conversion is done
		// outside the try, so its errors are not passed to the handler.
		Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getAddSplitUpInvoices(trans, invoiceHeaderID, delToCustomerID, invoiceDate, invoiceFrequencyID, invoiceBusinessUnitID,actionType,statusCode,checkInvoiceDate,ignoreInvoiceNumberZero);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
		    if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	/* (non-Javadoc)
	 * @see obvatia.bl.billing.IBillingMgr#getAllCustomerProductTaxTurnoverDefs(long, long)
	 */
	public ArrayList getAllCustomerProductTaxTurnoverDefs(long customerID, long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerProductTaxDef.getAllCustomerProductTaxTurnoverDefs(trans, customerID, productID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.bl.billing.IBillingMgr#storeCustomerProductTaxTurnoverDefs(obvatia.bl.PersistentObject)
	 */
	public void storeCustomerProductTaxTurnoverDefs(PersistentObject po) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// The whole save runs in one transaction and has no catch, so any failure propagates
			// to the caller and the finally releases the transaction without committing. None of
			// the deletes or creates below are kept unless every step succeeds.
			CustomerProductTaxTurnoverDef cpttd = (CustomerProductTaxTurnoverDef) po;
			
			// delete existing taxes
			pdCustomerProductTaxDef.deleteCustomerProductTax(trans, cpttd.getCustomerID(), cpttd.getProduct().getID());
			
			// create the taxes that are set (types: 1 rent, 2 wash, 3 replacement, 4 sales, 5 wash COG)
			if (cpttd.getRentTax() != null) {
				CustomerProductTaxDef cptd = new CustomerProductTaxDef();
				cptd.setCustomer(new Customer(cpttd.getCustomerID()));
				cptd.setProduct(cpttd.getProduct());
				// Type 1 is the rent tax.
				cptd.setType(1);
				cptd.setTaxGroup(cpttd.getRentTax());
				pdCustomerProductTaxDef.create(trans, cptd);
			}
			if (cpttd.getWashTax() != null) {
				CustomerProductTaxDef cptd = new CustomerProductTaxDef();
				cptd.setCustomer(new Customer(cpttd.getCustomerID()));
				cptd.setProduct(cpttd.getProduct());
				// Type 2 is the wash tax.
				cptd.setType(2);
				cptd.setTaxGroup(cpttd.getWashTax());
				pdCustomerProductTaxDef.create(trans, cptd);
			}
			if (cpttd.getReplacementTax() != null) {
				CustomerProductTaxDef cptd = new CustomerProductTaxDef();
				cptd.setCustomer(new Customer(cpttd.getCustomerID()));
				cptd.setProduct(cpttd.getProduct());
				// Type 3 is the replacement tax.
				cptd.setType(3);
				cptd.setTaxGroup(cpttd.getReplacementTax());
				pdCustomerProductTaxDef.create(trans, cptd);
			}
			if (cpttd.getSalesTax() != null) {
				CustomerProductTaxDef cptd = new CustomerProductTaxDef();
				cptd.setCustomer(new Customer(cpttd.getCustomerID()));
				cptd.setProduct(cpttd.getProduct());
				// Type 4 is the sales tax.
				cptd.setType(4);
				cptd.setTaxGroup(cpttd.getSalesTax());
				pdCustomerProductTaxDef.create(trans, cptd);
			}
			if (cpttd.getWashCOGTax() != null) {
				CustomerProductTaxDef cptd = new CustomerProductTaxDef();
				cptd.setCustomer(new Customer(cpttd.getCustomerID()));
				cptd.setProduct(cpttd.getProduct());
				// Type 5 is the wash COG tax.
				cptd.setType(5);
				cptd.setTaxGroup(cpttd.getWashCOGTax());
				pdCustomerProductTaxDef.create(trans, cptd);
			}
			
			// get turnover items to save/update
			ArrayList turnovers = new ArrayList();
			if (cpttd.getRentTurnoverGroups() != null) {
				turnovers.addAll(cpttd.getRentTurnoverGroups());
			}
			if (cpttd.getWashTurnoverGroups() != null) {
				turnovers.addAll(cpttd.getWashTurnoverGroups());
			}
			if (cpttd.getReplacementTurnoverGroups() != null) {
				turnovers.addAll(cpttd.getReplacementTurnoverGroups());
			}
			if (cpttd.getSalesTurnoverGroups() != null) {
				turnovers.addAll(cpttd.getSalesTurnoverGroups());
			}
			if (cpttd.getWashCOGTurnoverGroups() != null) {
				turnovers.addAll(cpttd.getWashCOGTurnoverGroups());
			}

			// process turnover items
			Iterator it = turnovers.iterator();
			CustomerProductTogDef cptd;
			while(it.hasNext()){
				cptd = (CustomerProductTogDef) it.next();
				// The flag decides the database action: 'I' inserts, 'U' updates and 'D' deletes.
				// Any other flag, such as an unchanged row, is silently ignored, so only rows
				// marked by the caller are written.
				switch(cptd.getDbFlag()){
					case 'I':
						pdCustomerProductTogDef.create(trans, cptd);
						break;

					case 'U':
						pdCustomerProductTogDef.store(trans, cptd);
						break;

					case 'D':
						// The delete is keyed by customer, product, type and turnover group taken
						// from the item itself, so every one of these must be set on items flagged
						// 'D'.
						pdCustomerProductTogDef.deleteCustomerProductTog(trans, cptd.getCustomer().getID(), cptd.getProduct().getID(), cptd.getType(), cptd.getTurnoverGroup().getID());
						break;
				}
			}

			// commit transaction
			trans.commit();
		} finally{
			if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * <p>Return the no of customers that has witch a graph product
	 * turnover group definition and a tax <b>different</b> than the <code>newTaxID</code></p>
	 * @param productID the id of the product
	 * @param newTaxID &emsp;
	 * @return the no of such permutations
	 * @throws ServerArchipelException throws this exception
	 */
	public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID) throws ServerArchipelException{
		Transaction trans=null;
	    try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getNoOfCustGDefTaxChangedForProduct(trans,productID,newTaxID);
	    } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		// Returns 0 on failure, which looks the same as "no customers differ", so a caller cannot
		// tell the two apart.
		return 0;
	    } finally{
		if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

	/**
	 * gets a collection of CustomerProducts
	 * @param customerID
	 * @param languageID
	 * @return a collection of customerProducts.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllProductListPerCustomerforPDAExport(long customerID, long languageID, long ldateRoute) throws ServerArchipelException {
		Transaction trans = null;
		// The route date is converted before the transaction is taken, so a conversion error skips
		// both the handler and the release.
		Date dateRoute = ABSUtil.fromLongToDate(ldateRoute);
	    try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllProductListPerCustomerforPDAExport(trans, customerID, languageID, dateRoute);
			
	    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
	    }finally{
			if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

	/**
	 * 
	 * @param customerID
	 * @param prodID
	 * @param ldateRoute
	 * @return
	 */
	public ArrayList getAllFinMethodPLPCForPDAExport(long customerID,long prodID, long ldateRoute) throws ServerArchipelException{
		Transaction trans = null;
		// The route date is converted before the transaction is taken, as in the method above.
		Date dateRoute = ABSUtil.fromLongToDate(ldateRoute);
	    try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllFinMethodPLPCForPDAExport(trans, customerID, prodID, dateRoute);
			
	    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
	    }finally{
			if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

//*** Entity InvoiceLineType****

	/**
	 * <p>Return the no of customers that has witch a graph invoice line type turnover group definition and a tax different than the <code>newTaxID</code></p>
	 * @param invLineTypeID the id of the invoice line type
	 * @param newTaxID &emsp;
	 * @return the no of such permutations
	 * @throws ServerArchipelException throws this exception
	 */
	public long getNoOfCustGDefTaxChangedForInvoiceLineType(long invLineTypeID, long newTaxID) throws ServerArchipelException{
		Transaction trans=null;
	    try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLineType.getNoOfCustGDefTaxChangedForInvoiceLineType(trans, invLineTypeID, newTaxID);
	    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns 0 on failure, the same value as a real count of zero.
			return 0;
	    }finally{
			if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

//*** Entity SpecialCharge****

	/**
	 * <p>Return the no of customers that has witch a graph special charge turnover group definition and a tax different than the <code>newTaxID</code></p>
	 * @param specialChargeID the id of the special charge
	 * @param newTaxID &emsp;
	 * @return the no of such permutations
	 * @throws ServerArchipelException throws this exception
	 */
	public long getNoOfCustGDefTaxChangedForSpecialCharge(long specialChargeID, long newTaxID) throws ServerArchipelException{
		Transaction trans=null;
	    try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdSpecialCharge.getNoOfCustGDefTaxChangedForSpecialCharge(trans, specialChargeID, newTaxID);
	    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns 0 on failure, the same value as a real count of zero.
			return 0;
	    }finally{
			if(trans!=null)TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

	
	/**
	 * @category of TURNOVERFORECASTHEADER
	 * @param businessUnit Currernt the business Unit that the user works for
	 * @param year the year of headers
	 * @param fromWeek the lower week no filter value
	 * @param toWeek the upper week no filter value
	 * 
	 * @return All turnover forecast headers for the user business unit and the parameters that is given.
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllTurnoverForecastHeaders(BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException {
		Transaction trans = null;
	    try {
	    	trans=TransactionManager.getInstance().getTransaction(getSession());
	    	return pdTurnoverForecastHeader.getCollection(trans, businessUnit, year, fromWeek, toWeek);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    	return null;
	    }finally{
	    	if(trans!=null)
	    		TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

	/**
	 * @category of TURNOVERFORECASTHEADER
	 * 
	 * generates turnover forecast for all customers for the selected business unit
	 * 
	 * @throws ServerArchipelException
	 */	      
	public void generateTurnoverForecast(CallbackObject pl, int year, int fromWeekNo, int toWeekNo, boolean skip, String calledFromDialog) throws ServerArchipelException {
		// The forecast always uses the session's current business unit and today's date, whatever
		// unit the caller shows. A new generator is built for every call.
		new TurnoverForecastGenerator(getSession()).generateTurnoverForecast(pl,
										getSession().getCurrentBusinessUnit(), new Date(System.currentTimeMillis()),
										year, fromWeekNo, toWeekNo, skip, calledFromDialog);
	}

	/**
	 * @category of TURNOVERFORECASTHEADER
	 * 
	 * checks whether there are turnover groups for the given business unit and period
	 * @param year the year of headers
	 * @param fromWeek the lower week no filter value
	 * @param toWeek the upper week no filter value
	 * 
	 * @throws ServerArchipelException
	 */	      
	public boolean hasTurnoverGroups(BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException {
	   	Transaction trans = null;
	    try {
	    	trans=TransactionManager.getInstance().getTransaction(getSession());	    	
	    	return pdTurnoverForecastHeader.hasTurnoverGroups(trans, businessUnit, year, fromWeek, toWeek);	    	
	    } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		// Returns false on failure, the same as "no turnover groups".
		return false;

	    }finally{
	    	if(trans!=null)
	    		TransactionManager.getInstance().releaseTransaction(trans);
	    }		
	}

	/**
	 * @category of CustomerProductTogDef Weighing
	 * 
	 * get a weighing category per customer with its details
	 * 
	 * @param weighingCategPerCustID
	 *            current weighing category per customer
	 * @return PersistentObject - WeighingCategPerCustomer
	 * @throws ServerArchipelException
	 */
	public PersistentObject getWeighingCategPerCustomerTaxDefinition(long weighingCategPerCustID) throws ServerArchipelException {
		Transaction trans = null;
		
		try {
			// There is no catch here, so load errors propagate to the caller, unlike the read
			// methods above.
			trans=TransactionManager.getInstance().getTransaction(getSession());
			WeighingCategoryPerCustomer wc = new WeighingCategoryPerCustomer(weighingCategPerCustID);
			// Info is loaded before details because the details load works on the object that info
			// has filled. The true flag asks for the extended details.
			pdWeighingCategoryPerCustomer.loadInfo(trans, wc);
			
			pdWeighingCategoryPerCustomer.loadDetails(trans, wc, true);
			
			return wc;
		} finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	//*** Entity Customer Special Charge 

	/**
	 * @category of Customer Special Charge Tax Def
	 * 
	 * get all customers special charges for a specific customer
	 * @param customerID
	 *            current customer
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllCustomerSpecialChargesTaxes(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			
			// Errors propagate here rather than being turned into a null result.
			return pdCustomerSpecialCharge.loadAll(trans, customerID, true);
		} finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * @category of CustomerSpecialChargeTaxDef
	 * 
	 * get a customer special charge
	 * 
	 * @param customerID
	 *            current customer
	 * @return PersistentObject - CustomerSpecialCharge
	 * @throws ServerArchipelException
	 */
	public PersistentObject getCustomerSpecialChargeAndTaxes(long customerID, long specialChargeID) throws ServerArchipelException {
		Transaction trans = null;
		
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			CustomerSpecialCharge csc = new CustomerSpecialCharge(specialChargeID);
			// The customer must be set before loading, because the special charge is looked up per
			// customer and charge id.
			csc.setCustomer(new Customer(customerID));
			
			// Fills the same object in place, so the returned object is the one built above, now
			// loaded.
			pdCustomerSpecialCharge.load(trans, csc, true);
			
			return csc;
		} finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

		/**
		 * @category source CUSTOMERINVLINETYPEEXCEPTION
		 */		
		public ArrayList getCustomerInvLineTypeTaxTurnoverDef(long customerID,
				long invoiceLineTypeID) throws ServerArchipelException {
			Transaction trans = null;
			
			try {
				trans=TransactionManager.getInstance().getTransaction(getSession());
				
				// Errors propagate here rather than being handled.
				return pdInvoiceLineType.getCustomerInvLineTypeTaxTurnoverDef(trans, customerID, invoiceLineTypeID);
			} finally{
				if(trans!=null)
					TransactionManager.getInstance().releaseTransaction(trans);
			}
		}

		
	/**
	 * @category ComplexOperations_AR_Transaction
	 */
		
	public ARTransaction getLastCollectedARTransaction(long customerID) throws ServerArchipelException {
		// Defaults isWMU to false.
		return getLastCollectedARTransaction(customerID, false);
	}

	/**
	 * @category ComplexOperations_AR_Transaction
	 */	
	public ARTransaction getLastCollectedARTransaction(long customerID,boolean isWMU) throws ServerArchipelException {
		Transaction trans = null;
		
		try {
			// Errors from the billing service propagate. Only the release is guaranteed.
			trans=TransactionManager.getInstance().getTransaction(getSession());
			
			return billingService.getLastCollectedARTransaction(trans,customerID,isWMU);
		} finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Get the controll table for the agings.
	 * @param sc
	 * @return
	 */
	public ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		// Only ServerArchipelException is caught and turned into a null result; any other
		// exception propagates to the caller.
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return billingService.getFinancialAggingInformation(trans, sc);
		} catch (ServerArchipelException bles){
			ExceptionHandlerServer.handle(bles);
			return null;
		}finally
		{
			// Releases the transaction on every path, including after a handled error.
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	/**
	 * Populates the ARAgingControllBo with the amounts for the agings
	 * @param data - the balance items to calculate amounts for
	 * @param refferenceDate - the reff date for aging
	 * @return
	 */
	private ARAgingControlDTO populateAgeAmounts(ArrayList data, Date refferenceDate) throws ServerArchipelException{
		// No transaction is passed, so this calculation runs on the given data alone and does not
		// touch the database through this manager.
		return billingService.populateAgeAmounts(null, data, refferenceDate);
	}

	/**
	 * Store the collection of Entities: CustomerInvLineTypeTogDef and the
	 * Entity: CustomerInvLineTypeTaxDef
	 * 
	 * @param po
	 *            - the CustomerInvoiceLineTypeTaxTurnoverDef
	 */
	public void storeCustomerInvLineTypeTaxTurnoverDef(PersistentObject po) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// There is no catch here, so a failure propagates and the finally releases the
			// transaction without committing the remove or any create.
			CustomerInvLineTypeTaxTurnoverDef obj = (CustomerInvLineTypeTaxTurnoverDef) po;

			// The existing tax definition for this customer and invoice line type is removed
			// before the new one is created. A null tax therefore leaves no definition at all.
			pdCustomerInvLineTypeTaxDef.remove(trans, obj.getCustomer().getID(), obj.getInvLineType().getID());

			if (obj.getTax() != null) {
				pdCustomerInvLineTypeTaxDef.create(trans, obj.getTax());
			}

			// save/update/delete the turnover groups
			if (obj.getTurnovergroups() != null) {
				
				// process turnover items
				Iterator it = obj.getTurnovergroups().iterator();
				CustomerInvLineTypeTogDef tg;
				while (it.hasNext()) {
					tg = (CustomerInvLineTypeTogDef) it.next();
					// Only 'I', 'U' and 'D' items are written; any other flag is skipped.
					switch (tg.getDbFlag()) {
						case 'I':
							pdCustomerInvLineTypeTogDef.create(trans, tg);
							break;

						case 'U':
							pdCustomerInvLineTypeTogDef.store(trans, tg);
							break;

						case 'D':
							// The delete takes the customer and invoice line type from the outer
							// object, not from the item. Only the turnover group id comes from the
							// item.
							pdCustomerInvLineTypeTogDef.remove(trans, obj.getCustomer().getID(), obj.getInvLineType().getID(), tg.getTurnoverGroup().getID());
							break;
					}
				}
			}
			// commit transaction
			trans.commit();
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void checkInvoicePrintingForWebSecurity(int invoiceType,
			long invoiceNumber, long webCustomerID)
			throws ServerArchipelException {
		// The transaction is only read from here and is never committed, so releasing it in
		// finally is the only cleanup.
		Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            long custID = -1;
            long payByCustID = -1;
            long arTransBillTo = -1;
            try {
            	custID = pdInvoiceHeader.getCustomerInvoiceByNumberAndType(trans, invoiceType, invoiceNumber);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			try {
				payByCustID = pdInvoiceHeader.getPayByCustomerFromInvoiceNumberAndType(trans, invoiceType, invoiceNumber);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			try {
				arTransBillTo = pdARTransaction.getARTransBillToCustID(trans, invoiceNumber);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// Each lookup that failed above has been logged and left at -1, so a single successful
			// lookup is enough to continue; only when none of the three finds an owner is the
			// invoice reported as missing. The AR bill-to check uses < 0 while the other two use
			// <= 0, so an AR bill-to ID of 0 still counts as found here.
			if (custID <= 0 && payByCustID <= 0 && arTransBillTo < 0){
				throw new NoDataFoundException("", "");
			}
			// Access is granted when the web customer is the invoice customer, the pay-by customer
			// or the AR bill-to customer. Any one match is enough, and anything else raises a
			// security exception.
			if (custID == webCustomerID || payByCustID == webCustomerID || arTransBillTo == webCustomerID){
				//all OK
			}else{
				throw new ABSSecurityException();
			}
            
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
	}

  	@Override
	public ArrayList generateSalesNotesInvoices(CallbackObject pl,
			ArrayList workOrders, long myDate, String calledFromDialog)
			throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(myDate);

		// With settlement active, the direct generator (US) is used and gets this manager passed
		// in; otherwise the EU generator is used.
		if (AppServer.getInstance().isSettlementActive(getSession())){
			return new InvoiceDirectGenerator(getSession(), this).generateSalesNotesDirectUSInvoices(pl, 
					workOrders, date, calledFromDialog);
		}else{
			return new InvoiceGenerator(getSession()).generateSalesNotesDirectEUInvoices(pl, 
					workOrders, date, calledFromDialog);
		}		
	}

	public PersistentObject getInvoiceHeaderStatementForRemittance(long invoiceNr, boolean invoice) throws ServerArchipelException {		
		Transaction trans = null;
		boolean debtorChanged = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// If no header matches the number, type and current business unit, the loads below run
			// with this ID as returned by the lookup.
			long id = 0;
			if (invoice)
				id = HelperService.getIDByCode(trans,"INVOICEHEADER","INVOICEHEADER_ID","INVOICENUMBER",
						Long.valueOf(invoiceNr),"DOCUMENTTYPE", Integer.valueOf(1), "INVOICEBUSINESSUNIT_ID", Long.valueOf(getSession().getCurrentBusinessUnit().getID()));				
		    else
		    	id = HelperService.getIDByCode(trans,"INVOICEHEADER","INVOICEHEADER_ID","INVOICENUMBER",
						Long.valueOf(invoiceNr), "DOCUMENTTYPE", Integer.valueOf(2), "INVOICEBUSINESSUNIT_ID", Long.valueOf(getSession().getCurrentBusinessUnit().getID()));		
			ARTransaction arTrans = new ARTransaction();
			InvoiceHeader obj = new InvoiceHeader(id);
			pdInvoiceHeader.loadInfo(trans, obj);
			pdCustomer.loadInfo(trans, obj.getDebtor());
			CustomerBillingInfo cbi = new CustomerBillingInfo(obj.getDebtor().getID());
			try { 
				pdCustomerBillingInfo.loadInfo(trans, cbi);
			} catch (NoDataFoundException ndfe) {
				cbi = null;
			}
			// With no billing info of its own, the invoice customer is replaced by its bill-to
			// customer, and that customer's billing info must exist. A NoDataFoundException on
			// this second load is not caught and goes to the caller.
			if (cbi == null){
				long id_debtor = pdCustomer.getBillToCustomerID(trans, obj.getDebtor().getID());
				obj.setDebtor(new Debtor(id_debtor));
				pdCustomer.loadInfo(trans, obj.getDebtor());
				cbi = new CustomerBillingInfo(obj.getDebtor().getID());
				pdCustomerBillingInfo.loadInfo(trans, cbi);
				debtorChanged = true;
			}else{
				debtorChanged = false;
			}	
			// A pay-by customer, when set, overrides whichever debtor was chosen above. Its debtor
			// becomes the invoice debtor and supplies the billing info used from here on.
			if (cbi.getPayByCustomer() != null){
				pdCustomer.loadInfo(trans, cbi.getPayByCustomer());
				Debtor debtor = cbi.getPayByCustomer().getDebtor();
				pdCustomer.loadInfo(trans, debtor);
				obj.setDebtor(debtor);
				cbi = new CustomerBillingInfo(debtor.getID());
				pdCustomerBillingInfo.loadInfo(trans, cbi);
			}
			obj.getDebtor().setCustomerBillingInfo(cbi);
			pdCurrency.loadInfo(trans, obj.getDebtor().getCurrency());
			// The debtor counts as its own only when the invoice customer had billing info of its
			// own. The pay-by swap above does not change this flag.
			if (debtorChanged)
				obj.getDebtor().setOwnDebtor(false);
			else
				obj.getDebtor().setOwnDebtor(true);
			arTrans.setInvoiceHeader(obj);
			arTrans.setProcessBusinessUnitID(getSession().getCurrentBusinessUnit());
			// Document type 2 is the type looked up when invoice is false. Only for that type are
			// payments loaded and the apply check run; a null payment list marks the document as
			// already paid.
			if (obj.getDocumentType() == 2) {
				arTrans.setPayments(pdARTransaction.findPaymentsForStatement(trans, invoiceNr));
				if (arTrans.getPayments() == null)
					obj.setAlreadyPaid(true);
				pdARTransaction.checkStatementForApply(trans, obj);
			}
			return arTrans;			
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }			
		}
	}

	
	public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(long invoiceNr, boolean invoice, boolean loadArtrans, int filterForBU) throws ServerArchipelException {
		Transaction trans = null;
		try {
			ARTransaction ar = null;
		    trans = TransactionManager.getInstance().getTransaction(getSession());
			if (invoice) {
				ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(trans, invoiceNr, 
						1, getSession().getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);				
			} else{
				ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(trans, invoiceNr, 
						2, getSession().getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);
			}
			// When no AR transaction matches, the header is rebuilt from the invoice tables
			// instead. That path opens its own transaction while this one is still held.
			if (ar == null)
				return (ARTransaction)getInvoiceHeaderStatementForRemittance(invoiceNr, invoice);
			else 
				return ar;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }			
		}
	}

	
	@Override
	public boolean generateDirectEUInvoicesForDeliveryNotes(CallbackObject pl, boolean oneInvoiceForAll,
			BusinessUnit invoiceBU, ArrayList deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr, 
			long debtorID) throws ServerArchipelException {
		Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);	
		PackingNote deliveryNote;
		Iterator it = deliveryNotes.iterator();
		// Only the first delivery note is checked. When its invoice business unit differs from the
		// one passed in, every note is generated under a session for that unit, so the whole list
		// is assumed to share one invoice unit.
		if (it.hasNext()){
			deliveryNote = (PackingNote)it.next();
			if (invoiceBU.getID() != deliveryNote.getInvoiceBU().getID()){
				pdBusinessUnit.load(deliveryNote.getInvoiceBU());
				// The dummy session takes the caller's user profile so the generator runs with the
				// same user rights, only under the other business unit.
				Session ds = this.makeDummySession(deliveryNote.getInvoiceBU());
				ds.setSysUserProfile(getSession().getSysUserProfile());
				invoiceBU = deliveryNote.getInvoiceBU();
				try {
    				// The nested session is ended in finally, so the outer session is restored
    				// even if generation throws.
    				AppServer.startNestedSession(ds);
    			    return new InvoiceGenerator(ds).generateDirectEUInvoicesForDeliveryNotes(pl, oneInvoiceForAll,
    						invoiceBU, deliveryNotes, invoiceDate, calledFromDialog, tabNr, debtorID);    			    	    			     
    			} finally {
    				AppServer.endNestedSession();
    			}				
			}
		}
		// With an empty list, or when the first note already belongs to the passed unit, the
		// caller's own session is used.
		return new InvoiceGenerator(getSession()).generateDirectEUInvoicesForDeliveryNotes(pl, oneInvoiceForAll,
				invoiceBU, deliveryNotes, invoiceDate, calledFromDialog, tabNr, debtorID);
	}

	@Override
	public void autoOrderRouteStops(long routeID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList routeStops = pdRouteStop.loadAll(trans, routeID);
			// A route with no stops is left as it is and nothing is committed.
			if (routeStops == null || routeStops.size() == 0)
				return;
			Iterator it = routeStops.iterator();
			ArrayList renumberredRouteStops = new ArrayList();
			// Numbering runs 1, 5, 10, 15, which leaves gaps between stops. For example, four
			// stops get 1, 5, 10 and 15.
			int crtStopNr = 1;
			RouteStop routeStop;
			// stops are renumbered 1, 5, 10, 15, ...
			while (it.hasNext()){
				routeStop = (RouteStop)it.next();
				routeStop.setStopNumber(crtStopNr);
				// 'U' marks each stop as an update, so storeAll writes the new numbers back rather
				// than inserting rows.
				routeStop.setDbFlag('U');
				renumberredRouteStops.add(routeStop);
				if (crtStopNr == 1)
					crtStopNr = 5;
				else
					crtStopNr += 5;
			}
			pdRouteStop.storeAll(trans, routeID, renumberredRouteStops, true);
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }			
		}
	}

	@Override
	public String getConsolidatedInvoiceLayout(long invoiceID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getConsolidatedInvoiceLayout(trans, invoiceID);
		} finally{
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }		
		}
	}

	
	@Override
	public String getInvoiceLayout(long invoiceID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoiceLayout(trans, invoiceID);
		} finally{
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }		
		}
	}

	
	
	@Override
	public boolean existsInvoice(SelectionCriteria sc)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			return pdInvoiceHeader.existsInvoice(trans, sc);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }
		}		
	}

		
	
	@Override
	public ArrayList getAllSpecialChargesForClientInvoiceCategory()
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			return pdSpecialCharge.getAllSpecialChargesForClientInvoiceCategory(trans);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }
		}
	}

	
	@Override
	public boolean hasEmployeeTurnOverGroup(long turnoverGroupID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPlantTurnoverGroup.hasEmployeeTurnOverGroup(trans, turnoverGroupID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }
		}		
	}

	@Override
	public void exportInvoicesToRotaform(CallbackObject pl, long minDateL,
			long maxDateL) throws ServerArchipelException {
		try{
			java.sql.Date minDate = ABSUtil.fromLongToDate(minDateL);
			java.sql.Date maxDate = ABSUtil.fromLongToDate(maxDateL);	
			new ExportInvoicesToRotaform(getSession()).exportInvoices(pl, minDate, maxDate);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}		
	}

	
	@Override
	public void exportInvoicesToRotaform(ArrayList invoiceIDs, boolean createLog, boolean createPdfFilesForDocuware) throws ServerArchipelException{
		new ExportInvoicesToRotaform(getSession()).exportInvoices(invoiceIDs, createLog, createPdfFilesForDocuware);
	}

	
	@Override
	public boolean isRouteControlNotImportedFromPocketPC(long routeControlID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.isRouteControlNotImportedFromPocketPC(trans, routeControlID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }
		}		
	}

	
	@Override
	public ArrayList getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException {
		Transaction trans=null;
	    try {
	       	trans=TransactionManager.getInstance().getTransaction(getSession());	           
	       	return billingService.getAdditionalPwbDataForInvoiceAppendix(trans, invoiceID);
	    } finally {
	   		// The release here is not guarded against a null transaction, unlike most methods in
	   		// this class.
	   		TransactionManager.getInstance().releaseTransaction(trans);
	    }   
	}

		
	@Override
	public int getPaymenttypeForPayByCustomer(long payByCustID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getPaymenttypeForPayByCustomer(trans, payByCustID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	
	@Override
	public ArrayList getInvoiceInfoFromPayByListForPrinting(
			long minCustomerNo, long maxCustomerNo,
			long minInvoiceDate, long maxInvoiceDate, String minBU, String maxBU
			) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoiceInfoFromPayByListForPrinting(trans, 
					minCustomerNo, maxCustomerNo, ABSUtil.fromLongToDate(minInvoiceDate),
                    ABSUtil.fromLongToDate(maxInvoiceDate), minBU, maxBU);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	@Override
	public void loadDebtorInfoForPrint(PersistentObject obj) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInvoiceHeader.loadDebtorInfoForPrint(trans, obj);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
	        }
		}		
	}

	
	
	@Override
	public void updateInvoicesForPaidAmount(ArrayList invoices) throws ServerArchipelException {
		Transaction trans=null;
	    try {
	       	trans=TransactionManager.getInstance().getTransaction(getSession());	           
	       	pdInvoiceHeader.updateInvoicesForPaidAmount(trans, invoices);
	       	trans.commit();
	    } finally {
	      	if (trans != null) {
	    		TransactionManager.getInstance().releaseTransaction(trans);
	      	}
	    }   
	}

	
	@Override
	public void resendPostingsToAxapta(CallbackObject pl, long minInvoiceNr, long maxInvoiceNr,
					long lminDate, long lmaxDate, boolean ballInvoices) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		Transaction trans = null;		
		java.sql.Date minDate = ABSUtil.fromLongToDate(lminDate);	
		java.sql.Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// When all invoices are selected, both invoice number bounds are set to -1 before the
			// query. The date bounds are still passed on.
			if (ballInvoices) {
				minInvoiceNr = -1;
				maxInvoiceNr = -1;
			}
			ArrayList invoiceList = pdInvoiceHeader.getExportResendPostingToAxapta(trans, minInvoiceNr, maxInvoiceNr, minDate, maxDate);
			// An empty result still shows one finished unit, so the progress bar reaches its end.
			if (invoiceList == null || invoiceList.size() == 0) {
				proxyPL.setNoOfUnitsBar(1);
	            proxyPL.incrementBar();
				return;
			}
			proxyPL.setMessage(getResourceBundle().getString("msgExportPostingsAxapta"));
			Iterator it = invoiceList.iterator();
			InvoiceHeader ih;
			proxyPL.setNoOfUnitsBar(invoiceList.size());
			while(it.hasNext()) {
				ih = (InvoiceHeader) it.next();
				proxyPL.setMessage(getResourceBundle().getString("msgExportInvNumber")+" : "+ih.getInvoiceNumber());
				pdInvoiceHeader.export_AxaptaDK(ih);
	            proxyPL.incrementBar();	
			}							
		} catch (ProcessCancelledException e) {
		} catch (Exception ex) {
            proxyPL.setErrorMessage(ex.getMessage());
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            // endProcess runs in finally so the client's progress display is always closed,
            // including after a cancel or an error.
            proxyPL.endProcess(getSession());
        }
	}

	
	@Override
	public Customer transferTransactionToBillTo(ArrayList arTransactionIDs, long newDebtorID, ArrayList invoiceheader_ids) throws ServerArchipelException {
		Transaction trans=null;
		Customer cust = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			cust = pdARTransaction.updateForTransferBillTo(trans, arTransactionIDs, newDebtorID, invoiceheader_ids);
			trans.commit();
		} catch(Exception ex) {
			if (trans != null)
				trans.rollback();	
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) 
				TransactionManager.getInstance().releaseTransaction(trans);			
		}
		
		// This is null when the transfer failed and the handler did not throw.
		return cust;
	}

	
	public void printBagTagsUnitext(CallbackObject pl,	ArrayList routeControls) throws ServerArchipelException{
		// With no dialog code, null is passed as the dialog code.
		printBagTagsUnitext(pl, routeControls, null);
	}

	public void printBagTagsUnitext(CallbackObject pl,	ArrayList routeControls, String dialogCode) throws ServerArchipelException{
		try{
			String companyName = AppServer.getInstance().getCompanyShortName();
			// Bag tags are printed only when the company short name matches the UNI code, ignoring
			// case; for any other company the call does nothing.
			if (CustomerCode.UNI.getCode().equalsIgnoreCase(companyName)){
				ArrayList soilTicketsIDs = this.getSoilTicketIDsForRouteControls(routeControls);
				new PrintBagTagsForUnitex(getSession()).printBagTagsUnitext(pl, soilTicketsIDs, dialogCode);
			}
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
	}

	
	
	
	public ImportData downloadRouteData(DownloadRouteData dataInput) throws ServerArchipelException{
		return new RouteAssistantWebServices(getSession()).downloadRouteData(dataInput);
	}

  	public String uploadData(SyncTransData dataInput) throws ServerArchipelException{
  		return new RouteAssistantWebServices(getSession()).uploadData(dataInput);
  	}

  	
	@Override
	public void exportRoutePlanningInfo(CallbackObject pl, int year, int minWeek, int maxWeek) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The export gets this manager's transaction but is not committed here; the
			// transaction is only released.
			new ExportRoutePlanningInfo(getSession(), trans).doExport(pl, year, minWeek, maxWeek);
		} finally {
			if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
		}		
	}

	
	@Override
	public void exportProducts(CallbackObject pl, boolean expProducts,
			boolean expWeighingCat, String minProduct, String maxProduct,
			String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly) throws ServerArchipelException {
	    
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ExportToProteus exportToProteus = new ExportToProteus(getSession());
			exportToProteus.exportProductsAndWeighingCat(trans, proxyPL, expProducts, expWeighingCat, minProduct, maxProduct, minWeighingCat, maxWeighingCat, select, activeOnly);
			// Products and weighing categories are committed together only after the whole export
			// succeeds.
			trans.commit();
		} catch (ProcessCancelledException e) {			
    	} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// The rollback comes after the handler, so it runs only if the handler returns rather
			// than throws.
			if (trans != null) { 
			    trans.rollback();
			}	
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
	}

	/**
	 * Delegates the export to ExportToProteus inside one transaction. Failures go to
	 * ExceptionHandlerServer, and the transaction is released whether or not the export succeeds.
	 */
	public void exportInvoicesToProteus(CallbackObject pl, Cluster cluster,
			long minCustomerNr, long maxCustomerNr, int year, int period,
			long invDate, boolean onlyNotExported) throws ServerArchipelException {

		Transaction trans = null;
		// The date is converted before the try block, so a conversion failure here is not routed
		// through ExceptionHandlerServer.
		Date invoiceDate = ABSUtil.fromLongToDate(invDate);
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			ExportToProteus exportToProteus = new ExportToProteus(getSession());
			exportToProteus.exportInvoices(trans, pl, cluster, minCustomerNr,
					maxCustomerNr, year, period, invoiceDate, onlyNotExported);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

 // end of exportInvoicesToProteus

	/**
	 * Export matsort information.
	 */
	public void exportMatSortInfo(CallbackObject pl, ArrayList routes)
			throws ServerArchipelException {

		// The proxy listener wraps the client callback so the start and end of the process are
		// always signalled.
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				pl);
		try {
			// The process is started before the transaction is obtained, and the finally block
			// ends it even if getting the transaction fails.
			proxyPL.startProcess();

			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			ExportMatSortInfo exportMatSortInfo = new ExportMatSortInfo(
					getSession());
			exportMatSortInfo.exportMatSortInfo(trans, proxyPL, routes);

		} catch (ProcessCancelledException e) {
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			// endProcess runs after the transaction is released, so the client sees the end only
			// once the resources are freed.
			proxyPL.endProcess(getSession());

		}

	}

 // end of exportMatSortInfo
	
	
	/**
	 * Export matsort information for Positek integration.
	 */
	public void exportMatSortInfoPositek(CallbackObject pl, ArrayList routes)
			throws ServerArchipelException {

		// Same lifecycle as exportMatSortInfo, with the Positek-specific exporter in place of the
		// generic one.
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				pl);
		try {
			proxyPL.startProcess();

			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			ExportMatSortInfoPositek exportMatSortInfoPositek = new ExportMatSortInfoPositek(
					getSession());
			exportMatSortInfoPositek.exportMatSortInfoPositek(trans, proxyPL, routes);

		} catch (ProcessCancelledException e) {
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(getSession());

		}

	}

 // end of exportMatSortInfoPositek

	public InvoiceHeader getPreviousGeneratedInvoice(long customerID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			// Only the customer ID varies. The other arguments are fixed at -1L, null, false and
			// -1L for this lookup.
			return pdInvoiceHeader.getPreviousGeneratedInvoice(trans,
					customerID, -1L, null, false, -1L);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		// Reached only when the handler returns without throwing; callers then get null.
		return null;
	}

	public void createCorrectionInvoice(Customer customer, String calledFromDialog)
			throws ServerArchipelException {
		// Shorthand for the overload with formInAdvanceToInArrear set to false.
		createCorrectionInvoice(customer, calledFromDialog, false);
	}

 // end of createCorrectionInvoice(Customer customer, String calledFromDialog) no. 1

	/**
	 * Only IOException is caught here. Any other exception from the generator propagates to the
	 * caller unchanged.
	 */
	public void createCorrectionInvoice(Customer customer, String calledFromDialog,
			boolean formInAdvanceToInArrear) throws ServerArchipelException {
		try {
			InvoiceGenerator invoiceGenerator = new InvoiceGenerator(
					getSession());
			invoiceGenerator.createCorrectionInvoice(customer, calledFromDialog,
					formInAdvanceToInArrear);

		} catch (IOException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

 // end of createCorrectionInvoice(Customer customer, String calledFromDialog, boolean formInAdvanceToInArrear) no. 2

	public ArrayList getARTransactionViaReferenceNumber(long referenceNumber)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdARTransaction.getARTransactionViaReferenceNumber(trans,
					referenceNumber);

		} catch (Exception ex) {
			// Errors are only logged, not rethrown as a ServerArchipelException, so a failed
			// lookup returns null to the caller.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	
	public ArrayList getInvoiceFrequenciesForBDE(long plant_ID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			return pdPlantInvoiceFrequency.getInvoiceFrequenciesForBDE(trans, plant_ID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * START - Ledger Accounts per Product per Stock.
	 */
	public void removeLedgerAccProduct(long prodID, long stockID,
			long accTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			pdLedgerAccntsPerProduct.removeLedgerAccProduct(trans, prodID,
					stockID, accTypeID);
			// Commit happens only after the removal call returns normally, so a failure inside it
			// never commits partial work.
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// The rollback runs after the handler and only when a transaction was obtained.
			if (trans != null)
				trans.rollback();
		} finally {

			TransactionManager.getInstance().releaseTransaction(trans);

		}

	}

 // end of removeLedgerAccProduct

	public void deleteLedgerAccntsPerProductStock(long prodID, long stockID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			pdLedgerAccntsPerProduct.deleteLedgerAccntsPerProductStock(trans,
					prodID, stockID);
			// Committed only when the delete returns normally; on an exception the code below
			// attempts a rollback.
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			if (trans != null)
				trans.rollback();
		} finally {

			TransactionManager.getInstance().releaseTransaction(trans);

		}

	}

 // end of deleteLedgerAccntsPerProductStock

	public ArrayList getAllLedgerAccPerProd(long prodID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdLedgerAccntsPerProduct.getAllLedgerAccPerProd(trans, prodID);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

 // end of getAllLedgerAccPerProd

	public ArrayList getAllLedgerAccPerProdStock(long prodID, long stockID,
			long ledgerAccTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdLedgerAccntsPerProduct.getAllLedgerAccPerProdStock(trans,
					prodID, stockID, ledgerAccTypeID);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

 // end of getAllLedgerAccPerProdStock

	public boolean existLedgerAccPerProdStock(long prodID, long stockID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdLedgerAccntsPerProduct.existLedgerAccPerProdStock(trans,
					prodID, stockID);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// False is also what callers get when the check fails and the handler does not throw, so
		// false does not always mean that no rows exist.
		return false;
	}

 // end of existLedgerAccPerProdStock

	public ArrayList getReasonGroupsForCombo()
			throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReasonCode.getReasonGroupsForCombo(trans);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * There is no catch block here, so any runtime exception from pdStop reaches the caller; the
	 * finally block still releases the transaction.
	 */
	public ArrayList getStopsForVisits(SelectionCriteria sc,
			StandardDelivery sd, Customer cust, long stop_id) throws ServerArchipelException {
		ArrayList data = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdStop.getStopsForVisits(trans, sc, sd, cust, stop_id);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return data;
	}

	
	public Stop getStopAndInfo(long stop_id) throws ServerArchipelException {
		Transaction trans = null;
		// Preset to a Stop holding only the ID, so callers get a non-null object even when no row
		// matches.
		Stop stop = new Stop(stop_id);
		ArrayList data = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Reuses the visit query with all filters null and only stop_id set; the first row
			// wins if several are returned.
			data = pdStop.getStopsForVisits(trans, null, null, null, stop_id);
			if (data != null && !data.isEmpty())
				stop = (Stop) data.get(0);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return stop;
	}

	
	public boolean existLedgerAccPerProd(long ledAccTypeID,
			long stockID) throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdLedgerAccntsPerProduct.existLedgerAccPerProd(trans,
					ledAccTypeID, stockID);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return false;
	}

 // end of existLedgerAccPerProd

	/**
	 * END - Ledger Accounts per Product per Stock.
	 */
	
	/**
	 *  Gets the pending deliveries together with stop and route information.
	 *  Returns an ArrayList holding the pending deliveries and the stop/route info.
	 */
	public ArrayList getPendingDeliveries(SelectionCriteria sc, long distributionPoint_id, long customer_id,
												long deliveryPoint_ID, long dateL, long customerNextVisitL) throws ServerArchipelException {
		ArrayList data = null;
		Transaction trans = null;
		
		// Both slots are preset to empty strings so the list always has two entries, even when no
		// stop or route is found.
		ArrayList stopRouteInfo = new ArrayList(2);
		stopRouteInfo.add("");
		stopRouteInfo.add("");
		// first entry holds the stop number; second entry holds the route
		
		ArrayList result = new ArrayList(2);
		
		try {
			Date deliveryDate = ABSUtil.fromLongToDate(dateL);
			Date customerNextVisitDate = ABSUtil.fromLongToDate(customerNextVisitL);
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdProductListPerCustomer.getPendingDeliveries(trans, sc, distributionPoint_id, customer_id, deliveryDate,
					customerNextVisitDate);

			// getStopsForPendingDeliveries
			ArrayList stopInfo = getStopsForPendingDeliveries(ABSUtil.fromDateToLong(deliveryDate),
					customer_id, deliveryPoint_ID);
			
			// An empty or null stop result leaves slot 0 as "". One stop stores its number as a
			// String, and more than one stores "<multiple>".
			if (stopInfo != null && stopInfo.size() > 0) {
				if (stopInfo.size() == 1) {
					Stop s = (Stop) stopInfo.get(0);
					stopRouteInfo.set(0, String.valueOf(s.getStopNumber()));
				} else {
					stopRouteInfo.set(0, "<multiple>");
				}
			}
			
			// getRoutesForPendingDeliveries
			ArrayList routeInfo = getRoutesForPendingDeliveries(dateL, customer_id, deliveryPoint_ID);
			
			// Slot 1 holds a Route object when exactly one route matches, but a String otherwise
			// ("" or "<multiple>"). Readers must check the type before casting.
			if (routeInfo != null && routeInfo.size() > 0) {
				if (routeInfo.size() == 1) {
					Route r = (Route) routeInfo.get(0);
					stopRouteInfo.set(1, r);
				} else {
					stopRouteInfo.set(1, "<multiple>");
				}
			}			
			
			// Callers read the result by position: index 0 is the pending deliveries and index 1
			// is the stop/route list.
			result.add(data);
			result.add(stopRouteInfo);
			
		} finally {
			 // There is no catch, so exceptions propagate. The transaction is released only if it
			 // was obtained.
			 if (trans != null) {
				 TransactionManager.getInstance().releaseTransaction(trans);
			 }
		}
		return result;	
	}

	/**
	 * Gets the default laundry bank institution.
	 * @return BankInstitution the BankInstitution data, null otherwise
	 */
	public BankInstitution getDefaultLaundryBankInstitution() throws ServerArchipelException {
		BankInstitution data = null;
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdBankInstitution.getDefaultLaundryBankInstitution(trans);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	}

 // end of getDefaultLaundryBankInstitution.

	public ArrayList getAllInvoiceJobsForCombo(SelectionCriteria sc ) throws ServerArchipelException {
		ArrayList data = null;
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdInvoiceJob.getCollectionForCombo(trans, sc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	}

	public ArrayList getChildInvoicesForPrintInvoiceJob(long consInvoiceID) throws ServerArchipelException {
		ArrayList data = null;
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());


			data = pdGenericInvoiceHeaderForExport.getChildInvoicesForPrintInvoiceJob(trans, consInvoiceID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	}

 // getChildInvoicesForPrintInvoiceJob


	public ArrayList getInvoicesForPrintInvoiceJob(String minInvoiceJobCode,
			String maxInvoiceJobCode, String minBUCode, String maxBUCode, long minDateL, long maxDateL)
			throws ServerArchipelException {
		Transaction trans = null;
		Date minDate = ABSUtil.fromLongToDate(minDateL);
		Date maxDate = ABSUtil.fromLongToDate(maxDateL);

		ArrayList data = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());

			data = pdGenericInvoiceHeaderForExport.getInvoicesForPrintInvoiceJob(trans,
					minInvoiceJobCode, maxInvoiceJobCode, minBUCode, maxBUCode,
					this.getSession().getSysUserProfile().getID(), minDate, maxDate);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	}

	/**
	 * Gets the last Cut off date for all the customers from selection.
	 * 
	 * @param invoiceBU
	 * @param cluster
	 * @param invoiceFrequency
	 * @param minCustomerNo
	 * @param maxCustomerNo
	 * @param allCustomers
	 * @param cutOffDate
	 * @param fromDate
	 * @param toDate
	 * @param invoiceDate
	 * @param excludeCustomersInCluster
	 * @param fromDateInAdvance
	 * @param toDateInAdvance
	 * @return the last Cut off date for all the customers from selection
	 */
	public long getLastCustomerCutOffDate(BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo, 
			boolean allCustomers, long cutOffDate, long fromDate, long toDate, long invoiceDate,
			boolean excludeCustomersInCluster, long fromDateInAdvance, long toDateInAdvance, boolean onlySales,
			boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients,
			boolean onlyGenerateCorectionInv, boolean generateCreditInvoice
			) throws ServerArchipelException {
		
		Transaction trans = null;		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// Only a pwbSelection of exactly 1 limits the query to PWB customers; any other value
			// leaves it false.
			boolean onlyPWBCustomers = (pwbSelection == 1) ? true : false;
			
			// Left empty when there is no cut-off date and the run is not correction-only. The
			// query is then called with an empty period list.
			ArrayList allowedCustomerRentPeriods = new ArrayList();
			Date lastCutOffDate = null;
			
			Date customerCutoffDate = ABSUtil.fromLongToDate(cutOffDate); 

			// Rent periods are chosen as follows: with an in-advance start date, or for
			// correction-only runs, periods 1 and 2 are allowed; otherwise only period 0 is
			// allowed.
			if ((customerCutoffDate != null) || onlyGenerateCorectionInv) {

				
				Date invoiceRentInAdvance = ABSUtil.fromLongToDate(fromDateInAdvance);
				if (invoiceRentInAdvance != null || onlyGenerateCorectionInv) {
					allowedCustomerRentPeriods.add(Integer.valueOf(1));
					allowedCustomerRentPeriods.add(Integer.valueOf(2));
				} 
				else {
					allowedCustomerRentPeriods.add(Integer.valueOf(0));	
				}

			}
			
			// When allCustomers is set, both customer bounds are passed as -1L instead of the
			// given numbers. Several flags are fixed at false here.
			lastCutOffDate = pdCustomer.getLastCustomerCutOffDate(trans, cluster, invoiceFrequency, 
				(allCustomers ? -1L : minCustomerNo), (allCustomers ? -1L : maxCustomerNo),
				false, excludeCustomersInCluster, allowedCustomerRentPeriods, invoiceBU, onlyGenerateCorectionInv, 
				false, onlyPWBCustomers);
			
			return ABSUtil.fromDateToLong(lastCutOffDate);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		// -1 is returned only if the handler does not rethrow.
		return -1;
	}

 // getLastCustomerCutOffDate

	/**
	 * RouteAssistant Web Services Implementation.
	 * Exports Plant configuration XML.
	 */
	public String exportConfigXML(CallbackObject pl, Plant plant, Employee driver, RouteControl rc)
					throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// Fresh RouteAssistantWebServices per call, bound to the given plant.
			RouteAssistantWebServices routeAssistantWebServices = new RouteAssistantWebServices(getSession(), plant);
			
			// The PDA version is set only when a callback is supplied; otherwise the exporter
			// keeps its own default.
			if (pl != null) {
				routeAssistantWebServices.setVersionPDA("13.00");
			}

			
			return routeAssistantWebServices.exportConfigZipXML(plant, driver, rc, trans).toString();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	
	/**
	 * RouteAssistant Web Services Implementation.
	 * <br> Exports adjustment reasons.
	 */
	public String exportAdjReasonsXML(CallbackObject pl, Language plantLanguage, Plant plant)
					throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			RouteAssistantWebServices routeAssistantWebServices = new RouteAssistantWebServices(getSession(), plant);
			// The version is fixed for this export regardless of the device.
			routeAssistantWebServices.setVersionPDA("12.00");	
			
			return routeAssistantWebServices.
					exportAdjReasonsZipXML(trans, plantLanguage).toString();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

 // exportAdjReasonsXML
	
	/**
	 * RouteAssistant Web Services Implementation.
	 * <br> Exports route information without a log file.
	 */
	public ArrayList exportRouteControlXML(CallbackObject pl, RouteControl rc, boolean isZipFilestoBeSent, Plant plant, Language plantLanguage)
					throws ServerArchipelException {
		// Delegates with a null log file.
		return exportRouteControlXML(pl, rc, isZipFilestoBeSent, plant, plantLanguage, null);
	}

 // exportRouteControlXML
	
	/**
	 * RouteAssistant Web Services Implementation.
	 * <br> Exports route information
	 */
	public ArrayList exportRouteControlXML(CallbackObject pl, RouteControl rc, boolean isZipFilestoBeSent, Plant plant, Language plantLanguage, RALogFile logFile)
					throws ServerArchipelException {
		// Three export paths are chosen by the driver's device: no device uses the zip export
		// pinned to version 12.00; a RouteAssistant version string that sorts below "12.00" uses
		// the plain XML export, which takes no log file; all others use the zip export without
		// overriding the version.
		Transaction trans = null;
		ArrayList fileXML = new ArrayList();
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			RouteAssistantWebServices routeAssistantWebServices = new RouteAssistantWebServices(getSession(), plant);
			
			// rc and its driver must be non-null. A null here ends up in the catch block, which
			// returns null.
			if (rc.getDriver().getMobileDevice() == null){
			routeAssistantWebServices.setVersionPDA("12.00");
				fileXML = routeAssistantWebServices.
						exportRouteControlZipXML(pl, rc, isZipFilestoBeSent, plant, trans, plantLanguage, logFile);
			} else if (rc.getDriver().getMobileDevice().getRouteAssistantVersion().compareTo("12.00") < 0) {
				fileXML = routeAssistantWebServices.
						exportRouteControlXML(pl, rc, isZipFilestoBeSent, plant, trans, plantLanguage);
			} else {
				fileXML = routeAssistantWebServices.
						exportRouteControlZipXML(pl, rc, isZipFilestoBeSent, plant, trans, plantLanguage, logFile);
			}
		} catch (Exception ex) {
			// Cleared before the handler runs, so any failure yields null rather than a partial
			// list.
			fileXML = null;
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			// any exception from the handler is swallowed; the result is returned
			return fileXML;
		}
	}

 // exportRouteControlXML
	
	

	/**
	 * Gets the invoice job schedules, based on selection criteria.
	 * 
	 * @param sc
	 * @param processingDate
	 * @param onlyScheduledJobs
	 * @return the invoice job schedules
	 */	
	public ArrayList getInvoiceJobSchedules(SelectionCriteria sc, long processingDate, boolean onlyScheduledJobs) throws ServerArchipelException {
		Transaction trans = null;		
		ArrayList data = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A processingDate that converts to null is passed through as a null Date.
			data = pdInvoiceJobSchedule.getInvoiceJobSchedules(trans, sc, ABSUtil.fromLongToDate(processingDate), onlyScheduledJobs);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	}

    public boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.existsARTransactionsForCustomer(trans, customerID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * No catch here: exceptions propagate to the caller after the transaction is released.
     */
    public ArrayList getStopsForPendingDeliveries(long deliveryDate, long customer_ID, long deliveryPoint_ID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allStops = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            allStops = pdStop.getStopsForPendingDeliveries(trans, ABSUtil.fromLongToDate(deliveryDate), customer_ID, deliveryPoint_ID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return allStops;
    }

    public void updatePrintDate(ArrayList invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allStops = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdInvoiceHeader.updatePrintDate(trans, invoiceHeaders, updateExternalRUN);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Failures are only logged and reported as 0 credited children, so callers cannot tell an
     * error from none.
     */
    public long getNoOfCreditedChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.getNoOfCreditedChildrenForConsolidatedInvoices(trans, parentInvoiceID);
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return 0L;
        }finally{
            if(trans != null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Returns true when no unfinalized invoice exists; an empty or null result, and any error
     * passed to the handler, also leave it true.
     */
    public boolean checkNotFinalizedInvoices(long customerID, long fromBUID, long invoiceFrequencyID) throws ServerArchipelException {
        Transaction trans = null;
        boolean ret = true;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ArrayList lst = pdInvoiceHeader.getNotFinalizedInvoices(trans, customerID, fromBUID, invoiceFrequencyID);
            if (lst != null && lst.size() > 0) {
                ret = false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return ret;
    }

    public boolean getNotFinalizedInvoicesPerActivity(long customerID, long fromBUID, long activityID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.getNotFinalizedInvoicesPerActivity(trans, customerID, fromBUID, activityID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsInvoiceWithEndDateBiggerThanCutOffDate(long cutOffDate, long customerID, long invoiceFreqID, long buID) throws ServerArchipelException {
        Transaction trans = null;
        boolean ret = true;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.existsInvoiceWithEndDateBiggerThanCutOffDate(trans, ABSUtil.fromLongToDate(cutOffDate), customerID, invoiceFreqID, buID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(long cutOffDate, long customerID, long activityID, long buID) throws ServerArchipelException {
        Transaction trans = null;
        boolean ret = true;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.existsInvoicePerActivWithEndDateBiggerThanCutOffDate(trans, ABSUtil.fromLongToDate(cutOffDate), customerID, activityID, buID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateRouteControlSortingStatus(ArrayList routes, int option) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdRouteControl.updateRouteControlSortingStatus(trans, routes, option);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * The object is returned even if loading failed and the handler returned, leaving only the ID
     * set.
     */
    public PersistentObject getInvoiceCorrectionType(long id)throws ServerArchipelException {
        Transaction trans = null;
        InvoiceCorrectionType ilt = new InvoiceCorrectionType(id);
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdInvoiceCorrectionType.loadInfo(trans, ilt);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return ilt;
    }

    /**
     * The swap is committed here, unlike the read methods which only release their transaction.
     */
    public void swapSequence(ArrayList invCorrectionTypes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdInvoiceCorrectionType.swapSequence(trans, invCorrectionTypes);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * -999 marks a due date that could not be read; only ServerArchipelException is caught here,
     * other exceptions propagate after the transaction is released.
     */
    public long getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException {
        long dueDate = -999;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            dueDate = ABSUtil.fromDateToLong(billingService.getARAgingDueDate(trans, invoiceHeaderID));
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            dueDate = -999;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return dueDate;
    }

    /**
     * Errors are only logged; the caller then gets the empty list created up front, not null.
     */
    public ArrayList calculateCancellationFee(long dateCancellation, long custID, long minDepartmentCode, long maxDepartmentCode, long minDistPoinCode, long maxDistPoinCode,
                                              String minProdCode, String maxProdCode, String minSizeCode, String maxSizeCode, String minFMCode, String maxFMCode) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = new CalculateCancellationFee(getSession()).calculateCancellationFee(trans, dateCancellation, custID, minDepartmentCode, maxDepartmentCode, minDistPoinCode, maxDistPoinCode,
                                                                                          minProdCode, maxProdCode, minSizeCode, maxSizeCode, minFMCode, maxFMCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return result;
    }

    /**
     * Module check needs no transaction; any error reports the module as absent.
     */
    public boolean hasBlueMartiniModule() throws ServerArchipelException{
        boolean hasBlueMartiniModule = false;
        try{
            hasBlueMartiniModule = AppServer.getInstance().hasModule("BLUEMARTINI");
        } catch (Exception e) {
            hasBlueMartiniModule = false;
            ExceptionHandlerServer.handle(e);
        }
        return hasBlueMartiniModule;
    }

    public ArrayList getPaymentForUnapply(long arTransactionID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getPaymentForUnapply(trans, arTransactionID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * Changes are committed only if the unapply call succeeds; on failure the transaction is
     * rolled back before the handler runs. If getting the transaction itself fails, trans is still
     * null when rollback is reached.
     */
    public void unapplySelectedPayment(long artransactionID, long paymentID, HashMap debitTransWithNeutralizingWriteOffs, long cashApplicationID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdARTransaction.unapplySelectedPayment(trans, artransactionID, paymentID, debitTransWithNeutralizingWriteOffs, cashApplicationID);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceLine.getFirstCostCenterInvLineForInvHeader(trans, invoiceHeader);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * Commit after the update, rollback on any failure so no partial cost center change remains.
     */
    public void updateCostCenterInvLines(long invoiceHeaderID, long costCenterID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdInvoiceLine.updateCostCenterInvLines(trans, invoiceHeaderID, costCenterID);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public ArrayList paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies) throws ServerArchipelException{
       // Passing 0 copies means the customer's own invoice copy count is used when copies are
       // requested.
       return paramReportsPrintDirectInvoice(invoices, passNumbers, useInvoiceCopies, 0);
    }

    
    /**
     * Builds one ReportParam per printable invoice plus one extra per additional copy. Only
     * customers with a non-zero linen ordering method and non-zero invoice copies produce any
     * parameters; others are skipped silently.
     */
    public ArrayList paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies, int noOfCopies) throws ServerArchipelException{
        ArrayList parameters = new ArrayList();
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator it = invoices.iterator();
            InvoiceHeader invoiceHeader = null;
            HashMap custListAR = new HashMap();
            ReportParam rp = null;
            String companyName = AppServer.getInstance().getCompanyShortName();
            while(it.hasNext()){
                invoiceHeader = null;
                // With passNumbers the list holds Long invoice numbers, otherwise InvoiceHeader
                // objects; a null number is skipped. In both cases the header is reloaded by
                // number below, so only the number of a passed header is used.
                if(!passNumbers){
                    invoiceHeader = (InvoiceHeader)it.next();
                }else{
                    Long invNr = (Long)it.next();
                    if(invNr != null){
                        invoiceHeader = new InvoiceHeader();
                        invoiceHeader.setInvoiceNumber(invNr.longValue());
                    }
                }
                if(invoiceHeader != null){
                    int invoiceCopies = 0;
                    rp = new ReportParam(invoiceHeader.getInvoiceNumber(), 0);
                    // Reloading replaces the caller's object; the customer read from it is then
                    // replaced again by the print-specific customer info, so only the second
                    // lookup's customer decides copies and amounts.
                    invoiceHeader = pdInvoiceHeader.getInvoiceHeaderByNumber(trans, invoiceHeader.getInvoiceNumber());
                    Customer cust = invoiceHeader.getCustomer();
                    cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(trans, invoiceHeader);
                    if(cust.getLinenOrderingMethod()!= 0 && cust.getInvoiceCopies() != 0){
                      // Copy count: without useInvoiceCopies it is 0, so exactly one parameter is
                      // added. Otherwise an explicit noOfCopies above 0 wins over the customer's
                      // setting. Example: noOfCopies 0 and customer copies 3 gives 3 parameters,
                      // with copy numbers 1 and 2 on the two copies.
                      invoiceCopies = useInvoiceCopies ? (noOfCopies > 0 ? noOfCopies : cust.getInvoiceCopies()) : 0;
                        // Aging amounts are only filled for these four company codes, compared
                        // case-insensitively with the company short name; other companies get
                        // parameters without them.
                        if(CustomerCode.HUE.getCode().equalsIgnoreCase(companyName) || CustomerCode.SWE.getCode().equalsIgnoreCase(companyName) ||
                                CustomerCode.WMU.getCode().equalsIgnoreCase(companyName) || CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)){
                            // financial amounts are fetched once per customer and cached
                            Long key = cust.getID();
                            // The cache is keyed by customer ID and lives for one call only, so
                            // several invoices of the same customer share one fetch.
                            ArrayList amnts;
                            if(!custListAR.containsKey(key)){
                                amnts = billingService.getFinancialAmounts(trans, cust.getID());
                                custListAR.put(key, amnts);
                            }else{
                                amnts = (ArrayList)custListAR.get(key);
                            }
                            // Index order from getFinancialAmounts is current, 30, 60, 90 days;
                            // the current amount goes to number7 and 30/60/90 to number3/5/6, so
                            // changing either side must keep this mapping.
                            double amt00 = ((Double)amnts.get(0)).doubleValue();
                            double amt30 = ((Double)amnts.get(1)).doubleValue();
                            double amt60 = ((Double)amnts.get(2)).doubleValue();
                            double amt90 = ((Double)amnts.get(3)).doubleValue();
                            rp.setNumber3Value(amt30);
                            rp.setNumber5Value(amt60);
                            rp.setNumber6Value(amt90);
                            rp.setNumber7Value(amt00);
                        }
                      parameters.add(rp);
                      // The original parameter counts as copy 0; copies start at 1 and stop before
                      // invoiceCopies so the total equals invoiceCopies.
                      if(invoiceCopies > 1){
                          for(int k=1; k < invoiceCopies; k++){
                              ReportParam rpCopy = ((ReportParam)rp.makeCopy());
                              rpCopy.setCopyNumber(k);
                              parameters.add(rpCopy);
                          }
                      }
                  }
                }
            }
        } catch (Exception ex) {
            // Any failure is handed to the exception handler; if it returns, parameters collected
            // so far are returned, so the list may be partial.
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return parameters;
    }

    public ArrayList getFinancialAmountsForInvoice(long invoiceNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Customer cust = pdInvoiceHeader.getCustInfoForFinancialDetails(trans, invoiceNumber);
            return billingService.getFinancialAmounts(trans, cust);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * Runs without a transaction from this class; only IOException is caught here.
     */
    public void createCreditCorrectionInvoicesHTS(Customer customer, String calledFromDialog) throws ServerArchipelException{
        try{
            new InvoiceGenerator(getSession()).createCreditCorrectionInvoicesHTS(customer, calledFromDialog);
        }catch(IOException ex){
            ExceptionHandlerServer.handle(ex);
        }
    }

    public boolean checkInvoicesForPayByCustomer(long customerID) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.checkInvoicesForPayByCustomer(trans, customerID);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            if(trans != null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return false;
    }

    public ArrayList getWorkOrdersAndPackNotesForCancelStop(long stop_id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWorkOrder.getWorkOrdersAndPackNotesForCancelStop(trans, stop_id);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getARTransactionTypesForWriteOff(boolean credit) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransactionType.getARTransactionTypesForWriteOff(trans, credit);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * Same as the stop lookup: dates arrive as long values and are converted before the query;
     * errors propagate.
     */
    public ArrayList getRoutesForPendingDeliveries(long deliveryDate, long customer_ID, long deliveryPoint_ID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allRoutes = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            allRoutes = pdRoute.getRoutesForPendingDeliveries(trans, ABSUtil.fromLongToDate(deliveryDate), customer_ID, deliveryPoint_ID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return allRoutes;
    }

    public ArrayList getInfoForComboBox(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPlantInvoiceFrequency.getInfoForComboBox(trans, sc);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * -1 is returned when the lookup fails; errors are only logged.
     */
    public long getBillToCustomerID(long delToCustomerID) throws ServerArchipelException{
        Transaction trans = null;
        try{
             trans = TransactionManager.getInstance().getTransaction(getSession());
             return pdCustomer.getBillToCustomerID(trans,  delToCustomerID);
        }catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }finally{
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return -1;
    }

    public ArrayList getARTransSimpleCollection(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getARTransSimpleCollection(trans, sc);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * The lookup is limited to the session's current business unit; errors propagate.
     */
    public Customer getCustomerFromInvoiceNumber(long invoiceNr) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.getCustomerFromInvoiceNumber(trans, invoiceNr, getSession().getCurrentBusinessUnit().getID());
        }finally{
           if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

    }

    /**
     * A combination is valid when no matching AR transactions exist; on a handled error it
     * defaults to valid.
     */
    public boolean isValidCombination(SelectionCriteria sc) throws ServerArchipelException{
        Transaction trans = null;
        boolean result = true;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = !pdARTransaction.existsARTransactions(trans, sc);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            if(trans != null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return result;
    }

    /**
     * Only ServerArchipelException is caught; data stays null in that case.
     */
    public ArrayList getSimpleCollection(SelectionCriteria sc, long customer_id, boolean allBu) throws ServerArchipelException {
       Transaction trans = null;
       ArrayList data = null;
       try {
           trans = TransactionManager.getInstance().getTransaction(getSession());
           data = pdInvoiceHeader.getSimpleCollection(trans, sc, customer_id, allBu);
       } catch (ServerArchipelException e) {
           data = null;
           ExceptionHandlerServer.handle(e);
       } finally {
           if (trans != null) {
               TransactionManager.getInstance().releaseTransaction(trans);
           }
       }
       return data;
    }

	public RemitBatch addAndGetRemitBatch(long status_id) throws ServerArchipelException {
		Transaction trans=null;
		RemitBatch rb = new RemitBatch();
		rb.setBusinessUnit(getSession().getCurrentBusinessUnit());
		rb.setStatus(new Status(status_id));
		// The batch date is the current moment, reduced to a java.sql.Date; the total starts at
		// zero and grows as remittances are added.
		rb.setBatchDate(new Date(Calendar.getInstance().getTime().getTime()));
		rb.setTotalAmount(0d);
		long id=0L;
		try {
			// we add the rb
			id = pdRemitBatch.create(rb);
			rb.setID(id);
			//get back so we have the defaults
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdRemitBatch.loadInfo(trans, rb);
			// The status object only held an id until this call fills in its details.
			pdStatus.loadInfo(trans, rb.getStatus());

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
			// On any failure the caller gets null rather than a half-built batch; note the batch
			// row may already have been created by then.
			return null;
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
		return rb;
	}

	public RemitBatch getRemitBatchWithRoute(long remitBatchID) throws ServerArchipelException {
		Transaction trans=null;
		RemitBatch rb = new RemitBatch(remitBatchID);

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdRemitBatch.load(trans, rb);
			pdRemitBatch.getMinRouteForRemitBatch(trans, rb);

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
			return null;
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
		return rb;
	}

	/**
	 * Checks if total combination is possible
	 * @param sc 
	 * @param ar
	 * @return boolean 
	 */
	public boolean isValidCombination(SelectionCriteria sc, ARTransaction ar) throws ServerArchipelException {
		Transaction trans=null;
		boolean result = true;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The combination is valid only when no matching AR transactions exist yet.
			result = !(pdARTransaction.existsARTransactions(trans, sc, ar));
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
			// If the lookup fails, result is still true, so an error reports the combination as
			// valid.
			return result;
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	public ArrayList generateDirectClientInvoicesForBatches(CallbackObject pl, BusinessUnit invoiceBU, ArrayList batches, long linvoiceDate, String calledFromDialog) throws ServerArchipelException {
		// The invoice date arrives as a long so it can cross the service boundary, and is turned
		// back into a date here.
		java.sql.Date invoiceDate = ABSUtil.fromLongToDate(linvoiceDate);
		// A new generator is made per call and bound to the current session.
		return new InvoiceGenerator(getSession()).generateDirectClientInvoicesForBatches(pl, invoiceBU, batches, invoiceDate, calledFromDialog);
	}

	
	public ArrayList getInvoicesToPrintForBatches(ArrayList batches) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoicesToPrintForBatches(trans, batches);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	
	public HashMap getWriteOffTransForUnappyPayment(long artrans_ID, boolean isPayment, long debitARTransactionID)throws ServerArchipelException {
		Transaction trans=null;
		HashMap debitTransWithWriteOffs =null;
		ArrayList arWriteOffs = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession()); 
			// The result of this call is not kept; the returned map is built only from the lookups
			// below.
			pdARTransaction.getMinInfo(trans, artrans_ID);
			//the artrans_ID changes depending on our start position
			if(isPayment){
				debitTransWithWriteOffs = new HashMap();
				arWriteOffs = null;
				//if we are at a payment we loop over all debits and look for writeoffs
				ArrayList appliedDebits = pdARTransaction.getAppliedDebits(trans, artrans_ID, 0);
				if (appliedDebits != null) {
					Iterator it = appliedDebits.iterator();
					ARTransaction at;
					while (it.hasNext()) {
						at = (ARTransaction)it.next();
						arWriteOffs = pdARTransaction.getWriteOffTransaction(trans, at.getID(), false);
						// Debits without write-offs are left out of the map, so the map may be
						// empty but is never null on this path.
						if(arWriteOffs!=null && arWriteOffs.size() > 0){
							debitTransWithWriteOffs.put(at.getID(), arWriteOffs);
						}
					}
				}
			}
			else{
				//if we are at a specific debit we simply look at that one
				ArrayList atCredit = pdARTransaction.getWriteOffTransaction(trans, debitARTransactionID, false);
				// Unlike the payment path, an empty write-off list is still stored here, and the
				// map stays null when the lookup returns null.
				if (atCredit != null){
					// debitTransWithWriteOffs is always null at this point, so the map is created
					// whenever there is something to store.
					if(debitTransWithWriteOffs ==null) debitTransWithWriteOffs = new HashMap();
					debitTransWithWriteOffs.put(debitARTransactionID, atCredit); 
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return null;
		} finally {
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
		return debitTransWithWriteOffs;
	}

	/** getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc)
	 * return ArrayList of ARTransaction 
	 */
	public ArrayList getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Exceptions from the query reach the caller after the transaction is released.
			return pdARTransaction.getARTransactionsForOpenChargesInApplyCash(trans,sc);
		} finally{	
			TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	//CSV exports//////////////////	
	public void prepareCSVExport(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals, int  appendixCsvType) throws ServerArchipelException {
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = new ExportInvoiceAppendixToCSV(getSession());
		exportInvoiceAppendixToCSV.prepareExport(invoiceHeader, csvExportSessionNo,decimals,appendixCsvType);
	}

	public void exportToCSV(long csvExportSessionNo) throws ServerArchipelException {
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = new ExportInvoiceAppendixToCSV(getSession());

		// Values from an earlier export are reset first so this export starts from a clean state.
		exportInvoiceAppendixToCSV.resetValuesForExportToCostsPerWearerCSV();
		exportInvoiceAppendixToCSV.exportToCSV(csvExportSessionNo);
	}

	public long getCsvExportSessionNo() throws ServerArchipelException{
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCSVExport.getCsvExportSessionNo(trans);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			// -1 tells the caller that no session number could be fetched.
			return -1L;
		} finally {
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	public void exportInvoicesClieop03(CallbackObject co, ArrayList selectedBUs, java.util.Date fromInvoiceDate, 
			java.util.Date toInvoiceDate, long fromInvoiceNumber, long toInvoiceNumber,	java.util.Date  processDate, boolean reSend) 
	throws ServerArchipelException {
		Transaction trans=null;
		ProxyCallbackProgressListenerWithLogger proxy=null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportAutomaticCollectionFileClieop03Form", "ExportAutomaticCollectionFileClieop03", getSession(), true);
			
			ExportAutomaticCollectionFileClieop03 exporter = new ExportAutomaticCollectionFileClieop03(getSession(), trans, proxy);
			
			exporter.startExport(selectedBUs, fromInvoiceDate, toInvoiceDate, fromInvoiceNumber, toInvoiceNumber, processDate, reSend);


			// The export runs in one transaction that is committed only after startExport returns,
			// so a failure part way leaves nothing of the run stored.
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			if (trans != null)
				trans.rollback();
			if (proxy!=null)
				proxy.endProcess(getSession());
			return;
		} finally {
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	/**
	 * Unlike most methods here, this one declares Exception, though errors in the query are
	 * handled and turned into a null result.
	 */
	public DTOExportData getRecordsForExportWeekStatistics(CallbackObject co, ArrayList allBuIDs, long minBillTo,
			long maxBillTo, int rWeek,int year) throws Exception  {
		Transaction trans=null;
		ProxyCallbackProgressListenerWithLogger proxy=null;
		DTOExportData data=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportWeekStatistics", "ExportWeekStatistics", getSession(), true);
			data = pdWeekStatistics.getRecordsForExportWeekStatistics(trans, allBuIDs, minBillTo, maxBillTo, rWeek, year);	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			if (proxy!=null)
				proxy.endProcess(getSession());
			// On failure data is still null, so the caller receives null.
			return data;
		} finally {
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
		return data;
	}

	public ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(long invoiceLineID) throws ServerArchipelException{
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLine.getCostCenterInvoiceLines(trans, invoiceLineID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
			return null;
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	public long getCostCenterIdFromCostCenterInvoiceLines(long invoiceHeaderID) throws ServerArchipelException{
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLine.getCostCenterIdFromCostCenterInvoiceLines(trans, invoiceHeaderID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e); 
			// -1 marks that no cost center id could be read.
			return -1L; 
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans); 
		} 
	}

	public void  removeFinanceChargesForCustomer() throws ServerArchipelException {
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// No commit follows, so whether the removal is kept depends on what releaseTransaction
			// does with the open transaction.
			pdFinanceCharge.removeFinanceChargesForCustomer(trans);	

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e); 
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans); 
		} 
	}

	public long existOutstandingFinanceChargesForCustomer() throws ServerArchipelException {
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The outstanding finance charge date is returned as a long so it can cross the
			// service boundary; -999 below means the check failed.
			return ABSUtil.fromDateToLong(pdFinanceCharge.existOutstandingFinanceChargesForCustomer(trans));	

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			TransactionManager.getInstance().releaseTransaction (trans); 
		}
		// Reached only when an exception was handled above.
		return -999L;

	}

	public ArrayList getDetailsAllRouteControls(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans =null;

		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			return pdRouteControl.dynamicGetCollection(trans, sc);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);		
			return null;
		} finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public RouteAssistantTransaction loadRATforPermanentStopChange( long rat_ID) throws ServerArchipelException {
		Transaction trans =null;

		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			return pdRouteAssistantTransaction.loadRATforPermanentStopChange(trans, rat_ID);

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);		
			return null;
		} finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getRouteStops(long route_ID,long dateActive) throws ServerArchipelException {
		Transaction trans =null;

		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			// dateActive is a long and is turned into a date for the query.
			return pdRouteAssistantTransaction.getRouteStops(trans, route_ID, ABSUtil.fromLongToDate(dateActive));


		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);		
			return null;
		} finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	public void createNewPermanentRouteStop(RouteAssistantTransaction rat) throws ServerArchipelException {
		Transaction trans=null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdRouteStop.createNewPermanentRouteStop(trans,rat);
			// The new permanent stop is stored only when commit succeeds; errors are handled and
			// the caller gets no exception from this method.
			trans.commit();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	

	public PersistentObject getPaymentTransaction(long id) throws ServerArchipelException {
		Transaction trans =null;
		PaymentTransaction pt = new PaymentTransaction(id); 

		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			pdPaymentTransaction.load(trans,pt);
			return pt; 

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);		
			// On failure the payment transaction is returned holding only its id, never null.
			return pt;
		} finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Errors here are not handled locally; they reach the caller after the transaction is
	 * released.
	 */
	public ArrayList getAllPaymentTransactions(SelectionCriteria sc, boolean isNew, boolean isCorrected, boolean isError, boolean isProcessed) throws ServerArchipelException { 
		Transaction trans =null;

		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPaymentTransaction.getCollection(trans, sc, isNew, isCorrected, isError, isProcessed);
		}finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		} 
	}

	public void updatePaymentTransaction(PersistentObject obj) throws ServerArchipelException {
		Transaction trans=null;
		try {
			PaymentTransaction pt = (PaymentTransaction)obj;
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPaymentTransaction.store(trans,pt);

			// Commit follows store in the same transaction, so the change is saved only if both
			// succeed; exceptions go to the caller.
			trans.commit();
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	public void importReconciliationFile(String remark, long dialog_id) throws ServerArchipelException
	{
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInvoiceHeader.importReconciliationFile(trans,remark,dialog_id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}

	}

	public void importNotReconciliatedPayments(String remark, long dialog_id) throws ServerArchipelException
	{
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInvoiceHeader.importNotReconciliatedPayments(trans,remark,dialog_id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}

	}

	public long exportCustomerData(long dialog_id, boolean notexported,	String minbucode, String maxbucode, long mincustomer,
			long maxcustomer, long mindate, long maxdate) throws ServerArchipelException {
		Transaction trans=null;
		// Starts at -1 so a caller can tell that no process job id came back from the export.
		long abslogprocessjobid = -1;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			abslogprocessjobid = pdInvoiceHeader.exportCustomerData(trans, dialog_id, notexported, minbucode, maxbucode,
					mincustomer, maxcustomer, ABSUtil.fromLongToDate(mindate), ABSUtil.fromLongToDate(maxdate));

		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
			// the job id is returned even when handling the error throws
			return abslogprocessjobid;
		}
	}

	
	public void exportInvoiceData(boolean notexported,	String minbucode, String maxbucode, long mincustomer,
			long maxcustomer, long mindate, long maxdate, long abslogprocessjobid) throws ServerArchipelException {
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdGenericInvoiceHeaderForExport.exportInvoiceData(trans, notexported, minbucode, maxbucode,
					mincustomer, maxcustomer, ABSUtil.fromLongToDate(mindate), ABSUtil.fromLongToDate(maxdate), 
					abslogprocessjobid);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	public void processPaymentTransaction(CallbackObject pl, ArrayList paymentTransactions, String remark) throws ServerArchipelException
	{		
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The payment procedure works inside this transaction; this method does not commit, so
			// committing is left to the procedure.
			new PaymentTransactionProcedures(getSession()).processPaymentTransaction(pl, trans, 
					paymentTransactions, remark, pdInvoiceHeader);
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}

	}

	public void processOpenCredit(CallbackObject pl, ArrayList paymentTransactions, String remark) throws ServerArchipelException
	{		
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Same transaction handling as processPaymentTransaction, only for open credits.
			new PaymentTransactionProcedures(getSession()).processOpenCredit(pl, trans, 
					paymentTransactions, remark, pdInvoiceHeader);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle (e);
		} finally{	
			if (trans!=null) TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	
	public boolean hasCreditedInvoiceLines(long parentInvoiceID, boolean useForPartialCrediting) throws ServerArchipelException
	{
		Transaction trans=null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.hasCreditedInvoiceLines(trans, parentInvoiceID, useForPartialCrediting);
		}catch (Exception ex) {
			// Errors are only logged, and the caller sees false, as if no lines were credited.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return false;
		}finally{
			if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	
	public void addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, ArrayList invoiceComments) throws ServerArchipelException {
		
		// The two-argument form always credits the full invoice, passing isPartlyCredited as
		// false.
		this.addManualCreditInvoiceHeader(originalInvoiceHeader, invoiceComments, false);
	}

	
	public void addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, ArrayList invoiceComments, boolean isPartlyCredited) throws ServerArchipelException { 
		Transaction trans=null;
		try { 
			trans = TransactionManager.getInstance().getTransaction(getSession());
			originalInvoiceHeader.getID();
			ArrayList invLines = originalInvoiceHeader.getInvoiceLines();
			// Nothing is credited for an invoice without lines; the method returns silently, and
			// finally still releases the transaction.
			if(invLines == null || invLines.size()==0)
				return;
			
			billingService.addManualCreditInvoiceHeader(trans, originalInvoiceHeader, false, true, invoiceComments,isPartlyCredited);	
			
			trans.commit();
		} catch (Exception e) {
			// Rollback happens before the handler runs, so any partial credit invoice is undone
			// before the error is reported.
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle (e);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction (trans);
		}
	}

	
    /**
     * returns the ARTransactionType for the given usage and the credit flag
     */
	@Override
	public ARTransactionType getARTransactionTypeForUsage(int usage,boolean credit)
	throws ServerArchipelException {
    	Transaction trans=null;
    	ARTransactionType tt = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		tt = pdARTransactionType.getARTransactionTypeForUsage(trans, usage,credit);
    	}
    	catch(Exception ex) {
    		// Errors are only logged; the caller gets null both when no type matches and when the
    		// lookup fails.
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		tt = null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);    	}    		
		return tt;
    }

    /**
     * stores the closing info (remark) for the given ARTransaction
     */
	@Override
	public void updateARTransInfo(long arTrans_ID, String remark) throws ServerArchipelException {

		Transaction trans=null;
    	
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		pdARTransaction.updateARTransWithClosingInfo(trans,arTrans_ID,remark);
    		trans.commit();
    	}
    	catch(Exception ex) {
    		// The update is rolled back and the error is only logged, so the caller is not told
    		// that the remark was not stored.
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		if(trans!=null)
    			trans.rollback();
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
		
	}

	@Override
	public void updateCreditCardTransactionStatus(long creditcardtrans_id, int status) 
	throws ServerArchipelException {
    	// There is no catch, so a failure propagates without a rollback, and the transaction is
    	// only released.
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		pdCreditCardTransaction.updateCreditCardTransactionStatus(trans, creditcardtrans_id,status);
    		trans.commit();
    	}
    	finally {
    		if ( trans != null ) {
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
    	}
	}

	@Override
	public void resendBatch(CallbackObject pl, ArrayList credicardTransactions,BusinessUnit bu, RemitBatch rb,
			String dialogCode) throws ServerArchipelException {
	    // All processing is done by ProcessCreditCardTransaction under the current session.
	    // Exceptions go to the handler instead of being logged only.
	    try {
	    	ProcessCreditCardTransaction c = new ProcessCreditCardTransaction(getSession());
	        c.resendBatch(pl,credicardTransactions,bu, rb,dialogCode); 
	    }
	    catch(Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
	}

	@Override
	public void refundTransactions(CallbackObject pl, ArrayList transactions, BusinessUnit bu,
			ArrayList<ARTransaction> refundARTrans, boolean fullRefund, double refundAmount, String remark, String dialogCode) throws ServerArchipelException {
	    try {
	    	ProcessCreditCardTransaction r = new ProcessCreditCardTransaction(getSession());
	    	r.refundTransactions(pl, transactions, bu, refundARTrans,fullRefund, refundAmount, remark, dialogCode);
	    }
	    catch(Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
	}

	

	@Override
	public boolean changePasswordForSFTPAccount(long bu_id, String password,String oldPassword, Timestamp currentTimestamp) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The result is committed even when the password was not changed; on any error false
			// is returned, the same as a refused change.
			boolean passwordChanged=pdBusinessUnit.changePasswordForSFTPAccount(trans, bu_id, password, oldPassword,currentTimestamp);
			trans.commit();
			return passwordChanged;
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}

	@Override
	public boolean existNotExportedInvStralfors(long oldDebtorID)throws ServerArchipelException {
		// There is no catch here, so lookup errors propagate to the caller and the transaction is
		// still released.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.existNotExportedInvStralfors(trans, oldDebtorID);
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public boolean existNotExportedInvItella(long oldDebtorID)throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.existNotExportedInvItella(trans, oldDebtorID);
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public boolean isInvoiceLineCredited(long invLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLine.isInvoiceLineCredited(trans,invLineID);
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public boolean checkIfExistsRouteStop(int stopNumber, long dateActive,
			long routeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteStop.checkIfExistsRouteStop(trans,stopNumber, ABSUtil.fromLongToDate(dateActive), routeID);
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// False on error cannot be told apart from a route stop that does not exist.
			return false;
		} 	
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public ArrayList finalizeInvoices(CallbackObject pl, ArrayList selectedManualInvoices, boolean hasWeekStatistics, boolean fromMaintainInvoices) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = null;
		// A null callback is allowed: every progress call below is guarded, so finalization also
		// runs without progress reporting.
		if(pl!=null)
			proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			if(proxyPL!=null)
				proxyPL.startProcess();
			// The progress bar has one unit, which is incremented only after finalization
			// succeeds.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (proxyPL != null)
			    proxyPL.setNoOfUnitsBar(1);

			InvoiceFinalization invoiceFinalization = new InvoiceFinalization(getSession());
			// Only the selected manual invoices are finalized inside this transaction. Both
			// exception flags are true, so errors and warnings are raised to the caller, except
			// IOException, which is logged and turns into a null result.
			ArrayList result = invoiceFinalization.finalizeInvoices(
					 proxyPL
					,trans
					,selectedManualInvoices
					,-1
					,-1
					,-1
					,-1
					,null
					,true //throwEx
					,true //throwWrnEx
					,false //finalizeInvoiceRun
					,true
					,null
					,true //finalizeSelectedInvoice
					,false
					,-1
					,-1
					,false
					,false
					,false
					,false
					,-1
					,null
					,false
					,false
					,hasWeekStatistics
					,fromMaintainInvoices)
			 ;
		
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
			return result;
		} 
		catch(IOException e){
			ExceptionHandlerServer.handleWithLogOnly(e,"Finalize Invoices");
			return null;
		}
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public ArrayList getARTransactionForComboBox(long cct_artransID) throws ServerArchipelException {
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdARTransaction.getARTransactionForComboBox(trans, cct_artransID);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);    	}    		

	}

	@Override
	public int checkInvoiceNumber(long invoiceNumber, long customerID) throws ServerArchipelException {
		Transaction trans=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.checkInvoiceNumber(trans, invoiceNumber, customerID);
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			// On any error 1 is returned, the same value as a real result of 1 from the check, so
			// callers cannot tell a failure from that outcome.
			return 1;
		}
		finally {
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}    		
	}

	@Override
	public RemitBatch checkRemitBatchContainingNewCCT(HashMap noOfCCTPerRB) throws ServerArchipelException {
		Transaction trans=null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// An empty map skips the loop and returns null, the same result as when no batch has
			// grown or an error occurs.
			if (!noOfCCTPerRB.isEmpty()){
				Map.Entry pairs = null;
		        long x = -1;
				Iterator it = noOfCCTPerRB.entrySet().iterator();
		        while (it.hasNext()) {
		        	 pairs = (Map.Entry)it.next();
		        	 x = -1;
		        	  try {
		        		  // Each batch is queried on its own inside this try, so one failing
		        		  // lookup is logged and the remaining batches are still checked.
		        		  x = pdCreditCardTransaction.getNumberOfNewCCTInARemitBatch(trans, ((RemitBatch)pairs.getKey()).getID());
		        	  }
		        	  catch(Exception ex) {
		        		  ExceptionHandlerServer.handleWithLogOnly(ex,"");
		        	  }
		              // Returns the first remit batch whose stored count is below the current
		              // number of new credit card transactions in it, which means new ones were
		              // added since the map was filled. If the count query fails, x stays -1, so
		              // that batch never matches. HashMap order is not defined, so with several
		              // matches the one returned is arbitrary.
		              if  ((Long)pairs.getValue() < x){
		            	  return (RemitBatch)pairs.getKey();
		              }
		        }
			}
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}
		finally {
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);    	
			}
		return null;
	}

	
	@Override
	public BusinessUnit loadBUforCreditCard(long bu_ID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
	    	return pdBusinessUnit.loadBUforCreditCard(trans,bu_ID);
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);    		
		}
	}

	

	@Override
	public void cancelCreditCardTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans, ARTransactionType arTransType, String remarkText, int action, BusinessUnit bu, String dialogCode) throws ServerArchipelException {
		try {
			ProcessCreditCardTransaction cancel = new ProcessCreditCardTransaction(getSession());
			cancel.cancelTransaction(pl, parentCreditCardTrans, arTransType, remarkText, action, bu, dialogCode);
		} 
		catch(Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
	}

	
	@Override
	public SoilCount getSoilCountForInternalCalc(long dipID, 
			long customerID,
			long ldate,
			boolean loadCirculatingInventory
			,BusinessUnit processingBU
			,boolean fromSoilCountEntryPerCons
			,boolean calledFromCleanroomBatch
			,long washingProcessID) 
	throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SettlementAndSoilCountProcessing sscp = new SettlementAndSoilCountProcessing(getSession());
			return sscp.getSoilCountForInternalCalc(trans,
					dipID,
					customerID,
					ldate,
					loadCirculatingInventory,
					processingBU,
					fromSoilCountEntryPerCons,
					calledFromCleanroomBatch, 
					washingProcessID);
		} 
		finally {
			// The transaction is released without a null check, so a failure in getTransaction
			// leads to releaseTransaction(null) here. No exception is caught, so failures reach
			// the caller.
			TransactionManager.getInstance().releaseTransaction(trans);    	
		}
	}

	
	@Override
	public ArrayList getCollectionForDirectInvoiceAppendixes(SelectionCriteria sc)throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceAppendix.getCollectionForDirectInvoiceAppendixes(trans,sc);
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);    		
			}
		}
	}

	@Override
	public void exportAccPac(CallbackObject pl) throws ServerArchipelException {

		long absLogProcessJobPartID = -1;
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;
		ScheduledProcessLogFile logProcessing = null;
		Transaction trans = null;
		String folderName = null;
		Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		try {
			try {
				proxyPL.startProcess();

				proxyPL.setNoOfUnitsBar(1);

				settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
				folderName = AppServer.getStringSettingValue("FINEXPORTDIRECTORY");
				
				
				// A missing workstation or user profile is recorded as -1 in the log job.
				long workstation_id = getSession().getWorkstation()!=null? getSession().getWorkstation().getID():-1;
				long systemUser_ID = getSession().getSysUserProfile()!=null? getSession().getSysUserProfile().getID():-1;
				AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject(
																						"MaintainARInvoices",
																						getSession().getCurrentBusinessUnit().getPlant().getID(), 
																						workstation_id, 
																						systemUser_ID
																						);				
				
				// With no log job, the ID stays -1 and the log file is created without a job.
				if (absLogProcessJob != null) {
					absLogProcessJobID = absLogProcessJob.getID();
				}

				try {
					logProcessing = new ScheduledProcessLogFile( "Export invoices to Accpac", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, folderName);
				} catch (ServerArchipelException e1) {
					ExceptionHandlerServer.handleWithLogOnly(e1,"");
				}
				
				
				// logProcessing stays null when the ScheduledProcessLogFile constructor throws,
				// because that exception is only logged, so this line then throws a
				// NullPointerException; the outer finally still ends the progress listener and
				// releases the transaction.
				absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();

				trans = TransactionManager.getInstance().getTransaction(getSession());
				
				Map<Integer, Object> mapResult = pdInvoiceHeader.callAccPacExport(trans, absLogProcessJobPartID);
				// The export result map is keyed by position: key 5 holds the status code, where 0
				// means success, key 4 holds the error text, key 6 the export file name part of
				// the message and key 7 the invoice count text. Key 5 must be present, or unboxing
				// the null throws.
				int result = (Integer)mapResult.get(5);
				if (result != 0) {
					proxyPL.setMessage((String)mapResult.get(4)); //error message
				}
				else {
					proxyPL.setMessage(getResourceBundle().getString("msgCreateExportFile") + " " + mapResult.get(6) + ".");
					proxyPL.setMessage(getResourceBundle().getString("msgInvoiceExp") + mapResult.get(7));    		
				}
				proxyPL.incrementBar();

			} 
			catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		} finally {
			// Cleanup runs even when the export fails: the progress listener is ended first, then
			// the log file is closed, then the transaction is released. Any exception in these
			// steps is passed to the handler so it does not hide the original one.
			try {
				proxyPL.endProcess(getSession());
				if(logProcessing!=null)
					logProcessing.end();

				
	    		if(trans!=null)
	    			TransactionManager.getInstance().releaseTransaction(trans);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

		} 

	}

	
	/**
	 * Constructs a Dummy Session for the given businessunit
	 */
	private Session makeDummySession(BusinessUnit businessUnit) throws ServerArchipelException {
		// The dummy session is built for the plant of the business unit and is then narrowed to
		// the given unit.
		Session ds = AppServer.getInstance().createDummySession(businessUnit.getPlant());
		ds.setBusinessUnit(businessUnit);
		return ds;
	}

	@Override
	public boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(
			long businessUnitID, long customerID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRemitBatch.isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(trans, businessUnitID, customerID);
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} 
		finally {
			if ( trans != null ) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public ArrayList getAppliedCashApplications(long artransactionID) throws ServerArchipelException {
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdCashApplication.getAppliedCashApplications(trans, artransactionID);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);    	}    		
	}

	@Override
	public CashApplication getDiscountDebit(long paymentID)throws ServerArchipelException {
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdCashApplication.getDiscountDebit(trans, paymentID);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);    	}    		
	}

	@Override
	public ArrayList getCollectionForClientRestExcessAmounts(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdInvoiceLine.getCollectionForClientRestExcessAmounts(trans, sc);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}

	@Override
	public void generateClientExcessAmountInvoices(CallbackObject pl, ArrayList customers, long invoiceDate) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
	    	InvoiceGenerator invoiceGenerator = new InvoiceGenerator(getSession());
	    	invoiceGenerator.generateClientExcessAmountInvoices(trans, proxyPL, customers, ABSUtil.fromLongToDate(invoiceDate));
		} 
		catch (ProcessCancelledException e1) {
			//do nothing
		} 
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
    	finally {
    		// The transaction is released without a null check, so it is also called with null if
    		// getTransaction failed. A cancelled process is caught above and ignored, so
    		// cancelling ends without an error and whatever the generator already did is left as
    		// it is.
    		TransactionManager.getInstance().releaseTransaction(trans);
    		proxyPL.endProcess(getSession());
    	}
	}

	@Override
	public ArrayList getCollectionInvoiceLineExcessAmount(SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdInvoiceLine.getCollectionInvoiceLineExcessAmount(trans, sc);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}

	@Override
	public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long ihID)throws ServerArchipelException {
		Transaction trans=null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdInvoiceLine.getInvoiceLineExcessAmountDummy(trans, ihID);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex,"");
    		return null;
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);    	}
	}

	@Override
	public void updateInvoiceHeaderEmailFaxStatus(ArrayList invoiceHeaders, boolean email) throws ServerArchipelException {
		Transaction trans = null;
    	
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// Nothing is committed here, so the update relies on the data layer or on the
    		// transaction's release behavior.
    		pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEmailFaxStatus(trans, invoiceHeaders, email);
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	}
    	finally {
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
		
	}

	@Override
	public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount, boolean loadCirculatingInventory) throws ServerArchipelException {
		// Delegates with the two extra flags set to false and -1 as the last argument.
		return getSoilCountAfterProcessingForInternalCalc(soilCount, loadCirculatingInventory, false, false, -1);
	}

	/* 
	 * Loads SoilCount
	 * Loads SoilCountLines
	 */
	public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount, boolean loadCirculatingInventory,  boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			ArrayList allLines = soilCount.getAllSoilLines();			
			// The passed lines are read into allLines first and the header's list is then
			// replaced, so the returned header holds only lines reloaded from the database, not
			// the ones passed in. With no incoming lines the header comes back with an empty list.
			soilCount.setAllSoilLines(new ArrayList<SoilCountLine>());
			ArrayList soilCountIDs = new ArrayList();
			SelectionCriteria.ConditionObject co = null;
			SelectionCriteria sc = new SelectionCriteria();
			if (fromSoilCountEntryPerConsPoint) {
				co = new SelectionCriteria.ConditionObject();
				sc.addCondition(co);
				co.field = "fromSoilCountEntryPerCons";			
			}
			if (allLines != null && allLines.size() > 0) {
				long soilCountID = -1;
				SoilCount soilCountTemp = null;
				ArrayList<SoilCountLine> soilLinesTemp;
				for (int j=0; j<allLines.size(); j++) {
					SoilCountLine sclTemp = (SoilCountLine) allLines.get(j);
					// Lines are grouped by their parent soil count; each soil count is loaded and
					// its lines fetched once, even if lines of the same count are not adjacent in
					// the input list, because the ID list catches repeats that the last-seen ID
					// alone would miss.
					if (sclTemp.getSoilCount().getID() != soilCountID && !soilCountIDs.contains(sclTemp.getSoilCount().getID())) {
						soilCountIDs.add(sclTemp.getSoilCount().getID());
						soilCountID = sclTemp.getSoilCount().getID();
						soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
						pdSoilCount.loadInfo(trans, soilCountTemp);
						if (fromSoilCountEntryPerConsPoint) {
							// The same condition object is shared by every loadAll call, so its
							// value must be reset to the current count's distribution point before
							// each load; co is only non-null when fromSoilCountEntryPerConsPoint
							// is true.
							co.value = soilCountTemp.getDistributionPoint().getID();
						}
						soilLinesTemp = pdSoilCountLine.loadAll(trans, sc, soilCountTemp.getID(), true, -1, soilCountTemp.getDistributionPoint().getID(), soilCountTemp.getCountDate(), true, calledFromCleanroomBatch, washingProcessID);
						soilCountTemp.setAllSoilLines(soilLinesTemp);
						soilCount.getAllSoilLines().addAll(soilLinesTemp);
					}
				}
			}						
		}finally{
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return soilCount;
	}

	
	public void resetPassword(BusinessUnit bu, String newPassword, Timestamp currentTimestamp) throws ServerArchipelException{
		try {
			new ProcessCreditCardTransaction(getSession()).resetPassword(bu, newPassword, currentTimestamp);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	
	public ArrayList getSoilCountsLinesForBagTag(long bagTagId) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Any failure looking up the soil count for the bag tag returns null, as does an ID of
			// zero or less, so callers see null both for "not found" and for lookup errors.
			long soilCountId = 0;
			try{			
				soilCountId = HelperService.getIDByCode(trans, "SOILCOUNT", "BAGTAG_ID", "SOILCOUNT_ID", bagTagId);
			}catch(Exception e){
				return null;
			}
			if(soilCountId>0){
				return pdSoilCountLine.loadAll(trans, soilCountId);
			}else{
				return null;
			}
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	
	/*
	 * splits the passed string at literal "\n" sequences and joins the parts with CRLF line breaks
	 */
	private String formatStringWithNewLine(String s){
		StringBuilder result = new StringBuilder("");		
		// The regex "\\\\n" matches a literal backslash followed by n, not a real newline; an
		// input without that sequence yields one row, so the result is the input plus a trailing
		// CRLF. Every row, including the last, gets a CRLF appended.
		String rows[] = s.split("\\\\n");		
		String tempRow;
		for(int i=0;i<rows.length;i++){
			tempRow = rows[i];			
			ABSUtil.concatenateStringsToStringBuilder(result, new String[]{tempRow, "\r\n"});
		}
		
		return result.toString();
	}

	
	public void exportARExchecker(CallbackObject pl,  ArrayList arTransactions, SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		ReportParam rp = null;	
		ArrayList parameters = new ArrayList();
		long reportRunID = -1;
		String msg = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			long systemUser_ID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
			BusinessUnit bu = pdBusinessUnit.loadMinimalInfo(trans, getSession().getCurrentBusinessUnit().getID());
			pdDivision.load(trans, bu.getDivision());
			String divisionCode = bu.getDivision().getCode();
			// Division codes "1", "2" and "3" are mapped to the letters L, C and W for the export;
			// any other code is passed through unchanged.
			if(bu.getDivision().getCode().equals("1")){
				divisionCode = "L";
			}else if(bu.getDivision().getCode().equals("2")){
				divisionCode = "C";
			}else if(bu.getDivision().getCode().equals("3"))
				divisionCode = "W";
		
			// When selection criteria are given they replace the passed transaction list entirely;
			// an empty result ends the export early, and the finally block still releases the
			// transaction and ends the progress process.
			if(sc!=null){
				arTransactions = pdARTransaction.getCollection(trans, sc);
				if (arTransactions == null || arTransactions.size() == 0){
					return;
				}
			}
				
			Iterator it = arTransactions.iterator();

			ARTransaction ar = null;
			while(it.hasNext()){
				ar = (ARTransaction) it.next();
				rp = new ReportParam(ar.getID(), 0);
				rp.setNumber1Value(ar.getID());
				parameters.add(rp);
			}	
			reportRunID = -1;
			try{
				// If creating the report parameters fails the error is handed to the handler and
				// reportRunID stays -1, which is what the export call then receives.
				reportRunID = applicationAccessService.createReportParams(trans, parameters);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);		
			}				
			
			Map<Integer, Object> map = pdGenericInvoiceHeaderForExport.exportARExchecker(trans, reportRunID, divisionCode, systemUser_ID);
			// The export returns its outputs in a map keyed by position: key 6 holds the result
			// code, key 5 the error message when it is non-zero, and key 7 the success message,
			// which is reformatted for line breaks.
			int result = (Integer)map.get(6);
			if(result!=0){
				proxyPL.setMessage((String)map.get(5));
			}else{
				msg = (String)map.get(7);
				proxyPL.setMessage(formatStringWithNewLine(msg));
				
			}					
			proxyPL.incrementBar();
		}catch(ProcessCancelledException pce){
			
		}catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			try {
				if (trans != null) {
					TransactionManager.getInstance().releaseTransaction(trans);
				}
				proxyPL.endProcess(getSession());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	
	public boolean hasInvoiceAppendixesForSalesNote(long customerCode) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceAppendix.hasInvoiceAppendixesForSalesNote(trans, customerCode);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}	
	}

	
	public ArrayList getAppendixesToPrintForInvoiceWithSC(long invoiceID, SelectionCriteria sc, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(trans, invoiceID, sc, reprint, exceptAcceptGiro, onlyDirect);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);	
			return null;
		}finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}		
	}

	
	/*
	 * returns an ArrayList of SoilTickets
	 */	
	public ArrayList getSoilTicketsForRouteControls(ArrayList routeControls) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList soilTicketList = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			
			// Only positive IDs are loaded; a soil ticket missing from the database is logged by
			// ID and the exception is rethrown, which ends the whole call.
			ArrayList soilTicketIDList = getSoilTicketIDsForRouteControls(routeControls);
			
			soilTicketList = new ArrayList();
			SoilTicket st;
			for(int i=0;i<soilTicketIDList.size();i++){
				long soilTicketID = ((Long)soilTicketIDList.get(i)).longValue();
				if(soilTicketID>0){
					st = new SoilTicket(soilTicketID);
					
					try{
						pdSoilTicket.load(trans, st);
					} catch(NoDataFoundException ndfe) {
						ExceptionHandlerServer.addToLogOnly("Soil Ticket " + soilTicketID + " not found");
						throw ndfe;
					}
					
					soilTicketList.add(st);
				}
			}
			
			int soilTicketNo;		
			boolean hasRouteNumber = false;
			boolean hasCustomer = false;
			for(int i=0;i<soilTicketList.size();i++){
				st = (SoilTicket)soilTicketList.get(i);
				soilTicketNo = 0;
				hasRouteNumber = false;
				hasCustomer = false;
				if(st.getRouteControl()!=null){
					pdRouteControl.loadInfo(trans, st.getRouteControl());	
					pdRoute.loadInfo(trans, st.getRouteControl().getRoute());						
					hasRouteNumber = true;					
				} 
				if(st.getCustomer()!=null){
					pdCustomer.loadInfo(trans, st.getCustomer());
					hasCustomer = true;
				}
				
				// The number of soil tickets is taken from the route stop only when both route
				// control and customer are present. The route stop is first looked up by customer,
				// route and stop number; if that finds nothing, the ticket's own stop is used to
				// reach its route stop, and if that also finds nothing the count stays unset.
				if(hasRouteNumber && hasCustomer){
					long routeStopID = 0;
					try{
						routeStopID = HelperService.getIDByCode(trans, "ROUTESTOP", "ROUTESTOP_ID", "CUSTOMER_ID", st.getCustomer().getID(), "ROUTE_ID", st.getRouteControl().getRoute().getID(), "STOPNUMBER", st.getRouteStopNumber());
						RouteStop rs = new RouteStop(routeStopID);	
						pdRouteStop.loadInfo(trans, rs);
						soilTicketNo = rs.getSoilTickets();																								
						st.setNoSoilTicketsFromRS(soilTicketNo);
					}catch(ExhaustedResultSetException ers){													
						try{
							Stop s = new Stop(st.getStop().getID());
							pdStop.loadInfo(trans, s);
							if(s.getRouteStop()!=null){
								RouteStop rs = new RouteStop(s.getRouteStop().getID());
								pdRouteStop.loadInfo(trans, rs);
								soilTicketNo = rs.getSoilTickets();																								
								st.setNoSoilTicketsFromRS(soilTicketNo);
							}							
						}catch(ExhaustedResultSetException the_ers){
							//do nothing
						}						
					}																							
				}
			}
		
			return soilTicketList;
		}catch(ServerArchipelException ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

		
	/*
	 * loads the week statistics records for export between the passed weeks
	 */
	public DTOExportData getRecordsForExportWeekStatisticsPerWeek(CallbackObject co, ArrayList allBuIDs, long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear) throws Exception{
		Transaction trans = null;		
		ProxyCallbackProgressListenerWithLogger proxy = null;	
		DTOExportData data = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());						
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportWeekStatistics", "ExportWeekStatistics", getSession(), true);					
			
			data = pdWeekStatistics.getRecordsForExportWeekStatisticsPerWeek(trans, allBuIDs, minBillTo, maxBillTo, fromWeek, fromYear, toWeek, toYear);									
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);	
			if(proxy!=null){
				proxy.endProcess(getSession());
			}
			return data;
		}finally{
			if(trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);				
			}
		}		
		return data;
	}

	
	public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo, long maxRouteNo, long ldeliveryDate) throws ServerArchipelException{
		Transaction trans = null;
		// The delivery date arrives as a long and is converted to a SQL date before querying.
		Date ddeliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.getRouteControlsForRouteRangeAndDate(trans, minRouteNo, maxRouteNo, ddeliveryDate);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	
	/*
	 * if the passed productListPerCustomer is in any Special Delivery List, return true, otherwise false
	 */
	public boolean existsSDLForPLPC(long plpcID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());					
			return pdProductListPerCustomer.existsSDLForPLPC(trans, plpcID);
		}catch (Exception e){		
			ExceptionHandlerServer.handle(e);			
			return false;
		}finally{
			if(trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}		
	}

	
	public void updateInvoiceHeadersForShowOnWeb(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInvoiceHeader.updateInvoiceHeadersForShowOnWeb(trans, invoiceHeaders);
			// The update is committed explicitly; if it throws, the commit is skipped and the
			// error goes to the handler.
			trans.commit();
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			if(trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}		
	}

	
	public ArrayList<InvoiceHeader> getChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getChildrenForConsolidatedInvoices(trans, parentInvoiceID);
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}finally{
			if(trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}		
	}

	
	
	
	public void exportToFinanceSun(CallbackObject pl, ArrayList arTransactions, int period, int bookKeepingSystem) throws ServerArchipelException{
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			long systemUser_ID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
			
			//reset export flag for the transactions passed
			pdARTransaction.resetExportedFlagOther(trans, arTransactions, 7);
			Map<Integer, Object> map = null;
			// Bookkeeping system 11 exports through the BGG routine; every other value uses the
			// Sun finance export.
			if(bookKeepingSystem == 11){
				map = pdGenericInvoiceHeaderForExport.exportToBGG(trans, systemUser_ID, period);
			}else{
				map = pdGenericInvoiceHeaderForExport.exportToFinanceSun(trans, systemUser_ID, period);
			}
			// In this export's map, key 4 holds the result code and key 5 the message, which is
			// shown whether or not the export succeeded.
			int result = (Integer)map.get(4);
			if(proxyPL!=null){
				proxyPL.setMessage((String)map.get(5));
			}
			// A non-zero result rolls the transaction back, undoing the flag reset and any export
			// changes made with it.
			if(result!=0){
				trans.rollback();
			}
			proxyPL.incrementBar();
		}catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			try {
				// The progress process is ended before the transaction is released, and both sit
				// in one try, so a failure ending the process skips the release.
				proxyPL.endProcess(getSession());
				if (trans != null) {
					TransactionManager.getInstance().releaseTransaction(trans);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	
	public Timestamp getTimestampFromPLPC(long plpcID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());					
			return pdProductListPerCustomer.getTimestampFromPLPC(trans, plpcID);
		}catch (Exception e){		
			ExceptionHandlerServer.handle(e);			
			return null;
		}finally{
			if(trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}		
	}

    @Override
    public Map<DistributionPoint, List> getCGPCountButtonsForSoil(long customerID) throws ServerArchipelException {
        Transaction trans = null;
        List resList = null;
        Map<DistributionPoint, List> result = null;
        // The date is taken once before the loop, so every distribution point in one call shares
        // the same count date even if the call runs past midnight.
        Date today = new Date(System.currentTimeMillis());
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // A setting of 1 takes every distribution point of the customer and 2 takes only the
            // first one; any other value leaves the list null, so the method returns null without
            // committing anything.
            int setting = AppServer.getIntSettingValue("DEFAULTSOILPRODUCTS");

            List<DistributionPoint> distributionPoints = null;

            if (setting == 1) {
                // Get all DPs for customer
                distributionPoints = pdDistributionPoint.getAllDistributionPointsForCustomer(trans, customerID);
            } else if (setting == 2) {
                // The first DP of customer
                distributionPoints = new ArrayList<DistributionPoint>(1);
                // The lookup result is added as is, so if the customer has no distribution point,
                // a null entry reaches the loop and loadDepartmentInfo receives null.
                distributionPoints.add(pdDistributionPoint.getFirstDistributionPointOfCustomer(trans, customerID));
            }

            // Get the button DTOs
            if (distributionPoints != null && distributionPoints.size() != 0) {
                result = new HashMap<DistributionPoint, List>(distributionPoints.size());
                Iterator<DistributionPoint> it = distributionPoints.iterator();
                while (it.hasNext()) {
                    DistributionPoint dp = it.next();

                    pdDistributionPoint.loadDepartmentInfo(trans, dp);

                    // Get the buttons list for the current distribution point
                    List<CGPCountButtonDTO> buttonDTOsPerDP = billingService.loadCGPCountButtonsBase(trans, customerID, dp.getID(), true);

                    // Some post processing on the buttons
                    if (buttonDTOsPerDP != null && buttonDTOsPerDP.size() != 0) {
                        // Create (or retrieve) the counting id for the DP/Today
                        resList = new ArrayList();
                        // The soil count key is distribution point, today's date and the session's
                        // current business unit, so counts made on another day or from another
                        // business unit get their own row.
                        SoilCount sc = new SoilCount();
                        sc.setDistributionPoint(dp);
                        sc.setCountDate(today);
                        sc.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());

                        long scId = pdSoilCount.getUnique(trans, sc);

                        // getUnique returns zero or a negative value when no soil count exists for
                        // this distribution point, date and business unit, so a new one is
                        // created; repeated calls on the same day reuse the same row instead of
                        // duplicating it.
                        if (scId <= 0) {
                            scId = pdSoilCount.create(trans, sc);
                        }

                        // Set the id to the SoilCount object
                        sc.setID(scId);

                        // If creation also failed, scId stays non-positive; the lines are then not
                        // loaded and every button below gets that non-positive id and no soil
                        // count line.
                        if (scId > 0) {
                            // Load the soil count lines
                            pdSoilCount.load(trans, sc);
                        }

                        // Set the soil count id for every button
                        Iterator<CGPCountButtonDTO> itDTO = buttonDTOsPerDP.iterator();
                        while (itDTO.hasNext()) {
                            CGPCountButtonDTO cb = itDTO.next();
                            cb.setSoilCountId(scId);

                            if (scId > 0) {
                                // Create (or retrieve) the soil count line id
                                SoilCountLine scl = new SoilCountLine();
                                scl.setSoilCount(sc);
                                scl.setProduct(cb.getProduct());
                                scl.setSizeDefinition(cb.getSizeDefinition());
                                scl.setFinishingMethod(cb.getFinishingMethod());
                                // Set the BASE attributes
                                scl.setDelayedEvenExchange(cb.getDelayedEvenExchange());
                                scl.setUnrelatedLoan(cb.isUnrelatedLoan());

                                // A line is identified by product, size, finishing method and the
                                // two base attributes together; two buttons that match on all five
                                // share one soil count line.
                                long sclId = pdSoilCountLine.getUnique(trans, scl);

                                if (sclId <= 0) {
                                    sclId = pdSoilCountLine.create(trans, scl);

                                    // Add the soil count line to the collection of the soil count
                                    if (sc.getAllSoilLines() == null) {
                                        sc.setAllSoilLines(new ArrayList<SoilCountLine>());
                                    }
                                    sc.getAllSoilLines().add(scl);
                                }

                                cb.setSoilCountLineId(sclId);

                                if (sclId > 0) {
                                    // The next call retrieves also the totals of the SoilCountLine class
                                    scl.setID(sclId);
                                    // loadInfo fills the keypad and processed totals on scl, which
                                    // are copied to the button just below.
                                    pdSoilCountLine.loadInfo(trans, scl);

                                    // Set the totals to the button dto
                                    cb.setSoilCountValue((scl.getCountKeyPad() == -999) ? 0 : scl.getCountKeyPad());
                                    cb.setProcessedCountValue(scl.getProcessedSoilCount());
                                }
                            }
                        }

                        // Prepare the result
                        resList.add(sc);
                        // Each map value is a two-element list: the SoilCount at index 0 and the
                        // button list at index 1; callers depend on this order.
                        resList.add(buttonDTOsPerDP);

                        result.put(dp, resList);
                    } // if
                } // while

                // The commit is reached only when at least one distribution point was found, so
                // soil counts and lines created above are persisted only in that case;
                // distribution points without buttons add no map entry.
                trans.commit();
            }
        } catch (Exception ex) {
            // Errors are passed to the exception handler instead of being rethrown here, and the
            // method then returns whatever result was built so far, possibly null.
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (trans != null) {
                    // The transaction is always released, committed or not, and a failure during
                    // release is handled the same way as one in the main block.
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    @Override
    public Map<DistributionPoint, List> getCGPCountButtonsForClean(long customerID, long deliveryDate, boolean isRouteCollection) throws ServerArchipelException {
        Transaction trans = null;
        Map<DistributionPoint, List> result = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // The same DEFAULTSOILPRODUCTS setting chooses the distribution points as in the soil
            // screen; any value other than 1 or 2 returns null.
            int setting = AppServer.getIntSettingValue("DEFAULTSOILPRODUCTS");

            List<DistributionPoint> distributionPoints = null;

            if (setting == 1) {
                // Get all DPs for customer
                distributionPoints = pdDistributionPoint.getAllDistributionPointsForCustomer(trans, customerID);
            } else if (setting == 2) {
                // The first DP of customer
                distributionPoints = new ArrayList<DistributionPoint>(1);
                distributionPoints.add(pdDistributionPoint.getFirstDistributionPointOfCustomer(trans, customerID));
            }

            // Get the button DTOs
            if (distributionPoints != null && distributionPoints.size() != 0) {
                result = new HashMap<DistributionPoint, List>(distributionPoints.size());
                Iterator<DistributionPoint> it = distributionPoints.iterator();
                while (it.hasNext()) {
                    DistributionPoint dp = it.next();

                    pdDistributionPoint.loadDepartmentInfo(trans, dp);

                    // Get the buttons list for the current distribution point
                    List<CGPCountButtonDTO> buttonDTOsPerDP = billingService.loadCGPCountButtonsBase(trans, customerID, dp.getID(), false);

                    // Some post processing on the buttons
                    if (buttonDTOsPerDP != null && buttonDTOsPerDP.size() != 0) {
                        // Retrieve the delivery results for the DP
                        // Set the quantities of the clean count buttons according to the Soil counting, the Clean counting or the Processed Clean counting
                        Iterator<CGPCountButtonDTO> itDTO = buttonDTOsPerDP.iterator();
                        while (itDTO.hasNext()) {
                            CGPCountButtonDTO cb = itDTO.next();

                            // Soil value retrieved from the quantity outstanding of the delivery variations
                            int value = pdDeliveryVariations.getQuantityOutstandingDeliveryVariationsPerDP(
                                    trans,
                                    dp.getID(),
                                    cb.getProduct().getID(),
                                    cb.getSizeDefinition().getID(),
                                    cb.getFinishingMethod().getID(),
                                    ABSUtil.fromLongToDate(deliveryDate),
                                    ABSUtil.fromLongToDate(deliveryDate),
                                    1);
                            cb.setSoilCountValue(value);

                            //Clean count value retrieved from the relative table
                            value = pdCleanCountDelivery.getSumForDP(
                                    trans,
                                    dp.getID(),
                                    cb.getProduct().getID(),
                                    cb.getSizeDefinition().getID(),
                                    cb.getFinishingMethod().getID(),
                                    ABSUtil.fromLongToDate(deliveryDate),
                                    false,
                                    false);
                            cb.setCleanCountValue(value);

                            // Processed clean count value retrieved from the relative table
                            value = pdCleanCountDelivery.getSumForDP(
                                    trans,
                                    dp.getID(),
                                    cb.getProduct().getID(),
                                    cb.getSizeDefinition().getID(),
                                    cb.getFinishingMethod().getID(),
                                    ABSUtil.fromLongToDate(deliveryDate),
                                    true,
                                    true);
                            cb.setProcessedCountValue(value);

                            // Try to retrieve a CleanCountDelivery id
                            CleanCountDelivery ccd = new CleanCountDelivery();
                            ccd.setDistributionPoint(dp);
                            ccd.setProduct(cb.getProduct());
                            ccd.setSizeDefinition(cb.getSizeDefinition());
                            ccd.setFinishingMethod(cb.getFinishingMethod());
                            ccd.setDeliveryDate(ABSUtil.fromLongToDate(deliveryDate));
                            // The lookup also keys on the session's workstation, so another
                            // workstation's clean count row for the same article and date is not
                            // found here.
                            ccd.setWorkstation(getSession().getWorkstation());

                            // Unlike the soil screen, no row is created when none exists; the
                            // button keeps whatever id getUnique returns for a missing row.
                            long id = pdCleanCountDelivery.getUnique(trans, ccd);
                            cb.setCleanCountDeliveryId(id);
                        }

                        // Prepare the result
                        result.put(dp, buttonDTOsPerDP);
                    } // if
                } // while
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    @Override
    public void updateCleanCountDelivery(long id, int qty) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdCleanCountDelivery.updateByAddingToColumn(trans, 
                    "CLEANCOUNTDELIVERY", 
                    "CLEANCOUNTDELIVERY_ID", 
                    id, 
                    "QUANTITY", 
                    qty);
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException {
        // This list is not used.
        ArrayList<RouteControl> ret = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdRouteControl.updateNotConnectedNotes(trans, routeControlId);
            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public void updateRouteControlPackingStatus(long routeControlId, int packingStatus) throws ServerArchipelException {
        // This list is not used.
        ArrayList<RouteControl> ret = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdRouteControl.updateRouteControlPackingStatus(trans, routeControlId, packingStatus);
            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public DTORouteInfoCGP getRouteInfoCGPRouteCollection(long routeControlId) throws ServerArchipelException {
        DTORouteInfoCGP ret = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Read only, so the transaction is released without a commit.
            ret = pdRouteControl.getRouteInfoCGPRouteCollection(trans, routeControlId);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

        return ret;
    }

    @Override
    public ArrayList<RouteControl> getAllRoutesForCgpRouteCollection(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList<RouteControl> ret = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ret = pdRouteControl.getAllRoutesForCgpRouteCollection(trans, sc);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

        return ret;
    }

    /**
     * Assigns the collect workstation to the given route controls within one transaction,
     * committed only if the update returns normally.
     */
    public void updateRoutesControlCollectWorkstation(long districtID, long workstationID, ArrayList routeControls) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdRouteControl.updateRoutesControlCollectWorkstation(trans, districtID, workstationID, routeControls);
            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public void exportToPocWin4(CallbackObject pl, ArrayList arTransactions, String exportCustomers, String exportInvoices)
            throws ServerArchipelException {
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Start the process
            proxyPL.startProcess();
            // The progress bar has a single unit, incremented once after both export steps finish.
            proxyPL.setNoOfUnitsBar(1);

            // Get system user id
            long systemUser_ID = (getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1);

            // The exported flag of the given AR transactions is reset before the export runs,
            // inside the same transaction; the value 8 is passed as is.
            pdARTransaction.resetExportedFlagOther(trans, arTransactions, 8);
            pdGenericInvoiceHeaderForExport.exportToPocWin4(trans, systemUser_ID, exportCustomers, exportInvoices);

            proxyPL.incrementBar();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
                // endProcess runs even when the export failed, so the client progress listener is
                // always closed.
                proxyPL.endProcess(getSession());
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Gets the invoice line product type part of an old reprecuciton that is
     * related (auto- reprocuciton) to it
     *
     * @param invoiceHeaderID
     * @param productID
     * @param sizeID
     * @param fmID
     * @param lineNumber of the current invoice line
     * @return
     * @throws ServerArchipelException
     */
    public InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(long invoiceHeaderID, long productID, long sizeID, long fmID, int lineNumber)
            throws ServerArchipelException {
        InvoiceLineProduct autoReplacementLine = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            autoReplacementLine = pdInvoiceLine.getInvoiceLineProductTypeAutoReplacement(trans, invoiceHeaderID, productID, sizeID, fmID, lineNumber);

            // Special charges are loaded only when the line has none yet, so a line that already
            // carries a collection keeps it.
            if (autoReplacementLine != null && autoReplacementLine.getAllSpecialCharges() == null) {
                autoReplacementLine.setAllSpecialCharges(getSpecialChargeCollection(autoReplacementLine));
            }
        } catch (Exception e) {
            // On any error the caller gets null instead of an exception.
            ExceptionHandlerServer.handle(e);
            autoReplacementLine = null;
        } finally {
            // trans is released without a null check, so it is released here even if
            // getTransaction threw before assigning it.
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return autoReplacementLine;
    }

    /**
     * Retrieves the BU which is assigned to bill the customer's invoices.
     * If it cannot be found then it returns the customer's BU.
     *
     * @param debtorID
     * @return the invoice BU for the customer or null if an error occurs
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public BusinessUnit getInvoiceBUForCustomer(long debtorID) throws ServerArchipelException {
        Transaction trans = null;
        BusinessUnit businessUnit;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            long invoiceBUID = pdCustomerActivities.getInvoiceBUForCustomer(trans,
                    debtorID);

            // -1 means no invoice business unit is configured for the debtor; the debtor id itself
            // is then used as the business unit id.
            if (invoiceBUID != -1L) {
                businessUnit = pdBusinessUnit.loadMinimalInfoWithDescription(trans, invoiceBUID);
            } else {
                // Return the customer's BU
                businessUnit = pdBusinessUnit.loadMinimalInfoWithDescription(trans, debtorID);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // null is returned when either lookup throws.
            businessUnit = null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return businessUnit;
    }

    public ArrayList getAvailableReasonCodesForRouteTrans(long routeTransactionType_ID) throws ServerArchipelException {
        Transaction trans = null;
        // Starts as an empty list, so a caller gets an empty list rather than null if the
        // transaction cannot be opened; a failing query call may still leave its own result in
        // place.
        ArrayList allData = new ArrayList();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            allData = pdRouteTransTypeReasonCode.getAvailableReasonCodesForRouteTrans(trans, routeTransactionType_ID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return allData;
    }

    public ArrayList getReasonCodesForSpecificRouteTransactionType(long routeTransactionType_ID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allData = new ArrayList();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            allData = pdRouteTransTypeReasonCode.getReasonCodesForSpecificRouteTransactionType(trans, routeTransactionType_ID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return allData;
    }

    /**
     * This method returns routes that are allowed to Check-In by the user
     *
     * @param conditions the selection criteria for the routes
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getRoutesForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
        Transaction trans = null;
        // Starts as an empty list so that an error before the query still returns an empty list
        // instead of null.
        ArrayList allData = new ArrayList();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            allData = pdRouteControl.getRoutesForCheckInScreen(trans, conditions);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

        return allData;
    }

    @Override
    public ArrayList getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allData = new ArrayList();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            allData = pdStop.getStopsPerRouteForCheckInScreen(trans, conditions);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

        return allData;
    }

    @Override
    public ArrayList getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allData = new ArrayList();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            allData = pdRouteTransaction.getInvoiceAdjustmentsTransactionsForCheckInScreen(trans, conditions);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

        return allData;
    }

    @Override
    public ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria conditions) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allData = new ArrayList();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            allData = pdRouteControl.getCollectionForRouteDistrictManagerCombo(trans, conditions);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

        return allData;
    }

	
	
	/**
	 * Resets the selected invoices for resend, then exports all pending OIOUBL invoices under a
	 * new process-log part. The whole run uses one transaction and one progress unit.
	 */
	public void exportInvoicesOIOUBL(CallbackObject pl,ArrayList selectedInvoices) throws ServerArchipelException{
		Transaction trans = null;
		long absLogProcessJobPartID=-1;
		long absLogProcessJobID=-1;
		int settingLogDestination = -1;
		ScheduledProcessLogFile logProcessing = null;
		
		String folderName=null;		

		
		Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			folderName = AppServer.getStringSettingValue("FINEXPORTDIRECTORY");
			
			long workstation_id = (getSession().getWorkstation()!=null)?getSession().getWorkstation().getID():-1;
			long systemUser_ID = (getSession().getSysUserProfile()!=null)?getSession().getSysUserProfile().getID():-1;
			
			AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("MaintainInvoices", 
					    getSession().getCurrentBusinessUnit().getPlant().getID(), 
						workstation_id, systemUser_ID);
			
			if (absLogProcessJob!=null){
				absLogProcessJobID = absLogProcessJob.getID();
			}
			
			try {
				// If constructing the log file fails, the error is only logged and logProcessing
				// stays null.
				logProcessing = new ScheduledProcessLogFile("Export OIOUBL",String.valueOf(startTimestamp),null,0,absLogProcessJobID,settingLogDestination,folderName);
			} catch (ServerArchipelException e1) {
				ExceptionHandlerServer.handleWithLogOnly(e1,"");
			}
			// If the ScheduledProcessLogFile constructor throws, the error is only logged and
			// logProcessing stays null, so this call then throws a NullPointerException that none
			// of this method's catch blocks handle.
			absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
			
			// reset all selected invoices so that they can be resent
			if (selectedInvoices!=null && selectedInvoices.size() > 0){
				// Previously exported selected invoices are reset first so the export that follows
				// picks them up again. An empty or null selection skips the reset and exports only
				// what is already pending.
				pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEdiInfoForResendOIOUBL(trans,selectedInvoices);
			}
			// just export
			pdGenericInvoiceHeaderForExport.exportInvoicesOIOUBL(trans, absLogProcessJobPartID);			
			proxyPL.incrementBar();
			// The reset and the export are committed together. On an SQLException or a
			// cancellation there is no commit, and the transaction is only released.
			trans.commit();
		}
		catch(ProcessCancelledException e){
		}
		catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			try{
			proxyPL.endProcess(getSession());
			if(trans !=null)
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			catch(Exception ex1){
				ExceptionHandlerServer.handle(ex1);
			}
		}
	}

	
	/**
	 * Export the Commission By Sales Person Report
	 * Parameters:  
	 * @param pl CallbackObject
	 * @param plantID long: Plant ID needed for creating the employee collection, email settings and employee email address      
	 * @param minDate long 
	 * @param maxDate long
	 * @param minRoute long 
	 * @param maxRoute long 
	 * @param showDrivers boolean 
	 * @param showSalesPersons boolean 
	 * @param showAccountManagers boolean
	 * @param showLevel int; 2 shows totals per turnover group  
	 * @param showTotalsPerEmployee boolean
	 * @param preview boolean
	 * @param printSelections boolean
	 * @param langCode String
	 * @throws ServerArchipelException
	 */
	public void exportCommissionBySalesPersonReport(CallbackObject pl,
			                            long plantID,
									    long minDate, 
									    long maxDate, 
									    long minRoute, 
									    long maxRoute, 
									    boolean showDrivers, 
									    boolean showSalesPersons, 
									    boolean showAccountManagers,
									    int showLevel,
									    boolean showTotalsPerEmployee,
									    boolean preview,
									    boolean printSelections,
									    String langCode,
									    boolean showInvoiceDetails,
									    boolean emailReport, 
									    boolean exportReport) throws ServerArchipelException{
		
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		try{
			long absLogProcessJobPartID=-1;
			long absLogProcessJobID=-1;
			int settingLogDestination = -1;
			ScheduledProcessLogFile logProcessing = null;
			
			String folderName=null;		
			
			
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
	        folderName = AppServer.getStringSettingValue("COMMISSIONEXPORTDIR");
			
			long workstation_id = (getSession().getWorkstation()!=null)?getSession().getWorkstation().getID():-1;
			long systemUser_ID = (getSession().getSysUserProfile()!=null)?getSession().getSysUserProfile().getID():-1;
			
			AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("ReportCommissionBySalesPerson",
																							getSession().getCurrentBusinessUnit().getPlant().getID(), 
																							workstation_id, systemUser_ID);
			
			if (absLogProcessJob!=null){
				absLogProcessJobID = absLogProcessJob.getID();
			}
			
			try {
				logProcessing = new ScheduledProcessLogFile("Email_Export_CommissionReport","",null,0,absLogProcessJobID,settingLogDestination,folderName);
			} catch (ServerArchipelException e1) {
				ExceptionHandlerServer.handleWithLogOnly(e1,"");
			}
			// If the constructor above failed, logProcessing is null here and the
			// NullPointerException goes to the outer catch. The run then ends before any employee
			// is processed.
			absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
			
			// create the employee collection
            ArrayList<Employee> employeeList = pdEmployee.getAllEmployeeForCommissionReport(trans, plantID, langCode, ABSUtil.fromLongToDate(minDate),ABSUtil.fromLongToDate(maxDate));

            if (employeeList.size()>0) {
            	proxyPL.setNoOfUnitsBar(employeeList.size());
            	Iterator it = employeeList.iterator();
            
			    // check if folder for pdf to export exists
				String pathExportPDF=AppServer.getStringSettingValue("COMMISSIONEXPORTDIR")+File.separatorChar+"COMMISSION";
				File dir = new File(pathExportPDF);
				boolean folderCreated = false;
			    // The folder check runs only when at least one employee is found, so an empty
			    // selection never creates the directory. If mkdirs fails, the exception ends the
			    // whole run through the outer catch.
			    if (! dir.isDirectory()) {
					folderCreated = dir.mkdirs();
					if (!folderCreated){
						throw new Exception("Failed to create file!");
					}
				}
				
				
				//  populate the email setting: one object will be populated and than reused
				MailSender mailSender = billingService.getMailSender(trans, plantID); 
				SelectionCriteria sc = new SelectionCriteria();	
				sc.addCondition("PLANT_ID",1,Long.valueOf(plantID),9);
				sc.addCondition("documentType",1,Long.valueOf(15L),9);
				ArrayList alEmailSettings = pdEmailSetting.getCollection(trans,sc);
				// Zero matching settings and more than one matching setting are both rejected
				// here. A duplicate is treated the same as a missing setting, so get(0) further
				// down is never ambiguous.
				if (alEmailSettings==null || alEmailSettings.size() != 1){
					showMessage(proxyPL,logProcessing, "There is no email setting defined for commission document type!\r\n");
					// The empty exception is thrown only to jump to the outer catch, which hands
					// it to ExceptionHandlerServer. No employee gets a mail or an export unless
					// exactly one email setting matches the plant and document type 15.
					throw new Exception();
				}
				EmailSetting emailSetting = (EmailSetting)alEmailSettings.get(0);
		
				
			    while (it.hasNext()){
		    		Employee empl  = (Employee) it.next();
			    		
					ReportEngineNew ren = new ReportEngineNew("CommissionBySalesPerson.rpt");
					ren.setParameter("{?PARAM_EXPORT}", String.valueOf(true));
					ren.setParameter("{?PARAM_EMPLOYEENUMBER}", String.valueOf(empl.getEmployeeNumber()));
					ren.setParameter("{?PARAM_PLANT}", String.valueOf(plantID));
					ren.setParameter("{?PARAM_STARTDATE}", String.valueOf(minDate));
					ren.setParameter("{?PARAM_ENDDATE}", String.valueOf(maxDate));
					ren.setParameter("{?PARAM_FROM_ROUTE}", String.valueOf(minRoute));
					ren.setParameter("{?PARAM_TO_ROUTE}", String.valueOf(maxRoute));
					ren.setParameter("{?PARAM_SHOW_DRIVERS}", String.valueOf(showDrivers));					
					ren.setParameter("{?PARAM_SHOW_SALESPERSONS}", String.valueOf(showSalesPersons));
					ren.setParameter("{?PARAM_SHOW_ACCOUNTMANAGERS}", String.valueOf(showAccountManagers));					
					ren.setParameter("{?PARAM_TOTALS_PER_TURNOVERGROUP}", String.valueOf(showLevel == 2));
					ren.setParameter("{?PARAM_TOTALS_PER_EMPLOYEE}", String.valueOf(showTotalsPerEmployee));
					ren.setParameter("{?PARAM_PRINT_SELECTIONS}", String.valueOf(printSelections));
					ren.setParameter("{?PARAM_LANGUAGE_CODE}", String.valueOf(langCode));
					ren.setParameter("{?PARAM_SHOW_INVOICE_DETAILS}", String.valueOf(showInvoiceDetails));				
					
					// The report server connection is set and opened again for every employee,
					// before either the email branch or the export branch exports the PDF.
					PrintingEngineManager.getInstance().setReportServerName(ServerMgr.getInstance().getReportServerHost());
				    PrintingEngineManager.getInstance().setReportServerRMIport(ServerMgr.getInstance().getReportServerRMIPort());
				    PrintingEngineManager.getInstance().connectReportServer();
				    
					if (emailReport) {
						showMessage(proxyPL,logProcessing, ((getSendInvoiceResourceBundle().getString("msgEmailEmployee"))+ (empl.getEmployeeNumber())+"\r\n"));
						
						// create filename
						String pathExportPDFEmail=AppServer.getStringSettingValue("PDFEXPORTPATH")+File.separatorChar+"COMMISSION";
						Calendar cal = Calendar.getInstance();
						// The timestamp is built from the year, month, day, hour, minute and
						// second, each passed through fill2chars. The month is 1-based because
						// Calendar.MONTH counts from 0, so March 5 09:07:03 gives month "03", day
						// "05" and "090703" for the time.
						String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR)))+
								ABSUtil.fill2chars(String.valueOf(1+cal.get(Calendar.MONTH)))+
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE)))+
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))+
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))+
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));
						String path=pathExportPDFEmail+File.separatorChar+String.valueOf(empl.getEmployeeNumber());
						// The email file name is "<employeeNumber> - <nameDate>". The path rebuilt
						// for fileName further down must match this pattern and setPdfExportPath
						// exactly, or the exists() check will never find the PDF.
						ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber()+" - "+nameDate));
						ren.setPdfExportPath(path);
						ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1,4,1L));
						PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren,
																					     getSession().getWorkstationCode(),
																					     getSession().getLocale(),
																					     "PDF",null,2);
					
						// send mail
						String fileName = path+File.separatorChar+String.valueOf(empl.getEmployeeNumber())+" - "+nameDate+".pdf";
						File fileToSend = new File(fileName);
						// If the exported PDF is not found, no mail is sent and no message is
						// shown for this employee.
						if (fileToSend.exists()){
							String employeeMailAddress = pdEmployee.getEmployeeEmailAddressForEmpNumberAndPlant(trans, empl.getEmployeeNumber(), plantID);
							// With no address, the bar is incremented here and again at the end of
							// the loop, so this employee advances the progress bar twice.
							if(employeeMailAddress==null){
								showMessage(proxyPL,logProcessing, (getSendInvoiceResourceBundle().getString("msgNotSentToEmployee")+ (empl.getEmployeeNumber())+ " because there is no email address specified."+"\r\n"));
								proxyPL.incrementBar();
							}
							else{
								String to[] = {employeeMailAddress};
								String cc[] = {emailSetting.getToCC()};
								String bcc[] = {emailSetting.getToBCC()};
								mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(),fileName);
								// The delay is taken from the email setting and is applied only
								// after a mail has actually been sent. A delay of 0 skips the
								// sleep.
								if (emailSetting.getDelay()!=0){
									Thread.sleep(emailSetting.getDelay());
								}
								showMessage(proxyPL,logProcessing, (getSendInvoiceResourceBundle().getString("msgSuccessfulSentToEmployee")+ (empl.getEmployeeNumber())+"\r\n"));
							}
						}					
					}
				
				
					// Email and export are independent flags. When both are set, the report is
					// exported twice: once under PDFEXPORTPATH for the mail and once under
					// COMMISSIONEXPORTDIR. Each copy gets its own timestamp.
					if (exportReport) {
						// just export					
				    	showMessage(proxyPL,logProcessing, (getSendInvoiceResourceBundle().getString("msgExportEmployee")+ (empl.getEmployeeNumber())+"\r\n"));
			    		
			    		// export PDF file on server
			    		String pathExportPDFEmail=AppServer.getStringSettingValue("COMMISSIONEXPORTDIR")+File.separatorChar+"COMMISSION";
			    		String path=pathExportPDFEmail+File.separatorChar+String.valueOf(empl.getEmployeeNumber());
			    		Calendar cal = Calendar.getInstance();
						String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR)))+
						                  ABSUtil.fill2chars(String.valueOf(1+cal.get(Calendar.MONTH)))+
						                  ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE)))+
						                  ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))+
						                  ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))+
						                  ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));  	
						// The export file name also includes the employee name,
						// "<number>-<name>-<nameDate>", unlike the email file name.
						ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber())+"-"+empl.getName()+"-"+nameDate);
						ren.setPdfExportPath(path);
						ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1,4,1L));
						PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren,
						                                             getSession().getWorkstationCode(),
						                                             getSession().getLocale(),
						                                             "PDF",null,2);
					    showMessage(proxyPL,logProcessing, (getSendInvoiceResourceBundle().getString("msgSuccessfulExportedToEmployee")+ (empl.getEmployeeNumber())+"\r\n"));
						showMessage(proxyPL,logProcessing, (getSendInvoiceResourceBundle().getString("msgFolder")+ (path) + "\r\n"));
					}
				proxyPL.incrementBar();
			}// end while
            }
            else{
            	// With no employees, the bar is given a single unit so the progress run still
            	// completes.
            	proxyPL.setNoOfUnitsBar(1);
            	showMessage(proxyPL,logProcessing, "No Employee to send email / export.\r\n");
            	proxyPL.incrementBar();
            }
		}
		catch(Exception ex){
			// Every failure inside the run, including the deliberate throws above, ends here. No
			// transaction is committed or rolled back in this method.
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			try{
				proxyPL.endProcess(getSession());
				if (trans!=null){
					TransactionManager.getInstance().releaseTransaction(trans);
				}
			}
			catch(Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

		
	public ArrayList getOrderTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList allData = new ArrayList();
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			allData = pdRouteTransaction.getOrderTransactionsForCheckInScreen(trans, conditions);	    
    	}
		catch(Exception ex){
    		ExceptionHandlerServer.handle(ex);
    	}
		finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return allData;		
	}

	public int countRouteTransPerCategory(long routeControl_id,long routeTransCategory_id,boolean approveManually) throws ServerArchipelException{
		Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdRouteTransaction.countRouteTransPerCategory(trans, routeControl_id,routeTransCategory_id,approveManually);
    	}
    	catch(Exception ex){
    		ExceptionHandlerServer.handle(ex);
    	}
    	finally{
    		if (trans != null){
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
    	}
    	// -1 is returned only after a handled exception, which lets callers tell a failure apart
    	// from a real count of 0.
    	return -1;
	}

		
	public void storeAllRouteTransactions(ArrayList<RouteTransaction> routeTransactionList) throws ServerArchipelException{
		Transaction trans = null;
    	try{
    		
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// All updates share one transaction. The first failure rolls back every update in the
    		// list, and a null list also ends in a rollback through the catch.
    		for (RouteTransaction rt : routeTransactionList){
    			pdRouteTransaction.updateRouteTransaction(trans, rt);		
    		}
    		trans.commit();
    	}
    	catch(Exception ex){
    		if (trans!=null){
				trans.rollback();
			}
    		ExceptionHandlerServer.handle(ex);
    	}
    	finally{
    		if (trans!=null){
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
    	}
	}

	
	/**
	 * Checks whether an auto soil quantity exceeds the delivered quantity
	 * @param plpcID
	 * @param quantity                                                     
	 */
	public boolean existsAutoSoilThatExceedsDelQty(long plpcID,int quantity,int dayNr,long standardDeliveryLineID)throws ServerArchipelException{
    	Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdAutoSoilQuantity.existsAutoSoilThatExceedsDelQty(trans, plpcID, quantity, dayNr, standardDeliveryLineID);
    	}
		finally{
    		if(trans !=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}

	
        
	/**
	 * Returns the soil bag tag with the given number, or null on error
	 * @param soilBagTagNumber
	 */
	public PersistentObject getSoilBagTag(String soilBagTagNumber) throws ServerArchipelException{
		Transaction trans = null;
		SoilBagTag sbt = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			sbt = pdSoilBagTag.getSoilBagTag(trans,soilBagTagNumber);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			// Returns null after a handled error. A null result can also mean no tag matches the
			// number.
			return null;
		}
		finally{
			if (trans!=null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return sbt;
	}

	public ArrayList getSoilBagTagNumbersForSoilTicket(long soilTicketID) throws ServerArchipelException {
		Transaction trans=null;
		try{
			trans= TransactionManager.getInstance().getTransaction(getSession());
			return pdSoilBagTag.getSoilBagTagNumbersForSoilTicket(trans,soilTicketID);
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			// Returns null on a handled error.
			return null;
		}finally{			
			// This release has no null check, so a failure inside getTransaction passes a null
			// transaction to releaseTransaction.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	public void updateStatus(String scannedSoilBagTag) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdSoilBagTag.updateStatus(trans,scannedSoilBagTag);
			// Only a successful update is committed. On an exception the transaction is released
			// uncommitted.
			trans.commit();
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void updateASQ(long plpcID,int dayNr,int amount) throws ServerArchipelException{
		Transaction trans=null;
		try{
			trans= TransactionManager.getInstance().getTransaction(getSession());
			pdAutoSoilQuantity.updateASQ(trans, plpcID,dayNr,amount);
			// Only a successful update is committed. On an exception the transaction is released
			// uncommitted.
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}

	
	public void removeASQ(long plpcID,int dayNr) throws ServerArchipelException{
		Transaction trans=null;
		try{
			trans= TransactionManager.getInstance().getTransaction(getSession());
			pdAutoSoilQuantity.removeASQ(trans, plpcID, dayNr);
			// Only a successful removal is committed. On an exception the transaction is released
			// uncommitted.
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}

	/**
	 * This method inserts, updates or removes automatic soil quantities
	 * by comparing the old and the new delivery amounts per day.
	 * - new amount for a day without an asq ==> insert
	 * - changed amount for a day ==> update
	 * - old amount no longer in the new amounts (only when newDelAmounts is not null) ==> remove
	 * @throws ServerArchipelException 
	 */
	public void insertOrUpdateOrRemoveASQ(ArrayList oldDelAmounts, ArrayList newDelAmounts, long plpcID) throws ServerArchipelException {
		// Every insert is committed right away on this one transaction. Updates and removals go
		// through updateASQ and removeASQ, which do not receive this transaction. Any exception
		// goes to the exception handler, and the transaction is always released.
		Transaction trans = null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			AutoSoilQuantity asq; 
			if (newDelAmounts != null)	{
				Iterator itNewDelAmounts = newDelAmounts.iterator();
				// loop through the del amounts and insert/update the asq
				while (itNewDelAmounts.hasNext()) {
					AmountPerDay apdNew = (AmountPerDay)itNewDelAmounts.next();
					// make sure to update if value has changed
					if (oldDelAmounts != null) {
						Iterator itOldDelAmounts = oldDelAmounts.iterator();
						while (itOldDelAmounts.hasNext()) {
							AmountPerDay apdOld = (AmountPerDay)itOldDelAmounts.next();
							// Matching is by day number only. The contains checks further down
							// rely on AmountPerDay equality instead.
							if (apdNew.getDayNumber() == apdOld.getDayNumber()) {
								if (apdNew.getAmount() != apdOld.getAmount()) 
									updateASQ(plpcID, apdNew.getDayNumber(),apdNew.getAmount());
							}
						}
					}
					// new asq -> insert
					if (oldDelAmounts == null && pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpcID,apdNew.getDayNumber()) == -1 || 
							oldDelAmounts != null && !oldDelAmounts.contains(apdNew) && pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpcID,apdNew.getDayNumber()) == -1) {
						asq = new AutoSoilQuantity();
						asq.setDay(new Day(apdNew.getDayNumber()));
						asq.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
						asq.setQuantity(apdNew.getAmount());
						pdAutoSoilQuantity.create(trans, asq);	
						trans.commit();
					}
					// existing asq, new value -> update
					if (oldDelAmounts == null && pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpcID, apdNew.getDayNumber()) != -1 || 
							oldDelAmounts != null && !oldDelAmounts.contains(apdNew) && pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpcID,apdNew.getDayNumber()) != -1) {							
						updateASQ(plpcID, apdNew.getDayNumber(),apdNew.getAmount());
					}
				}					
			}
			// Removal needs both lists. With a null newDelAmounts nothing is inserted, updated or
			// removed, even when old amounts exist.
			if (oldDelAmounts != null) {
				Iterator itOldDelAmounts = oldDelAmounts.iterator();
				while (itOldDelAmounts.hasNext()) {
					AmountPerDay apdOld = (AmountPerDay)itOldDelAmounts.next();
					// old delivery removed -> remove asq
					if (newDelAmounts != null && !newDelAmounts.contains(apdOld)) 
						removeASQ(plpcID, apdOld.getDayNumber());
				}
			}	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Returns true as soon as one day's amount was lowered and an automatic soil quantity exceeds
	 * the lowered amount. Increases, unchanged amounts and changes to or from zero are ignored.
	 * Both lists are iterated without null checks.
	 */
	public boolean existsAutoSoil(ArrayList oldDelAmounts, ArrayList newDelAmounts, long plpcID, long sdlID) throws ServerArchipelException {
		Transaction trans = null;
		boolean existAutoSoil = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Iterator itNewDelAmounts = newDelAmounts.iterator();
			while (itNewDelAmounts.hasNext()) {
				AmountPerDay apdNew = (AmountPerDay) itNewDelAmounts.next();
				Iterator itOldDelAmounts = oldDelAmounts.iterator();
				while (itOldDelAmounts.hasNext()) {
					AmountPerDay apdOld = (AmountPerDay) itOldDelAmounts.next();
					if (apdNew.getDayNumber() == apdOld.getDayNumber()) {
						if (apdNew.getAmount() != apdOld.getAmount()) {
							// Both amounts must be positive, so setting a day to zero, or filling
							// an empty day, never triggers the check.
							if (apdNew.getAmount() > 0 && apdOld.getAmount() > 0) {
								if (apdNew.getAmount() < apdOld.getAmount()) {
									existAutoSoil = existsAutoSoilThatExceedsDelQty(plpcID, apdNew.getAmount(), apdNew.getDayNumber(), sdlID);
									// Stops at the first day that conflicts, because one is enough
									// to answer the question.
									if (existAutoSoil)
										return existAutoSoil;
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		// False when no day was lowered, or when an exception reached the handler.
		return existAutoSoil;
	}

	public boolean existsInvoiceFinalized(ArrayList invoiceHeaderIDs)	throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.existsInvoiceFinalized(trans, invoiceHeaderIDs);
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	@Override
	public String getEmailAddressForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getEmailAddressForInvoiceHeader(trans, invoiceHeaderID);
		}
		catch (Exception ex)	{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}				
	}

	@Override
	public TaxGroup getDefaultMiscTaxGroup(long invLineTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLineType.getDefaultMiscTaxGroup(trans, invLineTypeID);
		}
		catch (Exception ex)	{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	@Override
	public TurnoverGroup getDefaultMiscTurnoverGroup() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=TransactionManager.getInstance().getTransaction(getSession());
			// The turnover group is always read from the fixed invoice line type 15. The caller
			// passes no type.
			return pdInvoiceLineType.getTurnoverGroupOfInvoiceLineType(trans, 15);
		}
		catch (Exception ex)	{
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	@Override
	public int hasOrdersPending(long routeControl_id, long routeTransCategory_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteTransaction.hasOrdersPending(trans, routeControl_id, routeTransCategory_id);
		}
		catch(Exception ex)	{
			ExceptionHandlerServer.handle(ex);
			// -1 tells the caller the lookup failed, as opposed to a real count.
			return -1;
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
			
	}

	@Override
	public boolean existsInvoiceLineForContractPOCustomer(long contractPurchaseOrderID, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceLine.existsInvoiceLineForContractPOCustomer(trans, contractPurchaseOrderID, customerID);
		}
		catch(Exception ex)	{
			// Any failure is swallowed and reported as no invoice line.
			return false;
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	@Override
	public ArrayList getAllStops(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop, boolean isSettlementActive) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStop.getCollection(trans, sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop, isSettlementActive);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally {
			// Released without a null check, unlike most methods here.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	private IPricesPDHelper getPdPrices() {
		return new PricesPDHelper();
	}

	
	@Override
	public ArrayList<Boolean> existNotesForCancelStop(long stopId) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.existNotesForCancelStop(trans, stopId);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Null is returned only when the lookup threw.
		return null;
	}

	
	private ABSResourceBundle getSendInvoiceResourceBundle() {
		return getResourceBundle("SendInvoice_Res");
	}

	
	public ArrayList<LegalEntity> getAllLegalEntities(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdLegalEntity.getCollectionForGrid(trans, sc);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	public boolean existsLegalEntity() throws ServerArchipelException {
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdLegalEntity.existsLegalEntity(trans);
		}
		catch (Exception ex)	{
			// A failure is reported as no legal entity existing.
			return false;
		}
		finally		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	@Override
	public void updateStop(Stop stop, boolean updateRouteControlEmailStatusCNT) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The stop and the route control email counter are written in the same transaction,
			// with one commit, so either both persist or neither does.
			pdStop.store(trans, stop);
			if (updateRouteControlEmailStatusCNT)	
				pdRouteControl.updateEmailCNTUsageRpt(trans, stop.getRouteControl().getID(), true);
			trans.commit();
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public boolean areRoutesUnlinked(ArrayList routes) throws ServerArchipelException	{
		Transaction trans = null;
		try	{
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.calculateDnNotLinked(trans,routes);
		}
		finally	{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}				
	}

	
	public PersistentObject getCustomerDownPayment(long customerID,long customerDownPaymentID)	throws ServerArchipelException {
		Transaction trans = null;
		// The customer and the ID must be set before load, because load and loadDetails work on
		// this object. The details are loaded after the header.
		CustomerDownPayment obj = new CustomerDownPayment();

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			obj.setCustomer(new Customer(customerID));
			obj.setID(customerDownPaymentID);
			pdCustomerDownPayment.load(trans, obj);
			pdCustomerDownPayment.loadDetails(trans, obj);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return obj;
	}

	
	public void deleteCustomerDownPayment(long customerDownPaymentID) throws ServerArchipelException	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdCustomerDownPayment.remove(trans, customerDownPaymentID);
			trans.commit();
		} 
		catch(Exception ex) {
			// The removal is rolled back before the handler runs, so a failed delete leaves
			// nothing pending.
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	public boolean isInvoiceLineTypeDefinedPerPlant(int type) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(trans,type);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(SelectionCriteria sc)
		throws ServerArchipelException	{
		Transaction trans = null;
		ArrayList<CustomerDownPaymentInvLine> list = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			list = pdCustomerDownPaymentInvLine.getCustomerDownPaymentHistoryLines(trans, sc);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return list;
	}

	
	public boolean existsCustomerDownPaymentOverlap(long customerDownPaymentID, long customerID, long costCenterID, long lStartDate, long lEndDate)
		throws ServerArchipelException {
		Transaction trans = null;
		// The epoch-style longs are converted to dates before any transaction is opened.
		Date startDate = ABSUtil.fromLongToDate(lStartDate);
		Date endDate = ABSUtil.fromLongToDate(lEndDate);
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerDownPayment.existsCustomerDownPaymentOverlap(trans, customerDownPaymentID, customerID, costCenterID, startDate, endDate);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	public boolean existsMultiplePaymentTerms(long customerDownPaymentID, long customerID, long paymentTermsID) throws ServerArchipelException	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerDownPayment.existsMultiplePaymentTerms(trans, customerDownPaymentID, customerID, paymentTermsID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public boolean isCustDebtor(long cust_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isCustDebtor(trans, cust_id);
		}
		catch(Exception ex) {
			// Any failure is reported as not a debtor.
			return false;
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);	
		}
	}

	@Override
	public void updateBusinessUnitInvoicePeriodCloseDate(long buId, long invoicePeriodCloseDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The business unit close date and the customer activity cut-off date are set to the
			// same converted date and committed together.
			pdBusinessUnit.updateBusinessUnitInvoicePeriodCloseDate(trans, buId, ABSUtil.fromLongToDate(invoicePeriodCloseDate));
			// also save the cut off date for the customer activities of the business unit
			pdCustomerActivities.updateCutOffDateForCustomerActivities(trans, ABSUtil.fromLongToDate(invoicePeriodCloseDate), buId);
			trans.commit();
		}
		catch(Exception ex) {
			// On failure there is no explicit rollback here. The transaction is only released.
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);	
		}
	}

	@Override
	public boolean areThereCustomerActivitiesNotInvoced(long buId, long invoicePeriodCloseDate) throws ServerArchipelException {
		Transaction trans = null;
		boolean areCustActiv = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			areCustActiv = pdCustomerActivities.areThereCustomerActivitiesNotInvoced(trans, buId, ABSUtil.fromLongToDate(invoicePeriodCloseDate));
			// Logging starts before the transaction is released. It runs in a background task, so
			// this method does not wait for it.
			logCustomerActivitiesNotInvoiced(areCustActiv, invoicePeriodCloseDate);
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// A failure returns false, the same as there being no uninvoiced activities.
			return false;
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);	
		}
		
		return areCustActiv;
	}

	
	/**
	 * This method logs, in a background task, the customer activities that are
	 * not invoiced up to the invoice period close date
	 * @param areCustActiv
	 * @param invoicePeriodCloseDate
	 * @throws ServerArchipelException
	 */
	public void logCustomerActivitiesNotInvoiced(boolean areCustActiv, long invoicePeriodCloseDate) throws ServerArchipelException {
		ExecutorService service = null;
		try {
			// The task runs on another thread, so it gets its own session for the current business
			// unit, carrying over the caller's user profile.
			BusinessUnit bu = getSession().getCurrentBusinessUnit();
			Session ds = makeDummySession(bu);
			ds.setSysUserProfile(getSession().getSysUserProfile());
			// An executor is created even when nothing is submitted. The finally block shuts it
			// down in both cases.
			service = Executors.newSingleThreadExecutor();
			if (areCustActiv) {
				service.submit(() -> {
					Transaction trans = null;
					try {
						// The nested session makes getSession() inside the task resolve to the
						// dummy session, not the caller's. It is ended in the finally block even
						// when the lookup fails.
						AppServer.startNestedSession(ds);
						trans = TransactionManager.getInstance().getTransaction(getSession());
						this.billingService.getCustomerActivitiesNotInvoced(trans,  getSession().getCurrentBusinessUnit().getID(), ABSUtil.fromLongToDate(invoicePeriodCloseDate));			
					
					}catch(Exception ex1) {
						// Errors in the task are only logged, because there is no caller left to
						// receive them.
						ExceptionHandlerServer.addToLog(ex1.getMessage());
					}
					finally {
						if (trans != null)
							TransactionManager.getInstance().releaseTransaction(trans);
						AppServer.endNestedSession();
					}
				});
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			// shutdown lets the submitted task run to completion but does not wait for it. The
			// executor accepts no further work.
			if (service != null) 
				service.shutdown();
		}		
	}

	@Override
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerActivities.getMinimumCutOffDateForCurrentBusinessUnit(trans);	
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// -999 marks a failed lookup, as distinct from a real cut-off date.
			return -999;
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);	
		}
	}

	
	@Override
	public ArrayList<StatementLine> getStatementLinesForInvoiceHeaderID(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc1 = new SelectionCriteria();
			// Statement lines are selected by their statementHeader matching the given ID.
			sc1.addCondition("statementHeader", 1, id, 9);
			
			return pdStatementLine.getCollection(trans, sc1);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			// Released without a null check, unlike most methods here.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
 }
