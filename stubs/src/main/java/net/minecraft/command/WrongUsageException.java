/* Stand-in for Minecraft 1.7.10's WrongUsageException, not the real one. */
package net.minecraft.command;

public class WrongUsageException extends CommandException {
    public WrongUsageException(String message, Object... objects) { super(message, objects); }
}
