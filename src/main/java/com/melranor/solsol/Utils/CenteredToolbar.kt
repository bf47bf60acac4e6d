/*
 * A Toolbar that adds nothing to its parent; its two-argument constructor lets layouts inflate it.
 */
package com.melranor.solsol.Utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

class CenteredToolbar(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs)
