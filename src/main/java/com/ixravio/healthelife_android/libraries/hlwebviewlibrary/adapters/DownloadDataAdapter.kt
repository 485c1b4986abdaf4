/*
 * Lists downloaded files in a RecyclerView and opens the one the user taps. Each row shows the
 * file's base name, formatted size, upper-cased extension and an icon chosen from the extension. A
 * tap rebuilds the file's path from its name, guesses the MIME type from that path and hands both
 * to HLDownLoadListener.openDownloadedFiles. The constructor's list is held by reference and
 * changed in place by removeItem and updateItems, so the caller's list changes too.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.HLDownLoadListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.LongExtension

import java.io.File
import java.io.IOException

import net.fortuna.ical4j.data.ParserException

class DownloadDataAdapter(fileList: MutableList<File>) : RecyclerView.Adapter<DownloadViewHolder>() {
    private val files: MutableList<File> = fileList
    private lateinit var row: View

    /**
     * This method returns the mimetype of a file based on the file's path
     * @param url The url from which file's mimetype is to be determined
     *
     * @return mimetype of the file
     */
    private fun getMimeType(url: String): String {
        val mimeTypeMap = MimeTypeMap.getSingleton()

        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)

        // Falls back to the wildcard type when the extension is missing or unknown, so the opener
        // always gets a non-null type; a path ending in .pdf maps to application/pdf.
        return mimeTypeMap.getMimeTypeFromExtension(fileExtension) ?: "*/*"
    }

    /**
     * open file from the device based on the file type
     *
     * @param fileName the name of the file to be opened
     */
    private fun openFile(fileName: String, context: Context) {
        try {
            val downloadManager = HLDownLoadListener(context, null)
            // The path is rebuilt from the name under the app-specific external Downloads
            // directory rather than taken from the listed File.
            val filePath = File(
                context.getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS
                ), fileName)
            downloadManager.openDownloadedFiles(context, Uri.fromFile(filePath), getMimeType(filePath.absolutePath))
        } catch (e: Exception) {
            // Only parse and I/O failures become a long error toast; any other exception is
            // rethrown out of the click handler.
            when (e) {
                // invalid ICS file
                is ParserException, is IOException -> {
                    Toast.makeText(
                        context,
                        context.getString(R.string.ICS_PARSE_ERROR),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
                else -> throw e
            }
        }
    }

    /**
     * Sets the initial icon in relation to the file extension
     *
     * @param ext the extension of the file
     * @param view the icon view of the download item
     */
    private fun setFileTypeIcon(
        ext: String,
        view: ImageView
    ) {
        // Matching is case-sensitive on the raw extension, which onBindViewHolder passes before
        // upper-casing; any extension not listed here, upper-case variants included, gets the
        // generic icon.
        when (ext) {
            "ps" -> view.setImageResource(R.drawable.ic_document)
            "pdf" -> view.setImageResource(R.drawable.ic_pdf)
            "ppt" -> view.setImageResource(R.drawable.ic_presentation)
            "pptx" -> view.setImageResource(R.drawable.ic_presentation)
            "key" -> view.setImageResource(R.drawable.ic_presentation)
            "mp3" -> view.setImageResource(R.drawable.ic_audio)
            "mpeg" -> view.setImageResource(R.drawable.ic_video)
            "wav" -> view.setImageResource(R.drawable.ic_audio)
            "aac" -> view.setImageResource(R.drawable.ic_audio)
            "oga" -> view.setImageResource(R.drawable.ic_audio)
            "ogg" -> view.setImageResource(R.drawable.ic_audio)
            "weba" -> view.setImageResource(R.drawable.ic_audio)
            "png" -> view.setImageResource(R.drawable.ic_image)
            "gif" -> view.setImageResource(R.drawable.ic_image)
            "jpeg" -> view.setImageResource(R.drawable.ic_image)
            "pjpeg" -> view.setImageResource(R.drawable.ic_image)
            "bmp" -> view.setImageResource(R.drawable.ic_image)
            "tiff" -> view.setImageResource(R.drawable.ic_image)
            "eps" -> view.setImageResource(R.drawable.ic_document)
            "txt" -> view.setImageResource(R.drawable.ic_document)
            "rtf" -> view.setImageResource(R.drawable.ic_document)
            "doc" -> view.setImageResource(R.drawable.ic_document)
            "docx" -> view.setImageResource(R.drawable.ic_document)
            "odt" -> view.setImageResource(R.drawable.ic_document)
            "ods" -> view.setImageResource(R.drawable.ic_spreadsheet)
            "xls" -> view.setImageResource(R.drawable.ic_spreadsheet)
            "xlsx" -> view.setImageResource(R.drawable.ic_spreadsheet)
            "xml" -> view.setImageResource(R.drawable.ic_xml)
            "xsl" -> view.setImageResource(R.drawable.ic_xml)
            "ics" -> view.setImageResource(R.drawable.ic_calendar)
            "mov" -> view.setImageResource(R.drawable.ic_video)
            "m4v" -> view.setImageResource(R.drawable.ic_video)
            "mp4" -> view.setImageResource(R.drawable.ic_video)
            "wmv" -> view.setImageResource(R.drawable.ic_video)
            else -> view.setImageResource(R.drawable.ic_generic)
        }
    }

    override fun getItemCount(): Int {
        return files.size
    }
    fun getItem(position: Int): File {
        return this.files[position]
    }
    /**
     * Removes from the shared list, then sends removal and range-change notices followed by a full
     * refresh, so every remaining row rebinds with its new position; an out-of-range position
     * throws from removeAt before any notice.
     */
    fun removeItem(position: Int) {
        files.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, files.size)
        notifyDataSetChanged()
    }
    /**
     * Clears and refills the same list object, so the adapter and the caller keep sharing it;
     * passing the adapter's own list leaves it empty, since it is cleared before being copied.
     */
    fun updateItems(itemList:List<File>) {
        files.clear()
        files.addAll(itemList)
        notifyDataSetChanged()
    }
    /**
     * File.nameWithoutExtension and File.extension split at the last dot, so archive.tar.gz shows
     * the name archive.tar and the type GZ.
     */
    override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
        holder.fileName.text = files[position].nameWithoutExtension
        holder.fileSize.text = LongExtension.sizeToFormattedString(files[position].length())
        holder.fileType.text =
            files[position].extension.uppercase()
        setFileTypeIcon(files[position].extension, holder.fileTypeIcon)
        // The handler captures the position at bind time; removeItem's full refresh rebinds the
        // rows so the captured indexes line up with the list again.
        holder.rowView.setOnClickListener {
            onRowClicked(this, position, holder, it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_download, parent, false)
        // Each newly created row also overwrites row, so it holds only the most recently inflated
        // view.
        row = view
        return DownloadViewHolder(row)
    }

    companion object {
        private fun onRowClicked(
            adapter: DownloadDataAdapter,
            position: Int,
            holder: DownloadViewHolder,
            view: View
        ) {
            // The file is looked up by the captured position at click time and opened with the
            // row's context, which the error toast also uses.
            val fileName = adapter.files[position].name
            val context = holder.rowView.context
            adapter.openFile(fileName, context)
        }
    }
}
