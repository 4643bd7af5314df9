/*
 * Hashes a file's whole contents with SHA-256, reading 64 KiB at a time, and returns the digest as
 * 64 lowercase hex characters, the form the update info is matched against.
 */
package com.obnofen.updater;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

final class Sha256 {
    static String of(Path p) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(p)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
