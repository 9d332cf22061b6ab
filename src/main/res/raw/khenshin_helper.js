/*
 * Injected into every bank page before the automaton's code runs (WebClientKitkat). __objectName__
 * is replaced by the name of the page's bridge to the app (WebClient's JavaScript interface).
 * KhenshinHelper.findAll finds elements in the page or in a named frame, getHtml collects the
 * address and source of the page and its frames for the run's dump, lastAlert keeps the page's last
 * alert texts and reportError hands a failed script to the app.
 */
var KhenshinHelper = (function (bridge) {
    function frameDocument(frameName) {
        if (!frameName) {
            return document;
        }
        try {
            var frame = window.frames[frameName];
            return frame ? frame.document : null;
        } catch (e) {
            return null;
        }
    }

    return {
        lastAlert: [],
        findAll: function (selector, frameName) {
            var doc = frameDocument(frameName);
            return doc ? Array.prototype.slice.call(doc.querySelectorAll(selector)) : [];
        },
        getHtml: function () {
            var html = {'main-frame': {url: location.href, source: document.documentElement.outerHTML}};
            for (var i = 0; i < window.frames.length; i++) {
                try {
                    var frame = window.frames[i];
                    html[frame.name || ('frame-' + i)] = {url: frame.location.href, source: frame.document.documentElement.outerHTML};
                } catch (e) {
                    // a frame of another origin cannot be read
                }
            }
            return html;
        },
        getAlertMessage: function () {
            return KhenshinHelper.lastAlert.join('\n');
        },
        reportError: function (reason, script) {
            bridge.setExecutionError(String(reason), String(script));
        }
    };
})(__objectName__);
