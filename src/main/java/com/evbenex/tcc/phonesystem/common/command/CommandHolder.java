package com.evbenex.tcc.phonesystem.common.command;

import com.evbenex.tcc.tfcloud.Ccm.Command;

/**
 * A command of the cloud on its way through the policy checks.
 */
public class CommandHolder {

    private final Command command;

    public CommandHolder(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return command;
    }

    @Override
    public String toString() {
        return command.getCommand() + " for user " + command.getUser().getUsername();
    }
}
