package app.res;

/**
 * 资源ID容器C
 */
public final class ResIdGroupC {
    /**
     * Both values are compile-time constants copied into each caller when that caller is compiled.
     */
    public static final int first = 2131492957;
    public static final int second = 2131493002;
}
