// Stand-in for the host IDE platform: the diff requests a diff viewer steps through.
package com.intellij.diff.chains

import com.intellij.diff.requests.DiffRequest

interface DiffRequestChain

class SimpleDiffRequestChain(val request: DiffRequest) : DiffRequestChain
