/*
 * Stand-in for the jMWE annotator for CoreNLP, which no package registry serves. It marks on each
 * sentence the multi-word expressions of a small index file (stubs/mweindex.txt: one expression a
 * line, its words as lemmas, # starts a comment) that occur in the sentence's lemmas, in order and
 * next to each other.
 */
package edu.stanford.nlp.pipeline;

import edu.stanford.nlp.ling.CoreAnnotation;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.CoreMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class JMWEAnnotator implements Annotator
{
    /**
     * The expressions of the index found in a sentence, in the index's own words.
     */
    public static class MWEAnnotation implements CoreAnnotation<List<String>>
    {
        @Override
        @SuppressWarnings("unchecked")
        public Class<List<String>> getType()
        {
            return (Class<List<String>>) (Class<?>) List.class;
        }
    }

    private final List<List<String>> index = new ArrayList<>();

    public JMWEAnnotator(String name, Properties props)
    {
        try
        {
            for (String line : Files.readAllLines(Paths.get(props.getProperty("customAnnotatorClass." + name + ".indexData")), StandardCharsets.UTF_8))
            {
                if (!line.isBlank() && !line.startsWith("#"))
                {
                    index.add(Arrays.asList(line.trim().toLowerCase().split("\\s+")));
                }
            }
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void annotate(Annotation annotation)
    {
        for (CoreMap sentence : annotation.get(CoreAnnotations.SentencesAnnotation.class))
        {
            List<String> lemmas = new ArrayList<>();
            for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class))
            {
                lemmas.add(token.lemma().toLowerCase());
            }
            List<String> found = new ArrayList<>();
            for (List<String> expression : index)
            {
                if (Collections.indexOfSubList(lemmas, expression) != -1)
                {
                    found.add(String.join(" ", expression));
                }
            }
            sentence.set(MWEAnnotation.class, found);
        }
    }

    @Override
    public Set<Class<? extends CoreAnnotation>> requirementsSatisfied()
    {
        return Collections.singleton(MWEAnnotation.class);
    }

    @Override
    public Set<Class<? extends CoreAnnotation>> requires()
    {
        return new HashSet<>(Arrays.asList(CoreAnnotations.TokensAnnotation.class, CoreAnnotations.SentencesAnnotation.class,
                CoreAnnotations.PartOfSpeechAnnotation.class, CoreAnnotations.LemmaAnnotation.class));
    }
}
