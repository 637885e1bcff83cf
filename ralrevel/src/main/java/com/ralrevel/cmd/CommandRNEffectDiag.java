/*
 * Server-side operator command that reports a named player's stored NBT in chat. It lists the keys
 * of the entity data root and of the PlayerPersisted compound, then runs three NbtUtil integer
 * probes (body, energy, last damage), each over its own list of candidate key spellings. Finally
 * it prints six sample keys, reading PlayerPersisted first and the root second. Every step runs
 * inside one try block, so any exception after the lookup ends the report with a single generic
 * message.
 */
package com.ralrevel.cmd;

import com.ralrevel.util.NbtUtil;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

/**
 * /rneffectdiag [player]
 *
 * Aggressive diagnostic command that runs the NbtUtil probes and dumps keys + candidates.
 * Requires permission level 2 (server ops).
 */
public class CommandRNEffectDiag extends CommandBase {

    @Override
    public String func_71517_b() {
        return "rneffectdiag";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/rneffectdiag [player] - dumps NBT / JinRyuu candidates and probes for the player (server-side)";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        String target = null;
        // With no arguments the target is the sender, which must be a player; console senders get
        // a usage error. Only args[0] is used, and any further arguments are ignored.
        if (args.length == 0) {
            if (!(sender instanceof EntityPlayerMP)) throw new WrongUsageException("Please specify a player when running from console.", new Object[0]);
            target = ((EntityPlayerMP) sender).func_70005_c_();
        } else {
            target = args[0];
        }

        MinecraftServer srv = MinecraftServer.func_71276_C();
        if (srv == null) {
            sender.func_145747_a(new ChatComponentText("[RalreVel][Diag] Server instance not available."));
            return;
        }

        // A null result means no online player has that name, and the command stops after telling
        // the sender.
        EntityPlayerMP p = srv.func_71203_ab().func_152612_a(target);
        if (p == null) {
            sender.func_145747_a(new ChatComponentText("[RalreVel][Diag] Player not found: " + target));
            return;
        }

        sender.func_145747_a(new ChatComponentText("[RalreVel][Diag] Running diagnostics for player: " + p.func_70005_c_()));
        try {
            NBTTagCompound root = p.getEntityData();
            // The null check only covers the root; a null PlayerPersisted compound goes straight
            // to keySetPreview.
            String rootKeys = root == null ? "<null>" : NbtUtil.keySetPreview(root);
            sender.func_145747_a(new ChatComponentText("[RalreVel][Diag] root keys: " + rootKeys));

            NBTTagCompound pp = NbtUtil.getPlayerPersisted(p);
            sender.func_145747_a(new ChatComponentText("[RalreVel][Diag] PlayerPersisted keys preview: " + NbtUtil.keySetPreview(pp)));

            // probe body
            String[] bodyKeys = new String[] { "jrmcBdy", "jmcBdy", "jrmcBody", "jrmc_Body", "jmcBody" };
            // The probe signals a miss with Integer.MIN_VALUE, so a key that really stores that
            // value also prints as not found.
            int body = NbtUtil.readIntCandidates(p, bodyKeys);
            sender.func_145747_a(new ChatComponentText("[RalreVel][Diag] body probe -> " + (body == Integer.MIN_VALUE ? "<not found>" : body)));

            String[] energyKeys = new String[] { "jrmcEnrgy", "jmcEngy", "jrmcEnergy", "jmcEnergy", "curEnergy", "curEnrgy" };
            int energy = NbtUtil.readIntCandidates(p, energyKeys);
            sender.func_145747_a(new ChatComponentText("[RalreVel][Diag] energy probe -> " + (energy == Integer.MIN_VALUE ? "<not found>" : energy)));

            String[] lastDKeys = new String[] { "jrmcLastDamageDealt", "jrmcLastDamage", "lastDamageDealt", "lastDamage" };
            int lastd = NbtUtil.readIntCandidates(p, lastDKeys);
            sender.func_145747_a(new ChatComponentText("[RalreVel][Diag] lastDamage probe -> " + (lastd == Integer.MIN_VALUE ? "<not found>" : lastd)));

            // Dump raw values of a few sample keys from pp, falling back to root
            String[] sampleKeys = new String[] { "jrmcBdy", "jmcBdy", "jrmcEnrgy", "jmcEngy", "jrmcLastDamageDealt", "jrmcLastDamage" };
            // If a key exists in both compounds, PlayerPersisted wins. The root is only read when
            // pp is null or lacks the key.
            for (String k : sampleKeys) {
                try {
                    String val = "<absent>";
                    if (pp != null && pp.func_74764_b(k)) {
                        // The integer getter yields 0 for a tag that is not numeric, so a 0 result
                        // is re-read as a string. That way a string tag shows its text instead of
                        // 0. If the int read throws, the string read is tried, and "<non-int>" is
                        // shown only when both fail.
                        try { val = pp.func_74762_e(k) + ""; if ("0".equals(val)) val = pp.func_74779_i(k); } catch (Throwable ex) { try { val = pp.func_74779_i(k) + ""; } catch (Throwable ex2) { val = "<non-int>"; } }
                    } else if (root != null && root.func_74764_b(k)) {
                        try { val = root.func_74762_e(k) + ""; if ("0".equals(val)) val = root.func_74779_i(k); } catch (Throwable ex) { try { val = root.func_74779_i(k) + ""; } catch (Throwable ex2) { val = "<non-int>"; } }
                    }
                    // A line is sent for every sample key, including ones found in neither
                    // compound. The per-key catch means one failing key skips only its own line.
                    sender.func_145747_a(new ChatComponentText("[RalreVel][Diag] key '" + k + "' -> " + val));
                } catch (Throwable ex) {
                    /* ignore */
                }
            }

            sender.func_145747_a(new ChatComponentText("[RalreVel][Diag] Done. Look server logs for more low-level NBT debug."));
        } catch (Throwable t) {
            // Exception details are swallowed, and nothing is reported beyond this fixed message.
            sender.func_145747_a(new ChatComponentText("[RalreVel][Diag] Exception while running diagnostics."));
        }
    }

    @Override
    public int func_82362_a() {
        // CommandBase checks the sender against this level before executing.
        return 2; // ops only
    }
}
