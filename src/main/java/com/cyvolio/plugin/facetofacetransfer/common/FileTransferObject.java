package com.cyvolio.plugin.facetofacetransfer.common;

import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One object per connection on port 8888. Type 1 is one file (its raw bytes follow on the same
 * stream), 2 is the list of every file to come, 4 marks the end. No serialVersionUID, like
 * SrMessage, so both ends must use the same class.
 */
public class FileTransferObject implements Serializable {
    public int type;
    public ArrayList<FileTransfer> fileTransferList;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<FileTransfer> getFileTransferList() {
        return fileTransferList;
    }

    public void setFileTransferList(List<FileTransfer> list) {
        this.fileTransferList = list == null ? null : new ArrayList<>(list);
    }

    @Override
    public String toString() {
        return "type: " + type + ", files: " + fileTransferList;
    }
}
