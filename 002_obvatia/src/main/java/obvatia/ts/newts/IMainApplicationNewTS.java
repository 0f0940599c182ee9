/*
 * Lets a screen switch the frame to a screen by ID, optionally with mode and parameters, and reach
 * the current screen.
 */
package obvatia.ts.newts;

import java.util.HashMap;

/**
 * The frame MainApplicationNewTS, as its screens see it.
 */
public interface IMainApplicationNewTS {

	void showScreen(int ID, int mode, HashMap params);

	void showScreen(int ID, int mode);

	void showScreen(int ID);

	IScreenTSNewTS getCurrentScreen();

	void shoutDown();
}
