/*
 * Persistent settings of one antenna of a UHF reader configuration: its number, whether it is
 * active, its antenna model, cable loss, actual and calculated transmit power, receive
 * sensitivity, and the index forms of power and sensitivity. It points back to its
 * UhfReaderConfiguration, whose antenna list holds these objects. The class only stores values; no
 * power is worked out here.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UhfAntennaConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UhfAntennaConfiguration() {
		super();
	}

	public UhfAntennaConfiguration(long id) {
		this();
		setID(id);
	}

	private int antennaNumber;
	private boolean active;
	/**
	 * Back reference to the owning reader configuration; setting it does not add this antenna to
	 * that configuration's antenna list, so the caller sets both sides.
	 */
	private UhfReaderConfiguration uhfReaderConfiguration;
	private UhfAntennaModel uhfAntennaModel;
	private int cableLoss;
	private int txPowerActual;
	/**
	 * Kept apart from txPowerActual; nothing here derives one from the other, so whoever computes
	 * this value must set it.
	 */
	private int txPowerCalculated;
	private int rxSensitivity;
	/**
	 * The index fields sit beside the plain power and sensitivity values, and no setter converts
	 * between the two forms.
	 */
	private int txPowerIndex;
	private int rxSensitivityIndex;

	public int getAntennaNumber() {
		return antennaNumber;
	}

	public void setAntennaNumber(int antennaNumber) {
		this.antennaNumber = antennaNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setUhfReaderConfiguration(UhfReaderConfiguration uhfReaderConfiguration) {
		this.uhfReaderConfiguration = uhfReaderConfiguration;
	}

	public UhfAntennaModel getUhfAntennaModel() {
		return uhfAntennaModel;
	}

	public void setUhfAntennaModel(UhfAntennaModel uhfAntennaModel) {
		this.uhfAntennaModel = uhfAntennaModel;
	}

	public int getCableLoss() {
		return cableLoss;
	}

	public void setCableLoss(int cableLoss) {
		this.cableLoss = cableLoss;
	}

	public int getTxPowerActual() {
		return txPowerActual;
	}

	public void setTxPowerActual(int txPowerActual) {
		this.txPowerActual = txPowerActual;
	}

	public int getTxPowerCalculated() {
		return txPowerCalculated;
	}

	public void setTxPowerCalculated(int txPowerCalculated) {
		this.txPowerCalculated = txPowerCalculated;
	}

	public int getRxSensitivity() {
		return rxSensitivity;
	}

	public void setRxSensitivity(int rxSensitivity) {
		this.rxSensitivity = rxSensitivity;
	}

	public void setTxPowerIndex(int txPowerIndex) {
		this.txPowerIndex = txPowerIndex;
	}

	public void setRxSensitivityIndex(int rxSensitivityIndex) {
		this.rxSensitivityIndex = rxSensitivityIndex;
	}


	public UhfReaderConfiguration getUhfReaderConfiguration() {
		return uhfReaderConfiguration;
	}

	public int getTxPowerIndex() {
		return txPowerIndex;
	}

	public int getRxSensitivityIndex() {
		return rxSensitivityIndex;
	}

}
