// Stand-in for the host IDE platform: how an action shows.
package com.intellij.openapi.actionSystem

class Presentation {
  var text: String? = null
}
