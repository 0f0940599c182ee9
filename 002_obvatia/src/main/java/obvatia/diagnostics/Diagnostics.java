package obvatia.diagnostics;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Dumps of the threads and of the heap of this virtual machine, and the name of the archive of the
 * server's diagnostics files.
 */
public class Diagnostics {

	private Diagnostics() {
	}

	/**
	 * Writes the stack traces of all threads (with their locks) to the file.
	 */
	public static void createThreadDump(String fileName) throws IOException {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		ThreadInfo[] infos = threads.dumpAllThreads(threads.isObjectMonitorUsageSupported(), threads.isSynchronizerUsageSupported());
		try (PrintWriter out = new PrintWriter(fileName, "UTF-8")) {
			out.println("Full thread dump " + new Date());
			for (ThreadInfo info : infos) {
				out.println();
				out.println("\"" + info.getThreadName() + "\" id=" + info.getThreadId() + " " + info.getThreadState()
						+ (info.getLockName() == null ? "" : " on " + info.getLockName())
						+ (info.getLockOwnerName() == null ? "" : " owned by \"" + info.getLockOwnerName() + "\""));
				for (StackTraceElement e : info.getStackTrace()) {
					out.println("\tat " + e);
				}
			}
		}
	}

	/**
	 * Writes the heap in hprof format to the file (live: only the objects still reachable).
	 */
	public static void createHeapDump(String fileName, boolean live) throws IOException {
		HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
		bean.dumpHeap(fileName, live);
	}

	public static String getDiagnosticsFileZipName(String id) {
		return "diagnostics-server-" + id + ".zip";
	}
}
