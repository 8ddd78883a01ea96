// Stand-in for the Flutter engine's method channels (the engine is a host no registry here
// serves): calls travel by channel name between the Dart side and the platform side, in process.
package io.flutter.plugin.common

/** Carries calls between the two sides; the host gives one to each plug-in. */
class BinaryMessenger {
    private val platformHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartListeners = HashMap<String, (MethodCall) -> Unit>()

    internal fun setPlatformHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    /** What the Dart side hears of the calls the platform side makes on [channel]. */
    fun setDartListener(channel: String, listener: (MethodCall) -> Unit) {
        dartListeners[channel] = listener
    }

    /** A call from the Dart side; the handler set for [channel] answers it, now or later. */
    fun callPlatform(channel: String, call: MethodCall): Reply {
        val reply = Reply()
        platformHandlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
        return reply
    }

    internal fun callDart(channel: String, call: MethodCall) {
        dartListeners[channel]?.invoke(call)
    }
}

/** One call's answer as the Dart side gets it; null until the platform side answers. */
class Reply : MethodChannel.Result {
    var answer: String? = null
        private set

    /**
     * A second answer overwrites the first here; Flutter throws when a call is answered twice.
     */
    override fun success(result: Any?) { answer = "$result" }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode: $errorMessage" }
    override fun notImplemented() { answer = "not implemented" }
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setPlatformHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.callDart(name, MethodCall(method, arguments))
}
