/*
 * A Runnable that uploads a zip file with an HTTP PUT to a URL and then deletes the local copy.
 * run finds the file through FileWalker.getFiles on the zip path, which yields it only if it
 * exists and is non-empty. sendFile posts the whole file as the request body, and the file is
 * deleted afterwards whether or not the upload succeeded, because send errors are only logged.
 */
package com.evbenex.tcc.tfcloud.ccm.command.services.logs;

import com.evbenex.tcc.tfcloud.utils.TfHttpClientBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kong.unirest.HttpResponse;
import kong.unirest.UnirestInstance;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipFileHolder implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ZipFileHolder.class);
    private static final int CONNECTION_TIMEOUT = 120_000;
    private static final int SOCKET_TIMEOUT = 120_000;

    private final String signedUrlToBucket;
    private final String pathToZip;
    private final String fileName;

    public ZipFileHolder(String fileName, String pathToZip, String signedUrlToBucket) {
        this.pathToZip = pathToZip;
        this.fileName = fileName;
        this.signedUrlToBucket = signedUrlToBucket;
    }

    @Override
    public void run() {
        // A missing or zero-length zip yields an empty list, so nothing is sent and nothing is
        // deleted.
        FileWalker.getFiles(pathToZip)
                .stream()
                .findAny()
                .ifPresent(this::sendAndThenDelete);
    }

    private void sendAndThenDelete(File file) {
        // sendFile catches every exception, so deleteFile always runs once the send attempt ends.
        sendFile(file);
        deleteFile(file);
    }

    private void sendFile(File file) {
        double megabyte = 1024 * 1024;
        double size = file.length() / megabyte;
        logger.info("Zip file size: {} [Mb]", size);

        // The whole zip is read into memory. A non-2xx status is only logged, not treated as a
        // failure, and asEmpty discards the response body.
        try (UnirestInstance unirest = TfHttpClientBuilder.buildHttpClient(CONNECTION_TIMEOUT, SOCKET_TIMEOUT)) {
            byte[] bytes = FileUtils.readFileToByteArray(file);
            HttpResponse<?> httpResponse = unirest.put(signedUrlToBucket)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .charset(StandardCharsets.UTF_8)
                    .body(bytes)
                    .asEmpty();
            logger.info("Uploading file {} finished. HTTP response code: {}", fileName, httpResponse.getStatus());
        } catch (Exception e) {
            logger.error("Could not send logs to Amazon S3", e);
        }
    }

    private void deleteFile(File file) {
        try {
            // deleteIfExists returns false for an already missing file, and the "deleted" message
            // is logged in that case too.
            Files.deleteIfExists(file.toPath());
            logger.info("Zip file {} deleted", file.getName());
        } catch (IOException e) {
            logger.error("Could not delete Zip file: {}", file.getName());
        }
    }
}
