// Stand-in for the host IDE platform: highlighters as the guest gets them.
package com.jetbrains.rd.ide.model

class HighlighterList(val highlighters: List<HighlighterModel>)
