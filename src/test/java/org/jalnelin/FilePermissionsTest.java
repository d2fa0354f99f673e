package org.jalnelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.Tools;

class FilePermissionsTest {

    @TempDir
    Path dir;

    @Test
    void mainLeavesFoldersToTheOwnerAlone() throws Exception {
        Path folder = Files.createDirectory(dir.resolve("private"));
        Path file = Files.writeString(dir.resolve("secret.txt"), "x");
        Files.setPosixFilePermissions(folder, PosixFilePermissions.fromString("rwxrwxrwx"));
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-rw-rw-"));

        Tools.run(dir.toFile(), Tools.JAR, "org.jalnelin.FilePermissions", folder.toString());
        Tools.run(dir.toFile(), Tools.JAR, "org.jalnelin.FilePermissions", file.toString());

        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(folder)));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }

    @Test
    void aPathWhoseRightsCannotBeSetIsReportedAsAFailure() {
        // as FileRightsProcessor reads it: a status other than 2 with a message
        Object[] result = (Object[]) FilePermissions.mainDirect(new String[] {dir.resolve("missing").toString()});
        assertNotEquals(2, result[0]);
        assertTrue(((String) result[1]).contains("missing"), (String) result[1]);
    }
}
