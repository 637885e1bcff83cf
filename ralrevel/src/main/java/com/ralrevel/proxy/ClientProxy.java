/*
 * Adds client-only handlers after the common pre-initialization: render and tick handlers on the
 * FML bus, and a HUD handler built with the running client on the Forge bus.
 */
package com.ralrevel.proxy;

import com.ralrevel.client.ClientRenderHandler;
import com.ralrevel.client.ClientTickHandler;
import com.ralrevel.client.LifeShieldHudHandler;
import com.ralrevel.util.Debug;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;

public class ClientProxy extends CommonProxy {
    @Override
    public void preInit(FMLPreInitializationEvent evt) {
        super.preInit(evt);
        try {
            Debug.info("ClientProxy.preInit registering client event handlers");
            FMLCommonHandler.instance().bus().register(new ClientRenderHandler());
            FMLCommonHandler.instance().bus().register(new ClientTickHandler());

            // register HUD handler on the Forge bus
            try {
                // Wrapped separately so a failure here is logged without undoing the two FML
                // registrations above.
                MinecraftForge.EVENT_BUS.register(new LifeShieldHudHandler(Minecraft.func_71410_x()));
            } catch (Throwable t) {
                Debug.error("Failed to register LifeShieldHudHandler on client", t);
            }
        } catch (Throwable t) {
            // Any failure, including one in super.preInit, is logged instead of propagating out of
            // preInit.
            Debug.error("Exception in ClientProxy.preInit", t);
        }
    }
}
