/*
 * Checks the rneffect command's four arguments (player or selector, effect id, seconds, amplifier)
 * and its replies. It also checks that a rejected call applies nothing.
 */
package com.ralrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RNEffectCommandTest {

    @Test
    void appliesAnEffectToOnePlayer() throws Exception {
        Game game = new Game("join Ana", "set Ana sprinting true");
        String out = game.run("rneffect Ana 1 2 5");
        // The reply names the effect and its id, the player, the duration in seconds and the
        // amplifier.
        assertTrue(out.contains("[RalreVel] Aplicado efeito SLOW_PROGRESSIVE (id 1) em Ana - duracao: 2s (Amplificador: 5)"), out);
        String status = game.run("tick 7", "status Ana");
        assertTrue(game.speed("Ana") < 0.1, status);
        assertTrue(status.contains("sprinting false"), status);
    }

    @Test
    void selectorAppliesToEveryJoinedPlayer() throws Exception {
        Game game = new Game("join Bia", "join Caio");
        String out = game.run("rneffect @a 1 2 5");
        // @a reaches every joined player, listed by name in join order after their count.
        assertTrue(out.contains("Aplicado efeito SLOW_PROGRESSIVE (id 1) em 2 jogador(es): Bia, Caio - duracao: 2s"), out);
        game.run("tick 7");
        assertTrue(game.speed("Bia") < 0.1);
        assertTrue(game.speed("Caio") < 0.1);
    }

    @Test
    void rejectsBadArguments() throws Exception {
        Game game = new Game();
        // With nobody joined, the selector matches no one.
        assertTrue(game.run("rneffect @a 1 2 5").contains("Nenhum jogador correspondeu ao selector: @a"));
        game.run("join Davi");
        // Three arguments instead of four give the usage.
        assertTrue(game.run("rneffect Davi 1 2").contains("Usage: /rneffect <player|selector>"));
        assertTrue(game.run("rneffect Davi x 2 5").contains("commands.generic.num.invalid [x]"));
        assertTrue(game.run("rneffect Davi 9 2 5").contains("ID de efeito inválido: 9"));
        assertTrue(game.run("rneffect Nobody 1 2 5").contains("Jogador não encontrado: Nobody"));
        game.run("tick 7");
        // None of the rejected calls slowed Davi.
        assertEquals(0.1, game.speed("Davi"), 1e-6);
    }

    @Test
    void normalizesTheAmplifierOfEffectsTwoToFour() throws Exception {
        Game game = new Game("join Eva");
        String shield = game.run("rneffect Eva 3 2 150");
        // For effect 3 an amplifier of 150 is cut to 100 and the reply says so; effect 1 keeps 150
        // with no such note.
        assertTrue(shield.contains("(Amplificador: 100) (normalizado de 150 para 100)"), shield);
        String slow = game.run("rneffect Eva 1 2 150");
        assertTrue(slow.contains("(Amplificador: 150)") && !slow.contains("normalizado"), slow);
    }
}
