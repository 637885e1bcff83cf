/*
 * Checks that effect 0 turns the camera during each rendered frame and that the angles are back at
 * 0 after each frame, until the one-second effect runs out.
 */
package com.ralrevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScreenShakeTest {

    @Test
    void shakesTheCameraDuringEachFrameWhileItLasts() throws Exception {
        Game game = new Game("join Jon", "rneffect Jon 0 1 5");
        String shaking = game.run("tick 2", "status Jon");
        assertFalse(shaking.contains("during 0.0/0.0"), shaking);
        assertTrue(shaking.contains("after 0.0/0.0"), shaking);
        // After 22 ticks, past one second, nothing turns the camera.
        String calm = game.run("tick 20", "status Jon");
        assertTrue(calm.contains("during 0.0/0.0, after 0.0/0.0"), calm);
    }
}
