/*
 * Keeps the ButtonTS defaults; only the label text is set.
 */
package obvatia.ts;

/**
 * Button that moves a date one step back ("<").
 */
public class ButtonEarlier extends ButtonTS {

	public ButtonEarlier() {
		super();
		setText("<");
	}
}
