/*
 * Stand-in for a UHF RFID reader (a device on the network that speaks LLRP, the EPCglobal Low Level Reader
 * Protocol, binary over TCP/IP), which the client's scan screens and the UHF reader configuration connect to
 * at the host and port of a reader configuration (obvatia.comm.RFIDReader). There is no reader here: this
 * program listens on a port of this machine and answers as a reader does: it reports its capabilities
 * (manufacturer and model number, firmware version, antennas, transmit power levels, receive sensitivities,
 * region and country, frequencies, RF modes), accepts the reader configuration and the ROSpec commands, and
 * while a ROSpec runs reports the tags "in its field" (the EPCs it was started with) on antenna 1 every half
 * second.
 *
 *   java -cp <classes> uhfreader.UhfReader PORT [EPC ...]
 *
 * Its identity can be changed with system properties: uhfreader.manufacturer (IANA enterprise number, default
 * 25882), uhfreader.model (default 2001001), uhfreader.firmware (default 1.0.0), uhfreader.antennas (default 4),
 * uhfreader.country (ISO 3166 numeric, default 528) and uhfreader.standard (LLRP communications standard,
 * default 2: ETSI EN 302 208).
 */
package uhfreader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Accepts TCP connections on a daemon thread and gives each client its own serving thread, which
 * sends a connection event first and then reads LLRP message headers and bodies in a loop,
 * replying according to the message type. A second thread per connection shares a one-element flag
 * array with the serving thread. START_ROSPEC sets the flag, and the stop, delete, disable and
 * close messages clear it; while it is set, that thread sends an RO_ACCESS_REPORT of all
 * configured EPCs every 500 ms. Both threads write through send, which locks the output stream so
 * their frames never interleave. close ends the accept loop and closes every socket in the shared
 * client list.
 */
public class UhfReader {

	private final ServerSocket server;
	private final List<String> epcs;
	private final List<Socket> clients = new ArrayList<Socket>();
	private volatile boolean closed;

	private long manufacturer = Long.getLong("uhfreader.manufacturer", 25882L);
	private long model = Long.getLong("uhfreader.model", 2001001L);
	private String firmware = System.getProperty("uhfreader.firmware", "1.0.0");
	private int antennas = Integer.getInteger("uhfreader.antennas", 4);
	private int country = Integer.getInteger("uhfreader.country", 528);
	private int standard = Integer.getInteger("uhfreader.standard", 2);

	/**
	 * Listens on the port (0: any free port, see getPort) and reports the EPCs while reading.
	 */
	public UhfReader(int port, List<String> epcs) throws IOException {
		this.server = new ServerSocket(port);
		this.epcs = new ArrayList<String>(epcs);
		Thread t = new Thread(this::accept, "uhfreader-" + server.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: uhfreader.UhfReader PORT [EPC ...]");
			System.exit(1);
		}
		UhfReader reader = new UhfReader(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
		System.out.println("UHF reader stand-in listening on port " + reader.getPort() + ", tags in field: " + reader.epcs);
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		closed = true;
		server.close();
		synchronized (clients) {
			for (Socket s : clients) {
				s.close();
			}
		}
	}

	private void accept() {
		while (!closed) {
			try {
				Socket s = server.accept();
				synchronized (clients) {
					clients.add(s);
				}
				Thread t = new Thread(() -> serve(s), "uhfreader-client-" + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!closed) {
					System.err.println("UHF reader stand-in: " + e);
				}
			}
		}
	}

	/** One connection: answers the messages; a reporting thread sends the tags while the ROSpec runs. */
	private void serve(Socket s) {
		final boolean[] reading = new boolean[1];
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// ReaderEventNotification: ConnectionAttemptEvent, success
			ByteArrayOutputStream event = new ByteArrayOutputStream();
			tlv(event, 128, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}); // UTCTimestamp
			tlv(event, 256, new byte[] {0, 0});
			ByteArrayOutputStream notification = new ByteArrayOutputStream();
			tlv(notification, 246, event.toByteArray());
			send(out, 63, 0, notification.toByteArray());
			Thread reporter = new Thread(() -> report(s, out, reading), "uhfreader-report-" + s.getPort());
			reporter.setDaemon(true);
			reporter.start();
			while (!s.isClosed()) {
				int type = in.readUnsignedShort() & 0x3ff;
				int length = in.readInt();
				int id = in.readInt();
				byte[] body = new byte[Math.max(0, length - 10)];
				in.readFully(body);
				switch (type) {
				case 1: // GET_READER_CAPABILITIES
					send(out, 11, id, concat(status(), capabilities()));
					break;
				case 2: // GET_READER_CONFIG
				case 3: // SET_READER_CONFIG
				case 20: // ADD_ROSPEC
				case 24: // ENABLE_ROSPEC
					// GET_READER_CONFIG is answered with the success status alone, and the bodies
					// of SET_READER_CONFIG and ADD_ROSPEC are read but ignored, unlike an LLRP
					// reader, whose GET_READER_CONFIG_RESPONSE carries the requested configuration
					// parameters.
					send(out, type + 10, id, status());
					break;
				case 22: // START_ROSPEC
					reading[0] = true;
					send(out, 32, id, status());
					break;
				case 21: // DELETE_ROSPEC
				case 23: // STOP_ROSPEC
				case 25: // DISABLE_ROSPEC
					reading[0] = false;
					send(out, type + 10, id, status());
					break;
				case 14: // CLOSE_CONNECTION
					reading[0] = false;
					send(out, 4, id, status());
					s.close();
					break;
				case 72: // KEEPALIVE_ACK
					break;
				default: // ERROR_MESSAGE: M_UnsupportedMessage
					ByteArrayOutputStream error = new ByteArrayOutputStream();
					tlv(error, 287, new byte[] {0, 108, 0, 0});
					send(out, 100, id, error.toByteArray());
					break;
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			reading[0] = false;
			synchronized (clients) {
				clients.remove(s);
			}
			try {
				s.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
	}

	private void report(Socket s, DataOutputStream out, boolean[] reading) {
		try {
			while (!s.isClosed()) {
				Thread.sleep(500);
				if (!reading[0] || epcs.isEmpty()) {
					continue;
				}
				ByteArrayOutputStream report = new ByteArrayOutputStream();
				for (String epc : epcs) {
					ByteArrayOutputStream tag = new ByteArrayOutputStream();
					byte[] bytes = hex(epc);
					if (bytes.length == 12) {
						tag.write(0x80 | 13); // EPC-96
						tag.write(bytes, 0, 12);
					} else {
						ByteArrayOutputStream data = new ByteArrayOutputStream();
						data.write((bytes.length * 8) >> 8);
						data.write(bytes.length * 8);
						data.write(bytes, 0, bytes.length);
						tlv(tag, 241, data.toByteArray());
					}
					// Every tag is reported on antenna 1 with a fixed PeakRSSI of -55, whatever
					// antenna count or configuration the client set.
					tag.write(0x80 | 1); // AntennaID
					tag.write(0);
					tag.write(1);
					tag.write(0x80 | 6); // PeakRSSI
					tag.write(-55);
					tlv(report, 240, tag.toByteArray());
				}
				send(out, 61, 0, report.toByteArray());
			}
		} catch (Exception e) {
			// the connection is gone
		}
	}

	private byte[] capabilities() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		ByteArrayOutputStream general = new ByteArrayOutputStream();
		u16(general, antennas);
		u16(general, 0xC000); // CanSetAntennaProperties, HasUTCClockCapability
		u32(general, manufacturer);
		u32(general, model);
		byte[] fw = firmware.getBytes(StandardCharsets.UTF_8);
		u16(general, fw.length);
		general.write(fw);
		// receive sensitivities: index 1 = 0 dB (the reader's own), 2.. = -80 to -30 dBm in steps of 5
		for (int i = 1; i <= 12; i++) {
			ByteArrayOutputStream entry = new ByteArrayOutputStream();
			u16(entry, i);
			u16(entry, i == 1 ? 0 : -80 + (i - 2) * 5);
			tlv(general, 139, entry.toByteArray());
		}
		tlv(body, 137, general.toByteArray());

		ByteArrayOutputStream band = new ByteArrayOutputStream();
		// transmit power 10.00 to 30.00 dBm in steps of 0.25 dB
		for (int i = 1; i <= 81; i++) {
			ByteArrayOutputStream entry = new ByteArrayOutputStream();
			u16(entry, i);
			u16(entry, 1000 + (i - 1) * 25);
			tlv(band, 145, entry.toByteArray());
		}
		// frequencies (kHz): the four channels of ETSI EN 302 208 or 50 hops of FCC part 15
		ByteArrayOutputStream information = new ByteArrayOutputStream();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		if (standard == 1) {
			information.write(0x80); // hopping
			table.write(1); // hop table 1
			table.write(0);
			u16(table, 50);
			for (int i = 0; i < 50; i++) {
				u32(table, 902750 + i * 500);
			}
			tlv(information, 147, table.toByteArray());
		} else {
			information.write(0);
			u16(table, 4);
			for (int i = 0; i < 4; i++) {
				u32(table, 865700 + i * 600);
			}
			tlv(information, 148, table.toByteArray());
		}
		tlv(band, 146, information.toByteArray());
		// RF modes of the air protocol (mode identifiers)
		ByteArrayOutputStream modes = new ByteArrayOutputStream();
		for (int mode : new int[] {0, 1, 2, 3, 4, 1000, 1001}) {
			ByteArrayOutputStream entry = new ByteArrayOutputStream();
			u32(entry, mode);
			entry.write(0x40); // EPC HAG T&C conformance
			entry.write(mode == 0 ? 0 : 2); // M: FM0 or Miller 4
			entry.write(2); // forward link modulation PR-ASK
			entry.write(mode == 2 ? 2 : 1); // spectral mask
			u32(entry, 640000);
			u32(entry, 1500);
			u32(entry, 6250);
			u32(entry, 25000);
			u32(entry, 0);
			tlv(modes, 329, entry.toByteArray());
		}
		tlv(band, 328, modes.toByteArray());

		ByteArrayOutputStream regulatory = new ByteArrayOutputStream();
		u16(regulatory, country);
		u16(regulatory, standard);
		tlv(regulatory, 144, band.toByteArray());
		tlv(body, 143, regulatory.toByteArray());
		return body.toByteArray();
	}

	/** LLRPStatus: success */
	private static byte[] status() {
		ByteArrayOutputStream status = new ByteArrayOutputStream();
		tlv(status, 287, new byte[] {0, 0, 0, 0});
		return status.toByteArray();
	}

	private static void send(DataOutputStream out, int type, int id, byte[] body) throws IOException {
		synchronized (out) {
			out.writeShort((1 << 10) | type);
			out.writeInt(10 + body.length);
			out.writeInt(id);
			out.write(body);
			out.flush();
		}
	}

	private static void tlv(ByteArrayOutputStream out, int type, byte[] value) {
		int length = 4 + value.length;
		out.write((type >> 8) & 0x03);
		out.write(type);
		out.write(length >> 8);
		out.write(length);
		out.write(value, 0, value.length);
	}

	private static void u16(ByteArrayOutputStream out, int value) {
		out.write(value >> 8);
		out.write(value);
	}

	private static void u32(ByteArrayOutputStream out, long value) {
		u16(out, (int) (value >>> 16));
		u16(out, (int) (value & 0xffff));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static byte[] hex(String epc) {
		String h = epc.length() % 2 == 0 ? epc : "0" + epc;
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
