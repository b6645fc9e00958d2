/*
 * Zip archive helpers for scripts, working either on a folder filtered by file extension or on an
 * explicit map of archive entry names to source files. Each file-writing method opens the target
 * path, delegates to its stream variant and closes the stream. Writing the entries themselves is
 * left to ZipUtils. zipFolder reports its outcome in a result map, while zipFiles only prints
 * failures.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * 压缩解压缩插件
 */
public class CompressPlugin {

    /**
     * 压缩文件夹
     *
     * @param folder   根目录的绝对路径名
     * @param patterns 匹配模式
     * @param zipPath  zip文件生成目录
     */
    public Map<String, Object> zipFolder(String folder, List<String> patterns, String zipPath) {
        // error starts true and flips to false only after the stream is written and closed; on an
        // exception the map also gets errormessage and errorexpmessage.
        Map result = new HashMap();
        result.put("error", true);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(zipPath);
            zipFolder2Stream(folder, patterns, fos);
            fos.flush();
            // The finally block closes again; a second close on a FileOutputStream has no effect.
            fos.close();
            result.put("error", false);
        } catch (Exception ex) {
            result.put("errormessage", "zip过程中发现异常");
            result.put("errorexpmessage", ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 生成ZIP到指定输出流
     *
     * @param folder
     * @param patterns
     * @param os
     */
    public void zipFolder2Stream(String folder, List<String> patterns, OutputStream os) {
        File directory = new File(folder);
        // Commons IO treats the patterns as file extensions without the dot, e.g. ["js","html"],
        // not as globs, and the true flag searches all subfolders.
        Collection<File> files = FileUtils.listFiles(directory, patterns.toArray(new String[0]), true);
        ZipUtils.zipDirectory(directory, files, os);
    }

    /**
     * 将指定的文件打包压缩到@zipPath
     * <p>
     * 文件Map，其中key是压缩后目录的相对路径（带文件名），value是实际的文件路径
     *
     * @param files
     * @param zipPath
     */
    public void zipFiles(Map<String, String> files, String zipPath) {
        // Unlike zipFolder, the caller gets no result; failures are only printed.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(zipPath);
            zipFiles2Stream(files, fos);
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将指定的文件打包压缩到指定输出流
     * <p>
     * 文件Map，其中key是压缩后目录的相对路径（带文件名），value是实际的文件路径
     *
     * @param files
     * @param os
     */
    public void zipFiles2Stream(Map<String, String> files, OutputStream os) {
        // Builds an entry-name to File map with the keys passed through unchanged; keys come from
        // a keySet, so toMap never sees duplicates.
        Map<String, File> fileMap = files.keySet().stream().collect(Collectors.toMap(k -> k, v -> {
            File f = new File(files.get(v));
            return f;
        }));

        ZipUtils.zipFileMap(fileMap, os);
    }

}
