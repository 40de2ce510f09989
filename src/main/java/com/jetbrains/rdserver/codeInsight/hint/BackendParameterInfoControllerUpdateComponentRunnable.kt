/*
 * Refreshes a backend parameter-info hint and sends the result to a thin client. run first works
 * out whether the caret is on a usable parameter. It then may hide the hint or ask for an
 * auto-popup, and stops early if the controller is disposed or no hint is shown outside a headless
 * environment. Otherwise it builds a UI model, passes it to every ParameterInfoListener extension
 * and syncs it through the controller. The companion links method-handle call sites on first use
 * through a BootstrapFactory bootstrap method and caches each one, or its linkage error, in a
 * fixed cell. Every RuntimeException caught in run goes through a chain of these call sites before
 * it is thrown.
 */
package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.hint.ParameterInfoControllerData
import com.intellij.codeInsight.hint.ParameterInfoListener
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.ide.model.BootstrapFactory
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * The runnable keeps no state of its own between runs: every input is read from the controller's
 * fields and methods when run executes, so the decisions always reflect the controller at that
 * moment.
 */
internal class BackendParameterInfoControllerUpdateComponentRunnable(private val controller: BackendParameterInfoController) : Runnable {
  /**
   * The steps run in a fixed order, and each step leaves a flag in condition for the next. The
   * parameter check comes first, then the hide decision, then isPreservedOnHintHidden, the popup
   * decision, myDisposed, the hint-shown or headless check, and finally the UI update. The popup
   * step reads the shown state after a possible hideHint, so swapping the two steps would change
   * whether a popup is requested.
   */
  override fun run() {
    // The same seed, paired with a fixed key, is passed to every linked call in this method.
    val seed: Long = 60408774397930L
    // A non-null table from the linked call site sends every branch below down its alternate path.
    val strings: Array<String>? = linkedStrings(687855957729860390L, seed)
    // Failures are passed through the linked call sites before they are rethrown.
    var value: Int = 0
    // This block reduces the controller data to hasParameters. The result is 1 when there is
    // exactly one descriptor, or a highlighted one, and the current parameter index is not -1;
    // otherwise it is 0.
    parametersStep@ do {
      noParameters@ do {
        var expected: Int = 0
        compareIndex@ do {
          lateinit var data: ParameterInfoControllerData
          readIndex@ do {
            lateinit var lastFailure: RuntimeException
            rethrow@ do {
              reloadData@ do {
                lateinit var secondFailure: RuntimeException
                translateSecond@ do {
                  lateinit var firstFailure: RuntimeException
                  translateFirst@ do {
                    try {
                      val descriptorData: ParameterInfoControllerData = controller.myParameterInfoControllerData
                      // A descriptor count of exactly 1 skips the highlight check and goes
                      // straight to reading the current index. When the linked table is present,
                      // the count alone is compared with 1 at the end of the block instead.
                      value = descriptorData.getDescriptors().size
                      expected = 1
                      if (strings != null) break@compareIndex
                      if (value == expected) break@reloadData
                    }
                    catch (caught: RuntimeException) {
                      try {
                        // A failure while reading the descriptors is turned by the first linked
                        // site into the exception that starts the chain below.
                        throw linkedThrowable1(caught, 661563916684103055L, seed)
                      }
                      catch (translated: RuntimeException) {
                        firstFailure = translated
                        break@translateFirst
                      }
                    }
                    // With zero or several descriptors, the index is only consulted when one
                    // descriptor is highlighted; otherwise the block ends with hasParameters = 0.
                    try {
                      try {
                        data = controller.myParameterInfoControllerData
                        if (strings != null) break@readIndex
                      }
                      catch (caught: RuntimeException) {
                        firstFailure = caught
                        break@translateFirst
                      }
                      // A highlighted descriptor sends control to the shared re-read below, the
                      // same place the single-descriptor case reaches.
                      if (data.getHighlighted() != null) break@reloadData
                      break@noParameters
                    }
                    catch (caught: RuntimeException) {
                      secondFailure = caught
                      break@translateSecond
                    }
                  } while (false)
                  try {
                    // A failure from the first try block is passed through the second and then the
                    // third linked site before reaching the final rethrow. Each site receives the
                    // exception the previous one produced.
                    throw linkedThrowable2(firstFailure, 661563916684103055L, seed)
                  }
                  catch (translated: RuntimeException) {
                    secondFailure = translated
                  }
                } while (false)
                try {
                  // Failures from the highlight check join the chain here, so they pass through
                  // one translation fewer than failures from the descriptor read.
                  throw linkedThrowable3(secondFailure, 661563916684103055L, seed)
                }
                catch (translated: RuntimeException) {
                  lastFailure = translated
                  break@rethrow
                }
              } while (false)
              try {
                // The single-descriptor path skips the assignment in the try block above. data is
                // lateinit, so it must be read here before getCurrentParameterIndex is called, or
                // that call would throw.
                data = controller.myParameterInfoControllerData
                break@readIndex
              }
              catch (caught: RuntimeException) {
                lastFailure = caught
              }
            } while (false)
            // Reached only with a failure stored in lastFailure. The last linked site gets the
            // final word on which exception leaves run.
            throw linkedThrowable4(lastFailure, 661563916684103055L, seed)
          } while (false)
          try {
            // A current parameter index of -1 marks the caret as being on no parameter, so -1
            // becomes the expected value compared below.
            value = data.getCurrentParameterIndex()
            if (strings != null) break@parametersStep
            expected = -1
          }
          catch (caught: RuntimeException) {
            throw linkedThrowable5(caught, 661563916684103055L, seed)
          }
        } while (false)
        // Worked example: one descriptor and current index 2 gives 2 != -1, so hasParameters is 1.
        // Three descriptors with none highlighted jump straight to value = 0 without reading the
        // index.
        if (value != expected) {
          value = 1
          break@parametersStep
        }
      } while (false)
      value = 0
    } while (false)
    // hasParameters is read again by both the hide step and the popup step, so it is frozen here
    // while condition is reused as scratch.
    val hasParameters: Int = value
    var condition: Int = 0
    // The hint is hidden only when the controller is in single-parameter mode, hasParameters is 0
    // and the hint is currently shown. Every other combination leaves the hint as it is.
    hideStep@ do {
      afterHide@ do {
        lateinit var lastFailure: RuntimeException
        rethrow@ do {
          lateinit var fourthFailure: RuntimeException
          translateFourth@ do {
            lateinit var thirdFailure: RuntimeException
            translateThird@ do {
              lateinit var secondFailure: RuntimeException
              translateSecond@ do {
                lateinit var firstFailure: RuntimeException
                translateFirst@ do {
                  try {
                    // When the controller is not in single-parameter mode, no other check runs and
                    // control goes straight to the isPreservedOnHintHidden read.
                    condition = if (controller.mySingleParameterInfo) 1 else 0
                    if (strings != null) break@hideStep
                    if (condition == 0) break@afterHide
                  }
                  catch (caught: RuntimeException) {
                    try {
                      throw linkedThrowable6(caught, 661563916684103055L, seed)
                    }
                    catch (translated: RuntimeException) {
                      firstFailure = translated
                      break@translateFirst
                    }
                  }
                  try {
                    try {
                      // In single-parameter mode, a caret that is on a parameter keeps the hint.
                      condition = hasParameters
                      if (strings != null) break@hideStep
                    }
                    catch (caught: RuntimeException) {
                      firstFailure = caught
                      break@translateFirst
                    }
                    if (condition != 0) break@afterHide
                  }
                  catch (caught: RuntimeException) {
                    secondFailure = caught
                    break@translateSecond
                  }
                  try {
                    try {
                      // hideHint is only called when isHintShown(true) reports a visible hint.
                      condition = if (controller.isHintShown(true)) 1 else 0
                      if (strings != null) break@hideStep
                    }
                    catch (caught: RuntimeException) {
                      thirdFailure = caught
                      break@translateThird
                    }
                    if (condition == 0) break@afterHide
                  }
                  catch (caught: RuntimeException) {
                    fourthFailure = caught
                    break@translateFourth
                  }
                  try {
                    // After hiding, control falls through to the preserved check, so the popup
                    // step sees the hint's new state.
                    controller.hideHint()
                    break@afterHide
                  }
                  catch (caught: RuntimeException) {
                    lastFailure = caught
                    break@rethrow
                  }
                } while (false)
                try {
                  // A failure from the first check in the hide step passes through five linked
                  // sites in turn: this one, the next three, and the final rethrow below. Failures
                  // from later checks enter further down the chain.
                  throw linkedThrowable7(firstFailure, 661563916684103055L, seed)
                }
                catch (translated: RuntimeException) {
                  secondFailure = translated
                }
              } while (false)
              try {
                // Failures from the hasParameters check start here, one link later than a failure
                // from the single-parameter read.
                throw linkedThrowable8(secondFailure, 661563916684103055L, seed)
              }
              catch (translated: RuntimeException) {
                thirdFailure = translated
              }
            } while (false)
            try {
              // Failures from isHintShown enter the chain at this point.
              throw linkedThrowable9(thirdFailure, 661563916684103055L, seed)
            }
            catch (translated: RuntimeException) {
              fourthFailure = translated
            }
          } while (false)
          try {
            // Failures from the shown-state check start the chain here.
            throw linkedThrowable10(fourthFailure, 661563916684103055L, seed)
          }
          catch (translated: RuntimeException) {
            lastFailure = translated
          }
        } while (false)
        // Every failure in the hide step, including one from hideHint itself, leaves run through
        // this last linked site.
        throw linkedThrowable11(lastFailure, 661563916684103055L, seed)
      } while (false)
      // condition now carries isPreservedOnHintHidden into the popup step, replacing the hide
      // step's scratch value.
      condition = if (controller.isPreservedOnHintHidden()) 1 else 0
    } while (false)
    // A parameter-info auto-popup is requested only when the hint is preserved on hiding, the
    // caret is on a parameter and no hint is currently shown.
    popupStep@ do {
      afterPopup@ do {
        lateinit var lastFailure: RuntimeException
        rethrow@ do {
          lateinit var fourthFailure: RuntimeException
          translateFourth@ do {
            lateinit var thirdFailure: RuntimeException
            translateThird@ do {
              lateinit var secondFailure: RuntimeException
              translateSecond@ do {
                lateinit var firstFailure: RuntimeException
                translateFirst@ do {
                  try {
                    if (strings != null) break@popupStep
                    // If the hint is not preserved on hiding, no popup is requested.
                    if (condition == 0) break@afterPopup
                  }
                  catch (caught: RuntimeException) {
                    try {
                      throw linkedThrowable12(caught, 661563916684103055L, seed)
                    }
                    catch (translated: RuntimeException) {
                      firstFailure = translated
                      break@translateFirst
                    }
                  }
                  try {
                    try {
                      condition = hasParameters
                      if (strings != null) break@popupStep
                    }
                    catch (caught: RuntimeException) {
                      firstFailure = caught
                      break@translateFirst
                    }
                    // With no current parameter there is nothing to pop up.
                    if (condition == 0) break@afterPopup
                  }
                  catch (caught: RuntimeException) {
                    secondFailure = caught
                    break@translateSecond
                  }
                  try {
                    try {
                      // Reading the shown state after the hide step means a hint hidden just above
                      // can trigger a fresh popup here.
                      condition = if (controller.isHintShown(true)) 1 else 0
                      if (strings != null) break@popupStep
                    }
                    catch (caught: RuntimeException) {
                      thirdFailure = caught
                      break@translateThird
                    }
                    if (condition != 0) break@afterPopup
                  }
                  catch (caught: RuntimeException) {
                    fourthFailure = caught
                    break@translateFourth
                  }
                  try {
                    // The popup goes through the project's AutoPopupController for this
                    // controller's editor, with null passed as the second argument.
                    AutoPopupController.getInstance(controller.myProject).autoPopupParameterInfo(controller.myEditor,
                                                                                                 null)
                    break@afterPopup
                  }
                  catch (caught: RuntimeException) {
                    lastFailure = caught
                    break@rethrow
                  }
                } while (false)
                try {
                  // Failures from the popup step's first check pass through four more linked sites
                  // before leaving run, in the same order as in the hide step.
                  throw linkedThrowable13(firstFailure, 661563916684103055L, seed)
                }
                catch (translated: RuntimeException) {
                  secondFailure = translated
                }
              } while (false)
              try {
                // Failures from the hasParameters check enter the chain here.
                throw linkedThrowable14(secondFailure, 661563916684103055L, seed)
              }
              catch (translated: RuntimeException) {
                thirdFailure = translated
              }
            } while (false)
            try {
              // Failures from the shown-state read enter the chain at this link.
              throw linkedThrowable15(thirdFailure, 661563916684103055L, seed)
            }
            catch (translated: RuntimeException) {
              fourthFailure = translated
            }
          } while (false)
          try {
            // Failures from the isHintShown check start the chain here.
            throw linkedThrowable16(fourthFailure, 661563916684103055L, seed)
          }
          catch (translated: RuntimeException) {
            lastFailure = translated
          }
        } while (false)
        // Any failure in the popup step, including one from autoPopupParameterInfo, is finally
        // thrown from here.
        throw linkedThrowable17(lastFailure, 661563916684103055L, seed)
      } while (false)
      // condition now carries myDisposed into the next step.
      condition = if (controller.myDisposed) 1 else 0
    } while (false)
    // A disposed controller ends run here, with no UI update, no listener calls and no sync.
    // Otherwise condition is replaced by whether a hint is shown.
    disposedStep@ do {
      lateinit var lastFailure: RuntimeException
      rethrow@ do {
        try {
          if (strings != null) break@disposedStep
          if (condition != 0) {
            return
          }
        }
        catch (caught: RuntimeException) {
          try {
            // A failure in the disposed check passes through one linked site, then through the
            // final rethrow at the end of this block.
            throw linkedThrowable18(caught, 661563916684103055L, seed)
          }
          catch (translated: RuntimeException) {
            lastFailure = translated
            break@rethrow
          }
        }
        try {
          condition = if (controller.isHintShown(true)) 1 else 0
          break@disposedStep
        }
        catch (caught: RuntimeException) {
          lastFailure = caught
        }
      } while (false)
      throw linkedThrowable19(lastFailure, 661563916684103055L, seed)
    } while (false)
    lateinit var activeController: BackendParameterInfoController
    // This block decides whether to update at all, and binds activeController. It goes on when a
    // hint is shown and its editor is not disposed. It also goes on in a headless environment,
    // whatever the hint or editor state. Otherwise run returns.
    controllerStep@ do {
      lateinit var lastFailure: RuntimeException
      rethrow@ do {
        useController@ do {
          requireCondition@ do {
            lateinit var checkFailure: RuntimeException
            rethrowCheck@ do {
              readHeadless@ do {
                lateinit var secondFailure: RuntimeException
                translateSecond@ do {
                  lateinit var firstFailure: RuntimeException
                  translateFirst@ do {
                    try {
                      if (strings != null) break@requireCondition
                      // With no hint shown, only a headless environment lets the update go ahead.
                      if (condition == 0) break@readHeadless
                    }
                    catch (caught: RuntimeException) {
                      try {
                        throw linkedThrowable20(caught, 661563916684103055L, seed)
                      }
                      catch (translated: RuntimeException) {
                        firstFailure = translated
                        break@translateFirst
                      }
                    }
                    try {
                      try {
                        activeController = controller
                        if (strings != null) break@controllerStep
                      }
                      catch (caught: RuntimeException) {
                        firstFailure = caught
                        break@translateFirst
                      }
                      // A disposed editor falls back to the same headless test as a hidden hint.
                      if (activeController.myEditor.isDisposed()) break@readHeadless
                      // Breaking to useController skips the headless test, and the assignment
                      // below binds the controller again.
                      break@useController
                    }
                    catch (caught: RuntimeException) {
                      secondFailure = caught
                      break@translateSecond
                    }
                  } while (false)
                  try {
                    throw linkedThrowable21(firstFailure, 661563916684103055L, seed)
                  }
                  catch (translated: RuntimeException) {
                    secondFailure = translated
                  }
                } while (false)
                try {
                  throw linkedThrowable22(secondFailure, 661563916684103055L, seed)
                }
                catch (translated: RuntimeException) {
                  checkFailure = translated
                  break@rethrowCheck
                }
              } while (false)
              try {
                // The headless flag overwrites condition, so the check below tests headless mode
                // rather than the shown state.
                condition = if (ApplicationManager.getApplication().isHeadlessEnvironment()) 1 else 0
                break@requireCondition
              }
              catch (caught: RuntimeException) {
                checkFailure = caught
              }
            } while (false)
            throw linkedThrowable23(checkFailure, 661563916684103055L, seed)
          } while (false)
          try {
            // Outside headless mode, with no usable hint, run returns before updateUi, so the
            // listeners and the thin client see nothing.
            if (condition == 0) {
              return
            }
          }
          catch (caught: RuntimeException) {
            lastFailure = caught
            break@rethrow
          }
        } while (false)
        try {
          // activeController is lateinit. Every path that reaches updateUi assigns it here or in
          // the try block above.
          activeController = controller
          break@controllerStep
        }
        catch (caught: RuntimeException) {
          lastFailure = caught
        }
      } while (false)
      // Any failure in this block leaves run through the last linked site, after the earlier links
      // for the failures that started higher up.
      throw linkedThrowable24(lastFailure, 661563916684103055L, seed)
    } while (false)
    // updateUi builds the model for the current mode. The fields set next attach the project, the
    // range of the parameter owner and the editor before anyone sees it.
    val result: ParameterInfoControllerBase.Model = activeController.updateUi(controller.mySingleParameterInfo)
    result.project = controller.myProject
    // The range is the text range of the parameter owner, read again from the controller's data at
    // this moment.
    result.range = controller.myParameterInfoControllerData.getParameterOwner().getTextRange()
    result.editor = controller.myEditor
    // Listeners are called in extension-list order with the same model object, so a change made by
    // one listener is visible to the next and to the sync call. When the linked table is present,
    // run returns after the first listener, skipping the rest and the sync.
    for (listener: ParameterInfoListener in ParameterInfoListener.EP_NAME.getExtensionList()) {
      try {
        listener.hintUpdated(result)
        if (strings != null) {
          return
        }
      }
      catch (caught: RuntimeException) {
        // A failing listener stops the loop: later listeners and the sync are skipped, and the
        // failure goes through a linked site before being thrown.
        throw linkedThrowable25(caught, 661563916684103055L, seed)
      }
    }
    // The sync runs last, after all listeners have seen the finished model.
    controller.syncHintWithThinClient(result)
  }

  private companion object {
    /**
     * Packed table entries indexed by slot, filled by the companion's init block.
     */
    private lateinit var decodedStrings: Array<String?>
    
    
    /**
     * Holds each decoded, interned entry in the same slot as its packed form, so decodeString does
     * the work for a slot only once.
     */
    private lateinit var internedStrings: Array<String?>
    
    // Caches each linked call site, or the error met while linking it, by cell.
    private class CallSiteLinkage private constructor(private val value: Any?, private val error: LinkageError?) {
      // A cached linkage error is thrown again on every call. A failed link is therefore never
      // retried, and every later call sees the same error object.
      fun get(): Any? {
        if (error != null) {
          throw error
        }
        return value
      }
      
      companion object {
        /**
         * There are 27 cells: cell 0 holds the string-table site, cell 1 the bootstrap handle, and
         * cells 2 to 26 the 25 exception-translating sites, in the same order as linkedThrowable1
         * to 25.
         */
        public val cells: AtomicReferenceArray<CallSiteLinkage?> = AtomicReferenceArray<CallSiteLinkage?>(27)
        
        /**
         * The compare-and-set stores only into an empty cell. When two threads link the same cell
         * at once, the first store wins and both return that stored object, so callers never hold
         * different sites for one cell.
         */
        public fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
          cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
          return cells.get(cell)!!
        }
        
        /**
         * Calls the bootstrap handle with lookup, name and expected type, and accepts the result
         * only if it is a CallSite whose target has exactly that type. A different type would make
         * invokeExact fail later, so it is rejected at link time instead.
         */
        public fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
          try {
            val made: Any? = bootstrap.invokeWithArguments(*arguments)
            if (made !is CallSite) {
              throw ClassCastException()
            }
            // arguments[2] is the expected MethodType, because the callers pass the lookup, the
            // name and then the type.
            if (made.target.type() != arguments[2]) {
              throw WrongMethodTypeException()
            }
            return made
          } catch (error: Error) {
            throw error
          } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
          }
        }
        
        public fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
          try {
            if (bootstrap.type().parameterCount() < 2 ||
                bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
              throw BootstrapMethodError()
            }
            return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
          } catch (error: Error) {
            throw error
          } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
          }
        }
        
        /**
         * Maps a reflective lookup failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        public fun failure(thrown: ReflectiveOperationException): LinkageError {
          val cause: Throwable? = thrown.cause
          if (cause is LinkageError) {
            return cause
          }
          var error: LinkageError = IncompatibleClassChangeError(thrown.message)
          if (thrown is IllegalAccessException) {
            error = IllegalAccessError(thrown.message)
          }
          if (thrown is NoSuchMethodException) {
            error = NoSuchMethodError(thrown.message)
          }
          if (thrown is NoSuchFieldException) {
            error = NoSuchFieldError(thrown.message)
          }
          // The new error's cause is the original cause when there is one, otherwise the
          // reflective exception itself, so the underlying reason stays in the stack trace.
          error.initCause(cause ?: thrown)
          return error
        }
        
        /**
         * pass never returns; it throws whatever it is given. The RuntimeException return type
         * only lets callers write throw pass(x) as an expression.
         */
        public fun pass(thrown: Throwable): RuntimeException { throw thrown }
      }
    }
    
    private fun unwrap(e: RuntimeException): RuntimeException {
      return e
    }
    
    // Decodes and caches the table entry selected by index and seed.
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of the mixed value pick the slot in the two tables.
      val slot: Int = (index xor seed xor 0xfffffd7e.toInt()) and 0xffff
      if (internedStrings.get(slot) == null) {
        run {
          // An empty slot gives an empty string straight away, and nothing is cached for that
          // slot.
          val cs: CharArray = (decodedStrings.get(slot) ?: return "").toCharArray()
          // The low byte of the first packed char picks a base offset from this fixed 256-entry
          // table, and that offset is used in both running keys.
          val offset: Int = when (cs.get(0).code and 255) {
            0 -> 54
            1 -> 183
            2 -> 169
            3 -> 124
            4 -> 240
            5 -> 245
            6 -> 58
            7 -> 212
            8 -> 45
            9 -> 201
            10 -> 167
            11 -> 73
            12 -> 29
            13 -> 1
            14 -> 120
            15 -> 71
            16 -> 227
            17 -> 101
            18 -> 157
            19 -> 250
            20 -> 254
            21 -> 174
            22 -> 4
            23 -> 37
            24 -> 87
            25 -> 78
            26 -> 112
            27 -> 42
            28 -> 170
            29 -> 204
            30 -> 173
            31 -> 163
            32 -> 103
            33 -> 122
            34 -> 238
            35 -> 190
            36 -> 207
            37 -> 210
            38 -> 168
            39 -> 179
            40 -> 20
            41 -> 51
            42 -> 55
            43 -> 91
            44 -> 57
            45 -> 195
            46 -> 185
            47 -> 11
            48 -> 31
            49 -> 22
            50 -> 113
            51 -> 2
            52 -> 135
            53 -> 252
            54 -> 178
            55 -> 136
            56 -> 8
            57 -> 62
            58 -> 150
            59 -> 0
            60 -> 119
            61 -> 127
            62 -> 177
            63 -> 187
            64 -> 192
            65 -> 249
            66 -> 147
            67 -> 79
            68 -> 67
            69 -> 138
            70 -> 145
            71 -> 105
            72 -> 154
            73 -> 176
            74 -> 125
            75 -> 217
            76 -> 200
            77 -> 228
            78 -> 225
            79 -> 242
            80 -> 34
            81 -> 218
            82 -> 65
            83 -> 72
            84 -> 232
            85 -> 75
            86 -> 220
            87 -> 64
            88 -> 221
            89 -> 160
            90 -> 10
            91 -> 159
            92 -> 6
            93 -> 88
            94 -> 155
            95 -> 171
            96 -> 80
            97 -> 234
            98 -> 239
            99 -> 76
            100 -> 196
            101 -> 48
            102 -> 149
            103 -> 229
            104 -> 40
            105 -> 237
            106 -> 19
            107 -> 38
            108 -> 106
            109 -> 56
            110 -> 162
            111 -> 39
            112 -> 215
            113 -> 83
            114 -> 89
            115 -> 161
            116 -> 143
            117 -> 132
            118 -> 46
            119 -> 85
            120 -> 246
            121 -> 198
            122 -> 191
            123 -> 223
            124 -> 134
            125 -> 208
            126 -> 148
            127 -> 24
            128 -> 49
            129 -> 166
            130 -> 3
            131 -> 117
            132 -> 194
            133 -> 189
            134 -> 66
            135 -> 253
            136 -> 95
            137 -> 97
            138 -> 84
            139 -> 68
            140 -> 236
            141 -> 184
            142 -> 47
            143 -> 114
            144 -> 216
            145 -> 206
            146 -> 59
            147 -> 9
            148 -> 219
            149 -> 108
            150 -> 86
            151 -> 43
            152 -> 247
            153 -> 175
            154 -> 98
            155 -> 140
            156 -> 111
            157 -> 235
            158 -> 193
            159 -> 165
            160 -> 144
            161 -> 96
            162 -> 12
            163 -> 153
            164 -> 110
            165 -> 241
            166 -> 5
            167 -> 14
            168 -> 231
            169 -> 151
            170 -> 233
            171 -> 141
            172 -> 130
            173 -> 230
            174 -> 23
            175 -> 139
            176 -> 156
            177 -> 50
            178 -> 128
            179 -> 202
            180 -> 26
            181 -> 104
            182 -> 7
            183 -> 126
            184 -> 99
            185 -> 209
            186 -> 90
            187 -> 63
            188 -> 100
            189 -> 102
            190 -> 28
            191 -> 180
            192 -> 41
            193 -> 131
            194 -> 244
            195 -> 61
            196 -> 18
            197 -> 13
            198 -> 213
            199 -> 94
            200 -> 222
            201 -> 52
            202 -> 36
            203 -> 172
            204 -> 74
            205 -> 133
            206 -> 109
            207 -> 142
            208 -> 205
            209 -> 186
            210 -> 77
            211 -> 60
            212 -> 35
            213 -> 137
            214 -> 81
            215 -> 248
            216 -> 92
            217 -> 214
            218 -> 182
            219 -> 30
            220 -> 44
            221 -> 115
            222 -> 121
            223 -> 255
            224 -> 123
            225 -> 226
            226 -> 211
            227 -> 197
            228 -> 17
            229 -> 152
            230 -> 164
            231 -> 251
            232 -> 70
            233 -> 188
            234 -> 181
            235 -> 158
            236 -> 33
            237 -> 32
            238 -> 16
            239 -> 199
            240 -> 15
            241 -> 25
            242 -> 224
            243 -> 146
            244 -> 69
            245 -> 107
            246 -> 203
            247 -> 243
            248 -> 82
            249 -> 21
            250 -> 116
            251 -> 53
            252 -> 93
            253 -> 129
            254 -> 27
            else -> 118
          }
          val base: Int = offset
          val mixed: Int = key xor seed
          // The even and odd keys come from the low and second bytes of key xor seed, each minus
          // the base and wrapped back into 0..255. Worked example: a low byte of 10 with a base of
          // 40 gives -30, which wraps to 226.
          var evenKey: Int = ((mixed and 255) - base)
          if (evenKey < 0) {
            evenKey += 256
          }
          var oddKey: Int = ((mixed and 65535) ushr 8) - base
          if (oddKey < 0) {
            oddKey += 256
          }
          // Even and odd positions are undone with separate running keys, so each key advances
          // only over its own half of the chars.
          run {
            var position: Int = 0
            while (position < cs.size) {
              run {
                if (position % 2 == 0) {
                  cs[position] = (cs[position].code xor evenKey).toChar()
                  // The key advances by an 8-bit rotate right by 3, then is xored with the char
                  // just decoded and masked to 8 bits. Worked example: key 1 rotates to 32, and
                  // xor with a decoded char of code 3 gives 35.
                  evenKey = ((evenKey ushr 3) or (evenKey shl 5)) xor
                       cs[position].code and 255
                }
                else {
                  cs[position] = (cs[position].code xor oddKey).toChar()
                  oddKey = ((oddKey ushr 3) or (oddKey shl 5)) xor
                       cs[position].code and 255
                }
              }
              position += 1
            }
          }
          // Interning and caching the result here means every later call for this slot returns the
          // same String instance.
          internedStrings.set(slot, String(cs).intern())
        }
      }
      return internedStrings.get(slot)!!
    }
    
    /**
     * This is the standard invokedynamic bootstrap shape, which takes a Lookup, a name and a
     * MethodType and returns a CallSite.
     */
    private fun bootstrapType(): MethodType {
      return MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java,
                                   MethodType::class.java)
    }
    
    /**
     * Resolves the static bootstrap method "a" on BootstrapFactory once and caches it in cell 1. A
     * reflective failure is stored as its LinkageError equivalent, so every later call throws that
     * error again instead of looking the method up again.
     */
    private fun bootstrapHandle(): MethodHandle {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(1)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            1,
            MethodHandles.lookup().findStatic(BootstrapFactory::class.java, "a",
                                              bootstrapType()), null)
        }
        catch (error: ReflectiveOperationException) {
          CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(1, null, error)
        }
      }
      // On a race, get returns whatever keep stored first, so all callers use one handle.
      return linked.get() as MethodHandle
    }
    
    /**
     * A call-site target of this type takes two longs and returns a string array or null.
     */
    private fun stringsType(): MethodType { return MethodType.methodType(Array<String>::class.java, Long::class.java, Long::class.java) }
    
    /**
     * A call-site target of this type takes the failure as Any and two longs, and returns the
     * RuntimeException that run will throw.
     */
    private fun throwableType(): MethodType {
      return MethodType.methodType(RuntimeException::class.java, Any::class.java, Long::class.java,
                                   Long::class.java)
    }
    
    /**
     * Links cell 0 on first use through the bootstrap handle, with an empty name and stringsType,
     * then invokes the target with key and seed. The cast sets the return type that invokeExact is
     * called with, so it has to match stringsType exactly.
     */
    private fun linkedStrings(key: Long, seed: Long): Array<String>? {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(0)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            0,
            CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringsType()),
            null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(0, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(key, seed) as Array<String>?)
      }
      catch (thrown: Throwable) {
        // A throwable from the target, checked or not, is thrown on unchanged through pass.
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Links cell 2 on first use and caches either the site or the LinkageError from linking it.
     * The site's target turns the failure into the RuntimeException returned to run, which then
     * throws it.
     */
    private fun linkedThrowable1(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(2)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(2, null, error)
        }
      }
      try {
        // invokeExact needs the call's types to be exactly (Any?, Long, Long) returning
        // RuntimeException. These parameter types and the cast fix that signature, and site has
        // already checked the target against throwableType.
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        // Any throwable raised by the target itself replaces the failure being translated and
        // leaves through pass.
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Same linking and invocation as linkedThrowable1, but with cell 3. In run it is the second
     * link for a failure in the descriptor read.
     */
    private fun linkedThrowable2(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(3)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(3, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 4. In run, failures from the highlight check enter here, one link later than
     * failures from the descriptor read.
     */
    private fun linkedThrowable3(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(4)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(4, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 5. In run, it is the last link in the parameter step for every failure that
     * reaches its final rethrow.
     */
    private fun linkedThrowable4(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(5)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(5, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 6. In run, it is the only link for a failure while reading the current parameter
     * index.
     */
    private fun linkedThrowable5(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(6)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(6, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 7. In run, it is the first link for a failure while reading the single-parameter
     * flag.
     */
    private fun linkedThrowable6(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(7)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(7, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 8. In run, it is the second link for single-flag failures and the first for
     * failures while reading hasParameters in the hide step.
     */
    private fun linkedThrowable7(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(8)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(8, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 9, and the site is linked the first time any path in the hide step needs it.
     */
    private fun linkedThrowable8(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(9)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(9, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 10. Failures from the shown-state read in the hide step enter the chain here.
     */
    private fun linkedThrowable9(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(10)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(10,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(10, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 11. It is the fourth link in the hide step's chain and the entry point for
     * failures from its isHintShown check.
     */
    private fun linkedThrowable10(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(11)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(11,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(11, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 12. This is the last link before any hide-step failure leaves run.
     */
    private fun linkedThrowable11(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(12)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(12,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(12, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 13. In run, it is the first link for a failure in the popup step's preserved
     * check.
     */
    private fun linkedThrowable12(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(13)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(13,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(13, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 14, and the popup step's hasParameters failures enter here.
     */
    private fun linkedThrowable13(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(14)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(14,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(14, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 15. It is the third link in the popup step's chain.
     */
    private fun linkedThrowable14(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(15)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(15,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(15, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 16. Failures from the popup step's shown-state read start here.
     */
    private fun linkedThrowable15(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(16)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(16,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(16, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 17. Failures from the popup step's isHintShown check start here.
     */
    private fun linkedThrowable16(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(17)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(17,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(17, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 18. This is the final link for every popup-step failure, including one from
     * autoPopupParameterInfo.
     */
    private fun linkedThrowable17(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(18)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(18,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(18, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 19. In run, it is the first of two links for a failure in the disposed check.
     */
    private fun linkedThrowable18(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(19)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(19,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(19, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 20. It is the final link for failures in the disposed step, including one from
     * isHintShown.
     */
    private fun linkedThrowable19(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(20)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(20,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(20, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 21. In run, it is the first link for a failure in the controller step's
     * shown-state check.
     */
    private fun linkedThrowable20(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(21)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(21,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(21, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 22. Failures from binding activeController enter the controller step's chain here.
     */
    private fun linkedThrowable21(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(22)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(22,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(22, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 23. Failures from the editor-disposed check start here, and earlier ones pass
     * through on their way to the rethrow.
     */
    private fun linkedThrowable22(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(23)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(23,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(23, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 24. It is the last link for failures in the headless check and the checks before
     * it.
     */
    private fun linkedThrowable23(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(24)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(24,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(24, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 25. This is the final link for every failure in the controller step.
     */
    private fun linkedThrowable24(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(25)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(25,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(25, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    /**
     * Uses cell 26. It is the only link for a failure raised by a ParameterInfoListener.
     */
    private fun linkedThrowable25(failure: Any?, key: Long, seed: Long): RuntimeException {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(26)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(26,
                               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableType()),
                               null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(26, null, error)
        }
      }
      try {
        return ((linked.get() as CallSite).target.invokeExact(failure, key, seed) as RuntimeException)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
    
    // Unpacks the length-prefixed segments of the packed tables read by decodeString.
    init {
      // Room for six unpacked segments. internedStrings is created with the same size, so a slot
      // is valid in both tables or in neither.
      val segments: Array<String?> = arrayOfNulls<String>(6)
      var count: Int = 0
      var source: String = ""
      var sourceLength: Int = "".length
      // Each segment is preceded by a char whose code is its length. The first length is set here
      // and the later ones are read from the source as parsing moves on.
      var segmentLength: Int = '\u001d'.code
      var offset: Int = -1
      nextSegment@ while (true) {
        // Each segment is unpacked with its own starting key. When parsing moves to the second
        // source, the key and the mode change together.
        var xorKey: Int = 125
        offset++
        if (offset >= sourceLength) { decodedStrings = segments; internedStrings = arrayOfNulls<String>(6); break@nextSegment }
        var segment: String = source.substring(offset, offset + segmentLength)
        var mode: Int = -1
        decodeSegment@ while (true) {
          val currentMode: Int = mode
          val chars: CharArray = segment.toCharArray()
          var position: Int = 0
          val end: Int = chars.size
          val buffer: CharArray = chars
          val currentKey: Int = xorKey
          // pending makes the end-of-segment test run between characters. Segments longer than one
          // char start with it set, so the length is checked before the first char is unpacked.
          var pending: Int = if (chars.size <= 1) 0 else 1
          step@ while (true) {
            if (pending != 0) {
              if (end <= position) {
                val text: String = String(buffer).intern()
                // In mode 0, running out of input ends the whole parse and publishes both tables.
                // The other mode continues with the next segment, or switches to a second source
                // with a new key and mode 0.
                when (currentMode) {
                  0 -> {
                    segments[count++] = text
                    offset += segmentLength
                    if (offset < sourceLength) {
                      segmentLength = source[offset].code
                    }
                    else {
                      decodedStrings = segments
                      internedStrings = arrayOfNulls<String>(6)
                      break@nextSegment
                    }
                  }
                  else -> {
                    segments[count++] = text
                    offset += segmentLength
                    if (offset < sourceLength) {
                      segmentLength = source[offset].code
                      continue@nextSegment
                    }
                    source = ""
                    sourceLength = "".length
                    segmentLength = ','.code
                    offset = -1
                  }
                }
                xorKey = 14
                offset++
                segment = source.substring(offset, offset + segmentLength)
                mode = 0
                break@step
              }
              pending = 0
              continue@step
            }
            var key: Int = currentKey
            var target: CharArray = buffer
            var targetIndex: Int = position
            xorChar@ while (true) {
              val original: Char = target.get(targetIndex)
              // The mask repeats every 7 positions. Worked example: position 9 uses the same mask
              // as position 2, because 9 % 7 = 2.
              val mask: Int = when (position % 7) {
                0 -> 112
                1 -> 57
                2 -> 45
                3 -> 83
                4 -> 31
                5 -> 93
                else -> 80
              }
              // Each char is xored with the segment key and the position mask together. The packed
              // text is rewritten in place in the buffer that becomes the stored string.
              target.set(targetIndex, (original.code xor (key xor mask)).toChar())
              position++
              if (currentKey != 0) {
                // After each char, control returns to the end-of-segment check before the next
                // char is unpacked.
                pending = 1
                break@xorChar
              }
              key = currentKey
              target = buffer
              targetIndex = currentKey
            }
          }
        }
      }
    }
  }
}
