// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.database;

public class DatabaseMeta {
}
