package com.ralrevel.proxy;

import com.ralrevel.server.ChakraDrainHandler;
import com.ralrevel.server.LifeShieldHandler;
import com.ralrevel.server.LifeStealHandler;
import com.ralrevel.server.ServerTickHandler;
import com.ralrevel.util.Debug;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import net.minecraftforge.common.MinecraftForge;

public class CommonProxy {
    public void preInit(FMLPreInitializationEvent evt) {
        // server/common side parts can register server event handlers here if needed
    }

    public void init(FMLInitializationEvent evt) {
        // --- common handlers (ServerTickHandler, LifeStealHandler) ---
        try {
            // One LifeStealHandler instance is placed on both buses, so its Forge and FML
            // subscriptions act on the same object.
            LifeStealHandler lifeHandler = new LifeStealHandler();
            // These registrations share one try, so an exception skips the ones after it. The
            // handlers below are in a separate try and still register.
            FMLCommonHandler.instance().bus().register(new ServerTickHandler());
            MinecraftForge.EVENT_BUS.register(lifeHandler);
            FMLCommonHandler.instance().bus().register(lifeHandler);
        } catch (Throwable t) {
            Debug.error("Failed to register ServerTickHandler", t);
        }

        /*
         * Register the server Forge event handlers on every side: a single-player world runs
         * init on the client thread. We register ChakraDrainHandler (which listens to LivingHurtEvent)
         * and the LifeShieldHandler; each handler acts on the logical server only.
         */
        try {
            Debug.info("CommonProxy registering server event handlers");
            // Registered on the Forge bus, which is where LivingHurtEvent is posted.
            MinecraftForge.EVENT_BUS.register(new ChakraDrainHandler());
            MinecraftForge.EVENT_BUS.register(new LifeShieldHandler());
        } catch (Throwable t) {
            Debug.error("Error registering server handlers in CommonProxy.init", t);
        }
    }
}
