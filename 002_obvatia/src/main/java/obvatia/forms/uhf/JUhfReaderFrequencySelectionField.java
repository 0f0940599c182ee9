/*
 * Edits a UHF reader's frequency setting as one field: a read-only text with a summary and a
 * button that opens a modeless window to choose. The owning JUhfReaderConfiguration loads the
 * field through setInitialCollectionAvailable, setSelectedFrequencies and setFrquencyAutoSet, and
 * reads back getSelectedFrequencies and getFrquencyAutoSet. The window writes the active flags
 * straight onto the UhfReaderFrequency objects, flags them for update and tells the parent screen
 * something changed.
 */
package obvatia.forms.uhf;

import obvatia.bl.uhf.UhfReaderFrequency;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Field of the frequency setting of a UHF reader: how the frequency is set (0 by the reader,
 * 1 hopping over all channels, 2 on the chosen channels) and which channels of those the reader
 * offers are active. The text shows the active channels; the button opens the choice.
 */
public class JUhfReaderFrequencySelectionField extends JPanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("UhfReaderConfiguration_Res");

	private JUhfReaderConfiguration parentScreen;
	private JTextField txtDisplay;
	private JButton btnChoose;
	private JDialog dialog;

	/** The channels the reader offers, and the ones chosen (each with its active flag). */
	private ArrayList<UhfReaderFrequency> available = new ArrayList<UhfReaderFrequency>();
	private ArrayList<UhfReaderFrequency> selected = new ArrayList<UhfReaderFrequency>();
	private int frequencyAutoSet;

	public JUhfReaderFrequencySelectionField(JUhfReaderConfiguration parentScreen) {
		this.parentScreen = parentScreen;
		if (res == null) {
			res = ABSResourceBundle.getBundle("UhfReaderConfiguration_Res");
		}
		txtDisplay = new JTextField();
		txtDisplay.setEditable(false);
		btnChoose = new JButton("...");
		btnChoose.addActionListener(e -> openDialog());
		setLayout(new BorderLayout());
		add(txtDisplay, BorderLayout.CENTER);
		add(btnChoose, BorderLayout.EAST);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		btnChoose.setEnabled(enabled);
	}

	public void clearSelection() {
		available = new ArrayList<UhfReaderFrequency>();
		selected = new ArrayList<UhfReaderFrequency>();
		frequencyAutoSet = 0;
		refreshDisplay();
	}

	public void setInitialCollectionAvailable(ArrayList<UhfReaderFrequency> frequencies) {
		// Copies the list, so adding or removing entries in the caller's list does not reach the
		// field; call it before setSelectedFrequencies, which adds to this list.
		available = frequencies == null ? new ArrayList<UhfReaderFrequency>() : new ArrayList<UhfReaderFrequency>(frequencies);
	}

	public void setSelectedFrequencies(ArrayList<UhfReaderFrequency> frequencies) {
		selected = frequencies == null ? new ArrayList<UhfReaderFrequency>() : new ArrayList<UhfReaderFrequency>(frequencies);
		for (UhfReaderFrequency f : selected) {
			// Every selected channel also gets a box in the window, even when the reader's list
			// did not offer it.
			if (!available.contains(f)) {
				available.add(f);
			}
		}
		refreshDisplay();
	}

	public ArrayList<UhfReaderFrequency> getSelectedFrequencies() {
		return selected;
	}

	public void setFrquencyAutoSet(int frequencyAutoSet) {
		this.frequencyAutoSet = frequencyAutoSet;
		refreshDisplay();
	}

	public int getFrquencyAutoSet() {
		return frequencyAutoSet;
	}

	/** Closes the choice when it is open (the screen closes or the record changes). */
	public void closeDialog() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
	}

	private void refreshDisplay() {
		// Only with mode 2 does the text list the active channels after the option text; with
		// channels 3 and 7 active it reads the option text followed by ': 3 7', and inactive
		// chosen channels are not listed.
		StringBuilder sb = new StringBuilder(new FrequencyAutoSetRBBtnGroup(res).getOptionText(frequencyAutoSet));
		if (frequencyAutoSet == 2) {
			sb.append(":");
			for (UhfReaderFrequency f : selected) {
				if (f.isActive()) {
					sb.append(' ').append(f.getChannelIndex());
				}
			}
		}
		txtDisplay.setText(sb.toString());
	}

	/** The choice: the way the frequency is set and a box per channel for its active flag. */
	private void openDialog() {
		// Closing any open window first keeps at most one choice window per field.
		closeDialog();
		dialog = new JDialog(SwingUtilities.getWindowAncestor(this), res.getString("lblFrequency_Text"));
		final JABSOptionsComboBox cmbAutoSet = new FrequencyAutoSetRBBtnGroup(res).createComboBox(false);
		cmbAutoSet.setSelectedOption(frequencyAutoSet);
		JPanel channels = new JPanel(new GridLayout(0, 4));
		final ArrayList<JCheckBox> boxes = new ArrayList<JCheckBox>();
		for (UhfReaderFrequency f : available) {
			JCheckBox cb = new JCheckBox(String.valueOf(f.getChannelIndex()), selected.contains(f) && f.isActive());
			// While the parent screen's mode is 3, the boxes and the OK button are disabled, so
			// the window only shows the setting.
			cb.setEnabled(parentScreen.getMode() != 3);
			boxes.add(cb);
			channels.add(cb);
		}
		JButton btnOk = new JButton(res.getString("btnOk"));
		btnOk.setEnabled(parentScreen.getMode() != 3);
		btnOk.addActionListener(e -> {
			frequencyAutoSet = cmbAutoSet.getSelectedOption();
			ArrayList<UhfReaderFrequency> chosen = new ArrayList<UhfReaderFrequency>();
			// The boxes were created in the order of available, so box i belongs to frequency i.
			for (int i = 0; i < available.size(); i++) {
				UhfReaderFrequency f = available.get(i);
				f.setActive(boxes.get(i).isSelected());
				// Frequencies flagged 'I' keep that flag; all others are flagged 'U', whether or
				// not their box changed.
				if (f.getDbFlag() != 'I') {
					f.setDbFlag('U');
				}
				chosen.add(f);
			}
			// Every offered channel becomes part of the selection, unticked ones with their active
			// flag off, so the list read back carries each channel's state.
			selected = chosen;
			parentScreen.setSomethingChanged(true);
			refreshDisplay();
			closeDialog();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(cmbAutoSet, BorderLayout.NORTH);
		dialog.getContentPane().add(new JScrollPane(channels), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(360, 300);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/** The ways the frequency is set: 0 by the reader, 1 hopping over all channels, 2 on the chosen channels. */
	static class FrequencyAutoSetRBBtnGroup extends ABSRBBtnGroupModel {
		FrequencyAutoSetRBBtnGroup(ABSResourceBundle res) {
			// optionValues and optionText are paired by index; refreshDisplay and openDialog build
			// a new group each time they run.
			optionValues = new int[] {0, 1, 2};
			optionText = new String[] {res.getString("optFreqAutoSet0"), res.getString("optFreqAutoSet1"), res.getString("optFreqAutoSet2")};
		}
	}
}
