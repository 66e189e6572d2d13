// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core;

import org.pentaho.di.core.exception.KettleException;

/**
 * Start and end of the engine; the stand-in has nothing to set up or release.
 */
public class KettleEnvironment {

	public static void init(boolean simpleJndi) throws KettleException {
	}

	public static void shutdown() {
	}
}
