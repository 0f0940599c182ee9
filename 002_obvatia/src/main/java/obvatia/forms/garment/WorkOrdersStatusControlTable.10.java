package obvatia.forms.garment;

import obvatia.bl.garment.WorkOrder;
import obvatia.forms.ABSSimpleFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.scan.IssueGarmentsWODirectForm;
import obvatia.forms.scan.IssueGarmentsWOFromStockForm;
import obvatia.forms.scan.IssueItemsFromSDOForm;
import obvatia.forms.scan.IssuePoolGarmentsDirectForm;
import obvatia.forms.scan.IssuePoolGarmentsFromStockForm;
import obvatia.forms.scan.IssueSalesItemsForm;
import obvatia.forms.scan.IssueStockDeliveryForm;
import obvatia.forms.scan.IssueWorkOrderForm;
import obvatia.forms.scan.JIssueGarments;
import obvatia.forms.scan.JIssuePoolItem;
import obvatia.forms.scan.JIssueStockDelivery;
import obvatia.forms.scan.JIssueWorkOrder;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionListener;

public class WorkOrdersStatusControlTable extends JABSTablePanel implements
		ListSelectionListener, IWorkOrderIssuerParentTable {

	public JABSCustomerSearchField srfCustomer;

	/**
	 * Creates and tears down the issue frames for a parent table. Each issue type has one form
	 * field and one frame field; the forms' actionExit overrides report back through
	 * exitIssueDialog with their own frame field.
	 */
	public static class WorkOrderIssuer {
		private IWorkOrderIssuerParentTable tablePanel;
		private IssueGarmentsWODirectForm nonPoolDirectIssueForm;
		private IssueGarmentsWOFromStockForm nonPoolStockIssueForm;
		private IssuePoolGarmentsDirectForm poolDirectIssueForm;
		private IssuePoolGarmentsFromStockForm poolStockIssueForm;
		private IssueSalesItemsForm salesIssueForm;
		private IssueStockDeliveryForm stockDeliveryIssueForm;
		private IssueWorkOrderForm issueWorkOrderForm;
		private IssueItemsFromSDOForm issueItemsFromSDOForm;

		private JFrame nonPoolDirectIssueDialog;
		private JFrame nonPoolStockIssueDialog;
		private JFrame poolDirectIssueDialog;
		private JFrame poolStockIssueDialog;
		private JFrame salesIssueDialog;
		private JFrame stockDeliveryDialog;
		private JFrame issueWorkOrderDialog;
		private JFrame issueItemsForSDODialog;

		/**
		 * This is the work order currently held for issue at this workstation. It is released on
		 * the server whenever an issue frame is hidden and when the issuer is destroyed.
		 */
		protected WorkOrder lastWorkOrder;

		/***********************************************************************
		 * Inner class Issue Dialog
		 */
		public class IssueDialog extends ABSSimpleFrame {
			ABSResourceBundle res = ABSResourceBundle
					.getBundle("WorkOrderStatusControl_Res");
			private int issueType;
			private boolean fromActionClose;

			/**
			 * issueType picks the form hosted by this frame, from 0 to 7, and the same value
			 * drives the close, exit and port switches below. Any other value leaves the frame
			 * with an empty title and no form.
			 */
			public IssueDialog(int issueType) {
				try {
					jbInit();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.getContentPane().setLayout(new BorderLayout());
				this.issueType = issueType;

				String titleIssue = "";
				// The close button does nothing by default; closing is handled only in
				// processWindowEvent, so the form's actionExit always runs first.
				this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				switch (issueType) {
				case 0:
					titleIssue = res.getString("title1");
					nonPoolDirectIssueForm = new IssueGarmentsWODirectForm(
							this, true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(nonPoolDirectIssueDialog, stopIssue);
						}
					};
					((JIssueGarments) nonPoolDirectIssueForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					this.getContentPane().add(nonPoolDirectIssueForm,
							BorderLayout.CENTER);
					break;
				case 1:
					titleIssue = res.getString("title2");
					nonPoolStockIssueForm = new IssueGarmentsWOFromStockForm(
							this, true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(nonPoolStockIssueDialog, stopIssue);
						}
					};
					((JIssueGarments) nonPoolStockIssueForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					this.getContentPane().add(nonPoolStockIssueForm,
							BorderLayout.CENTER);
					break;
				case 2:
					titleIssue = res.getString("title3");
					// Types 2, 3, 4, 5 and 7 give their form the issuer's parent frame as owner,
					// while types 0, 1 and 6 pass this frame.
					poolDirectIssueForm = new IssuePoolGarmentsDirectForm(
							WorkOrderIssuer.this.getParentFrame(), true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(poolDirectIssueDialog, stopIssue);

						}
					};
					((JIssuePoolItem) poolDirectIssueForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					this.getContentPane().add(poolDirectIssueForm,
							BorderLayout.CENTER);
					break;
				case 3:
					poolStockIssueForm = new IssuePoolGarmentsFromStockForm(
							WorkOrderIssuer.this.getParentFrame(), true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(poolStockIssueDialog, stopIssue);
						}
					};
					((JIssuePoolItem) poolStockIssueForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					titleIssue = res.getString("title4");
					this.getContentPane().add(poolStockIssueForm,
							BorderLayout.CENTER);
					break;
				case 4:
					salesIssueForm = new IssueSalesItemsForm(WorkOrderIssuer.this.getParentFrame(),
							true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(salesIssueDialog, stopIssue);
						}
					};
					((JIssueGarments) salesIssueForm.getPresentationObject())
							.srfCustomer.setShowInstructions(true,
									this, false, "Issue");
					titleIssue = res.getString("title5");
					this.getContentPane().add(salesIssueForm,
							BorderLayout.CENTER);
					break;
				case 5:
					stockDeliveryIssueForm = new IssueStockDeliveryForm(
							WorkOrderIssuer.this.getParentFrame(), true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(stockDeliveryDialog, stopIssue);
						}
					};
					((JIssueStockDelivery) (Object) stockDeliveryIssueForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					titleIssue = res.getString("title6");
					this.getContentPane().add(stockDeliveryIssueForm,
							BorderLayout.CENTER);
					break;
				case 6:
					issueWorkOrderForm = new IssueWorkOrderForm(this, true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(issueWorkOrderDialog, stopIssue);
						}
					};
					((JIssueWorkOrder) issueWorkOrderForm
							.getPresentationObject()).srfCustomer
							.setShowInstructions(true, this, false, "Issue");
					titleIssue = res.getString("title7");
					this.getContentPane().add(issueWorkOrderForm,
							BorderLayout.CENTER);
					break;
				case 7:
					issueItemsFromSDOForm = new IssueItemsFromSDOForm(
							WorkOrderIssuer.this.getParentFrame(), true) {
						@Override
						public void actionExit(boolean stopIssue) {
							WorkOrderIssuer.this.exitIssueDialog(issueItemsForSDODialog, stopIssue);
						}
					};
					titleIssue = res.getString("title8");
					this.getContentPane().add(issueItemsFromSDOForm,
							BorderLayout.CENTER);
					break;

				}
				this.setTitle(titleIssue);
				// pack() lays the components out first, then setSize replaces the packed size with
				// the configured work order screen size.
				this.pack();
				this.setSize(new Dimension(ABSSettings.getWoScreenWidth(),
						ABSSettings.getWoScreenHeight()));
				this.setLocationRelativeTo(WorkOrderIssuer.this.getParentFrame());
			}

			@Override
			protected void processWindowEvent(final WindowEvent e) {
				if (!fromActionClose) {
					super.processWindowEvent(e);
				}

				// Closing always stops the issue (actionExit(true)) before the frame is hidden and
				// disposed. Hiding goes through the overridden setVisible(false), which releases
				// the work order, the table and the ports.
				if (e.getID() == WindowEvent.WINDOW_CLOSING) {

					switch (issueType) {
					case 0:
						nonPoolDirectIssueForm.actionExit(true);
						break;
					case 1:
						nonPoolStockIssueForm.actionExit(true);
						break;
					case 2:
						poolDirectIssueForm.actionExit(true);
						break;
					case 3:
						poolStockIssueForm.actionExit(true);
						break;
					case 4:
						salesIssueForm.actionExit(true);
						break;
					case 5:
						stockDeliveryIssueForm.actionExit(true);
						break;
					case 6:
						issueWorkOrderForm.actionExit(true);
						break;
					case 7:
						issueItemsFromSDOForm.actionExit(true);
						break;

					}

					this.setVisible(false);
					this.dispose();
				}
			}

			@Override
			public void setVisible(boolean visible) {
				if (!visible) {
					// A failed server update is reported and not rethrown, so the table is still
					// re-enabled and the ports are still closed.
					try {
						// When no work order has been issued yet, there is nothing to release at
						// the workstation, so the server call is skipped.
						if (lastWorkOrder != null) {
							ProxyAppServer.getInstance().getGarmentMgr()
									.updateIssueAtWorkstation(lastWorkOrder,
											true);
						}
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}

					if (tablePanel != null) {
						tablePanel.dialogClosed();
						tablePanel.refreshButtons();
						tablePanel.getTable().setEnabledCompletely(true);
					}

					switch (issueType) {
					case 0:
						nonPoolDirectIssueForm.closeCOMPorts();
						break;
					case 1:
						nonPoolStockIssueForm.closeCOMPorts();
						break;
					case 2:
						poolDirectIssueForm.closeCOMPorts();
						break;
					case 3:
						poolStockIssueForm.closeCOMPorts();
						break;
					case 4:
						salesIssueForm.closeCOMPorts();
						break;
					case 5:
						stockDeliveryIssueForm.closeComports();
						break;
					case 6:
						issueWorkOrderForm.closeCOMPorts();
						break;
					}
				} else {
					if (tablePanel != null) {
						tablePanel.disableButtons();
						tablePanel.dialogOpened();
						tablePanel.getTable().setEnabledCompletely(false);
					}

					switch (issueType) {
					case 0:
						nonPoolDirectIssueForm.openCOMPorts();
						break;
					case 1:
						nonPoolStockIssueForm.openCOMPorts();
						break;
					case 2:
						poolDirectIssueForm.openCOMPorts();
						break;
					case 3:
						poolStockIssueForm.openCOMPorts();
						break;
					case 4:
						salesIssueForm.openCOMPorts();
						break;
					case 5:
						// This form's port opening can throw, so it is wrapped here. A failure is
						// reported and the dialog is still shown.
						try {
							stockDeliveryIssueForm.openComports();
						} catch (Exception e) {
							ExceptionHandler.handle(e);
						}
						break;
					case 6:
						issueWorkOrderForm.openCOMPorts();
						break;
					}
				}
				super.setVisible(visible);
				// Focus is requested only after super.setVisible(true), because a frame that is
				// not yet shown cannot take focus.
				if (visible)
					WorkOrderIssuer.this.getIssueDialog().requestFocus();
			}

			public int getIssueDialogType() {
				return issueType;
			}

			@Override
			public boolean actionClose() {
				fromActionClose = true;
				boolean b = super.actionClose();
				// This event is built by hand and passed straight to processWindowEvent, not
				// posted to the event queue, so the teardown has finished before this method
				// returns.
				WindowEvent ev = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
				processWindowEvent(ev);
				fromActionClose = false;
				return b;
			}

		}

		/**
		 * Only frames that are still visible are hidden and disposed. Every form handled here is
		 * destroyed, and both of its references are set to null so that the next issue builds a
		 * new frame and form.
		 */
		public void closeComports() {
			if (nonPoolDirectIssueDialog != null
					&& this.nonPoolDirectIssueDialog.isVisible()) {
				nonPoolDirectIssueDialog.setVisible(false);
				nonPoolDirectIssueDialog.dispose();
			}
			if (nonPoolDirectIssueForm != null)
				nonPoolDirectIssueForm.actionDestroy();
			nonPoolDirectIssueDialog = null;
			nonPoolDirectIssueForm = null;

			if (nonPoolStockIssueDialog != null
					&& this.nonPoolStockIssueDialog.isVisible()) {
				nonPoolStockIssueDialog.setVisible(false);
				nonPoolStockIssueDialog.dispose();
			}
			if (nonPoolStockIssueForm != null)
				nonPoolStockIssueForm.actionDestroy();
			nonPoolStockIssueDialog = null;
			nonPoolStockIssueForm = null;

			if (poolDirectIssueDialog != null
					&& this.poolDirectIssueDialog.isVisible()) {
				poolDirectIssueDialog.setVisible(false);
				poolDirectIssueDialog.dispose();
			}
			if (poolDirectIssueForm != null)
				poolDirectIssueForm.actionDestroy();
			poolDirectIssueDialog = null;
			poolDirectIssueForm = null;

			if (poolStockIssueDialog != null
					&& this.poolStockIssueDialog.isVisible()) {
				poolStockIssueDialog.setVisible(false);
				poolStockIssueDialog.dispose();
			}
			if (poolStockIssueForm != null)
				poolStockIssueForm.actionDestroy();
			poolStockIssueDialog = null;
			poolStockIssueForm = null;

			if (salesIssueDialog != null && this.salesIssueDialog.isVisible()) {
				salesIssueDialog.setVisible(false);
				salesIssueDialog.dispose();
			}
			if (salesIssueForm != null)
				salesIssueForm.actionDestroy();
			salesIssueDialog = null;
			salesIssueForm = null;

			if (stockDeliveryDialog != null
					&& this.stockDeliveryDialog.isVisible()) {
				stockDeliveryDialog.setVisible(false);
				stockDeliveryDialog.dispose();
			}
			if (stockDeliveryIssueForm != null)
				stockDeliveryIssueForm.actionDestroy();
			stockDeliveryDialog = null;
			stockDeliveryIssueForm = null;

			if (issueWorkOrderDialog != null
					&& this.issueWorkOrderDialog.isVisible()) {
				issueWorkOrderDialog.setVisible(false);
				issueWorkOrderDialog.dispose();
			}
			if (issueWorkOrderForm != null)
				issueWorkOrderForm.actionDestroy();
			issueWorkOrderDialog = null;
			issueWorkOrderForm = null;
		}

		/**
		 * This disposes every frame and destroys every form that exists, but it keeps the
		 * references. It then releases lastWorkOrder, so it should run last.
		 */
		public void actionDestroy() {
			if (nonPoolDirectIssueDialog != null)
				nonPoolDirectIssueDialog.dispose();
			if (nonPoolDirectIssueForm != null)
				nonPoolDirectIssueForm.actionDestroy();
			if (nonPoolStockIssueDialog != null)
				nonPoolStockIssueDialog.dispose();
			if (nonPoolStockIssueForm != null)
				nonPoolStockIssueForm.actionDestroy();
			if (poolDirectIssueDialog != null)
				poolDirectIssueDialog.dispose();
			if (poolDirectIssueForm != null)
				poolDirectIssueForm.actionDestroy();
			if (poolStockIssueDialog != null)
				poolStockIssueDialog.dispose();
			if (poolStockIssueForm != null)
				poolStockIssueForm.actionDestroy();

			if (salesIssueDialog != null)
				salesIssueDialog.dispose();
			if (salesIssueForm != null)
				salesIssueForm.actionDestroy();
			if (stockDeliveryDialog != null)
				stockDeliveryDialog.dispose();
			if (stockDeliveryIssueForm != null)
				stockDeliveryIssueForm.actionDestroy();
			if (issueWorkOrderDialog != null)
				issueWorkOrderDialog.dispose();
			if (issueWorkOrderForm != null)
				issueWorkOrderForm.actionDestroy();
			if (issueItemsForSDODialog != null)
				issueItemsForSDODialog.dispose();
			if (issueItemsFromSDOForm != null)
				issueItemsFromSDOForm.actionDestroy();

			// A failed release is reported and not rethrown, because all frames and forms have
			// already been torn down by this point.
			try {
				if (lastWorkOrder != null) {
					ProxyAppServer.getInstance().getGarmentMgr()
							.updateIssueAtWorkstation(lastWorkOrder, true);
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
	}

}
