/* Stand-in for FML's initialization event (Minecraft 1.7.10 + Forge), not the real one. */
package cpw.mods.fml.common.event;

public class FMLInitializationEvent {}
