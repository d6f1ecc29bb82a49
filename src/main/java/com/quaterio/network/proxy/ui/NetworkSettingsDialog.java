package com.quaterio.network.proxy.ui;

import com.quaterio.network.proxy.Messages;
import com.quaterio.network.proxy.ProxyAuthenticationRequiredException;
import com.quaterio.network.proxy.ProxyManager;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.DialogTray;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that is used to configure the proxy settings
 */
public class NetworkSettingsDialog extends ProgressDialog {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(NetworkSettingsDialog.class.getName());
	
	/** URL to a Licence server */
	private URL url;
	
	/** Proxy Configuration composite */
	private ProxyConfigurationComposite proxyConfigurationComposite;
	
	/**
	 * Creates an instance of {@link NetworkSettingsDialog}
	 * 
	 * @param parentShell
	 *            parent shell of the dialog
	 */
	public NetworkSettingsDialog(Shell parentShell, URL url) {
		super(parentShell);
		// This enables the help control; a help request reaches the HelpListener added in
		// createDialogArea.
		setHelpAvailable(true);
		this.url = url;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.get().NetworkSettingsDialog_ShellTitle);
	}

	@Override
	protected Control createPageControls(Composite parent) {
		setTitle(Messages.get().NetworkSettingsDialog_Title);
		setMessage(Messages.get().NetworkSettingsDialog_Message);
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		// This field must be set by the time super.createDialogArea returns, because
		// createDialogArea dereferences it right after.
		proxyConfigurationComposite = createProxySettingsComposite(composite);		
		
		return composite;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Control dialogArea = super.createDialogArea(parent);
		// The monitor must be handed over before loading. Otherwise auto-detection keeps the
		// composite's NullProgressMonitor, and setCanceled in cancelPressed and okPressed would
		// not reach it.
		proxyConfigurationComposite.setProgressMonitor(getProgressMonitor());
		// This loads in a background Job; the radio buttons and fields update later on the UI
		// thread.
		proxyConfigurationComposite.loadProxyConfiguration();
		
		getShell().addHelpListener(new HelpListener() {
			
			@Override
			public void helpRequested(HelpEvent e) {
				openTray(new DialogTray() {
					@Override
					protected Control createContents(Composite parent) {
						return createHelpContents(parent);
					}
				});
			}
		});
		return dialogArea;
	}
	
	/**
	 * Creates the tray showing the information about the network connectivity
	 * @param parent parent
	 * @return new composite
	 */
	protected Control createHelpContents(Composite parent) {
		Composite helpComposite = new Composite(parent, SWT.NONE);
		helpComposite.setLayout(new GridLayout());
		helpComposite.setLayoutData(GridDataFactory.fillDefaults().create());
		Label helpLabel = new Label(helpComposite, SWT.WRAP);
		GridData labelGridData = new GridData(SWT.LEFT, 
				SWT.TOP,
				true,
				false,
				1,
				1);
		// With SWT.WRAP, the 200 pixel width hint makes the help text wrap instead of widening the
		// tray to the full text length.
		labelGridData.widthHint = 200;
		helpLabel.setLayoutData(labelGridData);
		
		helpLabel.setText(Messages.get().NetworkSettingsDialog_Help);
		
		return helpComposite;
	}
	
	/**
	 * Creates the UI elements that hold the proxy configuration 
	 * 
	 * @param parent
	 *            parent of new UI elements
	 * 
	 * @return created composite
	 */
	protected ProxyConfigurationComposite createProxySettingsComposite(Composite parent) {
		final ProxyConfigurationComposite proxySettingsComposite = new ProxyConfigurationComposite(parent, SWT.NONE, url);
		GridDataFactory.fillDefaults().grab(true, true).indent(10, SWT.DEFAULT).
										applyTo(proxySettingsComposite);
		
		Composite buttonComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(buttonComposite);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 10;
		buttonComposite.setLayout(layout);
		
		Button testButton = new Button(buttonComposite, SWT.PUSH);
		GridDataFactory.fillDefaults().grab(true, true).
							align(SWT.CENTER, SWT.CENTER).
							applyTo(testButton);
		testButton.setText(Messages.get().NetworkSettingsDialog_TestButtonTitle);
		testButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				testNetworkConnection();
			}
		});	
		
		return proxySettingsComposite;
	}
	
	/**
	 * Tests if it is possible to connect via the given proxy to a given URL.
	 * If the proxy requires authentication, a dialog will be opened to enter the details
	 */
	protected void testNetworkConnection() {
		try {
			// The test may run off the UI thread, as noted on testNetworkConnectionSynchronous.
			// Any exception thrown inside arrives wrapped in InvocationTargetException and is only
			// logged.
			run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					testNetworkConnectionSynchronous(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			LOGGER.log(Level.WARNING, "Exception during networking testing", e);
		} catch (InterruptedException e) {
			LOGGER.log(Level.WARNING, "Exception during networking testing", e);
		}
	}
	
	/**
	 * Tests the network connection.
	 * <p>
	 * <b>Important</b>: This method may be called not on the UI thread! Any
	 * attempts to open a dialog or showing an error must be done on the UI
	 * thread!
	 * </p>
	 * 
	 * @param monitor
	 *            progress monitor associated with this operation
	 */
	protected void testNetworkConnectionSynchronous(IProgressMonitor monitor) {
		try {
			final boolean result = ProxyManager.INSTANCE.testConnection(url, monitor);
			// The result is shown through asyncExec because dialog messages must be set on the UI
			// thread, and this method may run on a worker.
			getShell().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (result) {
						// Show a message that everything has worked
						setMessage(Messages.get().NetworkSettingsDialog_ConnectionSuccessful,
									DialogPage.INFORMATION);
						// The error is cleared because an earlier failure message would otherwise
						// stay displayed over the success message.
						setErrorMessage(null);
					} else {
						// Show an error message that the connection has failed
						setErrorMessage(Messages.get().NetworkSettingsDialog_ConnectionFailed);
					}
				}
			});
		} catch (ProxyAuthenticationRequiredException e1) {
			// Open authentication dialog
			LOGGER.fine("Proxy requires authentication. Opening Authenticationdialog.");
			// AuthenticationDialog.open posts itself to the UI thread, so calling it from a worker
			// thread is allowed.
			AuthenticationDialog.open(getShell().getDisplay(), url);
		} catch (MalformedURLException e1) {
			LOGGER.log(Level.WARNING, "Exception during network testing", e1);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	public void okPressed() {
		// Store proxy settings
		IProgressMonitor monitor = getProgressMonitor();
	
		// Total work is 3: 1 unit is reported now and the remaining 2 go to
		// storeProxyConfiguration through the SubProgressMonitor.
		monitor.beginTask(Messages.get().NetworkSettings_StoreProxyConfiguration, 3);
		monitor.worked(1);
		try {
			if (url == null) {
				MessageDialog.openWarning(getShell(), Messages.get().NetworkSettingsDialog_Title, 
										Messages.get().NetworkSettingsDialog_NoLicenseServer);
				// Returning inside try still runs monitor.done() in finally, but skips the close
				// below, so the dialog stays open after the warning.
				return;
			}
			ProxyManager.INSTANCE.storeProxyConfiguration(url.toURI(), true, new SubProgressMonitor(monitor, 2));
		} catch (URISyntaxException e) {
			LOGGER.log(Level.WARNING, "Exception while storing proxy configuration", e);
			// Nothing was stored, so the dialog stays open and says why.
			setErrorMessage(Messages.get().AuthenticationDialog_IncorrectURL);
			return;
		} finally {
			monitor.done();
		}
	
		// Cancelling the monitor stops a proxy auto-detection that may still be running before the
		// dialog closes.
		if (monitor != null) {
			monitor.setCanceled(true);
		}
		super.okPressed();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
	 */
	@Override
	protected void cancelPressed() {
		// Tell the thread for autodetecting the proxy to be canceled
		IProgressMonitor monitor = getProgressMonitor();
		// Cancelling the monitor tells a running proxy auto-detection to stop before the dialog
		// closes.
		if (monitor != null) {
			monitor.setCanceled(true);
		}
		
		super.cancelPressed();
	}
}
