/*
 * Sets the contract between a touch-screen frame and each screen it switches to. MainApplicationTS
 * calls removeKeyadNumeric and then close on the screen it leaves. On the next screen it calls
 * addKeyadNumeric, setMode, setInitialMode and then the parameter setters, so setInitialMode
 * already sees the mode.
 */
package obvatia.ts;

import javax.swing.Box;
import javax.swing.event.ChangeEvent;

/**
 * A screen of a touch-screen frame (IMainApplicationTS): the frame shows one screen at a time, hands it
 * the keypad and the text typed on it, and closes it when the next screen is shown.
 */
public interface IScreenTS {

	void setTSParent(IMainApplicationTS mainAppTS);

	IMainApplicationTS getTSParent();

	void setScreenNumber(int screenNumber);

	String getTitle();

	/**
	 * @return the screen's own buttons, shown at the bottom of the frame; null for none
	 */
	Box getToolBar();

	void setMode(int mode);

	/**
	 * Prepares the screen each time it is shown.
	 */
	void setInitialMode();

	void addKeyadNumeric(KeypadNumeric keypad);

	void removeKeyadNumeric(KeypadNumeric keypad);

	/**
	 * Text confirmed on the keypad.
	 */
	void keypadTextEntered(String keypadText);

	/**
	 * The frame passes its own ChangeEvents on to the screen shown.
	 */
	void stateChanged(ChangeEvent e);

	/**
	 * Called when another screen is shown.
	 */
	void close();
}
