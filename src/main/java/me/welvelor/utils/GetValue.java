/*
 * Two static helpers. One pulls the access_token field from a JSON login reply; the other hashes a
 * file's contents into a lowercase hex MD5 string.
 */
package me.welvelor.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GetValue {

    public static String getAccessToken(String loginReply) throws IOException {
        // Jackson's get returns null when the field is absent, so a reply without access_token
        // throws NullPointerException here.
        return new ObjectMapper().readTree(loginReply).get("access_token").asText();
    }

    public static String getMd5ByFile(File file) throws IOException, NoSuchAlgorithmException {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            // Each byte becomes two hex digits, so the 16-byte digest always yields 32 characters.
            md5.append(String.format("%02x", b));
        }
        return md5.toString();
    }
}
