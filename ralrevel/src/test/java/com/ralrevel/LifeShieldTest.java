/*
 * Checks that effect 3 absorbs hits and draws a HUD image that changes as the shield wears down.
 * It also checks that a hit too big for the shield gets through and the image is gone.
 */
package com.ralrevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LifeShieldTest {

    @Test
    void absorbsSmallerHitsWholeAndBreaksOnALargerOne() throws Exception {
        Game game = new Game("join Oli", "rneffect Oli 3 10 50");
        String full = game.run("tick 2", "status Oli");
        // 181,88 centres a 64x64 image on the host client's 427x240 screen: (427-64)/2 rounds down
        // to 181, and (240-64)/2 is 88.
        assertTrue(full.contains("hud: ralrevel:textures/gui/life_shield5.png at 181,88 size 64x64"), full);
        String absorbed = game.run("hurt Oli 4", "tick 2", "status Oli");
        assertTrue(absorbed.contains("Oli took 0.0, health 20.0/20.0"), absorbed);
        assertTrue(absorbed.contains("hud: ralrevel:textures/gui/life_shield7.png"), absorbed);
        // The second hit, of 8, gets 2 through, and the shield image is no longer drawn.
        String broken = game.run("hurt Oli 8", "tick 2", "status Oli");
        assertTrue(broken.contains("Oli took 2.0, health 18.0/20.0"), broken);
        assertTrue(broken.contains("hud: nothing drawn"), broken);
    }

    @Test
    void absorbsOnASinglePlayerWorldToo() throws Exception {
        Game game = new Game(true, "join Ola", "rneffect Ola 3 10 50", "tick 1");
        String absorbed = game.run("hurt Ola 4");
        assertTrue(absorbed.contains("Ola took 0.0, health 20.0/20.0"), absorbed);
    }
}
