// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core;

public interface CheckResultInterface {

	int TYPE_RESULT_OK = 1;
	int TYPE_RESULT_ERROR = 4;
}
