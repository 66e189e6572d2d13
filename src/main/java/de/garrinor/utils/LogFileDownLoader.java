/*
 * Packs files into a deflated zip written to a caller-supplied stream. The first overload picks
 * the regular files in one directory whose names end in one of several whitespace-separated
 * extensions. The second overload copies each file into its own entry in fixed-size chunks. Errors
 * during zipping are logged, not rethrown.
 */
package de.garrinor.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileDownLoader {

    /**
     * Size of both the input buffering and each copied chunk.
     */
    final static int BUFFER = 4096;
    final static Logger log = LoggerFactory.getLogger(LogFileDownLoader.class);

    public void ZipLogFiles(OutputStream outStream, String logPath, String extensions) throws IOException {
        File[] logFiles = new File(logPath).listFiles(new LogFileFilter(extensions));
        ZipLogFiles(outStream, logFiles);
    }

    public void ZipLogFiles(OutputStream outStream, File[] logFiles) throws IOException {
        BufferedInputStream origin = null;
        try {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    outStream));
            out.setMethod(ZipEntry.DEFLATED);
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < logFiles.length; i++) {
                log.debug("Adding file: " + logFiles[i]);
                FileInputStream fi = new FileInputStream(logFiles[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                // Entries carry only the file name, without its directory.
                ZipEntry entry = new ZipEntry(logFiles[i].getName());
                out.putNextEntry(entry);
                int count;

                // read returns -1 at end of file; a short last chunk writes only count bytes.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
                fi.close();
            }

            // Closing the zip stream writes the archive's central directory and also closes the
            // caller's stream.
            out.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(origin);
        }
    }

    private class LogFileFilter implements FileFilter {

        String[] extensionList;

        public LogFileFilter(String extensionsAsString) {
            // "log  txt" splits on whitespace runs into "log" and "txt".
            extensionList = extensionsAsString.split("\\s+");
        }

        @Override
        public boolean accept(File file) {
            return file.isFile() && extensionIsInExtensionList(file.getPath());
        }

        private boolean extensionIsInExtensionList(String path) {
            for(String s : extensionList) {
                // The leading dot makes "app.log" match "log" while "catalog" does not.
                if(path.endsWith("." + s)){
                    return true;
                }
            }
            return false;
        }

    }
}
