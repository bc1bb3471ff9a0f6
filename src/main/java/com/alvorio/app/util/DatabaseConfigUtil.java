/*
 * Command-line entry point that writes ORMLite table configuration to ormlite_config.txt.
 */
package com.alvorio.app.util;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	public static void main(String[] args) throws Exception {
		System.out.println("Creating database infromation about database");
		writeConfigFile("ormlite_config.txt");
	}
}
