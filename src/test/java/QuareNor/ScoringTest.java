/*
 * Exercises SentimentAnalyzerTest, LevenshteinDistance and MYSQLDatahandler's caching with the
 * real CoreNLP models, which loadModels loads once on the shared instance. score annotates a pair
 * the same way for every test, with the jmwe annotations optional, so calls differ only in what a
 * test changes. The tests assert orderings and equalities, not exact scores.
 */
package QuareNor;

import PresentationLayer.DiscordHandlerTest;

import QuareNor.StanfordParser.SentimentAnalyzerTest;

import com.google.common.collect.MapMaker;

import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pair scoring and edit distances, through the pipelines that shiftReduceParserInitiate builds.
 */
public class ScoringTest
{
    private static StanfordCoreNLP pipelineJMWE;

    @BeforeAll
    public static void loadModels() throws Exception
    {
        // The pipelines must exist before score or the handler tests use them.
        MYSQLDatahandler.instance.shiftReduceParserInitiate();
        MYSQLDatahandler.instance.instantiateExecutor();
        // pipelineJMWE has no getter, so it is read by reflection; field.get(null) works only
        // because the field is static.
        Field field = MYSQLDatahandler.class.getDeclaredField("pipelineJMWE");
        field.setAccessible(true);
        pipelineJMWE = (StanfordCoreNLP) field.get(null);
    }

    private static Annotation annotate(StanfordCoreNLP pipeline, String str)
    {
        Annotation annotation = new Annotation(str);
        pipeline.annotate(annotation);
        return annotation;
    }

    /**
     * The score of a pair annotated as the cache annotates it; without jmwe annotations when
     * withJMWE is false.
     */
    private static double score(String str, String str1, boolean withJMWE)
    {
        // The SimilarityMatrix starts at 0.0 and call overwrites it.
        return new SentimentAnalyzerTest(str, str1, new SimilarityMatrix(str, str1),
                withJMWE ? annotate(pipelineJMWE, str) : null, withJMWE ? annotate(pipelineJMWE, str1) : null,
                annotate(MYSQLDatahandler.getPipeline(), str), annotate(MYSQLDatahandler.getPipeline(), str1),
                annotate(MYSQLDatahandler.getPipelineSentiment(), str), annotate(MYSQLDatahandler.getPipelineSentiment(), str1))
                .call().getDistance();
    }

    @Test
    public void aSentenceScoresHighestWithItselfThenWithARelatedOne()
    {
        String sentence = "The dog chased the cat across the garden.";
        // An identical pair reaches the top value of every term that has values, plus 1 for equal
        // sentiment.
        double self = score(sentence, sentence, true);
        double related = score(sentence, "A dog chased a small cat around the garden.", true);
        double unrelated = score(sentence, "Stock prices fell sharply in London on Monday.", true);
        assertTrue(self > related, self + " > " + related);
        assertTrue(related > unrelated, related + " > " + unrelated);
    }

    @Test
    public void missingAnnotationsAreMadeOnTheSpot() throws Exception
    {
        String str = "I never eat breakfast before noon.";
        String str1 = "Breakfast is the best meal of the day.";
        SimilarityMatrix SMX = new SentimentAnalyzerTest(str, str1, new SimilarityMatrix(str, str1),
                null, null, null, null, null, null).call();
        assertEquals(score(str, str1, false), SMX.getDistance(), 1e-9);
    }

    @Test
    public void sharedMultiWordExpressionsRaiseTheScore()
    {
        String str = "My brother gave up smoking last year.";
        String str1 = "She finally gives up the old car.";
        // The jmwe term can only raise a score by a shared expression, so this pair must share one
        // from the index. The plain sentence shares none with str1, so the term adds 5 * 0 and
        // both scores match.
        assertTrue(score(str, str1, true) > score(str, str1, false));
        String plain = "The river flows quietly through the valley.";
        assertEquals(score(plain, str1, false), score(plain, str1, true), 1e-9);
    }

    @Test
    public void learntSentencesAreEachPickedInTurnForScoring() throws Exception
    {
        // A new handler, apart from the shared instance, so the sizes checked below start from its
        // own state.
        MYSQLDatahandler handler = new MYSQLDatahandler();
        handler.instantiateExecutor();
        // A new buffer keeps messages left by other tests out of this one.
        MessageResponseHandler.setMessageBuffer(new MapMaker().concurrencyLevel(2).makeMap());
        for (String str : DiscordHandlerTest.STORED)
        {
            // Every message uses the same id 1, yet all 12 are cached, as the assertion below
            // checks.
            MessageResponseHandler.addMessage("Message (id: 1, content: " + str + ")");
        }
        // Moves the buffered messages into the string cache: 12 messages give 12 strings.
        handler.checkIfUpdateStrings();
        assertEquals(12, handler.getstringCacheSize());
        // Each call scores the first sentence that has no row yet.
        for (int i = 1; i <= 11; i++)
        {
            handler.checkIfUpdateMatrixes();
            assertEquals(i, handler.getScoreMatrixSize());
        }
    }

    @Test
    public void editDistanceFindsTheClosestCachedString()
    {
        // kitten to sitting takes k to s, e to i and one added g, 3 edits; an empty lhs costs one
        // insertion per character, 5.
        assertEquals(3, new LevenshteinDistance("kitten", "sitting").computeLevenshteinDistance());
        assertEquals(5, new LevenshteinDistance("", "hello").computeLevenshteinDistance());
        ConcurrentMap<Integer, String> cache = new MapMaker().concurrencyLevel(2).makeMap();
        cache.put(0, "how are you doing today");
        cache.put(1, "how are you today");
        cache.put(2, "something else entirely");
        // tday is one insertion away from today, so the shorter cached string wins; a sentence far
        // from all three gives the empty string.
        assertEquals("how are you today", MYSQLDatahandler.instance.mostSimilar("how are you tday", cache));
        assertEquals("", MYSQLDatahandler.instance.mostSimilar("a completely different sentence", cache));
    }
}
