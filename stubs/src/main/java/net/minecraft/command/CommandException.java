/* Stand-in for Minecraft 1.7.10's CommandException, not the real one: a message and its arguments. */
package net.minecraft.command;

public class CommandException extends RuntimeException {
    private final Object[] errorObjects;

    public CommandException(String message, Object... objects) {
        super(message);
        this.errorObjects = objects;
    }

    /** The message's arguments. */
    public Object[] func_74844_a() { return errorObjects; }
}
