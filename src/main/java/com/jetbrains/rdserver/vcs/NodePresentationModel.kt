/*
 * Immutable holder of a node's text chunks, optional icon, helper flag and optional background
 * color.
 */
package com.jetbrains.rdserver.vcs

import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdTextChunk

/**
 * As a data class, equality compares all four fields, including the whole text list.
 */
internal data class NodePresentationModel(
    val text: List<RdTextChunk>,
    val icon: IconModel?,
    val isHelperNode: Boolean,
    val backgroundColor: Int?
)
