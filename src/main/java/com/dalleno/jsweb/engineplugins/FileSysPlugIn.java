/*
 * File-system operations for scripts. Recursive listing and glob search both build on listFiles2,
 * which walks the tree depth first. listFileItems lists a single level as FileItem beans. Create,
 * delete and mkdir report success as a boolean, and reads and writes go through FileUtil with
 * UTF-8 as the default encoding.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.utils.FileUtil;
import com.dalleno.jsweb.utils.GlobMatcher;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 文件系统插件
 */
public class FileSysPlugIn {

    /**
     * 列出指定路径下的所有文件，包括递归目录
     *
     * @param path
     */
    public List<String> listFiles(String path) {
        // Absolute paths of every regular file below path; folders themselves are not included.
        return listFiles2(new File(path)).stream().map(f -> f.getAbsolutePath()).collect(Collectors.toList());
    }


    public List<FileItem> listFileItems(String path) {
        File folder = new File(path);
        // One level only, folders included; path must name a readable folder, because
        // File.listFiles returns null otherwise and the stream call then throws.
        return Arrays.stream(folder.listFiles())
                .map(f -> new FileItem(f))
                .collect(Collectors.toList());
    }

    /**
     * Depth-first recursion into subfolders; entries that are neither file nor folder are skipped,
     * and order follows File.listFiles, which guarantees none.
     */
    public List<File> listFiles2(File file) {
        List<File> result = new LinkedList<>();
        for (File f : file.listFiles()) {
            if (f.isFile()) {
                result.add(f);
            } else if (f.isDirectory()) {
                result.addAll(listFiles2(f));
            }
        }
        return result;
    }

    /**
     * 查找指定路径下所有文件，包括递归目录
     *
     * @param folder
     * @param pattern
     */
    public List<String> searchFiles(String folder, String pattern) {
        //获得所有文件列表
        return listFiles2(new File(folder))
                .parallelStream()
                .filter(f -> GlobMatcher.matchesWildcard(pattern, f.getName()))
                .map(f -> f.getAbsolutePath())
                .collect(Collectors.toList());
    }

    /**
     * 删除指定文件
     * @param path
     * @return
     */
    public boolean deleteFile(String path) {
        File f = new File(path);
        try {
            // false for a missing file or a non-empty folder; a SecurityException is caught and
            // also gives false.
            return f.delete();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 创建文件
     * @param path
     * @return
     */
    public boolean createFile(String path){
        // Made absolute, so a bare file name has the working folder as its parent.
        File f = new File(path).getAbsoluteFile();
        // Missing parent folders are created first; createNewFile then returns false if the file
        // already exists, and an IOException is printed and gives false.
        if (!f.getParentFile().exists()){
            f.getParentFile().mkdirs();
        }
        try {
            return f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 创建文件夹
     * @param path
     * @return
     */
    public boolean mkdir(String path){
        File f = new File(path);
        // mkdirs also creates missing parents and returns false when the folder already exists.
        return f.mkdirs();
    }

    /**
     * 读取文件
     *
     * @param path
     * @param encoding
     * @return
     */
    public String readFile(String path, String encoding) {
        // A null or empty encoding falls back to UTF-8; writeFile below applies the same rule.
        if (encoding == null || Objects.equals("", encoding)) {
            encoding = "UTF-8";
        }
        return FileUtil.readFile(path, encoding);
    }

    /**
     * 写入文件
     *
     * @param path
     * @param content
     * @param encoding
     */
    public boolean writeFile(String path, String content, String encoding) {
        if (encoding == null || Objects.equals("", encoding)) {
            encoding = "UTF-8";
        }
        return FileUtil.writeFile(path, content, encoding);
    }

}
