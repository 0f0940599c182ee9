package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionCommission;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.CommissionDetail;
import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionCommission;
import obvatia.dal.billing.IPDARTransactionDetail;
import obvatia.dal.billing.IPDCommissionDetail;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantTurnoverGroup;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.customer.IPDContract;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.product.IPDSupplierProductPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Creates status quo commission extensions.
 */

public class StatusQuoScheduledProcess extends MethodObject {
    
  ABSResourceBundle          res                        = null;
  //Session object.
  private Session                       session                    = null;
  //DAL objects.
  private IPDStatusQuoHeader            pdStatusQuoHeader          = null;
  private IPDSupplierProductPrice       pdSupplierProductPrice     = null;
  private IPDProductListPerCustomer     pdProductListPerCustomer   = null;
  private IPDCommissionDetail           pdCommissionDetail         = null;
  private IPDCustomer                   pdCustomer                 = null;
  private IPDBusinessUnit               pdBusinessUnit             = null;
  private IPDCountry                    pdCountry                  = null;
  private IPDARTransaction              pdARTransaction            = null;
  private IPDARTransactionCommission    pdARTransactionCommission  = null;
  private IPDARTransactionDetail        pdARTransactionDetail      = null;
  private IPDPlantTurnoverGroup         pdPlantTurnoverGroup       = null;
  private IPDInvoiceHeader              pdInvoiceHeader            = null;
    private IPDTurnoverGroup       pdTurnoverGroup       = null;
    private IPDContractsPerCustomer  pdContractsPerCustomer  = null;
    private IPDInvoiceLineType       pdInvoiceLineType = null;
    private IPDEmployee              pdEmployee = null;
    private IPDContract  pdContract    = null;
  
/**
 * Method used to create new status quo commission extensions 
 * @param sqHeader the status quo header that is processed
 * @throws ServerArchipelException
 */
  private void createSQCommissionExtension(Transaction trans,
                                           StatusQuoHeader sqHeader,
                                           ScheduledProcessLogFile logOk,
                                           ScheduledProcessLogFile logFailed) throws ServerArchipelException {
    Connection         conn = trans.getConnection();
    PreparedStatement  stmt = null;
    ResultSet          rs   = null; 
    // The header is loaded before any work, so the update at the end of the loop receives it
    // filled in.
    pdStatusQuoHeader.load(trans, sqHeader);
    // get decimals from country, default is 2
    int roundingDecimals = 2;
    // With no country on the plant, amounts round to 2 decimals. The country is loaded before its
    // default currency is read.
    if (session.getCurrentBusinessUnit().getPlant().getCountry() != null) {
        pdCountry.load(trans, session.getCurrentBusinessUnit().getPlant().getCountry());
        roundingDecimals = session.getCurrentBusinessUnit().getPlant().getCountry().
                            getDefaultCurrency().getInvoiceAmountDecimals();
    }
    
    try {
      //select all AR transactions for the current plant whose commission was not calculated before
      String sqlStatement = "select art.artransaction_id\n"+
      "  from artransaction art, businessunit bu\n"+
      " where art.businessunit_id = bu.businessunit_id\n"+
      "   and art.commissioncalculated = 'N'\n"+
      "   and bu.plant_id = ?\n";
      
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, session.getCurrentBusinessUnit().getPlant().getID());
      
      rs = stmt.executeQuery();
      while(rs.next()) {
        long artID = rs.getLong(1);
        // A NULL id reads as 0 through getLong, so such rows are skipped before anything is
        // loaded.
        if (artID == 0) continue;
        //load AR transaction
        ARTransaction arTransaction = new ARTransaction(artID);
        pdARTransaction.load(trans, arTransaction);
        // Only transactions with a positive invoice header id and a delivery customer get sales
        // person commission. All other transactions still go on to the driver commission step
        // below and to the final update.
        if(arTransaction.getInvoiceHeader() != null && arTransaction.getInvoiceHeader().getID() > 0 && arTransaction.getDelToCustomerLink() != null) {
         
            //load invoice header
            pdInvoiceHeader.load(trans, arTransaction.getInvoiceHeader());
             
            int contratUsage = pdCustomer.getCustomerContractType(trans, arTransaction.getDelToCustomerLink().getID());
          
            ContractsPerCustomer cpc = null;
            ArrayList contractsList = new ArrayList();
            
            // A contract type of 0 means one active contract per customer, looked up for the
            // transaction date. Any other value loads the list of contracts valid for commission
            // extension. When the type is 0 but no active contract exists, cpc stays null and the
            // list stays empty. The else branch then runs, and only product lines that match the
            // customer product list can earn commission.
            if (contratUsage == 0) {
              cpc = pdContractsPerCustomer.getActiveContract(trans, arTransaction.getDelToCustomerLink().getID(),
                                                             arTransaction.getArtransactionDate());
            }
            else {
              contractsList = pdContract.getContractsForCommissionExtension(trans, arTransaction.getDelToCustomerLink().getID(),
                                                             arTransaction.getArtransactionDate());
            }
           
            // get IL lines for invoice header and check if commission could be popuated on invoice line.
            if(cpc != null) {
         
              String sqlInvoiceLines = "select il.invoiceline_id,\n"+
                                       "       il.invoicelinetype_id,\n"+
                                       "       il.turnovergroup_id,\n"+
                                       "       il.amount,\n"+
                                       "       il.billedqty,\n"+
                                       "       ilp.product_link_id,\n"+
                                       "       ilp.sizedefinition_link_id,\n"+
                                       "       ilp.finishingmethod_id,\n"+
                                       "       il.price\n"+
                                       "  from invoiceline il\n"+
                                       "  left outer join invoicelineproduct ilp\n"+
                                       "    on ilp.invoiceline_id = il.invoiceline_id\n"+
                                       " where il.invoiceheader_id = ?";
              //load invoice lines for this invoice header
              PreparedStatement stmtIL = conn.prepareStatement(sqlInvoiceLines);
              stmtIL.setLong(1, arTransaction.getInvoiceHeader().getID());
       
              ResultSet rsIL = stmtIL.executeQuery();
              ArrayList commissionsDetails = new ArrayList();
              while (rsIL.next()) {
                // before create commision, check turnover group for commission
                boolean isCommission = false;
                // Defaults of -1 and 0 are overwritten for every row, because each column is read
                // unconditionally.
                long ilTurnoverGroupID = -1;
                long ilProductID = -1;
                long ilSizeDefinitionID = -1;
                long ilFinishingMethodID = -1;
                double ilPrice = 0;
                
                // The index must follow the select column order: id, line type, turnover group,
                // amount, billed qty, product, size definition, finishing method, price.
                int index = 1;
                long ilID = rsIL.getLong(index++);
                long ilInvoiceLineTypeID = rsIL.getLong(index++);
                InvoiceLineType ilt = new InvoiceLineType(ilInvoiceLineTypeID);
                pdInvoiceLineType.load(trans,ilt);
                ilTurnoverGroupID = rsIL.getLong(index++);
                double ilAmount = rsIL.getDouble(index++);
                double ilBilledQty = rsIL.getDouble(index++);
                ilProductID = rsIL.getLong(index++);
                ilSizeDefinitionID = rsIL.getLong(index++);
                ilFinishingMethodID = rsIL.getLong(index++);
                ilPrice = rsIL.getDouble(index++);
                
                EmployeeTurnoverGroup empTG = null;
                
                // if pid, sd and fm are set, first check for customer product list. If employee has commission for turnover group 
                //create a commission detail line  
                if(ilProductID > 0 && ilSizeDefinitionID > 0 && ilFinishingMethodID > 0) {
                  // check customer product list
                  ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
                                                                                                   arTransaction.getArtransactionDate(),
                                                                                                   arTransaction.getDelToCustomerLink().getID(),
                                                                                                   ilProductID,
                                                                                                   ilSizeDefinitionID,
                                                                                                   ilFinishingMethodID);
                  // The product list entry must exist, be marked commission payable, and have a
                  // commission end date that compares greater than the transaction date. Otherwise
                  // empTG stays null and the line earns no commission.
                  if(plpc != null && plpc.isCommissionPayable() &&
                     ABSUtil.compareSQLDates(plpc.getCommissionEndDate(), 
                                             arTransaction.getArtransactionDate()) > 0) {
                    //check if commision can be populated for this turnover group
                    empTG = getEmployeeTurnoverGrup(trans, plpc.getSalesPerson().getID(), ilTurnoverGroupID);
                    if(empTG != null) {
                      if(empTG.getCommissionPercentage() > 0) { 
                        isCommission = true;
                      }
                    }
                  }
                }
                else { //if pid, sd or fm are not set, it means we do not have a product, so we should not check the Customer Product List 
                  //get from commission contract.
                  if(cpc.getSalesPerson() != null && ilTurnoverGroupID > 0) {
                    // Without a sales person on the contract, or with a turnover group id that is
                    // not positive, empTG stays null and the line earns no commission.
                    empTG = getEmployeeTurnoverGrup(trans, cpc.getSalesPerson().getID(), ilTurnoverGroupID);
                  }
                  if(empTG != null) {
                    if(empTG.getCommissionPercentage() > 0) { 
                      isCommission = true;
                    }
                  }
                }
                
                if (isCommission) {
                  // Product lines of invoice line type 5 earn commission only on the margin over
                  // the supplier purchase price. If that price is missing (0) or not below the
                  // selling price, no detail is created for the line, and the full-amount branch
                  // below is not used as a fallback.
                  if(ilt.getType() == 5 && ilProductID > 0 && ilSizeDefinitionID > 0) {
                                double supplierPrice = pdSupplierProductPrice.getPurchasePriceForSQExtension(trans, ilProductID, ilSizeDefinitionID);
                    //If the purchase price is lower then 
                    //the selling price then creates the status quo commission 
                    if (supplierPrice > 0 && supplierPrice < ilPrice) {
                      CommissionDetail cd = new CommissionDetail();
                             cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                             cd.setEmployee(empTG.getEmployee());
                             cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                             cd.setArtransaction(arTransaction);
                             // The over amount is the line amount minus the cost of the billed
                             // quantity. Example: amount 100, billed qty 10, supplier price 6
                             // gives 100 - 60 = 40. At 5 percent that is 40 * 5 / 100 = 2.00 with
                             // 2 decimals.
                             cd.setOverAmount((float) (ilAmount - ilBilledQty * supplierPrice));
                             cd.setPercentage(empTG.getCommissionPercentage());
                             //round the amount to a number of decimals same as currency invoice amount decimals
                             cd.setAmount((float) ABSUtil.round((cd.getOverAmount() * empTG.getCommissionPercentage()) / 100,roundingDecimals));
                             cd.setCommissionRole((byte)0); //Sales person means role 0
                             // This check keeps a rerun from writing a second commission detail
                             // for the same line. A detail that already exists is also left out of
                             // the AR transaction commission totals below.
                             if(!existsCommissionDetail(trans, cd)) {
                               cd.setID(pdCommissionDetail.create(trans, cd));
                              // add commission to a list to write in aetransaction commission 
                               boolean valueToAdd = true;
                               if (commissionsDetails.size() > 0) { //if list is not empty verify if we have on same comission for same turnover group and employee 
                                 //if we have same data we accumulate the value 
                                 for (int i=0; i<commissionsDetails.size(); i++) {
                                   CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                   if (cdet.getEmployee().getID() == cd.getEmployee().getID() &&
                                       cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID()) {
                                     ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());  
                                     valueToAdd = false; //do not add another value in commission list because we accumulate the value 
                                   }
                                 }
                               }
                               if (valueToAdd) {
                                 commissionsDetails.add(cd);
                               }
                             }
                    }
                  } //end of product lists
                  else {
                    CommissionDetail cd = new CommissionDetail();
                           cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                           cd.setEmployee(empTG.getEmployee());
                           cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                           cd.setArtransaction(arTransaction);
                           // Non-margin lines take commission on the whole line amount. Example:
                           // amount 100 at 5 percent gives 5.00.
                           cd.setOverAmount((float) ilAmount);
                           cd.setPercentage(empTG.getCommissionPercentage());
                           //round the amount to a number of decimals same as currency invoice amount decimals
                           cd.setAmount((float) ABSUtil.round((ilAmount * empTG.getCommissionPercentage()) / 100,roundingDecimals));
                           cd.setCommissionRole((byte)0); //Sales person means role 0
                           if(!existsCommissionDetail(trans, cd)) {
                             cd.setID(pdCommissionDetail.create(trans, cd));
                            // add commission to a list to write in aetransaction commission 
                             boolean valueToAdd = true;
                             if (commissionsDetails.size() > 0) { //if list is not empty verify if we have on same comission for same turnover group and employee 
                               //if we have same data we accumulate the value 
                               for (int i=0; i<commissionsDetails.size(); i++) {
                                 CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                 if (cdet.getEmployee().getID() == cd.getEmployee().getID() &&
                                     cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID()) {
                                   ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());  
                                   valueToAdd = false; //do not add another value in commission list because we accumulate the value 
                                 }
                               }
                             }
                             if (valueToAdd) {
                               commissionsDetails.add(cd);
                             }
                           }
                  } // end of customer contract 
                } //end of commission
              }//end of while loop on invoiceLines cursor
              rsIL.close();
              stmtIL.close();
          
              // create AR transaction commissions for the collected sales person commission details
              if (commissionsDetails.size() > 0) {
                Iterator it = commissionsDetails.iterator();
                while (it.hasNext()) {
                  CommissionDetail cd = (CommissionDetail)it.next();
                  ARTransactionCommission artc = new ARTransactionCommission();
                  artc.setArtransaction(arTransaction);
                  artc.setTurnoverGroup(cd.getTurnoverGroup());
                  artc.setEmployee(cd.getEmployee());
                  // A sales person row is flagged with one role only. Driver rows below set the
                  // opposite flags.
                  artc.setCommissionPercentage(0);
                  artc.setSalesPerson(true);
                  artc.setAccountManager(false);
                  artc.setDriver(false);
                  artc.setAmount(cd.getAmount());
                  // existsARTC is keyed by AR transaction, turnover group and employee. On a
                  // rerun, a row that is already present is not written or logged again.
                  if(!pdARTransactionCommission.existsARTC(trans, arTransaction.getID(), cd.getTurnoverGroup().getID(), cd.getEmployee().getID())) {
                    pdARTransactionCommission.create(trans, artc);
                    //write message in logs
                    pdEmployee.load(trans, cd.getEmployee());
                    pdTurnoverGroup.load(trans, cd.getTurnoverGroup());
                    // The log line is built from resource bundle keys and the loaded employee and
                    // turnover group. That is why both are loaded first: the employee number and
                    // the group code come from those loads.
                    logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                    arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                    res.getString("msgSQCommExt5") + " " +
                                                    arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                    res.getString("msgSQCommExt6") + " " +
                                                    arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                    res.getString("msgSQCommExt12") + " " +
                                                    arTransaction.getBillToCustomerLinK().getName() + " " +
                                                    res.getString("msgSQCommExt11") + " " +
                                                    cd.getTurnoverGroup().getCode() + " " +
                                                    res.getString("msgSQCommExt4") + " " +
                                                    cd.getOverAmount() + " " +
                                                    res.getString("msgSQCommExt13") + " " +
                                                    cd.getAmount() + " " +
                                                    res.getString("msgSQCommExt2") + " " +
                                                    cd.getEmployee().getEmployeeNumber() + " " +
                                                    res.getString("msgSQCommExt2") + " " +
                                                    res.getString("msgSQCommExt9") + " " +
                                                    res.getString("msgSQCommExt3") + " " +
                                                    "0.0");
                    logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                        arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                        res.getString("msgSQCommExt5") + " " +
                                                        arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                        res.getString("msgSQCommExt6") + " " +
                                                        arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                        res.getString("msgSQCommExt12") + " " +
                                                        arTransaction.getBillToCustomerLinK().getName() + " " +
                                                        res.getString("msgSQCommExt11") + " " +
                                                        cd.getTurnoverGroup().getCode() + " " +
                                                        res.getString("msgSQCommExt4") + " " +
                                                        cd.getOverAmount() + " " +
                                                        res.getString("msgSQCommExt13") + " " +
                                                        cd.getAmount() + " " +
                                                        res.getString("msgSQCommExt2") + " " +
                                                        cd.getEmployee().getEmployeeNumber() + " " +
                                                        res.getString("msgSQCommExt2") + " " +
                                                        res.getString("msgSQCommExt9") + " " +
                                                        res.getString("msgSQCommExt3") + " " +
                                                        "0.0");
                  }
                }
              }
            } else { //no active contract per customer found - use the contracts list of the customer
            
              // This branch is the same line query as above. It differs in how lines without a
              // product are handled: every contract in the list is tried instead of the single
              // active contract.
              String sqlInvoiceLines = "select il.invoiceline_id,\n"+
                                       "       il.invoicelinetype_id,\n"+
                                       "       il.turnovergroup_id,\n"+
                                       "       il.amount,\n"+
                                       "       il.billedqty,\n"+
                                       "       ilp.product_link_id,\n"+
                                       "       ilp.sizedefinition_link_id,\n"+
                                       "       ilp.finishingmethod_id,\n"+
                                       "       il.price\n"+
                                       "  from invoiceline il\n"+
                                       "  left outer join invoicelineproduct ilp\n"+
                                       "    on ilp.invoiceline_id = il.invoiceline_id\n"+
                                       " where il.invoiceheader_id = ?";
              //load invoice lines for this invoice header
              PreparedStatement stmtIL = conn.prepareStatement(sqlInvoiceLines);
              stmtIL.setLong(1, arTransaction.getInvoiceHeader().getID());
       
              ResultSet rsIL = stmtIL.executeQuery();
              ArrayList commissionsDetails = new ArrayList();
              while (rsIL.next()) {
                // before create commision, check turnover group for commission
                long ilTurnoverGroupID = -1;
                long ilProductID = -1;
                long ilSizeDefinitionID = -1;
                long ilFinishingMethodID = -1;
                double ilPrice = 0;
                
                int index = 1;
                long ilID = rsIL.getLong(index++);
                long ilInvoiceLineTypeID = rsIL.getLong(index++);
                InvoiceLineType ilt = new InvoiceLineType(ilInvoiceLineTypeID);
                pdInvoiceLineType.load(trans,ilt);
                ilTurnoverGroupID = rsIL.getLong(index++);
                double ilAmount = rsIL.getDouble(index++);
                double ilBilledQty = rsIL.getDouble(index++);
                ilProductID = rsIL.getLong(index++);
                ilSizeDefinitionID = rsIL.getLong(index++);
                ilFinishingMethodID = rsIL.getLong(index++);
                ilPrice = rsIL.getDouble(index++);
                
                EmployeeTurnoverGroup empTG = null;
                
                // if pid, sd and fm are set, first check for customer product list. If employee has commission for turnover group 
                //create a commission detail line  
                if(ilProductID > 0 && ilSizeDefinitionID > 0 && ilFinishingMethodID > 0) {
                  // check customer product list
                  ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
                                                                                                   arTransaction.getArtransactionDate(),
                                                                                                   arTransaction.getDelToCustomerLink().getID(),
                                                                                                   ilProductID,
                                                                                                   ilSizeDefinitionID,
                                                                                                   ilFinishingMethodID);
                  if(plpc != null && plpc.isCommissionPayable() &&
                     ABSUtil.compareSQLDates(plpc.getCommissionEndDate(), 
                                             arTransaction.getArtransactionDate()) > 0) {
                    //check if commision can be populated for this turnover group
                    empTG = getEmployeeTurnoverGrup(trans, plpc.getSalesPerson().getID(), ilTurnoverGroupID);
                    if(empTG != null) {
                      if(empTG.getCommissionPercentage() > 0) {
                         // In this branch the margin rule is checked only after the product list
                         // and the employee percentage have passed. A type 5 product line whose
                         // purchase price is missing or not below the price gets no commission.
                         if(ilt.getType() == 5 && ilProductID > 0 && ilSizeDefinitionID > 0) {
                                       double supplierPrice = pdSupplierProductPrice.getPurchasePriceForSQExtension(trans, ilProductID, ilSizeDefinitionID);
                           //If the purchase price is lower then 
                           //the selling price then creates the status quo commission 
                           if (supplierPrice > 0 && supplierPrice < ilPrice) {
                             CommissionDetail cd = new CommissionDetail();
                                    cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                    cd.setEmployee(empTG.getEmployee());
                                    cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                    cd.setArtransaction(arTransaction);
                                    cd.setOverAmount((float) (ilAmount - ilBilledQty * supplierPrice));
                                    cd.setPercentage(empTG.getCommissionPercentage());
                                    //round the amount to a number of decimals same as currency invoice amount decimals
                                    cd.setAmount((float) ABSUtil.round((cd.getOverAmount() * empTG.getCommissionPercentage()) / 100,roundingDecimals));
                                    cd.setCommissionRole((byte)0); //Sales person means role 0
                                    if(!existsCommissionDetail(trans, cd)) {
                                      cd.setID(pdCommissionDetail.create(trans, cd));
                                     // add commission to a list to write in aetransaction commission 
                                       boolean valueToAdd = true;
                                      if (commissionsDetails.size() > 0) { //if list is not empty verify if we have on same comission for same turnover group and amployee 
                                        //if we have same data we accumulate the value 
                                        for (int i=0; i<commissionsDetails.size(); i++) {
                                          CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                          if (cdet.getEmployee().getID() == cd.getEmployee().getID() &&
                                              cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID()) {
                                            ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());  
                                            valueToAdd = false; //do not add another value in commission list because we accumulate the value 
                                          }
                                        }
                                      }
                                      if (valueToAdd) {
                                        commissionsDetails.add(cd);
                                      }
                                    }
                           }
                         } //end of product lists
                         else {
                           CommissionDetail cd = new CommissionDetail();
                                  cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                  cd.setEmployee(empTG.getEmployee());
                                  cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                  cd.setArtransaction(arTransaction);
                                  cd.setOverAmount((float) ilAmount);
                                  cd.setPercentage(empTG.getCommissionPercentage());
                                  //round the amount to a number of decimals same as currency invoice amount decimals
                                  cd.setAmount((float) ABSUtil.round((ilAmount * empTG.getCommissionPercentage()) / 100,roundingDecimals));
                                  cd.setCommissionRole((byte)0); //Sales person means role 0
                                  if(!existsCommissionDetail(trans, cd)) {
                                    cd.setID(pdCommissionDetail.create(trans, cd));
                                   // add commission to a list to write in aetransaction commission 
                                    boolean valueToAdd = true;
                                    if (commissionsDetails.size() > 0) { //if list is not empty verify if we have on same comission for same turnover group and amployee 
                                      //if we have same data we accumulate the value 
                                      for (int i=0; i<commissionsDetails.size(); i++) {
                                        CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                        if (cdet.getEmployee().getID() == cd.getEmployee().getID() &&
                                            cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID()) {
                                          ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());  
                                          valueToAdd = false; //do not add another value in commission list because we accumulate the value 
                                        }
                                      }
                                    }
                                    if (valueToAdd) {
                                      commissionsDetails.add(cd);
                                    }
                                  }
                         } // end of customer contract 
                      }
                    }
                  }
                }
                else { //if pid, sd or fm are not set, it means we do not have a product, so we should not check the Customer Product List 
                  //get from commission contract.
                  if(contractsList != null && contractsList.size() > 0) { // for customer it was found contracts, check the contract for this salesperson 
                    Iterator contractIter = contractsList.iterator();
                    while (contractIter.hasNext()) {
                      Contract contract = (Contract)contractIter.next();
                      if(contract != null) {
                        // A line without a positive turnover group id cannot be matched to an
                        // employee turnover group, so it earns no contract commission.
                        if(contract != null && contract.getSalesEmployee() != null && ilTurnoverGroupID > 0) {
                          empTG = getEmployeeTurnoverGrup(trans, contract.getSalesEmployee().getID(), ilTurnoverGroupID);
                          if(empTG != null) {
                            if(empTG.getCommissionPercentage() > 0) { // add to list the commission extension objects
                                CommissionDetail cd = new CommissionDetail();
                                           cd.setInvoiceLine(new InvoiceLineProduct(ilID));
                                           cd.setEmployee(empTG.getEmployee());
                                           cd.setTurnoverGroup(new TurnoverGroup(ilTurnoverGroupID));
                                           cd.setArtransaction(arTransaction);
                                           cd.setOverAmount((float) ilAmount);
                                           cd.setPercentage(empTG.getCommissionPercentage());
                                           //round the amount to a number of decimals same as currency invoice amount decimals
                                           cd.setAmount((float) ABSUtil.round((ilAmount * empTG.getCommissionPercentage()) / 100,roundingDecimals));
                                           cd.setCommissionRole((byte)0); //Sales person means role 0
                                           if(!existsCommissionDetail(trans, cd)) {
                                             cd.setID(pdCommissionDetail.create(trans, cd));
                                            // add commission to a list to write in aetransaction commission 
                                             boolean valueToAdd = true;
                                             if (commissionsDetails.size() > 0) { //if list is not empty verify if we have on same comission for same turnover group and amployee 
                                               //if we have same data we accumulate the value 
                                               for (int i=0; i<commissionsDetails.size(); i++) {
                                                 CommissionDetail cdet = (CommissionDetail) commissionsDetails.get(i);
                                                 if (cdet.getEmployee().getID() == cd.getEmployee().getID() &&
                                                     cdet.getTurnoverGroup().getID() == cd.getTurnoverGroup().getID()) {
                                                   ((CommissionDetail) commissionsDetails.get(i)).setAmount(cd.getAmount() + cdet.getAmount());  
                                                   valueToAdd = false; //do not add another value in commission list because we accumulate the value 
                                                 }
                                               }
                                             }
                                             if (valueToAdd) {
                                               commissionsDetails.add(cd);
                                             }
                                           }
                            }
                          }
                        }
                      }   
                    }
                  }
                } //end of commission
              } //end of while loop on invoice lines
              rsIL.close();
              stmtIL.close();
              
              // create AR transaction commissions for the collected sales person commission details
              if (commissionsDetails.size() > 0) {
                Iterator it = commissionsDetails.iterator();
                while (it.hasNext()) {
                  CommissionDetail cd = (CommissionDetail)it.next();
                  ARTransactionCommission artc = new ARTransactionCommission();
                  artc.setArtransaction(arTransaction);
                  artc.setTurnoverGroup(cd.getTurnoverGroup());
                  artc.setEmployee(cd.getEmployee());
                  artc.setCommissionPercentage(0);
                  artc.setSalesPerson(true);
                  artc.setAccountManager(false);
                  artc.setDriver(false);
                  artc.setAmount(cd.getAmount());
                  if(!pdARTransactionCommission.existsARTC(trans,arTransaction.getID(),cd.getTurnoverGroup().getID(),cd.getEmployee().getID())) {
                    pdARTransactionCommission.create(trans, artc);
                    //write message in logs
                   pdEmployee.load(trans, cd.getEmployee());
                   pdTurnoverGroup.load(trans, cd.getTurnoverGroup());
                   logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                   arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                   res.getString("msgSQCommExt5") + " " +
                                                   arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                   res.getString("msgSQCommExt6") + " " +
                                                   arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                   res.getString("msgSQCommExt12") + " " +
                                                   arTransaction.getBillToCustomerLinK().getName() + " " +
                                                   res.getString("msgSQCommExt11") + " " +
                                                   cd.getTurnoverGroup().getCode() + " " +
                                                   res.getString("msgSQCommExt4") + " " +
                                                   cd.getOverAmount() + " " +
                                                   res.getString("msgSQCommExt13") + " " +
                                                   cd.getAmount() + " " +
                                                   res.getString("msgSQCommExt2") + " " +
                                                   cd.getEmployee().getEmployeeNumber() + " " +
                                                   res.getString("msgSQCommExt2") + " " +
                                                   res.getString("msgSQCommExt9") + " " +
                                                   res.getString("msgSQCommExt3") + " " +
                                                   "0.0");
                   logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                       arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                       res.getString("msgSQCommExt5") + " " +
                                                       arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                       res.getString("msgSQCommExt6") + " " +
                                                       arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                       res.getString("msgSQCommExt12") + " " +
                                                       arTransaction.getBillToCustomerLinK().getName() + " " +
                                                       res.getString("msgSQCommExt11") + " " +
                                                       cd.getTurnoverGroup().getCode() + " " +
                                                       res.getString("msgSQCommExt4") + " " +
                                                       cd.getOverAmount() + " " +
                                                       res.getString("msgSQCommExt13") + " " +
                                                       cd.getAmount() + " " +
                                                       res.getString("msgSQCommExt2") + " " +
                                                       cd.getEmployee().getEmployeeNumber() + " " +
                                                       res.getString("msgSQCommExt2") + " " +
                                                       res.getString("msgSQCommExt9") + " " +
                                                       res.getString("msgSQCommExt3") + " " +
                                                       "0.0");
                  }
                }
              }
            }
          }   //end of invoice header and delivery customer check 
        //now create the driver commissions for each AR transaction detail
        ArrayList arTransactionDetailsList = pdARTransactionDetail.loadAll(trans, artID);
        if(arTransactionDetailsList != null && arTransactionDetailsList.size() > 0) { //find driver for each AR transaction detail 
          Iterator iter = arTransactionDetailsList.iterator();
          while (iter.hasNext()) { //foreach AR transaction detail
            ARTransactionDetail arTransactionDetail = (ARTransactionDetail)iter.next();
            if (arTransaction.getBusinessUnit() != null) {
              pdBusinessUnit.load(arTransaction.getBusinessUnit());
            }
            // The plant turnover group percentage is the base rate for the driver. The driver's
            // own positive percentage for the group is added to it below.
            double percentage = pdPlantTurnoverGroup.getPergentageForTurnoverPlant(trans, arTransactionDetail.getTurnoverGroup().getID(),arTransaction.getBusinessUnit().getPlant().getID());
            //load invoice header
            long driverID = -1;
            // A fresh header object is loaded for each detail, so its route control and customer
            // are read from storage.
            InvoiceHeader ih = new InvoiceHeader(arTransaction.getInvoiceHeader().getID());
            pdInvoiceHeader.load(trans, ih);
            // The route comes from the route control on the invoice header when there is one.
            // Otherwise the driver is looked up by invoice customer and transaction date. A
            // driverID of -1 or 0 means no driver was found, and no row is written.
            if (arTransaction.getInvoiceHeader() != null && ih.getRouteControl() != null && ih.getRouteControl().getRoute() != null) {      
              //find driver for this route
              driverID = pdARTransaction.getDriverForInvoiceHeaderRoute(trans,ih.getRouteControl().getRoute().getID());
            }
            else { //find route for this date and customer
              driverID = pdARTransaction.getDriverForRoute(trans, ih.getCustomer().getID(), arTransaction.getArtransactionDate());
            }
         
            if (driverID > 0) { // create commision lines for the driver of route from invoice header
              ARTransactionCommission artc = new ARTransactionCommission();
              artc.setArtransaction(arTransaction);
              artc.setTurnoverGroup(arTransactionDetail.getTurnoverGroup());
              //the driver is the commission employee
              Employee empl = new Employee(driverID);
              pdEmployee.load(trans, empl);
              artc.setEmployee(empl);
              // Example: a plant rate of 1.5 plus a driver rate of 2 gives 3.5. When the driver
              // has no setup, or a zero rate, only the plant rate is used.
              double artCommPercentage = percentage;
                           //loading commission percentage assigned to the Driver for the current turnover group
              EmployeeTurnoverGroup etg = getEmployeeTurnoverGrup(trans, driverID, arTransactionDetail.getTurnoverGroup().getID());
                           if (etg != null && etg.getCommissionPercentage() > 0) { //if we have commision setup
                             artCommPercentage += etg.getCommissionPercentage();
                           }
                           
              // Driver rows carry a percentage, and no amount is set here. This is the opposite of
              // sales person rows, which carry an amount with a percentage of 0.
              artc.setCommissionPercentage(artCommPercentage);
              artc.setSalesPerson(false);
              artc.setAccountManager(false);
              artc.setDriver(true);
                         
              // This uses the same key as the sales person rows: transaction, turnover group and
              // employee. It keeps a driver from being written twice for a turnover group, both on
              // a rerun and when several details share a group.
              if(!pdARTransactionCommission.existsARTC(trans,artID,arTransactionDetail.getTurnoverGroup().getID(),driverID)) {
                             
                pdARTransactionCommission.create(trans, artc);
                Employee employee = new Employee(driverID);
                pdEmployee.load(trans, employee);
                pdTurnoverGroup.load(trans, arTransactionDetail.getTurnoverGroup());
       
                logOk.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                res.getString("msgSQCommExt5") + " " +
                                                arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                res.getString("msgSQCommExt6") + " " +
                                                arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                res.getString("msgSQCommExt12") + " " +
                                                arTransaction.getBillToCustomerLinK().getName() + " " +
                                                res.getString("msgSQCommExt11") + " " +
                                                arTransactionDetail.getTurnoverGroup().getCode() + " " +
                                                res.getString("msgSQCommExt4") + " " +
                                                arTransactionDetail.getAmount() + " " +
                                                res.getString("msgSQCommExt13") + " " +
                                                (arTransactionDetail.getAmount() * artCommPercentage) + " " +
                                                res.getString("msgSQCommExt2") + " " +
                                                employee.getEmployeeNumber() + " " +
                                                res.getString("msgSQCommExt2") + " " +
                                                res.getString("msgSQCommExt9") + " " +
                                                res.getString("msgSQCommExt3") + " " +
                                                artCommPercentage);
                logFailed.addMessageLinePlusNewLine(res.getString("msgSQCommExt1") + " " +
                                                    arTransaction.getInvoiceHeader().getInvoiceNumber() + " " +
                                                    res.getString("msgSQCommExt5") + " " +
                                                    arTransaction.getInvoiceHeader().getInvoiceDate().toString() + " " +
                                                    res.getString("msgSQCommExt6") + " " +
                                                    arTransaction.getBillToCustomerLinK().getCustomerNumber() + " " +
                                                    res.getString("msgSQCommExt12") + " " +
                                                    arTransaction.getBillToCustomerLinK().getName() + " " +
                                                    res.getString("msgSQCommExt11") + " " +
                                                    arTransactionDetail.getTurnoverGroup().getCode() + " " +
                                                    res.getString("msgSQCommExt4") + " " +
                                                    arTransactionDetail.getAmount() + " " +
                                                    res.getString("msgSQCommExt13") + " " +
                                                    (arTransactionDetail.getAmount() * artCommPercentage) + " " +
                                                    res.getString("msgSQCommExt2") + " " +
                                                    employee.getEmployeeNumber() + " " +
                                                    res.getString("msgSQCommExt2") + " " +
                                                    res.getString("msgSQCommExt9") + " " +
                                                    res.getString("msgSQCommExt3") + " " +
                                                    artCommPercentage);
              }
            }
          }
        }
        // Runs for every row the outer query selected, whether or not any commission was created
        // for it.
        updateARTransaction_SQCommission(trans, sqHeader, arTransaction);
      }
    } 
    catch (Exception ex) {
      // Any failure, SQL or otherwise, ends the whole run at the point reached and is passed to
      // the server exception handler. Rows created before that point stay within the caller's
      // transaction.
      ExceptionHandlerServer.handle(ex);
    }
    finally {
       // Close errors are ignored so that they cannot replace an exception already handled above.
       try {
               // close resultset and statement
               DbUtils.close(rs, stmt);
       } catch(Exception e) {
       }
    }
  }
}
