package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The report server window's log area. */
class FrameReportServerLogTest {

	/** A full log area shows each new message, in place of its oldest lines. The window itself is left unbuilt. */
	@Test
	void aFullLogDropsItsOldestLinesForTheNewMessage() throws Exception {
		java.lang.reflect.Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		FrameReportServer frame = (FrameReportServer) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe,
				FrameReportServer.class);
		FrameReportServer.JABSTextArea log = frame.new JABSTextArea();
		log.setMaxLines(3);
		for (int i = 1; i <= 4; i++)
			log.append("Report " + i + " printed\n");
		assertEquals("Report 3 printed\nReport 4 printed\n", log.getText());
	}
}
