/*
 * Pairs the number of selected files with their summed size.
 */
package selection.summary

data class SelectedFilesInfo(val fileCount: Int, val totalSize: Long)
