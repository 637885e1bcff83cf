package com.ralrevel.client;

import com.ralrevel.effects.RNEffectType;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * EN: Client-side manager that keeps active visual effects for HUD/render.
 * PT: Gerenciador no cliente que mantém efeitos visuais ativos para HUD/render.
 */
@SideOnly(Side.CLIENT)
public class ClientEffectManager {

    /**
     * EN: Singleton instance.
     * PT: Instância singleton.
     */
    public static final ClientEffectManager INSTANCE = new ClientEffectManager();

    /**
     * EN: Representation of an active visual effect on client; only the remaining ticks change.
     * PT: Representação de um efeito visual ativo no cliente; apenas os ticks restantes mudam.
     */
    public static class EffectInstance {
        public final RNEffectType type;
        public int remainingTicks;
        public final int amplifier;

        public EffectInstance(RNEffectType type, int durationTicks, int amplifier) {
            this.type = type;
            this.remainingTicks = durationTicks;
            this.amplifier = amplifier;
        }
    }

    /**
     * EN: Active effects currently applied on client.
     * PT: Efeitos atualmente ativos no cliente.
     */
    private final List<EffectInstance> active = new ArrayList<EffectInstance>();
    /**
     * EN: Pending effects queued from other threads.
     * PT: Efeitos pendentes enfileirados a partir de outras threads.
     */
    private final Queue<EffectInstance> pending = new LinkedList<EffectInstance>();

    /**
     * EN: Thread-safe enqueue helper.
     * PT: Helper thread-safe de enfileiramento.
     */
    public static void enqueuePending(RNEffectType type, int durationTicks, int amplifier) {
        // Locks on the queue itself. drainPendingToActive takes the same lock, so a producer on
        // another thread never adds while a drain is in progress.
        synchronized (INSTANCE.pending) {
            INSTANCE.pending.add(new EffectInstance(type, durationTicks, amplifier));
        }
    }

    /**
     * EN: Move pending queue items to active list.
     * PT: Move itens da fila pendente para a lista de ativos.
     */
    public void drainPendingToActive() {
        // Only pending is guarded. The active list has no lock of its own, so tick, addEffect,
        // hasEffect and this drain must all run on one thread.
        synchronized (pending) {
            while (!pending.isEmpty()) {
                active.add(pending.poll());
            }
        }
    }

    /**
     * EN: Add an active effect directly.
     * PT: Adiciona um efeito ativo diretamente.
     */
    public void addEffect(RNEffectType type, int durationTicks, int amplifier) {
        active.add(new EffectInstance(type, durationTicks, amplifier));
    }

    /**
     * EN: Getter for the active effects list.
     * PT: Getter para a lista de efeitos ativos.
     */
    public List<EffectInstance> getActiveEffects() { return active; }

    /**
     * EN: Tick active effects durations.
     * PT: Faz tick nas durações dos efeitos ativos.
     */
    public void tick() {
        Iterator<EffectInstance> it = active.iterator();
        while (it.hasNext()) {
            EffectInstance e = it.next();
            // The decrement happens before the check, so an effect added with N ticks is removed
            // on the Nth tick. A duration of 0 or less is removed on the first tick.
            e.remainingTicks--;
            if (e.remainingTicks <= 0) it.remove();
        }
    }

    /**
     * EN: Check if a given effect is currently active.
     * PT: Verifica se um efeito específico está ativo no momento.
     */
    public boolean hasEffect(RNEffectType type) {
        for (EffectInstance e : active) {
            // Compares by reference. Any instance of the type counts, whatever its amplifier or
            // remaining time.
            if (e.type == type) return true;
        }
        return false;
    }
}
