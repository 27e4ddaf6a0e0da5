/*
 * An unchangeable pair of strings with a changeable score. The two-argument constructor leaves the
 * score at 0.0 until a scorer such as SentimentAnalyzerTest sets it through setDistance.
 */
package QuareNor;

/**
 * Two strings and the similarity score of the pair: higher means more alike.
 */
public class SimilarityMatrix
{
    private final String PrimaryString;
    private final String SecondaryString;
    /**
     * The score can be negative, as SentimentAnalyzerTest gives for far-apart sentiments, and
     * DataMapper stores it unchanged in the Distance column.
     */
    private double distance;

    public SimilarityMatrix(String str1, String str2)
    {
        this.PrimaryString = str1;
        this.SecondaryString = str2;
    }

    public SimilarityMatrix(String str1, String str2, double result)
    {
        this.PrimaryString = str1;
        this.SecondaryString = str2;
        this.distance = result;
    }

    public String getPrimaryString()
    {
        return PrimaryString;
    }

    public String getSecondaryString()
    {
        return SecondaryString;
    }

    public double getDistance()
    {
        return distance;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }
}
