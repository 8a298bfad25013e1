/*
 * Runs ad-hoc debug commands of the form "client::method" against the JTAPI or AXL client and
 * reports the outcome as key/value entries in a DebugResult. executeDebugCommand validates and
 * splits the command, then hands it to parseJTapiMethod or parseAXLMethod. Those pick the
 * operation by method name, ignoring case. Each supported operation uses the first argument and
 * runs through runCommand, which turns a returned string or any thrown exception into a Success or
 * Failed result. Every path sets a "status" entry, and every failure also adds an "error" entry.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;

import java.util.Collection;
import java.util.Optional;

import javax.telephony.Address;
import javax.telephony.Terminal;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoUcmDebugCommandExecutor {
    private static final Logger logger = LoggerFactory.getLogger(CiscoUcmDebugCommandExecutor.class);

    private final AxlClient axlClient;
    private final JtapiClient jtapiClient;

    public CiscoUcmDebugCommandExecutor(AxlClient axlClient, JtapiClient jtapiClient) {
        this.axlClient = axlClient;
        this.jtapiClient = jtapiClient;
    }

    public DebugResult executeDebugCommand(DebugCommand debugCommand) {
        final DebugResult result = new DebugResult();
        final String command =  debugCommand.getCommand();
        if (StringUtils.isEmpty(command)) {
            logger.warn("Failed to execute debug command. Reason: Not found debug command");
            result.addResult("status", "Failed");
            result.addResult("error", "Not found debug command");
            return result;
        }
        // Example: "AXL::runQuery" gives client "AXL" and method "runQuery", and extra segments
        // such as "AXL::runQuery::x" are ignored. "AXL::" splits into a single piece because
        // trailing empty strings are dropped, so it fails this check. "::runQuery" yields an empty
        // client and ends as an unknown client.
        final String[] split = command.split("::");
        if (split.length < 2){
            logger.warn("Failed to execute debug command. Reason: Incorrect command: {}. Command should be in format: client::method", command);
            result.addResult("status", "Failed");
            result.addResult("error", "Wrong command format. Correct format client::method");
            return result;
        }
        String client = split[0];
        String method = split[1];
        // Arguments are passed on without checks; each supported method reads only the first one.
        Collection<String> arguments = debugCommand.getArguments();
        if (client.equalsIgnoreCase("JTAPI")) {
            logger.debug("Detected command for JTapi client");
            return parseJTapiMethod(method, arguments);
        } else if (client.equalsIgnoreCase("AXL")) {
            logger.debug("Detected command for AXL client");
            return parseAXLMethod(method, arguments);
        } else {
            logger.debug("Detected command for Unknown client");
            result.addResult("status", "Failed");
            result.addResult("error", String.format("Unknown client - %s", client));
            return result;
        }
    }

    private DebugResult parseJTapiMethod(String method, Collection<String> args) {
        DebugResult result = new DebugResult();
        // An empty method can reach this point, e.g. "JTAPI::::x", whose second segment is empty.
        if(StringUtils.isEmpty(method)) {
            logger.warn("Failed to execute debug command for JTapi Client. Reason: method is empty - {}", method);
            result.addResult("status", "Failed");
            result.addResult("error", "Method is empty");
            return result;
        }
        if (method.equalsIgnoreCase("getAddress")) {
            // args.iterator().next() runs inside the supplier, so an empty argument list throws
            // NoSuchElementException, which runCommand reports as Failed instead of propagating. A
            // null lookup result is reported as the text "Address is null", or "Terminal is null"
            // below.
            return runCommand(method, () -> Optional.ofNullable(jtapiClient.getAddressByExtension(args.iterator().next())).map(Address::getName).orElse("Address is null"));
        } else if (method.equalsIgnoreCase("getTerminal")) {
            return runCommand(method, () -> Optional.ofNullable(jtapiClient.getTerminal(args.iterator().next())).map(Terminal::getName).orElse("Terminal is null"));
        } else {
            logger.warn("Failed to execute debug command for JTapi Client. Reason: Unknown method - {}", method);
            result.addResult("status", "Failed");
            result.addResult("error", String.format("Unknown method for JTapi client - %s", method));
            return result;
        }
    }

    private DebugResult parseAXLMethod(String method, Collection<String> args) {
        DebugResult result = new DebugResult();
        if(StringUtils.isEmpty(method)) {
            logger.warn("Failed to execute debug command for AXL Client. Reason: method is empty - {}", method);
            result.addResult("status", "Failed");
            result.addResult("error", "Method is empty");
            return result;
        }

        if (method.equalsIgnoreCase("runQuery")) {
            // The query text is the first argument, and the string the client returns becomes the
            // "result" entry.
            return runCommand(method, () -> axlClient.runQuery(args.iterator().next()));
        } else {
            logger.warn("Failed to execute debug command for AXL Client. Reason: Unknown method - {}", method);
            result.addResult("status", "Failed");
            result.addResult("error", String.format("Unknown method for AXL client - %s", method));
            return result;
        }
    }

    /**
     * Catches Exception, not Throwable, so Errors still propagate. On failure the "error" entry
     * holds the exception message, which may be null.
     */
    private DebugResult runCommand(String command, SupplierWithException<String> supplier){
        final DebugResult debugResult = new DebugResult();
        try {
            final String result = supplier.getWithException();
            debugResult.addResult("status", "Success");
            debugResult.addResult("commandMethod", command);
            debugResult.addResult("result", result);
        } catch (Exception e) {
            logger.error("Failed to execute debug command method - {}", command, e);
            debugResult.addResult("status", "Failed");
            debugResult.addResult("commandMethod", command);
            debugResult.addResult("error", e.getMessage());
        }
        return debugResult;
    }

    /**
     * Works like Supplier but may throw checked exceptions, so the client calls in the lambdas
     * above can throw and still be caught by runCommand.
     */
    @FunctionalInterface
    private interface SupplierWithException<T> {
        T getWithException() throws Exception;
    }
}
