package obvatia.bl.scan;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class ScanProcedures extends ScanProcesses
{
        public void ragAfterGracePeriod(Transaction trans) throws ServerArchipelException
        {
            OutputStreamWriter log = null;
            int countUI = 0;
            int countWINV = 0;

            try
            {
                String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes" + File.separatorChar + "RagAfterGracePeriod" + "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt";
                log = new OutputStreamWriter(new FileOutputStream(path));

                this.writeToLog(log, res.getString("RagafterGracePeriod"));
                this.writeToLog(log, " ");
                this.writeToLog(log, res.getString("Processingdate") + " " + ABSUtil.getDefaultDateFormat().format(new java.sql.Date(System.currentTimeMillis())));
                this.writeToLog(log, " ");
                this.writeToLog(log, ABSUtil.LeftPad(res.getString("Customer"), 10, ' ') +
                                     ABSUtil.LeftPad(res.getString("WearerEmployment"), 18, ' ') +
                                     ABSUtil.LeftPad(res.getString("Product"), 14, ' ') +
                                     ABSUtil.LeftPad(res.getString("Size"), 10, ' ') +
                                     ABSUtil.LeftPad(res.getString("LossChargeDate"), 17, ' ') +
                                     ABSUtil.LeftPad(res.getString("Qtyragged"), 11, ' '));
                this.writeToLog(log, ABSUtil.LeftPad("", 80, '-'));

                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("processlostitems", 1, "Y", 9);
                ArrayList reasons = garmentService.genericGetAll(trans, sc, ReasonCode.class);
                if (reasons == null || reasons.size() == 0)
                {
                    this.writeToLog(log, res.getString("msgReasonCodeLost"));
                    return;
                }

                ReasonCode reasonCode = (ReasonCode) reasons.get(0);
                reasonCode.setChargeResidualValue(false);

                sc = new SelectionCriteria();
                sc.addCondition("PROCESSLOSTITEMS", 1, Boolean.TRUE, 9);
                reasons = scanService.genericGetAll(trans, sc, RagReason.class);
                if (reasons == null || reasons.size() == 0)
                {
                    this.writeToLog(log, res.getString("msgReasonRagLost"));
                    return;
                }

                RagReason ragReason = (RagReason) reasons.get(0);
                ragReason.setChargeResidualValue(false);

                //Get weeks setting
                int noOfWeeks = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "WEEKSLOSSGRACEPERIOD");

                java.sql.Date lossChargeDateTill = ABSUtil.getDatePlusWeeks(new java.sql.Date(System.currentTimeMillis()), -noOfWeeks);

                ArrayList wearerInventories = this.pdWearerInventory.getAllWInvForRagAfterGracePeriod(trans, lossChargeDateTill, plantProcess.getPlant().getID());

                if (wearerInventories == null || wearerInventories.size() == 0)
                {
                    //No items found nor processed
                }
                else
                {
                    /*
                     * Rag the garments of each wearer inventory
                     */
                    for (Iterator it = wearerInventories.iterator(); it.hasNext(); )
                    {
                        WearerInventory wInv = (WearerInventory)it.next();

                        WearerEmployment wEmp = wInv.getWearerEmployment();

                        this.pdWearerInventory.loadInfo(trans, wInv);
                        this.pdProduct.loadInfo(trans, wInv.getProduct());
                        this.pdSizeDefinition.loadInfo(trans, wInv.getSizeDefinition());

                        wInv.setWearerEmployment(wEmp);

                        this.pdWearerInventory.lockAndGetUpdateInfo(trans, wInv);

                        int qty = this.pdUniqueItem.ragInBatch(trans, wInv, reasonCode, ragReason, this);
                        qty += this.pdNonUniqueItem.ragInBatch(trans, wInv, reasonCode, ragReason, this);

                        this.writeToLog(log, ABSUtil.LeftPad("" + wInv.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ') +
                                             ABSUtil.LeftPad("" + wInv.getWearerEmployment().getWearer().getWearerNumber(), 15) + "/" +
                                             ABSUtil.LeftPad("" + wInv.getWearerEmployment().getSequenceNumber(), 2, ' ') +
                                             ABSUtil.LeftPad(wInv.getProduct().getCode(), 14, ' ') +
                                             ABSUtil.LeftPad(wInv.getSizeDefinition().getCode(), 10, ' ') +
                                             (wInv.getLossChargeDate() != null
                                                ? ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInv.getLossChargeDate()), 17, ' ')
                                                :  "") +
                                             ABSUtil.LeftPad("" + qty, 11, ' '));

                        wInv.setCircInventory(0);
                        wInv.setFreeOfChargerQty(0);
                        this.pdWearerInventory.storeInfo(trans, wInv);
                        trans.commit();

                        countUI += qty;
                        countWINV++;
                    }
                }

                //
                // Uniqueitems
                //

                ArrayList uniqueItems = pdUniqueItem.getAllUIFixedInfoForRagAfterGracePeriod(trans, lossChargeDateTill);
                UniqueItemNonPool uinp;

                if (uniqueItems != null && uniqueItems.size() > 0)
                {
                    WearerInventory prevWInv = new WearerInventory(-1L);
                    WearerInventory wInvWithInfo = new WearerInventory(-1L);
                    WearerInventory wInv;
                    int qty = 0;
                    for (Iterator itui = uniqueItems.iterator(); itui.hasNext(); )
                    {
                        uinp = (UniqueItemNonPool)itui.next();
                        pdUniqueItem.ragUniqueItem(trans, uinp, reasonCode, ragReason, this);
                        qty++;
                        countUI++;
                        wInv = uinp.getWearerInventory();
                        if (!wInv.equals(prevWInv))
                        {
                            if (wInvWithInfo.getID() != -1)
                            {
                                if (wInvWithInfo.getFreeOfChargerQty() < 0)
                                    wInvWithInfo.setFreeOfChargerQty(0);

                                if (wInvWithInfo.getCircInventory() < 0)
                                    wInvWithInfo.setCircInventory(0);

                                this.pdWearerInventory.lockAndGetUpdateInfo(trans, wInvWithInfo);
                                this.pdWearerInventory.storeInfo(trans, wInvWithInfo);
                                trans.commit();

                                countWINV++;

                                if (wInvWithInfo.getLossChargeDate() != null)
                                {
                                    this.writeToLog(log, ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ') +
                                                         ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15) + "/" +
                                                         ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2, ' ') +
                                                         ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ') +
                                                         ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ') +
                                                         ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInvWithInfo.getLossChargeDate()), 17, ' ') +
                                                         ABSUtil.LeftPad("" + qty, 11, ' '));
                                }
                                else
                                {
                                    this.writeToLog(log, ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ') +
                                                         ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15) + "/" +
                                                         ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2, ' ') +
                                                         ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ') +
                                                         ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ') +
                                                         ABSUtil.LeftPad("" + qty, 11, ' '));
                                }

                            }

                            qty = 0;

                            //Load new
                            wInvWithInfo.setID(wInv.getID());
                            WearerEmployment wEmp = wInv.getWearerEmployment();

                            this.pdWearerInventory.loadInfo(trans, wInvWithInfo);
                            this.pdProduct.loadInfo(trans, wInvWithInfo.getProduct());
                            this.pdSizeDefinition.loadInfo(trans, wInvWithInfo.getSizeDefinition());

                            wInvWithInfo.setWearerEmployment(wEmp);

                            if (uinp.isFreeExtraGarment())
                                wInvWithInfo.setFreeOfChargerQty(wInvWithInfo.getFreeOfChargerQty() - 1);
                            else
                                wInvWithInfo.setCircInventory(wInvWithInfo.getCircInventory() - 1);
                        }

                        prevWInv.setID(wInv.getID());
                    }

                    if (wInvWithInfo.getFreeOfChargerQty() < 0)
                        wInvWithInfo.setFreeOfChargerQty(0);

                    if (wInvWithInfo.getCircInventory() < 0)
                        wInvWithInfo.setCircInventory(0);

                    this.pdWearerInventory.lockAndGetUpdateInfo(trans, wInvWithInfo);
                    this.pdWearerInventory.storeInfo(trans, wInvWithInfo);
                    trans.commit();

                    countWINV++;
                    if (wInvWithInfo.getLossChargeDate() != null)
                    {
                        this.writeToLog(log, ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ') +
                                             ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15) + "/" +
                                             ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2, ' ') +
                                             ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ') +
                                             ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ') +
                                             ABSUtil.LeftPad(ABSUtil.getDefaultDateFormat().format(wInvWithInfo.getLossChargeDate()), 17, ' ') +
                                             ABSUtil.LeftPad("" + qty, 11, ' '));
                    }
                    else
                    {
                        this.writeToLog(log, ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ') +
                                             ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15) + "/" +
                                             ABSUtil.LeftPad("" + wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2, ' ') +
                                             ABSUtil.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ') +
                                             ABSUtil.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ') +
                                             ABSUtil.LeftPad("" + qty, 11, ' '));
                    }
                }
            }
            catch (IOException ex)
            {
                ExceptionHandlerServer.handle(ex, " ", session, Locale.getDefault());
            }
            finally
            {
                try
                {
                    this.writeToLog(log, ABSUtil.rightPad(res.getString("Total"), 75, ' ') + ABSUtil.LeftPad("" + countUI, 5, ' '));
                    this.writeToLog(log, res.getString("msgTotalInv") + " " + countWINV);

                    if (log != null)
                        log.close();
                }
                catch (Exception ex)
                {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing file !");
                }
            }
        }
}
