/* Stand-in for Minecraft 1.7.10's CommandBase, not the real one. */
package net.minecraft.command;

public abstract class CommandBase {
    /** The command's name. */
    public abstract String func_71517_b();

    /** The command's usage. */
    public abstract String func_71518_a(ICommandSender sender);

    /** Runs the command. */
    public abstract void func_71515_b(ICommandSender sender, String[] args);

    /** The permission level the command needs. */
    public int func_82362_a() { return 4; }
}
