/*
 * Runs the whole program once for the class. start seeds the database with the 12 sentences,
 * replaces standard input with a pipe that the tests type chat lines into, copies standard output
 * into a buffer, and then calls DiscordHandler.main. The tests run in @Order order because each
 * builds on what the previous one leaves: the pair scores from start-up, then the learnt
 * sentences, then the buffer contents. Replies are found by parsing the captured output.
 */
package PresentationLayer;

import DataLayer.DataMapper;
import DataLayer.DataMapperTest;

import QuareNor.MYSQLDatahandler;
import QuareNor.MessageResponseHandler;

import com.google.common.collect.MapMaker;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program as the README starts it, with 12 stored sentences and the chat typed on its
 * standard input.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DiscordHandlerTest
{
    /**
     * Public so that ScoringTest can reuse the same sentences; with 12 stored, the count of 15 in
     * the second test means exactly 3 were learnt.
     */
    public static final List<String> STORED = Arrays.asList(
            "The dog chased the cat across the garden.", "I love eating fresh pizza with my friends.",
            "The weather is cold and rainy this winter.", "She reads a new book every single week.",
            "We watched a great movie at the cinema yesterday.", "My computer crashed while I was writing code.",
            "The football team won the match last night.", "He plays the guitar in a small rock band.",
            "Coffee helps me wake up in the morning.", "They are planning a trip to the mountains.",
            "The cat sleeps on the warm windowsill all day.", "Learning a new language takes a lot of patience.");
    /**
     * Gathers every byte printed to standard output for the whole class; it is never reset, so
     * later checks also see earlier output.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private static PrintStream chat;

    @BeforeAll
    public static void start() throws Exception
    {
        DataMapperTest.emptyTables();
        ConcurrentMap<Integer, String> strings = new MapMaker().concurrencyLevel(2).makeMap();
        // The keys run from 1 to 12 in list order.
        STORED.forEach(str -> strings.put(strings.size() + 1, str));
        DataMapper.InsertMYSQLStrings(strings);
        PipedOutputStream typed = new PipedOutputStream();
        // This must be set before main starts, so the program reads its chat from this pipe. The
        // pipe expects its reading and writing to happen on different threads, here the program's
        // and the test's.
        System.setIn(new PipedInputStream(typed));
        // Autoflush makes each println reach the pipe at once.
        chat = new PrintStream(typed, true, StandardCharsets.UTF_8);
        PrintStream console = System.out;
        // Each byte goes both to the real console and to output; synchronized keeps bytes that
        // several threads print at once in the same order in both.
        System.setOut(new PrintStream(new OutputStream()
        {
            @Override
            public synchronized void write(int b)
            {
                console.write(b);
                output.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        // main has to return before any test can run, so whatever the program keeps doing runs on
        // other threads.
        DiscordHandler.main(new String[0]);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every half second, up to 600 times or about five minutes, then asserts once more,
        // so a timeout fails on the condition's final state.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(500);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> replies()
    {
        List<String> replies = new ArrayList<>();
        // A reply is a line such as [DM] bot: hi, which becomes DM | hi.
        Matcher matcher = Pattern.compile("(?m)^\\[(.*)\\] bot: (.*)$").matcher(output.toString(StandardCharsets.UTF_8));
        while (matcher.find())
        {
            replies.add(matcher.group(1) + " | " + matcher.group(2));
        }
        return replies;
    }

    @Test
    @Order(1)
    public void theStartScoresStoredPairsBeforeItListens()
    {
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("logged in as"));
        // The scores are read back from the database, so this checks that start-up stored pair
        // rows before the chat opened.
        assertTrue(DataMapper.getAllRelationScores().size() >= 9);
    }

    @Test
    @Order(2)
    public void onlyPermittedChannelsAreLearnt() throws Exception
    {
        // Holding the handler keeps the intake waiting until every line is buffered.
        synchronized (MYSQLDatahandler.instance)
        {
            chat.println("Games/general: The old lighthouse keeper painted the wooden stairs blue.");
            chat.println("general: A quiet fisherman repaired his torn nets before dawn.");
            chat.println("Server Area/rules: Every player must respect the other members of this server.");
            chat.println("Server Area/chat-live-eu: Our new neighbours bought a noisy little puppy.");
            chat.println("Information Area/news: The city library opens a second floor next spring.");
            chat.println("Public Area/general: My sister finally passed her driving test today.");
            chat.println("Public Area/general: see you all at 9PM*");
            // Four of the seven lines must reach the buffer, yet the count of 15 below allows only
            // three learnt sentences, so one buffered line is not stored.
            waitFor(() -> MessageResponseHandler.getMessageBuffer().size() == 4);
        }
        // The intake empties the buffer when it starts, and holds the handler until it has stored
        // what it learnt.
        waitFor(() -> MessageResponseHandler.getMessageBuffer().isEmpty());
        // Entering and leaving an empty block on the handler waits until the intake lets go of it,
        // which happens only after it has stored what it learnt.
        synchronized (MYSQLDatahandler.instance)
        {
        }
        Collection<String> learnt = DataMapper.getAllStrings().values();
        // 12 seeded sentences plus 3 learnt ones; the list is given as the failure message.
        assertEquals(15, learnt.size(), learnt.toString());
        assertTrue(learnt.containsAll(Arrays.asList("Our new neighbours bought a noisy little puppy.",
                "The city library opens a second floor next spring.", "My sister finally passed her driving test today.")));
    }

    @Test
    @Order(3)
    public void mentionsAndMinorTestGetAStoredSentenceAndTheBotIgnoresItself() throws Exception
    {
        // (?s) lets .* span lines, so the whole output collapses to the digits in the logged in as
        // <@id> line.
        String botId = output.toString(StandardCharsets.UTF_8).replaceAll("(?s).*logged in as <@(\\d+)>.*", "$1");
        chat.println("Random/general: nobody asked the bot anything here");
        chat.println("Public Area/minor-test: what do you think about cats");
        chat.println("DM: nobody asked the bot anything here either");
        chat.println("DM: <@" + botId + "> do you like pizza");
        chat.println("Random/general: <@" + botId + "> tell me something about football");
        // Waits until the newest reply comes from Random/general, the channel of the last line
        // typed.
        waitFor(() -> replies().size() >= 3 && replies().get(replies().size() - 1).startsWith("Random/general"));
        List<String> replies = replies();
        // Exactly three replies: the minor-test line without a mention and the two mentioned
        // lines; the unmentioned general and DM lines get none.
        assertEquals(3, replies.size(), replies.toString());
        assertTrue(replies.get(0).startsWith("Public Area/minor-test | "));
        assertTrue(replies.get(1).startsWith("DM | "));
        for (String reply : replies)
        {
            // The text after the separator must be one of the stored sentences, which by now
            // include the learnt ones.
            assertTrue(DataMapper.getAllStrings().containsValue(reply.substring(reply.indexOf(" | ") + 3)), reply);
        }
        // The user's message in the permitted channel waits in the buffer; the direct messages and
        // the bot's replies do not.
        assertEquals(1, MessageResponseHandler.getMessageBuffer().size());
    }
}
