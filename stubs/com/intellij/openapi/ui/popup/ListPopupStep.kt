// Stand-in for the host IDE platform: the step of a list popup, its values and what a choice does.
package com.intellij.openapi.ui.popup

interface ListPopupStep<T> {
  val title: String?
  val values: List<T>
  fun getTextFor(value: T): String
  fun onChosen(selectedValue: T, finalChoice: Boolean)
}
