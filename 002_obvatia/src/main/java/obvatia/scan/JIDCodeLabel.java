/*
 * A plain JLabel preset with the large bold ID code font of the scan screens.
 */
package obvatia.scan;

import javax.swing.JLabel;

/**
 * Label of the ID code field of the scan screens, in the ID code font.
 */
public class JIDCodeLabel extends JLabel {

	public JIDCodeLabel() {
		super();
		this.setFont(ABSScanSettings.IDCODE_FONT);
	}
}
