package com.jetbrains.rdserver.ui.converters

/**
 * Gives the text for a grid column depending on its weight in the grid bag layout.
 */
internal class ColumnWeightText : (Int) -> CharSequence {
  private val converter: GridBagLayoutConverter
  constructor(converter: GridBagLayoutConverter) {
    this.converter = converter
  }

  override fun invoke(column: Int): CharSequence {
    return if (converter.getColumnWeight(column) > 0) "" else ""
  }

}
