package obvatia.forms.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.EDIFactNumber;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.models.customer.SDLPerPLPDPTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener

{

	transient ABSResourceBundle res;


	private Customer cust = null;

	private Product product = null;

	private SizeDefinition sizeDefinition = null;

	private FinishingMethod finishingMethod = null;

	private ProductListPerCustomer currentplpc = null;

	private ViewDeliveryQuantitiesDialog dlgViewDeliveryQuantities;

	private JABSDateField dfStartDate;

	public JABSDateField dfEndDate;

	private JABSOptionsComboBox cmbBillingMethod;

	private ABSRBBtnGroup btnGroupInvBillingType;

	private JABSSpinField spAfterWeeks;

	private ABSRBBtnGroup btnChargeWashesOnlyCOG4;

	private transient PricesContainer pricesContainer;

	private JABSCheckBox cbCodeUniquely;

	private JButton btnViewUI;

	private ABSRBBtnGroup btnGroupFreeOfChargeFreqency;

	private JABSRedisplayField txtILNNumber;

	private JABSStringTextField dfEANNumber;

	protected JABSRedisplayField dfCheckDigit;

	private BusinessUnit bu;

	private CustomerBudgetDefinitionComboBox cmbCustomerBudgetDef;

	private JABSExternalField srfCustomerBudgetDefinition;

	private boolean hasBudgetMGMInvoiceing;

	private boolean hasBudgetBI;

	private JProductListPerCustomer thisObj;

	private boolean isBDECustomer;

	private boolean allowPasteEndDate;

	private boolean hasTextileControlling;

	private boolean existsCustomerBudgetDef;

	/**
	 * Method set Code Uniquely checkbox
	 */

	private void codeUniquelySelected()
	{
		// set visible and enable depending on checkbox
		if (isBDECustomer && cmbBillingMethod.getSelectedOption() == 4)
		{

			// With billing method 4 for a BDE customer, the charge-washes choice can be edited
			// only at access level 0 and only when coding uniquely is off.
			btnChargeWashesOnlyCOG4.getRBButton(0).setEnabled(getAccessLevel() == 0 && !cbCodeUniquely.isSelected());
			btnChargeWashesOnlyCOG4.getRBButton(1).setEnabled(getAccessLevel() == 0 && !cbCodeUniquely.isSelected());
			// Defaults are not reset while the screen is being filled from the object, so stored
			// values are not overwritten on load.
			if (!isFromMapObjectToScreen())
			{
				setDefaultDependingOnCodeUniquelyAndBM();
			}

		}
		// enable the "after weeks" invoice billing option depending on checkbox
		if (btnGroupInvBillingType.getNoOfOptions() == 5)
		{
			// The fifth invoice billing option ("after weeks") is available only at access level
			// 0, when btnViewUI is visible and coding uniquely is on.
			final boolean afterWeeks = getAccessLevel() == 0 && btnViewUI.isVisible() && cbCodeUniquely.isSelected();

			btnGroupInvBillingType.setOptionEnabled(4, afterWeeks);
			spAfterWeeks.setEnabled(afterWeeks);
			// When "after weeks" is unavailable, the week count is reset to 0 and, in mode 1, the
			// billing type falls back to option value 0.
			if (!afterWeeks)
			{
				spAfterWeeks.setValue(0);
				if (getMode() == 1)
				{
					btnGroupInvBillingType.setSelectedValue(0);
				}
			}
		}
	}

	/**
	 * Ties a checkbox to a radio-button group: the group is enabled only while the box is ticked,
	 * and 0 stands for "unticked".
	 */
	private class CBRBGroup implements ItemListener
	{
		private JABSCheckBox checkBox;

		private ABSRBBtnGroup btnGroup;

		private int defValue;

		CBRBGroup(final JABSCheckBox checkBox, final ABSRBBtnGroup btnGroup, final int defValue)
		{
			this.checkBox = checkBox;
			this.btnGroup = btnGroup;
			this.defValue = defValue;
			this.checkBox.addItemListener(this);
		}

		/**
		 * @see java.awt.event.ItemListener#itemStateChanged(ItemEvent)
		 */
		@Override
		public void itemStateChanged(final ItemEvent ie)
		{
			// Ticking the box selects the default value and enables the group and its fifth button
			// only at access level 0; unticking clears and disables it.
			if (checkBox.isSelected())
			{
				btnGroup.setSelectedValue(defValue);
				btnGroup.setEnabled(getAccessLevel() == 0);
				btnGroup.getRBButton(4).setEnabled(getAccessLevel() == 0);
			}
			else
			{
				btnGroup.deselectAll();
				btnGroup.setEnabled(false);
			}
		}

		public void setSelectedValue(final int selectedValue)
		{
			// A value of 0 unticks the box; any other value ticks it and selects that value in the
			// group.
			if (selectedValue == 0)
			{
				checkBox.setSelected(false);
			}
			else
			{
				checkBox.setSelected(true);
				btnGroup.setSelectedValue(selectedValue);
			}
		}

		public int getSelectedValue()
		{
			if (checkBox.isSelected())
			{
				return btnGroup.getSelectedValue();
			}
			else
			{
				return 0;
			}
		}

		/**
		 * Removes the listener added in the constructor; call it when the group is dropped so the
		 * checkbox no longer refers to it.
		 */
		public void destroy()
		{
			checkBox.removeItemListener(this);
		}

		public void setDefaultValue(final int val)
		{
			defValue = val;
		}
	}

	private class ViewDeliveryQuantitiesListener implements ActionListener
	{
		@Override
		public void actionPerformed(final ActionEvent ae)
		{
			try
			{
				// Any earlier dialog is hidden and destroyed first, so only one delivery
				// quantities dialog is open at a time.
				if (dlgViewDeliveryQuantities != null)
				{
					dlgViewDeliveryQuantities.setVisible(false);
					dlgViewDeliveryQuantities.actionDestroy();
				}
				dlgViewDeliveryQuantities = new ViewDeliveryQuantitiesDialog(getAccessLevel());
				final ProductListPerCustomer plpc = (ProductListPerCustomer) getCurrentObject();
				dlgViewDeliveryQuantities.setParentObject(plpc);
				dlgViewDeliveryQuantities.setPlpcPresentation(JProductListPerCustomer.this);
				dlgViewDeliveryQuantities.setSize(700, 400);
				dlgViewDeliveryQuantities.setVisible(true);

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private class ViewDeliveryQuantitiesDialog extends JDataEntryDialog
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

		JABSPresentationObject plpcPresentation;

		public ViewDeliveryQuantitiesDialog(final int accessLevel) throws Exception
		{

			super(accessLevel);
			setTitleForm(res.getString("Product_List_Per"));
			titleLabel.setText(res.getString("titleLabel_Text"));
			btnFirst.setVisible(false);
			btnNext.setVisible(false);
			btnPrevious.setVisible(false);
			btnLast.setVisible(false);
		}

		@Override
		protected JABSPresentationObject createPresentationObject()
		{
			return new JStandardDeliveryLines(true)
			{
				public SDLPerPLPDPTable getSdlPerPLPDPTable()
				{
					return new SDLPerPLPDPTable(true)
					{
						protected IABSTableModel initTableModel()
						{
							return new SDLPerPLPDPTableModel();
						}

						/**
						 * Returns the Width in pixels of the HorizontalStrut.
						 * @return int
						 */
						@Override
						protected int getHorizontalStrutWidth()
						{
							// Only billing method 1 uses the default strut width; every other
							// method, or no current record, uses 210 pixels.
							if (currentplpc != null)
							{
								final int billingMethod = currentplpc.getBillingMethod();
								final ProductListPerCustomer customer = currentplpc;
								if (billingMethod == 1) return super.getHorizontalStrutWidth();

							}
							return 210;
						}


					};
				}
			};
		}

		/**
		 * Method setParentObject.
		 * @param po
		 */
		@Override
		public void setParentObject(final PersistentObject po)
		{
			((JStandardDeliveryLines) absPresentationObject).setCustomer(cust);
			absPresentationObject.setCurrentObject(po);

		}

		/**
		 * Method actionClose. Stops editing, hides the dialog and restores the parent frame.
		 *
		 */
		@Override
		public boolean actionClose()
		{
			try
			{
				if (absPresentationObject != null)
				{
					((JStandardDeliveryLines) absPresentationObject).stopEditing();
				}
				// An already hidden dialog closes at once; otherwise unsaved changes can stop the
				// close.
				if (!isVisible()) return true;
				if (!canChangeRecord()) return false;
				setVisible(false);
				final JFrame frame = (JFrame)getParentFrame();
				// If the parent frame is minimised it is restored, and its location and size are
				// kept across the state change.
				if (frame != null && frame.getState() == Frame.ICONIFIED )
				{
					// save the location and size
					java.awt.Point p = frame.getLocation();
					java.awt.Dimension size = frame.getSize();

					// de-iconify
					frame.setState(Frame.NORMAL);

					// restore the location and size
					frame.setLocation(p);
					frame.setSize(size);

					// show the frame
					frame.setVisible(true);
				}
				if (frame != null)frame.requestFocus();
				return true;
			}
			catch (Exception e)
			{
				ExceptionHandler.handleWithDialog(e, res.getString("Error1"));
				return false;
			}
		}

		/**
		 * Method actionSave.
		 * Stop editing and try to save the current record.
		 */
		@Override
		public boolean actionSave()
		{
			// Editing is stopped first so a cell still being edited is included in the save.
			if (absPresentationObject != null)
			{
				((JStandardDeliveryLines) absPresentationObject).stopEditing();
			}
			if (saveCurrentRecord())
			{
				setVisible(false);
				return true;
			}
			return false;
		}

		@Override
		public boolean saveCurrentRecord()
		{
			try
			{
				absPresentationObject.store();
				return true;
			}
			catch (Exception e)
			{
				ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_save_changes_1"));
				return false;
			}

		}

		public void setPlpcPresentation(final JABSPresentationObject plpcPresentation)
		{
			this.plpcPresentation = plpcPresentation;
			((JStandardDeliveryLines) getPresentationObject()).setPlpcPresentation(plpcPresentation);
		}

		/**
		 * Returns the plpcPresentation.
		 * @return JABSPresentationObject
		 */
		public JABSPresentationObject getPlpcPresentation()
		{
			return plpcPresentation;
		}


	}

	public static class FreeOfChargeFreqencyRBGroup extends ABSRBBtnGroupModel
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

		public FreeOfChargeFreqencyRBGroup()
		{
			int i = 0;
			// Option values are 0 (per week) and 1 (per invoice).
			final int noOptions = 2;
			optionValues = new int[noOptions];
			optionText = new String[noOptions];

			optionValues[i] = 0;
			optionText[i++] = res.getString("Per_week");

			optionValues[i] = 1;
			optionText[i++] = res.getString("Per_invoice");
		}
	}

	public static class ChargeWashesRBGroup extends ABSRBBtnGroupModel
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

		public ChargeWashesRBGroup()
		{
			int i = 0;
			// Option values start at 1, so 0 remains free to mean "nothing selected" in CBRBGroup.
			final int noOptions = 3;
			optionValues = new int[noOptions];
			optionText = new String[noOptions];

			optionValues[i] = 1;
			optionText[i++] = res.getString("Pack");

			optionValues[i] = 2;
			optionText[i++] = res.getString("Pack_Content");

			optionValues[i] = 3;
			optionText[i++] = res.getString("Both");
		}
	}

	public static class ChargeRentNotReturnedRBGroup extends ABSRBBtnGroupModel
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

		public ChargeRentNotReturnedRBGroup()
		{
			int i = 0;
			final int noOptions = 3;
			optionValues = new int[noOptions];
			optionText = new String[noOptions];

			optionValues[i] = 0;
			optionText[i++] = res.getString("chargeRentNotReturned0");

			optionValues[i] = 1;
			optionText[i++] = res.getString("chargeRentNotReturned1");

			optionValues[i] = 2;
			optionText[i++] = res.getString("chargeRentNotReturned2");
		}
	}
	private class MyValueChangeListener implements ChangeListener
	{
		@Override
		public void stateChanged(final ChangeEvent e)
		{
			final JABSSpinField spinField = (JABSSpinField) e.getSource();
			final int newValue = spinField.getIntValue();
			// The free-of-charge frequency matters only for a non-zero count, and can be edited
			// only at access level 0.
			btnGroupFreeOfChargeFreqency.setEnabled(newValue != 0 && getAccessLevel() == 0);

		}
	}

	protected class MyDateListener implements DateChangeListener
	{
		/**
		 * @see obvatia.swing.calendar.DateChangeListener#dateChanged(DateChangeEvent)
		 */
		@Override
		public void dateChanged(final DateChangeEvent ev)
		{
			try
			{
				final Calendar cal = (Calendar) ev.getNewValue();
				// Empty dates produce a null calendar and are ignored, so clearing a date field
				// changes nothing on the record.
				if (cal != null) // can be null for empty dates
				{

					final Date newDate = new Date(((Calendar) ev.getNewValue()).getTime().getTime());
					if (ev.getSource() == dfStartDate)
					{

						((ProductListPerCustomer) pricesContainer.getParentPO()).setDateActive(newDate);

						((ProductListPerCustomer) getObject()).setDateActive(newDate);
						refreshPurchaseOrders();
						actionPurchaseOrderNumber();
					} // if dfStartDate
					if (ev.getSource() == dfEndDate)
					{
						final Date today = new Date(System.currentTimeMillis());

						// An end date before today is rejected unless past end dates are allowed;
						// the rejected date is not written to the parent object.
						if (ABSUtil.compareSQLDates(newDate, today) < 0 && !(allowPasteEndDate))
						{
							JOptionPane.showMessageDialog(thisObj,
								res.getString("msgEnd_Date_PastNotAllowed"),
								res.getString("msgError"),
								JOptionPane.ERROR_MESSAGE);

						}
						else
						{
							((ProductListPerCustomer) pricesContainer.getParentPO()).setDateInactive(newDate);
						}
					} // if dfEndDate
					if (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI)
					{
						if (ev.getSource() == dfStartDate || ev.getSource() == dfEndDate)
						{
							// refresh the budget definitions valid for the new period
							if ((!hasTextileControlling && !hasBudgetMGMInvoiceing) || hasBudgetBI)
							{
								if (hasBudgetBI)
								{
									if (cust != null)
										((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).refresh(
											cust.getID(),
											dfStartDate.getSQLDate(),
											dfEndDate.getSQLDate());
									existsCustomerBudgetDef =
										((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).existsCustomerBudgetDef();
								}
							}
							else
							{
								// The previous selection is remembered before refresh and
								// reselected afterwards, so a date change keeps the chosen budget
								// definition if it is still in the list.
								final CustomerBudgetDefinition prevCbd = (CustomerBudgetDefinition) cmbCustomerBudgetDef.getSelectedItem();
								cmbCustomerBudgetDef.refresh(cust.getID(), dfStartDate.getSQLDate(), dfEndDate.getSQLDate(), true);
								cmbCustomerBudgetDef.setSelectedItem(prevCbd);
								// A null data array means no budget definitions exist for the
								// period.
								if ((((ABSCodeDescriptionTableModel) cmbCustomerBudgetDef.getModel()).getDataArray() != null))
								{
									existsCustomerBudgetDef =
										((ABSCodeDescriptionTableModel) cmbCustomerBudgetDef.getModel()).getDataArray().size() > 0;
								}
								else
								{
									existsCustomerBudgetDef = false;
								}
							}
						}
					}
				} // cal != null
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleWithDialog(ex, res.getString("Error1"));
			}
		}
	}

	private class BuyOutThread extends Thread
	{
		JGenerationProgress progressDlg;

		ProductListPerCustomer plpc;

		BuyOutThread(final ProductListPerCustomer plpc) throws RemoteException
		{

			// A daemon thread, so a running buy-out does not keep the application alive on exit.
			this.setDaemon(true);
			this.plpc = plpc;

			progressDlg = new JGenerationProgress(res.getString("titleBuyOut"), false, true, true);
			progressDlg.setSize(600, 300);
			progressDlg.setVisible(true);
			// The callback object is named from this thread's hash code so progress messages reach
			// this dialog.
			final CallbackObject callbackObj = new CallbackObject("" + this.hashCode());
			progressDlg.setCallbackObject(callbackObj);
			final CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
			callbackThread.start();
		}

		@Override
		public void run()
		{
			try
			{
				ProxyAppServer.getInstance().getScanMgr().buyOut(progressDlg.getCallbackObject(), plpc, null);
				progressDlg.setSize(610, 300);
			}
			catch (final Exception ex)
			{
				// On failure the progress dialog is closed before the error is shown.
				progressDlg.dispose();
				ExceptionHandler.handleWithDialog(ex, res.getString("msgErrorBuyOut"));
			}

		}

	}

	private void setEANValue(final long eanNumber)
	{
		// An ILN of 0 means the business unit has none, so both the ILN and EAN fields are
		// cleared.
		if (bu.getILNNumber() == 0 )
		{
			txtILNNumber.setText("");
			dfEANNumber.setText("");
		}
		else
		{
			// Only the leading seven digits of the ILN are shown, zero-padded to seven; dividing
			// by 1000000 drops the trailing six digits.
			txtILNNumber.setText(ABSUtil.getFixLengthLong(bu.getILNNumber() / 1000000, 7, true));
		}

		// Both 0 and -999 mean no EAN number, so the field is left empty instead of showing a
		// padded value.
		if (eanNumber == 0 || eanNumber == -999)
		{
			dfEANNumber.setText("");
		}
		else
		{
			// The EAN number is shown zero-padded to five digits, which is the width
			// updateCheckDigit appends after the ILN prefix.
			dfEANNumber.setText((ABSUtil.getFixLengthLong(eanNumber, 5, true)));
		}

	}

	private void updateCheckDigit()
	{
		// No check digit is computed unless both an EAN number and a non-zero ILN are present;
		// otherwise the field is cleared so no stale digit stays shown.
		if (dfEANNumber.isFilled() && bu.getILNNumber() != 0)
		{
			// ILN prefix followed by the five-digit EAN number
			long number = bu.getILNNumber() / 1000000;
			number *= 100000;
			number += Long.parseLong(dfEANNumber.getText());
			dfCheckDigit.setText("" + EDIFactNumber.calculateCheckDigit(number));
		}
		else
		{
			dfCheckDigit.setText("");
		}
	}

	/**
	 * @param  c
	 * @return boolean
	 */
	private boolean hasMasterAccountRestrictOnProduct(final Customer c)
	{
		// True only when the customer has a master account that is not its own and that account
		// restricts products.
		if (c != null && c.getMasterAccount() != null)
		{
			return !c.isOwnMasterAccount() && c.getMasterAccount().isRestrictOnMAProducts();
		}
		return false;
	}


	/**
	 * Returns the cust.
	 * @return Customer
	 */
	public Customer getCustomerSelected()
	{
		return cust;
	}
	/**
	 * Returns the product.
	 * @return Product
	 */
	public Product getProductSelected()
	{
		return product;
	}
	/**
	 * Returns the sizeDefinition.
	 * @return SizeDefinition
	 */
	public SizeDefinition getSizeDefinitionSelected()
	{
		return sizeDefinition;
	}
	/**
	 * Returns the finishingMethod.
	 * @return FinishingMethod
	 */
	public FinishingMethod getFinishingMethodSelected()
	{
		return finishingMethod;
	}
}
