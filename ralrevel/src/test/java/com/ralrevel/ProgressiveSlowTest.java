/*
 * Checks that effect 1 lowers speed in steps and turns off flight, sprint and DBC's turbo and dash
 * while it lasts. When it ends, speed returns to its base and flight and sprint come back.
 */
package com.ralrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JinRyuu.DragonBC.common.DBCClient;

import org.junit.jupiter.api.Test;

class ProgressiveSlowTest {

    @Test
    void slowsInStepsAndGivesBackFlightAndSprint() throws Exception {
        Game game = new Game("join Kim", "set Kim allowFlying true", "set Kim isFlying true", "set Kim sprinting true",
                "dbc turbo true", "dbc dash true", "rneffect Kim 1 2 4");
        String slowed = game.run("tick 7", "status Kim");
        // From the 0.1 base, speed reads 0.09 after 7 ticks, 0.08 after 13 and 0.07 after 19.
        assertEquals(0.09, game.speed("Kim"), 1e-6);
        assertTrue(slowed.contains("allowFlying false, isFlying false, sprinting false"), slowed);
        assertTrue(slowed.contains("dbc: turbo false, dash false"), slowed);
        game.run("tick 6");
        assertEquals(0.08, game.speed("Kim"), 1e-6);
        game.run("tick 6");
        assertEquals(0.07, game.speed("Kim"), 1e-6);
        // That makes 44 ticks in all, past the 2-second effect, so speed and the three movement
        // flags are back.
        String after = game.run("tick 25", "status Kim");
        assertEquals(0.1, game.speed("Kim"), 1e-6);
        assertTrue(after.contains("allowFlying true, isFlying true, sprinting true"), after);
    }

    @Test
    void clearsOnlyTheDbcTimersItNames() throws Exception {
        // Reads the test's own DBCClient, whose two timers both start at 30.
        new Game("join Kai", "rneffect Kai 1 2 4", "tick 2");
        assertEquals(0, DBCClient.floattime);
        assertEquals(30, DBCClient.chargeTime);
    }
}
