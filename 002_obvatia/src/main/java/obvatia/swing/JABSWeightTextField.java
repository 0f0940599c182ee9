/*
 * Fills a real-number field from a weighing scale while also accepting typed weights. Attaching a
 * scale registers the field as its listener and starts its events. Each weight that parses is
 * applied later on the Swing event thread, and only while the field is enabled. The field also
 * remembers when the weight arrived and the scale's sequence number for it. Any setValue call,
 * typed or from the scale, first clears that weighing data, so the data is present only for a
 * scale weight.
 */
package obvatia.swing;

import obvatia.comm.WeighingScale;
import obvatia.comm.WeighingScaleEvent;
import obvatia.comm.WeighingScaleListener;
import obvatia.comm.WeightFormatException;

import java.sql.Timestamp;

import javax.swing.SwingUtilities;

/**
 * A weight field that a weighing scale may fill: with a scale attached each weight it sends is shown, and
 * the time of the weighing and the sequence number the scale gave it are kept.
 */
public class JABSWeightTextField extends JABSRealTextField implements WeighingScaleListener {

	/**
	 * The scale whose weights this field listens to; null when none is attached.
	 */
	private WeighingScale weighingScale;
	private Timestamp weighingTimestamp;
	private String weighingSequenceNr;

	public JABSWeightTextField() {
		super();
	}

	public WeighingScale getWeighingScale() {
		return weighingScale;
	}

	/**
	 * Attaches the (opened) scale: its weights fill the field.
	 */
	public void setWeighingScale(WeighingScale weighingScale) {
		// Detaching from the previous scale first keeps the field from taking weights from two
		// scales.
		if (this.weighingScale != null) {
			this.weighingScale.removeWeighingScaleListener(this);
		}
		this.weighingScale = weighingScale;
		if (weighingScale != null) {
			weighingScale.addWeighingScaleListener(this);
			// The listener is added before events start, so the first weight is not missed.
			weighingScale.startSendingEvents();
		}
	}

	/**
	 * The time the weight shown came from the scale; null when it was typed.
	 */
	public Timestamp getWeighingTimestamp() {
		return weighingTimestamp;
	}

	/**
	 * The sequence number the scale gave the weighing shown; null when it was typed or the scale gives none.
	 */
	public String getWeighingSequenceNr() {
		return weighingSequenceNr;
	}

	public void setValue(double value) {
		super.setValue(value);
		// Clearing the weighing data here is what makes it null for typed values; receiveWeight
		// sets it again only after its own setValue call.
		weighingTimestamp = null;
		weighingSequenceNr = null;
	}

	public void receiveWeight(WeighingScaleEvent wse) {
		final double weight;
		try {
			weight = wse.getWeight();
		} catch (WeightFormatException e) {
			// A weight that cannot be read is dropped and the field keeps its value.
			return;
		}
		final String sequenceNr = wse.getSequenceNumber();
		// The field is changed on the Swing event thread; the weight and sequence number are read
		// now and captured as finals.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A disabled field ignores scale weights, along with their time and sequence
				// number.
				if (!isEnabled()) {
					return;
				}
				// This must come before the two assignments below, because setValue clears them.
				setValue(weight);
				weighingTimestamp = new Timestamp(System.currentTimeMillis());
				weighingSequenceNr = sequenceNr;
			}
		});
	}

	/**
	 * Scale messages other than weights leave the field unchanged.
	 */
	public void receiveMessage(WeighingScaleEvent wse) {
	}
}
