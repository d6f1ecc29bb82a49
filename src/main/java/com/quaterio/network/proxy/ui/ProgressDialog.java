/*
 * Gives a JFace title-area dialog the progress reporting that a wizard has. Subclasses supply the
 * page, createDialogArea stacks a ProgressMonitorPart beneath it, and run() hands operations to
 * ModalContext with that monitor. The dialog can therefore be passed wherever an IRunnableContext
 * is expected. run() needs the dialog to be created first: before that, getShell() is null and the
 * monitor does not exist.
 */
package com.quaterio.network.proxy.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Title area dialog with a progress monitor of its own, shown below its page, that runs long
 * operations the way a JFace wizard dialog does.
 */
public abstract class ProgressDialog extends TitleAreaDialog implements IRunnableContext {

	/** Progress monitor shown in the dialog */
	private ProgressMonitorPart progressMonitorPart;

	/**
	 * Creates an instance of {@link ProgressDialog}
	 *
	 * @param parentShell
	 *            parent shell of the dialog
	 */
	public ProgressDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Creates the page of the dialog.
	 *
	 * @param parent
	 *            parent of the page
	 * @return the page's control
	 */
	protected abstract Control createPageControls(Composite parent);

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		// The page takes all spare space, while the monitor below grows only sideways and stays a
		// strip at the bottom of the area.
		createPageControls(dialogArea).setLayoutData(new GridData(GridData.FILL_BOTH));
		// Created after the page, so it sits beneath it. The false argument leaves out the
		// monitor's own stop button.
		progressMonitorPart = new ProgressMonitorPart(dialogArea, new GridLayout(), false);
		progressMonitorPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return dialogArea;
	}

	/**
	 * @return the progress monitor shown in the dialog, <code>null</code> before the dialog is
	 *         created
	 */
	public IProgressMonitor getProgressMonitor() {
		return progressMonitorPart;
	}

	/**
	 * Runs the runnable with the dialog's progress monitor. With fork it runs on a worker thread
	 * while the dialog keeps handling events. cancelable is not used: the monitor is canceled
	 * through {@link IProgressMonitor#setCanceled(boolean)}.
	 *
	 * @see org.eclipse.jface.operation.IRunnableContext#run(boolean, boolean,
	 *      org.eclipse.jface.operation.IRunnableWithProgress)
	 */
	@Override
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		// ModalContext runs a forked runnable on its own thread and keeps dispatching this
		// display's events until it ends. Without fork it runs in the calling thread. A failure
		// inside the runnable comes back as InvocationTargetException.
		ModalContext.run(runnable, fork, getProgressMonitor(), getShell().getDisplay());
	}
}
