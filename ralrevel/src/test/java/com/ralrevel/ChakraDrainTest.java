/*
 * Checks that effect 2 takes energy (jrmcEnrgy in PlayerPersisted) when its player is hurt, on a
 * dedicated and on a single-player host. Each test first sets up through drained, then lowers
 * jrmcBdy or not and hurts the player at the console.
 */
package com.ralrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ChakraDrainTest {

    /**
     * Joins the player with 100 body and the given energy, gives effect 2 for 10 seconds at the
     * amplifier, and runs one tick.
     */
    private static Game drained(String player, int energy, int amplifier) throws Exception {
        return new Game("join " + player, "nbt " + player + " jrmcBdy 100", "nbt " + player + " jrmcEnrgy " + energy,
                "rneffect " + player + " 2 10 " + amplifier, "tick 1");
    }

    @Test
    void drainsEnergyInProportionToTheBodyLost() throws Exception {
        Game game = drained("Leo", 500, 50);
        // Body falls by 20, and at amplifier 50 that costs 10 energy, so 500 becomes 490.
        game.run("nbt Leo jrmcBdy 80", "hurt Leo 5");
        assertEquals(490, game.persisted("Leo", "jrmcEnrgy"));
    }

    @Test
    void drainsOnASinglePlayerWorldToo() throws Exception {
        Game game = new Game(true, "join Lia", "nbt Lia jrmcBdy 100", "nbt Lia jrmcEnrgy 500", "rneffect Lia 2 10 50", "tick 1");
        game.run("nbt Lia jrmcBdy 80", "hurt Lia 5");
        assertEquals(490, game.persisted("Lia", "jrmcEnrgy"));
    }

    @Test
    void withNoBodyChangeDrainsTheEventDamageAfterTheWait() throws Exception {
        Game game = drained("Max", 500, 50);
        // With the body unchanged, the 6 damage at amplifier 50 costs 3 energy. It is not yet
        // taken 10 ticks after the hit, but it is taken within 45.
        game.run("hurt Max 6", "tick 10");
        assertEquals(500, game.persisted("Max", "jrmcEnrgy"));
        game.run("tick 35");
        assertEquals(497, game.persisted("Max", "jrmcEnrgy"));
    }

    @Test
    void energyRunDownSetsReleaseToZero() throws Exception {
        Game game = drained("Nia", 5, 100);
        // Losing 20 body at amplifier 100 asks for more than the 5 energy left, so energy stops at
        // 0 and jrmcRelease is set to 0 too.
        game.run("nbt Nia jrmcRelease 50", "nbt Nia jrmcBdy 80", "hurt Nia 5");
        assertEquals(0, game.persisted("Nia", "jrmcEnrgy"));
        assertEquals(0, game.persisted("Nia", "jrmcRelease"));
    }
}
