package com.ralrevel.proxy;

import com.ralrevel.server.ChakraDrainHandler;
import com.ralrevel.server.ServerTickHandler;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.relauncher.Side;

import net.minecraftforge.common.MinecraftForge;

public class CommonProxy {
    public void preInit(FMLPreInitializationEvent evt) {}
    public void init(FMLInitializationEvent evt) {
        // register server tick handler (applies pending logic on server)
        FMLCommonHandler.instance().bus().register(new ServerTickHandler());
        // register chakra drain handler when the effective side is the server
        try {
            if (FMLCommonHandler.instance().getEffectiveSide() == Side.SERVER) {
                MinecraftForge.EVENT_BUS.register(new ChakraDrainHandler());
            }
        } catch (Throwable ignored) {}
    }
}
