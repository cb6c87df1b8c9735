// Plain stand-in for GeckoView's WebExtension (not the engine): an id, native-messaging delegates
// and ports. No extension code runs; the host plays the extension and its content scripts.
//
// Host helpers (call them on the main thread):
//   runtime.getWebExtensionController().getExtension(id): the extension the app installed;
//       new WebExtension(id) makes another (foreign) one for a sender.
//   new WebExtension.MessageSender(extension, session, url, environmentType, isTopLevel)
//       the sender a port carries; session is null for the extension's own pages.
//   extension.connect(nativeApp, sender) -> Port, or null when nothing handles nativeApp:
//       hands a new port to the app's MessageDelegate.onConnect (the session's delegate for this
//       extension when sender.session has one, else the extension's own) and returns it.
//   extension.getMessageDelegate(nativeApp): the delegate the app set on the extension.
//   port.deliver(message): the page/extension posts message; the app's PortDelegate.onPortMessage.
//   port.posted: every JSONObject the app posted on the port, in order.
//   port.hostDisconnect(): the page/extension goes away; the app's PortDelegate.onDisconnect.
//   port.isDisconnected(): true once either side disconnected.
package org.mozilla.geckoview;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebExtension {
    public final String id;

    private final Map<String, MessageDelegate> messageDelegates = new HashMap<>();

    public WebExtension(final String id) {
        this.id = id;
    }

    public void setMessageDelegate(final MessageDelegate delegate, final String nativeApp) {
        messageDelegates.put(nativeApp, delegate);
    }

    /** Host helper: the delegate the app set for nativeApp on this extension, or null. */
    public MessageDelegate getMessageDelegate(final String nativeApp) {
        return messageDelegates.get(nativeApp);
    }

    /** Host helper: connects a port from sender to the app's delegate for nativeApp. */
    public Port connect(final String nativeApp, final MessageSender sender) {
        MessageDelegate delegate = null;
        if (sender.session != null) {
            delegate = sender.session.getWebExtensionController().getMessageDelegate(this, nativeApp);
        }
        if (delegate == null) delegate = getMessageDelegate(nativeApp);
        if (delegate == null) return null;
        final Port port = new Port(nativeApp, sender);
        delegate.onConnect(port);
        return port;
    }

    public interface MessageDelegate {
        default GeckoResult<Object> onMessage(
                final String nativeApp, final Object message, final MessageSender sender) {
            return null;
        }

        default void onConnect(final Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(final Object message, final Port port) {
        }

        default void onDisconnect(final Port port) {
        }
    }

    public static class MessageSender {
        public static final int ENV_TYPE_EXTENSION = 1;
        public static final int ENV_TYPE_CONTENT_SCRIPT = 2;

        public final WebExtension webExtension;
        public final GeckoSession session;
        public final String url;
        public final int environmentType;
        private final boolean topLevel;

        public MessageSender(final WebExtension webExtension, final GeckoSession session,
                             final String url, final int environmentType, final boolean topLevel) {
            this.webExtension = webExtension;
            this.session = session;
            this.url = url;
            this.environmentType = environmentType;
            this.topLevel = topLevel;
        }

        public boolean isTopLevel() {
            return topLevel;
        }
    }

    public static class Port {
        public final String name;
        public final MessageSender sender;
        /** Host helper: what the app posted, in order. */
        public final List<JSONObject> posted = new ArrayList<>();

        private PortDelegate delegate;
        private boolean disconnected;

        Port(final String name, final MessageSender sender) {
            this.name = name;
            this.sender = sender;
        }

        public void postMessage(final JSONObject message) {
            posted.add(message);
        }

        public void disconnect() {
            disconnected = true;
            delegate = null;
        }

        public void setDelegate(final PortDelegate delegate) {
            this.delegate = delegate;
        }

        /** Host helper: a message from the page or extension, to the app's PortDelegate. */
        public void deliver(final Object message) {
            if (delegate != null) delegate.onPortMessage(message, this);
        }

        /** Host helper: the page or extension disconnects; the app's PortDelegate hears it. */
        public void hostDisconnect() {
            final PortDelegate last = delegate;
            disconnected = true;
            delegate = null;
            if (last != null) last.onDisconnect(this);
        }

        /** Host helper: true once either side disconnected. */
        public boolean isDisconnected() {
            return disconnected;
        }
    }

    public static class SessionController {
        private final Map<String, MessageDelegate> messageDelegates = new HashMap<>();

        SessionController() {
        }

        public void setMessageDelegate(final WebExtension extension, final MessageDelegate delegate,
                                       final String nativeApp) {
            messageDelegates.put(extension.id + "\n" + nativeApp, delegate);
        }

        public MessageDelegate getMessageDelegate(final WebExtension extension, final String nativeApp) {
            return messageDelegates.get(extension.id + "\n" + nativeApp);
        }
    }
}
