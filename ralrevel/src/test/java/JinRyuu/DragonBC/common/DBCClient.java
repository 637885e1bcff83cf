/* For the tests, not Dragon Block C: a client class of DBC's with a float timer that a slow clears and a
   charge timer that it leaves alone. */
package JinRyuu.DragonBC.common;

/**
 * ProgressiveSlowTest expects a slow to set floattime to 0 and leave chargeTime at 30. These
 * fields are static, so the values carry over between tests.
 */
public class DBCClient {
    public static int floattime = 30;
    public static int chargeTime = 30;
}
