/*
 * Writes files into the external storage root. creatSDFile makes the file at that path, and
 * write2SDFromInput copies a stream into it in 4 KB chunks. The try-with-resources closes the
 * input stream.
 */
package com.jalvirex.mobile.account.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SD卡根目录下的文件读写
 */
public class FileUtil {
    /**
     * The path is captured once, when the instance is created.
     */
    private String SDPATH = Environment.getExternalStorageDirectory() + "/";

    /**
     * 在SD卡上创建文件
     */
    public File creatSDFile(String fileName) throws IOException {
        File file = new File(SDPATH + fileName);
        // createNewFile leaves an existing file in place. The FileOutputStream then overwrites its
        // contents.
        file.createNewFile();
        return file;
    }

    /**
     * 将InputStream里的数据写入SD卡的文件中
     */
    public File write2SDFromInput(String fileName, InputStream input) {
        File file = null;
        try (InputStream in = input) {
            file = creatSDFile(fileName);
            OutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[4 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On an I/O error this returns the file if it was already created, possibly partly
        // written, or null if creation failed. The error is only printed.
        return file;
    }
}
