/*
 * Lets screens of the CGP frame switch to a numbered screen, read the screen shown and shut the
 * program down.
 */
package obvatia.ts.cgp;

import java.util.HashMap;

/**
 * The frame MainApplicationCGP, as its screens see it.
 */
public interface IMainApplicationCGP {

	void showScreen(int ID, int mode, HashMap params);

	void showScreen(int ID, int mode);

	void showScreen(int ID);

	IScreenTSCGP getCurrentScreen();

	void shoutDown();
}
