// Stand-in for the host IDE platform: file helpers on paths.
package com.intellij.util.io

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

fun Path.inputStream(): InputStream = Files.newInputStream(this)
