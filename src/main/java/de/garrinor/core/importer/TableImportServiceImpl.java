/*
 * Imports table data that comes packed in zip archives into the database behind the injected
 * DataSource. A package holds an import.xml manifest whose child elements name data files and
 * carry Base64 signatures. Every listed file is first checked against the MD5 recovered from its
 * signature, and only when all of them match are the files parsed in turn as import instructions
 * and run through JDBC. If an archive's first entry ends in .zip, the archive is treated as a
 * bundle: each entry is extracted to the temp directory, imported as a package and then deleted.
 */
package de.garrinor.core.importer;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLDocumentException;
import com.mycila.xmltool.XMLTag;

import de.garrinor.core.importer.processor.ImportInstructionXmlParser;
import de.garrinor.core.importer.processor.jdbc.InputBindingPreparedStatementCreatorUniversal;
import de.garrinor.core.importer.processor.jdbc.JdbcImportInstructionProcessor;
import de.garrinor.core.importer.processor.jdbc.TypeConverterStrategyUniversal;
import de.garrinor.utils.JndiUtils;
import de.garrinor.utils.RsaPublicUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jndi.JndiTemplate;
import org.xml.sax.SAXException;

public class TableImportServiceImpl implements TableImportService {

  private static final Logger log = LoggerFactory.getLogger(TableImportServiceImpl.class);

  /**
   * Set from JNDI in the constructor, with false as the default. When it is false, a manifest
   * whose mode is "development" is rejected.
   */
  protected boolean acceptDevelopmentPackage;

  /**
   * Set from JNDI with an empty default. If it is empty or names no existing path,
   * autoImportForPackageDir does nothing and returns false.
   */
  private String packageDir;

  private DataSource datasource;

  public void setDatasource(DataSource datasource) {
    // The argument must not be null, because toString is called on it before the assignment.
    log.info("setting datasource" + datasource.toString());
    this.datasource = datasource;
  }

  /**
   * Both settings are looked up once here, with false and "" as the defaults, and are never read
   * again later.
   */
  public TableImportServiceImpl() {
    JndiTemplate jndi = new JndiTemplate();

    acceptDevelopmentPackage =
        (Boolean) JndiUtils.safeLookup(jndi, "java:comp/env/tableimport/acceptDevelopmentPackage", Boolean.class,
            false);

    packageDir =
        (String) JndiUtils.safeLookup(jndi, "java:comp/env/tableimport/packageDir", String.class, "");
  }

  @Override
  public boolean autoImportForPackageDir() {

    // The directory is listed recursively for files ending in "zip". The first archive that fails
    // stops the loop, and archives imported before it stay imported.
    if (StringUtils.isNotEmpty(packageDir) && new File(packageDir).exists()) {
      log.info("Auto importing tableimport packages from dir: " + packageDir);

      Collection<File> directoryContent =
          FileUtils.listFiles(new File(packageDir), new String[] {"zip"}, true);

      for (File currentFile : directoryContent) {
        try {
          importZipFile(currentFile.getAbsolutePath());
        } catch (Exception e) {
          throw new TableImportServiceException("Error processing tableimport with file: "
              + currentFile.getAbsolutePath(), e);
        }
      }
      log.info("Tableimport finished");
      return true;
    }
    return false;
  }

  /**
   * Computes the MD5 of the whole stream, closes the stream and compares the result byte by byte.
   * A null expected hash never equals the 16-byte digest, so a signature that could not be
   * decrypted yields false.
   */
  private Boolean checkSignature(byte[] hash, InputStream importStream, String filename) throws IOException {
    InputStream inputStream = null;
    byte[] fileHash;
    try {
      inputStream = new BufferedInputStream(importStream);
      fileHash = DigestUtils.md5(inputStream);

      log.debug("hash of file: {} is {}", filename, Hex.encodeHex(fileHash));

    } finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }
    return Arrays.equals(fileHash, hash);
  }

  /**
   * Each call builds its own converter, statement creator and JDBC processor bound to the
   * datasource. The stream is closed afterwards, even when parsing fails.
   */
  private void genericXmlImport(InputStream importStream) throws IOException, ParserConfigurationException, SAXException,
      FileNotFoundException {

    TypeConverterStrategyUniversal typeConverterStrategy = new TypeConverterStrategyUniversal();

    InputBindingPreparedStatementCreatorUniversal inputBindingPreparedStatementCreator =
        new InputBindingPreparedStatementCreatorUniversal();

    JdbcImportInstructionProcessor jdbcImportInstructionProcessor =
        new JdbcImportInstructionProcessor(datasource, typeConverterStrategy,
            inputBindingPreparedStatementCreator);

    ImportInstructionXmlParser importInstructionParser = new ImportInstructionXmlParser(jdbcImportInstructionProcessor);

    BufferedInputStream bInputStream = null;
    try {
      bInputStream = new BufferedInputStream(importStream);
      importInstructionParser.parse(bInputStream);
    } finally {
      if (bInputStream != null) {
        bInputStream.close();
      }
    }

  }

  @Override
  public void importZipFile(String zipFilename) throws ZipException, IOException {

    String tempDir = FileUtils.getTempDirectoryPath();

    ZipFile zipFile = new ZipFile(zipFilename);

    List fileHeaders = zipFile.getFileHeaders();

    // Only the first entry decides the mode. If the first entry is a.zip, every entry, whatever
    // its name, is extracted and opened as a package.
    if (containsZipFile(fileHeaders)) {
      log.info("The archive {} contains multiple packages, importing all packages...", zipFilename);
      for (Object header : fileHeaders) {
        FileHeader fileHeader = (FileHeader) header;
        // FilenameUtils.concat returns null when ".." segments climb above the root, for example
        // "/tmp" with "../../x". The canonical-path check below covers the other cases.
        String tempPackageFileName = FilenameUtils.concat(tempDir, fileHeader.getFileName());
        // an entry whose path leaves the temp directory is refused before anything is extracted
        if (tempPackageFileName == null || !FilenameUtils.directoryContains(new File(tempDir).getCanonicalPath(),
            new File(tempPackageFileName).getCanonicalPath())) {
          throw new TableImportServiceException("Die Datei '" + fileHeader.getFileName()
              + "' liegt außerhalb des temporären Verzeichnisses!", null);
        }
        zipFile.extractFile(fileHeader, tempDir);

        // The nested package is opened from its extracted copy in the temp directory.
        importPackage(new ZipFile(tempPackageFileName), tempPackageFileName);

        // This runs only if importPackage returned normally.
        FileUtils.forceDelete(new File(tempPackageFileName));

      }

    } else {
      importPackage(zipFile, zipFilename);
    }
  }

  private void importPackage(ZipFile zipFile, String zipFilename) throws ZipException {
    log.info("Importing package {}", zipFilename);
    FileHeader importFh = zipFile.getFileHeader("import.xml");
    XMLTag node = XMLDoc.from(zipFile.getInputStream(importFh), true);

    // When the mode attribute is missing, the package is treated as a release package.
    String mode = node.hasAttribute("mode") ? node.getAttribute("mode") : "release";

    boolean isDevelopmentPackage = StringUtils.equalsIgnoreCase("development", mode);

    if (isDevelopmentPackage && !acceptDevelopmentPackage) {
      throw new TableImportServiceException("Es ist nicht erlaubt ein Entwicklungspaket zu importieren. Bitte nur offiziell freigegebene Pakete verwenden!",
          null);
    }
    // The first pass checks every listed file before any data is imported, so a bad hash in the
    // last file stops the whole package. If decryption throws, the error is only logged at debug
    // level and md5 stays null, which makes the check fail.
    node.getChilds().forEach(fileNode -> {
      try {
        String signatureValue = fileNode.getAttribute("signature");
        byte[] signatureData = Base64.decodeBase64(signatureValue);
        byte[] md5 = null;
        try {
          md5 = RsaPublicUtil.decrypt(signatureData, !isDevelopmentPackage);
        } catch (Exception e) {
          log.debug("Error decrypting signature ...", e);
        }

        FileHeader dataFileHeader = zipFile.getFileHeader(fileNode.getAttribute("name"));
        boolean isSignatureCorrect =
            checkSignature(md5, zipFile.getInputStream(dataFileHeader), fileNode.getAttribute("name"));

        if (!isSignatureCorrect) {
          throw new TableImportServiceException("Der Hash der Datei '" + fileNode.getAttribute("name")
              + "' stimmt nicht!", null);
        }
      } catch (XMLDocumentException | IOException | ZipException e) {
        throw new TableImportServiceException(e.getMessage(), e);
      }
    });

    // The second pass imports the files in manifest order, each through genericXmlImport with its
    // own processor chain.
    node.getChilds().forEach(fileNode -> {
      try {
        FileHeader dataFileHeader = zipFile.getFileHeader(fileNode.getAttribute("name"));

        genericXmlImport(zipFile.getInputStream(dataFileHeader));
      } catch (SAXException | ParserConfigurationException | XMLDocumentException | IOException | ZipException e) {
        throw new TableImportServiceException(e.getMessage(), e);
      }
    });

    log.info("Package import {} successful.", zipFilename);
  }

  /**
   * A null or empty entry list counts as no nested zip.
   */
  private boolean containsZipFile(List fileHeaders) {
    return fileHeaders != null
        && fileHeaders.size() > 0
        && StringUtils.endsWithIgnoreCase(((FileHeader) fileHeaders.get(0)).getFileName(),
            ".zip");
  }

}
