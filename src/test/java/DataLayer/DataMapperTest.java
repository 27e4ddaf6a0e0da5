/*
 * Runs against a live database. emptyTables resets both tables. One test writes sentences and
 * scores and checks the maps read back, and the other points db.url at a port with no database and
 * checks how each method fails. DiscordHandlerTest also calls emptyTables, so runs of the two
 * against one database affect each other.
 */
package DataLayer;

import QuareNor.CustomError;
import QuareNor.SimilarityMatrix;

import com.google.common.collect.MapMaker;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Stores and reads through DataMapper in the running database that db.url names.
 */
public class DataMapperTest
{
    /**
     * Creates the tables and empties them.
     */
    public static void emptyTables() throws Exception
    {
        DataMapper.createTables();
        // This connection takes db.url from the property but uses fixed credentials, so it matches
        // DataMapper only while db.user and db.password are unset or equal to them.
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url"), "quarenor", "quarenor");
                Statement statement = connection.createStatement())
        {
            // DELETE keeps the auto-increment counters, so ids keep rising across runs;
            // getAllStrings numbers rows from 0 anyway, which is why keys 0 to 2 can be expected.
            statement.execute("DELETE FROM Sentences");
            statement.execute("DELETE FROM WordMatrix");
        }
    }

    @Test
    public void sentencesAndScoresAreReadBackAsTheCacheUsesThem() throws Exception
    {
        emptyTables();
        ConcurrentMap<Integer, String> strings = new MapMaker().concurrencyLevel(2).makeMap();
        strings.put(1, "first sentence");
        // The emoji takes four bytes in UTF-8, which exercises the utf8mb4 character set.
        strings.put(2, "second sentence with an emoji 😀");
        strings.put(3, "third sentence");
        DataMapper.InsertMYSQLStrings(strings);
        ConcurrentMap<Integer, SimilarityMatrix> scores = new MapMaker().concurrencyLevel(2).makeMap();
        scores.put(1, new SimilarityMatrix("first sentence", "third sentence", 2.5));
        scores.put(2, new SimilarityMatrix("third sentence", "second sentence with an emoji 😀", -1.25));
        scores.put(3, new SimilarityMatrix("first sentence", "second sentence with an emoji 😀", 7.0));
        DataMapper.insertSementicMatrixes(scores);

        Map<Integer, String> allStrings = DataMapper.getAllStrings();
        // Map equality ignores order, but the keys are positions, so this still checks that rows
        // come back in stored order, with keys 1 to 3 turned into 0 to 2.
        assertEquals(Map.of(0, "first sentence", 1, "second sentence with an emoji 😀", 2, "third sentence"), allStrings);
        LinkedHashMap<String, LinkedHashMap<String, Double>> relationScores = DataMapper.getAllRelationScores();
        // Comparing toString checks order as well: first sentence gathers both of its pairs in
        // stored order, and third sentence, first seen in the second row, comes after it.
        assertEquals("{first sentence={third sentence=2.5, second sentence with an emoji 😀=7.0}, "
                + "third sentence={second sentence with an emoji 😀=-1.25}}", relationScores.toString());
    }

    @Test
    public void anUnreachableDatabaseFailsTheWritesAndReadsNoScores()
    {
        String url = System.getProperty("db.url");
        // No database listens on this port, so every getConnection throws; finally restores the
        // property for later tests.
        System.setProperty("db.url", "jdbc:mysql://localhost:1/quarenor");
        try
        {
            ConcurrentMap<Integer, String> strings = new MapMaker().concurrencyLevel(2).makeMap();
            strings.put(1, "never stored");
            assertThrows(CustomError.class, () -> DataMapper.InsertMYSQLStrings(strings));
            // getAllStrings throws, while getAllRelationScores logs the failure and returns an
            // empty map.
            assertThrows(CustomError.class, () -> DataMapper.getAllStrings());
            assertTrue(DataMapper.getAllRelationScores().isEmpty());
        }
        finally
        {
            System.setProperty("db.url", url);
        }
    }
}
