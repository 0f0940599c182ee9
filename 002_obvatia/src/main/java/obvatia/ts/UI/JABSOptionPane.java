package obvatia.ts.UI;

import javax.swing.JOptionPane;

/**
 * Option pane of the touch-screen frames.
 */
public class JABSOptionPane extends JOptionPane {
}
