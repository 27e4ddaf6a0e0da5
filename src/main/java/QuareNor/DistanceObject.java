/*
 * A mutable holder that LevenshteinDistance.call fills in and returns; both fields stay null until
 * their setters run.
 */
package QuareNor;

/**
 * An edit distance and the sentence it was measured for.
 */
public class DistanceObject
{
    private Integer distance;
    private String sentence;

    public Integer getDistance()
    {
        return distance;
    }

    public void setDistance(Integer distance)
    {
        this.distance = distance;
    }

    public String getSentence()
    {
        return sentence;
    }

    public void setSentence(String sentence)
    {
        this.sentence = sentence;
    }
}
