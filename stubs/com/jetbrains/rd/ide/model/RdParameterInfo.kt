// Stand-in for the host IDE platform: the parameter-info hint a guest's thin client shows.
package com.jetbrains.rd.ide.model

class RdParameterInfo(val signatures: List<String>, val current: Int, val startOffset: Int, val endOffset: Int)
