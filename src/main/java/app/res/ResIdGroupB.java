/*
 * Holds one public int constant in a final, non-extendable class.
 */
package app.res;

/**
 * 资源ID容器B
 */
public final class ResIdGroupB {
    public static final int messageText = 2131296875;
}
