package c.c.a.b.m;

/** An image size: width a, height b. */
public class e_2 {
	public final int a;
	public final int b;

	public e_2(int width, int height) {
		a = width;
		b = height;
	}
}
