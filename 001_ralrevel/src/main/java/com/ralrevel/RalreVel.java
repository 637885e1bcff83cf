package com.ralrevel;

import com.ralrevel.cmd.CommandRNEffect;
import com.ralrevel.network.NetworkHandler;
import com.ralrevel.proxy.CommonProxy;
import com.ralrevel.server.ChakraDrainHandler;
import com.ralrevel.server.LifeShieldHandler;
import com.ralrevel.server.LifeStealHandler;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import net.minecraftforge.common.MinecraftForge;

/**
 * EN: Main mod class for RalreVel. Holds metadata, network init and registrations.
 * PT: Classe principal do mod RalreVel. Contém metadados, inicialização de rede e registros.
 */
@Mod(modid = RalreVel.MOD_ID, name = RalreVel.MOD_NAME, version = RalreVel.VERSION)
public class RalreVel {
    public static final String MOD_ID = "ralrevel";
    public static final String MOD_NAME = "RalreVel";
    public static final String VERSION = "1.0.0";

    @SidedProxy(clientSide = "com.ralrevel.proxy.ClientProxy",
            serverSide = "com.ralrevel.proxy.CommonProxy")
    public static CommonProxy proxy;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent evt) {
        NetworkHandler.register();
        proxy.preInit(evt);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent evt) {
        proxy.init(evt);
        // EN: Register server-side effect handlers. PT: Registra handlers de efeito no lado do servidor.
        MinecraftForge.EVENT_BUS.register(new ChakraDrainHandler());
        MinecraftForge.EVENT_BUS.register(new LifeShieldHandler());
        MinecraftForge.EVENT_BUS.register(new LifeStealHandler());
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        event.registerServerCommand(new CommandRNEffect());
    }
}
