/*
 * A dialog that takes the next optimized pick list from the picking pool of the current business
 * unit for a chosen stock room. When stock room location areas are in use, it can be narrowed to
 * one area of that room. jbInit builds the stock room combo and, if areas are used, an area combo
 * that refreshAreas refills from the server whenever the stock room changes. Generate asks the
 * server for the pick list and reports its number, or a warning when there is none.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.PickList;
import obvatia.bl.garment.StockRoom;
import obvatia.exceptions.UniqueOptimizedPickListException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Takes the next optimized pick list of the picking pool for a stock room (and, when stock room
 * locations have areas, for an area of it) and shows its number. The dialog opens from the
 * constructor.
 */
public class OptimizedPickListDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");

	/**
	 * This flag decides both whether the area controls are shown and whether an area code is sent
	 * on generate.
	 */
	private boolean useStockRoomLocationArea;

	private StockRoomComboBox cmbStockRoom;
	private JComboBox cmbArea;
	private JABSButton btnGenerate;
	private JABSButton btnClose;

	public OptimizedPickListDialog(Frame owner, boolean modal, boolean useStockRoomLocationArea) {
		// The dialog is made visible from the constructor. For a modal dialog, setVisible blocks,
		// so the constructor returns only after the dialog is closed.
		super(owner, modal);
		this.useStockRoomLocationArea = useStockRoomLocationArea;
		setTitle(res.getString("titleOptimizedPickList"));
		jbInit();
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	private void jbInit() {
		ABSGridBagPanel panel = new ABSGridBagPanel();
		JLabel lblStockRoom = new JLabel(res.getString("lblStockRoom_Text"));
		cmbStockRoom = StockRoomComboBox.createComboBox();
		// The combo is filled with the stock rooms of the current business unit.
		cmbStockRoom.refreshCurrentBU();
		cmbStockRoom.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblStockRoom.setLabelFor(cmbStockRoom);
		panel.addComponent(lblStockRoom, 1, 1);
		panel.addComponent(cmbStockRoom, 1, 2);
		// The area combo is always created, so actionGenerate can read it safely, but it is added
		// to the layout only when areas are used.
		cmbArea = new JComboBox();
		cmbArea.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		if (useStockRoomLocationArea) {
			JLabel lblArea = new JLabel(res.getString("lblArea_Text"));
			lblArea.setLabelFor(cmbArea);
			panel.addComponent(lblArea, 2, 1);
			panel.addComponent(cmbArea, 2, 2);
			cmbStockRoom.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					refreshAreas();
				}
			});
			// The first fill happens here, because the listener only fires on later changes of the
			// stock room.
			refreshAreas();
		}

		btnGenerate = new JABSButton(res.getString("btnGenerate"));
		btnGenerate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionGenerate();
			}
		});
		btnClose = new JABSButton(res.getString("btnClose"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnGenerate);
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/** The area codes of the locations of the stock room chosen. */
	private void refreshAreas() {
		// Old areas are removed first, so a stock room with no areas, or no stock room at all,
		// leaves the combo empty.
		cmbArea.removeAllItems();
		StockRoom sr = (StockRoom) cmbStockRoom.getSelectedItem();
		if (sr == null) {
			return;
		}
		try {
			ArrayList areas = ProxyAppServer.getInstance().getStockRoomMgr().getStockRoomAreaCodes(sr.getID());
			if (areas != null) {
				for (Object area : areas) {
					cmbArea.addItem(area);
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	private void actionGenerate() {
		StockRoom sr = (StockRoom) cmbStockRoom.getSelectedItem();
		if (sr == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgSelectStockRoom"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// No area code is sent (null) when areas are not used or no area is selected.
		String areaCode = null;
		if (useStockRoomLocationArea && cmbArea.getSelectedItem() != null) {
			areaCode = cmbArea.getSelectedItem().toString();
		}
		try {
			// The pick list is taken for the current business unit, the selected stock room and
			// the optional area code.
			PickList pl = ProxyAppServer.getInstance().getStockRoomMgr().generateUniqueOptimizedPickListFromPool(
					ABSSettings.getCurrentBusinessUnit().getID(), sr.getID(), areaCode, -1);
			// A null result means the pool has nothing to pick, which is shown as a warning rather
			// than an error.
			if (pl == null) {
				JOptionPane.showMessageDialog(this, res.getString("msgNoOptimizedPickList"), res.getString("msgWarning"),
						JOptionPane.WARNING_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this, res.getString("msgOptimizedPickList") + " " + pl.getPicklistNumber(),
						getTitle(), JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (UniqueOptimizedPickListException ex) {
			// This exception's own message is shown to the user as it is, while any other failure
			// goes through the generic error handler.
			JOptionPane.showMessageDialog(this, ex.getMessage(), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("msgError"));
		}
	}
}
