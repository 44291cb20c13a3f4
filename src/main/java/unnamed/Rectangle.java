package unnamed;

public final class Rectangle
{
    //-----------------------------------------------------
    public int left;
    public int top;
    public int right;
    public int bottom;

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
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
    }

    //-----------------------------------------------------
    private void parse(String g)
    {
        int p = 0;

        int i = 0;
        for (; i < 4; i++)
        {
            int comma;
            int n = ((comma = g.indexOf(',', p)) == -1)
                  ? Integer.parseInt(g.substring(p))
                  : Integer.parseInt(g.substring(p, comma));

            switch (i)
            {
            case 0:
                left = n;
                break;
            case 1:
                top = n;
                break;
            case 2:
                right = n;
                break;
            case 3:
                bottom = n;
                break;
            }

            if (comma == -1)
                break;
            p = comma + 1;
        }

        if (i <= 0)
            top = left;
        if (i < 2)
            right = left;
        if (i < 3)
            bottom = top;
    }

    //-----------------------------------------------------
    public final String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(left).append(',');
        sb.append(top).append(',');
        sb.append(right).append(',');
        sb.append(bottom);

        return sb.toString();
    }
}
