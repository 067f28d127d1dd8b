/*
 * Integer rectangle with half-open extents: contains accepts points on the left and top edges but
 * rejects points at right() or bottom(), so for x 0 and width 10 the point 10 is outside.
 */
package telretra.compat.canvas;

public record Bounds(int x, int y, int width, int height)
{
    public int right()
    {
        return x + width;
    }

    public int bottom()
    {
        return y + height;
    }

    public boolean contains( double pointX, double pointY )
    {
        return pointX >= x && pointY >= y && pointX < right() && pointY < bottom();
    }
}
