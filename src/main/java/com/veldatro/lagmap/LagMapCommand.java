/*
 * Registers the /lagfinder command tree and its /lagmap alias, and implements each subcommand as a
 * static handler that reads and drives the shared static state in LagMap. The sampling and
 * hasResult flags in LagMap gate the handlers. start and stop toggle sampling, while top, show and
 * export first pass through ensureResult, so they run only once a finished sample exists. Output
 * goes to Report for chat, to Markers for in-world displays and to HtmlExport for a file. Each
 * handler returns 1 on success, or the marker count for show, and 0 when it refused.
 */
package com.veldatro.lagmap;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * All the commands, registered once under /lagfinder; /lagmap is an alias that redirects to it.
 */
public final class LagMapCommand {
    private LagMapCommand() {}

    /**
     * Bare /lagfinder runs status. Omitted arguments fall back to 30 s for start, 10 lines for
     * top, and 5 chunks for 60 s for show. Brigadier enforces the integer ranges while parsing, so
     * handlers never see a value outside them; for example, /lagfinder start 900 is rejected
     * before start is called.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The node returned by register is kept so the alias below can redirect its subcommands to
        // the same children.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
                Commands.literal("lagfinder")
                        .requires(Compat.opOnly())
                        .executes(LagMapCommand::status)
                        .then(Commands.literal("start")
                                .executes(c -> start(c, 30))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 600))
                                        .executes(c -> start(c, IntegerArgumentType.getInteger(c, "seconds")))))
                        .then(Commands.literal("stop")
                                .executes(LagMapCommand::stop))
                        .then(Commands.literal("top")
                                .executes(c -> top(c, 10))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 100))
                                        .executes(c -> top(c, IntegerArgumentType.getInteger(c, "count")))))
                        .then(Commands.literal("show")
                                .executes(c -> show(c, 5, 60))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 50))
                                        .executes(c -> show(c, IntegerArgumentType.getInteger(c, "count"), 60))
                                        .then(Commands.argument("seconds", IntegerArgumentType.integer(5, 3600))
                                                .executes(c -> show(c, IntegerArgumentType.getInteger(c, "count"),
                                                        IntegerArgumentType.getInteger(c, "seconds"))))))
                        .then(Commands.literal("hide")
                                .executes(LagMapCommand::hide))
                        .then(Commands.literal("export")
                                .executes(LagMapCommand::export))
                        .then(Commands.literal("status")
                                .executes(LagMapCommand::status)));
        // short alias that redirects to /lagfinder
        dispatcher.register(Commands.literal("lagmap")
                .requires(Compat.opOnly())
                .executes(LagMapCommand::status)
                .redirect(root));
    }

    /**
     * Refuses a second start while a sample is running, so a sample is never restarted mid-run.
     * The true flag on sendSuccess also broadcasts the message to other admins besides the sender.
     */
    static int start(CommandContext<CommandSourceStack> c, int seconds) {
        if (LagMap.sampling) {
            c.getSource().sendFailure(Component.literal("LagFinder is already sampling - /lagfinder stop first."));
            return 0;
        }
        LagMap.startSample(seconds);
        c.getSource().sendSuccess(() -> Component.literal("LagFinder: sampling for " + seconds
                        + " s... then run /lagfinder top").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    static int stop(CommandContext<CommandSourceStack> c) {
        if (!LagMap.sampling) {
            c.getSource().sendFailure(Component.literal("LagFinder is not sampling."));
            return 0;
        }
        // sampleTicks is read inside the message supplier, after stopSample has returned.
        LagMap.stopSample();
        c.getSource().sendSuccess(() -> Component.literal("LagFinder: stopped after "
                + LagMap.sampleTicks + " ticks. Run /lagfinder top").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    static int top(CommandContext<CommandSourceStack> c, int n) {
        if (!ensureResult(c)) return 0;
        Report.sendTop(c.getSource(), n);
        return 1;
    }

    /**
     * Marks the first n entries of the ranked list; Math.min keeps subList in range, so show 5
     * with only 3 ranked chunks passes 3. Returns the count that Markers.show reports, which is
     * lower when a chunk's dimension cannot be resolved.
     */
    static int show(CommandContext<CommandSourceStack> c, int n, int seconds) {
        if (!ensureResult(c)) return 0;
        List<ChunkStat> ranked = LagMap.ranked();
        int placed = Markers.show(c.getSource().getServer(), ranked.subList(0, Math.min(n, ranked.size())), seconds);
        c.getSource().sendSuccess(() -> Component.literal("LagFinder: highlighted " + placed
                + " hottest chunks for " + seconds + " s (red = hottest). /lagfinder hide removes them.")
                .withStyle(ChatFormatting.GREEN), true);
        return placed;
    }

    /**
     * Needs no sample, so it works at any time. It removes every tagged marker in all dimensions,
     * including markers left from an earlier show.
     */
    static int hide(CommandContext<CommandSourceStack> c) {
        int removed = Markers.clear(c.getSource().getServer());
        c.getSource().sendSuccess(() -> Component.literal("LagFinder: removed " + removed + " markers.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Any exception from writing the report is logged with its stack trace, and only its message
     * reaches the sender. Returning 0 marks the command as failed.
     */
    static int export(CommandContext<CommandSourceStack> c) {
        if (!ensureResult(c)) return 0;
        try {
            Path p = HtmlExport.write();
            c.getSource().sendSuccess(() -> Component.literal("LagFinder: report written to "
                    + p.toAbsolutePath()).withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            LagMap.LOG.error("LagFinder export failed", e);
            c.getSource().sendFailure(Component.literal("LagFinder: export failed - " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Picks one of three messages: live progress while sampling, a summary of the finished sample,
     * or a hint to start one. The remaining time is clamped at zero, so a deadline already in the
     * past never prints a negative value. For example, 12,400 ms left prints as 12 s. Locale.ROOT
     * keeps number formatting independent of the server locale. The false flag means only the
     * caller sees the message.
     */
    static int status(CommandContext<CommandSourceStack> c) {
        String s;
        if (LagMap.sampling) {
            long left = Math.max(0, LagMap.sampleStopAtMillis - System.currentTimeMillis());
            s = String.format(Locale.ROOT,
                    "LagFinder %s: sampling, %d ticks so far, %.0f s left, %d chunks seen",
                    LagMap.VERSION, LagMap.sampleTicks, left / 1000.0, LagMap.chunkCount());
        } else if (LagMap.hasResult) {
            s = String.format(Locale.ROOT,
                    "LagFinder %s: idle, last sample %d ticks / %d chunks - /lagfinder top, show, export",
                    LagMap.VERSION, LagMap.sampleTicks, LagMap.chunkCount());
        } else {
            s = "LagFinder " + LagMap.VERSION + ": idle. /lagfinder start [seconds] to find what is lagging.";
        }
        c.getSource().sendSuccess(() -> Component.literal(s).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /**
     * Shared gate for commands that read results. It tells the sender why and returns false while
     * sampling is on or while hasResult is false; it returns true only when sampling is off and a
     * result exists.
     */
    static boolean ensureResult(CommandContext<CommandSourceStack> c) {
        if (LagMap.sampling) {
            c.getSource().sendFailure(Component.literal("Still sampling - wait or /lagfinder stop."));
            return false;
        }
        if (!LagMap.hasResult) {
            c.getSource().sendFailure(Component.literal("No sample yet - run /lagfinder start first."));
            return false;
        }
        return true;
    }
}
