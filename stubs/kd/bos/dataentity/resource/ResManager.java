// Stand-in for the host platform: resource texts; the stand-in holds no translations and gives the
// default text back as it is written.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
