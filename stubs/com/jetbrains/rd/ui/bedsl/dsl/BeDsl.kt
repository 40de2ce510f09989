// Stand-in for the host IDE platform: the builders of the protocol's UI models (grids, headers, cursor, margin).
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeGridElement
import com.jetbrains.ide.model.uiautomation.BeHorizontalGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeVerticalGrid

fun <T : BeControl> T.withCursor(cursor: BeCursor): T = apply { this.cursor.set(cursor) }

class MarginBuilder {
  internal var result: BeMargin? = null
  fun margin(left: Int, top: Int, right: Int, bottom: Int) {
    result = BeMargin(left, top, right, bottom)
  }
}

fun <T : BeControl> T.withMargin(init: MarginBuilder.() -> Unit): T = apply { margin.set(MarginBuilder().apply(init).result) }

fun header(text: String): BeLabel = BeLabel(true).apply { this.text.set(text) }

class VerticalGridBuilder {
  internal val rows = ArrayList<BeGridElement>()
  fun row(size: BeSizingType = BeSizingType.Fit, content: () -> BeControl) {
    rows.add(BeGridElement(size, content()))
  }
}

fun verticalGrid(init: VerticalGridBuilder.() -> Unit): BeVerticalGrid = BeVerticalGrid(VerticalGridBuilder().apply(init).rows)

class HorizontalGridBuilder {
  internal val columns = ArrayList<BeGridElement>()
  fun column(size: BeSizingType = BeSizingType.Fit, content: () -> BeControl) {
    columns.add(BeGridElement(size, content()))
  }
}

fun horizontalGrid(init: HorizontalGridBuilder.() -> Unit): BeHorizontalGrid = BeHorizontalGrid(HorizontalGridBuilder().apply(init).columns)
