package com.ralrevel.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

/**
 * EN: Handles client tick events to drain pending client-side effects into active list.
 * PT: Lida com eventos de tick do cliente para drenar efeitos pendentes para a lista ativa.
 */
@SideOnly(Side.CLIENT)
public class ClientTickHandler {

    /**
     * EN: Drain queued client updates and tick active effect timers.
     * PT: Drena atualizações do cliente na fila e faz tick dos temporizadores dos efeitos ativos.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent evt) {
        if (evt.phase == TickEvent.Phase.END) {
            // EN: Drain pending effects into active effects. PT: Drena efeitos pendentes para efeitos ativos.
            ClientEffectManager.INSTANCE.drainPendingToActive();
            // EN: Also drain shield updates. PT: Também drena atualizações de shield.
            ClientShieldManager.INSTANCE.drainPendingToActive();
            // EN: Tick active effects. PT: Faz tick nos efeitos ativos.
            ClientEffectManager.INSTANCE.tick();
        }
    }

}
