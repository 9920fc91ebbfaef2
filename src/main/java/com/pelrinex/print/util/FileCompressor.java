/*
 * GZIP-compresses or decompresses a file into the compress directory from FileUtils, streaming it
 * through a 4096-byte buffer. Both methods give the output the input's base name and extension, so
 * "report.pdf.gz" produces "report.pdf.gz" in that directory, and a later call with the same name
 * overwrites the earlier output. Each method returns the output file once all streams are closed.
 */
package com.pelrinex.print.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FilenameUtils;

import com.pelrinex.print.models.DocumentFile;

public class FileCompressor {

    public static DocumentFile compressFile(DocumentFile inputFile) throws Exception {

        // Output goes to the compress dir under the input's base name and extension
        DocumentFile outputFile = new DocumentFile(FileUtils.getBreezyCompressDir(), FilenameUtils.getBaseName(inputFile.getName())
                + "." + FilenameUtils.getExtension(inputFile.getName()));
        // createNewFile leaves an existing file in place; the FileOutputStream opened below
        // truncates it anyway.
        outputFile.createNewFile();

        int BUFFER_SIZE = 4096;
        // The input stream is opened before the try, so a failure here leaves nothing open, while
        // any later failure still reaches the finally that closes it.
        InputStream inputStream = new FileInputStream(inputFile);
        GZIPOutputStream gzipOutputStream = null;

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            gzipOutputStream = new GZIPOutputStream(fileOutputStream);

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytes_read;
            // read returns -1 at end of input, and only the bytes actually read are written; a
            // 10,000-byte file is copied as 4096, 4096 and 1808.
            while ((bytes_read = inputStream.read(buffer)) != -1)
                gzipOutputStream.write(buffer, 0, bytes_read);

        } finally {
            // Closing the GZIP stream finishes the compressed data and closes the file stream
            // beneath it; skipping it would leave the output incomplete.
            if (gzipOutputStream != null)
                gzipOutputStream.close();
            inputStream.close();
        }

        return outputFile;
    }

    public static File decompressFile(File inputFile) throws Exception {

        DocumentFile outputFile = new DocumentFile(FileUtils.getBreezyCompressDir(), FilenameUtils.getBaseName(inputFile.getName())
                + "." + FilenameUtils.getExtension(inputFile.getName()));
        outputFile.createNewFile();

        FileInputStream fileInputStream = new FileInputStream(inputFile);
        GZIPInputStream gzipInputStream = null;
        FileOutputStream fileOutputStream = null;

        int BUFFER_SIZE = 4096;
        try {
            // The GZIPInputStream constructor reads the header, so input that is not GZIP throws
            // here, after the empty output file has already been created.
            gzipInputStream = new GZIPInputStream(fileInputStream);
            fileOutputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytes_read;
            while ((bytes_read = gzipInputStream.read(buffer)) != -1)
                fileOutputStream.write(buffer, 0, bytes_read);
        } finally {
            // Each stream is closed separately because any of the later ones may never have been
            // built.
            if (gzipInputStream != null)
                gzipInputStream.close();
            fileInputStream.close();
            if (fileOutputStream != null)
                fileOutputStream.close();
        }

        return outputFile;
    }
}
