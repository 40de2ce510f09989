package com.jetbrains.rdserver.access

/** The address a client connected through. */
internal class Endpoint(val address: String)
