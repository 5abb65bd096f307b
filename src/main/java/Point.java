final class Point
{
    // x, y in 8.8 fixed point; frames is what set() is given (the life of a floating text)
    int x, y, frames;

    Point(int px, int py)
    {
        x = px << 8;
        y = py << 8;
    }

    Point copy()
    {
        Point point = new Point(0, 0);
        point.set(x >> 8, y >> 8, frames);
        return point;
    }

    void set(int px, int py, int n)
    {
        x = px << 8;
        y = py << 8;
        frames = n;
    }
}
