// Stand-in for the Flutter engine (a host program, not rebuilt). It keeps each method channel's
// handler and each event channel's stream handler by channel name, so the host side (the start,
// the tests, the SDK example) can play Dart's part: call a method and read its answer, listen to
// an event channel, and read every invokeMethod the app sends to Dart. No message encoding.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final List<Message> sentToDart = new CopyOnWriteArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, String method, Object arguments) {
        sentToDart.add(new Message(channel, method, arguments));
    }

    public Set<String> methodChannels() {
        return new TreeSet<>(methodHandlers.keySet());
    }

    public Set<String> eventChannels() {
        return new TreeSet<>(streamHandlers.keySet());
    }

    /** Sends a method call as Dart does; the reply fills in when the handler answers. */
    public Reply call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            // Throws to the caller here, while in Flutter a call to a channel without a handler
            // reaches Dart as a MissingPluginException.
            throw new IllegalStateException("no handler on " + channel);
        }
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Listens as Dart does; the returned sink collects what the app emits. */
    public Events listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("no stream handler on " + channel);
        }
        Events events = new Events();
        handler.onListen(arguments, events);
        return events;
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }

    /** Every invokeMethod the app sent to Dart on this channel, oldest first. */
    public List<Message> sentToDart(String channel) {
        List<Message> messages = new ArrayList<>();
        for (Message message : sentToDart) {
            if (message.channel.equals(channel)) {
                messages.add(message);
            }
        }
        return messages;
    }

    public static final class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return method + " " + arguments;
        }
    }

    /** The answer to one call: success with a value, error with code, message and details, or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile Object details;

        @Override
        public void success(Object result) {
            answer("success");
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            answer("error");
        }

        @Override
        public void notImplemented() {
            answer("notImplemented");
        }

        private synchronized void answer(String answered) {
            if (kind != null) {
                throw new IllegalStateException("reply already " + kind);
            }
            kind = answered;
        }

        public boolean answered() {
            return kind != null;
        }

        @Override
        public String toString() {
            if ("success".equals(kind)) {
                return "success " + value;
            }
            return "error".equals(kind) ? "error " + code + " " + message + " " + details : String.valueOf(kind);
        }
    }

    /** What one listener received. */
    public static final class Events implements EventChannel.EventSink {
        public final List<Object> values = new CopyOnWriteArrayList<>();
        public final List<String> errors = new CopyOnWriteArrayList<>();
        public volatile boolean ended;

        @Override
        public void success(Object event) {
            values.add(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            errors.add(errorCode + " " + errorMessage);
        }

        @Override
        public void endOfStream() {
            ended = true;
        }
    }
}
