/*
 * Keeps the ButtonTS defaults; only the label text is set.
 */
package obvatia.ts;

/**
 * Button that moves a date one step forward (">").
 */
public class ButtonLater extends ButtonTS {

	public ButtonLater() {
		super();
		setText(">");
	}
}
