package c.c.a.b.r;

/**
 * Declares no fields or methods of its own.
 */
public class b_2 {
}
