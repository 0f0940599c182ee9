/*
 * Carries an integer code naming which client setting changed, created by
 * ABSSettings.notifyListeners with the settings object as its source.
 */
package obvatia.swing;

import java.util.EventObject;

/**
 * A setting of the client changed; the type tells which (the codes are shared by the main window and the
 * screens, for example 4 tool bar, 5 field help, 6 close, 7 counter, 10 memory usage).
 */
public class ABSSettingsEvent extends EventObject {

	protected int type;

	public ABSSettingsEvent(Object source, int type) {
		super(source);
		this.type = type;
	}

	public int getType() {
		return this.type;
	}
}
