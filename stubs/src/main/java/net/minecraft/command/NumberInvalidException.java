/* Stand-in for Minecraft 1.7.10's NumberInvalidException, not the real one. */
package net.minecraft.command;

public class NumberInvalidException extends CommandException {
    public NumberInvalidException(String message, Object... objects) { super(message, objects); }
}
