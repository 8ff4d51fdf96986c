// Stand-in for the DSBridge-Android library (wendu.dsbridge), written for this project.
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A WebView with a two-way bridge to its page.
 * <p>
 * Page to Java: the page calls {@code window._dsbridge.call(method, argsJson)}, where method is
 * "name" or "namespace.name" and argsJson is {"data": arg, "_dscbstub": "callbackName"}
 * (_dscbstub only for asynchronous calls). Only public methods marked {@link JavascriptInterface}
 * of an object given to {@link #addJavascriptObject} are reachable: (Object msg) for synchronous
 * calls, (Object msg, CompletionHandler h) for asynchronous ones.
 * <p>
 * Java to page: {@link #callHandler} runs window._handleMessageFromNative({method, callbackId, data}),
 * data being the JSON text of the argument array; the page answers
 * through the inner method "_dsb.returnValue".
 */
public class DWebView extends WebView {
    private static final String TAG = "DWebView";
    private static final String BRIDGE_NAME = "_dsbridge";
    private static final String INNER_NAMESPACE = "_dsb";
    private static final String CALLBACK_NAME = "[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*";

    private final Map<String, Object> namespaces = new ConcurrentHashMap<>();
    private final Map<Integer, OnReturnValue<?>> returnHandlers = new ConcurrentHashMap<>();
    private final AtomicInteger nextCallbackId = new AtomicInteger();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /**
     * Makes the object's @JavascriptInterface methods callable from the page, as "name" when
     * namespace is null or empty, else as "namespace.name". A later object replaces an earlier one
     * of the same namespace.
     */
    public void addJavascriptObject(Object object, String namespace) {
        if (object == null) {
            return;
        }
        String key = namespace == null ? "" : namespace.trim();
        if (INNER_NAMESPACE.equals(key)) {
            throw new IllegalArgumentException("namespace " + INNER_NAMESPACE + " is reserved");
        }
        namespaces.put(key, object);
    }

    /**
     * Calls the page's handler {@code method} with args; handler (may be null) gets its return
     * value on the main thread.
     */
    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> handler) {
        int id = nextCallbackId.incrementAndGet();
        JSONArray data = new JSONArray();
        if (args != null) {
            for (Object arg : args) {
                data.put(toJson(arg));
            }
        }
        JSONObject info = new JSONObject();
        try {
            info.put("method", method);
            info.put("callbackId", id);
            info.put("data", data.toString());
        } catch (JSONException e) {
            // Only thrown for non-finite numbers, which toJson never gives at this level.
            throw new IllegalArgumentException(e);
        }
        if (handler != null) {
            returnHandlers.put(id, handler);
        }
        evaluateOnMain("window._handleMessageFromNative(" + info + ")");
    }

    public <T> void callHandler(String method, OnReturnValue<T> handler) {
        callHandler(method, null, handler);
    }

    private void evaluateOnMain(final String script) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /** Turns a Java value into something org.json can write (JSONObject.NULL for null). */
    private static Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped != null ? wrapped : String.valueOf(value);
    }

    private static String answer(int code, Object data) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", code);
            if (data != null) {
                ret.put("data", toJson(data));
            }
        } catch (JSONException e) {
            // Non-finite double returned by a bridge method: send it as text.
            try {
                ret.put("data", String.valueOf(data));
            } catch (JSONException ignored) {
                // cannot happen for a string
            }
        }
        return ret.toString();
    }

    private static String error(String message) {
        Log.e(TAG, message);
        return answer(-1, message);
    }

    /** The page's answer to callHandler: {"id": n, "data": value, "complete": true}. */
    private String returnValue(Object arg) {
        if (!(arg instanceof JSONObject)) {
            return error("_dsb.returnValue needs an object, got " + arg);
        }
        JSONObject ret = (JSONObject) arg;
        int id = ret.optInt("id", -1);
        boolean complete = ret.optBoolean("complete", true);
        final OnReturnValue<?> handler = complete ? returnHandlers.remove(id) : returnHandlers.get(id);
        if (handler != null) {
            Object v = ret.opt("data");
            final Object value = v == JSONObject.NULL ? null : v;
            runOnMain(new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    try {
                        ((OnReturnValue<Object>) handler).onValue(value);
                    } catch (ClassCastException e) {
                        Log.e(TAG, "handler answer of an unexpected type: " + value, e);
                    }
                }
            });
        }
        return answer(0, null);
    }

    /** Answers one asynchronous call once, by running the page's callback on the main thread. */
    private final class Completion implements CompletionHandler<Object> {
        private final String callback;
        private final AtomicBoolean done = new AtomicBoolean();

        Completion(String callback) {
            this.callback = callback;
        }

        @Override
        public void complete(Object retValue) {
            if (!done.compareAndSet(false, true)) {
                Log.w(TAG, callback + " already completed");
                return;
            }
            JSONObject ret = new JSONObject();
            try {
                ret.put("code", 0);
                ret.put("data", toJson(retValue));
            } catch (JSONException e) {
                throw new IllegalArgumentException("cannot send " + retValue, e);
            }
            evaluateOnMain(callback + "(" + ret + ")");
        }
    }

    /** The one object the page sees, as window._dsbridge. */
    public final class Bridge {
        @JavascriptInterface
        public String call(String methodName, String argsJson) {
            if (methodName == null || methodName.trim().isEmpty()) {
                return error("no method name");
            }
            methodName = methodName.trim();
            Object arg = JSONObject.NULL;
            String callback = null;
            try {
                JSONObject args = argsJson == null || argsJson.trim().isEmpty()
                        ? new JSONObject() : new JSONObject(argsJson);
                if (args.has("data")) {
                    arg = args.get("data");
                }
                if (args.has("_dscbstub") && !args.isNull("_dscbstub")) {
                    callback = args.getString("_dscbstub");
                }
            } catch (JSONException e) {
                return error("arguments of " + methodName + " are not a JSON object: " + argsJson);
            }
            if (callback != null && !callback.matches(CALLBACK_NAME)) {
                return error("bad callback name " + callback);
            }

            int dot = methodName.lastIndexOf('.');
            String namespace = dot < 0 ? "" : methodName.substring(0, dot);
            String name = methodName.substring(dot + 1);
            if (INNER_NAMESPACE.equals(namespace)) {
                if ("returnValue".equals(name)) {
                    return returnValue(arg);
                }
                return error("unknown method " + methodName);
            }
            Object target = namespaces.get(namespace);
            if (target == null) {
                return error("no Java object for namespace \"" + namespace + "\" (" + methodName + ")");
            }

            Method method;
            try {
                method = callback != null
                        ? target.getClass().getMethod(name, Object.class, CompletionHandler.class)
                        : target.getClass().getMethod(name, Object.class);
            } catch (NoSuchMethodException e) {
                return error("no " + (callback != null ? "asynchronous" : "synchronous")
                        + " method " + methodName);
            }
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                return error("method " + methodName + " is not marked @JavascriptInterface");
            }
            method.setAccessible(true);
            try {
                if (callback != null) {
                    method.invoke(target, arg, new Completion(callback));
                    return answer(0, null);
                }
                Object ret = method.invoke(target, arg);
                return answer(0, ret == null ? JSONObject.NULL : ret);
            } catch (InvocationTargetException e) {
                Log.e(TAG, methodName + " failed", e.getCause());
                return error(methodName + " failed: " + e.getCause());
            } catch (IllegalAccessException e) {
                return error("cannot call " + methodName + ": " + e);
            }
        }
    }
}
