/* Stand-in for FML's FMLCommonHandler, not the real one: the FML bus and the side the host is working on. */
package cpw.mods.fml.common;

import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.relauncher.Side;

public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    private EventBus bus = new EventBus();
    private Side side = Side.SERVER;

    public static FMLCommonHandler instance() { return INSTANCE; }

    public EventBus bus() { return bus; }

    public Side getEffectiveSide() { return side; }

    /** Host: the side of the work being done now. */
    public void setEffectiveSide(Side side) { this.side = side; }

    /** Host: a fresh bus for a newly started game. */
    public void resetBus() { bus = new EventBus(); }
}
