/*
 * The frame registers itself as parent, numbers the screen, sets its mode, prepares it on every
 * showing, forwards change events and closes it on leaving.
 */
package obvatia.ts.newts;

import javax.swing.event.ChangeEvent;

/**
 * A screen of the frame MainApplicationNewTS: the frame shows one screen at a time and closes it when the
 * next one is shown.
 */
public interface IScreenTSNewTS {

	void setTSParent(IMainApplicationNewTS mainApp);

	void setScreenNumber(int screenNumber);

	String getTitle();

	void setMode(int mode);

	/**
	 * Prepares the screen each time it is shown.
	 */
	void setInitialMode();

	void stateChanged(ChangeEvent e);

	/**
	 * Called when another screen is shown.
	 */
	void close();
}
