// Stand-in for the host server framework's API factory (ASApiFactoryProvider): file access on the
// local disk, and the persistence service of the persistence stand-in.
package com.me.as.framework.server.factory;

import com.adventnet.persistence.Persistence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class ASApiFactoryProvider {

    private static final FileAccessAPI FILE_ACCESS_API = new FileAccessAPI();
    private static final PersistenceAPI PERSISTENCE_API = new PersistenceAPI();

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS_API;
    }

    public static PersistenceAPI getPersistenceAPI() {
        return PERSISTENCE_API;
    }

    public static class FileAccessAPI {

        public boolean isFileExists(String filePath) {
            return new File(filePath).exists();
        }

        public boolean deleteFile(String filePath) throws IOException {
            return Files.deleteIfExists(Path.of(filePath));
        }

        public void writeFile(String filePath, byte[] content) throws IOException {
            Path path = Path.of(filePath);
            Files.createDirectories(path.toAbsolutePath().getParent());
            Files.write(path, content);
        }

        public void copyFile(String sourcePath, String targetPath) throws IOException {
            Path target = Path.of(targetPath);
            Files.createDirectories(target.toAbsolutePath().getParent());
            Files.copy(Path.of(sourcePath), target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static class PersistenceAPI {

        private final Persistence persistence = new Persistence();

        public Persistence getPersistence() {
            return persistence;
        }
    }
}
