package com.ralrevel.network;

import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

public class NetworkHandler {
    public static SimpleNetworkWrapper INSTANCE;

    public static void register() {
        INSTANCE = NetworkRegistry.INSTANCE.newSimpleChannel("ralrevel");
        int disc = 0;
        INSTANCE.registerMessage(com.ralrevel.network.PacketAddEffect.Handler.class, com.ralrevel.network.PacketAddEffect.class, disc++, Side.CLIENT);
        INSTANCE.registerMessage(com.ralrevel.network.PacketShieldUpdate.Handler.class, com.ralrevel.network.PacketShieldUpdate.class, disc++, Side.CLIENT);
        // notify client when the server wants turbo suppressed for a player
        INSTANCE.registerMessage(com.ralrevel.network.PacketSuppressTurbo.Handler.class, com.ralrevel.network.PacketSuppressTurbo.class, disc++, Side.CLIENT);
    }
}
