// Stand-in for the host IDE platform: the host's markup state of a document: highlighter ids, their count, the version.
package com.jetbrains.rd.ide.model

class MarkupDumpInfo(val ids: HighlighterIdList, val count: Int, val documentVersion: Long)
