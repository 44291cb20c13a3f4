/*
 * Holds four int edges in top, right, bottom, left order. The package-private constructor parses
 * one to four comma-separated ints and fills the missing edges from the ones given. toString
 * writes all four back, so its output parses to the same values.
 */
package unnamed;

public final class Rectangle
{
    //-----------------------------------------------------
    public int top;
    public int right;
    public int bottom;
    public int left;

    //-----------------------------------------------------
    Rectangle(String s)
    {
        try
        {
            parse(s);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Invalid coordinates (" + s + ")" );
        }
    }

    //-----------------------------------------------------
    public Rectangle()
    {
        top = 0;
        right = 0;
        bottom = 0;
        left = 0;
    }

    //-----------------------------------------------------
    private void parse(String g)
    {
        int p = 0;

        int i = 0;
        for (; i < 4; i++)
        {
            int comma;
            // The last field has no comma after it, so the rest of the string is parsed. A bad
            // number surfaces as the constructor's IllegalArgumentException.
            int n = ((comma = g.indexOf(',', p)) == -1)
                  ? Integer.parseInt(g.substring(p))
                  : Integer.parseInt(g.substring(p, comma));

            switch (i)
            {
            case 0:
                top = n;
                break;
            case 1:
                right = n;
                break;
            case 2:
                bottom = n;
                break;
            case 3:
                left = n;
                break;
            }

            if (comma == -1)
                break;
            p = comma + 1;
        }

        // i is the index of the last value read, or 4 when the loop ran out, in which case values
        // after the fourth are ignored. One value sets all four edges; two give bottom=top and
        // left=right; three give left=right. For "5,6", i is 1, so the result is 5,6,5,6.
        if (i <= 0)
            right = top;
        if (i < 2)
            bottom = top;
        if (i < 3)
            left = right;
    }

    //-----------------------------------------------------
    public final String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(top).append(',');
        sb.append(right).append(',');
        sb.append(bottom).append(',');
        sb.append(left);

        return sb.toString();
    }
}
