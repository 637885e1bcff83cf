package com.ralrevel.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import org.lwjgl.opengl.GL11;

/**
 * EN: Client HUD renderer for Life Shield icon. Draws a centered icon when shield present.
 * PT: Renderizador HUD do cliente para o icone de Life Shield. Desenha icone centrado quando ha escudo.
 */
public class LifeShieldHudHandler extends Gui {
    private final Minecraft mc;

    /**
     * EN: Constructor receives the client Minecraft instance for texture binding.
     * PT: Construtor recebe a instância Minecraft do cliente para binding de textura.
     */
    public LifeShieldHudHandler(Minecraft mc) {
        this.mc = mc;
    }

    /**
     * EN: Render handler invoked for overlay rendering. We only act on ElementType.ALL and draw the
     * EN: appropriate shield frame texture when the ClientShieldManager reports an active shield.
     * PT: Handler de render invocado para renderizacao de overlays. Atuamos somente em ElementType.ALL e
     * PT: desenhamos o frame de textura do escudo apropriado quando o ClientShieldManager reporta um escudo ativo.
     */
    @SubscribeEvent
    public void onRenderOverlay(RenderGameOverlayEvent.Post event) {
        // The Post event fires once per overlay element. Acting only on ALL draws the icon once
        // per frame.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL) return;
        try {
            if (!ClientShieldManager.INSTANCE.hasShield()) return;

            float pct = ClientShieldManager.INSTANCE.getPercent();
            // EN: Choose frame index based on percentage thresholds. PT: Escolhe indice do frame baseado em limiares percentuais.
            int idx;
            // A higher percentage selects a lower frame number. For example, 0.95 gives frame 1,
            // 0.45 gives frame 6, and anything below 0.1, including negatives, gives frame 10.
            // Values above 1 still give frame 1.
            if (pct >= 0.9f) idx = 1;
            else if (pct >= 0.8f) idx = 2;
            else if (pct >= 0.7f) idx = 3;
            else if (pct >= 0.6f) idx = 4;
            else if (pct >= 0.5f) idx = 5;
            else if (pct >= 0.4f) idx = 6;
            else if (pct >= 0.3f) idx = 7;
            else if (pct >= 0.2f) idx = 8;
            else if (pct >= 0.1f) idx = 9;
            else idx = 10;

            // Requires textures/gui/life_shield1.png through life_shield10.png in the ralrevel
            // assets.
            ResourceLocation icon = new ResourceLocation("ralrevel",
                    "textures/gui/life_shield" + idx + ".png");
            mc.func_110434_K().func_110577_a(icon);

            // EN: Draw centered on screen. PT: Desenha centralizado na tela.
            int sw = event.resolution.func_78326_a();
            int sh = event.resolution.func_78328_b();

            final int iconSize = 64; // EN: 64x64 icon. PT: icone 64x64.
            // Integer halving centers the 64-pixel square on the scaled screen. On a 427x240
            // screen, x = 213 - 32 = 181 and y = 120 - 32 = 88.
            int x = (sw / 2) - (iconSize / 2);
            int y = (sh / 2) - (iconSize / 2);

            GL11.glPushMatrix();
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

            Tessellator tess = Tessellator.field_78398_a;
            tess.func_78382_b();
            // The vertices run bottom-left, bottom-right, top-right, top-left, with UVs from 0 to
            // 1, so the whole texture fills the quad.
            tess.func_78374_a(x, y + iconSize, this.field_73735_i, 0.0, 1.0);
            tess.func_78374_a(x + iconSize, y + iconSize, this.field_73735_i, 1.0, 1.0);
            tess.func_78374_a(x + iconSize, y, this.field_73735_i, 1.0, 0.0);
            tess.func_78374_a(x, y, this.field_73735_i, 0.0, 0.0);
            tess.func_78381_a();

            // Blend is disabled again before the pop, so HUD renderers that run later do not
            // inherit it.
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glPopMatrix();
        } catch (Throwable t) {
            // EN: Swallow client rendering exceptions to avoid disrupting other HUD renderers. PT: Engole excecoes de renderizacao do cliente para nao impactar outros renderizadores do HUD.
        }
    }
}
