// Stand-in for the host IDE platform: the ids of highlighters.
package com.jetbrains.rd.ide.model

class HighlighterIdList(val ids: List<Long>)
