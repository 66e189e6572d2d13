/*
 * Contract for importing table packages, either from one named zip file or automatically from a
 * package directory.
 */
package de.garrinor.core.importer;

import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

public interface TableImportService {


  public void importZipFile(String zipFilename) throws ZipException, IOException;

  public boolean autoImportForPackageDir();

}
