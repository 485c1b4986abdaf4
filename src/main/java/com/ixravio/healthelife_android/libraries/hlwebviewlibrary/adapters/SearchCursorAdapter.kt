/*
 * Shows search suggestion rows from a cursor whose rows carry a "text" column and a "drawable"
 * resource column. newView inflates a row, gives it full width with horizontal margins, and sets
 * the branded contrasting text colour. bindView then fills in the text and leading icon each time
 * the row shows a cursor row. Passing false to CursorAdapter turns off automatic requery.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cursoradapter.widget.CursorAdapter
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil

/**
 * An adapter for displaying search suggestions from a cursor
 */
class SearchCursorAdapter(context: Context, cursor: Cursor) : CursorAdapter(context,
                                                                            cursor,
                                                                            false) {
    /**
     * Holds the text view of whichever row was last created or bound. Each call looks the view up
     * again rather than relying on this field.
     */
    private var suggestionView: TextView? = null

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // getColumnIndex returns -1 when a column is missing, so the cursor must contain both
        // "text" and "drawable". A drawable value of 0 shows no icon.
        val text = cursor.getString(cursor.getColumnIndex("text"))
        val drawable = cursor.getInt(cursor.getColumnIndex("drawable"))

        // Bind to the row being shown, which may be a recycled one
        suggestionView = view.findViewById(android.R.id.text1)
        suggestionView?.text = text
        suggestionView?.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
        suggestionView?.compoundDrawablePadding = context.resources
            .getDimensionPixelSize(R.dimen.material_padding_horizontal)
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.row_search_suggestion, parent, false)

        // Margins and text colour are set once per new row, so bindView does not repeat them when
        // a row is reused.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                               LinearLayout.LayoutParams.WRAP_CONTENT)
        params.marginStart = context.resources.getDimensionPixelSize(R.dimen.material_padding_horizontal)
        params.marginEnd = context.resources.getDimensionPixelSize(R.dimen.material_padding_horizontal)
        view.layoutParams = params

        suggestionView = view.findViewById(android.R.id.text1)
        suggestionView?.setTextColor(HLThemingUtil.getBrandedPrimaryContrastingColor(context))

        return view
    }
}
