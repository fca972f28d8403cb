/*
 * Abstracts where configuration files come from: callers ask by file name for a readable stream or
 * a URL, and implementations decide how names resolve.
 */
package com.garnolor.core.sql.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

public interface IConfigEnvironment {
	public InputStream getInputStream(String fileName)
			throws FileNotFoundException, IOException;

	public URL getURL(String fileName) throws FileNotFoundException,
			RemoteException, MalformedURLException;
}
