/* Stand-in for Dragon Block C's client DBCKiTech (by JinRyuu), not the real mod: the turbo and dash
   state of the local player's ki techniques. */
package JinRyuu.DragonBC.common;

public class DBCKiTech {
    public static boolean turbo;
    public static boolean dash;

    public static void TurboMode(boolean on) { turbo = on; }

    public static void DashKi(boolean on) { dash = on; }
}
