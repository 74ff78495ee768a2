package com.talrovik.inviu.ag.service.iiot.cmd;

/**
 * Holds the command finder the host installs (e.g. a {@link CommandTypeFinder} over the
 * commandType table).
 */
public class CommandSupport {

    private static CommandFinder commandFinder;

    public static CommandFinder getCommandFinder() {
        if (commandFinder == null) {
            throw new IllegalStateException("No command finder installed");
        }
        return commandFinder;
    }

    public static void setCommandFinder(CommandFinder finder) {
        commandFinder = finder;
    }
}
