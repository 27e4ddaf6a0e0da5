/*
 * Computes the edit distance with a dynamic programming table kept as two rows, in time
 * proportional to the product of the lengths and space proportional to the length of rhs. call
 * writes the distance and the text of lhs into the DistanceObject given to the constructor and
 * returns that same object.
 */
package QuareNor;

import java.util.concurrent.Callable;

/**
 * The edit distance of two strings: the fewest single character insertions, deletions and
 * substitutions that turn one into the other. As a worker it returns the distance with the first
 * string as its sentence.
 */
public class LevenshteinDistance implements Callable<DistanceObject>
{
    private final CharSequence lhs;
    private final CharSequence rhs;
    /**
     * Only the three-argument constructor sets this, and call needs it set.
     */
    private DistanceObject dco;

    public LevenshteinDistance(CharSequence lhs, CharSequence rhs)
    {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public LevenshteinDistance(CharSequence lhs, CharSequence rhs, DistanceObject dco)
    {
        this.lhs = lhs;
        this.rhs = rhs;
        this.dco = dco;
    }

    public int computeLevenshteinDistance()
    {
        // Two rows of the distance table are enough: the previous one and the one being filled.
        int[] previous = new int[rhs.length() + 1];
        int[] current = new int[rhs.length() + 1];
        for (int j = 0; j <= rhs.length(); j++)
        {
            // Row 0: turning the empty prefix of lhs into the first j characters of rhs takes j
            // insertions.
            previous[j] = j;
        }
        for (int i = 1; i <= lhs.length(); i++)
        {
            // Column 0: turning the first i characters of lhs into an empty string takes i
            // deletions.
            current[0] = i;
            for (int j = 1; j <= rhs.length(); j++)
            {
                int substitution = previous[j - 1] + (lhs.charAt(i - 1) == rhs.charAt(j - 1) ? 0 : 1);
                // previous[j] + 1 is a deletion and current[j - 1] + 1 an insertion; kitten
                // against sitting ends with 3 in the last cell.
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            // After the swap the row just filled is previous, which is why the result is read from
            // previous; when lhs is empty, no row is filled and row 0 gives rhs.length().
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[rhs.length()];
    }

    @Override
    public DistanceObject call()
    {
        dco.setDistance(computeLevenshteinDistance());
        dco.setSentence(lhs.toString());
        return dco;
    }
}
