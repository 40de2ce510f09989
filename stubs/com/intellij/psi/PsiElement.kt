// Stand-in for the host IDE platform: an element of a file's syntax tree, here only its range.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

interface PsiElement {
  fun getTextRange(): TextRange
}
