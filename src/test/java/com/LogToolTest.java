package com;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogToolTest {

    @TempDir
    Path dir;

    @Test
    void countsLanguagesWithGrowthOverTheLastRun() throws Exception {
        Files.writeString(dir.resolve("weblog.txt"),
                "12.01.2026 10:00:00\r\n Use auto keyboard de x\r\n"
                        + " Browser language was not found: fr-CA y\r\n"
                        + " Use auto keyboard de\r\n Use auto keyboard de\r\nother line\r\n",
                StandardCharsets.ISO_8859_1);
        // "ade" stands before "de" in the old counts and must not be read as its count.
        Files.writeString(dir.resolve("langlog.txt"), "ade=9\r\nde=1\r\nfr-CA=1\r\nTotal users = 11\r\n",
                StandardCharsets.ISO_8859_1);

        Tools.run(dir.toFile(), new File(Tools.JAR).getAbsolutePath(), "com.log");

        assertEquals("de=3 (+2)\r\nfr-CA=1\r\nTotal users = 4 (+2)\r\n",
                Files.readString(dir.resolve("langlog.txt"), StandardCharsets.ISO_8859_1));
    }
}
