/*
 * Start panel of the mat storage program: four buttons in one column, each passing its click
 * straight to an action method of the TSAppMatStorage it was built with. The panel holds no state
 * of its own besides that application.
 */
package obvatia.ts.mat;

import obvatia.ts.ButtonTS;
import obvatia.ts.HeaderPanelTS;
import obvatia.util.ABSResourceBundle;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingConstants;

/**
 * Start screen of the mat storage program: one button for each of its jobs (storage scan, outscan from the
 * storage, outscan per route, inscan).
 */
public class MatStorageChoosePanel extends HeaderPanelTS {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSMatStorage_Res");

	private final TSAppMatStorage tsApp;

	/**
	 * The application is kept before jbInit, because the button listeners built there call it.
	 */
	public MatStorageChoosePanel(TSAppMatStorage tsApp, Object dataObject) {
		super(tsApp, dataObject);
		this.tsApp = tsApp;
		jbInit();
	}

	private void jbInit() {
		// Four rows and one column with 12 pixel gaps, one row per button below, so a fifth button
		// would need another row here.
		setLayout(new GridLayout(4, 1, 12, 12));

		add(createButton(res.getString("btnStorageScan"), "/obvatia/ts/icons/container.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tsApp.actionStorageScan();
			}
		}));
		add(createButton(res.getString("btnOutscanFromStorage"), "/obvatia/ts/icons/MoveUp.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tsApp.actionOutscanFromStorage();
			}
		}));
		add(createButton(res.getString("btnOutscanPerRoute"), "/obvatia/ts/icons/MoveUp.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tsApp.actionOutscanPerRoute();
			}
		}));
		add(createButton(res.getString("btnInscan"), "/obvatia/ts/icons/MoveDown.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tsApp.actionInscan();
			}
		}));
	}

	private ButtonTS createButton(String text, String icon, ActionListener listener) {
		// The two SwingConstants values are passed to ButtonTS, which decides how they place the
		// text and the icon.
		ButtonTS button = new ButtonTS(SwingConstants.RIGHT, SwingConstants.CENTER);
		button.setText(text);
		button.setIconResource(icon);
		// Every button asks for 400 by 70 pixels; the grid still sizes them all the same.
		button.setPreferredSize(new Dimension(400, 70));
		button.addActionListener(listener);
		return button;
	}
}
