/*
 * Serves configuration files from one folder: each method resolves the name against that folder
 * with FilesystemUtils.combineFileNames, then opens, tests or converts the resulting File. Reading
 * is supported; writing is not.
 */
package com.garnolor.core.sql.common;

import com.garnolor.dqc.commons.io.FilesystemUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

public class FileBasedConfigEnvironment implements IConfigEnvironment {
	private File folder;

	public FileBasedConfigEnvironment(File folder) {
		this.folder = folder;
	}

	private File makeFile(String fileName) {
		return FilesystemUtils.combineFileNames(folder, fileName);
	}

	public boolean fileExists(String fileName) {
		return makeFile(fileName).exists();
	}

	@Override
	public InputStream getInputStream(String fileName) throws FileNotFoundException, IOException {
		File file = makeFile(fileName);
		// A missing file makes FileInputStream throw FileNotFoundException; the caller must close
		// the returned stream.
		return new BufferedInputStream(new FileInputStream(file));
	}

	public OutputStream getOutputStream(String fileName) throws FileNotFoundException, IOException {
		throw new IllegalStateException("unsupported operation");
	}

	@Override
	public URL getURL(String fileName) throws FileNotFoundException, RemoteException, MalformedURLException {
		// The URL is built from the path alone, so one is returned even for a file that does not
		// exist.
		return makeFile(fileName).toURL();
	}
}
