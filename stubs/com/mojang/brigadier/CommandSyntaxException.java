package com.mojang.brigadier;

/** Stand-in for brigadier's syntax error: an unknown or incomplete command, or an argument refused. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
