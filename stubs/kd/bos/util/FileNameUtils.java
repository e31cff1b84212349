// Stand-in for the host platform: the storage path of an exported file.
package kd.bos.util;

public class FileNameUtils {
    public static String getExportFileName(String tenantId, String accountId, String appId, String folder, String fileName) {
        return String.join("/", tenantId, accountId, appId, folder, fileName);
    }
}
