/*
 * Holds the text and check views of one settings-list row and keeps the label on a single line,
 * ellipsized at the end.
 */
package cn.bralavo.yolescale.video

import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.recyclerview.widget.RecyclerView
import cn.bralavo.yolescale.R

@UnstableApi
class SubSettingViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {
    /**
     * The fields are non-null, so a row layout without these ids fails here.
     */
    val textView: TextView = itemView.findViewById(R.id.exo_text)
    val checkView: View = itemView.findViewById(R.id.exo_check)

    init {
        // Rows are made focusable explicitly only below Android O.
        @Suppress("DEPRECATION")
        if (Util.SDK_INT < Build.VERSION_CODES.O) {
            itemView.isFocusable = true
        }
        textView.maxLines = 1
        textView.ellipsize = TextUtils.TruncateAt.END
    }
}
