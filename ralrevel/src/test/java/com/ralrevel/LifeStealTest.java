/*
 * Checks that effect 4 heals the attacker's jrmcBdy by half the damage at amplifier 50, capped at
 * jrmcMaxHp. It also checks how the attacker is found: from the damage source, or from the
 * target's jrmcLastAttacker string when the damage has none.
 */
package com.ralrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.junit.jupiter.api.Test;

class LifeStealTest {

    @Test
    void healsTheAttackerByItsShareOfTheDamageUpToItsMaxBody() throws Exception {
        Game game = new Game("join Pia", "join Rui", "nbt Pia jrmcBdy 10", "nbt Pia jrmcMaxHp 15", "rneffect Pia 4 10 50", "tick 1");
        game.run("hurt Rui 6 Pia");
        assertEquals(13, game.persisted("Pia", "jrmcBdy"));
        // The 9 hit adds 4.5 to 13, but the body stops at its maximum of 15.
        game.run("tick 1", "hurt Rui 9 Pia");
        assertEquals(15, game.persisted("Pia", "jrmcBdy"));
    }

    @Test
    void noHealWithoutTheEffect() throws Exception {
        Game game = new Game("join Sam", "join Teo", "nbt Sam jrmcBdy 10", "tick 1", "hurt Teo 6 Sam");
        assertEquals(10, game.persisted("Sam", "jrmcBdy"));
    }

    @Test
    void findsTheAttackerThroughDbcLastAttackerWhenTheDamageHasNone() throws Exception {
        Game game = new Game("join Uma", "join Vic", "nbt Uma jrmcBdy 10", "rneffect Uma 4 10 50", "tick 1");
        // Written at the top level of Vic's entity data, not inside PlayerPersisted.
        game.data("Vic").func_74778_a("jrmcLastAttacker", "Uma");
        game.run("hurt Vic 6");
        assertEquals(13, game.persisted("Uma", "jrmcBdy"));
    }

    @Test
    void theDbcLastAttackerIsNotTakenForTheWorldsDamageNorForAnotherName() throws Exception {
        Game game = new Game("join Uli", "join Val", "nbt Uli jrmcBdy 10", "rneffect Uli 4 10 50", "tick 1");
        game.data("Val").func_74778_a("jrmcLastAttacker", "Uli");
        // Damage from the world, here fall, does not credit the stored attacker.
        game.run("hurt Val 4 fall");
        assertEquals(10, game.persisted("Uli", "jrmcBdy"));
        // A name that only begins the player's name, Ul for Uli, is no match.
        game.data("Val").func_74778_a("jrmcLastAttacker", "Ul");
        game.run("hurt Val 8");
        assertEquals(10, game.persisted("Uli", "jrmcBdy"));
    }

    /** A mob whose own counters are no damage. */
    static class Golem extends Entity {
        /**
         * An int counter on the target. The heal stays at the 3 that comes from the event's 6, so
         * this value is not read as damage.
         */
        int lastSwingTick = 400;

        Golem() { super(null, UUID.randomUUID()); }
    }

    @Test
    void aTargetsUnrelatedCountersAreNoDamage() throws Exception {
        Game game = new Game("join Ada", "nbt Ada jrmcBdy 10", "rneffect Ada 4 10 50", "tick 1");
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(new Golem(), new DamageSource("player", game.player("Ada")), 6));
        assertEquals(13, game.persisted("Ada", "jrmcBdy"));
    }
}
