/*
 * Loads the user-visible texts once and hands them out through one shared instance. get() builds
 * that instance on its first call. The constructor walks every public field by reflection and
 * fills it from the bundle entry of the same name, so each field name must match a key exactly.
 */
package com.quaterio.network.proxy;

import java.lang.reflect.Field;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Texts a user sees, one public field a key, read from the bundle messages.properties beside this
 * class in the default locale.
 */
public class Messages {

	/**
	 * Used only to report a field the constructor could not write.
	 */
	private static final Logger LOGGER = Logger.getLogger(Messages.class.getName());

	private static final String BUNDLE_NAME = "com.quaterio.network.proxy.messages";

	/**
	 * Created lazily by get() and guarded by the class lock of that synchronized method.
	 */
	private static Messages instance;

	// One field a key of the bundle, set by the constructor
	public String AuthenticationDialog_ConnectionError;
	public String AuthenticationDialog_ConnectionError_Title;
	public String AuthenticationDialog_IncorrectLogin;
	public String AuthenticationDialog_IncorrectURL;
	public String AuthenticationDialog_Password;
	public String AuthenticationDialog_Username;
	public String LicenseExchangeWizardPage_AutodetectProxy;
	public String LicenseExchangeWizardPage_ManualProxy;
	public String LicenseExchangeWizardPage_NoProxy;
	public String LicenseExchangeWizardPage_ProxyHost;
	public String LicenseExchangeWizardPage_ProxyPort;
	public String NetworkSettingsDialog_ConnectionFailed;
	public String NetworkSettingsDialog_ConnectionSuccessful;
	public String NetworkSettingsDialog_Help;
	public String NetworkSettingsDialog_Message;
	public String NetworkSettingsDialog_NoLicenseServer;
	public String NetworkSettingsDialog_ShellTitle;
	public String NetworkSettingsDialog_TestButtonTitle;
	public String NetworkSettingsDialog_Title;
	public String NetworkSettings_StoreProxyConfiguration;
	public String ProxyDetector_Start;
	public String ProxyManagerImpl_TestConnectionStart;
	public String ProxyManager_LoadProxyConfiguration;

	/**
	 * Reads every field's text from the bundle.
	 */
	private Messages() {
		// getBundle throws MissingResourceException when the bundle is absent, and getString below
		// throws it for a key that is missing. Neither is caught here, so the exception leaves
		// get() and instance stays null for the next call.
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		// getFields returns only public fields, so LOGGER, BUNDLE_NAME and instance are never
		// looked up as keys.
		for (Field field : Messages.class.getFields()) {
			try {
				field.set(this, bundle.getString(field.getName()));
			} catch (IllegalAccessException e) {
				LOGGER.log(Level.WARNING, "Text not loaded: " + field.getName(), e);
			}
		}
	}

	/**
	 * Get the texts, loaded on the first call.
	 *
	 * @return {@link Messages}
	 */
	public static synchronized Messages get() {
		if (instance == null) {
			instance = new Messages();
		}
		return instance;
	}
}
