package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.DownloadDataAdapter
import java.io.File

/**
 * Lists the files downloaded into the app's external Download folder, newest first; a tap opens
 * one. Shows an empty state when there are none.
 */
class DownloadsFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = DownloadsFragment()
    }

    /**
     * The downloads list is never a search result: the app has no downloads search.
     */
    fun isSearchResult(): Boolean = false

    /**
     * The query of a search result; empty, as the list is never one.
     */
    fun getSearchQuery(): String = ""

    /**
     * The folder is read once per view creation, so files added later appear only in a new view. A
     * missing storage directory or unreadable folder gives an empty list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_downloads, container, false)
        // Sub-folders (such as messaging attachments) are not downloads.
        val files: MutableList<File> = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }?.toMutableList()
            ?: mutableListOf()
        view.findViewById<RecyclerView>(R.id.downloadsList).apply {
            adapter = DownloadDataAdapter(files)
            // The list and the empty text are toggled together, so exactly one of them is visible.
            visibility = if (files.isEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<View>(R.id.downloadsEmptyText).visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
        return view
    }
}
