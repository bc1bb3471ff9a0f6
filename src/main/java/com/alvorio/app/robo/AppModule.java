/*
 * Guice module that declares no bindings: configure is empty.
 */
package com.alvorio.app.robo;

import com.google.inject.AbstractModule;

public class AppModule extends AbstractModule {

	@Override
	protected void configure() {		
	}
	
}
