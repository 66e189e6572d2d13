// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core;

/**
 * Outcome of a job run; the stand-in job hands back the instance it was given.
 */
public class Result {
}
