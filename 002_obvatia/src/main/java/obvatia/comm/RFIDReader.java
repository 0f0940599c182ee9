/*
 * Speaks LLRP to a UHF reader over one TCP socket by building and parsing the binary frames
 * directly. Each frame is a 10-byte header followed by nested TLV and TV parameters, written with
 * writeTLV and read with u16, u32 and the TV_LENGTHS table. Caller threads go through send, which
 * writes a request and blocks until the daemon thread in readMessages files the response under its
 * message ID in the shared responses map. That thread also decodes tag reports and reader events
 * and calls the listeners. run and discoverReaderCapabilitiesAndConfiguration both open the
 * connection first; stop and disconnect end it, and connectionLost flags an unrequested loss for
 * reconnection.
 */
package obvatia.comm;

import obvatia.bl.uhf.UHFTagFilter;
import obvatia.bl.uhf.UhfAntennaConfiguration;
import obvatia.bl.uhf.UhfDeviceCapabilities;
import obvatia.bl.uhf.UhfReaderBrand;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.UhfReaderFrequency;
import obvatia.bl.uhf.UhfReaderModel;
import obvatia.bl.uhf.UhfRegion;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.llrp.ABSGPIChangeEvent;
import obvatia.llrp.ABSGPIChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A UHF RFID reader spoken to over LLRP (the EPCglobal Low Level Reader Protocol, binary over TCP/IP).
 * run() connects, replaces the reader's ROSpecs by one that reads with all antennas until stopped, and
 * reports every tag seen (its EPC in hexadecimal) to the listeners, once unless resendSameTags; the GPI
 * events of the reader go to the GPI listeners. A tag whose ID starts with the prefix of a filter with an
 * RSSI offset is only taken when its peak RSSI reaches that offset. When the connection is lost the
 * reader asks to be reconnected (isShouldReconnect).
 */
public class RFIDReader implements ABSGPIChangeListener {

	private static final Logger log = Logger.getLogger(RFIDReader.class);

	// LLRP message types
	private static final int GET_READER_CAPABILITIES = 1;
	private static final int SET_READER_CONFIG = 3;
	private static final int CLOSE_CONNECTION = 14;
	private static final int ADD_ROSPEC = 20;
	private static final int DELETE_ROSPEC = 21;
	private static final int START_ROSPEC = 22;
	private static final int STOP_ROSPEC = 23;
	private static final int ENABLE_ROSPEC = 24;
	private static final int DISABLE_ROSPEC = 25;
	private static final int RO_ACCESS_REPORT = 61;
	private static final int KEEPALIVE = 62;
	private static final int READER_EVENT_NOTIFICATION = 63;
	private static final int KEEPALIVE_ACK = 72;
	/**
	 * readMessages stores any message type above this one that is not a report, keepalive or event
	 * as a response. It is matched to its request by message ID, not by type.
	 */
	private static final int RESPONSE_OFFSET = 10;

	// LLRP parameter types
	private static final int P_LLRP_STATUS = 287;
	private static final int P_GENERAL_DEVICE_CAPABILITIES = 137;
	private static final int P_REGULATORY_CAPABILITIES = 143;
	private static final int P_UHF_BAND_CAPABILITIES = 144;
	private static final int P_TRANSMIT_POWER_LEVEL_ENTRY = 145;
	private static final int P_RECEIVE_SENSITIVITY_TABLE_ENTRY = 139;
	private static final int P_FREQUENCY_INFORMATION = 146;
	private static final int P_FREQUENCY_HOP_TABLE = 147;
	private static final int P_FIXED_FREQUENCY_TABLE = 148;
	private static final int P_UHF_C1G2_RF_MODE_TABLE = 328;
	private static final int P_UHF_C1G2_RF_MODE_TABLE_ENTRY = 329;
	private static final int P_TAG_REPORT_DATA = 240;
	private static final int P_EPC_DATA = 241;
	private static final int P_READER_EVENT_NOTIFICATION_DATA = 246;
	private static final int P_GPI_EVENT = 248;
	private static final int P_CONNECTION_CLOSE_EVENT = 257;
	/**
	 * A TV parameter is one byte with the high bit set and the type in the low seven bits, then a
	 * value whose length TV_LENGTHS gives by type: 2 bytes for the antenna ID, 1 for the peak RSSI
	 * and 12 for a 96-bit EPC. A type past the table advances by one byte only.
	 */
	private static final int TV_ANTENNA_ID = 1;
	private static final int TV_PEAK_RSSI = 6;
	private static final int TV_EPC_96 = 13;

	/** lengths of the values of the TV parameters (by type) */
	private static final int[] TV_LENGTHS = {0, 2, 8, 8, 8, 8, 1, 2, 2, 4, 2, 2, 2, 12, 2, 2, 4, 2};

	/**
	 * The one ROSpec this class adds, enables, starts, stops and deletes.
	 */
	private static final int ROSPEC_ID = 1;

	/** names of the regions by the LLRP communications standard the reader reports */
	private static final String[] COMMUNICATIONS_STANDARDS = {"Unspecified", "FCC Part 15", "ETSI EN 302 208",
			"ETSI EN 300 220", "Australia LIPD 1W", "Australia LIPD 4W", "Japan ARIB STD T89", "Hong Kong OFTA 1049",
			"Taiwan DGT LP0002", "Korea MIC Article 5-2"};

	/**
	 * May be null, which turns the RSSI check off for all tags.
	 */
	private ArrayList<UHFTagFilter> tagFilterListRSSIOffset;
	private ArrayList<DeviceListener> listeners = new ArrayList<DeviceListener>();
	private ArrayList<ABSGPIChangeListener> gpiListeners = new ArrayList<ABSGPIChangeListener>();
	/**
	 * Holds the EPCs reported since the last reset, guarded by this; readTag drops a repeat unless
	 * resendSameTags is set.
	 */
	private Set<String> barcodeList = new HashSet<String>();
	private boolean resendSameTags;
	private boolean enableLowDutyCycle;
	/**
	 * Serves as the connect timeout, as the base of the response wait in send and as the
	 * empty-field time of the low duty cycle stop trigger.
	 */
	private int timeoutMilliSeconds = 1000;
	private short tagPopulation = 32;
	private WorkstationUHFReader workstationUHFReader;
	/**
	 * Set by connectionLost on the read thread and read by other threads, hence volatile; only
	 * setShouldReconnect clears it.
	 */
	private volatile boolean shouldReconnect;

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private Thread readerThread;
	/**
	 * Set by disconnect before the socket closes, so the read thread's resulting exception does
	 * not count as a lost connection; connect resets it.
	 */
	private volatile boolean stopping;
	/**
	 * The next LLRP message ID, incremented under this lock for every message sent, so a request
	 * and its response share an ID that no other pending request has.
	 */
	private int messageID = 1;
	/**
	 * Holds response bodies by message ID, filled by the read thread and taken out by send; its
	 * own monitor guards it and carries the wakeups.
	 */
	private final Map<Integer, byte[]> responses = new HashMap<Integer, byte[]>();
	private String host;
	private int port;

	public RFIDReader(ArrayList<UHFTagFilter> tagFilterListRSSIOffset) {
		this.tagFilterListRSSIOffset = tagFilterListRSSIOffset;
	}

	// ********** settings **********

	public void setResendSameTags(boolean resendSameTags) {
		this.resendSameTags = resendSameTags;
	}

	/**
	 * Low duty cycle (the reader rests while no tag is in its field) is asked for in the ROSpec of the
	 * next run as an inventory that stops once the field stays empty for the reader's timeout.
	 */
	public void setEnableLowDutyCycle(boolean enableLowDutyCycle) {
		this.enableLowDutyCycle = enableLowDutyCycle;
	}

	public void setTimeoutMilliSeconds(int timeoutMilliSeconds) {
		this.timeoutMilliSeconds = timeoutMilliSeconds;
	}

	public void setWorkstationUHFReader(WorkstationUHFReader workstationUHFReader) {
		this.workstationUHFReader = workstationUHFReader;
	}

	public WorkstationUHFReader getWorkstationUHFReader() {
		return workstationUHFReader;
	}

	/**
	 * The number of tags expected in the field (used by the reader's anti-collision); applied at once
	 * when connected.
	 */
	public void setTagPopulation(short tagPopulation) {
		this.tagPopulation = tagPopulation;
		// While connected, the ROSpec must be rebuilt, because the tag population is written into
		// its singulation control. It is stopped and disabled, deleted, added again and restarted,
		// in that order. Errors are logged, not thrown.
		if (isConnected()) {
			try {
				disableAndStopROSpec();
				send(DELETE_ROSPEC, int32(ROSPEC_ID), true);
				send(ADD_ROSPEC, roSpec(), true);
				enableAndStartROSpec();
			} catch (Exception e) {
				log.error(host + ":" + port + " tag population", e);
			}
		}
	}

	public boolean isShouldReconnect() {
		return shouldReconnect;
	}

	public void setShouldReconnect(boolean shouldReconnect) {
		this.shouldReconnect = shouldReconnect;
	}

	// ********** listeners **********

	public synchronized void addBarCodeReaderListener(DeviceListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public synchronized void removeBarCodeReaderListener(DeviceListener l) {
		listeners.remove(l);
	}

	public synchronized void addABSGPIChangeListener(ABSGPIChangeListener l) {
		if (!gpiListeners.contains(l)) {
			gpiListeners.add(l);
		}
	}

	public synchronized void removeABSGPIChangeListener(ABSGPIChangeListener l) {
		gpiListeners.remove(l);
	}

	/**
	 * Drops all GPI listeners.
	 */
	public synchronized void initABSGPIChangeListener() {
		gpiListeners = new ArrayList<ABSGPIChangeListener>();
	}

	/**
	 * A GPI of the reader changed: the GPI listeners are told.
	 */
	public void stateGPIChanged(ABSGPIChangeEvent e) {
		// When readEvents calls this, it runs on the read thread. A GPI listener must not wait
		// here for a response from this reader, such as through setGPOState: the thread that would
		// deliver it is the one waiting, and send gives up only at its timeout.
		ArrayList<ABSGPIChangeListener> copy;
		synchronized (this) {
			copy = new ArrayList<ABSGPIChangeListener>(gpiListeners);
		}
		for (ABSGPIChangeListener l : copy) {
			// The reader itself is skipped, so registering it as its own GPI listener cannot make
			// this method call itself again.
			if (l != this) {
				l.stateGPIChanged(e);
			}
		}
	}

	/**
	 * Forgets the tags reported, so they are reported again.
	 */
	public synchronized void ResetBarcodeList() {
		barcodeList.clear();
	}

	public synchronized void clearIDsFromBarcodeList(Collection ids) {
		if (ids != null) {
			barcodeList.removeAll(ids);
		}
	}

	// ********** connection **********

	/**
	 * Connects to the reader and starts reading.
	 */
	public void run(String host, int port) throws Exception {
		connect(host, port);
		// ROSpec ID 0 addresses all ROSpecs, so any left on the reader are deleted and adding ID 1
		// cannot collide. The reader configuration is sent before the ROSpec, and the ROSpec is
		// enabled before it is started.
		send(DELETE_ROSPEC, int32(0), true);
		send(SET_READER_CONFIG, readerConfig(), true);
		send(ADD_ROSPEC, roSpec(), true);
		enableAndStartROSpec();
	}

	public void enableAndStartROSpec() throws Exception {
		// The two methods mirror each other, ENABLE then START and STOP then DISABLE. Each message
		// waits for the reader's response and throws on an error status.
		send(ENABLE_ROSPEC, int32(ROSPEC_ID), true);
		send(START_ROSPEC, int32(ROSPEC_ID), true);
	}

	public void disableAndStopROSpec() throws Exception {
		send(STOP_ROSPEC, int32(ROSPEC_ID), true);
		send(DISABLE_ROSPEC, int32(ROSPEC_ID), true);
	}

	/**
	 * Sets the GPO ports of the reader to the state.
	 */
	public void setGPOState(List<Integer> ports, boolean state) {
		// Does nothing without a connection or a port list; an error from the reader is logged
		// rather than thrown.
		if (ports == null || !isConnected()) {
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0); // ResetToFactoryDefault = false
		for (Integer p : ports) {
			// Each GPOWriteData value is the port as two big-endian bytes and a state byte with
			// the high bit set for on. Port 2 on gives the TLV bytes 00 DB 00 07 00 02 80.
			byte[] value = new byte[3];
			value[0] = (byte) (p >> 8);
			value[1] = (byte) (p & 0xff);
			value[2] = (byte) (state ? 0x80 : 0);
			writeTLV(body, 219, value); // GPOWriteData
		}
		try {
			send(SET_READER_CONFIG, body.toByteArray(), true);
		} catch (Exception e) {
			log.error(host + ":" + port + " GPO", e);
		}
	}

	/**
	 * Stops reading and closes the connection.
	 */
	public void stop() {
		if (!isConnected()) {
			return;
		}
		// The ROSpec is taken down before closing; if that fails, the warning is logged and the
		// connection is closed anyway.
		try {
			disableAndStopROSpec();
			send(DELETE_ROSPEC, int32(ROSPEC_ID), true);
		} catch (Exception e) {
			log.warn(host + ":" + port + " stop: " + e.getMessage());
		}
		disconnect();
	}

	public void disconnect() {
		if (socket == null) {
			return;
		}
		// stopping is set before anything is closed, so the read thread's exception from the
		// closed socket returns quietly instead of requesting a reconnect.
		stopping = true;
		try {
			// CLOSE_CONNECTION is sent without waiting for its response, because the socket is
			// closed right after it and the read thread stops.
			send(CLOSE_CONNECTION, new byte[0], false);
		} catch (Exception e) {
			// the connection may already be gone
		}
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		socket = null;
		in = null;
		out = null;
		if (readerThread != null) {
			readerThread.interrupt();
			readerThread = null;
		}
	}

	private boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	private void connect(String host, int port) throws IOException {
		this.host = host;
		this.port = port;
		stopping = false;
		socket = new Socket();
		// timeoutMilliSeconds bounds the connect. The read thread starts at once, because every
		// awaited response arrives through it.
		socket.connect(new InetSocketAddress(host, port), timeoutMilliSeconds);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		readerThread = new Thread("RFIDReader-" + host + ":" + port) {
			public void run() {
				readMessages();
			}
		};
		readerThread.setDaemon(true);
		readerThread.start();
	}

	/**
	 * Reads the capabilities of the reader: its brand (manufacturer) and model numbers, firmware, region
	 * (communications standard) and country, antennas, power levels, receive sensitivities, frequencies and
	 * reader modes. The answer of the reader is written to the file (when given).
	 */
	public UhfReaderConfiguration discoverReaderCapabilitiesAndConfiguration(String host, int port, FileWriter fw)
			throws Exception {
		connect(host, port);
		// The single body byte 0 asks for all capabilities. The connection stays open afterwards
		// until stop or disconnect.
		byte[] body = send(GET_READER_CAPABILITIES, new byte[] {0}, true); // RequestedData: all
		UhfReaderConfiguration cfg = new UhfReaderConfiguration();
		cfg.setIpAddress(host);
		cfg.setPortNumber(port);
		cfg.setTimeOutPeriod(timeoutMilliSeconds);
		UhfDeviceCapabilities capabilities = new UhfDeviceCapabilities();
		capabilities.setAvailableReaderModes(new ArrayList<Integer>());
		cfg.setAdditionalDeviceCapabilities(capabilities);
		cfg.setAllUhfReaderFrequency(new ArrayList<UhfReaderFrequency>());
		cfg.setAllUhfAntennaConfiguration(new ArrayList<UhfAntennaConfiguration>());
		parseCapabilities(body, 0, body.length, cfg, fw);
		// Creates one active antenna configuration per antenna, numbered from 1 to the reported
		// maximum, so a 4-antenna reader gets antennas 1 to 4. Each is set to the highest transmit
		// power found and to the receive sensitivity of the lowest index.
		for (int antenna = 1; antenna <= cfg.getMaxNumberAntennas(); antenna++) {
			UhfAntennaConfiguration a = new UhfAntennaConfiguration();
			a.setDbFlag('I'); // new: inserted with the configuration
			a.setAntennaNumber(antenna);
			a.setActive(true);
			a.setTxPowerActual(cfg.getMaxPower());
			a.setTxPowerCalculated(cfg.getMaxPower());
			a.setRxSensitivity(capabilities.getMinRxSensitivity());
			a.setRxSensitivityIndex(capabilities.getMinRxSensitivityIndex());
			cfg.getAllUhfAntennaConfiguration().add(a);
		}
		if (fw != null) {
			fw.flush();
		}
		return cfg;
	}

	private void parseCapabilities(byte[] b, int from, int to, UhfReaderConfiguration cfg, FileWriter fw)
			throws IOException {
		UhfDeviceCapabilities capabilities = cfg.getAdditionalDeviceCapabilities();
		// Walks the parameters between from and to. Container parameters recurse over their own
		// body, so nested entries land in the same cfg; TV parameters are skipped by their table
		// length.
		int i = from;
		while (i + 4 <= to) {
			if ((b[i] & 0x80) != 0) {
				int type = b[i] & 0x7f;
				i += 1 + (type < TV_LENGTHS.length ? TV_LENGTHS[type] : 0);
				continue;
			}
			int type = u16(b, i) & 0x3ff;
			int length = u16(b, i + 2);
			// The length includes the 4-byte header, so a value below 4 would never advance i;
			// parsing of this level stops there.
			if (length < 4) {
				return;
			}
			switch (type) {
			case P_GENERAL_DEVICE_CAPABILITIES:
				// After the header come the antenna maximum at +4, manufacturer and model at +8
				// and +12 as 32-bit numbers, and the firmware length at +16 with the UTF-8 text
				// from +18; bytes +6 and +7 are not read.
				int maxAntennas = u16(b, i + 4);
				cfg.setMaxNumberAntennas(maxAntennas);
				long manufacturer = u32(b, i + 8);
				long model = u32(b, i + 12);
				int fwLength = u16(b, i + 16);
				String firmware = new String(b, i + 18, fwLength, "UTF-8");
				UhfReaderBrand brand = new UhfReaderBrand();
				brand.setBrandNumber(manufacturer);
				UhfReaderModel readerModel = new UhfReaderModel();
				readerModel.setUhfBrand(brand);
				readerModel.setBrandNumber((int) manufacturer);
				readerModel.setModelNumber((int) model);
				cfg.setUhfreadermodel(readerModel);
				capabilities.setReaderFirmwareVersion(firmware);
				cfg.setDescription("LLRP " + manufacturer + "/" + model + " " + firmware);
				if (fw != null) {
					fw.write("Manufacturer: " + manufacturer + "\nModel: " + model + "\nFirmware: " + firmware
							+ "\nAntennas: " + maxAntennas + "\n");
				}
				// the receive sensitivity table follows the firmware version
				parseCapabilities(b, i + 18 + fwLength, i + length, cfg, fw);
				break;
			case P_RECEIVE_SENSITIVITY_TABLE_ENTRY:
				int sensitivityIndex = u16(b, i + 4);
				int sensitivity = (short) u16(b, i + 6);
				// An index of 0 means no entry yet, so the first entry sets the minimum. The step
				// is the absolute difference between a new highest-index value and the previous
				// one: index 1 at -80 then index 2 at -70 gives a step of 10.
				if (capabilities.getMinRxSensitivityIndex() == 0 || sensitivityIndex < capabilities.getMinRxSensitivityIndex()) {
					capabilities.setMinRxSensitivityIndex(sensitivityIndex);
					capabilities.setMinRxSensitivity(sensitivity);
				}
				if (sensitivityIndex > capabilities.getMaxRxSensitivityIndex()) {
					if (capabilities.getMaxRxSensitivityIndex() > 0) {
						capabilities.setRxSensitivityStep(Math.abs(sensitivity - capabilities.getMaxRxSensitivity()));
					}
					capabilities.setMaxRxSensitivityIndex(sensitivityIndex);
					capabilities.setMaxRxSensitivity(sensitivity);
				}
				break;
			case P_REGULATORY_CAPABILITIES:
				capabilities.setCountryCode(u16(b, i + 4));
				int standard = u16(b, i + 6);
				UhfRegion region = new UhfRegion();
				// The standard is named by its place in COMMUNICATIONS_STANDARDS, so 2 gives "ETSI
				// EN 302 208", and a value past the table gives "Standard n". Nested parameters
				// follow country and standard, from +8.
				region.setName(standard < COMMUNICATIONS_STANDARDS.length ? COMMUNICATIONS_STANDARDS[standard] : "Standard " + standard);
				cfg.setUhfRegion(region);
				if (fw != null) {
					fw.write("Country: " + u16(b, i + 4) + "\nRegion: " + region.getName() + "\n");
				}
				parseCapabilities(b, i + 8, i + length, cfg, fw);
				break;
			case P_UHF_BAND_CAPABILITIES:
			case P_UHF_C1G2_RF_MODE_TABLE:
				parseCapabilities(b, i + 4, i + length, cfg, fw);
				break;
			case P_TRANSMIT_POWER_LEVEL_ENTRY:
				// The value is signed, in hundredths of a dBm, and a min power of 0 means unset.
				// The increment is taken once, from the first rise above a positive maximum.
				// Entries 1000, 1025 and 1050 give min 1000, max 1050 and increment 25, the last
				// logged as 10.5 dBm.
				int power = (short) u16(b, i + 6); // dBm * 100
				if (cfg.getMinPower() == 0 || power < cfg.getMinPower()) {
					cfg.setMinPower(power);
				}
				if (power > cfg.getMaxPower()) {
					if (cfg.getMaxPower() > 0 && cfg.getIncrementPower() == 0) {
						cfg.setIncrementPower(power - cfg.getMaxPower());
					}
					cfg.setMaxPower(power);
				}
				if (fw != null) {
					fw.write("Transmit power " + u16(b, i + 4) + ": " + power / 100.0 + " dBm\n");
				}
				break;
			case P_FREQUENCY_INFORMATION:
				// One byte before the nested tables is skipped, hence +5.
				parseCapabilities(b, i + 5, i + length, cfg, fw);
				break;
			case P_FREQUENCY_HOP_TABLE:
			case P_FIXED_FREQUENCY_TABLE:
				// Frequencies start 4 bytes after the header in a hop table (+8) and 2 bytes after
				// it in a fixed table (+6), four bytes each in kHz. Channel indexes run on from 1
				// across all tables, and the kHz value is only written to the file.
				int first = type == P_FREQUENCY_HOP_TABLE ? i + 8 : i + 6;
				for (int f = first; f + 4 <= i + length; f += 4) {
					UhfReaderFrequency frequency = new UhfReaderFrequency();
					frequency.setDbFlag('I');
					frequency.setChannelIndex(cfg.getAllUhfReaderFrequency().size() + 1);
					frequency.setActive(true);
					cfg.getAllUhfReaderFrequency().add(frequency);
					if (fw != null) {
						fw.write("Channel " + frequency.getChannelIndex() + ": " + u32(b, f) + " kHz\n");
					}
				}
				break;
			case P_UHF_C1G2_RF_MODE_TABLE_ENTRY:
				// Each RF mode entry adds its 32-bit mode identifier to the available modes.
				capabilities.getAvailableReaderModes().add((int) u32(b, i + 4));
				break;
			default:
				break;
			}
			i += length;
		}
	}

	// ********** messages **********

	/**
	 * Sends the message; when a response is awaited, waits for it (the timeout) and checks its status.
	 *
	 * @return the body of the response (null when none is awaited)
	 */
	private byte[] send(int type, byte[] body, boolean awaitResponse) throws Exception {
		if (out == null) {
			throw new IOException("RFID reader " + host + ":" + port + " not connected");
		}
		int id;
		synchronized (this) {
			// IDs are taken under this lock, so two callers never get the same one. Frames are
			// written under out's lock, so a keepalive ack from the read thread cannot split a
			// request.
			id = messageID++;
		}
		synchronized (out) {
			// The header holds version 1 in bits 10 to 12 and the type in the low 10 bits, then
			// the total length including the 10 header bytes, then the ID. START_ROSPEC, with its
			// 4-byte ID body, has length 14.
			out.writeShort((1 << 10) | type); // version 1
			out.writeInt(10 + body.length);
			out.writeInt(id);
			out.write(body);
			out.flush();
		}
		if (!awaitResponse) {
			return null;
		}
		byte[] response;
		// The wait is three times the timeout, but at least 3000 ms: 1000 ms (the default) or less
		// gives 3000, and 2000 gives 6000.
		long end = System.currentTimeMillis() + Math.max(timeoutMilliSeconds, 1000) * 3L;
		synchronized (responses) {
			while (!responses.containsKey(id)) {
				long wait = end - System.currentTimeMillis();
				// connectionLost sets socket to null and notifies, so a waiting sender fails at
				// once instead of running out the timeout.
				if (wait <= 0 || socket == null) {
					throw new IOException("RFID reader " + host + ":" + port + " gave no answer to message " + type);
				}
				responses.wait(wait);
			}
			response = responses.remove(id);
		}
		checkStatus(type, response);
		return response;
	}

	/**
	 * The LLRPStatus of a response: a status code other than 0 is an error.
	 */
	private void checkStatus(int type, byte[] body) throws Exception {
		// Scans the top-level parameters for LLRPStatus and skips TV ones. A status code of 0, or
		// no status parameter at all, counts as success; any other code is thrown with its UTF-8
		// description.
		int i = 0;
		while (i + 4 <= body.length) {
			if ((body[i] & 0x80) != 0) {
				int tv = body[i] & 0x7f;
				i += 1 + (tv < TV_LENGTHS.length ? TV_LENGTHS[tv] : 0);
				continue;
			}
			int ptype = u16(body, i) & 0x3ff;
			int length = u16(body, i + 2);
			if (ptype == P_LLRP_STATUS) {
				int status = u16(body, i + 4);
				if (status != 0) {
					int descLength = u16(body, i + 6);
					String description = new String(body, i + 8, descLength, "UTF-8");
					throw new Exception("RFID reader " + host + ":" + port + " message " + type + ": " + status + " "
							+ description);
				}
				return;
			}
			if (length < 4) {
				return;
			}
			i += length;
		}
	}

	private void readMessages() {
		try {
			while (!stopping) {
				// Each frame is read whole: the 10-byte header, then length - 10 body bytes (never
				// fewer than 0). readFully blocks until all of them have come, or throws
				// EOFException.
				int typeField = in.readUnsignedShort();
				int length = in.readInt();
				int id = in.readInt();
				byte[] body = new byte[Math.max(0, length - 10)];
				in.readFully(body);
				int type = typeField & 0x3ff;
				switch (type) {
				case RO_ACCESS_REPORT:
					readTagReports(body, 0, body.length);
					break;
				case KEEPALIVE:
					// The ack does not wait for a response, because this thread is the one that
					// would have to read it.
					send(KEEPALIVE_ACK, new byte[0], false);
					break;
				case READER_EVENT_NOTIFICATION:
					readEvents(body, 0, body.length);
					break;
				default:
					// A message not handled above whose type is over 10 is stored under its
					// message ID for send; other types are dropped.
					if (type > RESPONSE_OFFSET) {
						synchronized (responses) {
							responses.put(id, body);
							responses.notifyAll();
						}
					}
					break;
				}
			}
		} catch (EOFException e) {
			// End of stream and any other failure both end the thread through connectionLost,
			// which ignores them while disconnect is running.
			connectionLost("closed by the reader");
		} catch (Exception e) {
			connectionLost(e.getMessage());
		}
	}

	private void connectionLost(String reason) {
		if (stopping) {
			return;
		}
		log.warn("RFID reader " + host + ":" + port + " connection lost: " + reason);
		// shouldReconnect tells the owner to reconnect. Clearing socket and out makes isConnected
		// false and new sends fail, and the notify wakes senders still waiting for a response.
		shouldReconnect = true;
		socket = null;
		out = null;
		synchronized (responses) {
			responses.notifyAll();
		}
	}

	private void readTagReports(byte[] b, int from, int to) throws IOException {
		int i = from;
		while (i + 4 <= to) {
			int type = u16(b, i) & 0x3ff;
			int length = u16(b, i + 2);
			// A length below 4 would loop forever, so the scan stops there. Only TagReportData
			// parameters are read, from just after their 4-byte header.
			if (length < 4) {
				return;
			}
			if (type == P_TAG_REPORT_DATA) {
				readTag(b, i + 4, i + length);
			}
			i += length;
		}
	}

	private void readTag(byte[] b, int from, int to) throws IOException {
		String epc = null;
		int antenna = 0;
		Integer rssi = null;
		int i = from;
		while (i < to) {
			// TV fields give the 96-bit EPC, the antenna and the peak RSSI; the RSSI byte is
			// signed, so 0xC4 gives -60.
			if ((b[i] & 0x80) != 0) {
				int type = b[i] & 0x7f;
				if (type == TV_EPC_96) {
					epc = hex(b, i + 1, 12);
				} else if (type == TV_ANTENNA_ID) {
					antenna = u16(b, i + 1);
				} else if (type == TV_PEAK_RSSI) {
					rssi = (int) b[i + 1];
				}
				i += 1 + (type < TV_LENGTHS.length ? TV_LENGTHS[type] : 0);
				continue;
			}
			int type = u16(b, i) & 0x3ff;
			int length = u16(b, i + 2);
			if (length < 4) {
				break;
			}
			if (type == P_EPC_DATA) {
				int bits = u16(b, i + 4);
				// The EPCData TLV holds a bit count, rounded up to whole bytes: 96 bits read 12
				// bytes (24 hex digits) and 100 bits read 13.
				epc = hex(b, i + 6, (bits + 7) / 8);
			}
			i += length;
		}
		// A report without an EPC is ignored, and one that fails the RSSI filter is neither pooled
		// nor reported.
		if (epc == null || !passesRSSIFilter(epc, rssi)) {
			return;
		}
		// Every read that passes goes to TagReportDataPool, repeats included, before the duplicate
		// check below.
		TagReportDataPool.getInstance().addTagReport(epc, antenna, rssi);
		synchronized (this) {
			// Without resendSameTags, an EPC is reported once until ResetBarcodeList or
			// clearIDsFromBarcodeList removes it.
			if (!barcodeList.add(epc) && !resendSameTags) {
				return;
			}
		}
		DeviceEvent event = new DeviceEvent(this, epc, antenna, rssi == null ? null : String.valueOf(rssi));
		ArrayList<DeviceListener> copy;
		synchronized (this) {
			copy = new ArrayList<DeviceListener>(listeners);
		}
		for (DeviceListener l : copy) {
			// Tags go through receiveMessageRFID, with the antenna as the port and the RSSI text
			// as the status; listeners are called outside the lock, on the read thread.
			l.receiveMessageRFID(event);
		}
	}

	private boolean passesRSSIFilter(String epc, Integer rssi) {
		if (tagFilterListRSSIOffset == null || rssi == null) {
			return true;
		}
		for (UHFTagFilter filter : tagFilterListRSSIOffset) {
			String prefix = filter.getScanPrefixFilter();
			// Rejects a tag when the EPC starts with a filter's prefix and the RSSI is below that
			// filter's offset. With prefix "3034" and offset -60, a read at -65 is dropped, while
			// -60 and -55 are kept. A read without RSSI, or a null filter list, always passes.
			if (prefix != null && epc.startsWith(prefix) && rssi < filter.getRSSIOffset()) {
				return false;
			}
		}
		return true;
	}

	private void readEvents(byte[] b, int from, int to) {
		int i = from;
		while (i + 4 <= to) {
			if ((b[i] & 0x80) != 0) {
				int type = b[i] & 0x7f;
				i += 1 + (type < TV_LENGTHS.length ? TV_LENGTHS[type] : 0);
				continue;
			}
			int type = u16(b, i) & 0x3ff;
			int length = u16(b, i + 2);
			if (length < 4) {
				return;
			}
			// ReaderEventNotificationData is a container, so it recurses. A GPIEvent gives the
			// port at +4 and the state in the high bit of +6, and a ConnectionCloseEvent is
			// handled like a lost connection.
			if (type == P_READER_EVENT_NOTIFICATION_DATA) {
				readEvents(b, i + 4, i + length);
			} else if (type == P_GPI_EVENT) {
				int gpiPort = u16(b, i + 4);
				boolean state = (b[i + 6] & 0x80) != 0;
				stateGPIChanged(new ABSGPIChangeEvent(this, gpiPort, state));
			} else if (type == P_CONNECTION_CLOSE_EVENT) {
				connectionLost("connection closed by the reader");
			}
			i += length;
		}
	}

	// ********** encoding **********

	/**
	 * Reader configuration: keepalives every 10 s and the GPI events reported.
	 */
	private byte[] readerConfig() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0); // ResetToFactoryDefault = false
		// ReaderEventNotificationSpec: GPI events (2) on
		ByteArrayOutputStream spec = new ByteArrayOutputStream();
		writeTLV(spec, 245, new byte[] {0, 2, (byte) 0x80}); // EventNotificationState
		writeTLV(body, 244, spec.toByteArray());
		// KeepaliveSpec: periodic, 10000 ms
		writeTLV(body, 220, new byte[] {1, 0, 0, 0x27, 0x10});
		return body.toByteArray();
	}

	/**
	 * The ROSpec: started and stopped by command, all antennas, EPC Gen2, a report for every tag seen
	 * with its antenna and peak RSSI.
	 */
	private byte[] roSpec() {
		ByteArrayOutputStream boundary = new ByteArrayOutputStream();
		writeTLV(boundary, 179, new byte[] {0}); // ROSpecStartTrigger: null (by START_ROSPEC)
		writeTLV(boundary, 182, new byte[] {0, 0, 0, 0, 0}); // ROSpecStopTrigger: null

		// C1G2SingulationControl: session 1, tag population, transit time 0
		ByteArrayOutputStream singulation = new ByteArrayOutputStream();
		// 0x40 puts session 1 in the top two bits of the first byte. The tag population follows as
		// two big-endian bytes (32 gives 00 20), then four zero bytes of transit time.
		singulation.write(0x40);
		singulation.write(tagPopulation >> 8);
		singulation.write(tagPopulation & 0xff);
		singulation.write(0);
		singulation.write(0);
		singulation.write(0);
		singulation.write(0);
		ByteArrayOutputStream inventoryCommand = new ByteArrayOutputStream();
		inventoryCommand.write(0); // TagInventoryStateAware = false
		writeTLV(inventoryCommand, 336, singulation.toByteArray());
		ByteArrayOutputStream antennaConfig = new ByteArrayOutputStream();
		antennaConfig.write(0);
		antennaConfig.write(0); // all antennas
		writeTLV(antennaConfig, 330, inventoryCommand.toByteArray());
		ByteArrayOutputStream inventorySpec = new ByteArrayOutputStream();
		inventorySpec.write(0);
		inventorySpec.write(1); // InventoryParameterSpecID 1
		inventorySpec.write(1); // protocol EPC Gen2
		writeTLV(inventorySpec, 222, antennaConfig.toByteArray());

		ByteArrayOutputStream aiSpec = new ByteArrayOutputStream();
		aiSpec.write(0);
		aiSpec.write(1); // one antenna ID
		aiSpec.write(0);
		aiSpec.write(0); // 0: all antennas
		// With low duty cycle, the AISpec ends once no tag has been seen for timeoutMilliSeconds.
		// Without it, the stop trigger is null and the inventory runs until STOP_ROSPEC.
		if (enableLowDutyCycle) {
			// AISpecStopTrigger: tag observation, no more tags seen for the timeout
			ByteArrayOutputStream tagObservation = new ByteArrayOutputStream();
			tagObservation.write(1); // no more tags seen for T ms
			tagObservation.write(0);
			tagObservation.write(0); // N
			writeInt(tagObservation, timeoutMilliSeconds);
			writeInt(tagObservation, 0);
			ByteArrayOutputStream stop = new ByteArrayOutputStream();
			stop.write(3);
			writeInt(stop, 0);
			writeTLV(stop, 185, tagObservation.toByteArray());
			writeTLV(aiSpec, 184, stop.toByteArray());
		} else {
			writeTLV(aiSpec, 184, new byte[] {0, 0, 0, 0, 0}); // AISpecStopTrigger: null
		}
		writeTLV(aiSpec, 186, inventorySpec.toByteArray());

		// ROReportSpec: a report on every tag (N = 1); antenna ID and peak RSSI in it
		ByteArrayOutputStream reportSpec = new ByteArrayOutputStream();
		reportSpec.write(1);
		reportSpec.write(0);
		reportSpec.write(1);
		writeTLV(reportSpec, 238, new byte[] {(byte) 0x50, 0}); // TagReportContentSelector
		ByteArrayOutputStream spec = new ByteArrayOutputStream();
		// The ROSpec holds its ID, priority and state, then the boundary, AI and report specs in
		// that order, all wrapped in one ROSpec TLV that forms the ADD_ROSPEC body.
		writeInt(spec, ROSPEC_ID);
		spec.write(0); // priority
		spec.write(0); // current state: disabled
		writeTLV(spec, 178, boundary.toByteArray());
		writeTLV(spec, 183, aiSpec.toByteArray());
		writeTLV(spec, 237, reportSpec.toByteArray());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeTLV(body, 177, spec.toByteArray());
		return body.toByteArray();
	}

	private static void writeTLV(ByteArrayOutputStream out, int type, byte[] value) {
		int length = 4 + value.length;
		// Only the low 10 bits of the type are kept, and the length counts the 4 header bytes:
		// writeTLV(out, 179, {0}) writes 00 B3 00 05 00.
		out.write((type >> 8) & 0x03);
		out.write(type & 0xff);
		out.write(length >> 8);
		out.write(length & 0xff);
		out.write(value, 0, value.length);
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		// Big-endian: 10000 gives 00 00 27 10. write keeps only the low 8 bits of each shifted
		// value.
		out.write(value >>> 24);
		out.write((value >>> 16) & 0xff);
		out.write((value >>> 8) & 0xff);
		out.write(value & 0xff);
	}

	private static byte[] int32(int value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, value);
		return out.toByteArray();
	}

	private static int u16(byte[] b, int i) {
		// Masking with 0xff stops sign extension: the bytes FF 9C give 65436, which callers cast
		// to short for signed fields (-100).
		return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
	}

	private static long u32(byte[] b, int i) {
		return ((long) u16(b, i) << 16) | u16(b, i + 2);
	}

	private static String hex(byte[] b, int from, int count) {
		StringBuilder sb = new StringBuilder();
		// Stops at the end of the array even when count asks for more. Each byte becomes two
		// upper-case hex digits, so 30 0A gives "300A".
		for (int i = from; i < from + count && i < b.length; i++) {
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}
}
