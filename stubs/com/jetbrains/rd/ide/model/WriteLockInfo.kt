// Stand-in for the host IDE platform: the protocol model of who held the write lock, in order.
package com.jetbrains.rd.ide.model

data class WriteLockHolderToIndex(val name: String, val index: Int)

class WriteLockInfo(val holders: List<WriteLockHolderToIndex>, val holdersSequence: List<Int>)
