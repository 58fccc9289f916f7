// The page's half of the bridge. DSWebViewActivity injects this script on every page load and then
// calls DSWebView._init; what the app sends arrives through DSWebView.onMessage.
var DSWebView = (function () {
    var secret = null;
    var listeners = [];

    return {
        settings: {},
        services: {},

        _init: function (s, settings, services) {
            secret = s;
            this.settings = settings;
            this.services = services;
            var ready = document.createEvent('Event');
            ready.initEvent('dswebviewready', false, false);
            document.dispatchEvent(ready);
            this.postMessage('DSWebViewReady');
        },

        // Sends a message to the app; data is an object, sent as JSON text.
        postMessage: function (type, data) {
            DSWebViewNative.postMessage(secret, type, JSON.stringify(data || {}));
        },

        // listener(type, data) hears each message that the app sends.
        addListener: function (listener) {
            listeners.push(listener);
        },

        onMessage: function (type, data) {
            listeners.forEach(function (listener) {
                listener(type, data);
            });
        }
    };
})();
