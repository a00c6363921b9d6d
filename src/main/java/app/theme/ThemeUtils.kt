/*
 * Holds fixed colour palettes and applies the app's colour theme to dialogs and view hierarchies.
 * applyColorTheme walks a ViewGroup recursively and restyles each child whose exact runtime class
 * it recognises, using the chosen ColorTheme to pick button backgrounds and dialog styles. The
 * palette getters hand out the shared arrays themselves, not copies.
 */
@file:JvmName("ThemeUtils")

package app.theme

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.AppCompatToggleButton

import com.quasarel.bluetoothscanner.R

import androidx.core.content.ContextCompat

/**
 * 20 base colours, in the order that index-based consumers receive them through getPalette().
 */
private val palette = intArrayOf(
    Color.rgb(217, 80, 138),

    Color.rgb(254, 149, 7),
    Color.rgb(254, 247, 120),
    Color.rgb(106, 167, 134),
    Color.rgb(53, 194, 209),

    Color.rgb(64, 89, 128),
    Color.rgb(193, 37, 82),
    Color.rgb(192, 255, 140),
    Color.rgb(207, 248, 246),
    Color.rgb(149, 165, 124),

    Color.rgb(255, 102, 0),
    Color.rgb(255, 247, 140),
    Color.rgb(136, 180, 187),
    Color.rgb(217, 184, 162),
    Color.rgb(245, 199, 0),

    Color.rgb(255, 208, 140),
    Color.rgb(118, 174, 175),
    Color.rgb(191, 134, 134),
    Color.rgb(106, 150, 31),
    Color.rgb(140, 234, 255),
)

/**
 * 23 colours; the tail reuses several colours from palette in a different order.
 */
private val paletteExtra = intArrayOf(
    Color.rgb(174, 182, 191),
    Color.rgb(115, 198, 182),
    Color.rgb(174, 214, 241),
    Color.rgb(214, 137, 16),
    Color.rgb(102, 0, 204),

    Color.rgb(153, 51, 102),
    Color.rgb(102, 204, 0),
    Color.rgb(51, 255, 204),
    Color.rgb(51, 153, 153),
    Color.rgb(51, 51, 255),
    Color.rgb(51, 51, 153),

    Color.rgb(149, 165, 124),
    Color.rgb(149, 165, 124),
    Color.rgb(207, 248, 246),
    Color.rgb(192, 255, 140),
    Color.rgb(193, 37, 82),
    Color.rgb(64, 89, 128),
    Color.rgb(53, 194, 209),

    Color.rgb(106, 167, 134),

    Color.rgb(254, 247, 120),
    Color.rgb(254, 149, 7),
    Color.rgb(191, 134, 134),
    Color.rgb(217, 80, 138),
)

/**
 * 22 colours sharing most of their tail with paletteExtra.
 */
private val paletteSecondary = intArrayOf(
    Color.rgb(0, 206, 209),

    Color.rgb(106, 167, 134),
    Color.rgb(255, 165, 0),
    Color.rgb(199, 21, 133),
    Color.rgb(211, 47, 47),

    Color.rgb(102, 204, 0),
    Color.rgb(51, 255, 204),
    Color.rgb(51, 153, 153),
    Color.rgb(51, 51, 255),
    Color.rgb(51, 51, 153),

    Color.rgb(149, 165, 124),
    Color.rgb(149, 165, 124),
    Color.rgb(207, 248, 246),
    Color.rgb(192, 255, 140),
    Color.rgb(193, 37, 82),
    Color.rgb(64, 89, 128),
    Color.rgb(53, 194, 209),

    Color.rgb(106, 167, 134),

    Color.rgb(254, 247, 120),
    Color.rgb(254, 149, 7),
    Color.rgb(191, 134, 134),
    Color.rgb(217, 80, 138),
)

/**
 * Six colours, a subset of the base palette plus one extra.
 */
private val paletteShort = intArrayOf(
    Color.rgb(217, 80, 138),

    Color.rgb(254, 149, 7),
    Color.rgb(118, 174, 175),
    Color.rgb(106, 167, 134),
    Color.rgb(53, 194, 209),
    Color.rgb(64, 89, 128),
)

/**
 * This getter and the three below return the array instance itself, so writing into it changes the
 * colours every later caller sees.
 */
fun getPaletteSecondary(): IntArray {
    return paletteSecondary
}

fun getPaletteShort(): IntArray {
    return paletteShort
}

fun getPalette(): IntArray {
    return palette
}

fun getPaletteExtra(): IntArray {
    return paletteExtra
}

/**
 * BLACK selects BlackDialogStyle; every other theme falls back to DarkDialogStyle.
 */
fun createDialogBuilder(context: Context, colorTheme: ColorTheme): AlertDialog.Builder {
    var builder = AlertDialog.Builder(context, R.style.DarkDialogStyle)

    if (colorTheme === ColorTheme.BLACK) {
        builder = AlertDialog.Builder(context, R.style.BlackDialogStyle)
    }

    return builder
}

/**
 * Styles only the direct children of v, then recurses into each child. Matching uses javaClass
 * equality, so a subclass of a listed widget class, for example a custom button, is left
 * untouched.
 */
fun applyColorTheme(v: ViewGroup, context: Context, colorTheme: ColorTheme) {
    for (i in 0 until v.childCount) {
        val currentView = v.getChildAt(i)

        if (currentView.javaClass == AppCompatTextView::class.java) {
            (currentView as TextView).setTextColor(ContextCompat.getColor(context, R.color.color_text_view))
        }
        if (currentView.javaClass == AppCompatButton::class.java
            || currentView.javaClass == ToggleButton::class.java
            || currentView.javaClass == AppCompatToggleButton::class.java
        ) {
            val myButton = currentView as Button

            if (colorTheme === ColorTheme.BLACK) {
                myButton.setBackgroundResource(R.drawable.btn_selector_black)
            } else if (colorTheme === ColorTheme.FLAT) {
                // Under FLAT, a button tagged with the button_with_image string keeps its own
                // background, so image buttons are not flattened.
                if (myButton.tag == null
                    || myButton.tag != null &&
                    !myButton.tag.toString().equals(context.getString(R.string.button_with_image))
                ) {
                    myButton.setBackgroundResource(R.drawable.btn_selector_no_background)
                }
            } else {
                myButton.setBackgroundResource(R.drawable.btn_selector_dark)
            }

            // The colour resources are read as strings and parsed with Color.parseColor. The
            // disabled colour is chosen from isEnabled at call time only, so enabling the button
            // later keeps the grey text until the theme is applied again.
            myButton.setTextColor(Color.parseColor(context.resources.getString(R.color.color_theme_orange)))

            if (!myButton.isEnabled) {
                myButton.setTextColor(Color.parseColor(context.resources.getString(R.color.color_btn_disabled)))
            }
        }
        if (currentView.javaClass == AppCompatCheckBox::class.java) {
            (currentView as CheckBox).setTextColor(ContextCompat.getColor(context, R.color.color_white))
        }
        if (currentView.javaClass == AppCompatEditText::class.java) {
            val editText = currentView as EditText

            if (editText.isEnabled) {
                editText.setTextColor(ContextCompat.getColor(context, R.color.color_white))
            } else {
                editText.setTextColor(ContextCompat.getColor(context, R.color.color_btn_disabled))
            }
        }
        if (currentView.javaClass == AppCompatRadioButton::class.java) {
            val radioButton = currentView as RadioButton
            radioButton.setTextColor(ContextCompat.getColor(context, R.color.color_text_view))

            // The first matching state wins. Listing the disabled state (negated state_enabled)
            // first maps disabled to the grey and enabled to orange, and the tint then follows
            // later enable changes automatically.
            val states = arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_enabled)
            )

            val colors = intArrayOf(
                Color.parseColor(context.resources.getString(R.color.color_btn_disabled)),
                Color.parseColor(context.resources.getString(R.color.color_theme_orange))
            )

            val colorStateList = ColorStateList(states, colors)

            radioButton.buttonTintList = colorStateList
            radioButton.invalidate()
        }
        if (currentView.javaClass == Switch::class.java) {
            (currentView as Switch).setTextColor(ContextCompat.getColor(context, R.color.color_text_view))
        }
        // Only views whose class is exactly View, such as plain divider lines, are painted orange.
        // One tagged pref_flat_theme is made visible under FLAT but is never hidden here under
        // other themes.
        if (currentView.javaClass == View::class.java) {
            currentView.setBackgroundColor(
                Color.parseColor(context.resources.getString(R.color.color_theme_orange))
            )

            //show the line if the theme is Flat
            if (colorTheme === ColorTheme.FLAT && currentView.tag != null &&
                currentView.tag == context.getString(R.string.pref_flat_theme)
            ) {
                currentView.visibility = View.VISIBLE
            }
        }

        // Casting a non-group view throws ClassCastException, which the empty catch swallows, so
        // recursion continues only into ViewGroups. Exceptions from deeper levels are absorbed
        // here as well.
        try {
            applyColorTheme(currentView as ViewGroup, context, colorTheme)
        } catch (e: Exception) {
        }
    }
}
