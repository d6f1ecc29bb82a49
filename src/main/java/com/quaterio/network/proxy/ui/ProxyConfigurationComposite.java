package com.quaterio.network.proxy.ui;

import com.quaterio.network.proxy.Messages;
import com.quaterio.network.proxy.ProxyConfigurationChangedListener;
import com.quaterio.network.proxy.ProxyDetector;
import com.quaterio.network.proxy.ProxyMode;
import com.quaterio.network.proxy.ProxySetter;
import com.quaterio.network.proxy.impl.ProxyDetectorImpl;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Composite that shows the proxy configuration
 */
public class ProxyConfigurationComposite extends Composite implements ProxyConfigurationChangedListener {
	
	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(ProxyConfigurationComposite.class.getName());
	
	/** Radio button to disable the proxy */
	private Button noProxyButton;
	/** Radio button if the proxy should be autoconfigured */
	private Button autoProxyButton;
	
	/** Radio button if the proxy host and port are entered manually */
	private Button manualProxyButton;

	/** Proxy Host Text field */
	private Text hostText;
	/** Proxy Port Text field */
	private Text portText;
	
	/** Proxy detector */
	private ProxyDetector proxyAutoconfiguration = new ProxyDetectorImpl();
	
	/** Current proxy configuration */
	private ProxyConfiguration proxyConfiguration;
	
	/** URL which should be accessed through the proxy */
	private URL url;
	
	/** Progress monitor that is used if a search for proxies is used */
	private IProgressMonitor progressMonitor = new NullProgressMonitor();
	
	/** Composite for allowing to set Proxy Host and Port manually */
	private Composite proxySettingComposite;
	
	/** Label for proxy host */
	private Label hostLabel;
	
	/** Label for proxy port */
	private Label portLabel;
	
	/** Responsible for setting the proxy */
	private ProxySetter proxySetter = ProxySetter.INSTANCE;
	
	/**
	 * The composite holds no-proxy, auto-detect and manual choices and pushes the selected
	 * configuration to ProxySetter. Auto-detection uses url, so it must be set (here or via
	 * setUrl) before auto is selected.
	 */
	public ProxyConfigurationComposite(Composite parent, int style, URL url) {
		super(parent, style);
		this.url = url;
		// The layout is set before the content is created. createContent ends in updateUI, which
		// needs all three radio buttons to exist.
		setLayout();
		createContent(this);
		// Detection results come back through proxyConfigurationChanged, which may be called off
		// the UI thread.
		proxyAutoconfiguration.addProxyConfigurationChangedListener(this);
	}
	
	/**
	 * Sets the current proxy configuration.
	 * Also the UI is updated
	 * 
	 * @param proxyConfiguration configuration
	 */
	public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
		this.proxyConfiguration = proxyConfiguration;
		updateUI();
	}
	
	/**
	 * Clears the text fields 
	 */
	public void clearFields() {
		if (hostText != null && !hostText.isDisposed()) {
			hostText.setText("");
		}
		if (portText != null && !portText.isDisposed()) {
			portText.setText("");
		}
	}
	
	/**
	 * Sets an URL for configuring the Proxy (necessary for auto detection)
	 * @param url url
	 */
	public void setUrl(URL url) {
		this.url = url;
	}

	/**
	 * Sets the layout to the new composite
	 */
	protected void setLayout() {
		LOGGER.finer("Setting the layout");
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 10;
		setLayout(layout);
	}

	/**
	 * Creates the content of the page
	 * 
	 * @param parent parent composite
	 */
	protected void createContent(Composite parent) {
		// Create the radio button options
		createNoProxySection(parent);
		createAutoProxySection(parent);
		createManualProxy(parent);
		
		// Update UI elements
		updateUI();
	}
	
	/**
	 * Creates the No Proxy Section in the proxy composite
	 * 
	 * @param parent
	 *            parent
	 */
	protected void createNoProxySection(Composite parent) {
		LOGGER.finer("Creating No Proxy Section");
		noProxyButton = new Button(parent, SWT.RADIO);
		noProxyButton.setText(Messages.get().LicenseExchangeWizardPage_NoProxy);
		noProxyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (noProxyButton.getSelection()) {
					LOGGER.finer("No proxy selected");
					noProxyConfigurationSelected();
				}
			}
		});
	}
	
	/**
	 * Creates the Auto Proxy Section in the proxy composite
	 * 
	 * @param parent
	 *            parent
	 */
	protected void createAutoProxySection(Composite parent) {
		LOGGER.finer("Creating Auto Proxy Section");
		autoProxyButton = new Button(parent, SWT.RADIO);
		autoProxyButton.setText(Messages.get().LicenseExchangeWizardPage_AutodetectProxy);
		autoProxyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (autoProxyButton.getSelection()) {
					LOGGER.finer("Auto proxy selected");
					autoProxyConfigurationSelected();
				}
			}
		});
	}
	
	/**
	 * Creates the Manual Proxy Section in the proxy composite
	 * 
	 * @param parent
	 *            parent
	 */
	protected void createManualProxy(Composite parent) {
		LOGGER.finer("Creating Manual Proxy Section");
		manualProxyButton = new Button(parent, SWT.RADIO);
		manualProxyButton.setText(Messages.get().LicenseExchangeWizardPage_ManualProxy);
		manualProxyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (manualProxyButton.getSelection()) {
					manualProxyConfigurationSelected();
					LOGGER.finer("Manual proxy selected");
					// Manual settings take effect as soon as the button is chosen. With an empty
					// host or a non-numeric port this passes null, the same as choosing no proxy.
					proxySetter.setProxyConfiguration(getProxyConfiguration());
				}
			}
		});
		
		
		proxySettingComposite = new Composite(parent, SWT.NONE);
		proxySettingComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		proxySettingComposite.setLayout(new GridLayout(4, false));
		// The host and port area stays disabled until the manual option is selected.
		proxySettingComposite.setEnabled(false);
		
		hostLabel = new Label(proxySettingComposite, SWT.NONE);
		hostLabel.setText(Messages.get().LicenseExchangeWizardPage_ProxyHost);
		hostLabel.setEnabled(false);
		hostText = new Text(proxySettingComposite, SWT.BORDER);
		hostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		hostText.setEnabled(false);
		hostText.addFocusListener(new FocusAdapter() {
			
			@Override
			public void focusLost(FocusEvent e) {
				// Edits are applied only when a field loses focus, not on each keystroke.
				ProxySetter.INSTANCE.setProxyConfiguration(getProxyConfiguration());
			}
		});
		
		portLabel = new Label(proxySettingComposite, SWT.NONE);
		portLabel.setText(Messages.get().LicenseExchangeWizardPage_ProxyPort);
		portLabel.setEnabled(false);
		portText = new Text(proxySettingComposite, SWT.BORDER);
		GridData portGridData = new GridData();
		portGridData.widthHint = 50;
		portText.setLayoutData(portGridData);
		portText.setEnabled(false);
		portText.addVerifyListener(new VerifyListener() {
			
			@Override
			public void verifyText(VerifyEvent e) {
				String currentText = ((Text) e.widget).getText();
				// This builds the text as it would be after the edit. For example, typing "8"
				// after "80" gives "808", which is accepted. Pasting "99999" is rejected because
				// it is above 65535, and letters are rejected because parsing fails.
				String port = currentText.substring(0, e.start) + e.text + currentText.substring(e.end);
				try {
					int portNum = Integer.valueOf(port);
					if (portNum < 0 || portNum > 65535) {
						e.doit = false;
					}
				} catch (NumberFormatException e1) {
					// An empty result is allowed so the field can be cleared completely.
					if (!port.equals("")) {
						e.doit = false;
					}
				}
			}
		});
		portText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				ProxySetter.INSTANCE.setProxyConfiguration(getProxyConfiguration());
			}
		});
		
		// Fill the fields
		if (proxyConfiguration != null) {
			manualProxyButton.setSelection(true);
			hostText.setEnabled(true);
			hostText.setText(proxyConfiguration.host);
			portText.setText(String.valueOf(proxyConfiguration.port)); 
			portText.setEnabled(true);
		}
	}
	
	/**
	 * Updates the UI elements according to the {@link ProxyConfiguration} object
	 */
	public void updateUI() {
		// Clear all selections
		noProxyButton.setSelection(false);
		autoProxyButton.setSelection(false);
		manualProxyButton.setSelection(false);
		
		if (proxyConfiguration != null) {
			// Check which one is selected
			
			// Either autoproxy or there is a manual setting
			if ((proxyConfiguration.mode & ProxyMode.AUTO_PROXY) == ProxyMode.AUTO_PROXY) {
				autoProxyButton.setSelection(true);
			} else {
				manualProxyButton.setSelection(true);
				manualProxyConfigurationSelected();
			}
			
			// update the values
			hostText.setText(proxyConfiguration.host);
			portText.setText(String.valueOf(proxyConfiguration.port));
			
		} else {
			// Check for no proxy connection
			noProxyButton.setSelection(true);
			LOGGER.fine("No proxy settings");
		}
	}
	
	/**
	 * Handling for selecting no proxy
	 */
	protected void noProxyConfigurationSelected() {
		proxySetter.setProxyConfiguration(null);
		clearFields();
		setTextFieldsEnabled(false);
	}
	
	/**
	 * Handling for automatic proxy configuration detection
	 */
	protected void autoProxyConfigurationSelected() {
		try {
			// The whole composite stays disabled while detection runs. proxyConfigurationChanged
			// re-enables it when a result arrives.
			setEnabled(false);
			proxyAutoconfiguration.detectProxyAsync(url.toURI(), progressMonitor);
		} catch (URISyntaxException e) {
			LOGGER.log(Level.WARNING, "Exception during auto proxy configuration", e);
			// No detection runs, so no result will re-enable the composite.
			setEnabled(true);
		}
		setTextFieldsEnabled(false);
	}
	
	/**
	 * Handling for using the entered data as proxy settings
	 */
	protected void manualProxyConfigurationSelected() {
		noProxyButton.setSelection(false);
		autoProxyButton.setSelection(false);
		
		proxySettingComposite.setEnabled(manualProxyButton.getSelection());
		setTextFieldsEnabled(true);
	}
	
	/**
	 * Sets Proxy Host and Port Text Fields to given state
	 * @param enabled enabled/disabled
	 */
	private void setTextFieldsEnabled(boolean enabled) {
		hostLabel.setEnabled(enabled);
		hostText.setEnabled(enabled);
		portLabel.setEnabled(enabled);
		portText.setEnabled(enabled);
	}
	
	/**
	 * Host and port follow the enabled state only in manual mode. Re-enabling after auto-detection
	 * leaves them disabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		noProxyButton.setEnabled(enabled);
		autoProxyButton.setEnabled(enabled);
		manualProxyButton.setEnabled(enabled);
		if (manualProxyButton.getSelection()) {
			hostText.setEnabled(enabled);
			portText.setEnabled(enabled);
		}
	}
	
	/**
	 * The detector may call this from its own thread, so widget updates are posted to the UI
	 * thread. Widgets can be disposed before the runnable runs, which is why each one is checked
	 * again.
	 */
	@Override
	public void proxyConfigurationChanged(final ProxyConfiguration proxyConfiguration) {
		if (isDisposed()) {
			return;
		}
		
		// The field is assigned on the caller's thread, before the UI update runs.
		this.proxyConfiguration = proxyConfiguration;
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (proxyConfiguration == null) {
					LOGGER.finer("No proxy configuration found");
					clearFields();
				} else {
					// Update the host and port fields
					if (hostText != null && !hostText.isDisposed()) {
						hostText.setText(proxyConfiguration.host);
					}
					if (portText != null && !portText.isDisposed()) {
						portText.setText(String.valueOf(proxyConfiguration.port));
					}
					if (autoProxyButton != null && !autoProxyButton.isDisposed()) {
						autoProxyButton.setText(Messages.get().LicenseExchangeWizardPage_AutodetectProxy);
						autoProxyButton.getParent().layout();
					}
				}
				
				setEnabled(true);
				// The fields are read back after they are updated, so the detected host and port
				// are what get applied. Nothing is applied if no-proxy is selected.
				ProxySetter.INSTANCE.setProxyConfiguration(getProxyConfiguration());
			}
		});
	}
	
	/**
	 * Returns the currently selected proxy configuration or <code>null</code> if no proxy has been entered
	 * @return proxy configuration
	 */
	public ProxyConfiguration getProxyConfiguration() {
		// Returns null when no-proxy is selected, the buttons are disposed, the host is empty, or
		// the port is not an integer. For example, host "proxy" with an empty port gives null.
		if (noProxyButton == null || noProxyButton.isDisposed() ||
			noProxyButton.getSelection()) {
			return null;
		} else {
			// extract values
			String host = hostText.getText();
			if (host == null || host.isEmpty()) {
				return null;
			}
			try {
				int port = Integer.parseInt(portText.getText());
				// create proxy configuration
				return new ProxyConfiguration(host, port);
				
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
	
	/**
	 * Sets a progress monitor which is called if an operation requires longer
	 * 
	 * @param monitor monitor
	 */
	public void setProgressMonitor(IProgressMonitor monitor) {
		this.progressMonitor = monitor;
	}
	
	/**
	 * Loads the proxy configuration
	 */
	public void loadProxyConfiguration() {
		// The display is taken here on the UI thread, because widget methods cannot be called from
		// the job's thread.
		final Display display = getDisplay();
		// The stored configuration is read in a Job so the UI thread is not blocked.
		Job job = new Job("") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				proxyConfiguration = ProxySetter.INSTANCE.getProxyConfiguration();
				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// done() runs on the job's thread whatever the job's outcome, so the UI update is
				// posted back to the display.
				display.asyncExec(new Runnable() {
					
					@Override
					public void run() {
						if (!isDisposed()) {
							setProxyConfiguration(proxyConfiguration);
						}
					}
				});
			}
		});
		job.schedule();
	}
}
