/*
 * Supplies new JDBC connections through a single factory method.
 */
package com.milavel.cistern;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionFactory {
	public Connection makeConnection () throws SQLException;
}
