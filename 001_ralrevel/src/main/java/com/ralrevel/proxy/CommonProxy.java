package com.ralrevel.proxy;

import com.ralrevel.server.ChakraDrainHandler;
import com.ralrevel.server.ServerTickHandler;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import net.minecraftforge.common.MinecraftForge;

public class CommonProxy {
    public void preInit(FMLPreInitializationEvent evt) {}
    /**
     * Tick events go through the FML bus and living events through MinecraftForge.EVENT_BUS, so
     * the two handlers are registered on different buses.
     */
    public void init(FMLInitializationEvent evt) {
        // register server tick handler (applies pending logic on server)
        FMLCommonHandler.instance().bus().register(new ServerTickHandler());
        // register chakra drain handler on every side (a single-player world runs init on the client thread);
        // the handler acts on the logical server only
        try {
            MinecraftForge.EVENT_BUS.register(new ChakraDrainHandler());
        } catch (Throwable ignored) {}
    }
}
