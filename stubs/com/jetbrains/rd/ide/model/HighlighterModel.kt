// Stand-in for the host IDE platform: a highlighter as the guest gets it, at a document version.
package com.jetbrains.rd.ide.model

class HighlighterModel(val id: Long, val start: Int, val end: Int, val documentVersion: Long)
