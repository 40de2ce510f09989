// Stand-in for the host IDE platform: a guest's request in the protocol, answered by a response with its id.
package com.jetbrains.rd.ide.model

abstract class RdRequest(val id: Int)
