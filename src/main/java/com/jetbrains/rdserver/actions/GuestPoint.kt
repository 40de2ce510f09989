package com.jetbrains.rdserver.actions

import java.awt.Point

/** A point that stands for the guest's mouse position: a popup shown at it opens where the guest's mouse is. */
class GuestPoint(x: Int, y: Int) : Point(x, y)
