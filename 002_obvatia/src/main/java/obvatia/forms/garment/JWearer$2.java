/*
 * Key listener on the wearer number field that marks the wearer changed on every typed key.
 */
package obvatia.forms.garment;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** A key typed in the wearer number changes the wearer. */
class JWearer$2 extends KeyAdapter {

	private final JWearer wearer;

	JWearer$2(JWearer wearer) {
		this.wearer = wearer;
	}

	public void keyTyped(KeyEvent e) {
		wearer.somethingChanged();
	}
}
