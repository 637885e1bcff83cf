package com.ralrevel.client;

import java.util.LinkedList;
import java.util.Queue;

/**
 * EN: Holds client-side shield score values for HUD rendering.
 * PT: Mantém valores de pontuação do escudo no cliente para renderização HUD.
 */
public class ClientShieldManager {
    /**
     * enqueuePending locks INSTANCE.pending, so updates go to this single instance only.
     */
    public static final ClientShieldManager INSTANCE = new ClientShieldManager();

    /**
     * EN: Current and maximum shield units known by the client.
     * PT: Unidades atuais e máximas conhecidas do escudo pelo cliente.
     */
    private int currentUnits = 0;
    private int maxUnits = 0;

    /**
     * EN: Pending shield values (thread-safe queue) received from other threads.
     * PT: Fila pendente de valores do escudo (thread-safe) recebida de outras threads.
     */
    private final Queue<int[]> pending = new LinkedList<int[]>();

    /**
     * EN: Thread-safe helper to enqueue a pending shield update.
     * PT: Helper thread-safe para enfileirar atualização pendente de shield.
     */
    public static void enqueuePending(int currentUnits, int maxUnits) {
        // LinkedList has no locking of its own. Every access to pending must sit inside a
        // synchronized block on the same object, as here and in drainPendingToActive.
        synchronized (INSTANCE.pending) {
            INSTANCE.pending.add(new int[]{currentUnits, maxUnits});
        }
    }

    /**
     * EN: On client tick we dequeue all pending updates and apply them to the active fields.
     * PT: No tick do cliente retiramos todas as atualizações pendentes e as aplicamos aos campos ativos.
     */
    public void drainPendingToActive() {
        synchronized (pending) {
            // Each pair overwrites the previous one in FIFO order, so only the last queued pair
            // ends up active.
            while (!pending.isEmpty()) {
                int[] v = pending.poll();
                if (v != null) {
                    this.currentUnits = v[0];
                    this.maxUnits = v[1];
                }
            }
        }
    }

    /**
     * EN: Getter for current shield units.
     * PT: Getter para unidades atuais do escudo.
     */
    public int getCurrentUnits() { return currentUnits; }

    /**
     * EN: Getter for max shield units.
     * PT: Getter para unidades máximas do escudo.
     */
    public int getMaxUnits() { return maxUnits; }

    /**
     * EN: Calculate shield percentage (0..1). Guards against divide-by-zero.
     * PT: Calcula percentual do escudo (0..1). Protege contra divisão por zero.
     */
    public float getPercent() {
        // A max of 0 or less returns 0. For example, 30/40 gives 0.75, while 50/40 is clamped to 1
        // and a negative current is clamped to 0.
        if (maxUnits <= 0) return 0.0f;
        return Math.max(0.0f, Math.min(1.0f, (float) currentUnits / (float) maxUnits));
    }

    /**
     * EN: Return true when there is an active shield value to render.
     * PT: Retorna true quando há um valor de shield ativo para renderizar.
     */
    public boolean hasShield() {
        // Both values must be positive. A max of 0 or less hides the shield even when current is
        // positive.
        return currentUnits > 0 && maxUnits > 0;
    }
}
