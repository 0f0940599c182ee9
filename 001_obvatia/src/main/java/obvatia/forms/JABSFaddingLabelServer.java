/*
 * A bold 14-point label whose text colour, on every setText, is blended from its parent's
 * background to a fixed blue over ten ticks of a 40 ms Swing timer, about 400 ms in all.
 */
package obvatia.forms;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * A section title of the server's tools that fades in from the background colour when its text
 * is set.
 */
public class JABSFaddingLabelServer extends JLabel
{
	private static final long serialVersionUID = 1L;

	private static final Color TARGET = new Color(0, 51, 153);
	private Timer timer;
	private int step;

	public JABSFaddingLabelServer()
	{
		setFont(getFont().deriveFont(Font.BOLD, 14f));
		setForeground(TARGET);
	}

	@Override
	public void setText(String text)
	{
		super.setText(text);
		// A new text stops the fade still running, so two timers never compete over the colour.
		if (timer != null)
			timer.stop();
		step = 0;
		timer = new Timer(40, e -> {
			step++;
			Color bg = (getParent() == null) ? Color.WHITE : getParent().getBackground();
			// The blend factor is step/10, capped at 1: at step 5 on a white parent, red goes from
			// 255 halfway toward 0 and gives 127.
			float f = Math.min(1f, step / 10f);
			setForeground(new Color((int) (bg.getRed() + (TARGET.getRed() - bg.getRed()) * f), (int) (bg.getGreen() + (TARGET.getGreen() - bg.getGreen()) * f),
					(int) (bg.getBlue() + (TARGET.getBlue() - bg.getBlue()) * f)));
			if (step >= 10)
				((Timer) e.getSource()).stop();
		});
		timer.start();
	}
}
