/**
 * What the registration form keeps between attempts: how many registrations went through in this
 * run (sent as one byte with the next request, at most 127), the account name of the last one
 * (sent after the count when it is not zero) and whether one has succeeded.
 */
public final class Wait {
    public static byte registerCount = 0;
    public static String lastName = "";
    public static boolean registered = false;
}
