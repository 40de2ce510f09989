package com.jetbrains.rdserver.daemon

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Editor

/** Brings the markup of one editor of a guest to that guest. */
class BackendEditorMarkupModelContributor(val editor: Editor, val clientId: ClientId)
