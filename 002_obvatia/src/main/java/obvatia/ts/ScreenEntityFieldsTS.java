/*
 * Base screen that keeps the entity fields its subclass registers, tracks the one with focus and
 * sends keypad text to it. The constructor calls initialize, jbInit and createToolBar in that
 * order. Subclass field initializers run only after this constructor, so these hooks can't rely on
 * them. The frame puts the keypad into panelKeypad when the screen is shown and takes it out when
 * the screen is left.
 */
package obvatia.ts;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * Screen of a touch-screen frame made of entity fields (EntityFieldTS): the subclass creates its fields in
 * initialize, lays them out in jbInit (the keypad goes into panelKeypad) and makes its buttons in
 * createToolBar. Text confirmed on the keypad goes to the focused field; a field reports its changes to the
 * screen through stateChanged, with itself as source.
 */
public abstract class ScreenEntityFieldsTS extends JPanel implements IScreenTS {

	protected JPanel panelKeypad;

	private IMainApplicationTS tsParent;
	private int screenNumber;
	private int mode;
	private Box toolBar;
	/**
	 * Holds the fields in the order they were added; setFocusedField walks them to take the focus
	 * from all but one.
	 */
	private final ArrayList<EntityFieldTS> entityFields = new ArrayList<EntityFieldTS>();
	private EntityFieldTS focusedField;

	public ScreenEntityFieldsTS() {
		super(new BorderLayout());
		initialize();
		jbInit();
		toolBar = createToolBar();
	}

	/**
	 * Creates the fields of the screen.
	 */
	protected abstract void initialize();

	/**
	 * Lays out the fields; the keypad is shown in panelKeypad.
	 */
	protected abstract void jbInit();

	/**
	 * @return the screen's own buttons
	 */
	protected abstract Box createToolBar();

	protected void addEntityField(EntityFieldTS field) {
		entityFields.add(field);
	}

	/**
	 * The field that receives the text confirmed on the keypad; the other fields lose the focus.
	 */
	protected void setFocusedField(EntityFieldTS field) {
		focusedField = field;
		for (EntityFieldTS entityField : entityFields) {
			// Only the other fields are told they lost the focus; passing null takes the focus
			// from every field and leaves none to receive keypad text.
			if (entityField != field) {
				entityField.setFocused(false);
			}
		}
	}

	public EntityFieldTS getFocusedField() {
		return focusedField;
	}

	public void setTSParent(IMainApplicationTS mainAppTS) {
		tsParent = mainAppTS;
	}

	public IMainApplicationTS getTSParent() {
		return tsParent;
	}

	public void setScreenNumber(int screenNumber) {
		this.screenNumber = screenNumber;
	}

	public String getTitle() {
		return null;
	}

	public Box getToolBar() {
		return toolBar;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void addKeyadNumeric(KeypadNumeric keypad) {
		// Does nothing when jbInit left panelKeypad null, so such a screen shows no keypad.
		if (panelKeypad != null) {
			panelKeypad.add(keypad);
			// revalidate lays the panel out again after the keypad has moved between screens.
			panelKeypad.revalidate();
		}
	}

	public void removeKeyadNumeric(KeypadNumeric keypad) {
		if (panelKeypad != null) {
			panelKeypad.remove(keypad);
			panelKeypad.revalidate();
		}
	}

	public void keypadTextEntered(String keypadText) {
		if (focusedField != null && keypadText != null) {
			// The text is trimmed, so " 12 " becomes "12"; text that arrives with no focused field
			// is dropped.
			focusedField.setText(keypadText.trim());
		}
	}
}
