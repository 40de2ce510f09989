/*
 * Turns the three diff virtual file kinds into a DiffRequestChain and shortens long diff tab
 * names; canExtractRequestChain tests for the same file types that extractRequestChain handles.
 */
package com.jetbrains.rdserver.vcs

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.SimpleDiffVirtualFile
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vcs.changes.ChainBackedDiffPreviewProvider
import com.intellij.openapi.vcs.changes.PreviewDiffVirtualFile
import com.intellij.openapi.vfs.VirtualFile

internal fun canExtractRequestChain(file: VirtualFile): Boolean = file is SimpleDiffVirtualFile
        || file is ChainDiffVirtualFile
        || file is PreviewDiffVirtualFile

/**
 * A preview file can still yield null when its provider is not chain-backed, even though
 * canExtractRequestChain accepted it.
 */
internal fun extractRequestChain(file: VirtualFile): DiffRequestChain? {
    return when (file) {
        is SimpleDiffVirtualFile -> SimpleDiffRequestChain(file.request)
        is ChainDiffVirtualFile -> file.chain
        is PreviewDiffVirtualFile -> {
            (file.provider as? ChainBackedDiffPreviewProvider)
                ?.createDiffRequestChain()
        }

        else -> null
    }
}

fun getDiffEditorTabName(tabName: String): String {
    val maxTabNameLength = 30
    // Names of 29 characters or fewer are kept as they are.
    if (tabName.length < maxTabNameLength) return tabName
    // Long names are cut to their first word if it fits, otherwise shortened with an ellipsis.
    val spaceIndex = tabName.indexOf(' ')
    // Index 0 would give an empty name and -1 means no space, so both fall to the ellipsis branch.
    return if (spaceIndex in 1 until maxTabNameLength) {
        tabName.substring(0, spaceIndex)
    } else {
        StringUtil.shortenTextWithEllipsis(tabName, maxTabNameLength, 0)
    }
}
