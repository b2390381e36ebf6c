/*
 * Pairs a package-visible namespace field with URL, host and port accessors.
 */
package com.galtaren.spaces;

import java.net.URL;

public class NSLocation { 

	Namespace ns;
	
	public Namespace getNamespace() {
		return ns;
	}
	
	public URL getURL() {
		return null;
	}
	
	public String getHost() {
		return null;
	}
	
	public int getPort() {
		return 0;
	}

}
