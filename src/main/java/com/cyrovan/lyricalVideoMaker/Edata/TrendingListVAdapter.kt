/*
 * Lists Tags as cards in a RecyclerView; each card shows the tag name and, when tapped, starts one
 * of four activities chosen by the adapter-wide screenType. The tapped tag's id and the registerId
 * and screenType given to the constructor go to that activity as the extras "tagId", "regId" and
 * "screenType". Any screenType outside 1 to 4 leaves the cards with a listener that does nothing.
 */
package com.cyrovan.lyricalVideoMaker.Edata

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.cyrovan.lyricalVideoMaker.R

class TrendingListVAdapter(
        context: Activity,
        private val dataSet: ArrayList<Tags>,
        val registerId:Int,
        val screenType:Int
) : RecyclerView.Adapter<TrendingListVAdapter.MyViewHolder>() {
    /**
     * The activity passed in, typed as Context, and used to start the target activities.
     */
    internal var mContext: Context = context
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var categoryName: TextView
        internal var categoryIcon: ImageView
        internal var cardCategory: MaterialCardView
        init {
            categoryName = itemView.findViewById(R.id.categoryName)
            categoryIcon = itemView.findViewById(R.id.categoryIcon)
            cardCategory = itemView.findViewById(R.id.cardCategory)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_view_trendingcategory, parent, false)
        return MyViewHolder(view)
    }

    /**
     * The click listener reads dataSet[listPosition] at tap time rather than at bind time. If the
     * list changes without a rebind, the tap sends the id now at that index, or throws if the list
     * has shrunk below it.
     */
    override fun onBindViewHolder(holder: MyViewHolder, listPosition: Int) {
        holder.categoryName.text = dataSet[listPosition].tagName
        holder.cardCategory.setOnClickListener {
            // Example: screenType 3 opens KamaoShareFBActivity. Each branch sends the same three
            // extras and differs only in the target class.
            when(screenType){
                1-> {
                    val intent = Intent(mContext, KamaoShareGActivity::class.java)
                    intent.putExtra("tagId", dataSet[listPosition].tagId)
                    intent.putExtra("regId", registerId)
                    intent.putExtra("screenType", screenType)
                    mContext.startActivity(intent) }
                2-> {
                    val intent = Intent(mContext, KamaoNativeGActivity::class.java)
                    intent.putExtra("tagId", dataSet[listPosition].tagId)
                    intent.putExtra("regId", registerId)
                    intent.putExtra("screenType", screenType)
                    mContext.startActivity(intent) }
                3-> {
                    val intent = Intent(mContext, KamaoShareFBActivity::class.java)
                    intent.putExtra("tagId", dataSet[listPosition].tagId)
                    intent.putExtra("regId", registerId)
                    intent.putExtra("screenType", screenType)
                    mContext.startActivity(intent) }
                4-> {
                    val intent = Intent(mContext, KamaoNativeFBActivity::class.java)
                    intent.putExtra("tagId", dataSet[listPosition].tagId)
                    intent.putExtra("regId", registerId)
                    intent.putExtra("screenType", screenType)
                    mContext.startActivity(intent) }

            }
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

}
