/*
 * Abstract dialog shared by the confirm and message flag panes. A subclass calls fillFlags to load
 * the list model and store the flags, then playFlagSound. The order matters because playFlagSound
 * reads the flags stored by the last fillFlags. The subclass constructor chooses modality and adds
 * its own buttons before packing.
 */
package obvatia.scan;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Sound;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Base of the flag panes of the scan screens: a dialog that lists flags (code and description, on the
 * colour of the flag) and plays the sound of the first flag that has one for the dialog.
 */
abstract class JFlagListPane extends JDialog {

	protected ABSResourceBundle res = ABSResourceBundle.getBundle("Scan_Res");
	/**
	 * Not used by this class itself; it is held for subclasses.
	 */
	protected ArrayList showFlagsOptions;
	protected ArrayList flagSounds;
	protected DefaultListModel listModel = new DefaultListModel();
	protected JList flagList = new JList(listModel);
	protected ArrayList flags;

	JFlagListPane(Frame parent, ArrayList showFlagsOptions, ArrayList flagSounds, boolean modal) {
		super(parent, modal);
		this.showFlagsOptions = showFlagsOptions;
		this.flagSounds = flagSounds;
		flagList.setFont(ABSScanSettings.MESSAGE_FONT);
		// Each flag shows as its code, two spaces and its description. The row is tinted with the
		// flag's hex colour unless it is selected, so the selection colour stays visible.
		flagList.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Flag flag = (Flag) value;
				super.getListCellRendererComponent(list, flag.getCode() + "  " + (flag.getDescription() == null ? "" : flag.getDescription()),
						index, isSelected, cellHasFocus);
				if (!isSelected && flag.getColor() != null && flag.getColor().length() > 0) {
					setBackground(ABSUtil.getColorFromHexaValue(flag.getColor()));
				}
				return this;
			}
		});
		JScrollPane scroll = new JScrollPane(flagList);
		scroll.setPreferredSize(new Dimension(450, 220));
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createLineBorder(Color.RED, 3));
		content.add(scroll, BorderLayout.CENTER);
		getContentPane().add(content, BorderLayout.CENTER);
		setTitle(res.getString("titleFlags"));
	}

	/**
	 * Fills the list with the flags.
	 *
	 * @return false when there are none
	 */
	protected boolean fillFlags(ArrayList flags) {
		// The flags are stored even when null or empty, so playFlagSound and getScanFlags always
		// see the latest call.
		this.flags = flags;
		// Cleared first so that no entries from an earlier scan remain.
		listModel.clear();
		if (flags == null || flags.isEmpty()) {
			return false;
		}
		for (Iterator it = flags.iterator(); it.hasNext();) {
			listModel.addElement(it.next());
		}
		return true;
	}

	/**
	 * Plays the sound of the first flag whose sound the dialog has.
	 */
	protected void playFlagSound() {
		if (flagSounds == null || flags == null) {
			return;
		}
		for (Iterator it = flags.iterator(); it.hasNext();) {
			Flag flag = (Flag) it.next();
			if (flag.getSound() == null) {
				continue;
			}
			// The flag's sound is looked up among the sounds this dialog was given. Flags whose
			// sound is not in that list are skipped, and only the first match is played.
			int index = flagSounds.indexOf(flag.getSound());
			if (index >= 0) {
				SoundPlayer.playSound((Sound) flagSounds.get(index));
				return;
			}
		}
	}
}
