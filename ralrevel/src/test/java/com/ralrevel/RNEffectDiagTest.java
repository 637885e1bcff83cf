/*
 * Checks that rneffectdiag reports the body and energy it finds for a player, and checks the
 * aggressive key dump sent to a player's chat. Values are set with nbt into PlayerPersisted or, in
 * one test, nested inside a ForgeData compound.
 */
package com.ralrevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrevel.server.ServerEffectManager;

import net.minecraft.nbt.NBTTagCompound;

import org.junit.jupiter.api.Test;

class RNEffectDiagTest {

    @Test
    void probesReadBodyAndEnergyFromPlayerPersisted() throws Exception {
        Game game = new Game("join Gil", "nbt Gil jrmcBdy 120", "nbt Gil jrmcEnrgy 300");
        String out = game.run("rneffectdiag Gil");
        assertTrue(out.contains("[RalreVel][Diag] body probe -> 120"), out);
        assertTrue(out.contains("[RalreVel][Diag] energy probe -> 300"), out);
        // Run as Gil with no name, the command reads Gil's own values and replies in Gil's chat,
        // which the console prints with a [Gil] prefix.
        String own = game.run("as Gil rneffectdiag");
        assertTrue(own.contains("[Gil] [RalreVel][Diag] body probe -> 120"), own);
    }

    @Test
    void findsPlayerPersistedInsideForgeData() throws Exception {
        Game game = new Game("join Hana");
        NBTTagCompound persisted = new NBTTagCompound();
        persisted.func_74768_a("jrmcBdy", 77);
        NBTTagCompound forgeData = new NBTTagCompound();
        forgeData.func_74782_a("PlayerPersisted", persisted);
        // No jrmcBdy is set anywhere else for Hana, so the 77 can only come from the copy under
        // ForgeData.
        game.data("Hana").func_74782_a("ForgeData", forgeData);
        String out = game.run("rneffectdiag Hana");
        assertTrue(out.contains("body probe -> 77"), out);
    }

    @Test
    void rejectsAMissingOrUnknownPlayer() throws Exception {
        Game game = new Game("join Ivo");
        // From the console, a player name is required.
        assertTrue(game.run("rneffectdiag").contains("Please specify a player when running from console."));
        assertTrue(game.run("rneffectdiag Nobody").contains("[RalreVel][Diag] Player not found: Nobody"));
    }

    @Test
    void aggressiveDumpShowsIntKeysAsInts() throws Exception {
        Game game = new Game("join Jan", "nbt Jan jrmcBdy 120", "nbt Jan jrmcEnrgy 300");
        // Called directly instead of typed, so its chat is read from everything printed so far
        // rather than from what run returns.
        ServerEffectManager.sendAllJinryuuKeysToPlayerAggressive(game.player("Jan"));
        String chat = game.printed();
        assertTrue(chat.contains("[Jan] ") && chat.contains("ENTITY_DATA.PlayerPersisted.jrmcBdy -> int:120"), chat);
        assertTrue(chat.contains("PlayerPersisted.jrmcEnrgy -> int:300"), chat);
        assertTrue(chat.contains("SUSPECT PP KEY -> 'jrmcBdy' -> int:120"), chat);
        assertTrue(chat.contains("=== AGGRESSIVE DUMP END ==="), chat);
        // An int key must not be reported as a compound.
        assertFalse(chat.contains("jrmcBdy -> compound"), chat);
    }
}
