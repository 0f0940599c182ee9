/*
 * Lists what a touch-screen frame offers the screens it shows: switching to a numbered screen with
 * optional mode and parameters, reading the screen shown, adding or removing the COM panel and
 * shutting down.
 */
package obvatia.ts;

import java.util.HashMap;

import javax.swing.JPanel;

/**
 * The frame of a touch-screen program, as its screens see it.
 */
public interface IMainApplicationTS {

	/**
	 * Shows the screen added under the ID, in the mode, and passes each parameter to the screen's setter of
	 * that name.
	 */
	void showScreen(int ID, int mode, HashMap params);

	void showScreen(int ID, int mode);

	void showScreen(int ID);

	IScreenTS getCurrentScreen();

	void setWeighUnitVersionVisible(boolean visible);

	void setCOMPanel(JPanel panel);

	void removeCOMPanel(JPanel panel);

	void shoutDown();
}
