/*
 * Draws a title bar: a white label in the centre and a transparent, right-aligned panel for
 * buttons sit on a horizontal gradient that paintComponent fills behind them. Both the bar and its
 * east panel are non-opaque, so the gradient is what shows through, and the font setters are
 * routed to the label so that the bar's font is the title's font.
 */
package obvatia.swing;

import obvatia.util.ABSStyleProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Title bar of a screen or of a section: the title on a background that fades from the base colour to
 * the panel colour, with a panel on the right for buttons.
 */
public class JABSFaddingLabel extends JPanel {

	protected JLabel label;

	protected JPanel eastPanel;

	public JABSFaddingLabel() {
		this("");
	}

	public JABSFaddingLabel(String text) {
		this(text, UIManager.getFont("ABSTitleLabel.font"));
	}

	/**
	 * When font is null (UIManager has no ABSTitleLabel.font entry), the label keeps its default
	 * font, made bold.
	 */
	public JABSFaddingLabel(String text, Font font) {
		super(new BorderLayout());
		this.label = new JLabel(text);
		this.label.setForeground(Color.white);
		this.label.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		if (font != null) {
			this.label.setFont(font);
		} else {
			this.label.setFont(this.label.getFont().deriveFont(Font.BOLD));
		}
		this.eastPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		this.eastPanel.setOpaque(false);
		this.setOpaque(false);
		super.add(this.label, BorderLayout.CENTER);
		super.add(this.eastPanel, BorderLayout.EAST);
	}

	public JPanel getEastPanel() {
		return this.eastPanel;
	}

	public void setText(String text) {
		this.label.setText(text);
	}

	public String getText() {
		return this.label.getText();
	}

	/**
	 * The null check matters because JPanel's constructor installs the look-and-feel defaults,
	 * calling setFont before the label field is assigned.
	 */
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (this.label != null) {
			this.label.setFont(font);
		}
	}

	@Override
	public Font getFont() {
		return this.label != null ? this.label.getFont() : super.getFont();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// A copy of the Graphics is painted on and then disposed, so the gradient paint does not
		// carry over to the children drawn with g. The gradient runs from the base colour at x 0
		// to the parent's background at the right edge, falling back to Panel.background and then
		// to white. Because the panel is non-opaque, the super call that follows does not paint
		// over the gradient.
		Graphics2D g2 = (Graphics2D) g.create();
		Color end = this.getParent() != null ? this.getParent().getBackground() : UIManager.getColor("Panel.background");
		g2.setPaint(new GradientPaint(0, 0, ABSStyleProperties.getFaddingBaseColor(), this.getWidth(), 0, end == null ? Color.white : end));
		g2.fillRect(0, 0, this.getWidth(), this.getHeight());
		g2.dispose();
		super.paintComponent(g);
	}
}
