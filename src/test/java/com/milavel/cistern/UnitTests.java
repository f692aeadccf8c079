/*
 * Groups the cistern test classes, and one snowflake test class, into one JUnit 3 suite named
 * "Cistern Tests" that can be run from the command line.
 */
package com.milavel.cistern;

import com.milavel.snowflake.SnowflakeTest;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class UnitTests {

	/**
	 * Runs the suite with the text runner, which prints the results to the console.
	 */
	public static void main (String[] args) {
		TestRunner.run (suite());
	}

	/**
	 * Each class is wrapped in its own TestSuite, which collects its test methods by reflection. A
	 * class added here runs both from main and from any runner that calls suite().
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite( "Cistern Tests" );
		suite.addTest( new TestSuite( ConnectionHolderTest.class ) );
		suite.addTest( new TestSuite( ConnectionManagerTest.class ) );
		suite.addTest( new TestSuite( ConnectionPoolSynchronizationTest.class ) );
		suite.addTest( new TestSuite( ConnectionPoolTest.class ) );
		suite.addTest( new TestSuite( ConnectionPoolWriterTest.class ) );
		suite.addTest( new TestSuite( ConnectionReaperTest.class ) );
		suite.addTest( new TestSuite( RegularExpressionTest.class ) );
		suite.addTest( new TestSuite( SnowflakeTest.class ) );

		return suite;
	}
}
