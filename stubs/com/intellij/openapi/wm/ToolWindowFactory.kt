// Stand-in for the host IDE platform: what creates a tool window's content.
package com.intellij.openapi.wm

interface ToolWindowFactory
