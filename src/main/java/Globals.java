/**
 * Holds one static flag, connectionAttempted, which starts as false.
 */
final class Globals {
    static boolean connectionAttempted;
}
