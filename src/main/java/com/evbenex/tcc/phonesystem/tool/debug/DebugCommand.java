package com.evbenex.tcc.phonesystem.tool.debug;

import java.util.Collection;
import java.util.List;

/**
 * A debug command for the phone system adapter (POST of the REST API): a command name and its arguments.
 */
public class DebugCommand {

    private final String command;
    private final List<String> arguments;

    public DebugCommand(String command, List<String> arguments) {
        this.command = command;
        this.arguments = arguments;
    }

    public String getCommand() {
        return command;
    }

    public Collection<String> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return command + " " + arguments;
    }
}
