// Stand-in for the host IDE platform: a list made for few elements.
package com.intellij.util

class SmartList<E>() : ArrayList<E>(1) {
  constructor(element: E) : this() {
    add(element)
  }
}
