// Stand-in for the host IDE platform: the answer to a guest's request, by the request's id.
package com.jetbrains.rd.ide.model

abstract class RdResponse(val id: Int)
