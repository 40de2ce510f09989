package com.jetbrains.rdserver.ui.converters

/**
 * Gives the text for a grid column depending on its weight in the grid bag layout.
 */
internal class ColumnWeightText : (Int) -> CharSequence {
  private val converter: GridBagLayoutConverter
  constructor(converter: GridBagLayoutConverter) {
    this@ColumnWeightText.converter = converter
  }

  override fun invoke(it: Int): CharSequence {
    return if (this@ColumnWeightText.converter.getColumnWeight(it) > 0) "" else ""
  }

}
