/*
 * MRAID 2.0 for the SDK's ad web view (read by ScriptResource, served as mraid.js).
 * Calls go to the native "mraid" handler (MraidController) as
 *   ap-jsbridge://mraid/<method>?<URL-encoded JSON {"arg": value}>
 * and the native side answers through the global mraidbridge object: ready, state, viewable,
 * error and containerChanged.
 */
(function(window, document) {
	if (window.mraid) {
		return;
	}
	var state = 'loading';
	var placementType = 'inline';
	var viewable = false;
	var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
	var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
	var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
	var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
	var maxSize = { width: 0, height: 0 };
	var screenSize = { width: 0, height: 0 };
	var listeners = {};

	// Each call loads its own iframe, so calls made in one go are not merged into one navigation.
	function call(method, arg) {
		var data = {};
		if (arg !== undefined && arg !== null) {
			data.arg = arg;
		}
		var iframe = document.createElement('iframe');
		iframe.setAttribute('src', 'ap-jsbridge://mraid/' + method + '?' + encodeURIComponent(JSON.stringify(data)));
		document.documentElement.appendChild(iframe);
		iframe.parentNode.removeChild(iframe);
		iframe = null;
	}

	function copy(src, dst) {
		for (var key in src) {
			if (src.hasOwnProperty(key)) {
				dst[key] = src[key];
			}
		}
		return dst;
	}

	function fire(event, args) {
		var list = (listeners[event] || []).slice(0);
		for (var i = 0; i < list.length; i++) {
			try {
				list[i].apply(window, args);
			} catch (e) {
				if (window.console) {
					window.console.log('mraid ' + event + ' listener failed: ' + e);
				}
			}
		}
	}

	window.mraid = {
		getVersion: function() { return '2.0'; },
		getState: function() { return state; },
		getPlacementType: function() { return placementType; },
		isViewable: function() { return viewable; },
		getCurrentPosition: function() { return copy(currentPosition, {}); },
		getDefaultPosition: function() { return copy(defaultPosition, {}); },
		getMaxSize: function() { return copy(maxSize, {}); },
		getScreenSize: function() { return copy(screenSize, {}); },
		// None of the optional features (sms, tel, calendar, storePicture, inlineVideo) is offered.
		supports: function(feature) { return false; },

		addEventListener: function(event, listener) {
			(listeners[event] = listeners[event] || []).push(listener);
		},
		// Without a listener, every listener of the event is removed.
		removeEventListener: function(event, listener) {
			var list = listeners[event] || [];
			for (var i = list.length - 1; i >= 0; i--) {
				if (listener === undefined || list[i] === listener) {
					list.splice(i, 1);
				}
			}
		},

		open: function(url) { call('open', url); },
		// With no url the ad's own content is expanded.
		expand: function(url) { call('expand', url); },
		// An expanded ad collapses; any other is hidden (an expanded url ad closes its parent's
		// dialog natively).
		close: function() { call(state === 'expanded' ? 'collapse' : 'hide'); },
		useCustomClose: function(flag) {
			expandProperties.useCustomClose = flag;
			call('setExpandProperties', { useCustomClose: flag });
		},
		// width and height of -1 mean the full screen.
		getExpandProperties: function() { return copy(expandProperties, {}); },
		setExpandProperties: function(properties) {
			copy(properties, expandProperties);
			expandProperties.isModal = true;
			call('setExpandProperties', properties);
		},
		getOrientationProperties: function() { return copy(orientationProperties, {}); },
		setOrientationProperties: function(properties) {
			copy(properties, orientationProperties);
			call('setOrientationProperties', properties);
		}
	};

	window.mraidbridge = {
		ready: function(placement, newState, isViewable) {
			placementType = placement;
			state = newState;
			viewable = isViewable;
			fire('ready', []);
		},
		state: function(newState) {
			state = newState;
			fire('stateChange', [newState]);
		},
		viewable: function(isViewable) {
			viewable = isViewable;
			fire('viewableChange', [isViewable]);
		},
		error: function(message, action) {
			fire('error', [message, action]);
		},
		// Rects and sizes are in dip. sizeChange is only reported once the ad is ready.
		containerChanged: function(isViewable, defaultRect, rootSize, currentRect, screen) {
			var resized = currentRect.width !== currentPosition.width || currentRect.height !== currentPosition.height;
			defaultPosition = defaultRect;
			maxSize = rootSize;
			currentPosition = currentRect;
			screenSize = screen;
			if (resized && state !== 'loading') {
				fire('sizeChange', [currentRect.width, currentRect.height]);
			}
		}
	};

	call('init', 'mraidbridge');
})(window, document);
