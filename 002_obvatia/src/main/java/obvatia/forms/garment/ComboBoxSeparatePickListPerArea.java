/*
 * A two-option combo box whose selected index stands for the pick-list mode of a stock room.
 * selectPerArea and isSelectedPerArea map that index to a boolean. Every action event marks the
 * owning JStockRoom as changed.
 */
package obvatia.forms.garment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Whether a stock room makes one pick list per area of its locations: index 0 one pick list
 * for the stock room, index 1 a pick list per area. A choice marks the stock room screen
 * changed.
 */
public class ComboBoxSeparatePickListPerArea extends JComboBox {

	private final JStockRoom parent;

	/**
	 * @param texts the texts of the two options (one pick list, a pick list per area)
	 */
	public ComboBoxSeparatePickListPerArea(JStockRoom parent, String[] texts) {
		super(texts);
		this.parent = parent;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With a null parent the box still works, but no choice marks anything as changed.
				if (ComboBoxSeparatePickListPerArea.this.parent != null) {
					ComboBoxSeparatePickListPerArea.this.parent.setSomethingChanged(true);
				}
			}
		});
	}

	public void selectPerArea(boolean perArea) {
		// Index 1 is the per-area option. Setting the index goes through JComboBox's selection,
		// which fires the listener registered in the constructor.
		setSelectedIndex(perArea ? 1 : 0);
	}

	public boolean isSelectedPerArea() {
		return getSelectedIndex() == 1;
	}
}
