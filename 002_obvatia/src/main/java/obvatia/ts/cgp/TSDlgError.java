package obvatia.ts.cgp;

import obvatia.ts.DialogErrorTS;

/**
 * Error dialog of the frame MainApplicationCGP: the touch-screen error dialog.
 */
public class TSDlgError extends DialogErrorTS {
}
