/*
 * On the client, pre-initialization registers a render handler and a tick handler on the FML event
 * bus, and a HUD handler on the Forge event bus.
 */
package com.ralrevel.proxy;

import com.ralrevel.client.ClientRenderHandler;
import com.ralrevel.client.ClientTickHandler;
import com.ralrevel.client.LifeShieldHudHandler;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;

public class ClientProxy extends CommonProxy {
    @Override
    public void preInit(FMLPreInitializationEvent evt) {
        FMLCommonHandler.instance().bus().register(new ClientRenderHandler());
        FMLCommonHandler.instance().bus().register(new ClientTickHandler());

        // register hud handler on client (guarded)
        try {
            // Any throwable from building or registering the HUD handler is swallowed, so startup
            // goes on and the two bus handlers above stay registered.
            MinecraftForge.EVENT_BUS.register(new LifeShieldHudHandler(Minecraft.func_71410_x()));
        } catch (Throwable ignored) {}
    }
}
