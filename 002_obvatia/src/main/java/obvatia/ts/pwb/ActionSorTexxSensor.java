/*
 * F11 action on the outscan screen whose only step is to call stopWaitingForSensors on it. Any
 * checks on whether a wait is going on are left to the screen.
 */
package obvatia.ts.pwb;

import obvatia.ts.ActionTS;
import obvatia.util.ABSResourceBundle;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * "SorTexx Sensor Pressed": the user confirms by hand that the item was put in its box, which ends the
 * wait for the SorTexx sensors.
 */
public class ActionSorTexxSensor extends ActionTS {

	private ScreenOutscan screen;

	public ActionSorTexxSensor(ScreenOutscan screen) {
		super(ABSResourceBundle.getBundle("TSPWB_Res").getString("btnSorTexxSensorPressed"), KeyEvent.VK_F11,
				"/obvatia/ts/icons/Ok.gif");
		this.screen = screen;
	}

	public void actionPerformed(ActionEvent e) {
		screen.stopWaitingForSensors();
	}
}
