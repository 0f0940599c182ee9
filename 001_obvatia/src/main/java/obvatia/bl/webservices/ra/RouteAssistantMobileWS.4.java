package obvatia.bl.webservices.ra;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.plant.Employee;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

    public String uploadRouteData(String appVersion, String operationName, String mobileUser, String plantCode,
            String mobileDeviceCode, List<TransactionDTO> transactionList) throws
            ServerArchipelException, WebServicesException, Exception {
        Transaction trans = null;
        Timestamp today = null;
        List<TransactionDTO> transList = transactionList;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);

            validateRequest(trans, plantCode, mobileDeviceCode, mobileUser, operationName);
            session.setWorkstation(mobileDevice.getPackingAssistantWorkstation());

            writeMessage("");
            writeMessage("START uploadRouteData for user " + mobileUser + " from plant " +
                    plantCode + " mobile device " + mobileDeviceCode);
            writeMessage("RA version:" + appVersion);
            if (debugLevel >= 6) {
                writeDebug("Received Transaction List :");
                for (TransactionDTO itTrans : transactionList) {
                    writeDebug(itTrans.toString());
                }
            }

            Map allInvoiceAdjAndSettleTransHM = null;
            List<TransactionDTO> allRouteTrans = null;
            List<TransactionDTO> allRouteSafety = null;
            List<TransactionDTO> allStopTrans = null;
            List<TransactionDTO> allGarmentTrans = null;
            List<TransactionDTO> allGramentFlagTrans = null;
            List<TransactionDTO> allGramentReplaceTrans = null;
            List<TransactionDTO> allGarmentSoilTrans = null;
            List<TransactionDTO> allDeliveryTrans = null;
            List<TransactionDTO> allGarmentScanReturnTrans = null;

            //going through all transactions we have received
            writeMessage("Start Import Transactions");
            // A null or empty list skips the bucketing, so every list stays null. Each processor
            // below is still called and must accept a null list.
            if (transList != null && transList.size() > 0) {
                TransactionDTO transDTO = null;
                ListIterator<TransactionDTO> transItr = transList.listIterator();
                int transType = -1;

                // Each transaction goes to exactly one bucket, based on its type range, and keeps
                // the order in which it was received. Types that match no range, such as 802 or
                // anything above 804, are silently dropped.
                while (transItr.hasNext()) {
                    transDTO = transItr.next();

                    transType = transDTO.getType();

                    //process routes
                    if (transType >= 100 && transType <= 101) {
                        // Lists are created only when the first matching transaction arrives, so a
                        // category with no transactions is passed on as null rather than as an
                        // empty list.
                        if (allRouteTrans == null) {
                            allRouteTrans = new ArrayList();
                        }
                        allRouteTrans.add(transDTO);

                        //process route safety
                    } else if (transType >= 102 && transType <= 103) {
                        if (allRouteSafety == null) {
                            allRouteSafety = new ArrayList();
                        }
                        allRouteSafety.add(transDTO);

                        //process stops
                    } else if (transType >= 200 && transType <= 299) {
                        if (allStopTrans == null) {
                            allStopTrans = new ArrayList();
                        }
                        allStopTrans.add(transDTO);

                        //process garments, except types 308, 309 and 310
                    } else if (transType >= 300 && transType <= 399
                            && transType != 308 && transType != 309 && transType != 310) {
                        if (allGarmentTrans == null) {
                            allGarmentTrans = new ArrayList();
                        }
                        allGarmentTrans.add(transDTO);

                        //process deliveries
                    } else if (transType >= 400 && transType <= 499) {
                        if (allDeliveryTrans == null) {
                            allDeliveryTrans = new ArrayList();
                        }
                        allDeliveryTrans.add(transDTO);

                        //types 500-699 are not processed here
                    } else if (transType >= 500 && transType <= 599) {
                    } else if (transType >= 600 && transType <= 699) {
                        //process invoice adjustements and settlement
                    } else if ((transType >= 700 && transType <= 704) || transType == 310) {
                        if (allInvoiceAdjAndSettleTransHM == null) {
                            allInvoiceAdjAndSettleTransHM = new HashMap();
                        }

                        ArrayList allInAdjAndSettleTrans = (ArrayList) allInvoiceAdjAndSettleTransHM.get(transDTO.getInvoiceID());
                        if (allInAdjAndSettleTrans == null) {
                            allInAdjAndSettleTrans = new ArrayList();
                        }
                        allInAdjAndSettleTrans.add(transDTO);
                        allInvoiceAdjAndSettleTransHM.put(transDTO.getInvoiceID(), allInAdjAndSettleTrans);

                        //process all Flag transactions
                    } else if (transType == 800) {
                        if (allGramentFlagTrans == null) {
                            allGramentFlagTrans = new ArrayList();
                        }
                        allGramentFlagTrans.add(transDTO);

                        //process all Garment Replace
                    } else if (transType == 801) {
                        if (allGramentReplaceTrans == null) {
                            allGramentReplaceTrans = new ArrayList();
                        }
                        allGramentReplaceTrans.add(transDTO);

                        //process all Garment Soil
                    } else if (transType == 803) {
                        if (allGarmentSoilTrans == null) {
                            allGarmentSoilTrans = new ArrayList();
                        }
                        allGarmentSoilTrans.add(transDTO);

                    } else if (transType == 804) {
                        if (allGarmentScanReturnTrans == null) {
                            allGarmentScanReturnTrans = new ArrayList();
                        }
                        allGarmentScanReturnTrans.add(transDTO);
                    }
                }
            }

            // The processors run in a fixed order: deliveries, garments, flags, replacements,
            // soil, invoice adjustments and settlements, stops, route safety, routes, then scan
            // returns. Route end (type 101) reads stops and deliveries and pickups, so those must
            // be stored before processRouteTransactions runs.
            RAMobileDelivery raDelivery = new RAMobileDelivery(session, getPlant(), getRaLog());
            raDelivery.setMobileDevice(mobileDevice);
            raDelivery.processDeliveryTransactions(trans, allDeliveryTrans);

            processAllGarmentTransactions(trans, allGarmentTrans);

            processAllGarmentFlagTransactions(trans, allGramentFlagTrans);
            processAllGarmentReplaceTransactions(trans, allGramentReplaceTrans);

            processAllGarmentSoilTransactions(trans, allGarmentSoilTrans, mobileDeviceCode);

            RAMobileInvoicing raInvoicing = new RAMobileInvoicing(session, getPlant(), getRaLog());
            raInvoicing.setMobileDevice(mobileDevice);
            raInvoicing.processAllInvoicesAdjAndSettleTransactions(trans, allInvoiceAdjAndSettleTransHM);

            //create stops
            processStopTransactions(trans, allStopTrans);

            processRouteSafetyTransactions(trans, allRouteSafety);

            processRouteTransactions(trans, allRouteTrans, appVersion);

            //process the scan return garments
            RAMobileGarmentScanReturn raScanReturn = new RAMobileGarmentScanReturn(session, getPlant(), getRaLog());
            raScanReturn.setMobileDevice(mobileDevice);
            raScanReturn.processAllGarmentScanReturnTransactions(trans, allGarmentScanReturnTrans);

            // One commit covers every category processed above, so a failure in any processor
            // before this point rolls back the whole upload, not only the failing category.
            trans.commit();

            writeMessage("End Import Transactions");
        } catch (WebServicesException webSrvEx) {
            writeError("Error uploadRouteData from ABSSolute ! " +
                    webSrvEx.getErrorCode() +
                    webSrvEx.getMessage(), webSrvEx);
            throw webSrvEx;
        } catch (Exception ex) {
            writeError("Error uploadRouteData from ABSSolute ! " + ex.getMessage(), ex);
            if (trans != null) {
                trans.rollback();
            }
            throw ex;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }

            today = new Timestamp(System.currentTimeMillis());
            writeMessage("END uploadRouteData " + sdftLogUS.format(today));
            if (raLog != null) {
                raLog.close();
            }
        }
        return "OK";
    }

    //processing the transactions related to the route assistant
    public void processRouteTransactions(Transaction trans, List<TransactionDTO> allRouteTrans, String appVersion) throws
            ServerArchipelException, WebServicesException, Exception {
        // A null or empty list is a normal case: it is logged and the method returns without
        // touching the database.
        if (allRouteTrans == null || allRouteTrans.size() <= 0) {
            writeMessage("No Route Transactions found to import!");
            return;
        }
        String msgError = "";

        try {
            ListIterator routeTransIt = (ListIterator) allRouteTrans.listIterator();
            TransactionDTO transDTO = null;
            writeMessage("START processing Route Transactions ");

            RouteControl rc;
            long routeControlID = -1l;

            while (routeTransIt.hasNext()) {

                transDTO = (TransactionDTO) routeTransIt.next();

                routeControlID = transDTO.getRouteID();
                rc = new RouteControl(routeControlID);
                pdRouteControl.loadInfo(trans, rc);
                // updateRt begins as true for every transaction, because it is declared inside the
                // loop. It is set to false only when no RouteTransaction of the same type exists
                // yet for this route, which chooses create over store.
                boolean updateRt = true;

                switch (transDTO.getType()) {

                    case 100:
                        writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_START_ROUTE transaction!");

                        // The start time comes from the raw epoch value longDate1.
                        rc.setStartTime(getTimeValue(transDTO.getLongDate1()));//dont use getDateValue1 use getLongDate1
                        rc.setStartMileage(transDTO.getDouble1());//set the start mileage

                        // The major version is the text before the first dot of appVersion, for
                        // example "3.12.1" gives 3. A null appVersion or a non-numeric first part
                        // throws here, and the catch below reports it as error 999.
                        String[] parts = appVersion.split("\\.");

                        if (transDTO.getLongDate2() != null) {
                            rc.setDrivingDate(ABSUtil.fromLongToDate(transDTO.getLongDate2()));
                        }

                        int majorVersionApp = Integer.parseInt(parts[0]);
                        rc.setRaandroidversion(majorVersionApp);

                        msgError = "Storing routecontrol error";
                        pdRouteControl.store(trans, rc);
                        writeMessage("Store route: routecontrol ID =  " + routeControlID + " " +
                                "StartTime = " + rc.getStartTime() + " " +
                                "StartMileage = " + rc.getStartMileage());

                        // The check-in record is a copy of the start data that has already been
                        // approved: status 1, approved now by the transaction's system user. An
                        // existing record of type 100 for this route is overwritten rather than
                        // duplicated.
                        if (useRouteCheckInScreen) {

                            RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(trans, 100, routeControlID);

                            if (rt == null) {
                                rt = new RouteTransaction();
                                updateRt = false;
                            }

                            rt.setRouteTransactionType(new RouteTransactionType(100L));
                            rt.setRouteControl(new RouteControl(routeControlID));
                            rt.setMobileDevice(mobileDevice);
                            rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                            rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
                            rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
                            rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                            rt.setApprovalStatus(1);
                            rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
                            rt.setApprovedBySystemUserID(trans.getSysUserID());
                            rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
                            rt.setDoubleValue1(transDTO.getDouble1());
                            if (transDTO.getLongDate2() != null) {
                                rt.setDateValue2(ABSUtil.fromLongToDate(transDTO.getLongDate2()));
                            }

                            try {
                                if (updateRt) {
                                    pdRouteTransaction.store(trans, rt);
                                } else {
                                    pdRouteTransaction.create(trans, rt);
                                }
                            } catch (Exception ex) {
                                writeError("Error occurred while creating RouteTransaction for "
                                        + "ROUTE_TRANSACTION_START_ROUTE transactiontype "
                                        + msgError, ex);
                            }
                        }
                        break;

                    case 101:

                        writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_END_ROUTE transaction!");

                        // Date and time both come from longDate1. The return date is replaced
                        // further down, once it is compared with the start time.
                        rc.setReturnDate(ABSUtil.fromLongToDate(transDTO.getLongDate1()));
                        rc.setReturnTime(getTimeValue(transDTO.getLongDate1()));
                        rc.setEndMileage(transDTO.getDouble1());//set the end mileage

                        // Expenses and the voucher amount are set only when the device sent them,
                        // so a null value keeps whatever the RouteControl already had.
                        if (transDTO.getDouble2() != null) {
                            rc.setExpenseparking(transDTO.getDouble2());
                        }
                        if (transDTO.getDouble3() != null) {
                            rc.setExpensetolls(transDTO.getDouble3());
                        }
                        if (transDTO.getDouble4() != null) {
                            rc.setExpensefuel(transDTO.getDouble4());
                        }
                        if (transDTO.getDouble5() != null) {
                            rc.setExpenserepair(transDTO.getDouble5());
                        }
                        if (transDTO.getDouble6() != null) {
                            rc.setExpensefood(transDTO.getDouble6());
                        }
                        if (transDTO.getDouble7() != null) {
                            rc.setExpenselodging(transDTO.getDouble7());
                        }
                        if (transDTO.getDouble8() != null) {
                            rc.setVoucherAmount(transDTO.getDouble8());
                        }

                        //if RC is relief and driver is set
                        if (transDTO.getLong2() != null && transDTO.getLong2() > 0l && transDTO.getLong1() != null && transDTO.getLong1() > 0l) {

                            rc.setReliefDriver(true);
                            Employee e = new Employee(transDTO.getLong1().longValue());
                            e.setEmployeeNumber(transDTO.getLong2());
                            rc.setDriver(e);
                        }

                        /*Change truck mileage*/
                        msgError = "Truck Mileage was not updated on route import due an error !";
                        // This needs the loaded route to have a truck and a plant, because a null
                        // for either one throws here and aborts the whole upload with error 999.
                        pdTruck.updateTruckMileage(trans, rc.getTruck().getCode(), rc.getPlant().getID(), rc.getEndMileage());

                        //set return day
                        if (rc.getReturnTime() != null && ABSUtil.compareTimes(rc.getStartTime(), rc.getReturnTime()) <= 0) {//the order of dates is correct
                            rc.setReturnDate(rc.getDrivingDate());
                        } else { //returned after midnight
                            rc.setReturnDate(ABSUtil.getDatePlusDays(rc.getDrivingDate(), 1));
                        }

                        msgError = "Storing routecontrol error";

                        // Status 2 is written together with the end data in the single store call
                        // below.
                        rc.setPocketPCStatus(2);

                        if (hasKNTModuleActive) {
                            boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(trans, rc.getID());
                            rc.setEmailStatusCNTUsageRPT((b ? 1 : 0));
                        }

                        pdRouteControl.store(trans, rc);
                        writeMessage("Stored route: routecontrol ID =  " + routeControlID + " " +
                                "ReturnTime = " + rc.getReturnTime() + " " +
                                "EndMileage = " + rc.getEndMileage());

                        //treat straight even exchage
                        msgError = "Process straight even exchage error ";
                        writeMessage("Start - Processing StraightEvenReturn/Deliveries and PickUps", 6);
                        // Errors from the straight even return step are logged and swallowed, so
                        // the route end stays stored even when this step fails.
                        try {
                            ArrayList<DeliveryOrPickUp> srList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(trans, rc, -1l, -1l, true, true, false);
                            straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(trans, rc, srList, true);
                            straightEvenReturnProcessing.processDeliveriesAndPickUps(trans, rc, srList);

                            writeMessage("End - Processing StraightEvenReturn/Deliveries and PickUps", 6);
                        } catch (ServerArchipelException ex) {
                            writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", ex);
                        } catch (Exception e) {
                            writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", e);
                        }

                        if (useRouteCheckInScreen) {

                            RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(trans, 101, routeControlID);

                            if (rt == null) {
                                rt = new RouteTransaction();
                                updateRt = false;
                            }

                            rt.setRouteTransactionType(new RouteTransactionType(101L));
                            rt.setRouteControl(new RouteControl(transDTO.getRouteID().longValue()));
                            rt.setMobileDevice(mobileDevice);
                            rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                            rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
                            rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
                            rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                            rt.setApprovalStatus(1);
                            rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
                            rt.setApprovedBySystemUserID(trans.getSysUserID());
                            rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
                            rt.setDoubleValue1(transDTO.getDouble1());
                            if (transDTO.getDouble2() != null) {
                                rt.setDoubleValue2(transDTO.getDouble2());
                            }
                            if (transDTO.getDouble3() != null) {
                                rt.setDoubleValue3(transDTO.getDouble3());
                            }
                            if (transDTO.getDouble4() != null) {
                                rt.setDoubleValue4(transDTO.getDouble4());
                            }
                            if (transDTO.getDouble5() != null) {
                                rt.setDoubleValue5(transDTO.getDouble5());
                            }
                            if (transDTO.getDouble6() != null) {
                                rt.setDoubleValue6(transDTO.getDouble6());
                            }
                            if (transDTO.getDouble7() != null) {
                                rt.setDoubleValue7(transDTO.getDouble7());
                            }
                            if (transDTO.getDouble8() != null) {
                                rt.setDoubleValue8(transDTO.getDouble8());
                            }

                            try {
                                if (updateRt) {
                                    pdRouteTransaction.store(trans, rt);
                                } else {
                                    pdRouteTransaction.create(trans, rt);
                                }
                            } catch (Exception ex) {
                                writeError("Error occurred while creating RouteTransaction for "
                                        + "ROUTE_TRANSACTION_END_ROUTE transactiontype "
                                        + msgError, ex);
                            }
                        }

                        break;
                    default:
                        break;
                }//end switch
            }//end while
        } catch (RuntimeException re) {
            // Runtime exceptions, for example a number format error or a null value, are reported
            // as WebServicesException code 999. The outer method rethrows that code without
            // rolling back.
            writeError("Error occurred on upload while processing Route Transactions. " + msgError, re);
            throw new WebServicesException("999");
        } catch (Exception e) {
            writeError("Error occurred on upload while processing Route Transactions. " + msgError, e);
            throw new WebServicesException("999");
        } finally {
            writeMessage("END processing Route Transactions");
        }
    }

    /**
     * This adds loss data to an invoice line DTO. A line of type 16 is flagged "Y" when it has a
     * special-charge percentage for loss, and a line of type 9 gets its wearer inventory ID.
     * Lookup errors are logged and leave the field unset.
     */
    private void fillInvoiceLineDTOLossInfo(Transaction trans, InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine) {

        invoiceLineDTO.setLossWeeksToGo(invoiceLine.getLossWeeksToGo());

        //loss invoicing
        if (invoiceLine.getInvoiceLineType().getID() == 16L) {
            try {
                if (pdInvoiceLine.hasSpecialChargeLinePercForLoss(trans, invoiceLine.getID())) {
                    invoiceLineDTO.setLossSpecialCharge("Y");
                }
            } catch (ServerArchipelException e) {
                writeError("", e);
            }
        }

        if (invoiceLine.getInvoiceLineType().getID() == 9L) {
            try {
                invoiceLineDTO.setExtWearerInventoryID(pdInvoiceLine.getWearerInventoryIdForInvoiceLine(trans, invoiceLine.getID()));
            } catch (ServerArchipelException e) {
                writeError("", e);
            }
        }

    }

    /**
     * This returns an empty string when the object has no description in the plant language, so
     * the export never contains a null.
     */
    protected String getDescriptionToExport(PersistentObjectDesc poDesc, Language plantLanguage) {
        DescriptionObject dObj = poDesc.getDescription(plantLanguage);
        if (dObj == null) {
            return "";
        } else {
            return dObj.getDescription();
        }
    }
}
