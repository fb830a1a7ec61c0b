/*
 * Loads the selected region's documents and fills the home screen's three lists: the main covers,
 * the supplements and the leaflets. The work runs in a lifecycle coroutine. Lookups and mapping to
 * PDF document data happen on the IO dispatcher, and adapter and view updates happen back on the
 * main thread. If no region is selected, nothing is loaded and the views keep their previous
 * state.
 */
package com.obnomex.munchenmerkur

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.obnomex.munchenmerkur.adapters.mapToPdfDocumentData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HomeFragmentV2 :HomeFragment(){

    override fun loadData(){
        // The block runs only while the fragment is at least started, and it is suspended if the
        // fragment drops below that.
        lifecycleScope.launchWhenStarted {
            mSelectedRegion?.let{
                // at most the first seven documents of the region are shown
                mMainDocs = if(it.documents.size < 7) it.documents else it.documents.subList(0,7)

                // The supplement and leaflet lookups run one after the other, so the leaflets wait
                // until the supplements have been fetched.
                val beilagenDocs = withContext(Dispatchers.IO) {
                    MMApp.get().getBeilagenDocs(it)
                }

                val prospekteDocs = withContext(Dispatchers.IO) {
                    MMApp.get().getProspekteDocs(it)
                }

                val main = withContext(Dispatchers.IO) {
                    mMainDocs.mapToPdfDocumentData()
                }
                // Each adapter gets its content as soon as its list is mapped, and all of them are
                // notified together afterwards.
                mHomeFragmentCoverAdapter.setContent(main)

                val social = withContext(Dispatchers.IO) {
                    beilagenDocs.mapToPdfDocumentData()
                }
                mHomeFragmentSupplementAdapter.setContent(social)

                val video = withContext(Dispatchers.IO) {
                    prospekteDocs.mapToPdfDocumentData()
                }
                mHomeFragmentProspektsAdapter.setContent(video)

                notifyHomeFragmentsAdapters()


                // Visibility is decided from the raw lists, so an empty list hides both the
                // section title and its list.
                if (beilagenDocs.isEmpty()) {
                    supplementSectionTitle.visibility = View.GONE
                    supplementRecyclerView.visibility = View.GONE
                } else {
                    supplementSectionTitle.visibility = View.VISIBLE
                    supplementRecyclerView.visibility = View.VISIBLE
                }


                if (prospekteDocs.isEmpty()) {
                    leafletSectionTitle.visibility = View.GONE
                    leafletRecyclerView.visibility = View.GONE
                } else {
                    leafletSectionTitle.visibility = View.VISIBLE
                    leafletRecyclerView.visibility = View.VISIBLE
                }

            }
        }
    }
}
