/*
 * Callback by which a popup tells the screen that opened it that it was closed with OK.
 */
package obvatia.ts.pwb;

/**
 * Screen told when a popup it opened (the empty box popup) is closed with OK.
 */
public interface IPopupListener {

	void popupClosedOk();
}
