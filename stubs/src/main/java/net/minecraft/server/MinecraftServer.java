/* Stand-in for Minecraft 1.7.10's server, not the real game: a small host that loads a @Mod class and plays
   the game's part, with the local player's client in the same process so both halves of the mod run.
   Run it with the mod's class name; it reads console lines from stdin until end of input:
     join NAME | tick N | hurt TARGET AMOUNT [ATTACKER|TYPE] | nbt NAME KEY INT
     set NAME allowFlying|isFlying|sprinting true|false | dbc turbo|dash true|false
     as NAME COMMAND... | status NAME | any other line: a server command from the console */
package net.minecraft.server;

import JinRyuu.DragonBC.common.DBCKiTech;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class MinecraftServer implements ICommandSender {
    private static final long TICK_NANOS = 50_000_000L;
    private static MinecraftServer running;

    private final ServerConfigurationManager configurationManager = new ServerConfigurationManager();
    private final World world = new World();
    private final Map<String, CommandBase> commands = new LinkedHashMap<String, CommandBase>();
    private final Minecraft client;
    private final PrintStream out;
    private final StringBuilder transcript = new StringBuilder();

    private MinecraftServer(Minecraft client, PrintStream out) {
        this.client = client;
        this.out = out;
    }

    /** The running server. */
    public static MinecraftServer func_71276_C() { return running; }

    /** The online players. */
    public ServerConfigurationManager func_71203_ab() { return configurationManager; }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: MinecraftServer <@Mod class>");
            System.exit(2);
        }
        MinecraftServer server = start(args[0], System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) server.console(line);
    }

    /** Starts a new game: fresh buses, client and server, then loads the mod as FML does on a server. */
    public static MinecraftServer start(String modClassName, PrintStream out) throws Exception {
        return start(modClassName, out, false);
    }

    /** The same; a single-player world loads the mod on the client's thread (side CLIENT) up to server start. */
    public static MinecraftServer start(String modClassName, PrintStream out, boolean singlePlayer) throws Exception {
        MinecraftForge.EVENT_BUS = new EventBus();
        FMLCommonHandler.instance().resetBus();
        FMLCommonHandler.instance().setEffectiveSide(Side.SERVER);
        DBCKiTech.TurboMode(false);
        DBCKiTech.DashKi(false);
        MinecraftServer server = new MinecraftServer(Minecraft.start(), out);
        running = server;

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> modClass = Class.forName(modClassName, true, loader);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClassName + " has no @Mod");
        for (Field f : modClass.getDeclaredFields()) {
            SidedProxy proxy = f.getAnnotation(SidedProxy.class);
            // Every @SidedProxy field gets its clientSide class, whichever side is set, whereas
            // FML on a dedicated server would load the serverSide class.
            if (proxy != null) f.set(null, Class.forName(proxy.clientSide(), true, loader).newInstance());
        }
        Object instance = modClass.newInstance();
        for (Object event : new Object[] { new FMLPreInitializationEvent(), new FMLInitializationEvent(), new FMLServerStartingEvent(server) }) {
            boolean clientThread = singlePlayer && !(event instanceof FMLServerStartingEvent);
            FMLCommonHandler.instance().setEffectiveSide(clientThread ? Side.CLIENT : Side.SERVER);
            for (Method m : modClass.getMethods()) {
                if (m.isAnnotationPresent(Mod.EventHandler.class) && m.getParameterTypes()[0].isInstance(event)) m.invoke(instance, event);
            }
        }
        server.print("[host] " + mod.name() + " " + mod.version() + " (" + mod.modid() + ") started");
        return server;
    }

    /**
     * Commands are keyed by their name alone, so unlike the game's command manager no aliases are
     * registered.
     */
    public void registerCommand(CommandBase command) { commands.put(command.func_71517_b(), command); }

    /** Prints a line to the console, without its colour codes. */
    public void print(String text) {
        String plain = text.replaceAll("\u00a7.", "");
        transcript.append(plain).append('\n');
        out.println(plain);
    }

    @Override
    public void func_145747_a(ChatComponentText message) { print(message.func_150260_c()); }

    /** Runs one console line and returns what it printed. */
    public String console(String line) {
        int from = transcript.length();
        String[] a = line.trim().split("\\s+");
        try {
            FMLCommonHandler.instance().setEffectiveSide(Side.SERVER);
            if (a[0].isEmpty()) return "";
            switch (a[0]) {
                case "join": join(a[1]); break;
                case "tick": tick(Integer.parseInt(a[1])); break;
                case "hurt": hurt(player(a[1]), Float.parseFloat(a[2]), a.length > 3 ? a[3] : null); break;
                case "nbt": nbt(player(a[1]), a[2], Integer.parseInt(a[3])); break;
                case "set": set(player(a[1]), a[2], Boolean.parseBoolean(a[3])); break;
                case "dbc": dbc(a[1], Boolean.parseBoolean(a[2])); break;
                case "as": command(player(a[1]), Arrays.copyOfRange(a, 2, a.length)); break;
                case "status": status(player(a[1])); break;
                default: command(this, a);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            print("[host] bad line: " + line + " (" + e + ")");
        } catch (Exception e) {
            print("[host] error: " + e);
        }
        return transcript.substring(from);
    }

    private EntityPlayerMP player(String name) {
        EntityPlayerMP p = configurationManager.func_152612_a(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private void join(String name) {
        if (configurationManager.func_152612_a(name) != null) throw new IllegalArgumentException(name + " is already online");
        EntityPlayerMP p = new EntityPlayerMP(world, name);
        configurationManager.field_72404_b.add(p);
        world.field_73010_i.add(p);
        if (client.field_71439_g == null) client.field_71439_g = p;
        print("[host] " + name + " joined" + (client.field_71439_g == p ? " (the local client's player)" : ""));
    }

    /** N game ticks at 20 a second: server player ticks, then the client's tick and one frame. */
    private void tick(int n) throws InterruptedException {
        long next = System.nanoTime();
        for (int i = 0; i < n; i++) {
            FMLCommonHandler.instance().setEffectiveSide(Side.SERVER);
            // Only FML's START and END PlayerTickEvents are posted for each player; no server or
            // world tick events are posted, unlike the game.
            for (EntityPlayerMP p : new ArrayList<EntityPlayerMP>(configurationManager.field_72404_b)) {
                FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
                FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            }
            FMLCommonHandler.instance().setEffectiveSide(Side.CLIENT);
            client.runTick();
            client.runFrame();
            FMLCommonHandler.instance().setEffectiveSide(Side.SERVER);
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }

    /** The game's damage: LivingHurtEvent, then what is left of the amount off the target's health. BY is the
        attacking player, or else the type of a hit with no attacker (generic when absent, fall, lava, ...). */
    private void hurt(EntityPlayerMP target, float amount, String by) {
        EntityPlayerMP attacker = by == null ? null : configurationManager.func_152612_a(by);
        String type = attacker != null ? "player" : by == null ? "generic" : by;
        LivingHurtEvent event = new LivingHurtEvent(target, new DamageSource(type, attacker), amount);
        MinecraftForge.EVENT_BUS.post(event);
        float taken = Math.max(0.0f, event.ammount);
        // Unlike the game, no armour, resistance or absorption is taken off after the event, and
        // there is no invulnerability time, so what the event leaves comes straight off health.
        target.func_70606_j(target.func_110143_aJ() - taken);
        print("[host] " + target.func_70005_c_() + " took " + taken + ", health " + target.func_110143_aJ() + "/" + target.func_110138_aP());
    }

    /** Writes an int into the player's PlayerPersisted compound, where DBC keeps its values. */
    private void nbt(EntityPlayerMP p, String key, int value) {
        NBTTagCompound data = p.getEntityData();
        NBTTagCompound persisted = data.func_74775_l("PlayerPersisted");
        persisted.func_74768_a(key, value);
        data.func_74782_a("PlayerPersisted", persisted);
        print("[host] " + p.func_70005_c_() + " data " + data);
    }

    private void set(EntityPlayerMP p, String what, boolean value) {
        if (what.equals("allowFlying")) p.field_71075_bZ.field_75101_c = value;
        else if (what.equals("isFlying")) p.field_71075_bZ.field_75100_b = value;
        else if (what.equals("sprinting")) p.func_70031_b(value);
        else throw new IllegalArgumentException(what);
        print("[host] " + p.func_70005_c_() + " " + what + " " + value);
    }

    /** The local player presses DBC's turbo or dash key. */
    private void dbc(String key, boolean on) {
        if (key.equals("turbo")) DBCKiTech.TurboMode(on);
        else if (key.equals("dash")) DBCKiTech.DashKi(on);
        else throw new IllegalArgumentException(key);
        print("[host] dbc " + key + " " + on);
    }

    private void command(ICommandSender sender, String[] words) {
        String name = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        CommandBase command = commands.get(name);
        if (command == null) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Unknown command: " + name));
            return;
        }
        try {
            // The command runs without the permission check that the game's command manager makes
            // first.
            command.func_71515_b(sender, Arrays.copyOfRange(words, 1, words.length));
        } catch (CommandException e) {
            String args = e.func_74844_a().length == 0 ? "" : " " + Arrays.toString(e.func_74844_a());
            String usage = e instanceof WrongUsageException ? "Usage: " : "";
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + usage + e.getMessage() + args));
        }
    }

    private void status(EntityPlayerMP p) {
        print("[host] " + p.func_70005_c_() + ": health " + p.func_110143_aJ() + "/" + p.func_110138_aP()
                + ", movement speed " + p.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111126_e()
                + ", allowFlying " + p.field_71075_bZ.field_75101_c + ", isFlying " + p.field_71075_bZ.field_75100_b
                + ", sprinting " + p.func_70051_ag() + ", data " + p.getEntityData());
        if (client.field_71439_g != p) return;
        print("[host] last frame: camera yaw/pitch during " + client.frameYaw + "/" + client.framePitch
                + ", after " + client.afterFrameYaw + "/" + client.afterFramePitch);
        print("[host] hud: " + (client.frameDrawn.isEmpty() ? "nothing drawn" : String.join("; ", client.frameDrawn)));
        print("[host] dbc: turbo " + DBCKiTech.turbo + ", dash " + DBCKiTech.dash);
    }
}
