/* Stand-in for Minecraft 1.7.10's client, not the real game: the local client in the host's process.
   Its tick posts ClientTickEvent; its frame posts RenderTickEvent around the HUD overlay and records the
   camera angles and the quads drawn. */
package net.minecraft.client;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static Minecraft instance;

    /** The local client's player (the first player to join the host). */
    public EntityPlayer field_71439_g;

    private final TextureManager textureManager = new TextureManager();
    private final ScaledResolution resolution = new ScaledResolution(427, 240);

    /** The last frame: camera yaw/pitch while it rendered and after it, and what it drew. */
    public float frameYaw, framePitch, afterFrameYaw, afterFramePitch;
    public final List<String> frameDrawn = new ArrayList<String>();

    public static Minecraft func_71410_x() { return instance; }

    /** Host: a new client for a newly started game. */
    public static Minecraft start() {
        instance = new Minecraft();
        return instance;
    }

    public TextureManager func_110434_K() { return textureManager; }

    public void runTick() {
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    public void runFrame() {
        Tessellator.field_78398_a.drawn.clear();
        FMLCommonHandler.instance().bus().post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        if (field_71439_g != null) {
            frameYaw = field_71439_g.field_70177_z;
            framePitch = field_71439_g.field_70125_A;
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(RenderGameOverlayEvent.ElementType.ALL, resolution));
        }
        FMLCommonHandler.instance().bus().post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
        if (field_71439_g != null) {
            afterFrameYaw = field_71439_g.field_70177_z;
            afterFramePitch = field_71439_g.field_70125_A;
        }
        frameDrawn.clear();
        frameDrawn.addAll(Tessellator.field_78398_a.drawn);
    }
}
