/*
 * A toggle button that keeps two icon sets, big and small, each with normal, rollover and selected
 * icons. setBigIcon and setSmallIcon switch between the sets and move the text below or beside the
 * icon, while useIcon false turns icons off. The plain text is kept in btnText apart from the
 * label, because the styled setText shows HTML. reloadResourceFile fills the text again from the
 * menu item, and the step constructor adds a click handler that calls the two hooks.
 */
package obvatia.swing;

import obvatia.bl.applicationaccess.MenuItem;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Button of the side bar that opens a screen (its menu item). It has a big and a small form, each with
 * an icon for normal, rollover and selected state.
 */
public class JABSSideIconButton extends JToggleButton {

	/**
	 * The plain text without HTML; the shown label may be HTML built by the styled setText.
	 */
	protected String btnText;

	protected String toolTip;

	protected Icon bigIcon;
	protected Icon bigRolloverIcon;
	protected Icon bigSelectedIcon;
	protected Icon smallIcon;
	protected Icon smallRolloverIcon;
	protected Icon smallSelectedIcon;

	protected MenuItem menuItem;

	/** step of the workflow wizard the button opens (0 for a menu button) */
	protected int stepNumber = 0;

	/**
	 * While false, setBigIcon and setSmallIcon return without touching the icons, so the button
	 * shows text only.
	 */
	protected boolean useIcon = true;

	public JABSSideIconButton(String text, String toolTip, Icon bigIcon, Icon bigRolloverIcon, Icon bigSelectedIcon, Icon smallIcon,
			Icon smallRolloverIcon, Icon smallSelectedIcon) {
		super(text);
		this.btnText = text;
		this.toolTip = toolTip;
		this.bigIcon = bigIcon;
		this.bigRolloverIcon = bigRolloverIcon;
		this.bigSelectedIcon = bigSelectedIcon;
		this.smallIcon = smallIcon;
		this.smallRolloverIcon = smallRolloverIcon;
		this.smallSelectedIcon = smallSelectedIcon;
		this.setToolTipText(toolTip);
		this.setFocusPainted(false);
		// No content area and no border are painted: only the icon and text are drawn, and the
		// button's state shows through the rollover and selected icons.
		this.setContentAreaFilled(false);
		this.setBorderPainted(false);
		this.setHorizontalAlignment(SwingConstants.LEFT);
		// Every button starts in the small form.
		this.setSmallIcon();
	}

	/**
	 * Button of a step of the workflow wizard.
	 */
	public JABSSideIconButton(String text, String toolTip, Icon icon, Icon rolloverIcon, Icon selectedIcon, int stepNumber) {
		// The same icons are given for both forms, so switching size only moves the text.
		this(text, toolTip, icon, rolloverIcon, selectedIcon, icon, rolloverIcon, selectedIcon);
		this.stepNumber = stepNumber;
		this.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// No menu item calls emptyImplementation, and a menu item whose getDialogs is null
				// calls freeCase. A menu item with dialogs gets no action from this listener.
				if (JABSSideIconButton.this.menuItem == null) {
					JABSSideIconButton.this.emptyImplementation();
				} else if (JABSSideIconButton.this.menuItem.getDialogs() == null) {
					JABSSideIconButton.this.freeCase();
				}
			}
		});
	}

	/**
	 * Clicked while the workflow of the step is not known.
	 */
	public void emptyImplementation() {
	}

	/**
	 * Clicked on a free step (no screen) of the workflow.
	 */
	public void freeCase() {
	}

	/**
	 * Without icons the button shows its text only.
	 */
	public void setUseIcon(boolean useIcon) {
		this.useIcon = useIcon;
		// Only false clears the icons; passing true restores nothing until the next setBigIcon or
		// setSmallIcon.
		if (!useIcon) {
			this.setIcon(null);
			this.setRolloverIcon(null);
			this.setSelectedIcon(null);
		}
	}

	public void setBigIcon() {
		if (!this.useIcon) {
			return;
		}
		this.setIcon(this.bigIcon);
		this.setRolloverIcon(this.bigRolloverIcon);
		this.setSelectedIcon(this.bigSelectedIcon);
		// Big form: the text sits centred below the icon.
		this.setHorizontalTextPosition(SwingConstants.CENTER);
		this.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.setHorizontalAlignment(SwingConstants.CENTER);
	}

	public void setSmallIcon() {
		if (!this.useIcon) {
			return;
		}
		this.setIcon(this.smallIcon);
		this.setRolloverIcon(this.smallRolloverIcon);
		this.setSelectedIcon(this.smallSelectedIcon);
		// Small form: the text follows the icon (TRAILING respects the component orientation) and
		// the content is left aligned.
		this.setHorizontalTextPosition(SwingConstants.TRAILING);
		this.setVerticalTextPosition(SwingConstants.CENTER);
		this.setHorizontalAlignment(SwingConstants.LEFT);
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		// Keeps btnText in step when the plain setText is used directly, for example by
		// reloadResourceFile.
		this.btnText = text;
	}

	/**
	 * Shows the text, in bold and underlined when asked (the button of the open screen).
	 */
	public void setText(String text, boolean bold, boolean underline) {
		this.setText(text, bold, underline, false, null);
	}

	/**
	 * Shows the text with the parts that match the search text in bold (the plain text stays the button
	 * text).
	 */
	public void setText(String text, boolean bold, boolean underline, boolean italic, String searchText) {
		this.btnText = text;
		// A null text clears the label, and btnText becomes null too.
		if (text == null) {
			super.setText(null);
			return;
		}
		// Escaping keeps &, < and > in the text from being read as HTML markup.
		String body = escape(text);
		if (searchText != null && searchText.length() > 0) {
			// Only the first match is bolded, and case is ignored. Example: text "Order list" with
			// searchText "LIST" gives i = 6 and body "Order <b>list</b>".
			int i = text.toLowerCase().indexOf(searchText.toLowerCase());
			if (i >= 0) {
				body = escape(text.substring(0, i)) + "<b>" + escape(text.substring(i, i + searchText.length())) + "</b>"
						+ escape(text.substring(i + searchText.length()));
			}
		}
		// The wrapping order puts bold inside underline inside italic; all three give
		// <i><u><b>...</b></u></i>.
		if (bold) {
			body = "<b>" + body + "</b>";
		}
		if (underline) {
			body = "<u>" + body + "</u>";
		}
		if (italic) {
			body = "<i>" + body + "</i>";
		}
		// The <html> prefix makes Swing render the label as HTML.
		super.setText("<html>" + body + "</html>");
	}

	private static String escape(String s) {
		// & is replaced first, so the & of the inserted &lt; and &gt; is not escaped a second
		// time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public String getBtnText() {
		return this.btnText;
	}

	public MenuItem getMenuItem() {
		return this.menuItem;
	}

	public void setMenuItem(MenuItem menuItem) {
		this.menuItem = menuItem;
	}

	/**
	 * Takes the text again from the menu item, in the current menu language.
	 */
	public void reloadResourceFile() {
		if (this.menuItem == null) {
			return;
		}
		// Uses the description in the current menu language, else the first description, else the
		// menu item's plain description.
		obvatia.bl.DescriptionObject d = this.menuItem.getDescription(ABSSettings.getCurrentLanguageForMenu());
		if (d == null) {
			d = this.menuItem.getFirstDescription();
		}
		String text = d == null ? this.menuItem.getDescription() : d.getDescription();
		if (text != null) {
			// Removes only the first '&', which marks the mnemonic; for example "&Orders" becomes
			// "Orders".
			int mnemonicIndex = text.indexOf('&');
			if (mnemonicIndex >= 0) {
				text = text.substring(0, mnemonicIndex) + text.substring(mnemonicIndex + 1);
			}
			this.setText(text);
			// The tooltip becomes the same text, replacing the one given to the constructor.
			this.setToolTipText(text);
		}
	}
}
