/*
 * Holds two public int constants in a final, non-extendable class.
 */
package app.res;

/**
 * 资源ID容器E
 */
public final class ResIdGroupE {
    public static final int channelName = 2131755328;
    public static final int channelNameSecondary = 2131755333;
}
