/*
 * Window that times round trips to the application server on request. measure disables the button
 * and clears the table. A SwingWorker then calls the server ROUND_TRIPS times off the event thread
 * and publishes each time, so process adds it as a numbered row. done enables the button again and
 * shows the minimum, average and maximum of the finished run.
 */
package obvatia.forms;

import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Response times of the application server as this client sees them: on request a number of round trips
 * to the server are timed; every time is listed with the shortest, average and longest.
 */
public class ResponseTimes extends JFrame {

	private static final int ROUND_TRIPS = 10;

	private ABSResourceBundle res = ABSResourceBundle.getBundle("SystemInformation_Res");
	private DefaultTableModel model;
	private JLabel lblSummary = new JLabel(" ");
	private JButton btnMeasure;

	public ResponseTimes() {
		super();
		setTitle(res.getString("titleResponseTimes"));
		// The rows are read-only because the table only shows measurements.
		model = new DefaultTableModel(new Object[] {res.getString("colRoundTrip"), res.getString("colMilliseconds")}, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JTable table = new JTable(model);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(300, 220));
		btnMeasure = new JButton(res.getString("btnMeasure"));
		btnMeasure.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				measure();
			}
		});
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(lblSummary);
		south.add(btnMeasure);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Times the round trips to the server, beside the window.
	 */
	private void measure() {
		// The button stays disabled until done, so two runs can never fill the table at once.
		btnMeasure.setEnabled(false);
		model.setRowCount(0);
		lblSummary.setText(" ");
		new SwingWorker<long[], Long>() {
			protected long[] doInBackground() throws Exception {
				long[] times = new long[ROUND_TRIPS];
				for (int i = 0; i < ROUND_TRIPS; i++) {
					long start = System.nanoTime();
					// Only the duration of the call is used; its result is discarded.
					ProxyAppServer.getInstance().getDatabaseCode();
					// Nanoseconds are cut to whole milliseconds, so 2,900,000 ns is recorded as 2.
					times[i] = (System.nanoTime() - start) / 1000000L;
					publish(Long.valueOf(times[i]));
				}
				return times;
			}

			protected void process(java.util.List<Long> chunks) {
				for (Long t : chunks) {
					// The row number counts the rows already in the table, which measure cleared
					// to 0.
					model.addRow(new Object[] {Integer.valueOf(model.getRowCount() + 1), t});
				}
			}

			protected void done() {
				btnMeasure.setEnabled(true);
				try {
					long[] times = get();
					long min = Long.MAX_VALUE;
					// Times are never negative, so 0 is a safe start for the maximum.
					long max = 0;
					long sum = 0;
					for (int i = 0; i < times.length; i++) {
						min = Math.min(min, times[i]);
						max = Math.max(max, times[i]);
						sum += times[i];
					}
					// The average uses integer division over all ROUND_TRIPS, so a sum of 157 ms
					// over 10 trips shows 15.
					lblSummary.setText(res.getString("lblMinimum") + " " + min + "  " + res.getString("lblAverage") + " "
							+ (sum / times.length) + "  " + res.getString("lblMaximum") + " " + max + " ms");
					// the longer summary must not push the button out of the window
					pack();
				} catch (Exception ex) {
					// A failing server call ends the run, and get rethrows its exception here; the
					// button has already been enabled again.
					ExceptionHandler.handleWithDialog(ex, ex.getMessage());
				}
			}
		}.execute();
	}
}
