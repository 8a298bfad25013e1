/*
 * Static helpers that find a directory relative to where this class was loaded from and list the
 * files under it. getJarLocation resolves the code source to a File, and getParentFileLocation
 * takes its parent. findPath searches that directory and its ancestors for a named subdirectory.
 * getFiles walks a path for non-empty regular files. Errors are printed instead of thrown, so
 * callers get an empty list or an unverified path.
 */
package com.evbenex.tcc.tfcloud.ccm.command.services.logs;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWalker {
    private static final Logger logger = LoggerFactory.getLogger(FileWalker.class);

    public static List<File> getFiles(String path) {
        List<File> files = new ArrayList<>();
        // Files.walk includes the start path itself. A path naming a regular file therefore yields
        // just that file, which ZipFileHolder relies on. Try-with-resources closes the directory
        // handles.
        try (Stream<Path> walk = Files.walk(Paths.get(path))) {
            files = walk
                    .filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .filter(FileWalker::hasMinimumSize)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // files is assigned only after collect completes, so an IOException leaves the empty
            // list.
            e.printStackTrace();
        }

        return files;
    }

    private static boolean hasMinimumSize(File f) {
        return f.length() > 0;
    }

    /**
     * Checks directory/name in the start directory first and then moves upward. At depths 0 to 3
     * that makes four directories in all. If none has it, the last path tried is returned even
     * though it does not exist.
     */
    public static String findPath(File file, String directory, int depth) {
        String pathToLogs = file.getPath() + "/" + directory;
        logger.debug(pathToLogs);

        if (Files.exists(Paths.get(pathToLogs))) {
            return pathToLogs;
        } else {
            // Climb up to three parent directories looking for the directory
            if (depth < 3) {
                return findPath(file.getParentFile(), directory, ++depth);
            } else {
                try {
                    throw new NoSuchFileException("Directory not found: " + pathToLogs);
                } catch (NoSuchFileException e) {
                    e.printStackTrace();
                }
            }
        }
        return pathToLogs;
    }

    public static File getParentFileLocation() {
        return getJarLocation().getParentFile();
    }

    /**
     * For a jar this is the jar file itself, and for a classes directory it is that directory.
     * Returns null if the location URL cannot be converted to a URI.
     */
    public static File getJarLocation() {
        File file = null;
        try {
            file = new File(FileWalker.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return file;
    }
}
