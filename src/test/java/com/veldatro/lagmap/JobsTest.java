/*
 * End-to-end tests that drive the server through a piped console. boot starts Launcher.run on a
 * daemon thread. send writes one command line and drains printed lines from the shared OUT queue
 * until an expected text appears, and awaitIdle polls status until a sample ends. The tests are
 * ordered and share one server and its sample state: the 2 s sample taken in test 4 is the one
 * that tests 5 to 9 rank, mark, export and query. Lines left in OUT after a match are read first
 * by the next send.
 */
package com.veldatro.lagmap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.PipedReader;
import java.io.PipedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.fabricmc.loader.launch.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Each job once, typed at the console of the stand-in server that the launcher starts with the mod. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    /**
     * File for the slf4j simple logger; test 1 reads the mod's load message from it.
     */
    private static final Path LOG = Path.of("target", "server.log");
    /**
     * Every line the server prints, in order, filled by the launcher thread through OUT::add and
     * drained by send; it has no set capacity, so adding never blocks the server.
     */
    private static final BlockingQueue<String> OUT = new LinkedBlockingQueue<>();
    /**
     * Write end of the pipe whose read end is the server's console; only the test thread writes to
     * it.
     */
    private static PipedWriter console;

    @BeforeAll
    static void boot() throws Exception {
        // Set before the server thread starts, so the mod's logger finds the file name when it
        // first initialises; test 1 clears it again.
        System.setProperty("org.slf4j.simpleLogger.logFile", LOG.toString());
        PipedReader in = new PipedReader();
        console = new PipedWriter(in);
        // Launcher.run blocks until console input ends, so it gets its own thread. A launch
        // failure is pushed to OUT, so that the failure message of a waiting send shows it instead
        // of only reporting a timeout.
        Thread server = new Thread(() -> {
            try {
                Launcher.run(in, OUT::add);
            } catch (Exception e) {
                OUT.add("launcher failed: " + e);
            }
        });
        // Daemon, so the still-running server does not keep the JVM alive once the tests end.
        server.setDaemon(true);
        server.start();
    }

    /** Types a line and returns what the server prints up to the first line that contains {@code until}. */
    private static String send(String line, String until) throws Exception {
        // The newline ends the command for the server's line reader; flush passes it through the
        // pipe at once.
        console.write(line + "\n");
        console.flush();
        StringBuilder seen = new StringBuilder();
        // Each poll waits up to 20 s for the next line. Only 20 s of silence ends the loop, not a
        // fixed total time, so a chatty server can keep a send waiting longer.
        for (String out; (out = OUT.poll(20, TimeUnit.SECONDS)) != null; ) {
            seen.append(out).append('\n');
            // The match is a substring of a single line, and everything read so far is returned,
            // including stray lines printed before the match.
            if (out.contains(until)) return seen.toString();
        }
        // fail always throws; its generic return type lets it stand in a return statement, and the
        // message lists every line seen.
        return fail("no '" + until + "' after '" + line + "':\n" + seen);
    }

    /** Polls the status until the running sample has stopped by itself. */
    private static void awaitIdle() throws Exception {
        // Up to 100 checks 200 ms apart, about 20 s plus reply time, before the sample counts as
        // stuck.
        for (int i = 0; i < 100; i++) {
            // Every status reply carries this prefix, so the send returns each time. Only the idle
            // form after a finished sample ends the wait; a ': sampling, ...' reply polls again.
            if (send("lagfinder status", "LagFinder 1.0.0: ").contains(": idle, last sample ")) return;
            Thread.sleep(200);
        }
        fail("the sample did not stop by itself");
    }

    /**
     * For example, sample(2) waits for the start confirmation, then returns once status turns
     * idle, about 2 s later.
     */
    private static void sample(int seconds) throws Exception {
        send("lagfinder start " + seconds, "LagFinder: sampling for " + seconds + " s... then run /lagfinder top");
        awaitIdle();
    }

    @Test
    @Order(1)
    void loadLogsAndRegistersBothCommands() throws Exception {
        // Both the bare command and the alias, typed with a leading slash, must answer with the
        // idle status.
        send("lagfinder", "LagFinder 1.0.0: idle. /lagfinder start [seconds] to find what is lagging.");
        send("/lagmap", "LagFinder 1.0.0: idle. /lagfinder start");
        // The load message is checked in the log file that boot pointed the logger to.
        assertTrue(Files.readString(LOG).contains("LagFinder 1.0.0 loaded - /lagfinder start to find what is lagging"));
        // The mod's logger has its file now; the test's own class loader logs to the console.
        System.clearProperty("org.slf4j.simpleLogger.logFile");
    }

    @Test
    @Order(2)
    void statusWhileSampling() throws Exception {
        // A 1 s sample is still running when status follows at once, so the reply takes the
        // sampling form.
        send("lagfinder start 1", "sampling for 1 s");
        String s = send("lagfinder status", "LagFinder 1.0.0: ");
        // (?s) lets .* span earlier lines; the trailing \n is the one send appends. [01] accepts
        // either rounding of the time left.
        assertTrue(s.matches("(?s).*: sampling, \\d+ ticks so far, [01] s left, \\d+ chunks seen\n"), s);
        awaitIdle();
    }

    @Test
    @Order(3)
    void startRefusesASecondSampleAndOutOfRangeSeconds() throws Exception {
        // The 1 to 600 bounds are checked while parsing, before any command runs.
        send("lagfinder start 0", "Integer must not be less than 1, found 0");
        send("lagfinder start 601", "Integer must not be more than 600, found 601");
        send("lagfinder start 2", "LagFinder: sampling for 2 s... then run /lagfinder top");
        // While the 2 s sample runs, a second start and top are both refused, but hide still
        // works; no markers have been shown yet, so it reports 0.
        send("lagfinder start 2", "LagFinder is already sampling - /lagfinder stop first.");
        send("lagfinder top", "Still sampling - wait or /lagfinder stop.");
        send("lagfinder hide", "LagFinder: removed 0 markers.");
        awaitIdle();
    }

    @Test
    @Order(4)
    void measureChargesEveryKindOfTickToItsChunkAndDimension() throws Exception {
        sample(2);
        // Asks for up to 40 rows and waits for row #34, because the header says 34 chunks got
        // work.
        String top = send("lagfinder top 40", "#34 ");
        assertTrue(top.contains("#1 overworld chunk [2, 1]") && top.contains("ms/tick attributed to 34 chunks"), top);
        // Each pattern ties one chunk and dimension to a tagged part of its breakdown and a type
        // name, so every kind of work must land in its own chunk.
        for (String kind : new String[] {"overworld chunk \\[2, 1] .*\\[BE .* hopper ", "overworld chunk \\[-1, 1] .*\\[ent .* zombie ",
                "overworld chunk \\[0, 1] .*\\[rnd ", "overworld chunk \\[1, -1] .*\\[blk ", "overworld chunk \\[1, -2] .*\\[blk ",
                "overworld chunk \\[-2, -1] .*\\[BE .* furnace ", "nether chunk \\[0, 0] .*\\[ent .* blaze "}) {
            assertTrue(Pattern.compile(kind).matcher(top).find(), kind + " missing in\n" + top);
        }
    }

    @Test
    @Order(5)
    void topRanksTheHopperChunkFirst() throws Exception {
        String top = send("lagfinder top", "#10 ");
        // About 2 s of sampling: this comes from the sample of test 4, so this test must run after
        // it.
        assertTrue(top.matches("(?s)LagFinder: \\d+ ticks sampled over 2\\.\\d s \\| avg tick [\\d.]+ ms \\| .*"), top);
        assertTrue(top.contains("\n#1 overworld chunk [2, 1] "), top);
        // Chunk [2, 1] spans x 32 to 47 and z 16 to 31, so the teleport goes to its middle block,
        // 2*16+8 = 40 and 1*16+8 = 24. The click event prints in angle brackets.
        assertTrue(top.contains(" hopper ") && top.contains(" near Steve (4 m) [tp] "
                + "<RunCommand[command=/execute in minecraft:overworld run tp @s 40 65 24]>"), top);
        // Plain top stops at 10 rows; waiting for #10 and then finding no #11 checks that limit.
        assertFalse(top.contains("#11 "), top);
    }

    @Test
    @Order(6)
    void showMarksTheHottestChunks() throws Exception {
        // Three markers for 10 s; hide must then remove exactly those three.
        send("lagfinder show 3 10", "LagFinder: highlighted 3 hottest chunks for 10 s");
        send("lagfinder hide", "LagFinder: removed 3 markers.");
    }

    @Test
    @Order(7)
    void hideRemovesEveryMarkerInEveryDimension() throws Exception {
        // A count of 50 marks all 34 chunks with work, nether ones included, and one hide removes
        // them all, so a second hide finds none.
        send("lagfinder show 50 10", "LagFinder: highlighted 34 hottest chunks");
        send("lagfinder hide", "LagFinder: removed 34 markers.");
        send("lagfinder hide", "LagFinder: removed 0 markers.");
    }

    @Test
    @Order(8)
    void exportWritesThePage() throws Exception {
        String reply = send("lagfinder export", "LagFinder: report written to ");
        // The reply ends with the page's path, taken from after ' to '.
        Path page = Path.of(reply.substring(reply.indexOf(" to ") + 4).trim());
        // The file name carries an 8-digit date and a 6-digit time stamp.
        assertTrue(page.isAbsolute() && page.getFileName().toString().matches("lagfinder-\\d{8}-\\d{6}\\.html"), reply);
        String html = Files.readString(page);
        // The page embeds the data as JSON with full dimension and type ids, unlike the chat rows,
        // which print 'overworld' and 'hopper'.
        assertTrue(html.contains("{\"d\":\"minecraft:overworld\",\"x\":2,\"z\":1,") && html.contains("minecraft:the_nether")
                && html.contains("[\"minecraft:hopper\","), html);
    }

    @Test
    @Order(9)
    void aliasRunsTheSameCommands() throws Exception {
        // The alias reaches the same subcommands and the same finished sample.
        send("lagmap top 1", "#1 overworld chunk [2, 1] ");
        send("lagmap status", "LagFinder 1.0.0: idle, last sample ");
    }

    @Test
    @Order(10)
    void stopEndsTheSampleEarly() throws Exception {
        // A 600 s sample cannot end by itself during the test, so only stop ends it. The whole
        // reply must be the stop line alone, and a second stop finds nothing running.
        send("lagfinder start 600", "sampling for 600 s");
        assertTrue(send("lagfinder stop", "LagFinder: ").matches("LagFinder: stopped after \\d+ ticks. Run /lagfinder top\n"));
        send("lagfinder stop", "LagFinder is not sampling.");
    }
}
