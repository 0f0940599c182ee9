package obvatia.forms.scan;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.applicationaccess.PrintLabelButton;
import obvatia.forms.garment.GenerateWorkOrderForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog
{
	transient ABSResourceBundle res;
	private PrintLabelButton btnPrintCodeLabel;
	private PrintLabelButton btnPrintNameLabel;
	private JUniqueItem thisObj;

	private AbstractAction actionModify = null;
	protected class ModifyAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			grabFocusOnIDCodeField();
			actionModify();
		}
	}

	protected class MaintainFlagsAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			try {
			grabFocusOnIDCodeField();
			closeComports();
			setEnableBottomToolBar(false);
			maintainFlags();
			} catch (Exception ex)
			{
				ExceptionHandler.handle(ex);
				return;
			}
		}
	}

	protected class ImageAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			try {
			openImageDialog();
			} catch (Exception ex)
			{
				ExceptionHandler.handle(ex);
				return;
			}
		}
	}
	
	protected class MarkToReplaceAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			// customer owned items: ask for confirmation before replacing
			UniqueItem uniqueItem = (UniqueItem)getObject();
			// Customer owned items need confirmation because replacing them affects goods owned by
			// the customer, not stock.
			if (uniqueItem.isCustomerOwned()) {
				int ret = JOptionPane.showConfirmDialog(thisObj, res.getString("msgCustomerOwnedItems"), res.getString("msgWarning"), JOptionPane.OK_CANCEL_OPTION);
				// Only an explicit Cancel aborts; closing the dialog returns CLOSED_OPTION and the
				// replacement goes on.
				if (ret == JOptionPane.CANCEL_OPTION)
					return;
			}
			// lease items aren't bought: warn that the unique item is only leased
			if (!uniqueItem.isCustomerOwned() && uniqueItem.getLeaseWeeks() != null) {
				int ret = JOptionPane.showConfirmDialog(thisObj, res.getString("msgLeaseItems"), res.getString("msgWarning"), JOptionPane.OK_CANCEL_OPTION);
				if (ret == JOptionPane.CANCEL_OPTION)
					return;
			}

			// checks if customer of the unique is inactive and shows a warning
			boolean foundCustomerInactive = false;
			try {
				// A failed lookup counts as "not inactive", so a server error never stops the
				// replacement, it only skips this warning.
				foundCustomerInactive = ProxyAppServer.getInstance().getGarmentMgr().existsAutomaticFlagForUnique(18, uniqueItem.getID());
			}
			catch (Exception ex) { foundCustomerInactive = false; }
			if (foundCustomerInactive) {
				// customer is inactive -> shows a warning
				int ret = JOptionPane.showConfirmDialog(thisObj, res.getString("msgCustomerInactive"), res.getString("Warning"), JOptionPane.OK_CANCEL_OPTION);
				if (ret == JOptionPane.CANCEL_OPTION)
					return;
			}

			// BNL check before replace
			if (!bnlCheckBeforeReplace(uniqueItem))
				return;

			boolean foundWearerQuit = false;
			boolean foundWearerInventoryQuit = false;
			String startDateWearerQuit = null, startDateWearerInventoryQuit = null;
			try {
				Wearer wearer = (Wearer)getParentObject();
				if (wearer != null) {
					Flag wearerFlag = wearer.getFlag();
					if (wearerFlag != null) {
						AutomaticFlag automaticFlag = (AutomaticFlag)(Object)ProxyAppServer.getInstance().getScanMgr().getAutomaticFlagForFlagID(wearerFlag.getID());
						Flag flag = ProxyAppServer.getInstance().getGarmentMgr().getAutomaticFlag(8);
						if (automaticFlag != null && flag != null && automaticFlag.getFlag().getID() == flag.getID()) {
							foundWearerQuit = true;
							startDateWearerQuit = wearer.getDateInactive().toString();
							// Only the part before the first space is kept, so a value whose text
							// carries a time, e.g. "2021-03-01 00:00:00.0", is shown as
							// "2021-03-01"; without a space the whole text stays.
							if (startDateWearerQuit.contains(" "))
								startDateWearerQuit = startDateWearerQuit.substring(0, startDateWearerQuit.indexOf(" "));
						}
					}
				}
			} catch (Exception ex) { foundWearerQuit = false; }
			if (foundWearerQuit == true) {
				String pattern = res.getString("msgWearerQuit");
				MessageFormat messageFormat = new MessageFormat("");
				messageFormat.applyPattern(pattern);
				String message = messageFormat.format(new String[] { startDateWearerQuit }) + " " + res.getString("msgAreYouSureReplace");
				int ret = JOptionPane.showConfirmDialog(thisObj, message, res.getString("Warning"), JOptionPane.OK_CANCEL_OPTION);
				if (ret == JOptionPane.CANCEL_OPTION)
					return;
			}
			try {
				foundWearerInventoryQuit = ProxyAppServer.getInstance().getGarmentMgr().existsAutomaticFlagForUnique(24, uniqueItem.getID());
				// If the start date comes back null, contains() throws and the catch clears the
				// found flag, so the warning is dropped even when the flag exists.
				startDateWearerInventoryQuit = ProxyAppServer.getInstance().getGarmentMgr().getStartDateForUniqueItemAutomaticFlag(24, uniqueItem.getID());
				if (startDateWearerInventoryQuit.contains(" "))
					startDateWearerInventoryQuit = startDateWearerInventoryQuit.substring(0, startDateWearerInventoryQuit.indexOf(" "));
			} catch (Exception ex) { foundWearerInventoryQuit = false; }
			if (foundWearerInventoryQuit == true) {
				String pattern = res.getString("msgWearerInventoryQuit");
				MessageFormat messageFormat = new MessageFormat("");
				messageFormat.applyPattern(pattern);
				String message = messageFormat.format(new String[] { startDateWearerInventoryQuit }) + " " + res.getString("msgAreYouSureReplace");
				int ret = JOptionPane.showConfirmDialog(thisObj, message, res.getString("Warning"), JOptionPane.OK_CANCEL_OPTION);
				if (ret == JOptionPane.CANCEL_OPTION)
					return;
			}
			try {
			// Focus, serial ports and the bottom toolbar are handled before any dialog or server
			// call, so scanner input cannot reach the form while the replacement runs.
			grabFocusOnIDCodeField();
			closeComports();
			setEnableBottomToolBar(false);
			// issue directly if a replacement work order line already exists
			if (((UniqueItemNonPool)uniqueItem).getReplacementWorkOrderLine() == null) {
				markToReplaceAction();
			}
			else {
				WorkOrderLine workOrderLine = (WorkOrderLine)ProxyAppServer.getInstance().getGarmentMgr()
						.getWorkOrderLine(((UniqueItemNonPool)uniqueItem).getReplacementWorkOrderLine().getID());
				// An existing replacement line means the work order was already generated, so the
				// item is issued against it rather than starting a second replacement.
				actionIssue(workOrderLine.getWorkOrder(), workOrderLine, uniqueItem.getID());
			}
			} catch (Exception ex)
			{
				ExceptionHandler.handle(ex);
				return;
			}
		}
	}
	
	
	protected class WearerFormAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			try {
			grabFocusOnIDCodeField();
			closeComports();
			setEnableBottomToolBar(false);
			wearerFormAction();
			} catch (Exception ex)
			{
				ExceptionHandler.handle(ex);
				return;
			}
		}
	}
	
	protected class ReturnToStockAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			try {
			grabFocusOnIDCodeField();
			closeComports();
			setEnableBottomToolBar(false);
			returnToStockAction();
			} catch (Exception ex)
			{
				ExceptionHandler.handle(ex);
				return;
			}
		}
	}
	
	protected class RepairPointerAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			grabFocusOnIDCodeField();
			repairPointerAction();
		}
	}
	
	protected class AddSecondaryIDAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			grabFocusOnIDCodeField();
			addSecondaryID();
		}
	}

	protected class ChangeIDCodeAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			grabFocusOnIDCodeField();
			changeIDCode();
			// Focus is taken again after changeIDCode, since that step may open dialogs that move
			// it.
			grabFocusOnIDCodeField();
		}
	}

	protected class PrintNameLabelAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			grabFocusOnIDCodeField();
			// The second argument asks for one label of the current item.
			btnPrintNameLabel.openDialog((UniqueItem)getObject(), 1);
		}
	}
	
	protected class PrintCodeLabelAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			grabFocusOnIDCodeField();
			btnPrintCodeLabel.openDialog((UniqueItem)getObject(), 1);
		}
	}
	
	protected class PrintStockReceptionStickerAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			try {
				if ((UniqueItem)getObject() != null) {
		      JReturnToStock.printStockReceptionSticker(true, (UniqueItem)getObject(), "UniqueItem", null);
				}
			} catch (Exception ex)
			{
				ExceptionHandler.handle(ex);
				return;
			}
		}
	}
	

	/**
	 * Runs the server-side replacement and renewal off the event thread while a progress dialog
	 * follows it through a callback object; this instance listens to that dialog and, once it
	 * finishes, reloads the item and issues it.
	 */
	private class ReplaceThread extends Thread implements ABSProcessListener
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("ReplacementRenewal_Res");
		
		ArrayList selections;
		long customerID;
		boolean test;
		String customerReference;
		String remark;
		Date orderedDate;
		Date requestedDate;
		ReasonCode reasonCode;
		int deliverFrom;
		boolean customerOwned;
		boolean customerRelated;
		int activateFlag;
		boolean printWorkOrders;
		long stockroomID;
		boolean isExpressOrder;
		ArrayList workorders;
		JGenerationProgress progressDlg;
		long priorityID;
		private long workOrderReferenceNumberID;
		BusinessUnit bu;
		ReasonCode reasonCodeFreeOfCharge;		

		ReplaceThread(ArrayList selections, long customerID, boolean test, String customerReference,
				Date orderedDate, Date requestedDate, ReasonCode reasonCode, int deliverFrom,
				boolean customerOwned, boolean customerRelated, int activateFlag,
				boolean printWorkOrders, String remark, long stockroomID,
				boolean isExpressOrder, long priorityID,
				long workOrderReferenceNumberID, BusinessUnit bu,
				ReasonCode reasonCodeFreeOfCharge) throws RemoteException
		{
			super();
			// A daemon thread does not keep the JVM alive, so closing the application is never
			// held up by a running replacement.
			setDaemon(true);
			this.selections 			= selections;
			this.customerID 			= customerID;
			this.test					= test;
			this.customerReference 		= customerReference;
			this.remark					= remark;
			this.orderedDate			= orderedDate;
			this.requestedDate			= requestedDate;
			this.reasonCode				= reasonCode;
			this.deliverFrom			= deliverFrom;
			this.customerOwned			= customerOwned;
			this.customerRelated		= customerRelated;
			this.activateFlag			= activateFlag;
			this.printWorkOrders		= printWorkOrders;
			this.stockroomID			= stockroomID;
			this.isExpressOrder			= isExpressOrder;
			this.priorityID				= priorityID;
			this.workOrderReferenceNumberID = workOrderReferenceNumberID;
			this.bu						= bu;
			this.reasonCodeFreeOfCharge = reasonCodeFreeOfCharge;

			// The dialog and its callback thread are built in the constructor, before run()
			// starts, so the callback object already exists when run() passes it to the server.
			progressDlg = new JGenerationProgress(res.getString("Replacement_Renewal1"), false, true, true);
			progressDlg.setSize(600, 300);
			progressDlg.setVisible(true);
			progressDlg.addABSProcessListener(this);
	     	// The hash code of this thread names the callback object, keeping concurrent
	     	// replacements apart.
	     	CallbackObject callbackObj = new CallbackObject(""+hashCode());
		    progressDlg.setCallbackObject(callbackObj);
		    CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
		    callbackThread.start();
		}
			
		public void run()
		{
			try
			{
				// The result is kept in a field so processFinished can print the work orders;
				// after a failure it stays null.
				workorders = ProxyAppServer.getInstance().getGarmentMgr().replacementRenewalWithPhasedDelivery(
						progressDlg.getCallbackObject(), customerID, selections, test,
						customerReference, ABSUtil.fromDateToLong(orderedDate),
						ABSUtil.fromDateToLong(requestedDate), reasonCode, deliverFrom,
						customerOwned, customerRelated, activateFlag, remark, false,
						"UniqueItem", stockroomID, isExpressOrder, false, priorityID,
						workOrderReferenceNumberID, bu, reasonCodeFreeOfCharge);
			}
			catch (Exception ex)
			{
				// On failure the dialog is disposed here, because the server never reports
				// completion.
				progressDlg.dispose();
				ExceptionHandler.handleWithDialog(ex, res.getString("Failed_to_make"));
			}			
		}
		
		public void processStarted()
		{
		}

		public void processFinished() 
		{
			// The form's current object is read again here because processFinished may run well
			// after the thread was created.
			UniqueItemNonPool uinp = (UniqueItemNonPool) getObject();
			
			if (uinp != null) {
				try {					
					// The item is reloaded because the server has just set its replacement work
					// order line; the cached copy would still show none.
					uinp = (UniqueItemNonPool)load(uinp.getID());
					setCurrentObject(uinp);
					// Issuing follows only when the form started the replacement and the server
					// actually created a line.
					if (isReplaceStarted()
							&& uinp.getReplacementWorkOrderLine() != null) {
						WorkOrderLine wol = (WorkOrderLine) ProxyAppServer.getInstance().getGarmentMgr().
											getWorkOrderLine(uinp.getReplacementWorkOrderLine().getID());
						WorkOrder wo = (WorkOrder) ProxyAppServer.getInstance().getGarmentMgr().
								   		getWorkOrderForIssue(wol.getWorkOrder().getID());
						// issue unless the work order has status code 30
						if (!wo.getStatus().getCode().equals("30")) {								
							actionIssue(wol.getWorkOrder(), wol, uinp.getID());
						}
					}
				}
				catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
			// print the work order forms
			if (printWorkOrders) {
				// Printing runs on its own thread so the progress callback returns without waiting
				// for the printer.
				new Thread() {
					public void run() {
						GenerateWorkOrderForm.printWorkOrders(workorders);
					}
				}.start();
			}
		}
	}

}
