/*
 * Opens the mod's network channel and registers three message types whose handlers run on the
 * client; INSTANCE stays null until register runs.
 */
package com.ralrevel.network;

import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

public class NetworkHandler {
    public static SimpleNetworkWrapper INSTANCE;

    public static void register() {
        INSTANCE = NetworkRegistry.INSTANCE.newSimpleChannel("ralrevel");
        // Ids follow registration order (effect 0, shield 1, turbo 2), so reordering changes the
        // wire ids.
        int disc = 0;
        INSTANCE.registerMessage(PacketAddEffect.Handler.class, PacketAddEffect.class, disc++, Side.CLIENT);
        INSTANCE.registerMessage(PacketShieldUpdate.Handler.class, PacketShieldUpdate.class, disc++, Side.CLIENT);
        // notify client when the server wants turbo suppressed for a player
        INSTANCE.registerMessage(PacketSuppressTurbo.Handler.class, PacketSuppressTurbo.class, disc++, Side.CLIENT);
    }
}
