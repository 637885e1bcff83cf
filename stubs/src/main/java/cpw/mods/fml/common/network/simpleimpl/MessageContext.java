/* Stand-in for FML's MessageContext, not the real one: the mod's handlers read nothing from it. */
package cpw.mods.fml.common.network.simpleimpl;

public class MessageContext {}
