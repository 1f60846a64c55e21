/*
 * Holds one public int constant in a final, non-extendable class.
 */
package app.res;

/**
 * 资源ID容器A
 */
public final class ResIdGroupA {
    public static final int icon = 2131230874;
}
