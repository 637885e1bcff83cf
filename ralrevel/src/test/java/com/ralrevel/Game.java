package com.ralrevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;

/** A game on the stand-in host with RalreVel loaded as the README's start loads it; lines are typed at its console. */
final class Game {
    private final MinecraftServer server;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    Game(String... lines) throws Exception {
        this(false, lines);
    }

    /** A single-player world: the mod loads on the client's thread. */
    Game(boolean singlePlayer, String... lines) throws Exception {
        // Output goes to an autoflushed stream, so printed() also holds text not returned by any
        // console line, such as chat.
        server = MinecraftServer.start(RalreVel.class.getName(), new PrintStream(console, true), singlePlayer);
        run(lines);
    }

    /** Types the lines and returns what they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        // Each console call returns only the output of its own line.
        for (String line : lines) out.append(server.console(line));
        return out.toString();
    }

    /** All that the console has printed so far. */
    String printed() { return console.toString(); }

    double speed(String player) {
        String status = run("status " + player);
        // The pattern accepts a minus sign and an exponent, e.g. 1.0E-4.
        Matcher m = Pattern.compile("movement speed ([-0-9.E]+)").matcher(status);
        assertTrue(m.find(), status);
        return Double.parseDouble(m.group(1));
    }

    EntityPlayerMP player(String name) { return server.func_71203_ab().func_152612_a(name); }

    NBTTagCompound data(String player) { return player(player).getEntityData(); }

    /**
     * Reads only the top-level PlayerPersisted, not the copy under ForgeData.
     */
    int persisted(String player, String key) { return data(player).func_74775_l("PlayerPersisted").func_74762_e(key); }
}
