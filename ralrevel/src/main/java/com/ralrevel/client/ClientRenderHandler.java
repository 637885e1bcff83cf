package com.ralrevel.client;

import com.ralrevel.effects.RNEffectType;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Iterator;
import java.util.Random;

import net.minecraft.client.Minecraft;

/**
 * EN: Applies temporary screen shake (camera jitter) by modifying player's view angles.
 * PT: Aplica tremor de tela temporário (jitter de câmera) modificando ângulos de visão do jogador.
 */
@SideOnly(Side.CLIENT)
public class ClientRenderHandler {

    /**
     * EN: Minecraft client reference to access player/world.
     * PT: Referência ao cliente Minecraft para acessar player/world.
     */
    private final Minecraft mc = Minecraft.func_71410_x();

    /**
     * EN: Flag indicating whether a shake was applied in START and must be reverted in END.
     * PT: Flag indicando se um shake foi aplicado no START e deve ser revertido no END.
     */
    private boolean applied = false;

    /**
     * EN: Random source for the offsets regenerated each render tick.
     * PT: Fonte aleatória para os offsets regenerados a cada tick de render.
     */
    private final Random rand = new Random();

    /**
     * EN: Last yaw/pitch offsets applied so we can revert them deterministically.
     * PT: Últimos offsets de yaw/pitch aplicados para revertê-los de forma determinística.
     */
    private float lastYawOffset = 0f;
    private float lastPitchOffset = 0f;

    /**
     * EN: RenderTick handler: when a screen shake effect is active we temporarily tweak the player's
     * EN: yaw/pitch on START and restore them on END.
     * PT: Handler de RenderTick: quando um efeito de tremor está ativo, ajustamos temporariamente
     * PT: yaw/pitch do jogador no START e os restauramos no END.
     */
    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent evt) {
        // Both phases do nothing while field_71439_g is null, so no offset is added or subtracted
        // on it.
        if (mc.field_71439_g == null) return;

        if (evt.phase == TickEvent.Phase.START) {
            // EN: Reset last offsets. PT: Reseta últimos offsets.
            lastYawOffset = 0f;
            lastPitchOffset = 0f;
            applied = false;
            // EN: Only apply if SCREEN_SHAKE effect is active. PT: Aplica somente se o efeito SCREEN_SHAKE estiver ativo.
            for (ClientEffectManager.EffectInstance effect : ClientEffectManager.INSTANCE.getActiveEffects()) {
                if (effect.type == RNEffectType.SCREEN_SHAKE) {
                    // EN: Compute shake intensity based on amplifier. PT: Calcula intensidade do shake baseada no amplificador.
                    float intensity = 0.6f * (1.0f + effect.amplifier * 0.6f);
                    // nextFloat() is in [0, 1), so the yaw offset lies in [-intensity, intensity).
                    // With amplifier 0 that is about ±0.6.
                    float yawOffset = (rand.nextFloat() - 0.5f) * 2.0f * intensity;
                    // Pitch uses 0.6 of the yaw range. With amplifier 0 that is about ±0.36.
                    float pitchOffset = (rand.nextFloat() - 0.5f) * 2.0f * intensity * 0.6f; // EN: pitch smaller. PT: pitch menor.
                    // EN: Apply offsets. PT: Aplica offsets.
                    mc.field_71439_g.field_70177_z += yawOffset;
                    mc.field_71439_g.field_70125_A += pitchOffset;
                    // The exact deltas are stored so that END can subtract them rather than
                    // restore saved absolute angles. Any other change made to the angles between
                    // START and END is kept.
                    lastYawOffset = yawOffset;
                    lastPitchOffset = pitchOffset;
                    applied = true;
                    // Only the first SCREEN_SHAKE instance is used, so several active instances
                    // never stack their offsets.
                    break;
                }
            }
        } else if (evt.phase == TickEvent.Phase.END) {
            if (applied) {
                // EN: Restore last known offsets. PT: Restaura últimos offsets conhecidos.
                mc.field_71439_g.field_70177_z -= lastYawOffset;
                mc.field_71439_g.field_70125_A -= lastPitchOffset;
                lastYawOffset = 0f;
                lastPitchOffset = 0f;
                applied = false;
            }
        }
    }
}
