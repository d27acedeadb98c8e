package com.valrivik.drives;

import com.valrivik.agent.client.AgentClientGUI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks the user, in a modal SWT dialog, for another drive letter for a network
 * place whose drive letter is in use. Loaded by name by
 * {@link AbstractDrivesAgent} when drive letters are not assigned automatically.
 * <p>
 * The dialog runs on a {@link Display} of its own, created on the calling
 * thread and disposed before the choice is returned (GTK allows one Display at
 * a time).
 */
public class SWTDrivesDialogProvider implements DrivesDialogProvider {

	private static final Log LOG = LogFactory.getLog(SWTDrivesDialogProvider.class);

	/** Width of the message, in pixels */
	private static final int MESSAGE_WIDTH = 320;

	/** Least width of a button, in pixels */
	private static final int BUTTON_WIDTH = 80;

	/** The drive chosen with OK, <code>null</code> until then */
	private String chosen;

	/**
	 * Opens the dialog and waits until it is closed.
	 *
	 * @param gui the agent's GUI (unused: the dialog has its own Display)
	 * @param drives the available drives, e.g. <code>E:</code>
	 * @param unavailableDrive the drive that is in use, e.g. <code>M:</code>
	 * @param networkPlace the name of the network place to map
	 * @return the drive chosen as listed, or <code>null</code> on Cancel, when
	 *         the window is closed, or when no dialog can be shown
	 */
	public String promptForDrivesSelection(final AgentClientGUI gui, final String[] drives, final String unavailableDrive, final String networkPlace) {
		if (drives == null || drives.length == 0) {
			LOG.warn("No drive letter is available for " + networkPlace);
			return null;
		}
		chosen = null;
		Display display = null;
		try {
			display = new Display();
			final Shell shell = createShell(display, drives, unavailableDrive, networkPlace);
			shell.open();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (final SWTError | LinkageError e) {
			LOG.error("Failed to show the drive letter dialog for " + networkPlace, e);
		} finally {
			if (display != null) {
				display.dispose();
			}
		}
		return chosen;
	}

	/**
	 * Lays out the dialog: the message, the drives (the first selected), OK and Cancel.
	 */
	private Shell createShell(final Display display, final String[] drives, final String unavailableDrive, final String networkPlace) {
		final Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(networkPlace);
		final GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = layout.marginHeight = 12;
		layout.verticalSpacing = 10;
		shell.setLayout(layout);

		final Label message = new Label(shell, SWT.WRAP);
		message.setText(Messages.getString("drive.agent.dialog.message", new Object[] { unavailableDrive, networkPlace }));
		final GridData messageData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		messageData.widthHint = MESSAGE_WIDTH;
		message.setLayoutData(messageData);

		final Combo combo = new Combo(shell, SWT.READ_ONLY | SWT.DROP_DOWN);
		combo.setItems(drives);
		combo.select(0);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		final Button ok = createButton(buttons, Messages.getString("ok.title"));
		final Button cancel = createButton(buttons, Messages.getString("cancel.title"));
		ok.addListener(SWT.Selection, event -> {
			chosen = combo.getItem(combo.getSelectionIndex());
			shell.close();
		});
		cancel.addListener(SWT.Selection, event -> shell.close());
		shell.setDefaultButton(ok);
		// SWT's Escape closes only shells with a parent: Escape cancels this one too
		display.addFilter(SWT.Traverse, event -> {
			if (event.detail == SWT.TRAVERSE_ESCAPE) {
				event.doit = false;
				shell.close();
			}
		});

		shell.pack();
		final Rectangle screen = display.getPrimaryMonitor().getBounds();
		final Rectangle size = shell.getBounds();
		shell.setLocation(screen.x + (screen.width - size.width) / 2, screen.y + (screen.height - size.height) / 2);
		return shell;
	}

	private static Button createButton(final Composite parent, final String text) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = Math.max(BUTTON_WIDTH, button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		button.setLayoutData(data);
		return button;
	}
}
