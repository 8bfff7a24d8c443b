package c.c.a.b.m;

/** How an image is scaled into its view. */
public enum h {
	FIT_INSIDE, CROP
}
