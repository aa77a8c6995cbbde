/*
 * Holds one attachment row: the entry uid that keys it, a file name, a file size and a checksum.
 * All of them are object types, so a NULL column maps to null.
 */
package com.torderel.android.db;

public class AttachmentDetail {

    private String entryUid;
    private String fileName;
    /**
     * Boxed so that a missing size stays null rather than reading as 0.
     */
    private Long fileSize;
    private String checkSum;
    
    /**
     * Leaves every field null until the setters fill it.
     */
    public AttachmentDetail() {
    }

    public AttachmentDetail(String entryUid, String fileName, Long fileSize, String checkSum) {
        this.entryUid = entryUid;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.checkSum = checkSum;
    }

    public String getEntryUid() {
        return entryUid;
    }

    public void setEntryUid(String entryUid) {
        this.entryUid = entryUid;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
