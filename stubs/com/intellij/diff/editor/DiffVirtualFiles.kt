// Stand-in for the host IDE platform: the virtual files a diff is opened in as an editor tab.
package com.intellij.diff.editor

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.requests.DiffRequest
import com.intellij.testFramework.LightVirtualFile

class SimpleDiffVirtualFile(val request: DiffRequest) : LightVirtualFile("Diff")

class ChainDiffVirtualFile(val chain: DiffRequestChain, name: String) : LightVirtualFile(name)
