/*
 * Forge mod entry class that wires the mod into the FML lifecycle: pre-initialization sets the
 * debug switch, registers networking and then hands off to the sided proxy; initialization only
 * delegates to the proxy; server start registers the two server commands. Networking is registered
 * before the proxy's own preInit runs.
 */
package com.ralrevel;

import com.ralrevel.cmd.CommandRNEffect;
import com.ralrevel.cmd.CommandRNEffectDiag;
import com.ralrevel.network.NetworkHandler;
import com.ralrevel.proxy.CommonProxy;
import com.ralrevel.util.Debug;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

@Mod(modid = RalreVel.MOD_ID, name = RalreVel.MOD_NAME, version = RalreVel.VERSION)
public class RalreVel {
    public static final String MOD_ID = "ralrevel";
    public static final String MOD_NAME = "RalreVel";
    public static final String VERSION = "1.0.0";

    /**
     * Read only once, in preInit, so changing it later does not update Debug.ENABLED.
     */
    public static boolean GLOBAL_DEBUG = false;

    /**
     * FML injects ClientProxy on the client and CommonProxy on a dedicated server; the field type
     * means ClientProxy must be a CommonProxy.
     */
    @SidedProxy(clientSide = "com.ralrevel.proxy.ClientProxy", serverSide = "com.ralrevel.proxy.CommonProxy")
    public static CommonProxy proxy;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent evt) {
        Debug.ENABLED = GLOBAL_DEBUG;
        NetworkHandler.register();
        proxy.preInit(evt);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent evt) {
        proxy.init(evt);
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        event.registerServerCommand(new CommandRNEffect());
        event.registerServerCommand(new CommandRNEffectDiag());
    }
}
