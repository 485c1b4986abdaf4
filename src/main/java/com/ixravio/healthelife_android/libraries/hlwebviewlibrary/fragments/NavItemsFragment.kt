/*
 * Both factory methods go through newFragment, which puts the item list, the nav type and a
 * site-kind flag into the arguments. The arguments stay the only source of the items when a view
 * is recreated. When the view is made, the flag chooses which of the two adapters to build from a
 * copy of the stored list, and that adapter is kept in a field so later updates reach it directly.
 * The update methods first write the new list back into the arguments and then push it to the live
 * adapter, if there is one.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.EAFNavMenuAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.MobileSiteDefNavMenuAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.NavMenuAdapterFactory
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem

/**
 * Lists primary, profile or sub navigation items, for EAF or mobile-site-definition sites. The host
 * activity implements the listener of its kind of site and opens what is selected.
 */
class NavItemsFragment : Fragment() {

    /**
     * Selections in an EAF menu.
     */
    interface OnMenuItemSelectedListener {
        /**
         * Reached only through the adapter's click listener set in createEAFAdapter, which
         * forwards the nested list unchanged.
         */
        fun onChildMenuSelected(nestedNavItems: List<EAFNavItems>)
        fun onMenuUriSelected(item: EAFNavItems)
    }

    /**
     * Selections in a mobile-site-definition menu.
     */
    interface OnMobileSiteDefMenuItemSelectedListener {
        fun onMobileSiteDefChildMenuSelected(nestedNavItems: List<MobileSiteDefNavItem>)
        fun onMobileSiteDefMenuUriSelected(item: MobileSiteDefNavItem)
    }

    /**
     * Set only while a view exists, from onCreateView to onDestroyView. At most one of the two is
     * non-null, since the fixed flag in the arguments picks a single adapter.
     */
    private var eafAdapter: EAFNavMenuAdapter? = null
    private var mobileSiteDefAdapter: MobileSiteDefNavMenuAdapter? = null

    companion object {
        /**
         * Argument key for the site-kind flag; a missing value reads as false, so the EAF adapter
         * is built.
         */
        private const val IS_MOBILE_SITE_DEF = "IS_MOBILE_SITE_DEF"

        @JvmStatic
        fun newInstance(itemList: ArrayList<EAFNavItems>, navType: String) =
            newFragment(itemList, navType, false)

        @JvmStatic
        fun newMobileSiteDefInstance(itemList: ArrayList<MobileSiteDefNavItem>, navType: String) =
            newFragment(itemList, navType, true)

        /**
         * Takes ArrayList<out Parcelable> so both item types share one put. The list is read back
         * with the type the flag selects, so the flag and the list's element type must agree.
         */
        private fun newFragment(itemList: ArrayList<out Parcelable>, navType: String, isMobileSiteDef: Boolean) =
            NavItemsFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(MenuFragmentBundleArgs.ITEM_LIST.name, itemList)
                    putString(MenuFragmentBundleArgs.NAV_TYPE.name, navType)
                    putBoolean(IS_MOBILE_SITE_DEF, isMobileSiteDef)
                }
            }
    }

    /**
     * The menu type this fragment was created with, a NavMenuAdapterTypes name.
     */
    fun getNavMenuType(): String = arguments?.getString(MenuFragmentBundleArgs.NAV_TYPE.name, "") ?: ""

    /**
     * Shows the new EAF items, and keeps them for a view created later.
     */
    fun updateItemList(itemList: ArrayList<EAFNavItems>) {
        // Written even when no view exists, so the next onCreateView builds from this list. It
        // must be EAF items, because onCreateView reads the list back with the type the flag
        // picks.
        arguments?.putParcelableArrayList(MenuFragmentBundleArgs.ITEM_LIST.name, itemList)
        // Null between views, and then only the arguments change.
        eafAdapter?.updateItems(itemList)
    }

    /**
     * Shows the new mobile-site-definition items, and keeps them for a view created later.
     */
    fun updateMobileSiteDefItemList(itemList: ArrayList<MobileSiteDefNavItem>) {
        arguments?.putParcelableArrayList(MenuFragmentBundleArgs.ITEM_LIST.name, itemList)
        mobileSiteDefAdapter?.updateItems(itemList)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_nav_items, container, false)
        // Throws if the fragment was not built by a factory method. The list is asserted non-null
        // below, which holds because the factories always store one.
        val args = requireArguments()
        // The adapters change their list in place on update, so each gets its own copy.
        view.findViewById<RecyclerView>(R.id.navItemsList).adapter = if (args.getBoolean(IS_MOBILE_SITE_DEF)) {
            createMobileSiteDefAdapter(ArrayList(args.getParcelableArrayList<MobileSiteDefNavItem>(MenuFragmentBundleArgs.ITEM_LIST.name)!!))
        } else {
            createEAFAdapter(ArrayList(args.getParcelableArrayList<EAFNavItems>(MenuFragmentBundleArgs.ITEM_LIST.name)!!))
        }
        return view
    }

    private fun createEAFAdapter(items: ArrayList<EAFNavItems>): EAFNavMenuAdapter {
        // The cast throws ClassCastException when the host does not implement the EAF listener. It
        // is taken once per view, so the callbacks forward to the activity present when the view
        // was created.
        val listener = requireActivity() as OnMenuItemSelectedListener
        // The factory picks the adapter class from the nav type name stored in the arguments.
        return NavMenuAdapterFactory.getNavMenuAdapter(getNavMenuType(), items).also {
            it.setOnItemClickedListener(object : EAFNavMenuAdapter.NavMenuClickListener {
                override fun onUriItemClicked(item: EAFNavItems) = listener.onMenuUriSelected(item)
                override fun onChildMenuClicked(itemList: List<EAFNavItems>) = listener.onChildMenuSelected(itemList)
            })
            // Kept so updateItemList can reach the adapter currently on screen.
            eafAdapter = it
        }
    }

    private fun createMobileSiteDefAdapter(items: ArrayList<MobileSiteDefNavItem>): MobileSiteDefNavMenuAdapter {
        val context = requireContext()
        // Throws ClassCastException when the host does not implement the mobile-site-definition
        // listener.
        val listener = requireActivity() as OnMobileSiteDefMenuItemSelectedListener
        // Besides the items and nav type, this factory gets two preference flags, read fresh each
        // time a view is made, and the listener itself, along with the click callbacks set below.
        return NavMenuAdapterFactory.getMobileSiteDefNavMenuAdapter(
            getNavMenuType(),
            items,
            HLSharePreference.getIsSingleSiteApp(context),
            HLSharePreference.getDisableAccountDeletion(context),
            listener
        ).also {
            it.setOnItemClickedListener(object : MobileSiteDefNavMenuAdapter.MobileSiteDefNavMenuClickListener {
                override fun onMobileSiteDefChildMenuClicked(itemList: List<MobileSiteDefNavItem>) = listener.onMobileSiteDefChildMenuSelected(itemList)
                override fun onMobileSiteDefUriItemClicked(item: MobileSiteDefNavItem) = listener.onMobileSiteDefMenuUriSelected(item)
            })
            mobileSiteDefAdapter = it
        }
    }

    /**
     * Dropping the adapters with the view means updates between views touch only the arguments,
     * and the old view's adapter is not held.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        eafAdapter = null
        mobileSiteDefAdapter = null
    }
}
