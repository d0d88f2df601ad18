// Stand-in for Mojang's brigadier CommandSyntaxException: a command line that does not parse or a command that fails, with its message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
