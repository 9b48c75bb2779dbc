package org.amnezia.awg.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * A switch whose user toggles go to the before-change listener, which decides and commits the new
 * state with setCheckedInternal. Without a listener it toggles like a plain switch.
 */
class ToggleSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MaterialSwitch(context, attrs) {
    private var beforeCheckedChange: ((ToggleSwitch, Boolean) -> Unit)? = null

    fun setOnBeforeCheckedChangeListener(listener: (ToggleSwitch, Boolean) -> Unit) {
        beforeCheckedChange = listener
    }

    fun setCheckedInternal(checked: Boolean) {
        super.setChecked(checked)
    }

    override fun toggle() {
        beforeCheckedChange?.invoke(this, !isChecked) ?: super.toggle()
    }
}
