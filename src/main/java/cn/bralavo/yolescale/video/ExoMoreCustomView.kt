/*
 * A compound view inflates a row with an image and text on each side into itself. It fills them
 * from optional XML attributes of the ExoMoreInfoView styleable. After construction, only the
 * right text can be changed, through setRightTextValue.
 */
package cn.bralavo.yolescale.video

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import cn.bralavo.yolescale.R

class ExoMoreCustomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private val leftImage: ImageView
    private val leftText: TextView
    private val rightImage: ImageView
    private val rightText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.exo_more_item, this, true)
        leftImage = findViewById(R.id.left_image)
        leftText = findViewById(R.id.left_text)
        rightImage = findViewById(R.id.right_image)
        rightText = findViewById(R.id.right_text)


        // Each attribute is applied only when it is present, so omitted ones keep what the
        // inflated layout defines. recycle runs after all four reads, because a TypedArray must
        // not be read once it has been returned.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExoMoreInfoView)

        val leftImageRes = typedArray.getDrawable(R.styleable.ExoMoreInfoView_leftImage)
        val leftTextValue = typedArray.getString(R.styleable.ExoMoreInfoView_leftText)
        val rightImageRes = typedArray.getDrawable(R.styleable.ExoMoreInfoView_rightImage)
        val rightTextValue = typedArray.getString(R.styleable.ExoMoreInfoView_rightText)

        leftImageRes?.let { leftImage.setImageDrawable(it) }
        leftTextValue?.let { leftText.text = it }
        rightImageRes?.let { rightImage.setImageDrawable(it) }
        rightTextValue?.let { rightText.text = it }

        typedArray.recycle()
    }

    fun setRightTextValue(value: String) {
        rightText.text = value
    }
}
