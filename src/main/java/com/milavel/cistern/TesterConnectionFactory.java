/*
 * Supplies a ConnectionFactory that returns a new TesterConnection on every makeConnection call.
 */
package com.milavel.cistern;

import java.sql.Connection;
import java.sql.SQLException;

public class TesterConnectionFactory implements ConnectionFactory {
  public Connection makeConnection() throws SQLException {
    return new TesterConnection();
  }
}
