/*
 * Shows MediaInfo rows in a RecyclerView as either section titles or title and value pairs.
 * getItemViewType picks the row kind from isTitle, onCreateViewHolder inflates the matching layout
 * and onBindViewHolder fills it; a row titled Stream URL shows a copy prompt instead of its value
 * and copies the value to the clipboard when tapped.
 */
package cn.bralavo.yolescale.video

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import cn.bralavo.yolescale.R

class MediaAdapter(private var mediaList: List<MediaInfo>,val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_TITLE = 0
        private const val TYPE_ITEM = 1
    }

    override fun getItemCount() = mediaList.size

    /**
     * Indexes the same list as getItemCount, so after recoverMediaList the adapter must be
     * notified before positions are read again.
     */
    override fun getItemViewType(position: Int): Int {
        return if (mediaList[position].isTitle) TYPE_TITLE else TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.exo_info_title_pop_item, parent, false)
                TitleViewHolder(view)
            }
            TYPE_ITEM -> {
                // 创建 MediaViewHolder
                val view = LayoutInflater.from(parent.context).inflate(R.layout.exo_info_pop_item, parent, false)
                MediaViewHolder(view)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MediaViewHolder) {
            // 绑定 MediaViewHolder
            val media = mediaList[position]
            holder.titleTextView.text = "${media.title}:"
            // Exact, case-sensitive title match; for this row details is never displayed, only
            // copied.
            if (media.title == "Stream URL") {
                holder.detailsTextView.text = "点击复制"
                holder.detailsTextView.setOnClickListener {
                    val clipboard =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The clip text is media.details; "label" is only the clip's description.
                    val clip = ClipData.newPlainText("label", media.details)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(
                        context,
                        "文本已复制到剪贴板",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                holder.detailsTextView.text = media.details
                // A recycled view may still hold the copy listener of a Stream URL row.
                holder.detailsTextView.setOnClickListener(null)
            }
        } else if (holder is TitleViewHolder) {
            // 绑定标题 ViewHolder
            val media = mediaList[position]
            holder.titleTextView.text = media.title
        }
    }




    class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.tt_exo_name)
        val detailsTextView: TextView = itemView.findViewById(R.id.tt_exo_value)
    }

    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.exo_title_item)
    }

    /**
     * Swaps the backing list without any notify call, so the caller must call notifyDataSetChanged
     * or a narrower notify method for the RecyclerView to show the new rows.
     */
    fun recoverMediaList(list: List<MediaInfo>) {
        mediaList = list
    }

}
