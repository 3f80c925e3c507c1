// Stand-in for androidx.appcompat's AppCompatImageView: a plain framework ImageView.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Lacks the real class's constructor that also takes a default style attribute.
 */
open class AppCompatImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs)
