package U;

/**
 * A buffer preset in milliseconds: a the minimum buffer, b the maximum, c the buffer needed to
 * start playback and d the buffer needed to resume after a rebuffer.
 */
public final class h {
    public final int a;
    public final int b;
    public final int c;
    public final int d;

    public h(int a, int b, int c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
