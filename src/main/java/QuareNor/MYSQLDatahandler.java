/*
 * Keeps a corpus of cached strings and a score matrix over pairs of them, and uses both to pick a
 * reply to an incoming message. shiftReduceParserInitiate loads the Stanford models and builds
 * three CoreNLP pipelines, and instantiateExecutor creates the ForkJoinPool; everything else needs
 * both to have run. initiateMYSQL fills the string cache and the matrix through DataMapper, and
 * instantiateAnnotationMap then annotates each string once per pipeline into caches keyed by the
 * string's text. checkIfUpdateStrings moves buffered messages through four filters into the cache
 * and the database. checkIfUpdateMatrixes scores pairs still missing from the matrix by submitting
 * SentimentAnalyzerTest workers, and getResponseMsg answers from the matrix or, failing that, from
 * fresh scoring.
 */
package QuareNor;

import DataLayer.DataMapper;

import QuareNor.StanfordParser.SentimentAnalyzerTest;

import com.google.common.base.Stopwatch;
import com.google.common.collect.MapMaker;

import edu.stanford.nlp.ie.AbstractSequenceClassifier;
import edu.stanford.nlp.ie.crf.CRFClassifier;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.ling.Word;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.parser.shiftreduce.ShiftReduceParser;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;
import edu.stanford.nlp.trees.GrammaticalStructureFactory;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreebankLanguagePack;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MYSQLDatahandler
{
    
    
    /**
     * Intake interval for checkIfUpdateStrings: 6 minutes converted to 360 seconds.
     */
    public final static long EXPIRE_TIME_IN_SECONDS = TimeUnit.SECONDS.convert(6, TimeUnit.MINUTES);
    /**
     * Reload interval for the score matrix: 10 hours converted to 36000 seconds.
     */
    public final static long RELOAD_TIME_IN_SECONDS = TimeUnit.SECONDS.convert(10, TimeUnit.HOURS);
    /**
     * Shared instance, created when the class loads; its constructor replaces the static
     * annotation caches.
     */
    public static MYSQLDatahandler instance = new MYSQLDatahandler();
    /**
     * Set again on each checkIfUpdateMatrixes call and true only when that call reloaded the
     * matrix, which suppresses scoring for that call.
     */
    private volatile boolean refreshMatrixFromDB;
    /**
     * Rotating index used when no cached string lacks a row; being static, it carries over between
     * calls and instances.
     */
    private static int secondaryIterator = 0;

    /**
     * Cached strings keyed by integer, with keys following load order as described in
     * checkIfUpdateStrings; checkIfUpdateMatrixes also looks strings up by key.
     */
    private final ConcurrentMap<Integer, String> stringCache;
    /**
     * Output of the main pipeline for each cached string, keyed by the string's exact text; a
     * string that was never annotated looks up as null.
     */
    private static ConcurrentMap<String, Annotation> pipelineAnnotationCache;
    /**
     * Output of the sentiment pipeline, keyed and filled in the same way as the main pipeline
     * cache.
     */
    private static ConcurrentMap<String, Annotation> pipelineSentimentAnnotationCache;
    /**
     * Output of the multi-word-expression pipeline, keyed and filled in the same way as the other
     * two caches.
     */
    private static ConcurrentMap<String, Annotation> jmweAnnotationCache;
    /**
     * Row key is one string of a pair and inner key the other, mapped to its score. Each pair is
     * stored in one direction only, so every lookup here checks both directions.
     */
    private LinkedHashMap<String, LinkedHashMap<String, Double>> scoreMatrix = new LinkedHashMap<>();
    /**
     * Created unstarted, so the first checkIfUpdateStrings call passes the not-running test and
     * takes in messages at once.
     */
    private final Stopwatch stopwatch = Stopwatch.createUnstarted();
    /**
     * Started at construction, so the first matrix reload happens 10 hours after the handler is
     * built.
     */
    private final Stopwatch reloadStopwatch = Stopwatch.createStarted();
    /**
     * Stays null until instantiateExecutor runs; every submit in this class goes through it.
     */
    private ForkJoinPool executor;
    /**
     * Model paths are resource names that the Stanford loaders resolve, typically from the models
     * jar on the classpath.
     */
    private static String shiftReduceParserPath = "edu/stanford/nlp/models/srparser/englishSR.ser.gz";
    private static String sentimentModel = "edu/stanford/nlp/models/sentiment/sentiment.ser.gz";
    private static String lexParserEnglishRNN = "edu/stanford/nlp/models/lexparser/englishRNN.ser.gz";
    private static String taggerPath = "edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger";
    private static String nerModel = "edu/stanford/nlp/models/ner/english.all.3class.distsim.crf.ser.gz";    
    /**
     * The system property jmweIndexData overrides this default index file.
     */
    private static String jmweIndexData = System.getProperty("jmweIndexData", "/home/javatests/lib/mweindex_wordnet3.0_semcor1.6.data");
     private static String jmweIndexDataLocalTest  = "E:/java8/Projects/mweindex_wordnet3.0_semcor1.6.data";
    private static MaxentTagger tagger;
    private static ShiftReduceParser model;
    /**
     * Passed to both parser loaders; -maxLength limits the sentence length, in tokens, that the
     * parser accepts.
     */
    private static String[] options = { "-maxLength", "100" };
    private static Properties props = new Properties();
    private static Properties propsSentiment = new Properties();
    private static Properties propsJMWE = new Properties();
    private static GrammaticalStructureFactory gsf;
    private static LexicalizedParser lp;
    private static TreebankLanguagePack tlp;
    private static AbstractSequenceClassifier<CoreLabel> classifier;
    private static StanfordCoreNLP pipeline;
    private static StanfordCoreNLP pipelineSentiment;
    private static StanfordCoreNLP pipelineJMWE;

    /**
     * Builds Guava concurrent maps with concurrency level 2. Because three of the caches are
     * static, each new instance discards the annotations of any earlier one.
     */
    public MYSQLDatahandler()
    {
        stringCache = new MapMaker().concurrencyLevel(2).makeMap();
        jmweAnnotationCache = new MapMaker().concurrencyLevel(2).makeMap();
        pipelineAnnotationCache = new MapMaker().concurrencyLevel(2).makeMap();
        pipelineSentimentAnnotationCache = new MapMaker().concurrencyLevel(2).makeMap();
    }     
    
    /**
     * Loads every model and builds the three pipelines, which takes a long time. It must finish
     * before any annotation, before removeSlacks and before the static getters return anything but
     * null.
     */
    public void shiftReduceParserInitiate()
    {
            
            try {
                // If the load raises ClassCastException, the error is logged, classifier stays as
                // it was and the remaining models still load.
                classifier = CRFClassifier.getClassifierNoExceptions(nerModel);
            }
            catch (ClassCastException ex) {
                Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        // Shift-reduce parser, used directly by removeSlacks and through the main pipeline.
        model = ShiftReduceParser.loadModel(shiftReduceParserPath, options);
        tagger = new MaxentTagger(taggerPath);
        lp = LexicalizedParser.loadModel(lexParserEnglishRNN, options);
        // The grammatical structure factory comes from the language pack of the RNN lexicalized
        // parser.
        tlp = lp.getOp().langpack();
        gsf = tlp.grammaticalStructureFactory();
        // Main pipeline: the shift-reduce model, sentences up to 100 tokens and binarized trees,
        // with lemmas but no sentiment.
        props.setProperty("parse.model", shiftReduceParserPath);
        props.setProperty("parse.maxlen","100");
        props.setProperty("parse.binaryTrees","true");
        props.setProperty("annotators", "tokenize,ssplit,pos,lemma,parse");                
        // Sentiment pipeline: the RNN lexicalized parser, dependency parsing and the sentiment
        // model; only the listed annotators run.
        propsSentiment.setProperty("parse.model", lexParserEnglishRNN);
        propsSentiment.setProperty("ner.model", nerModel);
        propsSentiment.setProperty("sentiment.model", sentimentModel);
        propsSentiment.setProperty("parse.maxlen","100");
        propsSentiment.setProperty("annotators", "tokenize,ssplit,pos,parse,depparse,sentiment");                
        // The multi-word-expression annotator is registered by class name and reads its index from
        // jmweIndexData, with underscores replaced by "-".
        propsJMWE.setProperty("customAnnotatorClass.jmwe", "edu.stanford.nlp.pipeline.JMWEAnnotator");
        propsJMWE.setProperty("customAnnotatorClass.jmwe.verbose", "false");
        propsJMWE.setProperty("customAnnotatorClass.jmwe.underscoreReplacement", "-");
        propsJMWE.setProperty("customAnnotatorClass.jmwe.indexData", jmweIndexData);
        propsJMWE.setProperty("customAnnotatorClass.jmwe.detector", "Exhaustive");
        propsJMWE.setProperty("annotators", "tokenize, ssplit, pos, lemma, jmwe");                
        // Each constructor call loads its annotators' models, so the three pipelines are built
        // once here and then shared through the static fields.
        pipeline = new StanfordCoreNLP(props);
        pipelineSentiment = new StanfordCoreNLP(propsSentiment);        
        pipelineJMWE = new StanfordCoreNLP(propsJMWE);
        
    }
    
    public static AbstractSequenceClassifier<CoreLabel> getClassifier() {
        return classifier;
    }

    public static void setClassifier(AbstractSequenceClassifier<CoreLabel> classifier) {
        MYSQLDatahandler.classifier = classifier;
    }

     /**
      * Parallelism equals the processor count, no uncaught-exception handler is set, and asyncMode
      * false keeps the default LIFO order for tasks queued locally.
      */
     public void instantiateExecutor(){         
              executor = new ForkJoinPool(Runtime.getRuntime().availableProcessors(),
               ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, false);
         
     } 
    
     public static GrammaticalStructureFactory getGsf()
     {
         return gsf;
     } 
     
    
    public static StanfordCoreNLP getPipeline()
    {
        return pipeline;
    }     
    
    public static StanfordCoreNLP getPipelineSentiment()
    {
        return pipelineSentiment;
    }    

    
     public static MaxentTagger getTagger()
     {
         return tagger;
     }     
    
      public static ShiftReduceParser getModel()
     {
         return model;
     }     
    
    /**
     * Reads every stored string through DataMapper, which supplies the keys for stringCache.
     */
    private Map<Integer, String> getCache() throws SQLException, IOException, CustomError
    {
       return DataMapper.getAllStrings();
    }

    
    public int getScoreMatrixSize()
    {
        return this.scoreMatrix.size();
    }
    
    public int getstringCacheSize()
    {
        return this.stringCache.size();
    }
    
    /**
     * Creates tables, loads strings into the cache and replaces the score matrix. A CustomError is
     * logged and not rethrown, so a failure in getCache leaves the matrix as it was.
     */
    public void initiateMYSQL() throws SQLException, IOException
    {
        try 
        {
            DataMapper.createTables();
            stringCache.putAll(getCache());            
             this.scoreMatrix = DataMapper.getAllRelationScores();
        } 
        catch (CustomError ex) {
            Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    

    }
    
    
    /**
     * Must run after initiateMYSQL and shiftReduceParserInitiate. Each string gets a separate
     * Annotation object per pipeline because each pipeline adds its own layers. All work runs on
     * the calling thread, and a duplicate string only overwrites its own entry.
     */
    public void instantiateAnnotationMap() {
        stringCache.values().forEach(str ->
        {
            System.out.println("str annotation jmwe: " + str + "\n");
            Annotation strAnno = new Annotation(str);
            pipelineJMWE.annotate(strAnno);
            jmweAnnotationCache.put(str, strAnno);
        });
        stringCache.values().forEach(str ->
        {
            System.out.println("str annotation pipeline: " + str +"\n");
            Annotation strAnno = new Annotation(str);
            pipeline.annotate(strAnno);
            pipelineAnnotationCache.put(str, strAnno);
        });
                
            stringCache.values().forEach(str ->{
            System.out.println("str annotation pipelinesentiment: " + str +"\n");            
            Annotation strAnno = new Annotation(str);
            pipelineSentiment.annotate(strAnno);
            pipelineSentimentAnnotationCache.put(str, strAnno);
            });       
    }

    /**
     * Synchronized together with checkIfUpdateStrings and getResponseMsg, so the cache and the
     * matrix are not changed during intake or while a reply is chosen. Each call scores one
     * selected string against every cached string that lacks a score with it in either direction.
     */
    public synchronized void checkIfUpdateMatrixes()
    {
 
        refreshMatrixFromDB = false;
        int counter = 0;
          
          // After 10 hours the matrix is reloaded from the database and no new pairs are scored on
          // this call. reloadStopwatch then counts the next 10 hours from zero.
          if(reloadStopwatch.elapsed(TimeUnit.SECONDS) >= RELOAD_TIME_IN_SECONDS)
          {
               refreshMatrixFromDB = true;
               this.scoreMatrix = DataMapper.getAllRelationScores();
               reloadStopwatch.reset().start();
          }
          
       // Scoring starts only once more than 10 strings are cached and only on calls that did not
       // reload the matrix.
       if(stringCache.values().size() > 10 && !refreshMatrixFromDB)
         {

            // Finds the first string, in the map's iteration order, that has no row of its own;
            // position counts values in that order.
            int selectUpdate = -1;
            int position = 0;
            for(String str : stringCache.values())
            {
                boolean updatepresent = false;
                for(String strlocal : scoreMatrix.keySet())
                {
                    if(strlocal.equals(str))
                    {
                        updatepresent = true;
                        break;
                    }
                }
                if(!updatepresent)
                {
                    selectUpdate = position;
                    break;
                }
                position++;
            }
            
            
            // Falls back to the rotating index when every string has a row, or when the first
            // rowless one is in the last position. With 20 strings and secondaryIterator at 19, 19
            // + 1 >= 20 resets it to 0, so selectUpdate is 0 and the index becomes 1; the index
            // therefore cycles from 0 to 18.
            if(selectUpdate == -1 || selectUpdate+1 == stringCache.size())
            {                
                    if(secondaryIterator + 1 >= stringCache.size())
                    {
                        secondaryIterator = 0;
                    }
                    selectUpdate = secondaryIterator;
                    secondaryIterator++;
            }
            ConcurrentMap<Integer,String> strIndexNavigator = new MapMaker().concurrencyLevel(2).makeMap();
            // The selected position is used as a cache key here; an absent key yields null.
            String selected = stringCache.getOrDefault(selectUpdate, null);
            
            if(selected == null)
            {
                // nextInt(size - 1) yields 0 to size - 2, and the earlier size check of more than
                // 10 keeps the bound positive.
                selected = stringCache.get(new Random().nextInt(stringCache.size()-1));
            }
            // The navigator holds only one string, so each call fills in at most one row.
            strIndexNavigator.put(0, selected);
            
            
            // Both maps are keyed from 1 by their current size, so keys follow insertion order.
            ConcurrentMap<Integer, SimilarityMatrix> matrixUpdateList = new MapMaker().concurrencyLevel(2).makeMap();
            ConcurrentMap<Integer, Future<SimilarityMatrix>> futures = new MapMaker().concurrencyLevel(2).makeMap();
            strIndexNavigator.values().forEach((str) -> 
            {
                // The selected string is paired with every other cached string, in stream order;
                // identical text is skipped.
                stringCache.values().stream().filter((str1) -> (!str.equals(str1))).forEachOrdered((str1) -> 
                {    
                    boolean present = false;  
                findPair:
                    {
                        // Forward check: is the partner already a key in the selected string's
                        // row?
                        LinkedHashMap<String, Double> row = scoreMatrix.getOrDefault(str, null);
                        if (row != null) 
                        {
                            for (String strkey : row.keySet()) 
                            {
                                if (strkey.equals(str1)) 
                                {
                                    present = true;
                                    break findPair;
                                }
                            }
                        }
                    }
                    
                findReversePair:
                    {                            
                        // Reverse check, made only when the forward one failed: is the selected
                        // string a key in the partner's row?
                        if(!present)
                        {           
                            LinkedHashMap<String, Double> row = scoreMatrix.getOrDefault(str1, null);
                            if (row != null) 
                            {
                                for (String strkey : row.keySet()) 
                                {
                                    if (strkey.equals(str)) 
                                    {
                                        present = true;
                                        break findReversePair;
                                    }
                                }
                            }
                        }
                    }
                    
                    
                    // A placeholder score of 0.0 is stored before the worker runs. This creates
                    // the row that the result step reads, and it makes the next call see this
                    // string as having a row.
                    if(!present)
                    {                        
                        LinkedHashMap<String, Double> row = scoreMatrix.getOrDefault(str, null);
                        if(row == null)
                        {
                            row = new LinkedHashMap<>();
                        }
                        row.put(str1, 0.0);                       
                        scoreMatrix.put(str, row);                        

                    SimilarityMatrix SMX = new SimilarityMatrix(str, str1);
                    // The worker receives the cached annotations of both strings from all three
                    // pipelines.
                    Callable<SimilarityMatrix> worker = new SentimentAnalyzerTest(str, str1, SMX, jmweAnnotationCache.get(str), 
                            jmweAnnotationCache.get(str1), pipelineAnnotationCache.get(str), pipelineAnnotationCache.get(str1), 
                            pipelineSentimentAnnotationCache.get(str), pipelineSentimentAnnotationCache.get(str1));              
                    futures.put(futures.size() + 1,executor.submit(worker));
                }
                                 });
            });
            System.out.println("finished worker assignment, futures size: " +futures.size() + "\n");
              // Results are collected in submission order, each waiting at most 20 seconds. A
              // failed or timed-out pair keeps its 0.0 placeholder in memory and is not sent to
              // the database.
              for(Future<SimilarityMatrix> future : futures.values()) 
            {
                SimilarityMatrix SMX;
                try 
                {
                    SMX = future.get(20, TimeUnit.SECONDS);
                } 
                catch (InterruptedException | ExecutionException | TimeoutException ex) 
                {
                    Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
                    SMX = null;
                }
              
            
                System.out.println("counter: " + counter + "\nSMX: " + (SMX == null ? "SMX null\n" : "SMX not null\n"));
                counter++;
                
                
                // Replaces the placeholder with the computed distance, reusing the row that the
                // placeholder step created.
                if (SMX != null) 
                {          
                    
                //mapupdate/addnew
                    LinkedHashMap<String, Double> row = scoreMatrix.getOrDefault(SMX.getPrimaryString(), null);
                    row.put(SMX.getSecondaryString(), SMX.getDistance());
                    scoreMatrix.put(SMX.getPrimaryString(),row);
                    matrixUpdateList.put(matrixUpdateList.size() + 1, SMX);                
                }
            }
            try
            {
                // Only pairs that scored in this call are persisted, and nothing is written when
                // none did.
                if(!matrixUpdateList.isEmpty())
                {
                    DataMapper.insertSementicMatrixes(matrixUpdateList);
                    System.out.println("finished datamapper semetic insert");
                }
            } 
            catch (CustomError ex) 
            {
                Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
            }
           
        }        
    }
    
    
     
    /**
     * Moves buffered messages into the cache. It runs when 360 seconds have passed or when the
     * stopwatch is not running.
     */
    public synchronized void checkIfUpdateStrings() throws CustomError
    {
        
        if (stopwatch.elapsed(TimeUnit.SECONDS) >= EXPIRE_TIME_IN_SECONDS || !stopwatch.isRunning()) 
        {    
             ConcurrentMap<Integer, String> str = MessageResponseHandler.getMessageBuffer();
             // The shared buffer is swapped for an empty one before the filters run, so a message
             // that comes in meanwhile waits for the next intake.
             MessageResponseHandler.setMessageBuffer(new MapMaker().concurrencyLevel(2).makeMap());
             // Order matters: cutContent extracts the message text, filterContent strips markers
             // and short items, removeSlacks keeps grammatically varied strings that are new, and
             // verifyCalculationFitness keeps strings whose trial scorings mostly finish.
             str = cutContent(str);
             str = filterContent(str);
             str = removeSlacks(str);
             str = verifyCalculationFitness(str);
             try 
             {
                 // A storage error is logged, and the strings are still added to the in-memory
                 // cache below.
                 DataMapper.InsertMYSQLStrings(str);
             } 
             catch (CustomError ex) 
             {
                 Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
             }
             // New strings are keyed by their position, as the strings read from the database are:
             // with 20 cached strings (keys 0 to 19) the next keys are 20, 21 and so on.
             int j = stringCache.size();  
             for(String str1 : str.values())
             {
                 stringCache.put(j, str1);
                 j++;
                 // Each new string is annotated by all three pipelines, as
                 // instantiateAnnotationMap does at startup, so later scoring finds its
                 // annotations.
                 Annotation strAnno = new Annotation(str1);
                 pipelineJMWE.annotate(strAnno);
                 jmweAnnotationCache.put(str1, strAnno);
                strAnno = new Annotation(str1);
                 pipeline.annotate(strAnno);
                 pipelineAnnotationCache.put(str1, strAnno);
                 strAnno = new Annotation(str1);
                 pipelineSentiment.annotate(strAnno);
                 pipelineSentimentAnnotationCache.put(str1, strAnno);                 
             }          
            // Guava's reset zeroes and stops the stopwatch, so the call after a reset finds it not
            // running, takes in messages and starts it again.
            if(!stopwatch.isRunning())
            {
                stopwatch.start();
            }
            else
            {
                stopwatch.reset();
            }
        }
    }
    /**
     * Picks a reply. A cached string within edit distance 8 of the message is matched to its
     * best-scored partner in the matrix. Failing that, the message is scored live against every
     * cached string and the best partner is returned.
     */
    public synchronized String getResponseMsg(String str) throws CustomError
    {             
        str = str.trim();      
         // A message that starts with "<@" keeps only the text after the first "> ". For "<@12>
         // hi" that is "hi"; without "> ", indexOf gives -1, so only the leading "<" is dropped.
         if(str.startsWith("<@"))
         {
             str = str.substring(str.indexOf("> ") + 2);
         }
         // Starts far below any expected score, so the first real distance always replaces it.
         double Score = -10000;  
         // An empty primary string in this placeholder marks that no stored pair has been chosen.
         SimilarityMatrix SMXreturn = new SimilarityMatrix("", "");
         System.out.println("pre mostSimilarSTR " + "\n");
         String mostSimilarSTR = mostSimilar(str, stringCache);
         if(mostSimilarSTR != null && !mostSimilarSTR.isEmpty())
         {
            System.out.println("mostSimilarSTR; " + mostSimilarSTR +"\n");
            // Best score in the matched string's own row, where the match is the first string of
            // each pair.
            LinkedHashMap<String, Double> row = scoreMatrix.getOrDefault(mostSimilarSTR, null);    
            if(row != null)
            {
                for(Map.Entry<String, Double> scoreEntry : row.entrySet()) 
                {
                    double smxDistance = scoreEntry.getValue(); 
                    if(smxDistance > Score)
                    {
                        Score = smxDistance;
                        SMXreturn = new SimilarityMatrix(mostSimilarSTR, scoreEntry.getKey(), smxDistance);
                    }

                }
            } 
            // Then every row is scanned for the match as the second string of a pair. The strict
            // comparison keeps the earlier entry on a tie.
            for(Map.Entry<String, LinkedHashMap<String, Double>> rowEntry : scoreMatrix.entrySet())
            {
                LinkedHashMap<String, Double> value = rowEntry.getValue();
                for(Map.Entry<String, Double> scoreEntry : value.entrySet())
                {
                       if(scoreEntry.getKey().equals(mostSimilarSTR)){
                       double smxDistance = scoreEntry.getValue();
                       if(smxDistance > Score)
                       {
                            Score = smxDistance;
                            SMXreturn = new SimilarityMatrix(rowEntry.getKey(), scoreEntry.getKey(), smxDistance);
                         }
                        }                
                }              
            }

            // The reply is whichever side of the winning pair is not the matched string.
            if(!SMXreturn.getPrimaryString().isEmpty())
            {
                if(SMXreturn.getPrimaryString().equals(mostSimilarSTR))
                {
                    return SMXreturn.getSecondaryString();
                }
                return SMXreturn.getPrimaryString();
            } 
        }
        
           
        // no stored match close enough, score the message against every cached string
        System.out.println("none within 8 range");
        // Live path: the message is scored against every cached string except its exact copy,
        // using whatever annotations the caches hold under the message's text.
        ConcurrentMap<Integer, Future<SimilarityMatrix>> futureslocal = new MapMaker().concurrencyLevel(2).makeMap();        
        for (String str1 : stringCache.values()) 
        {
              if(!str.equals(str1))
              {
                Callable<SimilarityMatrix> worker = new SentimentAnalyzerTest(str, str1, 
                        new SimilarityMatrix(str, str1), jmweAnnotationCache.get(str), jmweAnnotationCache.get(str1), 
                        pipelineAnnotationCache.get(str), pipelineAnnotationCache.get(str1), pipelineSentimentAnnotationCache.get(str), pipelineSentimentAnnotationCache.get(str1));
                futureslocal.put(futureslocal.size() + 1, executor.submit(worker));
              }
        }

         int index = 0;         
         // Keeps the highest distance; a failure or a 20-second timeout is printed and skipped.
         for(Future<SimilarityMatrix> future : futureslocal.values())
         {
             SimilarityMatrix SMX;
                try 
                {
                    SMX = future.get(20, TimeUnit.SECONDS);
                } 
                catch ( InterruptedException | ExecutionException | TimeoutException  ex) 
                {
                    System.out.println("ex: " + ex.getMessage() + "\n");
                    SMX = null;
                }
                if(SMX != null)
                {
                    double distance = SMX.getDistance();
                    System.out.println("index: " + index+"\n" + "futures size: " + futureslocal.values().size() + "\n" + "Score: " + SMX.getDistance() + "\n" + "Secondary: " + SMX.getSecondaryString() + "\n" + "Primary: " + SMX.getPrimaryString() + "\n");
                    if(distance > Score)
                    {
                        Score = distance;
                        SMXreturn = SMX;
                    }                    
                }
                index++;                 
         }

         System.out.println("Reached end: secondary: " + SMXreturn.getSecondaryString() 
                 + "\n" + "PrimarY: "+ SMXreturn.getPrimaryString() + "\n" + "Score: " + SMXreturn.getDistance());                
          // If no future returned a result, this is the secondary string of the empty placeholder
          // created at the start.
          return SMXreturn.getSecondaryString();
    }


    /**
     * Submits one LevenshteinDistance task per string and keeps the result with the smallest
     * distance strictly below 8. On a tie the earlier submission wins: for distances 5, 3, 3 the
     * first 3 is kept. Returns an empty string when no distance is below 8.
     */
    public String mostSimilar(String toBeCompared, ConcurrentMap<Integer, String> concurrentStrings) 
    {             
        int minDistance = 8;
        String similar = "";          
        ConcurrentMap<Integer, Future<DistanceObject>> futures = new MapMaker().concurrencyLevel(2).makeMap();
        concurrentStrings.values().stream().map((str) -> new LevenshteinDistance(str, toBeCompared, new DistanceObject())).forEachOrdered((worker) -> 
        {
            futures.put(futures.size() + 1,executor.submit(worker));
        });
    
        for (Future<DistanceObject> future : futures.values()) 
        {
            try 
            {
              // Waits without a time limit; a null result or a failed task is skipped through the
              // catch below.
              DistanceObject d = future.get();
              int distance = d.getDistance();
                System.out.println("distance: " + distance + "\n");
                if (distance < minDistance) 
                {
                    minDistance = distance;
                    similar = d.getSentence(); 
                }
            } 
            catch(NullPointerException | InterruptedException | ExecutionException ex)
            {
                System.out.println("failed future\n");
                continue;
            }
        }

        return similar;
    }    
    
    
      /**
       * Keeps only strings that contain "content: " and returns the text after that 9-character
       * marker minus its last character. For "a content: hello]" the result is "hello". Strings
       * without the marker are dropped, and output keys restart at 1.
       */
      public static ConcurrentMap<Integer, String> cutContent(ConcurrentMap<Integer, String> str)
     {
         ConcurrentMap<Integer, String> returnlist = new MapMaker().concurrencyLevel(2).makeMap();
         
             for(String str1 : str.values())
             {
                 int iend = str1.indexOf("content: ");
                 if(iend != -1)
                 { 
                     String trs =  str1.substring(iend+9); 
                     returnlist.put(returnlist.size() +1, trs.substring(0, trs.length()-1));                               
                 }                
             }          
         return returnlist;
     }     

      /**
       * Cleans each string. Strings shorter than 3 characters are skipped. The rest are trimmed
       * and have timestamp markers cut, '?' and '°' replaced with a fixed token, and team, status
       * and color tags replaced by spaces. A string is kept only if it is longer than 2 characters
       * after the final trim and does not start with "!".
       */
      public static ConcurrentMap<Integer, String> filterContent(ConcurrentMap<Integer, String> str)
     {
         ConcurrentMap<Integer, String> strlistreturn = new MapMaker().concurrencyLevel(2).makeMap();
         
         for(String str1 : str.values())
         {
            if(!str1.isEmpty() && str1.length() >= 3)  
            {
                str1 = str1.trim();    
                if (str1.contains("PM*"))      
                {
                        // Skips the marker and the two characters that follow it, or all that is
                        // left when fewer follow. The same applies to "AM*" below.
                        str1 = str1.substring(Math.min(str1.indexOf("PM*")+5, str1.length()));
                }
                if (str1.contains("AM*"))      
                {
                        str1 = str1.substring(Math.min(str1.indexOf("AM*")+5, str1.length()));
                }
                // The loop walks the original characters; the first '?' or '°' it meets replaces
                // every occurrence of both, so later matches find nothing left to replace.
                for(Character c : str1.toCharArray())
                {
                    if(c == '?' || c == '°')
                    {
                        str1 = str1.replace("?", " <:wlenny:514861023002624001> ");
                        str1 = str1.replace("°", " <:wlenny:514861023002624001> ");
                    }
                }                
                if (str1.contains("(Counter-Terrorist)"))      
                {
                        str1 = str1.replace("(Counter-Terrorist)"," ");
                }
                if (str1.contains("(Terrorist)"))      
                {
                        str1 = str1.replace("(Terrorist)"," ");
                }
                
                if (str1.contains("(Spectator)"))      
                {
                        str1 = str1.replace("(Spectator)"," ");
                }
                if (str1.contains("*DEAD*"))      
                {
                        str1 = str1.replace("*DEAD*"," ");
                }
                if (str1.contains("{red}"))      
                {
                        str1 = str1.replace("{red}"," ");
                }
                if (str1.contains("{orange}"))      
                {
                        str1 = str1.replace("{orange}"," ");
                }
                
                if (str1.contains("{yellow}"))      
                {
                        str1 = str1.replace("{yellow}"," ");
                }
                if (str1.contains("{green}"))      
                {
                        str1 = str1.replace("{green}"," ");
                }
                if (str1.contains("{lightblue}"))      
                {
                        str1 = str1.replace("{lightblue}"," ");
                }
                if (str1.contains("{blue}"))      
                {
                        str1 = str1.replace("{blue}"," ");
                }
                if (str1.contains("{purple}"))      
                {
                        str1 = str1.replace("{purple}"," ");
                }
                if (str1.contains("{white}"))      
                {
                        str1 = str1.replace("{white}"," ");
                }
                if (str1.contains("{fullblue}"))      
                {
                        str1 = str1.replace("{fullblue}"," ");
                }
                if (str1.contains("{cyan}"))      
                {
                        str1 = str1.replace("{cyan}"," ");
                }
                if (str1.contains("{lime}"))      
                {
                        str1 = str1.replace("{lime}"," ");
                }
                if (str1.contains("{deeppink}"))      
                {
                        str1 = str1.replace("{deeppink}"," ");
                }
                if (str1.contains("{slategray}"))      
                {
                        str1 = str1.replace("{slategray}"," ");
                }
                
                if (str1.contains("{dodgerblue}"))      
                {
                        str1 = str1.replace("{dodgerblue}"," ");
                }
                if (str1.contains("{black}"))      
                {
                        str1 = str1.replace("{black}"," ");
                }
                if (str1.contains("{orangered}"))      
                {
                        str1 = str1.replace("{orangered}"," ");
                }
                if (str1.contains("{darkorchid}"))      
                {
                        str1 = str1.replace("{darkorchid}"," ");
                }
                if (str1.contains("{pink}"))      
                {
                        str1 = str1.replace("{pink}"," ");
                }

                if (str1.contains("{lightyellow}"))      
                {
                        str1 = str1.replace("{lightyellow}"," ");
                }
                if (str1.contains("{chocolate}"))      
                {
                        str1 = str1.replace("{chocolate}"," ");
                }

                if (str1.contains("{beige}"))      
                {
                        str1 = str1.replace("{beige}"," ");
                }
                if (str1.contains("{azure}"))      
                {
                        str1 = str1.replace("{azure}"," ");
                }
                if (str1.contains("{yellowgreen}"))      
                {
                        str1 = str1.replace("{yellowgreen}"," ");
                }    
                
                
                
                // A removed tag leaves a space behind, so the final trim can bring a string below
                // the length limit.
                str1 = str1.trim();
              
                if(str1.length() > 2 && !str1.startsWith("!"))
                {
                    strlistreturn.put(strlistreturn.size() +1, str1);
                }                
            }
         }    
         return strlistreturn;
     }

    /**
     * Keeps a string once its tagged and parsed text shows more than 3 distinct part-of-speech
     * tags and the deciding sentence has more than 3 distinct words, provided no cached string
     * lies within edit distance 2. A string that never reaches 4 distinct tags is dropped; "ok
     * ok", for example, has too few.
     */
    private ConcurrentMap<Integer, String> removeSlacks(ConcurrentMap<Integer, String> str) 
    {
    
        ShiftReduceParser model = getModel();
        MaxentTagger tagger = getTagger();
        ConcurrentMap<Integer, String> strreturn = new MapMaker().concurrencyLevel(2).makeMap();
        for(String str1 : str.values())
        {
            // The tag counter and tag list span all sentences of one string, while the word checks
            // below look only at the sentence that pushes the count past 3.
            int counter = 0;
            ConcurrentMap<Integer, String> TGWList = new MapMaker().concurrencyLevel(2).makeMap();
            DocumentPreprocessor tokenizer = new DocumentPreprocessor(new StringReader(str1));
            tokensLoop:
            for(List<HasWord> sentence : tokenizer)
            {                
                List<TaggedWord> tagged = tagger.tagSentence(sentence);
                Tree tree = model.apply(tagged);
                List<TaggedWord> taggedWords = tree.taggedYield();
                for(TaggedWord TGW : taggedWords)
                {                    
                    // Skips tags already seen, the ":" tag and tokens tagged with their own text,
                    // such as "." tagged ".".
                    if(!TGWList.values().contains(TGW.tag()) && !TGW.tag().equals(":") && !TGW.word().equals(TGW.tag()))
                    {
                        TGWList.put(TGWList.size() + 1, TGW.tag());
                        counter++;
                    }                 
                    // The fourth distinct tag triggers a one-time decision for the whole string,
                    // and the labeled break ends all further sentences.
                    if(counter > 3)
                    {                        
                        
                        
                        int addCounter = 0;
                        ConcurrentMap<Integer, Word> wordList = new MapMaker().concurrencyLevel(2).makeMap();
                        // Counts distinct non-null words in this sentence's tree, excluding ":";
                        // more than 3 are needed to continue.
                        for(Word lab : tree.yieldWords())
                        {
                            if(lab != null && lab.word() != null)
                            {
                                if(!wordList.values().contains(lab) && lab.value() != null && !lab.value().equals(":"))
                                {
                                    wordList.put(wordList.size() + 1, lab);
                                    addCounter++;
                                }
                            }

                        }    
                        if(addCounter > 3)
                        {
                            addCounter = 0;
                            ConcurrentMap<Integer, HasWord> HWlist = new MapMaker().concurrencyLevel(2).makeMap();
                            for(HasWord HW : tree.yieldHasWord() )
                            {
                               if(HW != null)
                               {  
                                    if (HW.word()!= null)
                                    {

                                        if(!HWlist.values().contains(HW))
                                        {
                                              addCounter++;
                                              HWlist.put(HWlist.size() + 1, HW);
                                        }
                                    }
                               }
                                        }
                            if(addCounter > 3)
                            {
                                boolean tooclosematch = false;
                                // Rejects the string as a near duplicate when any cached string is
                                // within edit distance below 2 of it.
                                for(String strVals : stringCache.values())
                                {
                                    LevenshteinDistance leven = new LevenshteinDistance(strVals, str1);                                       
                                    double Distance = leven.computeLevenshteinDistance();
                                    int maxpermittedDistance = 2;
                                    if(Distance < maxpermittedDistance)
                                    {
                                        tooclosematch = true;
                                        break;
                                    }
                                }
                                if(!tooclosematch)
                                {
                                    strreturn.put(strreturn.size()+1, str1);
                                }
                        }
                        }
                        break tokensLoop;                 
                      }
                    }                
                   if(counter > 3)
                    {  
                        break tokensLoop;                     
                    }
                
                }
        }
        return strreturn;
    }

    /**
     * Runs trial scorings of each candidate against the first tenth of the cache, plus one. With
     * 50 cached strings intervalAprove is 5, so 6 comparisons run. A candidate is dropped only
     * after 10 failures, which needs at least 10 comparisons, that is at least 90 cached strings.
     */
    private ConcurrentMap<Integer, String> verifyCalculationFitness(ConcurrentMap<Integer, String> strmap) 
    {
        ConcurrentMap<Integer, String> returnmap = new MapMaker().concurrencyLevel(2).makeMap();
        ConcurrentMap<Integer, String>  allStrings = stringCache;
        // Computed once from the cache size before the loop. An empty cache gives 0, so one
        // comparison runs per candidate.
        int intervalAprove = (allStrings.values().size()/10);
        for(String str : strmap.values())
        {
            int counter = 0;
            boolean calculationIssues = false;
            ConcurrentMap<Integer,  Future<SimilarityMatrix>> futures = new MapMaker().concurrencyLevel(2).makeMap();
            int comparisons = 0;
            // With an empty cache, candidates are compared against the new batch itself; the swap
            // stays in place for the remaining candidates.
            if(allStrings.isEmpty())
            {
                allStrings = strmap;
            }
            for(String strValues : allStrings.values())
            {    
                                 
                if(comparisons <= intervalAprove)
                {
                Callable<SimilarityMatrix> worker = new SentimentAnalyzerTest(str, strValues, new SimilarityMatrix(str, strValues), jmweAnnotationCache.get(str), 
                        jmweAnnotationCache.get(strValues), pipelineAnnotationCache.get(str), pipelineAnnotationCache.get(strValues), 
                        pipelineSentimentAnnotationCache.get(str), pipelineSentimentAnnotationCache.get(strValues));
                futures.put(futures.size() + 1,executor.submit(worker));
                comparisons++;
                }
                else
                {
                    break;
                }
                
            }
           // Each trial waits at most 20 seconds. Null results, timeouts and failures all count
           // toward the limit of 10, and the tenth sets calculationIssues.
           for(Future<SimilarityMatrix> future : futures.values()) 
            {                    
                try 
                {
                    SimilarityMatrix result = future.get(20, TimeUnit.SECONDS);
                    if(result == null)
                    {
                        System.out.println("counter timeouts: " + counter + "\n");                        
                        counter++;
                        if(counter < 10)
                        {
                            continue;
                        }     
                        calculationIssues = true;
                        break;
                    }                             
                } 
                catch (InterruptedException | ExecutionException | TimeoutException ex) 
                {
                    System.out.println("counter timeouts: " + counter + "\n");                      
                    counter++;
                    if(counter < 10)
                    {
                        continue;
                    }     
                    calculationIssues = true;
                    break;
                }                
            }         
        if(!calculationIssues)
        {
            returnmap.put(returnmap.size()+1, str);
        }
    }
        return returnmap;
    }
}
