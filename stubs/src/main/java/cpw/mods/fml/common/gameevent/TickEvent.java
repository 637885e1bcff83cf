/* Stand-in for FML's tick events (Minecraft 1.7.10 + Forge), not the real ones: the host posts them each tick. */
package cpw.mods.fml.common.gameevent;

import cpw.mods.fml.relauncher.Side;

import net.minecraft.entity.player.EntityPlayer;

public class TickEvent {
    public enum Phase { START, END }

    public final Side side;
    public final Phase phase;

    public TickEvent(Side side, Phase phase) {
        this.side = side;
        this.phase = phase;
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) { super(Side.CLIENT, phase); }
    }

    public static class RenderTickEvent extends TickEvent {
        public RenderTickEvent(Phase phase) { super(Side.CLIENT, phase); }
    }

    public static class PlayerTickEvent extends TickEvent {
        public final EntityPlayer player;

        public PlayerTickEvent(Phase phase, EntityPlayer player) {
            // Side is always SERVER here; FML gives CLIENT for a player that is not an
            // EntityPlayerMP.
            super(Side.SERVER, phase);
            this.player = player;
        }
    }
}
