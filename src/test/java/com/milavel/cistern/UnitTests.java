package com.milavel.cistern;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class UnitTests {

	public static void main (String[] args) {
		TestRunner.run (suite());
	}

	public static Test suite() {
		TestSuite suite = new TestSuite( "Cistern Tests" );
		suite.addTest( new TestSuite(connectionHolderTestClass == null ?
				(connectionHolderTestClass = loadClass("com.milavel.cistern.ConnectionHolderTest")) : connectionHolderTestClass) );
		suite.addTest( new TestSuite(connectionManagerTestClass == null ?
				(connectionManagerTestClass = loadClass("com.milavel.cistern.ConnectionManagerTest")) : connectionManagerTestClass) );
		suite.addTest( new TestSuite(connectionPoolSynchronizationTestClass == null ?
				(connectionPoolSynchronizationTestClass = loadClass("com.milavel.cistern.ConnectionPoolSynchronizationTest")) : connectionPoolSynchronizationTestClass) );
		suite.addTest( new TestSuite(connectionPoolTestClass == null ?
				(connectionPoolTestClass = loadClass("com.milavel.cistern.ConnectionPoolTest")) : connectionPoolTestClass) );
		suite.addTest( new TestSuite(connectionPoolWriterTestClass == null ?
				(connectionPoolWriterTestClass = loadClass("com.milavel.cistern.ConnectionPoolWriterTest")) : connectionPoolWriterTestClass) );
		suite.addTest( new TestSuite(connectionReaperTestClass == null ?
				(connectionReaperTestClass = loadClass("com.milavel.cistern.ConnectionReaperTest")) : connectionReaperTestClass) );
		suite.addTest( new TestSuite(regularExpressionTestClass == null ?
				(regularExpressionTestClass = loadClass("com.milavel.cistern.RegularExpressionTest")) : regularExpressionTestClass) );
    suite.addTest( new TestSuite(snowflakeTestClass == null ?
				(snowflakeTestClass = loadClass("com.milavel.snowflake.SnowflakeTest")) : snowflakeTestClass) );

		return suite;
	}

	static Class loadClass (String className) {
		try {
			return Class.forName (className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}

  static Class connectionHolderTestClass;
  static Class connectionManagerTestClass;
  static Class connectionPoolSynchronizationTestClass;
  static Class connectionPoolTestClass;
  static Class connectionPoolWriterTestClass;
  static Class connectionReaperTestClass;
  static Class regularExpressionTestClass;
  static Class snowflakeTestClass;
}
