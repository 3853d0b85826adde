/*
 * Parcelable and Serializable holder of a file path and its name and length. Setting filePath,
 * including in the constructor, reads the name and length from disk if the file exists. The parcel
 * constructor then overwrites them with the sent values.
 */
package com.cyvolio.plugin.facetofacetransfer.transfer

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import java.io.File
import java.io.Serializable

class FileTransfer(filePath: String) : Parcelable, Serializable {

    var filePath: String = ""
        set(value) {
            field = value
            init()
        }
    var fileName: String = ""
    var fileLength: Long = 0L
        private set

    init {
        this.filePath = filePath
        init()
    }

    constructor(parcel: Parcel) : this(parcel.readString() ?: "") {
        fileName = parcel.readString() ?: ""
        fileLength = parcel.readLong()
    }

    /**
     * For an empty path or a missing file, fileName and fileLength keep their current values.
     */
    private fun init() {
        if (!TextUtils.isEmpty(filePath)) {
            val file = File(filePath)
            if (file.exists()) {
                fileName = file.name
                fileLength = file.length()
            }
        }
    }

    /**
     * The write order must match the Parcel constructor's read order: path, then name, then
     * length.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(filePath)
        parcel.writeString(fileName)
        parcel.writeLong(fileLength)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FileTransfer> {
        override fun createFromParcel(parcel: Parcel): FileTransfer {
            return FileTransfer(parcel)
        }

        // Filled with empty transfers instead of nulls
        override fun newArray(size: Int): Array<FileTransfer> {
            return Array(size) { FileTransfer("") }
        }
    }
}
