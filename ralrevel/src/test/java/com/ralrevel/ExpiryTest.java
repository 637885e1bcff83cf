/*
 * Gives one player effects 1 to 4 for one second each and checks that none of them still acts 25
 * ticks later.
 */
package com.ralrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExpiryTest {

    @Test
    void eachTimedEffectEndsAfterItsSeconds() throws Exception {
        Game game = new Game("join Wes", "join Zoe", "nbt Wes jrmcBdy 10", "nbt Wes jrmcEnrgy 500",
                "rneffect Wes 1 1 5", "rneffect Wes 2 1 50", "rneffect Wes 3 1 50", "rneffect Wes 4 1 50");
        String active = game.run("tick 5", "status Wes");
        assertTrue(game.speed("Wes") < 0.1, active);
        assertTrue(active.contains("life_shield"), active);
        // This is well past one second, so speed is back at its 0.1 base and no shield is drawn.
        String ended = game.run("tick 20", "status Wes");
        assertEquals(0.1, game.speed("Wes"), 1e-6);
        assertTrue(ended.contains("hud: nothing drawn"), ended);
        // With drain and steal ended, losing 5 body leaves energy at 500, and hitting Zoe gives
        // Wes no body back.
        game.run("nbt Wes jrmcBdy 5", "hurt Wes 5", "hurt Zoe 6 Wes");
        assertEquals(500, game.persisted("Wes", "jrmcEnrgy"));
        assertEquals(5, game.persisted("Wes", "jrmcBdy"));
    }
}
