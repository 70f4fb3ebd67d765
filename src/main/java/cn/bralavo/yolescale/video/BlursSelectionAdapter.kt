/*
 * Base RecyclerView adapter for selectable AudioInformation rows. onBindViewHolder shows the check
 * mark from isSelected, then leaves the label and click handling to a subclass's
 * onTrackViewHolder. init or clear replaces the list as a whole.
 */
package cn.bralavo.yolescale.video

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cn.bralavo.yolescale.R

/**
 * 清晰度 适配器
 */
abstract class BlursSelectionAdapter :
  RecyclerView.Adapter<SubSettingViewHolder>() {
  var blurs: List<AudioInformation> = arrayListOf()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubSettingViewHolder {
    return SubSettingViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.exo_styled_sub_settings_list_item, parent, false)
    )
  }

  abstract fun onTrackViewHolder(holder: SubSettingViewHolder, blur: AudioInformation)

  override fun onBindViewHolder(holder: SubSettingViewHolder, position: Int) {
    val blur = blurs[position]
    // INVISIBLE rather than GONE keeps each row's layout the same whether or not it is selected.
    holder.checkView.visibility = if (blur.isSelected) View.VISIBLE else View.INVISIBLE
    onTrackViewHolder(holder,blur)
  }

  override fun getItemCount(): Int {
    return blurs.size
  }
  fun clear(){
    blurs = listOf()
  }
  /**
   * Stores the given list reference without copying it or notifying observers, so callers must
   * refresh the view themselves, for example by re-setting the adapter.
   */
  fun init(blursStreams: List<AudioInformation>) {
    this.blurs = blursStreams
  }
}
