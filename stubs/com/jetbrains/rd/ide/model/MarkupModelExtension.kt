// Stand-in for the host IDE platform: a named protocol extension of a guest's markup model.
package com.jetbrains.rd.ide.model

abstract class MarkupModelExtension(val name: String)
