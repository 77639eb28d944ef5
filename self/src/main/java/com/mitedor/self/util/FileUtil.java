/*
 * Writes an uploaded multipart file into a new temporary directory, under the file's original
 * name.
 */
package com.mitedor.self.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 文件工具类
 */
public class FileUtil {

    /**
     * 将上传文件以原文件名写入临时目录
     */
    public static File convertMultipartFileToFile(MultipartFile multipartFile) throws IOException {
        // Only the last path element is kept, so a client name such as a/b/auth.lic becomes
        // auth.lic. A null original name throws.
        String name = Paths.get(multipartFile.getOriginalFilename()).getFileName().toString();
        File file = Files.createTempDirectory("upload").resolve(name).toFile();
        try (InputStream in = multipartFile.getInputStream()) {
            Files.copy(in, file.toPath());
        }
        return file;
    }
}
