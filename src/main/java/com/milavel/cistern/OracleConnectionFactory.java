package com.milavel.cistern;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

public class OracleConnectionFactory implements ConnectionFactory {

	public OracleConnectionFactory(String connectionString, String user, String password) {
		this.connectionString = connectionString;
		this.user = user;
		this.password = password;
	}

	/**
	 * Builds a new data source on every call and returns a new connection that the caller must
	 * close.
	 */
	public Connection makeConnection() throws SQLException {
		Properties properties = new Properties();
		// This driver property reaches the connection only because it is set on the data source
		// before getConnection.
		properties.setProperty("oracle.jdbc.RetainV9LongBindBehavior", "true");
		OracleDataSource ods = new OracleDataSource();
		ods.setURL(connectionString);
		ods.setUser(user);
		ods.setPassword(password);
		ods.setConnectionProperties(properties);
		return ods.getConnection();
	}

	private String connectionString;

	private String user;

	private String password;
}
