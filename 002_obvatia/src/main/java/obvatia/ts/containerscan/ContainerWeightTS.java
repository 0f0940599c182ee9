/*
 * Weight field that takes a weight typed into its text field or read from the weighing scale.
 * processText parses the text into the gross weight, shows it formatted and reports it with
 * fireStateChanged. The scale is opened in the constructor and kept silent; each
 * startSendingEvents lets one reading through, which receiveWeight puts into the field on the
 * event thread. getRealWeight subtracts the tare set by the screen. shouldBeConfirmedByUser
 * compares the deviation with the server setting, and verifyWeightDeviation then asks a user to
 * approve it.
 */
package obvatia.ts.containerscan;

import obvatia.comm.PortManager;
import obvatia.comm.WeighingScale;
import obvatia.comm.WeighingScaleEvent;
import obvatia.comm.WeighingScaleListener;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.ts.EntityFieldTS;
import obvatia.ts.TextFieldTS;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Gross weight of the container: read from the workstation's weighing scale (when one is attached, one
 * weight each time startSendingEvents is called) or typed. The real (net) weight is the gross weight less
 * the container's tare; it deviates from the calculated weight of the packing notes by a percentage that,
 * above the WEIGHTDEVIATIONPERC setting, must be approved by a user.
 */
public class ContainerWeightTS extends EntityFieldTS implements WeighingScaleListener {

	private static final Logger logger = Logger.getLogger(ContainerWeightTS.class);

	private WeighingScale weighingScale;
	private boolean weighingScaleAttached;
	private double grossWeight;
	private double tareWeight;
	private double deviationPerc;

	public ContainerWeightTS() {
		super(new TextFieldTS());
		getTextField().setHorizontalAlignment(JTextField.RIGHT);
		getTextField().addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Enter in the text field parses what was typed.
				processText(getTextField().getText());
			}
		});
		openWeighingScale();
	}

	private void openWeighingScale() {
		try {
			// Throwable is caught, so errors as well as exceptions leave the field without a
			// scale, and the weight can then only be typed.
			weighingScale = new PortManager().searchWeighingScale(ABSSettings.getWorkstationSettings());
			if (weighingScale != null) {
				weighingScale.openPortWeighing();
				weighingScale.addWeighingScaleListener(this);
				// Events stay off until startSendingEvents, so readings arrive only when asked
				// for.
				weighingScale.stopSendingEvents();
				weighingScaleAttached = true;
			}
		} catch (Throwable ex) {
			weighingScale = null;
			weighingScaleAttached = false;
			logger.info("No weighing scale attached: " + ex.getMessage());
		}
	}

	public boolean isWeighingScaleAttached() {
		return weighingScaleAttached;
	}

	public void startSendingEvents() {
		if (weighingScale != null) {
			weighingScale.startSendingEvents();
		}
	}

	public void sendInitStringWScale() {
		if (weighingScale != null) {
			weighingScale.init();
		}
	}

	/**
	 * One weight for each startSendingEvents: the events are switched off again.
	 */
	public void receiveWeight(WeighingScaleEvent wse) {
		// Readings that arrive with no scale or while events are off are dropped.
		if (weighingScale == null || !weighingScale.hasEventsAllowed()) {
			return;
		}
		// Switched off before the text is set, so a second reading that follows quickly is
		// ignored.
		weighingScale.stopSendingEvents();
		final String weight = String.valueOf(wse.getWeight());
		// The field is updated on the Swing event thread, whatever thread delivers the reading.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setText(weight);
			}
		});
	}

	public void receiveMessage(WeighingScaleEvent wse) {
	}

	/**
	 * The text is the gross weight (in the current locale or with a decimal point); a text that is no
	 * number gives no weight.
	 */
	protected void processText(String text) {
		grossWeight = 0;
		if (text != null && text.trim().length() > 0) {
			try {
				// NumberFormat reads a leading number and ignores the rest, so "12kg" gives 12.
				// Double.parseDouble is tried only when no number is found at the start, and any
				// other text gives 0.
				grossWeight = NumberFormat.getInstance().parse(text.trim()).doubleValue();
			} catch (ParseException ex) {
				try {
					grossWeight = Double.parseDouble(text.trim());
				} catch (NumberFormatException nfe) {
					grossWeight = 0;
				}
			}
		}
		// A negative weight counts as 0.
		if (grossWeight < 0) {
			grossWeight = 0;
		}
		// The field is rewritten in locale form, for example 1250.5 as "1,250.5" in an English
		// locale; a weight of 0 leaves it empty.
		getTextField().setText(grossWeight > 0 ? NumberFormat.getInstance().format(grossWeight) : "");
		fireStateChanged();
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	/**
	 * @return the gross weight less the tare of the container
	 */
	public double getRealWeight() {
		// Gross 520 and tare 20 give 500; without a tare set, the result is the gross weight.
		return grossWeight - tareWeight;
	}

	public void clearField() {
		// The tare is kept, so it survives clearing the weight.
		clear();
		grossWeight = 0;
		deviationPerc = 0;
	}

	/**
	 * The deviation of the real weight from the calculated weight of the packing notes, in percent of the
	 * calculated weight.
	 */
	public void calculateDeviation() {
		// The parent has to be a ScreenContainerScan, which supplies the calculated total.
		double calculated = ((ScreenContainerScan) getParent()).getTotalCalculatedWeight();
		// No weight or no calculated weight gives 0, which also avoids dividing by zero.
		if (grossWeight <= 0 || calculated <= 0) {
			deviationPerc = 0;
		} else {
			// A real weight of 550 against a calculated 500 gives (550 - 500) * 100 / 500 = 10; a
			// real weight of 450 gives -10.
			deviationPerc = (getRealWeight() - calculated) * 100 / calculated;
		}
	}

	/**
	 * True when the deviation is above the WEIGHTDEVIATIONPERC setting (no check for a setting of 0 or
	 * less).
	 */
	public boolean shouldBeConfirmedByUser() {
		// Recalculated on every call, so it uses the current weight and tare.
		calculateDeviation();
		try {
			double allowedPerc = ProxyAppServer.getInstance().getFloatSettingValue("WEIGHTDEVIATIONPERC").doubleValue();
			// Compared in absolute value, so too light and too heavy both count: with a setting of
			// 5, a deviation of -10 asks for approval.
			return allowedPerc > 0 && Math.abs(deviationPerc) > allowedPerc;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// If the setting can't be read, the error is reported and no approval is asked for.
			return false;
		}
	}

	/**
	 * Asks a user to approve the deviation.
	 *
	 * @return the ID of the user who approved it; Long.MIN_VALUE when it is rejected
	 */
	public long verifyWeightDeviation() {
		// The field has to sit in a Frame for this cast; the option pressed is read as soon as
		// setVisible returns.
		DialogConfirmWeightDeviation dialog = new DialogConfirmWeightDeviation((Frame) SwingUtilities.getWindowAncestor(getTextField()));
		dialog.setVisible(true);
		if (dialog.getOptionPressed() == DialogConfirmWeightDeviation.OPTION_APPROVE) {
			return dialog.getSystemUser_ID();
		}
		return Long.MIN_VALUE;
	}
}
