/*
 * Runs the picking scan: the user enters a pick list number, or setPickList fills one in, and that
 * pick list is loaded from the server, locked for this workstation and its ID held in the
 * inherited pickListID. Each garment scanned afterwards is checked for a held pick list and the
 * current business unit, and its product, size, status and the day total are shown. Choosing
 * another pick list or destroying the form releases the held one; a negative pickListID means none
 * is held.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.PickList;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The picking scan (scan type 24): the garments read are registered as picked for the pick list
 * chosen, which is locked for this workstation while it is processed. The server books each pick
 * with the reason code of system setting REASONCODEFORPICKING.
 */
public class PickingScanForm extends JGenericScanPanel {

	private transient ABSResourceBundle res;

	private JLabel lblPickList;
	private JTextField txtPickListNumber;
	private JLabel lblProduct;
	private JABSRedisplayField txtProduct;
	private JLabel lblSize;
	private JABSRedisplayField txtSize;
	private JLabel lblStatus;
	private JABSRedisplayField txtStatus;
	private JLabel lblDayTotal;
	private JABSRedisplayField txtDayTotal;

	public PickingScanForm(Frame f) throws Exception {
		super(f, 24);
		initialize();
		jbInit();
		setTitle(res.getString("titlePickingScan"));
		txtDayTotal.setText("" + countInfo.getDayTotal());
	}

	/**
	 * Whether system setting REASONCODEFORPICKING names a reason code that exists; without it the
	 * server cannot book a pick.
	 */
	public static boolean isSystemConfigured() {
		// A missing or blank setting fails without asking the server. Otherwise the code is looked
		// up in REASONCODE, and any lookup failure counts as not found; an unknown code, for
		// example, gives -1 and the method returns false.
		String reasonCode = ProxyAppServer.getInstance().getStringSettingValue("REASONCODEFORPICKING");
		if (reasonCode == null || reasonCode.trim().length() == 0) {
			return false;
		}
		long reasonCodeID = -1;
		try {
			reasonCodeID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
		} catch (Exception ex) {
			reasonCodeID = -1;
		}
		return reasonCodeID > 0;
	}

	private void initialize() {
		res = ABSResourceBundle.getBundle("PickingScanForm_Res");
		lblPickList = new JLabel(res.getString("PickList"));
		txtPickListNumber = new JTextField();
		txtPickListNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// Enter in the number field selects the pick list.
		txtPickListNumber.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectPickList();
			}
		});
		lblProduct = new JLabel(res.getString("lblProduct_Text"));
		txtProduct = new JABSRedisplayField();
		lblSize = new JLabel(res.getString("lblSize_Text"));
		txtSize = new JABSRedisplayField();
		lblStatus = new JLabel(res.getString("lblStatus_Text"));
		txtStatus = new JABSRedisplayField();
		lblDayTotal = new JLabel(res.getString("lblDayTotal_Text"));
		txtDayTotal = new JABSRedisplayField();
		txtDayTotal.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		txtDayTotal.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
	}

	private void jbInit() {
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		// Rows count from 1. The previous-scan title spans four columns and the redisplay fields
		// three, so the day total on the last row sits in columns 3 and 4 under them.
		int lineNo = 1;
		gridBagPanel.addComponent(lblPickList, lineNo, 1);
		gridBagPanel.addComponent(txtPickListNumber, lineNo, 2);
		lineNo++;
		gridBagPanel.addFilledComponent(titlePreviousScan, lineNo, 1, 4, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(lblProduct, lineNo, 1);
		gridBagPanel.addFilledComponent(txtProduct, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(lblSize, lineNo, 1);
		gridBagPanel.addFilledComponent(txtSize, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(lblStatus, lineNo, 1);
		gridBagPanel.addFilledComponent(txtStatus, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		lineNo++;
		gridBagPanel.addComponent(lblDayTotal, lineNo, 3);
		gridBagPanel.addComponent(txtDayTotal, lineNo, 4);

		contentPanel.setLayout(new BorderLayout());
		JPanel innerPanel = new JPanel(new BorderLayout());
		innerPanel.add(gridBagPanel, BorderLayout.CENTER);
		// Placing the grid in the NORTH of the content panel keeps it at its preferred height at
		// the top.
		contentPanel.add(innerPanel, BorderLayout.NORTH);
	}

	/**
	 * The pick list with the number entered becomes the one the scans are booked on; the one
	 * processed before is released.
	 */
	private void selectPickList() {
		// The previous pick list is released first, so its lock is given up even when the new
		// number is empty or cannot be loaded; no pick list is then held.
		releasePickList();
		String number = txtPickListNumber.getText().trim();
		if (number.length() == 0) {
			return;
		}
		try {
			// A number that does not parse as a long throws here and is handled like any other
			// failure below.
			PickList pickList = ProxyAppServer.getInstance().getStockRoomMgr().getPickListForPickingScan(Long.parseLong(number), false);
			// pickListID is set only after the lock succeeds, so a failed lock leaves it at -1 and
			// scans are refused.
			ProxyAppServer.getInstance().getStockRoomMgr().lockPickListForWorkStation(pickList.getID());
			pickListID = pickList.getID();
			txtMessageArea.setText(res.getString("PickList") + " " + pickList.getPicklistNumber());
		} catch (Exception ex) {
			// On failure the number field is cleared so that it never shows a pick list that is
			// not held.
			txtPickListNumber.setText("");
			ExceptionHandler.handleWithDialog(ex, res.getString("PickList"));
		}
	}

	/**
	 * Makes the pick list given the one the scans are booked on, as if its number were entered.
	 */
	public void setPickList(PickList pickList) {
		txtPickListNumber.setText("" + pickList.getPicklistNumber());
		selectPickList();
	}

	private void releasePickList() {
		// Nothing is held when pickListID is negative, so nothing is sent to the server.
		if (pickListID < 0) {
			return;
		}
		try {
			ProxyAppServer.getInstance().getStockRoomMgr().releasePickList(pickListID);
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("PickList"));
		}
		// The ID is reset even when the release failed, which is only logged, so the same release
		// is never tried twice.
		pickListID = -1;
	}

	protected void actionIDCodeScanned(UniqueItemScanInfo uniqueItemScanInfo) throws Exception {
		// Shows the garment just scanned, and the day total read again from the inherited count
		// info.
		txtProduct.setText(uniqueItemScanInfo.getProductCode(), uniqueItemScanInfo.getProductDescription());
		txtSize.setText(uniqueItemScanInfo.getSizeDescription());
		txtStatus.setText(uniqueItemScanInfo.getStatusDescription());
		txtDayTotal.setText("" + countInfo.getDayTotal());
	}

	protected boolean validateUniqueItem(UniqueItemScanInfo newUniqueItemScanInfo) throws Exception {
		// a pick is booked on a pick list, so none can be scanned before one is chosen
		if (pickListID < 0) {
			throw new ScanException(res.getString("msgNoPickList"));
		}
		super.validateCurrentBusinessUnit(newUniqueItemScanInfo);
		return true;
	}

	protected void scanStart() {
	}

	protected void scanEnd() {
	}

	public boolean actionDestroy() {
		// The pick list is released before the superclass's result is known.
		releasePickList();
		return super.actionDestroy();
	}
}
