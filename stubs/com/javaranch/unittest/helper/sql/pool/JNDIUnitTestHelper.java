/*
 * Stand-in for JavaRanch's JNDIUnitTestHelper, which no package registry serves:
 * written for ConnectionManagerTest, with only the members it calls. It binds a
 * DataSource in simple-jndi's in-memory JNDI context, so that a plain
 * new InitialContext() finds it.
 */
package com.javaranch.unittest.helper.sql.pool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.InitialContext;

import org.osjava.datasource.SJDataSource;

public class JNDIUnitTestHelper {

	private static final String PREFIX = "com.javaranch.unittest.helper.sql.pool.";

	private static String jndiName;

	/**
	 * Reads the tab-separated properties file (JNDIName, dbDriver, dbServer, dbLogin,
	 * dbPassword), loads the driver and binds a DataSource for the server's URL under the name.
	 * The DataSource takes its connections from DriverManager, so the URL picks the driver.
	 */
	public static void init(String path) throws Exception {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(path);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		jndiName = properties.getProperty(PREFIX + "JNDIName");
		new InitialContext().rebind(jndiName, new SJDataSource(properties.getProperty(PREFIX + "dbDriver"),
				properties.getProperty(PREFIX + "dbServer"), properties.getProperty(PREFIX + "dbLogin"),
				properties.getProperty(PREFIX + "dbPassword"), new Properties()));
	}

	/**
	 * Unbinds the DataSource that init bound.
	 */
	public static void shutdown() throws Exception {
		new InitialContext().unbind(jndiName);
	}
}
