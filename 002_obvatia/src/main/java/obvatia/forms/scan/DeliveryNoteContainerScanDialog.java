/*
 * jbInit builds a table of delivery notes, a container scan field and the list of the selected
 * note's containers. setPackingNotes fetches each note's containers into containersPerNote,
 * selects the first row and shows the modal dialog, so it must be the last call. Selecting a row
 * refills the list from that cache. Pressing Enter in the scan field runs actionScanContainer,
 * which looks up the container, rejects a duplicate on the same note, saves it through the
 * delivery manager and then appends it to the cache. NotesModel reads packingNotes and the cache
 * directly, so firing a table event is enough to refresh it.
 */
package obvatia.forms.scan;

import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * After delivery notes were made from the batch delivery note, the containers they leave in are
 * scanned here: the user picks a delivery note and scans the ID codes of its containers; each
 * container found is added to the note as a packing note container through the delivery manager.
 * The dialog opens with setPackingNotes; callers act on the notes when it closes (actionClose).
 */
public class DeliveryNoteContainerScanDialog extends JDialog {

	/**
	 * Initialized at declaration, so it is ready before the constructor calls jbInit.
	 */
	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNoteContainerScan_Res");

	/** The delivery notes made. */
	protected ArrayList packingNotes = new ArrayList();

	/** The containers of each delivery note (by packing note ID) read from the server. */
	private HashMap<Long, ArrayList<PackingNoteContainer>> containersPerNote = new HashMap<Long, ArrayList<PackingNoteContainer>>();

	private NotesModel notesModel;
	private JTable tblNotes;
	private JTextField txtContainer;
	private DefaultListModel scannedModel;

	public DeliveryNoteContainerScanDialog(Frame owner) {
		super(owner, true);
		jbInit();
	}

	private void jbInit() {
		setTitle(res.getString("title"));
		// Closing the window runs actionClose through the listener below, just like the Close
		// button.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionClose();
			}
		});

		notesModel = new NotesModel();
		tblNotes = new JTable(notesModel);
		tblNotes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tblNotes.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skipping adjusting events refreshes the list once, when the selection settles.
				if (!e.getValueIsAdjusting()) {
					showContainersOfSelectedNote();
					// The listener refers to txtContainer, which is only assigned further down.
					// This works because selection events come after jbInit. Focus returns to the
					// field so the next scan goes there.
					txtContainer.requestFocusInWindow();
				}
			}
		});

		txtContainer = new JTextField(20);
		txtContainer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionScanContainer(txtContainer.getText());
			}
		});
		JLabel lblContainer = new JLabel(res.getString("lblContainer"));
		lblContainer.setLabelFor(txtContainer);
		JPanel scanPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		scanPanel.add(lblContainer);
		scanPanel.add(txtContainer);

		scannedModel = new DefaultListModel();
		JScrollPane scannedScroll = new JScrollPane(new JList(scannedModel));
		scannedScroll.setBorder(BorderFactory.createTitledBorder(res.getString("lblScanned")));

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tblNotes), scannedScroll);
		// The notes table gets 65% of any extra width.
		split.setResizeWeight(0.65);

		JButton btnClose = new JButton(res.getString("btnClose"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionClose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnClose);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.add(scanPanel, BorderLayout.NORTH);
		content.add(split, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setPreferredSize(new Dimension(800, 450));
		pack();
	}

	/**
	 * The delivery notes whose containers are scanned; the dialog opens (modal) with the first
	 * note selected.
	 */
	public void setPackingNotes(ArrayList notes) {
		// A null argument becomes an empty list. The list passed in is stored as it is, so
		// getPackingNotes returns the caller's own list.
		packingNotes = notes == null ? new ArrayList() : notes;
		containersPerNote.clear();
		// Entries that are not PackingNote objects get no containers read. They are still counted
		// as table rows and show empty cells.
		for (Iterator it = packingNotes.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof PackingNote) {
				readContainers((PackingNote) o);
			}
		}
		notesModel.fireTableDataChanged();
		if (notesModel.getRowCount() > 0) {
			// Selecting row 0 fires the selection listener, which fills the scanned list for the
			// first note.
			tblNotes.setRowSelectionInterval(0, 0);
		}
		setLocationRelativeTo(getOwner());
		// Because the dialog is modal, this call blocks until it is disposed.
		setVisible(true);
	}

	public ArrayList getPackingNotes() {
		return packingNotes;
	}

	private void readContainers(PackingNote note) {
		ArrayList<PackingNoteContainer> list = new ArrayList<PackingNoteContainer>();
		// When the read fails the error is reported and an empty list is still stored. The note
		// then shows 0 containers and can still be scanned.
		try {
			ArrayList read = ProxyAppServer.getInstance().getDeliveryMgr().getAllPackingNoteContainerForPN(note.getID());
			if (read != null) {
				for (Object o : read) {
					if (o instanceof PackingNoteContainer) {
						list.add((PackingNoteContainer) o);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		containersPerNote.put(Long.valueOf(note.getID()), list);
	}

	private PackingNote getSelectedNote() {
		int row = tblNotes.getSelectedRow();
		if (row < 0) {
			return null;
		}
		// The selected view row is converted before indexing packingNotes, because the model rows
		// follow that list's order.
		Object o = packingNotes.get(tblNotes.convertRowIndexToModel(row));
		return o instanceof PackingNote ? (PackingNote) o : null;
	}

	private void showContainersOfSelectedNote() {
		// Cleared first, so a missing note or list leaves the scanned list empty.
		scannedModel.clear();
		PackingNote note = getSelectedNote();
		if (note == null) {
			return;
		}
		ArrayList<PackingNoteContainer> list = containersPerNote.get(Long.valueOf(note.getID()));
		if (list == null) {
			return;
		}
		for (PackingNoteContainer pnc : list) {
			if (pnc.getContainer() != null) {
				scannedModel.addElement(pnc.getContainer().getPrimaryID());
			}
		}
	}

	/**
	 * Adds the container with the ID code to the delivery note selected.
	 *
	 * @return whether it was added
	 */
	public boolean actionScanContainer(String idCode) {
		// The field is cleared before any check, so every scan starts fresh even after an error.
		txtContainer.setText("");
		if (idCode == null || idCode.trim().length() == 0) {
			return false;
		}
		idCode = idCode.trim();
		PackingNote note = getSelectedNote();
		// The two early returns above come before the try block, so the finally refocus does not
		// run for them.
		if (note == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgSelectNote"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			Container container = ProxyAppServer.getInstance().getDeliveryMgr().getContainer(idCode);
			if (container == null) {
				JOptionPane.showMessageDialog(this, res.getString("msgContainerNotFound") + " " + idCode, res.getString("msgError"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			ArrayList<PackingNoteContainer> list = containersPerNote.get(Long.valueOf(note.getID()));
			// A note without a cache entry gets an empty list, which is stored so the new
			// container is kept.
			if (list == null) {
				list = new ArrayList<PackingNoteContainer>();
				containersPerNote.put(Long.valueOf(note.getID()), list);
			}
			// Duplicates are checked by container ID only among this note's cached containers.
			for (PackingNoteContainer pnc : list) {
				if (pnc.getContainer() != null && pnc.getContainer().getID() == container.getID()) {
					JOptionPane.showMessageDialog(this, res.getString("msgAlreadyScanned") + " " + idCode, res.getString("msgError"),
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			PackingNoteContainer pnc = new PackingNoteContainer();
			pnc.setPackingNoteID(note.getID());
			pnc.setContainer(container);
			pnc.setContainerType(container.getContainerType());
			// The next sequence number is the list size plus one, so a note holding 3 containers
			// gets 4 for the new one.
			pnc.setSequenceNumber((short) (list.size() + 1));
			// The container is saved on the server first. It is added to the cache only after the
			// ID comes back, so a failed save leaves the cache unchanged.
			long id = ProxyAppServer.getInstance().getDeliveryMgr().addPackingNoteContainer(pnc);
			pnc.setID(id);
			list.add(pnc);
			int row = tblNotes.getSelectedRow();
			// Refreshes the selected row so the container count column shows the new total.
			notesModel.fireTableRowsUpdated(tblNotes.convertRowIndexToModel(row), tblNotes.convertRowIndexToModel(row));
			showContainersOfSelectedNote();
			return true;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		} finally {
			txtContainer.requestFocusInWindow();
		}
	}

	/** Closes the dialog. */
	public boolean actionClose() {
		// Always returns true.
		dispose();
		return true;
	}

	private class NotesModel extends AbstractTableModel {
		/**
		 * Holds no data of its own. Rows and counts come straight from packingNotes and
		 * containersPerNote.
		 */
		public int getRowCount() {
			return packingNotes == null ? 0 : packingNotes.size();
		}

		public int getColumnCount() {
			return 3;
		}

		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return res.getString("colNoteNumber");
			case 1:
				return res.getString("colCustomer");
			default:
				return res.getString("colContainers");
			}
		}

		public Class getColumnClass(int column) {
			// Columns 0 and 2 hold Long values, and column 1 holds the customer text.
			return column == 1 ? String.class : Long.class;
		}

		public Object getValueAt(int row, int column) {
			Object o = packingNotes.get(row);
			if (!(o instanceof PackingNote)) {
				return null;
			}
			PackingNote note = (PackingNote) o;
			switch (column) {
			case 0:
				return Long.valueOf(note.getNoteNumber());
			case 1:
				// Shows the customer number and name separated by a space, or an empty string when
				// there is no customer.
				return note.getCustomer() == null ? "" : note.getCustomer().getNumber() + " " + note.getCustomer().getName();
			default:
				ArrayList<PackingNoteContainer> list = containersPerNote.get(Long.valueOf(note.getID()));
				// A note with no cache entry shows 0.
				return Long.valueOf(list == null ? 0 : list.size());
			}
		}
	}
}
