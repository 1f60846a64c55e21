/*
 * Holds one int constant that ShakeDetector appends to an android.resource URI.
 */
package app.res;

/**
 * 资源ID容器D
 */
public final class ResIdGroupD {
    public static final int value = 2131689474;
}
