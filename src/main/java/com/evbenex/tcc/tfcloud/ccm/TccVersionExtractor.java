/*
 * Reads build metadata from the manifest files on the class path and keeps it in static fields.
 * getTccTag and getTccCommitHash each look up their attribute once through getAttribute.
 * getAttribute lazily streams the META-INF/MANIFEST.MF URLs that the class loader from
 * PropertiesLoader reports and parses each one into a Manifest. It returns the named main
 * attribute from a manifest that has it, or an empty string when none has it. handleException
 * turns checked lookup and parsing failures into logged unchecked exceptions, and
 * EnumerationSpliterator adapts the URL enumeration to a sequential stream.
 */
package com.evbenex.tcc.tfcloud.ccm;

import com.evbenex.tcc.config.PropertiesLoader;

import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.net.URL;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class TccVersionExtractor {
    private static final Logger logger = LoggerFactory.getLogger(TccVersionExtractor.class);

    /**
     * A null value means the attribute has not been looked up yet. getAttribute returns "" rather
     * than null when the attribute is missing, so a missing attribute is also cached and never
     * looked up again.
     */
    private static String tag;
    private static String commitHash;

    public final static String PATH_TO_MANIFEST_MF = "META-INF/MANIFEST.MF";
    public final static String TAG_ATTRIBUTE = "Implementation-Build-Number";
    public final static String COMMIT_HASH_ATTRIBUTE = "Implementation-GIT-Hash";

    public static String getTccTag() {
        if (Objects.isNull(tag)) {
            tag = getAttribute(TAG_ATTRIBUTE);
        }

        return tag;
    }

    public static String getTccCommitHash() {
        if (Objects.isNull(commitHash)) {
            commitHash = getAttribute(COMMIT_HASH_ATTRIBUTE);
        }

        return commitHash;
    }

    private static String getAttribute(String attribute) {
        // Because the stream is lazy, manifests after the one that holds the value are not opened.
        // A failure opening or parsing any manifest that is reached aborts the whole lookup with a
        // RuntimeException instead of yielding "".
        return getManifestUrls()
                .filter(Objects::nonNull)
                .map(handleException(r -> new Manifest(r.openStream())))
                .filter(Objects::nonNull)
                .map(Manifest::getMainAttributes)
                .filter(Objects::nonNull)
                .map(ma -> ma.getValue(attribute))
                .filter(Objects::nonNull)
                .findAny()
                .orElse("");
    }

    private static Stream<URL> getManifestUrls() {
        var classLoader = PropertiesLoader.getClassLoader();
        // classLoaderFunction is declared further down, but as a static field it is initialized
        // when the class loads, before this method can be called.
        return convert(classLoaderFunction.apply(classLoader));
    }

    private static <T> Stream<T> convert(Enumeration<T> enumeration) {
        // Long.MAX_VALUE is the estimated size and tells the stream the size is unknown. ORDERED
        // keeps the class loader's URL order, and false makes the stream sequential.
        EnumerationSpliterator<T> spliterator = new EnumerationSpliterator<>(Long.MAX_VALUE, Spliterator.ORDERED, enumeration);
        return StreamSupport.stream(spliterator, false);
    }


    /**
     * getResources returns one URL for each class path entry that contains a manifest. An
     * IOException from it is rethrown unchecked.
     */
    private static final Function<ClassLoader, Enumeration<URL>> classLoaderFunction =
            handleException(c -> c.getResources(PATH_TO_MANIFEST_MF));

    @FunctionalInterface
    public interface FunctionThatThrowsException<T, R> {
        R accept(T t) throws Exception;
    }

    /**
     * The wrapped function logs a warning and rethrows any exception as a RuntimeException.
     * Callers of getTccTag and getTccCommitHash therefore get an unchecked failure rather than an
     * empty value.
     */
    private static <T, R> Function<T, R> handleException(FunctionThatThrowsException<T, R> f) {
        return t -> {
            try {
                return f.accept(t);
            } catch (Exception e) {
                logger.warn("Failed to find TCC Tag or commit.", e);
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * tryAdvance hands over one element per call. forEachRemaining drains the enumeration in a
     * single loop.
     */
    static class EnumerationSpliterator<T> extends Spliterators.AbstractSpliterator<T> {
        private final Enumeration<T> enumeration;

        public EnumerationSpliterator(long est, int additionalCharacteristics, Enumeration<T> enumeration) {
            super(est, additionalCharacteristics);
            this.enumeration = enumeration;
        }

        @Override
        public boolean tryAdvance(Consumer<? super T> action) {
            if (enumeration.hasMoreElements()) {
                action.accept(enumeration.nextElement());
                return true;
            }

            return false;
        }

        @Override
        public void forEachRemaining(Consumer<? super T> action) {
            while (enumeration.hasMoreElements())
                action.accept(enumeration.nextElement());
        }
    }


}
