package com.ralrevel.proxy;

import com.ralrevel.server.ChakraDrainHandler;
import com.ralrevel.server.LifeShieldHandler;
import com.ralrevel.server.LifeStealHandler;
import com.ralrevel.util.Debug;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.relauncher.Side;

import net.minecraftforge.common.MinecraftForge;

public class CommonProxy {
    public void preInit(FMLPreInitializationEvent evt) {
        // server/common side parts can register server event handlers here if needed
    }

    public void init(FMLInitializationEvent evt) {
        // --- common handlers (ServerTickHandler, LifeStealHandler) ---
        try {
            com.ralrevel.server.LifeStealHandler lifeHandler = new com.ralrevel.server.LifeStealHandler();
            FMLCommonHandler.instance().bus().register(new com.ralrevel.server.ServerTickHandler());
            MinecraftForge.EVENT_BUS.register(lifeHandler);
            FMLCommonHandler.instance().bus().register(lifeHandler);
        } catch (Throwable t) {
            Debug.error("Failed to register ServerTickHandler", t);
        }

        /*
         * Register server-only Forge event handlers when running on the server.
         * We register ChakraDrainHandler (which listens to LivingHurtEvent) and the
         * LifeShieldHandler so those handlers execute on the logical server only.
         */
        try {
            if (FMLCommonHandler.instance().getEffectiveSide() == Side.SERVER) {
                Debug.info("CommonProxy detected server side - registering server event handlers");
                MinecraftForge.EVENT_BUS.register(new ChakraDrainHandler());
                MinecraftForge.EVENT_BUS.register(new LifeShieldHandler());
                MinecraftForge.EVENT_BUS.register(new LifeStealHandler());
            } else {
                // Log a trace so it's easier to spot why handlers aren't registered
                // on a client run.
                Debug.info("CommonProxy init: not server side - skipping server event handlers");
            }
        } catch (Throwable t) {
            Debug.error("Error registering server handlers in CommonProxy.init", t);
        }
    }
}
