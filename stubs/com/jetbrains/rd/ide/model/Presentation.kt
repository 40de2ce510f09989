// Stand-in for the host's protocol models: an icon and a piece of text as a client shows them.
package com.jetbrains.rd.ide.model

open class IconModel

data class RdTextChunk(val text: String)
