/**
 * Holds one static, publicly writable string shared across the program.
 */
final class SharedText
{
    public static String text;
}
