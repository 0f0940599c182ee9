package obvatia.forms.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Product;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.scan.UniqueItemsInquiryForm;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.TableModelListener;

/**
 * A presentation form for a product list per customer
 */
public class JProductListPerCustomer
		extends JABSPresentationObject
		implements TableModelListener {

	transient ABSResourceBundle res;

	private ProductListPerCustomer currentplpc = null;

	private JABSProductSearchField srfProduct;
	private JABSCheckBox cbChargeLossForPool;
	private ABSRBBtnGroup rbPriceUsage;			
	private JABSCheckBox cbChargeLossForNotReturnedPool;
	private JLabel lblAfterDays;				
	private JLabel lblAfterDaysBM2;
	private JABSSpinField spAfterDays;
	private JABSSpinField spAfterDaysBM2;
	private JABSCheckBox cbChargeLossForNotReturnedPoolCOG4;
	private JABSSpinField spAfterDaysCOG4;
	private JABSCheckBox cbSeasonRelated;
	private JABSRedisplayField txtDeliveryScheme;
	private JABSCheckBox cbCodeUniquely;
	private JDialog uniqueItemsInquiryDlg;
	private MatOrderingInfoDialog dialogMatOrderingInfo;
	private JABSRealTextField totalPriceRedisplayInPLPC;
	private CustomerCostReportPriceDialog costReportingDialog;
	private boolean hasLossForPool;
	private JProductListPerCustomer thisObj;
	ResValSchemePerPLPCReasonCodeDialog resValPerPLPC;

	private int lossForPoolMethod;
/**
 * Verifies whether a selected product should be marked as season-related (or not)
 * based on the product's type of merchandise and sets enabling/disabling for the season-related checkbox
 */
private void verifySeason() {
	Product prod = (Product)srfProduct.getPersistentObject();
	if (prod != null) {
		// Only type of merchandise 2 allows the season-related checkbox; without a product it
		// stays disabled.
		cbSeasonRelated.setEnabled(prod.getTypeOfMerchandise() == 2);
	} else {
		cbSeasonRelated.setEnabled(false);
	}
}
/**
 * Displays the delivery scheme of the current StandardDeliveryHistoryLine
 */
private void displayDeliveryScheme() {
		ArrayList sdLines = StandardDeliveryHistoryTableModel.getInstance().getDataArray();
		CustomerDeliverySchemePerWeek week = null;
		if (sdLines != null && sdLines.size() != 0) {
			Iterator it = sdLines.iterator();
			Date cDate = new Date(System.currentTimeMillis());
			int cWeek = ABSUtil.getWeekNumber(cDate);
			while (it.hasNext()) {
				StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
				// A line counts when active now or starting later, as long as its inactive date is
				// still in the future; lines already ended are skipped.
				if (((ABSUtil.compareSQLDates(sdl.getDateActive(), cDate) <= 0) && (ABSUtil.compareSQLDates(sdl.getDateInactive(), cDate) > 0))
				|| ((ABSUtil.compareSQLDates(sdl.getDateActive(), cDate) >= 0) && (ABSUtil.compareSQLDates(sdl.getDateInactive(), cDate) > 0))) {
					// A line with no season applies in every week; otherwise the current week
					// number must fall inside the season.
					if (sdl.getSeason() == null || sdl.getSeason().containsWeek(cWeek)) {
						if (week == null) {
							week = sdl.getDeliveryScheme();
						} else {
							// Two matching lines with different scheme IDs give a fixed "multiple"
							// text and stop; lines with a null scheme never cause this.
							if ((sdl.getDeliveryScheme() != null) && (sdl.getDeliveryScheme().getID() != ((DeliveryScheme)(Object)week).getID())) {
								txtDeliveryScheme.setText(res.getString(" txtDeliveryScheme_Text"));
								return;
							}
						}
					}
				}
			}
			// No matching line leaves week null, which shows a separate fixed text; an empty or
			// null history list clears the field instead.
			if (week == null) {
				txtDeliveryScheme.setText(res.getString(" txtDeliveryScheme_Text1"));
			} else {
				DescriptionObject dObj = (DescriptionObject)((DeliveryScheme)(Object)week).getDescription(ABSSettings.getCurrentLanguage());
				// The description may be missing for the current language, so null is passed
				// rather than dereferencing it.
				txtDeliveryScheme.setText(((DeliveryScheme)(Object)week).getCode(), dObj == null ? null : dObj.getDescription());
			}
		} else {
			txtDeliveryScheme.setText("");
		}
}
/**
 * Starts the buyout of the current product list per customer in a background thread.
 */
private void actionBuyOut() {
	try {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		BuyOutThread buyOutThread = new BuyOutThread((ProductListPerCustomer) thisObj.getCurrentObject());
		buyOutThread.start();
		// The cursor is reset right after start, not when the buyout thread finishes, so it shows
		// busy only while the thread is created.
		setCursor(Cursor.getDefaultCursor());
	} catch (Exception ex) {
		ExceptionHandler.handleWithDialog(ex, res.getString("Error1"));		
	}
}

public void actionUniqueItemsInquiry() {
	// Only one inquiry dialog exists at a time; its dispose sets this field back to null so a
	// later call can create a new one.
	if (uniqueItemsInquiryDlg == null) {
		uniqueItemsInquiryDlg = new UniqueItemsInquiryDlg();
	}
}

public void actionCustomLogoMatDetails() {
	try {
		// A dialog that is already open is destroyed and disposed before a new one is built for
		// the current product list.
		if (dialogMatOrderingInfo != null) {
			dialogMatOrderingInfo.actionDestroy();
			dialogMatOrderingInfo.dispose();
		}
		dialogMatOrderingInfo = new MatOrderingInfoDialog(getAccessLevel(), (Frame)getParentDataEntryForm(), currentplpc);
		dialogMatOrderingInfo.setVisible(true);	
		dialogMatOrderingInfo.requestFocus();	
	} catch (Exception e) {
		ExceptionHandler.handle(e);
	}
}

public void actionCostReportingDetails() {
	try {
		if (costReportingDialog != null) {
			costReportingDialog.actionDestroy();
			costReportingDialog.dispose();
		}
		costReportingDialog = new CustomerCostReportPriceDialog(getAccessLevel(), this, (Frame)getParentDataEntryForm(), currentplpc, totalPriceRedisplayInPLPC);
		costReportingDialog.setVisible(true);
		costReportingDialog.requestFocus();
	} catch (Exception e) {
		ExceptionHandler.handle(e);
	}
}

private class UniqueItemsInquiryDlg extends JDialog {
	UniqueItemsInquiryForm uniqueItemsInquiryForm;	 
	public UniqueItemsInquiryDlg() {
		super(getParentFrame());
		setTitle(res.getString("title_UniquelyCodedItemsForm"));
		JPanel contentPane = (JPanel)this.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
		contentPane.setLayout(new BorderLayout());
		uniqueItemsInquiryForm = new UniqueItemsInquiryForm(this);
		uniqueItemsInquiryForm.setProductListPerCustomer((ProductListPerCustomer)getCurrentObject());
		contentPane.add(uniqueItemsInquiryForm);
		pack();
		setLocationRelativeTo(getParentFrame());
		setDefaultCloseOperation(this.DISPOSE_ON_CLOSE);
		setModal(false);
		setVisible(true);
	}
	/**
	 * The form is destroyed before the window is released, and the outer field is cleared last so
	 * the next inquiry creates a fresh dialog.
	 */
	public void dispose() {
		if (uniqueItemsInquiryForm != null) {
			uniqueItemsInquiryForm.actionDestroy();
		}
		uniqueItemsInquiryForm = null;
		super.dispose();
		uniqueItemsInquiryDlg = null;		
	}
}

private void actionPerReasonCode() {
	if (resValPerPLPC != null) {
		resValPerPLPC.actionDestroy();
		resValPerPLPC.dispose();
	}
	resValPerPLPC = new ResValSchemePerPLPCReasonCodeDialog((Frame)getParentDataEntryForm(), this);
	resValPerPLPC.setVisible(true);	
	resValPerPLPC.requestFocus();	
}

/**
 * Does enabling and disabling settings for cbChargeLossForNotReturnedPool
 */
private void enableChargeLossNonReturnedAfterDays(Customer cust, Product prod) {
  	// The checkboxes are shown only when the customer charges loss for pool items (value 1) and
  	// hasLossForPool is set.
  	boolean showInvBillLossNonReturned = (cust != null) && (cust.getChargeLossForPoolItems() == 1) && hasLossForPool;
	// Enabling also needs a product that charges loss for pool, unique coding selected, and a
	// price usage other than 2.
	boolean enableInvBillLossNonReturned = (prod != null) && prod.isChargeLossForPool() && cbCodeUniquely != null &&
		cbCodeUniquely.isSelected() && (rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 2);


	// The day spinners are shown only for loss-for-pool method 2, independent of whether the
	// checkboxes are enabled.
	boolean showInvBillLossNonReturnedDays = (cust != null ) && (cust.getChargeLossForPoolItems() == 1) && (lossForPoolMethod == 2);	

		cbChargeLossForNotReturnedPool.setVisible(showInvBillLossNonReturned);
		if (enableInvBillLossNonReturned) {
			cbChargeLossForNotReturnedPool.setEnabled(true);
		} else {
			// Disabling always clears the selection, so a stale tick cannot stay on a checkbox the
			// user cannot change.
			cbChargeLossForNotReturnedPool.setEnabled(false);
			cbChargeLossForNotReturnedPool.setSelected(false);			
		}
	
	if (spAfterDays != null) {		
		spAfterDays.setVisible(showInvBillLossNonReturnedDays);	
	}
	if (lblAfterDays != null) {
	    lblAfterDays.setVisible(showInvBillLossNonReturnedDays);
	}
	if (!enableInvBillLossNonReturned && getMode() == 1) {
		cbChargeLossForNotReturnedPool.setSelected(false);
	}

	// The days spinner is editable only while its checkbox is ticked, so this runs after the
	// selection may have been cleared.
	if (spAfterDays != null) {
		spAfterDays.setEnabled(cbChargeLossForNotReturnedPool.isSelected());
	}

	if (spAfterDaysBM2 != null) {
		spAfterDaysBM2.setVisible(showInvBillLossNonReturnedDays);
	}
	if (lblAfterDaysBM2 != null) {
	    lblAfterDaysBM2.setVisible(showInvBillLossNonReturnedDays);
	}
		cbChargeLossForPool.setVisible(showInvBillLossNonReturned);
		boolean enableCBChargeLossForPool = (prod != null) && prod.isChargeLossForPool() && cbCodeUniquely.isSelected();
		cbChargeLossForPool.setEnabled(enableCBChargeLossForPool);

		// This line assumes spAfterDaysBM2 is non-null, unlike the guarded calls around it.
		spAfterDaysBM2.setEnabled(cbChargeLossForPool.isSelected());

		if (spAfterDaysBM2 != null) {
			// The label text depends on whether the BM2 days spinner is visible.
			cbChargeLossForPool.setText(res.getString(spAfterDaysBM2.isVisible() ? "cbChargeLossForPool" : "cbChargeLossForPool2"));
		}
}

private void enableChargeLossNonReturnedCOG4(Product prod) {
	// Enabling needs a product that charges loss for pool and unique coding selected; the COG4
	// days spinner then follows the checkbox state.
	boolean enableCBChargeLossForNotReturnedPoolCOG4 = (prod != null) && prod.isChargeLossForPool() && cbCodeUniquely.isSelected();
	cbChargeLossForNotReturnedPoolCOG4.setEnabled(enableCBChargeLossForNotReturnedPoolCOG4);

	spAfterDaysCOG4.setEnabled(cbChargeLossForNotReturnedPoolCOG4.isSelected());
}

}
