/*
 * A Callable that scores one pair of strings and writes the score into the SimilarityMatrix it was
 * handed, returning that same object. Annotations made beforehand can be passed in so that a cache
 * can reuse them. Any of the four pipeline annotations left null is made in call with the shared
 * pipelines from MYSQLDatahandler, but the two jmwe annotations are never made here. Each feature
 * becomes a set of strings per text, the two sets are compared by shared, and the weighted shares
 * are added to a sentiment term.
 */
package QuareNor.StanfordParser;

import QuareNor.MYSQLDatahandler;
import QuareNor.SimilarityMatrix;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.neural.rnn.RNNCoreAnnotations;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.JMWEAnnotator;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.sentiment.SentimentCoreAnnotations;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeCoreAnnotations;
import edu.stanford.nlp.trees.TypedDependency;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.Triple;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Scores how alike two strings are, higher meaning more alike. The score adds up the shares of
 * content word lemmas, part of speech tags, typed dependencies, named entities and multi-word
 * expressions that the two strings have in common, and how close their sentiment classes are; it
 * is negative when their sentiments lie far apart.
 */
public class SentimentAnalyzerTest implements Callable<SimilarityMatrix>
{
    private final String str;
    private final String str1;
    private final SimilarityMatrix smxParam;
    /**
     * These two may be null; the four pipeline annotations below may be null too, and call fills
     * them in on the spot.
     */
    private final Annotation jmweStrAnnotation;
    private final Annotation jmweStr1Annotation;
    private final Annotation pipelineAnnotation;
    private final Annotation pipelineAnnotation1;
    private final Annotation pipelineAnnotationSentiment;
    private final Annotation pipelineAnnotation1Sentiment;

    /**
     * Nothing is annotated or checked here; all work waits for call.
     */
    public SentimentAnalyzerTest(String str, String str1, SimilarityMatrix smxParam, Annotation jmweStrAnnotation, Annotation jmweStr1Annotation,
            Annotation pipelineAnnotation, Annotation pipelineAnnotation1, Annotation pipelineAnnotationSentiment, Annotation pipelineAnnotation1Sentiment)
    {
        this.str = str;
        this.str1 = str1;
        this.smxParam = smxParam;
        this.jmweStrAnnotation = jmweStrAnnotation;
        this.jmweStr1Annotation = jmweStr1Annotation;
        this.pipelineAnnotation = pipelineAnnotation;
        this.pipelineAnnotation1 = pipelineAnnotation1;
        this.pipelineAnnotationSentiment = pipelineAnnotationSentiment;
        this.pipelineAnnotation1Sentiment = pipelineAnnotation1Sentiment;
    }

    @Override
    public SimilarityMatrix call()
    {
        // A string that is not cached yet comes without annotations: it is annotated here.
        Annotation pipeline = annotated(pipelineAnnotation, str, MYSQLDatahandler.getPipeline());
        Annotation pipeline1 = annotated(pipelineAnnotation1, str1, MYSQLDatahandler.getPipeline());
        Annotation sentiment = annotated(pipelineAnnotationSentiment, str, MYSQLDatahandler.getPipelineSentiment());
        Annotation sentiment1 = annotated(pipelineAnnotation1Sentiment, str1, MYSQLDatahandler.getPipelineSentiment());
        // The weights are lemmas 20, tags 2, dependencies 10, entities 5 and expressions 5. Two
        // identical texts with at least one value of each feature and equal sentiment score 20 + 2
        // + 10 + 5 + 1 + 5 = 43.
        double score = 20 * shared(tokenValues(pipeline, true), tokenValues(pipeline1, true));
        score += 2 * shared(tokenValues(pipeline, false), tokenValues(pipeline1, false));
        score += 10 * shared(typedDependencies(pipeline), typedDependencies(pipeline1));
        // Named entities come from the raw strings through the shared classifier, not from any
        // annotation, so they are computed anew on every call.
        score += 5 * shared(namedEntities(str), namedEntities(str1));
        // Alike sentiment adds 1, and each class apart takes 1 off; classes run from 0 (very
        // negative) to 4 (very positive).
        score += 1 - Math.abs(sentimentClass(sentiment) - sentimentClass(sentiment1));
        // Without a jmwe annotation for both strings the expressions are left out.
        if (jmweStrAnnotation != null && jmweStr1Annotation != null)
        {
            score += 5 * shared(expressions(jmweStrAnnotation), expressions(jmweStr1Annotation));
        }
        // The score replaces whatever smxParam held, and the caller gets back the same object it
        // passed in.
        smxParam.setDistance(score);
        return smxParam;
    }

    /**
     * The given annotation is returned as it is, with no check of which pipeline made it. The main
     * pipeline must supply tokens with tags and lemmas, sentences and parse trees, and the
     * sentiment pipeline must supply sentiment trees, or the readers below fail.
     */
    private static Annotation annotated(Annotation annotation, String text, StanfordCoreNLP pipeline)
    {
        if (annotation == null)
        {
            annotation = new Annotation(text);
            pipeline.annotate(annotation);
        }
        return annotation;
    }

    /**
     * The share of both sets that they have in common: 1 for equal sets, 0 when none is shared.
     */
    private static double shared(Set<String> set, Set<String> set1)
    {
        // Two empty sets give 0 rather than 1, so a feature that neither text has adds nothing;
        // for example, two texts without named entities gain 0 from the entity term.
        Set<String> union = new HashSet<>(set);
        union.addAll(set1);
        if (union.isEmpty())
        {
            return 0;
        }
        Set<String> common = new HashSet<>(set);
        common.retainAll(set1);
        // For example, {dog, cat, chase} and {dog, cat, sleep} share 2 of 4 values, which gives
        // 0.5.
        return (double) common.size() / union.size();
    }

    private static Set<String> tokenValues(Annotation annotation, boolean lemmas)
    {
        Set<String> values = new HashSet<>();
        // Sets drop repeats, so a word used twice counts once; lemmas are lowercased, tags are
        // kept as given.
        for (CoreLabel token : annotation.get(CoreAnnotations.TokensAnnotation.class))
        {
            // Lemmas count only for content words: nouns, verbs, adjectives and adverbs.
            if (!lemmas)
            {
                values.add(token.tag());
            }
            else if (token.tag().matches("[NVJR].*"))
            {
                values.add(token.lemma().toLowerCase());
            }
        }
        return values;
    }

    private static Set<String> typedDependencies(Annotation annotation)
    {
        Set<String> dependencies = new HashSet<>();
        for (CoreMap sentence : annotation.get(CoreAnnotations.SentencesAnnotation.class))
        {
            Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
            // CC-processed dependencies fold prepositions and conjunctions into the relation
            // names.
            for (TypedDependency dependency : MYSQLDatahandler.getGsf().newGrammaticalStructure(tree).typedDependenciesCCprocessed())
            {
                // Each dependency becomes a string such as nsubj(chased, dog) with lowercased word
                // forms, not lemmas, so chased and chases do not match.
                dependencies.add(dependency.reln() + "(" + dependency.gov().value().toLowerCase() + ", " + dependency.dep().value().toLowerCase() + ")");
            }
        }
        return dependencies;
    }

    private static Set<String> namedEntities(String text)
    {
        Set<String> entities = new HashSet<>();
        for (Triple<String, Integer, Integer> entity : MYSQLDatahandler.getClassifier().classifyToCharacterOffsets(text))
        {
            // An entity is its class label, a colon and its lowercased span, cut from the text by
            // the character offsets the classifier returns.
            entities.add(entity.first() + ": " + text.substring(entity.second(), entity.third()).toLowerCase());
        }
        return entities;
    }

    /**
     * The mean sentiment class of the sentences, neutral (2) for a text with none.
     */
    private static double sentimentClass(Annotation annotation)
    {
        // A text of two sentences in classes 1 and 4 gets 2.5.
        return annotation.get(CoreAnnotations.SentencesAnnotation.class).stream()
                .mapToInt(sentence -> RNNCoreAnnotations.getPredictedClass(sentence.get(SentimentCoreAnnotations.SentimentAnnotatedTree.class)))
                .average().orElse(2);
    }

    private static Set<String> expressions(Annotation annotation)
    {
        Set<String> expressions = new HashSet<>();
        for (CoreMap sentence : annotation.get(CoreAnnotations.SentencesAnnotation.class))
        {
            // Every sentence must carry MWEAnnotation; an expression found in two sentences counts
            // once.
            expressions.addAll(sentence.get(JMWEAnnotator.MWEAnnotation.class));
        }
        return expressions;
    }
}
