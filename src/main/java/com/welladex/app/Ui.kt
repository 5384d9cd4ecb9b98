/*
 * Builds dark-themed Android views in code from one fixed palette, with sizes given in dp and
 * converted to pixels by dp. column, card and the text, input and button builders give each view
 * LinearLayout.LayoutParams, so they are meant to sit inside a LinearLayout. add appends views to
 * such a parent in argument order. rootScroll is the outer scrolling container, typically holding
 * a column.
 */
package com.welladex.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Fábrica de vistas con estilo oscuro, construidas en código.
 */
object Ui {
    /**
     * Color.rgb yields fully opaque ARGB ints.
     */
    val BG = Color.rgb(5, 10, 24)
    val SURFACE = Color.rgb(10, 18, 38)
    val SURFACE2 = Color.rgb(16, 26, 51)
    val BORDER = Color.rgb(29, 44, 77)
    val TEXT = Color.rgb(238, 242, 247)
    val MUTED = Color.rgb(143, 163, 191)
    val ACCENT = Color.rgb(47, 230, 115)
    val DANGER = Color.rgb(229, 83, 75)
    val AMBER = Color.rgb(255, 183, 3)
    val BLUE = Color.rgb(57, 160, 255)

    /**
     * The result is truncated toward zero. For example, 16 dp at density 2.75 gives 44.0, so 44
     * px, and 1 dp at density 1.5 gives 1 px.
     */
    fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * A stroke of 0 or less leaves the shape without a border, so strokeColor is ignored.
     */
    private fun rounded(bg: Int, radius: Float, stroke: Int = 0, strokeColor: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(bg)
            if (stroke > 0) setStroke(stroke, strokeColor)
        }

    /** ScrollView raíz con fondo oscuro. */
    fun rootScroll(ctx: Context): ScrollView =
        ScrollView(ctx).apply {
            setBackgroundColor(BG)
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, for both width and height.
            layoutParams = ViewGroup.LayoutParams(-1, -1)
        }

    /** Contenedor vertical con padding. */
    fun column(ctx: Context): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // The bottom padding is larger than the other sides: 24 dp against 16 dp.
            setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 24))
            layoutParams = ViewGroup.LayoutParams(-1, -2)
        }

    /** "Tarjeta" oscura con borde redondeado. */
    fun card(ctx: Context): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // A 14 dp corner radius with a 1 dp BORDER stroke over the SURFACE fill.
            background = rounded(SURFACE, dp(ctx, 14).toFloat(), dp(ctx, 1), BORDER)
            setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
            // The bottom margin spaces cards stacked in a column.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = dp(ctx, 14)
            }
        }

    fun title(ctx: Context, text: String, size: Float = 19f): TextView =
        TextView(ctx).apply {
            this.text = text
            setTextColor(TEXT)
            textSize = size
            typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 6) }
        }

    fun label(ctx: Context, text: String): TextView =
        TextView(ctx).apply {
            this.text = text
            setTextColor(MUTED)
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(ctx, 8)
                bottomMargin = dp(ctx, 2)
            }
        }

    fun text(ctx: Context, text: String, size: Float = 15f, color: Int = TEXT, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            this.text = text
            setTextColor(color)
            textSize = size
            // If bold is false, the typeface is left unchanged rather than set to normal.
            if (bold) typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 4) }
        }

    fun input(ctx: Context, hint: String, inputType: Int = InputType.TYPE_CLASS_TEXT): EditText =
        EditText(ctx).apply {
            this.hint = hint
            this.inputType = inputType
            setTextColor(TEXT)
            setHintTextColor(MUTED)
            textSize = 15f
            background = rounded(SURFACE2, dp(ctx, 10).toFloat(), dp(ctx, 1), BORDER)
            setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 8) }
        }

    fun button(ctx: Context, text: String, primary: Boolean = true, danger: Boolean = false): Button =
        Button(ctx).apply {
            this.text = text
            // This stops the platform from upper-casing button labels.
            isAllCaps = false
            textSize = 15f
            // danger takes precedence over primary when both are true.
            if (danger) {
                background = rounded(DANGER, dp(ctx, 10).toFloat())
                setTextColor(Color.WHITE)
            } else if (primary) {
                background = rounded(ACCENT, dp(ctx, 10).toFloat())
                // Near-black text keeps the label readable on the bright ACCENT fill.
                setTextColor(Color.rgb(4, 21, 10))
            } else {
                background = rounded(SURFACE2, dp(ctx, 10).toFloat(), dp(ctx, 1), BORDER)
                setTextColor(TEXT)
            }
            typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(ctx, 6)
                bottomMargin = dp(ctx, 6)
            }
        }

    /** Botón compacto de ancho ajustado al contenido. */
    fun smallButton(ctx: Context, text: String, primary: Boolean = true, danger: Boolean = false): Button =
        button(ctx, text, primary, danger).apply {
            textSize = 13f
            // The cast relies on button() having set LinearLayout.LayoutParams. Width becomes
            // WRAP_CONTENT while the 6 dp margins are kept.
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = -2
            layoutParams = lp
        }

    /** Etiqueta corta en negrita con el color dado. */
    fun badge(ctx: Context, text: String, color: Int): TextView =
        TextView(ctx).apply {
            this.text = text
            setTextColor(color)
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER_VERTICAL
        }

    fun toast(ctx: Context, msg: String) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    }

    fun add(parent: LinearLayout, vararg views: View) {
        // Views are added in argument order, after any children the parent already holds.
        views.forEach { parent.addView(it) }
    }
}
