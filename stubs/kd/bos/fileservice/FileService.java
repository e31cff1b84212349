// Stand-in for the host platform: the attachment file service. It stores each upload under a local
// folder, the system property kd.fileservice.root (target/attachments by default).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {
    public static Path root() {
        return Paths.get(System.getProperty("kd.fileservice.root", "target/attachments")).toAbsolutePath();
    }

    /** Stores the item's bytes at its path and returns that path. */
    public String upload(FileItem item) {
        Path target = root().resolve(item.getPath());
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("upload failed: " + target, e);
        }
        return item.getPath();
    }
}
