package com.jetbrains.rdserver.tests

/** The root of a test run as a guest's model knows it. */
class MySmRootTestProxy(id: Int) : MyTestProxy(id)
