// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.trans.step;

public interface StepDataInterface {
}
