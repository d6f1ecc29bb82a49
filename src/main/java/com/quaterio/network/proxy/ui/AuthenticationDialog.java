package com.quaterio.network.proxy.ui;

import com.quaterio.network.proxy.Messages;
import com.quaterio.network.proxy.ProxyAuthenticationRequiredException;
import com.quaterio.network.proxy.ProxyDetector;
import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.network.proxy.ProxySetter;
import com.quaterio.network.proxy.impl.ProxyDetectorImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog showing in case authentication data (username + password) is required
 * to connect to the proxy
 */
public class AuthenticationDialog extends TitleAreaDialog {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(AuthenticationDialog.class.getName());
	
	/** Text field holding the username */
	private Text usernameText;
	
	/** Text field holding the password */
	private Text passwordText;
	
	/** URL the user wants to access */
	private URL url;
	
	/** Proxy Detector */
	private ProxyDetector proxyDetector = new ProxyDetectorImpl();
	
	/**
	 * Creates a new instance of the authentication dialog
	 * 
	 * @param parentShell parent shell
	 * @param url URL which user wants to access
	 */
	public AuthenticationDialog(Shell parentShell, URL url) {
		// The url is only used for the connection test when OK is pressed.
		super(parentShell);
		LOGGER.fine("Creating a new AuthenticationDialog");
		this.url = url;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#create()
	 */
	@Override
	public void create() {
		// Packing after super.create() sizes the shell to the built contents; getShell() can still
		// be null here, so it is checked first.
		super.create();
		Shell shell = getShell();
		if (shell != null) {
			shell.pack();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.get().AuthenticationDialog_ConnectionError_Title);
		// The error message is set from the start because this dialog opens after a connection
		// attempt has asked for proxy authentication.
		setErrorMessage(Messages.get().AuthenticationDialog_ConnectionError);
		Composite composite = (Composite)super.createDialogArea(parent);
		createDialogContent(composite);
		Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// parent is returned rather than the content composite, so the returned control holds both
		// the content and the separator after it.
		return parent;
	}
	
	/**
	 * Creates the content area of the dialog
	 * 
	 * @param parent parent control
	 * 
	 * @return root control
	 */
	protected Composite createDialogContent(Composite parent) {
		// Create main composite
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(2, false));
		
		// Create UI fields
		/* Username */
		Label usernameLabel = new Label(composite, SWT.NONE);
		usernameLabel.setText(Messages.get().AuthenticationDialog_Username);
		usernameText = new Text(composite, SWT.BORDER);
		usernameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		/* Password */
		Label passwordLabel = new Label(composite, SWT.NONE);
		passwordLabel.setText(Messages.get().AuthenticationDialog_Password);
		passwordText = new Text(composite, SWT.BORDER|SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		return composite;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		LOGGER.fine("OK pressed in AuthenticationDialog. Testing connection.");
		try {
			// The credentials go to ProxySetter before the test so the test connection uses them.
			// They are stored in ProxyManager only after the test succeeds.
			applyAuthenticationData();
			boolean canConnect = ProxyManager.INSTANCE.
				testConnection(url, new NullProgressMonitor());
			LOGGER.fine("URL test for " + url + ": " + canConnect);
			// On failure the dialog stays open with an error message so the user can correct the
			// login; only success closes it.
			if (!canConnect) {
				setErrorMessage(Messages.get().AuthenticationDialog_IncorrectLogin);
			} else {
				ProxyManager.INSTANCE.setUsername(usernameText.getText());
				ProxyManager.INSTANCE.setPassword(passwordText.getText());
				super.okPressed();
			}
		} catch (MalformedURLException e) {
			setErrorMessage(Messages.get().AuthenticationDialog_IncorrectURL);
		} catch (ProxyAuthenticationRequiredException e) {
			setErrorMessage(Messages.get().AuthenticationDialog_IncorrectLogin);
		}
	}
	
	/**
	 * Applies the authentication data which has been entered
	 */
	protected void applyAuthenticationData() {
		String username = getUsername();
		String password = getPassword();
		
		// Both values are null only when the fields were never created or are disposed. Empty
		// strings are still applied.
		if (username == null || password == null) {
			LOGGER.fine("Username of password not defined");
		} else {
			ProxySetter.INSTANCE.setAuthenticationData(username, password.toCharArray());
		}
	}
	
	/**
	 * @return the entered username
	 */
	public String getUsername() {
		// Returns null before createDialogContent has run and after the dialog is closed and its
		// widgets are disposed.
		if (usernameText != null && !usernameText.isDisposed()) {
			return usernameText.getText();
		} else {
			return null;
		}
	}
	
	/**
	 * @return the entered password
	 */
	public String getPassword() {
		if (passwordText != null && !passwordText.isDisposed()) {
			return passwordText.getText();
		} else {
			return null;
		}
	}
	
	
	/**
	 * Opens an {@link AuthenticationDialog}.
	 * 
	 * @param display
	 *            display
	 * @param url
	 *            URL which should be accessed
	 */
	public static void open(final Display display, final URL url) {

		// asyncExec lets this be called from a non-UI thread such as the network test worker. The
		// active shell is read on the UI thread when the runnable runs, and it may be null.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				AuthenticationDialog authenticationDialog = new AuthenticationDialog(display.getActiveShell(), url);
				authenticationDialog.open();
			}
		});
	}

}
