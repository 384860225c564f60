/*
 * Builds adapters and lists directly in a bare AppCompatActivity and checks how rows are inserted,
 * typed, mapped and laid out, so each expected number can be traced by hand.
 */
package com.cyrovan.lyricalVideoMaker

import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyrovan.lyricalVideoMaker.Edata.ActionTextAdapter
import com.cyrovan.lyricalVideoMaker.Edata.GeneralInformation
import com.cyrovan.lyricalVideoMaker.Edata.help.ConnectionHandler
import com.cyrovan.lyricalVideoMaker.Edata.help.FBNativeAdAdapter
import com.cyrovan.lyricalVideoMaker.Edata.help.GGNativeAdAdapter
import com.cyrovan.lyricalVideoMaker.Edata.help.flowlayoutmanager.FlowLayoutManager

import io.reactivex.disposables.CompositeDisposable

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListRulesTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Serves only as the parent handed to onCreateViewHolder.
     */
    private val parent = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }

    /**
     * Makes count status items of actionType 1, with texts numbered from text 1.
     */
    private fun texts(count: Int) = ArrayList<Any>((1..count).map { GeneralInformation("status").apply { actionType = 1; data = "text $it" } })

    @Test
    fun nativeAdAdaptersPutAnAdAfterEverySevenRowsAndMapTheRest() {
        val texts = ActionTextAdapter(activity, texts(14))
        val cd = ConnectionHandler(activity)
        // Each adapter gets its own grid. The span assertions read the lookup that enableSpanRow
        // installed, since a plain GridLayoutManager gives every position span 1.
        val grids = listOf(GridLayoutManager(activity, 7), GridLayoutManager(activity, 7))
        val adapters = listOf(
                FBNativeAdAdapter.Builder.with("fb", texts, cd, Intent(), CompositeDisposable(), null, activity).forceReloadAdOnBind(false).enableSpanRow(grids[0]).build(),
                GGNativeAdAdapter.Builder.with("gg", texts, cd, Intent(), CompositeDisposable(), null, activity).forceReloadAdOnBind(false).enableSpanRow(grids[1]).build())
        for ((adapter, grid) in adapters.zip(grids)) {
            // 14 texts become 16 rows: texts 0–6 fill rows 0–6, inserted rows take 7 and 15, and
            // texts 7–13 fill rows 8–14.
            assertEquals(16, adapter.itemCount)
            // Row 7 spans all 7 columns while its neighbours take one each.
            assertEquals(listOf(1, 7, 1), (6..8).map { grid.spanSizeLookup.getSpanSize(it) })
            assertEquals(listOf(7, 15), (0 until 16).filter { adapter.getItemViewType(it) == 900 })
            assertEquals(ActionTextAdapter.TEXT_TYPE, adapter.getItemViewType(8))

            // Binding row 8 reaches the shared text adapter as data position 7, one inserted row
            // earlier, and mposition then holds that position.
            adapter.onBindViewHolder(adapter.onCreateViewHolder(parent, ActionTextAdapter.TEXT_TYPE), 8)
            assertEquals(7, texts.mposition)
        }
        // Unlike the 7-span grids above, a 3-span grid is refused when build runs.
        assertThrows(IllegalArgumentException::class.java) {
            FBNativeAdAdapter.Builder.with("fb", texts, cd, Intent(), CompositeDisposable(), null, activity)
                    .enableSpanRow(GridLayoutManager(activity, 3)).build()
        }
    }

    @Test
    fun textRowsTypesAndASingleLoadMoreUntilTheDataChanges() {
        val items = texts(3)
        items.add(GeneralInformation("status").apply { actionType = 2 })
        items.add(GeneralInformation("load"))
        val adapter = ActionTextAdapter(activity, items)
        assertEquals(listOf(ActionTextAdapter.TEXT_TYPE, ActionTextAdapter.TEXT_TYPE, ActionTextAdapter.TEXT_TYPE, -1, ActionTextAdapter.TYPE_LOAD),
                (0 until 5).map { adapter.getItemViewType(it) })

        var requests = 0
        adapter.setLoadMoreListener(object : ActionTextAdapter.OnLoadMoreListener {
            override fun onLoadMore() { requests++ }
        })
        val loadRow = adapter.onCreateViewHolder(parent, ActionTextAdapter.TYPE_LOAD)
        // Two binds in a row without a data change ask for more only once.
        adapter.onBindViewHolder(loadRow, 4)
        adapter.onBindViewHolder(loadRow, 4)
        assertEquals(1, requests)
        // notifyDataChanged rearms the request; setMoreDataAvailable(false) then blocks it even
        // after a rearm.
        adapter.notifyDataChanged()
        adapter.onBindViewHolder(loadRow, 4)
        assertEquals(2, requests)
        adapter.notifyDataChanged()
        adapter.setMoreDataAvailable(false)
        adapter.onBindViewHolder(loadRow, 4)
        assertEquals(2, requests)
    }

    @Test
    fun flowLayoutWrapsLinesAndScrollsWithinThem() {
        val list = RecyclerView(activity)
        list.layoutManager = FlowLayoutManager()
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(activity).apply { layoutParams = RecyclerView.LayoutParams(400, 100) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 9
        }
        activity.setContentView(FrameLayout(activity).apply { addView(list) })
        // With no padding, items are placed within exactly 1000 × 300.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 300)

        // All 9 children are attached although only three lines fit in 300, because every item is
        // laid out.
        val tops = (0 until list.childCount).map { list.getChildAt(it).top }
        val lefts = (0 until list.childCount).map { list.getChildAt(it).left }
        // Two items 400 wide fit on each 1000-wide line, and 800 + 400 > 1000 wraps, which gives 5
        // lines of 100.
        assertEquals(listOf(0, 0, 100, 100, 200, 200, 300, 300, 400), tops)
        assertEquals(listOf(0, 400, 0, 400, 0, 400, 0, 400, 0), lefts)

        list.scrollBy(0, 1000)
        // Content of 500 minus a height of 300 limits the scroll to 200, so the 1000 asked for
        // moves the first child only to -200.
        assertEquals(-200, list.getChildAt(0).top)
    }
}
