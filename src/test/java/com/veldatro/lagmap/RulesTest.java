/*
 * Unit tests that call the mod's classes in the test JVM, without the launcher. LagMap keeps its
 * sample in static state. Each test therefore opens a new sample through oneTickSample or
 * startSample before recording, and the exact counts asserted rely on that call dropping what
 * other tests left. Report, HtmlExport and Markers then read LagMap.ranked(). The marker and
 * command tests run against server objects whose command sink and reply list the test controls.
 */
package com.veldatro.lagmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on, on the mod's classes directly. */
class RulesTest {
    /**
     * Levels built from a dimension id alone, for calls where only the dimension matters.
     */
    private static final ServerLevel OVERWORLD = new ServerLevel("minecraft:overworld");
    private static final ServerLevel NETHER = new ServerLevel("minecraft:the_nether");

    /** A finished sample of one tick of {@code tickMs}, so that msPerTick(n) is n / 1e6. */
    private static void oneTickSample(double tickMs) {
        LagMap.startSample(1);
        LagMap.onServerTick((long) (tickMs * 1e6));
        LagMap.stopSample();
    }

    /**
     * Reads the colour of a report line's first sibling, which carries the percentage.
     */
    private static ChatFormatting percentColour(Component line) {
        return line.getSiblings().get(0).getStyle().color();
    }

    @Test
    void chunksAreKeptApartByDimensionAndFlooredCoordinates() {
        oneTickSample(10);
        // Block x -1, z -17 floors to chunk [-1, -2]; integer division toward zero would give [0,
        // -1].
        LagMap.recordBlockEntity(OVERWORLD, -1, -17, "minecraft:hopper", 1_000_000);
        LagMap.recordBlockTick(OVERWORLD, -16, -32, 500_000);
        LagMap.recordChunkTick(OVERWORLD, 0, -2, 1);
        LagMap.recordEntity(NETHER, -1, -2, "minecraft:blaze", 2_000_000);
        // Three chunks: the nether blaze chunk at 2 ms ranks first, then overworld [-1, -2] at 1.5
        // ms, then the chunk-tick chunk.
        List<ChunkStat> ranked = LagMap.ranked();
        assertEquals(3, ranked.size());
        assertEquals("minecraft:the_nether", Compat.dimId(LagMap.dimByIndex(ranked.get(0).dim)));
        ChunkStat c = ranked.get(1);
        // Block -16, -32 falls in the same chunk, so the costs add: 1,000,000 + 500,000 =
        // 1,500,000 ns. minBlockX is -1*16 = -16, and midBlockZ is -2*16+8 = -24.
        assertEquals(List.of(-1, -2, 1_500_000L, -16, -24), List.of(c.cx, c.cz, c.totalNanos(), c.minBlockX(), c.midBlockZ()));
    }

    @Test
    void msPerTickAndAStopTwice() throws Exception {
        LagMap.startSample(1);
        // No ticks yet, so the result is 0 instead of a division by zero.
        assertEquals(0.0, LagMap.msPerTick(5_000_000));
        LagMap.onServerTick(4_000_000);
        LagMap.onServerTick(6_000_000);
        // 5,000,000 ns of work over two ticks (4 ms and 6 ms) is 2.5 ms per tick.
        assertEquals(2.5, LagMap.msPerTick(5_000_000), 1e-9);
        LagMap.stopSample();
        long duration = LagMap.lastSampleDurationMs;
        Thread.sleep(20);
        // A second stop 20 ms later must not extend the recorded duration.
        LagMap.stopSample();
        assertEquals(duration, LagMap.lastSampleDurationMs);
    }

    @Test
    void typeBreakdownKeepsKnownNamesPastTheCapAndRanksThem() {
        ChunkStat c = new ChunkStat(0, 0, 0);
        // Fills the breakdown with 48 types, t0 to t47, costing 0 to 47 ns.
        for (int i = 0; i < 48; i++) c.addType("t" + i, i);
        // Past the cap of 48, a new name is dropped, but t0 is already known and still gains 500,
        // rising to first ahead of t47 and t46.
        c.addType("new", 1000);
        c.addType("t0", 500);
        assertEquals(48, c.topTypes(100).size());
        assertEquals(List.of("t0", "t47", "t46"), c.topTypes(3).stream().map(Map.Entry::getKey).toList());
    }

    @Test
    void reportLineColoursBreakdownNamesAndTeleport() {
        oneTickSample(10);
        ChunkStat hot = LagMap.stat(OVERWORLD, -1, -2);
        hot.blockEntityNanos = 2_500_000;
        LagMap.stat(OVERWORLD, 3, 0).entityNanos = 500_000;
        LagMap.stat(OVERWORLD, 4, 0).chunkTickNanos = 400_000;
        List<ChunkStat> ranked = LagMap.ranked();
        // Against a 10 ms tick, 2.5 ms is 25% and red, 0.5 ms is 5% and gold, and 0.4 ms is 4% and
        // yellow.
        assertEquals(ChatFormatting.RED, percentColour(Report.line(1, ranked.get(0), 10)));
        assertEquals(ChatFormatting.GOLD, percentColour(Report.line(2, ranked.get(1), 10)));
        assertEquals(ChatFormatting.YELLOW, percentColour(Report.line(3, ranked.get(2), 10)));
        // With 0 as the average tick there is no base for a percentage, and the colour falls back
        // to yellow.
        assertEquals(ChatFormatting.YELLOW, percentColour(Report.line(1, hot, 0)));
        String line = Report.line(1, hot, 10).toString();
        // The teleport goes to the middle of chunk [-1, -2]: -16+8 = -8 and -32+8 = -24.
        assertTrue(line.startsWith("#1 overworld chunk [-1, -2] 2.50 ms/tick (25%) [BE 2.50] [tp] "
                + "<RunCommand[command=/execute in minecraft:overworld run tp @s -8 65 -24]>"), line);
        // Dimension index 7 has no level, so the row and the teleport both print '?' while still
        // pointing at block 8, 8.
        line = Report.line(4, new ChunkStat(7, 0, 0), 10).toString();
        assertTrue(line.startsWith("#4 ? chunk [0, 0] 0.00 ms/tick (0%) [] [tp] <RunCommand[command=/execute in ? run tp @s 8 80 8]>"), line);
        // minecraft:the_end shortens to 'end'. The minecraft prefix is dropped from types, but
        // other namespaces stay whole.
        assertEquals(List.of("end", "?", "zombie", "mymod:foo"), List.of(Report.shortDim("minecraft:the_end"),
                Report.shortDim("?"), Report.shortType("minecraft:zombie"), Report.shortType("mymod:foo")));
    }

    @Test
    void exportJsonKeepsDecimalPointsAndEscapesQuotes() {
        Locale before = Locale.getDefault();
        // The German locale writes decimals with a comma; the JSON must still use points, and the
        // quotes inside the type name must be escaped.
        Locale.setDefault(Locale.GERMANY);
        try {
            oneTickSample(10);
            LagMap.recordEntity(NETHER, 2, -3, "mod:\"odd\"", 1_500_000);
            String html = HtmlExport.build();
            assertTrue(html.contains("{\"d\":\"minecraft:the_nether\",\"x\":2,\"z\":-3,\"ms\":1.500,\"be\":0.000,\"en\":1.500,"
                    + "\"bt\":0.000,\"rt\":0.000,\"n\":0,\"t\":[[\"mod:\\\"odd\\\"\",1.500]]}"), html);
            // 10.00 comes from the 10 ms tick of oneTickSample.
            assertTrue(html.contains("\"avgTickMs\":10.00,"), html);
        } finally {
            // Restores the locale so that later tests format as before.
            Locale.setDefault(before);
        }
    }

    @Test
    void markersAreColouredByHeatPlacedInTheirDimensionAndExpire() {
        List<String> summons = new ArrayList<>();
        // Logs each command with the dimension of its source before running it, so the test sees
        // what Markers.show summons and in which level.
        Commands recording = new Commands() {
            @Override
            public void performPrefixedCommand(CommandSourceStack source, String command) {
                summons.add(source.getLevel().dimension().identifier() + " " + command);
                super.performPrefixedCommand(source, command);
            }
        };
        // getCommands hands out the recording Commands, so marker commands pass through it.
        MinecraftServer server = new MinecraftServer(line -> {}) {
            @Override
            public Commands getCommands() {
                return recording;
            }
        };
        // The first two levels are taken as the overworld and the nether.
        Iterator<ServerLevel> levels = server.getAllLevels().iterator();
        ServerLevel overworld = levels.next();
        ServerLevel nether = levels.next();
        oneTickSample(10);
        // Three chunks hottest first: 3 ms, 1 ms and 0.9 ms.
        LagMap.stat(overworld, -1, -2).entityNanos = 3_000_000;
        LagMap.stat(nether, 0, 0).entityNanos = 1_000_000;
        LagMap.stat(overworld, 5, 5).entityNanos = 900_000;
        // show returns how many markers it summoned.
        assertEquals(3, Markers.show(server, LagMap.ranked(), 0));
        // -16 and -32 are the minimum x and z of chunk [-1, -2], and the hottest chunk gets red
        // glass.
        assertTrue(summons.get(0).startsWith("minecraft:overworld summon minecraft:block_display -16 67 -32 {Tags:[\"lagfinder_marker\"]")
                && summons.get(0).contains("minecraft:red_stained_glass"), summons.get(0));
        assertTrue(summons.get(1).startsWith("minecraft:the_nether ") && summons.get(1).contains("orange_stained_glass"));
        assertTrue(summons.get(2).contains("yellow_stained_glass"), summons.get(2));
        // The summon really created an entity in the nether level, carrying Markers.TAG.
        assertEquals(1, nether.getAllEntities().stream().filter(e -> Compat.hasTag(e, Markers.TAG)).count());
        // With 0 as the last argument of show, one tick already removes every marker, so clear
        // finds nothing left.
        Markers.tick(server);
        assertEquals(0, Markers.clear(server));
    }

    @Test
    void commandsNeedGamemasterCheckRangesAndRefuseMissingResults() throws Exception {
        // A fresh dispatcher holding only the mod's commands.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        LagMapCommand.register(dispatcher);
        List<String> replies = new ArrayList<>();
        MinecraftServer server = new MinecraftServer(replies::add);
        CommandSourceStack op = server.createCommandSourceStack();
        // Permission level 1, below gamemaster, so neither root command is visible to this source
        // and both lines fail as unknown.
        CommandSourceStack player = new CommandSourceStack(server, op.getLevel(), 1, replies::add);
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("lagfinder", player));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("lagmap status", player));
        // top takes 1 to 100, and start takes at most 600. show takes a count of at most 50 and
        // seconds above 4 and at most 3600.
        for (String outOfRange : new String[] {"lagfinder top 0", "lagfinder top 101", "lagfinder show 51",
                "lagfinder show 5 4", "lagmap show 5 3601", "lagmap start 601"}) {
            String message = assertThrows(CommandSyntaxException.class, () -> dispatcher.execute(outOfRange, op)).getMessage();
            assertTrue(message.startsWith("Integer must not be"), message);
        }
        // Clears the flags directly, so export finds no sample whatever earlier tests left; each
        // refusal returns 0 and sends its reason to the source.
        LagMap.sampling = false;
        LagMap.hasResult = false;
        assertEquals(0, dispatcher.execute("lagfinder export", op));
        LagMap.startSample(60);
        assertEquals(0, dispatcher.execute("lagmap show", op));
        LagMap.stopSample();
        // A finished sample with no chunks still counts as a result, so top returns 1, but its
        // last reply says nothing was ticking.
        assertEquals(1, dispatcher.execute("lagmap top", op));
        assertEquals(List.of("No sample yet - run /lagfinder start first.", "Still sampling - wait or /lagfinder stop."),
                replies.subList(0, 2));
        assertEquals("No chunk work recorded - nothing was ticking.", replies.get(replies.size() - 1));
    }
}
