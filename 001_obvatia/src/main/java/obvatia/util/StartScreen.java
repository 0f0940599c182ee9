/*
 * Builds an undecorated start window: a white panel with a grey line and a 16-pixel inner margin,
 * the logo in the centre and a centred status line below it. The window is only built here;
 * showing it and disposing it are up to the caller.
 */
package obvatia.util;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** The window shown while a program starts: the logo and what is starting (the enterprise edition named as such). */
public class StartScreen extends JFrame {

	private static final long serialVersionUID = 1L;

	public StartScreen() {
		this(false);
	}

	public StartScreen(boolean enterprise) {
		setUndecorated(true);
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(16, 16, 16, 16)));
		ImageIcon logo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
		// A null icon leaves the centre empty, and only the text shows.
		if (logo != null)
			panel.add(new JLabel(logo), BorderLayout.CENTER);
		JLabel text = new JLabel(enterprise ? "Starting (Enterprise) ..." : "Starting ...", SwingConstants.CENTER);
		panel.add(text, BorderLayout.SOUTH);
		setContentPane(panel);
		setSize(420, 260);
		// With null the window is centred on the screen.
		setLocationRelativeTo(null);
	}
}
