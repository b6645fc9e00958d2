/*
 * Bean describing one file or folder for scripts. The File constructor copies the name, absolute
 * path, parent folder, type, modification time and length.
 */
package com.dalleno.jsweb.engineplugins;

import java.io.File;

public class FileItem {

    String filename;

    String fullFilename;
    /**
     * 文件夹路径
     */
    String folderPath;

    /**
     * 是否文件，false的话为文件夹
     */
    boolean file = true;

    /**
     * The File constructor leaves this at 0; only setCreateDate sets it.
     */
    long createDate;

    long editDate;

    /**
     * Byte length from File.length, which java.io.File leaves unspecified for a folder.
     */
    long size;

    public FileItem() {
    }

    public FileItem(File f) {
        this.filename = f.getName();
        this.fullFilename = f.getAbsolutePath();
        // getParent is null for a file-system root.
        this.folderPath = f.getParent();
        this.file = f.isFile();
        // Milliseconds since the epoch, or 0 when the file does not exist or cannot be read.
        this.editDate = f.lastModified();
        this.size = f.length();
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFullFilename() {
        return fullFilename;
    }

    public void setFullFilename(String fullFilename) {
        this.fullFilename = fullFilename;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getEditDate() {
        return editDate;
    }

    public void setEditDate(long editDate) {
        this.editDate = editDate;
    }
}
