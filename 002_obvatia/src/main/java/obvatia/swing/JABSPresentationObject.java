/*
 * Builds on the generic record panel with change tracking and field help. After the superclass
 * constructor has run jbInit, addComponents walks the panel and registers each text, combo and
 * toggle field so that an edit marks the record as changed. The listeners are kept per field so
 * that removeControl can undo them. Static helpers read an HTML help page into field tool tips,
 * switch those tips on or off for a whole window, and strip listeners from a closed screen. Child
 * table panels are tracked with this panel as parent and follow its access level.
 */
package obvatia.swing;

import obvatia.bl.PersistentObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Panel that shows the fields of one persistent object: load reads it by ID, mapObjectToScreen puts
 * it in the fields, mapScreenToObject takes the fields back, create stores a new object and store a
 * changed one, remove deletes it.
 */
public class JABSPresentationObject extends JABSPresentationObjectGeneric<PersistentObject> implements java.beans.PropertyChangeListener {

	/**
	 * Shared by every screen, so turning field help on in one window turns it on for windows whose
	 * tips are set later.
	 */
	private static boolean helpFieldActivated = false;

	public JABSPresentationObject() {
		super(null);
		// This runs after super() has called jbInit, so the fields jbInit built are already in the
		// panel to be found.
		this.addComponents(this);
	}

	public JABSPresentationObject(DataEntryFormIC parentDataEntryForm) {
		super(parentDataEntryForm);
		this.addComponents(this);
	}

	public JABSPresentationObject(int mode, int accessLevel, DataEntryFormIC parentDataEntryForm) {
		super(mode, accessLevel, parentDataEntryForm);
		this.addComponents(this);
	}

	/**
	 * The fields that jbInit placed on the screen report their changes to it (fields built later are
	 * given to addComponent by the screen); the screen's own panels and tables follow their fields
	 * themselves.
	 */
	private void addComponents(Container container) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			Component c = components[i];
			// Text components count only when they are data-entry fields, while every combo and
			// toggle button counts.
			if (c instanceof javax.swing.JComboBox || c instanceof javax.swing.JToggleButton || (c instanceof ABSDataEntryField && c instanceof JTextComponent)) {
				this.addComponent((JComponent) c);
			} else if (c instanceof Container && !(c instanceof JABSPresentationObject) && !(c instanceof JABSTablePanel) && !(c instanceof javax.swing.JTable)) {
				this.addComponents((Container) c);
			}
		}
	}

	/**
	 * The class itself, or for an inner (or anonymous) class the top-level class it lies in.
	 */
	public static Class getClassNoDollar(Class c) {
		// The walk climbs the chain of enclosing classes to the top. For example, an anonymous
		// class inside a nested class of Screen gives Screen.
		while (c.getEnclosingClass() != null) {
			c = c.getEnclosingClass();
		}
		return c;
	}

	public static boolean isHelpFieldActivated() {
		return helpFieldActivated;
	}

	/**
	 * Turns the field help (tool tips of the fields) of the window on or off.
	 */
	public static void setHelpFieldActivated(boolean activated, Component root) {
		helpFieldActivated = activated;
		if (root instanceof Container) {
			// Only the tips are switched here; the help texts themselves come from createToolTips.
			setFieldHelp((Container) root, activated);
		}
	}

	private static void setFieldHelp(Container container, boolean activated) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			Component c = components[i];
			if (c instanceof ABSDataEntryField && c instanceof JComponent) {
				((JComponent) c).setToolTipText(activated ? ((ABSDataEntryField) c).getABSToolTipText() : null);
			}
			if (c instanceof Container) {
				setFieldHelp((Container) c, activated);
			}
		}
	}

	/**
	 * Gives the fields of the window their help texts from the HTML help page of the dialog: the text
	 * after an anchor named like a field (up to the next anchor) becomes the field's help, shown as tool
	 * tip when the field help is on.
	 */
	public static void createToolTips(java.io.File helpFile, Component root) {
		if (helpFile != null && helpFile.exists() && root instanceof Container) {
			java.util.HashMap help = new java.util.HashMap();
			try {
				// The page is decoded as ISO-8859-1, so every byte maps to one character.
				String html = new String(java.nio.file.Files.readAllBytes(helpFile.toPath()), "ISO-8859-1");
				// Matches opening anchors with a double-quoted name attribute, in any letter case,
				// and captures the name.
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a\\s+name=\"([^\"]+)\"[^>]*>", java.util.regex.Pattern.CASE_INSENSITIVE)
						.matcher(html);
				String name = null;
				int start = 0;
				// Each anchor closes the section of the previous one. For example, sections "A: x"
				// and "B: y" give A→"x" and B→"y", and the last anchor takes the rest of the page.
				while (m.find()) {
					if (name != null) {
						help.put(name, htmlToText(html.substring(start, m.start())));
					}
					name = m.group(1);
					start = m.end();
				}
				if (name != null) {
					help.put(name, htmlToText(html.substring(start)));
				}
			} catch (java.io.IOException e) {
				// On a read error the help already collected is still applied, and the error is
				// only logged.
				obvatia.util.ExceptionHandler.handleWithLogOnly(e, helpFile.getPath());
			}
			setHelpTexts((Container) root, help);
		}
		// Runs even without a help file, so the current on or off state is put on the window's
		// fields.
		setHelpFieldActivated(helpFieldActivated, root);
	}

	private static String htmlToText(String html) {
		// Tags and &nbsp; become spaces, and runs of whitespace collapse. For example,
		// "<b>Name</b>&nbsp;\n of client" becomes "Name of client".
		return html.replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
	}

	private static void setHelpTexts(Container container, java.util.Map help) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			Component c = components[i];
			if (c instanceof ABSDataEntryField) {
				ABSDataEntryField field = (ABSDataEntryField) c;
				// The field name is used first, and the Swing component name only when the field
				// has none.
				String name = field.getFieldName() != null ? field.getFieldName() : c.getName();
				// A field without a help section keeps the help text it had.
				if (name != null && help.get(name) != null) {
					field.setABSToolTipText((String) help.get(name));
				}
			}
			if (c instanceof Container) {
				setHelpTexts((Container) c, help);
			}
		}
	}

	/**
	 * Removes the listeners of a component and of everything in it, and empties containers, so that a
	 * closed screen is freed.
	 */
	public static void destroyComponents(Component c) {
		// Everything listed is removed, including listeners the component installed on itself.
		if (c == null) {
			return;
		}
		if (c instanceof ABSDataEntryField) {
			((ABSDataEntryField) c).actionDestroy();
		}
		if (c instanceof AbstractButton) {
			AbstractButton b = (AbstractButton) c;
			ActionListener[] al = b.getActionListeners();
			for (int i = 0; i < al.length; i++) {
				b.removeActionListener(al[i]);
			}
			ItemListener[] il = b.getItemListeners();
			for (int i = 0; i < il.length; i++) {
				b.removeItemListener(il[i]);
			}
		}
		FocusListener[] fl = c.getFocusListeners();
		for (int i = 0; i < fl.length; i++) {
			c.removeFocusListener(fl[i]);
		}
		KeyListener[] kl = c.getKeyListeners();
		for (int i = 0; i < kl.length; i++) {
			c.removeKeyListener(kl[i]);
		}
		MouseListener[] ml = c.getMouseListeners();
		for (int i = 0; i < ml.length; i++) {
			c.removeMouseListener(ml[i]);
		}
		// Children are cleaned up before removeAll detaches them, so the whole tree is reached.
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++) {
				destroyComponents(children[i]);
			}
			((Container) c).removeAll();
		}
	}

	/**
	 * A field of the screen told of a change: an edited text, a combo selection or a table marks the
	 * record as changed.
	 */
	public void propertyChange(java.beans.PropertyChangeEvent evt) {
		// A table model or selection change counts too. A "text" event reaches here only from
		// fields that fire it, such as the JABS fields registered by addComponent.
		if ("text".equals(evt.getPropertyName()) || "selectedItem".equals(evt.getPropertyName()) || "tableModel".equals(evt.getPropertyName())) {
			this.setSomethingChanged(true);
		}
	}

	/**
	 * Builds the fields of the screen; the screens that build them outside jbInit call it from their
	 * constructor.
	 */
	protected void initialize() {
	}

	/**
	 * A field placed on the screen by the screen's own layout code: a change of its value marks the
	 * record as changed. The fields that tell of a new value as a property change ("text",
	 * "selectedItem") tell it to the screen's propertyChange.
	 */
	public void addComponent(JComponent component) {
		// Removes any earlier registration first, so adding the same field twice leaves a single
		// listener.
		this.removeControl(component);
		Object listener;
		if (component instanceof JABSTextField || component instanceof JABSComboBox || component instanceof JABSSearchField) {
			// Removing before adding keeps this panel from being registered twice on the field.
			component.removePropertyChangeListener(this);
			component.addPropertyChangeListener(this);
			listener = this;
		} else if (component instanceof JTextComponent) {
			// Plain text components report every insert, removal and attribute change of their
			// document.
			javax.swing.event.DocumentListener l = new javax.swing.event.DocumentListener() {
				public void insertUpdate(javax.swing.event.DocumentEvent e) {
					setSomethingChanged(true);
				}

				public void removeUpdate(javax.swing.event.DocumentEvent e) {
					setSomethingChanged(true);
				}

				public void changedUpdate(javax.swing.event.DocumentEvent e) {
					setSomethingChanged(true);
				}
			};
			((JTextComponent) component).getDocument().addDocumentListener(l);
			listener = l;
		} else if (component instanceof javax.swing.JComboBox) {
			// Any item event, whether a selection or a deselection, marks a change.
			ItemListener l = e -> setSomethingChanged(true);
			((javax.swing.JComboBox) component).addItemListener(l);
			listener = l;
		} else if (component instanceof AbstractButton) {
			ItemListener l = e -> setSomethingChanged(true);
			((AbstractButton) component).addItemListener(l);
			listener = l;
		} else {
			// Unsupported components are not recorded, so removeControl later finds nothing for
			// them.
			return;
		}
		if (this.controlListeners == null) {
			this.controlListeners = new java.util.HashMap<JComponent, Object>();
		}
		this.controlListeners.put(component, listener);
	}

	/** the listeners that addComponent put on the fields (made on first use: fields are added while the super constructor runs) */
	private java.util.Map<JComponent, Object> controlListeners;

	/**
	 * The screen no longer follows the changes of the field (it may listen to it in its own way).
	 */
	public void removeControl(JComponent component) {
		Object listener = this.controlListeners == null ? null : this.controlListeners.remove(component);
		// Identity with this panel marks a property-change registration made by addComponent.
		if (listener == this) {
			component.removePropertyChangeListener(this);
		} else if (listener instanceof javax.swing.event.DocumentListener && component instanceof JTextComponent) {
			((JTextComponent) component).getDocument().removeDocumentListener((javax.swing.event.DocumentListener) listener);
		} else if (listener instanceof ItemListener && component instanceof javax.swing.JComboBox) {
			((javax.swing.JComboBox) component).removeItemListener((ItemListener) listener);
		} else if (listener instanceof ItemListener && component instanceof AbstractButton) {
			((AbstractButton) component).removeItemListener((ItemListener) listener);
		}
	}

	/**
	 * Reads the lists of the screen's combo boxes again (for example after the business unit
	 * changed); the screens refresh their own combo boxes here.
	 */
	public void repopulateCombos() {
	}

	/** the tables shown in the screen as children of its record (made on first use: the screens add them while the super constructor runs) */
	protected java.util.ArrayList<JABSTablePanel> childObjects;

	/**
	 * A table of the screen that shows the children of its record: it takes this screen as its
	 * parent and the screen's access level.
	 */
	public void addChildObject(JABSTablePanel child) {
		child.setParentPresentationObject(this);
		// The child starts with this panel's current level, and later changes reach it through
		// setAccessLevel.
		child.setAccessLevel(this.getAccessLevel());
		this.getChildObjects().add(child);
	}

	public java.util.ArrayList<JABSTablePanel> getChildObjects() {
		// A lazy list, so this getter never returns null.
		if (this.childObjects == null) {
			this.childObjects = new java.util.ArrayList<JABSTablePanel>();
		}
		return this.childObjects;
	}

	/** The access level of the screen, passed on to its child tables. */
	public void setAccessLevel(int accessLevel) {
		super.setAccessLevel(accessLevel);
		// Checks the field directly so that no empty list is created just to pass the level on.
		if (this.childObjects != null) {
			for (JABSTablePanel child : this.childObjects) {
				child.setAccessLevel(accessLevel);
			}
		}
	}

	/** Logs an action of the user on the screen (with the debug level of the swing logger). */
	protected void debugUserAction(String actionName) {
		// The check skips building the message when debug logging is off.
		if (ABSSettings.SWING_LOGGER.isDebugEnabled()) {
			ABSSettings.SWING_LOGGER.debug(getClassNoDollar(this.getClass()).getSimpleName() + " " + actionName);
		}
	}
}
