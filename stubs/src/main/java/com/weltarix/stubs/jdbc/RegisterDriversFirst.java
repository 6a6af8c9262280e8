package com.weltarix.stubs.jdbc;

import java.sql.DriverManager;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Loads the JDBC drivers listed on the classpath before any test runs, so that StandInDriver (the
 * stubs jar comes first) registers ahead of jt400's and Snowflake's drivers, which the library's
 * Class.forName calls would otherwise register first.
 */
public class RegisterDriversFirst implements LauncherSessionListener {

	@Override
	public void launcherSessionOpened(LauncherSession session) {
		DriverManager.getDrivers();
	}
}
