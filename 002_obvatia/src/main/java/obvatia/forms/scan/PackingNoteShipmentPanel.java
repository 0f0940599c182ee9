/*
 * Lays out one delivery note of a multi-read shipment as a grid row: the note number, department,
 * distribution point and delivery date, then a remove button. The date gets a red background and
 * white text when the caller says it differs. The button is enabled only when changes are allowed.
 * Pressing it rebuilds the shared bulk without this note, by ID, and then calls the remove
 * listener so the caller can redraw.
 */
package obvatia.forms.scan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import obvatia.bl.delivery.PackingNote;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;

/**
 * One row of the delivery notes of a multi-read shipment: the note number, its department, its
 * consumption point and its delivery date (in red when it differs from the date of the first
 * note), with a button that takes the note out of the bulk; the button is enabled only while the
 * note may still be changed. After a removal the listener is told.
 */
public class PackingNoteShipmentPanel extends ABSGridBagPanel {

	private static final long serialVersionUID = 1L;

	private final PackingNote packingNote;
	/**
	 * Optional: null means nothing is told after a removal.
	 */
	private final ActionListener removeListener;

	public PackingNoteShipmentPanel(PackingNote packingNote, ActionListener removeListener, boolean allowChanges, boolean differentDeliveryDate) {
		this.packingNote = packingNote;
		this.removeListener = removeListener;

		JLabel lblNote = createLabel(String.valueOf(packingNote.getNoteNumber()), 150);
		// A missing department or distribution point shows as an empty label, not as an error.
		JLabel lblDepartment = createLabel(packingNote.getDepartment() == null ? ""
				: packingNote.getDepartment().getNumber() + " " + packingNote.getDepartment().getDescription(), 200);
		JLabel lblConsPoint = createLabel(packingNote.getDistributionPoint() == null ? ""
				: packingNote.getDistributionPoint().getDistributionPointNumber() + " " + packingNote.getDistributionPoint().getDescription(), 200);
		JLabel lblDeliveryDate = createLabel(packingNote.getDeliveryDate() == null ? ""
				: ABSUtil.getDefaultDateFormat().format(packingNote.getDeliveryDate()), 300);
		// The label is made opaque, otherwise its background colour would not be painted.
		if (differentDeliveryDate) {
			lblDeliveryDate.setOpaque(true);
			lblDeliveryDate.setBackground(ABSStyleProperties.NEW_RED_COLOR);
			lblDeliveryDate.setForeground(Color.WHITE);
		}

		JABSButton btnRemove = new JABSButton();
		btnRemove.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
		btnRemove.setFocusable(false);
		btnRemove.setEnabled(allowChanges);
		// The button is only active while changes are allowed, so a removal can only start then.
		btnRemove.addActionListener(ev -> actionRemove(ev));

		addFilledComponent(lblNote, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL);
		addFilledComponent(lblDepartment, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		addFilledComponent(lblConsPoint, 1, 3, 1, 1, GridBagConstraints.HORIZONTAL);
		addFilledComponent(lblDeliveryDate, 1, 4, 1, 1, GridBagConstraints.HORIZONTAL);
		addComponent(btnRemove, 1, 5);
		// A thin grey line under each row separates it from the next.
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
		setPreferredSize(new Dimension(1200, JMultiReadShipment.PN_ROW_HEIGHT));
	}

	private JLabel createLabel(String text, int width) {
		JLabel label = new JLabel(text);
		label.setFont(JMultiReadShipment.LABELS_FONT);
		label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		// The minimum size keeps each column at its width when the row is squeezed.
		label.setPreferredSize(new Dimension(width, 30));
		label.setMinimumSize(new Dimension(width, 30));
		return label;
	}

	/** Takes the note out of the bulk (the others keep their order) and tells the listener. */
	private void actionRemove(ActionEvent ev) {
		// The note is removed by ID, so any copy of the same note is removed too; the other notes
		// keep their order.
		PackingNotesInBulkForMultiReadScanContainer bulk = PackingNotesInBulkForMultiReadScanContainer.getInstance();
		List<PackingNote> notes = new ArrayList<PackingNote>();
		for (PackingNote pn : bulk.getAllPackingNotes()) {
			if (pn.getID() != packingNote.getID()) {
				notes.add(pn);
			}
		}
		// The bulk note is kept as it was; only the list of notes changes.
		bulk.setAllPackingNotes(notes, bulk.getBulkPackingNote());
		// The listener is called after the bulk is updated, so it reads the list without this
		// note.
		if (removeListener != null) {
			removeListener.actionPerformed(ev);
		}
	}
}
