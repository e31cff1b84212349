// Stand-in for the host platform: turns a stored attachment's path into the URL it is fetched from,
// here a file URL under the file service's folder.
package kd.bos.url;

import kd.bos.fileservice.FileService;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return FileService.root().resolve(path).toUri().toString();
    }
}
