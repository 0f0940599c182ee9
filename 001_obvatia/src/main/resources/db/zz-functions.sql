-- Database functions and packages the code's SQL calls, as H2 aliases of Java functions in
-- stubs/dbfunctions (each class says what it stands in for). A package is a schema of its name.
-- Named to load after every schema file (the loader runs them in name order) and before the seeds.

CREATE ALIAS IF NOT EXISTS F_GETAVGPURCHASEPRICE FOR 'dbfunctions.StockPrices.getAvgPurchasePrice';
CREATE ALIAS IF NOT EXISTS F_ASSIGNEDDN FOR 'dbfunctions.RouteControls.assignedDN';

CREATE ALIAS IF NOT EXISTS F_GET_RQA FOR 'dbfunctions.RentalQuantities.getRqa';
CREATE ALIAS IF NOT EXISTS F_GET_RQA_FORRELLOANBILLING FOR 'dbfunctions.RentalQuantities.getRqaForRelLoanBilling';
CREATE ALIAS IF NOT EXISTS F_GET_RQA_PLPD FOR 'dbfunctions.RentalQuantities.getRqaPlpd';
CREATE ALIAS IF NOT EXISTS F_GET_RQA_FORRELLOANBILL_PLPD FOR 'dbfunctions.RentalQuantities.getRqaForRelLoanBillPlpd';
CREATE ALIAS IF NOT EXISTS F_GET_OSIA FOR 'dbfunctions.RentalQuantities.getOsia';
CREATE ALIAS IF NOT EXISTS F_GET_OSIA_PLPD FOR 'dbfunctions.RentalQuantities.getOsiaPlpd';

CREATE SCHEMA IF NOT EXISTS PACK_TRADE;
CREATE ALIAS IF NOT EXISTS PACK_TRADE.GETSALESORDERLINESTOTALAMOUNT FOR 'dbfunctions.PackTrade.getSalesOrderLinesTotalAmount';
CREATE ALIAS IF NOT EXISTS PACK_TRADE.GETSALESORDLINESTOTALDISC FOR 'dbfunctions.PackTrade.getSalesOrdLinesTotalDisc';
CREATE ALIAS IF NOT EXISTS PACK_TRADE.GETSALESORDERLINESTOTALNETAMT FOR 'dbfunctions.PackTrade.getSalesOrderLinesTotalNetAmt';
CREATE ALIAS IF NOT EXISTS PACK_TRADE.GETSALESORDERLINESEMBLTOTALAMT FOR 'dbfunctions.PackTrade.getSalesOrderLinesEmblTotalAmt';
CREATE ALIAS IF NOT EXISTS PACK_TRADE.GETSALESORDLINESEMBTOTDISC FOR 'dbfunctions.PackTrade.getSalesOrdLinesEmbTotDisc';
CREATE ALIAS IF NOT EXISTS PACK_TRADE.GETSALESORDLINESEMBTOTNETAMT FOR 'dbfunctions.PackTrade.getSalesOrdLinesEmbTotNetAmt';
CREATE ALIAS IF NOT EXISTS PACK_TRADE.GETSALESORDERTHEORETICALWEIGHT FOR 'dbfunctions.PackTrade.getSalesOrderTheoreticalWeight';

CREATE SCHEMA IF NOT EXISTS PACK_SORT;
CREATE ALIAS IF NOT EXISTS PACK_SORT.ISCUSTOMERVISITDATEINT FOR 'dbfunctions.PackSort.isCustomerVisitDateInt';
CREATE ALIAS IF NOT EXISTS PACK_SORT.ISDEPARTMENTDELIVERYDAYINT FOR 'dbfunctions.PackSort.isDepartmentDeliveryDayInt';

CREATE ALIAS IF NOT EXISTS F_GETCUSTCOSTSPECCODE FOR 'dbfunctions.CostSpecifications.getCustCostSpecCode';
CREATE ALIAS IF NOT EXISTS F_GETCUSTCOSTSPECDESC FOR 'dbfunctions.CostSpecifications.getCustCostSpecDesc';

CREATE ALIAS IF NOT EXISTS EMPTY_BLOB FOR 'dbfunctions.BuiltIns.emptyBlob';
CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR 'dbfunctions.BuiltIns.toNumber';
CREATE ALIAS IF NOT EXISTS FSGET_IDCODELENGTHS FOR 'dbfunctions.IdCodeLengths.getIdCodeLengths';

CREATE SCHEMA IF NOT EXISTS PACK_PRICE;
CREATE ALIAS IF NOT EXISTS PACK_PRICE.RENT_PRICE FOR 'dbfunctions.PackPrice.rentPrice';
CREATE ALIAS IF NOT EXISTS PACK_PRICE.WASH_PRICE FOR 'dbfunctions.PackPrice.washPrice';
CREATE ALIAS IF NOT EXISTS PACK_PRICE.WASH_DISCOUNT FOR 'dbfunctions.PackPrice.washDiscount';
CREATE ALIAS IF NOT EXISTS PACK_PRICE.WEIGHT_PRICE FOR 'dbfunctions.PackPrice.weightPrice';

CREATE SCHEMA IF NOT EXISTS PACK_MULTIREAD;
CREATE ALIAS IF NOT EXISTS PACK_MULTIREAD.PROCESSBATCH FOR 'dbfunctions.PackMultiRead.processBatch';
CREATE ALIAS IF NOT EXISTS PACK_MULTIREAD.PROCESSUNATTENDED FOR 'dbfunctions.PackMultiRead.processUnattended';
CREATE ALIAS IF NOT EXISTS PACK_MULTIREAD.PROCESSSTACKCHECK FOR 'dbfunctions.PackMultiRead.processStackCheck';
CREATE ALIAS IF NOT EXISTS PACK_MULTIREAD.PROCESSUPPHASE FOR 'dbfunctions.PackMultiRead.processUpPhase';
CREATE ALIAS IF NOT EXISTS PACK_MULTIREAD.COMPLETEBUNDLEOUTSCAN FOR 'dbfunctions.PackMultiRead.completeBundleOutscan';
CREATE ALIAS IF NOT EXISTS PACK_MULTIREAD.COMPLETEBUNDLERECEIVESCAN FOR 'dbfunctions.PackMultiRead.completeBundleReceiveScan';
CREATE ALIAS IF NOT EXISTS PACK_MULTIREAD.ADDBUNDLECONTENTS FOR 'dbfunctions.PackMultiRead.addBundleContents';
CREATE ALIAS IF NOT EXISTS PACK_MULTIREAD.PROCESSCOUNTS FOR 'dbfunctions.PackMultiRead.processCounts';
CREATE ALIAS IF NOT EXISTS PACK_MULTIREAD.PROCESSRECEIVEFROMLAUNDRY FOR 'dbfunctions.PackMultiRead.processReceiveFromLaundry';
CREATE ALIAS IF NOT EXISTS PACK_MULTIREAD.PROCESSSENDTOLAUNDRY FOR 'dbfunctions.PackMultiRead.processSendToLaundry';

CREATE ALIAS IF NOT EXISTS CLEANUPGARMENTSCANS FOR 'dbfunctions.ScanJobs.cleanUpGarmentScans';
CREATE ALIAS IF NOT EXISTS CLEANUPCONTAINERSCANS FOR 'dbfunctions.ScanJobs.cleanUpContainerScans';
CREATE ALIAS IF NOT EXISTS IMPORTSOILSCAN FOR 'dbfunctions.ScanJobs.importSoilScan';

CREATE ALIAS IF NOT EXISTS ISWORKORDERONPICKLIST FOR 'dbfunctions.PickLists.isWorkOrderOnPicklist';
