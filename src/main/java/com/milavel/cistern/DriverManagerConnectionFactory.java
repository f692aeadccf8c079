/*
 * Opens a new JDBC connection through DriverManager on each makeConnection call, using the URL,
 * user and password fixed at construction; no connection is kept or reused.
 */
package com.milavel.cistern;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DriverManagerConnectionFactory implements ConnectionFactory {

	public DriverManagerConnectionFactory(String connectionString, String user, String password) {
		this.connectionString = connectionString;
		this.user = user;
		this.password = password;
	}

	public Connection makeConnection() throws SQLException {
		return DriverManager.getConnection(connectionString, user, password);
	}

	private String connectionString;

	private String user;

	private String password;
}
