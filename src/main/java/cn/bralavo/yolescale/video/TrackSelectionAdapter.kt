/*
 * Binds a list of tracks to settings-list rows, showing each row's check mark only when its track
 * is selected. Subclasses set the row content and handle taps, which report the track's name and
 * trackIndex rather than the row position. init and clear swap the whole list but neither notifies
 * the RecyclerView, so a refresh must come from elsewhere.
 */
package cn.bralavo.yolescale.video

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cn.bralavo.yolescale.R

abstract class TrackSelectionAdapter : RecyclerView.Adapter<SubSettingViewHolder>() {
    var tracks: List<TrackInformation> = ArrayList()
    override fun onBindViewHolder(holder: SubSettingViewHolder, position: Int) {
        val uuidInfo: TrackInformation = tracks[position]
        // INVISIBLE rather than GONE keeps the check's space reserved on unselected rows.
        holder.checkView.visibility = if (uuidInfo.isSelected) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener { onTrackSelection(uuidInfo.trackName, uuidInfo.trackIndex) }
        onTrackViewHolder(holder, uuidInfo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubSettingViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        return SubSettingViewHolder(inflater.inflate(R.layout.exo_styled_sub_settings_list_item, parent, false))
    }

    override fun getItemCount(): Int {
        return tracks.size
    }

    fun clear() {
        tracks = emptyList()
    }

    fun init(trackInformations: List<TrackInformation>) {
        tracks = trackInformations
    }

    abstract fun onTrackSelection(name: String, index: Int)
    abstract fun onTrackViewHolder(holder: SubSettingViewHolder, track: TrackInformation)
}
