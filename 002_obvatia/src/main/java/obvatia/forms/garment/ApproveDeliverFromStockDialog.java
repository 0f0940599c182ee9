/*
 * Runs a modal dialog that approves the Work Orders selected in an approval table and, depending
 * on the deliverFrom code, delivers them from stock, from a purchase order or as a driver sales
 * note (code 8). The superclass constructor builds the panel through initializeMainPanel, which
 * reads server settings and modules to decide which optional rows appear. The constructor then
 * fills the Reason Code display and enables the discount controls from the selected rows. On OK,
 * validateSelections checks the stockroom password, Start of Rent and discount, and actionOk
 * passes the collected values and selected rows to the table's approveWorkOrders.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.forms.scan.JIssueGarments;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DateChangeListener;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPasswordField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * User interface for approving Work Order and, optionally, delivering it from stock
 *
 *
 */
public class ApproveDeliverFromStockDialog extends ABSSelectionDialog {

	private static final long serialVersionUID = 1L;

	protected transient ABSResourceBundle res;

	protected JABSTablePanel table;
	protected JLabel lblReasonCode;
	protected ReasonCodeComboBox cmbReasonCode;
	protected JABSRedisplayField txtReasonCode;
	protected JABSCheckBox cbOverwrite;
	protected JABSOptionsComboBox cmbStartRent;
	protected JABSDateField txtStartDateRent;
	protected int determineStartRent;
	/**
	 * Delivery mode code: 2 is stock, 8 is driver sales note, any other value uses the purchase
	 * order title; 1 also forces the maximum confirmed delivery date in actionOk.
	 */
	protected long deliverFrom;
	/** deliverFrom as handed to the super constructor, which runs initializeMainPanel before the field is assigned. */
	private static long deliverFromForPanel;
	protected JABSCheckBox cbDiscount;
	protected JABSRealTextField txtDiscount;
	protected JABSCheckBox cbPrint;
	protected JLabel lblPercent;
	/**
	 * Has no initializer, so the value read in initializeMainPanel is not reset when this class's
	 * field initializers run after the superclass constructor; it stays false when deliverFrom is
	 * 8.
	 */
	protected boolean hasWorkOrderDiscount;

	/**
	 * Report to print discount per wearer
	 */
	protected String wearerSalesReport = "WearerSales.rpt";
	
	/**
	 * True only when the selected Work Orders resolve to a Reason Code whose inventory trigger is
	 * 9.
	 */
	protected boolean cbDiscountAndPrintEnabled;
	
	protected JLabel lblStartRent;
	protected JLabel lblStartDateRent;
	
	private JABSFaddingLabel lblEnterPassword;
	private JLabel lblPassword;
	private JABSPasswordField txtPassword;
	/**
	 * A value of zero or less skips the stockroom and password checks in validateSelections.
	 */
	private long stockRoomID;
	private boolean hasCentralStock;
	
	/**
	 * Any value above zero adds the confirmed delivery date row.
	 */
	protected int automProcintPOSetting;

	protected JLabel lblConfirmedDeliveryDate;
	protected JABSDateField dfConfirmedDeliveryDate;


	

	/**
	 * View-row indexes captured at construction; they are converted to model rows here and passed
	 * unchanged to approveWorkOrders.
	 */
	private int[] selectedRows;

	/**
	 * Constructor for the ApproveDeliverFromStockDialog.
	 */
	public ApproveDeliverFromStockDialog() {
		// With no table and stockRoomID -1, no rows are selected and the stockroom password check
		// never runs.
		this(MainFrame.getInstance(), null, 1L, -1L);
	}

	/**
	 * Constructor for the ApproveDeliverFromStockDialog.
	 */
	public ApproveDeliverFromStockDialog(Frame frame, JABSTablePanel table, long deliverFrom, long stockRoomID) {
		// deliverFrom goes through the static helper because the panel built inside super must
		// already know the mode, while instance fields are assigned only after super returns.
		super(passDeliverFrom(frame, deliverFrom));
		this.table = table;
		this.deliverFrom = deliverFrom;
		this.stockRoomID = stockRoomID;

		// Set the title
		if (deliverFrom != 8L) {
			setTitle(deliverFrom == 2L
					? res.getString("titleDelivery_From_Stock")
					: res.getString("titleDelivery_From_Purchase_Order")); //$NON-NLS-1$
		} else {
			setTitle(res.getString("titleDriver_Sales_Note_Approval")); //$NON-NLS-1$
		}

		// Remember the selected rows
		selectedRows = table == null ? new int[0] : table.getTable().getSelectedRows();
		if (selectedRows.length == 1) {
			// If a single Work Order was selected, pass the Reason Code's description and code to the dialog
			WorkOrder wo = (WorkOrder) table.getTableModel()
					.getObjectAt(table.getTable().convertViewRowToModelRow(selectedRows[0]));
			if (wo.getReasonCode() != null) {
				txtReasonCode.setText(wo.getReasonCode().getCode(),
						wo.getReasonCode().getDescription(ABSSettings.getCurrentLanguage()) != null
								? wo.getReasonCode().getDescription(ABSSettings.getCurrentLanguage()).getDescription()
								: ""); //$NON-NLS-1$
			}
			if (deliverFrom != 8L && hasWorkOrderDiscount) {
				// Discount and printing apply only to a Reason Code whose inventory trigger is 9;
				// a Work Order without a Reason Code disables both.
				cbDiscountAndPrintEnabled = wo.getReasonCode() != null && wo.getReasonCode()
						.getInventoryTrigger() == 9;
				cbDiscount.setEnabled(cbDiscountAndPrintEnabled);
				cbPrint.setEnabled(cbDiscountAndPrintEnabled);
				txtDiscount.setEnabled(cbDiscount.isSelected());
			}
		} else {
			// If multiple Work Orders were selected, only allow discount and printing when they share one Reason Code
			txtReasonCode.setText("<Multiple>"); //$NON-NLS-1$
			if (hasWorkOrderDiscount) {
				if (this.table != null) {
					// Each selected row's Reason Code ID is compared with the first one; for
					// example IDs 5, 5, 7 set the flag, while 5, 5, 5 leave it false.
					boolean multipleReasonCodes = false;
					WorkOrder wo = (WorkOrder) this.table.getTableModel()
							.getObjectAt(this.table.getTable().convertViewRowToModelRow(selectedRows[0]));
					long firstReasonCode = wo.getReasonCode().getID();
					for (int i = 1; i < selectedRows.length; i++) {
						wo = (WorkOrder) this.table.getTableModel()
								.getObjectAt(this.table.getTable().convertViewRowToModelRow(selectedRows[i]));
						if (wo.getReasonCode().getID() != firstReasonCode) {
							multipleReasonCodes = true;
						}
					}
					if (deliverFrom != 8L) {
						// wo now holds the last selected row, whose trigger equals the first row's
						// whenever the flag is false.
						cbDiscountAndPrintEnabled = !multipleReasonCodes && wo.getReasonCode()
								.getInventoryTrigger() == 9;
						cbDiscount.setEnabled(cbDiscountAndPrintEnabled);
						cbPrint.setEnabled(cbDiscountAndPrintEnabled);
						txtDiscount.setEnabled(cbDiscount.isSelected());
					}
				}
			}
		}
	}

	/**
	 * Stores the mode in a static field shared by all instances, then returns the frame unchanged
	 * so the call can sit inside the super argument.
	 */
	private static Frame passDeliverFrom(Frame frame, long deliverFrom) {
		deliverFromForPanel = deliverFrom;
		return frame;
	}

	/**
	 * Initializes the main panel.
	 * @see obvatia.forms.ABSSelectionDialog#initializeMainPanel()
	 */
	@SuppressWarnings({ "serial", "boxing" })

	public void initializeMainPanel() {
		// Copies the mode from the static field, since the instance field is still zero at this
		// point.
		deliverFrom = deliverFromForPanel;
		res = ABSResourceBundle.getBundle("WorkOrderApproval_Res"); //$NON-NLS-1$

		// Create all the labels and text fields necessary to capture data
		lblReasonCode = new JLabel();
		lblReasonCode.setText(res.getString("lblReason_Code")); //$NON-NLS-1$

		txtReasonCode = new JABSRedisplayField();
		txtReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblReasonCode.setLabelFor(txtReasonCode);

		cbOverwrite = new JABSCheckBox();
		cbOverwrite.setText(res.getString("lblOverwrite")); //$NON-NLS-1$
		cbOverwrite.setSelected(false);
		cbOverwrite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The Reason Code combo is editable only while the overwrite box is ticked.
				cmbReasonCode.setEnabled(ApproveDeliverFromStockDialog.this.cbOverwrite.isSelected());
			}
		});

		cmbReasonCode = ReasonCodeComboBox.createComboBox(true, "WorkOrderApproval"); //$NON-NLS-1$
		cmbReasonCode.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

		// Only display active Reason Codes when overwriting the Work Order's existing Reason Code
		SelectionCriteria sc = new SelectionCriteria();
		// Driver sales notes filter Reason Codes on the driversales flag, every other mode on
		// garmentReason.
		if (deliverFrom != 8L) {
			sc.addCondition("garmentReason", //$NON-NLS-1$
					1, "Y", 9);
		} else {
			sc.addCondition("driversales", //$NON-NLS-1$
					1, "Y", 9);
		}
		try {
			// A failed module lookup is reported and leaves hasCentralStock false, so no central
			// stock filter or stockroom match is applied.
			hasCentralStock = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"CENTRALSTOCK");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

		if (hasCentralStock) {
			sc.addCondition("forCentralStockRoom",
					1, "Y", 9);
		}		
		cmbReasonCode.refresh(sc);
		// Starts disabled to match the unticked overwrite box.
		cmbReasonCode.setEnabled(false);
		cmbReasonCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Index 0 does not count as a chosen Reason Code and disables discount and
				// printing.
				if (cmbReasonCode.getSelectedIndex() > 0) {
					cbDiscount.setEnabled(((ReasonCode) cmbReasonCode.getSelectedItem())
							.getInventoryTrigger() == 9);
					cbPrint.setEnabled(((ReasonCode) cmbReasonCode.getSelectedItem())
							.getInventoryTrigger() == 9);
				} else {
					cbDiscount.setEnabled(false);
					cbPrint.setEnabled(false);
				}
			}
		});

		// Only display the Start of Rent option if the system is configured with Start of Rent functionality
		if (deliverFrom != 8L) {
			determineStartRent = 0;
			try {
				// On failure the setting stays 0 and the Start of Rent rows are not created.
				determineStartRent = ProxyAppServer.getInstance().getIntegerSettingValue("DETERMINESTARTRENT");
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}

			lblStartRent = null;
			lblStartDateRent = null;
			if (determineStartRent > 0) {
				lblStartRent = new JLabel();
				lblStartRent.setText(res.getString("lblStart_Rent")); //$NON-NLS-1$
				cmbStartRent = new JIssueGarments.StartRentRBGroup(lblStartRent, true).createComboBox();
				cmbStartRent.addItemListener(new MyStartRentListener());

                lblStartDateRent = new JLabel();
                lblStartDateRent.setText(res.getString("lblStart_Rent_Date")); //$NON-NLS-1$
                txtStartDateRent = new JABSDateField();
                txtStartDateRent.setDate(null);

                // Get the default start rent value
                int defaultStartRent = 1;
                try {
                    defaultStartRent = ProxyAppServer.getInstance()
                            .getIntegerSettingValue("DEFAULTSTARTRENT");
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }

                // Set the default start rent value
                cmbStartRent.setSelectedOption(defaultStartRent);
                // If the requested default leaves nothing selected, option 1 is made visible and
                // selected so the combo always has a value.
                if (cmbStartRent.getSelectedItem() == null) {
					cmbStartRent.setOptionVisible(1,true);
                	cmbStartRent.setSelectedOption(1);
                }				
            }
		}
		// Set confirmed delivery date
		automProcintPOSetting = 0;
		try {
			automProcintPOSetting = ProxyAppServer.getInstance().getIntegerSettingValue("AUTOMPROCINTPO");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (automProcintPOSetting > 0) {
			lblConfirmedDeliveryDate = new JLabel();
			lblConfirmedDeliveryDate.setText(res.getString("lblConfirmedDeliveryDate")); //$NON-NLS-1$
			dfConfirmedDeliveryDate = new JABSDateField();
			dfConfirmedDeliveryDate.setDate(null);
			dfConfirmedDeliveryDate.addDateChangeListener(new DateChangeListener() {
				public void dateChanged(JABSDateField field, Date oldValue, Date newValue) {
					if (field == dfConfirmedDeliveryDate) {
						if (newValue == null) {
							return;
						}
						// Compares today with the picked date; a negative result opens a Yes/No
						// prompt that quotes the DAYS_OF_ALLOWED_BACK_DATE setting.
						Date currentDate = new Date(System.currentTimeMillis());
						try {
							int day = ProxyAppServer.getInstance().getIntegerSettingValue(Work_Order_Consts.DAYS_OF_ALLOWED_BACK_DATE);
							if (ABSUtil.compareSQLDates(currentDate, newValue) < 0) {
								if (JOptionPane.showConfirmDialog(null, res.getString("msgDefectDeepError")
										+ " " + day + " " + res.getString("msgDays") + " " +   res.getString("msgContinue"), res.getString("msgAttention"), JOptionPane.YES_NO_OPTION)
										== JOptionPane.NO_OPTION) {
									return;
								}							
							}
						} catch (Exception e) {
							ExceptionHandler.handle(e);
						}
					}
				}
			});
		}

		// Configure password handling
		lblEnterPassword = new JABSFaddingLabel();
		lblEnterPassword.setText(res.getString("titleEnterPassword"));
		lblPassword = new JLabel();
		lblPassword.setText(res.getString("lblPassword_Text"));
		txtPassword = new JABSPasswordField();
		txtPassword.setNoOfChars(20);
		txtPassword.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblPassword.setLabelFor(txtPassword);
		txtPassword.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Pressing Enter in the password field moves focus to OK rather than confirming
				// the dialog.
				btnOk.requestFocus();
			}
		});
		
		// Grid row counter; optional rows bump it only when added, so the rows that follow stay
		// contiguous.
		byte line = 1;
		mainPanel = new ABSGridBagPanel();
		mainPanel.addComponent(lblReasonCode, line, 1);
		mainPanel.addComponent(txtReasonCode, line, 2, 3, 1);
		line++;

		mainPanel.addComponent(cbOverwrite, line, 2);
		mainPanel.addComponent(cmbReasonCode, line, 3, 2, 1);
		line++;

		// Add the Start of Rent option to the dialog if the system is configured with it
		if (deliverFrom != 8L) {
			if (determineStartRent > 0) {
				mainPanel.addComponent(lblStartRent, line, 1);
				mainPanel.addComponent(cmbStartRent, line, 2);
				line++;
				
				mainPanel.addComponent(lblStartDateRent, line, 1);
				mainPanel.addComponent(txtStartDateRent, line, 2);
				line++;
			}

			try {
				// Read here, after the Start of Rent rows, so driver sales notes never create the
				// discount controls.
				hasWorkOrderDiscount = ProxyAppServer.getInstance().getBooleanSettingValue("WORKORDERDISCOUNT");
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			if (hasWorkOrderDiscount) {
				cbDiscount = new JABSCheckBox(res.getString("cbDiscount"));
				cbDiscount.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						txtDiscount.setEnabled(cbDiscount.isSelected());
					}
				});
				txtDiscount = new JABSRealTextField();
				txtDiscount.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
				cbPrint = new JABSCheckBox(res.getString("cbPrint")); //$NON-NLS-1$
				lblPercent = new JLabel(res.getString("lblDiscountPercentage")); //$NON-NLS-1$
				mainPanel.addComponent(cbDiscount, line, 2);
				mainPanel.addComponent(txtDiscount, line, 3);
				mainPanel.addComponent(lblPercent, line, 4);
				line++;

				mainPanel.addComponent(cbPrint, line, 2);
				line++;
			}

		}
		// Set confirmed delivery date
		if (automProcintPOSetting > 0) {
			mainPanel.addComponent(lblConfirmedDeliveryDate, line, 1);
			mainPanel.addComponent(dfConfirmedDeliveryDate, line, 2);
			line++;
		}

		// The prompt spans five columns; the postfix increment puts the password row directly
		// below it.
		mainPanel.addFilledComponent(lblEnterPassword, line++, 1, 5, 1, 2);
		mainPanel.addComponent(lblPassword, line, 1);
		mainPanel.addComponent(txtPassword, line, 2);
	}

	/**
	 * Applies the OK button action.
	 * @see obvatia.forms.ABSSelectionDialog#actionOk()
	 */
	public boolean actionOk() {
		// Validation must pass first; returning false keeps the dialog open.
		if (!validateSelections()) {
			return false;
		}

		
		if (deliverFrom != 8L) {
			// Without Start of Rent configured, the option is 0 and the date is today.
			int startRent = 0;
			java.sql.Date dtStartRent = new java.sql.Date(System.currentTimeMillis());
			if (determineStartRent > 0) {
				startRent = cmbStartRent.getSelectedOption();
				// May be null when options 1 to 3 cleared the date field.
				dtStartRent = txtStartDateRent.getSQLDate();
			}

            java.sql.Date confirmedDeliveryDate = (dfConfirmedDeliveryDate != null ? dfConfirmedDeliveryDate
                    .getSQLDate() : null);
            // Mode 1 always sends the maximum date, replacing any entered confirmed delivery date.
            if (deliverFrom == 1L) {
                confirmedDeliveryDate = ABSUtil.getABSMaxDate();
            }

            ((WorkOrderApprovalTable) table).approveWorkOrders(deliverFrom, startRent, dtStartRent,
                    (ReasonCode) cmbReasonCode.getSelectedItem(),
                    hasWorkOrderDiscount && (cbDiscount.isSelected() || cbPrint.isSelected()),
                    (hasWorkOrderDiscount ? txtDiscount.getValue() : 0),
                    (hasWorkOrderDiscount ? cbPrint.isSelected() : false), confirmedDeliveryDate,
                    selectedRows);
        } else  {
			((WorkOrderApprovalTable) table).approveWorkOrders(deliverFrom, 0, null, null, false, 0, false, null,
					selectedRows);
        }
        return true;
    }

	/**
	 * Validates the stockroom password, the Start of Rent and the discount.
	 */
	private boolean validateSelections() {
		// If a stockRoomID was passed, make sure that the passed password matches
		if (stockRoomID > 0) {
			// Null when no Reason Code is selected in the combo, which skips the central stock
			// comparison.
			ReasonCode reasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();
			StockRoom WOProcessingStockroom = null;
			try {
				WOProcessingStockroom = ((StockRoom) ProxyAppServer.getInstance().getStockRoomMgr()
						.genericLoad(stockRoomID, StockRoom.class));
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			
			// With central stock, the Reason Code's default stockroom for the current business
			// unit must be the stockroom this dialog was opened for.
			if (hasCentralStock && reasonCode != null
					&& reasonCode.getDefaultStockroom(ABSSettings.getCurrentBusinessUnit()) != null
					&& (stockRoomID != reasonCode.getDefaultStockroom(ABSSettings.getCurrentBusinessUnit()).getID())) {
						JOptionPane.showMessageDialog(this, res.getString("wrongReasonCode1")
								+ reasonCode.getDefaultStockroom(ABSSettings.getCurrentBusinessUnit()).getCode() + " "
								+ res.getString("wrongReasonCode2") + WOProcessingStockroom.getCode() + " "
								+ res.getString("wrongReasonCode3"), res.getString("msgError"),
								JOptionPane.ERROR_MESSAGE);	
						return false;
					}
												
			String stockRoomPasword = "";
			try {
				stockRoomPasword = ProxyAppServer.getInstance().getStockRoomMgr().getStockroomPassword(stockRoomID);
			} catch (Exception e) {
				// A failed lookup is treated like a stockroom with no password.
				stockRoomPasword = "";
			}
			boolean acceptPassword = true;
			// A stockroom without a password rejects any non-empty entry.
			if ((stockRoomPasword == null || "".equals(stockRoomPasword)) && txtPassword.getText() != null
					&& !"".equals(txtPassword.getText())) {
				acceptPassword = false;
			}
			// A non-null stored password must match the entry exactly; for example stored "" and
			// entered "" is accepted, stored "abc" and entered "ABC" is rejected.
			if (acceptPassword && stockRoomPasword != null && (txtPassword.getText() == null
					|| !stockRoomPasword.equals(txtPassword.getText()))) {
				acceptPassword = false;
			}
			if (!acceptPassword) {
				JOptionPane.showMessageDialog(this, res.getString("msgWrongPass"));
				return false;
			}
		}

		if (deliverFrom != 8L) {
			// Skipped when redisplayFields has hidden the Start of Rent combo.
			if (determineStartRent > 0 && cmbStartRent.isVisible()) {
				if (!cmbStartRent.isFilled()) {
					JOptionPane.showMessageDialog(this, res.getString("msgStartRent"), res.getString("msgError"), //$NON-NLS-1$ //$NON-NLS-2$
							JOptionPane.ERROR_MESSAGE);
					return false;
				} else if (txtStartDateRent.isNotNull() && !txtStartDateRent.isFilled()) {
					JOptionPane.showMessageDialog(this, res.getString("msgStartRentDate"), res.getString("msgError"), //$NON-NLS-1$ //$NON-NLS-2$
							JOptionPane.ERROR_MESSAGE);
					return false;
				} else if (cmbStartRent.getSelectedOption() == 4 && (ABSUtil
						.compareSQLDates(txtStartDateRent.getSQLDate(), new Date(System.currentTimeMillis())) < 0)) {
					JOptionPane.showMessageDialog(this, res.getString("msgStartRentDateFuture"), //$NON-NLS-1$
							res.getString("msgError"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
					return false;
				} else if (cmbStartRent.getSelectedOption() == 5 && (ABSUtil
						.compareSQLDates(txtStartDateRent.getSQLDate(), new Date(System.currentTimeMillis())) > 0)) {
					JOptionPane.showMessageDialog(this, res.getString("msgStartRentDatePast"), //$NON-NLS-1$
							res.getString("msgError"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
					return false;
				}
			}
			if (hasWorkOrderDiscount) {
				// The percentage must lie in (0, 100]: 0 is rejected, 100 is accepted and 100.5 is
				// rejected.
				if (cbDiscount.isSelected() && (txtDiscount.getValue() <= 0 || txtDiscount.getValue() > 100)) {
					JOptionPane.showMessageDialog(this, res.getString("msgDiscount"), res.getString("msgError"),
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		return true;
	}
		
	
	/**
	 * Origin 8 hides the Start of Rent and discount rows and shows the confirmed delivery date;
	 * any other origin does the reverse, and only rows that were created are touched.
	 */
	public void redisplayFields(int origin) {
		if (determineStartRent > 0) {
			lblStartRent.setVisible((origin != 8));
			cmbStartRent.setVisible((origin != 8));
			lblStartDateRent.setVisible((origin != 8));
			txtStartDateRent.setVisible((origin != 8));			
		}
		if (hasWorkOrderDiscount) {			
			cbDiscount.setVisible((origin != 8));
			txtDiscount.setVisible((origin != 8));
			cbPrint.setVisible((origin != 8));
			lblPercent.setVisible((origin != 8));
		}
		if (automProcintPOSetting > 0) {
			lblConfirmedDeliveryDate.setVisible(origin == 8);
			dfConfirmedDeliveryDate.setVisible(origin == 8);
		}		
		
	}
	
	/**
	 * Sets the confirmed delivery date, if that field is shown.
	 *
	 * @param date
	 */
	public void setConfirmedDeliveryDate(Date date) {
		// Ignored when the confirmed delivery date row was not created.
		if (automProcintPOSetting > 0) {
			dfConfirmedDeliveryDate.setDate(date);
		}
	}

    protected class MyStartRentListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Options 1 to 3 make the date optional and disabled, while 4 and 5 make it required
            // and editable; both clear any earlier date, and other options leave the field as it
            // is.
            switch (cmbStartRent.getSelectedOption()) {
            case 1:
            case 2:
            case 3:
                txtStartDateRent.setEnabled(false);
                txtStartDateRent.setNotNull(false);
                txtStartDateRent.setDate(null);
                break;
            case 4:
            case 5:
                txtStartDateRent.setEnabled(true);
                txtStartDateRent.setNotNull(true);
                txtStartDateRent.setDate(null);
                break;
            }
        }
    }
}
