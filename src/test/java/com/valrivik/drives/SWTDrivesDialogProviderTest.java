package com.valrivik.drives;

import com.valrivik.agent.client.HostRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The drive letter dialog, as the direct backend opens it from the agent host
 * when two network places want one letter and letters are not assigned
 * automatically (stubs/samples/dialog.properties). Needs an X display: run
 * under <code>xvfb-run -a</code>.
 */
public class SWTDrivesDialogProviderTest {

	private static final String MESSAGE = "The drive letter M: is already in use. Choose another drive letter for Archive:";

	@Test
	public void theLetterChosenWithOkIsMappedAndCancelLeavesThePlaceUnmapped() throws Exception {
		// Checked first, so a missing display fails with a clear message instead of a dialog
		// timeout.
		assertNotNull("No X display: run the tests under xvfb-run -a", System.getenv("DISPLAY"));
		HostRun run = new HostRun().start("dialog.properties");
		try {
			// Index 1 selects E:. D: is what the dialog showed selected at first.
			assertArrayEquals(new String[] { "Archive", MESSAGE, "D:", "E:" }, answerDialog(1, "OK"));
			String mapped = run.await("Archive (E:)"); // the places are mapped in parallel, in any order
			assertTrue(mapped, mapped.contains("are mapped:\n"));
			assertTrue(netUses(), netUses().contains("E: //fileserver/archive alice\n") && netUses().contains("M: //fileserver/docs alice\n"));
		} finally {
			run.quit();
		}
		// A fresh run copies the samples again, so the cancel case does not see the first case's
		// mapping.
		run = new HostRun().start("dialog.properties");
		try {
			// Index -1 leaves the selection alone, so no chosen drive is reported.
			assertArrayEquals(new String[] { "Archive", MESSAGE, "D:", null }, answerDialog(-1, "Cancel"));
			run.await("not mapped because their drive letter is in use:\nArchive (M:)");
			assertEquals("M: //fileserver/docs alice\n", netUses());
		} finally {
			run.quit();
		}
	}

	private static String netUses() throws IOException {
		return Files.readString(Path.of(System.getenv("NET_STATE"), "uses"));
	}

	/**
	 * Waits for the dialog on the mapping thread's Display, then selects a drive and presses a button there.
	 *
	 * @param index the drive to select, or -1 to leave the selection
	 * @return the dialog's title, message, drive first selected, and the drive selected
	 */
	private static String[] answerDialog(final int index, final String button) throws InterruptedException {
		// Gives up after 600 tries of 100 ms, about 60 seconds.
		for (int i = 0; i < 600; i++) {
			// The dialog belongs to whatever thread made its Display, so every live thread is
			// checked.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				final Display display = Display.findDisplay(thread);
				final String[][] answer = new String[1][];
				try {
					if (display != null) {
						// SWT widgets may only be touched on their Display's thread. syncExec runs
						// press() there and waits for it.
						display.syncExec(() -> answer[0] = press(display, index, button));
					}
				} catch (RuntimeException e) {
					// a Display still being created
				}
				if (answer[0] != null) {
					return answer[0];
				}
			}
			Thread.sleep(100);
		}
		fail("The drive letter dialog did not open");
		return null;
	}

	/**
	 * On the Display's thread: selects the drive in the open dialog, if there is one, and presses the button.
	 */
	private static String[] press(Display display, int index, String buttonText) {
		for (Shell shell : display.getShells()) {
			List<Control> controls = new ArrayList<Control>();
			collect(shell, controls);
			String message = null;
			Combo combo = null;
			Button button = null;
			for (Control control : controls) {
				// When there are several labels, the last one found is taken as the message.
				if (control instanceof Label) {
					message = ((Label) control).getText();
				} else if (control instanceof Combo) {
					combo = (Combo) control;
				} else if (control instanceof Button && buttonText.equals(((Button) control).getText())) {
					button = (Button) control;
				}
			}
			// Only a visible shell with both a combo and the named button counts. Other shells are
			// skipped.
			if (shell.isVisible() && combo != null && button != null) {
				// Read before select() so the answer holds the drive first selected.
				String[] answer = { shell.getText(), message, combo.getText(), index < 0 ? null : combo.getItem(index) };
				combo.select(index);
				// Fires the button's selection listeners as a click would.
				button.notifyListeners(SWT.Selection, new Event());
				return answer;
			}
		}
		return null;
	}

	private static void collect(Control control, List<Control> controls) {
		controls.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, controls);
			}
		}
	}
}
