/*
 * Registered through addABSSettingsListener; notifyListeners calls it with the code of the change.
 */
package obvatia.swing;

import java.util.EventListener;

/**
 * Told when a setting of the client changes (see ABSSettings.notifyListeners).
 */
public interface ABSSettingsListener extends EventListener {

	public void settingChanged(ABSSettingsEvent ev);
}
