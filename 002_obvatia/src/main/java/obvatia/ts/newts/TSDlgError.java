package obvatia.ts.newts;

import obvatia.ts.DialogErrorTS;

/**
 * Error dialog of the frame MainApplicationNewTS: the touch-screen error dialog.
 */
public class TSDlgError extends DialogErrorTS {
}
