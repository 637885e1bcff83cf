package com.ralrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LifeStealTest {

    @Test
    void healsTheAttackerByItsShareOfTheDamageUpToItsMaxBody() throws Exception {
        Game game = new Game("join Pia", "join Rui", "nbt Pia jrmcBdy 10", "nbt Pia jrmcMaxHp 15", "rneffect Pia 4 10 50", "tick 1");
        game.run("hurt Rui 6 Pia");
        assertEquals(13, game.persisted("Pia", "jrmcBdy"));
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
        game.data("Vic").func_74778_a("jrmcLastAttacker", "Uma");
        game.run("hurt Vic 6");
        assertEquals(13, game.persisted("Uma", "jrmcBdy"));
    }
}
