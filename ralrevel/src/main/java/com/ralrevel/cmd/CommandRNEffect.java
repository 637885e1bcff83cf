package com.ralrevel.cmd;

import com.ralrevel.effects.RNEffectType;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.NumberInvalidException;
import net.minecraft.command.PlayerNotFoundException;
import net.minecraft.command.PlayerSelector;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * EN: Command to apply RalreVel to players. Supports single player and selectors.
 * PT: Comando para aplicar efeitos RalreVel em jogadores. Suporta jogador único e seletores.
 */
public class CommandRNEffect extends CommandBase {

    @Override
    public String func_71517_b() {
        return "rneffect";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/rneffect <player|selector> <idDoEfeito> <duracaoSegundos> <amplificador>";
    }

    /**
     * EN: Apply an effect to the given player(s), registering server-managed effects on the server
     * EN: and sending PacketAddEffect to each affected client.
     * PT: Aplica um efeito ao(s) jogador(es) informado(s), registrando efeitos gerenciados no servidor
     * PT: e enviando PacketAddEffect para cada cliente afetado.
     */
    @Override
    public void func_71515_b(ICommandSender sender, String[] args) throws CommandException {
        // Arguments after the fourth are ignored.
        if (args.length < 4) {
            throw new WrongUsageException(func_71518_a(sender));
        }

        String targetToken = args[0];
        // A non-numeric argument raises the standard invalid-number error before anything is
        // applied.
        int effectId = parseIntSafe(args[1]);
        int durationSec = parseIntSafe(args[2]);
        int amp = parseIntSafe(args[3]);

        RNEffectType type = RNEffectType.byId(effectId);
        if (type == null) throw new CommandException("ID de efeito inválido: " + effectId);

        // EN: Normalize amplifier if necessary. PT: Normaliza o amplificador se necessário.
        boolean normalized = false;
        int originalAmp = amp;
        // Only these three types are clamped. Zero or negative becomes 0, and positive values are
        // capped at 100. For example, 250 becomes 100 and -5 becomes 0.
        if (type == RNEffectType.CHAKRA_DRAIN || type == RNEffectType.LIFE_SHIELD || type == RNEffectType.LIFE_STEAL) {
            if (amp <= 0) amp = 0;
            else {
                if (amp < 1) { amp = 1; normalized = true; }
                if (amp > 100) { amp = 100; normalized = true; }
            }
        }

        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) throw new CommandException("Servidor não disponível no momento.");

        // Converts at 20 ticks per second, so 15 s gives 300 ticks. Durations above 107374182
        // seconds wrap past Integer.MAX_VALUE.
        int ticks = durationSec * 20;

        // Any token that starts with "@" is treated as a selector. Anything else is looked up as a
        // single player name.
        if (targetToken.startsWith("@")) {
            EntityPlayerMP[] matched = PlayerSelector.func_82380_c(sender, targetToken);
            if (matched == null || matched.length == 0) throw new PlayerNotFoundException("Nenhum jogador correspondeu ao selector: " + targetToken);

            int appliedCount = 0;
            StringBuilder names = new StringBuilder();
            for (EntityPlayerMP target : matched) {
                // Null entries are skipped and not counted, so a selector whose matches are all
                // null ends in the error below.
                if (target == null) continue;
                // EN: Apply server-side accumulation for effects we manage on the server.
                // PT: Aplica acumulação server-side para efeitos que o servidor precisa gerenciar.
                if (type == RNEffectType.SLOW_PROGRESSIVE
                        || type == RNEffectType.CHAKRA_DRAIN
                        || type == RNEffectType.LIFE_SHIELD
                        || type == RNEffectType.LIFE_STEAL)
                {
                    // Only these four types are tracked on the server. Every type, tracked or not,
                    // is still sent to the client as a timer.
                    com.ralrevel.server.ServerEffectManager.INSTANCE.addEffect(target, type, ticks, amp);
                }
                // EN: Send the timer packet to the client. PT: Envia o pacote de timer ao cliente.
                if (com.ralrevel.network.NetworkHandler.INSTANCE != null) {
                    // The packet carries the raw effect id and the clamped amplifier. If the
                    // channel is not registered, the server-side effect still applies but the
                    // client gets nothing.
                    com.ralrevel.network.NetworkHandler.INSTANCE.sendTo(new com.ralrevel.network.PacketAddEffect(effectId, ticks, amp), target);
                }
                if (appliedCount > 0) { names.append(", "); }
                names.append(target.func_70005_c_());
                appliedCount++;
            }

            if (appliedCount == 0) throw new PlayerNotFoundException("Selector não retornou jogadores válidos.");

            String msg = EnumChatFormatting.GOLD + "[RalreVel] " + EnumChatFormatting.RESET
                    + "Aplicado efeito " + EnumChatFormatting.AQUA + type.name() + EnumChatFormatting.RESET + " (id " + effectId + ") em " + EnumChatFormatting.YELLOW + appliedCount + EnumChatFormatting.RESET + " jogador(es): " + EnumChatFormatting.GREEN + names.toString() + EnumChatFormatting.RESET + " - duracao: " + EnumChatFormatting.GREEN + durationSec + EnumChatFormatting.RESET + "s (Amplificador: " + EnumChatFormatting.RED + amp + EnumChatFormatting.RESET + ")";
            // The note also appears when a negative amplifier was raised to 0, because that path
            // does not set normalized.
            if (normalized || originalAmp != amp) msg += " " + EnumChatFormatting.GRAY + "(normalizado de " + originalAmp + " para " + amp + ")";
            sender.func_145747_a(new ChatComponentText(msg));
            return;
        }

        EntityPlayerMP target = server.func_71203_ab().func_152612_a(targetToken);
        if (target == null) throw new PlayerNotFoundException("Jogador não encontrado: " + targetToken);

        // EN: If this effect is managed server-side, add/stack it on the server entity so the server controls amplification/duration.
        // PT: Se este efeito é gerenciado no servidor, adiciona/empilha no servidor jogador para que o servidor controle amplificação/duração.
        if (type == RNEffectType.SLOW_PROGRESSIVE
                || type == RNEffectType.CHAKRA_DRAIN
                || type == RNEffectType.LIFE_SHIELD
                || type == RNEffectType.LIFE_STEAL)
        {
            com.ralrevel.server.ServerEffectManager.INSTANCE.addEffect(target, type, ticks, amp);
        }

        if (com.ralrevel.network.NetworkHandler.INSTANCE != null) {
            // EN: Send the timer state to the client. PT: Envia o estado do timer ao cliente.
            com.ralrevel.network.NetworkHandler.INSTANCE.sendTo(new com.ralrevel.network.PacketAddEffect(effectId, ticks, amp), target);
        }

        String singleMsg = EnumChatFormatting.GOLD + "[RalreVel] " + EnumChatFormatting.RESET
                + "Aplicado efeito " + EnumChatFormatting.AQUA + type.name() + EnumChatFormatting.RESET + " (id " + effectId + ") em " + EnumChatFormatting.YELLOW + target.func_70005_c_() + EnumChatFormatting.RESET + " - duracao: " + EnumChatFormatting.GREEN + durationSec + EnumChatFormatting.RESET + "s (Amplificador: " + EnumChatFormatting.RED + amp + EnumChatFormatting.RESET + ")";
        if (normalized || originalAmp != amp) singleMsg += " " + EnumChatFormatting.GRAY + "(normalizado de " + originalAmp + " para " + amp + ")";
        sender.func_145747_a(new ChatComponentText(singleMsg));
    }

    @Override
    public int func_82362_a() { return 2; }

    private int parseIntSafe(String s) throws NumberInvalidException {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new NumberInvalidException("commands.generic.num.invalid", s); }
    }
}
