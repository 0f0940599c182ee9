package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.CGPCountButtonDTO;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransTypeReasonCode;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.billing.DTORouteInfoCGP;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {

    private transient IPDRouteControl pdRouteControl;

    private transient IPDInvoiceLine pdInvoiceLine;

    private transient IPDARTransaction pdARTransaction;

    private transient IPDSoilCount pdSoilCount;

    private transient IPDSoilCountLine pdSoilCountLine;

    private transient IPDCustomerActivities pdCustomerActivities;

    private transient IPDStop pdStop;

    private transient IPDBusinessUnit pdBusinessUnit;

    private transient IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;

    private transient IPDDistributionPoint pdDistributionPoint;

    private transient IPDDeliveryVariations pdDeliveryVariations;

    private transient IPDCleanCountDelivery pdCleanCountDelivery;

    private transient IPDRouteTransTypeReasonCode pdRouteTransTypeReasonCode;

    private transient IPDRouteTransaction pdRouteTransaction;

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

}
