package com.evbenex.tcc.phonesystem.ipcbluewave.line;

import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Which line appearances of each Bluewave extension (resource AOR) are taken by a call. An extension has the line
 * appearances 1..n, n from its "lineAppearances" detail; the CTI monitor events mark them busy and free again.
 */
public enum LineStatusHolder {
    INSTANCE;

    public static final String LINE_APPEARANCES_KEY = "lineAppearances";
    private static final Logger logger = LoggerFactory.getLogger(LineStatusHolder.class);

    private final Map<String, Integer> lineCounts = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> busyLines = new ConcurrentHashMap<>();

    public void init(Collection<Ccm.Extension> extensions) {
        lineCounts.clear();
        busyLines.clear();
        for (Ccm.Extension extension : extensions) {
            if (extension == null) {
                continue;
            }
            int lines = NumberUtils.toInt(extension.getExtensionDetailMapOrDefault(LINE_APPEARANCES_KEY, "1"), 1);
            lineCounts.put(extension.getNumber(), lines);
            busyLines.put(extension.getNumber(), ConcurrentHashMap.newKeySet());
        }
        logger.info("Line status holder initialized with {} extensions", lineCounts.size());
    }

    /**
     * @return the lowest free line appearance of the extension, or null if the extension is unknown or all its
     * line appearances are busy
     */
    public Integer findFreeLine(String extension) {
        Integer lines = lineCounts.get(extension);
        if (lines == null) {
            logger.warn("Unknown extension {}: no line appearances", extension);
            return null;
        }
        Set<Integer> busy = busyLines.get(extension);
        for (int line = 1; line <= lines; line++) {
            if (!busy.contains(line)) {
                return line;
            }
        }
        return null;
    }

    public void setLineBusy(String extension, int lineAppearance, boolean busy) {
        Set<Integer> lines = busyLines.computeIfAbsent(extension, key -> ConcurrentHashMap.newKeySet());
        if (busy) {
            lines.add(lineAppearance);
        } else {
            lines.remove(lineAppearance);
        }
        logger.debug("Extension {} line appearance {} is {}", extension, lineAppearance, busy ? "busy" : "free");
    }
}
