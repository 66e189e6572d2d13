/*
 * Copies an input stream into a file and returns that File. The file's folder and name are
 * templates resolved against the caller's parameter map.
 */
package de.garrinor.xmljobs.flow.action;

import de.garrinor.xmljobs.flow.domain.XmlJobsException;
import de.garrinor.xmljobs.job.utils.SimpleStringTemplate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePushAction {

    private static final Logger log = LoggerFactory.getLogger(FilePushAction.class);

    private String baseFolder;

    private String fileName;

    private static SimpleStringTemplate stringTemplate = new SimpleStringTemplate("${", "}");

    public File execute(InputStream inputStream, Map<String, Object> parameter) {
        // Both templates are resolved on each call, so one configured action can write to a
        // different file per invocation.
        File outputFile = new File(stringTemplate.evaluate(this.baseFolder, parameter), stringTemplate.evaluate(this.fileName, parameter));
        OutputStream out = null;
        try {
            log.info(String.format("Write XML to %s.", outputFile.getAbsolutePath()));
            out = createOutputStream(outputFile);
            IOUtils.copy(inputStream, out);
        } catch (IOException e) {
            // A FileNotFoundException from opening the file is also an IOException, so it is
            // wrapped here as well.
            throw new XmlJobsException(e);
        } finally {
            // Only the output stream is closed; the input stream stays with the caller.
            IOUtils.closeQuietly(out);
        }
        return outputFile;
    }

    /**
     * Overridable so the target stream can be replaced.
     */
    protected OutputStream createOutputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    public void setBaseFolder(String baseFolder) {
        this.baseFolder = baseFolder;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
