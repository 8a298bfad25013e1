/*
 * Collects the non-empty files under a logs directory found near the code's location and zips them
 * into a file inside that directory. The zip is named by the command's fileName argument. It is
 * then handed to a ZipFileHolder on a new thread, which PUTs it to the bucketUrl argument. The
 * chained methods share state through fields and must run in order: prepareParams, findLogs,
 * prepareZipFile, then upload. upload starts the thread only when both arguments were non-empty,
 * logs were found and a zip path was accepted.
 */
package com.evbenex.tcc.tfcloud.ccm.command.services.logs;

import com.evbenex.tcc.tfcloud.Ccm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUploader {
    private static final Logger logger = LoggerFactory.getLogger(FileUploader.class);
    private static final int KILOBYTE = 1024;
    /**
     * 1024 * 1024 is computed as an int, 1048576, and then widened to a double so that later
     * divisions keep fractions.
     */
    private static final double MEGABYTE = KILOBYTE * KILOBYTE;

    private static final String LOGS_DIRECTORY = "logs";
    private Ccm.Command command;
    private List<File> files;
    private String fileName;
    private String bucketUrl;
    private String pathToZip;
    /**
     * This stays false if prepareParams is never called, which makes upload refuse.
     */
    private boolean isValidParameters;

    public FileUploader(Ccm.Command command) {
        this.command = command;
    }

    public FileUploader prepareParams() {
        Map<String, String> commandArgumentMap = command.getCommandArgumentMap();
        bucketUrl = commandArgumentMap.get("bucketUrl");
        fileName = commandArgumentMap.get("fileName");
        // isNotEmpty is false for both null and "", so a missing argument and a blank argument are
        // treated alike.
        isValidParameters = StringUtils.isNotEmpty(bucketUrl) && StringUtils.isNotEmpty(fileName);
        return this;
    }

    public FileUploader findLogs() {
        files = getLogs();
        return this;
    }

    public List<File> getLogs() {
        File parentFileLocation = FileWalker.getParentFileLocation();
        // Depth 0 lets findPath check the start directory and up to three of its ancestors.
        String pathToLogs = FileWalker.findPath(parentFileLocation, LOGS_DIRECTORY, 0);
        logger.info("Path to logs: {}", pathToLogs);

        return FileWalker.getFiles(pathToLogs);
    }

    public FileUploader prepareZipFile() throws IOException {
        // files is null when findLogs was skipped. isNotEmpty treats that the same as an empty
        // list.
        if (CollectionUtils.isNotEmpty(files)) {
            logFiles(files);
            // The result is stored even when it is null, so a rejected name leaves pathToZip empty
            // and upload returns false.
            pathToZip = pathToZip();
            if (pathToZip == null) {
                logger.error("Zip file name does not resolve inside the logs directory: {}", fileName);
                return this;
            }

            FileOutputStream fos = new FileOutputStream(pathToZip);
            ZipOutputStream zipOut = new ZipOutputStream(fos);
            for (File fileToZip : files) {
                FileInputStream fis = new FileInputStream(fileToZip);
                // Entries use only the base file name, so files in different subdirectories lose
                // their folder structure. putNextEntry throws a ZipException for a repeated name.
                ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                zipOut.putNextEntry(zipEntry);

                byte[] bytes = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop. A zero-length read writes
                // nothing.
                while((length = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, length);
                }
                fis.close();
            }
            // Closing the ZipOutputStream writes the zip's central directory. Without it the
            // uploaded file would be incomplete.
            zipOut.close();
            fos.close();
            logger.debug("Zipping {} files  executed successfully", files.size());
        } else {
            logger.error("Log files not found ");
        }
        return this;
    }

    private void logFiles(List<File> files) {
        // Example: three files of 524288 bytes sum to 1572864, which divided by 1048576 gives 1.5
        // MB.
        double sum = files.stream().mapToDouble(File::length).sum();
        double sumInMegaBytes = sum / MEGABYTE;

        logger.debug("Number of files: {} \n", files.size());
        logger.debug("Total size of files: {} [MB]", sumInMegaBytes);
    }

    /**
     * Example with logs at /app/logs: "logs.zip" gives /app/logs/logs.zip and is kept. "../x.zip"
     * normalizes to /app/x.zip, outside the base, and gives null. "." normalizes to the base
     * itself and also gives null.
     */
    private String pathToZip() {
        File parentFileLocation = FileWalker.getParentFileLocation();
        String pathToZips = FileWalker.findPath(parentFileLocation, LOGS_DIRECTORY, 0);
        String zipPath = pathToZips + "/" + fileName;
        Path base = Paths.get(pathToZips).toAbsolutePath().normalize();
        Path target = Paths.get(zipPath).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            return null;
        }
        return zipPath;
    }

    /**
     * Returns as soon as the thread is started, so true means the upload began, not that it
     * finished or succeeded.
     */
    public boolean upload() throws IOException {
        boolean isListWithFilesNotEmpty = CollectionUtils.isNotEmpty(files);
        boolean isPathToZipNotEmpty = StringUtils.isNotEmpty(pathToZip);
        boolean preconditions = isValidParameters && isListWithFilesNotEmpty && isPathToZipNotEmpty;

        if (preconditions) {
            // bucketUrl is passed as the signed URL that ZipFileHolder PUTs the zip to.
            Runnable runnable = new ZipFileHolder(fileName, pathToZip, bucketUrl);
            Thread sendingZipToAWS = new Thread(runnable, "Sending zip to AWS");
            sendingZipToAWS.start();
        } else {
            logger.debug("Filtering files failed by command: {}. Condition failed: Valid parameters: {}, Collection with logs is not empty: {}, Path to zip is not empty {}", command.getCommand(), isValidParameters, isListWithFilesNotEmpty, isPathToZipNotEmpty);
        }
        return preconditions;
    }
}
