package com.quaterio.network.proxy;

public interface ProxyConfigurationChangedListener {

	/**
	 * Called when the proxy configuration has changed.
	 * @param proxyConfiguration The configuration data object.
	 */
	void proxyConfigurationChanged(ProxyConfiguration proxyConfiguration);

	/**
	 * Mutable holder passed to listeners and callers. mode stays 0 until setMode is called, and
	 * the WPAD/PAC path in ProxyManagerImpl never calls it.
	 */
	class ProxyConfiguration {

		public String host;
		public int port;
		public int mode;

		/**
		 * Constructor
		 *
		 * @param host Hostname or IP address
		 * @param port Port number
		 */
		public ProxyConfiguration(String host, int port) {
			this.host = host;
			this.port = port;
		}

		/**
		 * Sets integer mode
		 *
		 * @param mode One of the values defined in {@link ProxyMode}
		 */
		public void setMode(int mode) {
			this.mode = mode;
		}

		@Override
		public String toString() {
			// Only host and port are printed; mode is left out.
			return new StringBuilder("Proxy=").append(host).append(":").append(port).toString();
		}
	}
}
