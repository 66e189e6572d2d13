/*
 * Compresses cache entries into zlib-format deflate data at the fastest level and restores them,
 * working entirely on in-memory byte arrays; decompressEntry reverses compressEntry.
 */
package de.garrinor.core.exporter.generator.rest.v2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheEntryCompressor {

    private static final Logger log = LoggerFactory.getLogger(CacheEntryCompressor.class);

    public static byte[] compressEntry(byte[] inputData) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater);
        IOUtils.write(inputData, dos);
        dos.flush();
        dos.close();
        // close() does not end a Deflater passed in, so its native memory is released here.
        deflater.end();
        log.debug("Datacompression finished. Uncompressed size was: " + inputData.length + ", size after compression: " + baos.size());
        // The array is taken only after close(), which writes the final deflate block; reading it
        // earlier would yield truncated data.
        return baos.toByteArray();
    }

    public static byte[] decompressEntry(byte[] inputData) throws IOException {
        ByteArrayInputStream compressedData = new ByteArrayInputStream(inputData);
        ByteArrayOutputStream uncompressedDataStream = new ByteArrayOutputStream();
        InflaterInputStream iis = new InflaterInputStream(compressedData);
        // Copies until the inflater reaches the end of the compressed data; corrupt input surfaces
        // as an IOException (ZipException).
        IOUtils.copy(iis, uncompressedDataStream);
        // The stream created its own Inflater, so closing it also releases that inflater's native
        // memory.
        iis.close();
        log.debug("Decompression finished. Size after decompression: " + uncompressedDataStream.size());
        return uncompressedDataStream.toByteArray();
    }
}
