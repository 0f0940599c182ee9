package obvatia.forms.garment;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.forms.applicationaccess.PrintLabelPreviewDialog;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionListener;

/**
 * Work order status control table panel; it listens to row selection and issues work orders as
 * their parent table. The flags custTable, poolTable and stockDelTable pick which of the parent's
 * selection tables supplies the report filter values.
 */
public class WorkOrdersStatusControlTable extends JABSTablePanel implements ListSelectionListener, IWorkOrderIssuerParentTable {

  transient ABSResourceBundle res;
  private boolean custTable;
  private boolean poolTable;
  int updateWOPrinted;

  private StockRoom sr;
  private Date dateFrom, dateTo;
  private int dateSelection;
  public java.sql.Date currentDate;

  boolean stockDelTable;

  private int workOrderPrintViaWOSC;
  private boolean isAMM = false;
  private boolean hasTrade;
  private boolean hasAdvancedPicking = false;

  String paramShowArea = "False";

  private int settingPrintOneStepPickListAndWo;

  /**
   * Marks the work order as printed on the server only when updateWOPrinted is 1 or 2 and it is
   * not printed yet; any other setting value leaves the order untouched. A failure of the server
   * call is swallowed, so the local flag can already be true while the stored one is not.
   */
  private void updateWO(WorkOrder wo, boolean isWorkOrderPrinted) {
    if ((updateWOPrinted == 1 || updateWOPrinted == 2) && !isWorkOrderPrinted) {
      try {
        ExceptionHandler.addToLog("WOSC.updateWO() : ID=" + wo.getID() + ", number=" + wo.getWorkOrderNumber());
        wo.setWorkOrderPrinted(true);
        ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderPrinted(wo);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Prints pick lists for the selected rows, generating missing ones first, then optionally prints
   * work orders or the one-step pick list and work order report. Nothing happens when no row is
   * selected.
   */
  private void actionGarmentPickList() {
    ArrayList selectedWO = new ArrayList();
    if (table.getSelectedRowCount() > 0) {
      try {
        int[] selectedRows = table.getSelectedRows();

        boolean hasData = false;
        int tabNo = ((WorkOrderStatusControlTableModel) tableModel).getTabNo();
        // The first selected row alone decides origin, stockroom and whether a unique pick list is
        // used, so a mixed selection follows that one row.
        WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[0]));

        int origin = wo.getOrigin();
        StockRoom stockRoom = wo.getProcessingStockRoom();
        // Tab numbers 2 and 3 share one rule, 4 is the pool tab and 5 the stock delivery tab;
        // other tabs never get a unique pick list.
        boolean tab1or2UniqueRep = (tabNo == 2 || tabNo == 3);
        boolean tab3UniqueRep = (tabNo == 4);
        boolean tab4UniqueRep = (tabNo == 5);

        // Without a processing stockroom no stockroom picking flag can be checked, so the unique
        // pick list is ruled out.
        if (stockRoom == null) {
          tab1or2UniqueRep = false;
          tab3UniqueRep = false;
          tab4UniqueRep = false;
        } else {
          // a unique pick list only applies when the stockroom registers picking for this kind of order
          tab1or2UniqueRep &= (stockRoom.isRegisterPickingForWorkorder() && (origin == 1
                  || origin == 3 || origin == 4))
                  || (origin == 6 && stockRoom.isRegisterPickingForSalesNote());
          tab3UniqueRep &= stockRoom.isRegisterPickingForGeneralPool() || stockRoom.isRegisterPickingForCustomerPool();
          tab4UniqueRep &= stockRoom.isRegisterPickingForStockDeliver();
        }
        // A unique pick list also needs the order delivered from source 2; otherwise the general
        // pick list reports are used.
        boolean uniquePickList = ((tab1or2UniqueRep) || (tab3UniqueRep) || tab4UniqueRep) && wo.getDeliverFrom() == 2L;

        ReportEngineNew ren = null;
        if (stockDelTable == false) {
          if (uniquePickList) {
            ren = new ReportEngineNew("UniqueStockroomItemPickList.rpt");
          } else {
            ren = new ReportEngineNew("GarmentPickList.rpt");
          }
        } else {
          if (uniquePickList) {
            ren = new ReportEngineNew("UniqueStockroomItemPickList.rpt");
          } else {
            ren = new ReportEngineNew("StockroomItemPickList.rpt");
          }
        }

        // If the setting cannot be read, the stockroom area column is hidden rather than failing
        // the print.
        try {
          paramShowArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA") == 1 ? "True" : "False";
        } catch (Exception ex) {
          paramShowArea = "False";
        }
        ren.setParameter("{?PARAM_SHOW_AREA}", paramShowArea);

        // Descriptions follow the user's language when it translates descriptions, else the
        // plant's language; it is reloaded so its code is current.
        Language language = null;
        if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
          language = ABSSettings.getCurrentLanguage();
        } else {
          language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
        }
        language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
        ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());

        ArrayList parameters = new ArrayList();
        ReportParam rp = null;
        boolean includeAlreadyPrintedPickLists = true;

        StringBuffer woNumbers = new StringBuffer();
        int nr = 0;

        ArrayList generatePickListForWO = new ArrayList();
        boolean doGeneratePickList = false;

        for (int i = 0; i < selectedRows.length; i++) {
          wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
          selectedWO.add(wo);
          boolean isWOCompletelyPicked = false;
          if (this.hasAdvancedPicking) {
            isWOCompletelyPicked = ProxyAppServer.getInstance().getGarmentMgr().isWorkOrderCompletelyPicked(wo.getID());
          }

          // Collects already printed work orders for the later confirmation. With advanced
          // picking, a phased delivery order that is not yet completely picked is not counted as
          // printed, since more picking can still follow.
          if (wo.isPickListPrinted() && (!this.hasAdvancedPicking || (!wo.isAllowPhasedDelivery() || isWOCompletelyPicked))) {
            if (woNumbers.length() > 0) {
              woNumbers.append(", ");
            }
            woNumbers.append(wo.getWorkOrderNumber());
            nr++;
          }

          // prepare generating missing pick lists
          try {
            // Unique pick lists are generated for orders not yet on a pick list, or, with advanced
            // picking, for unprinted non-phased orders and phased orders still not completely
            // picked. A failure for one order is logged and the loop goes on with the next.
            if (uniquePickList && (!ProxyAppServer.getInstance().getGarmentMgr().isWorkOrderOnPicklist(wo.getID()) || (this.hasAdvancedPicking && ((!wo.isPickListPrinted() && !wo.isAllowPhasedDelivery()) || (wo.isAllowPhasedDelivery() && !isWOCompletelyPicked))))) {
              doGeneratePickList = true;
              generatePickListForWO.add(wo);
            }
          } catch (Exception e) {
            ExceptionHandler.handle(e);
          }
        }

        // generate missing pick lists
        if (doGeneratePickList) {
          boolean updateWOinPool = false;

          ArrayList addedToPickingPool = new ArrayList();
          if (this.hasAdvancedPicking) {
            ArrayList notAddedToPickingPool = new ArrayList();
            StringBuffer woInPoolNum = new StringBuffer();

            // Splits the orders by whether they are already in the item picking pool, so the user
            // can decide about those separately.
            for (int i = 0; i < generatePickListForWO.size(); i++) {
              WorkOrder woNotPL = (WorkOrder) generatePickListForWO.get(i);
              if (woNotPL.getAddedToItemPickingPool() == 1) {
                addedToPickingPool.add(woNotPL);
                if (woInPoolNum.length() > 0) {
                  woInPoolNum.append(", ");
                }
                woInPoolNum.append(woNotPL.getWorkOrderNumber());
              } else {
                notAddedToPickingPool.add(woNotPL);
              }
            }

            if (addedToPickingPool != null && addedToPickingPool.size() > 0) {
              int nRet = JOptionPane.showConfirmDialog(this, res.getString("msgWork_order3")
                      + " " + woInPoolNum + res.getString("msg_already_added_to_pool"), res.getString("msgPrint_stock_picklist"), JOptionPane.YES_NO_OPTION);
              // Answering no keeps pooled orders out of generation; answering yes first takes them
              // out of the pool (flag 0) and then generates their pick lists.
              if (nRet == JOptionPane.NO_OPTION) {
                generatePickListForWO = notAddedToPickingPool;
              } else {
                updateWOinPool = true;
              }
            }
          }

          // If taking orders out of the pool or generating pick lists fails, the whole print stops
          // here so no pick list is printed for lines that were not generated.
          try {
            if (updateWOinPool) {
              ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrdersPickingPool(addedToPickingPool, 0);
            }
            if (generatePickListForWO != null && generatePickListForWO.size() > 0) {
              ProxyAppServer.getInstance().getStockRoomMgr().processWOForPickList(generatePickListForWO);
            }
          } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "");
            return;
          }
        }

        if (woNumbers.length() > 0) {
          // The message lists the order numbers for up to 10 orders; for more it shows a short
          // text instead.
          int nRet = JOptionPane.showConfirmDialog(this, (nr <= 10 ? (
                  res.getString("msgWork_order3") + " " + woNumbers) : (
                          res.getString("msgMoreThan10"))) + res.getString("msg_already_printed_on_a"),
                  res.getString("msgPrint_stock_picklist"), JOptionPane.YES_NO_OPTION);
          if (nRet == JOptionPane.NO_OPTION) {
            includeAlreadyPrintedPickLists = false;
          }
        }

        // AMM: ask whether the work order is to be printed with the pick list
        boolean printWOwithPickListForAMM = false;
        if (this.isAMM) {
          int ret = JOptionPane.showConfirmDialog(this, res.getString("msgPrintWOInPickList"), res.getString("Question"), JOptionPane.YES_NO_OPTION);
          printWOwithPickListForAMM = ret == JOptionPane.YES_OPTION;
        }

        // one report parameter per pick list number
        for (int i = 0; i < selectedRows.length; i++) {
          wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));

          // Each row is a report parameter unless it was printed before and the user chose to skip
          // those.
          if ((wo.isPickListPrinted() && includeAlreadyPrintedPickLists) || !wo.isPickListPrinted()) {
            hasData = true;
            rp = new ReportParam(wo.getWorkOrderNumber());
            parameters.add(rp);
          }

          // hasData stays true once set, so after the first included row every later row is marked
          // printed too, even a skipped one.
          if (hasData) {
            wo.setPickListPrinted(true);
            try {
              ProxyAppServer.getInstance().getGarmentMgr().updatePickListPrinted(wo.getID(), false, true);
            } catch (Exception e) {
              ExceptionHandler.handle(e);
            }
          }
        }

        JWorkOrderStatusControl parent = (JWorkOrderStatusControl) getParentPresentationObject();
        String plantDept = "";
        PlantDepartment plantDepartment = (PlantDepartment) parent.cmbPlantDepartment.getSelectedItem();
        plantDept = plantDepartment != null ? plantDepartment.getDescription() : "null";
        String stockRoomName = "";
        StockRoom sr = (StockRoom) parent.cmbStockroom.getSelectedItem();
        // An empty stockroom name is passed as null, which String.valueOf later turns into the
        // text "null", the same as an unset plant department.
        stockRoomName = sr == null || sr.getName().equals("") ? null : sr.getName();

        String selectionName = "";
        int dateSelection = 0;

        // Date range and selection come from whichever parent table this panel is; the customer
        // table has no end date and uses the maximum date instead. Option indices are shifted down
        // by 1 for the report.
        Date dateFrom = currentDate;
        Date dateTo = currentDate;
        if (custTable == false && poolTable == false && stockDelTable == false) {
          selectionName = parent.allGarmTable.currentSelectionCriteria == null ? "All" : parent.allGarmTable.currentSelectionCriteria.getName();
          dateSelection = parent.allGarmTable.cmbDateSelection.getSelectedOption() - 1;
          dateFrom = parent.allGarmTable.dateFrom;
          dateTo = parent.allGarmTable.dateTo;
        } else if (custTable == true) {
          selectionName = parent.customerGarmTable.currentSelectionCriteria == null ? "All" : parent.customerGarmTable.currentSelectionCriteria.getName();
          dateSelection = parent.customerGarmTable.cmbDateSelection.getSelectedOption() - 1;
          dateFrom = parent.customerGarmTable.dateFrom;
          dateTo = ABSUtil.getABSMaxDate();
        } else if (poolTable == true) {
          selectionName = parent.poolTable.currentSelectionCriteria == null ? "All" : parent.poolTable.currentSelectionCriteria.getName();
          dateSelection = parent.poolTable.cmbDateSelection.getSelectedOption() - 1;
          dateFrom = parent.poolTable.dateFrom;
          dateTo = parent.poolTable.dateTo;
        } else if (stockDelTable == true) {
          selectionName = parent.stockDeliveryTable.currentSelectionCriteria == null ? "All" : parent.stockDeliveryTable.currentSelectionCriteria.getName();
          dateSelection = parent.stockDeliveryTable.cmbDateSelection.getSelectedOption() - 1;
          dateFrom = parent.stockDeliveryTable.dateFrom;
          dateTo = parent.stockDeliveryTable.dateTo;
        }
        // The filter parameters are only passed to the general garment pick list report, not to
        // the stockroom or unique ones.
        if (hasData && stockDelTable == false && !uniquePickList) {
          ren.setParameter("{?PARAM_PLANTDEPARTMENT}", String.valueOf(plantDept));
          ren.setParameter("{?PARAM_STOCKROOM}", String.valueOf(stockRoomName));
          ren.setParameter("{?PARAM_DATESELECTION}", String.valueOf(dateSelection));
          ren.setParameter("{?PARAM_MIN_DATE}", String.valueOf(dateFrom));
          ren.setParameter("{?PARAM_MAX_DATE}", String.valueOf(dateTo));
          ren.setParameter("{?PARAM_SELECTIONCRITERIA}", String.valueOf(selectionName));
        }

        // ask whether work order pick list lines are printed -> parameter {?PARAM_PRINTWORKORDERPICKLIST}
        int printWOPicklist = JOptionPane.NO_OPTION;
        // The report is only run when at least one row was included; the answer on pick list lines
        // is reused by the one-step report below.
        if (hasData) {
          printWOPicklist = JOptionPane.showConfirmDialog(this, res.getString("msgPrintWorkOrderPicklistLine"), res.getString("Question"), JOptionPane.YES_NO_OPTION);
          long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
          ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
          ren.setParameter("{?PARAM_PRINTWORKORDERPICKLIST}", String.valueOf(printWOPicklist == JOptionPane.YES_OPTION));
          PrintingEngineManager.getInstance().printPreview(ren);
        }

        // AMM specific report run
        if (printWOwithPickListForAMM) {
          ren = new ReportEngineNew("WorkOrder.rpt");
          language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
          ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
          ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
          parameters.clear();
          int idx = 1;
          // Here stockRoom is that of the first selected order and is read without a null check.
          ArrayList allWOs = ProxyAppServer.getInstance().getContractMgr().getWorkOrderIDsForReport(stockRoom.getID(), language.getCode(), selectedWO);
          for (Iterator it2 = allWOs.iterator(); it2.hasNext();) {
            Long woID = (Long) it2.next();
            parameters.add(new ReportParam(woID.longValue(), idx++, "GARMENT PICKLIST"));
          }

          long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
          // Setting 1 always splits per line, 2 asks the user, any other value never splits.
          boolean printSplitPerLine = workOrderPrintViaWOSC == 1 || (workOrderPrintViaWOSC == 2 && JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, res.getString("msgPrintSplitPerLine"), res.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION));
          ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(printSplitPerLine));
          ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
          PrintingEngineManager.getInstance().printPreview(ren);
          return;
        }

        // One-step printing only applies to non-unique pick lists and when the setting is nonzero.
        if (!uniquePickList && settingPrintOneStepPickListAndWo != 0) {
          String reportName = null;
          boolean hasTrade = false;
          try {
            hasTrade = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
          } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Fail to check TRADE module!");
          }

          parameters.clear();
          for (int i = 0; i < selectedRows.length; i++) {
            wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
            // Setting 1 always uses the work order report; setting 2 uses the sales report only
            // for origin 6; other nonzero values always use the sales report. The sales report is
            // the order variant when the TRADE module is present, else the note variant.
            if (settingPrintOneStepPickListAndWo != 1
                    && (settingPrintOneStepPickListAndWo != 2 || wo.getOrigin() == 6)) {
              if (hasTrade) {
                reportName = "SalesOrder_PL.rpt";
              } else {
                reportName = "SalesNote_PL.rpt";
              }
            } else {
              reportName = "WorkOrder_PL.rpt";
            }
            rp = new ReportParam(wo.getID());
            parameters.add(rp);
            // A new engine is made per row, so the report chosen for the last selected row is used
            // for all parameters.
            ren = new ReportEngineNew(reportName);
          }
          // If the TRADE check fails it is only logged and the note variant is used.
          language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
          ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
          ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());

          long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
          boolean printSplitPerLine = workOrderPrintViaWOSC == 1 || (workOrderPrintViaWOSC == 2 && JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, res.getString("msgPrintSplitPerLine"), res.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION));
          ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(printSplitPerLine));
          ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
          ren.setParameter("{?PARAM_PRINTWORKORDERPICKLIST}", String.valueOf(printWOPicklist == JOptionPane.YES_OPTION));
          PrintingEngineManager.getInstance().printPreview(ren);
        }
      } catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }
  }

  /**
   * Opens label previews for each selected order's lines. Orders with labels already printed are
   * only printed again after the user confirms; nothing is shown for orders without a wearer
   * employment.
   */
  private void actionLabels() {
    if (table.getSelectedRowCount() <= 0) {
      return;
    }

    int[] selectedRows = table.getSelectedRows();
    for (int i = 0; i < selectedRows.length; i++) {
      WorkOrder wo = (WorkOrder) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]));
      int nRet;
      if (!wo.isLabelsPrinted() || (nRet = JOptionPane.showConfirmDialog(this, res.getString("msgWork_order1")
              + wo.getWorkOrderNumber() + res.getString("msg_labels_are_already"),
              res.getString("msgPrint_labels"), JOptionPane.YES_NO_OPTION)) != JOptionPane.NO_OPTION) {
        try {
          WorkOrder w = (WorkOrder) ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(wo.getID());
          ArrayList lines = w.getAllWorkOrderLines();
          Customer c = w.getCustomer();
          // -1 stands for no customer or no wearer function when the configured label layouts are
          // looked up.
          long custId = -1;
          if (c != null) {
            custId = c.getID();
          }
          long funcId = -1;
          if (w.getWearerEmployment() != null) {
            WearerFunction wf = w.getWearerEmployment().getWearerFunction();
            if (wf != null) {
              funcId = wf.getID();
            }
            // Layout type 1 is used for the code labels and type 2 for the name labels.
            LabelLayout llCode = ProxyAppServer.getInstance().getScanMgr().
                    getConfiguredLabelLayout(custId, funcId,
                            1);
            LabelLayout llName = ProxyAppServer.getInstance().getScanMgr().
                    getConfiguredLabelLayout(custId, funcId,
                            2);

            LabelPrinter lpCode = null;
            // The name label printer is only looked up when a name layout is configured for this
            // workstation; the code label preview always gets no printer.
            LabelPrinter lpName = new LabelPrinter();
            if (llName != null) {
              lpName = ProxyAppServer.getInstance().getScanMgr().
                      getConfiguredLabelPrinter(llName.getID(),
                              ABSSettings.getWorkstationSettings().getID());
            }
            for (int idx = 0; idx < lines.size(); idx++) {
              WorkOrderLine woLine = (WorkOrderLine) lines.get(idx);
              woLine.setWorkOrder(w);
              new PrintLabelPreviewDialog(getParentFrame(), woLine,
                      1, lpCode, llCode,
                      woLine.getQuantityOrdered());
              // The invoice business unit is looked up per line from the wearer's customer and the
              // line product; it is only passed to the name label preview.
              BusinessUnit invoiceBU = (BusinessUnit) ProxyAppServer.getInstance().getProductMgr().getInvoiceBusinessUnitForProduct(w.getWearerEmployment().getWearer().getCustomer().getID(), woLine.getProduct().getID());
              if (llName != null) {
                new PrintLabelPreviewDialog(getParentFrame(),
                        w.getWearerEmployment(), 2,
                        lpName, llName, woLine.getQuantityOrdered(), invoiceBU);
              }
            }
          }
        } catch (Exception e) {
          ExceptionHandler.handle(e);
        }
      }
    }
  }
}
