/*
 * Holds two public int constants in a final, non-extendable class.
 */
package app.res;

/**
 * 资源ID容器C
 */
public final class ResIdGroupC {
    public static final int dialogLayout = 2131492957;
    public static final int notificationLayout = 2131493002;
}
