// Stand-in for the host IDE platform: a highlighted range of a document's markup.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.RangeMarker

interface RangeHighlighter : RangeMarker
